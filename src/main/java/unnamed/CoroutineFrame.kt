/*
 * A resumable frame that holds its completion. Resuming it runs invokeSuspend; unless the step
 * suspended again, the completion is resumed with the step's value, or with a failure value that
 * carries what the step threw.
 */
package unnamed

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

abstract class CoroutineFrame(val completion: CoroutineCaller?) : CoroutineCaller {
    abstract fun invokeSuspend(result: Any?): Any?

    override fun resumeWith(result: Any?) {
        val outcome = try {
            invokeSuspend(result)
        } catch (thrown: Throwable) {
            Results.Failure(thrown)
        }
        if (outcome !== COROUTINE_SUSPENDED) {
            completion?.resumeWith(outcome)
        }
    }
}
