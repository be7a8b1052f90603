/*
 * Reports whether two Calendars share year, month and day-of-month, each read in its own
 * calendar's time zone, ignoring the time of day; a null argument gives false.
 */
package nz.co.norvoza.util;

import java.util.Calendar;

public class Util {
    public static boolean isSameDay(Calendar c1, Calendar c2)
    {
        boolean result = true;
        if (c1 == null || c2 == null)
        {
            result = false;
        }
        else if (c1.get(Calendar.YEAR) != c2.get(Calendar.YEAR) || c1.get(Calendar.MONTH) != c2.get(Calendar.MONTH) || c1.get(Calendar.DAY_OF_MONTH) != c2.get(Calendar.DAY_OF_MONTH))
        {
            result = false;
        }

        return result;
    }
}
