/*
 * Values passed to setProgress and setMessage are stored in fields first. They reach the views
 * only once onCreateDialog has found them, so calls made before or after the dialog is built both
 * end up shown.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

/**
 * Loading dialog with a title, a message and a progress bar. The bar runs indeterminate until the
 * first setProgress call.
 */
public class ProgressDialog2 extends DialogFragment {

    String title;
    String message;
    /**
     * Kept in fields so showProgress can apply them once the bar exists. A max of 0 means no
     * progress has been set yet.
     */
    int progress = 0;
    int max = 0;
    /**
     * Both views are null until onCreateDialog runs, and setMessage and showProgress check for
     * that.
     */
    TextView messageView;
    ProgressBar progressBar;

    private int getDialogWidth() {
        return (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.9);
    }

    public static ProgressDialog2 newInstance(String title, String message) {
        ProgressDialog2 dialog = new ProgressDialog2();
        Bundle args = new Bundle(2);
        args.putString("title", title);
        args.putString("message", message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getArguments().getString("title");
        message = getArguments().getString("message");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.RoundedCornersDialog);
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_progress, null);
        messageView = v.findViewById(R.id.tv_message);
        progressBar = v.findViewById(R.id.progress_bar);
        messageView.setText(message);
        // Applies progress set before the dialog was built. For example, setProgress(30, 120)
        // called earlier gives a determinate bar at 30 of 120 here.
        showProgress();
        builder.setView(v);
        // A null or empty title leaves the dialog without one.
        if (title != null && !title.equals(""))
            builder.setTitle(title);
        return builder.create();
    }

    /**
     * Progress that arrives before the dialog is built is kept and shown once it is.
     */
    public void setProgress(int progress, int max) {
        this.progress = progress;
        this.max = max;
        showProgress();
    }

    /**
     * The new text also goes into the arguments, so a message set before onCreate is not lost.
     */
    public void setMessage(String message) {
        this.message = message;
        if (getArguments() != null)
            getArguments().putString("message", message);
        if (messageView != null)
            messageView.setText(message);
    }

    private void showProgress() {
        // With max at 0 or below, the bar keeps its current mode, so setProgress(5, 0) changes
        // nothing on screen.
        if (progressBar != null && max > 0) {
            progressBar.setIndeterminate(false);
            progressBar.setMax(max);
            progressBar.setProgress(progress);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (!FoboApplication.instance.isProduction())
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Only non-production builds get a transparent window background.
        return getView();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() == null || getDialog().getWindow() == null)
            return;
        // A 1080 px wide screen gives a 972 px window, with the height following the content.
        getDialog().getWindow().setLayout(getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
