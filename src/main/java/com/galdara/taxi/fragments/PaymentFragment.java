/*
 * Lets the user choose how the current order is paid and, for non-cash payment, enter a card
 * number, password and voucher. List positions double as PayTypes ordinals: getNameList builds the
 * row names, a checked position is turned back into a type through values()[position], and the
 * order's stored PayType picks the row checked at start. Picking a row only updates the label and
 * shows the card fields for NonCash. The order is written only on Save, which validates the input,
 * stores the choice in the shared order info and returns to the previous screen.
 */
package com.galdara.taxi.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdara.taxi.R;
import com.galdara.taxi.adapter.PaymentAdapter;
import com.galdara.taxi.models.ApiStructures;
import com.galdara.taxi.models.Enums;

import java.util.ArrayList;
import java.util.List;

public class PaymentFragment extends BaseFragment {


    /**
     * Assigned after the adapter is set. This still works because the adapter's click callback
     * only runs on user taps, after onCreateView has returned.
     */
    private TextView mPayTypeTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_payment, container, false);
        final ListView listView = (ListView) v.findViewById(R.id.listview);
        // Single choice mode is what lets getCheckedItemPosition report the chosen row in both
        // click handlers.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        final View list = v.findViewById(R.id.pay_data);

        listView.setAdapter(new PaymentAdapter(getActivity(), getNameList(getActivity()), new PaymentAdapter.Clicker() {
            @Override
            public void onClick(int position) {
                mPayTypeTextView.setText(getResources().getString(Enums.PayTypes.values()[position].getNameResId()));
                // Decides field visibility from the list's checked position, not from the
                // callback's position argument.
                Enums.PayTypes payType = Enums.PayTypes.values()[listView.getCheckedItemPosition()];

                if (payType.equals(Enums.PayTypes.NonCash)) {
                    list.setVisibility(View.VISIBLE);
                } else {
                    list.setVisibility(View.GONE);
                }
            }
        }));

        // Checks the row whose index equals the stored PayType's ordinal, so the order in
        // getNameList must match the declaration order of PayTypes.
        listView.setItemChecked(mUserInfo.getOrder().getOrderInfo().PayType.ordinal(), true);

        mPayTypeTextView = (TextView) v.findViewById(R.id.order_cost);
        mPayTypeTextView.setText(getResources().getString(mUserInfo.getOrder().getOrderInfo().PayType.getNameResId()));
        final EditText cardNum  = (EditText) v.findViewById(R.id.pay_num);
        final EditText password = (EditText) v.findViewById(R.id.pay_pass);
        final EditText voucher = (EditText) v.findViewById(R.id.pay_vaucher);

        // Only NonCash pre-fills and shows the card fields. For other types, the pay_data view
        // keeps the visibility it has in the layout.
        if (mUserInfo.getOrder().getOrderInfo().PayType == Enums.PayTypes.NonCash) {
            list.setVisibility(View.VISIBLE);
            cardNum.setText(mUserInfo.getOrder().getOrderInfo().NonCashCardNum);
            password.setText(mUserInfo.getOrder().getOrderInfo().NonCashCardPassword);
            voucher.setText(mUserInfo.getOrder().getOrderInfo().NonCashTicketNum);
        }

        v.findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Enums.PayTypes payType = Enums.PayTypes.values()[listView.getCheckedItemPosition()];

                // A non-cash choice needs a card number, while password and voucher may be empty.
                // When the check fails, the order is left untouched and the screen stays open.
                if (payType == Enums.PayTypes.NonCash && cardNum.getText().toString().isEmpty()) {
                    Toast.makeText(getActivity(), "Введите номер карты", Toast.LENGTH_LONG).show();
                } else {
                    mUserInfo.getOrder().getOrderInfo().PayType = payType;
                    // Every successful save zeroes PlannedDistance and PlannedDuration, then
                    // setChanged marks the order as modified.
                    clearRouteCalculations();
                    mUserInfo.getOrder().setChanged();

                    if (payType.equals(Enums.PayTypes.NonCash)) {
                        mUserInfo.getOrder().getOrderInfo().NonCashCardNum = cardNum.getText().toString();
                        mUserInfo.getOrder().getOrderInfo().NonCashCardPassword = password.getText().toString();
                        mUserInfo.getOrder().getOrderInfo().NonCashTicketNum = voucher.getText().toString();
                    } else {
                        // Switching away from NonCash blanks the stored card data instead of
                        // keeping the previous values.
                        mUserInfo.getOrder().getOrderInfo().NonCashCardNum = "";
                        mUserInfo.getOrder().getOrderInfo().NonCashCardPassword = "";
                        mUserInfo.getOrder().getOrderInfo().NonCashTicketNum = "";
                    }
                    getMainActivity().onBackPressed();
                }
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        setTitle(getString(R.string.payment_type));
        initBackButton();
    }

    /**
     * Names are added with Currency first and NonCash second. Indexes 0 and 1 must be these types'
     * ordinals for the position-to-enum lookups to pick the right type.
     */
    private List<String> getNameList(Context context) {
        List<String> names = new ArrayList<>(1);

        names.add(context.getResources().getString(Enums.PayTypes.Currency.getNameResId()));
        names.add(context.getResources().getString(Enums.PayTypes.NonCash.getNameResId()));

        return names;
    }

    private void clearRouteCalculations() {
        ApiStructures.OrderInfo orderInfo = mUserInfo.getOrder().getOrderInfo();
        orderInfo.PlannedDistance = 0;
        orderInfo.PlannedDuration = 0;
    }
}
