/*
 * Handles location provider changes for a signed-in user by reading whether the network and GPS
 * providers are enabled. With both off, it clears FoboBaseActivity.isLocationOn, stops pressure
 * location updates and mileage GPS when their preferences are set, stops BLE scanning and posts a
 * location notification. With either on, it cancels that notification, sets the flag, resumes
 * scanning if Bluetooth is on, recreates a LocationHelper for pressure tracking, and starts
 * mileage GPS when InCar.listby() is not empty. Exceptions are logged and reported through
 * CrashReporter with callbacks that do nothing.
 */
package my.com.valletra.fobotire2.broadcast;

import app.document.AlertUtils;
import app.document.BleUtils;
import app.document.CrashReporter;
import app.document.LocationHelper;
import app.document.MileageHelper;
import app.document.UserPrefs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Log;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.activities.FoboBaseActivity;
import my.com.valletra.fobotire2.models.InCar;

public class LocationBroadcastReceiver extends BroadcastReceiver {
    /**
     * This is where the system will call us back when location related events occur.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if((context == null) || (intent == null))
                return;

            if(!UserPrefs.isUserSignedIn())
                return;

            // matches takes a regular expression and must match the whole action; each dot in the
            // pattern matches any character.
            if((intent.getAction() == null) || (!intent.getAction().matches("android.location.PROVIDERS_CHANGED")))
                return;

            LocationManager locationManager =  (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            //getting network and GPS provider status
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // Each provider is queried separately; one enabled provider is enough for the else
            // branch.
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // Location counts as off only when both providers are disabled.
            if (!isNetworkEnabled && !isGPSEnabled) {
                //No location provider is enabled
                FoboBaseActivity.isLocationOn = false;
                // Updates are stopped only when the GAUGE_PRESSURE feature is on, and likewise
                // mileage GPS below only when MILEAGE_CHECKING is on.
                if (FoboApplication.instance.getBooleanPreference("GAUGE_PRESSURE", false)) {
                    LocationHelper.stopLocationUpdates();
                }

                if(FoboApplication.instance.getBooleanPreference("MILEAGE_CHECKING", false)) {
                    MileageHelper.stopGps();
                }

                BleUtils.stopScan();
                AlertUtils.createLocationNotification(context);
            } else {
                AlertUtils.cancelLocationNotification();
                FoboBaseActivity.isLocationOn = true;
                if (LocationHelper.isLocationEnabled(context) && BleUtils.isBluetoothEnabled()) {
                    BleUtils.startScan();
                }
                if (FoboApplication.instance.getBooleanPreference("GAUGE_PRESSURE", false)) {
                    if (LocationHelper.isLocationEnabled(context)) {
                        // Earlier updates are stopped before a new LocationHelper is built from
                        // the current activity, so that helper is the only one left.
                        LocationHelper.stopLocationUpdates();
                        new LocationHelper(FoboApplication.instance.getCurrentActivity());
                    }
                }

                if(FoboApplication.instance.getBooleanPreference("MILEAGE_CHECKING", false)) {
                    // Mileage GPS starts only when InCar.listby() returns at least one car.
                    if((LocationHelper.isLocationEnabled(context)) && (!InCar.listby().isEmpty())) {
                        MileageHelper.startGps(FoboApplication.instance);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("locationBroadcast", String.valueOf(e.getMessage()), e);
            // The report's outcome is ignored because all four callbacks are empty.
            CrashReporter.reportCrash(context, "onReceive", "locationBroadcastReceiver", e.getMessage(), new CrashReporter.CrashLogCallback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {

                }

                @Override
                public void onNoInternetConnection() {
                }

                @Override
                public void onNotAllowToSendInternalCrashLog() {
                }
            });
        }
    }
}
