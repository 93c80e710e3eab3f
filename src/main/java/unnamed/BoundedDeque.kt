/*
 * The publishing role's buffer of recent values. publish keeps it to count entries by dropping the
 * oldest one before it appends, so this deque holds only the latest value.
 */
package unnamed

class BoundedDeque {
    /**
     * The number of values publish keeps.
     */
    val count: Int = 1
    private val values = ArrayDeque<Any?>()

    fun isEmpty(): Boolean = values.isEmpty()

    fun removeFirst(): Any? = values.removeFirst()

    fun addLast(value: Any?) {
        values.addLast(value)
    }
}
