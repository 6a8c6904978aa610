/*
 * Checks the update download from the home screen. With a newer version offered, tapping the
 * dialog's positive button requests the storage and camera permissions, fetches the APK from
 * ShopServerRule, checks the archive against the installed app, and starts the installer through a
 * FileProvider. The served bytes are no real APK, so download() supplies the package manager's
 * view of the saved file for each case. An archive from another package or with another signature
 * must be deleted and reported, and a 404 must be reported as a failed download. Denied
 * permissions must be reported by a toast, plus a Settings page when the system will ask no more.
 */
package com.belnonex.purchase

import android.Manifest.permission.CAMERA
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.provider.Settings
import android.view.View
import com.belnonex.purchase.Screen.dialog
import com.belnonex.purchase.Screen.message
import com.belnonex.purchase.Screen.waitFor
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateDownloadTest {
    @get:Rule
    val shop = ShopServerRule()
    private val bytes = "PK apk bytes".toByteArray()

    /**
     * Opens the home screen with a newer version on offer, lets the package manager read the
     * download as an archive of archivePackage signed with archiveSignature, and taps 下载.
     */
    private fun download(archivePackage: String = "com.belnonex.purchase", archiveSignature: String = "a1b2"): HomePageActivity {
        // 1.1 is newer than the installed 1.0.0, so startHome ends with the update dialog open.
        shop.currentVersion = "1.1"
        shop.apkBytes(bytes)
        val activity = Screen.startHome(shop)
        val packages = shadowOf(activity.packageManager)
        // The installed app is signed a1b2, which the archive must match.
        packages.getInternalMutablePackageInfo(activity.packageName).signatures = arrayOf(Signature("a1b2"))
        // Registered for the path where the download is expected to land, so the app's archive
        // check reads this info.
        packages.setPackageArchiveInfo(File(activity.getExternalFilesDir(null), "belnonex.apk").absolutePath,
            PackageInfo().apply { packageName = archivePackage; signatures = arrayOf(Signature(archiveSignature)) })
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return activity
    }

    /**
     * With both permissions granted up front, XXPermissions calls onGranted at once and shows no
     * system prompt.
     */
    private fun grant() = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, CAMERA)

    @Test
    fun installsADownloadSignedLikeTheApp() {
        grant()
        val activity = download()
        val update = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(waitFor { shadowOf(activity).peekNextStartedActivity() != null })
        // The progress bar in the update dialog is visible once the download has begun.
        assertEquals(View.VISIBLE, update.findViewById<View>(R.id.progressBar).visibility)

        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("com.example.mallcity.fileprovider", installer.data!!.authority)
        // Without this flag the installer could not read the content URI.
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading through the provider gives back exactly the served bytes.
        assertArrayEquals(bytes, activity.contentResolver.openInputStream(installer.data!!)!!.readBytes())
    }

    @Test
    fun foreignArchivesAreDeletedAndFailedDownloadsReported() {
        grant()
        // The same package with another signature, then another package with the same signature;
        // each must be rejected.
        for ((pkg, signature) in listOf("com.belnonex.purchase" to "ffff", "com.other.app" to "a1b2")) {
            val activity = download(pkg, signature)
            assertTrue(waitFor { message(dialog()) == "apk保存失败" })
            assertFalse(File(activity.getExternalFilesDir(null), "belnonex.apk").exists())
            assertNull(shadowOf(activity).nextStartedActivity)
            // Dismissed so that the next round's waitFor sees a fresh dialog.
            dialog()!!.dismiss()
        }

        // A 404 on the APK path makes the download itself fail.
        shop.apk = okhttp3.mockwebserver.MockResponse().setResponseCode(404)
        shop.currentVersion = "1.1"
        val activity = Screen.startHome(shop)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor { message(dialog()) == "apk下载失败" })
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun deniedPermissionsAreReported() {
        // Nothing is granted, so a system permission request is pending; deny() answers it.
        var activity = download()
        deny(activity, askAgain = true)
        assertEquals("获取写入权限失败，将影响后续软件升级", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)

        activity = download()
        deny(activity, askAgain = false)
        assertEquals("权限被永久拒绝授权，请手动授予写入权限", ShadowToast.getTextOfLatestToast())
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.belnonex.purchase", settings.dataString)
    }

    private fun deny(activity: HomePageActivity, askAgain: Boolean) {
        // After a denial, a false rationale means the system will not ask again, which
        // XXPermissions reports as doNotAskAgain.
        for (p in listOf(WRITE_EXTERNAL_STORAGE, CAMERA)) shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(p, askAgain)
        // Runs the posted permission request, so lastRequestedPermission is set.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(WRITE_EXTERNAL_STORAGE, CAMERA), request.requestedPermissions.toList())
        // Drops earlier started intents, so a Settings intent, if any, is the next one.
        shadowOf(activity).clearNextStartedActivities()
        // Answers the request as if the user denied both permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(2) { PackageManager.PERMISSION_DENIED })
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }
}
