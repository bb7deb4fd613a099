/*
 * Lets the user manage user-defined log columns: a spinner and text box add a new column of the
 * chosen data type, and a long press on a listed field opens a dialog to delete, rename or move
 * it. Every change goes through static DBManager calls and is followed by updateList, which
 * reloads the display names into customFields and rebuilds the list adapter. customFields is
 * shared state: the add button uses its size as the new field's order, and the option dialog looks
 * fields up in it by the long-pressed position. onResume fills the list each time the fragment is
 * shown.
 */
package com.caldelin.flightlog.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.caldelin.flightlog.R;
import com.caldelin.flightlog.data.DBManager;

import java.util.List;

public class CustomFieldsFragment extends BaseFragment implements AdapterView.OnItemLongClickListener {

    ListView listView;
    /**
     * Kept as fields so the nested button listeners can dismiss the dialog that contains them;
     * each is assigned before it is shown.
     */
    AlertDialog fieldOptions = null;
    AlertDialog renameDialog = null;

    Spinner fieldTypes;
    Button addFieldButton;
    EditText fieldName;
    /**
     * Display names in list order from the latest updateList, so a list position is also an index
     * here; it is null until updateList first runs.
     */
    List<String> customFields;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.custom_fields_layout, container, false);

        listView = (ListView) view.findViewById(R.id.aircraft_logs);
        listView.setOnItemLongClickListener(this);

        fieldTypes = (Spinner) view.findViewById(R.id.fieldTypes);
        addFieldButton = (Button) view.findViewById(R.id.add_field);
        fieldName = (EditText) view.findViewById(R.id.fieldName);

        ArrayAdapter adapter = new ArrayAdapter<>(view.getContext(),
                android.R.layout.simple_spinner_item, DBManager.getCustomFieldDataTypes());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fieldTypes.setAdapter(adapter);

        addFieldButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty name is ignored with no message.
                if (fieldName.getText().length() > 0) {
                    // A non-null column name means the display name is already taken, so an error
                    // dialog is shown instead of adding a duplicate.
                    if (DBManager.getUserColumnNameForDisplayName(fieldName.getText().toString()) != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getResources().getString(R.string.error_custom_field_exists))
                                .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        updateList();
                                        dialog.cancel();
                                    }
                                });

                        builder.create().show();
                    } else {
                        // Passing the current count as the order puts the new field last; for
                        // example, with three fields it gets order 3, after positions 0 to 2.
                        DBManager.addColumnToLogs(-1L, fieldName.getText().toString(), fieldTypes.getSelectedItem().toString(), customFields.size());
                        updateList();
                        // The box is cleared only after a successful add, so a rejected name stays
                        // editable.
                        fieldName.setText("");
                    }
                }

            }
        });

        FontLoader.getInstance(view.getContext()).applyBoldFont(addFieldButton);
        return view;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The new instance is not stored; after this the fragment uses DBManager only through
        // static methods.
        new DBManager(getActivity());
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onResume() {
        super.onResume();
        updateList();
    }

    private void updateList() {
        // Replacing the adapter would scroll the list back to the top, so the scroll state is
        // saved here and restored once the new adapter is set.
        Parcelable listViewState = listView.onSaveInstanceState();
        customFields = DBManager.getUserColumnDisplayNames();
        // The names are copied into an array because CustomFieldsAdapter takes a String[].
        String[] fields = new String[customFields.size()];
        int next = 0;

        for (String field : customFields) {
            fields[next] = field;
            next++;
        }

        listView.setAdapter(new CustomFieldsAdapter(getActivity(), fields));
        listView.onRestoreInstanceState(listViewState);
    }

    /**
     * Every option's listener captures index, which refers to customFields as loaded when the
     * dialog opened. Returning false reports the long click as not consumed.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int index,
                                   long id) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.field_options_dialog_layout, (ViewGroup) getActivity().findViewById(R.id.delete_dialog_root));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(layout);
        Button upButton = (Button) layout.findViewById(R.id.field_up);
        Button downButton = (Button) layout.findViewById(R.id.field_down);
        Button deleteButton = (Button) layout.findViewById(R.id.delete_field);
        Button renameButton = (Button) layout.findViewById(R.id.rename_field);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each option first closes the options dialog before doing its own work.
                fieldOptions.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getResources().getString(R.string.delete_customfield_confirmation))
                        .setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The column is removed by its display name, looked up at the
                                // long-pressed position.
                                DBManager.removeColumnFromLogs(customFields.get(index));
                                updateList();
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();

                            }
                        });

                builder.create().show();
            }
        });

        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fieldOptions.dismiss();
                // The old name is captured before the rename dialog opens and is prefilled in the
                // box, so the rename targets the field that was pressed.
                final String oldName = customFields.get(index);

                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.field_rename_dialog_layout, (ViewGroup) getActivity().findViewById(R.id.rename_dialog_root));
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(layout);
                Button renameFieldButton = (Button) layout.findViewById(R.id.rename_field_button);
                final EditText newName = (EditText) layout.findViewById(R.id.newName);

                newName.setText(oldName);

                renameFieldButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fieldOptions.dismiss();
                        final String name = newName.getText().toString();
                        // The typed name is passed as is, without the empty or duplicate checks
                        // that the add button applies.
                        DBManager.renameUserColumn(oldName, name);
                        updateList();
                        renameDialog.dismiss();
                    }
                });

                // Stored so the rename button's listener above can dismiss it after the list
                // refresh.
                renameDialog = builder.create();
                renameDialog.show();
            }
        });

        upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fieldOptions.dismiss();
                // Order values follow list indexes, so moving up asks for index minus one; for
                // example, the field at position 2 gets order 1. Position 0 only shows a message.
                if (index > 0) {
                    DBManager.updateUserColumnFieldOrder(customFields.get(index), index - 1);
                    updateList();
                } else {
                    Toast.makeText(getActivity(), "Field already at top of the list.", Toast.LENGTH_LONG).show();
                }
            }
        });

        downButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fieldOptions.dismiss();
                // The last position is size minus one; with four fields, position 3 cannot move
                // down, while position 1 gets order 2.
                if (index < customFields.size() - 1) {
                    DBManager.updateUserColumnFieldOrder(customFields.get(index), index + 1);
                    updateList();
                } else {
                    Toast.makeText(getActivity(), "Field already at bottom of the list.", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Assigned before show so the option listeners can dismiss it when clicked.
        fieldOptions = builder.create();
        fieldOptions.show();
        return false;
    }

    /**
     * Each row is inflated fresh from custom_field_cell rather than reusing convertView, showing
     * the field name and, below it, its data type and position.
     */
    class CustomFieldsAdapter extends ArrayAdapter {
        Activity context;
        String[] items;

        CustomFieldsAdapter(Activity context, String[] items) {
            super(context, R.layout.tablecell_icon, items);
            this.context = context;
            this.items = items;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            View row = inflater.inflate(R.layout.custom_field_cell, null);
            TextView name = (TextView) row.findViewById(R.id.name);
            TextView name_two = (TextView) row.findViewById(R.id.name_two);
            final String fieldNameLabel = items[position];

            // The data type is queried from DBManager each time a row is drawn; a field at
            // position 0 shows its type followed by " / 0".
            name_two.setText(DBManager.getDataTypeForCustomField(fieldNameLabel) + " / " + position);
            name.setText(fieldNameLabel);

            return row;
        }
    }
}
