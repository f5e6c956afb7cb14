/*
 * Edits the settings of one vehicle, chosen by the inCarId intent extra: its name, make, model and
 * year, the zero-pressure alert, sensitivity, road or off-road mode with front and rear min,
 * recommended and max tire pressures, its profile photo, sharees, service records and current
 * mileage. The edited values live in activity fields and are checked against the InCar object and
 * against baselines by isEdited and saveSettings. A save writes them onto the InCar object and
 * raises its version. If pressures, mode or sensitivity changed, or a sync is still pending, it
 * first syncs with the repeater through InstallationHelper; it then uploads through
 * DocumentHelper. Network changes, checked against the server, decide which inputs are enabled,
 * and local broadcasts refresh the screen while it is started. Static nested classes carry upload,
 * mileage, sharee and service results back into the activity.
 */
package my.com.valletra.fobotire2.activities;

import app.dialog.AddServiceDialog;
import app.dialog.MileageDialog;
import app.dialog.PressureRangeDialog;

import app.document.ApiClient;
import app.document.BitmapUtils;
import app.document.BleUtils;
import app.document.CacheMemoryHelper;
import app.document.CrashReporter;
import app.document.DialogManager;
import app.document.DocumentHelper;
import app.document.ImageUploader;
import app.document.InstallationHelper;
import app.document.LengthLimits;
import app.document.MileageHelper;
import app.document.PermissionCheckingHelper;
import app.document.ReminderHelper;
import app.document.ToastHelper;
import app.document.UnitConverter;

import network.ConnectivityReceiver;
import com.google.android.material.color.MaterialColors;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.addisonelliott.segmentedbutton.SegmentedButton;
import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.adapters.ServiceAdapter;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;
import my.com.valletra.fobotire2.models.Service;

/**
 * Implements View.OnClickListener so one onClick handles every button by view id, and
 * ConnectivityListener so the receiver registered in onCreate can report network changes to
 * onConnectionChanged. The session-ending callbacks further down cast the current activity to
 * FoboBaseActivity and call its logout.
 */
public class NewVehicleSettingActivity extends FoboBaseActivity implements View.OnClickListener, ConnectivityReceiver.ConnectivityListener {



    /**
     * Holds one inflated row per distinct sharee name. initSharees clears and rebuilds it, and
     * SharerRemovalCallback removes single rows from it after a confirmed removal.
     */
    LinearLayout shareeContainer;
    /**
     * The vehicle being edited, fetched once in onCreate from InCar.getInstance. saveSettings
     * writes the edited values onto this same object before the repeater sync and the upload, so
     * those steps see the new values.
     */
    InCar inCar;
    /**
     * Comes from the intent extra in onCreate and keys the image preferences, the service
     * filtering and the broadcast matching. saveSettings sets it again from the id label, which
     * onCreate filled with this same value.
     */
    String inCarId = "";
    /**
     * Key of the vehicle, first read in onCreate and read again in refreshInCarView.
     * handlePickedImage passes it as the image key when a newly picked photo is uploaded.
     */
    private String inCarKey = "";
    /**
     * Read once in onCreate from the APP_TOKEN preference. When it is empty, uploadProfileImage
     * stops and shows an invalid-token warning instead of uploading.
     */
    private String appToken = "";
    /**
     * Set by the pressure range dialog callback when the chosen min, rec or max differs from the
     * current working value. Once it is true, isEdited reports a change even if the user later
     * picks the first values again.
     */
    private boolean pressureEdited = false;
    /**
     * Follows the mode switch. It is passed to the range dialog so the dialog knows whether the
     * road set or the off-road set is being edited.
     */
    private boolean offRoadMode = false;
    /**
     * Set while a photo is being requested or processed, and cleared when that flow finishes, goes
     * offline, is cancelled or returns with another request code.
     */
    private boolean photoPending = false;
    /**
     * True only after a server version check reports the server as reachable, not merely when a
     * network is up. It decides which inputs refreshInCarView enables and whether saveSettings
     * reads the text fields or keeps the stored values.
     */
    private boolean networkConnected = false;
    /**
     * Set when saveSettings starts an actual save, and cleared when the user declines the retry
     * after a version conflict.
     */
    private boolean saving = false;
    /**
     * Set when the user declines the retry after a version conflict. isEdited then keeps returning
     * true, so the next back or save press offers to save again.
     */
    private boolean retrySave = false;

    /**
     * Working front-tire min, recommended and max in kPa, shown through setPressureText. These
     * starting values stay in use only when the stored map for the active mode is null.
     */
    private int ftMin = 180;
    private int ftRec = 200;
    private int ftMax = 250;

    /**
     * Working rear-tire min, recommended and max in kPa. They follow the same rules as the
     * front-tire values above.
     */
    private int rtMin = 180;
    private int rtRec = 200;
    private int rtMax = 250;

    /**
     * Front-tire values as loaded by initPressureSettings. isEdited compares the working values
     * against these baselines.
     */
    private int savedFtMin = 0;
    private int savedFtRec = 0;
    private int savedFtMax = 0;

    /**
     * Rear-tire baselines, also set only in initPressureSettings and read only by isEdited.
     */
    private int savedRtMin = 0;
    private int savedRtRec = 0;
    private int savedRtMax = 0;

    // simpan ikut setting value (DB VALUE) utk compare
    private Map pressureSettings = new HashMap();
    /**
     * Working copies of the road and off-road maps. The mode switch writes the values of the mode
     * being left into one map and reads the values of the arriving mode from the other, so each
     * set survives toggling back and forth.
     */
    private Map offRoadSettings = new HashMap();
    /**
     * Copies of the stored maps as first loaded. saveSettings writes back the copy of whichever
     * mode is not active, so only the active mode's edits reach the vehicle.
     */
    private Map savedPressureSettings = new HashMap();
    private Map savedOffRoadSettings = new HashMap();


    /**
     * Sharee names copied from inCar.getSharees. The list may hold the same name more than once,
     * but initSharees shows each name only once.
     */
    ArrayList sharees = new ArrayList();
    /**
     * Names that already have a row in the current pass of initSharees. It is used to skip
     * duplicates, and it is kept in step when a sharee is removed.
     */
    ArrayList shownSharees = new ArrayList();


    /**
     * Package-visible so MileageUpdateSuccessRunner can show the newly saved current mileage.
     */
    TextView currentMileageText;
    // UI views
    private EditText makeEdit;
    private EditText modelEdit;
    private EditText yearEdit;
    private LinearLayout pressureFtLayout;
    private LinearLayout pressureRtLayout;

    /**
     * If set, handlePickedImage recycles it before a newly picked photo is decoded.
     */
    private Bitmap profileBitmap;
    private Target profileTarget;
    private SwitchCompat modeSwitch;
    private SwitchCompat zeroAlertSwitch;
    private AppCompatButton addServiceButton;
    private AppCompatButton shareButton;
    private AppCompatButton mileageButton;
    /**
     * Shown only when servicesExpanded is true and this vehicle has at least one service.
     */
    private RecyclerView serviceList;
    private LinearLayout mileageCheckLayout;
    private ImageView servicesToggleIcon;


    private TextView totalMileageText;
    private TextView lastSeenText;


    private ImageView profileImage;
    private TextView vehicleIdText;


    private TextView ftMinText;
    private TextView ftRecText;
    private TextView ftMaxText;

    private TextView rtMinText;
    private TextView rtRecText;
    private TextView rtMaxText;

    private EditText nameEdit;


    private SegmentedButton sensitivityLowButton;
    private SegmentedButton sensitivityMidButton;
    private SegmentedButton sensitivityHighButton;
    private SegmentedButtonGroup sensitivityGroup;


    /**
     * Services whose inCarId matches this vehicle. initServices and refreshServices build a new
     * list from Service.getServiceList each time and hand it to the adapter.
     */
    private ArrayList services = new ArrayList(); // senarai service
    private ServiceAdapter serviceAdapter;
    private String spareText = "";
    private String spareNote = "";
    /**
     * Whether the service list is expanded, toggled by the toggle icon. The first run of
     * refreshServices sets it to true.
     */
    private boolean servicesExpanded = false;
    /**
     * Lets refreshServices expand the list automatically only once, after the first fetch has
     * finished.
     */
    private boolean firstServiceLoad = true;


    // simpan original value utk compare
    private String originalName;
    /**
     * When the server cannot be reached, saveSettings uses these values instead of the text
     * fields, so an offline save never changes the name, make, model or year.
     */
    private String originalMake;
    private String originalModel;
    private int originalYear;

    /**
     * Shown in the year field when the stored year is 0.
     */
    private final String emptyString = "";

    /**
     * Formats the last-seen time as day-month-year with a 24-hour clock, using the device's
     * default locale and time zone.
     */
    private DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    /**
     * Registered in onCreate and unregistered in onDestroy, so it reports network changes for the
     * whole life of the activity, not only while it is visible.
     */
    ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();


    /**
     * Inisialisasi semua UI components, data & listeners
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_setting);
        // The root view takes the theme's backgroundColorPrimary. Because resolveAttribute is
        // asked to follow references, typedValue.data holds the resolved color value.
        View mainView = findViewById(R.id.vehicleSettings);
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.backgroundColorPrimary, typedValue, true);
        mainView.setBackgroundColor(typedValue.data);
        WindowInsetsControllerCompat windowInsets =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // Passing false asks for light status-bar icons, which suit a dark bar behind them.
        windowInsets.setAppearanceLightStatusBars(false);
        // Insets are applied to the root view so the content sits below the status bar and any
        // display cutout.
        ViewCompat.setOnApplyWindowInsetsListener(mainView, (v, insets) ->
        {
            return applyWindowInsets(v, insets);
        });



        photoPending = false;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Define TextViews
        TextView titleText = toolbar.findViewById(R.id.titleText);

        // Define ImageButtons
        ImageButton backButton = toolbar.findViewById(R.id.backButton);
        backButton.setOnClickListener(this);
        ImageButton saveButton = toolbar.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(this);

        // Hide or disable the default title
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(""); // Empty default title text
        }
        titleText.setText(getString(R.string.title_vehicle_settings));

        // Register the receiver to listen for network connectivity changes
        IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver reports through onConnectionChanged. Until it reports a reachable server,
        // networkConnected stays false.
        registerReceiver(connectivityReceiver, connectivityFilter);
        connectivityReceiver.setConnectivityListener(this);


        // There is no default value. The rest of onCreate expects this extra to name a vehicle
        // that InCar.getInstance knows.
        inCarId = getIntent().getStringExtra("inCarId");


        // Define ImageViews / Image Button
        profileImage = findViewById(R.id.profile);


        // Define TextViews / TextLabel
        vehicleIdText = findViewById(R.id.textId);
        lastSeenText = findViewById(R.id.textLastSeen);

        ftMinText = findViewById(R.id.textFtMin);
        ftRecText = findViewById(R.id.textFtRec);
        ftMaxText = findViewById(R.id.textFtMax);

        rtMinText = findViewById(R.id.textRtMin);
        rtRecText = findViewById(R.id.textRtRec);
        rtMaxText = findViewById(R.id.textRtMax);




        totalMileageText = findViewById(R.id.textCurrentTotal);
        currentMileageText = findViewById((R.id.textCurrentMileage));

        // Define EditText (Input Field)
        nameEdit = findViewById(R.id.editName);
        makeEdit = findViewById(R.id.editMake);
        modelEdit = findViewById(R.id.editModel);
        yearEdit = findViewById(R.id.editYear);




        pressureFtLayout = findViewById(R.id.settingFT);
        pressureRtLayout = findViewById(R.id.settingRT);

        shareeContainer = findViewById(R.id.shareeContainer);

        // Linear Layout
        mileageCheckLayout = findViewById(R.id.mileageLayout);

        serviceList = findViewById(R.id.serviceList);
        servicesToggleIcon = findViewById(R.id.toggleServiceList);




        sensitivityGroup = findViewById(R.id.sensitivityGroup);
        sensitivityLowButton = findViewById(R.id.sensitivityLow);
        sensitivityMidButton = findViewById(R.id.sensitivityMid);
        sensitivityHighButton = findViewById(R.id.sensitivityHigh);

        modeSwitch = findViewById(R.id.modeSwitch);
        zeroAlertSwitch = findViewById(R.id.zeroAlertSwitch);

        addServiceButton = findViewById(R.id.addServiceButton);
        shareButton = findViewById(R.id.shareButton);
        mileageButton = findViewById(R.id.checkMileageButton);

        // Precondition: InCar.getInstance must return a vehicle for this id, because getKey and
        // every getter below are called on the result without a null check.
        inCar = InCar.getInstance(inCarId);
        vehicleIdText.setText(inCarId);
        inCarKey = inCar.getKey();

        nameEdit.setText(inCar.getName());
        // Set before the change listener is attached, so this first state does not run the
        // mode-swap logic. initPressureSettings sets the same state again later, and
        // CompoundButton ignores that because nothing changes.
        modeSwitch.setChecked(inCar.getMode() == 1); // if value = 1 is TRUE
        // Also set before its listener is attached, so opening the screen with the alert off shows
        // no confirmation dialog.
        zeroAlertSwitch.setChecked(inCar.isGetZeroAlert());



        // Moves without animation. The stored sensitivity is used directly as the segment index.
        sensitivityGroup.setPosition(inCar.getSensitivity(), false);
        makeEdit.setText(inCar.getVehicleMake());
        modelEdit.setText(inCar.getVehicleModel());
        // A stored year of 0 means no year is set, so the field shows empty text rather than 0.
        if (inCar.getVehicleYear() == 0) {
            yearEdit.setText(emptyString);
        } else {
            yearEdit.setText(String.valueOf(inCar.getVehicleYear()));
        }


        // Store data original
        originalName = inCar.getName();
        originalMake = inCar.getVehicleMake();
        originalModel = inCar.getVehicleModel();
        originalYear = inCar.getVehicleYear();

        // Tetapkan pendengar klik
        profileImage.setOnClickListener(this);
        pressureFtLayout.setOnClickListener(this);
        pressureRtLayout.setOnClickListener(this);
        addServiceButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        mileageButton.setOnClickListener(this);
        servicesToggleIcon.setOnClickListener(this);

        // Togol off-road: simpan nilai semasa dan muatkan set nilai yang lain
        modeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The info dialog is only shown. The swap below runs straight away without
                    // waiting for it to close.
                    DialogManager.showInfoWarningDialog(NewVehicleSettingActivity.this, getString(R.string.alert_off_road_info), getString(R.string.info_off_road_message), null);

                    // Keep the current road FT values before switching to off-road
                    Map newFt = new HashMap();
                    newFt.put("max", ftMax);
                    newFt.put("min", ftMin);
                    newFt.put("rec", ftRec);
                    // The map stored for the mode being left is whatever
                    // LengthLimits.computeLimits returns for these three values and the vehicle
                    // type, not the plain map built just above.
                    newFt = LengthLimits.computeLimits(ftMax, ftMin, ftRec, newFt, inCar.getIncarType());
                    pressureSettings.put("FT",newFt);

                    // Keep the current road RT values before switching to off-road
                    Map newRt = new HashMap();
                    newRt.put("max", rtMax);
                    newRt.put("min", rtMin);
                    newRt.put("rec", rtRec);
                    newRt = LengthLimits.computeLimits(rtMax, rtMin, rtRec, newRt, inCar.getIncarType());
                    pressureSettings.put("RT",newRt);



                    offRoadMode = true;
                    // Requires offRoadSettings to hold FT and RT maps with max, min and rec
                    // entries. The values go through String.valueOf, so both Integer and String
                    // entries parse.
                    ftMax = Integer.parseInt(String.valueOf(((Map) offRoadSettings.get("FT")).get("max")));
                    ftMin = Integer.parseInt(String.valueOf(((Map) offRoadSettings.get("FT")).get("min")));
                    ftRec = Integer.parseInt(String.valueOf(((Map) offRoadSettings.get("FT")).get("rec")));

                    rtMax = Integer.parseInt(String.valueOf(((Map) offRoadSettings.get("RT")).get("max")));
                    rtMin = Integer.parseInt(String.valueOf(((Map) offRoadSettings.get("RT")).get("min")));
                    rtRec = Integer.parseInt(String.valueOf(((Map) offRoadSettings.get("RT")).get("rec")));


                    // Keeps min below rec and max above it. A loaded min that is not below rec
                    // becomes the rounded toKpa of rec minus the rounded toKpa of 10. A max that
                    // is not above rec becomes the matching sum. parseInt turns the rounded result
                    // back into an int.
                    if (ftMin >= ftRec) {
                        ftMin = Integer.parseInt(String.valueOf(Math.round(UnitConverter.toKpa(ftRec)) - Math.round(UnitConverter.toKpa(10f))));
                    }
                    if (ftMax <= ftRec) {
                        ftMax = Integer.parseInt(String.valueOf(Math.round(UnitConverter.toKpa(ftRec)) + Math.round(UnitConverter.toKpa(10f))));
                    }
                    if (rtMin >= rtRec) {
                        rtMin = Integer.parseInt(String.valueOf(Math.round(UnitConverter.toKpa(rtRec)) - Math.round(UnitConverter.toKpa(10f))));
                    }
                    if (rtMax <= rtRec) {
                        rtMax = Integer.parseInt(String.valueOf(Math.round(UnitConverter.toKpa(rtRec)) + Math.round(UnitConverter.toKpa(10f))));
                    }
                    // The labels show the newly loaded working values in the user's unit.
                    setPressureText(ftMin, ftMinText);
                    setPressureText(ftRec, ftRecText);
                    setPressureText(ftMax, ftMaxText);

                    setPressureText(rtMin, rtMinText);
                    setPressureText(rtRec, rtRecText);
                    setPressureText(rtMax, rtMaxText);

                } else {
                    // Keep the current off-road FT values before switching back to road
                    Map newFt = new HashMap();
                    newFt.put("max", ftMax);
                    newFt.put("min", ftMin);
                    newFt.put("rec", ftRec);
                    newFt = LengthLimits.computeLimits(ftMax, ftMin, ftRec, newFt, inCar.getIncarType());
                    offRoadSettings.put("FT",newFt);

                    // Keep the current off-road RT values before switching back to road
                    Map newRt = new HashMap();
                    newRt.put("max", rtMax);
                    newRt.put("min", rtMin);
                    newRt.put("rec", rtRec);
                    newRt = LengthLimits.computeLimits(rtMax, rtMin, rtRec, newRt, inCar.getIncarType());
                    offRoadSettings.put("RT",newRt);

                    // Load the road settings into the working values
                    offRoadMode = false;
                    // pressureSettings holds either the maps loaded in initPressureSettings or the
                    // values stored when off-road was last switched on.
                    ftMax = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("FT")).get("max")));
                    ftMin = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("FT")).get("min")));
                    ftRec = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("FT")).get("rec")));

                    rtMax = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("RT")).get("max")));
                    rtMin = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("RT")).get("min")));
                    rtRec = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("RT")).get("rec")));


                    // Same min and max correction as in the off-road branch.
                    if (ftMin >= ftRec) {
                        ftMin = Integer.parseInt(String.valueOf(Math.round(UnitConverter.toKpa(ftRec)) - Math.round(UnitConverter.toKpa(10f))));
                    }
                    if (ftMax <= ftRec) {
                        ftMax = Integer.parseInt(String.valueOf(Math.round(UnitConverter.toKpa(ftRec)) + Math.round(UnitConverter.toKpa(10f))));
                    }
                    if (rtMin >= rtRec) {
                        rtMin = Integer.parseInt(String.valueOf(Math.round(UnitConverter.toKpa(rtRec)) - Math.round(UnitConverter.toKpa(10f))));
                    }
                    if (rtMax <= rtRec) {
                        rtMax = Integer.parseInt(String.valueOf(Math.round(UnitConverter.toKpa(rtRec)) + Math.round(UnitConverter.toKpa(10f))));
                    }
                    setPressureText(ftMin, ftMinText);
                    setPressureText(ftRec, ftRecText);
                    setPressureText(ftMax, ftMaxText);

                    setPressureText(rtMin, rtMinText);
                    setPressureText(rtRec, rtRecText);
                    setPressureText(rtMax, rtMaxText);




                }
            }
        });

        // Pilih togol bagi buzzer "zero pressure alert"
        zeroAlertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Only switching the alert off asks for confirmation; switching it on needs none.
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!b) {
                    //Zero pressure alert confirmation
                    DialogManager.showConfirmDialog(NewVehicleSettingActivity.this, getString(R.string.title_confirmation), getString(R.string.disable_zero_pressure_alert), getString(R.string.ok), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK keeps the switch off. setChecked(false) does not change the state
                            // here, so the listener does not run again.
                            zeroAlertSwitch.setChecked(false);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel turns the switch back on. That runs this listener again with
                            // true, which shows no dialog.
                            zeroAlertSwitch.setChecked(true);
                        }
                    });
                }
            }
        });

        // The list stays collapsed until refreshServices runs after the first fetch.
        serviceList.setVisibility(View.GONE); // Mulakan belum kembangkan
        // The mileage section appears only when the MILEAGE_CHECKING preference is on. Without the
        // preference it stays hidden.
        if (FoboApplication.instance.getBooleanPreference("MILEAGE_CHECKING", false)) {
            mileageCheckLayout.setVisibility(View.VISIBLE);
        } else {
            mileageCheckLayout.setVisibility(View.GONE);
        }
        totalMileageText.setText(formatDistance(inCar.getTotalMileage()));
        currentMileageText.setText(formatDistance(inCar.getCurrentMileage()));

        // The stored last-seen value is in seconds, and Date takes milliseconds, hence the factor
        // of 1000: a value of 1 becomes 1000 ms.
        String lastSeenStr = String.format(getString(R.string.last_seen), dateFormat.format(new Date(inCar.getLastSeenTimestamp() * 1000)));
        lastSeenText.setText(lastSeenStr);

        // Read only here. uploadProfileImage uses this copy for every upload made from this
        // screen.
        appToken = FoboApplication.instance.getStringPreference("APP_TOKEN", "");

        // Init gambar profil
        initProfileImage();

        // Init pressure setting (Min/Rec/Max)
        initPressureSettings(inCar.getPressureSettings(), inCar.getOffRoadSettings(), inCar.getMode());

        // Siapkan senarai pengongsi (sharee)
        sharees.clear();
        // The list is rebuilt from the vehicle each time, and initSharees then adds one row per
        // distinct name.
        sharees.addAll(inCar.getSharees());
        initSharees(inCarId);

        // Init senarai servis
        initServices();




        // Tambah sokongan "Tekan Kembali - Back Pressed"
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Check if any changes made
                if (isEdited()) {
                    // With unsaved changes the user chooses Save or Discard. Save runs
                    // saveSettings, which decides itself whether and when the screen closes.
                    // Discard restarts the Bluetooth scan and closes the screen.
                    DialogManager.showConfirmDialog(NewVehicleSettingActivity.this, getString(R.string.title_confirmation), getString(R.string.discard_warning), getString(R.string.save), getString(R.string.discard), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveSettings(); //Save tetapan terbaru
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BleUtils.startScan();
                            finish();
                        }
                    });
                } else {
                    // With no changes the scan restarts and the screen closes at once.
                    BleUtils.startScan();
                    finish();
                }
            }
        });
    }


    /**
     * Cara untuk memuatkan dan memaparkan imej profil
     */
    private void initProfileImage() {

        // Closed here because this method also runs at the end of the rename step after a
        // successful upload, while the loading dialog is still showing.
        DialogManager.dismissLoadingDialog();
        // 1) dapatkan Nama fail imej profil yang disimpan dalam memori
        String imageFileName = FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + inCarId, "");
        Log.e("NewVehicleSettingAct", "initProfileImage: " + imageFileName);

        // 2) Muatkan imej profil kenderaan jika ada, jika tidak papar imej profil lalai
        if (imageFileName.equals("")) {
            profileImage.setImageResource(R.drawable.profile_level_1); // Kenderaan lalai (tiada)
        } else {
            // The preference holds only the base name. The file is that name plus .png in the
            // app's external files directory. For inCarId A1 the preference key is
            // PROFILE_IMAGEA1.
            File imageFile = new File(FoboApplication.instance.getExternalFilesDir(null), imageFileName + ".png"); // Nama fail
            // A stored name with no local file starts a download. If that download fails, both
            // preferences are cleared and this method runs again with an empty name, which shows
            // the default image.
            if (imageFile.exists()) {
                try {
                    // The whole stream is decoded and then passed through
                    // BitmapUtils.prepareBitmap before it is shown with center-crop scaling.
                    Bitmap bitmapImage = BitmapFactory.decodeStream(new FileInputStream(imageFile));
                    Bitmap resizedImage = BitmapUtils.prepareBitmap(bitmapImage);
                    profileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    profileImage.setImageBitmap(resizedImage);
                } catch (FileNotFoundException e) {
                    profileImage.setImageResource(R.drawable.profile_level_1);
                    e.printStackTrace();
                }
            } else {
                loadProfileImageFromServer();
            }
        }
    }



    /**
     * Cara untuk memuatkan imej profil daripada pelayan
     */
    private void loadProfileImageFromServer() {
        // The server check comes first. When offline, or when no URL is stored, a warning is shown
        // and the image view keeps whatever it showed before.
        ApiClient.checkServerVersion(this, new ApiClient.VersionCallback() {
            @Override
            public void onResult(boolean isOnline) {
                if (isOnline) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // 1) Baca profil imej daripada Shared Preference
                            String imageUrl = FoboApplication.instance.getStringPreference("PROFILE_IMAGE_URL" + inCarId, "");
                            String imageName = FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + inCarId, "");

                            // 2) Padam fail lama jika nama fail dalam URL sudah berubah
                            if (!imageUrl.equals("")) {
                                // The file name is the sixth slash-separated segment of the URL,
                                // counting the empty segment between the scheme's two slashes. It
                                // is cleaned down to letters, digits and dots, and the part before
                                // its first dot is compared with the stored name. A segment
                                // car_12.png gives car12.
                                String[] values = imageUrl.split("/");
                                String newFileName = values[5].replaceAll("[^a-zA-Z0-9\\.]", "");
                                String newImageFile = newFileName.substring(0, newFileName.indexOf("."));
                                // When the names differ, the old local PNG is deleted so the
                                // downloaded file replaces it.
                                if (!newImageFile.equals(imageName)) {
                                    File newFile = new File(FoboApplication.instance.getExternalFilesDir(null), imageName + ".png");
                                    if (newFile.exists()) {
                                        newFile.delete();
                                    }
                                }
                            }

                            // 3) Muatkan imej (jika URL tidak kosong)
                            if (!imageUrl.equals("")) {
                                loadProfileImage(imageUrl);
                            } else {
                                DialogManager.showInfoWarningDialog(NewVehicleSettingActivity.this, getString(R.string.alert_title), getString(R.string.error_profile_image), null);
                            }
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogManager.showInfoWarningDialog(NewVehicleSettingActivity.this, getString(R.string.alert_title), getString(R.string.error_profile_image), null);
                        }
                    });

                }
            }
        });
    }

    /**
     * Muat turun fail imej daripada URL yang diberikan,
     * kemudian simpan namanya dalam SharedPreference
     *
     * @param url Fail imej URL
     */

    private void loadProfileImage(String url) {
        // Picasso holds its target only weakly; the field keeps it until the download ends.
        Picasso.get().load(url).into(profileTarget = new Target() {
            // Picasso delivers the downloaded bitmap here. The work is posted to the UI thread
            // because it updates the image view.
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Same sixth-segment rule as in loadProfileImageFromServer. The text
                            // before the first dot of the cleaned name becomes both the PNG file
                            // name and the stored preference value.
                            String imageName = url.split("/")[5].replaceAll("[^a-zA-Z0-9\\.]", "");
                            Log.e("DownloadImage", "New Image URL: " + url);
                            Log.e("DownloadImage", "New Image Name: " + imageName);

                            // Simpan imej dalam storan peranti
                            FileOutputStream outputStream = new FileOutputStream(new File(FoboApplication.instance.getExternalFilesDir(null), imageName.substring(0, imageName.indexOf(".")) + ".png"));
                            // The image is always saved as lossless PNG, whatever the server's
                            // format, because every reader in this class looks for name.png.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                            outputStream.flush();
                            outputStream.close();

                            // Simpan nama imej dalam SharedPreference
                            FoboApplication.instance.putStringPreference("PROFILE_IMAGE" + inCarId, imageName.substring(0, imageName.indexOf(".")));

                            // Cari fail imej
                            File imageFile = new File(FoboApplication.instance.getExternalFilesDir(null), FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + inCarId, "") + ".png");
                            // The image is read back from disk instead of showing the downloaded
                            // bitmap directly, so the view shows exactly what later launches will
                            // load.
                            if (imageFile.exists()) {
                                try {
                                    // Jika fail imej wujud, set imej dalam imageview
                                    Bitmap bitmapImage = BitmapFactory.decodeStream(new FileInputStream(imageFile));
                                    Bitmap resizedImage = BitmapUtils.prepareBitmap(bitmapImage);
                                    profileImage.setImageBitmap(resizedImage);
                                } catch (FileNotFoundException e) {
                                    profileImage.setImageResource(R.drawable.profile_level_1);
                                    e.printStackTrace();
                                }
                            } else {
                                profileImage.setImageResource(R.drawable.profile_level_1);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both preferences are cleared before initProfileImage runs, so it takes
                        // the empty-name branch and shows the default image. This keeps a failed
                        // download from starting another download in a loop.
                        Log.e("NewVehicleSettingAct", "onBitmapFailed Exception message: " + e.getMessage());
                        FoboApplication.instance.removePreference("PROFILE_IMAGE" + inCarId);
                        FoboApplication.instance.removePreference("PROFILE_IMAGE_URL" + inCarId);
                        initProfileImage();
                    }
                });
            }

            // No placeholder is set, so the view keeps its current image while the download runs.
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        });
    }

    /**
     * Urusan untuk menunjukkan mesej pengesahan selepas muat naik gagal
     *
     * @param imageKey  The inCar key used for the upload
     * @param message   The message shown above the confirmation text
     * @param imageName The profile image name
     */
    final void showImageConfirmDialog(String imageKey, String message, String imageName) {
        // Called after a 400 or 500 upload response. Yes runs uploadProfileImage again with the
        // same key and name through ConfirmClickListener. Cancel deletes the local PNG and clears
        // both image preferences, so the next open shows the default image or nothing new.
        DialogManager.dismissLoadingDialog();
        DialogManager.showConfirmDialog(NewVehicleSettingActivity.this, getString(R.string.dialog_title_confirm_photo), message + "\n\n" + getString(R.string.message_photo_upload_confirm), getString(R.string.yes), getString(R.string.cancel), new ConfirmClickListener(NewVehicleSettingActivity.this, imageKey, imageName), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogManager.dismissConfirmDialog();
                // The path comes from the current preference, which handlePickedImage set to the
                // name of the newly picked photo.
                File imageFile = new File(FoboApplication.instance.getExternalFilesDir(null), FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + inCarId, "") + ".png");
                if (imageFile.exists()) {
                    imageFile.delete();
                }
                FoboApplication.instance.removePreference("PROFILE_IMAGE" + inCarId);
                FoboApplication.instance.removePreference("PROFILE_IMAGE_URL" + inCarId);
            }
        });
    }

    /**
     * Muat naik profil imej ke pelayan
     *
     * @param imageKey  The inCar key
     * @param imageName The profile image name
     */
    final void uploadProfileImage(String imageKey, String imageName) {
        // Sends the base name and its .png file name with the token and key.
        // ProfileResponseHandler gets the status code and routes it back to this activity; it is
        // built with this image name second and the key third.
        if (!appToken.equals("")) {
            ImageUploader.logAndUploadImage(NewVehicleSettingActivity.this, appToken, imageKey, imageName, imageName + ".png", new ProfileResponseHandler(NewVehicleSettingActivity.this, imageName, imageKey));
        } else {
            DialogManager.dismissLoadingDialog();
            DialogManager.showInfoWarningDialog(NewVehicleSettingActivity.this, getString(R.string.alert_title), getString(R.string.error_message_invalid_token), null);
        }
    }

    /**
     * Namakan semula fail imej tempatan mengikut nama fail dalam URL
     *
     * @param imageName The current local image name
     * @param imageUrl  The uploaded image URL
     */
    final void renameProfileImage(String imageName, String imageUrl) {
        // After a 200 response the local file is renamed to the cleaned sixth URL segment,
        // extension included, and the preference gets the part before the first dot. For local
        // name A1_1234 and segment x_9.png, the file becomes x9.png and the preference x9, so
        // initProfileImage then finds x9.png.
        String[] values = imageUrl.split("/");
        String newFileName = values[5].replaceAll("[^a-zA-Z0-9\\.]", "");
        new File(FoboApplication.instance.getExternalFilesDir(null), imageName + ".png")
                .renameTo(new File(FoboApplication.instance.getExternalFilesDir(null), values[5].replaceAll("[^a-zA-Z0-9\\.]", "")));
        FoboApplication.instance.putStringPreference("PROFILE_IMAGE" + inCarId, newFileName.substring(0, newFileName.indexOf(".")));
        initProfileImage();
    }

    /** Initialize pressure settings and labels from stored values */
    private void initPressureSettings(Map settings, Map offRoad, int mode) {

        Log.e("NewVehicleSettingAct", "initPressureSettings: ");
        // These copies keep the stored maps for saveSettings, which restores the inactive mode
        // from them.
        savedPressureSettings.putAll(settings);
        savedOffRoadSettings.putAll(offRoad);


        // These fields hold shallow copies of the maps passed in, so toggling and saving do not
        // write into the vehicle's own maps before they are set on save.
        this.pressureSettings = new HashMap(settings);
        this.offRoadSettings = new HashMap(offRoad);

        // Jika mode 0 = Jalan raya, mod 1 = Off Road

        if (mode == 0) {
            // Mod jalan raya
            modeSwitch.setChecked(false);
            // Mode 0 means road. Every other value falls through to the off-road branch.
            offRoadMode = false;

            // A null map leaves the working values as they were, and the baselines below still
            // copy them, so isEdited sees no pressure change.
            if (settings != null) {
                ftMax = Integer.parseInt(String.valueOf(((Map) settings.get("FT")).get("max")));
                ftMin = Integer.parseInt(String.valueOf(((Map) settings.get("FT")).get("min")));
                ftRec = Integer.parseInt(String.valueOf(((Map) settings.get("FT")).get("rec")));

                rtMax = Integer.parseInt(String.valueOf(((Map) settings.get("RT")).get("max")));
                rtMin = Integer.parseInt(String.valueOf(((Map) settings.get("RT")).get("min")));
                rtRec = Integer.parseInt(String.valueOf(((Map) settings.get("RT")).get("rec")));
            }

        } else {

            // Mod Off Road
            modeSwitch.setChecked(true);
            offRoadMode = true;

            if (offRoad != null) {
                ftMax = Integer.parseInt(String.valueOf(((Map) offRoad.get("FT")).get("max")));
                ftMin = Integer.parseInt(String.valueOf(((Map) offRoad.get("FT")).get("min")));
                ftRec = Integer.parseInt(String.valueOf(((Map) offRoad.get("FT")).get("rec")));

                rtMax = Integer.parseInt(String.valueOf(((Map) offRoad.get("RT")).get("max")));
                rtMin = Integer.parseInt(String.valueOf(((Map) offRoad.get("RT")).get("min")));
                rtRec = Integer.parseInt(String.valueOf(((Map) offRoad.get("RT")).get("rec")));

            }
        }

        // The first labels use formatPressureWhole. Later updates go through setPressureText,
        // which also sets the last character to 0.
        ftMinText.setText(UnitConverter.formatPressureWhole(ftMin));
        ftRecText.setText(UnitConverter.formatPressureWhole(ftRec));
        ftMaxText.setText(UnitConverter.formatPressureWhole(ftMax));

        rtMinText.setText(UnitConverter.formatPressureWhole(rtMin));
        rtRecText.setText(UnitConverter.formatPressureWhole(rtRec));
        rtMaxText.setText(UnitConverter.formatPressureWhole(rtMax));

        // Maintain saved values
        savedFtMin = ftMin;
        // These baselines are set only here, and isEdited compares the working values with them.
        savedFtRec = ftRec;
        savedFtMax = ftMax;
        savedRtMin = rtMin;
        savedRtRec = rtRec;
        savedRtMax = rtMax;
    }

    /**
     * The local receiver is registered here and unregistered in onStop, so sync, mileage and
     * server broadcasts reach the screen only while it is started.
     */
    @Override
    protected void onStart() {
        super.onStart(); // Always call parent method
        // Open receiver for synchronization
        IntentFilter filter = new IntentFilter("bluetoothSync");
        filter.addAction("serverData");
        filter.addAction("mileageChecking");
        LocalBroadcastManager.getInstance(this).registerReceiver(bleSyncServerReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop(); // Always call parent method
        // Close receiver for synchronization
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bleSyncServerReceiver);
    }

    @Override
    protected void onDestroy() {
        // Matches the registerReceiver in onCreate.
        unregisterReceiver(connectivityReceiver);
        super.onDestroy();
    }

    /**
     * Urusan Receiver Action Code
     * - syncing result (bluetooth)
     * - mileage update
     * - server data (service record, inCar changes)
     */
    private final BroadcastReceiver bleSyncServerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every branch acts only when the broadcast's inCarId matches this screen's vehicle.
            // getExtras is read without a null check, so these broadcasts are expected to carry
            // extras.
            if (intent.getAction().equals("bluetoothSync")) {
                Log.e("NewVehicleSettingAct", "onReceive: bluetoothSync channel");
                String id = intent.getExtras().getString("inCarId");
                Log.e("NewVehicleSettingAct", "onReceive: inCar/Repeater id: " + id);
                if (inCarId.equals(id)) {
                    refreshInCarView(true);
                }
            } else if (intent.getAction().equals("mileageChecking")) {
                String id = intent.getExtras().getString("inCarId");
                if (inCarId.equals(id)) {
                    // Mileage broadcasts carry both values as longs. Only the labels are
                    // refreshed; the InCar object is not changed.
                    long current = intent.getExtras().getLong("current");
                    long total = intent.getExtras().getLong("total");
                    totalMileageText.setText(formatDistance(total));
                    currentMileageText.setText(formatDistance(current));
                }
            } else if (intent.getAction().equals("serverData")) {
                Log.e("NewVehicleSettingAct", "onReceive: serverData channel");
                String caseCode = intent.getExtras().getString("case");
                String id = intent.getExtras().getString("inCarId", "");
                Log.e("NewVehicleSettingAct", "onReceive: " + caseCode);
                // f998 and t002 show a message and close the screen once it is confirmed. t001
                // reloads the vehicle details, sr01 reloads the services, and other codes are
                // ignored.
                switch (caseCode) {
                    case "f998":
                    case "t002":
                        if (id.equals(inCarId)) {
                            // Papar mesej dan keluar
                            String title = caseCode.equals("f998") ? getString(R.string.upgrade_apk) : getString(R.string.inCar_deleted);
                            DialogManager.showInfoWarningDialog(NewVehicleSettingActivity.this, getString(R.string.alert_title), title, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                        }
                        break;
                    case "t001":
                        if (id.equals(inCarId)) {
                            refreshInCarView(true);
                        }
                        break;
                    case "sr01":
                        if (id.equals(inCarId)) {
                            refreshServices();
                        }
                        break;
                }
            }
        }
    };

    /** Muat dan papar senarai perkhidmatan */
    private void refreshServices() {
        // Same filter as initServices: every cached service whose inCarId matches this vehicle, in
        // the order the cache map iterates.
        services = new ArrayList<Service>();
        for (Map.Entry<String, Service> entry : Service.getServiceList().entrySet()) {
            Service service = entry.getValue();
            if (service.getInCarId().equals(inCarId)) {
                services.add(service);
            }
        }

        Log.e("NewVehicleSettingAct", "refreshService: size " + services.size());

        // After the first load, a non-empty list is shown only if the user left it expanded, and
        // an empty list is hidden.
        if (services != null && services.size() > 0) {
            if (servicesExpanded) {
                serviceList.setVisibility(View.VISIBLE);
            }

        } else {
            serviceList.setVisibility(View.GONE);
        }
        // On first load, expand automatically the service list if not empty.
        if (firstServiceLoad) {
            // Cleared before anything else, so later refreshes respect a collapse the user made.
            firstServiceLoad = false;
            servicesExpanded = true;
            servicesToggleIcon.setImageDrawable(FoboApplication.instance.getDrawable(R.drawable.ic_expand_less));

            if (services != null && services.size() > 0) {
                serviceList.setVisibility(View.VISIBLE);

            } else {
                serviceList.setVisibility(View.GONE);
            }
        }
        // The adapter gets the new list object. services is replaced rather than cleared, so
        // without updateServices the adapter would keep showing the old list.
        serviceAdapter.updateServices(services);
        serviceAdapter.notifyDataSetChanged();
    }


    /** Muat senarai servis dan sediakan untuk memaparkan fungsi  */
    private void initServices() {
        // The cached services are shown at once, and then a fresh list is fetched. refreshServices
        // runs on the UI thread when the fetch finishes.
        services = new ArrayList<Service>();

        // Pilih perkhidmatan untuk INCAR tertentu sahaja
        for (Map.Entry<String, Service> entry : Service.getServiceList().entrySet()) {
            Service service = entry.getValue();
            if (service.getInCarId().equals(inCarId)) {
                services.add(service);
            }
        }

        // The adapter is created before the fetch starts, so refreshServices always finds it. It
        // gets networkConnected as it is at this moment, and refreshInCarView later switches it
        // through setEnabled.
        serviceAdapter = new ServiceAdapter(NewVehicleSettingActivity.this, services, networkConnected, new ServiceItemListener(NewVehicleSettingActivity.this));
        serviceList.setLayoutManager(new LinearLayoutManager(NewVehicleSettingActivity.this));
        serviceList.setItemAnimator(new DefaultItemAnimator());
        serviceList.setAdapter(serviceAdapter);
        serviceAdapter.notifyDataSetChanged();
        // The callback posts to the UI thread before it touches any views.
        DocumentHelper.getServiceList(inCarId, new DocumentHelper.FinishedCallback() {
            @Override
            public void onFinished() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshServices();
                    }
                });
            }
        });
    }


    /**
     * Urusan untuk memapar jarak
     * (metre/kilometre atau yard/batu) dengan format.
     */
    public String formatDistance(long numberOfMeters) {
        DecimalFormat decimalFormat = new DecimalFormat("#,###,##0.0");

        // Unit yang dipilih pengguna (DISTANCE_UNIT)
        String mileageChoice = FoboApplication.instance.getStringPreference("DISTANCE_UNIT", "km");

        // Only the unit label is chosen here, and it switches above 999: 999 gives metre(s) or
        // yards(s), and 1000 gives kilometre(s) or mile(s). The number text comes from
        // UnitConverter.formatDistance, which receives the raw metre count as a string.
        if (mileageChoice.equals("km")) {
            // Format unit (Metric)
            String stringUnit = " metre(s)";

            if (numberOfMeters > 999) {
                stringUnit = " kilometre(s)";
            }

            // Both branches pass the same metre value, so any unit conversion happens inside
            // UnitConverter.
            String stringDistance = UnitConverter.formatDistance(String.valueOf(numberOfMeters));
            return stringDistance + stringUnit;

        } else {
            // Format unit (Imperial)
            String stringUnit = " yards(s)";

            if (numberOfMeters > 999) {

                stringUnit = " mile(s)";
            }

            String stringDistance = UnitConverter.formatDistance(String.valueOf(numberOfMeters));
            return stringDistance + stringUnit;
        }
    }

    /**
     * Inisialisasi para pengongsi (sharee)
     *
     * @param inCarId The inCar id
     */
    private void initSharees(String inCarId) {

        Log.e("NewVehicleSettingAct", "initSharee: " + sharees);
        // Rows and the set of shown names are cleared first, so calling this again after a refresh
        // does not pile up rows.
        shareeContainer.removeAllViews();
        shownSharees.clear();

        // With no sharees the whole container is hidden.
        if (sharees.size() == 0) {
            shareeContainer.setVisibility(View.GONE);
        } else {
            shareeContainer.setVisibility(View.VISIBLE);
        }

        for (int i = 0; i < sharees.size(); i++) {
            String sharee = (String) sharees.get(i);
            // A row is inflated for every entry, but it is added only for the first occurrence of
            // each name.
            View layout = getLayoutInflater().inflate(R.layout.layout_sharee_details, null);

            if (!shownSharees.contains(sharee)) {
                shownSharees.add(sharee);
                TextView shareeName = layout.findViewById(R.id.shareeText);
                shareeName.setText(sharee);

                ImageButton deleteSharee = layout.findViewById(R.id.deleteShareeButton);
                // The row's tag holds the sharee name.
                layout.setTag(sharee);

                // Butang padam hanya dipaparkan jika ada pautan perkongsian; kod diambil selepas "code="
                if (inCar.getShareeLink() != null && !inCar.getShareeLink().isEmpty()) {
                    deleteSharee.setVisibility(View.VISIBLE);
                    // Example: with a link ending in ?code=AB12 the code is AB12. Without code= in
                    // the link, indexOf gives -1, so the text from index 4 onward is used.
                    String code = inCar.getShareeLink().substring(inCar.getShareeLink().indexOf("code=") + 5);
                    // The listener keeps this row so that a confirmed removal can take it out of
                    // the container.
                    deleteSharee.setOnClickListener(new RemoveSharerConfirmListener(NewVehicleSettingActivity.this, sharee, code, layout));
                } else {
                    deleteSharee.setVisibility(View.GONE);
                }
                shareeContainer.addView(layout);
            }
        }
    }



    /**
     * Kendalikan semua acara klik
     *
     * @param view view
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backButton:
                // Goes through the dispatcher, so the toolbar back button gets the same
                // unsaved-changes prompt as a system back.
                getOnBackPressedDispatcher().onBackPressed(); // Navigate back
                break;

            // saveSettings runs only when isEdited sees a change. Otherwise the screen just
            // closes, without the scan restart that the back path does.
            case R.id.saveButton:
                // Simpan jika ada perubahan, jika tidak keluar
                if (isEdited())
                    saveSettings();
                else
                    finish(); // Exit
                break;

            // One case serves both tires: the clicked view decides which working triple goes into
            // the dialog and which one the result updates.
            case R.id.settingFT:
            case R.id.settingRT:

                String panelTitle;
                int pressureMin = 0; // Dalam KPa
                int pressureRec = 0; // Dalam KPa
                int pressureMax = 0; // Dalam KPa

                if (view.getId() == R.id.settingFT) {
                    // Parameter FT (Ban Depan)
                    panelTitle = getString(R.string.tire_pressure_front);
                    pressureMin = ftMin;
                    pressureRec = ftRec;
                    pressureMax = ftMax;
                } else if (view.getId() == R.id.settingRT) {
                    // Parameter RT (Ban Belakang)
                    panelTitle = getString(R.string.tire_pressure_rear);
                    pressureMin = rtMin;
                    pressureRec = rtRec;
                    pressureMax = rtMax;
                } else {
                    panelTitle = "";
                }

                // The dialog gets the kPa values, the vehicle type and the current mode. Its
                // result replaces the working triple and its labels, and pressureEdited is set
                // only when a value actually differs.
                DialogManager.showVehicleSettingDialog(this, pressureMin, pressureRec, pressureMax, panelTitle, inCar.getIncarType(), offRoadMode, false, new PressureRangeDialog.RangeSelectListener() {
                    @Override
                    public void onRangeSelected(int min, int rec, int max) {
                        if (view.getId() == R.id.settingFT) {
                            // Ban hadapan (FT)
                            if (ftMin != min || ftRec != rec || ftMax != max) {
                                pressureEdited = true;
                            }
                            ftMin = min;
                            ftRec = rec;
                            ftMax = max;
                            setPressureText(ftMin, ftMinText);


                            setPressureText(ftRec, ftRecText);
                            setPressureText(ftMax, ftMaxText);

                        } else if (view.getId() == R.id.settingRT) {
                            // Ban Belakang (RT)
                            if (rtMin != min || rtRec != rec || rtMax != max) {
                                pressureEdited = true;
                            }
                            rtMin = min;
                            rtRec = rec;
                            rtMax = max;
                            setPressureText(rtMin, rtMinText);

                            setPressureText(rtRec, rtRecText);
                            setPressureText(rtMax, rtMaxText);



                        }
                    }
                });
                break;

            // A server check runs first behind a loading dialog. Only when the server is online
            // does it continue to the alarm-permission step.
            case R.id.addServiceButton:
                // Tambah servis hanya jika pelayan boleh dicapai
                DialogManager.showLoadingDialog(NewVehicleSettingActivity.this, getString(R.string.wait), getString(R.string.pleaseWait));
                ApiClient.checkServerVersion(this, new ApiClient.VersionCallback() {
                    @Override
                    public void onResult(boolean isOnline) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogManager.dismissLoadingDialog();

                                if (isOnline == true) {
                                    checkNetworkAndAddService();
                                } else {
                                    DialogManager.showInfoWarningDialog(NewVehicleSettingActivity.this, getString(R.string.alert_title), getString(R.string.confirmation_inCar_unable_to_reach_server), null);
                                }
                            }
                        });
                    }
                });
                break;

            case R.id.shareButton:
                shareInvitation();
                break;

            case R.id.checkMileageButton:
                checkMileage();
                break;


            // Collapsing always hides the list. Expanding shows it only when there is at least one
            // service.
            case R.id.toggleServiceList:
                if (servicesExpanded) {
                    servicesExpanded = false;
                    servicesToggleIcon.setImageDrawable(FoboApplication.instance.getDrawable(R.drawable.ic_expand));
                    serviceList.setVisibility(View.GONE);

                } else {
                    servicesExpanded = true;
                    servicesToggleIcon.setImageDrawable(FoboApplication.instance.getDrawable(R.drawable.ic_expand_less));

                    if (services != null && services.size() > 0) {
                        serviceList.setVisibility(View.VISIBLE);
                    } else {
                        serviceList.setVisibility(View.GONE);
                    }
                }
                break;

            // Tapping the photo starts the permission check and then the picker.
            case R.id.profile:
                checkImagePermissionsAndPick();
                break;

        }
    }



    /** Tunjukkan dialog untuk memasukkan mileage manual
     *
     */
    private void checkMileage() {
        // The dialog starts from the stored current mileage. An entered value goes to a
        // confirmation dialog; a format error closes any loading dialog and shows a warning.
        DialogManager.showEditMileageDialog(this, inCar.getCurrentMileage(), new MileageDialog.MileageListener() {
            @Override
            public void onMileageEntered(long distance) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The long distance is narrowed to int here, so a distance beyond the int
                        // range does not keep its value.
                        confirmMileage(inCar, (int) distance);
                    }
                });
            }

            @Override
            public void onMileageError() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogManager.dismissLoadingDialog();
                        DialogManager.showInfoWarningDialog(NewVehicleSettingActivity.this, getString(R.string.alert_title), getString(R.string.error_wrong_format), null);
                    }
                });
            }
        });
    }

    /** Hantar mileage baharu ke pelayan */
    final void updateMileage(InCar inCar, int distance) {
        // Sends the new current mileage together with the stored total and factory mileage, both
        // narrowed to int. MileageUpdateCallback handles the result and updates the label on
        // success.
        DialogManager.showLoadingDialog(NewVehicleSettingActivity.this, getString(R.string.wait), getString(R.string.pleaseWait));
        DocumentHelper.updateMileage(inCar, false, distance, (int) inCar.getTotalMileage(), (int) inCar.getFactoryMileage(), new MileageUpdateCallback(NewVehicleSettingActivity.this, inCar, distance));
    }

    private void confirmMileage(InCar inCar, int distance) {
        // OK runs updateMileage through MileageConfirmListener. Cancel passes null, so it only
        // closes the dialog.
        DialogManager.showConfirmDialog(NewVehicleSettingActivity.this, getString(R.string.title_confirmation), getString(R.string.message_confirm_mileage_adjust), getString(R.string.ok), getString(R.string.cancel), new MileageConfirmListener(NewVehicleSettingActivity.this, inCar, distance), null);
    }

    private void shareInvitation() {
        // Shares the vehicle's sharee link as plain text through the system chooser. The link is
        // parsed as a Uri and inserted into the invitation text.
        Uri uri = Uri.parse(inCar.getShareeLink()); // Get current incar link
        String link = String.format(getString(R.string.prompt_share_link_invitation), uri);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, link);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "FOBO TIRE 2 - SHAREE INVITATION");
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Share via -"));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 50 belongs to requests made through requestPermissions below. Only the first result
        // is checked. If it was granted, the whole check starts again, which asks for whatever is
        // still missing or goes on to the picker.
        if (requestCode == 50) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkImagePermissionsAndPick();
            } else {
                // Periksa kebenaran kamera dan storan
                if (!PermissionCheckingHelper.hasCameraPermission(this)) {
                    // A false rationale flag after a denial is taken to mean the system will not
                    // ask again, so the user is sent to the settings dialog. When the flag is
                    // true, nothing more happens.
                    boolean hasDenied = ActivityCompat.shouldShowRequestPermissionRationale(NewVehicleSettingActivity.this, Manifest.permission.CAMERA);
                    if (!hasDenied) {
                        requestCameraPermission();
                    }
                } else if (!PermissionCheckingHelper.hasStoragePermission(this)) {
                    // Storage is checked with the permission for each platform range:
                    // WRITE_EXTERNAL_STORAGE up to Android 10 and READ_MEDIA_IMAGES from Tiramisu
                    // on. When neither check holds, nothing more is done.
                    if (isAndroid10OrEarlier()) {
                        boolean hasDenied = ActivityCompat.shouldShowRequestPermissionRationale(NewVehicleSettingActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (!hasDenied) {
                            requestCameraPermission();
                        }
                    } else if (isTiramisuOrLater()) {
                        boolean hasDenied = ActivityCompat.shouldShowRequestPermissionRationale(NewVehicleSettingActivity.this, Manifest.permission.READ_MEDIA_IMAGES);
                        if (!hasDenied) {
                            requestCameraPermission();
                        }
                    }
                }
            }
        }
    }

    /** Papar dialog yang membawa pengguna ke tetapan aplikasi untuk memberi kebenaran */
    private void requestCameraPermission() {
        // The message becomes the storage text whenever storage is missing, otherwise the camera
        // text if the camera is missing, and stays empty if both are granted. OK opens this app's
        // details page in the system settings.
        String message = "";
        if (!PermissionCheckingHelper.hasCameraPermission(this)) {
            message = FoboApplication.instance.getString(R.string.message_camera_permission);
        }
        if (!PermissionCheckingHelper.hasStoragePermission(this)) {
            if (isAndroid10OrEarlier()) {
                message = FoboApplication.instance.getString(R.string.message_storage_permission);

            } else if (isTiramisuOrLater()) {
                message = FoboApplication.instance.getString(R.string.message_storage_permission);
            }
        }

        DialogManager.showConfirmDialog(NewVehicleSettingActivity.this, getString(R.string.alert_title), message, FoboApplication.instance.getString(R.string.OK), FoboApplication.instance.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            }
        }, null);
    }

    /**
     * Simpan tetapan dan parameter
     */
    private void saveSettings() {
        // 1) Pengesahan nama dan tahun
        Log.e("NewVehicleSettingAct", "saveSetting: ");
        String name;
        String make;
        String model;
        int year;

        // Pengesahan nama kenderaan
        if (TextUtils.isEmpty(nameEdit.getText().toString().trim())) {
            // A blank or whitespace-only name stops the save with a warning before anything else
            // is checked.
            DialogManager.showInfoWarningDialog(NewVehicleSettingActivity.this, getString(R.string.alert_title), getString(R.string.error_message_name), null);

            // Pengesahan Tahun: kosong, atau 4 digit yang tidak bermula dengan 0
        } else if (yearEdit.getText().length() == 0 || yearEdit.getText().length() == 4 && !yearEdit.getText().toString().trim().startsWith("0")) {

            // Year rule, where && binds tighter than ||: an empty field passes, as does text of
            // exactly four characters whose trimmed form does not start with 0. 1234 passes; 0123
            // and 12 fail and show the year error at the end.
            name = originalName;
            make = originalMake;
            model = originalModel;
            year = originalYear;

            // networkConnected is true only after onConnectionChanged got a reachable server from
            // checkServerVersion, not merely when a network is up. Offline, the stored name, make,
            // model and year are kept, so only the switches, sensitivity and pressures can change
            // what gets saved.
            if (networkConnected) {
                // Online, the field text is used as typed. limitLength then installs a
                // LengthFilter on the field, which limits what can be typed into it afterwards.
                name = nameEdit.getText().toString();
                nameEdit = limitLength(nameEdit, 32);

                if (!makeEdit.getText().toString().trim().isEmpty()) {
                    makeEdit = limitLength(makeEdit, 32);
                }

                if (!modelEdit.getText().toString().trim().isEmpty()) {
                    modelEdit = limitLength(modelEdit, 32);
                }

                make = makeEdit.getText().toString();
                model = modelEdit.getText().toString();

                if (!yearEdit.getText().toString().trim().isEmpty()) {
                    // Integer.parseInt gets the untrimmed text, so the field is expected to hold
                    // digits only.
                    year = Integer.parseInt(yearEdit.getText().toString());
                    yearEdit = limitLength(yearEdit, 4); // Had 4 aksara untuk tahun
                } else {
                    year = 0;
                }
            }

            Log.e("NewVehicleSettingAct", "saveSetting: isNetworkConnected = " + networkConnected + ", name = " + name);

            // 2) Bandingkan dengan tetapan yang disimpan sebelum ini
            inCarId = vehicleIdText.getText().toString();

            // toSave covers the fields that only need the server record. The year counts only when
            // the field is not empty, make and model are compared with the current field text, and
            // the name is skipped when the stored name is null.
            boolean toSave = (inCar.getName() != null && !inCar.getName().equals(name)) // nama kenderaan
                    || inCar.isGetZeroAlert() != zeroAlertSwitch.isChecked() // amaran tekanan sifar
                    || !inCar.getVehicleMake().equals(makeEdit.getText().toString()) // buatan kenderaan
                    || !inCar.getVehicleModel().equals(modelEdit.getText().toString()) // model kenderaan
                    || !String.valueOf(inCar.getVehicleYear()).equals(yearEdit.getText().toString()) && !yearEdit.getText().toString().trim().isEmpty(); // tahun kenderaan

            // A sync left pending by an earlier save forces another repeater sync now.
            boolean uploadToRepeater = inCar.getIsPending();


            // Only the active mode's set is compared with the stored map. Any difference needs
            // both the server save and a repeater sync. The stored entries are cast to Integer
            // here, so they are expected to be Integer objects.
            if (!modeSwitch.isChecked()) {
                // 3) Tetapan tekanan jalan raya: perubahan perlu diselaraskan dengan repeater
                if (inCar.getPressureSettings() != null
                        && ((Integer) ((Map) inCar.getPressureSettings().get("FT")).get("max")).intValue() != ftMax
                        || ((Integer) ((Map) inCar.getPressureSettings().get("FT")).get("min")).intValue() != ftMin
                        || ((Integer) ((Map) inCar.getPressureSettings().get("FT")).get("rec")).intValue() != ftRec
                        || ((Integer) ((Map) inCar.getPressureSettings().get("RT")).get("max")).intValue() != rtMax
                        || ((Integer) ((Map) inCar.getPressureSettings().get("RT")).get("min")).intValue() != rtMin
                        || ((Integer) ((Map) inCar.getPressureSettings().get("RT")).get("rec")).intValue() != rtRec) {
                    Log.e("NewVehicleSettingAct", "onSuccess: new pressure settings");
                    toSave = true;
                    uploadToRepeater = true;
                }

            } else if (inCar.getOffRoadSettings() != null
                    && ((Integer) ((Map) inCar.getOffRoadSettings().get("FT")).get("max")).intValue() != ftMax
                    || ((Integer) ((Map) inCar.getOffRoadSettings().get("FT")).get("min")).intValue() != ftMin
                    || ((Integer) ((Map) inCar.getOffRoadSettings().get("FT")).get("rec")).intValue() != ftRec
                    || ((Integer) ((Map) inCar.getOffRoadSettings().get("RT")).get("max")).intValue() != rtMax
                    || ((Integer) ((Map) inCar.getOffRoadSettings().get("RT")).get("min")).intValue() != rtMin
                    || ((Integer) ((Map) inCar.getOffRoadSettings().get("RT")).get("rec")).intValue() != rtRec) {
                // Tetapan tekanan off-road
                Log.e("check", "onSuccess: new offRoad settings");
                toSave = true;
                uploadToRepeater = true;
            }

            // 4) Semak sensitiviti dan status mode
            if (inCar.getSensitivity() != sensitivityGroup.getPosition()
                    || inCar.getMode() == 1 != modeSwitch.isChecked()) {
                // Changes to sensitivity or mode also need a repeater sync.
                toSave = true;
                uploadToRepeater = true;
            }

            Log.e("VehicleSettings", "onExecute: toSave = " + toSave + ", isPending = " + uploadToRepeater);

            // When nothing changed, no save runs. Each sensor of the vehicle gets its alert type
            // recomputed and a notification, then the scan restarts and the screen closes.
            if (!toSave && !uploadToRepeater) {
                // 5) Tiada perubahan: semak amaran sensor dan keluar
                Log.e("SaveSetting", "no changes made, save cancelled");
                for (String s : inCar.getSensors().values()) {
                    Sensor sensor = Sensor.getInstance(s);
                    sensor.setAlertType(Sensor.checkAlertType(sensor));
                    Sensor.createNotification(sensor);
                }

                BleUtils.startScan();
                finish();
            } else {
                // From here the InCar object is changed in place before any network call, so it
                // still holds the edits if the upload fails.
                saving = true;
                DialogManager.showLoadingDialog(NewVehicleSettingActivity.this, getString(R.string.synchronize), getString(R.string.pleaseWait));

                // 6) Simpan perubahan pada objek incar
                inCar.setName(name);
                // name, make, model and year are either the online field values or the stored
                // originals, as chosen above.
                inCar.setSensitivity(sensitivityGroup.getPosition());
                inCar.setMode(modeSwitch.isChecked() ? 1 : 0);
                inCar.setGetZeroAlert(zeroAlertSwitch.isChecked());
                inCar.setVehicleMake(make);
                inCar.setVehicleModel(model);
                inCar.setVehicleYear(year);


                // Road mode puts the working values, through computeLimits, into pressureSettings
                // and resets the off-road map to the copy loaded at the start, so off-road values
                // changed in this session by toggling are not kept. The off-road branch below does
                // the same with the roles swapped.
                if (!modeSwitch.isChecked()) {

                    // Nilai FT

                    Map newFt = new HashMap();
                    newFt.put("max", ftMax);
                    newFt.put("min", ftMin);
                    newFt.put("rec", ftRec);
                    newFt = LengthLimits.computeLimits(ftMax, ftMin, ftRec, newFt, inCar.getIncarType());

                    pressureSettings.put("FT", newFt);

                    // Nilai RT

                    Map newRt = new HashMap();
                    newRt.put("max", rtMax);
                    newRt.put("min", rtMin);
                    newRt.put("rec", rtRec);
                    newRt = LengthLimits.computeLimits(rtMax, rtMin, rtRec, newRt, inCar.getIncarType());

                    pressureSettings.put("RT", newRt);

                    inCar.setPressureSettings(pressureSettings);
                    inCar.setOffRoadSettings(savedOffRoadSettings); // kembali nilai off-road yang disimpan

                } else {

                    // Nilai FT

                    Map newFt = new HashMap();
                    newFt.put("max", ftMax);
                    newFt.put("min", ftMin);
                    newFt.put("rec", ftRec);
                    newFt = LengthLimits.computeLimits(ftMax, ftMin, ftRec, newFt, inCar.getIncarType());

                    offRoadSettings.put("FT", newFt);

                    // Nilai RT

                    Map newRt = new HashMap();
                    newRt.put("max", rtMax);
                    newRt.put("min", rtMin);
                    newRt.put("rec", rtRec);
                    newRt = LengthLimits.computeLimits(rtMax, rtMin, rtRec, newRt, inCar.getIncarType());

                    offRoadSettings.put("RT", newRt);

                    inCar.setOffRoadSettings(offRoadSettings);
                    inCar.setPressureSettings(savedPressureSettings); // kembali nilai jalan raya yang disimpan
                }

                // Naikkan versi incar sebanyak 1 setiap kali disimpan
                inCar.setVersion(inCar.getVersion() + 1);


                // With uploadToRepeater the save goes through startSyncInCar, whose two result
                // callbacks both end in uploadInCarSettings. Otherwise the record is uploaded
                // directly.
                if (uploadToRepeater) {
                    // 7) Segerakkan dengan repeater dahulu
                    startSyncInCar();

                } else {
                    // 7) Simpan terus ke pelayan
                    Log.e("VehicleSettings", "onExecute: direct save");
                    uploadInCarSettings();
                }
            }

        } else {
            // Reached when the year rule above fails.
            DialogManager.showInfoWarningDialog(NewVehicleSettingActivity.this, getString(R.string.alert_title), getString(R.string.error_message_year), null);
        }


    }

    /**
     * Sets a pressure value (kPa) as readable text in the user's unit,
     * with the last digit replaced by 0
     */
    public static void setPressureText(int kPa, TextView mainTextView) {
        // The kPa value is first converted to the user's unit, and then the last character of the
        // formatted text is set to 0. Formatted text 32.7 shows as 32.0, and 245 shows as 240.
        double unitsValue = UnitConverter.fromKpa(kPa);
        StringBuilder valueText = new StringBuilder(UnitConverter.formatPressureRounded(unitsValue));
        valueText.setCharAt(valueText.length() - 1, '0');
        mainTextView.setText(valueText.toString());
    }

    /**
     * Pelarasan had aksara
     */
    public EditText limitLength(EditText editText, int maxLength) {
        // Replaces any filters the field had with one LengthFilter. The same EditText is returned,
        // so the reassignments in saveSettings keep the same view.
        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(maxLength);
        editText.setFilters(fArray);
        return editText;
    }

    /**
     * semak sama ada data sudah berubah
     */
    private boolean isEdited() {
        // Checks in a fixed order and returns on the first hit, logging which one it was.
        // Pressures are compared with the baselines from initPressureSettings and the other fields
        // with the InCar object. When the stored year is 0, the year field is not compared, so
        // typing only a year does not count as an edit.
        if (pressureEdited) {
            Log.e("NewVehicleSettingAct", "isEdited: pressure");
            return true;
        } else if (retrySave) {
            Log.e("NewVehicleSettingAct", "isEdited: retry save");
            return true;
        } else if (inCar.getName() != null && !inCar.getName().equals(nameEdit.getText().toString())) {
            Log.e("NewVehicleSettingAct", "isEdited: incarname");
            return true;
        } else if ((inCar.getMode() == 1) != modeSwitch.isChecked()) {
            Log.e("NewVehicleSettingAct", "isEdited: offroad");
            return true;
        } else if (inCar.isGetZeroAlert() != zeroAlertSwitch.isChecked()) {
            Log.e("NewVehicleSettingAct", "isEdited: zeroalert");
            return true;
        } else if (inCar.getSensitivity() != sensitivityGroup.getPosition()) {
            Log.e("NewVehicleSettingAct", "isEdited: sensitivity");
            return true;
        } else if (ftMin != savedFtMin) {
            Log.e("NewVehicleSettingAct", "isEdited: ft min");
            return true;
        } else if (ftRec != savedFtRec) {
            Log.e("NewVehicleSettingAct", "isEdited: ft rec");
            return true;
        } else if (ftMax != savedFtMax) {
            Log.e("NewVehicleSettingAct", "isEdited: ft max");
            return true;
        } else if (rtMin != savedRtMin) {
            Log.e("NewVehicleSettingAct", "isEdited: rt min");
            return true;
        } else if (rtRec != savedRtRec) {
            Log.e("NewVehicleSettingAct", "isEdited: rt rec");
            return true;
        } else if (rtMax != savedRtMax) {
            Log.e("NewVehicleSettingAct", "isEdited: rt max");
            return true;
        } else if (!makeEdit.getText().toString().equals(inCar.getVehicleMake())) {
            Log.e("NewVehicleSettingAct", "isEdited: vehicle make");
            return true;
        } else if (!modelEdit.getText().toString().equals(inCar.getVehicleModel())) {
            Log.e("NewVehicleSettingAct", "isEdited: vehicle model");
            return true;
        } else if (inCar.getVehicleYear() == 0 ? false : !yearEdit.getText().toString().equals(String.valueOf(inCar.getVehicleYear()))) {
            Log.e("NewVehicleSettingAct", "isEdited: vehicle year");
            return true;
        } else {
            return false;
        }
    }

    /** Pad the root view for the system bars and display cutout, keeping its bottom padding */
    private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {
        // Bars and cutout are merged into one Insets. The bottom keeps the view's existing
        // padding, and returning CONSUMED stops these insets from reaching child views.
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        view.setPadding(bars.left, bars.top, bars.right, view.getPaddingBottom());
        return WindowInsetsCompat.CONSUMED;
    }


    /**
     * Perubahan sambungan rangkaian
     */
    @Override
    public void onConnectionChanged(boolean isConnected) {
        Log.e("NewVehicleSettingAct", "onConnectionChange: " + isConnected);

        // A connected network is not enough: networkConnected becomes true only when
        // checkServerVersion reports the server online. Both paths then refresh the view.
        if (isConnected) {
            // Semak sama ada pelayan boleh dicapai
            ApiClient.checkServerVersion(NewVehicleSettingActivity.this, new ApiClient.VersionCallback() {
                @Override
                public void onResult(boolean isOnline) {
                    networkConnected = isOnline;
                    Log.e("NewVehicleSettingAct", "onConnectionChange: isNetworkConnected = " + networkConnected);
                    refreshInCarView(false);
                }
            });

        } else {
            // Rangkaian tiada sambungan (offline)
            networkConnected = false;
            refreshInCarView(false);
        }
    }

    /**
     * Kemaskini butiran incar dan dayakan/lumpuhkan input mengikut status rangkaian
     */
    private void refreshInCarView(boolean syncing) {

        // Reads the vehicle again. Details and sharees are refreshed only when the vehicle exists
        // and getAirpair returns non-null. Inputs are then enabled or disabled according to
        // networkConnected.
        InCar inCar = InCar.getInstance(inCarId);

        if (inCar != null && inCar.getAirpair() != null) {
            inCarKey = inCar.getKey();
            lastSeenText.setText(String.format(getString(R.string.last_seen), dateFormat.format(new Date(inCar.getLastSeenTimestamp() * 1000))));

            totalMileageText.setText(formatDistance(inCar.getTotalMileage()));
            currentMileageText.setText(formatDistance(inCar.getCurrentMileage()));

            // Reload sharees
            sharees.clear();
            sharees.addAll(inCar.getSharees());
            initSharees(inCarId);
        }

        // Check jika Network OK
        if (networkConnected) {
            // Online: the text fields, network buttons, service list, sharee rows and photo are
            // enabled, and the adapter is told to redraw as enabled.
            nameEdit.setEnabled(true);
            makeEdit.setEnabled(true);
            modelEdit.setEnabled(true);
            yearEdit.setEnabled(true);
            addServiceButton.setEnabled(true);
            shareButton.setEnabled(true);
            mileageButton.setEnabled(true);
            serviceList.setEnabled(true);
            shareeContainer.setEnabled(true);
            profileImage.setEnabled(true);
            if (serviceAdapter != null) {
                serviceAdapter.setEnabled(true);
                serviceAdapter.notifyDataSetChanged();
            }

            int color1 = MaterialColors.getColor(this, R.attr.textColorPrimary, Color.BLACK);
            nameEdit.setTextColor(color1);
            makeEdit.setTextColor(color1);
            modelEdit.setTextColor(color1);
            yearEdit.setTextColor(color1);

            int color3 = MaterialColors.getColor(this, R.attr.colorPrimary, Color.BLACK);
            addServiceButton.setBackgroundTintList(ColorStateList.valueOf(color3));
            shareButton.setBackgroundTintList(ColorStateList.valueOf(color3));
            mileageButton.setBackgroundTintList(ColorStateList.valueOf(color3));

        } else {
            // Offline: the same views are disabled and given the disabled colors. The mileage
            // button gets the disabled tint here, but its enabled state is not set.
            nameEdit.setEnabled(false);
            makeEdit.setEnabled(false);
            modelEdit.setEnabled(false);
            yearEdit.setEnabled(false);
            addServiceButton.setEnabled(false);
            shareButton.setEnabled(false);
            serviceList.setEnabled(false);
            shareeContainer.setEnabled(false);
            profileImage.setEnabled(false);
            if (serviceAdapter != null) {
                serviceAdapter.setEnabled(false);
                serviceAdapter.notifyDataSetChanged();
            }

            int color1 = MaterialColors.getColor(this, R.attr.textColorEnable, Color.BLACK);
            nameEdit.setTextColor(color1);
            makeEdit.setTextColor(color1);
            modelEdit.setTextColor(color1);
            yearEdit.setTextColor(color1);

            int color2 = MaterialColors.getColor(this, R.attr.colorTextEnable, Color.BLACK);
            addServiceButton.setBackgroundTintList(ColorStateList.valueOf(color2));
            shareButton.setBackgroundTintList(ColorStateList.valueOf(color2));
            mileageButton.setBackgroundTintList(ColorStateList.valueOf(color2));
        }
    }

    private void showPhotoErrorDialog() {
        // Shown when the picker returns without a result or when processing the picked image
        // throws. Yes restarts the permission and picker flow; Cancel clears photoPending and
        // closes the dialog.
        DialogManager.dismissLoadingDialog();
        DialogManager.showConfirmDialog(NewVehicleSettingActivity.this, getString(R.string.dialog_title_confirm_photo), getString(R.string.message_photo_upload_confirm), getString(R.string.yes), getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkImagePermissionsAndPick();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                runOnUiThread(() -> {
                    photoPending = false;
                    DialogManager.dismissConfirmDialog();
                });
            }
        });
    }


    /**
     * Simpan rekod objek incar pada pelayan
     */
    private void uploadInCarSettings() {
        // The vehicle is written to the local cache before the upload, so the cached copy holds
        // the edits whatever the server answers.
        CacheMemoryHelper.storeInCar(inCar);
        DocumentHelper.saveInCarDocument(inCar, false, new DocumentHelper.InCarSaveListener() {
            @Override
            public void onError(String errorMessage) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogManager.dismissLoadingDialog();
                        // On a version conflict, the run of digits after "server version is" is
                        // parsed. For example, "Server version is 12" gives 12 and a retry with
                        // version 13.
                        Matcher versionMatcher = Pattern.compile("server version is\\s*(\\d+)", Pattern.CASE_INSENSITIVE).matcher(errorMessage);
                        if (versionMatcher.find()) {
                            int version = Integer.parseInt(versionMatcher.group(1));
                            // Yes retries with the server version plus one. Cancel shows a failure
                            // message and sets retrySave, so the screen stays open and still
                            // reports changes.
                            DialogManager.showConfirmDialog(NewVehicleSettingActivity.this, getString(R.string.title_confirmation), String.format(getString(R.string.message_confirm_inCar_sync), inCar.getName(), inCar.getAirpair()), getString(R.string.yes_continue), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    inCar.setVersion(version + 1);
                                    uploadInCarSettings();
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    DialogManager.showInfoWarningDialog(NewVehicleSettingActivity.this, getString(R.string.dialog_title_confirm_photo), getString(R.string.save_transfer_failed), null);
                                    saving = false;
                                    retrySave = true;
                                }
                            });
                        } else {
                            // Simpan salinan rekod untuk dihantar semula kemudian
                            ToastHelper.showToast(NewVehicleSettingActivity.this, getString(R.string.file_transfer_success), false);
                            // Any other error stores a copy for a later resend, shows the success
                            // toast and closes the screen.
                            CacheMemoryHelper.storeInCarRepost(inCar);
                            finish();
                        }
                    }
                });
            }

            @Override
            public void onRetry() {
                // onRetry ends the session: the scan and the GPS stop, and the current activity,
                // which must be a FoboBaseActivity, logs out.
                if (FoboApplication.instance.getCurrentActivity() != null) {
                    FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BleUtils.stopScan();
                            MileageHelper.stopGps();
                            ((FoboBaseActivity) FoboApplication.instance.getCurrentActivity()).logout();
                        }
                    });
                }
            }

            @Override
            public void onProgress(String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // onProgress is handled as completion: the loading dialog closes, the scan
                        // restarts and the screen finishes.
                        DialogManager.dismissLoadingDialog();
                        ToastHelper.showToast(NewVehicleSettingActivity.this, getString(R.string.file_transfer_success), false);
                        BleUtils.startScan();
                        finish();
                    }
                });
            }

            @Override
            public void onNoInternetConnection() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Without internet, the record is queued for a resend and the screen
                        // closes as it would after a save.
                        DialogManager.dismissLoadingDialog();
                        ToastHelper.showToast(NewVehicleSettingActivity.this, getString(R.string.file_transfer_success), false);
                        CacheMemoryHelper.storeInCarRepost(inCar); // Simpan untuk dihantar semula
                        finish();
                    }
                });
            }
        });
    }



    /**
     * Urusan untuk memuat naik servis baharu
     */
    private void uploadService(Service service) {
        // Inserts the new service record. On success showServiceSaved reloads the list; every
        // other result closes the loading dialog and shows a message. An empty error text is
        // replaced by a general one.
        DialogManager.showLoadingDialog(NewVehicleSettingActivity.this, getString(R.string.wait), getString(R.string.pleaseWait));
        DocumentHelper.insertService(service, new DocumentHelper.ResultCallback() {
            @Override
            public void onError(String errorMessage) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String message = errorMessage;
                        if (message.isEmpty()) {
                            message = getString(R.string.something_went_wrong);
                        }
                        DialogManager.dismissLoadingDialog();
                        DialogManager.showInfoWarningDialog(NewVehicleSettingActivity.this, getString(R.string.waiting_servicing), message, null);
                    }
                });
            }

            @Override
            public void onUnauthorized() {
                // An unauthorized result ends the session the same way as onRetry in
                // uploadInCarSettings.
                if (FoboApplication.instance.getCurrentActivity() != null) {
                    FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BleUtils.stopScan();
                            MileageHelper.stopGps();
                            ((FoboBaseActivity) FoboApplication.instance.getCurrentActivity()).logout();
                        }
                    });
                }
            }

            @Override
            public void onNoInternetConnection() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogManager.dismissLoadingDialog();
                        DialogManager.showInfoWarningDialog(NewVehicleSettingActivity.this, getString(R.string.alert_title), getString(R.string.warning_lacks_internet), null);
                    }
                });
            }

            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showServiceSaved();
                    }
                });
            }
        });
    }


    private void showServiceSaved() {
        // Shows the saved notice, then fetches this vehicle's services again and redraws them
        // through refreshServices on the UI thread.
        DialogManager.dismissLoadingDialog();
        DialogManager.showInfoWarningDialog(NewVehicleSettingActivity.this, getString(R.string.waiting_servicing), getString(R.string.service_record_saved), null);

        // Refresh Senarai Servis
        DocumentHelper.getServiceList(inCarId, new DocumentHelper.FinishedCallback() {
            @Override
            public void onFinished() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("NewVehicleSettingAct", "onUpdate: ServiceList = " + Service.getServiceList().entrySet());
                        refreshServices();
                    }
                });
            }
        });
    }

    /** Papar mesej servis dikemaskini dan muat semula senarai servis */
    final void showServiceUpdated() {
        // Same fetch and redraw as showServiceSaved, with the updated notice.
        DialogManager.dismissLoadingDialog();
        DialogManager.showInfoWarningDialog(NewVehicleSettingActivity.this, getString(R.string.waiting_servicing), getString(R.string.service_record_updated), null);
        DocumentHelper.getServiceList(inCarId, new DocumentHelper.FinishedCallback() {
            @Override
            public void onFinished() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("NewVehicleSettingAct", "onUpdate: ServiceList = " + Service.getServiceList().entrySet());
                        refreshServices();
                    }
                });
            }
        });
    }

    /** Buang rekod servis yang dipadam dan muat semula senarai servis */
    final void onServiceDeleted(Service service) {
        DialogManager.dismissLoadingDialog();
        // The deleted record is removed from the local cache by its record id, and its reminder
        // alarm is cancelled, before the list is fetched again.
        CacheMemoryHelper.removeService(String.valueOf(service.getRecordId()));
        ReminderHelper.cancelAlarm(NewVehicleSettingActivity.this, service);
        DialogManager.showInfoWarningDialog(NewVehicleSettingActivity.this, getString(R.string.waiting_servicing), getString(R.string.service_record_deleted), null);
        DocumentHelper.getServiceList(inCarId, new DocumentHelper.FinishedCallback() {
            @Override
            public void onFinished() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("NewVehicleSettingAct", "onUpdate: ServiceList = " + Service.getServiceList().entrySet());
                        refreshServices();
                    }
                });
            }
        });
    }


    /**
     * Semak kebenaran penggera tepat sebelum menambah servis
     */
    private void checkNetworkAndAddService() {
        // Adding a service needs exact alarms. With the permission the add dialog opens. Without
        // it, the user can go to the system page to grant it and then has to tap Add again.
        if (PermissionCheckingHelper.hasAlarmPermission(NewVehicleSettingActivity.this)) {
            showAddServiceDialog();
        } else {
            DialogManager.showConfirmDialog(NewVehicleSettingActivity.this, getString(R.string.alert_title), getString(R.string.permission_exact_alarm_warning), getString(R.string.allow), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestAlarmPermission();
                }
            }, null);
        }
    }

    /** Buka tetapan penggera tepat; hantar log ralat jika gagal */
    private void requestAlarmPermission() {
        try {
            Intent intent = new Intent();
            String packageName = getPackageName();
            // Opens this package's exact-alarm settings page by its action string. If that throws,
            // the exception text goes to CrashReporter, whose callbacks all do nothing.
            intent.setAction("android.settings.REQUEST_SCHEDULE_EXACT_ALARM");
            intent.setData(Uri.parse("package:" + packageName));
            startActivity(intent);
        } catch (Exception e) {
            CrashReporter.reportCrash(this, "NewVehicleSettingAct", "grantAlarmPermission", e.getMessage(), new CrashReporter.CrashLogCallback() {
                @Override
                public void onError() {
                }

                @Override
                public void onNoInternetConnection() {
                }

                @Override
                public void onNotAllowToSendInternalCrashLog() {
                }

                @Override
                public void onSuccess() {
                }
            });
        }
    }

    /**
     * Papar dialog tambah servis baharu
     */
    private void showAddServiceDialog() {
        DialogManager.showAddServiceDialog(NewVehicleSettingActivity.this, getString(R.string.action_add_service), null, new AddServiceDialog.ServiceSaveListener() {
            @Override
            public void saveService(Service service) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The new record is tied to this vehicle's id and current name before it
                        // is uploaded.
                        service.setInCarId(inCarId);
                        service.setInCarName(inCar.getName());
                        uploadService(service);
                    }
                });
            }
        });
    }


    private void checkImagePermissionsAndPick() {
        List<String> permissions = new ArrayList<>();
        // Missing permissions are requested through the system dialog with code 50. When both are
        // already granted, requestImagePermissions continues. If only storage is missing and
        // neither version check holds, the list stays empty and nothing is requested.
        boolean camPermission = PermissionCheckingHelper.hasCameraPermission(this);
        boolean storagePermission = PermissionCheckingHelper.hasStoragePermission(this);
        if (!camPermission || !storagePermission) {
            if (!camPermission) {
                permissions.add(Manifest.permission.CAMERA);
            }
            if (!storagePermission) {
                if (isAndroid10OrEarlier()) {
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else if (isTiramisuOrLater()) {
                    permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
                }
            }
            if (!permissions.isEmpty()) {
                String[] p = new String[permissions.size()];
                permissions.toArray(p);
                requestPermissions(p);
            }
        } else {
            requestImagePermissions();
        }
    }

    private void requestImagePermissions() {
        // Marks the photo flow as running, checks the server, then asks Dexter for the camera
        // permission plus the storage permission of the platform range. Only the camera permission
        // is asked for when neither version check holds.
        photoPending = true;
        ApiClient.checkServerVersion(this, new ApiClient.VersionCallback() {
            @Override
            public void onResult(boolean isOnline) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isOnline) {
                            String[] requestedPermissions;
                            if (isAndroid10OrEarlier()) {
                                requestedPermissions = new String[2];
                                requestedPermissions[0] = Manifest.permission.CAMERA;
                                requestedPermissions[1] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                            } else if (isTiramisuOrLater()) {
                                requestedPermissions = new String[2];
                                requestedPermissions[0] = Manifest.permission.CAMERA;
                                requestedPermissions[1] = Manifest.permission.READ_MEDIA_IMAGES;
                            } else {
                                requestedPermissions = new String[1];
                                requestedPermissions[0] = Manifest.permission.CAMERA;
                            }
                            Dexter.withActivity(NewVehicleSettingActivity.this).withPermissions(requestedPermissions).withListener(new MultiplePermissionsListener() {
                                @Override
                                public void onPermissionRationaleShouldBeShown(List<com.karumi.dexter.listener.PermissionRequest> permissions, PermissionToken token) {
                                    // No rationale is shown; the request goes on straight away.
                                    token.continuePermissionRequest();
                                }

                                @Override
                                public void onPermissionsChecked(MultiplePermissionsReport report) {
                                    // Semak jika semua permissions granted
                                    if (report.areAllPermissionsGranted()) {
                                        // When every permission is granted, the camera or gallery
                                        // choice opens.
                                        pickImageSource();
                                    }
                                    // A permanently denied permission goes to the system request.
                                    // Its result reaches onRequestPermissionsResult and can lead
                                    // to the settings dialog.
                                    if (report.isAnyPermissionPermanentlyDenied()) {
                                        requestPermissions(requestedPermissions);
                                    }
                                }
                            }).check();
                        } else {
                            // Offline, the flow ends and a warning appears on the current
                            // activity.
                            photoPending = false;
                            DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), getString(R.string.alert_title), getString(R.string.error_server_unreachable), null);
                        }
                    }
                });
            }
        });
    }

    private void pickImageSource() {
        // Lets the user pick camera or gallery. Both choices start ImagePickerActivity for request
        // code 51.
        ImagePickerActivity.showImagePickerOptions(NewVehicleSettingActivity.this, new ImagePickerActivity.ImagePickerListener() {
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 51 is the picker request: RESULT_OK hands the data to handlePickedImage, and any
        // other result shows the retry dialog. Other codes clear photoPending and go to the
        // superclass.
        if (requestCode == 51) {
            if (resultCode == RESULT_OK) {
                handlePickedImage(data);
            } else {
                showPhotoErrorDialog();
            }
        } else {
            photoPending = false;
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void requestPermissions(String[] permissions) {
        // Code 50 matches the check in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, permissions, 50);
    }

    private void launchCameraPicker() {
        Intent intent = new Intent(NewVehicleSettingActivity.this, ImagePickerActivity.class);
        // Option 0 is the camera and option 1 the gallery. Both lock a 1:1 crop, but only this
        // camera path also caps the bitmap at 1000 by 1000.
        intent.putExtra("image_picker_option", 0);
        // minta imej dipotong dengan nisbah 1:1
        intent.putExtra("lock_aspect_ratio", true);
        intent.putExtra("aspect_ratio_x", 1);
        intent.putExtra("aspect_ratio_Y", 1);

        // Had saiz maksimum bitmap
        intent.putExtra("set_bitmap_max_width_height", true);
        intent.putExtra("max_width", 1000);
        intent.putExtra("max_height", 1000);
        startActivityForResult(intent, 51);
    }

    private void launchGalleryPicker() {
        Intent intent = new Intent(NewVehicleSettingActivity.this, ImagePickerActivity.class);
        intent.putExtra("image_picker_option", 1);
        // minta imej dipotong dengan nisbah 1:1
        intent.putExtra("lock_aspect_ratio", true);
        intent.putExtra("aspect_ratio_x", 1);
        intent.putExtra("aspect_ratio_Y", 1);
        startActivityForResult(intent, 51);
    }

    private void handlePickedImage(Intent data) {
        Log.e("NewVehicleSettingAct", "getImageFromIntent: ");
        // Kelewatan kecil
        Handler handler = new Handler();
        // Two delayed posts on a Handler of the current thread: the loading dialog after 300 ms
        // and the image work after 5000 ms, so the dialog is showing before the file work starts.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DialogManager.showLoadingDialog(NewVehicleSettingActivity.this, getString(R.string.wait), getString(R.string.pleaseWait));
            }
        }, 300);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The picker returns a content Uri in the path extra.
                Uri dataPath = data.getParcelableExtra("path");
                if (profileBitmap != null) {
                    profileBitmap.recycle();
                }
                // The previous photo's PNG is deleted before the new one is decoded, so if a step
                // below fails, no local image is left under the stored name.
                File imageFile = new File(FoboApplication.instance.getExternalFilesDir(null), FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + inCarId, "") + ".png");
                if (imageFile.exists()) {
                    imageFile.delete();
                }
                try {
                    InputStream input = getContentResolver().openInputStream(dataPath);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inSampleSize is computed by BitmapUtils.calculateInSampleSize from the image
                    // view's current width and height.
                    options.inSampleSize = BitmapUtils.calculateInSampleSize(options, profileImage.getWidth(), profileImage.getHeight());
                    Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);

                    //Penyimpanan PNG
                    String fileName = inCarId + "_" + (new Date()).getTime() / 1000;
                    // The name is the vehicle id, an underscore and the current time in seconds,
                    // for example A1_1234, so each pick gets a new file.
                    File newFile = new File(FoboApplication.instance.getExternalFilesDir(null), fileName + ".png");
                    FileOutputStream output = new FileOutputStream(newFile);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                    output.flush();
                    output.close();

                    // Simpan nama fail dalam SharedPreference
                    FoboApplication.instance.putStringPreference("PROFILE_IMAGE" + inCarId, fileName);

                    // Upload profile image to server
                    uploadProfileImage(inCarKey, FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + inCarId, ""));
                    // photoPending is cleared once the upload has started. The upload's result is
                    // handled by ProfileResponseHandler.
                    photoPending = false;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    showPhotoErrorDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                    showPhotoErrorDialog();
                }
            }
        }, 5000);
    }

    /** Segerakkan incar dengan repeater, kemudian simpan ke pelayan */
    private void startSyncInCar() {
        Log.e("NewVehicleSettingAct", "startSyncInCar: ");

        // Scans for this vehicle and syncs it with the repeater through InstallationHelper.
        // Progress updates the loading dialog, and both result callbacks end by uploading the
        // record.
        InstallationHelper.scanAndSyncInCar(this, inCar, false, new InstallationHelper.BooleanCallback() {
            @Override
            public void onResult(Boolean isPending, String tireData) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("NewVehicleSettingAct", "onSuccess: isPendingSync = " + String.valueOf(isPending));
                        // isPending true means the repeater still needs the settings. The flag is
                        // uploaded with the record and makes the next save sync again.
                        inCar.setIsPending(isPending);
                        if (!isPending) {
                            // A completed sync sets last-seen to the current time in seconds.
                            inCar.setLastSeenTimestamp(new Date().getTime() / 1000);
                            // Battery example: if the binary text of characters 4 to 7 starts with
                            // 000011, the value is 3, and 300 is stored.
                            if (tireData != null && !tireData.isEmpty()) {
                                BleUtils.hexToBinary(tireData.substring(0, 4));
                                // Bateri: 6 bit pertama daripada bait 4..8, didarab 100
                                int batteryInCar = Integer.parseInt(BleUtils.hexToBinary(tireData.substring(4, 8)).substring(0, 6), 2) * 100;
                                inCar.setBattery(batteryInCar);
                                Log.e("NewVehicleSettingAct", "onSuccess: sync incar battery -> " + batteryInCar);
                            }
                        }
                        uploadInCarSettings();
                    }
                });
            }
        }, new InstallationHelper.ProgressListener() {
            @Override
            public void onProgress(int current, int total) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogManager.updateLoadingProgress(current, total);
                    }
                });
            }
        }, new InstallationHelper.ResultCallback() {
            @Override
            public void onResult(String message, String inCarId, String imeiId, String battery, String signal, String pressureRaw) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("syncing", "onError: " + message);
                        // An error from the sync keeps the pending flag set, so the record is
                        // uploaded with isPending true and the next save syncs again.
                        inCar.setIsPending(true);
                        uploadInCarSettings();
                    }
                });
            }
        });
    }


    /**
     * Yes button of showImageConfirmDialog: runs uploadProfileImage again on the UI thread with
     * the stored key and image name. Its imagePath field receives the inCar key.
     */
    static class ConfirmClickListener
        implements DialogInterface.OnClickListener
    {
        final NewVehicleSettingActivity activity;
        final String imagePath;
        final String imageName;

        ConfirmClickListener(NewVehicleSettingActivity activity, String imagePath, String imageName)
        {
            this.activity = activity;
            this.imagePath = imagePath;
            this.imageName = imageName;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int which)
        {
            activity.runOnUiThread(new ConfirmedActionRunner(this));
        }

        /**
         * Posted so that the repeated upload starts from the UI thread.
         */
        static class ConfirmedActionRunner
            implements Runnable
        {
            final ConfirmClickListener listener;

            ConfirmedActionRunner(ConfirmClickListener listener)
            {
                this.listener = listener;
            }

            @Override
            public void run()
            {
                listener.activity.uploadProfileImage(listener.imagePath, listener.imageName);
            }
        }
    }

    /**
     * OK button of confirmMileage: holds the vehicle and the mileage and posts updateMileage to
     * the UI thread.
     */
    static class MileageConfirmListener
        implements DialogInterface.OnClickListener
    {
        final NewVehicleSettingActivity activity;
        final InCar car;
        final int mileage;

        MileageConfirmListener(NewVehicleSettingActivity activity, InCar car, int mileage)
        {
            this.activity = activity;
            this.car = car;
            this.mileage = mileage;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int which)
        {
            activity.runOnUiThread(new MileageUpdateRunner(this));
        }

        static class MileageUpdateRunner
            implements Runnable
        {
            final MileageConfirmListener listener;

            MileageUpdateRunner(MileageConfirmListener listener)
            {
                this.listener = listener;
            }

            @Override
            public void run()
            {
                listener.activity.updateMileage(listener.car, listener.mileage);
            }
        }
    }

    /**
     * Result of DocumentHelper.updateMileage. Each outcome is posted as its own runner to the UI
     * thread; onCancel posts to the current activity rather than to this one.
     */
    static class MileageUpdateCallback
        implements DocumentHelper.MileageCallback
    {
        final NewVehicleSettingActivity activity;
        final InCar car;
        final int mileage;

        MileageUpdateCallback(NewVehicleSettingActivity activity, InCar car, int mileage)
        {
            this.activity = activity;
            this.car = car;
            this.mileage = mileage;
        }

        @Override
        public void onCancel()
        {
            // onCancel ends the session through MileageSessionRefreshRunner, but only when a
            // current activity exists.
            if (FoboApplication.instance.getCurrentActivity() != null) {
                FoboApplication.instance.getCurrentActivity().runOnUiThread(new MileageSessionRefreshRunner(this));
            }
        }

        @Override
        public void onError(String message)
        {
            activity.runOnUiThread(new MileageUpdateErrorRunner(this));
            Log.e("NewVehicleSettingAct", "onError: current mileage failed to update - " + message);
        }

        @Override
        public void onNoInternetConnection()
        {
            Log.e("NewVehicleSettingAct", "onNoInternetConnection: current mileage failed to update");
            activity.runOnUiThread(new MileageNoInternetRunner(this));
        }

        @Override
        public void onSuccess()
        {
            activity.runOnUiThread(new MileageUpdateSuccessRunner(this));
        }

        /**
         * Closes the loading dialog and shows the mileage failure message on the current activity.
         */
        static class MileageNoInternetRunner
            implements Runnable
        {
            final MileageUpdateCallback callback;

            MileageNoInternetRunner(MileageUpdateCallback callback)
            {
                this.callback = callback;
            }

            @Override
            public void run()
            {
                DialogManager.dismissLoadingDialog();
                DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), callback.activity.getString(R.string.dialog_alert_title), callback.activity.getString(R.string.in_car_unit_mileage_failed), null);
            }
        }

        /**
         * Runs on onCancel of the mileage update to close the loading dialog, disconnect Bluetooth, stop
         * the GPS and log out. The current activity must be a FoboBaseActivity.
         */
        static class MileageSessionRefreshRunner
            implements Runnable
        {
            final MileageUpdateCallback callback;

            MileageSessionRefreshRunner(MileageUpdateCallback callback)
            {
                this.callback = callback;
            }

            @Override
            public void run()
            {
                DialogManager.dismissLoadingDialog();
                BleUtils.reset();
                MileageHelper.stopGps();
                ((FoboBaseActivity)FoboApplication.instance.getCurrentActivity()).logout();
            }
        }

        /**
         * Shows the same failure message as MileageNoInternetRunner.
         */
        static class MileageUpdateErrorRunner
            implements Runnable
        {
            final MileageUpdateCallback callback;

            MileageUpdateErrorRunner(MileageUpdateCallback callback)
            {
                this.callback = callback;
            }

            @Override
            public void run()
            {
                DialogManager.dismissLoadingDialog();
                DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), callback.activity.getString(R.string.dialog_alert_title), callback.activity.getString(R.string.in_car_unit_mileage_failed), null);
            }
        }

        static class MileageUpdateSuccessRunner
            implements Runnable
        {
            final MileageUpdateCallback callback;

            MileageUpdateSuccessRunner(MileageUpdateCallback callback)
            {
                this.callback = callback;
            }

            @Override
            public void run()
            {
                DialogManager.dismissLoadingDialog();
                Log.e("NewVehicleSettingAct", "onSuccess: current mileage updated");
                DialogManager.dismissLoadingDialog();
                ToastHelper.showToast(FoboApplication.instance.getApplicationContext(), callback.activity.getString(R.string.in_car_unit_mileage_updated), false);
                // The new mileage goes onto the InCar object, and the vehicle list is fetched
                // again without a callback. The update time in seconds is stored under the vehicle
                // id followed by MILEAGE_UPDATE, for example A1MILEAGE_UPDATE.
                callback.car.setCurrentMileage(callback.mileage);
                DocumentHelper.getInCarList(null);
                FoboApplication.instance.putStringPreference(callback.activity.inCarId + "MILEAGE_UPDATE", String.valueOf(new Date().getTime() / 1000L));
                // The label is set from the entered value, formatted like the other distances.
                callback.activity.currentMileageText.setText(callback.activity.formatDistance(callback.mileage));
            }
        }
    }

    /**
     * Upload result for a profile photo. imageName is the local base name. imageTitle receives the
     * inCar key from uploadProfileImage and is passed back as the key on a retry.
     */
    static class ProfileResponseHandler
        implements ImageUploader.UploadCallback
    {
        final NewVehicleSettingActivity activity;
        final String imageName;
        final String imageTitle;

        ProfileResponseHandler(NewVehicleSettingActivity activity, String imageName, String imageTitle)
        {
            this.activity = activity;
            this.imageName = imageName;
            this.imageTitle = imageTitle;
        }

        @Override
        public void onResult(int statusCode, String responseBody, String imageUrl)
        {
            // 200 stores the URL and renames the local file. 400 shows the parsed error with a
            // retry prompt, 500 a try-later retry prompt, and 502 a server-unavailable notice. Any
            // other status returns without a UI change.
            switch (statusCode)
            {
            default: 
                return;
            case 200: 
                activity.runOnUiThread(new ProfileImageSaver(this, imageUrl));
                return;
            case 400: 
                activity.runOnUiThread(new ParsedErrorShower(this, responseBody));
                return;
            case 500: 
                activity.runOnUiThread(new ServerErrorShower(this));
                return;
            case 502: 
                activity.runOnUiThread(new GatewayErrorDialog(this));
            }
        }

        /**
         * Closes the loading dialog and shows the server-unavailable notice. The notice's listener
         * has an empty body.
         */
        static class GatewayErrorDialog
            implements Runnable
        {
            final ProfileResponseHandler handler;

            GatewayErrorDialog(ProfileResponseHandler handler)
            {
                this.handler = handler;
            }

            @Override
            public void run()
            {
                DialogManager.dismissLoadingDialog();
                DialogManager.showInfoWarningDialog(handler.activity, handler.activity.getString(R.string.dialog_alert_title), handler.activity.getString(R.string.err_server_not_available), new DismissListener(this));
            }

            static class DismissListener
                implements DialogInterface.OnClickListener
            {
                final GatewayErrorDialog dialog;

                DismissListener(GatewayErrorDialog dialog)
                {
                    this.dialog = dialog;
                }

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {}
            }
        }

        static class ParsedErrorShower
            implements Runnable
        {
            final ProfileResponseHandler handler;
            final String message;

            ParsedErrorShower(ProfileResponseHandler handler, String message)
            {
                this.handler = handler;
                this.message = message;
            }

            @Override
            public void run()
            {
                // For the body {"status":400,"message":"Bad image"}, cleaning leaves
                // status:400,message:Bad image. Dropping through the first comma leaves
                // message:Bad image, and dropping through the first colon leaves Bad image.
                DialogManager.dismissLoadingDialog();
                // the cleaned error body from its second comma-separated field on, without that field's key
                handler.activity.showImageConfirmDialog(handler.imageTitle, message.replaceAll("[^a-zA-Z0-9\\:\\,\\. ]", "").replaceFirst("^[^,]*,", "").replaceFirst("^[^:]*:", ""), handler.imageName);
            }
        }

        static class ProfileImageSaver
            implements Runnable
        {
            final ProfileResponseHandler handler;
            final String imageUrl;

            ProfileImageSaver(ProfileResponseHandler handler, String imageUrl)
            {
                this.handler = handler;
                this.imageUrl = imageUrl;
            }

            @Override
            public void run()
            {
                DialogManager.dismissLoadingDialog();
                // The URL is stored first and read back for renameProfileImage, which takes the
                // new file name from it.
                FoboApplication.instance.putStringPreference("PROFILE_IMAGE_URL" + handler.activity.inCarId, imageUrl);
                handler.activity.renameProfileImage(handler.imageName, FoboApplication.instance.getStringPreference("PROFILE_IMAGE_URL" + handler.activity.inCarId, ""));
            }
        }

        static class ServerErrorShower
            implements Runnable
        {
            final ProfileResponseHandler handler;

            ServerErrorShower(ProfileResponseHandler handler)
            {
                this.handler = handler;
            }

            @Override
            public void run()
            {
                // A fixed try-later text is used as the message above the retry question.
                DialogManager.dismissLoadingDialog();
                handler.activity.showImageConfirmDialog(handler.imageTitle, handler.activity.getString(R.string.try_upload_image_later), handler.imageName);
            }
        }
    }

    /**
     * Delete button of one sharee row. It asks for confirmation, naming the sharee; on confirm it
     * removes the share through DocumentHelper.saveShare with the share code. Cancel does nothing.
     */
    static class RemoveSharerConfirmListener
        implements View.OnClickListener
    {
        final NewVehicleSettingActivity activity;
        final String sharee;
        /**
         * The code taken from the vehicle's sharee link in initSharees.
         */
        final String shareId;
        final View shareeView;

        RemoveSharerConfirmListener(NewVehicleSettingActivity activity, String sharee, String shareId, View shareeView)
        {
            this.activity = activity;
            this.sharee = sharee;
            this.shareId = shareId;
            this.shareeView = shareeView;
        }

        @Override
        public void onClick(View view)
        {
            DialogManager.showConfirmDialog(activity, activity.getString(R.string.remove_sharee_title), String.format(activity.getText(R.string.remove_sharee_msg).toString(), new Object[] { sharee }), activity.getString(R.string.confirm), activity.getString(R.string.cancel), new RemoveSharerClickListener(this), new CancelClickListener(this));
        }

        static class CancelClickListener
            implements DialogInterface.OnClickListener
        {
            final RemoveSharerConfirmListener listener;

            CancelClickListener(RemoveSharerConfirmListener listener)
            {
                this.listener = listener;
            }

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {}
        }

        static class RemoveSharerClickListener
            implements DialogInterface.OnClickListener
        {
            final RemoveSharerConfirmListener listener;

            RemoveSharerClickListener(RemoveSharerConfirmListener listener)
            {
                this.listener = listener;
            }

            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {
                // false is passed to saveShare for a removal.
                DocumentHelper.saveShare(listener.shareId, listener.sharee, false, new SharerRemovalCallback(this));
            }

            /**
             * Receives the result of removing one sharee through DocumentHelper.saveShare with false.
             */
            static class SharerRemovalCallback
                implements DocumentHelper.MapResultCallback
            {
                final RemoveSharerClickListener clickListener;

                SharerRemovalCallback(RemoveSharerClickListener clickListener)
                {
                    this.clickListener = clickListener;
                }

                @Override
                public void onCancel()
                {
                    // onCancel ends the session through ReloadActivityRunner, but only when a
                    // current activity exists.
                    if (FoboApplication.instance.getCurrentActivity() != null) {
                        FoboApplication.instance.getCurrentActivity().runOnUiThread(new ReloadActivityRunner(this));
                    }
                }

                @Override
                public void onDataLoaded(Map resultMap)
                {
                    ToastHelper.showToast(FoboApplication.instance.getApplicationContext(), clickListener.listener.activity.getString(R.string.sharee_removed), false);
                    // The sharee leaves the list, a copy of the list goes back to the car (refreshInCarView
                    // refills the list from the car's), and the row view is removed.
                    clickListener.listener.activity.sharees.remove(clickListener.listener.sharee);
                    clickListener.listener.activity.inCar.setSharees(new ArrayList(clickListener.listener.activity.sharees));
                    clickListener.listener.activity.shownSharees.remove(clickListener.listener.sharee);
                    clickListener.listener.activity.shareeContainer.removeView(clickListener.listener.shareeView);
                    // The container is hidden once the last sharee is gone.
                    if (clickListener.listener.activity.sharees.size() == 0) {
                        clickListener.listener.activity.shareeContainer.setVisibility(View.GONE);
                    } else {
                        clickListener.listener.activity.shareeContainer.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onError(String message)
                {
                    // An empty error text is replaced by a message that names the sharee.
                    if (message.isEmpty())
                    {
                        DialogManager.showInfoWarningDialog(clickListener.listener.activity, clickListener.listener.activity.getString(R.string.dialog_alert_title), String.format(clickListener.listener.activity.getString(R.string.sharee_remove_failed), new Object[] { clickListener.listener.sharee }), null);
                        return;
                    }
                    DialogManager.showInfoWarningDialog(clickListener.listener.activity, clickListener.listener.activity.getString(R.string.dialog_alert_title), message, null);
                }

                @Override
                public void onNoInternetConnection()
                {
                    DialogManager.showInfoWarningDialog(clickListener.listener.activity, clickListener.listener.activity.getString(R.string.dialog_alert_title), clickListener.listener.activity.getString(R.string.error_no_internet_connection), null);
                }

                static class ReloadActivityRunner
                    implements Runnable
                {
                    final SharerRemovalCallback callback;

                    ReloadActivityRunner(SharerRemovalCallback callback)
                    {
                        this.callback = callback;
                    }

                    @Override
                    public void run()
                    {
                        // Bluetooth is disconnected and the GPS stopped before logout.
                        BleUtils.reset();
                        MileageHelper.stopGps();
                        ((FoboBaseActivity)FoboApplication.instance.getCurrentActivity()).logout();
                    }
                }
            }
        }
    }

    /**
     * Adapter callbacks for one service row. onDelete runs DocumentHelper.deleteService through
     * ServiceEditRunner, and onServiceDone runs DocumentHelper.updateService through
     * ServiceDeleteRunner. Both show a loading dialog first.
     */
    static class ServiceItemListener
        implements ServiceAdapter.ServiceActionListener
    {
        final NewVehicleSettingActivity activity;

        ServiceItemListener(NewVehicleSettingActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public void onDelete(Service service)
        {
            activity.runOnUiThread(new ServiceEditRunner(this, service));
        }

        @Override
        public void onServiceDone(Service service)
        {
            activity.runOnUiThread(new ServiceDeleteRunner(this, service));
        }

        static class ServiceDeleteRunner
            implements Runnable
        {
            final ServiceItemListener listener;
            final Service service;

            ServiceDeleteRunner(ServiceItemListener listener, Service service)
            {
                this.listener = listener;
                this.service = service;
            }

            @Override
            public void run()
            {
                DialogManager.showLoadingDialog(listener.activity, listener.activity.getString(R.string.loading), listener.activity.getString(R.string.please_wait));
                DocumentHelper.updateService(service, new ServiceDeleteCallback(this));
            }

            /**
             * Receives the result of DocumentHelper.updateService, started from onServiceDone.
             */
            static class ServiceDeleteCallback
                implements DocumentHelper.ResultCallback
            {
                final ServiceDeleteRunner runner;

                ServiceDeleteCallback(ServiceDeleteRunner runner)
                {
                    this.runner = runner;
                }

                @Override
                public void onError(String message)
                {
                    // An empty error text is replaced by the update-failed message.
                    if (message.isEmpty()) {
                        message = runner.listener.activity.getString(R.string.service_update_failed);
                    }
                    DialogManager.dismissLoadingDialog();
                    DialogManager.showInfoWarningDialog(runner.listener.activity, runner.listener.activity.getString(R.string.waiting_servicing), message, null);
                }

                @Override
                public void onNoInternetConnection()
                {
                    DialogManager.dismissLoadingDialog();
                    DialogManager.showInfoWarningDialog(runner.listener.activity, runner.listener.activity.getString(R.string.dialog_alert_title), runner.listener.activity.getString(R.string.error_no_internet_connection), null);
                }

                @Override
                public void onSuccess()
                {
                    // Success posts ServiceRefreshRunner, which runs showServiceUpdated.
                    runner.listener.activity.runOnUiThread(new ServiceRefreshRunner(this));
                }

                @Override
                public void onUnauthorized()
                {
                    if (FoboApplication.instance.getCurrentActivity() != null) {
                        FoboApplication.instance.getCurrentActivity().runOnUiThread(new SessionReloadRunner(this));
                    }
                }

                /**
                 * After updateService succeeds, showServiceUpdated closes the loading dialog and reloads the service list.
                 */
                static class ServiceRefreshRunner
                    implements Runnable
                {
                    final ServiceDeleteCallback callback;

                    ServiceRefreshRunner(ServiceDeleteCallback callback)
                    {
                        this.callback = callback;
                    }

                    @Override
                    public void run()
                    {
                        callback.runner.listener.activity.showServiceUpdated();
                    }
                }

                /**
                 * Runs on onUnauthorized from updateService to close the loading dialog, disconnect Bluetooth,
                 * stop the GPS and log out. The current activity must be a FoboBaseActivity.
                 */
                static class SessionReloadRunner
                    implements Runnable
                {
                    final ServiceDeleteCallback callback;

                    SessionReloadRunner(ServiceDeleteCallback callback)
                    {
                        this.callback = callback;
                    }

                    @Override
                    public void run()
                    {
                        DialogManager.dismissLoadingDialog();
                        BleUtils.reset();
                        MileageHelper.stopGps();
                        ((FoboBaseActivity)FoboApplication.instance.getCurrentActivity()).logout();
                    }
                }
            }
        }

        static class ServiceEditRunner
            implements Runnable
        {
            final ServiceItemListener listener;
            final Service service;

            ServiceEditRunner(ServiceItemListener listener, Service service)
            {
                this.listener = listener;
                this.service = service;
            }

            @Override
            public void run()
            {
                // The loading dialog is closed by ServiceEditCallback on error, no internet and
                // success. On an unauthorized result, ServiceEditSessionRunner closes it, but only
                // when a current activity exists.
                DialogManager.showLoadingDialog(listener.activity, listener.activity.getString(R.string.loading), listener.activity.getString(R.string.please_wait));
                DocumentHelper.deleteService(service, new ServiceEditCallback(this));
            }

            /**
             * Receives the result of DocumentHelper.deleteService, started from onDelete.
             */
            static class ServiceEditCallback
                implements DocumentHelper.ResultCallback
            {
                final ServiceEditRunner runner;

                ServiceEditCallback(ServiceEditRunner runner)
                {
                    this.runner = runner;
                }

                @Override
                public void onError(String message)
                {
                    // An empty error text is replaced by the delete-failed message.
                    if (message.isEmpty()) {
                        message = runner.listener.activity.getString(R.string.service_delete_failed);
                    }
                    DialogManager.dismissLoadingDialog();
                    DialogManager.showInfoWarningDialog(runner.listener.activity, runner.listener.activity.getString(R.string.waiting_servicing), message, null);
                }

                @Override
                public void onNoInternetConnection()
                {
                    DialogManager.dismissLoadingDialog();
                    DialogManager.showInfoWarningDialog(runner.listener.activity, runner.listener.activity.getString(R.string.dialog_alert_title), runner.listener.activity.getString(R.string.error_no_internet_connection), null);
                }

                @Override
                public void onSuccess()
                {
                    runner.listener.activity.runOnUiThread(new ServiceEditRefreshRunner(this));
                }

                @Override
                public void onUnauthorized()
                {
                    // The session is ended only when a current activity exists.
                    if (FoboApplication.instance.getCurrentActivity() != null) {
                        FoboApplication.instance.getCurrentActivity().runOnUiThread(new ServiceEditSessionRunner(this));
                    }
                }

                /**
                 * After DocumentHelper.deleteService succeeds, calls onServiceDeleted with the same
                 * service, which closes the loading dialog.
                 */
                static class ServiceEditRefreshRunner
                    implements Runnable
                {
                    final ServiceEditCallback callback;

                    ServiceEditRefreshRunner(ServiceEditCallback callback)
                    {
                        this.callback = callback;
                    }

                    @Override
                    public void run()
                    {
                        callback.runner.listener.activity.onServiceDeleted(callback.runner.service);
                    }
                }

                /**
                 * Runs on onUnauthorized from deleteService to close the loading dialog, disconnect Bluetooth,
                 * stop the GPS and log out. The current activity must be a FoboBaseActivity.
                 */
                static class ServiceEditSessionRunner
                    implements Runnable
                {
                    final ServiceEditCallback callback;

                    ServiceEditSessionRunner(ServiceEditCallback callback)
                    {
                        this.callback = callback;
                    }

                    @Override
                    public void run()
                    {
                        DialogManager.dismissLoadingDialog();
                        BleUtils.reset();
                        MileageHelper.stopGps();
                        ((FoboBaseActivity)FoboApplication.instance.getCurrentActivity()).logout();
                    }
                }
            }
        }
    }
}
