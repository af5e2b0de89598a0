/*
 * Robolectric tests of start-up and the home screen. They cover loading registers (towns, streets,
 * object places) into the database, reading provider settings, the GPS prompt, the home buttons,
 * the settings screen and registering anew. Each test registers and starts the app, then waits on
 * conditions built from the progress indicators shown so far and the saved flags in UserInfo.
 * Comparing indicator counts before and after a start tells whether that start began a download.
 */
package com.galdara.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;

import com.galdara.taxi.common.dbase.DatabaseHelper;
import com.galdara.taxi.fragments.BaseFragment;
import com.galdara.taxi.fragments.CentralListOrdersFragment;
import com.galdara.taxi.fragments.CreateNewOrderFragment;
import com.galdara.taxi.fragments.OrderHistoryFragment;
import com.galdara.taxi.fragments.OrdersCurrentFragment;
import com.galdara.taxi.fragments.RegisterFragment;
import com.galdara.taxi.fragments.SettingsFragment;
import com.galdara.taxi.models.ApiStructures;
import com.galdara.taxi.models.Enums;
import com.galdara.taxi.models.Order;
import com.galdara.taxi.models.UserInfo;
import com.galdara.taxi.view.CustomProgressDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

public class HomeScreenTest extends TaxiTestBase {

    @Test
    public void registersAreLoadedIntoDatabaseOnce() throws Exception {
        register();
        final UserInfo user = UserInfo.getInstance(app);
        // With the server stopped, the load fails: one indicator is shown and hidden, and towns
        // stay unsaved.
        server.stop();
        startApp();
        waitFor(indicatorHidden());
        assertEquals(1, indicators(false));
        assertFalse(user.isTownsSaved());

        server.start(0);
        // The restarted server may be on a new port, so the app is pointed at it through the
        // taxi.server property.
        System.setProperty("taxi.server", server.getUrl());
        startApp();
        waitFor(registersSaved(user));
        // Dialog 1 is the indicator of the second start.
        assertEquals("Загрузка…", shadowOf((CustomProgressDialog) ShadowDialog.getShownDialogs().get(1)).getMessage());
        assertTrue(user.isTownsSaved());
        DatabaseHelper db = DatabaseHelper.getHelper(app);
        assertEquals(2, db.getDao(ApiStructures.Town.class).countOf());
        assertEquals(4, db.getDao(ApiStructures.Street.class).countOf());
        assertEquals(2, db.getDao(ApiStructures.ObjectPlace.class).countOf());

        // Once everything is saved, a further start shows no new indicator, so nothing is
        // downloaded again.
        int shown = indicators(false);
        startApp();
        assertEquals(shown, indicators(false));

        user.clearAll();
        // After clearing the user, registering in Одесса loads only that town's data. Every table
        // is replaced rather than added to, so each count drops to 1.
        register("{Id:2,RegionRU:'Одесса',Provider:'odessa-center'}");
        startApp();
        waitFor(registersSaved(user, "OD"));
        assertEquals(1, db.getDao(ApiStructures.Town.class).countOf());
        assertEquals(1, db.getDao(ApiStructures.Street.class).countOf());
        assertEquals(1, db.getDao(ApiStructures.ObjectPlace.class).countOf());
    }

    @Test
    public void providerOfRegionGivesSettings() throws Exception {
        register();
        startApp();
        final SharedHelper settings = ((TaxiApplication) app).getSharedHelper();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Provider settings and registers arrive separately, so the wait covers both: the
                // 40-minute preorder interval and the saved town.
                return settings.getPreorderStartInterval() == 40 && registersSaved(UserInfo.getInstance(app)).call();
            }
        });
        assertEquals(11, settings.getProviderId());
        assertEquals(Enums.CarClasses.Standard, settings.getDefaultCarClass());
        assertTrue(settings.getUseTaximeter());
        assertFalse(settings.getTaximeterAlways());
        assertEquals("+38", settings.getPhonePrefix());
        assertEquals(30, settings.getDriverConfirmTime());
        assertTrue(settings.getRoundOrderPaySum());
        assertEquals("+380442000000", settings.getDispatchPhones());
    }

    @Test
    public void firstStartLoadsSavedProviderInfoOnce() throws Exception {
        register();
        // Marking towns saved leaves only the provider info to fetch at start.
        UserInfo.getInstance(app).setTownsSaved();
        TaxiApplication taxi = (TaxiApplication) app;
        final SharedHelper settings = taxi.getSharedHelper();
        settings.saveProviderId(99);
        startApp();
        // For provider 99 the start logs under the Crashlytics tag; the wait ends on that log,
        // after which the confirm time reads 60.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ShadowLog.getLogsForTag("Crashlytics").isEmpty();
            }
        });
        assertEquals(60, settings.getDriverConfirmTime());
        // The first-start flag is cleared even though that load failed.
        assertFalse(taxi.isFirtsStart());

        // Setting first start again with provider 21 loads its settings: a 45-second confirm time
        // and Economy.
        taxi.setIsFirtsStart(true);
        settings.saveProviderId(21);
        startApp();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return settings.getDriverConfirmTime() == 45;
            }
        });
        assertEquals(Enums.CarClasses.Economy, settings.getDefaultCarClass());
    }

    @Test
    public void gpsOffIsAskedOncePerScreen() throws Exception {
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        register();
        UserInfo.getInstance(app).setTownsSaved();
        BaseActivity activity = startApp();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.onGps), shadowOf(dialog).getMessage());
        // The positive button opens the system location settings.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Going to settings and back with the back button asks no second time: still one dialog.
        click(activity, R.id.button_settings);
        click(activity, R.id.im_btn_back);
        assertTrue(shown(activity) instanceof CentralListOrdersFragment);
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Returning home through the drawer button shows the prompt again, and the negative button
        // dismisses it.
        click(activity, R.id.button_settings);
        click(activity, R.id.drawer_button);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void homeButtonsOpenScreens() throws Exception {
        BaseActivity activity = registerOnScreen();
        UserInfo user = UserInfo.getInstance(app);
        waitFor(registersSaved(user));
        // An existing order lets the test see that the new-order button replaces it.
        user.newOrder();
        Order old = user.getOrder();
        open(activity, R.id.button_new_order, CreateNewOrderFragment.class);
        assertNotSame(old, user.getOrder());
        open(activity, R.id.button_advance_order, OrdersCurrentFragment.class);
        open(activity, R.id.button_archieve, OrderHistoryFragment.class);
        click(activity, R.id.button_call);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:808", call.getDataString());

        // The drawer button leads from settings back home with one back-stack entry.
        click(activity, R.id.button_settings);
        click(activity, R.id.drawer_button);
        assertTrue(shown(activity) instanceof CentralListOrdersFragment);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

        activity.onBackPressed();
        // The first back press only shows the press-again toast.
        assertEquals("Нажмите еще раз для выхода", ShadowToast.getTextOfLatestToast());
        Field pressed = BaseFragment.class.getDeclaredField("bptime");
        pressed.setAccessible(true);
        // Setting bptime 5.1 s back makes the next press count as a first press again, so only the
        // third press finishes the activity.
        pressed.setLong(shown(activity), System.currentTimeMillis() - 5100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsShowRegistrationAndRegisterAnew() throws Exception {
        BaseActivity activity = registerOnScreen();
        waitFor(registersSaved(UserInfo.getInstance(app)));
        click(activity, R.id.button_settings);
        assertTrue(shown(activity) instanceof SettingsFragment);
        assertEquals(activity.getString(R.string.settings), ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals(PHONE, ((TextView) activity.findViewById(R.id.text_phone)).getText().toString());
        assertEquals("Киев", ((TextView) activity.findViewById(R.id.text_region)).getText().toString());

        // Registering anew opens the register screen and starts no download. No indicator is left
        // showing, and a fresh UserInfo reads as unregistered.
        int downloads = indicators(false);
        click(activity, R.id.button_register_again);
        assertTrue(shown(activity) instanceof RegisterFragment);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(downloads, indicators(false));
        assertEquals(0, indicators(true));
        assertFalse(new UserInfo(app).isRegistered());
    }

    @Test
    public void registersArrivingAfterRegisterAnewAreDropped() throws Exception {
        register();
        BaseActivity activity;
        // The start and registering anew run while holding the server object's lock. The test then
        // expects the registers that reach the app afterwards to leave towns unsaved.
        synchronized (server) {
            activity = startApp();
            click(activity, R.id.button_settings);
            click(activity, R.id.button_register_again);
        }
        waitFor(indicatorHidden());
        assertTrue(shown(activity) instanceof RegisterFragment);
        assertFalse(UserInfo.getInstance(app).isTownsSaved());
    }

    private static void click(BaseActivity activity, int view) {
        activity.findViewById(view).performClick();
        // Runs queued main-looper work so the click's screen change is done before any assertion.
        idle();
    }

    private static void open(BaseActivity activity, int button, Class<?> screen) {
        click(activity, button);
        assertTrue(screen.isInstance(shown(activity)));
        activity.onBackPressed();
        idle();
        assertTrue(shown(activity) instanceof CentralListOrdersFragment);
    }

    private static int indicators(boolean showing) {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // With showing false, every progress dialog shown so far counts; with true, only those
            // still on screen.
            count += dialog instanceof CustomProgressDialog && (!showing || dialog.isShowing()) ? 1 : 0;
        }
        return count;
    }

    private static Callable<Boolean> indicatorHidden() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return indicators(true) == 0;
            }
        };
    }

    private static Callable<Boolean> registersSaved(final UserInfo user) {
        return registersSaved(user, "KV");
    }

    private static Callable<Boolean> registersSaved(final UserInfo user, String town) {
        final ApiStructures.Town first = new ApiStructures.Town();
        // Only Code is set on the town used to check the saved flag.
        first.Code = town;
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Also waits for the indicator, which SaveDBAsyncTask.onPostExecute hides after
                // setting the flag.
                return user.isDataForTownSaved(first) && indicatorHidden().call();
            }
        };
    }
}
