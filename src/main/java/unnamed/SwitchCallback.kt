/*
 * The callback of the publishing role's event queue: it hands each value to every listener the
 * bridge keeps in updateManager.
 */
package unnamed

/**
 * The callers pass kind 19, the bridge-listeners callback, which is the only kind there is.
 */
class SwitchCallback(kind: Int, private val bridge: ChannelBridge) : UnaryFunction {
    /**
     * Each listener is a UnaryFunction; the set is a CopyOnWriteArraySet, so listeners may be
     * added or removed during delivery.
     */
    override fun call(argument: Any?): Any? {
        for (listener in bridge.updateManager as Set<*>) {
            (listener as UnaryFunction).call(argument)
        }
        return Unit
    }
}
