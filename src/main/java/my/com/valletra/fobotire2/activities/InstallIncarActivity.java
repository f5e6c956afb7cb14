/*
 * Runs a step-by-step wizard that installs an in-car unit. Step 0 plays a looping intro video and
 * step 1 scans for the unit and registers it. Steps 2 to 5 collect a photo and name, make and
 * model, year, and the FT and RT pressure ranges, and the final tap saves the settings.
 * currentStep is the shared state: showStep draws a step and the Next button's onClick advances
 * it, while SaveSuccessRunnable leaves step 1 by calling nextButton.callOnClick() and
 * saveProfileImageFile leaves step 2 after a photo upload. Registration runs installInCar,
 * saveNewInCar, SensorMappingCallback and then SaveInCarListener, and the final save runs
 * saveSettings, syncInCarData, persistInCar and then UpdateInCarListener, with async results
 * brought back through runOnUiThread before they touch views or dialogs.
 */
package my.com.valletra.fobotire2.activities;

import com.google.android.material.color.MaterialColors;

import app.dialog.PressureRangeDialog;

import app.document.ApiClient;
import app.document.BitmapUtils;
import app.document.BleUtils;
import app.document.CacheMemoryHelper;
import app.document.DialogManager;
import app.document.DocumentHelper;
import app.document.ImageUploader;
import app.document.InstallationHelper;
import app.document.LengthLimits;
import app.document.PermissionCheckingHelper;
import app.document.ToastHelper;
import app.document.UnitConverter;
import app.document.UserPrefs;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputFilter;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.addisonelliott.segmentedbutton.SegmentedButton;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.InCar;

/**
 * This activity is the one click listener for every view wired in onCreate, and onClick dispatches
 * on the view id.
 */
public class InstallIncarActivity extends FoboBaseActivity implements View.OnClickListener {
    private RelativeLayout introSection, sensorSection, nameSection, makeModelSection, yearSection, pressureSection;
    private ScrollView formScrollView;
    private VideoView introVideo;
    private TextView titleText, subtitleText, hintText, descriptionText, skipText;
    private ImageView profileImage;
    /**
     * carNameText, nextButton, ftRec, rtRec, carId, inCarKey and incarType are read or set
     * directly by SaveSuccessRunnable, UpdateSuccessRunnable and ProfileUrlSaver, so they are
     * package-private rather than private.
     */
    TextView carNameText;
    private TextView ftMinValueText, ftRecValueText, ftMaxValueText;
    private TextView rtMinValueText, rtRecValueText, rtMaxValueText;
    /**
     * ftMin through rtMax are the active FT and RT ranges that the labels show and saveSettings
     * writes; the off-road switch replaces them with the standard or off-road set whenever it
     * changes.
     */
    private int ftMin = 180;
    int ftRec = 200;
    private int ftMax = 250;
    private int rtMin = 180;
    int rtRec = 200;
    private int rtMax = 250;
    /**
     * There are two saved sets, standard and off-road, and both start at 180, 200 and 250 for min,
     * rec and max. The pressure dialog writes into the set that matches the switch, so switching
     * back brings back the other set's last values.
     */
    private int standardFtMin = 180, standardFtRec = 200, standardFtMax = 250;
    private int standardRtMin = 180, standardRtRec = 200, standardRtMax = 250;
    private int offRoadFtMin = 180, offRoadFtRec = 200, offRoadFtMax = 250;
    private int offRoadRtMin = 180, offRoadRtRec = 200, offRoadRtMax = 250;
    private EditText carNameInput, makeInput, modelInput, yearInput;
    private AppCompatButton cancelButton;
    AppCompatButton nextButton;
    private SwitchCompat zeroAlertSwitch, offRoadSwitch;

    /**
     * Steps are 0 intro, 1 scan, 2 photo and name, 3 make and model, 4 year and 5 pressures; when
     * onClick moves past 5 it calls saveSettings instead of showing a step.
     */
    private int currentStep;
    /**
     * Sensitivity is 0, 1 or 2, set by the low, mid and high segmented buttons; it starts at mid.
     */
    private int sensitivity = 1;
    /**
     * Base name, without .png, of the photo written by processPickedImage; while it is empty, Next
     * on step 2 advances without an upload.
     */
    private String imageName = "";
    /**
     * SaveSuccessRunnable sets carId to the new document id, and carId keys the PROFILE_IMAGE
     * preferences and the post and check preference files. inCarKey and incarType are set there
     * too; uploadProfileImage uses inCarKey, and the pressure limits and dialog use incarType.
     */
    String carId, inCarKey = "", incarType = "";

    /**
     * Back does nothing here; the wizard is left through the finish() calls in its buttons and
     * dialogs.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Request code 50 sends the system result to onRequestPermissionsResult, which checks for the
     * same code.
     */
    private void requestAppPermissions(final String[] requestedPermissions) {
        ActivityCompat.requestPermissions(InstallIncarActivity.this, requestedPermissions, 50);
    }

    /**
     * Shows the loading dialog and starts registration. installInCar reports through three
     * callbacks: onInstalled passes the new car and sensor strings to saveNewInCar, onProgress
     * moves the dialog's bar, and onResult carries a failure code with owner and signal details.
     * Each callback switches to the UI thread first.
     */
    private void startInCarScan() {
        DialogManager.showLoadingDialog(InstallIncarActivity.this, getString(R.string.global_loading), getString(R.string.install_incar_scanning_nearby_flowtire));
        InstallationHelper.installInCar(InstallIncarActivity.this, new InstallationHelper.InstallCallback() {
            @Override
            public void onInstalled(String docId, InCar newInCar, ArrayList checkSensors, String sensorFrontTire, String sensorRearTire) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        saveNewInCar(newInCar, docId, checkSensors, sensorFrontTire, sensorRearTire);
                    }
                });
            }
        }, new InstallationHelper.ProgressListener() {
            @Override
            public void onProgress(int curProgress, int maxProgress) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogManager.updateLoadingProgress(curProgress, maxProgress);
                    }
                });
            }
        }, new InstallationHelper.ResultCallback() {
            @Override
            public void onResult(String errorCode, String ownerEmail, String ft2DateCreated, String receivedSignal, String frontBda, String rearBda) {
                // BLE state is reset on every failure before any dialog appears; Retry then goes
                // through rescanInCar, which starts a fresh startInCarScan.
                BleUtils.reset();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String title, message;

                        Log.e("scan incar", "onFailed: " + errorCode);
                        DialogManager.dismissLoadingDialog();
                        // Handle different error scenarios based on error code
                        if (errorCode.equals(getString(R.string.err_inCarFoundOwnedByUser))) {
                            // Failure codes are matched against string resources, so a code is
                            // itself display text.
                            String warningTitle = getString(R.string.information);
                            // In the owned-by-user case the code is also the format string, and
                            // ownerEmail fills its placeholder.
                            String failureMessage = String.format(errorCode, ownerEmail);
                            // Transfer asks the server to move ownership to the signed-in email. A
                            // transfer error offers a rescan or exit, and a transfer success shows
                            // the server's message and exits. Cancel exits, and return skips the
                            // shared retry dialog below.
                            DialogManager.showConfirmDialog(
                                    InstallIncarActivity.this,
                                    warningTitle,
                                    failureMessage,
                                    getString(R.string.transfer),
                                    getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            DocumentHelper.requestOwnershipTransfer("", ownerEmail, UserPrefs.getEmail(), new DocumentHelper.OwnershipCallback() {
                                                @Override
                                                public void onError(String data) {
                                                    DialogManager.showConfirmDialog(InstallIncarActivity.this,
                                                            getString(R.string.info), data,
                                                            getString(R.string.retry),
                                                            getString(R.string.cancel),
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    rescanInCar();
                                                                }  // Rescan the car if user clicks Yes
                                                            }, new DialogInterface.OnClickListener() {  // Just cancel the scan if user clicks No
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            // Back to incar menu
                                                                            BleUtils.reset();
                                                                            finish();
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                }  // Show a dialog when error happened

                                                @Override
                                                public void onSuccess(String data) {
                                                    DialogManager.showInfoWarningDialog(InstallIncarActivity.this,
                                                            getString(R.string.transfer),
                                                            data,
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            // Back to incar menu
                                                                            BleUtils.reset();
                                                                            finish();
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                }
                                            });
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Back to incar menu
                                                    BleUtils.reset();
                                                    finish();
                                                }
                                            });
                                        }
                                    });
                            return;
                        } else if (errorCode.equals(getString(R.string.warning_inCarToBeAttached_others))) {
                            // Generic incar warning message
                            title = errorCode;
                            // The remaining branches only choose a title and message, and all of
                            // them share the retry and cancel dialog below; this one fills the
                            // message with ownerEmail and the literal others.
                            message = String.format(getString(R.string.warning_inCarToBeAttachedMessage), ownerEmail, "others");
                        } else if (errorCode.equals(getString(R.string.warning_FT2DateExpired_mm_dd_yyyy))) {
                            // FT2 expiration warning
                            title = getString(R.string.warning_inCarToBeAttached_others);
                            // The expired case reuses the attached-to-others title and fills the
                            // dated message with ownerEmail, frontBda and receivedSignal, in that
                            // order.
                            message = String.format(getString(R.string.warning_inCarToBeAttachedInCarCreatedMessageWithDate), ownerEmail, frontBda, receivedSignal);
                        } else if (errorCode.equals(getString(R.string.warning_inCarRecognisedByWrongInCarType))) {
                            title = errorCode;
                            message = String.format(getString(R.string.warning_inCarToBeTransferedMessage), ownerEmail);
                        } else {
                            // Generic failure message
                            title = getString(R.string.info);
                            // A code that matches none of the above is shown as it came under the
                            // generic info title.
                            message = errorCode;
                        }
                        // Show the dialog
                        DialogManager.showConfirmDialog(
                                InstallIncarActivity.this,
                                title,
                                message,
                                getString(R.string.retry),
                                getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Retry dismisses the loading dialog and scans again, and
                                        // Cancel resets BLE and finishes.
                                        rescanInCar();
                                    }  // Rescan the car if user clicks Yes
                                }, new DialogInterface.OnClickListener() {  // Just cancel the scan if user clicks No
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Back to incar menu
                                                BleUtils.reset();
                                                finish();
                                            }
                                        });
                                    }
                                });
                    }
                });
            }  // Handle the error, inCar is not found or ownership found by another user
        });
    }

    /**
     * Last stage of the settings save: scans the unit again and syncs the edited car. Success goes
     * through SyncResultCallback, and failure marks the car pending, caches it and persists it
     * anyway, so both paths end in persistInCar and its UpdateInCarListener.
     */
    private void syncInCarData(InCar incar) {
        Log.e("syncing", "startScanInCar: start sync");
        InstallationHelper.scanAndSyncInCar(
                InstallIncarActivity.this,
                incar,
                false,
                new SyncResultCallback(InstallIncarActivity.this, incar),
                new InstallationHelper.ProgressListener() {  // Create a new progress listener for sync
                    @Override
                    public void onProgress(int curProgress, int maxProgress) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogManager.updateLoadingProgress(curProgress, maxProgress);
                            }
                        });
                    }
                },
                new InstallationHelper.ResultCallback() {  // Create a new error result callback for sync
                    private void onSyncError(String error, InCar inCar) {
                        Log.e("syncing", "onError: " + error);

                        // The car is flagged pending before it is cached and saved, so both the
                        // cached copy and the saved one carry the flag.
                        inCar.setIsPending(true);
                        CacheMemoryHelper.storeInCar(inCar);  // Save the setting to local memory
                        persistInCar(inCar);
                    }

                    @Override
                    public void onResult(String message, String value1, String value2, String value3, String value4, String value5) {
                        runOnUiThread(() -> onSyncError(message, incar));
                    }
                }
        );
    }

    /**
     * Shown when a pick or a photo save fails. Retry restarts the permission check and the picker,
     * and Cancel just closes the dialog, so the wizard stays on its current step.
     */
    private void showSaveErrorDialog() {
        DialogManager.dismissLoadingDialog();
        DialogManager.showConfirmDialog(
                InstallIncarActivity.this,
                getString(R.string.err_failed_to_save_word),
                getString(R.string.install_incar_unable_to_save_photo),
                getString(R.string.retry),
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestImagePermissions();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogManager.dismissConfirmDialog();
                            }
                        });
                    }
                });
    }

    /**
     * Uploads imageName plus .png for inCarKey using the APP_TOKEN preference, and
     * ProfileUploadCallback dispatches the server's answer.
     */
    private void uploadProfileImage(String inCarKey, String imageName) {
        // Upload the image to the server
        String appToken = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        // Without a token, the photo file and its preference are dropped, imageName is cleared and
        // a message is shown, so the step does not advance.
        if (!appToken.equals("")) {
            ProfileUploadCallback uploadCallback = new ProfileUploadCallback(this, imageName);
            // Send request to server
            ImageUploader.logAndUploadImage(
                    this,
                    appToken,
                    inCarKey,
                    imageName,
                    imageName + ".png",
                    uploadCallback
            );
        } else {
            // onClick has just set this preference to imageName, so the newly saved photo is the
            // file deleted here.
            deleteProfileImageFile(FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + carId, ""));
            this.imageName = "";
            DialogManager.dismissLoadingDialog();
            DialogManager.showInfoWarningDialog(this, this.getString(R.string.information), this.getString(R.string.install_incar_require_app_token), null);
        }
    }

    /**
     * Opens the picker only when the server version check allows this app; otherwise a warning
     * asks the user to update first.
     */
    private void checkPickPermissions() {
        ApiClient.checkServerVersion(this, new ApiClient.VersionCallback() {
            @Override
            public void onResult(final boolean allowed) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (allowed) {
                            // The permission set follows the base activity's OS version checks:
                            // camera plus write storage, camera plus read media images, or camera
                            // alone.
                            String[] requestedPermissions;
                            if (isAndroid10OrEarlier()) {
                                requestedPermissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            } else if (isTiramisuOrLater()) {
                                requestedPermissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES};
                            } else {
                                requestedPermissions = new String[]{Manifest.permission.CAMERA};
                            }
                            final String[] permissionsList = requestedPermissions;
                            Dexter.withActivity(InstallIncarActivity.this).withPermissions(requestedPermissions)
                                    .withListener(new MultiplePermissionsListener() {
                                        @Override
                                        public void onPermissionRationaleShouldBeShown(List<com.karumi.dexter.listener.PermissionRequest> permissions, PermissionToken token) {
                                            token.continuePermissionRequest();
                                        }

                                        @Override
                                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                                            // When all permissions are granted, the camera or
                                            // gallery chooser opens. When any is permanently
                                            // denied, a plain request with code 50 follows, and
                                            // its result comes back through
                                            // onRequestPermissionsResult; a denial that is not
                                            // permanent does nothing further.
                                            if (report.areAllPermissionsGranted()) {
                                                showImageSourceDialog();
                                            }  // Open dialog box
                                            if (report.isAnyPermissionPermanentlyDenied()) {
                                                requestAppPermissions(permissionsList);
                                            }
                                        }
                                    })
                                    .check();
                        } else {
                            // The warning attaches to whatever activity the application reports as
                            // current.
                            DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), getString(R.string.information), getString(R.string.install_incar_update_app_first), null);
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds the permission message and offers a Grant button that opens this app's system
     * settings page, where the permission can be turned on. When both are missing and a version
     * check matches, the storage message replaces the camera one.
     */
    private void requestCameraPermission() {
        String message = "";
        if (!PermissionCheckingHelper.hasCameraPermission(InstallIncarActivity.this)) {
            message = FoboApplication.instance.getString(R.string.settings_Permission_Camera_Message);
        }
        if (!PermissionCheckingHelper.hasStoragePermission(InstallIncarActivity.this)) {
            if (isAndroid10OrEarlier()) {
                message = FoboApplication.instance.getString(R.string.settings_Permission_Storage_Message);
            } else if (isTiramisuOrLater()) {
                message = FoboApplication.instance.getString(R.string.settings_Permission_Storage_Message);
            }
        }
        DialogManager.showConfirmDialog(
                InstallIncarActivity.this,
                getString(R.string.information),
                message,
                FoboApplication.instance.getString(R.string.grant),
                FoboApplication.instance.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        appSettingsIntent.setData(Uri.fromParts("package", getPackageName(), null)); // Attach package name for package specific permission
                        startActivity(appSettingsIntent);
                    }
                }, null);
    }

    /**
     * Called by ProfileUrlSaver with the server path after a successful upload. It renames the
     * local imageName plus .png file to the path's sixth segment, with everything but letters,
     * digits and dots removed, and stores that name without its extension as PROFILE_IMAGE plus
     * carId. For example, /a/b/c/d/my-pic.png splits into an empty segment then a, b, c, d and
     * my-pic.png, which gives the file mypic.png and the preference mypic. The path needs at least
     * six segments and the name needs a dot.
     */
    final void saveProfileImageFile(String imageName, String path) {
        String[] pathFragments = path.split("/");

        // The server file name is the sixth path segment
        String fileName = pathFragments[5].replaceAll("[^a-zA-Z0-9\\.]", "");

        // Create a File object
        File temporaryFile = new File(FoboApplication.instance.getExternalFilesDir(null), imageName + ".png");
        File newFile = new File(FoboApplication.instance.getExternalFilesDir(null), pathFragments[5].replaceAll("[^a-zA-Z0-9\\.]", ""));
        temporaryFile.renameTo(newFile);  // Rename the temp file to server returned name

        // Save the new profile image name
        FoboApplication.instance.putStringPreference("PROFILE_IMAGE" + carId, fileName.substring(0, fileName.indexOf(".")));

        DialogManager.dismissLoadingDialog();
        ToastHelper.showToast(this, this.getString(R.string.install_incar_snapshot_save_success), false);

        DocumentHelper.getInCarList(null);
        // On the photo path this is the only place the step advances, because onClick does not
        // increment when imageName is set; after 2000 ms step 2 becomes step 3.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Move to the next step
                currentStep++;
                showStep(currentStep);
            }
        }, 2000);
    }

    /**
     * Reached from a photo tap and from the retry paths. When camera and storage are both held it
     * goes straight to checkPickPermissions; otherwise it collects the missing permissions and
     * requests them with code 50.
     */
    private void requestImagePermissions() {
        List<String> requestedPermissions = new ArrayList<>();
        if (PermissionCheckingHelper.hasCameraPermission(InstallIncarActivity.this) && PermissionCheckingHelper.hasStoragePermission(InstallIncarActivity.this)) {
            checkPickPermissions();
        } else {
            if (!PermissionCheckingHelper.hasCameraPermission(InstallIncarActivity.this)) {
                requestedPermissions.add(Manifest.permission.CAMERA);
            }  // NEED CAMERA, STORAGE permission. Adding to list of permissions to be requested
            if (!PermissionCheckingHelper.hasStoragePermission(InstallIncarActivity.this)) {
                if (isAndroid10OrEarlier()) {
                    requestedPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else if (isTiramisuOrLater()) {
                    requestedPermissions.add(Manifest.permission.READ_MEDIA_IMAGES);
                }
            }  // NEED STORAGE permission. Adding to list of permissions to be requested
            if (!requestedPermissions.isEmpty()) {
                String[] permissionsArray = new String[requestedPermissions.size()];
                requestedPermissions.toArray(permissionsArray);  // Copy elements from the list to the array

                requestAppPermissions(permissionsArray);
            }
        }
    }

    /**
     * Handles the cropped image that ImagePickerActivity returns in the path extra. The loading
     * dialog appears after 300 ms and the work runs after 5000 ms, both posted from the UI thread.
     * The image is decoded with a sample size based on the profile view's current size, written as
     * a PNG and then shown. Any exception ends in showSaveErrorDialog.
     */
    private void processPickedImage(final Intent data) {
        Log.e("InstallIncarActivity", "getImageFromIntent: ");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                DialogManager.showLoadingDialog(InstallIncarActivity.this, getString(R.string.submit), getString(R.string.install_incar_taking_photo_dialog_msg));
            }
        }, 300);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Uri imageUri = data.getParcelableExtra("path");
                // Process the selected image
                try {
                    InputStream inputStream = getContentResolver().openInputStream(imageUri);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    int requiredWidth = profileImage.getWidth();
                    int requiredHeight = profileImage.getHeight();

                    options.inSampleSize = BitmapUtils.calculateInSampleSize(options, requiredWidth, requiredHeight);  // Calculate the sample size

                    // Decode the image with the calculated sample size
                    Bitmap payload = BitmapFactory.decodeStream(inputStream, null, options);

                    // Save cropped image
                    imageName = carId + "_" + (new Date().getTime() / 1000);
                    // The name is carId, an underscore and the current Unix seconds, so carId abc
                    // at 12345 seconds gives abc_12345.png. Keeping it in imageName is what makes
                    // Next on step 2 upload this file.
                    File profileImageFile = new File(new File(FoboApplication.instance.getExternalFilesDir(null), imageName + ".png").toString());

                    FileOutputStream fos = new FileOutputStream(profileImageFile);
                    // PNG is lossless, so the quality value of 100 has no effect.
                    payload.compress(Bitmap.CompressFormat.PNG, 100, fos);  // Compress and save the image
                    fos.flush();
                    fos.close();

                    showProfileImage();  // Display the profile image on the ImageView
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    showSaveErrorDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                    showSaveErrorDialog();
                }
            }
        }, 5000);
    }

    /**
     * Dismisses any open loading dialog before startInCarScan opens a new one.
     */
    private void rescanInCar() {
        DialogManager.dismissLoadingDialog();
        startInCarScan();
    }

    /**
     * Shows the photo named by imageName. An empty name shows the default vehicle icon, and an
     * existing file is decoded and cropped to a square. A missing file only shows a toast. If
     * opening the file fails, the default icon comes back and the file and its preference are
     * removed. It also closes the loading dialog that processPickedImage opened.
     */
    private void showProfileImage() {
        DialogManager.dismissLoadingDialog();
        String inCarPrefs = imageName;
        Log.e("InstallIncarActivity", "initProfileImage: " + inCarPrefs);
        if (!inCarPrefs.equals("")) {
            File imageFile = new File(FoboApplication.instance.getExternalFilesDir(null), inCarPrefs + ".png");
            if (imageFile.exists()) {
                try {
                    InputStream inputStream = new FileInputStream(imageFile);
                    Bitmap decodedImage = BitmapFactory.decodeStream(inputStream);  // Save the accessed decode stream into bitmap

                    decodedImage = BitmapUtils.cropToSquare(decodedImage);  // Crop the image to square

                    profileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    profileImage.setImageBitmap(decodedImage);
                } catch (FileNotFoundException e) {
                    profileImage.setImageResource(R.drawable.ic_vehicled); // the default img
                    deleteProfileImageFile(inCarPrefs);
                    e.printStackTrace();
                }
            } else {
                ToastHelper.showToast(InstallIncarActivity.this, getString(R.string.settings_vehicleaddedit_photo_not_found_prompt), false);
            }
        } else {
            profileImage.setImageResource(R.drawable.ic_vehicled); // the default img
        }
    }

    /**
     * Binds the views, starts the looping intro video, shows the active pressure ranges and step
     * 0, and then registers this activity as the click listener for the buttons, skip text, photo,
     * sensitivity buttons and both pressure rows.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installincar);

        // Set the root background from the theme
        View rootLayout = findViewById(R.id.install_incar_root);
        // The root background is read from the textColorOnSurface theme attribute; passing true
        // resolves references, so data holds the final value.
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.textColorOnSurface, typedValue, true);
        rootLayout.setBackgroundColor(typedValue.data);

        // false requests light status bar icons, which suit a dark bar background.
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);

        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, windowInsets) -> applyWindowInsets(v, windowInsets));

        // Set up the toolbar
        Toolbar mainToolbar = findViewById(R.id.installIncarImageToolBar);
        setSupportActionBar(mainToolbar);

        TextView title = mainToolbar.findViewById(R.id.menuTitle);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }
        title.setText(getString(R.string.install_activity_title));

        // Initialize UI components

        introSection = findViewById(R.id.introSection);
        sensorSection = findViewById(R.id.sensorSection);
        nameSection = findViewById(R.id.nameSection);
        makeModelSection = findViewById(R.id.makeModelSection);
        yearSection = findViewById(R.id.yearSection);
        pressureSection = findViewById(R.id.pressureSection);
        formScrollView = findViewById(R.id.installincarscrollview);
        introVideo = findViewById(R.id.introVideo);
        profileImage = findViewById(R.id.uploadphoto);

        titleText = findViewById(R.id.main_title);
        subtitleText = findViewById(R.id.subtitle1);
        hintText = findViewById(R.id.hint);
        descriptionText = findViewById(R.id.desc);
        skipText = findViewById(R.id.skip);
        carNameText = findViewById(R.id.carname);

        ftMinValueText = findViewById(R.id.ftmin_value);
        ftRecValueText = findViewById(R.id.ftrec_value);
        ftMaxValueText = findViewById(R.id.ftmax_value);
        rtMinValueText = findViewById(R.id.rtmin_value);
        rtRecValueText = findViewById(R.id.rtrec_value);
        rtMaxValueText = findViewById(R.id.rtmax_value);

        carNameInput = findViewById(R.id.car_name);
        makeInput = findViewById(R.id.edt_make);
        modelInput = findViewById(R.id.edt_model);
        yearInput = findViewById(R.id.edt_year);
        cancelButton = findViewById(R.id.btn_negative);
        nextButton = findViewById(R.id.btn_positive);

        zeroAlertSwitch = findViewById(R.id.zero_alert);
        offRoadSwitch = findViewById(R.id.off_road);

        SegmentedButton lowRadio = findViewById(R.id.btn_low);
        SegmentedButton midRadio = findViewById(R.id.btn_mid);
        SegmentedButton highRadio = findViewById(R.id.btn_high);

        // Setup UI
        LinearLayout ftLayout = findViewById(R.id.ftpressure_layout);
        LinearLayout rtLayout = findViewById(R.id.rtpressure_layout);

        // Setup video
        String videoPath = "android.resource://" + getPackageName() + "/" + R.raw.moccabms2_4x;
        introVideo.setVideoURI(Uri.parse(videoPath));
        // Playback starts before the listener is set, and looping is switched on once the media
        // player reports it is prepared.
        introVideo.start();

        // Video looping
        introVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
            }
        });

        // Modification of different car mode
        offRoadSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Toggling copies the matching saved set into the active values and redraws all
                // six labels. saveSettings later reads this same switch to pick the mode.
                if (isChecked) {
                    ftMin = offRoadFtMin;
                    ftRec = offRoadFtRec;
                    ftMax = offRoadFtMax;
                    rtMin = offRoadRtMin;
                    rtRec = offRoadRtRec;
                    rtMax = offRoadRtMax;
                } else {
                    ftMin = standardFtMin;
                    ftRec = standardFtRec;
                    ftMax = standardFtMax;
                    rtMin = standardRtMin;
                    rtRec = standardRtRec;
                    rtMax = standardRtMax;
                }
                ftMinValueText.setText(UnitConverter.formatPressureWhole(ftMin));
                ftRecValueText.setText(UnitConverter.formatPressureWhole(ftRec));
                ftMaxValueText.setText(UnitConverter.formatPressureWhole(ftMax));
                rtMinValueText.setText(UnitConverter.formatPressureWhole(rtMin));
                rtRecValueText.setText(UnitConverter.formatPressureWhole(rtRec));
                rtMaxValueText.setText(UnitConverter.formatPressureWhole(rtMax));
            }
        });

        // Default setup
        ftMinValueText.setText(UnitConverter.formatPressureWhole(ftMin));
        ftRecValueText.setText(UnitConverter.formatPressureWhole(ftRec));
        ftMaxValueText.setText(UnitConverter.formatPressureWhole(ftMax));
        rtMinValueText.setText(UnitConverter.formatPressureWhole(rtMin));
        rtRecValueText.setText(UnitConverter.formatPressureWhole(rtRec));
        rtMaxValueText.setText(UnitConverter.formatPressureWhole(rtMax));

        // Set initial UI
        showStep(0);

        // Set colors
        nextButton.setBackgroundTintList(ColorStateList.valueOf(MaterialColors.getColor(InstallIncarActivity.this, R.attr.colorSecondary, Color.BLACK)));

        // Set click listeners
        nextButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        skipText.setOnClickListener(this);
        profileImage.setOnClickListener(this);
        lowRadio.setOnClickListener(this);
        midRadio.setOnClickListener(this);
        highRadio.setOnClickListener(this);
        ftLayout.setOnClickListener(this);
        rtLayout.setOnClickListener(this);
    }

    /**
     * Deletes imageName plus .png from the app's external files directory when the name is
     * non-empty, and always clears the PROFILE_IMAGE preference for the current carId.
     */
    final void deleteProfileImageFile(String imageName) {
        // Clean up the image if it exists
        if (!imageName.equals("")) {
            File imageFile = new File(FoboApplication.instance.getExternalFilesDir(null), imageName + ".png");
            if (imageFile.exists()) {
                imageFile.delete();
            }
        }

        // Remove the image preferences
        FoboApplication.instance.removePreference("PROFILE_IMAGE" + carId);
    }

    /**
     * Caches the car, then saves it with the flag false; UpdateInCarListener handles success,
     * error, no-internet and retry. VersionUpgradeListener calls this again after it raises the
     * version.
     */
    final void persistInCar(InCar incar) {
        CacheMemoryHelper.storeInCar(incar);  // Save/update the settings to local memory

        DocumentHelper.saveInCarDocument(incar, false, new UpdateInCarListener(InstallIncarActivity.this, incar));
    }

    /**
     * Validates the scanned sensor list first; SensorMappingCallback then maps the sensor strings
     * onto wheel positions and saves the new car document. The retry listeners call this method
     * again with the same arguments.
     */
    final void saveNewInCar(InCar newInCar, String docId, ArrayList checkSensors, String sensorFrontTire, String sensorRearTire) {
        Log.e("InstallIncarActivity", "saveNewInCar: " + docId + ", checkSensors " + checkSensors);
        InstallationHelper.checkValidSensors(checkSensors, new SensorMappingCallback(InstallIncarActivity.this, sensorFrontTire, newInCar, sensorRearTire, docId, checkSensors));
    }

    /**
     * Copies every wizard field into the cached InCar for carId and passes it to syncInCarData. An
     * empty year field saves 0, and the version goes up by one before the sync, so version 1 from
     * install becomes 2.
     */
    private void saveSettings() {
        // Get data from UI
        String make = makeInput.getText().toString().trim();
        String model = modelInput.getText().toString().trim();

        int year = 0;
        if (!yearInput.getText().toString().trim().isEmpty()) {
            // Get year
            year = Integer.parseInt(yearInput.getText().toString());
        }

        // Get InCar prefs
        InCar inCar = InCar.getInstance(carId);
        Log.e("InstallIncarActivity", "saveSetting: " + inCar.getAirpair() + " " + inCar.getKey());
        Log.e("VehicleSettings", "onExecute: toSave = " + false + ", isPending = " + false);
        // The success, no-internet and error runnables of UpdateInCarListener dismiss this loading
        // dialog.
        DialogManager.showLoadingDialog(InstallIncarActivity.this, getString(R.string.save), "");
        inCar.setName(carNameInput.getText().toString().trim());
        inCar.setSensitivity(sensitivity);

        // Mode is 1 when the off-road switch is on and 0 otherwise, and the branch below tests
        // this same value.
        inCar.setMode(offRoadSwitch.isChecked() ? 1 : 0);
        inCar.setGetZeroAlert(zeroAlertSwitch.isChecked());

        // Set vehicle details
        inCar.setVehicleMake(make);
        inCar.setVehicleModel(model);
        inCar.setVehicleYear(year);

        // Set pressures
        Map<String, Object> mapPressure = new HashMap<>();
        Map<String, Object> mapOffRoadPressure = new HashMap<>();

        // Only the map for the current mode is rebuilt: mode 0 writes pressureSettings and mode 1
        // writes offRoadSettings. Each wheel's max, min and rec go through
        // LengthLimits.computeLimits together with incarType.
        if (inCar.getMode() == 0) {
            // Save pressure as standard
            Map<String, Object> postSpecFT = new HashMap<>();
            postSpecFT.put("max", ftMax);
            postSpecFT.put("min", ftMin);
            postSpecFT.put("rec", ftRec);
            mapPressure.put("FT", LengthLimits.computeLimits(ftMax, ftMin, ftRec, postSpecFT, incarType));

            Map<String, Object> postSpecRT = new HashMap<>();
            postSpecRT.put("max", rtMax);
            postSpecRT.put("min", rtMin);
            postSpecRT.put("rec", rtRec);
            mapPressure.put("RT", LengthLimits.computeLimits(rtMax, rtMin, rtRec, postSpecRT, incarType));

            inCar.setPressureSettings(mapPressure);
        } else {
            // Save pressure as off-road
            Map<String, Object> postSpecFT = new HashMap<>();
            postSpecFT.put("max", ftMax);
            postSpecFT.put("min", ftMin);
            postSpecFT.put("rec", ftRec);
            mapOffRoadPressure.put("FT", LengthLimits.computeLimits(ftMax, ftMin, ftRec, postSpecFT, incarType));

            Map<String, Object> postSpecRT = new HashMap<>();
            postSpecRT.put("max", rtMax);
            postSpecRT.put("min", rtMin);
            postSpecRT.put("rec", rtRec);
            mapOffRoadPressure.put("RT", LengthLimits.computeLimits(rtMax, rtMin, rtRec, postSpecRT, incarType));

            inCar.setOffRoadSettings(mapOffRoadPressure);
        }

        inCar.setVersion(inCar.getVersion() + 1);

        syncInCarData(inCar);
    }

    /**
     * Draws one step by setting its texts and section visibility. Steps 1 to 4 and the default
     * branch set currentStep, and step 5 keeps the value the caller already set. Any value outside
     * 1 to 5, including 0, shows the intro.
     */
    private void showStep(int step) {
        switch (step) {
            case 1:  // Welcome
                currentStep = 1;
                titleText.setText(R.string.install_incar_1_welcome);
                subtitleText.setText(R.string.install_incar_2_message_install);
                hintText.setText(R.string.install_incar_3_flip);
                descriptionText.setText(R.string.install_incar_4_step_1);
                descriptionText.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.INVISIBLE);
                introVideo.setVisibility(View.VISIBLE);
                formScrollView.setVisibility(View.GONE);

                // The scan starts as soon as step 1 is shown, with Next hidden, so the step is
                // left through SaveSuccessRunnable's click or through a failure dialog.
                rescanInCar();
                break;
            case 2:  // Photo and name
                currentStep = 2;
                titleText.setText(R.string.install_incar_7_photo);
                subtitleText.setText(R.string.install_incar_2_message_install_sub);
                hintText.setText(R.string.install_incar_8_hint_1);
                descriptionText.setText(R.string.install_incar_9_hint_2);
                descriptionText.setVisibility(View.VISIBLE);
                nextButton.setText(R.string.next);
                nextButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.INVISIBLE);
                skipText.setVisibility(View.GONE);
                introVideo.setVisibility(View.GONE);
                nameSection.setVisibility(View.VISIBLE);
                makeModelSection.setVisibility(View.GONE);
                yearSection.setVisibility(View.GONE);
                pressureSection.setVisibility(View.GONE);
                formScrollView.setVisibility(View.VISIBLE);
                break;
            case 3:
                currentStep = 3;
                titleText.setText(R.string.input_vehicle_name);
                subtitleText.setText(R.string.install_incar_2_message_install_sub);
                hintText.setText(R.string.install_incar_10_name);
                descriptionText.setText(R.string.install_incar_11_name_descrip);
                descriptionText.setVisibility(View.VISIBLE);
                nextButton.setText(R.string.next);
                cancelButton.setText(R.string.later);
                nextButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                introVideo.setVisibility(View.GONE);
                nameSection.setVisibility(View.GONE);
                makeModelSection.setVisibility(View.VISIBLE);
                yearSection.setVisibility(View.GONE);
                pressureSection.setVisibility(View.GONE);
                formScrollView.setVisibility(View.VISIBLE);
                break;
            case 4:
                currentStep = 4;
                titleText.setText(R.string.input_Year);
                subtitleText.setText(R.string.install_incar_2_message_install_sub);
                hintText.setText(R.string.install_incar_14_Year);
                descriptionText.setText(R.string.install_incar_16_Year_Description);
                descriptionText.setVisibility(View.VISIBLE);
                nextButton.setText(R.string.next);
                cancelButton.setText(R.string.later);
                nextButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                introVideo.setVisibility(View.GONE);
                nameSection.setVisibility(View.GONE);
                makeModelSection.setVisibility(View.GONE);
                yearSection.setVisibility(View.VISIBLE);
                pressureSection.setVisibility(View.GONE);
                formScrollView.setVisibility(View.VISIBLE);
                break;
            case 5:  // Pressure
                titleText.setText(R.string.input_pressure);
                subtitleText.setText(R.string.install_incar_2_message_install_sub);
                hintText.setText(R.string.install_incar_13_pressure_settings_descrip);
                descriptionText.setText(R.string.settings_pressure_optimum_desc);
                descriptionText.setVisibility(View.VISIBLE);
                nextButton.setText(R.string.done);
                nextButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.GONE);
                introVideo.setVisibility(View.GONE);
                nameSection.setVisibility(View.GONE);
                makeModelSection.setVisibility(View.GONE);
                yearSection.setVisibility(View.GONE);
                pressureSection.setVisibility(View.VISIBLE);
                formScrollView.setVisibility(View.VISIBLE);
                break;
            default:
                currentStep = 0;
                titleText.setText(R.string.install_incar_0_title);
                subtitleText.setText(R.string.install_incar_00_title_description);
                hintText.setText(R.string.install_incar_3_flip);
                descriptionText.setText(R.string.install_incar_00_description);
                descriptionText.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                introVideo.setVisibility(View.VISIBLE);
                formScrollView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Lets the user choose camera or gallery; either choice launches ImagePickerActivity with
     * request code 51.
     */
    private void showImageSourceDialog() {
        ImagePickerActivity.showImagePickerOptions(InstallIncarActivity.this, new ImagePickerActivity.ImagePickerListener() {
            @Override
            public void onCameraOptionSelected() {
                openCameraPicker();
            }

            @Override
            public void onGalleryOptionSelected() {
                openGalleryPicker();
            }
        });
    }

    /**
     * Pads the left, top and right edges by the system bar and cutout insets and keeps the
     * existing bottom padding; returning CONSUMED stops the insets from reaching child views.
     */
    private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        view.setPadding(insets.left, insets.top, insets.right, view.getPaddingBottom());
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Both pickers use request 51. RESULT_OK passes the intent to processPickedImage, and any
     * other result, including a cancelled pick, shows the save-error dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 51) {
            if (resultCode == Activity.RESULT_OK) {
                // Image selected successfully
                processPickedImage(data);
            } else {
                showSaveErrorDialog();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Unlike the gallery picker, this one also caps the cropped bitmap size.
     */
    private void openCameraPicker() {
        Intent intent = new Intent(InstallIncarActivity.this, ImagePickerActivity.class);
        intent.putExtra("image_picker_option", 0); // Set flag to choose camera
        intent.putExtra("lock_aspect_ratio", true); // Lock the aspect ratio of cropping
        intent.putExtra("aspect_ratio_x", 1);  // Set the aspect ratio to square
        intent.putExtra("aspect_ratio_Y", 1);
        intent.putExtra("set_bitmap_max_width_height", true);
        intent.putExtra("max_width", 1000);  // Set the maximum width for cropping
        intent.putExtra("max_height", 1000);  // Set the maximum height for cropping
        startActivityForResult(intent, 51);
    }

    private void openGalleryPicker() {
        Intent intent = new Intent(InstallIncarActivity.this, ImagePickerActivity.class);
        intent.putExtra("image_picker_option", 1); // Set flag to choose gallery
        intent.putExtra("lock_aspect_ratio", true); // Lock the aspect ratio of cropping
        intent.putExtra("aspect_ratio_x", 1);  // Set the aspect ratio to square
        intent.putExtra("aspect_ratio_Y", 1);
        startActivityForResult(intent, 51);
    }

    /**
     * Handles code 50 and checks only the first grant result. If it was granted,
     * requestImagePermissions runs again to ask for anything still missing or to continue to the
     * picker. If it was denied and shouldShowRequestPermissionRationale returns false for the
     * missing permission, the settings dialog from requestCameraPermission is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 50) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permissions granted
                requestImagePermissions();
            } else {
                // Permissions not granted
                if (!PermissionCheckingHelper.hasCameraPermission(InstallIncarActivity.this)) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(InstallIncarActivity.this, Manifest.permission.CAMERA)) {
                        requestCameraPermission();
                    }
                }
                // Camera permission
                else if (!PermissionCheckingHelper.hasStoragePermission(InstallIncarActivity.this)) {
                    if (isAndroid10OrEarlier()) {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(InstallIncarActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            requestCameraPermission();
                        }
                    } else if (isTiramisuOrLater()) {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(InstallIncarActivity.this, Manifest.permission.READ_MEDIA_IMAGES)) {
                            requestCameraPermission();
                        }
                    }
                }
                // Storage permission
            }
        }
    }

    /**
     * Replaces the view's input filters with a single length filter and returns the same view,
     * which is why callers assign the result back to their field.
     */
    public EditText limitInputLength(EditText editText, int maxLength) {
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(maxLength);
        editText.setFilters(filters);
        return editText;
    }

    /**
     * Dispatches every click registered in onCreate by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.uploadphoto:
                requestImagePermissions();
                break;
            case R.id.btn_positive:
                // Check input validity and save data
                boolean isInvalid = false;
                // Step 2 needs a non-blank name, and a valid name gets a 32-character limit.
                if (currentStep == 2) {
                    if (carNameInput.getText().toString().trim().isEmpty()) {
                        isInvalid = true;
                        carNameInput.setError(getString(R.string.invalid_carname));
                        carNameInput.requestFocus();
                    } else {
                        carNameInput = limitInputLength(carNameInput, 32);
                    }
                } else if (currentStep == 4) {
                    // The year must be blank, or exactly four characters that do not start with 0:
                    // 1234 passes, while 123 and 0123 fail. The make and model limits are applied
                    // either way.
                    if (((yearInput.getText().length() == 0) || (yearInput.getText().length() == 4)) && !yearInput.getText().toString().trim().startsWith("0")) {
                        yearInput = limitInputLength(yearInput, 4);
                    } else {
                        isInvalid = true;
                        yearInput.setError(getString(R.string.invalid_year));
                        yearInput.requestFocus();
                    }
                    modelInput = limitInputLength(modelInput, 32);  // Limit length beforehand for subsequent call
                    makeInput = limitInputLength(makeInput, 32);
                }

                if (!isInvalid) {
                    // With a photo on step 2, the upload runs and saveProfileImageFile advances
                    // the step later; otherwise the step increments here, and moving past 5 saves
                    // instead of showing a step.
                    if ((currentStep == 2) && !imageName.isEmpty()) {
                        // The name is stored first, and uploadProfileImage receives it read back
                        // from this preference.
                        FoboApplication.instance.putStringPreference("PROFILE_IMAGE" + carId, imageName);
                        uploadProfileImage(inCarKey, FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + carId, ""));
                    } else {
                        currentStep++;
                        if (currentStep > 5) {
                            saveSettings();
                        } else {
                            showStep(currentStep);
                        }
                    }
                }
                break;
            // On steps 3 and 4, which showStep labels with the later string, Cancel saves what has
            // been entered so far; on any other step it closes the wizard.
            case R.id.btn_negative:
                switch (currentStep) {
                    case 3:
                    case 4:
                        saveSettings();
                        break;
                    default:
                        finish();
                        break;
                }
                break;
            case R.id.skip:
                // Skip jumps two steps, for example from 0 to 2, bypassing the scan. The layout
                // hides it and no step shows it, as a save after a skipped scan has no car id.
                currentStep += 2;
                showStep(currentStep);
                break;
            // The choice is only held here; saveSettings writes it to the car.
            case R.id.btn_low:
                sensitivity = 0;
                break;
            case R.id.btn_mid:
                sensitivity = 1;
                break;
            case R.id.btn_high:
                sensitivity = 2;
                break;
            // Both pressure rows open the same range dialog, seeded with that row's active values
            // along with the wheel, incarType and the off-road state.
            case R.id.ftpressure_layout:
            case R.id.rtpressure_layout:
                // Define variables
                Log.e("InstallIncarActivity", "onClick: ft/rt pressure");

                int min = 0, rec = 0, max = 0;
                String wheelPos = "";

                // Set value for the pressure range of the tapped tire
                if (v.getId() == R.id.ftpressure_layout) {
                    wheelPos = "FT";
                    min = ftMin;
                    rec = ftRec;
                    max = ftMax;
                } else if (v.getId() == R.id.rtpressure_layout) {
                    wheelPos = "RT";
                    min = rtMin;
                    rec = rtRec;
                    max = rtMax;
                }

                // Show vehicle setting dialog with proper info
                DialogManager.showVehicleSettingDialog(InstallIncarActivity.this, min, rec, max, wheelPos, incarType, offRoadSwitch.isChecked(), true, new PressureRangeDialog.RangeSelectListener() {
                    @Override
                    public void onRangeSelected(int min, int rec, int max) {
                        // The chosen range goes into both the active values and the saved set that
                        // matches the switch, so it survives a later off-road toggle.
                        if (v.getId() == R.id.ftpressure_layout) {
                            if (offRoadSwitch.isChecked()) {
                                offRoadFtMin = min;
                                offRoadFtRec = rec;
                                offRoadFtMax = max;
                            } else {
                                standardFtMin = min;
                                standardFtRec = rec;
                                standardFtMax = max;
                            }
                            ftMin = min;
                            ftRec = rec;
                            ftMax = max;

                            NewVehicleSettingActivity.setPressureText(ftMin, ftMinValueText);
                            NewVehicleSettingActivity.setPressureText(ftRec, ftRecValueText);
                            NewVehicleSettingActivity.setPressureText(ftMax, ftMaxValueText);
                        } else if (v.getId() == R.id.rtpressure_layout) {
                            if (offRoadSwitch.isChecked()) {
                                offRoadRtMin = min;
                                offRoadRtRec = rec;
                                offRoadRtMax = max;
                            } else {
                                standardRtMin = min;
                                standardRtRec = rec;
                                standardRtMax = max;
                            }
                            rtMin = min;
                            rtRec = rec;
                            rtMax = max;

                            NewVehicleSettingActivity.setPressureText(rtMin, rtMinValueText);
                            NewVehicleSettingActivity.setPressureText(rtRec, rtRecValueText);
                            NewVehicleSettingActivity.setPressureText(rtMax, rtMaxValueText);
                        }
                    }
                });
                break;
            default:
                break;
        }
    }
}
