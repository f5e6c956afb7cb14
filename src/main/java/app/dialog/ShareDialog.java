/*
 * Shows a small action dialog for a shared item, titled from its arguments, with a
 * view-subscribers button and a share or unsubscribe button. onCreate reads the title, item id and
 * isSharee flag. onCreateDialog uses isSharee to hide the subscribers button and relabel the other
 * one. The dialog is sized to 90% of the display width in onStart and closed in onPause.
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
import android.widget.Button;
import android.widget.TextView;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

public class ShareDialog extends DialogFragment
{
    private String title;
    private String carId;
    private boolean isSharee;


    /**
     * Full display width in pixels times 0.9, truncated: 1440 px gives 1296.
     */
    private int dialogWidth()
    {
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        return
                (int)(width*0.9);
    }

    @Override
    public void onCreate(Bundle b)
    {
        super.onCreate(b);

        // There is no newInstance here, so the caller must set arguments with the keys title,
        // inCarId and isSharee before showing; isSharee defaults to false if absent.
        title = getArguments().getString("title");
        carId = getArguments().getString("inCarId");
        isSharee = getArguments().getBoolean("isSharee");
    }

    @Override
    public Dialog onCreateDialog(Bundle b)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View v = inflater.inflate(R.layout.actions1, null,false);

        Button viewSubscribersButton = v.findViewById(R.id.view_subscribers_button);
        Button shareButton = v.findViewById(R.id.button4);

        TextView titleView = v.findViewById(R.id.textView59);

        titleView.setText(title);
        // The label is set in code, overriding whatever the layout holds.
        viewSubscribersButton.setText(getString(R.string.view_subscribers));

        // A sharee sees only one button, labelled unsubscribe; anyone else sees both, with the
        // share label.
        if(isSharee)
        {
            //hide the "view subscribers" button
            viewSubscribersButton.setVisibility(View.GONE);
        }
        //otherwise show it (default condition)
        else viewSubscribersButton.setVisibility(View.VISIBLE);

        if(isSharee)
            shareButton.setText(R.string.unsubscribe);
        else shareButton.setText(R.string.share_receptacle);

        viewSubscribersButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // No ShareListener is ever attached, so the action fails
                throw new NullPointerException();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // No ShareListener is ever attached, so the action fails
                throw new NullPointerException();
            }
        });


        builder.setView(v);

        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The transparent background is applied only when not in production.
        if(!FoboApplication.instance.isProduction())
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return getView();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Any pause, such as leaving the app, closes the dialog, so it is not shown again on
        // return.
        dismiss();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if((getDialog() != null) && (getDialog().getWindow()!=null))
        {
            getDialog().getWindow().setLayout(dialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }


    }

    public interface ShareListener
    {
    }
}
