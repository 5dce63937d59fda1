// Stand-in for the AigeStudio WheelPicker library's widgets.WheelDatePicker: three framework
// NumberPickers (year, month 1–12, day), the day range following the month.
package com.aigestudio.wheelpicker.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.Date;

public class WheelDatePicker extends LinearLayout {
    public interface OnDateSelectedListener {
        void onDateSelected(WheelDatePicker picker, Date date);
    }

    private final NumberPicker year, month, day;
    private OnDateSelectedListener listener;

    public WheelDatePicker(Context context) { this(context, null); }

    public WheelDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        Calendar now = Calendar.getInstance();
        year = picker(1900, 2100, now.get(Calendar.YEAR));
        month = picker(1, 12, now.get(Calendar.MONTH) + 1);
        day = picker(1, 31, now.get(Calendar.DAY_OF_MONTH));
        fitDays();
    }

    private NumberPicker picker(int min, int max, int value) {
        NumberPicker p = new NumberPicker(getContext());
        p.setMinValue(min);
        p.setMaxValue(max);
        p.setValue(value);
        p.setOnValueChangedListener((picker, oldVal, newVal) -> changed(null)); // a scroll: always report
        addView(p, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return p;
    }

    private void fitDays() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year.getValue(), month.getValue() - 1, 1);
        day.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH)); // clamps the value
    }

    private Date getDate() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year.getValue(), month.getValue() - 1, day.getValue());
        return c.getTime();
    }

    /** Refits the days and tells the listener, unless the shown date is still {@code before}. */
    private void changed(Date before) {
        fitDays();
        Date now = getDate();
        if (listener != null && !now.equals(before)) listener.onDateSelected(this, now);
    }

    private void set(NumberPicker p, int value) {
        Date before = getDate();
        p.setValue(value);
        changed(before);
    }

    public void setSelectedYear(int value) { set(year, value); }
    /** @param value 1–12 */
    public void setSelectedMonth(int value) { set(month, value); }
    public void setSelectedDay(int value) { set(day, value); }

    public void setCyclic(boolean cyclic) {
        year.setWrapSelectorWheel(cyclic);
        month.setWrapSelectorWheel(cyclic);
        day.setWrapSelectorWheel(cyclic);
    }

    /**
     * These three do nothing in this stub, unlike the library's wheels, where they change the
     * drawing: fading items toward the edges, and drawing indicator lines in the given colour.
     */
    public void setAtmospheric(boolean atmospheric) { }
    public void setIndicator(boolean indicator) { }
    public void setIndicatorColor(int color) { }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) { this.listener = listener; }
}
