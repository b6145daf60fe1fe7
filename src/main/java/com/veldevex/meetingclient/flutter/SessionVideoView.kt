/*
 * Hosts the native video view inside Flutter as a platform view, controlled by Dart over a method
 * channel named with the view id. Touch events are forwarded to a JNI touch proxy bound to the
 * current videoView. Dart requests pass through handleRequest, which either sets and applies a
 * scale mode or picks which stream the view shows. Each request is answered with success or
 * notImplemented, or with an error after a thrown exception is logged.
 */
package com.veldevex.meetingclient.flutter

import android.content.Context
import android.view.MotionEvent

import com.telvovia.commonlib.utils.Log
import com.telvovia.meetingclient.jni.JniVideoController
import com.telvovia.meetingclient.jni.views.video.JniVideoView

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

internal class SessionVideoView(context: Context, messenger: BinaryMessenger, id: Int, args: Any?) : com.veldevex.meetingclient.ui.views.session.SessionVideoView(context) {
    companion object {
        private val LOGGER = Log.Logger(SessionVideoView::class.java)
    }

    private val _channel = MethodChannel(messenger, "meetingclient.veldevex.com/SessionVideoView/$id")
    private val _touchEventsProxy = JniVideoView.TouchEventsProxy(context)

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
        // Rebinding on each event keeps the proxy pointed at the current videoView, and returning
        // true then consumes the touch.
        _touchEventsProxy.bindVideoView(videoView)
        _touchEventsProxy.onTouchEvent(event)
        return true
    }

    private fun handleRequest(method: MethodCall?, result: MethodChannel.Result?) {
        when (method?.method) {
            "setScaleMode" -> {
                // Requests without a result object are dropped before any change is made.
                result ?: return
                // A missing mode argument falls back to 0.
                val mode = method.argument<Int>("mode") ?: 0
                videoView.setScaleMode(mode, false)
                videoView.applyScaleMode(false)
                result.success(null)
            }
            "setStream" -> {
                result ?: return
                // When Dart omits the stream argument, the primary stream is used.
                val stream = method.argument<Int>("stream") ?: JniVideoController.STREAM_PRIMARY
                // The explicit this is needed because the local val shadows the inherited stream
                // property.
                this.stream = stream
                result.success(null)
            }
            else ->
                result?.notImplemented()
        }
    }
}
