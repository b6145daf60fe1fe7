/*
 * Stores a single string, the Firebase Cloud Messaging token, in a private preferences file and
 * reads it back.
 */
package com.veldevex.meetingclient.fcm

import android.content.Context
import android.content.SharedPreferences
import com.veldevex.meetingclient.app.Application

/**
 * The last push token Firebase handed over. It is kept in the preferences, so a process started
 * by a push still registers the clients with it.
 */
object FCMToken {
    private const val PREFERENCES_NAME = "fcm"
    private const val TOKEN = "token"

    /**
     * Resolved on every access through Application.getInstance, so it works only after
     * Application.onCreate has run.
     */
    private val preferences: SharedPreferences
        get() = Application.getInstance().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun updateToken(token: String) {
        // A new token replaces the old one. apply writes in the background, but getToken sees the
        // new value at once.
        preferences.edit().putString(TOKEN, token).apply()
    }

    /**
     * Null until Firebase has reported a token.
     */
    fun getToken(): String? {
        return preferences.getString(TOKEN, null)
    }
}
