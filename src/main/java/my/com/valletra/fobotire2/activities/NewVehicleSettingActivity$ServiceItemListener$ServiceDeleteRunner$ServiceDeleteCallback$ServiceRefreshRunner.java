package my.com.valletra.fobotire2.activities;

/**
 * Reloads the service list after updateService succeeds. No loading dialog is dismissed here.
 */
class NewVehicleSettingActivity$ServiceItemListener$ServiceDeleteRunner$ServiceDeleteCallback$ServiceRefreshRunner
  implements Runnable
{
  final NewVehicleSettingActivity$ServiceItemListener$ServiceDeleteRunner$ServiceDeleteCallback callback;
  
  NewVehicleSettingActivity$ServiceItemListener$ServiceDeleteRunner$ServiceDeleteCallback$ServiceRefreshRunner(NewVehicleSettingActivity$ServiceItemListener$ServiceDeleteRunner$ServiceDeleteCallback paramServiceDeleteCallback)
  {
    callback = paramServiceDeleteCallback;
  }
  
  @Override
  public void run()
  {
    callback.runner.listener.activity.refreshServiceList();
  }
}
