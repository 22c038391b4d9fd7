package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;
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
import com.ralnoro.iquery.metadata.expr.olap.BaseFilterExpression;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.util.LocaleUtilities;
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
 * Filter representing a last N periods relative to and including the specified
 * member through member.
 *
 * The N is defined by the nPeriods int property, while the "relative to" member
 * is defined by the date member string property.
 */
@SASScope("ALL")
@SubjectToChange
public class DataItemTimeNPeriodsFilter extends DataItemTimeFilter
{
    /**
     * Event fired when the date member has changed.
     */
    public static final String EVENT_DATE_CHANGED = "The date attribute has changed";

    //////////////////////////////////////////////////////
    //  Member Variables
    //////////////////////////////////////////////////////
    private ExpressionInterface _dateMember = null;
    /**
     * Stays null until setMember runs or a DataLocale object is read back. setDateMember leaves it
     * as it was. While it is null, writeDefinition writes no DataLocale and does not raise the
     * model version.
     */
    private Locale _memberLocale = null;


    private static final Logger _logger = LogManager.getLogger(DataItemTimeNPeriodsFilter.class);

    /**
     * Leaves the member and locale null, so getMember returns null until a member is set or read.
     */
    public DataItemTimeNPeriodsFilter()
    {
        super();
    }

    /**
     * Constructor that initializes this filter object
     *
     * @param nPeriods the number of periods for this filter.
     * @param searchDirection the search direction for this filter.
     * @param date the date member associated with this filter.
     * @deprecated see {@link #DataItemTimeNPeriodsFilter(com.ralnoro.iquery.metadata.expr.ExpressionInterface, java.lang.String, com.ralnoro.iquery.metadata.expr.ExpressionInterface) }
     */
    @Deprecated
    public DataItemTimeNPeriodsFilter(int nPeriods, String searchDirection, String date) throws IllegalArgumentException
    {
        super();
        setnPeriods(nPeriods);
        setSearchDirection(searchDirection);
        // The locale stays null on this path, because setDateMember does not set one.
        setDateMember(date);
    }

    /**
     * Constructor that initializes this filter object
     *
     * @param periods the number of periods for this filter.
     * @param searchDirection the search direction for this filter.
     * @param dateMember the date member associated with this filter.
     */
    public DataItemTimeNPeriodsFilter(ExpressionInterface periods, String searchDirection, ExpressionInterface dateMember) throws IllegalArgumentException
    {
        super();
        setPeriods(periods);
        setSearchDirection(searchDirection);
        // The single-argument setMember falls back to the default viewer locale, so the locale is
        // never null after this constructor.
        setMember(dateMember);
    }

    /**
     * Method that sets the date member associated with this filter and fires an
     * EVENT_DATE_CHANGED event.
     *
     * The member must be non-<code>null</code> (the empty string is allowed).
     *
     * @param date the date member associated with this filter. This can
     * <b>NOT</b> be set to <code>null</code>
     * @throws IllegalArgumentException if the input date member is
     * <code>null</code>.
     *
     * @deprecated see {@link #setMember(com.ralnoro.iquery.metadata.expr.ExpressionInterface, java.util.Locale) }
     */
    public void setDateMember(String date) throws IllegalArgumentException
    {
        Preconditions.ensureNonNull(date, "date", _logger);

        ConstantExpression constant = new ConstantExpression();
        // Expression type 3 is the only type accepted by accumulateReasonsItemItselfIsUnusable. A
        // constant built from a string therefore never reports a bad expression type.
        // consumeAttributes and readDefinitionV1 use the same type.
        constant.setExpressionType(3);
        constant.setValue(date);

        // Replaces whatever member was set before, prompt or otherwise, but leaves _memberLocale
        // unchanged.
        _dateMember = constant;

        fireChangeEvent(EVENT_DATE_CHANGED);
    }

    /**
     * Sets date member and locale.
     *
     * @param date new expression that defines member
     * @param locale new data locale corresponding to the member
     * @throws IllegalArgumentException if <code>date</code> is <code>null</code>
     */
    public void setMember(ExpressionInterface date, Locale locale) throws IllegalArgumentException
    {
        Preconditions.ensureNonNull(date, "date", _logger);

        _dateMember = date;

        // A null locale falls back to the default viewer locale. After this call getMemberLocale
        // is non-null, and writeDefinition always writes a DataLocale.
        if(locale == null)
        {
            locale = LocaleUtilities.getDefaultViewerLocale();
        }
        _memberLocale = locale;

        fireChangeEvent(EVENT_DATE_CHANGED);
    }

    public void setMember(ExpressionInterface date) throws IllegalArgumentException
    {
        setMember(date, null);
    }

    public Locale getMemberLocale()
    {
        return _memberLocale;
    }

    /**
     * Gets the date member constant value that is associated with this filter.
     *
     * @return date member associated with this filter, or the empty string if
     * the member is not a constant (for example a prompt, or an unresolved
     * filter). May not return <code>null</code>.
     *
     * @deprecated see {@link #getMember() }
     */
    @Nonnull public String getDateMember()
    {
        String dataMember;
        // A null member fails instanceof, and so does any non-constant member such as a prompt.
        // Both yield "", so this method never returns null.
        if (_dateMember instanceof ConstantExpression)
        {
            ConstantExpression constant = (ConstantExpression)_dateMember;
            dataMember = constant.getValue();
        }
        else
        {
            dataMember = "";
        }

        return dataMember;
    }

    /**
     * Gets the expression that represents the member that is associated with this filter.
     *
     * @return Value of the expression.  May return <code>null</code>.
     */
    public ExpressionInterface getMember()
    {
        return _dateMember;
    }

    ////////////////////////////////////////////////////////
    //  Reading and writing XML support
    ////////////////////////////////////////////////////////

    /**
     * Internal callback from super-class.
     */
    @Override
    @SASScope
    protected String getDefinitionElementName() {
        return "DataItemTimeNPeriodsFilter";
    }

    /**
     * Internal callback from super-class.
     */
    @Override
    @SASScope
    public void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
    {
        super.writeDefinition( thisElement,  writingContext);

        writeRelatedObject(_dateMember, thisElement, writingContext, "DateMember");

        // A DataLocale is written only when a locale is set. Writing one raises the model version
        // to VERSION_94, while filters without a locale keep whatever version the rest of the
        // model needs.
        if(_memberLocale != null)
        {
            writeDataLocale(_memberLocale, thisElement, writingContext, "DataLocale");
            writingContext.adjustModelVersion(ModelVersion.VERSION_94);
        }
    }

    /**
     * Internal callback from super-class.
     */
    @Override
    @SASScope
    public void consumeAttributes( AttributesProvider attrsProvider ) throws SAXException  {
        super.consumeAttributes(attrsProvider);

        // Attribute form of the member. A plain string is wrapped in a type 3 constant, as
        // setDateMember does. If the attribute is absent, the current member is kept. No locale is
        // set on this path.
        String dateMember = attrsProvider.consumeAttr("dateMember");
        if( null != dateMember )
        {
            ConstantExpression constant = new ConstantExpression();
            constant.setExpressionType(3);
            constant.setValue(dateMember);
            _dateMember = constant;            
        }
    }
    
    /**
     * Internal callback from super-class.
     */
    @Override
    @SASScope
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder ) throws SAXException {
        super.consumeRelatedObjects( riHolder );
        // A DateMember object replaces any constant built earlier from the dateMember attribute;
        // without one that constant is kept.
        ExpressionInterface dateMember = (ExpressionInterface)riHolder.consumeObject( "DateMember" );
        if (dateMember != null)
            _dateMember = dateMember;

        // Counterpart of the DataLocale written by writeDefinition.
        _memberLocale = (Locale)riHolder.consumeForeignObject("DataLocale");
    }

    @Override
    @SASScope
    protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException
    {
        super.readDefinitionV1(thisElement, readingContext);

        String dateMember = IQModelImplUtilities.getAttr(thisElement,"dateMember");
        if (dateMember != null)
        {
            ConstantExpression constant = new ConstantExpression();
            constant.setExpressionType(3);
            constant.setValue(dateMember);
            _dateMember = constant;
        }

    }


    /**
     * Internal marshalling callback from super-class.
     */
    @SASScope
    @Override
    protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons)
    {
        super.accumulateReasonsItemItselfIsUnusable(reasons);

        // The type check is skipped while unresolved. A null member adds no reason.
        if(!isUnresolved())
        {
            if(_dateMember != null)
            {
                int expType = _dateMember.getExpressionType();
                // Any type other than 3 adds a reason. Its arguments are the member, the type
                // string for 1 as the expected type, and the first JDBC type mapped from the
                // member's own type as the actual one.
                if(expType != 3)
                {
                    List expTypes = ExpressionUtil.getJdbcTypes(expType);

                    Object messageArgs[] =
                        {
                            _dateMember,
                            JDBCDataTypeInfo.getJDBCTypeString(1),
                            JDBCDataTypeInfo.getJDBCTypeString((Integer)expTypes.get(0))

                        };

                    Reason reason = new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, 226, "DataItemTimeFilterBadExpressionType.fmt.txt", messageArgs);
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

        // Only Prompt members are checked here. A prompt that fails isValidOlapMemberPrompt adds
        // one reason naming this filter and the prompt.
        if (_dateMember instanceof Prompt && !BaseFilterExpression.isValidOlapMemberPrompt((Prompt)_dateMember))
        {          
          Reason reason = new Reason(this, Reason.REASON_INVALID_MODELING, 225, "Expression.InvalidSingleSelectOlapMemberPrompt.fmt.txt", this, _dateMember);
          reasons.add(reason);          
        }
    }

    /**
     * Internal marshalling callback from super-class.
     */
    @SASScope
    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList)
    {
        super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);

        // Only model items count as references. Constants and a null member are not listed.
        if (_dateMember instanceof AbstractModelItem)
        {
            intoList.add(_dateMember);
        }
    }

    /**
     * Internal marshalling callback from super-class.
     */
    @SASScope
    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject)
    {
        super.replaceDirectReferences(oldObject, newObject);

        // Keeps the member pointing at the replacement when a referenced item is swapped.
        _dateMember = (ExpressionInterface)replace(_dateMember,oldObject,newObject);
    }

    @SASScope
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        DataItemTimeNPeriodsFilter clone = (DataItemTimeNPeriodsFilter)super.clone();

        //
        // must clone all members, except for the _parent back-pointer
        //
        clone._dateMember = cloneReferencedExpression(_dateMember);

        return clone;
    }


    /**
     * Returns the string representation of this DataItemTimeNPeriodsFilter.
     *
     * @return the string representation of this DataItemTimeNPeriodsFilter
     */
    @SASScope
    @Override
    public String toString(Locale locale)
    {
        // The argument order must match the placeholders in the format file: action, periods,
        // direction, member.
        MessageFormatter message = IQModelImplUtilities.getMessageFormatter( "DataItemTimeNPeriodsFilter.toString.fmt.txt",
                                                                             actionTypeMessageFormatter(),
                                                                             getPeriods(),
                                                                             getSearchDirection(),
                                                                             _dateMember );

        return message.getMessage(locale);
    }

}
