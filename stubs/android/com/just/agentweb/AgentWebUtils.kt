/* Stand-in for AgentWeb's AgentWebUtils: the helpers that this app calls. */
package com.just.agentweb

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import java.io.File

object AgentWebUtils {
    /** The file path of each URI, or null where one of them has none. */
    fun uriToPath(context: Context, uris: Array<Uri>): Array<String>? {
        return Array(uris.size) { i ->
            val uri = uris[i]
            if (uri.scheme == "file") uri.path ?: return null
            else context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: return null
        }
    }

    /** The app's own folder for the files that AgentWeb writes. */
    fun getAgentWebFilePath(context: Context): String {
        return File(context.cacheDir, "agentweb-cache").apply { mkdirs() }.absolutePath
    }

    fun getUriFromFile(context: Context, file: File): Uri = Uri.fromFile(file)

    fun runInUiThread(runnable: Runnable) {
        Handler(Looper.getMainLooper()).post(runnable)
    }
}
