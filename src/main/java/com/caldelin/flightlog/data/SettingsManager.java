/*
 * Process-wide holder of a Context that reads the date format preference, falling back to
 * "mm/dd/yyyy" when there is no preference or no context.
 */
package com.caldelin.flightlog.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SettingsManager {
	private static SettingsManager ourInstance;
	Context mContext;

	/**
	 * The first call fixes the stored context, and contexts passed on any later call are ignored.
	 */
	public static SettingsManager getInstance(Context context) {
		if(ourInstance == null) {
			ourInstance = new SettingsManager(context);
		}
		return ourInstance;
	}

	private SettingsManager(Context context) {
		mContext = context;
	}

	public String getDateFormatString() {
		if(mContext != null) {
			SharedPreferences sharedpref = PreferenceManager.getDefaultSharedPreferences(mContext);
			String dateFormat = sharedpref.getString("dateFormat", "mm/dd/yyyy");
			return dateFormat;
		} else {
			return "mm/dd/yyyy";
		}

	}
}
