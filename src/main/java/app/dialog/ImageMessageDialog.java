/*
 * newInstance packs the image id and message into the arguments, and onCreate reads them back.
 * onCreateDialog fills the dialog_image_message layout with both. onStart sets the width to 90% of
 * the screen, and onPause closes the dialog.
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
import android.widget.ImageView;
import android.widget.TextView;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

/**
 * An image above a message, with an OK button that only closes it.
 */
public class ImageMessageDialog extends DialogFragment {

    int imageResId;
    String message;

    private int getDialogWidth() {
        // A 1080 px wide screen gives 972.
        return (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.9);
    }

    public static ImageMessageDialog newInstance(int imageResId, String message) {
        ImageMessageDialog dialog = new ImageMessageDialog();
        Bundle args = new Bundle(2);
        // The keys "image" and "message" must match the ones read in onCreate.
        args.putInt("image", imageResId);
        args.putString("message", message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both values come back from the arguments, so they survive recreation of the fragment.
        imageResId = getArguments().getInt("image");
        message = getArguments().getString("message");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.RoundedCornersDialog);
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_image_message, null);
        ((ImageView) v.findViewById(R.id.iv_image)).setImageResource(imageResId);
        ((TextView) v.findViewById(R.id.tv_message)).setText(message);
        builder.setView(v);
        // A null listener, so OK only dismisses.
        builder.setPositiveButton(R.string.ok, null);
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
        if (getDialog() == null || getDialog().getWindow() == null)
            return;
        // The width is fixed and the height follows the content.
        getDialog().getWindow().setLayout(getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
