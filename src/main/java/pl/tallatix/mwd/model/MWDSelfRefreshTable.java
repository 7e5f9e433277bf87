/*
 * Base table that loads one week of rows from the address Common.getUrlForPeriod builds and passes
 * the JSON array to refreshDataForArray. Only when the array is non-empty does it record the
 * week's last update time in a MWDWeekUpdateDate row. refreshDataFromAPI is empty, so refreshing
 * goes through the weekly method.
 */
package pl.tallatix.mwd.model;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import pl.tallatix.mwd.Common;
import pl.renvivo.extended_library.json.BasicJsonReader;
import pl.renvivo.extended_library.refresh.SelfRefreshDatabaseTable;
import pl.renvivo.extended_library.utils.Connection;

public abstract class MWDSelfRefreshTable extends SelfRefreshDatabaseTable {
	
    /**
	 * Aktualizuje dane z tabeli ze strony z wszystkimi filami
     * @param dates 
	 * 
	 * @throws JSONException
	 */
    public void refreshDataFromApiForWeek(MWDWeekUpdateDate dates, Context context, String beginningOfWeek, 
    		                              String endingOfWeek, long lastUpdate) throws JSONException {
    	// The context is stored on the table before the online check, which reads it.
    	this.context = context;
        if (!Connection.isOnline(this.context)) {
        	throw new JSONException("No Internet Connection");
        }
        String url = Common.getUrlForPeriod(context, beginningOfWeek, endingOfWeek);
        Log.d("MWD Api URL", "beginningOfWeek: " + beginningOfWeek +
                       "\nendingOfWeek: " + endingOfWeek + 
                       "\nURL: " + url);

		JSONArray data = BasicJsonReader.getJsonArrayFrom(url);
        refreshDataForArray(data);
		// An empty reply leaves the week's record untouched, so its last update time stays as it
		// was.
		if(data.length()>0){
            this.addTimeFromWeekWithDay(dates, beginningOfWeek, endingOfWeek, "" + lastUpdate);
		}
        
	}
    
    /**
     * Zapisuje czas ostatniej aktualizacji dla tygodnia; tworzy wpis, gdy go brak
     * @param dates, leftDate, rightDate, lastUpdate
     */
    private void addTimeFromWeekWithDay( MWDWeekUpdateDate dates, String leftDate, String rightDate, String lastUpdate ){
    	// With no record yet, a new one is made with each date cut to at most 10 characters. A
    	// 16-character value keeps its first 10 characters, and a shorter one is kept whole. An
    	// existing record keeps its start and end and only gets a new last update value.
    	if(dates == null){
			dates = new MWDWeekUpdateDate();
			String left = "" + leftDate;
			String right = "" + rightDate;
			dates.setValue(MWDWeekUpdateDate.START_DATE, 
					left.substring(0, Math.min(left.length(), 10)));
			dates.setValue(MWDWeekUpdateDate.END_DATE, 
					right.substring(0, Math.min(right.length(), 10)));
		}
		dates.setValue(MWDWeekUpdateDate.LAST_UPDATE_DATE, lastUpdate);
		dates.save();
    }

    @Override
	public void refreshDataFromAPI(Context context) throws JSONException {
	}
   
}
