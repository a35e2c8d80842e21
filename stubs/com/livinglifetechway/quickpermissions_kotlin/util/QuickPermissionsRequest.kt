// Stand-in for quickpermissions-kotlin's pending request (see QuickPermissions.kt).
package com.livinglifetechway.quickpermissions_kotlin.util

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.support.v4.app.Fragment

class QuickPermissionsRequest(private val fragment: Fragment,
                              private val permissions: Array<String>,
                              val options: QuickPermissionsOptions,
                              val callback: () -> Unit) {
    private val activity = fragment.activity!!

    /** Asks the system for the permissions (again). */
    fun proceed() = fragment.requestPermissions(permissions, 1)

    /** Drops the request: the block does not run. */
    fun cancel() {
        activity.supportFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
    }

    /** Opens this app's details in the system settings, where the user can grant by hand. */
    fun openAppSettings() = activity.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null)))
}
