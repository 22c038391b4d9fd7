/*
 * Base class for OLAP time filters that search a number of periods in a direction. The period
 * count is kept as an expression: a plain integer is wrapped in a ConstantExpression of expression
 * type 2, while other expressions such as prompts are stored as given. The setters validate the
 * direction and constant period counts and fire change events; the XML readers assign fields
 * directly and turn a legacy nPeriods attribute into the same constant form. Usability checks
 * report period expressions whose type is not 2 and prompts that are not single-selection. The
 * period expression also takes part in reference tracking, replacement and cloning.
 */
package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.IQueryServicesIllegalArgumentException;
import com.ralnoro.iquery.metadata.MetadataException;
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
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public abstract class DataItemTimeFilter extends BaseFilter
   {
   public static final String EVENT_SEARCH_DIRECTION_CHANGED = "Search direction changed";
   public static final String EVENT_PERIODS_CHANGED = "Number of periods changed";
   /**
    * Holds the same string as EVENT_PERIODS_CHANGED; both period setters fire it.
    */
   @Deprecated
   public static final String EVENT_NPERIODS_CHANGED = "Number of periods changed";

   public static final String FORWARD = "FORWARD";
   public static final String BACKWARD = "BACKWARD";

   /**
    * FORWARD or BACKWARD when set through setSearchDirection; the readers store whatever string
    * they find, possibly null.
    */
   private String _searchDirection;
   /**
    * Null until set or read; a plain count is stored as a type-2 ConstantExpression.
    */
   private ExpressionInterface _periods;       // Instead of nPeriods

   private static final Logger _logger = LogManager.getLogger(DataItemTimeFilter.class);


   //========================================
   // Mutators
   //========================================
   
   public void setnPeriods(int nPeriods)
      {
      // Negative counts are rejected; e.g. 3 becomes a ConstantExpression of type 2 with value
      // "3".
      if (nPeriods < 0)
         throw new IQueryServicesIllegalArgumentException(IQModelImplUtilities.getMessageFormatter("DataItemTimeFilter.BadPeriods.txt"));
      ConstantExpression constant = new ConstantExpression();
      constant.setExpressionType(2);
      constant.setValue(Integer.toString(nPeriods));
      _periods = constant;
      fireChangeEvent(EVENT_NPERIODS_CHANGED);
      }

   @SASScope
   public void setPeriods(ExpressionInterface periods)
      {
      // Only constant expressions are validated: the type must be 2 and the value must parse as a
      // non-negative int, or Integer.parseInt throws NumberFormatException, or an
      // IQueryServicesIllegalArgumentException is thrown. Other expressions, and null, are stored
      // unchecked.
      if (periods instanceof ConstantExpression)
         {
         ConstantExpression constant = (ConstantExpression) periods;
         if (constant.getExpressionType() != 2)
            throw new IQueryServicesIllegalArgumentException(IQModelImplUtilities.getMessageFormatter("DataItemTimeFilter.InvalidPeriodExpressionType.txt"));
         int nPeriods = Integer.parseInt(constant.getValue());
         if (nPeriods < 0)
            throw new IQueryServicesIllegalArgumentException(IQModelImplUtilities.getMessageFormatter("DataItemTimeFilter.BadPeriods.txt"));
         }
      _periods = periods;
      fireChangeEvent(EVENT_NPERIODS_CHANGED);
      }

   public void setSearchDirection(String searchDirection)
           throws IllegalArgumentException
      {
      // Comparison is exact and case-sensitive, so "forward" or null is rejected.
      if (!BACKWARD.equals(searchDirection) && !FORWARD.equals(searchDirection))
         {
           MessageFormatter errmsg = IQModelImplUtilities.getMessageFormatter("DataItemTimeFilterBadSearchDirection.txt");
           _logger.error(errmsg);
           throw new IQueryServicesIllegalArgumentException(errmsg);
         }
      _searchDirection = searchDirection;
      fireChangeEvent(EVENT_SEARCH_DIRECTION_CHANGED);
      }

   //========================================
   // Accessors
   //========================================
   /**
    * Returns the number of periods when the periods are a numeric constant
    * expression, otherwise 0.
    */
   public int getnPeriods()
      {
      int nPeriods = 0;
      if (_periods instanceof ConstantExpression)
         {
         ConstantExpression constant = (ConstantExpression) _periods;
         try
            {
            // A constant whose value does not parse, e.g. "abc", leaves the result at 0 and is
            // logged at debug level.
            nPeriods = Integer.valueOf(constant.getValue()).intValue();
            }
         catch (NumberFormatException nfe)
            {
            _logger.debug("The _periods value was not a valid numeric", nfe);
            }
         }
      return nPeriods;
      }

   public ExpressionInterface getPeriods()
      {
      return _periods;
      }

   public String getSearchDirection()
      {
      return _searchDirection;
      }
    

   //========================================
   // Xml-related Methods
   //========================================
   @SASScope
   @Override
   public void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
      {
      // Superclass attributes are written first, then the direction attribute and the period
      // expression as a related object named "Periods".
      super.writeDefinition (thisElement, writingContext);

      // searchDirection
      IQModelImplUtilities.setAttr(thisElement,"searchDirection", _searchDirection);
      writeRelatedObject(_periods, thisElement, writingContext, "Periods");
      }


   @Override
   @SASScope
   public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException
      {
      super.consumeAttributes(attrsProvider);
      _searchDirection = attrsProvider.consumeAttrAndInternResult ("searchDirection");
      // An nPeriods attribute is read as an integer constant expression
      String periods = attrsProvider.consumeAttr("nPeriods");
      // The string is stored as-is, with no range or format check, unlike setnPeriods.
      if (periods != null)
        {
        ConstantExpression constant = new ConstantExpression();
        constant.setExpressionType(2);
        constant.setValue(periods);
        _periods = constant;
        }
      }

   @Override
   @SASScope
   public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException
      {
      super.consumeRelatedObjects(riHolder);
      
      // A non-null Periods object overwrites whatever _periods holds, including a constant built
      // from nPeriods; null leaves it unchanged.
      ExpressionInterface periods = (ExpressionInterface) riHolder.consumeObject("Periods");
      if (periods != null)
         _periods = periods;
      }

   /**
    * Initialize ourselves from a V1 XML definition element.
    *
    * @param thisElement
    * @param readingContext
    * @throws MetadataException
    */
   @Override
   @SASScope
   protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException
      {
      super.readDefinitionV1(thisElement, readingContext);

      // searchDirection
      _searchDirection = IQModelImplUtilities.getAttr(thisElement, "searchDirection");
      // An nPeriods attribute is read as an integer constant expression
      String periods = IQModelImplUtilities.getAttr(thisElement, "nPeriods");
      // As in consumeAttributes, the nPeriods string is wrapped unchecked in a type-2 constant;
      // the direction above is likewise not validated.
      if (periods != null)
        {
        ConstantExpression constant = new ConstantExpression();
        constant.setExpressionType(2);
        constant.setValue(periods);
        _periods = constant;
        }
      }

   @Override
   @SASScope
   protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons)
      {
      super.accumulateReasonsItemItselfIsUnusable(reasons);
      
      // A null period expression raises no reason; any expression whose type is not 2 is reported
      // with code 226.
      if (_periods != null)
         {
         int expType = _periods.getExpressionType();
         if (expType != 2) 
            {
            Reason reason =
               new Reason(this,
                          Reason.REASON_NOT_USABLE_IN_QUERY, 
                          226,
                          "DataItemTimeFilter.InvalidPeriodExpressionType.txt",
                          (Object[])null);
            reasons.add(reason);
            }
         }
      }

   @Override
   @SASScope
   protected void accumulateReasonsPromptsAreUnusable(List<Reason> reasons) 
      {
      super.accumulateReasonsPromptsAreUnusable(reasons);
      // A prompt used as the period count must be single-selection; otherwise a modeling reason
      // with code 225 is added.
      if ((_periods instanceof Prompt) &&
          (!ExpressionUtil.isSingleSelectionPrompt((Prompt) _periods)))
         {
         Reason notSingleSelectionPrompt =
             new Reason(this, Reason.REASON_INVALID_MODELING,
                        225,
                        "Expression.OnlySingleSelectionPromptsAreSupported.fmt.txt",
                        this, _periods);
         reasons.add(notSingleSelectionPrompt);
         }
      }

   @Override
   @SASScope
   protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList)
      {
      // Period expressions that are not AbstractModelItem instances, and null, are not reported.
      if (_periods instanceof AbstractModelItem)
         {
         intoList.add(_periods);
         }
      }

   @Override
   @SASScope
   protected void replaceDirectReferences(Object oldObject, Object newObject)
      {
      // Swaps the period expression when it matches oldObject.
      _periods = (ExpressionInterface) replace(_periods, oldObject, newObject);
      }

   @Override
   @SASScope
   public Object clone() throws CloneNotSupportedException 
      {
      DataItemTimeFilter clone = (DataItemTimeFilter) super.clone();
      // The clone's period reference is replaced with the result of cloneReferencedExpression; the
      // search direction is a string and stays shared.
      clone._periods = cloneReferencedExpression(_periods);
      return clone;
      }

   }
