/*
 * Robolectric tests drive the new-order screen of the started app through its views. Each test
 * first calls openNewOrder, then clicks buttons, types into the route search fields and simulates
 * GPS fixes. It checks list rows, text views, toasts and the order held by UserInfo. Every helper
 * reads the activity field that openNewOrder sets, so openNewOrder must run first. Waiting goes
 * through conditions handed to waitFor and waitForScreen, and a progress view that is no longer
 * VISIBLE is taken as the end of a cost estimate.
 */
package com.galdara.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galdara.taxi.common.api.NetworkCommands;
import com.galdara.taxi.common.api.Request;
import com.galdara.taxi.common.dbase.DatabaseHelper;
import com.galdara.taxi.fragments.CentralListOrdersFragment;
import com.galdara.taxi.fragments.CreateNewOrderFragment;
import com.galdara.taxi.fragments.GettingDriverFragment;
import com.galdara.taxi.fragments.RouteFragment;
import com.galdara.taxi.fragments.SearchCarFragment;
import com.galdara.taxi.models.Address;
import com.galdara.taxi.models.ApiStructures;
import com.galdara.taxi.models.Enums;
import com.galdara.taxi.models.Order;
import com.galdara.taxi.models.UserInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.concurrent.Callable;

public class NewOrderTest extends TaxiTestBase {
    /**
     * Set by openNewOrder; all view lookups in the helpers go through it, so it is null before
     * that call.
     */
    private BaseActivity activity;

    /**
     * The address list opens with two placeholder rows, and only a simulated fix replaces row 0
     * with the address found for those coordinates.
     */
    @Test
    public void pickupWaitsForFixThenTakesNearestAddress() throws Exception {
        openNewOrder();
        assertEquals("Откуда", row(0));
        assertEquals("Куда", row(1));
        fixAt(50.4368, 30.5105, "Саксаганского, 10");
    }

    @Test
    public void routeEditorBuildsRouteFromRegistersAndHistory() throws Exception {
        openNewOrder();
        // Stored in the address history with street and house filled in before the route editor
        // opens.
        Address history = new Address("Саксаганского, 10", 2);
        history.street = "Саксаганского";
        history.house = "10";
        DatabaseHelper.getHelper(app).getAddressDao().createOrUpdateHistory(history);
        click(R.id.image_edit, RouteFragment.class);
        // The route editor starts with no points while the pickup is still unresolved.
        assertEquals(0, list(R.id.route_list).getCount());
        fix(50.4368, 30.5105); // the fix that the pickup waited for comes while the route is edited
        // First run the queued work, then wait for the reply to the fix to be posted, then run
        // that reply.
        idle();
        awaitReply();
        idle();
        // A street picked with an empty house field is refused with the enter-house toast, so the
        // same street is picked again with house 22.
        pick("Крещ", "", 0);
        assertEquals(activity.getString(R.string.enter_house), ShadowToast.getTextOfLatestToast());
        pick("Крещ", "22", 0);
        pick("Олимп", "", 0);
        pick("Сакс", "", 1);
        // Clicking the second route row removes that point; after saving, only the first and last
        // picks are shown.
        list(R.id.route_list).performItemClick(null, 1, 1);
        click(R.id.button_save, CreateNewOrderFragment.class);
        assertEquals("Крещатик, 22", row(0));
        assertEquals("Саксаганского, 10", row(1));
        // Kept as a reference so that, after the second save, the same object's planned values can
        // be checked before any wait.
        ApiStructures.OrderInfo info = order().getOrderInfo();
        assertEquals("Саксаганского, 10", info.OrderPoints[0].Address);
        waitForEstimate();

        click(R.id.image_edit, RouteFragment.class);
        list(R.id.route_list).performItemClick(null, 1, 1);
        activity.findViewById(R.id.button_save).performClick();
        // Checked right after the click, so planned distance plus duration must already be zero
        // while the new estimate is pending.
        assertEquals(0, info.PlannedDistance + info.PlannedDuration, 0);
        waitForScreen(activity, CreateNewOrderFragment.class);
        waitForEstimate();
        assertEquals("36 .. 44 грн", text(R.id.order_cost));
    }

    @Test
    public void estimateIsAskedOnceThenShownFromOrder() throws Exception {
        openNewOrder();
        // The route is saved and progress is checked while the test holds the server object's
        // lock; the estimate is awaited only after the lock is released.
        synchronized (server) {
            editRoute("Крещатик", "22", "Вокзальная", "1");
            assertEquals(View.VISIBLE, progress());
        }
        waitForEstimate();
        assertEquals("58 .. 70 грн", text(R.id.order_cost));
        assertEquals("2", text(R.id.tv_estimated_distance));

        // Opening the route editor and backing out without saving must not start another estimate:
        // progress stays INVISIBLE and the cost shows the other format, "63..73 грн".
        click(R.id.image_edit, RouteFragment.class);
        activity.onBackPressed();
        waitForScreen(activity, CreateNewOrderFragment.class);
        assertEquals(View.INVISIBLE, progress());
        assertEquals("63..73 грн", text(R.id.order_cost));
    }

    @Test
    public void searchDriverRefusesWithoutNetworkEconomyPickupOrPlace() throws Exception {
        openNewOrder();
        // The active network is cleared for the first click and put back after it, so the later
        // clicks get past the network check.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        send(R.id.button_search_driver, activity.getString(R.string.network_error));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Economy is refused first; switching to Standard exposes the next refusal, a route with
        // too few addresses.
        order().getOrderInfo().CarClass = Enums.CarClasses.Economy;
        send(R.id.button_search_driver, "Для класса Эконом режим недоступен");
        order().getOrderInfo().CarClass = Enums.CarClasses.Standard;
        send(R.id.button_search_driver, activity.getString(R.string.min_address_list_required));
        // A one-point route at house 99 passes the count check but is refused as not found, and
        // the progress view must end INVISIBLE.
        editRoute("Крещатик", "99");
        waitForEstimate();
        send(R.id.button_search_driver, activity.getString(R.string.error_address_not_found));
        assertEquals(View.INVISIBLE, progress());
    }

    @Test
    public void searchDriverOpensSearchForLiveOrderAndDriverScreenForPreorder() throws Exception {
        // With a resolved pickup, a live order is created and the car search screen opens; the
        // pickup is stored in the address table with type 2.
        openNewOrder();
        fixAt(50.4502, 30.5236, "Крещатик, 22");
        click(R.id.button_search_driver, SearchCarFragment.class);
        assertEquals(Enums.OrderStt.Created, order().getOrderStt());
        assertEquals(2, DatabaseHelper.getHelper(app).getAddressDao().queryForEq("house", "22").get(0).type);

        order().getOrderInfo().DriverId = 1; // as the old order's driver leaves its info
        order().getOrderInfo().DriverName = "Иван";
        // A cancelled order makes the new-order button show a dialog, and its positive button
        // brings the old route back with the old pickup in row 0.
        order().setOrderStt(Enums.OrderStt.Cancelled);
        activity.toMainScreen();
        idle();
        activity.findViewById(R.id.button_new_order).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(rowIs("Крещатик, 22"));
        // A preorder 7200000 ms (two hours) ahead opens the driver screen instead, in CarSearch,
        // with the order's id copied into its info and an empty driver name despite the old
        // driver's leftovers.
        order().getOrderInfo().Preorder = true;
        order().getOrderInfo().PlannedSupply = new Date(System.currentTimeMillis() + 7200000);
        click(R.id.button_search_driver, GettingDriverFragment.class);
        assertEquals(Enums.OrderSubStt.CarSearch, order().getOrderSubStt());
        assertEquals(order().getId(), order().getOrderInfo().OrderId);
        assertEquals("", text(R.id.driver_name));

        // The reject button in the popup returns to the order list, and the server then reports
        // the order as Cancelled.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_reject2).performClick();
        waitForScreen(activity, CentralListOrdersFragment.class);
        UserInfo user = UserInfo.getInstance(app);
        assertEquals(Enums.OrderStt.Cancelled, new NetworkCommands.OrderStatusQueryApi(user,
                new Request.OrderStatusQueryRequest(user, order().getId())).execute().Response.Status);
    }

    @Test
    public void preorderWhoseInfoCannotBeFetchedStopsProgressWithMessage() throws Exception {
        openNewOrder();
        fixAt(50.4502, 30.5236, "Крещатик, 22");
        order().getOrderInfo().Preorder = true;
        order().getOrderInfo().PlannedSupply = new Date(System.currentTimeMillis() + 7200000);
        activity.findViewById(R.id.button_search_driver).performClick();
        // Waits until the server has given the order an id.
        waitFor(() -> order().getId() > 0);
        awaitReply(); // to the status query; the info query that follows finds no server
        // Stopped so that the order-info query fails, which must hide the progress view, keep
        // CarSearch, stay on the new-order screen and show a non-empty toast.
        server.stop();
        waitFor(() -> progress() == View.INVISIBLE);
        assertEquals(Enums.OrderSubStt.CarSearch, order().getOrderSubStt());
        assertTrue(shown(activity) instanceof CreateNewOrderFragment);
        assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
    }

    @Test
    public void sendToAllSkipsChecksAndHandsOrderToNearestAcceptingDriver() throws Exception {
        openNewOrder();
        order().getOrderInfo().CarClass = Enums.CarClasses.Economy;
        // The second search button skips the Economy refusal, but without a pickup it still fails
        // on the address.
        send(R.id.button_search_driver2, activity.getString(R.string.error_address_not_found));
        fixAt(50.4502, 30.5236, "Крещатик, 22");
        // After a pickup is resolved, the order ends Accepted by driver 1, "Иван", with the
        // broadcast-immediately parameter set.
        click(R.id.button_search_driver2, GettingDriverFragment.class);
        assertEquals(Enums.OrderStt.Accepted, order().getOrderStt());
        assertEquals(1, order().getOrderInfo().DriverId);
        assertEquals("Иван", ((TextView) activity.findViewById(R.id.driver_name)).getText().toString());
        assertEquals(true, order().getOrderInfo().Parameters.OrderSoftwareBroadcastImmediately);

        // Going back from the driver screen must leave exactly one fragment view in the container,
        // the order list.
        activity.onBackPressed();
        idle();
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.fragment_container)).getChildCount());
        assertTrue(shown(activity) instanceof CentralListOrdersFragment);
    }

    /** Once the home screen has saved the registers and the provider's info. */
    private void openNewOrder() throws Exception {
        register();
        activity = startApp();
        // Only the code is set on the town handed to isDataForTownSaved; the wait also needs the
        // taximeter setting to be saved.
        final ApiStructures.Town kiev = new ApiStructures.Town();
        kiev.Code = "KV";
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UserInfo.getInstance(app).isDataForTownSaved(kiev) && activity.getSharedHelper().getUseTaximeter();
            }
        });
        click(R.id.button_new_order, CreateNewOrderFragment.class);
        // Waits out any estimate the screen starts when it opens.
        waitForEstimate();
    }

    /**
     * Ends once progress is INVISIBLE or GONE; it cannot tell whether an estimate ever started.
     */
    private void waitForEstimate() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return progress() != View.VISIBLE;
            }
        });
    }

    private void fixAt(double latitude, double longitude, String nearest) throws Exception {
        fix(latitude, longitude);
        waitFor(rowIs(nearest));
    }

    /**
     * Simulates the fix through the shadow LocationManager and returns at once, so callers wait on
     * a row or on the looper.
     */
    private void fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Waits up to a second for a server reply to reach the main thread, running nothing. */
    private static void awaitReply() throws InterruptedException {
        // Ends early as soon as the main looper holds queued work, which it leaves for the
        // caller's idle() to run; running out the 50 × 20 ms is not reported.
        for (int i = 0; i < 50 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20);
        }
    }

    /**
     * Takes street and house in pairs and picks the first match for each; for example,
     * ("Крещатик","22","Вокзальная","1") adds two points. An odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private void editRoute(String... streetAndHouse) throws Exception {
        click(R.id.image_edit, RouteFragment.class);
        for (int i = 0; i < streetAndHouse.length; i += 2) {
            pick(streetAndHouse[i], streetAndHouse[i + 1], 0);
        }
        click(R.id.button_save, CreateNewOrderFragment.class);
    }

    /**
     * Fills the house field before the search text, then clicks the search row at match, passing
     * match as both position and id.
     */
    private void pick(String search, String house, int match) {
        ((EditText) activity.findViewById(R.id.house_number)).setText(house);
        ((EditText) activity.findViewById(R.id.search_text)).setText(search);
        list(R.id.search_list).performItemClick(null, match, match);
    }

    private void click(int id, Class<?> screen) throws Exception {
        activity.findViewById(id).performClick();
        waitForScreen(activity, screen);
    }

    /**
     * Waits until the latest toast equals message exactly; a toast with the same text left from an
     * earlier step would pass at once.
     */
    private void send(int button, final String message) throws Exception {
        activity.findViewById(button).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return message.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private int progress() {
        return activity.findViewById(R.id.progress).getVisibility();
    }

    private Order order() {
        return UserInfo.getInstance(app).getOrder();
    }

    private ListView list(int id) {
        return (ListView) activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Text of the address list item at position, taken through toString; row 0 holds the pickup.
     */
    private String row(int position) {
        return list(R.id.adressOrderListView).getAdapter().getItem(position).toString();
    }

    /**
     * Condition for waitFor that compares name with row 0 on each call.
     */
    private Callable<Boolean> rowIs(final String name) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return name.equals(row(0));
            }
        };
    }
}
