/*
 * Sends the app update analytics events to the store's update service.
 */
package unnamed

import ru.rustore.store.StoreUpdateService

class UpdateAnalytics(private val service: StoreUpdateService) {
    /**
     * The parameters every event of an update request carries.
     */
    fun eventParams(type: Int): Map<String, Any?> = mapOf("updateType" to type)

    /**
     * Sends an "updateStart.error" event with the message at once, on the caller's thread.
     */
    fun reportError(type: Int, message: String) {
        send(AnalyticsEvent("updateStart.error", eventParams(type) + ("message" to message)))
    }

    /**
     * Hands the event to the service on the caller's thread.
     */
    fun send(event: AnalyticsEvent) {
        service.sendEvent(event.name, event.params)
    }
}
