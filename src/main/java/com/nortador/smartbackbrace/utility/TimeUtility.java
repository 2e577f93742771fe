/*
 * Converts the current time to a whole-minute count from a fixed baseline, and formats such a
 * count as a month/day string.
 */
package com.nortador.smartbackbrace.utility;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TimeUtility {


    public static int minutesSinceBaseline()
    {
        DateTime baseline = new DateTime("2015-1-1T00:00:00");
        DateTime now = new DateTime();

        Duration duration = new Duration(baseline, now);

        // The baseline is parsed in the default time zone; getStandardMinutes truncates, so 90
        // seconds past it gives 1.
        return (int) duration.getStandardMinutes();
    }

    public static String minutesSinceBaselineToDateString(int minutes)
    {
        DateTime dt = new DateTime("2015-1-1T00:00:00");
        dt = dt.plusMinutes(minutes);


        DateTimeFormatter dtf = DateTimeFormat.forPattern("MM/dd");
        return dtf.print(dt);
    }

}
