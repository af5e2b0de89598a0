package com.galdara.taxi.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The names of the order's chosen additional options.
 */
public class SelectedAdditionalOptionsAdapter extends ArrayAdapter<String> {
    public SelectedAdditionalOptionsAdapter(Context context, List<String> options) {
        super(context, android.R.layout.simple_list_item_1, options);
    }
}
