/*
 * Fills a padded area with a bitmap through a BitmapShader, scaled to cover the area and centred,
 * and optionally clipped to a circle. PaddingDrawable calls onContentBoundsChange whenever the
 * bounds or the padding change, and the shader matrix is recomputed there. draw therefore only
 * paints a rectangle or a circle with the shader paint.
 */
package com.telvovia.commonlib.ui.views.drawables;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;

/**
 * Draws the bitmap over its content bounds, centred and cropped to fill them; a round one is cut to
 * the circle in the middle. It has no intrinsic size, so an image view gives it all its room.
 */
public class BitmapDrawable extends PaddingDrawable {

    private final Bitmap mBitmap;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final BitmapShader mShader;
    private final Matrix mMatrix = new Matrix();
    /**
     * Switching this only triggers a redraw, since the shader matrix does not depend on it.
     */
    private boolean mIsRound = false;

    public BitmapDrawable(Bitmap bitmap) {
        mBitmap = bitmap;
        mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        mPaint.setShader(mShader);
    }

    public void setIsRound(boolean isRound) {
        if (mIsRound != isRound) {
            mIsRound = isRound;
            invalidateSelf();
        }
    }

    @Override
    protected void onContentBoundsChange(Rect contentBounds) {
        final int width = mBitmap.getWidth();
        final int height = mBitmap.getHeight();
        mMatrix.reset();
        // With an empty bitmap or an empty area, the matrix stays at the identity left by reset.
        if ((width > 0) && (height > 0) && !contentBounds.isEmpty()) {
            // Taking the larger ratio makes the bitmap cover both sides, and the overflow is
            // centred. For example, a 200x100 bitmap in a 100x100 area gives scale 1 and an x
            // offset of (100 - 200) / 2 = -50, which crops 50 px on each side.
            final float scale = Math.max((float) contentBounds.width() / width, (float) contentBounds.height() / height);
            mMatrix.setScale(scale, scale);
            mMatrix.postTranslate(contentBounds.left + (contentBounds.width() - width * scale) / 2f,
                    contentBounds.top + (contentBounds.height() - height * scale) / 2f);
        }
        // Shader coordinates are canvas coordinates, which is why the translation includes the
        // content's left and top.
        mShader.setLocalMatrix(mMatrix);
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getContentBounds();
        if (bounds.isEmpty()) {
            return;
        }
        if (mIsRound) {
            // The radius is half the shorter side, so a non-square area shows a disc from the
            // middle of the bitmap.
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), Math.min(bounds.width(), bounds.height()) / 2f, mPaint);
        } else {
            canvas.drawRect(bounds, mPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
