package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AbstractBusinessModelItem;
import com.ralnoro.iquery.metadata.impl.Utils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class ConstantExpression extends AbstractBusinessModelItem
  implements ConstantExpressionInterface
{
  public static final String EVENT_EXPRESSION_TYPE_CHANGED = "Expression type changed";
  public static final String EVENT_VALUE_CHANGED = "Value changed";
  /**
   * Zero means no type has been set; getReasonsUnusable reports it.
   */
  private int expressionType;
  private String value;
  private List listeners = new ArrayList();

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
    this.value = value;
    this.expressionType = expressionType;
  }

  public int getExpressionType()
  {
    return this.expressionType;
  }

  /**
   * Listeners get the event name only; old and new values are passed as null.
   */
  public void setExpressionType(int expressionType)
  {
    this.expressionType = expressionType;
    Utils.fireChangeEvent(this.listeners, this, "Expression type changed", null, null);
  }

  public String getValue()
  {
    return this.value;
  }

  public void setValue(String value)
  {
    this.value = value;
    Utils.fireChangeEvent(this.listeners, this, "Value changed", null, null);
  }

  public boolean isMissing()
  {
    return QueryMissingValues.isMissing(this.value);
  }

  /**
   * A constant references no resources, so this is always a new empty list and resource
   * replacement does nothing.
   */
  public List getResources(Class resourceClass, int flags)
  {
    return new ArrayList();
  }

  public List getDirectlyReferencedItems()
  {
    return new ArrayList();
  }

  public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model)
    throws MetadataException
  {
    replaceResource(oldResource, newResource, model, true);
  }

  public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model, boolean replaceFlag)
    throws MetadataException
  {
  }

  public boolean isUsableInQuery()
  {
    return getReasonsUnusable().size() == 0;
  }

  /**
   * All checks run and their reasons add up. A null value with type 0 gives two reasons. The
   * numeric parse runs only for type 2 and only for a value that is not missing. For example
   * "12.5" and "1e3" pass, and "abc" adds a reason that carries the value.
   */
  public List getReasonsUnusable()
  {
    List reasons = new ArrayList();
    if (this.value == null)
      reasons.add(new Reason(this, 2, 33, "ConstantExpression.HasNullValue.txt", null));
    if (this.expressionType == 0)
      reasons.add(new Reason(this, 2, 34, "ConstantExpression.HasNoExpressionTypeSet.txt", null));
    if ((this.value != null) && (this.expressionType == 2) && (!isMissing()))
    {
      try
      {
        Double.parseDouble(this.value);
      }
      catch (NumberFormatException e)
      {
        reasons.add(new Reason(this, 2, 73, "ConstantExpression.HasInvalidValue.fmt.txt", new String[] { this.value }));
      }
    }
    return reasons;
  }

  public Object clone()
    throws CloneNotSupportedException
  {
    ConstantExpression copy = (ConstantExpression)super.clone();
    copy.listeners = new ArrayList();
    return copy;
  }

  public void addListener(PropertyChangeListener listener)
  {
    Utils.addListener(this.listeners, listener);
  }

  public void removeListener(PropertyChangeListener listener)
  {
    Utils.removeListener(this.listeners, listener);
  }

  public List getListeners()
  {
    return new ArrayList(this.listeners);
  }

  public void propertyChange(PropertyChangeEvent event)
  {
    Utils.fireChangeEvent(this.listeners, this, BusinessModelResourceReferencer.EVENT_OBJECT_DEFINITION_CHANGED, null, null);
  }

  /**
   * Returns the raw value, which is null until setValue is called.
   */
  public String toString()
  {
    return this.value;
  }
}
