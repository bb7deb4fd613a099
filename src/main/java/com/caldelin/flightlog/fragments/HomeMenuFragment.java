/*
 * Shows the app's home list, with three fixed rows (New Aircraft, Totals, All Logs) followed by
 * one row per aircraft read from DBManager. A background task fills the shared aircraft field. On
 * the UI thread it then rebuilds the adapter, and the fragment runs that same reload whenever
 * DBManager reports a data change. A tap on a row becomes a call to each registered
 * HomeMenuSelectionListener, or opens the add-aircraft dialog. A long-press on an aircraft row
 * opens a menu to edit it, move it to the top or bottom, or move its logs, and the moves run as
 * tasks that change the database and then reload. A list position past the fixed rows maps to an
 * aircraft index by subtracting TEMPLATES.length, so the adapter's labels and the aircraft list
 * must stay in the same order.
 */
package com.caldelin.flightlog.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.caldelin.flightlog.R;
import com.caldelin.flightlog.Utils;
import com.caldelin.flightlog.data.Aircraft;
import com.caldelin.flightlog.data.DBManager;
import com.caldelin.flightlog.data.SQLDataListener;
import com.caldelin.flightlog.data.SettingsManager;

import java.util.ArrayList;
import java.util.List;

public class HomeMenuFragment extends BaseListFragment
                              implements AdapterView.OnItemSelectedListener,
										  	AdapterView.OnItemClickListener,
											AdapterView.OnItemLongClickListener,
											SQLDataListener {
	
	/**
	 * Labels of the fixed rows that always come before the aircraft rows. Their order is tied to
	 * the position checks in switchView and IconicAdapter.getView (0 add, 1 totals, 2 all logs),
	 * and the array's length is the offset subtracted to reach an aircraft index.
	 */
	public static final String TEMPLATES[] = { "New Aircraft", "Totals", "All Logs" };
	
	/**
	 * Aircraft in the order DBManager.getAllAircraft returns them. It stays null until the first
	 * background load finishes, and every reload replaces the whole list.
	 */
	List<Aircraft> aircraft = null;
	/**
	 * Shared by the move tasks: created on demand in their onPreExecute, then dismissed and set
	 * back to null in any task's onPostExecute.
	 */
	ProgressDialog progressDialog = null;
	/**
	 * Totals row data, rebuilt each time the adapter draws row 1 and set back to null on resume
	 * and around each reload.
	 */
	Aircraft totals = null;
	
	int selectedIndex = -1;
	
	/**
	 * Callbacks told about row taps; registerHomeMenuSelectionListener keeps the same listener
	 * from being added twice.
	 */
	List<HomeMenuSelectionListener> menuSelectionListeners = new ArrayList<>();
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		this.title = getString(R.string.app_name);
		
		// The new instance is discarded; it is created with the view's context before the static
		// DBManager calls that follow.
		new DBManager(view.getContext());
		SettingsManager.getInstance(view.getContext());
		
		// Single choice mode plus the three listeners send taps to switchView and long-presses to
		// the aircraft menu.
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		getListView().setOnItemSelectedListener(this);
		getListView().setOnItemClickListener(this);
		getListView().setOnItemLongClickListener(this);

		// Registered so that dataChanged reloads the list; onDestroyView unregisters it, so the
		// listener lives only as long as the view.
		DBManager.addSQLDataListener(this);
		
		this.totals = null;
		// First load. The list stays hidden until the task's onPostExecute calls updateList and
		// shows it again.
		new LoadDatabaseData().execute("");
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		DBManager.removeSQLDataListener(this);
	}
	
	/**
	 * Builds the row labels as TEMPLATES followed by each aircraft's primary text, so with 2
	 * aircraft the array holds 3 + 2 = 5 entries and the first aircraft sits at position 3. The
	 * list state is saved before the adapter is swapped and restored after it, so a reload keeps
	 * the user's place. It needs aircraft to be non-null, which holds only after a load task has
	 * run.
	 */
	private void updateList() {
		Parcelable state = getListView().onSaveInstanceState();
		
		int offset = TEMPLATES.length;
		String options[] = new String[offset + aircraft.size()];
		
		int index = 0;
		for(int i = 0; i < TEMPLATES.length; i++) {
			options[index] = TEMPLATES[i];
			index++;
		}
		
		for(Aircraft anAircraft : aircraft) {
			options[index] = anAircraft.getPrimaryText();
			index++;
		}

		// An empty database still shows the three fixed rows; the toast points the user to the
		// first one.
		if(aircraft.size() == 0) {
			Toast.makeText(getActivity(), "To get started, create a New Aircraft to begin logging time!", Toast.LENGTH_LONG).show();
		}
		
		getListView().setAdapter(new IconicAdapter(getActivity(), options, TEMPLATES));
		getListView().onRestoreInstanceState(state);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Drops the stored totals when the screen comes back.
		this.totals = null;
	}
	
	/**
	 * Reads all aircraft off the UI thread into the shared field, then rebuilds the adapter on the
	 * UI thread. It runs for the first load and for every dataChanged callback.
	 */
	private class LoadDatabaseData extends AsyncTask<String, Void, Void> {

		@Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the list while the load runs; onPostExecute shows it again.
            setListShown(false);
        }

        @Override
        protected Void doInBackground(String... params) {
            aircraft = DBManager.getAllAircraft();

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void response) {
            super.onPostExecute(response);
            // Dismiss the progress dialog
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            totals = null;
            // Once the screen is gone its list is too; a new view loads its own.
            if(getView() == null) { return; }
            updateList();
            setListShown(true);
        }
    }
	
	private void switchToSettingsScreen() {
		startActivity(new Intent(getActivity(), SettingsFragment.class));
	}

	/**
	 * Opens the aircraft dialog with no arguments. The edit choice in onItemLongClick reuses the
	 * same dialog and adds an AIRCRAFT_ID argument.
	 */
	private void switchToAddAircraftScreen() {
		AddAircraftFragmentDialog dialog = new AddAircraftFragmentDialog();
		dialog.show(getActivity().getSupportFragmentManager(), "Add Aircraft");
	}
	
	/**
	 * Maps a tapped row to an action. Row 0 opens the add dialog, row 1 calls
	 * overallTotalsSelected, row 2 calls aircraftSelected(-1) for all logs, and any later row
	 * calls aircraftSelected with that aircraft's id. With three fixed rows, position 4 becomes
	 * index 1 in aircraft. The view parameter is not read.
	 */
	private void switchView(View view, int position) {
		// Handle menu templates here
		if(position == 0) {
			switchToAddAircraftScreen();
		} else if(position == 1) {
			for(HomeMenuSelectionListener aListener : menuSelectionListeners)
				aListener.overallTotalsSelected();
		} else if( position == 2 ) {
			for(HomeMenuSelectionListener aListener : menuSelectionListeners)
				aListener.aircraftSelected(-1);
		} else {

		int offset = TEMPLATES.length;
		position -= offset;
		
		final Aircraft anAircraft = aircraft.get(position);
		
		for(HomeMenuSelectionListener aListener : menuSelectionListeners)
			aListener.aircraftSelected(anAircraft.getId());
		}
	}

	@Override
	public void dataChanged() {
		new LoadDatabaseData().execute("");
	}
	
	/**
	 * Inflates a fresh row on every call without reusing convertView and picks a layout by
	 * position. Rows 0 to 2 have their own layouts and content; each later row shows one aircraft.
	 */
	class IconicAdapter extends ArrayAdapter {
		Activity context;
		String items[];
		String[] templateOptions;
		
		IconicAdapter(Activity context, String[] items, String[] templateOptions) {
			super(context, R.layout.tablecell_icon, items);
			
			this.context = context;
			this.templateOptions = templateOptions;
			this.items = items;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = context.getLayoutInflater();
			View entryFrame = null;
			
			String item = items[position];

			if( position == 0 ) {
				entryFrame = inflater.inflate(R.layout.tablecell_icon, null);	
				
				TextView primaryText = (TextView)entryFrame.findViewById(R.id.name);
				TextView secondaryText = (TextView)entryFrame.findViewById(R.id.description);
				
				primaryText.setText(item);
				ImageView icon = (ImageView)entryFrame.findViewById(R.id.icon);	
				icon.setImageResource(R.drawable.weight_balance_icon);
				secondaryText.setText("Create a new aircraft to log to!");
				
				FontLoader.getInstance(getActivity()).applyBoldFont(primaryText);
				FontLoader.getInstance(getActivity()).applyMediumFont(secondaryText);
			} else if( position == 1 ) {
				entryFrame = inflater.inflate(R.layout.totals_cell, null);	
				
				TextView primaryText = (TextView)entryFrame.findViewById(R.id.name);
				TextView firstRowRight = (TextView)entryFrame.findViewById(R.id.first_row_right);
				TextView secondRowRight = (TextView)entryFrame.findViewById(R.id.second_row_right);
				TextView thirdRowRight = (TextView)entryFrame.findViewById(R.id.third_row_right);
				TextView fourthRowRight = (TextView)entryFrame.findViewById(R.id.fourth_row_right);

				// These queries run on the UI thread each time this row is drawn, and the result
				// is stored in the fragment's totals field.
				totals = new Aircraft();
				
				int numberOfLogs = DBManager.getNumberOfLogsForAircraft(-1);
				// Each sum is skipped and left at 0 when the log count is 0, so an empty logbook
				// makes only the count query.
				int totalTime = (numberOfLogs > 0) ? DBManager.getAircraftTotalsForId(-1, DBManager.COL_LOG_TOTAL_TIME, -1, -1, null, null) : 0;
				int totalDay = (numberOfLogs > 0) ? DBManager.getAircraftTotalsForId(-1, DBManager.COL_LOG_DAY_TIME, -1, -1, null, null) : 0;
				int totalNight = (numberOfLogs > 0) ? DBManager.getAircraftTotalsForId(-1, DBManager.COL_LOG_NIGHT_TIME, -1, -1, null, null) : 0;
				int totalPIC = (numberOfLogs > 0) ? DBManager.getAircraftTotalsForId(-1, DBManager.COL_LOG_PIC_TIME, -1, -1, null, null) : 0;
				int totalDual = (numberOfLogs > 0) ? DBManager.getAircraftTotalsForId(-1, DBManager.COL_LOG_DUAL_TIME, -1, -1, null, null) : 0;
				int totalLandings = (numberOfLogs > 0) ? DBManager.getAircraftTotalsForId(-1, DBManager.COL_LOG_DAY_LANDINGS, -1, -1, null, null) : 0;
				
				totals.setTotalTime(totalTime);
				totals.setNumberOfLogs(numberOfLogs);
				totals.setTotalLandings(totalLandings);
				totals.setTotalPIC(totalPIC);
				totals.setTotalDual(totalDual);
				totals.setTotalDay(totalDay);
				totals.setTotalNight(totalNight);

				primaryText.setText(item);
				firstRowRight.setText("Total Time: " + Utils.getTimeStringFromMinutes(totals.getTotalTime(), getActivity()));
				secondRowRight.setText("Landings: " + totals.getTotalLandings());
				thirdRowRight.setText("Day: " + Utils.getTimeStringFromMinutes(totals.getTotalDay(), getActivity()) + 
										" Night: " + Utils.getTimeStringFromMinutes(totals.getTotalNight(), getActivity()));
				fourthRowRight.setText("PIC: " + Utils.getTimeStringFromMinutes(totals.getTotalPIC(), getActivity()) + 
										" Dual: " + Utils.getTimeStringFromMinutes(totals.getTotalDual(), getActivity()));

				View background = entryFrame.findViewById(R.id.background);	
				// The totals row always uses the highlight colour, whatever its position.
				background.setBackgroundColor(getResources().getColor(R.color.row_highlight));
				
				FontLoader.getInstance(getActivity()).applyBoldFont(primaryText);
				FontLoader.getInstance(getActivity()).applyMediumFont(firstRowRight);
				FontLoader.getInstance(getActivity()).applyMediumFont(secondRowRight);
				FontLoader.getInstance(getActivity()).applyMediumFont(thirdRowRight);
				FontLoader.getInstance(getActivity()).applyMediumFont(fourthRowRight);
			} else if( position == 2 ) {
				entryFrame = inflater.inflate(R.layout.all_logs_cell, null);	
				
				TextView primaryText = (TextView)entryFrame.findViewById(R.id.name);
				primaryText.setText(item);

				// Both counts are read from the database when the row is drawn, not taken from the
				// loaded aircraft list.
				int numberOfLogs = DBManager.getNumberOfLogsForAircraft(-1);
				int numberOfAircraft = DBManager.getNumberOfAircraft();
				
				TextView secondaryText = (TextView)entryFrame.findViewById(R.id.name_two);
				secondaryText.setText("Aircraft: " + numberOfAircraft + " Logs: " + numberOfLogs);

				FontLoader.getInstance(getActivity()).applyBoldFont(primaryText);
				FontLoader.getInstance(getActivity()).applyMediumFont(secondaryText);
			} else {
				entryFrame = inflater.inflate(R.layout.aircraft_entry_cell, null);	
				
				TextView primaryText = (TextView)entryFrame.findViewById(R.id.name);
				TextView totalTime = (TextView)entryFrame.findViewById(R.id.total);
				TextView secondaryText = (TextView)entryFrame.findViewById(R.id.name_two);
				TextView dayTime = (TextView)entryFrame.findViewById(R.id.name_two_right);
				TextView pic = (TextView)entryFrame.findViewById(R.id.thirdrow_right);
				TextView logs = (TextView)entryFrame.findViewById(R.id.thirdrow_left);
				View background = entryFrame.findViewById(R.id.background);
				
				// Alternate row shading
				if( position % 2 == 1 ) {
					// The check uses the raw list position before the offset is removed, so the
					// first aircraft (position 3) is shaded and the second (position 4) is not.
					background.setBackgroundColor(getResources().getColor(R.color.row_highlight));
				}
				
				int offset = TEMPLATES.length;
				// Turns the list position into an index in aircraft, for example 5 - 3 = 2.
				position -= offset;
				
				Aircraft anAircraft = aircraft.get(position);
				// Aircraft rows use the totals already stored on each Aircraft by the background
				// load, unlike the totals and all-logs rows, which query when drawn.
				int numberOfLogs = anAircraft.getNumberOfLogs();
				int aircraftTotalTime = anAircraft.getTotalTime();
				int aircraftDay = anAircraft.getTotalDay();
				int aircraftNight = anAircraft.getTotalNight();
				int aircraftPIC = anAircraft.getTotalPIC();
				int aircraftDual = anAircraft.getTotalDual();
				
				primaryText.setText(item);
				secondaryText.setText(anAircraft.getSecondaryText());
				totalTime.setText("Total Time: " + Utils.getTimeStringFromMinutes(aircraftTotalTime, getActivity()));
				dayTime.setText("Day: " + Utils.getTimeStringFromMinutes(aircraftDay, getActivity()) + 
									" Night: " + Utils.getTimeStringFromMinutes(aircraftNight, getActivity()));
				pic.setText("PIC: " + Utils.getTimeStringFromMinutes(aircraftPIC, getActivity()) + 
							" Dual: " + Utils.getTimeStringFromMinutes(aircraftDual, getActivity()));
				logs.setText("Logs: "+numberOfLogs);
				
				FontLoader.getInstance(getActivity()).applyBoldFont(primaryText);
				FontLoader.getInstance(getActivity()).applyMediumFont(totalTime, secondaryText, dayTime, pic, logs);
			}
	
			return( entryFrame );
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int index,
			long id) {
	}
	
	@Override
	public void onItemClick(AdapterView<?> listView, View view,
			int index, long itemId) {
		switchView(view, index);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> listView, View view, final int position, long itemId) {

		int offset = TEMPLATES.length;
		if( position > ( offset - 1 ) ) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Aircraft Menu");
		builder.setItems(new CharSequence[]
				{getResources().getString(R.string.edit_aircraft),
						getResources().getString(R.string.menu_aircraft_move_to_top),
						getResources().getString(R.string.menu_aircraft_move_to_bottom),
						getResources().getString(R.string.menu_move_logs_to_aircraft)},
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if( which == 0 ) {
							int offset = TEMPLATES.length;
							// Works out the index again from the position captured at the
							// long-press, against the aircraft list as it is when the choice is
							// made.
							int index = position - offset;

							final Aircraft anAircraft = aircraft.get(index);

							DialogFragment dialogFrag = new AddAircraftFragmentDialog();
							Bundle args = new Bundle();

							// The AIRCRAFT_ID argument is the only difference from the add path in
							// switchToAddAircraftScreen.
							args.putLong("AIRCRAFT_ID", anAircraft.getId());

							dialogFrag.setArguments(args);
							dialogFrag.show(getActivity().getSupportFragmentManager(), "Add Aircraft");
						} else if( which == 1 ) {
							AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
							alertBuilder.setMessage(getResources().getString(R.string.move_aircraft_top_confirmation))
									.setCancelable(false)
									.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
										public void onClick(final DialogInterface dialog, int id) {
											int offset = TEMPLATES.length;
											int index = position - offset;

											final Aircraft anAircraft = aircraft.get(index);

											// The id is passed as a string and the direction as
											// "true"; doInBackground parses both. The constructor
											// flag only chooses the progress message.
											new MoveAircraft(true).execute(anAircraft.getId() + "", "true");

											dialog.cancel();
										}
									})
									.setNegativeButton("No", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});

							AlertDialog alert = alertBuilder.create();
							alert.show();
						} else if( which == 2 ) {
							AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
							alertBuilder.setMessage(getResources().getString(R.string.move_aircraft_bottom_confirmation))
									.setCancelable(false)
									.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
										public void onClick(final DialogInterface dialog, int id) {
											int offset = TEMPLATES.length;
											int index = position - offset;

											final Aircraft anAircraft = aircraft.get(index);

											// Same as the move-to-top case, with "false" as the
											// direction and for the message.
											new MoveAircraft(false).execute(anAircraft.getId() + "", "false");

											dialog.cancel();
										}
									})
									.setNegativeButton("No", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});

							AlertDialog alert = alertBuilder.create();
							alert.show();
						} else if( which == 3 ) {
							int offset = TEMPLATES.length;
							int index = position - offset;

							final Aircraft fromAircraft = aircraft.get(index);
							// Read again from the database on the UI thread to list the targets;
							// the list includes the source aircraft itself.
							final List<Aircraft> availableAircraft = DBManager.getAllAircraft();

							CharSequence[] items = new CharSequence[availableAircraft.size()];
							for(int i = 0; i < availableAircraft.size(); i++) {
								items[i] = availableAircraft.get(i).getPrimaryText();
							}

							AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
							alertBuilder.setTitle(getResources().getString(R.string.menu_move_logs_to_aircraft));
							alertBuilder.setItems(items, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int item) {

									final Aircraft toAircraft = availableAircraft.get(item);
									Log.d("Move", "Selected to move logs to: " + toAircraft.getPrimaryText());

									// The task reloads the aircraft list before it redraws it.
									new MoveAircraftLogs(fromAircraft.getId(), toAircraft.getId()).execute("");
								}
							});
							alertBuilder.show();
						}
					}
				});
		builder.show();
		}

		return( true );
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
	}
	
	/**
	 * Adds a listener once; registering an equal listener again is ignored, so it is never told
	 * twice.
	 */
	public void registerHomeMenuSelectionListener(HomeMenuSelectionListener aListener) {
		if( !menuSelectionListeners.contains(aListener) ) {
			menuSelectionListeners.add(aListener);
		}
	}
	
	/**
	 * Removes one matching entry; a listener that was never registered is simply not found.
	 */
	public void removeHomeMenuSelectionListener(HomeMenuSelectionListener aListener) {
		menuSelectionListeners.remove(aListener);
	}

	/**
	 * Moves one aircraft in the database, reloads all aircraft and redraws, with a progress dialog
	 * that cannot be cancelled shown while it works. params[0] is the aircraft id as a decimal
	 * string, and params[1] is the direction read by Boolean.parseBoolean, with "true" meaning
	 * top.
	 */
	private class MoveAircraft extends AsyncTask<String, Void, Void> {

		boolean toTop = false;

		public MoveAircraft(boolean toTop) {
			this.toTop = toTop;
		}

		@Override
		protected Void doInBackground(String... params) {
			DBManager.moveAircraft(Long.parseLong(params[0]), Boolean.parseBoolean(params[1]));
			aircraft = DBManager.getAllAircraft();

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Showing progress dialog

			if(progressDialog == null) {
				// If a dialog is still open from another task, it is reused, so both tasks share a
				// single dialog.
				progressDialog = new ProgressDialog(getActivity());
			}
			progressDialog.setMessage("Moving aircraft to " + (toTop ? "top" : "bottom") + "...");
			progressDialog.setCancelable(false);
			progressDialog.show();

			// Cleared before the work starts; onPostExecute clears it again before the list is
			// rebuilt.
			totals = null;

			setListShown(false);
		}

		@Override
		protected void onPostExecute(Void response) {
			super.onPostExecute(response);
			// Dismiss the progress dialog
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			totals = null;
			// Once the screen is gone its list is too; a new view loads its own.
			if(getView() == null) { return; }
			updateList();
			setListShown(true);
		}
	}

	/**
	 * Gives every log of the source aircraft to the target aircraft, then reloads and redraws just
	 * as MoveAircraft does. The argument passed to execute is not read; both ids come from the
	 * constructor.
	 */
	private class MoveAircraftLogs extends AsyncTask<String, Void, Void> {

		long fromAircraft;
		long toAircraft;

		public MoveAircraftLogs(long fromAircraft, long toAircraft) {
			this.fromAircraft = fromAircraft;
			this.toAircraft = toAircraft;
		}

		@Override
		protected Void doInBackground(String... params) {
			// Fetches all of the source aircraft's logs and hands that list to
			// updateAircraftForLogs with the target id; choosing the same aircraft as source and
			// target still runs both calls.
			DBManager.updateAircraftForLogs(DBManager.getAllLogsForAircraft(fromAircraft, -1, -1, null, null), toAircraft);
			aircraft = DBManager.getAllAircraft();

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Showing progress dialog

			if(progressDialog == null) {
				progressDialog = new ProgressDialog(getActivity());
			}
			progressDialog.setMessage("Moving aircraft logs...");
			progressDialog.setCancelable(false);
			progressDialog.show();

			totals = null;

			setListShown(false);
		}

		@Override
		protected void onPostExecute(Void response) {
			super.onPostExecute(response);
			// Dismiss the progress dialog
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			totals = null;
			// Once the screen is gone its list is too; a new view loads its own.
			if(getView() == null) { return; }
			updateList();
			setListShown(true);
		}
	}
}
