/*
 * Walks the custom fields, currency, settings and about screens through the home activity, finding
 * each fragment by its tag and building rows straight from list adapters. Helpers wrap the
 * repeated steps: filling and submitting the custom field form, long-pressing a row and choosing
 * an option, filling the currency form, and choosing a date in the picker dialog. Each test checks
 * both what the screen shows and what DBManager stored. Settings live in default shared
 * preferences and are written before start() when the first screen must already follow them.
 */
package com.caldelin.flightlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.caldelin.flightlog.data.CurrencyItem;
import com.caldelin.flightlog.data.DBManager;
import com.caldelin.flightlog.data.LogEntry;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Custom fields, currency, settings and about, opened from the drawer and the menu. */
public class ScreensTest extends AppTest {

    /**
     * Fails with the tag as its message when no fragment carries it, rather than with a bare
     * NullPointerException later.
     */
    View screen(String tag) {
        assertNotNull(tag, home.getSupportFragmentManager().findFragmentByTag(tag));
        return home.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    void drawer(int position) {
        click((ListView) home.findViewById(R.id.left_drawer), position);
    }

    /**
     * Types the name, picks the type by spinner position and presses add; idle lets the list
     * refresh.
     */
    void addField(String name, int type) {
        View v = screen("CUSTOM_FIELDS");
        ((EditText) v.findViewById(R.id.fieldName)).setText(name);
        ((Spinner) v.findViewById(R.id.fieldTypes)).setSelection(type);
        v.findViewById(R.id.add_field).performClick();
        idle();
    }

    /**
     * Builds each row's view from the adapter, so rows off screen count too; each string is the
     * name plus the second label, e.g. Tach Time / 0 for a time field at position 0.
     */
    List<String> fieldRows() {
        ListView list = screen("CUSTOM_FIELDS").findViewById(R.id.aircraft_logs);
        List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.add(AircraftTest.text(row, R.id.name) + " " + AircraftTest.text(row, R.id.name_two));
        }
        return out;
    }

    /**
     * A long press opens the row's options dialog; button is the id of the option to press.
     */
    void fieldOption(int row, int button) {
        longClick((ListView) screen("CUSTOM_FIELDS").findViewById(R.id.aircraft_logs), row);
        dialog().findViewById(button).performClick();
        idle();
    }

    @Test
    public void customFieldsAreAddedMovedRenamedAndDeleted() {
        start();
        // Drawer position 4 opens the custom fields screen.
        drawer(4);
        addField("Tach", 0);
        addField("Remarks", 1);
        addField("Approaches", 2);
        // An empty name adds nothing, as the three-row list below shows.
        addField("", 0);
        assertEquals(Arrays.asList("Tach Time / 0", "Remarks Text / 1", "Approaches Occurrence / 2"), fieldRows());
        // A name already in use is refused even with another type, and the error dialog must be
        // dismissed before going on.
        addField("Tach", 1);
        assertEquals(home.getString(R.string.error_custom_field_exists), shadowOf(dialog()).getMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, fieldRows().size());

        // Moving past either end only shows a toast and leaves the order as it is.
        fieldOption(0, R.id.field_up);
        assertEquals("Field already at top of the list.", ShadowToast.getTextOfLatestToast());
        fieldOption(2, R.id.field_down);
        assertEquals("Field already at bottom of the list.", ShadowToast.getTextOfLatestToast());
        // Moving the top field down swaps it with the second and renumbers both positions.
        fieldOption(0, R.id.field_down);
        assertEquals(Arrays.asList("Remarks Text / 0", "Tach Time / 1", "Approaches Occurrence / 2"), fieldRows());
        fieldOption(2, R.id.field_up);
        assertEquals(Arrays.asList("Remarks Text / 0", "Approaches Occurrence / 1", "Tach Time / 2"), fieldRows());

        // Renaming keeps the field's type and position.
        fieldOption(2, R.id.rename_field);
        ((EditText) dialog().findViewById(R.id.newName)).setText("Hobbs");
        dialog().findViewById(R.id.rename_field_button).performClick();
        idle();
        assertEquals("Hobbs Time / 2", fieldRows().get(2));

        // Deleting the first field renumbers the rest from 0, and the next new field takes
        // position 2.
        fieldOption(0, R.id.delete_field);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Approaches Occurrence / 0", "Hobbs Time / 1"), fieldRows());
        addField("2nd Pilot", 0);
        assertEquals("2nd Pilot Time / 2", fieldRows().get(2));

        long a = AircraftTest.addAircraft("A");
        // The add log dialog tags the field's input with its current display name, so the renamed
        // field is found as Hobbs.
        home.addLogEntryScreenSelected(a, -1);
        idle();
        LinearLayout user = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("Add Log")).getView().findViewById(R.id.userFields);
        assertNotNull(user.findViewWithTag("Hobbs"));
        ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("Add Log")).dismiss();
        drawer(1);
        // With no logs, time fields still get a totals row, at 0.
        assertEquals("0", TotalsTest.totals((ListView) screen("OVERALL_TOTALS").findViewById(R.id.aircraft_logs)).get("Hobbs"));
        assertEquals("0", TotalsTest.totals((ListView) screen("OVERALL_TOTALS").findViewById(R.id.aircraft_logs)).get("2nd Pilot"));
    }

    /**
     * unit is a spinner position: 0 is stored as Years and 1 as Months, as the checks below show.
     */
    void currencyForm(String name, String goodFor, int unit) {
        View v = screen("CURRENCY_FRAGMENT");
        ((EditText) v.findViewById(R.id.currencyName)).setText(name);
        ((EditText) v.findViewById(R.id.goodFor)).setText(goodFor);
        ((Spinner) v.findViewById(R.id.fieldType)).setSelection(unit);
    }

    /**
     * The month is zero-based, as in DatePickerDialog, so 5 means June.
     */
    void pickIssueDate(int y, int m, int d) {
        screen("CURRENCY_FRAGMENT").findViewById(R.id.dateButton).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("datePicker")).getDialog();
        picker.updateDate(y, m, d);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    void saveCurrency() {
        screen("CURRENCY_FRAGMENT").findViewById(R.id.add_field).performClick();
        idle();
    }

    ListView currencyList() {
        return screen("CURRENCY_FRAGMENT").findViewById(R.id.aircraft_logs);
    }

    @Test
    public void currencyItemsAreAddedEditedAndDeleted() {
        // Written before start() so the currency screen reads the day-first format; day and month
        // show without leading zeros.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("dateFormat", "dd/mm/yyyy").commit();
        start();
        menu(R.id.menu_currency);
        currencyForm("Medical", "2", 0);
        pickIssueDate(2025, 5, 15);
        // Picker month 5 and day 15 show as 15/6/2025.
        assertEquals("15/6/2025", AircraftTest.text(screen("CURRENCY_FRAGMENT"), R.id.dateButton));
        saveCurrency();
        // A blank name saves nothing, so one item remains.
        currencyForm("", "1", 0);
        saveCurrency();
        assertEquals(1, DBManager.getCurrencyItems().size());
        CurrencyItem item = DBManager.getCurrencyItems().get(0);
        assertEquals("Years", item.getGoodForType());
        // The issue date is stored as local midnight of the picked day.
        assertEquals(new DateTime(2025, 6, 15, 0, 0).getMillis(), item.getIssueDate());
        View row = currencyList().getAdapter().getView(0, null, currencyList());
        assertEquals("Medical", AircraftTest.text(row, R.id.name));
        assertEquals("15/6/2025", AircraftTest.text(row, R.id.date_issued));
        // Two years left shows in dark green.
        assertEquals(Color.parseColor("#006400"), ((TextView) row.findViewById(R.id.good_for)).getCurrentTextColor());

        currencyForm("Medical", "1", 0);
        saveCurrency();
        // Names must be unique: the same name is refused with an error dialog.
        assertEquals(home.getString(R.string.error_currency_name_exists), shadowOf(dialog()).getMessage());
        answer(DialogInterface.BUTTON_POSITIVE);

        longClick(currencyList(), 0);
        // In the row options, the rename_field button starts an edit: the form is filled from the
        // item and the save button is relabelled.
        dialog().findViewById(R.id.rename_field).performClick();
        idle();
        assertEquals("Medical", ((EditText) screen("CURRENCY_FRAGMENT").findViewById(R.id.currencyName)).getText().toString());
        assertEquals(home.getString(R.string.btn_edit_currency_item), ((Button) screen("CURRENCY_FRAGMENT").findViewById(R.id.add_field)).getText().toString());
        ((EditText) screen("CURRENCY_FRAGMENT").findViewById(R.id.goodFor)).setText("24");
        ((Spinner) screen("CURRENCY_FRAGMENT").findViewById(R.id.fieldType)).setSelection(1);
        // Saving during an edit updates the same item: there is still one, now 24 Months, with its
        // issue date kept.
        saveCurrency();
        List<CurrencyItem> items = DBManager.getCurrencyItems();
        assertEquals(1, items.size());
        assertEquals(24, items.get(0).getGoodFor());
        assertEquals("Months", items.get(0).getGoodForType());
        assertEquals(item.getIssueDate(), items.get(0).getIssueDate());

        longClick(currencyList(), 0);
        dialog().findViewById(R.id.rename_field).performClick();
        idle();
        // Picks 2 January, then opens the picker again and cancels it; the stored date shows that
        // cancelling does not undo the earlier pick.
        pickIssueDate(2025, 0, 2);
        screen("CURRENCY_FRAGMENT").findViewById(R.id.dateButton).performClick();
        idle();
        ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("datePicker")).getDialog().cancel();
        idle();
        saveCurrency();
        assertEquals(new DateTime(2025, 1, 2, 0, 0).getMillis(), DBManager.getCurrencyItems().get(0).getIssueDate());

        screen("CURRENCY_FRAGMENT").findViewById(R.id.help).performClick();
        idle();
        assertEquals(home.getString(R.string.currency_screen_details), shadowOf(dialog()).getMessage());

        // Deleting asks for confirmation, then removes the item from the database and from the
        // list.
        longClick(currencyList(), 0);
        dialog().findViewById(R.id.delete_field).performClick();
        idle();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, DBManager.getCurrencyItems().size());
        assertEquals(0, currencyList().getAdapter().getCount());
    }

    @Test
    public void currencyTimeLeftTurnsAmberThenRed() {
        start();
        DateTime today = new DateTime().withTimeAtStartOfDay();
        DBManager.addCurrencyItemToDatabase(-1, "Flight review", today.getMillis(), 25, "Days");
        DBManager.addCurrencyItemToDatabase(-1, "Night", today.getMillis(), 10, "Days");
        // Issued seven months ago and good for six months, so this item is already past.
        DBManager.addCurrencyItemToDatabase(-1, "IPC", today.minusMonths(7).getMillis(), 6, "Months");
        DBManager.addCurrencyItemToDatabase(-1, "Today", new DateTime().getMillis(), 0, "Days");
        // Drawer position 7 opens the currency list.
        drawer(7);
        int[] colours = new int[4];
        String[] left = new String[4];
        // Rows are read in the order the items were added.
        for (int i = 0; i < 4; i++) {
            TextView goodFor = currencyList().getAdapter().getView(i, null, currencyList()).findViewById(R.id.good_for);
            colours[i] = goodFor.getCurrentTextColor();
            left[i] = goodFor.getText().toString();
        }
        // With 25 days left the text is amber, while 10 days is already red, so the switch from
        // amber to red lies between the two.
        assertEquals(Color.parseColor("#ffb400"), colours[0]);
        assertEquals("3 weeks 3 days", left[0].trim());
        assertEquals(Color.RED, colours[1]);
        assertEquals(Color.RED, colours[2]);
        // An expired item shows a negative time left.
        assertTrue(left[2], left[2].startsWith("-1 month"));
        // An item good for zero days asks to be done now.
        assertEquals("Do it now!", left[3]);
    }

    @Test
    public void settingsChangeTheFormatsEveryScreenShows() {
        start();
        long a = AircraftTest.addAircraft("A");
        AircraftTest.addLog(a, 1000, 90, 90, 0, 90, 0, 1);
        // Drawer position 8 opens settings; spinner position 1 picks the hours-and-minutes time
        // format.
        drawer(8);
        View v = screen("SETTINGS");
        ((Spinner) v.findViewById(R.id.timeFormat)).setSelection(1);
        ((Spinner) v.findViewById(R.id.dateFormat)).setSelection(1);
        idle();
        // Changing a spinner saves the setting at once, with no save button.
        assertEquals("HH:hh", PreferenceManager.getDefaultSharedPreferences(home).getString("timeFormat", ""));
        // The entry format help is visible after the change.
        assertEquals(View.VISIBLE, v.findViewById(R.id.entry_format_help).getVisibility());
        home.onBackPressed();
        idle();
        ListView list = home.findViewById(android.R.id.list);
        // Back on home, the aircraft's 90 minutes now read 1:30.
        assertEquals("Total Time: 1:30", AircraftTest.text(list.getAdapter().getView(1, null, list), R.id.first_row_right));
        // Position 3 opens the aircraft's log list, where row 2 shows its log date in the new date
        // format.
        click(list, 3);
        ListView logs = home.getSupportFragmentManager().findFragmentByTag("AIRCRAFT_SELECTED").getView().findViewById(android.R.id.list);
        assertEquals("7/3/2024", rows(logs).get(2));
    }

    @Test
    public void fixTimeZonesFillsMissingDisplayDates() {
        start();
        long a = AircraftTest.addAircraft("A");
        // A log stored with local millis late at night and zeros for its display date; the fix
        // must take 20 August from local time, since at 23:30 the UTC day can differ.
        long local = new DateTime(2023, 8, 20, 23, 30).getMillis();
        DBManager.addLogEntry(-1, a, local, 60, 0, 0, 0, 0, 1, 0, 0, 0, 0, "", "", "", "", "", "", 0, 0, 0);
        menu(R.id.menu_settings);
        Button fix = screen("SETTINGS").findViewById(R.id.fixTimezones);
        fix.performClick();
        idle();
        assertEquals("Time zone fix complete!", ShadowToast.getTextOfLatestToast());
        assertEquals("Fix Complete", fix.getText().toString());
        LogEntry e = DBManager.getAllLogsForAircraft(a, -1, -1, null, null).get(0);
        assertEquals(Arrays.asList(2023, 8, 20), Arrays.asList(e.getYear(), e.getMonth(), e.getDay()));
        // After the fix, the stored millis read in UTC fall on the same day.
        DateTime stored = new DateTime(e.getDate(), DateTimeZone.UTC);
        assertEquals(Arrays.asList(2023, 8, 20), Arrays.asList(stored.getYear(), stored.getMonthOfYear(), stored.getDayOfMonth()));
    }

    @Test
    public void aboutShowsTheVersionAndLinks() {
        start();
        // Drawer position 9 opens the about screen.
        drawer(9);
        View v = screen("ABOUT");
        assertEquals("Version 1.13.2", AircraftTest.text(v, R.id.app_version));
        assertTrue(AircraftTest.text(v, R.id.online_guide).contains("Online User Guide"));
        assertTrue(AircraftTest.text(v, R.id.supportEmail).contains("support@"));
        assertTrue(AircraftTest.text(v, R.id.website).startsWith("Visit "));
    }
}
