/*
 * Creates, reuses or replaces the presence client held by JniPresenceClient.Instance and keeps
 * PresenceConfiguration in step with it. createAndConnect and awake both lead into
 * doCreateAndConnect. It builds connection params from its arguments, build configuration and push
 * identifiers. It reconnects the current client when the params match, and otherwise saves or
 * clears the configuration, logs it and replaces the client. awake() replays the saved
 * configuration, so the caller does not have to supply the credentials again.
 */
package com.veldevex.meetingclient.presence

import com.veldevex.meetingclient.app.Application
import com.veldevex.meetingclient.config.BuildConfiguration
import com.veldevex.meetingclient.fcm.FCMToken
import com.telvovia.commonlib.utils.Log
import com.telvovia.meetingclient.jni.JniPresenceClient
import java.util.Locale

object PresenceClientExtension {
    private val LOGGER = Log.Logger(PresenceClientExtension::class.java)

    fun createAndConnect(
        host: String,
        port: Int,
        sslDomain: String,
        storageUrl: String,
        recordingBaseUrl: String,
        recordingPlayerUrl: String,
        login: String,
        token: String,
        signedOut: Boolean
    ): JniPresenceClient? {
        // A signed-out connection registers no push token; otherwise a missing FCM token becomes
        // an empty string.
        val pushToken = if (signedOut) "" else (FCMToken.getToken() ?: "")
        return doCreateAndConnect(
            host,
            port,
            sslDomain,
            storageUrl,
            recordingBaseUrl,
            recordingPlayerUrl,
            login,
            token,
            pushToken,
            signedOut
        )
    }

    private fun doCreateAndConnect(
        host: String?,
        port: Int,
        sslDomain: String?,
        storageUrl: String?,
        recordingBaseUrl: String?,
        recordingPlayerUrl: String?,
        login: String?,
        token: String?,
        pushToken: String,
        signedOut: Boolean
    ): JniPresenceClient? {
        var presenceClient = JniPresenceClient.Instance.get()

        // Example: an app id of com.example.app gives the push client id COM.EXAMPLE.APP_ANDROID,
        // and a null app id gives UNKNOWN_ANDROID. Locale.ROOT keeps the upper-casing the same
        // whatever the device language.
        val packageName = BuildConfiguration.getAppId()?.uppercase(Locale.ROOT) ?: "UNKNOWN"

        val params = JniPresenceClient.Params.Builder()
            .setHost(host)
            .setPort(port)
            .setSslDomain(sslDomain)
            .setStorageUrl(storageUrl)
            .setStorageContainer(BuildConfiguration.getPresenceStorageContainer())
            .setStorageAuthType(BuildConfiguration.getPresenceStorageAuthType())
            .setStorageAuthString(BuildConfiguration.getPresenceStorageAuthString())
            .setRecordingBaseUrl(recordingBaseUrl)
            .setRecordingPlayerUrl(recordingPlayerUrl)
            .setLogin(login)
            .setToken(token)
            .setPushClientId("${packageName}_ANDROID")
            .setPushAppUuid(Application.getInstance().uuid)
            .setPushToken(pushToken)
            .build()

        // When the params match per Params.equalsTo, only reconnect() runs, skipping
        // configuration, logging and recreation.
        if (presenceClient != null && JniPresenceClient.Params.equalsTo(params, presenceClient.params)) {
            presenceClient.reconnect()
        } else {
            // Signing out clears the stored configuration instead of saving it for awake() to
            // replay. Otherwise the values in use, including the resolved push token, are saved.
            if (signedOut) {
                PresenceConfiguration.reset()
            } else {
                PresenceConfiguration.configure(
                    params.login,
                    params.token,
                    params.host,
                    params.port,
                    params.sslDomain,
                    params.storageUrl,
                    params.recordingBaseUrl,
                    params.recordingPlayerUrl,
                    params.pushToken
                )
            }

            // Secret values are masked in the log
            LOGGER.i("Reconnecting presence client with the following params: ")
            LOGGER.i("* host: ${params.host}")
            LOGGER.i("* port: ${params.port}")
            LOGGER.i("* ssl domain: ${params.sslDomain}")
            LOGGER.i("* storage url: ${params.storageUrl}")
            LOGGER.i("* storage container: ${params.storageContainer}")
            LOGGER.i("* storage auth type: ${params.storageAuthType}")
            // An empty or null secret prints as blank and a set one as ***, so the log shows
            // whether a value was present without revealing it.
            LOGGER.i("* storage auth string: ${if (params.storageAuthString.isNullOrEmpty()) "" else "***"}")
            LOGGER.i("* recording base url: ${params.recordingBaseUrl}")
            LOGGER.i("* recording player url: ${params.recordingPlayerUrl}")
            LOGGER.i("* login: ${params.login}")
            LOGGER.i("* token: ${if (params.token.isNullOrEmpty()) "" else "***"}")
            LOGGER.i("* push client id: ${params.pushClientId}")
            LOGGER.i("* push app id: ${params.pushAppUuid}")
            LOGGER.i("* push token: ${if (params.pushToken.isNullOrEmpty()) "" else "***"}")
            LOGGER.i("* signed out: $signedOut")

            // The old client is destroyed before a new one is created from params.
            JniPresenceClient.Instance.destroy()
            presenceClient = JniPresenceClient.Instance.createAndConnect(params)
        }
        return presenceClient
    }

    fun destroy() {
        PresenceConfiguration.reset()
        JniPresenceClient.Instance.destroy()
    }

    /**
     * With stored configuration, reconnects using it, always as signed in, and prefers the current
     * FCM token over the saved one. Otherwise returns the existing client, which may be null.
     */
    fun awake(): JniPresenceClient? {
        return if (PresenceConfiguration.isConfigured()) {
            doCreateAndConnect(
                PresenceConfiguration.getHost(),
                PresenceConfiguration.getPort(),
                PresenceConfiguration.getSslDomain(),
                PresenceConfiguration.getStorageUrl(),
                PresenceConfiguration.getRecordingBaseUrl(),
                PresenceConfiguration.getRecordingPlayerUrl(),
                PresenceConfiguration.getLogin(),
                PresenceConfiguration.getToken(),
                FCMToken.getToken() ?: PresenceConfiguration.getPushToken(),
                false
            )
        } else {
            JniPresenceClient.Instance.get()
        }
    }
}
