/*
 * A step of an app update request that produces one value or fails.
 */
package unnamed

fun interface TaskSource {
    /**
     * Runs the step, which ends by handing its value to onValue or its failure to onError, once.
     */
    fun run(onValue: (Any?) -> Unit, onError: (Throwable) -> Unit)
}
