/*
 * Runs the flight log's main screen: a navigation drawer, an options menu and one or two fragment
 * panes whose screens are stacked on the support FragmentManager back stack. Drawer taps,
 * options-menu items and callbacks from the menu and query fragments all lead to the *Selected
 * methods. Each of those either pops back to a fragment it finds by tag or adds a new one to the
 * left pane, or to the right pane when the layout has one. Every added fragment uses one string as
 * both its tag and its back-stack name, and onBackStackChanged reads that tag and the fragment's
 * title to set the action bar title and the checked drawer row. Reports go from an options dialog
 * through a storage permission check to a background task that writes an HTML or CSV file and then
 * shares it through a FileProvider URI.
 */
package com.caldelin.flightlog;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.caldelin.flightlog.data.BackupRestore.CSVReportGenerator;
import com.caldelin.flightlog.data.DBManager;
import com.caldelin.flightlog.data.EmailReportGenerator;
import com.caldelin.flightlog.data.FlightLogApplication;
import com.caldelin.flightlog.fragments.AboutFragment;
import com.caldelin.flightlog.fragments.AddAircraftFragmentDialog;
import com.caldelin.flightlog.fragments.AddLogEntryFragmentDialog;
import com.caldelin.flightlog.fragments.AircraftLogsFragment;
import com.caldelin.flightlog.fragments.BackupRestoreFragment;
import com.caldelin.flightlog.fragments.BaseFragment;
import com.caldelin.flightlog.fragments.BaseListFragment;
import com.caldelin.flightlog.fragments.CurrencyFragment;
import com.caldelin.flightlog.fragments.CustomFieldsFragment;
import com.caldelin.flightlog.fragments.HomeMenuFragment;
import com.caldelin.flightlog.fragments.HomeMenuSelectionListener;
import com.caldelin.flightlog.fragments.OverallTotalsFragment;
import com.caldelin.flightlog.fragments.QueryBuilderFragment;
import com.caldelin.flightlog.fragments.QueryBuilderListener;
import com.caldelin.flightlog.fragments.SettingsFragment;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * Implements the selection and query listener interfaces so fragments can call back here; the
 * activity alone decides which pane a screen goes to, using isMultiPaneLayout.
 */
public class HomeActivity extends FragmentActivity implements HomeMenuSelectionListener, QueryBuilderListener, FragmentManager.OnBackStackChangedListener {

    /**
     * Drawer labels from R.array.nav_drawer_items. selectItem acts on the label at a position, and
     * positions 0 to 9 are also hard-coded in onOptionsItemSelected and onBackStackChanged, so the
     * array's order and length (at least ten entries) must stay in step with those numbers.
     */
    private String[] menuItemNames;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Shared by the report buttons, onRequestPermissionsResult and both report tasks. It is
     * created before the permission check, then dismissed either on denial or after the task
     * finishes, and the tasks set it back to null.
     */
    ProgressDialog progressDialog = null;

    /**
     * The report picker dialog; kept in a field so that the button listeners, created before the
     * dialog is built, can dismiss it when clicked.
     */
    AlertDialog fieldOptions = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.home_layout);

        // The menu fragment is declared in the layout's left pane, so it exists once
        // setContentView returns; registering this activity routes its selections to the *Selected
        // methods below.
        HomeMenuFragment menuFragment = (HomeMenuFragment) getSupportFragmentManager().findFragmentById(R.id.home_screen_left);
        menuFragment.registerHomeMenuSelectionListener(this);


        menuItemNames = getResources().getStringArray(R.array.nav_drawer_items);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        // Set the adapter for the list view
        mDrawerList.setAdapter(new ArrayAdapter<String>(this,
                R.layout.drawer_list_item,menuItemNames));

        // A drawer tap passes its position to selectItem, the same path used by the options menu.
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // Opening or closing the drawer invalidates the options menu, so the framework calls
        // onPrepareOptionsMenu again.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, mDrawerLayout, R.drawable.ic_drawer, R.string.app_name, R.string.app_name){

            @Override
            public void onDrawerClosed(View drawerView) {
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
            }
        };
        mDrawerToggle = toggle;

        // The toggle listens to the drawer so it can follow its slide state. The two action bar
        // calls make a tap on the app icon reach mDrawerToggle in onOptionsItemSelected.
        mDrawerLayout.setDrawerListener(toggle);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        // Starts with row 0 checked; onBackStackChanged also falls back to row 0 when no tagged
        // screen is on top.
        hightlightDrawerItem(0);

    }

    /**
     * The layout has two panes only when a fragment sits in home_screen_right; every screen method
     * uses this to choose between the left and right container.
     */
    private boolean isMultiPaneLayout() {
        return (getSupportFragmentManager().findFragmentById(R.id.home_screen_right) != null);

    }

    @Override
    public void onBackPressed() {
        String message = getString(R.string.confirm_quit);
        // An empty back stack means the starting screen is showing, so Back asks before finishing.
        // Otherwise Back undoes one entry; in the multi-pane query builder that one entry removes
        // both fragments added together.
        if(getSupportFragmentManager().getBackStackEntryCount()==0)
        {
            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int id) {
                    dialog.cancel();
                    finish();
                }
            };
            DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int id) {

                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Not cancelable, so only Yes or No closes it. No has an empty listener, so its click
            // only dismisses the dialog.
            builder.setCancelable(false);
            builder.setMessage(message).setPositiveButton("Yes", positiveListener).setNegativeButton("No", negativeListener).show();
        }
        else
            getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The back-stack listener is attached only while the activity is resumed and is removed in
        // onPause. Each resume therefore adds it exactly once, and title and drawer updates pause
        // with the activity.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        getSupportFragmentManager().removeOnBackStackChangedListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        getMenuInflater().inflate(R.menu.home_layout, menu);

        return true;
    }

    /**
     * Shown as a dialog fragment without a back-stack entry, so onBackStackChanged does not run
     * for it.
     */
    private void switchToAddAircraftScreen() {
        AddAircraftFragmentDialog dialog = new AddAircraftFragmentDialog();
        dialog.show(getSupportFragmentManager(), "Add Aircraft");
    }





    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // Items are matched by title text against string resources and sent through selectItem
        // with fixed positions. This checks the drawer row and closes the drawer just as a tap
        // would. selectItem then acts on the label stored at that position: Settings gives
        // selectItem(8), which opens settings only if menuItemNames[8] is the settings label.
        if (item.getTitle().equals(getResources().getString(R.string.menu_about))) {
            selectItem(9);
        } else if (item.getTitle().equals(getResources().getString(R.string.menu_settings))) {
            selectItem(8);

        } else if (item.getTitle().equals(getResources().getString(R.string.menu_custom_fields))) {
            selectItem(4);

        } else if (item.getTitle().equals(getResources().getString(R.string.menu_currency))) {
            selectItem(7);


        } else if (item.getTitle().equals(getResources().getString(R.string.menu_query_builder))) {
            selectItem(3);


        } else if (item.getTitle().equals(getResources().getString(R.string.menu_backup_restore))) {
            selectItem(5);

        } else if (item.getTitle().equals(getResources().getString(R.string.menu_email_report))) {
            selectItem(6);

        }

        // Even a matched item falls through to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void aircraftSelected(long aircraftId) {
        if (isMultiPaneLayout()) {
            final Fragment previousFragment = getSupportFragmentManager().findFragmentByTag("AIRCRAFT_SELECTED");
            Bundle args = new Bundle();
            args.putLong("AIRCRAFT_ID", aircraftId);


            // If an AIRCRAFT_SELECTED logs fragment exists, popping to its entry with flag 0 keeps
            // that entry and discards every screen pushed above it. The same fragment is then
            // reloaded with the new id instead of a second copy being stacked.
            if (previousFragment != null && previousFragment instanceof AircraftLogsFragment) {
                getSupportFragmentManager().popBackStackImmediate("AIRCRAFT_SELECTED", 0);

                AircraftLogsFragment logsFragment = (AircraftLogsFragment) previousFragment;
                logsFragment.loadValues(args);
                if (aircraftId > 0) {
                    logsFragment.title = "Logs for " + DBManager.getAircraftForId(aircraftId).getPrimaryText();
                } else {
                    logsFragment.title = getString(R.string.app_name) + " - All Logs";
                }

                // The pop runs before the new title is assigned, so the refreshed title is pushed
                // to the action bar here.
                getActionBar().setTitle(logsFragment.title);

            } else {
                AircraftLogsFragment logsFragment = new AircraftLogsFragment();
                logsFragment.setArguments(args);
                if (aircraftId > 0) {
                    logsFragment.title = "Logs for " + DBManager.getAircraftForId(aircraftId).getPrimaryText();
                } else
                    logsFragment.title = getString(R.string.app_name) + " - All Logs";

                // No reusable fragment exists, so a new one goes onto the right pane, with its tag
                // also serving as its back-stack name.
                swapFragmentOnRight(logsFragment, "AIRCRAFT_SELECTED");
            }
        } else {
            // The single-pane branch repeats the same steps on the left pane, so Back returns to
            // whatever screen was there before.
            final Fragment previousFragment = getSupportFragmentManager().findFragmentByTag("AIRCRAFT_SELECTED");
            Bundle args = new Bundle();
            args.putLong("AIRCRAFT_ID", aircraftId);


            if (previousFragment != null && previousFragment instanceof AircraftLogsFragment) {
                getSupportFragmentManager().popBackStackImmediate("AIRCRAFT_SELECTED", 0);

                AircraftLogsFragment logsFragment = (AircraftLogsFragment) previousFragment;
                logsFragment.loadValues(args);
                if (aircraftId > 0) {
                    logsFragment.title = "Logs for " + DBManager.getAircraftForId(aircraftId).getPrimaryText();
                } else {
                    logsFragment.title = getString(R.string.app_name) + " - All Logs";
                }

                getActionBar().setTitle(logsFragment.title);

            } else {

                AircraftLogsFragment logsFragment = new AircraftLogsFragment();
                logsFragment.setArguments(args);
                if (aircraftId > 0) {
                    logsFragment.title = "Logs for " + DBManager.getAircraftForId(aircraftId).getPrimaryText();
                } else {
                    logsFragment.title = getString(R.string.app_name) + " - All Logs";
                }
                swapFragmentOnLeft(logsFragment, "AIRCRAFT_SELECTED");
            }
        }
    }

    @Override
    public void overallTotalsSelected() {
        if (isMultiPaneLayout()) {
            // Follows the same pop-or-add pattern keyed by OVERALL_TOTALS. The BaseFragment cast
            // relies on every fragment carrying this tag being a BaseFragment, which holds for the
            // OverallTotalsFragment instances added here and in queryInitiated.
            final Fragment previousFragment = getSupportFragmentManager().findFragmentByTag("OVERALL_TOTALS");
            if (previousFragment != null) {
                getSupportFragmentManager().popBackStackImmediate("OVERALL_TOTALS", 0);
                getActionBar().setTitle(((BaseFragment) previousFragment).title);
            } else {
                BaseFragment overallTotalsFragment = new OverallTotalsFragment();
                overallTotalsFragment.title = getString(R.string.app_name) + " - Overall Totals";
                swapFragmentOnRight(overallTotalsFragment, "OVERALL_TOTALS");
            }
        } else {
            final Fragment previousFragment = getSupportFragmentManager().findFragmentByTag("OVERALL_TOTALS");
            if (previousFragment != null) {
                getSupportFragmentManager().popBackStackImmediate("OVERALL_TOTALS", 0);
                getActionBar().setTitle(((BaseFragment) previousFragment).title);
            } else {
                BaseFragment overallTotalsFragment = new OverallTotalsFragment();
                // Single-pane titles leave out the app-name prefix that the two-pane branch adds.
                overallTotalsFragment.title = "Overall Totals";
                swapFragmentOnLeft(overallTotalsFragment, "OVERALL_TOTALS");
            }
        }

    }

    /**
     * Same pattern with the tag CURRENCY_FRAGMENT; in this file it is reached through selectItem.
     */
    public void currencyScreenSelected() {
        if (isMultiPaneLayout()) {
            final Fragment previousFragment = getSupportFragmentManager().findFragmentByTag("CURRENCY_FRAGMENT");
            if (previousFragment != null) {
                getSupportFragmentManager().popBackStackImmediate("CURRENCY_FRAGMENT", 0);
                getActionBar().setTitle(((BaseFragment) previousFragment).title);
            } else {
                CurrencyFragment fragment = new CurrencyFragment();
                fragment.title = getString(R.string.app_name) + " - " + getString(R.string.menu_currency);
                swapFragmentOnRight(fragment, "CURRENCY_FRAGMENT");
            }
        } else {
            final Fragment previousFragment = getSupportFragmentManager().findFragmentByTag("CURRENCY_FRAGMENT");
            if (previousFragment != null) {
                getSupportFragmentManager().popBackStackImmediate("CURRENCY_FRAGMENT", 0);
                getActionBar().setTitle(((BaseFragment) previousFragment).title);
            } else {
                CurrencyFragment fragment = new CurrencyFragment();
                fragment.title = getString(R.string.menu_currency);
                swapFragmentOnLeft(fragment, "CURRENCY_FRAGMENT");
            }
        }
    }

    @Override
    public void queryBuilderSelected() {

        // Both panes change in one transaction: a new QueryBuilderFragment goes into the left pane
        // tagged "left", and a totals fragment without arguments goes into the right pane tagged
        // QUERY_BUILDER. Both share one back-stack entry, so one Back removes the pair. No
        // existing entry is reused here, so each selection stacks another pair.
        if (isMultiPaneLayout()) {

            QueryBuilderFragment leftFragment = new QueryBuilderFragment();
            OverallTotalsFragment overallTotalsFragment = new OverallTotalsFragment();
            overallTotalsFragment.title=getString(R.string.app_name)+" - Query Builder";
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            ft.add(R.id.home_screen_left, leftFragment, "left");
            ft.add(R.id.home_screen_right, overallTotalsFragment, "QUERY_BUILDER");
            ft.addToBackStack("QUERY_BUILDER");
            ft.commit();
        } else {
            // A single pane holds only the builder, tagged QUERY_BUILDER; its results arrive later
            // through queryInitiated as a separate screen.
            final Fragment previousFragment = getSupportFragmentManager().findFragmentByTag("QUERY_BUILDER");
            if (previousFragment != null) {
                getSupportFragmentManager().popBackStackImmediate("QUERY_BUILDER", 0);
                getActionBar().setTitle(((BaseFragment) previousFragment).title);
            } else {
            QueryBuilderFragment leftFragment = new QueryBuilderFragment();
            leftFragment.title = "Query Builder";
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            ft.add(R.id.home_screen_left, leftFragment, "QUERY_BUILDER");
            ft.addToBackStack("QUERY_BUILDER");
            ft.commit();
            }
        }
    }

    @Override
    public void aboutScreenSelected() {
        // In two panes this clears the whole back stack and shows the app name, the same as
        // homeScreenSelected. Only the single-pane branch adds an AboutFragment tagged ABOUT.
        if (isMultiPaneLayout()) {
            getActionBar().setTitle(getString(R.string.app_name));
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            final Fragment previousFragment = getSupportFragmentManager().findFragmentByTag("ABOUT");
            if (previousFragment != null) {
                getSupportFragmentManager().popBackStackImmediate("ABOUT", 0);
                getActionBar().setTitle(((BaseFragment) previousFragment).title);
            } else {
                AboutFragment newFragment = new AboutFragment();
                newFragment.title = getString(R.string.app_name) + " - About";
                swapFragmentOnLeft(newFragment, "ABOUT");
            }
        }
    }

    @Override
    public void settingsScreenSelected() {
        // Pop-or-add with the tag SETTINGS; an existing settings screen is brought back to the top
        // rather than duplicated.
        if (isMultiPaneLayout()) {
            final Fragment previousFragment = getSupportFragmentManager().findFragmentByTag("SETTINGS");
            if (previousFragment != null) {
                getSupportFragmentManager().popBackStackImmediate("SETTINGS", 0);
                getActionBar().setTitle(((BaseFragment) previousFragment).title);
            } else {
                SettingsFragment settingsFragment = new SettingsFragment();
                settingsFragment.title = getString(R.string.app_name) + " - Settings";
                swapFragmentOnRight(settingsFragment, "SETTINGS");
            }
        } else {
            final Fragment previousFragment = getSupportFragmentManager().findFragmentByTag("SETTINGS");
            if (previousFragment != null) {
                getSupportFragmentManager().popBackStackImmediate("SETTINGS", 0);
                getActionBar().setTitle(((BaseFragment) previousFragment).title);
            } else {
                SettingsFragment settingsFragment = new SettingsFragment();
                settingsFragment.title = "Settings";
                swapFragmentOnLeft(settingsFragment, "SETTINGS");
            }
        }
    }

    @Override
    public void customFieldsScreenSelected() {
        // Pop-or-add with the tag CUSTOM_FIELDS, using the right pane when there is one.
        if (isMultiPaneLayout()) {
            final Fragment previousFragment = getSupportFragmentManager().findFragmentByTag("CUSTOM_FIELDS");
            if (previousFragment != null) {
                getSupportFragmentManager().popBackStackImmediate("CUSTOM_FIELDS", 0);
                getActionBar().setTitle(((BaseFragment) previousFragment).title);
            } else {
                CustomFieldsFragment fragment = new CustomFieldsFragment();
                fragment.title = getString(R.string.app_name) + " - Custom Fields";
                swapFragmentOnRight(fragment, "CUSTOM_FIELDS");
            }
        } else {
            final Fragment previousFragment = getSupportFragmentManager().findFragmentByTag("CUSTOM_FIELDS");
            if (previousFragment != null) {
                getSupportFragmentManager().popBackStackImmediate("CUSTOM_FIELDS", 0);
                getActionBar().setTitle(((BaseFragment) previousFragment).title);
            } else {
                CustomFieldsFragment fragment = new CustomFieldsFragment();
                fragment.title = "Custom Fields";
                swapFragmentOnLeft(fragment, "CUSTOM_FIELDS");
            }
        }
    }

    @Override
    public void backupRestoreScreenSelected() {
        // Pop-or-add with the tag BACKUP_RESTORE, using the right pane when there is one.
        if (isMultiPaneLayout()) {
            final Fragment previousFragment = getSupportFragmentManager().findFragmentByTag("BACKUP_RESTORE");
            if (previousFragment != null) {
                getSupportFragmentManager().popBackStackImmediate("BACKUP_RESTORE", 0);
                getActionBar().setTitle(((BaseFragment) previousFragment).title);
            } else {
                BackupRestoreFragment fragment = new BackupRestoreFragment();
                fragment.title = getString(R.string.app_name) + " - Backup / Restore";
                swapFragmentOnRight(fragment, "BACKUP_RESTORE");
            }
        } else {
            final Fragment previousFragment = getSupportFragmentManager().findFragmentByTag("BACKUP_RESTORE");
            if (previousFragment != null) {
                getSupportFragmentManager().popBackStackImmediate("BACKUP_RESTORE", 0);
                getActionBar().setTitle(((BaseFragment) previousFragment).title);
            } else {
                BackupRestoreFragment fragment = new BackupRestoreFragment();
                fragment.title = "Backup / Restore";
                swapFragmentOnLeft(fragment, "BACKUP_RESTORE");
            }
        }
    }

    @Override
    public void homeScreenSelected() {
        // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every back-stack entry,
        // which leaves the screen that onCreate set up. Both branches do the same thing.
        if (isMultiPaneLayout()) {
            getActionBar().setTitle(getString(R.string.app_name));
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            getActionBar().setTitle(getString(R.string.app_name));
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void addLogEntryScreenSelected(long aircraftId, long logentryId) {
        // Both ids go into the arguments under AIRCRAFT_ID and LOGENTRY_ID, and the dialog is
        // shown without a back-stack entry.
        DialogFragment addLogEntryDialog = new AddLogEntryFragmentDialog();
        Bundle args = new Bundle();
        args.putLong("AIRCRAFT_ID", aircraftId);
        args.putLong("LOGENTRY_ID", logentryId);
        addLogEntryDialog.setArguments(args);
        addLogEntryDialog.show(getSupportFragmentManager(), "Add Log");
    }

    @Override
    public void showLogs(Bundle args) {

        // In two panes this always stacks a new AircraftLogsFragment tagged SHOW_LOGS on the
        // right. Only the single-pane branch reuses an existing one, by popping to it and calling
        // loadValues with the new arguments.
        if (isMultiPaneLayout()) {

            BaseListFragment leftFragment = new AircraftLogsFragment();
            leftFragment.setArguments(args);
            leftFragment.title="Logs";
            swapFragmentOnRight(leftFragment, "SHOW_LOGS");
        } else {
            final Fragment previousFragment = getSupportFragmentManager().findFragmentByTag("SHOW_LOGS");
            if (previousFragment != null && previousFragment instanceof AircraftLogsFragment) {
                getSupportFragmentManager().popBackStackImmediate("SHOW_LOGS", 0);
                AircraftLogsFragment logsFragment = (AircraftLogsFragment) previousFragment;
                logsFragment.loadValues(args);
                logsFragment.title="Logs";
                getActionBar().setTitle(logsFragment.title);
            } else {
                BaseListFragment leftFragment = new AircraftLogsFragment();
                leftFragment.setArguments(args);
                leftFragment.title="Logs";
                swapFragmentOnLeft(leftFragment, "SHOW_LOGS");
            }
        }

    }

    /**
     * Left empty, so calls such as the one in selectItem do not change the title; the action bar
     * title is set directly from each fragment's title field instead.
     */
    @Override
    public void setTitle(CharSequence title) {
    }

    /**
     * Uses add, not replace, so the earlier fragment stays in the container under the new one. The
     * tag is also the back-stack name, which popBackStackImmediate(tag, 0) and onBackStackChanged
     * rely on. commit() is asynchronous, so the fragment cannot be found by tag until the
     * transaction runs.
     */
    private void swapFragmentOnLeft(Fragment fragment, String backStackTag) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        ft.add(R.id.home_screen_left, fragment, backStackTag);
        ft.addToBackStack(backStackTag);
        ft.commit();
    }

    /**
     * Same as swapFragmentOnLeft but targets home_screen_right, which exists only in the two-pane
     * layout.
     */
    private void swapFragmentOnRight(Fragment fragment, String backStackTag) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);

        ft.add(R.id.home_screen_right, fragment, backStackTag);
        ft.addToBackStack(backStackTag);
        ft.commit();


    }

    private boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /* The click listner for ListView in the navigation drawer */
    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            selectItem(position);
        }
    }

    @Override
    public void onBackStackChanged() {
        Fragment itemFragment = null;
        if (isMultiPaneLayout())
            itemFragment = getSupportFragmentManager().findFragmentById(R.id.home_screen_right);
        if (itemFragment == null)
            itemFragment = getSupportFragmentManager().findFragmentById(R.id.home_screen_left);

        // The title comes from the title field of either base class; any other fragment type
        // leaves the action bar title as it was.
        if (itemFragment instanceof BaseFragment) {
            getActionBar().setTitle(((BaseFragment) itemFragment).title);

        } else if (itemFragment instanceof BaseListFragment) {
            getActionBar().setTitle(((BaseListFragment) itemFragment).title);
        }

        // The tag selects the drawer row, using the same numbers that onOptionsItemSelected passes
        // to selectItem; a pop that leaves SettingsFragment on top checks row 8. After the
        // two-pane query builder, the right fragment's QUERY_BUILDER tag checks row 3. Single-pane
        // query results are tagged OVERALL_TOTALS and check row 1.
        if (itemFragment != null && itemFragment.getTag() != null) {
            if (itemFragment.getTag().equals("ABOUT")) {
                hightlightDrawerItem(9);
            } else if (itemFragment.getTag().equals("SETTINGS")) {
                hightlightDrawerItem(8);
            } else if (itemFragment.getTag().equals("CURRENCY_FRAGMENT")) {
                hightlightDrawerItem(7);
            } else if (itemFragment.getTag().equals("BACKUP_RESTORE")) {
                hightlightDrawerItem(5);
            } else if (itemFragment.getTag().equals("CUSTOM_FIELDS")) {
                hightlightDrawerItem(4);
            } else if (itemFragment.getTag().equals("QUERY_BUILDER")) {
                hightlightDrawerItem(3);
            } else if (itemFragment.getTag().equals("OVERALL_TOTALS")) {
                hightlightDrawerItem(1);
            } else if (itemFragment.getTag().equals("AIRCRAFT_SELECTED")) {
                hightlightDrawerItem(2);
            } else {
                hightlightDrawerItem(0);
            }
        } else {
            // A missing fragment or a missing tag falls back to row 0.
            hightlightDrawerItem(0);
        }
    }

    /**
     * Dispatches on the label at this position, not on the number, so the order of the branches
     * does not matter. A label that matches no resource still checks the row and closes the
     * drawer, and a position outside menuItemNames throws.
     */
    private void selectItem(int position) {

        String menuItem = menuItemNames[position];

        if (menuItem.equals(getResources().getString(R.string.menu_about))) {
            aboutScreenSelected();
        } else if (menuItem.equals(getResources().getString(R.string.menu_settings))) {
            settingsScreenSelected();
        } else if (menuItem.equals(getResources().getString(R.string.menu_add_aircraft))) {
            // Add Aircraft opens only a dialog, with no back-stack change, yet its row is still
            // checked below.
            switchToAddAircraftScreen();
        } else if (menuItem.equals(getResources().getString(R.string.menu_custom_fields))) {
            customFieldsScreenSelected();

        } else if (menuItem.equals(getResources().getString(R.string.menu_backup_restore))) {
            backupRestoreScreenSelected();

        } else if (menuItem.equals(getResources().getString(R.string.menu_email_report))) {
            emailReportStart();

        } else if (menuItem.equals(getResources().getString(R.string.menu_query_builder))) {
            queryBuilderSelected();

        } else if (menuItem.equals(getResources().getString(R.string.menu_home))) {
            homeScreenSelected();
        } else if (menuItem.equals(getResources().getString(R.string.menu_all_logs))) {
            // -1 stands for all aircraft, which gives the All Logs title in aircraftSelected.
            aircraftSelected(-1);
        } else if (menuItem.equals(getResources().getString(R.string.menu_totals))) {
            overallTotalsSelected();
        } else if (menuItem.equals(getResources().getString(R.string.menu_currency))) {
            currencyScreenSelected();
        }

        // Checked after dispatch. A pop done with popBackStackImmediate has already reported its
        // change by this point, while a commit() runs later, and onBackStackChanged then checks
        // the row for the new tag again.
        hightlightDrawerItem(position);
        setTitle(menuItemNames[position]);
        // close the drawer


        mDrawerLayout.closeDrawer(mDrawerList);
    }

    /**
     * Marks a drawer row as checked; callers pass the same indices used for menuItemNames.
     */
    private void hightlightDrawerItem(int position) {
        mDrawerList.setItemChecked(position, true);
    }


    /* Called whenever we call invalidateOptionsMenu() */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        mDrawerLayout.isDrawerOpen(mDrawerList);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle is given the new configuration so it can update its drawer indicator.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Reuses the field-options dialog layout as a two-choice report picker. The delete button
     * becomes HTML Report, the rename button becomes CSV Archive, and the up and down buttons are
     * hidden.
     */
    public void emailReportStart() {

        LayoutInflater inflater = (LayoutInflater) getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.field_options_dialog_layout,
                (ViewGroup) findViewById(R.id.delete_dialog_root));
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setView(dialogLayout);

        TextView title = (TextView) dialogLayout.findViewById(R.id.title);
        title.setText("Options");
        Button deleteButton = (Button) dialogLayout.findViewById(R.id.delete_field);
        deleteButton.setText("HTML Report");
        // Context.getDrawable(int) exists from API 21, so older devices get a plain blue
        // background instead.
        if (Build.VERSION.SDK_INT >= 21) {
            deleteButton.setBackground(getDrawable(R.drawable.blue_button));

        } else {
            deleteButton.setBackgroundColor(Color.BLUE);
        }

        Button renameButton = (Button) dialogLayout.findViewById(R.id.rename_field);
        renameButton.setText("CSV Archive");
        if (Build.VERSION.SDK_INT >= 21) {
            renameButton.setBackground(getDrawable(R.drawable.blue_button));

        } else {
            renameButton.setBackgroundColor(Color.BLUE);

        }

        // Each choice dismisses the picker and shows a non-cancelable progress dialog, which stays
        // until the report task ends or permission is denied. It then starts the permission check
        // with the report type: true for HTML, false for CSV.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fieldOptions.dismiss();
                progressDialog = new ProgressDialog(HomeActivity.this);
                progressDialog.setMessage("Generating HTML Report...");
                progressDialog.setCancelable(false);
                progressDialog.show();
                checkSelfPermission(true);

            }
        });

        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fieldOptions.dismiss();
                progressDialog = new ProgressDialog(HomeActivity.this);
                progressDialog.setMessage("Generating CSV Archive...");
                progressDialog.setCancelable(false);
                progressDialog.show();
                checkSelfPermission(false);

            }
        });
        View moveButton = dialogLayout.findViewById(R.id.field_down);
        moveButton.setVisibility(View.GONE);
        moveButton = dialogLayout.findViewById(R.id.field_up);
        moveButton.setVisibility(View.GONE);
        // Built after the listeners are attached; they read fieldOptions only when clicked, by
        // which time it is set.
        fieldOptions = builder.create();
        fieldOptions.show();


    }

    private void emailReportFinish(String fileName) {

        DateTime now = new DateTime();

        // The URI points to fileName in the cache directory plus
        // SettingsFragment.FLIGHTLOG_TMP_DIR, so the share carries the report only if the file was
        // written there.
        File tmpDir = new File(FlightLogApplication.getAppContext().getCacheDir().getAbsolutePath() + SettingsFragment.FLIGHTLOG_TMP_DIR);
        // FileProvider requires this authority to match a provider declared in the manifest;
        // otherwise getUriForFile throws IllegalArgumentException.
        Uri reportUri = FileProvider.getUriForFile(this, "com.caldelin.flightlog.data.BackupRestore.provider", new File(tmpDir, fileName));

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        // The subject holds the current date and time in the device's long date and time formats.
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "FlightLog Report generated " + DateFormat.getDateInstance(DateFormat.LONG).format(
                now.getMillis()) + " " + DateFormat.getTimeInstance(DateFormat.LONG).format(now.getMillis())
        );
        shareIntent.putExtra(Intent.EXTRA_TEXT,
                Html.fromHtml("Please open the attached report."));
        // The content URI goes in EXTRA_STREAM, so the receiving app gets the file as an
        // attachment rather than as a path.
        shareIntent.putExtra(Intent.EXTRA_STREAM, reportUri);
        shareIntent.setType("text/html");


        startActivity(shareIntent);
    }

    /**
     * Both branches pack the same six values into a Bundle for an OverallTotalsFragment, under the
     * keys START_DATE, END_DATE, REQUIRED_FIELDS and the display and aircraft-property lists.
     */
    @Override
    public void queryInitiated(long start, long end, ArrayList<String> reqCols, ArrayList<String> reqColsDisplay, ArrayList<String> aircraftFilters, ArrayList<String> aircraftFiltersDisplay) {
        if (isMultiPaneLayout()) {
            Bundle args = new Bundle();
            args.putLong("START_DATE", start);
            args.putLong("END_DATE", end);
            args.putStringArrayList("REQUIRED_FIELDS", reqCols);
            args.putStringArrayList("DISPLAY_REQUIRED_FIELDS", reqColsDisplay);
            args.putStringArrayList("REQUIRED_AIRCRAFT_PROPERTIES", aircraftFilters);
            args.putStringArrayList("DISPLAY_REQUIRED_AIRCRAFT_PROPERTIES", aircraftFiltersDisplay);

            // In two panes the results go to the QUERY_BUILDER-tagged totals fragment that
            // queryBuilderSelected added. Popping to it drops any screens above it, and loadValues
            // reuses it. If there is none, a new one goes to the right pane under the same tag.
            final Fragment previousFragment = getSupportFragmentManager().findFragmentByTag("QUERY_BUILDER");
            if (previousFragment != null && previousFragment instanceof OverallTotalsFragment) {
                getSupportFragmentManager().popBackStackImmediate("QUERY_BUILDER", 0);
                OverallTotalsFragment overallTotals = (OverallTotalsFragment) previousFragment;
                overallTotals.loadValues(args);

            } else {
                OverallTotalsFragment overallTotalsFragment = new OverallTotalsFragment();
                overallTotalsFragment.setArguments(args);
                swapFragmentOnRight(overallTotalsFragment, "QUERY_BUILDER");
            }
        } else {
            // In a single pane each result is pushed as a new screen over the builder, tagged
            // OVERALL_TOTALS, so Back returns to the builder and the drawer row follows the totals
            // tag.
            Fragment nextFragment = new OverallTotalsFragment();
            ((BaseFragment) nextFragment).title = "Query Results";
            Bundle args = new Bundle();
            args.putLong("START_DATE", start);
            args.putLong("END_DATE", end);
            args.putStringArrayList("REQUIRED_FIELDS", reqCols);
            args.putStringArrayList("DISPLAY_REQUIRED_FIELDS", reqColsDisplay);
            args.putStringArrayList("REQUIRED_AIRCRAFT_PROPERTIES", aircraftFilters);
            args.putStringArrayList("DISPLAY_REQUIRED_AIRCRAFT_PROPERTIES", aircraftFiltersDisplay);
            nextFragment.setArguments(args);
            swapFragmentOnLeft(nextFragment, "OVERALL_TOTALS");
        }

    }

    /**
     * Runs twice when permission is missing. First it requests WRITE_EXTERNAL_STORAGE with code
     * 111 for HTML or 666 for CSV. Once permission is granted, onRequestPermissionsResult calls
     * back here with the same flag, and the else branch starts the task.
     */
    private void checkSelfPermission(boolean isHtmlReport) {

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The request code tells onRequestPermissionsResult which report to generate.
            ActivityCompat.requestPermissions(HomeActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, isHtmlReport ? 111 : 666);
        } else {
            if (!isHtmlReport) {
                DateTime now = new DateTime();
                // Each '/' in the locale's short date becomes '_' so the date adds no path
                // separators to the file name. All reports of one type made on the same day get
                // the same name.
                String dateToday = DateFormat.getDateInstance(DateFormat.SHORT).format(now.getMillis()).replaceAll("/", "_");
                String fileName = "flightlog_report_" + dateToday + ".csv";
                // The report is built off the UI thread; when it finishes, the task shares the
                // file and clears progressDialog.
                new GenerateCSVReport().execute(fileName);
            } else {
                DateTime now = new DateTime();
                String dateToday = DateFormat.getDateInstance(DateFormat.SHORT).format(now.getMillis()).replaceAll("/", "_");
                String fileName = "flightlog_report_" + dateToday + ".html";
                new GenerateReport().execute(fileName);
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request codes mirror checkSelfPermission: 666 is CSV and 111 is HTML. A grant
        // re-enters checkSelfPermission, which now takes the generating branch, while a refusal
        // only dismisses the progress dialog; other codes are ignored.
        switch (requestCode) {
            case 666: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission granted
                    checkSelfPermission(false);

                } else {
                    // permission denied
                    if (progressDialog != null)
                        progressDialog.dismiss();

                }
                return;
            }
            case 111: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkSelfPermission(true);

                    // permission granted
                } else {
                    // permission denied
                    if (progressDialog != null)
                        progressDialog.dismiss();
                }
                return;
            }
        }
    }

    /**
     * Takes the file name as its only parameter. strings[0] is kept in a field because
     * onPostExecute, which runs on the UI thread, receives only the Void result.
     */
    private class GenerateCSVReport extends AsyncTask<String, Void, Void> {
        String fileName;

        @Override
        protected Void doInBackground(String... strings) {
            fileName = strings[0];
            // The CSV text is built and saved on the background thread, so the UI stays responsive
            // while the progress dialog shows.
            String report = CSVReportGenerator.getEmailReportInCSV(HomeActivity.this, -1, -1, null, null, null, null);
            SettingsFragment.saveTextFile(strings[0], report);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Sharing happens before the dialog is dismissed, and the field is set to null so the
            // next report creates a fresh dialog.
            emailReportFinish(fileName);

            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;

            }
        }
    }

    /**
     * Same flow as GenerateCSVReport, except that the report text comes from
     * EmailReportGenerator.getEmailReportInHtml.
     */
    private class GenerateReport extends AsyncTask<String, Void, Void> {
        String fileName;

        @Override
        protected Void doInBackground(String... strings) {
            fileName = strings[0];
            String report = EmailReportGenerator.getEmailReportInHtml(HomeActivity.this, -1, -1, null, null, null, null);
            SettingsFragment.saveTextFile(strings[0], report);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The file is shared first, then the progress dialog is dismissed and cleared, as in
            // the CSV task.
            emailReportFinish(fileName);
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

        }
    }

}
