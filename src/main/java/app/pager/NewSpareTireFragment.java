/*
 * Shows one car's spare-tire sensors as a list or an empty state, and opens the spare-tire
 * settings screen from the settings button or the add button. onCreateView builds the views and
 * adapter. onResume rebinds the static view fields to this fragment's view and restores the shared
 * car id, and refreshList then reads the car and its sensors and picks which views to show. If a
 * sensor is long-pressed while its car is gone, NewSensorActivity is told the car was removed.
 */
package app.pager;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DividerItemDecoration;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import app.document.DialogManager;
import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.activities.NewSensorActivity;
import my.com.valletra.fobotire2.activities.SpareTireSettingActivity;
import my.com.valletra.fobotire2.adapters.NewSpareTireAdapter;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;

public class NewSpareTireFragment extends Fragment {

    /**
     * Static views and state let refreshList run without an instance. They point at the views from
     * the latest onCreateView or onResume, one of which must run before refreshList.
     */
    private static RelativeLayout emptyLayout, listLayout;
    private static NewSpareTireAdapter adapter;
    private static RecyclerView recyclerView;
    private static ImageView settingsButton;
    private static FloatingActionButton addFab;

    private static TextView titleText, subtitleText;

    /**
     * Shared by all instances; onCreate and onResume overwrite it with this instance's car.
     */
    private static String inCarId = "";
    private static InCar inCar;

    private String ownInCarId = "";

    public NewSpareTireFragment() {
    }

    /**
     * Builds a fragment for one car and passes its id through the arguments, which are kept when
     * the fragment is re-created.
     */
    public static NewSpareTireFragment newInstance(String inCarId) {
        NewSpareTireFragment fragment = new NewSpareTireFragment();
        Bundle args = new Bundle();
        // This key must match the one onCreate reads back.
        args.putString("inCarId", inCarId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the spare list from the car's spare-tire ids, keeping only sensors that exist and
     * have a bda, then picks one of three layouts.
     */
    public static void refreshList() {
        Log.e("NewSpareTyresFragment", "refreshList: ");
        // If the car is no longer in InCar's list, nothing on screen changes and only
        // NewSensorActivity is flagged.
        if (InCar.getIncarList().containsKey(inCarId)) {
            inCar = InCar.getInstance(inCarId);
            List<Sensor> spareSensors = new ArrayList<Sensor>();
            // With no airpair the layouts stay as they were, and the adapter below just receives
            // the empty list.
            if (inCar != null && inCar.getAirpair() != null) {
                for (String spare : inCar.getSpareTires()) {
                    Sensor sensor = Sensor.getInstance(spare);
                    if (sensor != null && sensor.getBda() != null) {
                        spareSensors.add(sensor);
                    }
                }
                Log.e("NewSpareTyresFragment", "onCreateView: spareSensors = " + spareSensors);
                // A sharee with no spares gets the empty layout, sharee-specific texts and a
                // disabled settings button showing the lock icon.
                if (inCar.isSharee() && spareSensors.size() <= 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    listLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    addFab.setVisibility(View.GONE);
                    titleText.setText(R.string.sharee_no_spare_tire_title);
                    subtitleText.setText(R.string.sharee_no_spare_tire_subtitle);
                    settingsButton.setEnabled(false);
                    if (inCar.isSharee())
                        settingsButton.setImageResource(R.drawable.lock);
                    else
                        settingsButton.setImageResource(R.drawable.settings);
                } else {
                    // Any spares show the list; only a non-sharee gets the add button and an
                    // enabled settings button.
                    if (spareSensors.size() > 0) {
                        adapter.updateSensorList(spareSensors);
                        emptyLayout.setVisibility(View.GONE);
                        listLayout.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.VISIBLE);
                        titleText.setText(R.string.sharer_spare_title);
                        subtitleText.setText(R.string.sharer_spare_subtitle);
                        if (inCar.isSharee()) {
                            addFab.setVisibility(View.GONE);
                            settingsButton.setEnabled(false);
                        } else {
                            addFab.setVisibility(View.VISIBLE);
                            settingsButton.setEnabled(true);
                        }
                    } else {
                        // A non-sharee with no spares sees the empty layout without the add
                        // button; the title texts and the settings button keep their previous
                        // state.
                        emptyLayout.setVisibility(View.VISIBLE);
                        listLayout.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        addFab.setVisibility(View.GONE);
                    }
                }
            }
            // Runs in every branch where the car exists, so the adapter matches spareSensors,
            // including an empty list when airpair is null.
            adapter.updateSensorList(spareSensors);
        } else {
            Log.e("NewSpareTyresFragment", "refreshList: incar no longer exist");
            NewSensorActivity.setInCarRemoved(true);
        }
    }

    /**
     * Passes statuses 0, 2 and 3 through and maps any other value to 1; for example, status 5
     * becomes 1 for the action dialog.
     */
    private int mapStatus(Sensor sensor) {
        if (sensor.getStatus() == 0) return 0;
        if (sensor.getStatus() == 2) return 2;
        if (sensor.getStatus() == 3) return 3;
        return 1;
    }

    @Override
    public void onResume() {
        Log.e("NewSpareTyresFragment", "onResume: ");
        super.onResume();

        // Rebuilds the list every time onResume runs.
        inCarId = ownInCarId;
        // The static views may point at another instance's layout, so they are rebound as well.
        // Without a view, refreshList uses whatever views were bound last.
        if (getView() != null) bindViews(getView());
        refreshList();
    }

    private void bindViews(View view) {
        emptyLayout = view.findViewById(R.id.newSpareTyres_empty);
        listLayout = view.findViewById(R.id.newSpareTyres_list);
        settingsButton = view.findViewById(R.id.imageViewSettings);
        addFab = view.findViewById(R.id.btnAddNew);
        titleText = view.findViewById(R.id.textTitle);
        subtitleText = view.findViewById(R.id.textSubtitle);
        recyclerView = view.findViewById(R.id.newSpareTiresList);
        // The adapter is read back from the RecyclerView, so it is the one onCreateView attached;
        // the cast relies on that.
        adapter = (NewSpareTireAdapter) recyclerView.getAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) ownInCarId = getArguments().getString("inCarId");
        // Also set here because onCreateView passes the shared id to the adapter.
        inCarId = ownInCarId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e("NewSpareTyresFragment", "onCreateView: ");
        View view = inflater.inflate(R.layout.fragment_new_spare_tire, container, false);

        emptyLayout = view.findViewById(R.id.newSpareTyres_empty);
        listLayout = view.findViewById(R.id.newSpareTyres_list);
        settingsButton = view.findViewById(R.id.imageViewSettings);
        addFab = view.findViewById(R.id.btnAddNew);
        titleText = view.findViewById(R.id.textTitle);
        subtitleText = view.findViewById(R.id.textSubtitle);

        // The long-click callback checks ownInCarId rather than the shared field, so it acts for
        // this fragment's own car.
        adapter = new NewSpareTireAdapter(FoboApplication.instance.getCurrentActivity(), inCarId, new ArrayList<>(), new NewSpareTireAdapter.OnSensorLongClickListener() {
            @Override
            public void onSensorLongClick(Sensor sensor, boolean show) {
                if (InCar.getIncarList().containsKey(ownInCarId))
                    DialogManager.showSpareTireActionDialog(NewSpareTireFragment.this.getActivity(), sensor.getBda(), sensor.getName(), mapStatus(sensor), sensor.getType(), sensor.getIncarId(), show);
                else NewSensorActivity.setInCarRemoved(true);
            }
        });

        recyclerView = view.findViewById(R.id.newSpareTiresList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(this.getActivity(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // refreshList reads the static fields assigned just above, and calling it here fills the
        // list before onResume runs.
        refreshList();

        // The settings button and the add button start the same activity with the same extras:
        // this car's id and isNew set to true.
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FoboApplication.instance.getCurrentActivity(), SpareTireSettingActivity.class);
                intent.putExtra("inCarId", ownInCarId);
                intent.putExtra("isNew", true);
                startActivity(intent);
            }
        });

        addFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FoboApplication.instance.getCurrentActivity(), SpareTireSettingActivity.class);
                intent.putExtra("inCarId", ownInCarId);
                intent.putExtra("isNew", true);
                startActivity(intent);
            }
        });

        return view;
    }
}
