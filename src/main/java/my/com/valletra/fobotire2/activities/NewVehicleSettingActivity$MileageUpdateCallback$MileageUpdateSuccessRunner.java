package my.com.valletra.fobotire2.activities;

import app.document.ToastHelper;
import helpers.DialogUtils;
import helpers.SensorApi;

import android.util.Log;

import java.util.Date;

import my.com.valletra.fobotire2.FoboApplication;

/**
 * Runs on a successful mileage update.
 */
class NewVehicleSettingActivity$MileageUpdateCallback$MileageUpdateSuccessRunner
  implements Runnable
{
  final NewVehicleSettingActivity$MileageUpdateCallback callback;
  
  NewVehicleSettingActivity$MileageUpdateCallback$MileageUpdateSuccessRunner(NewVehicleSettingActivity$MileageUpdateCallback paramMileageUpdateCallback)
  {
    callback = paramMileageUpdateCallback;
  }
  
  @Override
  public void run()
  {
    DialogUtils.dismissLoadingDialog();
    Log.e("NewVehicleSettingAct", "onSuccess: current mileage updated");
    DialogUtils.dismissLoadingDialog();
    ToastHelper.showToast(FoboApplication.instance.getApplicationContext(), callback.activity.getString(2131886437), false);
    // Updates the local car model and the text from the confirmed value rather than from the
    // reloaded list.
    callback.car.setCurrentMileage(callback.mileage);
    SensorApi.getInCarList(null);
    // Stores the time in whole seconds under the car id plus MILEAGE_UPDATE. For example, 1234567
    // ms is stored as "1234".
    FoboApplication.instance.putStringPreference(callback.activity.inCarId + "MILEAGE_UPDATE", String.valueOf(new Date().getTime() / 1000L));
    callback.activity.currentMileageText.setText(callback.activity.formatDistance(callback.mileage));
  }
}
