package my.com.valletra.fobotire2.activities;

import helpers.SensorApi;

import android.content.DialogInterface;

/**
 * Confirm button of the remove-sharee dialog.
 */
class NewVehicleSettingActivity$RemoveSharerConfirmListener$RemoveSharerClickListener
  implements DialogInterface.OnClickListener
{
  final NewVehicleSettingActivity$RemoveSharerConfirmListener listener;
  
  NewVehicleSettingActivity$RemoveSharerConfirmListener$RemoveSharerClickListener(NewVehicleSettingActivity$RemoveSharerConfirmListener paramRemoveSharerConfirmListener)
  {
    listener = paramRemoveSharerConfirmListener;
  }
  
  @Override
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    // Sends saveShare with false for this share id and sharee. The list and view change only in
    // onDataLoaded.
    SensorApi.saveShare(listener.shareId, listener.sharee, false, new NewVehicleSettingActivity$RemoveSharerConfirmListener$RemoveSharerClickListener$SharerRemovalCallback(this));
  }
}
