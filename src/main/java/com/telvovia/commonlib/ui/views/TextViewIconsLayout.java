/*
 * Lays out clickable icons in the start and end compound-drawable slots of a TextView and turns
 * touches on them into click callbacks. setIcons sorts the icons by position into two
 * IconsDrawable rows. It sizes each row from its icons' bounds and installs the rows, keeping the
 * view's top and bottom drawables. The owner must forward the view's touch events to onTouchEvent.
 * ACTION_DOWN stores the icon under the finger in mPressedIcon, and ACTION_UP reports a click only
 * when the same icon is still under it. Hit testing measures from each row's outer edge and
 * mirrors the sides for right-to-left layouts.
 */
package com.telvovia.commonlib.ui.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts icons in a row before the text (position 0) or after it (position 1), in the places of the
 * start and end compound drawables, and tells which icon was clicked.
 */
public class TextViewIconsLayout {

    /**
     * The id is what the listener receives. Position 0 puts the icon in the start row, and any
     * other value puts it in the end row.
     */
    public static class Icon {
        public final int id;
        public final int position;
        public final Drawable drawable;

        public Icon(int id, int position, Drawable drawable) {
            this.id = id;
            this.position = position;
            this.drawable = drawable;
        }
    }

    public interface Listener {
        void onIconClick(int iconId);
    }

    private final TextView mView;
    private final Listener mListener;
    /**
     * Both rows live as long as this object. setIcons clears and refills their lists, so the same
     * two drawable instances are handed to the view each time.
     */
    private final IconsDrawable mStartIcons = new IconsDrawable();
    private final IconsDrawable mEndIcons = new IconsDrawable();
    /**
     * The icon under the finger at ACTION_DOWN. It is null when the gesture did not start on an
     * icon, and it is cleared on ACTION_UP and ACTION_CANCEL.
     */
    private Icon mPressedIcon;

    public TextViewIconsLayout(TextView view, Listener listener) {
        mView = view;
        mListener = listener;
    }

    /**
     * Null entries and icons without a drawable are skipped. Each remaining drawable goes through
     * ExtendedTextView.scaleDrawable with autoScale before it is added to its row.
     */
    public void setIcons(List<Icon> icons, boolean autoScale) {
        mStartIcons.mIcons.clear();
        mEndIcons.mIcons.clear();
        for (Icon icon : icons) {
            if ((icon != null) && (icon.drawable != null)) {
                ExtendedTextView.scaleDrawable(mView, autoScale, icon.drawable);
                ((icon.position == 0) ? mStartIcons : mEndIcons).mIcons.add(icon);
            }
        }
        // Bounds are set only after all icons are added, because the row's intrinsic size is
        // computed from the icons' own bounds. For example, icons 24 and 32 wide and 24 and 20
        // tall give a row of 56 by 24.
        mStartIcons.setBounds(0, 0, mStartIcons.getIntrinsicWidth(), mStartIcons.getIntrinsicHeight());
        mEndIcons.setBounds(0, 0, mEndIcons.getIntrinsicWidth(), mEndIcons.getIntrinsicHeight());
        // Indexes 1 and 3 are the top and bottom drawables, which are passed back unchanged.
        final Drawable[] drawables = mView.getCompoundDrawablesRelative();
        // An empty row becomes null, so the view reserves no space for it.
        mView.setCompoundDrawablesRelative(mStartIcons.mIcons.isEmpty() ? null : mStartIcons, drawables[1],
                mEndIcons.mIcons.isEmpty() ? null : mEndIcons, drawables[3]);
        mView.invalidate();
    }

    /**
     * True when the event belongs to an icon: a click is a press and a release on the same icon.
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPressedIcon = findIcon(event.getX());
                // The gesture is claimed only when it starts on an icon. Otherwise every later
                // event of that gesture also returns false.
                return mPressedIcon != null;
            case MotionEvent.ACTION_MOVE:
                // Moves are claimed for the whole gesture even after the finger leaves the icon.
                // Only the release position decides whether the gesture is a click.
                return mPressedIcon != null;
            case MotionEvent.ACTION_UP: {
                final Icon pressed = mPressedIcon;
                // The press is cleared before the listener runs, so the state is reset whatever
                // the callback does.
                mPressedIcon = null;
                // This is an identity check: releasing over a different icon or over the text
                // reports nothing.
                if ((pressed != null) && (findIcon(event.getX()) == pressed)) {
                    mListener.onIconClick(pressed.id);
                }
                return pressed != null;
            }
            case MotionEvent.ACTION_CANCEL: {
                final Icon pressed = mPressedIcon;
                mPressedIcon = null;
                return pressed != null;
            }
            default:
                return false;
        }
    }

    /**
     * Only x is tested. In LTR the start row sits after the left padding and is counted from the
     * left, while the end row is counted leftward from the right padding. RTL swaps the sides. For
     * example, in LTR with width 300, paddingRight 10 and x 280, the end row gets distance 10 from
     * its right edge, which hits its last icon when that icon is wider than 10.
     */
    private Icon findIcon(float x) {
        final boolean rtl = mView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        final Icon icon = mStartIcons.findIcon(rtl ? (mView.getWidth() - mView.getPaddingRight() - x) : (x - mView.getPaddingLeft()), rtl);
        return (icon != null) ? icon : mEndIcons.findIcon(rtl ? (x - mView.getPaddingLeft()) : (mView.getWidth() - mView.getPaddingRight() - x), !rtl);
    }

    /**
     * The icons side by side, left to right in the order of the list.
     */
    private static class IconsDrawable extends Drawable {
        /**
         * Filled directly by setIcons. The list order is the left-to-right drawing order.
         */
        final List<Icon> mIcons = new ArrayList<>();

        /**
         * The icon at the distance from the outer edge of the row.
         */
        Icon findIcon(float distance, boolean fromRight) {
            // Walks the icons from the outer edge, last to first when fromRight is set, and adds
            // up their widths into half-open ranges [edge, next). For example, widths 24 and 32
            // from the left give icon 0 for 0 up to 24 and icon 1 for 24 up to 56. Any other
            // distance, including a negative one, gives null.
            float edge = 0;
            for (int i = 0; i < mIcons.size(); i++) {
                final Icon icon = mIcons.get(fromRight ? (mIcons.size() - 1 - i) : i);
                final float next = edge + icon.drawable.getBounds().width();
                if ((distance >= edge) && (distance < next)) {
                    return icon;
                }
                edge = next;
            }
            return null;
        }

        @Override
        public void draw(Canvas canvas) {
            // Icons are vertically centred in the row; a row 24 high and an icon 20 high give an
            // offset of 2. Saving and restoring the canvas undoes each translate before the next
            // icon is drawn.
            final int height = getBounds().height();
            int left = getBounds().left;
            for (Icon icon : mIcons) {
                final int save = canvas.save();
                canvas.translate(left, getBounds().top + (height - icon.drawable.getBounds().height()) / 2f);
                icon.drawable.draw(canvas);
                canvas.restoreToCount(save);
                left += icon.drawable.getBounds().width();
            }
        }

        @Override
        public int getIntrinsicWidth() {
            // The sum of the icons' bound widths, which setIcons uses as the row width.
            int width = 0;
            for (Icon icon : mIcons) {
                width += icon.drawable.getBounds().width();
            }
            return width;
        }

        @Override
        public int getIntrinsicHeight() {
            // The tallest icon's bound height, which setIcons uses as the row height.
            int height = 0;
            for (Icon icon : mIcons) {
                height = Math.max(height, icon.drawable.getBounds().height());
            }
            return height;
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
