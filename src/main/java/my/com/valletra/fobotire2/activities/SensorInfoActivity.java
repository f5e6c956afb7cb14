/*
 * Shows one SensorInfoFragment page per installed tyre sensor of a car in a ViewPager2, opening on
 * the page of the tyre named in the intent. onCreate reads the car id and tyre position from the
 * intent, looks the car up through InCar.getInstance, and walks the four positions in a fixed
 * order to build the page list. Every page gets the car id, whether the car is shared to this
 * user, its own sensor id and the car's full position-to-sensor map. The adapter serves the
 * fragments that were built up front, and restartApp sends the app back to the main screen on a
 * new task.
 */
package my.com.valletra.fobotire2.activities;

import app.pager.SensorInfoFragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.List;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.InCar;

/**
 * One SensorInfoFragment page per installed tyre sensor of the vehicle inCarId, opening at the
 * tyre sensorPos. A sharee's pages are read-only.
 */
public class SensorInfoActivity extends FoboBaseActivity {

    /**
     * The order of this array is the page order, and positions without a sensor are skipped.
     */
    private static final String[] POSITIONS = {"FL", "FR", "RL", "RR"};

    /**
     * Starts the app again from the main screen, on a fresh task.
     */
    public static void restartApp() {
        Intent intent = new Intent(FoboApplication.instance, FoboMainActivity.class);
        // NEW_TASK is needed because the application context, not an activity, starts the intent,
        // and CLEAR_TASK removes every screen that was already open.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        FoboApplication.instance.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_info);

        String inCarId = getIntent().getStringExtra("inCarId");
        String sensorPos = getIntent().getStringExtra("sensorPos");
        Log.e("SensorInfoActivity", "onCreate: " + inCarId + " " + getIntent().getStringExtra("sensorBda") + " " + sensorPos);
        InCar inCar = InCar.getInstance(inCarId);

        TextView toolbarTitle = findViewById(R.id.tvToolbarTitle);
        toolbarTitle.setText(inCar.getName());
        ImageButton btnBack = findViewById(R.id.btnToolbarBack);
        btnBack.setOnClickListener(v -> finish());

        List<Fragment> pages = new ArrayList<>();
        int startPage = 0;
        // Example: with sensors only at FL and RR and sensorPos "RR", pages becomes [FL, RR] and
        // startPage becomes 1; a sensorPos with no sensor leaves startPage at 0.
        for (String position : POSITIONS) {
            String bda = inCar.getSensors().get(position);
            if (bda != null) {
                if (position.equals(sensorPos)) {
                    // The size is read before the add, so it is the index this page is about to
                    // take.
                    startPage = pages.size();
                }
                pages.add(SensorInfoFragment.newInstance(inCarId, inCar.isSharee(), bda, inCar.getSensors()));
            }
        }

        ViewPager2 viewPager = findViewById(R.id.sensorInfoViewPager);
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @Override
            public Fragment createFragment(int position) {
                return pages.get(position);
            }

            @Override
            public int getItemCount() {
                return pages.size();
            }
        });
        // Setting the page without smooth scrolling opens the chosen tyre directly, with no
        // animation across the pages before it.
        viewPager.setCurrentItem(startPage, false);
    }
}
