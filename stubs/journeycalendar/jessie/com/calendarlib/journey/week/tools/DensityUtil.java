// Stand-in for the journeycalendar library's week.tools.DensityUtil.
package journeycalendar.jessie.com.calendarlib.journey.week.tools;

import android.content.Context;

public class DensityUtil {
    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
