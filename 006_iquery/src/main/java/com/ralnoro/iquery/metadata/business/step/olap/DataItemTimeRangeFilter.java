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
import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

@SASScope("ALL")
@SubjectToChange
public class DataItemTimeRangeFilter extends AbstractTimeRangeFilter  
{
  public static final String EVENT_START_DATE_MEMBER_CHANGED = "The Start Date attribute has changed";
  public static final String EVENT_END_DATE_MEMBER_CHANGED = "The End Date attribute has changed";

  ///////////////////////////////////////////////////////////////
  //    Member Variables
  ///////////////////////////////////////////////////////////////

  @Nullable
  private ExpressionInterface _startMember = null;

  @Nullable
  private ExpressionInterface _endMember = null;

  /**
   * A single locale is shared by both ends of the range. Every start and end setter resets it to
   * the default viewer locale, so only consumeRelatedObjects can load a different one.
   */
  private Locale _memberLocale = null;

  private static final Logger _logger = LogManager.getLogger(DataItemTimeRangeFilter.class);


  ///////////////////////////////////////////////////////////////
  //    Constructors
  ///////////////////////////////////////////////////////////////

  public DataItemTimeRangeFilter()
  {
    super();
  }

  /**
   * Creates a new instance of <code>DataItemTimeRangeFilter<code> with the given
   * <code>String</code> arguments.
   *
   * @param startDateMember the start date member's unique name.
   * @param endDateMember the end date member's unique name.
   *
   * @throws IllegalArgumentException if startDateMember or endDateMember is <code>null</code>.
   *
   * @deprecated see {@link #DataItemTimeRangeFilter(com.ralnoro.iquery.metadata.expr.ExpressionInterface, com.ralnoro.iquery.metadata.expr.ExpressionInterface) }
   */
  @Deprecated
  public DataItemTimeRangeFilter( final String startDateMember, final String endDateMember  ) throws IllegalArgumentException
  {
    super();
    // Start is set before end, so a null end throws after the start has already been set.
    setStartDateMember( startDateMember );
    setEndDateMember( endDateMember );
  }

  /**
   * Creates an instance of DataItemTimeRangeFilter
   *
   * @param startDateMember the start date member.
   * @param endDateMember the end date member.
   *
   * @throws IllegalArgumentException if startDateMember or endDateMember is <code>null</code>.
   */
  public DataItemTimeRangeFilter( final ExpressionInterface startDateMember, final ExpressionInterface endDateMember  ) throws IllegalArgumentException
  {
    super();
    // Each setter rejects null and resets the locale to the default viewer locale. A filter built
    // here always has a non-null locale.
    setStartMember( startDateMember );
    setEndMember( endDateMember );
  }


  /**
   * Sets the date member that should be used to user for the start
   * of the date range for this filter and fires an <code>EVENT_START_DATE_MEMBER_CHANGED</code>
   * event.
   *
   * @param startDateMember the date member associated with the start of the date range
   * for this filter.
   * @throws IllegalArgumentException if startDateMember is <code>null</code>.
   *
   * @deprecated see {@link #setStartMember(com.ralnoro.iquery.metadata.expr.ExpressionInterface) }
   */
  @Deprecated
  public void setStartDateMember( @Nonnull String startDateMember  ) throws IllegalArgumentException
  {
    // -- Detect the null pointer exception immediately
    Preconditions.ensureNonNull( startDateMember, "startDateMember", _logger );

    ConstantExpression constant = new ConstantExpression();
    constant.setExpressionType( 3 );
    constant.setValue( startDateMember );
    
    _startMember = constant;

    // a constant member uses the default locale.
    this._memberLocale = LocaleUtilities.getDefaultViewerLocale(); 
    
    fireChangeEvent( EVENT_START_DATE_MEMBER_CHANGED );
  }

  public Locale getMemberLocale()
  {
    return _memberLocale;
  }

  /**
   * Sets the date member that should be used for the end of the date
   * range for this filter object and fires an <code>EVENT_END_DATE_MEMBER_CHANGED</code>
   * event.
   *
   * @param endDateMember the date member associated with the end of the date range
   * for this filter.
   *
   * @throws IllegalArgumentException if endDateMember is <code>null</code>.
   *
   * @deprecated see {@link #setEndMember(com.ralnoro.iquery.metadata.expr.ExpressionInterface) }
   */
  @Deprecated
  public void setEndDateMember( @Nonnull String endDateMember  ) throws IllegalArgumentException
  {
    // -- Detect the null pointer exception immediately
    Preconditions.ensureNonNull( endDateMember, "endDateMember", _logger );

    ConstantExpression constant = new ConstantExpression();
    constant.setExpressionType( 3 );
    constant.setValue( endDateMember );

    _endMember = constant;

    // a constant member uses the default locale.
    this._memberLocale = LocaleUtilities.getDefaultViewerLocale();
    
    fireChangeEvent( EVENT_END_DATE_MEMBER_CHANGED );
  }

  /**
   * Sets the expression that returns the date value that should be used 
   * for the start of the date range for this filter and fires an 
   * <code>EVENT_START_DATE_MEMBER_CHANGED</code> event.
   *
   * @param startDateMember the expression that returns the date member associated 
   * with the start of the date range for this filter.
   * @throws IllegalArgumentException if startDateMember is <code>null</code>.
   *
   */
  public void setStartMember( @Nonnull ExpressionInterface startDateMember ) 
    throws IllegalArgumentException
  {
    // -- Detect the null pointer exception immediately
    Preconditions.ensureNonNull( startDateMember, "startDateMember", _logger );

    _startMember = startDateMember;

    // just sets a default locale.
    this._memberLocale = LocaleUtilities.getDefaultViewerLocale(); 

    fireChangeEvent( EVENT_START_DATE_MEMBER_CHANGED );
  }

  /**
   * Sets the expression that returns the date value that should be used for the end 
   * of the date range for this filter object and fires an 
   * <code>EVENT_END_DATE_MEMBER_CHANGED</code> event.
   *
   * @param endDateMember the expression that returns the date member associated with the 
   * end of the date range for this filter.
   *
   * @throws IllegalArgumentException if endDateMember is <code>null</code>.
   *
   */
  public void setEndMember( @Nonnull ExpressionInterface endDateMember  ) 
    throws IllegalArgumentException
  {
    // -- Detect the null pointer exception immediately
    Preconditions.ensureNonNull( endDateMember, "endDateMember", _logger );

    _endMember = endDateMember;

    // just sets a default locale.
    this._memberLocale = LocaleUtilities.getDefaultViewerLocale(); 

    fireChangeEvent( EVENT_END_DATE_MEMBER_CHANGED );
  }

  /**
   * Returns the date member constant that is used as the start of the date
   * range for this filter object.
   * <p>
   * This member could be null if it was not set or is not a constant.
   *
   * @return the date member used to indicate the start point of the date range
   * for this filter.
   *
   * @deprecated see {@link #getStartMember() }
   */
  @Deprecated
  public String getStartDateMember()
  {
    // Returns null, not "", when the start is unset or is not a constant. This differs from
    // DataItemTimeNPeriodsFilter.getDateMember.
    String startDateMember = null;
    if (_startMember instanceof ConstantExpression)
    {
      ConstantExpression constant = (ConstantExpression)_startMember;
      startDateMember = constant.getValue();
    }

    return startDateMember;
  }

  /**
   * Returns the date member constant that is used as the end of the date
   * range for this filter object.
   * <p>
   * This member could be null if it was not set or is not a constant.
   *
   * @return the date member used to indicate the end point of the date range
   * for this filter.
   *
   * @deprecated see {@link #getEndMember() }
   */
  @Deprecated
  public String getEndDateMember()
  {
    // Returns null when the end is unset or is not a constant.
    String endDateMember = null;
    if (_endMember instanceof ConstantExpression)
    {
      ConstantExpression constant = (ConstantExpression)_endMember;
      endDateMember = constant.getValue();
    }

    return endDateMember;
  }

  /**
   * Returns the expression that returns the date member that is used as 
   * the start of the date range for this filter object.
   * <p>
   * This member could be null if it was not set when creating the object.
   *
   * @return the expression that returns thed date member used to indicate the 
   * start point of the date range for this filter.
   *
   */
  public ExpressionInterface getStartMember()
  {
    return this._startMember;
  }

  /**
   * Returns the expression that returns the date member that is used as the 
   * end of the date range for this filter object.
   * <p>
   * This member could be null if it was not set when creating the object.
   *
   * @return the expression that returns the date member used to indicate the 
   * end point of the date range for this filter.
   *
   */
  public ExpressionInterface getEndMember()
  {
    return this._endMember;
  }

  ///////////////////////////////////////////////////////////////
  //    Reading and writing XML support
  ///////////////////////////////////////////////////////////////

  /**
   * Returns the tag name used to encode this object in xml.
   *
   * @return the tag name used for this object element in xml.
   */
  @Override
  @SASScope
  protected String getDefinitionElementName()
  {
    return "DataItemTimeRangeFilter";
  }


  /**
   * Writes the contents of this <code>DataItemTimeRangeFilter</code> object to the <code>Element</code> object for this model.
   *
   * @param thisElement the <code>Element </code> object that will own the elements created by this method.
   *
   * @throws MetadataException if any errors occur with the model as it is being
   * persisted to xml.
   */
  @Override
  @SASScope
  protected void writeDefinition( Element thisElement, WritingContext writingContext ) throws MetadataException
  {
    super.writeDefinition( thisElement, writingContext );
    
    // Every setter assigns a locale. So once either end has been set through a setter, writing
    // emits a DataLocale and raises the model version to VERSION_94.
    if( this._memberLocale != null )
    {
      writeDataLocale(this._memberLocale, thisElement, writingContext, "DataLocale");
      writingContext.adjustModelVersion(ModelVersion.VERSION_94);
    }

    // These element names must match the ones read in consumeRelatedObjects.
    writeRelatedObject( _startMember, thisElement, writingContext, "StartDateMember" );
    writeRelatedObject( _endMember, thisElement, writingContext, "EndDateMember" );
  }

  @Override
  @SASScope
  public void consumeAttributes( AttributesProvider attrsProvider ) throws SAXException
  {
    super.consumeAttributes(attrsProvider);

    // Attribute form of the members. Each present string is wrapped in a type 3 constant, and an
    // absent attribute keeps the current end. The locale is not touched here.
    String startDateMember = attrsProvider.consumeAttr("startDateMember");
    if( null != startDateMember )
    {
      ConstantExpression constant = new ConstantExpression();
      constant.setExpressionType(3);
      constant.setValue(startDateMember);
      _startMember = constant;      
    }
    
    String endDateMember = attrsProvider.consumeAttr("endDateMember");
    if( null != endDateMember )
    {
      ConstantExpression constant = new ConstantExpression();
      constant.setExpressionType(3);
      constant.setValue(endDateMember);
      _endMember = constant;
    }
}

  @Override
  @SASScope
  public void consumeRelatedObjects(RelatedObjectListsHolder riHolder ) throws SAXException {
    super.consumeRelatedObjects( riHolder );

    // Each end is replaced only when the holder supplies it, so constants built earlier from the
    // startDateMember and endDateMember attributes are kept otherwise.
    ExpressionInterface startMember = (ExpressionInterface)riHolder.consumeObject("StartDateMember");
    if (startMember != null)
      _startMember = startMember;
    ExpressionInterface endMember = (ExpressionInterface)riHolder.consumeObject("EndDateMember");
    if (endMember != null)
      _endMember = endMember;

    // Overwrites the locale set by any setter with the one read back.
    _memberLocale = (Locale)riHolder.consumeForeignObject("DataLocale");
  }

  @Override
  @SASScope
  protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException
  {
    super.readDefinitionV1(thisElement, readingContext);

    // Same handling as consumeAttributes: only present attributes replace an end, and the locale
    // is left alone.
    String startDateMember = IQModelImplUtilities.getAttr(thisElement,"startDateMember");
    if (startDateMember != null)
    {
      ConstantExpression constant = new ConstantExpression();
      constant.setExpressionType(3);
      constant.setValue(startDateMember);
      _startMember = constant;
    }

    String endDateMember = IQModelImplUtilities.getAttr(thisElement,"endDateMember");
    if (endDateMember != null)
    {
      ConstantExpression constant = new ConstantExpression();
      constant.setExpressionType(3);
      constant.setValue(endDateMember);
      _endMember = constant;
    }
  }

  //
  // Internal marshalling callback from super-class
  //
  @SASScope
  @Override
  protected void accumulateDirectlyReferencedItemsInDownwardDefinition( List intoList )
  {
    super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);

    // Only model items count as references. Constants and null ends are skipped, so the list can
    // hold zero, one or two entries.
    if (_startMember instanceof AbstractModelItem)
    {
      intoList.add(_startMember);
    }

    if (_endMember instanceof AbstractModelItem)
    {
      intoList.add(_endMember);
    }
  }

  //
  // Internal marshalling callback from super-class
  //
  @SASScope
  @Override
  protected void replaceDirectReferences( Object oldObject, Object newObject )
  {
    super.replaceDirectReferences(oldObject, newObject);

    // Both ends are checked, because the same item may be referenced as start and end.
    _startMember = (ExpressionInterface)replace(_startMember, oldObject, newObject);
    _endMember = (ExpressionInterface)replace( _endMember, oldObject, newObject );
  }

  /**
   * Internal marshalling callback from super-class.
   */
  @SASScope
  @Override
  protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons)
  {
    super.accumulateReasonsItemItselfIsUnusable(reasons);

    // The type checks are skipped while unresolved, and a null end adds nothing. The end is
    // checked before the start, so its reason comes first in the list.
    if(!isUnresolved())
    {
      if(_endMember != null)
      {
        int expType = _endMember.getExpressionType();
        // Any type other than 3 adds a reason. The arguments are the member, the type string for
        // 1, and the first JDBC type mapped from the member's type.
        if(expType != 3)
        {
            List expTypes = ExpressionUtil.getJdbcTypes(expType);

            Object messageArgs[] =
                {
                    _endMember,
                    JDBCDataTypeInfo.getJDBCTypeString(1),
                    JDBCDataTypeInfo.getJDBCTypeString((Integer)expTypes.get(0))
                };

            Reason reason = new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, 226, "DataItemTimeFilterBadExpressionType.fmt.txt", messageArgs);
            reasons.add(reason);
        }
      }

      if(_startMember != null)
      {
        int expType = _startMember.getExpressionType();
        if(expType != 3)
        {
            List expTypes = ExpressionUtil.getJdbcTypes(expType);

            Object messageArgs[] =
                {
                    _startMember,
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
    // Each end is checked on its own. Two invalid prompts add two reasons.
    validateForPrompt(_startMember, reasons);
    validateForPrompt(_endMember, reasons);
  }
  
  private void validateForPrompt(ExpressionInterface expression, List<Reason> reasons)
  {
    // Non-prompt expressions and null pass without a reason.
    if (expression instanceof Prompt && !BaseFilterExpression.isValidOlapMemberPrompt((Prompt)expression))
    {          
      Reason reason = new Reason(this, Reason.REASON_INVALID_MODELING, 225, "Expression.InvalidSingleSelectOlapMemberPrompt.fmt.txt", this, expression);
      reasons.add(reason);          
    }
  }
 
  // -----------------------------------------------------------------
  // Cloning support
  // -----------------------------------------------------------------

  @SASScope
  @Override
  public Object clone() throws CloneNotSupportedException
  {
    DataItemTimeRangeFilter clone = (DataItemTimeRangeFilter)super.clone();
    
    //
    // must clone all members, except for the _parent back - pointer
    //
    clone._startMember = cloneReferencedExpression(_startMember);
    clone._endMember = cloneReferencedExpression(_endMember);

    return clone;
  }



  @SASScope
  @Override
  public String toString(Locale locale)
  {
    // The argument order must match the placeholders in the format file: action, level, start,
    // end.
    MessageFormatter message = IQModelImplUtilities.getMessageFormatter( "DataItemTimeRangeFilter.toString.fmt.txt",
                                                                         actionTypeMessageFormatter(),
                                                                         _level,
                                                                         _startMember,
                                                                         _endMember );

    return message.getMessage(locale);
  }
}
