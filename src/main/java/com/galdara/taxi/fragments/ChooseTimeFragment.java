/*
 * Lets the user choose when an order is served: the checkbox stands for the nearest time, while
 * the custom TimePicker holds a day offset from today, an hour and a minute. setStartValues fills
 * the controls from the current order's OrderInfo. The checkbox and picker listeners keep the two
 * in step, and save writes Preorder and PlannedSupply back. A chosen time too close to now is
 * refused with a dialog that can switch to the nearest time and save again. After a save, the
 * order is marked changed, planned distance and duration are zeroed, and the screen closes through
 * the activity's back action.
 */
package com.galdara.taxi.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galdara.taxi.R;
import com.galdara.taxi.models.ApiStructures;
import com.galdara.taxi.view.TimePicker;

import java.util.Calendar;
import java.util.Date;

public class ChooseTimeFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener, TimePicker.OnTimeChangedListener {

    /**
     * Shared scratch value: setStartValues, onCheckedChanged and save each overwrite it before
     * use, so nothing carries over between them.
     */
    private Calendar calendar;
    private TimePicker mTimePicker;
    private CheckBox mCheckBox;
    private TextView forWhatTimeLabelTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.time_picker_dialog, container, false);
        rootView.findViewById(R.id.button_save).setOnClickListener(this);
        mTimePicker = (TimePicker) rootView.findViewById(R.id.time_picker);
        mCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox);
        forWhatTimeLabelTextView = (TextView) rootView.findViewById(R.id.for_what_time_label);
        mTimePicker.setIs24HourView(true);
        mTimePicker.setOnTimeChangedListener(this);
        mCheckBox.setOnCheckedChangeListener(this);
        // Runs after the picker, checkbox and label are looked up, because it writes to all three.
        setStartValues();
        rootView.findViewById(R.id.switch_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling through setChecked fires onCheckedChanged via the listener attached
                // above, so the picker and label follow.
                mCheckBox.setChecked(!mCheckBox.isChecked());
            }
        });
        return rootView;
    }

    private void setStartValues() {
        final ApiStructures.OrderInfo orderInfo = mUserInfo.getOrder().getOrderInfo();
        // A non-preorder opens in nearest-time mode; a preorder shows its stored planned time.
        if (!orderInfo.Preorder) {
            // Called directly, so the same logic that handles a user toggle sets the box and moves
            // the picker to now.
            onCheckedChanged(mCheckBox, true);
            forWhatTimeLabelTextView.setText(getResources().getString(R.string.for_nearest_time));
        } else {
            onCheckedChanged(mCheckBox, false);
            Date date = mUserInfo.getOrder().getOrderInfo().PlannedSupply;
            if (date == null)
                date = new Date();
            calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Calendar days from today to the planned day, as save() adds them: today at the
            // planned hour and minute lies a whole number of days before it.
            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
            today.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
            int daysFromToday = Math.round((date.getTime() - today.getTimeInMillis()) / (24 * 60 * 60 * 1000f));
            mTimePicker.setDaysFromToday(daysFromToday);
            mTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            // Rounds the minute up to a multiple of five: 42 gives (42 + 4) / 5 * 5 = 45, and 40
            // stays 40.
            mTimePicker.setCurrentMinute((calendar.get(Calendar.MINUTE) + 4) / 5 * 5);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getString(R.string.when));
        initBackButton();
    }

    private void save() {
        // A checked box means nearest time: the planned time is cleared and the order is no longer
        // a preorder.
        boolean nowRadioButtonPreselected = mCheckBox.isChecked();
        if (nowRadioButtonPreselected) {
            mUserInfo.getOrder().getOrderInfo().PlannedSupply = null;
            mUserInfo.getOrder().getOrderInfo().Preorder = false;
        } else {
            calendar = Calendar.getInstance();
            // Adding to DAY_OF_WEEK moves the date by whole days, rolling over month and year
            // ends. Hour and minute are then replaced, while seconds stay as they are now.
            calendar.add(Calendar.DAY_OF_WEEK, mTimePicker.getDaysFromToday());
            calendar.set(Calendar.HOUR_OF_DAY, mTimePicker.getCurrentHour());
            calendar.set(Calendar.MINUTE, mTimePicker.getCurrentMinute());
            // minutes until the chosen time
            long interval = ((calendar.getTimeInMillis() - System.currentTimeMillis()) /
                    60L) / 1000L;
            // Example: a time 30 minutes ahead with a start interval of 60 gives 30 <= 60, so the
            // dialog appears and the order is left untouched. The division truncates, so 59.9
            // minutes counts as 59.
            if (interval <= getMainActivity().getSharedHelper().getPreorderStartInterval()) {
                showDialog();
                return;
            } else {
                // Only a time beyond the interval is stored, and it turns the order into a
                // preorder.
                mUserInfo.getOrder().getOrderInfo().PlannedSupply = calendar.getTime();
                mUserInfo.getOrder().getOrderInfo().Preorder = true;
            }
        }
        // Both accepted branches reach here; the refused branch has already returned.
        mUserInfo.getOrder().setChanged();
        clearRouteCalculations();
        getMainActivity().onBackPressed();
    }

    void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The same interval used in save's check is formatted into the message.
        builder.setMessage(getString(R.string.info_message, getMainActivity().getSharedHelper().getPreorderStartInterval()))
                .setPositiveButton(R.string.for_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // save reaches this dialog only with the box unchecked, so the click
                        // checks it and onCheckedChanged resets the picker. The second save then
                        // takes the nearest-time branch.
                        mCheckBox.performClick();
                        save();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // Cancel leaves the screen and the picker as they are, so the user can pick
                    // another time.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.button_save:
                save();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            calendar = Calendar.getInstance();
            mTimePicker.setDaysFromToday(0);
            mTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            mTimePicker.setCurrentMinute((calendar.get(Calendar.MINUTE) + 4) / 5 * 5);
            forWhatTimeLabelTextView.setText(getResources().getString(R.string.for_nearest_time));
            // Set last, so even if the picker setters above report a change to onTimeChanged
            // (which clears the box), the box still ends up checked.
            buttonView.setChecked(true);
        } else {
            buttonView.setChecked(false);
            forWhatTimeLabelTextView.setText(getResources().getString(R.string.for_pointed_time));
        }
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute, int daysFromToday) {
        // Any picker change means a specific time, so nearest-time mode is switched off and
        // onCheckedChanged relabels the screen.
        if (mCheckBox.isChecked())
            mCheckBox.setChecked(false);
    }
    private void clearRouteCalculations() {
        ApiStructures.OrderInfo orderInfo = mUserInfo.getOrder().getOrderInfo();
        // Zeroed on every save, so route figures worked out for an earlier time are not kept.
        orderInfo.PlannedDistance = 0;
        orderInfo.PlannedDuration = 0;
    }
}
