/*
 * Drives aircraft jobs through the real home screen. Each test calls start, seeds rows either
 * directly through DBManager or through the on-screen form, then clicks list rows and dialog items
 * and checks both the database and the rendered rows. The home list's first three rows are fixed
 * (New Aircraft, Totals, All Logs), so aircraft rows begin at position 3 in the order they were
 * added. The static helpers are shared with the other test classes for seeding.
 */
package com.caldelin.flightlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.caldelin.flightlog.data.Aircraft;
import com.caldelin.flightlog.data.DBManager;
import com.caldelin.flightlog.data.LogEntry;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Aircraft jobs, run from the home list and the drawer. */
public class AircraftTest extends AppTest {

    ListView homeList() {
        return home.findViewById(android.R.id.list);
    }

    View aircraftDialog() {
        // Finds the form by its Add Aircraft fragment tag; the assert fails the test when no form
        // is showing.
        DialogFragment f = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("Add Aircraft");
        assertNotNull("the aircraft form is open", f);
        return f.getView();
    }

    /** Fills the open aircraft form and saves it. */
    void save(String name, String description, int spinnerItem, boolean toggles) {
        View v = aircraftDialog();
        ((EditText) v.findViewById(R.id.primaryText)).setText(name);
        ((EditText) v.findViewById(R.id.secondaryText)).setText(description);
        // Every spinner gets the same position, so one index sets all six choices at once.
        for (int id : new int[]{R.id.aircraftTypes, R.id.engineCount, R.id.engineType, R.id.gearType, R.id.cockpitType, R.id.landType}) {
            ((Spinner) v.findViewById(id)).setSelection(spinnerItem);
        }
        for (int id : new int[]{R.id.is_complex_switch, R.id.high_performance_switch, R.id.is_pressurized_switch, R.id.over_twelve_five_switch, R.id.is_turbo_switch}) {
            ((ToggleButton) v.findViewById(id)).setChecked(toggles);
        }
        // Idling after the click lets the save and the list refresh run on the main looper before
        // the caller asserts.
        v.findViewById(R.id.add_aircraft).performClick();
        idle();
    }

    static long addAircraft(String name) {
        // Passes -1 as the first argument, then finds the new row again by name because no id
        // comes back. Names must be unique within a test, since the first match wins.
        DBManager.addAircraft(-1, name, name + " desc", 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0);
        List<Aircraft> all = DBManager.getAllAircraft();
        for (Aircraft a : all) if (a.getPrimaryText().equals(name)) return a.getId();
        // Reaching here means no row has that name, so the add did not take.
        throw new AssertionError(name);
    }

    static void addLog(long aircraftId, long date, int total, int day, int night, int pic, int dual, int landings) {
        // The last three arguments give the display date, which shows as 3/7/2024 wherever seeded
        // logs are listed.
        DBManager.addLogEntry(-1, aircraftId, date, total, day, night, pic, dual, landings, 0, 0, 0, 0, "KAAA", "KBBB", "N1", "note", "", "", 3, 7, 2024);
    }

    @Test
    public void homeListShowsTotalsCountsAndOneRowPerAircraft() {
        start();
        // A fresh database has no aircraft, so start shows the getting-started toast.
        assertEquals("To get started, create a New Aircraft to begin logging time!", ShadowToast.getTextOfLatestToast());
        long a = addAircraft("N100");
        addAircraft("N200");
        // Worked totals for both logs: 90 + 30 = 120 minutes shows as 2, day 60 + 30 = 90 as 1.5,
        // night 30 as 0.5, PIC 90 as 1.5, dual 30 as 0.5, and landings 2 + 1 = 3.
        addLog(a, 1000, 90, 60, 30, 90, 0, 2);
        addLog(a, 2000, 30, 30, 0, 0, 30, 1);
        idle();
        ListView list = homeList();
        // N200 has no logs but still gets its own row.
        assertEquals(Arrays.asList("New Aircraft", "Totals", "All Logs", "N100", "N200"), rows(list));
        // Rows are built through getView, so the checks do not depend on layout or scrolling.
        View totals = list.getAdapter().getView(1, null, list);
        assertEquals("Total Time: 2", text(totals, R.id.first_row_right));
        assertEquals("Landings: 3", text(totals, R.id.second_row_right));
        assertEquals("Day: 1.5 Night: 0.5", text(totals, R.id.third_row_right));
        assertEquals("PIC: 1.5 Dual: 0.5", text(totals, R.id.fourth_row_right));
        // The All Logs row counts both aircraft and both logs.
        assertEquals("Aircraft: 2 Logs: 2", text(list.getAdapter().getView(2, null, list), R.id.name_two));
        // Row 3 is N100, which owns both logs, so its row repeats the overall totals.
        View row = list.getAdapter().getView(3, null, list);
        assertEquals("Total Time: 2", text(row, R.id.total));
        assertEquals("Logs: 2", text(row, R.id.thirdrow_left));
        assertEquals("PIC: 1.5 Dual: 0.5", text(row, R.id.thirdrow_right));
    }

    static String text(View v, int id) {
        return ((android.widget.TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void addsAnAircraftFromTheHomeListAndTheDrawer() {
        start();
        click(homeList(), 0);
        save("N123", "Cessna 172", 1, true);
        Aircraft a = DBManager.getAllAircraft().get(0);
        assertEquals("N123", a.getPrimaryText());
        assertEquals("Cessna 172", a.getSecondaryText());
        // Types are stored as ids looked up from the type lists, so the expected value is the id
        // of the list's second entry rather than a fixed number.
        assertEquals(DBManager.getTypeIDForAircraftTypes(DBManager.getAircraftTypes().get(1)), a.getAircraft_type());
        // For engine count, cockpit and land type, the stored value is the spinner position plus
        // one: position 1 saves 2.
        assertEquals(2, a.getEngine_count());
        assertEquals(DBManager.getTypeIDForEngineTypes(DBManager.getEngineTypes().get(1)), a.getEngine_type());
        assertEquals(DBManager.getTypeIDForGearTypes(DBManager.getGearType().get(1)), a.getGear_type());
        assertEquals(2, a.getCockpit_type());
        assertEquals(2, a.getLand_type());
        // The bitwise AND is 1 only when all five flags are 1.
        assertEquals(1, a.getIs_complex() & a.getIs_high_performance() & a.getIs_pressurized() & a.getIs_over125() & a.getIs_turbojet());
        assertTrue(rows(homeList()).contains("N123"));

        ListView drawer = home.findViewById(R.id.left_drawer);
        // Checking the label first means a changed drawer order fails here instead of clicking
        // something else.
        assertEquals("Add Aircraft", drawer.getAdapter().getItem(10));
        click(drawer, 10);
        save("N456", "Piper", 0, false);
        assertEquals(2, DBManager.getNumberOfAircraft());
        // Toggles left off save 0.
        assertEquals(0, DBManager.getAircraftForId(addAircraftId("N456")).getIs_turbojet());
    }

    static long addAircraftId(String name) {
        // The same lookup by name as addAircraft, without adding a row.
        for (Aircraft a : DBManager.getAllAircraft()) if (a.getPrimaryText().equals(name)) return a.getId();
        throw new AssertionError(name);
    }

    @Test
    public void editsAnAircraftFromItsMenuAndFromItsLogsScreen() {
        start();
        long id = addAircraft("N100");
        idle();
        // Long-clicking an aircraft row opens its menu; item 0 opens the edit form.
        longClick(homeList(), 3);
        pick(0);
        View v = aircraftDialog();
        assertEquals("N100", ((EditText) v.findViewById(R.id.primaryText)).getText().toString());
        ((EditText) v.findViewById(R.id.primaryText)).setText("N101");
        // Stopping and restarting the activity checks that the open form and its unsaved text,
        // N101, survive.
        homeController.pause().stop();
        homeController.restart().resume();
        idle();
        assertEquals("N101", ((EditText) aircraftDialog().findViewById(R.id.primaryText)).getText().toString());
        save("N101", "renamed", 1, true);
        // Saving an edit updates the existing row instead of adding a second one.
        assertEquals(1, DBManager.getNumberOfAircraft());
        assertEquals("N101", DBManager.getAircraftForId(id).getPrimaryText());
        assertEquals(1, DBManager.getAircraftForId(id).getIs_complex());

        click(homeList(), 3);
        ListView logs = logsList();
        // An aircraft's logs screen leads with two action rows before any logs.
        assertEquals(Arrays.asList("Edit Aircraft", "Add new Log Entry"), rows(logs));
        click(logs, 0);
        save("N102", "again", 0, false);
        assertEquals("N102", DBManager.getAircraftForId(id).getPrimaryText());
        assertEquals(0, DBManager.getAircraftForId(id).getIs_complex());
    }

    ListView logsList() {
        return home.getSupportFragmentManager().findFragmentByTag("AIRCRAFT_SELECTED").getView().findViewById(android.R.id.list);
    }

    @Test
    public void deletesAnAircraftWithItsLogsOnlyWhenConfirmed() {
        start();
        long id = addAircraft("N100");
        addLog(id, 1000, 60, 60, 0, 60, 0, 1);
        idle();
        longClick(homeList(), 3);
        pick(0);
        aircraftDialog().findViewById(R.id.delete_aircraft).performClick();
        // The first delete is declined, so the aircraft stays.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, DBManager.getNumberOfAircraft());
        aircraftDialog().findViewById(R.id.delete_aircraft).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, DBManager.getNumberOfAircraft());
        // Counting with -1 covers logs across aircraft; zero shows the aircraft's log went with
        // it.
        assertEquals(0, DBManager.getNumberOfLogsForAircraft(-1));
        assertEquals(Arrays.asList("New Aircraft", "Totals", "All Logs"), rows(homeList()));
    }

    @Test
    public void movesAnAircraftToTheTopAndTheBottom() {
        start();
        addAircraft("A");
        addAircraft("B");
        addAircraft("C");
        idle();
        // Row 5 is C, the third aircraft; menu item 1, once confirmed, moves it to the top.
        longClick(homeList(), 5);
        pick(1);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("C", "A", "B"), names());
        // subList(3, 6) skips the three fixed rows, so the screen order matches the stored order.
        assertEquals(Arrays.asList("C", "A", "B"), rows(homeList()).subList(3, 6));
        longClick(homeList(), 3);
        pick(2);
        // Declining the move to the bottom leaves the order unchanged.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("C", "A", "B"), names());
        longClick(homeList(), 3);
        pick(2);
        // Row 3 is now C, and confirming item 2 sends it last.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("A", "B", "C"), names());
    }

    static List<String> names() {
        List<String> out = new java.util.ArrayList<>();
        for (Aircraft a : DBManager.getAllAircraft()) out.add(a.getPrimaryText());
        return out;
    }

    @Test
    public void movesAllLogsOfOneAircraftToAnother() {
        start();
        long a = addAircraft("A");
        long b = addAircraft("B");
        addLog(a, 1000, 60, 60, 0, 60, 0, 1);
        addLog(a, 2000, 60, 60, 0, 60, 0, 1);
        idle();
        longClick(homeList(), 3);
        // Item 3 opens a second list for choosing the target aircraft; its item 1 is B here.
        pick(3);
        pick(1);
        assertEquals(0, DBManager.getNumberOfLogsForAircraft(a));
        assertEquals(2, DBManager.getNumberOfLogsForAircraft(b));
        // Row 4 is B, which now shows both moved logs.
        assertEquals("Logs: 2", text(homeList().getAdapter().getView(4, null, homeList()), R.id.thirdrow_left));
    }

    @Test
    public void logsScreensListNewestFirstAndSayWhenEmpty() {
        start();
        click(homeList(), 2);
        ListView all = logsList();
        // With no logs, the first row of the all-logs list is the empty message.
        assertTrue(rows(all).get(0).startsWith("You have not added any log entries yet!"));
        long a = addAircraft("A");
        long b = addAircraft("B");
        // Logs are added out of date order, so the list has to sort by stored date rather than by
        // insertion.
        DBManager.addLogEntry(-1, a, 1000, 60, 0, 0, 0, 0, 1, 0, 0, 0, 0, "", "", "", "", "", "", 1, 2, 2023);
        DBManager.addLogEntry(-1, b, 3000, 60, 0, 0, 0, 0, 1, 0, 0, 0, 0, "", "", "", "", "", "", 5, 6, 2024);
        DBManager.addLogEntry(-1, a, 2000, 60, 0, 0, 0, 0, 1, 0, 0, 0, 0, "", "", "", "", "", "", 3, 4, 2023);
        idle();
        // Stored dates 3000, 2000 and 1000 give this newest-first order.
        assertEquals(Arrays.asList("5/6/2024", "3/4/2023", "1/2/2023"), rows(logsList()));
        click(logsList(), 0);
        DialogFragment form = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("Add Log");
        assertNotNull("a log row opens its entry", form);
        // Closing the form lets the back press below act on the logs screen.
        form.dismiss();

        home.onBackPressed();
        idle();
        click(homeList(), 3);
        // A's screen lists only its own two logs, after the two action rows.
        assertEquals(Arrays.asList("Edit Aircraft", "Add new Log Entry", "3/4/2023", "1/2/2023"), rows(logsList()));

        ListView drawer = home.findViewById(R.id.left_drawer);
        click(drawer, 2);
        // Drawer item 2 opens a list with all three logs and no action rows.
        assertEquals(3, rows(logsList()).size());
    }

    @Test
    public void leavingAListWhileItLoadsLeavesTheAppRunning() {
        start();
        // Tasks are held, so the list starts loading, is left with back, and only then finishes.
        List<Runnable> held = holdTasks();
        click(homeList(), 2);
        home.onBackPressed();
        idle();
        addAircraft("A");
        // The activity is recreated before the held tasks run, so their results arrive after the
        // screen that started them is gone; the fresh home list must still show A.
        homeController.recreate();
        home = homeController.get();
        runHeld(held);
        assertEquals(Arrays.asList("New Aircraft", "Totals", "All Logs", "A"), rows(homeList()));
    }

    @Test
    public void backPopsTheTopScreenThenAsksBeforeQuitting() {
        start();
        click(homeList(), 1);
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("OVERALL_TOTALS"));
        home.onBackPressed();
        idle();
        // The first back pops the totals screen, leaving the back stack empty.
        assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());
        home.onBackPressed();
        idle();
        // With nothing left to pop, back asks first: the negative answer keeps the activity and
        // the positive one finishes it.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(home.isFinishing());
        home.onBackPressed();
        idle();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(home.isFinishing());
    }
}
