/*
 * Client of the store's update service: runs calls with the service it holds.
 */
package unnamed

import ru.rustore.store.StoreUpdateService

class UpdateServiceClient(val service: StoreUpdateService) {
    /**
     * A source that calls the call with the service and produces what it returns.
     */
    fun callService(call: UnaryFunction): TaskSource =
        TaskSource { onValue, onError -> runCatching { call.call(service) }.fold(onValue, onError) }
}
