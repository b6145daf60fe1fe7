/*
 * Stores the soft-phone sign-in values in one private preferences file and reads them back. Each
 * getter reads the preferences afresh and gives an empty string, or false, for a value never
 * stored. configure writes all values in one edit, reset clears the file, and isConfigured tells
 * whether a url is stored.
 */
package com.veldevex.meetingclient.softphone

import android.content.Context
import android.content.SharedPreferences
import com.veldevex.meetingclient.app.Application

/**
 * The params of the last signed-in soft-phone session, kept in the preferences so that awake()
 * can bring the client back in a process started by a push.
 */
object SoftPhoneConfiguration {
    private const val PREFERENCES_NAME = "softphone_configuration"
    private const val URL = "url"
    private const val TOKEN = "token"
    private const val PHONE_NUMBER = "phoneNumber"
    private const val NAME = "name"
    private const val SUBSCRIPTION_ID = "subscriptionId"
    private const val SUBSCRIPTION_TOKEN = "subscriptionToken"
    private const val SUBSCRIPTION_UPGRADED = "subscriptionUpgraded"
    private const val PUSH_TOKEN = "pushToken"

    /**
     * Looked up through Application.instance on every access; no reference is held.
     */
    private val preferences: SharedPreferences
        get() = Application.instance.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    val url: String
        get() = preferences.getString(URL, null) ?: ""

    val token: String
        get() = preferences.getString(TOKEN, null) ?: ""

    val phoneNumber: String
        get() = preferences.getString(PHONE_NUMBER, null) ?: ""

    val name: String
        get() = preferences.getString(NAME, null) ?: ""

    val subscriptionId: String
        get() = preferences.getString(SUBSCRIPTION_ID, null) ?: ""

    val subscriptionToken: String
        get() = preferences.getString(SUBSCRIPTION_TOKEN, null) ?: ""

    val subscriptionUpgraded: Boolean
        get() = preferences.getBoolean(SUBSCRIPTION_UPGRADED, false)

    val pushToken: String
        get() = preferences.getString(PUSH_TOKEN, null) ?: ""

    fun configure(
        url: String?,
        token: String?,
        phoneNumber: String?,
        name: String?,
        subscriptionId: String?,
        subscriptionToken: String?,
        pushToken: String?,
        subscriptionUpgraded: Boolean
    ) {
        // Android's putString with a null value removes the key, so configure with a null url
        // leaves isConfigured false; apply updates memory at once and writes to disk in the
        // background.
        preferences.edit()
            .putString(URL, url)
            .putString(TOKEN, token)
            .putString(PHONE_NUMBER, phoneNumber)
            .putString(NAME, name)
            .putString(SUBSCRIPTION_ID, subscriptionId)
            .putString(SUBSCRIPTION_TOKEN, subscriptionToken)
            .putString(PUSH_TOKEN, pushToken)
            .putBoolean(SUBSCRIPTION_UPGRADED, subscriptionUpgraded)
            .apply()
    }

    fun reset() {
        preferences.edit().clear().apply()
    }

    /**
     * Only the url key counts, so other values stored without a url still read as not configured.
     */
    fun isConfigured(): Boolean = preferences.contains(URL)
}
