/*
 * Exercises overall totals and the query builder, both as fragments inside the home activity and
 * as activities of their own. logbook() seeds a Cessna and a Robinson with three logs and three
 * custom fields and is also used by ReportTest. totals() flattens a totals list into
 * label-to-value pairs and marks section headers with a leading #. Query tests tick items in the
 * builder's dialogs, pick dates, run the query and read the totals, then go back to the builder,
 * so ticked state carries over between runs. The last tests pass queries through intent extras and
 * hold background tasks across a recreate.
 */
package com.caldelin.flightlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.caldelin.flightlog.data.DBManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Overall totals, the query builder and their standalone activities. */
public class TotalsTest extends AppTest {
    /**
     * Aircraft ids, set by logbook().
     */
    long cessna, robinson;

    /** A single-engine airplane and a complex rotorcraft, with logs and custom fields. */
    void logbook() {
        cessna = AircraftTest.addAircraft("Cessna");
        // Robinson is added through DBManager with explicit property arguments, and its id is then
        // looked up by name; its time appears under Rotorcraft, Piston, Skids, Glass Cockpit and
        // Complex.
        DBManager.addAircraft(-1, "Robinson", "", 2, 1, 6, 7, 2, 1, 1, 0, 0, 0, 0, 0);
        robinson = AircraftTest.addAircraftId("Robinson");
        // Tach is a time field, Approaches an occurrence count and Remarks text, in that column
        // order.
        DBManager.addColumnToLogs(-1L, "Tach", "Time", 0);
        DBManager.addColumnToLogs(-1L, "Approaches", "Occurrence", 1);
        DBManager.addColumnToLogs(-1L, "Remarks", "Text", 2);
        // Stored column names of Tach and Approaches, comma-joined with a trailing separator; each
        // log's value string lists values in the same order, so Remarks gets none.
        String cols = DBManager.getUserColumnNameForDisplayName("Tach") + ", " + DBManager.getUserColumnNameForDisplayName("Approaches") + ", ";
        // Logs of 90, 60 and 30 minutes, 180 in all; Tach values 60 + 30 + 0 and approaches 2 + 1
        // + 3.
        DBManager.addLogEntry(-1, cessna, 1000, 90, 90, 0, 90, 0, 2, 0, 0, 0, 0, "A", "B", "N1", "x", cols, "60, 2, ", 1, 1, 2024);
        DBManager.addLogEntry(-1, cessna, 5000, 60, 0, 60, 0, 60, 1, 0, 0, 0, 0, "B", "C", "N1", "y", cols, "30, 1, ", 1, 2, 2024);
        DBManager.addLogEntry(-1, robinson, 9000, 30, 30, 0, 30, 0, 1, 0, 0, 0, 0, "C", "D", "N2", "z", cols, "0, 3, ", 1, 3, 2024);
        idle();
    }

    /** Label to value of every totals row, with each section's header. */
    static Map<String, String> totals(ListView list) {
        // Insertion order is kept so each header lands before its section's rows; a repeated label
        // overwrites the earlier value.
        Map<String, String> out = new LinkedHashMap<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // A row with a visible header starts a section; its title is stored as # title with an
            // empty value.
            if (row.findViewById(R.id.header).getVisibility() == View.VISIBLE) {
                out.put("# " + AircraftTest.text(row, R.id.header_text), "");
            }
            out.put(AircraftTest.text(row, R.id.name), AircraftTest.text(row, R.id.name_two));
        }
        return out;
    }

    Fragment top(String tag) {
        Fragment f = home.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        return f;
    }

    ListView list(String tag) {
        return top(tag).getView().findViewById(R.id.aircraft_logs);
    }

    @Test
    public void overallTotalsShowEverySectionAndOpenTheirLogs() {
        start();
        logbook();
        // Home list position 1 opens overall totals.
        click((ListView) home.findViewById(android.R.id.list), 1);
        Map<String, String> t = totals(list("OVERALL_TOTALS"));
        assertEquals("3", t.get("Total Time"));
        assertEquals("4", t.get("Landings"));
        assertEquals("1", t.get("Night Time"));
        assertEquals("1.5", t.get("Tach"));
        assertEquals("6", t.get("Approaches"));
        // Text fields get no totals row.
        assertFalse(t.containsKey("Remarks"));
        // Airplane is the two Cessna logs, 90 + 60 minutes = 2.5; Rotorcraft is the 30-minute
        // Robinson log.
        assertEquals("2.5", t.get("Airplane"));
        assertEquals("0.5", t.get("Rotorcraft"));
        // Single Engine at 3 covers all 180 minutes.
        assertEquals("3", t.get("Single Engine"));
        assertEquals("0.5", t.get("Piston"));
        assertEquals("0.5", t.get("Skids"));
        assertEquals("0.5", t.get("Glass Cockpit"));
        assertEquals("3", t.get("Land"));
        assertEquals("0.5", t.get("Complex"));
        // A property no aircraft has still shows, at 0.
        assertEquals("0", t.get("TurboJet"));
        assertEquals(Arrays.asList("# Log Fields", "# User Created Fields", "# Aircraft Type", "# Engines", "# Engine Type",
                "# Gear Type", "# Cockpit Types", "# Land / Sea", "# Other Aircraft Properties"), headers(t));

        // Show logs lists every log counted in the current totals.
        top("OVERALL_TOTALS").getView().findViewById(R.id.show_logs).performClick();
        idle();
        assertEquals(3, rows((ListView) top("SHOW_LOGS").getView().findViewById(android.R.id.list)).size());

        // Drawer position 1 reopens totals with the same figures.
        click((ListView) home.findViewById(R.id.left_drawer), 1);
        assertEquals("3", totals(list("OVERALL_TOTALS")).get("Total Time"));
    }

    static List<String> headers(Map<String, String> t) {
        List<String> out = new ArrayList<>();
        for (String k : t.keySet()) if (k.startsWith("# ")) out.add(k);
        return out;
    }

    /** Ticks the given items of the query builder's row (0 log fields, 1 aircraft fields). */
    void tick(int row, int... items) {
        // Each row opens a multi-choice dialog; picking toggles an item, and the positive button
        // applies the choice.
        click(list("QUERY_BUILDER"), row);
        for (int i : items) pick(i);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Month is zero-based; button is the builder's start or end date button.
     */
    void date(int button, int y, int m, int d) {
        top("QUERY_BUILDER").getView().findViewById(button).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("datePicker")).getDialog();
        picker.updateDate(y, m, d);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void queryBuilderFiltersByFieldsPropertiesAndDates() {
        start();
        logbook();
        // Drawer position 3 opens the query builder.
        click((ListView) home.findViewById(R.id.left_drawer), 3);
        assertEquals("Required log fields", rows(list("QUERY_BUILDER")).get(0));
        tick(0, 3);
        // Reopening the dialog shows the earlier choice kept: item 3 checked, item 0 not.
        click(list("QUERY_BUILDER"), 0);
        assertTrue(dialog().getListView().isItemChecked(3));
        assertFalse(dialog().getListView().isItemChecked(0));
        answer(DialogInterface.BUTTON_POSITIVE);
        // A range from the end of 1969 to 2030 covers the seeded logs, dated a few seconds after
        // the epoch, so only the field filter narrows the result.
        date(R.id.startDate, 1969, 11, 31);
        date(R.id.endDate, 2030, 0, 1);
        assertEquals("1/1/2030", AircraftTest.text(top("QUERY_BUILDER").getView(), R.id.endDate));
        top("QUERY_BUILDER").getView().findViewById(R.id.run_query).performClick();
        idle();
        Map<String, String> t = totals(list("OVERALL_TOTALS"));
        // One 60-minute airplane log has the required field.
        assertEquals("1", t.get("Total Time"));
        assertEquals("1", t.get("Airplane"));

        // Back returns to the builder with its choices kept.
        home.onBackPressed();
        idle();
        // Ticking log item 3 again clears it, and aircraft item 1 is ticked; the result is the
        // 30-minute Robinson log alone, with no airplane time.
        tick(0, 3);
        tick(1, 1);
        top("QUERY_BUILDER").getView().findViewById(R.id.run_query).performClick();
        idle();
        assertEquals("0.5", totals(list("OVERALL_TOTALS")).get("Total Time"));
        assertEquals("0", totals(list("OVERALL_TOTALS")).get("Airplane"));

        home.onBackPressed();
        idle();
        // Aircraft item 1 is cleared and item 29 ticked; the Robinson log still matches and shows
        // under Complex.
        tick(1, 1, 29);
        top("QUERY_BUILDER").getView().findViewById(R.id.run_query).performClick();
        idle();
        assertEquals("0.5", totals(list("OVERALL_TOTALS")).get("Complex"));
        assertEquals("0.5", totals(list("OVERALL_TOTALS")).get("Total Time"));
    }

    @Test
    public void presetRangesRunAtOnceAndAnEmptyResultSaysSo() {
        start();
        logbook();
        menu(R.id.menu_query_builder);
        // Row 10 runs at once with no filter and gives all 180 minutes.
        click(list("QUERY_BUILDER"), 10);
        assertEquals("3", totals(list("OVERALL_TOTALS")).get("Total Time"));
        home.onBackPressed();
        idle();
        // Rows 2 to 9 are preset ranges; the seeded logs sit near the epoch, so each gives 0.
        for (int row = 2; row < 10; row++) {
            click(list("QUERY_BUILDER"), row);
            assertEquals("0", totals(list("OVERALL_TOTALS")).get("Total Time"));
            home.onBackPressed();
            idle();
        }
        // A 120-minute log dated a day ago falls in the row 2 range, which then shows 2.
        DBManager.addLogEntry(-1, cessna, System.currentTimeMillis() - 86400000L, 120, 0, 0, 0, 0, 1, 0, 0, 0, 0, "", "", "", "", "", "", 1, 1, 2026);
        click(list("QUERY_BUILDER"), 2);
        assertEquals("2", totals(list("OVERALL_TOTALS")).get("Total Time"));
        home.onBackPressed();
        idle();

        // The builder's own query matches nothing here, and its log list shows a message row
        // instead of logs.
        top("QUERY_BUILDER").getView().findViewById(R.id.run_query).performClick();
        idle();
        assertEquals("0", totals(list("OVERALL_TOTALS")).get("Total Time"));
        top("OVERALL_TOTALS").getView().findViewById(R.id.show_logs).performClick();
        idle();
        assertEquals(Arrays.asList("No logs match your query."), rows((ListView) top("SHOW_LOGS").getView().findViewById(android.R.id.list)));

        // Two backs: from the log list to totals, then to the builder.
        home.onBackPressed();
        home.onBackPressed();
        idle();
        top("QUERY_BUILDER").getView().findViewById(R.id.help).performClick();
        idle();
        assertEquals(home.getString(R.string.help_query_builder), shadowOf(dialog()).getMessage());
    }

    @Test
    public void standaloneActivitiesTakeTheirQueryFromTheIntent() {
        start();
        logbook();
        // As its own activity, QueryBuilder starts OverallTotals and passes the query in intent
        // extras.
        QueryBuilder builder = Robolectric.buildActivity(QueryBuilder.class).setup().get();
        idle();
        ListView options = builder.findViewById(R.id.aircraft_logs);
        click(options, 10);
        Intent results = shadowOf(builder).getNextStartedActivity();
        assertEquals(OverallTotals.class.getName(), results.getComponent().getClassName());
        // Row 10 sends the start date as -1, an open bound, and includes every list extra even
        // when the list is empty.
        assertEquals(-1, results.getLongExtra("START_DATE", 0));
        for (String key : new String[]{"REQUIRED_FIELDS", "DISPLAY_REQUIRED_FIELDS", "REQUIRED_AIRCRAFT_PROPERTIES", "DISPLAY_REQUIRED_AIRCRAFT_PROPERTIES"}) {
            assertNotNull(key, results.getStringArrayListExtra(key));
        }
        // Swapping in a night-time requirement before the build shows the totals follow the
        // intent: 60 minutes, shown as 1.
        results.putStringArrayListExtra("REQUIRED_FIELDS", new ArrayList<>(Arrays.asList(DBManager.COL_LOG_NIGHT_TIME)));
        OverallTotals totals = Robolectric.buildActivity(OverallTotals.class, results).setup().get();
        idle();
        assertEquals("1", totals((ListView) totals.findViewById(R.id.aircraft_logs)).get("Total Time"));

        // AircraftLogs lists two action rows, then the aircraft's logs; Robinson has one.
        Intent logs = AircraftLogs.createIntent(RuntimeEnvironment.getApplication()).putExtra("AIRCRAFT_ID", robinson);
        AircraftLogs aircraftLogs = Robolectric.buildActivity(AircraftLogs.class, logs).setup().get();
        idle();
        assertEquals(Arrays.asList("Edit Aircraft", "Add new Log Entry", "1/3/2024"), rows((ListView) aircraftLogs.findViewById(android.R.id.list)));

        // The same intent with Cessna and day time required keeps only the first log.
        logs.putExtra("AIRCRAFT_ID", cessna).putStringArrayListExtra("REQUIRED_FIELDS", new ArrayList<>(Arrays.asList(DBManager.COL_LOG_DAY_TIME)));
        AircraftLogs query = Robolectric.buildActivity(AircraftLogs.class, logs).setup().get();
        idle();
        assertEquals(Arrays.asList("Edit Aircraft", "Add new Log Entry", "1/1/2024"), rows((ListView) query.findViewById(android.R.id.list)));
    }

    @Test
    public void rotatingTheTotalsScreenWhileItWorksLeavesTheAppRunning() {
        start();
        logbook();
        // Held tasks stay queued across recreate(), so their results arrive after the first
        // activity instance is gone.
        List<Runnable> held = holdTasks();
        ActivityController<OverallTotals> screen = Robolectric.buildActivity(OverallTotals.class, OverallTotals.createIntent(home)).setup();
        screen.recreate();
        runHeld(held);
        // The recreated instance must still show the totals once the held work runs.
        assertEquals("3", totals((ListView) screen.get().findViewById(R.id.aircraft_logs)).get("Total Time"));

        held = holdTasks();
        // A report is started before a rotation; after its held task runs, a second press on the
        // new instance must still share.
        screen.get().findViewById(R.id.create_report).performClick();
        screen.recreate();
        runHeld(held);
        screen.get().findViewById(R.id.create_report).performClick();
        idle();
        assertEquals(Intent.ACTION_SEND, shadowOf(screen.get()).getNextStartedActivity().getAction());
    }
}
