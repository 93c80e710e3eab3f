/*
 * The ordinal that a when over an enum switches on.
 */
package unnamed

object EnumOrdinals {
    fun ordinalOf(type: Enum<*>): Int = type.ordinal
}
