/*
 * Models an IS NULL test on one argument expression, negated through the inherited flag. The
 * setter calls moveThisListener before storing the argument, and the persistence readers store it
 * directly and then call listenTo. The definition is written as a NullTest element with a
 * WhatToCompare related object, read back by consumeRelatedObjects or readDefinitionV1. Usability
 * checks, reference replacement and cloning all work on that one field.
 */
package com.ralnoro.iquery.metadata.expr.relational;

import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.impl.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a simple conditional expression that applies the 
 * test-for-empty (is null) condition to a single expression argument.
 *
 */
public class SimpleConditionalExpression_TestForNull extends RelationalConditionalExpression implements BusinessModelResourceReferencer
{
   /**
    * The only argument; a null value is reported by the usability check.
    */
   private ExpressionInterface whatToCompare;

   /**
    * moveThisListener sees the old value before it is overwritten; this setter fires no change
    * event.
    */
   public void setWhatToCompare(ExpressionInterface newExpr)
   {
      moveThisListener(whatToCompare, newExpr);
      whatToCompare = newExpr;
   }

   public ExpressionInterface getWhatToCompare()
   {
      return whatToCompare;
   }

   @Override
   protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList)
   {
      // Only the single argument is contributed to downward definition walks.
      Utils.accumulate(intoList, whatToCompare);
   }

   @Override
   protected void replaceDirectReferences(Object oldObject, Object newObject)
   {
      // The field is reassigned from replace's result; no change event is fired.
      whatToCompare = (ExpressionInterface) replace((Object) whatToCompare, oldObject, newObject);
   }

   /** 
    * {@inheritDoc}
    */
   public void replaceResource(BusinessModelResource oldItem, BusinessModelResource newItem, BusinessModel targetModel) throws MetadataException
   {
      // Convenience form that always traverses the subtree.
      replaceResource(oldItem, newItem, targetModel, true);
   }

   /** 
    * {@inheritDoc}
    */
   public void replaceResource(BusinessModelResource oldItem, BusinessModelResource newItem, BusinessModel targetModel, boolean traverseSubTree) throws MetadataException
   {
      // The argument is replaced first, then one definition-changed event is fired.
      this.whatToCompare = singleReplaceResources(this.whatToCompare, oldItem, newItem, targetModel, traverseSubTree);
      fireChangeEvent(BusinessModelResourceReferencer.EVENT_OBJECT_DEFINITION_CHANGED);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons)
   {
      super.accumulateReasonsItemItselfIsUnusable(reasons);
      // Parent reasons come first, then the argument check with this class's own message key, then
      // the multi-value prompt reason when prompts of that kind are present.
      reasons.addAll(getReasonsExprIsUnusableAsExpressionArg(whatToCompare, 
         "SimpleConditionalExpression_TestForNull.HasEmptyWhatToCompareValue.txt"));
      if (hasMultiValuePrompts()) 
         reasons.add(new Reason(this, 8, 88, 
         "Expression.MultiValuePromptNotSupported.txt", new String[] {}));      
   }

   /**
    * Clone the metadata object tree
    *
    * @return clone of the object
    * @throws CloneNotSupportedException
    */
   public Object clone() throws CloneNotSupportedException
   {
      // A BusinessModelResource argument stays shared with the original; any other non-null
      // argument is cloned and stored through the setter.
      SimpleConditionalExpression_TestForNull clonedElement = (SimpleConditionalExpression_TestForNull)super.clone();
      if (!(this.whatToCompare instanceof BusinessModelResource) && this.whatToCompare != null)
         clonedElement.setWhatToCompare((ExpressionInterface)whatToCompare.clone());
      return clonedElement;
   }

   /** {@inheritDoc} */
   public String toString()
   {
      // Example: argument text Col with negation on gives "(Col IS NOT NULL)"; without negation,
      // "(Col IS NULL)".
      return "(" + Utils.toString(this.whatToCompare) + " IS " + (isNegated() ? "NOT " : "") + "NULL" + ")";
   }

   // persistence: element "NullTest", relationships "WhatToCompare"

   @Override
   protected String getDefinitionElementName()
   {
      return "NullTest"; //$NON-NLS-1$
   }

   @Override
   protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
   {
      super.writeDefinition(thisElement, writingContext);
      // The argument is written under the WhatToCompare relationship that both readers expect.
      writeRelatedObject(whatToCompare, thisElement, writingContext, "WhatToCompare"); //$NON-NLS-1$
   }

   @Override
   public void consumeRelatedObjects(RelatedObjectListsHolder rilsHolder) throws SAXException
   {
      super.consumeRelatedObjects(rilsHolder);
      // Stored directly, bypassing the setter, so listenTo is called here to register on the new
      // argument.
      whatToCompare = (ExpressionInterface) rilsHolder.consumeObject("WhatToCompare"); //$NON-NLS-1$
      listenTo(whatToCompare);
   }

   @Override
   protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException
   {
      super.readDefinitionV1(thisElement, readingContext);
      // The subelement accepts any expression type; listenTo follows for the same reason as in
      // consumeRelatedObjects.
      whatToCompare = (ExpressionInterface) v1_readItemUnderSubelement(thisElement, readingContext, "WhatToCompare", VALID_TYPES_ANY_EXPRESSION); //$NON-NLS-1$
      listenTo(whatToCompare);
   }
}
