package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.business.DataSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class contains methods used to compute the join path between
 * queried tables among the set of all relevant tables which may be joined up.
 * Among the join paths found it keeps the one with the lowest cost.
 */


public class JoinAutoJoiner {

    /**
     * JOIN_DEFAULT_COST has the same value as the local defaultCost used in search.
     */
    public static final int 
        JOIN_STARTLEVEL = 0,
        JOIN_STARTCOST = 0, 
        JOIN_INITIAL_COST_FOUND = - 1,
    	JOIN_DEFAULT_COST = 30;
    
    /**
     * Holds one JoinNodeTree per data source of the group being looked for. It is rebuilt for each
     * group that has to be searched.
     */
    protected List
    	toLookForJoinNodes = new ArrayList();
    
    protected JoinFeeder
    	joinFeeder = null;
    
    
    public JoinAutoJoiner() {
        super();
        joinFeeder = new JoinFeeder();
        
    }
  
    /**
     * Appends to toLookForJoinNodes, so callers clear it first.
     */
    protected void assignToBeLookedForJoinNodes
    	(List lookforDataSources) {
    	
    	JoinNodeTree joinNode = null;
    	Iterator iterator =   lookforDataSources.iterator();
    	while (iterator.hasNext()) {
    	   joinNode = new JoinNodeTree
    	   					((DataSource) iterator.next(), joinFeeder);
    	   toLookForJoinNodes.add(joinNode);
    	}
    	
    }
    
    /**
     * Computes, for each join group after the first one that shares no data
     * source with the data sources collected so far, the join path connecting
     * it to them. The data sources of each path are added to the collected
     * ones. Returns an empty list if some group cannot be joined.
     */
    public List findPathsForAllGroups(Map joinTableMap, List joinGroups) {
    	
    	List 	listOfFoundPaths = new ArrayList();
    	List tempPath = null;
    
    	joinFeeder.setJoinMap(joinTableMap);
    	int	   numberOfJoinGroups = joinGroups.size();
        // The first group's list is grown in place as groups are joined, so the caller's list is
        // modified. An empty joinGroups throws IndexOutOfBoundsException.
        List initialScoutDataSources	= (List) joinGroups.get(0);
    	List tempToBeLookFor = null;
    	boolean alReadyfound = false;
    	for (int 
    			index = 1; 
    			index < numberOfJoinGroups;
    		  	index ++) {
    	   tempToBeLookFor = (List) joinGroups.get(index);
    	   alReadyfound = false;
    	   Iterator iuterator = tempToBeLookFor.iterator();
		   while  (! alReadyfound && iuterator.hasNext()) {
			  // Stops at the first data source shared with the collected ones.
			  if (initialScoutDataSources.contains
			  		( iuterator.next())) {
		      	 alReadyfound = true;
		      }	
		   }
		   // A group that overlaps the collected sources needs no search; its missing data sources
		   // are simply merged in.
		   if (alReadyfound) {
		      iuterator = tempToBeLookFor.iterator();
		      while   (iuterator.hasNext()) {
		         DataSource nextbut = (DataSource) iuterator.next();
		         if  (! initialScoutDataSources.contains(nextbut)) {
		              initialScoutDataSources.add(nextbut);
		         }   
		      }
		   } else {
		       joinFeeder.setStartLookforDataSources
		       				(tempToBeLookFor);
		       // Cleared because assignToBeLookedForJoinNodes only appends.
		       toLookForJoinNodes.clear();
		       assignToBeLookedForJoinNodes(tempToBeLookFor);
		       tempPath = search(initialScoutDataSources);
		       // A single unjoinable group discards the paths already found for earlier groups.
		       if (tempPath.size() == 0) {
			       listOfFoundPaths.clear();
		           return listOfFoundPaths;
		       }
		       listOfFoundPaths.add(tempPath);
		       // No member of this group was in the collected list, so addAll adds no duplicates
		       // from earlier groups.
		       initialScoutDataSources.addAll(tempToBeLookFor);
		       iuterator = tempPath.iterator();
		       while (iuterator.hasNext()) {
	         	  DataSource scoutDataSource = (DataSource) iuterator.next();
              	  if (!initialScoutDataSources.contains(scoutDataSource)) {
	                 initialScoutDataSources.add(scoutDataSource);
                  }
               }
           }
         } 
          
         return listOfFoundPaths;
    }
      
      /**
       * Searches for the lowest cost join path. It matches each of the start
       * data sources against the data sources reachable from all to-be-looked-for
       * nodes, raising the search level until no new nodes are set up. A match
       * with a lower cost than the ones found before replaces the found path.
       * If no path is found the returned list is empty.
       */
  protected  List search(List initialScoutDataSources) {
  
    final 
      int nogood = -1;
    // nogood (-1) marks "no path found yet". lowestCostFound starts there and is also passed to
    // the node setup.
    int 
      defaultCost = 30,
      lowestCostFound = nogood;
    boolean
    	anyNewSetup = false;
    List
         allToLookForDataSources	= new ArrayList();
    List foundPath = new ArrayList();
    // The search depth starts at 2 and rises by one each pass.
    int maxlevel = 2;
    
    anyNewSetup = setUpStartingLookForNodes(maxlevel, lowestCostFound);
    
    if (! anyNewSetup) {
    	return  foundPath;
    }
    	
    DataSource scoutDataSource = null;
    DataSource lookforDataSource = null;
    do {
    	allToLookForDataSources.clear();
    	extractAllToLookForDataSources(maxlevel, allToLookForDataSources);
	
	    Iterator iterator1 = initialScoutDataSources.iterator();
	    while (iterator1.hasNext()) {
	        scoutDataSource = (DataSource) iterator1.next();
	        Iterator iterator2 = allToLookForDataSources.iterator();
	        JoinInfo		
	        	joinInfo = null;
	        int thisCost = nogood;
	        while (iterator2.hasNext()) {
	            joinInfo = (JoinInfo) iterator2.next();
	            lookforDataSource = joinInfo.getDataSource();
	            if (scoutDataSource.equals(lookforDataSource)) {
	            	thisCost = joinInfo.getCost();
	            	// A cost of 0 counts as 30. With costs 0 and 25, the 25 join wins.
	            	if (thisCost == 0) {
	            	   thisCost =defaultCost;
	            	}
	                // The comparison is strict, so on equal cost the first match found is kept.
	                if (thisCost < lowestCostFound || 
	                	lowestCostFound == nogood) {
	                	foundPath.clear();
	                	// The path is the join path followed by the scout data source as its last
	                	// element.
	                	foundPath.addAll(joinInfo.getJoinPath());
	                	foundPath.add(scoutDataSource);
	                	lowestCostFound = thisCost;
	                }   
	            }
	        }
	    }
	    // The loop ends only when no node reports a new setup at the raised level.
	    maxlevel ++;
	    //continue until no new findings
	    anyNewSetup = setUpStartingLookForNodes(maxlevel, lowestCostFound);
    } while (anyNewSetup);
      
    return foundPath;
  }
  
  protected boolean setUpStartingLookForNodes
  		(int maxlevel, int lowestCostFound) {
  	
	 int 	
	    startCost = JOIN_STARTCOST,
	    startLevel = JOIN_STARTLEVEL;
	 
	 boolean
	    returnvalue = false,
	    returnFromMethod = false;
	 	
  	 Iterator iterator1 = toLookForJoinNodes.iterator();
  	 JoinNodeTree lookforJoinNode = null;
  	 // Every node is reset to the start cost and level before setup, and all nodes are set up even
  	 // after one returns true.
  	 while (iterator1.hasNext()) {
  	 	lookforJoinNode =   (JoinNodeTree) iterator1.next();
  	 	lookforJoinNode.setMyCost(startCost);
  	 	lookforJoinNode.setMyLevel(startLevel);
    	returnFromMethod = lookforJoinNode.setup
  	 				(maxlevel, lowestCostFound);
  	    if (returnFromMethod) {
  	    	returnvalue = true;
  	    }
  	 }	 
  	 return returnvalue;
  }
  
   /**
    * Appends to the given list; search clears it before each call.
    */
   protected void extractAllToLookForDataSources
   							(int maxlevel, 
   							 List allToLookForDataSources) {
   		Iterator iterator = toLookForJoinNodes.iterator();
   		JoinNodeTree joinNode = null;
   		while (iterator.hasNext()) {
   			joinNode = (JoinNodeTree) iterator.next();
   		    joinNode.returnAllDataSources(maxlevel,allToLookForDataSources);
   		}
   }

    
	
}
