/*
 * A row of the week-update table with three columns: start_date, end_date and last_uptade_date.
 * MWDSelfRefreshTable fills it after a non-empty weekly download.
 */
package pl.tallatix.mwd.model;

import pl.renvivo.android.model.DatabaseRow;
import pl.renvivo.android.model.DatabaseTable;
import pl.renvivo.android.model.RowData;

public class MWDWeekUpdateDate extends DatabaseRow {

	public static final RowData		START_DATE = new RowData			("start_date", true);
	public static final RowData		END_DATE = new RowData				("end_date");
	public static final RowData		LAST_UPDATE_DATE = new RowData		("last_uptade_date");
	
	public MWDWeekUpdateDate() {
		super();
	}

	@Override
	public RowData[] getColumnList() {
		return new RowData[] {START_DATE, END_DATE, LAST_UPDATE_DATE};
	}

	@Override
	public DatabaseTable getTable() {
		return MWDWeekUpdateDateTable.getInstance();
	}


}
