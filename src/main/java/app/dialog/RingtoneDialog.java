/*
 * Lets the user choose an alert sound from radio buttons built at runtime, plays each choice as it
 * is tapped, and saves it to the "RINGTONE" preference on Save. The choices come from two parallel
 * string arrays, one of stored values and one of display labels, and radioClickListener maps a
 * tapped label back to its value in selectedRingtone. The listener sits in a static field, so
 * every instance shares the one set by the latest newInstance call. Save writes the preference and
 * notifies the listener, and pausing dismisses the dialog.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.document.SoundPlayer;
import com.google.android.material.color.MaterialColors;
import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

public class RingtoneDialog extends DialogFragment {

    /**
     * The two arrays must be the same length, because rdbtn is sized from values but filled by a
     * loop over labels, and labels[i] displays values[i].
     */
    private String[] values, labels;
    private static RingtoneListener listener;

    /**
     * Holds the stored value, not the label, of the current choice.
     */
    private String selectedRingtone;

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

    public interface RingtoneListener {
        void onRingtoneSaved();
    }

    /**
     * The static listener is overwritten, so an older instance that is still shown will report to
     * the newest listener.
     */
    public static RingtoneDialog newInstance(RingtoneListener ringtoneListener) {
        RingtoneDialog dialog = new RingtoneDialog();
        // The listener is kept in a static field
        listener = ringtoneListener;
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity parent = getActivity();

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(parent);

        View view = getActivity().getLayoutInflater().inflate(R.layout.ringtone_dialog, null);
        final Button btnCancel = view.findViewById(R.id.button_cancel);
        final Button btnSave = view.findViewById(R.id.button_save);

        RadioGroup radioGroup = view.findViewById(R.id.radiogroup);

        values = getResources().getStringArray(R.array.ringtone_values);
        labels = getResources().getStringArray(R.array.ringtone_labels);
        RadioButton rdbtn[] = new RadioButton[values.length];

        LinearLayout.LayoutParams radioParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        radioParam.setMargins(0, 10, 0, 0);

        // The first state matches disabled buttons and the second enabled ones. Both map to the
        // same lightDark color, so the tint does not change with state.
        int[][] states = new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{android.R.attr.state_enabled}};

        int[] colors = new int[]{
            MaterialColors.getColor(view, R.attr.lightDark, Color.BLACK),
            MaterialColors.getColor(view, R.attr.lightDark, Color.BLACK)
        };

        ColorStateList radioStateList = new ColorStateList(states, colors);

        // Defaults to "Emergency" when nothing is stored. A stored "Spectra" is replaced by
        // "Emergency" and written back at once.
        selectedRingtone = FoboApplication.instance.getStringPreference("RINGTONE", "Emergency");
        if(selectedRingtone.equals("Spectra")) {
            selectedRingtone = "Emergency";
            FoboApplication.instance.putStringPreference("RINGTONE", selectedRingtone);
        }
        int width = getResources().getConfiguration().screenWidthDp;
        // Text size scales with screen width in dp, for example 360 dp gives about 15.5 sp.
        float size = 0.04296f * width;
        for (int i = 0; i < labels.length; i++) {
            rdbtn[i] = new RadioButton(FoboApplication.instance);
            rdbtn[i].setLayoutParams(radioParam);
            rdbtn[i].setText(labels[i]);
            rdbtn[i].setTextColor(MaterialColors.getColor(view, R.attr.colorPrimary, Color.BLACK));
            rdbtn[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            // Ids are the array indexes starting at 0.
            rdbtn[i].setId(i);
            rdbtn[i].setPadding(20,0,0,0);
            rdbtn[i].setButtonTintList(radioStateList);
            rdbtn[i].setGravity(Gravity.CENTER_VERTICAL);
            rdbtn[i].setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            // Right-to-left direction places the radio mark on the opposite side of the text.
            rdbtn[i].setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            rdbtn[i].setOnClickListener(radioClickListener);

            // Each button gets its own drawable with its own bounds: 18 dp on screens under 600 dp
            // wide and 24 dp otherwise.
            Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.checkbox_outline);
            int drawSize;
            if (width < 600)
                drawSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics());
            else
                drawSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
            drawable.setBounds(0, 0, drawSize, drawSize);
            rdbtn[i].setButtonDrawable(drawable);
            // If no value matches the stored one, no button is checked and selectedRingtone keeps
            // the stored value.
            if(selectedRingtone.equals(values[i]))
                rdbtn[i].setChecked(true);

            radioGroup.addView(rdbtn[i]);
        }

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving without a tap writes the stored value back unchanged. The listener is
                // called without a null check, so newInstance must have been given one.
                FoboApplication.instance.putStringPreference("RINGTONE", selectedRingtone);
                listener.onRingtoneSaved();
                dismiss();
            }
        });

        builder.setView(view);

        Dialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));//for transparent edge
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE); // remove title bar
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM); // let the dialog take focus and input
        dialog.show();
        return dialog;
    }

    private View.OnClickListener radioClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The label text is turned back into its value through the first matching label; text
            // that matches no label is kept as it is.
            selectedRingtone = ((RadioButton) v).getText().toString();
            for (int i = 0; i < labels.length; i++) {
                if (selectedRingtone.equals(labels[i]) ) {
                    selectedRingtone = values[i];
                    break;
                }
            }

            // Play the raw sound resource matching the selected ringtone
           int resId= getResources().getIdentifier("fobo_"+selectedRingtone.replaceAll("\\s+","").toLowerCase(), "raw",FoboApplication.instance.getPackageName());
           SoundPlayer.play(resId);
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // The dialog does not survive leaving the screen and must be opened again.
        dismiss();
    }
}
