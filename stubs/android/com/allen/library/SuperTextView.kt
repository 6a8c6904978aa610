/*
 * Stand-in for SuperTextView (com.allen.library), which no registry here serves: a view showing
 * its text, with the click listener that this app sets.
 */
package com.allen.library

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

class SuperTextView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    fun interface OnSuperTextViewClickListener {
        fun onClickListener(superTextView: SuperTextView)
    }

    fun setOnSuperTextViewClickListener(listener: OnSuperTextViewClickListener) = apply {
        setOnClickListener { listener.onClickListener(this) }
    }
}
