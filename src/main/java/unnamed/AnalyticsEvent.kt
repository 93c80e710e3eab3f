/*
 * An analytics event: its name and parameters.
 */
package unnamed

class AnalyticsEvent(val name: String, val params: Map<String, Any?>)
