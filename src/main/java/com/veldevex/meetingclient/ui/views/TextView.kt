/*
 * Applies app defaults to the library text view. When the layout gives no fontPath, a fixed font
 * asset path is set. Drawable auto-scaling follows the autoScale attribute and stays enabled
 * unless it is set to false.
 */
package com.veldevex.meetingclient.ui.views

import android.content.Context
import android.util.AttributeSet
import com.veldevex.meetingclient.R
import com.telvovia.commonlib.ui.views.ExtendedTextView
import com.telvovia.commonlib.utils.ResourcesUtils
import com.telvovia.commonlib.utils.TextUtils

open class TextView : ExtendedTextView {
    constructor(context: Context) : super(context) {
        init(null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs)
    }

    private fun init(attrs: AttributeSet?) {
        val fontFamilyPath = ResourcesUtils.getStringFromAttributes(context, attrs, R.styleable.ExtendedTextView, R.styleable.ExtendedTextView_fontPath)
        val autoScale = ResourcesUtils.getBooleanFromAttributes(context, attrs, R.styleable.ExtendedTextView, R.styleable.ExtendedTextView_autoScale, true)

        // The path is written only when the attribute is empty, so any layout-given path is left
        // untouched here.
        if (TextUtils.isEmpty(fontFamilyPath)) {
            this.fontFamilyPath = "fonts/neue_haas_unica_normal"
        }

        isDrawablesAutoScaleEnabled = autoScale
    }
}
