/*
 * Reads typed values from view attributes and from resources, and renders any drawable resource to
 * a bitmap. Each *FromAttributes method obtains a TypedArray through readAttributes.
 * readAttributes runs a reader lambda and recycles the array in a finally block, so the array is
 * released even when reading throws. Every public call obtains its own array, so reading several
 * attributes this way costs one obtain and one recycle per value.
 */
package com.telvovia.commonlib.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * The *FromAttributes readers take a view's attributes, its styleable and the index within it,
 * and give the default when the attribute is not set.
 */
public final class ResourcesUtils {

    private ResourcesUtils() {
    }

    /**
     * Lets each public method supply only the single read it needs, while readAttributes handles
     * obtaining and recycling.
     */
    private interface AttributeReader<T> {
        T read(TypedArray array);
    }

    private static <T> T readAttributes(Context context, AttributeSet attrs, int[] styleable, AttributeReader<T> reader) {
        final TypedArray array = context.obtainStyledAttributes(attrs, styleable);
        try {
            return reader.read(array);
        } finally {
            array.recycle();
        }
    }

    public static String getStringFromAttributes(Context context, AttributeSet attrs, int[] styleable, int index) {
        // There is no default here: an absent attribute gives null.
        return readAttributes(context, attrs, styleable, array -> array.getString(index));
    }

    public static boolean getBooleanFromAttributes(Context context, AttributeSet attrs, int[] styleable, int index, boolean defaultValue) {
        return readAttributes(context, attrs, styleable, array -> array.getBoolean(index, defaultValue));
    }

    public static int getColorFromAttributes(Context context, AttributeSet attrs, int[] styleable, int index, int defaultValue) {
        return readAttributes(context, attrs, styleable, array -> array.getColor(index, defaultValue));
    }

    /**
     * In whole pixels.
     */
    public static int getDimensionFromAttributes(Context context, AttributeSet attrs, int[] styleable, int index, int defaultValue) {
        // getDimensionPixelSize rounds the value to whole pixels and gives at least 1 for a
        // nonzero size.
        return readAttributes(context, attrs, styleable, array -> array.getDimensionPixelSize(index, defaultValue));
    }

    public static int getResourceRefFromAttributes(Context context, AttributeSet attrs, int[] styleable, int index, int defaultValue) {
        // Gives the id of the resource the attribute refers to, or the default when the attribute
        // is not a reference.
        return readAttributes(context, attrs, styleable, array -> array.getResourceId(index, defaultValue));
    }

    /**
     * In whole pixels.
     */
    public static int getDimension(Context context, int resId) {
        return context.getResources().getDimensionPixelSize(resId);
    }

    /**
     * Any drawable resource; one that is not a bitmap is drawn at its intrinsic size.
     */
    public static Bitmap getBitmap(Context context, int resId) {
        final Drawable drawable = context.getDrawable(resId);
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            // The drawable's own bitmap is returned without a copy.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A drawable without an intrinsic size reports -1, for example a colour drawable, and is
        // then drawn at 1 by 1.
        final int width = Math.max(1, drawable.getIntrinsicWidth());
        final int height = Math.max(1, drawable.getIntrinsicHeight());
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }
}
