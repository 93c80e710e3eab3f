/*
 * Atomic access to the state of a CompletableResult.
 */
package unnamed

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

object JobStates {
    /**
     * Reads and swaps CompletableResult.state; the state is an IncompleteState until completed.
     */
    val stateUpdater: AtomicReferenceFieldUpdater<CompletableResult, Any?> =
        AtomicReferenceFieldUpdater.newUpdater(CompletableResult::class.java, Any::class.java, "state")
}
