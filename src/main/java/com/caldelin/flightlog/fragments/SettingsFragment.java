/*
 * Lets the user pick a time-entry format and a date format from two spinners, and offers a button
 * that runs a log timezone repair in the background. Each spinner is filled from a fixed list and
 * preselected from its saved string in the default shared preferences. Every selection is written
 * back at once, and a time-format change also calls DBManager.fireDataChanged and shows or hides a
 * help text. A static helper writes a string to a file under the app cache directory.
 */
package com.caldelin.flightlog.fragments;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.caldelin.flightlog.R;
import com.caldelin.flightlog.data.DBManager;
import com.caldelin.flightlog.data.FlightLogApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends BaseFragment {

	/**
	 * These strings are both the values stored in preferences and the labels shown in the
	 * spinners, so changing one stops earlier saved choices from matching.
	 */
	public final static String DATE_FORMAT_MMDDYYYY_KEY = "mm/dd/yyyy";
	public final static String DATE_FORMAT_DDMMYYYY_KEY = "dd/mm/yyyy";
	/**
	 * Preference names under which the chosen format strings are stored.
	 */
	public final static String DATE_FORMAT_KEY = "dateFormat";
	public final static String TIME_FORMAT_HH_hh_KEY = "HH:hh";
	public final static String TIME_FORMAT_DECIMAL_KEY = "Decimal";
	public final static String TIME_FORMAT_KEY = "timeFormat";
	/**
	 * Appended to the absolute cache directory path by saveTextFile, giving
	 * <cacheDir>/FlightLog/tmp.
	 */
	public static String FLIGHTLOG_TMP_DIR = "/FlightLog/tmp";

	private Button fixTimezones;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.settings_layout, container, false);

		
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(view.getContext());
        // List order fixes the spinner positions: Decimal is 0 and HH:hh is 1, and the listeners
        // map a position back to its string through get(position).
        final List<String> timeFormat = new ArrayList<String>();
        timeFormat.add(TIME_FORMAT_DECIMAL_KEY);
        timeFormat.add(TIME_FORMAT_HH_hh_KEY);
        
        final List<String> dateFormat = new ArrayList<String>();
        dateFormat.add(DATE_FORMAT_MMDDYYYY_KEY);
        dateFormat.add(DATE_FORMAT_DDMMYYYY_KEY);
        
       final Spinner spinner = (Spinner) view.findViewById(R.id.timeFormat);
       ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(view.getContext(),
                android.R.layout.simple_spinner_item, timeFormat);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        
        final Spinner dateSpinner = (Spinner) view.findViewById(R.id.dateFormat);
        ArrayAdapter<String> dateDataAdapter = new ArrayAdapter<String>(view.getContext(),
                android.R.layout.simple_spinner_item, dateFormat);
        dateDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dateSpinner.setAdapter(dateDataAdapter);
        
        
        String currentPref = preferences.getString(TIME_FORMAT_KEY, "");
        // With nothing saved, the default empty string is not in the list, so indexOf yields -1.
        int setPref = timeFormat.indexOf(currentPref);
        spinner.setSelection(setPref);
        
        String currentDatePref = preferences.getString(DATE_FORMAT_KEY, "");
        setPref = dateFormat.indexOf(currentDatePref);
        dateSpinner.setSelection(setPref);
        
        
        
        fixTimezones = (Button) view.findViewById(R.id.fixTimezones);
        fixTimezones.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new FixTimezonesTask().execute();
			}
		});

        final TextView HHhh_help = (TextView) view.findViewById(R.id.entry_format_help);
        // The help text is shown here only when the saved format is HH:hh; otherwise it keeps its
        // layout visibility until the listener sets it.
        if (currentPref.equals(TIME_FORMAT_HH_hh_KEY)){
        	HHhh_help.setVisibility(View.VISIBLE);
        }
        
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(android.widget.AdapterView<?> parent,
					View v, int position, long id) {
				SharedPreferences.Editor editor = preferences.edit();
				// The commit happens before DBManager.fireDataChanged, so the new format is
				// already stored when that call runs.
				editor.putString(TIME_FORMAT_KEY, timeFormat.get(position));
				editor.commit();
				DBManager.fireDataChanged();
				if (timeFormat.get(position).equals(TIME_FORMAT_HH_hh_KEY)) {
					HHhh_help.setVisibility(View.VISIBLE);
				}else {
					HHhh_help.setVisibility(View.INVISIBLE);
				}
			}

			public void onNothingSelected(android.widget.AdapterView<?> parent) {
				
			}
        	
        });
        
        dateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(android.widget.AdapterView<?> parent,
					View v, int position, long id) {
				SharedPreferences.Editor editor = preferences.edit();
				// Unlike the time spinner, a date change only stores the value and calls no
				// DBManager method.
				editor.putString(DATE_FORMAT_KEY, dateFormat.get(position));
				editor.commit();
			}

			public void onNothingSelected(android.widget.AdapterView<?> parent) {
				
			}
        	
        });
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns true only after the write and flush succeed, and false after printing the stack
	 * trace of any IOException. FileNotFoundException is a subclass of IOException and is caught
	 * first.
	 */
	public static boolean saveTextFile(String filename, String stringToSave) {
		try {
			String filesDirectory = FlightLogApplication.getAppContext().getCacheDir().getAbsolutePath();
			
			filesDirectory += FLIGHTLOG_TMP_DIR;

			File directories = new File(filesDirectory );
			// The result of mkdirs is ignored, so a directory that can't be created shows up as an
			// IOException from FileWriter.
			directories.mkdirs();
			
			File dest = new File(directories, filename);
			// An existing file with this name is overwritten.
			// The writer is closed even when the write throws.
			try (FileWriter fw = new FileWriter(dest)) {
				fw.write(stringToSave);
				fw.flush();
			}

			return true;
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return false;
	}

	@Override
	public void onResume(){
		super.onResume();
	}
	
	/**
	 * onPreExecute shows a non-cancelable progress dialog on the UI thread, and doInBackground
	 * runs DBManager.fixTimezones off that thread. onPostExecute then shows a toast, dismisses the
	 * dialog and disables the button, so the fix can't be started again from this view.
	 */
	private class FixTimezonesTask extends AsyncTask<String, Void, Void> {
		public FixTimezonesTask() {
			
		}
		@Override
		protected Void doInBackground(String... params) {
			DBManager.fixTimezones();
			return null;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage("Fixing log timezones...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Toast.makeText(SettingsFragment.this.getContext(), "Time zone fix complete!", Toast.LENGTH_LONG).show();
			// The dialog is cleared after dismissing, so the shared field never points at a
			// dismissed dialog.
			if(progressDialog!=null) { 
				progressDialog.dismiss(); 
				progressDialog = null; 
			} 
			fixTimezones.setText("Fix Complete");
			fixTimezones.setEnabled(false);
			
		}
		
	}

	/**
	 * Held by the fragment rather than the task, so the task's pre- and post-execute steps share
	 * one dialog.
	 */
	ProgressDialog progressDialog = null;
}
