/*
 * Base of the suspend blocks: a frame that takes arity arguments. create binds a fresh copy of the
 * block to a completion and an incoming value; blocks that are only stepped keep the default.
 */
package unnamed

abstract class SuspendBlock(val arity: Int, completion: CoroutineFrame?) : CoroutineFrame(completion) {
    open fun create(completion: CoroutineFrame?, value: Any?): CoroutineFrame {
        throw UnsupportedOperationException("create(value, completion) has not been overridden")
    }
}
