/*
 * Checks TimeUtility's minute count since the start of 2015 against a fixed Joda clock, and its
 * conversion of such counts to month/day text.
 */
package com.nortador.smartbackbrace.utility;

import static org.junit.Assert.assertEquals;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;

public class TimeUtilityTest {

    @After
    public void tearDown() {
        // Restores the system clock so the fixed time does not carry into other tests.
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void minutesCountFromTheStartOf2015AndPrintAsMonthAndDay() {
        // One day plus 30 minutes is 1440 + 30 = 1470, and the 59 seconds are dropped.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2015, 1, 2, 0, 30, 59).getMillis());
        assertEquals(1470, TimeUtility.minutesSinceBaseline());
        assertEquals("01/01", TimeUtility.minutesSinceBaselineToDateString(0));
        assertEquals("01/02", TimeUtility.minutesSinceBaselineToDateString(1470));
        // 59 days after 1 January, past January's 31 and February's 28, lands on 1 March.
        assertEquals("03/01", TimeUtility.minutesSinceBaselineToDateString(59 * 1440));
    }
}
