/*
 * Holds a level and a date member for an OLAP filter that picks the last N members in a parallel
 * period; each is an ExpressionInterface, and the string setters wrap values in a type code 3
 * constant. The date setters also record a member locale, taken from the business model of a
 * compared DataItem or else from the default viewer locale. setLevel and both date setters call
 * fixDateTuple when the compared item is a DataItem with no member level root. Validation reports
 * a missing level or date, one with a type code other than 3, and failing prompts for either. Both
 * values are saved as related objects plus a DataLocale entry, and resource replacement rewrites a
 * constant date before the superclass call and a constant level after it.
 */
package com.ralnoro.iquery.metadata.expr.olap;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.IQueryServicesIllegalArgumentException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.ModelVersion;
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
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.storage.jdbc.JDBCDataTypeInfo;

import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * An OLAP inclusive filter expression type that allows a user to select the last N members 
 * in a parallel period for a given time member
 * <b>
 * This API may be changed in future releases of the SAS eBI Distribution
 *
 */
@SASScope("ALL")
@SubjectToChange
public class TimeFilterNParallelPeriodsExpression extends TimeFilterExpression {

    /**
     * Fired after either date setter stores a new date member.
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final String EVENT_DATE_CHANGED = "The Date attribute has changed";
    /**
     * Fired after either level setter stores a new level.
     */
    @SASScope("ALL")
    @SubjectToChange
    public static final String EVENT_TIME_LEVEL_NAME_CHANGED = "The level name attribute has changed";

    /**
     * Stays null until a date setter or a read path assigns it; validation requires type code 3.
     */
    private ExpressionInterface _dateMember = null;
    /**
     * Level expression, assigned and validated the same way as the date member.
     */
    private ExpressionInterface _level = null;
    


    /**
	SAS locale where this member was created.
	 */
	private Locale _memberLocale = null;
			
    private static final Logger _logger = LogManager.getLogger(TimeFilterNParallelPeriodsExpression.class);
    
    /**
     * Wraps a non-null name in a type code 3 constant and fires the level event without touching
     * the date tuple. A null name is logged and thrown before _level changes.
     */
    @SASScope("ALL")
    @SubjectToChange
    public void setLevelName(String levelName)
    throws IllegalArgumentException 
    {
    	if (levelName != null)
    	{
    		//Create ConstantExpression with the specified levelName as its value
    		ConstantExpression expr = new ConstantExpression();
	    	expr.setExpressionType(3);
	    	expr.setValue(levelName);
	    	this._level = expr;
	    	
	    	fireChangeEvent(EVENT_TIME_LEVEL_NAME_CHANGED);
    	}
    	else
    	{
    		// The same formatter is logged at error level and then thrown, so the log and the
    		// exception carry one message.
    		MessageFormatter errmsg = IQMetadataResourceBundle.getMessageFormatter("DataItemTimeFilterNullLevelName.txt");
    		_logger.error(errmsg);
    		
    		throw new IQueryServicesIllegalArgumentException(errmsg);
    	}
    }
    
    @SASScope("ALL")
    @SubjectToChange
    public void setLevel(ExpressionInterface level)
    {
    	// Any non-null expression is stored. After that, the tuple step runs only for a DataItem
    	// compared item without a member level root, and then the event fires.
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
    		// Here the message is a plain string resource, under the same key that setLevelName
    		// uses for its formatter.
    		String errmsg = IQMetadataResourceBundle.getStringResource("DataItemTimeFilterNullLevelName.txt");
    		_logger.error(errmsg);
    		
    		throw new IQueryServicesIllegalArgumentException(errmsg);
    	}
    }

    @SASScope
    protected void accumulateReasonsItemItselfIsUnusable(List<Reason> intoList) {
    	// Runs only for resolved items. The level and the date member are checked separately, each
    	// adding at most one reason (missing or badly typed), so a call adds at most two reasons
    	// beyond the superclass's.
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
        		 // Any level type code other than 3 is reported, with arguments for the level, the
        		 // JDBC type string for code 1, and the type string for the first JDBC type that
        		 // ExpressionUtil maps from the level's code.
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

        	//Check if date member exists
        	if (this._dateMember == null)
        	{
        		intoList.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, 
                        104,
                        "DataItemTimeFilterNullDateMember.txt"));
        	}
        	else
        	{
        		 // The date member gets the same type check and argument layout as the level, with
        		 // the date expression as the first argument.
        		 int expType = this._dateMember.getExpressionType();
             	 if (expType != 3)
            	 {
   	   	              List expTypes = ExpressionUtil.getJdbcTypes(expType);
	   	    	      Object[] reasonArgs = {this._dateMember, JDBCDataTypeInfo.getJDBCTypeString(1),
	   			                                  JDBCDataTypeInfo.getJDBCTypeString(((Integer)expTypes.get(0)).intValue())};
	   	    	      Reason reason = new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY,
                                     226,
                                     "DataItemTimeFilterBadExpressionType.fmt.txt", reasonArgs); 

	   	                 
	   	    	      intoList.add(reason);
            	  }
        	}
        }
    }

    @SASScope
    protected void accumulateReasonsPromptsAreUnusable(List<Reason> intoList) {
        super.accumulateReasonsPromptsAreUnusable(intoList);

       // Both fields go through validateForPrompt; a null or non-prompt value adds nothing.
       validateForPrompt(this._level, intoList);
       validateForPrompt(this._dateMember, intoList);
    }
    
    /**
     * Adds one invalid-modeling reason when the expression is a prompt that fails
     * isValidOlapMemberPrompt, citing this filter and the prompt.
     */
    private void validateForPrompt(ExpressionInterface expr, List<Reason> intoList)
    {
    //validate prompt expression
    if (expr instanceof Prompt && !isValidOlapMemberPrompt((Prompt)expr))
        intoList.add(
	              new Reason(this, Reason.REASON_INVALID_MODELING,
	                         225,
	                         "Expression.InvalidSingleSelectOlapMemberPrompt.fmt.txt", 
			                 this, expr));
    }
        
	// determine the viewer locale of the member from the business model of the data item
	private void determineMemberLocale(ExpressionInterface expr)
	{
		// A DataItem supplies its business model for the locale lookup. Anything else, including a
		// null compared item, falls back to the default viewer locale.
		if( expr instanceof DataItem) {
			DataItem da = (DataItem) expr;
			BusinessModel model = da.getBusinessModel();
			
			this._memberLocale = LocaleUtilities.getDefaultViewerLocale(model);
		} else {
			this._memberLocale = LocaleUtilities.getDefaultViewerLocale();
		}
		
	}
	
    /**
     * Stores a non-null date as a type code 3 constant, then sets the locale, runs the tuple step
     * and fires the date event, in that order. A null date is logged and thrown with no state
     * change.
     */
    public void setDateMember(String date)
    throws IllegalArgumentException 
    {
    	if (date != null)
    	{
    		//Create ConstantExpression with the specified date as its value
    		ConstantExpression expr = new ConstantExpression();
	    	expr.setExpressionType(3);
	    	expr.setValue(date);
	    	this._dateMember = expr;
	    	
	    	ExpressionInterface wtc = getWhatToCompare();
	    	// The locale is recomputed on every date change, so it follows whatever item is being
	    	// compared at that moment.
	    	determineMemberLocale(wtc);
         	//fix date tuple if what-to-compare is a dataitem and hierarchy is not set
           	if (wtc instanceof DataItem && getMemberLevelRoot() == null)
        		fixDateTuple(wtc);
	    	
	    	
	    	fireChangeEvent(EVENT_DATE_CHANGED);
    	}
    	else
    	{
    		String errmsg = IQMetadataResourceBundle.getStringResource("DataItemTimeFilterNullDateMember.txt");
    		_logger.error(errmsg);
    		throw new IQueryServicesIllegalArgumentException(errmsg);
    	}
    }
    
    /**
     * Null until a date setter runs or consumeRelatedObjects restores a DataLocale.
     */
    public Locale getMemberLocale() {
		return _memberLocale;
	}
    
    public void setDate(ExpressionInterface date)
    throws IllegalArgumentException 
    {
    	if (date != null)
    	{	        	
	    	// Any non-null expression is accepted as the date; the locale, tuple step and event
	    	// then follow as in setDateMember.
	    	this._dateMember = date;
	    	
	    	ExpressionInterface wtc = getWhatToCompare();
	    	determineMemberLocale(wtc);
         	//fix date tuple if what-to-compare is a dataitem and hierarchy is not set
           	if (wtc instanceof DataItem && getMemberLevelRoot() == null)
        		fixDateTuple(wtc);
	    	
	    	fireChangeEvent(EVENT_DATE_CHANGED);
    	}
    	else
    	{
    		String errmsg = IQMetadataResourceBundle.getStringResource("DataItemTimeFilterNullDateMember.txt");
    		_logger.error(errmsg);
    		throw new IQueryServicesIllegalArgumentException(errmsg);
    	}
    }
    
    /**
     * Returns the constant's value, or an empty string when the date is null or not a
     * ConstantExpression; getDate gives the raw expression.
     */
    public String getDateMember()
    {
    	String dateMember = "";
    	if (this._dateMember instanceof ConstantExpression)
    	{
    		ConstantExpression dtExpr = (ConstantExpression)this._dateMember;
    		dateMember = dtExpr.getValue();
    	}
    	
    	return dateMember;
    }  
    
    
    public ExpressionInterface getDate()
    {
    	return this._dateMember;
    }  

    /**
     * Same rule as getDateMember: constant value or empty string.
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
    
    public ExpressionInterface getLevel()
    {
    	return this._level;
    }
    
    @SASScope
    public Object clone() throws CloneNotSupportedException {
    	 
    	// After the superclass copy, the level and the date member are each reassigned from
    	// cloneReferencedExpression.
    	TimeFilterNParallelPeriodsExpression clone = (TimeFilterNParallelPeriodsExpression) super.clone();

        // Clone the referenced expressions.

        clone._level = cloneReferencedExpression(this._level);
        clone._dateMember = cloneReferencedExpression(this._dateMember);

        return clone;
    }
    
    @SASScope
    public String toString() {
    	String str = null;
    	
    	// On failure, falls back to a bracketed text showing both expressions, and logs the
    	// exception only at debug level.
    	try {
    		str = StringExpressionUtil.getInstance().getReadableText(this);
    	} catch (MetadataException me) {
    		str = "(Level Name: " + this._level + " Date member: " + this._dateMember + ")";
    		if (_logger.isDebugEnabled())
    			_logger.debug("Exception getting readable text for TimeFilterNParallelPeriodsExpression", me);
    	}

    	return str;
    }
    
    @SASScope
    protected String getDefinitionElementName() {
        // Element name used for this filter's saved definition.
        return "TimeNParallelPeriodsFilterExpr";
    }
    
    @SASScope
    protected void writeDefinition(
            Element thisElement, WritingContext writingContext)
            throws MetadataException {

        // The date member and the level are written under DateMember and Level, the keys that
        // consumeRelatedObjects reads back.
        super.writeDefinition(thisElement, writingContext);
        
        // Write out the dateMember related object
        writeRelatedObject(this._dateMember, thisElement, writingContext, "DateMember");
        
        // Write out the level related object
        writeRelatedObject(this._level, thisElement, writingContext, "Level");
        
        
        // persist Locale for member 
        if( _memberLocale != null) {
        	// The locale is written only when known, and writing it also raises the context's
        	// model version to VERSION_94. A filter with no locale leaves the version as it was.
        	writeDataLocale(_memberLocale, thisElement, writingContext, "DataLocale");
        	writingContext.adjustModelVersion(ModelVersion.VERSION_94);
        }
    }
    
    @SASScope
    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {

        super.consumeAttributes(attrsProvider);
        
        // timeDateMember and timeLevelName each become a type code 3 constant only when present.
        // An absent attribute leaves its field unchanged.
        String dateMember = attrsProvider.consumeAttr("timeDateMember");
        
        if (dateMember != null ) {
        	//Create ConstantExpression with the specified dateMember as its value
        	ConstantExpression expr = new ConstantExpression();
	    	expr.setExpressionType(3);
	    	expr.setValue(dateMember);
	    	this._dateMember = expr;
        }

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
        
        // Level and DateMember related objects, when present, replace whatever the fields held,
        // including constants built from attributes.
        Object level = riHolder.consumeObject("Level");
        
        if (level != null ) {
        	this._level = (ExpressionInterface) level;
        }

         // The line after this block assigns _memberLocale whatever consumeForeignObject returns
         // for DataLocale. That happens whether or not a date member was found, and it replaces
         // any earlier locale.
         Object dateMember = riHolder.consumeObject("DateMember");
        
         if (dateMember != null ) {
        	 this._dateMember = (ExpressionInterface) dateMember;
         }
         
         // read the persisted locale of the member
         this._memberLocale = (Locale) riHolder.consumeForeignObject("DataLocale");
    }

    @SASScope
    protected void readDefinitionV1(Element thisElement,
            ReadingContext readingContext) throws MetadataException {

        super.readDefinitionV1(thisElement, readingContext);
        
        // Mirrors consumeAttributes for DOM input: each attribute that is present becomes a type
        // code 3 constant, and the level and date are handled independently.
        String dateMember = IQModelImplUtilities.getAttr(thisElement, "timeDateMember");
        
        if (dateMember != null ) {
        	//Create ConstantExpression with the specified dateMember as its value
        	ConstantExpression expr = new ConstantExpression();
	    	expr.setExpressionType(3);
	    	expr.setValue(dateMember);
	    	this._dateMember = expr;
        }
        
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
        
        // Each field is listed only if it is an AbstractModelItem, with the level added before the
        // date member.
        if (_level instanceof AbstractModelItem)
        	intoList.add((AbstractModelItem)_level);
        
        
        if (_dateMember instanceof AbstractModelItem)
        	intoList.add((AbstractModelItem)_dateMember);
    }
    
    @SASScope
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        super.replaceDirectReferences(oldObject, newObject);

        // Each field passes through replace on its own, and each result is cast back to
        // ExpressionInterface.
        this._dateMember = (ExpressionInterface)replace(this._dateMember, oldObject, newObject);
        this._level = (ExpressionInterface)replace(this._level, oldObject, newObject);
    }    

    @SASScope    
    protected void replaceDirectReferencesDuringResourceReplacement(Object oldObject, Object newObject) {

        // A constant date member is rewritten before the superclass replacement runs, and only
        // off the persistence path.
        if (_dateMember instanceof ConstantExpression) {
            // getWhatToCompare is read before this method's superclass call, so the date decision
            // uses the compared item as it stood before any superclass replacement.
            ExpressionInterface wtc = getWhatToCompare();

            if(BusinessQueryOLAPUtil.shouldReplaceStringInFilter(wtc, newObject)
                    && ! BusinessQueryOLAPUtil.isPersistencePath(oldObject, newObject)) {
            	
            	// Captured first because replaceHierarchyInFilter changes the date object in
            	// place; the field is not reassigned.
            	String prevdate = this._dateMember.toString();

            	BusinessQueryOLAPUtil.replaceHierarchyInFilter(this._dateMember, getWhatToCompare(), newObject);
            	
            	// save some debug output
        		MDXGenerationUtil.applyDebugStatement("Date member replaced from " + prevdate + " to " + this._dateMember.toString(), getClass());        		
            }
        }
        
        // Runs between the two local rewrites, so the level block below sees any change the
        // superclass makes to the compared item.
        super.replaceDirectReferencesDuringResourceReplacement(oldObject, newObject);
        
        // local replacement logic for constant expressions
        if(_level instanceof ConstantExpression) {

            // Applies the same two utility conditions as the date block, now after the superclass
            // has run.
            ExpressionInterface wtc = getWhatToCompare();
            
            // ensure that replacement applies and the data is not persisted
            if(BusinessQueryOLAPUtil.shouldReplaceStringInFilter(wtc, newObject)
                    && ! BusinessQueryOLAPUtil.isPersistencePath(oldObject, newObject)) {

            	// Captured before the in-place rewrite so the debug line can show the level text
            	// before and after.
            	String prevlevel = this._level.toString();

            	BusinessQueryOLAPUtil.replaceHierarchyInFilter(this._level, getWhatToCompare(), newObject);
            	
            	// save some debug output
        		MDXGenerationUtil.applyDebugStatement("Level replaced from " + prevlevel + " to " + this._level.toString(), getClass());   		
            }
        }
    }
        
}
