/*
 * Checks the generated view binding for the toolbar layout. inflate must find each view by its id,
 * and bind must fail with a NullPointerException that names the missing id. A SplashActivity that
 * has only been created supplies the context used for inflating.
 */
package com.belnonex.purchase

import android.view.LayoutInflater
import com.belnonex.purchase.databinding.ToolbarLayoutBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ToolbarLayoutBindingTest {
    private val activity = Robolectric.buildActivity(SplashActivity::class.java).create().get()

    @Test
    fun inflateBindsEveryView() {
        val binding = ToolbarLayoutBinding.inflate(LayoutInflater.from(activity))
        // The toolbar itself is the root of the layout.
        assertSame(binding.root, binding.projectToolbar)
        assertEquals(R.id.toolbar_left_click, binding.toolbarLeftClick.id)
        // The left image sits inside the left click area.
        assertSame(binding.toolbarLeftClick, binding.toolbarLeftImg.parent)
        assertEquals(listOf(R.id.toolbar_title, R.id.toolbar_right_text, R.id.toolbar_right_img, R.id.toolbar_right_img_left, R.id.toolbar_line),
            listOf(binding.toolbarTitle, binding.toolbarRightText, binding.toolbarRightImg, binding.toolbarRightImgLeft, binding.toolbarLine).map { it.id })
    }

    @Test
    fun bindNamesTheMissingView() {
        val toolbar = ToolbarLayoutBinding.inflate(LayoutInflater.from(activity)).root
        val line = toolbar.findViewById<android.view.View>(R.id.toolbar_line)
        (line.parent as android.view.ViewGroup).removeView(line)
        val error = runCatching { ToolbarLayoutBinding.bind(toolbar) }.exceptionOrNull()
        // The message names the id by its full resource name, package included.
        assertEquals("Missing required view with ID: com.belnonex.purchase:id/toolbar_line", (error as NullPointerException).message)
    }
}
