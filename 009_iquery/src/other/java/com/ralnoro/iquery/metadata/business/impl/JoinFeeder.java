package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.Join;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JoinFeeder {
	protected Map joinMap = null;
	protected List startLookforDataSources = null;
	
	public void setJoinMap(Map myMap) {
		joinMap = myMap;
	}
	
	protected List findJoinObjectsLookfor(DataSource myDS) {
		Map tmpMap = null;
		List retval = new ArrayList();
		DataSource lds = null;
		DataSourceTable ds = null;
		JoinInfo newJoinInfo = null;
		
		// setJoinMap and setStartLookforDataSources must both be called first. Inner maps must be
		// HashMaps, or the cast fails.
		if (joinMap.containsKey(myDS)) {
			tmpMap = (HashMap)joinMap.get(myDS);
			Iterator tmpIt = tmpMap.values().iterator();
			while(tmpIt.hasNext()) {
				Join f = (Join)tmpIt.next();
				
				lds = f.getLeftDataSource();
				
				// A join may list myDS on either side, so the other end is taken.
				if (lds.equals(myDS))   // join may be direct to myDs
					ds = f.getRightDataSource();
				else
					ds = f.getLeftDataSource();
				
				// Joins leading back into the start group are skipped.
				if (!startLookforDataSources.contains(ds))   // This is a join to a new DS
				{
					newJoinInfo = new JoinInfo(ds, f.getCost());
					retval.add(newJoinInfo);
				}
			} // while more joins to check
			return retval;
		} // if there is a node to check
		return retval;
	} // FindJoinObjectLookfor
	
	/**
	 * Checks whether the join map holds a join from lookFor to j.
	 * 
	 * @param lookFor
	 * @param j
	 * @return true if such a join exists
	 */
	protected boolean joinMatch(DataSource lookFor, DataSource j) {
		boolean retval = false;
		
		// Only lookFor's own inner map is checked, so the result depends on which data source the
		// map is keyed by first.
		if (joinMap.containsKey(lookFor)) {
			// target of lookFor is in joinMap, now just see if our match is there
			Map lookForMap = (HashMap)joinMap.get(lookFor);
			if (lookForMap.containsKey(j))
				retval = true;
		}
		
		return retval;		
	} // joinMatch
	
	public List getStartLookforDataSources() {
		return startLookforDataSources;
	}
	
	public void setStartLookforDataSources(List startLookforDataSources) {
		this.startLookforDataSources = startLookforDataSources;
	}
}
