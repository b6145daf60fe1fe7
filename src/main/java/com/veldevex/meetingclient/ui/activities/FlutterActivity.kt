package com.veldevex.meetingclient.ui.activities

import android.content.Context
import com.veldevex.meetingclient.channels.Channel
import com.veldevex.meetingclient.channels.ContactsChannel
import com.veldevex.meetingclient.channels.GeneralChannel
import com.veldevex.meetingclient.channels.MediaChannel
import com.veldevex.meetingclient.channels.PresenceChannel
import com.veldevex.meetingclient.channels.SessionChannel
import com.veldevex.meetingclient.channels.SoftPhoneChannel
import com.veldevex.meetingclient.sessioncameraview.SessionCameraView
import com.veldevex.meetingclient.sessionscreensharingview.SessionScreenSharingView
import com.veldevex.meetingclient.sessionvideoview.SessionVideoView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * The activity that shows the Dart screens. Its channels live as long as its engine.
 */
class FlutterActivity : FlutterBaseActivity() {
    private val channels = mutableListOf<Channel>()

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        channels.add(GeneralChannel(this))
        channels.add(SessionChannel(this))
        channels.add(ContactsChannel(this))
        channels.add(MediaChannel(this))
        channels.add(PresenceChannel(this))
        channels.add(SoftPhoneChannel(this))
        channels.forEach { it.initialize(flutterEngine) }
        registerViewFactory(flutterEngine, "SessionVideoView", ::SessionVideoView)
        registerViewFactory(flutterEngine, "SessionCameraView", ::SessionCameraView)
        registerViewFactory(flutterEngine, "SessionScreenSharingView", ::SessionScreenSharingView)
    }

    /**
     * Dart creates the view as "meetingclient.veldevex.com/<name>"; its channel adds the view id.
     */
    private fun registerViewFactory(flutterEngine: FlutterEngine, name: String, view: (Context, BinaryMessenger, Int, Any?) -> PlatformView) {
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        flutterEngine.platformViewsController.registry.registerViewFactory("meetingclient.veldevex.com/$name", object : PlatformViewFactory() {
            override fun create(context: Context, viewId: Int, args: Any?) = view(context, messenger, viewId, args)
        })
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        channels.forEach { it.destroy() }
        channels.clear()
    }
}
