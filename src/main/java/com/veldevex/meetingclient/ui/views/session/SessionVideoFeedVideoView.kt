package com.veldevex.meetingclient.ui.views.session

import android.content.Context
import com.telvovia.meetingclient.jni.views.video.JniVideoView

/**
 * The video of a video feed item.
 */
class SessionVideoFeedVideoView(context: Context) : JniVideoView(context)
