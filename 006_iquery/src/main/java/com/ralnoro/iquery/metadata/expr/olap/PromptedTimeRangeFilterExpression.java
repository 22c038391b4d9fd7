/*
 * Holds the range prompt that defines a time range filter. setRangePrompt accepts only a non-null
 * prompt and fires EVENT_RANGE_PROMPT_MEMBER_CHANGED. writeDefinition and consumeRelatedObjects
 * save and restore the prompt under the "RangePrompt" name, and the reference and replacement
 * hooks expose it to model traversal. The two accumulateReasons methods report the prompt as
 * unusable in a query when it is missing or has the wrong expression type, and as invalid modeling
 * when it is not a range prompt over OLAP member names.
 */
package com.ralnoro.iquery.metadata.expr.olap;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.IQueryServicesIllegalArgumentException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.storage.jdbc.JDBCDataTypeInfo;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * OLAP Business Layer:  Time range filter whose range is given by a range prompt.
 */
@SASScope
public class PromptedTimeRangeFilterExpression extends AbstractTimeRangeFilterExpression
{
	/**
	 * Event fired when the range prompt changes.
	 */
	public static final String EVENT_RANGE_PROMPT_MEMBER_CHANGED = "The range prompt attribute has changed";
	private Prompt _rangePrompt = null;
		
	private static final Logger _logger = LogManager.getLogger(PromptedTimeRangeFilterExpression.class);
	
	/**
	 * Leaves the range prompt null. When the expression is resolved,
	 * accumulateReasonsItemItselfIsUnusable reports this as a null subexpression until a prompt is
	 * set.
	 */
	public PromptedTimeRangeFilterExpression()
	{
	}
	
	public PromptedTimeRangeFilterExpression(Prompt rangePrompt)
	{
		// Goes through the setter, so a null prompt throws here and a valid one fires the change
		// event during construction.
		setRangePrompt(rangePrompt);
	}

	public void setRangePrompt(Prompt rangePrompt) throws IllegalArgumentException
	{ 
		// A null prompt is rejected: the message is logged and an exception is thrown, and the
		// previously held prompt is kept. The change event fires only when a prompt is accepted.
		if (rangePrompt != null)
		{
			_rangePrompt = rangePrompt;
			fireChangeEvent(EVENT_RANGE_PROMPT_MEMBER_CHANGED);
		} else
		{
			MessageFormatter errmsg = IQMetadataResourceBundle.getMessageFormatter("DataItemTimeFilterNullDateMember.txt");
			_logger.error(errmsg);
			throw new IQueryServicesIllegalArgumentException(errmsg);
		}
	}

	public Prompt getRangePrompt()
	{
		return _rangePrompt;
	}

    @Override
    protected String getDefinitionElementName()
    {
		return "PromptedTimeRangeFilterExpr";
	}
    
    
	public String toString()
	{
		String result = null;
		try
		{
			// The readable text may fail with a MetadataException. In that case a fixed form
			// naming the prompt is returned, so toString itself never throws that exception.
			result = StringExpressionUtil.getInstance().getReadableText(this);
		} catch (MetadataException me)
		{
			result = "PromptedTimeRangeFilterExpression(Prompt=" + _rangePrompt + ")";
			_logger.debug("Exception getting readable text for PromptedTimeRangeFilterExpression", me);
		}
		return result;
	}
    
	public Object clone() throws CloneNotSupportedException {
        PromptedTimeRangeFilterExpression clone = (PromptedTimeRangeFilterExpression)super.clone();
        // super.clone leaves the copy sharing the same prompt object, so it is replaced with the
        // copy made by cloneReferencedExpression.
        clone._rangePrompt = (Prompt)cloneReferencedExpression(_rangePrompt);
        return clone;
    }
    
	
	protected void writeDefinition(Element thisElement, WritingContext writingContext)
		throws MetadataException
	{
		super.writeDefinition(thisElement, writingContext);
        // The "RangePrompt" name must match the one consumeRelatedObjects reads.
        writeRelatedObject(_rangePrompt, thisElement, writingContext, "RangePrompt");
	}
	
	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder)
		throws SAXException
	{
		super.consumeRelatedObjects(riHolder);
        // Assigns the field directly, which skips the null check and change event that
        // setRangePrompt applies.
        _rangePrompt = (Prompt)riHolder.consumeObject("RangePrompt");
	}

	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList)
	{
		super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
		// Adds the prompt so that traversals over referenced items reach it.
		intoList.add(_rangePrompt);
	}

	protected void replaceDirectReferences(Object oldObject, Object newObject)
	{
		super.replaceDirectReferences(oldObject, newObject);
		// Swaps the prompt only when it is oldObject. This direct assignment fires no change
		// event.
		_rangePrompt = (Prompt)replace(_rangePrompt, oldObject, newObject);
	}
	
    protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons)
    {
        super.accumulateReasonsItemItselfIsUnusable(reasons);
        // These checks run only for a resolved expression.
        if (!isUnresolved())
        {
            if (_rangePrompt != null)
            {          
                int expType = _rangePrompt.getExpressionType();
                if (expType != 3)
                {
                    // Only the first JDBC type mapped from the prompt's expression type appears in
                    // the reason message.
                    List expTypes = ExpressionUtil.getJdbcTypes(expType);
                    Object [] reasonArgs = { _rangePrompt, JDBCDataTypeInfo.getJDBCTypeString(1),
                                                    JDBCDataTypeInfo.getJDBCTypeString((Integer)expTypes.get(0)) };
                    Reason reason = new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, 226,
                                                   "DataItemTimeFilterBadExpressionType.fmt.txt",
                                                   reasonArgs);
                    reasons.add(reason);
                }
            }
            else
            {
                Reason reason = new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_EXPRESSION_REFERENCES_NULL_SUBEXPRESSION,
                                                "DataItemTimeFilterNullRangePrompt.txt");
                reasons.add(reason);
            }
        }
    }

    protected void accumulateReasonsPromptsAreUnusable(List<Reason> reasons)
    {
        super.accumulateReasonsPromptsAreUnusable(reasons);
        if (!ExpressionUtil.isRangePrompt(_rangePrompt) || !isOLAPMemberNameDefinition(_rangePrompt)) {
        	Reason reason = new Reason(this, Reason.REASON_INVALID_MODELING, 
        			225,
        			"Expression.InvalidRangeOlapMemberPrompt.fmt.txt", this, _rangePrompt);
        	reasons.add(reason);
        }
    }
}
