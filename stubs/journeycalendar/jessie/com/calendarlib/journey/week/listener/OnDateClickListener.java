// Stand-in for the journeycalendar library's week.listener.OnDateClickListener.
package journeycalendar.jessie.com.calendarlib.journey.week.listener;

import org.joda.time.DateTime;

public interface OnDateClickListener {
    /** @param dateTime start of the tapped day */
    void onDateClick(DateTime dateTime);
}
