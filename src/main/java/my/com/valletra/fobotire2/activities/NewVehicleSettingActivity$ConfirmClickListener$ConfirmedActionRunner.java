package my.com.valletra.fobotire2.activities;

/**
 * Starts the profile image upload with the path and name captured by the confirm listener.
 */
class NewVehicleSettingActivity$ConfirmClickListener$ConfirmedActionRunner
  implements Runnable
{
  final NewVehicleSettingActivity$ConfirmClickListener listener;
  
  NewVehicleSettingActivity$ConfirmClickListener$ConfirmedActionRunner(NewVehicleSettingActivity$ConfirmClickListener paramConfirmClickListener)
  {
    listener = paramConfirmClickListener;
  }
  
  @Override
  public void run()
  {
    listener.activity.uploadProfileImage(listener.imagePath, listener.imageName);
  }
}
