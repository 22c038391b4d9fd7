package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.business.DataSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A tree of data sources reachable by joins from a root, grown by repeated setup calls. Each node
 * holds its depth, the summed join cost from the root, and the ancestors on its path.
 */
public class JoinNodeTree
{
  protected List   childrenJoinNodes   = new ArrayList();
  protected DataSource	myDataSource = null;
	
	protected List  childrenDataSources = null;
	
	protected List		 joinPath				 = new ArrayList();
	protected JoinFeeder joinFeeder = null;
	
	protected int myLevel = 0;				// The level I'm at
	protected int myCost  = 0;        // The sum of the join costs along my join path
	
	protected boolean childrenSetup = false;
	
	public JoinNodeTree(DataSource myDataSource,JoinFeeder joinFeeder)
	{
		this.myDataSource = myDataSource;
		this.joinFeeder   = joinFeeder;
	}
	
	protected boolean setup(int levelNum,int thresholdCost)
	{
		boolean returnValue = false;
		
		// Only continue if we're not at the maximum level
		if(myLevel<levelNum)
		{
			// Find all children DataSources
			childrenDataSources = joinFeeder.findJoinObjectsLookfor ( myDataSource ); 

			// Remove dataSources in our JoinPath to prevent loops
			_removeDataSourcesInMyJoinPath();
			
			returnValue = _setupChildren(levelNum,thresholdCost);
			
		}
		
		return returnValue;
	}
	
	protected void _removeDataSourcesInMyJoinPath()
	{
		for(ListIterator listIterator = this.childrenDataSources.listIterator();listIterator.hasNext();)
		{
			JoinInfo eachJoinInfo = (JoinInfo) listIterator.next();
			// childrenDataSources holds JoinInfo entries. Any whose source is an ancestor is
			// dropped, so a path never loops back; joinPath holds ancestors only, not this node's
			// own source.
			if(joinPath.contains(eachJoinInfo.getDataSource()))
				listIterator.remove();
		}
	}
	
	protected boolean _setupChildren(int levelNum,int thresholdCost)
	{
		boolean returnValue = false;
		
		// May or may not have children, but we'll try
		// to find them.
		if(!childrenSetup)
		{
			for(Iterator iterator = childrenDataSources.iterator();iterator.hasNext();)
			{
				// Loop through the children
				JoinInfo eachJoinInfo = (JoinInfo) iterator.next();
	
				// With myCost 60 and a join cost of 50 the total is 110. With a threshold of 100
				// that child is pruned because the test is strictly less than; a threshold of -1
				// disables the limit.
				int currentTotalCost  = myCost + eachJoinInfo.getCost();
	
				// Only setup node children if our threshold is not met
				// or if we have no threshold
				if(thresholdCost==-1 || currentTotalCost<thresholdCost)
				{
					returnValue = true;
		
					// We will only get here once per node.
					DataSource eachDataSource = eachJoinInfo.getDataSource();
					JoinNodeTree colNodeTree = new JoinNodeTree(eachDataSource,joinFeeder);
	
					// Each child gets its own copy, so siblings never share or extend one path
					// list.
					List newJoinPath = new ArrayList(this.joinPath);
					newJoinPath.add(this.myDataSource);	// Add Current DataSource to the JoinPath
	
					// The level must be set before setup runs, since setup compares it with
					// levelNum.
					colNodeTree.setMyLevel(this.myLevel+1);
					colNodeTree.setMyCost(currentTotalCost);
					colNodeTree.setJoinPath(newJoinPath);	 // New Join Path
	
					// If the children produced a true result, we have added something
					// to this JoinNodeTree, so we can indicate we should report true to
					// our parent.
					if(colNodeTree.setup(levelNum,thresholdCost)) returnValue = true;

					childrenJoinNodes.add(colNodeTree);
				}
			}
			// This is set even when every candidate was pruned. Later calls then only descend into
			// existing children and never revisit pruned joins, even with a looser threshold.
			childrenSetup = true;
		}
		else
		{	
			for(Iterator iterator = childrenJoinNodes.iterator();iterator.hasNext();)
			{
				JoinNodeTree childrenJoinNodeTree = (JoinNodeTree) iterator.next();
				if(childrenJoinNodeTree.setup(levelNum,thresholdCost)) returnValue = true;
			}
		}
		
		return returnValue;
	}
		
	protected List returnAllDataSources(int myDesiredLevel,List dataSourceList)
	{		
		// Only nodes at exactly the desired level are collected, with no descent past it. The
		// given list is filled and returned.
		if(myLevel==myDesiredLevel)
		{
			dataSourceList.add(new JoinInfo(myDataSource,myCost,joinPath));
		}
		else if(myLevel<myDesiredLevel)
		{
			for(Iterator iterator = childrenJoinNodes.iterator();iterator.hasNext();)
			{
				JoinNodeTree childNodeTree = (JoinNodeTree)iterator.next();
				childNodeTree.returnAllDataSources(myDesiredLevel,dataSourceList);
			}
		}

		return dataSourceList;
	}
	
	public int getMyLevel()
	{
		return myLevel;
	}

	public int getMyCost()
	{
		return myCost;
	}

	public void setMyLevel(int i)
	{
		myLevel = i;
	}

	public void setMyCost(int i)
	{
		myCost = i;
	}

	public List getJoinPath()
	{
		return joinPath;
	}

	public void setJoinPath(List list)
	{
		joinPath = list;
	}

}
