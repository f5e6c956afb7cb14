/*
 * The message travels in the arguments, while the two button listeners are kept in fields.
 * onCreate reads the message back, and onCreateDialog puts it into the confirm_dialog layout.
 * onStart sets the width, and onPause closes the dialog.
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
 * A ConfirmDialog with fixed texts: the please_confirm title and Confirm / Cancel buttons.
 */
public class ConfirmDialog2 extends DialogFragment {

    String message;
    /**
     * The listeners are held only in fields, not in the arguments. A fragment recreated by the
     * system has none, and its buttons then just close the dialog.
     */
    DialogInterface.OnClickListener positiveListener;
    DialogInterface.OnClickListener negativeListener;

    private int dialogWidth() {
        // 90% of the screen width, so a 720 px wide screen gives 648.
        return (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.9);
    }

    public static ConfirmDialog2 newInstance(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        ConfirmDialog2 d = new ConfirmDialog2();
        Bundle b = new Bundle(1);
        b.putString("message", message);
        // The message goes into the arguments so onCreate can read it, also after recreation.
        d.setArguments(b);
        d.positiveListener = positiveListener;
        d.negativeListener = negativeListener;
        return d;
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // Null when no message was given; the text view then shows nothing.
        message = getArguments().getString("message");
    }

    @Override
    public Dialog onCreateDialog(Bundle b) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialog);
        View v = getActivity().getLayoutInflater().inflate(R.layout.confirm_dialog, null, false);
        ((TextView) v.findViewById(R.id.textView33)).setText(message);
        builder.setView(v);
        builder.setTitle(R.string.please_confirm);
        builder.setPositiveButton(R.string.confirm, positiveListener);
        builder.setNegativeButton(R.string.cancel, negativeListener);
        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (!FoboApplication.instance.isProduction())
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return getView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closed on every pause, so a dialog left open when leaving the screen is gone on return.
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sizing is skipped when there is no dialog window.
        if ((getDialog() != null) && (getDialog().getWindow() != null)) {
            getDialog().getWindow().setLayout(dialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
