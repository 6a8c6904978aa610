/*
 * Hosts the app's web content in an AgentWeb view and connects it to a presenter through
 * MainContract. onCreate binds the toolbar and container views, then asks the presenter for a URL
 * and an update check. The presenter answers through webView, which stores the address in webUrl
 * and builds the AgentWeb into the container, and through showRequsetError when something fails.
 * The chrome client sets the toolbar title and the back button from each page title. compressFile
 * shrinks images picked in the page's file chooser before handing them back.
 */
package com.belnonex.purchase

import android.app.Dialog
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.webkit.MimeTypeMap
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.allen.library.SuperTextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.just.agentweb.AgentWeb
import com.just.agentweb.AgentWebUtils
import com.just.agentweb.DefaultWebClient
import com.just.agentweb.MiddlewareWebChromeBase
import com.just.agentweb.MiddlewareWebClientBase
import com.just.agentweb.WebChromeClient
import com.just.agentweb.WebViewClient
import com.just.agentweb.filechooser.FileCompressor
import com.belnonex.purchase.mvp.MainContract
import com.belnonex.purchase.mvp.MainPresenter
import java.io.File
import java.io.IOException
import java.util.Locale
import top.zibin.luban.Luban

class HomePageActivity : AppCompatActivity(), MainContract.View,
    FileCompressor.FileCompressEngine {

    private lateinit var mLinearLayout: LinearLayout
    private lateinit var toolbarLeftClick: RelativeLayout
    private lateinit var toolbar: Toolbar
    private lateinit var toolbarTitle: TextView
    /**
     * Stays null until webView() runs initializeApp, so the lifecycle callbacks, which use ?., do
     * nothing before then.
     */
    private var mAgentWeb: AgentWeb? = null
    /**
     * Set by webView() immediately before initializeApp reads it.
     */
    private var webUrl: String = ""
    private var mMiddleWareWebChrome: MiddlewareWebChromeBase? = null
    private var mMiddleWareWebClient: MiddlewareWebClientBase? = null

    /**
     * Built on first use in onCreate, with this activity passed in as the contract's view.
     */
    private val presenter: MainContract.Presenter by lazy { MainPresenter(this) }


    /**
     * 监听网页栏目内容
     */
    private val mWebViewClient: com.just.agentweb.WebViewClient = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return super.shouldOverrideUrlLoading(view, request)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            Log.i("Info", "BaseWebActivity onPageStarted")
            // Only a non-empty title overwrites the toolbar, so a blank title never clears it;
            // onReceivedTitle sets the title again once the page reports one.
            if (!TextUtils.isEmpty(view?.title))
                toolbarTitle.setText(view?.title)

        }
    }

    private val mWebChromeClient: WebChromeClient = object : WebChromeClient() {

        override fun onReceivedTitle(view: WebView?, title: String?) {
            // The back button is hidden for a fixed set of top-level page titles and for any title
            // containing "https". For example, "购物车" hides it and shows "购物车", while "Order
            // details" shows it. If title is null and none of the earlier equality checks match,
            // title!! throws.
            if (title == "https://m-show.mall.example/yx" ||
                title == "分类" || title == "首页" || title == "个人中心" || title == "糖果集采商城" || title == "示例商城" || title == "购物车" || title == "我的" ||
                title!!.contains("https")
            ) {
                toolbarLeftClick.visibility = View.GONE
            } else {
                toolbarLeftClick.visibility = View.VISIBLE
            }
            // A title containing "https" is shown as blank text rather than put in the toolbar.
            if (title.contains("https")) {
                toolbarTitle.text = ""
            } else {
                toolbarTitle.text = title
            }
        }

    }

    /**
     * Every branch passes exactly one value to callback. The "system" type, a null or empty array,
     * and URIs that resolve to no paths are all returned unchanged.
     */
    override fun compressFile(type: String, uri: Array<Uri>?, callback: ValueCallback<Array<Uri>>) {
        if (type == "system") {
            callback.onReceiveValue(uri);
            return;
        }
        if (uri == null || uri.size == 0) {
            callback.onReceiveValue(uri);
            return;
        }
        // The loop indexes uri with paths' indices, so both arrays are taken to share order and
        // length.
        val paths = AgentWebUtils.uriToPath(this@HomePageActivity, uri)
        if (paths == null || paths.size == 0) {
            callback.onReceiveValue(uri);
            return;
        }

        val mContext = this
        // Compression runs on AsyncTask's shared thread pool, and the result is posted back to the
        // UI thread through runInUiThread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(Runnable {
            try {
                val pathsNew = arrayOfNulls<Uri>(paths.size) //存放结果的容器
                for (i in paths.indices) {
                    val file = paths[i] //待压缩的文件
                    val mimeTypeMap = MimeTypeMap.getSingleton()
                    val mimeType = mimeTypeMap.getMimeTypeFromExtension(getExtensionByFilePath(file)) //判断文件的 Type,方便后续操作(因为文件类型不确定)
                    //判断文件类型 type == null， 不是图片文件
                    if (TextUtils.isEmpty(mimeType) || !mimeType!!.startsWith("image")) {
                        pathsNew[i] = uri[i]
                        continue  //是图片类型准备压缩
                    }
                    val targetFile = File(file)
                    // Luban's get(file) runs synchronously on this worker thread and writes into
                    // AgentWeb's file directory. ignoreBy(100) leaves files under 100 KB
                    // uncompressed.
                    val outFile = Luban.with(mContext).ignoreBy(100)
                        .setTargetDir(AgentWebUtils.getAgentWebFilePath(mContext)).get(file)
                    val outUri = AgentWebUtils.getUriFromFile(mContext, outFile)
                    pathsNew[i] = outUri
                }
                // Every slot was filled by the loop, so the nullable array is handed over as
                // Array<Uri>.
                AgentWebUtils.runInUiThread(Runnable {
                    callback.onReceiveValue(
                        pathsNew as Array<Uri>
                    )
                })
            } catch (e: IOException) {
                e.printStackTrace()
                // After an IOException, the chooser still gets an answer: the original,
                // uncompressed URIs.
                AgentWebUtils.runInUiThread(Runnable { callback.onReceiveValue(uri) })
            }
        })
    }

    /**
     * Takes everything after the last dot anywhere in the path, and never returns null. For
     * example, "/a/b.jpg" gives "jpg". A path with no dot, or one whose only dot is at index 0,
     * gives "".
     */
    fun getExtensionByFilePath(filePath: String): String? {
        var extension = ""
        val dotIndex = filePath.lastIndexOf('.')
        if (dotIndex > 0) extension = filePath.substring(dotIndex + 1)
        println("File extension is : $extension")
        return extension
    }

    override fun onResume() {
        // Forwarded so the web view resumes with the activity; this is a no-op until mAgentWeb
        // exists.
        this.mAgentWeb?.getWebLifeCycle()?.onResume()
        super.onResume()
    }

    private fun initPermission() {
    }

    override fun onPause() {
        this.mAgentWeb?.getWebLifeCycle()?.onPause()
        super.onPause()
    }

    /**
     * The thresholds are 1024, 1024² and 1024³. For example, 1536 gives "1.5KB" and 3145728 gives
     * "3.0MB". Negative input returns a message string, and the default locale decides the decimal
     * separator.
     */
    private fun byte2FitMemorySize(byteNum: Long): String {
        return if (byteNum < 0L) "shouldn't be less than zero!" else if (byteNum < 1024L) String.format(
            Locale.getDefault(), "%.1fB", byteNum.toDouble()
        ) else if (byteNum < 1048576L) String.format(
            Locale.getDefault(), "%.1fKB", byteNum.toDouble() / 1024.0
        ) else if (byteNum < 1073741824L) String.format(
            Locale.getDefault(), "%.1fMB", byteNum.toDouble() / 1048576.0
        ) else String.format(
            Locale.getDefault(), "%.1fGB", byteNum.toDouble() / 1073741824.0
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        this.mAgentWeb?.getWebLifeCycle()?.onDestroy()
    }

    private fun initializeApp() {

        // Each call builds a new AgentWeb inside mLinearLayout, filling it in both directions,
        // replaces mAgentWeb, and loads webUrl. Both clients defined above are plugged in here.
        mAgentWeb = AgentWeb.with(this)
            .setAgentWebParent(
                mLinearLayout,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                )
            )
            .useDefaultIndicator()
            .setWebChromeClient(mWebChromeClient)
            .setWebViewClient(mWebViewClient)
            .setMainFrameErrorView(R.layout.activity_error, View.NO_ID)
            .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
            .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK)
            .interceptUnkownUrl()
            .createAgentWeb()
            .ready()
            .go(webUrl)


    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    private fun setImmersiveFlags() {
        // This flag asks for dark status-bar icons, which suit the light bar colour set next in
        // onCreate.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
    }

    @Suppress("DEPRECATION")
    @RequiresApi(Build.VERSION_CODES.M)
    private fun setStatusBarColor(@ColorRes colorResId: Int) {
        // onCreate calls this after setImmersiveFlags, so the status bar ends up white rather than
        // transparent.
        window.statusBarColor = resources.getColor(colorResId, null)
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun onAboutClick(view: View) {
        showAboutPage()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setImmersiveFlags()
        setStatusBarColor(R.color.white)
        // The views must be bound before the presenter is called, because webView() builds the
        // AgentWeb into mLinearLayout.
        setContentView(R.layout.activity_test)
        mLinearLayout = findViewById(R.id.container)
        toolbarLeftClick = findViewById(R.id.toolbar_left_click)
        toolbar = findViewById(R.id.toolbar)
        toolbarTitle = findViewById(R.id.toolbar_title)

        initPermission()

        // getUrl runs before attachContext. The startup update check passes false, while
        // onUpgradeClick passes true.
        presenter.getUrl()
        presenter.attachContext(this)
        presenter.checkForUpdates(false)

        toolbarLeftClick.setOnClickListener {
            // This relies on webView() having already created mAgentWeb.
            mAgentWeb!!.back()
        }
    }

    fun onUpgradeClick(view: View) {
        presenter.checkForUpdates(true)
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun showAboutPage() {
        val bottomSheetView = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_about, null)
        val dialog = BottomSheetDialog(this)
        dialog.setContentView(bottomSheetView)
        dialog.show()

        val mUpdate = bottomSheetView.findViewById<SuperTextView>(R.id.about_us_update)
        val aboutSoftwareVersion =
            bottomSheetView.findViewById<TextView>(R.id.about_us_version)

        // For example, a versionName of "1.2.0" is shown as "V1.2.0". Looking up the app's own
        // package is what the declared NameNotFoundException covers.
        val softwareVersion = "V" + applicationContext.packageManager
            .getPackageInfo(
                applicationContext.packageName, 0
            ).versionName

        aboutSoftwareVersion.text = softwareVersion

        mUpdate.setOnSuperTextViewClickListener {
            // The sheet's update entry goes through presenter.onUpgradeClicked, not
            // checkForUpdates.
            presenter.onUpgradeClicked()
        }
    }

    override fun showRequsetError(errorCode: Int) {
        var msg = "";
        // Codes 1 to 5 map to fixed messages; for example, 5 shows "暂无新版本更新". Any other code
        // leaves msg empty, but the dialog is still shown with its title.
        when (errorCode) {
            1 -> msg = "请求状态不为00000"
            2 -> msg = "处理网络请求错误"
            3 -> msg = "apk保存失败"
            4 -> msg = "apk下载失败"
            5 -> msg = "暂无新版本更新"
        }
        showSimpleDialog(msg, "提示")
    }

    private fun showSimpleDialog(message: String, title: String) {
        val dialog: Dialog =
            AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(
                    "确定", null
                )
                .create()
        dialog.show()
    }

    /**
     * The presenter delivers the page address here, and each call rebuilds the web view.
     */
    override fun webView(address: String) {
        webUrl = address
        initializeApp()
    }

    override fun installApk(address: Uri?) {
    }

    override fun showUpgradePage() {
    }
}
