/*
 * A source built on another source: kind 0 runs it on a scheduler, kind 1 hands its value to a
 * function and goes on with the source that the function returns.
 */
package unnamed

import java.util.concurrent.Executor

class ChainedSource private constructor(
    private val source: TaskSource,
    private val scheduler: Executor?,
    private val next: UnaryFunction?,
    private val kind: Int
) : TaskSource {
    /**
     * Kind 0: runs the source on the scheduler; the caller does not wait for it.
     */
    constructor(source: TaskSource, scheduler: Executor) : this(source, scheduler, null, 0)

    /**
     * Kind 1 (the kind passed): next gets the source's value and returns the source to go on with.
     */
    constructor(source: TaskSource, next: UnaryFunction, kind: Int) : this(source, null, next, kind)

    override fun run(onValue: (Any?) -> Unit, onError: (Throwable) -> Unit) {
        when (kind) {
            0 -> scheduler!!.execute { source.run(onValue, onError) }
            else -> source.run({ value ->
                runCatching { next!!.call(value) as TaskSource }.fold({ it.run(onValue, onError) }, onError)
            }, onError)
        }
    }
}
