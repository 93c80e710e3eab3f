/*
 * Asks the store's update service to install the downloaded update of a type.
 */
package unnamed

import ru.rustore.store.StoreUpdateService

class StartUpdateCall(val client: UpdateServiceClient, val type: Int, val kind: Int) : UnaryFunction {
    /**
     * Kind 2 ignores its argument and returns the source that runs kind 1 with the service; kind 1
     * asks the service given as argument to install and produces unit.
     */
    override fun call(argument: Any?): Any? {
        if (kind == 2) {
            return client.callService(StartUpdateCall(client, type, 1))
        }
        (argument as StoreUpdateService).install(type)
        return Unit
    }
}
