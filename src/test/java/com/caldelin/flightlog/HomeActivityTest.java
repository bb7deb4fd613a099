/*
 * Checks that a fresh start shows only the three fixed home rows and no aircraft.
 */
package com.caldelin.flightlog;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;

public class HomeActivityTest extends AppTest {

    @Test
    public void startsWithTheHomeList() {
        start();
        ListView list = home.findViewById(android.R.id.list);
        assertEquals(java.util.Arrays.asList("New Aircraft", "Totals", "All Logs"), rows(list));
    }
}
