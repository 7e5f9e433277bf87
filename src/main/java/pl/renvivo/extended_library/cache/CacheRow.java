/*
 * Caches one remote JSON response per url in a database row whose columns are url, rev, json and
 * time. appendJson merges a fresh response into the stored one and saves it. It first drops the
 * objects whose "id" is in the deleted list, then replaces objects whose "id" matches and appends
 * the rest. Every reader calls getArray, which parses the stored json column again and takes its
 * "data" array. The readers then return objects as string maps, single values or matching indexes.
 */
package pl.renvivo.extended_library.cache;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.renvivo.android.model.DatabaseColumn;
import pl.renvivo.android.model.DatabaseRow;
import pl.renvivo.android.model.DatabaseTable;
import pl.renvivo.android.model.RowData;
import pl.renvivo.extended_library.json.JSONFunctions;

public class CacheRow extends DatabaseRow {

	public static RowData url = new RowData("url",true);
	public static RowData rev = new RowData("rev");
	public static RowData json = new RowData("json");
	public static RowData time = new RowData("time",DatabaseColumn.COLUMN_TYPE_INTEGER);
	protected Context context = null;

	@Override
	public RowData[] getColumnList() {
		return new RowData[]{url,rev,json,time};
	}

	public void appendJson(JSONObject j, ArrayList<String> deleted,String s) throws JSONException {

		String oldJsonString;
		JSONArray oldArray;
		JSONArray newArray;
		JSONObject newDatabaseObject;

		// A missing revision is stored as "0", so the row always has some rev after a merge.
		if(s == null)
			s = "0";

		//Get old json if available!
		oldJsonString = (String)getValue(json);
		// On the first fetch there is nothing to merge, so the incoming object is stored as it is.
		if(oldJsonString == null)
		{
			setValue(rev,s);
			setValue(json,j.toString());
			save();
			return;
		}
		oldArray = new JSONObject(oldJsonString)
		.getJSONArray("data");

		if(deleted != null)
		{
			// With reduction, each id that matches an object is removed from the caller's deleted
			// list.
			oldArray = JSONFunctions.deleteFromJSONObjectArrayWithReduction(oldArray,
					"id",deleted);
		}

		// Example: stored ids [1,2] plus incoming ids [2,3] gives [1, new 2, 3], with the incoming
		// 2 in the old slot.
		newArray = JSONFunctions.appendJSONArraysObjects(oldArray, j.getJSONArray("data"),
				"id");

		newDatabaseObject = new JSONObject();
		newDatabaseObject.put("data", newArray);

		setValue(rev,s);
		setValue(json,newDatabaseObject.toString());
		save();

	}

	public int getJSONArrayCount()
	{
		JSONArray j = getArray();

		if(j != null)
			return j.length();

		return 0;

	}

	public HashMap<String,String> getJSONValues(int i)
	{
		JSONArray j = getArray();

		// An index outside 0..length-1, or no readable array, gives null rather than an exception.
		if(i < 0 || j == null || !(j.length() > i))
			return null;

		try {
			return createHashMapForObject(j.getJSONObject(i));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	public ArrayList<HashMap<String,String>> getJSONValuesArray()
	{
		JSONArray j = getArray();
		ArrayList<HashMap<String,String>> result;
		int l;

		if(j == null)
			return null;

		result = new ArrayList<HashMap<String,String>>();

		try {

			l = j.length();
			for(int i = 0;i < l;i++)
				result.add(createHashMapForObject(j.getJSONObject(i)));

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}



		return result;

	}

	/**
	 * Every value is read with getString, so numbers and other types come back as their string
	 * form.
	 */
	protected HashMap<String,String> createHashMapForObject(JSONObject o) throws JSONException
	{
		HashMap<String,String> result = new HashMap<String, String>();
		Iterator<?> i = o.keys();
		String key;

		while(i.hasNext()){

			key = (String) i.next();
			result.put(key, o.getString(key));
		}

		return result;
	}

	public ArrayList<Integer> findJSONValuesIndexesWhere(String column,String value)
	{
		JSONArray j = getArray();
		ArrayList<Integer> result = new ArrayList<Integer>();
		JSONObject o;
		int l;

		if(j == null)
			return result;

		try{
		l = j.length();

		for(int i = 0;i < l;i++)
		{
			o = j.getJSONObject(i);

			// Values are compared as strings; an error stops the scan and returns the indexes
			// found so far.
			if(o.has(column) && o.getString(column) != null && o.getString(column).equals(value))
				result.add(i);

		}}catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return result;

	}

	public String getJSONValue(int i,String key)
	{
		JSONArray j = getArray();

		if(i < 0 || j == null || !(j.length() > i))
			return null;

		try {
			return j.getJSONObject(i).getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * A missing or malformed json column, or one without a "data" array, is logged and gives null.
	 */
	public JSONArray getArray()
	{
		try {
			return new JSONObject((String)getValue(CacheRow.json))
			.getJSONArray("data");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void setCurrentTime()
	{
		// Seconds since the epoch, narrowed to an int.
		int currentTime = (int)(System.currentTimeMillis() / 1000L);
		setValue(time,currentTime);
	}

	@Override
	public DatabaseTable getTable() {
		return null;
	}

}
