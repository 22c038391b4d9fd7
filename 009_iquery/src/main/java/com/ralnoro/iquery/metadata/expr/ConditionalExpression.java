package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.entities.persist.EntityHelper;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.PropertyChangeListenee;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AbstractBusinessModelItem;
import com.ralnoro.iquery.metadata.impl.Utils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ConditionalExpression
  extends AbstractBusinessModelItem
  implements ExpressionInterface
{
  /**
   * Fired with no old or new value whenever setIsNegated runs, even if the flag did not change.
   */
  public static final String EVENT_NEGATION_CHANGED = "The negation attribute has changed";
  private boolean negateThisExpression = false;
  private List listeners = new ArrayList();
  private static final int[] VALID_EXPRESSION_TYPES = { 1, 9, 3, 4, 8, 7, 2, 5, 6 };
  // Lazily loaded Prompt class
  static Class promptClass;

  public boolean isNegated()
  {
    return this.negateThisExpression;
  }

  public void setIsNegated(boolean negated)
  {
    this.negateThisExpression = negated;
    fireChangeEvent("The negation attribute has changed");
  }

  /**
   * Usable exactly when getReasonsUnusable reports no reasons; an empty list means usable.
   */
  public boolean isUsableInQuery()
  {
    return getReasonsUnusable().size() == 0;
  }

  public abstract List getReasonsUnusable();

  public int getExpressionType()
  {
    return 9;
  }

  /**
   * The copy starts with an empty listener list so that its changes are not sent to the original's
   * listeners.
   */
  public Object clone()
    throws CloneNotSupportedException
  {
    ConditionalExpression copy = (ConditionalExpression)super.clone();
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

  /**
   * Returns a snapshot, so a listener that adds or removes listeners while an event is being fired
   * does not disturb that iteration.
   */
  public List getListeners()
  {
    return new ArrayList(this.listeners);
  }

  /**
   * Rebroadcasts any change in a child as a definition change, so listeners on this expression
   * also hear about changes nested below it.
   */
  public void propertyChange(PropertyChangeEvent event)
  {
    fireChangeEvent(BusinessModelResourceReferencer.EVENT_OBJECT_DEFINITION_CHANGED);
  }

  protected void fireChangeEvent(String eventName)
  {
    fireChangeEvent(eventName, null, null);
  }

  protected void fireChangeEvent(String eventName, Object oldValue, Object newValue)
  {
    Utils.fireChangeEvent(getListeners(), this, eventName, oldValue, newValue);
  }

  /**
   * The replacement may be a different object from the one passed in; this expression's listener
   * is moved to it so that changes to the new child still reach this expression.
   */
  protected ExpressionInterface singleReplaceResources(ExpressionInterface expression, BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model, boolean replaceFlag)
    throws MetadataException
  {
    ExpressionInterface replaced = (ExpressionInterface)Utils.replaceResource(expression, oldResource, newResource, model, replaceFlag);
    moveThisListener(expression, replaced);
    return replaced;
  }

  /**
   * Replaces entries in place. A DataItem entry is replaced by the result for its expression, so
   * that slot then holds an expression, not the DataItem. Entries of any other type are left
   * unchanged.
   */
  protected void singleReplaceResourcesInList(List list, BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model, boolean replaceFlag)
    throws MetadataException
  {
    for (int i = 0; i < list.size(); i++)
    {
      Object item = list.get(i);
      if ((item instanceof ExpressionInterface))
        list.set(i, singleReplaceResources((ExpressionInterface)item, oldResource, newResource, model, replaceFlag));
      else if ((item instanceof DataItem))
        list.set(i, singleReplaceResources(((DataItem)item).getExpression(), oldResource, newResource, model, replaceFlag));
    }
  }

  protected void moveThisListener(ExpressionInterface oldExpression, ExpressionInterface newExpression)
  {
    if (oldExpression != newExpression)
    {
      removeThisListener(oldExpression);
      addThisListener(newExpression);
    }
  }

  /**
   * If both arguments are the same list object, nothing is done. Either list may be null. Items
   * that cannot take listeners are skipped.
   */
  protected void moveThisListener(List oldList, List newList)
  {
    if (oldList == newList)
      return;
    int i;
    if (oldList != null)
      for (i = 0; i < oldList.size(); i++)
        removeThisListener(oldList.get(i));
    if (newList != null)
      for (i = 0; i < newList.size(); i++)
        addThisListener(newList.get(i));
  }

  protected void addThisListener(Object item)
  {
    if ((item != null) && ((item instanceof PropertyChangeListenee)))
      ((PropertyChangeListenee)item).addListener(this);
  }

  protected void removeThisListener(Object item)
  {
    if ((item != null) && ((item instanceof PropertyChangeListenee)))
      ((PropertyChangeListenee)item).removeListener(this);
  }

  protected int[] getValidExpressionTypes()
  {
    return VALID_EXPRESSION_TYPES;
  }

  /**
   * Stops at the first match; false for any type not in getValidExpressionTypes().
   */
  protected boolean hasValidExpressionType(int expressionType)
  {
    boolean found = false;
    int[] validTypes = getValidExpressionTypes();
    for (int i = 0; (i < validTypes.length) && (!found); i++)
      if (expressionType == validTypes[i])
        found = true;
    return found;
  }

  /**
   * Returns an empty list when the type is valid, otherwise a single reason.
   */
  protected List getReasonsUseOfExpressionWithTypeUnusable(int expressionType)
  {
    List reasons = new ArrayList();
    if (!hasValidExpressionType(expressionType))
      reasons.add(new Reason(this, 2, 31, "Expression.ReferencesInvalidExpressionType.txt", new String[0]));
    return reasons;
  }

  /**
   * A null argument gives one reason built from the caller's message key. Otherwise the argument's
   * own reasons are passed up unchanged.
   */
  protected List getReasonsExprIsUnusableAsExpressionArg(ExpressionInterface expression, String messageKey)
  {
    List reasons = new ArrayList();
    if (expression == null)
      reasons.add(new Reason(this, 2, 32, messageKey, new String[0]));
    else
      reasons.addAll(expression.getReasonsUnusable());
    return reasons;
  }

  /**
   * True as soon as one referenced prompt allows multiple values; false when no prompts are
   * referenced.
   */
  protected boolean hasMultiValuePrompts()
  {
    boolean found = false;
    // The Prompt class is looked up by name only on the first call and cached in promptClass after
    // that.
    List prompts = getResources(promptClass == null ? (promptClass = classForName("com.ralnoro.iquery.metadata.business.Prompt")) : promptClass, 0);
    Iterator iterator = prompts.iterator();
    while ((iterator.hasNext()) && (!found))
    {
      Prompt prompt = (Prompt)iterator.next();
      found = EntityHelper.isMultipleValuesAllowed(prompt.getAttributeDescriptor(), null);
    }
    return found;
  }

  /**
   * A missing class is reported as NoClassDefFoundError, so callers do not have to handle the
   * checked ClassNotFoundException.
   */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
