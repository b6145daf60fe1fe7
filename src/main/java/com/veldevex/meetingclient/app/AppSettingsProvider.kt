/*
 * Keeps three boolean flags in a private preferences file. The getters read them afresh on every
 * access, and importSettings overwrites them from a JSON object.
 */
package com.veldevex.meetingclient.app

import android.content.Context
import android.content.SharedPreferences
import com.telvovia.commonlib.utils.Log
import org.json.JSONObject

/**
 * The settings Dart syncs to Android as JSON. They are kept in the preferences, so a process
 * started by a push reads the last synced values.
 */
object AppSettingsProvider {
    private val LOGGER = Log.Logger(AppSettingsProvider::class.java)
    private const val PREFERENCES_NAME = "app_settings"
    private const val DEVELOPER_MODE = "developerMode"
    private const val PRESENCE_NOTIFICATIONS = "presenceNotifications"
    private const val SOFT_PHONE_INBOUND_CALLS = "softPhoneInboundCalls"

    /**
     * Looked up on each use, not cached. It therefore needs Application.getInstance to be set,
     * which happens in Application.onCreate.
     */
    private val preferences: SharedPreferences
        get() = Application.getInstance().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * False until an import sets it.
     */
    val developerMode: Boolean
        get() = preferences.getBoolean(DEVELOPER_MODE, false)

    /**
     * True until an import sets it otherwise.
     */
    val presenceNotifications: Boolean
        get() = preferences.getBoolean(PRESENCE_NOTIFICATIONS, true)

    /**
     * True until an import sets it otherwise.
     */
    val softPhoneInboundCalls: Boolean
        get() = preferences.getBoolean(SOFT_PHONE_INBOUND_CALLS, true)

    /**
     * Only the keys present in the JSON change; a malformed JSON changes nothing.
     */
    fun importSettings(settings: String) {
        try {
            val json = JSONObject(settings)
            val editor = preferences.edit()
            // Only these three keys are read; any other keys in the JSON are ignored.
            for (key in arrayOf(DEVELOPER_MODE, PRESENCE_NOTIFICATIONS, SOFT_PHONE_INBOUND_CALLS)) {
                if (json.has(key)) {
                    // getBoolean throws for a value that is neither a boolean nor the string
                    // "true" or "false". apply comes after the loop, so such a value discards the
                    // edits already made for the other keys.
                    editor.putBoolean(key, json.getBoolean(key))
                }
            }
            // apply writes to disk in the background, but the in-memory values change at once, so
            // the getters see them immediately.
            editor.apply()
        } catch (e: Exception) {
            LOGGER.e("Failed to import settings", e)
        }
    }
}
