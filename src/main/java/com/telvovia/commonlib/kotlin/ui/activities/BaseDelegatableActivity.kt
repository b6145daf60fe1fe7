/*
 * An abstract activity base that only adds a hook, returning no dialog by default, which
 * subclasses override to supply their own waiting dialog.
 */
package com.telvovia.commonlib.kotlin.ui.activities

import android.app.Dialog

import com.telvovia.commonlib.ui.activities.BaseActivity

/**
 * T is the activity's own type.
 */
abstract class BaseDelegatableActivity<T : BaseDelegatableActivity<T>> : BaseActivity() {

    /**
     * The dialog this activity shows while it waits; null leaves it without one.
     */
    open fun createCustomProgressDialog(text: CharSequence?): Dialog? {
        return null
    }
}
