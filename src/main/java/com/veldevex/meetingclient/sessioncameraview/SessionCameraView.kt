/*
 * Exposes to Flutter, as a platform view, a View built by reflection from a class found by name,
 * passing the creation arguments on unchanged.
 */
package com.veldevex.meetingclient.sessioncameraview

import android.content.Context
import android.view.View
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformView

class SessionCameraView(context: Context, messenger: BinaryMessenger, id: Int, args: Any?) : PlatformView {

    companion object {
        private const val viewClassName = "com.veldevex.meetingclient.flutter.SessionCameraView"

        @Suppress("UNCHECKED_CAST")
        private val viewClass = Class.forName(viewClassName) as Class<View>
    }

    private val view: View

    init {
        view = viewClass.getConstructor(Context::class.java, BinaryMessenger::class.java, Int::class.java, Any::class.java).newInstance(context, messenger, id, args)
    }

    override fun getView() = view

    override fun dispose() {
    }
}
