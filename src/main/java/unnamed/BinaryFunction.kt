/*
 * A function of a value and the completion that it resumes; it returns its result or the
 * suspension marker.
 */
package unnamed

interface BinaryFunction {
    fun invoke(value: Any?, completion: Any?): Any?
}
