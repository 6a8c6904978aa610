/* Stand-ins for AgentWeb's middleware bases: the clients that a middleware chain would extend. */
package com.just.agentweb

open class MiddlewareWebChromeBase : WebChromeClient()

open class MiddlewareWebClientBase : WebViewClient()
