/*
 * Stand-in for the store app's update service, which is not available here. It records each
 * request it gets and answers plainly; no update is really installed.
 */
package ru.rustore.store

import android.app.Activity
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue

class StoreUpdateService {
    /**
     * Whether the store can take a request now; true unless set otherwise.
     */
    @Volatile
    var acceptsRequests = true

    /**
     * The types of the update flows it was asked to start, in order.
     */
    val flows: MutableList<Int> = CopyOnWriteArrayList()

    /**
     * The types of the installs it was asked for, in order.
     */
    val installs: MutableList<Int> = CopyOnWriteArrayList()

    /**
     * The analytics events it got, as name and parameters, in order.
     */
    val events = LinkedBlockingQueue<Pair<String, Map<String, Any?>>>()

    /**
     * Records the flow and answers Activity.RESULT_OK.
     */
    fun startFlow(type: Int): Int {
        flows.add(type)
        return Activity.RESULT_OK
    }

    fun install(type: Int) {
        installs.add(type)
    }

    fun sendEvent(name: String, params: Map<String, Any?>) {
        events.add(name to params)
    }
}
