package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

/**
 * Cancel button of the remove-sharee dialog. onClick takes no action, so nothing is sent or
 * changed.
 */
class NewVehicleSettingActivity$RemoveSharerConfirmListener$CancelClickListener
  implements DialogInterface.OnClickListener
{
  final NewVehicleSettingActivity$RemoveSharerConfirmListener listener;
  
  NewVehicleSettingActivity$RemoveSharerConfirmListener$CancelClickListener(NewVehicleSettingActivity$RemoveSharerConfirmListener paramRemoveSharerConfirmListener)
  {
    listener = paramRemoveSharerConfirmListener;
  }
  
  @Override
  public void onClick(DialogInterface paramDialogInterface, int paramInt) {}
}
