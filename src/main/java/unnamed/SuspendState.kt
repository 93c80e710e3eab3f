/*
 * The marker that a call returns in place of a value when it has suspended.
 */
package unnamed

object SuspendState {
    val COROUTINE_SUSPENDED: Any = Any()
}
