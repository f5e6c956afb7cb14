/*
 * Shows the user's vehicles in a RecyclerView and runs each row's delete and settings actions.
 * bind fills a row with name, airpair id, optional mileage, a cached or downloaded profile image,
 * a status icon derived from up to four tire sensors and a battery icon; a tap goes to
 * CarClickListener and a long press opens an options dialog. Deleting first passes syncThenApply's
 * connection check, then either the sharee path (confirmRemoveSharee, releaseVehicle) or the owner
 * path (deleteVehicle, confirmDelete, releaseCar, removeLocalCar). Holders share the adapter's
 * context, releaseTimer and releaseCompleted, and post UI work to FoboApplication's current
 * activity.
 */
package my.com.valletra.fobotire2.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.dialogs.VehicleOptionsDialog;
import my.com.valletra.fobotire2.activities.FoboBaseActivity;
import my.com.valletra.fobotire2.activities.VehicleSettingActivity;
import app.document.AlertUtils;
import app.document.BleUtils;
import app.document.DialogManager;
import my.com.valletra.fobotire2.utils.ListRefreshHelper;
import my.com.valletra.fobotire2.utils.MultiTireHelper;
import my.com.valletra.fobotire2.utils.PermissionHelper;
import my.com.valletra.fobotire2.utils.PressureFormatter;
import my.com.valletra.fobotire2.utils.SensorAlertManager;
import app.document.DocumentHelper;
import my.com.valletra.fobotire2.utils.SensorApi2;
import app.document.CacheMemoryHelper;
import my.com.valletra.fobotire2.utils.SettingsNavigator;
import app.document.ToastHelper;
import my.com.valletra.fobotire2.utils.UserSession;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;
import my.com.valletra.fobotire2.widgets.ChangeVehicleWidgetActivity;
import my.com.valletra.fobotire2.widgets.TireWidgetProvider;

public class VehicleAdapter extends RecyclerView.Adapter<VehicleAdapter.VehicleHolder> {
    /**
     * Every dialog, string lookup, toast and the connection check in removeLocalCar use this;
     * holders can reach it because VehicleHolder is an inner class.
     */
    final Context context;
    /**
     * Refers to the list passed to the constructor itself, not a copy, so updateAdapter's clear
     * and addAll also change the caller's list.
     */
    private List<InCar> inCars;
    private final CarClickListener carClickListener;
    /**
     * Shared by every holder. Only removeLocalCar with isTimer set starts it, and the release
     * callbacks cancel it; a second timed release overwrites the reference to the first timer.
     */
    CountDownTimer releaseTimer;
    /**
     * Reset to false by releaseCar and set to true by removeLocalCar's success callback; the
     * timer's onFinish reports a failure only while it is still false.
     */
    boolean releaseCompleted = false;

    /**
     * Receives the airpair id and name of the tapped row; a short tap does nothing else in the
     * adapter.
     */
    public interface CarClickListener {
        void onCarClick(String airPairId, String name);
    }

    /**
     * The new ArrayList is replaced at once by the argument, so inCars must not be null or
     * getItemCount throws a NullPointerException on the first layout.
     */
    public VehicleAdapter(Context context, List<InCar> inCars, CarClickListener carClickListener) {
        this.inCars = new ArrayList<>();
        this.carClickListener = carClickListener;
        this.context = context;
        this.inCars = inCars;
    }

    @Override
    public VehicleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches item views itself; parent only
        // supplies the layout params.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_car, parent, false);
        return new VehicleHolder(itemView);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void updateAdapter(List<InCar> list) {
        Log.e("checkk", "updateAdapter: triggered mInCarList size = " + list.size());
        this.inCars.clear();
        this.inCars.addAll(list);
        notifyDataSetChanged();
        Log.e("VehicleAdapter", "updateAdapter: end");
    }

    @Override
    public int getItemCount() {
        return inCars.size();
    }

    @Override
    public void onBindViewHolder(VehicleHolder holder, int position) {
        // Each bind installs fresh click and long-press listeners, so a recycled holder always
        // acts on the car it currently shows.
        holder.bind(inCars.get(position), carClickListener);
    }

    /**
     * Non-static so it can use the adapter's context, releaseTimer and releaseCompleted; all
     * delete, release, settings and image methods live here and act on this row's views.
     */
    public class VehicleHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.tagNameLabel) TextView tagNameLabel;
        @BindView(R.id.tagAirPairLabel) TextView tagAirPairLabel;
        @BindView(R.id.tagMileageLabel) TextView tagMileageLabel;
        @BindView(R.id.ivImage) ImageView ivImage;
        @BindView(R.id.ivShare) ImageView ivShare;
        @BindView(R.id.status) ImageView status;
        @BindView(R.id.batteryStatus) ImageView batteryStatus;
        @BindView(R.id.rlCarItem) RelativeLayout rlCarItem;


        public VehicleHolder(View view) {
            super(view);
            // Fills the @BindView fields; every later method assumes they are set.
            ButterKnife.bind(this, view);
        }

        /**
         * Entry point from the options dialog. isDelete with isSharee goes to confirmRemoveSharee,
         * isDelete alone goes to deleteVehicle, and isDelete false opens settings. Callers show a
         * loading dialog first, and this callback closes it before branching because each next
         * step opens its own dialog; carName is unused on the settings path.
         */
        final void syncThenApply(boolean isDelete, String carId, boolean isSharee, String carName) {
            PermissionHelper.checkConnection(FoboApplication.instance.getCurrentActivity(), new PermissionHelper.ConnectionListener() {
                @Override
                public void onResult(boolean isConnected) {
                    if (FoboApplication.instance.getCurrentActivity() != null) {
                        FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogManager.dismissLoadingDialog();
                                if (isConnected) {
                                    if (isDelete) {
                                        if (isSharee) confirmRemoveSharee(carId, carName);
                                        else deleteVehicle(carId, carName);
                                    } else openSettings(carId);
                                } else {
                                    // Offline: the body text matches the requested action,
                                    // delete_no_internet for delete and setting_vehicle_failed_msg
                                    // for settings, under the same sensor_no_internet title.
                                    String msg = isDelete ? context.getString
                                            (R.string.delete_no_internet)
                                            : context.getString(R.string.setting_vehicle_failed_msg);
                                    DialogManager.showInfoWarningDialog(context, context.getString(R.string.sensor_no_internet), msg, null);
                                }
                            }
                        });
                    }
                }
            });
        }

        /**
         * Second stage of the owner delete path, reached from deleteVehicle only when the car has
         * no spare tires. The unit type picks the prompt before releaseCar: pending FT2 asks for a
         * force release, FT and FT+ always ask, pending P2 asks without a loading dialog, and
         * every other case, including non-pending FT2 and P2, releases at once.
         */
        final void confirmDelete(InCar car, final String carId, String carName) {
            DialogManager.showConfirmDialog(context, context.getString
                    (R.string.dialog_confirmation), String.format(context.getString(R.string.delete_vehicle_msg), carName),
                    context.getString(R.string.confirm), context.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DialogManager.showLoadingDialog(context,
                                    context.getString(R.string.dialog_loading),
                                    context.getString(R.string.please_wait)
                            );
                            // Scanning is stopped before any release; the failure paths in
                            // releaseCar and removeLocalCar call BleUtils.startScan to resume it.
                            // Cancelling a prompt below has no listener and does not resume it.
                            BleUtils.stopScan();

                            if (car.getIsPending() && car.getIncarType().equals("FT2")) {
                                // The loading dialog opened above is closed before each prompt, so
                                // only the prompt shows; confirming reopens it.
                                DialogManager.dismissLoadingDialog();
                                DialogManager.showConfirmDialog(context,
                                        context.getString(R.string.dialog_confirmation),
                                        context.getString(R.string.delete_vehicle_ispending_msg),
                                        context.getString(R.string.force_release),
                                        context.getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                DialogManager.showLoadingDialog(context,
                                                        context.getString(R.string.dialog_loading),
                                                        context.getString(R.string.please_wait)
                                                );
                                                releaseCar(carId, car);

                                            }
                                        }, null
                                );
                            } else {
                                if (car.getIncarType().equals("FT") || car.getIncarType().equals("FT+")) {
                                    DialogManager.dismissLoadingDialog();
                                    DialogManager.showConfirmDialog(context,
                                            context.getString(R.string.release_old_incar),
                                            context.getString(R.string.delete_vehicle_sync),
                                            context.getString(R.string.proceed),
                                            context.getString(R.string.cancel),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    DialogManager.showLoadingDialog(context,
                                                            context.getString(R.string.dialog_loading),
                                                            context.getString(R.string.please_wait)
                                                    );
                                                    releaseCar(carId, car);
                                                }
                                            }, null
                                    );

                                } else if (car.getIsPending() && car.getIncarType().equals("P2")) {
                                    DialogManager.dismissLoadingDialog();
                                    DialogManager.showConfirmDialog(context,
                                            context.getString(R.string.release_old_incar),
                                            context.getString(R.string.delete_vehicle_sync),
                                            context.getString(R.string.proceed),
                                            context.getString(R.string.cancel),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // No loading dialog here: releaseCar's P2 branch
                                                    // opens its own scanning dialog straight away.
                                                    releaseCar(carId, car);
                                                }
                                            }, null
                                    );
                                } else {
                                    // These types reach releaseCar with the loading dialog from
                                    // the first confirmation still open.
                                    releaseCar(carId, car);
                                }
                            }
                        }

                    }, null);
        }

        /**
         * First stage of the owner delete path. The car is re-read by id; a missing car or airpair
         * shows the delete_no_internet error and stops. Spare tires pick the route: with none, an
         * optional firmware warning and then confirmDelete; with some, FT, FT+ and P2 are refused
         * with a message while other types get one confirmation that releases directly.
         */
        final void deleteVehicle(final String carId, String carName) {
            final InCar instance = InCar.getInstance(carId);
            if (instance == null || instance.getAirpair() == null) {
                DialogManager.showInfoWarningDialog(context, context.getString(R.string.error)
                        , context.getString(R.string.delete_no_internet), null);
                return;
            }

            // warning is true when the car has no spare tires; warning2 marks the FT, FT+ and P2
            // types, which are refused below when spares are linked.
            boolean warning = instance.getSpareTires().isEmpty();
            boolean warning2 = instance.getIncarType().equals("FT") ||
                    instance.getIncarType().equals("FT+") || instance.getIncarType().equals("P2");

            if (warning) {
                // In-car units running older firmware get an extra warning before release
                boolean showWarning = !instance.getIncarType().equals("FT2") &&
                        (instance.getIncarType().equals("FT+")
                                ? !instance.getFirmware().contains("FTR_ICU_R02.01.05")
                                : instance.getIncarType().equals("FT")
                                ? !instance.getFirmware().contains("FTR_ICU_R01.03.19")
                                : instance.getIncarType().equals("P2") &&
                                !instance.getFirmware().contains("FTR_ICU_R03.01.01"));

                // showWarning is false for FT2 and for any type other than FT, FT+ and P2; for
                // those three it is true when the firmware string lacks that type's listed
                // version. Example: type FT whose firmware contains FTR_ICU_R01.03.19 goes
                // straight to confirmDelete, while one without it gets the warning, whose continue
                // opens a loading dialog and then confirmDelete.
                if (!showWarning) confirmDelete(instance, carId, carName);
                else DialogManager.showConfirmDialog(FoboApplication.instance.getCurrentActivity(),
                        FoboApplication.instance.getString(R.string.dialog_warning),
                        FoboApplication.instance.getString(R.string.warning_release_old_incar),
                        FoboApplication.instance.getString(R.string.continue_dialog),
                        FoboApplication.instance.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (FoboApplication.instance.getCurrentActivity() != null) {
                                    FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            DialogManager.showLoadingDialog(context,
                                                    context.getString(R.string.dialog_loading),
                                                    context.getString(R.string.please_wait)
                                            );
                                            confirmDelete(instance, carId, carName);
                                        }
                                    });
                                }
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel resumes BLE scanning and closes the warning.
                                BleUtils.startScan();
                                DialogManager.dismissDialog();
                            }
                        }
                );
            } else {
                // With spares linked, FT, FT+ and P2 only get an informational dialog with an OK
                // button and no listener, so nothing is released.
                if (warning2) {
                    DialogManager.showConfirmDialog(context,
                            context.getString(R.string.dialog_warning),
                            String.format(context.getString(R.string.delete_vehicle_spare_tire_failed), carName),
                            context.getString(R.string.ok), null, null, null
                    );
                } else {
                    // Remaining types with spares, FT2 among them: confirming stops scanning on
                    // the UI thread and goes to releaseCar without passing through confirmDelete.
                    DialogManager.showConfirmDialog(context,
                            context.getString(R.string.dialog_confirmation),
                            String.format(context.getString(R.string.delete_vehicle_msg), carName),
                            context.getString(R.string.confirm),
                            context.getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    DialogManager.showLoadingDialog(context,
                                            context.getString(R.string.dialog_loading),
                                            context.getString(R.string.please_wait));
                                    if (FoboApplication.instance.getCurrentActivity() != null) {
                                        FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                BleUtils.stopScan();
                                                // Pending FT2 still needs the force-release prompt;
                                                // its loading dialog is closed first and reopened on
                                                // confirm.
                                                if ((instance.getIsPending() && instance.getIncarType().equals("FT2"))) {
                                                    DialogManager.dismissLoadingDialog();
                                                    DialogManager.showConfirmDialog(context,
                                                            context.getString(R.string.dialog_confirmation),
                                                            context.getString(R.string.delete_vehicle_ispending_msg),
                                                            context.getString(R.string.force_release),
                                                            context.getString(R.string.cancel),
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    if (FoboApplication.instance.getCurrentActivity() != null) {
                                                                        FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                DialogManager.showLoadingDialog(context,
                                                                                        context.getString(R.string.dialog_loading),
                                                                                        context.getString(R.string.please_wait)
                                                                                );
                                                                                releaseCar(carId, instance);
                                                                            }
                                                                        });
                                                                    }
                                                                }
                                                            }, null
                                                    );
                                                } else {
                                                    releaseCar(carId, instance);
                                                }
                                            }
                                        });
                                    }
                                }
                            }, null
                    );
                }
            }
        }

        /**
         * Sharee removal: DocumentHelper.removeSharee gets the car's share link and the signed-in
         * user id, and the success callback cleans local state. No unit scan and no sensor purge
         * happen here; only the spare-tire unmute keys, the InCar record, image files, per-car
         * preferences and the widget are touched.
         */
        final void releaseVehicle(final String carId) {
            DialogManager.showLoadingDialog(context, context.getString(R.string.dialog_loading),
                    context.getString(R.string.please_wait));
            // The loading dialog is already up, so the missing-car branch below must close it
            // before showing the error.
            final InCar car = InCar.getInstance(carId);
            if (car == null || car.getAirpair() == null) {
                DialogManager.dismissLoadingDialog();
                DialogManager.showInfoWarningDialog(context, context.getString(R.string.error)
                        , context.getString(R.string.delete_no_internet), null);
                return;
            }
            String uid = UserSession.getUserId();

            // Every callback closes the loading dialog first and then posts its UI work to the
            // current activity, doing nothing more when there is none.
            DocumentHelper.removeSharee(car.getShareeLink(), uid, false, new DocumentHelper.ShareeReleaseListener() {
                @Override
                public void onRefresh() {
                    DialogManager.dismissLoadingDialog();
                    if (FoboApplication.instance.getCurrentActivity() != null) {
                        FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BleUtils.stopScan();
                                // ListRefreshHelper is cleared before refreshVehicles; the cast
                                // below requires the current activity to be a FoboBaseActivity, or
                                // it throws a ClassCastException.
                                ListRefreshHelper.clear();
                                ((FoboBaseActivity) FoboApplication.instance.getCurrentActivity()).refreshVehicles();
                            }
                        });
                    }
                }

                @Override
                public void onSuccess(Map<String, String> sensors) {
                    DialogManager.dismissLoadingDialog();
                    if (FoboApplication.instance.getCurrentActivity() != null) {
                        FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The unmute key has a space between UNMUTE_SENSOR_ALERT and the
                                // spare-tire id.
                                if (!car.getSpareTires().isEmpty()) {
                                    for (int i = 0; i < car.getSpareTires().size(); i++)
                                        FoboApplication.instance.removePreference("UNMUTE_SENSOR_ALERT " + car.getSpareTires().get(i));
                                }
                                // The InCar record goes first; the image cleanup below still reads
                                // the captured car object, so it is unaffected.
                                InCar.deleteInCar(carId);

                                // car.getImage() names a PNG in the app's external files
                                // directory, and an empty name means there is nothing to delete.
                                // Example: image abc removes abc.png if it exists.
                                String profileName = car.getImage();
                                if (!profileName.equals("")) {
                                    String proFilePath = profileName + ".png";
                                    File file = new File(FoboApplication.instance.getExternalFilesDir(null), proFilePath);
                                    if (file.exists()) file.delete();
                                }

                                // The vehicle image named by carId + _VEHICLE_IMAGE is deleted as
                                // a PNG; the preference key itself is not removed on this path.
                                String vImageName = FoboApplication.instance.getStringPreference(carId + "_VEHICLE_IMAGE", "");
                                if (!vImageName.equals("")) {
                                    String vImagePath = vImageName + ".png";
                                    File file = new File(FoboApplication.instance.getExternalFilesDir(null), vImagePath);
                                    if (file.exists()) file.delete();
                                }

                                // PROFILE_IMAGE_URL and PROFILE_IMAGE are the keys bind and
                                // fetchProfileImage read, here keyed by carId.
                                if (!FoboApplication.instance.getStringPreference("PROFILE_IMAGE_URL" + carId, "").equals("")) {
                                    FoboApplication.instance.removePreference("PROFILE_IMAGE_URL" + carId);
                                }
                                if (!FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + carId, "").equals("")) {
                                    FoboApplication.instance.removePreference("PROFILE_IMAGE" + carId);
                                }

                                // Zero-alert flag and the sharee spare-tire list are removed
                                // unconditionally.
                                FoboApplication.instance.removePreference("IS_ZERO_ALERT" + carId);
                                FoboApplication.instance.removePreference("SHAREE_SPARE_TIRE_LIST" + carId);

                                // Runs only when WIDGET_INCAR_ID equals this car. It sets
                                // WIDGET_INCAR_RELEASE, stores an AppWidgetManager in
                                // ChangeVehicleWidgetActivity's static field, redraws
                                // TireWidgetProvider.widgetId, and sets an ACTION_APPWIDGET_UPDATE
                                // result with EXIT false on the current activity, which only has
                                // effect if that activity was started for a result.
                                if (FoboApplication.instance.getStringPreference("WIDGET_INCAR_ID", "").equals(carId)) {
                                    FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            FoboApplication.instance.putBooleanPreference("WIDGET_INCAR_RELEASE",
                                                    true);
                                            ChangeVehicleWidgetActivity.appWidgetManager = AppWidgetManager
                                                    .getInstance(FoboApplication.instance.getCurrentActivity());
                                            TireWidgetProvider.updateAppWidget(FoboApplication.instance.getCurrentActivity(),
                                                    ChangeVehicleWidgetActivity.appWidgetManager, TireWidgetProvider.widgetId);

                                            Intent newIntent = new Intent();
                                            newIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                                            newIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                                                    new int[]{TireWidgetProvider.widgetId});
                                            newIntent.putExtra("EXIT", false);
                                            FoboApplication.instance.getCurrentActivity().setResult(Activity.RESULT_OK, newIntent);
                                        }
                                    });
                                }
                                // Resync runs after the local cleanup whether or not the widget
                                // branch ran.
                                DocumentHelper.syncVehicles("");
                            }
                        });
                    }
                }

                @Override
                public void onError(final String msg) {
                    // The server's message is logged and then shown unchanged in an error dialog.
                    Log.e("VehicleAdapter", "onError: " + msg);
                    DialogManager.dismissLoadingDialog();
                    if (FoboApplication.instance.getCurrentActivity() != null) {
                        FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogManager.showInfoWarningDialog(context, context.getString(R.string.error)
                                        , msg, null);
                            }
                        });
                    }
                }

                @Override
                public void onNoInternetConnection() {
                    DialogManager.dismissLoadingDialog();
                    if (FoboApplication.instance.getCurrentActivity() != null) {
                        FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // No-internet text comes from the application object while the
                                // title comes from context.
                                String noInternet = FoboApplication.instance.getString(R.string.error_internet);
                                DialogManager.showInfoWarningDialog(context, context.getString(R.string.error)
                                        , noInternet, null);
                            }
                        });
                    }
                }
            });
        }

        /**
         * Confirmation leads to releaseVehicle, which goes through DocumentHelper.removeSharee instead
         * of the in-car release flow.
         */
        final void confirmRemoveSharee(final String carId, String carName) {
            // carName fills the format placeholder in delete_vehicle_sharee_msg; cancel has no
            // listener, so declining leaves everything as it was.
            String msg = String.format(context.getString(R.string.delete_vehicle_sharee_msg), carName);
            DialogManager.showConfirmDialog(context, context.getString(R.string.dialog_confirmation), msg,
                    context.getString(R.string.confirm),
                    context.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (FoboApplication.instance.getCurrentActivity() != null) {
                                FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        releaseVehicle(carId);
                                    }
                                });
                            }
                        }
                    }, null);
        }

        /**
         * Releases the unit by type. FT, FT+ and P2 stop scanning and call
         * SensorApi2.scanAndRelease with progress in the loading dialog; success continues to
         * removeLocalCar without a timer. Other types call removeLocalCar with the 10-second
         * timer. releaseCompleted is reset first so a success from an earlier release cannot
         * silence this release's timer.
         */
        final void releaseCar(final String carId, final InCar car) {
            releaseCompleted = false;
            // FT and FT+ share this branch; P2 has its own copy below.
            if (car.getIncarType().equals("FT") || car.getIncarType().equals("FT+")) {
                BleUtils.stopScan();
                DialogManager.showLoadingDialog(context,
                        FoboApplication.instance.getString(R.string.vehicle_release),
                        FoboApplication.instance.getString(R.string.scanning_incar));

                SensorApi2.scanAndRelease(context, car, true, new SensorApi2.ResultListener() {
                    @Override
                    public void onResult(Boolean hasError, final String message) {
                        if (FoboApplication.instance.getCurrentActivity() != null) {
                            FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // hasError shows the generic delete_no_internet failure and
                                    // resumes scanning; otherwise local data is purged and
                                    // DocumentHelper is asked to release the vehicle.
                                    if (hasError) {
                                        DialogManager.dismissLoadingDialog();
                                        DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication
                                                .instance.getString(R.string.vehicle_release), FoboApplication
                                                .instance.getString(R.string.delete_no_internet), null);
                                        BleUtils.startScan();
                                    } else removeLocalCar(carId, car, false);
                                }
                            });
                        }
                    }
                }, new SensorApi2.ProgressListener() {
                    // current and total go unchanged to the loading dialog, posted to the UI
                    // thread.
                    @Override
                    public void onProgress(final int current, final int total) {
                        if (FoboApplication.instance.getCurrentActivity() != null) {
                            FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogManager.updateLoadingProgress(current, total);
                                }
                            });
                        }
                    }
                }, new SensorApi2.FailureListener() {
                    @Override
                    public void onFailure(final String message, String battery, String rssi,
                                          String incarId, String vehicleId, String rxPower) {
                        // The loading dialog closes before the current-activity check, so it
                        // closes even when no activity is current.
                        DialogManager.dismissLoadingDialog();
                        if (FoboApplication.instance.getCurrentActivity() != null) {
                            FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!message.isEmpty()) {
                                        // A message containing could not be found offers a retry:
                                        // OK calls releaseCar again for the same car, resetting
                                        // releaseCompleted, and cancel resumes scanning. Any other
                                        // non-empty message is shown once and scanning resumes; an
                                        // empty message falls back to delete_no_internet.
                                        if (message.contains("could not be found")) {
                                            DialogManager.showConfirmDialog(FoboApplication.instance.getCurrentActivity(),
                                                    FoboApplication.instance.getString(R.string.vehicle_release),
                                                    message,
                                                    FoboApplication.instance.getString(R.string.ok),
                                                    FoboApplication.instance.getString(R.string.cancel),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            releaseCar(carId, car);
                                                        }

                                                    }, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            BleUtils.startScan();
                                                        }

                                                    });
                                        } else {
                                            DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication
                                                    .instance.getString(R.string.vehicle_release), message, null);
                                            BleUtils.startScan();
                                        }
                                    } else {
                                        DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication
                                                .instance.getString(R.string.vehicle_release), FoboApplication
                                                .instance.getString(R.string.delete_no_internet), null);
                                        BleUtils.startScan();
                                    }
                                }
                            });
                        }
                    }
                });
            } else {
                // Same flow as FT and FT+, with two differences: onFailure shows its dialogs
                // without posting to the UI thread, and the retry opens a loading dialog before
                // calling releaseCar again.
                if (car.getIncarType().equals("P2")) {
                    BleUtils.stopScan();
                    DialogManager.showLoadingDialog(context,
                            FoboApplication.instance.getString(R.string.vehicle_release),
                            FoboApplication.instance.getString(R.string.scanning_incar));

                    SensorApi2.scanAndRelease(context, car, true, new SensorApi2.ResultListener() {
                        @Override
                        public void onResult(Boolean hasError, final String message) {
                            // Returns early when no activity is current, so neither outcome is
                            // shown.
                            if (FoboApplication.instance.getCurrentActivity() == null) return;
                            FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (hasError) {
                                        DialogManager.dismissLoadingDialog();
                                        DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication
                                                .instance.getString(R.string.vehicle_release), FoboApplication
                                                .instance.getString(R.string.delete_no_internet), null);
                                        BleUtils.startScan();
                                    } else removeLocalCar(carId, car, false);
                                }
                            });
                        }
                    }, new SensorApi2.ProgressListener() {
                        @Override
                        public void onProgress(final int current, final int total) {
                            if (FoboApplication.instance.getCurrentActivity() == null) return;
                            FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogManager.updateLoadingProgress(current, total);
                                }
                            });
                        }
                    }, new SensorApi2.FailureListener() {
                        @Override
                        public void onFailure(final String message, String battery, String rssi, String incarId,
                                              String vehicleId, String rxPower) {
                            // Runs on whatever thread SensorApi2 calls it on; the message rules
                            // match the FT branch.
                            DialogManager.dismissLoadingDialog();
                            if (!message.isEmpty()) {
                                if (message.contains("could not be found")) {
                                    DialogManager.showConfirmDialog(FoboApplication.instance.getCurrentActivity(),
                                            FoboApplication.instance.getString(R.string.vehicle_release),
                                            message,
                                            FoboApplication.instance.getString(R.string.ok),
                                            FoboApplication
                                                    .instance.getString(R.string.cancel),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    DialogManager.showLoadingDialog(context,
                                                            context.getString(R.string.dialog_loading),
                                                            context.getString(R.string.please_wait)
                                                    );
                                                    releaseCar(carId, car);
                                                }

                                            }, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    BleUtils.startScan();
                                                }

                                            });
                                } else {
                                    DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication
                                            .instance.getString(R.string.vehicle_release), message, null);
                                    BleUtils.startScan();
                                }
                            } else {
                                DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication
                                        .instance.getString(R.string.vehicle_release), FoboApplication
                                        .instance.getString(R.string.delete_no_internet), null);
                                BleUtils.startScan();
                            }
                        }
                    });
                } else {
                    // Types other than FT, FT+ and P2, FT2 included, skip the unit scan; the
                    // loading dialog has an empty message and removeLocalCar starts the 10-second
                    // timer.
                    DialogManager.showLoadingDialog(FoboApplication.instance.getCurrentActivity(),
                            FoboApplication.instance.getString(R.string.vehicle_release), "");
                    removeLocalCar(carId, car, true);
                }
            }
        }

        /**
         * Final stage of the owner release. It may start a timeout, purges each of the car's
         * sensors from caches, alerts and storage, tells BleUtils to drop their BDAs, then checks
         * the connection and calls DocumentHelper.releaseVehicle. The purge runs before the
         * connection check and does not depend on its result. On success the rest of the car's
         * local state is removed and releaseCompleted is set.
         */
        final void removeLocalCar(final String carId, final InCar car, final boolean isTimer) {
            if (isTimer) {
                // 10 * 1000 ms in all with 100 ms ticks, and onTick does nothing. If nothing
                // cancels it within 10 s and releaseCompleted is still false, onFinish reports a
                // failure and resumes scanning.
                releaseTimer = new CountDownTimer(10 * 1000, 100) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        if (!releaseCompleted) {
                            DialogManager.dismissLoadingDialog();
                            DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication
                                    .instance.getString(R.string.vehicle_release), FoboApplication
                                    .instance.getString(R.string.delete_no_internet), null);
                            BleUtils.startScan();
                        }
                    }
                }.start();
            }
            // Collects the BDAs of sensors that were found, for the single BleUtils.updateSensors
            // call after the loops.
            final List<String> bdaList = new ArrayList<>();
            Sensor sensor;

            // FR, RR, RL and FL use identical blocks: the map value is a sensor id resolved
            // through Sensor.getInstance, and a missing position or missing sensor record is
            // skipped. Each found sensor loses its cached values, records, alert, stored sensor
            // and last-update time, all keyed by its BDA.
            if (car.getSensors().get("FR") != null) {
                sensor = Sensor.getInstance(car.getSensors().get("FR"));
                if (sensor != null) {
                    bdaList.add(sensor.getBda());
                    CacheMemoryHelper.removeSensorLocal(sensor.getBda());
                    CacheMemoryHelper.removeSensorRecords(sensor.getBda());
                    SensorAlertManager.removeAlert(sensor.getBda());
                    Sensor.deleteSensor(sensor.getBda());
                    FoboApplication.instance.removePreference("SENSOR_LAST_UPDATE_TIME" + sensor.getBda());
                }
            }

            // Same purge for the RR position.
            if (car.getSensors().get("RR") != null) {
                sensor = Sensor.getInstance(car.getSensors().get("RR"));
                if (sensor != null) {
                    bdaList.add(sensor.getBda());
                    CacheMemoryHelper.removeSensorLocal(sensor.getBda());
                    CacheMemoryHelper.removeSensorRecords(sensor.getBda());
                    SensorAlertManager.removeAlert(sensor.getBda());
                    Sensor.deleteSensor(sensor.getBda());
                    FoboApplication.instance.removePreference("SENSOR_LAST_UPDATE_TIME" + sensor.getBda());
                }
            }

            // Same purge for the RL position.
            if (car.getSensors().get("RL") != null) {
                sensor = Sensor.getInstance(car.getSensors().get("RL"));
                if (sensor != null) {
                    bdaList.add(sensor.getBda());
                    CacheMemoryHelper.removeSensorLocal(sensor.getBda());
                    CacheMemoryHelper.removeSensorRecords(sensor.getBda());
                    SensorAlertManager.removeAlert(sensor.getBda());
                    Sensor.deleteSensor(sensor.getBda());
                    FoboApplication.instance.removePreference("SENSOR_LAST_UPDATE_TIME" + sensor.getBda());
                }
            }

            // Same purge for the FL position.
            if (car.getSensors().get("FL") != null) {
                sensor = Sensor.getInstance(car.getSensors().get("FL"));
                if (sensor != null) {
                    bdaList.add(sensor.getBda());
                    CacheMemoryHelper.removeSensorLocal(sensor.getBda());
                    CacheMemoryHelper.removeSensorRecords(sensor.getBda());
                    SensorAlertManager.removeAlert(sensor.getBda());
                    Sensor.deleteSensor(sensor.getBda());
                    FoboApplication.instance.removePreference("SENSOR_LAST_UPDATE_TIME" + sensor.getBda());
                }
            }

            // Spare tires get the same purge plus their UNMUTE_SENSOR_ALERT key, which has a space
            // before the BDA.
            if (car.getSpareTires() != null) {
                ArrayList<String> spareTires = car.getSpareTires();
                for (int i = 0; i < spareTires.size(); i++) {
                    sensor = Sensor.getInstance(spareTires.get(i));
                    if (sensor != null) {
                        bdaList.add(sensor.getBda());
                        CacheMemoryHelper.removeSensorLocal(sensor.getBda());
                        CacheMemoryHelper.removeSensorRecords(sensor.getBda());
                        SensorAlertManager.removeAlert(sensor.getBda());
                        Sensor.deleteSensor(sensor.getBda());
                        FoboApplication.instance.removePreference("SENSOR_LAST_UPDATE_TIME" + sensor.getBda());
                        FoboApplication.instance.removePreference("UNMUTE_SENSOR_ALERT " + sensor.getBda());
                    }
                }
            }

            // All collected BDAs go to BleUtils in one call. A position whose sensor record
            // was missing adds nothing.
            BleUtils.updateSensors(bdaList, false);
            // Offline: the timer is cancelled if it was started, the loading dialog closes,
            // delete_no_internet is shown and scanning resumes; nothing restores the sensors
            // purged above.
            PermissionHelper.checkConnection(context, new PermissionHelper.ConnectionListener() {
                @Override
                public void onResult(boolean isConnected) {
                    if (isConnected) {
                        // The callbacks run the UI calls directly except onRefresh and the widget
                        // block, which post to the current activity.
                        DocumentHelper.releaseVehicle(car, new DocumentHelper.RotateListener() {
                            @Override
                            public void onRefresh() {
                                if (FoboApplication.instance.getCurrentActivity() != null) {
                                    FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            BleUtils.stopScan();
                                            ListRefreshHelper.clear();
                                            ((FoboBaseActivity) FoboApplication.instance.getCurrentActivity()).refreshVehicles();
                                        }
                                    });
                                }
                            }


                            @Override
                            public void onError(final String msg) {
                                // Cancelling keeps the timer from showing a second failure dialog;
                                // the server message is shown with delete_no_internet appended on
                                // a new line.
                                if (isTimer) {
                                    releaseTimer.cancel();
                                }
                                DialogManager.dismissLoadingDialog();
                                DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication
                                        .instance.getString(R.string.vehicle_release),
                                        msg + "\n" + FoboApplication.instance.getString(R.string.delete_no_internet), null);
                                BleUtils.startScan();
                            }

                            @Override
                            public void onNoInternetConnection() {
                                // Shows error_internet under the sensor_no_internet title and
                                // resumes scanning.
                                DialogManager.dismissLoadingDialog();
                                DialogManager.showInfoWarningDialog(context, context.getString(R.string.sensor_no_internet),
                                        context.getString(R.string.error_internet), null);
                                BleUtils.startScan();
                            }

                            @Override
                            public void onSuccess() {
                                // The vehicle image file named by carId + _VEHICLE_IMAGE is
                                // deleted with a .jpg extension, then that key is removed.
                                String vImageName = FoboApplication.instance.getStringPreference(carId + "_VEHICLE_IMAGE", "");
                                if (!vImageName.equals("")) {
                                    String vImagePath = vImageName + ".jpg";
                                    File file = new File(FoboApplication.instance.getExternalFilesDir(null), vImagePath);
                                    if (file.exists()) file.delete();
                                }
                                FoboApplication.instance.removePreference(carId + "_VEHICLE_IMAGE");

                                if (!FoboApplication.instance.getStringPreference("PROFILE_IMAGE_URL" + carId, "").equals(""))
                                    FoboApplication.instance.removePreference("PROFILE_IMAGE_URL" + carId);

                                // The profile image name is read again to build the PNG path
                                // before its key is removed; after removal the lookup would return
                                // empty and the file would not be found.
                                if (!FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + carId, "").equals("")) {
                                    File file = new File(FoboApplication.instance.getExternalFilesDir(null), FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + carId, "") + ".png");
                                    if (file.exists()) file.delete();
                                    FoboApplication.instance.removePreference("PROFILE_IMAGE" + carId);
                                }

                                // Six pressure-setting keys per set (FT and RT, each MIN, REC and
                                // MAX), normal and OFFROAD, twelve in all.
                                FoboApplication.instance.removePreference(carId + "_FT_PRESSURE_SETTINGMIN");
                                FoboApplication.instance.removePreference(carId + "_FT_PRESSURE_SETTINGREC");
                                FoboApplication.instance.removePreference(carId + "_FT_PRESSURE_SETTINGMAX");
                                FoboApplication.instance.removePreference(carId + "_RT_PRESSURE_SETTINGMIN");
                                FoboApplication.instance.removePreference(carId + "_RT_PRESSURE_SETTINGREC");
                                FoboApplication.instance.removePreference(carId + "_RT_PRESSURE_SETTINGMAX");

                                FoboApplication.instance.removePreference(carId + "_OFFROAD_FT_PRESSURE_SETTINGMIN");
                                FoboApplication.instance.removePreference(carId + "_OFFROAD_FT_PRESSURE_SETTINGREC");
                                FoboApplication.instance.removePreference(carId + "_OFFROAD_FT_PRESSURE_SETTINGMAX");
                                FoboApplication.instance.removePreference(carId + "_OFFROAD_RT_PRESSURE_SETTINGMIN");
                                FoboApplication.instance.removePreference(carId + "_OFFROAD_RT_PRESSURE_SETTINGREC");
                                FoboApplication.instance.removePreference(carId + "_OFFROAD_RT_PRESSURE_SETTINGMAX");

                                // Mileage update, post, check and P2 migration keys, all tied to
                                // this carId.
                                FoboApplication.instance.removePreference(carId + "MILEAGE_UPDATE");
                                FoboApplication.instance.removePreference("post" + carId);
                                FoboApplication.instance.removePreference("check" + carId);
                                FoboApplication.instance.removePreference("FIRST_SYNC_MIGRATION_P2" + carId);


                                FoboApplication.instance.removePreference("IS_ZERO_ALERT" + carId);
                                // InCar.deleteImage runs only for a non-null, non-empty image
                                // name.
                                if (car.getImage() != null && !car.getImage().equals(""))
                                    InCar.deleteImage(car.getImage());

                                // A second pass over the car's sensors, taking the stored ids from
                                // the map values and the spare-tire list instead of resolving them
                                // through Sensor.getInstance, so ids whose record was missing in
                                // the first pass are still passed to the same removal calls;
                                // stList gathers them.
                                final List<String> stList = new ArrayList<>();
                                if (!car.getSensors().isEmpty())
                                    for (String sText : car.getSensors().values()) {
                                        Sensor.deleteSensor(sText);
                                        CacheMemoryHelper.removeSensorLocal(sText);
                                        CacheMemoryHelper.removeSensorRecords(sText);
                                        stList.add(sText);

                                        SensorAlertManager.removeAlert(sText);
                                    }
                                if (!car.getSpareTires().isEmpty()) {
                                    for (String sText : car.getSpareTires()) {
                                        Sensor.deleteSensor(sText);
                                        CacheMemoryHelper.removeSensorLocal(sText);
                                        CacheMemoryHelper.removeSensorRecords(sText);
                                        stList.add(sText);

                                        SensorAlertManager.removeAlert(sText);
                                    }
                                }
                                // BleUtils drops the sensors and the unit's BDA, and scanning
                                // restarts before the InCar record and its caches are removed.
                                BleUtils.updateSensors(stList, false);
                                BleUtils.updateInCar(car.getBda(), false);
                                BleUtils.startScan();
                                InCar.deleteInCar(carId);
                                CacheMemoryHelper.removeInCarLocal(carId);
                                CacheMemoryHelper.removeInCarRecords(carId);
                                // Set before the timer is cancelled; any onFinish running after
                                // this point stays silent.
                                releaseCompleted = true;
                                if (isTimer) {
                                    releaseTimer.cancel();
                                }
                                // When this was the last vehicle, the list helper and
                                // MultiTireHelper are reset and AlertUtils is stopped.
                                if (InCar.listby().isEmpty()) {
                                    ListRefreshHelper.clear();
                                    MultiTireHelper.reset();
                                    AlertUtils.stop();
                                }

                                // Same widget update as releaseVehicle's success path, keyed by
                                // the same WIDGET_INCAR_ID check.
                                if (FoboApplication.instance.getStringPreference("WIDGET_INCAR_ID", "").equals(carId)) {
                                    FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            FoboApplication.instance.putBooleanPreference("WIDGET_INCAR_RELEASE", true);
                                            ChangeVehicleWidgetActivity.appWidgetManager = AppWidgetManager
                                                    .getInstance(FoboApplication.instance.getCurrentActivity());

                                            TireWidgetProvider.updateAppWidget(FoboApplication.instance.getCurrentActivity(),
                                                    ChangeVehicleWidgetActivity.appWidgetManager, TireWidgetProvider.widgetId);

                                            Intent newIntent = new Intent();
                                            newIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                                            newIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                                                    new int[]{TireWidgetProvider.widgetId});
                                            newIntent.putExtra("EXIT", false);
                                            FoboApplication.instance.getCurrentActivity().setResult(Activity.RESULT_OK, newIntent);
                                        }
                                    });
                                }
                                DialogManager.dismissLoadingDialog();
                                BleUtils.startScan();
                                // The toast confirms the release; vehicle and full syncs then
                                // follow.
                                ToastHelper.showToast(context,
                                        FoboApplication.instance.getString(R.string.toast_make_text_released),
                                        false
                                );
                                DocumentHelper.syncVehicles("");
                                DocumentHelper.syncAll();
                            }
                        });
                    } else {
                        if (isTimer) {
                            releaseTimer.cancel();
                        }
                        DialogManager.dismissLoadingDialog();
                        DialogManager.showInfoWarningDialog(context
                                , context.getString(R.string.sensor_no_internet)
                                , context.getString(R.string.delete_no_internet), null);
                        BleUtils.startScan();
                    }
                }
            });
        }


        /**
         * Downloads img with Picasso, saves it as a PNG named after the URL's file name, stores
         * that name under PROFILE_IMAGE + finalAirpair and shows the saved file. The placeholder
         * bg_car_tire2 shows while loading and on any failure.
         */
        private void loadProfileImage(final String finalAirpair, final String img) {
            Picasso.get().load(img).into(new Target() {
                @Override
                public void onPrepareLoad(Drawable drawable) {
                    ivImage.setImageResource(R.drawable.bg_car_tire2);
                }


                @Override
                public void onBitmapFailed(Exception e, Drawable drawable) {
                    Log.e("VehicleAdapter", "OnBitmapFailed Exception: " + e.getMessage());
                    ivImage.setImageResource(R.drawable.bg_car_tire2);

                }

                @Override
                public void onBitmapLoaded(Bitmap loadedImage, Picasso.LoadedFrom loadedFrom) {
                    try {
                        // Index 5 of the split: the two slashes after the scheme give an empty
                        // piece at index 1 and the host is index 2, so index 5 is the third path
                        // segment. Characters other than letters, digits and dots are stripped,
                        // e.g. new-pic.jpg becomes newpic.jpg. The name must contain a dot, or
                        // indexOf returns -1 and substring throws.
                        String urlFileName = img.split("/")[5];
                        String imgName = urlFileName.replaceAll("[^a-zA-Z0-9\\.]", "");

                        Log.e("DownloadImage", "New Image URL: " + img);
                        Log.e("DownloadImage", "New Image Name: " + imgName);
                        // Saved as base name plus .png whatever the URL's extension; bind compares
                        // this same base name with PROFILE_IMAGE to decide whether the cached file
                        // still matches the URL.
                        FileOutputStream outputStream = new FileOutputStream(new File
                                (FoboApplication.instance.getExternalFilesDir(null),
                                        imgName.substring(0, imgName.indexOf("."))
                                                + ".png"));
                        // PNG is lossless, so Bitmap.compress ignores the quality value 100.
                        loadedImage.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        outputStream.flush();
                        outputStream.close();
                        // The name is stored only after the file is written and closed, so an
                        // IOException earlier keeps the previous PROFILE_IMAGE value.
                        FoboApplication.instance.putStringPreference("PROFILE_IMAGE" + finalAirpair,
                                imgName.substring(0, imgName.indexOf(".")));

                        File file = new File(FoboApplication.instance.getExternalFilesDir(null),
                                FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + finalAirpair, "") + ".png");
                        // The shown bitmap is decoded from the saved file, the same way
                        // showCarImage loads it on later binds.
                        if (file.exists()) {
                            try {
                                android.graphics.Bitmap image = BitmapFactory.decodeStream(new FileInputStream(file));
                                ivImage.setImageBitmap(image);
                            } catch (FileNotFoundException e) {
                                ivImage.setImageResource(R.drawable.bg_car_tire2);
                                e.printStackTrace();
                            }
                        } else ivImage.setImageResource(R.drawable.bg_car_tire2);

                    } catch (IOException e) {
                        ivImage.setImageResource(R.drawable.bg_car_tire2);
                        e.printStackTrace();
                    }
                }
            });
        }


        /**
         * Opens VehicleSettingActivity for an existing car, with isNew false, from the current
         * activity, which must not be null here.
         */
        final void openSettings(String carId) {
            Intent intent = new Intent(FoboApplication.instance.getCurrentActivity(), VehicleSettingActivity.class);
            intent.putExtra("isNew", false);
            intent.putExtra("inCarId", carId);
            FoboApplication.instance.getCurrentActivity().startActivity(intent);
        }

        /**
         * A null or empty name shows the placeholder. Otherwise name.png is decoded from external
         * files, and a missing file leads to fetchProfileImage to download it again.
         */
        private void showCarImage(String airpair, String profileImage) {
            if (profileImage != null && !profileImage.equals("")) {
                File file = new File(FoboApplication.instance.getExternalFilesDir(null),
                        profileImage + ".png");
                if (file.exists()) {
                    try {
                        android.graphics.Bitmap image = BitmapFactory.decodeStream(new FileInputStream(file));
                        ivImage.setImageBitmap(image);
                    } catch (FileNotFoundException e) {
                        ivImage.setImageResource(R.drawable.bg_car_tire2);
                        e.printStackTrace();
                    }
                } else fetchProfileImage(airpair);
            } else ivImage.setImageResource(R.drawable.bg_car_tire2);
        }

        /**
         * Works only when connected: the file named by PROFILE_IMAGE is deleted, then the URL
         * under PROFILE_IMAGE_URL is downloaded, or the placeholder shown when none is stored.
         * Offline, nothing changes and the image view keeps what it showed before.
         */
        private void fetchProfileImage(final String airpair) {
            PermissionHelper.checkConnection(FoboApplication.instance.getCurrentActivity(), new PermissionHelper.ConnectionListener() {
                @Override
                public void onResult(boolean isConnected) {
                    if (isConnected) {
                        String url = FoboApplication.instance.getStringPreference("PROFILE_IMAGE_URL" + airpair, "");
                        String profileImage = FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + airpair, "");

                        File file = new File(FoboApplication.instance.getExternalFilesDir(null),
                                profileImage + ".png");
                        if (file.exists()) file.delete();

                        // Deleting first means a failed download leaves no stale file for
                        // showCarImage to load.
                        if (!url.equals("")) loadProfileImage(airpair, url);
                        else ivImage.setImageResource(R.drawable.bg_car_tire2);
                    }
                }
            });
        }

        /**
         * Fills one row and installs its listeners, in order: labels and mileage, profile image,
         * share icon, zero-alert preference, a status icon from up to four tire positions, the
         * battery icon, then the short- and long-press handlers.
         */
        public void bind(InCar inCar, CarClickListener carClickListener) {
            String airPairId = inCar.getAirpair();
            String carName = inCar.getName();
            inCar.getImage();
            String mileage = formatMileage(inCar.getCurrentMileage());

            tagNameLabel.setText(carName);
            tagAirPairLabel.setText(airPairId);
            // The label is first shown with the mileage; the preference check below has the final
            // say.
            tagMileageLabel.setVisibility(View.VISIBLE);
            tagMileageLabel.setText(FoboApplication
                    .instance.getString(R.string.in_car_unit_mileage) + ": " + mileage);

            // Mileage stays visible only when MILEAGE_CHECKING is true; the preference defaults to
            // false, so it is hidden until set.
            if (FoboApplication.instance.getBooleanPreference("MILEAGE_CHECKING", false)) {
                tagMileageLabel.setVisibility(View.VISIBLE);
                tagMileageLabel.setText(FoboApplication
                        .instance.getString(R.string.in_car_unit_mileage) + ": " + mileage);
            } else {
                tagMileageLabel.setVisibility(View.GONE);
            }

            // With a profile URL stored, a missing saved name means a download; otherwise the name
            // derived from the URL, as in loadProfileImage, must equal the saved name to use the
            // cached file. Example: a URL ending in new-pic.jpg yields newpic, which differs from
            // a saved oldpic, so fetchProfileImage runs. Without a URL the placeholder is shown.
            if (!FoboApplication.instance.getStringPreference("PROFILE_IMAGE_URL" + airPairId, "").equals("")) {
                String profileImage = FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + airPairId, "");
                if (profileImage.equals(""))
                    fetchProfileImage(airPairId);
                else {
                    String proUrl = FoboApplication.instance.getStringPreference("PROFILE_IMAGE_URL" + airPairId, "");
                    // Same split as loadProfileImage: fewer than six slash-separated pieces throws
                    // ArrayIndexOutOfBoundsException, and a name without a dot makes substring
                    // throw.
                    String urlFileName = proUrl.split("/")[5];
                    String imgName = urlFileName.replaceAll("[^a-zA-Z0-9\\.]", "");

                    String str = imgName.substring(0, imgName.indexOf("."));
                    if (str.equals(profileImage)) showCarImage(airPairId, profileImage);
                    else fetchProfileImage(airPairId);
                }
            } else showCarImage(airPairId, "");

            // INVISIBLE rather than GONE keeps the icon's space in the row layout.
            if (inCar.isSharee()) ivShare.setVisibility(View.VISIBLE);
            else ivShare.setVisibility(View.INVISIBLE);

            // Mirrors the car's zero-alert flag into IS_ZERO_ALERT + airpair id, the key both
            // release paths remove.
            if (Boolean.valueOf(inCar.isGetZeroAlert()) != null)
                FoboApplication.instance.putBooleanPreference("IS_ZERO_ALERT" + airPairId, inCar.isGetZeroAlert());
            else FoboApplication.instance.putBooleanPreference("IS_ZERO_ALERT" + airPairId, true);

            boolean warning = false;
            boolean danger = false;

            // Checks tire positions 1 to 4 by label. A listed sensor last seen more than 3 whole
            // minutes ago, or missing from Sensor storage, sets warning. Alert types 4 and 9 never
            // count as danger, type 0 counts only when the car's zero alert is on, and any other
            // type sets danger and ends the loop.
            if (inCar.getSensors() != null && inCar.getSensors().size() > 0) {
                for (int i = 1; i <= 4; i++) {
                    if (inCar.getSensors().containsKey(Sensor.getTirePositionLabel(i))) {
                        Sensor s = Sensor.getInstance(inCar.getSensors()
                                .get(Sensor.getTirePositionLabel(i)));
                        if (s != null && s.getBda() != null) {
                            long time = s.getLastSeenTimestamp();
                            Date date = new Date();
                            // Now in milliseconds divided by 1000 minus the stored timestamp, then
                            // whole minutes by integer division. Example: 239 s gives 3, not above
                            // 3, so no warning; 240 s gives 4 and sets warning.
                            long checkTime = (date.getTime() / 1000 - time) / 60;
                            if (checkTime > 3) warning = true;
                            // The staleness check has already run, so a stale sensor with a
                            // skipped alert type still sets warning.
                            if (s.getAlertType() == 4) continue;
                            if (s.getAlertType() == 0) {
                                if (!inCar.isGetZeroAlert()) continue;
                            } else if (s.getAlertType() == 9) continue;
                            danger = true;
                            break;
                        } else warning = true;
                    }
                }
            }

            // danger outranks warning; only when neither is set does status_ok show.
            if (danger) status.setImageResource(R.drawable.status_danger);
            else if (warning) status.setImageResource(R.drawable.status_gok);
            else status.setImageResource(R.drawable.status_ok);

            // 0 means unknown, 3000 and above full, 2501 to 2999 warn, and anything else, 2500 and
            // negatives included, empty. Example: 2750 shows batt_warn, 2500 shows batt_empty.
            if (inCar.getBattery() == 0)
                batteryStatus.setImageResource(R.drawable.batt_unknown);
            else if (inCar.getBattery() >= 3000)
                batteryStatus.setImageResource(R.drawable.batt_full);
            else if (inCar.getBattery() > 2500 && inCar.getBattery() < 3000)
                batteryStatus.setImageResource(R.drawable.batt_warn);
            else
                batteryStatus.setImageResource(R.drawable.batt_empty);


            // airPairId and carName are captured at bind time, so a tap reports the car this row
            // showed at its last bind.
            rlCarItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (carClickListener != null) {
                        carClickListener.onCarClick(airPairId, carName);
                    }
                }
            });

            rlCarItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    boolean isSharee = inCar.isSharee();
                    // The options dialog gets the airpair id, name and sharee flag; its delete and
                    // settings callbacks receive the car id to act on.
                    DialogManager.showVehicleOptions(context, airPairId, carName, isSharee, new VehicleOptionsDialog.OptionListener() {
                        @Override
                        public void onDelete(final String carId, final boolean isSharee) {
                            if (FoboApplication.instance.getCurrentActivity() != null) {
                                FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DialogManager.dismissOptionsDialog();
                                        DialogManager.showLoadingDialog(context,
                                                context.getString(R.string.dialog_loading),
                                                context.getString(R.string.please_wait));
                                        // A null or empty id skips the connection check: the
                                        // loading dialog closes and delete_no_internet is shown.
                                        // Otherwise syncThenApply closes the loading dialog after
                                        // the check.
                                        if (carId != null && !carId.equals("")) {
                                            syncThenApply(true, carId, isSharee, carName);
                                        } else {
                                            DialogManager.dismissLoadingDialog();
                                            DialogManager.showInfoWarningDialog(context
                                                    , context.getString(R.string.sensor_no_internet)
                                                    , context.getString(R.string.delete_no_internet), null);
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onSettings(final String car_ID) {
                            if (FoboApplication.instance.getCurrentActivity() != null) {
                                FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DialogManager.dismissOptionsDialog();
                                        DialogManager.showLoadingDialog(context,
                                                context.getString(R.string.dialog_loading),
                                                context.getString(R.string.please_wait));

                                        // Empty id: setting_vehicle_failed_msg is shown with a
                                        // listener that closes it, and nothing more happens.
                                        if (car_ID == null || car_ID.equals("")) {
                                            DialogManager.dismissLoadingDialog();
                                            String msg = context.getString(R.string.setting_vehicle_failed_msg);
                                            DialogManager.showInfoWarningDialog(context
                                                    , context.getString(R.string.sensor_no_internet)
                                                    , msg, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            DialogManager.dismissInfoWarningDialog();
                                                        }
                                                    });
                                            return;
                                        }
                                        // SettingsNavigator.prepare runs with the current activity
                                        // before the connection check; openSettings follows only
                                        // if connected.
                                        SettingsNavigator.prepare(FoboApplication.instance.getCurrentActivity());
                                        syncThenApply(false, car_ID, false, "");
                                    }
                                });
                            }
                        }
                    });
                    // Returning true consumes the long press, so the row's click listener
                    // does not fire when the touch ends.
                    return true;
                }
            });
        }

        /**
         * Up to 999, negatives included, the raw value is shown with metre(s) and no conversion.
         * From 1000 on, PressureFormatter.toKilometres converts it before formatting.
         */
        public String formatMileage(long mileage) {
            // Grouping with exactly one decimal in the default locale's symbols, e.g. 1234.56
            // prints as 1,234.6 in an English locale.
            DecimalFormat df = new DecimalFormat("#,###,##0.0");
            if (mileage <= 999)
                return mileage + " metre(s)";
            else
                return df.format(PressureFormatter.toKilometres(mileage)) + " kilometre(s)";
        }
    }
}
