package my.com.valletra.fobotire2.activities;

import helpers.DialogUtils;

/**
 * Handles a 400 result. For example, {"a":1,"m":"Bad"} cleans to a:1,m:Bad and yields Bad. With
 * fewer fields or no colon, the indexing throws.
 */
class NewVehicleSettingActivity$ProfileResponseHandler$ParsedErrorShower
  implements Runnable
{
  final NewVehicleSettingActivity$ProfileResponseHandler handler;
  final String message;
  
  NewVehicleSettingActivity$ProfileResponseHandler$ParsedErrorShower(NewVehicleSettingActivity$ProfileResponseHandler paramProfileResponseHandler, String paramString)
  {
    handler = paramProfileResponseHandler;
    message = paramString;
  }
  
  @Override
  public void run()
  {
    DialogUtils.dismissLoadingDialog();
    // second comma-separated field of the cleaned error body, value after its colon
    handler.activity.showImageConfirmDialog(handler.imageTitle, message.replaceAll("[^a-zA-Z0-9\\:\\,\\. ]", "").split(",")[1].split(":")[1], handler.imageName);
  }
}
