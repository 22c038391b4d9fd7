package com.ralnoro.iquery.strategies.sas.oma.olapv2;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalLocationType;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalModeType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryTupleFilter;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wraps the MDX set of one role's axis in AddParents and then VisualTotals, or ParentTotals in
 * cube-values mode, following the data selection's totaling type, mode and location.
 */
public class BusinessQueryTotal {
    private static String LINEQUOTE = "\"";

    private static String VISUAL = " VisualTotals(";

    private static String PARENT = " ParentTotals(";

    private String _totalingType;

    private BusinessQuery _businessQuery = null;

    private boolean _isNoTotalWithRelativeContribution = false;

    private BusinessQueryTotalLocationType _totalLocation;

    //
    // Default total labels for row and column
    //
    private String _defaultTotalLabelRow = null;

    private String _defaultTotalLabelColumn = null;

    private BusinessQueryTotalModeType _totalMode;

    private String _topperLabel;

    private Role _totalRole = null; // the role

    private static final Logger _logger = LogManager.getLogger(BusinessQueryTotal.class);

    public BusinessQueryTotal(DataSelection ds, Role totalRole) {
        this(ds, totalRole, ds.getComputationalLocale());
    }

    /**
     * The constructor.
     * 
     * @param ds
     *            The data selection for this query
     * @param totalRole
     *            The role for this query
     * @param computationalLocale
     *            Computational locale for this query
     */
    public BusinessQueryTotal(DataSelection ds, Role totalRole, Locale computationalLocale) {
        // A role without its own total label falls back to the localized subtotal text. Row and
        // column use the same fallback.
        _defaultTotalLabelRow = ds.getTotalLabel(Role.ROW, BusinessQuery.SUBTOTAL);
        _defaultTotalLabelColumn = ds.getTotalLabel(Role.COLUMN, BusinessQuery.SUBTOTAL);
        if (_defaultTotalLabelRow == null) {
            _defaultTotalLabelRow = IQMetadataResourceBundle.getStringResource("BusinessQueryImplSubTotalLabel.txt", computationalLocale);
        }
        if (_defaultTotalLabelColumn == null) {
            _defaultTotalLabelColumn = IQMetadataResourceBundle.getStringResource("BusinessQueryImplSubTotalLabel.txt", computationalLocale);
        }
        _totalingType = ds.getTotalType(totalRole);
        _totalMode = ds.getTotalMode();
        _totalRole = totalRole;
        _businessQuery = ds;
        _totalLocation = ds.getTotalLocation();
        // With no location set, totals go bottom/right. Later code relies on this being non-null.
        if (_totalLocation == null) {
            _totalLocation = BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT;
        }

        // Both wrappers start with a space and leave the parenthesis open; generateVisualTotals
        // closes it. _totalMode must be non-null, since equals is called on it.
        _topperLabel = VISUAL;
        if (_totalMode.equals(BusinessQueryTotalModeType.CUBE_VALUES)) {
            _topperLabel = PARENT;
        }
        if (_logger.isInfoEnabled()) {
            _logger.info("Totaling being applied:");
            _logger.info(_totalingType);
            _logger.info(_totalLocation.toString());
            _logger.info(_totalMode.toString());
            _logger.info(_totalRole.toString());
        }
    }

    /**
     * Generate a MDX AddParents function for a cube.
     * 
     * @param MDXExpression
     *            The MDX fragment for the query.
     * @param enclosedAddParent
     *            true if the AddParents is enclosed; it is then left out when the role has a rank filter
     * 
     * @return MDXExpression
     * </br> <b>MDX format:</b>
     * </br> WITH <memberAndSetDescriptor> SELECT {<member/SetSpecification_onCol>} ON
     * COLUMNS <IQQueryFilterEntry>, {<member/SetSpecification_onRow>} on ROWS
     */
    public String generateAddParents(String MDXExpression, boolean enclosedAddParent) {
        StringBuilder mdxParents = new StringBuilder();

        // The fragment is returned unchanged when parent and total values are to be ignored, when
        // no totals are wanted and no relative contribution is needed, or when the fragment is
        // empty.
        if (_businessQuery.getQueryProperty(BusinessQueryProperty.BUSINESS_QUERY_PARENT_VALUES_TOTAL_VALUES_IGNORED) ||
            ((_totalingType.equals(BusinessQuery.TOTAL_NONE) && !_isNoTotalWithRelativeContribution)) || MDXExpression.length() == 0) {
            return (MDXExpression);
        }

        // A rank filter on this role suppresses an enclosed AddParents, but only when totals are
        // requested and axis values are not coalesced.
        if (enclosedAddParent && (!_totalingType.equals(BusinessQuery.TOTAL_NONE))) {
            if (!_businessQuery.isAxisValuesCoalesced()) {
                List<StepInterface> steps = _businessQuery.getSteps(_totalRole);
                Iterator<StepInterface> stepsIter = steps.iterator();
                while (stepsIter.hasNext()) {
                    StepInterface step = stepsIter.next();
                    if (step instanceof BusinessQueryRankFilter) { // Rank
                        return (MDXExpression);
                    }
                }
            }
        }

        String strip = "";
        String comma = ",";
        String underscore = "_";

        mdxParents.append(MDXGenerationUtil.NEWLINE).append(" AddParents(").append(MDXExpression);

        // Examples for expression E. A grand or axis total at bottom/right gives "
        // AddParents(E,TOTALS_POST)". A subtotal elsewhere gives " AddParents(E,SUBTOTALS)". No
        // total at bottom/right gives " AddParents(E,POST)", and no total elsewhere gives "
        // AddParents(E)".
        if (_totalingType.equalsIgnoreCase(BusinessQuery.GRANDTOTAL) || _totalingType.equalsIgnoreCase(BusinessQuery.AXISTOTAL)) {
            strip = "TOTALS";
        } else if (_totalingType.equalsIgnoreCase(BusinessQuery.SUBTOTAL)) {
            strip = "SUBTOTALS";
        } else {
            // no totals keyword, so POST stands without an underscore
            underscore = "";

        }

        // print a comma only if we're printing totals
        // or if the total location is bottom/right.
        if (((strip.length() == 0) && (!_totalLocation.equals(BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT)))) {
            comma = "";
        }

        if (_totalLocation.equals(BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT)) {
            mdxParents.append(comma).append(strip).append(underscore).append("POST)");
        } else {
            mdxParents.append(comma).append(strip).append(")");
        }

        return (mdxParents.toString());
    }

    /**
     * Wraps the fragment in AddParents and VisualTotals (or ParentTotals).
     * 
     * @param MDXExpression
     *            The MDX fragment for the query.
     * 
     * @return MDXExpression
     * </br> <b>MDX format:</b>
     * </br> WITH <memberAndSetDescriptor> SELECT {<member/SetSpecification_onCol>} ON
     * COLUMNS <IQQueryFilterEntry>, {<member/SetSpecification_onRow>} on ROWS
     */
    public String generateFinalTotal(String MDXExpression) {
        if (MDXExpression.length() == 0) {
            return (MDXExpression);
        }
        // With no totals, no relative contribution and cube-values mode, nothing is wrapped. In
        // other modes VisualTotals is still applied.
        if (_totalingType.equalsIgnoreCase(BusinessQuery.TOTAL_NONE)) {
            if (!_isNoTotalWithRelativeContribution) {
                if (_totalMode.equals(BusinessQueryTotalModeType.CUBE_VALUES)) {
                    return (MDXExpression);
                }
            }
        }
        // get the tuple filter steps
        // since a tuple filter operates at query layer, this basically squelches the ADDPARENTS
        List<StepInterface> steps = _businessQuery.getSteps(_totalRole);
        Iterator<StepInterface> stepsIter = steps.iterator();
        while (stepsIter.hasNext()) {
            StepInterface step = stepsIter.next();
            if (step instanceof BusinessQueryTupleFilter) { // tuple filter
                return (generateVisualTotalOnly(MDXExpression));
            }
        }
        // AddParents goes inside the totals wrapper. Passing false means a rank filter does not
        // suppress it.
        return (generateVisualTotals(generateAddParents(MDXExpression, false), false)); // not enclosed
    }

    /**
     * Wraps the fragment in VisualTotals (or ParentTotals) only, ignoring coalescing.
     * 
     * @param MDXExpression
     *            The MDX fragment for the query.
     * 
     * @return MDXExpression
     * </br> <b>MDX format:</b>
     * </br> WITH <memberAndSetDescriptor> SELECT {<member/SetSpecification_onCol>} ON
     * COLUMNS <IQQueryFilterEntry>, {<member/SetSpecification_onRow>} on ROWS
     */
    public String generateVisualTotalOnly(String MDXExpression) {
        if (MDXExpression.length() == 0) {
            return (MDXExpression);
        }
        return (generateVisualTotals(MDXExpression, true)); // only visual, ignore coalesce
    }

    /**
     * Example with label L: " VisualTotals(E, "L: *")" or " VisualTotals(E, "L: *", Coalesce)". In
     * cube-values mode there is no label: " ParentTotals(E)".
     */
    private String generateVisualTotals(String MDXExpression, boolean ignoreCoalesce) {
        StringBuilder mdxVisualTotals = new StringBuilder();
        String totalLabel = _defaultTotalLabelRow;
        // Only the column role takes the column label; every other role takes the row label.
        if (_totalRole.equals(Role.COLUMN)) // if the role equals column
        {
            totalLabel = _defaultTotalLabelColumn;
        }
        mdxVisualTotals.append(_topperLabel).append(MDXExpression);
        if (!_totalMode.equals(BusinessQueryTotalModeType.CUBE_VALUES)) {
            mdxVisualTotals.append(", ").append(LINEQUOTE).append(totalLabel).append(": *").append(LINEQUOTE);
        }
        // make sure 'OLAP_SELECTED_PARENTS_ONLY' property is obeyed
        if (_businessQuery.getQueryProperty(BusinessQueryProperty.OLAP_SELECTED_PARENTS_ONLY) || ignoreCoalesce) {
            mdxVisualTotals.append(")");
        } else if (_businessQuery.isAxisValuesCoalesced()) {
            mdxVisualTotals.append(", Coalesce)");
        } else {
            mdxVisualTotals.append(")");
        }

        return (mdxVisualTotals.toString());
    }

    /**
     * This must be set before the generate methods run. It keeps totaling on when the totaling
     * type is none.
     */
    public void setIsNoTotalWithRelativeContribution(boolean indicator) {
        _isNoTotalWithRelativeContribution = indicator;
    }
}
