/*
 * Checks the splash screen's timing by replacing RxJava's computation scheduler with a
 * TestScheduler, so the wait before the home screen opens runs on a virtual clock. tick() advances
 * that clock and then drains the main looper, where the countdown's values arrive. The handler is
 * installed before each test and reset after it, so other tests get the real schedulers again.
 */
package com.belnonex.purchase

import android.os.Looper
import android.widget.TextView
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val clock = TestScheduler()

    @Before
    fun useTestClock() {
        // Observable.interval, which ToolUtils.countdown uses, runs on the computation scheduler
        // by default, so this handler puts the countdown on the test clock.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
    }

    @After
    fun reset() {
        RxJavaPlugins.reset()
    }

    private fun tick(seconds: Long) {
        clock.advanceTimeBy(seconds, TimeUnit.SECONDS)
        // countdown observes on the main thread, so each tick takes effect only once the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun showsTitleThenOpensHomeAfterThreeSeconds() {
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals("全球商城平台", activity.findViewById<TextView>(R.id.tv).text.toString())

        tick(2)
        // After two virtual seconds nothing has started yet; the third second opens
        // HomePageActivity and finishes the splash.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(activity.isFinishing)
        tick(1)
        assertEquals(HomePageActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun destroyedEarlyOpensNothing() {
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        tick(1)
        controller.pause().stop().destroy()
        // Once the activity is destroyed, five more seconds must start nothing.
        tick(5)
        assertNull(shadowOf(controller.get()).nextStartedActivity)
    }
}
