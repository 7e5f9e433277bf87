/*
 * Maps a subclass-defined table onto SQLite. The constructor calls setup, which takes the table
 * name from setDatabaseName and sorts the fields of a blank row from doMakeRow into key and data
 * columns. Query methods build SQL from those column lists and run it on
 * DatabaseManager.getDatabase(). Each result row becomes a map of column name to value, attached
 * to a fresh row from doMakeRow. Batch methods wrap row saves or deletes in one transaction, and
 * batchInsert reports progress to registered PropertyChangeListeners through the shared to_insert
 * and inserted counters.
 */
package pl.renvivo.android.model;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("NewApi")
public abstract class DatabaseTable{
		
	/**
	 * Key columns; once an autoincrement key is seen, setup cuts this down to that single column.
	 */
	protected ArrayList<DatabaseColumn> keyColumns = new ArrayList<DatabaseColumn>();
	protected ArrayList<DatabaseColumn> dataColumns = new ArrayList<DatabaseColumn>();
	/**
	 * Every column in declaration order, keys and data mixed; this order drives the query
	 * projection, row maps and the table definition.
	 */
	protected ArrayList<DatabaseColumn> columns = new ArrayList<DatabaseColumn>();
	protected String name;
	/**
	 * Set by setup when a key field is autoincrement; when true, getDefinitionQuery emits no
	 * composite PRIMARY KEY clause.
	 */
	public boolean autoincrement = false;
	/**
	 * Size of the current batch, overwritten by every batch call and sent as the old value of
	 * progress events.
	 */
	private int to_insert;
	/**
	 * Running count of rows inserted through batchInsert; it is never reset, so it keeps growing
	 * across batches.
	 */
	private int inserted;
	private List<PropertyChangeListener> listener = new ArrayList<PropertyChangeListener>();

	/**
	 * setup runs from this constructor, before subclass field initializers, so setDatabaseName and
	 * doMakeRow must not depend on subclass fields.
	 */
	public DatabaseTable(){
		setup();
	}

	
	public void createIndex(String  name,String [] columns){
		String sql = "CREATE INDEX if not exists "+name+" On "+getName()+" (";
		for(int i=0;i<columns.length;i++){
			sql += columns[i]+",";
		}
		// Drops the trailing comma, so columns {"a","b"} give "(a,b)"; with an empty array it cuts
		// the opening parenthesis instead.
		sql = sql.substring(0,sql.length()-1)+")";
		
		DatabaseManager.getDatabase().execSQL(sql);
	}
	protected void setup(){
		setName(setDatabaseName());

		RowData rows[] = doMakeRow().getColumnList();
		DatabaseColumn autoincrement_column=null;
		for (RowData rowData : rows) {
			if(rowData.isRowKey()){
				DatabaseColumn column = new DatabaseColumn(rowData.getName(), rowData.getType());
				addKeyColumn(column);
				// Only the first autoincrement key field turns autoincrement on; later ones stay
				// ordinary key columns.
				if(rowData.isAutoIncrement()&& !(autoincrement==true)){
					autoincrement=true;
					column.setAutoincrement(autoincrement);
					autoincrement_column=column;
				}
			}else{
				addDataColumn(new DatabaseColumn(rowData.getName(), rowData.getType()));
			}
			// Checked inside the loop, so keys added after the autoincrement column are dropped
			// again on the next pass. For keys A (autoincrement) then B, keyColumns ends as [A]
			// while columns still holds both.
			if(autoincrement){
				keyColumns.clear();
				keyColumns.add(autoincrement_column);
			}
		}
	}


	protected abstract String setDatabaseName();


	public String getName() {
		return name;
	}

	public ArrayList<DatabaseColumn> getKeyColumns() {
		return keyColumns;
	}

	public ArrayList<DatabaseColumn> getDataColumns() {
		return dataColumns;
	}

	public ArrayList<DatabaseColumn> getColumns() {
		return columns;
	}

	/**
	 * Linear search by exact, case-sensitive name; returns null when no column matches.
	 */
	public DatabaseColumn getColumn(String name){
		for(DatabaseColumn column : columns){
			if(column.getName().equals(name)){
				return column;
			}
		}
		return null;
	}

	/**
	 * Wraps each name in double quotes so SQLite reads it as an identifier, even if it is a
	 * keyword.
	 */
	public String[] getColumnNames(ArrayList<DatabaseColumn> cols){

		String[] result = new String[cols.size()];
		for(int i=0; i<cols.size(); i++){
			result[i] = "\""+cols.get(i).getName()+"\"";
		}
		return result;
	}


	protected void addDataColumn(DatabaseColumn column){
		dataColumns.add(column);
		columns.add(column);
	}
	protected void addKeyColumn(DatabaseColumn column){
		column.setKey(true);
		keyColumns.add(column);
		columns.add(column);
	}

	protected void setName(String name){
		this.name = name;
	}

	public abstract DatabaseRow doMakeRow();

	protected boolean useLogs(){
		return false;
	}

	/**
	 * Reads only the first result row through the column's own readValue and returns null on an
	 * empty result; the cursor is closed in every case.
	 */
	protected Object getValueWhere(String query, DatabaseColumn column){

		Cursor cursor = DatabaseManager.getDatabase().rawQuery(query, null);
		try{
			if(cursor.moveToFirst()){
				return column.readValue(cursor);
			}
			return null;
		}finally{
			cursor.close();
		}
	}

	public int getCount(){
		String query = "SELECT COUNT(*) as count FROM " + getName();

		Cursor cursor = DatabaseManager.getDatabase().rawQuery(query, null);
		try{
			if(cursor.moveToFirst()){
				return cursor.getInt(0);
			}
			return 0;
		}finally{
			cursor.close();
		}
	}

	/**
	 * Returns null for an unknown column. The aggregate is aliased to the column's name and read
	 * back with that column's readValue.
	 */
	public Object getMaxValueOf(String columnName){

		DatabaseColumn column = getColumn(columnName);
		if(column == null) return null;

		String query = "SELECT MAX(\"" + column.getName() + 
				"\") as \"" + column.getName() + "\" FROM " + getName();


		return getValueWhere(query, column);
	}

	public Object getMaxValueOf(RowData rowData){
		return getMaxValueOf(rowData.getName());
	}

	public Object getMinValueOf(String columnName){

		DatabaseColumn column = getColumn(columnName);
		if(column == null) return null;

		String query = "SELECT MIN(\"" + column.getName() + 
				"\") as \"" + column.getName() + "\" FROM " + getName();


		return getValueWhere(query, column);
	}

	public Object getMinValueOf(RowData rowData){
		return getMinValueOf(rowData.getName());
	}

	public DatabaseRow[] findAll(){
		return find(false,null, null, null, null);
	}

	public DatabaseRow[] findAll(String orderBy){
		return find(false,null, null, orderBy, null);
	}

	public DatabaseRow[] find(String where, String[] where_args, String order_by){

		return find(false, where, where_args, order_by, null);
	}

	/**
	 * Each result row passes through cursorToHashMap into a new row from makeRow and is marked
	 * stored, since it came from the database. An empty result gives an empty array, not null.
	 */
	public DatabaseRow[] find(boolean distinct,String where, String[] where_args, String order_by, String limit){

		log("find where: " + where + " orderBy: " + order_by + " limit: " + limit);

		Cursor cursor = DatabaseManager.getDatabase().query(distinct,getName(), getColumnNames(columns),
				where, where_args, null, null, order_by, limit);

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

	/**
	 * Reads one value per declared column, keyed by column name, from the cursor's current row.
	 */
	protected HashMap<String, Object> cursorToHashMap(Cursor cursor){
		HashMap<String, Object> map = new HashMap<String, Object>();

		for(DatabaseColumn column : getColumns()){
			map.put(column.getName(), column.readValue(cursor));
		}
		return map;
	}

	/**
	 * Fetches every match and returns the first, so which row wins depends on order_by.
	 */
	public DatabaseRow findOne(String where, String[] where_args, String order_by){

		DatabaseRow[] rows = find(where, where_args, order_by);
		if(rows.length > 0){
			return rows[0];
		}
		return null;
	}

	public boolean hasId(String id){
		// Requires the table to have a column named id.
		DatabaseRow[] rows = find("id = ?", new String[]{ id }, null);
		return rows.length > 0;
	}

	public int delete(String where, String[] where_args){
		// Only the first where argument is logged.
		log("delete where: " + where + (where_args != null && where_args.length > 0 ? where_args[0] : ""));
		return DatabaseManager.getDatabase().delete(getName(), where, where_args);
	}

	public int deleteAll(){
		log("deleteAll");
		// A null where clause deletes every row; returns the number removed.
		return DatabaseManager.getDatabase().delete(getName(),null,null);
	}
	public void deleteAutoincrement(){
		log("deleteAutoincrement");
		// Removes this table's entry from SQLite's sequence table, resetting its AUTOINCREMENT
		// counter.
		DatabaseManager.getDatabase().execSQL("DELETE FROM SQLITE_SEQUENCE WHERE name = '"+getName()+"'");
	}

	/**
	 * Keys a, b and TEXT data column c give: create table if not exists T('a' TEXT, 'b' TEXT, 'c'
	 * TEXT, PRIMARY KEY('a', 'b')). An autoincrement column instead carries PRIMARY KEY
	 * AUTOINCREMENT inline, and no trailing key clause is added.
	 */
	public String getDefinitionQuery(){
		String result = "create table if not exists " + getName() + "(";
		String end;
		for (DatabaseColumn col : getColumns()) {			
			end = "";
			result += "'" + col.getName() + "' " + col.getType();
			if(col.isAutoincrement()){
				end= " PRIMARY KEY AUTOINCREMENT";
			}
			result+=end + ", ";
		}
		// format and close
		result = result.substring(0, result.length() - 2);
		if (!autoincrement && getKeyColumns().size() > 0) {
			result += ", PRIMARY KEY(";
			for (DatabaseColumn key : getKeyColumns()) {
				result += "'" + key.getName() + "', ";
			}
			result = result.substring(0, result.length() - 2) + ")";	
		}
		// The logged text lacks the closing parenthesis, which is appended just after.
		log(result);
		result += ")";

		return result;
	}

	public String getDropQuery(){

		log("drop");

		return "drop table if exists " + getName();
	}

	/**
	 * All saves share one transaction. On an SQLiteException, setTransactionSuccessful is skipped,
	 * so endTransaction rolls back the whole batch, and the exception is rethrown. Listeners are
	 * notified once per saved row.
	 */
	public void batchInsert(DatabaseRow[] rows){
		// Set before the loop so every progress event carries this batch's size.
		to_insert = rows.length;
		try{
			DatabaseManager.getDatabase().beginTransaction();
			for(DatabaseRow row : rows){
				row.save();
				row.stored = true;
				notifyListeners();
			}
			DatabaseManager.getDatabase().setTransactionSuccessful();
		}finally{
			DatabaseManager.getDatabase().endTransaction();
		}
	}

	/**
	 * Each row is deleted inside one transaction and marked unstored. An SQLiteException is logged
	 * and rethrown, and endTransaction then rolls the batch back. Sets to_insert but sends no
	 * progress events.
	 */
	public void batchDelete(ArrayList<DatabaseRow> rows){
		to_insert = rows.size();
		try{
			DatabaseManager.getDatabase().beginTransaction();				
			for(DatabaseRow row : rows){					
				row.delete();
				row.stored = false;
			}
			DatabaseManager.getDatabase().setTransactionSuccessful();
		}catch(SQLiteException e){
			e.printStackTrace();
			throw e;
		}finally{
			DatabaseManager.getDatabase().endTransaction();
		}		
	}

	/**
	 * Same steps as the list version, for an array.
	 */
	public void batchDelete(DatabaseRow[] rows){
		to_insert = rows.length;
		try{
			DatabaseManager.getDatabase().beginTransaction();				
			for(DatabaseRow row : rows){					
				row.delete();
				row.stored = false;
			}
			DatabaseManager.getDatabase().setTransactionSuccessful();
		}catch(SQLiteException e){
			e.printStackTrace();
			throw e;
		}finally{
			DatabaseManager.getDatabase().endTransaction();
		}		
	}
	/*** 
	 * Drops the table and creates it again using getDropQuery() and getDefinitionQuery().
	 */
	public void reCreate(){
		// The drop runs first, so the create statement's if not exists cannot keep the old
		// definition.
		DatabaseManager.getDatabase().execSQL(getDropQuery());
		DatabaseManager.getDatabase().execSQL(getDefinitionQuery());
	}

	/**
	 * Builds a blank row via doMakeRow and replaces its map with the given values.
	 */
	protected DatabaseRow makeRow(HashMap<String, Object> map){
		DatabaseRow row = doMakeRow();	
		row.map = map;
		return row;
	}

	protected void log(String msg){
		if(useLogs()){
			Log.d("Table "+getName(), msg);
		}
	}

	private void notifyListeners(){
		// oldValue is the batch size and newValue is the counter before it is incremented, once per
		// row. For a 3-row batch on a new table, each listener gets (3, 0), (3, 1), (3, 2).
		int count = inserted++;
		for (PropertyChangeListener l : listener) {
			PropertyChangeEvent event =  new PropertyChangeEvent(this, "inserted", to_insert, count);
			l.propertyChange(event);
		}
	}
	/**
	 * Listeners are kept in a plain list, so one added twice receives each event twice.
	 */
	public void addChangeListener(PropertyChangeListener propertyChangeListener){
		listener.add(propertyChangeListener);
	}
	/***
	 * Returns null here; a subclass may provide its own version listing all its DatabaseTables.
	 * @return an array of DatabaseTables
	 */
	public static DatabaseTable[] getAllTables(){
		return null;
	}
}
