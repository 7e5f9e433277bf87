/*
 * Base for rows of a self-refreshing table: it declares how one row is reloaded from its API
 * address and gives a shared timestamp helper.
 */
package pl.renvivo.extended_library.refresh;

import android.content.Context;

import org.json.JSONException;

import pl.renvivo.android.model.DatabaseRow;

/**
 * Row of a SelfRefreshDatabaseTable.
 */
public abstract class RefreshRow extends DatabaseRow {

	public abstract boolean refershRow(Context context, int id) throws JSONException;

	public abstract String getApiRowUrl(Context context, int id);

	/**
	 * Current time in whole seconds.
	 */
	public static long calculateActualUpdateTime() {
		// The division truncates, so 5,999 ms gives 5 seconds.
		return System.currentTimeMillis() / 1000L;
	}
}
