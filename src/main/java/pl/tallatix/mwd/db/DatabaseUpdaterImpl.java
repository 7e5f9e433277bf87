package pl.tallatix.mwd.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import pl.renvivo.android.model.DataUpdater;
import pl.renvivo.android.model.DatabaseRow;
import pl.renvivo.android.model.DatabaseTable;
import pl.renvivo.android.model.RowData;

public class DatabaseUpdaterImpl extends DataUpdater {

    private static final String PRAGMA_COLUMN_NAME = "name";
    private static final String S_ADD_COLUMN_FORMAT = "ALTER TABLE %s ADD COLUMN %s %s;";
    private static final String S_EXISTS_QUERY = "select DISTINCT tbl_name from sqlite_master where tbl_name = '%s'";
    /**
     * Starts empty so that a null table list or array makes callOnUpdate loop zero times.
     */
    private List<DatabaseTable> mTables = Collections.emptyList();

    private <T extends DatabaseTable> DatabaseUpdaterImpl(List<T> tables) {
        if (tables != null) {
            // The tables are copied into a new list, so later changes to the caller's list do not
            // change which tables are upgraded.
            mTables = new ArrayList<DatabaseTable>(tables);
        }
    }

    private <T extends DatabaseTable> DatabaseUpdaterImpl(T[] tables) {
        if (tables != null) {
            mTables = new ArrayList<DatabaseTable>(tables.length);
            for (T table : tables) mTables.add(table);
        }
    }

    public static <T extends DatabaseTable> DatabaseUpdaterImpl fromTableList(List<T> tables) {
        return new DatabaseUpdaterImpl(tables);
    }

    public static <T extends DatabaseTable> DatabaseUpdaterImpl fromTableArray(T[] tables) {
        return new DatabaseUpdaterImpl(tables);
    }

    @Override
    public void callOnUpdate(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Runs only on a real upgrade: old 2 and new 3 runs, while old 0 (a fresh database), or an
        // old version equal to or above the new one, does nothing.
        if (database != null && oldVersion > 0 && oldVersion < newVersion) {
            for (DatabaseTable table : mTables) {
                if (table != null && tableExists(database, table.getName())) {
                    String tableName = table.getName();
                    List<String> oldNames = getOldColumns(database, table);
                    DatabaseRow row = table.doMakeRow();
                    if (row != null) {
                        RowData[] columns = row.getColumnList();
                        // Columns are matched by exact name only, so a column that exists with a
                        // different type is left unchanged.
                        List<RowData> difference = getNewRows(oldNames, columns);
                        alterTable(database, tableName, difference);
                    }
                }
            }
        }
    }

    private boolean tableExists(SQLiteDatabase database, String tableName) {
        Cursor cursor = database.rawQuery(String.format(Locale.ENGLISH, S_EXISTS_QUERY, tableName), null);
        if (cursor != null) {
            // Any row means the name appears in sqlite_master, so the table exists.
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    private List<RowData> getNewRows(List<String> oldNames, RowData[] rowsData) {
        List<RowData> difference = new ArrayList<RowData>();
        for (RowData rowData : rowsData) {
            if (!oldNames.contains(rowData.getName())) difference.add(rowData);
        }
        return difference;
    }

    private void alterTable(SQLiteDatabase database, String tableName, List<RowData> rowsData) {
        for (RowData rowData : rowsData) {
            if (rowData == null) continue;
            String name = rowData.getName();
            String type = rowData.getType();
            // Issues one ALTER TABLE per missing column, using the column's name and type from its
            // RowData.
            database.execSQL(String.format(Locale.ENGLISH, S_ADD_COLUMN_FORMAT, tableName, name, type), new String[]{});
        }
    }

    private List<String> getOldColumns(SQLiteDatabase database, DatabaseTable table) {
        List<String> list = new ArrayList<String>();
        String tableName = table.getName();
        Cursor cursor = database.rawQuery(String.format(Locale.ENGLISH, "pragma table_info(%s)", tableName), null);
        while (cursor.moveToNext()) list.add(cursor.getString(cursor.getColumnIndex(PRAGMA_COLUMN_NAME)));
        cursor.close();
        return list;
    }
}
