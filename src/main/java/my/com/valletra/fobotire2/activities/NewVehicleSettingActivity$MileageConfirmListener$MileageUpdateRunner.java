package my.com.valletra.fobotire2.activities;

/**
 * Calls updateMileage with the car and value fixed when the confirm listener was built.
 */
class NewVehicleSettingActivity$MileageConfirmListener$MileageUpdateRunner
  implements Runnable
{
  final NewVehicleSettingActivity$MileageConfirmListener listener;
  
  NewVehicleSettingActivity$MileageConfirmListener$MileageUpdateRunner(NewVehicleSettingActivity$MileageConfirmListener paramMileageConfirmListener)
  {
    listener = paramMileageConfirmListener;
  }
  
  @Override
  public void run()
  {
    listener.activity.updateMileage(listener.car, listener.mileage);
  }
}
