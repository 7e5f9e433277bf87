package pl.tallatix.mwd.model;

import pl.renvivo.android.model.DatabaseRow;
import pl.renvivo.android.model.DatabaseTable;

/**
 * Plain table, not self-refreshing. Its rows are written by MWDSelfRefreshTable when a week fetch
 * returns data.
 */
public class MWDWeekUpdateDateTable extends DatabaseTable {

	private static MWDWeekUpdateDateTable instance;
	
	/**
	 * Created on the first call and shared afterwards.
	 */
	public static MWDWeekUpdateDateTable getInstance() {
		if (instance == null) {
			instance = new MWDWeekUpdateDateTable();
		}
		
		return instance;
	}
	
	/**
	 * Tworzenie pustego wiersza z danymi tabeli do pobierania wiersza z JSONa
	 * @return DatabaseRow dla podanego wiesza
	 */
	@Override
	public DatabaseRow doMakeRow() {
		return new MWDWeekUpdateDate();
	}
	
	/**
    * nazwa bazy danych
    */
   @Override
   protected String setDatabaseName() {
       return "mwd_update_table";
   }

}
