/*
 * EditText that loads its font through ExtendedTextView's shared cache and shows clickable icons
 * through TextViewIconsLayout. The icons are rebuilt on every text or focus change: updateIcons
 * gives doUpdateIcons an empty list for a subclass to fill and hands the result, with the auto
 * scale flag, to the layout. Touches go to the layout first, and a touch on an icon reaches
 * onIconClick with its id.
 */
package com.telvovia.commonlib.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.telvovia.commonlib.R;
import com.telvovia.commonlib.utils.TextUtils;

import java.util.ArrayList;

/**
 * An edit text with a font loaded from the assets and clickable icons beside the text, which a
 * subclass picks again whenever the text or the focus changes.
 */
public class ExtendedEditText extends EditText {

    private String mFontFamilyPath;
    private boolean mDrawablesAutoScaleEnabled = false;
    private TextViewIconsLayout mIconsLayout;

    public ExtendedEditText(Context context) {
        super(context);
        init(null);
    }

    public ExtendedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ExtendedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // The superclass constructor runs before this, and any text change it makes reaches
        // updateIcons while this field is still null, which is why updateIcons returns early in
        // that case.
        mIconsLayout = new TextViewIconsLayout(this, this::onIconClick);
        final TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.ExtendedEditText);
        final String fontFamilyPath = array.getString(R.styleable.ExtendedEditText_fontPath);
        // Read into the field directly rather than through the setter, so the icons are built only
        // once, at the end of init.
        mDrawablesAutoScaleEnabled = array.getBoolean(R.styleable.ExtendedEditText_autoScale, false);
        array.recycle();
        // A missing or empty path keeps the style's typeface.
        if (!TextUtils.isEmpty(fontFamilyPath)) {
            setFontFamilyPath(fontFamilyPath);
        }
        // First real build of the icons, since change callbacks during the superclass constructor
        // returned early.
        updateIcons();
    }

    public String getFontFamilyPath() {
        return mFontFamilyPath;
    }

    public void setFontFamilyPath(String fontFamilyPath) {
        mFontFamilyPath = fontFamilyPath;
        // The path is stored even when the font fails to load; the current typeface then stays.
        final Typeface typeface = TextUtils.isEmpty(fontFamilyPath) ? null : ExtendedTextView.loadTypeface(getContext(), fontFamilyPath);
        if (typeface != null) {
            setTypeface(typeface);
        }
    }

    public boolean isDrawablesAutoScaleEnabled() {
        return mDrawablesAutoScaleEnabled;
    }

    /**
     * With auto scale the icons are as high as a line of text, else of their intrinsic size.
     */
    public void setDrawablesAutoScaleEnabled(boolean enabled) {
        // The icons are rebuilt only on a real change.
        if (mDrawablesAutoScaleEnabled != enabled) {
            mDrawablesAutoScaleEnabled = enabled;
            updateIcons();
        }
    }

    protected void updateIcons() {
        if (mIconsLayout == null) {
            return;
        }
        final ArrayList<TextViewIconsLayout.Icon> icons = new ArrayList<>();
        doUpdateIcons(icons);
        mIconsLayout.setIcons(icons, mDrawablesAutoScaleEnabled);
    }

    /**
     * Adds the icons to show now.
     */
    protected void doUpdateIcons(ArrayList<TextViewIconsLayout.Icon> icons) {
    }

    /**
     * Does nothing by default; a subclass reacts to clicks on the icons it added.
     */
    protected void onIconClick(int iconId) {
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateIcons();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateIcons();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch the layout takes is consumed here and never reaches the text, so it does not
        // move the cursor.
        if ((mIconsLayout != null) && mIconsLayout.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }
}
