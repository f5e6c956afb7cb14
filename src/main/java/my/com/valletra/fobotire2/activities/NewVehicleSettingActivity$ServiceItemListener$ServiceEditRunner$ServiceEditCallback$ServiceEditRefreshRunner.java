package my.com.valletra.fobotire2.activities;

/**
 * After SensorApi.deleteService succeeds, calls the activity's own deleteService with the same
 * service. No loading dialog is dismissed here.
 */
class NewVehicleSettingActivity$ServiceItemListener$ServiceEditRunner$ServiceEditCallback$ServiceEditRefreshRunner
  implements Runnable
{
  final NewVehicleSettingActivity$ServiceItemListener$ServiceEditRunner$ServiceEditCallback callback;
  
  NewVehicleSettingActivity$ServiceItemListener$ServiceEditRunner$ServiceEditCallback$ServiceEditRefreshRunner(NewVehicleSettingActivity$ServiceItemListener$ServiceEditRunner$ServiceEditCallback paramServiceEditCallback)
  {
    callback = paramServiceEditCallback;
  }
  
  @Override
  public void run()
  {
    callback.runner.listener.activity.deleteService(callback.runner.service);
  }
}
