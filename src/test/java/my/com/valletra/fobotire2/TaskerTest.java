/*
 * Acts as the plug-in host: opens TaskerActivity with the edit-setting action, chooses off,
 * presses done, and checks the result's bundle and blurb. It then reopens the activity with that
 * same bundle and blurb and checks that the off button is selected again, so the round trip shows
 * the activity reads back what it writes.
 */
package my.com.valletra.fobotire2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import my.com.valletra.fobotire2.activities.TaskerActivity;

/** Tasker's part, as the host of the plug-in: edit the setting, read back its bundle, edit it again. */
@RunWith(RobolectricTestRunner.class)
public class TaskerTest extends AppTestBase {

    /**
     * These action and extra names belong to the plug-in protocol, and the activity only matches
     * them when they are exact.
     */
    private static final String EDIT = "com.twofortyfouram.locale.intent.action.EDIT_SETTING";
    private static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    private static final String BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";

    @Test
    public void taskerGetsTheChosenSettingAndReopensWithIt() {
        TaskerActivity edit = Robolectric.buildActivity(TaskerActivity.class, new Intent(EDIT)).setup().get();
        edit.findViewById(R.id.radioButtonOff).performClick();
        edit.findViewById(R.id.buttonDone).performClick();

        ShadowActivity host = shadowOf(edit);
        assertEquals(Activity.RESULT_OK, host.getResultCode());
        Bundle result = host.getResultIntent().getBundleExtra(BUNDLE);
        assertEquals("FOBOTIREBUNDLE", result.getString("FOBOTIREBUNDLE"));
        // The default is true, so a false result proves the key was written as false rather than
        // left out.
        assertFalse(result.getBoolean("ISTURNON", true));
        assertEquals("Turn off", host.getResultIntent().getStringExtra(BLURB));

        TaskerActivity again = Robolectric.buildActivity(TaskerActivity.class,
                new Intent(EDIT).putExtra(BUNDLE, result).putExtra(BLURB, "Turn off")).setup().get();
        // The check passes only if the activity restores the radio selection from the incoming
        // bundle or blurb.
        assertEquals(R.id.radioButtonOff, ((RadioGroup) again.findViewById(R.id.radioGroup)).getCheckedRadioButtonId());
    }
}
