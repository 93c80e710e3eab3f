/*
 * Stand-in for the app update SDK's update info: its availability and whether an update flow has
 * already started with it.
 */
package ru.rustore.sdk.appupdate.model

class AppUpdateInfo(val updateAvailability: Int) {
    @Volatile
    private var used = false

    fun `isUsed$sdk_public_appupdate_release`(): Boolean = used

    fun `setUsed$sdk_public_appupdate_release`(used: Boolean) {
        this.used = used
    }
}
