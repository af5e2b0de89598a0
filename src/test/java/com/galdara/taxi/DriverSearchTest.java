/*
 * Robolectric tests that take the app from a registered start through a new order to the driver
 * search list and the order screen that follows. openDriverList brings each test to a list of
 * three drivers, and tap selects one and waits for the order screen. The checks read list rows,
 * the shown fragment's views and the latest popup window. The driver confirmation countdown is run
 * by idling the main looper for whole seconds.
 */
package com.galdara.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdara.taxi.common.api.NetworkCommands;
import com.galdara.taxi.common.api.Request;
import com.galdara.taxi.common.network.cache.ImageCache;
import com.galdara.taxi.fragments.CentralListOrdersFragment;
import com.galdara.taxi.fragments.CreateNewOrderFragment;
import com.galdara.taxi.fragments.GettingDriverFragment;
import com.galdara.taxi.fragments.OrderHistoryFragment;
import com.galdara.taxi.fragments.SearchCarFragment;
import com.galdara.taxi.models.Enums;
import com.galdara.taxi.models.Order;
import com.galdara.taxi.models.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

public class DriverSearchTest extends TaxiTestBase {
    private BaseActivity activity;

    /**
     * ImageCache is a singleton in a static field; a fresh one per test keeps photos cached by an
     * earlier test from making rows look loaded already.
     */
    @Before
    public void resetImageCache() throws Exception {
        Field instance = ImageCache.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, new ImageCache());
    }

    @Test
    public void driverListNearestFirstWithPhotosAndTapOffers() throws Exception {
        ListView list = openDriverList();
        assertNames(list, "Петр", "Иван", "Олег");
        View row = list.getChildAt(1);
        assertEquals("Skoda Octavia\nбелый, 2016 0.3 км 1 мин", text(row, R.id.car_model) + " "
                + text(row, R.id.distance_to_driver) + " " + text(row, R.id.time_to_driver));
        Bitmap defaultIcon = BitmapFactory.decodeResource(app.getResources(), R.drawable.user_defolt_icon);
        for (int i = 0; i < 3; i++) {
            // A row whose photo is not cached yet must show the default icon. Once cached, the
            // view must hold the very same Bitmap instance, compared with ==.
            assertTrue(cached(list, i) == null ? photo(list, i).sameAs(defaultIcon) : photo(list, i) == cached(list, i));
        }
        // Photos load asynchronously, so this waits until each of the three rows shows its cached
        // bitmap.
        waitFor(() -> photo(list, 0) == cached(list, 0) && photo(list, 1) == cached(list, 1) && photo(list, 2) == cached(list, 2));

        tap(list, 1);
        // Tapping row 1 makes driver 1 the order's driver.
        assertEquals(1, order().getDriver().DriverId);
    }

    @Test
    public void unconfirmedDriverRunsOutAcceptingOneConfirms() throws Exception {
        tap(openDriverList(), 0);
        // Until the driver confirms, the popup keeps its accepted section hidden.
        assertEquals(View.GONE, shownIn(R.id.order_accepted_layout));
        // The countdown starts from the provider's 30 seconds; 29 is allowed in case a tick passed
        // before the read.
        assertTrue(text(popup(), R.id.tv_count_down).matches("00:(30|29)"));

        // After 29 seconds the screen still waits, and the 30th second ends it.
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertTrue(shown(activity) instanceof GettingDriverFragment);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        waitForScreen(activity, SearchCarFragment.class);
        // Running out counts as a refusal: a toast, the driver cleared, and driver 2 (Петр) stored
        // as bad for this order. This is why the reloaded list holds only two rows.
        assertEquals(activity.getString(R.string.driver_refused), ShadowToast.getTextOfLatestToast());
        assertNull(order().getDriver());
        assertTrue(activity.getRestoreManager().mBadDrivers.contains(order().getId(), 2));
        ListView list = waitForRows(R.id.lv_drivers, 2);
        assertNames(list, "Иван", "Олег");

        // This time the chosen driver confirms, so the accepted section appears.
        tap(list, 0);
        waitFor(() -> shownIn(R.id.order_accepted_layout) == View.VISIBLE);
    }

    @Test
    public void orderScreenForLiveAndArchivedOrders() throws Exception {
        ListView list = openDriverList();
        order().getOrderInfo().PlannedPayment = 4000; // the new-order screen's estimate
        tap(list, 1);
        // With PlannedPayment 4000 the cost reads as the range "36 .. 44 грн". The destination
        // field is empty because only the pickup address was set.
        assertScreen("Крещатик, 22", "Крещатик, 22", "", "Ближайшее время", "Иван", "36 .. 44 грн");
        // The status arrives asynchronously; once the label reads as on the way, the order is
        // Accepted.
        waitFor(() -> "Водитель в пути".equals(text(popup(), R.id.label)));
        assertEquals(Enums.OrderStt.Accepted, order().getOrderStt());

        activity.findViewById(R.id.drawer_button).performClick();
        waitForScreen(activity, CentralListOrdersFragment.class);
        activity.findViewById(R.id.button_archieve).performClick();
        waitForScreen(activity, OrderHistoryFragment.class);
        // The history holds two orders; row 1 has a destination, driver Олег and a fixed cost of
        // 85 грн.
        tap(waitForRows(R.id.lv_order_history, 2), 1);
        assertScreen("Крещатик, 22", "Крещатик, 22", "Вокзальная, 1", "Ближайшее время", "Олег", "85 грн");
        // For that order the popup shows the accepted section and the call button but no reject
        // button.
        assertEquals(View.VISIBLE, shownIn(R.id.order_accepted_layout));
        assertEquals(View.GONE, shownIn(R.id.btn_reject));
        assertEquals(View.VISIBLE, shownIn(R.id.btn_call_driver));

        activity.onBackPressed();
        // Row 0 is the other way round: reject shown, call hidden.
        tap(waitForRows(R.id.lv_order_history, 2), 0);
        assertEquals(View.GONE, shownIn(R.id.btn_call_driver));
        assertEquals(View.VISIBLE, shownIn(R.id.btn_reject));
    }

    @Test
    public void popupCallsClosesAndRejects() throws Exception {
        tap(openDriverList(), 1);
        waitFor(() -> shownIn(R.id.btn_call_driver) == View.VISIBLE);
        // Each call button starts an ACTION_CALL to its number: the driver's phone, then the
        // dispatch phone that HomeScreenTest reads from the provider settings.
        assertCall(R.id.btn_call_driver, "tel:+380501110001");
        assertCall(R.id.btn_call_coordinator, "tel:+380442000000");
        reopenPopup().findViewById(R.id.btn_back).performClick();
        // Back dismisses the popup.
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());

        reopenPopup().findViewById(R.id.btn_reject).performClick();
        // Rejecting returns to the home list with one back-stack entry and cancels the order
        // locally. The server's own status for that order then reports the client's rejection.
        waitForScreen(activity, CentralListOrdersFragment.class);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(Enums.OrderStt.Cancelled, order().getOrderStt());
        UserInfo userInfo = UserInfo.getInstance(app);
        assertEquals(Enums.OrderSubStt.RejectedByClient, new NetworkCommands.OrderStatusQueryApi(userInfo,
                new Request.OrderStatusQueryRequest(userInfo, order().getId())).execute().Response.SubStatus);
    }

    /** Registered in Kyiv with its provider, located at Крещатик 22, a new order sent to search. */
    private ListView openDriverList() throws Exception {
        register();
        ((TaxiApplication) app).getSharedHelper().saveProviderId(11);
        LocationManager manager = app.getSystemService(LocationManager.class);
        // GPS is enabled before start, or the app would first ask to turn it on.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        activity = startApp();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(50.4501);
        location.setLongitude(30.5234);
        shadowOf(manager).simulateLocation(location);
        // The 30-second confirm time marks that the provider settings have arrived before an order
        // is built.
        waitFor(() -> activity.getSharedHelper().getDriverConfirmTime() == 30);
        activity.findViewById(R.id.button_new_order).performClick();
        waitForScreen(activity, CreateNewOrderFragment.class);
        // The pickup address is filled in from the location asynchronously.
        waitFor(() -> "Крещатик, 22".equals(order().getChosenAddressList().get(0).name));
        activity.findViewById(R.id.button_search_driver).performClick();
        waitForScreen(activity, SearchCarFragment.class);
        return waitForRows(R.id.lv_drivers, 3);
    }

    private void assertCall(int button, String uri) {
        reopenPopup().findViewById(button).performClick();
        // getNextStartedActivity takes the call intent off the queue, so each check sees its own
        // button's intent.
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + uri, call.getAction() + call.getDataString());
    }

    private View reopenPopup() {
        // Clicking the order screen's root view shows the popup again, and idle lets it appear
        // before it is read.
        shown(activity).getView().performClick();
        idle();
        return popup();
    }

    private Order order() {
        return UserInfo.getInstance(app).getOrder();
    }

    private View popup() {
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    private int shownIn(int popupViewId) {
        return popup().findViewById(popupViewId).getVisibility();
    }

    private void assertScreen(String... texts) {
        // The order of the expected texts given to assertScreen.
        int[] ids = {R.id.address_from, R.id.address_from_details, R.id.address_to, R.id.order_time, R.id.driver_name, R.id.order_cost};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(texts[i], text(shown(activity).getView(), ids[i]));
        }
    }

    private static void assertNames(ListView list, String... names) {
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], text(list.getChildAt(i), R.id.driver_name));
        }
    }

    private ListView waitForRows(int listId, int rows) throws Exception {
        waitFor(() -> {
            ListView list = activity.findViewById(listId);
            // A non-zero child count means rows are laid out, not only counted, since the checks
            // read child views.
            return list != null && list.getCount() == rows && list.getChildCount() > 0;
        });
        return activity.findViewById(listId);
    }

    private static Bitmap cached(ListView list, int position) {
        // The row's item id is the key into ImageCache.
        return ImageCache.getInstance().get((int) list.getItemIdAtPosition(position));
    }

    private static Bitmap photo(ListView list, int position) {
        return ((BitmapDrawable) ((ImageView) list.getChildAt(position).findViewById(R.id.taxi_logo)).getDrawable()).getBitmap();
    }

    /** Taps the row and waits for the order screen that it opens. */
    private void tap(ListView list, int position) throws Exception {
        // Passes the child, position and id as a real tap would, so the list's item listener gets
        // the same arguments.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        waitForScreen(activity, GettingDriverFragment.class);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
