/*
 * Checks ChannelBridge's app update role with plain objects. channel holds a LazyValue making an
 * UpdateServiceClient and updateManager holds an UpdateAnalytics, both over one StoreUpdateService
 * whose event queue, flows and installs the tests read back.
 */
package unnamed

import android.app.Activity
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.rustore.sdk.appupdate.model.AppUpdateInfo
import ru.rustore.sdk.appupdate.model.AppUpdateOptions
import ru.rustore.store.StoreUpdateService

class ChannelBridgeUpdateTest {
    private val store = StoreUpdateService()
    private val bridge = ChannelBridge().apply {
        channel = LazyValue { UpdateServiceClient(store) }
        updateManager = UpdateAnalytics(store)
    }

    private fun nextEvent() = store.events.poll(5, SECONDS)

    /**
     * Gives the message of the IllegalStateException the task ends with, or null when the task
     * succeeds.
     */
    private fun failure(task: UpdateTask): String? =
        try {
            task.await(5, SECONDS)
            null
        } catch (failed: IllegalStateException) {
            failed.message
        }

    @Test
    fun startUpdateFlow() {
        val info = AppUpdateInfo(2)
        for (type in 0..2) {
            // Types 0 and 1 get fresh infos, and type 2 uses info. After that, info is marked
            // used, so reusing it fails with the "already used" message.
            val fresh = if (type == 2) info else AppUpdateInfo(2)
            assertEquals(Activity.RESULT_OK, bridge.startUpdateFlow(fresh, AppUpdateOptions(type)).await(5, SECONDS))
            assertEquals("updateStart.request", nextEvent()?.first)
        }
        assertEquals("update not available", failure(bridge.startUpdateFlow(AppUpdateInfo(1), AppUpdateOptions(0))))
        // The failed request also sends an error event carrying the same message.
        assertEquals("update not available", nextEvent()?.second?.get("message"))
        val used = "AppUpdateInfo object is already used. Call the method getAppUpdateInfo() again"
        assertEquals(used, failure(bridge.startUpdateFlow(info, AppUpdateOptions(2))))
        // Only the three successful requests started flows, one of each type in order.
        assertEquals(listOf(0, 1, 2), store.flows)
    }

    @Test
    fun startUpdate() {
        bridge.startUpdate(AppUpdateOptions(1)).await(5, SECONDS)
        assertEquals("updateStart.update", nextEvent()?.first)
        // Once the store refuses requests, startUpdate fails, and only the first install is
        // recorded.
        store.acceptsRequests = false
        assertEquals("the store can't take the request", failure(bridge.startUpdate(AppUpdateOptions(1))))
        assertEquals(listOf(1), store.installs)
    }
}
