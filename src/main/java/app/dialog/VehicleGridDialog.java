/*
 * Shows the user's vehicles in a grid, preceded by an "add" tile, and reports the chosen one as an
 * index. onCreateDialog builds vehicleKeys from InCar.listby(): non-sharee vehicles first, then
 * sharee ones, each group sorted by display name and keyed by its airpair value. A tap maps the
 * key back to a position in InCar.listby() order, calls the listener and dismisses. The window is
 * transparent, titleless and centred, and it is sized from display metrics.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.appcompat.widget.AppCompatButton;

import app.adapters.CarListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.InCar;

/**
 * Dialog for vehicle grid view
 */
public class VehicleGridDialog extends DialogFragment {

    /**
     * Supplied by newInstance and used only for the adapter. It is held in a field, not in the
     * arguments.
     */
    Context context;
    VehicleGridDialog.OnVehicleSelectedListener listener;
    /**
     * Holds the keys in grid order: "add" at position 0, then airpair values.
     */
    List vehicleKeys = new ArrayList();
    /**
     * Maps airpair to display name for non-sharee vehicles; the name falls back to the airpair
     * when it is null or empty.
     */
    HashMap namedCars = new HashMap();
    HashMap sharedCars = new HashMap();

    /**
     * Returns the width of the dialog
     */
    private int getDialogWidth() {
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        // set dialog width to 90% of the screen width
        int dialogWidth = (int) (width * 0.9);
        return dialogWidth;
    }

    public static VehicleGridDialog newInstance(Context context, VehicleGridDialog.OnVehicleSelectedListener vehicleSelectedListener) {
        VehicleGridDialog dialog = new VehicleGridDialog();
        dialog.context = context;
        dialog.listener = vehicleSelectedListener;
        return dialog;
    }

    /**
     * Listener for button click
     */
    public interface OnVehicleSelectedListener {
        void onVehicleSelected(int carIndex);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View viewInflated = inflater.inflate(R.layout.dialog_car_grid, null);

        AppCompatButton cancelButton = viewInflated.findViewById(R.id.bn_cancel_car_grid);

        // Rebuilt on each call, so position 0 is always the "add" tile.
        vehicleKeys = new ArrayList();
        vehicleKeys.add("add");
        List list = new ArrayList(InCar.listby());
        if (list.size() > 0 ) {
            for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                InCar car = (InCar)iterator.next();
                // Vehicles with a null airpair are left out of the grid. Two vehicles with the
                // same airpair collapse into one map entry, and the later name wins.
                if (car != null && car.getAirpair() != null) {

                    Log.e("VehicleGridDialog","refreshPagerInCarList: add " + car.getAirpair());
                    // Sharee vehicles go into sharedCars and are listed after all the others.
                    if (car.isSharee()) {
                        if (car.getName() == null || car.getName().equals(""))
                            sharedCars.put(car.getAirpair(), car.getAirpair());
                        else
                            sharedCars.put(car.getAirpair(), car.getName());
                    } else {
                        if (car.getName() == null || car.getName().equals(""))
                            namedCars.put(car.getAirpair(), car.getAirpair());
                        else
                            namedCars.put(car.getAirpair(), car.getName());
                    }
                }
            }
            // Names are compared with String.compareTo, which is case-sensitive, so "Zed" sorts
            // before "alpha".
            List<Map.Entry<String, String>> nonsharelist = new LinkedList(namedCars.entrySet());
            Collections.sort(nonsharelist, new Comparator<Map.Entry<String, String>>() {
                public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
                    return o1.getValue().compareTo(o2.getValue());
                }
            });
            for (Map.Entry<String, String> entry : nonsharelist) {
                vehicleKeys.add(entry.getKey());
            }

            List<Map.Entry<String, String>> sharelist = new LinkedList(sharedCars.entrySet());
            Collections.sort(sharelist, new Comparator<Map.Entry<String, String>>() {
                public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
                    return o1.getValue().compareTo(o2.getValue());
                }
            });
            for (Map.Entry<String, String> entry : sharelist) {
                vehicleKeys.add(entry.getKey());
            }
        }

        // The adapter receives the airpair keys and the "add" marker, not InCar objects.
        CarListAdapter carListAdapter = new CarListAdapter(context, vehicleKeys);
        GridView gridCarLists = viewInflated.findViewById(R.id.gv_car_lists);
        gridCarLists.setAdapter(carListAdapter);
        gridCarLists.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                String carKey = (String) vehicleKeys.get(position);
                // Index passed to the listener: 0 for "add", -1 on an exception, otherwise the
                // 1-based position of the matching vehicle in InCar.listby() order rather than its
                // grid position.
                int index = -1;
                try {
                    if (!carKey.equals("add")) {
                        // Counts every non-null car before the match, including cars with a null
                        // airpair that the grid omits. For a listby() result of [A, B, C], tapping
                        // C gives 3. If no car matches, the result is 1 plus the number of
                        // non-null cars.
                        index = 1;
                        List carList = InCar.listby();
                        Iterator iterator = carList.iterator();
                        while (iterator.hasNext()) {
                            InCar car = (InCar) iterator.next();
                            // Null entries are skipped without advancing the index.
                            if (car != null) {
                                if (car.getAirpair() == null || !car.getAirpair().equals(carKey)) {
                                    index++;
                                    continue;
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                    else {
                        index = 0;
                    }
                } catch (Exception e) {
                    index = -1;
                }
                // The listener is called before dismiss and must be non-null.
                listener.onVehicleSelected(index);
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        builder.setView(viewInflated);

        Dialog dialog = builder.create();

        ColorDrawable transparentBackground = new ColorDrawable(Color.TRANSPARENT);

        dialog.getWindow().setBackgroundDrawable(transparentBackground);

        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        dialog.getWindow().setGravity(Gravity.CENTER);

        dialog.show();

        //---size the dialog to 90% of the screen width and 60% of its height----
        DisplayMetrics displaymetrics = new DisplayMetrics();
        Activity activity = getActivity();
        // Uses the activity's display metrics, unlike getDialogWidth's system metrics. For
        // example, a 1080×1920 display gives 972×1152.
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = (int) (displaymetrics.widthPixels * 0.9f);
        lp.height = (int) (displaymetrics.heightPixels * 0.6f);

        // These attributes are set after show(). onStart later calls setLayout with 90% of the
        // width and WRAP_CONTENT height, which replaces the height set here.
        dialog.getWindow().setAttributes(lp);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Outside production builds the transparent background is set again, on top of the one
        // onCreateDialog already applied.
        if (!FoboApplication.instance.isProduction())
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return getView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the grid whenever the host pauses, and no selection is reported in that case.
        dismiss();
    }


    @Override
    public void onStart()
    {
        super.onStart();

        // change width of the dialog according to the screen size
        if (getDialog() == null || getDialog().getWindow() == null)
            return;

        getDialog().getWindow().setLayout(getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
