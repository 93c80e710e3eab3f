/*
 * Null-safe equality, as the when and if comparisons of the picker body use it.
 */
package unnamed

object Equality {
    fun areEqual(first: Any?, second: Any?): Boolean = first == second
}
