/*
 * Shows a single message with an OK button in a rounded-corner AlertDialog. newInstance puts the
 * message into the fragment arguments, onCreate reads it back, and onCreateDialog inflates
 * dialog_message to display it. The OK listener is kept only in a field. onStart sizes the window
 * to 90% of the screen width, and the dialog dismisses itself whenever the host pauses.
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

public class MessageDialog extends DialogFragment {

    String message;
    /**
     * Set only by newInstance and not stored in the arguments, so a fragment that the system
     * recreates has no listener.
     */
    DialogInterface.OnClickListener positiveListener;

    /**
     * Returns the width of the dialog
     */
    private int getDialogWidth() {
        // Resources.getSystem() reports the whole display's metrics, so a 1080 px wide screen
        // gives 972 px.
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        // set dialog width to 90% of the screen width
        int dialogWidth = (int) (width * 0.9);
        return dialogWidth;
    }

    /**
     * Creates the dialog with the given message and OK button listener
     */
    public static MessageDialog newInstance(String message, DialogInterface.OnClickListener positiveListener) {
        MessageDialog dialog = new MessageDialog();
        Bundle args = new Bundle(1);
        args.putString("message", message);
        dialog.setArguments(args);
        dialog.positiveListener = positiveListener;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading from the arguments lets the message survive recreation of the fragment.
        message = getArguments().getString("message");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.RoundedCornersDialog);

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View viewInflated = inflater.inflate(R.layout.dialog_message, null);

        TextView messageText = viewInflated.findViewById(R.id.tv_message);
        messageText.setText(message);

        builder.setView(viewInflated);

        // With a null positiveListener, the OK button still appears and simply closes the dialog.
        builder.setPositiveButton(R.string.ok, positiveListener);

        Dialog dialog = builder.create();

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Outside production builds, the window background is made transparent.
        if (!FoboApplication.instance.isProduction())
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return getView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses whenever the host activity pauses, so the dialog is not shown again when the
        // activity resumes.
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
