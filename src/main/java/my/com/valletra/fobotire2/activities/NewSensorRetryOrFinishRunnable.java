/*
 * Finishes the UI side of one sensor install after its car save. It updates the cache, the BLE
 * flag and the tyre views, then picks the next screen from the state of the click listener that
 * started the install. A replacement shows the replaced dialog. A sequence with positions left
 * opens the install dialog for the next step, with the sensor added to the map. Any other case
 * shows the install-complete dialog.
 */
package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.R;
import app.document.BleUtils;
import app.document.CacheMemoryHelper;
import app.document.DialogManager;

import app.pager.MainTyresFragment;

import android.content.Context;

/**
 * Runs on the UI thread when the in-car save is done or reports an error. It caches the car, marks
 * the sensor registered and refreshes the tyre views before picking a dialog or the next step.
 */
class NewSensorRetryOrFinishRunnable implements Runnable {
    /**
     * The save listener that supplies inCar and sensor; its outer chain leads back to the click
     * listener.
     */
    final NewSensorInCarSaveListener outer;

    NewSensorRetryOrFinishRunnable(NewSensorInCarSaveListener outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        CacheMemoryHelper.storeInCar(outer.inCar);
        BleUtils.updateSensor(outer.sensor.getBda(), true);
        MainTyresFragment.refreshSensors(false);
        MainTyresFragment.updateSensorViews(outer.sensor);
        // Goes five links back to the click listener that started this install, which holds the
        // mode, step and sensor map.
        NewSensorInstallClickListener listener = outer.outer.outer.outer.outer;
        if (listener.isNew) {
            Context context = listener.activity;
            DialogManager.showInfoWarningDialog(context, context.getString(R.string.replaced),
                    outer.outer.outer.outer.outer.activity.getString(R.string.replaced_msg),
                    new RetryOrFinishSingleClickListener(this));
        } else {
            if (listener.isSequence) {
                // Example: at step 2 the sensor is put under key 2 and the dialog opens for step
                // 3. At step 4 the flow falls through to install complete.
                int step = listener.step;
                // Continue with the next of the four tyre positions
                if (step < 4) {
                    // The sensor is stored under the current step, so the next step screen gets it
                    // in the same map.
                    listener.sensors.put(step, outer.sensor);
                    NewSensorInstallClickListener next = outer.outer.outer.outer.outer;
                    // Passes isSequence on so the next dialog continues the same run. Returning
                    // here skips the completion dialog.
                    next.activity.showInstallSensorDialog(next.step + 1, next.sensors, false, false, null, null, null, null, null, next.isSequence);
                    return;
                }
            }
            Context context = listener.activity;
            DialogManager.showInfoWarningDialog(context, context.getString(R.string.install_complete),
                    outer.outer.outer.outer.outer.activity.getString(R.string.install_complete_msg),
                    new RetryOrFinishAllClickListener(this));
        }
    }
}
