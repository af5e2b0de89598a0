package com.galdara.taxi.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.galdara.taxi.models.Address;

import java.util.List;

/**
 * The rows of the chosen route, each shown by its address name.
 */
public class ChosenRouteAdapter extends ArrayAdapter<Address> {
    public ChosenRouteAdapter(Context context, List<Address> addresses) {
        super(context, android.R.layout.simple_list_item_1, addresses);
    }
}
