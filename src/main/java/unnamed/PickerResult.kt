/*
 * Where a file-picker result is reported: a success value, or an error code with a message. The
 * caller hands it in.
 */
package unnamed

interface PickerResult {
    fun success(value: Any?)
    fun error(code: String, message: String?)
}
