/*
 * Models a SQL LIKE test between a compared expression and a pattern expression, with an optional
 * escape character; the wildcards are fixed at % and _. The setters call moveThisListener and fire
 * change events, while the persistence readers assign the fields directly and then call listenTo
 * themselves. The definition is written as a LikeExpr element with WhatToCompare and Pattern
 * related objects and an optional escapeChar attribute. It is read back either through
 * consumeAttributes followed by consumeRelatedObjects, or through readDefinitionV1. Usability
 * checks, reference replacement, resource replacement and cloning each handle both argument
 * fields.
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
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.impl.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A like conditional expression uses the SQL 'like' operator to compare 
 * two values or expressions.  For example, 
 * <code>Last_Name like 'de Smyth'</code>
 *
 */
public class SimpleConditionalExpression_Like extends RelationalConditionalExpression implements BusinessModelResourceReferencer
{
   /**
    * Event names passed to fireChangeEvent; changing the escape character also fires the pattern
    * event, since the escape changes how the pattern is read.
    */
   public static final String EVENT_WHAT_TO_COMPARE_CHANGED = "What to compare expression changed";
   public static final String EVENT_LIKE_PATTERN_CHANGED = "Pattern expression changed";
   
   /**
    * Left operand of LIKE; it may be null, and the usability check reports that case with its own
    * message.
    */
   private ExpressionInterface whatToCompare;
   private ExpressionInterface patternExpression;

   /** The character that makes the next pattern character literal; null for none. */
   private Character escapeCharacter;

   /** The pattern character that matches any number of characters. */
   private static final Character MATCH_MANY_CHARACTER = Character.valueOf('%');

   /** The pattern character that matches exactly one character. */
   private static final Character MATCH_ONE_CHARACTER = Character.valueOf('_');


   /**
    * moveThisListener is given the old value before the field is overwritten, and listeners are
    * notified only after the new value is stored.
    */
   public void setWhatToCompare(ExpressionInterface newExpr)
   {
      if (newExpr instanceof ConditionalExpression){}
      moveThisListener(whatToCompare, newExpr);
      whatToCompare = newExpr;
      fireChangeEvent(EVENT_WHAT_TO_COMPARE_CHANGED);
   }

   public ExpressionInterface getWhatToCompare()
   {
      return whatToCompare;
   }

   /**
    * Same order as setWhatToCompare: swap listeners with the old value still at hand, store, then
    * fire the pattern event.
    */
   public void setPatternExpression(ExpressionInterface newExpr)
   {
      if (newExpr instanceof ConditionalExpression){}
      moveThisListener(patternExpression, newExpr);
      patternExpression = newExpr;
      fireChangeEvent(EVENT_LIKE_PATTERN_CHANGED);
   }

   public ExpressionInterface getPatternExpression()
   {
      return patternExpression;
   }

   /**
    * @return the escape character of the pattern, or null if the pattern has none
    */
   public Character getEscapeCharacter()
   {
      return escapeCharacter;
   }

   /**
    * Passing null removes the escape; the change is reported as a pattern change rather than under
    * a separate event.
    */
   public void setEscapeCharacter(Character escape)
   {
      escapeCharacter = escape;
      fireChangeEvent(EVENT_LIKE_PATTERN_CHANGED);
   }

   /**
    * @return the pattern character that matches any number of characters (%)
    */
   public Character getMatchManyCharacter()
   {
      return MATCH_MANY_CHARACTER;
   }

   /**
    * @return the pattern character that matches exactly one character (_)
    */
   public Character getMatchOneCharacter()
   {
      return MATCH_ONE_CHARACTER;
   }

   /**
    * Both arguments go into the list for walks down the definition, compared expression first.
    */
   @Override
   protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList)
   {
      Utils.accumulate(intoList, whatToCompare);
      Utils.accumulate(intoList, patternExpression);
   }

   /**
    * Each field is reassigned from replace's result, so one call checks both arguments; no change
    * event is fired here.
    */
   @Override
   protected void replaceDirectReferences(Object oldObject, Object newObject)
   {
      whatToCompare = (ExpressionInterface) replace((Object) whatToCompare, oldObject, newObject);
      patternExpression = (ExpressionInterface) replace((Object) patternExpression, oldObject, newObject);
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
      // Both arguments are replaced before a single definition-changed event is fired for the
      // whole expression.
      this.whatToCompare     = singleReplaceResources(this.whatToCompare,     oldItem, newItem, targetModel, traverseSubTree);
      this.patternExpression = singleReplaceResources(this.patternExpression, oldItem, newItem, targetModel, traverseSubTree);
      fireChangeEvent(BusinessModelResourceReferencer.EVENT_OBJECT_DEFINITION_CHANGED);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons)
   {
      // Parent reasons come first, then one check per argument, each with its own message key so a
      // missing pattern is reported apart from a missing compared value.
      super.accumulateReasonsItemItselfIsUnusable(reasons);
      reasons.addAll(getReasonsExprIsUnusableAsExpressionArg(whatToCompare,
            "SimpleConditionalExpression_Like.HasNullWhatToCompare.txt"));
      reasons.addAll(getReasonsExprIsUnusableAsExpressionArg(patternExpression,
            "SimpleConditionalExpression_Like.HasNullPattern.txt"));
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
      // Arguments that are BusinessModelResource instances stay shared with the original; other
      // non-null ones are cloned and stored through the setters, so the clone goes through the
      // usual listener and event path.
      SimpleConditionalExpression_Like clonedElement = (SimpleConditionalExpression_Like)super.clone();
      if (!(this.whatToCompare instanceof BusinessModelResource) && this.whatToCompare != null)
         clonedElement.setWhatToCompare((ExpressionInterface)whatToCompare.clone());
      if (!(this.patternExpression instanceof BusinessModelResource) && this.patternExpression != null)
         clonedElement.setPatternExpression((ExpressionInterface)patternExpression.clone());
      return clonedElement;
   }
   
   /**
    * {@inheritDoc}
    */
   public String toString()
   {
      try
      {
         // Example: compared text Last_Name, pattern 'de%', negated gives "(Last_Name NOT LIKE
         // 'de%')"; the escape character is not shown.
         return "(" + 
            StringExpressionUtil.getInstance().getText(this.whatToCompare) + (isNegated() ? " NOT" : "")+ 
            " LIKE " + 
            StringExpressionUtil.getInstance().getText(this.patternExpression) + 
            ")";
      } catch (MetadataException ex)
      {
         // A MetadataException from getText yields an empty string instead of propagating out of
         // toString.
         return "";
      }
   }

   // persistence: element "LikeExpr", relationships "WhatToCompare", "Pattern", attribute "escapeChar"

   @Override
   protected String getDefinitionElementName()
   {
      return "LikeExpr"; //$NON-NLS-1$
   }

   @Override
   protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
   {
      super.writeDefinition(thisElement, writingContext);
      // The attribute is omitted when there is no escape; both readers turn a missing attribute
      // back into null.
      if (escapeCharacter != null) IQModelImplUtilities.setAttr(thisElement, "escapeChar", escapeCharacter.toString()); //$NON-NLS-1$
      writeRelatedObject(whatToCompare, thisElement, writingContext, "WhatToCompare"); //$NON-NLS-1$
      writeRelatedObject(patternExpression, thisElement, writingContext, "Pattern"); //$NON-NLS-1$
   }

   @Override
   public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException
   {
      super.consumeAttributes(attrsProvider);
      // The null default leaves the expression without an escape when the attribute is absent.
      escapeCharacter = attrsProvider.consumeCharAttr("escapeChar", null); //$NON-NLS-1$
   }

   @Override
   public void consumeRelatedObjects(RelatedObjectListsHolder rilsHolder) throws SAXException
   {
      super.consumeRelatedObjects(rilsHolder);
      // Fields are set directly, bypassing the setters, so no events fire and listenTo must be
      // called for each argument here.
      whatToCompare = (ExpressionInterface) rilsHolder.consumeObject("WhatToCompare"); //$NON-NLS-1$
      patternExpression = (ExpressionInterface) rilsHolder.consumeObject("Pattern"); //$NON-NLS-1$
      listenTo(whatToCompare);
      listenTo(patternExpression);
   }

   @Override
   protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException
   {
      super.readDefinitionV1(thisElement, readingContext);
      String esc = IQModelImplUtilities.getAttr(thisElement, "escapeChar"); //$NON-NLS-1$
      // A null or empty attribute gives no escape; otherwise only the first character is kept,
      // e.g. "!ab" becomes '!'.
      escapeCharacter = esc == null || esc.length() == 0 ? null : Character.valueOf(esc.charAt(0));
      // Both subelements accept any expression type.
      whatToCompare = (ExpressionInterface) v1_readItemUnderSubelement(thisElement, readingContext, "WhatToCompare", VALID_TYPES_ANY_EXPRESSION); //$NON-NLS-1$
      patternExpression = (ExpressionInterface) v1_readItemUnderSubelement(thisElement, readingContext, "Pattern", VALID_TYPES_ANY_EXPRESSION); //$NON-NLS-1$
      listenTo(whatToCompare);
      listenTo(patternExpression);
   }
}
