/*
 * Builds the MDX that sorts one OLAP data item, wrapping an already generated set expression in
 * either a Hierarchize call or an ORDER call based on the item's sort direction and sort criteria.
 * The single static method first decides whether the item is a time item, which only ever gets
 * Hierarchize. If it is not, it resolves a bracketed name for sorting by caption, or builds ORDER
 * arguments from the measure and member names in the sort criteria. Metadata lookup errors and
 * unrecognised directions are logged through the shared class logger and answered with the input
 * expression unchanged.
 */
package com.ralnoro.iquery.strategies.sas.oma.olap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Member;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;

import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Deprecated
public class DataItemSort {

      /**
       * Shared by every error branch below. Each branch logs only when ERROR is enabled, and takes
       * its message text from the data services resource bundle by key.
       */
      private static final Logger _logger = LogManager.getLogger(DataItemSort.class);

      /**
       * Wraps the core MDX expression in a sort for the data item's sort direction.
       * Parameters:
       * (1) coreMDXExpression. The MDX expression to sort
       * (2) Data Item whose underlying expression decides how the sort is built
       * (3) the data selection the data item belongs to
       * Returns the core expression unchanged when no sort applies or an error occurs.
       */
      public static String generateMDX(String coreMDXExpression, DataItem dataItem, DataSelection model) {
            // Read once and compared with the same four sort constants in each of the three
            // builders below. Any other value except SORT_NONE ends in a logged fallback to the
            // unsorted expression.
            DataItemActionType sortDirection = dataItem.getSortDirection();
            // The first element is expected to be a String array of measure names, and the second,
            // if present, a String array of member names. A null or empty list means there are no
            // criteria.
            List sortCriteria = dataItem.getSortCriteria();
            boolean isTimeDimension = false;
            // One buffer serves all three output forms. Each form returns as soon as it is
            // complete, so only one of them is ever appended.
            StringBuffer MDXExpression = new StringBuffer();

            if (sortDirection == DataItemActionType.SORT_NONE) {
                  return coreMDXExpression;
            } else {
                  String packageName = "com.ralnoro.iquery.strategies.sas.oma.olap";
                  String sortName = null;

                  ExpressionInterface expression = dataItem.getExpression();

                  // Time is detected in two ways: a hierarchy asks its owning dimension for its
                  // type, and any other expression reports its own expression type.
                  if (expression instanceof Hierarchy) {
                        Hierarchy omaH = (Hierarchy) expression;
                        try {
                              Dimension omaD = omaH.getOwningDimension();
                              int dimType = omaD.getDimensionType();
                              if (dimType == 0) {
                                    // Then it's time
                                    isTimeDimension = true;
                              }
                        } catch (MetadataException e) {
                              if (_logger.isEnabled(Level.ERROR)) {
                                    _logger.error(IQDataServicesResourceBundle
                                                .getStringResource("DataItemSortBadHierarchyName.txt"));
                              }

                              // A hierarchy whose dimension cannot be read gets no sort at all,
                              // not even the non-time ORDER form.
                              return coreMDXExpression;
                        }
                  } else {
                        // expression types 4 and 5 are time expressions
                        int expressionType = expression.getExpressionType();
                        if ((expressionType == 4)
                                    || (expressionType == 5)) {
                              isTimeDimension = true;
                        }
                  }

                  // Time items keep hierarchical order instead of being reordered. Ascending turns
                  // X into Hierarchize({X}), and descending into Hierarchize({X},POST), which in
                  // MDX places children before their parents. The hierarchical and plain variants
                  // of each direction produce the same output.
                  if (isTimeDimension) {
                        MDXExpression.append("Hierarchize({");
                        MDXExpression.append(coreMDXExpression);
                        MDXExpression.append("}");

                        if ((sortDirection == DataItemActionType.SORT_HIERARCHICAL_ASCENDING)
                                    || (sortDirection == DataItemActionType.SORT_ASCENDING)) {
                              MDXExpression.append(")");
                        } else if ((sortDirection == DataItemActionType.SORT_HIERARCHICAL_DESCENDING)
                                    || (sortDirection == DataItemActionType.SORT_DESCENDING)) {
                              MDXExpression.append(",POST)");
                        } else {
                              // Any direction outside the four ascending and descending constants
                              // cannot be expressed as Hierarchize, so the time item stays
                              // unsorted.
                              if (_logger.isEnabled(Level.ERROR)) {
                                    _logger.error(IQDataServicesResourceBundle
                                                .getStringResource("DataItemSortBadSortType.txt"));
                              }

                              return coreMDXExpression;
                        }

                        return MDXExpression.toString();
                  }

                  // This resolves the name used by a caption sort, such as "[Product]" for a
                  // dimension named Product. It is needed only when the sort criteria name no
                  // measure and no member, but every branch still returns early when the lookup
                  // fails.
                  if (expression instanceof Dimension) {
                        Dimension dim = (Dimension) expression;
                        try {
                              sortName = "[" + dim.getDimensionName() + "]";
                        } catch (MetadataException e) {
                              if (_logger.isEnabled(Level.ERROR)) {
                                    _logger.error(IQDataServicesResourceBundle
                                                .getStringResource("DataItemSortBadDimensionName.txt"));
                              }

                              return coreMDXExpression;
                        }

                  } else if (expression instanceof Hierarchy) {
                        Hierarchy hie = (Hierarchy) expression;
                        try {
                              sortName = "[" + hie.getHierarchyName() + "]";
                        } catch (MetadataException e) {
                              if (_logger.isEnabled(Level.ERROR)) {
                                    _logger.error(IQDataServicesResourceBundle
                                                .getStringResource("DataItemSortBadHierarchyName.txt"));
                              }

                              return coreMDXExpression;
                        }
                  } else if (expression instanceof com.ralnoro.iquery.metadata.physical.Level) {
                        // A level is named by its dimension's name, not its own, so a caption sort
                        // on a level reads the dimension's current member.
                        com.ralnoro.iquery.metadata.physical.Level level = (com.ralnoro.iquery.metadata.physical.Level) expression;
                        try {
                              sortName = "[" + level.getDimensionName() + "]";
                        } catch (MetadataException e) {
                              if (_logger.isEnabled(Level.ERROR)) {
                                    _logger.error(IQDataServicesResourceBundle
                                                .getStringResource("DataItemSortBadLevelName.txt"));
                              }

                              return coreMDXExpression;
                        }
                  } else if (expression instanceof Member) {
                        Member mem = (Member) expression;
                        try {
                              sortName = "[" + mem.getMemberName() + "]";
                        } catch (MetadataException e) {
                              if (_logger.isEnabled(Level.ERROR)) {
                                    _logger.error(IQDataServicesResourceBundle
                                                .getStringResource("DataItemSortBadMemberName.txt"));
                              }

                              return coreMDXExpression;
                        }

                  } else if (expression instanceof ResourceAwareStringExpression) {
                        // it is just a string expression
                        try {
                              // Unlike the other branches, the helper's result is used exactly as
                              // returned, with no brackets added here.
                              sortName = BusinessQueryOLAPUtil.getHierarchyName(model, dataItem);
                        } catch (MetadataException e) {
                              if (_logger.isEnabled(Level.ERROR)) {
                                    _logger.error(IQDataServicesResourceBundle
                                                .getStringResource("DataItemSortBadMemberName.txt"));
                              }

                              return coreMDXExpression;
                        }
                  } else {
                        // Expressions of any other class give no name to sort by, so the item is
                        // left unsorted.
                        if (_logger.isEnabled(Level.ERROR)) {
                              _logger.error(
                                          IQDataServicesResourceBundle.getStringResource("DataItemSortNoMemberLevelDimensionName.txt"));
                        }

                        return coreMDXExpression;
                  }

                  // The casts assume the list elements are String arrays; any other element type
                  // throws ClassCastException.
                  String[] measureNames = (sortCriteria != null && !sortCriteria.isEmpty()) ? (String[]) sortCriteria.get(0) : null;
                  String[] memberNames = null;

                  // A one-element list means measures only. Member names come only from the second
                  // element, and any later elements are ignored.
                  if ((sortCriteria != null) && (sortCriteria.size() > 1)) {
                        memberNames = (String[]) sortCriteria.get(1);
                  }
                  // with neither measures nor members to order by, sort by member caption
                  boolean memberSort = ((measureNames == null) || (measureNames.length == 0)) && ((memberNames == null) || (memberNames.length == 0));

                  // For a dimension named Product sorted ascending, the result is
                  // ORDER({X},[Product].CURRENTMEMBER.CAPTION, BASC). The hierarchical directions
                  // map to ASC and DESC, which keep members under their parents, while plain
                  // ascending and descending map to BASC and BDESC, which break the hierarchy.
                  if (memberSort) {
                        MDXExpression.append("ORDER({");
                        MDXExpression.append(coreMDXExpression);
                        MDXExpression.append("},");
                        MDXExpression.append(sortName);
                        MDXExpression.append(".CURRENTMEMBER.CAPTION");
                        if (sortDirection == DataItemActionType.SORT_HIERARCHICAL_ASCENDING) {
                              MDXExpression.append(", ASC)");
                        } else if (sortDirection == DataItemActionType.SORT_HIERARCHICAL_DESCENDING) {
                              MDXExpression.append(", DESC)");
                        } else if (sortDirection == DataItemActionType.SORT_ASCENDING) {
                              MDXExpression.append(", BASC)");
                        } else if (sortDirection == DataItemActionType.SORT_DESCENDING) {
                              MDXExpression.append(", BDESC)");
                        } else {
                              if (_logger.isEnabled(Level.ERROR)) {
                                    _logger.error(IQDataServicesResourceBundle
                                                .getStringResource("DataItemSortBadSortType.txt"));
                              }

                              return coreMDXExpression;
                        }

                        return MDXExpression.toString();
                  }

                  int measureCount = 0;
                  int memberCount = 0;
                  int i = 0;

                  if (memberNames != null) {
                        memberCount = memberNames.length;
                  }

                  // Unlike the caption form, the core expression is not wrapped in braces here.
                  // From this point sortName is reused to hold each measure name, so the bracketed
                  // name resolved above is discarded.
                  MDXExpression.append("ORDER(");
                  MDXExpression.append(coreMDXExpression);

                  if (measureNames != null) {
                        measureCount = measureNames.length;
                  }

                  if (measureCount > 0) {
                        // All measures are summed into one value. Measures [A] and [B] with no
                        // members yield ,([A] + [B]). When members follow, an extra ( is opened
                        // first, so the sum becomes the first part of a tuple.
                        for (i = 0; i < measureCount; i++) {
                              if (i == 0) {
                                    MDXExpression.append(",");
                                    if (memberCount > 0) {
                                          MDXExpression.append("(");
                                    }

                                    if (measureCount > 0) {
                                          MDXExpression.append("(");
                                    }
                              }

                              sortName = measureNames[i];

                              MDXExpression.append(sortName);

                              if (i < (measureCount - 1)) {
                                    MDXExpression.append(" + ");
                              }
                        }

                        if (measureCount > 0) {
                              MDXExpression.append(")");
                        }
                  }

                  // Each member joins the tuple after the summed measures. The ")" that follows
                  // closes the tuple opened at the first measure, or at the first member when
                  // there are no measures.
                  if (memberNames != null) {
                        for (i = 0; i < memberCount; i++) {
                              if ((i == 0) && (measureCount == 0)) {
                                    // Members [M1] and [M2] without measures give ,([M1],  [M2]).
                                    // After measures [A] and [B] they give ,(([A] + [B]),  [M1],
                                    // [M2]). The separator is a comma followed by two spaces.
                                    MDXExpression.append(",(");
                              } else {
                                    MDXExpression.append(",  ");
                              }
                              MDXExpression.append(memberNames[i]);
                        }

                        if (memberCount > 0) {
                              MDXExpression.append(")");
                        }
                  }

                  // This uses the same direction mapping as the caption sort. The closing ) ends
                  // the ORDER call, so a full result reads ORDER(X,([A] + [B]), BDESC).
                  if (sortDirection == DataItemActionType.SORT_HIERARCHICAL_ASCENDING) {
                        MDXExpression.append(", ASC)");
                  } else if (sortDirection == DataItemActionType.SORT_HIERARCHICAL_DESCENDING) {
                        MDXExpression.append(", DESC)");
                  } else if (sortDirection == DataItemActionType.SORT_ASCENDING) {
                        MDXExpression.append(", BASC)");
                  } else if (sortDirection == DataItemActionType.SORT_DESCENDING) {
                        MDXExpression.append(", BDESC)");
                  } else {
                        if (_logger.isEnabled(Level.ERROR)) {
                              _logger.error(IQDataServicesResourceBundle.getStringResource("DataItemSortBadSortType.txt"));
                        }

                        // An unrecognised direction discards the partly built ORDER text and
                        // returns the expression unsorted.
                        return coreMDXExpression;
                  }
            }

            // Reached only by the measure and member path; the time and caption forms return
            // earlier.
            return MDXExpression.toString();
      }
}
