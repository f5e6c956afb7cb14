/*
 * The message travels in the arguments, while the OK listener is kept in a field. onCreate reads
 * the message back, and onCreateDialog puts it into the dialog_message layout. onStart sets the
 * width, and onPause closes the dialog.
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
 * Warning message with an OK button, under the dialog_warning title.
 */
public class MessageDialog2 extends DialogFragment {

    String message;
    /**
     * Held only in this field, so a fragment recreated by the system has no listener.
     */
    DialogInterface.OnClickListener positiveListener;

    private int getDialogWidth() {
        return (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.9);
    }

    public static MessageDialog2 newInstance(String message, DialogInterface.OnClickListener positiveListener) {
        MessageDialog2 dialog = new MessageDialog2();
        Bundle args = new Bundle(1);
        // The message goes into the arguments so onCreate can read it again after recreation.
        args.putString("message", message);
        dialog.setArguments(args);
        dialog.positiveListener = positiveListener;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        message = getArguments().getString("message");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.RoundedCornersDialog);
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_message, null);
        ((TextView) v.findViewById(R.id.tv_message)).setText(message);
        builder.setView(v);
        builder.setTitle(R.string.dialog_warning);
        // With a null listener, OK only closes the dialog.
        builder.setPositiveButton(R.string.ok, positiveListener);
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
        // Closed on every pause rather than restored later.
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sizing is skipped when there is no dialog window.
        if (getDialog() == null || getDialog().getWindow() == null)
            return;
        getDialog().getWindow().setLayout(getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
