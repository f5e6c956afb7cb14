/*
 * Shows a list of actions for one sensor and reports the tapped item to the host activity, which
 * must implement SensorActionListener. newInstance packs the sensor details into the arguments,
 * and onCreateDialog reads them back and picks which list to show from the sharee flag,
 * actionType, sensorType and a stored mute preference. The host receives the item index together
 * with the same details, so it can tell which list the index belongs to. Like the pressure dialog,
 * it closes on pause and takes 90% of the screen width on start.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

public class SensorActionDialog extends DialogFragment {
    private String spareTireBda;
    private String spareTireName;
    private String sensorType;
    private String incarId;
    private int actionType;
    private boolean isSharee;

    /**
     * This field is set in onCreate from the host activity, so it survives only as long as that
     * activity instance.
     */
    private SensorActionListener listener;

    /**
     * For example, a 1440-pixel-wide display gives 1296 pixels.
     */
    private int dialogWidth(){
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int width = (int) (displayMetrics.widthPixels * 0.90);
        return width;
    }

    public interface SensorActionListener {
        void onActionSelected(int actionSelected, int type, String incar, String bda, String sensorType, boolean isSharee);
    }

    /**
     * All six values go into the arguments, so they are available again when the fragment is
     * recreated.
     */
    public static SensorActionDialog newInstance(String spareTireBda, String spareTireName, int type, String sensorType, String incarId, boolean isSharee) {
        SensorActionDialog instance = new SensorActionDialog();
        Bundle bundle = new Bundle();
        bundle.putString("spareTireBda", spareTireBda);
        bundle.putString("spareTireName", spareTireName);
        bundle.putString("sensorType", sensorType);
        bundle.putString("incarId", incarId);
        bundle.putInt("actionType", type);
        bundle.putBoolean("isSharee", isSharee);
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Casting the activity enforces the host contract early. A host that does not
            // implement the interface fails here with a ClassCastException.
            listener = (SensorActionListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling activity must implement RotateSensorListener interface");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_App_Dialog);

        spareTireBda = getArguments().getString("spareTireBda");
        spareTireName = getArguments().getString("spareTireName");
        sensorType = getArguments().getString("sensorType");
        incarId = getArguments().getString("incarId");
        actionType = getArguments().getInt("actionType");
        isSharee = getArguments().getBoolean("isSharee");

        int arrayItemResourceId;

        // Shared sensors always get a mute or unmute list, whatever their actionType.
        if (isSharee) {
            // The preference key is "UNMUTE_SENSOR_ALERT " followed by the sensor's bda, and it
            // defaults to true. A missing preference therefore shows the mute options.
            if (FoboApplication.instance.getBooleanPreference("UNMUTE_SENSOR_ALERT " + spareTireBda, true)) {
                arrayItemResourceId = R.array.sensor_shared_mute_options;
            } else {
                arrayItemResourceId = R.array.sensor_shared_unmute_options;
            }
        } else {
            // Action types 0 and 3 give unregister lists, and type 2 gives the generic unregister
            // list. Every other type gives a mute or unmute list. Sensor types "FT", "FT+" and
            // "P2" get the orig lists and all others get the 3rd lists.
            if (actionType == 0 || actionType == 3) {
                // sensorType must not be null on this path, because equals is called on it.
                if (sensorType.equals("FT") || sensorType.equals("FT+") || sensorType.equals("P2")) {
                    arrayItemResourceId = R.array.sensor_orig_unregister_options;
                } else {
                    arrayItemResourceId = R.array.sensor_3rd_unregister_options;
                }
            } else if (actionType == 2) {
                arrayItemResourceId = R.array.sensor_unregister_options;
            } else {
                if (sensorType.equals("FT") || sensorType.equals("FT+") || sensorType.equals("P2")) {
                    if (FoboApplication.instance.getBooleanPreference("UNMUTE_SENSOR_ALERT " + spareTireBda, true)) {
                        arrayItemResourceId = R.array.sensor_orig_mute_options;
                    } else {
                        arrayItemResourceId = R.array.sensor_orig_unmute_options;
                    }
                } else {
                    if (FoboApplication.instance.getBooleanPreference("UNMUTE_SENSOR_ALERT " + spareTireBda, true)) {
                        arrayItemResourceId = R.array.sensor_3rd_mute_options;
                    } else {
                        arrayItemResourceId = R.array.sensor_3rd_unmute_options;
                    }
                }
            }
        }

        // The spare tyre name is placed into the title through the format string resource.
        builder.setTitle(String.format(getString(R.string.sensor_action_title), spareTireName)).
                setItems(arrayItemResourceId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // i is the position in whichever array was chosen above. The same index
                        // means different actions in different lists, which is why the listener
                        // also receives actionType, sensorType and isSharee.
                        listener.onActionSelected(i, actionType, incarId, spareTireBda, sensorType, isSharee);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
        });

        return builder.create();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismissing on pause stops the list from showing again after the host resumes.
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getDialog() == null) {
            return;
        }

        if (getDialog().getWindow() == null) {
            return;
        }

        // The size is only set once a dialog and its window exist, as checked above.
        int dialogWidth = dialogWidth();
        getDialog().getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
