/*
 * Lets the user pick a new tire label from a comma-separated list, shows the current label in the
 * title, and passes the chosen string to a listener stored in a field. The listener is not in the
 * arguments Bundle. Pausing dismisses the dialog.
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

import java.util.Arrays;
import java.util.List;

import com.google.android.material.color.MaterialColors;
import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

public class TireLabelDialog extends DialogFragment {

    private TireLabelListener listener;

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

    public interface TireLabelListener {
        void onLabelSelected(String label);
    }

    /**
     * originalLabel is shown in the title. labelChoices is a comma-separated list of choices. The
     * listener is kept in a field, not in the Bundle.
     */
    public static TireLabelDialog newInstance(String originalLabel, String labelChoices, TireLabelListener labelListener) {
        TireLabelDialog tireLabelDialog = new TireLabelDialog();
        Bundle bundle = new Bundle();
        bundle.putString("oriTireLabel", originalLabel);
        bundle.putString("tireLabels", labelChoices);
        tireLabelDialog.setArguments(bundle);
        tireLabelDialog.listener = labelListener;
        return tireLabelDialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
        String oriTireLabel = getArguments().getString("oriTireLabel");
        // The split does not trim, so "A, B" gives "A" and " B". Trailing empty items are dropped,
        // and an empty string gives a single empty choice.
        final List<String> labelList = Arrays.asList(getArguments().getString("tireLabels").split(","));
        CharSequence[] charSequenceItems = labelList.toArray(new CharSequence[labelList.size()]);

        builder.setTitle(String.format(getString(R.string.select_tire_label), oriTireLabel))
            .setItems(charSequenceItems, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The string at the tapped index is passed exactly as split, with any
                    // surrounding spaces kept.
                    listener.onLabelSelected(labelList.get(which));
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        ListView listView = alert.getListView();
        // The 2 px divider uses the theme's light color and falls back to black when the attribute
        // is missing.
        listView.setDivider(new ColorDrawable(MaterialColors.getColor(FoboApplication.instance.getCurrentActivity(), R.attr.light, Color.BLACK)));
        listView.setDividerHeight(2);
        return alert;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog is dismissed on pause and has to be opened again afterwards.
        dismiss();
    }
}
