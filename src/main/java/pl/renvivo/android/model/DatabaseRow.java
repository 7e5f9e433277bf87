package pl.renvivo.android.model;

import android.content.ContentValues;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Class, that will handle single row<br>
 * from database
 * 
 */
public abstract class DatabaseRow{
	
	private static String TAG;
	/**
	 * True after insert or a non-negative replace, false after delete.
	 */
	boolean stored;
	public HashMap<String, Object> map;
	
	public DatabaseRow() {
		TAG = this.getClass().getSimpleName();
	}
	
	/**
	 * Abstract function, that will return table<br>
	 * that this row belongs to
	 * @return instance of table
	 */
	public abstract DatabaseTable getTable();
	
	public HashMap<String, Object> createHashMap() {
		return new HashMap<String, Object>();
	}

	public void insert() {
		DatabaseTable table = getTable();
		String insrt = "";
		ContentValues cv = new ContentValues();
		for (DatabaseColumn column : table.getColumns()) {
			// Each column appends "name = ?, "; the trailing comma and space are cut below.
			insrt += column.getName() + " = ?, ";
			// Blob values are stored as byte arrays and all others as strings. Null or unset
			// values are left out of the values, as in replace.
			if (map.get(column.getName()) == null)
				continue;
			if (column.getType().equals(DatabaseColumn.COLUMN_TYPE_BLOB)) {
				cv.put(column.getName(), (byte[]) map.get(column.getName()));
			} else {
				cv.put(column.getName(), map.get(column.getName()).toString());
			}
		}
		insrt = insrt.substring(0, insrt.length() - 2);
		table.log("insrt columns:'" + insrt);
		// insert returns -1 when the row was not written.
		stored = DatabaseManager.getDatabase().insert(table.getName(), insrt, cv) >= 0;
	}

	public long replace() {
		DatabaseTable table = getTable();
		StringBuilder builder = new StringBuilder();
		ContentValues cv = new ContentValues();
		Iterator<DatabaseColumn> i = table.getColumns().iterator();
		DatabaseColumn column;
		while (i.hasNext()) {
			column = i.next();
			builder.append("''").append(column.getName())
					.append("'  =?")
					.append((i.hasNext()) ? ", " : "");
			// Null or unset values are left out of the values.
			if (map.get(column.getName()) == null)
				continue;
			if (column.getType().equals(DatabaseColumn.COLUMN_TYPE_BLOB))
				cv.put(column.getName(), (byte[]) map.get(column.getName()));
			else
				cv.put(column.getName(), map.get(column.getName()).toString());
		}
		String insrt = builder.toString();

		table.log("replace columns: " + insrt);
		long id = DatabaseManager.getDatabase().replaceOrThrow(table.getName(),
				insrt,
				cv);
		// A negative id marks the row as not stored.
		stored = id >= 0;
		return id;
	}

	/**
	 * Insert the row into table database
	 */
	public void insertRow() {
		if (isEmpty()) {
			Log.d("Table " + getTable().getName(),
					" couldnt save object - empty object");
			return;
		} else
			insert();
	}

	/**
	 * True when no value is set, or every value set is null.
	 */
	private boolean isEmpty() {
		return map == null || Collections.frequency(map.values(), null) == map.size();
	}

	public void setValue(String fieldName, Object value) {
		if (map == null)
			this.map = createHashMap();
		map.put(fieldName, value);
	}

	public void setValue(RowData data, Object value) {
		setValue(data.getName(), value);
	}

	/**
	 * Returns value or<br>
	 * {@code null} if this field is not set
	 * @param fieldName
	 */
	public Object getValue(String fieldName) {
		// Reading creates an empty map; a later save or insertRow still treats the row as empty.
		if (map == null)
			map = createHashMap();
		if (map.containsKey(fieldName))
			return map.get(fieldName);
		else
			return null;
	}

	/**
	 * The casts check the stored type: a text column holding an Integer throws ClassCastException.
	 */
	public Object getValue(RowData data) {
		Object obj = getValue(data.getName());
		if (obj == null)
			return null;
		else if (data.getType().equals(DatabaseColumn.COLUMN_TYPE_TEXT))
			return (String) obj;
		else if (data.getType().equals(DatabaseColumn.COLUMN_TYPE_INTEGER))
			return (Integer) obj;
		else if (data.getType().equals(DatabaseColumn.COLUMN_TYPE_REAL))
			return (Double) obj;
		else
			return obj;
	}

	public abstract RowData[] getColumnList();

	/**
	 * Same, as {@link getValue(RowData)}, but
	 * return empty string, if return from
	 * {@link getValue(RowData)} is null
	 * @param data
	 */
	public String getValueString(RowData data) {
		Object obj = getValue(data);
		if (obj == null) {
			// Unset and null both become an empty string; non-String values throw
			// ClassCastException.
			return "";
		}
		return (String) obj;
	}

	/**
	 * Same, as {@link getValueString(RowData)<br>}, but
	 * takes field name instead of {@link RowData} object.
	 * @param fieldName
	 */
	public String getValueString(String fieldName) {
		Object obj = getValue(fieldName);
		if (obj == null) {
			return "";
		}
		return (String) obj;
	}

	public void delete() {
		
		// Matches on key columns when any exist, otherwise on every column. Each matched column
		// needs a non-null value in the map.
		ArrayList<DatabaseColumn> uniqueColumns = getTable().getKeyColumns();
		if(uniqueColumns == null || uniqueColumns.size() <= 0) {
			uniqueColumns = getTable().getColumns();
		}
		StringBuilder whereBuilder = new StringBuilder();
		Iterator<DatabaseColumn> iterator = uniqueColumns.iterator();
		ArrayList<String> values = new ArrayList<String>(uniqueColumns.size());
		
		String column;
		
		while(iterator.hasNext()) {
			column = iterator.next().getName();
			
			// E.g. keys id and name give "id=? AND name=?", with values added in the same order.
			whereBuilder.append(column).append("=?");
			
			values.add(this.map.get(column).toString());
			if(iterator.hasNext()) {
				whereBuilder.append(" AND ");
			}
		}
		
		Log.d(getClass().getSimpleName(), "Where: \t" + whereBuilder.toString() + "\tVals size: " + values.size()); 
		
		DatabaseManager.getDatabase().delete(this.getTable().getName(), 
				whereBuilder.toString(), values.toArray(new String[values.size()]));
		stored = false;
	}
	
	protected void changeAutoincrementIfNeeded(long id) {
		DatabaseTable table = getTable();
		// Only for autoincrement tables whose first key is unset. Stores the id from replace as an
		// int, and needs at least one key column.
		if(table.autoincrement &&
				(map == null ||
						map.get(table.getKeyColumns().get(0).getName()) == null)) {
			setValue(table.getKeyColumns().get(0).getName(), (int) id);
		}
	}

	public void save() {
		// A row with no values set is logged and skipped; nothing is written.
		if (isEmpty()) {
			Log.d("Table " + getTable().getName(),
					" couldnt save object - empty object");
			return;
		} else {
			long id = replace();
			
			changeAutoincrementIfNeeded(id);
		}
	}

	/**
	 * Returns list of row contesns, separated by commas
	 * 
	 * @param columns
	 *            - columns whose names and values will be shown
	 * @return list of contents, or null if the row has no values
	 */
	public String toString(RowData[] columns) {
		StringBuilder builder = new StringBuilder();
		// Returns null, not an empty string, when no value is set.
		if (map != null && map.size() > 0) {
			Iterator<RowData> i = Arrays.asList(columns).iterator();
			RowData column;
			while (i.hasNext()) {
				column = i.next();
				// Every listed column must have a value, otherwise this throws
				// NullPointerException.
				builder.append(column.getName())
						.append(": ")
						.append((map.get(column.getName()).toString()))
						.append((i.hasNext()) ? ", " : "");
			}
			return builder.toString();
		} else {
			return null;
		}

	}

	/**
	 * Default to string method, calls {@link getColumnList()} to<br>
	 * create output
	 */
	@Override
	public String toString() {
		return toString(getColumnList());
	}
}
