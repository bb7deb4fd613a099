/*
 * Screen that hosts the query-builder fragment in its left pane and receives its queryInitiated
 * callback. Each query carries a start and end value, the requested columns and aircraft filters,
 * and a display label list for each. If a right-hand fragment exists, the query replaces it with a
 * new OverallTotalsFragment carrying the values as arguments. Otherwise it starts the
 * OverallTotals activity with the same values as Intent extras. Both paths use the same six keys,
 * so whichever receives the query reads it the same way.
 */
package com.caldelin.flightlog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.caldelin.flightlog.fragments.OverallTotalsFragment;
import com.caldelin.flightlog.fragments.QueryBuilderFragment;
import com.caldelin.flightlog.fragments.QueryBuilderListener;

import java.util.ArrayList;

public class QueryBuilder extends FragmentActivity implements QueryBuilderListener{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.query_builder_layout);

    	// The layout must place a QueryBuilderFragment at home_screen_left, otherwise the cast
    	// fails or the listener call throws on null during startup.
    	QueryBuilderFragment queryBuilderFragment = (QueryBuilderFragment) getSupportFragmentManager().findFragmentById(R.id.home_screen_left);
        queryBuilderFragment.registerQueryBuilderListener(this);
	}

	public static Intent createIntent(Context context) {
		Intent i = new Intent(context, QueryBuilder.class);
		return i;
	}

    @Override
    public void onResume() {
        super.onResume();


    }

    /**
     * A right pane counts only once it holds a fragment, found by container id or by the "right"
     * tag that swapFragmentOnRight assigns; an empty right container still reads as single-pane
     * and sends the query to the activity.
     */
    private boolean isMultiPaneLayout() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.home_screen_right);
        if (fragment == null) {
            // Look for the tag
            fragment = getSupportFragmentManager().findFragmentByTag("right");
        }

        return (fragment != null);
    }

    private void swapFragmentOnRight(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Tagging it "right" lets isMultiPaneLayout find it on later queries.
        fragmentTransaction.replace(R.id.home_screen_right, fragment, "right");
        fragmentTransaction.commit();
    }

    @Override
    public void queryInitiated(long start, long end, ArrayList<String> reqCols, ArrayList<String>reqColsDisplay, ArrayList<String> aircraftFilters, ArrayList<String> aircraftFiltersDisplay) {
        if(isMultiPaneLayout()) {
            Fragment nextFrag = new OverallTotalsFragment();
            Bundle nextBundle = new Bundle();

            nextBundle.putLong("START_DATE", start);
            nextBundle.putLong("END_DATE", end);
            nextBundle.putStringArrayList("REQUIRED_FIELDS", reqCols);
            nextBundle.putStringArrayList("DISPLAY_REQUIRED_FIELDS", reqColsDisplay);
            nextBundle.putStringArrayList("REQUIRED_AIRCRAFT_PROPERTIES", aircraftFilters);
            nextBundle.putStringArrayList("DISPLAY_REQUIRED_AIRCRAFT_PROPERTIES", aircraftFiltersDisplay);

            nextFrag.setArguments(nextBundle);

            swapFragmentOnRight(nextFrag);
        } else {
            // Show the detail activity
            Intent i = OverallTotals.createIntent(this);
            i.putExtra("START_DATE", start);
            i.putExtra("END_DATE", end);

            i.putStringArrayListExtra("REQUIRED_FIELDS", reqCols);
            i.putStringArrayListExtra("DISPLAY_REQUIRED_FIELDS", reqColsDisplay);
            i.putStringArrayListExtra("REQUIRED_AIRCRAFT_PROPERTIES", aircraftFilters);
            i.putStringArrayListExtra("DISPLAY_REQUIRED_AIRCRAFT_PROPERTIES", aircraftFiltersDisplay);
            startActivity(i);
        }
    }
}
