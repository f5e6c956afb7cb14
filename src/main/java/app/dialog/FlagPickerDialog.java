/*
 * Lets the user pick a country flag from a searchable list and either hands it to the host
 * activity or saves it for the signed-in user. onCreateDialog reads the isFromSetting and
 * isFromMain flags, inflates the layout and wires the search box to the adapter's filter. The
 * adapter's onSelected fills selectedCountry and selectedFlagId and enables the confirm button.
 * From settings, confirming calls saveFlag, which sends the country to DocumentHelper under the
 * user's email and handles success on the UI thread; otherwise the choice goes to the activity if
 * it implements FlagSelectionListener. From main, skip and opt-out save the marker country
 * "OPTED-OUT" and report through OptOutCallback.
 */
package app.dialog;

import app.adapters.FilterableIconAdapter;
import app.document.DialogManager;
import app.document.DocumentHelper;
import app.document.UserPrefs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;
import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

public class FlagPickerDialog extends DialogFragment {
    private RecyclerView countryList;
    private FilterableIconAdapter adapter;
    private String selectedCountry;
    /**
     * -1 means no flag has been chosen yet; every confirm path checks it together with
     * selectedCountry.
     */
    private int selectedFlagId = -1;
    private boolean isFromSetting = false;
    private boolean isFromMain = false;
    /**
     * Set only by newInstance and not kept in the arguments.
     */
    private OptOutCallback callback;
    private View rootView;
    private final String tag = this.getClass().getSimpleName();
    public interface FlagSelectionListener {
        void onFlagSelected(String countryName, int flagId);

    }
    public interface OptOutCallback {
        void onComplete();
    }

/**
 * Reached from the adapter's onRefresh, and does nothing until a flag is picked. From settings it
 * only starts the save and leaves the dialog open. Otherwise it tells the activity, shows the
 * congratulations dialog at once without saving anything, and dismisses.
 */
private void confirmSelection() {
    if (selectedCountry == null || selectedFlagId == -1) return;

    if (isFromSetting) {
        Log.d(tag, "Setting flag = " + isFromSetting);
        saveFlag();
    } else {
        Log.d(tag, "Selected country: " + selectedCountry + ", Flag ID: " + selectedFlagId);

        if (getActivity() instanceof FlagSelectionListener) {
            ((FlagSelectionListener) getActivity()).onFlagSelected(selectedCountry, selectedFlagId);
        }

        DialogManager.showInfoWarningDialog(
                getActivity(),
                getString(R.string.congratulations),
                getString(R.string.flag_saved),
                null
        );
        dismiss();
    }
}

    /**
     * Handler for the confirm button. From settings it saves only when a flag is picked and does
     * not dismiss, so the dialog stays open while saving. Otherwise it dismisses even when nothing
     * is picked, and notifies the activity only if a flag was chosen.
     */
    private void onConfirmClicked(View v) {
        if (isFromSetting) {
            Log.d(tag, "selectedCountryName: " + selectedCountry);
            if (selectedCountry != null && selectedFlagId != -1) {
                saveFlag();
            }
        } else {
            Log.d(tag, "selectedCountryName: " + selectedCountry);
            if (selectedCountry != null && selectedFlagId != -1) {
                if (getActivity() instanceof FlagSelectionListener) {
                    ((FlagSelectionListener) getActivity()).onFlagSelected(selectedCountry, selectedFlagId);
                }
            }

            dismiss();
        }
    }

    /**
     * From main, "OPTED-OUT" is saved as the country and the dialog stays open. Otherwise the
     * dialog just dismisses. onComplete runs at once in both cases, before any save result. From
     * main, a successful save calls it again from onFlagSaved. callback is null after recreation.
     */
    private void onOptOutClicked(View v) {
        if(isFromMain){
            // Saved in place of a real country name; selectedFlagId is left as it is.
            selectedCountry = "OPTED-OUT";
            saveFlag();
        }else {
          dismiss();
        }
        if (callback != null) callback.onComplete();

    }

    /**
     * Same steps as onOptOutClicked, triggered from the skip image.
     */
    private void onSkipClicked(View v) {
        if(isFromMain){
            selectedCountry = "OPTED-OUT";
            saveFlag();
        }else {
            dismiss();
        }
        if (callback != null) callback.onComplete();
    }
    /**
     * The two flags go into the arguments and are read back in onCreateDialog.
     */
    public static FlagPickerDialog newInstance(boolean isFromSetting, boolean isFromMain, OptOutCallback callback) {
        FlagPickerDialog dialog = new FlagPickerDialog();
        Bundle args = new Bundle();
        args.putBoolean("isFromSetting", isFromSetting);
        args.putBoolean("isFromMain", isFromMain);
        dialog.callback = callback;
        dialog.setArguments(args);
        return dialog;
    }

    private int dialogWidth() {
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        return (int) (width * 0.9); // 90% of screen width
    }

    private void saveFlag() {
        String email = UserPrefs.getEmail();
        // With no stored email nothing is sent and no status callback fires, so the dialog shows
        // no result.
        if (email != null && !email.isEmpty()) {

            // The outcome arrives through StatusCallback; only onSuccess is moved onto the UI
            // thread here.
            DocumentHelper.updateUserCountry(email, selectedCountry, new DocumentHelper.StatusCallback() {
                @Override
                public void onSuccess() {
                    // Run UI tasks on main thread
                    if (getActivity() != null) {
                        // If the fragment is detached by then, getActivity() is null and
                        // onFlagSaved is skipped.
                        getActivity().runOnUiThread(() -> onFlagSaved());
                    }
                }

                private void onFlagSaved() {
                    Log.d(tag, "Flag saved successfully");
                    // Reloads the saved country and closes the loading dialog before choosing what
                    // to show.
                    DocumentHelper.fetchUserCountry();
                    DialogManager.dismissLoadingDialog();

                    // Outside main, the user sees the congratulations dialog and the activity gets
                    // the flag. From main, no dialog is shown and the callback runs instead; after
                    // opt-out or skip, that is its second call.
                    if (!isFromMain) {
                        DialogManager.showInfoWarningDialog(
                                getActivity(),
                                getString(R.string.congratulations),
                                getString(R.string.flag_saved),null
                        );

                        // Update UI after success
                        if (selectedCountry != null && selectedFlagId != -1 && getActivity() instanceof FlagSelectionListener) {
                            ((FlagSelectionListener) getActivity()).onFlagSelected(selectedCountry, selectedFlagId);
                        }
                    } else if (callback != null) {
                        callback.onComplete();
                    }
                }

                @Override
                public void onCancel() {
                    // onCancel, onNoInternetConnection and onError each log, show an error dialog
                    // and leave the picker open.
                    Log.e(tag, "Token invalid");
                    DialogManager.showInfoWarningDialog(getActivity(), getString(R.string.error), getString(R.string.unable_to_connect_with_server),null);
                }

                @Override
                public void onNoInternetConnection() {
                    Log.e(tag, "No internet connection");
                    DialogManager.showInfoWarningDialog(getActivity(), getString(R.string.error),getString(R.string.please_connect_and_try_again),null);
                }

                @Override
                public void onError(String errorMessage) {
                    Log.e(tag, "Error saving flag: " + errorMessage);
                    DialogManager.showInfoWarningDialog(getActivity(), getString(R.string.error), getString(R.string.unable_to_connect_with_server),null);
                }
            });
        }
    }

@Override
public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder =
            new AlertDialog.Builder(getActivity(), R.style.MyDialog);

    rootView = getActivity().getLayoutInflater()
            .inflate(R.layout.dialog_flag_picker, null);

    // The flags are read here, before any listener below can run and consult them.
    if (getArguments() != null) {
        isFromSetting = getArguments().getBoolean("isFromSetting", false);
        isFromMain = getArguments().getBoolean("isFromMain", false);
    }

    EditText searchInput = rootView.findViewById(R.id.search_country);
    AppCompatButton confirmButton = rootView.findViewById(R.id.confirm_button);
    AppCompatButton optOutButton = rootView.findViewById(R.id.about_to_opt_out_button);
    ImageView skipText = rootView.findViewById(R.id.skipText);

    searchInput.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Filters on every keystroke, using the full current text.
            adapter.filter(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {}
    });

    // Button disabled initially
    confirmButton.setEnabled(false);
    // The disabled look comes from the secondary colour attribute, and onSelected switches to
    // optional_colour; black is used when an attribute does not resolve.
    confirmButton.setBackgroundTintList(
            ColorStateList.valueOf(
                    MaterialColors.getColor(
                            rootView,
                            R.attr.secondary,
                            Color.BLACK
                    )
            )
    );

    confirmButton.setOnClickListener(this::onConfirmClicked);
    optOutButton.setOnClickListener(this::onOptOutClicked);
    skipText.setOnClickListener(this::onSkipClicked);

    // Must follow the inflation of rootView, which setupCountryList and its listener both read.
    setupCountryList();
    builder.setView(rootView);

    return builder.create();
}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (!FoboApplication.instance.isProduction()) {
            // The window background is made transparent only outside production builds.
            if (getDialog() != null && getDialog().getWindow() != null) {
                getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
        return rootView; // Return the inflated rootView
    }


    @Override
    public void onStart() {
        super.onStart();

        if ((getDialog() != null) && (getDialog().getWindow() != null)) {
            getDialog().getWindow().setLayout(dialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void setupCountryList() {
        countryList = rootView.findViewById(R.id.country_list); // Use rootView
        countryList.setLayoutManager(new LinearLayoutManager(getActivity()));

        Context context = getContext();
        if (context != null) {
            // The adapter is built only when a context is available; selection state lives in this
            // fragment's fields, not in the adapter.
            adapter = new FilterableIconAdapter(context, new FilterableIconAdapter.SelectionListener() {
                @Override
                public void onSelected(String name, int resId) {
                    selectedCountry = name;
                    selectedFlagId = resId;
                    // Looked up again from rootView because the local in onCreateDialog is out of
                    // scope here.
                    AppCompatButton confirmButton = rootView.findViewById(R.id.confirm_button); // Use rootView
                    confirmButton.setEnabled(true);
                    confirmButton.setBackgroundTintList(
                            ColorStateList.valueOf(
                                    MaterialColors.getColor(
                                            rootView,
                                            R.attr.optional_colour,
                                            Color.BLACK
                                    )
                            )
                    );
                }

                @Override
                public void onRefresh() {
                    // Routes the adapter's refresh event into confirmSelection, which acts only
                    // once a flag is picked.
                    confirmSelection();
                }
            });

            countryList.setAdapter(adapter);
        }
    }


}
