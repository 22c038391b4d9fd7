/*
 * Holds the time level for an OLAP filter that picks first or last periods, kept in _level as an
 * ExpressionInterface: either a constant built from a level name or any other expression. Each
 * setter stores the level. It then calls fixDateTuple when the compared item is a DataItem with no
 * member level root, and fires a change event. Validation adds a Reason when the level is missing,
 * has a type code other than 3, or is a prompt that fails the OLAP member check. The level is
 * saved as a Level related object and read back from that or from a timeLevelName attribute, while
 * the clone, reference and replacement methods keep it in step with the inherited compared item.
 */
package com.ralnoro.iquery.metadata.expr.olap;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.IQueryServicesIllegalArgumentException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.storage.jdbc.JDBCDataTypeInfo;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * An OLAP inclusive filter expression type that allows a user to select the first or last members 
 * for a query based on the current time period or time continuum 
 * <b>
 * This API may be changed in future releases of the SAS eBI Distribution
 *
 */
@SASScope("ALL")
@SubjectToChange
public class TimeFilterFirstLastPeriodsExpression extends TimeFilterExpression {

    /**
     * Event name passed to fireChangeEvent after either level setter succeeds.
     */
    public static final String EVENT_TIME_LEVEL_NAME_CHANGED = "The level name attribute has changed";
    
    /**
     * Stays null until a setter or a read path assigns it. A level given by name is wrapped in a
     * ConstantExpression with type code 3, the only type that validation accepts.
     */
    private ExpressionInterface _level = null;
    
    private static final Logger _logger = LogManager.getLogger(TimeFilterFirstLastPeriodsExpression.class);
    
    /**
     * Wraps a non-null name, including an empty one, in a type code 3 constant, so getLevelName
     * returns it unchanged. A null name throws before _level changes.
     */
    public void setLevelName(String levelName)
    throws IllegalArgumentException 
    {
    	if (levelName != null)
    	{
    		//Create ConstantExpression with the specified levelName as its value
    		ConstantExpression expression = new ConstantExpression();
	    	expression.setExpressionType(3);
	    	expression.setValue(levelName);
	    	this._level = expression; 
	    	
	    	// The tuple step runs only after _level holds the new value. It is skipped when the
	    	// compared item is not a DataItem or when a member level root is already set.
	    	ExpressionInterface expr = getWhatToCompare();
           	//fix date tuple if what-to-compare is a dataitem and hierarchy is not set
           	if (expr instanceof DataItem && getMemberLevelRoot() == null)
        		fixDateTuple(expr);
	    	
	    	// Listeners are told only after both the level and any tuple change are in place.
	    	fireChangeEvent(EVENT_TIME_LEVEL_NAME_CHANGED);
    	}
    	else
    	{
    		throw new IQueryServicesIllegalArgumentException(
    		  IQMetadataResourceBundle.getMessageFormatter("DataItemTimeFilterNullLevelName.txt"));
    	}
    }
    
    /**
     * Returns the constant's value, or an empty string when the level is null or is not a
     * ConstantExpression. Use getLevel to tell those two cases apart.
     */
    public String getLevelName()
    {
    	String levelName = "";
    	if (this._level instanceof ConstantExpression)
    	{
    		ConstantExpression levelExpr = (ConstantExpression)this._level;
    		levelName = levelExpr.getValue();
    	}

    	return levelName;
    }
    
    /**
     * Accepts any non-null expression, so the stored level may have a type code other than 3. Such
     * a level is not refused here; it is reported later by accumulateReasonsItemItselfIsUnusable.
     */
    public void setLevel(ExpressionInterface level)
    {
    	if (level != null)
    	{	        	
	    	this._level = level;
	    	
	    	ExpressionInterface expr = getWhatToCompare();
           	//fix date tuple if what-to-compare is a dataitem and hierarchy is not set
           	if (expr instanceof DataItem && getMemberLevelRoot() == null)
        		fixDateTuple(expr);
	    	
	    	fireChangeEvent(EVENT_TIME_LEVEL_NAME_CHANGED);
    	}
    	else
    	{
    		throw new IQueryServicesIllegalArgumentException(
    		  IQMetadataResourceBundle.getMessageFormatter("DataItemTimeFilterNullLevelName.txt"));
    	}
    }

    public ExpressionInterface getLevel()
    {
    	return this._level;
    }
    
    /**
     * Level checks run only for resolved items; an unresolved item gets only the reasons the
     * superclass adds.
     */
    @SASScope
    protected void accumulateReasonsItemItselfIsUnusable(List<Reason> intoList) {
    	super.accumulateReasonsItemItselfIsUnusable(intoList);

        if (!isUnresolved()) {
        	//Check if level name exists
        	if (this._level == null)
        	{
        		intoList.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, 
        				                103,
        				                "DataItemTimeFilterNullLevelName.txt"));
        	}
        	else
        	{
        		 // Any type code other than 3 is reported. The reason's arguments are the level,
        		 // the JDBC type string for code 1, and the JDBC type string for the first type
        		 // that ExpressionUtil maps from the level's own code.
        		 int expType = this._level.getExpressionType();
             	 if (expType != 3)
            	 {
   	   	              List expTypes = ExpressionUtil.getJdbcTypes(expType);
	   	    	      Object[] reasonArgs = {this._level, JDBCDataTypeInfo.getJDBCTypeString(1),
	   			                                  JDBCDataTypeInfo.getJDBCTypeString(((Integer)expTypes.get(0)).intValue())};
	   	    	      Reason reason = new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY,
                                     226,
                                     "DataItemTimeFilterBadExpressionType.fmt.txt", reasonArgs); 

	   	                 
	   	    	      intoList.add(reason);
            	  }
           	}
        }
    }

    /**
     * Only a prompt level is checked here. It must pass isValidOlapMemberPrompt; otherwise an
     * invalid-modeling reason citing this filter and the prompt is added.
     */
    @SASScope
    protected void accumulateReasonsPromptsAreUnusable(List<Reason> intoList) {
        super.accumulateReasonsPromptsAreUnusable(intoList);

        //validate level expression
        if (this._level instanceof Prompt && !isValidOlapMemberPrompt((Prompt)this._level))
        	intoList.add(
  	              new Reason(this, Reason.REASON_INVALID_MODELING,
  	                         225,
  	                         "Expression.InvalidSingleSelectOlapMemberPrompt.fmt.txt", 
  			                 this, this._level));
    }
    
    @SASScope
    public Object clone() throws CloneNotSupportedException {
    	// After the superclass copy, the clone's _level is reassigned from
    	// cloneReferencedExpression instead of keeping this filter's reference.
    	TimeFilterFirstLastPeriodsExpression clone = (TimeFilterFirstLastPeriodsExpression) super.clone();

        // Clone the referenced expressions.

        clone._level = cloneReferencedExpression(this._level);

        return clone;
    }
    
    @SASScope
    public String toString() {
    	String str = null;
    	
    	// When readable text cannot be built, the result falls back to a bracketed level
    	// description, and the exception is only logged at debug level, never rethrown.
    	try {
    		str = StringExpressionUtil.getInstance().getReadableText(this);
    	} catch (MetadataException me) {
    		str = "(Level Name: " + this._level + ")" ;
    		if (_logger.isDebugEnabled())
    			_logger.debug("Exception getting readable text for TimeFilterFirstLastPeriodsExpression", me);
    	}
    	
    	return str;
    }
    
    @SASScope
    protected String getDefinitionElementName() {
        // Element name used for this filter's saved definition.
        return "TimeFirstLastPeriodsFilterExpr";
    }
    
    @SASScope
    protected void writeDefinition(
            Element thisElement, WritingContext writingContext)
            throws MetadataException {

        super.writeDefinition(thisElement, writingContext);
        // Written under the name Level, which consumeRelatedObjects reads back with the same key.
        writeRelatedObject(this._level, thisElement, writingContext, "Level");
    }
    
    @SASScope
    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {

        super.consumeAttributes(attrsProvider);

        // A timeLevelName attribute becomes a type code 3 constant; when it is absent, _level
        // keeps whatever it held.
        String levelName = attrsProvider.consumeAttr("timeLevelName");
        
        if (levelName != null ) {
        	//Create ConstantExpression with the specified levelName as its value
        	ConstantExpression expr = new ConstantExpression();
	    	expr.setExpressionType(3);
	    	expr.setValue(levelName);
	    	this._level = expr;
        }
    }

    @SASScope
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {

        super.consumeRelatedObjects(riHolder);
        
        // A Level related object, when present, replaces whatever _level held, including a
        // constant built from the attribute.
        Object level = riHolder.consumeObject("Level");
        
        if (level != null ) {
        	this._level = (ExpressionInterface) level;
        }
    }
    
    @SASScope
    protected void readDefinitionV1(Element thisElement,
            ReadingContext readingContext) throws MetadataException {

        super.readDefinitionV1(thisElement, readingContext);

        // Same attribute handling as consumeAttributes, but read from the DOM element: present
        // means a new type code 3 constant, absent means no change.
        String levelName = IQModelImplUtilities.getAttr(thisElement, "timeLevelName");
        
        if (levelName != null ) {
        	//Create ConstantExpression with the specified levelName as its value
        	ConstantExpression expr = new ConstantExpression();
	    	expr.setExpressionType(3);
	    	expr.setValue(levelName);
	    	this._level = expr;
        }
    }
    
    @SASScope
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(
            List<? super ModelItem> intoList) {

        super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);

        // Only a level that is an AbstractModelItem is listed; other level expressions add
        // nothing.
        if (_level instanceof AbstractModelItem)
        	intoList.add((AbstractModelItem)_level);
    }
    
    @SASScope
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        super.replaceDirectReferences(oldObject, newObject);
        // The result of replace is cast back to ExpressionInterface, so whatever replaces the
        // level must be an expression.
        this._level = (ExpressionInterface)replace(this._level, oldObject, newObject);
    }    

    @SASScope
    protected void replaceDirectReferencesDuringResourceReplacement(Object oldObject, Object newObject) {

        super.replaceDirectReferencesDuringResourceReplacement(oldObject, newObject);
        
        // an unresolved physical resource is not used for replacement
        boolean isUnresolvedResource = newObject instanceof PhysicalResource
                && ((PhysicalResource) newObject).isUnresolved();
        
        // local replacement logic for constant expressions
        if(!isUnresolvedResource && _level instanceof ConstantExpression) {

            // The superclass runs first, so any change it makes to the compared item is seen here.
            // The constant level is rewritten only if the utility approves a string replacement
            // for this item and new object, and the call is not on the persistence path.
            ExpressionInterface wtc = getWhatToCompare();

            // ensure that replacement applies and the data is not persisted
            if(BusinessQueryOLAPUtil.shouldReplaceStringInFilter(wtc, newObject)
                    && ! BusinessQueryOLAPUtil.isPersistencePath(oldObject, newObject)) {
            	
            	// Captured first because replaceHierarchyInFilter acts on the level object itself;
            	// the field is never reassigned, so the before and after texts come from the same
            	// object.
            	String prelevel = this._level.toString();

            	BusinessQueryOLAPUtil.replaceHierarchyInFilter(this._level, getWhatToCompare(), newObject);
            	
            	// save some debug output
        		MDXGenerationUtil.applyDebugStatement("Level replaced from " + prelevel + " to " + this._level.toString(), getClass());   		
            }
        }
    }
}
