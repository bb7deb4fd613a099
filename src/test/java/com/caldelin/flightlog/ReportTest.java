/*
 * Drives report creation end to end: it seeds a logbook through TotalsTest, then presses a totals
 * screen's report button or a button in the Email Report dialog. It follows the ACTION_SEND intent
 * the activity starts and reads the shared file back through its content URI. The storage
 * permission prompt is answered by hand, and the cache folder FlightLog/tmp is listed to count the
 * report files. A third test calls the HTML and CSV generators directly and checks rows cell by
 * cell, the totals row, custom-field cells and the required-field filter.
 */
package com.caldelin.flightlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.ListView;

import com.caldelin.flightlog.data.BackupRestore.CSVReportGenerator;
import com.caldelin.flightlog.data.DBManager;
import com.caldelin.flightlog.data.EmailReportGenerator;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/** The HTML and CSV reports: made on a totals screen or from Email Report, and shared. */
public class ReportTest extends AppTest {

    /** The shared file's content, read back through its content URI. */
    String shared(String type) throws Exception {
        // Takes the next started activity off the shadow's queue, so each call consumes one share;
        // a second call with no new share gets null and fails.
        Intent send = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        // The stream must be a content URI; reading it back through the resolver checks that the
        // provider serves the bytes the app wrote.
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        try (InputStream in = home.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Folder under the app's cache directory where report files are written; tests list it to
     * count them.
     */
    static File tmp() {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "FlightLog/tmp");
    }

    @Test
    public void createReportOnATotalsScreenSharesTheHtmlReport() throws Exception {
        start();
        TotalsTest data = new TotalsTest();
        data.logbook();
        // Position 1 of the home list opens the fragment tagged OVERALL_TOTALS.
        click((ListView) home.findViewById(android.R.id.list), 1);
        home.getSupportFragmentManager().findFragmentByTag("OVERALL_TOTALS").getView().findViewById(R.id.create_report).performClick();
        // Report creation posts work to the looper, so the looper must be drained before the share
        // intent exists.
        idle();
        String html = shared("text/html");
        assertTrue(html.startsWith("<!DOCTYPE html>"));
        // Row of the second Cessna log, built from its 1, 2, 2024 date arguments and registration
        // N1.
        assertTrue(html.contains("<td>1/2/2024</td><td>N1</td>"));
        // Exactly one file is left in the temporary folder, and it holds the very text that was
        // shared.
        File[] files = tmp().listFiles();
        assertEquals(1, files.length);
        assertEquals(html, new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Drawer position 6 opens Email Report; its dialog reuses the id delete_field for the HTML
     * button and rename_field for the CSV button.
     */
    void emailReport(boolean html) {
        click((ListView) home.findViewById(R.id.left_drawer), 6);
        dialog().findViewById(html ? R.id.delete_field : R.id.rename_field).performClick();
        idle();
    }

    /** The user's answer to the storage permission the app asked for. */
    void answerPermission(boolean grant) {
        // The first requested permission must be storage write; the next line discards the
        // activity queued next, so later share checks see only the share.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(home).getNextStartedActivity();
        // Granting through the application shadow makes later permission checks pass, so later
        // reports run without a prompt.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is delivered with the request code taken from the last request, as the system
        // would deliver it.
        home.onRequestPermissionsResult(shadowOf(home).getLastRequestedPermission().requestCode, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        idle();
    }

    @Test
    public void emailReportAsksForStorageThenSharesHtmlOrCsv() throws Exception {
        start();
        new TotalsTest().logbook();
        emailReport(true);
        answerPermission(false);
        // After a denial the progress dialog must be closed and nothing shared.
        assertTrue(!((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());
        assertNull(shadowOf(home).getNextStartedActivity());

        emailReport(true);
        answerPermission(true);
        assertTrue(shared("text/html").contains("Log Entries"));
        // The permission is already granted, so Email Report opened from the menu goes straight to
        // its dialog with no new prompt.
        menu(R.id.menu_email_report);
        dialog().findViewById(R.id.rename_field).performClick();
        idle();
        // The CSV content is recognised by its quoted header line.
        assertTrue(shared("text/html").startsWith("\"Date\",\"Registration\",\"Total Time\","));
        // Each of the two shared reports leaves its own file in the temporary folder.
        assertEquals(2, tmp().listFiles().length);
    }

    @Test
    public void reportsHoldARowPerLogTotalsAndCustomFieldCells() {
        start();
        TotalsTest data = new TotalsTest();
        data.logbook();
        android.content.Context c = RuntimeEnvironment.getApplication();
        // Dates of -1 and null lists leave the report unfiltered, so all three logbook entries
        // appear.
        String html = EmailReportGenerator.getEmailReportInHtml(c, -1, -1, null, null, null, null);
        // Custom fields follow the built-in columns in their position order.
        assertTrue(html.contains("<td>Tach</td><td>Approaches</td><td>Remarks</td>"));
        // First log: 90 minutes shows as 1.5, a Tach value of 60 minutes as 1, two approaches, and
        // an empty Remarks cell because no value was stored for it.
        assertTrue(html.contains("<td>1/1/2024</td><td>N1</td><td>1.5</td><td>2</td><td>1.5</td><td>0</td><td>0</td><td>0</td><td>1.5</td><td>0</td><td>0</td><td>1</td><td>2</td><td></td><td>A</td><td>B</td><td>x</td>"));
        // Totals row: 180 minutes shows as 3, and landings of 2 + 1 + 1 as 4.
        assertTrue(html.contains("<tr bgcolor=#BBBBEE><td></td><td></td><td>3</td><td>4</td>"));
        // Tach totals 60 + 30 minutes = 1.5 and approaches 2 + 1 + 3 = 6; the text field gets an
        // empty total cell.
        assertTrue(html.contains("<td>1.5</td><td>6</td><td></td><td></td><td></td><td></td></tr>"));
        // Per-type totals: the two Cessna logs, 90 + 60 minutes = 2.5, count as Airplane, and the
        // 30-minute Robinson log as Rotorcraft.
        assertTrue(html.contains("<td>Airplane</td><td>2.5</td><td>Rotorcraft</td><td>0.5</td>"));

        // Requiring night time keeps only the second Cessna log, whose Tach of 30 minutes and
        // single approach make up the totals row checked below.
        String night = EmailReportGenerator.getEmailReportInHtml(c, -1, -1, Collections.singletonList(DBManager.COL_LOG_NIGHT_TIME),
                Arrays.asList("Night Time"), null, null);
        // The display name of each required field is listed in the report header, followed by a
        // separator.
        assertTrue(night.contains("Required Log Fields:<br>Night Time, "));
        assertTrue(night.contains("<td>0.5</td><td>1</td><td></td><td></td><td></td><td></td></tr>"));

        String csv = CSVReportGenerator.getEmailReportInCSV(c, -1, -1, null, null, null, null);
        // Rows end in CRLF; a header plus three logs gives four lines.
        String[] lines = csv.split("\r\n");
        assertEquals(4, lines.length);
        assertEquals("\"Date\",\"Registration\",\"Total Time\",\"Landings\",\"Day Time\",\"Night Time\",\"Simulated Inst.\",\"Actual Inst.\",\"PIC\",\"Dual\",\"Cross Country\",\"Tach\",\"Approaches\",\"Remarks\",\"From\",\"To\",\"Note\",", lines[0]);
        // The first data row is the Robinson log, the latest date. Only the Note text is quoted,
        // and every line ends with a comma.
        assertEquals("1/3/2024,N2,0.5,1,0.5,0,0,0,0.5,0,0,0,3,,C,D,\"z\",", lines[1]);
    }
}
