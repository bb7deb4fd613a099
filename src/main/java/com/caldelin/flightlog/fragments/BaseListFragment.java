/*
 * Base list fragment carrying a public title string.
 */
package com.caldelin.flightlog.fragments;

import android.support.v4.app.ListFragment;

public class BaseListFragment extends ListFragment {

    public String title;

}
