package my.com.valletra.fobotire2.activities;

import helpers.DialogUtils;

import my.com.valletra.fobotire2.FoboApplication;

/**
 * Shows the same title and message as the error runner. Only the log line tells the no-connection
 * case apart.
 */
class NewVehicleSettingActivity$MileageUpdateCallback$MileageNoInternetRunner
  implements Runnable
{
  final NewVehicleSettingActivity$MileageUpdateCallback callback;
  
  NewVehicleSettingActivity$MileageUpdateCallback$MileageNoInternetRunner(NewVehicleSettingActivity$MileageUpdateCallback paramMileageUpdateCallback)
  {
    callback = paramMileageUpdateCallback;
  }
  
  @Override
  public void run()
  {
    DialogUtils.dismissLoadingDialog();
    DialogUtils.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), callback.activity.getString(2131886293), callback.activity.getString(2131886435), null);
  }
}
