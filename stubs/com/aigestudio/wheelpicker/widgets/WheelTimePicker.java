// Stand-in for the AigeStudio WheelPicker library's widgets.WheelTimePicker: two framework
// NumberPickers (hour 0–23, minute 0–59).
package com.aigestudio.wheelpicker.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

public class WheelTimePicker extends LinearLayout {
    public interface OnTimeSelectedListener {
        void onTimeSelected(WheelTimePicker picker, int hour, int minute);
    }

    private final NumberPicker hour, minute;
    private OnTimeSelectedListener listener;

    public WheelTimePicker(Context context) { this(context, null); }

    public WheelTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        Calendar now = Calendar.getInstance();
        hour = picker(23, now.get(Calendar.HOUR_OF_DAY));
        minute = picker(59, now.get(Calendar.MINUTE));
    }

    private NumberPicker picker(int max, int value) {
        NumberPicker p = new NumberPicker(getContext());
        p.setMinValue(0);
        p.setMaxValue(max);
        p.setValue(value);
        p.setOnValueChangedListener((picker, oldVal, newVal) -> changed());
        addView(p, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return p;
    }

    private void changed() {
        if (listener != null) listener.onTimeSelected(this, hour.getValue(), minute.getValue());
    }

    private void set(NumberPicker p, int value) {
        int before = p.getValue();
        p.setValue(value);
        if (p.getValue() != before) changed();
    }

    public void setSelectedHour(int value) { set(hour, value); }
    public void setSelectedMinute(int value) { set(minute, value); }

    /** The hour the wheel shows. */
    public int getCurrentHour() { return hour.getValue(); }
    /** The minute the wheel shows. */
    public int getCurrentMinute() { return minute.getValue(); }

    public void setCyclic(boolean cyclic) {
        hour.setWrapSelectorWheel(cyclic);
        minute.setWrapSelectorWheel(cyclic);
    }

    /**
     * Ignored here, unlike the library, where these change how the wheels are drawn.
     */
    public void setAtmospheric(boolean atmospheric) { }
    public void setIndicator(boolean indicator) { }
    public void setIndicatorColor(int color) { }

    public void setOnTimeSelectedListener(OnTimeSelectedListener listener) { this.listener = listener; }
}
