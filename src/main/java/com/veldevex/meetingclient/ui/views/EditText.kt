/*
 * Adds a clear-input icon and app defaults to the library edit text. init reads the font, icon,
 * auto-scale and clear-button attributes. doUpdateIcons puts the clear icon into the icon list
 * when its conditions hold. onIconClick empties the text when that icon's id comes back. Changing
 * showClearInputButton calls updateIcons so the list is rebuilt.
 */
package com.veldevex.meetingclient.ui.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.veldevex.meetingclient.R
import com.telvovia.commonlib.ui.views.ExtendedEditText
import com.telvovia.commonlib.ui.views.TextViewIconsLayout
import com.telvovia.commonlib.utils.KeyboardUtils
import com.telvovia.commonlib.utils.ResourcesUtils
import com.telvovia.commonlib.utils.TextUtils

class EditText : ExtendedEditText {
    companion object {
        /**
         * Id given to the clear icon in init and matched again in onIconClick.
         */
        const val ICON_ID_CLEAR_INPUT = 0
    }

    private var clearInputIcon: TextViewIconsLayout.Icon? = null

    /**
     * Only a changed value reaches onShowClearInputButtonSet, so assigning the default true again
     * triggers no icon update.
     */
    var showClearInputButton = true
        set(value) {
            if (field != value) {
                field = value
                onShowClearInputButtonSet()
            }
        }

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
        val fontFamilyPath = ResourcesUtils.getStringFromAttributes(context, attrs, R.styleable.ExtendedEditText, R.styleable.ExtendedEditText_fontPath)
        // The clearInputIcon attribute picks the drawable, with the red clear drawable as
        // fallback; getDrawable may still return null, which doUpdateIcons checks before adding
        // the icon.
        val clearInputIcon: Drawable? = ContextCompat.getDrawable(context, ResourcesUtils.getResourceRefFromAttributes(context, attrs, R.styleable.EditText, R.styleable.EditText_clearInputIcon, R.drawable.ic_edit_view_clear_red))
        val autoScale = ResourcesUtils.getBooleanFromAttributes(context, attrs, R.styleable.ExtendedEditText, R.styleable.ExtendedEditText_autoScale, true)

        this.showClearInputButton = ResourcesUtils.getBooleanFromAttributes(context, attrs, R.styleable.EditText, R.styleable.EditText_showClearInputButton, true)
        this.clearInputIcon = TextViewIconsLayout.Icon(ICON_ID_CLEAR_INPUT, 1, clearInputIcon)

        // Without a fontPath attribute, a fixed font asset path is assigned instead.
        if (TextUtils.isEmpty(fontFamilyPath)) {
            this.fontFamilyPath = "fonts/neue_haas_unica_normal"
        }

        isDrawablesAutoScaleEnabled = autoScale
    }

    override fun doUpdateIcons(icons: ArrayList<TextViewIconsLayout.Icon?>) {
        super.doUpdateIcons(icons)

        // The icon is added only when the flag is on, the icon exists, the text is non-empty and
        // the view has focus; failing any one leaves it out.
        if (showClearInputButton && null != clearInputIcon && !TextUtils.isEmpty(text) && isFocused) {
            icons.add(clearInputIcon)
        }
    }

    override fun onIconClick(iconId: Int) {
        super.onIconClick(iconId)

        when (iconId) {
            ICON_ID_CLEAR_INPUT -> {
                // Empties the field, then asks for the soft keyboard so typing can go on right
                // away.
                setText(null)
                KeyboardUtils.showSoftKeyboard(this)
            }
        }
    }

    private fun onShowClearInputButtonSet() {
        updateIcons()
    }
}
