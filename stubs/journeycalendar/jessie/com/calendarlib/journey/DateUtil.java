// Stand-in for the journeycalendar library's DateUtil (journeycalendar.jessie.com.calendarlib.journey):
// static month range shown by the calendars and the calendars' "current day".
package journeycalendar.jessie.com.calendarlib.journey;

import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;

public class DateUtil {
    /** Range = setMonthRange(before, after) months around the current day. */
    public static final int DYNAMIC = 0;
    /** Range = start year/month .. end year/month. */
    public static final int CUSTOM = 1;

    private static int curState = DYNAMIC;
    private static int monthsBefore = 3, monthsAfter = 6;
    private static int startYear, startMonth = 1, endYear, endMonth = 12;
    private static Calendar curDay; // null: today

    public static void setCurState(int state) { curState = state; }
    public static void setMonthRange(int before, int after) { monthsBefore = before; monthsAfter = after; }
    public static void setStartYear(int year) { startYear = year; }
    public static void setEndYear(int year) { endYear = year; }
    /** @param month 1–12 */
    public static void setStartMonth(int month) { startMonth = month; }
    /** @param month 1–12 */
    public static void setEndMonth(int month) { endMonth = month; }

    /** @param month 1–12 */
    public static void setCurDay(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        curDay = c;
    }

    /** The current day at 00:00 (today unless setCurDay was called); a fresh copy. */
    public static Calendar getCurDay() {
        if (curDay != null) return (Calendar) curDay.clone();
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    public static Date getCurDayDate() { return getCurDay().getTime(); }

    public static DateTime getCurDayDateTime() { return new DateTime(getCurDayDate()); }

    /** First day of the first month of the range shown. */
    public static Calendar getFirstMonth() {
        Calendar c = getCurDay();
        if (curState == CUSTOM) c.set(startYear, startMonth - 1, 1);
        else { c.set(Calendar.DAY_OF_MONTH, 1); c.add(Calendar.MONTH, -monthsBefore); }
        return c;
    }

    /** First day of the last month of the range shown. */
    public static Calendar getLastMonth() {
        Calendar c = getCurDay();
        if (curState == CUSTOM) c.set(endYear, endMonth - 1, 1);
        else { c.set(Calendar.DAY_OF_MONTH, 1); c.add(Calendar.MONTH, monthsAfter); }
        return c;
    }
}
