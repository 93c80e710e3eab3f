/*
 * Takes the value that the id-and-collect block passes on; it returns the suspension marker when
 * it suspends, and then resumes the frame once it has taken the value.
 */
package unnamed

interface ValueCollector {
    fun accept(value: Any?, frame: CoroutineFrame): Any?
}
