/*
 * Shows a dialog where the user enters an issue title and description, can attach an image, and
 * passes the result to a ReportListener. The attach button starts checkPermissions, which asks for
 * camera and then storage permission one at a time under request code 3. Each grant in
 * onRequestPermissionsResult calls checkPermissions again until it reaches
 * requestMediaPermissions, which checks the server version and runs Dexter before the
 * camera-or-gallery picker opens. The picker result comes back under request code 4, and
 * handleImageResult saves it as a PNG, setting imageName and imageAttached, which the send button
 * then hands to onSubmit.
 */
package app.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import app.document.ApiClient;
import app.document.DialogManager;
import app.document.PermissionCheckingHelper;
import app.document.ToastHelper;
import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.activities.FoboBaseActivity;
import my.com.valletra.fobotire2.activities.ImagePickerActivity;

public class ReportIssueDialog extends DialogFragment {

    public static String TAG = ReportIssueDialog.class.getSimpleName();

    private String appToken;
    /**
     * Base name of the saved attachment, without ".png". handleImageResult builds it from the
     * current time in seconds, and the send button passes it to onSubmit.
     */
    private String imageName;
    /**
     * File the picked image is written to, in the app's external files directory.
     */
    private File imageFile;
    /**
     * When true, onCreateDialog puts initialTitle into the title field and disables it; when
     * false, initialTitle is not shown.
     */
    boolean titleLocked;
    private String initialTitle;
    /**
     * Shows the saved file name; it stays hidden until an image has been written.
     */
    private TextView fileNameView;

    private ProgressBar progressBar;
    private ReportListener listener;
    /**
     * imageAttached selects the attachImage argument of onSubmit. It is set as soon as a picker
     * result arrives and cleared again if saving fails.
     */
    boolean imageAttached = false, requestingPermission;

    private void checkPermissions() {
        // Camera comes first. A missing camera permission is requested alone, and the storage
        // check waits for the next call made from onRequestPermissionsResult after the grant.
        if (!PermissionCheckingHelper.hasCameraPermission(FoboApplication.instance.getCurrentActivity())) {
            requestPermissions(new String[]{Manifest.permission.CAMERA});
        } else if (!PermissionCheckingHelper.hasStoragePermission(FoboApplication.instance.getCurrentActivity())) {
            // Android 10 or earlier needs write access to external storage, and Tiramisu or later
            // needs read access to media images. On versions in between, neither branch matches,
            // storagePermission stays null and no request is sent.
            String storagePermission = null;
            if (FoboBaseActivity.isAndroid10OrEarlier()) {
                storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            } else if (FoboBaseActivity.isTiramisuOrLater()) {
                storagePermission = Manifest.permission.READ_MEDIA_IMAGES;
            }
            if (storagePermission != null) {
                requestPermissions(new String[]{storagePermission});
            }
        } else {
            // Both single permissions are held, so the combined server-version and Dexter step
            // runs and opens the picker.
            requestMediaPermissions();
        }
    }

    private void showPermissionDeniedDialog() {
        DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(),
                getString(R.string.warning),
                getString(R.string.feature_disabled_message),
                null);
    }

    public interface ReportListener {
        void onSubmit(String title, String description, boolean attachImage, String imageName);
        void onCancel();
    }

    /**
     * The title, lock flag and listener are stored in fields directly rather than in an arguments
     * Bundle.
     */
    public static ReportIssueDialog newInstance(String title, boolean titleLocked, ReportListener reportListener) {
        ReportIssueDialog reportIssueDialog = new ReportIssueDialog();
        reportIssueDialog.initialTitle = title;
        reportIssueDialog.titleLocked = titleLocked;
        reportIssueDialog.listener = reportListener;
        return reportIssueDialog;
    }

    /**
     * Returns 90% of the full screen width in pixels from the system display metrics, for example
     * 1080 px gives 972.
     */
    private int getDialogWidth() {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (displayMetrics.widthPixels * 0.9);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs after the dialog window exists, so this setLayout replaces the
        // AlertDialog's default width. The null checks cover the case where no dialog or window
        // exists.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(getDialogWidth(), WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The view is inflated with no parent because the AlertDialog supplies its own container
        // through setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.report_dialog, null);
        final Button btnSend = view.findViewById(R.id.btnSend);
        final Button btnCancel = view.findViewById(R.id.btnCancel);
        final Button attachImageButton = view.findViewById(R.id.btnAttacthImg);
        final EditText titleInput = view.findViewById(R.id.etRTitle);
        final EditText descriptionInput = view.findViewById(R.id.etRDes);
        fileNameView = view.findViewById(R.id.fileNameView);
        progressBar = view.findViewById(R.id.progressBar);

        appToken = FoboApplication.instance.getStringPreference("APP_TOKEN", "");

        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));//for transparent edge

        // The file name and progress bar appear only once an image is being processed or has been
        // saved.
        fileNameView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        if(titleLocked){
            titleInput.setText(initialTitle);
            titleInput.setEnabled(false);
        }

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validate fields
                String title = titleInput.getText().toString().trim();
                String description = descriptionInput.getText().toString().trim();

                // Each error leaves the dialog open. Title is checked before description, so the
                // description error only shows once the title is filled.
                if (title.isEmpty()) {
                    titleInput.setError("Title cannot be empty");
                    return;
                }

                if (description.isEmpty()) {
                    descriptionInput.setError("Description cannot be empty");
                    return;
                }

                // Validation uses the trimmed text, but the listener receives the raw field text,
                // surrounding spaces included. imageName is sent only when imageAttached is set;
                // otherwise an empty string is sent with false.
                if (listener != null && imageAttached) {
                    listener.onSubmit(titleInput.getText().toString(), descriptionInput.getText().toString(), true, imageName);
                } else if (listener != null) {
                    listener.onSubmit(titleInput.getText().toString(), descriptionInput.getText().toString(), false, "");
                }

                // The dialog closes whether or not a listener is set.
                dialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onCancel();
                dialog.dismiss();
            }
        });


        attachImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker is not opened directly; it is reached only through the permission
                // chain.
                checkPermissions();
            }
        });

        return dialog;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 3 comes from requestPermissions(String[]). Only the first result is read, so when
        // the two-permission request from requestMediaPermissions returns, the camera result alone
        // decides.
        if (requestCode == 3) {
            // A grant re-enters checkPermissions, which asks for the next missing permission or
            // moves on to requestMediaPermissions.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted, check again
                checkPermissions();
            } else {
                // Permission denied, show dialog message
                showPermissionDeniedDialog();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        Log.e(TAG, "onActivityResult: resultCode = " + resultCode);
        // Code 4 is the picker launch code. A cancelled pick leaves the previous attachment state
        // unchanged, while other codes clear requestingPermission and go to the default handling.
        if (requestCode == 4) {
            if (resultCode == Activity.RESULT_OK) {
                handleImageResult(data);
            }
        } else {
            requestingPermission = false;
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void handleImageResult(final Intent data) {
        // The flag and progress bar change at once, but the file work runs 5000 ms later on a
        // Handler bound to the calling thread's looper, and the decode and write happen on that
        // thread.
        imageAttached = true;
        progressBar.setVisibility(View.VISIBLE);
        // Save the picked image as a PNG after a delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "getImageFromIntent: ");
                // The picker activity returns the image Uri in the "path" extra.
                Uri imageUri = data.getParcelableExtra("path");
                // A file under the current imageName is removed before a new name is made below.
                File file = new File(FoboApplication.instance.getExternalFilesDir(null), imageName + ".png");

                if (file.exists()) {
                    file.delete();
                }

                try {
                    InputStream inputStream;  // Use content resolver for redirect the uri
                    inputStream = FoboApplication.instance.getContentResolver().openInputStream(imageUri);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap image = BitmapFactory.decodeStream(inputStream);
                    // The name comes from the time in seconds, for example 1700000000000 ms gives
                    // "ft2case_1700000000". Two picks in the same second share a name, and
                    // FileOutputStream overwrites the earlier file.
                    imageName=  "ft2case_"+ (new Date().getTime() / 1000);

                    imageFile = new File(FoboApplication.instance.getExternalFilesDir(null), imageName + ".png");
                    FileOutputStream outputStream = new FileOutputStream(imageFile);
                    // PNG is lossless, so Bitmap.compress ignores the quality value of 100.
                    image.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    outputStream.flush();
                    outputStream.close();

                    requestingPermission = false;
                    progressBar.setVisibility(View.GONE);
                    fileNameView.setVisibility(View.VISIBLE);
                    fileNameView.setText(imageName + ".png");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    imageAttached = false;
                    fileNameView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    ToastHelper.showToast(FoboApplication.instance.getApplicationContext(), getString(R.string.image_attached_failed), false);
                } catch (Exception e) {
                    e.printStackTrace();
                    imageAttached = false;
                    fileNameView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    ToastHelper.showToast(FoboApplication.instance.getApplicationContext(), getString(R.string.image_attached_failed), false);
                }
            }
        }, 5000);
    }

    /**
     * Asks the picker for the camera with option 0, resized to at most 1000 by 1000 with a free
     * aspect ratio. Starting it from the fragment sends the result to this fragment's
     * onActivityResult under code 4.
     */
    private void launchCamera() {
        Log.e(TAG, "launchCameraIntent: ");
        Intent intent = new Intent(FoboApplication.instance.getCurrentActivity(), ImagePickerActivity.class);
        intent.putExtra("image_picker_option", 0);

        // setting aspect ratio
        intent.putExtra("lock_aspect_ratio", false);
        intent.putExtra("set_bitmap_max_width_height", true);
        intent.putExtra("max_width", 1000);
        intent.putExtra("max_height", 1000);

        startActivityForResult(intent, 4);
    }

    /**
     * Option 1 opens the gallery without the size-limit extras, and the result returns under the
     * same code 4.
     */
    private void launchGallery() {
        Log.e(TAG, "launchGalleryIntent: ");
        Intent intent = new Intent(FoboApplication.instance.getCurrentActivity(), ImagePickerActivity.class);
        intent.putExtra("image_picker_option", 1);

        // setting aspect ratio
        intent.putExtra("lock_aspect_ratio", false);
        startActivityForResult(intent, 4);
    }

    private void showImagePicker() {
        ImagePickerActivity.showImagePickerOptions(FoboApplication.instance.getCurrentActivity(), new ImagePickerActivity.ImagePickerListener() {
            @Override
            public void onCameraOptionSelected() {
                launchCamera();
            }

            @Override
            public void onGalleryOptionSelected() {
                launchGallery();
            }
        });
    }

    /**
     * Fixes request code 3, the only code onRequestPermissionsResult handles, and routes the
     * result back to this fragment.
     */
    private void requestPermissions(String[] permissions) {
        requestPermissions(permissions, 3);
    }

    private void requestMediaPermissions() {
        requestingPermission = true;
        // The server must report a compatible version before any permission is asked; otherwise a
        // warning is shown and requestingPermission is cleared.
        ApiClient.checkServerVersion(FoboApplication.instance.getCurrentActivity(), compatible -> {
            if (compatible) {
                String[] permissions;
                if (FoboBaseActivity.isAndroid10OrEarlier()) {
                    permissions = new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    };
                } else if (FoboBaseActivity.isTiramisuOrLater()) {
                    permissions = new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_MEDIA_IMAGES
                    };
                } else {
                    // On versions between Android 10 and Tiramisu, only the camera permission is
                    // requested.
                    permissions = new String[]{Manifest.permission.CAMERA};
                }
                Dexter.withActivity(FoboApplication.instance.getCurrentActivity())
                    .withPermissions(permissions)
                    .withListener(new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                            // check if all permissions are granted
                            if (report.areAllPermissionsGranted()) {
                                showImagePicker();
                            }
                            // check for permanent denial of any permission
                            if (report.isAnyPermissionPermanentlyDenied()) {
                                // For a permanent denial, the same set is re-requested through the
                                // fragment under code 3, whose denial leads to
                                // showPermissionDeniedDialog.
                                requestPermissions(permissions);
                            }
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                            // The request continues without showing any explanation first.
                            token.continuePermissionRequest();
                        }
                    }).check();
            } else {
                requestingPermission = false;
                DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(),
                    getString(R.string.warning),
                        getString(R.string.update_required_for_analytical),
                    null);
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Outside production, the dialog window is given a transparent background here as well.
        if (!FoboApplication.instance.isProduction()) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        View view = getView();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
