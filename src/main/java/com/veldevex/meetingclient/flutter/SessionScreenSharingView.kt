/*
 * Wraps the native screen-sharing view as a Flutter platform view, with its own method channel
 * keyed by the view id. Touches go straight to a JNI touch proxy. Dart calls go through
 * handleRequest, which either changes the scale mode or maps a view point into snapshot texture
 * coordinates. Exceptions thrown by a request are logged and returned to Dart as an error, and
 * unknown method names get notImplemented.
 */
package com.veldevex.meetingclient.flutter

import android.content.Context
import android.view.MotionEvent

import com.telvovia.commonlib.utils.DoubleInt
import com.telvovia.commonlib.utils.Log
import com.telvovia.meetingclient.jni.views.screensharing.JniScreenSharingView

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

internal class SessionScreenSharingView(context: Context, messenger: BinaryMessenger, id: Int, args: Any?) : com.veldevex.meetingclient.ui.views.session.SessionScreenSharingView(context) {
    companion object {
        private val LOGGER = Log.Logger(SessionScreenSharingView::class.java)
    }

    private val _channel = MethodChannel(messenger, "meetingclient.veldevex.com/SessionScreenSharingView/$id")
    private val _touchEventsProxy = JniScreenSharingView.TouchEventsProxy(context)

    init {
        _channel.setMethodCallHandler { call, result ->
            try {
                handleRequest(call, result)
            } catch (e: Exception) {
                LOGGER.e("Failed to process flutter request", e)
                result?.error("error", e.message, null)
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The proxy is rebound on every event, so it always targets the current screenSharingView.
        _touchEventsProxy.bindScreenSharingView(screenSharingView)
        _touchEventsProxy.onTouchEvent(event)
        // Returning true claims every touch event for this view.
        return true
    }

    private fun handleRequest(method: MethodCall?, result: MethodChannel.Result?) {
        when (method?.method) {
            "setScaleMode" -> {
                result ?: return
                // A missing mode argument falls back to 0.
                val mode = method.argument<Int>("mode") ?: 0
                screenSharingView.setScaleMode(mode, false)
                // The mode is stored first and then applied by a separate applyScaleMode call.
                screenSharingView.applyScaleMode(false)
                result.success(null)
            }
            "translatePoint" -> {
                result ?: return
                // Arguments are read as Number, so both Integer and Long values from Dart work; a
                // missing coordinate becomes 0.
                val x = method.argument<Number>("x")?.toInt() ?: 0
                val y = method.argument<Number>("y")?.toInt() ?: 0
                // Both translated coordinates come back packed in one value, which DoubleInt
                // splits, so Dart receives a map such as {x: 10, y: 20}.
                val point = screenSharingView.translatePointToSnapshotTextureCoordinates(x, y)
                result.success(mapOf(
                        "x" to DoubleInt.decodeFirstInt(point),
                        "y" to DoubleInt.decodeSecondInt(point)
                ))
            }
            else ->
                result?.notImplemented()
        }
    }
}
