/*
 * Tests the presence and soft-phone clients end to end under Robolectric. It checks Dart calls on
 * their channels reaching the native client wrappers and the events coming back. It also checks
 * FCM pushes, fed straight into FCMListenerService, becoming tagged notifications, removals and
 * client wake-ups. Clients, notification controllers and stored settings are process-wide, so
 * tearDown destroys them all, and every test depends on that reset. setUp installs a test
 * WorkManager before anything can use it. Notifications are found by tag in the
 * NotificationManager's active list.
 */
package com.veldevex.meetingclient.presence

import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Looper
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import com.telvovia.meetingclient.jni.JniPresenceClient
import com.telvovia.meetingclient.jni.JniSoftPhoneClient
import com.veldevex.meetingclient.app.AppSettingsProvider
import com.veldevex.meetingclient.fcm.FCMListenerService
import com.veldevex.meetingclient.fcm.FCMToken
import com.veldevex.meetingclient.notifications.PushMessageNotification
import com.veldevex.meetingclient.softphone.SoftPhoneClientExtension
import com.veldevex.meetingclient.softphone.SoftPhoneNotificationsController
import com.veldevex.meetingclient.ui.activities.FlutterActivity
import com.veldevex.meetingclient.ui.activities.LaunchActivity
import java.io.File
import java.time.Duration
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PresenceNotificationsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val notificationManager get() = app.getSystemService(NotificationManager::class.java)!!

    @Before
    fun setUp() {
        // Work requested during a test runs on the calling thread with this executor, so it has
        // finished before the next assertion.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After
    fun tearDown() {
        // The clients and the controllers are process-wide, as on a device
        PresenceNotificationsController.destroy()
        SoftPhoneNotificationsController.destroy()
        PresenceClientExtension.destroy()
        SoftPhoneClientExtension.destroy()
        idle()
    }

    // Runs what the main thread has queued, including the picture waits of up to 5 s
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))

    /**
     * A set: two active notifications sharing a tag show up as one entry.
     */
    private fun tags() = notificationManager.activeNotifications.map { it.tag }.toSet()

    /**
     * single fails the test when no active notification, or more than one, has this tag.
     */
    private fun notification(tag: String): Notification = notificationManager.activeNotifications.single { it.tag == tag }.notification

    private fun push(category: String, payload: String) {
        // The payload is passed as a raw JSON string under push_payload, next to its category, as
        // the listener service reads it.
        val data = Bundle()
        data.putString("category", category)
        data.putString("push_payload", payload)
        // onMessageReceived is called directly on a set-up service instance, without the messaging
        // library delivering anything. idle() then lets the resulting notifications post.
        Robolectric.setupService(FCMListenerService::class.java).onMessageReceived(RemoteMessage(data))
        idle()
    }

    /**
     * The !! fails the test at once if the extension returns no client.
     */
    private fun startPresence() =
        PresenceClientExtension.createAndConnect("chat.example.org", 5222, "", "", "", "", "alice", "secret", false)!!

    private fun startSoftPhone() =
        SoftPhoneClientExtension.createAndConnect("https://phone.example.org", "t", "+12025550100", "Me", "sub", "st", false, false)!!

    @Test
    fun dartPresenceCallsReachTheClientAndItsEventsReachDart() {
        val activity = Robolectric.buildActivity(FlutterActivity::class.java).setup()
        val messenger = activity.get().flutterEngine!!.dartExecutor.binaryMessenger
        val channel = "com.telvovia.meetingclient/presenceChannel"
        fun call(method: String, vararg args: Pair<String, Any?>): Any? =
            messenger.send(channel, method, mapOf(*args)).also { idle() }.result

        call("startSession", "host" to "chat.example.org", "port" to 5222, "login" to "alice", "token" to "secret")
        val client = JniPresenceClient.Instance.get()!!
        // The state the client reports after startSession has connected it.
        assertEquals(2, client.state)
        call("reconnect")
        // reconnect keeps the same client instance rather than creating a new one.
        assertSame(client, JniPresenceClient.Instance.get())
        call("setStatus", "code" to 2, "text" to "busy")
        // A status code of the wrong type is rejected with the error code "error" and does not
        // reach the client.
        assertEquals("error", messenger.send(channel, "setStatus", mapOf("code" to "busy")).errorCode)
        // addUser and the refs it returns stand in for a remote user; createChat returns the chat
        // ref that the later calls pass as chatRef.
        val bob = client.addUser(7, "Bob")
        val chat = call("createChat", "title" to "", "refs" to listOf(bob)) as Long
        call("requestChats", "count" to 10)
        val message = call("sendMessage", "chatRef" to chat, "text" to "hello", "quoteMessageRef" to 0) as Long
        call("editMessage", "chatRef" to chat, "messageRef" to message, "text" to "hello again")
        call("setMessageReaction", "chatRef" to chat, "messageRef" to message, "code" to 3)
        call("sendTypingEvent", "chatRef" to chat, "timeout" to 5)
        call("setActiveChat", "chatRef" to chat)
        call("createMessagesSearchController", "chatRef" to chat)
        val source = File(app.cacheDir, "notes.txt").apply { writeText("notes") }
        val attachment = call("sendAttachment", "chatRef" to chat, "file" to source.path, "name" to "notes.txt", "type" to 1) as Long
        val received = File(app.cacheDir, "received.txt")
        // The attachment is received by its message ref into a new file, and its contents must
        // match what was sent.
        call("receiveAttachment", "messageRef" to attachment, "file" to received.path)
        assertEquals("notes", received.readText())
        val call = call("startCall", "chatRef" to chat) as Long
        assertTrue(call != 0L)
        call("endCall", "chatRef" to chat, "reason" to 0)

        // Every method the client sent back to Dart on this channel, in order.
        val sent = messenger.sentToDart(channel)
        val methods = sent.map { it.method }.toSet()
        assertTrue(methods.containsAll(listOf("onStateUpdated", "onUserUpdated", "onChatsUpdated", "onChatUpdated",
            "onMessageUpdated", "onMessageReceived", "onCallStarted", "onCallUpdated", "onCallEnded")))
        // The last update for the sent message carries both the edit and the single reaction code
        // set on it.
        val edited = sent.last { it.method == "onMessageUpdated" && it.argument<Long>("ref") == message }
        assertEquals("hello again", edited.argument<String>("text"))
        assertEquals(3, edited.argument<IntArray>("reactionCodes")!!.single())
        // The user update for the logged-in login carries the status text set earlier.
        assertEquals("busy", sent.last { it.method == "onUserUpdated" && it.argument<String>("name") == "alice" }.argument<String>("statusText"))

        call("endSession")
        assertNull(JniPresenceClient.Instance.get())
        // Ending the session sends at least one kind of event to Dart that had not been sent
        // before.
        assertTrue(methods.size < messenger.sentToDart(channel).map { it.method }.toSet().size)
        activity.destroy()
    }

    @Test
    fun softPhoneConnectsReconnectsAwakesAndIsDestroyed() {
        val first = startSoftPhone()
        assertEquals(2, first.state)
        // A second createAndConnect returns the running client instead of making another.
        assertSame(first, startSoftPhone())
        // A process started later has no client but still has the configuration
        JniSoftPhoneClient.Instance.destroy()
        val woken = SoftPhoneClientExtension.awake()!!
        assertNotSame(first, woken)
        // The woken client is new but built with parameters equal to the first one's.
        assertTrue(JniSoftPhoneClient.Params.equalsTo(first.params, woken.params))
        SoftPhoneClientExtension.destroy()
        // Destroying the extension also clears the stored configuration, so nothing can be woken
        // afterwards.
        assertNull(SoftPhoneClientExtension.awake())
    }

    @Test
    fun dartStartsAndEndsTheSoftPhoneWhoseCallsShow() {
        val activity = Robolectric.buildActivity(FlutterActivity::class.java).setup()
        val messenger = activity.get().flutterEngine!!.dartExecutor.binaryMessenger
        fun call(method: String, vararg args: Pair<String, Any?>): Any? =
            messenger.send("com.telvovia.meetingclient/softPhoneChannel", method, mapOf(*args)).also { idle() }.result

        // Without a url the client is created but cannot connect
        assertNull(call("startSession", "token" to "t", "phoneNumber" to "+12025550100"))
        assertEquals("error", messenger.send("com.telvovia.meetingclient/softPhoneChannel", "startSession", mapOf("url" to 5)).errorCode)
        // The client from that first start reports state 0, since it had no url.
        assertEquals(0, JniSoftPhoneClient.Instance.get()!!.state)
        call("startSession", "url" to "https://phone.example.org", "token" to "t", "phoneNumber" to "+12025550100", "name" to "Me")
        val client = JniSoftPhoneClient.Instance.get()!!
        assertEquals(2, client.state)
        // With the activity paused and stopped the app is off screen; only then are notifications
        // shown, as nothingIsShownWhileTheAppIsOnScreen checks.
        activity.pause().stop()
        client.receiveCall("+12025550123", "Ann", 0, null)
        idle()
        assertEquals(setOf("SOFTPHONE_INCOMING_CALL"), tags())

        // The process ends; a later push rebuilds the client from what startSession stored
        JniSoftPhoneClient.Instance.destroy()
        // Even an empty payload wakes the client, rebuilt with the url that startSession stored.
        push("INCOMING_CALL", """{}""")
        assertEquals("https://phone.example.org", JniSoftPhoneClient.Instance.get()!!.params.url)
        JniSoftPhoneClient.Instance.get()!!.receiveCall("+12025550123", "Ann", 0, null)
        idle()
        assertEquals(setOf("SOFTPHONE_INCOMING_CALL"), tags())
        // endSession destroys the client, cancels its notifications and clears the stored
        // configuration.
        call("endSession")
        assertNull(JniSoftPhoneClient.Instance.get())
        assertTrue(tags().isEmpty())
        assertNull(SoftPhoneClientExtension.awake())
        activity.destroy()
    }

    @Test
    fun genericPushOpensLaunchActivity() {
        push("NOTIFICATION", """{"title":"News","text":"Read this","data":"chat/5"}""")
        val notification = shadowOf(notificationManager).getNotification(PushMessageNotification.NOTIFICATION_ID)
        assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE))
        // The saved intent is what tapping the notification would launch.
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(LaunchActivity::class.java.name, intent.component!!.className)
        // The payload's data field becomes the path of the intent's URI, after the app's scheme.
        assertEquals("veldevexmeeting://chat/5", intent.dataString)
    }

    @Test
    fun teamChatPushesShowAndRemovalCancelsByTime() {
        push("INCOMING_TEAM_CHAT_MESSAGE", """{"chat_id":"c1","is_group_chat":true,"sender_name":"Team","type":"text","text":"hi","time":100}""")
        push("MISSED_TEAM_CHAT_CALL", """{"chat_id":"c1","caller_id":"9","caller_name":"Bob","time":100}""")
        assertEquals(setOf("PRESENCE_MESSAGE", "PRESENCE_MISSED_CALL"), tags())
        assertEquals("hi", notification("PRESENCE_MESSAGE").extras.getString(Notification.EXTRA_TEXT))

        // The missed call at 100 s is newer than the removal's 99 s and stays
        push("NOTIFICATION_REMOVAL", """{"data":[{"category":"INCOMING_TEAM_CHAT_MESSAGE","data":"c1","time":100},
            {"category":"MISSED_TEAM_CHAT_CALL","data":"c1","time":99}]}""")
        // The message at 100 s is cancelled by a removal with the same time, so an equal time is
        // enough to cancel.
        assertEquals(setOf("PRESENCE_MISSED_CALL"), tags())

        // With presence notifications turned off, later team chat pushes post nothing, and the
        // missed call already shown stays.
        AppSettingsProvider.importSettings("""{"presenceNotifications":false}""")
        push("INCOMING_TEAM_CHAT_MESSAGE", """{"chat_id":"c2","is_group_chat":true,"text":"muted","time":200}""")
        assertEquals(setOf("PRESENCE_MISSED_CALL"), tags())
    }

    @Test
    fun softPhonePushesShowAndRemovalCancels() {
        push("MISSED_CALL", """{"caller_phone_number":"+12025550123","caller_name":"Ann","time":100}""")
        push("INCOMING_VOICEMAIL", """{"caller_phone_number":"+12025550123","caller_name":"Ann","time":100}""")
        push("INCOMING_SMS", """{"sender_phone_number":"+12025550123","sender_name":"Ann","text":"call me","time":100}""")
        assertEquals(setOf("SOFTPHONE_MISSED_CALL", "SOFTPHONE_VOICEMAIL", "SOFTPHONE_MESSAGE"), tags())
        assertEquals("Ann", notification("SOFTPHONE_MISSED_CALL").extras.getString(Notification.EXTRA_TITLE))

        // Missed calls and voicemails are removed by category alone; the SMS removal is matched by
        // the sender's number in data.
        push("NOTIFICATION_REMOVAL", """{"data":[{"category":"MISSED_CALL","time":100},{"category":"INCOMING_VOICEMAIL","time":100},
            {"category":"INCOMING_SMS","data":"+12025550123","time":100}]}""")
        assertTrue(tags().isEmpty())

        // Turning inbound soft-phone calls off suppresses the missed-call push that follows.
        AppSettingsProvider.importSettings("""{"softPhoneInboundCalls":false}""")
        push("MISSED_CALL", """{"caller_phone_number":"+12025550123","time":300}""")
        assertTrue(tags().isEmpty())
    }

    @Test
    fun nothingIsShownWhileTheAppIsOnScreen() {
        // An activity that is set up is resumed, so the app counts as on screen for both pushes.
        val activity = Robolectric.buildActivity(FlutterActivity::class.java).setup()
        push("INCOMING_SMS", """{"sender_phone_number":"+12025550123","text":"hi","time":100}""")
        push("MISSED_TEAM_CHAT_CALL", """{"chat_id":"c1","is_group_chat":true,"time":100}""")
        assertTrue(tags().isEmpty())
        activity.destroy()
    }

    @Test
    fun pushWakesTheStoredClientsWhoseUnansweredCallsBecomeMissed() {
        push("INCOMING_TEAM_CHAT_CALL", """{"chat_id":"c1"}""")
        // No client was ever configured, so the push has nothing stored to wake.
        assertNull(JniPresenceClient.Instance.get())
        // The new token is stored, and the clients started below pick it up.
        Robolectric.setupService(FCMListenerService::class.java).onNewToken("token-2")
        // The push client ids are ASCII whatever the device's language
        val locale = Locale.getDefault()
        try {
            // Under the Turkish locale, a locale-sensitive uppercase maps i to a dotted capital İ.
            // The ids must still match the ASCII text.
            Locale.setDefault(Locale("tr", "TR"))
            assertEquals("COM.VELDEVEX.MEETINGCLIENT_ANDROID", startPresence().params.pushClientId)
            assertEquals("COM.VELDEVEX.MEETINGCLIENT_ANDROID", startSoftPhone().params.pushClientId)
        } finally {
            // The default locale is process-wide, so it is restored even when an assertion fails.
            Locale.setDefault(locale)
        }
        // The process ends; a later push starts a new one
        JniPresenceClient.Instance.destroy()
        JniSoftPhoneClient.Instance.destroy()
        push("INCOMING_TEAM_CHAT_CALL", """{"chat_id":"c1"}""")
        // The push woke both clients from their stored configurations, and the presence client
        // carries the token stored by onNewToken.
        val presence = JniPresenceClient.Instance.get()!!
        val softPhone = JniSoftPhoneClient.Instance.get()!!
        assertEquals("token-2", FCMToken.getToken())
        assertEquals("token-2", presence.params.pushToken)

        val bob = presence.addUser(9, "Bob")
        val chat = presence.createChat("", longArrayOf(bob))
        presence.receiveCall(chat, "m1", "", "")
        val call = softPhone.receiveCall("+12025550123", "Ann", 0, null)
        idle()
        assertEquals(setOf("PRESENCE_INCOMING_CALL", "SOFTPHONE_INCOMING_CALL"), tags())
        assertEquals("Bob", notification("PRESENCE_INCOMING_CALL").extras.getString(Notification.EXTRA_TITLE))

        presence.receiveCallEnd(chat)
        softPhone.receiveCallEnd(call, "timeout")
        idle()
        // The unanswered presence call leaves a missed call. The soft-phone call ended with
        // "timeout" leaves neither its incoming-call notification nor a missed-call one.
        assertEquals(setOf("PRESENCE_MISSED_CALL"), tags())
        // A call that ends while its notification waits for the picture never shows
        softPhone.receiveCallEnd(softPhone.receiveCall("+12025550124", "Cy", 0, null), "cancel")
        idle()
        assertEquals(setOf("PRESENCE_MISSED_CALL"), tags())
    }

    @Test
    fun clientMessageShowsTheSendersPictureAndReadingTheChatCancelsIt() {
        val client = startPresence()
        val picture = File(app.cacheDir, "bob.jpg")
        // An 8 by 8 JPEG written to the cache serves as the sender's picture.
        picture.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val bob = client.addUser(7, "Bob")
        client.setUserPicture(bob, picture.path)
        val chat = client.createChat("", longArrayOf(bob))
        client.receiveMessage(chat, bob, "lunch?")
        idle()
        val notification = notification("PRESENCE_MESSAGE")
        assertEquals("Bob", notification.extras.getString(Notification.EXTRA_TITLE))
        // The large icon shows only after the picture has loaded, which the six-second idle()
        // allows for.
        assertNotNull(notification.getLargeIcon())

        // Opening the chat counts as reading it and cancels its message notification.
        client.setActiveChat(chat)
        idle()
        assertTrue(tags().isEmpty())
    }

    @Test
    fun replyToSoftPhoneMessageIsSentThroughTheClient() {
        val client = startSoftPhone()
        val sent = mutableListOf<String>()
        // Records the text of outbound messages only once they reach state 2.
        val listener = object : JniSoftPhoneClient.InstanceListenerImpl() {
            override fun onMessageUpdated(ref: Long, chatRef: Long, state: Int, outbound: Boolean, text: String?, time: Long) {
                if (outbound && state == 2) sent.add(text!!)
            }
        }
        JniSoftPhoneClient.Instance.addListener(listener)
        push("INCOMING_SMS", """{"sender_phone_number":"+12025550123","sender_name":"Ann","text":"call me","time":100}""")

        val action = notification("SOFTPHONE_MESSAGE").actions.single()
        val reply = Intent()
        // The reply is attached under the remote input key "reply_text", as the notification's
        // reply action reads it.
        RemoteInput.addResultsToIntent(action.remoteInputs, reply, Bundle().apply { putCharSequence("reply_text", "on my way") })
        // Sending with the filled-in intent acts like the user typing a reply into the
        // notification.
        action.actionIntent.send(app, 0, reply)
        idle()
        assertEquals(listOf("on my way"), sent)
        // The reply cancels the message notification, and the client that sent it is still the
        // running one.
        assertTrue(tags().isEmpty())
        JniSoftPhoneClient.Instance.removeListener(listener)
        assertSame(client, JniSoftPhoneClient.Instance.get())
    }
}
