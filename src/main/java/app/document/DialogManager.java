/*
 * Opens and closes the app's modal dialogs through one shared static slot, activeDialog. Each show
 * method first dismisses whatever the slot holds. It then builds a new fragment with that dialog
 * class's newInstance factory, sets whether it can be cancelled (and often retains its instance),
 * and shows it through the fragment manager of the activity the context is cast to. The dismiss
 * methods close the slot's dialog only when it has the type they check. The loading helpers
 * forward progress and text only when the slot holds a ProgressDialog2. No method sets the slot
 * back to null, so it keeps pointing at the last dialog shown even after that dialog is dismissed.
 */
package app.document;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;

import java.util.HashMap;
import java.util.List;

import app.dialog.AddServiceDialog;
import app.dialog.AppStoreDialog;
import app.dialog.ConfirmDialog;
import app.dialog.ConfirmDialog2;
import app.dialog.FlagPickerDialog;
import app.dialog.ImageMessageDialog;
import app.dialog.IncarNoteDialog;
import app.dialog.InputDialog;
import app.dialog.MessageDialog;
import app.dialog.MessageDialog2;
import app.dialog.MessageDialog3;
import app.dialog.MileageDialog;
import app.dialog.OffRoadModeDialog;
import app.dialog.PressurePickerDialog;
import app.dialog.PressureRangeDialog;
import app.dialog.PressureSettingsDialog;
import app.dialog.ProgressDialog2;
import app.dialog.ReportIssueDialog;
import app.dialog.RingtoneDialog;
import app.dialog.SegmentedChoiceDialog;
import app.dialog.SensorActionDialog;
import app.dialog.SensorGraphDialog;
import app.dialog.ShareDialog;
import app.dialog.ThemeColorDialog;
import app.dialog.TireActionDialog;
import app.dialog.TireLabelDialog;
import app.dialog.TitledMessageDialog;
import app.dialog.VehicleGridDialog;
import my.com.valletra.fobotire2.activities.FoboBaseActivity;
import my.com.valletra.fobotire2.activities.InstallIncarActivity;
import my.com.valletra.fobotire2.activities.NewSensorActivity;
import my.com.valletra.fobotire2.activities.NewVehicleSettingActivity;
import my.com.valletra.fobotire2.activities.SpareTireSettingActivity;
import my.com.valletra.fobotire2.models.Service;

/**
 * Holds only static members, and being abstract it cannot be instantiated directly, so every
 * caller goes through the static methods.
 */
public abstract class DialogManager {
    /**
     * The one dialog these methods track. Each show method assigns it before calling show, so it
     * holds the new fragment even when showing then fails. Being public, it can also be read or
     * replaced from outside this class, and the typed dismiss and update methods act on whatever
     * it holds at the time.
     */
    public static DialogFragment activeDialog;

    // === Show methods ===

    public static void showSensorActionDialog(Context context, int tirePosition, String carType, int action, String oldBda, String newBda, HashMap sensorPackageMap, boolean isDashBoard, boolean backToService) {
        // A null context makes the whole call a no-op: the previous dialog stays on screen and
        // activeDialog is unchanged.
        if (context != null) {
            // The current dialog is closed before the slot is overwritten, so the replaced
            // fragment is not left showing with no reference to it in this class.
            DialogFragment previousDialog = activeDialog;
            if (previousDialog != null) {
                try {
                    previousDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Builds a TireActionDialog even though the method and tag name a sensor action; the
            // SensorActionDialog type is the one built by showSpareTireActionDialog.
            activeDialog = TireActionDialog.newInstance(tirePosition, carType, action, oldBda, newBda, sensorPackageMap, isDashBoard, backToService);
            // Not cancelable: the back key and touches outside do not close it, so the dialog
            // itself or one of the dismiss methods has to.
            activeDialog.setCancelable(false);
            // Retaining the instance keeps this same fragment object across a configuration change
            // such as rotation, instead of having the framework destroy and recreate it.
            activeDialog.setRetainInstance(true);
            try {
                // The context must be a NewSensorActivity. Any other type throws
                // ClassCastException here, and the catch prints it, which leaves the dialog
                // unshown while activeDialog still refers to it. show can also throw when the
                // activity has already saved its state, and that case is printed and ignored the
                // same way.
                activeDialog.show(((NewSensorActivity) context).getFragmentManager(), "SensorActionDialog");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void showSensorGraphDialog(Context context, String carSerial, boolean isSignalPlus, List pressureList, List timeList, List tireIndexList, String tirePosition, DialogInterface.OnClickListener onClickListener) {
        if (context != null) {
            DialogFragment previousDialog = activeDialog;
            if (previousDialog != null) {
                try {
                    previousDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The factory takes tirePosition before isSignalPlus, an order that differs from this
            // method's own parameters; keep that in mind when adding arguments.
            activeDialog = SensorGraphDialog.newInstance(carSerial, tirePosition, isSignalPlus, pressureList, timeList, tireIndexList, onClickListener);
            activeDialog.setCancelable(false);
            activeDialog.setRetainInstance(true);
            try {
                // Any FoboBaseActivity context works here, unlike the tire action dialog, which
                // needs a NewSensorActivity.
                activeDialog.show(((FoboBaseActivity) context).getFragmentManager(), "SensorGraphDialog");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void showPressurePickerDialog(Context context, int minPressure, int recPressure, int maxPressure, String tireLabel, PressurePickerDialog.OnPressureSetListener onPressureSetListener) {
        if (context != null) {
            DialogFragment previousDialog = activeDialog;
            if (previousDialog != null) {
                try {
                    previousDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The three pressures and the label go to the picker unchanged; this method does not
            // check that minPressure is at most recPressure or that recPressure is at most
            // maxPressure.
            activeDialog = PressurePickerDialog.newInstance(minPressure, recPressure, maxPressure, tireLabel, onPressureSetListener);
            activeDialog.setCancelable(false);
            activeDialog.setRetainInstance(true);
            try {
                // Requires a SpareTireSettingActivity context, unlike most show methods here,
                // which accept any FoboBaseActivity.
                activeDialog.show(((SpareTireSettingActivity) context).getFragmentManager(), "SparePressurePickerDialog");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void showSpareTireActionDialog(Context context, String sensorId, String carType, int actionType, String tirePosition, String oldSpareId, boolean isDetecting) {
        if (context != null) {
            DialogFragment previousDialog = activeDialog;
            if (previousDialog != null) {
                try {
                    previousDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Builds a SensorActionDialog, not the TireActionDialog of showSensorActionDialog;
            // here tirePosition is a String, where that method takes an int.
            activeDialog = SensorActionDialog.newInstance(sensorId, carType, actionType, tirePosition, oldSpareId, isDetecting);
            activeDialog.setCancelable(false);
            activeDialog.setRetainInstance(true);
            try {
                // Also hosted by NewSensorActivity, so that one activity can open both this and
                // the tire action dialog, each one replacing the other in the shared slot.
                activeDialog.show(((NewSensorActivity) context).getFragmentManager(), "SpareTireActionDialog");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void showThemeColourDialog(Context context, ThemeColorDialog.OnThemeSelectedListener themeColorListener) {
        if (context != null) {
            DialogFragment previousDialog = activeDialog;
            if (previousDialog != null) {
                try {
                    previousDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            activeDialog = ThemeColorDialog.newInstance(themeColorListener);
            // Not cancelable but not retained either, so a configuration change makes the
            // framework rebuild this fragment rather than keep the same object.
            activeDialog.setCancelable(false);
            try {
                activeDialog.show(((FoboBaseActivity) context).getFragmentManager(), "ThemeColourDialog");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void showVehicleActionDialog(Context context, String tireLabelOne, String tireLabelTwo, boolean swapEnabled, PressureSettingsDialog.PressureSettingsListener pressureSettingListener) {
        if (context != null) {
            DialogFragment previousDialog = activeDialog;
            if (previousDialog != null) {
                try {
                    previousDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Builds a PressureSettingsDialog from the two tire labels and the swap flag, despite
            // the vehicle-action method name.
            activeDialog = PressureSettingsDialog.newInstance(tireLabelOne, tireLabelTwo, swapEnabled, pressureSettingListener);
            // Cancelable, unlike most dialogs here, so the back key or an outside touch can close
            // it.
            activeDialog.setCancelable(true);
            activeDialog.setRetainInstance(true);
            try {
                // Uses the tag VehicleActionDialog, which showVehicleSettingDialog also uses, so a
                // lookup by tag cannot tell the two dialogs apart.
                activeDialog.show(((NewSensorActivity) context).getFragmentManager(), "VehicleActionDialog");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void showVehicleGridDialog(Context context, VehicleGridDialog.OnVehicleSelectedListener vehicleSelectedListener) {
        if (context != null) {
            DialogFragment previousDialog = activeDialog;
            if (previousDialog != null) {
                try {
                    previousDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The context is handed to the factory as well as used for showing. With a context
            // that is not a FoboBaseActivity, the dialog is still built with it before the cast
            // below fails.
            activeDialog = VehicleGridDialog.newInstance(context, vehicleSelectedListener);
            activeDialog.setCancelable(false);
            activeDialog.setRetainInstance(true);
            try {
                activeDialog.show(((FoboBaseActivity) context).getFragmentManager(), "VehicleGridDialog");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void showAccountDeletionWarningDialog(Context context, String message, DialogInterface.OnClickListener onClickListener) {
        if (context != null) {
            DialogFragment previousDialog = activeDialog;
            if (previousDialog != null) {
                try {
                    previousDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Shows a single-listener MessageDialog carrying the given message.
            activeDialog = MessageDialog.newInstance(message, onClickListener);
            activeDialog.setCancelable(false);
            activeDialog.setRetainInstance(true);
            try {
                activeDialog.show(((FoboBaseActivity) context).getFragmentManager(), "WarningAccountDeletionDialog");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void showIncarRemoveWarningDialog(Context context, String message, DialogInterface.OnClickListener onClickListener) {
        if (context != null) {
            DialogFragment previousDialog = activeDialog;
            if (previousDialog != null) {
                try {
                    previousDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Same shape as the account deletion warning, but built with MessageDialog2 and
            // registered under its own tag.
            activeDialog = MessageDialog2.newInstance(message, onClickListener);
            activeDialog.setCancelable(false);
            activeDialog.setRetainInstance(true);
            try {
                activeDialog.show(((FoboBaseActivity) context).getFragmentManager(), "WarningIncarRemoveDialog");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void showInfoWarningDialog(Context context, String title, String message, DialogInterface.OnClickListener onClickListener) {
        if (context != null) {
            DialogFragment previousDialog = activeDialog;
            if (previousDialog != null) {
                try {
                    previousDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The factory takes message before title, the reverse of this method's parameter
            // order; swapping them would show the title as the body.
            activeDialog = TitledMessageDialog.newInstance(message, title, onClickListener);
            activeDialog.setCancelable(false);
            activeDialog.setRetainInstance(true);
            try {
                // Casts to plain Activity, as showLoadingDialog does, so any activity can host
                // this warning, not only FoboBaseActivity subclasses.
                activeDialog.show(((Activity) context).getFragmentManager(), "WarningInfoDialog");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // === Dismiss methods ===

    public static void dismissConfirmDialog() {
        // Closes the slot's dialog only when it is a ConfirmDialog, so a confirm callback cannot
        // close some other dialog that has replaced it in the meantime.
        DialogFragment dialog = activeDialog;
        // The slot is not cleared after dismissal, so calling this twice calls dismiss on the same
        // fragment again, and any exception that raises is swallowed.
        if (dialog != null && (dialog instanceof ConfirmDialog)) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void dismissPlaceholderDialog() {
        DialogFragment dialog = activeDialog;
        // Despite the method name, this checks for a ShareDialog. No show method in this class
        // creates one, so it acts only when other code has put a ShareDialog in the public slot.
        if (dialog != null && (dialog instanceof ShareDialog)) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void dismissFeedbackDialog() {
        DialogFragment dialog = activeDialog;
        // Matches InputDialog, the type that showFeedbackDialog creates.
        if (dialog != null && (dialog instanceof InputDialog)) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void dismissLoadingDialog() {
        DialogFragment dialog = activeDialog;
        // Matches ProgressDialog2, the type that showLoadingDialog creates; call this once the
        // loading work finishes.
        if (dialog != null && (dialog instanceof ProgressDialog2)) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void dismissMeasurementPickerDialog() {
        DialogFragment dialog = activeDialog;
        // Matches SegmentedChoiceDialog, the type that showMeasurementPickerDialog creates.
        if (dialog != null && (dialog instanceof SegmentedChoiceDialog)) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void dismissSensorGraphDialog() {
        DialogFragment dialog = activeDialog;
        if (dialog != null && (dialog instanceof SensorGraphDialog)) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void dismissInfoWarningDialog() {
        DialogFragment dialog = activeDialog;
        // Matches TitledMessageDialog, the type that showInfoWarningDialog creates.
        if (dialog != null && (dialog instanceof TitledMessageDialog)) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes the active dialog whatever its type, like the start of every show method.
     */
    public static void dismissDialog() {
        // Because the slot is never cleared, this also reaches a dialog that was already dismissed
        // earlier, calling dismiss on it again.
        DialogFragment dialog = activeDialog;
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // === Loading dialog helpers ===

    public static void updateLoadingProgress(int progress, int max) {
        // Forwards only when the slot holds a ProgressDialog2. For example,
        // updateLoadingProgress(3, 10) while a ConfirmDialog is current does nothing. Since
        // dismissal leaves the slot set, updates still reach a loading dialog that was dismissed
        // but not replaced. progress and max pass through as given; any range handling belongs to
        // ProgressDialog2.
        DialogFragment dialog = activeDialog;
        if (dialog != null && (dialog instanceof ProgressDialog2)) {
            ((ProgressDialog2) dialog).setProgress(progress, max);
        }
    }

    public static void updateLoadingMessage(String message) {
        DialogFragment dialog = activeDialog;
        // Same type gate as updateLoadingProgress: with no loading dialog in the slot, the message
        // is dropped without notice.
        if (dialog != null && (dialog instanceof ProgressDialog2)) {
            ((ProgressDialog2) dialog).setMessage(message);
        }
    }

    // === Show methods ===

    public static void showAddServiceDialog(Context context, String incarId, Service service, AddServiceDialog.ServiceSaveListener onSave) {
        if (context != null) {
            DialogFragment previousDialog = activeDialog;
            if (previousDialog != null) {
                try {
                    previousDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // incarId and service go to the factory unchanged; no null check is made on them here.
            activeDialog = AddServiceDialog.newInstance(incarId, service, onSave);
            activeDialog.setCancelable(false);
            activeDialog.setRetainInstance(true);
            try {
                activeDialog.show(((FoboBaseActivity) context).getFragmentManager(), "AddServiceDialog");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void showAdvertiseDialog(Context context, String mediaUrl, String clickUrl, boolean isVideo, boolean useDarkTheme, String dialogId, MessageDialog3.ResultListener adListener) {
        if (context != null) {
            DialogFragment previousDialog = activeDialog;
            if (previousDialog != null) {
                try {
                    previousDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // mediaUrl, clickUrl, isVideo, useDarkTheme and dialogId are passed straight to
            // MessageDialog3; this method does not look at any of them.
            activeDialog = MessageDialog3.newInstance(mediaUrl, clickUrl, isVideo, useDarkTheme, dialogId, adListener);
            // Cancelable and not retained, so the back key can close it and a configuration change
            // rebuilds it.
            activeDialog.setCancelable(true);
            try {
                activeDialog.show(((FoboBaseActivity) context).getFragmentManager(), "AdvertiseDialog");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void showNewAppDialog(Context context, Boolean forRegister, Boolean lockSelection, FlagPickerDialog.OptOutCallback optOutCallback) {
        if (context != null) {
            DialogFragment previousDialog = activeDialog;
            if (previousDialog != null) {
                try {
                    previousDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The boxed Boolean arguments reach the factory as given, so a null here is not turned
            // into false.
            activeDialog = FlagPickerDialog.newInstance(forRegister, lockSelection, optOutCallback);
            activeDialog.setCancelable(true);
            try {
                // The tag NewAppDialog is shared with showNewAppNoticeDialog, which builds an
                // AppStoreDialog instead.
                activeDialog.show(((FoboBaseActivity) context).getFragmentManager(), "NewAppDialog");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void showConfirmDialog(Context context, String title, String message, String positive, String negative, DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative) {
        if (context != null) {
            DialogFragment previousDialog = activeDialog;
            if (previousDialog != null) {
                try {
                    previousDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The button labels and both listeners go to ConfirmDialog, which decides which
            // listener runs for each button.
            activeDialog = ConfirmDialog.newInstance(title, message, positive, negative, onPositive, onNegative);
            activeDialog.setCancelable(false);
            activeDialog.setRetainInstance(true);
            try {
                activeDialog.show(((FoboBaseActivity) context).getFragmentManager(), "ConfirmDialog");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void showEditMileageDialog(Context context, long distanceInMeters, MileageDialog.MileageListener mileageListener) {
        if (context != null) {
            DialogFragment previousDialog = activeDialog;
            if (previousDialog != null) {
                try {
                    previousDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The distance is passed as a long in meters; this method does no unit conversion.
            activeDialog = MileageDialog.newInstance(distanceInMeters, mileageListener);
            activeDialog.setCancelable(false);
            activeDialog.setRetainInstance(true);
            try {
                activeDialog.show(((FoboBaseActivity) context).getFragmentManager(), "EditMileageDialog");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void showFeedbackDialog(Context context, DialogInterface.OnClickListener onSubmit, DialogInterface.OnClickListener onCancel, InputDialog.InputListener inputListener) {
        if (context != null) {
            DialogFragment previousDialog = activeDialog;
            if (previousDialog != null) {
                try {
                    previousDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Two click listeners and an InputListener go to InputDialog. The fragment is not
            // retained, so a configuration change rebuilds it.
            activeDialog = InputDialog.newInstance(onSubmit, onCancel, inputListener);
            activeDialog.setCancelable(false);
            try {
                activeDialog.show(((FoboBaseActivity) context).getFragmentManager(), "FeedbackDialog");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void showIncarNoteDialog(Context context, DialogInterface.OnClickListener onClickListener) {
        if (context != null) {
            DialogFragment previousDialog = activeDialog;
            if (previousDialog != null) {
                try {
                    previousDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            activeDialog = IncarNoteDialog.newInstance(onClickListener);
            activeDialog.setCancelable(false);
            activeDialog.setRetainInstance(true);
            try {
                activeDialog.show(((FoboBaseActivity) context).getFragmentManager(), "IncarNoteDialog");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void showIncarRemoveDialog(Context context, String message, DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative) {
        if (context != null) {
            DialogFragment previousDialog = activeDialog;
            if (previousDialog != null) {
                try {
                    previousDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Built with ConfirmDialog2 rather than ConfirmDialog, with a message and two
            // listeners but no title or button labels.
            activeDialog = ConfirmDialog2.newInstance(message, onPositive, onNegative);
            activeDialog.setCancelable(false);
            activeDialog.setRetainInstance(true);
            try {
                activeDialog.show(((FoboBaseActivity) context).getFragmentManager(), "IncarRemoveDialog");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void showFeatureInfoDialog(Context context, int imageResId, String message) {
        if (context != null) {
            DialogFragment previousDialog = activeDialog;
            if (previousDialog != null) {
                try {
                    previousDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Takes no listener, so this method gives its caller no callback when the dialog
            // closes.
            activeDialog = ImageMessageDialog.newInstance(imageResId, message);
            activeDialog.setCancelable(false);
            try {
                // Registered under the tag InfoDialog, not one that matches the method name.
                activeDialog.show(((FoboBaseActivity) context).getFragmentManager(), "InfoDialog");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void showLoadingDialog(Context context, String title, String message) {
        if (context != null) {
            DialogFragment previousDialog = activeDialog;
            if (previousDialog != null) {
                try {
                    previousDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // This is the dialog that updateLoadingProgress, updateLoadingMessage and
            // dismissLoadingDialog act on while it stays in the slot.
            activeDialog = ProgressDialog2.newInstance(title, message);
            activeDialog.setCancelable(false);
            activeDialog.setRetainInstance(true);
            try {
                // Casts to plain Activity, so a loading dialog can be shown from any activity.
                activeDialog.show(((Activity) context).getFragmentManager(), "LoadingDialog");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void showMeasurementPickerDialog(Context context, SegmentedChoiceDialog.SelectionListener selectionListener) {
        if (context != null) {
            DialogFragment previousDialog = activeDialog;
            if (previousDialog != null) {
                try {
                    previousDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            activeDialog = SegmentedChoiceDialog.newInstance(selectionListener);
            activeDialog.setCancelable(false);
            activeDialog.setRetainInstance(true);
            try {
                activeDialog.show(((FoboBaseActivity) context).getFragmentManager(), "MeasurementPickerDialog");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void showNewAppNoticeDialog(Context context, Boolean forRegister) {
        if (context != null) {
            DialogFragment previousDialog = activeDialog;
            if (previousDialog != null) {
                try {
                    previousDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Builds an AppStoreDialog from forRegister alone, while showNewAppDialog builds a
            // FlagPickerDialog under the same tag.
            activeDialog = AppStoreDialog.newInstance(forRegister);
            activeDialog.setCancelable(true);
            try {
                activeDialog.show(((FoboBaseActivity) context).getFragmentManager(), "NewAppDialog");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void showVehicleSettingDialog(Context context, int frontRec, int lowThreshold, int highThreshold, String tireLabelOne, String tireLabelTwo, boolean swapEnabled, boolean fromInstall, PressureRangeDialog.RangeSelectListener rangeSelectListener) {
        if (context != null) {
            DialogFragment previousDialog = activeDialog;
            if (previousDialog != null) {
                try {
                    previousDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // fromInstall is not passed to the factory; it only decides which activity hosts the
            // dialog.
            activeDialog = PressureRangeDialog.newInstance(frontRec, lowThreshold, highThreshold, tireLabelOne, tireLabelTwo, swapEnabled, rangeSelectListener);
            activeDialog.setCancelable(false);
            activeDialog.setRetainInstance(true);
            try {
                // fromInstall picks the cast: true expects an InstallIncarActivity and false a
                // NewVehicleSettingActivity. A mismatch throws ClassCastException, which is
                // printed, and the dialog is not shown.
                if (fromInstall) {
                    activeDialog.show(((InstallIncarActivity) context).getFragmentManager(), "VehicleActionDialog");
                } else {
                    activeDialog.show(((NewVehicleSettingActivity) context).getFragmentManager(), "VehicleActionDialog");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void showPressureSettingDialog(Context context, String incarId, OffRoadModeDialog.ModeChangeListener modeChangeListener) {
        if (context != null) {
            DialogFragment previousDialog = activeDialog;
            if (previousDialog != null) {
                try {
                    previousDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Builds an OffRoadModeDialog for the given incarId. It is cancelable and not
            // retained.
            activeDialog = OffRoadModeDialog.newInstance(incarId, modeChangeListener);
            activeDialog.setCancelable(true);
            try {
                activeDialog.show(((FoboBaseActivity) context).getFragmentManager(), "PressureSettingDialog");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void showReportIssueDialog(Context context, String defaultTitle, boolean isSignalPlus, ReportIssueDialog.ReportListener reportListener) {
        if (context != null) {
            DialogFragment previousDialog = activeDialog;
            if (previousDialog != null) {
                try {
                    previousDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // defaultTitle, isSignalPlus and the listener pass unchanged to ReportIssueDialog,
            // which is neither cancelable nor retained.
            activeDialog = ReportIssueDialog.newInstance(defaultTitle, isSignalPlus, reportListener);
            activeDialog.setCancelable(false);
            try {
                activeDialog.show(((FoboBaseActivity) context).getFragmentManager(), "ReportIssueDialog");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void showRingtoneDialog(Context context, RingtoneDialog.RingtoneListener ringtoneListener) {
        if (context != null) {
            DialogFragment previousDialog = activeDialog;
            if (previousDialog != null) {
                try {
                    previousDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Takes only the listener, so RingtoneDialog gets no current selection from this
            // method.
            activeDialog = RingtoneDialog.newInstance(ringtoneListener);
            activeDialog.setCancelable(false);
            activeDialog.setRetainInstance(true);
            try {
                activeDialog.show(((FoboBaseActivity) context).getFragmentManager(), "RingtoneDialog");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void showRotateSensorDialog(Context context, String tireRotateOne, String tireRotateTwo, TireLabelDialog.TireLabelListener tireLabelListener) {
        if (context != null) {
            DialogFragment previousDialog = activeDialog;
            if (previousDialog != null) {
                try {
                    previousDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Cancelable and retained; showVehicleActionDialog is the only other dialog here with
            // both of those set.
            activeDialog = TireLabelDialog.newInstance(tireRotateOne, tireRotateTwo, tireLabelListener);
            activeDialog.setCancelable(true);
            activeDialog.setRetainInstance(true);
            try {
                activeDialog.show(((FoboBaseActivity) context).getFragmentManager(), "RotateSensorDialog");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
