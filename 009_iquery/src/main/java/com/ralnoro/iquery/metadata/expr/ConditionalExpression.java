/*
 * Shared base for conditional expressions. It keeps a negation flag, which is saved as an XML
 * attribute and announced through a change event, and gives subclasses helpers for the child
 * expressions they hold. When a resource is replaced inside a child, the replacement helpers swap
 * the child and move this object's change listener from the old child to the new one, so events
 * keep reaching this expression. Validity helpers check a child's expression type against a list
 * that subclasses can override, and collect the reasons a child argument is unusable.
 */
package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.entities.persist.EntityHelper;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.PropertyChangeListenee;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.impl.AbstractExpression;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public abstract class ConditionalExpression
  extends AbstractExpression
  implements ExpressionInterface, BusinessModelResourceReferencer
{
  public static final String EVENT_NEGATION_CHANGED = "The negation attribute has changed";
  private boolean negateThisExpression = false;
  /**
   * Scanned in order by hasValidExpressionType, and subclasses can narrow it by overriding
   * getValidExpressionTypes; 9 is also the type this class reports from getExpressionType.
   */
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
    // Fired after the field is set so listeners read the new value; the message equals
    // EVENT_NEGATION_CHANGED.
    fireChangeEvent("The negation attribute has changed");
  }

  public int getExpressionType()
  {
    return 9;
  }

  protected ExpressionInterface singleReplaceResources(ExpressionInterface expression, BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model, boolean replaceFlag)
    throws MetadataException
  {
    // moveThisListener does nothing when the returned expression is the same object; otherwise it
    // detaches this listener from the old child and attaches it to the new one.
    ExpressionInterface replaced = (ExpressionInterface)Utils.replaceResource(expression, oldResource, newResource, model, replaceFlag);
    moveThisListener(expression, replaced);
    return replaced;
  }

  protected void singleReplaceResourcesInList(List list, BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model, boolean replaceFlag)
    throws MetadataException
  {
    // Elements are replaced in place by index, so size and order are kept. A DataItem entry is
    // replaced by the result for its wrapped expression, so afterwards that slot holds an
    // ExpressionInterface instead of the DataItem; entries of other types are left alone.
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

  protected void moveThisListener(List oldList, List newList)
  {
    // For the same list object it returns at once. Otherwise every old element loses this listener
    // before any new one gains it, so an element present in both lists ends up attached; null
    // lists are skipped.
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
    // Anything that is not a PropertyChangeListenee, including null, is ignored, so lists of mixed
    // types can be passed.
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

  protected boolean hasValidExpressionType(int expressionType)
  {
    boolean found = false;
    int[] validTypes = getValidExpressionTypes();
    // Stops at the first match. Example: with the default list, type 9 matches at index 1 and
    // gives true, while type 0 is absent and gives false.
    for (int i = 0; (i < validTypes.length) && (!found); i++)
      if (expressionType == validTypes[i])
        found = true;
    return found;
  }

  protected List getReasonsUseOfExpressionWithTypeUnusable(int expressionType)
  {
    List reasons = new ArrayList();
    if (!hasValidExpressionType(expressionType))
      reasons.add(new Reason(this, 2, 31, "Expression.ReferencesInvalidExpressionType.txt", new String[0]));
    return reasons;
  }

  protected List getReasonsExprIsUnusableAsExpressionArg(ExpressionInterface expression, String messageKey)
  {
    List reasons = new ArrayList();
    // A missing argument gives one reason that carries the caller's message key; a present one
    // contributes all of its own reasons, which may be none.
    if (expression == null)
      reasons.add(new Reason(this, 2, 32, messageKey, new String[0]));
    else
      reasons.addAll(expression.getReasonsUnusable());
    return reasons;
  }

  protected boolean hasMultiValuePrompts()
  {
    boolean found = false;
    // The Prompt class is resolved by name on the first call and cached in the static field for
    // later calls.
    List prompts = getResources(promptClass == null ? (promptClass = classForName("com.ralnoro.iquery.metadata.business.Prompt")) : promptClass, BusinessModel.SEARCH_NONRECURSIVELY);
    Iterator iterator = prompts.iterator();
    // Stops at the first prompt that allows multiple values; if there are no prompts, the result
    // is false.
    while ((iterator.hasNext()) && (!found))
    {
      Prompt prompt = (Prompt)iterator.next();
      found = EntityHelper.isMultipleValuesAllowed(prompt.getAttributeDescriptor(), null);
    }
    return found;
  }

  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      // A missing class becomes an unchecked error, so callers such as hasMultiValuePrompts need
      // no throws clause.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * The negation flag references no items; subclasses add the expressions they hold.
   */
  @Override
  protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList)
  {
  }

  @Override
  protected void replaceDirectReferences(Object oldObject, Object newObject)
  {
  }

  // persistence: attribute "isNegated", written only when the expression is negated

  @Override
  protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
  {
    super.writeDefinition(thisElement, writingContext);
    IQModelImplUtilities.setBooleanAttr(thisElement, "isNegated", this.negateThisExpression, false); //$NON-NLS-1$
  }

  @Override
  public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException
  {
    super.consumeAttributes(attrsProvider);
    // A missing attribute reads as false, the same default that is passed when writing.
    this.negateThisExpression = attrsProvider.consumeBooleanAttr("isNegated", false); //$NON-NLS-1$
  }

  @Override
  protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException
  {
    this.negateThisExpression = IQModelImplUtilities.getBooleanAttr(thisElement, "isNegated", false); //$NON-NLS-1$
  }
}
