/*
 * Lets the user choose how the current order is charged, by tariff or by taximeter, from the
 * methods the saved settings allow. The list labels and valuseList are built together, so one list
 * position indexes both. The label under the list follows clicks. Only the save button writes the
 * checked method into the order, marks it changed, zeroes the planned distance and duration, and
 * goes back.
 */
package com.galdara.taxi.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galdara.taxi.R;
import com.galdara.taxi.adapter.PaymentAdapter;
import com.galdara.taxi.models.ApiStructures;
import com.galdara.taxi.models.Enums;

import java.util.ArrayList;
import java.util.List;

public class CaclulateTapeFragment extends BaseFragment {

    private TextView mExecutionMethodTextView;
    /**
     * Parallel to the adapter's labels: the method at index i is the one shown at row i.
     */
    private ArrayList<Enums.OrderExecutionMethod> valuseList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_payment, container, false);
        final ListView listView = (ListView) rootView.findViewById(R.id.listview);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // getNameList runs here, which fills valuseList before setItemChecked below reads it.
        listView.setAdapter(new PaymentAdapter(getActivity(), getNameList(getActivity()), new PaymentAdapter.Clicker() {
            @Override
            public void onClick(int position) {
                // mExecutionMethodTextView is assigned a few lines below; a click can only be
                // delivered after this method has returned.
                mExecutionMethodTextView.setText(getResources().getString(valuseList.get(position).getNameResId()));
            }
        }));
        // A method that is not offered leaves the first offered one checked.
        listView.setItemChecked(Math.max(valuseList.indexOf(mUserInfo.getOrder().getOrderInfo().Parameters.ExecutionMethod), 0), true);
        mExecutionMethodTextView = (TextView) rootView.findViewById(R.id.order_cost);
        // Shows the order's current method even when that method is not offered in the list, so
        // the label and the checked row can differ until a row is clicked.
        mExecutionMethodTextView.setText(getResources().getString(mUserInfo.getOrder().getOrderInfo().Parameters.ExecutionMethod.getNameResId()));

        View save = rootView.findViewById(R.id.button_save);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUserInfo.getOrder().setChanged();
                Enums.OrderExecutionMethod executionMethod = valuseList.get(listView.getCheckedItemPosition());
                mUserInfo.getOrder().getOrderInfo().Parameters.ExecutionMethod = executionMethod;
                // Zeroes the stored route estimates on every save, even when the same method is
                // saved again.
                clearRouteCalculations();
                getMainActivity().onBackPressed();
            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getString(R.string.payment_type));
        initBackButton();
    }

    /**
     * The two settings give three cases. Taximeter off gives [Tariff], and taximeterAlways is
     * ignored. Taximeter on without always gives [Tariff, Taximeter]. Taximeter on with always
     * gives [Taximeter]. valuseList is replaced on each call.
     */
    private List<String> getNameList(Context context) {
        List<String> list = new ArrayList<>();
        valuseList = new ArrayList<>();
        boolean taximeter = getMainActivity().getSharedHelper().getUseTaximeter();
        boolean taximeterAlways = getMainActivity().getSharedHelper().getTaximeterAlways();
        if (!taximeter) {
            list.add(context.getResources().getString(Enums.OrderExecutionMethod.Tariff.getNameResId()));
            valuseList.add(Enums.OrderExecutionMethod.Tariff);
        }

        if (taximeter) {
            if (!taximeterAlways) {
                list.add(context.getResources().getString(Enums.OrderExecutionMethod.Tariff.getNameResId()));
                list.add(context.getResources().getString(Enums.OrderExecutionMethod.Taximeter.getNameResId()));
                valuseList.add(Enums.OrderExecutionMethod.Tariff);
                valuseList.add(Enums.OrderExecutionMethod.Taximeter);
            } else {
                list.add(context.getResources().getString(Enums.OrderExecutionMethod.Taximeter.getNameResId()));
                valuseList.add(Enums.OrderExecutionMethod.Taximeter);
            }
        }
        return list;
    }

    private void clearRouteCalculations() {
        ApiStructures.OrderInfo orderInfo = mUserInfo.getOrder().getOrderInfo();
        orderInfo.PlannedDistance = 0;
        orderInfo.PlannedDuration = 0;
    }
}
