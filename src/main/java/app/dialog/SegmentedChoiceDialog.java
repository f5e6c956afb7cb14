/*
 * Shows the two radio groups of the measurement picker layout. On Confirm, each group's checked
 * button becomes a 1-based index for the listener. The index follows the order of the buttons in
 * the layout, so reordering them changes which unit each number means.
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
import android.widget.RadioGroup;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

/**
 * Measurement picker: one row of pressure units and one of temperature units. Confirm reports the
 * chosen pair as the 1-based indexes that UnitConverter.indexToUnit reads (kPa, psi, bar, ksc and
 * Celsius, Fahrenheit).
 */
public class SegmentedChoiceDialog extends DialogFragment {

    public interface SelectionListener {
        void onSelected(int pressureUnit, int tempUnit);
    }

    /**
     * Held only in this field. A fragment recreated by the system has none, and Confirm then
     * reports nothing.
     */
    SelectionListener listener;

    private int getDialogWidth() {
        return (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.9);
    }

    public static SegmentedChoiceDialog newInstance(SelectionListener listener) {
        SegmentedChoiceDialog dialog = new SegmentedChoiceDialog();
        dialog.listener = listener;
        return dialog;
    }

    /**
     * Position of the group's checked button plus one.
     */
    private static int checkedIndex(RadioGroup group) {
        // Counts among the group's direct children. The third button gives 2 + 1 = 3. With nothing
        // checked, the id is -1, findViewById finds no view, indexOfChild gives -1, and the result
        // is 0.
        return group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId())) + 1;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.RoundedCornersDialog);
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_measurement_picker, null);
        // final so the click listener can read the groups when Confirm is pressed, after building
        // is done.
        final RadioGroup pressureGroup = v.findViewById(R.id.rg_pressure_unit);
        final RadioGroup tempGroup = v.findViewById(R.id.rg_temp_unit);
        builder.setView(v);
        builder.setTitle(R.string.measurement_unit_title);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both groups are read at click time, so the indexes reflect the final choice.
                if (listener != null)
                    listener.onSelected(checkedIndex(pressureGroup), checkedIndex(tempGroup));
            }
        });
        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only non-production builds get a transparent window background.
        if (!FoboApplication.instance.isProduction())
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return getView();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() == null || getDialog().getWindow() == null)
            return;
        // The window is 90% of the screen width, and the height follows the content.
        getDialog().getWindow().setLayout(getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
