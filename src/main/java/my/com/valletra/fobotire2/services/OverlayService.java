/*
 * Shows a floating tyre-pressure overlay: a small draggable circle drawn over other apps through
 * WindowManager, plus a detail panel with four tyre slots that a short tap adds or removes.
 * onCreate inflates both views, builds their window params, wires the touch listener, restores the
 * saved edge and height from preferences, binds the slot views and then starts a heartbeat. Every
 * 3 seconds the heartbeat finds the car whose sensor was seen most recently and repaints the
 * slots. Drag state lives in mOverlayParams, mDetailParams, isLeft, isLandscape and mWindowSize. A
 * static CountDownTimer restarts the heartbeat if no beat resets it within 60 seconds.
 */
package my.com.valletra.fobotire2.services;

import app.pager.MainTyresFragment;

import app.document.UnitConverter;
import app.document.GaugePressureHelper;
import app.document.CrashReporter;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.activities.FoboBaseActivity;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;

public class OverlayService extends Service {
    private final boolean mEnabled = false;
    private View mOverlayView;
    // Detail panel (hidden by default, toggled by tapping the overlay)
    private View mDetailView;
    private View mDetailHandle;
    /**
     * Display size in pixels, filled in place by updateScreenSize in onCreate and on each
     * configuration change. The drag code treats window x and y as offsets from the screen centre,
     * so plus or minus half of each dimension marks an edge; for example, on a 1080 by 2340 screen
     * the left edge is x = -540.
     */
    private final Point mWindowSize = new Point();
    /**
     * True only between the addView and removeViewImmediate calls in toggleDetailView. Every
     * updateViewLayout or removeView on mDetailView checks it first, because WindowManager rejects
     * calls for a view that is not attached.
     */
    private boolean mDetailShown = false;
    /**
     * The object handed to addView for the circle. The touch listener, initOverlayPosition and
     * restorePosition change its x and y and push them with updateViewLayout.
     */
    private WindowManager.LayoutParams mOverlayParams;
    /**
     * Used by toggleDetailView when the panel is added. Drags update it even while the panel is
     * hidden, so a later tap opens the panel beside the circle's current spot.
     */
    private WindowManager.LayoutParams mDetailParams;
    private View mOverlayHandle;
    private WindowManager mWindowManager = null;
    /**
     * Circle position captured on ACTION_DOWN; ACTION_MOVE adds the finger's travel to these
     * values, and ACTION_UP adds the vertical travel to mDragBaseY to get the height that is
     * saved.
     */
    private int mDragBaseX;
    private int mDragBaseY;
    /**
     * Made with the no-argument constructor, so it binds to the looper of the thread that builds
     * the service (the main thread for services); HeartbeatTask therefore runs where it may touch
     * views.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler();
    private HeartbeatTask mHeartbeatTask;
    /**
     * Static, so one timer is shared by every instance of the service; restartScanTimer replaces
     * it on each beat and onDestroy cancels it.
     */
    private static CountDownTimer restartTimer;
    private final String TAG = "OverlayServices";

    /**
     * A reading of 0 is formatted unchanged; any other value gets the gauge offset from
     * GaugePressureHelper, rounded up, added first. Example: pressure 230 with a gauge value of
     * 1.2 gives ceil 2, so 232 is formatted. updateSensorDisplays passes 0 for raw readings from 0
     * to 9, so those show the unadjusted zero value.
     */
    private String formatPressure(int pressure){
        if (pressure == 0){
            return UnitConverter.formatPressure(pressure);
        }

        double gaugePressure = GaugePressureHelper.getGaugePressure();
        int currentPressure = (int)Math.ceil(gaugePressure);

        return UnitConverter.formatPressure(pressure + currentPressure);
    }

    /**
     * Any stored TEMP_UNIT other than "celsius" picks the fahrenheit suffix. Only the suffix is
     * chosen here, and the number is passed to UnitConverter as text. Example: 35 with the default
     * preference becomes UnitConverter.formatTemperature("35") followed by the celsius string.
     */
    private String formatTemperature(int temperature){
        String tempUnit = FoboApplication.instance.getStringPreference("TEMP_UNIT", "celsius");

        String unit = tempUnit.equals("celsius") ? getString(R.string.celsius) : getString(R.string.fahrenheit);

        return UnitConverter.formatTemperature(String.valueOf(temperature)) + unit;
    }

    /**
     * Needs mWindowManager, so onCreate calls it only after getSystemService has run;
     * onConfigurationChanged calls it before restorePosition so the new width is used.
     */
    private void updateScreenSize(){
        Display display = mWindowManager.getDefaultDisplay();
        display.getSize(mWindowSize);
    }

    /**
     * Places the overlay when the service starts. A stored OVERLAY_POSITION_Y of -1 counts as
     * nothing saved, so the overlay goes to the default spot: left edge, a quarter screen above
     * centre. Any exception is sent to CrashReporter, and the overlay stays where addView put it.
     */
    private void initOverlayPosition(){
        try {
            boolean savedOnLeft = FoboApplication.instance.getBooleanPreference("OVERLAY_LAYING_LEFT", true);

            if (mOverlayView != null) {
                if (FoboApplication.instance.getIntPreference("OVERLAY_POSITION_Y", -1) == -1) {
                    // Default spot worked through: on a 1080 by 2340 screen the circle goes to
                    // (-540, -585), left edge and a quarter height above centre. The panel params
                    // become (-470, -595), 70 px right of and 10 px above the circle.
                    int width = mWindowSize.x;
                    int height = mWindowSize.y;

                    //initial position of overlay view
                    mOverlayParams.x = -(width / 2);
                    mOverlayParams.y = -(height / 4);

                    //initial position of detail view
                    mDetailParams.x = mOverlayParams.x + 70;
                    mDetailParams.y = mOverlayParams.y - 10;

                    mWindowManager.updateViewLayout(mOverlayView, mOverlayParams);
                    // At start-up the panel has not been added yet, so normally only mDetailParams
                    // is changed here; it is used later when a tap adds the panel.
                    if (mDetailShown) {
                        mWindowManager.updateViewLayout(mDetailView, mDetailParams);
                    }
                } else {
                    // This branch measures the display again instead of reading mWindowSize; both
                    // come from getSize on the default display, so they agree when called from
                    // onCreate.
                    Point size = new Point();
                    mWindowManager.getDefaultDisplay().getSize(size);
                    int width = size.x / 2;

                    // isLeft is set to match the saved side so that the first drag computes its
                    // base X from the edge the circle really sits on. The saved height is reused
                    // as it was stored, without clamping.
                    if (savedOnLeft) {
                        isLeft = true;
                        mOverlayParams.x = -(width);
                        mOverlayParams.y = FoboApplication.instance.getIntPreference("OVERLAY_POSITION_Y", -1);

                        mDetailParams.x = mOverlayParams.x + 70;
                    } else {
                        isLeft = false;
                        mOverlayParams.x = (width);
                        mOverlayParams.y = FoboApplication.instance.getIntPreference("OVERLAY_POSITION_Y", -1);

                        //initial position of detail view
                        mDetailParams.x = (width - 100);
                    }
                    // On both sides the panel sits 10 px above the circle. Only the circle's
                    // layout is pushed, because the panel is not attached at this point.
                    mDetailParams.y = mOverlayParams.y - 10;

                    mWindowManager.updateViewLayout(mOverlayView, mOverlayParams);
                }
            }
        }catch (Exception e){
            // The report's outcome is ignored: all four callbacks are empty, so a failed send,
            // missing network or refusal has no effect on the service.
            if(FoboApplication.instance.getApplicationContext() != null){
                CrashReporter.reportCrash(FoboApplication.instance.getApplicationContext(), "Overlay Service",
                        "initOverlayPosition", e.getMessage(), new CrashReporter.CrashLogCallback() {
                            @Override
                            public void onError() {}

                            @Override
                            public void onNoInternetConnection() {}

                            @Override
                            public void onSuccess() {}

                            @Override
                            public void onNotAllowToSendInternalCrashLog() {}
                        });
            }
        }

    }



    // Cars data
    private List cars;
    /**
     * Result of the scan in refreshLatestSensor, read by refreshCar: the id of the car that owns
     * the sensor with the highest last-seen time so far. An empty string means no car has been
     * found, and refreshCar then does nothing.
     */
    String latestCarId = "";
    /**
     * Highest last-seen time found across beats. It is reset only when the number of cars changes,
     * so between resets another car takes over only by beating this value.
     */
    long latestTimestamp = 0;
    /**
     * Set from latestCarId each time refreshCar draws a car.
     */
    String currentCarId = "";
    /**
     * Car count from the last scan. A change in InCar.listby()'s size clears latestTimestamp and
     * latestCarId, so the search starts over.
     */
    int carCount = 0;

    // Touch-down position while dragging
    private int mTouchDownX, mTouchDownY;

    public OverlayService() {

    }

    /**
     * Binding is not supported: returning null means clients can only start this service, never
     * bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Which edge the circle rests on. initOverlayPosition and resetPosition set it; the touch
     * listener, applyPosition and restorePosition read it to choose the edge x and the panel
     * offset.
     */
    private boolean isLeft = true;
    /**
     * Set from the configuration by updateOrientation and onConfigurationChanged. Only the
     * right-edge panel formula in applyPosition and restorePosition reads it.
     */
    private boolean isLandscape = false;

    /**
     * The order of steps matters. The circle is added to WindowManager before updateScreenSize and
     * initOverlayPosition, because initOverlayPosition calls updateViewLayout, which needs an
     * attached view. The slot views are found before startHeartbeat, because each beat writes into
     * them.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Inflate 2 overlay (detail is hidden initially)
        mOverlayView = LayoutInflater.from(this).inflate(R.layout.overlay_view, null);
        mDetailView  = LayoutInflater.from(this).inflate(R.layout.overlay_detail_view, null);

        // Overlay parameters
        int overlayW = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60f, getResources().getDisplayMetrics());
        // The circle is 60 dp square; at a density of 3.0 that is 180 px per side.
        int overlayH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60f, getResources().getDisplayMetrics());
        // The window type is the first one whose FoboBaseActivity check passes, in this order:
        // TYPE_APPLICATION_OVERLAY, TYPE_SYSTEM_ALERT, TYPE_TOAST, and TYPE_PHONE as the fallback.
        // FLAG_NOT_FOCUSABLE leaves key input to the app underneath, and TRANSLUCENT lets the
        // circle's transparent pixels show through.
        mOverlayParams = new WindowManager.LayoutParams(
                overlayW, overlayH,
                FoboBaseActivity.isBackgroundLocationSupported()  ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                        FoboBaseActivity.isForegroundServiceSupported()     ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT :
                                FoboBaseActivity.isLocationPermissionSupported()    ? WindowManager.LayoutParams.TYPE_TOAST :
                                        WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Detail window parameters
        // detail panel overlay sizes
        int detailW = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150f, getResources().getDisplayMetrics());
        // The panel is 150 by 100 dp, which is 450 by 300 px at a density of 3.0. Its window type
        // is chosen by the same chain as the circle's.
        int detailH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100f, getResources().getDisplayMetrics());
        mDetailParams = new WindowManager.LayoutParams(
                detailW, detailH,
                FoboBaseActivity.isBackgroundLocationSupported()  ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                        FoboBaseActivity.isForegroundServiceSupported()     ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT :
                                FoboBaseActivity.isLocationPermissionSupported()    ? WindowManager.LayoutParams.TYPE_TOAST :
                                        WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        //add overlay view to window manager
        mWindowManager.addView(mOverlayView, mOverlayParams);

        // Update window size now that we have WindowManager
        updateScreenSize();
        // Logs the measured size at error level, so it shows in the log on each service start.
        Log.e(TAG, "Window Size: " + mWindowSize.x + "," + mWindowSize.y);

        // --- drag handles ---
        mOverlayHandle = mOverlayView.findViewById(R.id.handle);
        mDetailHandle  = mDetailView.findViewById(R.id.handle_detail);

        // All dragging and tapping go through the iv_circle child. DOWN records the start, MOVE
        // makes the circle follow the finger, and UP either toggles the panel or snaps the circle
        // to an edge and saves the position. Returning true on DOWN is what makes Android send the
        // following MOVE and UP events to this listener.
        mOverlayView.findViewById(R.id.iv_circle).setOnTouchListener(new View.OnTouchListener() {
            // Press and release times in milliseconds. They are fields of this listener, so they
            // survive from ACTION_DOWN to ACTION_UP.
            long down_time = 0;
            long up_time = 0;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        down_time = System.currentTimeMillis();
                        mTouchDownX = (int) event.getRawX();
                        mTouchDownY = (int) event.getRawY();

                        // The base X is the resting edge taken from isLeft, not mOverlayParams.x:
                        // -540 or 540 on a screen 1080 px wide.
                        if(isLeft){
                            mDragBaseX = -(mWindowSize.x / 2);
                        }else{
                            mDragBaseX = (mWindowSize.x / 2);
                        }
                        // Height is taken from the live params, so a drag continues from wherever
                        // the last layout left the circle.
                        mDragBaseY = mOverlayParams.y;

                        return true;
                    }

                    case MotionEvent.ACTION_UP: {
                        up_time = System.currentTimeMillis();
                        // Travel is measured in raw screen pixels. Example: 4 px of movement with
                        // a 150 ms press counts as a tap and toggles the panel, while 12 px or 350
                        // ms does not. A tap still runs the snap and save steps below.
                        int movedX = (int) event.getRawX() - mTouchDownX;
                        int movedY = (int) event.getRawY() - mTouchDownY;

                        // A short tap without movement toggles the detail panel
                        if (Math.abs(movedX) < 10 &&
                                Math.abs(movedY) < 10 &&
                                (up_time - down_time) < 300) {
                            toggleDetailView(mDetailParams);
                        }

                        // Snap to nearest horizontal edge after drag
                        android.graphics.Point screen = new android.graphics.Point();
                        // Snap compares the release point with half the current display width.
                        // Left gives -(width/2); right gives width minus the circle's measured
                        // width, so 1080 - 180 = 900 for a 180 px circle. applyPosition, reached
                        // through resetPosition, then sets x again from isLeft.
                        android.view.WindowManager wm = (android.view.WindowManager)
                                getSystemService(android.content.Context.WINDOW_SERVICE);
                        wm.getDefaultDisplay().getSize(screen);
                        int screenWidth = screen.x;
                        float touchX = event.getRawX();

                        if (touchX < screenWidth / 2) {
                            // Snap to left edge
                            mOverlayParams.x = -(screenWidth / 2);
                        } else {
                            // Snap to right edge
                            mOverlayParams.x = screenWidth - mOverlayView.getMeasuredWidth();
                        }

                        wm.updateViewLayout(mOverlayView, mOverlayParams);
                        // The saved height is the base plus the vertical travel. It is not clamped
                        // the way ACTION_MOVE clamps: a base of -585 plus 300 px of travel stores
                        // 285.
                        resetPosition((int) event.getRawX(), mDragBaseY + movedY, mOverlayParams);
                        return true;
                    }

                    case MotionEvent.ACTION_MOVE: {
                        int newX;
                        // On the left, x is the base plus horizontal travel. On the right, x is
                        // the finger's raw x shifted to centre-based coordinates: with a width of
                        // 1080, a finger at 900 gives 360.
                        if (isLeft) {
                            int movedX = (int)(event.getRawX()) - mTouchDownX;
                            newX = mDragBaseX + movedX;
                        } else {
                            if (isLandscape) {
                                newX = (int)(event.getRawX()) - mWindowSize.x / 2;
                            } else {
                                newX = (int)(event.getRawX()) - mWindowSize.x / 2;
                            }
                        }

                        // Keeps the circle within half the screen size in both directions. On a
                        // 1080 by 2340 screen a computed y of -1400 becomes -1170 and an x of 700
                        // becomes 540.
                        if (newX < -(mWindowSize.x / 2)) {
                            newX = -(mWindowSize.x / 2);
                        }
                        if (newX > (mWindowSize.x / 2)) {
                            newX = (mWindowSize.x / 2);
                        }

                        int movedY = (int)(event.getRawY()) - mTouchDownY;
                        int newY = mDragBaseY + movedY;

                        if (newY < -(mWindowSize.y / 2)) {
                            newY = -(mWindowSize.y / 2);
                        }
                        if (newY > (mWindowSize.y / 2)) {
                            newY = (mWindowSize.y / 2);
                        }

                        mOverlayParams.x = newX;
                        mOverlayParams.y = newY;

                        // Move immediately with finger
                        mWindowManager.updateViewLayout(mOverlayView, mOverlayParams);
                        // The panel params follow every move even while the panel is hidden;
                        // updateDetailPosition pushes them only when the panel is shown.
                        updateDetailPosition(mOverlayParams, mDetailParams);
                        return true;
                    }
                }
                // Other actions, such as cancel, are not consumed here.
                return false;
            }
        });

        // isLandscape is set from the current configuration before any right-edge panel placement
        // reads it.
        updateOrientation();
        initOverlayPosition();

        // Sensors in FOBO layout
        frPressureText = mDetailView.findViewById(R.id.front_right_pres);
        rrPressureText = mDetailView.findViewById(R.id.rear_right_pres);
        rlPressureText = mDetailView.findViewById(R.id.rear_left_pres);
        flPressureText = mDetailView.findViewById(R.id.front_left_pres);

        frTemperatureText = mDetailView.findViewById(R.id.front_right_temp);
        rrTemperatureText = mDetailView.findViewById(R.id.rear_right_temp);
        rlTemperatureText = mDetailView.findViewById(R.id.rear_left_temp);
        flTemperatureText = mDetailView.findViewById(R.id.front_left_temp);

        frBatteryIcon = mDetailView.findViewById(R.id.front_right_batt);
        rrBatteryIcon = mDetailView.findViewById(R.id.rear_right_batt);
        rlBatteryIcon = mDetailView.findViewById(R.id.rear_left_batt);
        flBatteryIcon = mDetailView.findViewById(R.id.front_left_batt);

        frAlertIcon = mDetailView.findViewById(R.id.front_right_alert);
        rrAlertIcon = mDetailView.findViewById(R.id.rear_right_alert);
        rlAlertIcon = mDetailView.findViewById(R.id.rear_left_alert);
        flAlertIcon = mDetailView.findViewById(R.id.front_left_alert);

        frLayout = mDetailView.findViewById(R.id.rv_front_right);
        rrLayout = mDetailView.findViewById(R.id.rv_rear_right);
        rlLayout = mDetailView.findViewById(R.id.rv_rear_left);
        flLayout = mDetailView.findViewById(R.id.rv_front_left);

        frTireIcon = mOverlayView.findViewById(R.id.front_right_wheel);
        rrTireIcon = mOverlayView.findViewById(R.id.rear_right_wheel);
        rlTireIcon = mOverlayView.findViewById(R.id.rear_left_wheel);
        flTireIcon = mOverlayView.findViewById(R.id.front_left_wheel);

        // Data Acquisition
        cars = new ArrayList();
        // Runs once right away so latestCarId is known. startHeartbeat only queues the first beat,
        // which runs after onCreate returns.
        refreshLatestSensor();
        startHeartbeat();

    }

    /**
     * After a rotation the size is measured again and restorePosition pins the circle to its edge
     * using the new width. Example: moving from 1080 by 2340 to 2340 by 1080 moves a left-edge
     * circle from x = -540 to -1170, keeping its y.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) { // Triggered when screen orientation changes
            isLandscape = true;
        } else {
            isLandscape = false;
        }

        updateScreenSize();
        restorePosition();
    }

    /**
     * The heartbeat and restart timer are stopped first so no later beat writes to views that are
     * about to be removed. The panel is removed only when mDetailShown says it is attached.
     */
    @Override
    public void onDestroy() {
        stopHeartbeat();
        cancelRestartTimer();
        super.onDestroy();

        if (mOverlayView != null) {
            mWindowManager.removeView(mOverlayView);
            if (mDetailShown) mWindowManager.removeView(mDetailView);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY tells the system not to recreate the service by itself after killing
        // it, and the intent is not read.
        return START_NOT_STICKY;
    }

    /**
     * Chooses the side from the release point: raw x at or below half of mWindowSize.x counts as
     * left. On a screen 1080 px wide, 540 goes left and 541 goes right. The choice is saved to
     * OVERLAY_LAYING_LEFT for initOverlayPosition, and applyPosition then places the circle and
     * saves the height.
     */
    private void resetPosition(int overlayX, int overlayY, WindowManager.LayoutParams overlayParams){
        Log.e(TAG, "X-Cord in ResetPosition: " + overlayX);
        if(overlayX <= mWindowSize.x / 2){
            isLeft = true;
            FoboApplication.instance.putBooleanPreference("OVERLAY_LAYING_LEFT", true);
            Log.e(TAG, "isLeft is true");
        }else{
            isLeft = false;
            FoboApplication.instance.putBooleanPreference("OVERLAY_LAYING_LEFT", false);
            Log.e(TAG, "isLeft is false");
        }

        applyPosition(overlayY, overlayParams);
    }

    /**
     * Writes into the layout params read back from the circle's view, fixes x to the chosen edge,
     * sets y, saves y to OVERLAY_POSITION_Y and lays out the circle. If the panel is shown it is
     * placed from the params argument.
     */
    private void applyPosition(int y, WindowManager.LayoutParams params){
        if(isLeft){
            WindowManager.LayoutParams overlayParams = (WindowManager.LayoutParams) mOverlayView.getLayoutParams();

            //initial position of overlay view
            Point size = new Point();
            mWindowManager.getDefaultDisplay().getSize(size);

            // The edge is measured from a fresh display read rather than mWindowSize. Example:
            // width 1080 gives x = -540.
            int width = size.x / 2;

            overlayParams.x = -(width);
            overlayParams.y= y;

            FoboApplication.instance.putIntPreference("OVERLAY_POSITION_Y", y);

            mWindowManager.updateViewLayout(mOverlayView, overlayParams);

            if (mDetailShown) {
                WindowManager.LayoutParams detailParams = (WindowManager.LayoutParams) mDetailView.getLayoutParams();
                // The left panel sits 125 dp right of and 10 dp above the given params. At a
                // density of 3.0, params (-540, 285) give a panel at (-165, 255).
                detailParams.x = params.x + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 125f, getResources().getDisplayMetrics());
                detailParams.y = params.y - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, getResources().getDisplayMetrics());

                mWindowManager.updateViewLayout(mDetailView, detailParams);
            }
        }else{
            WindowManager.LayoutParams overlayParams = (WindowManager.LayoutParams) mOverlayView.getLayoutParams();

            //initial position of overlay view
            overlayParams.x = mWindowSize.x;
            overlayParams.y = y;

            FoboApplication.instance.putIntPreference("OVERLAY_POSITION_Y", y);

            mWindowManager.updateViewLayout(mOverlayView, overlayParams);

            if (mDetailShown) {
                WindowManager.LayoutParams detailParams = (WindowManager.LayoutParams) mDetailView.getLayoutParams();
                if(isLandscape){
                    // Landscape panel x: three eighths of the width, built by integer halving,
                    // minus 65. Example: width 2340 gives 585 + 292 - 65 = 812.
                    detailParams.x = ((mWindowSize.x / 2) / 2 + ((mWindowSize.x / 2) / 2) / 2) - 65;
                }else {
                    // Portrait panel x is the width minus 335 dp. Example: 1080 px at a density of
                    // 3.0 gives 1080 - 1005 = 75.
                    detailParams.x = mWindowSize.x - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 335f, getResources().getDisplayMetrics());
                }

                detailParams.y = params.y - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, getResources().getDisplayMetrics());

                mWindowManager.updateViewLayout(mDetailView, detailParams);
            }
        }
    }

    /**
     * Uses the same edge rules as applyPosition but keeps the circle's current y, and writes
     * mOverlayParams directly. It is called after a configuration change once mWindowSize and
     * isLandscape are up to date.
     */
    private void restorePosition(){
        if(isLeft){
            //initial position of overlay view
            Point size = new Point();
            mWindowManager.getDefaultDisplay().getSize(size);

            int width = size.x / 2;

            mOverlayParams.x = -(width);

            FoboApplication.instance.putIntPreference("OVERLAY_POSITION_Y", mOverlayParams.y);

            mWindowManager.updateViewLayout(mOverlayView, mOverlayParams);

            if (mDetailShown) {
                WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) mDetailView.getLayoutParams();
                layoutParams.x = mOverlayParams.x + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 125f, getResources().getDisplayMetrics());
                layoutParams.y = mOverlayParams.y - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, getResources().getDisplayMetrics());

                // When the panel is shown this second write replaces the circle's height in
                // OVERLAY_POSITION_Y with the panel's. Example: circle y 285 at a density of 3.0
                // stores 255.
                FoboApplication.instance.putIntPreference("OVERLAY_POSITION_Y", layoutParams.y);

                mWindowManager.updateViewLayout(mDetailView, layoutParams);
            }
        }else{
            mOverlayParams.x = mWindowSize.x;
            FoboApplication.instance.putIntPreference("OVERLAY_POSITION_Y", mOverlayParams.y);

            mWindowManager.updateViewLayout(mOverlayView, mOverlayParams);

            if (mDetailShown) {
                WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) mDetailView.getLayoutParams();
                if(isLandscape){
                    layoutParams.x = ((mWindowSize.x / 2) / 2 + ((mWindowSize.x / 2) / 2) / 2) - 65;
                }else {
                    layoutParams.x = mWindowSize.x - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 335f, getResources().getDisplayMetrics());
                }
                layoutParams.y = mOverlayParams.y - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, getResources().getDisplayMetrics());

                // The same second write as on the left side: with the panel open, the stored
                // height ends up 10 dp above the circle's.
                FoboApplication.instance.putIntPreference("OVERLAY_POSITION_Y", layoutParams.y);

                mWindowManager.updateViewLayout(mDetailView, layoutParams);
            }
        }
    }

    /**
     * Picks the car to display. Every car with an airpair has each sensor looked up, and the owner
     * id of the sensor with the greatest last-seen time is kept. Example: car A's sensors were
     * seen at 100 and 150 and car B's at 170, so latestCarId becomes B's id. A later beat where A
     * reports 180 switches back to A.
     */
    public void refreshLatestSensor() {
        cars = InCar.listby();
        // A change in the number of cars, an addition or a removal, clears the best time and id so
        // a car that is gone cannot stay selected.
        if (carCount != cars.size()) {
            latestTimestamp = 0;
            latestCarId = "";
            carCount = cars.size();
        }

        for(Iterator i = this.cars.iterator(); i.hasNext(); ) {
            InCar car = (InCar)i.next();

            // Null entries and cars without an airpair are skipped. Sensors are read from the
            // InCar instance fetched by the airpair, not from the listed object.
            if (car != null && car.getAirpair() != null) {
                Map<String, String> sensors = InCar.getInstance(car.getAirpair()).getSensors();

                if (sensors != null) {
                    Log.e(TAG, "sensorbda isnt null");

                    for (String id : sensors.values()) { // search through each sensor
                        Log.e(TAG, "Sensor: " + id);
                        Sensor sensorInstance = Sensor.getInstance(id);
                        if (sensorInstance.getLastSeenTimestamp() > latestTimestamp) {
                            latestTimestamp = sensorInstance.getLastSeenTimestamp();
                            // The id comes from the sensor's own getIncarId, so the chosen car is
                            // whatever that sensor points to.
                            latestCarId = sensorInstance.getIncarId();
                        }
                    }
                }
            }
        }
    }

    /**
     * Each call flips the panel between attached and detached. The flag changes only after the
     * WindowManager call returns, so an exception from addView leaves it false.
     * removeViewImmediate detaches synchronously, so a tap right after can add the panel again.
     */
    public void toggleDetailView(WindowManager.LayoutParams params) {
        if (!mDetailShown) {
            // Show — add just like overlay view
            mWindowManager.addView(mDetailView, params);
            mDetailShown = true;
        } else {
            // Hide — remove from window manager
            mWindowManager.removeViewImmediate(mDetailView);
            mDetailShown = false;
        }
    }

    /**
     * The side is chosen by the sign of the circle's x: zero or less puts the panel 125 dp to the
     * right, anything greater 125 dp to the left, and in both cases 10 dp higher. At a density of
     * 3.0, x = -300 gives 75 and x = 300 gives -75.
     */
    private void updateDetailPosition(WindowManager.LayoutParams overlayParams, WindowManager.LayoutParams detailParams){
        if(overlayParams.x <= 0){
            Log.e(TAG, "isLeft is true");
            detailParams.x = overlayParams.x + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 125f, getResources().getDisplayMetrics());
        }else{
            Log.e(TAG, "isLeft is false");
            detailParams.x = overlayParams.x - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 125f, getResources().getDisplayMetrics());
        }
        detailParams.y = overlayParams.y - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, getResources().getDisplayMetrics());

        if (mDetailShown) mWindowManager.updateViewLayout(mDetailView, detailParams);
    }

    /**
     * Does nothing until refreshLatestSensor has found a car that exists with an airpair.
     * showSensorSlots must run first so slots from a car shown earlier are cleared;
     * updateSensorDisplays then fills in readings for the sensors that are present.
     */
    public void refreshCar() {
        if(latestCarId == null||latestCarId.equals("")) return;

        InCar car = InCar.getInstance(latestCarId);
        if(car == null || car.getAirpair() == null) return;
        if (!currentCarId.equals(latestCarId)) {
            currentCarId = latestCarId;
        }
        // reset the slots, then fill in the sensor readings
        showSensorSlots(car);
        updateSensorDisplays(car);
    }

    /**
     * Fills any of the four keys FL, FR, RR and RL that the sensor map lacks with black no-signal
     * text, an off tyre icon and an empty box, hiding the other slot views. It is called last in
     * updateSensorDisplays, so its state wins for those slots; a null map changes nothing.
     */
    private void hideMissingSensors(InCar car){
        Map<String, String> sensors = car.getSensors();

        if(sensors != null){
            if(!sensors.containsKey("FL")){
                flPressureText.setText(FoboApplication.instance.getString(R.string.display_noSignalText));
                flPressureText.setTextColor(Color.parseColor("#000000"));
                flPressureText.setVisibility(View.VISIBLE);
                flBatteryIcon.setVisibility(View.INVISIBLE);
                flTemperatureText.setVisibility(View.INVISIBLE);
                flAlertIcon.setVisibility(View.INVISIBLE);

                flTireIcon.setImageResource(R.drawable.tyre_side_01_off);
                flLayout.setBackgroundResource(R.drawable.box_empty);
            }

            if(!sensors.containsKey("FR")){
                frPressureText.setText(FoboApplication.instance.getString(R.string.display_noSignalText));
                frPressureText.setTextColor(Color.parseColor("#000000"));
                frPressureText.setVisibility(View.VISIBLE);
                frBatteryIcon.setVisibility(View.INVISIBLE);
                frTemperatureText.setVisibility(View.INVISIBLE);
                frAlertIcon.setVisibility(View.INVISIBLE);

                frTireIcon.setImageResource(R.drawable.tyre_side_01_off);
                frLayout.setBackgroundResource(R.drawable.box_empty);
            }

            if(!sensors.containsKey("RR")){
                rrPressureText.setText(FoboApplication.instance.getString(R.string.display_noSignalText));
                rrPressureText.setTextColor(Color.parseColor("#000000"));
                rrPressureText.setVisibility(View.VISIBLE);
                rrBatteryIcon.setVisibility(View.INVISIBLE);
                rrTemperatureText.setVisibility(View.INVISIBLE);
                rrAlertIcon.setVisibility(View.INVISIBLE);

                rrTireIcon.setImageResource(R.drawable.tyre_side_01_off);
                rrLayout.setBackgroundResource(R.drawable.box_empty);
            }

            if(!sensors.containsKey("RL")){
                rlPressureText.setText(FoboApplication.instance.getString(R.string.display_noSignalText));
                rlPressureText.setTextColor(Color.parseColor("#000000"));
                rlPressureText.setVisibility(View.VISIBLE);
                rlBatteryIcon.setVisibility(View.INVISIBLE);
                rlTemperatureText.setVisibility(View.INVISIBLE);
                rlAlertIcon.setVisibility(View.INVISIBLE);

                rlTireIcon.setImageResource(R.drawable.tyre_side_01_off);
                rlLayout.setBackgroundResource(R.drawable.box_empty);
            }
        }
    }

    /**
     * Reset the tyre slots for the sensors the car has
     * @param car
     */
    private void showSensorSlots(InCar car){
        // A slot whose key is in the map gets the no-signal text and an off tyre, ready to be
        // overwritten by a reading. A slot without its key has everything hidden except its tyre
        // icon. With a null map no view is touched.
        Map<String, String> sensors = car.getSensors();

        if (sensors != null) {
            if(sensors.containsKey("FL")){
                flPressureText.setText(FoboApplication.instance.getString(R.string.display_noSignalText));
                flPressureText.setVisibility(View.VISIBLE);
                flBatteryIcon.setVisibility(View.INVISIBLE);
                flTemperatureText.setVisibility(View.INVISIBLE);
                flAlertIcon.setVisibility(View.INVISIBLE);
                flTireIcon.setVisibility(View.VISIBLE);

                flTireIcon.setImageResource(R.drawable.tyre_side_01_off);
                flLayout.setBackgroundResource(R.drawable.box_empty);
            }else{
                flPressureText.setVisibility(View.INVISIBLE);
                flBatteryIcon.setVisibility(View.INVISIBLE);
                flTemperatureText.setVisibility(View.INVISIBLE);
                flAlertIcon.setVisibility(View.INVISIBLE);
                flTireIcon.setVisibility(View.VISIBLE);
            }

            if(sensors.containsKey("FR")){
                frPressureText.setText(FoboApplication.instance.getString(R.string.display_noSignalText));
                frPressureText.setVisibility(View.VISIBLE);
                frBatteryIcon.setVisibility(View.INVISIBLE);
                frTemperatureText.setVisibility(View.INVISIBLE);
                frAlertIcon.setVisibility(View.INVISIBLE);
                frTireIcon.setVisibility(View.VISIBLE);

                frTireIcon.setImageResource(R.drawable.tyre_side_01_off);
                frLayout.setBackgroundResource(R.drawable.box_empty);
            }else{
                frPressureText.setVisibility(View.INVISIBLE);
                frBatteryIcon.setVisibility(View.INVISIBLE);
                frTemperatureText.setVisibility(View.INVISIBLE);
                frAlertIcon.setVisibility(View.INVISIBLE);
                frTireIcon.setVisibility(View.VISIBLE);
            }

            if(sensors.containsKey("RR")){
                rrPressureText.setText(FoboApplication.instance.getString(R.string.display_noSignalText));
                rrPressureText.setVisibility(View.VISIBLE);
                rrBatteryIcon.setVisibility(View.INVISIBLE);
                rrTemperatureText.setVisibility(View.INVISIBLE);
                rrAlertIcon.setVisibility(View.INVISIBLE);
                rrTireIcon.setVisibility(View.VISIBLE);

                rrTireIcon.setImageResource(R.drawable.tyre_side_01_off);
                rrLayout.setBackgroundResource(R.drawable.box_empty);
            }else{
                rrPressureText.setVisibility(View.INVISIBLE);
                rrBatteryIcon.setVisibility(View.INVISIBLE);
                rrTemperatureText.setVisibility(View.INVISIBLE);
                rrAlertIcon.setVisibility(View.INVISIBLE);
                rrTireIcon.setVisibility(View.VISIBLE);
            }

            if(sensors.containsKey("RL")){
                rlPressureText.setText(FoboApplication.instance.getString(R.string.display_noSignalText));
                rlPressureText.setVisibility(View.VISIBLE);
                rlBatteryIcon.setVisibility(View.INVISIBLE);
                rlTemperatureText.setVisibility(View.INVISIBLE);
                rlAlertIcon.setVisibility(View.INVISIBLE);
                rlTireIcon.setVisibility(View.VISIBLE);

                rlTireIcon.setImageResource(R.drawable.tyre_side_01_off);
                rlLayout.setBackgroundResource(R.drawable.box_empty);
            }else{
                rlPressureText.setVisibility(View.INVISIBLE);
                rlBatteryIcon.setVisibility(View.INVISIBLE);
                rlTemperatureText.setVisibility(View.INVISIBLE);
                rlAlertIcon.setVisibility(View.INVISIBLE);
                rlTireIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each beat renews the restart timer, picks the latest car, repaints it and queues itself
     * again 3 s later. Because it reposts itself, only stopHeartbeat's removeCallbacks ends the
     * chain.
     */
    private class HeartbeatTask implements Runnable {
        @Override
        public void run() {
            Log.e("heartbeat", "heartbeat");
            restartScanTimer();
            refreshLatestSensor();
            refreshCar();
            mHandler.postDelayed(this, 3000); // every 3 seconds
        }
    }

    /**
     * The previous timer is cancelled at once, and the new one is created in a runnable on the
     * main looper because CountDownTimer needs a looper thread. It runs for 60 s and its 1 s ticks
     * do nothing. Beats replace it every 3 s, so onFinish runs only when about 60 s pass without a
     * beat, and then it restarts the heartbeat.
     */
    private void restartScanTimer(){
        if (restartTimer != null) {
            restartTimer.cancel();
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                restartTimer = new CountDownTimer(60000, 1000) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        Log.e("Bluetooth", "restart start scan continuous");
                        stopHeartbeat();
                        startHeartbeat();
                    }
                }.start();
            }
        });
    }

    /**
     * The handler and task are created only once and reused, so stopHeartbeat's removeCallbacks
     * finds the same task that was posted. Each call queues the task once more, so a chain already
     * running must be stopped first, as onFinish does.
     */
    private void startHeartbeat() {
        if (mHandler == null) {
            mHandler = new Handler();
        }
        if (mHeartbeatTask == null) {
            mHeartbeatTask = new HeartbeatTask();
        }
        mHandler.post(mHeartbeatTask);
    }

    /**
     * The static timer is cancelled but not cleared, so a later restartScanTimer simply cancels it
     * again.
     */
    private void cancelRestartTimer() {
        if (restartTimer != null) {
            restartTimer.cancel();
        }
    }

    /**
     * Removes only beats still waiting in the queue; a beat that is already running completes and
     * posts itself again.
     */
    private void stopHeartbeat() {
        if (mHeartbeatTask != null) {
            mHandler.removeCallbacks(mHeartbeatTask); // stop the heartbeat
        }
    }

    // Tyre positions and sensors
    ImageView frTireIcon;
    /**
     * The fr, rr, rl and fl prefixes match tire positions 1, 2, 3 and 4 in updateSensorDisplays
     * and the map keys FR, RR, RL and FL. The tyre icons belong to the circle's view; the groups
     * below belong to the panel.
     */
    ImageView rrTireIcon;
    ImageView rlTireIcon;
    ImageView flTireIcon;

    // Layout elements
    RelativeLayout frLayout;
    /**
     * Slot backgrounds; the box drawable chosen for each shows empty, full or no-signal state.
     */
    RelativeLayout rrLayout;
    RelativeLayout rlLayout;
    RelativeLayout flLayout;

    // Alerts
    ImageView frAlertIcon;
    /**
     * Shown for alert states in updateTireAlert and hidden in every reset path.
     */
    ImageView rrAlertIcon;
    ImageView rlAlertIcon;
    ImageView flAlertIcon;

    // Tyre pressures
    TextView frPressureText;
    /**
     * Shows formatted pressure or placeholder text such as no-signal, inactive, learning or "--".
     */
    TextView rrPressureText;
    TextView rlPressureText;
    TextView flPressureText;

    // Tyre temperatures
    TextView frTemperatureText;
    /**
     * Shows temperature with the unit suffix from formatTemperature, or "--" when pressure is -1.
     */
    TextView rrTemperatureText;
    TextView rlTemperatureText;
    TextView flTemperatureText;

    // Icon elements
    ImageView frBatteryIcon;
    /**
     * Images come from drawables looked up by name at run time.
     */
    ImageView rrBatteryIcon;
    ImageView rlBatteryIcon;
    ImageView flBatteryIcon;

    public void updateSensorDisplays(InCar car) {
        // Loop through the sensors
        Map<String, String> sensors = car.getSensors();

        // Each sensor id in the map is drawn into the slot for its tire position: 4 front-left, 1
        // front-right, 2 rear-right, 3 rear-left. Null or empty ids, unknown sensors and other
        // positions are skipped. Readings from the same position overwrite each other in map
        // order, and hideMissingSensors runs after the loop.
        if (sensors != null) {
            for (String id : sensors.values()) { // search through each sensor
                if(id == null || id.equals("")) continue;
                Log.e(TAG, "Sensor: " + id);

                Sensor sensorInstance = Sensor.getInstance(id);
                if (sensorInstance == null) continue;

                if (sensorInstance.getTirePosition() == 4) {
                    // Status 1 shows a reading; any other status shows the inactive text with an
                    // off tyre and empty box, and updateTireAlert is not called.
                    if (sensorInstance.getStatus() == 1) {
                        flPressureText.setVisibility(View.VISIBLE);
                        flBatteryIcon.setVisibility(View.VISIBLE);
                        flTemperatureText.setVisibility(View.VISIBLE);

                        // Last-seen times are compared in seconds. Example: now 1,000,400 and last
                        // seen 1,000,000 gives 400 s, which is over 300, so the slot shows no
                        // signal and the battery drawable name starts with "ic_batt_grey_".
                        long now = new Date().getTime() / 1000;
                        long lastSeen = sensorInstance.getLastSeenTimestamp();
                        long secondsAgo = now - lastSeen;

                        boolean isNoSignal = secondsAgo > 5 * 60; // over 5 min
                        String emptyImageString = "ic_batt_grey_";
                        if(!isNoSignal) emptyImageString = "ic_batt_";

                        // Pressure -1 shows "--" and the batt_unknown drawable. The values 2047
                        // and 1023 show the learning text and hide battery, temperature and alert.
                        // Readings from 0 to 9 are shown as formatPressure(0), and everything else
                        // is formatted with the gauge offset.
                        if(sensorInstance.getPressure() == -1){
                            flPressureText.setText("--");
                            @SuppressLint("DiscouragedApi") int resourceId = getResources().getIdentifier("batt_unknown", "drawable", getPackageName());
                            flBatteryIcon.setImageResource(resourceId);
                            flTemperatureText.setText("--");

                            flPressureText.setTextColor(Color.parseColor("#000000"));
                            flTemperatureText.setTextColor(Color.parseColor("#000000"));
                        } else if(sensorInstance.getPressure() == 2047 || sensorInstance.getPressure() == 1023){
                            flPressureText.setText(FoboApplication.instance.getString(R.string.sensorlearning));
                            flPressureText.setVisibility(View.VISIBLE);
                            flBatteryIcon.setVisibility(View.INVISIBLE);
                            flTemperatureText.setVisibility(View.INVISIBLE);
                            flAlertIcon.setVisibility(View.INVISIBLE);
                        } else {
                            if(sensorInstance.getPressure() >= 0 && sensorInstance.getPressure() < 10){
                                flPressureText.setText(formatPressure(0));
                                // The drawable name is the prefix plus the level from
                                // MainTyresFragment.getBatteryLevel; a fresh signal with level 3
                                // looks up "ic_batt_3". getIdentifier returns 0 when no drawable
                                // has that name.
                                @SuppressLint("DiscouragedApi") int resourceId = getResources().getIdentifier(emptyImageString + MainTyresFragment.getBatteryLevel(sensorInstance.getBattery(), sensorInstance.getTemperature(), sensorInstance.getType()), "drawable", getPackageName());
                                flBatteryIcon.setImageResource(resourceId);
                                flTemperatureText.setText(formatTemperature(sensorInstance.getTemperature()));
                            }else{
                                flPressureText.setText(formatPressure(sensorInstance.getPressure()));
                                @SuppressLint("DiscouragedApi") int resourceId = getResources().getIdentifier(emptyImageString + MainTyresFragment.getBatteryLevel(sensorInstance.getBattery(), sensorInstance.getTemperature(), sensorInstance.getType()), "drawable", getPackageName());
                                flBatteryIcon.setImageResource(resourceId);
                                flTemperatureText.setText(formatTemperature(sensorInstance.getTemperature()));
                            }
                        }

                        // Runs after every active branch, including "--" and learning, and sets
                        // alert and battery visibility and text colours again, so it decides the
                        // final look.
                        updateTireAlert(car, sensorInstance, sensorInstance.getTemperature(), isNoSignal);
                    } else {
                        flPressureText.setText(FoboApplication.instance.getString(R.string.display_inactiveText));
                        flLayout.setBackgroundResource(R.drawable.box_empty);
                        flPressureText.setTextColor(Color.parseColor("#000000"));
                        flPressureText.setVisibility(View.VISIBLE);
                        flBatteryIcon.setVisibility(View.INVISIBLE);
                        flTemperatureText.setVisibility(View.INVISIBLE);
                        flAlertIcon.setVisibility(View.INVISIBLE);

                        flTireIcon.setImageResource(R.drawable.tyre_side_01_off);
                    }
                } else if (sensorInstance.getTirePosition() == 1) {
                    if (sensorInstance.getStatus() == 1) {
                        frPressureText.setVisibility(View.VISIBLE);
                        frBatteryIcon.setVisibility(View.VISIBLE);
                        frTemperatureText.setVisibility(View.VISIBLE);

                        long now = new Date().getTime() / 1000;
                        long lastSeen = sensorInstance.getLastSeenTimestamp();
                        long secondsAgo = now - lastSeen;

                        boolean isNoSignalText = secondsAgo > 5 * 60; // over 5 min
                        String emptyImageString = "ic_batt_grey_";
                        if(!isNoSignalText) emptyImageString = "ic_batt_";

                        if(sensorInstance.getPressure() == -1){
                            frPressureText.setText("--");
                            @SuppressLint("DiscouragedApi") int resourceId = getResources().getIdentifier("batt_unknown", "drawable", getPackageName());
                            frBatteryIcon.setImageResource(resourceId);
                            frTemperatureText.setText("--");

                            frPressureText.setTextColor(Color.parseColor("#000000"));
                            frTemperatureText.setTextColor(Color.parseColor("#000000"));
                        } else if(sensorInstance.getPressure() == 2047 || sensorInstance.getPressure() == 1023){
                            frPressureText.setText(FoboApplication.instance.getString(R.string.sensorlearning));
                            frPressureText.setVisibility(View.VISIBLE);
                            frBatteryIcon.setVisibility(View.INVISIBLE);
                            frTemperatureText.setVisibility(View.INVISIBLE);
                            frAlertIcon.setVisibility(View.INVISIBLE);
                        } else {
                            if(sensorInstance.getPressure() >= 0 && sensorInstance.getPressure() < 10){
                                frPressureText.setText(formatPressure(0));
                                @SuppressLint("DiscouragedApi") int resourceId = getResources().getIdentifier(emptyImageString + MainTyresFragment.getBatteryLevel(sensorInstance.getBattery(), sensorInstance.getTemperature(), sensorInstance.getType()), "drawable", getPackageName());
                                frBatteryIcon.setImageResource(resourceId);
                                frTemperatureText.setText(formatTemperature(sensorInstance.getTemperature()));
                            }else{
                                frPressureText.setText(formatPressure(sensorInstance.getPressure()));
                                @SuppressLint("DiscouragedApi") int resourceId = getResources().getIdentifier(emptyImageString + MainTyresFragment.getBatteryLevel(sensorInstance.getBattery(), sensorInstance.getTemperature(), sensorInstance.getType()), "drawable", getPackageName());
                                frBatteryIcon.setImageResource(resourceId);
                                frTemperatureText.setText(formatTemperature(sensorInstance.getTemperature()));
                            }
                        }

                        updateTireAlert(car, sensorInstance, sensorInstance.getTemperature(), isNoSignalText);
                    } else {
                        frPressureText.setText(FoboApplication.instance.getString(R.string.display_inactiveText));
                        frLayout.setBackgroundResource(R.drawable.box_empty);
                        frPressureText.setTextColor(Color.parseColor("#000000"));
                        frPressureText.setVisibility(View.VISIBLE);
                        frBatteryIcon.setVisibility(View.INVISIBLE);
                        frTemperatureText.setVisibility(View.INVISIBLE);
                        frAlertIcon.setVisibility(View.INVISIBLE);

                        frTireIcon.setImageResource(R.drawable.tyre_side_01_off);
                    }
                } else if (sensorInstance.getTirePosition() == 2) {
                    if (sensorInstance.getStatus() == 1) {
                        rrPressureText.setVisibility(View.VISIBLE);
                        rrBatteryIcon.setVisibility(View.VISIBLE);
                        rrTemperatureText.setVisibility(View.VISIBLE);

                        long now = new Date().getTime() / 1000;
                        long lastSeen = sensorInstance.getLastSeenTimestamp();
                        long secondsAgo = now - lastSeen;

                        boolean isNoSignalText = secondsAgo > 5 * 60; // over 5 min
                        String emptyImageString = "ic_batt_grey_";
                        if(!isNoSignalText) emptyImageString = "ic_batt_";

                        if(sensorInstance.getPressure() == -1){
                            rrPressureText.setText("--");
                            @SuppressLint("DiscouragedApi") int resourceId = getResources().getIdentifier("batt_unknown", "drawable", getPackageName());
                            rrBatteryIcon.setImageResource(resourceId);
                            rrTemperatureText.setText("--");

                            rrPressureText.setTextColor(Color.parseColor("#000000"));
                            rrTemperatureText.setTextColor(Color.parseColor("#000000"));
                        } else if(sensorInstance.getPressure() == 2047 || sensorInstance.getPressure() == 1023){
                            rrPressureText.setText(FoboApplication.instance.getString(R.string.sensorlearning));
                            rrPressureText.setVisibility(View.VISIBLE);
                            rrBatteryIcon.setVisibility(View.INVISIBLE);
                            rrTemperatureText.setVisibility(View.INVISIBLE);
                            rrAlertIcon.setVisibility(View.INVISIBLE);
                        } else {
                            if(sensorInstance.getPressure() >= 0 && sensorInstance.getPressure() < 10){
                                rrPressureText.setText(formatPressure(0));
                                @SuppressLint("DiscouragedApi") int resourceId = getResources().getIdentifier(emptyImageString + MainTyresFragment.getBatteryLevel(sensorInstance.getBattery(), sensorInstance.getTemperature(), sensorInstance.getType()), "drawable", getPackageName());
                                rrBatteryIcon.setImageResource(resourceId);
                                rrTemperatureText.setText(formatTemperature(sensorInstance.getTemperature()));
                            }else{
                                rrPressureText.setText(formatPressure(sensorInstance.getPressure()));
                                @SuppressLint("DiscouragedApi") int resourceId = getResources().getIdentifier(emptyImageString + MainTyresFragment.getBatteryLevel(sensorInstance.getBattery(), sensorInstance.getTemperature(), sensorInstance.getType()), "drawable", getPackageName());
                                rrBatteryIcon.setImageResource(resourceId);
                                rrTemperatureText.setText(formatTemperature(sensorInstance.getTemperature()));
                            }
                        }

                        updateTireAlert(car, sensorInstance, sensorInstance.getTemperature(), isNoSignalText);
                    } else {
                        rrPressureText.setText(FoboApplication.instance.getString(R.string.display_inactiveText));
                        rrLayout.setBackgroundResource(R.drawable.box_empty);
                        rrPressureText.setTextColor(Color.parseColor("#000000"));
                        rrPressureText.setVisibility(View.VISIBLE);
                        rrBatteryIcon.setVisibility(View.INVISIBLE);
                        rrTemperatureText.setVisibility(View.INVISIBLE);
                        rrAlertIcon.setVisibility(View.INVISIBLE);

                        rrTireIcon.setImageResource(R.drawable.tyre_side_01_off);
                    }
                } else if (sensorInstance.getTirePosition() == 3) {
                    if (sensorInstance.getStatus() == 1) {
                        rlPressureText.setVisibility(View.VISIBLE);
                        rlBatteryIcon.setVisibility(View.VISIBLE);
                        rlTemperatureText.setVisibility(View.VISIBLE);

                        long now = new Date().getTime() / 1000;
                        long lastSeen = sensorInstance.getLastSeenTimestamp();
                        long secondsAgo = now - lastSeen;
                        boolean isNoSignalText = secondsAgo > 5 * 60; // over 5 min

                        String emptyImageString = "ic_batt_grey_";
                        if(!isNoSignalText) emptyImageString = "ic_batt_";

                        if(sensorInstance.getPressure() == -1){
                            rlPressureText.setText("--");
                            @SuppressLint("DiscouragedApi") int resourceId = getResources().getIdentifier("batt_unknown", "drawable", getPackageName());
                            rlBatteryIcon.setImageResource(resourceId);
                            rlTemperatureText.setText("--");

                            rlPressureText.setTextColor(Color.parseColor("#000000"));
                            rlTemperatureText.setTextColor(Color.parseColor("#000000"));
                        } else if(sensorInstance.getPressure() == 2047 || sensorInstance.getPressure() == 1023){
                            rlPressureText.setText(FoboApplication.instance.getString(R.string.sensorlearning));
                            rlPressureText.setVisibility(View.VISIBLE);
                            rlBatteryIcon.setVisibility(View.INVISIBLE);
                            rlTemperatureText.setVisibility(View.INVISIBLE);
                            rlAlertIcon.setVisibility(View.INVISIBLE);
                        } else {
                            if(sensorInstance.getPressure() >= 0 && sensorInstance.getPressure() < 10){
                                rlPressureText.setText(formatPressure(0));

                                @SuppressLint("DiscouragedApi") int resourceId = getResources().getIdentifier(emptyImageString + MainTyresFragment.getBatteryLevel(sensorInstance.getBattery(), sensorInstance.getTemperature(), sensorInstance.getType()), "drawable", getPackageName());
                                rlBatteryIcon.setImageResource(resourceId);
                                rlTemperatureText.setText(formatTemperature(sensorInstance.getTemperature()));
                            }else{
                                rlPressureText.setText(formatPressure(sensorInstance.getPressure()));

                                @SuppressLint("DiscouragedApi") int resourceId = getResources().getIdentifier(emptyImageString + MainTyresFragment.getBatteryLevel(sensorInstance.getBattery(), sensorInstance.getTemperature(), sensorInstance.getType()), "drawable", getPackageName());
                                rlBatteryIcon.setImageResource(resourceId);
                                rlTemperatureText.setText(formatTemperature(sensorInstance.getTemperature()));
                            }
                        }

                        updateTireAlert(car, sensorInstance, sensorInstance.getTemperature(), isNoSignalText);
                    } else {
                        rlPressureText.setText(FoboApplication.instance.getString(R.string.display_inactiveText));
                        rlLayout.setBackgroundResource(R.drawable.box_empty);
                        rlPressureText.setTextColor(Color.parseColor("#000000"));
                        rlPressureText.setVisibility(View.VISIBLE);
                        rlBatteryIcon.setVisibility(View.INVISIBLE);
                        rlTemperatureText.setVisibility(View.INVISIBLE);
                        rlAlertIcon.setVisibility(View.INVISIBLE);

                        rlTireIcon.setImageResource(R.drawable.tyre_side_01_off);
                    }
                }
            }
        }

        // Runs after all readings so slots whose key is missing from the map end up with the
        // no-signal look.
        hideMissingSensors(car);
    }

    /**
     * Reads the application's current configuration; onCreate uses it because no configuration
     * change has arrived yet.
     */
    private void updateOrientation(){
        if(FoboApplication.instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            isLandscape = true;
        }else{
            isLandscape = false;
        }
    }

    /**
     * Colours a slot from the sensor's alert type and raw temperature. The threshold 71 is
     * compared with the value passed in, which callers take straight from getTemperature, so it
     * does not follow TEMP_UNIT. Example: NORMAL at 70 keeps black text and counts as normal;
     * NORMAL at 71 turns the temperature red and the slot is drawn as an alert.
     */
    private void updateTireAlert(InCar car, Sensor sensorInstance, int temperature, boolean isNoSignal){
        if (sensorInstance != null) {
            // true when the tyre shows a plain reading without any alert
            boolean isNormal = false;

            // isNormal ends true only for NORMAL below 71, ZERO below 71 when the car has zero
            // alerts off, and BAT_LOW. MISSING, TEMP_HIGH, ZERO with zero alerts on, and any other
            // type leave it false.
            if (sensorInstance.getTirePosition() == 4) {
                if (sensorInstance.getAlertType() == Sensor.NORMAL) {
                    flAlertIcon.setVisibility(View.INVISIBLE);
                    flBatteryIcon.setVisibility(View.VISIBLE);
                    flPressureText.setTextColor(Color.parseColor("#000000"));
                    flTemperatureText.setTextColor(Color.parseColor("#000000"));

                    if (temperature < 71) {
                        flTemperatureText.setTextColor(Color.parseColor("#000000"));
                        isNormal = true;
                    } else {
                        flTemperatureText.setTextColor(Color.parseColor("#FF0000"));
                    }
                } else if (sensorInstance.getAlertType() == Sensor.ZERO) {
                    // The car's zero-alert setting decides the ZERO case: when on, it is treated
                    // as an alert with red pressure text; when off, it is handled like NORMAL.
                    if (car.isGetZeroAlert()) {
                        flAlertIcon.setVisibility(View.VISIBLE);
                        flBatteryIcon.setVisibility(View.INVISIBLE);
                        flPressureText.setTextColor(Color.parseColor("#FF0000"));

                        if (temperature >= 71) {
                            flTemperatureText.setTextColor(Color.parseColor("#FF0000"));
                        } else {
                            flTemperatureText.setTextColor(Color.parseColor("#000000"));
                        }
                    } else {
                        flAlertIcon.setVisibility(View.INVISIBLE);
                        flBatteryIcon.setVisibility(View.VISIBLE);
                        flPressureText.setTextColor(Color.parseColor("#000000"));
                        flTemperatureText.setTextColor(Color.parseColor("#000000"));

                        if (temperature < 71) {
                            flTemperatureText.setTextColor(Color.parseColor("#000000"));
                            isNormal = true;
                        } else {
                            flTemperatureText.setTextColor(Color.parseColor("#FF0000"));
                        }
                    }
                } else if (sensorInstance.getAlertType() == Sensor.MISSING) {
                    flAlertIcon.setVisibility(View.INVISIBLE);
                    flBatteryIcon.setVisibility(View.INVISIBLE);
                    flPressureText.setTextColor(Color.parseColor("#FF0000"));
                    flTemperatureText.setTextColor(Color.parseColor("#000000"));
                } else if (sensorInstance.getAlertType() == Sensor.BAT_LOW) {
                    flAlertIcon.setVisibility(View.INVISIBLE);
                    flBatteryIcon.setVisibility(View.VISIBLE);
                    flPressureText.setTextColor(Color.parseColor("#000000"));
                    flTemperatureText.setTextColor(Color.parseColor("#000000"));
                    isNormal = true;
                } else if (sensorInstance.getAlertType() == Sensor.TEMP_HIGH) {
                    flAlertIcon.setVisibility(View.VISIBLE);
                    flBatteryIcon.setVisibility(View.INVISIBLE);
                    flPressureText.setTextColor(Color.parseColor("#000000"));
                    flTemperatureText.setTextColor(Color.parseColor("#FF0000"));
                } else {
                    flAlertIcon.setVisibility(View.VISIBLE);
                    flBatteryIcon.setVisibility(View.INVISIBLE);
                    flPressureText.setTextColor(Color.parseColor("#FF0000"));

                    if (temperature >= 71) {
                        flTemperatureText.setTextColor(Color.parseColor("#FF0000"));
                    } else {
                        flTemperatureText.setTextColor(Color.parseColor("#000000"));
                    }
                }

                // Normal slots keep the side tyre image. Without a recent signal they switch to
                // the grey tyre, the no-signal empty box and #FF6E6A69 pressure text, which
                // replaces the colour set above. Alert slots get tyre_icon_off and a full box,
                // using the no-signal variant when the signal is stale.
                if (isNormal) {
                    if (isNoSignal) {
                        flTireIcon.setImageResource(R.drawable.tyre_side_01_grey);
                        flLayout.setBackgroundResource(R.drawable.box_empty_no_signal);
                        flPressureText.setTextColor(Color.parseColor("#FF6E6A69"));
                    } else {
                        flTireIcon.setImageResource(R.drawable.tyre_side_01_off);
                        flLayout.setBackgroundResource(R.drawable.box_empty);
                    }
                } else {
                    flTireIcon.setImageResource(R.drawable.tyre_icon_off);

                    if(isNoSignal) {
                        flLayout.setBackgroundResource(R.drawable.box_full_no_signal);
                    }else{
                        flLayout.setBackgroundResource(R.drawable.box_full);
                    }
                }
            } else if (sensorInstance.getTirePosition() == 1) {
                if (sensorInstance.getAlertType() == Sensor.NORMAL) {
                    frAlertIcon.setVisibility(View.INVISIBLE);
                    frBatteryIcon.setVisibility(View.VISIBLE);
                    frPressureText.setTextColor(Color.parseColor("#000000"));
                    frTemperatureText.setTextColor(Color.parseColor("#000000"));

                    if (temperature < 71) {
                        frTemperatureText.setTextColor(Color.parseColor("#000000"));
                        isNormal = true;
                    } else {
                        frTemperatureText.setTextColor(Color.parseColor("#FF0000"));
                    }
                } else if (sensorInstance.getAlertType() == Sensor.ZERO) {
                    if (car.isGetZeroAlert()) {
                        frAlertIcon.setVisibility(View.VISIBLE);
                        frBatteryIcon.setVisibility(View.INVISIBLE);
                        frPressureText.setTextColor(Color.parseColor("#FF0000"));

                        if (temperature >= 71) {
                            frTemperatureText.setTextColor(Color.parseColor("#FF0000"));
                        } else {
                            frTemperatureText.setTextColor(Color.parseColor("#000000"));
                        }
                    } else {
                        frAlertIcon.setVisibility(View.INVISIBLE);
                        frBatteryIcon.setVisibility(View.VISIBLE);
                        frPressureText.setTextColor(Color.parseColor("#000000"));
                        frTemperatureText.setTextColor(Color.parseColor("#000000"));

                        if (temperature < 71) {
                            frTemperatureText.setTextColor(Color.parseColor("#000000"));
                            isNormal = true;
                        } else {
                            frTemperatureText.setTextColor(Color.parseColor("#FF0000"));
                        }
                    }
                } else if (sensorInstance.getAlertType() == Sensor.MISSING) {
                    frAlertIcon.setVisibility(View.INVISIBLE);
                    frBatteryIcon.setVisibility(View.INVISIBLE);
                    frPressureText.setTextColor(Color.parseColor("#FF0000"));
                    frTemperatureText.setTextColor(Color.parseColor("#000000"));
                } else if (sensorInstance.getAlertType() == Sensor.BAT_LOW) {
                    frAlertIcon.setVisibility(View.INVISIBLE);
                    frBatteryIcon.setVisibility(View.VISIBLE);
                    frPressureText.setTextColor(Color.parseColor("#000000"));
                    frTemperatureText.setTextColor(Color.parseColor("#000000"));
                    isNormal = true;
                } else if (sensorInstance.getAlertType() == Sensor.TEMP_HIGH) {
                    frAlertIcon.setVisibility(View.VISIBLE);
                    frBatteryIcon.setVisibility(View.INVISIBLE);
                    frPressureText.setTextColor(Color.parseColor("#000000"));
                    frTemperatureText.setTextColor(Color.parseColor("#FF0000"));
                } else {
                    frAlertIcon.setVisibility(View.VISIBLE);
                    frBatteryIcon.setVisibility(View.INVISIBLE);
                    frPressureText.setTextColor(Color.parseColor("#FF0000"));

                    if (temperature >= 71) {
                        frTemperatureText.setTextColor(Color.parseColor("#FF0000"));
                    } else {
                        frTemperatureText.setTextColor(Color.parseColor("#000000"));
                    }
                }

                if (isNormal) {
                    if (isNoSignal) {
                        frTireIcon.setImageResource(R.drawable.tyre_side_01_grey);
                        frLayout.setBackgroundResource(R.drawable.box_empty_no_signal);
                        frPressureText.setTextColor(Color.parseColor("#FF6E6A69"));
                    } else {
                        frTireIcon.setImageResource(R.drawable.tyre_side_01_off);
                        frLayout.setBackgroundResource(R.drawable.box_empty);
                    }
                } else {
                    frTireIcon.setImageResource(R.drawable.tyre_icon_off);

                    if(isNoSignal) {
                        frLayout.setBackgroundResource(R.drawable.box_full_no_signal);
                    }else{
                        frLayout.setBackgroundResource(R.drawable.box_full);
                    }
                }
            } else if (sensorInstance.getTirePosition() == 2) {
                if (sensorInstance.getAlertType() == Sensor.NORMAL) {
                    rrAlertIcon.setVisibility(View.INVISIBLE);
                    rrBatteryIcon.setVisibility(View.VISIBLE);
                    rrPressureText.setTextColor(Color.parseColor("#000000"));

                    if (temperature < 71) {
                        rrTemperatureText.setTextColor(Color.parseColor("#000000"));
                        isNormal = true;
                    } else {
                        rrTemperatureText.setTextColor(Color.parseColor("#FF0000"));
                    }
                } else if (sensorInstance.getAlertType() == Sensor.ZERO) {
                    if (car.isGetZeroAlert()) {
                        rrAlertIcon.setVisibility(View.VISIBLE);
                        rrBatteryIcon.setVisibility(View.INVISIBLE);
                        rrPressureText.setTextColor(Color.parseColor("#FF0000"));

                        if (temperature >= 71) {
                            rrTemperatureText.setTextColor(Color.parseColor("#FF0000"));
                        } else {
                            rrTemperatureText.setTextColor(Color.parseColor("#000000"));
                        }
                    } else {
                        rrAlertIcon.setVisibility(View.INVISIBLE);
                        rrBatteryIcon.setVisibility(View.VISIBLE);
                        rrPressureText.setTextColor(Color.parseColor("#000000"));
                        rrTemperatureText.setTextColor(Color.parseColor("#000000"));

                        if (temperature < 71) {
                            rrTemperatureText.setTextColor(Color.parseColor("#000000"));
                            isNormal = true;
                        } else {
                            rrTemperatureText.setTextColor(Color.parseColor("#FF0000"));
                        }
                    }
                } else if (sensorInstance.getAlertType() == Sensor.MISSING) {
                    rrAlertIcon.setVisibility(View.INVISIBLE);
                    rrBatteryIcon.setVisibility(View.INVISIBLE);
                    rrPressureText.setTextColor(Color.parseColor("#FF0000"));
                    rrTemperatureText.setTextColor(Color.parseColor("#000000"));
                } else if (sensorInstance.getAlertType() == Sensor.BAT_LOW) {
                    rrAlertIcon.setVisibility(View.INVISIBLE);
                    rrBatteryIcon.setVisibility(View.VISIBLE);
                    rrPressureText.setTextColor(Color.parseColor("#000000"));
                    rrTemperatureText.setTextColor(Color.parseColor("#000000"));
                    isNormal = true;
                } else if (sensorInstance.getAlertType() == Sensor.TEMP_HIGH) {
                    rrAlertIcon.setVisibility(View.VISIBLE);
                    rrBatteryIcon.setVisibility(View.INVISIBLE);
                    rrPressureText.setTextColor(Color.parseColor("#000000"));
                    rrTemperatureText.setTextColor(Color.parseColor("#FF0000"));
                } else {
                    rrAlertIcon.setVisibility(View.VISIBLE);
                    rrBatteryIcon.setVisibility(View.INVISIBLE);
                    rrPressureText.setTextColor(Color.parseColor("#FF0000"));
                    rrTemperatureText.setTextColor(Color.parseColor("#000000"));

                    if (temperature >= 71) {
                        rrTemperatureText.setTextColor(Color.parseColor("#FF0000"));
                    } else {
                        rrTemperatureText.setTextColor(Color.parseColor("#000000"));
                    }
                }

                if (isNormal) {
                    if (isNoSignal) {
                        rrTireIcon.setImageResource(R.drawable.tyre_side_01_grey);
                        rrLayout.setBackgroundResource(R.drawable.box_empty_no_signal);
                        rrPressureText.setTextColor(Color.parseColor("#FF6E6A69"));
                    } else {
                        rrTireIcon.setImageResource(R.drawable.tyre_side_01_off);
                        rrLayout.setBackgroundResource(R.drawable.box_empty);
                    }
                } else {
                    rrTireIcon.setImageResource(R.drawable.tyre_icon_off);
                    if(isNoSignal) {
                        rrLayout.setBackgroundResource(R.drawable.box_full_no_signal);
                    }else{
                        rrLayout.setBackgroundResource(R.drawable.box_full);
                    }
                }
            } else if (sensorInstance.getTirePosition() == 3) {
                if (sensorInstance.getAlertType() == Sensor.NORMAL) {
                    rlAlertIcon.setVisibility(View.INVISIBLE);
                    rlBatteryIcon.setVisibility(View.VISIBLE);
                    rlPressureText.setTextColor(Color.parseColor("#000000"));
                    rlTemperatureText.setTextColor(Color.parseColor("#000000"));

                    if (temperature < 71) {
                        rlTemperatureText.setTextColor(Color.parseColor("#000000"));
                        isNormal = true;
                    } else {
                        rlTemperatureText.setTextColor(Color.parseColor("#FF0000"));
                    }
                } else if (sensorInstance.getAlertType() == Sensor.ZERO) {
                    if (car.isGetZeroAlert()) {
                        rlAlertIcon.setVisibility(View.VISIBLE);
                        rlBatteryIcon.setVisibility(View.INVISIBLE);
                        rlPressureText.setTextColor(Color.parseColor("#FF0000"));

                        if(temperature >= 71){
                            rlTemperatureText.setTextColor(Color.parseColor("#FF0000"));
                        }else{
                            rlTemperatureText.setTextColor(Color.parseColor("#000000"));
                        }
                    } else {
                        rlAlertIcon.setVisibility(View.INVISIBLE);
                        rlBatteryIcon.setVisibility(View.VISIBLE);
                        rlPressureText.setTextColor(Color.parseColor("#000000"));
                        rlTemperatureText.setTextColor(Color.parseColor("#000000"));

                        if(temperature < 71){
                            rlTemperatureText.setTextColor(Color.parseColor("#000000"));
                            isNormal = true;
                        }else{
                            rlTemperatureText.setTextColor(Color.parseColor("#FF0000"));
                        }
                    }
                } else if (sensorInstance.getAlertType() == Sensor.MISSING) {
                    rlAlertIcon.setVisibility(View.INVISIBLE);
                    rlBatteryIcon.setVisibility(View.INVISIBLE);
                    rlPressureText.setTextColor(Color.parseColor("#FF0000"));
                    rlTemperatureText.setTextColor(Color.parseColor("#000000"));
                } else if (sensorInstance.getAlertType() == Sensor.BAT_LOW) {
                    rlAlertIcon.setVisibility(View.INVISIBLE);
                    rlBatteryIcon.setVisibility(View.VISIBLE);
                    rlPressureText.setTextColor(Color.parseColor("#000000"));
                    rlTemperatureText.setTextColor(Color.parseColor("#000000"));
                    isNormal = true;
                } else if (sensorInstance.getAlertType() == Sensor.TEMP_HIGH) {
                    rlAlertIcon.setVisibility(View.VISIBLE);
                    rlBatteryIcon.setVisibility(View.INVISIBLE);
                    rlPressureText.setTextColor(Color.parseColor("#000000"));
                    rlTemperatureText.setTextColor(Color.parseColor("#FF0000"));
                } else {
                    rlAlertIcon.setVisibility(View.VISIBLE);
                    rlBatteryIcon.setVisibility(View.INVISIBLE);
                    rlPressureText.setTextColor(Color.parseColor("#FF0000"));

                    if(temperature >= 71){
                        rlTemperatureText.setTextColor(Color.parseColor("#FF0000"));
                    }else{
                        rlTemperatureText.setTextColor(Color.parseColor("#000000"));
                    }
                }

                if (isNormal) {
                    if (isNoSignal) {
                        rlTireIcon.setImageResource(R.drawable.tyre_side_01_grey);
                        rlLayout.setBackgroundResource(R.drawable.box_empty_no_signal);
                        rlPressureText.setTextColor(Color.parseColor("#FF6E6A69"));
                    } else {
                        rlTireIcon.setImageResource(R.drawable.tyre_side_01_off);
                        rlLayout.setBackgroundResource(R.drawable.box_empty);
                    }
                } else {
                    rlTireIcon.setImageResource(R.drawable.tyre_icon_off);
                    if(isNoSignal) {
                        rlLayout.setBackgroundResource(R.drawable.box_full_no_signal);
                    }else{
                        rlLayout.setBackgroundResource(R.drawable.box_full);
                    }
                }
            }
        }
    }
}
