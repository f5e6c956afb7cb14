package my.com.valletra.fobotire2.activities;

import helpers.BluetoothHelper;
import helpers.ActivityUtils;

import my.com.valletra.fobotire2.FoboApplication;

/**
 * Runs when the sharee removal reports onCancel. The current activity must be a FoboBaseActivity,
 * or the logout cast throws.
 */
class NewVehicleSettingActivity$RemoveSharerConfirmListener$RemoveSharerClickListener$SharerRemovalCallback$ReloadActivityRunner
  implements Runnable
{
  final NewVehicleSettingActivity$RemoveSharerConfirmListener$RemoveSharerClickListener$SharerRemovalCallback callback;
  
  NewVehicleSettingActivity$RemoveSharerConfirmListener$RemoveSharerClickListener$SharerRemovalCallback$ReloadActivityRunner(NewVehicleSettingActivity$RemoveSharerConfirmListener$RemoveSharerClickListener$SharerRemovalCallback paramSharerRemovalCallback)
  {
    callback = paramSharerRemovalCallback;
  }
  
  @Override
  public void run()
  {
    // Bluetooth is disconnected and the session cleared before logout.
    BluetoothHelper.disconnect();
    ActivityUtils.clearSession();
    ((FoboBaseActivity)FoboApplication.instance.getCurrentActivity()).logout();
  }
}
