/*
 * Shows an image loaded from a URL, optionally clipped round, with a fill behind it and a border
 * stroke over it. Setting url or restoring state leads through reloadImage to doStartImageLoading,
 * which submits an ImageLoader request backed by the user bitmap caches. The result arrives in
 * setLoadedBitmap, and doStopImageLoading cancels the stored request. Each drawable that reaches
 * the view passes through updateDrawable, which applies roundness and border padding. The shape
 * fields are also saved and restored through SavedState.
 */
package com.veldevex.meetingclient.ui.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import com.veldevex.meetingclient.R
import com.veldevex.meetingclient.cache.Cache
import com.telvovia.commonlib.io.ImageLoadRequest
import com.telvovia.commonlib.io.ImageLoader
import com.telvovia.commonlib.ui.views.AbsAsyncImageView
import com.telvovia.commonlib.ui.views.AbsViewSavedState
import com.telvovia.commonlib.ui.views.drawables.BitmapDrawable
import com.telvovia.commonlib.ui.views.drawables.PaddingDrawable
import com.telvovia.commonlib.utils.ResourcesUtils
import com.telvovia.commonlib.utils.TextUtils

open class PictureView : AbsAsyncImageView {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var _url: String? = null
    private var _isRound = false
    private var _fillColor = 0
    private var _borderColor = 0
    private var _borderWidth = 0

    /**
     * Holds the pending request so doStopImageLoading can cancel it; cleared after cancelling.
     */
    private var imageRequest: ImageLoadRequest? = null

    var url: String?
        get() = _url
        set(value) {
            // Reloads when the URL changes, or even for the same URL when state is 0 or 3.
            if (!TextUtils.equals(_url, value) || state == 0 || state == 3) {
                _url = value
                reloadImage()
            }
        }

    var isRound: Boolean
        get() = _isRound
        set(value) {
            // Roundness changes both the drawable (clipping and padding) and the painted fill and
            // border, so both updateDrawable and invalidate run.
            if (_isRound != value) {
                _isRound = value
                updateDrawable()
                invalidate()
            }
        }

    var fillColor: Int
        get() = _fillColor
        set(value) {
            // Fill and border colours are used only in onDraw, so a redraw is enough.
            if (_fillColor != value) {
                _fillColor = value
                invalidate()
            }
        }

    var borderColor: Int
        get() = _borderColor
        set(value) {
            if (_borderColor != value) {
                _borderColor = value
                invalidate()
            }
        }

    var borderWidth: Int
        get() = _borderWidth
        set(value) {
            // Border width sets the drawable padding in round mode, so the drawable is updated as
            // well as redrawn.
            if (_borderWidth != value) {
                _borderWidth = value
                updateDrawable()
                invalidate()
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

    /**
     * Writes the backing fields directly, so no setter side effects (updateDrawable, invalidate)
     * run during construction.
     */
    private fun init(attrs: AttributeSet?) {
        _isRound = ResourcesUtils.getBooleanFromAttributes(context, attrs, R.styleable.PictureView, R.styleable.PictureView_round, false)
        _fillColor = ResourcesUtils.getColorFromAttributes(context, attrs, R.styleable.PictureView, R.styleable.PictureView_backgroundFillColor, 0)
        _borderColor = ResourcesUtils.getColorFromAttributes(context, attrs, R.styleable.PictureView, R.styleable.PictureView_borderColor, 0)
        _borderWidth = ResourcesUtils.getDimensionFromAttributes(context, attrs, R.styleable.PictureView, R.styleable.PictureView_borderWidth, 0)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Reapplies the shape settings to whatever drawable is current once the view is attached.
        updateDrawable()
    }

    override fun onSaveInstanceState(): Parcelable? {
        // Field order here must match the read order in SavedState's parcel constructor.
        val state = SavedState(super.onSaveInstanceState())
        state.url = _url
        state.isRound = _isRound
        state.fillColor = _fillColor
        state.borderColor = _borderColor
        state.borderWidth = _borderWidth
        return state
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        if (state is SavedState) {
            super.onRestoreInstanceState(state.superState)
            // Fields are assigned directly, bypassing the setters, so the drawable update and
            // image reload are done explicitly afterwards.
            _url = state.url
            _isRound = state.isRound
            _fillColor = state.fillColor
            _borderColor = state.borderColor
            _borderWidth = state.borderWidth
            updateDrawable()
            reloadImage()
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    override fun setImageDrawable(drawable: Drawable?) {
        // Every drawable set on the view gets the current roundness and padding.
        super.setImageDrawable(drawable)
        updateDrawable()
    }

    /**
     * Round mode insets the drawable by half the border width on each side. For example, a border
     * of 6 gives padding 3, and a border of 5 gives 2 through integer division. Non-round mode
     * clears the padding.
     */
    private fun updateDrawable(drawable: Drawable? = this.drawable) {
        if (drawable is PaddingDrawable) {
            if (_isRound) {
                drawable.setPadding(_borderWidth / 2, _borderWidth / 2, _borderWidth / 2, _borderWidth / 2)
            } else {
                drawable.setPadding(0, 0, 0, 0)
            }
        }

        if (drawable is BitmapDrawable) {
            drawable.setIsRound(_isRound)
        }
    }

    override fun bitmapToDrawable(bitmap: Bitmap?): Drawable? {
        return if (null != bitmap) {
            val drawable = BitmapDrawable(bitmap)
            updateDrawable(this.drawable)
            drawable
        } else {
            null
        }
    }

    override fun doStartImageLoading() {
        // An empty URL submits no request and hands a null bitmap straight to setLoadedBitmap.
        if (!TextUtils.isEmpty(_url, true)) {
            val request = ImageLoadRequest.Builder()
                    .setUrl(_url)
                    .setListener { _, bitmap -> setLoadedBitmap(bitmap) }
                    .setPostprocessing(2)
                    .setMemoryCache(Cache.USER_BITMAPS_MEM_CACHE)
                    .setFileSystemCache(Cache.USER_BITMAPS_FS_CACHE)
                    .build()

            imageRequest = request

            ImageLoader.getInstance().submitRequest(request)

        } else {
            setLoadedBitmap(null)
        }
    }

    override fun doStopImageLoading() {
        imageRequest?.cancel()
        imageRequest = null
    }

    override fun onDraw(canvas: Canvas) {
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        val paddingRight = paddingRight
        val paddingBottom = paddingBottom

        val width = width
        val height = height

        val pictureWidth = width - paddingLeft - paddingRight
        val pictureHeight = height - paddingTop - paddingBottom

        val halfPictureWidth = pictureWidth / 2
        val halfPictureHeight = pictureHeight / 2

        // Paints the fill only if the colour's alpha byte is non-zero; a fully transparent colour
        // such as 0x00FF0000 is skipped.
        if (_fillColor and 0xff000000.toInt() != 0) {
            paint.style = Paint.Style.FILL
            paint.color = _fillColor
            if (_isRound) {
                if (halfPictureWidth > 0 && halfPictureHeight > 0) {
                    // The circle is centred in the padded box, with a radius of half the smaller
                    // side. For example, a 120x80 view with padding 10 gives a 100x60 box, halves
                    // of 50 and 30, a centre at (60,40) and a radius of 30.
                    canvas.drawCircle((halfPictureWidth + paddingLeft).toFloat(), (halfPictureHeight + paddingTop).toFloat(), Math.min(halfPictureHeight, halfPictureWidth).toFloat(), paint)
                }
            } else {
                canvas.drawRect(paddingLeft.toFloat(), paddingTop.toFloat(), (width - paddingRight).toFloat(), (height - paddingBottom).toFloat(), paint)
            }
        }

        // Drawing order puts the fill under the image and the border on top of it.
        super.onDraw(canvas)

        if (_borderWidth > 0 && _borderColor and 0xff000000.toInt() != 0) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = _borderWidth.toFloat()
            paint.color = _borderColor
            if (_isRound) {
                if (halfPictureWidth > 0 && halfPictureHeight > 0) {
                    // The radius shrinks by half the stroke so the centred stroke stays inside the
                    // fill circle. For example, a half side of 50 with border 4 gives radius 48,
                    // so the stroke spans 46 to 50.
                    canvas.drawCircle((halfPictureWidth + paddingLeft).toFloat(), (halfPictureHeight + paddingTop).toFloat(), Math.min(halfPictureHeight, halfPictureWidth) - _borderWidth / 2.toFloat(), paint)
                }
            } else {
                // A stroke is centred on the rectangle's edge, so half the border width falls
                // outside the padded box.
                canvas.drawRect(paddingLeft.toFloat(), paddingTop.toFloat(), (width - paddingRight).toFloat(), (height - paddingBottom).toFloat(), paint)
            }
        }
    }

    private class SavedState : AbsViewSavedState {
        var url: String? = null
        var isRound = false
        var fillColor = 0
        var borderColor = 0
        var borderWidth = 0

        constructor(superState: Parcelable?) : super(superState)

        constructor(parcel: Parcel, classLoader: ClassLoader?) : super(parcel, classLoader) {
            url = parcel.readString()
            // The boolean travels as one byte, with any non-zero value read as true.
            isRound = parcel.readByte().toInt() != 0
            fillColor = parcel.readInt()
            borderColor = parcel.readInt()
            borderWidth = parcel.readInt()
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeString(url)
            out.writeByte((if (isRound) 1 else 0).toByte())
            out.writeInt(fillColor)
            out.writeInt(borderColor)
            out.writeInt(borderWidth)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.ClassLoaderCreator<SavedState> {
                // Both creator variants build through the same constructor; the one without a
                // loader passes null.
                override fun createFromParcel(source: Parcel, loader: ClassLoader?): SavedState {
                    return SavedState(source, loader)
                }

                override fun createFromParcel(source: Parcel): SavedState {
                    return SavedState(source, null)
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }
}
