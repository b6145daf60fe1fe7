// Stand-in for the native meeting engine's screen sharing view (the engine itself is not here).
package com.telvovia.meetingclient.jni.views.screensharing;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Keeps the scale settings and the user's zoom and draws no picture; the snapshot texture is taken
 * as the size of the view.
 */
public class JniScreenSharingView extends View {
    private static final float MAX_EXTRA_ZOOM = 4f;

    private int scaleMode;
    private boolean extraScaleEnabled;

    public JniScreenSharingView(Context context) {
        super(context);
    }

    public int getScaleMode() {
        return scaleMode;
    }

    public void setScaleMode(int scaleMode, boolean animate) {
        this.scaleMode = scaleMode;
    }

    /**
     * Shows the snapshot as the scale mode says, dropping the user's zoom.
     */
    public void applyScaleMode(boolean animate) {
        setScaleX(1f);
        setScaleY(1f);
    }

    public boolean isExtraScaleEnabled() {
        return extraScaleEnabled;
    }

    // With extra scale the user may zoom in beyond the scale mode
    public void setIsExtraScaleEnabled(boolean enabled, boolean animate) {
        extraScaleEnabled = enabled;
        if (!enabled) {
            applyScaleMode(animate);
        }
    }

    /**
     * Returns the point of the snapshot under the view point (x, y), both ints in one long: x in
     * the high 32 bits, y in the low ones.
     */
    public long translatePointToSnapshotTextureCoordinates(int x, int y) {
        float pivotX = getPivotX();
        float pivotY = getPivotY();
        int tx = (int) (pivotX + (x - pivotX) / getScaleX());
        int ty = (int) (pivotY + (y - pivotY) / getScaleY());
        return ((long) tx << 32) | (ty & 0xFFFFFFFFL);
    }

    /**
     * Zooms the bound view with a pinch of the touches another view receives.
     */
    public static class TouchEventsProxy {
        private JniScreenSharingView screenSharingView;
        private final ScaleGestureDetector detector;

        public TouchEventsProxy(Context context) {
            detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    if (screenSharingView == null || !screenSharingView.extraScaleEnabled) {
                        return false;
                    }
                    float scale = Math.max(1f, Math.min(MAX_EXTRA_ZOOM, screenSharingView.getScaleX() * detector.getScaleFactor()));
                    screenSharingView.setScaleX(scale);
                    screenSharingView.setScaleY(scale);
                    return true;
                }
            });
        }

        public void bindScreenSharingView(JniScreenSharingView screenSharingView) {
            this.screenSharingView = screenSharingView;
        }

        public boolean onTouchEvent(MotionEvent event) {
            return screenSharingView != null && detector.onTouchEvent(event);
        }
    }
}
