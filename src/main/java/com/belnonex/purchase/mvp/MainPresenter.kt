/*
 * Runs the in-app update flow and fetches a configured page address for the home activity.
 * checkForUpdates posts the app type to the version endpoint, keeps a successful reply and
 * compares its version with the installed versionName. A newer version opens a dialog whose
 * download button requests permissions. downloadAndInstallApk then streams the APK to the app's
 * external files folder on an IO thread, checks its package and signatures against the installed
 * app, and hands it to the system installer. attachContext must run first, since context is
 * lateinit, and failures reach the view as numeric codes through showRequsetError.
 */
package com.belnonex.purchase.mvp

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.belnonex.purchase.DataResult
import com.belnonex.purchase.HomePageActivity
import com.belnonex.purchase.R
import com.belnonex.purchase.VersionInfo
import com.belnonex.purchase.net.ApiService
import com.belnonex.purchase.utils.ToolUtils
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class MainPresenter(private val view: MainContract.View) : MainContract.Presenter {
    // The JVM settings purchase.configUrl and purchase.apiUrl point both addresses elsewhere.
    private val url = System.getProperty("purchase.configUrl", "https://config.shop.example/yzh-mobile/static/config.json")
    /**
     * Holds the last successful version reply. It stays null until checkForUpdates gets code
     * "00000", and while it is null downloadAndInstallApk does nothing.
     */
    private var latestVersion: VersionInfo? = null
    /**
     * Set through attachContext; every member that reads it throws
     * UninitializedPropertyAccessException until then.
     */
    lateinit var context: HomePageActivity
    private lateinit var updateDialog: AlertDialog
    /**
     * Assigned only in showUpdateDialog, so that dialog must have been shown before a download
     * reaches a branch that hides the bar.
     */
    private lateinit var progressBar: ProgressBar
    /**
     * Written by saveApkToFile on the IO thread and read by installApk on the main thread, only
     * after the save has completed.
     */
    private lateinit var apkFile: File

    // 创建一个自定义的Retrofit实例
    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(System.getProperty("purchase.apiUrl", "https://api.shop.example"))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .addConverterFactory(GsonConverterFactory.create())
        .client(createOkHttpClient()) // 使用自定义的OkHttpClient
        .build()
    /**
     * Built once from the Retrofit instance above, so every request shares the client with the
     * Content-Type interceptor and the 30-second connect and read timeouts.
     */
    private val apiService = retrofit.create(ApiService::class.java)

    //判断版本是否可更新，currentVersion：后端返回的最新版本号，isClick：是否由用户点击触发检查
    private fun compareAndShowUpdateDialog(isClick: Boolean, currentVersion: String) {
        // The installed package's versionName, e.g. "1.2.9", is compared against the server's
        // value.
        val appVersion = getAppVersion()
        // A newer server version opens the dialog. Otherwise only a user-triggered check reports
        // code 5, so automatic checks stay silent.
        if (isServerVersionNewer(currentVersion, appVersion)) {
            showUpdateDialog()
        }
        else if(isClick){
            view.showRequsetError(5)
        }
    }

    /**
     * Called from the retrofit initializer during construction, so it must not read presenter
     * state that is assigned later.
     */
    private fun createOkHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(MyInterceptor())  // 添加自定义拦截器
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    @SuppressLint("CheckResult")
    fun downloadAndInstallApk() {
        // The download URL comes from the reply stored by checkForUpdates.
        latestVersion?.let { versionInfo ->
            apiService.downloadApk(versionInfo.result.downloadUrl).enqueue(object :
                Callback<ResponseBody?> {

                // Retrofit delivers this callback on the Android main thread. The file write is
                // therefore moved to the IO scheduler, and only the install is observed back on
                // the main thread.
                override fun onResponse(
                    call: Call<ResponseBody?>,
                    response: retrofit2.Response<ResponseBody?>
                ) {
                    if (response.isSuccessful) {
                        // Saving runs inside fromCallable, so an IOException from the write or
                        // from the signature check arrives at the error branch and reports code 3.
                        response.body()?.let { responseBody ->
                            Completable.fromCallable { saveApkToFile(responseBody) }
                                .subscribeOn(
                                    Schedulers.io()
                                )
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                    {
                                        // apkFile was assigned inside saveApkToFile, which has
                                        // completed before this runs.
                                        installApk(apkFile)
                                    },
                                    { error ->
                                        view.showRequsetError(3)
                                    }
                                )
                        }
                    } else {
                        // A non-2xx HTTP status hides the progress bar and reports code 4.
                        progressBar.visibility = View.GONE
                        view.showRequsetError(4)
                    }
                }

                override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                    // 处理下载失败
                    progressBar.visibility = View.GONE
                    // A request that got no response reports code 2, the same code that
                    // checkForUpdates and getUrl use for failed requests.
                    view.showRequsetError(2)
                }
            })
        }
    }

    private fun getAppVersion(): String {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        return packageInfo.versionName
    }

    private fun installApk(apkFile: File) {
        // getUriForFile throws IllegalArgumentException unless the authority matches a declared
        // FileProvider whose paths cover the external files folder.
        val apkUri = FileProvider.getUriForFile(
            context,
            "com.example.mallcity.fileprovider",
            apkFile
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            // Grants the installer temporary read access to the content URI, which it could not
            // open otherwise.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
    }

    /**
     * Compares the dot-separated parts as integers from the left and stops at the first
     * difference. "1.2.10" vs "1.2.9" gives 10 > 9, so true. "1.2" vs "1.2.0" has equal common
     * parts and fewer server parts, so false. A part such as "2-beta" makes toInt throw
     * NumberFormatException.
     */
    private fun isServerVersionNewer(serverVersion: String, localVersion: String): Boolean {
        val serverVersions = serverVersion.split(".")
        val localVersions = localVersion.split(".")

        for (i in 0 until minOf(serverVersions.size, localVersions.size)) {
            val serverInt = serverVersions[i].toInt()
            val localInt = localVersions[i].toInt()

            if (serverInt > localInt) {
                return true
            } else if (serverInt < localInt) {
                return false
            }
        }

        // 共同部分相同时，位数更多的服务器版本视为更新
        return serverVersions.size > localVersions.size
    }

    /**
     * Runs on the IO thread. It writes belnonex.apk in the app-specific external files folder,
     * replacing any earlier download, then rejects the file unless isSignedLikeThisApp accepts it.
     */
    private fun saveApkToFile(responseBody: ResponseBody) {
        val folder = context.getExternalFilesDir(null)
        apkFile = File(folder, "belnonex.apk") //apk存放的位置
        var inputStream: InputStream? = null
        var outputStream: FileOutputStream? = null

        try {
            // Copies in 4 KB chunks until read returns -1, so the whole APK never sits in memory
            // at once.
            val buffer = ByteArray(4096)
            responseBody.contentLength()
            inputStream = responseBody.byteStream()
            outputStream = FileOutputStream(apkFile)

            while (true) {
                val bytesRead = inputStream!!.read(buffer)
                if (bytesRead == -1) break
                outputStream.write(buffer, 0, bytesRead)
            }

            outputStream.flush()

        } catch (e: IOException) {
            // 写入失败时抛出，流在 finally 中关闭
            throw e
        } finally {
            // Both streams are closed before the signature check, so the archive parser reads the
            // complete file.
            inputStream?.close()
            outputStream?.close()
        }

        // A mismatched or unparsable file is deleted, and the thrown IOException becomes code 3
        // instead of an install.
        if (!isSignedLikeThisApp(apkFile)) {
            apkFile.delete()
            throw IOException("APK package or signature does not match the installed app")
        }
    }

    /**
     * Accepts the file only when the archive parses, declares this app's package name, and has a
     * signature set exactly equal to the installed app's. A null or empty set yields false.
     */
    @Suppress("DEPRECATION")
    private fun isSignedLikeThisApp(file: File): Boolean {
        val pm = context.packageManager
        val archive = pm.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNATURES)
            ?: return false
        if (archive.packageName != context.packageName) return false
        val installed = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        val archiveSigs = archive.signatures?.toSet() ?: return false
        val installedSigs = installed.signatures?.toSet() ?: return false
        return archiveSigs.isNotEmpty() && archiveSigs == installedSigs
    }

    /**
     * Builds a new dialog on each call and stores its progress bar in progressBar for the download
     * callbacks.
     */
    private fun showUpdateDialog() {
        //配置 AlertDialog
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_update, null)
        progressBar = dialogView.findViewById(R.id.progressBar)

        val builder = AlertDialog.Builder(context)
            .setTitle("版本升级")
            .setMessage("有新版本可用，是否下载更新？")
            .setView(dialogView)
            .setPositiveButton("下载") { _, _ ->
                // 申请存储和相机权限
                XXPermissions.with(context)
                    .permission(Permission.WRITE_EXTERNAL_STORAGE)
                    .permission(Permission.CAMERA)
                    .request(object : OnPermissionCallback {
                        // The download starts only when every requested permission is granted; a
                        // partial grant does nothing.
                        override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                            if(allGranted){
                                progressBar.visibility = View.VISIBLE
                                downloadAndInstallApk()
                            }
                        }
                        override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                            // doNotAskAgain means the system will not prompt again, so the user is
                            // sent to the app's permission settings page.
                            if (doNotAskAgain) {
                                Toast.makeText(context, "权限被永久拒绝授权，请手动授予写入权限", Toast.LENGTH_SHORT).show()
                                // 如果是被永久拒绝就跳转到应用权限系统设置页面
                                XXPermissions.startPermissionActivity(context, permissions)

                            } else {
                                Toast.makeText(context, "获取写入权限失败，将影响后续软件升级", Toast.LENGTH_SHORT).show()

                            }
                        }
                    })
            }
            .setNegativeButton("取消", null)

// 显示对话框
        builder.show()

    }

    @SuppressLint("CheckResult")
    //检查接口返回结果
    override fun checkForUpdates(isClick: Boolean) {
        // Results are observed on the main thread, so the dialog and view calls run there. Reply
        // code "00000" is the only success; any other code reports 1, and a request or parse error
        // reports 2.
        val params = HashMap<String, String>()
        params["appType"] = "android"
        apiService.getVersionInfo(ToolUtils.createRequestBody(params))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { info ->
                    if (info.code == "00000") {
                        val currentVersion = info.result.currentVersion
                        // Stored before the comparison so that the dialog's download button can
                        // use this reply.
                        this@MainPresenter.latestVersion = info
                        compareAndShowUpdateDialog(isClick, currentVersion)
                    }
                    else{
                        view.showRequsetError(1)
                    }
                },
                { error ->
                    Log.e("klol", error.message.toString())
                    view.showRequsetError(2)
                }
            )
    }

    /**
     * Passes true so that a result with no newer version still tells the user with code 5.
     */
    override fun onUpgradeClicked() {
        // 用户手动检查更新
        checkForUpdates(true)
    }

    override fun attachContext(homePageActivity: HomePageActivity) {
        context = homePageActivity
    }

    @SuppressLint("CheckResult")
    override fun getUrl() {
        // Fetches the config file at url, removes CRLF pairs, parses the text as DataResult and
        // passes data.app.production to view.webView. A non-2xx status or a failed request reports
        // code 2.
        apiService.getUrl(url).enqueue(object :Callback<ResponseBody?>{
            override fun onResponse(call: Call<ResponseBody?>, response: retrofit2.Response<ResponseBody?>) {
                if(response.isSuccessful){
                    val result = response.body()!!
                    val results = result.string().replace("\r\n", "")
                    val gson = Gson()
                    val dataResult: DataResult = gson.fromJson(results, DataResult::class.java)
                    view.webView(dataResult.data.app.production)

                } else {
                    view.showRequsetError(2)
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                view.showRequsetError(2)
            }
        })

    }

    // Function to get the download directory path
    private fun getDownloadPath(): String {
        val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        return downloadsDir.absolutePath
    }

    /**
     * Applied to every request sent through createOkHttpClient's client. addHeader appends rather
     * than replaces, so a Content-Type set elsewhere stays alongside this one.
     */
    class MyInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
            val originalRequest: Request = chain.request()
            val newRequest = originalRequest.newBuilder()
                .addHeader("Content-Type", "application/json;charset=utf-8")
                .build()
            return chain.proceed(newRequest)
        }
    }

}
