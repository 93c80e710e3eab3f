/*
 * Receives the outcome of a call: a success value, or an error's details and message.
 */
package unnamed

interface ResultCallback {
    fun success(result: Any?)

    fun error(details: Any?, message: String?)
}
