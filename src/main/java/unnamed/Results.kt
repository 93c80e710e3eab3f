/*
 * Failure values that a frame is resumed with in place of a result.
 */
package unnamed

object Results {
    class Failure(val exception: Throwable)

    /**
     * Throws what a failure value carries; any other value passes.
     */
    fun checkFailure(result: Any?) {
        if (result is Failure) {
            throw result.exception
        }
    }
}
