package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.business.DataSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Automatically calculates joins
 *
 */
public class JoinAutoJoiner {
	public static final int JOIN_STARTLEVEL = 0;
	public static final int JOIN_STARTCOST = 0;
	/**
	 * -1 marks that no path cost has been found yet.
	 */
	public static final int JOIN_INITIAL_COST_FOUND = -1;
	/**
	 * Replaces a join cost of 0 during search, so 0 never counts as cheapest.
	 */
	public static final int JOIN_DEFAULT_COST = 30;
	protected List toLookForJoinNodes;
	protected JoinFeeder joinFeeder;

	public JoinAutoJoiner() {
		super();
		toLookForJoinNodes = new ArrayList();
		joinFeeder = null;
		joinFeeder = new JoinFeeder();
	}

	protected void assignToBeLookedForJoinNodes(List dataSources) {
		JoinNodeTree joinNode = null;
		Iterator it = dataSources.listIterator();
		while (it.hasNext()) {
			DataSource ds = (DataSource)it.next();
			joinNode = new JoinNodeTree(ds, joinFeeder);
			toLookForJoinNodes.add(joinNode);
		}
	}

   /** Calculate the join paths for a model
	 * @param joinList Joins defined for this model, as a Map of Maps, keyed first on one data source, and then on the other
	 * @param joinGroups Calculated join Groups, as a List of Lists
     * @return List A list of join paths needed to link the Join Groups, or an empty list if some group cannot be linked
     */
	public List findPathsForAllGroups(Map joinList, List joinGroups) {

		// joinGroups must hold at least one group, or get(0) throws.
		List result = new ArrayList();
		List tmpGroup = null;
		List ret = null;
		joinFeeder.setJoinMap(joinList);
		int numOfGroups = joinGroups.size();

		// initialize first group
		List firstGroup = (List)joinGroups.get(0);
		// This aliases the caller's first group, so merged data sources are added to that list
		// itself.
		List compareGroup = firstGroup;

		// must find a path to everything in this group, compareGroup, before finishing
		for ( int i = 1; i < numOfGroups; i++ ) {
			// Is there already path connecting this group with a existing group?
			tmpGroup = (List)joinGroups.get(i);
			boolean isExisted = false;
			Iterator j = tmpGroup.iterator();
			while (j.hasNext()) {
				DataSource ds = (DataSource)j.next();
				if (compareGroup.contains(ds)) {
					isExisted = true;
					break;
				}
			}
			// Overlapping groups are merged; otherwise we must search a join
			if (isExisted) {
				j = tmpGroup.iterator();
				while (j.hasNext()) {
					DataSource ds = (DataSource)j.next();
					if (!compareGroup.contains(ds)) {
						compareGroup.add(ds);
					}
				}
			} else {
				// The start sources let the feeder skip joins back into the group being linked.
				joinFeeder.setStartLookforDataSources(tmpGroup);
				toLookForJoinNodes.clear();
				assignToBeLookedForJoinNodes(tmpGroup);
				ret = search(compareGroup);

				// If there is no path found, we must break and
				// return an empty list, since it is disjoint
				if (ret.size() == 0){
					// One unlinkable group makes the whole result empty, discarding paths already
					// found.
					result.clear();
					break;
				}
				result.add(ret);

				// Path data sources join the compared set so later groups can link through them.
				compareGroup.addAll(tmpGroup);
				// Assume this joined group is now a valid group
				Iterator ri = ret.iterator();
				while (ri.hasNext()) {
					DataSource ds = (DataSource) ri.next();
					if (!compareGroup.contains(ds)) {
						compareGroup.add(ds);
					} // if not already in the group.
				} // while (ri.hasNext())
			} // if (isExisted)
		} // for ( int i = 1; i < numOfGroups; i++ )

		return result;
	} // findPathsForAllGroups

	/**
	 * Searches level by level for the cheapest join path from the nodes being
	 * looked for to a data source of leftGroup.
	 * 
	 * @param leftGroup the data sources to reach
	 * @return the cheapest join path found, or an empty list if there is none
	 */
	protected List search(List leftGroup ) {
		// Levels start at 2. Only a strictly cheaper match replaces the path, so ties keep the
		// first found. Example: matches costing 0 and 25 become 30 and 25, so the 25 path wins.
		List result = new ArrayList();
		int bestCost = JOIN_INITIAL_COST_FOUND;	
		int defaultJoinCost = JOIN_DEFAULT_COST;	
		int initialCost = JOIN_STARTCOST;
		List tmpToLookFors = new ArrayList();
		int startLevel = 2;
		List joinPath = new ArrayList();
		
		// Setup the starting toLookForJoinNodes list.  
		// If false is returned, that means we're done
		// because there wasn't any join paths from the data sources.
		
		if (setUpStartingLookForNodes(startLevel, bestCost)) {
			do {
				tmpToLookFors.clear();
				extractAllToLookForDataSources(startLevel, tmpToLookFors);
				Iterator i = leftGroup.iterator();
				while(i.hasNext()) {
					DataSource leftDS = (DataSource)i.next();
					Iterator j = tmpToLookFors.iterator();
					while(j.hasNext()) {
						JoinInfo curNode = (JoinInfo)j.next();
						if (leftDS.equals(curNode.getDataSource())) {
							int curCost = curNode.getCost();
							if (0 == curCost) {
								curCost = defaultJoinCost;
							} // If its zero, we replace with default
							if ((curCost < bestCost) || (bestCost == JOIN_INITIAL_COST_FOUND)){
								joinPath.clear();
								joinPath.addAll(curNode.getJoinPath());
								// The returned path ends with the matching leftGroup data source.
								joinPath.add(leftDS);
								bestCost = curCost;
							} 
						} // dataSource=join match, keep the cheapest path
					}
				}
				startLevel++;
			} while ((setUpStartingLookForNodes(startLevel, bestCost)));
		} // if ( setupStartingLookfornNodes .. 
		result.addAll(joinPath);
		return result;
	}

	/**
	 * Initialize the To Lookfors list with all the nodes
	 * 
	 * @param startLevel
	 * @param bestCost
	 * @return true if any node still has work to do
	 */
	protected boolean setUpStartingLookForNodes(int startLevel, int bestCost) {
		int initialCost = JOIN_STARTCOST;
		int initialLevel = JOIN_STARTLEVEL;
		JoinNodeTree tmpNode = null;

		boolean wehaveWork = false;

		Iterator j = null;

		int i = 0;
		// Every tree is reset to cost 0 and level 0 before each level's setup.
		for (j = toLookForJoinNodes.listIterator(); j.hasNext();) {
			tmpNode = (JoinNodeTree) j.next();
			tmpNode.setMyCost(initialCost);
			tmpNode.setMyLevel(initialLevel);
			if (tmpNode.setup(startLevel, bestCost) ) {
				wehaveWork = true;
			}
		}

		return wehaveWork;
	} // setupStartingLookForNodes 

	protected void extractAllToLookForDataSources(int level, List result) {
		JoinNodeTree tmpNode = null;

		Iterator i = toLookForJoinNodes.iterator();
		while (i.hasNext()) {
			tmpNode = (JoinNodeTree) i.next();
			tmpNode.returnAllDataSources(level, result);
		}
	}


}
