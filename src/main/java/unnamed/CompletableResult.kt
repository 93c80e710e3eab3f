/*
 * A result that is completed once. Its state is an IncompleteState until complete stores the value.
 */
package unnamed

class CompletableResult {
    /**
     * Read and swapped through JobStates.stateUpdater, which needs a public volatile field.
     */
    @Volatile
    @JvmField
    var state: Any? = IncompleteState()

    /**
     * Returns true when this call completed it, false when it was already complete.
     */
    fun complete(value: Any?): Boolean {
        val current = JobStates.stateUpdater.get(this)
        return current is IncompleteState && JobStates.stateUpdater.compareAndSet(this, current, value)
    }
}
