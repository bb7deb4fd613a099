/*
 * Holds one LogEntry of totals, starting as a newly constructed entry.
 */
package com.caldelin.flightlog.data;

public class AircraftTotals {
	LogEntry totals = new LogEntry();

	public LogEntry getTotals() {
		return totals;
	}

	public void setTotals(LogEntry totals) {
		this.totals = totals;
	}
}
