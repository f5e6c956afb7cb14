package my.com.valletra.fobotire2.activities;

import helpers.DialogUtils;
import helpers.SensorApi;

import my.com.valletra.fobotire2.models.Service;

/**
 * Posted by onServiceDone, it shows a loading dialog and then sends updateService. The failure
 * callbacks dismiss that dialog.
 */
class NewVehicleSettingActivity$ServiceItemListener$ServiceDeleteRunner
  implements Runnable
{
  final NewVehicleSettingActivity$ServiceItemListener listener;
  final Service service;
  
  NewVehicleSettingActivity$ServiceItemListener$ServiceDeleteRunner(NewVehicleSettingActivity$ServiceItemListener paramServiceItemListener, Service paramService)
  {
    listener = paramServiceItemListener;
    service = paramService;
  }
  
  @Override
  public void run()
  {
    // The loading dialog is shown before the request starts, so a fast callback has a dialog to
    // dismiss.
    DialogUtils.showLoadingDialog(listener.activity, listener.activity.getString(2131886524), listener.activity.getString(2131886772));
    SensorApi.updateService(service, new NewVehicleSettingActivity$ServiceItemListener$ServiceDeleteRunner$ServiceDeleteCallback(this));
  }
}
