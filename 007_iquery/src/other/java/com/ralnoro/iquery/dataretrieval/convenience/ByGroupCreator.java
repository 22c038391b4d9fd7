package com.ralnoro.iquery.dataretrieval.convenience;

import com.ralnoro.entities.AttributeDescriptor;
import com.ralnoro.entities.AttributeDescriptorInterface;
import com.ralnoro.entities.AttributeSetException;
import com.ralnoro.entities.AttributeType;
import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.CompoundFilter;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.util.Logger;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Static helpers for by-group filters. Each filter compares a data item with a hidden prompt named
 * ENTITYATTRIBUTE_DATAITEM_ID plus the ID of the item's base data item. The same name later
 * locates the entity attribute that holds the group value.
 */
public final class ByGroupCreator {
   /**
    * Holds the Class object for the Logger call in dumpByGroupValues. It is filled on first use
    * through class$.
    */
   static Class class$com$sas$iquery$dataretrieval$convenience$ByGroupCreator;
   /** Prefix for identifying the dataitem ById associated with a prompt (that this class created). */
   public static final String ENTITYATTRIBUTE_DATAITEM_ID = "ByGroupDataItem";

   /**
    * This method will take an existing query object and add ByGroup filters to it, one for each of the
    * DataItems in the list passed to this method.
    * For relational data each filter is a comparison expression whose left side is the DataItem and whose
    * right side is a prompt. For OLAP each filter is a member filter on the DataItem with a prompt as member name.
    * @param query BusinessQuery object to which the by-group filters are added.
    * @param dataItems List of DataItems for which to create by group filters.
    * @return A List of the query's filters after the by-group filters were added.
    * @exception MetadataException Something went wrong.
    */
   public static final List addByGroupToBusinessQuery(BusinessQuery query, List dataItems)
      throws MetadataException {
      // Stays null when the input structure is neither OLAP nor relational, so the method then
      // returns null and the query is left unchanged.
      List byGroupFilters = null;

      if (query.getInputStructure().isOLAP()) {
         BusinessModel bm = query.getBusinessModel();
         // The OLAP branch appends to the list from getFilters, so by-group filters come after the
         // existing ones. The relational branch puts its combined filter in front. No
         // checkByGroupItems validation is done here.
         byGroupFilters = query.getFilters();
         Iterator dataItemsIter = dataItems.iterator();

         while (dataItemsIter.hasNext()) {
            DataItem dataItem = (DataItem) dataItemsIter.next();
            FilterItem fi = bm.newFilterItem();
            // create a prompt to act as the member name
            ExpressionInterface prompt = createParameterizedRightSide(dataItem, bm, false);
            // create member filter expression
            MemberFilterExpression mfe = new MemberFilterExpression();
            mfe.setWhatToCompare(dataItem);
            // A single-element member list: the prompt's value at execution selects the one member
            // this filter keeps.
            List memberNames = new ArrayList();
            memberNames.add(prompt);
            mfe.setMemberNames(memberNames);
            // set up a filteritem to hold the member filter expression
            fi.setExpression(mfe);
            // Each filter is registered with the business model as well as being referenced from
            // the query's filter list.
            bm.addBusinessItem(fi);
            byGroupFilters.add(fi);
         }

         query.setFilters(byGroupFilters);
      } else if (query.getInputStructure().isRelational()) {
         // calling this method will make sure that the list of data items is valid 
         // otherwise it will throw an IllegalArgumentException 
         checkByGroupItems(dataItems);
         // checkByGroupItems has already run, so an invalid item throws before any prompt or
         // filter is added to the model.
         byGroupFilters = addRelationalByGroupFilters(query, dataItems);
      }

      return byGroupFilters;
   }

   /**
    * @param dataItems List of DataItem objects to check for validity of placement in a by-group filter.
    * @throws IllegalArgumentException if a data item is not a category with forced formatting.
    */
   static void checkByGroupItems(List dataItems) {
      // An empty list passes. The first invalid item throws, with its label in the message.
      Iterator dataItemsIter = dataItems.iterator();

      while (dataItemsIter.hasNext()) {
         boolean valid = false;
         DataItem dataItem = (DataItem) dataItemsIter.next();

         // Only category usage can pass; any other usage fails even with forced formatting.
         if (dataItem.getUsage().equals(DataItemActionType.USAGE_CATEGORY)) {
            valid = dataItem.isFormattingForced();
         }

         if (!valid) {
            throw new IllegalArgumentException(IQDataServicesResourceBundle.getMessageString("ByGroupCreator.checkByGroupItems.NotForceFormattedCategory.fmt.txt",
                             new String[] { dataItem.getLabel()
                             }));
         }                   
      }
   }

   // adds the by group filters, joined by AND, in front of the query's existing filters
   private static List addRelationalByGroupFilters(BusinessQuery query, List dataItems)
      throws MetadataException {
      // With an empty dataItems list no filter is built, and the query's filters are reset to
      // their existing contents.
      List byGroupFilters = new ArrayList();
      BusinessModel bm = query.getBusinessModel();
      Iterator dataItemsIter = dataItems.iterator();

      while (dataItemsIter.hasNext()) {
         DataItem dataItem = (DataItem) dataItemsIter.next();
         FilterItem filterItem = bm.newFilterItem();
         SimpleConditionalExpression_Comparison expressionComparison = new SimpleConditionalExpression_Comparison();
         DataItem baseDataItem = dataItem;

         while (baseDataItem instanceof DataItemReference) {
            baseDataItem = ((DataItemReference) baseDataItem).getBaseDataItem();
         }

         // true types the prompt as VARCHAR regardless of the item's own JDBC type.
         ExpressionInterface rightExpr = createParameterizedRightSide(dataItem, bm, true);
         // The left side is the item as given, possibly a reference; only the prompt name uses the
         // base item's ID.
         expressionComparison.setLeftExpression(dataItem);
         expressionComparison.setComparisonOperator(ComparisonOperator.COMPARE_EQ);
         expressionComparison.setRightExpression(rightExpr);
         filterItem.setExpression(expressionComparison);
         bm.addBusinessItem(filterItem);
         byGroupFilters.add(filterItem);
      }

      List allFilters = null;

      // Collapses the by-group filters into one AND chain, so allFilters holds that single entry
      // followed by the query's existing filters.
      allFilters = traverseFilter(bm, byGroupFilters);

      Iterator i = query.getFilters().iterator();

      while (i.hasNext()) {
         allFilters.add(i.next());
      }

      query.setFilters(allFilters);

      return allFilters;
   }

   /**
    * Returns a new mutable list with one combined filter, or an empty list when there are no
    * filters. The caller appends to it.
    */
   private static final List traverseFilter(BusinessModel bm, List filters)
      throws MetadataException {
      List cFilters = new ArrayList();

      if (filters.size() > 0) {
         FilterItem flter = newSimpleOrCompoundFilter(bm, 0, filters);
         cFilters.add(flter);
      }

      return cFilters;
   }

   /**
    * Builds a right-nested AND chain from position onward. Filters A, B, C give A AND (B AND C). A
    * single filter is returned unchanged with no compound filter. Recursion depth equals the
    * number of filters.
    */
   private static final FilterItem newSimpleOrCompoundFilter(BusinessModel bm, int position, List filters)
      throws MetadataException {
      FilterItem curFilter = (FilterItem) filters.get(position);

      // Pre-increment: position now indexes the next filter. When it reaches the end, the current
      // filter is the innermost right side.
      if ((++position) < filters.size()) {
         // Every compound filter created here is registered with the model, like the filters it
         // joins.
         CompoundFilter compFilter = bm.newCompoundFilter();
         compFilter.setLeftFilter(curFilter);
         compFilter.setRelationType(ConditionalRelationType.AND);

         FilterItem nextFilter = newSimpleOrCompoundFilter(bm, position, filters);
         compFilter.setRightFilter(nextFilter);
         bm.addBusinessItem(compFilter);
         curFilter = compFilter;
      }

      return curFilter;
   }

   /**
    * Creates the hidden prompt used as a by-group right side. Its descriptor name and label are
    * the generated key, which setByGroupValues and getFilterItems look up.
    */
   private static final ExpressionInterface createParameterizedRightSide(DataItem dataItem, BusinessModel bm, boolean useCHARAttribute)
      throws MetadataException {
      ExpressionInterface prompt = null;

      try {
         // setting type attribute. The type is taken from the JDBC types of the expression,
         // unless a character type is requested, in which case VARCHAR is used.
         prompt = bm.newPrompt();

         AttributeDescriptor desc = new AttributeDescriptor();

         ((Prompt) prompt).setAttributeDescriptor(desc);

         // The JDBC type lookup runs even when VARCHAR overrides it. If the vector is empty,
         // lastElement throws NoSuchElementException in both cases.
         Vector types = ExpressionUtil.getJdbcTypes(dataItem.getExpressionType());
         // use the last JDBC type of the expression type
         int attributeType = ((Integer) types.lastElement()).intValue();

         if (useCHARAttribute) {
            attributeType = java.sql.Types.VARCHAR;
         }

         desc.setType(new AttributeType("ExpType", attributeType));

         // Being hidden is part of how prompts are recognised: getFilterItems and
         // isOldByGroupFilter only accept invisible prompts.
         desc.setVisible(false);

         // A reference whose base item has ID X1 yields the name ByGroupDataItemX1.
         String attributeName = generateKey(dataItem);
         desc.setName(attributeName);
         ((Prompt) prompt).setLabel(attributeName);
         bm.addBusinessItem(prompt);
      } catch (InvalidIDException ex) {
         throw new MetadataException(ex, IQDataServicesResourceBundle.getStringResource("ByGroupCreator.createParameterizedRightSide.InvalidID.txt"));
      }

      return prompt;
   }

   /**
    * Convenience method to set values for prompts. The prompts are (presumably) the right sides of the by group
    * filters, and need to have some value associated with them to execute. This method will try
    * to set the value for the prompt appropriately, based on the supplied Map of the DataItems and their values. 
    * Any DataItems are converted into Strings, and then a prefix added to the name. This combination should
    * be the name of the prompt. The value is added to the Entity associated with the BusinessQuery, and then it
    * is ready to use.
    * @param query BusinessQuery object for which to set attributes.
    * @param attributeSet Map of key (DataItem or String), value (Object) pairs that represent the attribute
    *        values to set in the Entity.
    * @exception MetadataException Something went wrong, in which case the results are undetermined (some
    *            values may be included, some may not be, etc.).
    */
   public static final void setByGroupValues(BusinessQuery query, Map attributeSet)
      throws MetadataException {
      // A null entity makes the whole call a no-op, with no key or value checks. Otherwise entries
      // are applied in map order, so a failure leaves earlier entries already set.
      EntityInterface entity = query.getEntity();

      if (entity != null) {
         Iterator attributeSetIterator = attributeSet.entrySet().iterator();

         while (attributeSetIterator.hasNext()) {
            Map.Entry entry = (Map.Entry) attributeSetIterator.next();
            Object key = entry.getKey();
            // check
            if (key == null) {
               throw new MetadataException(IQDataServicesResourceBundle.getStringResource("ByGroupCreator.setByGroupValues.NullItem.txt"));
            }

            Object value = entry.getValue();
            // check
            if (value == null) {
               throw new MetadataException(IQDataServicesResourceBundle.getMessageString("ByGroupCreator.setByGroupValues.NullValue.fmt.txt",
                                new String[] { key.toString()
                                }));
            }

            String attributeName = null;

            // A String key is taken as the ID of the data item.
            if (key instanceof String) {
               // prepend the prefix to the ID
               attributeName = generateKey((String) key);
            }
            // A DataItem key is resolved to its base data item's ID.
            else if (key instanceof DataItem) {
               // Resolving to the base item makes a reference and its base map to the same prompt
               // name. A String key is used as given, without that resolution.
               attributeName = generateKey((DataItem) key);
            }
            // We do not know what to do with anything else.
            else {
               throw new MetadataException(IQDataServicesResourceBundle.getMessageString("ByGroupCreator.setByGroupValues.GenerateKey.fmt.txt",
                                new String[] { key.toString()
                                }));
            }

            try
            {
               // The key has been set, try to set the Entity's value.
               if (entity.getAttributeDescriptor(attributeName) != null) {
                  // Trimming applies only to String values whose name is used by an older
                  // LEFT(data item) = hidden prompt filter. Values for prompts created by this
                  // class keep their whitespace.
                  if (value instanceof String && isOldByGroupFilter(query.getEffectiveFilters(), attributeName)) {
                     value = ((String) value).trim();
                  }
                  
                  // Names without an attribute descriptor on the entity are skipped without error.
                  entity.setAttribute(attributeName, value);
               }
            } catch (java.rmi.RemoteException e) {
               throw new MetadataException(e, IQDataServicesResourceBundle.getMessageString("ByGroupCreator.setByGroupValues.Remote.fmt.txt",
                             new String[] { key.toString(), value.toString()
                             }));
            } catch (AttributeSetException e) {
               throw new MetadataException(e, IQDataServicesResourceBundle.getMessageString("ByGroupCreator.setByGroupValues.SetAttribute.fmt.txt",
                             new String[] { key.toString(), value.toString()
                             }));
            } catch (java.util.NoSuchElementException e) {
               // A NoSuchElementException skips only this entry; the remaining entries are still
               // processed.
               continue;
            }
         }
      }
   }

   /**
    * This method prints to System.err all attributes of the Entity of a given BusinessQuery object,
    * which hold the ById values, with their current values. Nothing is printed if the Entity is null
    * or has no AttributeDescriptors.
    * @param query BusinessQuery object whose Entity might be used to record ById values.
    */
   public static final void dumpByGroupValues(BusinessQuery query)
      throws MetadataException {
      // Prints every attribute descriptor of the entity, whatever its name prefix. A
      // NoSuchElementException is logged and ends the dump early, without the closing banner.
      EntityInterface entity = query.getEntity();

      if (entity != null) {
         try {
            AttributeDescriptorInterface[] attributes = entity.getAttributeDescriptors();

            if (attributes.length > 0) {
               System.err.println("****************************************************************************************************");
               System.err.println("*** Dump of ByGroup Prompts:");
               System.err.println("*** ");

               for (int i = 0; i < attributes.length; i++) {
                  String attributeName = attributes[i].getName();
                  Object attributeValue = entity.getAttribute(attributeName);
                  System.err.println("*** " + attributeName + " = " + attributeValue);
               }

               System.err.println("*** ");
               System.err.println("****************************************************************************************************");
            }
         } catch (java.rmi.RemoteException e) {
            throw new MetadataException(e, "Unable to set ByGroup Value on Entity.");
         } catch (java.util.NoSuchElementException e) {
            Logger.error(e.getLocalizedMessage(), (class$com$sas$iquery$dataretrieval$convenience$ByGroupCreator == null) ? (class$com$sas$iquery$dataretrieval$convenience$ByGroupCreator = class$("com.ralnoro.iquery.dataretrieval.convenience.ByGroupCreator")) : class$com$sas$iquery$dataretrieval$convenience$ByGroupCreator, e); // should not happen
         }
      }
   }

   /**
    * Follows the DataItemReference chain to the base item, so all references to one item share a
    * key.
    */
   private static final String generateKey(DataItem dataItem)
      throws MetadataException {
      DataItem baseDataItem = dataItem;

      while (baseDataItem instanceof DataItemReference) {
         baseDataItem = ((DataItemReference) baseDataItem).getBaseDataItem();
      }

      return generateKey(baseDataItem.getID());
   }

   /**
    * Concatenation with no separator: "ByGroupDataItem" + "A7" gives "ByGroupDataItemA7".
    */
   private static final String generateKey(String byGroupID) {
      return new StringBuffer().append(ENTITYATTRIBUTE_DATAITEM_ID)
                               .append(byGroupID)
                               .toString();
   }

   /**
    * This method provides a means of obtaining the filter expressions tied to this
    * entity, as well as the current values for these filters.
    * 
    * @param bq the object to query
    * 
    * @return the Map whose keys are the dataItems and values are the filter expression value
    */
   public static Map getByGroupFilterMap(BusinessQuery bq) {
      // Items collected from each by-group filter are read in pairs. Whichever element of a pair
      // is the DataItem becomes the key, and the other becomes the value. An odd count pairs the
      // last element with null. A later filter on the same item overwrites an earlier entry.
      Map results = new HashMap();
      List filters = bq.getEffectiveFilters();

      for (Iterator i = filters.iterator(); i.hasNext();) {
         FilterItem fi = (FilterItem) i.next();
         ExpressionInterface ei = fi.getExpression();
         List items = new ArrayList();

         if (getFilterItems(bq, ei, items)) {
            for (Iterator ii = items.iterator(); ii.hasNext();) {
               Object p1 = ii.next();
               Object p2 = null;

               if (ii.hasNext()) {
                  p2 = ii.next();
               }

               if (p1 instanceof DataItem) {
                  results.put(p1, p2);
               } else {
                  results.put(p2, p1);
               }
            }
         }
      }

      return results;
   }

   /**
    * This method is used determine whether a given filter is a predid/byid filter
    * 
    * @param bq the object to query
    * @param ei the filter item to test
    * 
    * @return whether this filter is a predid/byid filter
    */
   public static boolean isByGroupFilter(BusinessQuery bq, ExpressionInterface ei) {
      // The collected items are thrown away; only the boolean is used.
      List items = new ArrayList();

      return getFilterItems(bq, ei, items);
   }

   /**
    * This method provides a means of collecting all dataitems and values linked to a particular
    * filters expression, either for permanent or prompt filters.
    * 
    * @param bq the object to query
    * @param ei the expression to test
    * @param items the list that will be populated with all items tied to this expression
    * 
    * @return whether any of the clauses of the expression are byid
    */
   private static boolean getFilterItems(BusinessQuery bq, ExpressionInterface ei, List items) {
      // Walks the expression tree, adding DataItem leaves and by-group prompt values to items in
      // visiting order. Returns true only if a by-group prompt's value was read.
      boolean result = false;

      if (ei instanceof CompoundConditionalExpression) {
         CompoundConditionalExpression cce = (CompoundConditionalExpression) ei;
         ExpressionInterface lhs = cce.getLeftExpression();
         ExpressionInterface rhs = cce.getRightExpression();
         // Both sides are visited before combining, so items from the right side are collected
         // even when the left side already matched.
         boolean res = getFilterItems(bq, lhs, items);
         boolean r = getFilterItems(bq, rhs, items);
         result = res || r;
      } else if (ei instanceof MultipleConditionalExpression) {
         MultipleConditionalExpression mce = (MultipleConditionalExpression) ei;
         int count = mce.getExpressionCount();

         for (int i = 0; i < count; i++) {
            ExpressionInterface ei2 = mce.getExpression(i);
            boolean res = getFilterItems(bq, ei2, items);

            result = result || res;
         }
      } else if (ei instanceof SimpleConditionalExpression_Comparison) {
         SimpleConditionalExpression_Comparison sce = (SimpleConditionalExpression_Comparison) ei;
         ExpressionInterface lhs = sce.getLeftExpression();
         ExpressionInterface rhs = sce.getRightExpression();
         int start = items.size();
         boolean res = getFilterItems(bq, lhs, items);
         boolean r = getFilterItems(bq, rhs, items);
         result = res || r;

         if (!result) {
            items.subList(start, items.size()).clear();
         }
      } else if (ei instanceof MemberFilterExpression) {
         MemberFilterExpression mfe = (MemberFilterExpression) ei;
         List members = mfe.getMemberNames();

         // Stops at the first by-group member, so later members add nothing to items.
         for (Iterator i = members.iterator(); i.hasNext();) {
            ExpressionInterface eii = (ExpressionInterface) i.next();

            if (getFilterItems(bq, eii, items)) {
               items.add(mfe.getWhatToCompare());
               return true;
            }
         }
      } else if (ei instanceof FunctionCall) {
         FunctionCall fc = (FunctionCall) ei;
         List args = fc.getArguments();

         for (Iterator i = args.iterator(); i.hasNext();) {
            Object arg = i.next();

            if (arg instanceof ExpressionInterface) {
               boolean res = getFilterItems(bq, (ExpressionInterface) arg, items);
               result = result || res;
            }
         }
      } else if (ei instanceof Prompt) {
         AttributeDescriptorInterface adi = ((Prompt) ei).getAttributeDescriptor();
         String name = adi.getName();

         // Both the prefix and the hidden flag are required. A visible prompt with a matching name
         // is not treated as by-group.
         if (name.startsWith(ENTITYATTRIBUTE_DATAITEM_ID) && !adi.isVisible()) {
            EntityInterface bi = bq.getEntity();

            if (bi == null) {
               return false;
            }

            try {
               Object value = bi.getAttribute(name);
               // Set only after getAttribute succeeds. On RemoteException or
               // NoSuchElementException the prompt neither counts nor adds a value.
               result = true;
               items.add(value);
            } catch (RemoteException|NoSuchElementException e) {
            }
         }
      } else if (ei instanceof DataItem) {
         // Data items are added whether or not any prompt matched. Callers use items only when the
         // result is true.
         items.add(ei);
      }

      return result;
   }

   /**
    * This method is used to handle older predid/byid names from older xml
    * 
    * @param positionalFilters List of FilterItems to search
    * @param name the name to test
    * 
    * @return whether any of the filters reference the specified name
    */
   private static boolean isOldByGroupFilter(List positionalFilters, String name) {
      // Checks only top-level comparison filters, not those nested in compound expressions. The
      // match is LEFT(data item as first argument, ...) = a hidden prompt with exactly this name.
      Iterator it = positionalFilters.iterator();

      while (it.hasNext()) {
         FilterItem fi = (FilterItem) it.next();
         ExpressionInterface ei = fi.getExpression();

         if (ei instanceof SimpleConditionalExpression_Comparison) {
            SimpleConditionalExpression_Comparison cce = (SimpleConditionalExpression_Comparison) ei;
            ExpressionInterface lhs = cce.getLeftExpression();

            if (lhs instanceof FunctionCall) {
               FunctionCall fc = (FunctionCall) lhs;
               List args = fc.getArguments();

               if (args != null) {
                  Iterator i = args.iterator();

                  if (i.hasNext() && i.next() instanceof DataItem) {
                     if ((fc.getFunction() != null) && FunctionNameID.LEFT.equals(fc.getFunction().getFunctionNameID())) {
                        ExpressionInterface rhs = cce.getRightExpression();

                        if (rhs instanceof Prompt) {
                           AttributeDescriptorInterface adi = ((Prompt) rhs).getAttributeDescriptor();

                           if (adi != null) {
                              if (!adi.isVisible() && adi.getName().equals(name)) {
                                 return true;
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }
      return false;
   }

   /**
    * Same reference walk as generateKey. A null argument is returned as null.
    */
   public static DataItem returnBaseDataItem(DataItem dataItem) {
      DataItem baseDataItem = dataItem;

      while (baseDataItem instanceof DataItemReference) {
         baseDataItem = ((DataItemReference) baseDataItem).getBaseDataItem();
      }

      return baseDataItem;
   }

   /**
    * Resolves the class by name. A ClassNotFoundException is rethrown as NoClassDefFoundError.
    */
   static Class class$(String x0) {
      try{
         return Class.forName(x0);}
       catch (ClassNotFoundException x1) {
         throw new NoClassDefFoundError(x1.getMessage());}
   }
}
