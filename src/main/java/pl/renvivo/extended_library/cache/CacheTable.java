/*
 * Abstract table of CacheRow records, looked up by url, that refreshes a row from a remote JSON
 * API. refreshDataFromAPIForUrl checks connectivity and loads or creates the row. It builds the
 * request URL from the row's stored revision, fetches the JSON and reads its "revision", "deleted"
 * and "data" parts. CacheRow.appendJson then merges and saves them. Subclasses supply getFullUrl.
 */
package pl.renvivo.extended_library.cache;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.renvivo.android.model.DatabaseTable;
import pl.renvivo.extended_library.json.BasicJsonReader;
import pl.renvivo.extended_library.utils.Connection;

abstract public class CacheTable extends DatabaseTable {

	protected Context context;

	/**
	 * Wraps the array under "data" so it has the same shape that CacheRow stores and parses.
	 */
	protected JSONObject createValidJSON(JSONArray ja) throws JSONException
	{
		return new JSONObject(
				"{ \"data\":" +
				ja.toString() +
		"}");
	}

	protected JSONArray getJsonContentObjects(JSONObject jo) throws JSONException
	{
		return jo.getJSONArray("data");
	}

	protected String getRevision(JSONObject jo) throws JSONException
	{

		return jo.getString("revision");
	}

	/**
	 * An empty "deleted" array gives null, so appendJson skips deletion; a missing key throws.
	 */
	protected ArrayList<String> getDeleted(JSONObject jo) throws JSONException
	{
		ArrayList<String> deleted;
		JSONArray deletedFromJson = jo.getJSONArray("deleted");
		int l = deletedFromJson.length();

		if(l > 0)
			deleted = new ArrayList<String>();
		else
			return null;

		for(int i = 0;i < l;i++)
			deleted.add(deletedFromJson.getString(i));

		return deleted;
	}


	public void refreshDataFromAPIForUrl(String url,Context context) throws Exception
	{
		JSONObject jo;
		CacheRow r;
		String rev;
		String fullUrl;
		ArrayList<String> deleted;

		this.context = context;


		// Going offline is reported as a JSONException, the same type as parse failures.
		if(!Connection.isOnline(context))
			throw new JSONException("No Internet Connection");

		r = getRow(url);
		fullUrl = getFullUrl(url, (String)r.getValue(CacheRow.rev));

		Log.i("url", ":" + fullUrl);

		jo = BasicJsonReader.getJsonFrom(fullUrl);

		rev = getRevision(jo);

		deleted = getDeleted(jo);

		r.appendJson(createValidJSON(getJsonContentObjects(jo)),deleted,rev);

	}

	protected String getFullUrl(String url, String rev){
		return null;
	}

	protected CacheRow getRow(String url)
	{
		// A row not yet stored is created with only its url set; appendJson saves it later.
		CacheRow result = (CacheRow)findOne("url = ?", new String[]{url},null);

		if(result == null)
		{
			result = (CacheRow)doMakeRow();
			result.setValue(CacheRow.url, url);
		}

		return result;

	}

}
