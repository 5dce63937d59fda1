// Stand-in for the journeycalendar library's week.WeekCalendar: a plain one-week strip (Monday first),
// prev/next arrows, flagged days marked with a dot, the selected day on a blue circle; each day
// cell is a TextView showing the day number, tagged with its "yyyy-MM-dd".
package journeycalendar.jessie.com.calendarlib.journey.week;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import journeycalendar.jessie.com.calendarlib.journey.DateUtil;
import journeycalendar.jessie.com.calendarlib.journey.week.listener.OnDateClickListener;
import journeycalendar.jessie.com.calendarlib.journey.week.listener.OnWeekChangeListener;
import journeycalendar.jessie.com.calendarlib.journey.week.tools.DensityUtil;

import org.joda.time.DateTime;

public class WeekCalendar extends LinearLayout {
    private static final String[] WEEKDAYS = {"一", "二", "三", "四", "五", "六", "日"};
    private static final int SELECTED = 0xFF2196F3, FLAG = 0xFFFF9800, TEXT = 0xFF333333;

    private final TextView title;
    private final TextView[] cells = new TextView[7];
    private final Set<String> flags = new HashSet<>();
    private DateTime weekStart; // Monday 00:00 of the week shown
    private DateTime selected;
    private OnDateClickListener onDateClickListener;
    private OnWeekChangeListener onWeekChangeListener;

    public WeekCalendar(Context context) { this(context, null); }

    public WeekCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        int pad = DensityUtil.dip2px(context, 4);

        LinearLayout bar = row();
        TextView prev = text("‹", 20), next = text("›", 20);
        title = text("", 14);
        bar.addView(prev, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        bar.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 5));
        bar.addView(next, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        prev.setOnClickListener(v -> moveWeek(false));
        next.setOnClickListener(v -> moveWeek(true));
        addView(bar);

        LinearLayout names = row();
        for (String name : WEEKDAYS) {
            TextView t = text(name, 12);
            t.setTextColor(Color.GRAY);
            names.addView(t, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        addView(names);

        LinearLayout days = row();
        for (int i = 0; i < 7; i++) {
            final int index = i;
            TextView cell = text("", 15);
            cell.setPadding(0, pad, 0, pad);
            cell.setCompoundDrawablePadding(DensityUtil.dip2px(context, 2));
            cell.setClickable(true);
            cell.setOnClickListener(v -> {
                selected = weekStart.plusDays(index);
                render();
                if (onDateClickListener != null) onDateClickListener.onDateClick(selected);
            });
            cells[i] = cell;
            days.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        addView(days);
        reset();
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        return row;
    }

    private TextView text(String s, int sp) {
        TextView t = new TextView(getContext());
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(TEXT);
        t.setGravity(Gravity.CENTER);
        return t;
    }

    private void moveWeek(boolean next) {
        weekStart = weekStart.plusWeeks(next ? 1 : -1);
        render();
        if (onWeekChangeListener != null) onWeekChangeListener.onWeekChange(weekStart, next);
    }

    private void render() {
        title.setText(weekStart.toString("yyyy年M月"));
        int dot = DensityUtil.dip2px(getContext(), 5);
        for (int i = 0; i < 7; i++) {
            DateTime day = weekStart.plusDays(i);
            TextView cell = cells[i];
            cell.setText(String.valueOf(day.getDayOfMonth()));
            cell.setTag(day.toString("yyyy-MM-dd"));
            boolean isSelected = day.equals(selected);
            GradientDrawable bg = null;
            if (isSelected) {
                bg = new GradientDrawable();
                bg.setShape(GradientDrawable.OVAL);
                bg.setColor(SELECTED);
            }
            cell.setBackground(bg);
            cell.setTextColor(isSelected ? Color.WHITE : TEXT);
            GradientDrawable mark = new GradientDrawable();
            mark.setShape(GradientDrawable.OVAL);
            mark.setSize(dot, dot);
            mark.setColor(flags.contains(day.toString("yyyy-MM-dd")) ? FLAG : Color.TRANSPARENT);
            cell.setCompoundDrawablesWithIntrinsicBounds(null, null, null, mark);
        }
    }

    /** Marks each given day ("yyyy-MM-dd") with a dot. */
    public void setFlagList(List<String> flagList) {
        flags.clear();
        if (flagList != null) flags.addAll(flagList);
        render();
    }

    /** Shows the week of the given day and marks the day as selected (no listener is called). */
    public void setSelectedDate(DateTime date) {
        selected = date.withTimeAtStartOfDay();
        weekStart = selected.minusDays(selected.getDayOfWeek() - 1);
        render();
    }

    /** Back to the week of DateUtil's current day, which becomes the selected day. */
    public void reset() {
        setSelectedDate(DateUtil.getCurDayDateTime());
    }

    public void setOnDateClickListener(OnDateClickListener listener) { onDateClickListener = listener; }

    public void setOnWeekChangeListener(OnWeekChangeListener listener) { onWeekChangeListener = listener; }
}
