/*
 * Shows one car's front and rear minimum, recommended and maximum pressures and a switch that
 * moves that car between normal mode (0) and off-road mode (1). The dialog reads the car id from
 * its arguments in onCreate, then builds its view in onCreateDialog. It fills the six value views
 * from whichever pressure map matches the current mode. Flipping the switch changes the shared
 * InCar's mode and version, stores it in the cache and starts a document save. Changes that fail
 * to save are queued for repost, and the caller's listener is told the new mode.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.HashMap;
import java.util.Map;

import app.document.CacheMemoryHelper;
import app.document.DocumentHelper;
import app.document.UnitConverter;
import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.InCar;

/**
 * The host Activity is not needed because the listener is passed to newInstance.
 */
public class OffRoadModeDialog extends DialogFragment {

    /**
     * Set only by newInstance and not kept in the arguments, so it can be null; every call site
     * checks for null first.
     */
    ModeChangeListener modeListener;

    public interface ModeChangeListener {
        void onModeChanged(boolean isOffRoadMode);
    }

    /**
     * Uses the full screen width from system resources, not the window's width; for example, 1080
     * px wide gives 972.
     */
    private int computeDialogWidth() {
        return (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.9);
    }

    private TextView frontMinText, frontRecText, frontMaxText, rearMinText, rearRecText, rearMaxText, frontLabel, rearLabel;


    /**
     * These cached integers start at the constructor defaults and are replaced by each
     * applySettings call; they are always in the same units as the settings map.
     */
    private int frontMaxValue;
    private int frontMinValue;
    private int frontRecValue;
    private int rearMaxValue;
    private int rearMinValue;
    private int rearRecValue;
    private String inCarId;
    private boolean isOffRoad;

    private Map settingsCache = new HashMap();
    private Map offRoadCache = new HashMap();

    /**
     * The 180/200/250 defaults stay only until applySettings runs, which happens only when the
     * car's mode is 0 or 1.
     */
    public OffRoadModeDialog() {
        this.frontMaxValue = 250;
        this.frontMinValue = 180;
        this.frontRecValue = 200;
        this.rearMaxValue = 250;
        this.rearMinValue = 180;
        this.rearRecValue = 200;
        this.isOffRoad = false;
    }

    /**
     * The id travels in the arguments Bundle so onCreate can read it back, while the listener is
     * written straight onto the new instance.
     */
    public static OffRoadModeDialog newInstance(String inCarId, ModeChangeListener listener) {

        OffRoadModeDialog frag = new OffRoadModeDialog();
        Bundle args = new Bundle(1);
        args.putString("inCarId", inCarId);
        frag.setArguments(args);

        frag.modeListener = listener;
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreateDialog runs after this and passes inCarId to InCar.getInstance, so the argument
        // must be present before the dialog is built.
        this.inCarId = getArguments().getString("inCarId");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);

        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate layout
        View modeView = inflater.inflate(R.layout.offroad_mode_dialog, null);

        // Grab and configure views
        SwitchCompat modeSwitch = modeView.findViewById(R.id.off_road_mode_switch);

        frontLabel = modeView.findViewById(R.id.ft_label);
        frontMinText = modeView.findViewById(R.id.ft_min_value);
        frontRecText = modeView.findViewById(R.id.ft_rec_value);
        frontMaxText = modeView.findViewById(R.id.ft_max_value);

        rearLabel = modeView.findViewById(R.id.rt_label);
        rearMinText = modeView.findViewById(R.id.rt_min_value);
        rearRecText = modeView.findViewById(R.id.rt_rec_value);
        rearMaxText = modeView.findViewById(R.id.rt_max_value);

        // The switch handlers below change this same InCar object, so the mode and version changes
        // are visible to any other code holding it.
        final InCar inCar = InCar.getInstance(inCarId);

        // mode 0 is normal, mode 1 is off-road
        if (inCar.getMode() == 0) {
            modeSwitch.setChecked(false);
            applySettings(inCar.getPressureSettings());

        } else if (inCar.getMode() == 1) {
            modeSwitch.setChecked(true);
            applySettings(inCar.getOffRoadSettings());

        }

        // For a sharee the switch is disabled, so the user cannot fire the mode-change handler
        // below.
        if (inCar.isSharee())
            modeSwitch.setEnabled(false);
        else
            modeSwitch.setEnabled(true);

        // Both branches run the same sequence: set the mode, redraw from the matching map, bump
        // the version, cache, save, then notify. Only the mode, the map and the boolean passed on
        // differ.
        modeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {

                    String title = getString(R.string.reminder);
                    String description = getString(R.string.reminder_desc);

                    // show() does not block, so the mode change below is applied at once. The OK
                    // button has a null listener and only closes the reminder.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(description)
                            .setPositiveButton(getString(R.string.reminder_ok), null)
                            .show();

                    // Off-road mode selected
                    inCar.setMode(1);
                    applySettings(inCar.getOffRoadSettings());

                    // The version is raised before caching and saving, so the cache and the saved
                    // document both get the raised number.
                    inCar.setVersion(inCar.getVersion() + 1);
                    CacheMemoryHelper.storeInCar(inCar);
                    // Only onNoInternetConnection and onError queue the car through
                    // storeInCarRepost. onProgress calls checkRepostData, and onRetry only logs.
                    DocumentHelper.saveInCarDocument(inCar, false, new DocumentHelper.InCarSaveListener() {
                        @Override
                        public void onRetry() {
                            // Nothing done here ..
                            Log.e("checkk", "onTokenInvalid: mode updated, offRoad = true");
                        }

                        @Override
                        public void onNoInternetConnection() {
                            Log.e("checkk", "onNoInternetConnection: mode updated, offRoad = true");
                            CacheMemoryHelper.storeInCarRepost(inCar);
                        }

                        @Override
                        public void onProgress(String message) {
                            Log.e("checkk", "onSuccess: mode updated, offRoad = true");
                            DocumentHelper.checkRepostData();
                        }

                        @Override
                        public void onError(String error) {
                            Log.e("checkk", "onError: mode updated, offRoad = true");
                            CacheMemoryHelper.storeInCarRepost(inCar);
                        }
                    });

                    // This fires right after the save is started, without waiting for any save
                    // callback, so the listener hears of the change whatever the save outcome.
                    if (modeListener != null) {
                        modeListener.onModeChanged(true);
                    }

                } else {
                    // Normal mode selected
                    inCar.setMode(0);
                    applySettings(inCar.getPressureSettings());

                    // Same version bump as the off-road branch, so every toggle in either
                    // direction raises the version by one.
                    inCar.setVersion(inCar.getVersion() + 1);

                    CacheMemoryHelper.storeInCar(inCar);
                    DocumentHelper.saveInCarDocument(inCar, false, new DocumentHelper.InCarSaveListener() {
                        @Override
                        public void onRetry() {
                            // Nothing done here ..
                            Log.e("checkk", "onTokenInvalid: mode updated, offRoad = false");
                        }

                        @Override
                        public void onNoInternetConnection() {
                            Log.e("checkk", "onNoInternetConnection: mode updated, offRoad = false");
                            CacheMemoryHelper.storeInCarRepost(inCar);
                        }

                        @Override
                        public void onProgress(String message) {
                            Log.e("checkk", "onSuccess: mode updated, offRoad = false");
                            DocumentHelper.checkRepostData();
                        }

                        @Override
                        public void onError(String error) {
                            Log.e("checkk", "onError: mode updated, offRoad = false");
                            CacheMemoryHelper.storeInCarRepost(inCar);
                        }
                    });

                    if (modeListener != null) {
                        modeListener.onModeChanged(false);
                    }
                }
            }
        });

        builder.setView(modeView);
        builder.setTitle(R.string.change_mode);
        builder.setCancelable(true);
        return builder.create();
    }

    /**
     * Expects "FT" and "RT" entries, each a map with "max", "min" and "rec". Each value goes
     * through String.valueOf and then Integer.parseInt, so it may be an Integer or a numeric
     * String. A missing inner key becomes "null" and makes parseInt throw, and a missing "FT" or
     * "RT" throws on the get.
     */
    private void applySettings(Map pressureSettings) {

        String ftMax = String.valueOf(((Map) pressureSettings.get("FT")).get("max"));
        frontMaxValue = Integer.parseInt(ftMax);
        String ftMin = String.valueOf(((Map) pressureSettings.get("FT")).get("min"));
        frontMinValue = Integer.parseInt(ftMin);
        String ftRec = String.valueOf(((Map) pressureSettings.get("FT")).get("rec"));
        frontRecValue = Integer.parseInt(ftRec);
        String rtMax = String.valueOf(((Map) pressureSettings.get("RT")).get("max"));
        rearMaxValue = Integer.parseInt(rtMax);
        String rtMin = String.valueOf(((Map) pressureSettings.get("RT")).get("min"));
        rearMinValue = Integer.parseInt(rtMin);
        String rtRec = String.valueOf(((Map) pressureSettings.get("RT")).get("rec"));
        rearRecValue = Integer.parseInt(rtRec);

        // The stored integers go to UnitConverter.formatPressureWhole for display; this method
        // does no unit conversion of its own.
        frontMinText.setText(UnitConverter.formatPressureWhole(frontMinValue));
        frontRecText.setText(UnitConverter.formatPressureWhole(frontRecValue));
        frontMaxText.setText(UnitConverter.formatPressureWhole(frontMaxValue));

        rearMinText.setText(UnitConverter.formatPressureWhole(rearMinValue));
        rearRecText.setText(UnitConverter.formatPressureWhole(rearRecValue));
        rearMaxText.setText(UnitConverter.formatPressureWhole(rearMaxValue));


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // getDialog() is usable here because DialogFragment builds the dialog through
        // onCreateDialog before it asks for a view. The transparent background is applied only
        // when the application is not in production.
        if (!FoboApplication.instance.isProduction()) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return getView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window exists only once the dialog is started, so sizing is done here, and the null
        // checks skip it if there is no dialog or window.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(computeDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
