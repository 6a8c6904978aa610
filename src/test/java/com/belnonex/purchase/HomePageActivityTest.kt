/*
 * Checks the home screen under Robolectric against the local server in ShopServerRule. The tests
 * cover the page taken from the config, the version check on start and on demand, a toolbar that
 * follows the page's title and history, the error view, and compression of picked images. Each
 * test starts the activity through Screen.startHome, which waits for the version request and the
 * WebView. It then acts through views or the WebView's clients and waits on the main looper with
 * waitFor. Dialogs are read through Robolectric's latest-dialog shadows, so each assertion sees
 * only the newest one.
 */
package com.belnonex.purchase

import android.view.View
import android.widget.TextView
import com.belnonex.purchase.Screen.dialog
import com.belnonex.purchase.Screen.message
import com.belnonex.purchase.Screen.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomePageActivityTest {
    @get:Rule
    val shop = ShopServerRule()

    private fun start() = Screen.startHome(shop)

    /**
     * Title of the newest AlertDialog, or null where none has been shown.
     */
    private fun updateDialogTitle() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title }

    @Test
    fun loadsTheConfiguredPageAndChecksForUpdates() {
        val activity = start()
        // The URL is the config's APP.production, and the version request body carries only
        // appType android.
        assertEquals("https://m.shop.test/home", shadowOf(Screen.webView(activity)).lastLoadedUrl)
        assertEquals("""{"appType":"android"}""", shop.versionBodies.single())
        // The server offers 1.0.0, the same as the installed version, so no dialog opens.
        assertNull(dialog())
    }

    @Test
    fun unreachableServerShowsNetworkError() {
        // The server is shut down before the activity starts, so the version request fails.
        // startHome is not used because it waits for a version body that never arrives.
        shop.server.shutdown()
        Robolectric.buildActivity(HomePageActivity::class.java).setup()
        assertTrue(waitFor { message(dialog()) == "处理网络请求错误" })
    }

    @Test
    fun startupCheckOpensUpdateDialogOnlyForNewerVersion() {
        // 1.0.1 is newer than the installed 1.0.0, so the startup check offers the update.
        shop.currentVersion = "1.0.1"
        start()
        assertEquals("版本升级", updateDialogTitle())
    }

    @Test
    fun startupCheckReportsAFailedCode() {
        // A code other than 00000 ends in an error dialog instead of a version comparison.
        shop.code = "10001"
        start()
        assertEquals("请求状态不为00000", message(dialog()))
    }

    @Test
    fun manualCheckComparesVersionsPartByPart() {
        val activity = start()
        // The toolbar's right image starts a manual check while the server still offers 1.0.0.
        activity.findViewById<View>(R.id.toolbar_right_img).performClick()
        assertTrue(waitFor { message(dialog()) == "暂无新版本更新" })

        val installed = shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
        installed.versionName = "1.2.0"
        // 1.2 must not count as newer than 1.2.0.
        shop.currentVersion = "1.2"
        activity.onUpgradeClick(View(activity))
        // Clears the first check's dialog, so waitFor cannot pass on that old 暂无新版本更新 message.
        ShadowDialog.reset()
        assertTrue(waitFor { message(dialog()) == "暂无新版本更新" })

        installed.versionName = "1.2.9"
        // Compared part by part as numbers, 10 beats 9 in the last part, so this is an update.
        // Compared as text, 1.2.10 would sort below 1.2.9.
        shop.currentVersion = "1.2.10"
        activity.showAboutPage()
        // A third entry point: the update row in the about sheet starts the same check.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.about_us_update).performClick()
        assertTrue(waitFor { updateDialogTitle() == "版本升级" })
    }

    @Test
    fun aboutSheetShowsTheVersionName() {
        val activity = start()
        // The toolbar's right text opens the about sheet as a dialog.
        activity.findViewById<View>(R.id.toolbar_right_text).performClick()
        val version = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.about_us_version)
        assertEquals("V1.0.0", version.text.toString())
    }

    @Test
    fun toolbarFollowsThePage() {
        val activity = start()
        val webView = Screen.webView(activity)!!
        val back = activity.findViewById<View>(R.id.toolbar_left_click)
        val title = activity.findViewById<TextView>(R.id.toolbar_title)
        val chrome = shadowOf(webView).webChromeClient
        // Each case gives the received title, the expected toolbar title and whether back shows. A
        // title that is the page URL itself leaves the toolbar title blank.
        for ((received, shown, backShown) in listOf(Triple("商品详情", "商品详情", true),
            Triple("分类", "分类", false), Triple("https://m.shop.test/a", "", false))) {
            chrome.onReceivedTitle(webView, received)
            assertEquals(shown, title.text.toString())
            assertEquals(backShown, back.visibility == View.VISIBLE)
        }

        shadowOf(webView).pushEntryToHistory("https://m.shop.test/home")
        // Two history entries make canGoBack true, so the back tap reaches goBack exactly once.
        shadowOf(webView).pushEntryToHistory("https://m.shop.test/item")
        back.performClick()
        assertEquals(1, shadowOf(webView).goBackInvocations)
    }

    @Test
    fun failedMainFrameShowsErrorViewUntilTapped() {
        val activity = start()
        val webView = Screen.webView(activity)!!
        // The WebView's parent is AgentWeb's frame, and the error view is added as that frame's
        // last child.
        val frame = webView.parent as android.view.ViewGroup
        val request = object : android.webkit.WebResourceRequest {
            override fun getUrl() = android.net.Uri.parse("https://m.shop.test/home")
            // Marked as main frame, the case the error view is for.
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The error argument is null because only the request matters here.
        shadowOf(webView).webViewClient.onReceivedError(webView, request, null)
        val error = frame.getChildAt(frame.childCount - 1) as TextView
        assertEquals("页面加载失败，点击重试", error.text.toString())

        error.performClick()
        // The tap removes the error view from the frame and reloads once.
        assertNull(error.parent)
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun largeImagesPickedForThePageAreCompressed() {
        val activity = start()
        val webView = Screen.webView(activity)!!
        val dir = activity.filesDir
        val big = java.io.File(dir, "big.jpg")
        val noise = java.awt.image.BufferedImage(800, 800, java.awt.image.BufferedImage.TYPE_INT_RGB)
        val random = java.util.Random(1)
        // Random pixels compress poorly, so the 800x800 JPEG grows past the 100 KB that is checked
        // below.
        for (x in 0 until 800) for (y in 0 until 800) noise.setRGB(x, y, random.nextInt())
        javax.imageio.ImageIO.write(noise, "jpg", big)
        val text = java.io.File(dir, "note.txt").apply { writeBytes(ByteArray(200_000)) }
        // A 200 KB file that is not an image and a 1 KB image; both must come back unchanged.
        val small = java.io.File(dir, "small.png").apply { writeBytes(ByteArray(1_000)) }
        val picked = listOf(big, text, small).map { android.net.Uri.fromFile(it) }
        // The big image must exceed 100 KB, or the test would not exercise compression.
        assertTrue(big.length() > 100 * 1024)

        var page: Array<android.net.Uri>? = null
        val params = object : android.webkit.WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = android.content.Intent(android.content.Intent.ACTION_GET_CONTENT)
        }
        // true means the client took the request, and it has started a chooser for a result.
        assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, { page = it }, params))
        val chooser = shadowOf(activity).nextStartedActivityForResult
        // All three picks are returned as ClipData in an OK result, the multi-select form.
        val clip = android.content.ClipData.newRawUri("", picked[0]).apply { addItem(android.content.ClipData.Item(picked[1])); addItem(android.content.ClipData.Item(picked[2])) }
        shadowOf(activity).receiveResult(chooser.intent, android.app.Activity.RESULT_OK, android.content.Intent().apply { clipData = clip })
        // The callback may fire later, so the test waits for it.
        assertTrue(waitFor { page != null })

        val compressed = java.io.File(page!![0].path!!)
        assertEquals(java.io.File(com.just.agentweb.AgentWebUtils.getAgentWebFilePath(activity)), compressed.parentFile)
        // The big image is replaced by a smaller .jpg in AgentWeb's file directory, and the other
        // two pass through in order.
        assertTrue(compressed.name.endsWith(".jpg") && compressed.length() in 1 until big.length())
        assertEquals(picked.drop(1), page.drop(1))
    }
}
