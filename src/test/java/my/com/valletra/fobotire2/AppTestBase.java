/*
 * Base for the app's Robolectric tests: it starts one stub server per test class and hands its URL
 * to the app through system properties. Before each test it wipes the static state that a real
 * process would lose, and it installs the content providers that Android would. The helpers drive
 * the main looper themselves. waitFor runs due work and polls in real time while replies come in
 * on network threads, and idle moves the looper clock on. The sign-in, service-start and
 * screenshot helpers build on these.
 */
package my.com.valletra.fobotire2;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import my.com.valletra.fobotire2.services.FoboService;
import stubs.device.AndroidKeyStoreStandIn;
import stubs.server.StubServer;

/** Starts the stub server before the app is created and points the app's URLs at it. */
public abstract class AppTestBase {

    /**
     * Started once per class, not per test, so the subclasses build their own account names and
     * device addresses for each test.
     */
    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        AndroidKeyStoreStandIn.install();
        server = StubServer.start(0);
        // Set before any test builds an activity or service, so both the API and the migration
        // endpoint point at the stub server.
        System.setProperty("fobo.server.url", server.url());
        System.setProperty("fobo.migration.url", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Android installs the manifest's content providers at start; Robolectric leaves it to the test. */
    /** Each test is a new process of the app: what an earlier test left in static fields is gone. */
    @Before
    public void newProcess() throws Exception {
        app.document.DocumentHelper.repostInProgress = app.document.DocumentHelper.inCarSynced = false;
        app.document.DocumentHelper.loading = app.document.DocumentHelper.busy = false;
        app.document.DocumentHelper.lastError2 = "";
        app.document.DialogManager.activeDialog = null;
        my.com.valletra.fobotire2.models.InCar.getIncarList().clear();
        my.com.valletra.fobotire2.models.Sensor.getSensorList().clear();
        stubs.device.BleDeviceStandIn.stop();
        // Robolectric keeps the process's LocalBroadcastManager: screens of earlier tests would hear this one's.
        java.lang.reflect.Field broadcasts = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        // With LocalBroadcastManager's singleton field null, the next getInstance builds a new
        // manager with no receivers registered.
        broadcasts.set(null, null);
        // The main thread outlives the test: its animation clock still reports the earlier test's
        // time, and a scroll started now would wait for that time to come.
        android.view.animation.AnimationUtils.currentAnimationTimeMillis();
        // Nor does it hear the replies to an earlier test's requests (they would fill its vehicle list).
        java.lang.reflect.Field queue = app.document.ApiClient.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        // cancelAll with a filter that is always true drops every request still queued or in
        // flight, so no reply reaches this test's callbacks; the null check covers the case where
        // no queue exists yet.
        if (queue.get(null) != null) ((com.android.volley.RequestQueue) queue.get(null)).cancelAll(request -> true);
        queue.set(null, null);
        // MileageHelper's GPS session (tracking, listener, location service, broadcaster, last fix, distance) is the process's too.
        for (java.lang.reflect.Field f : app.document.MileageHelper.class.getDeclaredFields()) {
            // Only static fields can be set with a null target; instance fields are left alone.
            if (!java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            // Booleans become false, doubles 0 and every other field null. This holds only while
            // the class has no static final field and no static of another primitive type, since
            // null cannot be unboxed and set would then throw IllegalArgumentException.
            f.set(null, f.getType() == boolean.class ? (Object) false : f.getType() == double.class ? (Object) 0d : null);
        }
    }

    @Before
    public void installProviders() {
        // setupContentProvider creates each provider under its authority and runs its onCreate, so
        // the libraries' start-up code runs before a test uses them.
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class,
                "my.com.valletra.fobotire2.firebaseinitprovider");
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class,
                "my.com.valletra.fobotire2.FacebookInitProvider");
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class,
                "my.com.valletra.fobotire2.com.squareup.picasso");
    }

    /** The app's requests that have had no reply yet. */
    protected static int requestsInFlight() {
        try {
            // Reads Volley's private set of requests that were added and have not finished yet.
            java.lang.reflect.Field current = com.android.volley.RequestQueue.class.getDeclaredField("mCurrentRequests");
            current.setAccessible(true);
            java.util.Set<?> requests = (java.util.Set<?>) current.get(app.document.ApiClient.getQueue(org.robolectric.RuntimeEnvironment.getApplication()));
            // Volley adds and removes entries while holding this set's lock, so the size is read
            // under the same lock.
            synchronized (requests) { return requests.size(); }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Signs in again as an account that exists, as a user would; returns the screen that the sign-in opens. */
    protected static Intent logIn(String email) {
        // Drives the real sign-in screen; every account in these tests is created with the
        // password secret123.
        my.com.valletra.fobotire2.activities.NewLoginActivity login = Robolectric.buildActivity(my.com.valletra.fobotire2.activities.NewLoginActivity.class).setup().get();
        ((android.widget.EditText) login.findViewById(R.id.userEmailLoginTxtEdt)).setText(email);
        ((android.widget.EditText) login.findViewById(R.id.userPasswordLoginTxtEdt)).setText("secret123");
        login.findViewById(R.id.email_login_button).performClick();
        Intent[] opened = {null};
        // nextStarted removes each intent it returns, so the caller gets the sign-in's intent and
        // the queue no longer holds it.
        waitFor(() -> (opened[0] = nextStarted()) != null);
        return opened[0];
    }

    /** Runs the main looper until the condition holds; network replies arrive on other threads. */
    protected static void waitFor(BooleanSupplier condition) {
        // The 15 s deadline is in wall-clock time because replies arrive on real threads; at 20 ms
        // of sleep per pass, that allows at most about 750 checks.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // idle runs only the main-looper work that is due now and does not move the looper
            // clock, so delayed callbacks need idle(Duration) or the callers' own clock steps.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // The condition is not checked again once the deadline has passed; the test fails here.
        fail("condition not met in time");
    }

    /** The activity that the app started last, or null. */
    protected static Intent nextStarted() {
        // getNextStartedActivity removes the intent it returns, so successive calls walk the queue
        // and a loop of calls empties it.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Leaves the account signed in as the sign-in screen does (email, token, flag) and loads its
     * vehicles the way the main screen does.
     */
    protected static void signIn(String email) {
        // Writes the signed-in state directly instead of going through the screen; the token comes
        // from a session that the stub server opens for the email.
        app.document.UserPrefs.setEmail(email);
        app.document.UserPrefs.signIn();
        FoboApplication.instance.putStringPreference("APP_TOKEN", server.newSession(email));
        boolean[] loaded = {false};
        // The callback sets the flag once the vehicle list has been fetched; the array lets the
        // lambda write it.
        app.document.DocumentHelper.getInCarList(() -> loaded[0] = true);
        waitFor(() -> loaded[0]);
    }

    /** Saves what the activity shows as a PNG under target/screenshots. */
    protected static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // An activity that was never laid out has zero size, and createBitmap rejects a zero width
        // or height, so 1080 by 1920 is used instead.
        int width = root.getWidth() > 0 ? root.getWidth() : 1080;
        int height = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the test run's working directory; mkdirs creates the folder on
        // first use.
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Every permission granted, location and Wi-Fi scanning on, no battery optimisation, sounds that play. */
    protected static void readyPhone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_IMAGES);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setIsScanAlwaysAvailable(true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        FoboApplication.instance.putBooleanPreference("CRASH_ANALYTIC_PERMISSION", true);
        // Every media source reports a 60000 ms duration and no preparation delay, so the app's
        // sounds can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /**
     * The service that the app asked Android to start, created and started as Android does, and
     * listed among the running services.
     */
    protected static ServiceController<FoboService> startedService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Pops started-service intents in order; any that come before FoboService's are discarded,
        // so a second call finds only later ones.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(FoboService.class.getName())) {
                ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
                running.service = intent.getComponent();
                // Listing the service among the running ones means that code asking
                // ActivityManager which services run will see it.
                shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
                // startCommand with flags 0 and start id 1, as for a first start.
                return Robolectric.buildService(FoboService.class, intent).create().startCommand(0, 1);
            }
        }
        // Reached when the queue held no FoboService intent, including when it was empty.
        throw new AssertionError("FoboService was not started");
    }

    /** Lets main-looper time pass: advertisements, timers and posted callbacks run. */
    protected static void idle(Duration duration) {
        // Unlike waitFor, this moves the looper clock by the given time and runs what falls due
        // within it.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Starts the watch program beside the phone app: the phone's WearService, as FoboService starts
     * it, and the watch's launcher screen; the data-layer stand-in links the two.
     */
    protected static com.norrarix.fobotire2.activities.CarListActivity startWatch() {
        Robolectric.buildService(my.com.valletra.fobotire2.services.WearService.class).create();
        return Robolectric.buildActivity(com.norrarix.fobotire2.activities.CarListActivity.class).setup().get();
    }
}
