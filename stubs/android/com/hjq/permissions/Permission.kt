/* Stand-in for XXPermissions' Permission: the two that this app asks for. */
package com.hjq.permissions

import android.Manifest

object Permission {
    const val WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE
    const val CAMERA = Manifest.permission.CAMERA
}
