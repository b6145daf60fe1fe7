package com.veldevex.meetingclient.ui.activities

import com.veldevex.meetingclient.channels.Channel
import com.veldevex.meetingclient.channels.ContactsChannel
import com.veldevex.meetingclient.channels.GeneralChannel
import io.flutter.embedding.engine.FlutterEngine

/**
 * The activity that shows the Dart screens. Its channels live as long as its engine.
 */
class FlutterActivity : FlutterBaseActivity() {
    private val channels = mutableListOf<Channel>()

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        channels.add(GeneralChannel(this))
        channels.add(ContactsChannel(this))
        channels.forEach { it.initialize(flutterEngine) }
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        channels.forEach { it.destroy() }
        channels.clear()
    }
}
