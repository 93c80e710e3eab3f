/*
 * A value made by a factory on first use, like the update service client.
 */
package unnamed

class LazyValue(factory: () -> Any?) {
    private val value = lazy(factory)

    fun get(): Any? = value.value
}
