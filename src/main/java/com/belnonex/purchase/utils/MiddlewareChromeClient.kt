/*
 * An open, empty subclass of MiddlewareWebChromeBase that chrome clients can extend.
 */
package com.belnonex.purchase.utils

import com.just.agentweb.MiddlewareWebChromeBase

open class MiddlewareChromeClient : MiddlewareWebChromeBase()
