/*
 * Decodes bitmaps from streams and writes downscaled JPEG copies to files, using BitmapFactory for
 * decoding and Bitmap.compress for encoding.
 */
package com.telvovia.commonlib.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class ImageUtils {

    private static final Log.Logger LOGGER = new Log.Logger(ImageUtils.class);

    private ImageUtils() {
    }

    /**
     * Null when there is no stream or it holds no decodable image.
     */
    public static Bitmap decodeImageStream(InputStream inputStream) {
        return (inputStream != null) ? BitmapFactory.decodeStream(inputStream) : null;
    }

    /**
     * Writes the bitmap as a JPEG scaled, with its aspect ratio kept, to fit into maxWidth by
     * maxHeight. A smaller bitmap is enlarged only with allowUpscale. True when the file was
     * written.
     */
    public static boolean scaleToFitBitmapAsJpeg(Bitmap bitmap, File file, int maxWidth, int maxHeight,
                                                 boolean allowUpscale, int quality) {
        // The smaller ratio makes both sides fit; for example, 4000x3000 into 1000x1000 gives
        // min(0.25, 0.333) = 0.25 and a 1000x750 result.
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        if (!allowUpscale) {
            scale = Math.min(scale, 1f);
        }
        // Each side is at least 1 pixel, so a tiny scale still gives a valid bitmap size.
        final int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        final int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        // When the size does not change, the source bitmap is written directly without a scaled
        // copy.
        final Bitmap scaled = ((width == bitmap.getWidth()) && (height == bitmap.getHeight()))
                ? bitmap : Bitmap.createScaledBitmap(bitmap, width, height, true);
        try (OutputStream outputStream = new FileOutputStream(file)) {
            return scaled.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
        } catch (Exception e) {
            LOGGER.e("Failed to write image: " + file, e);
            return false;
        } finally {
            // Only the temporary scaled copy is recycled, so the caller's bitmap stays usable.
            // Errors opening or writing the file are logged and returned as false.
            if (scaled != bitmap) {
                scaled.recycle();
            }
        }
    }
}
