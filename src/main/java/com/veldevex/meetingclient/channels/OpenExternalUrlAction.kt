/*
 * A Runnable that builds an ACTION_VIEW intent for a URL, optionally with a MIME type, and starts
 * it from the channel's Flutter activity.
 */
package com.veldevex.meetingclient.channels

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

/**
 * Opens a URL in the app that handles it; an empty type lets the system choose by the URL alone.
 */
class OpenExternalUrlAction(private val url: String, private val type: String, private val channel: GeneralChannel) : Runnable {
    override fun run() {
        val intent = Intent(Intent.ACTION_VIEW)
        if (type.isNotEmpty()) {
            // Both are set in one call because setting data clears the type and setting the type
            // clears the data.
            intent.setDataAndType(Uri.parse(url), type)
        } else {
            intent.data = Uri.parse(url)
        }
        try {
            channel.flutterActivity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            GeneralChannel.LOGGER.e("No activity opens $url", e)
        }
    }
}
