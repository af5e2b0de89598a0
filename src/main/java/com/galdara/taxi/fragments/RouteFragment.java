/*
 * Edits a working copy of the order's chosen address list in one list, while a second list shows
 * matches for the search text. Each text change reruns three substring queries on street names,
 * object place names and saved address names, then rebuilds the matches. Tapping a match appends
 * it to the copy; tapping a route row removes it. Save refuses an empty route. Otherwise it
 * replaces the order's list with the copy, calls addAddressToOrderInfo, marks the order changed,
 * zeroes the planned distance and duration, and goes back.
 */
package com.galdara.taxi.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.galdara.taxi.R;
import com.galdara.taxi.adapter.ChosenRouteAdapter;
import com.galdara.taxi.common.dbase.DatabaseHelper;
import com.galdara.taxi.common.utils.stubs.TextWatcherStub;
import com.galdara.taxi.models.Address;
import com.galdara.taxi.models.ApiStructures;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Edits a copy of the order's route: finds the saved streets, object places and history addresses
 * by text, adds a tapped match (a street takes the typed house number), removes a tapped row, and
 * on save makes the copy the order's route.
 */
public class RouteFragment extends BaseFragment {

    /**
     * House number input, read only when a tapped match has no house.
     */
    private EditText mHouse;
    /**
     * Shared with mMatchesAdapter, so search clears and refills this same list and then notifies
     * the adapter.
     */
    private final List<Address> mMatches = new ArrayList<>();
    private List<Address> mRoute;
    private ChosenRouteAdapter mMatchesAdapter;
    private ChosenRouteAdapter mRouteAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_route, container, false);
        mHouse = (EditText) v.findViewById(R.id.house_number);
        // A copy, so additions and removals stay local until save; leaving without saving discards
        // them.
        mRoute = new ArrayList<>(mUserInfo.getOrder().getChosenAddressList());
        mMatchesAdapter = new ChosenRouteAdapter(getActivity(), mMatches);
        mRouteAdapter = new ChosenRouteAdapter(getActivity(), mRoute);

        ListView matches = (ListView) v.findViewById(R.id.search_list);
        matches.setAdapter(mMatchesAdapter);
        matches.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // mMatches is the adapter's own list, so the position indexes it directly.
                addAddress(mMatches.get(position));
            }
        });
        ListView route = (ListView) v.findViewById(R.id.route_list);
        route.setAdapter(mRouteAdapter);
        route.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight into mRoute because mRouteAdapter shows that same
                // list.
                mRoute.remove(position);
                mRouteAdapter.notifyDataSetChanged();
            }
        });
        ((EditText) v.findViewById(R.id.search_text)).addTextChangedListener(new TextWatcherStub() {
            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every text change. Trimming means that spaces alone count as empty and
                // clear the matches.
                search(s.toString().trim());
            }
        });

        v.findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At least one address is needed; an empty route shows a message and keeps the
                // screen open.
                if (mRoute.isEmpty()) {
                    Toast.makeText(getActivity(), R.string.min_address_list_required, Toast.LENGTH_LONG).show();
                    return;
                }
                List<Address> chosen = mUserInfo.getOrder().getChosenAddressList();
                // Cleared and refilled in place rather than replaced, so every holder of the
                // order's list sees the new route.
                chosen.clear();
                chosen.addAll(mRoute);
                // Called only after the chosen list holds the new route.
                mUserInfo.addAddressToOrderInfo();
                mUserInfo.getOrder().setChanged();
                ApiStructures.OrderInfo orderInfo = mUserInfo.getOrder().getOrderInfo();
                // Planned distance and duration are reset to 0 along with the route change.
                orderInfo.PlannedDistance = 0;
                orderInfo.PlannedDuration = 0;
                getMainActivity().onBackPressed();
            }
        });
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getString(R.string.route));
        initBackButton();
    }

    /**
     * A street match has no house: the typed number completes it.
     */
    private void addAddress(Address match) {
        // Object places and history entries carry a house; street matches are built with a null
        // house and need the typed number.
        if (match.house == null) {
            String house = mHouse.getText().toString().trim();
            if (TextUtils.isEmpty(house)) {
                Toast.makeText(getActivity(), R.string.enter_house, Toast.LENGTH_SHORT).show();
                return;
            }
            // Builds a new Address rather than editing the match. For example, street "Main St"
            // with house "12" becomes name "Main St, 12" with house "12", and the match list stays
            // unchanged.
            match = toAddress(match.street + ", " + house, match.street, house, match.townName);
        }
        mRoute.add(match);
        mRouteAdapter.notifyDataSetChanged();
    }

    private void search(String text) {
        mMatches.clear();
        // Empty text shows no matches and runs no query.
        if (!text.isEmpty()) {
            try {
                // Streets come first, then object places, then history addresses. A street match
                // has a null house and a town name looked up from its code.
                for (ApiStructures.Street street : find(ApiStructures.Street.class, "Name", text)) {
                    mMatches.add(toAddress(street.Name, street.Name, null, townName(street.TownCode)));
                }
                for (ApiStructures.ObjectPlace place : find(ApiStructures.ObjectPlace.class, "Name", text)) {
                    mMatches.add(toAddress(place.Name, place.StreetName, place.House, townName(place.TownCode)));
                }
                // History addresses come back as stored Address rows, with their house included.
                mMatches.addAll(find(Address.class, "name", text));
            } catch (SQLException e) {
                Log.e("RouteFragment", "search failed", e);
            }
        }
        mMatchesAdapter.notifyDataSetChanged();
    }

    private <T> List<T> find(Class<T> table, String column, String text) throws SQLException {
        Dao<T, ?> dao = DatabaseHelper.getHelper(getActivity()).getDao(table);
        // SelectArg binds the text as a parameter, and the % on both sides make it a substring
        // match, so "Park" matches "Parkway".
        return dao.queryBuilder().where().like(column, new SelectArg("%" + text + "%")).query();
    }

    /**
     * One query per call, so a search makes one town lookup for each street and place found; an
     * unknown code gives a null town name.
     */
    private String townName(String code) throws SQLException {
        Dao<ApiStructures.Town, String> towns = DatabaseHelper.getHelper(getActivity()).getDao(ApiStructures.Town.class);
        ApiStructures.Town town = towns.queryForId(code);
        return town != null ? town.Name : null;
    }

    /**
     * id and type stay 0, which is neither the placeholder type nor the history type listed on
     * Address.
     */
    private static Address toAddress(String name, String street, String house, String townName) {
        Address address = new Address(name, 0);
        address.street = street;
        address.house = house;
        address.townName = townName;
        return address;
    }
}
