/*
 * Stand-in for AgentWeb's WebViewClient: android.webkit's client, with the error view and the
 * handling of links that AgentWeb gives it.
 */
package com.just.agentweb

import android.app.AlertDialog
import android.content.Intent
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView

open class WebViewClient : android.webkit.WebViewClient() {
    internal var agentWeb: AgentWeb? = null

    /**
     * http and https stay in the WebView. Another scheme opens the app that handles it once the
     * user agrees; with interceptUnkownUrl a link that no app handles is dropped.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val uri = request?.url ?: return false
        val web = agentWeb ?: return false
        if (uri.scheme == "http" || uri.scheme == "https") return false
        val intent = Intent(Intent.ACTION_VIEW, uri)
        if (intent.resolveActivity(web.activity.packageManager) == null) return web.interceptUnknownUrl
        AlertDialog.Builder(web.activity)
            .setMessage("是否打开其他应用？")
            .setPositiveButton("打开") { _, _ -> web.activity.startActivity(intent) }
            .setNegativeButton("取消", null)
            .show()
        return true
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        if (request?.isForMainFrame == true) agentWeb?.showErrorView()
    }
}
