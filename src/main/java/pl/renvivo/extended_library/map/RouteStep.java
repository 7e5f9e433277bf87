/*
 * Database row for one step of a route. It declares column descriptors for sort order, parent id,
 * text distance and duration, instructions, encoded polyline and start coordinates. The JSON
 * constructor fills it from one directions-API step. RouteStepTable sets parent_id and sort when
 * it saves.
 */
package pl.renvivo.extended_library.map;

import org.json.JSONException;
import org.json.JSONObject;

import pl.renvivo.android.model.DatabaseColumn;
import pl.renvivo.android.model.DatabaseRow;
import pl.renvivo.android.model.RowData;

public class RouteStep extends DatabaseRow{

	public static RowData sort = new RowData("sort",DatabaseColumn.COLUMN_TYPE_INTEGER);
	public static RowData parent_id = new RowData("parent_id");
	public static RowData distance = new RowData("distance");
	public static RowData duration = new RowData("duration");
	public static RowData instructions = new RowData("instructions");
	public static RowData polyline = new RowData("polyline");
	public static RowData latitude = new RowData("latitude",DatabaseColumn.COLUMN_TYPE_REAL);
	public static RowData longitude = new RowData("longitude",DatabaseColumn.COLUMN_TYPE_REAL);
	
	/**
	 * No-argument form used by RouteStepTable.doMakeRow when rows are loaded.
	 */
	public RouteStep(){}

	@Override
	public RowData[] getColumnList() {
		return new RowData[]{sort,parent_id,distance,duration,instructions,polyline,latitude,longitude};
	}

	/**
	 * Reads the text distance and duration, html_instructions, the encoded polyline points and the
	 * start lat/lng. At the first missing key the error is printed, and the values after it stay
	 * unset.
	 */
	public RouteStep(JSONObject step){
		try {
			setValue("distance", step.getJSONObject("distance").getString("text"));
			setValue("duration", step.getJSONObject("duration").getString("text"));
			setValue("instructions", step.getString("html_instructions"));
			setValue("polyline", step.getJSONObject("polyline").getString("points"));
			setValue("latitude", step.getJSONObject("start_location").getDouble("lat"));
			setValue("longitude", step.getJSONObject("start_location").getDouble("lng"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public RouteStepTable getTable() {
		return RouteStepTable.getInstance();
	}
	
}
