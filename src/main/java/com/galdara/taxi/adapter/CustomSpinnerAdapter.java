/*
 * Shows registration regions in a spinner, writing each region's RegionRU into the TextView that
 * ArrayAdapter inflates for both the closed spinner and its drop-down rows.
 */
package com.galdara.taxi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galdara.taxi.models.ApiStructures;

import java.util.List;

/**
 * The regions of the registration spinner, shown by their RegionRU.
 */
public class CustomSpinnerAdapter extends ArrayAdapter<ApiStructures.Region> {
    public CustomSpinnerAdapter(Context context, List<ApiStructures.Region> regions) {
        super(context, android.R.layout.simple_spinner_item, regions);
        // Uses the platform drop-down row layout, so the open list gets taller, padded rows.
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView first fills the text from toString(), and setRegionText then overwrites
        // it.
        return setRegionText(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return setRegionText(super.getDropDownView(position, convertView, parent), position);
    }

    /**
     * The cast holds because both platform layouts used here have a TextView as their root.
     */
    private View setRegionText(View view, int position) {
        ((TextView) view).setText(getItem(position).RegionRU);
        return view;
    }
}
