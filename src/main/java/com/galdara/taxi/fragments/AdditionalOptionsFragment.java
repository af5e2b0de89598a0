/*
 * Shows the additional options as a multiple-choice list and pre-checks those in the order's
 * AdditionalOptions. On save it writes the checked row positions back in ascending order. Because
 * the options changed, save also zeroes the order's planned distance and duration, marks the order
 * changed and goes back.
 */
package com.galdara.taxi.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galdara.taxi.R;
import com.galdara.taxi.models.ApiStructures;

/**
 * Checks the order's additional options. Rows follow R.array.additional_options, so a row
 * position is the option's index.
 */
public class AdditionalOptionsFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_additional_options, container, false);
        final ListView listView = (ListView) rootView.findViewById(R.id.listview);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice,
                getResources().getStringArray(R.array.additional_options)));
        // Stored indices are row positions, so option 2 checks the third row.
        for (int option : mUserInfo.getOrder().getOrderInfo().AdditionalOptions) {
            listView.setItemChecked(option, true);
        }

        rootView.findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sized to the checked count so the loop fills it exactly. With rows 0 and 3
                // checked, the result is {0, 3}.
                int[] options = new int[listView.getCheckedItemCount()];
                for (int i = 0, n = 0; i < listView.getCount(); i++) {
                    if (listView.isItemChecked(i))
                        options[n++] = i;
                }
                ApiStructures.OrderInfo orderInfo = mUserInfo.getOrder().getOrderInfo();
                orderInfo.AdditionalOptions = options;
                orderInfo.PlannedDistance = 0;
                orderInfo.PlannedDuration = 0;
                // The order is marked changed only after all three fields are written.
                mUserInfo.getOrder().setChanged();
                getMainActivity().onBackPressed();
            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getString(R.string.options));
        initBackButton();
    }
}
