package com.veldevex.meetingclient.utils

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import com.veldevex.meetingclient.app.Application

/**
 * Runs user actions that leave the app only once the device is unlocked.
 */
object Keyguard {
    val locked: Boolean
        get() = (Application.getInstance().getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked

    /**
     * Runs the action at once when the device is unlocked; otherwise asks the user to unlock
     * and runs it only if the keyguard is dismissed.
     */
    fun performAction(activity: Activity, action: Runnable) {
        val keyguardManager = activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        if (!keyguardManager.isKeyguardLocked) {
            action.run()
            return
        }
        keyguardManager.requestDismissKeyguard(activity, object : KeyguardManager.KeyguardDismissCallback() {
            override fun onDismissSucceeded() {
                action.run()
            }
        })
    }
}
