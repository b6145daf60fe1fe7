/*
 * Gives the view focus, then asks the input method manager to show the soft keyboard for it.
 * SHOW_IMPLICIT marks the request as one the user did not make explicitly.
 */
package com.telvovia.commonlib.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class KeyboardUtils {

    private KeyboardUtils() {
    }

    public static void showSoftKeyboard(View view) {
        view.requestFocus();
        final InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
