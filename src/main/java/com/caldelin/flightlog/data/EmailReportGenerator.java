/*
 * Builds an HTML report for a time range, filtered by required log columns and aircraft
 * properties. It starts with a heading and the active filters, then an Aircraft Totals table with
 * one row per property category. Each row pairs every property value with its summed time. Next
 * comes a Log Entries table: a header row, one row per entry, a shaded totals row, and the header
 * row repeated at the bottom. Entry cells and totals cells choose their format by the same rules:
 * day landings as a count, totals fields as times, and user columns by their data type.
 */
package com.caldelin.flightlog.data;

import android.content.Context;

import com.caldelin.flightlog.Utils;

import java.text.DateFormat;
import java.util.List;

import org.joda.time.DateTime;

public class EmailReportGenerator {
	public static String getEmailReportInHtml(Context context, long start, long end, List<String> requiredColumns, List<String> displayColumns, List<String> aircraftFilters, List<String> aircraftFiltersDisplay) {
		StringBuffer buffer = new StringBuffer();
		DateTime dt = new DateTime();
		buffer.append("<!DOCTYPE html><HTML><BODY>");
		// The generation time is the current moment, formatted with the device's long date and
		// time styles.
		buffer.append("FlightLog Report generated " + DateFormat.getDateInstance(DateFormat.LONG).format(dt.getMillis()) + " " + DateFormat.getTimeInstance(DateFormat.LONG).format(dt.getMillis()) + "<br>");

		// A value of -1 for either bound leaves the range line out. For example, start = -1 with a
		// valid end prints no range.
		if (start > -1 && end > -1) buffer.append("<br>Date Range: " + DateFormat.getDateInstance(DateFormat.LONG).format(start) + " to " + DateFormat.getDateInstance(DateFormat.LONG).format(end));

		// Each listed filter is followed by a comma and a space, including the last one.
		if(aircraftFiltersDisplay != null && aircraftFiltersDisplay.size() > 0) {
			buffer.append("<br>Required Aircraft Properties:<br>");
			for(String s : aircraftFiltersDisplay) {
				buffer.append(s + ", ");
			}
			buffer.append("<br>");
		}

		// Whether this section appears depends on requiredColumns, but the names it prints come
		// from displayColumns.
		if(requiredColumns != null && requiredColumns.size() > 0) {
			buffer.append("<br>Required Log Fields:<br>");
			for(String s : displayColumns) {
				buffer.append(s + ", ");
			}
			buffer.append("<br>");
		}

		buffer.append("<br>");


		// Each list below becomes one table row. Its values are mapped back to type IDs so that
		// DBManager can sum the time for that property value.
		List<String> types = DBManager.getAircraftTypes();
		List<String> engineCount = DBManager.getEngineCount();
		List<String> engineTypes = DBManager.getEngineTypes();
		List<String> gearTypes = DBManager.getGearType();
		List<String> cockpitType = DBManager.getCockpitType();
		List<String> landType = DBManager.getLandType();
		List<String> others = DBManager.getAircraftBooleanProperties();

		buffer.append("Aircraft Totals<br>");
		buffer.append("<table cellpadding=5 border=1>");
		buffer.append("<tr>");    // Aircraft types
		// The label cell spans two columns, and each value then adds a name cell followed by a
		// time cell. Rows with different numbers of values therefore have different widths.
		buffer.append("<td bgcolor=#DDDDDD colspan=2>Aircraft Type</td>");
		for(String type : types) {
			buffer.append("<td>" + type + "</td><td>" + Utils.getTimeStringFromMinutes(DBManager.getAircraftTotalsForProperty(DBManager.COL_AIRCRAFT_AIRCRAFT_TYPE, DBManager.getTypeIDForAircraftTypes(type), start, end, requiredColumns, aircraftFilters), context) + "</td>");
		}
		buffer.append("</tr>");
		buffer.append("<tr>");    // engine counts
		buffer.append("<td bgcolor=#DDDDDD colspan=2>Engines</td>");
		for(String engines : engineCount) {
			buffer.append("<td>" + engines + "</td><td>" + Utils.getTimeStringFromMinutes(DBManager.getAircraftTotalsForProperty(DBManager.COL_AIRCRAFT_ENGINE_COUNT, DBManager.getTypeIDForEngineCount(engines), start, end, requiredColumns, aircraftFilters), context) + "</td>");
		}
		buffer.append("</tr>");
		buffer.append("<tr>");    // engine types
		buffer.append("<td bgcolor=#DDDDDD colspan=2>Engine Type</td>");
		for(String engines : engineTypes) {
			buffer.append("<td>" + engines + "</td><td>" + Utils.getTimeStringFromMinutes(DBManager.getAircraftTotalsForProperty(DBManager.COL_AIRCRAFT_ENGINE_TYPE, DBManager.getTypeIDForEngineTypes(engines), start, end, requiredColumns, aircraftFilters), context) + "</td>");
		}
		buffer.append("</tr>");
		buffer.append("<tr>");    // Gear types
		buffer.append("<td bgcolor=#DDDDDD colspan=2>Gear Type</td>");
		for(String gear : gearTypes) {
			buffer.append("<td>" + gear + "</td><td>" + Utils.getTimeStringFromMinutes(DBManager.getAircraftTotalsForProperty(DBManager.COL_AIRCRAFT_GEAR_TYPE, DBManager.getTypeIDForGearTypes(gear), start, end, requiredColumns, aircraftFilters), context) + "</td>");
		}
		buffer.append("</tr>");
		buffer.append("<tr>");    // Cockpit types
		buffer.append("<td bgcolor=#DDDDDD colspan=2>Cockpit Type</td>");
		for(String ct : cockpitType) {
			buffer.append("<td>" + ct + "</td><td>" + Utils.getTimeStringFromMinutes(DBManager.getAircraftTotalsForProperty(DBManager.COL_AIRCRAFT_COCKPIT_TYPE, DBManager.getTypeIDForCockpitTypes(ct), start, end, requiredColumns, aircraftFilters), context) + "</td>");
		}
		buffer.append("</tr>");
		buffer.append("<tr>");    // landsea
		buffer.append("<td bgcolor=#DDDDDD colspan=2>Land / Sea</td>");
		for(String land : landType) {
			buffer.append("<td>" + land + "</td><td>" + Utils.getTimeStringFromMinutes(DBManager.getAircraftTotalsForProperty(DBManager.COL_AIRCRAFT_LAND_TYPE, DBManager.getTypeIDForLandTypes(land), start, end, requiredColumns, aircraftFilters), context) + "</td>");
		}
		buffer.append("</tr>");
		buffer.append("<tr>");    // other
		buffer.append("<td bgcolor=#DDDDDD colspan=2>Other Properties</td>");
		// Boolean properties have no type ID; they are totalled directly by property name.
		for(String type : others) {
			buffer.append("<td>" + type + "</td><td>" + Utils.getTimeStringFromMinutes(DBManager.getTotalForAircraftBooleanProperty(type, start, end, requiredColumns, aircraftFilters), context) + "</td>");
		}
		buffer.append("</tr>");
		buffer.append("</table><br><br>");

		// User columns are appended after the totals fields, and the header, entry, totals and
		// footer loops all rely on this one order.
		List<String> fields = DBManager.getTotalsFields();
		List<String> userFields = DBManager.getUserColumnDisplayNames();
		fields.addAll(userFields);

		List<LogEntry> entries = DBManager.getAllLogsForAircraft(-1, start, end, requiredColumns, aircraftFilters);

		buffer.append("Log Entries<br>");
		//headers
		buffer.append("<table cellpadding=5 border=1>");
		buffer.append("<tr bgcolor=#DDDDDD>");
		buffer.append("<td>Date</td>");
		buffer.append("<td>Registration</td>");
		for(String column : fields) {
			buffer.append("<td>" + column + "</td>");
		}
		buffer.append("<td>From</td>");
		buffer.append("<td>To</td>");
		buffer.append("<td>Note</td>");
		buffer.append("</tr>");

		//add entries
		for(LogEntry e : entries) {
			buffer.append("<tr>");

			buffer.append("<td>" + e.getDateString() + "</td>");
			buffer.append("<td>" + e.getRegistration() + "</td>");
			for(String column : fields) {
				// Day landings is identified by its table column name and shown as a raw count.
				if(DBManager.COL_LOG_DAY_LANDINGS.equals(DBManager.getTableColumnNameForDismplayName(column))) {
					buffer.append("<td>" + e.getDayLandings() + "</td>");
				} else if(DBManager.getTotalsFields().contains(column)) {
					// A stored value for a totals field is parsed as minutes, and a non-numeric
					// value throws out of the method.
					buffer.append("<td>" + Utils.getTimeStringFromMinutes(Integer.parseInt(DBManager.getValueForUserLogColumn(e.getId(), column)), context) + "</td>");
				} else {
					// Text, Time and Occurrence user columns are each formatted in their own way.
					// For an Occurrence value that fails to parse, the cell shows 0.
					String type = DBManager.getDataTypeForCustomField(column);
					if(type.equals("Text")) {
						buffer.append("<td>" + DBManager.getValueForUserColumn(e.getId(), column) + "</td>");
					} else if(type.equals("Time")) {
						buffer.append("<td>" + Utils.getTimeStringFromMinutes(Integer.parseInt(DBManager.getValueForUserColumn(e.getId(), column)), context) + "</td>");
					} else if(type.equals("Occurrence")) {
						try {
							buffer.append("<td>" + Integer.parseInt(DBManager.getValueForUserColumn(e.getId(), column)) + "</td>");
						} catch(Exception ex) {
							buffer.append("<td>0</td>");
						}
					}
				}
			}
			buffer.append("<td>" + e.getFromAirport() + "</td>");
			buffer.append("<td>" + e.getToAirport() + "</td>");
			buffer.append("<td>" + e.getNote() + "</td>");

			buffer.append("</tr>");
		}

		//Totals for entries
		buffer.append("<tr bgcolor=#BBBBEE>");
		buffer.append("<td></td>");
		buffer.append("<td></td>");

		for(String column : fields) {
			if(DBManager.COL_LOG_DAY_LANDINGS.equals(DBManager.getTableColumnNameForDismplayName(column))) {
				// The day landings total is shown as a number, while the other totals fields are
				// sums of minutes formatted as times.
				buffer.append("<td>" + DBManager.getTotalsFieldValue(column, start, end, requiredColumns, aircraftFilters) + "</td>");
			} else if(DBManager.getTotalsFields().contains(column)) {
				buffer.append("<td>" + Utils.getTimeStringFromMinutes(DBManager.getTotalsFieldValue(column, start, end, requiredColumns, aircraftFilters), context) + "</td>");
			} else {
				String type = DBManager.getDataTypeForCustomField(column);
				if(type.equals("Text")) {
					// Text columns cannot be summed, so their totals cell stays empty.
					buffer.append("<td></td>");
				} else if(type.equals("Time")) {
					buffer.append("<td>" + Utils.getTimeStringFromMinutes(DBManager.getTotalsForUserField(column, start, end, requiredColumns, aircraftFilters), context) + "</td>");
				} else if(type.equals("Occurrence")) {
					try {
						// Occurrence totals are shown as raw counts, and any failure while
						// computing them shows as 0.
						buffer.append("<td>" + DBManager.getTotalsForUserField(column, start, end, requiredColumns, aircraftFilters) + "</td>");
					} catch(Exception ex) {
						buffer.append("<td>0</td>");
					}
				}
			}
		}
		// The three empty cells fill the From, To and Note columns.
		buffer.append("<td></td>");
		buffer.append("<td></td>");
		buffer.append("<td></td>");
		buffer.append("</tr>");

		// The header row is repeated under the totals so that columns stay labelled at the bottom
		// of long tables.
		buffer.append("<tr bgcolor=#DDDDDD>");
		buffer.append("<td>Date</td>");
		buffer.append("<td>Registration</td>");
		for(String column : fields) {
			buffer.append("<td>" + column + "</td>");
		}
		buffer.append("<td>From</td>");
		buffer.append("<td>To</td>");
		buffer.append("<td>Note</td>");
		buffer.append("</tr></table>");

		buffer.append("</BODY></HTML>");
		return buffer.toString();
	}
}
