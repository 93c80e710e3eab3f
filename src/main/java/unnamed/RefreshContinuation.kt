/*
 * The saved state of ChannelBridge.refresh. Resuming it stores the result, sets the sign bit on the
 * label and enters refresh again with itself.
 */
package unnamed

class RefreshContinuation(val bridge: ChannelBridge, caller: CoroutineCaller) : CoroutineFrame(caller) {
    /**
     * 1 waits for EventStore.load, 2 for the runner; the sign bit marks a resume.
     */
    var label = 0
    var result: Any? = null
    /**
     * The bridge whose store gets the record.
     */
    var owner: ChannelBridge = bridge

    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return bridge.refresh(this)
    }
}
