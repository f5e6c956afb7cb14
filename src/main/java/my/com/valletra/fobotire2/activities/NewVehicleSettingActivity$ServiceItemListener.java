package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.adapters.ServiceAdapter;
import my.com.valletra.fobotire2.models.Service;

/**
 * Adapter actions for the service rows. onDelete posts ServiceEditRunner, which sends
 * deleteService. onServiceDone posts ServiceDeleteRunner, which sends updateService.
 */
class NewVehicleSettingActivity$ServiceItemListener
  implements ServiceAdapter.ServiceActionListener
{
  final NewVehicleSettingActivity activity;
  
  NewVehicleSettingActivity$ServiceItemListener(NewVehicleSettingActivity paramNewVehicleSettingActivity)
  {
    activity = paramNewVehicleSettingActivity;
  }
  
  @Override
  public void onDelete(Service paramService)
  {
    activity.runOnUiThread(new NewVehicleSettingActivity$ServiceItemListener$ServiceEditRunner(this, paramService));
  }
  
  @Override
  public void onServiceDone(Service paramService)
  {
    activity.runOnUiThread(new NewVehicleSettingActivity$ServiceItemListener$ServiceDeleteRunner(this, paramService));
  }
}
