/*
 * Inflates a toast layout with an icon and two text rows into this FrameLayout and gives the three
 * views to subclasses, which fill them in. The companion showToast passes a built view to the
 * shared ToastWindowManager with a fixed stack, gravity, animation and duration, so the caller
 * picks only the click listener.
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

abstract class ExtendedToastView : FrameLayout {
    /**
     * Assigned by init while the base constructor runs, so they are set before a subclass
     * constructor body starts. The inflated layout must hold all three ids.
     */
    protected lateinit var iconImageView : ImageView
    protected lateinit var firstRowTextView : TextView
    protected lateinit var secondRowTextView : TextView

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
        inflater.inflate(R.layout.toast_extended, this)
        // Clickable so the view takes touches itself, which lets a listener passed to showToast
        // receive clicks.
        this.isClickable = true

        iconImageView = findViewById(R.id.icon_image_view)
        firstRowTextView = findViewById(R.id.first_line_text_view)
        secondRowTextView = findViewById(R.id.second_line_text_view)
    }

    //
    // Static
    //

    companion object {
        /**
         * Example: showToast(view) places the toast at the bottom, full width, with stack 2 and
         * Toast.MEDIUM_DURATION (3500) widened to Long. The listener may be null.
         */
        fun showToast(toastView: ExtendedToastView,
                      onClickListener: View.OnClickListener? = null) {
            val toastManager = ToastWindowManager.getInstance()
            val params = ToastWindowManager.Builder()
                    .setView(toastView)
                    .setStack(2)
                    .setOnClickListener(onClickListener)
                    .setGravity(Gravity.BOTTOM or Gravity.FILL_HORIZONTAL)
                    .setAnimationStyleResId(R.style.toastsAnimation)
                    .setDuration(Toast.MEDIUM_DURATION.toLong())
                    .build()
            toastManager.showToast(params)
        }
    }
}
