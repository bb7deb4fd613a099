/*
 * Builds a query screen for flight log totals. The user picks a date range with two date-picker
 * buttons or a preset row, and chooses required log columns and aircraft properties through
 * MultiSpinner dialogs. Every registered QueryBuilderListener then receives the range in
 * milliseconds, parallel lists of column and display names, and filter strings for aircraft
 * properties. onCreateView wires the buttons and sets today's range, onResume reloads the
 * selectable names from DBManager, and the click handlers read that state. The dates and date
 * buttons are static so the static date-picker dialog fragments can read and change them.
 */
package com.caldelin.flightlog.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.caldelin.flightlog.MultiSpinner;
import com.caldelin.flightlog.R;
import com.caldelin.flightlog.data.DBManager;
import com.caldelin.flightlog.data.SettingsManager;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class QueryBuilderFragment extends BaseFragment implements AdapterView.OnItemClickListener, MultiSpinner.MultiSpinnerListener {
    ListView listView;
    Button runQuery;
    static Button startDateButton, endDateButton;
    static Button helpButton;
    List<String> logRows;
    List<String> userFields;
    /**
     * Built-in totals fields followed by user column names, in that order; the selection callback
     * in onItemClick turns an index back into a column by relying on this order.
     */
    List<String> allLogFilters = new ArrayList<>();//All filters for log entries (all headers)
    /**
     * Range start at 00:00:00 and range end at 23:59:59 in UTC; the Run Query button sends these
     * values, not the button text.
     */
    static DateTime startDate;
    static DateTime endDate;
    /**
     * Kept at the same positions as requiredColumnsDisplay, so entry i here is the database column
     * for display name i there.
     */
    ArrayList<String> requiredColumnsForDBQuery = new ArrayList<>(); //This will contain the column names necessary to get data from the database table
    ArrayList<String> requiredColumnsDisplay = new ArrayList<>(); //Contains header names

    List<String> allAircraftFields = new ArrayList<>();//All filters for aircraft entries (all headers)
    /**
     * Prefixed labels at the same positions as the raw names in allAircraftFields;
     * buildAircraftPropertyFilters maps a label back to its raw name through this shared index.
     */
    List<String> allAircraftFieldsRenamed; //Same as allAircraftFields but user friendly
    ArrayList<String> requiredAircraftPropertiesForDBQuery = new ArrayList<>(); //For DB queries
    ArrayList<String> requiredAircraftPropertiesDisplay = new ArrayList<>(); //For displays

    /**
     * Receivers of queryInitiated; registerQueryBuilderListener keeps this list free of
     * duplicates.
     */
    List<QueryBuilderListener> listeners = new ArrayList<>();

    public QueryBuilderFragment(){}


    //Override methods

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.query_builder_screen_layout, container, false);

        // The constructed DBManager is not kept; every later DBManager use in this class goes
        // through static methods.
        new DBManager(view.getContext());

        // Called here with a context; formatDate, which asks for the instance with null, is first
        // called after this line.
        SettingsManager.getInstance(view.getContext());

        startDateButton = (Button) view.findViewById(R.id.startDate);
        endDateButton = (Button) view.findViewById(R.id.endDate);
        helpButton = (Button) view.findViewById(R.id.help);

        listView = (ListView) view.findViewById(R.id.aircraft_logs);
        listView.setOnItemClickListener(this);

        runQuery = (Button) view.findViewById(R.id.run_query);
        runQuery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Aircraft filters are built at click time from the current aircraft selection,
                // and every listener gets the same column lists.
                for (QueryBuilderListener l : listeners) {
                    l.queryInitiated(startDate.getMillis(), endDate.getMillis(), requiredColumnsForDBQuery, requiredColumnsDisplay, buildAircraftPropertyFilters(), requiredAircraftPropertiesDisplay);
                }
            }
        });

        DateTime now = new DateTime();

        startDateButton.setText(formatDate(now));
        startDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog(startDateButton);
            }
        });

        endDateButton.setText(formatDate(now));
        endDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog(endDateButton);
            }
        });

        // Year, month and day come from now in the default time zone but are set on a UTC
        // DateTime, so the initial range is the local calendar date from 00:00:00 to 23:59:59 UTC.
        startDate = new DateTime().toDateTime(DateTimeZone.UTC);
        startDate = startDate.withYear(now.getYear()).withMonthOfYear(now.getMonthOfYear()).withDayOfMonth(now.getDayOfMonth()).withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0);

        endDate = new DateTime().toDateTime(DateTimeZone.UTC);
        endDate = endDate.withYear(now.getYear()).withMonthOfYear(now.getMonthOfYear()).withDayOfMonth(now.getDayOfMonth()).withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59);

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

                dialog.setMessage(getResources().getString(R.string.help_query_builder))
                        .setCancelable(true)
                        .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog helpDialog = dialog.create();
                helpDialog.show();
            }
        });

        //Set fonts
        TextView startDateTextView = (TextView) view.findViewById(R.id.startDateLabel);
        TextView endDateTextView = (TextView) view.findViewById(R.id.endDateLabel);
        TextView queryOptionsLabel = (TextView) view.findViewById(R.id.queryOptionsLabel);
        FontLoader.getInstance(view.getContext()).applyBoldFont(queryOptionsLabel);

        FontLoader.getInstance(view.getContext()).applyBoldFont(startDateTextView);
        FontLoader.getInstance(view.getContext()).applyBoldFont(endDateTextView);
        FontLoader.getInstance(view.getContext()).applyBoldFont(startDateButton);
        FontLoader.getInstance(view.getContext()).applyBoldFont(endDateButton);
        FontLoader.getInstance(view.getContext()).applyBoldFont(runQuery);
        FontLoader.getInstance(view.getContext()).applyBoldFont(helpButton);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(QueryBuilderFragment.class.toString(), "QueryBuilderFragment Attached");
        // Only a host activity implementing QueryBuilderListener is registered; any other host
        // gets no query callbacks.
        if(getActivity() instanceof QueryBuilderListener) {
            QueryBuilderListener l = (QueryBuilderListener) getActivity();
            registerQueryBuilderListener(l);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Mirrors onAttach so the detached activity is no longer called back.
        if(getActivity() instanceof QueryBuilderListener) {
            QueryBuilderListener l = (QueryBuilderListener) getActivity();
            removeQueryBuilderListener(l);
        }

        Log.d(QueryBuilderFragment.class.toString(), "QueryBuilderFragment Detached");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume so names added elsewhere appear in the dialogs; the aircraft
        // call also refills allAircraftFields as a side effect.
        logRows = DBManager.getTotalsFields();
        userFields = DBManager.getUserColumnDisplayNamesForTotals();
        allAircraftFieldsRenamed = getAircraftPropertyFilterNames();

        // Cleared first so repeated resumes do not append the same names again.
        allLogFilters.clear();
        allLogFilters.addAll(logRows);
        allLogFilters.addAll(userFields);

        updateList();
    }

    /**
     * Required by MultiSpinnerListener but left empty; each dialog in onItemClick passes its own
     * anonymous listener instead.
     */
    @Override
    public void onItemsSelected(boolean[] selected) {

    }


    //Helper classes

    class QueryOptionsAdapter extends ArrayAdapter {
        Activity context;
        String[] items;

        /**
         * Adapter whose rows show one option label in the bold font; getView inflates a new
         * query_cell for every row and does not reuse convertView.
         */
        QueryOptionsAdapter(Activity context, String[] items) {
            super(context, R.layout.tablecell_icon, items);
            this.context = context;
            this.items = items;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            View view = inflater.inflate(R.layout.query_cell, null);
            TextView titleTextView = (TextView) view.findViewById(R.id.name);
            titleTextView.setText(items[position]);

            FontLoader.getInstance(getActivity()).applyBoldFont(titleTextView);

            return view;
        }
    }

    /**
     * Shows a date picker seeded from the static endDate. When a date is set, it stores that day
     * at 23:59:59 UTC and updates the end button text.
     */
    public static class EndDatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Joda months run from 1 to 12 and DatePickerDialog months from 0 to 11, so March (3)
            // is passed as 2.
            return new DatePickerDialog(getActivity(), this, endDate.getYear(), endDate.getMonthOfYear() - 1, endDate.getDayOfMonth());
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            endDate = new DateTime().toDateTime(DateTimeZone.UTC);
            // month + 1 undoes the picker's zero-based month, so 0 becomes January (1).
            // withMonthOfYear clamps the day to the new month's length before withDayOfMonth sets
            // the chosen day.
            endDate = endDate.withYear(year).withMonthOfYear(month + 1).withDayOfMonth(day).withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59);

            endDateButton.setText(formatDate(endDate));
        }
    }

    public static class StartDatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new DatePickerDialog(getActivity(), this, startDate.getYear(), startDate.getMonthOfYear() - 1, startDate.getDayOfMonth());
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            startDate = new DateTime().toDateTime(DateTimeZone.UTC);
            // Same as the end picker, except the chosen day starts at 00:00:00 UTC.
            startDate = startDate.withYear(year).withMonthOfYear(month + 1).withDayOfMonth(day).withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0);

            startDateButton.setText(formatDate(startDate));
        }
    }

    
    //Helper methods
    
    private ArrayList<String> buildAircraftPropertyFilters() {
        // Turns each selected aircraft label into a filter string: a column name, "=" and a type
        // id, or for boolean properties a column name followed by ">0".
        ArrayList<String> aircraftPropertyFilters = new ArrayList<>();

        for (String item : requiredAircraftPropertiesDisplay) {
            // indexOf returns the first match, so a label repeated in two categories resolves to
            // the earlier one. The index then falls into one of seven consecutive ranges, whose
            // sizes come from the same DBManager lists that getAircraftPropertyFilterNames walks.
            int index = allAircraftFieldsRenamed.indexOf(item);
            // With 3 aircraft types and 2 engine counts, index 2 passes this check and becomes a
            // type filter. Index 4 fails it (4 < 3 is false) but passes the next check, 4 < 5, and
            // becomes an engine-count filter.
            if (index < DBManager.getAircraftTypes().size()) {
                int equalToVal = DBManager.getTypeIDForAircraftTypes(allAircraftFields.get(index));
                aircraftPropertyFilters.add(DBManager.COL_AIRCRAFT_AIRCRAFT_TYPE + "=" + equalToVal);
            } else if (index < DBManager.getAircraftTypes().size() + DBManager.getEngineCount().size()) {
                int equalToVal = DBManager.getTypeIDForEngineCount(allAircraftFields.get(index));
                aircraftPropertyFilters.add(DBManager.COL_AIRCRAFT_ENGINE_COUNT + "=" + equalToVal);
            } else if (index < DBManager.getAircraftTypes().size() + DBManager.getEngineCount().size() + DBManager.getEngineTypes().size()) {
                int equalToVal = DBManager.getTypeIDForEngineTypes(allAircraftFields.get(index));
                aircraftPropertyFilters.add(DBManager.COL_AIRCRAFT_ENGINE_TYPE + "=" + equalToVal);
            } else if (index < DBManager.getAircraftTypes().size() + DBManager.getEngineCount().size() + DBManager.getEngineTypes().size() + DBManager.getGearType().size()) {
                int equalToVal = DBManager.getTypeIDForGearTypes(allAircraftFields.get(index));
                aircraftPropertyFilters.add(DBManager.COL_AIRCRAFT_GEAR_TYPE + "=" + equalToVal);
            } else if (index < DBManager.getAircraftTypes().size() + DBManager.getEngineCount().size() + DBManager.getEngineTypes().size() + DBManager.getGearType().size() + DBManager.getCockpitType().size()) {
                int equalToVal = DBManager.getTypeIDForCockpitTypes(allAircraftFields.get(index));
                aircraftPropertyFilters.add(DBManager.COL_AIRCRAFT_COCKPIT_TYPE + "=" + equalToVal);
            } else if (index < DBManager.getAircraftTypes().size() + DBManager.getEngineCount().size() + DBManager.getEngineTypes().size() + DBManager.getGearType().size() + DBManager.getCockpitType().size() + DBManager.getLandType().size()) {
                int equalToVal = DBManager.getTypeIDForLandTypes(allAircraftFields.get(index));
                aircraftPropertyFilters.add(DBManager.COL_AIRCRAFT_LAND_TYPE + "=" + equalToVal);
            } else if (index < DBManager.getAircraftTypes().size() + DBManager.getEngineCount().size() + DBManager.getEngineTypes().size() + DBManager.getGearType().size() + DBManager.getCockpitType().size() + DBManager.getLandType().size() + DBManager.getAircraftBooleanProperties().size()){
                // Boolean properties have no type id: the raw name is looked up in
                // DBManager.aircraftProperties and the value must be above zero. An index past the
                // last range adds no filter.
                aircraftPropertyFilters.add(DBManager.aircraftProperties.get(allAircraftFields.get(index)) + ">0");
            }
        }

        return aircraftPropertyFilters;
    }

    private List<String> getAircraftPropertyFilterNames() {
        // Returns prefixed labels and refills allAircraftFields with the matching raw names in the
        // same order. The category order here must match the range checks in
        // buildAircraftPropertyFilters or labels map to the wrong column.
        List<String> ret = new ArrayList<>();
        allAircraftFields.clear();

        for (String item : DBManager.getAircraftTypes()) {
            ret.add("Type: " + item);
            allAircraftFields.add(item);
        }

        for (String item : DBManager.getEngineCount()) {
            ret.add("Engine: " + item);
            allAircraftFields.add(item);
        }

        for (String item : DBManager.getEngineTypes()) {
            ret.add("Eng. Type: " + item);
            allAircraftFields.add(item);
        }

        for (String item : DBManager.getGearType()) {
            ret.add("Gear: " + item);
            allAircraftFields.add(item);
        }

        // Cockpit and land names, and the boolean properties below, are shown without a prefix.
        for (String item : DBManager.getCockpitType()) {
            ret.add(item);
            allAircraftFields.add(item);
        }

        for (String item : DBManager.getLandType()) {
            ret.add(item);
            allAircraftFields.add(item);
        }

        ret.addAll(DBManager.getAircraftBooleanProperties());
        allAircraftFields.addAll(DBManager.getAircraftBooleanProperties());

        return ret;
    }

    /**
     * Formats without zero padding. Under the "mm/dd/yyyy" setting, month 3 and day 5 give "3/5/"
     * plus the year; any other setting gives "5/3/" plus the year.
     */
    private static String formatDate(DateTime date) {
        String dateString;
        if (SettingsManager.getInstance(null).getDateFormatString().equals("mm/dd/yyyy")) {
            dateString = date.getMonthOfYear() + "/" + date.getDayOfMonth() + "/" + date.getYear();
        } else {
            dateString = date.getDayOfMonth() + "/" + date.getMonthOfYear() + "/" + date.getYear();
        }
        return dateString;
    }

    public void showDatePickerDialog(View v) {
        // Views are compared by reference with the static buttons, and any other view opens
        // nothing; both dialogs use the same "datePicker" tag.
        if (v == startDateButton) {
            DialogFragment newFragment = new StartDatePickerFragment();
            newFragment.show(getFragmentManager(), "datePicker");
        } else if (v == endDateButton){
            DialogFragment newFragment = new EndDatePickerFragment();
            newFragment.show(getFragmentManager(), "datePicker");
        }
    }

    private void updateList() {
        // The list's scroll state is saved before the adapter is replaced and restored afterwards,
        // so reloading on resume keeps the position. Positions 0 and 1 open the field dialogs, and
        // 2 to 10 are the presets read in onItemClick.
        Parcelable state = listView.onSaveInstanceState();
        String[] items = {"Required log fields", "Required aircraft fields", "Past 7 days", "Past 30 days", "Past 60 days", "Past 90 days", "Past 120 days", "Past 180 days", "Past 1 year", "Past 2 years", "All time"};
        listView.setAdapter(new QueryOptionsAdapter(getActivity(), items));
        listView.onRestoreInstanceState(state);
    }


    //Callback methods

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens a multi-select dialog over all log fields, with the current display selection
        // passed in; its callback replaces both column lists.
        if (position == 0) {//Must filter by req fields
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.multi_spinner, (ViewGroup) getActivity().findViewById(R.id.multi_spinner_root));
            MultiSpinner spinner = (MultiSpinner) layout.findViewById(R.id.multi_spinner);
            spinner.setItems(allLogFilters, requiredColumnsDisplay, "Required Log Fields", new MultiSpinner.MultiSpinnerListener() {
               @Override
               public void onItemsSelected(boolean[] selected) {
                   // Both lists are cleared, so the new selection replaces the old one instead of
                   // adding to it.
                   requiredColumnsForDBQuery.clear();
                   requiredColumnsDisplay.clear();

                   for (int i=0; i<selected.length; i++) {
                        if (selected[i]) {//Any columns that are selected get added, even user defined columns since those can be used
                            // Indices follow allLogFilters. With 5 totals fields and 2 user
                            // fields, index 3 maps to logRows[3] and index 6 maps to userFields[1]
                            // through 6 minus 5; indices past both lists are ignored.
                            if (i<logRows.size()) {
                                requiredColumnsForDBQuery.add(DBManager.getTableColumnNameForDismplayName(logRows.get(i)));
                                requiredColumnsDisplay.add(logRows.get(i));
                            } else if (i-logRows.size()<userFields.size()) {
                                requiredColumnsForDBQuery.add(DBManager.getUserColumnNameForDisplayName(userFields.get(i-logRows.size())));
                                requiredColumnsDisplay.add(userFields.get(i-logRows.size()));
                            }

                        }
                    }

               }
           });
            spinner.performClick();
        } else if (position == 1) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.multi_spinner, (ViewGroup) getActivity().findViewById(R.id.multi_spinner_root));
            MultiSpinner spinner = (MultiSpinner) layout.findViewById(R.id.multi_spinner);
            spinner.setItems(allAircraftFieldsRenamed, requiredAircraftPropertiesDisplay, "Required Aircraft Fields", new MultiSpinner.MultiSpinnerListener() {
                @Override
                public void onItemsSelected(boolean[] selected) {

                    // Both aircraft lists are rebuilt from the new selection, keeping raw names
                    // and labels at matching positions.
                    requiredAircraftPropertiesForDBQuery.clear();
                    requiredAircraftPropertiesDisplay.clear();

                    for (int i=0; i<selected.length; i++) {
                        // The size check ignores any index past the label list.
                        if (selected[i] && i < allAircraftFieldsRenamed.size()) {//Any aircraft fields that are selected get added
                            requiredAircraftPropertiesForDBQuery.add(allAircraftFields.get(i));
                            requiredAircraftPropertiesDisplay.add(allAircraftFieldsRenamed.get(i));
                        }
                    }

                }
            });
            spinner.performClick();
        } else {
            // The local startDate and endDate shadow the static fields, so a preset leaves the
            // date buttons and the Run Query range unchanged.
            int adjPosition = position - 2; //The predefined date ranges come after the two query options, so shift to get the range

            DateTime startDate = new DateTime();
            DateTime endDate = new DateTime();

            // Position 2 ("Past 7 days") gives adjPosition 0. The local endDate is moved back in
            // time, so it holds the earlier instant.
            if (adjPosition == 0){
                endDate = endDate.minusDays(7);
            } else if (adjPosition == 1){
                endDate = endDate.minusDays(30);
            } else if (adjPosition == 2){
                endDate = endDate.minusDays(60);
            } else if (adjPosition == 3){
                endDate = endDate.minusDays(90);
            } else if (adjPosition == 4){
                endDate = endDate.minusDays(120);
            } else if (adjPosition == 5){
                endDate = endDate.minusDays(180);
            } else if (adjPosition == 6){
                endDate = endDate.minusYears(1);
            } else if (adjPosition == 7){
                endDate = endDate.minusYears(2);
            } else if (adjPosition == 8) {
                for (QueryBuilderListener listener : listeners) {
                    listener.queryInitiated(-1, -1, requiredColumnsForDBQuery, requiredColumnsDisplay, buildAircraftPropertyFilters(), requiredAircraftPropertiesDisplay);
                }
                return;
            }

            // The earlier instant (local endDate) goes in the start slot and now goes in the end
            // slot, so "Past 30 days" sends now minus 30 days to now. Presets count from the
            // current time, not from midnight.
            for (QueryBuilderListener listener : listeners) {
                listener.queryInitiated(endDate.getMillis(), startDate.getMillis(), requiredColumnsForDBQuery, requiredColumnsDisplay, buildAircraftPropertyFilters(), requiredAircraftPropertiesDisplay);
            }
        }
    }

    /**
     * A listener already in the list is ignored, so each one is called at most once per query.
     */
    public void registerQueryBuilderListener(QueryBuilderListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removing a listener that is not registered changes nothing.
     */
    public void removeQueryBuilderListener(QueryBuilderListener listener) {
        listeners.remove(listener);
    }
}
