/*
 * Builds a directions web API request from start and end points, optional waypoints and a travel
 * mode. getRouteSteps fetches the JSON and turns the steps of every leg of the first route into
 * RouteStep objects. Set the points before calling it, because unset coordinates stay 0.0.
 */
package pl.renvivo.extended_library.map;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.renvivo.extended_library.json.BasicJsonReader;

public class RouteDisplay {

	double start_latitude;
	double start_longitude;
	
	double end_latitude;
	double end_longitude; 
	
	private String distance;
	private String sensor="false";
	private String language="pl";
	private String mode = "driving";
	private String way_points="";
	
	public class RouteRetrieveException extends Exception
	{
		public RouteRetrieveException(String message) {
			super(message);
		}
	}
	
	public void setStartPoint(double latitude,double longitude){
		start_latitude=latitude;
		start_longitude=longitude;
	}
	
	public void setEndPoint(double latitude,double longitude)
	{
		end_latitude=latitude;
		end_longitude=longitude;
	}
	
	/**
	 * Waypoints are joined by "%7C", the URL-encoded "|". Example: two calls give
	 * "52.1,21.0%7C52.2,21.1".
	 */
	public void addToWaypoints(double latitude,double longitude)
	{
		if(way_points.length()>0)
			way_points+="%7C";
		way_points+=latitude+","+longitude;
	}
	
	public void clearWaypoints()
	{
		way_points="";
	}
	
	public void setMode(String m) {
		mode = m;
	}

	/**
	 * Values are concatenated without URL encoding, so mode is inserted exactly as it was set.
	 */
	private String makeRequestUrl() {
	    String url = "http://maps.googleapis.com/maps/api/directions/json?"
	        + "origin=" + start_latitude + "," + start_longitude;
	    url += "&destination=" + end_latitude + "," + end_longitude;
	    url += "&sensor=" + sensor;
	    url += "&language=" + language;
	    url += "&mode=" + mode;
	    if (way_points.length() > 0) {
	    	url += "&waypoints=" + way_points;
	    }	    
	    return url;
	}
	
	public List<RouteStep> getRouteSteps() throws RouteRetrieveException {
		List<RouteStep> result = new ArrayList<RouteStep>();
	    try {
	      JSONObject json = BasicJsonReader.getJsonFrom(makeRequestUrl());

	      // This exception is thrown inside the try, so it is caught below and thrown again with
	      // the same message.
	      if (!json.optString("status").equals("OK")) {
	    	  throw new RouteRetrieveException("Could not get route directions");
	      }

	      JSONArray routeArray = json.optJSONArray("routes");
	      // Only the first route is used; any alternative routes are ignored.
	      JSONObject routes = (JSONObject) routeArray.get(0);
	      JSONArray legs = routes.getJSONArray("legs");

	      for (int il = 0; il < legs.length(); il++) {
	    	  JSONObject leg = (JSONObject) legs.get(il);
	    	  JSONArray steps = leg.getJSONArray("steps");
	    	  for (int is = 0; is < steps.length(); is++) {
	    		  result.add(new RouteStep(steps.getJSONObject(is)));
	    	  }
	      }
	    }
	    catch(Exception e)
	    {
	      e.printStackTrace();
	      throw new RouteRetrieveException("Could not get route directions");
	    }
		return result;
	}

	public String getDistance() {
		return distance;
	}	
}
