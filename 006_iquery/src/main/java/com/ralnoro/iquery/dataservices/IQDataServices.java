package com.ralnoro.iquery.dataservices;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iquery.dataretrieval.ConnectionConfiguration;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataretrieval.QueryConnector;
import com.ralnoro.iquery.dataretrieval.QueryConnectorInterface;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataretrieval.SessionQueryConnectorsManager;
import com.ralnoro.iquery.execution.ConnectionCancelQueryListener;
import com.ralnoro.iquery.execution.ConnectionRecycler;
import com.ralnoro.iquery.execution.ConnectionResources;
import com.ralnoro.iquery.execution.ConnectionUtil;
import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.execution.instructions.ExecutionContext;
import com.ralnoro.iquery.execution.instructions.MDXInstruction;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.MLSResultSetInterface;
import com.ralnoro.iquery.execution2.MLSValueInterface;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.intelligentquery.QueryConnectionInterface;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.NamedObjectInterface;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Governing;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.LookThroughDataSelection;
import com.ralnoro.iquery.metadata.business.Lookup;
import com.ralnoro.iquery.metadata.business.LookupByDataItem;
import com.ralnoro.iquery.metadata.business.LookupByQuery;
import com.ralnoro.iquery.metadata.business.LookupList;
import com.ralnoro.iquery.metadata.business.LookupNotAllowed;
import com.ralnoro.iquery.metadata.business.LookupValue;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.RequiredDataSources;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.RootDataItem;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.impl.DataItemImpl;
import com.ralnoro.iquery.metadata.business.impl.GoverningImpl;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemNavigationFilter;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.DateValueExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.TimeValueExpression;
import com.ralnoro.iquery.metadata.expr.TimestampValueExpression;
import com.ralnoro.iquery.metadata.expr.olap.BusinessGroupMemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.SlicerFilterExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.physical.CalculatedMember;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.NamedSet;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.IQMetadataInterface;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.IQOLAPDataSet;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.ISessionCacheContainer;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXVariable;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPItemType;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPValues;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.PreFilterDLLGeneration;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.MemberFilter;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.StepManager;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.RelationalDataSelectionProcessor;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.IOMServerUtils;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.iquery.util.Preconditions;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.iquery.util.impl.OLAPUtilities;
import com.ralnoro.metadata.Level;
import com.ralnoro.metadata.MdException;
import com.ralnoro.prompts.InvalidPromptValueException;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.OLAPUtil;
import com.ralnoro.storage.olap.ResultSetInterface;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleElementType;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.storage.olap.embedded.TupleElement;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;
import com.ralnoro.text.SASDateTimeFormat;
import com.ralnoro.text.SASFormat;
import com.ralnoro.util.ChainedException;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * The IQDataServices class provides services that are related to the data
 * contents of {@link com.ralnoro.iquery.metadata.expr.ExpressionInterface
 * expressions}, {@link com.ralnoro.iquery.metadata.business.DataItem data items},
 * {@link com.ralnoro.iquery.metadata.business.FilterItem filter items}, and
 * {@link com.ralnoro.iquery.metadata.business.Join joins}.
 * 
 */

@SASScope("ALL")
@SubjectToChange
public class IQDataServices {
    private static final Logger _logger = LogManager.getLogger("IQDataServices.class");

    private static final Object _loggerSilenceLock = new Object();
    private static int _loggerSilenceCount = 0;
    private static org.apache.logging.log4j.Level _loggerSavedLevel = null;

    /**
     * This flag, when passed as a parameter to the
     * {@link #getPossibleFilterValues(DataItem, Governing, boolean, boolean, int)}
     * method, will cause the
     * {@link PossibleFilterValue#getUnformatted() unformatted} value and the
     * {@link PossibleFilterValue#getFormatted() formatted} value to be the same
     * in the {@link PossibleFilterValue possible filter values}.
     */
    public static final int FORMATTED = 1;

    /**
     * This flag, when passed as a parameter to the
     * {@link #getPossibleFilterValues(DataItem, Governing, boolean, boolean, int)}
     * method, will cause the
     * {@link PossibleFilterValue possible filter values} to contain both the
     * {@link PossibleFilterValue#getUnformatted() unformatted} value and the
     * {@link PossibleFilterValue#getFormatted() formatted} value.
     */
    public static final int FORMATTED_UNFORMATTED = 3;

    /**
     * Reason code that is associated with <code>DataItem</code> verification
     * warnings.
     * 
     * @see #verify(BusinessItem)
     */
    public static final int REASONCODE_IDPROP_MUST_SAVE = -3;

    /**
     * Reason code that is associated with <code>DataItem</code> verification
     * warnings.
     * 
     * @see #verify(BusinessItem)
     */
    public static final int REASONCODE_VALIDATION_WARNING_NO_RESOURCES = -1;

    /**
     * Reason code that is associated with <code>DataItem</code> verification
     * warnings.
     * 
     * @see #verify(BusinessItem)
     */
    public static final int REASONCODE_VALIDATION_WARNING_TYPE_CAST = -2;

    /**
     * This flag, when passed as a parameter to the
     * {@link #getPossibleFilterValues(DataItem, Governing, boolean, boolean, int)}
     * method, will cause the
     * {@link PossibleFilterValue#getUnformatted() unformatted} value to be
     * populated in the {@link PossibleFilterValue possible filter values}.
     */
    public static final int UNFORMATTED = 2;

    @SASScope
    protected IntelligentQueryMetadataServiceInterface _iqService;

    /**
     * Converts an array of TupleElementInterface into a Map of unique dimension
     * names and the lists of member names found for them.
     * 
     * @param tupleElements
     *            Input array of tuple elements retrieved from a query
     * @param cubeName
     *            Name of OLAP cube
     * @param olapMeta
     *            metadata used to find the dimension of each element
     * @return Map of unique dimension names to the member names found in the
     *         Input array
     * @throws OLAPException
     */
    private static Map<String, List<String>> getElementMap(TupleElementInterface[] tupleElements, String cubeName,
            MetadataInterface olapMeta) throws OLAPException {
        // Groups the non-measure, non-contextual members found on the result axes by dimension
        // name. Both dimensions and member names keep first-seen order, and duplicate names are
        // dropped. tupleElements must be non-empty because element 0 is read at once; the only
        // caller checks this. The map comes back empty when the axis has no result set.
        Map<String, List<String>> dimList = new LinkedHashMap<>(5);
        AxisInterface axis;
        axis = tupleElements[0].getTuple().getAxis();
        ResultSetMetadataInterface rsMI;
        rsMI = axis.getResultSetMetadata();
        ResultSetInterface rsm = null;
        rsm = rsMI.getResultSet();
        if (rsm != null) {
            ResultSetMetadataInterface resultSetMetadata = rsm.getResultSetMetadata();
            AxisInterface[] axes = resultSetMetadata.getAxes(0, -1);
            Filter filter = new Filter();
            filter.setCubeName(cubeName);
            List<TupleElementInterface> elemList = new ArrayList<>();
            for (AxisInterface axe : axes) {
                int axisNum = axe.getAxisNumber();
                // Axes numbered -1 are passed over.
                if (axisNum == -1) {
                    continue;
                }
                // counter is the number of the given elements lying on this axis. When none do,
                // every element of every level of the axis is collected instead.
                int counter = 0;
                for (int i = 0; i < tupleElements.length; i++) {
                    if (tupleElements[i].getTuple().getAxis().getAxisNumber() == axisNum) {
                        if (!tupleElements[i].isContextual() && tupleElements[i].getType() != TupleElementType.MEASURE) {
                            elemList.add(tupleElements[i]);
                        }
                        counter++;
                    }
                }
                if (counter == 0) {
                    String[] uniqueLevelNames = axe.getUniqueLevelNames();
                    for (int i = 0; i < uniqueLevelNames.length; i++) {
                        TupleInterface[] tuples = axe.getTuples(-12, -18);
                        TupleElementInterface[] elements = OLAPUtil.getTupleElementsForLevel(i, tuples, false, -1);
                        for (int j = 0; j < elements.length; j++) {
                            if (!elements[j].isContextual() && elements[j].getType() != TupleElementType.MEASURE) {
                                elemList.add(elements[j]);
                            }
                        }
                    }
                } else {
                    // When the last given element lies on this axis, only the elements after its
                    // position are collected, from each tuple it spans. The span is inclusive, so
                    // coordinates 3 to 5 give 5 - 3 + 1 = 3 tuples.
                    int lastElementIndex = tupleElements.length - 1;
                    _logger.debug("Last element " + tupleElements[lastElementIndex]);
                    if (tupleElements[lastElementIndex].getTuple().getAxis().getAxisNumber() == axisNum) {
                        int minCoord = tupleElements[lastElementIndex].getMinimumCoordinate();
                        int maxCoord = tupleElements[lastElementIndex].getMaximumCoordinate();
                        TupleInterface[] tuplesA = axe.getTuples(minCoord, maxCoord - minCoord + 1);
                        for (TupleInterface element : tuplesA) {
                            TupleElementInterface[] elements = element.getElements(tupleElements[lastElementIndex]
                                    .getTupleElementIndex() + 1, -1);
                            for (TupleElementInterface element2 : elements) {
                                if (!element2.isContextual() && element2.getType() != TupleElementType.MEASURE) {
                                    elemList.add(element2);
                                    _logger.debug("Adding " + element2);
                                }
                            }
                        }
                    }
                }
            }
            TupleElementInterface[] tupleElems = elemList.toArray(new TupleElementInterface[elemList.size()]);
            // Each element's level is resolved through the OLAP metadata to find the dimension
            // name, which becomes the map key.
            for (int index = 0; index < tupleElems.length; index++) {
                Filter filter1 = new Filter();
                filter1.setCubeName(cubeName);
                filter1.setUniqueLevelName(tupleElems[index].getUniqueLevelName());
                if (tupleElems[index].getType() != TupleElementType.MEASURE) {
                    LevelInterface level = olapMeta.getLevel(filter1);
                    DimensionInterface dimension = level.getHierarchy().getDimension();
                    String dimName = dimension.getName();
                    List<String> tupleL;
                    // A new list is created for a dimension seen for the first time; the put below
                    // stores it.
                    if (dimList.containsKey(dimName)) {
                        tupleL = dimList.get(dimName);
                    } else {
                        tupleL = new ArrayList<>();
                    }
                    if (!tupleL.contains(tupleElems[index].getName())) {
                        tupleL.add(tupleElems[index].getName());
                    }
                    dimList.put(dimName, tupleL);
                }
            }
            if (_logger.isDebugEnabled()) {
                _logger.debug("  DimList: " + dimList);
            }
        }
        return dimList;
    }

    /**
     * Unlike getExpressionText(BusinessItem), this returns the raw text and lets MetadataException
     * through.
     */
    private static String getExpressionText(ExpressionInterface expr) throws MetadataException {
        StringExpressionUtil stringExprUtil = StringExpressionUtil.getInstance();
        String expressionText = stringExprUtil.getText(expr);
        return expressionText;
    }

    /**
     * Keeps only the first element of each tuple, copied into an embedded element marked as
     * continued. It appends to returnList, so callers check that list's size to see whether
     * anything was found.
     */
    private void extractTupleElements(List<TupleElementInterface> returnList, TupleInterface[] element)
            throws OLAPException {
        if (element.length > 0) {
            TupleElementInterface[] tupleElements;
            TupleElementInterface firstTupleElement;
            for (TupleInterface element2 : element) {
                tupleElements = element2.getElements(0, 1);
                firstTupleElement = tupleElements[0];
                TupleElement emTupleElement = OLAPConnectionInfoUtil.newEmbeddedTupleElement(firstTupleElement);
                emTupleElement.setContinued(true);
                returnList.add(emTupleElement);
            }
        }
    }

    /**
     * Returns a single space when there are neither tuple elements nor slicers, so appending the
     * result to a query adds nothing. Otherwise returns " WHERE " followed by the cross join of
     * the slicer texts and the member sets. slicersTextList must not be null.
     */
    private static String buildWhereClauseForGetMembers(TupleElementInterface[] tupleElements, String cubeName,
            List<String> slicersTextList, MetadataInterface metaI) throws OLAPException {
        String where = " ";

        boolean hasTupleElements = tupleElements != null && tupleElements.length > 0;
        boolean hasSlicerFilter = slicersTextList.size() > 0;
        if (hasTupleElements || hasSlicerFilter) {
            Map<String, List<String>> elementMap;
            if (hasTupleElements) {
                elementMap = getElementMap(tupleElements, cubeName, metaI);
            } else {
                // set elementMap as an empty Map
                elementMap = Collections.emptyMap();
            }
            // An empty element map is only logged; the WHERE clause is still built, since the
            // slicers alone may fill it.
            if (elementMap.size() == 0) {
                MDXGenerationUtil.applyDebugStatement("No Where needed to be constructed for this getMembers",
                        IQDataServices.class);
            }
            StringBuilder whereClause = new StringBuilder();
            whereClause.append(" WHERE ");

            // This system property is read on every call and defaults to "true". Boolean.valueOf
            // accepts only "true" in any case, so any other value selects the nested form.
            boolean isUseNonNestedCJ = Boolean.valueOf(System.getProperty("SASQueryServices.useNonNestedCrossJoin",
                    "true"));
            String crossJoinString = "";
            if (isUseNonNestedCJ) {
                // build a nonnested crossjoin where clause
                crossJoinString = buildNonNestedCrossJoin(slicersTextList, elementMap);
            } else {
                // build a nested crossjoin
                crossJoinString = buildNestedCrossJoin(hasTupleElements, slicersTextList, elementMap);
            }

            whereClause.append(crossJoinString);
            where = whereClause.toString();
        }
        return where;
    }

    /**
     * Nests CROSSJOIN to the right, one level per extra set. Examples: one slicer S and dimension
     * D with members a and b give "CROSSJOIN(S, {a, b})". Dimensions {a}, {b} and {c} with no
     * slicers give "CROSSJOIN({a},CROSSJOIN({b},{c}))". Member names that are null or empty are
     * skipped.
     */
    private static String buildNestedCrossJoin(boolean hasTupleElements, List<String> slicersTextList,
            final Map<String, List<String>> elementMap) {
        boolean hasSlicerFilter = slicersTextList.size() > 0;
        int numDims = elementMap.size();
        int cj = 0;
        int cjSlicer = 0;
        int cjSlicerMore = 0;
        int ctSlicer = 0;
        Set<String> dimkeys = elementMap.keySet();

        Iterator<String> iter = dimkeys.iterator();
        // BUILD SLICER ELEMENTS...
        Iterator<String> iterSlicer = slicersTextList.iterator();
        int slicerValues = slicersTextList.size();
        StringBuilder querySlicer = new StringBuilder();
        // When there are both slicers and dimension sets, one outer CROSSJOIN joins the slicer
        // part to the row part. It is counted in cjSlicerMore and closed last.
        if (hasSlicerFilter && numDims > 0) {
            querySlicer.append("CROSSJOIN(");
            cjSlicerMore++;
        }
        while (iterSlicer.hasNext()) {
            if (slicerValues >= 2) {
                querySlicer.append("CROSSJOIN(");
                cjSlicer++;
            }
            querySlicer.append(iterSlicer.next());
            ctSlicer++;
            if (--slicerValues > 0) {
                querySlicer.append(",");
            }
        }
        if (ctSlicer > 0) {
            for (int i = 0; i < cjSlicer; i++) {
                querySlicer.append(")");
            }
        }
        cjSlicer = 0;
        // The ", " between the slicer part and the row part is written only when both parts exist.
        if (hasSlicerFilter && numDims > 0) {
            querySlicer.append(", ");
        }

        // BUILD ROW ELEMENTS...
        StringBuilder queryA = new StringBuilder();
        while (iter.hasNext()) {
            // numDims is decremented after each dimension, so this test sees how many dimensions
            // remain. That is why the last dimension never opens its own CROSSJOIN.
            if (numDims >= 2) {
                queryA.append("CROSSJOIN(");
                cj++;
            }
            List<String> elementList = elementMap.get(iter.next());
            queryA.append("{");
            int ct = 0;
            for (int i = 0; i < elementList.size(); i++) {
                String element = elementList.get(i);
                if (element != null && element.length() > 0) {
                    queryA.append(element).append(", ");
                    ct++;
                }
            }
            if (queryA.length() == 1) {
                queryA.delete(0, 1);
            }
            if (ct > 0) {
                // Removes the trailing ", " left by the member loop, e.g. "{a, b, " becomes "{a,
                // b}".
                queryA.setLength(queryA.length() - 2);
                queryA.append("}");
                querySlicer.append(queryA.toString());
                queryA.setLength(0);
            } else {
                cj--;
            }
            if (--numDims > 0) {
                querySlicer.append(",");
            }
        }

        for (int i = 0; i < cj; i++) {
            querySlicer.append(")");
        }
        for (int i = 0; i < cjSlicerMore; i++) {
            querySlicer.append(")");
        }

        return querySlicer.toString();
    }

    /**
     * Builds one flat CROSSJOIN over every slicer and dimension set, with the set count appended
     * when there are more than two. Example: slicer S and dimensions {a, b} and {c} give
     * "CROSSJOIN(S,{a, b}, {c},3)". Exactly two sets give "CROSSJOIN(x,y)" with no count, and a
     * single set is returned bare.
     */
    private static String buildNonNestedCrossJoin(List<String> slicersTextList,
            final Map<String, List<String>> elementMap) {
        int numDims = elementMap.size();
        int numSlicers = slicersTextList.size();
        StringBuilder query = new StringBuilder();
        // The same sum is tested again at the end, so the opening and the closing parenthesis are
        // always written together.
        if (numSlicers + numDims >= 2) {
            query.append("CROSSJOIN(");
        }
        // elements for slicer expressions
        for (String slicerText : slicersTextList) {
            query.append(slicerText);
            query.append(",");
        }
        // elements for the get members expression without slicer expressions
        Set<String> dimkeys = elementMap.keySet();

        for (String dim : dimkeys) {
            query.append("{");
            List<String> elementList = elementMap.get(dim);
            for (String element : elementList) {
                if (element.length() > 0) {
                    query.append(element).append(", ");
                }
            }
            // delete the last ", " in a list of {d1, d2, d3, } if present.
            int lastCommaPosition = query.lastIndexOf(",");
            if (lastCommaPosition >= query.length() - 2) {
                query.setLength(lastCommaPosition);
            }
            query.append("}, ");
        }
        // delete the last ", " in a list of crossjoin() element if present.
        int lastCommaPosition = query.lastIndexOf(",");
        if (lastCommaPosition >= query.length() - 2) {
            query.setLength(lastCommaPosition);
        }

        if (numSlicers + numDims >= 2) {
            if (numSlicers + numDims > 2) {
                // The trailing count is the total number of sets, e.g. 1 slicer + 2 dimensions
                // gives ",3".
                query.append(",").append(numSlicers + numDims);
            }
            query.append(")");
        }
        return query.toString();
    }

    private final int _maxRows = 1000;

    /**
     * null means each operation creates its own connector and closes it when done. A connector set
     * through setConnection is reused and never closed here; only its result sets are.
     */
    @SASScope
    protected QueryConnectionInterface _queryConnector = null;

    /**
     * The object is named by identity string for model resources, by label for named objects, else
     * by its string form. Both types are converted on their own, so a numeric PDJUL column beside
     * a date item prints as Date on both sides.
     */
    private MessageFormatter _formatMismatchedTypeMsg(String msgKey, Object obj, int dataItemType,
            int resultExpressionType, boolean hasPDJulFormat) {
        String objString = null;
        if (obj instanceof BusinessModelResource) {
            objString = ((BusinessModelResource) obj).getIdentityString();
        } else if (obj instanceof NamedObjectInterface) {
            objString = ((NamedObjectInterface) obj).getLabel();
        } else {
            objString = "" + obj;
        }
        // a numeric value with a PDJUL format is reported as a date
        int typeToConvert = dataItemType;
        if (typeToConvert == 2 && hasPDJulFormat) {
            typeToConvert = 4;
        }
        String dataItemTypeString = convertExpressionTypeToString(typeToConvert);
        typeToConvert = resultExpressionType;
        if (typeToConvert == 2 && hasPDJulFormat) {
            typeToConvert = 4;
        }
        String resultExpressionTypeString = convertExpressionTypeToString(typeToConvert);
        return IQDataServicesResourceBundle.getMessageFormatter(msgKey, objString, dataItemTypeString,
                resultExpressionTypeString);
    }

    /**
     * Runs the item in a temporary OLAP selection and checks the column axis. The axis must hold
     * one dimension, and the item's type must fit it: numeric for a measure dimension, character
     * otherwise. The selection is always disposed and the connector closed.
     */
    private void _verifyOLAPItem(BusinessModel businessModel, BusinessItem item) throws DataServicesException {
        DataSelection selection = DataSelectionFactory.newDataSelection(businessModel);
        SessionContextInterface session = businessModel.getSession();
        Map<String, com.ralnoro.iquery.execution2.ResultSetInterface> resultMap = null;
        QueryConnectionInterface myQueryConnection = null;
        try{
            try {
                RequiredDataSources rds = selection.newRequiredDataSources();
                rds.setDataSources(Collections.emptyList());
                selection.addBusinessRule(rds);
                if (item instanceof DataItem) {
                    DataItem di = (DataItem) item;
                    DataItem dataItemReference = selection.newDataItemReference(di);
                    selection.addBusinessItem(dataItemReference);
                    selection.addResultItem(dataItemReference, Role.COLUMN);
                } else if (item instanceof FilterItem) {
                    FilterItem f = (FilterItem) item;
                    // add an OLAP item for the filter
                    addItemForVerifyingOLAPFilter(businessModel, f, selection);
                    FilterItem filter = selection.newFilterItem();
                    filter.setExpression(f.getExpression());
                    filter.setLabel(f.getLabel());
                    selection.addBusinessItem(filter);
                    selection.setFilters(Collections.<FilterItem> singletonList(filter));
                    // Verify this selection!
                    List<Reason> reasons = selection.getReasonsNotValid();
                    // Only the filter path checks the selection's validity before running; a data
                    // item goes straight to the query.
                    if (!reasons.isEmpty()) {
                        String queryID = selection.getID();
                        MessageFormatter message = formatReasonsBasedMessage(
                                "DataServices.InvalidDataSelection.Message.fmt.txt", queryID,  reasons);
                        DataServicesException e = new DataServicesException(message, reasons);
                        throw e;
                    }
                } else {
                    throw new DataServicesException(IQDataServicesResourceBundle
                            .getMessageFormatter("DataServices.InvalidItem.Message.txt"));
                }
            } catch (MetadataException me) {
                throw new DataServicesException(me);
            }
            // Lifetime 1 lets queries on this connector reuse the live server connection; the
            // relational path asks for 0.
            myQueryConnection = getQueryConnector(session, 1);
            try {
                List<BusinessQuery> selections = Collections.<BusinessQuery> singletonList(selection);
                resultMap = myQueryConnection.retrieveQueryResultMap(selections);
            } catch (IntelligentQueryException ie) {
                MessageFormatter message = IQDataServicesResourceBundle.getMessageFormatter(
                        "DataServices.UnableToVerify.Message.fmt.txt", getExpressionText(item));
                _logger.info(message, ie);
                throw new DataServicesException(message, ie);
            }
            // Look for modelID
            String modelID = selection.getID();
            // Results are keyed by selection id; for a data item the result is expected to be an
            // OLAPDataSet.
            com.ralnoro.iquery.execution2.ResultSetInterface iqResultSet = resultMap.get(modelID);
            if (item instanceof DataItem) {
                OLAPDataSet olapDS = (OLAPDataSet) iqResultSet.getResultSet();
                try {
                    // Reading the first cell is what exposes a failing query; an OLAPException
                    // here is reported as unable to verify.
                    olapDS.getCells(0L, 0L);
                } catch (OLAPException oe) {
                    MessageFormatter errorMsg = IQDataServicesResourceBundle.getMessageFormatter(
                            "DataServices.UnableToVerify.Message.fmt.txt", getExpressionText(item));
                    _logger.error(errorMsg, oe);
                    throw new DataServicesException(errorMsg, oe);
                }
                try {
                    AxisInterface columnAxis = OLAPConnectionInfoUtil.getAxisInQuery(olapDS);
                    String[] dimNames = columnAxis.getDimensionNames(); // there should be one
                    // look at first dim
                    if (dimNames.length == 0) {
                        MessageFormatter errorMsg = IQDataServicesResourceBundle
                                .getMessageFormatter("DataServices.ExpressionGeneratesNoResult.Message.txt");
                        throw new DataServicesException(errorMsg);
                    }
                    String dimName = dimNames[0];
                    // Get the OLAP metadata
                    MetadataInterface olapMeta = olapDS.getDatabaseMetadata();
                    String cubeName = olapDS.getCubeName();
                    // Use dim name to make the set expression on a filter
                    Filter filter = new Filter();
                    filter.setCubeName(cubeName);
                    filter.setDimensionName(dimName);
                    DimensionInterface[] dimensions = olapMeta.getDimensions(filter);
                    if (dimensions.length == 0) {
                        MessageFormatter errorMsg = IQDataServicesResourceBundle
                                .getMessageFormatter("DataServices.ExpressionGeneratesNoResult.Message.txt");
                        throw new DataServicesException(errorMsg);
                    }
                    DimensionInterface dimension = dimensions[0];
                    // Check that only one dimName is in this axis
                    if (dimNames.length > 1) {
                        int dimCount;
                        for (int i = 0; i < dimNames.length; i++) {
                            dimName = dimNames[i];
                            // look for matches for each dim in the dim array
                            dimCount = 0;
                            for (int j = 0; j < dimNames.length; j++) {
                                // does this dimension name match
                                if (!(dimName.equals(dimNames[j]))) {
                                    // count entries that don't match
                                    dimCount++;
                                }
                            }
                            if (dimCount > 0) {
                                MessageFormatter errorMsg = IQDataServicesResourceBundle
                                        .getMessageFormatter("DataServices.OLAPMoreThanOneDim.txt");
                                throw new DataServicesException(errorMsg);
                            }
                        }
                    }
                    // check if it is a measure dimension (type 2)
                    int dimensionType = dimension.getType();
                    DataItem di = (DataItem) item;
                    int diType = di.getExpressionType();
                    if (dimensionType == 2) {
                        ExpressionInterface expr = di.getExpression();
                        String eString = null;
                        try {
                            eString = getExpressionText(expr);
                            // On a measure dimension, text that starts with "Dimensions" (any
                            // case, after trimming, longer than 10 characters) is taken as numeric
                            // (2) whatever type the item declares.
                            if (eString.trim().length() > 10 && eString.trim().substring(0, 10).equalsIgnoreCase(
                                    "Dimensions")) {
                                diType = 2;
                            }
                        } catch (MetadataException e) {
                            _logger.debug("Metadata exception encountered getting expression text"
                                    + di.toString() + " " + e.getLocalizedMessage());
                        }
                    }
                    // A type of 0 skips the check; otherwise a measure dimension needs numeric (2)
                    // and any other dimension needs character (3).
                    if (diType != 0) {
                        if (dimensionType == 2) {
                            if (diType != 2) {
                                String iqTypeString = IQDataServicesResourceBundle
                                        .getStringResource("DataServices.ExpressionType.OLAPMeasure.txt");
                                MessageFormatter errorMsg = IQDataServicesResourceBundle.getMessageFormatter(
                                        "DataServices.IncorrectType.fmt.txt", iqTypeString);
                                throw new DataServicesException(errorMsg);
                            }
                        } else {// not a measure dimension
                            if (diType != 3) {
                                String iqTypeString = IQDataServicesResourceBundle
                                        .getStringResource("DataServices.ExpressionType.OLAPCategory.txt");
                                MessageFormatter errorMsg = IQDataServicesResourceBundle.getMessageFormatter(
                                        "DataServices.IncorrectType.fmt.txt", iqTypeString);
                                throw new DataServicesException(errorMsg);
                            }
                        }
                    }
                } catch (OLAPException oe) {
                    // An OLAPException while inspecting the axis is only logged, so the item
                    // passes verification.
                    String message = IQDataServicesResourceBundle
                            .getStringResource("DataServices.OLAPDimNotDetermined.txt");
                    _logger.error(message, oe);
                }
            }
        } finally {
            // The connector and its results are closed before the selection they were run for is
            // disposed.
            closeMyQueryConnection(session, resultMap, myQueryConnection);
            selection.dispose();
        }
    }

    /**
     * When this object has no connector of its own, the connector was made for this call.
     * closeQueryConnector then closes its resources and results and unregisters it; a failure
     * there is only logged. A connector set through setConnection stays open and only the results
     * in resultMap are closed. A null resultMap, from a query that never ran, closes nothing in
     * that branch.
     */
    private void closeMyQueryConnection(SessionContextInterface session,
            Map<String, com.ralnoro.iquery.execution2.ResultSetInterface> resultMap,
            QueryConnectionInterface myQueryConnection) {
        if (_queryConnector == null && myQueryConnection instanceof QueryConnector) {
            // if this is a query connector, then close the connector. This calls
            // unRegisterQueryConnector as well.
            try {
                closeQueryConnector((QueryConnector) myQueryConnection, session, resultMap);
            } catch (Exception e) {
                _logger.warn(e);
            }
        } else {
            // Close the resultSet.
            if (resultMap != null) {
                for (com.ralnoro.iquery.execution2.ResultSetInterface iqResultSet : resultMap.values()) {
                    if (iqResultSet != null) {
                        try {
                            closeResultSet(myQueryConnection,  iqResultSet);
                        } catch (ExecutionException e) {
                            // we were unable to close this resulting in leaking
                            _logger.warn(e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the item as a real query that returns no rows, to prove the server accepts it. For a
     * data item it then compares the type of the first result column with the item's expression
     * type. The selection is always disposed and the connector closed, even when an exception is
     * thrown.
     */
    private void _verifyRelationalItem(BusinessModel businessModel, BusinessItem item) throws DataServicesException {
        boolean hasDataSource = true;
        // Verify if a BusinessItem contains valid expression
        _verifyValidProcSqlStatement(businessModel, item);
        DataSelection selection = DataSelectionFactory.newDataSelection(businessModel);
        SessionContextInterface session = businessModel.getSession();
        Map<String, com.ralnoro.iquery.execution2.ResultSetInterface> resultMap = null;
        QueryConnectionInterface myQueryConnection = null;
        try{
            try {
                RequiredDataSources rds = selection.newRequiredDataSources();
                rds.setDataSources(Collections.emptyList());
                selection.addBusinessRule(rds);
                // The fixed label "1" and the unformatted, distinct properties apply only to this
                // temporary selection.
                selection.setLabel("1");
                selection.setQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA, true);
                selection.setQueryProperty(BusinessQueryProperty.RETURN_DISTINCT_VALUES, true);
                if (item instanceof DataItem) {
                    DataItem dataItemReference = selection.newDataItemReference((DataItem) item);
                    selection.addBusinessItem(dataItemReference);
                    selection.addResultItem(dataItemReference, Role.COLUMN);
                } else if (item instanceof FilterItem) {
                    FilterItem f = (FilterItem) item;
                    // add an item for each physical column used in the filter as well.
                    List<DataItem> dataitems = f.getDataItems(BusinessModel.SEARCH_THRU_ALL);
                    int id = 0;
                    // A filter must select something, so every physical column it uses that no
                    // referenced data item already covers is added as an extra result column.
                    List<QualifiedColumn> physicalColumns = f.getResources(QualifiedColumn.class, BusinessModel.SEARCH_NONRECURSIVELY);
                    for (QualifiedColumn qc : physicalColumns) {
                        // see if the column is already used in a data item
                        boolean used = false;
                        Iterator<DataItem> iter2 = dataitems.iterator();
                        while (iter2.hasNext() && !used) {
                            DataItem dataitem = iter2.next();
                            List<QualifiedColumn> diUsedQcs = dataitem.getResources(QualifiedColumn.class, BusinessModel.SEARCH_THRU_ALL);
                            if (diUsedQcs.contains(qc)) {
                                used = true;
                            }
                        }
                        if (!used) {
                            // create a dummy data item from the qc
                            RootDataItem dummy = selection.newDataItem();
                            dummy.setExpression(qc);
                            dummy.setLabel(qc.getDbmsName());
                            // Ids run RSID_VERIFY_PHY_1, RSID_VERIFY_PHY_2, ..., one per added
                            // column.
                            ++id;
                            dummy.setResultSetID("RSID_VERIFY_PHY_"+id);
                            dataitems.add(dummy);
                            selection.addBusinessItem(dummy);
                        }
                    }
                    // When the filter references no data item and no uncovered column, COUNT(*) is
                    // selected as a numeric result so the query still has a column.
                    if (dataitems.size()>0) {
                        for (DataItem dataItem : dataitems) {
                            selection.addResultItem(dataItem, Role.COLUMN);
                        }
                    } else {
                        StringExpression expression = new StringExpression();
                        expression.setText("COUNT(*)");
                        expression.setExpressionType(2);
                        RootDataItem dataItem = selection.newDataItem();
                        dataItem.setLabel("Count"); 
                        dataItem.setExpression(expression);
                        selection.addBusinessItem(dataItem);
                        selection.addResultItem(dataItem, Role.COLUMN);
                    }
                    FilterItem filter = selection.newFilterItem();
                    filter.setExpression(f.getExpression());
                    filter.setLabel(f.getLabel());
                    selection.addBusinessItem(filter);
                    selection.setFilters(Collections.<FilterItem> singletonList(filter));
                } else {
                    MessageFormatter errorMsg = IQDataServicesResourceBundle
                            .getMessageFormatter("DataServices.InvalidItem.Message.txt");
                    throw new DataServicesException(errorMsg);
                }
                // Returns false only when the item uses no physical column and a hidden column
                // from the first table was added. That outcome becomes the warning at the end of
                // the method.
                hasDataSource = addHiddenItemIfNecessary(businessModel, item, selection);
    
                // add an always-false 0 = 1 filter so that the query returns no rows
                ExpressionInterface right = new ConstantExpression();
                ((ConstantExpression) right).setValue("1");
                ((ConstantExpression) right).setExpressionType(2);
    
                ExpressionInterface left = new ConstantExpression();
                ((ConstantExpression) left).setValue("0");
                ((ConstantExpression) left).setExpressionType(2);
    
                FilterItem myFilter = selection.newFilterItem();
                ExpressionInterface expression = new SimpleConditionalExpression_Comparison();
    
                SimpleConditionalExpression_Comparison condExpr = (SimpleConditionalExpression_Comparison) expression;
    
                condExpr.setLeftExpression(left);
                condExpr.setComparisonOperator(ComparisonOperator.COMPARE_EQ);
                condExpr.setRightExpression(right);
    
                myFilter.setExpression(condExpr);
                myFilter.setLabel("BIQZeroEqOne");
    
                // The 0 = 1 filter is appended to the filters already set, so the item's own
                // filter is still part of the query that is checked.
                List<FilterItem> filters = selection.getFilters();
                filters.add(myFilter);
                selection.addBusinessItem(myFilter);
                selection.setFilters(filters);
    
                Governing governing = selection.newGoverning();
    
                // One output row at most; input observations are set only when the governing is a
                // GoverningImpl.
                governing.setOutputObservations(1);
                if (governing instanceof GoverningImpl) {
                    ((GoverningImpl) governing).setInputObservations(0); // turn off
                }
                selection.addBusinessRule(governing);
            } catch (MetadataException me) {
                throw new DataServicesException(me);
            } 
            List<Reason> reasons = selection.getReasonsNotValid();
            if (!reasons.isEmpty()) {
                String queryID = selection.getID();
                MessageFormatter message = formatReasonsBasedMessage(
                        "DataServices.InvalidDataSelection.Message.fmt.txt", queryID,  reasons);
                DataServicesException e = new DataServicesException(message, reasons);
                throw e;
            }
            // a connection that was set on this object is used and not released
            myQueryConnection = getQueryConnector(session, 0);
    
            // verify() sets this logger to OFF for the whole call, so on that path
            // isDebugEnabled() is false and the physical SQL is never built. A failure while
            // building it is only logged and never thrown.
            if (_logger.isDebugEnabled() && myQueryConnection instanceof QueryConnector) {
                try {
                    String queryString = ((QueryConnector) myQueryConnection).getPhysicalQuery(selection);
                    _logger.debug("SQL: " + queryString);
                } catch (IntelligentQueryException e) {
                    _logger.debug("IntelligentQueryException: " + e.getDetailMessage());
                }
            }
    
            com.ralnoro.iquery.execution2.ResultSetInterface iqResultSet = null;
            try {
                List<DataSelection> selections =Collections.<DataSelection>singletonList(selection);
                resultMap = myQueryConnection.retrieveQueryResultMap(selections);
                // retrieve resultSet from resultMap
                iqResultSet = resultMap.get(selection.getID());
            } catch (IntelligentQueryException ie) {
                MessageFormatter message = IQDataServicesResourceBundle
                    .getMessageFormatter("DataServices.UnableToVerify.Message.fmt.txt", getExpressionText(item));
                _logger.error(message, ie);
                throw new DataServicesException(message, ie);
            }
            if (item instanceof DataItem) {
                DataItem di = (DataItem) item;
                int diType = di.getExpressionType();
                // A data item with no expression type (0) skips the type comparison.
                if (diType != 0) {
                    if (iqResultSet == null) {
                        MessageFormatter errorMsg = IQDataServicesResourceBundle
                                .getMessageFormatter("DataServices.NoResultSet.txt");
                        throw new DataServicesException(errorMsg);
                    }
                    ResultSet sqlRS = (ResultSet) iqResultSet.getResultSet();
                    ResultSetMetaData rsMeta = sqlRS.getMetaData();
                    // get the first column
                    int nCols = rsMeta.getColumnCount();
                    // Only the first column is compared; a result with no columns cannot be
                    // verified.
                    if (nCols < 1) {
                        throw new DataServicesException(IQDataServicesResourceBundle.getMessageFormatter(
                                "DataServices.UnableToVerify.txt"));
                    }
                    int jdbcType = rsMeta.getColumnType(1);
                    int iqTypeFromResult = ExpressionUtil.getExprType(jdbcType);
                    // check for PDJUL format in first column
                    int pdjulPos = -1;
                    // The PDJUL test is a case-insensitive substring search in the first column's
                    // type name. Any type name containing those five letters counts, and a null
                    // type name counts as no PDJUL.
                    String sasFormatRaw = rsMeta.getColumnTypeName(1);
                    if (sasFormatRaw != null) {
                        String sasFormat = sasFormatRaw.toUpperCase();
                        String pdjulFormat = "PDJUL";
                        pdjulPos = sasFormat.indexOf(pdjulFormat);
                    }
                    boolean hasPDJulFormat = false;
                    if (pdjulPos > -1) {
                        hasPDJulFormat = true;
                    }
                    // expression types: 2 numeric, 4 date, 5 time, 6 timestamp,
                    // 7 and 8 intervals, 9 boolean
                    if (!(iqTypeFromResult == diType && !hasPDJulFormat)
                            && !(iqTypeFromResult == 2 && diType == 9)
                            && !(iqTypeFromResult == 2 && diType == 4 && hasPDJulFormat)
                            && !(iqTypeFromResult == 2 && (diType == 8 || diType == 7))) {
                        // These three branches are thrown with
                        // REASONCODE_VALIDATION_WARNING_TYPE_CAST, so callers can tell them apart
                        // as warnings. They cover a plain numeric column against a date, time or
                        // timestamp item, the reverse, and a mismatch among date, time and
                        // timestamp themselves, all without PDJUL. The final else throws without a
                        // reason code.
                        if (iqTypeFromResult == 2 && !hasPDJulFormat && 
                                (diType == 4 || diType == 5 || diType == 6)) {
                            throw new DataServicesException(_formatMismatchedTypeMsg(
                                    "DataServices.WarnAboutPossibleTypeMismatch.Message.fmt.txt", di, diType,
                                    iqTypeFromResult, hasPDJulFormat), REASONCODE_VALIDATION_WARNING_TYPE_CAST);
                        } else if ((iqTypeFromResult == 4 || iqTypeFromResult == 5 || iqTypeFromResult == 6)
                                && diType == 2 && !hasPDJulFormat) {
                            throw new DataServicesException(_formatMismatchedTypeMsg(
                                    "DataServices.WarnAboutPossibleTypeMismatch.Message.fmt.txt", di, diType,
                                    iqTypeFromResult, hasPDJulFormat), REASONCODE_VALIDATION_WARNING_TYPE_CAST);
                        } else if ((iqTypeFromResult == 4 || iqTypeFromResult == 5 || iqTypeFromResult == 6)
                                && (diType == 4 || diType == 5 || diType == 6) && !hasPDJulFormat) {
                            throw new DataServicesException(_formatMismatchedTypeMsg(
                                    "DataServices.WarnAboutPossibleTypeMismatch.Message.fmt.txt", di, diType,
                                    iqTypeFromResult, hasPDJulFormat), REASONCODE_VALIDATION_WARNING_TYPE_CAST);
                        } else {
                            // convert the SQL type into the IQ type.
                            int typeToConvert = iqTypeFromResult;
                            if (typeToConvert == 2 && hasPDJulFormat) {
                                typeToConvert = 4;
                            }
                            throw new DataServicesException(_formatMismatchedTypeMsg(
                                    "DataServices.ErrorAboutTypeMismatch.Message.fmt.txt", di, diType, 
                                        iqTypeFromResult, hasPDJulFormat));
                        }
                    }
                }
            }
        } catch (SQLException se) {
            // The root cause is logged when there is one, otherwise the SQLException itself; the
            // SQLException is what gets wrapped.
            Throwable t = ChainedException.getRootException(se);
            if (t == null) {
                t = se;
            }
            _logger.error(se.getMessage(), t);
            throw new DataServicesException(se);
        } finally {
            // release resources
            closeMyQueryConnection(session, resultMap, myQueryConnection);
            selection.dispose();
        }
        // This check runs after the finally block, so the no-data-source warning is raised only
        // when the query and type checks succeeded. It carries
        // REASONCODE_VALIDATION_WARNING_NO_RESOURCES so callers can treat it as a warning.
        if (!hasDataSource) {
            throw new DataServicesException(IQDataServicesResourceBundle.getMessageFormatter(
                    "DataServices.WarnAboutNoDataSource.Message.txt"), REASONCODE_VALIDATION_WARNING_NO_RESOURCES); // just a warning
        }
    }

    private void _verifyValidProcSqlStatement(BusinessModel businessModel, BusinessItem item)
            throws DataServicesException {
        ExpressionInterface expr = null;
        // Get the expression out of businessItem
        if (item instanceof DataItem) {
            DataItem di = (DataItem) item;
            expr = di.getExpression();
        } else if (item instanceof FilterItem) {
            FilterItem fi = (FilterItem) item;
            expr = fi.getExpression();
        }
        String exprText = null;
        try {
            // Each resource is mapped to a placeholder X0, X1, ... in the order getResources
            // returns them, and the text is built from those placeholders. So the resources' names
            // play no part in the scan.
            if (expr instanceof ResourceAwareStringExpression) {
                ResourceAwareStringExpression rase = (ResourceAwareStringExpression) expr;
                Map<BusinessModelResource, String> resourceMap = new HashMap<>();
                List<BusinessModelResource> businessModelResources = expr.getResources(BusinessModelResource.class,
                        BusinessModel.SEARCH_THRU_ALL);
                int i = 0;
                for (BusinessModelResource bmr : businessModelResources) {
                    resourceMap.put(bmr, "X" + i);
                    i += 1;
                }
                exprText = StringExpressionUtil.getInstance().getText(rase, resourceMap);
            } else {
                exprText = StringExpressionUtil.getInstance().getText(expr, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE,
                        businessModel);
            }
        } catch (MetadataException e) {
            throw new DataServicesException(IQDataServicesResourceBundle
                    .getMessageFormatter("DataServices.NoExpression.Message.txt"), e);
        }
        // An item that is neither a DataItem nor a FilterItem leaves expr null. verify() only
        // passes those two kinds.
        if (exprText == null) { // Throw no expression found exception
            throw new DataServicesException(IQDataServicesResourceBundle
                    .getMessageFormatter("DataServices.NoExpression.Message.txt"));
        }

        // Check string for an embedded ';'
        int last = 0;
        boolean inQuote = false;
        boolean inComment = false;
        char quoteChar = 0;
        boolean inStartOfStatement = true;
        int len = exprText.length();
        for (int i = 0; i < len; i++) {
            char ch = exprText.charAt(i);

            // Throw an exception if you find a semicolon
            if (ch == ';' && !inQuote && !inComment) {
                MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter("DataServices.InvalidSemicolonFound.fmt.txt", (i + 1));
                throw new DataServicesException(msg);
            }
            // Throw an exception if you find a SAS comment
            else if (inStartOfStatement && (ch == '*' || exprText.regionMatches(true, i, "COMMENT", 0, 7))) {
                MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter("DataServices.InvalidSASCommentFound.fmt.txt", (i + 1));
                throw new DataServicesException(msg);
            }
            
            if (inStartOfStatement) {
                if (ch!=' ' && ch!='\t' && ch!='\r' && ch!='\n' && ch!='\f') { // first non-whitespace character
                    inStartOfStatement = false;
                }
            }

            if (inQuote) {
                // A quote closes on the same character that opened it. A doubled quote such as
                // 'it''s' closes and reopens at once, so it scans as one quoted run.
                if (ch == quoteChar) {
                    inQuote = false;
                    quoteChar = 0;
                }
            } else if (inComment) {
                if (ch == '*' && len > i + 1 && exprText.charAt(i + 1) == '/') {
                    inComment = false;
                }
            } else {
                if (ch == '-' && len > i + 1 && exprText.charAt(i + 1) == '-') {
                    MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter(
                            "DataServices.InvalidEolnCommentFound.fmt.txt", (i+1));
                    throw new DataServicesException(msg);
                }
                else if (ch == '/' && len > i + 1 && exprText.charAt(i + 1) == '*') {
                    inComment = true;
                    // last keeps the start of the most recent comment or quote, so an unclosed one
                    // is reported where it began.
                    last = i;
                } else if (ch == '\'' || ch == '"') {
                    inQuote = true;
                    quoteChar = ch;
                    last = i;
                }

            }
        }
        if (inComment) {
            MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter(
                    "DataServices.InvalidUnclosedComment.fmt.txt", last+1);            
            throw new DataServicesException(msg);
        }
        else if (inQuote) {
            MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter(
                    "DataServices.InvalidUnclosedQuote.fmt.txt", last+1);
            throw new DataServicesException(msg);
        }
    }

    /**
     * Follows a chain of data item references to the base item. If that item uses no physical
     * column, a hidden result item on the first column of the first table is added to the query's
     * model, so the query still reads from a table. Returns false only in that case. Returns true
     * when the model has no tables, even though nothing was added. The first table must have at
     * least one column.
     */
    private boolean addHiddenItemIfNecessary(final BusinessModel businessModel, final BusinessItem item,
            final BusinessQuery query) throws MetadataException {
        boolean hasDataSource = true;
        BusinessItem hackItem = item;
        // for using data item references like OLAP dim/measure reference
        if (hackItem instanceof DataItemReference) {
            while (hackItem instanceof DataItemReference) {
                DataItemReference dataItemRef = (DataItemReference) hackItem;
                hackItem = dataItemRef.getBaseDataItem();
            }
        }
        // now do the physical check
        List<QualifiedColumn> resources = hackItem.getResources(QualifiedColumn.class, BusinessModel.SEARCH_THRU_ALL);
        if (resources.isEmpty()) {
            // Verifying a fixed expression - HACK
            List<DataSourceTable> tableObjects = businessModel.getObjects(true, DataSourceTable.class);
            if (!tableObjects.isEmpty()) {
                DataSourceTable dsTable = tableObjects.get(0);
                List<Column> columns = dsTable.getColumns();
                Column column = columns.get(0);
                // Make up a structure for the hidden item
                RootDataItem hiddenItem = query.getBusinessModel().newDataItem();
                hiddenItem.setExpression(column);
                hiddenItem.setIsHidden(true); 
                // The hidden item is labelled after its column, e.g. "Sales_hidden".
                String name = column.getLabel() + "_hidden";

                hiddenItem.setLabel(name);
                query.getBusinessModel().addBusinessItem(hiddenItem);
                query.addResultItem(hiddenItem, Role.HIDDEN);
                hasDataSource = false; // intentional, so that a message can be
                // produced after query is run
            }
        }
        return hasDataSource;
    }

    /**
     * The query needs a result column besides the filter. The filter's first data item is used
     * when it has one, otherwise the cube's first measure; a cube with no measures is an error.
     */
    private void addItemForVerifyingOLAPFilter(BusinessModel businessModel, FilterItem item, DataSelection selection)
            throws MetadataException, DataServicesException {
        List<DataItem> resources = item.getDataItems(BusinessModel.SEARCH_NONRECURSIVELY);
        DataItem baseItem = resources.isEmpty() ? null : resources.get(0);
        if (baseItem != null) {
            DataItem dataItemReference = selection.newDataItemReference(baseItem);
            selection.addBusinessItem(dataItemReference);
            selection.addResultItem(dataItemReference, Role.COLUMN);
        } else {
            // Get all the measures from the cube and add the first
            DataSourceCube dsCube = OLAPConnectionInfoUtil.getCube(selection);
            List<Measure> measureItems = dsCube.getMeasures();
            Measure measureItem = measureItems.isEmpty() ? null : measureItems.get(0);
            if (measureItem == null) {
                throw new DataServicesException(IQDataServicesResourceBundle
                        .getMessageFormatter("DataServices.ErrorNoMeasure.txt"));
            }
            RootDataItem filterDataItem = selection.getBusinessModel().newDataItem();
            filterDataItem.setExpression(measureItem);
            filterDataItem.setIsHidden(false);
            String name = measureItem.getLabel();
            filterDataItem.setLabel(name);
            
            selection.addBusinessItem(filterDataItem);
            selection.addResultItem(filterDataItem, Role.COLUMN);
        }
    }

    /**
     * A text expression is turned into a member query, or a measure query for measure structure,
     * from the variable's phrase. Any other expression turns aggregation off and builds from the
     * variable's filter MDX. A null query is reported as a bad data source.
     */
    private String buildMDX(MDXVariable mdxVariable, DataItem dataItem,
            final MetadataInterface metaI, final DataSelection dataSelection, final String cubeName)
            throws DataServicesException {
        String mdx = null;
        if (dataItem.getExpression() instanceof ResourceAwareStringExpression) {
            mdx = MDXGenerationUtil.buildMemberQuery(mdxVariable.getMDXPhrase(), cubeName, mdxVariable.getLabel(),
                    true);
            if (dataItem.getStructure().equals(StructureOfDataItem.STRUCTURE_MEASURE)) {
                mdx = MDXGenerationUtil.buildMeasureQuery(mdxVariable.getMDXPhrase(), cubeName, mdxVariable.getLabel(),
                        true);
            }
        } else {
            mdxVariable.setAggregateOn(false);
            // getMDXForFilter is called before getMDXExpression is read; its return value is not
            // used.
            mdxVariable.getMDXForFilter();
            if (dataItem.getStructure().equals(StructureOfDataItem.STRUCTURE_MEASURE)) {
                mdx = MDXGenerationUtil.buildMeasureQuery(mdxVariable.getMDXExpression(), cubeName, mdxVariable
                        .getLabel(), false);
            } else {
                mdx = MDXGenerationUtil.buildMemberQuery(mdxVariable.getMDXExpression(), cubeName, mdxVariable
                        .getLabel(), false);
            }
        }
        if (mdx == null) {
            ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
                    new Object[] { dataItem, cubeName, 
                            IQDataServicesResourceBundle.getStringResource("OLAPConnectionInfoUtilBadDataSource.txt") });
            DataServicesException e = new DataServicesException(msF);
            throw e;
        }
        return mdx;
    }

    /**
     * stepNumber is the count of steps to apply, 0 for none (see getStepNumberOfDataItem). When
     * buildMDXOnFly is set the phrase is generated here rather than on first use.
     */
    private MDXVariable buildMDXVariable(DataItem dataItem,
            final MetadataInterface metaI, final DataSelection dataSelection, OLAPValues olapValues, int stepNumber,
            boolean buildMDXOnFly) throws GenerationException {
        MDXVariable mdxVariable = new MDXVariable(metaI, dataItem, true, dataSelection);
        if (dataItem.hasSteps()) {
            StepManager stepManager = new StepManager(dataItem, stepNumber);
            mdxVariable.setSteps(stepManager, dataSelection);
        }
        String hierarchyName = (String) olapValues.getOLAPValue(dataItem, OLAPItemType.HIERNAME);
        mdxVariable.setLabel(hierarchyName, dataItem.getLabel());
        if (buildMDXOnFly) {
            mdxVariable.getMDXPhrase();
        }
        return mdxVariable;
    }

    /**
     * The caller owns the returned values and must release() them.
     */
    private OLAPValues buildOLAPValues(final MetadataInterface metaI, final DataSelection dataSelection,
            DataItem dataItem) throws GenerationException {
        List<DataItem> onFlyResultItems = new ArrayList<>();
        onFlyResultItems.add(dataItem);
        OLAPValues olapValues = new OLAPValues(metaI, onFlyResultItems, dataSelection);
        return olapValues;
    }

    /**
     * Gets a readable <code>String</code> value associated with the item's
     * expression type.
     * 
     * The following values are readable by callers:
     * <ul>
     * <li>Bit string</li>
     * <li>Numeric</li>
     * <li>Character</li>
     * <li>Date</li>
     * <li>Time</li>
     * <li>Datetime</li>
     * <li>YearMonth interval</li>
     * <li>DateTime interval</li>
     * <li>Boolean</li>
     * <li>Enumeration</li>
     * <li>Unquoted Character</li>
     * </ul>
     * Any other type is reported as not set.
     * 
     * @param expressionType
     *            The expression type, as represented in
     *            {@link ExpressionInterface}, to be retrieved.
     * @return A readable <code>String</code> representation of the specified
     *         <code>expressionType</code>.
     */
    @SASScope
    public static String convertExpressionTypeToString(final int expressionType) {
        // Type 0 and any code outside 1 to 11 both map to the not-set text.
        String expString = null;
        switch (expressionType) {
            case 0: {
                expString = IQDataServicesResourceBundle.getStringResource("DataServices.ExpressionType.NotSet.txt");
                break;
            }
            case 1: {
                expString = IQDataServicesResourceBundle
                        .getStringResource("DataServices.ExpressionType.BitString.txt");
                break;
            }
            case 2: {
                expString = IQDataServicesResourceBundle.getStringResource("DataServices.ExpressionType.Numeric.txt");
                break;
            }
            case 3: {
                expString = IQDataServicesResourceBundle.getStringResource("DataServices.ExpressionType.Character.txt");
                break;
            }
            case 4: {
                expString = IQDataServicesResourceBundle.getStringResource("DataServices.ExpressionType.Date.txt");
                break;
            }
            case 5: {
                expString = IQDataServicesResourceBundle.getStringResource("DataServices.ExpressionType.Time.txt");
                break;
            }
            case 6: {
                expString = IQDataServicesResourceBundle
                        .getStringResource("DataServices.ExpressionType.TimeStamp.txt");
                break;
            }
            case 7: {
                expString = IQDataServicesResourceBundle
                        .getStringResource("DataServices.ExpressionType.IntervalYearMonth.txt");
                break;
            }
            case 8: {
                expString = IQDataServicesResourceBundle
                        .getStringResource("DataServices.ExpressionType.IntervalDateTime.txt");
                break;
            }
            case 9: {
                expString = IQDataServicesResourceBundle.getStringResource("DataServices.ExpressionType.Boolean.txt");
                break;
            }
            case 10: {
                expString = IQDataServicesResourceBundle
                        .getStringResource("DataServices.ExpressionType.Enumeration.txt");
                break;
            }
            case 11: {
                expString = IQDataServicesResourceBundle
                        .getStringResource("DataServices.ExpressionType.UnquotedCharacter.txt");
                break;
            }
            default: {
                expString = IQDataServicesResourceBundle.getStringResource("DataServices.ExpressionType.NotSet.txt");
                break;
            }
        }
        return expString;
    }

    /**
     * With FORMATTED only, the unformatted value is replaced by a character constant (CHAR, 3) of
     * the formatted text. With UNFORMATTED only, the formatted text becomes the unformatted
     * value's string. With both, the argument is returned unchanged.
     */
    private PossibleFilterValue copyRequestedData(PossibleFilterValue distinctVal, int dataToReturn)
            throws DataServicesException {
        PossibleFilterValue returnValue = distinctVal;

        if (!isReturnFormattedData(dataToReturn)) {
            // This changes the given value in place before any copy is made.
            distinctVal.setFormatted(distinctVal.getUnformatted().toString());
        }

        if (!isReturnUnformattedData(dataToReturn)) {
            // the formatted text becomes a character constant
            ConstantExpression constantData = new ConstantExpression();
            constantData.setValue(distinctVal.getFormatted());
            constantData.setExpressionType(3);
            returnValue = new PossibleFilterValue(java.sql.Types.CHAR, constantData, distinctVal
                    .getFormatted(), distinctVal.getMlsValue());
        }

        return returnValue;
    }

    /**
     * Returns a formatted message containing the given object identifier and a
     * message associated with the list of reasons. Each message associated with
     * each reason is assumed to already be internationalized.
     * 
     * @param msgKey
     *            a <code>String</code> value containing the key to retrieve the
     *            message formatter string
     * @param objectId
     *            an object identifier to pass to the message formatter
     * @param reasons
     *            a list of {@link Reason} objects to be internationalized
     *            before concatenation
     * @return an internationalized <code>MessageFormatter</code>
     */
	MessageFormatter formatReasonsBasedMessage(String msgKey, String objectId, List<Reason> reasons) {
		MessageFormatter reasonListFormatter = Reason.getMessageFormatter(null, reasons, true);
		return IQDataServicesResourceBundle.getMessageFormatter(msgKey, objectId, reasonListFormatter);
	}

    /**
     * The default set is every member of the level, e.g. hierName "[Geo]" and level "City" give
     * "[Geo].[City].MEMBERS". A slicer filter or an old by-group expression with a member filter
     * step wraps that set; any other filter leaves it as is. A filter with a null id is an error.
     */
    private static String buildSlicerExpressionForGetMembers(DataSelection model, FilterItem filter,
            String hierName, String level) throws GenerationException {
        String returnValue = hierName + ".[" + level + "].MEMBERS";
        ExpressionInterface filterExpression = filter.getExpression();
        MessageFormatter message = null;
        String filterId = null;
        try {
            filterId = filter.getID();
        } catch (InvalidIDException e) {
            throw new GenerationException(e);
        }
        if (filterId == null) {
            message = IQDataServicesResourceBundle.getMessageFormatter("MDXGenerationNullFilterId.txt");
            throw new GenerationException(message);
        }
        // Only slicer filters and old by-group expressions are turned into a
        // member filter step.
        boolean isOldByGroup = MDXGenerationUtil.isOldByGroupExpression(filterExpression, model, filterId, filter);
        if (filterExpression instanceof SlicerFilterExpression || isOldByGroup) {
            StepInterface step = MDXGenerationUtil.generateStepsForFilterExpression(filterExpression);
            if (step != null) {
                returnValue = MemberFilter.getMDXExpression(model, returnValue, (DataItemMemberFilter) step);
            }
        }
        return returnValue;
    }

    /**
     * Returns all available levels for the specified {@link DataItem DataItem}.
     * The level names are returned in a <code>List</code> of
     * <code>String</code> values.
     * 
     * Note: It is a set processing for OLAP data item. Levels returned may
     * contain members, it may not.
     * 
     * @param dataItem
     *            The {@link DataItem} for which a list of available levels is
     *            requested.
     * @param businessQuery
     *            an optional object implementing the
     *            {@link BusinessQuery} interface that provides
     *            information about the context in which the
     *            <code>DataItem</code> is to be evaluated
     * @return A <code>List</code> of <code>String</code> values representing
     *         the names of each available level. If no available levels can be
     *         found, an empty <code>List</code> is returned.
     * @throws DataServicesException
     */
    public List<String> getAvailableLevels(DataItem dataItem, BusinessQuery businessQuery)
            throws DataServicesException {
        // Works only for an OLAP selection. Levels are read from the metadata interface for the
        // hierarchy or level the item's expression names. The first level is skipped, and null
        // levels are logged and left out. Any DataServicesException is logged again here and
        // rethrown unchanged.
        Preconditions.ensureNonNull(dataItem, "dataItem");
        List<String> returnList = new ArrayList<>();

        RetrievalPolicy policy = getQueryPolicy();

        String constructor = "DEFAULT_CONSTRUCTOR_BEHAVIOR";

        BusinessModel businessModel = null;
        boolean disposeDataSelection = false;
        MetadataInterface metaI = null;
        OLAPConnectionResource olapConnection = null;
        DataSelection dataSelection = null;
        try {
            businessModel = OLAPUtilities.findBusinessModel(null, businessQuery, dataItem);
            dataSelection = OLAPUtilities.findDataSelection(businessQuery, businessModel);
            // A selection created here is disposed in finally; one found on the query belongs to
            // the caller.
            if (dataSelection == null) {
                disposeDataSelection = true;
                dataSelection = OLAPUtilities.createDataSelection(businessModel, dataItem);
            }
            if (!dataSelection.getStructure().isOLAP()) {
            	MessageFormatter message = IQDataServicesResourceBundle.getMessageFormatter("MetadataProviderNoValidModel.txt");
                ConnectionUtil.LoggerErrorWithObjects(_logger, message,  dataSelection);
                throw new DataServicesException(message);
            }

            DataSourceCube dataCube = OLAPUtilities.findDataSourceCube(dataSelection);
            String cubeName = OLAPUtilities.findCubeName(dataCube);

            SoftwareServer softwareServer = OLAPUtilities.findSoftwareServer(dataCube);

            LogicalServerInterface logicalServer = OLAPUtilities.findLogicalServerInterface(softwareServer);

            SessionContextInterface sessionContext = businessModel.getSession();

            ConnectionRecycler recycler = ConnectionUtil.getConnectionRecycler(sessionContext);

            Locale viewerLocale = LocaleUtilities.getDefaultViewerLocale(sessionContext);
            viewerLocale = IOMServerUtils.negotiateStoredCubeLocale(dataCube, viewerLocale, dataSelection.getComputationalLocale());

            UserContextInterface userContext = ConnectionUtil.getUserContext(sessionContext);

            ConnectionInterface connection = ConnectionUtil.findConnection(recycler, dataSelection, logicalServer,
                    userContext, policy, viewerLocale);

            ConnectionInterface pfsConnection = ConnectionUtil.findPfsConnection(connection);

            olapConnection = OLAPUtilities.findOlapConnectionResource(pfsConnection);

            // make a metadata interface.
            Locale connectionLocale = olapConnection.getConnectionLocale(dataSelection);
            String cacheKey = MDXGenerationUtil.buildCacheKey(dataSelection, connectionLocale, constructor);
            ISessionCacheContainer container = olapConnection.getISessionContainerFromCache(cacheKey);
            // A cache hit reuses the server session already held for this selection, locale and
            // constructor. Only a miss registers a cancel listener and creates a new metadata
            // interface.
            if (container != null) {
                ISession iSession = container.getISession();
                try {
                    metaI = ConnectionResources.newIQMetadata(iSession, connectionLocale);
                } catch (OLAPException e1) {
                    MessageFormatter mft = IQDataServicesResourceBundle
                        .getMessageFormatter("DataServices.ErrorGettingMembers.Message.txt");
                    ConnectionUtil.LoggerErrorWithObjects(_logger, mft,  dataSelection, connection, iSession, e1);
                    throw new ExecutionException(mft, e1);
                }
            } else {
                CancelQuerySupport.CancelQueryListener postConnectionListener = new ConnectionCancelQueryListener(
                        dataSelection, true, connection);
                CancelQuerySupport.registerQueryListener(dataSelection, postConnectionListener, connection);
                ConnectionUtil.LoggerDebugConnectionObtained(_logger, OLAPUtilities.class, connection);

                metaI = olapConnection.createMetadataInterface(dataSelection, constructor, dataCube, true, true, null);
            }
            if (!(metaI instanceof IQMetadataInterface)) {
                MessageFormatter message = IQDataServicesResourceBundle.getMessageFormatter("OLAPStrategyNoMetadataI.txt");
                ConnectionUtil.LoggerErrorWithObjects(_logger, message,  dataSelection, metaI);
                throw new ExecutionException(message);
            }
            // end make Metadata interface
            ExpressionInterface exp = dataItem.getExpression();
            OLAPValues olapValues = null;
            try {
                olapValues = buildOLAPValues(metaI, dataSelection, dataItem);
                validateDDLFilter(cacheKey, olapValues, cubeName, olapConnection, dataSelection);
                // Get the Levels for the dimension 
                // find the proper filter based on the data item expression
                Filter filter = new Filter();
                filter.setCubeName(cubeName);
                // Dimensions and hierarchies filter by hierarchy name. Levels, named sets and
                // calculated members filter by the unique level name, set from their owning
                // dimension or hierarchy. Other expression types leave only the cube name on the
                // filter.
                if (exp instanceof Dimension) {
                    String uniqueDimensionName = ((Dimension) exp).getUniqueName();
                    filter.setUniqueHierarchyName(uniqueDimensionName);
                } else if (exp instanceof Hierarchy) {
                    String uniqueHierarchyName = ((Hierarchy) exp).getUniqueName();
                    filter.setUniqueHierarchyName(uniqueHierarchyName);
                } else if (exp instanceof Level) {
                    String uniqueOwningDimensionName = ((Level) exp)
                            .getOwningDimension().getUniqueName();
                    filter.setUniqueLevelName(uniqueOwningDimensionName);
                } else if (exp instanceof NamedSet) {
                    NamedSet namedSet = (NamedSet) exp;
                    Hierarchy hierarchy = namedSet.getOwningHierarchy();
                    String uniqueOwningHierarchyName = hierarchy.getUniqueName();
                    filter.setUniqueLevelName(uniqueOwningHierarchyName);
                } else if (exp instanceof CalculatedMember) {
                    CalculatedMember calcMem = (CalculatedMember) exp;
                    String uniqueOwningHierarchyName = calcMem.getOwningHierarchy().getUniqueName();
                    filter.setUniqueLevelName(uniqueOwningHierarchyName);
                }

                // get the level list for this item, skipping the first level
                LevelInterface[] levels;
                try {
                    levels = metaI.getLevels(filter);
                } catch (OLAPException e) {
                    MessageFormatter message = IQDataServicesResourceBundle
                            .getMessageFormatter("DataServices.ErrorGettingMembers.Message.txt");
                    ConnectionUtil.LoggerErrorWithObjects(_logger, message,  dataSelection, dataCube, dataItem,
                            metaI,  filter, e);
                    throw new DataServicesException(message, e);
                }
                for (int ct = 1; ct < levels.length; ct++) {
                	LevelInterface level = levels[ct];
                    if (level == null) {
                        String message = IQDataServicesResourceBundle.getStringResource("OLAPValuesNullLevel.txt");
                        ConnectionUtil.LoggerErrorWithObjects(_logger, message,  dataSelection, dataCube, dataItem);
                    } else {
                        String levelName;
                        try {
                            levelName = level.getName();
                        } catch (OLAPException e) {
                            MessageFormatter message = IQDataServicesResourceBundle
                                    .getMessageFormatter("MDXGenerationLevelNameException.txt");
                            ConnectionUtil.LoggerErrorWithObjects(_logger, message,  dataSelection, dataCube,
                                    dataItem, level, e);
                            throw new DataServicesException(message, e);
                        }
                        returnList.add(levelName);
                    }
                }

            } catch (MetadataException e) {
            	MessageFormatter message = IQDataServicesResourceBundle.getMessageFormatter("DataServices.MetadataException.Message.txt");
                ConnectionUtil.LoggerErrorWithObjects(_logger, message,  dataSelection, dataCube,
                        dataItem, exp, e);
                throw new DataServicesException(message, e);
            } catch (MdException e) {
            	MessageFormatter message = IQDataServicesResourceBundle.getMessageFormatter("DataServices.MetadataException.Message.txt");
                ConnectionUtil.LoggerErrorWithObjects(_logger, message,  dataSelection, dataCube,
                        dataItem, exp, e);
                throw new DataServicesException(message, e);
            } finally {
                if (olapValues != null) {
                    olapValues.release();
                }
            }
        } catch (MetadataException e) {
        	MessageFormatter message = IQDataServicesResourceBundle.getMessageFormatter("DataServices.MetadataException.Message.txt");
        	ConnectionUtil.LoggerErrorWithObjects(_logger, message,  e,  businessModel, 
        			dataSelection, dataItem);
            throw new ExecutionException(message, e);
        } catch (DataServicesException e) {
        	MessageFormatter message = 
        			IQDataServicesResourceBundle.getMessageFormatter("MetadataProviderNoMetadata.txt");
            ConnectionUtil.LoggerErrorWithObjects(_logger, e,  message, dataSelection,
            		olapConnection);
            throw e;
        } finally {
            if (disposeDataSelection) {
                dataSelection.dispose();
            }
            // The metadata interface is released even when it failed the IQMetadataInterface
            // check.
            if (metaI != null) {
                BusinessQueryOLAPUtil.releaseMetadataInterface(metaI);
            }
        }
        return returnList;
    }

    /**
     * Returns the connector being used for getting data.
     * 
     * @return the connector being used for getting data. If unknown, returns
     *         <code>null</code>.
     */
    public QueryConnectionInterface getConnection() {
        return _queryConnector;
    }

    /**
     * Never throws. Readable text is returned, or the no-expression message when the item is of
     * another kind, has no expression, or its text cannot be read.
     */
    private String getExpressionText(BusinessItem item) {
        String exprText = null;
        ExpressionInterface expr = null;

        if (item instanceof DataItem) {
            DataItem di = (DataItem) item;
            expr = di.getExpression();
        } else if (item instanceof FilterItem) {
            FilterItem fi = (FilterItem) item;
            expr = fi.getExpression();
        }

        if (expr != null) {
            StringExpressionUtil stringUtil = StringExpressionUtil.getInstance();

            try {
                exprText = stringUtil.getReadableText(expr);
            } catch (MetadataException e) {
                _logger.error(IQDataServicesResourceBundle
                        .getStringResource("DataServices.ErrorRetrievingValues.Message.txt"), e);
            }
        }

        if (exprText == null) {
            exprText = IQDataServicesResourceBundle.getStringResource("DataServices.NoExpression.Message.txt");
        }
        return exprText;
    }

    /**
     * Returns all available members for the specified {@link DataItem
     * DataItem}. The members are returned as an aggregate <code>List</code> of
     * {@link com.ralnoro.storage.olap.TupleElementInterface} values.
     * 
     * If a <code>DataItem</code> in the list is not a an OLAP
     * <code>DataItem</code>, an empty list is returned.
     * 
     * @param dataItem
     *            The {@link DataItem} for which a list of available members is
     *            requested.
     * @return A <code>List</code> of <code>TupleElementInterface</code>
     *         representing the members for each available item. If no available
     *         members can be found, an empty <code>List</code> is returned.
     * @throws DataServicesException
     * @see com.ralnoro.storage.olap.TupleElementInterface
     */
    @SASScope
    public List<TupleElementInterface> getMembers(DataItem dataItem) throws DataServicesException {
        // -1 applies none of the item's steps.
        return getMembers(dataItem, -1);
    }

    /**
     * Returns all available members for the specified {@link DataItem
     * DataItem}. The members are returned as an aggregate <code>List</code> of
     * {@link com.ralnoro.storage.olap.TupleElementInterface TupleElementInterface
     * } values.
     * 
     * If a <code>DataItem</code> in the list is not a an OLAP
     * <code>DataItem</code>, an empty list is returned.
     * 
     * @param dataItem
     *            The {@link DataItem} for which a list of available members is
     *            requested.
     * @param stepNumber
     *            -999 to apply all steps of the DataItem, -1 to apply none.
     * @return A <code>List</code> of <code>TupleElementInterface</code>
     *         representing the members for each available item. If no available
     *         members can be found, an empty <code>List</code> is returned.
     * @throws DataServicesException
     * @see com.ralnoro.storage.olap.TupleElementInterface
     */
    public List<TupleElementInterface> getMembers(DataItem dataItem, int stepNumber) throws DataServicesException {
        // acquireRelease holds only when the policy's connection lifetime is 0. The default policy
        // from getQueryPolicy uses 1, so with no connector set the OLAP connection stays open
        // after the call. The look-through selection is always disposed, and the base selection
        // only when it was created here.
        Preconditions.ensureNonNull(dataItem, "dataItem");

        List<TupleElementInterface> returnList = new ArrayList<>();

        RetrievalPolicy policy = getQueryPolicy();
        ConnectionConfiguration connectionConfiguration = policy.getConnectionConfiguration();
        boolean acquireRelease = connectionConfiguration.getConnectionLifetime() == ConnectionConfiguration.ACQUIRE_RELEASE; 
                                   // Always close if using "ephemeral" connector
        BusinessModel businessModel = null;
        boolean disposeDataSelection = false;
        DataSelection dataSelection = null;
        LookThroughDataSelection temporaryDataSelection = null;
        MetadataInterface metaI = null;
        OLAPConnectionResource olapConnection = null;
        try {
            businessModel = OLAPUtilities.findBusinessModel(null, null, dataItem);
            dataSelection = OLAPUtilities.findDataSelection(null, businessModel);
            if (dataSelection == null) {
                disposeDataSelection = true;
                dataSelection = OLAPUtilities.createDataSelection(businessModel, dataItem);
            }

            // Look through dataSelection
            temporaryDataSelection = DataSelectionFactory.newLookThroughDataSelection(dataSelection);

            if (!temporaryDataSelection.getStructure().isOLAP()) {
            	MessageFormatter message =IQDataServicesResourceBundle.getMessageFormatter("MetadataProviderNoValidModel.txt");
                _logger.error(temporaryDataSelection.getIdentityString());
                _logger.error(message);
                throw new DataServicesException(message);
            }

            DataSourceCube dataCube = OLAPUtilities.findDataSourceCube(temporaryDataSelection);
            String cubeName = OLAPUtilities.findCubeName(dataCube);

            SoftwareServer softwareServer = OLAPUtilities.findSoftwareServer(dataCube);
            LogicalServerInterface logicalServer = OLAPUtilities.findLogicalServerInterface(softwareServer);
            SessionContextInterface sessionContext = businessModel.getSession();
            ConnectionRecycler recycler = ConnectionUtil.getConnectionRecycler(sessionContext);
            Locale viewerLocale = LocaleUtilities.getDefaultViewerLocale(sessionContext);
            viewerLocale = IOMServerUtils.negotiateStoredCubeLocale(dataCube, viewerLocale, dataSelection.getComputationalLocale());
            UserContextInterface userContext = ConnectionUtil.getUserContext(sessionContext);

            ConnectionInterface connection = ConnectionUtil.findConnection(recycler, temporaryDataSelection,
                    logicalServer, userContext, policy, viewerLocale);
            ConnectionInterface pfsConnection = ConnectionUtil.findPfsConnection(connection);

            olapConnection = OLAPUtilities.findOlapConnectionResource(pfsConnection);

            String constructor = "DEFAULT_CONSTRUCTOR_BEHAVIOR";
            Locale connectionLocale = olapConnection.getConnectionLocale(temporaryDataSelection);
            String cacheKey = MDXGenerationUtil.buildCacheKey(temporaryDataSelection, connectionLocale, constructor);
            ISessionCacheContainer container = olapConnection.getISessionContainerFromCache(cacheKey);
            if (container != null) {
                ISession iSession = container.getISession();
                try {
                    metaI = ConnectionResources.newIQMetadata(iSession, connectionLocale);
                } catch (OLAPException e) {
                    MessageFormatter message2 = IQDataServicesResourceBundle
                            .getMessageFormatter("DataServices.ErrorGettingMembers.Message.txt");
                    ConnectionUtil.LoggerErrorWithObjects(_logger, message2,  temporaryDataSelection, connection, 
                    		iSession, e);
                    throw new ExecutionException(message2, e);
                }
            } else {
                
                CancelQuerySupport.CancelQueryListener postConnectionListener = new ConnectionCancelQueryListener(
                        temporaryDataSelection, true, connection);
                CancelQuerySupport.registerQueryListener(temporaryDataSelection,
                                                                           postConnectionListener, connection);
                ConnectionUtil.LoggerDebugConnectionObtained(_logger, OLAPUtilities.class, connection);

                metaI = olapConnection.createMetadataInterface(temporaryDataSelection, constructor, dataCube, true,
                        true, null); 
            }
            if (!(metaI instanceof IQMetadataInterface)) {
                MessageFormatter message = IQDataServicesResourceBundle.getMessageFormatter("OLAPStrategyNoMetadataI.txt");
                ConnectionUtil.LoggerErrorWithObjects(_logger, message,  temporaryDataSelection, metaI);
                throw new ExecutionException(message);
            }

            MDXVariable mdxVariable = null;
            OLAPValues olapValues = null;
            try {
                olapValues = buildOLAPValues(metaI, temporaryDataSelection, dataItem);
                // The DDL filter state must be on the cube before MDX is generated from these
                // values.
                validateDDLFilter(cacheKey, olapValues, cubeName, olapConnection, temporaryDataSelection);
                int stepNumberOfDI = getStepNumberOfDataItem(stepNumber, dataItem);
                mdxVariable = buildMDXVariable(dataItem, metaI, temporaryDataSelection, olapValues, stepNumberOfDI,
                        false);
            } finally {
                if (olapValues != null) {
                    olapValues.release();
                }
            }

            String mdx = null;
            mdx = buildMDX(mdxVariable, dataItem, metaI, temporaryDataSelection, cubeName);
            MDXGenerationUtil.applyDebugStatement("MDX generated for get members: " + mdx, IQDataServices.class);
            IQOLAPDataSet olapDataSet = null;
            try {
                int contextType = 1;
                olapDataSet = ConnectionUtil.newOLAPDataSet(businessModel, mdx, contextType,
                        metaI, olapConnection);
                olapDataSet.executeQuery();
                ResultSetMetadataInterface resultSetMeta = ConnectionUtil.findResultSetMetadata(olapDataSet);
                TupleInterface[] elements = resultSetMeta.getTuples(0, 0, -1);
                extractTupleElements(returnList, elements);
            } catch (OLAPException oe) {
                MessageFormatter message = IQDataServicesResourceBundle
                        .getMessageFormatter("DataServices.OLAPExceptionm.Message.txt");
                ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
                        new Object[] { message, mdx });
                _logger.error(msF);
                throw new ExecutionException(msF, oe);
            } finally {
                // The data set is closed whether the query succeeded or threw.
                ConnectionResources.close(olapDataSet);
            }
            // An empty member list is thrown as a bad data source rather than returned.
            if (returnList.size() == 0) {
                _logger.error(mdx);
                ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
                        new Object[] { dataItem, cubeName, IQDataServicesResourceBundle.getStringResource("OLAPConnectionInfoUtilBadDataSource.txt")});
                throw new DataServicesException(msF);
            }
        } catch (MetadataException e) {
        	MessageFormatter message = IQDataServicesResourceBundle.getMessageFormatter("DataServices.MetadataException.Message.txt");
        	ConnectionUtil.LoggerErrorWithObjects(_logger, message, 
        			businessModel, dataSelection, dataItem, e);
            throw new DataServicesException(message, e);
        } finally {
            if (temporaryDataSelection != null) {
                temporaryDataSelection.dispose();
            }
            if (disposeDataSelection) {
                dataSelection.dispose();
            }
            if (metaI != null) {
                BusinessQueryOLAPUtil.releaseMetadataInterface(metaI);
            }
            if (olapConnection != null && acquireRelease) {
                ConnectionResources.close(olapConnection);
            }
        }
        return returnList;
    }

    /**
     * Returns an aggregate <code>List</code> of
     * {@link com.ralnoro.storage.olap.TupleElementInterface TupleElementInterface}
     * values. At a minimum, these values consist of the tuple contained in the
     * OLAP {@link DataItem DataItem}. If a <code>DataItem</code> in the list is
     * not a an OLAP <code>DataItem</code>, an empty list is returned.
     * 
     * @param dataItem
     *            a <code>DataItem</code> of any type
     * @param stepNumber
     *            -999 to apply all steps of the DataItem, -1 to apply none
     * @param infoHandle
     *            a {@link MetadataInterface} instance that must have a live
     *            OLAP server connection bound to it
     * @return a aggregate <code>List</code> of
     *         <code>TupleElementInterface</code> objects
     * @throws DataServicesException
     * @see com.ralnoro.storage.olap.TupleElementInterface
     */
    @SASScope
    public List<TupleElementInterface> getMembers(DataItem dataItem, int stepNumber, @Nonnull
    	MetadataInterface infoHandle) throws DataServicesException {
    	// A null level means a plain member query with no WHERE clause.
    	return getMembers(dataItem, stepNumber, null, infoHandle, null);
    }
    /**
     * This method takes data item, the step number, and the level down to which
     * the members should be returned.  Optionally, a getMembers request can be queried with a where clause based on 
     * the input parameters of tupleElements, array of TupleElementInterface
     * @param dataItem DataItem object to ask for
     * @param stepNumber the step number of a data item to ask for, -1 if no step needs to be applied
     * @param level in which the getMembers will ask until
     * @param metadataInterface an existing connection
     * @param tupleElements an array of TupleElementInterface containing elements to build the where clause
     * @return list of TupleElementInterface 
     * @throws DataServicesException
     */
    private List<TupleElementInterface> getMembers(@Nonnull DataItem dataItem, int stepNumber, String level, @Nonnull
        	MetadataInterface metadataInterface,TupleElementInterface[] tupleElements) throws DataServicesException {

        // Shared by the public getMembers overloads that take a MetadataInterface. A null level
        // runs a plain member query. Otherwise a DESCENDANTS query down to that level runs with a
        // WHERE clause from tupleElements and slicer filters; only when it returns nothing, the
        // same query is retried with ANCESTORS. Unlike getMembers(DataItem, int), an empty result
        // is returned, not thrown.
        Preconditions.ensureNonNull(dataItem, "dataItem");
		Preconditions.ensureNonNull(metadataInterface, "metadataInterface");
		
        ConnectionUtil.findMetadataInterfaceConnection(metadataInterface);

        Locale connectionLocale = ConnectionUtil.getConnectionLocale(metadataInterface);

        List<TupleElementInterface> returnList = new ArrayList<>();
        boolean disposeDataSelection = false;
        BusinessModel businessModel = null;
        DataSelection dataSelection = null;
        try {
            businessModel = OLAPUtilities.findBusinessModel(metadataInterface, null, dataItem);

            dataSelection = OLAPUtilities.findDataSelection(null, businessModel);
            if (dataSelection == null) {
                disposeDataSelection = true;
                dataSelection = OLAPUtilities.createDataSelection(businessModel, dataItem);
            }
        } catch (MetadataException e) {
        	MessageFormatter message = IQDataServicesResourceBundle.getMessageFormatter("DataServices.MetadataException.Message.txt");
        	ConnectionUtil.LoggerErrorWithObjects(_logger, message, 
        			businessModel, dataSelection, dataItem, e);
            throw new DataServicesException(message, e);
        }

        RetrievalPolicy policy = getQueryPolicy();
        boolean createOLAPValue = false;
        OLAPValues olapValues = null;
        try {
            DataSourceCube dataCube = OLAPUtilities.findDataSourceCube(dataSelection);
            String cubeName = OLAPUtilities.findCubeName(dataCube);
            SoftwareServer softwareServer = OLAPUtilities.findSoftwareServer(dataCube);
            LogicalServerInterface logicalServer = OLAPUtilities.findLogicalServerInterface(softwareServer);
            SessionContextInterface sessionContext = businessModel.getSession();
            OLAPConnectionResource olapConnection = null;
            boolean filterCube = false;
            String cacheKey = null;
            // reuse the OLAP values prepared for the connection bound to the
            // metadata interface, if there are any
            if (metadataInterface instanceof IQMetadataInterface) {
                IQMetadataInterface iqMeta = (IQMetadataInterface) metadataInterface;
                cacheKey = iqMeta.getCacheKey();
                // Get the associated OLAPConnectionResource
                OLAPConnectionResource olapConn = iqMeta.getRelatedConnection();
                if (olapConn != null) {
                    ISessionCacheContainer container = olapConn.getISessionContainerFromCache(cacheKey);
                    if (container != null) {
                        PreFilterDLLGeneration prefill = container.getPreFilterContainer();
                        if (prefill != null) {
                            olapValues = prefill.getOLAPValues();
                            olapConnection = olapConn;
                        }
                    }
                    // A related connection without prefilter values forces the DDL filter check
                    // below. When there is no related connection at all, the check is skipped.
                    if (olapValues == null) {
                        // to be sure the filter is applied
                        filterCube = true;
                    }
                }
            }

            // Without a reused connection, one is found the same way as in the public overloads,
            // and the cache key is rebuilt from it.
            if (olapConnection == null) {
                ConnectionRecycler recycler = ConnectionUtil.getConnectionRecycler(sessionContext);
                Locale viewerLocale = LocaleUtilities.getDefaultViewerLocale(sessionContext);
                viewerLocale = IOMServerUtils.negotiateStoredCubeLocale(dataCube, viewerLocale, dataSelection.getComputationalLocale());
                UserContextInterface userContext = ConnectionUtil.getUserContext(sessionContext);
                ConnectionInterface iqConnection = ConnectionUtil.findConnection(recycler, dataSelection, logicalServer,
                        userContext, policy, viewerLocale);
                ConnectionInterface pfsConnection = ConnectionUtil.findPfsConnection(iqConnection);
                olapConnection = OLAPUtilities.findOlapConnectionResource(pfsConnection);
                Locale cacheKeyLocale = olapConnection.getConnectionLocale(dataSelection);
                cacheKey = MDXGenerationUtil.buildCacheKey(dataSelection, cacheKeyLocale,
                        "DEFAULT_CONSTRUCTOR_BEHAVIOR");
            }
            if (olapValues == null) {
                olapValues = buildOLAPValues(metadataInterface, dataSelection, dataItem);
                createOLAPValue = true;
            }
            if (filterCube) {
                validateDDLFilter(cacheKey, olapValues, cubeName, olapConnection, dataSelection);
            }

            int stepNumberOfDI = getStepNumberOfDataItem(stepNumber, dataItem);
            MDXVariable mdxVariable = buildMDXVariable(dataItem, metadataInterface, dataSelection, olapValues,
                    stepNumberOfDI, true);
            // With a navigation filter step, the first .CHILDREN is removed from the set the
            // members come from (see buildGetMembersSetPhrase).
            boolean isNavigationStepPresent = false;
            // check if data items have a navigation filter step
			for (StepInterface step:dataItem.getSteps()) {
				if (step instanceof DataItemNavigationFilter) {
					isNavigationStepPresent = true;
					break;
				}
			}
			
            ConnectionUtil.findMetadataInterfaceConnection(metadataInterface);

            int contextType = 1;
            IQOLAPDataSet olapDataSet = null;
            String queryUsed = null;
            try {
                olapDataSet = ConnectionUtil.newOLAPDataSet(businessModel, null, contextType,
                        metadataInterface, olapConnection);
                
                // if a level is specified, the dimension this data item belongs to will be queried down to the
                // specified level.
			    // if level is null - treat as non-filtering case.
                if (level == null) {
                    String mdx = MDXGenerationUtil.buildMemberQuery(dataItem, cubeName, mdxVariable);
                    queryUsed = mdx;
                    MDXGenerationUtil
                        .applyDebugStatement("MDX generated for get members: " + queryUsed, IQDataServices.class);
                    try {
						olapDataSet.setQueryStatement(queryUsed, null);
						olapDataSet.executeQuery();
						ResultSetMetadataInterface resultSetMeta = ConnectionUtil.findResultSetMetadata(olapDataSet);
						TupleInterface[] elements = resultSetMeta.getTuples(0, 0, -1);
						extractTupleElements(returnList, elements);
					} catch (OLAPException oe) {
                        MessageFormatter message = IQDataServicesResourceBundle
                                .getMessageFormatter("DataServices.OLAPExceptionm.Message.txt");
						ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
								new Object[] { message, mdx });
						_logger.error(msF);
						throw new ExecutionException(msF, oe);
					}
                } else {
                	String dimName = BusinessQueryOLAPUtil.getDimensionName(businessModel, dataItem);
                	
                	// Build a where clause to get members information 
                	// on the given tupleElements     
                	List<String> slicersTextList = new ArrayList<>();
                	// Fills slicersTextList with slicers from other data items, for the WHERE
                	// clause. Returns the slicer for this item itself, or null when it has none.
                	String dataItemSlicerText = extractSlicerText(slicersTextList, dataSelection, dataItem, level,
							olapValues, connectionLocale);                	
                	String where = buildWhereClauseForGetMembers(tupleElements, cubeName, slicersTextList, metadataInterface);
                	
                	// evaluate the steps of the hidden items for the cross join on rows
                	List<String> crossHiddenElement = extractCrossHiddenStepsText(dataItem, metadataInterface, dataSelection);
                	
                	// the set the members are generated from
                	String setPhrase = buildGetMembersSetPhrase(mdxVariable, isNavigationStepPresent, dataItemSlicerText);
                	// Collect members by decendants
					String mdx = buildGetMembersDecendantsQuery(cubeName, crossHiddenElement, setPhrase, dimName, level);
					queryUsed = mdx + where;
					MDXGenerationUtil.applyDebugStatement("MDX generated for get members: " + queryUsed,
                            IQDataServices.class);

					olapDataSet.setQueryStatement(queryUsed, null);
					olapDataSet.executeQuery();
					ResultSetMetadataInterface resultSetMeta = ConnectionUtil.findResultSetMetadata(olapDataSet);
					TupleInterface[] elements = resultSetMeta.getTuples(0, 0, -1);
					extractTupleElements(returnList, elements);	

					// Collect members by ancestors if no descendants were found
					if (returnList.size() == 0){

						String goUpOneLevel = buildGetMemberAncestorsQuery(cubeName, crossHiddenElement, setPhrase,
								dimName, level);					
						queryUsed = goUpOneLevel + where;
						MDXGenerationUtil.applyDebugStatement("MDX generated for get members: " + queryUsed,
                                IQDataServices.class);
						olapDataSet.setQueryStatement(queryUsed, null);
						olapDataSet.executeQuery();
						ResultSetMetadataInterface resultSetMeta2 = ConnectionUtil.findResultSetMetadata(olapDataSet);
						TupleInterface[] elements2 = resultSetMeta2.getTuples(0, 0, -1);						
						extractTupleElements(returnList, elements2);												
					}
					if (returnList.size() == 0) {
						_logger.warn(queryUsed + " for " + dimName+" " + level);
					}
                }
            } catch (OLAPException oe) {
                MessageFormatter message = IQDataServicesResourceBundle
                        .getMessageFormatter("DataServices.OLAPExceptionm.Message.txt");
                ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
                        new Object[] { message, queryUsed });
                _logger.error(msF);
                throw new ExecutionException(msF, oe);
            } finally {
                ConnectionResources.close(olapDataSet);
            }
            return returnList;
        } catch (MetadataException e) {
        	ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
                    new Object[] { e, dataItem, 
        			        			IQDataServicesResourceBundle.getStringResource("DataServices.MetadataException.Message.txt"),
        			        			IQDataServicesResourceBundle.getStringResource("DataServices.ErrorGettingMembers.Message.txt") });
            DataServicesException ee = new DataServicesException(msF, e);
            throw ee;
        } finally {
            if (disposeDataSelection) {
                dataSelection.dispose();
            }
            // Only values this method built are released; values from a prefilter container are
            // left to their owner.
            if (createOLAPValue) {
                olapValues.release();
            }
        }

    }

	/**
	 * Only member filters (not business group filters) whose compared expression is a DataItem are
	 * used. One whose item has this item's label (any case) becomes the set that replaces
	 * .MEMBERS; if several match, the last one wins. Others go once each into slicersTextList. The
	 * slicer text is built before this sorting, so a filter that is then ignored can still throw
	 * GenerationException.
	 */
	private String extractSlicerText(List<String> slicersTextList, DataSelection dataSelection, DataItem dataItem,
			String level, OLAPValues olapValues, Locale locale)
			throws GenerationException {

		String hierName;
		try {
			hierName = BusinessQueryOLAPUtil.getHierarchyName(dataSelection, dataItem, locale);
		} catch (MetadataException e1) {
			_logger.error(e1);
			throw new GenerationException(e1);
		}
		// handle slicing expressions on the defined olap data item
        String dataItemSlicerText = null;
		List<FilterItem> filterListForMDX = olapValues.getFilterListForMDX();
        for (FilterItem filter : filterListForMDX) {
        	ExpressionInterface filterExpression = filter.getExpression();
        	if (filterExpression instanceof MemberFilterExpression &&
        			!(filterExpression instanceof BusinessGroupMemberFilterExpression)) {
        		MemberFilterExpression memberFilter = (MemberFilterExpression) filterExpression;
        		ExpressionInterface whatToCompare = memberFilter.getWhatToCompare();

        		// build the slicer expression text
        		String slicerString = buildSlicerExpressionForGetMembers(dataSelection, filter, hierName, level);

        		if (whatToCompare instanceof DataItem){
        			DataItem dataWhatToCompare = (DataItem) whatToCompare;

        			// dataItemSlicerText is to be used as a set to replace .MEMBERS.
        			if(dataWhatToCompare.getLabel().equalsIgnoreCase(dataItem.getLabel())) {
        				dataItemSlicerText = slicerString;
        			}else {
        				// came from a different data item in the same cube, need to 
        				// add to the where clause.
        				if (!slicersTextList.contains(slicerString)) {
        					slicersTextList.add(slicerString);
        				}
        			}
        		}
        	}
        }
		return dataItemSlicerText;
	}

	/**
	 * Collects the step MDX of each hidden result item that is not a measure, is not this item (by
	 * id) and has steps. Each entry becomes one set on the rows axis.
	 */
	private List<String> extractCrossHiddenStepsText(DataItem dataItem,
			final MetadataInterface metaI, final DataSelection dataSelection) throws  MetadataException, InvalidIDException, GenerationException {

		List<DataItem> resultSetOfHidden = dataSelection.getResultItems(Role.HIDDEN);

		List<String> crossHiddenElement = new ArrayList<>();
		for(DataItem hiddenItem : resultSetOfHidden) {				
			if ((!hiddenItem.getStructure().equals(StructureOfDataItem.STRUCTURE_MEASURE)) && 
					!(hiddenItem.getID().equals(dataItem.getID())) && 
					hiddenItem.getSteps().size()>0){
				StepManager stepManager = new StepManager(hiddenItem);
				String buildOLAPExpression = BusinessQueryOLAPUtil.buildOLAPExpression(hiddenItem,metaI);
				String mdxHidden = stepManager.generateMDX(dataSelection, buildOLAPExpression);
				crossHiddenElement.add(mdxHidden);
			}
		} 
		return crossHiddenElement;
	}

	/**
	 * A slicer text for the item replaces its MDX expression as the set. The .CHILDREN removal is
	 * case-sensitive and touches only the first match. The pattern's '.' is a regex wildcard, so
	 * it matches any one character before CHILDREN. Example: "[Geo].[East].CHILDREN" becomes
	 * "[Geo].[East] ".
	 */
	private String buildGetMembersSetPhrase(MDXVariable mdxVariable, boolean isNavigationStepPresent, String dataItemSlicerText) {
		String setPhrase = mdxVariable.getMDXExpression();
		if (dataItemSlicerText != null) {
			// use the slicer expression as the set
			setPhrase = dataItemSlicerText;
		}
		if (isNavigationStepPresent) {
			// with a navigation step, the first .CHILDREN is removed
			Pattern p = Pattern.compile(".CHILDREN");
			StringBuffer sb = new StringBuffer(50);
			Matcher m = p.matcher(setPhrase);
			boolean found = m.find();
			if (found) {
				m.appendReplacement(sb, " ");
			}
			m.appendTail(sb);
			setPhrase = sb.toString();
		}
		return setPhrase;
	}

	/**
	 * Example: set S, dimension Geo, level City give "GENERATE( {S},
	 * {DESCENDANTS([Geo].CURRENTMEMBER,[Geo].[City])}  )", wrapped by buildGeneratedQuery.
	 */
	private String buildGetMembersDecendantsQuery(String cubeName,
			List<String> crossHiddenElement, String setPhrase, String dimName, String level) throws GenerationException {
		StringBuilder descending = new StringBuilder();
		descending.append("GENERATE( {").append(setPhrase).append("}, {")
		.append("DESCENDANTS").append("([").append(dimName).append("].CURRENTMEMBER,")
		.append("[").append(dimName).append("].[").append(level).append("])}  )");

		String mdx = buildGeneratedQuery(descending.toString(), cubeName, crossHiddenElement);
		return mdx;
	}

	/**
	 * Same shape as the descendants query, with ANCESTORS at the given level.
	 */
	private String buildGetMemberAncestorsQuery(String cubeName,
			List<String> crossHiddenElement, String setPhrase, String dimName, String level) throws GenerationException {
		StringBuilder ascending = new StringBuilder();
		ascending.append("GENERATE( {").append(setPhrase).append("}, {")
		.append("ANCESTORS").append("([").append(dimName).append("].CURRENTMEMBER,")
		.append("[").append(dimName).append("].[").append(level).append("])}  )");

		String goUpOneLevel = buildGeneratedQuery(ascending.toString(), cubeName, crossHiddenElement);
		return goUpOneLevel;
	}
	
	    /**
	     * Produces " Select NON EMPTY {expr}  on columns[ , rows] From [cube]". The rows axis is
	     * written only when hidden items contributed step sets. Callers append the WHERE text
	     * directly after the cube name; buildWhereClauseForGetMembers starts it with a space,
	     * which keeps the two apart.
	     */
	    private static String buildGeneratedQuery(String exprText, String cubeName, List<String> crossjoinHidden) throws GenerationException {
	        StringBuilder mdx = new StringBuilder();
	        mdx.append(" Select NON EMPTY ").append("{" + exprText + "}  on columns");

	        int setsInCrossJoin = crossjoinHidden.size();

	        // The same system property as in buildWhereClauseForGetMembers, read on each call and
	        // defaulting to "true"; any other value selects the nested form.
	        boolean isUseNonNestedCJ = Boolean.valueOf(System.getProperty("SASQueryServices.useNonNestedCrossJoin", "true"));

	        if (setsInCrossJoin > 0) {
	            mdx.append(" , ");
	            // add on rows for hidden items IF there are cross-hidden steps
	            if (isUseNonNestedCJ) {
	                // non-nested crossjoin
	                if (setsInCrossJoin > 1) {
	                    mdx.append("CROSSJOIN(");
	                }
	                for (String crossJoinSet : crossjoinHidden) {
	                    mdx.append(crossJoinSet);
	                    mdx.append(",");
	                }
	                // Cuts the comma written after the last set; the list holds at least one set
	                // here, so the last character is always that comma.
	                mdx.setLength(mdx.length()-1);  // remove last comma
	                if (setsInCrossJoin > 1){
	                    if (setsInCrossJoin > 2){
	                        mdx.append(", ").append(setsInCrossJoin);
	                    }
	                    mdx.append(")");
	                }
	            } else {                	

	                // old nested crossjoin code
	                int ct = crossjoinHidden.size();
	                int cp = 0;
	                Iterator<String> hiddenCrossjoin = crossjoinHidden.iterator();
	                while (hiddenCrossjoin.hasNext()) {
	                    if (ct > 1) {
	                        mdx.append("CROSSJOIN(");
	                        cp++;
	                    }
	                    mdx.append(hiddenCrossjoin.next());
	                    if (--ct > 0) {
	                        mdx.append(",");
	                    }
	                }
	                for (int i = 0; i < cp; i++) {
	                    mdx.append(")");
	                }
	            }
	            mdx.append(" on rows ");
	        }
	        // from clause
	        mdx.append(" From ").append("[" + cubeName + "]");
	        return mdx.toString();
	    }

	/**
     * Returns all available members for the specified {@link DataItem DataItem
     * }. The members are returned as an aggregate <code>List</code> of
     * {@link com.ralnoro.storage.olap.TupleElementInterface TupleElementInterface
     * } values.
     * 
     * If a <code>DataItem</code> in the list is not a an OLAP
     * <code>DataItem</code>, an empty list is returned.
     * 
     * @param dataItem
     *            The {@link DataItem} for which a list of available members is
     *            requested.
     * @param metadataInterface
     *            A {@link MetadataInterface} for which a connection is opened.
     * @return A <code>List</code> of <code>TupleElementInterface</code>
     *         representing the members for each available item. If no available
     *         members can be found, an empty <code>List</code> is returned.
     * @throws DataServicesException
     * @see com.ralnoro.storage.olap.TupleElementInterface
     * @see #getMembers(DataItem, int, MetadataInterface)
     */
	public List<TupleElementInterface> getMembers(@Nonnull DataItem dataItem,
			@Nonnull MetadataInterface metadataInterface) throws DataServicesException {
		Preconditions.ensureNonNull(dataItem, "datItem");
		Preconditions.ensureNonNull(metadataInterface, "metadataInterface");
		// -999 applies every step of the item.
		return getMembers(dataItem, -999, metadataInterface);
	}

    /**
     * Returns an aggregate <code>List</code> of
     * {@link com.ralnoro.storage.olap.TupleElementInterface} values. At a minimum,
     * these values consist of the tuple contained in the OLAP {@link DataItem}.
     * If a <code>DataItem</code> in the list is not a an OLAP
     * <code>DataItem</code>, an empty list is returned.
     * 
     * @param dataItem
     *            a <code>DataItem</code> of any type
     * @param level
     *            a <code>String</code> value that represents the
     *            <code>Uniquename</code> of the Level that this OLAP data item
     *            should stop at. Returned members should be n-root dimension.
     * @param metadataInterface
     *            a {@link MetadataInterface} without a live OLAP server
     *            connection bound to it. If a connection attempt fails, a
     *            <code>DataServicesException</code> is thrown and logged.
     * @param tupleElements
     *            elements used to build the where clause of the query
     * @return a aggregate <code>List</code> of
     *         <code>TupleElementInterface</code> objects
     * @throws DataServicesException
     * @see com.ralnoro.storage.olap.TupleElementInterface
     */
    public List<TupleElementInterface> getMembers(@Nonnull
    DataItem dataItem, @Nonnull
    String level, @Nonnull
    MetadataInterface metadataInterface, TupleElementInterface[] tupleElements) throws DataServicesException {

        // Works on a clone with the starting level set, so the caller's item is not changed. All
        // steps are applied, and an empty result is returned rather than thrown.
        Preconditions.ensureNonNull(dataItem, "dataItem");
		Preconditions.ensureNonNull(level, "level");
		Preconditions.ensureNonNull("metadataInterface");

        List<TupleElementInterface> returnList = null;
        try {
        	DataItem clone = (DataItem) dataItem.clone();
        	clone.setStartingLevelName(level);

        	returnList = getMembers(clone, -999, level, metadataInterface, tupleElements);
		} catch (CloneNotSupportedException e) {
			ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
					new Object[] { e, dataItem, level});
			DataServicesException ee = new DataServicesException(msF, e);
			throw ee;
		} catch (MetadataException e) {
			ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
					new Object[] { e, dataItem, level});
			DataServicesException ee = new DataServicesException(msF, e);
			throw ee;
		}

		return returnList;
    }

    /**
     * Returns all of the values that are possible to return when the specified
     * <code>DataItem</code> is used as a filter value. Values are returned in
     * the same order as they would appear in a drop-down list. The
     * <code>DataItem</code> is not required to be a part of the
     * <code>BusinessModel</code> to which this <code>DataItem</code> belongs.
     * This method ignores filters in the model that are connected to the
     * <code>DataItem</code>, and it applies only the default row limit to a
     * <code>DataItem</code> with a <code>Lookup</code> property that is set to
     * <code>LookupByDataItem</code>. To change these settings, please use the
     * {@link #getPossibleFilterValues(DataItem, Governing, boolean, boolean, int)}
     * method.
     * 
     * 
     * @param dataItem
     *            The <code>DataItem</code> for which all possible filter values
     *            are to be returned. If the <code>Lookup</code> property of the
     *            <code>DataItem</code> is set to <code>LookupNotAllowed</code>,
     *            an empty list is returned.
     * @return A <code>List</code> of <code>PossibleFilterValue</code> objects
     *         that represent all possible filter values for the specified
     *         <code>DataItem</code>. If an error occurs retrieving possible
     *         filter values, the behavior is undefined. Each value returned is
     *         formatted according to the <code>SASFormat</code> property of the
     *         <code>DataItem</code>. If the <code>SASFormat</code> property of
     *         the <code>DataItem</code> is an empty <code>String</code> or
     *         <code>null</code>, the <code>SASFormat</code> property is
     *         generated for the <code>DataItem</code> using
     *         <code>GenerationUtil.generateFormat(DataItem)</code>. The
     *         <code>DataItem</code> must be an OLAP- or a relational-based data
     *         item. Otherwise, a <code>DataServicesException</code> is thrown.
     * @throws DataServicesException
     */
    public List<PossibleFilterValue> getPossibleFilterValues(DataItem dataItem) throws DataServicesException {
        return getPossibleFilterValues(dataItem, null, false, false, FORMATTED_UNFORMATTED, null);
    }

    /**
     * Returns all of the values that are possible to return when the specified
     * <code>DataItem</code> is used as a filter value. Values are returned in
     * the same order as they would appear in a drop-down list. The
     * <code>DataItem</code> is not required to be a part of the
     * <code>BusinessModel</code> to which this <code>DataItem</code> belongs.
     * This method ignores filters in the model that are connected to the
     * <code>DataItem</code>. To change this setting, use the
     * {@link #getPossibleFilterValues(DataItem, Governing, boolean, boolean, int)}
     * method.
     * 
     * @param dataItem
     *            The <code>DataItem</code> for which all possible filter values
     *            are to be returned. If the <code>Lookup</code> property of the
     *            <code>DataItem</code> is set to <code>LookupNotAllowed</code>,
     *            an empty list is returned. The <code>DataItem</code> must be
     *            an OLAP- or a relational-based data item. Otherwise, a
     *            <code>DataServicesException</code> is thrown.
     * @param governing
     *            If the <code>Lookup</code> property of the <code>DataItem</code>
     *            is set to <code>LookupByDataItem</code>, you can use this value
     *            to determine a maximum number of values to return. If you pass
     *            <code>null</code> for a relational-based data item, the value uses 1000
     *            as the default maximum.
     * @return A <code>List</code> of <code>PossibleFilterValue</code> objects
     *         that represent all possible filter values for the specified
     *         <code>DataItem</code>. If an error occurs retrieving possible
     *         filter values, the behavior is undefined. Each value returned is
     *         formatted according to the <code>SASFormat</code> property of the
     *         <code>DataItem</code>. If the <code>SASFormat</code> property of
     *         the <code>DataItem</code> is an empty <code>String</code> or
     *         <code>null</code>, the <code>SASFormat</code> property is
     *         generated for the <code>DataItem</code> using
     *         <code>GenerationUtil.generateFormat(DataItem)</code>. If the
     *         <code>DataItem</code> is not an OLAP- or a relational-based data
     *         item, a <code>DataServicesException</code> is thrown.
     * @throws DataServicesException
     */
    public List<PossibleFilterValue> getPossibleFilterValues(DataItem dataItem, Governing governing)
            throws DataServicesException {
        return getPossibleFilterValues(dataItem, governing, false, false, FORMATTED_UNFORMATTED, null);
    }

    /**
     * Returns all of the values that are possible to return when the specified
     * <code>DataItem</code> is used as a filter value. Values are returned in
     * the same order as they would appear in a drop-down list. The
     * <code>DataItem</code> is not required to be a part of the
     * <code>BusinessModel</code> to which this <code>DataItem</code> belongs.
     * 
     * @param dataItem
     *            The <code>DataItem</code> for which all possible filter values
     *            are to be returned. If the <code>Lookup</code> property of the
     *            <code>DataItem</code> is set to <code>LookupNotAllowed</code>,
     *            an empty list is returned.<br>
     *            The <code>DataItem</code> must be an OLAP- or a
     *            relational-based data item. Otherwise, a
     *            <code>DataServicesException</code> is thrown.
     * @param governing
     *            If the <code>Lookup</code> property of the <code>DataItem</code>
     *            is set to <code>LookupByDataItem</code>, you can use this value
     *            to determine a maximum number of values to return. If you pass
     *            <code>null</code> for a relational-based data item, the value uses 1000
     *            as the default maximum. Currently, this parameter is ignored for an
     *            OLAP-based data item.
     * @param honorFilters
     *            This flag indicates whether this method returns values subject
     *            to the filters in the model that are connected to the
     *            <code>DataItem</code>. If <code>true</code>, any filter in the
     *            model that is connected to the <code>DataItem</code> is
     *            applied during a query. This argument is ignored if the
     *            <code>DataItem</code> is not from the model.
     * @return A <code>List</code> of <code>PossibleFilterValue</code> objects
     *         that represent all possible values for the specified
     *         <code>DataItem</code>. If an error occurs retrieving possible
     *         filter values, the behavior is undefined. Each value returned is
     *         formatted according to the <code>SASFormat</code> property of the
     *         <code>DataItem</code>. If the <code>SASFormat</code> property of
     *         the <code>DataItem</code> is an empty <code>String</code> or
     *         <code>null</code>, the <code>SASFormat</code> property is
     *         generated for the <code>DataItem</code> using
     *         <code>GenerationUtil.generateFormat(DataItem)</code>. If the
     *         <code>DataItem</code> is not an OLAP- or a relational-based data
     *         item, a <code>DataServicesException</code> is thrown.
     * @throws DataServicesException
     */
    public List<PossibleFilterValue> getPossibleFilterValues(DataItem dataItem, Governing governing,
            boolean honorFilters) throws DataServicesException {
        return getPossibleFilterValues(dataItem, governing, honorFilters, false, FORMATTED_UNFORMATTED, null);
    }

    /**
     * Returns all of the values that are possible to return when the specified
     * <code>DataItem</code> is used as a filter value. Values are returned in
     * the same order as they would appear in a drop-down list. The
     * <code>DataItem</code> is not required to be a part of the
     * <code>BusinessModel</code> to which this <code>DataItem</code> belongs.
     * 
     * @param dataItem
     *            The <code>DataItem</code> for which all possible filter values
     *            are to be returned. If the <code>Lookup</code> property of the
     *            <code>DataItem</code> is set to <code>LookupNotAllowed</code>,
     *            an empty list is returned.<br>
     *            The <code>DataItem</code> must be an OLAP- or a
     *            relational-based data item. Otherwise, a
     *            <code>DataServicesException</code> is thrown.
     * @param governing
     *            If the <code>Lookup</code> property of the <code>DataItem</code>
     *            is set to <code>LookupByDataItem</code>, you can use this value
     *            to determine a maximum number of values to return. If you pass
     *            <code>null</code> for a relational-based data item, the value uses 1000
     *            as the default maximum.
     * @param honorFilters
     *            This flag indicates whether this method returns values subject
     *            to the filters in the model that are connected to the
     *            <code>DataItem</code>. If <code>true</code>, any filter in the
     *            model that is connected to the <code>DataItem</code> is
     *            applied during a query. This argument is ignored if the
     *            <code>DataItem</code> is not from the model.
     * @param ignoreFormattingForced
     *            This flag indicates whether this method ignores design-specific
     *            formatting for a <code>DataItem</code>. If the
     *            <code>DataItem</code> is configured to be formatted and this
     *            parameter is <code>true</code>, the
     *            <code>PossibleFilterValue</code> for the <code>DataItem</code>
     *            is populated in the unformatted state. For example, a
     *            <code>DataItem</code> that contains the string
     *            <code>'05'd</code> (and <code>PossibleFilterValue</code>
     *            holding <code>9271</code>) is treated as <code>9271</code> if
     *            this parameter is <code>true</code>.
     * @param dataToReturn
     *            This flag indicates whether this method omits any formatting
     *            requirements to avoid unnecessary processing. If a caller does
     *            not require both values in the <code>PossibleFilterValue</code>
     *            objects, this flag can be set to one of the other modes in
     *            order to avoid the unnecessary processing to generate the
     *            other value type. The
     *            <code>getFormatted/getUnformatted</code> method returns
     *            identical values for formatted and unformatted columns for
     *            options <code>FORMATTED</code> and <code>UNFORMATTED</code>.
     * @return A <code>List</code> of <code>PossibleFilterValue</code> objects
     *         that represent all possible filter values for the specified
     *         <code>DataItem</code>. If an error occurs retrieving possible
     *         filter values, the behavior is undefined. Each value returned is
     *         formatted according to the <code>SASFormat</code> property of the
     *         <code>DataItem</code>. If the <code>SASFormat</code> property of
     *         the <code>DataItem</code> is an empty <code>String</code> or
     *         <code>null</code>, the <code>SASFormat</code> property is
     *         generated for the <code>DataItem</code> using
     *         <code>GenerationUtil.generateFormat(DataItem)</code>. If the
     *         <code>DataItem</code> is not an OLAP- or a relational-based data
     *         item, a <code>DataServicesException</code> is thrown.
     * @throws DataServicesException
     */
    public List<PossibleFilterValue> getPossibleFilterValues(DataItem dataItem, Governing governing,
            boolean honorFilters, boolean ignoreFormattingForced, int dataToReturn) throws DataServicesException {
        return getPossibleFilterValues(dataItem, governing, honorFilters, ignoreFormattingForced, dataToReturn, null);
    }

    /**
     * Returns all of the values that are possible to return when the specified
     * <code>DataItem</code> is used as a filter value. Values are returned in
     * the same order as they would appear in a drop-down list. The
     * <code>DataItem</code> is not required to be a part of the
     * <code>BusinessModel</code> to which this <code>DataItem</code> belongs.
     * 
     * @param dataItem
     *            The <code>DataItem</code> for which all possible filter values
     *            are to be returned. If the <code>Lookup</code> property of the
     *            <code>DataItem</code> is set to <code>LookupNotAllowed</code>,
     *            an empty list is returned.
     * @param governing
     *            If the <code>Lookup</code> property of the <code>DataItem</code>
     *            is set to <code>LookupByDataItem</code>, you can use this value
     *            to determine a maximum number of values to return. If you pass
     *            <code>null</code> for a relational-based data item, the value uses 1000
     *            as the default maximum.
     * @param honorFilters
     *            This flag indicates whether this method should return values
     *            subject to the filters in the model that are connected to the
     *            <code>DataItem</code>. If <code>true</code>, any filter in the
     *            model that is connected to the <code>DataItem</code> is
     *            applied during a query. This argument is ignored if the
     *            <code>DataItem</code> is not from the model.
     * @param ignoreFormattingForced
     *            This flag indicates whether this method should ignore
     *            design-specific formatting for a <code>DataItem</code>. If the
     *            <code>DataItem</code> is configured to be formatted and this
     *            parameter is <code>true</code>, the
     *            <code>PossibleFilterValue</code> for the <code>DataItem</code>
     *            is populated in the unformatted state. For example, a
     *            <code>DataItem</code> that contains the <code>String</code>
     *            <code>'05'd</code> (and a <code>PossibleFilterValue</code>
     *            holding <code>9271</code>) is treated as <code>9271</code> if
     *            this parameter is <code>true</code>.
     * @param dataToReturn
     *            This flag indicates whether this method can omit any
     *            formatting requirements to avoid unnecessary processing. If a
     *            caller does not require both values in the
     *            <code>PossibleFilterValue</code> objects, this flag can be set
     *            to one of the other modes in order to avoid the unnecessary
     *            processing to generate the other value type. The
     *            <code>getFormatted/getUnformatted</code> method returns
     *            identical values for formatted and unformatted columns for
     *            options <code>FORMATTED</code> and <code>UNFORMATTED</code>.
     * @param sasLog
     *            if this is not <code>null</code>, then will be filled with the
     *            sas log text returned during the retrieval of these values.
     * @return A <code>List</code> of <code>PossibleFilterValue</code> objects
     *         that represent all possible filter values for the specified
     *         <code>DataItem</code>. If an error occurs retrieving possible
     *         filter values, the behavior is undefined. Each value returned is
     *         formatted according to the <code>SASFormat</code> property of the
     *         <code>DataItem</code>. If the <code>SASFormat</code> property of
     *         the <code>DataItem</code> is an empty <code>String</code> or
     *         <code>null</code>, the <code>SASFormat</code> property is
     *         generated for the <code>DataItem</code> using
     *         <code>GenerationUtil.generateFormat(DataItem)</code>. If the
     *         <code>DataItem</code> is not an OLAP- or a relational-based data
     *         item, a <code>DataServicesException</code> is thrown.
     * @throws DataServicesException
     */
    @SASScope
    public List<PossibleFilterValue> getPossibleFilterValues(@Nonnull DataItem dataItem, Governing governing,
            boolean honorFilters, boolean ignoreFormattingForced, int dataToReturn, StringBuffer sasLog)
            throws DataServicesException {
        // dataToReturn must be exactly FORMATTED (1), UNFORMATTED (2) or FORMATTED_UNFORMATTED
        // (3); values are compared, not tested as bits.
        Preconditions.ensureNonNull(dataItem, "datItem");
        // check to see if the arguments are legal ones, if not throw
        // and exception
        if (dataToReturn != FORMATTED && dataToReturn != UNFORMATTED && dataToReturn != FORMATTED_UNFORMATTED) {
            throw new DataServicesException(IQDataServicesResourceBundle
                    .getMessageFormatter("DataServices.BadDataToReturnParam.Message.txt"));
        }
        // Check to see if the modelItem is usable in query.
        boolean isUsable = dataItem.isUsableInQuery();

        // An unusable item is rejected with its reasons. If its id cannot be read, a fixed
        // unknown-id text stands in.
        if (!isUsable) { // if not usable
            List<Reason> reasons = dataItem.getReasonsUnusable(); // get the reasons
            String id = null;
            try { 
                id = dataItem.getID();
            } catch (InvalidIDException ie) {
                id = IQDataServicesResourceBundle.getStringResource("DataServices.UnknownDataItemID.Message.txt");
            }
            MessageFormatter message = formatReasonsBasedMessage(
                    "DataServices.InvalidDataItem.Message.fmt.txt",  id, reasons);
            DataServicesException e = new DataServicesException(message, reasons);
            throw e;
        }
        List<PossibleFilterValue> returnList;
        Lookup lookup = dataItem.getLookupType();

        // The empty lists returned here are immutable, so callers cannot add to them.
        if (lookup instanceof LookupNotAllowed) {
            // empty array
            returnList = Collections.<PossibleFilterValue> emptyList();
        } else if (lookup instanceof LookupByDataItem) {
            returnList = getValuesFromDataItem(dataItem, governing, honorFilters, ignoreFormattingForced, dataToReturn,
                    sasLog); // call private helper
        } else if (lookup instanceof LookupList) {
            returnList = getValuesFromStaticList(dataItem, ignoreFormattingForced, dataToReturn); // call private helper
        } else if (lookup instanceof LookupByQuery) {
            // LookupByQuery is refused with an unchecked exception, not a DataServicesException.
            throw new UnsupportedOperationException(IQDataServicesResourceBundle
                    .getStringResource("DataServices.LookupByQueryNotSupported.txt"));
        } else {
            // empty array
            returnList = Collections.<PossibleFilterValue> emptyList();
            // An unknown lookup type is logged and yields an empty list rather than an exception.
            String message = IQDataServicesResourceBundle.getMessageString(
            		"DataServices.UnsupportedLookupType.Message.fmt.txt", 
                dataItem.getLabel() + lookup.getClass().getName(), IQDataServices.class.toString());
            _logger.error(message);
        }
        return returnList;
    }

    /**
     * A connector set on this object must be a QueryConnector, since it is cast to read its
     * policy. Without one, the policy has value 0 and connection lifetime 1.
     */
    private RetrievalPolicy getQueryPolicy() {
        RetrievalPolicy policy = null;
        if (_queryConnector != null) {
            QueryConnector qc = (QueryConnector) _queryConnector;
            policy = qc.getRetrievalPolicy();
        } else {
            policy = new RetrievalPolicy();
            policy.setPolicyValue(0);
            policy.getConnectionConfiguration().setConnectionLifetime(ConnectionConfiguration.USER_SESSION);
        }
        return policy;
    }

    /**
     * Returns a {@link com.ralnoro.iquery.execution2.ResultSetInterface result set}
     * retrieved for the specified <code>DataItem</code>. A result object is
     * returned that is similar to the one returned by a MDX query.
     * 
     * @param dataItem
     *            a <code>DataItem</code> from which results are to be retrieved
     * @return a {@link com.ralnoro.iquery.execution2.ResultSetInterface} for further processing
     * @throws DataServicesException
     *             if data is invalid or insufficient for retrieval
     */
    @SASScope
    public com.ralnoro.iquery.execution2.ResultSetInterface getResultSet(DataItem dataItem) throws DataServicesException {
        // Runs the item's on-the-fly MDX against its cube's server. The result set is handed back
        // open, and closing it is left to the caller. An empty MDX text or a missing server is an
        // error.
        com.ralnoro.iquery.execution2.ResultSetInterface rsi = null;
        if (dataItem == null) {
            throw new DataServicesException(IQDataServicesResourceBundle
                    .getMessageFormatter("DataServices.NullDataItem.Message.txt"));
        }
        BusinessModel businessModel = dataItem.getBusinessModel();
        RetrievalPolicy policy = null;
        String mdx = "";
        if (_queryConnector != null) {
            QueryConnector qc = (QueryConnector) _queryConnector;
            policy = qc.getRetrievalPolicy();
        }
        // The default policy here matches getQueryPolicy: value 0 and connection lifetime 1.
        if (policy == null) {
            // New API , connector might not be present
            policy = new RetrievalPolicy();
            policy.setPolicyValue(0);
            policy.getConnectionConfiguration().setConnectionLifetime(ConnectionConfiguration.USER_SESSION);
        }
        DataSelection dataSelection = null;
        try {
            dataSelection = DataSelectionFactory.newDataSelection(businessModel);
            dataSelection.setLabel("1");
            DataItem dataItemReference = dataSelection.newDataItemReference(dataItem);
            dataSelection.addBusinessItem(dataItemReference);
            dataSelection.addResultItem(dataItemReference, Role.COLUMN); 
            RequiredDataSources rds = dataSelection.newRequiredDataSources();
            rds.setDataSources(Collections.emptyList());
            dataSelection.addBusinessRule(rds);
            DataSourceCube cube = OLAPUtilities.findDataSourceCube(dataSelection);
            OLAPUtilities.findCubeName(cube);
            SoftwareServer softwareServer = OLAPUtilities.findSoftwareServer(cube);
            LogicalServerInterface logicalServer = OLAPUtilities.findLogicalServerInterface(softwareServer);
            mdx = MDXGenerationUtil.buildMDXOnFlyExpression(dataItem);
            if (_logger.isDebugEnabled()) {
                _logger.debug("MDX for getResultSet(): " + mdx);
            }
            if ((dataSelection != null) && (logicalServer != null) && (mdx.length()!=0)) {
                Integer contextOlap = 0;
                MDXInstruction mdxInstruction = new MDXInstruction(logicalServer, dataSelection, mdx, contextOlap);
                ExecutionContext context = new ExecutionContext(policy);
                mdxInstruction.setExecutionContext(context);
                mdxInstruction.execute();
                rsi = context.getResult();
            } else {
            	String message = IQDataServicesResourceBundle.getStringResource(
                "IQDataServices.ArgumentsToCreateMDXNull.txt");
                ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
                        new Object[] { message, mdx, logicalServer, cube});
                _logger.error(msF);
                DataServicesException ee = new DataServicesException(message);
                throw ee;
            }
        } catch (MetadataException me) {
            String message = IQDataServicesResourceBundle.getStringResource("DataServices.MetadataException.Message.txt");
            ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
                    new Object[] { message, mdx });
            _logger.error(msF);
            throw new DataServicesException(msF, me);
        } finally {
            if (dataSelection != null) {
                dataSelection.dispose();
            }
        }
        return rsi;
    }

    // -999 applies all steps of the data item, -1 none; anything else is rejected
    private int getStepNumberOfDataItem(int stepNumber, DataItem dataItem) throws DataServicesException {
        // Returns the number of steps to apply: all of them for -999, none for -1 or an item
        // without steps.
        int numOfSteps = 0;
        if (dataItem.hasSteps()) {
            if (stepNumber == -999) {
                List<StepInterface> dataItemSteps = dataItem.getSteps();
                numOfSteps = dataItemSteps.size();
            } else if (stepNumber != -1) {
                throw new DataServicesException(IQDataServicesResourceBundle
                        .getMessageFormatter("DataServices.IllegalStepNumber.Message.txt"));
            }
        }
        return numOfSteps;
    }

    /**
     * query must be a DataSelection; it is cast and disposed in finally along with closing the
     * connector. The SAS log text, when requested, is the stored process log, then a newline, then
     * the SAS log.
     */
    private List<PossibleFilterValue> getValuesFromBusinessQuery(DataItem dataItem, BusinessQuery query, int dataToReturn, StringBuffer sasLog)
     throws DataServicesException {
        List<PossibleFilterValue> returnList = null;
        SessionContextInterface session = query.getBusinessModel().getSession();
        Map<String, com.ralnoro.iquery.execution2.ResultSetInterface> resultMap = null;
        QueryConnectionInterface myQueryConnection = null;
        try {
            try {
                // The hidden-column check runs only when the query has result items, and uses the
                // parent model of the query's model.
                if (query.getResultItems().size()>0) {
                    BusinessModel businessModel = query.getBusinessModel().getParentBusinessModel();
                    BusinessItem businessItem = (BusinessItem) query.getResultItems().get(0);
                    addHiddenItemIfNecessary(businessModel, businessItem, query);
                }
            } catch (MetadataException me) {
                throw new DataServicesException(me);
            }
            List<Reason> reasons = query.getReasonsNotValid();
            if (!reasons.isEmpty()) {
                String queryID = query.getID();
                MessageFormatter message = formatReasonsBasedMessage(
                        "DataServices.InvalidDataSelection.Message.fmt.txt", queryID,  reasons);
                DataServicesException e = new DataServicesException(message, reasons);
                throw e;
            }
            myQueryConnection = getQueryConnector(session, 0);
            try {
                // retrieve the GPFV debugging flag
                String showQueryProp = System.getProperty("SASQueryServices.ShowGPFVQuery", null);
                if (showQueryProp == null) {
                    // if the official IQ property isn't there, check the older internal one
                    showQueryProp = System.getProperty("SAS.IQ.ShowGPFVQuery");
                }

                // log the GPFV query text if the option is turned on
                if (showQueryProp!=null && "true".equalsIgnoreCase(showQueryProp)) {
                    QueryConnector qc = (QueryConnector) myQueryConnection;
                    String sqlForQuery = qc.getPhysicalQuery(query);
                    _logger.debug("GPFV query:" + sqlForQuery);
                }

                // generate query
                resultMap = myQueryConnection.retrieveQueryResultMap(Collections.<BusinessQuery> singletonList(query));
            } catch (IntelligentQueryException ie) {
                MessageFormatter msg = IQDataServicesResourceBundle
                        .getMessageFormatter("DataServices.ErrorRetrievingValues.Message.txt");
                _logger.error(msg, ie);
                throw new DataServicesException(msg, ie);
            }
            //get result from iqResultSet
            com.ralnoro.iquery.execution2.ResultSetInterface resultSet = resultMap.get(query.getID());
            // Falls back to the model's default viewer locale when the result carries no
            // computational locale.
            Locale locale = resultSet.getComputationalLocale();
            if (locale == null) {
                locale = LocaleUtilities.getDefaultViewerLocale(query.getBusinessModel());
            }
            
            //get the distinct values
            returnList = getValuesFromResultSet(resultSet, dataItem.getExpressionType(), dataToReturn, true, locale);

            if (sasLog != null) {
                // show original SAS log
                boolean stp = false; // printed stp log before?
                String stpLogText = resultSet.getStoredProcessLog();
                if (stpLogText != null && stpLogText.length()>0) {
                    sasLog.append(stpLogText);
                    stp = true;
                }

                String sasLogText = resultSet.getSASLog();
                if (sasLogText != null && sasLogText.length()>0) {
                    if (stp){
                        sasLog.append('\n');
                    }
                    sasLog.append(sasLogText);
                }
            }
        } finally {
            closeMyQueryConnection(session, resultMap, myQueryConnection);
            ((DataSelection)query).dispose();
        }
        return returnList;
    }

    /**
     * Builds a distinct-values query with "UnformattedData" as column 1 and, for relational items,
     * "FormattedData" as column 2. populate reads the columns in that order. The selection is
     * disposed in finally.
     */
    private List<PossibleFilterValue> getValuesFromDataItem(DataItem dataItem, Governing governing,
            boolean honorFilters, boolean ignoreFormattingForced, int dataToReturn, StringBuffer sasLog) throws DataServicesException {
        BusinessModel businessModel = dataItem.getBusinessModel();
        SessionContextInterface session = businessModel.getSession();
        if (session == null) {
            throw new DataServicesException(IQDataServicesResourceBundle
                    .getMessageFormatter("DataServices.CannotGetSession.Message.txt"));
        }
        DataSelection selection=null;
        try{
        	selection = DataSelectionFactory.newDataSelection(businessModel);
            selection.setLabel("ValuesFromDataItem");
            // Non-word characters in the id become '_', e.g. id "A.b-1" gives
            // "ValuesFromDataItem_A_b_1".
            selection.setID("ValuesFromDataItem_" + dataItem.getID().replaceAll("[^\\w]", "_"));
            if (!isFormattingForced(dataItem, ignoreFormattingForced)) {
                selection.setQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA, true);
            }
            if (!honorFilters
                    && selection.isActionSupported(BusinessQueryActionType.PROPERTY_EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS)) {
                selection.setQueryProperty(BusinessQueryProperty.EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS, true);
            }
            if (selection.isActionSupported(BusinessQueryActionType.PROPERTY_RETURN_DISTINCT_VALUES)) {
                selection.setQueryProperty(BusinessQueryProperty.RETURN_DISTINCT_VALUES, true);
            }
            DataItem unformattedDetailDataItem = selection.getBusinessModel().newDataItemReference(dataItem);
            unformattedDetailDataItem.setLabel("UnformattedData");
            
            setCorrectUsage(unformattedDetailDataItem);

            if (!isFormattingForced(dataItem, ignoreFormattingForced)){ 
            	if(unformattedDetailDataItem.isActionSupported(DataItemActionType.OTHER_FORMAT))
            	unformattedDetailDataItem.setFormat(null);
                if (unformattedDetailDataItem.getStructure() == StructureOfDataItem.STRUCTURE_COLUMN){
                    unformattedDetailDataItem.setFormattingForced(false);
                }
            }

            selection.addBusinessItem(unformattedDetailDataItem);
            selection.addResultItem(unformattedDetailDataItem, Role.COLUMN);
        // The format type is set only on the items selected so far, which does not include the
        // FormattedData item added later.
        for (SelectedItem selectedItem : selection.getSelectedItems()) {
            selectedItem.setFormatType(SelectedItem.RETURN_FORMATTED_AND_UNFORMATTED_DATA);
        }

        
        DataItem secondDataItem;
        if (!selection.getStructure().isRelational()) {
            secondDataItem = null;
        } else { // relational
            // Three ways to build column 2. With UNFORMATTED and formatting ignored, it is an
            // unformatted copy of the item. When the item forces its format, it is a reference
            // that keeps that format. Otherwise it is a new item that PUTs column 1 through the
            // item's format.
            if (dataToReturn == UNFORMATTED && ignoreFormattingForced) {
                DataItem duplicateItem = selection.newDataItemReference(dataItem);
                setCorrectUsage(duplicateItem);
                duplicateItem.setFormattingForced(false);
                duplicateItem.setFormat(null);
                secondDataItem = duplicateItem;
            } else {
                if (dataItem.isFormattingForced()) {
                    DataItem dirForcedFormat = selection.newDataItemReference(dataItem);
                    setCorrectUsage(dirForcedFormat);
                    secondDataItem = dirForcedFormat;
                } else {
                    // If the data item has no format, or one that is not valid
                    // for its type, a format is generated.
                	RootDataItem newItem = selection.newDataItem();
                    String sasFormat = dataItem.getFormat();
                    boolean hasValidFormat = false;
                    if (sasFormat != null) {
                        ExpressionInterface expression = unformattedDetailDataItem.getExpression();
                        DataItemActionType usage = unformattedDetailDataItem.getUsage();
                        Function aggregationFunction = unformattedDetailDataItem.getAggregationType();
                        hasValidFormat = DataItemImpl.isValidFormatForType(sasFormat, expression, usage,
                                aggregationFunction);
                    }
                    // A missing, empty or type-invalid format is replaced with one generated from
                    // the unformatted item.
                    if (sasFormat == null || sasFormat.length() == 0 || !hasValidFormat) {
                        sasFormat = GenerationUtil.generateFormat(unformattedDetailDataItem);
                    }
                    //
                    // Apply if there is a valid format and not OLAP structure.
                    //
                    if (sasFormat != null && sasFormat.length()!=0 && !dataItem.getStructure().isOLAP()) {
                        String exprText = "<<"+unformattedDetailDataItem.getID()+">>";                      
                 
                        // add any hidden items
                        addHiddenItemIfNecessary(businessModel, unformattedDetailDataItem, selection);

                        // set up to generate physicals from the data selection
                        DataSelectionProcessorAbstract dataSelectionProcessor = new RelationalDataSelectionProcessor(selection);
                        // run populate
                        try {
                            // A populate failure is only logged at debug, and the PUT text is
                            // still generated from the processor.
                            dataSelectionProcessor.populate();
                        }
                        catch (GenerationException e) {
                            // ignore
                            _logger.debug("Ignore populate error during setup", e);
                        }
                        String putCmd = GenerationUtil.generatePut(dataSelectionProcessor, exprText, sasFormat);
                        int exprType = 3;
                        ResourceScope scope = ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE;
                        
                        ExpressionInterface putExp = StringExpressionUtil.getInstance().newExpression(
                        		selection, putCmd, exprType, scope);

                        newItem.setExpression(putExp);
                    } else {
                        // With no usable format, or for an OLAP item, column 2 is the raw
                        // expression.
                        newItem.setExpression(dataItem.getExpression());
                    }
                    setCorrectUsage(newItem);
                    secondDataItem = newItem;
                }
            }
        }

        if (secondDataItem != null) {
            secondDataItem.setLabel("FormattedData");
            selection.addBusinessItem(secondDataItem);
            selection.addResultItem(secondDataItem, Role.COLUMN);
        }

            if (selection.getStructure().isRelational()) {
                Governing selectionGov = selection.newGoverning();
	            // Relational only: no governing caps the lookup at 1000 rows, while a given
	            // governing is copied in full.
	            if (governing == null) {
	                selectionGov.setOutputObservations(1000);// 1000 rows limit on lookup
	            } else {
	                selectionGov.copy(governing);
	            }
	            selection.addBusinessRule(selectionGov);
            }

            // See if this query should have the filters from the Business
            // Model that is connected to the Data Item attached to it
            // or not
            if (honorFilters) {
                // Filters and prompt values are copied only when the item's model is a
                // BusinessQuery. The prompts use that model's default computational locale.
                BusinessModel busModel = dataItem.getBusinessModel();
                if (busModel instanceof BusinessQuery) {
                    selection.setFilters(((BusinessQuery) busModel).getEffectiveFilters());
                    PromptValuesInterface parentPromptValues = ((BusinessQuery) busModel).getPromptValues();
                    PromptValuesInterface childPromptValues = selection.getPromptValues();
                    Map parentValues = parentPromptValues.getPromptValues();
                    Locale computationalLocale = LocaleUtilities.getDefaultComputationalLocale(busModel);
                    childPromptValues.setPromptValues(parentValues, computationalLocale);
                }
            }
            List<PossibleFilterValue> valuesFromBusinessQuery = getValuesFromBusinessQuery(dataItem, selection, dataToReturn, sasLog);
            return valuesFromBusinessQuery;
        } catch (MetadataException e) {
            throw new DataServicesException(e);
        } catch (InvalidPromptValueException e) {
            throw new DataServicesException(e);
        } finally {
        	if(selection!=null)
        	selection.dispose();
        }
    }
    
    /**
     * An OLAP result goes through the tuple reader and a JDBC result through the row reader; any
     * other result type yields an empty list.
     */
    private List<PossibleFilterValue> getValuesFromResultSet(com.ralnoro.iquery.execution2.ResultSetInterface rs, int valueExprType, int dataToReturn, boolean onlyUnique, Locale locale)
            throws DataServicesException{
        List<PossibleFilterValue> returnList = new ArrayList<>();
        boolean returnMemberInfo;
        boolean returnRawObject;
        boolean returnDeepestTuple;
        
        Object resultSet = rs.getResultSet();
        if (resultSet instanceof OLAPDataSetInterface){
            OLAPDataSetInterface olapDataSet = (OLAPDataSetInterface) resultSet;
            returnMemberInfo = false;
            returnRawObject = false;
            returnDeepestTuple = false;
            returnList = populate(olapDataSet, returnMemberInfo, returnRawObject, returnDeepestTuple, locale);
        } else if (resultSet instanceof ResultSet){
            ResultSet jrs = (ResultSet) resultSet;
            returnList = populate(jrs,valueExprType,dataToReturn, locale);
        }
        if(onlyUnique){
            returnList = makeValuesUnique(returnList, dataToReturn);
        }
        return returnList;
    }
    
    /**
     * Collects the non-contextual elements on axis 0, keyed by name in first-seen order, so a name
     * found in several tuples appears once. Each value has type OTHER, the name (or a raw object)
     * as unformatted data and the label as formatted text. returnDeepestTuple keeps only the last
     * non-contextual element of each tuple.
     */
    private List<PossibleFilterValue> populate(OLAPDataSetInterface olapDataSet, boolean returnMemberInfo, boolean returnRawObject, boolean returnDeepestTuple, Locale locale) throws DataServicesException{
        List<PossibleFilterValue> returnList = new ArrayList<>();
        
        // returnMemberInfo can be used to return complete ancestral hierarchy for
        // any returned dimension member. 
        // returnRawObject can be used to return a raw OLAP object information: either a 
        // TupleElementInterface or MemberInterface.
        // returnDeepestTuple can be used to only return the deepest tuple from a full returned tuple.
        
        
        try {
            ResultSetMetadataInterface rsmi = olapDataSet.getResultSetMetadata();
            MetadataInterface databaseMetadata = olapDataSet.getDatabaseMetadata();
            Map<String, MemberInterface> tupleMembers = new LinkedHashMap<>();
            Map<String, TupleElementInterface> uniqueTuples = new LinkedHashMap<>();
            AxisInterface axis = rsmi.getAxis(0);
            int tupleCount = axis.getTupleCount();
            
            for (int i = 0; i < tupleCount; i++){
                TupleInterface tuple = axis.getTuple(i);
                TupleElementInterface[] tupleElements = tuple.getElements(0, -1);
                TupleElementInterface deepestTuple = null;
                for (TupleElementInterface tupleElement : tupleElements) {
                    if (!tupleElement.isContextual()){
                        if (returnMemberInfo){
                            MemberInterface[] members;
                            Filter filter = new Filter();
                            filter.setTreeOperator(Filter.ANCESTORS_TREE_OPERATOR | Filter.SELF_TREE_OPERATOR);
                            filter.setUniqueMemberName(tupleElement.getName());
                            filter.setCubeName(olapDataSet.getCubeName());
                            members = databaseMetadata.getMembers(filter, 0, -1);
                            for (MemberInterface member : members) {
                                tupleMembers.put(member.getUniqueName(), member);
                            }
                        }
                        if(returnDeepestTuple) {
                            deepestTuple = tupleElement;
                        } else {
                            uniqueTuples.put(tupleElement.getName(), tupleElement);
                        }
                    }
                }
                if (deepestTuple != null) {
                    uniqueTuples.put(deepestTuple.getName(), deepestTuple);
                }                    
            }
            if (returnMemberInfo){
                for (String key : tupleMembers.keySet()) {  
                    MemberInterface member = tupleMembers.get(key);
                    Object unformattedData = key;
                    if(returnRawObject){
                        unformattedData = member;
                    }
                    String formattedData = member.getLabel();
                    PossibleFilterValue distinctVal = new PossibleFilterValue(java.sql.Types.OTHER,
                            unformattedData, formattedData, null);
                    returnList.add(distinctVal);
                }
            }else {
                for (String key : uniqueTuples.keySet()) {
                    TupleElementInterface tuple = uniqueTuples.get(key);
                    Object unformattedData = key;
                    if (returnRawObject) {
                        unformattedData = newEmbeddedTupleElement(tuple);
                    }
                    String formattedData = tuple.getLabel();
                    PossibleFilterValue distinctVal = new PossibleFilterValue(java.sql.Types.OTHER,
                            unformattedData, formattedData, null);
                    returnList.add(distinctVal);
                }
            }
            return returnList;
        } catch (OLAPException e) {
            Throwable t = ChainedException.getRootException(e);
            if (t==null){
                t = e;
            }
            _logger.error(e.getMessage(), t);
            throw new DataServicesException(IQDataServicesResourceBundle.getMessageFormatter(
            		"DataServices.ErrorRetrievingValues.Message.txt"), e);
        }
    }

    private TupleElement newEmbeddedTupleElement(TupleElementInterface tupleElementInterface) throws OLAPException {
        return OLAPConnectionInfoUtil.newEmbeddedTupleElement(tupleElementInterface);
    }
    
    /**
     * Reads column 1 as the unformatted value and column 2 as the formatted text, or column 1 for
     * both when there is only one column. The result set must be scrollable, because beforeFirst()
     * is called. Dates, times and timestamps are read with a GMT calendar so no local zone shift
     * is applied.
     */
    private List<PossibleFilterValue> populate(ResultSet rs, int valueExprType, int dataToReturn, Locale locale) throws DataServicesException{
        List<PossibleFilterValue> returnList = new ArrayList<>();
        PossibleFilterValue distinctVal;
        Calendar calendar;
        ResultSetMetaData rsMetaData;

        TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");

        try {
            rsMetaData = rs.getMetaData();
            int columnCount = rsMetaData.getColumnCount();
            if (columnCount < 1) {
                throw
                    new DataServicesException(IQDataServicesResourceBundle.getMessageFormatter("DataServices.ErrorGettingGPFVResults.txt"));
            }
            Object unformattedData;
            String formattedData;
            ExpressionInterface unformattedValueExpression;
            int unformattedDataColumnIndex = 1;
            int formattedDataColumnIndex  = (columnCount > 1)?2:1;
            formattedData = null;
            rs.beforeFirst();

            // Thread.interrupted() clears the interrupt flag and ends the loop, so an interrupted
            // thread gets the rows read so far and no exception.
            while (rs.next() && !Thread.interrupted()) {
                Thread.yield();
                int columnType = rsMetaData.getColumnType(1);
                unformattedValueExpression = null;
                calendar = Calendar.getInstance(gmtTimeZone, locale);
                if (columnType == java.sql.Types.DATE) {
                    unformattedData = rs.getDate(1, calendar);
                } else if (columnType == java.sql.Types.TIME) {
                    unformattedData = rs.getTime(1, calendar);
                } else if (columnType == java.sql.Types.TIMESTAMP) {
                    unformattedData = rs.getTimestamp(1, calendar);
                } else {
                    unformattedData = rs.getObject(1);
                }
                formattedData = rs.getString(formattedDataColumnIndex);  // formatted data is second column
                if (unformattedData != null) {

                    // A plain number read for a date (4), time (5) or timestamp (6) item is turned
                    // into the matching java.sql value. The default SAS format for that type does
                    // the conversion in GMT; if that format is not a SASDateTimeFormat, the Double
                    // is kept.
                    if(unformattedData instanceof Double) {
                        // check if we really should have gotten a date/time
                        // value instead (4 date, 5 time, 6 timestamp)
                        double sasDoubleValue = ((Double)unformattedData).doubleValue();
                        int dataItemExpressionType = valueExprType;
                        if(dataItemExpressionType == 4) {
                            String sasFormatText = StringExpressionUtil.getDefaultSASFormatText(4);
                            SASFormat formatter = StringExpressionUtil.getSASFormat(sasFormatText, locale);
                            if ((Object) formatter instanceof SASDateTimeFormat) {
                                SASDateTimeFormat dateFormatter = (SASDateTimeFormat) (Object) formatter;
                                dateFormatter.setFormatTimeZone(gmtTimeZone);
                                long dateMillisecondValue = dateFormatter.convertToJavaDate(sasDoubleValue);
                                unformattedData = new java.sql.Date(dateMillisecondValue);
                            }
                        }
                        else if(dataItemExpressionType == 5) {
                            String sasFormatText = StringExpressionUtil.getDefaultSASFormatText(5);
                            SASFormat formatter = StringExpressionUtil.getSASFormat(sasFormatText, locale);
                            if ((Object) formatter instanceof SASDateTimeFormat) {
                                SASDateTimeFormat timeFormatter = (SASDateTimeFormat) (Object) formatter;
                                timeFormatter.setFormatTimeZone(gmtTimeZone);
                                long dateMillisecondValue = timeFormatter.convertToJavaDate(sasDoubleValue);
                                unformattedData = new java.sql.Time(dateMillisecondValue);
                            }
                        }
                        else if(dataItemExpressionType == 6) {
                            String sasFormatText = StringExpressionUtil.getDefaultSASFormatText(6);
                            SASFormat formatter = StringExpressionUtil.getSASFormat(sasFormatText, locale);
                            if ((Object) formatter instanceof SASDateTimeFormat) {
                                SASDateTimeFormat datetimeFormatter = (SASDateTimeFormat) (Object) formatter;
                                datetimeFormatter.setFormatTimeZone(gmtTimeZone);
                                long dateMillisecondValue = datetimeFormatter.convertToJavaDate(sasDoubleValue);
                                unformattedData = new java.sql.Timestamp(dateMillisecondValue);
                            }
                        }
                    }
                    
                    // let's process the unformatted data...
                    if (unformattedData instanceof java.sql.Date) {
                        
                        DateValueExpression dve = new DateValueExpression((java.sql.Date) unformattedData);
                        // The value expression keeps the column's raw double next to the converted
                        // date.
                        dve.setExplicitDoubleValue(rs.getDouble(1));
                        unformattedValueExpression = (ExpressionInterface) dve;
                    } else if (unformattedData instanceof Timestamp) {
                        TimestampValueExpression tsve = new TimestampValueExpression((Timestamp) unformattedData);
                        tsve.setExplicitDoubleValue(rs.getDouble(1));
                        unformattedValueExpression = tsve;
                    } else if (unformattedData instanceof java.sql.Time) {
                        TimeValueExpression tve = new TimeValueExpression((java.sql.Time) unformattedData);
                        tve.setExplicitDoubleValue(rs.getDouble(1));
                        unformattedValueExpression = tve;
                    }
                    else if (unformattedData instanceof java.lang.Integer) {
                        ConstantExpression constantData = new ConstantExpression();
                        // Integers are stored through getDouble, so 7 becomes the text "7.0".
                        double d = rs.getDouble(1);
                        constantData.setValue(""+d);
                        constantData.setExpressionType(valueExprType);
                        unformattedValueExpression = constantData;
                    } else {
                        ConstantExpression constantData = new ConstantExpression();
                        constantData.setValue(unformattedData.toString());
                        constantData.setExpressionType(valueExprType);
                        unformattedValueExpression = constantData;
                    }
                } // end if value != null
                else {
                    ConstantExpression constantData = new ConstantExpression();
                    constantData.setExpressionType(valueExprType);
                    // character (3) and unquoted character (11) values are blank, others missing
                    if (valueExprType == 3 || valueExprType == 11) {
                        constantData.setValue(" ");
                    } else {
                        constantData.setValue(".");
                    }
                    unformattedValueExpression = constantData;
                }

                // try to get the MLSValue for this PossibleFilterValue
                MLSValueInterface mlsValue = null;
                // The MLS value is taken only when the result set unwraps to MLSResultSetInterface
                // and yields an MLSValueInterface; otherwise it stays null.
                if (rs.isWrapperFor(MLSResultSetInterface.class)) {
                    MLSResultSetInterface mlsRs = rs.unwrap(MLSResultSetInterface.class);
                    Object mlsObject = mlsRs.getObject(1, locale);
                    if (mlsObject instanceof MLSValueInterface) {
                         mlsValue = (MLSValueInterface)mlsObject;
                    }
                }
                // The column type of column 1 is recorded even when the value was turned into a
                // date, time or timestamp above.
                distinctVal = new PossibleFilterValue(columnType, unformattedValueExpression, formattedData, mlsValue);
                distinctVal = copyRequestedData(distinctVal, dataToReturn);
                returnList.add(distinctVal);

            }
            return returnList;
            
        } catch (SQLException e) {
            Throwable t = ChainedException.getRootException(e);
            if (t==null){
                t = e;
            }
            _logger.error(e.getMessage(), t);
            throw new DataServicesException(IQDataServicesResourceBundle.getMessageFormatter(
            		"DataServices.SQLExceptionGettingData.Message.txt"), e);
        }
    }

    /**
     * With formatting forced, the unformatted value is the formatted text. A value is character
     * (CHAR, 3) when quoted, when formatting is forced, or when unformatted data is not requested;
     * otherwise it is numeric (DOUBLE, 2). Entries with no formatted value are left out.
     * Duplicates are removed unless both forms were requested.
     */
    private List<PossibleFilterValue> getValuesFromStaticList(DataItem dataItem, boolean ignoreFormattingForced,
            int dataToReturn) throws DataServicesException {
        List<PossibleFilterValue> returnList = new ArrayList<>();
        
        LookupList lookup = (LookupList) dataItem.getLookupType();
        List<LookupValue> valueList = lookup.getValuesList();
        for (int index = 0; index < valueList.size(); index++) {
            LookupValue value = valueList.get(index);
            String formattedData = value.getFormattedValue();
            String unformattedData = null;
            if (isFormattingForced(dataItem, ignoreFormattingForced)){
                unformattedData = value.getFormattedValue();
            }else{
                unformattedData = value.getUnformattedValue();
            }
            boolean isQuoted = value.isQuoted() || isFormattingForced(dataItem, ignoreFormattingForced) || 
                           !isReturnUnformattedData(dataToReturn);

            if (formattedData != null) {
                int columnType;
                int expressionType;
                if (isQuoted) {
                    columnType = java.sql.Types.CHAR;
                    expressionType = 3; // character
                } else {
                    columnType = java.sql.Types.DOUBLE;
                    expressionType = 2; // numeric
                }
                ConstantExpression constantData = new ConstantExpression();
                // A null unformatted value leaves the constant without a value.
                if (unformattedData != null) {
                    constantData.setValue(unformattedData);
                }
                constantData.setExpressionType(expressionType);
                PossibleFilterValue distinctVal = new PossibleFilterValue(columnType, constantData, formattedData, null);
                distinctVal = copyRequestedData(distinctVal, dataToReturn);
                returnList.add(distinctVal);
            }
        }

        return makeValuesUnique(returnList, dataToReturn);
    }

    /**
     * Only a data item with a text expression counts; null, empty or whitespace-only text is
     * reported as empty.
     */
    private boolean hasEmptyStringInExpression(BusinessItem item) throws MetadataException {
        boolean hasEmptyString = false;
        if (item instanceof DataItem) {
            DataItem di = (DataItem) item;
            ExpressionInterface expr = di.getExpression();
            if (expr instanceof ResourceAwareStringExpression) {
                ResourceAwareStringExpression rase = (ResourceAwareStringExpression) expr;
                String expressionText = rase.getText();
                if (expressionText == null || expressionText.length() == 0 || expressionText.trim().length()==0) {
                    hasEmptyString = true;
                }
            }
        }
        return hasEmptyString;
    }

    /**
     * This method is here to help better show most code paths and flows related
     * to formatting during GPFV.
     * 
     * @param dataItem
     *            The <code>DataItem</code> that is to be checked.
     * @param ignoreFormattingForced
     *            <code>boolean</code> that indicates the users initial
     *            preference on whether formatting should be ignored or not.
     * @return Indicates if a <code>DataItem</code> should have its formatting
     *         ignored (<code>false</code>) or not (<code>true</code>).
     */
    private boolean isFormattingForced(DataItem dataItem, boolean ignoreFormattingForced) {
        return dataItem.isFormattingForced() && !ignoreFormattingForced;
    }


    /**
     * This method is here to help better show most code paths and flows related
     * to formatting during GPFV.
     * 
     * @param dataToReturn
     *            Indicates the type of data that should be processed for
     *            possible values from a <code>DataItem</code>. Formatted values
     *            are used for <code>FORMATTED</code> and
     *            <code>FORMATTED_UNFORMATTED</code>.
     * @return Indicates if the GPFV should use formatted values (
     *         <code>true</code> ) or not (
     *         <code>false</code>).
     */
    private boolean isReturnFormattedData(int dataToReturn) {
        boolean requested = false;
        if (dataToReturn == IQDataServices.FORMATTED || dataToReturn == IQDataServices.FORMATTED_UNFORMATTED) {
            requested = true;
        }
        return requested;
    }

    /**
     * This method is here to help better show most code paths and flows related
     * to formatting during GPFV.
     * 
     * @param dataToReturn
     *            Indicates the type of data that should be processed for
     *            possible values from a <code>DataItem</code>. Unformatted
     *            values are used for <code>UNFORMATTED</code> and
     *            <code>FORMATTED_UNFORMATTED</code>.
     * @return Indicates if the GPFV should use unformatted values (
     *         <code>true</code> ) or not (
     *         <code>false</code>).
     */
    private boolean isReturnUnformattedData(int dataToReturn) {
        boolean requested = false;
        if (dataToReturn == IQDataServices.UNFORMATTED || dataToReturn == IQDataServices.FORMATTED_UNFORMATTED) {
            requested = true;
        }
        return requested;
    }

    /**
     * This method removes any duplicates from the given values unless both
     * formatted and unformatted values are requested. It then returns a newly
     * created <code>List</code>, or the given one if nothing was removed.
     * 
     * @param valueList
     *            The <code>List</code> of <code>PossibleFilterValue</code>
     *            objects
     * @param dataToReturn
     *            Indicates whether the <code>DataItem</code> that is associated
     *            with the distinct or unique values is formatted or not.
     * @return The
     *         <code>List</code> of distinct/unique
     * <code>PossibleFilterValues</code>.
     * @throws DataServicesException
     *             when an error occurs in reading or writing from / to a
     *             <code>List</code> of values.
     */
    private List<PossibleFilterValue> makeValuesUnique(final List<PossibleFilterValue> valueList, int dataToReturn)
            throws DataServicesException {
        // Duplicates are judged by PossibleFilterValue's equals and hashCode; the first occurrence
        // keeps its position. With FORMATTED_UNFORMATTED the given list itself is returned,
        // duplicates included.
        List<PossibleFilterValue> returnList = null;
        if (dataToReturn != IQDataServices.FORMATTED_UNFORMATTED) {
            LinkedHashSet<PossibleFilterValue> uniqueValues = new LinkedHashSet<>(valueList);
            returnList = new ArrayList<>(uniqueValues);

        } else {
            returnList = valueList;
        }
        return returnList;
    }

    /**
     * Sets the connection to use for retrieving data.
     * 
     * @param qc
     *            The connection to use for retrieving data.
     */
    public void setConnection(QueryConnectionInterface qc) {

        // Passing null goes back to a new connector for each operation. A non-null connector must
        // be a QueryConnector for getQueryPolicy and getResultSet.
        _queryConnector = qc;
    }

    /**
     * Switches the item to detail usage when detail is supported and the item is not an aggregate
     * measure. A measure switches too when isMeasureAndDetailTypeSame returns false; when it
     * returns true, the aggregate usage is kept.
     */
    private void setCorrectUsage(DataItem dataItemReference) throws MetadataException {
        DataItemActionType usage = dataItemReference.getUsage();
        // usage is Aggregate for a measure
        boolean isAMeasure = usage == DataItemActionType.USAGE_AGGREGATE;
        // For Measure Filter items, the check below is done. If the
        // type of the measure and detail types are different, then
        // the filter item signature is different.
        boolean isMeasureTypeDifThanDetailType = false;
        if (isAMeasure) {
            isMeasureTypeDifThanDetailType = GenerationUtil.isMeasureAndDetailTypeSame(dataItemReference);
        }
        if (!isMeasureTypeDifThanDetailType
                && dataItemReference.isActionSupported(DataItemActionType.USAGE_DETAIL)) {
            dataItemReference.setUsage(DataItemActionType.USAGE_DETAIL);
        }
    }

    /**
     * Specifies a service provider. This service provider is an object that
     * implements the {@link IntelligentQueryMetadataServiceInterface}
     * interface.
     * 
     * @param iqService
     *            A service provider that implements the
     *            <code>IntelligentQueryMetadataServiceInterface</code> interface.
     */
    public void setService(IntelligentQueryMetadataServiceInterface iqService) {
        _iqService = iqService;
    }

    private void validateDDLFilter(String key, OLAPValues olapValues, String cubeName,
            OLAPConnectionResource olapConnection, DataSelection dataSelection) throws GenerationException, ExecutionException {
        // The filter state is applied once per cache key and cube, and only for a selection that
        // is DLL-filtered.
        if (!olapConnection.isFilterApplied(key, cubeName) &&
                OLAPValues.isDLLFiltered(dataSelection)) {
            olapConnection.applyFilterStateOnCube(dataSelection, key, olapValues);
        }
    }

    /**
     * This method takes the given <code>BusinessItem</code> parameter and
     * attempts to determine whether expressions associated with the
     * <code>BusinessItem</code> are correct. When an error occurs, this method
     * throws a <code>DataServicesException</code>.
     * 
     * @param item
     *            a <code>BusinessItem</code> with properties that are to be
     *            thoroughly tested
     * @throws DataServicesException
     */
    public void verify(BusinessItem item) throws DataServicesException {
        // Only DataItem and FilterItem can be verified, and the item's model must have a session.
        if (item == null) {
            throw new DataServicesException(IQDataServicesResourceBundle
                    .getMessageFormatter("DataServices.InvalidItem.Message.txt"));
        } else if (!(item instanceof DataItem) && !(item instanceof FilterItem)) {
            throw new DataServicesException(IQDataServicesResourceBundle
                    .getMessageFormatter("DataServices.InvalidItem.Message.txt"));
        }

        BusinessModel businessModel = item.getBusinessModel();
        SessionContextInterface session = businessModel.getSession();
        if (session == null) {
            throw new DataServicesException(IQDataServicesResourceBundle
                    .getMessageFormatter("DataServices.CannotGetSession.Message.txt"));
        }

        try {
            // A blank text expression is refused before any query reaches the server.
            if (hasEmptyStringInExpression(item)){
                // reject an empty expression before running the query on the server.
                throw new DataServicesException(IQDataServicesResourceBundle
                        .getMessageFormatter("DataServices.InvalidEmptyExpression.Message.txt"));
            }
        } catch (MetadataException e){
            throw new DataServicesException(e);
        }

        StructureOfData structure = businessModel.getStructure();
        // The level in place before the first of any overlapping calls is saved here and put back
        // in finally by the last of them, so the logger returns to its former level whether
        // verification passes or throws.
        org.apache.logging.log4j.Level loggerSilence;
        synchronized (_loggerSilenceLock) {
            if (_loggerSilenceCount++ == 0) {
                _loggerSavedLevel = _logger.getLevel();
            }
            loggerSilence = _loggerSavedLevel;
        }
        try {
            // Configurator.setLevel changes the configuration of the named logger, so output from
            // every thread using this logger is off until the finally block runs. Failures found
            // below still reach the caller as DataServicesException; only their log lines are
            // suppressed.
            Configurator.setLevel(_logger.getName(), org.apache.logging.log4j.Level.OFF); 
            // The model's structure decides the OLAP or relational path.
            if (structure.isOLAP()) {
                _verifyOLAPItem(businessModel, item);
            } else {
                _verifyRelationalItem(businessModel, item);
            }
        } finally {
            synchronized (_loggerSilenceLock) {
                if (--_loggerSilenceCount == 0) {
                    Configurator.setLevel(_logger.getName(), loggerSilence); 
                }
            }
        }
    }

    /**
     * Verifies that a specified expression can be correctly used by the
     * specified <code>BusinessModel</code>.
     * 
     * @param businessModel
     *            The <code>BusinessModel</code> to use to verify the specified
     *            expression.
     * @param expression
     *            The expression to verify.
     * @throws DataServicesException
     *             if the expression cannot be verified.
     */
    public void verify(BusinessModel businessModel, ExpressionInterface expression) throws DataServicesException {
        // The expression is wrapped in a new data item on a temporary selection, which is disposed
        // afterwards, and checked by verify(BusinessItem).
        DataSelection selection = DataSelectionFactory.newDataSelection(businessModel);
        try {
            RequiredDataSources rds = selection.newRequiredDataSources();
            rds.setDataSources(Collections.emptyList());
            selection.addBusinessRule(rds);
            RootDataItem item = selection.newDataItem();
            selection.addBusinessItem(item);
            item.setExpression(expression);
            verify(item);
        } catch (MetadataException e) {
            ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
                    new Object[] { IQDataServicesResourceBundle.getStringResource("DataServices.ErrorVerifyingQuery.Message.txt")});
            _logger.error(msF, e);
            throw new DataServicesException(msF, e);
        } finally {
            selection.dispose();
        }
    }

    /**
     * Verifies that a relationship can be established between the specified
     * {@link Join} and its associated tables.
     * 
     * @param join
     *            the <code>Join</code> to be verified
     * @throws MetadataException
     *             if an error occurs in the underlying table and column
     *             metadata
     * @throws DataServicesException
     *             if an error prevents the verification of a query using a
     *             query connector
     * @throws DataRetrievalException
     *             if data retrieval fails
     */
    @SASScope
    public void verify(Join join) throws MetadataException, DataServicesException, DataRetrievalException {
        // Selects the first column of each side, with a 0 = 1 filter and at most one row, so the
        // server checks the join without returning data. Both tables must have at least one
        // column. An invalid selection is rethrown as unable to verify "Join"; a MetadataException
        // passes through unwrapped.
        BusinessModel businessModel = join.getBusinessModel();
        DataSelection ds = DataSelectionFactory.newDataSelection(businessModel);
        SessionContextInterface session = businessModel.getSession();
        Map<String, com.ralnoro.iquery.execution2.ResultSetInterface> resultMap = null;
        QueryConnectionInterface myQueryConnector = null;
        try{
            RequiredDataSources rds = ds.newRequiredDataSources();
            rds.setDataSources(Collections.emptyList());
            ds.addBusinessRule(rds);

            RootDataItem diLeft = ds.newDataItem();
            ExpressionInterface expr = (ExpressionInterface) join.getLeftDataSource().getColumns().get(0);
            diLeft.setExpression(expr);
            ds.addResultItem(diLeft, Role.COLUMN);
            ds.addBusinessItem(diLeft);

            RootDataItem diRight = ds.newDataItem();
            expr = (ExpressionInterface) join.getRightDataSource().getColumns().get(0);
            diRight.setExpression(expr);
            ds.addResultItem(diRight, Role.COLUMN);
            ds.addBusinessItem(diRight);
            // add an always-false 0 = 1 filter so that the query returns no rows
            ExpressionInterface right = new ConstantExpression();
            ((ConstantExpression)right).setValue("1");
            ((ConstantExpression)right).setExpressionType(2);

            ExpressionInterface left = new ConstantExpression();
            ((ConstantExpression)left).setValue("0");
            ((ConstantExpression)left).setExpressionType(2);

            ExpressionInterface expression = new SimpleConditionalExpression_Comparison();
            
            SimpleConditionalExpression_Comparison condExpr = (SimpleConditionalExpression_Comparison) expression;

            condExpr.setLeftExpression(left);
            condExpr.setComparisonOperator(ComparisonOperator.COMPARE_EQ);
            condExpr.setRightExpression(right);

            FilterItem myFilter = ds.newFilterItem();
            myFilter.setExpression(condExpr);
            myFilter.setLabel("BIQZeroEqOne");
            List<FilterItem> filters = ds.getFilters();
            filters.add(myFilter);
            ds.addBusinessItem(myFilter);
            ds.setFilters(filters);

            Governing governing = ds.newGoverning();

            governing.setOutputObservations(1);
            if(governing instanceof GoverningImpl){
                ((GoverningImpl)governing).setInputObservations(0); // turn off
            }
            ds.addBusinessRule(governing);
            List<Reason> reasons = ds.getReasonsNotValid();
            if (!reasons.isEmpty()) {
                String queryID = ds.getID();
                MessageFormatter message = formatReasonsBasedMessage(
                        "DataServices.InvalidDataSelection.Message.fmt.txt", queryID,  reasons);
                DataServicesException e = new DataServicesException(message, reasons);
                throw e;
            }

            myQueryConnector = getQueryConnector(session, 0);
            List<BusinessQuery> selections = Collections.<BusinessQuery> singletonList(ds);
            resultMap = myQueryConnector.retrieveQueryResultMap(selections);
        } catch (IntelligentQueryException iqe) {
            MessageFormatter message = IQDataServicesResourceBundle.getMessageFormatter(
            		"DataServices.UnableToVerify.Message.fmt.txt", "Join");
            _logger.info(message, iqe);
            throw new DataServicesException(message, iqe);
        }catch (DataServicesException de) {
            MessageFormatter message = IQDataServicesResourceBundle.getMessageFormatter(
            		"DataServices.UnableToVerify.Message.fmt.txt", "Join");
            _logger.info(message, de);
            throw new DataServicesException(message, de);
        } finally {
            closeMyQueryConnection(session, resultMap, myQueryConnector);
            ds.dispose();
        }
    }

    /**
     * Returns a connector to use for data retrieval.
     * @param session The session context to use to create a query connector.
     * @param connectionLifetime Indicates how the connection lifetime should be maintained.  0 indicates that the connection should 
     * be acquired and released as this request executes.  1 indicates that queries run under this connection are allowed to reuse 
     * the live connection to the server.
     * @return The query connector to use for data retrieval.
     */
    private QueryConnectionInterface getQueryConnector(SessionContextInterface session, int connectionLifetime) {
        // A connector set on this object always wins, and connectionLifetime is then ignored. New
        // connectors get retrieval policy 0.
        QueryConnectionInterface qc = null;
        if (_queryConnector == null) {
            qc = newQueryConnector(session, connectionLifetime, 0);
        } else {
            qc = _queryConnector;
        }
        return qc;
    }

    /**
     * Creates a query connector with conditions similar to the default
     * conditions used by the query connector retrieved from the session.
     * 
     * @param session
     *            The session to associate with the query connector, if any. This may be
     *            <code>null</code>.
     * @param connectionLifetime
     *            The connection lifetime for the returned query connector, or -1
     *            to keep the default. Please refer to the
     *            getConnectionLifetime/setConnectionLifetime
     *            methods on the {@link ConnectionConfiguration} class for further
     *            guidance on this value.
     * @param retrievalPolicy
     *            The retrieval policy that indicates how the connector should retrieve
     *            data, or -1 to keep the default.
     * @return A query connector.
     */
    public static QueryConnectorInterface newQueryConnector(SessionContextInterface session,
            int connectionLifetime, int retrievalPolicy) {
        // -1 for either argument keeps the connector's default. A connector made with a session is
        // registered with it and should be released through closeQueryConnector, which unregisters
        // it.
        QueryConnector newQueryConnector;
        newQueryConnector = new QueryConnector();
        RetrievalPolicy policy = newQueryConnector.getRetrievalPolicy();
        if (retrievalPolicy != -1) {
            policy.setPolicyValue(retrievalPolicy);
        }
        if (connectionLifetime != -1) {
            policy.getConnectionConfiguration().setConnectionLifetime(connectionLifetime);
        }
        if (session != null) {
            try {
                SessionQueryConnectorsManager.registerQueryConnector(newQueryConnector, session);
            } catch (DataRetrievalException e) {
                // the connector could not be registered with the session; it is still returned
                _logger.warn(e);
            }
        }
        return newQueryConnector;
    }

    /**
     * Closes the specified query connector and clean up any state that is
     * associated with it, the session context, or any result or results
     * computed by it.
     * 
     * <p><em>Technical hints: It calls {@linkplain QueryConnectorInterface#closeResources closeResources}
     *  to close all the connections currently maintained by the connector,
     *  and {@linkplain #closeResultSet(QueryConnectionInterface, com.ralnoro.iquery.execution2.ResultSetInterface) closeResultSet}
     *  on the results if provided.  It also unregisters the connector 
     *  via {@link SessionQueryConnectorsManager#unRegisterQueryConnector unRegisterQueryConnector}</em>.
     * 
     * @param queryConnector
     *            the query connection as a {@link QueryConnectorInterface} to be
     *            closed and released
     * @param sessionContext
     *            the <code>SessionContextInterface</code> that was used to open
     *            a connection to the OLAP server
     * @param resultOrResults
     *            the result or results to be closed,
     *            so it can be either a <code>Map</code>, a 
     *            <code>Collection</code> or  a {@link com.ralnoro.iquery.execution2.ResultSetInterface}
     * @throws ExecutionException if one of the results can not be closed due 
     * 		to a problem closing related resources
     * @throws DataRetrievalException if closing the query connector fails
     */
    public static void closeQueryConnector(QueryConnectorInterface queryConnector,
            SessionContextInterface sessionContext, 
            Object resultOrResults) throws ExecutionException, DataRetrievalException  {
        // Runs in this order: connector resources (only when a session is given), then the
        // results, then unregistering. Results may be a Map (its values), a Collection or a single
        // result; other objects are ignored. An ExecutionException from one result stops the
        // remaining closes and the unregistering.
        if (queryConnector != null) { // do best effort
            if (sessionContext != null) {
                // close all resources held by the connector
                queryConnector.closeResources(sessionContext, 15);
            }
        }
        if (resultOrResults != null) {
            // Go through the map and close the results
            if (resultOrResults instanceof Map) {
                for(Object obj : ((Map)resultOrResults).values()) {
                    if (obj instanceof com.ralnoro.iquery.execution2.ResultSetInterface) {
                        closeResultSet(queryConnector,(com.ralnoro.iquery.execution2.ResultSetInterface) obj);
                    }
                }
            } else if (resultOrResults instanceof Collection) {
                for(Object obj : ((Collection)resultOrResults)) {
                    if (obj instanceof com.ralnoro.iquery.execution2.ResultSetInterface) {
                        closeResultSet(queryConnector, (com.ralnoro.iquery.execution2.ResultSetInterface) obj);
                    }
                }
            } else if (resultOrResults instanceof com.ralnoro.iquery.execution2.ResultSetInterface) {
                closeResultSet(queryConnector,  (com.ralnoro.iquery.execution2.ResultSetInterface) resultOrResults);
            }
        }
        if (queryConnector instanceof QueryConnector){
        	// unregister the registered connection
            SessionQueryConnectorsManager.unRegisterQueryConnector((QueryConnector)queryConnector, sessionContext);
        }
    }

    /**
     * Closes the given {@linkplain com.ralnoro.iquery.execution2.ResultSetInterface result set}.
     * <p> On OLAP, it simply calls {@link OLAPDataSet#close close} on the resultSet
     * and {@linkplain QueryConnectorInterface#closeResult close result} on the connection.
     * @param queryConnector The query connection that was used to create the result set.
     * @param resultSet the {@link com.ralnoro.iquery.execution2.ResultSetInterface result set} to close.  Note this can be <tt>null</tt> and the method
     * will do nothing with it.
     * @throws ExecutionException if one of the results can not be closed due 
     *		to a problem closing related resources.  If the resultSet is null, the method
     *      does nothing and ExecutionException is not thrown.
     */
    public static void closeResultSet(QueryConnectionInterface queryConnector, 
    		 @Nullable com.ralnoro.iquery.execution2.ResultSetInterface resultSet) throws ExecutionException {
    	// The OLAP data set is closed first and its failure only logged. The result is then
    	// closed, and the connector is told only when it is a QueryConnectorInterface. A null
    	// result does nothing.
    	if (resultSet != null) {
            Object rs = resultSet.getResultSet();
                if (rs instanceof OLAPDataSet) {
                    OLAPDataSet olapDS = (OLAPDataSet) rs;
                    try {
                        olapDS.close();
                    } catch (com.ralnoro.storage.olap.OLAPException e) {
                        _logger.warn("Closing Olap DataSet encountered a problem.", e);
                    }
                }
            resultSet.close();
            try {
                if (queryConnector instanceof QueryConnectorInterface){
                	QueryConnectorInterface qc = (QueryConnectorInterface)queryConnector;
                	qc.closeResult(resultSet);
                }
            } catch (DataRetrievalException e) {
                _logger.warn("Query connector closing result set encountered a problem.", e);
            }
        }
    }

    /**
     * For every result set in the given <code>resultSets</code>, it calls 
     * {@link #closeResultSet(QueryConnectionInterface, com.ralnoro.iquery.execution2.ResultSetInterface) 
     * closeResultSet} on each result of the collection.
     * 
     * @param queryConnector The query connection that was used to create the result set.
     * @param resultSets the result sets as a {@link Map} to be closed.
     * @throws ExecutionException if one of the results can not be closed due 
     *		to a problem closing related resources.
     */
    public static void closeResultSets(QueryConnectorInterface queryConnector, Map<?, ?> resultSets) 
    		throws ExecutionException {
        // Values that are not result sets are skipped; the first ExecutionException stops the
        // loop.
        for(Object resultSet : resultSets.values()) {
            if (resultSet instanceof com.ralnoro.iquery.execution2.ResultSetInterface) {
                closeResultSet(queryConnector,  (com.ralnoro.iquery.execution2.ResultSetInterface) resultSet);
            }
        }
    }
}
