package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

/**
 * Confirm button of the image dialog. onClick ignores the dialog and the button index and always
 * posts the upload.
 */
class NewVehicleSettingActivity$ConfirmClickListener
  implements DialogInterface.OnClickListener
{
  final NewVehicleSettingActivity activity;
  final String imagePath;
  final String imageName;
  
  NewVehicleSettingActivity$ConfirmClickListener(NewVehicleSettingActivity paramNewVehicleSettingActivity, String paramString1, String paramString2)
  {
    activity = paramNewVehicleSettingActivity;
    imagePath = paramString1;
    imageName = paramString2;
  }
  
  @Override
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    activity.runOnUiThread(new NewVehicleSettingActivity$ConfirmClickListener$ConfirmedActionRunner(this));
  }
}
