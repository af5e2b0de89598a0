/*
 * Shows a full-screen panel of actions for the current order: calling the driver or the
 * dispatcher, rejecting the order, or going back. The constructor picks one of two layouts,
 * depending on whether a driver has accepted the order. While acceptance is pending, a countdown
 * runs; when it ends, the driver is recorded as refused and the screen goes back. A handler
 * refreshes the status label once a second until dismiss removes it and cancels the timer, so
 * closing must go through dismiss. Costs come from the order info held by UserInfo, in hundredths
 * converted to whole units.
 */
package com.galdara.taxi.view;

import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.galdara.taxi.BaseActivity;
import com.galdara.taxi.R;
import com.galdara.taxi.common.api.NetworkCommands;
import com.galdara.taxi.common.api.Request;
import com.galdara.taxi.common.api.Response;
import com.galdara.taxi.common.utils.stubs.CallbackStub;
import com.galdara.taxi.models.ApiStructures;
import com.galdara.taxi.models.Enums;
import com.galdara.taxi.models.UserInfo;

public class CommandsPopupWindow extends PopupWindow implements View.OnClickListener {
    private BaseActivity mBaseActivity;
    private UserInfo mUserInfo;
    private TextView mOrderCostTextView;
    private static final int SECOND = 1000;
    private CountDownTimer mTimer;
    private TextView mLabel;
    private Handler mHandler = new Handler();
    /**
     * Sets the label to the order's sub-status name and reschedules itself each second. Errors are
     * caught so that a missing sub-status does not stop later updates.
     */
    private Runnable updateRunable = new Runnable() {
        @Override
        public void run() {
            try {
                mLabel.setText(mBaseActivity.getString(mUserInfo.getOrder().getOrderSubStt().getNameResId()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            mHandler.postDelayed(this, SECOND);
        }
    };

    public CommandsPopupWindow(View contentView, BaseActivity baseActivity, boolean isOrderAccepted,
                               UserInfo pUserInfo) {
        super(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.mBaseActivity = baseActivity;
        mUserInfo = pUserInfo;

        // Accepted orders get the back button and a reject button, which is hidden once the order
        // is in progress or finished. Orders not yet accepted get the second reject button and the
        // countdown.
        if (isOrderAccepted) {
            contentView.findViewById(R.id.order_accepted_layout).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.order_not_accepted_layout).setVisibility(View.GONE);
            contentView.findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.btn_reject2).setVisibility(View.GONE);

            if (pUserInfo.getOrder().getOrderStt() == Enums.OrderStt.InProgress ||
                    pUserInfo.getOrder().getOrderStt() == Enums.OrderStt.Complete ||
                    pUserInfo.getOrder().getOrderStt() == Enums.OrderStt.CompleteSuccessfully ||
                    pUserInfo.getOrder().getOrderStt() == Enums.OrderStt.CompleteUnsuccessfully) {
                contentView.findViewById(R.id.btn_reject).setVisibility(View.GONE);
            } else {
                contentView.findViewById(R.id.btn_reject).setVisibility(View.VISIBLE);
            }
        } else {
            contentView.findViewById(R.id.order_accepted_layout).setVisibility(View.GONE);
            contentView.findViewById(R.id.order_not_accepted_layout).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.btn_back).setVisibility(View.GONE);
            contentView.findViewById(R.id.btn_reject2).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.btn_reject).setVisibility(View.GONE);
            initCountDown(contentView);
        }

        mOrderCostTextView = (TextView) contentView.findViewById(R.id.order_cost);
        mLabel = (TextView) contentView.findViewById(R.id.label);

        initCostView();
        initButtons(contentView);

        if (UserInfo.getInstance(mBaseActivity).getOrder().getDriver() != null) {
            ((TextView) contentView.findViewById(R.id.driver_name)).setText(UserInfo.getInstance(mBaseActivity).getOrder().getDriver().DriverFirstName);
        }
        // Posted rather than run directly, so the first refresh happens on the handler's next pass
        // rather than inside the constructor.
        mHandler.post(updateRunable);
    }

    /**
     * Skipped for archived orders. Confirm time is in seconds: 30 gives a 30000 ms timer that
     * ticks each second and shows "00:30", "00:29" and so on.
     */
    private void initCountDown(View contentView) {
        if (!mUserInfo.isArchive()) {
            final TextView countDownTV = (TextView) contentView.findViewById(R.id.tv_count_down);

            mTimer = new CountDownTimer(mBaseActivity.getSharedHelper().getDriverConfirmTime() * SECOND, SECOND) {
                @Override
                public void onTick(long millisUntilFinished) {
                    countDownTV.setText("00:" + millisUntilFinished / SECOND);
                }

                @Override
                public void onFinish() {
                    // On timeout the popup closes and this driver is added to the restore
                    // manager's bad-driver list for this order id. The driver is then cleared from
                    // the order and the previous screen is restored.
                    CommandsPopupWindow.this.dismiss();
                    mBaseActivity.getRestoreManager().mBadDrivers.addDriver(mUserInfo.getOrder().getId(),
                            mUserInfo.getOrder().getDriver().DriverId);
                    mUserInfo.getOrder().setDriver(null);
                    Toast.makeText(mBaseActivity, R.string.driver_refused, Toast.LENGTH_LONG).show();
                    mBaseActivity.getSupportFragmentManager().popBackStack();
                }
            };
            mTimer.start();
        }
    }

    private void initCostView() {

        ApiStructures.OrderInfo mOrderInfo = mUserInfo.getOrder().getOrderInfo();
        if (mOrderInfo != null) {
            // Archived orders show the actual payment in whole units by integer division, so 12345
            // gives "123". Current orders prefer the planned payment and fall back to the actual
            // one when the planned payment is zero.
            if (mUserInfo.isArchive()) {
                mOrderCostTextView.setText(mOrderInfo.FactPayment / 100 + " " +
                        mBaseActivity.getResources().getString(R.string.uah));
            } else {
                int costFromOrder = mOrderInfo.PlannedPayment != 0 ?
                                    mOrderInfo.PlannedPayment:
                                    mOrderInfo.FactPayment;
                mOrderCostTextView.setText(initCost(costFromOrder));
            }
        }
    }

    /**
     * Builds a range from the cost up to 15% above it, with two decimals, or rounded when the
     * settings ask for it. For 12345 this gives "123.45 .. 141.97", or "123 .. 142" when rounded.
     * The result is empty when the cost is zero or the order has no parameters.
     */
    protected String initCost(int costFromOrder) {

        String format;
        if (mBaseActivity.getSharedHelper().getRoundOrderPaySum())
            format = "%1.0f";
        else format = "%1.2f";

        double startCost = costFromOrder / 100f;
        double endCost = startCost * 1.15;

        String cost = "";
        if (mUserInfo.getOrder().getOrderInfo().Parameters == null) {
            cost = "";
        } else {
            if (startCost == 0) {
                cost = "";
            } else {
                cost = String.format(format, startCost).trim() + " .. " + String.format(format, endCost).trim() + " " + mBaseActivity.getString(R.string.uah);
            }
        }
        return cost;

    }

    /**
     * Removes the refresh callback and cancels the countdown before closing; otherwise they would
     * keep updating the views or run onFinish after the popup is gone.
     */
    @Override
    public void dismiss() {
        mHandler.removeCallbacks(updateRunable);
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.dismiss();
    }

    private void initButtons(View contentView) {
        contentView.findViewById(R.id.btn_reject).setOnClickListener(this);
        contentView.findViewById(R.id.btn_reject2).setOnClickListener(this);
        contentView.findViewById(R.id.btn_call_driver).setOnClickListener(this);
        contentView.findViewById(R.id.btn_call_coordinator).setOnClickListener(this);
        contentView.findViewById(R.id.btn_back).setOnClickListener(this);
        // Hidden when no driver is assigned, since calling needs the driver's phone.
        if (mUserInfo.getOrder().getDriver() == null) {
            contentView.findViewById(R.id.btn_call_driver).setVisibility(View.GONE);
        }
    }

    /**
     * Every button, including back, closes the popup after its action. Rejecting also closes it
     * again when the request completes.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_call_driver:
                // ACTION_CALL dials at once without showing the dialer, so the app needs the
                // call-phone permission.
                String driverPhone = UserInfo.getInstance(mBaseActivity).getOrder().getDriver().DriverWorkPhone;
                Intent driverIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + driverPhone));
                mBaseActivity.startActivity(driverIntent);
                break;

            case R.id.btn_call_coordinator:
                // The settings string is dialled exactly as stored.
                String coordinatorPhone = mBaseActivity.getSharedHelper().getDispatchPhones();
                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + coordinatorPhone));
                mBaseActivity.startActivity(callIntent);
                break;

            case R.id.btn_reject:
            case R.id.btn_reject2:
                rejectOrder();
                break;
        }
        dismiss();
    }

    /**
     * Sends the rejection through the activity's command dispatcher. Only on success is the order
     * marked cancelled and the main screen shown; on error the base handling runs, and complete
     * still closes the popup.
     */
    public void rejectOrder() {
        final UserInfo userInfo = UserInfo.getInstance(mBaseActivity);
        Request.OrderClientRejectionRequest orderClientRejectionRequest = new Request.OrderClientRejectionRequest(userInfo);
        mBaseActivity.dispatchCommand(new NetworkCommands.OrderClientRejectionApi(userInfo, orderClientRejectionRequest),
                new CallbackStub<Response.OrderClientRejectionResponse>() {

                    @Override
                    public void onSuccess(Response.OrderClientRejectionResponse response) {
                        super.onSuccess(response);
                        userInfo.getOrder().setOrderStt(Enums.OrderStt.Cancelled);
                        Toast.makeText(mBaseActivity, "Заказ отменен", Toast.LENGTH_LONG).show();
                        mBaseActivity.toMainScreen();
                    }

                    @Override
                    public void onError(Throwable error, boolean isNetworkError) {
                        super.onError(error, isNetworkError);
                    }

                    @Override
                    public void complete() {
                        CommandsPopupWindow.this.dismiss();
                    }
                });
    }
}
