/*
 * The engine's binary messenger that a channel sends through and registers its handlers on.
 */
package unnamed

interface ChannelMessenger {
    /**
     * Sends an encoded message on the channel; the reply adapter, when given, gets the encoded reply
     * or null when nothing on that channel answers.
     */
    fun send(channel: String, message: ByteArray, reply: ReplyAdapter?)

    /**
     * Registers the entry for incoming messages on the channel; a null entry unregisters.
     */
    fun setHandler(channel: String, entry: DispatchEntry?)

    /**
     * Same as setHandler, but the entry runs on the given task queue.
     */
    fun setHandlerOnQueue(channel: String, entry: DispatchEntry?, queue: PlatformHelper)
}
