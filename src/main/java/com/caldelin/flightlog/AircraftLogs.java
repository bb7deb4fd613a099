/*
 * Activity that only inflates the aircraft_logs_single_fragment layout, plus a static helper that
 * builds the explicit Intent used to start it.
 */
package com.caldelin.flightlog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class AircraftLogs extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aircraft_logs_single_fragment);
    }

    public static Intent createIntent(Context context) {
        Intent i = new Intent(context, AircraftLogs.class);
        return i;
    }

}
