package com.galdara.taxi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Picks a day offset, an hour and a minute in 5-minute steps. Issue "Order options" completes it.
 */
public class TimePicker extends LinearLayout {
    public interface OnTimeChangedListener {
        void onTimeChanged(TimePicker view, int hourOfDay, int minute, int daysFromToday);
    }

    private int mDaysFromToday;
    private int mCurrentHour;
    private int mCurrentMinute;

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIs24HourView(boolean is24HourView) {
    }

    public void setOnTimeChangedListener(OnTimeChangedListener listener) {
    }

    public int getDaysFromToday() {
        return mDaysFromToday;
    }

    public void setDaysFromToday(int daysFromToday) {
        mDaysFromToday = daysFromToday;
    }

    public Integer getCurrentHour() {
        return mCurrentHour;
    }

    public void setCurrentHour(Integer currentHour) {
        mCurrentHour = currentHour;
    }

    public Integer getCurrentMinute() {
        return mCurrentMinute;
    }

    public void setCurrentMinute(Integer currentMinute) {
        mCurrentMinute = currentMinute;
    }
}
