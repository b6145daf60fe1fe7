package com.veldevex.meetingclient

import android.Manifest
import android.content.Intent
import com.veldevex.meetingclient.app.Application
import com.veldevex.meetingclient.session.ClientSessionController
import com.veldevex.meetingclient.ui.activities.FlutterActivity
import com.veldevex.meetingclient.ui.activities.LaunchActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The README's start: launches the app as the launcher does and plays Dart for a few calls,
 * a meeting started and ended among them.
 * Left out of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        launcher.setClass(Application.getInstance(), LaunchActivity::class.java)
        Robolectric.buildActivity(LaunchActivity::class.java, launcher).setup()
        val next = shadowOf(Application.getInstance()).nextStartedActivity
        println("LaunchActivity started ${next.component?.shortClassName}")
        val activity = Robolectric.buildActivity(FlutterActivity::class.java, next).setup().get()
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger

        val channel = "com.telvovia.meetingclient/generalChannel"
        for ((method, arguments) in listOf(
                "getAppId" to null,
                "getAppVersion" to null,
                "getFlavor" to null,
                "formatPhoneNumberToE164" to mapOf("phoneNumber" to "(650) 253-0000", "countryIsoCode" to "US"),
                "onAppLaunchComplete" to null)) {
            val reply = messenger.send(channel, method, arguments)
            ShadowLooper.idleMainLooper()
            println("Dart -> $channel.$method($arguments) = $reply")
        }
        messenger.sentToDart(channel).forEach { println("Android -> Dart: $it") }

        // A meeting started and ended through the session channel, against the engine stand-in
        val session = "com.telvovia.meetingclient/sessionChannel"
        shadowOf(Application.getInstance()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        for (action in listOf(ClientSessionController.ACTION_START_SESSION, ClientSessionController.ACTION_END_SESSION)) {
            val reply = messenger.send(session, "performClientControllerAction", mapOf("action" to action,
                    "pin" to "1234", "audioRequired" to true, "microphoneRequired" to true))
            ShadowLooper.idleMainLooper()
            println("Dart -> $session.performClientControllerAction($action) = $reply")
        }
        messenger.sentToDart(session).filter { it.method.startsWith("onClientController") }.forEach { println("Android -> Dart: $it") }
    }
}
