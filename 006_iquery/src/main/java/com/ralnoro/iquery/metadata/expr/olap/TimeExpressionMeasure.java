package com.ralnoro.iquery.metadata.expr.olap;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.IQueryServicesIllegalArgumentException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.impl.AbstractExpression;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * This expression refers to a OLAP Measure with a function and starting
 * period.
 * <p>
 * 
 * <p>
 * The term "time expression measure" is a bit of a misnomer, since it
 * doesn't refer to just any kind of Measure, but rather to a measure that
 * is produced by applying a time function to an underlying measure.
 * <p>
 * 
 * <p>
 * For instance the "Total Earnings FY1 vs. FY2" is a Time Expression
 * Measure whose measure would be "Total Earnings" and
 * <p>
 * whose function is the set of time comparisons. 
 * 
 */

 @SASScope( "ALL" )
 @SubjectToChange
public class TimeExpressionMeasure extends AbstractExpression implements ExpressionInterface
{
  /**
   * Event identifiers fired when the corresponding attribute changes.
   */
  public static final String EVENT_TIME_MEASURE_CHANGED = "Measure changed";
  public static final String EVENT_TIME_FUNCTION_CHANGED = "Function changed";
  public static final String EVENT_START_PERIOD_CHANGED = "The Starting Period attribute has changed";
  
  public static final String DIFFERENCE_PREVIOUS_PERIOD = "DIFFERENCE_PREVIOUS_PERIOD";
  public static final String DIFFERENCE_PREVIOUS_YEAR = "DIFFERENCE_PREVIOUS_YEAR";
  public static final String PERCENTCHANGE_PREVIOUS_PERIOD = "PERCENTCHANGE_PREVIOUS_PERIOD";
  public static final String PERCENTCHANGE_PREVIOUS_YEAR = "PERCENTCHANGE_PREVIOUS_YEAR";
  public static final String CUMULATIVE = "CUMULATIVE";

  private String /* Period */ _startingPeriod = null;
  private DataItem _measure      = null;
  private String /* Enumerated TimeFunction */ _function = null;
  private static final Logger _logger = LogManager.getLogger(TimeExpressionMeasure.class);
  /**
   * Empty Constructor, used when creating an expression in two steps.
   */
  public TimeExpressionMeasure()
  {
    // default
  }

  /**
   * Constructor see setMeasure and setFunction for
   * more details of the arguments.
   * @param measure Measure which the TimeFunction will be applied to see setMeasure for more details.
   * @param function TimeFunction to apply
   */  
  public TimeExpressionMeasure( DataItem measure, String function )
  {
    // Function is validated before measure, so a bad function throws first. Once constructed, both
    // fields are non-null because each setter throws on null.
    setFunction( function );
    setMeasure( measure );
  }

  /**
   * Sets the DataItem that is interpreted as a measure to apply
   * the time functions to.
   *
   * See also setFunction, getMeasure, getFunction
   * @param measure DataItem that represents a real measure (which was modified with a time function)
   */
  public void setMeasure( DataItem measure ) throws IllegalArgumentException
  {
    if (measure != null)
    {
      // The item must report expression type 2, the same code this class returns from
      // getExpressionType. Null and a mismatched type both raise the same message.
      if (measure.getExpressionType() != 2)
      {
        throw new IQueryServicesIllegalArgumentException(IQModelImplUtilities.getMessageFormatter("TimeExpressionMeasureNullMeasureName.txt"));
      }
    }
    else
    {
      throw new IQueryServicesIllegalArgumentException(IQModelImplUtilities.getMessageFormatter("TimeExpressionMeasureNullMeasureName.txt"));
    }
    // Test that the DataItems expression is either a Measure or a 
    // StringExpression (for business model measures)
    ExpressionInterface expression = measure.getExpression();
    Utils.ensureProperArgumentType(measure, new Class[]{ExpressionInterface.class});
    // A StringExpression is accepted as well as a physical Measure, because business model
    // measures carry a StringExpression.
    if (!(expression instanceof Measure) && !(expression instanceof StringExpression))
    {
      throw new IQueryServicesIllegalArgumentException(IQModelImplUtilities.getMessageFormatter("TimeExpressionMeasureNotAMeasure.txt"));
    }
    
    // The field is assigned only after every check passes. A rejected call keeps the previous
    // measure and fires no event.
    _measure = measure;
    fireChangeEvent( EVENT_TIME_MEASURE_CHANGED );
  }

  /**
   * Returns the DataItem that is interpreted as a measure to apply
   * the time functions to.
   *
   * See also setMeasure, setFunction, getFunction
   * @return DataItem that represents a real measure (which was modified with a time function)
   */
  public DataItem getMeasure()
  {
    return _measure;
  }

  /**
   * Sets the function used to modify the measure. See "public static final String"
   * in this class to see which functions are allowed.
   *
   * See also setMeasure, getMeasure, getFunction
   * @param function String of the function. See "public static final String" in this class to see which functions are allowed.
   * @exception IQueryServicesIllegalArgumentException if the function's name is invalid
   */
  public void setFunction( String function ) throws IllegalArgumentException
  {
    // Matching is exact and case-sensitive against the five constants. Null or any other string is
    // logged and rejected, and the current function is left unchanged.
    if( function != null && ( function.equals( DIFFERENCE_PREVIOUS_PERIOD ) ||
                              function.equals( DIFFERENCE_PREVIOUS_YEAR ) ||
                              function.equals( PERCENTCHANGE_PREVIOUS_YEAR ) ||               
                              function.equals( PERCENTCHANGE_PREVIOUS_PERIOD ) ||
                              function.equals( CUMULATIVE ) ) )
    {
       // a TimeFunction's string value is never null
      _function = function;
      fireChangeEvent( EVENT_TIME_FUNCTION_CHANGED );
    }
    else
    {
      MessageFormatter errmsg;
      
      errmsg = IQModelImplUtilities.getMessageFormatter("TimeExpressionMeasureInvalidFunction.txt");
      _logger.error(errmsg);
      
      throw new IQueryServicesIllegalArgumentException( errmsg );
    }
  }
  
  /**
   * Returns the function used to modify the measure. See "public static final String"
   * in this class to see which functions are allowed.
   *
   * See also setMeasure, setFunction, getMeasure
   * @return String of the function. See "public static final String" in this class to see which functions are allowed.
   */
  public String getFunction()
  {
    return _function;
  }

  /**
   * Sets the period used to start the function calculation.
   * 
   * For example: "Total Earnings FY1 vs. FY2" has startingPeriod
   *       FY1 defined.
   * @param startingPeriod Name of the period to use as a starting point (can be null)
   */
  public void setPeriod( String startingPeriod )
  {
    // The period is never validated, and null is allowed. The event fires on every call, even when
    // the value does not change.
    _startingPeriod = startingPeriod;
    fireChangeEvent( EVENT_START_PERIOD_CHANGED );
  }
  
  /**
   * Gets the period used to start the function calculation.
   * 
   * For example: "Total Earnings FY1 vs. FY2" has startingPeriod
   *       FY1 defined.
   * @return Name of the period used as a starting point (or maybe null)
   * 
   */
  public String getPeriod()
  {
    return _startingPeriod;
  }

  @Override
public int getExpressionType()
  {
    return 2;
  }

 
  @Override
  @SASScope
  public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model) throws MetadataException
  {
    replaceResource(oldResource, newResource, model, true);
  }

  @Override
  @SASScope
  public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model, boolean recursive) throws MetadataException
  {
    DataItem oldTimeItem = _measure;
    _measure =  (DataItem)Utils.replaceResource(_measure, oldResource, newResource, model, recursive);
    // Listeners are moved only when the replacement yields a different object. When the measure is
    // unaffected, the current listening stays as it is.
    if(oldTimeItem != _measure)
    {
      moveListeningTo(oldTimeItem, _measure);
    }
    
  }
    
  @Override
  @SASScope
  protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons)
  {
    // Values loaded from XML bypass the setters' checks. This method reports a null measure, a
    // null function or a non-measure expression as reasons instead of throwing.
    super.accumulateReasonsItemItselfIsUnusable(reasons);
    // check for null measure
    if (_measure == null)
    {
      reasons.add(new Reason(this,
                             Reason.REASON_NOT_USABLE_IN_QUERY,
                             99,
                             "TimeExpressionMeasure.measureIsNull.txt")); //$NON-NLS-1$

    }
    // check for null function
    if (_function == null)
    {
      reasons.add(new Reason(this,
                             Reason.REASON_NOT_USABLE_IN_QUERY,
                             100, 
                             "TimeExpressionMeasure.FunctionIsNull.txt")); //$NON-NLS-1$

    }
    // Check that the DataItem is a measure
    DataItem da = this.getMeasure();
    if (da != null)
    {
      ExpressionInterface ex = da.getExpression();
      if (!(ex instanceof Measure) && !(ex instanceof StringExpression))
      {
        // Test that the DataItems expression is either a Measure or a 
        // StringExpression (for business model measures)
        reasons.add(new Reason(this,Reason.REASON_NOT_USABLE_IN_QUERY,202,
                               "TimeExpressionMeasureNotAMeasure.txt")); //$NON-NLS-1$
      }
    }
  }

  @Override
  @SASScope
  protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList)
  { intoList.add(_measure); } // might be null

  @Override
  @SASScope
  protected void replaceDirectReferences(Object oldObject, Object newObject)
  {
    // This assigns without the setter's checks and without firing a change event.
    _measure = (DataItem)replace(_measure, oldObject, newObject);
  }

 

  @Override
  @SASScope
  public Object clone() throws CloneNotSupportedException
  {
    TimeExpressionMeasure clone;
    clone = (TimeExpressionMeasure) super.clone();
    // The clone shares the same measure DataItem as this object; it is not copied.
    clone._measure      = _measure;
    clone._function     = _function;
    
    return clone;
  }

  @Override
  @SASScope
  protected void writeDefinition(Element thisElement, WritingContext writingContext)
          throws MetadataException
  {
    writeRelatedObject(_measure, thisElement, writingContext, "Measure");
    // The current format stores the function as "ftn" and the measure under "Measure".
    // consumeAttributes and consumeRelatedObjects read the same names, so renaming one side breaks
    // round-tripping.
    IQModelImplUtilities.setAttr(thisElement, "ftn", _function);

    IQModelImplUtilities.setAttr(thisElement, "period", _startingPeriod);
  }

  @Override
@SASScope
  public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException
  {
    super.consumeAttributes(attrsProvider);
    // Fields are assigned directly, with no validation and no change events. The function string
    // is interned, like the V1 reader does.
    _function = attrsProvider.consumeAttrAndInternResult("ftn");
    _startingPeriod = attrsProvider.consumeAttr("period");
  } 
    
  @Override
@SASScope
  public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException
  {
    super.consumeRelatedObjects(riHolder);
    _measure = (DataItem)riHolder.consumeObject("Measure");
  } 
    
  @Override
@SASScope
  protected void readDefinitionV1(Element thisElement, ReadingContext readingContext)
          throws MetadataException
  {
    // The V1 layout uses different names from the current one: the measure sits under "Expression"
    // and the function under "function" instead of "ftn".
    _measure = (DataItem)v1_readItemUnderSubelement(thisElement, readingContext, "Expression",
            new Class[] { ExpressionInterface.class });
    _function = IQModelImplUtilities.getAttrAndInternResult(thisElement, "function");
    _startingPeriod = IQModelImplUtilities.getAttr(thisElement, "period");
  }
  
  @Override
@SASScope
  protected String getDefinitionElementName()
  {
    return "TimeExpressionMeasure";
  }

  /**
   * For easy reading or debugging.
   * 
   */
  @Override
@SASScope
  public String toString()
  {
    return "(OLAP Time Measure: " + _function + " " + _startingPeriod + " " + Utils.toString(_measure) + "))"; 
  }

}
