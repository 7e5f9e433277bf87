/*
 * Table of actions, created lazily as one shared instance. It builds Action rows, reads its API
 * address from the action_url resource and answers true to deleteIfNotInJSON. getAllValidData
 * selects the actions whose date window contains the current time.
 */
package pl.tallatix.mwd.model;

import android.content.Context;

import pl.tallatix.mwd.R;
import pl.renvivo.android.model.DatabaseRow;
import pl.renvivo.extended_library.refresh.SelfRefreshDatabaseTable;

public class ActionTable extends SelfRefreshDatabaseTable {
	
	private static ActionTable actiontable;
	
	public static ActionTable getInstance() {
		if (actiontable == null) {
			actiontable = new ActionTable();
		}
		
		return actiontable;
	}
	
	public DatabaseRow[] getAllValidData() {
		// Uses the same test as ActionStepTable.getAllValidData, but as the whole where clause
		// with no ordering. A bound of 0 is open and other bounds are strict, so start 0 with stop
		// 0 always passes.
		String nowInSeconds = "" + (System.currentTimeMillis() / 1000);
		return find(nowInSeconds + " > date_start AND " + nowInSeconds +
					" < date_stop OR (date_start = 0 AND date_stop = 0)" +
					" OR (" + nowInSeconds + " > date_start AND date_stop = 0)" +
					" OR (date_start = 0 AND " + nowInSeconds + " < date_stop)", null, null);
	}
	
	@Override
	public String getApiUrl(Context context) {
		return context.getResources().getString(R.string.action_url);
	}
	/**
	 * Tworzenie pustego wiersza z danymi tabeli do pobierania wiersza z JSONa
	 * @return DatabaseRow dla podanego wiesza
	 */
	@Override
	public DatabaseRow doMakeRow() {
		return new Action();
	}
	
	@Override
	protected boolean deleteIfNotInJSON() {
		return true;
	}

	/**
	 * nazwa bazy danych
	 */
	@Override
	protected String setDatabaseName() {
		return "action_table";
	}
}
