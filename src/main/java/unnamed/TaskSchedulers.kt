/*
 * The scheduler that update requests run on.
 */
package unnamed

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object TaskSchedulers {
    /**
     * The background executor, made on first use.
     */
    private val backgroundLazy: Lazy<ExecutorService> = lazy { Executors.newCachedThreadPool() }

    fun background(): Executor = backgroundLazy.value
}
