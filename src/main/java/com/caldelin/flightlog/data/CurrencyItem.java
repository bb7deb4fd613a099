/*
 * Plain record of a named currency item with issue, good-for and expiry values, plus a formatter
 * for the issue date.
 */
package com.caldelin.flightlog.data;

import org.joda.time.DateTime;

public class CurrencyItem {
	private long id, issueDate, goodFor, expires;
	private String name, goodForType;
	
	public void setId(long id) {
		this.id = id;
	}
	
	public long getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String value) {
		name = value;
	}
	
	public long getIssueDate() {
		return issueDate;
	}
	public void setIssueDate(long value) {
		issueDate = value;
	}
	
	public long getGoodFor() {
		return goodFor;
	}
	public void setGoodFor(long value) {
		goodFor = value;
	}
	
	public String getGoodForType() {
		return goodForType;
	}
	public void setGoodForType(String value) {
		goodForType = value;
	}
	
	public long getExpires() {
		return expires;
	}
	public void setExpires(long value) {
		expires = value;
	}
	
	public String getDateString() {
		String returnString = "";
		
		// issueDate is read as epoch milliseconds in the default time zone.
		DateTime time = new DateTime(issueDate);
		int year = time.getYear();
		int month = time.getMonthOfYear();
		int day = time.getDayOfMonth();
		
		String desiredFormat = SettingsManager.getInstance(null).getDateFormatString();
		
		// Only the exact setting mm/dd/yyyy puts month first; other values put day first, and
		// neither pads, so day 5 of month 3 prints 3/5/yyyy or 5/3/yyyy.
		if(desiredFormat.equals("mm/dd/yyyy")) {
			returnString = month + "/" + day + "/" + year;
		} else {
			returnString = day + "/" + month + "/" + year;
		}
		
		return returnString;
	}
}
