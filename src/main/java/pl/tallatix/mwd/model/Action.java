/*
 * Models one row of the action table. getColumnList gives the thirteen columns the row reports,
 * and getTable ties every row to the shared ActionTable instance. getDateInMilis turns a stored
 * seconds value into milliseconds.
 */
package pl.tallatix.mwd.model;

import android.content.Context;

import pl.renvivo.android.model.DatabaseTable;
import pl.renvivo.android.model.RowData;

public class Action extends MWDSelfRefreshRow {

	public static final RowData		UID = new RowData					("uid", true);
	public static final RowData		PID = new RowData					("pid");
	public static final RowData		TSTAMP = new RowData				("tstamp");
	public static final RowData		CRDATE = new RowData				("crdate");
	public static final RowData		CRUSER_ID = new RowData				("cruser_id");
	public static final RowData		DELETED = new RowData				("deleted");
	public static final RowData		PUBLISH = new RowData				("publish");
	public static final RowData		TITLE = new RowData					("title");
	public static final RowData		DESCRIPTION = new RowData			("description");
	public static final RowData		DATE_START = new RowData			("date_start");
	public static final RowData		DATE_STOP = new RowData				("date_stop");
	public static final RowData		SORT = new RowData					("sort");
	public static final RowData		ARCHIVE = new RowData				("archive");
	
	/**
	 * Default construktor
	 */
	public Action() {
		super();
	}
	
	/**
	 * pobierz listę kolumn dla tabeli
	 * @return tablica RowData z wszystkimi wartościami kolumn 
	 */
	@Override
	public RowData[] getColumnList() {
		// A RowData constant declared above but left out of this array is not among the columns
		// this row reports.
		return new RowData[] {UID, PID, TSTAMP, CRDATE, CRUSER_ID, DELETED, PUBLISH, 
							  TITLE, DESCRIPTION, DATE_START, DATE_STOP, SORT, ARCHIVE};
	}
	
	/**
	 * zwróć instancję obiektu tabeli, do której należy ten wiersz
	 * @return DatabaseTable dla tego wiersza
	 */
	@Override
	public DatabaseTable getTable() {
		return ActionTable.getInstance();
	}
	
	/**
	 * Reads the column as whole seconds and multiplies by 1000, so a stored 1400000000 gives
	 * 1400000000000. If the value does not parse, it is caught, logged and the method returns 0. A
	 * null value becomes the text "null" here and also fails to parse.
	 */
	public long getDateInMilis(RowData date)  {
		long returnVal = 0;
		try {
			returnVal = Long.parseLong("" + this.getValue(date));	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnVal * 1000;
	}
	

    @Override
    public String getApiRowUrl(Context context, int id) {
        // Action rows have no per-row address, so null is returned.
        return null;
    }
}
