/*
 * Two-step suspend block that call creates fresh for the given frame and runs synchronously. Its
 * first step sets the label to 1 and throws, so call never reaches its return. Resuming at label 1
 * only checks the result and returns unit.
 */
package unnamed

class PendingSuspend(arity: Int, completion: CoroutineFrame?) : SuspendBlock(arity, completion), UnaryFunction {
    var label: Int = 0

    override fun call(argument: Any?): Any? {
        val completion = argument as CoroutineFrame
        val block = PendingSuspend(1, completion)
        val unit = Unit
        block.invokeSuspend(unit)
        return unit
    }

    override fun invokeSuspend(result: Any?): Any? {
        val state = label
        if (state == 0) {
            Results.checkFailure(result)
            label = 1
            // the first step always fails with a NullPointerException
            throw NullPointerException()
        }
        if (state == 1) {
            Results.checkFailure(result)
            return Unit
        }
        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
    }
}
