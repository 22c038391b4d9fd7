package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.Join;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Used when auto joining, to determine if two datasources have a join defined
 *
 */
public class JoinFeeder {

	/**
	 * Maps each data source to a HashMap keyed by the data sources it joins to, with Join objects
	 * as values. Both levels are cast to HashMap.
	 */
	protected Map 
		joinMap = null;
	protected List 
		startLookforDataSources = null;
	
	public JoinFeeder() {
		super();
	}
	
	public void setJoinMap(Map joinMap) {
		this.joinMap = joinMap;
	}
	/**
	 * 
	 * @param dataSource contains data source
	 * @return join info for each data source joined to the given one,
	 *         except the data sources being looked for
	 */
	protected List findJoinObjectsLookfor(DataSource dataSource) {
 
	  	// Both joinMap and startLookforDataSources must be set before this is called. A data
	  	// source absent from the map yields an empty list.
	  	ArrayList returnJoins = new ArrayList();
	  	DataSource tempDataSource = null;
	  	if (joinMap.containsKey(dataSource)){

	  		HashMap temp1 = (HashMap) joinMap.get(dataSource);
	  		Collection joinObj = temp1.values();
	  
	  		Iterator iteratorJoinObj = joinObj.iterator();
	  		Join join = null;
	  		while (iteratorJoinObj.hasNext()) {
	  			join = (Join) iteratorJoinObj.next(); 
	  			// A join may list the given data source on either side; the other side is the
	  			// joined data source.
	  			if (join.getLeftDataSource().equals(dataSource)) {
	  				tempDataSource = join.getRightDataSource();
	  			} else {
	  				tempDataSource = join.getLeftDataSource();
	  			}
	  			JoinInfo joinInfo = null;
	  			
	  			if (! startLookforDataSources.contains(tempDataSource)) {
	  				joinInfo = new JoinInfo
	  										(tempDataSource, join.getCost());
	  				returnJoins.add(joinInfo);
	  			}
	  		}
	  	}
	  	
		return returnJoins;
	}	
 
	protected boolean joinMatch(DataSource scoutDataSource, 
                                    DataSource lookforDataSource) {
				
  	    boolean returnValue = false;
  	    // Only the scout's entry is checked, so the result depends on argument order.
  	    if (joinMap.containsKey(scoutDataSource)) {
  	    	 Map temp1 = (HashMap) joinMap.get(scoutDataSource);
  		     if (temp1.containsKey(lookforDataSource)) {
  		       returnValue = true;
  		     }
  	    }
	    
	    return returnValue;
	}
	
	public List getStartLookforDataSources() {
		return startLookforDataSources;
	}
	/**
	 * Sets the list of the data sources being looked for; joins leading to
	 * these data sources are skipped by findJoinObjectsLookfor.
	 */
	public void setStartLookforDataSources(List startLookforDataSources) {
		// The caller's list itself is stored, so later changes to that list affect the skipping.
		this.startLookforDataSources = startLookforDataSources;
	}
}
