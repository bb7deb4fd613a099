/*
 * Tests linking Dropbox and backing up and restoring the database from the Backup / Restore
 * screen. A local DropboxServer is started and external storage is reported mounted before each
 * test. link runs the real sign-in path: the app starts AuthActivity, the activity is stopped
 * while DropboxSignIn gets a token, and the activity is resumed. Each test calls start before
 * link, and backup and restore both ask before acting.
 */
package com.caldelin.flightlog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.caldelin.flightlog.data.DBManager;
import com.caldelin.flightlog.stubs.DropboxServer;
import com.caldelin.flightlog.stubs.DropboxSignIn;
import com.dropbox.core.android.AuthActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Dropbox link, backup and restore, against the Dropbox stand-in. */
public class BackupTest extends AppTest {
    /**
     * The server path the upload is expected at; tests read it back byte for byte.
     */
    static final String BACKUP = "/FlightLog Backup/flightlog_data.db";
    DropboxServer dropbox;
    String token;

    @Before
    public void dropbox() throws Exception {
        dropbox = DropboxServer.start();
        // Restore fails when storage is reported removed, as a later test shows, so each test
        // starts mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    View screen() {
        return home.getSupportFragmentManager().findFragmentByTag("BACKUP_RESTORE").getView();
    }

    Button button(int id) {
        return screen().findViewById(id);
    }

    /** Opens Backup / Restore and links Dropbox, as a user does through its sign-in page. */
    void link() {
        // Drawer position 5 opens Backup / Restore.
        click((ListView) home.findViewById(R.id.left_drawer), 5);
        button(R.id.dropbox).performClick();
        Intent auth = shadowOf(home).getNextStartedActivity();
        // The link button must start AuthActivity, and that is checked before the intent is used.
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
        // The stop comes before sign-in and the resume after it, so the token becomes available
        // only while the activity is in the background, as on a device.
        homeController.pause().stop();
        token = DropboxSignIn.signIn(auth, dropbox);
        homeController.restart().resume();
        idle();
    }

    void confirm(int id) {
        button(id).performClick();
        idle();
        // Every backup and restore asks first; confirm presses the button and then accepts.
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void linkingStoresTheTokenAndEnablesBackupAndRestore() {
        start();
        click((ListView) home.findViewById(R.id.left_drawer), 5);
        assertEquals("Link with Dropbox", button(R.id.dropbox).getText().toString());
        // Backup and restore stay disabled until an account is linked.
        assertFalse(button(R.id.backup).isEnabled());
        assertFalse(button(R.id.restore).isEnabled());
        home.onBackPressed();
        idle();
        link();
        assertEquals("Dropbox Linked", button(R.id.dropbox).getText().toString());
        assertTrue(button(R.id.backup).isEnabled());
        assertTrue(button(R.id.restore).isEnabled());
        // The token is kept under access-token in the dropbox_prefs preferences.
        assertEquals(token, home.getSharedPreferences("dropbox_prefs", 0).getString("access-token", null));

        home.onBackPressed();
        idle();
        // The screen is opened and left while its load task is held, then the task is let finish;
        // reopening must still show Linked.
        List<Runnable> held = holdTasks();
        click((ListView) home.findViewById(R.id.left_drawer), 5);
        home.onBackPressed();
        idle();
        runHeld(held);
        click((ListView) home.findViewById(R.id.left_drawer), 5);
        assertEquals("Dropbox Linked", button(R.id.dropbox).getText().toString());
    }

    @Test
    public void backupUploadsTheDatabaseOnlyWhenConfirmed() throws Exception {
        start();
        AircraftTest.addAircraft("N1");
        link();
        button(R.id.backup).performClick();
        idle();
        answer(DialogInterface.BUTTON_NEGATIVE);
        // Declining leaves nothing on the server.
        assertNull(dropbox.file(BACKUP));
        confirm(R.id.backup);
        assertEquals("Database uploaded successfully!", ShadowToast.getTextOfLatestToast());
        // The uploaded file must match the local database file exactly.
        assertArrayEquals(Files.readAllBytes(home.getDatabasePath(DBManager.DB_NAME).toPath()), dropbox.file(BACKUP));
    }

    @Test
    public void restoreBringsBackTheBackupOnEveryScreen() {
        start();
        AircraftTest.addAircraft("Kept");
        DBManager.addCurrencyItemToDatabase(-1, "Medical", 0, 1, "Years");
        link();
        confirm(R.id.backup);
        AircraftTest.addAircraft("Added later");
        DBManager.addCurrencyItemToDatabase(-1, "Added later", 0, 1, "Years");
        home.onBackPressed();
        idle();
        // Drawer position 7 opens the currency list, which holds two items before the restore.
        click((ListView) home.findViewById(R.id.left_drawer), 7);
        ListView currency = home.getSupportFragmentManager().findFragmentByTag("CURRENCY_FRAGMENT").getView().findViewById(R.id.aircraft_logs);
        assertEquals(2, currency.getAdapter().getCount());
        click((ListView) home.findViewById(R.id.left_drawer), 5);
        confirm(R.id.restore);
        assertEquals("Database downloaded successfully!", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Kept"), AircraftTest.names());
        // The same list view, held from before the restore, now shows one item, so a restore also
        // refreshes screens that are already open.
        assertEquals(1, currency.getAdapter().getCount());
        // The home list behind the backup screen shows only the restored aircraft.
        assertEquals(Arrays.asList("New Aircraft", "Totals", "All Logs", "Kept"), rows((ListView) home.findViewById(android.R.id.list)));

        AircraftTest.addAircraft("Later");
        // With storage removed the restore fails, and the aircraft added since the backup stays.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        confirm(R.id.restore);
        assertEquals("An error occurred downloading database.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Kept", "Later"), AircraftTest.names());
    }

    @Test
    public void failedCallsShowTheirErrorAndKeepTheDatabase() {
        start();
        AircraftTest.addAircraft("N1");
        link();
        // No backup has been uploaded yet, so the restore fails and N1 remains.
        confirm(R.id.restore);
        assertEquals("An error occurred downloading database.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("N1"), AircraftTest.names());
        // Revoking the token makes the next upload fail with its own message.
        dropbox.revoke(token);
        confirm(R.id.backup);
        assertEquals("An error occurred uploading database.", ShadowToast.getTextOfLatestToast());
    }
}
