/*
 * Shows a list of strings in add_info_row rows and ticks only the row at the ListView's checked
 * position. A row click sets that position as checked and calls notifyDataSetChanged so every
 * visible checkbox is redrawn. It then passes the position to the Clicker.
 */
package com.galdara.taxi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.galdara.taxi.R;

import java.util.List;

public class PaymentAdapter extends ArrayAdapter<String> {



    public interface Clicker {
        void onClick(int position);
    }

    private Clicker mClicker;

    public PaymentAdapter(Context context, List<String> values, Clicker clicker) {
        super(context, R.layout.add_info_row, R.id.name, values);
        mClicker = clicker;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        // The cast needs a ListView parent; getCheckedItemPosition matches no row when nothing is
        // checked.
        boolean checked = ((ListView)parent).getCheckedItemPosition() == position;
        ((CheckBox)view.findViewById(R.id.checkbox)).setChecked(checked);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ListView) parent).setItemChecked(position, true);
                notifyDataSetChanged();
                mClicker.onClick(position);
            }
        });

        return view;
    }

}
