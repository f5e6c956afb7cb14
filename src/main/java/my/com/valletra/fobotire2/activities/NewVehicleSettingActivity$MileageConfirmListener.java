package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

import my.com.valletra.fobotire2.models.InCar;

/**
 * Confirm button for a new mileage. The car and value are captured at build time, so later edits
 * do not change what gets sent.
 */
class NewVehicleSettingActivity$MileageConfirmListener
  implements DialogInterface.OnClickListener
{
  final NewVehicleSettingActivity activity;
  final InCar car;
  final int mileage;
  
  NewVehicleSettingActivity$MileageConfirmListener(NewVehicleSettingActivity paramNewVehicleSettingActivity, InCar paramInCar, int paramInt)
  {
    activity = paramNewVehicleSettingActivity;
    car = paramInCar;
    mileage = paramInt;
  }
  
  @Override
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    activity.runOnUiThread(new NewVehicleSettingActivity$MileageConfirmListener$MileageUpdateRunner(this));
  }
}
