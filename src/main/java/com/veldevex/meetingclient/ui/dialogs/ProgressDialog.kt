package com.veldevex.meetingclient.ui.dialogs

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * A modal spinner with an optional message below it.
 */
class ProgressDialog(context: Context) : Dialog(context) {
    private val messageTextView = TextView(context)

    init {
        setCancelable(false)
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER
        val padding = (24 * context.resources.displayMetrics.density).toInt()
        layout.setPadding(padding, padding, padding, padding)
        layout.addView(ProgressBar(context))
        layout.addView(messageTextView)
        setContentView(layout)
    }

    fun setMessageText(text: CharSequence?) {
        messageTextView.text = text
        messageTextView.visibility = if (text.isNullOrEmpty()) TextView.GONE else TextView.VISIBLE
    }
}
