// Stand-in for the journeycalendar library's week.listener.OnWeekChangeListener.
package journeycalendar.jessie.com.calendarlib.journey.week.listener;

import org.joda.time.DateTime;

public interface OnWeekChangeListener {
    /** @param firstDayOfWeek Monday of the week now shown; @param next true when moved forward */
    void onWeekChange(DateTime firstDayOfWeek, boolean next);
}
