/*
 * Builds a time chooser out of three NumberPicker wheels laid side by side (day offset, hour,
 * minute) and keeps the chosen values in fields. Every wheel gets the same change handler, which
 * re-reads all three, so the fields and the callback always describe the whole choice. The minute
 * is the minute wheel's index times 5.
 */
package com.galdara.taxi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.galdara.taxi.R;

/**
 * Picks a day offset, an hour and a minute in 5-minute steps. Only the user's changes call the
 * listener; the setters do not.
 */
public class TimePicker extends LinearLayout {
    public interface OnTimeChangedListener {
        void onTimeChanged(TimePicker view, int hourOfDay, int minute, int daysFromToday);
    }

    private final NumberPicker mDays;
    private final NumberPicker mHours;
    private final NumberPicker mMinutes;
    private OnTimeChangedListener mListener;
    private int mDaysFromToday;
    private int mCurrentHour;
    private int mCurrentMinute;

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // One loop fills 24 hour labels "00".."23" and, while the index is below 12, minute labels
        // "00".."55".
        String[] hours = new String[24];
        String[] minutes = new String[12];
        for (int i = 0; i < hours.length; i++) {
            hours[i] = String.format("%02d", i);
            if (i < minutes.length)
                minutes[i] = String.format("%02d", i * 5);
        }
        mDays = addPicker(getResources().getStringArray(R.array.days_from_today));
        mHours = addPicker(hours);
        mMinutes = addPicker(minutes);
    }

    private NumberPicker addPicker(String[] values) {
        NumberPicker picker = new NumberPicker(getContext());
        // The minimum stays at NumberPicker's default 0, so a wheel's value is the index into its
        // labels.
        picker.setMaxValue(values.length - 1);
        picker.setDisplayedValues(values);
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Reads every wheel, not just the changed one; e.g. hour wheel 14 and minute wheel
                // 7 give 14:35.
                mDaysFromToday = mDays.getValue();
                mCurrentHour = mHours.getValue();
                mCurrentMinute = mMinutes.getValue() * 5;
                if (mListener != null)
                    mListener.onTimeChanged(TimePicker.this, mCurrentHour, mCurrentMinute, mDaysFromToday);
            }
        });
        addView(picker);
        return picker;
    }

    /**
     * The hours always run 0-23.
     */
    public void setIs24HourView(boolean is24HourView) {
    }

    public void setOnTimeChangedListener(OnTimeChangedListener listener) {
        mListener = listener;
    }

    public int getDaysFromToday() {
        return mDaysFromToday;
    }

    public void setDaysFromToday(int daysFromToday) {
        mDaysFromToday = daysFromToday;
        mDays.setValue(daysFromToday);
    }

    public Integer getCurrentHour() {
        return mCurrentHour;
    }

    public void setCurrentHour(Integer currentHour) {
        mCurrentHour = currentHour;
        // The value is the hour itself, since the hour wheel starts at 0.
        mHours.setValue(currentHour);
    }

    public Integer getCurrentMinute() {
        return mCurrentMinute;
    }

    /**
     * A minute rounded up to 60 is kept as it is (the next hour) and shown as the last step.
     */
    public void setCurrentMinute(Integer currentMinute) {
        mCurrentMinute = currentMinute;
        // For 37 the wheel shows step 7 (35), but getCurrentMinute returns 37 until the user moves
        // any wheel, which then sets it to 35.
        mMinutes.setValue(Math.min(currentMinute / 5, 11));
    }
}
