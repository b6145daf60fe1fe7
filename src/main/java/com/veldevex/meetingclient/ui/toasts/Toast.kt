/*
 * Shows in-app toasts on the top activity and keeps at most one ToastView, held by a weak
 * reference. When that view belongs to the same activity and is still on screen, a new message
 * replaces its text and resets its timeout. Otherwise a new view is built and shown through
 * SimpleToastView.showToast. showSystemToast builds a platform Toast from the same layout instead,
 * after clearing the manager's toasts. The shared reference is not synchronised, and init checks
 * for the main thread.
 */
package com.veldevex.meetingclient.ui.toasts

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.text.util.Linkify
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import com.veldevex.meetingclient.R
import com.telvovia.commonlib.application.Application
import com.telvovia.commonlib.ui.ToastWindowManager
import com.telvovia.commonlib.utils.Assert
import java.lang.ref.WeakReference

object Toast {
    /**
     * These duration values are handed to ToastWindowManager after conversion to Long.
     */
    const val SHORT_DURATION = 2000
    const val MEDIUM_DURATION = 3500
    const val LONG_DURATION = 5000
    const val EXTRA_LONG_DURATION = 8000

    /**
     * Weak, so this object does not keep a dismissed view, or the activity it was built with,
     * alive.
     */
    private var mToastViewRef : WeakReference<ToastView>? = null

    //
    // Lifecycle
    //

    init {
        // Runs on first access to the object, so that first use is checked to come from the main
        // thread.
        Assert.ASSERT(Looper.getMainLooper().thread == Thread.currentThread())
    }

    //
    // Public
    //

    fun show(textResId: Int,
             duration: Int) {
        val app = Application.getInstance()
        val activity = app.activities.getTopActivity()
        val text = app.getString(textResId)
        // If there is no top activity or the string resolves to null, nothing is shown and nothing
        // is reported.
        if (activity != null && text != null) {
            this.show(activity, text, duration)
        }
    }

    fun show(text: CharSequence,
             duration: Int) {
        val app = Application.getInstance()
        val activity = app.activities.getTopActivity()
        if (activity != null) {
            this.show(activity, text, duration)
        }
    }

    fun show(activity: Activity,
             text: CharSequence,
             duration: Int) {
        var toastView = mToastViewRef?.get()

        // A view built for another activity is dropped, so the toast always belongs to the
        // activity passed in.
        if (toastView != null && toastView.context !== activity) {
            toastView = null
        }

        // If there is a toast view and the view is on top of the screen then use it.

        if (toastView != null
                && toastView.isShown
                && ToastWindowManager.getInstance().isToastShown(toastView)) {
            // Reuse path: both the view and the manager must report it shown. Otherwise a stale
            // view would get text that nobody sees.
            this.updateToast(toastView, text)
            return
        }

        // There is no created toast view yet or the toast is not on top of the screen.
        // Create a new one.

        toastView = ToastView(activity)
        // Records the new view in mToastViewRef before showing it, so the next call can find and
        // reuse it.
        this.updateToast(toastView, text)
        // Tapping the toast hides every ToastView the manager holds, not only this one.
        SimpleToastView.showToast(toastView, duration = duration, onClickListener = {
            ToastWindowManager.getInstance().hideToasts(ToastView::class.java)
        })
    }

    fun showSystemToast(context: Context, textResId: Int) {
        this.showSystemToast(context, context.getString(textResId))
    }

    fun showSystemToast(context: Context, text: CharSequence) {
        val toast = android.widget.Toast(context)

        val inflater = LayoutInflater.from(context)
        // Inflated with no parent, so the layout is owned only by the platform Toast.
        val toastView = inflater.inflate(R.layout.toast_simple, null)

        val iconImageView = toastView.findViewById<ImageView>(R.id.icon_image_view)
        val messageTextView = toastView.findViewById<TextView>(R.id.message_text_view)

        iconImageView.setImageResource(R.drawable.ic_toast_notification)
        messageTextView.text = text
        toast.view = toastView
        toast.duration = android.widget.Toast.LENGTH_LONG
        toast.setGravity(Gravity.TOP or Gravity.FILL_HORIZONTAL, 0, 0)
        Linkify.addLinks(messageTextView, Linkify.WEB_URLS)

        // Clears every ToastWindowManager toast, with no class filter, so in-app toasts do not
        // stay up beside the system toast.
        ToastWindowManager.getInstance().hideToasts()
        toast.show()
    }

    //
    // Private
    //

    private fun updateToast(toastView: ToastView, text: CharSequence): ToastView {
        // Replaces the reference only when it points at a different view or at nothing.
        if (mToastViewRef == null || mToastViewRef!!.get() !== toastView) {
            mToastViewRef = WeakReference(toastView)
        }
        toastView.update(text)
        ToastWindowManager.getInstance().resetToastTimeout(toastView)
        return toastView
    }

    //
    // Toast view
    //

    class ToastView : SimpleToastView {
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
        // Public
        //

        fun update(text: CharSequence) {
            // The text is set before Linkify runs, because Linkify scans the current text for web
            // URLs.
            this.iconImageView.setImageResource(R.drawable.ic_toast_notification)
            this.messageTextView.text = text
            Linkify.addLinks(this.messageTextView, Linkify.WEB_URLS)
        }

        //
        // Private
        //

        private fun init(attrs: AttributeSet?) {
        }
    }
}
