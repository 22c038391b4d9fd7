package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataUnresolvedException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.OlapItem;
import com.ralnoro.iquery.metadata.physical.olap.AllLevel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class retrieves the most human-readable form of an OLAP Expression
 * while attempting to shy away from relying on unique names that will be
 * wrong when dealing with two dimensions with the same name.
 */
@SASScope("ALL") @SubjectToChange
public class OLAPStringExpressionUtil
{
	private static final Logger _logger =
		LogManager.getLogger(OLAPStringExpressionUtil.class);
		
	/**
	 * Markers used by getHierarchyExpression: "<<" and ">>" wrap a dotted label path, and '.'
	 * joins path parts and MDX suffixes.
	 */
	private static final char DOTTED_RESOURCE = '.';
	private static final String START_RESOURCE = "<<";
	private static final String END_RESOURCE = ">>";
	 
	/**
	 * Generates the most human-readable form of this expression, shielded from hierarchies 
	 * with unique names that may change due to differently named dimensions. 
	 *
	 * @return the OLAP-searchable form of this expression
	 * @throws MetadataException
	 */
	public static String getReadableText(ExpressionInterface expr)
		throws MetadataException
	{
		// Same as the two-argument form with no starting level name.
		String readableText = getExpressionText(expr);
		return readableText;
	}
	
	/**
	 * Generates the most human-readable form of this expression, shielded from hierarchies 
	 * with unique names that may change due to differently named dimensions. 
	 *
	 * @return the OLAP-searchable form of this expression
	 * @throws MetadataException
	 */
	public static String getReadableText(ExpressionInterface expr,String startingLevelName)
		throws MetadataException
	{
		String readableText = getExpressionText(expr,startingLevelName);
		return readableText;
	}
	/**
	 * Builds the MDX text for a dimension, hierarchy, level, measure or resource-aware
	 * string expression; a data item is first replaced by its expression.
	 * @return the MDX text, an empty string for other expression types, or null on failure
	 */

    private static String getCoreExpression(ExpressionInterface expression)
    {
    		return getCoreExpression(expression, null);
    }	
	/**
	 * A DataItem is unwrapped once to its expression. Types not handled below yield an empty
	 * string. A MetadataUnresolvedException is logged and gives null, while a MetadataException in
	 * the resource-aware branch gives null without logging.
	 */
	private static String getCoreExpression(ExpressionInterface expression,String startingLevelName)
    {
    	StringBuffer coreExpression = new StringBuffer();
    	try {
			if(expression instanceof DataItem){
				expression = ((DataItem)expression).getExpression();
			}
			if(expression instanceof Dimension){
				String dimension = getDimensionExpression((Dimension)expression);
				coreExpression.append(dimension);
	
			}
			else if(expression instanceof Hierarchy){
				// special behavior for default members being at the starting level
				String hierarchy = getHierarchyExpression((Hierarchy)expression,startingLevelName);
				coreExpression.append(hierarchy);
			}
			else if(expression instanceof Level){
				String level = getLevelExpression((Level)expression);
				coreExpression.append(level);							
			}
			else if(expression instanceof Measure ){
				String measure = getMeasureExpression((Measure)expression);
				coreExpression.append(measure);
			}
			else if(expression instanceof ResourceAwareStringExpression ){
				ResourceAwareStringExpression resourceExp = (ResourceAwareStringExpression) expression;
				try {
					StringExpressionUtil stringExpressionUtil = StringExpressionUtil.getInstance();
  
					HashMap resourceToMDXMap = new HashMap();
					List resources = resourceExp.getResources(BusinessModelResource.class, BusinessModel.SEARCH_THRU_ALL);
			        Iterator iter = resources.iterator();
			        while(iter.hasNext()) 
			    	{                                                           
			            	BusinessModelResource bmaResource = (BusinessModelResource)iter.next();             

			            	if( bmaResource instanceof DataItem) {
 
								// Dataitems have a bit of a special behavior because they can contain a specific MDX you're supposed to render
								// for that dataitem
			            		DataItem di = (DataItem) bmaResource;
			            		// A data item resource is rendered recursively with its own
			            		// starting level name, so a hierarchy-based data item becomes that
			            		// level's members. A failed render puts null into the map.
			            		resourceToMDXMap.put(di, getCoreExpression(di,di.getStartingLevelName()));
			            	} else if( bmaResource instanceof Dimension) {
			            		Dimension physDimension = (Dimension) bmaResource;
			            		// Physical resources map to StringExpressionUtil.getText, not the
			            		// readable text the helpers below use. Resources of any other type
			            		// get no map entry.
			            		String dimName = stringExpressionUtil.getText(physDimension);
			            		resourceToMDXMap.put(physDimension, dimName);
			            	} else if( bmaResource instanceof Hierarchy) {
			            		Hierarchy physHierarchy = (Hierarchy) bmaResource;
			            		String hierName = stringExpressionUtil.getText(physHierarchy);
			            		resourceToMDXMap.put(physHierarchy, hierName);	            		
			            	} else if( bmaResource instanceof Level) {
			            		Level physLevel = (Level) bmaResource;
			            		String levelName = stringExpressionUtil.getText(physLevel);
			            		resourceToMDXMap.put(physLevel, levelName);	            		
			            	} else if( bmaResource instanceof Measure) {
			            		Measure physMeasure = (Measure) bmaResource;
			            		String measureName = stringExpressionUtil.getText(physMeasure);
			            		resourceToMDXMap.put(physMeasure, measureName);	            		
			            	}
			    	} 
			        String resourceMDX = resourceExp.getText(resourceToMDXMap);

					coreExpression.append(resourceMDX);
				} catch(MetadataException me) {
					return null;
				}
              }
           
    	} catch (MetadataUnresolvedException mdue){
    		if (_logger.isEnabled(org.apache.logging.log4j.Level.ERROR))
    			_logger.error(mdue.getMessage(),mdue);
    		return null;
    		}
        return coreExpression.toString();
    }

		/**
		 * This determines the text to display using the method depending on the type of ExpressionInterface that is passed.
		 */
    private static String getExpressionText(ExpressionInterface expr) throws MetadataException{
    		String expressionText = null;
    		expressionText = getExpressionText(expr,null);
    		return expressionText;
    }
    /**
     * Only Hierarchy, Dimension, Level and Measure take the MDX route. Every other expression,
     * including other OlapItem types, uses StringExpressionUtil.getReadableText, so
     * startingLevelName only affects hierarchies.
     */
    private static String getExpressionText(ExpressionInterface expr, String startingLevelName) throws MetadataException{
	    	String text = null;
	    	StringExpressionUtil stringExpressionUtil = StringExpressionUtil.getInstance();
			if(expr instanceof OlapItem ) {
					OlapItem olapItem = (OlapItem)expr;
					if(olapItem instanceof Hierarchy || olapItem instanceof Dimension || olapItem instanceof Level || olapItem instanceof Measure){
						text = getCoreExpression(expr,startingLevelName);
					}
					else{
						// in all other cases, just call on the RA string expression
						text = stringExpressionUtil.getReadableText(expr);
					}
				}
			else {
				text = stringExpressionUtil.getReadableText(expr);
			}
			return text;
    }
    /**
	 * This generates the MDX expression that represents this dimension. This will defer to the default hierarchy
	 * of this dimension, and for a dimension without hierarchies it uses the dimension's readable text.
     * @return the MDX expression that represents this dimension.
	 */
	private static String getDimensionExpression(Dimension dimension)
	{
		StringBuffer buildExpression = new StringBuffer();
		String defaultHierarchyName = null;
		List hierarchies;
		
		try {
			// A null default hierarchy name makes the loop below stop at the first hierarchy.
			defaultHierarchyName = dimension.getDefaultHierarchy();	
			hierarchies = null;		
		} catch(MetadataException e) {
			if (_logger.isEnabled(org.apache.logging.log4j.Level.ERROR))
				_logger.error(IQMetadataResourceBundle.getStringResource("MDXDefaultHierException.txt"),  e );
			return null;
		}
		
		try {
			hierarchies = dimension.getHierarchies();
		} catch(MetadataException e) {
			if (_logger.isEnabled(org.apache.logging.log4j.Level.ERROR))
				_logger.error(IQMetadataResourceBundle.getStringResource("MDXHierException.txt"),  e );
			return null;
		}
		
		// Stops at the first hierarchy whose unique name equals the default name, ignoring case.
		// If none matches, the last hierarchy in the list is used; an empty list leaves hierarchy
		// null.
		Iterator iterator = hierarchies.iterator();
		Hierarchy hierarchy = null;
		while (iterator.hasNext()) {
			hierarchy = (Hierarchy) iterator.next();
			String uniqueName = null;
			try {
				uniqueName = hierarchy.getHierarchyUniqueName();
			} catch(MetadataException e) {
				if (_logger.isEnabled(org.apache.logging.log4j.Level.ERROR))
					_logger.error(IQMetadataResourceBundle.getStringResource("MDXUniqueHierException.txt"),  e );
				// A failure reading any one hierarchy's unique name makes the whole dimension
				// expression null.
				return null;
			}
			if (defaultHierarchyName == null|| defaultHierarchyName.equalsIgnoreCase(uniqueName)) {
				break;
			}
		}
		
		try {
			// A dimension with no hierarchy, measure dimension or not, falls back to its readable
			// text.
			if (hierarchy == null) {
				// No hierarchy was found, so use the readable text of the dimension itself.
				StringExpressionUtil stringExpressionUtil = StringExpressionUtil.getInstance();
		
				buildExpression.append(stringExpressionUtil.getReadableText(dimension));
				return buildExpression.toString();
			}
		} catch(MetadataException e) {
			if (_logger.isEnabled(org.apache.logging.log4j.Level.ERROR))
				_logger.error(IQMetadataResourceBundle.getStringResource("MDXUniqueHierException.txt"),  e );
			return null;
		}
		List levels = null;
		try {
			levels = hierarchy.getLevels();
		} catch(MetadataException e) {
			if (_logger.isEnabled(org.apache.logging.log4j.Level.ERROR))
				_logger.error(IQMetadataResourceBundle.getStringResource("MDXHierLevelException.txt"),  e );
			return null;
		}
		// A hierarchy with no levels gives null, not an empty string.
		if (levels == null || levels.size() == 0) {
			// unlikely to have a hierarchy with no levels in it
			return null;
		}
		Level topLevel = (Level) levels.get(0);
		String levelName = null;
		try {
			levelName = topLevel.getLevelName();
		} catch(MetadataException e) {
			if (_logger.isEnabled(org.apache.logging.log4j.Level.ERROR))
				_logger.error(IQMetadataResourceBundle.getStringResource("MDXHierLevelNameException.txt"),  e );
			return null;
		}
		if (((topLevel instanceof AllLevel) || levelName.startsWith("All")) && (levels.size() > 1)) {
			// if we are dealing with one of those Generic Hierarchies.
			// A hierarchy with an auto-generated level.
			topLevel = (Level) levels.get(1);
		}
		StringExpressionUtil stringExpressionUtil = StringExpressionUtil.getInstance();
		String uniqueName = null;
		try {
			uniqueName = stringExpressionUtil.getReadableText(topLevel);
		} catch(MetadataException e) {
			if (_logger.isEnabled(org.apache.logging.log4j.Level.ERROR))
				_logger.error(IQMetadataResourceBundle.getStringResource("MDXHierLevelNameException.txt"),  e );
			return null;
		}

		// The result is the chosen level's readable text followed by ".MEMBERS".
		buildExpression.append(uniqueName);
		buildExpression.append(DOTTED_RESOURCE);
		buildExpression.append("MEMBERS");
		return buildExpression.toString();
	}
	/**
	 * This generates the MDX expression to retrieve the list of MEMBERS from the most appropriate 
	 * level of this hierarchy. This also mean it will bypass any of those Generic Auto-Created levels.
	 * @return An expression generated for the unique expression of this hierarchy.
	 */
	private static String getHierarchyExpression(Hierarchy hierarchy,String justLevel)
	{
		StringBuffer buildExpression = new StringBuffer();
		Level topLevel = null;
		// With a level name, labels build the path. Example: dimension label Time, hierarchy label
		// Calendar and level Year give "<<Time.Calendar.Year>>.Members"; the default-member marker
		// gives "<<Time.Calendar>>.DefaultMember.Level.Members". These forms use "Members", while
		// the top-level form below uses "MEMBERS".
		if(justLevel!=null){
			try{	
				if(justLevel.equals("SAS_BIQ_DefaultMemberLevelName")){
					// special behavior: use the members of the default member's level
					buildExpression.append(START_RESOURCE).append( hierarchy.getOwningDimension().getLabel()).append(DOTTED_RESOURCE).append(hierarchy.getLabel()).append(END_RESOURCE).append(DOTTED_RESOURCE).append("DefaultMember");
					buildExpression.append(DOTTED_RESOURCE).append("Level");
					buildExpression.append(DOTTED_RESOURCE).append("Members");
				}
				else if(justLevel!=null){
					buildExpression.append(START_RESOURCE).append( hierarchy.getOwningDimension().getLabel()).append(DOTTED_RESOURCE).append(hierarchy.getLabel()).append(DOTTED_RESOURCE).append(justLevel).append(END_RESOURCE);
					buildExpression.append(DOTTED_RESOURCE).append("Members");	
				}
			} catch(MetadataException e)
				{
					if (_logger.isEnabled(org.apache.logging.log4j.Level.ERROR))
						_logger.error(IQMetadataResourceBundle.getStringResource("MDXHierDimensionNameException.txt"),  e );
					return null;
				}
		}
		else{
			// no level name was defined.
			topLevel = getTopLevel(hierarchy);
		}
		// Now do the same thing that a level would do
		// but make it use the top level
			if(topLevel!=null){
				StringExpressionUtil stringExpressionUtil = StringExpressionUtil.getInstance();
				String uniqueName = null;
				try {
					uniqueName = stringExpressionUtil.getReadableText(topLevel);
				} catch(MetadataException e) {
					if (_logger.isEnabled(org.apache.logging.log4j.Level.ERROR))
						_logger.error(IQMetadataResourceBundle.getStringResource("MDXHierUniqueNameException.txt"),  e );
					return null;
				}
				buildExpression.append(uniqueName).append(DOTTED_RESOURCE).append("MEMBERS");
			}
		return buildExpression.toString();
		}
	private static Level getTopLevel(Hierarchy hierarchy){
			List levels = null;
			try {
			levels = hierarchy.getLevels();
			} catch(MetadataException e) {
				if (_logger.isEnabled(org.apache.logging.log4j.Level.ERROR))
					_logger.error(IQMetadataResourceBundle.getStringResource("MDXHierLevelsException.txt"),  e );
				return null;
			}
			if (levels == null || levels.size() == 0) {		
				return null;
			}
			Level topLevel = (Level) levels.get(0);
			String levelName = null;
			try {
				levelName = topLevel.getLevelName();
			} catch(MetadataException e) {
				if (_logger.isEnabled(org.apache.logging.log4j.Level.ERROR))
					_logger.error(IQMetadataResourceBundle.getStringResource("MDXLevelNameException.txt"),  e );
				return null;
			}
			if (((topLevel instanceof AllLevel) || levelName.startsWith("All")) && (levels.size() > 1)) {
				// if we are dealing with one of those Generic Hierarchies.
				// A hierarchy with an auto-generated level.
				topLevel = (Level) levels.get(1);
			}
			return topLevel;
	}
    /**
     * This generates the MDX expression to retrieve the list of MEMBERS for this level.
     * @return the MDX Expression for all members of this level.
     */
   private static String getLevelExpression(Level level){
		// A failure is logged and returns null; otherwise the result is the level's readable text
		// plus ".MEMBERS".
		String levelText = null;
		StringExpressionUtil stringExpressionUtil = StringExpressionUtil.getInstance();
		try {
			String levelTxt = stringExpressionUtil.getReadableText(level);
			StringBuffer buildExpression = new StringBuffer(levelTxt);			
			buildExpression.append(DOTTED_RESOURCE);
			buildExpression.append("MEMBERS");
			levelText = buildExpression.toString();

		} catch(MetadataException e) {
		     if (_logger.isEnabled(org.apache.logging.log4j.Level.ERROR))
		          _logger.error(IQMetadataResourceBundle.getStringResource("MDXLevelNameException.txt.txt"),  e );
		} 
		return levelText;
   	}
	
	/**
	 * Unlike a level, a measure gets no ".MEMBERS" suffix. A failure is logged and returns null.
	 */
	private static String getMeasureExpression(Measure measure)
	{
		String measureText = null;
		StringExpressionUtil stringExpressionUtil = StringExpressionUtil.getInstance();
		try {
			measureText = stringExpressionUtil.getReadableText(measure);

		} catch(MetadataException e) {
		     if (_logger.isEnabled(org.apache.logging.log4j.Level.ERROR))
		          _logger.error(IQMetadataResourceBundle.getStringResource("MDXLevelNameException.txt.txt"),  e );
		}
		return measureText;
	}
   
}
