/*
 * Suspend block that walks items with a saved iterator and requires every item to be null, failing
 * with require on the first non-null one. On each null item it saves the iterator, the
 * collected list and the current value, sets state 1 and throws a NullPointerException. Resuming
 * in state 1 with true adds a PendingSuspend to the list and throws again with state 2, while
 * state 2 or a false result continues the walk. When the iterator is exhausted the current value
 * is returned.
 */
package unnamed

import java.util.ArrayList

class NullCheckedListCollector(
    val items: List<*>,
    val outputList: ArrayList<*>,
    completion: CoroutineFrame?
) : SuspendBlock(2, completion), BinaryFunction {
    var iterator: Iterator<*>? = null
    var pending: Any? = null
    var state: Int = 0
    var results: Any? = null

    override fun invoke(value: Any?, completion: Any?): Any? {
        return (create(completion as CoroutineFrame?, value) as NullCheckedListCollector).invokeSuspend(Unit)
    }

    /**
     * The incoming value is kept in results, and state 0 uses it as the value that is carried
     * through and finally returned.
     */
    override fun create(completion: CoroutineFrame?, value: Any?): CoroutineFrame {
        val block = NullCheckedListCollector(items, outputList, completion)
        block.results = value
        return block
    }

    override fun invokeSuspend(result: Any?): Any? {
        var value = result
        val remaining: Iterator<*>
        val collected: MutableList<Any?>
        when (state) {
            0 -> {
                Results.checkFailure(value)
                value = results
                remaining = items.iterator()
                collected = outputList as MutableList<Any?>
            }
            1 -> {
                val previous = pending
                remaining = iterator!!
                collected = results as MutableList<Any?>
                Results.checkFailure(value)
                if (value as Boolean) {
                    collected.add(PendingSuspend(1, null))
                    results = collected
                    iterator = remaining
                    pending = null
                    state = 2
                    throw NullPointerException()
                }
                value = previous
            }
            2 -> {
                remaining = iterator!!
                collected = results as MutableList<Any?>
                Results.checkFailure(value)
            }
            else -> {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
        }
        if (!remaining.hasNext()) {
            return value
        }
        // only null items are accepted
        require(remaining.next() == null)
        results = collected
        iterator = remaining
        pending = value
        state = 1
        throw NullPointerException()
    }
}
