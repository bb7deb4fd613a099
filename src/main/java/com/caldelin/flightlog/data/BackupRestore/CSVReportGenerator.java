/*
 * Builds a CSV report of the log entries that DBManager returns for a time range and for required
 * columns and aircraft filters. The header row lists Date and Registration, then every totals
 * field followed by every user-defined column, then From, To and Note. Each entry row follows the
 * same column order and formats each cell according to its column's kind. Only the headers and the
 * note are wrapped in double quotes, and every row ends with a trailing comma and CRLF.
 */
package com.caldelin.flightlog.data.BackupRestore;

import android.content.Context;

import com.caldelin.flightlog.Utils;
import com.caldelin.flightlog.data.DBManager;
import com.caldelin.flightlog.data.LogEntry;

import java.util.List;

public class CSVReportGenerator {
	public static String getEmailReportInCSV(Context context, long start, long end, List<String> requiredColumns, List<String> displayColumns, List<String> aircraftFilters, List<String> aircraftFiltersDisplay) {
		StringBuffer buffer = new StringBuffer();

		// The totals fields come first and the user column display names come after them, so both
		// the header loop and the row loop walk the same combined order.
		List<String> fields = DBManager.getTotalsFields();
		List<String> userFields = DBManager.getUserColumnDisplayNames();
		fields.addAll(userFields);

		List<LogEntry> entries = DBManager.getAllLogsForAircraft(-1, start, end, requiredColumns, aircraftFilters);

		//headers
		buffer.append("\"Date\",");
		buffer.append("\"Registration\",");
		for(String column : fields) {
			buffer.append("\"" + column + "\",");
		}
		buffer.append("\"From\",");
		buffer.append("\"To\",");
		buffer.append("\"Note\",\r\n");

		//add entries
		for(LogEntry e : entries) {

			buffer.append(e.getDateString() + ",");
			buffer.append(e.getRegistration() + ",");
			for(String column : fields) {
				// Day landings is matched through its table column name rather than its display
				// name, and it is written as a plain count taken from the entry, not as a time.
				if(DBManager.COL_LOG_DAY_LANDINGS.equals(DBManager.getTableColumnNameForDismplayName(column))) {
					buffer.append(e.getDayLandings() + ",");
				} else if(DBManager.getTotalsFields().contains(column)) {
					buffer.append(Utils.getTimeStringFromMinutes(Integer.parseInt(DBManager.getValueForUserLogColumn(e.getId(), column)), context) + ",");
				} else {
					// A user column is formatted by its declared data type. For an Occurrence
					// value that fails to parse, the cell is written as 0 instead of aborting the
					// report.
					String type = DBManager.getDataTypeForCustomField(column);
					if(type.equals("Text")) {
						buffer.append(DBManager.getValueForUserColumn(e.getId(), column) + ",");
					} else if(type.equals("Time")) {
						buffer.append(Utils.getTimeStringFromMinutes(Integer.parseInt(DBManager.getValueForUserColumn(e.getId(), column)), context) + ",");
					} else if(type.equals("Occurrence")) {
						try {
							buffer.append(Integer.parseInt(DBManager.getValueForUserColumn(e.getId(), column)) + ",");
						} catch(Exception ex) {
							buffer.append("0,");
						}
					}
				}
			}
			buffer.append(e.getFromAirport() + ",");
			buffer.append(e.getToAirport() + ",");
			buffer.append("\"" + e.getNote() + "\",\r\n");
		}

		return buffer.toString();
	}
}
