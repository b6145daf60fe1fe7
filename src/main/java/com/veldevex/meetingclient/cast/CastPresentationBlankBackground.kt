/*
 * Draws one drawable resource stretched across the whole view as a blank backdrop. Every
 * constructor loads the drawable once through init, and onDraw draws nothing until both the view
 * and the drawable report a positive size.
 */
package com.veldevex.meetingclient.cast

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import com.veldevex.meetingclient.R

class CastPresentationBlankBackground: View {

    constructor(context: Context) : super(context) { init(null) }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { init(attrs) }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { init(attrs) }

    private lateinit var blankBackground: Drawable

    private fun init(attrs: AttributeSet?) {
        // The !! makes construction throw if the resource cannot be loaded, so onDraw can rely on
        // the lateinit field being set.
        blankBackground = ContextCompat.getDrawable(context, R.drawable.cast_blank_background)!!
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val w = width
        val h = height

        val iw = blankBackground.intrinsicWidth
        val ih = blankBackground.intrinsicHeight

        // A drawable without intrinsic size, such as a plain colour, reports -1 here, so nothing
        // is drawn in that case, nor before layout gives the view a size.
        if (w <= 0 || h <= 0 || iw <= 0 || ih <= 0) {
            return
        }

        // Bounds are reset on every draw so the drawable follows size changes; it is stretched to
        // w by h and its aspect ratio is not kept.
        blankBackground.setBounds(0, 0, w, h)
        blankBackground.draw(canvas)
    }
}
