package my.com.valletra.fobotire2.activities;

import helpers.DialogUtils;
import helpers.SensorApi;

import my.com.valletra.fobotire2.FoboApplication;

/**
 * Receives the result of SensorApi.updateService, started from onServiceDone.
 */
class NewVehicleSettingActivity$ServiceItemListener$ServiceDeleteRunner$ServiceDeleteCallback
  implements SensorApi.ResultCallback
{
  final NewVehicleSettingActivity$ServiceItemListener$ServiceDeleteRunner runner;
  
  NewVehicleSettingActivity$ServiceItemListener$ServiceDeleteRunner$ServiceDeleteCallback(NewVehicleSettingActivity$ServiceItemListener$ServiceDeleteRunner paramServiceDeleteRunner)
  {
    runner = paramServiceDeleteRunner;
  }
  
  @Override
  public void onError(String paramString)
  {
    // Empty error text is replaced by a string resource, so the dialog never shows a blank
    // message.
    if (paramString.isEmpty()) {
      paramString = runner.listener.activity.getString(2131886957);
    }
    // Unlike onSuccess and onUnauthorized, this path calls the dialogs directly instead of through
    // runOnUiThread.
    DialogUtils.dismissLoadingDialog();
    DialogUtils.showInfoWarningDialog(runner.listener.activity, runner.listener.activity.getString(2131886719), paramString, null);
  }
  
  @Override
  public void onNoInternetConnection()
  {
    DialogUtils.dismissLoadingDialog();
    DialogUtils.showInfoWarningDialog(runner.listener.activity, runner.listener.activity.getString(2131886293), runner.listener.activity.getString(2131886344), null);
  }
  
  @Override
  public void onSuccess()
  {
    runner.listener.activity.runOnUiThread(new NewVehicleSettingActivity$ServiceItemListener$ServiceDeleteRunner$ServiceDeleteCallback$ServiceRefreshRunner(this));
  }
  
  @Override
  public void onUnauthorized()
  {
    // The logout runner is skipped when no activity is current.
    if (FoboApplication.instance.getCurrentActivity() != null) {
      FoboApplication.instance.getCurrentActivity().runOnUiThread(new NewVehicleSettingActivity$ServiceItemListener$ServiceDeleteRunner$ServiceDeleteCallback$SessionReloadRunner(this));
    }
  }
}
