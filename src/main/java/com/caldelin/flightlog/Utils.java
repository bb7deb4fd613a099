/*
 * Converts flight time between whole minutes and text, either decimal hours or hours:minutes as
 * the timeFormat preference chooses, and parses either text form back, giving 0 for input it
 * cannot read.
 */
package com.caldelin.flightlog;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.DecimalFormat;

public class Utils {
	
	public static String getTimeStringFromMinutes(int minutes, Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		
		// A missing preference means decimal; any stored value other than "Decimal" gives
		// hours:minutes.
		if(sp.getString("timeFormat", "Decimal").equals("Decimal")) { 
			int hours = (int)((double)minutes/(double)60);
			int minutesLess = minutes-(hours*60);
	
			Double value = hours + ((double)minutesLess / (double)60);
			// At most two decimals with no trailing zeros, so 90 minutes gives 1.5, 100 gives 1.67
			// and 60 gives 1; the comma replace keeps a dot under locales that would print 1,5.
			DecimalFormat df = new DecimalFormat("##.##");
			String finalString = df.format(value);
			
			finalString = finalString.replace (",", ".");
			
			return finalString;
		}
		else { 
			int hours = (int)((double)minutes/(double)60);
			int minutesLess = minutes-(hours*60);
			
			String finalString;
			// Minutes are padded to two digits, so 65 minutes gives 1:05.
			if(minutesLess < 10) { finalString = hours + ":0" + minutesLess; }
			else { finalString = hours + ":" + minutesLess; }
			
			return finalString; 
		}
	}
	
	public static int getTimeInMinutes(String timeString) {
		int finalTime = 0;
		
		String hours;
		String mins;
		try {
			// Four bare digits are read as HHMM, so 0130 becomes 01:30 and then 90 minutes.
			if(timeString.length() == 4 && !timeString.contains(".") && !timeString.contains(":")) {
				// Then we have a colon missing
				hours = timeString.substring(0, 2);
				mins = timeString.substring(2, (timeString.length()));
				timeString = hours + ":" + mins;
			}
			
			if(timeString.contains(":")) {
				// Then we have a colon
				String[] components = timeString.split(":");
				if(components.length == 2) {
					hours = components[0];
					mins = components[1];
					
					// Unparseable parts count as zero
					try {
						finalTime = Integer.parseInt(hours)*60;
					} catch (Exception e) {
					}
					try {
						finalTime+=Integer.parseInt(mins);
					} catch (Exception e) {
					}
					
				}
				
				else if(components.length == 1) {
					return Integer.parseInt(components[0])*60;
					
				}
				
				else {
					return 0;
				}
				
			} else {
				// Then we have a decimal representation
				String[] components = timeString.split("\\.");
				if(components.length == 2) {
					hours = components[0];
					mins = components[1];
					
					// Unparseable parts count as zero
					try {
						finalTime = Integer.parseInt(hours)*60;
					} catch (Exception e) {
					}
					try {
						// One digit is tenths and two are hundredths of an hour, truncated to
						// whole minutes: 1.5 gives 90 and 1.33 gives 79; three or more digits add
						// nothing.
						if(mins.length() == 1) {
							double minsMultiplier = Double.parseDouble(mins)*10;
							finalTime += (int) (minsMultiplier*60/100);
						} else if(mins.length() == 2) {
							double minsMultiplier = Double.parseDouble(mins);
							finalTime += (int) (minsMultiplier*60/100);
						}
					} catch (Exception e) {
						
					}
					
				}
				
				else if(components.length == 1) {
					// No separator means whole hours, so 2 gives 120; text that is not a number,
					// including an empty string, falls to the outer catch and gives 0.
					return Integer.parseInt(components[0])*60;
					
				}
				
				else {
					return 0;
				}
				
			}
		} catch (Exception e) {
			return 0;
		}
		return finalTime;
	}
}
