/*
 * Draws a three-quarter arc in the largest centred square inside the padding and advances it on
 * every frame. onDraw calls updateProgress and then asks for the next frame with
 * postInvalidateOnAnimation, so the arc keeps turning while the view draws and has room. The speed
 * is therefore in degrees per drawn frame, not per second.
 */
package com.telvovia.commonlib.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * An endless progress: an arc turning round the centre of the view.
 */
public class CircularProgressView extends View {

    private final ArcShape mArcShape = new ArcShape();

    public CircularProgressView(Context context) {
        super(context);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int width = getWidth() - getPaddingLeft() - getPaddingRight();
        final int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Example: 200x100 inside the padding gives a 100 square, shifted 50 to the right.
        final int size = Math.min(width, height);
        // With no room nothing is drawn and no further frame is requested, so the turning stops
        // until the view is invalidated again.
        if (size > 0) {
            final int x = getPaddingLeft() + (width - size) / 2;
            final int y = getPaddingTop() + (height - size) / 2;
            mArcShape.updateProgress();
            mArcShape.mDrawable.setBounds(x, y, x + size, y + size);
            mArcShape.mDrawable.draw(canvas);
            postInvalidateOnAnimation();
        }
    }

    /**
     * The turning arc; each updateProgress turns it on by the rotation speed, in degrees.
     */
    public static class ArcShape {
        public final ArcDrawable mDrawable = new ArcDrawable();
        /**
         * Degrees added per call; the default is 1.
         */
        private int mRotationSpeed = 1;

        public void setRotationSpeed(int rotationSpeed) {
            mRotationSpeed = rotationSpeed;
        }

        public void updateProgress() {
            // The remainder keeps the angle under 360: at 357 with speed 7 it becomes 4; a
            // negative speed gives negative angles above -360.
            mDrawable.mStartAngle = (mDrawable.mStartAngle + mRotationSpeed) % 360;
            // Tells the drawable's callback, if one is set; the view's own redraw comes from
            // postInvalidateOnAnimation.
            mDrawable.invalidateSelf();
        }
    }

    /**
     * Three quarters of a circle inside its bounds, drawn with its paint's stroke.
     */
    public static class ArcDrawable extends Drawable {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF mRect = new RectF();
        /**
         * -1 follows the Drawable rule for having no intrinsic size.
         */
        private int mIntrinsicWidth = -1;
        private int mIntrinsicHeight = -1;
        /**
         * Package-private so ArcShape can advance it; in drawArc degrees, 0 at three o'clock and
         * increasing clockwise.
         */
        float mStartAngle = 0;

        ArcDrawable() {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
        }

        public Paint getPaint() {
            return mPaint;
        }

        @Override
        public int getIntrinsicWidth() {
            return mIntrinsicWidth;
        }

        public void setIntrinsicWidth(int intrinsicWidth) {
            mIntrinsicWidth = intrinsicWidth;
        }

        @Override
        public int getIntrinsicHeight() {
            return mIntrinsicHeight;
        }

        public void setIntrinsicHeight(int intrinsicHeight) {
            mIntrinsicHeight = intrinsicHeight;
        }

        @Override
        public void draw(Canvas canvas) {
            // Inset by half the stroke so the stroke stays inside the bounds: an 8 stroke on a
            // 0..100 square draws on 4..96.
            final float inset = mPaint.getStrokeWidth() / 2f;
            mRect.set(getBounds());
            mRect.inset(inset, inset);
            // A 270 degree sweep, not joined to the centre.
            canvas.drawArc(mRect, mStartAngle, 270f, false, mPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            mPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Translucent because the stroked arc leaves most of its bounds uncovered.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
