package my.com.valletra.fobotire2.activities;

import app.document.ToastHelper;
import helpers.DialogUtils;
import helpers.SensorApi;

import java.util.Map;

import my.com.valletra.fobotire2.FoboApplication;

/**
 * Receives the result of removing one sharee through SensorApi.saveShare with false.
 */
class NewVehicleSettingActivity$RemoveSharerConfirmListener$RemoveSharerClickListener$SharerRemovalCallback
  implements SensorApi.MapResultCallback
{
  final NewVehicleSettingActivity$RemoveSharerConfirmListener$RemoveSharerClickListener clickListener;
  
  NewVehicleSettingActivity$RemoveSharerConfirmListener$RemoveSharerClickListener$SharerRemovalCallback(NewVehicleSettingActivity$RemoveSharerConfirmListener$RemoveSharerClickListener paramRemoveSharerClickListener)
  {
    clickListener = paramRemoveSharerClickListener;
  }
  
  @Override
  public void onCancel()
  {
    // When no activity is current, the logout runner is skipped entirely.
    if (FoboApplication.instance.getCurrentActivity() != null) {
      FoboApplication.instance.getCurrentActivity().runOnUiThread(new NewVehicleSettingActivity$RemoveSharerConfirmListener$RemoveSharerClickListener$SharerRemovalCallback$ReloadActivityRunner(this));
    }
  }
  
  @Override
  public void onDataLoaded(Map paramMap)
  {
    ToastHelper.showToast(FoboApplication.instance.getApplicationContext(), clickListener.listener.activity.getString(2131887025), false);
    // The sharee leaves the list, the list goes back to the car, and the row view is removed.
    // Together these keep the car model and screen in step.
    clickListener.listener.activity.sharees.remove(clickListener.listener.sharee);
    clickListener.listener.activity.inCar.setSharees(clickListener.listener.activity.sharees);
    clickListener.listener.activity.shownSharees.remove(clickListener.listener.sharee);
    clickListener.listener.activity.shareeContainer.removeView(clickListener.listener.shareeView);
    // The container is hidden (GONE, 8) when no sharees remain and shown (VISIBLE, 0) otherwise.
    if (clickListener.listener.activity.sharees.size() == 0) {
      clickListener.listener.activity.shareeContainer.setVisibility(8);
    } else {
      clickListener.listener.activity.shareeContainer.setVisibility(0);
    }
  }
  
  @Override
  public void onError(String paramString)
  {
    // An empty message falls back to a resource string with the sharee formatted in. Any other
    // message is shown unchanged.
    if (paramString.isEmpty())
    {
      DialogUtils.showInfoWarningDialog(clickListener.listener.activity, clickListener.listener.activity.getString(2131886293), String.format(clickListener.listener.activity.getString(2131887023), new Object[] { clickListener.listener.sharee }), null);
      return;
    }
    DialogUtils.showInfoWarningDialog(clickListener.listener.activity, clickListener.listener.activity.getString(2131886293), paramString, null);
  }
  
  @Override
  public void onNoInternetConnection()
  {
    DialogUtils.showInfoWarningDialog(clickListener.listener.activity, clickListener.listener.activity.getString(2131886293), clickListener.listener.activity.getString(2131886344), null);
  }
}
