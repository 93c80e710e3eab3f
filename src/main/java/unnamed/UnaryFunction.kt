/*
 * A function of one argument: listeners, calls and callbacks.
 */
package unnamed

interface UnaryFunction {
    fun call(argument: Any?): Any?
}
