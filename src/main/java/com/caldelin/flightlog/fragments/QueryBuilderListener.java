package com.caldelin.flightlog.fragments;

import java.util.ArrayList;

//Interface implemented by the activity in order to receive updates from the fragment
public interface QueryBuilderListener {
    public void queryInitiated(long startDate, long endDate, ArrayList<String> requiredColumns, ArrayList<String> displayColumns, ArrayList<String> aircraftPropertyFilters, ArrayList<String> displayAircraftProperties);
}
