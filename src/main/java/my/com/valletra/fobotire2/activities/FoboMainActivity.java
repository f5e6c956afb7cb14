/*
 * Shows one ViewPager2 page per vehicle behind a leading "add" page, and keeps the selected
 * vehicle in a static field that other code reads. pageIds mirrors the adapter's pages.
 * refreshFromFragment rebuilds it from InCar.listby() only when the ids differ or a change is
 * forced, and otherwise calls refreshData. A page-change callback keeps currentAirpair in step
 * with swipes. The bottom navigation opens the profile and support screens, or on reselect a
 * vehicle picker that jumps to a page. Each resume reloads a signed-in user's car list.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DialogManager;
import app.document.DocumentHelper;
import app.document.UserPrefs;
import app.pager.PagerListFragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;

import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.InCar;

/**
 * The launcher: one page per vehicle, after the "add" page. Page 0 is "add" and page 1 + n is the
 * n-th entry of InCar.listby(), the same numbering VehicleGridDialog returns.
 */
public class FoboMainActivity extends FoboBaseActivity {

    /** In-car id (airpair) of the selected page; "" on the "add" page. */
    private static String currentAirpair = "";

    /**
     * Page keys in adapter order: "add" first, then each car's airpair, or "" for a car without
     * one.
     */
    private final List<String> pageIds = new ArrayList<>();
    private ViewPager2 viewPager;

    public static String getCurrentAirpair() {
        return currentAirpair;
    }

    private class InCarPagerAdapter extends FragmentStateAdapter {
        InCarPagerAdapter() {
            super(FoboMainActivity.this);
        }

        @Override
        public Fragment createFragment(int position) {
            return PagerListFragment.newInstance(pageIds.get(position));
        }

        @Override
        public int getItemCount() {
            return pageIds.size();
        }
    }

    /**
     * Null cars are skipped, so only non-null cars get pages.
     */
    private List<String> listPageIds() {
        List<String> ids = new ArrayList<>();
        ids.add("add");
        for (InCar car : InCar.listby()) {
            if (car != null) {
                ids.add(car.getAirpair() != null ? car.getAirpair() : "");
            }
        }
        return ids;
    }

    /**
     * Rebuilds the pages from InCar.listby() when the list changed. With listChanged the first
     * vehicle page is shown; otherwise the selected vehicle stays selected (or the same position,
     * if it is gone).
     */
    public void refreshFromFragment(boolean listChanged) {
        // The same vehicles keep their pages (a page may ask this from its onResume, inside a
        // fragment transaction); the selected page redraws itself.
        if (!listChanged && listPageIds().equals(pageIds)) {
            refreshData();
            return;
        }
        // Example: with pages [add, A, B, C], B selected and A removed, the ids become [add, B, C]
        // and B is found at 2. If B was removed instead, position 2 is kept and now shows C.
        String selected = currentAirpair;
        int position = viewPager.getCurrentItem();
        pageIds.clear();
        pageIds.addAll(listPageIds());
        if (listChanged) {
            position = 1;
        } else if (!selected.isEmpty() && pageIds.contains(selected)) {
            position = pageIds.indexOf(selected);
        }
        // Clamps to the last page. With no cars pageIds is just [add], so a forced position 1
        // becomes 0.
        position = Math.min(position, pageIds.size() - 1);
        // A new adapter is set instead of changing the old one, so every page fragment is created
        // again for the new ids.
        viewPager.setAdapter(new InCarPagerAdapter());
        viewPager.setCurrentItem(position, false);
        // Position 0, the "add" page, maps to an empty airpair.
        currentAirpair = position > 0 ? pageIds.get(position) : "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fobo_main);
        // FoboService's notification carries the account's migration flag (_IS_MIGRATED).
        Log.e("FoboMainActivity", "onCreate: midget = " + getIntent().getIntExtra("midget", 0));

        viewPager = findViewById(R.id.vp_incar);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // The bounds check maps any position outside the current pageIds to the empty
                // airpair instead of throwing.
                currentAirpair = position > 0 && position < pageIds.size() ? pageIds.get(position) : "";
            }
        });
        // pageIds starts empty, so this always rebuilds. Because currentAirpair is static, a
        // recreated activity reopens on the vehicle selected before, if it still exists.
        refreshFromFragment(false);

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_nav_view_main);
        bottomNavigationView.setItemIconTintList(null);
        bottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            int itemId = item.getItemId();
            if (itemId == R.id.navigation_profile) {
                startActivity(new Intent(this, ProfileActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else if (itemId == R.id.navigation_search) {
                startActivity(new Intent(this, SupportActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
            // The main screen stays the selected item: the other screens finish back to it.
            return false;
        });
        // Home on the home screen opens the vehicle picker, which selects a page.
        bottomNavigationView.setOnNavigationItemReselectedListener(item ->
                DialogManager.showVehicleGridDialog(this, carIndex -> {
                    // Indexes outside the page list, such as a negative value, are ignored.
                    if (carIndex >= 0 && carIndex < pageIds.size()) {
                        viewPager.setCurrentItem(carIndex);
                    }
                }));

        if (UserPrefs.isUserSignedIn()) {
            checkPermissions();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (UserPrefs.isUserSignedIn()) {
            // The loaded list rebuilds the pages when it changed (DocumentHelper.loadFromLocalMemory);
            // otherwise only the selected page redraws.
            DocumentHelper.getInCarList(null);
        }
    }
}
