/*
 * Stand-in for the app update SDK's options of an update request: the update type.
 */
package ru.rustore.sdk.appupdate.model

class AppUpdateOptions(val appUpdateType: Int)
