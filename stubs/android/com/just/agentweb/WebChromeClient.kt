/*
 * Stand-in for AgentWeb's WebChromeClient: android.webkit's client, driving the indicator and the
 * file chooser that AgentWeb gives it.
 */
package com.just.agentweb

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.just.agentweb.filechooser.FileCompressor

open class WebChromeClient : android.webkit.WebChromeClient() {
    internal var agentWeb: AgentWeb? = null

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        agentWeb?.indicator?.apply {
            progress = newProgress
            visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
        }
    }

    /**
     * Opens the system picker; the picks go to the activity where it is a FileCompressEngine, else
     * straight to the page. A cancelled pick gives the page null.
     */
    override fun onShowFileChooser(
        webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?
    ): Boolean {
        val activity = agentWeb?.activity as? ComponentActivity ?: return false
        if (filePathCallback == null || fileChooserParams == null) return false
        var launcher: ActivityResultLauncher<Intent>? = null
        launcher = activity.activityResultRegistry.register("agentweb.filechooser",
            ActivityResultContracts.StartActivityForResult()) { result ->
            launcher?.unregister()
            val data = result.data
            val clip = data?.clipData
            val uris = when {
                result.resultCode != Activity.RESULT_OK -> null
                clip != null -> Array(clip.itemCount) { clip.getItemAt(it).uri }
                else -> data?.data?.let { arrayOf(it) }
            }
            if (uris != null && activity is FileCompressor.FileCompressEngine) {
                activity.compressFile("normal", uris, filePathCallback)
            } else {
                filePathCallback.onReceiveValue(uris)
            }
        }
        launcher.launch(fileChooserParams.createIntent())
        return true
    }
}
