/*
 * Takes the encoded reply the messenger hands back and decodes it with the channel's codec: kind 0
 * for a ReplyReceiver, kind 1 for a CallResult.
 */
package unnamed

class ReplyAdapter(private val kind: Int, private val bridge: ChannelBridge, private val callback: Any) {
    /**
     * A null reply means nothing answered: a ReplyReceiver gets null and a CallResult gets
     * notImplemented.
     */
    fun onReply(reply: ByteArray?) {
        if (kind == 0) {
            (callback as ReplyReceiver).reply(if (reply == null) null else (bridge.updateManager as MessageEncoder).decodeMessage(reply))
            return
        }
        val result = callback as CallResult
        if (reply == null) {
            result.notImplemented()
            return
        }
        (bridge.updateManager as CallEncoder).decodeEnvelope(reply, result)
    }
}
