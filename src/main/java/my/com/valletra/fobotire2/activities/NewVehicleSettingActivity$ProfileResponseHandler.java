package my.com.valletra.fobotire2.activities;

import helpers.ImageUploader;

/**
 * Upload callback for one profile image. It keeps the name and title so the result runnables can
 * reopen the confirm dialog for that image.
 */
class NewVehicleSettingActivity$ProfileResponseHandler
  implements ImageUploader.UploadCallback
{
  final NewVehicleSettingActivity activity;
  final String imageName;
  final String imageTitle;
  
  NewVehicleSettingActivity$ProfileResponseHandler(NewVehicleSettingActivity paramNewVehicleSettingActivity, String paramString1, String paramString2)
  {
    activity = paramNewVehicleSettingActivity;
    imageName = paramString1;
    imageTitle = paramString2;
  }
  
  @Override
  public void onResult(int paramInt, String paramString1, String paramString2)
  {
    // Each handled code is posted through runOnUiThread. Codes other than 200, 400, 500 and 502 do
    // nothing, and no loading dialog is dismissed for them.
    switch (paramInt)
    {
    default: 
      return;
    case 200: 
      activity.runOnUiThread(new NewVehicleSettingActivity$ProfileResponseHandler$ProfileImageSaver(this, paramString2));
      return;
    case 400: 
      activity.runOnUiThread(new NewVehicleSettingActivity$ProfileResponseHandler$ParsedErrorShower(this, paramString1));
      return;
    case 500: 
      activity.runOnUiThread(new NewVehicleSettingActivity$ProfileResponseHandler$ServerErrorShower(this));
      return;
    case 502: 
      activity.runOnUiThread(new NewVehicleSettingActivity$ProfileResponseHandler$GatewayErrorDialog(this));
    }
  }
}
