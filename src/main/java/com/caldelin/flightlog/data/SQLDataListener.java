/*
 * Single-method callback interface; implementers are notified through dataChanged with no
 * arguments.
 */
package com.caldelin.flightlog.data;

public interface SQLDataListener {
	void dataChanged();
}
