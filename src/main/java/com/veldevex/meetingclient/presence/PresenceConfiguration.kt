/*
 * Stores one set of presence connection params in a private preferences file and reads them back
 * one value at a time. configure() writes the whole set over the last one, reset() removes it, and
 * isConfigured() tells whether a login is stored. The getters fall back to null, 0 or an empty
 * string.
 */
package com.veldevex.meetingclient.presence

import android.content.Context
import android.content.SharedPreferences
import com.veldevex.meetingclient.app.Application

/**
 * The params of the last signed-in presence session, kept in the preferences so that awake() can
 * bring the client back in a process started by a push.
 */
object PresenceConfiguration {
    private const val PREFERENCES_NAME = "presence_configuration"
    private const val LOGIN = "login"
    private const val TOKEN = "token"
    private const val HOST = "host"
    private const val PORT = "port"
    private const val SSL_DOMAIN = "sslDomain"
    private const val STORAGE_URL = "storageUrl"
    private const val RECORDING_BASE_URL = "recordingBaseUrl"
    private const val RECORDING_PLAYER_URL = "recordingPlayerUrl"
    private const val PUSH_TOKEN = "pushToken"

    /**
     * Fetched on each access; within a process Android returns the same cached SharedPreferences
     * object for a name.
     */
    private val preferences: SharedPreferences
        get() = Application.getInstance().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun configure(
        login: String?,
        token: String?,
        host: String?,
        port: Int,
        sslDomain: String?,
        storageUrl: String?,
        recordingBaseUrl: String?,
        recordingPlayerUrl: String?,
        pushToken: String?
    ) {
        // apply() updates the in-memory values at once and writes to disk in the background, so
        // the getters see the new set immediately. A null string removes its key rather than
        // storing null.
        preferences.edit()
            .putString(LOGIN, login)
            .putString(TOKEN, token)
            .putString(HOST, host)
            .putInt(PORT, port)
            .putString(SSL_DOMAIN, sslDomain)
            .putString(STORAGE_URL, storageUrl)
            .putString(RECORDING_BASE_URL, recordingBaseUrl)
            .putString(RECORDING_PLAYER_URL, recordingPlayerUrl)
            .putString(PUSH_TOKEN, pushToken)
            .apply()
    }

    fun reset() {
        preferences.edit().clear().apply()
    }

    /**
     * A configure() with a null login removes this key, so the set reads as not configured even
     * though its other values were stored.
     */
    fun isConfigured(): Boolean = preferences.contains(LOGIN)

    fun getLogin(): String? = preferences.getString(LOGIN, null)

    fun getToken(): String? = preferences.getString(TOKEN, null)

    fun getHost(): String? = preferences.getString(HOST, null)

    fun getPort(): Int = preferences.getInt(PORT, 0)

    fun getSslDomain(): String? = preferences.getString(SSL_DOMAIN, null)

    fun getStorageUrl(): String? = preferences.getString(STORAGE_URL, null)

    fun getRecordingBaseUrl(): String? = preferences.getString(RECORDING_BASE_URL, null)

    fun getRecordingPlayerUrl(): String? = preferences.getString(RECORDING_PLAYER_URL, null)

    fun getPushToken(): String = preferences.getString(PUSH_TOKEN, null) ?: ""
}
