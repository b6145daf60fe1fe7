/*
 * TextView with a font from the assets and compound drawables that can be sized to a line of text.
 * Fonts come from a static cache shared with ExtendedEditText. Every way of setting compound
 * drawables ends in the overridden setCompoundDrawables, which sizes each one through
 * scaleDrawable before passing it on. Toggling auto scale or changing the text size sets the
 * current drawables again, so their bounds follow.
 */
package com.telvovia.commonlib.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.telvovia.commonlib.R;
import com.telvovia.commonlib.utils.Log;
import com.telvovia.commonlib.utils.TextUtils;

import java.util.HashMap;

/**
 * A text view with a font loaded from the assets and compound drawables that can follow the size
 * of the text.
 */
public class ExtendedTextView extends TextView {

    private static final Log.Logger LOGGER = new Log.Logger(ExtendedTextView.class);
    /**
     * Keyed by asset path and shared by all instances; access is guarded by locking the map
     * itself, and failed loads are not stored, so they are tried again next time.
     */
    private static final HashMap<String, Typeface> TYPEFACES = new HashMap<>();

    private String mFontFamilyPath;
    private boolean mDrawablesAutoScaleEnabled = false;

    public ExtendedTextView(Context context) {
        super(context);
        init(null);
    }

    public ExtendedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ExtendedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        final TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.ExtendedTextView);
        final String fontFamilyPath = array.getString(R.styleable.ExtendedTextView_fontPath);
        final boolean autoScale = array.getBoolean(R.styleable.ExtendedTextView_autoScale, false);
        array.recycle();
        if (!TextUtils.isEmpty(fontFamilyPath)) {
            setFontFamilyPath(fontFamilyPath);
        }
        // Drawables from the layout were sized during the superclass constructor with auto scale
        // off; going through the setter sizes them again when the attribute is true and does
        // nothing for false.
        setDrawablesAutoScaleEnabled(autoScale);
    }

    /**
     * A font of the assets, cached once loaded; one that cannot be loaded leaves the typeface as it
     * is.
     */
    static Typeface loadTypeface(Context context, String path) {
        synchronized (TYPEFACES) {
            // A cache hit returns the same Typeface object to every caller.
            Typeface typeface = TYPEFACES.get(path);
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), path);
                    TYPEFACES.put(path, typeface);
                } catch (RuntimeException e) {
                    LOGGER.e("Failed to load font " + path, e);
                }
            }
            return typeface;
        }
    }

    public String getFontFamilyPath() {
        return mFontFamilyPath;
    }

    public void setFontFamilyPath(String fontFamilyPath) {
        mFontFamilyPath = fontFamilyPath;
        // A missing path, an empty path or a failed load leaves the typeface as it is.
        final Typeface typeface = TextUtils.isEmpty(fontFamilyPath) ? null : loadTypeface(getContext(), fontFamilyPath);
        if (typeface != null) {
            setTypeface(typeface);
        }
    }

    public boolean isDrawablesAutoScaleEnabled() {
        return mDrawablesAutoScaleEnabled;
    }

    /**
     * With auto scale the compound drawables are as high as a line of text, else of their
     * intrinsic size.
     */
    public void setDrawablesAutoScaleEnabled(boolean enabled) {
        if (mDrawablesAutoScaleEnabled != enabled) {
            mDrawablesAutoScaleEnabled = enabled;
            final Drawable[] drawables = getCompoundDrawables();
            // Setting the same drawables again through the override re-sizes them for the new
            // mode.
            setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
        }
    }

    /**
     * The height in lines that setLines gave; -1 while the minimum and the maximum differ.
     */
    public int getLines() {
        // Example: setLines(3) sets both limits to 3 and gives 3; setMaxLines(3) alone leaves the
        // minimum different and gives -1.
        return (getMinLines() == getMaxLines()) ? getMaxLines() : -1;
    }

    /**
     * A size in whole units, as ResourcesUtils.getDimension gives it.
     */
    public void setTextSize(int unit, int size) {
        // Goes through the float override, so auto-scaled drawables follow the new size.
        setTextSize(unit, (float) size);
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // The line height changes with the text size, so the drawables are fitted again.
        if (mDrawablesAutoScaleEnabled) {
            final Drawable[] drawables = getCompoundDrawables();
            setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
        }
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        // Every drawable gets its bounds here, so callers can pass drawables without bounds;
        // setCompoundDrawables draws them at those bounds.
        scaleDrawable(this, mDrawablesAutoScaleEnabled, left);
        scaleDrawable(this, mDrawablesAutoScaleEnabled, top);
        scaleDrawable(this, mDrawablesAutoScaleEnabled, right);
        scaleDrawable(this, mDrawablesAutoScaleEnabled, bottom);
        super.setCompoundDrawables(left, top, right, bottom);
    }

    /**
     * Sets the bounds of the drawable: a line of the text high, its aspect ratio kept, with auto
     * scale; its intrinsic size without.
     */
    static void scaleDrawable(TextView view, boolean autoScale, Drawable drawable) {
        if (drawable == null) {
            return;
        }
        // A negative intrinsic size, such as -1 for none, counts as 0.
        int width = Math.max(0, drawable.getIntrinsicWidth());
        int height = Math.max(0, drawable.getIntrinsicHeight());
        // A drawable with no intrinsic height keeps its width and a height of 0.
        if (autoScale && (height > 0)) {
            final int size = view.getLineHeight();
            // Example: intrinsic 48x32 with line height 20 gives 48*20/32 = 30 wide and 20 high;
            // integer division rounds down.
            width = width * size / height;
            height = size;
        }
        drawable.setBounds(0, 0, width, height);
    }
}
