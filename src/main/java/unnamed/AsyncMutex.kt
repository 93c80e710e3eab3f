/*
 * A mutex for suspend calls. lock either takes it at once or queues the caller and returns the
 * suspension marker; unlock hands it to the oldest queued caller and resumes that caller with unit.
 */
package unnamed

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class AsyncMutex {
    private var locked = false
    private val waiters = ArrayDeque<CoroutineCaller>()

    /**
     * Returns unit when the mutex was free and is now held by the caller.
     */
    fun lock(caller: CoroutineCaller): Any? {
        synchronized(waiters) {
            if (locked) {
                waiters.addLast(caller)
                return COROUTINE_SUSPENDED
            }
            locked = true
        }
        return Unit
    }

    /**
     * The owner is not checked; the callers pass null. The next caller is resumed on this thread
     * after the mutex's own monitor is released.
     */
    fun unlock(owner: Any?) {
        val next = synchronized(waiters) {
            val first = waiters.removeFirstOrNull()
            if (first == null) {
                locked = false
            }
            first
        }
        next?.resumeWith(Unit)
    }
}
