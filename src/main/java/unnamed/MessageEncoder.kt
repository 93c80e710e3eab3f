/*
 * The message side of a channel codec: single values sent as messages and replies.
 */
package unnamed

interface MessageEncoder {
    fun encodeMessage(message: Any?): ByteArray

    fun decodeMessage(message: ByteArray): Any?
}
