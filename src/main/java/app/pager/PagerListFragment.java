/*
 * Shows one page of a vehicle pager. The page is either an "add" tab that opens vehicle
 * installation once permissions, location and Bluetooth are ready, or a vehicle page with its
 * name, id, mileage, in-car battery icon, profile photo and four wheel tiles. Vehicle and sensor
 * data come from the shared InCar and Sensor registries through refreshVehicle, which resets the
 * tiles and then passes each sensor to updateSensorView and updateAlertColors. A local broadcast
 * receiver, live between onStart and onStop, and a 5-second handler tick, live between onResume
 * and onPause, keep the page current. The photo, delete and sensor-sync flows chain dialogs,
 * permission requests, server-version checks and uploads, and they end by asking the main activity
 * to rebuild its pages.
 */
package app.pager;

import app.document.ApiClient;
import app.document.BitmapUtils;
import app.document.BleUtils;
import app.document.CacheMemoryHelper;
import app.document.CrashReporter;
import app.document.DialogManager;
import app.document.DocumentHelper;
import app.document.GaugePressureHelper;
import app.document.ImageUploader;
import app.document.InstallationHelper;
import app.document.LocationHelper;
import app.document.MileageHelper;
import app.document.AlertUtils;
import app.document.PermissionCheckingHelper;
import app.document.ToastHelper;
import app.document.UnitConverter;
import app.document.UserPrefs;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.google.android.material.color.MaterialColors;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.activities.FoboBaseActivity;
import my.com.valletra.fobotire2.activities.FoboMainActivity;
import my.com.valletra.fobotire2.activities.ImagePickerActivity;
import my.com.valletra.fobotire2.activities.InstallIncarActivity;
import my.com.valletra.fobotire2.activities.NewSensorActivity;
import my.com.valletra.fobotire2.activities.NewVehicleSettingActivity;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;
import my.com.valletra.fobotire2.widgets.ChangeVehicleWidgetActivity;
import my.com.valletra.fobotire2.widgets.TireWidgetProvider;

/**
 * Pages are built through newInstance, which writes inCarId straight into the field. After the
 * framework recreates the fragment, onCreateView reads the id back from the saved-state bundle
 * under "InCarIdState" instead.
 */
public class PagerListFragment extends Fragment {

  // Cross-instance state: tracks the last InCar id selected in the pager.
  // Static so that it is shared by all instances of this fragment.
  private static String previousInCarId = "";

  // -------------------------------------------------------------------------
  // Handler for the lightweight last-seen tick (every 5 s while resumed).
  // -------------------------------------------------------------------------
  private final Handler handler = new Handler();
  /**
   * Created lazily in onResume and set back to null in onPause. RefreshRunnable re-posts whatever
   * this field holds, so one instance keeps cycling every 5000 ms until onPause removes its
   * callbacks.
   */
  private RefreshRunnable refreshTask;

  // -------------------------------------------------------------------------
  // View references
  // -------------------------------------------------------------------------
  private View rootView;
  /**
   * Bound in onCreateView. refreshVehicle writes the vehicle name into nameView and the airpair
   * value into airpairView, and puts the formatted mileage into mileageView only when mileage
   * checking is on.
   */
  private TextView nameView, airpairView, mileageView;
  /**
   * profileImageView falls back to the ic_profile_pic resource whenever no local or downloaded
   * picture can be shown. shareeIconView is visible only for vehicles whose isSharee() is true.
   * addIconView is set only on the add tab.
   */
  private ImageView profileImageView, batteryIconView, shareeIconView, addIconView;
  /**
   * settingsButton is dimmed to alpha 120 and disabled for sharees. shareButton and
   * addSensorButton get their listeners only when the vehicle is found in the registry at creation
   * time.
   */
  private ImageButton addSensorButton, settingsButton, shareButton;
  /**
   * addLayout and sensorsLayout are toggled by add mode. mileageLayout is hidden on the add tab
   * and, on vehicle pages, follows the MILEAGE_CHECKING preference.
   */
  private RelativeLayout addLayout, sensorsLayout, spareTiresLayout, photoLayout, mileageLayout;

  // -------------------------------------------------------------------------
  // Per-fragment state
  // -------------------------------------------------------------------------
  /** The InCar instance currently displayed by this fragment. */
  private InCar inCar;
  /**
   * Holds the literal "add" on the add tab and a registry key otherwise. refreshVehicle overwrites
   * it with inCar.getAirpair(). Every receiver branch compares it with the main activity's
   * selected id, so both must use the same form of the id.
   */
  private String inCarId = "";
  /**
   * Passed to NewSensorActivity and to the share flow. On the add tab it holds the localized
   * add_new string instead of a vehicle name.
   */
  private String inCarName = "";
  /**
   * Resolved from the "TEMP_UNIT" preference, which defaults to "celsius". Any other stored value
   * selects the Fahrenheit label. updateSensorView recomputes it on each normal reading, so a unit
   * change shows up on the next redraw.
   */
  private String tempUnitLabel;
  /**
   * True for the "add new vehicle" tab (inCarId == "add"). In this mode the
   * sensors and mileage layouts are hidden.
   */
  private boolean isAddNew = false;

  /**
   * Set while a profile image is being picked or uploaded.
   */
  private boolean photoPending = false;

  /**
   * Captured from getActivity() in onCreateView and stays null until then. Every path that asks
   * for a rebuild first checks that it is the main activity before casting and calling
   * refreshFromFragment.
   */
  Activity activity;

  // -------------------------------------------------------------------------
  // Request codes for activity results and runtime permissions.
  // -------------------------------------------------------------------------
  private int requestCodeLocationSettings = 0x37;
  /**
   * The request codes are matched in onActivityResult and onRequestPermissionsResult. In decimal
   * they run from 50 (0x32) to 55 (0x37). They must stay distinct from each other and from the
   * literal 16 used for the image picker.
   */
  private int requestCodeBluetooth = 0x32;
  /**
   * Both the multi-permission photo request and the storage-only request lead back to
   * pickProfileImage once their first result is granted.
   */
  private int requestCodeCameraAll = 0x33;
  private int requestCodeCameraStorage = 0x34;
  /**
   * A granted result for requestCodeLocation runs the location check and then the Bluetooth check.
   * A granted result for requestCodeLocationAll runs startAddVehicle again.
   */
  private int requestCodeLocation = 0x35;
  private int requestCodeLocationAll = 0x36;

  // -------------------------------------------------------------------------
  // BroadcastReceiver
  //
  // Handles four broadcast actions:
  //   1. serverData      — server pushes, routed by their "case" code
  //   2. bluetoothSensor — fresh sensor reading received over Bluetooth
  //   3. refreshData     — forced in-car refresh
  //   4. mileageChecking — mileage update
  //
  // Registered in onStart(), unregistered in onStop().
  // -------------------------------------------------------------------------
  private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
    // Every started instance gets each broadcast. getExtras() is dereferenced without a null
    // check, so each sender must attach an extras bundle.
    @Override
    public void onReceive(Context context, Intent intent) {
      Log.e("PagerListFragment", "onReceive: " + intent.getAction());
      // The action strings must match those added to the IntentFilter in onStart exactly, since
      // the branches compare them as literals.
      if (intent.getAction().equals("serverData")) {
        // ---------------------------------------------------------------
        // Server push — route by "case" code to the correct update path
        // ---------------------------------------------------------------
        Log.e("PagerListFragment", "onReceive: serverData channel");
        // A missing "case" extra gives null, and a switch on a null String throws. Pushes on this
        // action must therefore always carry a case code.
        String verifyCase = intent.getExtras().getString("case");

        // Both ids default to "", so the isEmpty tests below also cover pushes that leave the key
        // out.
        String pushedInCarId = intent.getExtras().getString("inCarId", "");
        String pushedSensorBda = intent.getExtras().getString("sensorBda", "");
        // Id of the in-car currently selected in the pager.
        String selectedAirpair = FoboMainActivity.getCurrentAirpair();

        Log.e("PagerListFragment", "onReceive: " + verifyCase + ", fcmInCarId = " + pushedInCarId + ", inCarId = " + inCarId + ", selectedInCarId = " + selectedAirpair);

        // Only process pushes while this fragment's in-car is the selected one
        if (!inCarId.equals(selectedAirpair))
          return;

        // The gate above leaves only the page whose inCarId equals the selected id. For example,
        // with pages A and B started and B selected, a push reaches only B's switch.
        switch (verifyCase) {
          case "t100":
          case "t101":
          case "t102":
          case "t103":
          case "t997": {
            // Sensor-level codes are ignored on the add tab, when the push names another vehicle,
            // or when no sensor id came with it.
            if (isAddNew || pushedInCarId.isEmpty() || !inCarId.equals(pushedInCarId) || pushedInCarId.equals("") || pushedSensorBda.equals(""))
              return;
            // If the vehicle is no longer in the local list, the main activity rebuilds all pages.
            // Otherwise only the one tile is redrawn.
            if (!InCar.getIncarList().containsKey(pushedInCarId)) {
              if (activity != null && activity instanceof FoboMainActivity) {
                ((FoboMainActivity) activity).refreshFromFragment(false);
              }
            } else {
              InCar inCar_ = InCar.getInstance(pushedInCarId);
              // containsValue looks at the position-to-BDA map. With sensors {FR: x, RR: y}, a
              // push for y redraws its tile, while a push for a spare tire z that is not in the
              // map changes nothing.
              if (inCar_ != null && inCar_.getAirpair() != null && inCar_.getSensors().containsValue(pushedSensorBda)) {
                Sensor sen = Sensor.getInstance(pushedSensorBda);
                if (sen != null && sen.getBda() != null)
                  updateSensorView(sen);
              }
            }
            break;
          }
          // For a vehicle-level push, a vehicle that is still known triggers a full rebuild. An
          // unknown vehicle is ignored on the add tab, triggers a rebuild when it is another
          // vehicle, and for this page's own vehicle shows a warning first.
          case "t001": {
            if (InCar.getIncarList().containsKey(pushedInCarId)) {
              if (activity != null && activity instanceof FoboMainActivity) {
                ((FoboMainActivity) activity).refreshFromFragment(false);
              }
            } else {
              if (isAddNew)
                return;
              if (pushedInCarId.isEmpty() || !inCarId.equals(pushedInCarId)) {
                if (activity != null && activity instanceof FoboMainActivity) {
                  ((FoboMainActivity) activity).refreshFromFragment(false);
                }
              } else {
                // With no activity resumed, neither the dialog nor the rebuild happens, so the
                // page keeps its old content until a later refresh.
                if (FoboApplication.instance.isActivityResumed()) {
                  DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), getString(R.string.warning_warningTitle), getString(R.string.incar_not_exist), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      if (activity != null && activity instanceof FoboMainActivity) {
                        ((FoboMainActivity) activity).refreshFromFragment(false);
                      }
                    }
                  });
                }
              }
            }
            break;
          }
          // Both codes take the same path. The message is chosen by code, and a push for another
          // vehicle or without an id only triggers a rebuild.
          case "t002":
          case "f998": {
            Log.e("PagerListFragment", "onReceive: t002");
            if (pushedInCarId.isEmpty() || !inCarId.equals(pushedInCarId)) {
              if (activity != null && activity instanceof FoboMainActivity) {
                ((FoboMainActivity) activity).refreshFromFragment(false);
              }
            } else {
              if (FoboApplication.instance.isActivityResumed()) {
                String msg;
                // f998 uses the sharee wording and t002 the general removal wording. Both rebuild
                // the pages only after the user confirms the dialog.
                if (verifyCase.equals("f998")) {
                  msg = getString(R.string.incar_removed_sharee);
                } else {
                  msg = getString(R.string.incar_removed);
                }
                DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), getString(R.string.warning_warningTitle), msg, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    if (activity != null && activity instanceof FoboMainActivity) {
                      ((FoboMainActivity) activity).refreshFromFragment(false);
                    }
                  }
                });
              }
            }
            break;
          }
          // Same guards as the t100 group. The tile is redrawn for any sensor found in the sensor
          // registry, without checking that the BDA is in this vehicle's position map.
          case "t998": {
            if (isAddNew || pushedInCarId.isEmpty() || !inCarId.equals(pushedInCarId) || pushedInCarId.equals("") || pushedSensorBda.equals(""))
              return;
            if (!InCar.getIncarList().containsKey(pushedInCarId)) {
              if (activity != null && activity instanceof FoboMainActivity) {
                ((FoboMainActivity) activity).refreshFromFragment(false);
              }
            } else {
              Sensor sen = Sensor.getInstance(pushedSensorBda);
              if (sen != null && sen.getBda() != null)
                updateSensorView(sen);
            }
            break;
          }
          // Same guards again, but a known vehicle gets a full refreshVehicle instead of a
          // single-tile redraw.
          case "t999": {
            if (isAddNew || pushedInCarId.isEmpty() || !inCarId.equals(pushedInCarId) || pushedInCarId.equals("") || pushedSensorBda.equals(""))
              return;
            if (!InCar.getIncarList().containsKey(pushedInCarId)) {
              if (activity != null && activity instanceof FoboMainActivity) {
                ((FoboMainActivity) activity).refreshFromFragment(false);
              }
            } else {
              refreshVehicle();
            }
            break;
          }
          // Codes not listed here are only logged. Adding a new push code needs a case above.
          default:
            Log.e("PagerListFragment", "onReceive: unknown code " + verifyCase);
        }

      } else if (intent.getAction().equals("bluetoothSensor")) {
        // ---------------------------------------------------------------
        // Sensor reading received over Bluetooth — update the matching tile.
        // ---------------------------------------------------------------
        Log.e("PagerListFragment", "onReceive: bluetoothSensor channel");
        // Here the gate uses this page's own inCarId. The broadcast carries only the sensor id,
        // and that id may be null when the extra is missing.
        String sensorBda = intent.getExtras().getString("sensorBda");
        String selectedAirpair = FoboMainActivity.getCurrentAirpair();

        Log.e("PagerListFragment", "onReceive: sensorBda: " + sensorBda);
        if (isAddNew || !inCarId.equals(selectedAirpair))
          return;
        // A vehicle missing from the registry shows a toast and rebuilds the pages only while an
        // activity is resumed. Otherwise the broadcast is dropped.
        if (!InCar.getIncarList().containsKey(inCarId)) {
          if (FoboApplication.instance.isActivityResumed()) {
            ToastHelper.showToast(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.incar_not_exist), false);
            if (activity != null && activity instanceof FoboMainActivity)
              ((FoboMainActivity) activity).refreshFromFragment(false);
          }
        } else {
          InCar inCar_ = InCar.getInstance(inCarId);
          // The tile is updated only when the sensor map exists, is non-empty and holds this BDA.
          // Readings for spare tires kept outside the map are skipped.
          if (inCar_ != null && inCar_.getAirpair() != null && inCar_.getSensors() != null && inCar_.getSensors().size() > 0 && inCar_.getSensors().containsValue(sensorBda)) {
            Sensor sen = Sensor.getInstance(sensorBda);
            if (sen != null && sen.getBda() != null)
              updateSensorView(sen);
          }
        }

      } else if (intent.getAction().equals("refreshData")) {
        // ---------------------------------------------------------------
        // Forced in-car refresh.
        // ---------------------------------------------------------------
        String verifyCase = intent.getExtras().getString("case");
        // Only the "refreshInCar" code is acted on. As with serverData, a missing "case" extra
        // would make the switch throw.
        String selectedAirpair = FoboMainActivity.getCurrentAirpair();
        switch (verifyCase) {
          case "refreshInCar": {
            // The add tab and unselected pages return early. A known vehicle is reloaded in place,
            // and an unknown one makes the main activity rebuild.
            if (isAddNew || !inCarId.equals(selectedAirpair))
              return;
            if (InCar.getIncarList().containsKey(inCarId)) {
              Log.e("PagerListFragment", "onReceive: refreshData: " + verifyCase + ":  inCarId = " + inCarId + ", selectedInCarId = " + selectedAirpair);
              refreshVehicle();
            } else {
              if (activity != null && activity instanceof FoboMainActivity) {
                ((FoboMainActivity) activity).refreshFromFragment(false);
              }
            }
            break;
          }
          default:
            Log.e("PagerListFragment", "onReceive: unknown code " + verifyCase);
        }

      } else if (intent.getAction().equals("mileageChecking")) {
        // ---------------------------------------------------------------
        // Mileage update — only refresh if the broadcast is for the
        // selected in-car.
        // ---------------------------------------------------------------
        String broadcastInCarId = intent.getExtras().getString("inCarId");
        // The test compares the broadcast id with the selected id, and this page's inCarId is not
        // part of it. A missing "inCarId" extra would throw on equals.
        String selectedAirpair = FoboMainActivity.getCurrentAirpair();
        if (isAddNew || !broadcastInCarId.equals(selectedAirpair))
          return;
        // An id that is not in the registry is dropped silently here, whereas the other actions
        // ask for a rebuild in that case.
        if (InCar.getIncarList().containsKey(broadcastInCarId)) {
          refreshVehicle();
        }
      }
    }
  };

  // =========================================================================
  // Public API
  // =========================================================================

  /** Resets the cross-instance selection tracker. */
  public static void clearPreviousId() {
    // Resetting to "" makes the next onResume take the selected id through its second branch,
    // which records the id without posting a rebuild.
    previousInCarId = "";
  }

  /**
   * Each run updates the last-seen labels and schedules itself again 5000 ms later on the same
   * handler. onResume posts the first run with no delay.
   */
  private class RefreshRunnable implements Runnable {
    @Override
    public void run() {
      refreshLastSeenTimes();
      // The chain has no end condition of its own and stops only when onPause calls
      // removeCallbacks.
      handler.postDelayed(refreshTask, 5000);
    }
  }

  // -------------------------------------------------------------------------
  private void requestPermissions(String[] perms) {
    // The loading dialog from the photo tap is closed before the system prompt. The fragment
    // asks, so the result comes back to its onRequestPermissionsResult.
    DialogManager.dismissLoadingDialog();
    // All photo multi-permission requests share requestCodeCameraAll, and
    // onRequestPermissionsResult judges only grantResults[0]. For example, with CAMERA granted and
    // the media permission denied, the first result decides the outcome.
    requestPermissions(perms, requestCodeCameraAll);
  }

  private void requestStoragePermission() {
    // When neither version check holds, no request is sent and onRequestPermissionsResult is never
    // called for this path.
    if (FoboBaseActivity.isAndroid10OrEarlier()) {
      requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCodeCameraStorage);
    } else if (FoboBaseActivity.isTiramisuOrLater()) {
      requestPermissions(new String[] { Manifest.permission.READ_MEDIA_IMAGES }, requestCodeCameraStorage);
    }
  }

  private void pickProfileImage() {
    // photoPending is set first and is cleared by the unsupported-server branch, by a successful
    // image save, by the Later button of the upload-failed dialog, or by an unmatched activity
    // result.
    photoPending = true;
    if (hasPhotoPermissions()) {
      // The server-version check runs before any picker opens, so an unsupported server never
      // reaches the upload step. The answer arrives through the callback.
      ApiClient.checkServerVersion(getActivity(), new ApiClient.VersionCallback() {
        @Override
        public void onResult(boolean supported) {
          if (supported) {
            // Dexter checks the same permissions again, and the picker opens only when every
            // permission in the set is granted.
            requestCameraAndMediaPermissions();
          } else {
            // On an unsupported server, the pending flag and the loading dialog from the photo tap
            // are cleared before the warning is shown.
            photoPending = false;
            DialogManager.dismissLoadingDialog();
            DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.warning_warningTitle), FoboApplication.instance.getString(R.string.server_version_unsupport), null);
          }
        }
      });
    } else {
      // Without the photo permissions, requestCameraPermissions asks through a confirm dialog
      // first. The system prompt appears only after the user taps Enable.
      requestCameraPermissions();
    }
  }

  private void requestEnableBluetooth() {
    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    // The result of the Bluetooth enable prompt is deliberately ignored in onActivityResult. The
    // page does not act on whether the user turned Bluetooth on.
    startActivityForResult(enableBtIntent, requestCodeBluetooth);
  }

  /** Opens system Location Settings screen. */
  private void openLocationSettings() {
    Intent openBtIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    // When this screen returns, onActivityResult checks Bluetooth and may show the Bluetooth
    // dialog. This gives the location-then-Bluetooth order used by startAddVehicle.
    startActivityForResult(openBtIntent, requestCodeLocationSettings);
  }

  /**
   * Creates the fragment for the given InCar id ("add" for the add-vehicle
   * tab).
   */
  public static PagerListFragment newInstance(String inCarId) {
    PagerListFragment fragment = new PagerListFragment();
    // The id is stored in a field, not in the arguments bundle. onSaveInstanceState and
    // onCreateView carry it across recreation instead.
    fragment.inCarId = inCarId;
    return fragment;
  }

  /**
   * Checks the server version before sharing the vehicle.
   */
  private void shareVehicle(String inCarId_, boolean inCarShare, String inCarName_) {
    // The current activity is used for the check, and the callback object carries this fragment,
    // the sharee flag, the id and the name. The share button has already shown a loading dialog
    // before this runs.
    ApiClient.checkServerVersion(FoboApplication.instance.getCurrentActivity(), new ConnectivityCallback(this, inCarShare, inCarId_, inCarName_));
  }

  /**
   * Checks permissions, location and Bluetooth before opening the in-car
   * install screen.
   */
  private void startAddVehicle() {
    // All four permissions are checked before either service. If any one is missing, only the
    // settings dialog appears, and the Later button leaves things as they are.
    if (!PermissionCheckingHelper.hasLocationPermission(getActivity()) || !PermissionCheckingHelper.hasBackgroundLocation(getActivity()) || !PermissionCheckingHelper.hasBluetoothScanPermission(getActivity()) || !PermissionCheckingHelper.hasBluetoothConnectPermission(getActivity())) {
      String missing = PermissionCheckingHelper.getMissingPermissionText(getActivity(), true);
      DialogManager.showConfirmDialog(getActivity(), getString(R.string.warning_warningTitle), missing, FoboApplication.instance.getString(R.string.btn_setting), FoboApplication.instance.getString(R.string.btn_later), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          Intent intent = new Intent();
          intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
          // A "package:" URI with this app's package name opens the app's own details page in
          // system settings.
          Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
          intent.setData(uri);
          startActivity(intent);
        }
      }, null);
    } else if (LocationHelper.isLocationEnabled(getActivity()) && BleUtils.isBluetoothEnabled()) {
      // The install screen opens only when location and Bluetooth are both on.
      Intent intent = new Intent(getActivity(), InstallIncarActivity.class);
      startActivity(intent);
    } else if (!LocationHelper.isLocationEnabled(getActivity())) {
      // With both services off, only this branch runs. The Bluetooth prompt comes later, from
      // onActivityResult, once the location settings screen returns.
      showLocationRequiredDialog();
    } else if (!BleUtils.isBluetoothEnabled()) {
      showBluetoothDialog();
    }
  }

  /** Asks for confirmation before removing the vehicle. */
  final void confirmDeleteVehicle(InCar selected, String selectedKey, String selectedName) {
    // The vehicle name is formatted into the removal message. The listener gets this fragment, the
    // vehicle object and its key, and the negative button passes no listener.
    String message = String.format(FoboApplication.instance.getString(R.string.incar_been_removed_tag), selectedName);
    DialogManager.showIncarRemoveDialog(FoboApplication.instance.getCurrentActivity(), message, new DeleteClickListener(this, selected, selectedKey), null);
  }

  // =========================================================================
  // Delete Flow — InCar
  // =========================================================================

  /**
   * Checks whether the vehicle may be removed: vehicles with spare tires are
   * refused, and in-car units with older firmware ask for a confirmation first.
   */
  final void checkDeleteVehicle(String selectedKey, String selectedName) {
    // The vehicle is looked up fresh from the registry rather than taken from the page's cached
    // inCar.
    InCar selected = InCar.getInstance(selectedKey);

    // A missing vehicle or a missing airpair value gives a generic try-again alert, and nothing is
    // removed.
    if (selected == null || selected.getAirpair() == null) {
      DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.alert_alertTitle), FoboApplication.instance.getString(R.string.stay_try_again), null);
    } else if (!selected.getSpareTires().isEmpty()) {
      // Any spare tire blocks removal. Only a warning dialog is shown and no confirm path is
      // offered.
      String message = String.format(FoboApplication.instance.getString(R.string.delete_spare_tire_message), selectedName);
      DialogManager.showIncarRemoveWarningDialog(FoboApplication.instance.getCurrentActivity(), message, null);
    } else if (!(selected.getIncarType().equals("FT2") || (selected.getIncarType().equals("FT+") ? selected.getFirmware().contains("FTR_ICU_R02.01.05") : selected.getIncarType().equals("FT") ? selected.getFirmware().contains("FTR_ICU_R01.03.19") : !selected.getIncarType().equals("P2") || selected.getFirmware().contains("FTR_ICU_R03.01.01")))) {
      String message = FoboApplication.instance.getString(R.string.incar_remove_warning_ostwo);
      // The positive button hands the vehicle, key and name to PositiveClickListener. The negative
      // button resets the BLE state and closes the dialog.
      DialogManager.showConfirmDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.warning_warningTitle), message, FoboApplication.instance.getString(R.string.btn_wait), FoboApplication.instance.getString(R.string.btn_later), new PositiveClickListener(this, selected, selectedKey, selectedName), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          BleUtils.reset();
          DialogManager.dismissConfirmDialog();
        }
      });
    } else {
      confirmDeleteVehicle(selected, selectedKey, selectedName);
    }
  }

  /** Asks for confirmation before unlinking the vehicle. */
  final void confirmUnlinkSharee(String selectedKey_, String selectedName_) {
    // The message is formatted with the current activity's resources, so a current activity must
    // exist when this runs. The listener gets only the key.
    String message = String.format(FoboApplication.instance.getCurrentActivity().getString(R.string.incar_unlink_by_sharee), selectedName_);
    DialogManager.showIncarRemoveDialog(FoboApplication.instance.getCurrentActivity(), message, new ReloadClickListener(this, selectedKey_), null);
  }

  /**
   * Sends the removal request, then clears the vehicle's local data, images
   * and widget and refreshes the main activity.
   */
  final void deleteVehicle(String inCarKey) {
    // The loading dialog opens before the lookup, so the failure branch below has to dismiss it
    // before warning.
    DialogManager.showLoadingDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.loading_title), FoboApplication.instance.getString(R.string.wait));

    InCar selected = InCar.getInstance(inCarKey);
    if (selected == null || selected.getAirpair() == null) {
      DialogManager.dismissLoadingDialog();
      DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.alert_alertTitle), FoboApplication.instance.getString(R.string.stay_try_again), null);
      return;
    }

    // The server call gets the sharee link, the user's email and false. Each of the four outcomes
    // dismisses the loading dialog, and only onDataLoaded removes local data.
    DocumentHelper.saveShare(selected.getShareeLink(), UserPrefs.getEmail(), false, new DocumentHelper.MapResultCallback() {
      @Override
      public void onDataLoaded(Map data) {
        DialogManager.dismissLoadingDialog();
        if (FoboApplication.instance.getCurrentActivity() != null) {
          // The cleanup touches dialogs, files and the widget, so it runs on the UI thread of
          // whichever activity is current. It is skipped when none is current.
          FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if (!selected.getSpareTires().isEmpty()) {
                for (int idx = 0; idx < selected.getSpareTires().size(); idx++) {
                  String bda = selected.getSpareTires().get(idx);
                  // This key has a space before the BDA, the same form that deleteVehicleSensors
                  // removes. For a BDA b the key is "UNMUTE_SENSOR_ALERT b", so a changed format
                  // would leave entries behind.
                  FoboApplication.instance.removePreference("UNMUTE_SENSOR_ALERT " + bda);
                }
              }

              // The later steps read the image name and keys from the selected object captured
              // before this call.
              InCar.deleteInCar(inCarKey);

              // Delete the stored images of this vehicle.
              String inCarImageName = selected.getImage();
              // Image names are stored without an extension and resolved as "<name>.png" in the
              // app's external files directory. An empty name skips the delete.
              if (!inCarImageName.equals("")) {
                inCarImageName = inCarImageName + ".png";
                File localFile = new File(FoboApplication.instance.getExternalFilesDir(null), inCarImageName);
                if (localFile.exists())
                  localFile.delete();
              }

              // The vehicle image name is kept under "<key>_VEHICLE_IMAGE", with an underscore,
              // unlike the profile keys below, which append the key with no separator.
              String inCarVehicleImage = FoboApplication.instance.getStringPreference(inCarKey + "_VEHICLE_IMAGE", "");
              if (!inCarVehicleImage.equals("")) {
                inCarVehicleImage = inCarVehicleImage + ".png";
                File localFile = new File(FoboApplication.instance.getExternalFilesDir(null), inCarVehicleImage);
                if (localFile.exists())
                  localFile.delete();
              }

              // Forget the per-incar preferences scoped to this key.
              if (!FoboApplication.instance.getStringPreference("PROFILE_IMAGE_URL" + inCarKey, "").equals("")) {
                // The two profile keys are removed only when non-empty. The zero-alert and sharee
                // spare-tire keys are removed in every case.
                FoboApplication.instance.removePreference("PROFILE_IMAGE_URL" + inCarKey);
              }
              if (!FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + inCarKey, "").equals("")) {
                FoboApplication.instance.removePreference("PROFILE_IMAGE" + inCarKey);
              }
              FoboApplication.instance.removePreference("IS_ZERO_ALERT" + inCarKey);
              FoboApplication.instance.removePreference("SHAREE_SPARE_TIRE_LIST" + inCarKey);

              // Release the AppWidget if it shows this vehicle.
              if (FoboApplication.instance.getStringPreference("WIDGET_INCAR_ID", "").equals(inCarKey)) {
                // Runs only when the widget preference names this vehicle. It sets
                // WIDGET_INCAR_RELEASE, redraws the widget whose id is held in the static
                // TireWidgetProvider.widgetId, and returns RESULT_OK with an APPWIDGET_UPDATE
                // intent from the current activity.
                FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    FoboApplication.instance.putBooleanPreference("WIDGET_INCAR_RELEASE", true);
                    // The AppWidgetManager is stored in a static field of
                    // ChangeVehicleWidgetActivity, so later code that reads that field sees this
                    // instance.
                    ChangeVehicleWidgetActivity.appWidgetManager = AppWidgetManager.getInstance(FoboApplication.instance.getCurrentActivity());
                    TireWidgetProvider.updateAppWidget(FoboApplication.instance.getCurrentActivity(), ChangeVehicleWidgetActivity.appWidgetManager, TireWidgetProvider.widgetId);
                    Intent extras = new Intent();
                    extras.setAction("android.appwidget.action.APPWIDGET_UPDATE");
                    extras.putExtra("appWidgetIds", new int[] { TireWidgetProvider.widgetId });
                    extras.putExtra("EXIT", false);
                    FoboApplication.instance.getCurrentActivity().setResult(Activity.RESULT_OK, extras);
                  }
                });
              }

              DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.success_header), FoboApplication.instance.getString(R.string.incar_removed_success), null);
              // This is the one place in the page that passes true to refreshFromFragment. Every
              // other rebuild request passes false.
              if (activity != null && activity instanceof FoboMainActivity) {
                ((FoboMainActivity) activity).refreshFromFragment(true);
              }
            }
          });
        }

      }

      @Override
      public void onCancel() {
        // A cancelled request resets BLE, stops GPS and logs out. The cast requires the current
        // activity to extend the base activity class.
        DialogManager.dismissLoadingDialog();
        if (FoboApplication.instance.getCurrentActivity() != null) {
          FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              BleUtils.reset();
              MileageHelper.stopGps();
              ((FoboBaseActivity) (FoboApplication.instance.getCurrentActivity())).logout();
            }
          });
        }
      }

      @Override
      public void onError(final String errorMessage) {
        // The server's error text is shown as is in the alert body.
        Log.e("PagerListFragment", "onError: " + errorMessage);
        DialogManager.dismissLoadingDialog();
        if (FoboApplication.instance.getCurrentActivity() != null) {
          FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.alert_alertTitle), errorMessage, null);
            }
          });
        }

      }

      @Override
      public void onNoInternetConnection() {
        // An offline result shows only the generic failure message, and local data is left
        // untouched.
        DialogManager.dismissLoadingDialog();

        // update notice - network offline
        if (FoboApplication.instance.getCurrentActivity() != null) {
          FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              String msg = FoboApplication.instance.getString(R.string.fail_msg);
              DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.alert_alertTitle), msg, null);
            }
          });
        }
      }
    });

  }

  /**
   * Starts the in-car sync for FT, FT+ and P2 units with a progress dialog;
   * other types remove the sensors directly.
   */
  final void syncSensorsWithVehicle(final String inCarId, final InCar selected) {
    // Cleared before the sync so the 10-second watchdog in deleteVehicleSensors tells a response
    // from this run apart from an earlier one. The callbacks given below hold this fragment and
    // can reach the field.
    responseReceived = false;
    // FT and FT+ share one branch and P2 has another. Both reset BLE, show the syncing dialog and
    // run the same scan, with different callback objects for the result and the error.
    if (selected.getIncarType().equals("FT") || selected.getIncarType().equals("FT+")) {
      BleUtils.reset();
      DialogManager.showLoadingDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.syncing_title), FoboApplication.instance.getString(R.string.searching_incar));

      InstallationHelper.scanAndSyncInCar(FoboApplication.instance.getCurrentActivity(), selected, true, new VehicleRefreshCallback(this, inCarId, selected), new InstallationHelper.ProgressListener() {
        @Override
        public void onProgress(final int currentStep, final int totalSteps) {
          // Each progress report is forwarded to the dialog on the UI thread. For example, step 2
          // of 5 updates the dialog's progress to 2 of 5.
          if (FoboApplication.instance.getCurrentActivity() != null) {
            FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
              @Override
              public void run() {
                DialogManager.updateLoadingProgress(currentStep, totalSteps);
              }
            });
          }
        }
      }, new SyncResultCallback(this, inCarId, selected));
    } else if (selected.getIncarType().equals("P2")) {
      BleUtils.reset();
      DialogManager.showLoadingDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.syncing_title), FoboApplication.instance.getString(R.string.searching_incar));
      InstallationHelper.scanAndSyncInCar(FoboApplication.instance.getCurrentActivity(), selected, true, new VehicleCheckCallback(this, inCarId, selected), new InstallationHelper.ProgressListener() {
        @Override
        public void onProgress(final int currentStep, final int totalSteps) {
          FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              DialogManager.updateLoadingProgress(currentStep, totalSteps);
            }
          });
        }
      }, new SyncErrorHandler(this, inCarId, selected));
    } else {
      // Other vehicle types skip the scan and remove the sensors directly. Passing true starts the
      // 10-second watchdog.
      DialogManager.showLoadingDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.syncing_title), "");
      deleteVehicleSensors(inCarId, selected, true);
    }
  }

  // =========================================================================
  // Sensor Sync / Refresh
  // =========================================================================

  /**
   * Removes every sensor of the vehicle (FR/RR/RL/FL and all spare tires):
   * disconnects it, evicts it from the caches, removes its notification and
   * clears its preferences. With {@code removeSensorRecords} set, a 10 s
   * watchdog reports a failure if no response arrived in time.
   */
  final void deleteVehicleSensors(final String inCarId, final InCar selected, boolean removeSensorRecords) {
    // The timer ticks every 100 ms with an empty onTick and finishes after 10000 ms. If
    // responseReceived is still false then, it dismisses loading, shows try-again and resets BLE.
    // The timer is kept in timeoutTimer so that other code can reach it.
    if (removeSensorRecords) {
      timeoutTimer = new CountDownTimer(10000, 100) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
          if (!responseReceived) {
            DialogManager.dismissLoadingDialog();
            DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.syncing_title), FoboApplication.instance.getString(R.string.stay_try_again), null);
            BleUtils.reset();
          }
        }
      }.start();
    }

    // FR
    if (selected.getSensors().get("FR") != null) {
      // The four wheel blocks below repeat the same steps. A position with no entry, or whose BDA
      // is not in the sensor registry, is skipped.
      Sensor sen = Sensor.getInstance(selected.getSensors().get("FR"));
      if (sen != null) {
        // The order is: disconnect or update through BleUtils with false, drop the sensor from
        // both caches, clear its notification, remove it from the registry, then forget its
        // last-update time.
        BleUtils.updateSensor(sen.getBda(), false);
        CacheMemoryHelper.removeSensorLocal(sen.getBda());
        CacheMemoryHelper.removeSensorRepost(sen.getBda());
        AlertUtils.removeNotification(sen.getBda());
        Sensor.deleteSensor(sen.getBda());
        FoboApplication.instance.removePreference("SENSOR_LAST_UPDATE_TIME" + sen.getBda());
      }
    }
    // RR
    if (selected.getSensors().get("RR") != null) {
      Sensor sen = Sensor.getInstance(selected.getSensors().get("RR"));
      if (sen != null) {
        BleUtils.updateSensor(sen.getBda(), false);
        CacheMemoryHelper.removeSensorLocal(sen.getBda());
        CacheMemoryHelper.removeSensorRepost(sen.getBda());
        AlertUtils.removeNotification(sen.getBda());
        Sensor.deleteSensor(sen.getBda());
        FoboApplication.instance.removePreference("SENSOR_LAST_UPDATE_TIME" + sen.getBda());
      }
    }
    // RL
    if (selected.getSensors().get("RL") != null) {
      Sensor sen = Sensor.getInstance(selected.getSensors().get("RL"));
      if (sen != null) {
        BleUtils.updateSensor(sen.getBda(), false);
        CacheMemoryHelper.removeSensorLocal(sen.getBda());
        CacheMemoryHelper.removeSensorRepost(sen.getBda());
        AlertUtils.removeNotification(sen.getBda());
        Sensor.deleteSensor(sen.getBda());
        FoboApplication.instance.removePreference("SENSOR_LAST_UPDATE_TIME" + sen.getBda());
      }
    }
    // FL
    if (selected.getSensors().get("FL") != null) {
      Sensor sen = Sensor.getInstance(selected.getSensors().get("FL"));
      if (sen != null) {
        BleUtils.updateSensor(sen.getBda(), false);
        CacheMemoryHelper.removeSensorLocal(sen.getBda());
        CacheMemoryHelper.removeSensorRepost(sen.getBda());
        AlertUtils.removeNotification(sen.getBda());
        Sensor.deleteSensor(sen.getBda());
        FoboApplication.instance.removePreference("SENSOR_LAST_UPDATE_TIME" + sen.getBda());
      }
    }

    // Spare tires get the same steps plus removal of their UNMUTE_SENSOR_ALERT key, in the same
    // key form that deleteVehicle uses.
    if (selected.getSpareTires() != null) {
      ArrayList<String> spareTires = selected.getSpareTires();
      for (int i = 0; i < spareTires.size(); i++) {
        Sensor sen = Sensor.getInstance(spareTires.get(i));
        if (sen != null) {
          BleUtils.updateSensor(sen.getBda(), false);
          CacheMemoryHelper.removeSensorLocal(sen.getBda());
          CacheMemoryHelper.removeSensorRepost(sen.getBda());
          AlertUtils.removeNotification(sen.getBda());
          Sensor.deleteSensor(sen.getBda());
          FoboApplication.instance.removePreference("SENSOR_LAST_UPDATE_TIME" + sen.getBda());
          FoboApplication.instance.removePreference("UNMUTE_SENSOR_ALERT " + sen.getBda());
        }
      }
    }

    // Local cleanup finishes before this server-version check. The callback then carries the
    // vehicle, id and records flag on to the next step.
    ApiClient.checkServerVersion(FoboApplication.instance.getCurrentActivity(), new DeleteConfirmCallback(this, selected, inCarId, removeSensorRecords));
  }

  /**
   * Package-private and read by the watchdog. It is cleared in syncSensorsWithVehicle and can be
   * set by the callbacks that hold this fragment.
   */
  boolean responseReceived = false;
  /**
   * Assigned only when removeSensorRecords is true. Otherwise it keeps whatever timer an earlier
   * run left behind.
   */
  CountDownTimer timeoutTimer;

  // =========================================================================
  // Internal Helpers
  // =========================================================================

  private void loadProfileImage(String inCarKey, String imgUrl) {
    Picasso.get().load(imgUrl).into(new Target() {
      @Override
      public void onPrepareLoad(Drawable placeHolderDrawable) {
        // The placeholder shows while Picasso loads and again when loading fails.
        profileImageView.setImageResource(R.drawable.ic_profile_pic);
      }

      @Override
      public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        Log.e("PagerListFragment", "OnBitmapFailed Exception: " + e.getMessage());
        profileImageView.setImageResource(R.drawable.ic_profile_pic);
      }

      @Override
      public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        try {
          // The file name comes from slash-separated part 5 of the URL, with everything except
          // letters, digits and dots removed. For parts "https:", "", host, "a", "b", "img-1.jpg",
          // part 5 is "img-1.jpg", which becomes "img1.jpg" and is saved as img1.png. The part
          // must contain a dot.
          String[] adjustedImageURL = imgUrl.split("/");
          String newImage = adjustedImageURL[5].replaceAll("[^a-zA-Z0-9\\.]", "");
          Log.e("DownloadImage", "New Image URL: " + imgUrl);
          Log.e("DownloadImage", "New Image Name: " + newImage);
          FileOutputStream out = new FileOutputStream(new File(FoboApplication.instance.getExternalFilesDir(null),
                  newImage.substring(0, newImage.indexOf(".")) + ".png"));
          // Android ignores the quality argument for PNG, since PNG compression is lossless.
          bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
          out.flush();
          out.close();
          // save as local and show
          FoboApplication.instance.putStringPreference("PROFILE_IMAGE" + inCarKey, newImage.substring(0, newImage.indexOf(".")));
          // The base name is saved to the preference and then read back to open the file just
          // written. The view shows the decoded file, not the bitmap Picasso delivered.
          File loadedFile = new File(FoboApplication.instance.getExternalFilesDir(null),
                  FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + inCarKey, "") + ".png");
          if (loadedFile.exists()) {
            FileInputStream in;
            try {
              in = new FileInputStream(loadedFile);
              Bitmap localBitmap = BitmapFactory.decodeStream(in);
              profileImageView.setImageBitmap(localBitmap);
            } catch (FileNotFoundException e) {
              profileImageView.setImageResource(R.drawable.ic_profile_pic);
              e.printStackTrace();
            }
          } else {
            profileImageView.setImageResource(R.drawable.ic_profile_pic);
          }
        } catch (IOException e) {
          // A write failure shows the placeholder, but the preference may already name a file that
          // was never completed.
          profileImageView.setImageResource(R.drawable.ic_profile_pic);
          e.printStackTrace();
        }
      }
    });
  }

  // =========================================================================
  // Handle picked image
  // =========================================================================

  private void handlePickedImage(final Intent data) {

    // Each Handler binds to the current thread's looper. The loading dialog appears 2000 ms after
    // the picker result and the processing starts 5000 ms after it.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        DialogManager.showLoadingDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.uploading), FoboApplication.instance.getString(R.string.uploading_message));
      }
    }, 2000);

    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        // The picker returns the chosen image's Uri in the "path" extra.
        Uri imagePath = data.getParcelableExtra("path");

        // The file named by the current preference is deleted before the new one is written, so a
        // later failure leaves no local picture.
        File localFile = new File(FoboApplication.instance.getExternalFilesDir(null),
                FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + inCarId, "") + ".png");
        if (localFile.exists()) {
          localFile.delete();
        }

        try {
          InputStream imageStream = FoboApplication.instance.getCurrentActivity().getContentResolver().openInputStream(imagePath);
          final BitmapFactory.Options options = new BitmapFactory.Options();
          // The sample size is based on the view's current width and height, and it is set before
          // decoding.
          options.inSampleSize = BitmapUtils.calculateInSampleSize(options, profileImageView.getWidth(), profileImageView.getHeight());
          Bitmap croppedBitmap = BitmapFactory.decodeStream(imageStream, null, options);
          // The name is the id plus the epoch seconds. For id X at 1000 seconds it is "X_1000", so
          // each pick gets a new file.
          String name = inCarId + "_" + (new Date().getTime() / 1000);
          localFile = new File(FoboApplication.instance.getExternalFilesDir(null), name + ".png");
          FileOutputStream out = new FileOutputStream(localFile);
          croppedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
          out.flush();
          out.close();
          // The name is stored before the upload starts, so the retry and Later buttons in
          // showImageUploadError can find the file through the preference.
          FoboApplication.instance.putStringPreference("PROFILE_IMAGE" + inCarId, name);
          // photoPending is cleared right after the upload starts, not when the server answers.
          uploadProfileImage(FoboApplication.instance.getCurrentActivity(), inCar.getKey(), FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + inCarId, ""));
          photoPending = false;
        } catch (FileNotFoundException fnfe) {
          fnfe.printStackTrace();
          // Both failure kinds lead to the same retry dialog, which starts over from
          // requestPhotoPermissions.
          showUploadFailed();
        } catch (Exception ex) {
          ex.printStackTrace();
          showUploadFailed();
        }

      }
    }, 5000);

  }

  // =========================================================================
  // Runtime Permission Helpers
  // =========================================================================

  private void requestCameraPermissions() {
    // If the camera permission is missing, the dialog asks for camera plus the version's storage
    // or media permission. If only storage is missing, the storage path is used. Later does
    // nothing in either case.
    if (!(PermissionCheckingHelper.hasCameraPermission(FoboApplication.instance.getCurrentActivity()))) {
      DialogManager.showConfirmDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.warning_warningTitle), FoboApplication.instance.getString(R.string.camera_permission_desc), FoboApplication.instance.getString(R.string.btn_enable), FoboApplication.instance.getString(R.string.btn_later),
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // The version split follows requestStoragePermission, except that the middle
                  // range asks for CAMERA alone.
                  if (FoboBaseActivity.isAndroid10OrEarlier()) {
                    requestPermissions(new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE });
                  } else if (FoboBaseActivity.isTiramisuOrLater()) {
                    requestPermissions(new String[] { Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES });
                  } else {
                    requestPermissions(new String[] { Manifest.permission.CAMERA });
                  }
                }
              }, null);
    } else if (!(PermissionCheckingHelper.hasStoragePermission(FoboApplication.instance.getCurrentActivity()))) {
      DialogManager.showConfirmDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.warning_warningTitle), FoboApplication.instance.getString(R.string.camera_storage_permission_desc), FoboApplication.instance.getString(R.string.btn_enable), FoboApplication.instance.getString(R.string.btn_later),
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // This is the storage-only request, which returns under
                  // requestCodeCameraStorage.
                  requestStoragePermission();
                }
              }, null);
    }
  }

  private void launchCameraPicker() {
    Intent intent = new Intent(getActivity(), ImagePickerActivity.class);
    // Option 0 with a locked 1:1 aspect ratio and a 1000×1000 upper bound on the bitmap.
    intent.putExtra("image_picker_option", 0);
    // setting aspect ratio
    intent.putExtra("lock_aspect_ratio", true);
    intent.putExtra("aspect_ratio_x", 1);
    intent.putExtra("aspect_ratio_Y", 1);

    // setting maximum bitmap width and height
    intent.putExtra("set_bitmap_max_width_height", true);
    intent.putExtra("max_width", 1000);
    intent.putExtra("max_height", 1000);
    // Both pickers use the literal request code 16, which onActivityResult routes to
    // handlePickedImage or showUploadFailed.
    startActivityForResult(intent, 16);
  }

  private void launchGalleryPicker() {
    Intent intent = new Intent(getActivity(), ImagePickerActivity.class);
    // Option 1 keeps the 1:1 lock but sends no maximum width or height.
    intent.putExtra("image_picker_option", 1);

    // setting aspect ratio
    intent.putExtra("lock_aspect_ratio", true);
    intent.putExtra("aspect_ratio_x", 1);
    intent.putExtra("aspect_ratio_Y", 1);
    startActivityForResult(intent, 16);
  }

  private void requestPhotoPermissions() {
    List<String> requestList = new ArrayList<>();
    // Both permissions granted goes straight on to pickProfileImage. Otherwise the missing ones
    // are collected per version and requested in a single call.
    if (PermissionCheckingHelper.hasCameraPermission(getActivity()) && PermissionCheckingHelper.hasStoragePermission(getActivity())) {
      pickProfileImage();
    } else if (!(PermissionCheckingHelper.hasCameraPermission(getActivity())) && !(PermissionCheckingHelper.hasStoragePermission(getActivity()))) {
      if (FoboBaseActivity.isAndroid10OrEarlier()) {
        requestList.add(Manifest.permission.CAMERA);
        requestList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      } else if (FoboBaseActivity.isTiramisuOrLater()) {
        requestList.add(Manifest.permission.CAMERA);
        requestList.add(Manifest.permission.READ_MEDIA_IMAGES);
      } else {
        requestList.add(Manifest.permission.CAMERA);
      }
    } else if (!(PermissionCheckingHelper.hasCameraPermission(getActivity()))) {
      requestList.add(Manifest.permission.CAMERA);
    } else if (!(PermissionCheckingHelper.hasStoragePermission(getActivity()))) {
      if (FoboBaseActivity.isAndroid10OrEarlier()) {
        requestList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      } else if (FoboBaseActivity.isTiramisuOrLater()) {
        requestList.add(Manifest.permission.READ_MEDIA_IMAGES);
      }
    }
    // A non-empty list goes through the helper that closes the loading dialog and uses
    // requestCodeCameraAll.
    if (!requestList.isEmpty()) {
      String[] perms = new String[requestList.size()];
      requestList.toArray(perms);
      requestPermissions(perms);
    }
  }

  /**
   * The second argument is used as the file base name. refreshVehicle passes either the saved
   * image name or "", and "" means the placeholder.
   */
  private void showProfileImage(String inCarKey, String inCarName) {
    // set image
    if (inCarName == null || inCarName.equals("")) {
      profileImageView.setImageResource(R.drawable.ic_profile_pic);
    } else {
      File localFile = new File(FoboApplication.instance.getExternalFilesDir(null), inCarName + ".png");
      if (localFile.exists()) {
        FileInputStream in;
        try {
          in = new FileInputStream(localFile);
          Bitmap loadedBitmap = BitmapFactory.decodeStream(in);
          profileImageView.setImageBitmap(loadedBitmap);
        } catch (FileNotFoundException e) {
          profileImageView.setImageResource(R.drawable.ic_profile_pic);
          e.printStackTrace();
        }
      } else {
        // When no local file exists, the image is downloaded again from the stored URL.
        downloadProfileImage(inCarKey);
      }
    }
    // end set image
  }

  private void showLocationRequiredDialog() {
    // Enable closes the info dialog and opens location settings. Later passes no listener.
    DialogManager.showConfirmDialog(getActivity(), getString(R.string.warning_warningTitle), getString(R.string.location_required_to_add_vehicle), getString(R.string.btn_enable), getString(R.string.btn_later),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                DialogManager.dismissInfoWarningDialog();
                openLocationSettings();
              }
            }, null);
  }

  private boolean hasPhotoPermissions() {
    // The camera permission is required in every case.
    if (!(PermissionCheckingHelper.hasCameraPermission(FoboApplication.instance.getCurrentActivity()))) {
      return false;
    }

    // Storage counts only when isROrLater is false. For example, on R or later with the camera
    // granted, this returns true whatever the storage state.
    return FoboBaseActivity.isROrLater() || PermissionCheckingHelper.hasStoragePermission(FoboApplication.instance.getCurrentActivity());
  }

  /**
   * Resets the four wheel positions to the "select to add sensor" state
   * before the sensors are bound again.
   */
  private void resetSensorViews() {
    Log.e("PagerListFragment", "resetSensorViews: ");
    String pos;
    RelativeLayout rl_sensor;
    TextView tv_notInstalled, tv_pressure, tv_temp, tv_tempUnit, tv_lastSeen;
    ImageView iv_battery;
    // Indexes 0 to 3 map to fr, rr, rl and fl. Each position needs seven views, so the layout must
    // define all 28 ids.
    for (int i = 0; i < 4; i++) {
      if (i == 0) {
        pos = "fr";
      } else if (i == 1) {
        pos = "rr";
      } else if (i == 2) {
        pos = "rl";
      } else {
        pos = "fl";
      }
      // Ids are resolved by name at runtime. A name missing from the layout gives a null view, and
      // the calls below would then throw.
      rl_sensor = rootView.findViewById(FoboApplication.getResourceId("rl_preview_sensor_" + pos, "id"));
      tv_notInstalled = rootView.findViewById(FoboApplication.getResourceId("tv_preview_notInstalled_" + pos, "id"));
      tv_pressure = rootView.findViewById(FoboApplication.getResourceId("tv_preview_pressure_" + pos, "id"));
      tv_temp = rootView.findViewById(FoboApplication.getResourceId("tv_preview_temp_" + pos, "id"));
      tv_tempUnit = rootView.findViewById(FoboApplication.getResourceId("tv_preview_tempUnit_" + pos, "id"));
      tv_lastSeen = rootView.findViewById(FoboApplication.getResourceId("tv_preview_lastSeen_" + pos, "id"));
      iv_battery = rootView.findViewById(FoboApplication.getResourceId("iv_preview_battery_" + pos, "id"));

      // Every tile goes back to the "select to add sensor" text on the theme background, with
      // readings and battery hidden, until a sensor is bound again.
      tv_notInstalled.setText(getString(R.string.select_to_add_sensor));
      tv_notInstalled.setVisibility(View.VISIBLE);
      tv_pressure.setVisibility(View.INVISIBLE);
      tv_temp.setVisibility(View.INVISIBLE);
      tv_tempUnit.setVisibility(View.INVISIBLE);
      tv_lastSeen.setVisibility(View.INVISIBLE);
      iv_battery.setVisibility(View.INVISIBLE);
      tv_notInstalled.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
      rl_sensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.appBackgroundColor, Color.BLACK));
    }
  }

  // =========================================================================
  // Last-Seen Tick (RefreshRunnable)
  private boolean refreshScheduled = false;

  private void refreshVehicle() {
    Log.e("PagerListFragment", "refreshInCar: " + inCarId);
    // get latest info from member data
    if (InCar.getIncarList().containsKey(inCarId)) {
      inCar = InCar.getInstance(inCarId);
      if (inCar != null && inCar.getAirpair() != null) {
        inCarName = inCar.getName();
        // inCarId is replaced by the airpair value. Preference keys and the broadcast gate use
        // that value from here on.
        inCarId = inCar.getAirpair();
        nameView.setText(inCarName);
        airpairView.setText(inCarId);

        // Display current mileage when mileage checking is enabled
        String currentMile = formatMileage(inCar.getCurrentMileage());

        if (FoboApplication.instance.getBooleanPreference("MILEAGE_CHECKING", false)) {
          mileageLayout.setVisibility(View.VISIBLE);
          mileageView.setText(currentMile);
        } else {
          mileageLayout.setVisibility(View.GONE);
        }

        // Battery icon; the outdated variants are used when the last scan is older than an hour.
        boolean outdated = (((new Date()).getTime() / 1000) - inCar.getLastScanned()) > 3600;
        // 0 means missing, 3000 and above is full, 2501 to 2999 is half, and 2500 or less is low.
        // For example, 2800 shows half and 2500 shows low.
        if (inCar.getBattery() == 0) {
          batteryIconView.setImageResource(R.drawable.ic_car_batt_missing);
        } else if (inCar.getBattery() >= 3000) {
          if (outdated) {
            batteryIconView.setImageResource(R.drawable.ic_car_batt_outdated);
          } else {
            batteryIconView.setImageResource(R.drawable.ic_car_batt_full);
          }
        } else if (inCar.getBattery() > 2500 && inCar.getBattery() < 3000) {
          if (outdated) {
            batteryIconView.setImageResource(R.drawable.ic_car_batt_outdated_half);
          } else {
            batteryIconView.setImageResource(R.drawable.ic_car_batt_half);
          }
        } else if (inCar.getBattery() <= 2500) {
          if (outdated) {
            batteryIconView.setImageResource(R.drawable.ic_car_batt_outdated_low);
          } else {
            batteryIconView.setImageResource(R.drawable.ic_car_batt_low);
          }
        } else {
          batteryIconView.setImageResource(R.drawable.ic_car_batt_missing);
        }

        // Sharee icon; sharees cannot open the vehicle settings
        if (inCar.isSharee()) {
          shareeIconView.setVisibility(View.VISIBLE);
          // 120 out of 255 dims the button, and disabling it blocks the settings screen for
          // sharees.
          settingsButton.setImageAlpha(120);
          settingsButton.setEnabled(false);
        } else {
          shareeIconView.setVisibility(View.GONE);
          settingsButton.setImageAlpha(255);
          settingsButton.setEnabled(true);
        }

        // With a URL stored, the base name taken from part 5 is compared with the saved name. A
        // match shows the local file, and a mismatch or empty saved name downloads again. With no
        // URL, the placeholder is shown.
        if (!FoboApplication.instance.getStringPreference("PROFILE_IMAGE_URL" + inCarId, "").equals("")) {
          String savedImage = FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + inCarId, "");
          // if no saved image, try to download
          if (savedImage.equals("")) {
            downloadProfileImage(inCarId);
          } else {
            String[] adjustedImageURL = FoboApplication.instance.getStringPreference("PROFILE_IMAGE_URL" + inCarId, "").split("/");
            String newImage = adjustedImageURL[5].replaceAll("[^a-zA-Z0-9\\.]", "");
            // if same name, show saved image or download
            if (newImage.substring(0, newImage.indexOf(".")).equals(savedImage)) {
              showProfileImage(inCarId, savedImage);
            } else {
              downloadProfileImage(inCarId);
            }
          }
        } else {
          showProfileImage(inCarId, "");
        }

        // Reset every cell before rebinding so that a sensor that moved or
        // was removed doesn't keep stale readings on screen.
        resetSensorViews();

        // Bind sensors to positions
        if (inCar.getSensors() != null && inCar.getSensors().size() > 0) {
          // Values are BDAs. Each tile is chosen from the sensor's own tire position, not from the
          // map key.
          for (String sensorKey : inCar.getSensors().values()) {
            Log.e("PagerListFragment", "Sensor: " + sensorKey);
            Sensor s = Sensor.getInstance(sensorKey);
            if (s != null && s.getBda() != null) {
              updateSensorView(s);
            }
          }
        }
      }
    }
  }

  private void refreshLastSeenTimes() {
    // Runs every 5 s and changes only the last-seen text, leaving colours and readings as they are
    // until the next full redraw.
    if (inCar != null && inCar.getSensors().size() > 0) {
      String pos;
      for (String sensorKey : inCar.getSensors().values()) {
        Sensor s = Sensor.getInstance(sensorKey);
        if (s != null && s.getBda() != null) {
          pos = Sensor.getTirePositionLabel(s.getTirePosition()).toLowerCase();
          // The position label decides the view id. A label with no matching view gives null,
          // which is skipped.
          TextView tv_lastSeen = rootView.findViewById(FoboApplication.getResourceId("tv_preview_lastSeen_" + pos, "id"));
          if (tv_lastSeen != null) {
            tv_lastSeen.setText(MainTyresFragment.formatLastSeen(s.getLastSeenTimestamp()));
          }
        }
      }
    }
  }

  private void downloadProfileImage(String inCarKey) {
    // When the server is unsupported, nothing happens and the current image stays on screen.
    ApiClient.checkServerVersion(FoboApplication.instance.getCurrentActivity(), new ApiClient.VersionCallback() {
      @Override
      public void onResult(boolean supported) {
        if (supported) {
          String imageUrl_ = FoboApplication.instance.getStringPreference("PROFILE_IMAGE_URL" + inCarKey, "");
          // The file named by the saved preference is deleted before loading. loadProfileImage
          // then writes the new file and updates the preference.
          String imageName_ = FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + inCarKey, "");
          File localFile_ = new File(FoboApplication.instance.getExternalFilesDir(null), imageName_ + ".png");
          if (localFile_.exists()) {
            localFile_.delete();
          }
          if (!imageUrl_.equals("")) {
            // An empty URL shows the placeholder without calling Picasso.
            loadProfileImage(inCarKey, imageUrl_);
          } else {
            profileImageView.setImageResource(R.drawable.ic_profile_pic);
          }
        }
      }
    });
  }

  // =========================================================================
  // Profile Image Upload
  // =========================================================================

  private void saveProfileImage(String name, String imageUrl) {
    // The uploaded file "<name>.png" is renamed to the name taken from URL part 5. The preference
    // keeps that name without its extension.
    String[] adjustedImageURL = imageUrl.split("/");
    String newImageName = adjustedImageURL[5].replaceAll("[^a-zA-Z0-9\\.]", "");
    // rename image
    File from = new File(FoboApplication.instance.getExternalFilesDir(null), name + ".png");
    File to = new File(FoboApplication.instance.getExternalFilesDir(null), adjustedImageURL[5].replaceAll("[^a-zA-Z0-9\\.]", ""));
    from.renameTo(to);
    FoboApplication.instance.putStringPreference("PROFILE_IMAGE" + inCarId, newImageName.substring(0, newImageName.indexOf(".")));

    DialogManager.dismissLoadingDialog();
    // Closes the upload dialog and reloads the page, which reads the updated preferences.
    refreshVehicle();
  }

  private void uploadProfileImage(final Context context_, final String key_, final String name_) {
    String appToken = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
    // Without an app token, no upload is sent. The dialog closes and a warning is shown.
    if (!appToken.equals("")) {
      // The key, the base name and the file name "<name>.png" are passed. The result arrives with
      // a status code, the raw body and the uploaded URL.
      ImageUploader.logAndUploadImage(context_, appToken, key_, name_, name_ + ".png", new ImageUploader.UploadCallback() {
        @Override
        public void onResult(int statusCode, String rawBody, String uploadedUrl) {
          switch (statusCode) {
          case 200: {
            // The URL is saved first, and saveProfileImage reads it back from the preference.
            FoboApplication.instance.putStringPreference("PROFILE_IMAGE_URL" + inCarId, uploadedUrl);
            saveProfileImage(name_, FoboApplication.instance.getStringPreference("PROFILE_IMAGE_URL" + inCarId, ""));
            break;
          }
          case 400: {
            DialogManager.dismissLoadingDialog();
            // Only letters, digits, colon, comma, dot and space are kept, and then piece 1 of the
            // comma split is split on the colon. For example, {"status":"x","message":"Too big"}
            // becomes "status:x,message:Too big", which yields "Too big".
            rawBody = rawBody.replaceAll("[^a-zA-Z0-9\\:\\,\\. ]", "");
            String[] bodyParts = rawBody.split(",");
            String[] messageParts = bodyParts[1].split(":");
            showImageUploadError(context_, key_, messageParts[1], name_);
            break;
          }
          case 500: {
            DialogManager.dismissLoadingDialog();
            // A 500 shows the try-later text inside the same retry dialog used for 400.
            showImageUploadError(context_, key_, FoboApplication.instance.getString(R.string.try_upload_image_later), name_);
            break;
          }
          case 502: {
            DialogManager.dismissLoadingDialog();
            // Status codes without a case do nothing here.
            DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.warning_warningTitle), FoboApplication.instance.getString(R.string.server_maintenance), null);
            break;
          }
          }
        }
      });
    } else {
      DialogManager.dismissLoadingDialog();
      DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.warning_warningTitle), FoboApplication.instance.getString(R.string.app_token_invalid), null);
    }

  }

  private void showImageUploadError(final Context context_, final String key_, String errorMessage_, final String name_) {
    DialogManager.dismissLoadingDialog();

    DialogManager.showConfirmDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.alert_alertTitle),
            String.format(FoboApplication.instance.getString(R.string.upload_image_error), errorMessage_), FoboApplication.instance.getString(R.string.retry), FoboApplication.instance.getString(R.string.btn_later),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Retry uploads the same stored file again with the same key and name.
                uploadProfileImage(context_, key_, name_);
              }
            }, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                DialogManager.dismissConfirmDialog();
                // Later deletes the local file and both profile preferences, so the next refresh
                // falls back to the placeholder.
                File localFile_ = new File(FoboApplication.instance.getExternalFilesDir(null),
                        FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + inCarId, "") + ".png");
                if (localFile_.exists()) {
                  localFile_.delete();
                }
                FoboApplication.instance.removePreference("PROFILE_IMAGE" + inCarId);
                FoboApplication.instance.removePreference("PROFILE_IMAGE_URL" + inCarId);

              }
            });
  }

  // =========================================================================
  // Sensor Readings / Alerts
  // =========================================================================

  private static boolean hasValidReading(Sensor tire) {
    // A nonzero temperature with a nonzero battery counts as valid. Otherwise only the pressure
    // decides.
    if ((tire.getTemperature() != 0) && (tire.getBattery() != 0)) {
      return true;
    }
    // For example, temperature 0 with pressure 200 is valid, while temperature 0 with pressure -1
    // is not.
    return tire.getPressure() != -1;
  }

  private void openImagePicker() {
    // The loading dialog from the photo tap is closed before the camera-or-gallery chooser opens.
    DialogManager.dismissLoadingDialog();
    ImagePickerActivity.showImagePickerOptions(getActivity(), new ImagePickerActivity.ImagePickerListener() {
      @Override
      public void onCameraOptionSelected() {
        launchCameraPicker();
      }

      @Override
      public void onGalleryOptionSelected() {
        launchGalleryPicker();
      }
    });
  }

  private void showPermissionError() {
    String errorMessage = getString(R.string.error_default);
    // The helper's text replaces the default error only when it is non-empty. It is computed
    // twice.
    if (!PermissionCheckingHelper.getMissingPermissionText(getActivity(), false).equals("")) {
      errorMessage = PermissionCheckingHelper.getMissingPermissionText(getActivity(), false);
    }

    // redirect to Settings page
    showPermissionSettingsDialog(errorMessage);
  }

  private void showBluetoothDialog() {
    DialogManager.showConfirmDialog(getActivity(), getString(R.string.warning_warningTitle), getString(R.string.bluetooth_required_to_add_vehicle), getString(R.string.btn_enable), getString(R.string.btn_later),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // launch bluetooth enable request activity
                FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    DialogManager.dismissInfoWarningDialog();
                    requestEnableBluetooth();
                  }
                });
              }
            }, null);
  }

  private void requestCameraAndMediaPermissions() {
    String[] requestPermissions;

    // The arrays follow the same version split as the other photo requests. Here write storage
    // comes first, so it is element 0 on older versions.
    if (FoboBaseActivity.isAndroid10OrEarlier()) {
      requestPermissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA };
    } else if (FoboBaseActivity.isTiramisuOrLater()) {
      requestPermissions = new String[] { Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES };
    } else {
      requestPermissions = new String[] { Manifest.permission.CAMERA };
    }

    Dexter.withActivity(getActivity()).withPermissions(requestPermissions).withListener(new MultiplePermissionsListener() {
      @Override
      public void onPermissionsChecked(MultiplePermissionsReport report) {
        // The picker opens only when every permission in the set is granted.
        if (report.areAllPermissionsGranted()) {
          // launch picker dialog
          openImagePicker();
        }
        if (report.isAnyPermissionPermanentlyDenied()) {
          // The local array shares its name with the method. Java keeps the two apart, so this
          // calls the one-argument helper, whose result returns through
          // onRequestPermissionsResult.
          requestPermissions(requestPermissions);
        }
      }

      @Override
      public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
        // Continuing lets the system prompt appear without a custom rationale.
        token.continuePermissionRequest();
      }
    }).check();
  }

  private void showPermissionSettingsDialog(String errorMessage) {
    DialogManager.showConfirmDialog(getActivity(), getString(R.string.warning_warningTitle), errorMessage, getString(R.string.btn_setting), getString(R.string.btn_later), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", FoboApplication.instance.getCurrentActivity().getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
        // Finishing the current activity after opening settings means the user comes back to a
        // fresh screen.
        FoboApplication.instance.getCurrentActivity().finish();
      }
    }, null);
  }

  private void showUploadFailed() {
    DialogManager.dismissLoadingDialog();
    DialogManager.showConfirmDialog(getActivity(), FoboApplication.instance.getString(R.string.alert_alertTitle), FoboApplication.instance.getString(R.string.failed_to_upload_image), FoboApplication.instance.getString(R.string.retry), FoboApplication.instance.getString(R.string.btn_later),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Retry goes through the whole permission chain again rather than straight to the
                // picker.
                requestPhotoPermissions();
              }
            }, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Later is one of the paths that clear the pending photo flag.
                photoPending = false;
                DialogManager.dismissConfirmDialog();
              }
            });
  }

  // =========================================================================
  // Sensor UI Updates
  // =========================================================================

  /**
   * Shows the readings of one sensor in its wheel position tile.
   */
  private void updateSensorView(Sensor tire) {
    if (tire != null && tire.getBda() != null) {
      Log.e("PagerListFragment", "readSensor: " + tire.getBda());

      // The lower-cased position label picks the tile's view ids, such as "rl_preview_sensor_fr".
      String pos = Sensor.getTirePositionLabel(tire.getTirePosition()).toLowerCase();

      // read tire object into view
      RelativeLayout rl_preview_sensor = rootView.findViewById(FoboApplication.getResourceId("rl_preview_sensor_" + pos, "id"));
      TextView tv_preview_notInstalled = rootView.findViewById(FoboApplication.getResourceId("tv_preview_notInstalled_" + pos, "id"));

      TextView tv_preview_pressure = rootView.findViewById(FoboApplication.getResourceId("tv_preview_pressure_" + pos, "id"));
      TextView tv_preview_temp = rootView.findViewById(FoboApplication.getResourceId("tv_preview_temp_" + pos, "id"));
      TextView tv_preview_tempUnit = rootView.findViewById(FoboApplication.getResourceId("tv_preview_tempUnit_" + pos, "id"));
      TextView tv_preview_lastSeen = rootView.findViewById(FoboApplication.getResourceId("tv_preview_lastSeen_" + pos, "id"));

      ImageView iv_preview_battery = rootView.findViewById(FoboApplication.getResourceId("iv_preview_battery_" + pos, "id"));
      // Status 0 shows not installed and status 1 shows readings. Any other status shows the
      // installed text with readings hidden.
      if (tire.getStatus() == 0) {
        // not installed
        tv_preview_notInstalled.setText(getString(R.string.not_installed));
        tv_preview_notInstalled.setVisibility(View.VISIBLE);
        tv_preview_pressure.setVisibility(View.INVISIBLE);
        tv_preview_temp.setVisibility(View.INVISIBLE);
        tv_preview_tempUnit.setVisibility(View.INVISIBLE);
        tv_preview_lastSeen.setVisibility(View.INVISIBLE);
        iv_preview_battery.setVisibility(View.INVISIBLE);

        tv_preview_notInstalled.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
        rl_preview_sensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.appBackgroundColor, Color.BLACK));
      } else if (tire.getStatus() == 1) {
        tv_preview_notInstalled.setVisibility(View.INVISIBLE);
        tv_preview_pressure.setVisibility(View.VISIBLE);
        tv_preview_temp.setVisibility(View.VISIBLE);
        tv_preview_tempUnit.setVisibility(View.VISIBLE);
        tv_preview_lastSeen.setVisibility(View.VISIBLE);
        iv_preview_battery.setVisibility(View.VISIBLE);
        Log.e("PagerListFragment", "readSensor: bda: " + tire.getBda());
        Log.e("PagerListFragment", "readSensor: temperature: " + tire.getTemperature());
        Log.e("PagerListFragment", "readSensor: battery: " + tire.getBattery());
        Log.e("PagerListFragment", "readSensor: pressure: " + tire.getPressure());
        Log.e("PagerListFragment", "readSensor: position: " + tire.getTirePosition());
        // Within status 1, no valid reading shows undefined values, a sensor error shows the
        // damage text, and otherwise the readings and alert colours are shown.
        if (hasValidReading(tire)) {
          if (Sensor.isSensorError(tire)) {
            tv_preview_pressure.setVisibility(View.INVISIBLE);
            tv_preview_temp.setVisibility(View.INVISIBLE);
            tv_preview_tempUnit.setVisibility(View.INVISIBLE);
            tv_preview_lastSeen.setVisibility(View.INVISIBLE);
            iv_preview_battery.setVisibility(View.INVISIBLE);
            tv_preview_notInstalled.setVisibility(View.VISIBLE);
            tv_preview_notInstalled.setText(getString(R.string.sensor_damage));
            tv_preview_notInstalled.setTextColor(rootView.getResources().getColor(R.color.status_red_color));

            // A sensor seen within the last 300 s gets the active red background. Older sensors
            // get the inactive one.
            if ((((new Date()).getTime()) / 1000) - tire.getLastSeenTimestamp() <= 300) {
              rl_preview_sensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.status_red_active_bgColor, Color.BLACK));
            } else {
              rl_preview_sensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.status_red_inactive_bgColor, Color.BLACK));
            }
          } else {
            if (FoboApplication.instance.getStringPreference("TEMP_UNIT", "celsius").equals("celsius")) {
              tempUnitLabel = getString(R.string.tire_sensor_celsius);
            } else {
              tempUnitLabel = getString(R.string.tire_sensor_fahrenheit);
            }

            // normal status
            tv_preview_pressure.setText(Sensor.isSensorUndefined(tire) ? getString(R.string.undefined)
                    : tire.getPressure() < 10 ? UnitConverter.formatPressure(0)
                            : UnitConverter.formatPressure(tire.getPressure() + (int) Math.ceil(GaugePressureHelper.getGaugePressure())));
            tv_preview_temp.setText(UnitConverter.formatTemperature(String.valueOf(tire.getTemperature())));
            tv_preview_tempUnit.setText(tempUnitLabel);
            tv_preview_tempUnit.setVisibility(View.VISIBLE);
            // set battery
            iv_preview_battery.setImageDrawable(FoboApplication.getDrawable2((((((new Date()).getTime()) / 1000) - tire.getLastSeenTimestamp()) > 300 ? "ic_batt_grey_" : "ic_batt_") + MainTyresFragment.getBatteryLevel(tire.getBattery(), tire.getTemperature(), tire.getType())));
            // Alert colours are applied only on this normal branch. The damage and undefined
            // branches set their own colours.
            updateAlertColors(tire);
          }
        } else {
          tv_preview_pressure.setText(getString(R.string.undefined));
          tv_preview_temp.setText(getString(R.string.undefined));
          // GONE collapses the unit label, while the other views here stay INVISIBLE and keep
          // their space.
          tv_preview_tempUnit.setVisibility(View.GONE);
          tv_preview_lastSeen.setVisibility(View.INVISIBLE);

          iv_preview_battery.setImageDrawable(FoboApplication.getDrawable2("ic_batt_unknown"));

          rl_preview_sensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.appBackgroundColor, Color.BLACK));
        }
      } else {
        tv_preview_notInstalled.setText(getString(R.string.installed));
        tv_preview_notInstalled.setVisibility(View.VISIBLE);
        tv_preview_pressure.setVisibility(View.INVISIBLE);
        tv_preview_temp.setVisibility(View.INVISIBLE);
        tv_preview_tempUnit.setVisibility(View.INVISIBLE);
        tv_preview_lastSeen.setVisibility(View.INVISIBLE);
        iv_preview_battery.setVisibility(View.INVISIBLE);

        rl_preview_sensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.appBackgroundColor, Color.BLACK));
      }
    }
  }

  /**
   * Colours a wheel position tile according to the sensor's alert type and
   * how recently the sensor was seen.
   */
  private void updateAlertColors(Sensor tire) {
    // The vehicle is looked up from the tire's own in-car id, not from this page's inCar. A sensor
    // without one is left uncoloured.
    if (tire != null && tire.getBda() != null && tire.getIncarId() != null) {
      InCar inCar = InCar.getInstance(tire.getIncarId());
      if (inCar != null && inCar.getAirpair() != null) {
        String pos = Sensor.getTirePositionLabel(tire.getTirePosition()).toLowerCase();
        Log.e("PagerListFragment", "refreshAlert: " + tire.getBda() + " @ " + pos + ", hasAlert = " + tire.getAlertType() + ", zeroAlert = " + inCar.isGetZeroAlert() + " " + tire.getIncarId());
        int alertType = tire.getAlertType();

        RelativeLayout rl_preview_sensor = rootView.findViewById(FoboApplication.getResourceId("rl_preview_sensor_" + pos, "id"));
        TextView tv_preview_notInstalled = rootView.findViewById(FoboApplication.getResourceId("tv_preview_notInstalled_" + pos, "id"));
        TextView tv_preview_pressure = rootView.findViewById(FoboApplication.getResourceId("tv_preview_pressure_" + pos, "id"));
        TextView tv_preview_temp = rootView.findViewById(FoboApplication.getResourceId("tv_preview_temp_" + pos, "id"));
        TextView tv_preview_tempUnit = rootView.findViewById(FoboApplication.getResourceId("tv_preview_tempUnit_" + pos, "id"));
        TextView tv_preview_lastSeen = rootView.findViewById(FoboApplication.getResourceId("tv_preview_lastSeen_" + pos, "id"));
        ImageView iv_preview_battery = rootView.findViewById(FoboApplication.getResourceId("iv_preview_battery_" + pos, "id"));

        // Type 0 depends on the vehicle's zero-alert flag. Types 1 and 7, 2 and 6, and 3 and 5
        // share colours. Types 4, 9 and 10 keep pressure neutral, and 8 colours only the status
        // text and background.
        switch (alertType) {
        case 0: {
          // With the zero-alert flag on, a fresh sensor gets the orange ready background and a
          // stale one the inactive red background.
          if (inCar.isGetZeroAlert()) {
            // A temperature of 70 or more switches the temperature text to the hot colour,
            // whatever alert type applies.
            if (tire.getTemperature() >= 70) {
              tv_preview_temp.setTextColor(MaterialColors.getColor(rootView, R.attr.textColorTempHot, Color.BLACK));
              tv_preview_tempUnit.setTextColor(MaterialColors.getColor(FoboApplication.instance.getApplicationContext(), R.attr.textColorTempHot, Color.BLACK));
            } else {
              tv_preview_temp.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
              tv_preview_tempUnit.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
            }

            if ((((new Date()).getTime()) / 1000) - tire.getLastSeenTimestamp() <= 300) {
              tv_preview_pressure.setTextColor(
                      MaterialColors.getColor(rootView, R.attr.textColorTempHot, Color.BLACK));
              rl_preview_sensor.setBackgroundColor(
                      MaterialColors.getColor(rootView, R.attr.status_orange_ready_bgColor, Color.BLACK));
            } else {
              tv_preview_pressure.setTextColor(getResources().getColor(R.color.status_red_color));
              rl_preview_sensor.setBackgroundColor(
                      MaterialColors.getColor(rootView, R.attr.status_red_inactive_bgColor, Color.BLACK));
            }
          } else {
            // With the zero-alert flag off, fresh sensors stay on the app background and stale
            // ones get the inactive red background.
            rl_preview_sensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.appBackgroundColor, Color.BLACK));
            if (tire.getTemperature() >= 70) {
              tv_preview_temp.setTextColor(MaterialColors.getColor(rootView, R.attr.textColorTempHot, Color.BLACK));
              tv_preview_tempUnit.setTextColor(MaterialColors.getColor(FoboApplication.instance.getApplicationContext(), R.attr.textColorTempHot, Color.BLACK));
            } else {
              tv_preview_temp.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
              tv_preview_tempUnit.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
            }

            if ((((new Date()).getTime()) / 1000) - tire.getLastSeenTimestamp() <= 300) {
              tv_preview_pressure.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
              rl_preview_sensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.appBackgroundColor, Color.BLACK));
            } else {
              tv_preview_pressure.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColorInactive, Color.BLACK));
              rl_preview_sensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.status_red_inactive_bgColor, Color.BLACK));
            }
          }

          break;
        }
        case 1:
        case 7: {
          // The 300-second freshness test decides between the active alert colours and the
          // inactive red background in each case below.
          tv_preview_notInstalled.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
          if (tire.getTemperature() >= 70) {
            tv_preview_temp.setTextColor(MaterialColors.getColor(rootView, R.attr.textColorTempHot, Color.BLACK));
            tv_preview_tempUnit.setTextColor(MaterialColors.getColor(rootView, R.attr.textColorTempHot, Color.BLACK));
          } else {
            tv_preview_temp.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
            tv_preview_tempUnit.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
          }

          if ((((new Date()).getTime()) / 1000) - tire.getLastSeenTimestamp() <= 300) {
            tv_preview_pressure.setTextColor(MaterialColors.getColor(rootView, R.attr.textColorTempHot, Color.BLACK));
            rl_preview_sensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.status_orange_ready_bgColor, Color.BLACK));
          } else {
            tv_preview_pressure.setTextColor(rootView.getResources().getColor(R.color.status_red_color));
            rl_preview_sensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.status_red_inactive_bgColor, Color.BLACK));
          }

          break;
        }
        case 2:
        case 6: {
          tv_preview_notInstalled.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
          if (tire.getTemperature() >= 70) {
            tv_preview_temp.setTextColor(MaterialColors.getColor(rootView, R.attr.textColorTempWarning, Color.BLACK));
            tv_preview_tempUnit.setTextColor(MaterialColors.getColor(rootView, R.attr.textColorTempWarning, Color.BLACK));
          } else {
            tv_preview_temp.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
            tv_preview_tempUnit.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
          }

          if ((((new Date()).getTime()) / 1000) - tire.getLastSeenTimestamp() <= 300) {
            tv_preview_pressure.setTextColor(MaterialColors.getColor(rootView, R.attr.textColorTempWarning, Color.BLACK));
            rl_preview_sensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.status_orange_active_bgColor, Color.BLACK));
          } else {
            tv_preview_pressure.setTextColor(getResources().getColor(R.color.status_red_color));
            rl_preview_sensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.status_red_inactive_bgColor, Color.BLACK));
          }

          break;
        }
        case 3:
        case 5: {
          tv_preview_notInstalled.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
          if (tire.getTemperature() >= 70) {
            tv_preview_temp.setTextColor(MaterialColors.getColor(rootView, R.attr.textColorTempCritical, Color.BLACK));
            tv_preview_tempUnit.setTextColor(MaterialColors.getColor(rootView, R.attr.textColorTempCritical, Color.BLACK));
          } else {
            tv_preview_temp.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
            tv_preview_tempUnit.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
          }

          if ((((new Date()).getTime()) / 1000) - tire.getLastSeenTimestamp() <= 300) {
            tv_preview_pressure.setTextColor(MaterialColors.getColor(rootView, R.attr.textColorTempCritical, Color.BLACK));
            rl_preview_sensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.status_warning_active_bgColor, Color.BLACK));
          } else {
            tv_preview_pressure.setTextColor(getResources().getColor(R.color.status_red_color));
            rl_preview_sensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.status_red_inactive_bgColor, Color.BLACK));
          }
          break;
        }
        case 4: {
          // Normal
          Log.e("Update Sensor", "Normal- " + tire.getBda());
          tv_preview_notInstalled.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
          tv_preview_temp.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
          tv_preview_tempUnit.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));

          if ((((new Date()).getTime()) / 1000) - tire.getLastSeenTimestamp() <= 300) {
            tv_preview_pressure.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
            rl_preview_sensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.appBackgroundColor, Color.BLACK));
          } else {
            tv_preview_pressure.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColorInactive, Color.BLACK));
            rl_preview_sensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.status_red_inactive_bgColor, Color.BLACK));
          }
          break;
        }
        case 10: {
          tv_preview_notInstalled.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
          // Type 10 colours the temperature hot whatever its value, while pressure follows the
          // usual freshness rule.
          tv_preview_temp.setTextColor(MaterialColors.getColor(rootView, R.attr.textColorTempHot, Color.BLACK));
          tv_preview_tempUnit.setTextColor(MaterialColors.getColor(rootView, R.attr.textColorTempHot, Color.BLACK));

          if ((((new Date()).getTime()) / 1000) - tire.getLastSeenTimestamp() <= 300) {
            tv_preview_pressure.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
            rl_preview_sensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.appBackgroundColor, Color.BLACK));
          } else {
            tv_preview_pressure.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColorInactive, Color.BLACK));
            rl_preview_sensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.status_red_inactive_bgColor, Color.BLACK));
          }

          break;
        }
        case 9: {
          // Low battery
          Log.e("Update Sensor", "Low Battery- " + tire.getBda());
          tv_preview_notInstalled.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
          tv_preview_temp.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
          tv_preview_tempUnit.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));

          if ((((new Date()).getTime()) / 1000) - tire.getLastSeenTimestamp() <= 300) {
            tv_preview_pressure.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
            rl_preview_sensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.appBackgroundColor, Color.BLACK));
          } else {
            tv_preview_pressure.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColorInactive, Color.BLACK));
            rl_preview_sensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.status_red_inactive_bgColor, Color.BLACK));
          }

          break;
        }
        case 8: {
          // Missing sensor
          Log.e("Update Sensor", "Missing- " + tire.getBda());
          // Type 8 changes only the status text and background, so the reading colours set earlier
          // stay as they were.
          tv_preview_notInstalled.setTextColor(getResources().getColor(R.color.status_red_color));
          if ((((new Date()).getTime()) / 1000) - tire.getLastSeenTimestamp() <= 300) {
            rl_preview_sensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.status_red_active_bgColor, Color.BLACK));
          } else {
            rl_preview_sensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.status_red_inactive_bgColor, Color.BLACK));
          }

          break;
        }
        default: {
          // Unknown types use the type 1 colours when fresh, but a stale sensor's pressure uses
          // the inactive title colour.
          tv_preview_notInstalled.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
          if (tire.getTemperature() >= 70) {
            tv_preview_temp.setTextColor(MaterialColors.getColor(rootView, R.attr.textColorTempHot, Color.BLACK));
            tv_preview_tempUnit.setTextColor(MaterialColors.getColor(rootView, R.attr.textColorTempHot, Color.BLACK));
          } else {
            tv_preview_temp.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
            tv_preview_tempUnit.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
          }

          if ((((new Date()).getTime()) / 1000) - tire.getLastSeenTimestamp() <= 300) {
            tv_preview_pressure.setTextColor(MaterialColors.getColor(rootView, R.attr.textColorTempHot, Color.BLACK));
            rl_preview_sensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.status_orange_ready_bgColor, Color.BLACK));
          } else {
            tv_preview_pressure.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColorInactive, Color.BLACK));
            rl_preview_sensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.status_red_inactive_bgColor, Color.BLACK));
          }
          break;
        }
        }

        // Alert type 4 keeps its colours even for an undefined reading.
        if (alertType != 4 && Sensor.isSensorUndefined(tire)) {
          // An undefined reading overrides the case colours for every type except 4.
          tv_preview_pressure.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
          rl_preview_sensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.status_red_inactive_bgColor, Color.BLACK));
        }
      }
    }
  }

  // =========================================================================
  // System Callbacks
  // =========================================================================

  @Override
  public void onPause() {
    // Stopping the tick here pairs with the start in onResume.
    super.onPause();

    // stop lightweight last-seen tick
    if (refreshTask != null) {
      handler.removeCallbacks(refreshTask);
      refreshTask = null;
    }

    // Clearing the flag lets the next onResume start a new tick chain.
    refreshScheduled = false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // the photo flow goes on once its permissions are granted
    if (requestCode == requestCodeCameraAll) {
      // Only the first result is read. A cancelled request gives an empty array, which takes the
      // error path.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        pickProfileImage();
      } else {
        showPermissionError();
      }
    } else if (requestCode == requestCodeLocationAll) {
      // launch add vehicle after all permissions are granted
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        // Going through startAddVehicle again checks the services and permissions once more before
        // opening installation.
        startAddVehicle();
      } else {
        showPermissionError();
      }
    } else if (requestCode == requestCodeCameraStorage) {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        pickProfileImage();
      } else {
        showPermissionError();
      }
    } else if (requestCode == requestCodeLocation) {
      // After the grant, the location service is checked before Bluetooth, and at most one dialog
      // is shown.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        // to enable location service
        if (!LocationHelper.isLocationEnabled(getActivity())) {
          showLocationRequiredDialog();
        } else if (!BleUtils.isBluetoothEnabled()) {
          showBluetoothDialog();
        }
      } else {
        showPermissionError();
      }
    } else {
      // Codes these branches do not handle go to the default handling.
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    Log.e("PagerListFragment",
            "onResume: isAddNew = " + isAddNew + ", previousId = " + previousInCarId + ", selectedId = " + FoboMainActivity.getCurrentAirpair());

    // Track the selected in-car; refresh the main activity when it changed.
    if (FoboMainActivity.getCurrentAirpair().isEmpty()) {
      previousInCarId = "";
    } else if (previousInCarId.isEmpty() && !isAddNew) {
      previousInCarId = FoboMainActivity.getCurrentAirpair();
    } else if (!previousInCarId.isEmpty() && !InCar.getIncarList().containsKey(previousInCarId)) {
      previousInCarId = FoboMainActivity.getCurrentAirpair();
    } else if (!previousInCarId.isEmpty() && !previousInCarId.equals(FoboMainActivity.getCurrentAirpair())) {
      previousInCarId = FoboMainActivity.getCurrentAirpair();
      // update tabs properly, once this fragment transaction is over (a changed list rebuilds the pages)
      if (activity != null && activity instanceof FoboMainActivity) {
        FoboMainActivity main = (FoboMainActivity) activity;
        // Posting defers the rebuild until the current lifecycle call has returned.
        handler.post(() -> main.refreshFromFragment(false));
      }

    }

    // Auto-refresh only for an existing fleet entry.
    if (!isAddNew && InCar.getIncarList().containsKey(inCarId)) {
      // only start if not already scheduled
      if (!refreshScheduled) {

        // The runnable is created once and posted at once. refreshScheduled stops a second chain
        // when onResume runs again without onPause in between.
        if (refreshTask == null) {
          refreshTask = new RefreshRunnable();

        }
        handler.post(refreshTask);
        refreshScheduled = true;
      }

    }

  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    Log.e("PagerListFragment", "onSaveInstanceState: " + inCarId);
    // onCreateView reads this key back when the field is empty after recreation.
    outState.putString("InCarIdState", inCarId);
  }

  @Override
  public void onStart() {
    super.onStart();

    // Register for receiving broadcast messages for in car update
    IntentFilter filter = new IntentFilter("serverData");
    // The four actions must match the strings compared in onReceive.
    filter.addAction("bluetoothSensor");
    filter.addAction("refreshData");
    filter.addAction("mileageChecking");
    // LocalBroadcastManager.getInstance uses the application context, so registration and removal
    // reach the same manager even if the current activity has changed.
    LocalBroadcastManager.getInstance(FoboApplication.instance.getCurrentActivity()).registerReceiver(updateReceiver, filter);
  }

  @Override
  public void onStop() {
    // Unregistering here means stopped pages no longer react to pushes, even if they are still in
    // the pager.
    super.onStop();
    // remove broadcast message listener
    LocalBroadcastManager.getInstance(FoboApplication.instance.getCurrentActivity()).unregisterReceiver(updateReceiver);
  }

  /**
   * Formats a mileage value with its unit: metre(s)/kilometre(s) or
   * yards(s)/mile(s) depending on the distance unit setting.
   */
  public String formatMileage(long val) {
    // Any value other than "km" selects yards and miles.
    String inCarDistanceUnit = FoboApplication.instance.getStringPreference("DISTANCE_UNIT", "km");
    String unit;
    if (inCarDistanceUnit.equals("km")) {
      // The threshold is 999. With "km", 500 is labelled metre(s) and 1500 kilometre(s), and the
      // number itself is passed unchanged to formatDistance.
      unit = val <= 999 ? " metre(s)" : " kilometre(s)";
      return UnitConverter.formatDistance(String.valueOf(val)) + unit;
    } else {
      unit = val <= 999 ? " yards(s)" : " mile(s)";
      return UnitConverter.formatDistance(String.valueOf(val)) + unit;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == requestCodeLocationSettings) {
      // After the location screen, Bluetooth is checked next, which continues the add-vehicle
      // order.
      if (!BleUtils.isBluetoothEnabled()) {
        showBluetoothDialog();
      }
    } else if (requestCode == requestCodeBluetooth) {
      // ignore bluetooth request activity returned result
    } else if (requestCode == 16) {
      // A cancelled or failed pick shows the upload-failed dialog, whose retry restarts the
      // permission chain.
      if (resultCode == Activity.RESULT_OK) {
        // Image picked, save and upload it
        handlePickedImage(data);
      } else {
        // picking failed or was cancelled
        showUploadFailed();
      }

    } else {
      // Other codes clear the pending photo flag and then go to the default handling.
      photoPending = false;
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Restores the id, binds views, then sets up either the add tab or the vehicle page. A vehicle
   * missing from the registry leaves the layout as inflated with no listeners set.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    Log.e("PagerListFragment", "onCreateView: inCarId = " + inCarId);
    // The field is set by newInstance and is empty after recreation. If the saved state is empty
    // too, the id stays "", and the page takes the missing-vehicle path.
    if (inCarId == null || inCarId.isEmpty()) {
      if (savedInstanceState != null) {
        Log.e("PagerListFragment", "onCreateView: get inCarId from savedInstanceState  = " + savedInstanceState.getString("InCarIdState"));
        inCarId = savedInstanceState.getString("InCarIdState", "");
      }
    }

    // Kept for the receiver and the dialog callbacks, which check its type before asking for a
    // rebuild.
    activity = getActivity();
    // Inflate the layout for this fragment
    rootView = (ViewGroup) inflater.inflate(R.layout.fragment_list_incar, container, false);

    sensorsLayout = rootView.findViewById(R.id.rl_sensors);
    addLayout = rootView.findViewById(R.id.rl_add);
    spareTiresLayout = rootView.findViewById(R.id.ll_spare_tires);
    photoLayout = rootView.findViewById(R.id.rl_profile);
    mileageLayout = rootView.findViewById(R.id.rl_mileage_row);
    addSensorButton = rootView.findViewById(R.id.btn_add_new);
    settingsButton = rootView.findViewById(R.id.btn_edit);
    shareButton = rootView.findViewById(R.id.btn_share);
    nameView = rootView.findViewById(R.id.tv_name);
    airpairView = rootView.findViewById(R.id.tv_airpair);
    mileageView = rootView.findViewById(R.id.tv_mileage);
    profileImageView = rootView.findViewById(R.id.iv_profile_pic);
    batteryIconView = rootView.findViewById(R.id.iv_car_battery);
    shareeIconView = rootView.findViewById(R.id.iv_is_sharee);
    addIconView = rootView.findViewById(R.id.iv_add_new);

    // Resolve temperature unit label.
    if (FoboApplication.instance.getStringPreference("TEMP_UNIT", "celsius").equals("celsius")) {
      tempUnitLabel = getString(R.string.tire_sensor_celsius);
    } else {
      tempUnitLabel = getString(R.string.tire_sensor_fahrenheit);
    }

    // create add new tab
    if (inCarId.equals("add")) {
      // The add tab shows only the add layout, and a tap anywhere on it runs startAddVehicle.
      isAddNew = true;
      addLayout.setVisibility(View.VISIBLE);
      sensorsLayout.setVisibility(View.GONE);
      mileageLayout.setVisibility(View.GONE);

      inCarName = getString(R.string.add_new);
      // set add icon according to preferred theme
      if (FoboApplication.instance.getIntPreference("THEME_COLOUR_ID", 0) != 1) {
        addIconView.setImageResource(R.drawable.ic_addtyre_value_dk);
      } else {
        addIconView.setImageResource(R.drawable.ic_addtyre_value_lt);
      }

      addLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          startAddVehicle();
        }
      });

    } else {
      isAddNew = false;
      // check incar exist in incar list
      if (InCar.getIncarList().containsKey(inCarId)) {
        inCar = InCar.getInstance(inCarId);
        if (inCar != null && inCar.getAirpair() != null) {
          inCarName = inCar.getName();

          addLayout.setVisibility(View.GONE);
          sensorsLayout.setVisibility(View.VISIBLE);
          // This button opens the sensor screen with isSpareTiresFragment true. The sensors layout
          // below opens it with false.
          addSensorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              Intent nextScrActivity = new Intent(getActivity(), NewSensorActivity.class);
              Bundle extras = new Bundle(1);
              extras.putString("inCarId", inCarId);
              extras.putString("inCarName", inCarName);
              extras.putBoolean("isSpareTiresFragment", true);
              nextScrActivity.putExtras(extras);
              startActivity(nextScrActivity);
            }
          });

          // refreshVehicle disables this button for sharees, so only owners reach the settings
          // screen.
          settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              Intent nextScrActivity = new Intent(getActivity(), NewVehicleSettingActivity.class);
              nextScrActivity.putExtra("inCarId", inCarId);
              startActivity(nextScrActivity);
            }
          });
          shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              if (FoboApplication.instance.getCurrentActivity() != null) {
                FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    // The loading dialog stays open while the share flow's server-version check
                    // runs. The empty-id branch closes it and warns.
                    DialogManager.dismissPlaceholderDialog();
                    DialogManager.showLoadingDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.loading_title), FoboApplication.instance.getString(R.string.wait));
                    if (inCarId == null || inCarId.equals("")) {
                      DialogManager.dismissLoadingDialog();
                      DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.server_error), FoboApplication.instance.getString(R.string.stay_try_again), null);
                    } else {
                      // The sharee flag comes from the vehicle captured when the page was created.
                      shareVehicle(inCarId, inCar.isSharee(), inCarName);
                    }
                  }
                });
              }

            }
          });

          sensorsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Failures while opening the sensor screen are sent to the crash reporter, whose
              // callbacks do nothing.
              try {
                if (!isAddNew) {

                  Intent nextScrActivity = new Intent(getActivity(), NewSensorActivity.class);
                  Bundle extras = new Bundle(1);
                  extras.putString("inCarId", inCarId);
                  extras.putString("inCarName", inCarName);
                  extras.putBoolean("isSpareTiresFragment", false);
                  nextScrActivity.putExtras(extras);
                  startActivity(nextScrActivity);

                } else {
                  // add new incar
                  Log.e("checkk", "onItemClick: add new incar!");
                  startAddVehicle();
                }
              } catch (Exception e) {
                if(FoboApplication.instance.getApplicationContext() != null) {
                  CrashReporter.reportCrash(
                          FoboApplication.instance.getApplicationContext(),
                          "pagerListFragment",
                          "rlProfile",
                          e.getMessage(),
                          new CrashReporter.CrashLogCallback() {
                            @Override
                            public void onSuccess() {}
                            @Override
                            public void onError() {}
                            @Override
                            public void onNoInternetConnection() {}
                            @Override
                            public void onNotAllowToSendInternalCrashLog() {}
                          }
                  );
                }
              }

            }
          });

          photoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Only owners of a vehicle page can change the photo. The loading dialog opened here
              // is closed later by the permission, picker or error steps.
              if (!isAddNew && !inCar.isSharee()) {
                // permission checking, then show picker
                DialogManager.showLoadingDialog(getContext(), FoboApplication.instance.getString(R.string.uploading), FoboApplication.instance.getString(R.string.wait));
                requestPhotoPermissions();
              }
            }
          });

          // The page is filled at creation. After that, refreshes come from broadcasts, uploads
          // and the tick.
          refreshVehicle();
        } else {
          Log.e("PagerListFragment", "onCreateView: incar does not exist");
        }
      } else {
        // incar does not exist
        Log.e("PagerListFragment", "onCreateView: incar does not exist");

      }
    }
    return rootView;
  }

}
