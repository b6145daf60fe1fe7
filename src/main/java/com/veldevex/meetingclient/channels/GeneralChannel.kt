/*
 * Connects the Flutter UI to native Android features over one method channel. It covers build
 * settings, telephony and phone-number helpers, calendar insertion, sharing, opening URLs, event
 * tracking, virtual backgrounds, push-SDK profile attributes, and profiles read from an older
 * accounts database. doInitialize registers the call handler and a permissions listener, and
 * doDestroy undoes both and deactivates launch dispatch. Each inbound call goes through
 * handleRequest. Queries are answered with a computed value, while actions are acknowledged with
 * success(null) first and then carried out. A telephony call stores its sequence in
 * pendingTelephonySequence before CALL_PHONE is requested.
 */
package com.veldevex.meetingclient.channels

import android.Manifest
import android.content.Intent
import android.os.Build
import android.provider.CalendarContract
import com.veldevex.meetingclient.app.AppSettingsProvider
import com.veldevex.meetingclient.app.Application
import com.veldevex.meetingclient.config.BuildConfiguration
import com.veldevex.meetingclient.launch.LaunchRequestDispatcher
import com.veldevex.meetingclient.launch.LaunchRequestProcessor
import com.veldevex.meetingclient.logs.LogsManager
import com.veldevex.meetingclient.ui.activities.FlutterActivity
import com.veldevex.meetingclient.utils.Keyguard
import com.telvovia.commonlib.permissions.PermissionsController
import com.telvovia.commonlib.tracker.Tracker
import com.telvovia.commonlib.utils.Hardware
import com.telvovia.commonlib.utils.Log
import com.telvovia.commonlib.utils.PhoneNumberUtils
import com.telvovia.commonlib.utils.PlatformUtils
import com.telvovia.commonlib.utils.TelephonyUtils
import com.telvovia.commonlib.utils.Uuid
import com.telvovia.commonlib.utils.Version
import com.telvovia.meetingclient.common.accounts.Account
import com.telvovia.meetingclient.common.accounts.AccountOriginType1
import com.telvovia.meetingclient.common.accounts.AccountOriginType4
import com.telvovia.meetingclient.jni.JniVideoEffects
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk
import com.salesforce.marketingcloud.sfmcsdk.modules.push.PushModuleInterface
import com.salesforce.marketingcloud.sfmcsdk.modules.push.PushModuleReadyListener
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Locale
import java.util.TimeZone

class GeneralChannel(flutterActivity: FlutterActivity) : Channel(flutterActivity) {
    companion object {
        /**
         * getFlavor sends these codes over the channel as plain integers, so renumbering them
         * changes what the caller receives.
         */
        private const val BUILD_FLAVOR_UNKNOWN = 0
        private const val BUILD_FLAVOR_DEV = 1
        private const val BUILD_FLAVOR_QA = 2
        private const val BUILD_FLAVOR_PROD = 3
        /**
         * legacyProfileVersion returns 1 for accounts whose isLegacyAccount flag is set and 2 for
         * all others.
         */
        private const val PROFILE_VERSION_1 = 1
        private const val PROFILE_VERSION_2 = 2
        /**
         * Calls reach this handler only if the Dart side opens a MethodChannel with exactly this
         * name.
         */
        private const val CHANNEL = "com.telvovia.meetingclient/generalChannel"
        /**
         * handleAddEventToCalendarMethod maps these repeat codes to an RRULE frequency; 0 and any
         * unknown value add no recurrence.
         */
        private const val EVENT_REPEAT_NEVER = 0
        private const val EVENT_REPEAT_DAILY = 1
        private const val EVENT_REPEAT_WEEKLY = 2
        private const val EVENT_REPEAT_MONTHLY = 3
        private const val EVENT_REPEAT_YEARLY = 4
        /**
         * getFormFactor replies with one of these two values, based on
         * Hardware.isTabletFormFactor.
         */
        private const val FORM_FACTOR_HANDSET = 0
        private const val FORM_FACTOR_TABLET = 1
        internal val LOGGER = Log.Logger(GeneralChannel::class.java)
        /**
         * Computed once when the companion initialises, and passed as the request id for every
         * CALL_PHONE permission request made by this class.
         */
        internal val TELEPHONY_PERMISSION_REQUEST_ID = Uuid.genAbsIntUuid()
    }

    /**
     * Null before doInitialize and again after doDestroy.
     */
    internal var methodChannel: MethodChannel? = null
    /**
     * Holds the sequence of the most recent startTelephonyCall; each new request overwrites it.
     */
    internal var pendingTelephonySequence = ""
    /**
     * One instance per channel, built with this channel, so the same object is added in
     * doInitialize and removed in doDestroy.
     */
    private val permissionsControllerListener = PermissionsControllerListener(flutterActivity, this)

    override fun doInitialize(flutterEngine: FlutterEngine) {
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        // Any exception thrown while handling a call is caught here and logged with the method
        // name, so it does not escape the platform message handler.
        channel.setMethodCallHandler { call: MethodCall?, result: MethodChannel.Result? ->
            try {
                handleRequest(call, result)
            } catch (e: Exception) {
                LOGGER.e("Failed to process flutter request [${call?.method ?: ""}]: $e")
            }
        }
        methodChannel = channel
        // The listener is registered only after the handler is in place.
        PermissionsController.getInstance().addListener(permissionsControllerListener)
    }

    override fun doDestroy() {
        methodChannel = null
        // Undoes the LaunchRequestDispatcher.activate done for onAppLaunchComplete.
        LaunchRequestDispatcher.deactivate()
        PermissionsController.getInstance().removeListener(permissionsControllerListener)
    }

    /**
     * The flags are tested in order dev, QA, production, and the first true one wins; if none is
     * set the result is BUILD_FLAVOR_UNKNOWN (0).
     */
    private fun buildFlavor(): Int {
        return if (BuildConfiguration.isDevFlavor) {
            BUILD_FLAVOR_DEV
        } else if (BuildConfiguration.isQaFlavor) {
            BUILD_FLAVOR_QA
        } else if (BuildConfiguration.isProductionFlavor) {
            BUILD_FLAVOR_PROD
        } else {
            BUILD_FLAVOR_UNKNOWN
        }
    }

    private fun handleRequest(method: MethodCall?, result: MethodChannel.Result?) {
        // A null call is answered with notImplemented when a result exists; the trailing Unit
        // keeps the expression's type matching the function's Unit return.
        method ?: return result?.notImplemented() ?: Unit

        // Acknowledges an action call with success(null) before the action runs, so the Dart
        // future completes even if the action later throws or shows UI.
        fun uncheckedCallback() {
            @Suppress("IfThenToElvis") if (result != null) {
                result.success(null)
            }
        }

        // Inbound method names are logged only when verbose logging is on and the debug level is
        // allowed.
        if (verboseLogging && Log.isLoggingAllowed(Log.DEBUG)) {
            LOGGER.i("Inbound msg: ${method.method}")
        }

        // Without a result nothing is processed
        result ?: return

        // A null method name becomes an empty string, which matches no branch and is answered with
        // notImplemented.
        when (method.method ?: "") {
            "isVirtualBackgroundAvailable" -> result?.success(Application.instance.isVirtualBackgroundAvailable)
            "getIntentFilterProduct" -> result?.success(BuildConfiguration.intentFilterProduct)
            "onAppLaunchComplete" -> {
                // The reply is sent before launch dispatch is activated, so the caller does not
                // wait for launch intents to be processed.
                uncheckedCallback()
                handleOnAppLaunchCompleteMethod(method)
            }
            "getWebSiteUrl" -> result?.success(BuildConfiguration.webSiteUrl)
            "shareText" -> {
                uncheckedCallback()
                handleShareTextMethod(method)
            }
            "getIntentFilterHostPrefixWww" -> result?.success(BuildConfiguration.intentFilterHostPrefixWww)
            "addEventToCalendar" -> {
                uncheckedCallback()
                handleAddEventToCalendarMethod(method)
            }
            "getConfigUrl" -> result?.success(BuildConfiguration.configUrl)
            "getFormFactor" -> result?.success(if (Hardware.isTabletFormFactor(flutterActivity)) FORM_FACTOR_TABLET else FORM_FACTOR_HANDSET)
            "getAppleServiceId" -> result?.success(BuildConfiguration.appleServiceId)
            "getTelephonyMcc" -> result?.success(TelephonyUtils.getMCC(flutterActivity))
            "getTelephonyMnc" -> result?.success(TelephonyUtils.getMNC(flutterActivity))
            "getStoreUrl" -> result?.success(BuildConfiguration.storeUrl)
            "getServerApiClientId" -> result?.success(BuildConfiguration.apiClientId)
            "isValidPhoneNumber" -> result?.success(handleIsValidPhoneNumberMethod(method))
            "startTelephonyCall" -> {
                uncheckedCallback()
                // Only the acknowledgement is synchronous; the call itself waits for the keyguard
                // action and the CALL_PHONE permission flow.
                handleStartTelephonyCallMethod(method)
            }
            "getServerApiLocale" -> result?.success(Locale.getDefault().isO3Language)
            "getServerApiSecretKey" -> result?.success(BuildConfiguration.apiSecretKey)
            "getLocaleByLocation" -> result?.success("US")
            "isLowPerformanceConfiguration" -> result?.success(Application.instance.isLowPerformanceConfiguration)
            "getAppUuid" -> result?.success(Application.instance.uuid)
            "getConversionAttribute" -> result?.success(Tracker.getInstance().getConversionAttribute(8, readStringArgument(method, "attribute"))?.toString())
            "getFlavor" -> result?.success(buildFlavor())
            "formatPhoneNumber" -> result?.success(handleFormatPhoneNumberMethod(method))
            "getIntentFilterHostPrefixJoin" -> result?.success(BuildConfiguration.intentFilterHostPrefixJoin)
            "getIntentFilterHost" -> result?.success(BuildConfiguration.intentFilterHost)
            "getIntentFilterPath" -> result?.success(BuildConfiguration.intentFilterPath)
            "setVirtualBackground" -> {
                uncheckedCallback()
                handleSetVirtualBackground(method)
            }
            "getServerApiPlatform" -> result?.success(PlatformUtils.getPlatformName())
            "setSalesForceContactKey" -> {
                uncheckedCallback()
                handleSetSalesForceContactKey(method)
            }
            "getLegacyProfiles" -> result?.success(getLegacyProfiles())
            "trackEvent" -> {
                uncheckedCallback()
                handleTrackEventMethod(method)
            }
            "getAppVersion" -> result?.success(Version.getVersionName(flutterActivity))
            "getTelephonyAccessibility" -> result?.success(Hardware.hasTelephonyFeature(flutterActivity) && PlatformUtils.isTelephonyAppInstalled(flutterActivity))
            "openExternalUrl" -> {
                uncheckedCallback()
                handleOpenExternalUrlMethod(method)
            }
            "formatPhoneNumberToE164" -> result?.success(handleFormatPhoneNumberToE164Method(method))
            "getAppId" -> result?.success(BuildConfiguration.appId)
            "getDebug" -> result?.success(Application.instance.isDebug)
            "syncSettings" -> {
                uncheckedCallback()
                // Settings are imported after the reply, so a failure here is only logged by the
                // handler wrapper.
                handleSyncSettingsMethod(method)
            }
            "getDeviceModel" -> result?.success(PlatformUtils.getDeviceModel())
            else -> result?.notImplemented()
        }
    }

    private fun handleOnAppLaunchCompleteMethod(method: MethodCall) {
        // Once activated, each intent handed over by the dispatcher is processed with a
        // LaunchCompleteCallback bound to this channel.
        LaunchRequestDispatcher.activate {
            LaunchRequestProcessor.processIntent(it, LaunchCompleteCallback(this))
        }
    }

    private fun handleSyncSettingsMethod(method: MethodCall) {
        val settings = readStringArgument(method, "settings")
        AppSettingsProvider.importSettings(settings)
        // The logger is set up after the import, so it runs against the newly imported settings.
        LogsManager.setupLogger()
    }

    private fun handleTrackEventMethod(method: MethodCall) {
        val event = readStringArgument(method, "event")
        val params = readStringMapArgument(method, "params")
        // An empty event name is dropped; an empty params map selects the overload that takes only
        // the event name.
        if (event.isNotEmpty()) {
            if (params.isNotEmpty()) {
                Tracker.getInstance().trackEvent(event, params)
            } else {
                Tracker.getInstance().trackEvent(event)
            }
        }
    }

    private fun handleShareTextMethod(method: MethodCall) {
        val text = readStringArgument(method, "text")
        // Empty text is ignored; otherwise sharing is handed to Keyguard.performAction as a
        // ShareTextAction that holds this channel.
        if (text.isNotEmpty()) {
            Keyguard.performAction(flutterActivity, ShareTextAction(text, this))
        }
    }

    private fun handleOpenExternalUrlMethod(method: MethodCall) {
        val url = readStringArgument(method, "url")
        val type = readStringArgument(method, "type")
        // Only the URL is checked for emptiness; the type string is passed on as read, even when
        // empty.
        if (url.isNotEmpty()) {
            Keyguard.performAction(flutterActivity, OpenExternalUrlAction(url, type, this))
        }
    }

    private fun handleStartTelephonyCallMethod(method: MethodCall) {
        val sequence = readStringArgument(method, "sequence")
        if (sequence.isNotEmpty()) {
            // Inside the keyguard action, the sequence is stored first and then CALL_PHONE is
            // requested under TELEPHONY_PERMISSION_REQUEST_ID, so the stored value is in place
            // before any permission result arrives.
            Keyguard.performAction(flutterActivity) {
                pendingTelephonySequence = sequence
                PermissionsController.getInstance().requestPermissions(
                        flutterActivity,
                        TELEPHONY_PERMISSION_REQUEST_ID,
                        null,
                        arrayOf(Manifest.permission.CALL_PHONE)
                )
            }
        }
    }

    private fun handleAddEventToCalendarMethod(method: MethodCall) {
        val startDate = readLongArgument(method, "startDate")
        val duration = readLongArgument(method, "duration")
        val subject = readStringArgument(method, "subject")
        val description = readStringArgument(method, "description")
        val repeat = readIntArgument(method, "repeat")

        // A start or duration of zero or less adds nothing, and the caller still received
        // success(null).
        if (startDate <= 0 || duration <= 0) {
            return
        }
        // Start and duration share a unit and are simply added; for example, start 1,000,000 and
        // duration 3,600,000 give an end of 4,600,000.
        val endDate = startDate + duration

        // NEW_TASK starts the calendar insert screen as a separate task.
        @Suppress("UseRequireInsteadOfGet", "DEPRECATION") val intent: Intent = Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra(CalendarContract.Events.TITLE, subject)
        intent.putExtra(CalendarContract.Events.DESCRIPTION, description)
        intent.putExtra(CalendarContract.Events.DTSTART, startDate)
        intent.putExtra(CalendarContract.Events.DURATION, duration)
        intent.putExtra(CalendarContract.Events.DTEND, endDate)
        // The event is tagged with the device's default time zone id.
        intent.putExtra(CalendarContract.Events.CALENDAR_TIME_ZONE, TimeZone.getDefault().id)
        intent.putExtra(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_PRIVATE)
        intent.putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY)
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate)
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate)
        intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false)

        // For example, repeat 2 yields "WEEKLY" and an rrule extra of "FREQ=WEEKLY", while repeat
        // 0 or 7 yields null and no rrule extra.
        val recurrence = when (repeat) {
            EVENT_REPEAT_DAILY -> "DAILY"
            EVENT_REPEAT_WEEKLY -> "WEEKLY"
            EVENT_REPEAT_MONTHLY -> "MONTHLY"
            EVENT_REPEAT_YEARLY -> "YEARLY"
            else -> null
        }
        if (recurrence != null) {
            intent.putExtra("rrule", "FREQ=$recurrence")
        }

        // If no activity handles the insert intent, startActivity throws; the exception reaches
        // the handler wrapper in doInitialize and is logged there.
        flutterActivity.startActivity(intent)
    }

    private fun handleIsValidPhoneNumberMethod(method: MethodCall): Boolean {
        val phoneNumber = readStringArgument(method, "phoneNumber")
        val countryIsoCode = readStringArgument(method, "countryIsoCode")
        // An empty country ISO code is passed as null rather than as an empty string.
        return PhoneNumberUtils.isValidPhoneNumber(phoneNumber, if (countryIsoCode.isNotEmpty()) countryIsoCode else null)
    }

    private fun handleFormatPhoneNumberMethod(method: MethodCall): String {
        val phoneNumber = readStringArgument(method, "phoneNumber")
        val countryIsoCode = readStringArgument(method, "countryIsoCode")
        val completeIntNumber = readBoolArgument(method, "completeIntNumber")
        // A null format result becomes an empty string, so the reply is always a String.
        return PhoneNumberUtils.format(phoneNumber, if (countryIsoCode.isNotEmpty()) countryIsoCode else null, completeIntNumber) ?: ""
    }

    private fun handleFormatPhoneNumberToE164Method(method: MethodCall): String {
        val phoneNumber = readStringArgument(method, "phoneNumber")
        val countryIsoCode = readStringArgument(method, "countryIsoCode")
        // As with the other phone helpers, an empty country code becomes null and a null result
        // becomes an empty string.
        return PhoneNumberUtils.formatToE164(phoneNumber, if (countryIsoCode.isNotEmpty()) countryIsoCode else null) ?: ""
    }

    private fun handleSetVirtualBackground(method: MethodCall) {
        val type = readIntArgument(method, "type")
        val file = readStringArgument(method, "file")
        // Type and file path are passed unchanged to the native video-effects instance.
        JniVideoEffects.getInstance().setVirtualBackground(type, file)
    }

    private fun handleSetSalesForceContactKey(method: MethodCall) {
        val email = readStringArgument(method, "email")
        // On API 24 and later the first configured locale is used, and the older single locale
        // otherwise; a null country or any exception gives an empty string.
        var country: String
        try {
            country = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Application.instance.applicationContext.resources.configuration.locales[0].country ?: ""
            } else {
                Application.instance.applicationContext.resources.configuration.locale.country ?: ""
            }
        } catch (e: Exception) {
            country = ""
        }
        // A fixed val copy is taken so the listener closure captures the final country value.
        val locationCountry = country
        // Attributes are written only once the SDK's push module reports ready. Email is used as
        // profile id and ContactEmail only when non-empty, while time zone and lowercased country
        // are always set, so "US" is sent as "us".
        SFMCSdk.requestSdk {
            it.mp(object : PushModuleReadyListener {
                override fun ready(module: PushModuleInterface) {
                    if (email.isNotEmpty()) {
                        it.identity.setProfileId(email)
                        it.identity.setProfileAttribute("ContactEmail", email)
                    }
                    it.identity.setProfileAttribute("TZone", TimeZone.getDefault().id)
                    it.identity.setProfileAttribute("Country", locationCountry.toLowerCase(Locale.ROOT))
                }
            })
        }
    }

    /**
     * Each legacy Account becomes a map for the Dart side, with every null text field replaced by
     * an empty string.
     */
    private fun getLegacyProfiles(): List<Map<String, Any>> {
        return LegacyProfilesProvider.getLegacyProfiles().map {
            // Only origin types 1 and 4 carry a wall password; any other origin sends an empty
            // string.
            val sipPassword = when (val userAccountOrigin = it.userAccountOrigin) {
                is AccountOriginType1 -> userAccountOrigin.wallPassword
                is AccountOriginType4 -> userAccountOrigin.wallPassword
                else -> null
            }

            // These keys are what the Dart caller reads, so renaming one changes the data it
            // receives.
            mapOf(
                    "version" to legacyProfileVersion(it),
                    "label" to (it.userDescription ?: ""),
                    "id" to (it.serverId ?: ""),
                    "token" to (it.serverAccessToken ?: ""),
                    "phoneNumber" to (Account.Utils.getPhoneNumberForBridge(it) ?: ""),
                    "accessCode" to (it.serverAccessCode ?: ""),
                    "pin" to (it.serverPin ?: ""),
                    "country" to (it.userPhoneNumberGroup?.countryIsoCode ?: ""),
                    "wallPassword" to (sipPassword ?: "")
            )
        }
    }

    private fun legacyProfileVersion(profile: Account): Int {
        return if (profile.isLegacyAccount) PROFILE_VERSION_1 else PROFILE_VERSION_2
    }

    // Reads profiles kept in the accounts database of earlier app versions
    private object LegacyProfilesProvider {
        private const val DATABASE_NAME = "accounts.db"
        private const val DATABASE_VERSION = 1
        private const val TABLE_NAME_PROFILES = "accounts"

        fun getLegacyProfiles(): List<Account> {
            val profiles = mutableListOf<Account>()
            // The file is checked first, so a device without the old database gets an empty list
            // before any database helper is opened.
            val databaseFile = Application.instance.getDatabasePath(DATABASE_NAME)
            if (databaseFile == null || !databaseFile.exists()) {
                return profiles
            }
            val databaseHelper = LegacyProfilesDatabaseHelper(Application.instance)
            try {
                val sqlDatabase = databaseHelper.readableDatabase
                // Rows are ordered by when_added ascending, so the list comes back oldest first.
                val cursor = sqlDatabase.query(TABLE_NAME_PROFILES, arrayOf("id", "account"), null, null, null, null, "when_added asc")
                @Suppress("IfThenToElvis") if (cursor != null) {
                    cursor.use {
                        while (it.moveToNext()) {
                            // Each row has its own try, so one unreadable blob is logged and
                            // skipped while the remaining rows are still read.
                            try {
                                val id = cursor.getLong(cursor.getColumnIndexOrThrow("id"))
                                val blob = cursor.getBlob(cursor.getColumnIndexOrThrow("account"))
                                val account = Account.Serialization.deserializeAccount(blob)
                                // The row id is copied into localId, which the deserialised blob
                                // alone does not set.
                                account.localId = id
                                profiles.add(account)
                            } catch (e: Exception) {
                                LOGGER.e("Failed to read legacy profile", e)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Failures while opening or querying are logged, and the profiles collected before
                // the failure are still returned.
                LOGGER.e("Failed to read legacy profiles", e)
            } finally {
                // The helper is closed on every path, including after a failed query.
                databaseHelper.close()
            }
            return profiles
        }
    }
}
