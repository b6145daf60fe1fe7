/*
 * Stacks a native video view, a fallback picture view and a caption for one stream. It decides
 * which of them to show from the state of the meeting client and its video controller. The stream
 * is kept the same across all three children, and decoration turns the picture and caption on or
 * off. update() chooses visibilities through a ViewsAnimator and also sets the picture's default
 * icon and the video blur. It runs from init, attach, both setters and every listener callback.
 * onMeasure sizes only the caption, and onLayout uses the caption's measured height to place it in
 * a bottom strip with the picture above it.
 */
package com.veldevex.meetingclient.ui.views.session

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import com.veldevex.meetingclient.R
import com.veldevex.meetingclient.session.SessionController
import com.telvovia.commonlib.ui.anim.ViewsAnimator
import com.telvovia.commonlib.utils.Assert
import com.telvovia.commonlib.utils.ResourcesUtils
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniVideoController
import com.telvovia.meetingclient.jni.views.video.JniVideoView

open class SessionVideoView : ViewGroup {
    companion object {
        /**
         * Hides all three children in one animator sequence. It passes 0 for both numeric
         * arguments of animateVisibility, where update() passes 250 for the last. update() calls
         * it for every state in which nothing of the stream should show.
         */
        private fun resetViewsVisibility(view :SessionVideoView) {
            view.viewsAnimator.Sequence()
                    .animateVisibility(view.videoView, View.GONE, 0, 0)
                    .animateVisibility(view.pictureView, View.GONE, 0, 0)
                    .animateVisibility(view.captionView, View.GONE, 0, 0)
                    .startAnimation()
        }
    }

    /**
     * The new stream goes into all three children before update(), so the caption and picture look
     * up the same stream that this view checks. requestLayout() follows so the children are placed
     * again.
     */
    var stream = JniVideoController.STREAM_PRIMARY
        set(value) {
            if(field != value) {
                field = value

                this.videoView.stream = field
                this.pictureView.stream = field
                this.captionView.stream = field

                update()
                requestLayout()
            }
        }

    /**
     * Decoration decides whether the picture and caption are shown, whether the caption is
     * measured, and whether the picture and caption are laid out. That is why the setter needs
     * both update() and requestLayout().
     */
    var decoration : Boolean = false
        set(value) {
            if(field != value) {
                field = value
                update()
                requestLayout()
            }
        }

    private val viewsAnimator = ViewsAnimator()

    internal lateinit var videoView : JniVideoView
    internal lateinit var pictureView : SessionVideoUserPictureView
    internal lateinit var captionView : SessionVideoUserCaptionView

    constructor(context: Context) : super(context) {
        init(null)
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs)
    }
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs)
    }

    /**
     * Children start GONE and are added in this order, so the caption draws over the picture and
     * both draw over the video. update() at the end sets their real visibilities.
     */
    private fun init(attrs: AttributeSet?) {
        this.videoView = JniVideoView(context).also {
            it.stream = stream
            it.visibility = View.GONE
        }
        this.pictureView = SessionVideoUserPictureView(context).also {
            it.stream = stream
            it.visibility = View.GONE
            it.defaultImgResId = R.drawable.ic_video_user
        }
        this.captionView = SessionVideoUserCaptionView(context).also {
            it.stream = stream
            it.visibility = View.GONE
            it.gravity = Gravity.CENTER_HORIZONTAL
            it.ellipsize = TextUtils.TruncateAt.END
            it.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourcesUtils.getDimension(it.context, R.dimen.font_medium))
            it.setTextColor(ResourcesCompat.getColor(it.resources, R.color.white, it.context.theme))
            // The caption is fixed at two lines, centred, with an ellipsis at the end of a longer
            // name. Its measured height therefore always covers two lines.
            it.lines = 2
        }

        addView(videoView)
        addView(pictureView)
        addView(captionView)

        update()
    }

    /**
     * The listeners are held only while the view is attached. No attendee listener is added here
     * because the caption child registers its own.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        JniMeetingClient.Instance.addListener(jniMeetingClientListener)
        JniMeetingClient.Instance.addVideoControllerListener(jniVideoControllerListener)
        update()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        JniMeetingClient.Instance.removeListener(jniMeetingClientListener)
        JniMeetingClient.Instance.removeVideoControllerListener(jniVideoControllerListener)
    }

    /**
     * Only the caption is measured, and only when decoration is on and this view is not GONE. It
     * gets this view's width exactly and an unspecified height, so its measuredHeight is the
     * natural height of its two lines, which onLayout reads.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if(decoration) {
            if(visibility != View.GONE) {
                captionView.measure(
                        MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            }
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l - paddingLeft - paddingRight
        val height = b - t - paddingTop - paddingBottom
        val size = Math.min(width, height)
        // With zero padding and a 300 by 200 area, size is 200 and pictureSpace is 66. A caption
        // 40 tall then spans y 160 to 200. The picture spans x 66 to 234 and y 66 to 94: it is
        // inset by a third of the smaller side and ends pictureSpace above the caption.
        val pictureSpace = size / 3

        val videoLeft = paddingLeft
        val videoTop = paddingTop
        val videoRight = paddingLeft + width
        val videoBottom = paddingTop + height
        val captionHeight = captionView.measuredHeight
        val captionLeft = paddingLeft
        val captionTop = videoBottom - captionHeight
        val captionRight = videoRight
        val captionBottom = videoBottom
        val pictureLeft = paddingLeft + pictureSpace
        val pictureTop = paddingTop + pictureSpace
        val pictureRight = paddingLeft + width - pictureSpace
        val pictureBottom = captionTop - pictureSpace

        // The video fills the whole padded area. The picture and caption are laid out only when
        // decoration is on.
        if(visibility != View.GONE) {
            videoView.layout(videoLeft, videoTop, videoRight, videoBottom)
        }
        if(decoration) {
            if ((videoRight - videoLeft) > (videoBottom - videoTop)) {

                if ((captionView.visibility == View.VISIBLE) && !TextUtils.isEmpty(captionView.text)) {
                    if(visibility != View.GONE) {
                        pictureView.layout(pictureLeft, pictureTop, pictureRight, pictureBottom)
                    }
                    if(visibility != View.GONE) {
                        captionView.layout(captionLeft, captionTop, captionRight, captionBottom)
                    }
                } else {
                    if(visibility != View.GONE) {
                        pictureView.layout(pictureLeft, pictureTop, pictureRight, pictureBottom)
                    }
                    if(visibility != View.GONE) {
                        captionView.layout(captionLeft, captionTop, captionRight, captionBottom)
                    }
                }

            } else {
                if(visibility != View.GONE) {
                    pictureView.layout(pictureLeft, pictureTop, pictureRight, pictureBottom)
                }
                if(visibility != View.GONE) {
                    captionView.layout(captionLeft, captionTop, captionRight, captionBottom)
                }
            }
        }
    }

    private val jniMeetingClientListener = object : JniMeetingClient.InstanceListenerImpl() {
        override fun onJniMeetingClientCreated(jniClient: JniMeetingClient) {
            update()
        }

        override fun onJniMeetingClientDestroyed() {
            update()
        }

        override fun onStateChanged(jniClient: JniMeetingClient, state: Int, flags: Int) {
            update()
        }
    }

    private val jniVideoControllerListener = object : JniVideoController.ListenerImpl() {
        override fun onStateChanged(state: Int, flags: Int) {
            update()
        }

        override fun onStreamsUpdated(accessibleStreams: Int, availableStreams: Int) {
            update()
        }

        override fun onStreamSessionsUpdated() {
            update()
        }

        override fun onLockedSessionsUpdated() {
            update()
        }

        // This view listens for onViewLayoutChanged because the video blur set at the end of
        // update() depends on the view layout.
        override fun onViewLayoutChanged(enabled: Boolean) {
            update()
        }
    }

    private fun update() {
        // Only clients in SessionController.JOINED_CLIENT_STATES are considered. If none is
        // returned, nothing changes and the children keep the visibility and icon they last had.
        val jniClient = JniMeetingClient.Instance.get(SessionController.JOINED_CLIENT_STATES)
        if(jniClient != null) {
            when (jniClient.state) {
                JniMeetingClient.STATE_ACTIVE -> {
                    when (jniClient.jniVideoController.state) {
                        JniVideoController.STATE_ACTIVE -> {
                            // When the stream has live video, the video is shown, the picture is
                            // hidden and the caption shows only with decoration. Without video,
                            // the picture and caption take its place, again only with decoration.
                            if (jniClient.jniVideoController.isStreamAvailable(stream)) {
                                viewsAnimator.Sequence()
                                        .animateVisibility(videoView, View.VISIBLE, 0, 250)
                                        .animateVisibility(pictureView, View.GONE, 0, 250)
                                        .animateVisibility(captionView, when (decoration) {
                                            true -> View.VISIBLE
                                            false -> View.GONE
                                        }, 0, 250)
                                        .startAnimation()
                            } else {
                                viewsAnimator.Sequence()
                                        .animateVisibility(videoView, View.GONE, 0, 250)
                                        .animateVisibility(pictureView, when (decoration) {
                                            true -> View.VISIBLE
                                            false -> View.GONE
                                        }, 0, 250)
                                        .animateVisibility(captionView, when (decoration) {
                                            true -> View.VISIBLE
                                            false -> View.GONE
                                        }, 0, 250)
                                        .startAnimation()
                            }
                        }
                        // Each of these known states hides everything. A state not listed here
                        // triggers Assert.ASSERT() and then hides everything as well.
                        JniVideoController.STATE_INACTIVE, JniVideoController.STATE_NOT_ALLOWED_BY_SUBSCRIPTION, JniVideoController.STATE_NOT_ALLOWED_BY_BRIDGE, JniVideoController.STATE_NOT_ENABLED -> {
                            resetViewsVisibility(this)
                        }
                        else -> {
                            Assert.ASSERT()
                            resetViewsVisibility(this)
                        }
                    }
                }
                // A client on hold shows no video, only the picture and caption when decoration is
                // on, the same as a stream without video.
                JniMeetingClient.STATE_ON_HOLD -> {
                    viewsAnimator.Sequence()
                            .animateVisibility(videoView, View.GONE, 0, 250)
                            .animateVisibility(pictureView, when (decoration) {
                                true -> View.VISIBLE
                                false -> View.GONE
                            }, 0, 250)
                            .animateVisibility(captionView, when (decoration) {
                                true -> View.VISIBLE
                                false -> View.GONE
                            }, 0, 250)
                            .startAnimation()
                }
                else -> {
                    resetViewsVisibility(this)
                }
            }

            this.pictureView.run {
                this.defaultImgResId = run {
                    // VoIP audio is checked before PSTN, so an attendee with both gets the VoIP
                    // icon. If there is no attendee for the stream, both checks fail and the plain
                    // user icon is used. This runs for every joined client state, even when the
                    // picture is hidden.
                    if(jniClient.jniVideoController.getStreamAttendee(stream)?.hasVoipAudioMediaType() == true) {
                        R.drawable.ic_video_voip
                    } else if(jniClient.jniVideoController.getStreamAttendee(stream)?.hasPstnAudioMediaType() == true) {
                        R.drawable.ic_video_pstn
                    } else {
                        R.drawable.ic_video_user
                    }
                }
            }

            this.videoView.run {
                // The video is blurred only while the controller's view layout is
                // VIEW_LAYOUT_ACTIVE_SPEAKER, and unblurred for any other layout.
                blurEnabled =  (jniClient.jniVideoController.viewLayout == JniVideoController.VIEW_LAYOUT_ACTIVE_SPEAKER)
            }
        }
    }
}
