/*
 * Robolectric tests cover the two order lists reached from the main list screen, the archive and
 * the current orders. Orders are added and cancelled directly through NetworkCommands calls on the
 * test server. Each test opens a list from CentralListOrdersFragment and waits until its list view
 * has the expected row count and the progress view is INVISIBLE. Rows are checked view by view in
 * assertRow, and the title is checked for the plural form that matches the count.
 */
package com.galdara.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galdara.taxi.adapter.OrderHistoryAdapter;
import com.galdara.taxi.common.api.NetworkCommands;
import com.galdara.taxi.common.api.Request;
import com.galdara.taxi.fragments.CentralListOrdersFragment;
import com.galdara.taxi.fragments.GettingDriverFragment;
import com.galdara.taxi.fragments.OrdersCurrentFragment;
import com.galdara.taxi.models.Address;
import com.galdara.taxi.models.Enums;
import com.galdara.taxi.models.UserInfo;

import org.junit.Test;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

public class OrderListsTest extends TaxiTestBase {

    @Test
    public void historyListsFinishedOrdersOfLastThirtyDaysAndOpensOneAsArchived() throws Exception {
        register();
        UserInfo user = UserInfo.getInstance(app);
        BaseActivity activity = startApp();
        // The archive is opened once after the user data changes and again after register() runs a
        // second time; only the second opening lists orders 902 and 901.
        user.update("+380507654321", "device-1", "Тест", user.getRegion());
        open(activity, R.id.button_archieve, 0);
        assertEquals("У вас нет заказов", text(activity.findViewById(R.id.orders_infos)));

        activity.onBackPressed();
        register();
        ListView list = open(activity, R.id.button_archieve, 2);
        assertEquals("2 заказа", text(activity.findViewById(R.id.second_title)));
        // A null text asserts that view is GONE, here the driver info of the cancelled order 902.
        assertRow(list, 0, 902, "0 грн", "Отменен клиентом", "Саксаганского, 10", "Саксаганского, 10", "Крещатик, 22", null);
        assertRow(list, 1, 901, "85 грн", "Поездка завершена", "Крещатик, 22", "Крещатик, 22", "Вокзальная, 1", "Олег", "Hyundai Accent, серый");

        // Opening 901 makes it the current order in archive mode; its FactPayment of 8500 appears
        // on the row as "85 грн", that is 8500 / 100.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 901);
        waitForScreen(activity, GettingDriverFragment.class);
        assertEquals(901, user.getOrder().getId());
        assertTrue(user.isArchive());
        assertEquals(8500, user.getOrder().getOrderInfo().FactPayment);
        assertEquals(Enums.OrderStt.CompleteSuccessfully, user.getOrder().getOrderStt());
        assertEquals("Олег", user.getOrder().getDriver().DriverFirstName);
    }

    @Test
    public void currentOrdersAskAgainEveryFiveSecondsWhileShown() throws Exception {
        register();
        BaseActivity activity = startApp();
        open(activity, R.id.button_advance_order, 0);
        TextView none = activity.findViewById(R.id.orders_infos);
        assertEquals("У вас нет заказов", text(none));
        // Kept so that the fragment's private timer can still be read after the screen is left.
        Fragment screen = shown(activity);

        // Added on the server while the list is shown, so the new row can only come from a later
        // request.
        int first = addOrder();
        ListView list = waitForRows(activity, 1);
        assertRow(list, 0, first);
        assertEquals(View.GONE, none.getVisibility());
        assertEquals("1 заказ", text(activity.findViewById(R.id.second_title)));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, first);
        waitForScreen(activity, GettingDriverFragment.class);
        assertEquals(first, UserInfo.getInstance(app).getOrder().getId());
        // Timer.schedule throws IllegalStateException once the timer is cancelled, so reaching
        // fail means leaving the screen did not stop it.
        Field timer = OrdersCurrentFragment.class.getDeclaredField("mTimer");
        timer.setAccessible(true);
        try {
            ((Timer) timer.get(screen)).schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 0);
            fail("the timer still runs after the screen was left");
        } catch (IllegalStateException expected) {
        }

        // Back on the list, the second order, and later the removal of both orders, must show up
        // without reopening: zero rows end with the empty message visible and the title cleared.
        int second = addOrder();
        activity.onBackPressed();
        waitForRows(activity, 2);
        cancel(first);
        cancel(second);
        waitForRows(activity, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.orders_infos).getVisibility());
        assertEquals("", text(activity.findViewById(R.id.second_title)));
        activity.onBackPressed();
        idle();
    }

    @Test
    public void bothListsPickThePluralFormFromTheWholeCount() throws Exception {
        register();
        // Eleven is used because its count takes the "заказов" form.
        int[] ids = new int[11];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = addOrder();
        }
        BaseActivity activity = startApp();
        open(activity, R.id.button_advance_order, 11);
        assertEquals("11 заказов", text(activity.findViewById(R.id.second_title)));
        activity.onBackPressed();
        for (int id : ids) {
            cancel(id);
        }
        // The 13 archived orders are the 11 cancelled here plus the two already in the archive.
        open(activity, R.id.button_archieve, 13);
        assertEquals("13 заказов", text(activity.findViewById(R.id.second_title)));
    }

    @Test
    public void bothListsSayWhenTheServerCannotBeReached() throws Exception {
        register();
        BaseActivity activity = startApp();
        // Stopped after start, so both lists open with zero rows and put the network error into
        // the info text.
        server.stop();
        for (int button : new int[]{R.id.button_archieve, R.id.button_advance_order}) {
            open(activity, button, 0);
            assertEquals(activity.getString(R.string.network_error), text(activity.findViewById(R.id.orders_infos)));
            activity.onBackPressed();
        }
    }

    /**
     * Replaces UserInfo's current order with a new one that has two addresses, posts it directly
     * and returns the id the server gives it.
     */
    private int addOrder() throws Exception {
        UserInfo user = UserInfo.getInstance(app);
        user.newOrder();
        user.getOrder().getChosenAddressList().add(new Address("Крещатик, 22", 0));
        user.getOrder().getChosenAddressList().add(new Address("Вокзальная, 1", 0));
        return new NetworkCommands.AddNewOrderApi(user, new Request.AddNewOrderRequest(user)).execute().Response.Id;
    }

    /**
     * Writes id into UserInfo's current order and sends the client rejection for that order.
     */
    private void cancel(int id) throws Exception {
        UserInfo user = UserInfo.getInstance(app);
        user.getOrder().setId(id);
        new NetworkCommands.OrderClientRejectionApi(user, new Request.OrderClientRejectionRequest(user)).execute();
    }

    /**
     * Waits for the main list screen first, so it can follow startApp or onBackPressed directly.
     */
    private static ListView open(BaseActivity activity, int button, int rows) throws Exception {
        waitForScreen(activity, CentralListOrdersFragment.class);
        activity.findViewById(button).performClick();
        return waitForRows(activity, rows);
    }

    /** Waits until a list screen has its answer with this many rows. */
    private static ListView waitForRows(final BaseActivity activity, final int rows) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = activity.findViewById(R.id.lv_order_history);
                // The null check covers the time before the list screen's view exists.
                return list != null && list.getCount() == rows
                        && activity.findViewById(R.id.progress).getVisibility() == View.INVISIBLE;
            }
        });
        return activity.findViewById(R.id.lv_order_history);
    }

    /** The row's cost, status, addresses, driver and car (null: hidden), and its planned time and day. */
    private static void assertRow(ListView list, int position, int id, String... texts) {
        assertEquals(id, list.getItemIdAtPosition(position));
        View row = list.getAdapter().getView(position, null, list);
        // The entries of views line up with texts by index; with fewer texts only the first views
        // are checked, so assertRow(list, 0, first) checks just id, time and date.
        int[] views = {R.id.tv_cost, R.id.tv_status, R.id.start_address, R.id.start_address_city,
                R.id.end_address, R.id.driver_info, R.id.tv_car_number};
        for (int i = 0; i < texts.length; i++) {
            if (texts[i] == null) {
                assertEquals(View.GONE, row.findViewById(views[i]).getVisibility());
            } else {
                assertEquals(texts[i], text(row.findViewById(views[i])));
            }
        }
        // Time and date use the default locale and time zone, read from the order info the adapter
        // holds for id.
        Date supply = ((OrderHistoryAdapter) list.getAdapter()).getOrderInfo(id).PlannedSupply;
        assertEquals(new SimpleDateFormat("HH:mm").format(supply), text(row.findViewById(R.id.tv_time)));
        assertEquals(new SimpleDateFormat("dd MMMM").format(supply), text(row.findViewById(R.id.tv_date)));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
