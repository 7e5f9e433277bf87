package pl.renvivo.android.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

/**
 * Class, that will wrap your database.
 * 
 * Library gives you possibility, to use multiple database with
 * them simultaneously.
 * 
 */
public class DatabaseManager extends SQLiteOpenHelper {
	
	/**
	 * Key of the default database used by the init overloads that take no name.
	 */
	public final static String FIRST_DB_DEFAULT_KEY = "first_key";
	
	/**
	 * Managers keyed by name; static, so they live for the whole process and are never removed
	 * here.
	 */
	private static HashMap<String, DatabaseManager> instances = new HashMap<String, DatabaseManager>();
	/**
	 * Key the no-argument getters read; changed by getDatabase(String) and by the named init.
	 */
	private static String last_accessed_db = FIRST_DB_DEFAULT_KEY;
	private SQLiteDatabase db;
	private static DatabaseManager instance;
	/**
	 * Shared by all managers: each constructor that takes tables overwrites it, and onCreate of
	 * any database reads the current value.
	 */
	private static DatabaseTable[] tables;
	/**
	 * Also shared; each init that takes an updater replaces it, even when no manager is created.
	 */
	private static DataUpdater updater;
	private final static String DATABASE_MANAGER_NAME = "data_base";
	
	/**
	 * Singleton method to acquire current database.
	 * For multiple database independent use {@link getInstance}
	 * @return writeable database
	 */
	public static SQLiteDatabase getDatabase() {
		// Throws NullPointerException when nothing is stored under the current key, e.g. before
		// any init.
		instance = instances.get(last_accessed_db);
		return instance.db;
	}
	
	/**
	 * Same, as {@link getDataBase}, but with mark, to follow use of this particular database.
	 * @param key key of database {@code instances} array
	 * @return writable database
	 */
	public static SQLiteDatabase getDatabase(String key) {
		// An unknown key is ignored and the last accessed database is returned.
		if (instances.containsKey(key))
			last_accessed_db = key;
		return getDatabase();
	}
	
	/**
	 * Returns managers of all initialised databases for current application
	 * @return array with managers and keys of them
	 */
	public static HashMap<String, DatabaseManager> getInstances() {
		return instances;
	}
	
	/**
	 * Singleton method to acquire current database.
	 * For multiple database support use {@link getInstance(String)}
	 */
	public static DatabaseManager getInstance() {
		return instances.get(last_accessed_db);
	}
	
	public static DatabaseManager getInstance(String database) {
		return (instances.containsKey(database)) ? instances.get(database) : null;
	}
	
	private DatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		// Opening for writing may call onCreate or onUpgrade right away, so tables and updater
		// must already be set.
		db = getWritableDatabase();
	}
	
	private DatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseTable[] tables) {
		super(context, name, factory, version);
		// Must come before getWritableDatabase, because onCreate reads this array.
		DatabaseManager.tables = tables;
		db = getWritableDatabase();
	}
	
	/**
	 * Init static database manager, the one, that
	 * can be accessed with use of {@code getDatabase()} and {@code getInstance()} methods.
	 * @param context App context
	 * @param version The database version. If you set higher version
	 * than previous, {@link #onUpgrade} will be called.
	 */
	public static void init(Context context, int version) {
		// Keeps an existing default manager; forceInit replaces it.
		if (!instances.containsKey(FIRST_DB_DEFAULT_KEY) || instances.get(FIRST_DB_DEFAULT_KEY) == null)
			instances.put(FIRST_DB_DEFAULT_KEY, new DatabaseManager(context, DATABASE_MANAGER_NAME, null, version));
	}
	
	/**
	 * Force init static database manager, the one, that
	 * can be accessed with use of {@code getDatabase()} and {@code getInstance()} methods.
	 * Replaces any manager already stored under the default key.
	 * @param context App context
	 * @param version The database version. If you set higher version
	 * than previous, {@link #onUpgrade} will be called.
	 */
	public static void forceInit(Context context, int version) {
		instances.put(FIRST_DB_DEFAULT_KEY, new DatabaseManager(context, DATABASE_MANAGER_NAME, null, version));
	}
	
	/**
	 * Init static database manager, the one, that
	 * can be accessed with use of {@code getDatabase()} and {@code getInstance()} methods.
	 * @param context App context
	 * @param tables array with JUST definitions of database tables.
	 * @param version The database version. If you set higher version
	 * than previous, {@link #onUpgrade} will be called.
	 */
	public static void init(Context context, DatabaseTable[] tables, int version, DataUpdater updater) {
		DatabaseManager.updater = updater;
		if (!instances.containsKey(FIRST_DB_DEFAULT_KEY)
			|| instances.get(FIRST_DB_DEFAULT_KEY) == null)
			instances.put(FIRST_DB_DEFAULT_KEY, new DatabaseManager(context, DATABASE_MANAGER_NAME, null, version, tables));
	}
	
	/**
	 * Init database with definitions of tables
	 * @param context App context
	 * @param tables array with definitions of database tables.
	 * @param name name of invoked database manager.
	 * @param version The database version. If you set higher version
	 * than previous, {@link #onUpgrade} will be called.
	 */
	public static void init(Context context, DatabaseTable[] tables, String name, int version, DataUpdater updater) {
		DatabaseManager.updater = updater;
		if (!instances.containsKey(name)
			|| instances.get(name) == null)
			instances.put(name, new DatabaseManager(context, name, null, version, tables));
		// Makes the named database current even if it already existed.
		last_accessed_db = name;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs each table definition once, when the database file is first created. Without tables,
		// as after the init overloads that take none, the database starts empty.
		if (tables != null)
			for(DatabaseTable table : tables)
				db.execSQL(table.getDefinitionQuery());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Uses whichever updater was set last, by any init; without one the tables stay as they are.
		if (updater != null)
			updater.callOnUpdate(db, oldVersion, newVersion);
	}
	
	public SQLiteDatabase getDb(){
		return this.db;
		
	}
}
