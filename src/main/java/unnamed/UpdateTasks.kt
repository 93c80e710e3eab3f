/*
 * Turns sources into update tasks.
 */
package unnamed

object UpdateTasks {
    /**
     * Runs the source now and returns the task that waits for it.
     */
    fun wrap(source: TaskSource): UpdateTask = UpdateTask(source)
}
