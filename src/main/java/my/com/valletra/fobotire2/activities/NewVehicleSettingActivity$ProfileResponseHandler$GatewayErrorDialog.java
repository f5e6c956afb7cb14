package my.com.valletra.fobotire2.activities;

import helpers.DialogUtils;

/**
 * Handles a 502 result. Unlike the 400 and 500 results, it shows a warning dialog instead of
 * reopening the image confirm dialog.
 */
class NewVehicleSettingActivity$ProfileResponseHandler$GatewayErrorDialog
  implements Runnable
{
  final NewVehicleSettingActivity$ProfileResponseHandler handler;
  
  NewVehicleSettingActivity$ProfileResponseHandler$GatewayErrorDialog(NewVehicleSettingActivity$ProfileResponseHandler paramProfileResponseHandler)
  {
    handler = paramProfileResponseHandler;
  }
  
  @Override
  public void run()
  {
    DialogUtils.dismissLoadingDialog();
    DialogUtils.showInfoWarningDialog(handler.activity, handler.activity.getString(2131886293), handler.activity.getString(2131886340), new NewVehicleSettingActivity$ProfileResponseHandler$GatewayErrorDialog$DismissListener(this));
  }
}
