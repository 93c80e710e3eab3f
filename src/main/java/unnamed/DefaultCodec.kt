/*
 * The codec a channel uses when none is given. It writes values with plain Java serialization, so
 * they must be Serializable (or null). A call is written as its name and arguments; a reply
 * envelope as true and the value, or false and the error's code, message and details.
 */
package unnamed

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

class DefaultCodec : CallEncoder, MessageEncoder {
    override fun encodeCall(call: DispatchEntry): ByteArray = write(call.method, call.arguments)

    override fun decodeCall(call: ByteArray): DispatchEntry {
        val input = ObjectInputStream(ByteArrayInputStream(call))
        return DispatchEntry(18, input.readObject() as String, input.readObject())
    }

    override fun encodeSuccess(result: Any?): ByteArray = write(true, result)

    override fun encodeError(code: String, message: String?, details: Any?): ByteArray = write(false, code, message, details)

    override fun decodeEnvelope(envelope: ByteArray, result: CallResult) {
        val input = ObjectInputStream(ByteArrayInputStream(envelope))
        if (input.readObject() as Boolean) {
            result.success(input.readObject())
        } else {
            result.error(input.readObject() as String, input.readObject() as String?, input.readObject())
        }
    }

    override fun encodeMessage(message: Any?): ByteArray = write(message)

    override fun decodeMessage(message: ByteArray): Any? = ObjectInputStream(ByteArrayInputStream(message)).readObject()

    private fun write(vararg values: Any?): ByteArray {
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use { output ->
            for (value in values) {
                output.writeObject(value)
            }
        }
        return bytes.toByteArray()
    }

    companion object {
        val instance = DefaultCodec()
    }
}
