/*
 * Shows a full-screen form for creating or editing one flight log entry, with standard time
 * fields, manual and picker date entry, a registration history list and one row per user-defined
 * column. onViewCreated binds the views, sets today's date and a landing count of 1. The first
 * onResume reads the aircraft and an optional log entry id from the arguments or host intent, and
 * a positive id loads that entry into the form. The chosen date lives in static fields shared with
 * the nested date picker and setDateButton. Saving converts the fields to minutes or integers and
 * hands them, with the custom columns, to DBManager, while delete removes the loaded entry after
 * confirmation.
 */
package com.caldelin.flightlog.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caldelin.flightlog.AircraftLogs;
import com.caldelin.flightlog.R;
import com.caldelin.flightlog.Utils;
import com.caldelin.flightlog.data.DBManager;
import com.caldelin.flightlog.data.LogEntry;
import com.caldelin.flightlog.data.SettingsManager;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.IllegalFieldValueException;

/**
 * The date, the loaded entry and the date button are static so the nested DatePickerFragment and
 * the static setDateButton can reach them; they are therefore shared by every instance of this
 * dialog.
 */
public class AddLogEntryFragmentDialog extends DialogFragment {
	EditText totalTime, landings, dayTime, nightTime, simulatedInstrument, actualInstrument, crossCountryTime, note, fromAirport, toAirport, picTime, dualTime, aircraftRegistration;
	LinearLayout userFields;
	ImageButton dateTextButton, registrationHistory;
	Button addLogEntry, deleteLogEntry;
	/**
	 * Kept as a field because the done listener is built before the dialog exists and only reads
	 * this field when clicked.
	 */
	AlertDialog manualDateDialog = null;

	/**
	 * Filled on the first resume and read by the history picker.
	 */
	List<String> registrations;

	/**
	 * Null for a new entry and set by loadEditLogEntry when editing; it decides whether saving
	 * passes -1 or a real id, and whether delete does anything.
	 */
	static LogEntry logEntry;
	/**
	 * Set once a date is picked in the date picker; until then the picker opens at the loaded
	 * entry's date.
	 */
	static boolean dateChanged;
	boolean loaded;

	/**
	 * Calendar date with a 1-based month, so March is 3; DatePickerDialog counts months from 0, so
	 * conversions happen at the picker.
	 */
	static int day, month, year;

	/**
	 * -1 until set from the arguments, intent extras or the loaded entry; only a positive value
	 * narrows the registration history to one aircraft.
	 */
	long aircraft_id = -1;
	/**
	 * Total time in minutes, refreshed on each edit of the total field and used to pre-fill empty
	 * time fields when they gain focus.
	 */
	int totalTimeValue = 0;

	List<String> userColumns;
	int userColumnCount;
	/**
	 * The array expression also assigns userColumnCount, so the count and the array length are
	 * fixed when the fragment is constructed and match the display-name list at that moment.
	 */
	final EditText userColumnTextFields[] = new EditText[userColumnCount = DBManager.getUserColumnDisplayNames().size()];

	static String date;
	static Button dateButton;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.new_logentry_layout, container, false);

		// Constructed only for its side effects; later code uses DBManager's static methods and
		// passes null to SettingsManager.getInstance, so both get a real context here first.
		new DBManager(view.getContext());
		SettingsManager.getInstance(view.getContext());

		getDialog().setTitle("New Log Entry");

		return view;
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Any format other than mm/dd/yyyy gets the European label.
		TextView dateFormatString = (TextView)view.findViewById(R.id.dateFormat);
		if (SettingsManager.getInstance(view.getContext()).getDateFormatString().equals("mm/dd/yyyy"))
			dateFormatString.setText(getResources().getString(R.string.date_us));
		else
			dateFormatString.setText(getResources().getString(R.string.date_eu));

		totalTime = (EditText)view.findViewById(R.id.totalTime);
		landings = (EditText)view.findViewById(R.id.landings);
		dayTime = (EditText)view.findViewById(R.id.dayTime);
		nightTime = (EditText)view.findViewById(R.id.nightTime);
		simulatedInstrument = (EditText)view.findViewById(R.id.simulatedInstrument);
		actualInstrument = (EditText)view.findViewById(R.id.actualInstrument);
		crossCountryTime = (EditText)view.findViewById(R.id.crosscountryTime);
		note = (EditText)view.findViewById(R.id.note);
		fromAirport = (EditText)view.findViewById(R.id.fromAirport);
		toAirport = (EditText)view.findViewById(R.id.toAirport);

		picTime = (EditText)view.findViewById(R.id.picTime);
		dualTime = (EditText)view.findViewById(R.id.dualTime);
		aircraftRegistration = (EditText)view.findViewById(R.id.aircraftRegistration);
		userFields = (LinearLayout)view.findViewById(R.id.userFields);

		dateTextButton = (ImageButton)view.findViewById(R.id.dateTextButton);
		dateTextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.manual_date_entry_layout, (ViewGroup) getActivity().findViewById(R.id.manual_date_dialog_root));
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(layout);
				Button done = (Button)layout.findViewById(R.id.done_button);

				final EditText manualDate = (EditText)layout.findViewById(R.id.manual_date);
				TextView dateLabel = (TextView)layout.findViewById(R.id.dateLabel);
				// Hint and label follow the same format setting that the parse below uses, so the
				// digit order shown matches the order read.
				if (SettingsManager.getInstance(null).getDateFormatString().equals("mm/dd/yyyy")) {
					manualDate.setHint("mmddyyyy");
					dateLabel.setText("Enter a Date (mmddyyyy)");
				}
				else {
					manualDate.setHint("ddmmyyyy");
					dateLabel.setText("Enter a Date (ddmmyyyy)");
				}

				done.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Dismissed before validating, so an invalid entry still closes the dialog
						// and only a toast reports it.
						manualDateDialog.dismiss();

						String result = manualDate.getText().toString();
						// A seven-digit entry gains a leading zero so a single-digit first part
						// still fills positions 0 and 1; typing 1, 25 and a four-digit year in US
						// order yields month 01 and day 25.
						if (result.length() == 7)
							result = "0"+result;

						// Any length other than eight after padding is rejected; the year is
						// always the last four digits.
						if (result.length() == 8) {
							String monthStr, dayStr, yearStr;

							if (SettingsManager.getInstance(null).getDateFormatString().equals("mm/dd/yyyy")) {
								monthStr = result.substring(0, 2);
								dayStr = result.substring(2, 4);
								yearStr = result.substring(4, result.length());
							} else {
								monthStr = result.substring(2, 4);
								dayStr = result.substring(0, 2);
								yearStr = result.substring(4, result.length());
							}

							try {
								// Non-digit text throws NumberFormatException, which the catch
								// below turns into the same invalid-date toast.
								int monthInt = Integer.parseInt(monthStr);
								int dayInt = Integer.parseInt(dayStr);
								int yearInt = Integer.parseInt(yearStr);

								// throws if the entered date does not exist
								new DateTime().toDateTime(DateTimeZone.UTC).withYear(yearInt).withMonthOfYear(monthInt).withDayOfMonth(dayInt);

								// The static fields change only after the check passes, so a
								// rejected entry leaves the previous date in place.
								month = monthInt;
								day = dayInt;
								year = yearInt;

								setDateButton();
							} catch (Exception e) {
								Toast.makeText(getActivity(), "Invalid date entered.", Toast.LENGTH_LONG).show();
							}

						} else {
							Toast.makeText(getActivity(), "Invalid date entered.", Toast.LENGTH_LONG).show();
						}
					}
				});

				manualDateDialog = builder.create();
				manualDateDialog.show();
			}
		});

		// New entries default to one landing; loadEditLogEntry overwrites it when editing.
		landings.setText("1");

		userColumns = DBManager.getUserColumnDisplayNames();

		registrationHistory = (ImageButton)view.findViewById(R.id.registrationHistory);
		registrationHistory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// registrations is filled in onResume, which runs before the button can be tapped.
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, registrations);

				AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
				b.setTitle("Select Previously Entered")
					.setAdapter(adapter, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							aircraftRegistration.setText(registrations.get(which));
						}
					});
				AlertDialog alert = b.create();
				alert.show();
				
			}
		});

		// Builds one label-and-field row per user column; each field goes into
		// userColumnTextFields at its column index, tagged with its display name, which onResume
		// and createLogEntryObject use to look up the column's type and name.
		if (userColumnCount > 0) {
			userFields.setVisibility(View.VISIBLE);
			for (int i = 0; i < userColumnCount; i++) {
				EditText eT = new EditText(getActivity());
				String displayName = userColumns.get(i);
				String dataType = DBManager.getDataTypeForCustomField(displayName);
				eT.setTag(displayName);
				// Time fields take decimal numbers and, like the built-in time fields, copy the
				// total when focused while empty; Occurrence fields take whole numbers; other
				// types keep the default input.
				if (dataType.equals("Time")) {
					eT.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
					eT.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						public void onFocusChange(View view, boolean hasFocus) {
							if (hasFocus) {
								EditText et = (EditText)view;
								if (et.getText().toString().length() == 0)
									et.setText(Utils.getTimeStringFromMinutes(totalTimeValue, getActivity()));
							}
						}
					});
				}
				else if (dataType.equals("Occurrence"))
					eT.setInputType(InputType.TYPE_CLASS_NUMBER);

				// The same weight-1 params go to the row, label and field, so label and field
				// split the row's width equally.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);

				LinearLayout linearLayout = new LinearLayout(getActivity());
				linearLayout.setOrientation(LinearLayout.HORIZONTAL);
				linearLayout.setLayoutParams(params);

				TextView tV = new TextView(getActivity());
				tV.setTextSize(17);
				tV.setLayoutParams(params);
				tV.setText(displayName);

				linearLayout.addView(tV);

				eT.setLayoutParams(params);
				linearLayout.addView(eT);

				FontLoader.getInstance(getActivity()).applyMediumFont(tV);

				userFields.addView(linearLayout);

				userColumnTextFields[i] = eT;
			}
		}

		dateButton = (Button)view.findViewById(R.id.dateButton);
		// Shows whatever the static date held from an earlier dialog, null on the first;
		// setDateButton further down replaces it with today's date.
		dateButton.setText(date);
		dateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDatePickerDialog(v);
			}
		});
		addLogEntry = (Button)view.findViewById(R.id.add_logentry);
		addLogEntry.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// dismiss runs after the save attempt whether it saved or only showed an error
				// toast.
				createLogEntryObject();
				dismiss();
			}
		});
		deleteLogEntry = (Button)view.findViewById(R.id.delete_logentry);
		// Hidden for new entries; loadEditLogEntry makes it visible when editing.
		deleteLogEntry.setVisibility(View.INVISIBLE);
		deleteLogEntry.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only acts when an entry was loaded; both Yes and No close the whole form, Yes
				// after deleting the row by the entry's id.
				if (logEntry != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(getResources().getString(R.string.delete_log_confirmation))
					.setCancelable(false)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							DBManager.deleteLogEntryWithId(logEntry.getId());
							dialog.cancel();
							dismiss();
						}
					}).setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dismiss();
						}
					});

					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}
			}
		});

		// Each view creation starts at today's date; onResume runs later and replaces it with the
		// entry's date when editing.
		DateTime dt = new DateTime();
		month = dt.getMonthOfYear();
		day = dt.getDayOfMonth();
		year = dt.getYear();

		setDateButton();

		totalTime.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Recomputed on every keystroke so a later focus on an empty time field copies the
				// current total.
				totalTimeValue = Utils.getTimeInMinutes(totalTime.getText().toString());
			}

			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		});

		// Each standard time field is pre-filled with the total only when focused while empty, so
		// a typed value is never overwritten.
		dualTime.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus)
					if (dualTime.getText().toString().length() == 0)
						dualTime.setText(Utils.getTimeStringFromMinutes(totalTimeValue, getActivity()));
			}
		});

		picTime.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus)
					if (picTime.getText().toString().length() == 0)
						picTime.setText(Utils.getTimeStringFromMinutes(totalTimeValue, getActivity()));
			}
		});

		dayTime.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus)
					if (dayTime.getText().toString().length() == 0)
						dayTime.setText(Utils.getTimeStringFromMinutes(totalTimeValue, getActivity()));
			}
		});

		nightTime.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus)
					if (nightTime.getText().toString().length() == 0)
						nightTime.setText(Utils.getTimeStringFromMinutes(totalTimeValue, getActivity()));
			}
		});

		simulatedInstrument.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus)
					if (simulatedInstrument.getText().toString().length() == 0)
						simulatedInstrument.setText(Utils.getTimeStringFromMinutes(totalTimeValue, getActivity()));
			}
		});

		actualInstrument.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus)
					if (actualInstrument.getText().toString().length() == 0)
						actualInstrument.setText(Utils.getTimeStringFromMinutes(totalTimeValue, getActivity()));
			}
		});

		crossCountryTime.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus)
					if (crossCountryTime.getText().toString().length() == 0)
						crossCountryTime.setText(Utils.getTimeStringFromMinutes(totalTimeValue, getActivity()));
			}
		});

		FontLoader.getInstance(getActivity()).
		applyBoldFont(
				addLogEntry,
				deleteLogEntry,
				dateButton
				);

		FontLoader.getInstance(getActivity()).
		applyMediumFont(
				totalTime, 
				landings, 
				dayTime, 
				nightTime, 
				simulatedInstrument, 
				actualInstrument, 
				crossCountryTime, 
				note, 
				fromAirport, 
				toAirport, 
				picTime, 
				dualTime, 
				aircraftRegistration
				);
	}

	/**
	 * Builds a plain Dialog whose window fills the screen; the placeholder RelativeLayout is
	 * replaced by the view from onCreateView when DialogFragment attaches it, so the form itself
	 * appears full-screen.
	 */
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		int height, width;

		height = RelativeLayout.LayoutParams.FILL_PARENT;
		width =  RelativeLayout.LayoutParams.FILL_PARENT;
		RelativeLayout l = new RelativeLayout(getActivity());
		l.setLayoutParams(new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT));

		Dialog d = new Dialog(getActivity());
		d.setContentView(l);
		d.getWindow().setLayout(width, height);

		return d;
	}

	/**
	 * Shown on its own by showDatePickerDialog while reading and writing the outer static date
	 * fields; it opens at the loaded entry's date until a date has been picked, otherwise at the
	 * current static date.
	 */
	public static class DatePickerFragment extends DialogFragment
								implements DatePickerDialog.OnDateSetListener {
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			if (logEntry != null && !dateChanged) {
				year = logEntry.getYear();
				month = logEntry.getMonth();
				day = logEntry.getDay();
			}

			// Subtracts 1 because DatePickerDialog counts months from 0; stored month 3 opens the
			// picker on March.
			return new DatePickerDialog(getActivity(), this, year, month-1, day);
		}

		public void onDateSet(DatePicker view, int y, int m, int d) {
			dateChanged = true;

			// Adds 1 back, so picking March (m = 2) stores 3.
			month = m+1;
			day = d;
			year = y;

			setDateButton();
		}
	}

	/**
	 * The home button returns to AircraftLogs for the current aircraft; CLEAR_TOP removes
	 * activities above an existing AircraftLogs instance.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	    		Intent intent = new Intent(getActivity(), AircraftLogs.class);
	    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("AIRCRAFT_ID", aircraft_id);

				startActivity(intent);
	    		return true;
	    }
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Formats without zero padding in the order the date setting asks for: month 3, day 7 gives
	 * 3/7/ then the year in US order and 7/3/ then the year otherwise. It writes the static
	 * dateButton, so it must run between onViewCreated and onDestroyView.
	 */
	private static void setDateButton() {
		if (SettingsManager.getInstance(null).getDateFormatString().equals("mm/dd/yyyy")) {
			date = month+"/"+day+"/"+year;
			dateButton.setText(date);
		} else {
			date = day+"/"+month+"/"+year;
			dateButton.setText(date);
		}
	}

	public void onResume() {
		super.onResume();

		// The form is filled on the first resume only, so a later resume keeps the user's unsaved
		// edits. The entry is static, so it is cleared first to stop a previously edited entry
		// carrying over into a new one.
		if (loaded)
			return;
		loaded = true;
		logEntry = null;

		// Fragment arguments take priority; the host activity's intent extras are used only when
		// no arguments were given.
		Bundle extras = getArguments();
		if (extras == null)
			extras = getActivity().getIntent().getExtras();

		if (extras != null && extras.containsKey("AIRCRAFT_ID")) {
    		aircraft_id = extras.getLong("AIRCRAFT_ID");
		}

		// Only a positive id loads an entry; zero, a negative id or a missing key leaves the form
		// blank for a new entry.
		if (extras != null && extras.containsKey("LOGENTRY_ID"))
			if (extras.getLong("LOGENTRY_ID") > 0)
				loadEditLogEntry(extras.getLong("LOGENTRY_ID"));

		// Custom fields are filled only for a loaded entry, after loadEditLogEntry has set
		// logEntry.
		if (userColumnCount > 0 && logEntry != null)
			for (int i = 0; i < userColumnCount; i++) {
				EditText editText = userColumnTextFields[i];
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				String timeFormat = prefs.getString("timeFormat", "");

				// With the HH:hh setting the field takes general text input instead of the numeric
				// type set when it was built.
				if (timeFormat.equals("HH:hh"))
					editText.setRawInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_WORDS);

				String name = editText.getTag().toString();

				String type = DBManager.getDataTypeForCustomField(name);

				// Time values are stored as minutes and shown formatted; Integer.parseInt throws
				// if the stored value is not a whole number.
				if (type.equals("Time"))
					editText.setText(Utils.getTimeStringFromMinutes(Integer.parseInt(DBManager.getValueForUserColumn(logEntry.getId(), name)), getActivity()));
				else if (type.equals("Occurrence"))
					editText.setText(DBManager.getValueForUserColumn(logEntry.getId(), name));
				else if (type.equals("Text"))
					editText.setText(DBManager.getValueForUserColumn(logEntry.getId(), name));
			}

		// Runs after loadEditLogEntry, so an edited entry's aircraft decides the list; with no
		// registrations the history button is hidden.
		if (aircraft_id > 0)
			registrations = DBManager.getAircraftRegistrationsForAircraft(aircraft_id);
		else
			registrations = DBManager.getAircraftRegistrations();

		if (registrations.size() == 0)
			registrationHistory.setVisibility(View.GONE);
	}

	/**
	 * Reads the entry by id into the static logEntry and copies its values into the form, turning
	 * stored minutes back into display strings. The delete button turns visible even if no entry
	 * comes back, but delete only acts on a non-null logEntry.
	 */
	private void loadEditLogEntry(long id) {
		logEntry = DBManager.getLogEntryForId(id);

		deleteLogEntry.setVisibility(View.VISIBLE);

		if (logEntry != null) {
			getDialog().setTitle("Edit Log Entry");

			// Setting the static date fields means a save without touching the date keeps the
			// entry's own date.
			year = logEntry.getYear();
			month = logEntry.getMonth();
			day = logEntry.getDay();

			// The button shows the entry's own date string here, not the setDateButton format.
			dateButton.setText(logEntry.getDateString());
			// Replaces any id from the extras, so the registration history and the save both use
			// the entry's aircraft.
			aircraft_id = logEntry.getAircraftId();

			totalTime.setText(Utils.getTimeStringFromMinutes(logEntry.getTotaltime(), getActivity()));
			landings.setText(logEntry.getDayLandings()+"");
			dayTime.setText(Utils.getTimeStringFromMinutes(logEntry.getDayTime(), getActivity()));
			nightTime.setText(Utils.getTimeStringFromMinutes(logEntry.getNightTime(), getActivity()));
			simulatedInstrument.setText(Utils.getTimeStringFromMinutes(logEntry.getSimulatedInstrument(), getActivity()));
			actualInstrument.setText(Utils.getTimeStringFromMinutes(logEntry.getActualInstrument(), getActivity()));
			crossCountryTime.setText(Utils.getTimeStringFromMinutes(logEntry.getCrosscountry(), getActivity()));
			note.setText(logEntry.getNote());
			fromAirport.setText(logEntry.getFromAirport());
			toAirport.setText(logEntry.getToAirport());
			picTime.setText(Utils.getTimeStringFromMinutes(logEntry.getPicTime(), getActivity()));
			dualTime.setText(Utils.getTimeStringFromMinutes(logEntry.getDualTime(), getActivity()));
			aircraftRegistration.setText(logEntry.getRegistration());
		}
	}

	public void onDestroyView() {
		super.onDestroyView();
		// The static button would otherwise keep this dialog's views after it is gone.
		dateButton = null;
	}

	/**
	 * Shown through the activity's support fragment manager under the tag datePicker; the picker
	 * writes its result straight into the static date fields.
	 */
	public void showDatePickerDialog(View v) {
		DialogFragment newFragment = new DatePickerFragment();
		newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
	}

	/**
	 * Turns the form into one DBManager.addLogEntry call: standard times become minutes, and the
	 * custom columns become two parallel comma-joined strings of column names and values.
	 */
	private void createLogEntryObject() {
		try {
			// Only year, month and day replace those of the current UTC time, so the time of day
			// is that of the save; a date that does not exist throws IllegalFieldValueException,
			// caught below.
			DateTime dt = new DateTime().toDateTime(DateTimeZone.UTC).withYear(year).withMonthOfYear(month).withDayOfMonth(day);

			String names = "";
			String values = "";
			for (int i = 0; i < userColumnCount; i++) {
				final EditText textField = userColumnTextFields[i];
				String displayName = textField.getTag().toString();
				String name = DBManager.getUserColumnNameForDisplayName(displayName);
				String type = DBManager.getDataTypeForCustomField(displayName);

				// Every name and value carries a trailing comma and space, the last included;
				// columns a (Text) and b (Occurrence) with inputs x and 3 give names "a, b, " and
				// values " 'x', 3, ".
				names += name+", ";
				int value;

				if (type.equals("Text"))
					values += " "+DatabaseUtils.sqlEscapeString(userColumnTextFields[i].getText().toString())+", ";
				else if (type.equals("Time")) {
					value = Utils.getTimeInMinutes(userColumnTextFields[i].getText().toString());
					values += value+", ";
				}
				else if (type.equals("Occurrence")) {
					// Empty or non-numeric input counts as 0 instead of failing the save.
					try {
						value = Integer.parseInt(userColumnTextFields[i].getText().toString());
					} catch (Exception e) {
						value = 0;
					}
					values += value+", ";
				}
			}

			// Passes -1 as the id for a new entry and the loaded id when editing. An empty
			// landings field counts as 0, but non-numeric text throws and ends in the generic
			// error toast.
			DBManager.addLogEntry((logEntry == null ? -1 : logEntry.getId()), aircraft_id, dt.getMillis(),
					Utils.getTimeInMinutes(totalTime.getText().toString()),
					Utils.getTimeInMinutes(dayTime.getText().toString()),
					Utils.getTimeInMinutes(nightTime.getText().toString()),
					Utils.getTimeInMinutes(picTime.getText().toString()),
					Utils.getTimeInMinutes(dualTime.getText().toString()),
					landings.getText().toString().length() > 0 ? Integer.valueOf(landings.getText().toString()) : 0,
							0,
					Utils.getTimeInMinutes(crossCountryTime.getText().toString()),
					Utils.getTimeInMinutes(simulatedInstrument.getText().toString()),
					Utils.getTimeInMinutes(actualInstrument.getText().toString()),
					fromAirport.getText().toString(),
					toAirport.getText().toString(),
					aircraftRegistration.getText().toString(),
					note.getText().toString(),
					names,
					values, month, day, year);
		} catch (IllegalFieldValueException e) {
			Toast.makeText(getActivity(), "Invalid date entered.", Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Toast.makeText(getActivity(), "An error occured. Please validate your entered data.", Toast.LENGTH_LONG).show();
		}
	}
}
