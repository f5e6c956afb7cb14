package my.com.valletra.fobotire2;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import stubs.device.AndroidKeyStoreStandIn;
import stubs.server.StubServer;

/** Starts the stub server before the app is created and points the app's URLs at it. */
public abstract class AppTestBase {

    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        AndroidKeyStoreStandIn.install();
        server = StubServer.start(0);
        System.setProperty("fobo.server.url", server.url());
        System.setProperty("fobo.migration.url", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Android installs the manifest's content providers at start; Robolectric leaves it to the test. */
    @Before
    public void installProviders() {
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class,
                "my.com.valletra.fobotire2.firebaseinitprovider");
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class,
                "my.com.valletra.fobotire2.FacebookInitProvider");
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class,
                "my.com.valletra.fobotire2.com.squareup.picasso");
    }

    /** Runs the main looper until the condition holds; network replies arrive on other threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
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
        fail("condition not met in time");
    }

    /** The activity that the app started last, or null. */
    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Leaves the account signed in as the sign-in screen does (email, token, flag) and loads its
     * vehicles the way the main screen does.
     */
    protected static void signIn(String email) {
        app.document.UserPrefs.setEmail(email);
        app.document.UserPrefs.signIn();
        FoboApplication.instance.putStringPreference("APP_TOKEN", server.newSession(email));
        boolean[] loaded = {false};
        app.document.DocumentHelper.getInCarList(() -> loaded[0] = true);
        waitFor(() -> loaded[0]);
    }

    /** Saves what the activity shows as a PNG under target/screenshots. */
    protected static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 1080;
        int height = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
