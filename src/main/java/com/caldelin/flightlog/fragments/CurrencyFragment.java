/*
 * Keeps a list of dated items, each with a name, issue date and a validity length in a unit, and
 * shows how much time each has left. The form at the top adds an item or, after Edit Item in the
 * long-press options, saves changes to the selected one. The chosen date lives in static fields
 * shared by the fragment, the static DatePickerFragment and setDateButton. The static
 * selectedCurrencyItem marks edit mode until a save clears it. Every list refresh reloads the
 * items from DBManager. A receiver registered between onStart and onStop reloads the list when the
 * "databasedownloaded" action is broadcast.
 */
package com.caldelin.flightlog.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.caldelin.flightlog.R;
import com.caldelin.flightlog.data.CurrencyItem;
import com.caldelin.flightlog.data.DBManager;
import com.caldelin.flightlog.data.SettingsManager;

import java.util.Calendar;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class CurrencyFragment extends BaseFragment implements AdapterView.OnItemLongClickListener {
    ListView listView;
    Spinner fieldType;
    Button addFieldButton;
    Button helpButton;
    EditText currencyName, goodFor;
    /**
     * Kept as fields so the option buttons' handlers can dismiss the dialog that contains them.
     */
    AlertDialog fieldOptions = null,
                renameDialog = null;
    List<CurrencyItem> currencyItems;
    /**
     * Non-null while an item is being edited; static so the static DatePickerFragment can read it.
     */
    static CurrencyItem selectedCurrencyItem;
    PeriodFormatter formatter;
    BroadcastReceiver broadcastReceiver;
    /**
     * Static so the static DatePickerFragment and setDateButton can reach them; the button is the
     * one from the most recently created view.
     */
    static Button dateIssued;
    static String date;
    /**
     * Day, month and year of the form's date, with month 1-based (1 to 12) as Joda-Time gives it.
     */
    static int day;
    static int month;
    static int year;

    public CurrencyFragment() {
        // Prints a period as years, months, weeks and days with matching singular or plural words;
        // for example 2 years, 1 month, 1 week and 3 days prints "2 years 1 month 1 week 3 days".
        formatter = new PeriodFormatterBuilder()
                .appendYears()
                .appendSuffix(" year ", " years ")
                .appendMonths()
                .appendSuffix(" month ", " months ")
                .appendWeeks()
                .appendSuffix(" week ", " weeks ")
                .appendDays()
                .appendSuffix(" day", " days")
                .printZeroAlways()
                .toFormatter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.currency_layout, container,
                false);

        listView = (ListView)view.findViewById(R.id.aircraft_logs);
        listView.setOnItemLongClickListener(this);

        fieldType = (Spinner)view.findViewById(R.id.fieldType);

        addFieldButton = (Button)view.findViewById(R.id.add_field);
        currencyName = (EditText)view.findViewById(R.id.currencyName);
        goodFor = (EditText)view.findViewById(R.id.goodFor);
        dateIssued = (Button)view.findViewById(R.id.dateButton);
        helpButton = (Button)view.findViewById(R.id.help);
        FontLoader.getInstance(view.getContext()).applyBoldFont(helpButton);
        FontLoader.getInstance(view.getContext()).applyBoldFont(addFieldButton);
        FontLoader.getInstance(view.getContext()).applyBoldFont(dateIssued);

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getResources().getString(R.string.currency_screen_details))
                        .setCancelable(true)
                        .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // The spinner lists DBManager.getCurrencyTimeUnits(); selectCurrencyItem uses the same
        // list to find an item's unit position.
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_item, DBManager.getCurrencyTimeUnits());

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        fieldType.setAdapter(adapter);

        // The form's date starts at today.
        DateTime dateTime = new DateTime();
        month = dateTime.getMonthOfYear();
        day = dateTime.getDayOfMonth();
        year = dateTime.getYear();

        addFieldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An edited item may keep its own name; any other name in use is refused.
                boolean isEditing = (selectedCurrencyItem != null);

                // A blank name makes the button do nothing.
                if(currencyName.getText().length() > 0) {
                    if(!(isEditing && currencyName.getText().toString().equals(selectedCurrencyItem.getName())) && DBManager.currencyNameExists(currencyName.getText().toString())) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getResources().getString(R.string.error_currency_name_exists))
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        updateList();
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        // The chosen day at midnight in the default time zone, stored as epoch
                        // milliseconds.
                        DateTime dateTime = new DateTime(year, month, day, 0, 0, 0, 0);
                        long dateIssued = dateTime.getMillis();


                        // A blank or non-numeric "good for" entry is saved as 0.
                        long goodForValue = 0;
                        try {
                            goodForValue = Long.parseLong(goodFor.getText().toString());
                        } catch(NumberFormatException e) {

                        }

                        // -1 when nothing is being edited, otherwise the edited item's id.
                        long currencyItemId = -1;
                        if(selectedCurrencyItem != null) {
                            currencyItemId = selectedCurrencyItem.getId();
                        }

                        String unit = fieldType.getSelectedItem().toString();
                        DBManager.addCurrencyItemToDatabase(currencyItemId,
                                currencyName.getText().toString(),
                                dateIssued,
                                goodForValue,
                                unit);

                        // After saving, the form returns to add mode: fields empty, no selection,
                        // date back to today and the button text reset.
                        currencyName.setText("");
                        goodFor.setText("");
                        selectedCurrencyItem = null;

                        dateTime = new DateTime();
                        month = dateTime.getMonthOfYear();
                        day = dateTime.getDayOfMonth();
                        year = dateTime.getYear();
                        setDateButton();

                        addFieldButton.setText(getResources().getString(R.string.btn_add_currency_item));
                        updateList();
                    }
                }
            }
        });
        FontLoader.getInstance(view.getContext()).applyBoldFont(addFieldButton);

        setDateButton();
        dateIssued.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePickerDialog(view);
            }
        });

        return view;
    }
    public void showDatePickerDialog(View v) {
        DialogFragment newFragment = new DatePickerFragment();
        // Shown through the activity's support fragment manager so the dialog lives apart from
        // this fragment.
        newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
    }
    /**
     * Static nested, so the framework can recreate it without an outer fragment; it talks to
     * CurrencyFragment only through the static fields.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar c = Calendar.getInstance();
            // When editing an item, start the picker at its issue date while the button still
            // shows it. A date picked since then is kept.
            if(selectedCurrencyItem != null && dateIssued.getText().toString().equals(selectedCurrencyItem.getDateString())) {
                // This overwrites the shared date fields with the item's issue date before the
                // dialog opens.
                DateTime dateTime = new DateTime(selectedCurrencyItem.getIssueDate());

                year = dateTime.getYear();
                month = dateTime.getMonthOfYear();
                day = dateTime.getDayOfMonth();
            }

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month - 1, day);
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            // The picker's 0-based month is raised back to 1-based; the parameters shadow the
            // static fields, so those are written through the class name.
            month = month + 1;
            CurrencyFragment.month = month;
            CurrencyFragment.day = day;
            CurrencyFragment.year = year;
            setDateButton();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        new DBManager(getActivity());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new receiver is made on each start and unregistered in onStop, keeping registration
        // paired with the visible lifetime.
        broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                updateList();
            }
        };

        IntentFilter intentFilter = new IntentFilter("com.caldelin.flightlog.databasedownloaded");
        // The filter matches the "databasedownloaded" action only in the default category.
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        getActivity().registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so edits made elsewhere show up.
        updateList();
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    private void updateList() {
        // The scroll position is saved before the adapter is replaced and restored after, so a
        // refresh does not jump back to the top.
        Parcelable state = listView.onSaveInstanceState();
        // currencyItems maps a long-pressed index to its item. It must follow the same order as the
        // adapter's rows.
        currencyItems = DBManager.getCurrencyItems();
        listView.setAdapter(new CurrencyAdapter(getActivity(), DBManager.getCurrencyItems()));
        listView.onRestoreInstanceState(state);
    }

    /**
     * Turns each item into a row showing its name, issue date and the time left until it expires.
     */
    class CurrencyAdapter extends ArrayAdapter {
        Activity context;
        List<CurrencyItem> items;
        CurrencyAdapter(Activity context, List<CurrencyItem> items) {
            super(context, R.layout.tablecell_icon, items);
            this.context = context;
            this.items = items;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            // A new row is inflated on every call; the recycled view passed in is not reused.
            convertView = inflater.inflate(R.layout.currency_item, null);
            TextView name, dateIssued, goodFor;
            name = (TextView) convertView.findViewById(R.id.name);
            dateIssued = (TextView) convertView.findViewById(R.id.date_issued);
            goodFor = (TextView) convertView.findViewById(R.id.good_for);

            FontLoader.getInstance(getActivity()).applyBoldFont(name);
            FontLoader.getInstance(getActivity()).applyBoldFont(dateIssued);

            DateTime issuedDate = new DateTime(items.get(position).getIssueDate());
            // Starts as now, so an item whose unit is not Years, Months or Days has no time left.
            DateTime expiryDate = new DateTime();

            if(items.get(position).getGoodForType().equals("Years")) {
                expiryDate = issuedDate.plusYears((int)items.get(position).getGoodFor());
            } else if(items.get(position).getGoodForType().equals("Months")) {
                expiryDate = issuedDate.plusMonths((int) items.get(position).getGoodFor());
            } else if(items.get(position).getGoodForType().equals("Days")) {
                expiryDate = issuedDate.plusDays((int)items.get(position).getGoodFor());
            }

            DateTime currentDate = new DateTime();
            // Period from now to the expiry date, negative once the item has expired.
            Period period = new Period(currentDate, expiryDate);
            String output = formatter.print(period);

            // Green with at least a month left, amber with more than two weeks, red otherwise,
            // expired included; 25 days left is 3 weeks 4 days (amber), while 20 days is 2 weeks 6
            // days (red).
            if(period.getYears() > 0 || period.getMonths() > 0) {
                goodFor.setTextColor(Color.parseColor("#006400"));
            } else if (period.getWeeks() > 2) {
                goodFor.setTextColor(Color.parseColor("#ffb400"));
            } else {
                goodFor.setTextColor(Color.RED);
            }

            // An empty formatted period is replaced with a prompt.
            if(output.length() == 0) {
                output = "Do it now!";
            }

            name.setText(items.get(position).getName());
            // This dateIssued is the row's own TextView, which hides the static button of the same
            // name.
            dateIssued.setText(items.get(position).getDateString());
            goodFor.setText(output);

            return convertView;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView,
                                   View view,
                                   final int index,
                                   long id) {
        // Returning true consumes the long press, so it does not also count as a normal click.
        boolean consumeClick = true;

        LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View confirmDialog = inflater.inflate(R.layout.field_options_dialog_layout,
                (ViewGroup)this.getActivity().findViewById(R.id.delete_dialog_root));
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity())
                .setView(confirmDialog);

        TextView title = (TextView)confirmDialog.findViewById(R.id.title);
        title.setText("Options");
        final Button delete = (Button)confirmDialog.findViewById(R.id.delete_field);
        final Button rename = (Button)confirmDialog.findViewById(R.id.rename_field);
        rename.setText("Edit Item");
        Button fieldUp = (Button)confirmDialog.findViewById(R.id.field_up);
        // The move up and down buttons of the shared dialog layout are hidden; only delete and
        // edit are offered here.
        fieldUp.setVisibility(View.GONE);
        Button fieldDown = (Button)confirmDialog.findViewById(R.id.field_down);
        fieldDown.setVisibility(View.GONE);

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The options dialog closes first, so only the confirmation stays on screen.
                fieldOptions.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getResources().getString(R.string.delete_currency_confirmation))
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Uses the index captured at long-press time to find the item in
                                // currencyItems.
                                DBManager.deleteCurrencyItem(currencyItems.get(index).getId());
                                updateList();
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        rename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fieldOptions.dismiss();
                // Loads the item into the form and switches the add button to edit mode; the next
                // save updates this item.
                CurrencyItem item = currencyItems.get(index);
                selectCurrencyItem(item);
                addFieldButton.setText(getResources().getString(R.string.btn_edit_currency_item));
                updateList();
            }
        });

        fieldOptions = builder.create();
        fieldOptions.show();

        return consumeClick;
    }

    private static void setDateButton() {
        // Builds the date text from the static fields, month first only for the "mm/dd/yyyy"
        // setting; day 7 and month 3 give 3/7/ then the year, or 7/3/ otherwise, with no zero
        // padding.
        SettingsManager manager = SettingsManager.getInstance(null);
        String format = manager.getDateFormatString();
        if(format.equals("mm/dd/yyyy")) {
            date = month + "/" + day + "/" + year;
            dateIssued.setText(date);
        } else {
            date = day + "/" + month + "/" + year;
            dateIssued.setText(date);
        }
    }

    private void selectCurrencyItem(CurrencyItem item) {
        selectedCurrencyItem = item;
        currencyName.setText(item.getName());
        goodFor.setText(item.getGoodFor() + "");
        // The button shows the item's own date string, which DatePickerFragment compares against
        // to detect an unchanged date.
        dateIssued.setText(item.getDateString());
        // The form's date becomes the item's, so a save without the picker keeps it.
        DateTime issued = new DateTime(item.getIssueDate());
        year = issued.getYear();
        month = issued.getMonthOfYear();
        day = issued.getDayOfMonth();
        // Selects the spinner entry whose position in getCurrencyTimeUnits() matches the item's
        // unit.
        fieldType.setSelection(DBManager.getCurrencyTimeUnits().indexOf(item.getGoodForType()));
    }
}
