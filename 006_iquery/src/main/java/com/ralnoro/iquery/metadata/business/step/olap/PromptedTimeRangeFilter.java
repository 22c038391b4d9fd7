package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.util.Preconditions;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.storage.jdbc.JDBCDataTypeInfo;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A time range filter whose range comes from one prompt. There is no attribute or V1 read path, so
 * the prompt is restored only from the RangePrompt related object.
 */
public class PromptedTimeRangeFilter extends AbstractTimeRangeFilter {
    
    public static final String EVENT_RANGE_PROMPT_MEMBER_CHANGED = "The range prompt attribute has changed";

    private Prompt _rangePrompt = null;
    
    private static final Logger _logger = LogManager.getLogger(PromptedTimeRangeFilter.class);

    //
    // CONSTRUCTORS
    //

    /**
      * Constructs an empty object. This is equivalent to an object 
      * in an unresolved condition.
      */
    public PromptedTimeRangeFilter()  {
        // Leaves the prompt null, so getRangePrompt returns null until a prompt is set or read.
        super();
    }
    
    /**
     * Constructs an object that filters with the given range prompt.
     * 
     *  @param rangePrompt the <code>Prompt</code> used in the filter. 
     *      To change it later, use the 
     *      {@link #setRangePrompt(com.ralnoro.iquery.metadata.business.Prompt) setRangePrompt()}
     *      method. 
     * @throws IllegalArgumentException if <code>rangePrompt</code> is 
     *      <code>null</code>. 
     */
    public PromptedTimeRangeFilter(@Nonnull final Prompt rangePrompt)  
    {
           super();
           setRangePrompt(rangePrompt);
    }

    //
    // PUBLIC
    //

    /**
     * Sets the range prompt associated with this filter and fires an
     * <code>EVENT_RANGE_PROMPT_MEMBER_CHANGED</code> event.
     * @param rangePrompt the prompt used to range a time based dataitem.
     * @throws IllegalArgumentException if <code>rangePrompt</code> is <code>null</code>.
     */
    public void setRangePrompt(@Nonnull Prompt rangePrompt) 
    throws IllegalArgumentException {
        // A null prompt throws before the field or any event changes. The checked value is what
        // gets stored.
        _rangePrompt = Preconditions.ensureNonNull(rangePrompt, "rangePrompt", _logger);
        fireChangeEvent(EVENT_RANGE_PROMPT_MEMBER_CHANGED);
    }
    


    /**
     * Gets <code>Prompt</code> used as a member range
     * selector in the filter. 
     * @return the range prompt used in the filter. May return <code>null</code>. 
     */
    public Prompt getRangePrompt() {
        return _rangePrompt;
    }
    
    ///////////////////////////////////////////////////////////////
    //    Reading and writing XML support
    ///////////////////////////////////////////////////////////////

    @Override
    @SASScope
    protected String getDefinitionElementName()
    {
      return "PromptedTimeRangeFilter";
    }

    @Override
    @SASScope
    protected void writeDefinition( Element thisElement, WritingContext writingContext ) throws MetadataException
    {
      super.writeDefinition(thisElement, writingContext);
      // This element name must match the one read in consumeRelatedObjects.
      writeRelatedObject( _rangePrompt, thisElement, writingContext, "RangePrompt" );
    }

    @Override
    @SASScope
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder ) throws SAXException {
      super.consumeRelatedObjects( riHolder );  
      // Assigns unconditionally. This is the only read path that restores the prompt.
      _rangePrompt = (Prompt)riHolder.consumeObject("RangePrompt");
    }

    // -----------------------------------------------------------------
    // Marshalling support
    // -----------------------------------------------------------------
    @SASScope
    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList)
    {
        super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
        // Prompt is a ModelItem, so it is added without the instanceof test the date filters use.
        intoList.add( _rangePrompt );
    }
    @Override
    @SASScope
    protected void replaceDirectReferences( Object oldObject, Object newObject )
    {
        super.replaceDirectReferences(oldObject, newObject);
        _rangePrompt = (Prompt)replace( _rangePrompt, oldObject, newObject );
    }
    
    /**
     * Internal marshalling callback from super-class.
     */
    @SASScope
    @Override
    protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons)
    {
        super.accumulateReasonsItemItselfIsUnusable(reasons);

        // The type check is skipped while unresolved or while no prompt is set.
        if(!isUnresolved())
        {
            if(_rangePrompt != null)
            {
                int expType = _rangePrompt.getExpressionType();
                // A prompt whose expression type is not 3 adds a reason. The arguments are the
                // prompt, the type string for 1, and the first JDBC type mapped from the prompt's
                // type.
                if(expType != 3)
                {
                    List expTypes = ExpressionUtil.getJdbcTypes(expType);

                    Object messageArgs[] =
                    {
                        _rangePrompt,
                        JDBCDataTypeInfo.getJDBCTypeString(1),
                        JDBCDataTypeInfo.getJDBCTypeString((Integer)expTypes.get(0))

                    };

                    Reason reason = new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, 226, "DataItemTimeFilterBadExpressionType.fmt.txt", messageArgs);
                    reasons.add(reason);
                }
            }
        }
    }

    
    /**
     * Returns the string representation of this filter
     *
     * @return the string representation of this filter
     */
    @SASScope
    @Override
    public String toString(Locale locale)
    {
        // The argument order must match the placeholders in the format file: action, level,
        // prompt.
        MessageFormatter message = IQModelImplUtilities.getMessageFormatter( "PromptedTimeRangeFilter.toString.fmt.txt",
                                                                             actionTypeMessageFormatter(),
                                                                             _level,
                                                                             _rangePrompt );
        
        return message.getMessage(locale);
    }


}
