/*
 * Holds a literal value as a string together with an explicit expression type code, and each
 * setter fires its own change event. Validation reports a null value, an unset type of 0 and, for
 * type 2, a value that is not missing but that Double.parseDouble rejects. The value and type are
 * saved as attributes of a Constant element, and toString returns the raw value.
 */
package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.impl.AbstractExpression;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class ConstantExpression extends AbstractExpression
  implements ConstantExpressionInterface
{
  public static final String EVENT_EXPRESSION_TYPE_CHANGED = "Expression type changed";
  public static final String EVENT_VALUE_CHANGED = "Value changed";
  /**
   * Stays 0 until set; the no-argument constructor leaves it at 0, which validation reports as
   * unusable.
   */
  private int expressionType;
  private String value;

  /**
   * Makes an empty constant; its value and type are set afterwards.
   */
  public ConstantExpression()
  {
  }

  /**
   * Makes a constant of the given value and expression type.
   */
  public ConstantExpression(String value, int expressionType)
  {
    // Sets the fields directly, so no change events fire during construction.
    this.value = value;
    this.expressionType = expressionType;
  }

  public int getExpressionType()
  {
    return this.expressionType;
  }

  public void setExpressionType(int expressionType)
  {
    this.expressionType = expressionType;
    fireChangeEvent("Expression type changed");
  }

  public String getValue()
  {
    return this.value;
  }

  public void setValue(String value)
  {
    this.value = value;
    fireChangeEvent("Value changed");
  }

  public boolean isMissing()
  {
    // A value judged missing here is exempt from the numeric check during validation.
    return QueryMissingValues.isMissing(this.value);
  }

  /**
   * A constant references no items, so resource replacement does nothing.
   */
  @Override
  protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList)
  {
  }

  @Override
  protected void replaceDirectReferences(Object oldObject, Object newObject)
  {
  }

  @Override
  protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons)
  {
    super.accumulateReasonsItemItselfIsUnusable(reasons);
    if (this.value == null)
      reasons.add(new Reason(this, 2, 33, "ConstantExpression.HasNullValue.txt"));
    if (this.expressionType == 0)
      reasons.add(new Reason(this, 2, 34, "ConstantExpression.HasNoExpressionTypeSet.txt"));
    // Only type 2 is parsed as a number. Example: "12.5" parses and adds nothing, while "abc"
    // throws NumberFormatException and adds a reason that carries "abc".
    if ((this.value != null) && (this.expressionType == 2) && (!isMissing()))
    {
      try
      {
        Double.parseDouble(this.value);
      }
      catch (NumberFormatException e)
      {
        reasons.add(new Reason(this, 2, 73, "ConstantExpression.HasInvalidValue.fmt.txt", this.value));
      }
    }
  }

  // persistence: element "Constant", attributes "type" (expression type code) and "value"

  @Override
  protected String getDefinitionElementName()
  {
    return "Constant"; //$NON-NLS-1$
  }

  @Override
  protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
  {
    super.writeDefinition(thisElement, writingContext);
    IQModelImplUtilities.setAttr(thisElement, "type", Integer.toString(this.expressionType)); //$NON-NLS-1$
    IQModelImplUtilities.setAttr(thisElement, "value", this.value); //$NON-NLS-1$
  }

  @Override
  public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException
  {
    super.consumeAttributes(attrsProvider);
    this.expressionType = attrsProvider.consumeExpressionTypeAttr("type"); //$NON-NLS-1$
    this.value = attrsProvider.consumeAttr("value"); //$NON-NLS-1$
  }

  @Override
  protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException
  {
    String type = IQModelImplUtilities.getAttr(thisElement, "type"); //$NON-NLS-1$
    // An absent type becomes 0, which validation later reports as no type set; a non-numeric type
    // makes Integer.parseInt throw NumberFormatException.
    this.expressionType = type == null ? 0 : Integer.parseInt(type);
    this.value = IQModelImplUtilities.getAttr(thisElement, "value"); //$NON-NLS-1$
  }

  public String toString()
  {
    // Returns null when no value has been set.
    return this.value;
  }
}
