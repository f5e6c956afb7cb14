/*
 * Lets the user choose which vehicle a home-screen tire widget shows, acting as the widget's
 * configuration screen. onCreate reads the widget id and the "isRepicked" flag from the launching
 * intent and shows a cached vehicle list sorted by name. refreshList then asks DocumentHelper for
 * a new list and swaps it into the adapter. The adapter's selection listener, onClick and
 * onDestroy all write the selectedInCarId field or the "WIDGET_INCAR_ID" preference. The buttons
 * redraw the widget through TireWidgetProvider, set the activity result and finish, and the static
 * activeInstance lets other code close the open screen.
 */
package my.com.valletra.fobotire2.widgets;

import app.document.DocumentHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.activities.FoboMainActivity;
import my.com.valletra.fobotire2.adapters.WidgetVehicleAdapter;
import my.com.valletra.fobotire2.models.InCar;

public class ChangeVehicleWidgetActivity extends AppCompatActivity implements View.OnClickListener {
    private String logTag = "Change widget";
    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries EXTRA_APPWIDGET_ID, and
     * onCreate calls finish when it is still invalid.
     */
    int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Static, and set again from AppWidgetManager.getInstance before each widget update in
     * onClick.
     */
    public static AppWidgetManager appWidgetManager;
    AlertDialog.Builder dialogBuilder;
    /**
     * True when the intent carries "isRepicked" as true. It chooses which result intent and which
     * selection flag and time onClick stores.
     */
    boolean repicked = false;

    private int refreshIntervalMillis = 180000; // 3 mins

    /**
     * Raw list of InCar items. It starts empty, is replaced by the cached list in onCreate and by
     * the loaded list in refreshList, and setListVisible decides what to show from its size.
     */
    private List inCarList = new ArrayList();
    public WidgetVehicleAdapter adapter;
    /**
     * Id of the chosen vehicle, with empty meaning none. The confirm and apply buttons and
     * onDestroy write it to "WIDGET_INCAR_ID".
     */
    String selectedInCarId = "";
    /**
     * Set in onCreate and cleared in onDestroy, so finishActiveInstance reaches only the screen
     * that is open.
     */
    static Activity activeInstance;

    LinearLayout topLayout, middleLayout, bottomLayout, sideLayout;
    TextView emptyText;
    ProgressBar progressBar;
    RecyclerView recyclerView;
    Button confirmButton, clearButton, applyButton;

    @Override
    protected void attachBaseContext(Context context) {
        // A null context has no resources to read, so it is attached unchanged.
        if (context != null) {
            Configuration overrideConfiguration = new Configuration(context.getResources().getConfiguration());
            float fontScale = 1.0f;
            int displayDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;

            int currentDisplayDpi = context.getResources().getDisplayMetrics().densityDpi;
            // densityDpi is overridden only when the current display density differs from
            // DENSITY_DEVICE_STABLE.
            if (currentDisplayDpi != displayDpi)
                overrideConfiguration.densityDpi = displayDpi;

            // Pin density to the device's stable value and text scale to 1.0
            overrideConfiguration.fontScale = fontScale;
            // The activity is attached to the new context built from the overridden configuration,
            // not to the one passed in.
            Context newContext = context.createConfigurationContext(overrideConfiguration);
            super.attachBaseContext(newContext);
        } else {
            super.attachBaseContext(context);
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.button_clearselection:
                // The field is reloaded from the stored "WIDGET_INCAR_ID", so onDestroy later
                // writes back that stored value.
                selectedInCarId = FoboApplication.instance.getStringPreference("WIDGET_INCAR_ID", "");
                // On a re-pick the result is an ACTION_APPWIDGET_UPDATE intent listing this widget
                // id, and the selection time is stamped. Otherwise the plain configuration result
                // with EXTRA_APPWIDGET_ID is returned, and the selection flag and time are reset
                // to false and "0".
                if (repicked) {
                    if (FoboApplication.instance.getBooleanPreference("WIDGET_NOT_SELECTED_INCAR", false))
                        FoboApplication.instance.removePreference("WIDGET_NOT_SELECTED_INCAR");

                    appWidgetManager = AppWidgetManager.getInstance(this);
                    TireWidgetProvider.updateAppWidget(this, appWidgetManager, appWidgetId);
                    Intent resultValue = new Intent();
                    resultValue.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
                    resultValue.putExtra("EXIT", true);
                    setResult(RESULT_OK, resultValue);
                    FoboApplication.instance.putBooleanPreference("WIDGET_INCAR_SELECTION", true);
                    // The time is stored in whole seconds, so 123456789 ms becomes "123456".
                    FoboApplication.instance.putStringPreference("WIDGET_INCAR_SELECTION_TIME", String.valueOf(new Date().getTime() / 1000));
                } else {
                    appWidgetManager = AppWidgetManager.getInstance(this);
                    TireWidgetProvider.updateAppWidget(this, appWidgetManager, appWidgetId);
                    Intent resultValue = new Intent();
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    setResult(RESULT_OK, resultValue);
                    FoboApplication.instance.putBooleanPreference("WIDGET_INCAR_SELECTION", false);
                    FoboApplication.instance.putStringPreference("WIDGET_INCAR_SELECTION_TIME", String.valueOf(0));
                }
                finish();
                break;

            // Confirm and apply take the same path. The chosen id is saved before
            // TireWidgetProvider.updateAppWidget runs.
            case R.id.button_confirm:
            case R.id.button_apply:
                FoboApplication.instance.putStringPreference("WIDGET_INCAR_ID", selectedInCarId);
                if (repicked) {
                    appWidgetManager = AppWidgetManager.getInstance(this);
                    TireWidgetProvider.updateAppWidget(this, appWidgetManager, appWidgetId);
                    Intent resultValue = new Intent();
                    resultValue.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
                    // "EXIT" is false here and true in the clear path. That is the only difference
                    // between the two re-pick result intents.
                    resultValue.putExtra("EXIT", false);
                    setResult(RESULT_OK, resultValue);
                    FoboApplication.instance.putBooleanPreference("WIDGET_INCAR_SELECTION", true);
                    FoboApplication.instance.putStringPreference("WIDGET_INCAR_SELECTION_TIME", String.valueOf(new Date().getTime() / 1000));
                } else {
                    // On a first configuration with no vehicle chosen, the stored id is still
                    // empty, so "WIDGET_NOT_SELECTED_INCAR" is set to true.
                    if (FoboApplication.instance.getStringPreference("WIDGET_INCAR_ID", "").equals(""))
                        FoboApplication.instance.putBooleanPreference("WIDGET_NOT_SELECTED_INCAR", true);

                    appWidgetManager = AppWidgetManager.getInstance(this);
                    TireWidgetProvider.updateAppWidget(this, appWidgetManager, appWidgetId);
                    Intent resultValue = new Intent();
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    setResult(RESULT_OK, resultValue);
                    FoboApplication.instance.putBooleanPreference("WIDGET_INCAR_SELECTION", false);
                    FoboApplication.instance.putStringPreference("WIDGET_INCAR_SELECTION_TIME", String.valueOf(0));
                }
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {

        // This runs on every exit, back-press included, so the stored "WIDGET_INCAR_ID" always
        // ends up equal to this field, which the selection listener keeps on the chosen vehicle.
        FoboApplication.instance.putStringPreference("WIDGET_INCAR_ID", selectedInCarId);

        // Cleared so finishActiveInstance does nothing after this screen is gone and the static
        // field no longer holds the destroyed activity.
        activeInstance = null;

        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activeInstance = this;

        repicked = false;
        // RESULT_CANCELED is set first, so leaving before any button is pressed reports a
        // cancelled configuration. The buttons replace it with RESULT_OK.
        setResult(RESULT_CANCELED);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            // getBoolean gives false when "isRepicked" is absent, which means a first
            // configuration.
            repicked = extras.getBoolean("isRepicked");
        }

        // If they gave us an intent without the widget id, just bail.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        setContentView(R.layout.widget_layout);

        topLayout = findViewById(R.id.widget_new_default_topbar);
        middleLayout = findViewById(R.id.widget_ChangeVehicle_midSection);
        bottomLayout = findViewById(R.id.widget_ChangeVehicle_bottomSection);
        sideLayout = findViewById(R.id.widget_ChangeVehicle_sideSection);
        emptyText = findViewById(R.id.empty_textview);
        progressBar = findViewById(R.id.progressBar);
        recyclerView = findViewById(R.id.recycler_view);
        confirmButton = findViewById(R.id.button_confirm);
        clearButton = findViewById(R.id.button_clearselection);
        applyButton = findViewById(R.id.button_apply);

        // Defaults to true when the preference was never written, so the list is shown unless the
        // sign-in state is stored as false.
        if (FoboApplication.instance.getBooleanPreference("IS_USER_SIGN_IN", true)){
            selectedInCarId = FoboApplication.instance.getStringPreference("WIDGET_INCAR_ID","");
            // The cached list from InCar.listby is copied and sorted by name, ignoring case
            // ("audi" comes before "BMW"). This lets rows show before refreshList's load returns.
            inCarList = new ArrayList(InCar.listby());
            Collections.sort(inCarList, new Comparator<InCar>() {
                @Override
                public int compare(InCar first, InCar second) {
                    return first.getName().compareToIgnoreCase(second.getName());
                }
            });
            if (inCarList==null || inCarList.isEmpty()){
                // The spinner is shown only when there is no cached vehicle. Only refreshList's
                // onLoaded hides it.
                progressBar.setVisibility(View.VISIBLE);
            }
            adapter = new WidgetVehicleAdapter(this, inCarList, new WidgetVehicleAdapter.VehicleSelectListener() {
                @Override
                public void onVehicleSelected(String inCarId) {
                    // The field follows the choice, so confirm and onDestroy write it back.
                    selectedInCarId = inCarId;
                    FoboApplication.instance.putStringPreference("WIDGET_INCAR_ID",inCarId);
                    // Every row is rebound after a choice.
                    adapter.notifyDataSetChanged();
                }
            });
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            // DividerItemDecoration.VERTICAL draws lines between rows.
            recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // Visibility is set once for the cached list here, then again when refreshList's load
            // arrives.
            setListVisible();
            refreshList();
        } else {
            // When not signed in, a dialog that cannot be dismissed offers one button. It starts
            // FoboMainActivity in a fresh task, using CLEAR_TASK with NEW_TASK, and closes this
            // screen.
            dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage(R.string.tap_for_login)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ok_compose),
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    Intent launchIntent = new Intent(ChangeVehicleWidgetActivity.this, FoboMainActivity.class);
                                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(launchIntent);
                                    finish();
                                }
                            });
            AlertDialog alert = dialogBuilder.create();
            alert.setTitle(getString(R.string.info));
            alert.show();
        }

        // The listeners are attached in both branches, so the buttons respond even while the login
        // dialog is built.
        clearButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        applyButton.setOnClickListener(this);
    }

    /**
     * Static, so code without a reference to the activity can close the open screen. It does
     * nothing when none is open.
     */
    public static void finishActiveInstance(){
        if (activeInstance !=null){
            activeInstance.finish();
        }
    }

    /**
     * On success, the list is replaced by the loaded one, sorted the same way as in onCreate. The
     * adapter and the list visibility are then updated and the spinner is hidden. On failure,
     * control goes to onError.
     */
    private void refreshList() {
        DocumentHelper.loadInCarList(new DocumentHelper.InCarListCallback() {

            @Override
            public void onLoaded(ArrayList widgetInCarList) {
                // A new list is built rather than the old one cleared, and it is handed to the
                // adapter through updateList.
                inCarList = new ArrayList();
                inCarList.addAll(widgetInCarList);
                Collections.sort(inCarList, new Comparator<InCar>() {
                    @Override
                    public int compare(InCar first, InCar second) {
                        return first.getName().compareToIgnoreCase(second.getName());
                    }
                });
                Log.e(logTag,"refreshList: onListUpdate: widgetInCarList size = " +widgetInCarList.size());
                if (adapter != null){
                    adapter.updateList(inCarList);
                    adapter.notifyDataSetChanged();
                }
                Log.e(logTag,"refreshList: before setListVisible");
                setListVisible();

                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                // The error dialog appears only when there is nothing to show and the screen is
                // still open. With cached vehicles the failure is silent and the cached list stays.
                Log.e(logTag,"refreshList: onError: inCarList size = " +inCarList.size());
                // The isFinishing check keeps the dialog from opening on a screen that is already
                // closing. Its OK button then closes the screen.
                if ((inCarList ==null || inCarList.isEmpty()) && !isFinishing()){
                    dialogBuilder = new AlertDialog.Builder(ChangeVehicleWidgetActivity.this);
                    dialogBuilder.setMessage(R.string.vehicle_info_null)
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.ok_compose),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog, int id) {
                                            finish();
                                        }
                                    });
                    AlertDialog alert = dialogBuilder.create();
                    alert.setTitle(getString(R.string.info));
                    alert.show();
                }
            }
        });
    }

    /**
     * Shows the recycler when the list holds at least one vehicle, and the empty-state text
     * otherwise. After each call exactly one of the two is visible.
     */
    private void setListVisible() {
        Log.e(logTag,"setListVisible: triggered");
        if (inCarList.size() > 0) {
            Log.e(logTag,"setListVisible: true");
            recyclerView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }else {
            Log.e(logTag,"setListVisible: false");
            recyclerView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        }
    }
}
