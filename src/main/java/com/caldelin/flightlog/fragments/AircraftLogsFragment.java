/*
 * Shows the log entries of one aircraft, or of every aircraft when the aircraft id is -1, as a
 * list. The list can be filtered by a date range and by required log and aircraft columns, which
 * are read from the fragment arguments or the activity's intent extras. loadValues reads those
 * values, sets the title and starts LoadDatabaseData, which queries DBManager off the UI thread
 * and passes the result to updateList on the UI thread. When a real aircraft is shown, the two
 * TEMPLATES rows come first, so IconicAdapter, switchView and the long-click menu all subtract
 * TEMPLATES.length from a row position before indexing logs. The fragment registers as an
 * SQLDataListener in onViewCreated and reloads whenever dataChanged fires.
 */
package com.caldelin.flightlog.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldelin.flightlog.R;
import com.caldelin.flightlog.Utils;
import com.caldelin.flightlog.data.Aircraft;
import com.caldelin.flightlog.data.DBManager;
import com.caldelin.flightlog.data.LogEntry;
import com.caldelin.flightlog.data.SQLDataListener;
import com.caldelin.flightlog.data.SettingsManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AircraftLogsFragment extends BaseListFragment implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, SQLDataListener
{

	/**
	 * Rows placed above the logs only when the aircraft id is greater than -1. Their order
	 * matters: switchView and IconicAdapter treat position 0 as edit and position 1 as add.
	 */
	public static final String[] TEMPLATES = new String[] {"Edit Aircraft","Add new Log Entry"};
	
	/**
	 * Aircraft being shown. Id -1 means no single aircraft: no template rows are shown, and -1 is
	 * passed to the log query. An unknown id also falls back to an Aircraft with id -1.
	 */
	Aircraft aircraft;
	/**
	 * Result of the last finished load, assigned only in onPostExecute. It stays null until then,
	 * and updateList, the click handlers and the adapter all index into it.
	 */
	List<LogEntry> logs;
	
	ProgressDialog progressDialog = null;
	
	/**
	 * -1 means not supplied. The title logic in loadValues treats any value above 0 as an active
	 * date filter.
	 */
	long startDate = -1, endDate = -1;
	/**
	 * Null unless the extras carry the key. Passed unchanged to DBManager.getAllLogsForAircraft,
	 * together with requiredAircraftColumns.
	 */
	ArrayList<String> requiredColumns = null;
	ArrayList<String> requiredAircraftColumns = null;
	
	String fromScreen = "HOME_SCREEN";
	
	//arg1 100 shows the loading dialog, 101 refreshes the list and dismisses it
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(msg.arg1 == 100)
			{
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage("Loading Logs...");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			else if(msg.arg1 == 101)
			{
				updateList();
				if(progressDialog != null)
				{
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		}
	};
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
        
		try
		{
			// setBackground is missing on older Android versions, so the NoSuchMethodError is
			// caught there and the view keeps its default background.
			view.setBackground(view.getContext().getResources().getDrawable(R.drawable.vignette));
		}
		catch(NoSuchMethodError e)
		{
			
		}
		
		// The new instance is not kept; the call is made before any of the static DBManager calls
		// in this fragment.
		new DBManager(view.getContext());
		SettingsManager.getInstance(view.getContext());
		
		//add divider
		getListView().setFooterDividersEnabled(true);
		getListView().setOnItemSelectedListener(this);
		getListView().setOnItemClickListener(this);
		getListView().setOnItemLongClickListener(this);
		
		loadValues(getArguments());
		
		// Registered once the list listeners are set up, and removed again in onDestroyView.
		DBManager.addSQLDataListener(this);
	}
	
	/**
	 * Null args fall back to the intent extras. Each key that is present overwrites its field;
	 * absent keys leave the previous values in place. Without AIRCRAFT_ID the title is not set and
	 * nothing is loaded.
	 */
	public void loadValues(Bundle args)
	{
		Bundle extras = args;
		
		if(extras == null)
		{
			extras = getActivity().getIntent().getExtras();
		}
		
		//Check our starting and ending date
		if(extras != null && extras.containsKey("START_DATE"))
			startDate = extras.getLong("START_DATE");
		if(extras != null && extras.containsKey("END_DATE"))
			endDate = extras.getLong("END_DATE");
		
		if(extras != null && extras.containsKey("REQUIRED_FIELDS"))
		{
			requiredColumns = extras.getStringArrayList("REQUIRED_FIELDS");
		}
		
		if(extras != null && extras.containsKey("FROM_SCREEN"))
		{
			fromScreen = extras.getString("FROM_SCREEN");
		}
		
		if(extras != null && extras.containsKey("REQUIRED_AIRCRAFT_PROPERTIES"))
		{
			requiredAircraftColumns = extras.getStringArrayList("REQUIRED_AIRCRAFT_PROPERTIES");
		}
		
		//Load data based on the fragment we are currently at
		if(extras != null && extras.containsKey("AIRCRAFT_ID"))
		{
			long aircraftId = extras.getLong("AIRCRAFT_ID");
			// All-aircraft path. Example: START_DATE given with id -1 gives the title "Query
			// Logs"; no filters give "All Logs". The return skips the lookup by id below.
			if(aircraftId == -1){
				aircraft = new Aircraft();
				aircraft.setId(-1);
				if(requiredAircraftColumns != null && requiredAircraftColumns.size() > 0
						|| (requiredColumns != null && requiredColumns.size() > 0)
						|| (startDate > 0 || endDate > 0))
					getActivity().setTitle(getString(R.string.app_name) +" - Query Logs");
				else
					getActivity().setTitle(getString(R.string.app_name) +" - All Logs");
				new LoadDatabaseData().execute("");
				return;
			}
			aircraft = DBManager.getAircraftForId(aircraftId);
			
			// An id with no matching aircraft gets an id -1 placeholder, so no template rows are
			// shown and the query runs with -1. Unlike the all-aircraft branch, a date filter
			// alone does not switch the title to "Query Logs" here.
			if(aircraft == null){
				aircraft = new Aircraft();
				aircraft.setId(-1);
			}
			
			if(requiredAircraftColumns != null && requiredAircraftColumns.size() > 0
					|| (requiredColumns != null && requiredColumns.size() > 0))
				getActivity().setTitle(getString(R.string.app_name)+" - Query Logs");
			else
				getActivity().setTitle(getString(R.string.app_name)+" - " + aircraft.getPrimaryText());
			new LoadDatabaseData().execute("");
		}
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		DBManager.removeSQLDataListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
	    switch (item.getItemId()) {

	    	default:
	    		return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Runs loadValues again on every resume, so the title is reset and a fresh
		// LoadDatabaseData starts, besides the load begun in onViewCreated.
		Bundle extras = getArguments();
		
		if(extras == null)
		{
			extras = getActivity().getIntent().getExtras();
		}
		loadValues(extras);
	}
	
	/**
	 * Builds the row strings with the templates first, then one date string per log. Example:
	 * aircraft id 5 with 3 logs gives [Edit Aircraft, Add new Log Entry, d1, d2, d3]. Requires
	 * logs to be non-null.
	 */
	private void updateList()
	{
		
		//Save our listview position so we can restore it
		Parcelable state = getListView().onSaveInstanceState();
		
		String[] logEntries = null;
		
		if(aircraft.getId() > -1)
			logEntries = new String[TEMPLATES.length + logs.size()];
		else
			logEntries = new String[logs.size()];
		
		//Add templates into aircraft entries list
		int itemCount = 0;
		if(aircraft.getId() > -1)
		{
			for(int i = 0; i < TEMPLATES.length; i++)
				logEntries[itemCount++] = TEMPLATES[i]; 
		}
		
		//Now add the log entries
		for(LogEntry log : logs)
		{
			logEntries[itemCount++] = log.getDateString();
		}

		// Only reachable with id -1, because a real aircraft always adds the two template rows.
		// The count for -1 tells an empty logbook apart from a query that matched nothing.
		if(logEntries.length == 0)
		{
			if(DBManager.getNumberOfLogsForAircraft(-1) == 0)
			{
				String[] values = new String[]{"You have not added any log entries yet!  To get started, create an 'Aircraft' from FlightLog's homescreen.  FlightLog uses 'Aircraft' for log entry organiztion to help give you awesome pilot statistics!"};
				getListView().setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, values));
				// Keeps the message row from being treated as a log. The listener is attached
				// again once real rows are shown.
				getListView().setOnItemClickListener(null); //disables click listener
			}
			else
			{
				String[] values = new String[]{"No logs match your query."};
				getListView().setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, values));
				getListView().setOnItemClickListener(null); //disables click listener
			}
		}
		else
		{
			getListView().setAdapter(new IconicAdapter(getActivity(), logEntries ,TEMPLATES));
			getListView().setOnItemClickListener(this);
			//restore the listview selection
			getListView().onRestoreInstanceState(state);
		}
	}
	
	//used when item is clicked
	private void switchView(View v, int position)
	{
		// v is not used; the long-click menu passes null. Example: id 5, position 3 gives
		// logs.get(1), while id -1, position 0 gives logs.get(0).
		if(aircraft.getId() > -1 && position == 0)
		{
			//clicking on edit aircraft
			DialogFragment df = new AddAircraftFragmentDialog();
			
			Bundle bun = new Bundle();
			bun.putLong("AIRCRAFT_ID", aircraft.getId());
			df.setArguments(bun);
			df.show(getActivity().getSupportFragmentManager(), "Add Aircraft");
			
		}
		else if(aircraft.getId() > -1 && position == 1)
		{
			//clicking on add new log entry
			HomeMenuSelectionListener listener = (HomeMenuSelectionListener) getActivity();
			// -1 as the second argument requests a new entry, while the branch below passes an
			// existing entry's id.
			listener.addLogEntryScreenSelected(aircraft.getId(), -1);
		}
		else
		{
			//clicking on one of the cells
			int templatesPosition = (aircraft.getId() <= -1 ? 0 : TEMPLATES.length);
			LogEntry entry = logs.get(position - templatesPosition);
			HomeMenuSelectionListener listener = (HomeMenuSelectionListener) getActivity();
			listener.addLogEntryScreenSelected(aircraft.getId(), entry.getId());
			
		}
	}
	
	@Override
	public void dataChanged() {
		
		// Any database change triggers a full reload with the current aircraft and filters.
		new LoadDatabaseData().execute("");
	}
	
	@Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) 
    {
		switchView(view, position);
    }
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {

		// Only log rows open this menu; the template rows come first where they are shown.
		if(position >= (aircraft.getId() <= -1 ? 0 : TEMPLATES.length)){
			// Option 0 behaves like a tap through switchView. Option 1 opens a second dialog to
			// pick the aircraft the log moves to.
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
			alertBuilder.setTitle("Aircraft Menu");
			alertBuilder.setItems(new CharSequence[] {getResources().getString(R.string.edit_logentry),
					getResources().getString(R.string.menu_move_log_to_aircraft)}, 
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							if(which == 0)
								switchView(null, position);
							else if(which == 1)
							{
								int templatesPosition = (aircraft.getId() <= -1 ? 0 : TEMPLATES.length);
								// The entry is looked up when the option is chosen, from the
								// position captured at the long press, with the same template
								// shift as switchView.
								final LogEntry entry = logs.get(position - templatesPosition);
								// Every aircraft is offered, including the one currently shown.
								final List<Aircraft> aircraftList = DBManager.getAllAircraft();
								
								CharSequence[] aircraftTitles = new CharSequence[aircraftList.size()];
								
								for(int i = 0; i < aircraftList.size(); i++)
									aircraftTitles[i] = aircraftList.get(i).getPrimaryText();
								
								AlertDialog.Builder aircraftBuilder = new AlertDialog.Builder(getActivity());
								aircraftBuilder.setTitle(getResources().getString(R.string.menu_move_logs_to_aircraft));
								
								aircraftBuilder.setItems(aircraftTitles, 
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which) 
										{
											// This local variable shadows the field; the field
											// still holds the aircraft being shown.
											Aircraft aircraft = aircraftList.get(which);
											Log.d("Move", "Selected to move logs to: " + aircraft.getPrimaryText());
											
											// The single entry is wrapped in a list because
											// updateAircraftForLogs takes a list. The shown list
											// changes only if DBManager then calls dataChanged.
											DBManager.updateAircraftForLogs(new ArrayList<LogEntry>() 
														{
															{
																add(entry);
															}
														}, 
														aircraft.getId());
										}
									});
									aircraftBuilder.show();
							}
						}
					});
			alertBuilder.show();
		}
		// Returns true for template rows too, so a long press on them is consumed and does
		// nothing.
		return true;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
	{
		
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) 
	{
		
	}

	/**
	 * Hides the list in onPreExecute, queries in the background using the current field values,
	 * and shows the list again after updateList in onPostExecute.
	 */
	private class LoadDatabaseData extends AsyncTask<String, Void, List<LogEntry>>
	{

		
		@Override
        protected void onPreExecute() 
        {

            super.onPreExecute();
            setListShown(false);
        }
		
		@Override
		protected List<LogEntry> doInBackground(String... params) 
	    {
			// This runs off the UI thread. The logs field is replaced only in onPostExecute, on the
			// UI thread, so the adapter and the click handlers never see a half-loaded change.
			return DBManager.getAllLogsForAircraft(AircraftLogsFragment.this.aircraft.getId(), startDate, endDate, requiredColumns, requiredAircraftColumns);
	    }
	
	    @Override
	    protected void onPostExecute(List<LogEntry> result)
	    {
	    	super.onPostExecute(result);
	    	// Once the screen is left its list is gone; a new view loads again.
	    	if(getView() == null)
	    		return;
	    	logs = result;
	    	updateList();
	    	setListShown(true);
	    }
	    
	  
	}
	
	/**
	 * The items array comes from updateList. Log details are read from the outer logs and aircraft
	 * fields, and templateOptions is stored but not read in getView.
	 */
	class IconicAdapter extends ArrayAdapter
	{
	   Activity context;
	   String[] templateOptions;
	   String[] items;
	   
	   IconicAdapter(Activity context, String[] items, String[] templateOptions) 
	   {
	     super(context, R.layout.tablecell_icon, items);
	     this.context=context;
	     this.templateOptions = templateOptions;
	     this.items = items;
	   }
	
	   @Override
	   public View getView(int position, View convertView, ViewGroup parent) 
	   {
	     	LayoutInflater inflater=context.getLayoutInflater();
			View view = null;
			
			// A new view is inflated on every call instead of reusing convertView. Log rows then
			// replace this layout with log_entry_cell.
			view = inflater.inflate(R.layout.tablecell_icon, null);
			
			//template cell layout
			TextView nameText = (TextView) view.findViewById(R.id.name);
			TextView descriptionText = (TextView) view.findViewById(R.id.description);
			String item = items[position];
			nameText.setText(item);
			
			if(aircraft.getId() > -1 && position == 0) 
			{
				ImageView icon = (ImageView) view.findViewById(R.id.icon);
				icon.setImageResource(R.drawable.weight_balance_icon);
				descriptionText.setText("Edit this Aircraft");
				FontLoader.getInstance(getActivity()).applyBoldFont(nameText);
				FontLoader.getInstance(getActivity()).applyMediumFont(descriptionText);
			}
			else if(aircraft.getId() > -1 && position == 1) 
			{
				ImageView icon = (ImageView) view.findViewById(R.id.icon);
				icon.setImageResource(R.drawable.clip_board);
				descriptionText.setText("Create Log Entry for this aircraft");
				FontLoader.getInstance(getActivity()).applyBoldFont(nameText);
				FontLoader.getInstance(getActivity()).applyMediumFont(descriptionText);
			}
			else
			{
				view = inflater.inflate(R.layout.log_entry_cell, null);
				
				View highlight = view.findViewById(R.id.background);
				
				// Highlights every other row by absolute position. With templates, the first log
				// sits at position 2 and is highlighted; without them, it sits at position 0.
				if(position % 2 == 0)
					highlight.setBackgroundColor(getResources().getColor(R.color.row_highlight));
				
				TextView name = (TextView) view.findViewById(R.id.name);
				
				int templatesPosition = (aircraft.getId() <= -1 ? 0 : TEMPLATES.length);
				// Same shift as in switchView. Example: id 5, position 2 gives logs.get(0).
				LogEntry entry = logs.get(position - templatesPosition);
				
				TextView landings = (TextView) view.findViewById(R.id.landings);
				// Durations are stored in minutes and formatted by Utils.getTimeStringFromMinutes.
				// The landings count shows day landings only.
				landings.setText("Total: " + Utils.getTimeStringFromMinutes(entry.getTotaltime(), getActivity()) +
						" Landings: " + entry.getDayLandings());
				
				TextView registration = (TextView) view.findViewById(R.id.registration);
				registration.setText(entry.getRegistration());
				
				TextView nightTime = (TextView) view.findViewById(R.id.total_right);
				nightTime.setText("Day: " + Utils.getTimeStringFromMinutes(entry.getDayTime(), getActivity())+
						" Night: " + Utils.getTimeStringFromMinutes(entry.getNightTime(), getActivity()));
				
				TextView tofrom = (TextView) view.findViewById(R.id.tofrom);
				tofrom.setText(entry.getFromAirport() + "-" + entry.getToAirport());
				
				TextView picDual = (TextView) view.findViewById(R.id.tofrom_right);
				picDual.setText("PIC: " + Utils.getTimeStringFromMinutes(entry.getPicTime(), getActivity())
						+" Dual: " + Utils.getTimeStringFromMinutes(entry.getDualTime(), getActivity()));
				
				TextView note = (TextView) view.findViewById(R.id.note);
				note.setText("Note: " + entry.getNote());
				
				// The title is the log's date string that updateList put into items.
				name.setText(item);
				
				FontLoader.getInstance(getActivity()).applyBoldFont(name);
				FontLoader.getInstance(getActivity()).applyMediumFont(landings);
				FontLoader.getInstance(getActivity()).applyMediumFont(registration);
				FontLoader.getInstance(getActivity()).applyMediumFont(nightTime);
				FontLoader.getInstance(getActivity()).applyMediumFont(tofrom);
				FontLoader.getInstance(getActivity()).applyMediumFont(picDual);
				FontLoader.getInstance(getActivity()).applyMediumFont(note);
			}
			return view;
	   }
	}

}
