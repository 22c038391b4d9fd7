/*
 * Holds the settings of a rank filter on an OLAP data item: rank order (top or bottom), rank type
 * (count, percent or sum), a value, a tie flag, and what the ranking is taken by. That last part
 * is either a list of names or a list of qualifier expressions, and each by-list setter nulls the
 * other. Most setters run changeableCheck, validate their input and fire a change event. The int
 * settings are persisted as strings through two index-to-name mappings: writeDefinition writes
 * them, and consumeAttributes and consumeRelatedObjects read them back, or readDefinitionV1 for
 * the older format. Qualifier expressions also take part in resource replacement, reference
 * tracking and cloning.
 */
package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.IQueryServicesIllegalArgumentException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.MonotonicIntegerToStringMapping;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

@SASScope("ALL")
@SubjectToChange
public class DataItemRankFilter extends BaseFilter
   {
   /**
    * Event names passed to fireChangeEvent by the setters below; EVENT_VALUE_CHANGED is fired only
    * when the value actually differs.
    */
   public static final String EVENT_BY_RANK_NAMES_CHANGED = "By rank names changed";
   public static final String EVENT_BY_RANK_ORDER_CHANGED = "By rank order changed";
   public static final String EVENT_BY_RANK_TYPE_CHANGED = "By rank type changed";
   public static final String EVENT_VALUE_CHANGED = "Value changed";

   /**
    * Names the ranking is taken by; null when qualifiers are used instead or nothing is set, and
    * free of null entries when set through setbyRankNames.
    */
   private String[] _byRankNames;
   /**
    * Expressions the ranking is taken by; starts as an empty list and becomes null whenever names
    * are set, so after any by-list setter at most one of the two lists is in use.
    */
   private List<ExpressionInterface> _byRankQualifiers = new ArrayList();

   /**
    * Index into RANK_ORDER_PERSISTENCE_VALUES: 0 for TOP or 1 for BOTTOM.
    */
   private int _rankOrder = 0;
   /**
    * Index into RANK_TYPE_PERSISTENCE_VALUES, 0 to 2; the default 0 equals COUNT.
    */
   private int _rankType = 0;
   private int _value = 0;
   /**
    * Can only become true while _rankType is 0; see setIncludeTies.
    */
   private boolean _includeTies = false;

   private static final Logger _logger = LogManager.getLogger(DataItemRankFilter.class);

   public DataItemRankFilter(int rankOrder,
                             int value,
                             String[] byRankNames,
                             int rankType)
      {
      if (byRankNames != null)
         this.setbyRankNames(byRankNames);
      this.setRankType(rankType);
      this.setRankOrder(rankOrder);
      // setValue fires an event only when the value differs from the current 0, so a value of 0
      // raises no EVENT_VALUE_CHANGED.
      this.setValue(value);
      }

   public DataItemRankFilter(int rankOrder,
                             int value,
                             List byRankQualifierNames,
                             int rankType)
      {
      if (byRankQualifierNames != null)
         this.setRankQualifiers(byRankQualifierNames);
      this.setRankType(rankType);
      this.setRankOrder(rankOrder);
      this.setValue(value);
      }

   public DataItemRankFilter()
      {
      }

   public DataItemRankFilter(int rankOrder,
                               int value,
                               String[] byRankNames,
                               int rankType,
                               boolean includeTies)
      {
      if (byRankNames != null)
         this.setbyRankNames(byRankNames);
      // Rank type must be set before the tie flag because setIncludeTies checks _rankType; with
      // the default 0 still in place, a true flag would be accepted even when the requested rank
      // type is 2.
      this.setRankType(rankType);
      this.setIncludeTies(includeTies);
      this.setRankOrder(rankOrder);
      this.setValue(value);
      }

   public DataItemRankFilter(int rankOrder,
                               int value,
                               List byRankQualifierNames,
                               int rankType,
                               boolean includeTies)
      {
      if (byRankQualifierNames != null)
         this.setRankQualifiers(byRankQualifierNames);
      // Same ordering as the array constructor: type first, so the tie check sees the requested
      // rank type.
      this.setRankType(rankType);
      this.setIncludeTies(includeTies);
      this.setRankOrder(rankOrder);
      this.setValue(value);
      }
   
   public DataItemRankFilter(int rankOrder,
                             int value)
      {
      // TOP and COUNT both equal 0, so this stores rank type 0.
      this.setRankType(TOP);
      this.setRankOrder(rankOrder);
      this.setValue(value);
      }

   public DataItemRankFilter(int rankOrder,
                             int value,
                             boolean includeTies)
      {
      this.setRankType(TOP);
      this.setIncludeTies(includeTies);
      this.setRankOrder(rankOrder);
      this.setValue(value);
      }
   
   /**
    * Wraps a single name in a one-element array or clears the names on null; either way the
    * qualifier list becomes null.
    */
   public void setbyRankName(String byRankName)
      {
      changeableCheck();
      if (byRankName != null)
         {
         _byRankNames = new String[1];
         _byRankNames[0] = byRankName;
         }
      else
         {
         _byRankNames = null;
         }
      _byRankQualifiers = null;
      fireChangeEvent(EVENT_BY_RANK_NAMES_CHANGED);
      }

   /**
    * When the rank type is 0 the flag is stored. Otherwise a true flag is rejected with an
    * exception, and a false flag is ignored, leaving the stored flag as it was.
    */
   public void setIncludeTies(boolean includeTies)
      {
      if (_rankType == TOP)
         {
         this._includeTies = includeTies;
         }
      else
         {
         if (includeTies)
            {
            // Builds the label for the error message; e.g. _rankType 2 gives "2(Sum)" and 1 gives
            // "1(Percent)". Value 0 never reaches this switch because it is handled above.
            String rankType;
            switch (_rankType)
            {
            case TOP:
               rankType = _rankType + "(Count)";
               break;
            case BOTTOM:
               rankType = _rankType + "(Percent)";
               break;
            case SUM:
               rankType = _rankType + "(Sum)";
               break;
            default:
               rankType = Integer.toString(_rankType);
            }
            throw new IQueryServicesIllegalArgumentException(IQModelImplUtilities.getMessageFormatter("RankFilterIncludeTiesErrorWithRankType.fmt.txt",
                                                                                                      rankType));
            }
         }
      }
   /**
    * Returns the first name, or null when names are unset or the array is empty.
    */
   public String getbyRankName()
      {
      String out = null;
      if ((_byRankNames != null) &&
          (_byRankNames.length >= 1))
         {
         out = _byRankNames[0];
         }
      return out;
      }
   
   public boolean isIncludeTies()
      {
      return _includeTies;
      }

   /**
    * The list goes through ListUtils.newList and its elements are checked against
    * VALID_TYPES_ANY_EXPRESSION before any field changes; on success the names are cleared.
    */
   public void setRankQualifiers(List byRankQualifiers)
      {
      changeableCheck();
      byRankQualifiers = ListUtils.newList(byRankQualifiers);
      IQModelImplUtilities.ensureProperArgumentTypes(byRankQualifiers, VALID_TYPES_ANY_EXPRESSION);
      this._byRankNames = null;
      _byRankQualifiers = byRankQualifiers;
      fireChangeEvent (EVENT_BY_RANK_NAMES_CHANGED);
      }

   public void setbyRankNames(String[] byRankNames)
      {
      changeableCheck();
      if (byRankNames != null)
         {
         // Copy the array and reject null entries
         byRankNames = byRankNames.clone();
         // Any null entry rejects the whole array with an exception, leaving the previous names
         // and qualifiers in place.
         for (int i = 0; i < byRankNames.length; i++)
            {
            if (byRankNames[i] == null)
               throw new IQueryServicesIllegalArgumentException (IQModelImplUtilities.getMessageFormatter("DataItemRankFilter.NullArgAtIndexForByRankName.fmt.txt"));
            }
         _byRankNames = byRankNames;
         }
      else
         {
         _byRankNames = null;
         }
      _byRankQualifiers = null;
      fireChangeEvent(EVENT_BY_RANK_NAMES_CHANGED);
      }

   /**
    * Changes to the array returned by this method have no impact on
    * this filter. To change the behavior of this object, invoke the set
    * methods.
    */
   public String[] getbyRankNames()
      {
      return _byRankNames == null ? null : _byRankNames.clone();
      }

   /**
    * Returns the stored list itself, which may be null; replaceResource and
    * replaceDirectReferences update this same list in place.
    */
   public List<ExpressionInterface> getRankQualifiers()
      {
      return _byRankQualifiers;
      }

   public void setRankOrder(int rankOrder)
      {
      changeableCheck();

      // Only 0 and 1 are accepted; e.g. 2 is logged and rejected with an exception, leaving
      // _rankOrder unchanged.
      if ((rankOrder < 0) || (rankOrder >= RANK_ORDER_PERSISTENCE_VALUES.length))
         {
         MessageFormatter msg = IQModelImplUtilities.getMessageFormatter("DataItemRankBadRankOrder.txt");
         _logger.error(msg);
         throw new IQueryServicesIllegalArgumentException(msg);
         }
      _rankOrder = rankOrder;
      fireChangeEvent(EVENT_BY_RANK_ORDER_CHANGED);
      }

   public int getRankOrder()
      {
      return _rankOrder;
      }

   public void setRankType(int rankType)
      {
      changeableCheck();

      // An out-of-range type, e.g. 3 or -1, is not rejected: the error is logged and the type
      // falls back to 0 without a change event.
      if ((rankType < 0) || (rankType >= RANK_TYPE_PERSISTENCE_VALUES.length))
         {
         if (_logger.isEnabled(Level.ERROR))
            _logger.error(IQModelImplUtilities.getMessageFormatter("DataItemRankFilterBadRankType.txt"));
         this._rankType = TOP;
         }
      else
         {
         this._rankType = rankType;
         fireChangeEvent(EVENT_BY_RANK_TYPE_CHANGED);
         }
      }

   public int getRankType()
      {
      return _rankType;
      }

   public void setValue(int value)
      {
      changeableCheck();

      // Any int is accepted; the event fires only on an actual change.
      if (_value != value)
         {
         _value = value;
         fireChangeEvent(EVENT_VALUE_CHANGED);
         }
      }

   public int getValue()
      {
      return _value;
      }

   /**
    * This method calls the other replaceResource with recursive set to true.
    *
    * @param oldResource the input resource to replace
    * @param newResource the replacement resource
    * @param model the business model
    */
   @Override
   @SASScope
   public void replaceResource(BusinessModelResource oldResource,
                               BusinessModelResource newResource,
                               BusinessModel model)
   throws MetadataException
      {
      replaceResource(oldResource, newResource, model, true);
      }

   @Override
   @SASScope
   public void replaceResource(BusinessModelResource oldResource,
                               BusinessModelResource newResource,
                               BusinessModel model, boolean recursive)
   throws MetadataException
      {
      // Each qualifier expression is passed to singleReplaceResources and the returned expression
      // is stored back at the same index. Entries that are not expressions, and the names, are
      // left alone, and a null or empty list does nothing.
      if (_byRankQualifiers != null && _byRankQualifiers.size() > 0)
      {
      for (int i = 0; i < _byRankQualifiers.size(); i++)
         {
         Object obj = _byRankQualifiers.get(i);
         if (obj instanceof ExpressionInterface)
            {
            ExpressionInterface expression = (ExpressionInterface) obj;
            ExpressionInterface newExp = singleReplaceResources(expression, oldResource, newResource, model, recursive);
            _byRankQualifiers.set(i, newExp);
            }
         }
      }
      }

   @Override
   @SASScope
   protected String getDefinitionElementName()
      {
      // Name of the XML element this filter's definition is written under.
      return "DataItemOLAPRankFilter";
      }

   /*************************************************************
    * WARNING
    *
    * The following are all persisted values. Changing the values or
    * ordering is not allowed.
    *************************************************************/
   public static final int TOP = 0;
   public static final int BOTTOM = 1;

   public static final int COUNT = 0;
   public static final int PERCENT = 1;
   public static final int SUM = 2;

   /**
    * Each string sits at the index equal to its int constant in the matching *_MODEL_INT_VALUES
    * array, e.g. "SUM" at 2 for SUM; the lengths of these string arrays also bound setRankOrder
    * and setRankType.
    */
   private static final String[] RANK_ORDER_PERSISTENCE_VALUES =
   {
   "TOP",
   "BOTTOM"
   };

   private static final int[] RANK_ORDER_MODEL_INT_VALUES =
   {
   TOP,
   BOTTOM
   };

   private static final String[] RANK_TYPE_PERSISTENCE_VALUES =
   {
   "COUNT",
   "PERCENT",
   "SUM"
   };

   private static final int[] RANK_TYPE_MODEL_INT_VALUES =
   {
   COUNT,
   PERCENT,
   SUM
   };


   /**
    * Convert between the int settings and their persisted names for writeDefinition and the
    * readers; e.g. rank order 1 is written as "BOTTOM".
    */
   private static final MonotonicIntegerToStringMapping rankOrderPersistor =
         new MonotonicIntegerToStringMapping(RANK_ORDER_PERSISTENCE_VALUES,
                                             RANK_ORDER_MODEL_INT_VALUES);

   private static final MonotonicIntegerToStringMapping rankTypePersistor =
         new MonotonicIntegerToStringMapping(RANK_TYPE_PERSISTENCE_VALUES,
                                             RANK_TYPE_MODEL_INT_VALUES);

   /**
    * Write our definition as XML attribute-value pairs, and write our related objects.
    */
   @SASScope
   @Override
   protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
      {
         // Writes order, value, type and tie flag as attributes, then the names as a
         // comma-separated rankBy attribute and the qualifiers as related objects under
         // RankByQualifiers.
         IQModelImplUtilities.setAttr(thisElement, "rankOrder", rankOrderPersistor.stringValue(_rankOrder));
         IQModelImplUtilities.setIntAttr(thisElement,"rankValue", _value);
         IQModelImplUtilities.setAttr(thisElement,"rankType", rankTypePersistor.stringValue(_rankType));
         IQModelImplUtilities.setBooleanAttr(thisElement,"includeTies", _includeTies, false);
         writeByRankNames(thisElement);
         writeRelatedObjects(_byRankQualifiers, thisElement, writingContext, "RankByQualifiers");
      }


   private void writeByRankNames (Element thisElement) throws MetadataException
      {
      // The rankBy attribute is left out when the names are null or empty.
      if ((_byRankNames != null) &&
          (_byRankNames.length > 0))
         {
         IQModelImplUtilities.setCommaSeparatedStringAttr(thisElement, "rankBy", _byRankNames);
         }
      }

   /**
    * Collect up our definition attributes along with any attributes from superclasses.
    */
   @Override
   @SASScope
   public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException
      {
      // Missing attributes fall back to TOP, COUNT, 0 and false. Fields are assigned directly,
      // bypassing the setters' checks and events.
      super.consumeAttributes(attrsProvider);

      _rankOrder = attrsProvider.consumeIntWrittenAsString("rankOrder",
                                                            rankOrderPersistor, TOP);
      _rankType = attrsProvider.consumeIntWrittenAsString("rankType",
                                                           rankTypePersistor, COUNT);
      _value = attrsProvider.consumeIntAttr("rankValue",0);
      _includeTies = attrsProvider.consumeBooleanAttr("includeTies",false);
      _byRankNames = attrsProvider.consumeCommaSeparatedString("rankBy");
      }

   @Override
   @SASScope
   public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException
      {
      super.consumeRelatedObjects(riHolder);

      // Assigned directly, so after reading, both names and qualifiers may be non-null, unlike
      // after the setters.
      _byRankQualifiers = riHolder.consumeObjects("RankByQualifiers", ExpressionInterface.class);
      }

   /**
    * Initialize ourselves from a V1 XML definition element.
    */
   @Override
   @SASScope
   protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException
      {
      // V1 definitions use the same attribute names except the tie flag, which is read from
      // "rankIncludeTies" rather than the "includeTies" that writeDefinition writes.
      super.readDefinitionV1(thisElement, readingContext);
      // rankOrder
      String rankOrderStr = IQModelImplUtilities.getAttr(thisElement, "rankOrder");
      // A missing or unknown order string falls back to TOP, and likewise a missing or unknown
      // type string falls back to COUNT below.
      _rankOrder = rankOrderPersistor.intValue(rankOrderStr, TOP);

      // rankType
      String rankTypeStr = IQModelImplUtilities.getAttr(thisElement, "rankType");
      _rankType = rankTypePersistor.intValue(rankTypeStr, COUNT);

      // rankValue
      _value = IQModelImplUtilities.getIntAttr(thisElement,"rankValue",0);

      // rankIncludeTies
      _includeTies = IQModelImplUtilities.getBooleanAttr (thisElement, 
                                                          "rankIncludeTies",
                                                          false);

      // rankBy: comma-separated names of the data items which qualify this ranking
      String rankByList = IQModelImplUtilities.getAttr(thisElement, "rankBy");
      // A missing or empty rankBy leaves _byRankNames as it was.
      if ((rankByList != null) && (rankByList.length() > 0))
         {
         List temp = new ArrayList();
         // StringTokenizer skips empty tokens and does not trim, so "a,,b" gives [a, b] and "a, b"
         // gives [a, " b"].
         StringTokenizer st = new StringTokenizer(rankByList,",");
         while (st.hasMoreTokens())
            {
            temp.add(st.nextToken());
            }
         // A string of only commas, e.g. ",,", yields no tokens and leaves _byRankNames unchanged.
         if (temp.size() > 0)
            _byRankNames = (String[])temp.toArray(new String[temp.size()]);
         }

      // rankQualBy subelement
      _byRankQualifiers = v1_readItemListUnderSubelement (thisElement,
                                                          readingContext,
                                                          "rankQualBy",
                                                          VALID_TYPES_ANY_EXPRESSION);

      }

   @Override
   @SASScope
   protected void accumulateReasonsItemItselfIsUnusable(List reasons) 
      {
      super.accumulateReasonsItemItselfIsUnusable(reasons);
      }
   
   @Override
   @SASScope
   protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList)
      {
      // Only qualifier expressions count as direct references; names are plain strings and are not
      // reported.
      if (_byRankQualifiers != null)
         {
         intoList.addAll(_byRankQualifiers);
         }
      }

   @Override
   @SASScope
   protected void replaceDirectReferences(Object oldObject, Object newObject)
      {
      // Swaps oldObject for newObject inside the qualifier list.
      replaceInList (this._byRankQualifiers, oldObject, newObject);
      }

   /**
    * Clone this object
    *
    */
   @Override
   @SASScope
   public Object clone () throws CloneNotSupportedException
      {
      DataItemRankFilter clone = (DataItemRankFilter) super.clone();
      if (_byRankQualifiers != null)
         clone.setRankQualifiers(cloneReferencedExpressionList(_byRankQualifiers));
      // The names array is shared with the original; the setters replace the array rather than
      // editing it, and getbyRankNames hands out a copy.
      clone._byRankNames = _byRankNames;
      return clone;
      }

   @Override
   @SASScope
   public String toString (Locale locale)
      {
      int rankQualifierSize;
      Object rankQualifier;
      // Names take priority: when set, the size is the name count and the argument is a short-list
      // formatter over them.
      if (_byRankNames != null)
         {
         rankQualifierSize = _byRankNames.length;
         rankQualifier = 
            new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_SHORT, 
                                      (Object[]) _byRankNames);
         }
      else if (_byRankQualifiers == null)
         {
         rankQualifierSize = 0;
         rankQualifier = null;
         }
      else
         {
         rankQualifierSize = _byRankQualifiers.size();
         // Zero qualifiers pass null, one passes the expression itself, and two or more pass a
         // short-list formatter; e.g. three qualifiers give size 3 and a formatted list.
         if (rankQualifierSize == 0)
            {
            rankQualifier = null;
            }
         else if (_byRankQualifiers.size() == 1)
            {
            rankQualifier = _byRankQualifiers.get(0);
            }
         else
            {
            rankQualifier = 
               new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_SHORT, 
                                         _byRankQualifiers.toArray());
            }
         }
      // Order, value and type are passed as raw ints and the tie flag as 1 or 0.
      MessageFormatter message = 
         IQModelImplUtilities.getMessageFormatter("DataItemRankFilterOlap.toString.fmt.txt",
                                                  actionTypeMessageFormatter(),
                                                  _rankOrder,
                                                  _value,
                                                  _rankType,
                                                  rankQualifierSize,
                                                  rankQualifier,
                                                  _includeTies ? 1 : 0);
      return message.getMessage (locale);
      }
   }
