/*
 * Tests adding, editing, dating, moving and deleting log entries through the log form, opened from
 * an aircraft's logs screen. openLogs seeds aircraft A with logs and opens its screen from home
 * row 3. openNewEntry can first add custom columns, then opens row 1, Add new Log Entry, so the
 * form builds fields for them. The helpers find the form again by its Add Log tag on each call, so
 * they keep working after the activity restarts.
 */
package com.caldelin.flightlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.caldelin.flightlog.data.DBManager;
import com.caldelin.flightlog.data.LogEntry;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Log entry jobs, run from an aircraft's logs screen. */
public class LogEntryTest extends AppTest {
    /**
     * Id of aircraft A, set by openLogs or directly by a test.
     */
    long aircraft;

    ListView logsList() {
        return home.getSupportFragmentManager().findFragmentByTag("AIRCRAFT_SELECTED").getView().findViewById(android.R.id.list);
    }

    View form() {
        DialogFragment f = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("Add Log");
        assertNotNull("the log entry form is open", f);
        return f.getView();
    }

    void type(int id, String text) {
        ((EditText) form().findViewById(id)).setText(text);
    }

    String field(int id) {
        return ((android.widget.TextView) form().findViewById(id)).getText().toString();
    }

    /** Opens the logs screen of a new aircraft with the given number of logs. */
    void openLogs(int logs) {
        start();
        aircraft = AircraftTest.addAircraft("A");
        // Log i gets stored date 1000 * i, so the last one added is the newest and lists first.
        for (int i = 1; i <= logs; i++) AircraftTest.addLog(aircraft, 1000 * i, 60, 60, 0, 60, 0, 1);
        idle();
        click((ListView) home.findViewById(android.R.id.list), 3);
    }

    /** Opens the Add new Log Entry row of a new aircraft, after adding the given custom fields. */
    void openNewEntry(String... fieldsAndTypes) {
        openLogs(0);
        for (int i = 0; i < fieldsAndTypes.length; i += 2) {
            // Arguments come in pairs, name then type, and i / 2 is the pair's index: Tach, Time,
            // Remarks, Text puts Tach at 0 and Remarks at 1.
            DBManager.addColumnToLogs(-1L, fieldsAndTypes[i], fieldsAndTypes[i + 1], i / 2);
        }
        // Row 1 is Add new Log Entry, after Edit Aircraft.
        click(logsList(), 1);
    }

    void manualDate(String typed) {
        // The date text button opens a dialog with a manual date box; the typed digits are
        // submitted with Done.
        form().findViewById(R.id.dateTextButton).performClick();
        idle();
        ((EditText) dialog().findViewById(R.id.manual_date)).setText(typed);
        dialog().findViewById(R.id.done_button).performClick();
        idle();
    }

    @Test
    public void addsAnEntryWithTimesInBothFormsAPickedDateAndCustomFields() {
        openNewEntry("Tach", "Time", "Remarks", "Text", "Approaches", "Occurrence");

        type(R.id.totalTime, "1.5");
        EditText day = form().findViewById(R.id.dayTime);
        // Focusing day time fills it with the total already typed.
        day.requestFocus();
        assertEquals("1.5", day.getText().toString());
        // Times accept decimal hours, h:mm and hhmm: 1.5, 0:30 and 0130 become 90, 30 and 90
        // minutes.
        type(R.id.nightTime, "0:30");
        type(R.id.picTime, "0130");
        type(R.id.landings, "3");
        type(R.id.fromAirport, "KSFO");
        type(R.id.toAirport, "KOAK");
        type(R.id.aircraftRegistration, "N12345");
        type(R.id.note, "pattern work");
        LinearLayout user = form().findViewById(R.id.userFields);
        // The custom fields show because columns exist, and each EditText is tagged with its
        // column name.
        assertEquals(View.VISIBLE, user.getVisibility());
        ((EditText) user.findViewWithTag("Tach")).setText("1:12");
        ((EditText) user.findViewWithTag("Remarks")).setText("it's fine");
        ((EditText) user.findViewWithTag("Approaches")).setText("2");

        form().findViewById(R.id.dateButton).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("datePicker")).getDialog();
        // Picker months count from 0, so 2 is March; the button shows month first, 3/7/2024.
        picker.updateDate(2024, 2, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("3/7/2024", field(R.id.dateButton));

        form().findViewById(R.id.add_logentry).performClick();
        idle();
        List<LogEntry> logs = DBManager.getAllLogsForAircraft(aircraft, -1, -1, null, null);
        assertEquals(1, logs.size());
        LogEntry e = logs.get(0);
        assertEquals(90, e.getTotaltime());
        assertEquals(90, e.getDayTime());
        assertEquals(30, e.getNightTime());
        assertEquals(90, e.getPicTime());
        // The single landings field is stored as day landings.
        assertEquals(3, e.getDayLandings());
        assertEquals("KSFO", e.getFromAirport());
        assertEquals("KOAK", e.getToAirport());
        assertEquals("N12345", e.getRegistration());
        assertEquals("pattern work", e.getNote());
        assertEquals("3/7/2024", e.getDateString());
        // Tach is a Time column, so 1:12 is stored as 72 minutes.
        assertEquals("72", DBManager.getValueForUserColumn(e.getId(), "Tach"));
        assertEquals("it's fine", DBManager.getValueForUserColumn(e.getId(), "Remarks"));
        assertEquals("2", DBManager.getValueForUserColumn(e.getId(), "Approaches"));
        // Row 2 is the new log, after the two action rows.
        assertEquals("3/7/2024", rows(logsList()).get(2));
    }

    @Test
    public void manualDateFollowsTheDateFormatAndRejectsABadDate() {
        // The preference is set before openNewEntry starts the app, so the form is built with
        // day-first order.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("dateFormat", "dd/mm/yyyy").commit();
        openNewEntry();
        assertEquals("Date (dd/mm/yyyy)", field(R.id.dateFormat));
        // In day-first order, 07032024 is 7 March 2024, shown as 7/3/2024.
        manualDate("07032024");
        assertEquals("7/3/2024", field(R.id.dateButton));
        // 31 February is rejected with a toast and the earlier date stays.
        manualDate("31022024");
        assertEquals("Invalid date entered.", ShadowToast.getTextOfLatestToast());
        assertEquals("7/3/2024", field(R.id.dateButton));
        // Too few digits leave the date unchanged.
        manualDate("123");
        assertEquals("7/3/2024", field(R.id.dateButton));
        type(R.id.totalTime, "2");
        form().findViewById(R.id.add_logentry).performClick();
        idle();
        LogEntry e = DBManager.getAllLogsForAircraft(aircraft, -1, -1, null, null).get(0);
        // Month and day are stored the same whatever the format; only getDateString turns them day
        // first.
        assertEquals(3, e.getMonth());
        assertEquals(7, e.getDay());
        assertEquals("7/3/2024", e.getDateString());
    }

    @Test
    public void picksARegistrationFromHistory() {
        openLogs(1);
        click(logsList(), 1);
        form().findViewById(R.id.registrationHistory).performClick();
        idle();
        pick(0);
        assertEquals("N1", field(R.id.aircraftRegistration));
    }

    @Test
    public void editsAnEntryInPlaceAndDeletesItWhenConfirmed() {
        openLogs(1);
        click(logsList(), 2);
        // Row 2 opens the seeded log, whose 60 minutes show as 1.
        assertEquals("1", field(R.id.totalTime));
        assertEquals("KAAA", field(R.id.fromAirport));
        assertEquals("3/7/2024", field(R.id.dateButton));
        type(R.id.totalTime, "2.5");
        form().findViewById(R.id.dateButton).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("datePicker")).getDialog();
        // Month 4 is May, shown as 5/9/2024.
        picker.updateDate(2024, 4, 9);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The restart must keep both the edited total and the picked date.
        homeController.pause().stop();
        homeController.restart().resume();
        idle();
        assertEquals("2.5", field(R.id.totalTime));
        assertEquals("5/9/2024", field(R.id.dateButton));
        form().findViewById(R.id.add_logentry).performClick();
        idle();
        List<LogEntry> logs = DBManager.getAllLogsForAircraft(aircraft, -1, -1, null, null);
        // Still one log, because saving an opened entry updates it. 2.5 hours is 150 minutes, and
        // untouched fields such as KAAA keep their values.
        assertEquals(1, logs.size());
        assertEquals(150, logs.get(0).getTotaltime());
        assertEquals("5/9/2024", logs.get(0).getDateString());
        assertEquals("KAAA", logs.get(0).getFromAirport());

        click(logsList(), 2);
        Button delete = form().findViewById(R.id.delete_logentry);
        // The delete button is visible for an existing entry.
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        idle();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, DBManager.getNumberOfLogsForAircraft(-1));
        // Confirming the delete also closes the form.
        assertNull(home.getSupportFragmentManager().findFragmentByTag("Add Log"));
    }

    @Test
    public void movesOneLogToAnotherAircraft() {
        openLogs(2);
        long other = AircraftTest.addAircraft("B");
        // Row 2 is the newest log, date 2000; menu item 1 and then target item 1 move it to B.
        longClick(logsList(), 2);
        pick(1);
        pick(1);
        assertEquals(1, DBManager.getNumberOfLogsForAircraft(aircraft));
        assertEquals(1, DBManager.getNumberOfLogsForAircraft(other));
        assertEquals(2000, DBManager.getAllLogsForAircraft(other, -1, -1, null, null).get(0).getDate());
        // Two action rows plus the one log that remains.
        assertEquals(3, rows(logsList()).size());
    }

    @Test
    public void movesTheNewestLogFromAllLogs() {
        start();
        aircraft = AircraftTest.addAircraft("A");
        long other = AircraftTest.addAircraft("B");
        for (int i = 1; i <= 3; i++) AircraftTest.addLog(aircraft, 1000 * i, 60, 60, 0, 60, 0, 1);
        idle();
        click((ListView) home.findViewById(android.R.id.list), 2);
        // All Logs has no action rows, so row 0 is the newest log, date 3000.
        longClick(logsList(), 0);
        pick(1);
        pick(1);
        assertEquals(2, DBManager.getNumberOfLogsForAircraft(aircraft));
        assertEquals(3000, DBManager.getAllLogsForAircraft(other, -1, -1, null, null).get(0).getDate());
    }
}
