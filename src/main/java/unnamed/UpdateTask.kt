/*
 * The task an update request returns: it runs its source and lets the caller wait for the
 * source's value or failure.
 */
package unnamed

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

class UpdateTask(source: TaskSource) {
    private val result = CompletableFuture<Any?>()

    init {
        source.run({ result.complete(it) }, { result.completeExceptionally(it) })
    }

    /**
     * Returns the value or throws the failure; throws TimeoutException when neither came in time.
     */
    fun await(timeout: Long, unit: TimeUnit): Any? {
        try {
            return result.get(timeout, unit)
        } catch (failed: ExecutionException) {
            throw failed.cause ?: failed
        }
    }
}
