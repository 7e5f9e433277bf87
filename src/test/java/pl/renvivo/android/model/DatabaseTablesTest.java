/*
 * Runs the DatabaseTable layer against a real SQLite file under Robolectric. Before each test,
 * items and pairs are registered in lib_db. The tests save, find, index, query a view, batch and
 * delete through one row class, and check that the default database opens and upgrades without
 * tables or an updater. The tables are static, so all tests share them. Teardown drops lib_db and
 * reopens the default database for later tests.
 */
package pl.renvivo.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.tallatix.mwd.MWDApplication;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTablesTest {
	/**
	 * Column specs shared by both row shapes: id auto-increments and n is an integer column. a and
	 * b pass true, which the pairs definition shows as the composite primary key.
	 */
	static final RowData ID = new RowData("id", RowData.ABSTRACT_TYPE_AUTO_INCREMENT), NAME = new RowData("name"),
			N = new RowData("n", DatabaseColumn.COLUMN_TYPE_INTEGER), A = new RowData("a", true), B = new RowData("b", true);

	static class Row extends DatabaseRow {
		final DatabaseTable table;
		Row(DatabaseTable table, Object... kv) {
			this.table = table;
			for (int i = 0; i < kv.length; i += 2) setValue((String) kv[i], kv[i + 1]);
		}
		@Override public DatabaseTable getTable() { return table; }
		/**
		 * The column list is chosen by table name, so one row class serves items (id, name, n) and
		 * pairs (a, b, name).
		 */
		@Override public RowData[] getColumnList() { return table.getName().equals("pairs") ? new RowData[] {A, B, NAME} : new RowData[] {ID, NAME, N}; }
	}

	/**
	 * missing is never passed to init, so no such table exists in lib_db and any write to it
	 * fails; the batch checks rely on this.
	 */
	static final DatabaseTable items = table("items"), pairs = table("pairs"), missing = table("missing");

	static String pending;

	static DatabaseTable table(String name) {
		// The anonymous table returns whatever pending holds when it is asked, so its name must be
		// taken while it is constructed; once all three fields are built, pending holds "missing".
		pending = name;
		return new DatabaseTable() {
			@Override protected String setDatabaseName() { return pending; }
			@Override public DatabaseRow doMakeRow() { return new Row(this); }
		};
	}

	@Before
	public void open() {
		DatabaseManager.init(RuntimeEnvironment.getApplication(), new DatabaseTable[] {items, pairs}, "lib_db", 1, null);
	}

	@After
	public void close() {
		// remove returns the open lib_db handle so it can be closed before its file is deleted;
		// the next init then creates a fresh database.
		DatabaseManager.getInstances().remove("lib_db").close();
		RuntimeEnvironment.getApplication().deleteDatabase("lib_db");
		// Asks for the default database so it is open again for the code that follows.
		DatabaseManager.getDatabase(DatabaseManager.FIRST_DB_DEFAULT_KEY);
	}

	static List<Object> names(DatabaseRow[] rows) {
		List<Object> out = new ArrayList<>();
		for (DatabaseRow r : rows) out.add(r.getValue(NAME));
		return out;
	}

	@Test
	public void tablesFromRowClassesSaveFindDeleteBatchesIndexAndView() {
		Row a = new Row(items, "name", "a", "n", 3);
		a.save();
		// The first row of the new table gets id 1, which save writes back into the row; the
		// second save then updates that row, which is why the count below is 3 and not 4.
		assertEquals(1, a.getValue(ID));
		a.setValue(NAME, "A");
		a.save();
		items.batchInsert(new DatabaseRow[] {new Row(items, "name", "b", "n", 1), new Row(items, "name", "c", "n", 7)});
		assertEquals(3, items.getCount());
		// n > 2 keeps c (n 7) and A (n 3), in descending order of n.
		assertEquals(List.of("c", "A"), names(items.find("n > ?", new String[] {"2"}, "n DESC")));
		assertEquals(1, items.findOne("name = ?", new String[] {"b"}, null).getValue(N));
		assertEquals(1, items.getMinValueOf(N));
		// getMaxValueOf also accepts the column name instead of its spec.
		assertEquals(7, items.getMaxValueOf("n"));

		items.createIndex("items_n", new String[] {"n", "name"});
		Cursor c = DatabaseManager.getDatabase().rawQuery("SELECT sql FROM sqlite_master WHERE name = 'items_n'", null);
		c.moveToFirst();
		assertEquals("CREATE INDEX items_n On items (n,name)", c.getString(0));
		c.close();

		DatabaseView view = new DatabaseView("big", "CREATE VIEW big AS SELECT name, n FROM items WHERE n > 2") {
			@Override public DatabaseRow doMakeRow() { return new Row(items); }
		};
		DatabaseRow[] big = view.find(null, null, "name");
		assertEquals(List.of("A", "c"), names(big));
		// Read through the view, n comes back as the string "7", while the table itself returned
		// integers.
		assertEquals("7", big[1].getValue("n"));

		// delete returns the number of rows removed, here only b.
		assertEquals(1, items.delete("name = ?", new String[] {"b"}));
		items.batchDelete(items.findAll());
		assertEquals(0, items.getCount());
	}

	@Test
	public void keysReplaceEmptyRowsAndFailedBatches() {
		// a and b, flagged true, form the composite primary key, and every column is text.
		assertEquals("create table if not exists pairs('a' text, 'b' text, 'name' text, PRIMARY KEY('a', 'b'))",
				pairs.getDefinitionQuery());
		new Row(pairs, "a", "1", "b", "1", "name", "x").save();
		// Same key as the row before, so y replaces x instead of adding a row.
		new Row(pairs, "a", "1", "b", "1", "name", "y").save();
		new Row(pairs, "a", "1", "b", "2", "name", "z").save();
		// Ordered by b: y has b = 1 and z has b = 2.
		assertEquals(List.of("y", "z"), names(pairs.findAll("b")));
		((Row) pairs.findOne("b = ?", new String[] {"2"}, null)).delete();
		assertEquals(List.of("y"), names(pairs.findAll()));

		new Row(items).save();
		// A row with no values is not stored.
		assertEquals(0, items.getCount());
		new Row(items, "name", "kept", "n", 1).insertRow();
		// The second row targets the table that does not exist, so the whole batch fails and x is
		// not kept either.
		assertThrows(SQLiteException.class, () -> items.batchInsert(
				new DatabaseRow[] {new Row(items, "name", "x", "n", 1), new Row(missing, "name", "y", "n", 2)}));
		assertThrows(SQLiteException.class, () -> items.batchDelete(
				new DatabaseRow[] {items.findOne("name = ?", new String[] {"kept"}, null), new Row(missing, "id", 9)}));
		// Only kept remains, so both failed batches were undone as a whole, the delete of kept
		// included.
		assertEquals(List.of("kept"), names(items.findAll()));
	}

	@Test
	public void defaultDatabaseOpensNewAndRaisedWithoutTablesOrUpdater() throws Exception {
		MWDApplication app = (MWDApplication) RuntimeEnvironment.getApplication();
		// Clears the manager's static table list by reflection, because an init with tables
		// already ran in this process.
		Field tables = DatabaseManager.class.getDeclaredField("tables");
		tables.setAccessible(true);
		tables.set(null, null); // as in a fresh process where no init with tables ran
		DatabaseManager.getInstances().remove(DatabaseManager.FIRST_DB_DEFAULT_KEY).close();
		app.deleteDatabase("data_base");
		// Creates data_base at version 1 and closes it; forceInit at version 2 then upgrades it
		// with no updater, and the version read below shows the upgrade took effect.
		DatabaseManager.init(app, 1);
		DatabaseManager.getInstances().remove(DatabaseManager.FIRST_DB_DEFAULT_KEY).close();
		DatabaseManager.forceInit(app, 2); // open() passed no updater
		assertEquals(2, DatabaseManager.getDatabase(DatabaseManager.FIRST_DB_DEFAULT_KEY).getVersion());
		DatabaseManager.getInstances().remove(DatabaseManager.FIRST_DB_DEFAULT_KEY).close();
		app.deleteDatabase("data_base");
		// Deletes the file and reruns the app's start-up, so the default database exists again for
		// other tests.
		app.onCreate();
	}
}
