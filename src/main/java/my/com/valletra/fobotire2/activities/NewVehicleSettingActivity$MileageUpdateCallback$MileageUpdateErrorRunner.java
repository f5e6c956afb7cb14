package my.com.valletra.fobotire2.activities;

import helpers.DialogUtils;

import my.com.valletra.fobotire2.FoboApplication;

/**
 * Error dialog for a failed mileage update. It is shown on whichever activity is current, not
 * necessarily the one that started the update.
 */
class NewVehicleSettingActivity$MileageUpdateCallback$MileageUpdateErrorRunner
  implements Runnable
{
  final NewVehicleSettingActivity$MileageUpdateCallback callback;
  
  NewVehicleSettingActivity$MileageUpdateCallback$MileageUpdateErrorRunner(NewVehicleSettingActivity$MileageUpdateCallback paramMileageUpdateCallback)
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
