/*
 * Fetches the user's recent orders once when the view is created, lists them, and titles the
 * screen with an order count worded by Russian plural rules. Tapping a row loads that order and
 * its details into the shared user info and opens GettingDriverFragment. Failures and empty
 * results are shown as text in place of the list.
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

public class OrderHistoryFragment extends BaseDownloadToDBFragment {

    private ListView mHistoryLv;
    private OrderHistoryAdapter mAdapter;
    private View progress;
    private TextView mErrorMessage;
    private TextView mSecodTitle;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        initActionBar();
        getMainActivity().sendScreen(this.getClass().getSimpleName());
        final View fragmentLayout = inflater.inflate(R.layout.fragment_order_history, container, false);

        return fragmentLayout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mHistoryLv = (ListView) view.findViewById(R.id.lv_order_history);
        // The adapter starts empty and is filled only by setItems when the request succeeds.
        mAdapter = new OrderHistoryAdapter(getActivity(), false);
        mHistoryLv.setAdapter(mAdapter);
        progress = view.findViewById(R.id.progress);
        mSecodTitle = (TextView) view.findViewById(R.id.second_title);
        mErrorMessage = (TextView) view.findViewById(R.id.orders_infos);


        setTitle(getActivity().getString(R.string.history_title));

        // Orders of the last 30 days
        Request.OrderListQueryRequest request = new Request.OrderListQueryRequest(mUserInfo, System.currentTimeMillis() - 2592000000L, System.currentTimeMillis(), true, false);
        // The request goes through the activity's dispatcher, and nothing here cancels it when
        // this fragment goes away. onSuccess therefore checks getActivity() and posts its view
        // updates to the UI thread. The window start is now minus 2592000000 ms, which is 30 ×
        // 86,400,000 ms.
        getMainActivity().dispatchCommand(new NetworkCommands.OrderListQueryApi(mUserInfo, request), new Callback<Response.OrderListQueryResponse>() {
            @Override
            public void complete() {

            }

            @Override
            public void onError(Throwable error, boolean isNetworkError) {
                // A network error shows the generic network message; any other error shows the
                // exception's own message.
                progress.setVisibility(View.INVISIBLE);
                mErrorMessage.setText(isNetworkError ? mErrorMessage.getContext().getString(R.string.network_error) : error.getLocalizedMessage());
            }

            @Override
            public void onSuccess(final Response.OrderListQueryResponse result) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.setVisibility(View.INVISIBLE);
                            // A missing Response and a missing or empty Orders array all show the
                            // same no-orders message.
                            if (result.Response == null) {
                                mErrorMessage.setText("У вас нет заказов");
                            } else if (result.Response.Orders == null || result.Response.Orders.length == 0) {
                                mErrorMessage.setText("У вас нет заказов");
                            } else {
                                // A copy of the configuration with the Russian locale feeds a
                                // separate Resources object. The plural form then follows Russian
                                // rules whatever the device language, and the activity's own
                                // configuration is left unchanged.
                                final Configuration configuration = new Configuration(getResources().getConfiguration());
                                configuration.locale = new Locale("ru");
                                DisplayMetrics metrics = new DisplayMetrics();
                                getMainActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                                final Resources resources = new Resources(getMainActivity().getAssets(), metrics, configuration);
                                // The plural form is picked from the full count that is printed,
                                // so 11 orders give "11 заказов" and 23 give "23 заказа".
                                mSecodTitle.setText(resources.getQuantityString(R.plurals.plural_order, result.Response.Orders.length, result.Response.Orders.length));
                                // The adapter receives both arrays from the reply, and ItemClicker
                                // later resolves tapped rows against it.
                                mAdapter.setItems(result.Response.OrderInfos, result.Response.Orders);

                            }
                        }
                    });
                }
            }
        });
        // The click listener is attached right after the request is sent, while the list is still
        // empty.
        mHistoryLv.setOnItemClickListener(new ItemClicker());

    }

    @Override
    protected int getActionBarLayoutId() {
        return R.layout.title_action_bar;
    }

    private class ItemClicker implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The order info is looked up by the row id, while the list item is taken by position.
            ApiStructures.OrderInfo orderInfo = mAdapter.getOrderInfo(id);
            Response.OrderListQueryResponse.OrderListItem order = (Response.OrderListQueryResponse.OrderListItem) mAdapter.getItem(position);
            // Loads the tapped order and its info into the shared user info before the details
            // screen is pushed.
            UserInfo.getInstance(getActivity()).orderFromHistory(orderInfo, order);
            getMainActivity().pushFragment(new GettingDriverFragment(), true);
        }
    }

}
