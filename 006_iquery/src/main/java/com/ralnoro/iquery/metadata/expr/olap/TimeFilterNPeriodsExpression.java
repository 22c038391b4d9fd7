/*
 * Holds the date member of an "N periods" time filter as an expression: either a constant built
 * from a date string, or any supplied expression such as a prompt. Both setters store the date,
 * choose a member locale from the item being compared, may call fixDateTuple, and then fire a
 * change event. Three read paths fill the same field: attributes, related objects and the V1
 * definition element. writeDefinition emits the date member, plus the locale when one is set.
 * Validation adds reasons when the date is missing, has an unexpected expression type, or is an
 * unsuitable prompt, and resource replacement can rewrite a constant date string in place.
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
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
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

@SASScope("ALL")
@SubjectToChange
public class TimeFilterNPeriodsExpression extends TimeFilterExpression 
{
    /**
     * Event name passed to fireChangeEvent by both setDateMember and setDate, after the new date
     * and locale are stored.
     */
    public static final String EVENT_DATE_CHANGED = "The date attribute has changed";
    
    /**
     * Stays null until a setter or a reader assigns it; the setters refuse null, but the readers
     * leave it null when no date is present, and validation then reports the missing date.
     */
    private ExpressionInterface _dateMember = null;
    /**
     * Assigned by the setters through determineMemberLocale and by consumeRelatedObjects;
     * consumeAttributes and readDefinitionV1 leave it untouched, and writeDefinition writes it
     * only when it is non-null.
     */
    private Locale _memberLocale = null;
   
    
    private static final Logger _logger = LogManager.getLogger(TimeFilterNPeriodsExpression.class);


    /**
     * sets the date member as a string
     * 
     */
    @SASScope("ALL")
    @SubjectToChange
    public void setDateMember(String date) throws IllegalArgumentException
    {
        // A null date throws without touching any state, so the previous date member and locale
        // remain in place.
        if (date != null)
        {
            // create a constant expression
            ConstantExpression constant = new ConstantExpression();
            // Type 3 is the one expression type that accumulateReasonsItemItselfIsUnusable accepts
            // without a reason; any other type leads to a bad-expression-type reason.
            constant.setExpressionType(3);
            // set the date into the expression
            constant.setValue(date);
            _dateMember = constant;

            // The locale comes from whatever is being compared at the moment of this call, so if
            // the compared item is not yet a DataItem, the default viewer locale is used instead
            // of the model's.
            ExpressionInterface expression = this.getWhatToCompare();
            determineMemberLocale(expression);
            
            if (expression instanceof DataItem)
            {
                // fixDateTuple runs only when no member level root exists, and it runs after
                // _dateMember is assigned, so it works with the new date.
                if (null == this.getMemberLevelRoot()) {
                	this.fixDateTuple(expression);
                }
            } 

            // fire an event
            fireChangeEvent(EVENT_DATE_CHANGED);
        }
        else
        {
            MessageFormatter errmsg
            = IQMetadataResourceBundle.getMessageFormatter(
                    "DataItemTimeFilterNullDateMember.txt");
            _logger.error(errmsg);
            throw new IQueryServicesIllegalArgumentException(errmsg);        
        }
    }
    
   /**
     * sets the member as an expression
     * @param date
    */
    @SASScope("ALL")
    @SubjectToChange
    public void setDate(ExpressionInterface date)   throws IllegalArgumentException
    {
        if (date != null) 
        { 
            // Any expression type is accepted here; a type mismatch is not rejected but shows up
            // later as a reason during validation.
            _dateMember = date;
            
        	ExpressionInterface expression = this.getWhatToCompare();
            determineMemberLocale(expression);
            
            if (expression instanceof DataItem)
            {
                // Same guard as in setDateMember: the tuple is fixed only when there is no member
                // level root.
                if (null == this.getMemberLevelRoot()) {
                	this.fixDateTuple(expression);
                }
            } 

            this.fireChangeEvent(EVENT_DATE_CHANGED);            
        }
        else
        {
            MessageFormatter errmsg
            = IQMetadataResourceBundle.getMessageFormatter(
                    "DataItemTimeFilterNullDateMember.txt");
            _logger.error(errmsg);
            throw new IQueryServicesIllegalArgumentException(errmsg);        
        }
    }
    
    public Locale getMemberLocale() {
        return _memberLocale;
    }
    
      /**
     * get the date member of the time filter
     *
     * @return the constant date value, or an empty string   
     */
    @SASScope("ALL")
    @SubjectToChange
    public String getDateMember()
    {
        String dataMember;
        // if the date is not a prompt, then get the value of the constant
        if (_dateMember instanceof ConstantExpression)
        {
            ConstantExpression constant = (ConstantExpression) _dateMember;
            dataMember = constant.getValue();
        } 
        else       
        {
            dataMember = "";
        }
        
        return dataMember;

    }// getDateMember

    
    // private helper method
    private void determineMemberLocale(ExpressionInterface expression) {
   
         // A DataItem gives the default viewer locale of its business model; anything else,
         // including null, falls back to the global default viewer locale.
         if (expression instanceof DataItem) {
             DataItem da = (DataItem)expression;
             BusinessModel model = da.getBusinessModel();
             _memberLocale = LocaleUtilities.getDefaultViewerLocale(model);
         }
         else {
             _memberLocale = LocaleUtilities.getDefaultViewerLocale();
         }
        
    }

    /**
     * get the date member of the time filter
     *
     * @return returns an expression interface   
     */ 
    @SASScope("ALL")
    @SubjectToChange
    public ExpressionInterface getDate()
    {
        // Returns the stored reference itself, which may be null or a prompt.
        return _dateMember;
    }
    
    
    
    
    @SASScope
    @Override
    protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons)
    {
        // The superclass reasons are collected first, so they come before the date-specific ones
        // in the list.
        super.accumulateReasonsItemItselfIsUnusable(reasons);

        // Date checks are skipped entirely for unresolved items.
        if (!isUnresolved())
        {
            if (_dateMember == null)
            {
                reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, 104, "DataItemTimeFilterNullDateMember.txt"));
            } 
            else
            {
                int expType = _dateMember.getExpressionType();
                if (expType != 3)
                {
                    // Only the first JDBC type mapped from the actual expression type appears in
                    // the message, next to the type string for JDBC code 1.
                    List expTypes = ExpressionUtil.getJdbcTypes(expType);

                    Object[] reasonArgs 
                    = { 
                            _dateMember,
                            JDBCDataTypeInfo.getJDBCTypeString(1),
                            JDBCDataTypeInfo.getJDBCTypeString(((Integer)expTypes.get(0)).intValue())
                    };

                    Reason reason = new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, 226, "DataItemTimeFilterBadExpressionType.fmt.txt", reasonArgs);                
                    reasons.add(reason);
                }
            }
        }
    }

    @SASScope
    @Override
    protected void accumulateReasonsPromptsAreUnusable(List<Reason> reasons)
    {
        super.accumulateReasonsPromptsAreUnusable(reasons);
        
        // A null or non-prompt date member skips this check.
        if (_dateMember instanceof Prompt)
        {
            if (!isValidOlapMemberPrompt((Prompt)_dateMember))
            {
                Reason reason 
                = new Reason(this, 
                             Reason.REASON_INVALID_MODELING, 
                             225, 
                             "Expression.InvalidSingleSelectOlapMemberPrompt.fmt.txt", 
                             this, 
                             _dateMember);          
                reasons.add(reason);          
            }           
        }
    }

    @SASScope
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        TimeFilterNPeriodsExpression clone = (TimeFilterNPeriodsExpression)super.clone();
        // The date expression is cloned through cloneReferencedExpression rather than assigned
        // directly, so the clone keeps its own date member.
        clone._dateMember      = cloneReferencedExpression(this._dateMember);

        return clone;
    }
    
    @SASScope
    @Override
    public String toString()
    {
        String result = null;
        
        try { 
            // If readable text cannot be built, the text falls back to showing the raw date
            // member; the exception is logged only at debug level.
            result = StringExpressionUtil.getInstance().getReadableText(this);
        } catch (MetadataException me) {
            result = "(Date Member: " + this._dateMember + ")";
            
            if (_logger.isDebugEnabled()) {
                _logger.debug("Exception getting readable text for TimeFilterNPeriodsExpression", me);
            }
        }
        
        return result;
    }
    
    
    @SASScope
    @Override
    protected String getDefinitionElementName()
    {
        return "TimeNPeriodsFilterExpr";
    }
    @SASScope
    @Override
    protected void writeDefinition(Element thisElement,
                                   WritingContext writingContext) throws MetadataException
                                   {

        super.writeDefinition(thisElement, writingContext);

        // The date member is written as a related object under "DateMember", which
        // consumeRelatedObjects reads back with the same key.
        writeRelatedObject(this._dateMember, thisElement, writingContext, "DateMember");
        
        // The locale is written only when it is set, and writing it raises the model version to
        // VERSION_94.
        if (this._memberLocale != null) {
            this.writeDataLocale(_memberLocale, thisElement, writingContext, "DataLocale");
            writingContext.adjustModelVersion(ModelVersion.VERSION_94);
        }
    }

    

    /**
    * reads the date member from the "timeDateMember" attribute as a constant expression.
    */
   @SASScope
   @Override
   public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException
   {
       super.consumeAttributes(attrsProvider);

       // A missing attribute leaves _dateMember as it was; a present one always becomes a type-3
       // constant.
       String dateMember = attrsProvider.consumeAttr("timeDateMember");

       if (dateMember != null)
       {
           // create a constant expression
           ConstantExpression constant = new ConstantExpression();
           constant.setExpressionType(3);
           // set the date into the expression
           constant.setValue(dateMember);
           _dateMember = constant;
       }
   }


   @SASScope
   @Override
   public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException
   {
       super.consumeRelatedObjects(riHolder);
       
       final String PREFIX_dateMember = "DateMember";
       // The locale is read only when a date member was found, which matches the date-plus-locale
       // data that writeDefinition emits.
       Object dateMember = riHolder.consumeObject(PREFIX_dateMember);
       if (dateMember != null)
       {
           this._dateMember = (ExpressionInterface)dateMember;
           _memberLocale = (Locale)riHolder.consumeForeignObject( "DataLocale" );        
       }
   }

   
   @SASScope
   @Override
   protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException
   {
       super.readDefinitionV1(thisElement, readingContext);

       // Read the date member attribute.
       String dateMember = IQModelImplUtilities.getAttr(thisElement, "timeDateMember");
       if (dateMember != null)
       {
           // create a constant expression
           ConstantExpression constant = new ConstantExpression();
           constant.setExpressionType(3);
           // set the date into the expression
           constant.setValue(dateMember);
           _dateMember = constant;
           
           // Member locale is null
       }
   }
   
   
    @SASScope
    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList)
    {
        super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);

        // Null and expressions that are not model items are left out of the referenced-items list.
        if (_dateMember instanceof AbstractModelItem)
        {
            intoList.add(_dateMember);
        }
    }

    @SASScope
    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject)
    {
        super.replaceDirectReferences(oldObject, newObject);
        // replace returns either the new object or the existing reference, and the result is cast
        // back to an expression.
        this._dateMember = (ExpressionInterface) replace(_dateMember, oldObject, newObject);
    }



    @SASScope
    @Override
    protected void replaceDirectReferencesDuringResourceReplacement(Object oldObject, Object newObject) {
        
        // When the new resource is unresolved, the method returns early, and the superclass
        // replacement is skipped as well.
        if (newObject instanceof PhysicalResource) {
            PhysicalResource newResource = (PhysicalResource)newObject;
            if (newResource.isUnresolved()) {
                return;
            }
        }
        ExpressionInterface whatToCompare = this.getWhatToCompare();
        if (whatToCompare instanceof DataItem) {
            DataItem dataItem = (DataItem)whatToCompare;
            ExpressionInterface hierarchyOfDataItem = dataItem.getExpression();
            if (hierarchyOfDataItem instanceof Hierarchy) {
                Hierarchy hierarchy = (Hierarchy)hierarchyOfDataItem;
                // An unresolved hierarchy also ends the method before the superclass replacement,
                // after logging an error.
                if (hierarchy.isUnresolved()) {
                    _logger.error("Hierarchy is not resolved, string in filter can not be replaced");
                    return;
                }
            }
        }
        // The date string is rewritten only when the utility allows string replacement for this
        // comparison and the change is not a persistence path.
        if (BusinessQueryOLAPUtil.shouldReplaceStringInFilter(whatToCompare, newObject)) {
            if (!BusinessQueryOLAPUtil.isPersistencePath(oldObject, newObject)) {
                //only for string-values, we should go and fix the filter      
                if (this._dateMember instanceof ConstantExpression) {
                    if (null != this._dateMember) {
                        // The previous text is captured before replaceHierarchyInFilter changes
                        // the constant in place, so the debug message can show both values.
                        String prevdate = this._dateMember.toString();
                        BusinessQueryOLAPUtil.replaceHierarchyInFilter(this._dateMember, whatToCompare, newObject);
                        MDXGenerationUtil.applyDebugStatement("Date member replaced from " + prevdate + " to " + this._dateMember.toString(), this.getClass());
                    }
                }    
            }
        }
        
        // The superclass replacement runs last, and only when neither early return was taken.
        super.replaceDirectReferencesDuringResourceReplacement(oldObject, newObject);
        
    }

}
