/*
 * Shows flight-time totals for a filtered set of logs and can share them as an HTML report.
 * loadValues reads a date range and column filters from the fragment arguments or the activity
 * intent, then starts a background task. That task asks DBManager for nine label lists and
 * computes one formatted total per label into the parallel arrays options and results. A Handler
 * message then rebuilds the ListView, whose adapter draws a header at the start of each group. One
 * button writes and shares the report with the same filters. The other hands those filters to the
 * host activity to list the matching logs.
 */
package com.caldelin.flightlog.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.caldelin.flightlog.R;
import com.caldelin.flightlog.Utils;
import com.caldelin.flightlog.data.DBManager;
import com.caldelin.flightlog.data.EmailReportGenerator;
import com.caldelin.flightlog.data.FlightLogApplication;
import com.caldelin.flightlog.data.SettingsManager;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class OverallTotalsFragment extends BaseFragment {
    ListView listView;
    ProgressDialog progressDialog = null;

    /**
     * Filled in doInBackground, in this order. The order and the sizes of these lists set the
     * index ranges both in the results loop and in the adapter's section headers, so they must not
     * change between building the arrays and drawing the list.
     */
    List<String> logRows, aircraftTypeRows, engineCount, engineTypes, gearTypes, cockpitTypes, landTypes, aircraftBooleanFields;
    List<String> userFields;
    /**
     * options holds each row's label and results its formatted total at the same index. Both stay
     * null until the load task has run.
     */
    String[] options, results;
    /**
     * Stays -1 when no START_DATE or END_DATE key is supplied. The value is passed unchanged to
     * every DBManager totals query, the report generator and the show-logs bundle.
     */
    long startDate = -1;
    long endDate = -1;
    /**
     * These stay null unless the matching key is present, and null is passed along as is.
     * displayColumns is read only by the report generator.
     */
    ArrayList<String> requiredColumns = null;
    ArrayList<String> displayColumns = null;
    ArrayList<String> requiredAircraftColumns = null;
    ArrayList<String> displayAircraftColumns = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.overall_totals_layout, container, false);

        // Neither the DBManager instance nor the SettingsManager instance is kept. Every later
        // DBManager call in this class is static.
        new DBManager(view.getContext());
        SettingsManager.getInstance(view.getContext());

        listView = (ListView) view.findViewById(R.id.aircraft_logs);

        // Must run after listView is assigned. The load task ends in updateList, which sets an
        // adapter on listView.
        loadValues(getArguments());

        Button createButton = (Button) view.findViewById(R.id.create_report);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailReportStart();
            }
        });

        Button showLogsButton = (Button) view.findViewById(R.id.show_logs);
        showLogsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a host implementing HomeMenuSelectionListener receives the request.
                // Otherwise the click does nothing. AIRCRAFT_ID -1 is sent together with this
                // screen's dates and column filters.
                if(getActivity() instanceof HomeMenuSelectionListener){
                    Bundle bundle = new Bundle();
                    bundle.putLong("AIRCRAFT_ID", -1);
                    bundle.putLong("START_DATE", startDate);
                    bundle.putLong("END_DATE", endDate);
                    bundle.putString("FROM_SCREEN", "TOTALS_SCREEN");
                    bundle.putStringArrayList("REQUIRED_FIELDS",requiredColumns);
                    bundle.putStringArrayList("REQUIRED_AIRCRAFT_PROPERTIES",requiredAircraftColumns);
                    bundle.putStringArrayList("DISPLAY_REQUIRED_AIRCRAFT_PROPERTIES", displayAircraftColumns);
                    ((HomeMenuSelectionListener)getActivity()).showLogs(bundle);
                }
            }
        });

        FontLoader.getInstance(view.getContext()).applyBoldFont(showLogsButton);
        FontLoader.getInstance(view.getContext()).applyBoldFont(createButton);
        return view;
    }

    /**
     * When args is null the activity's intent extras are used instead. A non-null args bundle that
     * lacks a key does not fall back to the intent. Each key is read on its own, so a missing key
     * leaves that field at its current value. If both sources are null, every filter keeps its
     * default. Each call starts a new load task.
     */
    public void loadValues(Bundle args){
        Bundle extras = args;

        if(args == null){
            extras = getActivity().getIntent().getExtras();
        }

        if(extras != null){
            if(extras.containsKey("START_DATE")) {
                startDate = extras.getLong("START_DATE");
            }
        }
        if(extras != null){
            if(extras.containsKey("END_DATE")) {
                endDate = extras.getLong("END_DATE");
            }
        }
        if(extras != null){
            if(extras.containsKey("REQUIRED_FIELDS")) {
                requiredColumns = extras.getStringArrayList("REQUIRED_FIELDS");
            }
        }
        if(extras != null){
            if(extras.containsKey("DISPLAY_REQUIRED_FIELDS")) {
                displayColumns = extras.getStringArrayList("DISPLAY_REQUIRED_FIELDS");
            }
        }
        if(extras != null){
            if(extras.containsKey("REQUIRED_AIRCRAFT_PROPERTIES")) {
                requiredAircraftColumns = extras.getStringArrayList("REQUIRED_AIRCRAFT_PROPERTIES");
            }
        }
        if(extras != null){
            if(extras.containsKey("DISPLAY_REQUIRED_AIRCRAFT_PROPERTIES")) {
                displayAircraftColumns = extras.getStringArrayList("DISPLAY_REQUIRED_AIRCRAFT_PROPERTIES");
            }
        }

        // doInBackground never reads its string argument.
        new LoadDatabaseData().execute("");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item id is read and discarded, so every menu item falls through to the superclass.
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * doInBackground writes the shared lists and arrays on a worker thread. They are first read on
     * the handler's thread after message 101, which onPostExecute sends once the work is done.
     */
    private class LoadDatabaseData extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // execute runs onPreExecute on the calling thread. Sending a message queues the dialog
            // on the handler rather than showing it inside this call.
            Message message = new Message();
            message.arg1 = 100;
            handler.sendMessage(message);
        }

        @Override
        protected Void doInBackground(String... strings) {
            logRows = DBManager.getTotalsFields();
            aircraftTypeRows = DBManager.getAircraftTypes();
            engineCount = DBManager.getEngineCount();
            engineTypes = DBManager.getEngineTypes();
            gearTypes = DBManager.getGearType();
            cockpitTypes = DBManager.getCockpitType();
            landTypes = DBManager.getLandType();
            userFields = DBManager.getUserColumnDisplayNamesForTotals();
            aircraftBooleanFields = DBManager.getAircraftBooleanProperties();

            // The length is the sum of the nine list sizes. Labels are copied in a fixed order:
            // log fields, user fields, aircraft types, engine counts, engine types, gear, cockpit,
            // land/sea, then boolean properties.
            options = new String[logRows.size() + userFields.size() + aircraftTypeRows.size() + engineCount.size() + engineTypes.size() + gearTypes.size() + cockpitTypes.size() + landTypes.size() + aircraftBooleanFields.size()];
            int next = 0;
            for(String item: logRows){
                options[next] = item;
                next++;
            }

            for(String item: userFields){
                options[next] = item;
                next++;
            }
            for(String item: aircraftTypeRows){
                options[next] = item;
                next++;
            }
            for(String item: engineCount){
                options[next] = item;
                next++;
            }
            for(String item: engineTypes){
                options[next] = item;
                next++;
            }
            for(String item: gearTypes){
                options[next] = item;
                next++;
            }
            for(String item: cockpitTypes){
                options[next] = item;
                next++;
            }
            for(String item: landTypes){
                options[next] = item;
                next++;
            }
            for(String item: aircraftBooleanFields){
                options[next] = item;
                next++;
            }
            //Now get the results
            results = new String[logRows.size() + userFields.size() + aircraftTypeRows.size() + engineCount.size() + engineTypes.size() + gearTypes.size() + cockpitTypes.size() + landTypes.size() + aircraftBooleanFields.size()];
            // Each index is matched against running totals of the list sizes to pick its group.
            // For example, with 3 log fields, 2 user fields and 4 aircraft types, indices 0 to 2
            // are log fields, 3 and 4 are user fields, and 5 to 8 are aircraft types. Index 5
            // fails i < 3 and i < 5 but passes i < 9.
            for( int i = 0; i < results.length; i++){
                String text = options[i];
                if(i < logRows.size()){
                    // The display label is mapped back to its table column to choose the format.
                    // Every other log field is shown as a time string built from the minute total.
                    int value = DBManager.getTotalsFieldValue(text, startDate, endDate, requiredColumns, requiredAircraftColumns);
                    //If it is landings, this is an actual number rather than time.
                    if(DBManager.getTableColumnNameForDismplayName(text).equals(DBManager.COL_LOG_DAY_LANDINGS)){
                        results[i] = value + "";
                    } else {
                        results[i] = Utils.getTimeStringFromMinutes(value, FlightLogApplication.getAppContext());
                    }
                } else if( i < logRows.size() + userFields.size()){
                    //We have moved to the user fields
                    int value = DBManager.getTotalsForUserField(text, startDate, endDate, requiredColumns, requiredAircraftColumns);
                    // Only the exact string "Time" gets time formatting. Any other custom field
                    // type shows the raw integer.
                    String userFieldType = DBManager.getDataTypeForCustomField(text);
                    if(userFieldType.equals("Time")) {
                        results[i] = Utils.getTimeStringFromMinutes(value, FlightLogApplication.getAppContext());
                    } else {
                        results[i] = value + "";
                    }
                } else if (i < logRows.size() + userFields.size() + aircraftTypeRows.size()){
                    //We are now into aircraft types
                    int id = DBManager.getTypeIDForAircraftTypes(text);
                    // The label is turned into its type id, and the total covers aircraft whose
                    // column holds that id. The engine, gear, cockpit and land groups below follow
                    // the same pattern with their own lookup and column. Every one of them is
                    // formatted as time.
                    int value = DBManager.getAircraftTotalsForProperty(DBManager.COL_AIRCRAFT_AIRCRAFT_TYPE, id, startDate, endDate, requiredColumns, requiredAircraftColumns);
                    results[i] = Utils.getTimeStringFromMinutes(value, FlightLogApplication.getAppContext());
                } else if (i < logRows.size() + userFields.size() + aircraftTypeRows.size() + engineCount.size()){
                    //We are now into engine count types
                    int id = DBManager.getTypeIDForEngineCount(text);
                    int value = DBManager.getAircraftTotalsForProperty(DBManager.COL_AIRCRAFT_ENGINE_COUNT, id, startDate, endDate, requiredColumns, requiredAircraftColumns);
                    results[i] = Utils.getTimeStringFromMinutes(value, FlightLogApplication.getAppContext());
                } else if (i < logRows.size() + userFields.size() + aircraftTypeRows.size() + engineCount.size() + engineTypes.size()){
                    //We are now into engine types
                    int id = DBManager.getTypeIDForEngineTypes(text);
                    int value = DBManager.getAircraftTotalsForProperty(DBManager.COL_AIRCRAFT_ENGINE_TYPE, id, startDate, endDate, requiredColumns, requiredAircraftColumns);
                    results[i] = Utils.getTimeStringFromMinutes(value, FlightLogApplication.getAppContext());
                } else if (i < logRows.size() + userFields.size() + aircraftTypeRows.size() + engineCount.size() + engineTypes.size() + gearTypes.size()){
                    //We are now into gear types
                    int id = DBManager.getTypeIDForGearTypes(text);
                    int value = DBManager.getAircraftTotalsForProperty(DBManager.COL_AIRCRAFT_GEAR_TYPE, id, startDate, endDate, requiredColumns, requiredAircraftColumns);
                    results[i] = Utils.getTimeStringFromMinutes(value, FlightLogApplication.getAppContext());
                } else if (i < logRows.size() + userFields.size() + aircraftTypeRows.size() + engineCount.size() + engineTypes.size() + gearTypes.size() + cockpitTypes.size()){
                    //We are now into cockpit types
                    int id = DBManager.getTypeIDForCockpitTypes(text);
                    int value = DBManager.getAircraftTotalsForProperty(DBManager.COL_AIRCRAFT_COCKPIT_TYPE, id, startDate, endDate, requiredColumns, requiredAircraftColumns);
                    results[i] = Utils.getTimeStringFromMinutes(value, FlightLogApplication.getAppContext());
                } else if (i < logRows.size() + userFields.size() + aircraftTypeRows.size() + engineCount.size() + engineTypes.size() + gearTypes.size() + cockpitTypes.size() + landTypes.size()){
                    //We are now into land seas
                    int id = DBManager.getTypeIDForLandTypes(text);
                    int value = DBManager.getAircraftTotalsForProperty(DBManager.COL_AIRCRAFT_LAND_TYPE, id, startDate, endDate, requiredColumns, requiredAircraftColumns);
                    results[i] = Utils.getTimeStringFromMinutes(value, FlightLogApplication.getAppContext());
                } else if (i < logRows.size() + userFields.size() + aircraftTypeRows.size() + engineCount.size() + engineTypes.size() + gearTypes.size() + cockpitTypes.size() + landTypes.size() + aircraftBooleanFields.size()){
                    //We are now into aircraft boolean properties
                    int idValue = DBManager.getTotalForAircraftBooleanProperty(text, startDate, endDate, requiredColumns, requiredAircraftColumns);
                    // Boolean aircraft properties are summed by label rather than by type id, and
                    // the result is still shown as time.
                    results[i] = Utils.getTimeStringFromMinutes(idValue, FlightLogApplication.getAppContext());
                }
            }
            // Nothing is returned. onPostExecute and the handler read the results from the fields.
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // onPostExecute runs on the main thread. Message 101 triggers the list rebuild.
            Message message = new Message();
            message.arg1 = 101;
            handler.sendMessage(message);
        }
    }

    /**
     * A new adapter is set on every reload. Saving the ListView state before the swap and
     * restoring it afterwards keeps the scroll position.
     */
    private void updateList(){
        Parcelable listViewState = listView.onSaveInstanceState();

        // Only the labels go into the adapter. getView reads results from the outer field at the
        // same position.
        listView.setAdapter(new TotalsAdapter(getActivity(), options));

        listView.onRestoreInstanceState(listViewState);
    }

    /**
     * A fresh cell is inflated on every call and convertView is never reused. Rows that are not
     * the first in their group therefore keep whatever header visibility the cell layout declares.
     */
    class TotalsAdapter extends ArrayAdapter {
        Activity context;
        String[]items;

        TotalsAdapter(Activity context, String[] items){
            super(context, R.layout.tablecell_icon, items);
            this.context = context;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            // With a null parent, the layout parameters on the cell's root are not applied.
            View view = inflater.inflate(R.layout.overall_totals_cell, null, false);
            TextView nameText = (TextView)view.findViewById(R.id.name);
            TextView textTwo = (TextView)view.findViewById(R.id.name_two);
            TextView header = (TextView)view.findViewById(R.id.header_text);
            View headerView = view.findViewById(R.id.header);
            FontLoader.getInstance(getActivity()).applyBoldFont(header);
            FontLoader.getInstance(getActivity()).applyBoldFont(nameText);
            FontLoader.getInstance(getActivity()).applyMediumFont(textTwo);

            nameText.setText(items[position]);

            // These bounds mirror the ones in doInBackground. A group with no entries gets no
            // header, because no position falls in its range. With 3 log fields, 0 user fields and
            // 4 aircraft types, position 3 sits at offset 0 of the aircraft type range and shows
            // "Aircraft Type".
            if(position < logRows.size()){
                if(position == 0) {
                    headerView.setVisibility(View.VISIBLE);
                    header.setText("Log Fields");
                }
            } else if(position < logRows.size() + userFields.size()) {
                if((position - logRows.size()) == 0) {
                    headerView.setVisibility(View.VISIBLE);
                    header.setText("User Created Fields");
                }
            } else if(position < logRows.size() + userFields.size() + aircraftTypeRows.size()) {
                if((position - (logRows.size() + userFields.size())) == 0) {
                    headerView.setVisibility(View.VISIBLE);
                    header.setText("Aircraft Type");
                }
            } else if(position < logRows.size() + userFields.size() + aircraftTypeRows.size() + engineCount.size()) {
                if((position - (logRows.size() + userFields.size() + aircraftTypeRows.size())) == 0) {
                    headerView.setVisibility(View.VISIBLE);
                    header.setText("Engines");
                }
            } else if(position < logRows.size() + userFields.size() + aircraftTypeRows.size() + engineCount.size() + engineTypes.size()) {
                if((position - (logRows.size() + userFields.size() + aircraftTypeRows.size() + engineCount.size())) == 0) {
                    headerView.setVisibility(View.VISIBLE);
                    header.setText("Engine Type");
                }
            } else if(position < logRows.size() + userFields.size() + aircraftTypeRows.size() + engineCount.size() + engineTypes.size() + gearTypes.size()) {
                if((position - (logRows.size() + userFields.size() + aircraftTypeRows.size() + engineCount.size() + engineTypes.size())) == 0) {
                    headerView.setVisibility(View.VISIBLE);
                    header.setText("Gear Type");
                }
            } else if(position < logRows.size() + userFields.size() + aircraftTypeRows.size() + engineCount.size() + engineTypes.size() + gearTypes.size() + cockpitTypes.size()) {
                if((position - (logRows.size() + userFields.size() + aircraftTypeRows.size() + engineCount.size() + engineTypes.size() + gearTypes.size())) == 0) {
                    headerView.setVisibility(View.VISIBLE);
                    header.setText("Cockpit Types");
                }
            } else if(position < logRows.size() + userFields.size() + aircraftTypeRows.size() + engineCount.size() + engineTypes.size() + gearTypes.size() + cockpitTypes.size() + landTypes.size()) {
                if((position - (logRows.size() + userFields.size() + aircraftTypeRows.size() + engineCount.size() + engineTypes.size() + gearTypes.size() + cockpitTypes.size())) == 0) {
                    headerView.setVisibility(View.VISIBLE);
                    header.setText("Land / Sea");
                }
            } else if(position < logRows.size() + userFields.size() + aircraftTypeRows.size() + engineCount.size() + engineTypes.size() + gearTypes.size() + cockpitTypes.size() + landTypes.size() + aircraftBooleanFields.size()) {
                if((position - (logRows.size() + userFields.size() + aircraftTypeRows.size() + engineCount.size() + engineTypes.size() + gearTypes.size() + cockpitTypes.size() + landTypes.size())) == 0) {
                    headerView.setVisibility(View.VISIBLE);
                    header.setText("Other Aircraft Properties");
                }
            }

            // results and options share indices, so the same position gives this row's total.
            if(textTwo != null){
                textTwo.setText(results[position]);
            }

            return view;
        }
    }

    /**
     * The dialog cannot be cancelled, and it stays up until message 1 arrives.
     */
    private void emailReportStart(){
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Generating Report...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        DateTime dt = new DateTime();
        // DateFormat.format accepts a Number as epoch milliseconds. Replacing slashes keeps a
        // slash-style short date from adding path separators to the file name. Other separators,
        // such as dots or hyphens, are left as they are.
        String date = DateFormat.getDateInstance(DateFormat.SHORT).format(dt.getMillis()).replaceAll("/", "_");

        new GenerateReport().execute("flightlog_report_" +  date + ".html");
    }

    /**
     * The file is not written here. It is looked up in the cache directory under
     * SettingsFragment.FLIGHTLOG_TMP_DIR, so that location must match where
     * SettingsFragment.saveTextFile puts the name it is given.
     */
    private void emailReportFinish(String filename){
        DateTime dt = new DateTime();
        String tmpDir = FlightLogApplication.getAppContext().getCacheDir().getAbsolutePath() + SettingsFragment.FLIGHTLOG_TMP_DIR;
        File path = new File(tmpDir);
        // The mkdirs result is ignored. The directory only needs to exist before the URI is built.
        path.mkdirs();
        File file = new File(path, filename);

        // FileProvider.getUriForFile throws IllegalArgumentException unless the authority matches
        // a declared provider and the file sits under one of its configured paths.
        Uri contentUri = FileProvider.getUriForFile(getContext(),"com.caldelin.flightlog.data.BackupRestore.provider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The subject carries the date and time at which the share starts, not when the report was
        // generated.
        intent.putExtra(Intent.EXTRA_SUBJECT, "FlightLog Report generated " + DateFormat.getDateInstance(DateFormat.LONG).format(dt.getMillis()) + " " + DateFormat.getTimeInstance(DateFormat.LONG).format(dt.getMillis()));
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("Please open the attached report."));
        intent.putExtra(Intent.EXTRA_STREAM, contentUri);
        intent.setType("text/html");
        startActivity(intent);
    }

    private class GenerateReport extends AsyncTask<String, Void, Void> {
        String filename;

        @Override
        protected Void doInBackground(String... strings) {
            // The name is kept in a field because onPostExecute receives only Void and must put
            // the name into message 1.
            filename = strings[0];
            Message message = new Message();
            message.arg1 = 0;
            handler.sendMessage(message);

            // Uses the same date range and filters as the on-screen totals, plus the two display
            // lists. The generated HTML is saved under the given name.
            SettingsFragment.saveTextFile(strings[0], EmailReportGenerator.getEmailReportInHtml(FlightLogApplication.getAppContext(), startDate, endDate, requiredColumns, displayColumns, requiredAircraftColumns, displayAircraftColumns));
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Message message = new Message();
            // The name travels in obj so the handler can locate the file and attach it.
            message.arg1 = 1;
            message.obj = filename;
            handler.sendMessage(message);
        }
    }

    /**
     * arg1 selects the action. 100 shows the totals dialog, 101 fills the list and dismisses it, 1
     * shares the finished report and dismisses its dialog, and 0 does nothing. 101 and 1 do nothing
     * once the fragment has left its activity, as on rotation: the new fragment loads its own
     * totals, and the report is not shared. The background tasks use the application context, so
     * they can finish after that. The Handler is built when the fragment is constructed, so these
     * calls run on that thread's looper rather than on the AsyncTask worker.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message inputMessage) {
            if(inputMessage.arg1 == 0){

            } else if (inputMessage.arg1 == 1 && getActivity() != null){
                emailReportFinish((String)inputMessage.obj);
                if(progressDialog != null){
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } else if(inputMessage.arg1 == 100) {
                // Unlike 101 and 1, this branch does not check getActivity. progressDialog is the
                // one field that both the totals flow and the report flow assign and clear.
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Generating Totals...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            } else if (inputMessage.arg1 == 101 && getActivity() != null) {
                updateList();
                // The reference is cleared after dismissing, so a later message finds null and
                // skips the dismiss.
                if(progressDialog != null){
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        }
    };
}
