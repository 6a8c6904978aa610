/*
 * Stand-in for AgentWeb (com.just.agentweb), which no registry here serves: written from this
 * app's calls only. One builder takes the whole chain from with(activity) to go(url).
 */
package com.just.agentweb

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.webkit.WebView

class AgentWeb private constructor(builder: Builder) {
    enum class SecurityType { STRICT_CHECK }

    val activity: Activity = builder.activity
    val webView = WebView(activity)
    internal val interceptUnknownUrl = builder.interceptUnknownUrl
    internal var indicator: ProgressBar? = null
    private val frame = FrameLayout(activity)
    private val errorLayout = builder.errorLayout
    private val errorClickId = builder.errorClickId
    private var errorView: View? = null

    init {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        frame.addView(webView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        if (builder.useIndicator) {
            indicator = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
            frame.addView(indicator, FrameLayout.LayoutParams(MATCH_PARENT, (3 * activity.resources.displayMetrics.density).toInt()))
        }
        builder.chromeClient?.let { it.agentWeb = this; webView.webChromeClient = it }
        builder.webClient?.let { it.agentWeb = this; webView.webViewClient = it }
        builder.parent.addView(frame, builder.params)
    }

    /** Covers the page with the error layout; a tap on it reloads the page. */
    internal fun showErrorView() {
        // With no layout set, this stub shows nothing, whereas AgentWeb falls back to its own
        // default error page.
        if (errorLayout == 0 || errorView != null) return
        val view = LayoutInflater.from(activity).inflate(errorLayout, frame, false)
        val clickView = if (errorClickId == View.NO_ID) view else view.findViewById(errorClickId)
        clickView.setOnClickListener {
            frame.removeView(view)
            errorView = null
            webView.reload()
        }
        errorView = view
        frame.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    /** One step back in the page's history; false where there is none. */
    fun back(): Boolean {
        // AgentWeb's back() first lets its event handler close a full-screen video; this stub goes
        // straight to the page history.
        if (!webView.canGoBack()) return false
        webView.goBack()
        return true
    }

    fun getWebLifeCycle() = WebLifeCycle(webView)

    class WebLifeCycle(private val webView: WebView) {
        fun onResume() = webView.onResume()
        fun onPause() = webView.onPause()
        // This stub only detaches and destroys the WebView; AgentWeb also stops loading and clears
        // the clients and history first.
        fun onDestroy() {
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.destroy()
        }
    }

    class Builder(internal val activity: Activity) {
        internal lateinit var parent: ViewGroup
        internal lateinit var params: ViewGroup.LayoutParams
        internal var useIndicator = false
        internal var chromeClient: WebChromeClient? = null
        internal var webClient: WebViewClient? = null
        internal var errorLayout = 0
        internal var errorClickId = View.NO_ID
        internal var interceptUnknownUrl = false

        fun setAgentWebParent(parent: ViewGroup, params: ViewGroup.LayoutParams) = apply {
            this.parent = parent
            this.params = params
        }
        fun useDefaultIndicator() = apply { useIndicator = true }
        fun setWebChromeClient(client: WebChromeClient) = apply { chromeClient = client }
        fun setWebViewClient(client: WebViewClient) = apply { webClient = client }
        fun setMainFrameErrorView(layout: Int, clickId: Int) = apply {
            errorLayout = layout
            errorClickId = clickId
        }
        // The page gets no JavaScript interface, so the strict check has nothing to remove.
        fun setSecurityType(type: SecurityType) = this
        // ASK, the only way this app sets, is what WebViewClient does for other schemes.
        fun setOpenOtherPageWays(ways: DefaultWebClient.OpenOtherPageWays) = this
        fun interceptUnkownUrl() = apply { interceptUnknownUrl = true }
        fun createAgentWeb() = this
        fun ready() = this
        fun go(url: String): AgentWeb = AgentWeb(this).also { it.webView.loadUrl(url) }
    }

    companion object {
        fun with(activity: Activity) = Builder(activity)
    }
}
