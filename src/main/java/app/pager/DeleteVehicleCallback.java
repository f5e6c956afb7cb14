/*
 * Receives the outcome of DocumentHelper.releaseInCar for one vehicle. On success it wipes what is
 * stored locally for that vehicle: image files, per-vehicle preference keys, two per-vehicle
 * preference files, its sensors and spare tires, and its cache and repost entries. It then resets
 * the widget if the widget showed this vehicle, reports completion and refreshes the main
 * activity. The error and no-connection paths close the loading dialog, warn and stop the scan. An
 * unauthorized result logs the user out through MainRefreshRunnable. Fragment, vehicle, id and
 * cancelTimer all come from the DeleteConfirmCallback that created this object.
 */
package app.pager;

import app.document.BleUtils;
import app.document.CacheMemoryHelper;
import app.document.DialogManager;
import app.document.DocumentHelper;
import app.document.LocationHelper;
import app.document.MileageHelper;
import app.document.AlertUtils;

import android.content.Context;

import java.io.File;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.activities.FoboMainActivity;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;

class DeleteVehicleCallback implements DocumentHelper.ResultCallback {
    final DeleteConfirmCallback outer;
    DeleteVehicleCallback(DeleteConfirmCallback outer) { this.outer = outer; }
    @Override
    public void onError(String status) {
        // This path cancels the timer when cancelTimer is set, the same as the success path.
        if (outer.cancelTimer) {
            outer.fragment.timeoutTimer.cancel();
        }
        DialogManager.dismissLoadingDialog();
        // The status text sits on its own line above the generic error text.
        DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(),
                FoboApplication.instance.getString(R.string.dialog_alert_title),
                status + "\n" +  FoboApplication.instance.getString(R.string.general_go_wrong_text2),
                null
        );
        BleUtils.stopScan();
    }

    @Override
    public void onNoInternetConnection() {
        // This path leaves timeoutTimer alone, whatever cancelTimer holds.
        DialogManager.dismissLoadingDialog();
        DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(),
                FoboApplication.instance.getString(R.string.general_no_internet_text),
                FoboApplication.instance.getString(R.string.app_no_connection_response),
                null
        );
        BleUtils.stopScan();
    }
    @Override
    public void onUnauthorized() {
        // With no current activity the logout is skipped.
        if (FoboApplication.instance.getCurrentActivity() != null) {
            FoboApplication.instance.getCurrentActivity().runOnUiThread(new MainRefreshRunnable(this));
        }
    }

    @Override
    public void onSuccess() {
        // The key is the vehicle id followed by "_VEHICLE_IMAGE". An empty value means no image
        // name was stored, so no file is touched.
        String vehicleImg = FoboApplication.instance.getStringPreference(outer.vehicleId + "_VEHICLE_IMAGE", "");
        if (!vehicleImg.equals("")) {
            // The stored value is a base name. The file is "<name>.png" in the app's external
            // files directory.
            String imageFileName = vehicleImg + ".png";
            File imageFile = new File(FoboApplication.instance.getExternalFilesDir(null), imageFileName);
            // The file is deleted only if it still exists.
            if (imageFile.exists()) {
                imageFile.delete();
            }
        }

        // The key is removed whether or not a name was stored.
        FoboApplication.instance.removePreference(outer.vehicleId + "_VEHICLE_IMAGE");
        // The profile keys put the prefix before the id, unlike the vehicle image key. For id "42"
        // they are "PROFILE_IMAGE_URL42" and "PROFILE_IMAGE42".
        if (!FoboApplication.instance.getStringPreference("PROFILE_IMAGE_URL" + outer.vehicleId, "").equals("")) {
            FoboApplication.instance.removePreference("PROFILE_IMAGE_URL" + outer.vehicleId);
        }
        if (!FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + outer.vehicleId, "").equals("")) {
            // The profile image is stored as "<name>.png", like the vehicle image.
            File file = new File(FoboApplication.instance.getExternalFilesDir(null), FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + outer.vehicleId, "") + ".png");
            if (file.exists()) {
                file.delete();
            }
            FoboApplication.instance.removePreference("PROFILE_IMAGE" + outer.vehicleId);
        }

        // Twelve pressure keys are cleared in all: MIN, REC and MAX under "_FT" and "_RT", then
        // the same six with "_OFFROAD" in front. For id "42" the first key is
        // "42_FT_PRESSURE_SETTINGMIN".
        FoboApplication.instance.removePreference(outer.vehicleId +"_FT_PRESSURE_SETTINGMIN");
        FoboApplication.instance.removePreference(outer.vehicleId +"_FT_PRESSURE_SETTINGREC");
        FoboApplication.instance.removePreference(outer.vehicleId +"_FT_PRESSURE_SETTINGMAX");
        FoboApplication.instance.removePreference(outer.vehicleId +"_RT_PRESSURE_SETTINGMIN");
        FoboApplication.instance.removePreference(outer.vehicleId +"_RT_PRESSURE_SETTINGREC");
        FoboApplication.instance.removePreference(outer.vehicleId +"_RT_PRESSURE_SETTINGMAX");

        FoboApplication.instance.removePreference(outer.vehicleId +"_OFFROAD_FT_PRESSURE_SETTINGMIN");
        FoboApplication.instance.removePreference(outer.vehicleId +"_OFFROAD_FT_PRESSURE_SETTINGREC");
        FoboApplication.instance.removePreference(outer.vehicleId +"_OFFROAD_FT_PRESSURE_SETTINGMAX");
        FoboApplication.instance.removePreference(outer.vehicleId +"_OFFROAD_RT_PRESSURE_SETTINGMIN");
        FoboApplication.instance.removePreference(outer.vehicleId +"_OFFROAD_RT_PRESSURE_SETTINGREC");
        FoboApplication.instance.removePreference(outer.vehicleId +"_OFFROAD_RT_PRESSURE_SETTINGMAX");

        // "post"+id and "check"+id are preference files of their own, not keys of this one.
        FoboApplication.instance.removePreference(outer.vehicleId + "MILEAGE_UPDATE");
        // Both files are emptied with apply(), which writes in the background, but the files
        // themselves are not deleted.
        FoboApplication.instance.getSharedPreferences("post" + outer.vehicleId, Context.MODE_PRIVATE).edit().clear().apply();
        FoboApplication.instance.getSharedPreferences("check" + outer.vehicleId, Context.MODE_PRIVATE).edit().clear().apply();
        FoboApplication.instance.removePreference("FIRST_SYNC_MIGRATION_P2" + outer.vehicleId);
        FoboApplication.instance.removePreference("IS_ZERO_ALERT" + outer.vehicleId);

        // The image is deleted by name only when one is set; a null or empty value skips it.
        if (outer.vehicle.getImage() != null && !outer.vehicle.getImage().equals("")) {
            InCar.deleteImage(outer.vehicle.getImage());
        }

        // Remove every sensor and spare tire bound to this vehicle
        if (!outer.vehicle.getSensors().isEmpty()) {
            // Each sensor id, taken from the values of the sensors map, is removed in five places:
            // the stored sensor, the local and repost caches, BleUtils, and any notification keyed
            // by that id.
            for (String sensorId : outer.vehicle.getSensors().values()) {
                Sensor.deleteSensor(sensorId);
                CacheMemoryHelper.removeSensorLocal(sensorId);
                CacheMemoryHelper.removeSensorRepost(sensorId);
                BleUtils.updateSensor(sensorId, false);
                AlertUtils.removeNotification(sensorId);
            }
        }
        // Spare tires are a plain collection of ids and go through the same five removals.
        if (!outer.vehicle.getSpareTires().isEmpty()) {
            for (String sensorId : outer.vehicle.getSpareTires()) {
                Sensor.deleteSensor(sensorId);
                CacheMemoryHelper.removeSensorLocal(sensorId);
                CacheMemoryHelper.removeSensorRepost(sensorId);
                BleUtils.updateSensor(sensorId, false);
                AlertUtils.removeNotification(sensorId);
            }
        }
        // BleUtils is updated with the value of getBda() only after the sensors are gone.
        BleUtils.updateInCar(outer.vehicle.getBda(), false);

        // The vehicle record and its cache entries go last, after everything keyed by its sensors.
        InCar.deleteInCar(outer.vehicleId);
        CacheMemoryHelper.removeInCarLocal(outer.vehicleId);
        CacheMemoryHelper.removeInCarRepost(outer.vehicleId);
        // Set only on success; onError leaves it unchanged.
        outer.fragment.responseReceived = true;
        if (outer.cancelTimer) {
            outer.fragment.timeoutTimer.cancel();
        }
        // listby() is read after deleteInCar, so when this was the last vehicle the list is empty
        // and GPS and location updates stop.
        if (InCar.listby().isEmpty()) {
            MileageHelper.stopGps();
            LocationHelper.stopLocationUpdates();
        }
        // The widget is reset only when its stored vehicle id equals this id.
        if (FoboApplication.instance.getStringPreference("WIDGET_INCAR_ID", "").equals(outer.vehicleId)) {
            FoboApplication.instance.getCurrentActivity().runOnUiThread(new WidgetUpdateRunnable(this));
        }
        // The loading dialog closes and the scan stops before the completion dialog appears.
        DialogManager.dismissLoadingDialog();
        BleUtils.stopScan();
        DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(),
                FoboApplication.instance.getString(R.string.general_remove_sync_titlee),
                FoboApplication.instance.getString(R.string.general_remove_sync_done_text),
                null
        );
        // checkRepostData runs after the repost entries for this vehicle and its sensors are
        // removed.
        DocumentHelper.checkRepostData();
        // The refresh runs only when the fragment's activity is a FoboMainActivity; instanceof
        // already rules out null.
        if (outer.fragment.activity != null && outer.fragment.activity instanceof FoboMainActivity) {
            ((FoboMainActivity) outer.fragment.activity).refreshFromFragment(true);
        }
    }
}
