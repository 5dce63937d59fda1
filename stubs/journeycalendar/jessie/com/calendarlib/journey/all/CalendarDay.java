// Stand-in for the journeycalendar library's all.CalendarDay: a plain year / month (0–11) / day value.
package journeycalendar.jessie.com.calendarlib.journey.all;

public class CalendarDay {
    private final int year, month, day;

    /** @param month 0–11 */
    public CalendarDay(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getYear() { return year; }
    /** 0–11 */
    public int getMonth() { return month; }
    public int getDay() { return day; }
}
