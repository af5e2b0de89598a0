/*
 * Shows a list of strings in add_info_row rows, each with a checkbox that mirrors the ListView's
 * single checked position. Clicking a row checks it in the list and redraws the rows so only it
 * stays ticked. Then it reports the position to the Clicker.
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

public class ExecutionMethodAdapter extends ArrayAdapter<String> {



    public interface Clicker {
        void onClick(int position);
    }

    private Clicker mClicker;

    public ExecutionMethodAdapter(Context context, List<String> values, Clicker clicker) {
        super(context, R.layout.add_info_row, R.id.name, values);
        mClicker = clicker;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        // The parent must be a ListView; with no checked item, or outside single-choice mode, no
        // box is ticked.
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
