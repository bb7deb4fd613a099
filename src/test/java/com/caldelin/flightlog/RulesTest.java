/*
 * Checks the plain rules the logbook rests on: Utils turning typed time into minutes and minutes
 * back into text in the timeFormat setting, and DBManager totals and log lists filtered by
 * aircraft id, date range and required fields. Throughout, -1 stands for every aircraft and for an
 * open date bound.
 */
package com.caldelin.flightlog;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import com.caldelin.flightlog.data.DBManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** The rules the logbook's jobs rest on: time entry and display, and totals under filters. */
public class RulesTest extends AppTest {

    @Test
    public void parsesTimesTypedAsDecimalsOrHoursAndMinutes() {
        assertEquals(90, Utils.getTimeInMinutes("1.5"));
        assertEquals(75, Utils.getTimeInMinutes("1.25"));
        assertEquals(60, Utils.getTimeInMinutes("1.333"));
        assertEquals(90, Utils.getTimeInMinutes("1:30"));
        // Four digits with no separator are read as hours, then minutes.
        assertEquals(90, Utils.getTimeInMinutes("0130"));
        // A colon with nothing after it counts as zero minutes.
        assertEquals(300, Utils.getTimeInMinutes("5:"));
        assertEquals(120, Utils.getTimeInMinutes("2"));
        // Unreadable and null input give 0 instead of throwing.
        assertEquals(0, Utils.getTimeInMinutes("abc"));
        assertEquals(0, Utils.getTimeInMinutes(null));
    }

    @Test
    public void formatsMinutesInTheTimeFormatSetting() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Under the default setting, 100 minutes is 1.666 hours rounded to two places, and whole
        // hours drop the decimals.
        assertEquals("1.67", Utils.getTimeStringFromMinutes(100, app));
        assertEquals("2", Utils.getTimeStringFromMinutes(120, app));
        // commit() writes synchronously, so the next call already reads the hours-and-minutes
        // format.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("timeFormat", "HH:hh").commit();
        // Minutes are padded to two digits.
        assertEquals("1:05", Utils.getTimeStringFromMinutes(65, app));
        assertEquals("12:30", Utils.getTimeStringFromMinutes(750, app));
    }

    @Test
    public void totalsFollowTheDateRangeAndRequiredFields() {
        start();
        long a = AircraftTest.addAircraft("A");
        long b = AircraftTest.addAircraft("B");
        AircraftTest.addLog(a, 1000, 60, 60, 0, 60, 0, 1);
        AircraftTest.addLog(a, 2000, 30, 0, 30, 0, 30, 1);
        AircraftTest.addLog(b, 3000, 45, 45, 0, 45, 0, 2);
        // Logs of 60, 30 and 45 minutes across both aircraft sum to 135; aircraft A alone has 60 +
        // 30 = 90.
        assertEquals(135, DBManager.getAircraftTotalsForId(-1, DBManager.COL_LOG_TOTAL_TIME, -1, -1, null, null));
        assertEquals(90, DBManager.getAircraftTotalsForId(a, DBManager.COL_LOG_TOTAL_TIME, -1, -1, null, null));
        // The range 1500 to 3500 keeps the logs dated 2000 and 3000: 30 + 45 = 75.
        assertEquals(75, DBManager.getAircraftTotalsForId(-1, DBManager.COL_LOG_TOTAL_TIME, 1500, 3500, null, null));
        // Requiring night time keeps only the 30-minute log.
        assertEquals(30, DBManager.getAircraftTotalsForId(-1, DBManager.COL_LOG_TOTAL_TIME, -1, -1,
                Collections.singletonList(DBManager.COL_LOG_NIGHT_TIME), null));
        // Landings of 1 + 1 + 2 give 4.
        assertEquals(4, DBManager.getTotalsFieldValue("Landings", -1, -1, null, null));
        assertEquals(2, DBManager.getAllLogsForAircraft(-1, 1500, 3500, null, null).size());
        // Requiring dual time leaves the log dated 2000 first.
        assertEquals(2000, DBManager.getAllLogsForAircraft(-1, -1, -1,
                Collections.singletonList(DBManager.COL_LOG_DUAL_TIME), null).get(0).getDate());
    }
}
