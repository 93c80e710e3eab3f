/*
 * Handles method calls arriving on a channel and answers each through its CallResult.
 */
package unnamed

interface CallHandler {
    /**
     * The call carries the method name and arguments.
     */
    fun onMethodCall(call: DispatchEntry, result: CallResult)
}
