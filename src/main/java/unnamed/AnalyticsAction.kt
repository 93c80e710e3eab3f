/*
 * Sends one analytics event when it runs.
 */
package unnamed

class AnalyticsAction(val analytics: UpdateAnalytics, val event: AnalyticsEvent, val kind: Int) : UnaryFunction {
    /**
     * Both kinds (0 for the update event, 3 for the request event) send the event; produces unit.
     */
    override fun call(argument: Any?): Any? {
        analytics.send(event)
        return Unit
    }
}
