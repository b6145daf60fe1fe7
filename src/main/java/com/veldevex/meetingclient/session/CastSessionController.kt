/*
 * Offers a cast presentation of the meeting's media and keeps a CastPresentation in step with it.
 * Changes in cast state and in media availability both lead to updateState. Its doUpdateState
 * recomputes the state, shows, moves or dismisses the presentation, and publishes the allowed
 * actions. performAction only changes isPresentationEnabled or the preferred medium and then runs
 * the same update, so the presentation is never driven directly. destroy removes both listeners
 * and then dismisses any presentation.
 */
package com.veldevex.meetingclient.session

import android.hardware.display.DisplayManager
import com.veldevex.meetingclient.app.Application
import com.veldevex.meetingclient.cast.CastPresentation
import com.veldevex.meetingclient.cast.CastPresentationMedia
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastStateListener

/**
 * Showing the meeting's shared screen or video on a cast display: available while a cast device
 * is connected and the meeting has something to show (CastPresentationMedia); the user turns the
 * presentation on and off, and switches to the other medium while both are there.
 */
abstract class CastSessionController : SessionController() {

    /**
     * The action constants are distinct bits, so they combine into one action set and are tested
     * with and.
     */
    companion object {
        const val STATE_INACTIVE = 0
        const val STATE_AVAILABLE = 1
        const val STATE_PRESENTING = 2

        const val ACTION_START_PRESENTATION = 1
        const val ACTION_STOP_PRESENTATION = 2
        const val ACTION_TOGGLE_MEDIA = 4
    }

    /**
     * Holds only the user's choice. doUpdateState clears it whenever presenting becomes
     * unavailable, so a reconnected cast device starts in STATE_AVAILABLE rather than presenting
     * again.
     */
    var isPresentationEnabled = false
        private set

    private var presentation: CastPresentation? = null

    /**
     * Both listeners are kept in fields so destroy removes the same instances initialize added.
     * The media listener ignores its two arguments.
     */
    private val updateOnMedia: (Int, Int) -> Unit = { _, _ -> updateState() }
    private val updateOnCast = CastStateListener { updateState() }

    override fun initialize() {
        super.initialize()
        CastPresentationMedia.addListener(updateOnMedia)
        CastContext.getSharedInstance(Application.getInstance()).addCastStateListener(updateOnCast)
    }

    override fun destroy() {
        super.destroy()
        CastPresentationMedia.removeListener(updateOnMedia)
        CastContext.getSharedInstance(Application.getInstance()).removeCastStateListener(updateOnCast)
        updatePresentation(false)
    }

    override fun doUpdateState(): Boolean {
        val available = CastPresentationMedia.isMediaAvailable &&
                CastContext.getSharedInstance(Application.getInstance()).castState == CastState.CONNECTED
        if (!available) {
            isPresentationEnabled = false
        }
        val state = when {
            !available -> STATE_INACTIVE
            isPresentationEnabled -> STATE_PRESENTING
            else -> STATE_AVAILABLE
        }
        // Runs on every update, even when the state is unchanged, so the presentation follows
        // display and media changes.
        updatePresentation(state == STATE_PRESENTING)
        return commitState(state, when (state) {
            STATE_AVAILABLE -> ACTION_START_PRESENTATION
            // While presenting with a secondary medium, the actions are 2 or 4 = 6. When the
            // secondary medium is MEDIA_NONE, they are just 2.
            STATE_PRESENTING -> ACTION_STOP_PRESENTATION or
                    if (CastPresentationMedia.secondaryMedia != CastPresentationMedia.MEDIA_NONE) ACTION_TOGGLE_MEDIA else 0
            else -> 0
        })
    }

    /**
     * While presenting, the primary medium is shown on the presentation display, the one a cast
     * device's display appears as; a new display (or a closed presentation) gets a new one.
     */
    private fun updatePresentation(presenting: Boolean) {
        val display = if (presenting) {
            Application.getInstance().getSystemService(DisplayManager::class.java)
                .getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).firstOrNull()
        } else {
            null
        }
        // The presentation is replaced when none is showing or it is on another display. When not
        // presenting, display is null, so any presentation is dismissed and the field becomes
        // null. When presenting but no presentation display is found, no presentation is left
        // either.
        if (presentation?.isShowing != true || presentation?.display?.displayId != display?.displayId) {
            presentation?.dismiss()
            presentation = display?.let { CastPresentation(Application.getInstance(), it).apply { show() } }
        }
        presentation?.media = CastPresentationMedia.primaryMedia
    }

    fun performAction(action: Int?): Any? {
        // Actions outside the current set are ignored. For example, with actions 6, START (1)
        // gives 1 and 6 = 0, so the call returns null.
        if (action == null || action and _actions == 0) {
            return null
        }
        when (action) {
            ACTION_START_PRESENTATION -> isPresentationEnabled = true
            ACTION_STOP_PRESENTATION -> isPresentationEnabled = false
            ACTION_TOGGLE_MEDIA -> CastPresentationMedia.togglePreferredMedia()
        }
        updateState()
        return null
    }
}
