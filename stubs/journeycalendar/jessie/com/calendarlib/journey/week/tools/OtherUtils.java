// Stand-in for the journeycalendar library's week.tools.OtherUtils (date formatting).
package journeycalendar.jessie.com.calendarlib.journey.week.tools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class OtherUtils {
    /** e.g. "2026年12月16日" (no zero padding: "2026年5月3日"). */
    public static String formatDate(Date date) {
        return formatDate(date, "yyyy年M月d日");
    }

    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }
}
