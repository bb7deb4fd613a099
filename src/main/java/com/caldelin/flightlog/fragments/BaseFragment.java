/*
 * Base fragment carrying a public title string.
 */
package com.caldelin.flightlog.fragments;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

    public String title;

}
