/*
 * Stores an Android SQLite flight logbook behind static methods. Aircraft, log entries,
 * user-defined log columns and currency items each have their own table, and callers read and
 * write them through SQL strings built here. A DBManager must be constructed once with a Context.
 * That stores the context, fills the label-to-code lookup maps and opens the database through the
 * nested SQLiteOpenHelper, and static methods re-run the constructor with the stored context
 * whenever the shared handle is null. Adding aircraft, logs, user columns or currency items,
 * deleting aircraft or logs, and reassigning logs set totalsDirty and then notify every registered
 * SQLDataListener. Totals come from a correlated sub-select that sums a column over logs narrowed
 * by date range, non-zero column filters and aircraft filter expressions.
 */
package com.caldelin.flightlog.data;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * All state is static, so every instance and every caller shares one database handle, one Context,
 * one set of lookup maps and one listener list; the constructor only initialises that shared
 * state.
 */
public class DBManager {
    /**
     * File name handed to the open helper; the database lives in the app's private database
     * directory under this name.
     */
    public static final String DB_NAME = "flightlog_data.db";
    /**
     * Passed to SQLiteOpenHelper; raising it makes the helper call onUpgrade with the stored older
     * version, so each new step must be added there under an "oldVersion < n" check.
     */
    public static final int    DB_VERSION = 4;

    public static final String DB_LOGS_TABLE = "aircraft_logs";
    public static final String DB_AIRCRAFT_TABLE = "aircraft";
    public static final String DB_USERCOLUMNS_TABLE = "user_columns";
    public static final String DB_CURRENCY_TABLE = "currency";

    /**
     * Gates the one-time filling of the lookup maps and lists in the constructor; the constructor
     * clears it at its end and cleanup sets it back to true.
     */
    static boolean firstRun = true;
    /**
     * Set to true by each method that adds, deletes or reassigns logs, aircraft, user columns or
     * currency items.
     */
    static boolean totalsDirty = true;
    /**
     * Receivers of dataChanged(); addSQLDataListener keeps each listener at most once and
     * fireDataChanged calls them in registration order.
     */
    static List<SQLDataListener> dataListeners = new ArrayList<>();

    /**
     * Created anew by every constructor call; establishDb uses it only when no database is open
     * yet.
     */
    private static DBOpenHelper dbOpenHelper;
    /**
     * Stored by the constructor so that static methods can rebuild the manager with "new
     * DBManager(context)" when db is null; if no constructor has run, that context is null.
     */
    private static Context context;
    /**
     * Single writable handle used by every query; null until establishDb runs and again after
     * cleanup, which is why most methods check it first.
     */
    private static SQLiteDatabase db;

    /**
     * Maps the totals labels shown to users to the fixed log columns they sum; key order is the
     * order getTotalsFields returns.
     */
    private static LinkedHashMap<String, String> coreLogTotals = new LinkedHashMap<>();
    /**
     * Each of these maps takes a label shown to the user to the integer code stored in the
     * aircraft row; insertion order is the list order that the getIndexOf... methods count
     * through.
     */
    private static LinkedHashMap<String, Integer> aircraftTypes = new LinkedHashMap<>();
    private static LinkedHashMap<String, Integer> engineCount = new LinkedHashMap<>();
    private static LinkedHashMap<String, Integer> engineType = new LinkedHashMap<>();
    private static LinkedHashMap<String, Integer> gearType = new LinkedHashMap<>();
    private static LinkedHashMap<String, Integer> cockpitType = new LinkedHashMap<>();
    private static LinkedHashMap<String, Integer> landType = new LinkedHashMap<>();
    /**
     * Maps a label for each yes/no aircraft flag to its column; getTotalForAircraftBooleanProperty
     * looks up the column here and sums logs of aircraft whose flag is 1.
     */
    public  static LinkedHashMap<String, String> aircraftProperties = new LinkedHashMap<>();

    /**
     * Data types stored for user columns; addColumnToLogs gives Text a TEXT column and every other
     * type an INT column, and totals leave out Text columns.
     */
    public static final String USER_COLUMN_TYPE_TEXT = "Text";
    public static final String USER_COLUMN_TYPE_TIME = "Time";
    public static final String USER_COLUMN_TYPE_OCCURRENCE = "Occurrence";

    /**
     * Column names for the aircraft table; the public ones are also used by callers to build
     * aircraft filter expressions and property lookups.
     */
    private static String COL_AIRCRAFT_ID = "_id";
    private static String COL_AIRCRAFT_TIMESTAMP = "timestamp";

    private static String COL_AIRCRAFT_PRIMARY_NAME = "primary_name";
    private static String COL_AIRCRAFT_SECONDARY_NAME = "secondary_name";
    public static String COL_AIRCRAFT_AIRCRAFT_TYPE = "aircraft_type";
    public static String COL_AIRCRAFT_ENGINE_COUNT = "engine_count";
    public static String COL_AIRCRAFT_ENGINE_TYPE = "engine_type";
    public static String COL_AIRCRAFT_GEAR_TYPE = "gear_type";
    public static String COL_AIRCRAFT_COCKPIT_TYPE = "cockpit_type";
    public static String COL_AIRCRAFT_LAND_TYPE = "land_type";
    public static String COL_AIRCRAFT_IS_COMPLEX = "is_complex";
    public static String COL_AIRCRAFT_IS_HIGH_PERFORMANCE = "is_high_performance";
    public static String COL_AIRCRAFT_IS_PRESSURIZED = "is_pressurized";
    public static String COL_AIRCRAFT_IS_OVER_TWELVE_FIVE = "is_over_twelve_five";
    public static String COL_AIRCRAFT_IS_TURBO = "is_turbo_jet";
    public static String COL_AIRCRAFT_SYNCED = "synced";
    public static String COL_AIRCRAFT_ORDER = "display_order";


    /**
     * Column names for the log table; user-defined columns are added beside these with generated
     * names.
     */
    private static String COL_LOG_ID = "_id";
    private static String COL_LOG_DATE = "log_date";
    private static String COL_LOG_DISPLAY_MONTH = "log_display_month";
    private static String COL_LOG_DISPLAY_DAY = "log_display_day";
    private static String COL_LOG_DISPLAY_YEAR = "log_display_year";
    private static String COL_LOG_TIMESTAMP = "timestamp";
    private static String COL_LOG_AIRCRAFTID = "aircraft_id";
    public static String COL_LOG_TOTAL_TIME = "total_time";
    public static String COL_LOG_DAY_TIME = "day_time";
    public static String COL_LOG_NIGHT_TIME = "night_time";
    public static String COL_LOG_DAY_LANDINGS = "day_landings";
    public static String COL_LOG_NIGHT_LANDINGS = "night_landings";
    public static String COL_LOG_CROSSCOUNTRY = "cross_country";
    public static String COL_LOG_SIMULATED_INST = "simulated_inst";
    public static String COL_LOG_ACTUAL_INST = "actual_inst";
    public static String COL_LOG_PIC_TIME = "pic_time";
    public static String COL_LOG_DUAL_TIME = "dual_time";
    public static String COL_LOG_NOTE = "note";
    public static String COL_LOG_FROM_AIRPORT = "from_airport";
    public static String COL_LOG_TO_AIRPORT = "to_airport";
    public static String COL_LOG_REGISTRATION = "registration";
    public static String COL_LOG_SYNCED = "synced";

    /**
     * Column names for the table that records each user-defined log column: its generated physical
     * name, the name shown, its data type and its display position.
     */
    private static String COL_USERCOLUMNS_ID = "_id";
    private static String COL_USERCOLUMNS_COLUMN = "column_name";
    private static String COL_USERCOLUMNS_DISPLAYNAME = "display_name";
    private static String COL_USERCOLUMNS_DATATYPE = "data_type";
    private static String COL_USERCOLUMNS_SYNCED = "synced";
    private static String COL_USERCOLUMNS_ORDER = "display_order";

    /**
     * Column names for the currency table; duration_type holds one of the unit words in
     * currencyTimeUnits.
     */
    private static String COL_CURRENCY_ID = "_id";
    private static String COL_CURRENCY_NAME = "currency_name";
    private static String COL_CURRENCY_DATE_ISSUED = "date_issued";
    private static String COL_CURRENCY_GOOD_FOR = "good_for_duration";
    private static String COL_CURRENCY_DURATION_TYPE = "duration_type";

    /**
     * Filled once by the constructor; the getters hand out these very lists, so a caller that
     * changes one changes it for everybody.
     */
    private static List<String> currencyTimeUnits = new ArrayList<>();
    private static List<String> customFieldDataTypes = new ArrayList<>();

    /**
     * Tag text attached to logged SQL exceptions.
     */
    private static final String CLASSNAME = DBManager.class.getSimpleName();

    /**
     * Returns every aircraft ordered by display_order and then by name, each with its log count
     * and time totals filled in. Per aircraft this runs one count query and, when it has logs,
     * five more sum queries. An empty table gives an empty list.
     */
    public static List<Aircraft> getAllAircraft() {
        if (db == null) { new DBManager(context); }
        String[] columns = new String[]{COL_AIRCRAFT_ID, COL_AIRCRAFT_TIMESTAMP,
                COL_AIRCRAFT_PRIMARY_NAME, COL_AIRCRAFT_SECONDARY_NAME,
                COL_AIRCRAFT_AIRCRAFT_TYPE, COL_AIRCRAFT_ENGINE_COUNT, COL_AIRCRAFT_ENGINE_TYPE,
                COL_AIRCRAFT_GEAR_TYPE, COL_AIRCRAFT_COCKPIT_TYPE, COL_AIRCRAFT_LAND_TYPE,
                COL_AIRCRAFT_IS_COMPLEX, COL_AIRCRAFT_IS_HIGH_PERFORMANCE, COL_AIRCRAFT_IS_PRESSURIZED,
                COL_AIRCRAFT_IS_OVER_TWELVE_FIVE, COL_AIRCRAFT_IS_TURBO, COL_AIRCRAFT_ORDER};
        // No selection is passed, so all rows are read; the empty argument array matches the
        // absent selection.
        Cursor c = db.query(DB_AIRCRAFT_TABLE, columns, null, new String[]{}, null, null,
                COL_AIRCRAFT_ORDER + ", " + COL_AIRCRAFT_PRIMARY_NAME);
        List<Aircraft> aircraft = new ArrayList<>(c.getCount());

        if (c.getCount() > 0) {
            boolean successful = c.moveToFirst();
            while (successful) {
                // getAircraftFromCursor returns null when any column read throws, and that null is
                // added to the list as it is.
                aircraft.add(getAircraftFromCursor(c, true));
                successful = c.moveToNext();
            }
        }
        c.close();
        return aircraft;
    }

    /**
     * Counts aircraft by selecting every row and taking the cursor's row count; an SQLException is
     * logged and reported as 0.
     */
    public static int getNumberOfAircraft() {
        if (db == null) { new DBManager(context); }

        Cursor c = null;
        try {
            String querystr = "select * from " + DB_AIRCRAFT_TABLE + ";";
            c = db.rawQuery(querystr, null);
            return c.getCount();
        } catch (SQLException e) {
            Log.v("SQLITE", CLASSNAME, e);
        } finally {
            if (c != null && !c.isClosed()) { c.close(); }
        }
        return 0;
    }

    /**
     * A negative aircraftId drops the WHERE clause and counts every log; otherwise only that
     * aircraft's logs are counted, and an SQLException gives 0.
     */
    public static int getNumberOfLogsForAircraft(long aircraftId) {
        if (db == null) { new DBManager(context); }

        Cursor c = null;
        try {
            String querystr = "select * from " + DB_LOGS_TABLE;
            querystr += aircraftId > -1 ? " where " + COL_LOG_AIRCRAFTID + "=" + aircraftId : "";
            querystr += ";";
            c = db.rawQuery(querystr, null);
            return c.getCount();
        } catch (SQLException e) {
            Log.v("SQLITE", CLASSNAME, e);
        } finally {
            if (c != null && !c.isClosed()) { c.close(); }
        }
        return 0;
    }

    /**
     * Builds the WHERE clause piece by piece: each piece starts with " where " while the clause is
     * still empty and with " and " afterwards. For aircraftId 3, dates 100 to 200 and columnFilter
     * [night_time] the clause becomes " where aircraft_id=3 and log_date>=100 and log_date<=200
     * and night_time>0 ". A negative aircraftId, or either date negative, drops that piece.
     */
    public static List<LogEntry> getAllLogsForAircraft(long aircraftId, long datefrom, long dateto,
                                                       List<String> columnFilter,
                                                       List<String> aircraftFilter) {
        if (db == null) { new DBManager(context); }
        String querystr = aircraftId > -1 ? " where " + COL_LOG_AIRCRAFTID +
                "=" + aircraftId : "";
        if (datefrom > -1 && dateto > -1) {
            querystr += querystr.length() > 0 ? " and " : " where ";
            querystr += COL_LOG_DATE + ">=" + datefrom + " and " + COL_LOG_DATE + "<=" +
                    dateto;
        }
        // Each filter column must be greater than zero, so asking for night_time keeps only logs
        // that have some night time.
        if (columnFilter != null && columnFilter.size() > 0) {
            querystr += querystr.length() > 0 ? " and " : " where ";
            int count = 0;
            for (String column : columnFilter) {
                if (count > 0) { querystr += " and "; }
                querystr += column + ">0 ";
                count++;
            }
        }
        // aircraftFilter holds SQL conditions over aircraft columns; they are first resolved to
        // matching aircraft ids and then applied as an IN clause on the log's aircraft_id.
        if(aircraftFilter!= null && aircraftFilter.size()>0) {
            // If no aircraft match, the clause is "IN (-1)", which no AUTOINCREMENT id equals, so
            // no log of a stored aircraft is returned.
            String inClause = COL_LOG_AIRCRAFTID + getAircraftIDInClauseFromFilters(aircraftFilter);
            querystr += (querystr.length() > 0 ? " AND " : " WHERE ") +inClause;
        }
        List<LogEntry> logs = new ArrayList<>();
        Cursor c = null;
        try {
            // Newest logs come first because rows are ordered by log_date descending.
            querystr = "select * from " + DB_LOGS_TABLE + querystr + " order by " + COL_LOG_DATE + " desc";
            c = db.rawQuery(querystr, null);
            int count = c.getCount();
            // The loop is bounded by the row count, so on an empty result the failed moveToFirst
            // is harmless and nothing is read.
            c.moveToFirst();
            for (int i=0; i<count; i++) {
                logs.add(getLogEntryFromCursor(c));
                c.moveToNext();
            }
        } catch (SQLException e) {
            Log.v("SQLITE", CLASSNAME, e);
        } finally {
            if (c != null && !c.isClosed()) { c.close(); }
        }
        return logs;
    }

    /**
     * Reads each field by column name, so it works with "select *" whatever the column order,
     * including user columns added later, which it does not read.
     */
    private static LogEntry getLogEntryFromCursor(Cursor c) {
        long logId = c.getLong(c.getColumnIndex(COL_LOG_ID));
        long aircraftId = c.getLong(c.getColumnIndex(COL_LOG_AIRCRAFTID));
        String note = c.getString(c.getColumnIndex(COL_LOG_NOTE));
        String fromAirport = c.getString(c.getColumnIndex(COL_LOG_FROM_AIRPORT));
        String toAirport = c.getString(c.getColumnIndex(COL_LOG_TO_AIRPORT));
        String registration = c.getString(c.getColumnIndex(COL_LOG_REGISTRATION));
        int totalTime = c.getInt(c.getColumnIndex(COL_LOG_TOTAL_TIME));
        int dayTime = c.getInt(c.getColumnIndex(COL_LOG_DAY_TIME));
        int nightTime = c.getInt(c.getColumnIndex(COL_LOG_NIGHT_TIME));
        int dayLandings = c.getInt(c.getColumnIndex(COL_LOG_DAY_LANDINGS));
        int nightLandings = c.getInt(c.getColumnIndex(COL_LOG_NIGHT_LANDINGS));
        int crossCountry = c.getInt(c.getColumnIndex(COL_LOG_CROSSCOUNTRY));
        int simulatedInst = c.getInt(c.getColumnIndex(COL_LOG_SIMULATED_INST));
        int actualInst = c.getInt(c.getColumnIndex(COL_LOG_ACTUAL_INST));
        long date = c.getLong(c.getColumnIndex(COL_LOG_DATE));
        int picTime = c.getInt(c.getColumnIndex(COL_LOG_PIC_TIME));
        int dualTime = c.getInt(c.getColumnIndex(COL_LOG_DUAL_TIME));
        int displayDay = c.getInt(c.getColumnIndex(COL_LOG_DISPLAY_DAY));
        int displayMonth = c.getInt(c.getColumnIndex(COL_LOG_DISPLAY_MONTH));
        int displayYear = c.getInt(c.getColumnIndex(COL_LOG_DISPLAY_YEAR));

        LogEntry logEntry = new LogEntry();
        logEntry.setId(logId);
        logEntry.setAircrafId(aircraftId);
        logEntry.setNote(note);
        logEntry.setTotaltime(totalTime);
        logEntry.setDayTime(dayTime);
        logEntry.setNightTime(nightTime);
        logEntry.setDayLandings(dayLandings);
        logEntry.setNightLandings(nightLandings);
        logEntry.setCrosscountry(crossCountry);
        logEntry.setSimulatedInstrument(simulatedInst);
        logEntry.setActualInstrument(actualInst);
        logEntry.setDate(date);
        logEntry.setPicTime(picTime);
        logEntry.setDualTime(dualTime);
        logEntry.setToAirport(toAirport);
        logEntry.setFromAirport(fromAirport);
        logEntry.setRegistration(registration);
        logEntry.setYear(displayYear);
        logEntry.setMonth(displayMonth);
        logEntry.setDay(displayDay);
        return logEntry;
    }

    /**
     * Maps the current cursor row to an Aircraft. With getTotals it also fetches the log count and
     * five all-time sums for that aircraft. Any exception, such as reading a cursor not on a row,
     * is swallowed and gives null.
     */
    private static Aircraft getAircraftFromCursor(Cursor c, boolean getTotals) {
        try {
            // The id is read with getInt and widened to long.
            long aircraftId = c.getInt(c.getColumnIndex(COL_AIRCRAFT_ID));
            String primaryName = c.getString(c.getColumnIndex(COL_AIRCRAFT_PRIMARY_NAME));
            String secondaryName = c.getString(c.getColumnIndex(COL_AIRCRAFT_SECONDARY_NAME));
            int aircraft_type = c.getInt(c.getColumnIndex(COL_AIRCRAFT_AIRCRAFT_TYPE));
            int engine_count = c.getInt(c.getColumnIndex(COL_AIRCRAFT_ENGINE_COUNT));
            int engine_type = c.getInt(c.getColumnIndex(COL_AIRCRAFT_ENGINE_TYPE));
            int gear_type = c.getInt(c.getColumnIndex(COL_AIRCRAFT_GEAR_TYPE));
            int cockpit_type = c.getInt(c.getColumnIndex(COL_AIRCRAFT_COCKPIT_TYPE));
            int land_type = c.getInt(c.getColumnIndex(COL_AIRCRAFT_LAND_TYPE));
            int isComplex = c.getInt(c.getColumnIndex(COL_AIRCRAFT_IS_COMPLEX));
            int isHighPerformance = c.getInt(c.getColumnIndex(COL_AIRCRAFT_IS_HIGH_PERFORMANCE));
            int isPressurized = c.getInt(c.getColumnIndex(COL_AIRCRAFT_IS_PRESSURIZED));
            int isOverTwelveFive = c.getInt(c.getColumnIndex(COL_AIRCRAFT_IS_OVER_TWELVE_FIVE));
            int isTurbo = c.getInt(c.getColumnIndex(COL_AIRCRAFT_IS_TURBO));
            int order = c.getInt(c.getColumnIndex(COL_AIRCRAFT_ORDER));

            Aircraft a = new Aircraft();
            a.setId(aircraftId);
            a.setPrimaryText(primaryName);
            a.setSecondaryText(secondaryName);
            a.setAircraft_type(aircraft_type);
            a.setEngine_count(engine_count);
            a.setEngine_type(engine_type);
            a.setGear_type(gear_type);
            a.setCockpit_type(cockpit_type);
            a.setLand_type(land_type);
            a.setIs_complex(isComplex);
            a.setIs_high_performance(isHighPerformance);
            a.setIs_pressurized(isPressurized);
            a.setIs_over125(isOverTwelveFive);
            a.setIs_turbojet(isTurbo);
            a.setOrder(order);

            // Each total call runs its own query, so this branch costs up to six extra queries per
            // aircraft.
            if (getTotals) {
                int numberLogs = getNumberOfLogsForAircraft(aircraftId);
                // When the aircraft has no logs the sums are skipped and set to 0. Otherwise each
                // sum covers all dates (-1, -1) with no column or aircraft filters.
                int totalTime = numberLogs > 0 ? getAircraftTotalsForId(aircraftId,
                        COL_LOG_TOTAL_TIME, -1, -1, null, null) : 0;
                int totalDay = numberLogs > 0 ? getAircraftTotalsForId(aircraftId,
                        COL_LOG_DAY_TIME, -1, -1, null, null) : 0;
                int totalNight = numberLogs > 0 ? getAircraftTotalsForId(aircraftId,
                        COL_LOG_NIGHT_TIME, -1, -1, null, null) : 0;
                int totalPIC = numberLogs > 0 ? getAircraftTotalsForId(aircraftId,
                        COL_LOG_PIC_TIME, -1, -1, null, null) : 0;
                int totalDual = numberLogs > 0 ? getAircraftTotalsForId(aircraftId,
                        COL_LOG_DUAL_TIME, -1, -1, null, null) : 0;

                a.setNumberOfLogs(numberLogs);
                a.setTotalTime(totalTime);
                a.setTotalDay(totalDay);
                a.setTotalNight(totalNight);
                a.setTotalPIC(totalPIC);
                a.setTotalDual(totalDual);
            }
            return a;
        } catch (Exception e) { }
        return null;
    }

    /**
     * Loads one aircraft without totals. If no row has that id, moveToFirst leaves the cursor
     * before the first row, the reads in getAircraftFromCursor throw, and null is returned.
     */
    public static Aircraft getAircraftForId(long aircraftId) {
        if (db == null) { new DBManager(context); }

        Aircraft a = null;
        Cursor c = null;
        try {
            String querystr = "select * from " + DB_AIRCRAFT_TABLE + " where " + COL_AIRCRAFT_ID +
                    "=" + aircraftId;
            c = db.rawQuery(querystr, null);
            c.moveToFirst();
            a = getAircraftFromCursor(c, false);
        } catch (SQLException e) {
            Log.v("SQLITE", CLASSNAME, e);
        } finally {
            if (c != null && !c.isClosed()) { c.close(); }
        }
        return a;
    }

    /**
     * Turns aircraft filter expressions into an IN list of matching ids: ids 2 and 5 give " IN
     * (2,5) ", and no match gives " IN (-1) ". The clause is also printed to standard output.
     */
    private static String getAircraftIDInClauseFromFilters(List<String> aircraftFilters) {
        List<String> aircraftIdStr = getAircraftIdsMatchingAircraftFilters(aircraftFilters);
        String aircraftIDs = " IN (";
        if (aircraftIdStr.size() == 0) {
            aircraftIDs += "-1";
        } else {
            for (int i = 0; i < aircraftIdStr.size(); i++) {
                if (i > 0) {
                    aircraftIDs += ",";
                }
                aircraftIDs += aircraftIdStr.get(i);
            }
        }
        aircraftIDs += ") ";
        System.out.println(aircraftIDs );
        return aircraftIDs;
    }

    /**
     * Joins the filter expressions with AND into one query on the aircraft table and returns the
     * ids of the rows found, as strings. An empty list selects every aircraft. It uses db as is,
     * and its callers open it first.
     */
    private static List<String> getAircraftIdsMatchingAircraftFilters(List<String> aircraftFilters) {
        List<String> aircraftIds = new ArrayList<>();
        Cursor c = null;
        try {
            String query = "SELECT * FROM " + DBManager.DB_AIRCRAFT_TABLE;
            if(aircraftFilters.size() > 0 ) {
                query += " WHERE ";
                for (int i =0; i < aircraftFilters.size(); i++ ) {
                    if (i > 0) {
                        query += " AND ";
                    }
                    query += aircraftFilters.get(i);
                }
            }
            query += ";";
            c = db.rawQuery(query, null);
            int count = c.getCount();
            c.moveToFirst();
            for (int i=0; i<count; i++) {
                long acID = c.getLong(c.getColumnIndex(COL_AIRCRAFT_ID));
                aircraftIds.add(acID + "");
                c.moveToNext();
            }
        } catch (SQLException e) {
            Log.v("SQLITE", CLASSNAME, e);
        } finally {
            if (c != null && !c.isClosed()) { c.close(); }
        }
        return aircraftIds;
    }

    /**
     * Sums one log column, optionally for a single aircraft (aircraftId > -1) and narrowed by a
     * date range, non-zero columns and aircraft filters. For every log row, the sub-select adds up
     * the column over logs with _id no greater than that row's and meeting the conditions. The
     * method then reads "total" from the last row returned. For aircraft 4 and total_time with no
     * filters, the query is "select aircraft_id, total_time, (select SUM(total_time) from
     * aircraft_logs as t1 where t1._id<=aircraft_logs._id and t1.aircraft_id=4) total FROM
     * aircraft_logs;".
     */
    public static int getAircraftTotalsForId(long aircraftId, String column, long datefrom, long dateto,
                                             List<String> columnFilter, List<String> aircraftFilter) {
        if (db == null) { new DBManager(context); }

        String extra = "";
        // The date range applies only when both bounds are positive, so callers pass -1 or 0 to
        // mean all dates.
        if (datefrom > 0 && dateto > 0) {
            extra = " and " + COL_LOG_DATE + " >= " + datefrom + " and " + COL_LOG_DATE + " <= " +
                    dateto + " ";
        }
        if (columnFilter != null && columnFilter.size() > 0) {
            for (String c : columnFilter) {
                extra += " and " + c + ">0 ";
            }
        }
        if(aircraftFilter != null && aircraftFilter.size()>0){
            // The aircraft clause is qualified with t1 because it goes into the sub-select over
            // the aliased log table.
            String aircraftClause = " t1." + COL_LOG_AIRCRAFTID + getAircraftIDInClauseFromFilters(aircraftFilter);
            extra+= " AND " + aircraftClause;
        }
        int total = 0;
        Cursor c = null;
        try {
            // log_date and aircraft_id are added to the outer select only as extra output columns.
            // Either way, column comes before total, so total's index is at least 1.
            String querystr = "select " + (extra.length()>0 ? COL_LOG_DATE + ", " : "") +
                    (aircraftId>-1 ? COL_LOG_AIRCRAFTID + ", " : "") + column + ", " +
                    "(select SUM(" + column + ") from " + DB_LOGS_TABLE + " as t1 where t1." +
                    COL_LOG_ID + "<=" + DB_LOGS_TABLE + "." + COL_LOG_ID + extra +
                    (aircraftId>-1 ? " and t1." + COL_LOG_AIRCRAFTID + "=" + aircraftId : "") +
                    ") total FROM " + DB_LOGS_TABLE;
            querystr += ";";
            c = db.rawQuery(querystr, null);
            if (c.getCount() > 0) {
                // The last row's running sum spans all matching logs with an _id up to that row's;
                // when that row has the largest _id this is the full total.
                c.moveToLast();
                String[] cols = c.getColumnNames();
                int totalColumn = 0;
                if (cols != null && cols.length > 0) {
                    totalColumn = c.getColumnIndex("total");
                    // Since total always follows at least one column, a found index is greater
                    // than 0 and the value is read. An empty log table leaves the total at 0.
                    if (totalColumn > 0) {
                        total = c.getInt(totalColumn);
                    }
                }
            }
        } catch (SQLException e) {
            Log.v("SQLITE", CLASSNAME, e);
        } finally {
            if (c != null && !c.isClosed()) { c.close(); }
        }
        return total;
    }

    /**
     * Sums total_time over logs of aircraft whose property column equals propertyValue, in two
     * queries. The first collects those aircraft ids into a list such as "(1,4)". The second uses
     * the same running-sum sub-select as getAircraftTotalsForId, restricted to that id list plus
     * the date, column and aircraft filters. It always sums total_time, whatever the property.
     */
    public static int getAircraftTotalsForProperty(String property, int propertyValue, long datefrom,
                                                   long dateto, List<String> columnFilter,
                                                   List<String> aircraftFilter){
        if (db == null) { new DBManager(context); }

        String extra = "";
        // As in getAircraftTotalsForId, dates count only when both are positive.
        if (datefrom > 0 && dateto > 0) {
            extra = " and " + COL_LOG_DATE + " >= " + datefrom + " and " + COL_LOG_DATE + " <= " +
                    dateto + " ";
        }
        int total = 0;
        Cursor c = null;

        if (columnFilter != null && columnFilter.size() > 0) {
            for (String col : columnFilter) {
                extra += " and " + col + ">0 ";
            }
        }
        if(aircraftFilter != null && aircraftFilter.size()>0){
            String aircraftClause = " t1." + COL_LOG_AIRCRAFTID + getAircraftIDInClauseFromFilters(aircraftFilter);
            extra+= " AND " + aircraftClause;
        }

        try {
            String querystr = "select * from " + DB_AIRCRAFT_TABLE + " where " + property + "=" +
                    propertyValue + ";";
            c = db.rawQuery(querystr, null);
            int count = c.getCount();
            c.moveToFirst();
            // With no matching aircraft the list stays "()", which SQLite accepts and which
            // matches no log, so the total stays 0.
            String aircraftIDs = "(";
            for (int i=0; i<count; i++) {
                if (i > 0) { aircraftIDs += ","; }
                // The full Aircraft is built only to read its id; totals are not fetched.
                Aircraft a = getAircraftFromCursor(c, false);
                aircraftIDs += a.getId();
                c.moveToNext();
            }
            aircraftIDs += ")";
            // The first cursor is closed here because the variable is then reused, and finally
            // only closes the cursor it holds at that point.
            c.close();
            querystr = "select " + (extra.length()>0 ? COL_LOG_DATE + ", " : "") +
                    COL_LOG_AIRCRAFTID + ", " + COL_LOG_TOTAL_TIME + ", " +
                    "(select SUM(" + COL_LOG_TOTAL_TIME + ") from " + DB_LOGS_TABLE + " as t1 " +
                    "where t1." + COL_LOG_ID + "<=" + DB_LOGS_TABLE + "." + COL_LOG_ID + " and " +
                    "t1." + COL_LOG_AIRCRAFTID + " in " + aircraftIDs + extra + ") total FROM " +
                    DB_LOGS_TABLE + ";";
            c = db.rawQuery(querystr, null);
            if (c.getCount() > 0) {
                c.moveToLast();
                String[] cols = c.getColumnNames();
                int totalColumn = 0;
                if (cols != null && cols.length > 0) {
                    totalColumn = c.getColumnIndex("total");
                    if (totalColumn > 0) {
                        total = c.getInt(totalColumn);
                    }
                }
            }
        } catch (SQLException e) {
            Log.v("SQLITE", CLASSNAME, e);
        } finally {
            if (c != null && !c.isClosed()) { c.close(); }
        }
        return total;
    }

    /**
     * Loads one log by id. Only SQLException is caught, so an id with no row makes the cursor
     * reads in getLogEntryFromCursor throw to the caller instead of returning null.
     */
    public static LogEntry getLogEntryForId(long logId) {
        if (db == null) { new DBManager(context); }
        LogEntry logEntry = null;
        Cursor c = null;
        try {
            String querystr = "select * from " + DB_LOGS_TABLE + " where " + COL_LOG_ID + "=" +
                    logId;
            c = db.rawQuery(querystr, null);
            c.moveToFirst();
            logEntry = getLogEntryFromCursor(c);
        } catch (SQLException e) {
            Log.v("SQLITE", CLASSNAME, e);
        } finally {
            if (c != null && !c.isClosed()) { c.close(); }
        }
        return logEntry;
    }

    /**
     * Registers a user column in two steps: an INSERT OR REPLACE into the user-columns table,
     * where a positive columnId replaces that row, and then an ALTER TABLE that adds the physical
     * column to the log table. Text becomes a TEXT column and Time or Occurrence an INT column.
     * The display name, type and order are stored escaped, while the generated name is only
     * letters, digits and an underscore.
     */
    public static void addColumnToLogs(long columnId, String columnDisplayName,
                                       String columnDataType, int order) {
        if (db == null) { new DBManager(context); }
        // A column name can't start with a digit, so leading digits are dropped: "2nd Pilot"
        // gives "ndpilot_<millis>".
        String columnName = columnDisplayName.replaceAll("[^A-Za-z0-9]", "").replaceFirst("^[0-9]+", "").toLowerCase();
        // The millisecond suffix keeps apart display names that reduce to the same letters, such
        // as "P.I.C." and "pic", so the ALTER TABLE does not add a name that already exists.
        columnName += "_" + System.currentTimeMillis();

        String querystr = "INSERT OR REPLACE INTO " + DB_USERCOLUMNS_TABLE + " (" +
                (columnId > 0 ? COL_USERCOLUMNS_ID + ", " : "") + COL_USERCOLUMNS_COLUMN + ", " +
                COL_USERCOLUMNS_DISPLAYNAME + ", " + COL_USERCOLUMNS_DATATYPE + ", " +
                COL_USERCOLUMNS_ORDER + ") VALUES (" + (columnId > 0 ? columnId + ", " : "") +
                DatabaseUtils.sqlEscapeString(columnName) + ", " +
                DatabaseUtils.sqlEscapeString(columnDisplayName) + ", " +
                DatabaseUtils.sqlEscapeString(String.valueOf(columnDataType)) + ", " +
                order + ");";
        db.execSQL(querystr);

        if (columnDataType.equals(DBManager.USER_COLUMN_TYPE_TEXT)) {
            querystr = "ALTER TABLE " + DB_LOGS_TABLE + " ADD COLUMN " + columnName + " TEXT;";
        } else {
            querystr = "ALTER TABLE " + DB_LOGS_TABLE + " ADD COLUMN " + columnName + " INT;";
        }
        db.execSQL(querystr);

        totalsDirty = true;
        fireDataChanged();
    }

    /**
     * Changes only the name shown, for every row that had the old name; the generated physical
     * column keeps its name, so log values stay attached.
     */
    public static void renameUserColumn(String oldColumnDisplayName, String newColumnDisplayName ) {
        if (db == null) { new DBManager(context); }
        String querystr = "UPDATE " + DB_USERCOLUMNS_TABLE + " SET " + COL_USERCOLUMNS_DISPLAYNAME +
                "=" + DatabaseUtils.sqlEscapeString(newColumnDisplayName) + " WHERE " +
                COL_USERCOLUMNS_DISPLAYNAME + " = " +
                DatabaseUtils.sqlEscapeString(oldColumnDisplayName) +";";
        db.execSQL(querystr);
    }

    /**
     * Renumbers display_order as 0, 1, 2… in current order, so positions 0, 2 and 5 become 0, 1
     * and 2. It takes the database as a parameter because onUpgrade calls it before the static
     * handle is assigned.
     */
    private static void assignOrderToUserColumns(SQLiteDatabase db) {
        Cursor c = null;
        try {
            String querystr = "select * from " + DB_USERCOLUMNS_TABLE + " ORDER BY " +
                    COL_USERCOLUMNS_ORDER + " asc;";
            c = db.rawQuery(querystr, null);
            int count = c.getCount();
            if(count > 0) {
                c.moveToFirst();
                for (int i =0; i< count; i++) {
                    long id = c.getInt(c.getColumnIndex(COL_USERCOLUMNS_ID));
                    querystr = "UPDATE " + DB_USERCOLUMNS_TABLE + " SET " + COL_USERCOLUMNS_ORDER +
                            "= " + i + " WHERE " + COL_USERCOLUMNS_ID + " = " + id + ";";
                    db.execSQL(querystr);
                    c.moveToNext();
                }
            }
        } catch (SQLException e) {
            Log.v("SQLITE", CLASSNAME, e);
        } finally {
            if (c != null && !c.isClosed()) { c.close(); }
        }
    }

    /**
     * Moves a user column to position order by swapping it with whichever column holds that
     * position. An unknown display name returns without changes. It uses the static db directly,
     * so the database must already be open.
     */
    public static void updateUserColumnFieldOrder(String displayName, int order) {
        // Get the column to switch
        Cursor c = null;
        try {
            String querystr = "select * from " + DB_USERCOLUMNS_TABLE + " where " +
                    COL_USERCOLUMNS_DISPLAYNAME + "=" +
                    DatabaseUtils.sqlEscapeString(displayName);
            c = db.rawQuery(querystr, null);

            if(c.getCount() == 0) { return; }
            c.moveToFirst();

            long id = c.getLong(c.getColumnIndex(COL_USERCOLUMNS_ID));
            int currentOrder = c.getInt(c.getColumnIndex(COL_USERCOLUMNS_ORDER));

            // Swap: the column currently at the target position takes this column's old position
            querystr = "UPDATE " + DB_USERCOLUMNS_TABLE + " SET " + COL_USERCOLUMNS_ORDER +
                    "=" + currentOrder + " WHERE " + COL_USERCOLUMNS_ORDER + " = " +
                    order + ";";
            db.execSQL(querystr);

            querystr = "UPDATE " + DB_USERCOLUMNS_TABLE + " SET " + COL_USERCOLUMNS_ORDER +
                    "=" + order + " WHERE " + COL_USERCOLUMNS_ID + " = " + id + ";";
            db.execSQL(querystr);
        } catch (SQLException e) {
            Log.v("SQLITE", CLASSNAME, e);
        } finally {
            if (c != null && !c.isClosed()) { c.close(); }
        }
    }

    /**
     * Renumbers all aircraft in their current order starting at 2 (moveUp) or 1, and gives the
     * chosen aircraft 1 or count+1, which sends it to the top or the bottom rather than one step.
     * Moving C up in A, B, C gives C=1, A=2, B=3. Moving A down gives B=2, C=3, A=4. Any exception
     * stops the renumbering silently.
     */
    public static void moveAircraft(long id, boolean moveUp) {
        if (db == null) { new DBManager(context); }
        String querystr = "";
        Cursor c = null;

        try {
            querystr = "select * from " + DB_AIRCRAFT_TABLE + " order by " +
                    COL_AIRCRAFT_ORDER + ", " + COL_AIRCRAFT_PRIMARY_NAME +
                    ";";
            c = db.rawQuery(querystr, null);

            int count = c.getCount();

            if (count > 0) {
                // position advances for the chosen row too, so the others keep consecutive numbers
                // after the slot the target vacates.
                int position = moveUp ? 2 : 1;
                c.moveToFirst();
                for (int i = 0; i < count; i++) {
                    Aircraft a =  getAircraftFromCursor(c, false);
                    if (a.getId() == id) {
                        String pos = moveUp ? "1" : count + 1 + "";
                        querystr = "UPDATE " + DB_AIRCRAFT_TABLE + " SET " + COL_AIRCRAFT_ORDER +
                                "= " + pos + " WHERE " + COL_AIRCRAFT_ID + " = " + id + ";";
                        db.execSQL(querystr);
                    } else {
                        querystr = "UPDATE " + DB_AIRCRAFT_TABLE + " SET " + COL_AIRCRAFT_ORDER +
                                "=" + position + " WHERE " + COL_AIRCRAFT_ID + " = " + a.getId() +
                                ";";
                        db.execSQL(querystr);
                    }
                    position++;
                    c.moveToNext();
                }
            }
        } catch (Exception e) {
            // cant load movement data
        } finally {
            if (c != null && !c.isClosed()) { c.close(); }
        }
    }

    /**
     * Deletes only the user column's record and then closes the gap in display_order; the physical
     * column and its values stay in the log table.
     */
    public static void removeColumnFromLogs(String columnDisplayName) {
        if (db == null) { new DBManager(context); }
        String columnName = columnDisplayName.replaceAll("[^A-Za-z0-9]", "").toLowerCase();

        String querystr = "delete from " + DB_USERCOLUMNS_TABLE + " where " +
                COL_USERCOLUMNS_DISPLAYNAME + " = " +
                DatabaseUtils.sqlEscapeString(columnDisplayName) + ";";
        db.execSQL(querystr);

        assignOrderToUserColumns(db);
    }

    /**
     * Finds the column's record by display name to get its physical name and data type, then reads
     * that column from the log row. Text values come back as the string with null mapped to "",
     * and other types as the decimal integer. An unknown display name returns "0". From the second
     * query on, columnDisplayName holds the physical column name.
     */
    public static String getValueForUserColumn(long logId, String columnDisplayName) {
        if (db == null) { new DBManager(context); }
        String value = "";
        String dataType = "";
        // Get the column name for the supplied display name
        // get the value from the column for the log

        Cursor c = null;
        try {
            String querystr = "select * from " + DB_USERCOLUMNS_TABLE + " where " +
                    COL_USERCOLUMNS_DISPLAYNAME + "=" +
                    DatabaseUtils.sqlEscapeString(columnDisplayName);
            c = db.rawQuery(querystr, null);

            if(c.getCount() == 0) { return "0"; }

            c.moveToFirst();

            dataType = c.getString(c.getColumnIndex(COL_USERCOLUMNS_DATATYPE));
            columnDisplayName = c.getString(c.getColumnIndex(COL_USERCOLUMNS_COLUMN));
            c.close();
            querystr = "select * from " + DB_LOGS_TABLE + " where " + COL_LOG_ID + "=" + logId
                    + ";";
            c = db.rawQuery(querystr, null);
            c.moveToFirst();

            if (dataType.equals(USER_COLUMN_TYPE_TEXT)) {
                value += c.getString(c.getColumnIndex(columnDisplayName)) == null ? "" :
                        c.getString(c.getColumnIndex(columnDisplayName));
            } else {
                value += c.getInt(c.getColumnIndex(columnDisplayName));
            }
        } catch (SQLException e) {
            Log.v("SQLITE", CLASSNAME, e);
        } finally {
            if (c != null && !c.isClosed()) { c.close(); }
        }
        return value;
    }

    /**
     * Reads a built-in log field for one log, mapping the totals label to its column through
     * coreLogTotals; "Landings" reads only the day landings column. A null value gives "".
     */
    public static String getValueForUserLogColumn(long logId, String logColumnDisplayName) {
        if (db == null) { new DBManager(context); }
        String value = "";
        // get the column name for the supplied log column
        // get the value from the column for the log
        Cursor c = null;
        try {
            String columnName = coreLogTotals.get(logColumnDisplayName);
            String querystr = "select * from " + DB_LOGS_TABLE + " where " + COL_LOG_ID + "=" + logId
                    + ";";
            c = db.rawQuery(querystr, null);
            c.moveToFirst();
            value += c.getString(c.getColumnIndex(columnName)) == null ? "" :
                    c.getString(c.getColumnIndex(columnName));
        } catch (SQLException e) {
            Log.v("SQLITE", CLASSNAME, e);
        } finally {
            if (c != null && !c.isClosed()) { c.close(); }
        }
        return value;
    }

    /**
     * Rebuilds the whole name map from the database on every call and looks up the generated
     * physical name; an unknown display name gives null.
     */
    public static String getUserColumnNameForDisplayName(String columnDisplayName) {
        LinkedHashMap<String, String> columns = buildUserColumnsDisplayNames(false);
        return columns.get(columnDisplayName);
    }

    /**
     * Display names of all user columns, in display_order.
     */
    public static List<String> getUserColumnDisplayNames() {
        List<String> columns;
        LinkedHashMap<String, String> columnsMap = buildUserColumnsDisplayNames(false);
        columns = new ArrayList<>(columnsMap.keySet());
        return columns;
    }

    /**
     * Display names of user columns whose values can be summed, that is every type except Text, in
     * display_order.
     */
    public static List<String> getUserColumnDisplayNamesForTotals() {
        List<String> columns;
        LinkedHashMap<String, String> columnsMap = buildUserColumnsDisplayNames(true);
        columns = new ArrayList<>(columnsMap.keySet());
        return columns;
    }

    /**
     * Reads the user-columns table in display_order into a LinkedHashMap from display name to
     * physical name, so key order follows display_order. With totalsOnly, Text columns are left
     * out. An SQLException is logged and the entries read so far are returned.
     */
    private static LinkedHashMap<String, String> buildUserColumnsDisplayNames(boolean totalsOnly) {
        LinkedHashMap<String, String> userColumns = new LinkedHashMap<>();
        if (db == null) { new DBManager(context); }

        Cursor c = null;
        try {
            String querystr = "select * from " + DB_USERCOLUMNS_TABLE + " ORDER BY " +
                    COL_USERCOLUMNS_ORDER + " asc;";
            c = db.rawQuery(querystr, null);

            int count = c.getCount();
            c.moveToFirst();
            for (int i=0; i<count; i++) {
                String name = c.getString(c.getColumnIndex(COL_USERCOLUMNS_DISPLAYNAME));
                String column = c.getString(c.getColumnIndex(COL_USERCOLUMNS_COLUMN));
                String datatype = c.getString(c.getColumnIndex(COL_USERCOLUMNS_DATATYPE));
                if (!totalsOnly || (totalsOnly && !datatype.equals(USER_COLUMN_TYPE_TEXT))) {
                    userColumns.put(name, column);
                }
                c.moveToNext();
            }
        } catch (SQLException e) {
            Log.v("SQLITE", CLASSNAME, e);
        } finally {
            if (c != null && !c.isClosed()) { c.close(); }
        }
        return userColumns;
    }

    /**
     * Lists the distinct registrations used in one aircraft's logs, sorted. GROUP BY on
     * registration yields one row per value, and blank values are skipped.
     */
    public static List<String> getAircraftRegistrationsForAircraft(long aircraftId) {
        if (db == null) { new DBManager(context); }
        List<String> registrations = new ArrayList<>();
        Cursor c = null;
        try {
            String querystr = "select * from " + DB_LOGS_TABLE + " where " + COL_LOG_AIRCRAFTID +
                    "=" + aircraftId + " group by " + COL_LOG_REGISTRATION + " order by " +
                    COL_LOG_REGISTRATION + ";";
            c = db.rawQuery(querystr, null);

            int count = c.getCount();
            c.moveToFirst();
            for (int i=0; i<count; i++) {
                String registration = c.getString(c.getColumnIndex(COL_LOG_REGISTRATION));
                if (registration.trim().length() > 0) { registrations.add(registration); }
                c.moveToNext();
            }
        } catch (SQLException e) {
            Log.v("SQLITE", CLASSNAME, e);
        } finally {
            if (c != null && !c.isClosed()) { c.close(); }
        }
        return registrations;
    }

    /**
     * Same as getAircraftRegistrationsForAircraft but across the logs of all aircraft.
     */
    public static List<String> getAircraftRegistrations() {
        if (db == null) { new DBManager(context); }
        List<String> registrations = new ArrayList<>();
        Cursor c = null;
        try {
            String querystr = "select * from " + DB_LOGS_TABLE + " group by " + COL_LOG_REGISTRATION
                    + " order by " + COL_LOG_REGISTRATION + ";";
            c = db.rawQuery(querystr, null);

            int count = c.getCount();
            c.moveToFirst();
            for (int i=0; i<count; i++) {
                String registration = c.getString(c.getColumnIndex(COL_LOG_REGISTRATION));
                if (registration.trim().length() > 0) { registrations.add(registration); }
                c.moveToNext();
            }
        } catch (SQLException e) {
            Log.v("SQLITE", CLASSNAME, e);
        } finally {
            if (c != null && !c.isClosed()) { c.close(); }
        }
        return registrations;
    }


    /**
     * Deleting an aircraft also deletes every log that references it, so no log is left pointing
     * at a missing aircraft.
     */
    public static void deleteAircraftWithId(long aircraftId) {
        if (db == null) { new DBManager(context); }

        String querystr = "DELETE FROM " + DB_AIRCRAFT_TABLE + " WHERE " + COL_AIRCRAFT_ID +
                " = " + aircraftId;
        db.execSQL(querystr);

        querystr = "DELETE FROM " + DB_LOGS_TABLE + " WHERE " + COL_LOG_AIRCRAFTID + " = " +
                aircraftId;
        db.execSQL(querystr);

        totalsDirty = true;
        fireDataChanged();
    }

    /**
     * Removes one log and notifies listeners; an unknown id deletes nothing but still notifies.
     */
    public static void deleteLogEntryWithId(long logId) {
        if (db == null) { new DBManager(context); }

        String querystr = "DELETE FROM " + DB_LOGS_TABLE + " WHERE " + COL_LOG_ID + " = " +
                logId;
        db.execSQL(querystr);

        totalsDirty = true;
        fireDataChanged();
    }

    /**
     * Reassigns the logs one by one without notifying, then fires a single change event for the
     * whole batch.
     */
    public static void updateAircraftForLogs(List<LogEntry> logEntrys, long aircraftId) {
        for (LogEntry log : logEntrys) {
            updateLogAircraft(log.getId(), aircraftId, false);
        }
        fireDataChanged();
    }

    /**
     * Points one log at another aircraft. fireUpdate controls whether listeners are told now,
     * which lets batch callers notify once.
     */
    private static void updateLogAircraft(long logId, long aircraftId, boolean fireUpdate) {
        if (db == null) { new DBManager(context); }

        String querystr = "UPDATE " + DB_LOGS_TABLE + " SET " + COL_LOG_AIRCRAFTID +
                "=" + aircraftId + "  WHERE " + COL_LOG_ID + "=" + logId + ";";
        db.execSQL(querystr);

        totalsDirty = true;
        if (fireUpdate) { fireDataChanged(); }
    }

    /**
     * Inserts a log, or replaces the one with this id when id is positive. userColumnFields and
     * userColumnValues are spliced into the column and value lists as given, so each must be empty
     * or end in ", ". For example "ndpilot_1, " with "'Smith', " puts that value in the user
     * column ahead of the airports. The timestamp is the current time in milliseconds, written as
     * a quoted string.
     */
    public static void addLogEntry(long id, long aircraftId, long utcdate,
                                   int total, int dayTime, int nightTime, int picTime, int dualTime,
                                   int dayLandings, int nightLandings, int xctime, int simInst,
                                   int actInst, String fromAirport, String toAirport,
                                   String registration, String notes, String userColumnFields,
                                   String userColumnValues, int month, int day, int year) {
        if (db == null) { new DBManager(context); }

        String querystr = "INSERT OR REPLACE INTO " + DB_LOGS_TABLE + " (" +
                (id > 0 ? COL_LOG_ID + ", " : "") + COL_LOG_TIMESTAMP + ", " +
                COL_LOG_AIRCRAFTID + ", " + COL_LOG_DATE + ", " + COL_LOG_DISPLAY_MONTH +
                 ", " + COL_LOG_DISPLAY_DAY + ", " + COL_LOG_DISPLAY_YEAR + ", " +
                COL_LOG_TOTAL_TIME + ", " + COL_LOG_DAY_TIME + ", " + COL_LOG_NIGHT_TIME + ", " +
                COL_LOG_DAY_LANDINGS + ", " + COL_LOG_NIGHT_LANDINGS + ", " +
                COL_LOG_CROSSCOUNTRY + ", " + COL_LOG_SIMULATED_INST + ", " +
                COL_LOG_ACTUAL_INST + ", " + COL_LOG_PIC_TIME + ", " + COL_LOG_DUAL_TIME + ", " +
                userColumnFields + COL_LOG_TO_AIRPORT + ", " +
                COL_LOG_FROM_AIRPORT + ", " + COL_LOG_REGISTRATION + ", " + COL_LOG_NOTE +
                ") VALUES (" + (id > 0 ? id + ", " : "") + "'" + System.currentTimeMillis() +
                "', " + aircraftId + ", " + utcdate + ", " + month + ", " + day + ", " + year +
                 ", " + total + ", " + dayTime + ", " + nightTime + ", " + dayLandings + ", " +
                nightLandings + ", " + xctime + ", " + simInst + ", " + actInst + ", " +
                picTime + ", " + dualTime + ", " + userColumnValues + " " +
                DatabaseUtils.sqlEscapeString(toAirport) + ", " +
                DatabaseUtils.sqlEscapeString(fromAirport) + ", " +
                DatabaseUtils.sqlEscapeString(registration) + ", " +
                DatabaseUtils.sqlEscapeString(notes) + " );";
        db.execSQL(querystr);

        totalsDirty = true;
        fireDataChanged();
    }

    /**
     * Inserts an aircraft, or replaces the row with this id when id is positive. The integer codes
     * come from the lookup maps and the flags are stored as given; order becomes display_order.
     */
    public static void addAircraft(long id, String primaryText, String secondaryText,
                                   int aircraftType, int engineCount, int engineType,
                                   int gearType, int cockpitType, int landType, int isComplex,
                                   int isHighPerformance, int isPressurized, int isOverTwelveFive,
                                   int isTurboJet, int order) {
        if (db == null) { new DBManager(context); }

        String querystr = "INSERT OR REPLACE INTO " + DB_AIRCRAFT_TABLE + " (" +
                (id>0? COL_AIRCRAFT_ID + ", " : "") + COL_AIRCRAFT_TIMESTAMP + ", " +
                COL_AIRCRAFT_PRIMARY_NAME + ", " + COL_AIRCRAFT_SECONDARY_NAME + ", " +
                COL_AIRCRAFT_AIRCRAFT_TYPE + ", " + COL_AIRCRAFT_ENGINE_COUNT + ", " +
                COL_AIRCRAFT_ENGINE_TYPE + ", " + COL_AIRCRAFT_GEAR_TYPE + ", " +
                COL_AIRCRAFT_COCKPIT_TYPE + ", " + COL_AIRCRAFT_LAND_TYPE + ", " +
                COL_AIRCRAFT_IS_COMPLEX + ", " + COL_AIRCRAFT_IS_HIGH_PERFORMANCE + ", " +
                COL_AIRCRAFT_IS_PRESSURIZED + ", " + COL_AIRCRAFT_IS_OVER_TWELVE_FIVE + ", " +
                COL_AIRCRAFT_IS_TURBO + "," + COL_AIRCRAFT_ORDER + ") VALUES (" +
                (id > 0 ? id + ", " : "") + "'" + System.currentTimeMillis() + "', " +
                DatabaseUtils.sqlEscapeString(primaryText) + ", " +
                DatabaseUtils.sqlEscapeString(secondaryText) + ", " + aircraftType +
                ", " + engineCount + ", " + engineType + ", " + gearType + ", " + cockpitType +
                ", " + landType + ", " + isComplex + ", " + isHighPerformance + ", " +
                isPressurized + ", " + isOverTwelveFive + ", " + isTurboJet + ", " +order +");";
        db.execSQL(querystr);

        totalsDirty = true;
        fireDataChanged();
    }

    /**
     * Returns the stored code for an aircraft-type label; an unknown label makes the map return
     * null, and unboxing it throws NullPointerException.
     */
    public static int getTypeIDForAircraftTypes(String key) {
        return aircraftTypes.get(key);
    }

    /**
     * Returns the position of a code in the map's insertion order, for selecting a list entry; a
     * code not present gives the map size.
     */
    public static int getIndexOfTypeIdForAircraftTypes(int typeId) {
        int index = 0;
        for (String key: aircraftTypes.keySet()) {
            if (aircraftTypes.get(key) == typeId) {break;}
            index++;
        }
        return index;
    }

    /**
     * Returns the first label whose code matches, or null when none does.
     */
    private static String getAircraftTypeForId(Integer typeId) {
        for (String key: aircraftTypes.keySet()) {
            if (aircraftTypes.get(key) == typeId) { return key; }
        }
        return null;
    }

    /**
     * A new list of the labels in insertion order; changing it does not affect the map.
     */
    public static ArrayList<String> getAircraftTypes(){
        return new ArrayList<>(aircraftTypes.keySet());
    }

    /**
     * The engine, gear, cockpit and land methods below follow the same three patterns: label to
     * code (unknown label throws on unboxing), code to list position, and a copy of the labels.
     */
    public static int getTypeIDForEngineCount(String key){
        return engineCount.get(key);
    }
    public static int getIndexOfTypeIdForEngineCount(int typeId) {
        int index= 0;
        for(String key: engineCount.keySet()){
            if(engineCount.get(key) == typeId){break;}
            index++;
        }
        return index;
    }
    public static ArrayList<String> getEngineCount(){return new ArrayList<> (engineCount.keySet());}

    public static int getTypeIDForEngineTypes(String key){
        return engineType.get(key);
    }
    /**
     * Position and code differ here: "Piston" has code 6 but position 4, and "None" has code 5 at
     * position 5, because positions follow insertion order.
     */
    public static int getIndexOfTypeIdForEngineTypes(int typeId) {
        int index= 0;
        for(String key: engineType.keySet()){
            if(engineType.get(key) == typeId){break;}
            index++;
        }
        return index;
    }
    public static ArrayList<String> getEngineTypes(){return new ArrayList<> (engineType.keySet());}

    public static int getTypeIDForGearTypes(String key){
        return gearType.get(key);
    }
    /**
     * "Skids" has code 7 but position 4, since it was inserted before "Floats" (5) and "No Gear"
     * (6).
     */
    public static int getIndexOfTypeIdForGearTypes(int typeId) {
        int index= 0;
        for(String key: gearType.keySet()){
            if(gearType.get(key) == typeId){break;}
            index++;
        }
        return index;
    }
    public static ArrayList<String> getGearType(){return new ArrayList<> (gearType.keySet());}

    public static int getTypeIDForCockpitTypes(String key){return cockpitType.get(key);}
    public static int getIndexOfTypeIdForCockpitTypes(int typeId) {
        int index= 0;
        for(String key: cockpitType.keySet()){
            if(cockpitType.get(key) == typeId){break;}
            index++;
        }
        return index;
    }
    public static ArrayList<String> getCockpitType(){return new ArrayList<>(cockpitType.keySet());}

    public static int getTypeIDForLandTypes(String key){return landType.get(key);}

    public static int getIndexOfTypeIdForLandTypes(int typeId) {
        int index= 0;
        for(String key: landType.keySet()){
            if(landType.get(key) == typeId){break;}
            index++;
        }
        return index;
    }

    public static ArrayList<String> getLandType(){return new ArrayList<>(landType.keySet());}

    /**
     * Records the Context, builds a fresh open helper, fills the lookup maps and lists when
     * firstRun is set, and opens the database if none is open. Static methods call this
     * constructor themselves when db is null.
     */
    public DBManager(final Context context) {
        DBManager.context = context;
        dbOpenHelper = new DBOpenHelper(DBManager.context);
        if (firstRun) {
            // The lists are guarded by their size because cleanup resets firstRun, and a second
            // pass would otherwise append duplicates; the maps simply overwrite the same keys.
            if (customFieldDataTypes.size() == 0) {
                customFieldDataTypes.add(DBManager.USER_COLUMN_TYPE_TIME);
                customFieldDataTypes.add(DBManager.USER_COLUMN_TYPE_TEXT);
                customFieldDataTypes.add(DBManager.USER_COLUMN_TYPE_OCCURRENCE);
            }

            if (currencyTimeUnits.size() == 0) {
                // These words must match the cases in getCurrencyItems, which uses them to compute
                // expiry.
                currencyTimeUnits.add("Years");
                currencyTimeUnits.add("Months");
                currencyTimeUnits.add("Days");
            }

            aircraftTypes.put("Airplane", 1);
            aircraftTypes.put("Rotorcraft", 2);
            aircraftTypes.put("Glider", 3);
            aircraftTypes.put("LTA", 4);
            aircraftTypes.put("Ultra-Light", 5);
            aircraftTypes.put("Paraglider", 6);
            aircraftTypes.put("Powered Paraglider", 7);
            aircraftTypes.put("Type - Other", 8);

            engineCount.put("Single Engine", 1);
            engineCount.put("Multi-Engine", 2);
            engineCount.put("No Engine", 3);

            engineType.put("Prop", 1);
            engineType.put("Turbine", 2);
            engineType.put("Jet", 3);
            engineType.put("Heavy Jet", 4);
            engineType.put("Piston", 6);
            engineType.put("None", 5);

            gearType.put("Tricycle", 1);
            gearType.put("Taildragger", 2);
            gearType.put("Retractable", 3);
            gearType.put("Skis", 4);
            gearType.put("Skids", 7);
            gearType.put("Floats", 5);
            gearType.put("No Gear", 6);

            cockpitType.put("Traditional Cockpit", 1);
            cockpitType.put("Glass Cockpit", 2);

            landType.put("Land", 1);
            landType.put("Sea", 2);
            
            coreLogTotals.put("Total Time", COL_LOG_TOTAL_TIME);
            coreLogTotals.put("Landings", COL_LOG_DAY_LANDINGS);
            coreLogTotals.put("Day Time", COL_LOG_DAY_TIME);
            coreLogTotals.put("Night Time", COL_LOG_NIGHT_TIME);
            coreLogTotals.put("Simulated Inst.", COL_LOG_SIMULATED_INST);
            coreLogTotals.put("Actual Inst.", COL_LOG_ACTUAL_INST);
            coreLogTotals.put("PIC", COL_LOG_PIC_TIME);
            coreLogTotals.put("Dual", COL_LOG_DUAL_TIME);
            coreLogTotals.put("Cross Country", COL_LOG_CROSSCOUNTRY);

            aircraftProperties.put("High Performance", COL_AIRCRAFT_IS_HIGH_PERFORMANCE);
            aircraftProperties.put("Complex", COL_AIRCRAFT_IS_COMPLEX);
            aircraftProperties.put("Pressurized", COL_AIRCRAFT_IS_PRESSURIZED);
            aircraftProperties.put("Over 12,500 lbs", COL_AIRCRAFT_IS_OVER_TWELVE_FIVE);
            aircraftProperties.put("TurboJet", COL_AIRCRAFT_IS_TURBO);
        }
        // establishDb only opens when db is null, so later constructor calls reuse the open
        // handle.
        establishDb();
        firstRun = false;
    }

    /**
     * Returns the data type recorded for a user column, or "" when no column has that display
     * name.
     */
    public static String getDataTypeForCustomField(String displayName) {
        if (db == null) { new DBManager(context); }
        Cursor c = null;
        String dataType = "";
        try {
            String querystr = "select * from " + DB_USERCOLUMNS_TABLE + " where " +
                    COL_USERCOLUMNS_DISPLAYNAME + " = " + DatabaseUtils.sqlEscapeString(displayName)
                    + ";";
            c = db.rawQuery(querystr, null);
            int count = c.getCount();
            c.moveToFirst();
            if (count > 0) {
                dataType = c.getString(c.getColumnIndex(COL_USERCOLUMNS_DATATYPE));
            }
        } catch (SQLException e) {
            Log.v("SQLITE", CLASSNAME, e);
        } finally {
            if (c != null && !c.isClosed()) { c.close(); }
        }
        return dataType;
    }

    public static List<String> getAircraftBooleanProperties() {
        // High Performance, Complex, Pressurized, Over 12,500 lbs, TurboJet
        return new ArrayList<>(aircraftProperties.keySet());
    }

    /**
     * Resolves the flag label to its column and sums total_time over logs of aircraft whose flag
     * equals 1. An unknown label passes a null column name into the query.
     */
    public static int getTotalForAircraftBooleanProperty(String property, long startdate,
                                                         long enddate,List<String> columnFilter,
                                                         List<String> aircraftFilter) {
        String propertyColumn = aircraftProperties.get(property);
        return getAircraftTotalsForProperty(propertyColumn, 1, startdate, enddate, columnFilter, aircraftFilter);
    }

    /**
     * Returns the shared list itself, filled by the constructor.
     */
    public static List<String> getCustomFieldDataTypes() {
        return customFieldDataTypes;
    }


    /**
     * Returns the shared list itself; its entries are the units getCurrencyItems knows how to
     * convert.
     */
    public static List<String> getCurrencyTimeUnits() {
        return currencyTimeUnits;
    }


    /**
     * Copy of the totals labels in insertion order.
     */
    public static List<String> getTotalsFields() {
        // Total Time, Landings, Day Time, Night Time, Simulated Inst., Actual Inst.
        //PIC, Dual, Cross Country

        return new ArrayList<>(coreLogTotals.keySet());
    }

    /**
     * Maps a totals label to its log column, or null when the label is unknown.
     */
    public static String getTableColumnNameForDismplayName(String logDisplayName) {
        return coreLogTotals.get(logDisplayName);
    }


    /**
     * Sums a user column across all aircraft (aircraftId -1), after looking up its physical name.
     */
    public static int getTotalsForUserField(String totalsDisplayName, long startdate,
                                            long enddate, List<String> columnFilter,
                                            List<String> aircraftFilter) {
        String columnName = getUserColumnNameForDisplayName(totalsDisplayName);
        return getAircraftTotalsForId(-1, columnName, startdate, enddate, columnFilter, aircraftFilter);
    }

    /**
     * Sums a built-in log column across all aircraft (aircraftId -1).
     */
    public static int getTotalsFieldValue(String totalsDisplayName, long startdate, long enddate,
                                          List<String> columnFilter, List<String> aircraftFilter) {
        String columnName = coreLogTotals.get(totalsDisplayName);
        return getAircraftTotalsForId(-1, columnName, startdate, enddate, columnFilter, aircraftFilter);
    }


    /**
     * Opens the writable database once; the first open runs the helper's onCreate or onUpgrade.
     */
    public static void establishDb() {
        if (db == null) { db = dbOpenHelper.getWritableDatabase(); }
    }

    /**
     * Closes the database and sets firstRun again, so the next construction refills the lookup
     * tables and reopens the database.
     */
    public static void cleanup() {
        if (db != null) {
            db.close();
            db = null;
        }
        firstRun = true;
    }

    /**
     * Collects the distinct values of the aircraft table's tag column into a set; an SQLException
     * is logged and the values gathered so far are returned.
     */
    private Set<String> getTags() {
        Set<String> tags = new HashSet<>();
        Cursor c = null;
        try {
            String querystr = "select distinct(tag) from " + DB_AIRCRAFT_TABLE;
            c = db.rawQuery(querystr, null);

            int count = c.getCount();
            c.moveToFirst();
            for (int i=0; i<count; i++) {
                tags.add(c.getString(0));
                c.moveToNext();
            }
        } catch (SQLException e) {
            Log.v("SQLITE", CLASSNAME, e);
        } finally {
            if (c != null && !c.isClosed()) { c.close(); }
        }
        return tags;
    }

    /**
     * True when a currency item with exactly this name exists; an SQLException is logged and gives
     * false.
     */
    public static boolean currencyNameExists(String name) {
        if (db == null) { new DBManager(context); }

        Cursor c = null;
        try {
            String querystr = "select * from " + DB_CURRENCY_TABLE + " where " + COL_CURRENCY_NAME +
                    " = " + DatabaseUtils.sqlEscapeString(name) + ";";
            c = db.rawQuery(querystr, null);
            int count = c.getCount();
            return count > 0;
        } catch (SQLException e) {
            Log.v("SQLITE", CLASSNAME, e);
            return false;
        } finally {
            if (c != null && !c.isClosed()) { c.close(); }
        }
    }

    /**
     * Inserts a currency item, or replaces the row with this id when currencyId is positive. The
     * issue date is stored as UTC milliseconds and the duration as a count plus its unit word.
     */
    public static void addCurrencyItemToDatabase(long currencyId, String currencyName,
                                                 long dateIssuedUTC, long goodForDuration, String goodForDurationType) {
        if (db == null) { new DBManager(context); }

        String querystr = "INSERT OR REPLACE INTO " + DB_CURRENCY_TABLE + " (" +
                (currencyId>0? COL_CURRENCY_ID + ", " : "") +
                COL_CURRENCY_NAME + ", " +
                COL_CURRENCY_DATE_ISSUED + ", " +
                COL_CURRENCY_GOOD_FOR + ", " +
                COL_CURRENCY_DURATION_TYPE +
                ") VALUES (" + (currencyId>0? currencyId + ", " : "") +
                DatabaseUtils.sqlEscapeString(currencyName) + ", " + dateIssuedUTC + ", " +
                goodForDuration + ", " +
                DatabaseUtils.sqlEscapeString(String.valueOf(goodForDurationType)) + ");";
        db.execSQL(querystr);

        totalsDirty = true;
        fireDataChanged();
    }

    /**
     * Loads every currency item and computes each expiry as issue date plus duration converted to
     * milliseconds by its unit word. A unit other than the three listed leaves the expiry unset.
     */
    public static List<CurrencyItem> getCurrencyItems() {
        if (db == null) { new DBManager(context); }

        String[] columns = new String[]{
                COL_CURRENCY_ID,
                COL_CURRENCY_NAME, COL_CURRENCY_DATE_ISSUED,
                COL_CURRENCY_GOOD_FOR,
                COL_CURRENCY_DURATION_TYPE};
        Cursor c = db.query(DB_CURRENCY_TABLE, columns, null, new String[]{}, null, null, null);
        List<CurrencyItem> currency = new ArrayList<>(c.getCount());

        if (c.getCount() > 0) {
            boolean successful = c.moveToFirst();
            while (successful) {
                CurrencyItem item = new CurrencyItem();
                item.setId(c.getLong(c.getColumnIndex(COL_CURRENCY_ID)));
                item.setName(c.getString(c.getColumnIndex(COL_CURRENCY_NAME)));
                item.setIssueDate(c.getLong(c.getColumnIndex(COL_CURRENCY_DATE_ISSUED)));
                item.setGoodFor(c.getLong(c.getColumnIndex(COL_CURRENCY_GOOD_FOR)));
                item.setGoodForType(c.getString(c.getColumnIndex(COL_CURRENCY_DURATION_TYPE)));

                switch (item.getGoodForType()) {
                    case "Years":
                        // A year counts as 31,557,600 seconds (365.25 days) and a month as
                        // 2,629,746 seconds. For example, 2 Days adds 2 × 1000 × 86,400 =
                        // 172,800,000 ms to the issue date.
                        item.setExpires(item.getIssueDate() + (item.getGoodFor() * 1000 * 31557600));
                        break;
                    case "Months":
                        item.setExpires(item.getIssueDate() + (item.getGoodFor() * 1000 * 2629746));
                        break;
                    case "Days":
                        item.setExpires(item.getIssueDate() + (item.getGoodFor() * 1000 * 86400));
                        break;
                }
                currency.add(item);
                successful = c.moveToNext();
            }
        }
        c.close();
        return currency;
    }

    /**
     * Deletes one currency item by id; listeners are not notified.
     */
    public static void deleteCurrencyItem(long currencyItemId) {
        if (db == null) { new DBManager(context); }

        String querystr = "delete from " + DB_CURRENCY_TABLE + " where " + COL_CURRENCY_ID + " = " +
                currencyItemId + ";";
        db.execSQL(querystr);
    }

    /**
     * Fills in the display day, month and year for logs where any of them is 0. It takes the
     * calendar date of the stored log_date in the device's default zone, writes those parts, and
     * rewrites log_date as that same calendar date in UTC. For example, in UTC−5, 02:00 UTC on 10
     * March gives 21:00 on 9 March locally, so the stored date becomes 9 March.
     */
    public static void fixTimezones() {

        List<Aircraft> aircraftList = getAllAircraft();

        for (Aircraft aircraft : aircraftList) {
            List<LogEntry> logEntryList = getAllLogsForAircraft(aircraft.getId(),
                    -1, -1, null, null);
            // Logs come back newest first, so walking the list backwards handles the oldest first;
            // the list is loaded before the updates and is not re-read.
            for (int i = logEntryList.size()-1; i >= 0; i--) {
                LogEntry logEntry = logEntryList.get(i);
                if (logEntry.getDay() == 0 || logEntry.getYear() == 0 || logEntry.getMonth() == 0) {
                    // We are faking it so set the base entry to local date memmorialized in UTC
                    DateTime localLogDate = new DateTime(logEntry.getDate());
                    int dlYear= localLogDate.getYear();
                    int dlMonth = localLogDate.getMonthOfYear();
                    int dlDay = localLogDate.getDayOfMonth();
                    // Starts from the current moment in UTC, so the time of day is the current
                    // one. Year, then month, then day are set: Joda clamps a day that no longer
                    // fits when the month changes, and the last step sets the exact day.
                    DateTime utcDateTime = new DateTime().toDateTime(DateTimeZone.UTC)
                            .withYear(dlYear)
                            .withMonthOfYear(dlMonth)
                            .withDayOfMonth(dlDay);

                    if (db == null) { new DBManager(context); }
                    String querystr = "UPDATE " + DB_LOGS_TABLE + " SET " + COL_LOG_DISPLAY_YEAR +
                            "=" + dlYear +
                            ", " + COL_LOG_DISPLAY_MONTH +
                            "=" + dlMonth +
                            ", " + COL_LOG_DISPLAY_DAY +
                            "=" + dlDay +
                            ", " + COL_LOG_DATE +
                            "=" + utcDateTime.toDate().getTime() +
                            " WHERE " + COL_LOG_ID +
                            "=" + logEntry.getId() + ";";
                    db.execSQL(querystr);
                }
            }
        }
    }

    /**
     * Adds a listener only if it is not already registered, so fireDataChanged calls each one
     * once.
     */
    public static void addSQLDataListener(SQLDataListener listener) {
        if (!dataListeners.contains(listener)) {
            dataListeners.add(listener);
        }
    }

    /**
     * Unregisters a listener; one that was never added is ignored.
     */
    public static void removeSQLDataListener(SQLDataListener listener) {
        if (dataListeners.contains(listener)) {
            dataListeners.remove(listener);
        }
    }

    /**
     * Calls each listener synchronously on the caller's thread, in registration order, before the
     * writing method returns.
     */
    public static void fireDataChanged() {
        for (SQLDataListener dl : dataListeners) {
            dl.dataChanged();
        }
    }

    /**
     * Creates the schema for a fresh install and migrates older databases to DB_VERSION.
     */
    private static class DBOpenHelper extends SQLiteOpenHelper {

        public DBOpenHelper(final Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        /**
         * A fresh install gets the log table with the display date columns and the user-columns
         * table with display_order already present, and then the currency table, so the result
         * matches what the upgrade steps build. Any SQLException is logged and the remaining steps
         * are skipped.
         */
        @Override
        public void onCreate(final SQLiteDatabase db) {
            try {
                String querystr = "CREATE TABLE IF NOT EXISTS " + DB_AIRCRAFT_TABLE + " (" +
                        COL_AIRCRAFT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        COL_AIRCRAFT_TIMESTAMP + " BIGINT, " +
                        COL_AIRCRAFT_PRIMARY_NAME + " TEXT, " +
                        COL_AIRCRAFT_SECONDARY_NAME + " TEXT, " +
                        COL_AIRCRAFT_AIRCRAFT_TYPE + " INT, "+
                        COL_AIRCRAFT_ENGINE_COUNT + " INT, " +
                        COL_AIRCRAFT_ENGINE_TYPE + " INT, " +
                        COL_AIRCRAFT_GEAR_TYPE + " INT, " +
                        COL_AIRCRAFT_COCKPIT_TYPE + " INT, " +
                        COL_AIRCRAFT_LAND_TYPE + " INT, " +
                        COL_AIRCRAFT_IS_COMPLEX + " INT, " +
                        COL_AIRCRAFT_IS_HIGH_PERFORMANCE + " INT, " +
                        COL_AIRCRAFT_IS_PRESSURIZED + " INT, " +
                        COL_AIRCRAFT_IS_OVER_TWELVE_FIVE + " INT, " +
                        COL_AIRCRAFT_IS_TURBO+" INT,"+
                        COL_AIRCRAFT_ORDER +" INT,"+
                        COL_AIRCRAFT_SYNCED + " INT);";
                db.execSQL(querystr);

                querystr = "CREATE TABLE IF NOT EXISTS " + DB_LOGS_TABLE + " (" +
                        COL_LOG_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        COL_LOG_AIRCRAFTID + " INTEGER, " +
                        COL_LOG_TIMESTAMP + " BIGINT, " +
                        COL_LOG_DATE + " BIGINT, " +
                        COL_LOG_DISPLAY_MONTH + " INTEGER, " +
                        COL_LOG_DISPLAY_DAY + " INTEGER, " +
                        COL_LOG_DISPLAY_YEAR + " INTEGER, " +
                        COL_LOG_TOTAL_TIME + " INT, " +
                        COL_LOG_DAY_TIME + " INT, " +
                        COL_LOG_NIGHT_TIME + " INT, " +
                        COL_LOG_DAY_LANDINGS + " INT, " +
                        COL_LOG_NIGHT_LANDINGS + " INT, " +
                        COL_LOG_CROSSCOUNTRY + " INT, " +
                        COL_LOG_SIMULATED_INST + " INT, " +
                        COL_LOG_ACTUAL_INST + " INT, " +
                        COL_LOG_PIC_TIME + " INT, " +
                        COL_LOG_DUAL_TIME + " INT, " +
                        COL_LOG_FROM_AIRPORT + " TEXT, " +
                        COL_LOG_TO_AIRPORT + " TEXT, " +
                        COL_LOG_REGISTRATION + " TEXT, " +
                        COL_LOG_NOTE + " TEXT, " +
                        COL_LOG_SYNCED + " INT );";
                db.execSQL(querystr);

                querystr = "CREATE TABLE IF NOT EXISTS " + DB_USERCOLUMNS_TABLE + " (" +
                        COL_USERCOLUMNS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        COL_USERCOLUMNS_COLUMN + " TEXT," +
                        COL_USERCOLUMNS_DISPLAYNAME + " TEXT," +
                        COL_USERCOLUMNS_DATATYPE + " TEXT," +
                        COL_USERCOLUMNS_ORDER + " INT," +
                        COL_USERCOLUMNS_SYNCED + " INT );";
                db.execSQL(querystr);

                // The currency table is created through the same method as the version 2 upgrade,
                // so both paths produce an identical table.
                upgradeDBToVersion2(db);

            } catch (SQLException e) {
                Log.e("SQLITE", CLASSNAME, e);
            }
        }

        /**
         * Creates the currency table; IF NOT EXISTS makes it harmless to run on a database that
         * already has it.
         */
        private void upgradeDBToVersion2(final SQLiteDatabase db) {
            try {
                String querystr = "CREATE TABLE IF NOT EXISTS " + DB_CURRENCY_TABLE + " (" +
                        COL_CURRENCY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        COL_CURRENCY_NAME + " TEXT, " +
                        COL_CURRENCY_DATE_ISSUED + " BIGINT, " +
                        COL_CURRENCY_GOOD_FOR + " BIGINT, " +
                        COL_CURRENCY_DURATION_TYPE + " TEXT );";
                db.execSQL(querystr);
            } catch (SQLException e) {
                Log.e("SQLITE", CLASSNAME, e);
            }
        }

        /**
         * Adds the three display date columns to the log table; existing rows get NULL in them.
         * Each ALTER runs in the same try, so if one fails the following ones are skipped.
         */
        private void upgradeDBToVersion3(final SQLiteDatabase db) {
            try {
                String querystr = "ALTER TABLE " + DB_LOGS_TABLE + " ADD COLUMN " +
                        COL_LOG_DISPLAY_MONTH + " INT;";
                db.execSQL(querystr);

                querystr = "ALTER TABLE " + DB_LOGS_TABLE + " ADD COLUMN " +
                        COL_LOG_DISPLAY_DAY + " INT;";
                db.execSQL(querystr);

                querystr = "ALTER TABLE " + DB_LOGS_TABLE + " ADD COLUMN " +
                        COL_LOG_DISPLAY_YEAR + " INT;";
                db.execSQL(querystr);
            } catch (SQLException e) {
                Log.e("SQLITE", CLASSNAME, e);
            }
        }

        /**
         * Defers to the default behaviour; nothing extra is done when the database opens.
         */
        @Override
        public void onOpen(final SQLiteDatabase db) {
            super.onOpen(db);
        }

        /**
         * Applies every step above the old version in turn, so a version 2 database runs the
         * version 3 and 4 steps. Steps 2 and 3 catch their own errors, so the outer catch only
         * sees a failure in the version 4 step.
         */
        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
                              final int newVersion) {
            try {
                if (oldVersion < 2) {
                    upgradeDBToVersion2(db);
                }
                if (oldVersion < 3) {
                    upgradeDBToVersion3(db);
                }
                // Version 4 adds display_order to user columns and numbers the existing rows,
                // passing this method's handle because the static db is not assigned until the
                // open finishes.
                if (oldVersion < 4) {
                    String querystr = "ALTER TABLE " + DB_USERCOLUMNS_TABLE + " ADD COLUMN " +
                            COL_USERCOLUMNS_ORDER + " INT;";
                    db.execSQL(querystr);
                    assignOrderToUserColumns(db);
                }
            } catch (SQLException e) {
                Log.e("SQLITE", CLASSNAME, e);
            }
        }
    }
}
