/*
 * Runs a source on its own, apart from any update task.
 */
package unnamed

object TaskRunner {
    /**
     * The value is dropped; a failure goes to onError only.
     */
    fun launch(source: TaskSource, onError: UnaryFunction) {
        source.run({}, { onError.call(it) })
    }
}
