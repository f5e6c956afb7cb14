/*
 * Shows a title and a message above an OK button. newInstance stores message and title in the
 * fragment arguments, and onCreate reads them back into fields. onCreateDialog builds the
 * AlertDialog from those fields, and onStart then widens its window to nine tenths of the screen
 * width. The dialog dismisses itself whenever the fragment pauses.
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
 * A message under a title, with an OK button.
 */
public class TitledMessageDialog extends DialogFragment {

    /**
     * Filled in onCreate from the arguments, which the framework keeps when it re-creates the
     * fragment.
     */
    String message;
    String title;
    DialogInterface.OnClickListener positiveListener;

    private int getDialogWidth() {
        // Nine tenths of the full screen width from the system display metrics, truncated; a
        // 1080-pixel-wide screen gives 972.
        return (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.9);
    }

    /**
     * The message comes before the title. The listener is held only in a field.
     */
    public static TitledMessageDialog newInstance(String message, String title, DialogInterface.OnClickListener positiveListener) {
        TitledMessageDialog dialog = new TitledMessageDialog();
        Bundle args = new Bundle(2);
        args.putString("message", message);
        args.putString("title", title);
        dialog.setArguments(args);
        dialog.positiveListener = positiveListener;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        message = getArguments().getString("message");
        title = getArguments().getString("title");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.RoundedCornersDialog);
        // Inflated with no parent because the AlertDialog takes the view through setView.
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_message, null);
        ((TextView) v.findViewById(R.id.tv_message)).setText(message);
        builder.setView(v);
        builder.setTitle(title);
        // OK calls positiveListener, which may be null, and then closes the dialog.
        builder.setPositiveButton(R.string.ok, positiveListener);
        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only outside production is the window background made transparent.
        if (!FoboApplication.instance.isProduction())
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return getView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing here means the dialog is gone, not restored, when the user comes back to the
        // screen.
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is null when the fragment is not shown as a dialog, and then there is no
        // window to size.
        if (getDialog() == null || getDialog().getWindow() == null)
            return;
        getDialog().getWindow().setLayout(getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
