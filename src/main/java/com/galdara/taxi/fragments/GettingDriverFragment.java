/*
 * Fills the order screen from the order's info: the from and to addresses with their details, the
 * planned time, the driver's first name, and the cost. The cost is the actual payment for an
 * archived order and the planned payment otherwise. From onResume until onPause, a handler queries
 * the order status every 5000 ms. Each reply stores the status and substatus. When the order
 * becomes accepted while the waiting popup is shown, the popup is rebuilt in its accepted form.
 * onPause stops the polling, cancels the last query and dismisses the popup.
 */
package com.galdara.taxi.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdara.taxi.R;
import com.galdara.taxi.common.api.NetworkCommands;
import com.galdara.taxi.common.api.Request;
import com.galdara.taxi.common.api.Response;
import com.galdara.taxi.common.command.Cancellable;
import com.galdara.taxi.common.utils.OrderUtil;
import com.galdara.taxi.common.utils.stubs.CallbackStub;
import com.galdara.taxi.models.ApiStructures;
import com.galdara.taxi.models.Enums;
import com.galdara.taxi.view.CommandsPopupWindow;

/**
 * The order screen: route, time, driver and cost under the commands popup. While open it follows
 * the order's status from the server and turns the popup to accepted once a driver took the
 * order. A tap on the screen shows the popup again.
 */
public class GettingDriverFragment extends BaseFragment {
    /**
     * Polling period of the status query, in milliseconds.
     */
    private static final int STATUS_PERIOD = 5000;
    private final Handler mHandler = new Handler();
    private CommandsPopupWindow mPopupWindow;
    /**
     * Whether the popup now shown was built as accepted. A status reply rebuilds the popup only on
     * the change from waiting to accepted, not on every poll.
     */
    private boolean mPopupAccepted;
    private Cancellable mStatusCommand;
    /**
     * Queries once, then schedules itself STATUS_PERIOD later, so one post starts a chain that
     * only removeCallbacks in onPause ends.
     */
    private final Runnable mStatusRunnable = new Runnable() {
        @Override
        public void run() {
            updateStatus();
            mHandler.postDelayed(this, STATUS_PERIOD);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getMainActivity().sendScreen(getClass().getSimpleName());
        View fragmentLayout = inflater.inflate(R.layout.fragment_getting_driver, container, false);
        ApiStructures.OrderInfo orderInfo = mUserInfo.getOrder().getOrderInfo();
        String[] addresses = OrderUtil.getFirstEndAddress(orderInfo, mUserInfo);
        // Paired by index with the four strings from getFirstEndAddress, so both arrays must keep
        // the same order.
        int[] addressIds = {R.id.address_from, R.id.address_from_details, R.id.address_to, R.id.address_to_details};
        for (int i = 0; i < addressIds.length; i++) {
            ((TextView) fragmentLayout.findViewById(addressIds[i])).setText(addresses[i]);
        }
        ((TextView) fragmentLayout.findViewById(R.id.order_time)).setText(mUserInfo.getPlannedTimeString());
        if (mUserInfo.getOrder().getDriver() == null) {
            // A broadcast order's driver comes with its info.
            mUserInfo.getOrder().setDriverInfo(orderInfo);
        }
        // May still be null here, in which case the name shows empty.
        ApiStructures.OrderEstimatedDriver driver = mUserInfo.getOrder().getDriver();
        ((TextView) fragmentLayout.findViewById(R.id.driver_name)).setText(driver != null ? driver.DriverFirstName : "");
        ((TextView) fragmentLayout.findViewById(R.id.order_cost)).setText(initCost(mUserInfo.isArchive() ?
                orderInfo.FactPayment : orderInfo.PlannedPayment));
        fragmentLayout.setOnClickListener(this);
        return fragmentLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getString(R.string.your_order));
    }

    @Override
    public void onResume() {
        super.onResume();
        showPopup();
        // post rather than a direct call runs the first query after onResume returns; the runnable
        // then reposts itself.
        mHandler.post(mStatusRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the pending runnable ends the polling chain; the last dispatched status query
        // is cancelled as well.
        mHandler.removeCallbacks(mStatusRunnable);
        if (mStatusCommand != null) {
            mStatusCommand.cancel();
        }
        // mPopupWindow is set here because showPopup in onResume always assigns it.
        mPopupWindow.dismiss();
    }

    @Override
    public void onClick(View v) {
        showPopup();
    }

    /**
     * An archived order, or one that a driver took (Accepted or a later status), counts as
     * accepted; else the popup waits for the driver with the countdown.
     */
    private boolean isAccepted() {
        Enums.OrderStt status = mUserInfo.getOrder().getOrderStt();
        // Relies on OrderStt's declaration order: every constant declared at or after Accepted
        // counts. A null status before the first reply counts as waiting unless the order is
        // archived.
        return mUserInfo.isArchive() || (status != null && status.ordinal() >= Enums.OrderStt.Accepted.ordinal());
    }

    private void showPopup() {
        // Dismissed first, so repeated taps or status changes leave a single popup on screen.
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
        // Recorded before building, so the status callback can compare against what is shown.
        mPopupAccepted = isAccepted();
        mPopupWindow = new CommandsPopupWindow(getActivity().getLayoutInflater().inflate(R.layout.commands_popup, null),
                getMainActivity(), mPopupAccepted, mUserInfo);
        // Centred over the fragment's root view, with no offset.
        mPopupWindow.showAtLocation(getView(), Gravity.CENTER, 0, 0);
    }

    private void updateStatus() {
        // Queries the current order's id; the returned Cancellable is kept so onPause can cancel
        // it.
        Request.OrderStatusQueryRequest request = new Request.OrderStatusQueryRequest(mUserInfo, mUserInfo.getOrder().getId());
        mStatusCommand = dispatchCommand(new NetworkCommands.OrderStatusQueryApi(mUserInfo, request),
                new CallbackStub<Response.OrderStatusQueryResponse>() {
                    @Override
                    public void onSuccess(Response.OrderStatusQueryResponse result) {
                        // A reply without a body leaves the stored status unchanged.
                        if (result.Response == null) {
                            return;
                        }
                        mUserInfo.getOrder().setOrderStt(result.Response.Status);
                        mUserInfo.getOrder().setOrderSubStt(result.Response.SubStatus);
                        // Only the change from waiting to accepted rebuilds the popup. Later polls
                        // for an accepted order leave the shown popup alone, and a status falling
                        // back below Accepted does not rebuild it.
                        if (!mPopupAccepted && isAccepted()) {
                            showPopup();
                        }
                    }
                });
    }
}
