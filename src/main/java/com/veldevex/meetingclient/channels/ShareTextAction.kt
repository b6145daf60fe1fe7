/*
 * A Runnable that offers a plain-text string to other apps through an ACTION_SEND chooser.
 */
package com.veldevex.meetingclient.channels

import android.content.Intent

/**
 * Opens the system share sheet for a text.
 */
class ShareTextAction(private val text: String, private val channel: GeneralChannel) : Runnable {
    override fun run() {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, text)
        // A chooser shows on every share, even when the user has picked a default app, and a null
        // title leaves the system's own title.
        channel.flutterActivity.startActivity(Intent.createChooser(intent, null))
    }
}
