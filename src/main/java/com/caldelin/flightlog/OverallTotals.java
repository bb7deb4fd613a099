package com.caldelin.flightlog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Shows the totals of a query; its fragment reads the query from this activity's intent extras.
 */
public class OverallTotals extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.overall_totals_single_fragment);
    }

    public static Intent createIntent(Context context) {
        Intent i = new Intent(context, OverallTotals.class);
        return i;
    }

}
