package my.com.valletra.fobotire2.activities;

import helpers.DialogUtils;
import helpers.BluetoothHelper;
import helpers.ActivityUtils;

import my.com.valletra.fobotire2.FoboApplication;

/**
 * Runs on onUnauthorized from deleteService to close the loading dialog, disconnect Bluetooth,
 * clear the session and log out. The current activity must be a FoboBaseActivity.
 */
class NewVehicleSettingActivity$ServiceItemListener$ServiceEditRunner$ServiceEditCallback$ServiceEditSessionRunner
  implements Runnable
{
  final NewVehicleSettingActivity$ServiceItemListener$ServiceEditRunner$ServiceEditCallback callback;
  
  NewVehicleSettingActivity$ServiceItemListener$ServiceEditRunner$ServiceEditCallback$ServiceEditSessionRunner(NewVehicleSettingActivity$ServiceItemListener$ServiceEditRunner$ServiceEditCallback paramServiceEditCallback)
  {
    callback = paramServiceEditCallback;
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
