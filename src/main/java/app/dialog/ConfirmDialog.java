/*
 * Shows a confirmation dialog with a title, a message and two buttons. newInstance puts the four
 * strings into the arguments and keeps the two click listeners in fields. onCreate reads the
 * strings back, and onCreateDialog builds an AlertDialog whose message sits in an inflated layout.
 * onStart then sizes the window to 90% of the screen width, and onPause dismisses it, so the
 * dialog does not outlive a pause.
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

public class ConfirmDialog extends DialogFragment
{
    String message;
    /**
     * The listeners are held only in fields, not in the arguments, so a copy the system recreates
     * from its arguments has null listeners, and AlertDialog then just closes on that button.
     */
    DialogInterface.OnClickListener positiveListener;
    DialogInterface.OnClickListener negativeListener;
    String title;
    String positiveLabel;
    String negativeLabel;

    private int dialogWidth()
    {
        // Uses the whole display's width in pixels, not the activity's: 1080 px gives
        // (int)(1080*0.9) = 972.
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        return
                (int)(width*0.9);
    }
    public static ConfirmDialog newInstance(final String title, final String message, final String actionLabel, final String negativeActionLabel,  DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener)
    {
        ConfirmDialog d = new ConfirmDialog();

        // The 1 is only an initial capacity; the Bundle grows to hold the four strings.
        Bundle b = new Bundle(1);
        b.putString("message", message);
        b.putString("title", title);
        b.putString("action",actionLabel);
        b.putString("negativeAction",negativeActionLabel);

        d.setArguments(b);

        d.positiveListener = positiveListener;
        d.negativeListener = negativeListener;

        return(d);
    }

    @Override
    public void onCreate(Bundle b)
    {
        super.onCreate(b);

        // Requires arguments set by newInstance, since getArguments() is otherwise null.
        message = getArguments().getString("message");
        title = getArguments().getString("title");
        positiveLabel = getArguments().getString("action");
        negativeLabel = getArguments().getString("negativeAction");
    }

    @Override
    public Dialog onCreateDialog(Bundle b)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialog);

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View v = inflater.inflate(R.layout.confirm_dialog, null, false);

        TextView messageView = v.findViewById(R.id.textView33);

        messageView.setText(message);

        builder.setView(v);


        builder.setPositiveButton(positiveLabel, positiveListener);
        builder.setNegativeButton(negativeLabel, negativeListener);

        // A null or empty title falls back to the please_confirm string, so the dialog always has
        // a title.
        if (title != null && !title.equals(""))
            builder.setTitle(title);
        else
            builder.setTitle(R.string.please_confirm);

        AlertDialog alert = builder.create();

        return alert;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if(!FoboApplication.instance.isProduction())
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return getView();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        dismiss();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if((getDialog() != null) && (getDialog().getWindow()!=null))
        {
            // Runs after super.onStart so the width applies to the shown window, with the height
            // wrapping the content.
            getDialog().getWindow().setLayout(dialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }


    }
}
