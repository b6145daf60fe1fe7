/*
 * Tests the general channel end to end. Each test launches the app through LaunchActivity with
 * some intent, follows the activity that LaunchActivity forwards to, and builds that
 * FlutterActivity. call sends a method, runs the main looper once and requires the reply to be
 * there by then. launchUrls first reports launch complete and then collects every onLaunchUrl sent
 * so far, because links, notification taps and shares reach Dart only after that report. Later
 * starts are read back through the first activity's messenger. Shared files are sparse files under
 * external storage, and toasts are read back from their custom text view.
 */
package com.veldevex.meetingclient.channels

import android.Manifest
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.CalendarContract
import android.widget.TextView
import com.telvovia.commonlib.ui.ToastWindowManager
import com.telvovia.meetingclient.jni.JniVideoEffects
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk
import com.telvovia.meetingclient.common.accounts.Account
import com.telvovia.meetingclient.common.accounts.AccountOriginType4
import com.veldevex.meetingclient.R
import com.veldevex.meetingclient.app.AppSettingsProvider
import com.veldevex.meetingclient.app.Application
import com.veldevex.meetingclient.logs.LogsManager
import com.telvovia.commonlib.utils.Log
import com.attribution.AttributionService
import com.veldevex.meetingclient.ui.activities.FlutterActivity
import com.veldevex.meetingclient.ui.activities.LaunchActivity
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GeneralChannelTest {
    private val channel = "com.telvovia.meetingclient/generalChannel"
    /**
     * Read through each time instead of cached, so every use gets whatever
     * Application.getInstance() returns at that moment.
     */
    private val app get() = Application.getInstance()
    private val started = mutableListOf<ActivityController<FlutterActivity>>()

    @After
    fun destroyActivities() {
        started.forEach { it.destroy() }
    }

    /**
     * Defaults to the launcher intent. Callers pass view, send or notification intents to exercise
     * how incoming links and shares are routed.
     */
    private fun start(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): FlutterActivity {
        // Retargets whatever intent is passed to LaunchActivity, so callers only fill in the
        // action, data and extras.
        intent.setClass(app, LaunchActivity::class.java)
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, intent).setup().get()
        // LaunchActivity must finish itself after forwarding. If it stayed open,
        // nextStartedActivity below could be missing or wrong.
        assertTrue(launch.isFinishing)
        // nextStartedActivity removes the intent from the shadow's queue, so each start consumes
        // exactly one forwarded intent.
        val next = shadowOf(app).nextStartedActivity
        assertEquals(FlutterActivity::class.java.name, next.component!!.className)
        // Built from the forwarded intent, so the data and extras LaunchActivity passed on are
        // exactly what FlutterActivity receives.
        return Robolectric.buildActivity(FlutterActivity::class.java, next).setup().also { started.add(it) }.get()
    }

    private val FlutterActivity.messenger: BinaryMessenger get() = flutterEngine!!.dartExecutor.binaryMessenger

    /**
     * A single idle pass must be enough for the reply. A handler that answers only after more
     * delayed work fails the assertTrue.
     */
    private fun FlutterActivity.call(method: String, arguments: Any? = null): Any? {
        val reply = messenger.send(channel, method, arguments)
        ShadowLooper.idleMainLooper()
        assertTrue(reply.isReplied)
        return reply.result
    }

    /**
     * onAppLaunchComplete is sent again on every call. The result holds every onLaunchUrl this
     * messenger has recorded, including earlier ones, which is why tests check membership, last()
     * or a size against a baseline.
     */
    private fun FlutterActivity.launchUrls(): List<String> {
        call("onAppLaunchComplete")
        return messenger.sentToDart(channel).filter { it.method == "onLaunchUrl" }.map { it.argument<String>("url")!! }
    }

    // Shared storage, where another app's shared files lie
    private val shared get() = app.getExternalFilesDir(null)!!

    /**
     * setLength creates a sparse, zero-filled file of exactly that size. Only the size and the
     * path matter to the share checks.
     */
    private fun imageFile(name: String, size: Long): Uri {
        val file = File(shared, name)
        RandomAccessFile(file, "rw").use { it.setLength(size) }
        return Uri.fromFile(file)
    }

    /**
     * Null when no toast was shown or its view has no message_text_view. The text is compared with
     * string resources, so the toast must use that layout.
     */
    private fun latestToastText() = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.message_text_view)?.text?.toString()

    @Test
    fun appStartsWithItsChannelsAndAnswersTheAppAndBuildGetters() {
        val activity = start()
        assertTrue(activity.messenger.hasHandler(channel))
        // The id, the link filter product and flavor 3 are fixed for this build. The form factor
        // is 0 on the default Robolectric device.
        assertEquals("com.veldevex.meetingclient", activity.call("getAppId"))
        assertEquals("veldevexmeeting", activity.call("getIntentFilterProduct"))
        assertEquals(3, activity.call("getFlavor"))
        // Two calls must return the same uuid, so it stays stable for the app's lifetime instead
        // of being generated per call.
        assertEquals(activity.call("getAppUuid"), activity.call("getAppUuid"))
        assertEquals(app.isDebug, activity.call("getDebug"))
        assertEquals(0, activity.call("getFormFactor"))
    }

    @Test
    fun aLinkAndANotificationTapReachDartAfterLaunchComplete() {
        // A view link in the app's own scheme. It is held back until launch complete: nothing is
        // sent before that, and the link appears afterwards.
        val activity = start(Intent(Intent.ACTION_VIEW, Uri.parse("veldevexmeeting://meeting/42")))
        assertTrue(activity.messenger.sentToDart(channel).isEmpty())
        assertTrue("veldevexmeeting://meeting/42" in activity.launchUrls())

        // A notification tap carries a JSON payload. The "data" path ("chat/7") is turned into a
        // link in the app's scheme and delivered the same way.
        val tap = Intent().putExtra("category", "NOTIFICATION").putExtra("push_payload", "{\"data\":\"chat/7\"}")
        start(tap)
        assertTrue("veldevexmeeting://chat/7" in activity.launchUrls())
    }

    @Test
    fun sharedTextAndImagesReachDartAsChatSendUrls() {
        // Shared plain text becomes a chat send link with a form-encoded text parameter, so the
        // space turns into "+".
        val activity = start(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello there"))
        val urls = activity.launchUrls()
        assertTrue(urls.toString(), "veldevexmeeting://chat/send?text=hello+there" in urls)

        start(Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, imageFile("a.png", 10)))
        val one = activity.launchUrls().last()
        // One shared image becomes a file= link that ends with the copied file's name.
        assertTrue(one, one.startsWith("veldevexmeeting://chat/send?file=") && one.endsWith("a.png"))

        val images = arrayListOf(imageFile("b.png", 10), imageFile("c.png", 10))
        start(Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, images))
        // Two streams give two file= parameters. Splitting on "file=" produces one more piece than
        // there are occurrences, hence the minus 1.
        assertEquals(2, activity.launchUrls().last().split("file=").size - 1)
    }

    @Test
    fun sharingRejectsTooLargeCorruptedAndTooManyFilesWithAToast() {
        // 25 × 1024 × 1024 + 1 = 26,214,401 bytes, one byte over 25 MiB, which produces the
        // too-large toast and no link.
        val activity = start(Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, imageFile("big.png", 25L * 1024 * 1024 + 1)))
        // Baseline count; none of the rejected shares below may add a link.
        val before = activity.launchUrls().size
        assertEquals(app.getString(R.string.toast_file_too_large), latestToastText())

        // A file that does not exist is reported as corrupted.
        start(Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(shared, "missing.png"))))
        assertEquals(app.getString(R.string.toast_file_corrupted), latestToastText())
        assertEquals(before, activity.launchUrls().size)
        // The app's own private files are not shared
        val own = File(app.filesDir, "own.png").apply { writeBytes(ByteArray(10)) }
        // This case asserts no toast, only that a file under the app's own filesDir adds no link.
        start(Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(own)))
        assertEquals(before, activity.launchUrls().size)

        val eleven = ArrayList((1..11).map { imageFile("m$it.png", 1) })
        start(Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png").putParcelableArrayListExtra(Intent.EXTRA_STREAM, eleven))
        // Eleven files exceed a limit of ten, and the toast text is formatted with that limit of
        // 10.
        assertEquals(app.getString(R.string.toast_too_many_files, 10), latestToastText())
        assertEquals(before, activity.launchUrls().size)
    }

    @Test
    fun phoneNumbersAreValidatedAndFormatted() {
        val activity = start()
        // A number in international form is valid without a country code. The national "123" is
        // invalid for the US.
        assertEquals(true, activity.call("isValidPhoneNumber", mapOf("phoneNumber" to "+1 650-253-0000")))
        assertEquals(false, activity.call("isValidPhoneNumber", mapOf("phoneNumber" to "123", "countryIsoCode" to "US")))
        assertEquals("+16502530000", activity.call("formatPhoneNumberToE164", mapOf("phoneNumber" to "(650) 253-0000", "countryIsoCode" to "US")))
        // An unparsable number formats to an empty string, not to an error or null.
        assertEquals("", activity.call("formatPhoneNumberToE164", mapOf("phoneNumber" to "abc")))
        // A national number with a US country code is formatted in US national style.
        assertEquals("(650) 253-0000", activity.call("formatPhoneNumber", mapOf("phoneNumber" to "6502530000", "countryIsoCode" to "US")))
    }

    @Test
    fun addEventToCalendarOpensTheInsertScreenWithItsRecurrence() {
        val activity = start()
        // DTEND is start plus duration: 1,000,000 + 3,600,000 = 4,600,000 ms. A repeat value of 2
        // gives the rule "FREQ=WEEKLY".
        activity.call("addEventToCalendar", mapOf("startDate" to 1_000_000L, "duration" to 3_600_000L, "subject" to "Standup", "repeat" to 2))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, intent.action)
        assertEquals(CalendarContract.Events.CONTENT_URI, intent.data)
        assertEquals("Standup", intent.getStringExtra(CalendarContract.Events.TITLE))
        assertEquals(4_600_000L, intent.getLongExtra(CalendarContract.Events.DTEND, 0))
        assertEquals("FREQ=WEEKLY", intent.getStringExtra("rrule"))

        // Repeat 0 gives an event with no rule extra at all.
        activity.call("addEventToCalendar", mapOf("startDate" to 1_000_000L, "duration" to 60_000L, "repeat" to 0))
        assertFalse(shadowOf(app).nextStartedActivity.hasExtra("rrule"))
        // A start date of 0 opens nothing.
        activity.call("addEventToCalendar", mapOf("startDate" to 0L, "duration" to 60_000L))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun shareTextAndOpenExternalUrlWaitForTheKeyguard() {
        val activity = start()
        // With the keyguard unlocked, the URL is opened at once as the started intent's data.
        activity.call("openExternalUrl", mapOf("url" to "https://example.org/a"))
        assertEquals(Uri.parse("https://example.org/a"), shadowOf(app).nextStartedActivity.data)

        val keyguard = shadowOf(app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager)
        // While the keyguard is locked, shareText starts nothing. Unlocking alone then starts the
        // chooser, with no further channel call.
        keyguard.setKeyguardLocked(true)
        activity.call("shareText", mapOf("text" to "join me"))
        assertNull(shadowOf(app).nextStartedActivity)
        keyguard.setKeyguardLocked(false)
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual share intent in EXTRA_INTENT, and the text is carried
        // there.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("join me", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun syncSettingsChangesTheSettingsTheAppReads() {
        val activity = start()
        // Relies on developerMode being false at the start of this test.
        assertFalse(AppSettingsProvider.developerMode)
        // Settings arrive as a JSON string. Keys left out keep their current values, so
        // presenceNotifications stays true.
        activity.call("syncSettings", mapOf("settings" to "{\"developerMode\":true,\"softPhoneInboundCalls\":false}"))
        assertTrue(AppSettingsProvider.developerMode)
        assertFalse(AppSettingsProvider.softPhoneInboundCalls)
        assertTrue(AppSettingsProvider.presenceNotifications)
        // Developer mode fills the log buffer at once, and stops filling it when turned off
        val logger = Log.Logger(GeneralChannelTest::class.java)
        logger.d("first message")
        // Only the tail of the log line is checked: the tag, " > ", the class's simple name and
        // the message, ending in a newline.
        assertTrue(String(LogsManager.LogBuffer.snapshot()).endsWith(" > GeneralChannelTest: first message\n"))
        // Text that is not JSON is ignored and leaves the earlier settings, including developer
        // mode, in place.
        activity.call("syncSettings", mapOf("settings" to "not json"))
        assertTrue(AppSettingsProvider.developerMode)
        activity.call("syncSettings", mapOf("settings" to "{\"developerMode\":false}"))
        logger.i("second message")
        // Once developer mode is off, new log calls no longer append to the buffer.
        assertFalse(String(LogsManager.LogBuffer.snapshot()).contains("second message"))
    }

    @Test
    fun legacyProfilesAreReadFromTheOldAccountsDatabase() {
        val activity = start()
        // With no stored accounts the result is an empty list, not null or an error.
        assertEquals(emptyList<Any>(), activity.call("getLegacyProfiles"))
        val account = Account().apply {
            isLegacyAccount = true
            userDescription = "Work"
            serverId = "s1"
            serverPin = "1234"
            userPhoneNumberGroup = Account.PhoneNumberGroup("DE", "+4930123456")
            userAccountOrigin = AccountOriginType4("wall")
        }
        // The rows are inserted with when_added 2, 1, 3. The result comes back in when_added
        // order, and the unreadable third row is skipped, so two profiles remain and the account
        // added at 1 comes first.
        LegacyProfilesDatabaseHelper(app).writableDatabase.use { db ->
            db.execSQL("INSERT INTO accounts (account, when_added) VALUES (?, ?)", arrayOf<Any>(Account.Serialization.serializeAccount(Account()), 2))
            db.execSQL("INSERT INTO accounts (account, when_added) VALUES (?, ?)", arrayOf<Any>(Account.Serialization.serializeAccount(account), 1))
            db.execSQL("INSERT INTO accounts (account, when_added) VALUES (?, ?)", arrayOf<Any>("broken".toByteArray(), 3))
        }
        @Suppress("UNCHECKED_CAST") val profiles = activity.call("getLegacyProfiles") as List<Map<String, Any>>
        assertEquals(2, profiles.size)
        // Fields the account never set (token, access code) come back as empty strings. The
        // legacy-flagged account is reported as version 1.
        assertEquals(mapOf("version" to 1, "label" to "Work", "id" to "s1", "token" to "", "phoneNumber" to "+4930123456",
                "accessCode" to "", "pin" to "1234", "country" to "DE", "wallPassword" to "wall"), profiles[0])
        // The default Account() is reported as version 2.
        assertEquals(2, profiles[1]["version"])
    }

    @Test
    fun salesForceContactKeySetsTheMarketingProfile() {
        val activity = start()
        // The email becomes both the marketing SDK's profile id and its ContactEmail attribute,
        // and the country attribute is set to "us".
        activity.call("setSalesForceContactKey", mapOf("email" to "a@b.c"))
        SFMCSdk.requestSdk { sdk ->
            assertEquals("a@b.c", sdk.identity.profileId)
            assertEquals("a@b.c", sdk.identity.profileAttributes["ContactEmail"])
            assertEquals("us", sdk.identity.profileAttributes["Country"])
        }
    }

    @Test
    fun systemToastShowsItsText() {
        // The system toast uses the same custom layout, so its text can be read through
        // latestToastText.
        com.veldevex.meetingclient.ui.toasts.Toast.showSystemToast(app, "Saved")
        assertEquals("Saved", latestToastText())
    }

    @Test
    fun startTelephonyCallDialsOnlyOnceCallPhoneIsGranted() {
        // The first pass denies the permission and the second grants it, each with a fresh
        // activity. Only the granted pass may dial.
        for (granted in listOf(false, true)) {
            val activity = start()
            // The call first asks for CALL_PHONE and dials nothing yet.
            activity.call("startTelephonyCall", mapOf("sequence" to "+15550100,,42#"))
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.CALL_PHONE), request.requestedPermissions.toList())
            // Clears anything already queued, so only a dial caused by the permission result is
            // seen.
            shadowOf(app).clearNextStartedActivities()
            if (granted) {
                // The shadow application is granted the permission too, so any permission check
                // made while handling the result agrees with the result array.
                shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
            val dial = shadowOf(app).nextStartedActivity
            assertEquals(granted, dial != null)
            if (granted) {
                assertEquals(Intent.ACTION_CALL, dial.action)
                // The whole sequence, pauses (",") and "#" included, must reach the tel data
                // unchanged.
                assertEquals("+15550100,,42#", dial.data!!.schemeSpecificPart)
            }
        }
    }

    @Test
    fun trackEventConversionAttributeAndVirtualBackgroundReachTheirServices() {
        val activity = start()
        activity.call("trackEvent", mapOf("event" to "joined", "params" to mapOf("source" to "link")))
        // An event with an empty name is not tracked, so the last recorded event is still "joined"
        // with its params.
        activity.call("trackEvent", mapOf("event" to "", "params" to mapOf("source" to "none")))
        val event = AttributionService.getInstance().events.last()
        assertEquals("joined" to mapOf("source" to "link"), event.name to event.params)
        // An attribute that is not in the conversion data gives null.
        assertNull(activity.call("getConversionAttribute", mapOf("attribute" to "campaign")))
        AttributionService.getInstance().setConversionData(mapOf("campaign" to "spring"))
        assertEquals("spring", activity.call("getConversionAttribute", mapOf("attribute" to "campaign")))
        // Reset because AttributionService is a shared instance whose conversion data would
        // otherwise carry into later tests.
        AttributionService.getInstance().setConversionData(null)

        activity.call("setVirtualBackground", mapOf("type" to 2, "file" to "/backgrounds/beach.png"))
        // The background type and file are passed straight to the video effects instance.
        assertEquals(2, JniVideoEffects.getInstance().virtualBackgroundType)
        assertEquals("/backgrounds/beach.png", JniVideoEffects.getInstance().virtualBackgroundFile)
    }

    @Test
    fun inAppToastReusesItsViewAndHidesAfterItsDuration() {
        val activity = start()
        val toast = com.veldevex.meetingclient.ui.toasts.Toast
        toast.show(activity, "First", toast.SHORT_DURATION)
        val shown = ToastWindowManager.getInstance()
        // single() requires exactly one ToastView on the activity's window manager; the later show
        // must reuse it, not add another.
        val view = Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views.filterIsInstance<com.veldevex.meetingclient.ui.toasts.Toast.ToastView>().single()
        assertTrue(shown.isToastShown(view))
        toast.show(activity, "Second", toast.SHORT_DURATION)
        // A second show while the first is visible replaces the text in the same view.
        assertEquals("Second", view.findViewById<TextView>(R.id.message_text_view).text.toString())
        // Advancing the clock by SHORT_DURATION is enough to hide the toast.
        ShadowLooper.idleMainLooper(toast.SHORT_DURATION.toLong(), TimeUnit.MILLISECONDS)
        assertFalse(shown.isToastShown(view))
    }

    @Test
    fun unknownMethodsAndEmptyArgumentsDoNothing() {
        val activity = start()
        // An unknown method is answered as not implemented.
        assertTrue(activity.messenger.send(channel, "noSuchMethod", null).isNotImplemented)
        // Empty text and a missing sequence are answered with null and start nothing.
        assertNull(activity.call("shareText", mapOf("text" to "")))
        assertNull(activity.call("startTelephonyCall", emptyMap<String, Any>()))
        assertNull(shadowOf(app).nextStartedActivity)
        // Sent with no reply requested and without idling the looper. Right after the send,
        // developer mode must still be off.
        activity.messenger.sendWithoutReply(channel, "syncSettings", mapOf("settings" to "{\"developerMode\":true}"))
        assertFalse(AppSettingsProvider.developerMode)
    }
}
