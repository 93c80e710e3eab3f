/*
 * The method side of a channel codec: method calls and the reply envelope of a success value or an
 * error.
 */
package unnamed

interface CallEncoder {
    fun encodeCall(call: DispatchEntry): ByteArray

    /**
     * Gives back a method call, its name and arguments, as built with DispatchEntry(18, ...).
     */
    fun decodeCall(call: ByteArray): DispatchEntry

    fun encodeSuccess(result: Any?): ByteArray

    fun encodeError(code: String, message: String?, details: Any?): ByteArray

    /**
     * Hands the success value or the error of the envelope to result.
     */
    fun decodeEnvelope(envelope: ByteArray, result: CallResult)
}
