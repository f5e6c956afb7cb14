/*
 * Shrinks and crops images. calculateInSampleSize picks a decode step from bounds read beforehand,
 * prepareBitmap caps the longest side at MAX_SIZE, and cropToSquare cuts out the centred square.
 * The methods keep no state and can be called in any order.
 */
package app.document;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decoding and shaping of the vehicle and marketing images.
 */
public abstract class BitmapUtils {

    /**
     * Largest side, in pixels, of an image kept for display.
     */
    private static final int MAX_SIZE = 1024;

    /**
     * The power of two to decode with so the image is still at least the requested size. Options
     * whose bounds were not read (outWidth 0) give 1, the full image.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            // Doubles while the halved size still reaches the request. E.g. 4000x3000 asked for
            // 1000x1000: the halves 2000x1500 pass at step 1, at step 2 the height 750 falls
            // short, so 2 is returned and the image decodes to 2000x1500.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * The centred square of the image, its side the shorter side.
     */
    public static Bitmap cropToSquare(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // A 400x300 image gives a 300x300 square starting at x 50, y 0.
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
    }

    /**
     * Scales an image down, keeping its proportions, so neither side is over MAX_SIZE; smaller
     * images are returned as they are.
     */
    public static Bitmap prepareBitmap(Bitmap bitmap) {
        int largest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (largest <= MAX_SIZE) {
            return bitmap;
        }
        // E.g. 4000x3000: the scale is 1024/4000 = 0.256, giving 1024x768, and filtering is on
        // when scaling.
        float scale = (float) MAX_SIZE / largest;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }
}
