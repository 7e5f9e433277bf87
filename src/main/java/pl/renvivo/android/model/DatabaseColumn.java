package pl.renvivo.android.model;

import android.database.Cursor;

/**
 * Class, that container information about
 * database column, like it's type etc.
 * 
 *
 */
public class DatabaseColumn {
	
	/**
	 * Type names are compared exactly with the type field; any other string is read and written as
	 * text.
	 */
	public static String 
	COLUMN_TYPE_INTEGER = "integer", 
	COLUMN_TYPE_BLOB = "blob",
	COLUMN_TYPE_REAL = "real",
	COLUMN_TYPE_TEXT = "text";
	
	private String name, type;
	private boolean isKey = false, isAutoIncrement = false;
	
	public DatabaseColumn(String name, String type) {
		setName(name);
		setType(type);
	}
	/**
	 * Creates default column, of type containing string
	 * @param fieldName - name of column
	 */
	public DatabaseColumn(String fieldName) {
		this(fieldName, COLUMN_TYPE_TEXT);
	}
	
	public String getType() {
		return type;
	}
	
	public String getName() {
		return name;
	}
	
	public boolean isKey() {
		return isKey;
	}
	
	public boolean isAutoincrement() {
		return isAutoIncrement;
	}
	
	public void setAutoincrement(boolean autoincerement) {
		this.isAutoIncrement = autoincerement;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public void setKey(boolean key) {
		isKey = key;
	}
	
	/**
	 * Same, as call, {@code readValueForName(cursor, this.name);}
	 */
	public Object readValue(Cursor cursor) {
		return readValueForName(cursor, this.name);
	}
	
	/**
	 * Same, as call, {@code readValueForName(cursor, tableName + "." + this.name);}
	 */
	public Object readValue(Cursor cursor, String tableName) {
		// Qualified lookup, e.g. table "users" and column "id" read the cursor column "users.id".
		return readValueForName(cursor, tableName + "." + this.name);
	}
	
	/**
	 * Reads the value from the cursor and maps it into some object, depending on the type of column
	 * @param cursor cursor to read the data from
	 * @param fieldName - name of the field
	 * @return object, converted from DB. Can be null
	 */
	protected Object readValueForName(Cursor cursor, String fieldName) {
		Object result = null;
		// Case-sensitive, so a type of "INTEGER" falls through to getString.
		if (type.equals(COLUMN_TYPE_INTEGER))
			result = cursor.getInt(cursor.getColumnIndex(fieldName));
		else if (type.equals(COLUMN_TYPE_REAL))
			result = cursor.getDouble(cursor.getColumnIndex(fieldName));
		else if (type.equals(COLUMN_TYPE_BLOB))
			result = cursor.getBlob(cursor.getColumnIndex(fieldName));
		else
			result = cursor.getString(cursor.getColumnIndex(fieldName));
		
		return result;
	}
	
	/**
	 * Depending on type of this column, method will return
	 * modified string (by use of single quotes, prefixes etc.) or unchanged data
	 * @param data data to format
	 * @return formated string
	 */
	public String format(Object data) {
		// Only the exact type "text" is quoted, e.g. abc becomes 'abc'. Other types use toString,
		// so null data there throws NullPointerException.
		if (COLUMN_TYPE_TEXT.equals(this.type))
			return "'" + data + "'";
		else
			return data.toString();
	}
}
