/*
 * Robolectric tests of this package's TextView, EditText and PictureView: the text widgets get a
 * non-default typeface, the EditText's end clear icon shows only while it is focused and has text,
 * and tapping the icon empties the field. A round PictureView with a border draws its loaded file
 * inset from its edge.
 */
package com.veldevex.meetingclient.ui.views

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import com.veldevex.meetingclient.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetsTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun textsTakeTheAppFontFromTheAssets() {
        assertNotEquals(Typeface.DEFAULT, TextView(activity).typeface)
        assertNotEquals(Typeface.DEFAULT, EditText(activity).typeface)
    }

    @Test
    fun clearButtonShowsWhileFocusedWithTextAndClearsIt() {
        val edit = EditText(activity)
        activity.setContentView(edit)
        // Runs the pending layout so the field has the width and height used for the tap point.
        shadowOf(Looper.getMainLooper()).idle()
        edit.setText("abc")
        // Index 2 is the end drawable; text without focus shows none.
        assertNull(edit.compoundDrawablesRelative[2])

        edit.requestFocus()
        val icon = edit.compoundDrawablesRelative[2]
        assertNotNull(icon)
        // Centre of the end icon, assuming left-to-right layout: a 300 px field with 16 px right
        // padding and a 40 px icon gives x = 264.
        val x = edit.width - edit.paddingRight - icon!!.bounds.width() / 2f
        edit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, edit.height / 2f, 0))
        edit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, edit.height / 2f, 0))
        assertEquals("", edit.text.toString())
        assertNull(edit.compoundDrawablesRelative[2])

        edit.setText("abc")
        edit.showClearInputButton = false
        assertNull(edit.compoundDrawablesRelative[2])
    }

    @Test
    fun roundPictureLoadsItsUrlInsideHalfTheBorder() {
        val file = File(activity.cacheDir, "picture.png")
        file.outputStream().use { Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.round, "true").addAttribute(R.attr.borderWidth, "8px").build()
        val picture = PictureView(activity, attrs)
        picture.url = Uri.fromFile(file).toString()
        // The file loads off the main thread, so the loop waits up to 200 rounds of a 10 ms sleep
        // and a looper run, about two seconds, for state 2. If that state never comes, the pixel
        // checks fail.
        for (i in 0 until 200) {
            if (picture.state == 2) break
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }

        picture.layout(0, 0, 40, 40)
        val bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)
        picture.draw(Canvas(bitmap))
        assertEquals(Color.RED, bitmap.getPixel(20, 20))
        // outside the circle, and within the 4 px left for the border
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(3, 3))
        // (20, 2) is inside the 40 px circle, so only the 4 px inset, half the 8 px border, keeps
        // it clear.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(20, 2))
    }
}
