/*
 * Shared harness for the app's Robolectric tests. Before each test it starts a fresh
 * DispatchServer on a free port, points the app's server URL property at it, grants phone and
 * location permissions and clears static state. After each test the server stops. Helpers start
 * BaseActivity and run the main looper. Others poll conditions with real sleeps while HTTP replies
 * arrive, read the fragment shown in the container, and save or perform a registration.
 */
package com.galdara.taxi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.galdara.taxi.common.api.NetworkCommands;
import com.galdara.taxi.common.dbase.DatabaseHelper;
import com.galdara.taxi.common.location.LocationProvider;
import com.galdara.taxi.fragments.CentralListOrdersFragment;
import com.galdara.taxi.models.ApiStructures;
import com.galdara.taxi.models.UserInfo;
import com.galdara.taxi.stub.DispatchServer;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Starts the dispatch server stand-in in-process for each test and points the app at it; resets
 * the app's per-process singletons, which outlive a test in Robolectric's sandbox.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TaxiTestBase {
    /**
     * The number registrations in these tests use; registerOnScreen sets the same digits, without
     * the plus, as the SIM number.
     */
    protected static final String PHONE = "+380501234567";
    protected DispatchServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        // A new server per test reads its data again, so codes, orders and driver state never
        // carry over; the relative path resolves against the working directory.
        server = new DispatchServer(DispatchServer.DEFAULT_DATA);
        server.start(0);
        // Set before any activity starts, since port 0 gives a different port each time.
        System.setProperty(NetworkCommands.SERVER_URL_PROPERTY, server.getUrl());
        app = RuntimeEnvironment.getApplication();
        // Granted up front so the app's phone-state and fine-location reads are permitted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        resetSingleton(UserInfo.class, "instance");
        resetSingleton(DatabaseHelper.class, "instance");
    }

    @After
    public void stopServer() {
        // Stopping frees the port; when a test restarts the server, this stops the restarted one,
        // since start replaced it.
        server.stop();
    }

    private static void resetSingleton(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // For a static field the target object is ignored, so null is passed for it.
        field.set(null, null);
    }

    /** Saves a registration in region 1 (Kyiv), as a finished registration leaves it. */
    protected void register() {
        register("{Id:1,RegionRU:'Киев',Provider:'kiev-center'}");
    }

    protected void register(String regionJson) {
        // Gson's fromJson reads this single-quoted, unquoted-name JSON leniently; the Provider
        // read here is what setProvider stores next.
        ApiStructures.Region region = new Gson().fromJson(regionJson, ApiStructures.Region.class);
        UserInfo userInfo = UserInfo.getInstance(app);
        userInfo.update(PHONE, "device-1", "Тест", region);
        userInfo.setProvider(region.Provider);
        // Persisting lets a new UserInfo(app) and a fresh activity see the user as registered.
        userInfo.saveRegisterInfo();
    }

    /** Registers on the screen as a new user does, the SIM's number left as read: home opens. */
    protected BaseActivity registerOnScreen() throws Exception {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The number is given without the plus; simNumberLeftAsReadRegistersWithoutConfirmation
        // expects it saved as PHONE, with the plus.
        shadowOf(telephony).setLine1Number("380501234567");
        BaseActivity activity = openRegistration();
        ((EditText) activity.findViewById(R.id.text_name)).setText("Тест");
        // Only the name is typed; the phone field is left as the app read it from the SIM.
        activity.findViewById(R.id.button_register).performClick();
        waitForScreen(activity, CentralListOrdersFragment.class);
        return activity;
    }

    protected BaseActivity openRegistration() throws Exception {
        final BaseActivity activity = startApp();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The register button stays disabled until the regions arrive, so this waits out
                // the RegionsQuery round trip.
                return activity.findViewById(R.id.button_register).isEnabled();
            }
        });
        return activity;
    }

    protected BaseActivity startApp() {
        // setup() takes the activity through create, start and resume before the looper is idled.
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        // Runs the tasks queued on the main looper, including callbacks posted from other threads
        // since the last idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the condition holds, while server replies come in. Counts real
     * sleeps: Robolectric's clock stands still.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // 750 rounds with a 20 ms sleep give about 15 seconds before the test fails.
        for (int i = 0; i < 750; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting");
    }

    protected static Fragment shown(BaseActivity activity) {
        // The fragment now in the container, or null if none is there.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    protected static void waitForScreen(final BaseActivity activity, final Class<?> screen) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isInstance(shown(activity));
            }
        });
    }

    /** LocationProvider's fix outlives a test too. */
    @Before
    public void forgetLocation() throws Exception {
        // This also runs as a @Before; JUnit does not fix its order against startServer, and
        // neither needs the other.
        Field location = LocationProvider.class.getDeclaredField("mCurrentLocation");
        location.setAccessible(true);
        location.set(LocationProvider.getInstance(), null);
    }
}
