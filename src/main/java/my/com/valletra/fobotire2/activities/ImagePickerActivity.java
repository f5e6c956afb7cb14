/*
 * Runs a one-shot camera or gallery pick and hands back a processed JPEG. onCreate reads the crop
 * and size options from the intent extras. On a first start only, it launches either the camera,
 * writing to a FileProvider file, or the gallery picker. onActivityResult maps the outcome to a
 * source Uri. returnImage then decodes, crops, scales and writes the picture, finishing with OK
 * plus a "path" Uri or with CANCELED. Callers use showImagePickerOptions to choose the source and
 * then start this activity themselves.
 */
package my.com.valletra.fobotire2.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import my.com.valletra.fobotire2.R;

/**
 * Takes a picture with the camera (image_picker_option 0) or picks one from the gallery (1),
 * crops its centre to aspect_ratio_x:aspect_ratio_Y when lock_aspect_ratio is set, scales it
 * down to max_width x max_height when set_bitmap_max_width_height is set, and returns the file's
 * Uri under "path".
 */
public class ImagePickerActivity extends AppCompatActivity {

    private static final String TAG = "ImagePickerActivity";
    private static final int REQUEST_IMAGE_CAPTURE = 0;
    private static final int REQUEST_GALLERY_IMAGE = 1;

    /**
     * Read from the extras in onCreate before the saved-state check, so a recreated activity still
     * has them for returnImage.
     */
    private boolean lockAspectRatio, setBitmapMaxWidthHeight;
    /**
     * Defaults are a 1:1 ratio and a 1000 by 1000 limit when the extras are absent.
     */
    private int aspectRatioX, aspectRatioY, bitmapMaxWidth, bitmapMaxHeight;

    public interface ImagePickerListener {
        void onCameraOptionSelected();
        void onGalleryOptionSelected();
    }

    /**
     * Asks camera or gallery and hands the choice to the listener, which starts this activity.
     */
    public static void showImagePickerOptions(Context context, ImagePickerListener listener) {
        String[] options = {context.getString(R.string.lbl_take_camera_picture), context.getString(R.string.lbl_choose_from_gallery)};
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.lbl_set_profile_photo))
                .setItems(options, (dialog, which) -> {
                    // Index 0 is the camera label in options; any other choice goes to the
                    // gallery.
                    if (which == 0) {
                        listener.onCameraOptionSelected();
                    } else {
                        listener.onGalleryOptionSelected();
                    }
                })
                .show();
    }

    /** The camera writes here; the processed picture goes beside it. */
    private File cacheFile(String name) {
        // Creates the cache directory under the app's external files directory on demand, reusing
        // it if it already exists.
        File dir = new File(getExternalFilesDir(null), "cache");
        dir.mkdirs();
        return new File(dir, name);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        lockAspectRatio = intent.getBooleanExtra("lock_aspect_ratio", false);
        aspectRatioX = intent.getIntExtra("aspect_ratio_x", 1);
        aspectRatioY = intent.getIntExtra("aspect_ratio_Y", 1);
        setBitmapMaxWidthHeight = intent.getBooleanExtra("set_bitmap_max_width_height", false);
        bitmapMaxWidth = intent.getIntExtra("max_width", 1000);
        bitmapMaxHeight = intent.getIntExtra("max_height", 1000);
        // A recreated activity is already waiting for the camera or gallery.
        if (savedInstanceState != null) {
            return;
        }
        // Any value other than 0, including the missing-extra default of -1, opens the gallery.
        if (intent.getIntExtra("image_picker_option", -1) == 0) {
            Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera gets a content Uri from FileProvider under this authority. The result is
            // later read from the same file through a file Uri.
            takePicture.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "my.com.valletra.fobotire2", cacheFile("camera.jpg")));
            takePicture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(takePicture, REQUEST_IMAGE_CAPTURE);
        } else {
            Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(pickPhoto, REQUEST_GALLERY_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick ends the activity with RESULT_CANCELED and no data.
        if (resultCode != RESULT_OK) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (requestCode == REQUEST_IMAGE_CAPTURE) {
            // Camera results are read from the fixed file the camera wrote to, not from data.
            returnImage(Uri.fromFile(cacheFile("camera.jpg")));
        } else {
            returnImage(data.getData());
        }
    }

    private void returnImage(Uri source) {
        try {
            InputStream input = getContentResolver().openInputStream(source);
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            if (lockAspectRatio) {
                // Centre crop to aspectRatioX:aspectRatioY
                int width = Math.min(bitmap.getWidth(), bitmap.getHeight() * aspectRatioX / aspectRatioY);
                // Example, ratio 16:9 on a 4000x3000 photo: width = min(4000, 3000*16/9 = 5333) =
                // 4000 and height = 4000*9/16 = 2250. The crop starts at offsets (0, 375).
                int height = width * aspectRatioY / aspectRatioX;
                bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);
            }
            // Scaling only shrinks, so a picture already within both limits keeps its size.
            if (setBitmapMaxWidthHeight && (bitmap.getWidth() > bitmapMaxWidth || bitmap.getHeight() > bitmapMaxHeight)) {
                // Example: 4000x2250 against a 1000x1000 limit gives scale min(0.25, 0.444) = 0.25
                // and a 1000x563 bitmap, keeping the aspect ratio.
                float scale = Math.min((float) bitmapMaxWidth / bitmap.getWidth(), (float) bitmapMaxHeight / bitmap.getHeight());
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
            }
            // A timestamp name gives each result its own file, while camera.jpg is reused for
            // every capture.
            File output = cacheFile(System.currentTimeMillis() + ".jpg");
            FileOutputStream out = new FileOutputStream(output);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();

            Intent result = new Intent();
            result.putExtra("path", Uri.fromFile(output));
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            Log.e(TAG, "returnImage: " + e.getMessage());
            setResult(RESULT_CANCELED);
        }
        // Reached on both paths, so the activity always closes after one result.
        finish();
    }
}
