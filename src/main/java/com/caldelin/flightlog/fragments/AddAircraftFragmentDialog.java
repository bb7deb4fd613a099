/*
 * Shows a full-window dialog that creates or edits an aircraft record. onCreateView inflates the
 * form, fills six spinners with label lists from DBManager and wires the save and delete buttons.
 * onResume then reads an AIRCRAFT_ID from the fragment arguments, or else from the host activity's
 * intent, and loadEditAircraft copies that stored record into the form. Saving goes through
 * createAircraftObject, which maps spinner labels back to type ids and toggles to 1 or 0 before
 * writing. The aircraft field ties these steps together: it is null for a new entry and holds the
 * record once one is loaded or saved.
 */
package com.caldelin.flightlog.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.caldelin.flightlog.R;
import com.caldelin.flightlog.data.Aircraft;
import com.caldelin.flightlog.data.DBManager;

public class AddAircraftFragmentDialog extends DialogFragment {

    /**
     * Form controls bound in onCreateView; each toggle stands for one 0/1 flag on Aircraft.
     */
    ToggleButton isComplex, highPerformance, isTurbo, isPressurized, isOver125;
    Spinner aircraftTypes, engineCount, engineTypes, cockpitType, landType, gearTypes;
    Button addAircraft, delete;

    /**
     * Null means a save creates a new aircraft. Once loadEditAircraft or a first save sets it, the
     * same object is updated, and onResume stops reloading.
     */
    Aircraft aircraft = null;
    EditText primaryText, secondaryText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.new_aircraft_layout, container, false);

        // This instance only supplies the spinner lists; every other lookup below goes through
        // DBManager's static methods.
        DBManager dbManager = new DBManager(getActivity());
        getDialog().setTitle("New Aircraft");

        primaryText = view.findViewById(R.id.primaryText);
        secondaryText = view.findViewById(R.id.secondaryText);
        ///Spinners
        aircraftTypes = (Spinner) view.findViewById(R.id.aircraftTypes);
        // Each spinner shows label strings in list order, while the record stores type ids.
        // createAircraftObject turns a label into an id, and loadEditAircraft turns an id back
        // into a position.
        ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, dbManager.getAircraftTypes());
        dataAdapter1.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
        aircraftTypes.setAdapter(dataAdapter1);

        engineCount = (Spinner) view.findViewById(R.id.engineCount);
        ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, dbManager.getEngineCount());
        dataAdapter2.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
        engineCount.setAdapter(dataAdapter2);

        engineTypes = (Spinner) view.findViewById(R.id.engineType);
        ArrayAdapter<String> dataAdapter3 = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, dbManager.getEngineTypes());
        dataAdapter3.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
        engineTypes.setAdapter(dataAdapter3);

        gearTypes = (Spinner) view.findViewById(R.id.gearType);
        ArrayAdapter<String> dataAdapter4 = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, dbManager.getGearType());
        dataAdapter4.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
        gearTypes.setAdapter(dataAdapter4);

        cockpitType = (Spinner) view.findViewById(R.id.cockpitType);
        ArrayAdapter<String> dataAdapter5 = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, dbManager.getCockpitType());
        dataAdapter5.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
        cockpitType.setAdapter(dataAdapter5);

        landType = (Spinner) view.findViewById(R.id.landType);
        ArrayAdapter<String> dataAdapter6 = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, dbManager.getLandType());
        dataAdapter6.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
        landType.setAdapter(dataAdapter6);

        ///Flags
        isComplex = (ToggleButton) view.findViewById(R.id.is_complex_switch);
        highPerformance = (ToggleButton) view.findViewById(R.id.high_performance_switch);
        isPressurized = (ToggleButton) view.findViewById(R.id.is_pressurized_switch);
        isOver125 = (ToggleButton) view.findViewById(R.id.over_twelve_five_switch);
        isTurbo = (ToggleButton) view.findViewById(R.id.is_turbo_switch);

        addAircraft = (Button) view.findViewById(R.id.add_aircraft);
        addAircraft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Copies the form into the aircraft and saves it, then closes the dialog.
                createAircraftObject();
                dismiss();
            }
        });

        delete = (Button) view.findViewById(R.id.delete_aircraft);
        // Hidden until loadEditAircraft finds a stored aircraft, since a new entry has nothing to
        // delete. INVISIBLE keeps its place in the layout.
        delete.setVisibility(View.INVISIBLE);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // setCancelable(false) stops back presses and outside taps from closing the
                // prompt, so only Yes or No ends it.
                builder.setMessage(getResources().getString(R.string.delete_aircraft_confirmation))
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            // Deletes by the loaded aircraft's id. aircraft is non-null here
                            // because the button only becomes visible after a successful load. The
                            // code then closes both this dialog and the prompt.
                            public void onClick(DialogInterface dialog, int id) {
                                DBManager.deleteAircraftWithId(aircraft.getId());

                                dismiss();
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

        FontLoader.getInstance(getActivity()).applyBoldFont(addAircraft);
        FontLoader.getInstance(getActivity()).applyBoldFont(delete);

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The empty RelativeLayout gives the new window full-size content; the form itself comes
        // from onCreateView.
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // creating the fullscreen dialog
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(root);
        // Stretches the window to match the parent in both directions, so the form fills the
        // screen instead of wrapping its content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Edit data loads here because the views are bound by this point. It loads until an aircraft
     * is found, so a later resume keeps the user's unsaved changes.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Fragment arguments win, and the activity's intent extras are read only when no arguments
        // were set.
        Bundle bundle = getArguments();
        if (bundle == null){
            bundle = getActivity().getIntent().getExtras();
        }
        // Loads at most once per instance: after a record is found, aircraft is non-null and later
        // resumes skip this. If the id matches nothing, aircraft stays null and each resume
        // queries again.
        if (aircraft == null && bundle != null && bundle.containsKey("AIRCRAFT_ID")){
            long aircraftId = bundle.getLong("AIRCRAFT_ID");
            loadEditAircraft(aircraftId);
        }
    }

    private void loadEditAircraft(long id){

        // The delete button is shown only for a found aircraft. If none is found, the fields keep
        // their defaults and aircraft stays null, so a save creates a new one.
        aircraft = DBManager.getAircraftForId(id);
        if (aircraft != null) {
            delete.setVisibility(View.VISIBLE);

            // For example, a primary text of N123 gives the title "Edit N123".
            getDialog().setTitle("Edit " + aircraft.getPrimaryText());
            primaryText.setText(aircraft.getPrimaryText());
            secondaryText.setText(aircraft.getSecondaryText());
            // Each stored type id becomes a spinner position through DBManager, the reverse of the
            // label-to-id lookups in createAircraftObject.
            aircraftTypes.setSelection(DBManager.getIndexOfTypeIdForAircraftTypes(aircraft.getAircraft_type()));
            engineCount.setSelection(DBManager.getIndexOfTypeIdForEngineCount(aircraft.getEngine_count()));
            engineTypes.setSelection(DBManager.getIndexOfTypeIdForEngineTypes(aircraft.getEngine_type()));
            gearTypes.setSelection(DBManager.getIndexOfTypeIdForGearTypes(aircraft.getGear_type()));
            cockpitType.setSelection(DBManager.getIndexOfTypeIdForCockpitTypes(aircraft.getCockpit_type()));
            landType.setSelection(DBManager.getIndexOfTypeIdForLandTypes(aircraft.getLand_type()));

            // Flags are stored as ints, and only a value of exactly 1 checks a toggle. A 0 or any
            // other value leaves it off.
            isComplex.setChecked(aircraft.getIs_complex() == 1);
            isPressurized.setChecked(aircraft.getIs_pressurized() == 1);
            isOver125.setChecked(aircraft.getIs_over125() == 1);
            isTurbo.setChecked(aircraft.getIs_turbojet() == 1);
            highPerformance.setChecked(aircraft.getIs_high_performance() == 1);

            // Only the label changes; the click handler still calls createAircraftObject, which
            // now updates the loaded record.
            addAircraft.setText(getResources().getString(R.string.edit_aircraft));
        }
    }

    /**
     * Reuses the loaded aircraft when editing, so its id carries into the save; a fresh Aircraft
     * is made only for a new entry.
     */
    private void createAircraftObject(){
        if (aircraft == null){
            aircraft = new Aircraft();
        }
        aircraft.primaryText = primaryText.getText().toString();
        aircraft.secondaryText = secondaryText.getText().toString();
        // getSelectedItem returns null for a spinner with no entries, so each DBManager list must
        // hold at least one label for these lookups to run.
        aircraft.aircraft_type = DBManager.getTypeIDForAircraftTypes(aircraftTypes.getSelectedItem().toString());
        aircraft.engine_count = DBManager.getTypeIDForEngineCount(engineCount.getSelectedItem().toString());
        aircraft.engine_type = DBManager.getTypeIDForEngineTypes(engineTypes.getSelectedItem().toString());
        aircraft.gear_type = DBManager.getTypeIDForGearTypes(gearTypes.getSelectedItem().toString());
        aircraft.cockpit_type = DBManager.getTypeIDForCockpitTypes(cockpitType.getSelectedItem().toString());
        aircraft.land_type = DBManager.getTypeIDForLandTypes(landType.getSelectedItem().toString());
        // Checked becomes 1 and unchecked 0, the same encoding that loadEditAircraft reads back.
        aircraft.setIs_complex(isComplex.isChecked() ? 1 : 0);
        aircraft.setIs_high_performance(highPerformance.isChecked() ? 1 : 0);
        aircraft.setIs_over125(isOver125.isChecked() ? 1 : 0);
        aircraft.setIs_pressurized(isPressurized.isChecked() ? 1 : 0);
        aircraft.setIs_turbojet(isTurbo.isChecked() ? 1 : 0);
        // Saves with the aircraft's current id, which for an edited record is the id loaded in
        // loadEditAircraft.
        aircraft.saveAircraftToDB(aircraft.getId());
    }
}
