package com.ralnoro.iquery.strategies.sas.oma.olap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.step.CompoundStep;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberFilter;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.olap.AllLevel;
import com.ralnoro.iquery.strategies.sas.oma.olap.step.DataBasedFilter;
import com.ralnoro.iquery.strategies.sas.oma.olap.step.MemberFilter;
import com.ralnoro.iquery.strategies.sas.oma.olap.step.StepManager;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.Preconditions;
import com.ralnoro.iquery.util.impl.OLAPServerUtilities;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds MDX text fragments for the data items, filters and steps of a business query against an
 * OLAP cube.
 */
@Deprecated
public class MDXGeneration extends AbstractCodeGenerator {

	private DataSelection			model;

	/**
	 * Data items kept in the query but hidden from the output. They are checked by isHiddenItem.
	 */
	List	hiddenResults		= new ArrayList<DataItem>();
	/**
	 * Collects fraction-of-total data items while fragments are built. It is shared across calls
	 * through buildAsClauseForOrphanedFilter.
	 */
	List			        totalPercentTemp	  = new ArrayList<DataItem>();
	/**
	 * When null, getHierarchyExpression fetches metadata for each hierarchy's dimension.
	 */
	private MetadataInterface metaI = null;
	
	//Uses MetadataInterface to construct expressions
	private static String buildCoreExpressionWithMetaI(DataItem dataItem, MetadataInterface metaI, List totalPercentTemp) {
    
		StringBuffer coreExpression = new StringBuffer();

		ExpressionInterface expression = dataItem.getExpression();

		if (expression instanceof Dimension) {
			
			String dimension = getDimensionExpression((Dimension)expression);

			coreExpression.append(dimension);

		} else if (expression instanceof Hierarchy) {
			
			String startingLevel = getStartingLevel(dataItem);
			
			String hierarchy = getHierarchyExpression((Hierarchy)expression, metaI, startingLevel);
			coreExpression.append(hierarchy);

		} else if (expression instanceof com.ralnoro.iquery.metadata.physical.Level) {

			String level = getLevelExpression((com.ralnoro.iquery.metadata.physical.Level)expression);

			coreExpression.append(level);

		} else if (expression instanceof Measure) {
			
			String measure = getMeasureExpression((Measure)expression);
			
			coreExpression.append(measure);

		} else if (expression instanceof FractionOfTotalExpression) {
			
			totalPercentTemp.add(dataItem);
			
			//add a token for temp, will resolve to proper MDX later
			coreExpression.append("##Fraction##Total");

		} else if (expression instanceof ResourceAwareStringExpression) {
			
		    ResourceAwareStringExpression resourceExp = (ResourceAwareStringExpression)expression;
		    try
		    {
		        // Insertion order is kept, so resources map to MDX in the order the expression
		        // lists them.
		        Map resourceToMDXMap = new LinkedHashMap();

		        List<BusinessModelResource> resources = resourceExp.getResources(BusinessModelResource.class, 65535);
		        for (BusinessModelResource bmaResource : resources) {

		            if (bmaResource instanceof DataItem) {
		                DataItem di = (DataItem)bmaResource;
		                // Nested data items are expanded recursively and share the same
		                // totalPercentTemp list, so their fraction-of-total items are queued too.
		                resourceToMDXMap.put(di, buildCoreExpressionWithMetaI(di, metaI, totalPercentTemp));									
		            }
		            else if (bmaResource instanceof Dimension) {
		                Dimension physDimension = (Dimension) bmaResource;
		                String dimName = BusinessQueryOLAPUtil.getPhysDimensionName(physDimension);
		                resourceToMDXMap.put(physDimension, dimName );
		            }
		            else if (bmaResource instanceof Hierarchy) {
		                Hierarchy physHierarchy = (Hierarchy) bmaResource;
		                String hierName = BusinessQueryOLAPUtil.getPhysHierarchyName(physHierarchy);
		                resourceToMDXMap.put(physHierarchy, hierName );
		            }
		            else if (bmaResource instanceof com.ralnoro.iquery.metadata.physical.Level) {
		                com.ralnoro.iquery.metadata.physical.Level physLevel = (com.ralnoro.iquery.metadata.physical.Level) bmaResource;
		                String levelName = BusinessQueryOLAPUtil.getPhysLevelName(physLevel);
		                resourceToMDXMap.put(physLevel, levelName );
		            }
		            else {
		                if (bmaResource instanceof Measure) {
		                    Measure physMeasure = (Measure) bmaResource;
		                    String measureName = BusinessQueryOLAPUtil.getPhysMeasureName(physMeasure);
		                    resourceToMDXMap.put(physMeasure, measureName );
		                }
		            }
		        }

		        String resourceMDX = resourceExp.getText(resourceToMDXMap);

		        StringBuffer MDXWithParen = new StringBuffer();
		        // The substituted text is parenthesised so it stays one operand wherever it is
		        // embedded. For example, a + b becomes ( a + b ).
		        MDXWithParen.append("( " + resourceMDX + " )");
		        coreExpression.append(MDXWithParen);
		    }
		    catch (MetadataException me)
		    {
		        //A metadata error occurred. At this stage is not good, so 
		        // exit generation.
		        return null;
		    }

		}

		// see if contains single quote, and escape it in MDX
		String checkLab = coreExpression.toString();
		// Every single quote in the whole fragment is doubled, which is how MDX escapes a quote
		// inside a quoted name. For example, Men's Wear becomes Men''s Wear. This also runs over
		// text that the recursive call on nested data items has already returned.
		int quotePosition = checkLab.indexOf("'");
		if (quotePosition > -1) { // found single quote in name - escape it in MDX
			return (checkLab.replaceAll("'", "''")); 
		}
		return coreExpression.toString();
	}

	/**
	 * A dimension is expanded through its default hierarchy to the members of its first non-All
	 * level. Any metadata failure is logged and returns null.
	 */
	private static String getDimensionExpression(Dimension dimension) {
		
		StringBuffer buildExpression = new StringBuffer();
		String defaultHierarchyName = null;
    	List<Hierarchy> hierarchies;
    	
    	// get default hierarchy
    	try {
	      	defaultHierarchyName = dimension.getDefaultHierarchy();
    	} catch (MetadataException e) {
            if (_logger.isEnabled(Level.ERROR)) {
            	_logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationDefaultHierException.txt"),
            		e); //$NON-NLS-1$
            }
    		return null;
    	}

    	try {
	    	hierarchies = dimension.getHierarchies();
    	} catch (MetadataException e) {
            if (_logger.isEnabled(Level.ERROR)) {
            	_logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationHierException.txt"),
            		e); //$NON-NLS-1$
            }
    		return null;
    	}

    	// iterate over hierarchies and find default
    	Iterator<Hierarchy> iterator = hierarchies.iterator();
    	Hierarchy hierarchy = null;    	
    	while (iterator.hasNext()) {

			hierarchy = iterator.next();
    		
    		String uniqueName = null;
			try {
				uniqueName = hierarchy.getHierarchyUniqueName();
			} catch (MetadataException e) {
	            if (_logger.isEnabled(Level.ERROR)) {
	            	_logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationUniqueHierException.txt"),
	            		e); //$NON-NLS-1$
	            }
	    		return null;
			}
    		
			// found default, break and use this hierarchy
    		if (defaultHierarchyName == null || defaultHierarchyName.equalsIgnoreCase(uniqueName))
    			break;
    	}
    	
    	List<com.ralnoro.iquery.metadata.physical.Level> levels = null;
		try {
			levels = hierarchy.getLevels();
		} catch (MetadataException e) {
            if (_logger.isEnabled(Level.ERROR)) {
            	_logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationHierLevelException.txt"),
            		e); //$NON-NLS-1$
            }
    		return null;		
		}
		
		// first level is default
    	com.ralnoro.iquery.metadata.physical.Level topLevel = (com.ralnoro.iquery.metadata.physical.Level) levels.get(0);
    	
    	// check if it is an All level
    	if (topLevel instanceof AllLevel)
    		topLevel = levels.get(1);

    	// verify level is not "All"
    	String levelName = null;
		try {
			levelName = topLevel.getLevelName();
		} catch (MetadataException e) {
            if (_logger.isEnabled(Level.ERROR)) {
            	_logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationHierLevelNameException.txt"),
            		e); //$NON-NLS-1$
            }
    		return null;		
		}
    	// A level whose name starts with "All" is treated as an all level too, but only when
    	// another level follows it.
    	if (levelName.startsWith("All") && levels.size() > 1)
    		topLevel = levels.get(1); // use level after All
    	
    	String levelUniqueName = null;
		try {
			levelUniqueName = topLevel.getUniqueName();
		} catch (MetadataException e) {
            if (_logger.isEnabled(Level.ERROR)) {
            	_logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationHierUniqLevelNameException.txt"),
            		e); //$NON-NLS-1$
            }
    		return null;		
		}
    	
		// Result is "<level unique name>.MEMBERS", the full member set of the chosen level.
		buildExpression.append(levelUniqueName);
		buildExpression.append("."); //$NON-NLS-1$
		buildExpression.append("MEMBERS"); //$NON-NLS-1$

		return buildExpression.toString();
	}
	
	/**
	 * A hierarchy expands to the members of its starting level, or of its first non-All level when
	 * none is given. Failures return a possibly empty string, never null.
	 */
	private static String getHierarchyExpression(
			Hierarchy hierarchy, 
			MetadataInterface metaI, String startingLevelName) {
		
		StringBuffer hierExpression = new StringBuffer();
				
        Preconditions.ensureNonNull(hierarchy, "hierarchy"); //$NON-NLS-1$
        
		try {
			// This marker name means "use the default member's level" rather than a named level. A
			// hierarchy named [Time] yields [Time].DefaultMember.Level.Members. No level lookup or
			// MetadataInterface is used on this path.
			if (startingLevelName != null && startingLevelName.equals("SAS_BIQ_DefaultMemberLevelName"))
			{
				// if default member string is used on hierarchy, we just need
				// the members of the default member's level
				hierExpression.append(hierarchy.getUniqueName()).append(".DefaultMember.Level.Members");
			}
			else
			{
			String levelNameToUse = startingLevelName;
			com.ralnoro.iquery.metadata.physical.Level levelToUse = null;
			
        	List<com.ralnoro.iquery.metadata.physical.Level> levels= null;
        	
			levels = hierarchy.getLevels();
			if (levels == null || levels.size() == 0) {
	            if (_logger.isEnabled(Level.ERROR))
	            {
	                // log error since error condition exists!!
	                _logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationLevelNameException.txt")); //$NON-NLS-1$
	            }   		
	        		return hierExpression.toString();
			}
			
	        // A given starting level must match a level name, case-insensitively. An unknown name
	        // logs an error and yields an empty fragment rather than null.
	        if (levelNameToUse != null)
	        {
	        	// get matching level object
	        	Iterator<com.ralnoro.iquery.metadata.physical.Level> it = levels.iterator();
	        	while (it.hasNext()) {
					com.ralnoro.iquery.metadata.physical.Level possibleLevel = it.next();
					if (levelNameToUse.equalsIgnoreCase(possibleLevel.getLevelName())) {
						levelToUse = possibleLevel;
						break; // found a match
					}
				}
	        	
	        	// check for level that wasn't found, maybe bad level name
	        	if (levelToUse == null) {
	                if (_logger.isEnabled(Level.ERROR))
	                {
	                    // log error since error condition exists!!
	                    _logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationLevelNameException.txt")); //$NON-NLS-1$
	                }   		
	        		return hierExpression.toString();
	        	}
	        }
	        else
	        {
	        	// Without a starting level, the top level is used, skipping an All level, as in
	        	// getDimensionExpression.
	        	levelToUse = levels.get(0); // first level is default
	        	
	        	// check if it is an All level
	        	if (levelToUse instanceof AllLevel)
	        		levelToUse = levels.get(1);

	        	levelNameToUse = levelToUse.getLevelName();
	        }
	        
	        Dimension dimension = hierarchy.getOwningDimension();

	        // get MetadataInterface for hierarchy in order to get uniquename
	        // if it is passed in, use it
	        if (metaI == null)
	        {
	        	OLAPServerUtilities olapServerUtil = OLAPServerUtilities.getInstance();
	    		olapServerUtil.setOlapMetadata(dimension);
	    		metaI = olapServerUtil.getOlapMetadata();
	        }
	                
	        Filter _filter = new Filter();
	        _filter.setCubeName(hierarchy.getCubeName());
	        _filter.setUniqueHierarchyName(hierarchy.getHierarchyUniqueName());
	        _filter.setLevelName(levelNameToUse);
	        
	        // The level unique name reported by the OLAP server wins. The metadata level's own
	        // unique name is used only when the server returns no level or a null name. If both
	        // are null, an empty fragment is returned.
	        LevelInterface[] _levelI = metaI.getLevels(_filter);
	        
	        String uniqueLevelName= null;
            if (_levelI.length != 0) 
            	uniqueLevelName = _levelI[0].getUniqueName();

            if (uniqueLevelName == null) 
	        {
	        	if (levelToUse!= null)
                    uniqueLevelName = levelToUse.getUniqueName();
                
                if (uniqueLevelName == null) {

	                if (_logger.isEnabled(Level.ERROR))
	                {
	                    // log error since error condition exists!!
	                    _logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationHierUniqueNameException.txt")); //$NON-NLS-1$
	                }	        	
	        		return hierExpression.toString();
	        	}
	        }
            
            // An empty unique name adds nothing, so callers can receive an empty fragment.
            if (uniqueLevelName != null && !uniqueLevelName.equals("")) {
            	hierExpression.append(uniqueLevelName).append(".MEMBERS");
            }
			}
		} catch (MetadataException e) {
            if (_logger.isEnabled(Level.ERROR))
            {
                // log error since error condition exists!!
                _logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationLevelNameException.txt"), e); //$NON-NLS-1$
            }
		} catch (OLAPException e) {
            if (_logger.isEnabled(Level.ERROR))
            {
                // log error since error condition exists!!
                _logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationLevelNameException.txt"), e); //$NON-NLS-1$
            }
		}
        
        return hierExpression.toString();
	}

    /**
     * Builds the MDX for a filter whose data item is not in the result layout. Step types other
     * than the three handled leave the core expression unchanged.
     */
    private String buildAsClauseForOrphanedFilter(FilterItem filter, DataItem filterDataItem) throws Exception {
        StringBuffer asClause = new StringBuffer();
        String coreExpression = buildCoreExpressionWithMetaI(filterDataItem, metaI, totalPercentTemp);

        String MDXExpression = coreExpression;
        
        ExpressionInterface filterExpression = filter.getExpression();
    
        StepInterface step = generateSteps(filterExpression);

        if (step instanceof DataItemMemberFilter) {
        	MDXExpression = MemberFilter.getMDXExpression(model, coreExpression, (DataItemMemberFilter)step);

			Object[] msgArgs = new Object[]
					{
					MDXExpression
					};
			if (_logger.isDebugEnabled())
			{
				_logger.debug(
						IQDataServicesResourceBundle.getMessageString(
								"MDXGenerationMember.fmt.txt", msgArgs)); //$NON-NLS-1$
			}	

		} else if (step instanceof DataItemDataBasedFilter) {
			StringBuffer filterExp = new StringBuffer();
	
        	// The FILTER call and both braces are opened here and closed by the ") }" appended
        	// after DataBasedFilter builds its part. Those two pieces must stay paired.
        	filterExp.append(" { FILTER({");
	    	filterExp.append(coreExpression);
	    	filterExp.append("}, ");

	    	StringBuffer tmpMDXExpression = new StringBuffer(); 
			tmpMDXExpression.append( DataBasedFilter.getMDXExpression(model, filterExp.toString(), (DataItemDataBasedFilter)step));			
			tmpMDXExpression.append(") }");    	

			MDXExpression = tmpMDXExpression.toString();				

			Object[] msgArgs = new Object[]
					{
					MDXExpression
					};
			if (_logger.isDebugEnabled())
			{
				_logger.debug(
						IQDataServicesResourceBundle.getMessageString(
								"MDXGenerationDataBased.fmt.txt", msgArgs)); //$NON-NLS-1$
			}				
			
		} else if (step instanceof CompoundStep) {
			StepManager manager = new StepManager((CompoundStep)step);

			Object[] msgArgs = new Object[]
					{
					MDXExpression
					};
			if (_logger.isDebugEnabled())
			{
				_logger.debug(
						IQDataServicesResourceBundle.getMessageString(
								"MDXGenerationCore.fmt.txt", msgArgs)); //$NON-NLS-1$
			}

			MDXExpression = manager.generateMDX(model, coreExpression);						
			
			msgArgs = new Object[]
					{
					MDXExpression
					};
			if (_logger.isDebugEnabled())
			{
				_logger.debug(
						IQDataServicesResourceBundle.getMessageString(
								"MDXGenerationCompound.fmt.txt", msgArgs)); //$NON-NLS-1$
			}

		}

        asClause.append(MDXExpression);

		return asClause.toString();
	}

    /**
     * Lists the filter's data items, resolved to base items, that are absent from the result
     * items. References are stripped on both sides so any use of the same base item counts as
     * present.
     */
    private List getOrphanedFilterDataItems(List resultItems,
            FilterItem filter) {
        
        List orphanedFilterDataItems = null;
        
        List filterDataItems = filter.getDataItems(0);
        
        Iterator filterIterator = filterDataItems.iterator();
        Iterator resultIterator = resultItems.iterator();
        
        //Don't want to work with DataItemReferences, no need for the part of the
        //expression in the layout to be known, should be able to add filter contents
        //if the base data item is in the layout, regardless of the part of the expression
        //from which the reference came.
        List checkResults = new ArrayList();
        while (resultIterator.hasNext())
        {
            DataItem resultItem = (DataItem) resultIterator.next();

            DataItem resultDataItem = resultItem;
            if (resultDataItem instanceof DataItemReference) {
                DataItemReference resultDataItemRef = (DataItemReference)resultDataItem;
                resultDataItem = resultDataItemRef.getBaseDataItem();
            }
            checkResults.add(resultDataItem);
        }

        while (filterIterator.hasNext())
        {
            Object obj = filterIterator.next();
            DataItem filterItem = null;
            
            if (obj instanceof DataItemReference) {
                DataItemReference filterItemRef = (DataItemReference)obj;
                filterItem = filterItemRef.getBaseDataItem();
            }
            else if (obj instanceof DataItem) {
                filterItem = (DataItem)obj;
            }
                
            if (filterItem != null)
            {
                // Matching uses contains (equals), and orphans are not added back to checkResults.
                // A base item that appears twice in the filter is therefore returned twice.
                boolean isFilterInResultItemList = checkResults.contains(filterItem);
            
                if (!isFilterInResultItemList)
                {
                    if (orphanedFilterDataItems == null)
                    {
                        orphanedFilterDataItems = new ArrayList();
                    }
                    orphanedFilterDataItems.add(filterItem);
                }            
            }
        }
        // Null rather than an empty list when every filter item is in the results. Entries that
        // are neither DataItem nor DataItemReference are ignored.
        return orphanedFilterDataItems;
    }
    
    private List getOrphanedStepDataItems(List resultItems,
            List dataItemsFound) {
        
        List orphanedStepDataItems = null;
        
        Iterator dataItemIterator = dataItemsFound.iterator();
        Iterator resultIterator = resultItems.iterator();
        
        //Don't want to work with DataItemReferences, no need for the part of the
        //expression in the layout to be known, should be able to add filter contents
        //if the base data item is in the layout, regardless of the part of the expression
        //from which the reference came.
        List checkResults = new ArrayList();
        
        while (resultIterator.hasNext())
        {
            DataItem resultItem = (DataItem) resultIterator.next();

            DataItem resultDataItem = resultItem;
            // Reference chains are followed to the end here. The filter variant resolves only one
            // level.
            while (resultDataItem instanceof DataItemReference) {
                resultDataItem = ((DataItemReference)resultDataItem).getBaseDataItem();
            }
            checkResults.add(resultDataItem);
        }

        while (dataItemIterator.hasNext()) {
        	DataItem daItem = (DataItem)dataItemIterator.next();
            while (daItem instanceof DataItemReference) {
                daItem = ((DataItemReference)daItem).getBaseDataItem();
            }

			boolean isDataItemInResultItemList = checkResults.contains(daItem);

			if (!isDataItemInResultItemList) {
				if (orphanedStepDataItems == null) {
					orphanedStepDataItems = new ArrayList();
				}
				orphanedStepDataItems.add(daItem);
				// Adding each orphan to checkResults reports a base item once even when several
				// references point to it.
				checkResults.add(daItem);
			}
        }
        // Null when nothing is orphaned.
        return orphanedStepDataItems;
    }    

    private DataItem getOrphanedFilterDataItem(List resultItems,
            FilterItem filter) {
        
        DataItem orphanedFilterDataItem = null;
        
        List filterDataItems = filter.getDataItems(0);
        
        // Only the first filter data item is checked, and the filter must have at least one.
        // Matching uses identity (==) after resolving reference chains. Null is returned when that
        // item is already in the results.
        DataItem filterDataItem = (DataItem)filterDataItems.get(0);
        
        // resolve references down to the base data item
        while (filterDataItem instanceof DataItemReference)
            filterDataItem = ((DataItemReference)filterDataItem).getBaseDataItem();
        
        boolean foundMatchingDataItem = false;
        
        Iterator resultIterator = resultItems.iterator();
        while (resultIterator.hasNext() && !foundMatchingDataItem)
        {
            DataItem resultItem = (DataItem) resultIterator.next();

            DataItem resultDataItem = resultItem;
            while (resultDataItem instanceof DataItemReference) {
                resultDataItem = ((DataItemReference)resultDataItem).getBaseDataItem();
            }
            if (resultDataItem == filterDataItem)
            {
                foundMatchingDataItem = true;
            }
        }
        
        if (!foundMatchingDataItem)
        {
            orphanedFilterDataItem = filterDataItem;
        }
        
        return orphanedFilterDataItem;
    }

    private static String getLevelExpression(com.ralnoro.iquery.metadata.physical.Level level) {
		
		StringBuffer buildExpression = new StringBuffer();

		String levelUniqueName = null;
		
		try {
			levelUniqueName = level.getLevelUniqueName();
		} catch (MetadataException e) {
            if (_logger.isEnabled(Level.ERROR))
            {
                // log error since error condition exists!!
                // return null
                _logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationLevelNameException.txt"), e); //$NON-NLS-1$
            }
			// Null here propagates as a failed fragment.
			return null;
		}
		
		buildExpression.append(levelUniqueName);
		buildExpression.append(".MEMBERS");
		
		return buildExpression.toString();
	}
	
    private static String getMeasureExpression(Measure measure) {
    	
    	StringBuffer buildExpression = new StringBuffer();

		String measureName = null;
		
		try {
			measureName = measure.getUniqueName();
		} catch (MetadataException e) {
            if (_logger.isEnabled(Level.ERROR))
            {
                // log error since error condition exists!!
                // return null
                _logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationMeasureLevelNameException.txt"), e); //$NON-NLS-1$
            }
			return null;
		}
		
		buildExpression.append(measureName);
				
		return buildExpression.toString();
	}
    
    /**
     * Null means the data item has no usable starting level. getHierarchyExpression then falls
     * back to the top non-All level.
     */
    private static String getStartingLevel(DataItem dataItem) {

    	String startingLevel = null;

    	try
    	{
    		startingLevel = dataItem.getStartingLevelName();
    	}
    	catch (MetadataException e)
    	{
    		// When this happens it means that an existing data item  
    		// contains no valid starting level and is most likely invalid itself.
    		// doesn't really make sense to interrupt MDX processing but it would help 
    		// if this situation got reported and logged somewhere
    		_logger.warn("A MetadataException was thrown while getting the starting level.", e); //$NON-NLS-1$
    	}
    	
    	return startingLevel;
    }

    private static final Logger	    _logger		        = LogManager.getLogger(MDXGeneration.class);
	
    private boolean isHiddenItem(DataItem item) {
        boolean isHidden = false;

        if (hiddenResults.contains(item)) {
            isHidden = true;

        }

        Iterator it = hiddenResults.iterator();
        while (!isHidden && it.hasNext()) {

            DataItem hiddenItem = (DataItem) it.next();

            // A hidden reference hides its base items along the whole chain, compared by identity.
            // The argument itself is not resolved, so a reference to a hidden base item is hidden
            // only if it is itself in the list.
            while (!isHidden && hiddenItem instanceof DataItemReference) {
                DataItem tmpItem = ((DataItemReference) hiddenItem)
                        .getBaseDataItem();
                isHidden = tmpItem == item;
                hiddenItem = tmpItem;
            }
        }
        return isHidden;
    }
		
}
