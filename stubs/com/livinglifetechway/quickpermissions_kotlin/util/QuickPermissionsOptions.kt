// Stand-in for quickpermissions-kotlin's options (see QuickPermissions.kt).
package com.livinglifetechway.quickpermissions_kotlin.util

/**
 * When the matching method is null, the stub's fragment cancels the request, whereas the library
 * shows its own dialog with rationaleMessage.
 */
class QuickPermissionsOptions(
        val handleRationale: Boolean = true,
        val rationaleMessage: String = "",
        val handlePermanentlyDenied: Boolean = true,
        val rationaleMethod: ((QuickPermissionsRequest) -> Unit)? = null,
        val permanentDeniedMethod: ((QuickPermissionsRequest) -> Unit)? = null
)
