/*
 * Wraps a named SQLite view. The two-argument constructor runs the given SQL through create, and
 * find queries the view by name, turning each result row into a row object from doMakeRow. Unlike
 * table lookups, every column is selected and each value is read as a string keyed by the cursor's
 * column name.
 */
package pl.renvivo.android.model;

import android.database.Cursor;
import android.util.Log;

import java.util.HashMap;

/***
 * Represents a database VIEW, a virtual table defined by a SELECT query.
 *
 */
public abstract class DatabaseView {
	private String name;

	public DatabaseView(String name){
		setName(name);
	}
	/**
	 * The query is run exactly as given and name is not inserted into it, so name must match the
	 * view that query creates for find to reach it.
	 */
	public DatabaseView(String name,String query){
		setName(name);
		create(query);
	}

	public void create(String query){
		DatabaseManager.getDatabase().execSQL(query);
	}
	public abstract DatabaseRow doMakeRow();	

	public DatabaseRow[] find(String where, String[] where_args, String order_by){

		return find(false, where, where_args, order_by, null);
	}

	public DatabaseRow[] find(boolean distinct,String where, String[] where_args, String order_by, String limit){

		log("find where: " + where + " orderBy: " + order_by + " limit: " + limit);

		// A null projection selects every column of the view.
		Cursor cursor = DatabaseManager.getDatabase().query(distinct,getName(), null,
				where, where_args, null, null, order_by, limit);

		// The array is sized from the cursor count; an empty result gives an empty array.
		DatabaseRow[] rows = new DatabaseRow[cursor.getCount()];

		if(cursor.moveToFirst()){
			for(int i=0; i<rows.length; i++){
				rows[i] = makeRow(cursorToHashMap(cursor));
				rows[i].stored = true;
				cursor.moveToNext();
			}
		}
		cursor.close();
		return rows;
	}

	protected HashMap<String, Object> cursorToHashMap(Cursor cursor){
		HashMap<String, Object> map = new HashMap<String, Object>();

		int columnCount = cursor.getColumnCount();
		for(int i=0; i<columnCount; i++){
			// Every value is read with getString, so numbers arrive as text.
			map.put(cursor.getColumnName(i), cursor.getString(i));
		}
		return map;
	}

	protected DatabaseRow makeRow(HashMap<String, Object> map){
		DatabaseRow row = doMakeRow();	
		row.map = map;
		return row;
	}	

	protected void log(String msg){
		if(useLogs()){
			Log.d("DatabaseView", msg);
		}
	}	
	protected boolean useLogs(){
		return false;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

}
