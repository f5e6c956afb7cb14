package my.com.valletra.fobotire2.activities;

import helpers.DialogUtils;
import helpers.BluetoothHelper;
import helpers.ActivityUtils;

import my.com.valletra.fobotire2.FoboApplication;

/**
 * Runs on onCancel of the mileage update to close the loading dialog, disconnect Bluetooth, clear
 * the session and log out. The current activity must be a FoboBaseActivity.
 */
class NewVehicleSettingActivity$MileageUpdateCallback$MileageSessionRefreshRunner
  implements Runnable
{
  final NewVehicleSettingActivity$MileageUpdateCallback callback;
  
  NewVehicleSettingActivity$MileageUpdateCallback$MileageSessionRefreshRunner(NewVehicleSettingActivity$MileageUpdateCallback paramMileageUpdateCallback)
  {
    callback = paramMileageUpdateCallback;
  }
  
  @Override
  public void run()
  {
    DialogUtils.dismissLoadingDialog();
    BluetoothHelper.disconnect();
    ActivityUtils.clearSession();
    ((FoboBaseActivity)FoboApplication.instance.getCurrentActivity()).logout();
  }
}
