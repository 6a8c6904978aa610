/*
 * Drives a real run under Robolectric. It finds the one activity that answers the launcher intent,
 * builds it, and then pumps the main looper in wall-clock steps so that replies from the network
 * can arrive. It then follows the activity the splash started to the home screen and prints its
 * toolbar, its page and any dialog. run() and the Screen helpers both work on the main looper, and
 * each wait ends early once its condition holds.
 */
package com.belnonex.purchase

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: runs the app as a device would, from the manifest's launcher activity, against the
 * servers that -Dpurchase.configUrl and -Dpurchase.apiUrl name, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    /** Runs the main looper in real time until done() or the time is up. */
    private fun run(seconds: Long, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + seconds * 1000
        // The sleep gives background threads real time to post their replies. idleFor then moves
        // Robolectric's looper clock on by the same 50 ms, so delayed main-thread tasks fire as
        // well.
        while (System.currentTimeMillis() < end && !done()) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() throws unless exactly one activity answers the launcher intent.
        val launcher = app.packageManager.queryIntentActivities(main, 0).single().activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val splash = Robolectric.buildActivity(Class.forName(launcher) as Class<Activity>, main).setup().get()
        run(1)
        println("splash: " + splash.findViewById<TextView>(R.id.tv).text)
        // peekNextStartedActivity leaves the intent queued, so the next line can still take it.
        run(10) { shadowOf(splash).peekNextStartedActivity() != null }
        val next = shadowOf(splash).nextStartedActivity
        println("splash finished: ${splash.isFinishing}, opened ${next.component?.className}")

        // Built from the intent the splash sent, so any extras it carried reach the home screen.
        val home = Robolectric.buildActivity(HomePageActivity::class.java, next).setup().get()
        run(10) { Screen.webView(home) != null || Screen.dialog() != null }
        // After the page or a dialog appears, two more seconds let late replies settle before
        // anything is read.
        run(2)
        println("toolbar title: '" + home.findViewById<TextView>(R.id.toolbar_title).text + "'")
        println("back button shown: " + (home.findViewById<View>(R.id.toolbar_left_click).visibility == View.VISIBLE))
        println("web page: " + Screen.webView(home)?.let { shadowOf(it).lastLoadedUrl })
        Screen.dialog()?.let { println("dialog: " + Screen.title(it) + " / " + Screen.message(it)) }
    }
}
