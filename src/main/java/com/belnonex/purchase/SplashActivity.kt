/*
 * Shows a splash screen with fixed text, then opens HomePageActivity when ToolUtils.countdown(3)
 * emits 0. onCreate must bind tv before initView runs, because initView dereferences it with !!.
 * The countdown subscription is stored so that onDestroy can dispose it.
 */
package com.belnonex.purchase

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.belnonex.purchase.utils.ToolUtils

import io.reactivex.disposables.Disposable

class SplashActivity : AppCompatActivity() {

    private var mdDisposable: Disposable? = null
    private var tv: TextView? = null
    internal var paint = Paint()
    private var mString: SpannableStringBuilder? = null


    fun initView() {
        mString = SpannableStringBuilder("全球商城平台")
        mString!!.setSpan("全球商城平台", 0, mString!!.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // The text is set 300 ms later on the view's thread, not during onCreate.
        tv!!.postDelayed({ tv!!.setText(mString) }, 300)
        // Open the home page once the countdown reaches zero
        mdDisposable = ToolUtils.countdown(3).subscribe {
            if (it == 0)
            {
                startActivity(Intent(this,HomePageActivity::class.java))
                // Finishing the splash keeps Back from returning to it.
                finish()
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash_layout)
        tv = findViewById(R.id.tv)
        initView()
    }


    override fun onDestroy() {
        super.onDestroy()
        mdDisposable?.let {
            it.dispose()
        }
    }
}
