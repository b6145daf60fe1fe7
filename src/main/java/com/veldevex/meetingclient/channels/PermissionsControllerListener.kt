/*
 * Reacts to the end of a permission review, for the telephony request id only. It takes the
 * sequence stored on the general channel and places a call with it through ACTION_CALL when
 * CALL_PHONE is held.
 */
package com.veldevex.meetingclient.channels

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.telvovia.commonlib.permissions.PermissionsController
import com.veldevex.meetingclient.ui.activities.FlutterActivity

/**
 * Dials the general channel's pending telephony sequence once CALL_PHONE is granted for its
 * request; a denied request drops the sequence.
 */
class PermissionsControllerListener(private val flutterActivity: FlutterActivity, private val channel: GeneralChannel) : PermissionsController.Listener {
    override fun onPermissionsReviewed(requestId: Int, args: Bundle?, permissions: Array<String>?) {
        // Reviews for other request ids leave the pending sequence untouched.
        if (requestId != GeneralChannel.TELEPHONY_PERMISSION_REQUEST_ID) {
            return
        }
        val sequence = channel.pendingTelephonySequence
        // Cleared before the check, so the sequence is used at most once, whether or not the call
        // is placed.
        channel.pendingTelephonySequence = ""
        if (sequence.isNotEmpty() && PermissionsController.getInstance().isPermissionGranted(Manifest.permission.CALL_PHONE)) {
            // fromParts encodes the sequence as the scheme-specific part, so characters such as #
            // reach the dialer intact.
            val intent = Intent(Intent.ACTION_CALL, Uri.fromParts("tel", sequence, null))
            flutterActivity.startActivity(intent)
        }
    }
}
