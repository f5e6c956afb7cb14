/*
 * Declares no members, so all of its behaviour comes from FoboBaseActivity.
 */
package my.com.valletra.fobotire2.activities;

public class VehicleSettingActivity extends FoboBaseActivity
{

}
