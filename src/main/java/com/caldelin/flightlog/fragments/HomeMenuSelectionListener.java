/*
 * Callbacks a host implements to react to home menu choices; HomeMenuFragment calls only
 * overallTotalsSelected and aircraftSelected, passing -1 for the all-logs row.
 */
package com.caldelin.flightlog.fragments;

import android.os.Bundle;

public interface HomeMenuSelectionListener {

	// -----------------Home Menu Section---------------------
	void homeScreenSelected();
	void showLogs(Bundle args);
	void overallTotalsSelected();
	void queryBuilderSelected();
	void aircraftSelected(long anAircraftId);
	void addLogEntryScreenSelected(long anAircraftId, long logEntryId);
	void aboutScreenSelected();
	void settingsScreenSelected();
	void backupRestoreScreenSelected();
	void customFieldsScreenSelected();
	// -----------------Home Menu Section---------------------
	
}
