/*
 * Stand-in for XXPermissions (com.hjq.permissions), which no registry here serves: written from
 * this app's calls only.
 */
package com.hjq.permissions

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

class XXPermissions private constructor(private val context: Context) {
    private val permissions = mutableListOf<String>()

    fun permission(permission: String) = apply { permissions += permission }

    /**
     * Where all are granted already, onGranted(all, true); else the system asks (the context is a
     * ComponentActivity), then onGranted for what was granted and onDenied for the rest,
     * doNotAskAgain where the system will ask no more.
     */
    fun request(callback: OnPermissionCallback) {
        fun granted(p: String) = ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED
        if (permissions.all(::granted)) {
            callback.onGranted(permissions, true)
            return
        }
        val activity = context as ComponentActivity
        var launcher: ActivityResultLauncher<Array<String>>? = null
        launcher = activity.activityResultRegistry.register("xxpermissions",
            ActivityResultContracts.RequestMultiplePermissions()) { result ->
            launcher?.unregister()
            val (yes, no) = permissions.partition { granted(it) || result[it] == true }
            if (yes.isNotEmpty()) callback.onGranted(yes.toMutableList(), no.isEmpty())
            if (no.isNotEmpty()) {
                callback.onDenied(no.toMutableList(), no.any { !activity.shouldShowRequestPermissionRationale(it) })
            }
        }
        launcher.launch(permissions.filterNot(::granted).toTypedArray())
    }

    companion object {
        fun with(context: Context) = XXPermissions(context)

        /** Opens the app's details page in Settings, where the permissions can be granted. */
        fun startPermissionActivity(context: Context, permissions: List<String>) {
            context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.packageName, null)))
        }
    }
}
