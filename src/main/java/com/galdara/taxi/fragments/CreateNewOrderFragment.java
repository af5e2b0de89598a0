/*
 * Builds the screen where a taxi order is assembled. It reads the route, time, car class, payment,
 * execution method and extra options from the shared order in mUserInfo, and each option row opens
 * its own editing fragment. On first show, an empty route is padded with placeholder rows, and the
 * first one is resolved from the device location. Cost and distance are then shown, and the server
 * is asked to calculate them when the order has none yet. The two search buttons save qualifying
 * addresses to history and submit the order. The returned id decides between opening car search
 * and loading the new order's status and details; tracked requests and the location listener are
 * dropped on detach.
 */
package com.galdara.taxi.fragments;

import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdara.taxi.ErrorHelper;
import com.galdara.taxi.R;
import com.galdara.taxi.adapter.ChosenRouteAdapter;
import com.galdara.taxi.adapter.SelectedAdditionalOptionsAdapter;
import com.galdara.taxi.common.api.NetworkCommands;
import com.galdara.taxi.common.api.Request;
import com.galdara.taxi.common.api.Response;
import com.galdara.taxi.common.command.Cancellable;
import com.galdara.taxi.common.dbase.DatabaseHelper;
import com.galdara.taxi.common.location.LocationProvider;
import com.galdara.taxi.common.utils.stubs.CallbackStub;
import com.galdara.taxi.models.Address;
import com.galdara.taxi.models.ApiStructures;
import com.galdara.taxi.models.Enums;
import com.galdara.taxi.utils.NonScrollableListView;
import com.galdara.taxi.utils.SimpleUtils;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class CreateNewOrderFragment extends BaseFragment {

    private TextView mEstimatedDistanceTV;
    private TextView mEstimatedPriceTV;
    private TextView mOrderCostTextView;
    private View mProgress;
    private ListView m_addressOrderListView;
    private View mRouteLayout;
    private ChosenRouteAdapter chosenAdapter;
    /**
     * Route rows shown on screen, taken from the order's chosen-address list in initRouteListView;
     * rows marked with type 5 are placeholders that clearFakeAddresses strips out.
     */
    private List<Address> mAddresses;

    /**
     * Handle of the pending address-by-location lookup started by getFirstAddress, kept so the
     * route edit icon and onDetach can cancel it; null when none is pending.
     */
    private Cancellable mFirstAddressCommand;
    /**
     * Handle of the cost calculation started by calculateOrder, cancelled in onDetach.
     */
    private Cancellable mInfoCommand;
    private ScrollView scrollView;

    private NonScrollableListView additionalOptionsListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getMainActivity().sendScreen(getClass().getSimpleName());
        View fragmentLayout = inflater.inflate(R.layout.fragment_create_new_order, container, false);

        mRouteLayout = fragmentLayout.findViewById(R.id.button_buildOrder);

        mEstimatedDistanceTV = (TextView) fragmentLayout.findViewById(R.id.tv_estimated_distance);
        mEstimatedPriceTV = (TextView) fragmentLayout.findViewById(R.id.tv_estimated_price);
        mOrderCostTextView = (TextView) fragmentLayout.findViewById(R.id.order_cost);
        scrollView=(ScrollView)fragmentLayout.findViewById(R.id.scrollView);

        // The options array starts empty for each new view; updateOrder replaces it only when the
        // order has options, so with none the list gets no adapter.
        additionalOptionsArray = new String[0];
        additionalOptionsListView = (NonScrollableListView) fragmentLayout.findViewById(R.id.additional_opportunities_list);

        SimpleUtils.setListViewHeightBasedOnChildren(additionalOptionsListView);

        additionalOptionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                getMainActivity().pushFragment(new AdditionalOptionsFragment());
            }
        });

        // Both init calls must run before onViewCreated calls updateOrder. That method writes into
        // the TextViews found in initButtons and relies on the chosenAdapter set up in
        // initRouteListView.
        initButtons(fragmentLayout);

        initRouteListView(fragmentLayout);
        return fragmentLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getString(R.string.create_new_order));
        updateOrder();
    }

    private LinearLayout whenLayout;
    private LinearLayout carClassLayout;
    private LinearLayout paymentTypeLayout;
    private LinearLayout additionalOptionsLayout;
    private LinearLayout executionOptionsLayout;

    private TextView whenResultTextView;
    private TextView carClassResultTextView;
    private TextView paymentTypeResultTextView;
    private TextView additionalOptionsCountResultTextView;
    private TextView executionResultTextView;

    /**
     * Wires both search buttons, the route edit icon and the five option rows to onClick, and
     * keeps the TextViews that updateOrder fills with the current choices.
     */
    private void initButtons(View fragmentLayout) {
        fragmentLayout.findViewById(R.id.button_search_driver).setOnClickListener(this);
        fragmentLayout.findViewById(R.id.button_search_driver2).setOnClickListener(this);
        fragmentLayout.findViewById(R.id.image_edit).setOnClickListener(this);
        whenLayout = (LinearLayout) fragmentLayout.findViewById(R.id.when_layout);
        carClassLayout = (LinearLayout) fragmentLayout.findViewById(R.id.car_class_layout);
        paymentTypeLayout = (LinearLayout) fragmentLayout.findViewById(R.id.payment_type_layout);
        additionalOptionsLayout = (LinearLayout) fragmentLayout.findViewById(R.id.additional_options_layout);
        executionOptionsLayout = (LinearLayout) fragmentLayout.findViewById(R.id.execution_type_layout);

        whenResultTextView = (TextView) fragmentLayout.findViewById(R.id.for_what_time_result);
        carClassResultTextView = (TextView) fragmentLayout.findViewById(R.id.car_class_result);
        paymentTypeResultTextView = (TextView) fragmentLayout.findViewById(R.id.payment_type_result);
        additionalOptionsCountResultTextView = (TextView) fragmentLayout.findViewById(R.id.additional_options_count);
        executionResultTextView = (TextView) fragmentLayout.findViewById(R.id.execution_type_result);

        whenLayout.setOnClickListener(this);
        carClassLayout.setOnClickListener(this);
        paymentTypeLayout.setOnClickListener(this);
        additionalOptionsLayout.setOnClickListener(this);
        executionOptionsLayout.setOnClickListener(this);
    }

    /**
     * Ensures the route shows at least two rows. An empty route gets a placeholder first row and
     * starts the location lookup that may replace it, and a one-row route gets a placeholder
     * second row. Example: an empty list becomes [first placeholder, second placeholder]; a list
     * holding one real address becomes [that address, second placeholder].
     */
    private void initRouteListView(View fragmentLayout) {

        m_addressOrderListView = (ListView) fragmentLayout.findViewById(R.id.adressOrderListView);
        mAddresses = mUserInfo.getOrder().getChosenAddressList();

        // Placeholder addresses (type 5) are shown until real ones are chosen
        if (mAddresses.isEmpty()) {

            mAddresses.add(new Address(getActivity().getString(R.string.first_address), 5));
            getFirstAddress();
        }
        // This check runs after the one above, so an empty list receives both placeholders in a
        // single pass.
        if (mAddresses.size() == 1) {
            mAddresses.add(new Address(getActivity().getString(R.string.second_address), 5));
        }

        chosenAdapter = new ChosenRouteAdapter(getActivity(), mUserInfo.getOrder().getChosenAddressList());
        m_addressOrderListView.setAdapter(chosenAdapter);
    }

    /**
     * Fills every option row from the shared order, then shows cost and distance. It only reads
     * the order unless calculateOrder is needed; that call writes the computed values back, so a
     * later call formats them locally instead.
     */
    private void updateOrder() {

        ApiStructures.OrderInfo orderInfo = mUserInfo.getOrder().getOrderInfo();
        whenResultTextView.setText(mUserInfo.getPlannedTimeString());
        executionResultTextView.setText(mUserInfo.getOrder().getOrderInfo().Parameters.ExecutionMethod.getNameResId());
        carClassResultTextView.setText(orderInfo.CarClass.getNameResId());
        // With no payment type chosen, the Currency type's name is shown as the default.
        paymentTypeResultTextView.setText(orderInfo.PayType != null
                ? orderInfo.PayType.getNameResId()
                : Enums.PayTypes.Currency.getNameResId());
        String additionalOptions = mUserInfo.getOrder().getOrderInfo().getAdditionalOptionsString(getActivity());
        // An empty options string leaves the list untouched; otherwise the comma-separated names
        // become one row each, so "A,B" gives two rows.
        if (additionalOptions.length() != 0) {
            additionalOptionsArray = additionalOptions.split(",");
            additionalOptionsList = Arrays.asList(additionalOptionsArray);
            adapter = new SelectedAdditionalOptionsAdapter(getActivity(), additionalOptionsList);
            additionalOptionsListView.setAdapter(adapter);
        }

        if (m_addressOrderListView.getAdapter().getCount() > 0) {
            // A zero duration or a zero distance is taken as not yet calculated and triggers a
            // server request instead of local formatting.
            if (orderInfo.PlannedDuration == 0 || orderInfo.PlannedDistance == 0) {
                calculateOrder();
            } else {

                // Cost is shown as a range from the planned payment up to 15% more
                long cost = Math.round(orderInfo.PlannedPayment)/100;
                // Worked example: PlannedPayment 12345 gives cost 12345/100 = 123 by integer
                // division. The extra is round(123.45 × 0.15 = 18.52) = 19, so the final bound is
                // 142, shown as "123..142" plus the currency string. The lower bound is truncated,
                // while the extra is rounded from the unrounded quotient.
                long additionalCost = Math.round((orderInfo.PlannedPayment / 100f) * 0.15);
                long finalCost = cost + additionalCost;
                mOrderCostTextView.setText(cost + ".." + finalCost + " " + getResources().getString(R.string.uah));
                // Integer division drops the remainder, so a distance of 2499 shows 2 and anything
                // under 1000 shows 0.
                mEstimatedDistanceTV.setText(String.valueOf(Math.round(orderInfo.PlannedDistance) / 1000));
            }
        }
        // Sizing the route view runs on every path through this method, after the address list is
        // settled for this pass.
        updateRouteView();
    }

    /**
     * Sets the route container's height to rows × row height, so 3 rows at 48 px each give 144 px.
     * It then refreshes the list so the rows match the container size.
     */
    private void updateRouteView() {
        ViewGroup.LayoutParams params = mRouteLayout.getLayoutParams();
        params.height = chosenAdapter.getCount() *
                getActivity().getResources().getDimensionPixelSize(R.dimen.chosen_route_row_height);
        mRouteLayout.setLayoutParams(params);
        chosenAdapter.notifyDataSetChanged();
    }

    /**
     * Asks the server to price the order as it stands and shows the action-bar spinner meanwhile;
     * the handle goes into mInfoCommand so onDetach can cancel it.
     */
    private void calculateOrder() {
        showProgress(true);
        final Request.OrderCalculateOnlyRequest request = new Request.OrderCalculateOnlyRequest(mUserInfo);
        mInfoCommand = dispatchCommand(new NetworkCommands.OrderCalculateOnlyApi(mUserInfo, request), new CallbackStub<Response.OrderCalculateOnlyResponse>() {
            @Override
            public void onSuccess(Response.OrderCalculateOnlyResponse data) {
                // A reply with no Response or no OrderInfo changes nothing and leaves the cost and
                // distance fields as they were.
                if (data.Response != null && data.Response.OrderInfo != null) {
                    ApiStructures.OrderInfo orderInfo = mUserInfo.getOrder().getOrderInfo();

                    // Copying the values into the shared order means the next updateOrder sees
                    // non-zero duration and distance and skips this request.
                    orderInfo.PlannedDuration = data.Response.OrderInfo.PlannedDuration;
                    orderInfo.PlannedDistance = data.Response.OrderInfo.PlannedDistance;
                    orderInfo.PlannedPayment = data.Response.OrderInfo.PlannedPayment;
                    mOrderCostTextView.setText(initCost(orderInfo.PlannedPayment));
                    mEstimatedDistanceTV.setText(String.valueOf(Math.round(orderInfo.PlannedDistance) / 1000));
                }
            }

            @Override
            public void complete() {
                // The spinner is hidden here in complete(); onSuccess itself never hides it.
                showProgress(false);
            }
        });
    }

    /**
     * Resolves the first route row from the device location. With a fix already known, it clears
     * the location listener so a later fix cannot start a second lookup, then sends the
     * coordinates to the address-by-location service. Without a fix, it registers a listener that
     * reruns this method when one arrives.
     */
    private void getFirstAddress() {

        if (LocationProvider.getCurrentLocation() != null) {
            LocationProvider.getInstance().setonLocationObtainedListener(null);
            Location loc = LocationProvider.getCurrentLocation();
            NetworkCommands.AddressByGPSApi cmd = new NetworkCommands.AddressByGPSApi(mUserInfo, new Request.AddressByGpsRequest(mUserInfo, loc.getLatitude(), loc.getLongitude()));
            mFirstAddressCommand = dispatchCommand(cmd, new CallbackStub<Response.AddressByGPSResponse>() {
                @Override
                public void onSuccess(Response.AddressByGPSResponse data) {
                    if (data.Response != null && data.Response.Addresses != null && data.Response.Addresses.length > 0) {
                        // Only a row still marked as a placeholder is replaced, so an address
                        // picked meanwhile is not overwritten by the lookup.
                        if (mAddresses.get(0).getType() == 5) {
                            mAddresses.set(0, new Address(data.Response.Addresses[0]));
                            // The resolved row is re-marked with type 5, so it still counts as a
                            // placeholder: clearFakeAddresses removes it and the first search
                            // button refuses it.
                            mAddresses.get(0).setType(5);
                            chosenAdapter.notifyDataSetChanged();
                            // The order's chosen list is reset to a single fresh Address built
                            // from the same reply, and the order info is then updated from it.
                            mUserInfo.getOrder().getChosenAddressList().clear();
                            mUserInfo.getOrder().getChosenAddressList().add(new Address(data.Response.Addresses[0]));
                            mUserInfo.addAddressToOrderInfo();
                        }

                    }
                }
            });
        } else {
            // The listener calls back into this method, which clears the listener before starting
            // the lookup once a fix is known, so each registration leads to one lookup.
            LocationProvider.getInstance().setonLocationObtainedListener(new LocationProvider.OnLocationObtainedListener() {
                @Override
                public void onLocationObtained(Location location) {
                    getFirstAddress();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.drawer_button:
                getMainActivity().onBackPressed();
                break;
            case R.id.image_edit:
                // Placeholders are dropped and the pending GPS lookup, or the wait for a fix, is
                // cancelled before the route editor opens, so no lookup's callback can write into
                // row 0 afterwards.
                clearFakeAddresses();
                LocationProvider.getInstance().setonLocationObtainedListener(null);
                if (mFirstAddressCommand != null) {
                    mFirstAddressCommand.cancel();
                    mFirstAddressCommand = null;
                }
                getMainActivity().pushFragment(new RouteFragment(), true);
                break;

            // Standard search path. It needs a network connection, rejects the Economy car class
            // with a fixed message, and requires a first route row that is not a placeholder.
            // Orders that pass are saved to history and submitted: a preorder is created without
            // searching, and an immediate order goes straight to car search through
            // addOrder(true).
            case R.id.button_search_driver:
                if (!getMainActivity().isNetworkConnected()) {
                    Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
                    break;
                }
                if (mUserInfo.getOrder().getOrderInfo().CarClass == Enums.CarClasses.Economy) {
                    showMessage("Для класса Эконом режим недоступен");
                    break;
                }
                List<Address> addresses = mUserInfo.getOrder().getChosenAddressList();
                // A null or empty list, or a placeholder first row, stops here with a toast.
                if (addresses == null || addresses.size() < 1 || addresses.get(0).type == 5) {
                    Toast.makeText(getActivity(), R.string.min_address_list_required, Toast.LENGTH_LONG).show();
                } else {
                    saveToHistory();
                    if (mUserInfo.getOrder().getOrderInfo().Preorder) {
                        addOrder(false);
                    } else {
                        addOrder(true);
                    }
                }
                break;

            // Second search path: unlike the first, it has no car-class check and only needs a
            // non-empty list. For an immediate order it clears the auto-search and after-failure
            // broadcast flags and sets the immediate-broadcast flag. It then submits with
            // addOrder(false), so the order's status and details are loaded instead of opening car
            // search.
            case R.id.button_search_driver2:
                if (!getMainActivity().isNetworkConnected()) {
                    Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
                    break;
                }
                addresses = mUserInfo.getOrder().getChosenAddressList();
                if (addresses == null || addresses.size() < 1) {
                    Toast.makeText(getActivity(), R.string.min_address_list_required, Toast.LENGTH_LONG).show();
                } else {
                    saveToHistory();
                    if (mUserInfo.getOrder().getOrderInfo().Preorder) {
                        addOrder(false);
                    } else {
                        mUserInfo.getOrder().getOrderInfo().Parameters.OrderSoftwareCarSearchAuto = false;
                        mUserInfo.getOrder().getOrderInfo().Parameters.OrderSoftwareBroadcastImmediately = true;
                        mUserInfo.getOrder().getOrderInfo().Parameters.OrderSoftwareBroadcastAfterUnsuccessfulSearch = false;
                        addOrder(false);
                    }
                }
                break;

            case R.id.when_layout:
                getMainActivity().pushFragment(new ChooseTimeFragment());
                break;

            case R.id.car_class_layout:
                getMainActivity().pushFragment(new CarClassFragment());
                break;
            case R.id.payment_type_layout:
                getMainActivity().pushFragment(new PaymentFragment());
                break;

            case R.id.execution_type_layout:
                getMainActivity().pushFragment(new CaclulateTapeFragment());
                break;

            case R.id.additional_options_layout:
                getMainActivity().pushFragment(new AdditionalOptionsFragment());
                break;
        }
    }

    /**
     * Removes every row marked as a placeholder in place. The iterator's remove is used because
     * removing from the list inside a for-each loop would throw ConcurrentModificationException.
     */
    private void clearFakeAddresses() {
        for (Iterator<Address> iterator = mAddresses.iterator(); iterator.hasNext(); ) {
            Address address = iterator.next();
            if (address.getType() == 5) {
                iterator.remove();
            }
        }
    }

    /**
     * Writes each chosen address that has both a house and a street to the history store, setting
     * its type to 2 first; that type change stays on the address object in the order's list. A
     * failed write is logged, and the loop goes on with the next address.
     */
    private void saveToHistory() {
        for (Address address : mUserInfo.getOrder().getChosenAddressList()) {
            try {
                if ((!TextUtils.isEmpty(address.house)) && (!TextUtils.isEmpty(address.street))) { //DO NOT save address without one or both
                    address.setType(2);
                    DatabaseHelper.getHelper(getActivity()).getAddressDao().createOrUpdateHistory(address);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * showProgress uses the view found here, so it works only once the action bar has been set up;
     * the spinner starts hidden.
     */
    @Override
    protected View initActionBar() {
        View view = super.initActionBar();
        mProgress = view.findViewById(R.id.progress);
        showProgress(false);
        return view;
    }

    @Override
    public void onDetach() {
        // Cancels the tracked commands and the wait for a fix so their callbacks do not touch this
        // fragment after detach. Commands sent through addOrder() go via the activity and are not
        // tracked here.
        super.onDetach();
        // Placeholder rows are removed from mAddresses on detach as well as before the route
        // editor opens.
        clearFakeAddresses();
        LocationProvider.getInstance().setonLocationObtainedListener(null);
        if (mFirstAddressCommand != null) {
            mFirstAddressCommand.cancel();
            mFirstAddressCommand = null;
        }
        if (mInfoCommand != null) {
            mInfoCommand.cancel();
            mInfoCommand = null;
        }
    }

    @Override
    protected int getActionBarLayoutId() {
        return R.layout.action_bar_new_order_fragment;
    }

    public void showProgress(boolean show) {
        mProgress.setVisibility((show) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Submits the order through the activity's dispatcher, so onDetach does not cancel it. An id
     * of 0 in the reply means the server refused it: the reason is mapped to a message and the
     * spinner hidden. A non-zero id marks the order Created and stores the id, then either opens
     * car search (serchDriver true) or marks the user as archived and loads the order through
     * updateOrder(int). The spinner is hidden here only on refusal or error.
     */
    public void addOrder(final boolean serchDriver) {
        showProgress(true);
        final Request.AddNewOrderRequest request = new Request.AddNewOrderRequest(mUserInfo);
        getMainActivity().dispatchCommand(new NetworkCommands.AddNewOrderApi(mUserInfo, request), new CallbackStub<Response.AddNewOrderResponse>() {
            @Override
            public void onSuccess(Response.AddNewOrderResponse result) {
                super.onSuccess(result);
                int id = result.Response.Id;
                if (id == 0) {
                    Toast.makeText(getActivity(), ErrorHelper.getErrorResId(result.Response.Reason), Toast.LENGTH_LONG).show();
                    showProgress(false);
                } else {
                    mUserInfo.getOrder().setOrderStt(Enums.OrderStt.Created);
                    mUserInfo.getOrder().setId(id);
                    if (serchDriver) {
                        getMainActivity().pushFragment(new SearchCarFragment());
                    } else {
                        mUserInfo.setArchive(true);
                        updateOrder(id);
                    }

                }
            }

            @Override
            public void onError(Throwable error, boolean isNetworkError) {
                super.onError(error, isNetworkError);
                Toast.makeText(getActivity(), error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                showProgress(false);
            }
        });
    }

    /**
     * Runs two chained requests: the status query sets the order's status and sub-status, then the
     * info query replaces the order's info and opens GettingDriverFragment. The first goes through
     * the activity's dispatcher and the second through the fragment's own; either failure shows
     * the error and hides the spinner.
     */
    private void updateOrder(final int pId) {
        Request.OrderStatusQueryRequest request = new Request.OrderStatusQueryRequest(mUserInfo, pId);

        getMainActivity().dispatchCommand(new NetworkCommands.OrderStatusQueryApi(mUserInfo, request), new CallbackStub<Response.OrderStatusQueryResponse>() {
            @Override
            public void onSuccess(Response.OrderStatusQueryResponse data) {
                mUserInfo.getOrder().setOrderStt(data.Response.Status);
                mUserInfo.getOrder().setOrderSubStt(data.Response.SubStatus);

                NetworkCommands.OrderInfoQueryApi command2 = new NetworkCommands.OrderInfoQueryApi(mUserInfo, new Request.OrderInfoQueryRequest(mUserInfo, pId));
                dispatchCommand(command2, new CallbackStub<Response.OrderInfoQueryResponse>(){
                    @Override
                    public void onSuccess(Response.OrderInfoQueryResponse data) {
                        super.onSuccess(data);
                        mUserInfo.getOrder().setOrderInfo(data.Response.OrderInfo);
                        showProgress(false);
                        getMainActivity().pushFragment(new GettingDriverFragment(), false);
                    }

                    @Override
                    public void onError(Throwable error, boolean isNetworkError) {
                        super.onError(error, isNetworkError);
                        Toast.makeText(getActivity(), error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        showProgress(false);
                    }
                });
            }

            @Override
            public void onError(Throwable error, boolean isNetworkError) {
                super.onError(error, isNetworkError);
                Toast.makeText(getActivity(), error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                showProgress(false);
            }
        });
    }

    /**
     * Comma-split names of the chosen extra options and the adapter that shows them, both set by
     * updateOrder.
     */
    private String[] additionalOptionsArray;
    private List<String> additionalOptionsList;
    private SelectedAdditionalOptionsAdapter adapter;
}
