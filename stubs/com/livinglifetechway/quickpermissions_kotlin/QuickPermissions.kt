// Stand-in for the quickpermissions-kotlin library, which no registry here serves: it runs a block
// once the asked permissions are granted, asking the system for them first when they are not.
package com.livinglifetechway.quickpermissions_kotlin

import android.content.pm.PackageManager
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import com.livinglifetechway.quickpermissions_kotlin.util.QuickPermissionsOptions
import com.livinglifetechway.quickpermissions_kotlin.util.QuickPermissionsRequest

/**
 * Runs callback at once, and returns what it returns, when every permission is granted. Otherwise
 * returns null and asks the system; callback runs when the user grants them all.
 */
fun FragmentActivity.runWithPermissions(vararg permissions: String,
                                        options: QuickPermissionsOptions = QuickPermissionsOptions(),
                                        callback: () -> Unit): Any? {
    if (permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) {
        return callback()
    }
    val fragment = PermissionsFragment()
    supportFragmentManager.beginTransaction().add(fragment, null).commitNow()
    fragment.request = QuickPermissionsRequest(fragment, arrayOf(*permissions), options, callback)
    fragment.request?.proceed()
    return null
}

/**
 * Headless fragment that gets the system's answer. A refusal goes to the rationale method while the
 * system says a rationale should be shown, else to the permanently denied method.
 */
class PermissionsFragment : Fragment() {
    var request: QuickPermissionsRequest? = null

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val req = request ?: return
        val options = req.options
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            req.cancel() // the fragment is done with; the block runs
            req.callback()
            return
        }
        val method = if (permissions.any { shouldShowRequestPermissionRationale(it) }) {
            options.rationaleMethod.takeIf { options.handleRationale }
        } else {
            options.permanentDeniedMethod.takeIf { options.handlePermanentlyDenied }
        }
        if (method != null) method(req) else req.cancel()
    }
}
