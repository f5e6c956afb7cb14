/*
 * Shows a form for adding or editing a service record, then hands the result to a listener
 * supplied by the caller. newInstance packs the action and, when editing, the service's fields
 * into the arguments, and onCreate unpacks them into fields. onCreateDialog fills the inflated
 * layout from those fields and wires its switch, radio buttons and buttons. The last-service and
 * due-date buttons pass this fragment to separate listener classes, which write the picked times
 * straight into lastServiceTime, nextServiceTime and the picker fields, so those fields are shared
 * state. Saving validates the form, builds a Service and calls saveService before dismissing.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.document.CrashReporter;
import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.Service;

/**
 * Fields are package-private so the date and time picker listener classes in this package can read
 * and write them directly.
 */
public class AddServiceDialog extends DialogFragment {
    /**
     * Sizes the dialog to 90% of the physical screen width in pixels, truncated to an int; for
     * example a 1080-pixel-wide display gives 972.
     */
    private int getDialogWidth() {
        return (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.90);
    }

    /**
     * Receives the finished Service only when Save passes every check, just before the dialog is
     * dismissed.
     */
    public interface ServiceSaveListener {
        public void saveService(Service s);
    }

    /**
     * Set by newInstance and not kept in the arguments, so only instances built through
     * newInstance have it.
     */
    ServiceSaveListener listener;
    EditText itemInput, brandInput, intervalInput;
    /**
     * Shared with the picker listeners, which split this output on ',', '/' and ':' to recover
     * day, month, year, hour and minute, so the pattern must keep that shape; it formats in the
     * device's default time zone, like the calendars the pickers build.
     */
    DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy, HH:mm");
    /**
     * action selects add or edit mode; brand and description hold the edit values until
     * onCreateDialog copies them into the text fields.
     */
    String action = "", brand = "", description = "";
    /**
     * pickerOpen is reset by the date picker listeners; alertBeforeEnabled follows which reminder
     * radio button is chosen.
     */
    boolean pickerOpen = false, alertBeforeEnabled = false;
    // times are stored in seconds
    long alertBefore = 0, nextServiceTime = 0, lastServiceTime = 0;
    /**
     * Scratch values filled by the click listeners before a picker opens: pickerMonth is 1-based
     * as parsed from the formatted text, and pickerHour and pickerMinute carry the time into the
     * date and time pickers. recordId stays 0 in add mode.
     */
    int pickerYear = 0, pickerMonth = 0, pickerDay = 0, pickerHour = 0, pickerMinute = 0, recordId = 0;

    /**
     * Copies the service only when action differs from the localized add string. The keys are
     * crossed: "brand" holds getDescription and "description" holds getItem, and onCreateDialog
     * and the save handler reverse that, so the item round-trips through itemInput and the
     * description through brandInput.
     */
    public static AddServiceDialog newInstance(String action, Service s, ServiceSaveListener listener) {
        AddServiceDialog f = new AddServiceDialog();
        Bundle args = new Bundle(1);
        args.putString("action", action);
        if (!action.equals(FoboApplication.instance.getString(R.string.add))) {
            // Any exception here, including a null s, is caught; the arguments then keep only what
            // was put before the failure.
            try {
                args.putInt("id", s.getRecordId());
                args.putLong("alert", s.getAlertBefore());
                args.putString("brand", s.getDescription());
                args.putString("description", s.getItem());
                args.putLong("dueForMaintenance", s.getNextService());
                args.putLong("lastMaintained", s.getLastService());
            } catch (Exception e) {
                // Reporting needs a current activity, so without one the exception is dropped; the
                // callbacks ignore every outcome.
                if(FoboApplication.instance.getCurrentActivity()!=null){
                    CrashReporter.reportCrash(FoboApplication.instance.getCurrentActivity() , "AddServiceDialog", "newInstance",e.getMessage(), new CrashReporter.CrashLogCallback() {
                        @Override
                        public void onError() {

                        }

                        @Override
                        public void onNotAllowToSendInternalCrashLog() {

                        }

                        @Override
                        public void onNoInternetConnection() {

                        }

                        @Override
                        public void onSuccess() {

                        }
                    });
                }
            }
        }

        f.setArguments(args);
        f.listener = listener;
        return f;
    }

    /**
     * Replaces any existing input filters on the field with a single length cap and returns the
     * same field, which lets the save handler reassign it.
     */
    public EditText limitLength(EditText editText, int maxLength) {
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        return editText;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Unlike newInstance, which compares with the localized add string, this test uses the
        // literal "add" ignoring case; onCreateDialog repeats the same test to pick its mode.
        action = getArguments().getString("action");
        if (!action.equalsIgnoreCase("add")) {
            // Keys missing from the arguments read as 0 or null; exceptions are reported the same
            // way as in newInstance.
            try {
                recordId = getArguments().getInt("id");
                alertBefore = getArguments().getLong("alert");
                brand = getArguments().getString("brand");
                description = getArguments().getString("description");
                nextServiceTime = getArguments().getLong("dueForMaintenance");
                lastServiceTime = getArguments().getLong("lastMaintained");
            } catch (Exception e) {
                if(FoboApplication.instance.getCurrentActivity()!=null){
                    CrashReporter.reportCrash(FoboApplication.instance.getCurrentActivity() , "AddServiceDialog", "onCreate",e.getMessage(), new CrashReporter.CrashLogCallback() {
                        @Override
                        public void onError() {

                        }

                        @Override
                        public void onNotAllowToSendInternalCrashLog() {

                        }

                        @Override
                        public void onNoInternetConnection() {

                        }

                        @Override
                        public void onSuccess() {

                        }
                    });
                }
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The form's own save and cancel buttons in the custom layout are used instead of the
        // AlertDialog's buttons.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        @SuppressLint("InflateParams") final View addServiceView = inflater.inflate(R.layout.trove_add_service_layout, null);
        final LinearLayout alertBeforeLayout = addServiceView.findViewById(R.id.alert_before_layout);
        itemInput = addServiceView.findViewById(R.id.item_name);
        brandInput = addServiceView.findViewById(R.id.item_brand);
        intervalInput = addServiceView.findViewById(R.id.interval_input);
        // This local TextView has the same name as the lastServiceTime field, hence the this.
        // prefix wherever the field is meant below.
        final TextView lastServiceTime = addServiceView.findViewById(R.id.last_service_text);
        final TextView dueForMaintenance = addServiceView.findViewById(R.id.due_date_text);
        final SwitchCompat reminder = addServiceView.findViewById(R.id.switch_reminder);
        final AppCompatButton lastServiceBtn = addServiceView.findViewById(R.id.last_service_btn);
        final AppCompatButton dueDateBtn = addServiceView.findViewById(R.id.due_date_btn);
        final AppCompatButton saveBtn = addServiceView.findViewById(R.id.trove_save_button);
        final AppCompatButton cancelBtn = addServiceView.findViewById(R.id.trove_cancel_button);
        final RadioButton ondayRadio = addServiceView.findViewById(R.id.onday_radio);
        final RadioButton daybeforeRadio = addServiceView.findViewById(R.id.daybefore_radio);

        // Add mode starts blank with the interval at 1 and both times at 0, which the save check
        // reads as no due date chosen.
        if (action.equalsIgnoreCase("add")) {
            itemInput.setText("");
            brandInput.setText("");
            intervalInput.setText("1");
            lastServiceTime.setText("—/—/—");
            dueForMaintenance.setText("—/—/—");
            this.lastServiceTime = 0;
            nextServiceTime = 0;
        } else {
            itemInput.setText(description);
            brandInput.setText(brand);
            saveBtn.setText(R.string.save);
            // Stored times are seconds, so they are multiplied by 1000 for Date; 0 means no time
            // and shows the dash placeholder.
            if (this.lastServiceTime != 0) {
                lastServiceTime.setText(dateFormat.format(new Date(this.lastServiceTime * 1000)));
            } else {
                lastServiceTime.setText("—/—/—");
            }
            if (nextServiceTime != 0) {
                dueForMaintenance.setText(dateFormat.format(new Date(nextServiceTime * 1000)));
            } else {
                dueForMaintenance.setText("—/—/—");
            }
            // alertBefore 0 means remind on the day: the switch is on, on-day is chosen and the
            // interval is fixed at 1 and disabled. A negative value matches neither branch and
            // leaves the layout's defaults.
            if (alertBefore == 0) {
                reminder.setChecked(true);
                alertBeforeLayout.setVisibility(View.VISIBLE);
                ondayRadio.setChecked(true);
                daybeforeRadio.setChecked(false);
                intervalInput.setText("1");
                intervalInput.setEnabled(false);
                alertBeforeEnabled = false;
            } else if (alertBefore > 0) {
                reminder.setChecked(true);
                alertBeforeLayout.setVisibility(View.VISIBLE);
                ondayRadio.setChecked(false);
                daybeforeRadio.setChecked(true);
                intervalInput.setText(String.valueOf(alertBefore));
                alertBeforeEnabled = true;
            }
        }

        // Turning the reminder off hides the options and resets the interval to 1, while the radio
        // choice is kept.
        reminder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    alertBeforeLayout.setVisibility(View.VISIBLE);
                } else {
                    alertBeforeLayout.setVisibility(View.GONE);
                    intervalInput.setText("1");
                }
            }
        });


        // Each listener gets the fragment and the TextView to update, and writes the picked time
        // back into this fragment's fields.
        lastServiceBtn.setOnClickListener(new LastServiceClickListener(this,lastServiceTime));


        dueDateBtn.setOnClickListener(new DueDateClickListener(this,dueForMaintenance));

        // The two radio buttons are kept exclusive by hand: checking one unchecks the other, and
        // only day-before enables the interval field.
        ondayRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    daybeforeRadio.setChecked(false);
                    intervalInput.setEnabled(false);
                    alertBeforeEnabled = false;
                }
            }
        });

        daybeforeRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ondayRadio.setChecked(false);
                    intervalInput.setEnabled(true);
                    alertBeforeEnabled = true;
                }
            }
        });

        builder.setView(addServiceView);
        final AlertDialog dialog = builder.create();
        // Clears the window background so only the layout's own drawing shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();

        // Every check runs even after an earlier one fails, so several error alerts can open at
        // once; hasError gathers them and nothing is saved while it is set.
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean hasError = false;
                // A reminder needs a due date, and nextServiceTime 0 means none was picked.
                if (reminder.isChecked() && nextServiceTime == 0) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.fobo_2))
                            .setMessage(R.string.no_due_date_is_selected)
                            .setPositiveButton(getString(R.string.ok), null)
                            .show();
                    hasError = true;
                }

                if (itemInput.getText().toString().isEmpty()) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.fobo_2))
                            .setMessage(R.string.item_name_not_filled)
                            .setPositiveButton(getString(R.string.ok), null)
                            .show();
                    hasError = true;
                } else {
                    // Caps the item name field at 32 characters once a name is present.
                    itemInput = limitLength(itemInput, 32);
                }

                // Only the days-before mode needs a day count, and that count must leave a
                // reminder moment that is not yet past.
                if (reminder.isChecked() && daybeforeRadio.isChecked()){
                    if (intervalInput.getText().toString().isEmpty()){
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.fobo_2))
                                .setMessage(R.string.no_remind_days)
                                .setPositiveButton(getString(R.string.ok), null)
                                .show();
                        hasError = true;
                    } else {
                        // Due time in seconds minus days times 86,400, then times 1000 to get
                        // milliseconds; for example a due time of 1,000,000 s with 2 days gives
                        // (1,000,000 − 172,800) × 1000 = 827,200,000 ms, which is rejected if it
                        // is before now.
                        long reminderTime = (nextServiceTime - (Long.parseLong(intervalInput.getText().toString()) * 24L * 60L * 60L))* 1000L;
                        if (reminderTime < new Date().getTime()){
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(getString(R.string.fobo_2))
                                    .setMessage(R.string.no_valid_remind_days)
                                    .setPositiveButton(getString(R.string.ok), null)
                                    .show();
                            hasError = true;
                        }
                        Log.e("checkk", "onClick: reminderTime = " + reminderTime + ", currentTime = " + new Date().getTime() );
                    }
                }

                if (!hasError) {
                    // -1 = no reminder, 0 = remind on the day, otherwise days before
                    if (reminder.isChecked()) {
                        if (daybeforeRadio.isChecked()) {
                            alertBefore = Long.parseLong(intervalInput.getText().toString());
                        } else {
                            alertBefore = 0;
                        }
                    } else {
                        alertBefore = -1;
                    }
                    // recordId is 0 in add mode and the loaded id in edit mode; the item comes
                    // from itemInput and the description from brandInput, matching how newInstance
                    // stored them.
                    Service s = new Service();
                    s.setRecordId(AddServiceDialog.this.recordId);
                    s.setItem(itemInput.getText().toString());
                    s.setDescription(brandInput.getText().toString());
                    s.setLastService(AddServiceDialog.this.lastServiceTime);
                    s.setNextService(nextServiceTime);
                    s.setAlertService(reminder.isChecked());
                    s.setAlertBefore(alertBefore);
                    listener.saveService(s);
                    dialog.dismiss();
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Outside production builds the window background is also cleared here; the dialog's
        // content itself comes from onCreateDialog.
        if (!FoboApplication.instance.isProduction()) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return getView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses whenever the fragment pauses, so the form never outlives leaving the screen
        // and any unsaved input is lost.
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after super.onStart has shown the dialog, replacing the layout's width with 90% of
        // the screen and wrapping the height to the content.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
