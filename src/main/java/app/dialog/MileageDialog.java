/*
 * Lets the user edit a distance in the unit chosen by the DISTANCE_UNIT preference and returns it
 * in metres. newInstance stores the starting value in the arguments and the MileageListener in a
 * field. onCreateDialog shows the value formatted in km or miles; on continue it parses the text
 * back, checks its range and converts it. Every parse or range failure goes to onMileageError
 * instead of onMileageEntered.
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
import android.widget.EditText;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

/**
 * The distance is held in metres. It is shown divided by 1000 for km or by 1609 for miles;
 * 12,345,678 m shows as 12345.68 km or 7672.89 miles.
 */
public class MileageDialog extends DialogFragment
{
    private long mileage;
    private MileageListener callback;
    /**
     * Set in onCreateDialog from the preference and read by the continue handler, so the entry is
     * read in the unit it was shown in.
     */
    private boolean isKm = false;

    public interface MileageListener
    {
        public void onMileageEntered(long mileage);
        public void onMileageError();
    }


    private int dialogWidth()
    {
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        return
                (int)(width*0.9);
    }

    private String formatDistance(long distance)
    {
        // Locale.US fixes '.' as the decimal separator, which Double.parseDouble needs when the
        // text is read back: 1500 m shows as "1.50" km.
        DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));

        // Any value other than "km" is treated as miles.
        String distanceUnit = FoboApplication.instance.getStringPreference("DISTANCE_UNIT", "km");
        if(distanceUnit.equals("km"))
            return(df.format(distance/1000.0));
        else
            return(df.format(distance/1609.0));
    }
    public static MileageDialog newInstance(long mileage, MileageListener callback)
    {
        MileageDialog md = new MileageDialog();
        // The listener stays out of the arguments; only the distance survives recreation.
        md.callback = callback;

        Bundle b = new Bundle(1);
        b.putLong("mileage",mileage);

        md.setArguments(b);

        return md;
    }



    @Override
    public void onCreate(Bundle b)
    {
        super.onCreate(b);

        // Requires arguments from newInstance; a missing key reads as 0.
        mileage = getArguments().getLong("mileage");
    }

    @Override
    public Dialog onCreateDialog(Bundle b)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialog);

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View v = inflater.inflate(R.layout.mileage_input_dialog, null, false);

        final EditText mileageInput = v.findViewById(R.id.editText4);
        final TextView unitLabel = v.findViewById(R.id.textView62);

        String distanceUnit = FoboApplication.instance.getStringPreference("DISTANCE_UNIT", "km");
        if(distanceUnit.equals("km"))
        {
            isKm = true;
            mileageInput.setText(formatDistance(mileage));
            unitLabel.setText("km(s)");
        }
        else
        {
            isKm = false;
            mileageInput.setText(formatDistance(mileage));
            unitLabel.setText("mile(s)");
        }

        builder.setView(v);

        builder.setTitle(R.string.enter_distance);
        builder.setPositiveButton(getString(R.string.change_continue), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, int which)
            {
                try
                {
                    // Blank or non-numeric text throws here and is caught below as an error.
                    final double enteredDistance = Double.parseDouble(mileageInput.getText().toString());
                    if(isKm)
                    {
                        // The km cap is 999,999 km, i.e. 999,999,000 m.
                        if ((enteredDistance >= 0.000) && (enteredDistance <= 999999.000))
                        {
                            // Rounds to whole metres: 12.3456 km becomes Math.round(12345.6) =
                            // 12346.
                            final long selectedDistance = Math.round(enteredDistance * 1000.0);
                            callback.onMileageEntered(selectedDistance);
                        }
                        else callback.onMileageError();
                    }
                    else
                    {
                        // The mile cap gives 621,370 * 1609 = 999,784,330 m, just under the km
                        // cap.
                        if ((enteredDistance >= 0.000) && (enteredDistance <= 621370.000))
                        {
                            // 10 miles becomes 16090 m; negative entries fail the range check.
                            final long selectedDistance = Math.round(enteredDistance * 1609.0);
                            callback.onMileageEntered(selectedDistance);
                        }
                        else callback.onMileageError();
                    }
                }
                catch(Exception e)
                {
                    callback.onMileageError();
                }
            }
        });
        // Cancel has no listener, so neither callback runs.
        builder.setNegativeButton(getString(R.string.cancel), null);

        return builder.create();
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
        // Closing on pause drops any half-typed value.
        dismiss();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if((getDialog() != null) && (getDialog().getWindow()!=null))
        {
            // Sized after super.onStart, to 90% of the display width.
            getDialog().getWindow().setLayout(dialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }


    }
}
