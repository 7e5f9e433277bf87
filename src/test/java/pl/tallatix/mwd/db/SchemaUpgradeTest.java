/*
 * Tests for upgrading an older database. A version-4 database with a two-column action_table and
 * one row is written first, then the application's onCreate opens it. It is expected to reach
 * version 5, keep the row, and gain every Action column. A second test calls DatabaseUpdaterImpl
 * directly with version pairs to show which ones alter existing tables. oldDatabase builds the old
 * file and columns counts a table's columns.
 */
package pl.tallatix.mwd.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.renvivo.android.model.DatabaseManager;
import pl.renvivo.android.model.DatabaseRow;
import pl.renvivo.android.model.DatabaseTable;
import pl.tallatix.mwd.MWDApplication;
import pl.tallatix.mwd.model.Action;
import pl.tallatix.mwd.model.ActionTable;
import pl.tallatix.mwd.model.MWDDataTable;

@RunWith(RobolectricTestRunner.class)
public class SchemaUpgradeTest {

	private static SQLiteDatabase oldDatabase(String name, int version) {
		// Deletes any database with this name, then creates action_table with only uid and title,
		// one row (uid "7", title "Old") and the given user version. The caller closes it.
		RuntimeEnvironment.getApplication().deleteDatabase(name);
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase(name, 0, null);
		db.execSQL("create table action_table('uid' text, 'title' text, PRIMARY KEY('uid'))");
		db.execSQL("insert into action_table(uid, title) values (?, ?)", new Object[] {"7", "Old"});
		db.setVersion(version);
		return db;
	}

	private static int columns(SQLiteDatabase db, String table) {
		Cursor c = db.rawQuery("pragma table_info(" + table + ")", null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void appOpensAnOlderDatabaseAddingMissingColumnsAndKeepingRows() {
		MWDApplication app = (MWDApplication) RuntimeEnvironment.getApplication();
		// The open default database is removed and closed so the old file can be written under its
		// name and onCreate opens it afresh from disk.
		DatabaseManager.getInstances().remove(DatabaseManager.FIRST_DB_DEFAULT_KEY).close();
		oldDatabase("data_base", 4).close();

		app.onCreate();

		assertEquals(5, DatabaseManager.getDatabase().getVersion());
		DatabaseRow row = ActionTable.getInstance().findOne("uid = ?", new String[] {"7"}, null);
		assertEquals("Old", row.getValue(Action.TITLE));
		// The added ARCHIVE column is null for the row that existed before the upgrade.
		assertNull(row.getValue(Action.ARCHIVE));
		assertEquals(new Action().getColumnList().length, columns(DatabaseManager.getDatabase(), "action_table"));
	}

	@Test
	public void updaterOnlyAltersExistingTablesOnARealUpgrade() {
		SQLiteDatabase db = oldDatabase("other", 1);
		DatabaseUpdaterImpl updater = DatabaseUpdaterImpl.fromTableArray(
				new DatabaseTable[] {ActionTable.getInstance(), MWDDataTable.getInstance()});
		// Neither a start from version 0 nor 5 to 5 may change action_table, which keeps its 2
		// columns. Only 1 to 2 adds the missing ones.
		updater.callOnUpdate(db, 0, 5);
		updater.callOnUpdate(db, 5, 5);
		assertEquals(2, columns(db, "action_table"));
		updater.callOnUpdate(db, 1, 2);
		assertEquals(new Action().getColumnList().length, columns(db, "action_table"));
		// mwd_table must not be created by the updater even though its table object is passed in.
		assertFalse(db.rawQuery("select 1 from sqlite_master where name = 'mwd_table'", null).moveToFirst());
		db.close();
	}
}
