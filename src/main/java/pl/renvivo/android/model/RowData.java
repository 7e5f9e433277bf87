/*
 * Describes one column for a row's getColumnList: its name, its SQL type (TEXT by default) and its
 * key and autoincrement flags, which DatabaseTable.setup reads to build its columns.
 */
package pl.renvivo.android.model;

public class RowData {
	
	private String name = "";
	private boolean is_key = false;
	private boolean is_auto_increment =false;
	private String type = DatabaseColumn.COLUMN_TYPE_TEXT;
	
	public static final String ABSTRACT_TYPE_AUTO_INCREMENT ="AUTOINCREMENT";
	
	
	public RowData (String name){
		this.name = name;
	}
	public RowData(String name,String type) {
		this.name = name;
		this.type = type;
		checkIfAutoincreament(type);
	}	
	public RowData(String name,String type,boolean is_key) {
		this.name = name;
		this.type = type;
		this.is_key = is_key;
		checkIfAutoincreament(type);
	}
	/**
	 * The type stays TEXT, so this form cannot mark autoincrement.
	 */
	public RowData(String name,boolean is_key) {		
		this.name = name;
		this.is_key = is_key;
	}
	private void checkIfAutoincreament(String columnType) {
		// The marker type AUTOINCREMENT makes the column a key stored as INTEGER. Matching is
		// exact and case-sensitive, and a null type throws.
		if(columnType.equals(ABSTRACT_TYPE_AUTO_INCREMENT)){
			is_auto_increment = true;
			is_key = true;
			type=DatabaseColumn.COLUMN_TYPE_INTEGER;
		}
	}
	public String getType() {
		return type;
	}
	public String getName() {
		return name;
	}	
	
	@Override
	public String toString() {
		return name;
	}
	public boolean isRowKey(){
		return is_key;
	}
	public boolean isAutoIncrement(){
		return is_auto_increment;
	}

}
