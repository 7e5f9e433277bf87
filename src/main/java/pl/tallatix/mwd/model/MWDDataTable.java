package pl.tallatix.mwd.model;

import android.content.Context;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import pl.tallatix.mwd.Common;
import pl.tallatix.mwd.activity.PrimaryActivity;
import pl.renvivo.android.model.DatabaseColumn;
import pl.renvivo.android.model.DatabaseRow;
import pl.renvivo.android.model.DatabaseTable;
import pl.renvivo.extended_library.refresh.RefreshRow;

/**
 * Rows are loaded per week through refreshDataFromApiForWeek, and getApiUrl returns null.
 */
public class MWDDataTable extends MWDSelfRefreshTable {
	
	private static MWDDataTable instance;
	
	public static MWDDataTable getInstance() {
		if (instance == null) {
			instance = new MWDDataTable();
		}
		
		return instance;
	}
	
	/**
	 * Tworzenie pustego wiersza z danymi tabeli do pobierania wiersza z JSONa
	 * @return DatabaseRow dla podanego wiesza
	 */
	@Override
	public DatabaseRow doMakeRow() {
		return new MWDData();
	}
	
    /**
     * Usuwa pliki z podanego zakresu dat; ulubione tylko gdy clearIfFavourite
     * @param activity
     * @param leftDate
     * @param rightDate
     * @param clearIfFavourite true = usuwa też ulubione
     */
	public void deleteFilesFromToAndClearFavourites(PrimaryActivity activity, String leftDate,
                                    String rightDate, boolean clearIfFavourite) {

		// BETWEEN includes both ends and compares date_start_nt as text.
		DatabaseRow[] rows  =   instance.find(MWDData.DATE_START_NT.getName().concat(" BETWEEN ") + 
				                              "\'" + leftDate + "\' AND \'" + rightDate + "\'", 
				                              null, MWDData.DATE_START_NT.getName());
		if(rows.length > 0){
			for (DatabaseRow databaseRow : rows) {
				MWDData data = (MWDData)databaseRow;
                // Non-favourites always lose their file. Favourites lose it only when
                // clearIfFavourite is set, and are then also removed from the activity's
                // favourites first. Rows are kept in both cases.
                if (clearIfFavourite && data.isFavourite())
                {
                    activity.deleteFavoritesDate(data.getDateString());
                    data.deleteFile(activity);
                }
                else if (!data.isFavourite())
                {
                    data.deleteFile(activity);
                }
			} 
		}
	}

    /**
     * Returns all MWDData objects in date string specified range
     * @return sorted array of MWDData objects
     */
    public MWDData[] getDateBetween(String leftDate, String rightDate)
    {
        // West of UTC, both bounds are moved through Common.getDateForPosition(..., -1) before the
        // query. getRawOffset ignores daylight saving, so only the standard offset decides this.
        if(TimeZone.getDefault().getRawOffset()<0){
            leftDate = Common.getDateForPosition(leftDate, -1);
            rightDate = Common.getDateForPosition(rightDate, -1);
        }
        DatabaseRow[] rows = find(MWDData.DATE_START_NT.getName().concat(" BETWEEN ") +
                "\'" + leftDate + "\' AND \'" + rightDate + "\'", null, MWDData.DATE_START_NT.getName());

        // An empty range gives an empty array, never null.
        MWDData[] returns = new MWDData[rows.length];

        for (int i=0; i<rows.length; i++)
            returns[i] = (MWDData)rows[i];

        return returns;
    }


    /**
     * Sprawdza czy nie ma ulubionego jak cos kolejno usuwa
     * @param activity
     * @param includeFavorites true = delete favourites, false - leave them
     */
    public void deleteAll(PrimaryActivity activity, boolean includeFavorites)
    {
        // Same rule as deleteFilesFromToAndClearFavourites, applied to every row.
        DatabaseRow[] rows = findAll();
        if(rows.length > 0){
            for (DatabaseRow databaseRow : rows) {
                MWDData data = (MWDData)databaseRow;
                if (includeFavorites && data.isFavourite())
                {
                    activity.deleteFavoritesDate(data.getDateString());
                    data.deleteFile(activity);
                }
                else if (!data.isFavourite())
                {
                    data.deleteFile(activity);
                }
            }
        }

    }

	/**
	 * Zwraca nazwy plików z podanego zakresu dat
	 * @param left
	 * @param rightDate
	 * @return nazwy plików lub null, gdy brak wierszy
	 */
	public String[] getFileNamesFromTo(String left, String rightDate) {
		DatabaseRow[] rows  =   instance.find(MWDData.DATE_START_NT.getName().concat(" BETWEEN ") + 
                                   "\'" + left + "\' AND \'" + rightDate + "\'", 
                                   null, MWDData.DATE_START_NT.getName());
		// Callers must handle null for an empty range. A null AUDIO_FILE comes back as the text
		// "null".
		if(rows.length > 0){
			String[] fileNames = new String[rows.length];
			for (int i = 0; i < rows.length; i++) {
				fileNames[i] = "" + rows[i].getValue(MWDData.AUDIO_FILE);
			}
			
			return fileNames;
		} else {
			return null;
		}
	}
	
	private String roundDateForDataBase(String date) {
		// date holds seconds as text, and appending "000" makes milliseconds, e.g. "1500000000"
		// becomes 1500000000000. Non-digits throw NumberFormatException.
		long timeStamp = Long.parseLong(date + "000");
		return Common.getApiStringFromDate(Common.roundDate(new Date(timeStamp)));
	}
	
	/**
	 * podstawia dane z JSONa do wiersza 
	 * @param row aktualny wiersz do wypełniania
	 * @param jo aktualny obiekt JSON
	 * @param table tabela do której ma należeć ten wiersz
	 * @return podstawione dane z JSONa
	 * @throws JSONException
	 */
	@Override
	public DatabaseRow translateJSONToDBRow(DatabaseRow row, JSONObject jo, DatabaseTable table) throws JSONException {
		DatabaseColumn[] columns = table.getColumns().toArray(new DatabaseColumn[0]);
		
		for(DatabaseColumn col : columns)
		{
			if (jo.has(col.getName()))
			{
				// Only date_start is rounded and reformatted through Common. Other present columns
				// are copied as JSON strings, and absent ones are left untouched except
				// last_updated_time.
				if (col.getName().equals(MWDData.DATE_START.getName())) {
					String value = jo.getString(col.getName());
					row.setValue(col.getName(), this.roundDateForDataBase(value));
				} else {
					row.setValue(col.getName(), jo.getString(col.getName()));
				}
			} else if (saveUpdateTimeRowOnTableUpdate() && col.getName().equals("last_updated_time")) {
				row.setValue(col.getName(), RefreshRow.calculateActualUpdateTime());
			}
		}

		return row;
	}
	
	@Override
	public String getApiUrl(Context context) {
		return null;
	}
	
	/**
	 * nazwa bazy danych
	 */
	@Override
	protected String setDatabaseName() {
		return "mwd_table";
	}

}
