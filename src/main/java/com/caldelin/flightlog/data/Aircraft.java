/*
 * Mutable record of one aircraft: an id, two display strings, integer-coded type and equipment
 * fields, a sort order, a log count and running totals. All fields but id are public and also have
 * plain getters and setters that do no checking. saveAircraftToDB passes the descriptive fields
 * and order to DBManager.addAircraft under a caller-supplied id. The log count and totals are not
 * passed by it and exist only on the object.
 */
package com.caldelin.flightlog.data;

public class Aircraft {
	
	/**
	 * Starts at -1 until setId is called; saveAircraftToDB neither reads nor updates it.
	 */
	long id = -1;
	
	public String primaryText;
	public String secondaryText;
	
	// General airplane stuff
	public int aircraft_type = 0;
	/**
	 * Integer codes stored exactly as given, with no range check.
	 */
	public int engine_count = 0;
	public int engine_type = 0;
	public int gear_type = 0;
	public int cockpit_type = 0;
	public int land_type = 0;
	// Additionals
	public int is_complex = 0;
	/**
	 * These flags are stored as ints and nothing here limits them to 0 or 1.
	 */
	public int is_high_performance = 0;
	public int is_pressurized = 0;
	public int is_over125 = 0;
	public int is_turbojet = 0;
	
	public int order = 0;
	// Extra fields
	public int numberOfLogs = 0;
	
	/**
	 * Totals start at zero and change only through their setters; nothing in this class derives
	 * them from logs or writes them to the database.
	 */
	public int totalTime = 0, totalLandings = 0, totalDay = 0, totalNight = 0, totalPIC = 0, totalDual = 0;
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	public String getPrimaryText() { return primaryText; }
	public void setPrimaryText(String text) { primaryText = text; }
	public String getSecondaryText() { return secondaryText; }
	public void setSecondaryText(String text) { secondaryText = text; }

	public int getAircraft_type() {
		return aircraft_type;
	}

	public void setAircraft_type(int aircraft_type) {
		this.aircraft_type = aircraft_type;
	}

	public int getEngine_count() {
		return engine_count;
	}

	public void setEngine_count(int engine_count) {
		this.engine_count = engine_count;
	}

	public int getEngine_type() {
		return engine_type;
	}

	public void setEngine_type(int engine_type) {
		this.engine_type = engine_type;
	}

	public int getGear_type() {
		return gear_type;
	}

	public void setGear_type(int gear_type) {
		this.gear_type = gear_type;
	}

	public int getCockpit_type() {
		return cockpit_type;
	}

	public void setCockpit_type(int cockpit_type) {
		this.cockpit_type = cockpit_type;
	}

	public int getLand_type() {
		return land_type;
	}

	public void setLand_type(int land_type) {
		this.land_type = land_type;
	}

	public int getIs_complex() {
		return is_complex;
	}

	public void setIs_complex(int is_complex) {
		this.is_complex = is_complex;
	}

	public int getIs_high_performance() {
		return is_high_performance;
	}

	public void setIs_high_performance(int is_high_performance) {
		this.is_high_performance = is_high_performance;
	}

	public int getIs_pressurized() {
		return is_pressurized;
	}

	public void setIs_pressurized(int is_pressurized) {
		this.is_pressurized = is_pressurized;
	}

	public int getIs_over125() {
		return is_over125;
	}

	public void setIs_over125(int is_over125) {
		this.is_over125 = is_over125;
	}

	public int getIs_turbojet() {
		return is_turbojet;
	}

	public void setIs_turbojet(int is_turbojet) {
		this.is_turbojet = is_turbojet;
	}
	
	public int getNumberOfLogs() { return numberOfLogs; }
	public void setNumberOfLogs(int value) { numberOfLogs = value; }
	
	
	public int getTotalTime() { return totalTime; }
	public void setTotalTime(int value) { totalTime = value; }	

	public int getTotalLandings() { return totalLandings; }
	public void setTotalLandings(int value) { totalLandings = value; }

	public int getTotalDay() { return totalDay; }
	public void setTotalDay(int value) { totalDay = value; }
	
	public int getTotalNight() { return totalNight; }
	public void setTotalNight(int value) { totalNight = value; }
	
	public int getTotalPIC() { return totalPIC; }
	public void setTotalPIC(int value) { totalPIC = value; }
	
	public int getTotalDual() { return totalDual; }
	public void setTotalDual(int value) { totalDual = value; }

	public int getOrder() { return order; }
	public void setOrder(int order) { this.order = order; }
	
	/**  Save this aircraft to the database under the given id */
	public void saveAircraftToDB(long id) {
		// Fields are passed positionally, so this order must match the parameter list of
		// DBManager.addAircraft; the id argument is used, not this.id.
		DBManager.addAircraft(id, primaryText, secondaryText, aircraft_type, engine_count, engine_type, gear_type, cockpit_type, land_type, is_complex, is_high_performance, is_pressurized, is_over125, is_turbojet, order);
	}
}
