/*
 * The block the store's runner runs on refresh's runner path: it calls each pending item in the
 * bridge's spans list with itself as the frame, then loads the store's record with the runner's
 * lock already held. Label 1 resumes after an item suspended, label 2 after the load.
 */
package unnamed

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class RefreshBlock(val store: EventStore, val bridge: ChannelBridge, completion: CoroutineFrame?) : SuspendBlock(1, completion) {
    private var label = 0
    /**
     * The item being called.
     */
    private var index = 0

    override fun create(completion: CoroutineFrame?, value: Any?): CoroutineFrame {
        return RefreshBlock(store, bridge, completion)
    }

    /**
     * Returns the EntryRecord, or the marker when an item or the load suspends.
     */
    override fun invokeSuspend(result: Any?): Any? {
        val suspended = COROUTINE_SUSPENDED
        Results.checkFailure(result)
        when (label) {
            0 -> label = 1
            1 -> index++
            2 -> return result
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        val pending = bridge.spans as List<*>?
        while (pending != null && index < pending.size) {
            if ((pending[index] as UnaryFunction).call(this) === suspended) {
                return suspended
            }
            index++
        }
        label = 2
        return EventStore.load(store, true, this)
    }
}
