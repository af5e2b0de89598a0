/*
 * Loads the order's estimated drivers once the view exists. The adapter is filled with those
 * drivers that the restore manager's bad drivers do not record for this order. Tapping a row
 * offers the order to that driver. Success stores the driver on the order and pushes the order
 * screen; refusal shows a message and reloads the list. Both commands share mCommand, so
 * onDestroyView cancels only the latest one and clears the adapter.
 */
package com.galdara.taxi.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galdara.taxi.R;
import com.galdara.taxi.RestoreManager;
import com.galdara.taxi.adapter.DriverAdapter;
import com.galdara.taxi.common.api.NetworkCommands;
import com.galdara.taxi.common.api.Request;
import com.galdara.taxi.common.api.Response;
import com.galdara.taxi.common.command.Cancellable;
import com.galdara.taxi.common.utils.stubs.CallbackStub;
import com.galdara.taxi.models.ApiStructures;

import java.util.ArrayList;
import java.util.List;

/**
 * The estimated drivers of the order, without those that let an offer of it run out. A tap offers
 * the order to the driver, makes it the order's driver and opens the order screen.
 */
public class SearchCarFragment extends BaseFragment {
    private DriverAdapter mAdapter;
    /**
     * Holds whichever command was dispatched last; a new load or offer overwrites it without
     * cancelling the earlier one.
     */
    private Cancellable mCommand;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getMainActivity().sendScreen(getClass().getSimpleName());
        View fragmentLayout = inflater.inflate(R.layout.fragment_search_car, container, false);
        ListView driversListView = (ListView) fragmentLayout.findViewById(R.id.lv_drivers);
        mAdapter = new DriverAdapter(getMainActivity());
        driversListView.setAdapter(mAdapter);
        driversListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                offerOrder(mAdapter.getItem(position));
            }
        });
        return fragmentLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getString(R.string.search_driver));
        // Loaded in onViewCreated, so the adapter made in onCreateView exists by the time the
        // reply arrives.
        loadDrivers();
    }

    private void loadDrivers() {
        // Captured as final, so the callback filters by the order id that was current at dispatch.
        final int orderId = mUserInfo.getOrder().getId();
        // Fetched once per load; the callback filters against this object as it stands when the
        // reply arrives.
        final RestoreManager.BadDrivers badDrivers = getMainActivity().getRestoreManager().mBadDrivers;
        mCommand = dispatchCommand(new NetworkCommands.OrderEstimatedDriversQueryApi(mUserInfo,
                        new Request.OrderEstimatedDriversQueryRequest(mUserInfo, orderId)),
                new CallbackStub<Response.OrderEstimatedDriversQueryResponse>() {
                    @Override
                    public void onSuccess(Response.OrderEstimatedDriversQueryResponse result) {
                        List<ApiStructures.OrderEstimatedDriver> drivers = new ArrayList<>();
                        // A reply without a body or without drivers yields an empty list, which
                        // still replaces the adapter's contents.
                        if (result.Response != null && result.Response.Drivers != null) {
                            for (ApiStructures.OrderEstimatedDriver driver : result.Response.Drivers) {
                                // Drops each driver recorded for this order. For example, drivers
                                // 3, 5 and 8, with 5 recorded for this order, leave 3 and 8.
                                if (!badDrivers.contains(orderId, driver.DriverId)) {
                                    drivers.add(driver);
                                }
                            }
                        }
                        // The adapter takes the filtered list, then notify redraws the rows.
                        mAdapter.setDrivers(drivers);
                        mAdapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * A refused offer (the driver is no longer free) stays on the list and reloads it.
     */
    private void offerOrder(final ApiStructures.OrderEstimatedDriver driver) {
        Request.OrderOfferToDriverRequest request = new Request.OrderOfferToDriverRequest(mUserInfo,
                mUserInfo.getOrder().getId(), driver.DriverId);
        mCommand = dispatchCommand(new NetworkCommands.OrderOfferToDriverApi(mUserInfo, request),
                new CallbackStub<Response.OrderOfferToDriverResponse>() {
                    @Override
                    public void onSuccess(Response.OrderOfferToDriverResponse result) {
                        // isSuccess decides between taking the driver and treating the offer as
                        // refused.
                        if (result.isSuccess()) {
                            // Stored before the push, so GettingDriverFragment finds a driver
                            // already set and does not fill one from the order info.
                            mUserInfo.getOrder().setDriver(driver);
                            getMainActivity().pushFragment(new GettingDriverFragment());
                        } else {
                            showMessage(getString(R.string.driver_refused));
                            // Reloading refetches and refilters, so the list shows the drivers
                            // estimated now.
                            loadDrivers();
                        }
                    }
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the adapter's rows, then cancels the latest command if one was dispatched.
        mAdapter.clear();
        if (mCommand != null) {
            mCommand.cancel();
        }
    }
}
