package my.com.valletra.fobotire2.activities;

import helpers.SensorApi;

import android.util.Log;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.models.InCar;

/**
 * Result of a mileage update. It holds the car and value so the success runner can apply them
 * locally.
 */
class NewVehicleSettingActivity$MileageUpdateCallback
  implements SensorApi.MileageCallback
{
  final NewVehicleSettingActivity activity;
  final InCar car;
  final int mileage;
  
  NewVehicleSettingActivity$MileageUpdateCallback(NewVehicleSettingActivity paramNewVehicleSettingActivity, InCar paramInCar, int paramInt)
  {
    activity = paramNewVehicleSettingActivity;
    car = paramInCar;
    mileage = paramInt;
  }
  
  @Override
  public void onCancel()
  {
    // onCancel leads to logout, and is skipped when no activity is current.
    if (FoboApplication.instance.getCurrentActivity() != null) {
      FoboApplication.instance.getCurrentActivity().runOnUiThread(new NewVehicleSettingActivity$MileageUpdateCallback$MileageSessionRefreshRunner(this));
    }
  }
  
  @Override
  public void onError(String paramString)
  {
    // The dialog is posted while the log line is written at once, so the log may appear before the
    // dialog does.
    activity.runOnUiThread(new NewVehicleSettingActivity$MileageUpdateCallback$MileageUpdateErrorRunner(this));
    Log.e("NewVehicleSettingAct", "onError: current mileage failed to update - " + paramString);
  }
  
  @Override
  public void onNoInternetConnection()
  {
    Log.e("NewVehicleSettingAct", "onNoInternetConnection: current mileage failed to update");
    activity.runOnUiThread(new NewVehicleSettingActivity$MileageUpdateCallback$MileageNoInternetRunner(this));
  }
  
  @Override
  public void onSuccess()
  {
    // All visible work happens in the posted runner, none on the calling thread.
    activity.runOnUiThread(new NewVehicleSettingActivity$MileageUpdateCallback$MileageUpdateSuccessRunner(this));
  }
}
