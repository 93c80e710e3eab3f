/*
 * The saved state of ChannelBridge.refreshIfActive. Resuming it stores the result, sets the sign
 * bit on the label and enters refreshIfActive again with itself.
 */
package unnamed

class RefreshIfActiveContinuation(val bridge: ChannelBridge, caller: CoroutineCaller) : CoroutineFrame(caller) {
    /**
     * 1 waits for the mutex, 2 for the refresh; the sign bit marks a resume.
     */
    var label = 0
    var result: Any? = null
    var owner: ChannelBridge = bridge
    /**
     * The mutex that is held (or waited for) across the suspension.
     */
    lateinit var mutex: AsyncMutex

    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return bridge.refreshIfActive(this)
    }
}
