package pl.renvivo.extended_library.refresh;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.renvivo.android.model.DatabaseColumn;
import pl.renvivo.android.model.DatabaseRow;
import pl.renvivo.android.model.DatabaseTable;
import pl.renvivo.extended_library.json.BasicJsonReader;
import pl.renvivo.extended_library.utils.Connection;

/**
 * Table that fills itself from the JSON array its API address answers.
 */
public abstract class SelfRefreshDatabaseTable extends DatabaseTable {

	protected Context context;

	public abstract String getApiUrl(Context context);

	public void refreshDataFromAPI(Context context) throws JSONException {
		this.context = context;
		if (!Connection.isOnline(context))
			throw new JSONException("No Internet Connection");
		refreshDataForArray(BasicJsonReader.getJsonArrayFrom(getApiUrl(context)));
	}

	/**
	 * Saves each object in one transaction. A stored row with the same key is updated, so its
	 * columns the JSON lacks are kept.
	 */
	public void refreshDataForArray(JSONArray data) throws JSONException {
		ArrayList<DatabaseColumn> keys = getKeyColumns();
		String where = "";
		for (DatabaseColumn key : keys)
			where += (where.length() > 0 ? " AND \"" : "\"") + key.getName() + "\" = ?";
		HashSet<String> received = new HashSet<String>();
		DatabaseRow[] rows = new DatabaseRow[data.length()];

		for (int i = 0; i < rows.length; i++) {
			JSONObject jo = data.getJSONObject(i);
			String[] args = new String[keys.size()];
			for (int k = 0; k < args.length; k++)
				args[k] = jo.optString(keys.get(k).getName());
			DatabaseRow row = args.length > 0 ? findOne(where, args, null) : null;
			rows[i] = translateJSONToDBRow(row != null ? row : doMakeRow(), jo, this);
			received.add(Arrays.toString(args));
		}
		try {
			batchInsert(rows);
		} catch (SQLiteException e) {
			// Reported like a failed load, so callers keep what is stored and try again later.
			throw new JSONException(e.toString());
		}

		if (deleteIfNotInJSON()) {
			for (DatabaseRow row : findAll()) {
				String[] args = new String[keys.size()];
				for (int k = 0; k < args.length; k++)
					args[k] = "" + row.getValue(keys.get(k).getName());
				if (!received.contains(Arrays.toString(args)))
					row.delete();
			}
		}
	}

	/**
	 * Copies each column the object holds, as text.
	 */
	public DatabaseRow translateJSONToDBRow(DatabaseRow row, JSONObject jo, DatabaseTable table) throws JSONException {
		for (DatabaseColumn col : table.getColumns()) {
			if (jo.has(col.getName()))
				row.setValue(col.getName(), jo.getString(col.getName()));
			else if (saveUpdateTimeRowOnTableUpdate() && col.getName().equals("last_updated_time"))
				row.setValue(col.getName(), RefreshRow.calculateActualUpdateTime());
		}
		return row;
	}

	/**
	 * Whether a last_updated_time column gets the refresh time.
	 */
	protected boolean saveUpdateTimeRowOnTableUpdate() {
		return true;
	}

	/**
	 * Whether stored rows the answer no longer holds are deleted.
	 */
	protected boolean deleteIfNotInJSON() {
		return false;
	}
}
