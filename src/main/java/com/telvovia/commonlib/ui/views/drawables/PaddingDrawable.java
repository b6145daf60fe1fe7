/*
 * Base class for drawables that draw inside their bounds less a padding. It keeps the padding,
 * derives the content rectangle from getBounds, and calls the onContentBoundsChange hook whenever
 * the bounds or the padding change.
 */
package com.telvovia.commonlib.ui.views.drawables;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A drawable that draws inside its bounds less a padding.
 */
public abstract class PaddingDrawable extends Drawable {

    private final Rect mPadding = new Rect();
    /**
     * getContentBounds refills and returns this same rect on every call, so a returned value
     * changes on the next call.
     */
    private final Rect mContentBounds = new Rect();

    public void setPadding(int left, int top, int right, int bottom) {
        // Setting the same padding again does nothing, which avoids a recompute and a redraw.
        if ((mPadding.left != left) || (mPadding.top != top) || (mPadding.right != right) || (mPadding.bottom != bottom)) {
            mPadding.set(left, top, right, bottom);
            onContentBoundsChange(getContentBounds());
            invalidateSelf();
        }
    }

    /**
     * The bounds less the padding; empty when the padding takes the whole bounds.
     */
    protected Rect getContentBounds() {
        final Rect bounds = getBounds();
        mContentBounds.set(bounds.left + mPadding.left, bounds.top + mPadding.top,
                bounds.right - mPadding.right, bounds.bottom - mPadding.bottom);
        // For example, bounds 0,0,10,10 with left and right padding of 6 give left 6 and right 4,
        // an inverted rect that is zeroed instead.
        if (mContentBounds.isEmpty()) {
            mContentBounds.setEmpty();
        }
        return mContentBounds;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        onContentBoundsChange(getContentBounds());
    }

    /**
     * The hook receives the shared content rect. It runs on every bounds change and on every
     * padding change.
     */
    protected void onContentBoundsChange(Rect contentBounds) {
    }
}
