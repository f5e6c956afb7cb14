/*
 * Shows a list of actions for one tire under a title naming that tire, and reports the tapped
 * index with the tire's context to the hosting activity. All inputs travel in the arguments
 * Bundle, while the listener is the activity itself, cast in onCreate. onCreateDialog reads the
 * arguments and picks one string-array resource from the sharee flag, action type, sensor type and
 * signal flag. The listener receives only the index, so its meaning depends on which array was
 * chosen.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;

import com.google.android.material.color.MaterialColors;
import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

public class TireActionDialog extends DialogFragment {

    private int tirePosition, actionType;
    private String tireLabel, sensorType, incarId;
    /**
     * A raw HashMap is stored with putSerializable and read back with an unchecked cast.
     */
    private HashMap sensorMap;
    private TireActionListener listener;
    private boolean isSharee, isSignalPlus;

    private int getDialogWidth() {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (displayMetrics.widthPixels * 0.9);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(getDialogWidth(), WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    public interface TireActionListener {
        void onActionSelected(int which, int pos, int actionType, String incarId, HashMap sensorMap, String sensorType, boolean isSharee);
    }

    /**
     * The values go into arguments, so they are available again when the framework recreates the
     * fragment.
     */
    public static TireActionDialog newInstance(int tirePosition, String tireLabel, int actionType, String sensorType, String incarId, HashMap sensorsMap, boolean isSharee, boolean isSignalPlus) {
        TireActionDialog tireActionDialog = new TireActionDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("tirePosition", tirePosition);
        bundle.putString("tireLabel", tireLabel);
        bundle.putInt("actionType", actionType);
        bundle.putString("sensorType",sensorType);
        bundle.putString("incarId", incarId);
        bundle.putSerializable("sensorMap", sensorsMap);
        bundle.putBoolean("isSharee", isSharee);
        bundle.putBoolean("isSignalPlus", isSignalPlus);
        tireActionDialog.setArguments(bundle);
        return tireActionDialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The hosting activity must implement TireActionListener; otherwise onCreate throws a
            // ClassCastException with its own message.
            listener = (TireActionListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling activity must implement RotateSensorListener interface");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
        tirePosition = getArguments().getInt("tirePosition");
        tireLabel = getArguments().getString("tireLabel");
        actionType = getArguments().getInt("actionType");
        sensorType = getArguments().getString("sensorType");
        incarId = getArguments().getString("incarId");
        isSharee = getArguments().getBoolean("isSharee");
        isSignalPlus = getArguments().getBoolean("isSignalPlus");
        sensorMap = (HashMap) getArguments().getSerializable("sensorMap");

        // Pick the action list from the action type and the sensor type
        int actionList;
        // A sharee gets one fixed menu whatever the tire. Otherwise action type 4 and 2 each have
        // their own list, type 0 splits on sensor type, and any other type splits on sensor type
        // and then isSignalPlus. For example, type 1 with "FT+" and isSignalPlus true gives
        // actions_advance_ft_plus_signal_plus. sensorType must be non-null unless the type is 2 or
        // 4 or the user is a sharee.
        if (!isSharee) {
            if(actionType == 4)
                actionList = R.array.actions_mid_side;
            else if(actionType == 0) {
                if(sensorType.equals("FT") || sensorType.equals("FT+") || sensorType.equals("P2"))
                    actionList = R.array.actions_pressure_only_ft;
                else
                    actionList = R.array.actions_advance;
            }
            else if(actionType == 2)
                actionList = R.array.actions_ft_trail;
            else if(sensorType.equals("FT") || sensorType.equals("P2"))
                actionList = R.array.actions_pressure_only_ft_spare;
            else if (sensorType.equals("FT+")) {
                if (isSignalPlus)
                    actionList = R.array.actions_advance_ft_plus_signal_plus;
                else
                    actionList = R.array.actions_advance_ft_plus;
            } else
                actionList = R.array.actions_pressure_only_mb_spare;
        } else {
            actionList = R.array.actions_menu_sharee;
        }

        // The tire label is placed into the title format string.
        builder.setTitle(String.format(getString(R.string.actions_title_list), tireLabel))
            .setItems(actionList, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The index refers to the chosen array, and the listener also receives every
                    // argument so it can act without this fragment.
                    listener.onActionSelected(which, tirePosition, actionType, incarId, sensorMap, sensorType, isSharee);
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        // The list view exists only after create, so the divider is set afterwards: a 2 px line in
        // the theme's light color, or black when the attribute is missing.
        ListView listView = alert.getListView();
        listView.setDivider(new ColorDrawable(MaterialColors.getColor(FoboApplication.instance.getCurrentActivity(), R.attr.light, Color.BLACK)));
        listView.setDividerHeight(2);
        return alert;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog is dismissed on pause, so it does not come back after the activity resumes.
        dismiss();
    }
}
