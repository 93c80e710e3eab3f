/*
 * Handles messages arriving on a channel and answers each through its ReplyReceiver.
 */
package unnamed

interface IncomingHandler {
    fun onMessage(message: Any?, reply: ReplyReceiver)
}
