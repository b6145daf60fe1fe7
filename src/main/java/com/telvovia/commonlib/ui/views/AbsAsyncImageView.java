/*
 * Keeps a load state around a subclass's background loading: reloadImage stops a load in progress
 * and starts a new one, and the subclass reports back through setLoadedBitmap, which takes a
 * result only while in the loading state.
 */
package com.telvovia.commonlib.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view whose picture a subclass loads in the background.
 *
 * States: 0 nothing loaded, 1 loading, 2 loaded, 3 no picture came.
 */
public abstract class AbsAsyncImageView extends ImageView {

    private int mState = 0;

    public AbsAsyncImageView(Context context) {
        super(context);
    }

    public AbsAsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbsAsyncImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getState() {
        return mState;
    }

    /**
     * Drops a loading still running and starts again.
     */
    protected void reloadImage() {
        // Only a load still running is stopped.
        if (mState == 1) {
            doStopImageLoading();
        }
        // Set before the start, so a subclass that delivers its bitmap synchronously inside
        // doStartImageLoading has it accepted.
        mState = 1;
        doStartImageLoading();
    }

    /**
     * Called by the subclass with what its loading gave, null for nothing; a loading already
     * dropped gives nothing here.
     */
    protected void setLoadedBitmap(Bitmap bitmap) {
        // Outside the loading state a result is dropped, so only the first result after a start is
        // shown.
        if (mState != 1) {
            return;
        }
        mState = (bitmap != null) ? 2 : 3;
        // A null bitmap still goes through bitmapToDrawable, so the subclass decides what an empty
        // result shows.
        setImageDrawable(bitmapToDrawable(bitmap));
    }

    protected abstract Drawable bitmapToDrawable(Bitmap bitmap);

    protected abstract void doStartImageLoading();

    protected abstract void doStopImageLoading();
}
