/*
 * Wraps an MDX set expression in the ordering that a data item asks for. It returns the input
 * unchanged when there is no sort or when the sort cannot be generated. Time dimensions get
 * Hierarchize, optionally reversed, instead of ORDER. Other dimensions get ORDER by the member
 * caption when the sort criteria name no measures or members. Otherwise they get ORDER by a
 * parenthesized group of summed measures followed by member names, with the sort keyword from
 * MDXGenerationUtil appended last.
 */
package com.ralnoro.iquery.strategies.sas.oma.olapv2;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPValues;

import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Generates the MDX sort for a data item.
 */
public class DataItemSort {
    private static final Logger _logger = LogManager.getLogger(DataItemSort.class);

    /**
     * Wraps the MDX fragment in the sort of the data item.
     * 
     * @param coreMDXExpression
     * @param dataItem
     * @param model
     * @param olapValues
     * 
     * @return The string.
     * </br> <b>MDX format:</b>
     * </br> WITH <memberAndSetDescriptor> SELECT {<member/SetSpecification_onCol>} ON
     * COLUMNS <IQQueryFilterEntry>, {<member/SetSpecification_onRow>} on ROWS
     */
    public static String generateMDX(String coreMDXExpression, DataItem dataItem, DataSelection model, OLAPValues olapValues) {
        DataItemActionType sortDirection = dataItem.getSortDirection();
        // SORT_NONE short-circuits before any helper is called, so an unsorted item never reaches
        // the generation utilities.
        if (sortDirection == DataItemActionType.SORT_NONE) {
            return (coreMDXExpression);
        }
        // Resolved before the time-dimension branch, so a failure here falls back to the unsorted
        // expression for every kind of dimension, even though Hierarchize never uses this keyword.
        String sortValueString = null;
        try {
            sortValueString = MDXGenerationUtil.getTypeOfSortString(sortDirection);
        } catch (GenerationException e) {
            if (_logger.isEnabled(Level.ERROR)) {
                _logger.error(e.getLocalizedMessage(), e);
            }
            return coreMDXExpression;
        }

        // The criteria list is read by position: element 0 holds measure names and element 1
        // member names, each as a String array. A null or one-element list leaves the member array
        // null.
        List sortCriteria = dataItem.getSortCriteria();

        // Store result in the mdxExpression
        //
        boolean isTimeDimension = false;
        StringBuilder MDXExpression = new StringBuilder();

        String sortName = null;
        try {
            isTimeDimension = MDXGenerationUtil.isTimeDimension(dataItem);
            if (isTimeDimension) { // if we have time sort,
                                   // we do not need to add ORDER function
                MDXExpression.append("Hierarchize({").append(coreMDXExpression).append("}"); // enclose
                                                                                             // coreMDXExpression
                                                                                             // in
                                                                                             // {}.
                if (sortDirection.equals(DataItemActionType.SORT_ASCENDING) ||
                    sortDirection.equals(DataItemActionType.SORT_HIERARCHICAL_ASCENDING)) {
                    // Ascending variants close Hierarchize with no option, giving
                    // Hierarchize({core}).
                    MDXExpression.append(")");
                } else if (sortDirection.equals(DataItemActionType.SORT_DESCENDING) ||
                           sortDirection.equals(DataItemActionType.SORT_HIERARCHICAL_DESCENDING)) {
                    // Descending variants pass REVERSE, giving Hierarchize({core},REVERSE).
                    MDXExpression.append(",REVERSE)");
                } else {
                    // Any other direction is logged and the sort is dropped instead of failing the
                    // query.
                    if (_logger.isEnabled(Level.ERROR)) {
                        _logger.error(sortDirection.toString());
                        _logger.error(IQDataServicesResourceBundle.getStringResource("DataItemSortBadSortType.txt"));
                    }
                    return coreMDXExpression;
                }

                return (MDXExpression.toString());
            }

            // Only the caption sort below reads this value; the measure loop reuses the variable
            // for each measure name.
            sortName = MDXGenerationUtil.getSortName(dataItem, olapValues, model);
        } catch (GenerationException e) {
            if (_logger.isEnabled(Level.ERROR)) {
                _logger.error(e.getLocalizedMessage(), e);
            }
            return coreMDXExpression;
        }

        String[] measureNames = (sortCriteria != null && !sortCriteria.isEmpty()) ? (String[]) sortCriteria.get(0) : null;
        String[] memberNames = null;

        // check for sort by member
        //
        if ((sortCriteria != null) && (sortCriteria.size() > 1)) {
            memberNames = (String[]) sortCriteria.get(1);
        }
        // Check for member (dimension sort): with neither measures nor members to order by (as with
        // a null or empty criteria list), sort by member caption
        boolean memberSort = ((measureNames == null) || (measureNames.length == 0)) && ((memberNames == null) || (memberNames.length == 0));

        int end3 = 0;
        int end4 = 0;
        String measureName;
        if (memberSort) {
            // Example with sortName [Geo].[Country]:
            // ORDER({core},[Geo].[Country].CURRENTMEMBER.CAPTION followed by the sort keyword.
            MDXExpression.append("ORDER({").append(coreMDXExpression).append("},").append(sortName).append(".CURRENTMEMBER.CAPTION").append(sortValueString);
            return (MDXExpression.toString());
        }

        if (memberNames != null) {
            end4 = memberNames.length;
        }
        MDXExpression.append("ORDER(").append(coreMDXExpression);
        if (measureNames != null) {
            end3 = measureNames.length;
        }

        // Measures are joined with " + " inside their own parentheses, and an extra opening
        // parenthesis groups them with any member names that follow. Example: measures [A, B] and
        // member [X] yield ORDER(core,((A + B),  X) before the sort keyword.
        if (end3 > 0) {
            for (int i = 0; i < end3; i++) {
                if (i == 0) {
                    MDXExpression.append(",");
                    if (end4 > 0) {
                        MDXExpression.append("(");
                    }
                    if (end3 > 0) {
                        MDXExpression.append("(");
                    }
                }
                measureName = measureNames[i];
                sortName = measureName;
                MDXExpression.append(sortName);
                if (i < (end3 - 1)) {
                    MDXExpression.append(" + ");
                }
            }
            if (end3 > 0) {
                MDXExpression.append(")");
            }
        }

        // add sort by member to measure names
        //
        if (memberNames != null) {
            for (int i = 0; i < end4; i++) {
                // With no measures, the first member opens the group, so members [X, Y] alone give
                // ORDER(core,(X,  Y). Otherwise every member is appended after a comma to the
                // group the measures opened.
                MDXExpression.append(((i == 0) && (end3 == 0)) ? ",(" : ",  ").append(memberNames[i]);
            }
            if (end4 > 0) {
                MDXExpression.append(")");
            }
        }

        // The sort keyword follows the criteria in both ORDER forms; the Hierarchize forms have
        // already returned without it.
        MDXExpression.append(sortValueString);

        if (_logger.isInfoEnabled()) {
            _logger.info(MDXExpression.toString());
        }

        return (MDXExpression.toString());
    }
}
