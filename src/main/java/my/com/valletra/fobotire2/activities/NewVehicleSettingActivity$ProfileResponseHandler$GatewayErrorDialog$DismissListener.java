package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

/**
 * This is the button listener of the gateway error warning dialog. Its onClick takes no action of
 * its own.
 */
class NewVehicleSettingActivity$ProfileResponseHandler$GatewayErrorDialog$DismissListener
  implements DialogInterface.OnClickListener
{
  final NewVehicleSettingActivity$ProfileResponseHandler$GatewayErrorDialog dialog;
  
  NewVehicleSettingActivity$ProfileResponseHandler$GatewayErrorDialog$DismissListener(NewVehicleSettingActivity$ProfileResponseHandler$GatewayErrorDialog paramGatewayErrorDialog)
  {
    dialog = paramGatewayErrorDialog;
  }
  
  @Override
  public void onClick(DialogInterface paramDialogInterface, int paramInt) {}
}
