/*
 * A span over start until end of the text that ChannelBridge.buildSpannable spans, of a type that
 * picks the span it becomes.
 */
package unnamed

open class SpanAttribute(val start: Int, val end: Int, val type: Type) {
    /**
     * Spell-out text becomes a verbatim text-to-speech span, locale a locale span.
     */
    enum class Type { SPELL_OUT, LOCALE }
}
