/*
 * TextureView that registers with CameraManager while attached and offers its surface for the
 * preview. The texture listener wraps the texture in a Surface when it becomes available and
 * releases it when destroyed, telling CameraManager each time. CameraManager asks for the surface
 * through getPreviewSurface, which records the preview size and sets the buffer size.
 * applyTransform then reshapes the stretched texture with a matrix built from the view size,
 * preview size, rotation and scale mode, and is rerun whenever any of these changes.
 */
package com.telvovia.commonlib.ui.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;

import com.telvovia.commonlib.camera.CameraManager;

/**
 * Shows the camera preview while attached: the camera is open as long as a camera view is. Scale
 * modes: 0 shows the whole picture, 1 fills the view and crops the picture.
 */
public class CameraView extends TextureView implements TextureView.SurfaceTextureListener {

    private int mScaleMode = 0;
    private Surface mSurface;
    /**
     * Kept even while there is no surface, so the transform can be applied once the view is laid
     * out.
     */
    private Size mPreviewSize;

    public CameraView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public int getScaleMode() {
        return mScaleMode;
    }

    public void setScaleMode(int scaleMode, boolean animate) {
        if (mScaleMode != scaleMode) {
            mScaleMode = scaleMode;
            applyTransform();
        }
    }

    /**
     * The surface to show the preview of the given size on; null while the view has none.
     */
    public Surface getPreviewSurface(Size previewSize) {
        // Stored before the null check, so a later size or scale mode change can still use it.
        mPreviewSize = previewSize;
        final SurfaceTexture texture = getSurfaceTexture();
        if ((mSurface == null) || (texture == null)) {
            return null;
        }
        // Buffers take the preview's own size, leaving the view-sized stretch to the matrix.
        texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        applyTransform();
        return mSurface;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        CameraManager.getInstance().connect(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The camera is disconnected before the view leaves the window.
        CameraManager.getInstance().disconnect(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // One Surface per texture, released again in onSurfaceTextureDestroyed.
        mSurface = new Surface(texture);
        CameraManager.getInstance().onViewSurfaceChanged(this);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        applyTransform();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        CameraManager.getInstance().onViewSurfaceChanged(this);
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    /**
     * The texture is stretched over the view: scales it back to the picture's proportions for the
     * scale mode and turns it as the display and the camera sensor are turned.
     */
    private void applyTransform() {
        final int width = getWidth();
        final int height = getHeight();
        final Display display = getDisplay();
        // Skipped until a preview size, a laid-out size and a display all exist; the later
        // callbacks apply it then.
        if ((mPreviewSize == null) || (width == 0) || (height == 0) || (display == null)) {
            return;
        }
        // Display rotation steps 0 to 3 become 0 to 270 degrees before CameraManager turns them
        // into the preview rotation.
        final int rotation = CameraManager.getInstance().getPreviewRotation(display.getRotation() * 90);
        // At 90 or 270 degrees the upright picture has its sides swapped.
        final float pictureWidth = ((rotation % 180) == 0) ? mPreviewSize.getWidth() : mPreviewSize.getHeight();
        final float pictureHeight = ((rotation % 180) == 0) ? mPreviewSize.getHeight() : mPreviewSize.getWidth();
        // Example: view 1000x1000, picture 1600x1200; fit takes min(0.625, 0.833) = 0.625
        // (1000x750 shown whole), fill takes 0.833 (1333x1000, cropped at the sides).
        final float scale = (mScaleMode == 1)
                ? Math.max(width / pictureWidth, height / pictureHeight)
                : Math.min(width / pictureWidth, height / pictureHeight);
        final Matrix matrix = new Matrix();
        // The texture is already stretched to the view, so the factors are relative to it; in the
        // fit example x is 1600*0.625/1000 = 1.0 and y is 1200*0.625/1000 = 0.75, scaled about the
        // centre.
        matrix.setScale(mPreviewSize.getWidth() * scale / width, mPreviewSize.getHeight() * scale / height, width / 2f, height / 2f);
        // Turned after scaling and about the same centre, so the picture stays centred.
        matrix.postRotate(rotation, width / 2f, height / 2f);
        setTransform(matrix);
    }
}
