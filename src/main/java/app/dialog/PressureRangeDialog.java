/*
 * Lets the user pick a minimum, recommended and maximum tyre pressure on three NumberPickers and
 * reports them to a listener when OK is pressed. Pressures are held internally as whole kPa and
 * shown as picker indices in the chosen unit, with toDisplayValue and toInternalValue converting
 * between the two. The picker range depends on the unit, the off-road flag and the car type.
 * Changing the recommended value recomputes the minimum and maximum from it, while the min and max
 * pickers are only kept on their own side of the recommended picker. Most changes are written back
 * into the arguments Bundle so onCreate can restore them.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import app.document.UnitConverter;
import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

/**
 * Registers itself as click and long-click listener on every picker.
 */
public class PressureRangeDialog extends DialogFragment implements View.OnClickListener, View.OnLongClickListener {

    public interface RangeSelectListener{
        void onRangeSelected(int minPressure, int recPressure, int maxPressure);
    }

    /**
     * Assigned only in newInstance; the OK handler calls it without a null check.
     */
    private RangeSelectListener rangeListener;

    private int computeDialogWidth() {
        return (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.9);
    }

    /**
     * Turns a picker index back into kPa, and each cast truncates toward zero. For example, kpa
     * index 20 gives 200, and psi index 29 gives 29 / 0.145038 = 199.95, which truncates to 199.
     */
    private int toInternalValue(int pressure) {
        String unit = UnitConverter.getPressureUnit();
        switch (unit) {
            case "kpa":
                return pressure * 10;
            case "psi":
                return (int) (pressure / 0.145038);
            case "bar":
                return (int) (pressure * 0.1 / 0.01);
            case "ksc":
                return (int) (pressure * 0.1 / 0.0101972);
            default:
                return (int) (pressure * 10d);
        }
    }

    /**
     * Turns kPa into a picker index. kpa uses integer division, so 205 becomes 20. psi rounds 200
     * * 0.145038 = 29.0 to 29, and ksc rounds 200 * 0.0101972 / 0.1 = 20.39 to 20.
     */
    private int toDisplayValue(int pressure) {
        String unit = UnitConverter.getPressureUnit();
        switch (unit) {
            case "kpa":
                return pressure / 10;
            case "psi":
                return (int) Math.round(pressure * 0.145038);
            case "bar":
                return (int) Math.round(pressure * 0.01 / 0.1);
            case "ksc":
                return (int) Math.round(pressure * 0.0101972 / 0.1);
            default:
                return pressure / 10;
        }
    }

    /**
     * All three are in kPa, the unit that the OK button reports.
     */
    private int minPressure, recPressure, maxPressure;
    /**
     * Off-road lowers both the picker minimum and the floor the recommended handler applies to the
     * minimum, from 170 kPa to 40 kPa.
     */
    private boolean offRoadMode = false;
    private String bikeRow;
    private int defaultZero = 0, defaultOne = 1, defaultTwo = 2, defaultThree = 3;
    private String incarType;

    /**
     * Every value except the listener goes into the arguments, so the listener is lost if the
     * system recreates the fragment.
     */
    public static PressureRangeDialog newInstance(int minPressure, int recPressure, int maxPressure,
                                                  String bikeRow, String incarType, boolean isOffRoadMode,
                                                  RangeSelectListener listener) {

        PressureRangeDialog frag = new PressureRangeDialog();
        Bundle args = new Bundle(4);

        args.putInt("min", minPressure);
        args.putInt("rec", recPressure);
        args.putInt("max", maxPressure);
        args.putBoolean("isOffRoadMode", isOffRoadMode);
        args.putString("bikeRow", bikeRow);
        args.putString("incarType", incarType);

        frag.setArguments(args);
        frag.rangeListener = listener;
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Because the value handlers below write changes back with putInt, a recreated dialog
        // reads the latest min, rec and max here, not the values first passed in.
        minPressure = getArguments().getInt("min");
        recPressure = getArguments().getInt("rec");
        maxPressure = getArguments().getInt("max");
        offRoadMode = getArguments().getBoolean("isOffRoadMode");
        bikeRow = getArguments().getString("bikeRow");
        incarType = getArguments().getString("incarType");

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);

        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate layout
        View rangeView = inflater.inflate(R.layout.pressure_range_dialog, null);
        // Get the number pickers
        final NumberPicker minPicker = rangeView.findViewById(R.id.minValue);
        final NumberPicker recPicker = rangeView.findViewById(R.id.recValue);
        final NumberPicker maxPicker = rangeView.findViewById(R.id.maxValue);
        // Set number picker values
        // Min value
        configurePicker(minPicker, minPressure, incarType);
        // Keep min below rec on each change
        minPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Keeps the minimum strictly below the recommended index. For example, with rec at
                // 20, scrolling min to 20 puts it back to 19, which is 190 kPa in kpa.
                if (newVal >= recPicker.getValue()) {
                    newVal = recPicker.getValue() - 1;
                    minPicker.setValue(newVal);
                }
                minPressure = toInternalValue(newVal);
                // Writes into the arguments Bundle so the value survives recreation through
                // onCreate.
                getArguments().putInt("min", minPressure);

            }
        });
        // Runs after the listener is attached, so any value change made by the step goes through
        // the rule above.
        nudgePickerByOne(minPicker);
        // Rec value
        configurePicker(recPicker, recPressure, incarType);
        // Derive min and max from rec on each change
        recPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                // Holds the recommended index one step inside the picker range so min and max keep
                // room on each side. With the normal kpa range 17..34, a choice of 17 becomes 18
                // and 34 becomes 33.
                if (newVal == picker.getMaxValue())
                    newVal = picker.getMaxValue() - 1;
                else if (newVal == picker.getMinValue()) {
                    newVal = picker.getMinValue() + 1;
                }


                // The min and max are derived in tens of kPa: min is rec times 0.92 and max is rec
                // times 1.25, each rounded. Rec 200 gives min round(18.4) = 18, so 180, and max
                // round(25) = 25, so 250.
                if (offRoadMode) {
                    recPressure = toInternalValue(newVal);
                    minPressure = (int) Math.round((((double) recPressure / 10) * 0.92)) * 10;
                    // Small values can round back to rec: rec 50 gives round(4.6) = 5, so min
                    // would equal 50 and drops to 40. The rec <= 50 test then also forces 40.
                    if (minPressure == recPressure)
                        minPressure = recPressure - 10;
                    //check min pressure if less than 40 (or rec at most 50) automatic set to 40
                    if (minPressure < 40 || recPressure <= 50)
                        minPressure = 40;


                    maxPressure = (int) Math.round((((double) recPressure / 10) * 1.25)) * 10;
                    if (maxPressure == recPressure)
                        maxPressure = recPressure + 10;
                    //check max pressure if more than 340 for FT, 790 for FT2, 590 for other types automatic set back to that limit
                    if (incarType.equals("FT")) {
                        // The cap applies when the computed max passes the type limit or rec is
                        // near it. For FT, rec 330 gives round(41.25) = 41, so 410, which is
                        // capped to 340.
                        if (maxPressure > 340 || recPressure >= 330)
                            maxPressure = 340;
                    } else if (incarType.equals("FT2")) {
                        if (maxPressure > 790 || recPressure >= 780)
                            maxPressure = 790;
                    } else {
                        if (maxPressure > 590 || recPressure >= 580)
                            maxPressure = 590;
                    }

                } else {
                    // The normal branch has the same arithmetic with a 170 kPa floor. Rec 180
                    // gives round(16.56) = 17, so 170, and rec <= 180 forces 170 anyway.
                    recPressure = toInternalValue(newVal);
                    minPressure = (int) Math.round((((double) recPressure / 10) * 0.92)) * 10;
                    if (minPressure == recPressure)
                        minPressure = recPressure - 10;
                    //check min pressure if less than 170 (or rec at most 180) automatic set to 170
                    if (minPressure < 170 || recPressure <= 180)
                        minPressure = 170;


                    maxPressure = (int) Math.round((((double) recPressure / 10) * 1.25)) * 10;
                    if (maxPressure == recPressure)
                        maxPressure = recPressure + 10;
                    //check max pressure if more than 340 for FT, 790 for FT2, 590 for other types automatic set back to that limit
                    if (incarType.equals("FT")) {
                        if (maxPressure > 340 || recPressure >= 330)
                            maxPressure = 340;
                    } else if (incarType.equals("FT2")) {
                        if (maxPressure > 790 || recPressure >= 780)
                            maxPressure = 790;
                    } else {
                        if (maxPressure > 590 || recPressure >= 580)
                            maxPressure = 590;
                    }
                }

                // Derived values go straight into the other pickers. setValue does not call their
                // listeners, so the fields set above are what OK reports. With wrapping off,
                // setValue clamps to the picker bounds, and a clamped field takes the picker value.
                int minDisplay = toDisplayValue(minPressure);
                minPicker.setValue(minDisplay);
                if (minPicker.getValue() != minDisplay)
                    minPressure = toInternalValue(minPicker.getValue());
                int maxDisplay = toDisplayValue(maxPressure);
                maxPicker.setValue(maxDisplay);
                if (maxPicker.getValue() != maxDisplay)
                    maxPressure = toInternalValue(maxPicker.getValue());

                // Moves the recommended picker itself to newVal, since the edge rule above may
                // have shifted it off the value the user reached.
                picker.setValue(newVal);

                getArguments().putInt("rec", recPressure);

            }
        });
        nudgePickerByOne(recPicker);
        // Max value
        configurePicker(maxPicker, maxPressure, incarType);
        // Keep max above rec on each change
        maxPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                // Mirror of the min rule: max stays strictly above the recommended index. Rec 20
                // with max scrolled to 20 becomes 21.
                if (newVal <= recPicker.getValue()) {
                    newVal = recPicker.getValue() + 1;
                    maxPicker.setValue(newVal);
                }
                maxPressure = toInternalValue(newVal);
                getArguments().putInt("max", maxPressure);

            }
        });
        nudgePickerByOne(maxPicker);

        // Adjust initial values so min stays below rec and rec below the picker maximum
        // Min value
        if (minPicker.getValue() >= recPicker.getValue()) {
            int minVal = recPicker.getValue() - 1;
            minPicker.setValue(minVal);
            minPressure = toInternalValue(minVal);
            getArguments().putInt("min", minPressure);
        }

        // Rec value
        int recVal = recPicker.getValue();

        int minVal = minPicker.getValue();

        // A recommended value sitting on the picker maximum is moved one step down, the same way
        // the recommended handler treats that edge.
        if (recVal == recPicker.getMaxValue()) {
            recVal = recPicker.getMaxValue() - 1;
            recPressure = toInternalValue(recVal);
            recPicker.setValue(recVal);

            getArguments().putInt("rec", recPressure);

            // minVal was read before rec moved, so this catches the case where the lowered rec now
            // meets min. For example, with kpa and FT, rec 34 and min 33 become 33 and 32.
            if (recVal == minVal) {
                minVal = recPicker.getValue() - 1;
                minPicker.setValue(minVal);
                minPressure = toInternalValue(minVal);
                getArguments().putInt("min", minPressure);
            }
        }

        // OK button
        builder.setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reports the field values in kPa, which the handlers and the start-up adjustment
                // keep up to date.
                rangeListener.onRangeSelected(minPressure, recPressure, maxPressure);
            }
        });

        // Cancel button
        builder.setNegativeButton(getText(R.string.cancel), null);

        // The range_for string is expected to hold one format placeholder, filled with bikeRow.
        builder.setTitle(String.format(getString(R.string.range_for), bikeRow));
        builder.setView(rangeView);
        return builder.create();
    }

    /**
     * The unit chooses the index scale and the formatter, offRoadMode chooses the lower bound, and
     * INCAR chooses the upper bound ("FT", "FT2" or any other value).
     */
    private void configurePicker(NumberPicker picker, final int value, String INCAR) {

        // Set pressure range according to unit preference
        String unit = UnitConverter.getPressureUnit();
        switch (unit) {
            case "kpa":

                // Configure KPA
                picker.setFormatter(new NumberPicker.Formatter() {
                    @Override
                    public String format(int i) {
                        // In kpa an index counts tens of kPa, so index 17 is shown as "170".
                        return String.format("%d", i * 10);
                    }
                });

                // Bounds 4 and 17 are 40 and 170 kPa, the same floors the recommended handler
                // applies to the minimum.
                if (offRoadMode)
                    picker.setMinValue(4);
                else
                    picker.setMinValue(17);

                // maximum depends on the in car type

                if (INCAR.equals("FT"))
                    picker.setMaxValue(34);
                else if (INCAR.equals("FT2")) {
                    picker.setMaxValue(79);
                } else {
                    picker.setMaxValue(59);
                }

                // Setting the min and max values makes NumberPicker recompute wrapping, so
                // wrapping is turned off after them. It is also turned off before setValue, so an
                // out-of-range start value is clamped rather than wrapped.
                picker.setWrapSelectorWheel(false);
                picker.setValue(toDisplayValue(value));
                break;
            case "psi":

                // Configure PSI
                picker.setFormatter(new NumberPicker.Formatter() {
                    @Override
                    public String format(int i) {
                        // In psi an index is whole psi, shown with one decimal: index 29 is
                        // "29.0".
                        return String.format("%.1f", i * 1.0);
                    }
                });
                // Math.round turns these literals into bounds of 6 or 25 for the minimum and 49,
                // 115 or 86 for the maximum.
                if (offRoadMode)
                    picker.setMinValue((int) Math.round(5.8));
                else
                    picker.setMinValue((int) Math.round(24.7));

                // maximum depends on the in car type
                // 340 kPa (FT), 790 kPa (FT2) and 590 kPa (other types) in psi
                if (INCAR.equals("FT"))
                    picker.setMaxValue((int) Math.round(49.3));
                else if (INCAR.equals("FT2"))
                    picker.setMaxValue((int) Math.round(114.55));
                else
                    picker.setMaxValue((int) Math.round(85.55));

                picker.setWrapSelectorWheel(false);
                picker.setValue(toDisplayValue(value));
                break;
            case "bar":

                // Configure BAR
                picker.setFormatter(new NumberPicker.Formatter() {
                    @Override
                    public String format(int i) {
                        // In bar an index counts tenths of a bar, shown with two decimals: index
                        // 17 is "1.70".
                        return String.format("%.2f", i * 0.1);
                    }
                });

                if (offRoadMode)
                    picker.setMinValue(4);
                else
                    picker.setMinValue(17);

                if (INCAR.equals("FT"))
                    picker.setMaxValue(34);
                else if (INCAR.equals("FT2"))
                    picker.setMaxValue(79);
                else
                    picker.setMaxValue(59);

                picker.setWrapSelectorWheel(false);
                picker.setValue(toDisplayValue(value));

                break;
            case "ksc":

                // Configure KSC
                picker.setFormatter(new NumberPicker.Formatter() {
                    @Override
                    public String format(int i) {
                        return String.format("%.2f", i * 0.1);
                    }
                });

                // ksc indices also count tenths and are shown the same way as bar, with bounds 5
                // or 18 and 35, 80 or 60.
                if (offRoadMode)
                    picker.setMinValue(5);
                else
                    picker.setMinValue(18);

                if (INCAR.equals("FT"))
                    picker.setMaxValue(35);
                else if (INCAR.equals("FT2"))
                    picker.setMaxValue(80);
                else
                    picker.setMaxValue(60);

                picker.setWrapSelectorWheel(false);// hide in between the values
                picker.setValue(toDisplayValue(value));
                break;
            // Any unit string not matched above gets the kpa scale, which matches the default
            // branches of both converters.
            default:

                // Configure KPA
                picker.setFormatter(new NumberPicker.Formatter() {
                    @Override
                    public String format(int i) {
                        return String.format("%d", i * 10);
                    }
                });

                if (offRoadMode)
                    picker.setMinValue(4);
                else
                    picker.setMinValue(17);

                if (INCAR.equals("FT"))
                    picker.setMaxValue(34);
                else if (INCAR.equals("FT2"))
                    picker.setMaxValue(79);
                else
                    picker.setMaxValue(59);

                picker.setWrapSelectorWheel(false);
                picker.setValue(toDisplayValue(value));
                break;
        }

        // Attach listener for interactions
        picker.setOnClickListener(this);
        // onClick does nothing, and onLongClick returns true so a long press is consumed.
        picker.setOnLongClickListener(this);

    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(computeDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onPause() {
        // The dialog closes whenever the host pauses; since OK was not pressed, the listener gets
        // no values.
        super.onPause();
        // Close the dialog when the fragment is paused
        dismiss();
    }

    /* onClick/onLongClick handlers */
    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onLongClick(View v) {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (!FoboApplication.instance.isProduction()) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return getView();
    }

    /**
     * Calls NumberPicker's private changeValueByOne(true) by reflection to step the picker up by
     * one. If the lookup or call throws one of the four caught exceptions, the failure is ignored
     * and the picker keeps its value.
     */
    private void nudgePickerByOne(NumberPicker picker) {

        try {
            Method method = picker.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
            method.setAccessible(true);
            method.invoke(picker, true);

        } catch (NoSuchMethodException e) {
            // Ignore
        } catch (IllegalArgumentException ex) {
            // Ignore
        } catch (IllegalAccessException ex) {
            // Ignore
        } catch (InvocationTargetException ex) {
            // Ignore
        }
    }

}
