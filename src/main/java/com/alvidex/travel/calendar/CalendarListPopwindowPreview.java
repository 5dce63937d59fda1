/*
 * Rebuilds every month grid each time the popup is shown, so it always covers DateUtil's current
 * first-to-last month range. The flagged keys, the selected key and the target month live in
 * fields that survive rebuilds. styleAll applies them to whatever cells exist, so the setters may
 * be called before or after showPop. The cells map ties each "yyyy-MM-dd" key to its live
 * TextView, so restyling never needs a rebuild. The months list is kept in step with monthList's
 * children, which is how scrollToTarget finds the block to scroll to.
 */
package com.alvidex.travel.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import journeycalendar.jessie.com.calendarlib.journey.DateUtil;
import journeycalendar.jessie.com.calendarlib.journey.all.CalendarDay;
import journeycalendar.jessie.com.calendarlib.journey.week.tools.DensityUtil;

import org.joda.time.DateTime;

/**
 * Month preview popup: the months of DateUtil's range as a scrolling list of month grids (Monday
 * first). Flagged days carry an orange dot, the selected day a blue circle; tapping a day reports
 * it (month 0-based) to the {@link CalendarSelectListener}. Each day cell is a TextView showing the
 * day number, tagged with its "yyyy-MM-dd".
 */
public class CalendarListPopwindowPreview {

    public interface CalendarSelectListener {
        void onCalendarSelect(int year, int month, int day);
    }

    /**
     * Monday-first column order, matching the blank count worked out in build.
     */
    private static final String[] WEEKDAYS = {"一", "二", "三", "四", "五", "六", "日"};
    /**
     * Opaque ARGB colours for the selection circle, the flag dot and ordinary day text.
     */
    private static final int SELECTED = 0xFF2196F3, FLAG = 0xFFFF9800, TEXT = 0xFF333333;

    private final Context context;
    private final PopupWindow popupWindow;
    private final ScrollView scrollView;
    private final LinearLayout monthList;
    /** First day of each month shown, in the order of monthList's children. */
    private final List<Calendar> months = new ArrayList<>();
    /** Day cells by "yyyy-MM-dd". */
    private final Map<String, TextView> cells = new HashMap<>();
    /**
     * Keys are compared as exact strings, so a flag only shows if it uses the same zero-padded
     * "yyyy-MM-dd" form that key produces. Duplicate dates collapse into one entry.
     */
    private final Set<String> flags = new HashSet<>();
    /**
     * Null means no day is selected. A key outside the built range simply matches no cell.
     */
    private String selectedKey;
    /**
     * Kept so that showPop can scroll after building. Time of day is ignored; only the year and
     * month are compared.
     */
    private DateTime targetMonth;
    private CalendarSelectListener listener;

    public CalendarListPopwindowPreview(Context context) {
        this.context = context;
        monthList = new LinearLayout(context);
        monthList.setOrientation(LinearLayout.VERTICAL);
        scrollView = new ScrollView(context);
        scrollView.setBackgroundColor(Color.WHITE);
        scrollView.addView(monthList);
        // 60% of the screen height, for example 1200 px on a 2000 px tall display.
        int height = (int) (context.getResources().getDisplayMetrics().heightPixels * 0.6f);
        // The focusable flag is true, so the popup takes focus. Together with setOutsideTouchable,
        // a tap outside dismisses it.
        popupWindow = new PopupWindow(scrollView, ViewGroup.LayoutParams.MATCH_PARENT, height, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popupWindow.setOutsideTouchable(true);
    }

    public void setOnCalendarSelectListener(CalendarSelectListener listener) {
        this.listener = listener;
    }

    /** Days ("yyyy-MM-dd") to mark with a dot. */
    public void setFlagDates(List<String> dates) {
        // Replaces the whole set; a null list clears every flag.
        flags.clear();
        if (dates != null) {
            flags.addAll(dates);
        }
        // Before the first build the cells map is empty, so only the stored set changes. The next
        // build applies it.
        styleAll();
    }

    /** The day to mark as selected (month 0-based). */
    public void setSelect(CalendarDay day) {
        // CalendarDay's month is 0-based here, and key adds 1 to it.
        selectedKey = day == null ? null : key(day.getYear(), day.getMonth(), day.getDay());
        styleAll();
    }

    /** Brings the month of the given day into view (now, or when the popup is next shown). */
    public void goMonth(DateTime dateTime) {
        targetMonth = dateTime;
        // While the popup is hidden, the month is only stored; showPop scrolls to it after
        // building.
        if (isShow()) {
            scrollToTarget();
        }
    }

    public void showPop(View anchor) {
        // Building on every show picks up any change to DateUtil's range, and it discards the
        // previous cells.
        build();
        popupWindow.showAsDropDown(anchor);
        scrollToTarget();
    }

    public void dismissPop() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public boolean isShow() {
        return popupWindow.isShowing();
    }

    private void scrollToTarget() {
        if (targetMonth == null) {
            return;
        }
        // Joda months run from 1 to 12 and Calendar months from 0 to 11, hence the -1. A target
        // outside the range leaves the scroll position alone.
        for (int i = 0; i < months.size(); i++) {
            Calendar month = months.get(i);
            if (month.get(Calendar.YEAR) == targetMonth.getYear()
                    && month.get(Calendar.MONTH) == targetMonth.getMonthOfYear() - 1) {
                final View block = monthList.getChildAt(i);
                // Posting waits for layout. Freshly built blocks report top 0 until they have been
                // measured.
                scrollView.post(() -> scrollView.scrollTo(0, block.getTop()));
                return;
            }
        }
    }

    /** (Re)builds the month grids for DateUtil's current range. */
    private void build() {
        // All three are cleared together so that months index i still matches monthList child i,
        // and cells holds only views that are on screen.
        monthList.removeAllViews();
        months.clear();
        cells.clear();
        int pad = DensityUtil.dip2px(context, 8);
        int cellHeight = DensityUtil.dip2px(context, 36);

        Calendar month = DateUtil.getFirstMonth();
        Calendar last = DateUtil.getLastMonth();
        // do-while builds at least one month, even if the last month comes before the first.
        do {
            final int year = month.get(Calendar.YEAR);
            final int month0 = month.get(Calendar.MONTH);
            // A copy is stored because month is advanced in place at the end of each pass.
            months.add((Calendar) month.clone());

            LinearLayout block = new LinearLayout(context);
            block.setOrientation(LinearLayout.VERTICAL);
            block.setPadding(pad, pad, pad, pad);

            TextView title = text(year + "年" + (month0 + 1) + "月");
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setPadding(0, 0, 0, pad);
            block.addView(title);

            LinearLayout header = row();
            for (String name : WEEKDAYS) {
                TextView t = text(name);
                t.setTextColor(Color.GRAY);
                // Zero width with weight 1 gives seven equal columns; the day rows use the same
                // scheme.
                header.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            block.addView(header);

            // Calendar numbers Sunday 1 to Saturday 7, so (d+5)%7 maps Monday 2 to 0 and Sunday 1
            // to 6. A month that starts on a Wednesday (4) gets 2 blanks.
            int blanks = (month.get(Calendar.DAY_OF_WEEK) + 5) % 7; // Monday first
            int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
            LinearLayout week = null;
            for (int slot = 0; slot < blanks + days; slot++) {
                // A new week row begins at slots 0, 7, 14 and so on, so week is never null when a
                // cell is added below.
                if (slot % 7 == 0) {
                    week = row();
                    block.addView(week);
                }
                // Blank lead cells have no tag, no click and no entry in cells, so styleAll never
                // gives them a dot or a selection.
                TextView cell = text("");
                if (slot >= blanks) {
                    // With 2 blanks, slot 2 is day 1 and slot 32 is day 31.
                    final int day = slot - blanks + 1;
                    final String key = key(year, month0, day);
                    cell.setText(String.valueOf(day));
                    cell.setTag(key);
                    cell.setClickable(true);
                    // The click selects and restyles first, then reports the day with its 0-based
                    // month.
                    cell.setOnClickListener(v -> {
                        selectedKey = key;
                        styleAll();
                        if (listener != null) {
                            listener.onCalendarSelect(year, month0, day);
                        }
                    });
                    cells.put(key, cell);
                }
                week.addView(cell, new LinearLayout.LayoutParams(0, cellHeight, 1));
            }
            // Pads the last week so the cells keep their width.
            for (int slot = (blanks + days) % 7; slot > 0 && slot < 7; slot++) {
                week.addView(text(""), new LinearLayout.LayoutParams(0, cellHeight, 1));
            }
            monthList.addView(block);
            month.add(Calendar.MONTH, 1);
        } while (!month.after(last));
        // Reapplies the stored flags and selection to the new cells.
        styleAll();
    }

    private void styleAll() {
        int dot = DensityUtil.dip2px(context, 5);
        for (Map.Entry<String, TextView> entry : cells.entrySet()) {
            TextView cell = entry.getValue();
            boolean selected = entry.getKey().equals(selectedKey);
            GradientDrawable bg = null;
            if (selected) {
                bg = new GradientDrawable();
                bg.setShape(GradientDrawable.OVAL);
                bg.setColor(SELECTED);
            }
            // A null background clears the circle left over from an earlier selection.
            cell.setBackground(bg);
            cell.setTextColor(selected ? Color.WHITE : TEXT);
            // Every cell gets a bottom drawable, transparent when not flagged. This keeps the
            // numbers of flagged and unflagged days at the same height.
            GradientDrawable mark = new GradientDrawable();
            mark.setShape(GradientDrawable.OVAL);
            mark.setSize(dot, dot);
            mark.setColor(flags.contains(entry.getKey()) ? FLAG : Color.TRANSPARENT);
            cell.setCompoundDrawablesWithIntrinsicBounds(null, null, null, mark);
        }
    }

    private static String key(int year, int month0, int day) {
        // Locale.US keeps ASCII digits whatever the device locale is. month0 + 1 turns the 0-based
        // month into the 1 to 12 used in the key.
        return String.format(Locale.US, "%04d-%02d-%02d", year, month0 + 1, day);
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        return row;
    }

    private TextView text(String s) {
        TextView t = new TextView(context);
        t.setText(s);
        t.setTextSize(14);
        t.setTextColor(TEXT);
        t.setGravity(Gravity.CENTER);
        return t;
    }
}
