/*
 * Creates, reuses or tears down the soft phone client held by JniSoftPhoneClient.Instance. Two
 * entry points lead to doCreateAndConnect: createAndConnect takes explicit settings, and awake
 * uses the settings saved in SoftPhoneConfiguration. doCreateAndConnect builds one Params object
 * and compares it with the running client's Params. If they are equal, the existing client
 * reconnects. Otherwise the saved configuration is written or cleared, the old client is destroyed
 * and a new one is created. destroy clears the saved settings before it destroys the client.
 */
package com.veldevex.meetingclient.softphone

import com.veldevex.meetingclient.app.Application
import com.veldevex.meetingclient.config.BuildConfiguration
import com.veldevex.meetingclient.fcm.FCMToken
import com.telvovia.commonlib.utils.Log
import com.telvovia.commonlib.utils.PlatformUtils
import com.telvovia.commonlib.utils.Version
import com.telvovia.meetingclient.jni.JniSoftPhoneClient
import java.util.Locale

object SoftPhoneClientExtension {

    private val LOGGER = Log.Logger(SoftPhoneClientExtension::class.java)

    fun createAndConnect(
            url: String,
            token: String,
            phoneNumber: String,
            name: String,
            subscriptionId: String,
            subscriptionToken: String,
            subscriptionUpgraded: Boolean,
            signedOut: Boolean
    ): JniSoftPhoneClient? {

        // A signed-out session passes an empty push token. A signed-in one uses the current FCM
        // token, or an empty string when that token is null.
        return doCreateAndConnect(
                url,
                token,
                phoneNumber,
                name,
                subscriptionId,
                subscriptionToken,
                subscriptionUpgraded,
                if (signedOut) {
                    ""
                } else {
                    FCMToken.getToken() ?: ""
                },
                signedOut)
    }

    /**
     * Resets the settings that awake() checks through isConfigured(), then destroys the native
     * client.
     */
    fun destroy() {
        SoftPhoneConfiguration.reset()

        JniSoftPhoneClient.Instance.destroy()
    }

    fun awake(): JniSoftPhoneClient? {
        if (SoftPhoneConfiguration.isConfigured()) {
            // Passing signedOut as false means the saved settings are written back rather than
            // reset. A current FCM token takes priority, and the stored push token is used only
            // when FCMToken returns null.
            return doCreateAndConnect(
                    SoftPhoneConfiguration.url,
                    SoftPhoneConfiguration.token,
                    SoftPhoneConfiguration.phoneNumber,
                    SoftPhoneConfiguration.name,
                    SoftPhoneConfiguration.subscriptionId,
                    SoftPhoneConfiguration.subscriptionToken,
                    SoftPhoneConfiguration.subscriptionUpgraded,
                    FCMToken.getToken() ?: SoftPhoneConfiguration.pushToken,
                    false)
        }

        // Without saved settings nothing is created, and the current client, possibly null, is
        // returned as it is.
        return JniSoftPhoneClient.Instance.get()
    }

    private fun doCreateAndConnect(
            url: String,
            token: String,
            phoneNumber: String,
            name: String,
            subscriptionId: String,
            subscriptionToken: String,
            subscriptionUpgraded: Boolean,
            pushToken: String,
            signedOut: Boolean
    ): JniSoftPhoneClient? {

        // The params are built from the upper-cased app id. For an app id of "demo", the push
        // client id is DEMO_ANDROID and the user agent is DEMO_, then the version name, a slash
        // and the platform name. A null app id gives UNKNOWN.
        var reconnect = false
        val currentSoftPhoneClient = JniSoftPhoneClient.Instance.get()

        //  Reconnect current client if any

        val params = JniSoftPhoneClient.Params.Builder()
                .setUrl(url)
                .setToken(token)
                .setPhoneNumber(phoneNumber)
                .setName(name)
                .setSubscriptionId(subscriptionId)
                .setSubscriptionToken(subscriptionToken)
                .setSubscriptionUpgraded(subscriptionUpgraded)
                .setUserAgent("${(BuildConfiguration.getAppId()?.toUpperCase(Locale.ROOT)) ?: "UNKNOWN"}_${Version.getVersionName(Application.getInstance())}/${PlatformUtils.getPlatformName()}")
                .setPushClientId("${(BuildConfiguration.getAppId()?.toUpperCase(Locale.ROOT)) ?: "UNKNOWN"}_ANDROID")
                .setPushAppUuid(Application.getInstance().getUuid())
                .setPushToken(pushToken)
                .build()

        if (currentSoftPhoneClient != null) {
            // reconnect becomes true only when Params.equalsTo reports the new params equal to the
            // running client's params.
            reconnect = JniSoftPhoneClient.Params.equalsTo(params, currentSoftPhoneClient.getParams())
        }

        return if (reconnect) {
            // The !! cannot fail here, because reconnect is only set to true inside the non-null
            // check above.
            currentSoftPhoneClient!!.reconnect()
            currentSoftPhoneClient
        } else {

            // A signed-out session clears the settings that awake() would reuse. Otherwise the new
            // params are stored for a later awake().
            if (signedOut) {
                SoftPhoneConfiguration.reset()
            } else {
                SoftPhoneConfiguration.configure(
                        params.url,
                        params.token,
                        params.phoneNumber,
                        params.name,
                        params.subscriptionId,
                        params.subscriptionToken,
                        params.pushToken,
                        params.subscriptionUpgraded)
            }

            LOGGER.i("Reconnecting soft phone client with the following params: ")
            LOGGER.i("* url: ${params.url}")
            LOGGER.i("* token: ${if (params.token.isNullOrEmpty()) "<empty>" else "<hidden>"}")
            LOGGER.i("* phone number: ${params.phoneNumber}")
            LOGGER.i("* name: ${params.name}")
            LOGGER.i("* subscription id: ${params.subscriptionId}")
            LOGGER.i("* subscription token: ${if (params.subscriptionToken.isNullOrEmpty()) "<empty>" else "<hidden>"}")
            LOGGER.i("* subscription upgraded: ${params.subscriptionUpgraded}")
            LOGGER.i("* user agent: ${params.userAgent}")
            LOGGER.i("* push client id: ${params.pushClientId}")
            LOGGER.i("* push app id: ${params.pushAppUuid}")
            LOGGER.i("* push token: ${if (params.pushToken.isNullOrEmpty()) "<empty>" else "<hidden>"}")
            LOGGER.i("* signed out: $signedOut")

            // Any previous client is destroyed before the new one is created. The result of
            // createAndConnect becomes this method's return value.
            JniSoftPhoneClient.Instance.destroy()
            JniSoftPhoneClient.Instance.createAndConnect(params)
        }
    }
}
