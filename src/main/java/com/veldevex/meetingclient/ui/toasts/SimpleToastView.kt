/*
 * Inflates a toast layout with an icon and one message row into this FrameLayout and gives both
 * views to subclasses. The companion showToast builds ToastWindowManager parameters from a view
 * and its arguments and asks the shared manager to show it. A subclass instance should be built
 * and filled before that call.
 */
package com.veldevex.meetingclient.ui.toasts

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.veldevex.meetingclient.R
import com.telvovia.commonlib.ui.ToastWindowManager

abstract class SimpleToastView : FrameLayout {
    /**
     * Set by init during construction. Subclasses such as Toast.ToastView write the icon and text
     * through these fields.
     */
    protected lateinit var iconImageView : ImageView
    protected lateinit var messageTextView : TextView

    constructor(context: Context) : super(context) {
        this.init(null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        this.init(attrs)
    }

    //
    // Private
    //

    private fun init(attrs: AttributeSet?) {
        val inflater = LayoutInflater.from(this.context)
        inflater.inflate(R.layout.toast_simple, this)
        // Clickable so the view takes touches itself, which lets the onClickListener passed to
        // showToast receive them.
        this.isClickable = true

        iconImageView = findViewById(R.id.icon_image_view)
        messageTextView = findViewById(R.id.message_text_view)
    }

    //
    // Static
    //

    companion object {
        /**
         * Unlike the extended variant, this one lets the caller set gravity, stack and duration.
         * With only a view given, the toast sits bottom-centre with stack 2 for 3500, converted
         * from Int to Long.
         */
        fun showToast(toastView: SimpleToastView,
                      gravity: Int = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
                      stack: Int = 2,
                      duration: Int = Toast.MEDIUM_DURATION,
                      onClickListener: View.OnClickListener? = null) {
            val toastManager = ToastWindowManager.getInstance()
            val params = ToastWindowManager.Builder()
                    .setView(toastView)
                    .setStack(stack)
                    .setOnClickListener(onClickListener)
                    .setGravity(gravity)
                    .setAnimationStyleResId(R.style.toastsAnimation)
                    .setDuration(duration.toLong())
                    .build()
            toastManager.showToast(params)
        }
    }
}
