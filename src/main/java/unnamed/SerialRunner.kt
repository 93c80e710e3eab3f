/*
 * Runs suspend blocks one at a time under its lock, and keeps the counter that numbers a store's
 * records.
 */
package unnamed

import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class SerialRunner {
    class State {
        val counter = AtomicInteger()
    }

    val state = State()
    /**
     * Held while a block runs; EventStore.load takes it too.
     */
    val mutex = AsyncMutex()

    /**
     * Binds block, through create, to a completion that releases the lock and then resumes caller.
     * When the lock is free the block runs at once and its result is returned (a throw releases
     * the lock and propagates); when the lock is busy, or the block suspends, the marker is
     * returned and caller is resumed later with the block's result.
     */
    fun run(block: SuspendBlock, caller: CoroutineCaller): Any? {
        val release = object : CoroutineFrame(caller) {
            override fun invokeSuspend(result: Any?): Any? {
                mutex.unlock(null)
                return result
            }
        }
        val bound = block.create(release, null)
        val suspended = COROUTINE_SUSPENDED
        // A queued block starts when the lock is handed to it, by being resumed with unit.
        if (mutex.lock(bound) === suspended) {
            return suspended
        }
        val outcome = try {
            bound.invokeSuspend(Unit)
        } catch (thrown: Throwable) {
            mutex.unlock(null)
            throw thrown
        }
        if (outcome !== suspended) {
            mutex.unlock(null)
        }
        return outcome
    }
}
