/*
 * A presentation on a secondary display whose content is one frame layout. It holds a blank
 * background, added at construction, plus at most one media view, which the media setter swaps.
 */
package com.veldevex.meetingclient.cast

import android.app.Presentation
import android.content.Context
import android.view.Display
import android.widget.FrameLayout

import com.veldevex.meetingclient.ui.views.session.SessionScreenSharingView
import com.veldevex.meetingclient.ui.views.session.SessionVideoView

/**
 * Shows one of the meeting's media (a CastPresentationMedia constant) on a cast device's display,
 * in front of the blank background, which shows alone for MEDIA_NONE.
 */
class CastPresentation(context: Context, display: Display) : Presentation(context, display) {

    /**
     * Built from the presentation's own context, which carries the secondary display's
     * configuration.
     */
    private val layout = FrameLayout(getContext())

    var media = CastPresentationMedia.MEDIA_NONE
        set(value) {
            // Setting the same value again keeps the current view instead of rebuilding it.
            if (field != value) {
                field = value
                // The background stays the first child, behind the medium
                layout.removeViews(1, layout.childCount - 1)
                // MEDIA_NONE and any other value match no branch and add nothing.
                when (value) {
                    CastPresentationMedia.MEDIA_SCREEN_SHARING -> layout.addView(SessionScreenSharingView(getContext()))
                    CastPresentationMedia.MEDIA_VIDEO -> layout.addView(SessionVideoView(getContext()))
                }
            }
        }

    /**
     * Runs after the property initializers, so layout exists here. The background goes in first,
     * at index 0, which the setter relies on.
     */
    init {
        layout.addView(CastPresentationBlankBackground(getContext()))
        setContentView(layout)
    }
}
