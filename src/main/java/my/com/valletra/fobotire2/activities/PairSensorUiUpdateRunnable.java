/*
 * After a failed install, it closes the loading dialog and calls the activity's
 * installSpareTireSensor with the details the failure reported. The car id, sensor id, pressures,
 * tire name and payload come from the click listener at the head of the chain. Only the id
 * argument differs between the two branches.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DialogManager;

class PairSensorUiUpdateRunnable implements Runnable {
    private final PairSensorSensorCallback sensorCallback;
    /**
     * These hold the failure's values unchanged. fallbackId is used only when spareId is missing.
     */
    private final String spareId, bda, sensorName, secretKey, pairCode, fallbackId;

    PairSensorUiUpdateRunnable(PairSensorSensorCallback sensorCallback, String spareId, String bda, String sensorName, String secretKey, String pairCode, String fallbackId) {
        this.sensorCallback = sensorCallback;
        this.spareId = spareId;
        this.bda = bda;
        this.sensorName = sensorName;
        this.secretKey = secretKey;
        this.pairCode = pairCode;
        this.fallbackId = fallbackId;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();

        // A non-empty spareId is passed on; a null or empty spareId falls back to fallbackId. The
        // null test comes first so equals is never called on null. The pressures go in the order
        // min, rec, max, which differs from the max, min, rec order of the listener's fields.
        if (spareId != null && !spareId.equals(""))
            sensorCallback.requestRunnable.dialogRunnable.dialogListener.activity.installSpareTireSensor(
                    true,
                    sensorCallback.requestRunnable.dialogRunnable.dialogListener.inCarId,
                    sensorCallback.requestRunnable.dialogRunnable.dialogListener.sensorId,
                    sensorCallback.requestRunnable.dialogRunnable.dialogListener.minPressure,
                    sensorCallback.requestRunnable.dialogRunnable.dialogListener.recPressure,
                    sensorCallback.requestRunnable.dialogRunnable.dialogListener.maxPressure,
                    sensorCallback.requestRunnable.dialogRunnable.dialogListener.tireName,
                    bda,
                    sensorName,
                    spareId,
                    sensorCallback.requestRunnable.dialogRunnable.dialogListener.payload,
                    secretKey,
                    pairCode
            );
        else
            sensorCallback.requestRunnable.dialogRunnable.dialogListener.activity.installSpareTireSensor(
                    true,
                    sensorCallback.requestRunnable.dialogRunnable.dialogListener.inCarId,
                    sensorCallback.requestRunnable.dialogRunnable.dialogListener.sensorId,
                    sensorCallback.requestRunnable.dialogRunnable.dialogListener.minPressure,
                    sensorCallback.requestRunnable.dialogRunnable.dialogListener.recPressure,
                    sensorCallback.requestRunnable.dialogRunnable.dialogListener.maxPressure,
                    sensorCallback.requestRunnable.dialogRunnable.dialogListener.tireName,
                    bda,
                    sensorName,
                    fallbackId,
                    sensorCallback.requestRunnable.dialogRunnable.dialogListener.payload,
                    secretKey,
                    pairCode
            );
    }
}
