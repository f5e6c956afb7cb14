package my.com.valletra.fobotire2.activities;

import helpers.DialogUtils;

import android.view.View;

/**
 * Click handler on one sharee row. It holds the sharee, share id and row view so the removal
 * callback can update the lists and drop that view.
 */
class NewVehicleSettingActivity$RemoveSharerConfirmListener
  implements View.OnClickListener
{
  final NewVehicleSettingActivity activity;
  final String sharee;
  final String shareId;
  final View shareeView;
  
  NewVehicleSettingActivity$RemoveSharerConfirmListener(NewVehicleSettingActivity paramNewVehicleSettingActivity, String paramString1, String paramString2, View paramView)
  {
    activity = paramNewVehicleSettingActivity;
    sharee = paramString1;
    shareId = paramString2;
    shareeView = paramView;
  }
  
  @Override
  public void onClick(View paramView)
  {
    // Asks for confirmation first, with the sharee formatted into the message.
    DialogUtils.showConfirmDialog(activity, activity.getString(2131886844), String.format(activity.getText(2131886843).toString(), new Object[] { sharee }), activity.getString(2131886232), activity.getString(2131886182), new NewVehicleSettingActivity$RemoveSharerConfirmListener$RemoveSharerClickListener(this), new NewVehicleSettingActivity$RemoveSharerConfirmListener$CancelClickListener(this));
  }
}
