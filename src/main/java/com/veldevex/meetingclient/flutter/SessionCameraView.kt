/*
 * Exposes a native camera view to Flutter as a platform view, and lets Dart drive it over a method
 * channel. Each instance listens on its own channel, whose name ends with the view id. Requests
 * pass from the channel handler into handleRequest, which dispatches by method name. Each handled
 * method changes the inherited view or camera state and replies success. Unknown names get
 * notImplemented, and a thrown exception gets an error reply.
 */
package com.veldevex.meetingclient.flutter

import android.content.Context

import com.telvovia.commonlib.camera.CameraManager
import com.telvovia.commonlib.utils.Log

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

internal class SessionCameraView(context: Context, messenger: BinaryMessenger, id: Int, args: Any?) : com.veldevex.meetingclient.ui.views.session.SessionCameraView(context) {
    companion object {
        private val LOGGER = Log.Logger(com.veldevex.meetingclient.sessioncameraview.SessionCameraView::class.java)
    }

    /**
     * The id suffix keeps the channels of several camera views on screen apart.
     */
    private val _channel = MethodChannel(messenger, "meetingclient.veldevex.com/SessionCameraView/$id")

    init {
        // Exceptions from a request are logged here and answered as an error.
        _channel.setMethodCallHandler { call, result ->
            try {
                handleRequest(call, result)
            } catch (e: Exception) {
                LOGGER.e("Failed to process flutter request", e)
                result?.error("error", e.message, null)
            }
        }
    }

    private fun handleRequest(method: MethodCall?, result: MethodChannel.Result?) {
        when (method?.method) {
            "setScaleMode" -> {
                // A request without a result object is dropped before any state changes.
                result ?: return
                val mode = method.argument<Int>("mode") ?: 0
                // A missing mode argument falls back to 0.
                cameraView.setScaleMode(mode, false)
                result.success(null)
            }

            "toggleFacing" -> {
                result ?: return
                // Acts on the shared CameraManager singleton, so the facing switch is not limited
                // to this view.
                CameraManager.getInstance().toggleFacing()
                result.success(null)
            }

            "enablePermanentCameraConnection" -> {
                result ?: return
                permanentCameraConnection = true
                result.success(null)
            }

            "disablePermanentCameraConnection" -> {
                result ?: return
                permanentCameraConnection = false
                result.success(null)
            }

            else -> result?.notImplemented()
        }
    }
}
