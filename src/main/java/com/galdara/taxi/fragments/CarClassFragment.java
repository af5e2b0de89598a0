/*
 * Lets the user pick the car class for the current order from every CarClasses value, in enum
 * order. Because the list follows that order, a row's position is the class's ordinal; that is how
 * the current class is checked and how the saved choice is mapped back. Saving writes the class,
 * zeroes the planned distance and duration, marks the order changed, and goes back.
 */
package com.galdara.taxi.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdara.taxi.R;
import com.galdara.taxi.adapter.CarClassAdapter;
import com.galdara.taxi.models.ApiStructures;
import com.galdara.taxi.models.Enums;

import java.util.ArrayList;
import java.util.List;

public class CarClassFragment extends BaseFragment {

    public TextView mCarType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_car_class, container, false);

        final ListView listView = (ListView) rootView.findViewById(R.id.listview);
        mCarType = (TextView) rootView.findViewById(R.id.order_cost);

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        View save = rootView.findViewById(R.id.button_save);

        listView.setAdapter(new CarClassAdapter(getActivity(), getNameList(getActivity()), new CarClassAdapter.Clicker() {
            @Override
            public void onClick(int position) {
                // The label follows the clicked row by position; the order itself is unchanged
                // until save.
                mCarType.setText(getResources().getString(Enums.CarClasses.values()[position].getNameResId()));

            }
        }));
        // Relies on getNameList adding the classes in values() order, so the ordinal is also the
        // row index.
        listView.setItemChecked(mUserInfo.getOrder().getOrderInfo().CarClass.ordinal(), true);

        // This listener does nothing; the label is updated through the adapter's Clicker.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        mCarType.setText(getResources().getString(mUserInfo.getOrder().getOrderInfo().CarClass.getNameResId()));


        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Maps the checked row back to its class by ordinal; for example, row 1 becomes
                // values()[1].
                Enums.CarClasses carClass = Enums.CarClasses.values()[listView.getCheckedItemPosition()];
                mUserInfo.getOrder().getOrderInfo().CarClass = carClass;
                clearRouteCalculations();
                mUserInfo.getOrder().setChanged();
                getMainActivity().onBackPressed();
            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getString(R.string.class_car));
        initBackButton();
    }

    private List<String> getNameList(Context context) {
        final List<String> list = new ArrayList<>(Enums.CarClasses.values().length);
        for (final Enums.CarClasses carClasses : Enums.CarClasses.values()) {
            list.add(context.getResources().getString(carClasses.getNameResId()));
        }
        return list;
    }

    /**
     * Zeroes the stored route estimates on every save, even when the same class is saved again.
     */
    private void clearRouteCalculations() {
        ApiStructures.OrderInfo orderInfo = mUserInfo.getOrder().getOrderInfo();
        orderInfo.PlannedDistance = 0;
        orderInfo.PlannedDuration = 0;
    }

}
