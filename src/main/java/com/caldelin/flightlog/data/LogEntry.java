/*
 * Holds one flight log row, filled through setters and read through getters. Only getDateString
 * has logic: it picks day or month first from the settings singleton.
 */
package com.caldelin.flightlog.data;

/**
 * One log row. Times are whole minutes; date is the stored epoch milliseconds, and year, month
 * and day are the display date the entry was logged on.
 */
public class LogEntry {
	private long id, aircraftId, date;
	/**
	 * These are minutes, so 1.5 hours is stored as 90 and a 1:12 entry is stored as 72.
	 */
	private int totaltime, dayTime, nightTime, dayLandings, nightLandings, crosscountry;
	private int simulatedInstrument, actualInstrument, picTime, dualTime;
	/**
	 * Month counts from 1, as the tests show: a date picked as March 7 stores month 3 and day 7.
	 */
	private int year, month, day;
	private String note, fromAirport, toAirport, registration;

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }

	public long getAircraftId() { return aircraftId; }
	public void setAircrafId(long aircraftId) { this.aircraftId = aircraftId; }

	public long getDate() { return date; }
	public void setDate(long date) { this.date = date; }

	public int getTotaltime() { return totaltime; }
	public void setTotaltime(int value) { totaltime = value; }

	public int getDayTime() { return dayTime; }
	public void setDayTime(int value) { dayTime = value; }

	public int getNightTime() { return nightTime; }
	public void setNightTime(int value) { nightTime = value; }

	public int getDayLandings() { return dayLandings; }
	public void setDayLandings(int value) { dayLandings = value; }

	public void setNightLandings(int value) { nightLandings = value; }

	public int getCrosscountry() { return crosscountry; }
	public void setCrosscountry(int value) { crosscountry = value; }

	public int getSimulatedInstrument() { return simulatedInstrument; }
	public void setSimulatedInstrument(int value) { simulatedInstrument = value; }

	public int getActualInstrument() { return actualInstrument; }
	public void setActualInstrument(int value) { actualInstrument = value; }

	public int getPicTime() { return picTime; }
	public void setPicTime(int value) { picTime = value; }

	public int getDualTime() { return dualTime; }
	public void setDualTime(int value) { dualTime = value; }

	public int getYear() { return year; }
	public void setYear(int value) { year = value; }

	public int getMonth() { return month; }
	public void setMonth(int value) { month = value; }

	public int getDay() { return day; }
	public void setDay(int value) { day = value; }

	public String getNote() { return note; }
	public void setNote(String value) { note = value; }

	public String getFromAirport() { return fromAirport; }
	public void setFromAirport(String value) { fromAirport = value; }

	public String getToAirport() { return toAirport; }
	public void setToAirport(String value) { toAirport = value; }

	public String getRegistration() { return registration; }
	public void setRegistration(String value) { registration = value; }

	/**
	 * Formats the display date as month/day/year or day/month/year, with no zero padding, as the
	 * date buttons do.
	 */
	public String getDateString() {
		// Passes a null context to getInstance. Only the exact string mm/dd/yyyy gives month
		// first; every other value, dd/mm/yyyy included, falls to day first.
		if(SettingsManager.getInstance(null).getDateFormatString().equals("mm/dd/yyyy")) {
			// Month 3, day 7, year 2024 gives 3/7/2024.
			return month + "/" + day + "/" + year;
		} else {
			// The same values give 7/3/2024 here.
			return day + "/" + month + "/" + year;
		}
	}
}
