/*
 * List adapter whose size and items come from a string array, while each row's view shows the
 * primary text of the Aircraft at the same position in a parallel list.
 */
package com.caldelin.flightlog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.caldelin.flightlog.data.Aircraft;

import java.util.List;

public class AircraftObjectAdapter extends ArrayAdapter<String> {
	private LayoutInflater inflater;
	private String[] rows;		// Hold the values for the view
	List<Aircraft> aircraftList;
	Context mContext;
	
	public boolean isItemSelected = false;
	


	// Initialize the adapter with the current Context and set of values
	public AircraftObjectAdapter(Context ctx, int rowResourceId,
			String[] rows, List<Aircraft> aircraft) {
		super(ctx, rowResourceId, rows);
		inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.rows = rows;
		aircraftList = aircraft;
		mContext = ctx;

	}

	@Override
	public int getCount() {
		// Count follows rows, not aircraftList, so aircraftList needs at least rows.length entries
		// or getView throws for the later positions.
		return rows.length;
	}

	@Override
	public String getItem(int position) {
		return rows[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Aircraft aircraft = aircraftList.get(position);
			
		// A new row view is inflated on every call and convertView is never reused.
		convertView = inflater.inflate(
				R.layout.tablecell_plain, null);
		TextView name = (TextView) convertView.findViewById(R.id.name);
		name.setText(aircraft.getPrimaryText());
		
		return convertView;

	}
}
