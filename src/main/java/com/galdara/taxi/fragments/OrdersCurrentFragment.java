/*
 * Shows the signed-in user's orders from the past week and keeps the list current by polling the
 * server. A Timer created in onCreateView is scheduled in onResume to call updateOrders at once
 * and then every five seconds. It is cancelled in onPause, so polling runs only while the fragment
 * is resumed. Each poll sends an order-list query through the main activity, and the callback
 * fills the adapter, the count subtitle and the empty or error message on the UI thread. Tapping a
 * row copies that order into the user's current order and opens GettingDriverFragment.
 */
package com.galdara.taxi.fragments;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdara.taxi.R;
import com.galdara.taxi.adapter.OrderHistoryAdapter;
import com.galdara.taxi.common.api.NetworkCommands;
import com.galdara.taxi.common.api.Request;
import com.galdara.taxi.common.api.Response;
import com.galdara.taxi.common.command.Callback;
import com.galdara.taxi.models.ApiStructures;
import com.galdara.taxi.models.UserInfo;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class OrdersCurrentFragment extends BaseDownloadToDBFragment {
    private OrderHistoryAdapter mAdapter;
    private ListView mHistoryLv;
    private View progress;

    private TextView mSecodTitle;
    private TextView mErrorMessage;

    /**
     * Replaced in onResume whenever the previous instance was cancelled, because a cancelled Timer
     * rejects new tasks.
     */
    private Timer mTimer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initActionBar();
        mTimer = new Timer();

        return inflater.inflate(R.layout.fragment_order_history, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        mHistoryLv = (ListView) v.findViewById(R.id.lv_order_history);
        mAdapter = new OrderHistoryAdapter(getActivity(), true);
        mHistoryLv.setAdapter(mAdapter);
        progress = v.findViewById(R.id.progress);

        setTitle(getActivity().getString(R.string.current_orders_title));
        mSecodTitle = (TextView) v.findViewById(R.id.second_title);
        mErrorMessage = (TextView) v.findViewById(R.id.orders_infos);

        mHistoryLv.setOnItemClickListener(new ItemClicker());
    }

    @Override
    public void onResume() {
        super.onResume();

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                updateOrders();
            }
        };

        // A timer cancelled in onPause cannot be reused, so a fresh one is created
        try {
            // A delay of 0 makes the first poll run immediately, and the period is 5000 ms. On a
            // Timer already cancelled by onPause, schedule throws IllegalStateException, which is
            // handled by the catch below.
            mTimer.schedule(task, 0, 5000);
        } catch (Exception e) {
            mTimer = new Timer();
            mTimer.schedule(task, 0, 5000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops polling. Cancelling also leaves this Timer unusable, which is why onResume may
        // have to build a new one.
        mTimer.cancel();
    }

    private void updateOrders() {
        // The query window starts 1000*60*60*24*7 = 604,800,000 ms (seven days) before now and
        // ends at now; that product fits in an int, so it does not overflow. onSuccess moves its
        // view work onto the UI thread with runOnUiThread.
        getMainActivity().dispatchCommand(new NetworkCommands.OrderListQueryApi(
                        mUserInfo, new Request.OrderListQueryRequest(
                        mUserInfo,
                        System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 7),
                        System.currentTimeMillis(),
                        false,
                        false)),
                new Callback<Response.OrderListQueryResponse>() {
                    @Override
                    public void onSuccess(final Response.OrderListQueryResponse result) {
                        // Skips the update once the fragment is detached, since getActivity then
                        // returns null and there is no UI to change.
                        if (getActivity() != null)
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progress.setVisibility(View.INVISIBLE);

                                    // A null body and an empty order array both show the no-orders
                                    // message, clear the subtitle and empty the list. Only the
                                    // null case also drops the order infos, by passing null.
                                    if (result.Response == null) {
                                        mErrorMessage.setText("У вас нет заказов");
                                        mErrorMessage.setVisibility(View.VISIBLE);
                                        mSecodTitle.setText("");
                                        mAdapter.setItems(null, new Response.OrderListQueryResponse.OrderListItem[0]);
                                    } else if (result.Response.Orders == null || result.Response.Orders.length == 0) {
                                        mErrorMessage.setText("У вас нет заказов");
                                        mErrorMessage.setVisibility(View.VISIBLE);
                                        mSecodTitle.setText("");
                                        mAdapter.setItems(result.Response.OrderInfos, new Response.OrderListQueryResponse.OrderListItem[0]);
                                    } else {
                                        mErrorMessage.setVisibility(View.GONE);
                                        // The subtitle uses a copy of the configuration set to the
                                        // Russian locale, so getQuantityString applies Russian
                                        // plural rules whatever the device language. For example,
                                        // counts 1, 3 and 5 fall into the one, few and many
                                        // categories.
                                        Configuration conf = new Configuration(getResources().getConfiguration());
                                        conf.locale = new Locale("ru");
                                        DisplayMetrics metrics = new DisplayMetrics();
                                        getMainActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                                        Resources r = new Resources(getMainActivity().getAssets(), metrics, conf);
                                        mSecodTitle.setText(r.getQuantityString(R.plurals.plural_order, result.Response.Orders.length, result.Response.Orders.length));

                                        // OrderInfos and Orders are handed over together because
                                        // ItemClicker later reads an OrderInfo by row id and an
                                        // order by position from this adapter.
                                        mAdapter.setItems(result.Response.OrderInfos, result.Response.Orders);
                                    }
                                }
                            });
                    }

                    @Override
                    public void onError(Throwable error, boolean isNetworkError) {
                        progress.setVisibility(View.INVISIBLE);
                        // Network failures show the fixed network-error string, and any other
                        // error shows the throwable's own localized message.
                        mErrorMessage.setText(isNetworkError ? mErrorMessage.getContext().getString(R.string.network_error) : error.getLocalizedMessage());
                        mErrorMessage.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void complete() {
                    }
                });
    }

    @Override
    protected int getActionBarLayoutId() {
        // Layout id of the title bar that this fragment supplies to its base class.
        return R.layout.title_action_bar;
    }

    /**
     * Starts a new order from a tapped history row. It fetches the matching OrderInfo by row id
     * and the list item by position, passes both to UserInfo.orderFromHistory, then pushes
     * GettingDriverFragment.
     */
    private class ItemClicker implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ApiStructures.OrderInfo orderInfo = mAdapter.getOrderInfo(id);
            Response.OrderListQueryResponse.OrderListItem order = (Response.OrderListQueryResponse.OrderListItem) mAdapter.getItem(position);
            UserInfo.getInstance(getActivity()).orderFromHistory(orderInfo, order);
            getMainActivity().pushFragment(new GettingDriverFragment(), true);
        }
    }
}
