package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.d.SensorApi;
import my.com.valletra.fobotire2.d.SensorStore;

/**
 * Background result of a car update, with no UI. A message triggers a pending sync. An error or no
 * connection stores the car as pending.
 */
class ServerCallbackAdapter implements SensorApi.ConnectionListener {
    final FrontRearSensorRegistrar registrar;

    ServerCallbackAdapter(FrontRearSensorRegistrar registrar) {
        this.registrar = registrar;
    }

    @Override
    public void onMessage(String message) {
        SensorApi.syncPending();
    }

    @Override
    public void onError(String message) {
        SensorStore.savePendingInCar(registrar.sensorSyncListener.inCar);
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onNoInternetConnection() {
        SensorStore.savePendingInCar(registrar.sensorSyncListener.inCar);
    }
}
