/*
 * Robolectric tests open the new-order screen and check the option screens reached from its rows:
 * time of supply, car class, payment type, execution method and additional options. They also
 * check the restore dialog shown for an ended order. An option screen is entered through open,
 * which waits for any other fragment and returns its listview, and left through save or back,
 * which wait for the target screen. Every view lookup uses mActivity, set by openNewOrder, and
 * info() reads UserInfo's current order to check what a save wrote.
 */
package com.galdara.taxi;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.*;
import android.widget.*;

import com.galdara.taxi.fragments.*;
import com.galdara.taxi.models.*;
import com.galdara.taxi.models.Enums.*;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.*;

public class OrderOptionsTest extends TaxiTestBase {
    private BaseActivity mActivity;

    @Test
    public void whenTakesNearestTimeOrLaterPreorder() throws Exception {
        openNewOrder();
        assertEquals(app.getString(R.string.for_now), text(R.id.for_what_time_result));
        open(R.id.when_layout);
        CheckBox nearest = view(R.id.checkbox);
        assertTrue(nearest.isChecked());
        // Day 2, hour 0, minute step 0 unchecks "nearest"; saving shows the date two days ahead (2
        // × 86400000 ms) at 00:00.
        pick(2, 0, 0);
        assertFalse(nearest.isChecked());
        save();
        Date inTwoDays = new Date(System.currentTimeMillis() + 2 * 86400000L);
        assertEquals(new SimpleDateFormat("dd MMM").format(inTwoDays) + " 00:00", text(R.id.for_what_time_result));

        open(R.id.when_layout);
        assertEquals(2, picker(0).getValue());
        Calendar now = Calendar.getInstance();
        // Today at the current hour, with minutes rounded down to a step of 5 (for example 37
        // gives step 7), is too soon: the dialog names 40, the interval openNewOrder waited for,
        // and confirming it turns the order into a non-preorder.
        pick(0, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE) / 5);
        view(R.id.button_save).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.info_message, 40), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForScreen(mActivity, CreateNewOrderFragment.class);
        assertFalse(info().Preorder);
        assertNull(info().PlannedSupply);

        // A preorder set directly to now is shown on return as "today" plus HOUR_MINUTE, even when
        // the time screen is left with back.
        info().Preorder = true;
        info().PlannedSupply = new Date();
        open(R.id.when_layout);
        back(CreateNewOrderFragment.class);
        assertEquals(app.getString(R.string.today) + " " + UserInfo.HOUR_MINUTE.format(info().PlannedSupply), text(R.id.for_what_time_result));
    }

    @Test
    public void carClassListsAllAndSavingAsksForNewEstimate() throws Exception {
        openNewOrder("Крещатик, 22", "Вокзальная, 1");
        // Waits for the first estimate, with the default class, so its payment can be compared
        // later.
        waitFor(() -> info().PlannedDistance > 0);
        int standardPayment = info().PlannedPayment;
        ListView list = open(R.id.car_class_layout);
        assertEquals(CarClasses.values().length, list.getCount());
        assertEquals(CarClasses.Standard.ordinal(), list.getCheckedItemPosition());
        // Clicking by enum ordinal relies on rows being in enum order, as the checked-position
        // assertion does too.
        list.getChildAt(CarClasses.Comfort.ordinal()).performClick();
        save();
        assertEquals(app.getString(R.string.car_comfort), text(R.id.car_class_result));
        // Saving a new class brings a new estimate, with a payment above the Standard one.
        waitFor(() -> info().PlannedDistance > 0 && info().PlannedPayment > standardPayment);
    }

    @Test
    public void nonCashNeedsCardNumberAndCashClearsCard() throws Exception {
        openNewOrder();
        ListView list = open(R.id.payment_type_layout);
        View card = view(R.id.pay_data);
        assertEquals(View.GONE, card.getVisibility());
        // Row 1 is non-cash and reveals the card fields, and saving without a number is refused
        // with a toast.
        list.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, card.getVisibility());
        view(R.id.button_save).performClick();
        assertEquals("Введите номер карты", ShadowToast.getTextOfLatestToast());
        ((EditText) view(R.id.pay_num)).setText("4111");
        ((EditText) view(R.id.pay_pass)).setText("12");
        ((EditText) view(R.id.pay_vaucher)).setText("7");
        save();
        assertEquals(asList("4111", "12", "7"), card());
        assertEquals(app.getString(R.string.pay_non_cash), text(R.id.payment_type_result));

        // Choosing row 0, cash, clears all three card fields to empty strings.
        open(R.id.payment_type_layout).getChildAt(0).performClick();
        save();
        assertEquals(asList("", "", ""), card());
        assertEquals(app.getString(R.string.pay_currency), text(R.id.payment_type_result));
    }

    @Test
    public void executionMethodsFollowTaximeterSettings() throws Exception {
        openNewOrder();
        String tariff = app.getString(R.string.method_tariff);
        String taximeter = app.getString(R.string.method_taximeter);
        ListView list = open(R.id.execution_type_layout);
        assertEquals(asList(tariff, taximeter), rows(list));
        // With the provider's default settings both methods are listed and the taximeter is
        // checked.
        assertEquals(1, list.getCheckedItemPosition());
        list.getChildAt(0).performClick();
        save();
        assertEquals(tariff, text(R.id.execution_type_result));

        // Without the taximeter only tariff is offered; with it set to always only the taximeter
        // is offered.
        taximeter(false, false);
        assertEquals(asList(tariff), rows(open(R.id.execution_type_layout)));
        back(CreateNewOrderFragment.class);
        taximeter(true, true);
        assertEquals(asList(taximeter), rows(open(R.id.execution_type_layout)));
        save();
        assertEquals(taximeter, text(R.id.execution_type_result));
    }

    @Test
    public void additionalOptionsAreCheckedAndListed() throws Exception {
        openNewOrder();
        ListView list = open(R.id.additional_options_layout);
        assertEquals(asList(app.getResources().getStringArray(R.array.additional_options)), rows(list));
        // Positions 0 and 2 are stored as {0, 2} in AdditionalOptions and listed by name;
        // reopening restores both checks, and tapping 0 again drops it.
        tap(list, 0);
        tap(list, 2);
        save();
        assertArrayEquals(new int[]{0, 2}, info().AdditionalOptions);
        assertEquals(asList("Кондиционер", "Детское кресло"), rows(view(R.id.additional_opportunities_list)));

        list = open(R.id.additional_options_layout);
        assertTrue(list.isItemChecked(0) && list.isItemChecked(2));
        tap(list, 0);
        save();
        assertEquals(asList("Детское кресло"), rows(view(R.id.additional_opportunities_list)));
    }

    @Test
    public void orderEndedWithoutTripIsOfferedForRestore() throws Exception {
        register();
        // An order cancelled with id 902 and a driver makes the new-order button ask to restore
        // it; the positive answer keeps the same object but resets the id to -1 and clears the
        // driver.
        user().newOrder();
        Order order = user().getOrder();
        order.getOrderInfo().CarClass = CarClasses.Comfort;
        order.setId(902);
        order.setDriver(new ApiStructures.OrderEstimatedDriver());
        order.setOrderStt(OrderStt.Cancelled);
        mActivity = startApp();
        AlertDialog dialog = newOrderDialog();
        assertEquals(app.getString(R.string.restore_message), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForScreen(mActivity, CreateNewOrderFragment.class);
        assertSame(order, user().getOrder());
        assertEquals(-1, order.getId());
        assertNull(order.getDriver());

        // CompleteUnsuccessfully also asks, and the negative answer starts a fresh order with the
        // default Standard class instead of Comfort.
        order.setOrderStt(OrderStt.CompleteUnsuccessfully);
        back(CentralListOrdersFragment.class);
        (dialog = newOrderDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitForScreen(mActivity, CreateNewOrderFragment.class);
        assertEquals(CarClasses.Standard, info().CarClass);

        // CompleteSuccessfully shows no dialog, so the latest dialog is still the previous one.
        user().getOrder().setOrderStt(OrderStt.CompleteSuccessfully);
        back(CentralListOrdersFragment.class);
        assertSame(dialog, newOrderDialog());
    }

    private AlertDialog newOrderDialog() {
        view(R.id.button_new_order).performClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The new-order screen once the provider's settings came, on the given route. */
    private void openNewOrder(String... route) throws Exception {
        register();
        mActivity = startApp();
        // Waits until the provider's preorder interval of 40 is stored, which the time test relies
        // on.
        waitFor(() -> mActivity.getSharedHelper().getPreorderStartInterval() == 40);
        view(R.id.button_new_order).performClick();
        // Route addresses are added with type 2 after the click and before the screen is awaited.
        for (String address : route) {
            user().getOrder().getChosenAddressList().add(new Address(address, 2));
        }
        waitForScreen(mActivity, CreateNewOrderFragment.class);
    }

    /** Taps a row of the new-order screen and returns the option screen's list. */
    private ListView open(int row) throws Exception {
        // Returns the listview of whichever fragment replaced the new-order screen.
        view(row).performClick();
        waitFor(() -> !(shown(mActivity) instanceof CreateNewOrderFragment));
        return view(R.id.listview);
    }

    private void save() throws Exception {
        view(R.id.button_save).performClick();
        waitForScreen(mActivity, CreateNewOrderFragment.class);
    }

    private void back(Class<?> to) throws Exception {
        mActivity.onBackPressed();
        waitForScreen(mActivity, to);
    }

    private <T extends View> T view(int id) {
        return mActivity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private UserInfo user() {
        return UserInfo.getInstance(app);
    }

    private ApiStructures.OrderInfo info() {
        return user().getOrder().getOrderInfo();
    }

    private List<String> card() {
        return asList(info().NonCashCardNum, info().NonCashCardPassword, info().NonCashTicketNum);
    }

    private static List<Object> rows(ListView list) {
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(list.getItemAtPosition(i));
        }
        return rows;
    }

    private static void tap(ListView list, int position) {
        // The clicked child view is passed along with position as both position and id.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /**
     * Child 0 of the time picker takes the day, 1 the hour and 2 the five-minute step, as the pick
     * calls use them.
     */
    private NumberPicker picker(int index) {
        return (NumberPicker) this.<ViewGroup>view(R.id.time_picker).getChildAt(index);
    }

    private void pick(int... values) {
        for (int i = 0; i < values.length; i++) {
            NumberPicker picker = picker(i);
            int old = picker.getValue();
            picker.setValue(values[i]);
            // NumberPicker.setValue does not notify its listener, so the shadow's listener is
            // called by hand with the old and new values.
            shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, values[i]);
        }
    }

    private void taximeter(boolean use, boolean always) {
        // Gson's default lenient parsing accepts the unquoted names, giving a ProviderInfo with
        // only these two flags set, which is saved as the provider info.
        String settings = "{UseTaximeter:" + use + ",TaximeterAlways:" + always + "}";
        mActivity.getSharedHelper().saveProviderInfo(new Gson().fromJson(settings, ApiStructures.ProviderInfo.class));
    }
}
