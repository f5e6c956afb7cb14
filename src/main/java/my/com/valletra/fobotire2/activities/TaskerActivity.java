/*
 * Editor screen for a plug-in built on the Locale plug-in SDK's AbstractPluginActivity, letting
 * the user choose "on" or "off" with a radio group. The choice is held in turnOn and written by
 * getResultBundle as a marker string plus the ISTURNON boolean. isBundleValid accepts only bundles
 * that carry that marker. A previously saved bundle is restored through
 * onPostCreateWithPreviousResult.
 */
package my.com.valletra.fobotire2.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.twofortyfouram.locale.sdk.client.ui.activity.AbstractPluginActivity;

import my.com.valletra.fobotire2.R;

public class TaskerActivity extends AbstractPluginActivity {

    /**
     * A null value means nothing has been chosen yet; the blurb and the result bundle both treat
     * null as "on".
     */
    private Boolean turnOn;
    private RadioGroup radioGroup;

    private void setTurnOn(boolean turnOn) {
        // Calls made while radioGroup is still null are ignored and leave turnOn untouched, so
        // turnOn only changes after onCreate has looked up the group.
        if (radioGroup != null) {
            this.turnOn = turnOn;
            radioGroup.check(turnOn ? R.id.radioButtonOn : R.id.radioButtonOff);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tasker);
        radioGroup = findViewById(R.id.radioGroup);
        if (this.turnOn == null){
            setTurnOn(true);
        }
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than the "off" button counts as on, including -1, which
                // RadioGroup reports when the selection is cleared.
                setTurnOn(checkedId != R.id.radioButtonOff);
            }
        });
        findViewById(R.id.buttonDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskerActivity.this.finish();
            }
        });
    }

    @Override
    public boolean isBundleValid(Bundle taskerBundle) {
        // Valid only when the FOBOTIREBUNDLE key holds its own name as its value; a missing key
        // yields "" and fails the check.
        return FOBOTIREBUNDLE.equals(taskerBundle.getString(FOBOTIREBUNDLE, ""));
    }

    @Override
    public String getResultBlurb(Bundle variableReplaceKeys) {
        return this.turnOn != null && !this.turnOn ? "Turn off" : "Turn on";
    }

    @Override
    public Bundle getResultBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(FOBOTIREBUNDLE, FOBOTIREBUNDLE);
        bundle.putBoolean(ISTURNON, this.turnOn == null ?  true: this.turnOn);
        return bundle;
    }

    private final static String FOBOTIREBUNDLE = "FOBOTIREBUNDLE";
    private static final String ISTURNON = "ISTURNON";

    @Override
    public void onPostCreateWithPreviousResult(Bundle bundle, String input) {
        // A saved bundle without ISTURNON restores as on.
        setTurnOn(bundle.getBoolean(ISTURNON, true));
    }

}
