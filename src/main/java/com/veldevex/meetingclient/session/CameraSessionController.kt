/*
 * Follows the client's camera through the JNI video controller and offers start, stop, a facing
 * toggle and a virtual background while video is active. Starting first checks the camera
 * permission. Without it, a request goes out under a fixed id, and the listener registered in
 * initialize starts sharing when that request comes back granted. doUpdateState maps the video
 * state and camera-sharing flag to the state and action bits, and mirrors the camera facing.
 * virtualBackgroundPath turns a bundled Dart asset into a cache file path the engine can open.
 */
package com.veldevex.meetingclient.session

import android.Manifest
import android.os.Bundle
import com.veldevex.meetingclient.app.Application
import com.telvovia.commonlib.permissions.PermissionsController
import com.telvovia.commonlib.utils.Uuid
import com.telvovia.meetingclient.jni.JniVideoController
import com.telvovia.meetingclient.jni.JniVideoEffects
import java.io.File

/**
 * The client's camera in the meeting: sharing it (after the camera permission), its facing and
 * the virtual background.
 */
abstract class CameraSessionController : SessionController() {

    companion object {
        /**
         * Generated once when the companion loads, and used to pick this controller's reply out of
         * the shared permission callbacks.
         */
        private val CAMERA_PERMISSION_REQUEST_ID = Uuid.genAbsIntUuid()

        const val STATE_INACTIVE = 0
        const val STATE_AVAILABLE = 1
        const val STATE_ACTIVE = 2

        const val ACTION_START = 1
        const val ACTION_STOP = 2
        const val ACTION_TOGGLE_FACING = 4
        const val ACTION_SET_VIRTUAL_BACKGROUND = 8

        const val FACING_FRONT = 0
        const val FACING_BACK = 1

        /**
         * A file bundled with the Dart assets is copied to the cache once, so the engine can read
         * it; other files are used as they are.
         */
        fun virtualBackgroundPath(file: String, bundleAsset: Boolean): String {
            // Non-asset paths and an empty name are returned untouched.
            if (!bundleAsset || file.isEmpty()) {
                return file
            }
            val application = Application.getInstance()
            // The cache file is named by the last path segment only: images/bg/beach.jpg is copied
            // from flutter_assets/images/bg/beach.jpg to virtual_backgrounds/beach.jpg under the
            // cache directory, so assets sharing a file name share one copy.
            val target = File(application.cacheDir, "virtual_backgrounds/${file.substringAfterLast('/')}")
            // An existing copy is reused as is, so the asset is read only on first use.
            if (!target.exists()) {
                target.parentFile?.mkdirs()
                // use closes the input and output streams when the copy ends, also on an
                // exception, which then leaves this function.
                application.assets.open("flutter_assets/$file").use { input ->
                    target.outputStream().use { input.copyTo(it) }
                }
            }
            return target.absolutePath
        }
    }

    data class ActionParams(
        val virtualBackgroundType: Int?,
        val virtualBackgroundFile: String?,
        val virtualBackgroundBundleAsset: Boolean?
    )

    var facing: Int = FACING_FRONT
        private set

    /**
     * Starts sharing only for this controller's own request and only if the camera permission is
     * now granted; a denial does nothing.
     */
    private val permissionsControllerListener = object : PermissionsController.Listener {
        override fun onPermissionsReviewed(requestId: Int, args: Bundle?, permissions: Array<String>?) {
            if (requestId == CAMERA_PERMISSION_REQUEST_ID &&
                    PermissionsController.getInstance().isPermissionGranted(Manifest.permission.CAMERA)) {
                withJniClient { jniClient -> jniClient.jniVideoController.startVideoSharing() }
            }
        }
    }

    override fun initialize() {
        super.initialize()
        addJniListeners(video = true)
        PermissionsController.getInstance().addListener(permissionsControllerListener)
    }

    override fun destroy() {
        super.destroy()
        PermissionsController.getInstance().removeListener(permissionsControllerListener)
    }

    override fun doUpdateState(): Boolean {
        val videoController = withJniClient { jniClient -> jniClient.jniVideoController }
        val state = when {
            // Without a JNI client or active video the camera is INACTIVE and no action is
            // offered.
            videoController == null || videoController.state != JniVideoController.STATE_ACTIVE -> STATE_INACTIVE
            // The camera-sharing flag decides between ACTIVE and AVAILABLE.
            videoController.stateFlags and JniVideoController.FLAG_CAMERA_SHARING != 0 -> STATE_ACTIVE
            else -> STATE_AVAILABLE
        }
        val actions = when (state) {
            STATE_AVAILABLE -> ACTION_START or ACTION_TOGGLE_FACING or ACTION_SET_VIRTUAL_BACKGROUND
            STATE_ACTIVE -> ACTION_STOP or ACTION_TOGGLE_FACING or ACTION_SET_VIRTUAL_BACKGROUND
            else -> 0
        }
        // Any facing other than back, including the case with no video controller, reads as
        // FACING_FRONT.
        val facing = if (videoController?.cameraFacing == JniVideoController.CAMERA_FACING_BACK) FACING_BACK else FACING_FRONT
        val changed = commitState(state, actions)
        // Facing is compared separately because a camera flip changes neither the state nor the
        // actions.
        if (!changed && facing == this.facing) {
            return false
        }
        this.facing = facing
        return true
    }

    fun performAction(action: Int?, params: ActionParams?): Any? {
        if (action == null || action and _actions == 0) {
            return null
        }
        withJniClient { jniClient ->
            val videoController = jniClient.jniVideoController
            when (action) {
                // Without the camera permission this only sends the request; sharing then starts
                // from the permission listener.
                ACTION_START -> if (PermissionsController.getInstance().isPermissionGranted(Manifest.permission.CAMERA)) {
                    videoController.startVideoSharing()
                } else {
                    PermissionsController.getInstance().requestPermissions(CAMERA_PERMISSION_REQUEST_ID, Manifest.permission.CAMERA)
                }
                ACTION_STOP -> videoController.stopVideoSharing()
                // The toggle reads the engine's current facing, not the facing field: front
                // becomes back, and any other value becomes front.
                ACTION_TOGGLE_FACING -> videoController.cameraFacing =
                    if (videoController.cameraFacing == JniVideoController.CAMERA_FACING_FRONT) JniVideoController.CAMERA_FACING_BACK
                    else JniVideoController.CAMERA_FACING_FRONT
                // Missing params give type 0 and an empty file name, which virtualBackgroundPath
                // returns unchanged.
                ACTION_SET_VIRTUAL_BACKGROUND -> JniVideoEffects.getInstance().setVirtualBackground(params?.virtualBackgroundType ?: 0,
                    virtualBackgroundPath(params?.virtualBackgroundFile ?: "", params?.virtualBackgroundBundleAsset == true))
            }
        }
        return null
    }
}
