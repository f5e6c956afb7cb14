/*
 * newInstance stores the wording choice in the arguments, onCreate reads it back, and
 * onCreateDialog builds the message and the store and cancel buttons from it. onStart then sets
 * the window to 90% of the screen width, and onPause closes the dialog.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

/**
 * The new-app notice. Its button only opens this app's page in the store: the store app when one
 * is installed, the store's web page otherwise.
 */
public class AppStoreDialog extends DialogFragment {

    /**
     * Set from the arguments in onCreate; false picks the general notice text.
     */
    boolean forRegister;

    private int getDialogWidth() {
        // 90% of the screen width in pixels, so a 1080 px wide screen gives 972.
        return (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.9);
    }

    /**
     * forRegister picks the registration wording of the notice.
     */
    public static AppStoreDialog newInstance(Boolean forRegister) {
        AppStoreDialog dialog = new AppStoreDialog();
        Bundle args = new Bundle(1);
        // Boolean.TRUE.equals turns a null flag into false.
        args.putBoolean("forRegister", Boolean.TRUE.equals(forRegister));
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read from the arguments, which the framework keeps, so the choice holds after the
        // fragment is recreated.
        forRegister = getArguments().getBoolean("forRegister");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.RoundedCornersDialog);
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_message, null);
        ((TextView) v.findViewById(R.id.tv_message)).setText(forRegister ? R.string.new_app_notice_register_message : R.string.new_app_notice_message);
        builder.setView(v);
        builder.setPositiveButton(R.string.open_app_store, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openStore();
            }
        });
        // With a null listener, Cancel only closes the dialog.
        builder.setNegativeButton(R.string.cancel, null);
        return builder.create();
    }

    private void openStore() {
        String packageName = FoboApplication.instance.getPackageName();
        try {
            // The market scheme is handled by an installed store app. When no app can take it,
            // ActivityNotFoundException leads to the web address for the same package id.
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only non-production builds get a transparent window background.
        if (!FoboApplication.instance.isProduction())
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return getView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closed whenever the fragment pauses, so it is not shown again on return.
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // With no dialog or window there is nothing to size.
        if (getDialog() == null || getDialog().getWindow() == null)
            return;
        // The width is fixed and the height follows the content.
        getDialog().getWindow().setLayout(getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
