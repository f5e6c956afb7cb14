/*
 * Finishes a sensor install on the device when the car document could not reach the server. It
 * caches the car, updates the sensor in the Bluetooth layer and refreshes the tyre views. It then
 * confirms a replacement, or moves a sequence on to the next tyre position, or shows the
 * install-complete dialog.
 */
package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.R;
import app.document.BleUtils;
import app.document.CacheMemoryHelper;
import app.document.DialogManager;

import app.pager.MainTyresFragment;

import android.content.Context;

class NewSensorOfflineRunnable implements Runnable {
    final NewSensorInCarSaveListener outer;

    NewSensorOfflineRunnable(NewSensorInCarSaveListener outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        // The car already holds the new sensor id and the increased version, so caching it keeps
        // the change on the device.
        CacheMemoryHelper.storeInCar(outer.inCar);
        BleUtils.updateSensor(outer.sensor.getBda(), true);
        MainTyresFragment.refreshSensors(false);
        MainTyresFragment.updateSensorViews(outer.sensor);
        // Five hops lead back to the click listener that started this attempt: the save listener,
        // the install listener, the version callback, the install runnable, then the click
        // listener.
        NewSensorInstallClickListener listener = outer.outer.outer.outer.outer;
        if (listener.isNew) {
            Context context = listener.activity;
            DialogManager.showInfoWarningDialog(context, context.getString(R.string.replaced),
                    outer.outer.outer.outer.outer.activity.getString(R.string.replaced_msg),
                    new NewSensorOfflineSingleClickListener(this));
        } else {
            if (listener.isSequence) {
                // In a sequence below step 4, the found sensor is stored under its step key and
                // the next step's dialog opens. For example, step 2 stores the sensor under key 2
                // and then shows step 3. From step 4 on, control falls through to the complete
                // dialog.
                int step = listener.step;
                // Continue with the next of the four tyre positions
                if (step < 4) {
                    listener.sensors.put(step, outer.sensor);
                    NewSensorInstallClickListener next = outer.outer.outer.outer.outer;
                    // The next step opens as a fresh install, not a replacement, with no error
                    // details.
                    next.activity.showInstallSensorDialog(next.step + 1, next.sensors, false, false, null, null, null, null, null, next.isSequence);
                    return;
                }
            }
            Context context = listener.activity;
            DialogManager.showInfoWarningDialog(context, context.getString(R.string.install_complete),
                    outer.outer.outer.outer.outer.activity.getString(R.string.install_complete_msg),
                    new NewSensorOfflineAllClickListener(this));
        }
    }
}
