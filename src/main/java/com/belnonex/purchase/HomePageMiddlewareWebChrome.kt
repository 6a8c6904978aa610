/*
 * Subclass of MiddlewareChromeClient that adds no members, so it behaves exactly like its parent.
 */
package com.belnonex.purchase

import com.belnonex.purchase.utils.MiddlewareChromeClient

class HomePageMiddlewareWebChrome : MiddlewareChromeClient() {

}
