/*
 * A store whose data is a text file given by the caller (null while the file does not exist). It
 * publishes loaded records on events, a publishing-role bridge, and owns one serial runner whose
 * lock guards loading and whose counter numbers the records.
 */
package unnamed

import java.io.File
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class EventStore(val file: File) {
    val events = ChannelBridge(0)
    private val runner = SerialRunner()

    /**
     * Always the same runner for this store.
     */
    fun serialRunner(): SerialRunner = runner

    companion object {
        /**
         * Returns an EntryRecord of the data or the suspension marker. With locked false the
         * runner's lock is taken for the read and released after it; while the lock is busy the
         * call suspends, and caller is resumed with the record (or a failure) once it has been
         * read.
         */
        fun load(store: EventStore, locked: Boolean, caller: CoroutineCaller): Any? {
            if (locked) {
                return read(store)
            }
            val waiter = object : CoroutineCaller {
                override fun resumeWith(result: Any?) {
                    caller.resumeWith(
                        try {
                            readAndUnlock(store)
                        } catch (thrown: Throwable) {
                            Results.Failure(thrown)
                        }
                    )
                }
            }
            if (store.runner.mutex.lock(waiter) === COROUTINE_SUSPENDED) {
                return COROUTINE_SUSPENDED
            }
            return readAndUnlock(store)
        }

        private fun readAndUnlock(store: EventStore): EntryRecord {
            try {
                return read(store)
            } finally {
                store.runner.mutex.unlock(null)
            }
        }

        /**
         * The id is the counter's current value; the counter is not advanced here.
         */
        private fun read(store: EventStore): EntryRecord {
            val value = if (store.file.exists()) store.file.readText() else null
            return EntryRecord(value, value?.hashCode() ?: 0, store.runner.state.counter.get())
        }
    }
}
