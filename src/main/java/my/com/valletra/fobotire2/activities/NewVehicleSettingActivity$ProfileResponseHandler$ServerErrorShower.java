package my.com.valletra.fobotire2.activities;

import helpers.DialogUtils;

/**
 * Handles a 500 result by closing the loading dialog and reopening the image confirm dialog with a
 * fixed string resource as its message.
 */
class NewVehicleSettingActivity$ProfileResponseHandler$ServerErrorShower
  implements Runnable
{
  final NewVehicleSettingActivity$ProfileResponseHandler handler;
  
  NewVehicleSettingActivity$ProfileResponseHandler$ServerErrorShower(NewVehicleSettingActivity$ProfileResponseHandler paramProfileResponseHandler)
  {
    handler = paramProfileResponseHandler;
  }
  
  @Override
  public void run()
  {
    DialogUtils.dismissLoadingDialog();
    handler.activity.showImageConfirmDialog(handler.imageTitle, handler.activity.getString(2131887216), handler.imageName);
  }
}
