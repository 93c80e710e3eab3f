/*
 * Starts the store's update flow for an update info and marks the info used.
 */
package unnamed

import ru.rustore.sdk.appupdate.model.AppUpdateInfo
import ru.rustore.store.StoreUpdateService

class UpdateInfoCall(val client: UpdateServiceClient, val info: AppUpdateInfo, val kind: Int) : UnaryFunction {
    /**
     * Kinds 0, 1 and 2 start the flow of the type equal to the kind and produce the service's
     * result code: kind 1 takes the service from the client, 0 and 2 get it as argument. Kind 3
     * ignores its argument and returns the source that runs kind 0 with the service.
     */
    override fun call(argument: Any?): Any? {
        if (kind == 3) {
            return client.callService(UpdateInfoCall(client, info, 0))
        }
        val service = if (kind == 1) client.service else argument as StoreUpdateService
        val code = service.startFlow(kind)
        info.`setUsed$sdk_public_appupdate_release`(true)
        return code
    }
}
