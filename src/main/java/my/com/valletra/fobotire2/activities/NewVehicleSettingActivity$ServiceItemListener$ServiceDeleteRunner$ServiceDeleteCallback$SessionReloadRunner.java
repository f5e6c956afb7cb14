package my.com.valletra.fobotire2.activities;

import helpers.DialogUtils;
import helpers.BluetoothHelper;
import helpers.ActivityUtils;

import my.com.valletra.fobotire2.FoboApplication;

/**
 * Runs on onUnauthorized from updateService to close the loading dialog, disconnect Bluetooth,
 * clear the session and log out. The current activity must be a FoboBaseActivity.
 */
class NewVehicleSettingActivity$ServiceItemListener$ServiceDeleteRunner$ServiceDeleteCallback$SessionReloadRunner
  implements Runnable
{
  final NewVehicleSettingActivity$ServiceItemListener$ServiceDeleteRunner$ServiceDeleteCallback callback;
  
  NewVehicleSettingActivity$ServiceItemListener$ServiceDeleteRunner$ServiceDeleteCallback$SessionReloadRunner(NewVehicleSettingActivity$ServiceItemListener$ServiceDeleteRunner$ServiceDeleteCallback paramServiceDeleteCallback)
  {
    callback = paramServiceDeleteCallback;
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
