/*
 * Fixed callbacks of the update requests. Kind 1 fails with the reason that startUpdateFlow
 * reports (17: update not available, 18: info already used); kind 0 logs a failed analytics send
 * (reason 0: the update event, 1: the request event).
 */
package unnamed

import android.util.Log

class SimpleCallback(val kind: Int, val reason: Int) : UnaryFunction {
    /**
     * Kind 1 throws an IllegalStateException with the reason; kind 0 logs the Throwable argument.
     */
    override fun call(argument: Any?): Any? {
        if (kind == 1) {
            throw IllegalStateException(if (reason == 17) NOT_AVAILABLE else ALREADY_USED)
        }
        val name = if (reason == 0) "updateStart.update" else "updateStart.request"
        Log.e(TAG, "Failed to send the $name event", argument as Throwable)
        return Unit
    }

    companion object {
        private const val TAG = "UpdateAnalytics"
        private const val NOT_AVAILABLE = "update not available"
        private const val ALREADY_USED = "AppUpdateInfo object is already used. Call the method getAppUpdateInfo() again"

        val updateEventHandler = SimpleCallback(0, 0)
        val requestEventHandler = SimpleCallback(0, 1)
    }
}
