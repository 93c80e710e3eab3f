/*
 * Receives the reply to a message.
 */
package unnamed

interface ReplyReceiver {
    fun reply(reply: Any?)
}
