/*
 * Either a method call, its name and arguments, or the entry a channel registers on its messenger
 * to decode incoming messages for a handler and encode the handler's reply with the channel's
 * codec.
 */
package unnamed

class DispatchEntry {
    /** The method name of a call; null in a registered entry. */
    val method: String?
    /** The arguments of a call; null in a registered entry. */
    val arguments: Any?
    private val bridge: ChannelBridge?
    private val handler: Any?
    private val kind: Int

    /**
     * Kind 18 makes a method call.
     */
    constructor(kind: Int, method: String, arguments: Any?) {
        this.kind = kind
        this.method = method
        this.arguments = arguments
        bridge = null
        handler = null
    }

    /**
     * Kind 5 serves an IncomingHandler and kind 20 a CallHandler; the flag is not used.
     */
    constructor(bridge: ChannelBridge, handler: Any, kind: Int, @Suppress("UNUSED_PARAMETER") flag: Boolean) {
        this.kind = kind
        this.bridge = bridge
        this.handler = handler
        method = null
        arguments = null
    }

    /**
     * Called by the messenger with an incoming message; answer takes the encoded reply, or null
     * when the method is not implemented.
     */
    fun onMessage(message: ByteArray, answer: (ByteArray?) -> Unit) {
        if (kind == 5) {
            val codec = bridge!!.updateManager as MessageEncoder
            (handler as IncomingHandler).onMessage(codec.decodeMessage(message), object : ReplyReceiver {
                override fun reply(reply: Any?) {
                    answer(codec.encodeMessage(reply))
                }
            })
            return
        }
        val codec = bridge!!.updateManager as CallEncoder
        (handler as CallHandler).onMethodCall(codec.decodeCall(message), object : CallResult {
            override fun success(result: Any?) {
                answer(codec.encodeSuccess(result))
            }

            override fun error(code: String, message: String?, details: Any?) {
                answer(codec.encodeError(code, message, details))
            }

            override fun notImplemented() {
                answer(null)
            }
        })
    }
}
