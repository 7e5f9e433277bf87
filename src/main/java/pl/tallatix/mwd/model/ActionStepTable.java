/*
 * Table side of action steps, created lazily as a single shared instance. It builds ActionStep
 * rows and reads its API address from a string resource. It selects the steps of one action that
 * are valid now, ordered by sort, and deletes the audio files of steps picked by a date_start_nt
 * range or of every step.
 */
package pl.tallatix.mwd.model;

import android.content.Context;

import pl.tallatix.mwd.R;
import pl.renvivo.android.model.DatabaseRow;
import pl.renvivo.extended_library.refresh.SelfRefreshDatabaseTable;

public class ActionStepTable extends SelfRefreshDatabaseTable {
	
	private static ActionStepTable actionStepTable;
	
	/**
	 * The instance is created on the first call, and every later call returns that same object.
	 */
	public static ActionStepTable getInstance() {
		if (actionStepTable == null) {
			actionStepTable = new ActionStepTable();
		}
		
		return actionStepTable;
	}
	
	@Override
	public String getApiUrl(Context context) {
		return context.getResources().getString(R.string.action_step_url);
	}
	/**
	 * Tworzenie pustego wiersza z danymi tabeli do pobierania wiersza z JSONa
	 * @return DatabaseRow dla podanego wiesza
	 */
	@Override
	public DatabaseRow doMakeRow() {
		return new ActionStep();
	}
	
	/**
	 * nazwa bazy danych
	 */
	@Override
	protected String setDatabaseName() {
		return "action_step_table";
	}
	
	public DatabaseRow[] getAllValidData(String actionUID) {
		// Current time in whole seconds, the unit Action.getDateInMilis assumes for these columns.
		// A row passes if now lies strictly between both bounds, and a bound stored as 0 counts as
		// open. With now = 1000, start 0 and stop 2000 passes, while start 1000 fails the strict >
		// test.
		String nowInSeconds = "" + (System.currentTimeMillis() / 1000);
	    String validDateWhere = " AND (" + nowInSeconds + " > date_start AND " + nowInSeconds +
	    		" < date_stop OR (date_start = 0 AND date_stop = 0)" +
	    		" OR (" + nowInSeconds + " > date_start AND date_stop = 0)" +
	    		" OR (date_start = 0 AND " + nowInSeconds + " < date_stop))";
		
		return find("action_id = " + actionUID + validDateWhere, null, "sort");
	}

	/**
	 * Usuwa pliki z podanego zakresu dat
	 * @param context
	 * @param leftDate
	 * @param rightDate
	 */
	public void deleteFilesFromTo(Context context, String leftDate,
			String rightDate) {
		// BETWEEN on quoted text compares date_start_nt as strings, with both ends inclusive. The
		// rows come back ordered by that same column.
		DatabaseRow[] rows  =   find(ActionStep.DATE_START_NT.getName().concat(" BETWEEN ") + 
				                     "\'" + leftDate + "\' AND \'" + rightDate + "\'", 
				                     null, ActionStep.DATE_START_NT.getName());
		// deleteFile only removes a file that exists, so steps with no downloaded file are passed
		// over.
		if(rows.length > 0){
			for (DatabaseRow databaseRow : rows) {
				ActionStep actionStep = (ActionStep)databaseRow;
				actionStep.deleteFile(context);
			} 
		}
	}
	
	
	/**
	 * Usuwa wszystkie pliki
	 */
	public void deleteAllFiles(Context context){
		DatabaseRow[] rows  =   findAll();
		if(rows.length > 0){
			for (DatabaseRow databaseRow : rows) {
				ActionStep actionStep = (ActionStep)databaseRow;
				actionStep.deleteFile(context);
			} 
		}
		
	}
}
