// Stand-in for the native meeting engine's video view (the engine itself is not here).
package com.telvovia.meetingclient.jni.views.video;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Keeps the stream it shows and the user's zoom, and draws no picture.
 */
public class JniVideoView extends View {
    private static final float MAX_ZOOM = 4f;

    private int stream = 1;
    private int scaleMode;
    private boolean blurEnabled;
    private boolean renderingSuspended;

    public JniVideoView(Context context) {
        super(context);
    }

    public int getStream() {
        return stream;
    }

    public void setStream(int stream) {
        this.stream = stream;
    }

    public int getScaleMode() {
        return scaleMode;
    }

    public void setScaleMode(int scaleMode, boolean animate) {
        this.scaleMode = scaleMode;
    }

    /**
     * Shows the picture as the scale mode says, dropping the user's zoom.
     */
    public void applyScaleMode(boolean animate) {
        setScaleX(1f);
        setScaleY(1f);
    }

    public boolean getBlurEnabled() {
        return blurEnabled;
    }

    public void setBlurEnabled(boolean blurEnabled) {
        this.blurEnabled = blurEnabled;
    }

    public boolean isRenderingSuspended() {
        return renderingSuspended;
    }

    public void suspendRendering() {
        renderingSuspended = true;
    }

    public void resumeRendering() {
        renderingSuspended = false;
    }

    /**
     * Zooms the bound view with a pinch of the touches another view receives.
     */
    public static class TouchEventsProxy {
        private JniVideoView videoView;
        private final ScaleGestureDetector detector;

        public TouchEventsProxy(Context context) {
            detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    if (videoView == null) {
                        return false;
                    }
                    float scale = Math.max(1f, Math.min(MAX_ZOOM, videoView.getScaleX() * detector.getScaleFactor()));
                    videoView.setScaleX(scale);
                    videoView.setScaleY(scale);
                    return true;
                }
            });
        }

        public void bindVideoView(JniVideoView videoView) {
            this.videoView = videoView;
        }

        public boolean onTouchEvent(MotionEvent event) {
            return videoView != null && detector.onTouchEvent(event);
        }
    }
}
