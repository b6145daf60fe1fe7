/*
 * Registers a Flutter method channel under a fixed name and answers two calls from Dart.
 * startSession passes eight arguments to SoftPhoneClientExtension.createAndConnect, and endSession
 * destroys the extension. doInitialize must run before Dart calls can arrive, and doDestroy only
 * drops the stored reference. Any exception while handling a call is logged and returned to Dart
 * as an error with the code "error".
 */
package com.veldevex.meetingclient.channels

import com.veldevex.meetingclient.softphone.SoftPhoneClientExtension
import com.veldevex.meetingclient.ui.activities.FlutterActivity
import com.telvovia.commonlib.utils.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Starts and ends the soft-phone client for Dart, as PresenceChannel does for team chat.
 */
class SoftPhoneChannel(flutterActivity: FlutterActivity) : Channel(flutterActivity) {
    companion object {
        /**
         * Calls arrive only when the Dart side uses this exact channel name.
         */
        private const val CHANNEL = "com.telvovia.meetingclient/softPhoneChannel"
        private val LOGGER = Log.Logger(SoftPhoneChannel::class.java)
    }

    private var methodChannel: MethodChannel? = null

    override fun doInitialize(flutterEngine: FlutterEngine) {
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        // Each call is wrapped in a try, so an exception from the extension reaches Dart as a
        // PlatformException instead of escaping the handler.
        channel.setMethodCallHandler { method, result ->
            try {
                handleRequest(method, result)
            } catch (ex: Exception) {
                LOGGER.e("Failed to process flutter request [${method?.method ?: ""}]: $ex")
                // The exception's message becomes the error message, or null when it has none.
                result?.error("error", ex.message, null)
            }
        }
        methodChannel = channel
    }

    override fun doDestroy() {
        methodChannel = null
    }

    private fun handleRequest(method: MethodCall?, result: MethodChannel.Result?) {
        // Unknown method names reply notImplemented, which Dart sees as a MissingPluginException.
        when (method?.method) {
            "startSession" -> result?.success(handleStartSessionMethod(method))
            "endSession" -> {
                // The reply is sent only after destroy returns, so Dart can await the teardown.
                SoftPhoneClientExtension.destroy()
                result?.success(null)
            }
            else -> result?.notImplemented()
        }
    }

    private fun handleStartSessionMethod(method: MethodCall): Any? {
        // Arguments are read by name but passed by position, so this order must match the
        // parameters of createAndConnect.
        SoftPhoneClientExtension.createAndConnect(
                readStringArgument(method, "url"),
                readStringArgument(method, "token"),
                readStringArgument(method, "phoneNumber"),
                readStringArgument(method, "name"),
                readStringArgument(method, "subscriptionId"),
                readStringArgument(method, "subscriptionToken"),
                readBoolArgument(method, "subscriptionUpgraded"),
                readBoolArgument(method, "signedOut"))
        // The reply carries no value; Dart learns only that the call did not throw.
        return null
    }
}
