/*
 * Helpers for arrays of JSON objects that are identified by a string key. They delete objects by
 * key value or merge two arrays by key. Keys are always read with getString, so an object that
 * lacks the key throws JSONException.
 */
package pl.renvivo.extended_library.json;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONFunctions {

	public static JSONArray deleteFromJSONObjectArrayWithReduction(JSONArray original,String objectKey,ArrayList<String> valuesFordeletion) throws JSONException
	{
		return deleteFromJSONObjectArray(original, objectKey, valuesFordeletion, true);
	}

	public static JSONArray deleteFromJSONObjectArrayWithoutReduction(JSONArray original,String objectKey,ArrayList<String> valuesFordeletion) throws JSONException
	{
		return deleteFromJSONObjectArray(original, objectKey, valuesFordeletion, false);
	}

	/**
	 * Changes and returns f itself: each object from a replaces the first f object with the same
	 * key value, or else is appended. Each lookup scans f.
	 */
	public static JSONArray appendJSONArraysObjects(JSONArray f,JSONArray a,String key) throws JSONException
	{
		int l = a.length();
		int index;

		for(int i = 0;i < l;i++)
		{	index = checkIfInArray(f,key, a.getJSONObject(i).getString(key));
			if(index >= 0)
			{
				f.put(index, a.getJSONObject(i));
			}else
				f.put(a.getJSONObject(i));
		}

		return f;
	}

	protected static int checkIfInArray(JSONArray a,String key,String v) throws JSONException
	{	JSONObject jo;
		int l = a.length();

	for(int i = 0;i < l;i++)
	{
		jo = a.getJSONObject(i);

		if(jo.getString(key).equals(v))
			return i;
	}

	return -1;
	}

	/**
	 * Builds a new array. With reduction, a value is removed from the list after its first match,
	 * so later duplicates survive. Example: ids [1,1,2], delete [1] gives [1,2] and an empty list.
	 * Without reduction it gives [2].
	 */
	protected static JSONArray deleteFromJSONObjectArray(JSONArray original,String objectKey,ArrayList<String> valuesFordeletion,boolean reduction) throws JSONException
	{
		JSONObject o;
		int l = original.length();
		JSONArray result = new JSONArray();
		boolean deleted;

		for(int i = 0;i < l;i++)
		{
			o = original.getJSONObject(i);
			deleted = false;

			for(String r:valuesFordeletion){
				if(o.getString(objectKey).equals(r))
	    		{	
					if(reduction)
						valuesFordeletion.remove(r);

					deleted = true;
					break;
	    		}}

			if(deleted)
				continue;

			result.put(o);
		}

		return result;
	}
}
