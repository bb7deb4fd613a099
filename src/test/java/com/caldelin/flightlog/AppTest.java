/*
 * Base class for every app test. The @Before method clears static state and makes background tasks
 * run inline. start builds HomeActivity, and each helper acts on the current screen and then
 * drains the main looper, so assertions see the settled UI. Subclasses call start before touching
 * home or homeController, and pick and answer act on whichever AlertDialog opened last.
 */
package com.caldelin.flightlog;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.caldelin.flightlog.data.BackupRestore.DropboxClientFactory;
import com.caldelin.flightlog.data.DBManager;
import com.caldelin.flightlog.data.SettingsManager;
import com.caldelin.flightlog.fragments.FontLoader;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.v2.DbxClientV2;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app from HomeActivity. The app keeps its database and settings in static fields, which
 * outlive one test's application (as do the file provider's roots, the Dropbox client and the
 * sign-in result), so each test starts them afresh. Background tasks run inline.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected HomeActivity home;
    protected org.robolectric.android.controller.ActivityController<HomeActivity> homeController;

    @Before
    public void freshApp() throws Exception {
        DBManager.cleanup();
        // Clears every static field whose type is the class itself or a Dropbox client, which
        // resets the singletons without naming them; other static fields keep their values.
        for (Class<?> c : new Class<?>[]{SettingsManager.class, FontLoader.class, DropboxClientFactory.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c || f.getType() == DbxClientV2.class) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // Empties FileProvider's private static sCache map by reflection, so path roots are read
        // again for this test's application.
        Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        AuthActivity.result = null;
        // Runnable::run makes each AsyncTask body execute at once on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    protected HomeActivity start() {
        // setup drives the activity through create, start and resume.
        homeController = Robolectric.buildActivity(HomeActivity.class).setup();
        home = homeController.get();
        idle();
        return home;
    }

    protected static void idle() {
        // Runs every task queued on the paused main looper, including posted UI updates and
        // AsyncTask results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Holds background tasks back, as a slow device does, until runHeld. */
    protected static List<Runnable> holdTasks() {
        List<Runnable> held = new ArrayList<>();
        // Tasks are collected instead of run, and they never execute unless the list reaches
        // runHeld.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    protected static void runHeld(List<Runnable> held) {
        // Inline running is restored first, so any task started by a held one also runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (Runnable task : held) task.run();
        idle();
    }

    /** Selects an item of the options menu. */
    protected void menu(int id) {
        // Builds a standalone menu and fills it through the activity's own callback, so no toolbar
        // is needed.
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        home.onOptionsItemSelected(menu.findItem(id));
        idle();
    }

    /** The rows' texts: each row's first TextView, or its string. */
    protected static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            View row = a.getView(i, null, list);
            android.widget.TextView name = row.findViewById(R.id.name);
            // A row without an R.id.name view falls back to the row itself when it is a TextView;
            // any other layout throws a NullPointerException on the next line.
            if (name == null && row instanceof android.widget.TextView) name = (android.widget.TextView) row;
            out.add(name.getText().toString());
        }
        return out;
    }

    protected static void click(ListView list, int position) {
        // The position is also passed as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    protected static void longClick(ListView list, int position) {
        // Calls the listener directly with a null view, so listeners used here must not need the
        // row view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        idle();
    }

    protected static AlertDialog dialog() {
        // Only the most recently shown AlertDialog is reachable.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Picks an item of the latest list dialog. */
    protected static void pick(int item) {
        shadowOf(dialog()).clickOnItem(item);
        idle();
    }

    protected static void answer(int button) {
        dialog().getButton(button).performClick();
        idle();
    }
}
