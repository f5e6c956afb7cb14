/*
 * Edits the name and pressure thresholds of one spare-tire sensor on a vehicle, either registering
 * a new sensor through a Bluetooth scan or rewriting an existing sensor's stored settings.
 * onCreate reads the vehicle id, an isNew flag and, for an existing sensor, its address from the
 * intent extras, then shows thresholds that a picker dialog can change. Save builds a pressure map
 * with extra limit levels. A new sensor goes through installSpareTireSensor's dialog,
 * ConfirmSaveClickListener and ConfirmSaveRunnable into uploadNewSpareTire, whose scan result
 * returns through SpareTireInstallCallback to reopen that dialog, while an existing sensor goes to
 * updateSpareTireSetting. Both paths store the spare-tire entry in the vehicle's pressure
 * settings, bump its version, cache it and save it remotely.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.CacheMemoryHelper;
import app.document.DialogManager;
import app.document.DocumentHelper;
import app.document.InstallationHelper;
import app.document.LengthLimits;
import app.document.LocationHelper;
import app.document.MileageHelper;
import app.document.PermissionCheckingHelper;
import app.document.ToastHelper;
import app.document.UnitConverter;
import app.dialog.PressurePickerDialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.WindowCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;

public class SpareTireSettingActivity extends FoboBaseActivity implements View.OnClickListener {
    /**
     * Vehicle id from the intent extras; it stays empty when no extras were passed.
     */
    private String inCarId = "";
    private String inCarType = "";
    /**
     * Filled from the vehicle in installSpareTireSensor and read by uploadNewSpareTire for the
     * scan, so the dialog must run before a scan starts for the key to be current.
     */
    private String inCarKey = "";
    private EditText nameEditText;
    /**
     * Working thresholds in kPa, the unit setThresholdText takes. A new spare tire shows 180, 200
     * and 250 until the picker replaces them, and an existing one loads its stored values in
     * onCreate.
     */
    private int minThreshold = 180;
    private int recThreshold = 200;
    private int maxThreshold = 250;
    /**
     * Stored thresholds of an existing sensor, set once in onCreate. updateSpareTireSetting
     * compares the working thresholds against them to decide a status change, and they stay 0 for
     * a new sensor.
     */
    private int originalMinThreshold;
    private int originalRecThreshold;
    private int originalMaxThreshold;
    /**
     * True when the screen registers a new sensor by scanning; false when it edits the sensor at
     * sensorBda.
     */
    private boolean isNew;
    private String sensorBda = "";
    /**
     * Loaded in onCreate for an existing sensor and looked up again when its settings are saved.
     */
    private Sensor sensor;

    /**
     * Shows the confirm dialog of the install flow. With isSuccessCallback false, it uses the
     * scan-failed title and message and a try-again button, which is also what the first Save on a
     * new sensor shows. pos, tireLabel and posIndex may then be null, because that branch never
     * reads them. With true, pos must be non-null. It is matched by exact text against the
     * position-type string resources to pick the message, and pos itself serves as the title
     * format unless a branch replaces it.
     */
    final void installSpareTireSensor(boolean isSuccessCallback, String sInCarId, String sensorName, int minThreshold, int recThreshold, int maxThreshold, String inCarType, String pos, String tireLabel, String posIndex, byte[] data, String tempOnAlert, String tempOffAlert, Map pressureSettingsST) {
        String infoTitle;
        String infoMessage;
        String infoBtnPositiveText;
        String infoBtnNegativeText;
        String titleFormat = pos;

        Log.e("SpareTireSettingAct", "installSpareTireSensor: pressureSettingsST = " + pressureSettingsST);

        // The vehicle key is stored before the dialog opens because the OK button leads to
        // uploadNewSpareTire, which passes inCarKey to the scan. An unknown id leaves the previous
        // key in place.
        InCar inCar = InCar.getInstance(sInCarId);
        if (inCar != null) {
            inCarKey = inCar.getKey();
        }

        if (isSuccessCallback) {
            if (pos.equals(FoboApplication.instance.getString(R.string.lbl_position_type_single))) {
                // The single-position message fills four slots in this order: posIndex,
                // tempOnAlert, tempOffAlert and tireLabel.
                infoMessage = String.format(this.getString(R.string.msg_position_single), posIndex, tempOnAlert, tempOffAlert, tireLabel);
                infoBtnPositiveText = this.getString(R.string.lbl_ok);
                infoBtnNegativeText = this.getString(R.string.lbl_cancel);
            } else if (pos.equals(FoboApplication.instance.getString(R.string.lbl_position_type_inner))) {
                infoMessage = String.format(this.getString(R.string.msg_position_pair), posIndex);
                infoBtnPositiveText = this.getString(R.string.lbl_ok);
                infoBtnNegativeText = this.getString(R.string.lbl_cancel);
            } else if (pos.equals(FoboApplication.instance.getString(R.string.lbl_position_type_outer))) {
                infoMessage = String.format(this.getString(R.string.msg_position_triple), posIndex);
                infoBtnPositiveText = this.getString(R.string.lbl_ok);
                infoBtnNegativeText = this.getString(R.string.lbl_cancel);
            } else if (pos.equals(FoboApplication.instance.getString(R.string.lbl_position_type_bus_outer))) {
                // This format receives the alert texts off-before-on, the reverse of the
                // single-position call.
                infoMessage = String.format(this.getString(R.string.msg_position_bus_outer), posIndex, tempOffAlert, tempOnAlert);
                infoBtnPositiveText = this.getString(R.string.lbl_ok);
                infoBtnNegativeText = this.getString(R.string.lbl_cancel);
            } else if (pos.equals(FoboApplication.instance.getString(R.string.lbl_position_type_bus))) {
                infoMessage = String.format(this.getString(R.string.msg_position_bus), posIndex);
                infoBtnPositiveText = this.getString(R.string.lbl_ok);
                infoBtnNegativeText = this.getString(R.string.lbl_cancel);
            } else if (pos.equals(FoboApplication.instance.getString(R.string.lbl_position_type_bus_inner))) {
                // Inner bus positions use the bus label as the title format instead of pos.
                titleFormat = this.getString(R.string.lbl_position_type_bus);
                infoMessage = String.format(this.getString(R.string.msg_position_bus_inner), posIndex);
                infoBtnPositiveText = this.getString(R.string.lbl_ok);
                infoBtnNegativeText = this.getString(R.string.lbl_cancel);
            } else if (pos.equals(FoboApplication.instance.getString(R.string.lbl_position_type_trailer))) {
                infoMessage = getString(R.string.info_trailer);
                infoBtnPositiveText = this.getString(R.string.lbl_ok);
                infoBtnNegativeText = this.getString(R.string.lbl_cancel);
            } else {
                // Any pos that matches none of the labels gets the generic install confirmation.
                infoMessage = this.getString(R.string.msg_tyre_pressure_sensor_confirm_install);
                infoBtnPositiveText = this.getString(R.string.lbl_ok);
                infoBtnNegativeText = this.getString(R.string.lbl_cancel);
            }
        } else {
            titleFormat = this.getString(R.string.lbl_scan_failed);
            infoMessage = this.getString(R.string.msg_scan_failed_message);
            infoBtnPositiveText = this.getString(R.string.lbl_try_again);
            infoBtnNegativeText = this.getString(R.string.lbl_cancel);
        }

        // The chosen title text is itself a format string, filled with the label Sensor.getLabel
        // returns for type 5, the same type number the scan is started with.
        infoTitle = String.format(titleFormat, Sensor.getLabel(5, false));
        // OK wraps every argument in a ConfirmSaveClickListener so that uploadNewSpareTire is
        // called with them, and Cancel closes the activity.
        DialogManager.showConfirmDialog(FoboApplication.instance.getCurrentActivity(), infoTitle, infoMessage, infoBtnPositiveText, infoBtnNegativeText, new ConfirmSaveClickListener(this, sInCarId, sensorName, minThreshold, recThreshold, maxThreshold, inCarType, pos, tireLabel, posIndex, data, tempOnAlert, tempOffAlert, pressureSettingsST),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });

    }

    /**
     * Validates the name, builds the pressure map and routes to either the install or the update
     * path. A name that is blank after trimming puts an error on the field, focuses it and stops
     * there.
     */
    private void saveSetting() {
        Log.e("SpareTireSettingAct", "saveSetting: isNew = " + isNew);
        if (nameEditText.getText().toString().trim().isEmpty()) {
            nameEditText.setError(this.getString(R.string.lbl_error_validation_required));
            nameEditText.requestFocus();
        } else {
            // The map holds the raw int thresholds under max, min and rec. It becomes this spare
            // tire's entry in the vehicle's pressure settings.
            Map pressures = new HashMap();
            pressures.put("max", maxThreshold);
            pressures.put("min", minThreshold);
            pressures.put("rec", recThreshold);
            // fills in the minL2/maxL2/minL3/maxL3 entries
            LengthLimits.computeLimits(maxThreshold, minThreshold, recThreshold, pressures, inCarType);

            // Each value goes through String.valueOf, so an Integer, a Long or a numeric String
            // all parse. A missing key turns into the text "null", and parseLong then throws
            // NumberFormatException.
            long minL1 = Long.parseLong(String.valueOf(pressures.get("min")));
            long maxL1 = Long.parseLong(String.valueOf(pressures.get("max")));
            long minL2 = Long.parseLong(String.valueOf(pressures.get("minL2")));
            long maxL2 = Long.parseLong(String.valueOf(pressures.get("maxL2")));
            long minL3 = Long.parseLong(String.valueOf(pressures.get("minL3")));
            long maxL3 = Long.parseLong(String.valueOf(pressures.get("maxL3")));

            // The pairs run min then max for levels 1, 2 and 3, and encodeLimits receives them in
            // this order.
            long[] limits = new long[] {minL1, maxL1, minL2, maxL2, minL3, maxL3};

            if (isNew) {
                // Bluetooth scan, Bluetooth connect and fine location are all required. If any one
                // is missing, the settings prompt opens and no scan starts.
                if ((!PermissionCheckingHelper.hasBluetoothScanPermission(this)) || (!PermissionCheckingHelper.hasBluetoothConnectPermission(this)) || (!PermissionCheckingHelper.hasFineLocationPermission(this))) {
                    showSettingsPermissionDialog();
                } else {
                    // Position, label and alert arguments are null because the false branch of
                    // installSpareTireSensor never reads them. The encoded limits and the pressure
                    // map travel with the request through to the scan.
                    installSpareTireSensor(false, inCarId, nameEditText.getText().toString(), minThreshold, recThreshold, maxThreshold, inCarType, null, null, null, BleUtils.encodeLimits(limits), null, null, pressures);
                }

            } else {
                // An existing sensor skips scanning and only rewrites its stored entry under
                // sensorBda.
                updateSpareTireSetting(inCarId, sensorBda, pressures);
            }
        }
    }

    /**
     * Shows a kPa value in the unit UnitConverter formats for. The formatted text must be
     * non-empty, because its last character is overwritten.
     */
    private void setThresholdText(int pressureKPa, TextView tv) {
        double pressure = UnitConverter.fromKpa(pressureKPa);
        StringBuilder minFormatted = new StringBuilder(UnitConverter.formatPressureRounded(pressure));
        // the last shown digit is always 0
        minFormatted.setCharAt(minFormatted.length() - 1, '0');
        tv.setText(minFormatted.toString());
    }

    /**
     * Offers to open this app's system settings page so missing permissions can be granted. No has
     * no listener, so the dialog just closes and Save must be pressed again.
     */
    private void showSettingsPermissionDialog() {
        String msg = PermissionCheckingHelper.getMissingPermissionText(this, true);

        DialogManager.showConfirmDialog(this, getString(R.string.lbl_title_permission_required), msg, FoboApplication.instance.getString(R.string.lbl_yes), FoboApplication.instance.getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // A package URI with this app's package name points the details screen at this
                // app.
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        }, null);
    }

    /**
     * Starts the spare-tire scan for the vehicle with the encoded limits and the inCarKey saved by
     * installSpareTireSensor. Three callbacks come back. A found sensor is added to the vehicle
     * and saved, progress counts update the loading dialog, and SpareTireInstallCallback receives
     * the position result that reopens the confirm dialog.
     */
    final void uploadNewSpareTire(String sInCarId, String sensorName, int minThreshold, int recThreshold, int maxThreshold, String inCarType, String pos, String tireLabel, String posIndex, byte[] data, String tempOnAlert, String tempOffAlert, Map pressureSettingsST) {

        InstallationHelper.scanSpareTire(FoboApplication.instance.getCurrentActivity(), sInCarId, sensorName, 5, inCarType, inCarKey, data, new InstallationHelper.SensorCallback() {
            @Override
            public void onSensorFound(String sensorBda, int type, Sensor sensor) {
                // The sensorBda parameter shadows the activity field, which stays unchanged. The
                // list from getSpareTires is appended to and set back, so an address that is
                // already present is added a second time.
                InCar inCar = InCar.getInstance(sInCarId);
                ArrayList<String> spareTires = inCar.getSpareTires();
                spareTires.add(sensorBda);
                inCar.setSpareTires(spareTires);

                Map pressureSettings = inCar.getPressureSettings();
                // Spare-tire entries are keyed by sensor address. An existing map is changed in
                // place and put back; otherwise a new map is created. Saving the same address
                // again replaces its entry.
                if (pressureSettings.containsKey("spareTires")) {
                    Map spareTiresMap = (Map) pressureSettings.get("spareTires");
                    spareTiresMap.put(sensorBda, pressureSettingsST);
                    pressureSettings.put("spareTires", spareTiresMap);
                } else {
                    Map spareTiresMap = new HashMap();
                    spareTiresMap.put(sensorBda, pressureSettingsST);
                    pressureSettings.put("spareTires", spareTiresMap);
                }
                inCar.setPressureSettings(pressureSettings);
                // The version is bumped and the vehicle cached before the remote save, so the
                // local copy holds the new sensor whatever the save outcome.
                inCar.setVersion(inCar.getVersion() + 1);
                CacheMemoryHelper.storeInCar(inCar);

                DocumentHelper.saveInCarDocument(inCar, false, new DocumentHelper.InCarSaveListener() {
                    // On a save error the vehicle is queued for repost and the user still sees the
                    // saved message, so the local change stands. The no-connection case below does
                    // the same.
                    @Override
                    public void onError(String errMsg) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogManager.dismissLoadingDialog();

                                CacheMemoryHelper.storeInCarRepost(inCar);
                                ToastHelper.showToast(SpareTireSettingActivity.this, getString(R.string.msg_saved), false);

                                finish();
                            }
                        });
                    }

                    // Progress is treated as completion here. The vehicle list is reloaded, and
                    // only when that finishes does the dialog close and the activity finish.
                    @Override
                    public void onProgress(String msg) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DocumentHelper.getInCarList(new DocumentHelper.DoneCallback() {
                                    @Override
                                    public void onDone() {
                                        DialogManager.dismissLoadingDialog();
                                        ToastHelper.showToast(SpareTireSettingActivity.this, getString(R.string.msg_saved), false);
                                        finish();
                                    }
                                });
                            }
                        });


                    }

                    @Override
                    public void onNoInternetConnection() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogManager.dismissLoadingDialog();
                                CacheMemoryHelper.storeInCarRepost(inCar);
                                ToastHelper.showToast(SpareTireSettingActivity.this, getString(R.string.msg_saved), false);
                                finish();
                            }
                        });
                    }

                    // Ends the session by resetting Bluetooth, stopping GPS and location updates,
                    // and logging out the current activity. The cast requires that activity to be
                    // a FoboBaseActivity, and nothing runs when there is no current activity.
                    @Override
                    public void onRetry() {
                        if (FoboApplication.instance.getCurrentActivity() != null) {
                            FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogManager.dismissLoadingDialog();

                                    BleUtils.reset();
                                    MileageHelper.stopGps();
                                    LocationHelper.stopLocationUpdates();

                                    ((FoboBaseActivity) FoboApplication.instance.getCurrentActivity()).logout();
                                }
                            });
                        }
                    }
                });
            }
        }, new InstallationHelper.ProgressListener() {
            // Progress counts are posted to the UI thread before they touch the loading dialog.
            @Override
            public void onProgress(int progress, int total) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogManager.updateLoadingProgress(progress, total);
                    }
                });
            }
        }, new SpareTireInstallCallback(this, sInCarId, sensorName, minThreshold, recThreshold, maxThreshold, inCarType, data, pressureSettingsST));

    }

    /**
     * Writes new thresholds for an existing spare tire. The entry under the sensor address is
     * replaced in the vehicle's pressure map, the version is bumped, the vehicle is cached and the
     * document saved. Only after that save reports progress is the sensor itself renamed, given a
     * status and saved.
     */
    private void updateSpareTireSetting(String sInCarId, String sensorBda, Map pressureSettings) {
        Log.e("SpareTireSettingAct", "updateSpareTireSetting: ");

        InCar inCar = InCar.getInstance(sInCarId);

        Map pressuresMap1 = inCar.getPressureSettings();
        if (pressuresMap1.containsKey("spareTires")) {
            Map spareTiresMap = (Map) pressuresMap1.get("spareTires");
            spareTiresMap.put(sensorBda, pressureSettings);
            pressuresMap1.put("spareTires", spareTiresMap);
        } else {
            Map spareTiresMap = new HashMap();
            spareTiresMap.put(sensorBda, pressureSettings);
            pressuresMap1.put("spareTires", spareTiresMap);
        }
        inCar.setPressureSettings(pressuresMap1);
        inCar.setVersion(inCar.getVersion() + 1);
        CacheMemoryHelper.storeInCar(inCar);

        DocumentHelper.saveInCarDocument(inCar, false, new DocumentHelper.InCarSaveListener() {
            // A save error only shows a warning. The cached vehicle keeps the new settings and the
            // screen stays open; the no-connection case below behaves the same.
            @Override
            public void onError(String errMsg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogManager.showInfoWarningDialog(SpareTireSettingActivity.this, SpareTireSettingActivity.this.getString(R.string.lbl_dialog_warning), getString(R.string.lbl_no_internet_connection_unable_to_save), null);
                    }
                });
            }

            @Override
            public void onProgress(String msg) {
                // The sensor is re-read by address. Its name is taken from the field as typed,
                // without trimming, and its last-seen timestamp is raised by one.
                sensor = Sensor.getInstance(sensorBda);
                sensor.setName(nameEditText.getText().toString());
                sensor.setAlertType(Sensor.checkAlertType(sensor));
                sensor.setLastSeenTimestamp(sensor.getLastSeenTimestamp() + 1);

                // FT2 sensors never change status. For other types, a changed min, rec or max
                // moves status 0 to 3, keeps 3 as 3, and sets any other value to 2. For example,
                // status 1 with min changed from 180 to 190 becomes 2, while unchanged thresholds
                // leave the status as it was.
                if (!sensor.getType().equals("FT2")) {
                    if (minThreshold != originalMinThreshold
                            || recThreshold != originalRecThreshold
                            || maxThreshold != originalMaxThreshold) {
                        if (sensor.getStatus() == 0) {
                            sensor.setStatus(3);
                        } else{
                            if (sensor.getStatus() == 3) {
                                sensor.setStatus(3);
                            } else {
                                sensor.setStatus(2);
                            }
                        }
                    }

                }

                // If the sensor save fails or there is no connection, the sensor is queued for
                // repost, a repost check is triggered, and success is still shown before
                // finishing.
                DocumentHelper.saveSensorDocument(sensor, false, new DocumentHelper.ResultCallback() {
                    @Override
                    public void onError(String msg) {
                        CacheMemoryHelper.storeSensorRepost(sensor);
                        DocumentHelper.checkRepostData();
                        ToastHelper.showToast(SpareTireSettingActivity.this, getString(R.string.lbl_save_success), false);
                        finish();
                    }

                    // An unauthorized reply ends the session the same way as onRetry: Bluetooth,
                    // GPS and location are stopped before logout.
                    @Override
                    public void onUnauthorized() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogManager.dismissLoadingDialog();

                                BleUtils.reset();
                                MileageHelper.stopGps();
                                LocationHelper.stopLocationUpdates();

                                logout();
                            }
                        });
                    }

                    @Override
                    public void onNoInternetConnection() {
                        CacheMemoryHelper.storeSensorRepost(sensor);
                        DocumentHelper.checkRepostData();
                        ToastHelper.showToast(SpareTireSettingActivity.this, getString(R.string.lbl_save_success), false);
                        finish();
                    }

                    // On success the vehicle list is reloaded before the success toast is shown
                    // and the activity finishes.
                    @Override
                    public void onSuccess() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DocumentHelper.getInCarList(new DocumentHelper.DoneCallback() {
                                    @Override
                                    public void onDone() {
                                        ToastHelper.showToast(SpareTireSettingActivity.this, getString(R.string.lbl_save_success), false);
                                        finish();
                                    }
                                });
                            }
                        });


                    }
                });
            }

            @Override
            public void onNoInternetConnection() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogManager.showInfoWarningDialog(SpareTireSettingActivity.this, SpareTireSettingActivity.this.getString(R.string.lbl_dialog_warning), getString(R.string.lbl_no_internet_connection_unable_to_save), null);
                    }
                });
            }

            // Uses the same logout sequence as the install path, run on whichever activity is
            // current.
            @Override
            public void onRetry() {
                if (FoboApplication.instance.getCurrentActivity() != null) {
                    FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogManager.dismissLoadingDialog();

                            BleUtils.reset();
                            MileageHelper.stopGps();
                            LocationHelper.stopLocationUpdates();

                            ((FoboBaseActivity) FoboApplication.instance.getCurrentActivity()).logout();
                        }
                    });
                }
            }
        });

    }

    /**
     * Reads the extras, fills the form from the vehicle or from the defaults, and wires the
     * threshold picker. The vehicle is looked up once here; the threshold click handler reads its
     * type.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spare_tire_setting);
        // false asks for light status-bar icons.
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);

        Toolbar toolbarTop = findViewById(R.id.toolbar_top);
        setSupportActionBar(toolbarTop);
        TextView toolbarTitle = toolbarTop.findViewById(R.id.toolbar_title);
        ImageButton btnBack = toolbarTop.findViewById(R.id.btn_back);
        ImageButton btnSave = toolbarTop.findViewById(R.id.btn_save);
        btnBack.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        if (getSupportActionBar() != null) {
            // The title is shown in the toolbar's own TextView, so the action bar title is
            // blanked.
            getSupportActionBar().setTitle("");
        }

        LinearLayout thresholdLayout = findViewById(R.id.threshold_layout);
        TextView minVal = findViewById(R.id.min_val);
        TextView recVal = findViewById(R.id.rec_val);
        TextView maxVal = findViewById(R.id.max_val);
        TextView sensorBdaText = findViewById(R.id.sensor_bda);
        nameEditText = findViewById(R.id.et_name);


        // Without extras the defaults stay: inCarId empty and isNew false. sensorBda is read only
        // when isNew is false.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            Log.e("SpareTireSettingAct", "bundle is null");
        } else {
            inCarId = bundle.getString("inCarId");
            isNew = bundle.getBoolean("isNew");
            if (!isNew) {
                sensorBda = bundle.getString("sensorBda");
            }
        }
        InCar inCar = InCar.getInstance(inCarId);
        // The vehicle type cached here feeds LengthLimits.computeLimits when settings are saved.
        inCarType = inCar.getIncarType();

        if (!isNew) {
            toolbarTitle.setText(getString(R.string.lbl_spare_tire_update));
            sensorBdaText.setVisibility(View.VISIBLE);
            sensorBdaText.setText(sensorBda);
            sensor = Sensor.getInstance(sensorBda);
            nameEditText.setText(sensor.getName());
            // The stored entry is copied into a fresh map, and its thresholds are cast to Integer,
            // so they must be stored as Integer. An empty entry keeps the defaults 180, 200 and
            // 250 and leaves the originals at 0, so any later save counts as a threshold change.
            Map pressuresMap = (Map) inCar.getPressureSettings().get("spareTires");
            Map pressuresMap1 = new HashMap();
            pressuresMap1.putAll((Map) pressuresMap.get(sensorBda));
            if (pressuresMap1.size() > 0) {

                setThresholdText((Integer) pressuresMap1.get("min"), minVal);
                setThresholdText((Integer) pressuresMap1.get("rec"), recVal);
                setThresholdText((Integer) pressuresMap1.get("max"), maxVal);
                originalMinThreshold = (Integer) pressuresMap1.get("min");
                originalRecThreshold = (Integer) pressuresMap1.get("rec");
                originalMaxThreshold = (Integer) pressuresMap1.get("max");

                minThreshold = (Integer) pressuresMap1.get("min");
                recThreshold = (Integer) pressuresMap1.get("rec");
                maxThreshold = (Integer) pressuresMap1.get("max");
            }
        } else {
            // A new sensor shows the default thresholds and hides the address row.
            toolbarTitle.setText(getString(R.string.lbl_spare_tire_setup));
            sensorBdaText.setVisibility(View.GONE);

            setThresholdText(minThreshold, minVal);
            setThresholdText(recThreshold, recVal);
            setThresholdText(maxThreshold, maxVal);
        }

        // The picker opens with the current working thresholds. When it returns, it replaces all
        // three and refreshes their text, and those values are then used on save.
        thresholdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.showPressurePickerDialog(SpareTireSettingActivity.this, minThreshold, recThreshold, maxThreshold, inCar.getIncarType(), new PressurePickerDialog.OnPressureSetListener() {
                    @Override
                    public void onPressureSet(int min, int rec, int max) {
                        minThreshold = min;
                        recThreshold = rec;
                        maxThreshold = max;

                        setThresholdText(minThreshold, minVal);
                        setThresholdText(recThreshold, recVal);
                        setThresholdText(maxThreshold, maxVal);
                    }
                });
            }
        });
    }

    /**
     * Back leaves without saving, Save runs saveSetting, and other views are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.btn_save:
                saveSetting();
                break;
            default:
                break;
        }
    }
}
