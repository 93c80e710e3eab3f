/*
 * The unit value that finished calls return.
 */
package unnamed

object UnitValue {
    val instance: Any = Unit
}
