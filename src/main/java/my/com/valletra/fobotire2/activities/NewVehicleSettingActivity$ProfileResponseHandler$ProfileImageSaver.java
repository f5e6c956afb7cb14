package my.com.valletra.fobotire2.activities;

import helpers.DialogUtils;

import my.com.valletra.fobotire2.FoboApplication;

/**
 * Handles a 200 upload result on the UI thread by storing the returned image URL for this car and
 * saving it with the image name.
 */
class NewVehicleSettingActivity$ProfileResponseHandler$ProfileImageSaver
  implements Runnable
{
  final NewVehicleSettingActivity$ProfileResponseHandler handler;
  final String imageUrl;
  
  NewVehicleSettingActivity$ProfileResponseHandler$ProfileImageSaver(NewVehicleSettingActivity$ProfileResponseHandler paramProfileResponseHandler, String paramString)
  {
    handler = paramProfileResponseHandler;
    imageUrl = paramString;
  }
  
  @Override
  public void run()
  {
    DialogUtils.dismissLoadingDialog();
    // The key is PROFILE_IMAGE_URL plus the car id, so each car keeps its own URL.
    FoboApplication.instance.putStringPreference("PROFILE_IMAGE_URL" + handler.activity.inCarId, imageUrl);
    handler.activity.saveProfileImageName(handler.imageName, FoboApplication.instance.getStringPreference("PROFILE_IMAGE_URL" + handler.activity.inCarId, ""));
  }
}
