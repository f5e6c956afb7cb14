/*
 * Turns a list of car id strings into card rows, one row per entry, and shows the literal id "add"
 * as a create-new card. For each real car, getView looks up its InCar record and shows its name, a
 * cached profile photo and a share icon. It then picks the card outline from the car's sensors:
 * the alert colour first, the warning colour when any sensor is stale, and the neutral outline
 * otherwise. The photoView and cardView fields are set again on every getView call, and loadPhoto
 * draws into photoView, so loadPhoto only makes sense right after getView has set it.
 */
package app.adapters;

import com.google.android.material.color.MaterialColors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import android.graphics.Color;

import com.google.android.material.card.MaterialCardView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;

public class CarListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Holds car id strings, since getView casts each entry to String; the constructor replaces
     * this list with the caller's own list.
     */
    private List cars = new ArrayList();
    /**
     * Both fields point at the row being bound at the moment and are overwritten for each
     * position.
     */
    private ImageView photoView;
    private MaterialCardView cardView;

    public CarListAdapter(Context context, List cars) {
        this.context = context;
        this.cars = cars;
    }

    /**
     * Draws <imageName>.png from the app's external files directory into photoView. A null or
     * empty name shows no_image, a file that cannot be opened also falls back to no_image, and a
     * file that does not exist leaves photoView untouched.
     */
    private void loadPhoto(String imageName) {
        if (imageName != null && !imageName.equals("")) {
            File photoFile = new File(FoboApplication.instance.getExternalFilesDir(null), imageName + ".png");
            if (photoFile.exists()) {
                try {
                    Bitmap selectedPhoto = BitmapFactory.decodeStream(new FileInputStream(photoFile));
                    this.photoView.setImageBitmap(selectedPhoto);
                } catch (FileNotFoundException e) {
                    this.photoView.setImageResource(R.drawable.no_image);
                    e.printStackTrace();
                }
            }
        } else {
            this.photoView.setImageResource(R.drawable.no_image);
        }

    }

    @Override
    public int getCount() {
        return this.cars.size();
    }

    @Override
    public Object getItem(int i) {
        return this.cars.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Inflates only when no recycled view is offered; a reused row keeps whatever its last
        // binding set unless a branch below overrides it.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_car, null);
        }

        TextView tv_name = view.findViewById(R.id.name);
        ImageView shareImageView = view.findViewById(R.id.shareImageView);
        this.photoView = view.findViewById(R.id.photoImageView);
        this.cardView = view.findViewById(R.id.cardView);
        String carUid = (String) this.cars.get(i);
        if (carUid.equals("add")) {
            tv_name.setText(FoboApplication.instance.getString(R.string.title_vehicle_listNew));
            // Theme id 1 selects the red plus icon; every other value, including the default 0,
            // selects the plain one.
            if (FoboApplication.instance.getIntPreference("THEME_COLOUR_ID", 0) != 1) {
                this.photoView.setImageResource(R.drawable.plus);
            } else {
                this.photoView.setImageResource(R.drawable.plus_red);
            }

            this.cardView.setStrokeColor(FoboApplication.instance.getResources().getColor(R.color.warning));
            shareImageView.setVisibility(View.GONE);
        } else {
            InCar car = InCar.getInstance((String) this.cars.get(i));
            if (car != null && car.getAirpair() != null) {
                tv_name.setText(car.getName());
                // The photo loads only when the stored image name matches the name taken from the
                // stored URL. The sixth '/'-separated piece is stripped of everything but letters,
                // digits and dots and then cut at its first dot, so "my photo(1).png" becomes
                // "myphoto1". The URL therefore needs at least six pieces, and that piece needs a
                // dot.
                if (!FoboApplication.instance.getStringPreference("PROFILE_IMAGE_URL" + carUid, "").equals("")) {
                    String[] urlParts = FoboApplication.instance.getStringPreference("PROFILE_IMAGE_URL" + carUid, "").split("/");
                    String name = urlParts[5];
                    String storedImageName = FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + carUid, "");
                    String pathImageName = name.replaceAll("[^a-zA-Z0-9\\.]", "");
                    pathImageName = pathImageName.substring(0, pathImageName.indexOf("."));
                    if (pathImageName.equals(storedImageName)) {
                        this.loadPhoto(storedImageName);
                    }
                } else {
                    this.photoView.setImageResource(R.drawable.no_image);
                }

                if (car.isSharee()) {
                    shareImageView.setVisibility(View.VISIBLE);
                } else {
                    shareImageView.setVisibility(View.GONE);
                }

                boolean isAlerting = false;
                // a car without sensors gets the warning outline
                boolean isOffline = true;
                // isOffline is cleared only when sensors exist, and any single stale sensor sets
                // it again; nothing inside the loop sets it back to false.
                if (car.getSensors().size() > 0) {
                    isOffline = false;
                    Iterator iterator = car.getSensors().entrySet().iterator();

                    while (iterator.hasNext()) {
                        Map.Entry<String, String> entry = (Map.Entry) iterator.next();
                        Sensor currentSensor = Sensor.getInstance(entry.getValue());
                        if (currentSensor != null) {
                            long lastSeen = currentSensor.getLastSeenTimestamp();
                            // Alert type 4 never raises an alert, but its sensor is still checked
                            // for staleness. Type 0 alerts only when the car's isGetZeroAlert flag
                            // is set, and types 1-3 and 5-8 always alert.
                            if (currentSensor.getAlertType() != 4) {
                                boolean alertActive;
                                if (currentSensor.getAlertType() == 0) {
                                    alertActive = car.isGetZeroAlert();
                                } else {
                                    alertActive = currentSensor.getAlertType() == 1 || currentSensor.getAlertType() == 2 || currentSensor.getAlertType() == 3 || currentSensor.getAlertType() == 5 || currentSensor.getAlertType() == 6 || currentSensor.getAlertType() == 7 || currentSensor.getAlertType() == 8;
                                }

                                if (alertActive) {
                                    isAlerting = true;
                                    // The first alerting sensor ends the scan, because the alert
                                    // colour wins over offline whatever the other sensors say.
                                    break;
                                }
                            }

                            // Age in whole minutes from a timestamp in seconds, using integer
                            // division: 239 s gives 3 and stays online, while 240 s gives 4 and
                            // counts as offline.
                            if ((new Date().getTime() / 1000L - lastSeen) / 60L > 3L) {
                                isOffline = true;
                            }
                        }
                    }
                }

                if (isAlerting) {
                    // Theme colours are resolved from the row view's theme, with black as the
                    // fallback when the attribute is missing.
                    this.cardView.setStrokeColor(MaterialColors.getColor(view, R.attr.colorThemedError, Color.BLACK));
                } else if (isOffline) {
                    this.cardView.setStrokeColor(FoboApplication.instance.getResources().getColor(R.color.warning));
                } else {
                    this.cardView.setStrokeColor(MaterialColors.getColor(view, R.attr.colorThemedOutline, Color.BLACK));
                }
            }
        }

        return view;
    }
}
