/*
 * Lets the user pick minimum, recommended and maximum tyre pressures on three number pickers and
 * returns them through OnPressureSetListener when OK is pressed. Pressures are kept in an internal
 * integer unit and converted to and from picker positions for the unit that UnitConverter reports;
 * each picker's formatter turns a position into the label shown. newInstance stores the starting
 * values and car type in the arguments, onCreate reads them back, and onCreateDialog builds the
 * pickers. Moving the recommended picker recomputes the other two, while the minimum and maximum
 * pickers are each kept on their side of it.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import app.document.UnitConverter;
import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

public class PressurePickerDialog extends DialogFragment {
    /**
     * initial* hold the values read from the arguments; minPressure, recPressure and maxPressure
     * are the current values in internal units, and they are what the OK button reports.
     */
    int initialMaxPressure, initialMinPressure, initialRecPressure;
    int minPressure, maxPressure, recPressure;
    /**
     * newInstance puts no title, inCarId, bda, spareTireName, action or negativeAction, so those
     * fields stay null unless the arguments were filled some other way.
     */
    String title, carId, action, negativeAction, bda, spareTireName, carType;
    NumberPicker minPicker, recPicker, maxPicker;
    OnPressureSetListener listener;
    boolean isNew;

    /**
     * Uses 90% of the system display width, so a 1080-pixel-wide screen gives 972. onStart applies
     * it.
     */
    private int dialogWidth(){
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int width = (int) (displayMetrics.widthPixels * 0.90);
        return width;
    }

    public interface OnPressureSetListener {
        void onPressureSet(int minPressure, int recPressure, int maxPressure);
    }

    /**
     * Turns a picker position into internal units, truncating toward zero. Examples: psi 30 gives
     * 30 / 0.145038 = 206.8, which becomes 206; ksc 20 gives 2.0 / 0.0101972 = 196; bar 22 gives
     * 2.2 / 0.01 = 220; kpa 20 gives 200. Any unit string it does not know is treated as kpa.
     */
    private int toInternalPressure(int number) {
        switch (UnitConverter.getPressureUnit()) {
            case "psi":
                return (int) (number / 0.145038);
            case "ksc":
                return (int) (((number * 0.1) / 0.0101972));
            case "bar":
                return (int) (((number * 0.1) / 0.01));
            case "kpa":
                return number * 10;
            default:
                return number * 10;
        }
    }

    /**
     * The inverse of toInternalPressure, except that it rounds to the nearest value where that
     * method truncates. Examples: 206 gives psi 30 (29.88 rounded), 196 gives ksc 20 (19.985
     * rounded), and 220 gives bar 22. In kpa, integer division drops the last digit, so 205 gives
     * 20.
     */
    private int toDisplayPressure(int number) {
        switch (UnitConverter.getPressureUnit()) {
            case "psi":
                return (int) (Math.round(number * 0.145038));
            case "ksc":
                return (int) (Math.round((number * 0.0101972) / 0.1));
            case "bar":
                return (int) (Math.round((number * 0.01) / 0.1));
            case "kpa":
                return number / 10;
            default:
                return number / 10;
        }
    }

    private void copyInitialPressures(){
        minPressure = initialMinPressure;
        recPressure = initialRecPressure;
        maxPressure = initialMaxPressure;
    }

    /**
     * The listener is held in a field and not in the bundle. The three pressures are expected in
     * internal units. The capacity of 1 passed to Bundle is only an initial size, and the bundle
     * grows to hold all four entries.
     */
    public static PressurePickerDialog newInstance(
            int minPressure, int recPressure, int maxPressure, String cartype, OnPressureSetListener listener
    ) {
        PressurePickerDialog instance = new PressurePickerDialog();
        Bundle bundle = new Bundle(1);
        bundle.putInt("rowMinPressure", minPressure);
        bundle.putInt("rowRecPressure", recPressure);
        bundle.putInt("rowMaxPressure", maxPressure);
        bundle.putString("inCarType", cartype);
        instance.setArguments(bundle);
        instance.listener = listener;
        return instance;
    }

    /**
     * Sets the formatter, range and starting position for one picker according to the current
     * unit. Positions are always integers: psi shows the position itself, ksc and bar show it
     * divided by ten, and kpa shows it times ten. The top of the range is higher for car type
     * "FT2". Wrapping is switched off so the value stops at either end.
     */
    private void setupPicker(NumberPicker picker, int value) {
        switch (UnitConverter.getPressureUnit()) {
            case "psi":
                picker.setFormatter(new NumberPicker.Formatter() {
                    @Override
                    public String format(int i) {
                        return String.format("%.1f", i * 1.0);
                    }
                });
                picker.setMinValue(5);

                // carType must not be null here, because equals is called on it. The same applies
                // in every branch and in the recommended picker's listener.
                if (carType.equals("FT2")) {
                    picker.setMaxValue(114);
                } else {
                    picker.setMaxValue(85);
                }

                picker.setWrapSelectorWheel(false);
                picker.setValue(toDisplayPressure(value));
                break;
            case "ksc":
                picker.setFormatter(new NumberPicker.Formatter() {
                    @Override
                    public String format(int i) {
                        return String.format("%.2f", i * 0.1);
                    }
                });
                picker.setMinValue(5);

                if (carType.equals("FT2")) {
                    picker.setMaxValue(80);
                } else {
                    picker.setMaxValue(60);
                }

                picker.setWrapSelectorWheel(false);
                picker.setValue(toDisplayPressure(value));
                break;
            case "bar":
                picker.setFormatter(new NumberPicker.Formatter() {
                    @Override
                    public String format(int i) {
                        return String.format("%.2f", i * 0.1);
                    }
                });
                picker.setMinValue(4);

                if (carType.equals("FT2")) {
                    picker.setMaxValue(79);
                } else {
                    picker.setMaxValue(59);
                }

                picker.setWrapSelectorWheel(false);
                picker.setValue(toDisplayPressure(value));
                break;
            case "kpa":
                picker.setFormatter(new NumberPicker.Formatter() {
                    @Override
                    public String format(int i) {
                        return String.format("%d", i * 10);
                    }
                });
                picker.setMinValue(4);

                if (carType.equals("FT2")) {
                    picker.setMaxValue(79);
                } else {
                    picker.setMaxValue(59);
                }

                picker.setWrapSelectorWheel(false);
                picker.setValue(toDisplayPressure(value));
                break;
            default:
                picker.setFormatter(new NumberPicker.Formatter() {
                    @Override
                    public String format(int i) {
                        return String.format("%d", i * 10);
                    }
                });
                picker.setMinValue(4);

                if (carType.equals("FT2")) {
                    picker.setMaxValue(79);
                } else {
                    picker.setMaxValue(59);
                }

                picker.setWrapSelectorWheel(false);
                picker.setValue(toDisplayPressure(value));
                break;
        }
    }

    // steps the picker by one through its hidden changeValueByOne method
    private void nudgePicker(NumberPicker picker) {
        Method method;
        // Any failure to find or call the method is ignored. In that case the picker is not
        // stepped and its listener does not run, and the dialog still opens.
        try {
            method = picker.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
            method.setAccessible(true);
            method.invoke(picker, true);
        } catch (NoSuchMethodException e) {
            // do nothing
        } catch (IllegalArgumentException e) {
            // do nothing
        } catch (IllegalAccessException e) {
            // do nothing
        } catch (InvocationTargetException e) {
            // do nothing
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must exist, or getArguments() is null and the reads fail.
        title = getArguments().getString("title");
        carId = getArguments().getString("inCarId");
        bda = getArguments().getString("bda");
        spareTireName = getArguments().getString("spareTireName");
        carType = getArguments().getString("inCarType");
        isNew = getArguments().getBoolean("isNew", true);
        // The fallback values 180/200/250 fit the 92% and 125% rule used by the recommended
        // listener. They apply only when the arguments lack these keys, because newInstance always
        // puts them.
        initialMaxPressure = getArguments().getInt("rowMaxPressure", 250);
        initialRecPressure = getArguments().getInt("rowRecPressure", 200);
        initialMinPressure = getArguments().getInt("rowMinPressure", 180);
        action = getArguments().getString("action");
        negativeAction = getArguments().getString("negativeAction");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_App_Dialog);
        View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_pressure_picker, null);
        minPicker = dialogLayout.findViewById(R.id.minimumPicker);
        recPicker = dialogLayout.findViewById(R.id.recommendedPicker);
        maxPicker = dialogLayout.findViewById(R.id.maximumPicker);

        // This must run before setupPicker, which takes its starting positions from minPressure,
        // recPressure and maxPressure.
        copyInitialPressures();

        builder.setView(dialogLayout);

        recPicker.setValue(initialRecPressure);
        maxPicker.setValue(initialMaxPressure);
        minPicker.setValue(initialMinPressure);

        // Each picker is set up first, then given its listener, then nudged. Because of this
        // order, a step made by the nudge passes through that picker's own clamp.
        setupPicker(minPicker, minPressure);
        minPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int old, int newVal) {
                // Keep the minimum below the recommended value
                if (newVal >= recPicker.getValue()) {
                    newVal = recPicker.getValue() - 1;
                    minPicker.setValue(newVal);
                }
                // The stored value is in internal units, so the listener converts the picker
                // position with toInternalPressure.
                minPressure = toInternalPressure(newVal);
            }
        });
        // If the step happens here, the minimum listener pulls the value back below the
        // recommended picker's current position.
        nudgePicker(minPicker);

        setupPicker(recPicker, recPressure);
        recPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
             @Override
             public void onValueChange(NumberPicker numberPicker, int old, int newVal) {
                 // Keep the recommended value off the picker's ends, then derive
                 // the minimum (92%) and maximum (125%) from it
                 if (newVal == numberPicker.getMaxValue()) {
                     // The recommended value is kept one step in from each end of the range. This
                     // leaves room for a maximum above it and a minimum below it.
                     newVal = numberPicker.getMaxValue() - 1;
                 } else if (newVal == numberPicker.getMinValue()) {
                     newVal = numberPicker.getMinValue() + 1;
                 }

                 recPressure = toInternalPressure(newVal);
                 // The minimum is about 92% of the recommended value, rounded to a whole ten.
                 // Example: recommended 200 gives round(18.4) = 18, so the minimum is 180.
                 minPressure = (int) Math.round((recPressure / 10.0) * 0.92) * 10;

                 // The minimum never goes below 40, and it is forced to 40 whenever the
                 // recommended value is 50 or less.
                 if (minPressure < 40 || recPressure <= 50) {
                     minPressure = 40;
                 }

                 // The maximum is about 125% of the recommended value, rounded to a whole ten.
                 // Example: 200 gives round(20 + 5) = 25, so the maximum is 250. It is then capped
                 // at 790 for "FT2" and at 590 otherwise.
                 maxPressure = (int) Math.round((recPressure / 10.0) + ((recPressure / 10.0) * 0.25)) * 10;
                 if (carType.equals("FT2")) {
                     if (maxPressure > 790 || recPressure >= 780) {
                         maxPressure = 790;
                     }
                 } else {
                     if (maxPressure > 590 || recPressure >= 580) {
                         maxPressure = 590;
                     }
                 }

                 // Picker setValue does not call the change listener. These writes therefore skip
                 // the minimum and maximum clamps, and the derived values stay as computed.
                 minPicker.setValue(toDisplayPressure(minPressure));
                 maxPicker.setValue(toDisplayPressure(maxPressure));
                 numberPicker.setValue(newVal);
             }
         });
        // If the step fires the listener, it overwrites minPressure and maxPressure and moves both
        // outer pickers.
        nudgePicker(recPicker);

        // maxPressure may already hold the value that the recommended listener derived during the
        // nudge above.
        setupPicker(maxPicker, maxPressure);
        maxPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int old, int newVal) {
                // Keep the maximum above the recommended value
                if (newVal <= recPicker.getValue()) {
                    // A maximum at or below the recommended position is pushed to one step above
                    // it, then stored in internal units.
                    newVal = recPicker.getValue() + 1;
                    maxPicker.setValue(newVal);
                }
                maxPressure = toInternalPressure(newVal);
            }
        });
        nudgePicker(maxPicker);

        // This repeats the minimum clamp once all pickers are set up. It is needed because the
        // nudges and the recommended listener may have left the minimum at or above the
        // recommended position.
        if (minPicker.getValue() >= recPicker.getValue()) {
            int newVal = recPicker.getValue() - 1;
            minPicker.setValue(newVal);
            minPressure = toInternalPressure(newVal);
        }

        int previousRec = recPicker.getValue();
        int previousMinimum = minPicker.getValue();

        // A recommended value sitting on the top of its range is stepped down by one, the same way
        // its listener does. The new value is also written into the arguments under "rec".
        if (previousRec == recPicker.getMaxValue()) {
            recPressure = toInternalPressure(recPicker.getMaxValue() - 1);
            recPicker.setValue(recPicker.getMaxValue() - 1);
            getArguments().putInt("rec", recPressure);

            // If that step lands on the minimum, the minimum moves one further step down so it
            // stays below the recommended value.
            if (recPicker.getMaxValue() - 1 == previousMinimum) {
                int newMin = recPicker.getValue() - 1;
                minPicker.setValue(newMin);
                minPressure = toInternalPressure(newMin);
            }
        }

        // Attach the positive button
        builder.setPositiveButton(getText(R.string.okay), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Reports the current values in internal units, not picker positions.
                listener.onPressureSet(minPressure, recPressure, maxPressure);
            }
        });
        builder.setNegativeButton(getText(R.string.cancel), null);

        // Set other dialog properties
        builder.setTitle(R.string.pressure_picker_title);
        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In non-production builds the window background is made transparent.
        if (!FoboApplication.instance.isProduction()) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return getView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing on pause means the dialog is closed whenever its host pauses.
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

        int dialogWidth = dialogWidth();
        // The checks above skip resizing when there is no dialog or no window yet. Otherwise the
        // dialog is set to the computed width and a height that wraps its content.
        getDialog().getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

}
