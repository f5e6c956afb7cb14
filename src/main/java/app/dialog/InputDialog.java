/*
 * Asks the user for one line of text in a custom layout that has its own cancel and confirm
 * buttons. newInstance stores the listeners in fields and sets no arguments. onCreateDialog wires
 * the buttons, makes the window transparent and untitled, and lets it take keyboard focus. A
 * non-blank entry goes to InputListener.onInput with the user's stored email as the key and the
 * dialog closes; a blank entry opens a warning and leaves the dialog open.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import app.document.UserPrefs;
import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

public class InputDialog extends DialogFragment
{
    DialogInterface.OnClickListener positiveListener;
    DialogInterface.OnClickListener negativeListener;
    InputListener callback;

    private int dialogWidth()
    {
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        return
                (int)(width*0.9);
    }
    /**
     * Nothing goes into the arguments, so a recreated instance has no listeners, and confirming
     * then only dismisses.
     */
    public static InputDialog newInstance( DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener, InputListener callback)
    {
        InputDialog d = new InputDialog();

        d.positiveListener = positiveListener;
        d.negativeListener = negativeListener;
        d.callback = callback;

        return(d);
    }

    @Override
    public void onCreate(Bundle b)
    {
        super.onCreate(b);
    }

    @Override
    public Dialog onCreateDialog(Bundle b)
    {
        AlertDialog.Builder builder =  new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View v = inflater.inflate(R.layout.input_dialog, null, false);

        final EditText inputField = v.findViewById(R.id.editText);

        final Button cancel = v.findViewById(R.id.button5);
        final Button confirm = v.findViewById(R.id.button6);
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                InputDialog.this.dismiss();
            }
        });

        confirm.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The check trims but the value sent does not: "  abc " is passed with its spaces,
                // while "   " shows the empty-data warning.
                if(!inputField.getText().toString().trim().isEmpty())
                {
                    if(callback != null)
                        callback.onInput(UserPrefs.getEmail(),inputField.getText().toString());
                    InputDialog.this.dismiss();
                }
                else
                    new AlertDialog.Builder(InputDialog.this.getActivity(), R.style.MyDialog)
                    .setTitle(getString(R.string.empty_data))
                    .setMessage(getString(R.string.empty_data_input_warning))
                    .setPositiveButton(getString(R.string.ok),null).show();



            }
        });

        builder.setView(v);

        Dialog d = builder.create();

        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // requestFeature has to come before the content is installed, which AlertDialog does when
        // it is first shown, so it precedes d.show().
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Clearing both flags lets the window take focus and the soft keyboard appear for the text
        // field.
        d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        d.show();
        return d;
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
        // Unlike ConfirmDialog, this dialog is not dismissed on pause.
        super.onPause();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if((getDialog() != null) && (getDialog().getWindow()!=null))
        {
            // Widens the window to 90% of the display width once it is shown: 720 px gives 648.
            getDialog().getWindow().setLayout(dialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }


    }

    public interface InputListener
    {
        /**
         * key receives the email from UserPrefs, and value the raw entered text.
         */
        void onInput(String key, String value);
    }
}
