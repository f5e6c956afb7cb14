/*
 * Builds the note from a fixed message and an OK button wired to the caller's listener, and widens
 * the window to 90% of the screen in onStart.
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
import android.widget.TextView;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

/**
 * The note shown once for a new in-car unit. Its OK listener goes on with the sensor install; the
 * dialog is not closed on pause, so the install only starts from OK.
 */
public class IncarNoteDialog extends DialogFragment {

    /**
     * Held only in this field, with no arguments. A fragment recreated by the system has no
     * listener, and OK then just closes.
     */
    DialogInterface.OnClickListener positiveListener;

    private int getDialogWidth() {
        // A 1440 px wide screen gives 1296.
        return (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.9);
    }

    public static IncarNoteDialog newInstance(DialogInterface.OnClickListener positiveListener) {
        IncarNoteDialog dialog = new IncarNoteDialog();
        dialog.positiveListener = positiveListener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.RoundedCornersDialog);
        // The text is a fixed resource, so no arguments are needed.
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_message, null);
        ((TextView) v.findViewById(R.id.tv_message)).setText(R.string.incar_note_message);
        builder.setView(v);
        builder.setPositiveButton(R.string.ok, positiveListener);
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
        // With no dialog or window there is nothing to size.
        if (getDialog() == null || getDialog().getWindow() == null)
            return;
        getDialog().getWindow().setLayout(getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
