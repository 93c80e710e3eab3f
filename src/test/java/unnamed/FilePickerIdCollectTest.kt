/*
 * Checks the id-and-collect form of FilePickerResultProcessor. Invoking it sets the IdHolder's id
 * from the store's runner counter, hands the value to a ValueCollector, and publishes an
 * EntryRecord to the store's listeners only when the emit flag is true. The second test makes the
 * collector suspend and then resumes the saved frame, to show that the same end state is reached
 * later and the completion receives Unit.
 */
package unnamed

import java.io.File
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class FilePickerIdCollectTest {
    @get:Rule
    val folder = TemporaryFolder()


    /** A store with its counter at 4 and the list its listener fills. */
    private fun store(): Pair<EventStore, MutableList<Any?>> {
        val store = EventStore(File(folder.root, "data"))
        // With the counter at 4, the id handed out next is 5.
        store.serialRunner().state.counter.set(4)
        val published = ArrayList<Any?>()
        @Suppress("UNCHECKED_CAST")
        (store.events.updateManager as MutableSet<Any?>).add(object : UnaryFunction {
            // The listener returns add's Boolean; publishing does not use the result.
            override fun call(argument: Any?): Any? = published.add(argument)
        })
        return Pair(store, published)
    }

    @Test
    fun variant0AssignsNextIdCollectsAndPublishesOnlyWhenAsked() {
        for (emit in listOf(true, false)) {
            val (store, published) = store()
            val holder = IdHolder()
            val got = ArrayList<Any?>()
            val collector = object : ValueCollector {
                override fun accept(value: Any?, frame: CoroutineFrame): Any? = got.add(value)
            }
            // A null completion is enough here because the collector returns without suspending,
            // and invoke returns Unit directly.
            assertEquals(Unit, FilePickerResultProcessor(holder, store, "v", emit, null).invoke(collector, null))
            assertEquals(5, holder.id)
            assertEquals(listOf("v"), got)
            // The record uses the value, its hash code and the new id, and it appears only when
            // emit is true.
            assertEquals(if (emit) listOf(EntryRecord("v", "v".hashCode(), 5)) else emptyList<Any?>(), published)
        }
    }

    @Test
    fun suspendingCollectorReachesSameEndOnResume() {
        val (store, published) = store()
        val holder = IdHolder()
        var saved: CoroutineFrame? = null
        val collector = object : ValueCollector {
            override fun accept(value: Any?, frame: CoroutineFrame): Any? {
                saved = frame
                return COROUTINE_SUSPENDED
            }
        }
        // Receives the block's final result, which should be Unit once the collector's frame
        // resumes.
        val completion = object : CoroutineFrame(null) {
            var result: Any? = null
            override fun invokeSuspend(result: Any?): Any? {
                this.result = result
                return result
            }
        }
        assertSame(COROUTINE_SUSPENDED, FilePickerResultProcessor(holder, store, "v", true, null).invoke(collector, completion))
        // Nothing is published while the collector is suspended; the record comes only after the
        // saved frame resumes.
        assertTrue(published.isEmpty())
        saved!!.resumeWith(Unit)
        assertEquals(5, holder.id)
        assertEquals(listOf(EntryRecord("v", "v".hashCode(), 5)), published)
        assertEquals(Unit, completion.result)
    }
}
