package com.belnonex.purchase

import android.app.Dialog
import android.os.Looper
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** What the tests and AppLauncher read off the screen, and a wait that runs the main looper. */
object Screen {
    fun waitFor(seconds: Long = 10, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** Starts the home screen and waits until both requests of onCreate have been answered. */
    fun startHome(shop: ShopServerRule): HomePageActivity {
        val activity = Robolectric.buildActivity(HomePageActivity::class.java).setup().get()
        assertTrue(waitFor { shop.versionBodies.isNotEmpty() && webView(activity) != null })
        waitFor(1) { false }
        return activity
    }

    /** The WebView that AgentWeb put in the home screen's container, once the page is set. */
    fun webView(activity: HomePageActivity): WebView? {
        val frame = activity.findViewById<LinearLayout>(R.id.container).getChildAt(0) as FrameLayout?
        return frame?.getChildAt(0) as WebView?
    }

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun title(dialog: Dialog): CharSequence? = (dialog as? android.app.AlertDialog)?.let { shadowOf(it).title }
        ?: dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text

    fun message(dialog: Dialog?): CharSequence? = dialog?.findViewById<TextView>(android.R.id.message)?.text
}
