/*
 * Inflates the login layout outside any activity, with the application as context and no parent,
 * and checks that the sign-up text view is in it.
 */
package my.com.valletra.fobotire2;

import static org.junit.Assert.assertNotNull;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void loginLayoutInflatesWithItsViews() {
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.activity_login, null);
        TextView signup = root.findViewById(R.id.userSignupTxtView);
        assertNotNull(signup);
    }
}
