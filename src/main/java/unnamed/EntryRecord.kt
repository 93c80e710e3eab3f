/*
 * What the store publishes: a value, its hash code (0 for null) and an id from the runner counter.
 */
package unnamed

data class EntryRecord(val value: Any?, val hash: Int, val id: Int)
