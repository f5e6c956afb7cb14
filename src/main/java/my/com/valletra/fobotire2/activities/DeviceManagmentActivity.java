/*
 * An activity that declares no members of its own beyond FoboBaseActivity.
 */
package my.com.valletra.fobotire2.activities;

public class DeviceManagmentActivity extends FoboBaseActivity {
}
