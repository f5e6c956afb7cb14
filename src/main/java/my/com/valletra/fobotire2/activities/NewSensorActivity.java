/*
 * Shows one car's tyre sensors on a two-page pager, with the wheel page at index 0 and the spare
 * page at index 1. Each action picked in the tyre or spare action dialog becomes a chain of
 * confirm dialogs that ends in listener objects, DocumentHelper saves or other activities. While
 * the activity is started, dataReceiver takes local broadcasts on the "serverData" and
 * "bluetoothSensor" actions and refreshes only the page on screen through static fragment methods,
 * or warns and finishes when the car has left InCar's list. The first onResume that finds the car
 * starts the permission chain in checkAllPermissions. That chain asks for one thing per dialog and
 * resumes from dialog callbacks, onRequestPermissionsResult and onActivityResult; once it ends,
 * the wheel page may run scheduleIncarCheck, which can start the step-by-step install sequence.
 * Static members (instance, inProgress, rotating, scanResult, gpsChecked, bluetoothChecked) are
 * shared with code outside the activity.
 */
package my.com.valletra.fobotire2.activities;

import app.dialog.SensorActionDialog;
import app.dialog.TireActionDialog;

import app.pager.MainTyresFragment;
import app.pager.NewSpareTireFragment;

import app.document.ApiClient;
import app.document.BleUtils;
import app.document.CacheMemoryHelper;
import app.document.DialogManager;
import app.document.DocumentHelper;
import app.document.InstallationHelper;
import app.document.LocationHelper;
import app.document.MileageHelper;
import app.document.AlertUtils;
import app.document.PermissionCheckingHelper;
import app.document.ProgressTracker;
import app.document.UserPrefs;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;
import my.com.valletra.fobotire2.models.TimeLog;

/**
 * Implements both action-dialog listeners: the seven-argument onActionSelected serves the wheel
 * page's menu and the six-argument one the spare page's menu, while View.OnClickListener serves
 * the three toolbar buttons wired in initViews. Unqualified helpers such as isSOrLater,
 * isAndroid10OrEarlier and isTiramisuOrLater are not declared here, so they come from
 * FoboBaseActivity.
 */
public class NewSensorActivity extends FoboBaseActivity implements
        TireActionDialog.TireActionListener,
        SensorActionDialog.SensorActionListener, View.OnClickListener {
    static final String TAG = "SensorActivity";
    InCar inCar;
    /**
     * Key of the car this screen shows, as passed to InCar.getIncarList() and InCar.getInstance().
     * It is read from the "inCarId" extra in initViews and from saved state in
     * onRestoreInstanceState. Every broadcast and every menu action is matched against it before
     * anything is refreshed.
     */
    String inCarId = "";
    /**
     * Name used in the sync-failed message. It starts from the "inCarName" extra and is replaced
     * by the car's own name in onResume and on a "t001" broadcast, but only when that name is
     * non-null and non-empty, so a blank name in the list keeps the previous value.
     */
    private String inCarName = "";
    /**
     * Both start empty and are refreshed from the car only inside showInstallSensorDialog, which
     * reads inCarType to pick its not-linked and replace texts. The type is copied as the car
     * returns it, so it can become null there; the new-install, not-linked branch checks for that.
     */
    String inCarType = "", inCarKey = "";
    private ViewPager2 viewPager;
    private TextView toolbarTitle;

    private final String defaultSource = "default";
    private final long initialTimestamp = 0L;
    /**
     * True while page 0, the wheel page, is selected. It is set by the pager callback and decides
     * which fragment a broadcast refreshes. It is saved inverted under "isSpareTiresFragment" and
     * read inverted from the same extra on first launch. Example: an extra of true gives false
     * here and the pager opens on index 1.
     */
    private boolean isSensorPage = true;

    /**
     * Copied from the car in initViews. A sharee never gets scheduleIncarCheck. On the spare page
     * a sharee gets the graph or the mute toggle where an owner gets settings, enable or disable.
     */
    private boolean isSharee = false;

    private boolean installStarted = false;

    private final Handler h = new Handler();

    /**
     * Lets only the first onResume that finds a valid car start checkAllPermissions. A resume that
     * returns early because the car is missing leaves it true, so the chain starts on a later
     * resume instead.
     */
    private boolean firstResume = true;

    /**
     * Each *Handled flag marks a step of the permission chain as answered in the current pass,
     * granted or declined, so checkAllPermissions moves past it even if the permission is still
     * missing; resetPermissionFlags clears them. permissionsHandled works differently: it is set
     * when the chain ends or a request is denied and is never cleared, and from then on it makes
     * allPermissionsGranted return true.
     */
    private boolean permissionsHandled = false,
            extraFlagA = false, extraFlagB = false, storageHandled = false,
            fineLocationHandled = false, backgroundLocationHandled = false,
            bluetoothScanHandled = false, bluetoothConnectHandled = false,
            notificationHandled = false;

    /**
     * Request codes, kept distinct so the result callbacks can tell the steps apart. The
     * location-settings and Bluetooth-enable codes go with startActivityForResult and come back
     * through onActivityResult. The other six go with ActivityCompat.requestPermissions and come
     * back through onRequestPermissionsResult.
     */
    private int locationSettingsRequest = 34,
            bluetoothEnableRequest = 35,
            fineLocationRequest = 36,
            bluetoothScanRequest = 37,
            bluetoothConnectRequest = 38,
            backgroundLocationRequest = 39,
            storageRequest = 40,
            notificationRequest = 41;

    /**
     * When either is true, checkAllPermissions does not prompt for that switch even if it is off.
     * Both are public and static, so they outlive this activity and other classes can set them;
     * resetPermissionFlags sets both back to false.
     */
    public static boolean gpsChecked = false, bluetoothChecked = false;

    /**
     * Makes only the first initViews read "isSpareTiresFragment" from the intent. The rerun from
     * onConfigurationChanged therefore keeps the page the user is on rather than the one the
     * intent named.
     */
    public boolean firstLaunch = true;

    /**
     * Raw list of the two page fragments, shared by reference with SensorPagerAdapter. Each time
     * initViews runs, it clears the list and adds a new MainTyresFragment at index 0 and a new
     * NewSpareTireFragment at index 1.
     */
    private ArrayList pages = new ArrayList();

    /**
     * Static busy flag that other code reads and sets through getInProgress and setInProgress.
     * While it is true, most broadcast cases skip refreshing sensor views; "t001" still refreshes
     * the recommended pressure, and the removal codes still warn. onCreate clears it, because a
     * static value outlives earlier instances of this activity.
     */
    private static boolean inProgress = false;

    /**
     * Set while the tyre page's rotation wizard runs; the page then keeps the waiting tiles.
     */
    private static boolean rotating = false;

    /**
     * Latest activity to run initViews. onNullDetected and refreshInCars are static and use it to
     * show their dialog and call finish(), so it must be set before they run.
     */
    private static NewSensorActivity instance;

    /**
     * Static holder for the scan hit in scanAndSyncSensor. It is cleared to null before each scan
     * and then overwritten by every result at or above -79 dBm, so it ends as the latest such
     * result, or null if none came.
     */
    public static ScanResult scanResult;

    /**
     * Hands ViewPager2 the ready-made fragments in pageList by position instead of building new
     * ones. The item count equals the list size, which initViews keeps at two.
     */
    private class SensorPagerAdapter extends FragmentStateAdapter {
        private InCar inCarRef;
        private ArrayList pageList;

        public SensorPagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle, InCar inCar, ArrayList pageList) {
            super(fragmentManager, lifecycle);
            new ArrayList<>();
            inCarRef = inCar;
            this.pageList = pageList;
        }

        /**
         * Returns the stored instance for the position: 0 is the wheel page and 1 the spare page.
         * The log line reads getAirpair(), so inCarRef must be non-null.
         */
        @Override
        public Fragment createFragment(int position) {
            Log.e("SensorActivity", "createFragment: " + inCarRef.getAirpair());
            Log.e("SensorActivity", "createFragment position: " + position);
            return (Fragment) pageList.get(position);
        }

        @Override
        public int getItemCount() { return pageList.size(); }
    }

    /**
     * Registered for "serverData" and "bluetoothSensor" in onStart and unregistered in onStop, so
     * broadcasts arriving while the activity is stopped are not seen. Every refresh goes through
     * static fragment methods, and each branch first checks that the car is still in InCar's list.
     */
    private final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("SensorActivity", "onReceive: channel: " + intent.getAction());

            // A "serverData" broadcast carries a "case" code, a car key and a sensor bda. The
            // switch runs only when the broadcast names this activity's car. A broadcast for
            // another car matters only when this car has itself left the list; then the user is
            // warned and the activity finishes.
            if (intent.getAction().equals("serverData")) {
                Log.e("SensorActivity", "onReceive: serverData channel");
                String code = intent.getExtras().getString("case");
                // Shadows the inCarKey field: inside this branch it is the car key sent with the
                // broadcast, compared with the inCarId field. Missing key and bda extras read as
                // "", but "case" has no default, so every broadcast must carry it, because a
                // switch on a null string throws NullPointerException.
                String inCarKey = intent.getExtras().getString("inCarId", "");
                String sensorBda = intent.getExtras().getString("sensorBda", "");

                Log.e("SensorActivity", "onReceive: " + code + ", inProgress = " + inProgress);

                if (!inCarKey.isEmpty() && inCarId.equals(inCarKey)) {
                    switch (code) {
                        // Refreshes whole lists. On the spare page the list is reloaded. On the
                        // wheel page, a car with at least one mapped sensor gets
                        // refreshSensors(true), and a car with an empty sensor map gets the
                        // add-sensor warning. Example: a car whose sensors map has size 0, shown
                        // on page 0, ends at that warning.
                        case "t999":
                            if (inCarKey.equals("") || sensorBda.equals("")) break;

                            // Skips when the car has left the list or while inProgress is set, so
                            // nothing redraws during a running operation.
                            if (!inCarId.equals(inCarKey) || !InCar.getIncarList().containsKey(inCarKey) || inProgress)
                                break;

                            InCar inCar = InCar.getInstance(inCarKey);
                            if (inCar != null && inCar.getAirpair() != null) {
                                if (!isSensorPage) {
                                    NewSpareTireFragment.refreshList();
                                    break;
                                }

                                if (inCar.getSensors() != null && inCar.getSensors().size() > 0) {
                                    MainTyresFragment.refreshSensors(true);
                                    break;
                                }

                                // OK finishes the activity; the warning has no other button.
                                DialogManager.showInfoWarningDialog(NewSensorActivity.this,
                                        getString(R.string.warning_capital), getString(R.string.please_add_sensor),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        });

                                break;
                            }
                            break;
                        // Single-sensor codes. getSensors() is a map whose values are bdas,
                        // searched with containsValue, while getSpareTires() is a collection
                        // searched with contains. A wheel sensor updates its own views only on the
                        // wheel page, a spare refreshes the spare list only on the spare page, and
                        // a bda in neither does nothing.
                        case "t100":
                        case "t101":
                        case "t102":
                        case "t103":
                        case "t997":
                            if (inCarKey.equals("") || sensorBda.equals("")) break;

                            if (!inCarId.equals(inCarKey) || !InCar.getIncarList().containsKey(inCarKey) || inProgress)
                                break;

                            InCar car = InCar.getInstance(inCarKey);
                            if (car != null && car.getAirpair() != null) {
                                // Only a bda among the map's values counts here; a bda in the
                                // spare list falls to the next test.
                                if (car.getSensors() != null && car.getSensors().containsValue(sensorBda)) {
                                    if (!isSensorPage) break;
                                    Sensor sensor = Sensor.getInstance(sensorBda);
                                    if (sensor != null && sensor.getBda() != null) {
                                        MainTyresFragment.updateSensorViews(sensor);
                                    }
                                    break;
                                } else if (car.getSpareTires() != null && car.getSpareTires().contains(sensorBda)) {
                                    if (isSensorPage) break;
                                    NewSpareTireFragment.refreshList();
                                }
                            }
                            break;
                        // Car-level update with no early inProgress skip. With the car still
                        // listed, the spare page reloads its list. The wheel page takes the car's
                        // current name, refreshes the recommended pressure even during inProgress,
                        // and refreshes the sensors only when inProgress is false. With the car
                        // gone, the add-airpair warning appears only if
                        // FoboApplication.instance.isActivityResumed() returns true.
                        case "t001":
                            if (inCarKey.equals("")) break;

                            if (!inCarId.equals(inCarKey))
                                break;

                            if (InCar.getIncarList().containsKey(inCarKey)) {
                                if (!isSensorPage) NewSpareTireFragment.refreshList();
                                else {
                                    InCar myInCar = InCar.getInstance(inCarId);
                                    if (myInCar != null && myInCar.getAirpair() != null && myInCar.getName() != null && !myInCar.getName().equals("")) {
                                        inCarName = myInCar.getName();
                                    }

                                    inCarName.isEmpty();
                                    MainTyresFragment.refreshRecPressure();

                                    if (!inProgress)
                                        MainTyresFragment.refreshSensors(true);
                                }

                                break;
                            }

                            if (!FoboApplication.instance.isActivityResumed()) break;

                            DialogManager.showInfoWarningDialog(NewSensorActivity.this,
                                    getString(R.string.warning_capital), getString(R.string.add_airpair),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });

                            break;
                        // Like the single-sensor codes, except that the spare page reloads its
                        // whole list whatever the bda. The wheel page updates the named sensor's
                        // views only when that bda is one of the mapped sensors.
                        case "t998":
                            if (inCarKey.equals("")) break;

                            if (!inCarId.equals(inCarKey) || !InCar.getIncarList().containsKey(inCarKey) || inProgress)
                                break;

                            InCar inCar2 = InCar.getInstance(inCarId);
                            if (inCar2 != null && inCar2.getAirpair() != null) {
                                if (!isSensorPage) {
                                    NewSpareTireFragment.refreshList();
                                    break;
                                }
                                if (inCar2.getSensors() != null && inCar2.getSensors().size() > 0) {
                                    if (inCar2.getSensors().containsValue(sensorBda)) {
                                        Sensor sensor = Sensor.getInstance(sensorBda);
                                        if (sensor != null && sensor.getBda() != null)
                                            MainTyresFragment.updateSensorViews(sensor);
                                    }
                                }
                            }

                            break;
                        // The car was removed. The warning is shown without checking the list or
                        // inProgress, and its OK finishes the activity.
                        case "t002":
                        case "f998":
                            if (inCarKey.equals("")) break;

                            // Example: code "f998" picks air_shared_removed, and "t002" picks
                            // air_removed.
                            String removedMessage = code.equals("f998") ? getString(R.string.air_shared_removed) : getString(R.string.air_removed);

                            if (inCarId.equals(inCarKey)) {
                                DialogManager.showInfoWarningDialog(NewSensorActivity.this,
                                        getString(R.string.warning_capital), removedMessage,
                                        new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        finish();
                                                    }
                                                });
                            }

                            break;
                        default:
                            Log.e("SensorActivity", "onReceive: unknown code " + code);
                            break;
                    }
                } else if (!InCar.getIncarList().containsKey(inCarId)) {
                    if (!FoboApplication.instance.isActivityResumed()) return;

                    DialogManager.showInfoWarningDialog(NewSensorActivity.this,
                            getString(R.string.warning_capital), getString(R.string.add_airpair),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                }
            } else if (intent.getAction().equals("bluetoothSensor")) {
                Log.e("SensorActivity", "onReceive: bluetoothSensor channel");
                String sensorBda = intent.getExtras().getString("sensorBda");

                Log.e("SensorActivity", "onReceive: sensorBda: " + sensorBda + ", inProgress = " + inProgress);

                if (InCar.getIncarList().containsKey(inCarId)) {

                    InCar inCar = InCar.getInstance(inCarId);
                    if (inCar != null && inCar.getAirpair() != null) {
                        // While inProgress is set, live Bluetooth readings redraw neither page.
                        if (inProgress) return;

                        if (!isSensorPage) {
                            if (inCar.getSpareTires() != null && inCar.getSpareTires().size() > 0) {
                                if (inCar.getSpareTires().contains(sensorBda))
                                    NewSpareTireFragment.refreshList();
                            }

                            return;
                        }

                        if (inCar.getSensors() != null && inCar.getSensors().size() > 0) {
                            if (inCar.getSensors().containsValue(sensorBda)) {
                                Sensor sensor = Sensor.getInstance(sensorBda);
                                if (sensor != null && sensor.getBda() != null)
                                    MainTyresFragment.updateSensorViews(sensor);
                            }

                            return;
                        }
                    }
                } else {
                    if (!FoboApplication.instance.isActivityResumed()) return;

                    DialogManager.showInfoWarningDialog(NewSensorActivity.this,
                            getString(R.string.warning_capital), getString(R.string.add_airpair),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                }
            }
        }
    };

    /**
     * Handles a choice from the wheel tyre menu. The sensors map is looked up with the int
     * position, which autoboxes to Integer, so its keys must be Integer positions. Status is
     * checked first: 4 always starts an install whatever the action, and 2 does nothing. Otherwise
     * action 0 toggles on or off (or shows the graph for a spare), 1 replaces, 2 rotates, 3 and 4
     * depend on the car type, and 5 shows the graph. A car missing from the list gets
     * onNullDetected(true).
     */
    @Override
    public void onActionSelected(int action, int tirePosition, int status, String inCarId, HashMap sensors, String inCarType, boolean isSpare) {
        if (InCar.getIncarList().containsKey(inCarId)) {
            if (status == 4) {
                Log.e("SensorActivity", "Install Sensor");
                installStarted = true;
                showInstallSensorDialog(tirePosition, sensors, false, false, null, null, null, null, null, false);
                return;
            }

            if (status == 2) return;

            switch (action) {
                case 0:

                    // For a spare row, action 0 only opens the graph. For a wheel sensor, status 0
                    // offers enabling and any other status offers disabling.
                    if (isSpare) {
                        installStarted = true;
                        showSensorGraph(((Sensor) sensors.get(tirePosition)));
                        return;
                    }

                    if (status == 0) {
                        Log.e("SensorActivity", "Enable Sensor");
                        installStarted = true;
                        confirmEnableSensor(tirePosition, sensors);
                        return;
                    }
                    else {
                        Log.e("SensorActivity", "Disable Sensor");
                        installStarted = true;
                        confirmDisableSensor(tirePosition, sensors);
                        return;
                    }
                // Replace reuses the install dialog with isInstalled true, so the dialog takes its
                // replace texts and its cancel only resets BLE.
                case 1:
                    Log.e("SensorActivity", "Replace Sensor");
                    installStarted = true;
                    showInstallSensorDialog(tirePosition, sensors, false, true, null, null, null, null, null, false);
                    break;
                case 2:
                    Log.e("SensorActivity", "Rotate Sensor");
                    installStarted = true;
                    showRotateSensorDialog(tirePosition, sensors);
                    break;
                // Car type "FT+" changes actions 3 and 4. For "FT+" both toggle Signal Plus,
                // choosing off or on from the sensor's current isSignalPlus(); for any other type,
                // 3 releases and 4 opens the firmware upgrade. Example: type "FT+", action 3 and
                // isSignalPlus() true lead to confirmSignalPlusOff.
                case 3:
                    if (!inCarType.equals("FT+")) {
                        Log.e("SensorActivity", "Release Sensor");
                        installStarted = true;
                        showReleaseSensorDialog(tirePosition, sensors);
                    } else {
                        Log.e("SensorActivity", "Sensor Signal Plus");
                        installStarted = true;
                        if (((Sensor) sensors.get(tirePosition)).isSignalPlus())
                            confirmSignalPlusOff("", tirePosition, sensors, false);
                        else
                            confirmSignalPlusOn("", tirePosition, sensors, false);
                    }
                    break;
                case 4:
                    if (inCarType.equals("FT+")) {
                        Log.e("SensorActivity", "Sensor Signal Plus");
                        installStarted = true;
                        if (((Sensor) sensors.get(tirePosition)).isSignalPlus())
                            confirmSignalPlusOff("", tirePosition, sensors, false);
                        else
                            confirmSignalPlusOn("", tirePosition, sensors, false);
                    } else {
                        Log.e("SensorActivity", "Upgrade OAD");
                        // The upgrade screen opens directly, unlike the spare page's upgrade,
                        // which first checks the battery label.
                        openOadActivity(tirePosition, inCarId, sensors);
                    }
                    break;
                case 5:
                    Log.e("SensorActivity", "Sensor Graph");
                    installStarted = true;
                    showSensorGraph(((Sensor) sensors.get(tirePosition)));
                    break;
            }
        } else {
            onNullDetected(true);
        }
    }

    /**
     * Handles a choice from a spare tyre's menu. Status 0 and 3 are the off states and 1 and 2 the
     * on states: confirmEnableSpareTire maps 3 to 2 and anything else to 1, and
     * confirmSpareTireDisable maps 2 to 3 and anything else to 0. The inCarId argument is used for
     * the list check and the release, enable and disable paths. The firmware check and the
     * settings screen use the activity's own inCarId field.
     */
    @Override
    public void onActionSelected(int action, int status, String inCarId, String sensorBda, String type, boolean isSharee) {
        if (InCar.getIncarList().containsKey(inCarId)) {
            // Status 2 has its own short menu. Action 1 disables. Any other action shows the graph
            // for a sharee, or otherwise runs the firmware check before the toggle.
            if (status == 2) {
                if (action == 1) {
                    installStarted = true;
                    confirmSpareTireDisable(inCarId, sensorBda);
                    Log.e("SensorActivity", "Spare tire Disable Sensor");
                } else {
                    if (isSharee) {
                        installStarted = true;
                        showSensorGraph(Sensor.getInstance(sensorBda));
                    } else
                        checkFirmwareThenToggle(false, this.inCarId, sensorBda, null, null, null, null, null);
                }
                return;
            }

            // Outside status 2, action 0 opens profile settings for an owner and the graph for a
            // sharee.
            switch (action) {
                case 0:
                    Log.e("SensorActivity", "Spare tire Edit Profile");
                    installStarted = true;
                    if (!isSharee)
                        openSpareTireSettings(this.inCarId, sensorBda);
                    else
                        showSensorGraph(Sensor.getInstance(sensorBda));
                    break;
                case 1:
                    // A sharee's action 1 only mutes or unmutes alerts. For an owner it disables
                    // an on sensor and enables an off one. Example: status 3 is off, so an owner
                    // gets confirmEnableSpareTire.
                    if (isSharee) {
                        Log.e("SensorActivity", "Spare tire mute alert modify");
                        installStarted = true;
                        showSensorAlertToggle(sensorBda);
                    } else if (status != 0 && status != 3) {
                        Log.e("SensorActivity", "Spare tire Disable Sensor");
                        installStarted = true;
                        confirmSpareTireDisable(inCarId, sensorBda);
                    } else {
                        Log.e("SensorActivity", "Spare tire Enable Sensor");
                        installStarted = true;
                        confirmEnableSpareTire(inCarId, sensorBda);
                    }
                    break;
                case 2:
                    // Types other than "FT", "FT+" and "P2" use action 2 for the alert toggle
                    // while on and for the firmware upgrade while off. Those three types use it
                    // for the alert toggle while on and for the graph while off.
                    if (!type.equals("FT") && !type.equals("FT+") && !type.equals("P2")) {
                        if (status != 0 && status != 3) {
                            installStarted = true;
                            Log.e("SensorActivity", "Modify sensor alert");
                            showSensorAlertToggle(sensorBda);
                        } else {
                            Log.e("SensorActivity", "Upgrade Spare tire OAD");
                            upgradeSpareTireOad(inCarId, sensorBda);
                        }
                    } else if (status != 0 && status != 3) {
                        Log.e("SensorActivity", "Modify sensor alert");
                        installStarted = true;
                        showSensorAlertToggle(sensorBda);
                    } else {
                        installStarted = true;
                        Log.e("SensorActivity", "Sensor Graph");
                        showSensorGraph(Sensor.getInstance(sensorBda));
                    }
                    break;
                // Other types can always release. "FT", "FT+" and "P2" can release only while on
                // and show the graph while off.
                case 3:
                    if (!type.equals("FT") && !type.equals("FT+") && !type.equals("P2")) {
                        Log.e("SensorActivity", "Release SpareTire Sensor");
                        installStarted = true;
                        releaseSpareTireSensor(false, inCarId, sensorBda, null, null, null, null);
                    } else if (status != 0 && status != 3) {
                        Log.e("SensorActivity", "Release SpareTire Sensor");
                        installStarted = true;
                        releaseSpareTireSensor(false, inCarId, sensorBda, null, null, null, null);
                    } else {
                        Log.e("SensorActivity", "Sensor Graph");
                        installStarted = true;
                        showSensorGraph(Sensor.getInstance(sensorBda));
                    }
                    break;
                // Other types upgrade firmware while on and show the graph while off; "FT", "FT+"
                // and "P2" always show the graph.
                case 4:
                    if (!type.equals("FT") && !type.equals("FT+") && !type.equals("P2")) {
                        if (status != 0 && status != 3) {
                            Log.e("SensorActivity", "Upgrade Spare tire OAD");
                            upgradeSpareTireOad(inCarId, sensorBda);
                        } else {
                            Log.e("SensorActivity", "Sensor Graph");
                            installStarted = true;
                            showSensorGraph(Sensor.getInstance(sensorBda));
                        }
                    } else {
                        installStarted = true;
                        showSensorGraph(Sensor.getInstance(sensorBda));
                        Log.e("SensorActivity", "Sensor Graph");
                    }
                    break;
                case 5:
                    Log.e("SensorActivity", "Sensor Graph");
                    installStarted = true;
                    showSensorGraph(Sensor.getInstance(sensorBda));
                    break;
            }
        } else {
            onNullDetected(true);
        }
    }

    /**
     * Serves the tyre page and the spare page. Needs a non-null sensor. The lists start empty:
     * with the flag true the dialog fills them from this sensor's rows of midget_log.csv (the
     * readings BleUtils logs, also kept in TimeLog). Closing it also stops BLE work.
     */
    private void showSensorGraph(Sensor sensor) {
        DialogManager.showSensorGraphDialog(this,
                String.format(getString(R.string.title_edit_sensor), sensor.getName()),
                true,
                new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                sensor.getBda(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface alertDialog, int which) {
                        DialogManager.dismissSensorGraphDialog();
                        BleUtils.reset();
                    }
                });
    }

    /**
     * Offers the app's system settings page after a denied request. The first button opens the
     * details screen for this package and finishes the activity. The second leaves the activity
     * open and, where isSOrLater() holds and both Bluetooth permissions are granted, calls
     * BleUtils.isBluetoothEnabled() and discards its answer.
     */
    private void showPermissionDeniedDialog(String message) {
        DialogManager.showConfirmDialog(this,
                getString(R.string.warning_capital), message,
                getString(R.string.title_settings), getString(R.string.btn_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", FoboApplication.instance.getCurrentActivity().getPackageName(), null));
                        startActivity(intent);
                        finish();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isSOrLater()
                                && PermissionCheckingHelper.hasBluetoothScanPermission(NewSensorActivity.this)
                                && PermissionCheckingHelper.hasBluetoothConnectPermission(NewSensorActivity.this)) {
                            BleUtils.isBluetoothEnabled();
                        }
                    }
                });
    }

    /**
     * Gates the spare toggle on firmware. A sensor missing from the cache, or one with no firmware
     * string, goes straight to the toggle confirm, as does one whose firmware contains
     * "BIKE_R01.01.07". Any other firmware string first gets a warning; its continue button leads
     * to the same confirm and its cancel resets BLE.
     */
    private void checkFirmwareThenToggle(boolean togglePlus, String inCarKey, String sensorBda, String sensorType, String inCarId, String hotplug, String opentpmSensorId, String tireProfile) {
        Sensor sensor = Sensor.getInstance(sensorBda);
        // Null firmware is handled like a matching one, so only a known firmware string without
        // the substring shows the warning.
        if (sensor == null || sensor.getFirmware() == null)
            showSensorToggleConfirm(togglePlus, inCarKey, sensorBda, sensorType, inCarId, hotplug, opentpmSensorId, tireProfile);
        else if (!sensor.getFirmware().contains("BIKE_R01.01.07"))
            DialogManager.showConfirmDialog(this, getString(R.string.warning_capital), getString(R.string.check_sensor_firmware), getString(R.string.continue_title), getString(R.string.btn_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showSensorToggleConfirm(togglePlus, inCarKey, sensorBda, sensorType, inCarId, hotplug, opentpmSensorId, tireProfile);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BleUtils.reset();
                            DialogManager.dismissConfirmDialog();
                        }
                    });
        else
            showSensorToggleConfirm(togglePlus, inCarKey, sensorBda, sensorType, inCarId, hotplug, opentpmSensorId, tireProfile);
    }

    /**
     * Builds the on or off confirm for a spare sensor. The confirm button goes to
     * SynchronizeClickListener with the bda, the car key and the other-sensor id. The method also
     * reassigns the inCar field. When togglePlus is false, sensorType is overwritten before it is
     * ever compared, so the null the spare menu passes is never read.
     */
    final void showSensorToggleConfirm(boolean togglePlus, String inCarKey, String sensorBda, String sensorType, String inCarId, String hotplug, String opentpmSensorId, String tireProfile) {
        String warningMessage, continueText, btnText, title;
        // Label index 5 is the one every spare-page path passes to Sensor.getLabel, while wheel
        // positions run from 1 to 4 in the rotate dialog.
        String sensorName = Sensor.getLabel(5, false);
        inCar = InCar.getInstance(inCarKey);

        // With togglePlus true, the text depends on which profile string sensorType equals. Body
        // top uses the given tire profile, and front top becomes body top with "others" in the
        // message. Any profile other than "others" gets the default text. "others" needs
        // opentpmSensorId to name a cached sensor whose car is cached too.
        if (togglePlus) {
            if (sensorType.equals(FoboApplication.instance.getString(R.string.profile_body_top))) {
                warningMessage = String.format(getString(R.string.on_sensor_warning_body_top), opentpmSensorId, tireProfile);
                continueText = getString(R.string.set_title);
                btnText = getString(R.string.btn_cancel);
                title = sensorType;
            } else if (sensorType.equals(FoboApplication.instance.getString(R.string.profile_front_top))) {
                sensorType = FoboApplication.instance.getString(R.string.profile_body_top);
                warningMessage = String.format(getString(R.string.on_sensor_warning_body_top), opentpmSensorId, "others");
                continueText = getString(R.string.set_title);
                btnText = getString(R.string.btn_cancel);
                title = sensorType;
            } else if (!sensorType.equals(FoboApplication.instance.getString(R.string.profile_others))) {
                continueText = getString(R.string.set_title);
                btnText = getString(R.string.btn_cancel);
                warningMessage = String.format(getString(R.string.on_sensor_warning_default), Sensor.getLabel(5, false));
                title = sensorType;
            } else {
                Sensor otherSensor = Sensor.getInstance(opentpmSensorId);
                InCar thisInCar = InCar.getInstance(otherSensor.getIncarId());
                // The other car is named by its airpair when its name is empty and by its name
                // otherwise.
                if (thisInCar.getName().equals("")) {
                    warningMessage = String.format(getString(R.string.on_sensor_warning_others), otherSensor.getBda(), hotplug, thisInCar.getAirpair(), otherSensor.getName());
                } else {
                    warningMessage = String.format(getString(R.string.on_sensor_warning_others), otherSensor.getBda(), hotplug, thisInCar.getName(), otherSensor.getName());
                }
                continueText = getString(R.string.set_title);
                btnText = getString(R.string.btn_cancel);
                title = sensorType;
            }
        } else {
            // The off branch ignores the incoming sensorType and builds its title from
            // off_sensor_warning_title with the spare label.
            sensorType = String.format(getString(R.string.off_sensor_warning_title), sensorName);
            warningMessage = String.format(getString(R.string.on_sensor_warning_default), Sensor.getLabel(5, false));
            continueText = getString(R.string.ok);
            btnText = getString(R.string.btn_cancel);
            title = sensorType;
        }

        // Cancel resets BLE before closing the dialog.
        DialogManager.showConfirmDialog(this, title,
                warningMessage,
                continueText, btnText,
                new SynchronizeClickListener(this, sensorBda, inCarKey, opentpmSensorId), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        BleUtils.reset();
                        DialogManager.dismissConfirmDialog();
                    }
                });
    }

    /**
     * Opens the firmware upgrade screen for the wheel sensor at a position; an empty position does
     * nothing. The extra is named "incarId" with a lower-case c, unlike the "inCarId" extra the
     * other screens here receive, so whatever reads it must use that spelling.
     */
    private void openOadActivity(int position, String inCarKey, Map sensorMap) {

        if(sensorMap.get(position) == null) return;

        String bda = ((Sensor)sensorMap.get(position)).getBda();

        Intent intent = new Intent(FoboApplication.instance.getCurrentActivity(), OadActivity.class);
        intent.putExtra("incarId", inCarKey);
        intent.putExtra("bda", bda);
        startActivity(intent);
    }

    /**
     * Gates a spare's firmware upgrade on the label from MainTyresFragment.getBatteryLevel. "100"
     * opens the upgrade screen at once. "50" asks first with a mid-battery warning. Any other
     * label only shows the upgrade_sensor_firmware info dialog and opens nothing. A sensor missing
     * from the cache, or one without a bda, does nothing.
     */
    private void upgradeSpareTireOad(String inCarKey, String sensorBda) {
        Sensor sensor = Sensor.getInstance(sensorBda);
        if (sensor == null || sensor.getBda() == null) return;

        String batteryStatusLabel = MainTyresFragment.getBatteryLevel(sensor.getBattery(), sensor.getTemperature(), sensor.getType());
        if (batteryStatusLabel.equals("100")) {
            Intent intent = new Intent(FoboApplication.instance.getCurrentActivity(), OadActivity.class);
            intent.putExtra("incarId", inCarKey);
            intent.putExtra("bda", sensorBda);
            startActivity(intent);
        } else if (batteryStatusLabel.equals("50")) {
            DialogManager.showConfirmDialog(FoboApplication.instance.getCurrentActivity(),
                    getString(R.string.warning_capital), getString(R.string.mid_battery_warning),
                    getString(R.string.ok), getString(R.string.btn_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface alertDialog, int which) {
                            Intent intent = new Intent(FoboApplication.instance.getCurrentActivity(), OadActivity.class);
                            intent.putExtra("incarId", inCarKey);
                            intent.putExtra("bda", sensorBda);
                            startActivity(intent);
                        }
                    }, null);
        } else
            DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), getString(R.string.upgrade_sensor_firmware), getString(R.string.upgrade_sensor_firmware_message), null);
    }

    /**
     * First link of the permission chain, reached only where isAndroid10OrEarlier() holds. OK
     * dismisses and requests the permission, whose answer comes back through
     * onRequestPermissionsResult. Cancel marks storage as handled and reruns checkAllPermissions,
     * which moves on to the next missing step. The other confirm* permission dialogs below follow
     * the same pattern.
     */
    private void confirmStoragePermission() {

        String message = getString(R.string.storage_permission);
        DialogManager.showConfirmDialog(this,
                getString(R.string.warning_capital), message,
                getString(R.string.ok), getString(R.string.btn_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogManager.dismissInfoWarningDialog();
                                requestStoragePermission();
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
                                storageHandled = true;
                                checkAllPermissions();
                            }
                        });
                    }
                });
    }

    /**
     * Cancel marks only background location as handled, so the chain continues at notifications.
     */
    private void confirmBackgroundLocation() {
        String message = getString(R.string.warning_location_background);
        DialogManager.showConfirmDialog(this,
                getString(R.string.warning_capital), message,
                getString(R.string.ok), getString(R.string.btn_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogManager.dismissInfoWarningDialog();
                                requestBackgroundLocation();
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
                                backgroundLocationHandled = true;
                                checkAllPermissions();
                            }
                        });
                    }
                });
    }

    /**
     * Last permission step. Cancel marks Bluetooth connect as handled and reruns the chain, which
     * can then reach the location and Bluetooth switches. While connect stays missing,
     * checkAllPermissions will not offer to turn Bluetooth on.
     */
    private void confirmBluetoothConnect() {
        String message = getString(R.string.warning_bluetooth_connect);
        DialogManager.showConfirmDialog(this,
                getString(R.string.warning_capital), message,
                getString(R.string.ok), getString(R.string.btn_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogManager.dismissInfoWarningDialog();
                                requestBluetoothConnect();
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
                                bluetoothConnectHandled = true;
                                checkAllPermissions();
                            }
                        });
                    }
                });
    }

    /**
     * Asks to switch Bluetooth on. No cancel listener is set, so declining leaves the chain where
     * it is until another path calls checkAllPermissions. The system dialog's result comes back to
     * onActivityResult, which has no branch for bluetoothEnableRequest.
     */
    private void confirmBluetoothEnable() {
        String message = getString(R.string.warning_bluetooth_enable);
        DialogManager.showConfirmDialog(this,
                getString(R.string.warning_capital), message,
                getString(R.string.ok), getString(R.string.btn_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogManager.dismissInfoWarningDialog();
                                launchBluetoothEnable();
                            }
                        });
                    }
                },
                null);
    }

    /**
     * Cancel marks Bluetooth scan as handled, so the chain moves to Bluetooth connect.
     */
    private void confirmBluetoothScan() {
        String message = getString(R.string.warning_bluetooth_scan);
        DialogManager.showConfirmDialog(this,
                getString(R.string.warning_capital), message,
                getString(R.string.ok), getString(R.string.btn_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogManager.dismissInfoWarningDialog();
                                requestBluetoothScan();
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
                                bluetoothScanHandled = true;
                                checkAllPermissions();
                            }
                        });
                    }
                });
    }

    /**
     * Drives the permission chain one dialog at a time: each call shows at most one prompt and
     * returns, and callbacks call it again. Permissions are asked in a fixed order: storage (only
     * where isAndroid10OrEarlier() holds), fine location, background location, notifications,
     * Bluetooth scan, Bluetooth connect. A step is skipped once its flag is set. Only with no
     * permission step left are the location switch and then the Bluetooth switch checked, and
     * Bluetooth only while both Bluetooth permissions are granted.
     */
    private void checkAllPermissions() {

        boolean permissionMissing, actionNeeded;
        // Java binds && tighter than ||, so each line is one condition: a step is pending when it
        // is not yet handled and its permission is missing.
        if (!storageHandled && !PermissionCheckingHelper.hasStoragePermission(this) && isAndroid10OrEarlier()
                || !fineLocationHandled && !PermissionCheckingHelper.hasFineLocationPermission(this)
                || !backgroundLocationHandled && !PermissionCheckingHelper.hasBackgroundLocation(this)
                || !notificationHandled && !PermissionCheckingHelper.hasNotificationPermission(this)
                || !bluetoothScanHandled && !PermissionCheckingHelper.hasBluetoothScanPermission(this)
                || !bluetoothConnectHandled && !PermissionCheckingHelper.hasBluetoothConnectPermission(this)) {
            permissionMissing = true;
            actionNeeded = true;
        } else {
            // All permissions are settled; only the location and Bluetooth switches may still be off
            permissionMissing = false;
            // Example: with all permissions settled, gpsChecked false and location off, this is
            // true, and the location settings prompt comes first.
            actionNeeded = !gpsChecked && !LocationHelper.isLocationEnabled(this)
                    || !bluetoothChecked && !BleUtils.isBluetoothEnabled();
        }

        if (actionNeeded) {
            // If Bluetooth is off but a Bluetooth permission was declined, actionNeeded is true
            // yet neither inner branch fires, so nothing is shown and permissionsHandled stays
            // false.
            if (!permissionMissing) {
                if (!gpsChecked && !LocationHelper.isLocationEnabled(this)) {
                    showLocationSettingsPrompt();
                } else if (!bluetoothChecked && !BleUtils.isBluetoothEnabled()
                        && PermissionCheckingHelper.hasBluetoothScanPermission(this)
                        && PermissionCheckingHelper.hasBluetoothConnectPermission(this)) {
                    confirmBluetoothEnable();
                }
            } else if (!storageHandled && !PermissionCheckingHelper.hasStoragePermission(this) && isAndroid10OrEarlier()) {
                // Prompts follow the same order as the test above, so the first pending step in
                // that order is the one shown. Example: storage granted and fine location missing
                // and not handled gives confirmFineLocation.
                confirmStoragePermission();
            } else if (!fineLocationHandled && !PermissionCheckingHelper.hasFineLocationPermission(this)) {
                confirmFineLocation();
            } else if (!backgroundLocationHandled && !PermissionCheckingHelper.hasBackgroundLocation(this)) {
                confirmBackgroundLocation();
            } else if (!notificationHandled && !PermissionCheckingHelper.hasNotificationPermission(this)) {
                confirmNotifications();
            } else if (!bluetoothScanHandled && !PermissionCheckingHelper.hasBluetoothScanPermission(this)) {
                confirmBluetoothScan();
            } else if (!bluetoothConnectHandled && !PermissionCheckingHelper.hasBluetoothConnectPermission(this)) {
                confirmBluetoothConnect();
            }
        } else {
            // Setting this first makes allPermissionsGranted() return true on the next test
            // whatever the actual grants. Clearing the step flags lets a later pass start again
            // from the top.
            permissionsHandled = true;
            resetPermissionFlags();

            if (allPermissionsGranted()) {
                // BLE is reset only when the helper reports every permission granted and its own
                // check passes; separately, an owner on the wheel page gets scheduleIncarCheck.
                if (PermissionCheckingHelper.hasAllPermissions(this)
                        && PermissionCheckingHelper.checkPermissionsAndWarn(this)) {
                    BleUtils.reset();
                }

                if (!isSharee && isSensorPage) {
                    scheduleIncarCheck(inCarId);
                }
            }
        }
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE where isAndroid10OrEarlier() holds and READ_MEDIA_IMAGES
     * where isTiramisuOrLater() holds. Where neither holds, no request is sent, so no result comes
     * back.
     */
    private void requestStoragePermission() {
        if (isAndroid10OrEarlier()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storageRequest);
        } else if (isTiramisuOrLater()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, storageRequest);
        }
    }

    /**
     * Each request* method sends one permission with its own request code, and
     * onRequestPermissionsResult dispatches on that code.
     */
    private void requestBackgroundLocation() {
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
        }, backgroundLocationRequest);
    }

    private void requestBluetoothConnect() {
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.BLUETOOTH_CONNECT
        }, bluetoothConnectRequest);
    }

    /**
     * Opens the system dialog to switch Bluetooth on. onActivityResult has no branch for this
     * code, so the chain does not resume from here.
     */
    private void launchBluetoothEnable() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, bluetoothEnableRequest);
    }

    /**
     * Opens the system location settings. Whatever the user does there, returning lands in
     * onActivityResult under locationSettingsRequest, which may follow with the Bluetooth prompt.
     */
    private void launchLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(intent, locationSettingsRequest);
    }

    private void requestBluetoothScan() {
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.BLUETOOTH_SCAN
        }, bluetoothScanRequest);
    }

    /**
     * Cancel marks both fine and background location as handled, so declining fine location also
     * skips the background step; the chain then moves on to notifications.
     */
    private void confirmFineLocation() {
        String message = getString(R.string.warning_location);
        DialogManager.showConfirmDialog(this,
                getString(R.string.warning_capital), message,
                getString(R.string.ok), getString(R.string.btn_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogManager.dismissInfoWarningDialog();
                                requestFineLocation();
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
                                fineLocationHandled = true;
                                backgroundLocationHandled = true;
                                checkAllPermissions();
                            }
                        });
                    }
                });
    }

    private void requestNotifications() {
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.POST_NOTIFICATIONS
        }, notificationRequest);
    }

    private void requestFineLocation() {
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION
        }, fineLocationRequest);
    }

    /**
     * Cancel marks notifications as handled, so the chain moves to Bluetooth scan.
     */
    private void confirmNotifications() {
        String message = getString(R.string.warning_notification);
        DialogManager.showConfirmDialog(this,
                getString(R.string.warning_capital), message,
                getString(R.string.ok), getString(R.string.btn_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogManager.dismissInfoWarningDialog();
                                requestNotifications();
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
                                notificationHandled = true;
                                checkAllPermissions();
                            }
                        });
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any return from the location settings screen, whatever the result code, moves on to the
        // Bluetooth prompt if Bluetooth is still off and the connect permission is granted.
        if (requestCode == locationSettingsRequest && !BleUtils.isBluetoothEnabled()
                && PermissionCheckingHelper.hasBluetoothConnectPermission(this)) {
            confirmBluetoothEnable();
        }

        // After the check above, every result also reaches the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds a sensor record for a new install. It is owned by the signed-in user, linked to the
     * car's airpair and saved under the car's key, switched on (status 1), not a spare and without Signal Plus. Timestamps are
     * whole seconds: 1700000000123 ms becomes 1700000000.
     */
    public static Sensor createSensor(InCar inCar, String bda, int position, int tireId, String sensorType) {
        Sensor sensorObj = new Sensor();
        sensorObj.setAirpair("");
        sensorObj.setBattery(0);
        sensorObj.setBda(bda);
        sensorObj.setCreatedTimestamp(new Date().getTime() / 1000);
        sensorObj.setFirmware("");
        sensorObj.setHardware("");
        sensorObj.setIncarId(inCar.getAirpair());
        sensorObj.setKey(inCar.getKey());
        sensorObj.setLastSeenTimestamp(new Date().getTime() / 1000);
        sensorObj.setMode(0);
        sensorObj.setOwner(UserPrefs.getEmail());
        sensorObj.setPressure(-1);
        sensorObj.setSecretKey("0000000000000000");
        sensorObj.setStatus(1);
        sensorObj.setTemperature(0);
        sensorObj.setTireId(tireId);
        sensorObj.setTirePosition(position);
        sensorObj.setType(sensorType);
        sensorObj.setName("");
        sensorObj.setIsSpare(false);
        sensorObj.setSignalPlus(false);

        return sensorObj;
    }

    /**
     * Asks to turn location on. OK opens the system location settings. No cancel listener is set,
     * so declining stops the chain until another path calls checkAllPermissions.
     */
    private void showLocationSettingsPrompt() {

        DialogManager.showConfirmDialog(this,
                getString(R.string.warning_capital), getString(R.string.location_settings_warning),
                getString(R.string.ok), getString(R.string.btn_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogManager.dismissInfoWarningDialog();
                        launchLocationSettings();
                    }
                }, null);
    }

    /**
     * Rebuilds the whole layout, toolbar and pager through initViews, with two new fragment
     * instances. firstLaunch is already false, so the current page choice is kept rather than the
     * intent's.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        initViews();
    }

    /**
     * Mute state is stored per sensor under "UNMUTE_SENSOR_ALERT " plus the bda, with a space
     * before the bda; true, which is also the default, means alerts are on. The dialog offers the
     * opposite of the stored value, and Yes writes that opposite. Example: with nothing stored the
     * value reads true, so the mute dialog appears and Yes stores false; Cancel changes nothing.
     */
    private void showSensorAlertToggle(String sensorBda) {
        String title = "";
        String warningMessage = "";
        // Uses the same key and default as the Yes handler, so the dialog's wording and the value
        // it flips agree.
        if (FoboApplication.instance.getBooleanPreference("UNMUTE_SENSOR_ALERT " + sensorBda, true)) {
            title = getString(R.string.mute_sensor_alert);
            warningMessage = String.format(getString(R.string.mute_sensor_alert_general_message), Sensor.getLabel(5, true));
        } else {
            title = getString(R.string.unmute_sensor_alert);
            warningMessage = String.format(getString(R.string.unmute_sensor_alert_general_message), Sensor.getLabel(5, true));
        }

        DialogManager.showConfirmDialog(NewSensorActivity.this,
                title,
                warningMessage,
                getString(R.string.yes_title),
                getString(R.string.btn_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The value is read again at click time and its inverse written.
                        FoboApplication.instance.putBooleanPreference("UNMUTE_SENSOR_ALERT " + sensorBda, !FoboApplication.instance.getBooleanPreference("UNMUTE_SENSOR_ALERT " + sensorBda, true));
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
    }

    /**
     * Builds the screen for inCarId. InCar.getInstance(inCarId) must return a car, because its
     * name, sharee flag and airpair are read without a null check. Along the way it sets instance,
     * reads the extras, pads the status bar, wires the toolbar, creates the pager with fresh
     * fragments, opens the page chosen by isSensorPage and wires the bottom navigation. It runs
     * from onCreate and again on every configuration change.
     */
    private void initViews() {
        setContentView(R.layout.activity_newsensor_main);

        boolean isNightMode = FoboApplication.instance.getBooleanPreference("NIGHT_MODE", false);

        if (!isNightMode){
            ImageView launcherHeader = findViewById(R.id.ivLauncherHeader);

            int themeColour = FoboApplication.instance.getIntPreference("THEME_COLOUR_ID", 0);

            // Day mode only: theme ids 0, 1 and 2 pick a header image, and any other id leaves the
            // image set in the layout.
            switch (themeColour) {
                case 0:
                    launcherHeader.setImageResource(R.drawable.background_ellipse);
                    break;
                case 1:
                    launcherHeader.setImageResource(R.drawable.background_ellipse_green);
                    break;
                case 2:
                    launcherHeader.setImageResource(R.drawable.background_ellipse_teal);
                    break;
            }
        }

        // Set on every build, including rebuilds after a configuration change, so static callers
        // reach the newest instance.
        NewSensorActivity.instance = this;

        // Without extras, the fields keep their current values and the car lookup below uses them.
        Bundle receiver = getIntent().getExtras();
        if (receiver == null) {
            Log.e("SensorActivity", "bundle is null");
        } else {
            inCarId = receiver.getString("inCarId");
            inCarName = receiver.getString("inCarName");
            // Read once per activity instance, so rebuilds keep the page the user chose.
            if (firstLaunch) {
                firstLaunch = false;
                isSensorPage = !receiver.getBoolean("isSpareTiresFragment");
            }
        }

        // Status bar color
        View statusbarbackground = findViewById(R.id.statusbarbackground);
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        statusbarbackground.setBackgroundColor(typedValue.data);
        WindowInsetsControllerCompat windowInsetsController =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        windowInsetsController.setAppearanceLightStatusBars(false);
        // applyWindowInsets pads the status bar view by the system bar and cutout insets.
        ViewCompat.setOnApplyWindowInsetsListener(statusbarbackground, (v, insets) -> applyWindowInsets(v, insets));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbarTitle = toolbar.findViewById(R.id.tvToolbarTitle);
        ImageButton btnBack = toolbar.findViewById(R.id.btnToolbarBack);
        ImageButton btnSettings = toolbar.findViewById(R.id.btnSetting_newProfile);
        ImageButton btnToggle = toolbar.findViewById(R.id.btnToggle);

        btnBack.setOnClickListener(this);
        btnSettings.setOnClickListener(this);
        btnToggle.setOnClickListener(this);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setTitle("");
        }

        // The car is looked up again on every build, so the toolbar title shows the current name
        // in InCar's list.
        inCar = InCar.getInstance(inCarId);

        if (toolbarTitle != null)
        {
            toolbarTitle.setText(inCar.getName());
        }

        // Sharee status is fixed at build time; it decides the spare menu routes and whether
        // scheduleIncarCheck runs.
        isSharee = inCar.isSharee();

        viewPager = findViewById(R.id.mainViewPager);

        // Both new fragments get the car's airpair.
        pages.clear();
        pages.add(MainTyresFragment.newInstance(inCar.getAirpair()));
        pages.add(NewSpareTireFragment.newInstance(inCar.getAirpair()));

        SensorPagerAdapter sensorPagerAdapter = new SensorPagerAdapter(getSupportFragmentManager(), getLifecycle(), inCar, pages);
        viewPager.setAdapter(sensorPagerAdapter);
        // Keeps isSensorPage in step with the pager. Landing on the wheel page repeats the end of
        // the permission chain. When allPermissionsGranted() holds, BLE is reset if the helper
        // agrees and an owner gets scheduleIncarCheck, so the install sequence can be offered
        // again each time page 0 is selected.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Position 0 is the wheel page; any other position counts as the spare page.
                isSensorPage = position == 0;

                if (isSensorPage) {
                    inCarName.isEmpty();

                    // Before the chain has ended, this is a live check of all six permissions and
                    // both switches; afterwards it is always true.
                    if (allPermissionsGranted()) {

                        // Final check for service operations
                        if (PermissionCheckingHelper.hasAllPermissions(NewSensorActivity.this)
                                && PermissionCheckingHelper.checkPermissionsAndWarn(NewSensorActivity.this)) {
                            BleUtils.reset();
                        }

                        if (!isSharee) {
                            scheduleIncarCheck(inCarId);
                        }
                    }
                }

                // Menus are rebuilt for the new page.
                invalidateOptionsMenu();
            }
        });

        // Example: an intent with "isSpareTiresFragment" true gives isSensorPage false and index
        // 1. The switch is posted to the pager and runs 100 ms later, after the adapter set above.
        int bundledIndex = (!isSensorPage) ? 1 : 0;

        viewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(bundledIndex);
            }
        }, 100L);

        // Each new layout starts a clean pass of step flags; permissionsHandled and firstResume
        // are left as they are.
        resetPermissionFlags();

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottomnavigation);
        bottomNavigationView.setItemIconTintList(null);
        // Back acts like the system back, profile and support open their screens, and any other
        // item returns false.
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.submenu_back:
                        onBackPressed();
                        return true;
                    case R.id.submenu_profile:
                        Intent profileIntent = new Intent(FoboApplication.instance.getCurrentActivity(), ProfileActivity.class);
                        startActivity(profileIntent);
                        return true;

                    case R.id.submenu_support:
                        Intent supportIntent = new Intent(FoboApplication.instance.getCurrentActivity(), SupportActivity.class);
                        startActivity(supportIntent);
                        return true;

                }

                return false;
            }
        });
    }



    /**
     * Pads the view on all four sides by the system bar and display cutout insets and returns
     * CONSUMED, so child views receive no insets.
     */
    private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * inProgress is static and may still be true from an earlier instance, so it is cleared before
     * the views are built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setInProgress(false);

        initViews();
    }



    /**
     * Releases a wheel sensor in three stages: a confirm dialog, a server version check, then
     * DocumentHelper.releaseSensor. With a matched version, the sensor's owner, name and car link
     * are cleared, its position is removed from the car's sensor map, and the car is marked
     * pending with its version raised by one, all before the request is sent. Success clears every
     * local copy of the sensor, reloads the car list and shows a success dialog. Failure, no
     * connection or a version mismatch shows a failure dialog and resets the wheel views and BLE.
     */
    private void showReleaseSensorDialog(int position, Map sensorMap) {
        if(sensorMap.get(position) == null) return;

        Sensor sensor = (Sensor) sensorMap.get(position);
        String sensorName = Sensor.getLabel(position, false);
        // The title uses the position's short label and the message its profile label.
        String releaseWarningMessage = String.format(getString(R.string.warning_release_sensor_message), Sensor.getLabel(position, true));

        // "FT2" sensors take the warning_release_premium_sensor_message text instead.
        if (sensor.getType().equals("FT2"))
            releaseWarningMessage = String.format(getString(R.string.warning_release_premium_sensor_message), Sensor.getLabel(position, true));

        DialogManager.showConfirmDialog(this,
                String.format(getString(R.string.title_release), sensorName),
                releaseWarningMessage,
                getString(R.string.yes_title),
                getString(R.string.btn_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogManager.showLoadingDialog(NewSensorActivity.this,
                                getString(R.string.please_wait_title),
                                getString(R.string.server_actions));

                        // The release goes ahead only when ApiClient reports a matching server
                        // version; the loading dialog is closed either way.
                        ApiClient.checkServerVersion(NewSensorActivity.this,
                                new ApiClient.VersionCallback() {
                                    @Override
                                    public void onResult(boolean matched) {
                                        DialogManager.dismissLoadingDialog();

                                        // On a mismatch the sensor and the car are left untouched.
                                        if (matched) {

                                            BleUtils.reset();
                                            DialogManager.dismissConfirmDialog();

                                            DialogManager.showLoadingDialog(NewSensorActivity.this,
                                                    getString(R.string.releasing_title),
                                                    getString(R.string.please_wait_a_moment));

                                            // The bda is taken once here for the preference key
                                            // and the log below.
                                            String bda = sensor.getBda();
                                            // Status is set to 1 along with the cleared owner,
                                            // name and car link before the sensor is sent for
                                            // release.
                                            sensor.setOwner("");
                                            sensor.setName("");
                                            sensor.setIncarId("");
                                            sensor.setStatus(1);

                                            inCar = InCar.getInstance(inCarId);
                                            if (inCar != null) {
                                                Map<String, String> repostMap = new HashMap<>();
                                                if (inCar.getSensors() != null) {
                                                    repostMap = inCar.getSensors();
                                                    // The car's sensor map is keyed by the position
                                                    // label from Sensor.getTirePositionLabel, not by the
                                                    // int position used in sensorMap, so the position is
                                                    // converted before removal.
                                                    repostMap.remove(Sensor.getTirePositionLabel(position));
                                                    inCar.setSensors(repostMap);
                                                }

                                                // Example: a car at version 7 goes to version 8 and
                                                // is marked pending.
                                                inCar.setIsPending(true);
                                                inCar.setVersion(inCar.getVersion() + 1);

                                                // Drops this sensor's "SENSOR_LAST_UPDATE_TIME"
                                                // preference, whose key is the bda appended with no
                                                // separator.
                                                FoboApplication.instance.removePreference("SENSOR_LAST_UPDATE_TIME" + bda);

                                                DocumentHelper.releaseSensor(sensor, new DocumentHelper.ResultCallback() {
                                                    @Override
                                                    public void onError(String message) {
                                                        // Error path: after the message, the wheel page is
                                                        // reset and redrawn from the current car data, and
                                                        // BLE is reset.
                                                        DialogManager.dismissLoadingDialog();
                                                        DialogManager.showInfoWarningDialog(
                                                                NewSensorActivity.this, getString(R.string.release_failed_title), getString(R.string.release_failed_message_fobo2), null);

                                                        MainTyresFragment.resetSensorViews();
                                                        MainTyresFragment.refreshSensors(true);
                                                        BleUtils.reset();
                                                    }

                                                    @Override
                                                    public void onUnauthorized() {
                                                        // A rejected session stops BLE, mileage GPS and
                                                        // location updates, then logs out through the
                                                        // current activity, which must be a
                                                        // FoboBaseActivity. Nothing happens when no activity
                                                        // is current.
                                                        if (FoboApplication.instance.getCurrentActivity() != null) {
                                                            FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    DialogManager.dismissLoadingDialog();
                                                                    BleUtils.reset();
                                                                    MileageHelper.stopGps();
                                                                    LocationHelper.stopLocationUpdates();
                                                                    ((FoboBaseActivity)FoboApplication.instance.getCurrentActivity()).logout();
                                                                }
                                                            });
                                                        }
                                                    }

                                                    @Override
                                                    public void onNoInternetConnection() {
                                                        DialogManager.dismissLoadingDialog();
                                                        DialogManager.showInfoWarningDialog(
                                                                NewSensorActivity.this, getString(R.string.release_failed_title), getString(R.string.release_timeout_message_fobo2), null);

                                                        MainTyresFragment.resetSensorViews();
                                                        MainTyresFragment.refreshSensors(true);
                                                        BleUtils.reset();
                                                    }

                                                    @Override
                                                    public void onSuccess() {
                                                        // The success work is posted to the UI thread,
                                                        // because it closes dialogs and redraws views.
                                                        NewSensorActivity.this.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // The car, edited before the request, is written to
                                                                // the local cache only after success.
                                                                CacheMemoryHelper.storeInCar(inCar);

                                                                Log.e("Released", sensor.getBda());

                                                                DialogManager.dismissLoadingDialog();
                                                                BleUtils.updateSensor(sensor.getBda(), false);

                                                                // Only "FT", "FT+" and "P2" sensors have their time
                                                                // log deleted.
                                                                if (sensor.getType().equals("FT") || sensor.getType().equals("FT+") || sensor.getType().equals("P2")) {
                                                                    TimeLog.deleteSensorLog(sensor.getBda(), true);
                                                                }

                                                                // Local copies go in this order: the stored sensor,
                                                                // any queued repost of it, its notification, then
                                                                // the in-memory sensor itself.
                                                                CacheMemoryHelper.removeSensorLocal(sensor.getBda());
                                                                CacheMemoryHelper.removeSensorRepost(sensor.getBda());

                                                                // Remove sensor notification
                                                                AlertUtils.removeNotification(sensor.getBda());

                                                                Sensor.deleteSensor(sensor.getBda());

                                                                // The wheel page redraws only after
                                                                // DocumentHelper.getInCarList reports done, so it is
                                                                // drawn from the reloaded list.
                                                                DocumentHelper.getInCarList(new DocumentHelper.DoneCallback() {
                                                                    @Override
                                                                    public void onDone() {
                                                                        MainTyresFragment.resetSensorViews();
                                                                        MainTyresFragment.refreshSensors(true);
                                                                        DialogManager.showInfoWarningDialog(
                                                                                NewSensorActivity.this, getString(R.string.release_success_title), getString(R.string.release_success_message), new DialogInterface.OnClickListener() {
                                                                                    @Override
                                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                                        Log.e("Start Continuous", "Here 11");
                                                                                        BleUtils.reset();

                                                                                        // A car with no sensors left closes the screen when
                                                                                        // the success dialog's OK is pressed.
                                                                                        if (inCar.getSensors().size() == 0) {
                                                                                            finish();
                                                                                        }
                                                                                    }
                                                                                });
                                                                    }
                                                                });
                                                            }
                                                        });
                                                    }
                                                });
                                            }
                                        } else {
                                            // Version mismatch: the failure dialog is shown on
                                            // whichever activity is current, and its OK resets the
                                            // wheel page and BLE.
                                            DialogManager.showInfoWarningDialog(
                                                    FoboApplication.instance.getCurrentActivity(),
                                                    getString(R.string.server_check_failed_title), getString(R.string.release_failed_message_fobo2),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            DialogManager.dismissInfoWarningDialog();
                                                            MainTyresFragment.resetSensorViews();
                                                            MainTyresFragment.refreshSensors(true);
                                                            BleUtils.reset();
                                                        }
                                                    });
                                        }
                                    }
                                });
                    }
                },
                new DialogInterface.OnClickListener() {
                    // Cancel closes the confirm, redraws the wheel page and resets BLE.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        DialogManager.dismissConfirmDialog();
                        MainTyresFragment.resetSensorViews();
                        MainTyresFragment.refreshSensors(true);
                        BleUtils.reset();
                    }
                });
    }

    /**
     * Spare release, behind the same firmware gate as checkFirmwareThenToggle except that "FT2"
     * sensors skip it. The sensor must be cached, because its type is read before any null check.
     * The spare menu calls it with togglePlus false and nulls for the type and ids.
     */
    private void releaseSpareTireSensor(boolean togglePlus, String inCarId, String sensorBda, String sensorType, String hotplug, String opentpmSensorId, String inCarKey) {
        Log.e("SensorActivity", "releaseSpareTireSensor: ");
        InCar.getInstance(inCarId);

        Sensor sensor = Sensor.getInstance(sensorBda);
        if (sensor.getType().equals("FT2")) {
            // No firmware check for premium sensors
            showSpareTireReleaseDialog(togglePlus, inCarId, sensorBda, sensorType, hotplug, opentpmSensorId, inCarKey);
        } else {
            Sensor singleSensor = Sensor.getInstance(sensorBda);
            if (singleSensor == null || singleSensor.getFirmware() == null) {
                showSpareTireReleaseDialog(togglePlus, inCarId, sensorBda, sensorType, hotplug, opentpmSensorId, inCarKey);
            } else {
                if (!singleSensor.getFirmware().contains("BIKE_R01.01.07")) {
                    DialogManager.showConfirmDialog(this, getString(R.string.warning_capital), getString(R.string.check_sensor_firmware), getString(R.string.continue_title), getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            NewSensorActivity.this.showSpareTireReleaseDialog(togglePlus, inCarId, sensorBda, sensorType, hotplug, opentpmSensorId, inCarKey);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BleUtils.reset();
                            DialogManager.dismissConfirmDialog();
                        }
                    });
                } else {
                    showSpareTireReleaseDialog(togglePlus, inCarId, sensorBda, sensorType, hotplug, opentpmSensorId, inCarKey);
                }
            }
        }
    }

    /**
     * Builds the spare release confirm. The confirm button hands the bda and car to
     * ReleaseClickListener, and cancel resets BLE. The sensor must be cached, because its type is
     * read in the release branch.
     */
    final void showSpareTireReleaseDialog(boolean togglePlus, String inCarId, String sensorBda, String sensorType, String hotplug, String opentpmSensorId, String inCarKey) {
        String warningMessage, continueText, btnText, title;
        String sensorName = Sensor.getLabel(5, false);
        InCar.getInstance(inCarId);
        Sensor singleSensor = Sensor.getInstance(sensorBda);

        // With togglePlus false, as the spare menu passes, the title keeps the generic spare
        // label, while the message names the sensor by its own name when it has one.
        if (!togglePlus) {
            title = String.format(getString(R.string.title_release), sensorName);

            if (singleSensor != null && singleSensor.getName() != null) {
                sensorName = singleSensor.getName();
            }

            warningMessage = (singleSensor.getType().equals("FT2") ? String.format(getString(R.string.warning_release_premium_sensor_message), sensorName)
                    : String.format(getString(R.string.warning_release_sensor_message), sensorName));
            continueText = getString(R.string.ok);
            btnText = getString(R.string.btn_cancel);
        } else {
            // With togglePlus true, the text follows the profile in sensorType. Front top is
            // titled as body top. "others" needs opentpmSensorId to name a cached sensor and
            // inCarId a cached car.
            if (sensorType.equals(FoboApplication.instance.getString(R.string.profile_body_top))) {
                title = sensorType;
                warningMessage = String.format(getString(R.string.on_sensor_warning_body_top), opentpmSensorId, inCarKey);
                continueText = getString(R.string.set_title);
                btnText = getString(R.string.btn_cancel);
            } else if (sensorType.equals(FoboApplication.instance.getString(R.string.profile_front_top))) {
                title = FoboApplication.instance.getString(R.string.profile_body_top);
                warningMessage = String.format(getString(R.string.on_sensor_warning_body_top), opentpmSensorId, "others");
                continueText = getString(R.string.set_title);
                btnText = getString(R.string.btn_cancel);
            } else if (sensorType.equals(FoboApplication.instance.getString(R.string.profile_others))) {
                Sensor otherSensor = Sensor.getInstance(opentpmSensorId);
                InCar thisInCar = InCar.getInstance(inCarId);
                if (thisInCar.getName().equals("")) {
                    title = sensorType;
                    warningMessage = String.format(getString(R.string.off_sensor_warning_others), opentpmSensorId, thisInCar.getAirpair(), otherSensor.getName());
                } else {
                    title = sensorType;
                    warningMessage = String.format(getString(R.string.off_sensor_warning_others), opentpmSensorId, thisInCar.getName(), otherSensor.getName());
                }
                continueText = getString(R.string.set_title);
                btnText = getString(R.string.btn_cancel);
            } else {
                title = sensorType;
                warningMessage = String.format(getString(R.string.on_sensor_warning_default), Sensor.getLabel(5, false));
                continueText = getString(R.string.set_title);
                btnText = getString(R.string.btn_cancel);
            }
        }

        DialogManager.showConfirmDialog(this, title,
                warningMessage,
                continueText, btnText, new ReleaseClickListener(this, sensorBda, inCarId), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        DialogManager.dismissConfirmDialog();
                        BleUtils.reset();
                    }
                });
    }

    /**
     * Static so that fragments can report a missing car. With exit false it only logs. With exit
     * true it shows the add-airpair warning on instance, and OK finishes that activity.
     */
    public static void onNullDetected(boolean exit) {
        Log.e("SensorActivity", "nullDetected: forceExit = " + exit);
        // Both conditions must hold; a call made while no activity is resumed is dropped, not kept
        // for later.
        if (exit && FoboApplication.instance.isActivityResumed()) {
            DialogManager.showInfoWarningDialog(instance, instance.getString(R.string.warning_capital), instance.getString(R.string.add_airpair), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    instance.finish();
                }
            });
        }
    }


    /**
     * Turns a wheel sensor off. An empty position or a null map does nothing, and the confirm
     * button hands the map and position to SensorRemoveClickListener.
     */
    private void confirmDisableSensor(int sensorPosition, Map sensorMap) {
        if (sensorMap == null || sensorMap.get(sensorPosition) == null) return;
        String sensorName = Sensor.getLabel(sensorPosition, false);
        DialogManager.showConfirmDialog(this, String.format(getString(R.string.are_you_sure_title_disable), sensorName),
                String.format(getString(R.string.are_you_sure_disable_sensor_warning), Sensor.getLabel(sensorPosition, true)),
                getString(R.string.yes_title), getString(R.string.btn_cancel),
                new SensorRemoveClickListener(this, sensorMap, sensorPosition), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        DialogManager.dismissConfirmDialog();
                        BleUtils.reset();
                    }
                });
    }

    /**
     * Signal Plus off for a wheel sensor. The confirm goes to SensorRetrySyncClickListener with
     * the sensor's short label.
     */
    final void confirmSignalPlusOff(String titleStr, int sensorPosition, Map sensorMap, boolean resumed) {
        if (sensorMap == null || sensorMap.get(sensorPosition) == null) return;
        String sensorName = Sensor.getLabel(sensorPosition, false);
        String title, warningMessage;
        String btnText, contText;

        // With resumed false, as the wheel menu passes with an empty title, the title and message
        // are built here with OK and Cancel. With resumed true, the caller's title is kept and the
        // button reads set.
        if (resumed) {
            title = titleStr;
            warningMessage = String.format(getString(R.string.off_sensor_warning), sensorName);
            btnText = getString(R.string.set_title);
            contText = getString(R.string.btn_cancel);
        } else {
            title = String.format(getString(R.string.title_signal_plus_off), sensorName);
            warningMessage = String.format(getString(R.string.off_sensor_warning_msg), sensorName);
            btnText = getString(R.string.ok);
            contText = getString(R.string.btn_cancel);
        }

        DialogManager.showConfirmDialog(this, title,
                warningMessage,
                btnText, contText, new SensorRetrySyncClickListener(this, sensorMap, sensorPosition, sensorName), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        DialogManager.dismissConfirmDialog();
                        BleUtils.reset();
                    }
                });
    }

    /**
     * Turning a spare off takes two dialogs: the confirm, then an info warning whose OK starts the
     * save. Status 2 becomes 3, any other status becomes 0, and the last-seen timestamp rises by
     * one before the sensor is cached and saved. Success refreshes the list and reports
     * completion. An error or no connection refreshes the list, queues the sensor as a repost and
     * calls checkRepostData, with no message.
     */
    private void confirmSpareTireDisable(String inCarKey, String sensorBda) {
        String sensorName = Sensor.getLabel(5, false);

        DialogManager.showConfirmDialog(this, String.format(getString(R.string.are_you_sure_title_disable), sensorName),
                String.format(getString(R.string.are_you_sure_disable_sensor_warning), Sensor.getLabel(5, true)),
                getString(R.string.yes_title), getString(R.string.btn_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The second dialog is shown on the current activity rather than on this
                        // one.
                        DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(),
                                getString(R.string.warning_capital), getString(R.string.off_spare_warning), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        DialogManager.showLoadingDialog(NewSensorActivity.this, getString(R.string.please_wait_title), getString(R.string.server_actions));

                                        // The sensor must still be cached when OK is pressed,
                                        // because its status is read without a null check.
                                        Sensor sensor = Sensor.getInstance(sensorBda);

                                        // Example: an on spare at status 2 becomes 3, and one at
                                        // status 1 becomes 0; a last-seen value of 1700000000
                                        // becomes 1700000001.
                                        if (sensor.getStatus() == 2) sensor.setStatus(3);
                                        else sensor.setStatus(0);

                                        sensor.setLastSeenTimestamp(sensor.getLastSeenTimestamp() + 1);

                                        CacheMemoryHelper.storeSensor(sensor);

                                        // The cache is written before the save, so the local copy
                                        // already shows the sensor off whatever the save returns.
                                        DocumentHelper.saveSensorDocument(sensor, false, new DocumentHelper.ResultCallback() {
                                            @Override
                                            public void onSuccess() {
                                                DialogManager.dismissLoadingDialog();
                                                NewSpareTireFragment.refreshList();
                                                showSensorRemovedMessage(Sensor.getLabel(5, true));
                                            }

                                            // The error and no-connection paths keep the change
                                            // locally, queue it through storeSensorRepost, then
                                            // call checkRepostData.
                                            @Override
                                            public void onError(String message) {
                                                DialogManager.dismissLoadingDialog();
                                                NewSpareTireFragment.refreshList();
                                                CacheMemoryHelper.storeSensorRepost(sensor);
                                                DocumentHelper.checkRepostData();
                                            }

                                            @Override
                                            public void onNoInternetConnection() {
                                                DialogManager.dismissLoadingDialog();
                                                NewSpareTireFragment.refreshList();
                                                CacheMemoryHelper.storeSensorRepost(sensor);
                                                DocumentHelper.checkRepostData();
                                            }

                                            @Override
                                            public void onUnauthorized() {
                                                if (FoboApplication.instance.getCurrentActivity() != null) {
                                                    FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            DialogManager.dismissLoadingDialog();
                                                            BleUtils.reset();
                                                            MileageHelper.stopGps();
                                                            LocationHelper.stopLocationUpdates();
                                                            ((FoboBaseActivity)FoboApplication.instance.getCurrentActivity()).logout();
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                });
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        DialogManager.dismissConfirmDialog();
                        BleUtils.reset();
                    }
                });
    }


    /**
     * Puts the given label into the turn-off completion text; showSensorEnabledMessage does the
     * same with the turn-on text.
     */
    final void showSensorRemovedMessage(String sensor) {
        String title = getString(R.string.turn_off_complete), message = String.format(getString(R.string.turn_off_complete_message), sensor);
        showInfoMessage(title, message);
    }

    final void showSensorEnabledMessage(String sensor) {
        String title = getString(R.string.turn_on_complete), message = String.format(getString(R.string.turn_on_complete_message), sensor);
        showInfoMessage(title, message);
    }

    private void showInfoMessage(String title, String message) {
        DialogManager.showInfoWarningDialog(NewSensorActivity.this, title, message, null);
    }

    /**
     * Opens the spare's settings to edit an existing sensor, hence "isNew" false.
     */
    private void openSpareTireSettings(String inCarId, String sensorBda) {
        Intent intent = new Intent(FoboApplication.instance.getCurrentActivity(), SpareTireSettingActivity.class);
        intent.putExtra("inCarId", inCarId);
        intent.putExtra("isNew", false);
        intent.putExtra("sensorBda", sensorBda);
        startActivity(intent);
    }

    /**
     * Turns a wheel sensor on. An empty position or a null map does nothing, and the confirm goes
     * to AddSensorClickListener.
     */
    private void confirmEnableSensor(int sensorPosition, Map sensorMap) {
        if (sensorMap == null || sensorMap.get(sensorPosition) == null) return;
        String sensorName = Sensor.getLabel(sensorPosition, false);

        DialogManager.showConfirmDialog(this,
                String.format(getString(R.string.title_turn_on), sensorName),
                String.format(getString(R.string.are_you_sure_turn_on_sensor_warning), Sensor.getLabel(sensorPosition, true)),
                getString(R.string.yes_title), getString(R.string.btn_cancel),
                new AddSensorClickListener(this, sensorMap, sensorPosition),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        DialogManager.dismissConfirmDialog();
                        BleUtils.reset();
                    }
                });
    }

    /**
     * Mirror of confirmSignalPlusOff for switching Signal Plus on; the confirm goes to
     * SensorSyncClickListener.
     */
    final void confirmSignalPlusOn(String titleStr, int sensorPosition, Map sensorMap, boolean resumed) {
        if (sensorMap == null || sensorMap.get(sensorPosition) == null) return;
        String sensorName = Sensor.getLabel(sensorPosition, false);

        String title, warningMessage;
        String btnText, contText;

        if (resumed) {
            title = titleStr;
            warningMessage = String.format(getString(R.string.on_sensor_warning), sensorName);
            btnText = getString(R.string.set_title);
            contText = getString(R.string.btn_cancel);
        } else {
            title = String.format(getString(R.string.title_signal_plus_on), sensorName);
            warningMessage = String.format(getString(R.string.on_sensor_warning_msg), sensorName);
            btnText = getString(R.string.ok);
            contText = getString(R.string.btn_cancel);
        }

        DialogManager.showConfirmDialog(this, title, warningMessage,
                btnText, contText, new SensorSyncClickListener(this, sensorMap, sensorPosition, sensorName), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        DialogManager.dismissConfirmDialog();
                        BleUtils.reset();
                    }
                });
    }

    /**
     * Turns a spare on. The message names the spare by its profile name, or by "" when the sensor
     * or its name is missing. On confirm, the status changes, the last-seen timestamp rises by one
     * and the alert type is recomputed before the sensor is cached and saved. A sensor missing at
     * confirm time only reaches onNullDetected(false), which logs.
     */
    private void confirmEnableSpareTire(String incarKey, String sensorBda) {
        String sensorName = Sensor.getLabel(5, false);
        Sensor spareSensor = Sensor.getInstance(sensorBda);
        String sensorProfile = spareSensor != null && spareSensor.getName() != null ? spareSensor.getName() : "";
        DialogManager.showConfirmDialog(this,
                String.format(getString(R.string.title_turn_on), sensorName),
                String.format(getString(R.string.are_you_sure_turn_on_sensor_warning), sensorProfile),
                getString(R.string.ok), getString(R.string.btn_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        DialogManager.showLoadingDialog(NewSensorActivity.this, getString(R.string.please_wait_title), getString(R.string.server_actions));

                        Sensor sensor = Sensor.getInstance(sensorBda);
                        if (sensor == null || sensor.getBda() == null) {
                            onNullDetected(false);
                        } else {
                            // Example: status 3 becomes 2, and status 0 becomes 1.
                            if (sensor.getStatus() == 3) sensor.setStatus(2);
                            else sensor.setStatus(1);

                            sensor.setLastSeenTimestamp(sensor.getLastSeenTimestamp() + 1);

                            // Recomputed after the status change, so Sensor.checkAlertType sees
                            // the new on state.
                            sensor.setAlertType(Sensor.checkAlertType(sensor));

                            CacheMemoryHelper.storeSensor(sensor);

                            // Success runs on the UI thread, refreshes the list, calls
                            // checkRepostData and reports completion. Errors queue a repost, as in
                            // the disable path.
                            DocumentHelper.saveSensorDocument(sensor, false, new DocumentHelper.ResultCallback() {
                                @Override
                                public void onSuccess() {
                                    NewSensorActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            DialogManager.dismissLoadingDialog();
                                            NewSpareTireFragment.refreshList();
                                            DocumentHelper.checkRepostData();
                                            showSensorEnabledMessage(Sensor.getLabel(5, true));
                                        }
                                    });
                                }

                                @Override
                                public void onError(String message) {
                                    DialogManager.dismissLoadingDialog();
                                    NewSpareTireFragment.refreshList();
                                    CacheMemoryHelper.storeSensorRepost(sensor);
                                    DocumentHelper.checkRepostData();
                                }

                                @Override
                                public void onNoInternetConnection() {
                                    DialogManager.dismissLoadingDialog();
                                    NewSpareTireFragment.refreshList();
                                    CacheMemoryHelper.storeSensorRepost(sensor);
                                    DocumentHelper.checkRepostData();
                                }

                                @Override
                                public void onUnauthorized() {
                                    if (FoboApplication.instance.getCurrentActivity() != null) {
                                        FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                DialogManager.dismissLoadingDialog();
                                                BleUtils.reset();
                                                MileageHelper.stopGps();
                                                LocationHelper.stopLocationUpdates();
                                                ((FoboBaseActivity)FoboApplication.instance.getCurrentActivity()).logout();
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        DialogManager.dismissConfirmDialog();
                        BleUtils.reset();
                    }
                });
    }

    /**
     * Public and static, so other code can read and set the busy flag; each call is logged.
     */
    public static boolean getInProgress() {
        Log.e("SensorActivity", "getInProgress: " + inProgress);
        return inProgress;
    }

    public static void setInProgress(boolean progress) {
        Log.e("SensorActivity", "setInProgress: " + progress);
        inProgress = progress;
    }

    /**
     * Accessors for rotating, whose meaning is given on the field.
     */
    public static boolean isRotating() {
        return rotating;
    }

    public static void setRotating(boolean isRotating) {
        rotating = isRotating;
    }

    /**
     * The tyre page found its car missing from the list: the list is loaded again, and a car still
     * missing gets the warning of onNullDetected.
     */
    public static void refreshInCars(boolean exit) {
        DocumentHelper.getInCarList(new DocumentHelper.DoneCallback() {
            @Override
            public void onDone() {
                if (instance != null && !InCar.getIncarList().containsKey(instance.inCarId)) onNullDetected(exit);
            }
        });
    }

    /**
     * The spare page found its car missing from the list.
     */
    public static void setInCarRemoved(boolean removed) {
        onNullDetected(removed);
    }

    /**
     * Maps a localized wheel label to a numeric position code, with hotplug choosing the two-digit
     * form. The label is compared with the front right, front left and rear left strings, and
     * anything else counts as rear right. Example: the front-left label gives "08" with hotplug
     * and "4" without; an unknown label gives "06" or "2".
     */
    final String getTirePositionCode(boolean hotplug, String sensorProfile) {
        String tirePosition = "";

        String value = "";
        if (sensorProfile.equals(FoboApplication.instance.getString(R.string.front_right)))
            value = "FR";
        else if (sensorProfile.equals(FoboApplication.instance.getString(R.string.front_left)))
            value = "FL";
        else if (sensorProfile.equals(FoboApplication.instance.getString(R.string.rear_left)))
            value = "RL";
        else value = "RR";

        switch (value) {
            case "Rear Right":
            case "RR":
                if (hotplug) tirePosition = "06";
                else tirePosition = "2";
                break;
            case "Rear Left":
            case "RL":
                if (hotplug) tirePosition = "07";
                else tirePosition = "3";
                break;
            case "Front Right":
            case "FR":
                if (hotplug) tirePosition = "05";
                else tirePosition = "1";
                break;
            case "Front Left":
            case "FL":
                if (hotplug) tirePosition = "08";
                else tirePosition = "4";
                break;
        }

        return tirePosition;
    }

    /**
     * Offers the rotate dialog for one wheel position; an empty position or a null map shows
     * nothing. The targets reach the dialog as one comma-joined string. Example: position 2 gives
     * the labels of 1, 3 and 4. RotateStartCallback gets the source position's two labels, the
     * position and the map.
     */
    private void showRotateSensorDialog(int sensorPosition, Map sensorMap) {
        if (sensorMap == null || sensorMap.get(sensorPosition) == null) return;
        String sensorName = Sensor.getLabel(sensorPosition, false);
        String sensorProfile = Sensor.getLabel(sensorPosition, true);

        // Every other wheel position is offered as a rotation target
        ArrayList targets = new ArrayList<>();
        for (int position = 1; position <= 4; position++) {
            if (sensorPosition != position) {
                targets.add(Sensor.getLabel(position, true));
            }
        }

        DialogManager.showRotateSensorDialog(this, sensorProfile, TextUtils.join(",", targets),
                new RotateStartCallback(this, sensorName, sensorProfile, sensorPosition, sensorMap));
    }

    /**
     * Back finishes the activity. Settings shows a progress indicator and opens vehicle settings
     * for this car. The toggle switches to the other page, and the pager callback then updates
     * isSensorPage.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnToolbarBack:
                finish();
                break;
            case R.id.btnSetting_newProfile:
                //Open Vehicle Settings
                ProgressTracker.showProgress(NewSensorActivity.this);
                Intent intent = new  Intent( FoboApplication.instance.getCurrentActivity(), NewVehicleSettingActivity.class);
                intent.putExtra("inCarId", inCarId);
                startActivity(intent);
                break;
            // The toggle always flips, from page 0 to 1 or from 1 to 0. It does nothing while the
            // pager or its adapter is missing.
            case R.id.btnToggle:
                if (isSensorPage) {

                    if (viewPager != null && viewPager.getAdapter() != null)
                        viewPager.setCurrentItem(1);

                    invalidateOptionsMenu();
                } else {
                    if (viewPager != null && viewPager.getAdapter() != null)
                        viewPager.setCurrentItem(0);

                    invalidateOptionsMenu();
                }

                break;
        }
    }

    /**
     * Builds the install or replace confirm for one wheel position. The title starts as the
     * sensorType string, and both texts are used as format strings: the title with the short label
     * and the message with the profile label. Java's formatter ignores surplus arguments, so texts
     * without a placeholder still work. When isAirpairSet is true, sensorType must be non-null,
     * because it is compared against each profile string. The confirm goes to
     * NewSensorInstallClickListener.
     */
    final void showInstallSensorDialog(int sensorPosition, Map sensorMap, boolean isAirpairSet, boolean isInstalled,
                                       String sensorType, String opentpmSensorId, String otherInCarId, String tires, String otherInCarKey, boolean isSequence) {
        String titleStr = sensorType;
        String sensorName = Sensor.getLabel(sensorPosition, false);
        String sensorProfile = Sensor.getLabel(sensorPosition, true);

        String warningMessage, btnText, contText;

        installStarted = true;

        Log.e("SensorActivity", "installSensor: inCarid = " + inCarId + " -> inCarType = " + inCarType);

        // inCarType and inCarKey are refreshed from the car on every call; a missing car leaves
        // the previous values.
        InCar parent = InCar.getInstance(inCarId);
        if (parent != null) {
            inCarType = parent.getIncarType();
            inCarKey = parent.getKey();

            Log.e("SensorActivity", "installSensor: inCarType " + inCarType);
        }

        // isInstalled true is the replace path. With an airpair set, each known profile gets its
        // own text: "minor" offers skip instead of cancel, and front top and unknown change the
        // title. An unmatched profile gets the generic replace text. Without an airpair, the
        // not-linked texts apply.
        if (isInstalled) {
            if (isAirpairSet) {
                if (sensorType.equals(FoboApplication.instance.getString(R.string.profile_body_top))) {
                    warningMessage = String.format(getString(R.string.install_sensor_warning_body_top), opentpmSensorId, otherInCarId, tires, otherInCarKey);
                    btnText = getString(R.string.set_title);
                    contText = getString(R.string.btn_cancel);
                } else if (sensorType.equals(FoboApplication.instance.getString(R.string.profile_minor))) {
                    warningMessage = String.format(getString(R.string.install_sensor_warning_minor), opentpmSensorId);
                    btnText = getString(R.string.set_title);
                    contText = getString(R.string.skip_title);
                } else if (sensorType.equals(FoboApplication.instance.getString(R.string.profile_front_top))) {
                    titleStr = FoboApplication.instance.getString(R.string.profile_body_top);
                    warningMessage = String.format(getString(R.string.install_sensor_warning_front_top), opentpmSensorId);
                    btnText = getString(R.string.set_title);
                    contText = getString(R.string.btn_cancel);
                } else if (sensorType.equals(FoboApplication.instance.getString(R.string.profile_others))) {
                    warningMessage = String.format(getString(R.string.install_sensor_warning_others), opentpmSensorId, tires, otherInCarId);
                    btnText = getString(R.string.set_title);
                    contText = getString(R.string.btn_cancel);
                } else if (sensorType.equals(FoboApplication.instance.getString(R.string.profile_major))) {
                    warningMessage = String.format(getString(R.string.install_sensor_warning_major), opentpmSensorId);
                    btnText = getString(R.string.set_title);
                    contText = getString(R.string.btn_cancel);
                } else if (sensorType.equals(FoboApplication.instance.getString(R.string.profile_unknown))) {
                    titleStr = getString(R.string.profile_major);
                    warningMessage = String.format(getString(R.string.install_sensor_warning_unknown), opentpmSensorId);
                    btnText = getString(R.string.set_title);
                    contText = getString(R.string.btn_cancel);
                } else if (sensorType.equals(FoboApplication.instance.getString(R.string.profile_setup))) {
                    warningMessage = getString(R.string.install_sensor_warning_setup);
                    btnText = getString(R.string.set_title);
                    contText = getString(R.string.btn_cancel);
                } else {
                    btnText = getString(R.string.set_title);
                    contText = getString(R.string.btn_cancel);
                    // Uses the inCarType refreshed above, so a car whose type is "FT" or "FT+"
                    // gets the feature_not_available text.
                    if (!inCarType.equals("FT") && !inCarType.equals("FT+"))
                        warningMessage = getString(R.string.replace_sensor_warning_default);
                    else
                        warningMessage = getString(R.string.feature_not_available);
                }
            } else {
                titleStr = getString(R.string.not_linked_warning_capital);
                btnText = getString(R.string.ok);
                contText = getString(R.string.btn_cancel);
                warningMessage = (!inCarType.equals("FT") && !inCarType.equals("FT+")) ? getString(R.string.not_linked_warning) : getString(R.string.not_linked_warning_mcrt);
            }
        } else {
            // A new install uses the same profile texts. Without an airpair it uses the new-label
            // not-linked texts, with the type-specific wording only for "FT" and "FT+" cars.
            if (isAirpairSet) {
                if (sensorType.equals(FoboApplication.instance.getString(R.string.profile_body_top))) {
                    warningMessage = String.format(getString(R.string.install_sensor_warning_body_top), opentpmSensorId, otherInCarId, tires, otherInCarKey);
                    btnText = getString(R.string.set_title);
                    contText = getString(R.string.btn_cancel);
                } else if (sensorType.equals(FoboApplication.instance.getString(R.string.profile_minor))) {
                    warningMessage = String.format(getString(R.string.install_sensor_warning_minor), opentpmSensorId);
                    btnText = getString(R.string.set_title);
                    contText = getString(R.string.skip_title);
                } else if (sensorType.equals(FoboApplication.instance.getString(R.string.profile_front_top))) {
                    titleStr = FoboApplication.instance.getString(R.string.profile_body_top);
                    warningMessage = String.format(getString(R.string.install_sensor_warning_front_top), opentpmSensorId);
                    btnText = getString(R.string.set_title);
                    contText = getString(R.string.btn_cancel);
                } else if (sensorType.equals(FoboApplication.instance.getString(R.string.profile_others))) {
                    warningMessage = String.format(getString(R.string.install_sensor_warning_others), opentpmSensorId, tires, otherInCarId);
                    btnText = getString(R.string.set_title);
                    contText = getString(R.string.btn_cancel);
                } else if (sensorType.equals(FoboApplication.instance.getString(R.string.profile_major))) {
                    warningMessage = String.format(getString(R.string.install_sensor_warning_major), opentpmSensorId);
                    btnText = getString(R.string.set_title);
                    contText = getString(R.string.btn_cancel);
                } else if (sensorType.equals(FoboApplication.instance.getString(R.string.profile_unknown))) {
                    titleStr = getString(R.string.profile_major);
                    warningMessage = String.format(getString(R.string.install_sensor_warning_unknown), opentpmSensorId);
                    btnText = getString(R.string.set_title);
                    contText = getString(R.string.btn_cancel);
                } else if (sensorType.equals(FoboApplication.instance.getString(R.string.profile_setup))) {
                    warningMessage = getString(R.string.install_sensor_warning_setup);
                    btnText = getString(R.string.set_title);
                    contText = getString(R.string.btn_cancel);
                } else {
                    warningMessage = getString(R.string.install_sensor_warning_default);
                    btnText = getString(R.string.set_title);
                    contText = getString(R.string.btn_cancel);
                }
            } else {
                titleStr = getString(R.string.not_linked_warning_title);
                btnText = getString(R.string.ok);
                contText = getString(R.string.btn_cancel);
                // A null type, possible after the refresh above, falls back to the general
                // new-label text.
                if(inCarType != null){
                    warningMessage = (!inCarType.equals("FT") && !inCarType.equals("FT+")) ? getString(R.string.not_linked_warning_newlabel) : getString(R.string.not_linked_warning_mcrt_newlabel);
                }else warningMessage = getString(R.string.not_linked_warning_newlabel);
            }
            // In a sequence the second button reads skip, and its handler below moves to the next
            // position.
            if (isSequence) contText = getString(R.string.skip_title);
        }

        DialogManager.showConfirmDialog(this, String.format(titleStr, sensorName),
                String.format(warningMessage, sensorProfile),
                btnText, contText,
                new NewSensorInstallClickListener(this, isInstalled, sensorPosition, sensorMap, isSequence),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancel on a replace resets BLE and closes, and on a single install it
                        // does nothing more. In a sequence it walks positions 1 to 4: each skip
                        // opens the next position. Skipping 4 resets BLE, then shows the setup
                        // message if the map holds entries or finishes the activity if it is
                        // empty. Example: starting at 1 with an empty map, four skips end with
                        // finish().
                        if (isInstalled) {
                            BleUtils.reset();
                            dialogInterface.dismiss();
                            return;
                        }

                        if (!isSequence) return;

                        // In sequence mode, skipping moves on to the next wheel position
                        if (sensorPosition < 4) {
                            showInstallSensorDialog(sensorPosition + 1, sensorMap, false, false, null, null, null, null, null, isSequence);
                        } else if (sensorPosition == 4) {
                            BleUtils.reset();
                            // This is the map passed in when the sequence started and handed on at
                            // each step.
                            if (sensorMap.size() > 0) {
                                DialogManager.showInfoWarningDialog(
                                        NewSensorActivity.this,
                                        getString(R.string.setup_title),
                                        getString(R.string.setup_all_sensors_messages), null);
                            } else {
                                finish();
                            }
                        }
                    }
                });
    }

    /**
     * A denied request ends the pass: the step flags are cleared and permissionsHandled is set, so
     * allPermissionsGranted() is true from then on. The dialog text defaults to the
     * background-location warning and is replaced by the helper's list of missing permissions when
     * that list is non-empty.
     */
    private void handlePermissionDenied() {
        resetPermissionFlags();
        permissionsHandled = true;

        String message = getString(R.string.warning_location_background);

        if (!PermissionCheckingHelper.getMissingPermissionText(this, false).equals("")) {
            message = PermissionCheckingHelper.getMissingPermissionText(this, false);
        }

        showPermissionDeniedDialog(message);
    }

    /**
     * Before the chain ends, this is a live check of all six permissions plus the location and
     * Bluetooth switches. Once permissionsHandled is set it is always true, even after a denial.
     */
    private boolean allPermissionsGranted() {
        if (!permissionsHandled) {
            return PermissionCheckingHelper.hasStoragePermission(this)
                    && PermissionCheckingHelper.hasFineLocationPermission(this)
                    && PermissionCheckingHelper.hasBackgroundLocation(this)
                    && PermissionCheckingHelper.hasNotificationPermission(this)
                    && PermissionCheckingHelper.hasBluetoothScanPermission(this)
                    && PermissionCheckingHelper.hasBluetoothConnectPermission(this)
                    && LocationHelper.isLocationEnabled(this)
                    && BleUtils.isBluetoothEnabled();
        }

        return true;
    }

    /**
     * Also clears the static gpsChecked and bluetoothChecked, so the switch prompts can appear
     * again in the next pass.
     */
    private void resetPermissionFlags() {
        storageHandled = fineLocationHandled = backgroundLocationHandled = bluetoothScanHandled = bluetoothConnectHandled = notificationHandled = gpsChecked = bluetoothChecked = false;
    }

    /**
     * Each result first marks its step handled. A grant reruns checkAllPermissions, except in two
     * cases: fine location goes straight to the background-location confirm while that is pending,
     * and connect goes straight to the switch prompts. A denial, or an empty grantResults, which
     * Android returns when a request is interrupted, goes to handlePermissionDenied. Unknown codes
     * go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == storageRequest) {
            storageHandled = true;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkAllPermissions();
            } else handlePermissionDenied();
        } else if (requestCode == fineLocationRequest) {
            fineLocationHandled = true;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // checkAllPermissions would pick this same step next, so the confirm is shown
                // directly.
                if (!backgroundLocationHandled && !PermissionCheckingHelper.hasBackgroundLocation(this)) {
                    confirmBackgroundLocation();
                } else checkAllPermissions();
            } else handlePermissionDenied();
        } else if (requestCode == backgroundLocationRequest) {
            backgroundLocationHandled = true;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkAllPermissions();
            } else handlePermissionDenied();
        } else if (requestCode == bluetoothScanRequest) {
            bluetoothScanHandled = true;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkAllPermissions();
            } else handlePermissionDenied();
        } else if (requestCode == bluetoothConnectRequest) {
            bluetoothConnectHandled = true;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Connect is the last permission in the order. After it the flow goes directly to
                // the location and Bluetooth switches, re-running checkAllPermissions once both are on.
                if (!LocationHelper.isLocationEnabled(this)) {
                    showLocationSettingsPrompt();
                } else {
                    if (!BleUtils.isBluetoothEnabled()) confirmBluetoothEnable();
                    else checkAllPermissions();
                }
            } else handlePermissionDenied();
        } else if (requestCode == notificationRequest) {
            notificationHandled = true;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkAllPermissions();
            } else handlePermissionDenied();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * After 500 ms, checks whether the car needs sensors set up. An "FT2" car whose preferences
     * file "check" plus its key has "isNew" set shows a note first; OK clears that file and starts
     * the install sequence only when the sensor map and the spare list both exist and are empty.
     * Other "FT2" cars, and cars of any type but "P2", start the sequence when the sensor map is
     * empty. A "P2" car with no sensors starts the sequence while "FIRST_SYNC_MIGRATION_P2" plus
     * its airpair is true or unset, and otherwise shows the sync-failed dialog for the car's bda.
     */
    private void scheduleIncarCheck(String inCarKey) {
        // This local handler shadows the h field. It is bound to the calling thread's looper, and
        // both callers here run on the UI thread.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {

                InCar car = InCar.getInstance(inCarKey);
                if (car == null) return;

                // A null type falls through to the last branch, like any type other than "FT2" or
                // "P2".
                if (car.getIncarType() != null && car.getIncarType().equals("FT2")) {
                    final SharedPreferences prefs = FoboApplication.instance.getSharedPreferences("check" + inCarKey, Context.MODE_PRIVATE);

                    // "isNew" defaults to false, so a car without that preference takes the plain
                    // branch.
                    if (prefs.getBoolean("isNew", false)) {
                        DialogManager.showIncarNoteDialog(NewSensorActivity.this, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                prefs.edit().clear().apply();

                                if (car.getSensors() != null && car.getSensors().size() <= 0
                                        && car.getSpareTires() != null && car.getSpareTires().size() <= 0) {
                                    Map sensors = new HashMap();
                                    // Starts the sequence at position 1 with a new empty map, no
                                    // airpair and sequence mode, so the not-linked text is shown
                                    // and skip walks the positions.
                                    NewSensorActivity.this.showInstallSensorDialog(1, sensors, false, false, null, null, null, null, null, true);
                                }
                            }
                        });
                    } else {
                        if (car.getSensors() != null && car.getSensors().size() <= 0) {
                            Map sensors = new HashMap();
                            NewSensorActivity.this.showInstallSensorDialog(1, sensors, false, false, null, null, null, null, null, true);
                        }
                    }
                } else if (car.getIncarType() != null && car.getIncarType().equals("P2")) {
                    // Defaults to true, so a "P2" car with no stored value takes the
                    // install-sequence branch.
                    boolean isP2MigrationOn = FoboApplication.instance.getBooleanPreference("FIRST_SYNC_MIGRATION_P2" + car.getAirpair(), true);

                    if (!isP2MigrationOn) {
                        if (car.getSensors() != null && car.getSensors().size() <= 0) {
                            showSyncFailedDialog(car.getBda(), false);
                        }
                    } else {
                        if (car.getSensors() != null && car.getSensors().size() <= 0) {
                            Map sensors = new HashMap();
                            NewSensorActivity.this.showInstallSensorDialog(1, sensors, false, false, null, null, null, null, null, true);
                        }
                    }
                } else {
                    if (car.getSensors() != null && car.getSensors().size() <= 0) {
                        Map sensors = new HashMap();
                        NewSensorActivity.this.showInstallSensorDialog(1, sensors, false, false, null, null, null, null, null, true);
                    }
                }
            }
        }, 500L);
    }

    /**
     * Both modes show the same message with inCarName; fromList only changes the confirm button
     * from retry to set. Confirm rescans and syncs, and cancel resets BLE and finishes the
     * activity.
     */
    public void showSyncFailedDialog(String bda, boolean fromList) {
        String message = "", title = "", btnConfirm = "", btnCancel = "";

        if (fromList) {
            message = String.format(getString(R.string.sensor_sync_failed_message), inCarName);
            title = getString(R.string.sync_failed);
            btnConfirm = getString(R.string.set_title);
            btnCancel = getString(R.string.btn_cancel);
        } else {
            message = String.format(getString(R.string.sensor_sync_failed_message), inCarName);
            title = getString(R.string.sync_failed);
            btnConfirm = getString(R.string.retry);
            btnCancel = getString(R.string.btn_cancel);
        }

        DialogManager.showConfirmDialog(this, title,
                message,
                btnConfirm, btnCancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Starts a fresh scan; if that scan also fails, this dialog appears again.
                        scanAndSyncSensor(bda);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancel stops syncing and closes the screen.
                        BleUtils.reset();
                        finish();
                    }
                });
    }

    /**
     * Scans for one sensor by bda and syncs it. A loading dialog is shown while BleUtils scans for
     * the MAC address formatted from the bda, and the callback keeps only results at -79 dBm or
     * stronger in scanResult. A failed scan or a missing permission stops the scan and reopens the
     * sync-failed dialog in list mode. SensorSyncTimer is started right after the scan, with this
     * activity and the bda.
     */
    public void scanAndSyncSensor(String bda) {
        scanResult = null;

        DialogManager.showLoadingDialog(NewSensorActivity.this,
                FoboApplication.instance.getString(R.string.sensor_sync_title),
                FoboApplication.instance.getString(R.string.please_wait_sync));

        // BLE is reset before the new scan starts.
        BleUtils.reset();

        final String innerBda = bda;

        BleUtils.scanForDevice(InstallationHelper.formatMacAddress(innerBda), new BleUtils.ScanCallback() {
            @Override
            public void onDeviceFound(ScanResult result) {
                Log.e("syncing", "onScanResult: " + result.getRssi());

                // Example: -85 is dropped and -70 is kept; -79 itself passes, because only values
                // below it return.
                if (result.getRssi() < -79) return;

                // Each accepted result replaces the previous one, so the last accepted result is
                // kept, not the strongest.
                scanResult = result;
            }

            @Override
            public void onScanFailed() {
                Log.e("SensorActivity", "onScanFailed: ");
                // The scan is stopped before the dialog reappears.
                BleUtils.stopScan();
                showSyncFailedDialog(innerBda, true);
            }

            @Override
            public void onPermissionDenied() {
                Log.e("SensorActivity", "onPermissionDenied: ");
                BleUtils.stopScan();
                showSyncFailedDialog(innerBda, true);
            }
        });

        SensorSyncTimer handler = new SensorSyncTimer(
                NewSensorActivity.this,
                8000L,
                100L, bda);
        handler.start();
    }

    /**
     * Pairs with the unregister in onStop, so the receiver listens only between start and stop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter intentFilter = new IntentFilter("serverData");
        intentFilter.addAction("bluetoothSensor");
        LocalBroadcastManager.getInstance(NewSensorActivity.this).registerReceiver(dataReceiver, intentFilter);
    }

    /**
     * Keep-screen-on follows the "IS_KEEP_SCREEN_ON" preference: onResume adds the flag and this
     * removes it, each only when the preference is true.
     */
    @Override
    protected void onPause() {
        if (FoboApplication.instance.getBooleanPreference("IS_KEEP_SCREEN_ON", false))
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    /**
     * Saved under the same keys the launching intent uses; the page is stored inverted, with true
     * meaning the spare page.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("inCarId", inCarId);
        outState.putString("inCarName", inCarName);
        outState.putBoolean("isSpareTiresFragment", !isSensorPage);
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs after onCreate, so these values replace those initViews took from the intent.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        inCarId = savedInstanceState.getString("inCarId");
        inCarName = savedInstanceState.getString("inCarName");
        isSensorPage = !savedInstanceState.getBoolean("isSpareTiresFragment");
    }

    /**
     * Returns before the permission chain while the car is missing from the list or has no
     * airpair. Otherwise the name is refreshed from the car, and the chain starts only once per
     * instance.
     */
    @Override
    protected void onResume() {

        super.onResume();
        Log.e("SensorActivity", "onResume: ");

        if (FoboApplication.instance.getBooleanPreference("IS_KEEP_SCREEN_ON", false))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // getInstance is called only after the key is found in the list.
        if (!InCar.getIncarList().containsKey(inCarId)) return;

        InCar myInCar = InCar.getInstance(inCarId);
        if (myInCar == null || myInCar.getAirpair() == null) return;

        if (myInCar.getName() != null && !myInCar.getName().equals(""))
            inCarName = myInCar.getName();

        // Later resumes do not restart the chain; it continues only through its own dialogs and
        // result callbacks.
        if (firstResume) {
            firstResume = false;
            checkAllPermissions();
        }
    }

    /**
     * The receiver is unregistered here, so broadcasts sent while the activity is stopped are
     * missed, and after the next onStart only new ones arrive.
     */
    @Override
    protected void onStop() {
        super.onStop();

        LocalBroadcastManager.getInstance(NewSensorActivity.this).unregisterReceiver(dataReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
