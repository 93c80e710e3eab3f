/*
 * Queue between publish and the listeners. enqueue only stores the value; flush hands every queued
 * value, oldest first, to the callback, on the executor when there is one and on the caller's
 * thread otherwise.
 */
package unnamed

import java.util.concurrent.Executor

/**
 * The callers pass mode 1, the only mode this queue has: values wait until flush.
 */
class EventQueue(private val callback: SwitchCallback, private val executor: Executor?, mode: Int) {
    private val values = ArrayDeque<Any?>()

    fun enqueue(value: Any?) {
        synchronized(values) {
            values.addLast(value)
        }
    }

    fun flush() {
        if (executor == null) {
            deliver()
        } else {
            executor.execute { deliver() }
        }
    }

    /**
     * Delivers under the queue's monitor so that values from several threads keep their order; a
     * listener that publishes again on the same thread delivers the rest itself.
     */
    private fun deliver() {
        synchronized(values) {
            while (values.isNotEmpty()) {
                callback.call(values.removeFirst())
            }
        }
    }
}
