/*
 * Saved state base for views that hands the superclass state to AbsSavedState, putting EMPTY_STATE
 * in place of null, which the AbsSavedState constructor refuses.
 */
package com.telvovia.commonlib.ui.views;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;

/**
 * The base of the views' saved states: keeps the state of the view's superclass, and reads it back
 * with the view's class loader.
 */
public abstract class AbsViewSavedState extends AbsSavedState {

    protected AbsViewSavedState(Parcelable superState) {
        super((superState != null) ? superState : EMPTY_STATE);
    }

    protected AbsViewSavedState(Parcel source, ClassLoader loader) {
        super(source, loader);
    }
}
