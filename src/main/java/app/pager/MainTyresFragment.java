/*
 * Shows the live state of one car's four tyre sensors and runs the tyre-rotation workflow.
 * Lifecycle calls load the car for the static inCarId, paint its battery icon and recommended
 * pressures, then rebuild sensorsByPosition and each tyre panel through refreshSensors or
 * reloadSensors and updateSensorViews, which hands colours and sounds to refreshAlert. A handler
 * task posted in onResume re-runs refreshLastSeen every 5 seconds until onPause removes it.
 * Rotation loops through checkRotateInCarSensor, startRotateInCarSensor and rotateSensor, whose
 * closing dialog calls checkRotateInCarSensor again. Most state is static, so the static drawing
 * methods need rootView and inCarId set by the latest lifecycle call.
 */
package app.pager;

import app.dialog.OffRoadModeDialog;
import app.dialog.PressureSettingsDialog;

import app.document.ApiClient;
import app.document.BleUtils;
import app.document.CacheMemoryHelper;
import app.document.CrashReporter;
import app.document.DialogManager;
import app.document.GaugePressureHelper;
import app.document.InstallationHelper;
import app.document.LocationHelper;
import app.document.MileageHelper;
import app.document.AlertUtils;
import app.document.DocumentHelper;
import app.document.SoundPlayer;
import app.document.ToastHelper;
import app.document.UnitConverter;
import app.document.ValueScaler;
import app.document.VibrationHelper;

import com.google.android.material.color.MaterialColors;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.activities.FoboBaseActivity;
import my.com.valletra.fobotire2.activities.NewSensorActivity;
import my.com.valletra.fobotire2.activities.SensorInfoActivity;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;

/**
 * The fragment is itself the click and long-click listener for its tyre panels, car icon and two
 * buttons, so onClick and onLongClick tell the views apart by switching on the view id.
 */
public class MainTyresFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Static, so every instance shares it. onCreate and onResume set it from the fragment's
     * arguments.
     */
    static String inCarId = "";
    /**
     * Pressure unit label from UnitConverter, re-read by refreshInCar and refreshRecPressure and
     * inserted after the recommended front and rear values.
     */
    private static String pressureUnit;

    /**
     * Localized temperature unit label picked from the TEMP_UNIT preference in refreshInCar;
     * updateSensorViews writes it next to each reading, so it stays null until refreshInCar has
     * reached its car branch at least once.
     */
    private static String tempUnit;
    private DecimalFormat oneDecimalFormat = new DecimalFormat("0.0");
    /**
     * One handler shared by every instance; onResume posts refreshTask on it and onPause removes
     * it again, so both calls have to go through this same object.
     */
    private static final Handler handler = new Handler();
    /**
     * Static so that onPause of any instance can remove the task posted by onResume;
     * LastSeenRefreshTask re-posts whatever this field holds, and onPause clears it after removing
     * the pending callbacks.
     */
    private static MainTyresFragment.LastSeenRefreshTask refreshTask;
    /**
     * Per-instance guard so repeated onResume calls post the refresh task only once; onPause sets
     * it back to false so the next resume schedules again.
     */
    private boolean refreshScheduled;
    /**
     * Static and replaced by each onCreateView and onResume. The static drawing methods need it to
     * be set already.
     */
    private static View rootView;
    private ImageButton helpButton;
    private ImageButton pressureSettingsButton;
    /**
     * Battery icon of the car unit itself, chosen in refreshInCar from the car's battery value and
     * how long ago the car was scanned.
     */
    private ImageView batteryIcon;
    /**
     * The label and value views are shown and hidden together by updatePressureSettingVisibility.
     */
    private TextView pressureSettingLabel;
    private TextView pressureSettingValue;

    /**
     * Static car record, replaced from InCar.getInstance(inCarId) by refreshInCar, reloadSensors,
     * refreshRecPressure, refreshSensors, rotateSensor and the mode-change callback. It starts as
     * an empty InCar and takes whatever getInstance returns, including null.
     */
    static InCar inCar = new InCar();
    /**
     * Tyre position 1 to 4 (FR, RR, RL, FL, going by the long-press mapping) to its Sensor.
     * refreshSensors and reloadSensors rebuild it by clearing and refilling; the rotation logic,
     * getSensorStatusCode, resetActiveSensorViews and updateReferencePressureVisibility read it,
     * and the sensor action dialog receives the map itself.
     */
    static final HashMap<Integer, Sensor> sensorsByPosition = new HashMap<>();

    /**
     * Whole panel for each tyre; onCreateView registers the fragment as click and long-click
     * listener on all four.
     */
    private RelativeLayout frontRightLayout;
    private RelativeLayout rearRightLayout;
    private RelativeLayout rearLeftLayout;
    private RelativeLayout frontLeftLayout;

    /**
     * Per-tyre views cached at inflate time; the static drawing methods do not use these fields
     * and instead look up the same views again by id name through rootView.
     */
    private TextView frontRightPressure;
    private TextView frontRightReferencePressure;
    private TextView frontRightTemp;
    private TextView frontRightLastSeen;

    private TextView rearRightPressure;
    private TextView rearRightReferencePressure;
    private TextView rearRightTemp;
    private TextView rearRightLastSeen;

    private TextView rearLeftPressure;
    private TextView rearLeftReferencePressure;
    private TextView rearLeftTemp;
    private TextView rearLeftLastSeen;

    private TextView frontLeftPressure;
    private TextView frontLeftReferencePressure;
    private TextView frontLeftTemp;
    private TextView frontLeftLastSeen;

    /**
     * Reloads the car for inCarId and repaints the whole screen: unit labels, car battery icon,
     * recommended pressures, all tyre panels and both visibility toggles. When the id is no longer
     * in the car list it logs and asks NewSensorActivity to refresh the list instead. It writes
     * batteryIcon and calls getString, so onCreateView must have run and the fragment must be
     * attached.
     */
    private void refreshInCar() {
        if (InCar.getIncarList().containsKey(inCarId)) {
            inCar = InCar.getInstance(inCarId);
            // A car without a bda value is treated as not loaded, and the screen is left as it
            // was.
            if (inCar != null && inCar.getBda() != null) {

                pressureUnit = UnitConverter.getPressureUnit();

                // Any stored value other than celsius, including an unknown one, selects the
                // Fahrenheit label.
                if (FoboApplication.instance.getStringPreference("TEMP_UNIT", "celsius").equals("celsius")) {
                    tempUnit = getString(R.string.tire_sensor_celsius);

                } else {
                    tempUnit = getString(R.string.tire_sensor_fahrenheit);
                }

                boolean signalError = false;

                // the car unit has not been scanned for more than an hour
                if ((new Date().getTime() / 1000) - inCar.getLastScanned() > 3600) {
                    signalError = true;
                }

                // Battery bands: 0 is missing, 3000 and above is full, 2500 and below is low, 2501
                // to 2999 is half; each non-zero band has an outdated variant when signalError is
                // set. Example: 2700 with a recent scan picks the half icon. A negative value
                // falls into the low band because it is at most 2500.
                if (inCar.getBattery() == 0) {
                    batteryIcon.setImageResource(R.drawable.ic_car_batt_missing);
                } else if (inCar.getBattery() >= 3000) {
                    if (signalError) {
                        batteryIcon.setImageResource(R.drawable.ic_car_batt_outdated);
                    } else {
                        batteryIcon.setImageResource(R.drawable.ic_car_batt_full);
                    }
                } else if (inCar.getBattery() <= 2500) {
                    if (signalError) {
                        batteryIcon.setImageResource(R.drawable.ic_car_batt_outdated_low);
                    } else {
                        batteryIcon.setImageResource(R.drawable.ic_car_batt_low);
                    }
                } else if (inCar.getBattery() > 2500 && inCar.getBattery() < 3000) {
                    if (signalError) {
                        batteryIcon.setImageResource(R.drawable.ic_car_batt_outdated_half);
                    } else {
                        batteryIcon.setImageResource(R.drawable.ic_car_batt_half);
                    }
                } else {
                    batteryIcon.setImageResource(R.drawable.ic_car_batt_missing);
                }

                // Recommended pressures are painted before the panels, and the panels are rebuilt
                // before the visibility updates, because updateReferencePressureVisibility reads
                // the sensorsByPosition that refreshSensors or reloadSensors has just refilled.
                refreshRecPressure();

                // During a rotation run reloadSensors keeps active, not yet rotated tyres in the
                // not-confirmed state; outside a run every sensor is drawn normally.
                if (NewSensorActivity.isRotating()) {
                    reloadSensors(true);
                } else {
                    refreshSensors(true);
                }
                updatePressureSettingVisibility();
                updateReferencePressureVisibility();
            }
        } else {
            Log.e("MainTyresFragment", "refreshInCar: incar no longer exist");

            // Asking NewSensorActivity to reload the car list is the recovery step every entry
            // point here takes when inCarId has disappeared.
            NewSensorActivity.refreshInCars(true);
        }
    }

    /**
     * Last-seen time per position, written by updateSensorViews for each enabled sensor and
     * emptied in onPause.
     */
    private static final HashMap<Integer, Long> lastSeenByPosition = new HashMap<>();
    /**
     * Addresses of sensors handled in the current rotation run. The car long-press clears it when
     * a run starts, rotateSensor appends to it, InstallationHelper.scanSensor receives it,
     * reloadSensors redraws only these, and its size counts toward the run's progress.
     */
    static ArrayList<String> rotatedSensors = new ArrayList<>();
    /**
     * Positions the user skipped in the current rotation run; its size plus the size of
     * rotatedSensors is the progress total that checkRotateInCarSensor compares with the number of
     * active sensors.
     */
    static ArrayList<Integer> rotatedSensorsSkipped = new ArrayList<>();
    private static DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");

    /**
     * Maps a sensor battery value to the icon suffix 100, 50 or 25 using thresholds that depend on
     * temperature; updateSensorViews appends the result to ic_batt_ or ic_batt_grey_. Types FT,
     * FT+ and P2 use three temperature bands and every other type uses six. The starting value of
     * 100 is what comes back when an exception is caught.
     */
    public static String getBatteryLevel(int val, int temperature, String type) {
        String percent = "100";

        try {
            if (type.equals("FT") || type.equals("FT+") || type.equals("P2")) {
                // Example for these types: temperature 20 falls in the middle band, where 2750 is
                // below 2900 but at least 2700, giving 50; the same 2750 at temperature 35 gives
                // 25, because the hot band needs 2800 for 50.
                if (temperature >= 30) {

                    if (val >= 3000) {
                        percent = "100";
                    } else if (val < 3000 && val >= 2800) {
                        percent = "50";
                    } else {
                        percent = "25";
                    }
                } else if (temperature <= 10) {
                    if (val >= 2800) {
                        percent = "100";
                    } else if (val < 2800 && val >= 2600) {
                        percent = "50";
                    } else {
                        percent = "25";
                    }
                } else {
                    if (val >= 2900) {
                        percent = "100";
                    } else if (val < 2900 && val >= 2700) {
                        percent = "50";
                    } else {
                        percent = "25";
                    }
                }
            } else {
                // Bands are -10 and below, -9 to 12, 13 to 35, 36 to 55, 56 to 75 and 76 up, so
                // every int temperature lands in one. In each band the 50 range ends one below the
                // 100 threshold, so no value is missed. Example: temperature 40 with value 2600 is
                // inside 2557 to 2718, giving 50.
                if (temperature <= -10) {
                    if (val >= 2273) {
                        percent = "100";
                    } else if (val <= 2272 && val >= 2269) {
                        percent = "50";
                    } else {
                        percent = "25";
                    }
                } else if (temperature <= 12 && temperature >= -9) {
                    if (val >= 2426) {
                        percent = "100";
                    } else if (val <= 2425 && val >= 2289) {
                        percent = "50";
                    } else {
                        percent = "25";
                    }
                } else if (temperature <= 35 && temperature >= 13) {
                    if (val >= 2552) {
                        percent = "100";
                    } else if (val <= 2551 && val >= 2380) {
                        percent = "50";
                    } else {
                        percent = "25";
                    }
                } else if (temperature <= 55 && temperature >= 36) {
                    if (val >= 2719) {
                        percent = "100";
                    } else if (val <= 2718 && val >= 2557) {
                        percent = "50";
                    } else {
                        percent = "25";
                    }
                } else if (temperature <= 75 && temperature >= 56) {
                    if (val >= 2816) {
                        percent = "100";
                    } else if (val <= 2815 && val >= 2668) {
                        percent = "50";
                    } else {
                        percent = "25";
                    }
                } else if (temperature >= 76) {
                    if (val >= 2877) {
                        percent = "100";
                    } else if (val <= 2876 && val >= 2746) {
                        percent = "50";
                    } else {
                        percent = "25";
                    }
                }
            }

        } catch (Exception ex) {
            // Failures are logged, and reported through CrashReporter only when an activity is
            // current; the report callbacks ignore every outcome.
            Log.e("Sensor", ex.getLocalizedMessage());
            if (FoboApplication.instance.getCurrentActivity() != null) {
                CrashReporter.reportCrash(FoboApplication.instance.getCurrentActivity(), "Sensor", "checkBatteryStatus", ex.getLocalizedMessage(), new CrashReporter.CrashLogCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {

                    }

                    @Override
                    public void onNoInternetConnection() {

                    }

                    @Override
                    public void onNotAllowToSendInternalCrashLog() {

                    }
                });
            }
        }

        return percent;
    }

    /**
     * Chooses the next step of a rotation run after the given position has been handled; 0 is
     * passed when the run starts. It counts active (status 1) sensors at positions 1 to 4, finds
     * the first active position above the given one and the last active position, then ends the
     * run, continues with startRotateInCarSensor, or reports that rotation is unavailable. Each
     * path that ends the run clears the rotating flag and restarts scanning through BleUtils.
     */
    final void checkRotateInCarSensor(int position) {
        Log.e("MainTyresFragment", "checkRotateInCarSensor: current " + position);
        int next = 0;
        int count = 0;
        int lastValidPos = 0;
        // Example: active sensors at 1, 2 and 4 with position 1 give count 3, next 2 and
        // lastValidPos 4.
        for (int i = 1; i <= 4; i++) {
            if (sensorsByPosition.get(i) != null && sensorsByPosition.get(i).getStatus() == 1) {
                count++;
                if (next == 0 && i > position) {
                    next = i;
                }
                lastValidPos = i;
            }
        }
        // Position 4 is the last slot, so reaching it ends the run whatever the counts are.
        if (position < 4) {
            // Tyres already rotated plus tyres skipped in this run.
            int skip = rotatedSensors.size() + rotatedSensorsSkipped.size();
            Log.e("MainTyresFragment", "checkRotateInCarSensor: next " + next + ", count = " + count + ", rotatedSensors.size() = " + rotatedSensors.size() + ", rotatedSensorsSkipped.size() = " + rotatedSensorsSkipped.size());
            // With nothing skipped the run ends once all active tyres but one are done. Example:
            // count 3, two rotated, none skipped gives skip 2, which meets count minus 1, so the
            // panels are redrawn and the run stops.
            if ((count > 1 && skip >= count - 1) && (rotatedSensorsSkipped == null || rotatedSensorsSkipped.size() == 0)) {

                NewSensorActivity.setRotating(false);
                BleUtils.startScan();
                refreshSensors(true);
            } else if (count > 1 && skip >= count) {

                NewSensorActivity.setRotating(false);
                BleUtils.startScan();
                refreshSensors(true);
                if (rotatedSensorsSkipped.contains(lastValidPos)) {
                    DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.rotate_dialog_1), FoboApplication.instance.getString(R.string.rotate_dialog_2), null);
                }
            } else if (count > 1 && next > 0) {

                startRotateInCarSensor(next);
            } else {

                DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.dialog_alert_title), FoboApplication.instance.getString(R.string.rotate_step_unavailable), null);

                NewSensorActivity.setRotating(false);
                BleUtils.startScan();
            }
        } else {
            NewSensorActivity.setRotating(false);
            BleUtils.startScan();
            refreshSensors(true);
            if (rotatedSensorsSkipped.contains(lastValidPos)) {
                DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.rotate_dialog_1), FoboApplication.instance.getString(R.string.rotate_dialog_2), null);
            }
        }
    }

    /**
     * Turns a last-seen Unix time in seconds into a relative label from string resources, picking
     * the coarsest unit that reaches 1: months (weeks divided by 4), weeks, days, hours, minutes,
     * then seconds, and the now label for 4 seconds or less. Example: 200,000 seconds ago is 3333
     * minutes, 55 hours, 2 days and 0 weeks, so the days text with 2 is returned. A timestamp in
     * the future gives a negative gap and falls through to now.
     */
    public static String formatLastSeen(long lastTimestamp) {
        long minutes = (new Date().getTime() / 1000 - lastTimestamp) / 60;
        long seconds = new Date().getTime() / 1000 - lastTimestamp;
        long hours = minutes / 60;
        if (hours > 0) {
            long days = hours / 24;
            if (days > 0) {
                long weeks = days / 7;
                if (weeks > 0) {
                    long months = weeks / 4;
                    if (months > 0) {
                        return String.format(FoboApplication.instance.getString(R.string.months_ago), months);
                    }
                    return String.format(FoboApplication.instance.getString(R.string.weeks_ago), weeks);
                }
                return String.format(FoboApplication.instance.getString(R.string.days_ago), days);
            }
            return String.format(FoboApplication.instance.getString(R.string.hours_ago), hours);
        }
        if (minutes < 1) {
            if (seconds <= 4) {
                return FoboApplication.instance.getString(R.string.now);
            }
            return String.format(FoboApplication.instance.getString(R.string.sec_ago), seconds);
        }
        return String.format(FoboApplication.instance.getString(R.string.mins_ago), minutes);
    }

    /**
     * Stores the car id under the inCarId argument key, which onCreate and onResume copy into the
     * static field.
     */
    public static MainTyresFragment newInstance(String bda) {
        MainTyresFragment fragment = new MainTyresFragment();
        Bundle args = new Bundle();
        args.putString("inCarId", bda);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With no arguments the previous static car id is kept, so the fragment keeps showing
     * whichever car was set last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            inCarId = getArguments().getString("inCarId");
        }

    }

    /**
     * Taps open the help text or the pressure-setting dialog, or, on a tyre panel,
     * SensorInfoActivity with the car id, the sensor address from the car's sensor map and the
     * position code. A panel whose code has no sensor in the map does nothing. If the car has
     * disappeared no action runs and the car list is refreshed.
     */
    @Override
    public void onClick(View v) {
        if (InCar.getIncarList().containsKey(inCarId)) {
            Intent intent = new Intent(FoboApplication.instance.getCurrentActivity(), SensorInfoActivity.class);
            switch (v.getId()) {
                case R.id.fl_help:

                    // Dialogs are shown through the current activity on its UI thread, so they
                    // attach to that activity rather than to the view's context.
                    FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            DialogManager.showConfirmDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.help_title), FoboApplication.instance.getString(R.string.sensor_help), FoboApplication.instance.getString(R.string.ok), null, null, null);
                        }
                    });
                    break;
                case R.id.ib_pressure_setting_click:
                    FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            showPressureSettingDialog(v.getContext());
                        }
                    });
                    break;
                case R.id.rl_sensor_fl:
                    // FL, FR, RL and RR are the keys of the car's sensor map, and the mapped value
                    // is the sensor address sent as sensorBda.
                    if (inCar.getSensors() != null && inCar.getSensors().get("FL") != null) {
                        intent.putExtra("inCarId", inCarId);
                        intent.putExtra("sensorBda", inCar.getSensors().get("FL"));
                        intent.putExtra("sensorPos", "FL");
                        startActivity(intent);
                    }
                    break;
                case R.id.rl_sensor_fr:
                    if (inCar.getSensors() != null && inCar.getSensors().get("FR") != null) {
                        intent.putExtra("inCarId", inCarId);
                        intent.putExtra("sensorBda", inCar.getSensors().get("FR"));
                        intent.putExtra("sensorPos", "FR");
                        startActivity(intent);
                    }
                    break;
                case R.id.rl_sensor_rl:
                    if (inCar.getSensors() != null && inCar.getSensors().get("RL") != null) {
                        intent.putExtra("inCarId", inCarId);
                        intent.putExtra("sensorBda", inCar.getSensors().get("RL"));
                        intent.putExtra("sensorPos", "RL");
                        startActivity(intent);
                    }
                    break;
                case R.id.rl_sensor_rr:
                    if (inCar.getSensors() != null && inCar.getSensors().get("RR") != null) {
                        intent.putExtra("inCarId", inCarId);
                        intent.putExtra("sensorBda", inCar.getSensors().get("RR"));
                        intent.putExtra("sensorPos", "RR");
                        startActivity(intent);
                    }
                    break;
            }
        } else {
            Log.e("MainTyresFragment", "onClick: incar no longer exist");

            NewSensorActivity.refreshInCars(true);
        }
    }

    /**
     * Long-pressing the car icon opens the vehicle action dialog, whose listener sends
     * pressure-setting, display-toggle and rotation requests back into this fragment.
     * Long-pressing a tyre panel opens the sensor action dialog for its numeric position unless
     * inCar.isSharee() is true. Every handled id returns true so no click follows; an unknown id
     * or a missing car returns false.
     */
    @Override
    public boolean onLongClick(View v) {
        if (InCar.getIncarList().containsKey(inCarId)) {

            switch (v.getId()) {
                case R.id.iv_car:
                    DialogManager.showVehicleActionDialog(v.getContext(), inCarId, inCar.getName(), inCar.isSharee(),
                            new PressureSettingsDialog.PressureSettingsListener() {
                                @Override
                                public void onPressureSettingClick() {
                                    Log.e("MainTyresFragment", "onPressureSettingDialog: ");
                                    FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            showPressureSettingDialog(v.getContext());
                                        }
                                    });
                                }

                                @Override
                                public void onPressureSettingToggle() {
                                    // Re-applies the SHOW_PRESSURE_SETTING preference after the
                                    // dialog toggles it.
                                    updatePressureSettingVisibility();
                                }

                                @Override
                                public void onReferencePressureToggle() {
                                    // Re-applies the REFERENCE_PRESSURE preference to the four
                                    // reference-pressure views after the dialog toggles it.
                                    updateReferencePressureVisibility();
                                }

                                @Override
                                public void onSharingClick() {
                                    // Starts a rotation run: both progress lists are emptied,
                                    // scanning stops, the rotating flag is set, active panels
                                    // switch to not-confirmed, and checkRotateInCarSensor(0) picks
                                    // the first active position.
                                    rotatedSensors.clear();
                                    rotatedSensorsSkipped.clear();
                                    BleUtils.stopScan();

                                    NewSensorActivity.setRotating(true);
                                    resetActiveSensorViews();
                                    checkRotateInCarSensor(0);
                                }

                                @Override
                                public void onClose() {

                                }

                                @Override
                                public void onDismiss() {

                                }
                            });
                    return true;
                // Panel ids map to positions FR 1, RR 2, RL 3, FL 4, matching sensorsByPosition.
                // Without a sensor at the position the dialog gets an empty type, false for the
                // signal-plus flag and status code 4 from getSensorStatusCode.
                case R.id.rl_sensor_fr:

                    Log.e("MainTyresFragment", "onLongClick: fr! " + inCar.isSharee() + " " + sensorsByPosition);
                    if (!inCar.isSharee()) {
                        if (sensorsByPosition.get(1) != null) {
                            DialogManager.showSensorActionDialog(v.getContext(), 1,
                                    Sensor.getLabel(1, true),
                                    getSensorStatusCode(1),
                                    sensorsByPosition.get(1).getType(), inCarId, sensorsByPosition, false,
                                    sensorsByPosition.get(1).isSignalPlus());
                        } else {
                            DialogManager.showSensorActionDialog(v.getContext(), 1,
                                    Sensor.getLabel(1, true),
                                    getSensorStatusCode(1), "", inCarId, sensorsByPosition, false, false);
                        }
                    }
                    return true;
                case R.id.rl_sensor_rr:

                    if (!inCar.isSharee()) {
                        if (sensorsByPosition.get(2) != null) {
                            DialogManager.showSensorActionDialog(v.getContext(), 2,
                                    Sensor.getLabel(2, true),
                                    getSensorStatusCode(2),
                                    sensorsByPosition.get(2).getType(), inCarId, sensorsByPosition, false, sensorsByPosition.get(2).isSignalPlus());
                        } else {
                            DialogManager.showSensorActionDialog(v.getContext(), 2,
                                    Sensor.getLabel(2, true),
                                    getSensorStatusCode(2), "", inCarId, sensorsByPosition, false, false);
                        }
                    }
                    return true;
                case R.id.rl_sensor_rl:

                    if (!inCar.isSharee()) {
                        if (sensorsByPosition.get(3) != null) {
                            DialogManager.showSensorActionDialog(v.getContext(), 3,
                                    Sensor.getLabel(3, true),
                                    getSensorStatusCode(3),
                                    sensorsByPosition.get(3).getType(), inCarId, sensorsByPosition, false, sensorsByPosition.get(3).isSignalPlus());
                        } else {
                            DialogManager.showSensorActionDialog(v.getContext(), 3,
                                    Sensor.getLabel(3, true),
                                    getSensorStatusCode(3), "", inCarId, sensorsByPosition, false, false);
                        }
                    }
                    return true;
                case R.id.rl_sensor_fl:

                    if (!inCar.isSharee()) {
                        if (sensorsByPosition.get(4) != null) {
                            DialogManager.showSensorActionDialog(v.getContext(), 4,
                                    Sensor.getLabel(4, true),
                                    getSensorStatusCode(4),
                                    sensorsByPosition.get(4).getType(), inCarId, sensorsByPosition, false, sensorsByPosition.get(4).isSignalPlus());
                        } else {
                            DialogManager.showSensorActionDialog(v.getContext(), 4,
                                    Sensor.getLabel(4, true),
                                    getSensorStatusCode(4), "", inCarId, sensorsByPosition, false, false);
                        }
                    }
                    return true;
            }
        } else {
            Log.e("MainTyresFragment", "onLongClick: incar no longer exist");

            NewSensorActivity.refreshInCars(true);
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored in the static field before anything else, because refreshInCar below ends in
        // static drawing methods that find views through rootView.
        rootView = inflater.inflate(R.layout.fragment_main_tyres, container, false);

        helpButton = rootView.findViewById(R.id.fl_help);
        pressureSettingsButton = rootView.findViewById(R.id.ib_pressure_setting_click);
        batteryIcon = rootView.findViewById(R.id.iv_battery);
        pressureSettingLabel = rootView.findViewById(R.id.tv_labelPressureSetting);
        pressureSettingValue = rootView.findViewById(R.id.tv_pressureSetting);

        frontRightLayout = rootView.findViewById(R.id.rl_sensor_fr);
        rearRightLayout = rootView.findViewById(R.id.rl_sensor_rr);
        rearLeftLayout = rootView.findViewById(R.id.rl_sensor_rl);
        frontLeftLayout = rootView.findViewById(R.id.rl_sensor_fl);

        frontRightPressure = rootView.findViewById(R.id.tv_pressure_fr);
        frontRightReferencePressure = rootView.findViewById(R.id.tv_refPressure_fr);
        frontRightTemp = rootView.findViewById(R.id.tv_temp_fr);
        frontRightLastSeen = rootView.findViewById(R.id.tv_lastSeen_fr);

        rearRightPressure = rootView.findViewById(R.id.tv_pressure_rr);
        rearRightReferencePressure = rootView.findViewById(R.id.tv_refPressure_rr);
        rearRightTemp = rootView.findViewById(R.id.tv_temp_rr);
        rearRightLastSeen = rootView.findViewById(R.id.tv_lastSeen_rr);

        rearLeftPressure = rootView.findViewById(R.id.tv_pressure_rl);
        rearLeftReferencePressure = rootView.findViewById(R.id.tv_refPressure_rl);
        rearLeftTemp = rootView.findViewById(R.id.tv_temp_rl);
        rearLeftLastSeen = rootView.findViewById(R.id.tv_lastSeen_rl);

        frontLeftPressure = rootView.findViewById(R.id.tv_pressure_fl);
        frontLeftReferencePressure = rootView.findViewById(R.id.tv_refPressure_fl);
        frontLeftTemp = rootView.findViewById(R.id.tv_temp_fl);
        frontLeftLastSeen = rootView.findViewById(R.id.tv_lastSeen_fl);

        // The car icon gets only a long-click listener, so a plain tap on it does nothing here.
        ImageView carIcon = rootView.findViewById(R.id.iv_car);

        frontRightLayout.setOnClickListener(this);
        frontRightLayout.setOnLongClickListener(this);
        rearRightLayout.setOnClickListener(this);
        rearRightLayout.setOnLongClickListener(this);
        rearLeftLayout.setOnClickListener(this);
        rearLeftLayout.setOnLongClickListener(this);
        frontLeftLayout.setOnClickListener(this);
        frontLeftLayout.setOnLongClickListener(this);

        carIcon.setOnLongClickListener(this);

        helpButton.setOnClickListener(this);
        pressureSettingsButton.setOnClickListener(this);

        Log.e("MainTyresFragment", "onCreateView: " + inCarId);

        // Paints the screen before the view is returned, using the views cached above.
        refreshInCar();

        return rootView;
    }

    /**
     * Repaints one tyre panel from a Sensor, building view id names from the lower-cased position
     * label and resolving them through the application's resource lookup. Status 0 shows the
     * disabled text, status 1 shows the readings or an error or undefined state, and any other
     * status shows the not-synced text. Valid non-error readings end in refreshAlert, which sets
     * colours, the alert icon and sounds. A null sensor or address is ignored.
     */
    public static void updateSensorViews(Sensor sensor) {
        if (sensor != null && sensor.getBda() != null) {
            Log.e("MainTyresFragment", "readSensor: " + sensor.getBda() + ", status = " + sensor.getStatus() + ", alertType = " + sensor.getAlertType());

            // resetSensorViews names the same views with the suffixes fr, rr, rl and fl, so the
            // lower-cased label has to be one of those for the lookups below to find the panel.
            String positionName = Sensor.getTirePositionLabel(sensor.getTirePosition()).toLowerCase();

            final RelativeLayout rlSensor = rootView.findViewById(FoboApplication.getResourceId("rl_sensor_" + positionName, "id"));
            final TextView tvNotInstalled = rootView.findViewById(FoboApplication.getResourceId("tv_notInstalled_" + positionName, "id"));
            final TextView tvRefPressure = rootView.findViewById(FoboApplication.getResourceId("tv_refPressure_" + positionName, "id"));
            final TextView tvPressure = rootView.findViewById(FoboApplication.getResourceId("tv_pressure_" + positionName, "id"));
            final TextView tvTemp = rootView.findViewById(FoboApplication.getResourceId("tv_temp_" + positionName, "id"));
            final TextView tvTempUnit = rootView.findViewById(FoboApplication.getResourceId("tv_tempUnit_" + positionName, "id"));
            final TextView tvLastSeen = rootView.findViewById(FoboApplication.getResourceId("tv_lastSeen_" + positionName, "id"));
            final ImageView ivBattery = rootView.findViewById(FoboApplication.getResourceId("iv_battery_" + positionName, "id"));
            final ImageView ivAlert = rootView.findViewById(FoboApplication.getResourceId("iv_alert_" + positionName, "id"));
            final ImageView ivPlus = rootView.findViewById(FoboApplication.getResourceId("iv_plus_" + positionName, "id"));
            final ImageView ivSignalPlus = rootView.findViewById(FoboApplication.getResourceId("iv_signal_plus_" + positionName, "id"));

            if (sensor.getStatus() == 0) {
                tvNotInstalled.setText(FoboApplication.instance.getString(R.string.disabled));
                tvNotInstalled.setVisibility(View.VISIBLE);
                tvRefPressure.setVisibility(View.INVISIBLE);
                tvPressure.setVisibility(View.INVISIBLE);
                tvTemp.setVisibility(View.INVISIBLE);
                tvTempUnit.setVisibility(View.INVISIBLE);
                tvLastSeen.setVisibility(View.INVISIBLE);
                ivBattery.setVisibility(View.INVISIBLE);
                ivAlert.setVisibility(View.INVISIBLE);
                tvNotInstalled.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
                rlSensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.appBackgroundColor, Color.BLACK));
            } else if (sensor.getStatus() == 1) {
                tvNotInstalled.setVisibility(View.INVISIBLE);
                // Honours the REFERENCE_PRESSURE preference, shown when unset.
                if (FoboApplication.instance.getBooleanPreference("REFERENCE_PRESSURE", true)) {
                    tvRefPressure.setVisibility(View.VISIBLE);
                } else {
                    tvRefPressure.setVisibility(View.INVISIBLE);
                }
                tvPressure.setVisibility(View.VISIBLE);
                tvTemp.setVisibility(View.VISIBLE);
                tvTempUnit.setVisibility(View.VISIBLE);
                tvLastSeen.setVisibility(View.VISIBLE);
                ivBattery.setVisibility(View.VISIBLE);
                ivAlert.setVisibility(View.INVISIBLE);

                // Recorded for every enabled sensor, before the checks below decide whether the
                // reading is usable.
                lastSeenByPosition.put(sensor.getTirePosition(), sensor.getLastSeenTimestamp());

                Log.e("MainTyresFragment", "readSensor: bda: " + sensor.getBda());
                Log.e("MainTyresFragment", "readSensor: temperature: " + sensor.getTemperature());
                Log.e("MainTyresFragment", "readSensor: battery: " + sensor.getBattery());
                Log.e("MainTyresFragment", "readSensor: pressure: " + sensor.getPressure());
                Log.e("MainTyresFragment", "readSensor: position: " + sensor.getTirePosition());
                Log.e("MainTyresFragment", "readSensor: alert: " + sensor.getAlertType());

                // hasValidReading rejects only pressure -1 together with a zero temperature or
                // battery; anything else goes on to the error check.
                if (hasValidReading(sensor)) {
                    // A sensor error hides every reading and shows the damage text in red; the
                    // background is the inactive red when the sensor was last seen more than 300
                    // seconds ago and the active red otherwise.
                    if (Sensor.isSensorError(sensor)) {
                        tvRefPressure.setVisibility(View.INVISIBLE);
                        tvPressure.setVisibility(View.INVISIBLE);
                        tvTemp.setVisibility(View.INVISIBLE);
                        tvTempUnit.setVisibility(View.INVISIBLE);
                        tvLastSeen.setVisibility(View.INVISIBLE);
                        ivBattery.setVisibility(View.INVISIBLE);
                        ivAlert.setVisibility(View.INVISIBLE);
                        tvNotInstalled.setVisibility(View.VISIBLE);
                        tvNotInstalled.setText(FoboApplication.instance.getString(R.string.sensor_damage));
                        tvNotInstalled.setTextColor(rootView.getResources().getColor(R.color.status_red_color));

                        if (((new Date().getTime() / 1000) - sensor.getLastSeenTimestamp()) > 300) {
                            rlSensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.status_red_inactive_bgColor, Color.BLACK));
                        } else {
                            rlSensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.status_red_active_bgColor, Color.BLACK));
                        }
                    } else {
                        String pressureText;
                        String refPressureText;
                        // Pressure below 10, including negative values, shows 0 and takes the
                        // reference from 0 at the current temperature. Undefined sensors show the
                        // undefined text in both fields. Otherwise the gauge pressure, rounded up
                        // to a whole number, is added to both the reading and the reference;
                        // example: pressure 230 with gauge pressure 0.4 becomes
                        // formatPressure(231).
                        if (sensor.getPressure() < 10) {
                            float refPressure = ValueScaler.scaleFromString("0", String.valueOf(sensor.getTemperature()));
                            pressureText = UnitConverter.formatPressure(0);
                            refPressureText = UnitConverter.formatPressureFloat(refPressure);
                        } else if (Sensor.isSensorUndefined(sensor)) {
                            pressureText = FoboApplication.instance.getString(R.string.undefined);
                            refPressureText = FoboApplication.instance.getString(R.string.undefined);
                        } else {
                            float refPressure = ValueScaler.scaleFromString(String.valueOf(sensor.getPressure()), String.valueOf(sensor.getTemperature()));
                            pressureText = UnitConverter.formatPressure(sensor.getPressure() + (int) Math.ceil(GaugePressureHelper.getGaugePressure()));
                            refPressureText = UnitConverter.formatPressureFloat(refPressure + (int) Math.ceil(GaugePressureHelper.getGaugePressure()));
                        }

                        tvRefPressure.setText(refPressureText);
                        tvPressure.setText(pressureText);
                        tvTemp.setText(UnitConverter.formatTemperature(String.valueOf(sensor.getTemperature())));
                        // tempUnit holds the label chosen by the most recent refreshInCar.
                        tvTempUnit.setText(tempUnit);

                        // grey battery icon when the sensor has not been seen for more than 5 minutes
                        ivBattery.setImageDrawable(FoboApplication.getDrawableByName(((new Date().getTime() / 1000) - sensor.getLastSeenTimestamp() > 300 ? "ic_batt_grey_" : "ic_batt_")
                                + getBatteryLevel(sensor.getBattery(), sensor.getTemperature(), sensor.getType())));

                        if (sensor.getType().equals("FT+")) {
                            ivPlus.setVisibility(View.VISIBLE);
                        } else {
                            ivPlus.setVisibility(View.INVISIBLE);
                        }

                        // The signal-plus icon follows the sensor's own flag, independent of its
                        // type.
                        if (sensor.isSignalPlus()) {
                            ivSignalPlus.setVisibility(View.VISIBLE);
                        } else {
                            ivSignalPlus.setVisibility(View.INVISIBLE);
                        }

                        // Alert colouring and sounds start from this branch only, so disabled,
                        // error and invalid panels never reach refreshAlert from this method.
                        refreshAlert(sensor);
                    }
                } else {
                    // An invalid reading keeps the panel but shows the undefined text, removes the
                    // unit with GONE and uses the unknown battery icon; tvNotInstalled stays
                    // hidden from the status-1 setup above.
                    tvRefPressure.setVisibility(View.INVISIBLE);
                    tvPressure.setText(FoboApplication.instance.getString(R.string.undefined));
                    tvPressure.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
                    tvTemp.setText(FoboApplication.instance.getString(R.string.undefined));
                    tvTemp.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
                    tvTempUnit.setVisibility(View.GONE);
                    tvLastSeen.setVisibility(View.INVISIBLE);
                    ivAlert.setVisibility(View.INVISIBLE);
                    ivBattery.setImageDrawable(FoboApplication.getDrawableByName("ic_batt_unknown"));
                    tvNotInstalled.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
                    rlSensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.appBackgroundColor, Color.BLACK));
                }
            } else {
                // Any status other than 0 or 1 gets the not-synced text with all readings hidden.
                tvNotInstalled.setText(FoboApplication.instance.getString(R.string.not_sync));
                tvNotInstalled.setVisibility(View.VISIBLE);
                tvRefPressure.setVisibility(View.INVISIBLE);
                tvPressure.setVisibility(View.INVISIBLE);
                tvTemp.setVisibility(View.INVISIBLE);
                tvTempUnit.setVisibility(View.INVISIBLE);
                tvLastSeen.setVisibility(View.INVISIBLE);
                ivBattery.setVisibility(View.INVISIBLE);
                ivAlert.setVisibility(View.INVISIBLE);
                tvNotInstalled.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
                rlSensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.appBackgroundColor, Color.BLACK));
            }
        }
    }

    /**
     * Colours one panel and sets its alert icon, and for a new unacknowledged alert plays a sound,
     * vibrates and records the alert through AlertUtils. It loads the sensor's own car through
     * sensor.getIncarId() and stops if that car or its airpair value is null, while the toast text
     * uses the static inCar. Called by updateSensorViews and every 5 seconds by refreshLastSeen,
     * so the 300-second staleness colours change even without a new reading.
     */
    private static void refreshAlert(Sensor sensor) {
        if (sensor != null && sensor.getBda() != null) {
            InCar inCar = InCar.getInstance(sensor.getIncarId());
            if (inCar != null && inCar.getAirpair() != null) {

                int position = sensor.getTirePosition();
                String positionName = Sensor.getTirePositionLabel(position).toLowerCase();

                Log.e("MainTyresFragment", "refreshAlert: " + sensor.getBda() + " @ " + positionName + ", hasAlert = " + sensor.getAlertType() + ", zeroAlert = " + inCar.isGetZeroAlert() + " " + sensor.getIncarId());

                // Alert type 4 takes the plain branch at the end, with no icon and no AlertUtils
                // handling; every other value is coloured by the chain below and then reaches the
                // first-alert and sound logic.
                int hasAlert = sensor.getAlertType();

                final RelativeLayout rlSensor = rootView.findViewById(FoboApplication.getResourceId("rl_sensor_" + positionName, "id"));
                final TextView tvNotInstalled = rootView.findViewById(FoboApplication.getResourceId("tv_notInstalled_" + positionName, "id"));
                final TextView tvRefPressure = rootView.findViewById(FoboApplication.getResourceId("tv_refPressure_" + positionName, "id"));
                final TextView tvPressure = rootView.findViewById(FoboApplication.getResourceId("tv_pressure_" + positionName, "id"));
                final TextView tvTemp = rootView.findViewById(FoboApplication.getResourceId("tv_temp_" + positionName, "id"));
                final TextView tvTempUnit = rootView.findViewById(FoboApplication.getResourceId("tv_tempUnit_" + positionName, "id"));
                final TextView tvLastSeen = rootView.findViewById(FoboApplication.getResourceId("tv_lastSeen_" + positionName, "id"));
                final ImageView ivBattery = rootView.findViewById(FoboApplication.getResourceId("iv_battery_" + positionName, "id"));
                final ImageView ivAlert = rootView.findViewById(FoboApplication.getResourceId("iv_alert_" + positionName, "id"));

                if (sensor.getStatus() == 1) {
                    Log.e("Update Sensor", "enabled status- " + sensor.getBda());

                    if (hasValidReading(sensor)) {
                        // Same red styling as the error state in updateSensorViews, so repeated
                        // calls keep the panel consistent.
                        if (Sensor.isSensorError(sensor)) {
                            Log.e("Update Sensor", "is Sensor Error - " + sensor.getBda());
                            tvNotInstalled.setTextColor(rootView.getResources().getColor(R.color.status_red_color));
                            tvTemp.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
                            tvTempUnit.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
                            ivAlert.setVisibility(View.INVISIBLE);
                            tvPressure.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));

                            // More than 300 seconds since the sensor was last seen selects the
                            // inactive red background, whatever the alert type; the same check
                            // recurs in each branch below.
                            if (((new Date().getTime() / 1000) - sensor.getLastSeenTimestamp()) > 300) {
                                rlSensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.status_red_inactive_bgColor, Color.BLACK));
                            } else {
                                rlSensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.status_red_active_bgColor, Color.BLACK));
                            }
                        } else {
                            Log.e("Update Sensor", "is Sensor not Error - " + sensor.getBda());

                            if (hasAlert != 4) {
                                // Alert type 0 shows the icon only when the car's zero-alert flag
                                // is set. In both cases a temperature of 70 or more uses the hot
                                // text colour.
                                if (hasAlert == 0) {
                                    if (inCar.isGetZeroAlert()) {
                                        ivAlert.setVisibility(View.VISIBLE);
                                        if (sensor.getTemperature() >= 70) {
                                            tvTemp.setTextColor(MaterialColors.getColor(rootView, R.attr.textColorTempHot, Color.BLACK));
                                            tvTempUnit.setTextColor(MaterialColors.getColor(FoboApplication.instance.getApplicationContext(), R.attr.textColorTempHot, Color.BLACK));
                                        } else {
                                            tvTemp.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
                                            tvTempUnit.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
                                        }

                                        if (((new Date().getTime() / 1000) - sensor.getLastSeenTimestamp()) > 300) {
                                            tvPressure.setTextColor(rootView.getResources().getColor(R.color.status_red_color));
                                            rlSensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.status_red_inactive_bgColor, Color.BLACK));
                                        } else {
                                            tvPressure.setTextColor(MaterialColors.getColor(rootView, R.attr.textColorTempHot, Color.BLACK));
                                            rlSensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.status_orange_ready_bgColor, Color.BLACK));
                                        }
                                    } else {
                                        rlSensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.appBackgroundColor, Color.BLACK));
                                        if (sensor.getTemperature() >= 70) {
                                            tvTemp.setTextColor(MaterialColors.getColor(rootView, R.attr.textColorTempHot, Color.BLACK));
                                            tvTempUnit.setTextColor(MaterialColors.getColor(rootView, R.attr.textColorTempHot, Color.BLACK));
                                        } else {
                                            tvTemp.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
                                            tvTempUnit.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
                                        }

                                        if (((new Date().getTime() / 1000) - sensor.getLastSeenTimestamp()) > 300) {
                                            tvPressure.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColorInactive, Color.BLACK));
                                            rlSensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.status_red_inactive_bgColor, Color.BLACK));
                                        } else {
                                            tvPressure.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
                                            rlSensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.appBackgroundColor, Color.BLACK));
                                        }
                                    }
                                } else if (hasAlert == 8) {
                                    Log.e("Update Sensor", "Normal- " + sensor.getBda());
                                    tvNotInstalled.setTextColor(rootView.getResources().getColor(R.color.status_red_color));
                                    ivAlert.setVisibility(View.INVISIBLE);

                                    if (((new Date().getTime() / 1000) - sensor.getLastSeenTimestamp()) > 300) {
                                        rlSensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.status_red_inactive_bgColor, Color.BLACK));
                                    } else {
                                        rlSensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.status_red_active_bgColor, Color.BLACK));
                                    }
                                } else if (hasAlert == 9) {
                                    Log.e("Update Sensor", "Normal- " + sensor.getBda());
                                    tvNotInstalled.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
                                    tvTemp.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
                                    tvTempUnit.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
                                    ivAlert.setVisibility(View.INVISIBLE);

                                    if (((new Date().getTime() / 1000) - sensor.getLastSeenTimestamp()) > 300) {
                                        tvPressure.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColorInactive, Color.BLACK));
                                        rlSensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.status_red_inactive_bgColor, Color.BLACK));
                                    } else {
                                        tvPressure.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
                                        rlSensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.appBackgroundColor, Color.BLACK));
                                    }
                                } else if (hasAlert == 10) {
                                    tvNotInstalled.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
                                    tvTemp.setTextColor(MaterialColors.getColor(rootView, R.attr.textColorTempHot, Color.BLACK));
                                    tvTempUnit.setTextColor(MaterialColors.getColor(rootView, R.attr.textColorTempHot, Color.BLACK));
                                    ivAlert.setVisibility(View.INVISIBLE);

                                    if (((new Date().getTime() / 1000) - sensor.getLastSeenTimestamp()) > 300) {
                                        tvPressure.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColorInactive, Color.BLACK));
                                        rlSensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.status_red_inactive_bgColor, Color.BLACK));
                                    } else {
                                        tvPressure.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
                                        rlSensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.appBackgroundColor, Color.BLACK));
                                    }
                                } else if (hasAlert == 1 || hasAlert == 7) {
                                    Log.e("MainTyresFragment", "refreshAlert: here 1");
                                    tvNotInstalled.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
                                    ivAlert.setVisibility(View.VISIBLE);
                                    if (sensor.getTemperature() >= 70) {
                                        tvTemp.setTextColor(MaterialColors.getColor(rootView, R.attr.textColorTempHot, Color.BLACK));
                                        tvTempUnit.setTextColor(MaterialColors.getColor(rootView, R.attr.textColorTempHot, Color.BLACK));
                                    } else {
                                        tvTemp.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
                                        tvTempUnit.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
                                    }

                                    if (((new Date().getTime() / 1000) - sensor.getLastSeenTimestamp()) > 300) {
                                        tvPressure.setTextColor(rootView.getResources().getColor(R.color.status_red_color));
                                        rlSensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.status_red_inactive_bgColor, Color.BLACK));
                                    } else {
                                        tvPressure.setTextColor(MaterialColors.getColor(rootView, R.attr.textColorTempHot, Color.BLACK));
                                        rlSensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.status_orange_ready_bgColor, Color.BLACK));
                                    }
                                } else if (hasAlert == 2 || hasAlert == 6) {
                                    tvNotInstalled.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
                                    ivAlert.setVisibility(View.VISIBLE);
                                    if (sensor.getTemperature() >= 70) {
                                        tvTemp.setTextColor(MaterialColors.getColor(rootView, R.attr.textColorTempWarning, Color.BLACK));
                                        tvTempUnit.setTextColor(MaterialColors.getColor(rootView, R.attr.textColorTempWarning, Color.BLACK));
                                    } else {
                                        tvTemp.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
                                        tvTempUnit.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
                                    }

                                    if (((new Date().getTime() / 1000) - sensor.getLastSeenTimestamp()) > 300) {
                                        tvPressure.setTextColor(rootView.getResources().getColor(R.color.status_red_color));
                                        rlSensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.status_red_inactive_bgColor, Color.BLACK));
                                    } else {
                                        tvPressure.setTextColor(MaterialColors.getColor(rootView, R.attr.textColorTempWarning, Color.BLACK));
                                        rlSensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.status_orange_active_bgColor, Color.BLACK));
                                    }
                                } else if (hasAlert == 3 || hasAlert == 5) {
                                    Log.e("MainTyresFragment", "refreshAlert: here 2");
                                    tvNotInstalled.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
                                    ivAlert.setVisibility(View.VISIBLE);
                                    if (sensor.getTemperature() >= 70) {
                                        tvTemp.setTextColor(MaterialColors.getColor(rootView, R.attr.textColorTempCritical, Color.BLACK));
                                        tvTempUnit.setTextColor(MaterialColors.getColor(rootView, R.attr.textColorTempCritical, Color.BLACK));
                                    } else {
                                        tvTemp.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
                                        tvTempUnit.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
                                    }

                                    if (((new Date().getTime() / 1000) - sensor.getLastSeenTimestamp()) > 300) {
                                        tvPressure.setTextColor(rootView.getResources().getColor(R.color.status_red_color));
                                        rlSensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.status_red_inactive_bgColor, Color.BLACK));
                                    } else {
                                        tvPressure.setTextColor(MaterialColors.getColor(rootView, R.attr.textColorTempCritical, Color.BLACK));
                                        rlSensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.status_warning_active_bgColor, Color.BLACK));
                                    }
                                } else {
                                    tvNotInstalled.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
                                    ivAlert.setVisibility(View.VISIBLE);
                                    if (sensor.getTemperature() >= 70) {
                                        tvTemp.setTextColor(MaterialColors.getColor(rootView, R.attr.textColorTempHot, Color.BLACK));
                                        tvTempUnit.setTextColor(MaterialColors.getColor(rootView, R.attr.textColorTempHot, Color.BLACK));
                                    } else {
                                        tvTemp.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
                                        tvTempUnit.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
                                    }

                                    if (((new Date().getTime() / 1000) - sensor.getLastSeenTimestamp()) > 300) {
                                        tvPressure.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColorInactive, Color.BLACK));
                                        rlSensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.status_red_inactive_bgColor, Color.BLACK));
                                    } else {
                                        tvPressure.setTextColor(MaterialColors.getColor(rootView, R.attr.textColorTempHot, Color.BLACK));
                                        rlSensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.status_orange_ready_bgColor, Color.BLACK));
                                    }
                                }

                                // An undefined sensor overrides the alert styling chosen above:
                                // icon hidden, plain pressure colour and the inactive red
                                // background.
                                if (Sensor.isSensorUndefined(sensor)) {
                                    ivAlert.setVisibility(View.INVISIBLE);
                                    tvPressure.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
                                    rlSensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.status_red_inactive_bgColor, Color.BLACK));
                                }

                                // Sound handling runs only while AlertUtils reports "0" as the
                                // first alert for this address. If it is also unacknowledged, the
                                // toast, sound and vibration run, then the alert is acknowledged
                                // and recorded as first alert; if it is acknowledged, the
                                // notification is cancelled. With a first alert already recorded,
                                // the notification is acknowledged and cancelled.
                                if (AlertUtils.getFirstAlert(sensor.getBda()).equals("0")) {
                                    if (AlertUtils.getAcknowledged(sensor.getBda()).equals("0")) {

                                        // The toast is shown only when the car's message for this
                                        // alert type is non-empty.
                                        if (Sensor.getToastMessage(sensor.getAlertType(), MainTyresFragment.inCar) != null && !Sensor.getToastMessage(sensor.getAlertType(), MainTyresFragment.inCar).equals("")) {
                                            ToastHelper.showToast(rootView.getContext(), Sensor.getToastMessage(sensor.getAlertType(), MainTyresFragment.inCar), false);
                                        }

                                        // No sound without a notification type or when the alert
                                        // level is "0". Types min and max play spectra at level
                                        // "1" and the RINGTONE preference otherwise; battery
                                        // always plays spectra; any other type plays the ringtone.
                                        // An unrecognised ringtone name falls back to
                                        // fobo_buzzerloud, and each sound is paired with
                                        // VibrationHelper.vibrate(2).
                                        if (!AlertUtils.getNotificationType(sensor.getBda()).equals("") && !AlertUtils.getAlertLevel(sensor.getBda()).equals("0")) {

                                            if (AlertUtils.getNotificationType(sensor.getBda()).equals("min") || AlertUtils.getNotificationType(sensor.getBda()).equals("max")) {
                                                if (AlertUtils.getAlertLevel(sensor.getBda()).equals("1")) {
                                                    SoundPlayer.play(R.raw.spectra);
                                                    VibrationHelper.vibrate(2);
                                                } else {
                                                    if (FoboApplication.instance.getStringPreference("RINGTONE", "Emergency").equals("Emergency")) {
                                                        SoundPlayer.play(R.raw.fobo_emergency);
                                                        VibrationHelper.vibrate(2);
                                                    } else if (FoboApplication.instance.getStringPreference("RINGTONE", "Emergency").equals("Space")) {
                                                        SoundPlayer.play(R.raw.space);
                                                        VibrationHelper.vibrate(2);
                                                    } else if (FoboApplication.instance.getStringPreference("RINGTONE", "Emergency").equals("Spectra")) {
                                                        SoundPlayer.play(R.raw.spectra);
                                                        VibrationHelper.vibrate(2);
                                                    } else if (FoboApplication.instance.getStringPreference("RINGTONE", "Emergency").equals("Buzzer Alert")) {
                                                        SoundPlayer.play(R.raw.buzzer_alert);
                                                        VibrationHelper.vibrate(2);
                                                    } else {
                                                        SoundPlayer.play(R.raw.fobo_buzzerloud);
                                                        VibrationHelper.vibrate(2);
                                                    }
                                                }

                                            } else if (AlertUtils.getNotificationType(sensor.getBda()).equals("battery")) {
                                                SoundPlayer.play(R.raw.spectra);
                                                VibrationHelper.vibrate(2);
                                            } else {
                                                if (FoboApplication.instance.getStringPreference("RINGTONE", "Emergency").equals("Emergency")) {
                                                    SoundPlayer.play(R.raw.fobo_emergency);
                                                    VibrationHelper.vibrate(2);
                                                } else if (FoboApplication.instance.getStringPreference("RINGTONE", "Emergency").equals("Space")) {
                                                    SoundPlayer.play(R.raw.space);
                                                    VibrationHelper.vibrate(2);
                                                } else if (FoboApplication.instance.getStringPreference("RINGTONE", "Emergency").equals("Spectra")) {
                                                    SoundPlayer.play(R.raw.spectra);
                                                    VibrationHelper.vibrate(2);
                                                } else if (FoboApplication.instance.getStringPreference("RINGTONE", "Emergency").equals("Buzzer Alert")) {
                                                    SoundPlayer.play(R.raw.buzzer_alert);
                                                    VibrationHelper.vibrate(2);
                                                } else {
                                                    SoundPlayer.play(R.raw.fobo_buzzerloud);
                                                    VibrationHelper.vibrate(2);
                                                }
                                            }
                                        }

                                        AlertUtils.acknowledgeNotification(sensor.getBda());

                                        // Checked again before adding, so the address is appended
                                        // to firstAlertList only while its first alert is still
                                        // "0".
                                        if (AlertUtils.getFirstAlert(sensor.getBda()).equals("0")) {
                                            AlertUtils.firstAlertList.add(sensor.getBda());
                                            AlertUtils.updateFirstAlert(sensor.getBda());
                                        }
                                    } else {
                                        AlertUtils.cancelNotification(sensor.getBda());
                                    }
                                } else {
                                    AlertUtils.acknowledgeNotification(sensor.getBda());
                                    AlertUtils.cancelNotification(sensor.getBda());
                                }
                            } else {
                                // Alert type 4: plain colours, no icon, and the background still
                                // follows the 300-second staleness check.
                                Log.e("Update Sensor", "Normal- " + sensor.getBda());
                                tvNotInstalled.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
                                tvTemp.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
                                tvTempUnit.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
                                ivAlert.setVisibility(View.INVISIBLE);

                                if (((new Date().getTime() / 1000) - sensor.getLastSeenTimestamp()) > 300) {
                                    tvPressure.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColorInactive, Color.BLACK));
                                    rlSensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.status_red_inactive_bgColor, Color.BLACK));
                                } else {
                                    tvPressure.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
                                    rlSensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.appBackgroundColor, Color.BLACK));
                                }
                            }
                        }
                    } else {
                        // An invalid reading gets plain colours and the default background, with
                        // no alert handling.
                        Log.e("Update Sensor", "Should not display - " + sensor.getBda());
                        tvNotInstalled.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
                        tvTemp.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
                        tvTempUnit.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
                        ivAlert.setVisibility(View.INVISIBLE);
                        tvPressure.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
                        rlSensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.appBackgroundColor, Color.BLACK));
                    }
                } else {
                    // Disabled or unsynced sensors get plain colours and the default background.
                    Log.e("Update Sensor", "unenabled status- " + sensor.getBda());
                    tvNotInstalled.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
                    tvTemp.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
                    tvTempUnit.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
                    ivAlert.setVisibility(View.INVISIBLE);
                    tvPressure.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
                    rlSensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.appBackgroundColor, Color.BLACK));
                }
            }

        }
    }

    /**
     * Rotation-time counterpart of refreshSensors: rebuilds sensorsByPosition from the car's
     * sensor map and, with refreshViews true, resets every panel to not-installed, marks active
     * panels not-confirmed, then redraws only sensors already in rotatedSensors or with status 0.
     * Stops without changes if the car or its airpair value is null.
     */
    private void reloadSensors(boolean refreshViews) {
        inCar = InCar.getInstance(inCarId);
        if (inCar != null && inCar.getAirpair() != null) {
            // Cleared before the refill so a position whose sensor moved or was removed loses its
            // old entry; if two sensors report the same position, the one visited later wins.
            sensorsByPosition.clear();
            if (refreshViews) {
                resetSensorViews();
            }

            if (inCar.getSensors() != null && inCar.getSensors().size() > 0) {
                for (String sensorBda : inCar.getSensors().values()) {
                    Sensor sensor = Sensor.getInstance(sensorBda);
                    if (sensor != null && sensor.getBda() != null) {
                        sensorsByPosition.put(sensor.getTirePosition(), sensor);
                    }
                }

                if (refreshViews) {
                    // resetActiveSensorViews reads sensorsByPosition, so it must run after the map
                    // has been filled above.
                    resetActiveSensorViews();
                    for (String sensorBda : inCar.getSensors().values()) {
                        Sensor sensor = Sensor.getInstance(sensorBda);
                        if (sensor != null && sensor.getBda() != null) {
                            if (rotatedSensors.contains(sensor.getBda()) || sensor.getStatus() == 0) {
                                updateSensorViews(sensor);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Writes the recommended front and rear pressures into tv_recPressure_ft and tv_recPressure_rt
     * from the rec entries of the FT and RT maps, taken from the normal pressure settings in mode
     * 0 and from the off-road settings in any other mode. Each value goes through
     * UnitConverter.formatPressureFromString and is joined with pressureUnit by the tire_str_front
     * and tire_str_rear formats.
     */
    public static void refreshRecPressure() {
        pressureUnit = UnitConverter.getPressureUnit();
        inCar = InCar.getInstance(inCarId);
        if (inCar != null && inCar.getAirpair() != null) {
            Map<String, Object> pressureSettings = new HashMap<String, Object>();
            Log.e("MainTyresFragment", "refreshRecPressure: mode = " + inCar.getMode());
            if (inCar.getMode() == 0) {
                pressureSettings = inCar.getPressureSettings();
            } else {
                pressureSettings = inCar.getOffRoadSettings();
            }

            // Requires both FT and RT entries to be maps holding a rec value.
            if (pressureSettings != null) {

                TextView frontTire = rootView.findViewById(FoboApplication.getResourceId("tv_recPressure_ft", "id"));
                TextView rearTire = rootView.findViewById(FoboApplication.getResourceId("tv_recPressure_rt", "id"));

                String newFrontPressure = String.valueOf(((Map<String, Object>) pressureSettings.get("FT")).get("rec"));
                String newRearPressure = String.valueOf(((Map<String, Object>) pressureSettings.get("RT")).get("rec"));

                String formattedNewFront = UnitConverter.formatPressureFromString(newFrontPressure);
                String formattedNewRear = UnitConverter.formatPressureFromString(newRearPressure);

                frontTire.setText(String.format(FoboApplication.instance.getString(R.string.tire_str_front), formattedNewFront, pressureUnit));
                rearTire.setText(String.format(FoboApplication.instance.getString(R.string.tire_str_rear), formattedNewRear, pressureUnit));
            }
        }
    }

    /**
     * Reloads the car and rebuilds sensorsByPosition from its sensor map. With refreshViews true
     * it first resets all four panels to not-installed and then draws each sensor, so positions
     * without a sensor stay not-installed; with false only the map is rebuilt, as rotateSensor
     * does before drawing the rotated sensor itself. Nothing changes if the car or its airpair
     * value is null.
     */
    public static void refreshSensors(boolean refreshViews) {
        inCar = InCar.getInstance(inCarId);

        if (inCar != null && inCar.getAirpair() != null) {
            sensorsByPosition.clear();
            if (refreshViews) {
                resetSensorViews();
            }
            if (inCar.getSensors() != null && inCar.getSensors().size() > 0) {
                for (String sensorBda : inCar.getSensors().values()) {
                    Sensor sensor = Sensor.getInstance(sensorBda);
                    if (sensor != null && sensor.getBda() != null) {
                        sensorsByPosition.put(sensor.getTirePosition(), sensor);
                        if (refreshViews) {
                            updateSensorViews(sensor);
                        }
                    }
                }

            }
        }
    }

    /**
     * Called every 5 seconds by LastSeenRefreshTask: rewrites each sensor's last-seen text with
     * formatLastSeen and re-applies refreshAlert so colours follow the 300-second limit. It uses
     * the static inCar as last loaded and does not reload it; a sensor whose label view cannot be
     * found still gets refreshAlert.
     */
    private void refreshLastSeen() {
        if (inCar != null && inCar.getBda() != null) {
            if (inCar.getSensors() != null && inCar.getSensors().size() > 0) {
                for (String sensorBda : inCar.getSensors().values()) {
                    Sensor sensor = Sensor.getInstance(sensorBda);
                    if (sensor != null && sensor.getBda() != null) {
                        String positionName = Sensor.getTirePositionLabel(sensor.getTirePosition()).toLowerCase();
                        final TextView tvLastSeen = rootView.findViewById(FoboApplication.getResourceId("tv_lastSeen_" + positionName, "id"));
                        if (tvLastSeen != null) {
                            tvLastSeen.setText(formatLastSeen(sensor.getLastSeenTimestamp()));
                        }

                        refreshAlert(sensor);
                    }
                }

            }
        }
    }

    /**
     * Puts every position holding an active (status 1) sensor into the not-confirmed state with
     * all readings and icons hidden; used when a rotation run starts and inside reloadSensors, so
     * active tyres not yet rotated look pending. Disabled and empty positions are left unchanged.
     */
    public static void resetActiveSensorViews() {
        Log.e("MainTyresFragment", "resetActiveSensorViews: ");

        for (int position = 1; position <= 4; position++) {
            if (sensorsByPosition.get(position) != null && sensorsByPosition.get(position).getStatus() == 1) {

                String positionName = Sensor.getTirePositionLabel(position).toLowerCase();

                final RelativeLayout rlSensor = rootView.findViewById(FoboApplication.getResourceId("rl_sensor_" + positionName, "id"));
                final TextView tvNotInstalled = rootView.findViewById(FoboApplication.getResourceId("tv_notInstalled_" + positionName, "id"));
                final TextView tvRefPressure = rootView.findViewById(FoboApplication.getResourceId("tv_refPressure_" + positionName, "id"));
                final TextView tvPressure = rootView.findViewById(FoboApplication.getResourceId("tv_pressure_" + positionName, "id"));
                final TextView tvTemp = rootView.findViewById(FoboApplication.getResourceId("tv_temp_" + positionName, "id"));
                final TextView tvTempUnit = rootView.findViewById(FoboApplication.getResourceId("tv_tempUnit_" + positionName, "id"));
                final TextView tvLastSeen = rootView.findViewById(FoboApplication.getResourceId("tv_lastSeen_" + positionName, "id"));
                final ImageView ivBattery = rootView.findViewById(FoboApplication.getResourceId("iv_battery_" + positionName, "id"));
                final ImageView ivAlert = rootView.findViewById(FoboApplication.getResourceId("iv_alert_" + positionName, "id"));
                final ImageView ivPlus = rootView.findViewById(FoboApplication.getResourceId("iv_plus_" + positionName, "id"));
                final ImageView ivSignalPlus = rootView.findViewById(FoboApplication.getResourceId("iv_signal_plus_" + positionName, "id"));

                tvNotInstalled.setText(FoboApplication.instance.getString(R.string.not_confirmed));
                tvNotInstalled.setVisibility(View.VISIBLE);
                tvRefPressure.setVisibility(View.INVISIBLE);
                tvPressure.setVisibility(View.INVISIBLE);
                tvTemp.setVisibility(View.INVISIBLE);
                tvTempUnit.setVisibility(View.INVISIBLE);
                tvLastSeen.setVisibility(View.INVISIBLE);
                ivBattery.setVisibility(View.INVISIBLE);
                ivAlert.setVisibility(View.INVISIBLE);
                ivPlus.setVisibility(View.INVISIBLE);
                ivSignalPlus.setVisibility(View.INVISIBLE);
                rlSensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.appBackgroundColor, Color.BLACK));
            }
        }
    }

    /**
     * Puts all four panels into the not-installed state with every reading and icon hidden and
     * default colours; refreshSensors and reloadSensors call it before drawing, so a position
     * without a sensor stays in this state.
     */
    public static void resetSensorViews() {
        Log.e("MainTyresFragment", "resetSensorViews: ");
        String[] positions = {
                "fr",
                "rr",
                "rl",
                "fl"
        };
        for (String positionName : positions) {
            final RelativeLayout rlSensor = rootView.findViewById(FoboApplication.getResourceId("rl_sensor_" + positionName, "id"));
            final TextView tvNotInstalled = rootView.findViewById(FoboApplication.getResourceId("tv_notInstalled_" + positionName, "id"));
            final TextView tvRefPressure = rootView.findViewById(FoboApplication.getResourceId("tv_refPressure_" + positionName, "id"));
            final TextView tvPressure = rootView.findViewById(FoboApplication.getResourceId("tv_pressure_" + positionName, "id"));
            final TextView tvTemp = rootView.findViewById(FoboApplication.getResourceId("tv_temp_" + positionName, "id"));
            final TextView tvTempUnit = rootView.findViewById(FoboApplication.getResourceId("tv_tempUnit_" + positionName, "id"));
            final TextView tvLastSeen = rootView.findViewById(FoboApplication.getResourceId("tv_lastSeen_" + positionName, "id"));
            final ImageView ivBattery = rootView.findViewById(FoboApplication.getResourceId("iv_battery_" + positionName, "id"));
            final ImageView ivAlert = rootView.findViewById(FoboApplication.getResourceId("iv_alert_" + positionName, "id"));
            final ImageView ivPlus = rootView.findViewById(FoboApplication.getResourceId("iv_plus_" + positionName, "id"));
            final ImageView ivSignalPlus = rootView.findViewById(FoboApplication.getResourceId("iv_signal_plus_" + positionName, "id"));

            tvNotInstalled.setText(FoboApplication.instance.getString(R.string.not_installed));
            tvNotInstalled.setVisibility(View.VISIBLE);
            tvRefPressure.setVisibility(View.INVISIBLE);
            tvPressure.setVisibility(View.INVISIBLE);
            tvTemp.setVisibility(View.INVISIBLE);
            tvTempUnit.setVisibility(View.INVISIBLE);
            tvLastSeen.setVisibility(View.INVISIBLE);
            ivBattery.setVisibility(View.INVISIBLE);
            ivAlert.setVisibility(View.INVISIBLE);
            ivPlus.setVisibility(View.INVISIBLE);
            ivSignalPlus.setVisibility(View.INVISIBLE);

            tvNotInstalled.setTextColor(MaterialColors.getColor(rootView, R.attr.titleColor, Color.BLACK));
            rlSensor.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.appBackgroundColor, Color.BLACK));
        }
    }

    /**
     * Once ApiClient.checkServerVersion reports compatibility, saves the move of sensor bda from
     * position (where the scan found it) to newPosition. The same position is only recorded as
     * rotated. Otherwise DocumentHelper.rotateSensorDocument runs; success reposts pending data,
     * reloads the car list, waits 1.5 seconds, recomputes alert types, redraws and shows the
     * dialog whose OK continues with checkRotateInCarSensor(newPosition). Errors, no connection
     * and a missing sensor end the run with rotate_failed; unauthorized logs out; an incompatible
     * server ends the run when its dialog is dismissed.
     */
    final void rotateSensor(final String bda, final int position, final int newPosition, Sensor sensor) {
        ApiClient.checkServerVersion(FoboApplication.instance.getCurrentActivity(), new ApiClient.VersionCallback() {
            @Override
            public void onResult(boolean isCompatible) {
                if (isCompatible) {
                    Log.e("saveRotateInCarSensor: ", "rotate " + bda + " from " + position + " to " + newPosition);
                    DialogManager.updateLoadingMessage(MainTyresFragment.this.getString(R.string.rotating));

                    inCar = InCar.getInstance(inCarId);
                    if (inCar != null) {
                        // The document update uses the sensor stored at the old position in
                        // sensorsByPosition, while the redraw uses the sensor object handed over
                        // by the scan.
                        if (sensorsByPosition.get(position) != null) {
                            final Sensor existingSensor = sensorsByPosition.get(position);
                            if (existingSensor != null) {

                                // Added before either branch, so a same-position result also
                                // counts toward the progress total in checkRotateInCarSensor.
                                rotatedSensors.add(bda);
                                if (position == newPosition) {
                                    Log.e("MainTyresFragment", "saveRotateInCarSensor: skip rotate with same position");
                                    refreshSensors(false);
                                    updateSensorViews(sensor);
                                    DialogManager.dismissLoadingDialog();
                                    DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), MainTyresFragment.this.getString(R.string.rotate_dialog_1), MainTyresFragment.this.getString(R.string.rotate_dialog_2), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface d, int i) {
                                            checkRotateInCarSensor(newPosition);
                                        }
                                    });

                                    // Scanning resumes while the done dialog waits; the run only
                                    // continues when its OK is pressed.
                                    BleUtils.startScan();
                                } else {
                                    Log.e("MainTyresFragment", "saveRotateInCarSensor: proceed save rotate");
                                    DocumentHelper.rotateSensorDocument(existingSensor, position, Sensor.getTirePositionLabel(position), newPosition, Sensor.getTirePositionLabel(newPosition), new DocumentHelper.ResultCallback() {
                                        @Override
                                        public void onSuccess() {

                                            // The follow-up work is run on the UI thread of the
                                            // current activity.
                                            FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    DocumentHelper.checkRepostData();
                                                    DocumentHelper.getInCarList(new DocumentHelper.DoneCallback() {
                                                        @Override
                                                        public void onDone() {
                                                            // Waits 1500 ms after the car list reload before
                                                            // recomputing alerts and redrawing.
                                                            new Handler().postDelayed(new Runnable() {

                                                                @Override
                                                                public void run() {
                                                                    DialogManager.dismissLoadingDialog();

                                                                    if (inCar.getSensors() != null && inCar.getSensors().size() > 0) {
                                                                        for (String bda : inCar.getSensors().values()) {
                                                                            Sensor updateSensor = Sensor.getInstance(bda);
                                                                            // Each sensor's alert type is recomputed with
                                                                            // Sensor.checkAlertType after the move. A changed
                                                                            // type moves last seen forward by one second, is
                                                                            // cached and saved, and a failed or offline save is
                                                                            // queued through
                                                                            // CacheMemoryHelper.storeSensorRepost.
                                                                            int currentAlert = updateSensor.getAlertType();
                                                                            int newAlert = Sensor.checkAlertType(updateSensor);
                                                                            Log.e("MainTyresFragment", "run: checkAlert after rotate, old = " + currentAlert + " vs new = " + newAlert);
                                                                            if (newAlert != currentAlert) {
                                                                                updateSensor.setAlertType(newAlert);
                                                                                updateSensor.setLastSeenTimestamp(updateSensor.getLastSeenTimestamp() + 1);
                                                                                CacheMemoryHelper.storeSensor(updateSensor);
                                                                                DocumentHelper.saveSensorDocument(updateSensor, false, new DocumentHelper.ResultCallback() {
                                                                                    @Override
                                                                                    public void onSuccess() {
                                                                                    }

                                                                                    @Override
                                                                                    public void onError(String errorMessage) {
                                                                                        CacheMemoryHelper.storeSensorRepost(updateSensor);
                                                                                    }

                                                                                    @Override
                                                                                    public void onUnauthorized() {

                                                                                    }

                                                                                    @Override
                                                                                    public void onNoInternetConnection() {
                                                                                        CacheMemoryHelper.storeSensorRepost(updateSensor);
                                                                                    }
                                                                                });
                                                                            }
                                                                        }
                                                                    }

                                                                    // Rebuilds only the map, then draws the rotated
                                                                    // sensor alone so the other active tyres keep their
                                                                    // not-confirmed state.
                                                                    refreshSensors(false);
                                                                    updateSensorViews(sensor);
                                                                    DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), MainTyresFragment.this.getString(R.string.rotate_dialog_1), MainTyresFragment.this.getString(R.string.rotate_dialog_2), new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface d, int i) {
                                                                            checkRotateInCarSensor(newPosition);
                                                                        }
                                                                    });

                                                                }
                                                            }, 1500);
                                                        }

                                                    });
                                                }

                                            });
                                            // Scanning restarts as soon as the save succeeds,
                                            // before the delayed redraw above has run.
                                            BleUtils.startScan();
                                        }

                                        @Override
                                        public void onError(String errorMessage) {
                                            Log.e("MainTyresFragment", "rotateSensorDocument: onError: ");
                                            DialogManager.dismissLoadingDialog();
                                            DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), MainTyresFragment.this.getString(R.string.rotate_failed), MainTyresFragment.this.getString(R.string.rotate_failed_msg), null);

                                            NewSensorActivity.setRotating(false);
                                            BleUtils.startScan();
                                            refreshSensors(true);
                                        }

                                        @Override
                                        public void onUnauthorized() {
                                            // A rejected session stops scanning, mileage tracking
                                            // and location updates, then logs out through the
                                            // current activity, which is cast to the app's base
                                            // activity type.
                                            Log.e("MainTyresFragment", "rotateSensorDocument: onTokenInvalid: ");
                                            if (FoboApplication.instance.getCurrentActivity() != null) {
                                                FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        DialogManager.dismissLoadingDialog();
                                                        BleUtils.stopScan();
                                                        MileageHelper.stopGps();
                                                        LocationHelper.stopLocationUpdates();
                                                        ((FoboBaseActivity) FoboApplication.instance.getCurrentActivity()).logout();
                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public void onNoInternetConnection() {
                                            Log.e("MainTyresFragment", "rotateSensorDocument: onNoInternetConnection: ");
                                            DialogManager.dismissLoadingDialog();
                                            DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), MainTyresFragment.this.getString(R.string.rotate_failed), MainTyresFragment.this.getString(R.string.rotate_failed_msg), null);

                                            NewSensorActivity.setRotating(false);
                                            BleUtils.startScan();
                                            refreshSensors(true);
                                        }
                                    });
                                }
                            } else {
                                Log.e("MainTyresFragment", "saveRotateInCarSensor: failed");
                                DialogManager.dismissLoadingDialog();
                                DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), MainTyresFragment.this.getString(R.string.rotate_failed), MainTyresFragment.this.getString(R.string.rotate_failed_msg), null);

                                NewSensorActivity.setRotating(false);
                                BleUtils.startScan();
                                refreshSensors(true);
                            }
                        } else {
                            Log.e("MainTyresFragment", "saveRotateInCarSensor: failed");
                            DialogManager.dismissLoadingDialog();
                            DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), MainTyresFragment.this.getString(R.string.rotate_failed), MainTyresFragment.this.getString(R.string.rotate_failed_msg), null);

                            NewSensorActivity.setRotating(false);
                            BleUtils.startScan();
                            refreshSensors(true);
                        }
                    } else {
                        Log.e("MainTyresFragment", "saveRotateInCarSensor: failed");
                        DialogManager.dismissLoadingDialog();
                        DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), MainTyresFragment.this.getString(R.string.rotate_failed), MainTyresFragment.this.getString(R.string.rotate_failed_msg), null);

                        NewSensorActivity.setRotating(false);
                        BleUtils.startScan();
                        refreshSensors(true);
                    }
                } else {
                    Log.e("MainTyresFragment", "saveRotateInCarSensor: failed connection");
                    DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), MainTyresFragment.this.getString(R.string.sensor_no_internet), MainTyresFragment.this.getString(R.string.rotate_failed_msg), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int i) {
                            DialogManager.dismissInfoWarningDialog();

                            NewSensorActivity.setRotating(false);
                            BleUtils.startScan();
                            refreshSensors(true);
                        }
                    });
                }
            }

        });
    }

    /**
     * Status code passed to the sensor action dialog: 4 when no sensor sits at the position, 0 and
     * 1 as they are, and 2 for status 2 or any other value. Example: status 3 reports 2.
     */
    private int getSensorStatusCode(int tirePosition) {
        if (sensorsByPosition.get(tirePosition) == null) {
            return 4;
        } else if (sensorsByPosition.get(tirePosition).getStatus() == 0) {
            return 0;
        } else if (sensorsByPosition.get(tirePosition).getStatus() == 1) {
            return 1;
        } else if (sensorsByPosition.get(tirePosition).getStatus() == 2) {
            return 2;
        } else {
            return 2;
        }
    }

    /**
     * A reading is invalid only when pressure is exactly -1 and temperature or battery is 0.
     * Example: temperature 0, battery 2900 and pressure -1 is invalid, while temperature 0 with
     * pressure 0 counts as valid and is drawn.
     */
    private static boolean hasValidReading(Sensor sensor) {
        if ((sensor.getTemperature() == 0 || sensor.getBattery() == 0) && sensor.getPressure() == -1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Uses the view fields cached in onCreateView, so it must not run before that; the preference
     * defaults to shown.
     */
    final void updatePressureSettingVisibility() {
        if (FoboApplication.instance.getBooleanPreference("SHOW_PRESSURE_SETTING", true)) {
            pressureSettingLabel.setVisibility(View.VISIBLE);
            pressureSettingValue.setVisibility(View.VISIBLE);
        } else {
            pressureSettingLabel.setVisibility(View.INVISIBLE);
            pressureSettingValue.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * For each position 1 to 4 (FR, RR, RL, FL) holding a sensor, shows the reference pressure
     * only when temperature and battery are non-zero, status is 1, alert type is not 8, pressure
     * is not -1 and the REFERENCE_PRESSURE preference is on. Positions without a sensor keep their
     * current visibility. A zero temperature hides the reference here even though hasValidReading
     * accepts it when pressure is not -1.
     */
    final void updateReferencePressureVisibility() {
        int position = 1;
        if (sensorsByPosition.get(position) != null) {
            if ((sensorsByPosition.get(position).getTemperature() != 0 && sensorsByPosition.get(position).getBattery() != 0) && sensorsByPosition.get(position).getStatus() == 1 && sensorsByPosition.get(position).getAlertType() != 8 && sensorsByPosition.get(position).getPressure() != -1) {
                if (FoboApplication.instance.getBooleanPreference("REFERENCE_PRESSURE", true)) {
                    frontRightReferencePressure.setVisibility(View.VISIBLE);
                } else {
                    frontRightReferencePressure.setVisibility(View.INVISIBLE);
                }
            } else {
                frontRightReferencePressure.setVisibility(View.INVISIBLE);
            }
        }

        position = 2;
        if (sensorsByPosition.get(position) != null) {
            if ((sensorsByPosition.get(position).getTemperature() != 0 && sensorsByPosition.get(position).getBattery() != 0) && sensorsByPosition.get(position).getStatus() == 1 && sensorsByPosition.get(position).getAlertType() != 8 && sensorsByPosition.get(position).getPressure() != -1) {
                if (FoboApplication.instance.getBooleanPreference("REFERENCE_PRESSURE", true)) {
                    rearRightReferencePressure.setVisibility(View.VISIBLE);
                } else {
                    rearRightReferencePressure.setVisibility(View.INVISIBLE);
                }
            } else {
                rearRightReferencePressure.setVisibility(View.INVISIBLE);
            }
        }

        position = 3;
        if (sensorsByPosition.get(position) != null) {
            if ((sensorsByPosition.get(position).getTemperature() != 0 && sensorsByPosition.get(position).getBattery() != 0) && sensorsByPosition.get(position).getStatus() == 1 && sensorsByPosition.get(position).getAlertType() != 8 && sensorsByPosition.get(position).getPressure() != -1) {
                if (FoboApplication.instance.getBooleanPreference("REFERENCE_PRESSURE", true)) {
                    rearLeftReferencePressure.setVisibility(View.VISIBLE);
                } else {
                    rearLeftReferencePressure.setVisibility(View.INVISIBLE);
                }
            } else {
                rearLeftReferencePressure.setVisibility(View.INVISIBLE);
            }
        }

        position = 4;
        if (sensorsByPosition.get(position) != null) {
            if ((sensorsByPosition.get(position).getTemperature() != 0 && sensorsByPosition.get(position).getBattery() != 0) && sensorsByPosition.get(position).getStatus() == 1 && sensorsByPosition.get(position).getAlertType() != 8 && sensorsByPosition.get(position).getPressure() != -1) {
                if (FoboApplication.instance.getBooleanPreference("REFERENCE_PRESSURE", true)) {
                    frontLeftReferencePressure.setVisibility(View.VISIBLE);
                } else {
                    frontLeftReferencePressure.setVisibility(View.INVISIBLE);
                }
            } else {
                frontLeftReferencePressure.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Opens the pressure-setting dialog for the current car. On a mode change every sensor's alert
     * type is recomputed, a changed one gets the current time as last seen and is cached, every
     * sensor panel is redrawn, and the recommended pressures are repainted from the now active
     * settings. A missing car refreshes the car list instead.
     */
    final void showPressureSettingDialog(Context context) {
        if (InCar.getIncarList().containsKey(inCarId)) {
            DialogManager.showPressureSettingDialog(context, inCarId, new OffRoadModeDialog.ModeChangeListener() {
                @Override
                public void onModeChanged(boolean playSound) {

                    inCar = InCar.getInstance(inCarId);
                    if (inCar != null && inCar.getSensors() != null && inCar.getSensors().size() > 0) {
                        for (String bda : inCar.getSensors().values()) {
                            Sensor updateSensor = Sensor.getInstance(bda);
                            if (updateSensor != null) {
                                int currentAlert = updateSensor.getAlertType();
                                int newAlert = Sensor.checkAlertType(updateSensor);
                                if (newAlert != currentAlert) {
                                    Log.e("MainTyresFragment", "onUpdate: " + bda + " sensorAlert " + currentAlert + " vs " + updateSensor.getAlertType());
                                    updateSensor.setAlertType(newAlert);
                                    // Setting last seen to now makes refreshAlert pick the active
                                    // rather than the inactive colours for the changed alert,
                                    // since the 300-second check sees a fresh time.
                                    updateSensor.setLastSeenTimestamp(new Date().getTime() / 1000);
                                    CacheMemoryHelper.storeSensor(updateSensor);
                                }
                                updateSensorViews(updateSensor);
                            }
                        }
                    }
                    refreshRecPressure();
                }
            });
        } else {
            Log.e("MainTyresFragment", "showPressureSettingDialog: incar no longer exist");

            NewSensorActivity.refreshInCars(true);
        }
    }

    /**
     * Asks the user to handle the given tyre position. OK shows a loading dialog and calls
     * InstallationHelper.scanSensor; a found sensor goes to rotateSensor with the position it was
     * found at, progress updates the loading dialog, and a failure offers retry, which restarts
     * this method, or skip. Skipping at either prompt adds the position to rotatedSensorsSkipped
     * and lets checkRotateInCarSensor pick the next one.
     */
    final void startRotateInCarSensor(int position) {
        Log.e("MainTyresFragment", "startRotateInCarSensor: pos = " + position);
        FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                DialogManager.showConfirmDialog(FoboApplication.instance.getCurrentActivity(),
                        String.format(FoboApplication.instance.getString(R.string.rotate_title), Sensor.getTirePositionLabel(position)),
                        String.format(FoboApplication.instance.getString(R.string.rotate_step), Sensor.getLabel(position, true)),
                        FoboApplication.instance.getString(R.string.ok), FoboApplication.instance.getString(R.string.skip_title),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int i) {
                                DialogManager.showLoadingDialog(FoboApplication.instance.getCurrentActivity(), String.format(FoboApplication.instance.getString(R.string.rotating_tire), Sensor.getTirePositionLabel(position)), MainTyresFragment.this.getString(R.string.scanning));
                                // The current rotatedSensors list is handed to the scan together
                                // with the static inCar and the target position.
                                InstallationHelper.scanSensor(FoboApplication.instance.getCurrentActivity(), inCar, position, rotatedSensors, new InstallationHelper.SensorCallback() {
                                    @Override
                                    public void onSensorFound(String newBda, int oldPos, Sensor sensor) {
                                        rotateSensor(newBda, oldPos, position, sensor);
                                    }
                                }, new InstallationHelper.ProgressListener() {
                                    @Override
                                    public void onProgress(int curr, int total) {
                                        DialogManager.updateLoadingProgress(curr, total);
                                    }
                                }, new InstallationHelper.ResultCallback() {
                                    @Override
                                    public void onResult(String message, String rssi, String bda, String tag, String btn1, String btn2) {
                                        Log.e("MainTyresFragment", "startRotateInCarSensor: onFailed: bda = " + bda + ", errorMessage = " + message);
                                        DialogManager.dismissLoadingDialog();
                                        // Scanning is restarted on every failed scan, before the
                                        // retry or skip choice is made.
                                        BleUtils.startScan();

                                        // A non-empty btn1 from the scan result becomes the dialog
                                        // title; otherwise the rotate title for this position is
                                        // used.
                                        if (btn1 != null && !btn1.isEmpty()) {
                                            DialogManager.showConfirmDialog(FoboApplication.instance.getCurrentActivity(),
                                                    btn1,
                                                    message,
                                                    FoboApplication.instance.getString(R.string.retry), FoboApplication.instance.getString(R.string.skip_title),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface d, int i) {
                                                            startRotateInCarSensor(position);
                                                        }
                                                    },
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface d, int i) {
                                                            rotatedSensorsSkipped.add(position);
                                                            checkRotateInCarSensor(position);
                                                        }
                                                    });
                                        } else {
                                            DialogManager.showConfirmDialog(FoboApplication.instance.getCurrentActivity(),
                                                    String.format(FoboApplication.instance.getString(R.string.rotate_title), Sensor.getTirePositionLabel(position)),
                                                    message,
                                                    FoboApplication.instance.getString(R.string.retry), FoboApplication.instance.getString(R.string.skip_title),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface d, int i) {
                                                            startRotateInCarSensor(position);
                                                        }
                                                    },
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface d, int i) {
                                                            rotatedSensorsSkipped.add(position);
                                                            checkRotateInCarSensor(position);
                                                        }
                                                    });
                                        }
                                    }
                                });
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int i) {
                                rotatedSensorsSkipped.add(position);
                                checkRotateInCarSensor(position);
                            }
                        }
                );
            }
        });
    }

    /**
     * Leaving the screen stops the 5-second refresh, forgets last-seen times and ends any rotation
     * run, so a run never continues after the fragment is paused; refreshScheduled is cleared so
     * the next onResume schedules again.
     */
    @Override
    public void onPause() {
        if (refreshTask != null) {
            handler.removeCallbacks(refreshTask);
            refreshTask = null;
        }

        lastSeenByPosition.clear();

        NewSensorActivity.setRotating(false);
        refreshScheduled = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.e("MainTyresFragment", "onResume: ");
        // Re-reads the car id and the root view, since another instance may have replaced these
        // static values while this one was away.
        if (getArguments() != null) inCarId = getArguments().getString("inCarId");
        if (getView() != null) rootView = getView();
        if (!refreshScheduled) {
            //Schedule refresh
            if (refreshTask == null) {
                refreshTask = new MainTyresFragment.LastSeenRefreshTask();
            }
            // post runs the first refresh right away; the task then re-posts itself every 5000 ms.
            handler.post(refreshTask);
            refreshScheduled = true;
        }
        // Repaints after the refresh is scheduled, so the screen shows current data even before
        // the first task run.
        refreshInCar();

        super.onResume();
    }

    /**
     * Refreshes last-seen labels and alert styling, then reschedules itself on the static handler
     * through the static refreshTask field with a 5-second delay.
     */
    private class LastSeenRefreshTask implements Runnable {
        @Override
        public void run() {
            refreshLastSeen();
            handler.postDelayed(refreshTask, 5000);
        }
    }
}
