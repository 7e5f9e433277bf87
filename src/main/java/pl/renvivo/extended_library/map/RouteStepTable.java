/*
 * Table "route_steps" that stores RouteStep rows grouped by a parent id, with one shared instance
 * from getInstance. Steps are saved in list order and read back sorted by that order.
 */
package pl.renvivo.extended_library.map;

import java.util.ArrayList;

import pl.renvivo.android.model.DatabaseRow;
import pl.renvivo.android.model.DatabaseTable;

public class RouteStepTable extends DatabaseTable{

	private static RouteStepTable instance;
	
	public static RouteStepTable getInstance()
	{
		// Created on the first call; after that the same instance is returned.
		if(instance == null)
			instance = new RouteStepTable();
		return instance;
	}
	
	public RouteStepTable() {}
	
	@Override
	public RouteStep doMakeRow() {
		return new RouteStep();
	}
	
	public ArrayList<RouteStep> getStepsForId(String pid)
	{
		ArrayList<RouteStep> result = new ArrayList<RouteStep>();
		
		for(DatabaseRow r:find("parent_id = ?", new String[]{pid},"sort"))
			result.add((RouteStep)r);

		return result;
	}
	
	/**
	 * Replaces all the steps for pid. Old rows are deleted first, then each step is saved with
	 * sort set to its list position (0, 1, 2…), so getStepsForId returns them in the same order.
	 */
	public void saveStepsForId(ArrayList<RouteStep> steps,String pid)
	{
		int i = 0;
		deleteForId(pid);
		
		for(RouteStep s:steps){

			s.setValue("parent_id",pid);
			s.setValue("sort",i);
			s.save();
			i++;
		}

	}
	
	private void deleteForId(String pid)
	{
		delete("parent_id = ?", new String[]{pid});
	}

	@Override
	protected String setDatabaseName() {
		return "route_steps";
	}

}
