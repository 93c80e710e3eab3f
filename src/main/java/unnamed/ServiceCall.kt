/*
 * Run with the store's update service: asks it whether it can take the request now.
 */
package unnamed

import ru.rustore.store.StoreUpdateService

class ServiceCall(val client: UpdateServiceClient, val kind: Int) : UnaryFunction {
    /**
     * Both kinds (1 before an install, 2 before a flow) ask the same; produces unit, or fails
     * with an IllegalStateException when the service can't take the request.
     */
    override fun call(argument: Any?): Any? {
        if (!(argument as StoreUpdateService).acceptsRequests) {
            throw IllegalStateException("the store can't take the request")
        }
        return Unit
    }
}
