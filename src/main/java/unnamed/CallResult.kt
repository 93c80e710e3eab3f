/*
 * Receives the answer to a method call: a success value, an error, or that the method is not
 * implemented.
 */
package unnamed

interface CallResult {
    fun success(result: Any?)

    fun error(code: String, message: String?, details: Any?)

    fun notImplemented()
}
