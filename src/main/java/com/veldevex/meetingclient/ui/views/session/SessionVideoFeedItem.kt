/*
 * A ViewGroup tile for a scrollable video feed that stacks a video view, a picture view and a
 * caption view and chooses which of them show from the meeting client state, the video controller
 * state, the item's stream and its item state. Listeners registered while the tile is attached
 * call update on every client or video controller change. Each call either resets all three
 * children to GONE or hands them the stream and animates their visibility. Layout gives video and
 * picture the padded area and puts the caption in a bottom band, and a press draws a light
 * overlay.
 */
package com.veldevex.meetingclient.ui.views.session

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.core.content.res.ResourcesCompat

import com.veldevex.meetingclient.R
import com.veldevex.meetingclient.session.SessionController
import com.telvovia.commonlib.ui.anim.ViewsAnimator
import com.telvovia.commonlib.utils.Assert
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniVideoController
import com.telvovia.meetingclient.jni.views.video.feed.JniVideoFeedItemsAspectRatioProvider
import com.telvovia.meetingclient.jni.views.video.feed.layouts.scrollable.JniVideoFeedItem

class SessionVideoFeedItem : ViewGroup, JniVideoFeedItem {

    private var orientation = 0
    /**
     * Stream handed to all three children while video is active; setVideoFeedItemStream re-runs
     * update only when the value changes.
     */
    private var stream: Int = JniVideoController.STREAM_PRIMARY
    /**
     * Item state read by update: 0 shows live video or the picture, 1 shows the picture at once, 2
     * suspends the children, and any other value asserts.
     */
    private var state: Int = 0

    private val viewsAnimator = ViewsAnimator()

    private lateinit var videoView : SessionVideoFeedVideoView
    private lateinit var pictureView : SessionVideoFeedItemPictureView
    private lateinit var captionView : SessionVideoFeedItemCaptionView

    /**
     * Set by touch events and read by onDrawForeground to draw the pressed overlay.
     */
    private var isTouched = false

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
     * All children start GONE, so nothing shows until update picks a visibility set. The add order
     * stacks the caption above the picture and the picture above the video.
     */
    private fun init(attrs: AttributeSet?) {
        videoView = SessionVideoFeedVideoView(context).apply {
            visibility = View.GONE
        }

        pictureView = SessionVideoFeedItemPictureView(context).apply {
            visibility = View.GONE
        }

        captionView = SessionVideoFeedItemCaptionView(context).apply {
            visibility = View.GONE
        }

        addView(videoView)
        addView(pictureView)
        addView(captionView)

        // A ViewGroup skips its own drawing by default, so this keeps onDrawForeground and the
        // pressed overlay running.
        setWillNotDraw(false)

        update()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Clears a press cut off by an earlier detach so the overlay does not stay on screen.
        isTouched = false
        JniMeetingClient.Instance.addListener(jniMeetingClientListener)
        JniMeetingClient.Instance.addVideoControllerListener(jniVideoControllerListener)
        // Listeners are only registered while attached, so this catches up on changes missed while
        // detached.
        update()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        JniMeetingClient.Instance.removeListener(jniMeetingClientListener)
        JniMeetingClient.Instance.removeVideoControllerListener(jniVideoControllerListener)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when(event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                isTouched = true
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_OUTSIDE -> {
                isTouched = false
                invalidate()
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * Only the caption is measured here: exact width and unbounded height give its natural
     * single-line height, which onLayout reads.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        captionView.measure(
                MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
    }

    /**
     * The caption band is 4/3 of the caption's measured height with integer division, so 30 px
     * gives 40 and 31 gives 41. In a wide item, such as 400 by 300, that has caption text, the
     * picture ends 40 px above the bottom and the caption fills the band. Otherwise the picture
     * fills the whole area and the caption overlaps its bottom band.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left - paddingLeft - paddingRight
        val height = bottom - top - paddingTop - paddingBottom

        val l = paddingLeft
        val t = paddingTop
        val r = paddingLeft + width
        val b = paddingTop + height

        val captionHeight = captionView.measuredHeight

        videoView.layout(l, t, r, b)

        // In wide items with a caption the picture stops above the caption area
        if (r - l > b - t) {
            if (!captionView.text.isNullOrEmpty()) {
                val y = b - (captionHeight * 4) / 3
                pictureView.layout(l, t, r, y)
                captionView.layout(l, y, r, b)
            } else {
                pictureView.layout(l, t, r, b)
                captionView.layout(l, b - (captionHeight * 4) / 3, r, b)
            }
        } else {
            pictureView.layout(l, t, r, b)
            captionView.layout(l, b - (captionHeight * 4) / 3, r, b)
        }
    }

    override fun onDrawForeground(canvas: Canvas) {
        super.onDrawForeground(canvas)
        // Light overlay while the item is pressed
        if (isTouched) {
            // White at alpha 64 out of 255, drawn over the children as well.
            canvas.drawARGB(64, 255, 255, 255)
        }
    }

    override fun setVideoFeedOrientation(orientation: Int) {
        if (this.orientation != orientation) {
            this.orientation = orientation
            requestLayout()
        }
    }

    override fun setVideoFeedItemStream(stream: Int) {
        if (this.stream != stream) {
            this.stream = stream
            update()
        }
    }

    override fun setVideoFeedItemState(state: Int) {
        if (this.state != state) {
            this.state = state
            update()
        }
    }

    companion object {
        /**
         * Only orientation is used: 0 gives 0.75, 1 gives about 1.333, and any other value gives
         * NaN. Context, width and height are ignored.
         */
        val itemsAspectRatioProvider = object: JniVideoFeedItemsAspectRatioProvider {
            private val ASPECT_RATIO = 4f / 3

            override fun getVideoFeedItemsAspectRatio(context: Context?, orientation: Int, width: Int, height: Int): Float {
                return when (orientation) {
                    0 -> 1f / ASPECT_RATIO
                    1 -> ASPECT_RATIO
                    else -> Float.NaN
                }
            }
        }
    }

    /**
     * Zero timing values hide all three children at once.
     */
    private fun resetViewsVisibility(v: SessionVideoFeedItem) {
        v.viewsAnimator.Sequence()
                .animateVisibility(v.videoView, View.GONE, 0, 0)
                .animateVisibility(v.pictureView, View.GONE, 0, 0)
                .animateVisibility(v.captionView, View.GONE, 0, 0)
                .startAnimation()
    }

    /**
     * Stream 0 is passed in whenever video is off, so the children do not keep showing the last
     * stream.
     */
    private fun setViewsStream(v: SessionVideoFeedItem, stream: Int) {
        v.videoView.setStream(stream)
        v.pictureView.stream = stream
        v.captionView.stream = stream
    }

    private fun update() {
        // With no client in a joined state, update returns and leaves the children as they are.
        val jniClient = JniMeetingClient.Instance.get(SessionController.JOINED_CLIENT_STATES)
        if (jniClient == null) {
            return
        }

        when (jniClient.state) {
            // On hold, in any unlisted client state, or with video inactive, not allowed or not
            // enabled, the tile clears the stream, becomes transparent and hides every child.
            JniMeetingClient.STATE_ON_HOLD -> {
                setViewsStream(this, 0)
                setBackgroundResource(R.color.transparent)
                resetViewsVisibility(this)
            }
            JniMeetingClient.STATE_ACTIVE -> {
                when (jniClient.jniVideoController.state) {
                    JniVideoController.STATE_INACTIVE, JniVideoController.STATE_NOT_ALLOWED_BY_SUBSCRIPTION, JniVideoController.STATE_NOT_ALLOWED_BY_BRIDGE, JniVideoController.STATE_NOT_ENABLED -> {
                        setViewsStream(this, 0)
                        setBackgroundResource(R.color.transparent)
                        resetViewsVisibility(this)
                    }
                    JniVideoController.STATE_ACTIVE -> {
                        // The caption colour is reset to white on each active update.
                        setViewsStream(this, stream)
                        captionView.setTextColor(ResourcesCompat.getColor(resources, R.color.white, context.theme))

                        when (state) {
                            0 -> {
                                // Children are resumed first so that they refresh before they
                                // become visible.
                                videoView.resumeRendering()
                                pictureView.resumeUpdate()
                                captionView.resumeUpdate()

                                // When the stream is available, video fades in and the picture
                                // out; otherwise the picture stands in for the video. The caption
                                // shows in both cases.
                                if (jniClient.jniVideoController.isStreamAvailable(stream)) {
                                    viewsAnimator.Sequence()
                                            .animateVisibility(videoView, View.VISIBLE, 500, 250)
                                            .animateVisibility(pictureView, View.GONE, 500, 250)
                                            .animateVisibility(captionView, View.VISIBLE, 500, 250)
                                            .startAnimation()
                                } else {
                                    viewsAnimator.Sequence()
                                            .animateVisibility(videoView, View.GONE, 500, 250)
                                            .animateVisibility(pictureView, View.VISIBLE, 500, 250)
                                            .animateVisibility(captionView, View.VISIBLE, 500, 250)
                                            .startAnimation()
                                }
                            }
                            1 -> {
                                videoView.resumeRendering()
                                pictureView.resumeUpdate()
                                captionView.resumeUpdate()

                                // Zero timing values apply this at once: the picture shows and the
                                // caption is INVISIBLE, so it still gets laid out.
                                viewsAnimator.Sequence()
                                        .animateVisibility(videoView, View.GONE, 0, 0)
                                        .animateVisibility(pictureView, View.VISIBLE, 0, 0)
                                        .animateVisibility(captionView, View.INVISIBLE, 0, 0)
                                        .startAnimation()
                            }
                            2 -> {
                                // Rendering and updates stop, and the animator's sequence is ended
                                // without setting new visibilities.
                                videoView.suspendRendering()
                                pictureView.suspendUpdate()
                                captionView.suspendUpdate()

                                viewsAnimator.endAnimation()
                            }
                            else -> Assert.ASSERT()
                        }
                    }
                    else -> {
                        // Video controller states not listed above assert and then hide all
                        // children.
                        Assert.ASSERT()
                        resetViewsVisibility(this)
                    }
                }
            }
            else -> {
                setViewsStream(this, 0)
                setBackgroundResource(R.color.transparent)
                resetViewsVisibility(this)
            }
        }
    }

    /**
     * Creation, destruction and state changes of the client all re-run update, which re-reads the
     * joined client each time.
     */
    private val jniMeetingClientListener : JniMeetingClient.InstanceListener = object : JniMeetingClient.InstanceListenerImpl() {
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

    /**
     * Every video controller change, including stream and session updates, re-runs the same full
     * update.
     */
    private val jniVideoControllerListener : JniVideoController.Listener = object : JniVideoController.ListenerImpl() {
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
    }
}
