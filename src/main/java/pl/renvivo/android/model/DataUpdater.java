package pl.renvivo.android.model;

import android.database.sqlite.SQLiteDatabase;

/**
 * Called by DatabaseManager.onUpgrade when the database version grows.
 */
public abstract class DataUpdater {

	protected abstract void callOnUpdate(SQLiteDatabase db, int oldVersion, int newVersion);
}
