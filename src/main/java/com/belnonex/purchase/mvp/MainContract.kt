/*
 * Declares the view and presenter interfaces between the home activity and its update logic: the
 * presenter checks versions, downloads, fetches an address, and reports back through view
 * callbacks.
 */
package com.belnonex.purchase.mvp

import android.net.Uri
import com.belnonex.purchase.HomePageActivity

interface MainContract {
    interface View {
        fun showUpgradePage()
        fun showRequsetError(errorCode: Int)  // 显示请求错误
        fun installApk(address: Uri?)
        fun webView(address: String)

    }

    interface Presenter {
        fun onUpgradeClicked()
        fun checkForUpdates(isClick: Boolean)
        fun attachContext(homePageActivity: HomePageActivity)
        fun getUrl()
    }
}
