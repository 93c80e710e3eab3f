/*
 * A locale span attribute with the language tag that its LocaleSpan gets.
 */
package unnamed

class LocaleSpanAttribute(start: Int, end: Int, val languageTag: String) : SpanAttribute(start, end, Type.LOCALE)
