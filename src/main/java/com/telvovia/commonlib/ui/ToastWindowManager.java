/*
 * Adds toast views straight to their context's window manager and removes them after their
 * duration. showToast first evicts the oldest toasts to make room, then adds the view and posts a
 * timed hide. Every way out (timeout, hideToasts, eviction) goes through hideToast, which acts
 * only while the toast is still listed, so a view is never removed twice. The shown list and the
 * handler's posted hides are the shared state, and the hides run on the main looper.
 */
package com.telvovia.commonlib.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows toast views in their activity's window, each for its duration. At most "stack" toasts are
 * shown at once: a new one hides the oldest beyond that.
 */
public class ToastWindowManager {
    private static ToastWindowManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept in showing order: index 0 is the oldest, the one eviction removes first.
     */
    private final List<Params> shownToasts = new ArrayList<>();

    public static synchronized ToastWindowManager getInstance() {
        if (instance == null) {
            instance = new ToastWindowManager();
        }
        return instance;
    }

    public static class Params {
        private View view;
        /**
         * Maximum number of toasts allowed on screen together with this one; values below 1 count
         * as 1.
         */
        private int stack = 1;
        private View.OnClickListener onClickListener;
        private int gravity;
        private int animationStyleResId;
        private long duration;
        /**
         * Each Params owns its runnable, so removeCallbacks cancels only this toast's timer and
         * leaves the others running.
         */
        private final Runnable hideRunnable = () -> getInstance().hideToast(this);
    }

    public static class Builder {
        private final Params params = new Params();

        public Builder setView(View view) {
            params.view = view;
            return this;
        }

        public Builder setStack(int stack) {
            params.stack = stack;
            return this;
        }

        public Builder setOnClickListener(View.OnClickListener onClickListener) {
            params.onClickListener = onClickListener;
            return this;
        }

        public Builder setGravity(int gravity) {
            params.gravity = gravity;
            return this;
        }

        public Builder setAnimationStyleResId(int animationStyleResId) {
            params.animationStyleResId = animationStyleResId;
            return this;
        }

        public Builder setDuration(long duration) {
            params.duration = duration;
            return this;
        }

        public Params build() {
            // Returns the same Params object on every call, so one builder describes one toast.
            return params;
        }
    }

    public void showToast(Params params) {
        // The limit comes from the new toast alone. Example: three toasts shown and stack 2, the
        // loop hides two (3 to 2, then 2 to 1), and the new one makes two again.
        while (shownToasts.size() >= Math.max(params.stack, 1)) {
            hideToast(shownToasts.get(0));
        }
        // Full width and content height; the window takes no focus and lets touches outside it
        // reach the windows behind.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = params.gravity;
        layoutParams.windowAnimations = params.animationStyleResId;
        // Set before the view is added; a null listener clears any earlier one.
        params.view.setOnClickListener(params.onClickListener);
        getWindowManager(params.view).addView(params.view, layoutParams);
        shownToasts.add(params);
        // The timer starts once the view is in the window; a duration of zero or less hides it as
        // soon as the main looper reaches the message.
        handler.postDelayed(params.hideRunnable, params.duration);
    }

    public boolean isToastShown(View view) {
        return find(view) != null;
    }

    /**
     * Restarts the full duration from now; a view not currently shown is ignored.
     */
    public void resetToastTimeout(View view) {
        Params params = find(view);
        if (params != null) {
            handler.removeCallbacks(params.hideRunnable);
            handler.postDelayed(params.hideRunnable, params.duration);
        }
    }

    public void hideToasts() {
        // View.class matches every toast, so all are hidden.
        hideToasts(View.class);
    }

    public void hideToasts(Class<? extends View> viewClass) {
        // Iterates a copy because hideToast removes entries from shownToasts.
        for (Params params : new ArrayList<>(shownToasts)) {
            if (viewClass.isInstance(params.view)) {
                hideToast(params);
            }
        }
    }

    private void hideToast(Params params) {
        // remove returns false for a toast already hidden, so a late timeout or a second hide does
        // nothing.
        if (shownToasts.remove(params)) {
            handler.removeCallbacks(params.hideRunnable);
            getWindowManager(params.view).removeView(params.view);
        }
    }

    private Params find(View view) {
        for (Params params : shownToasts) {
            if (params.view == view) {
                return params;
            }
        }
        return null;
    }

    private static WindowManager getWindowManager(View view) {
        // The window manager of the view's own context, the same one used both to add and to
        // remove the view.
        return (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
    }
}
