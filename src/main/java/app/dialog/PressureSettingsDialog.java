/*
 * Offers a menu of pressure-display actions for one vehicle: toggling the pressure and
 * reference-pressure preferences, a pressure-setting action and a sharing request. newInstance
 * stores the name, vehicle id and sharee flag in the arguments and keeps the listener in a field.
 * onCreateDialog inflates the rows, labels the toggles from the current preferences and routes
 * every row's click to onClick. onClick flips the matching boolean preference held by the
 * application object, dismisses and reports to the listener, and every dismissal also calls
 * listener.onDismiss.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

/**
 * Dialog for pressure setting
 */
public class PressureSettingsDialog extends DialogFragment implements View.OnClickListener{

    private String inCarId,name;
    /**
     * Must be non-null, because onClick and onDismiss call it without a check. It is not stored in
     * the arguments.
     */
    private PressureSettingsListener listener;
    private boolean isSharee;
    private LinearLayout rlReferencePressure, rlPressureSetting, rlDeletePressureSetting,rlClosePressureSetting, rlSendSharingRequest;
    private TextView tvPressureSettingDialog, tvReferencePressureSettingDialog;

    public static PressureSettingsDialog newInstance(String inCarId,String name, boolean isSharee, PressureSettingsListener listener) {
        PressureSettingsDialog dialog = new PressureSettingsDialog();
        Bundle args = new Bundle(1);
        args.putString("name", name);
        args.putString("inCarId", inCarId);
        args.putBoolean("isSharee", isSharee);
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    /**
     * Each case both dismisses and notifies the listener. The toggle rows dismiss first and then
     * call the listener, while the close and sharing rows notify first.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_reference_pressure_setting_dialog:{
                // The preference defaults to true, so the first tap on a fresh install stores
                // false. The listener receives only the toggle event, not the new value.
                if (FoboApplication.instance.getBooleanPreference("REFERENCE_PRESSURE", true)){
                    FoboApplication.instance.putBooleanPreference("REFERENCE_PRESSURE",false);
                }
                else {
                    FoboApplication.instance.putBooleanPreference("REFERENCE_PRESSURE",true);
                }
                dismiss();
                listener.onReferencePressureToggle();
                break;
            }
            // The row with the delete id is the one that triggers onPressureSettingClick.
            case R.id.rl_delete_pressure_setting_dialog:{
                    Log.e("checkk", "onClick: rlPressureSettingDialog");
                    dismiss();
                    listener.onPressureSettingClick();
                break;
            }
            case R.id.rl_pressure_setting_dialog: {

                // Same flip as above, applied to SHOW_PRESSURE_SETTING, which also defaults to
                // true.
                if (FoboApplication.instance.getBooleanPreference("SHOW_PRESSURE_SETTING", true)) {
                    FoboApplication.instance.putBooleanPreference("SHOW_PRESSURE_SETTING", false);
                } else {
                    FoboApplication.instance.putBooleanPreference("SHOW_PRESSURE_SETTING", true);
                }
                dismiss();
                listener.onPressureSettingToggle();
                break;
            }
            // onCreateDialog sets this row to GONE, so this case is reached only if the row is
            // made visible again.
            case R.id.rl_close_pressure_setting_dialog:
                listener.onClose();
                dismiss();
                break;
            // This row is shown only for vehicles whose isSharee flag is false.
            case R.id.rl_send_sharing_request:
                listener.onSharingClick();
                dismiss();
                break;
        }
    }

    /**
     * Returns the width of the dialog
     */
    private int getDialogWidth() {
        // 90% of the full display width, for example 972 px on a 1080 px screen.
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        // set dialog width to 90% of the screen width
        int dialogWidth = (int) (width * 0.9);
        return dialogWidth;
    }

    /**
     * Listener clicklistener
     */
    public interface PressureSettingsListener {
        /**
         * Called after the reference-pressure preference has been flipped and the dialog
         * dismissed.
         */
        void onReferencePressureToggle();
        void onPressureSettingToggle();
        /**
         * onClose is tied to the hidden close row. onDismiss fires on every dismissal, in addition
         * to each action callback.
         */
        void onClose();
        void onDismiss();
        void onPressureSettingClick();
        void onSharingClick();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These values come from the arguments, so unlike the listener they survive recreation.
        inCarId = getArguments().getString("inCarId");
        name = getArguments().getString("name");
        isSharee = getArguments().getBoolean("isSharee");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View viewInflated = inflater.inflate(R.layout.dialog_pressure_settings, null);

        rlReferencePressure = viewInflated.findViewById(R.id.rl_reference_pressure_setting_dialog);

        rlPressureSetting = viewInflated.findViewById(R.id.rl_pressure_setting_dialog);

        rlDeletePressureSetting = viewInflated.findViewById(R.id.rl_delete_pressure_setting_dialog);

        rlClosePressureSetting = viewInflated.findViewById(R.id.rl_close_pressure_setting_dialog);

        rlSendSharingRequest = viewInflated.findViewById(R.id.rl_send_sharing_request);

        tvPressureSettingDialog = viewInflated.findViewById(R.id.tv_pressure_setting_dialog);

        tvReferencePressureSettingDialog = viewInflated.findViewById(R.id.tv_reference_pressure_setting_dialog);


        // Each label offers the opposite action: when the preference is on, which is the default,
        // the row offers to hide.
        if (FoboApplication.instance.getBooleanPreference("SHOW_PRESSURE_SETTING", true)) {
            tvPressureSettingDialog.setText(FoboApplication.instance.getString(R.string.hide_pressure_dialog));
        } else {
            tvPressureSettingDialog.setText(FoboApplication.instance.getString(R.string.show_pressure_dialog));
        }

        if (FoboApplication.instance.getBooleanPreference("REFERENCE_PRESSURE", true)){
            tvReferencePressureSettingDialog.setText(FoboApplication.instance.getString(R.string.hide_reference_pressure_dialog));
        }
        else {
            tvReferencePressureSettingDialog.setText(FoboApplication.instance.getString(R.string.show_reference_pressure_dialog));
        }

        // A sharee vehicle hides the sharing row; any other vehicle shows it.
        if(isSharee){
            rlSendSharingRequest.setVisibility(View.GONE);
        }else {
            rlSendSharingRequest.setVisibility(View.VISIBLE);
        }

        rlClosePressureSetting.setVisibility(View.GONE);

        builder.setView(viewInflated);

        rlClosePressureSetting.setOnClickListener(this);
        rlReferencePressure.setOnClickListener(this);
        rlPressureSetting.setOnClickListener(this);
        rlDeletePressureSetting.setOnClickListener(this);
        rlSendSharingRequest.setOnClickListener(this);

        Dialog dialog = builder.create();

        dialog.show();

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Forwarded before the superclass handles the dismissal. It runs after a row action, after
        // onPause, and when the user cancels the dialog.
        listener.onDismiss();
        super.onDismiss(dialog);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Any pause of the host closes the menu, which in turn triggers onDismiss.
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
