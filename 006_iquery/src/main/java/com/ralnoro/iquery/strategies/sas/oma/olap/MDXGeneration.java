/*
 * Turns an OLAP data selection into one MDX query string and wraps it in an MDX execution
 * instruction. generateInstructions resolves the cube, software server and logical server, opens a
 * metadata interface, checks read permission on the enclosing information map and the model's
 * validity, then joins buildWITHClause, buildSELECTClause, buildFROMClause and buildWHEREClause in
 * that order. The WITH pass fills instance state that the later clauses read: resultItemMap,
 * filterDataItemMap, hiddenResults, the per-axis total and current-member lists, the slicer lists
 * and many axis flags. None of this state is reset between calls. Core expressions come from
 * static helpers, and filters and steps become MDX through step objects handed to StepManager.
 */
package com.ralnoro.iquery.strategies.sas.oma.olap;

import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.IQDataServices;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.ConnectionResources;
import com.ralnoro.iquery.execution.ConnectionUtil;
import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface;
import com.ralnoro.iquery.execution.instructions.MDXInstruction;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl2;
import com.ralnoro.iquery.metadata.business.step.CompoundStep;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.BaseFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeFirstLastPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNParallelPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeRangeFilter;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.olap.BaseFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression_Between;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterFirstLastPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNParallelPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeRangeFilterExpression;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.Member;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.physical.olap.AllLevel;
import com.ralnoro.iquery.strategies.sas.oma.olap.expr.FractionTotalExpression;
import com.ralnoro.iquery.strategies.sas.oma.olap.expr.TimeMeasureExpression;
import com.ralnoro.iquery.strategies.sas.oma.olap.step.DataBasedFilter;
import com.ralnoro.iquery.strategies.sas.oma.olap.step.MemberFilter;
import com.ralnoro.iquery.strategies.sas.oma.olap.step.StepManager;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.iquery.util.Preconditions;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.iquery.util.impl.OLAPServerUtilities;
import com.ralnoro.iquery.util.impl.OLAPUtilities;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the MDX query text from a data selection and wraps it in an
 * execution instruction.
 *
 * Obsolete generator code.
 *
 * Holds per-run state that the elimination methods fill in and applyHiddenInWith reads, so one
 * instance serves one query, and eliminateHiddenRoles must run before applyHiddenInWith or no
 * hidden WITH entries are produced.
 *
 * Builds the MDX SELECT clause for an OLAP business query: named SETs for the column and row axes,
 * optional totaling and sort SETs, then SELECT ... ON COLUMNS, ON ROWS and ON PAGES.
 *
 * This class represents an MDX code generator class.
 *
 * Builds MDX for OLAP data items. It resolves the physical object behind a data item, then wraps
 * it in steps for any filters of the data selection that target that item.
 *
 * Builds MDX text fragments for the data items, filters and steps of a business query against an
 * OLAP cube.
 */
@Deprecated
public class MDXGeneration extends AbstractCodeGenerator
{
    /**
     * Set by generateInstructions before any clause is built; every build method and helper reads
     * it, so a build method called first fails on the null model and its exception is wrapped as a
     * GenerationException.
     */
    private DataSelection model;   // data selection model on which analysis is performed.

    /**
     * Measure of the last TimeExpressionMeasure handled in buildWITHClause; when the next time
     * expression uses a measure with the same label, ignoring case, checkCalculatedInMeasure is
     * passed as false to TimeMeasureExpression.generateMDX.
     */
    private DataItem rtmMeasure=null;

    /**
     * Assigned from model.getBusinessModel() in buildWITHClause; checkHierSecurity falls back to
     * model.getBaseModel() while this is still null, which happens when eliminateBackgroundRoles
     * runs before that assignment.
     */
    private BusinessModel bmModel;

    /**
     * Passed to TimeMeasureExpression.generateMDX, which may append text here; after each MEMBER
     * definition the buffer is written into the WITH clause and emptied, so its text follows the
     * item that produced it.
     */
    StringBuffer cummulate = new StringBuffer();

    /**
     * Copied from StepManager by applyQuerySteps; when true, the column and row sort sections add
     * a final ORDER set built by buildFinalSort.
     */
    private boolean isMultiSortWithQueryFilter = false;

    /**
     * Maps each DataItem to the MDX name the WITH clause gave it, such as [Measures].[&1Sales] or
     * [&1Region]; the SELECT, WHERE and sort code look names up here, so an item missing from it
     * fails at toString().
     */
    protected java.util.Map resultItemMap;

    /**
     * Maps an orphaned filter's data item to the hierarchy-qualified AGGREGATE member written by
     * addFiltersWithoutResultItems; buildWHEREClause puts that member on the slicer.
     */
    private java.util.Map filterDataItemMap; // The filter item map

    /**
     * Collects the text of SET [MultipleMeasures]; each measure adds "[Measures].[&nLabel], " and
     * the trailing ", " is closed with "}' " only when more than one measure was seen.
     */
    private StringBuffer multipleMeasures ;

    /**
     * Set at the end of buildWITHClause when more than one measure was added; buildSELECTClause
     * then places {[MultipleMeasures]} on an axis instead of each measure's name.
     */
    private boolean isMultipleMeasures=false;

    /**
     * The BusinessQueryTotal of the last totaled item in buildWITHClause; buildSELECTClause uses
     * it to emit totaling sets and clears it in the cross-join cases.
     */
    private BusinessQueryTotal totalQuery=null;

    /**
     * Copy of totalQuery kept by buildSELECTClause before the column code clears it, so the row
     * code, or column fraction totals, can still produce total sets.
     */
    private BusinessQueryTotal totalQueryHold = null;

    /**
     * Labels of grand-total members per axis, added in buildWITHClause for GRANDTOTAL items and
     * passed to generateTotalingMDX.
     */
    List grandTotalDimensionRowList=new ArrayList();

    List grandTotalDimensionColumnList=new ArrayList();

    /**
     * The non-measure DataItems behind the grand totals of each axis, in the same order they were
     * seen.
     */
    List  grandNameDimensionRowList=new ArrayList();

    List grandNameDimensionColumnList=new ArrayList();

    /**
     * columnTotalList, columnTotalNameList, columnTotalLabelList, columnTotalSelectList,
     * columnGrandALLMemberNameList and columnMDXGrandALLMembersList gain one entry each for every
     * totaled column item, so index i refers to the same item in all six; the row lists follow the
     * same rule except that measures are left out.
     */
    List columnTotalList=new ArrayList();

    List columnTotalLabelList=new ArrayList();

    List rowTotalLabelList = new ArrayList();

    List columnTotalNameList=new ArrayList();

    List rowTotalNameList=new ArrayList();

    /**
     * Holds the MEMBER text from BusinessQueryTotal.generateWITHMDXMember for each totaled column
     * item.
     */
    List columnTotalSelectList=new ArrayList();

    List rowTotalSelectList=new ArrayList();

    List rowTotalSetList = new ArrayList();

    List columnTotalSetList = new ArrayList();

    List columnTotalCombineList=new ArrayList();

    List rowTotalCombineList=new ArrayList();

    /**
     * Hierarchy names of totaled column items that produced a total label; used by
     * generateTotalingMDX.
     */
    List columnTotalCurrentMemberList=new ArrayList();

    List rowTotalCurrentMemberList=new ArrayList();

    /**
     * For each non-measure column item, its hierarchy name when its expression contains a dot,
     * otherwise the expression text itself.
     */
    List columnCurrentMemberList=new ArrayList();

    List rowCurrentMemberList=new ArrayList();

    /**
     * Text of SET [&&SORTEDCOL&] and any merged or final sort sets; appended to the SELECT clause
     * after the row sets.
     */
    StringBuffer sortedCol=new StringBuffer();

    StringBuffer sortedRow=new StringBuffer();

    /**
     * Column and row total types read at the start of buildWITHClause, before the fraction logic
     * may change the model, so later tests see the requested totals.
     */
    String anyTotalInColumn;

    String anyTotalInRow;

    /**
     * Names of the grand ALL members from BusinessQueryTotal, one per totaled column item.
     */
    List columnGrandALLMemberNameList = new ArrayList();

    /**
     * Orphaned filter data items whose member filter was sent to the slicer; buildWHEREClause
     * skips their AGGREGATE member name.
     */
    List appliedOnSlicerWhereList = new ArrayList();

    /**
     * Label to owning-dimension unique name for hierarchy items without steps whose hierarchy is
     * not the first of its dimension; such items stay in the result list and, when hidden, are
     * written to the WHERE clause.
     */
    Map specialHierachyForSlicer = new LinkedHashMap();

    Map specialHierachyForSlicerDefaults = new LinkedHashMap();

    /**
     * First hidden measure found by eliminateHiddenRoles; used as the slicer measure when no
     * visible measure was counted.
     */
    DataItem firstMeasureHidden = null;

    List columnMDXGrandALLMembersList = new ArrayList();

    List rowGrandALLMemberNameList = new ArrayList();

    List rowMDXGrandALLMembersList = new ArrayList();

    /**
     * MDX names of every measure in result order, passed to generateTotalingMDX for both axes.
     */
    List measuresTotalingList = new ArrayList();

    /**
     * Set when eliminateBackgroundRoles removed at least one item; leads to slicerWhereOnProperty
     * in buildWITHClause and is cleared by buildWHEREClause.
     */
    boolean moreThanOneBackground = false;

    /**
     * Member property lists of column hierarchy items, parallel by index to
     * columnRelativeProperty; buildPropeties joins the two.
     */
    List columnProperty = new ArrayList();

    List hiddenResultsReset = new ArrayList(); // hidden results

    /**
     * Hidden measures taken out of the result items by eliminateHiddenRoles; read by
     * applyHiddenInWith and isHiddenItem.
     */
    List	hiddenResults		= new ArrayList<DataItem>();

    List rowProperty = new ArrayList();

    List rowRelativeProperty = new ArrayList();

    List columnRelativeProperty = new ArrayList();

    List rowTotalList = new ArrayList();

    /**
     * Fraction-of-total items collected by buildCoreExpressionWithMetaI; its last entry names the
     * placeholder replacement, and the whole list feeds FractionTotalExpression.
     */
    List			        totalPercentTemp	  = new ArrayList<DataItem>();

    /**
     * Slicer member expressions from addFiltersWithoutResultItems for member filters that are not
     * aggregated.
     */
    List sliceWhereList = new ArrayList();

    StringBuffer slicerWhereStringBuffer = new StringBuffer();

    /**
     * Turned on when a filter goes to the slicer; buildWITHClause may turn it off again, and
     * buildWHEREClause checks it.
     */
    boolean slicerWhereOn = false;

    /**
     * Set when slicer filters coexist with eliminated background items; selects the
     * brace-stripping WHERE branch.
     */
    boolean slicerWhereOnProperty = false;

    boolean slicerWhereOnWithOtherFilter = false;

    /**
     * Result items whose last step picks exactly one member, and, in the map, that member
     * expression without outer braces; buildWHEREClause writes these instead of an aggregate.
     */
    List sliceStepWhereList = new ArrayList();

    Map sliceStepWhereMap = new LinkedHashMap();

    boolean slicerStepWhereOn = false;

    /**
     * True when there are fewer than three row items, exactly one counted measure, and the last
     * measure is on rows; changes grand-total labeling and listing for rows.
     */
    private boolean oneMeasureTotaledRow = false;

    /**
     * True when every row item is a measure and the last measure is on rows; buildSELECTClause
     * then uses the measure buffer itself as the row set.
     */
    private boolean onlyMeasuresOnRow = false;

    /**
     * manyRows becomes true on the third row item and manyColumns on the second column item.
     */
    private boolean manyRows = false;

    private boolean manyColumns = false;

    /**
     * Starts true and turns false at the first non-measure column item; total sets are built for
     * columns only while it is false.
     */
    boolean onlyMeasuresOnColumn = true;

    /**
     * Role of the last measure seen in the counting pass of buildWITHClause.
     */
    private Role roleInMeasure = null;

    /**
     * Metadata interface opened on the query's OLAP session; null when there is no session, in
     * which case checkHierSecurity returns false.
     */
    private MetadataInterface metaI = null;

    /**
     * Set when a row or column item with a TimeExpressionMeasure expression is a hierarchy,
     * dimension or level; passed to generateTotalingMDX.
     */
    boolean calculatedRowIs = false;

    boolean calculatedColumnIs = false;

    boolean multipleMeasureProcess = true;

    /**
     * These four flags record totals that buildWITHClause turned on only for fraction-of-total
     * denominators; buildSELECTClause reads them and then sets the model's totals back.
     */
    boolean isFractionalTotalExpressionTurnOnTotalingRow = false;

    boolean isFractionalTotalExpressionTurnOnTotalingColumn = false;

    boolean isFractionalTotalExpressionTurnOnTotalingRowSub = false;

    boolean isFractionalTotalExpressionTurnOnTotalingColumnSub = false;

    /**
     * Counts of non-measure row and column items from the WITH counting pass;
     * eliminateInvalidFractionTotals reads them to drop fractions whose denominator axis is empty.
     */
    int numberOfRows = 0;

    int numberOfColumns = 0;

    /**
     * Initialized true; applyQuerySteps skips the query-level steps when it is false.
     */
    boolean applyBQSteps = true;

    /**
     * Count of output-role non-measure items on each axis so far in the main pass, so an item's
     * value is its position among them.
     */
    int memberCtRow = 0;

    int memberCtColumn = 0;

    /**
     * numberOfMeasures counts only measures whose axis has a total or that are not on an axis;
     * numberOfMeasuresCount counts every measure.
     */
    int numberOfMeasures = 0;

    int numberOfMeasuresCount = 0;

    /**
     * Platform line separator used between the formatted WITH entries and axes.
     */
    String newline = System.getProperty("line.separator");

    // Five spaces used as indent in the formatted MDX.
	String newtab = "     ";
	
    private static final Logger _logger = LogManager
            .getLogger(MDXGeneration.class);
    /**
     * The session logger receives the missing-read-permission warning when it is enabled.
     */
    private static final Logger _sessionLogger = LogManager
            .getLogger("com.ralnoro.services.session.SessionService");

    /**
     * Builds the MDX query for the data selection, after checking that the
     * user may read the information map and that the query is valid.
     *
     * @exception GenerationException
     */
    @Override
    public ExecutionInstructionInterface generateInstructions(
            DataSelection dataSelection, String uniqueID)
            throws GenerationException
    {
        // Stored first because every helper reads the field rather than a parameter.
        model = dataSelection;
        Locale computationalLocale = LocaleUtilities
                .getDefaultComputationalLocale(dataSelection);
        // The policy goes to getOLAPConnectionResource, with its connection lifetime set before
        // use.
        RetrievalPolicy userSessionPolicy = new RetrievalPolicy();
        userSessionPolicy.getConnectionConfiguration().setConnectionLifetime(
                1);

        // get DataSourceCube
        DataSourceCube dataCube;
        // The cube, software server and logical server are found in turn, each from the one
        // before; any failure logs the objects found so far and throws a GenerationException with
        // the same message resource.
        try
        {
            dataCube = OLAPUtilities.findDataSourceCube(dataSelection);
        }
        catch (MetadataException e)
        {
            String message = IQDataServicesResourceBundle
                    .getStringResource("OLAPStrategyExecutionExceptionGetServer.txt");
            ConnectionUtil.LoggerErrorWithObjects(_logger, e, dataSelection);
            throw new GenerationException(e, message);
        }

        // get Software Server
        SoftwareServer softwareServer;
        try
        {
            softwareServer = OLAPUtilities.findSoftwareServer(dataCube);
        }
        catch (MetadataException e)
        {
            String message = IQDataServicesResourceBundle
                    .getStringResource("OLAPStrategyExecutionExceptionGetServer.txt");
            ConnectionUtil.LoggerErrorWithObjects(_logger, e, dataSelection,
                    dataCube);
            throw new GenerationException(e, message);
        }

        // get LogicalServerInterface
        LogicalServerInterface logicalServer;
        try
        {
            logicalServer = OLAPUtilities
                    .findLogicalServerInterface(softwareServer);
        }
        catch (MetadataException e)
        {
            String message = IQDataServicesResourceBundle
                    .getStringResource("OLAPStrategyExecutionExceptionGetServer.txt");
            ConnectionUtil.LoggerErrorWithObjects(_logger, e, dataSelection,
                    dataCube, softwareServer);
            throw new GenerationException(e, message);
        }

        // The connection resource may hold no session; getISession then returns null and
        // generation continues with no metadata interface.
        OLAPConnectionResource olapConnection = OLAPConnectionInfoUtil
                .getOLAPConnectionResource(dataSelection, logicalServer,
                        userSessionPolicy, computationalLocale);
        
        // Kept in a field so checkHierSecurity, getHierarchyExpression and the core-expression
        // builders can query the server.
        metaI = getISession(olapConnection);
        
        // Walk up to the information map; the user needs unconditional read permission on it.
        BusinessModel businessModel = model.getParentBusinessModel();
		// Walks up the parent chain until an InformationMapImpl2 is found or the chain ends; a
		// chain without one ends with no permission check.
		boolean keepGoing = true;
		do {
			if (businessModel instanceof InformationMapImpl2) {
				keepGoing = false;
				InformationMapImpl2 _map = (InformationMapImpl2) businessModel;
				SessionContextInterface sessionI = model.getSession();
				try {
					UserContextInterface userI = sessionI.getUserContext();
					List permConds = new ArrayList();
					// Access is granted only when the permission call returns true and adds no
					// conditions; any condition in permConds counts as a denial.
					boolean canAccess = _map.getOmrPermissionForUser( sessionI, userI, permConds );
					if ( canAccess && permConds.size() > 0 )
						canAccess = false;
					if ( ! canAccess ) {
						String userName = userI.getName();
						BriefInformationMap _mBr = _map.getBriefMap();
						String mapName = _mBr.getName();
						Object[] logMsgArgs;
						// If the path cannot be read, an empty string replaces it so the warning
						// can still be formatted.
						try { logMsgArgs = new Object[] { userName, mapName, _mBr.getPathUrl().getAbsolutePath() }; }
						catch ( Exception ex ) { logMsgArgs = new Object[] { userName, mapName, "" }; }
						MessageFormatter mft = IQDataServicesResourceBundle.getMessageFormatter("InformationMapImpl2.ErrorMissingReadFlag.fmt.txt", logMsgArgs);
						// The inner else pairs with the session-logger test, so the warning goes
						// to the session logger when it is enabled, otherwise to this class's
						// logger, and only when this logger has WARN enabled; the exception is
						// thrown either way.
						if ( _logger.isEnabled( Level.WARN ) )
							if ( _sessionLogger.isEnabled( Level.WARN ) )
								_sessionLogger.warn( mft );	
							else _logger.warn( mft );
						throw new GenerationException( mft );
					}
				}
				catch ( com.ralnoro.iquery.metadata.MetadataException e ) { _logger.error( e ); throw new GenerationException( e ); }
				catch ( java.rmi.RemoteException e ) {	_logger.error( e ); throw new GenerationException( e );	}
			}
			else {
				// A null parent ends the loop; otherwise the next parent is tested.
				if ( businessModel == null ) keepGoing = false;
				else businessModel = businessModel.getParentBusinessModel();
			}
		} while ( keepGoing );

        // An invalid model stops generation; reasons are logged in the viewer locale and also
        // carried by the exception.
        if (!model.isValid())
        {
            // Obtain the reasons this model is not valid.
            List reasons = model.getReasonsNotValid();

            // Log the cause of why the report is not valid.
            if (_logger.isEnabled(Level.ERROR))
            {
                Locale viewerLocale = LocaleUtilities
                        .getDefaultViewerLocale(dataSelection);

                Iterator reasonsIterator = reasons.iterator();
                while (reasonsIterator.hasNext())
                {
                    _logger.error(((Reason) reasonsIterator.next())
                            .getReasonString(viewerLocale));
                }
            }

            // Create a message indicating the report is not valid.
            String baseMessage = "The business query "
                    + "is not valid for the following reasons:";

            // Formats the base message followed by the list of reasons.
            MessageFormatter reasonListFormatter = Reason
                    .getMessageFormatter(baseMessage, reasons, true);

            GenerationException e = new GenerationException(
                    reasonListFormatter, reasons);
            throw e;
        }

        // The order matters: SELECT reads resultItemMap and total lists from WITH, WHERE reads
        // slicer lists and filterDataItemMap, and SELECT restores model totals that WITH changed.
        StringBuffer MDXQuery = new StringBuffer();
        // build the WITH clause
        MDXQuery.append(buildWITHClause());
        // build the SELECT clause
        MDXQuery.append(buildSELECTClause());
        // build the FROM clause
        MDXQuery.append(buildFROMClause());
        // build the WHERE clause
        MDXQuery.append(buildWHEREClause());

        String inputMDX = MDXQuery.toString();

        // Line breaks for readability: a newline after " ON ROWS" and a newline plus indent after
        // " ON COLUMNS"; for example "SELECT {[&&COL&]} ON COLUMNS , {[&&ROW&]} ON ROWS FROM [C]"
        // is split after each axis.
        inputMDX = inputMDX.trim().replaceAll(" ON ROWS",
                " ON ROWS" + newline).replaceAll(" ON COLUMNS",
                " ON COLUMNS" + newline + newtab);
        // The same breaks for the lower-case forms, which may appear in text produced by steps or
        // sorts.
        inputMDX = inputMDX.replaceAll("on columns",
                "on columns" + newline + newtab).replaceAll(" on rows",
                " on rows" + newline);

        // The formatted text replaces the buffer because the instruction takes the whole query.
        MDXQuery = new StringBuffer();
        MDXQuery.append(inputMDX);

        // Execution interface instance
        ExecutionInstructionInterface executionInstruction =
            createExecutionInstructionInterface(
                dataSelection, MDXQuery, logicalServer);

        // The instruction's string form is logged only when INFO is enabled.
        if(_logger.isInfoEnabled()) {
          _logger.info("MDX: " + executionInstruction);
        }

        return executionInstruction;
    }

	// Opens an OLAP metadata interface on the connection's session, or returns null when there is none.
	private static MetadataInterface getISession( OLAPConnectionResource olapConn ) 
		throws GenerationException 
	{
		// Returns null when the connection or its session is missing; a failure opening the
		// interface becomes a GenerationException.
		MetadataInterface _metaI = null;
		if ( olapConn != null ) {
			ISession iSession = olapConn.getSession();
			if ( iSession != null ) {
				try {
					_metaI = ConnectionResources.newOLAPMetadataInterface( iSession );
				}
				catch ( OLAPException e ) {
					throw new GenerationException( e );
				}
			}
		}
		return _metaI;
	}

    /**
      * Creates the MDX InstructionInterface.
      * This is protected so that it can an overridden if necessary.
      * @param dataSelection  DataSelection.
      * @param MDXQuery StringBuffer the query to get the data.
      * @param server Logical server used to retrieve the data.
      * @return ExecutionInstructionInterface.
      */
    protected ExecutionInstructionInterface createExecutionInstructionInterface(
            DataSelection dataSelection, StringBuffer MDXQuery,
            LogicalServerInterface server)
    {
        
        // The last constructor argument is passed as null.
        MDXInstruction mdxInstruction =
            new MDXInstruction(
                server, dataSelection, MDXQuery.toString(), null);

        return mdxInstruction;
    }
   
    /**
     * Obtain the DataSelection associated with this code generator.
     * @return DataSelection.
     */
    protected DataSelection getModel()
    {
        return model;
    }

  /**
   * Build the WITH clause of the SAS OLAP query
   * buildWITHClause
   * 
   * @return A string representation of the WITH clause
   */
  protected String buildWITHClause()
      throws GenerationException {

    // Any exception in the pass is logged and rethrown as a GenerationException, so callers see
    // one exception type.
    try {
      StringBuffer WITHClause = new StringBuffer();
      // Heads ("MEMBER name AS '") and tails (filtered, sorted expression plus format) of
      // fraction-of-total members; both lists go to FractionTotalExpression after the main pass.
      List totalPercentASList = new ArrayList();
      List totalPercentAS2List = new ArrayList();


      WITHClause.append(" WITH ");

      // Both maps are recreated here, so SELECT and WHERE see only this pass's names.
      resultItemMap = new LinkedHashMap();
      filterDataItemMap = new LinkedHashMap();

      List<DataItem> resultItems = null;
      List modelResultItems = null;
      Iterator it = null;

      // Hidden measures are moved into hiddenResults first; eliminateBackgroundRoles then relies
      // on specialHierachyForSlicer, which eliminateHiddenRoles fills.
      resultItems = model.getResultItems();
      resultItems = eliminateHiddenRoles(resultItems);
      resultItems = eliminateBackgroundRoles(resultItems);

      bmModel = model.getBusinessModel();
      // All business items of the model, used later to find measures that only query steps
      // reference.
      modelResultItems = bmModel.getResources(BusinessItem.class);

      Iterator<BusinessItem> modelResultItemsIt = modelResultItems.iterator();
      // Two iterators over the same list: iterator2 drives the counting pass and iterator the
      // emitting pass, unless eliminateInvalidFractionTotals returns a list to use instead.
      Iterator iterator = resultItems.iterator();
      Iterator iterator2 = resultItems.iterator();


      // add result item filter code
      String mdxPartsFilterExpr = "";
      // Measures used by filters but missing from the result items are defined first, so later
      // expressions can refer to them.
      mdxPartsFilterExpr = addPartsFiltersWithoutResultItems(resultItems);

      if (mdxPartsFilterExpr.length() != 0) {
        WITHClause.append(mdxPartsFilterExpr);
      }

      // add result item step code
      String mdxPartsStepExpr = "";
      // Measures used by data-based or rank steps of result items but not present in them are
      // defined next.
      mdxPartsStepExpr = addPartsStepsWithoutResultItems(resultItems);
      if (mdxPartsStepExpr.length() != 0) {
        WITHClause.append(mdxPartsStepExpr);
      }


      // A new buffer per call, so a second call does not inherit earlier measures.
      multipleMeasures = new StringBuffer();
      boolean _multipleCheck = false;
      int measureCt = 0;

      // typeOfTotal is replaced per item in the main pass; the two snapshots keep the requested
      // totals.
      String typeOfTotal = BusinessQuery.TOTAL_NONE;
      anyTotalInColumn = model.getTotalType(Role.COLUMN);
      anyTotalInRow = model.getTotalType(Role.ROW);

      DataItem resultItem;
      StructureOfDataItem resultItemStructure = null;
      int mCtR = 0;
      int mCtC = 0;
      boolean onlyMeasuresTotaledRow = true;

      DataItem fractionDemAtTop = null;

      // Prefix counter shared by all labels; see prefixMap below.
      int counter = 1;
      StringBuffer label = null;
      int numberOfPass = 0;

      int hiddenItems = 0;
      DataItem _resultItem = null;
      Iterator<DataItem> iteratorhotFix = resultItems.iterator();
      while (iteratorhotFix.hasNext()) {
        _resultItem = iteratorhotFix.next();

        Role _role = model.getResultItemRole(_resultItem);
        if ((_role != null) && (_role == Role.HIDDEN)) {
          hiddenItems++;
        }
      }

      // Counting pass: fills the axis counts and flags and may raise the model's totals for
      // fraction-of-total items, all before any item is emitted.
      while (iterator2.hasNext()) {
        _resultItem = (DataItem) iterator2.next();
        Role _role = model.getResultItemRole(_resultItem);

        StructureOfDataItem struct = _resultItem.getStructure();
        ExpressionInterface ex = _resultItem.getExpression();

        if (struct == StructureOfDataItem.STRUCTURE_MEASURE) {
          numberOfMeasuresCount++;
        } else {
          // fractionDemAtTop becomes the first non-measure item in list order; subtotal fractions
          // use it to decide whether totals must be raised.
          if (numberOfPass == 0) {
            fractionDemAtTop = _resultItem;
            numberOfPass++;
          } else {
            numberOfPass++;
          }
        }

        // Each measure overwrites roleInMeasure, so the last measure's role wins.
        if (struct == StructureOfDataItem.STRUCTURE_MEASURE) {
          roleInMeasure = _role;
        }

        if (_role == Role.COLUMN) {
          if (struct != StructureOfDataItem.STRUCTURE_MEASURE) {
            numberOfColumns++;
          }

          // Only time expressions on hierarchy, dimension or level items set the calculated flag;
          // once true it stays true.
          if (calculatedColumnIs != true) {
            if (ex instanceof TimeExpressionMeasure) {
              if ((struct == StructureOfDataItem.STRUCTURE_HIERARCHY)
                  || ((struct == StructureOfDataItem.STRUCTURE_DIMENSION) || (struct == StructureOfDataItem.STRUCTURE_LEVEL))) {
                calculatedColumnIs = true;
              }
            }
          }
        } else if (_role == Role.ROW) {
          if (struct != StructureOfDataItem.STRUCTURE_MEASURE) {
            numberOfRows++;
          }
          if (calculatedRowIs != true) {
            if (ex instanceof TimeExpressionMeasure) {
              if ((struct == StructureOfDataItem.STRUCTURE_HIERARCHY)
                  || ((struct == StructureOfDataItem.STRUCTURE_DIMENSION) || (struct == StructureOfDataItem.STRUCTURE_LEVEL))) {
                calculatedRowIs = true;
              }
            }
          }
        }

        // A column measure counts only when column totals are not NONE, a row measure only when
        // row totals are not NONE, and a measure on any other role always counts; for example a
        // row measure with row totals NONE is not counted.
        if (((anyTotalInColumn.equalsIgnoreCase(BusinessQuery.TOTAL_NONE) == false) && (anyTotalInColumn != null) || (_role != Role.COLUMN))
            && ((((anyTotalInRow.equalsIgnoreCase(BusinessQuery.TOTAL_NONE) == false) && (anyTotalInRow != null)) || (_role != Role.ROW)))) {
          if (struct == StructureOfDataItem.STRUCTURE_MEASURE) {
            numberOfMeasures++;
          }
        }

        // mCtC counts every column item; manyColumns turns true on the second.
        if (_role == Role.COLUMN) {
          mCtC++;
          if (mCtC > 1) {
            manyColumns = true;
          }
        } else if (_role == Role.ROW) {
          if (struct != StructureOfDataItem.STRUCTURE_MEASURE) {
            onlyMeasuresTotaledRow = false;
          }
          // manyRows is tested before mCtR is incremented, so rows A, B, C give mCtR 0, 1 and 2 at
          // the test and only C sets it.
          if (mCtR > 1) {
            manyRows = true;
          }
          mCtR++;
        }
        if (struct != StructureOfDataItem.STRUCTURE_MEASURE && _role == Role.COLUMN) {
          onlyMeasuresOnColumn = false;
        }

        // A fraction whose denominator sits on an axis without totals needs them, so the model
        // total is raised to ALLTOTAL and a flag records the change for buildSELECTClause to undo.
        if (ex instanceof FractionOfTotalExpression) {
          FractionOfTotalExpression fe = (FractionOfTotalExpression) ex;
          DataItem dFe = fe.getDenominator();
          Role rFe = model.getResultItemRole(dFe);
          if (rFe != null) {
            // Denominator on rows or columns with NONE: turn on that axis's total; with SUBTOTAL,
            // only when the denominator is fractionDemAtTop.
            if (rFe == Role.ROW && anyTotalInRow.equalsIgnoreCase(BusinessQuery.TOTAL_NONE)) {
              isFractionalTotalExpressionTurnOnTotalingRow = true;
              model.setTotalType(BusinessQuery.ALLTOTAL, Role.ROW);
            } else if (rFe == Role.COLUMN && anyTotalInColumn.equalsIgnoreCase(BusinessQuery.TOTAL_NONE)) {
              isFractionalTotalExpressionTurnOnTotalingColumn = true;
              model.setTotalType(BusinessQuery.ALLTOTAL, Role.COLUMN);
            } else if (rFe == Role.ROW && anyTotalInRow.equalsIgnoreCase(BusinessQuery.SUBTOTAL)) {
              if (dFe.equals(fractionDemAtTop)) {
                isFractionalTotalExpressionTurnOnTotalingRowSub = true;
                model.setTotalType(BusinessQuery.ALLTOTAL, Role.ROW);
              }
            } else if (rFe == Role.COLUMN && anyTotalInColumn.equalsIgnoreCase(BusinessQuery.SUBTOTAL)) {
              if (dFe.equals(fractionDemAtTop)) {
                isFractionalTotalExpressionTurnOnTotalingColumnSub = true;
                model.setTotalType(BusinessQuery.ALLTOTAL, Role.COLUMN);
              }
            } else if (rFe == Role.BACKGROUND
                && (anyTotalInColumn.equalsIgnoreCase(BusinessQuery.TOTAL_NONE)
                || anyTotalInRow.equalsIgnoreCase(BusinessQuery.TOTAL_NONE))) {
              // A background denominator prefers the row axis, and the column axis is raised only
              // when row totals were already on.
              if (anyTotalInRow.equalsIgnoreCase(BusinessQuery.TOTAL_NONE)) {
                isFractionalTotalExpressionTurnOnTotalingRow = true;
                model.setTotalType(BusinessQuery.ALLTOTAL, Role.ROW);
              } else if (anyTotalInColumn.equalsIgnoreCase(BusinessQuery.TOTAL_NONE)) {
                isFractionalTotalExpressionTurnOnTotalingColumn = true;
                model.setTotalType(BusinessQuery.ALLTOTAL, Role.COLUMN);
              }
            }
          } else if (rFe == null) {
            // With no role for the denominator, each axis with NONE or empty totals is raised, and
            // SUBTOTAL axes are raised and marked with the Sub flag.
            String tFe1 = model.getTotalType(Role.ROW);
            String tFe2 = model.getTotalType(Role.COLUMN);

            if ((tFe1.equalsIgnoreCase(BusinessQuery.TOTAL_NONE)) || (tFe1 == null) || (tFe1.length() == 0)) {
              model.setTotalType(BusinessQuery.ALLTOTAL, Role.ROW);
              isFractionalTotalExpressionTurnOnTotalingRow = true;
            }
            if ((tFe2.equalsIgnoreCase(BusinessQuery.TOTAL_NONE)) || (tFe2 == null) || (tFe2.length() == 0)) {
              model.setTotalType(BusinessQuery.ALLTOTAL, Role.COLUMN);
              isFractionalTotalExpressionTurnOnTotalingColumn = true;
            }
            if (tFe1.equalsIgnoreCase(BusinessQuery.SUBTOTAL)) {
              isFractionalTotalExpressionTurnOnTotalingRowSub = true;
              model.setTotalType(BusinessQuery.ALLTOTAL, Role.ROW);
            }
            if (tFe2.equalsIgnoreCase(BusinessQuery.SUBTOTAL)) {
              isFractionalTotalExpressionTurnOnTotalingColumnSub = true;
              model.setTotalType(BusinessQuery.ALLTOTAL, Role.COLUMN);
            }
          }
        }

      }

      // hidden
      if (hiddenResults.size() > 0) {
        // Hidden entries are written here because applyHiddenInWith needs numberOfMeasuresCount
        // from the counting pass above.
        WITHClause.append(applyHiddenInWith());
      }

     

      List res = eliminateInvalidFractionTotals(resultItems);
      if (res != null) {
        iterator = res.iterator();
      }
      
      // Example: one row dimension, one counted measure on rows, so mCtR is 2 and
      // oneMeasureTotaledRow is true.
      if (mCtR < 3) {
        if ((numberOfMeasures == 1) && (roleInMeasure == Role.ROW)) {
          oneMeasureTotaledRow = true;
        }
      }
      if (onlyMeasuresTotaledRow && roleInMeasure == Role.ROW) {
        onlyMeasuresOnRow = true;
      }

      // Measures defined in the model but absent from the result items get a MEMBER definition
      // when a row or column query step refers to them; check keeps each to one definition.
      List check = new ArrayList();

      it = resultItems.iterator();
      while (modelResultItemsIt.hasNext()) {
        Object o = modelResultItemsIt.next();
        if (o instanceof DataItem) {
          DataItem dat = (DataItem) o;
          boolean foundIt = false;
          while (it.hasNext()) {
            Object ot = it.next();
            if (ot instanceof DataItem) {
              DataItem dat2 = (DataItem) ot;
              // Presence is judged by label, ignoring case, not by identity.
              if (dat.getLabel().equalsIgnoreCase(dat2.getLabel())) {
                foundIt = true;
                break;
              }
            }
          }
          it = resultItems.iterator();
          if (!foundIt) {
            ExpressionInterface e = dat.getExpression();
            StructureOfDataItem rSt = dat.getStructure();
            // Only computed measures qualify (string, constant, fraction, time or resource-aware
            // expressions); physical measures need no definition.
            if (e instanceof StringExpression || e instanceof ConstantExpression || e instanceof FractionOfTotalExpression || e instanceof TimeExpressionMeasure || e instanceof ResourceAwareStringExpression) {
              if ((rSt == StructureOfDataItem.STRUCTURE_MEASURE) && (!(check.contains(dat)))) {

                String checkLabel = dat.getLabel();
                boolean isInSteps = false;
                List checkStepsR = model.getSteps(Role.ROW);
                Iterator checkSIR = checkStepsR.iterator();
                while (checkSIR.hasNext()) {
                  // Every step returned for the row and column roles must be a BaseFilter; any
                  // other step type fails the cast and aborts the pass.
                  BaseFilter step = (BaseFilter) checkSIR.next();

                  List<DataItem> dataItemsInStepR = step.getResources(DataItem.class, BusinessModel.SEARCH_THRU_ALL);

                  for (DataItem di : dataItemsInStepR) {
                    if ((di.getLabel().equalsIgnoreCase(checkLabel))) {
                      isInSteps = true;
                      break;

                    }
                  }

                }
                if (!isInSteps) {
                  List checkStepsC = model.getSteps(Role.COLUMN);
                  Iterator checkSIC = checkStepsC.iterator();
                  while (checkSIC.hasNext()) {
                    BaseFilter step = (BaseFilter) checkSIC.next();

                    List<DataItem> dataItemsInStepC = step.getResources(DataItem.class, BusinessModel.SEARCH_THRU_ALL);

                    for (DataItem di : dataItemsInStepC) {
                      if ((di.getLabel().equalsIgnoreCase(checkLabel))) {
                        isInSteps = true;
                        break;

                      }
                    }

                  }
                }

                // Hidden measures are skipped here because applyHiddenInWith defines them.
                if (isInSteps && !isHiddenItem(dat)) {
                  WITHClause.append(newline);
                  // The name uses prefix 1 and the label with quotes doubled, for example O'Brien
                  // Sales becomes [Measures].[&1O''Brien Sales].
                  WITHClause.append("MEMBER [Measures].[&");
                  WITHClause.append(1);
                  String _newCheckLabel = replaceQuoteWithDoubleQuote(checkLabel);
                  WITHClause.append(_newCheckLabel);
                  WITHClause.append("] ");
                  check.add(dat);
                  WITHClause.append(" AS");
                  WITHClause.append(newline + newtab);
                  WITHClause.append("'");
                  String M = buildCoreExpressionWithMetaI(dat, metaI, totalPercentTemp);
                  WITHClause.append(M);
                  WITHClause.append(" '");

                }
              }
            }
            it = resultItems.iterator();

          }
        }
      }
      // Emitting pass: each item gets an MDX name, a definition and, where totals apply, entries
      // in the total lists.
      boolean _checkForTotal = false;
      Map prefixMap = new LinkedHashMap();

      while (iterator.hasNext()) {
        _checkForTotal = false;
        resultItem = (DataItem) iterator.next();

        ExpressionInterface eeF = resultItem.getExpression();
        String checkLabel = resultItem.getLabel();
        // Labels are compared in lower case; a repeat increments the shared counter, and a new
        // label takes the counter's current value, so labels A, a, B get prefixes 1, 2, 2.
        boolean foundLabel = prefixMap.containsKey(checkLabel.toLowerCase());
        if (foundLabel) {
          String countera = (String) prefixMap.get(checkLabel.toLowerCase());
          prefixMap.remove(checkLabel.toLowerCase());
          counter = Integer.parseInt(countera);
          counter++;
        }
        String realPrefix = Integer.toString(counter);
        prefixMap.put(checkLabel.toLowerCase(), realPrefix);
        label = new StringBuffer();

        Role _role = model.getResultItemRole(resultItem);
        resultItemStructure = resultItem.getStructure();

        // Hierarchy items with member properties record the property list and a dimension,
        // hierarchy or level name for their axis, used by DIMENSION PROPERTIES.
        if (resultItemStructure == StructureOfDataItem.STRUCTURE_HIERARCHY) {

          List rPropList = resultItem.getMemberProperties();
          ExpressionInterface dE = resultItem.getExpression();
          Hierarchy dH = null;
          com.ralnoro.iquery.metadata.physical.Level dL = null;

          String memberLabel = null;
          if (rPropList.size() > 0) {
            
            if (dE instanceof Hierarchy) {

              dH = (Hierarchy) dE;
              memberLabel = dH.getDimensionName();

            } else if (dE instanceof com.ralnoro.iquery.metadata.physical.Level) {
              dL = (com.ralnoro.iquery.metadata.physical.Level) dE;
              memberLabel = dL.getDimensionName();
            } else if (dE instanceof ResourceAwareStringExpression) {

              ResourceAwareStringExpression resourceExp = (ResourceAwareStringExpression) dE;
              Map bMapA = new LinkedHashMap();
              List resources = resourceExp.getResources(BusinessModelResource.class, BusinessModel.SEARCH_THRU_ALL);
              BusinessModelResource bMA = null;
              // For a resource-aware expression the last resource in the list sets memberLabel; a
              // resource of another type falls back to the item's label.
              for (int i = 0; i < resources.size(); i++) {
                bMA = (BusinessModelResource) resources.get(i);
                if (bMA instanceof Dimension) {
                  Dimension physDimension = (Dimension) bMA;
                  memberLabel = BusinessQueryOLAPUtil.getPhysDimensionName(physDimension);
                } else if (bMA instanceof Hierarchy) {

                  Hierarchy physHierarchy = (Hierarchy) bMA;
                  memberLabel = BusinessQueryOLAPUtil.getPhysHierarchyName(physHierarchy);

                } else if (bMA instanceof com.ralnoro.iquery.metadata.physical.Level) {
                  com.ralnoro.iquery.metadata.physical.Level physLevel = (com.ralnoro.iquery.metadata.physical.Level) bMA;
                  memberLabel = BusinessQueryOLAPUtil.getPhysLevelName(physLevel);
                } else {
                  memberLabel = resultItem.getLabel();
                }
              }

            } else {
              memberLabel = resultItem.getLabel();
            }

            if (_role == Role.COLUMN) {

              columnProperty.add(rPropList);
              columnRelativeProperty.add(memberLabel);
            }

            else if (_role == Role.ROW) {
              rowProperty.add(rPropList);
              rowRelativeProperty.add(memberLabel);
            }
          }
        }

        if (resultItemStructure == StructureOfDataItem.STRUCTURE_MEASURE) {

          // Fraction measures get their whole MEMBER head later, and background measures get the
          // keyword at the generic output step, so "MEMBER " is written once either way.
          if ((eeF instanceof FractionOfTotalExpression) || (_role == Role.BACKGROUND)) {
          } else {
            WITHClause.append(newline);
            WITHClause.append("MEMBER ");
          }

          label.append("[Measures].[");

          // The first measure opens SET [MultipleMeasures] AS '{ and later measures are appended
          // to the same list.
          if (_multipleCheck == false) {
            _multipleCheck = true;
            multipleMeasures.append(newline);
            multipleMeasures.append("SET [MultipleMeasures] AS");
            multipleMeasures.append(newline + newtab);
            multipleMeasures.append("'{");

          }

          // Uses the quote-doubled label, for example "[Measures].[&1Sales], ".
          multipleMeasures.append("[Measures].[");
          multipleMeasures.append("&");
          multipleMeasures.append(realPrefix);
          String _newCheckLabel = replaceQuoteWithDoubleQuote(checkLabel);
          String multipleMeasureName = _newCheckLabel;
          multipleMeasures.append(multipleMeasureName);
          multipleMeasures.append("], ");

          measureCt++;

          // Measures on rows or columns are candidates for totals.
          if (_role == Role.COLUMN) {
            _checkForTotal = true;
          } else if (_role == Role.ROW) {
            _checkForTotal = true;
          }
        } else if (Role.isOutputResultRole(model, _role) == false) {

          // A non-output-role dimension item becomes a calculated member on its own hierarchy,
          // named hierarchyName.[&nLabel], later defined as an AGGREGATE or moved to the slicer.
          String hierarchyName = BusinessQueryOLAPUtil.getHierarchyName(model, resultItem);

          label.append(hierarchyName);
          label.append(".");
          label.append("[&");
          label.append(realPrefix);

        } else {

          // Output-role non-measure items become named sets such as [&1Region]; their axis counter
          // gives the item's position for subtotal labeling.
          WITHClause.append(newline);
          WITHClause.append("SET ");

          label.append("[&");
          label.append(realPrefix);
          _checkForTotal = true;
          if (_role == Role.COLUMN) {
            memberCtColumn++;
          } else if (_role == Role.ROW) {
            memberCtRow++;
          }
        }

        // Measure names carry the prefix inside the Measures brackets, for example
        // [Measures].[&1Sales].
        if (resultItemStructure == StructureOfDataItem.STRUCTURE_MEASURE) {
          label.append("&");
          label.append(realPrefix);
        }

        label.append(checkLabel);
        label.append("]");

        boolean applyResultMapUsingDataItemLabelSet = true;
        String totalLabel = null;
        // A fraction-triggered total makes every item a total candidate, and the next test removes
        // the roles that cannot carry one.
        if (isFractionalTotalExpressionTurnOnTotalingRow) {
          _checkForTotal = true;
        }
        if (isFractionalTotalExpressionTurnOnTotalingColumn) {
          _checkForTotal = true;
        }

        // Hidden, background, page, unassigned and inactive roles never get totals.
        if (_role == Role.HIDDEN || _role == Role.BACKGROUND
            || (_role == Role.PAGE)
            || (_role == null)
            || (Role.isInactiveRole(model, _role))) {
          _checkForTotal = false;
        }

        // Every measure name is listed, whether or not it is totaled.
        if (resultItemStructure == StructureOfDataItem.STRUCTURE_MEASURE) {
          measuresTotalingList.add(label.toString());

        }

        String totalLabeling = null;
        // Total labels use "&S" for subtotals and "&T" for totals, followed by the model's label
        // for the role and type.
        if (_checkForTotal) {
          typeOfTotal = model.getTotalType(_role);

          if ((typeOfTotal.equalsIgnoreCase(BusinessQuery.TOTAL_NONE) == false) && (typeOfTotal != null) && (typeOfTotal.length() != 0)) {
            String labelString = label.toString();

            String totalPrefix = "&T";
            String subtotalPrefix = "&S";
            String defaultTotalLabel;
            String defaultTotalGrandLabel;
            if (typeOfTotal.equals(BusinessQuery.SUBTOTAL) == true) {
              defaultTotalLabel = subtotalPrefix + model.getTotalLabel(_role, typeOfTotal);
              defaultTotalGrandLabel = defaultTotalLabel;
            } else {
              defaultTotalLabel = totalPrefix + model.getTotalLabel(_role, typeOfTotal);
              defaultTotalGrandLabel = defaultTotalLabel;
            }

            // With ALLTOTAL, the second and later sets on an axis get subtotal labels and "&T" as
            // grand label; for rows Region then Product, Region keeps &T plus its label and
            // Product gets &S plus the subtotal label.
            if (typeOfTotal.equals(BusinessQuery.ALLTOTAL)) {

              if (_role == Role.ROW && memberCtRow > 1) {
                defaultTotalLabel = subtotalPrefix + model.getTotalLabel(_role, BusinessQuery.SUBTOTAL);
                defaultTotalGrandLabel = "&T";
              } else if (_role == Role.COLUMN && memberCtColumn > 1) {
                defaultTotalLabel = subtotalPrefix + model.getTotalLabel(_role, BusinessQuery.SUBTOTAL);
                defaultTotalGrandLabel = "&T";
              }
            } else if (_role == Role.COLUMN) {

              // GRANDTOTAL on the second or later column set uses the bare "&S" and "&T"; rows do
              // the same unless oneMeasureTotaledRow holds.
              if (typeOfTotal.equals(BusinessQuery.GRANDTOTAL)) {
                if (memberCtColumn > 1) {
                  defaultTotalLabel = "&S";
                  defaultTotalGrandLabel = "&T";
                }
              }

            } else {// row

              if (typeOfTotal.equals(BusinessQuery.GRANDTOTAL)) {
                if (memberCtRow > 1 && !oneMeasureTotaledRow) {
                  defaultTotalLabel = "&S";
                  defaultTotalGrandLabel = "&T";
                }

              }
            }
            String grandALLMemberName = "";
            String MDXGrandALLMembers = "";
            String MDXTotalMember = "";

            // One BusinessQueryTotal per totaled item; totalQuery keeps only the last for SELECT.
            totalQuery = new BusinessQueryTotal(resultItem, typeOfTotal, defaultTotalLabel, labelString);
            totalQuery.setGrandTotalLabelForAllTotals(defaultTotalGrandLabel);
            totalLabeling = totalQuery.getTotalMember();
            grandALLMemberName = totalQuery.getTotalGrandForALLTotalMember();
            MDXGrandALLMembers = totalQuery.generateWITHGrandALLMDXMember();
            MDXTotalMember = totalQuery.generateWITHMDXMember();

            int memberCt = 0;

            if (_role == Role.COLUMN) {
              memberCt = memberCtColumn;
              
              // A SUBTOTAL on the first non-measure column set produces no total entry.
              if (typeOfTotal.equals(BusinessQuery.SUBTOTAL) && memberCtColumn == 1) {
                if (resultItemStructure != StructureOfDataItem.STRUCTURE_MEASURE) {
                  totalLabeling = null;
                }
              }

              if (totalLabeling != null) {
                columnTotalList.add(totalLabeling);
                columnTotalNameList.add(labelString);
                columnTotalLabelList.add(resultItem.getLabel());
                columnTotalSelectList.add(MDXTotalMember);
                columnGrandALLMemberNameList.add(grandALLMemberName);
                columnMDXGrandALLMembersList.add(MDXGrandALLMembers);
              }

            } else if (_role == Role.ROW) {
              memberCt = memberCtRow;
              
              if (typeOfTotal.equals(BusinessQuery.SUBTOTAL) && memberCtRow == 1) {

                if (resultItemStructure != StructureOfDataItem.STRUCTURE_MEASURE) {
                  totalLabeling = null;
                }
              }

              // Row lists take only non-measure items.
              if ((totalLabeling != null) && (resultItemStructure != StructureOfDataItem.STRUCTURE_MEASURE)) {
                rowTotalList.add(totalLabeling);
                rowTotalNameList.add(labelString);
                rowTotalLabelList.add(resultItem.getLabel());
                rowTotalSelectList.add(MDXTotalMember);
                rowGrandALLMemberNameList.add(grandALLMemberName);
                rowMDXGrandALLMembersList.add(MDXGrandALLMembers);

              }

            }

            if (typeOfTotal.equals(BusinessQuery.ALLTOTAL) || ((typeOfTotal.equals(BusinessQuery.SUBTOTAL)) && (memberCt > 1))) {

              totalLabel = totalLabeling;
              if (totalLabel != null) {
                applyResultMapUsingDataItemLabelSet = false;
              }

            } else if (typeOfTotal.equals(BusinessQuery.GRANDTOTAL)) {

              totalLabel = totalLabeling;
              if (_role == Role.ROW) {
                // With exactly two row items and a single totaled row measure, row grand totals
                // are not listed; otherwise the total label and the non-measure item are added to
                // the row grand lists.
                if (mCtR == 2 && oneMeasureTotaledRow) {
                  if (totalLabel != null) {
                    applyResultMapUsingDataItemLabelSet = false;

                  }
                } else {

                  if (totalLabel != null) {
                    grandTotalDimensionRowList.add(totalLabel);

                  }
                  if (resultItemStructure != StructureOfDataItem.STRUCTURE_MEASURE) {
                    grandNameDimensionRowList.add(resultItem);

                  }
                }
              } else if (_role == Role.COLUMN) {

                if (totalLabel != null) {
                  grandTotalDimensionColumnList.add(totalLabel);
                }

                if (resultItemStructure != StructureOfDataItem.STRUCTURE_MEASURE) {
                  grandNameDimensionColumnList.add(resultItem);
                }

              }

            }
          }
        }

        // The name is stored before the expression is built, so items skipped by a later continue
        // still have an entry.
        resultItemMap.put(resultItem, label.toString());

        String MDXExpression = null;

        // Time measures are built by TimeMeasureExpression, which may append follow-on text to
        // cummulate.
        if (eeF instanceof TimeExpressionMeasure) {
          TimeExpressionMeasure tcmExpress = (TimeExpressionMeasure) eeF;
          DataItem rtmMeasureT = tcmExpress.getMeasure();

          boolean checkCalculatedInMeasure = true;
          // Consecutive time expressions over the same measure, by label, pass false so calculated
          // measures are not rechecked.
          if ((rtmMeasure != null) && (rtmMeasureT.getLabel().equalsIgnoreCase(rtmMeasure.getLabel()))) {
            checkCalculatedInMeasure = false;
          }
          rtmMeasure = rtmMeasureT;
          MDXExpression = TimeMeasureExpression.generateMDX(model, tcmExpress, resultItem, cummulate, checkCalculatedInMeasure, realPrefix, metaI);
        } else {
          MDXExpression = buildCoreExpressionWithMetaI(resultItem, metaI, totalPercentTemp);
        }
      
        // replace the first fraction placeholder with the last fraction measure
        if (MDXExpression.startsWith("( ##Fraction##Total") && totalPercentTemp.size() > 0 && eeF instanceof ResourceAwareStringExpression) {

          // The first "##Fraction##Total" in a resource-aware expression is replaced by
          // [Measures].[&1 plus the string form of the last collected fraction item, and the item
          // is then handled as a measure.
          int ctta = totalPercentTemp.size() - 1;

          StringBuffer frL = new StringBuffer();
          frL.append("[Measures].[");
          frL.append("&1");

          String fracLabel = totalPercentTemp.get(ctta).toString();
          frL.append(fracLabel);
          frL.append("]");
       
          resultItemStructure = StructureOfDataItem.STRUCTURE_MEASURE;

          Pattern p = Pattern.compile("##Fraction##Total");
          StringBuffer sb = new StringBuffer();
          Matcher m = p.matcher(MDXExpression);
          boolean found = m.find();
          if (found) {
            m.appendReplacement(sb, frL.toString());

          }
          m.appendTail(sb);
          MDXExpression = sb.toString();

        }

        // An expression containing a dot is recorded by its metadata hierarchy name; an expression
        // without one, such as a set name, is recorded as is.
        int pointPosition = MDXExpression.indexOf(".");

        if ((_role == Role.COLUMN) && (resultItemStructure != StructureOfDataItem.STRUCTURE_MEASURE)) {
          if (pointPosition > -1) {

            String subExpression = getHierarchyNameForExpression(resultItem);
            columnCurrentMemberList.add(subExpression);
          } else {
            columnCurrentMemberList.add(MDXExpression);
          }
        } else if ((_role == Role.ROW) && (resultItemStructure != StructureOfDataItem.STRUCTURE_MEASURE)) {
          if (pointPosition > -1) {

            String subExpression = getHierarchyNameForExpression(resultItem);

            rowCurrentMemberList.add(subExpression);
          } else {
            rowCurrentMemberList.add(MDXExpression);
          }
        }


        if (_checkForTotal) {
          // The hierarchy name goes into the total current-member list only when a total label was
          // produced for this item.
          typeOfTotal = model.getTotalType(_role);
          if ((typeOfTotal.equalsIgnoreCase(BusinessQuery.TOTAL_NONE) == false) && (typeOfTotal != null) && (typeOfTotal.length() != 0)) {
            String tL = totalQuery.getTotalMember();

            String qualifiedName;
            if (_role == Role.COLUMN) {
              if ((tL != null) && (totalLabeling != null)) {
                qualifiedName = getHierarchyNameForExpression(resultItem);

                columnTotalCurrentMemberList.add(qualifiedName);

              }
            } else if ((_role == Role.ROW) && (tL != null) && (totalLabeling != null)) {
              qualifiedName = getHierarchyNameForExpression(resultItem);

              rowTotalCurrentMemberList.add(qualifiedName);

            }
          }

        }

        // Non-fraction expressions are wrapped in order: related filters, then the item's own
        // steps, then its sort; each stage wraps the previous text.
        if (!(MDXExpression.equals("##Fraction##Total"))) {
          MDXExpression = addFilterItemToDataItem(resultItem, MDXExpression);

          // append steps
          List steps = resultItem.getSteps();
          // Step MDX
          if ((steps != null) && (steps.size() > 0)) {
            StepManager stepManager = new StepManager(resultItem);
            MDXExpression = stepManager.generateMDX(model, MDXExpression);

          }

          String _tempMDX = DataItemSort.generateMDX(MDXExpression, resultItem, model);
          MDXExpression = _tempMDX;

          // non-measure items off the axes are aggregated, or moved to the slicer
          // when a single member is selected
          if ((resultItemStructure != StructureOfDataItem.STRUCTURE_MEASURE) && (Role.isOutputResultRole(model, _role) == false)) {

            // Non-output non-measure items never reach the generic output below; they become a
            // slicer member, an AGGREGATE member, or nothing.
            boolean isRASE = false;
            if (resultItem.getExpression() instanceof ResourceAwareStringExpression) {
              isRASE = true;
            }

            boolean aggregrateIsOn = true;
            List stepsR = resultItem.getSteps();
            if (stepsR.size() > 0) {
              // Only the step returned by getStep(-999) is examined for the single-member case.
              StepInterface lastStep = resultItem.getStep(-999);
              if (lastStep instanceof DataItemMemberFilter) {
                DataItemMemberFilter memberFilterStep = (DataItemMemberFilter) lastStep;
                int type = memberFilterStep.getMemberFilterType();
                List members = null;
                // For a range filter the members are fetched from the metadata service; otherwise
                // the filter's own member names are used.
                if (type == DataItemMemberFilter.RANGE_MEMBER_FILTER_TYPE) {
                  IQDataServices iqDataService = new IQDataServices();
                  iqDataService.setService(model.getMetadataService());
                  members = iqDataService.getMembers(resultItem, -999);
                } else {
                  members = memberFilterStep.getMemberNames();
                }

                boolean isNegate = memberFilterStep.isNegated();
                boolean continueIt = checkHierSecurity(resultItem);
                // One member, not negated, and an accessible hierarchy send the item to the slicer
                // instead of aggregating it.
                if ((isNegate == false) && (members.size() == 1) && continueIt) {
                  String core = buildCoreExpressionWithMetaI(resultItem, metaI, totalPercentTemp);
                  aggregrateIsOn = false;
                  String whereStep = MemberFilter.getMDXExpression(model, core, memberFilterStep);
                  // Outer braces are stripped so the member fits the WHERE tuple, for example
                  // {[Geo].[East]} becomes [Geo].[East].
                  if (whereStep.startsWith("{")) {
                    whereStep = whereStep.substring(1);
                  }
                  if (whereStep.endsWith("}")) {
                    int end = whereStep.length();
                    whereStep = whereStep.substring(0, end - 1);
                  }
                  slicerStepWhereOn = true;
                  sliceStepWhereMap.put(resultItem, whereStep);
                  sliceStepWhereList.add(resultItem);
                }
                if (isNegate) {
                  aggregrateIsOn = true;
                }
              }
            } else if ((stepsR.size() == 0) && !isRASE
                && !specialHierachyForSlicer.containsKey(resultItem.getLabel())
                && ((Object) _role).equals(Role.HIDDEN)) {
              // A hidden hierarchy item without steps that is not resource-aware and not a slicer
              // hierarchy gets no definition.
              aggregrateIsOn = false;
            }

            if (aggregrateIsOn == false) {
              continue;
            }

            // Written as MEMBER name AS 'AGGREGATE(expression)', with FORMAT_STRING when the item
            // has a format.
            WITHClause.append(newline);
            WITHClause.append("MEMBER ");
            WITHClause.append(label.toString());
            WITHClause.append(" AS");
            WITHClause.append(newline + newtab);
            WITHClause.append("'");
            WITHClause.append("AGGREGATE(");
            WITHClause.append(MDXExpression);
            WITHClause.append(")");
            WITHClause.append("'");

            String format = resultItem.getFormat();
            if ((format != null) && (format.length() > 0)) {
              WITHClause.append(", FORMAT_STRING=\"");
              WITHClause.append(format);
              WITHClause.append("\"");
            }
            // Text from a time expression follows this member and is cleared so it is not
            // repeated.
            if (cummulate.length() > 0) {
              WITHClause.append(cummulate);
              cummulate.delete(0, cummulate.length());
            }
            continue;
          }
        } else {

          // Fraction items are split into a head and a tail around the fraction placeholder;
          // nothing is written to WITH here, FractionTotalExpression does it after the pass.
          StringBuffer tempPercent = new StringBuffer();
          StringBuffer tempPercent2 = new StringBuffer();

          tempPercent.append(newline);
          tempPercent.append("MEMBER ");
          tempPercent.append(label.toString());
          tempPercent.append(" AS");
          tempPercent.append(newline + newtab);
          tempPercent.append("'");

          String A1 = tempPercent.toString();
          totalPercentASList.add(A1);
       
          // Filters, steps and sort wrap the placeholder instead of a real expression.
          String tempA = addFilterItemToDataItem(resultItem, "##Fraction##Total");
          // Step MDX
          List steps = resultItem.getSteps();
          if ((steps != null) && (steps.size() > 0)) {
            StepManager stepManager = new StepManager(resultItem);
            tempA = stepManager.generateMDX(model, tempA);
          }
          String _tempMDX = DataItemSort.generateMDX(tempA, resultItem, model);
          tempA = _tempMDX;
          tempPercent2.append(tempA);
          tempPercent2.append("'");

          String format = resultItem.getFormat();
          if ((format != null) && (format.length() > 0)) {
            tempPercent2.append(", FORMAT_STRING=\"");
            tempPercent2.append(format);
            tempPercent2.append("\"");
          }
          String A2 = tempPercent2.toString();
          totalPercentAS2List.add(A2);

          continue;

        }

        // Background measures reach here without the MEMBER keyword, so it is added now;
        // output-role items already carry MEMBER or SET.
        if (Role.isOutputResultRole(model, _role) == false) {

          WITHClause.append(newline);
          WITHClause.append("MEMBER ");
        }

        WITHClause.append(label.toString());
        WITHClause.append(" AS");
        WITHClause.append(newline + newtab);
        WITHClause.append("'");
        WITHClause.append(MDXExpression);
        WITHClause.append("'");

        String format = resultItem.getFormat();
        if (format != null && format.length() > 0) {
          WITHClause.append(", FORMAT_STRING=\"");
          WITHClause.append(format);
          WITHClause.append("\"");
        }
        if (cummulate.length() > 0) {
          WITHClause.append(cummulate);
          cummulate.delete(0, cummulate.length());
        }

      }

      // filters not tied to result items
      String mdxExpr = addFiltersWithoutResultItems(resultItems);

    
      // addFiltersWithoutResultItems has just filled sliceWhereList and may have set
      // slicerWhereOn; the code below may turn it off again.
      DataItem filterDa = null;
      if (slicerWhereOn) {
        boolean needWHEREKeywordA = true;
        List re = model.getResultItems();
        re = eliminateHiddenRoles(re);
        re = eliminateBackgroundRoles(re);

        Iterator iter = re.iterator();
        DataItem rItem = null;
        DataItem singleUnassignedMeasureA = null;
        int measureCount = 0;

        while (iter.hasNext()) {
          rItem = (DataItem) iter.next();
          Role role = model.getResultItemRole(rItem);
          measureCount++;
          // needWHEREKeywordA stays true, so the first non-output-role item turns slicerWhereOn
          // off, and switches to slicerWhereOnProperty when background items were eliminated.
          if (Role.isOutputResultRole(model, role) == false) {
            if (needWHEREKeywordA) {
              slicerWhereOn = false;
              if (moreThanOneBackground) {
                slicerWhereOnProperty = true;
              }
            } else {

              StructureOfDataItem structure = rItem.getStructure();

              if (structure == StructureOfDataItem.STRUCTURE_MEASURE) {

                if ((role == null) && (measureCount == 1)) {
                  singleUnassignedMeasureA = rItem;
                }

              } else {
                singleUnassignedMeasureA = null;
              }
            }

          }
        }

        if ((singleUnassignedMeasureA != null) && (needWHEREKeywordA)) {
          slicerWhereOn = false;
        }

        // Looks for the first filter whose data item is not among the result items.
        List filters = model.getEffectiveFilters();
        Iterator filIt = filters.iterator();
        FilterItem filter = null;

        while (filIt.hasNext()) {
          filter = (FilterItem) filIt.next();
          filterDa = getOrphanedFilterDataItem(resultItems, filter);
          if (filterDa != null) {

            break;
          }
        }
      }
      // Without such a filter the slicer flag is always cleared.
      if (filterDa == null) {
        slicerWhereOn = false;
      }

      if (mdxExpr.length() != 0) {
        WITHClause.append(mdxExpr);
      }

      // Fraction members are written after the filter members, since their definitions may
      // reference the totals and measures above.
      if (totalPercentTemp.size() > 0) {

        FractionTotalExpression fE = new FractionTotalExpression(model, totalPercentTemp, columnTotalList, rowTotalList, totalPercentASList, totalPercentAS2List);
        String fractionTotalExpression = fE.getFractionTotalExpression();
        if (fractionTotalExpression.length() > 0) {
          WITHClause.append(fractionTotalExpression);
        }
      }

      // multiple
      if (_multipleCheck && measureCt > 1) {
        // The trailing ", " becomes "}' ", for example '{[Measures].[&1A], [Measures].[&1B], turns
        // into '{[Measures].[&1A], [Measures].[&1B]}' .
        isMultipleMeasures = true;
        multipleMeasures.replace(multipleMeasures.length() - 2, multipleMeasures.length(), "}' ");
        WITHClause.append(" ");
        WITHClause.append(multipleMeasures.toString());
      }
      return WITHClause.toString();
    } catch (Exception ex) {

      if (_logger.isEnabled(Level.ERROR)) {
        _logger.error(ex.getLocalizedMessage(), ex);
      }
      throw new GenerationException(ex);
    }

  }

	/**
	 * Resolves through the item's own business model, not the data selection.
	 */
	private String getHierarchyNameForExpression(DataItem resultItem) throws MetadataException {
		String returnString = null;
		returnString = BusinessQueryOLAPUtil.getHierarchyName(resultItem.getBusinessModel(),resultItem);
		return returnString;
	}

	/**
	 * Adds only when the source list is non-null and non-empty.
	 */
	private static void addToList(List addedToList, List addingList) {
		if (( addingList == null ) || (addingList.size() <= 0))
			return;
		else addedToList.addAll(addingList);

	}

	/**
	 * Collects data items referenced by row and column query steps, the left expressions of
	 * data-based filters and the rank qualifiers, plus every result item that has steps and the
	 * items its steps reference; duplicates remain, since callers only use contains.
	 */
	private static List buildDataItemListInSteps(DataSelection model) {
		List   allSteps = new ArrayList();
		List dataItemInSteps = new ArrayList();
		allSteps.addAll(model.getSteps(Role.ROW));
		allSteps.addAll(model.getSteps(Role.COLUMN));
		Iterator it = allSteps.iterator();
		Iterator listIt =model.getResultItems().iterator();
		while(it.hasNext()){
			StepInterface step = (StepInterface) it.next();		
			dataItemInSteps.addAll(step.getResources(DataItem.class, BusinessModel.SEARCH_THRU_ALL));
			if (step instanceof BusinessQueryDataBasedFilter ){
				BusinessQueryDataBasedFilter bqDF = (BusinessQueryDataBasedFilter)step;
				List leftExpression = bqDF.getLeftExpression();
				if (leftExpression!=null){
					Iterator check2 = leftExpression.iterator();
					while (check2.hasNext()){
						ExpressionInterface expr = (ExpressionInterface)check2.next();
						if (expr instanceof DataItem){
							dataItemInSteps.add(expr);
						}
					}
				}
			}else if (step instanceof BusinessQueryRankFilter ){
				BusinessQueryRankFilter bqDF = (BusinessQueryRankFilter)step;
				List leftExpression = bqDF.getRankQualifiers();
				if (leftExpression!=null){
					Iterator check2 = leftExpression.iterator();
					while (check2.hasNext()){
						ExpressionInterface expr = (ExpressionInterface)check2.next();
						if (expr instanceof DataItem){
							dataItemInSteps.add(expr);
						}
					}
				}
			}
		}

		while (listIt.hasNext()){
			DataItem resultItem = (DataItem)listIt.next();			
			List steps =  resultItem.getSteps();
			if (steps.size()>0){
				dataItemInSteps.add(resultItem);
				Iterator iterator = steps.iterator();
				while (iterator.hasNext()){
					StepInterface resultStep = (StepInterface)iterator.next();
					dataItemInSteps.addAll(resultStep.getResources(DataItem.class, BusinessModel.SEARCH_THRU_ALL));
					if (resultStep instanceof DataItemDataBasedFilter ){
						DataItemDataBasedFilter bqDF = (DataItemDataBasedFilter)resultStep;
						List leftExpression = bqDF.getLeftExpression();
						if (leftExpression!=null){
							Iterator check2 = leftExpression.iterator();
							while (check2.hasNext()){
								ExpressionInterface expr = (ExpressionInterface)check2.next();
								if (expr instanceof DataItem){
									dataItemInSteps.add(expr);
								}
							}
						}
					}else if (resultStep instanceof DataItemRankFilter ){
						DataItemRankFilter bqDF = (DataItemRankFilter)resultStep;
						List leftExpression = bqDF.getRankQualifiers();
						if (leftExpression!=null){
							Iterator check2 = leftExpression.iterator();
							while (check2.hasNext()){
								ExpressionInterface expr = (ExpressionInterface)check2.next();
								if (expr instanceof DataItem){
									dataItemInSteps.add(expr);
								}
							}
						}
					}
				}	
			}
		}
		return dataItemInSteps;
	}
	/**
	 * Collects DataItems from row and column sort criteria, nested lists in them, and each result
	 * item's own sort criteria; other entries are ignored.
	 */
	private static List buildDataItemListInSort(DataSelection model) {
		List allDataItemInAnySort = new ArrayList();
		List morelist= new ArrayList();
		List rowSort = model.getSortCriteria(Role.ROW);
		Iterator listItA = rowSort.iterator();
		while (listItA.hasNext()){
			Object item = listItA.next();
			if (item instanceof DataItem)
				allDataItemInAnySort.add((DataItem)item);
			else if (item instanceof List)
				morelist.addAll((List)item);
		}

		List colSort = model.getSortCriteria(Role.COLUMN);
		Iterator listItB = colSort.iterator();
		while (listItB.hasNext()){
			Object item = listItB.next();
			if (item instanceof DataItem)
				allDataItemInAnySort.add((DataItem)item);
			else if (item instanceof List)
				morelist.addAll((List)item);
		}
		Iterator listIt =model.getResultItems().iterator();
		while (listIt.hasNext()){
			Object item = listIt.next();
			if (item instanceof DataItem){
				DataItem daItem =(DataItem)item;
				morelist.addAll(daItem.getSortCriteria());
			}
		}
		Iterator moreIt = morelist.iterator();
		while (moreIt.hasNext()){
			Object item = moreIt.next();
			if (item instanceof DataItem)
				allDataItemInAnySort.add((DataItem)item);
		}
		return allDataItemInAnySort;
	}

	// Builds WITH clause entries for the hidden result items: hidden measures only when
	// they are used in steps, sorts or are the first hidden measure; other items as sets.
	protected String applyHiddenInWith(){
		// Both lists are built once per call and used for every hidden item.
		StringBuffer WITHClause = new StringBuffer();
		List steps =  buildDataItemListInSteps(model);
		List sort =    buildDataItemListInSort( model);
		Iterator hIter = hiddenResults.iterator();
		while(hIter.hasNext()){
			DataItem hiddenItem = (DataItem)hIter.next();
			boolean isInSteps = steps.contains(hiddenItem);
			boolean isInSort = sort.contains(hiddenItem);
			// When the item is not found directly, it is resolved through references to its base
			// item and tested again; the resolved item is then used for the name and the map key.
			if (steps.size()>0 && (!isInSteps)){
				while (hiddenItem instanceof DataItemReference)
					hiddenItem = ((DataItemReference)hiddenItem).getBaseDataItem();
				isInSteps =steps.contains(hiddenItem);
			}
			if (sort.size()>0 && (!isInSort)){
				while (hiddenItem instanceof DataItemReference)
					hiddenItem = ((DataItemReference)hiddenItem).getBaseDataItem();
				isInSort =sort.contains(hiddenItem);
			}

			boolean isFirstHidden = false;
			// The first hidden measure counts only when no measure was counted in the counting
			// pass, so the slicer has a measure to use.
			if (hiddenItem.equals( firstMeasureHidden ) && this.numberOfMeasuresCount == 0){
				isFirstHidden = true;
			}

			ExpressionInterface resultItemExpression = hiddenItem.getExpression();
			// Time measures are skipped entirely.
			if (resultItemExpression instanceof TimeExpressionMeasure)
				continue;
			String checkLabel = hiddenItem.getLabel();
			StringBuffer label = new StringBuffer();
			StructureOfDataItem resultItemStructure = hiddenItem.getStructure();
			// Hidden measures are defined only if a step, a sort or the slicer needs them; others
			// are left out.
			if (resultItemStructure == StructureOfDataItem.STRUCTURE_MEASURE){
				if (isInSteps || isInSort || isFirstHidden ){
					WITHClause.append(newline);
					WITHClause.append("MEMBER ");
					label.append("[Measures].[&1");
				}
				else
					continue;
			}else{

				WITHClause.append(newline);
				WITHClause.append("SET ");
				// Hidden non-measure items become sets named [&1Label].
				label.append("[&1");
			}
			checkLabel = replaceQuoteWithDoubleQuote(checkLabel);
			label.append(checkLabel);
			label.append("]");
			// The map entry lets SELECT, sort and WHERE code find the hidden item's name.
			resultItemMap.put(hiddenItem, label.toString());
			String mdxExpression = buildCoreExpressionWithMetaI(hiddenItem, metaI, totalPercentTemp);
			WITHClause.append(label.toString());
			WITHClause.append(" AS");
			WITHClause.append(newline+newtab);
			WITHClause.append("'");
			WITHClause.append(mdxExpression);
			WITHClause.append("'");


		}
		return WITHClause.toString();
	}
	// Moves hidden measures out of the result items into hiddenResults and records
	// non-default hierarchies without steps for the slicer.
	protected List eliminateHiddenRoles(List resultItems){
		// Removes items from the list it is given and returns that list.
		int numberOfResults = 0;
		int end = resultItems.size()-1;
		List listofDefaultHier = new ArrayList();
		Iterator ite = resultItems.iterator();
		while(ite.hasNext()){
			try {
				DataItem res = (DataItem)ite.next();
				ExpressionInterface expression = res.getExpression();
				Role _role = model.getResultItemRole(res);
				if (_role == null)
					_role = Role.COLUMN; // OK no role set
				// First pass: records dimensions whose hidden hierarchy item, without steps, uses
				// the dimension's first hierarchy.
				if ((expression instanceof Hierarchy) && (res.getSteps().size()==0)){
					if (_role.equals(Role.HIDDEN)){
						Hierarchy expressH =(Hierarchy)expression;
						String unName = expressH.getUniqueName();
						String uDefaultName = "";
						List hierList = expressH.getOwningDimension().getHierarchies();
						if (hierList!=null && hierList.size()>0){
							Hierarchy defaultHierarchy = (Hierarchy)hierList.get(0);
							uDefaultName = defaultHierarchy.getUniqueName();
						}
						if (unName.equalsIgnoreCase(uDefaultName)){
							listofDefaultHier.add(expressH.getOwningDimension().getUniqueName());
						}
					}
				}
			} catch (MetadataException ex) {
				// A metadata failure skips only this item here; the second pass reads it again.
				if (_logger.isEnabled(Level.ERROR)) { 
					_logger.error(ex.getLocalizedMessage(), ex); 
				}
			}
		}

		boolean pickUpMeasure = true;

		// Removing an item shifts the next one into the same index, so the index and end both step
		// back; for [M1 hidden, M2 hidden, D], M1 and M2 are removed at index 0 and D is still
		// examined.
		for (;numberOfResults <= end && numberOfResults <=resultItems.size();){
			try {
				DataItem _resultItem = (DataItem)resultItems.get(numberOfResults);
				StructureOfDataItem _structure = _resultItem.getStructure(); 
				ExpressionInterface expression  = _resultItem.getExpression();
				Role _role = model.getResultItemRole(_resultItem);
				if (_role != null && _structure==StructureOfDataItem.STRUCTURE_MEASURE){
					if (_role==Role.HIDDEN){
						resultItems.remove(numberOfResults);
						// The first hidden measure of each call is kept, and every hidden measure
						// is appended to hiddenResults.
						if (pickUpMeasure){
							firstMeasureHidden = _resultItem; // first hidden measure
							pickUpMeasure = false;
						}
						hiddenResults.add(_resultItem);
						end--;
						numberOfResults--;
					}
				}else {
					// Non-measure or unassigned hierarchy items without steps whose hierarchy is
					// not the dimension's first, and whose dimension had no hidden first
					// hierarchy, are registered for the slicer.
					if ((expression instanceof Hierarchy) && (_resultItem.getSteps().size()==0)){
						Hierarchy expressH =(Hierarchy)expression;
						String unName = expressH.getUniqueName();
						String uDefaultName = "";
						List hierList = expressH.getOwningDimension().getHierarchies();
						if (hierList!=null && hierList.size()>0){
							Hierarchy defaultHierarchy = (Hierarchy)hierList.get(0);
							uDefaultName = defaultHierarchy.getUniqueName();
						}
						if (!unName.equalsIgnoreCase(uDefaultName)){
							if (!listofDefaultHier.contains(expressH.getOwningDimension().getUniqueName())){
								specialHierachyForSlicer.put(_resultItem.getLabel(), expressH.getOwningDimension().getUniqueName());
							}
						}
					}
				}
			} catch (MetadataException ex) {
				// A metadata failure drops only the item at the current index, the one whose
				// metadata could not be read, and the later items are still examined.
				if (_logger.isEnabled(Level.ERROR)) { 
					_logger.error(ex.getLocalizedMessage(), ex); 
				}
				// A metadata failure drops the item at the current index and adjusts the bounds
				// the same way as a removal.
				resultItems.remove(numberOfResults);
				end--;
				numberOfResults--;
			}
			numberOfResults++;			
		}

		return resultItems;	
	}

	// Removes non-output hierarchy items without steps that are not slicer hierarchies
	// and whose hierarchy passes the security check.
	protected List eliminateBackgroundRoles(List resultItems){
		int moreThanOneBackgroundNumber = 0;
		int end = resultItems.size()-1;
		int numberOfResults = 0;
		// Removes, in place, non-output-role hierarchy items without steps that are not slicer
		// hierarchies and whose hierarchy passes checkHierSecurity; items that fail the check
		// remain.
		for (;numberOfResults <= end && numberOfResults <=resultItems.size();){
			DataItem _resultItem = (DataItem)resultItems.get(numberOfResults);
			Role _role = null;
			try {
				// A role that cannot be read stays null, so the item is kept.
				_role = model.getResultItemRole(_resultItem);
			} catch (MetadataException eDataItem) {
				// the role stays unknown
			}
			if (_role != null && !Role.isOutputResultRole(model, _role)){
				ExpressionInterface expression  = _resultItem.getExpression();
				List steps = _resultItem.getSteps();
				if ((expression instanceof Hierarchy) && (steps.size()==0)){
					if (!specialHierachyForSlicer.containsKey(_resultItem.getLabel())){
						boolean continueIt = checkHierSecurity(_resultItem);
						if (continueIt){
							resultItems.remove(numberOfResults);
							end--;
							numberOfResults--;
							moreThanOneBackgroundNumber++;
						}
					}
				}
			}		
			numberOfResults++;
		}
		// One removal is enough to set the flag.
		if (moreThanOneBackgroundNumber > 0)
			moreThanOneBackground = true;
		return resultItems;
	}

	protected boolean checkHierSecurity(DataItem expression){

		// True only when a metadata interface exists and the hierarchy, found by cube name and
		// unique hierarchy name, has a top member; metadata and OLAP failures give false.
		boolean continueIt = true;
		String cubeName = null;
		try {
			Filter filter = new Filter();		
			BusinessModel bm = bmModel;
			// Before buildWITHClause sets bmModel, the base model is used.
			if (bmModel==null)
				bm = model.getBaseModel();
			String hierName = BusinessQueryOLAPUtil.getHierarchyName(bm, expression);
			cubeName = BusinessQueryOLAPUtil.getCubeName(bm, expression);
			if (metaI == null)
				return false;
			filter.setCubeName(cubeName);
			filter.setUniqueHierarchyName(hierName);			
			HierarchyInterface hierarchy = metaI.getHierarchy(filter);				
			MemberInterface topMember = hierarchy.getTopMember();
			if (topMember == null)
				continueIt =  false;		

		} catch (MetadataException e) {
			if (_logger.isEnabled(Level.ERROR)) { 
				_logger.error(IQMetadataResourceBundle.getStringResource("BusinessQueryOLAPNoDimensionName.txt"), e); 
			}
			continueIt = false;
		} catch (OLAPException e) {
			continueIt = false;
		}
		return continueIt;
	}


	// Removes fraction-of-total items whose denominator axis is empty and turns off
	// totals that are no longer needed.
	protected List eliminateInvalidFractionTotals(List resultItems){
		// First pass removes fraction items whose denominator is the row total while no
		// non-measure column item exists, or the column total while no non-measure row item
		// exists; removal steps the index back as in eliminateHiddenRoles.
		int end = resultItems.size()-1;
		int numberOfResults = 0;
		boolean removeAnyFractionalExpressionRow =false;
		boolean removeAnyFractionalExpressionColumn =false;
		ExpressionInterface ex = null;
		FractionOfTotalExpression fe = null;
		for (int ctR =0;ctR <= end && ctR <=resultItems.size();ctR++){
			DataItem _resultItem = (DataItem)resultItems.get(ctR);
			ex = _resultItem.getExpression();
			if (ex instanceof FractionOfTotalExpression){
				fe = (FractionOfTotalExpression)ex;
				if ((fe.getDenominatorType() == FractionOfTotalExpression.DENOMINATOR_IS_ROW_TOTAL) && (numberOfColumns == 0)){
					resultItems.remove(ctR);
					removeAnyFractionalExpressionRow =true;
					end--;
					ctR--;
				}else if ((fe.getDenominatorType() == FractionOfTotalExpression.DENOMINATOR_IS_COLUMN_TOTAL) && (numberOfRows == 0)){
					resultItems.remove(ctR);
					removeAnyFractionalExpressionColumn =true;
					end--;
					ctR--;
				}
			}
		}

		// Second pass counts the remaining fraction items by denominator axis; a null denominator
		// counts for both.
		end = resultItems.size()-1;
		numberOfResults = 0;
		int fracRow = 0;
		int fracCol = 0;
		try {
			while (numberOfResults <= end){
				DataItem _resultItem = (DataItem)resultItems.get(numberOfResults);
				ex = _resultItem.getExpression();
				if (ex instanceof FractionOfTotalExpression){
					fe = (FractionOfTotalExpression)ex;
					DataItem dFe = fe.getDenominator();
					if (dFe==null){
						fracRow++;
						fracCol++;
					}else{
						Role rFe = model.getResultItemRole(dFe);
						if (rFe == Role.ROW)
							fracRow++;
						else if (rFe == Role.COLUMN)
							fracCol++;
					}				
				}
				numberOfResults++;			
			}

			// A row total raised only for fractions is switched back to NONE when a fraction was
			// removed and no remaining fraction has a column denominator; the column rule mirrors
			// this.
			if ((isFractionalTotalExpressionTurnOnTotalingRow) && (fracCol==0) && (removeAnyFractionalExpressionRow)){
				model.setTotalType(BusinessQuery.TOTAL_NONE, Role.ROW); // no occurrence for fraction total in column, remove the total
				isFractionalTotalExpressionTurnOnTotalingRow = false;
			}
			if ((isFractionalTotalExpressionTurnOnTotalingColumn) && (fracRow==0) && (removeAnyFractionalExpressionColumn)){
				model.setTotalType(BusinessQuery.TOTAL_NONE, Role.COLUMN); // no occurrence for fraction total in row, remove the total
				isFractionalTotalExpressionTurnOnTotalingColumn = false;
			}
		} catch (MetadataException e) {
			// A metadata failure returns null, and callers keep their own iterator.
			return null;
		}
		return resultItems;
	}

  protected String buildSELECTClause() throws GenerationException {

    try {
      // Column totals drive the column section; the row type is read later.
      String totalType = model.getTotalType(Role.COLUMN);

      StringBuffer measureInColumnTotaling = new StringBuffer();
      StringBuffer measureInRowTotaling = new StringBuffer();


      boolean isNonEmpty = model
          .getQueryProperty(BusinessQueryProperty.EXCLUDE_EMPTY_DATA);

      StringBuffer SELECTClause = new StringBuffer();

      List resultItems = model.getResultItems();

      // The list is filtered again in the same way as in buildWITHClause, so the names in
      // resultItemMap still match.
      resultItems = eliminateHiddenRoles(resultItems);

      resultItems = eliminateBackgroundRoles(resultItems);

      List rows = new ArrayList();
      List columns = new ArrayList();
      List pages = new ArrayList();
      List background = new ArrayList();

      String columnLabel = null;

      StringBuffer columnSelect = new StringBuffer();

      String rowLabel = null;

      StringBuffer rowSelect = new StringBuffer();

      Iterator iterator = resultItems.iterator();

      List res = eliminateInvalidFractionTotals(resultItems);

      if (res != null) {
        iterator = res.iterator();
      }

      boolean applyMeasureInRoleColumnList = true;
      int ct = 0;
      int numCt = 0;
      int numRt = 0;

      boolean isMeasureAtTop = false;

      while (iterator.hasNext()) {
        DataItem resultItem = (DataItem) iterator.next();

        StructureOfDataItem structure = resultItem.getStructure();

        // With several measures only the first goes onto an axis list, since {[MultipleMeasures]}
        // stands for all; for measures A and B on columns only A is added.
        if (structure == StructureOfDataItem.STRUCTURE_MEASURE
            && isMultipleMeasures) {
          if (ct > 0) {
            applyMeasureInRoleColumnList = false;
          }
          ++ct;
        }

        Role role = model.getResultItemRole(resultItem);

        // isMeasureAtTop is set when the first column item or the first row item is a measure.
        if (role == Role.COLUMN && ++numCt == 1) {
          if (structure == StructureOfDataItem.STRUCTURE_MEASURE) {
            isMeasureAtTop = true;
          }
        }
        if (role == Role.ROW) {
          if (++numRt == 1) {
            if (structure == StructureOfDataItem.STRUCTURE_MEASURE) {
              isMeasureAtTop = true;
            }
          }
          if (applyMeasureInRoleColumnList) {
            rows.add(resultItem);
          }
        } 
        else if (role == Role.COLUMN) {
          if (applyMeasureInRoleColumnList) {
            columns.add(resultItem);
          }          
        } 
        else if (role == Role.PAGE) {
          pages.add(resultItem);
        } 
        else if (!Role.isOutputResultRole(model, role)){
          background.add(resultItem);
        }
        // The role==null should escalate to the column axis
        else if (role == null
            && structure != StructureOfDataItem.STRUCTURE_MEASURE) {
          columns.add(resultItem);
        }

        // Reset so the next item is added unless it is a later measure.
        applyMeasureInRoleColumnList = true;
      }

      int numberOfRows = rows.size();

      StringBuffer columnBuffer = new StringBuffer();

      iterator = columns.iterator();

      int openParenthesesCount = 0;

      // A single column item without NON EMPTY gets an extra opening parenthesis, closed with the
      // others below, for example ({[&1Region]}).
      if (columns.size() == 1 && isNonEmpty == false) {
        columnBuffer.append("(");
        ++openParenthesesCount;
      }
      
      BusinessQueryActionType sortDirectionColumn = model
        .getSortDirection(Role.COLUMN);

      String itemL = null;

      int colCt = 0;
      int dimCt = 0;
      int numberOfColumns = columns.size();

      // CROSSJOIN( is opened before every item but the last, except when totals are on and a
      // measure borders the split: the next item is the last and a measure, the current item is a
      // measure and first, or a measure is followed by a non-measure.
      while (iterator.hasNext()) {
        DataItem resultItem = (DataItem) iterator.next();

        if (resultItem.getStructure() != StructureOfDataItem.STRUCTURE_MEASURE) {
          ++dimCt;
        }

        ++colCt; // counter in the loop
        boolean applyCrossjoin = true;

        if (iterator.hasNext()) {
          // test if the Total is set to none
          if (!totalType.equalsIgnoreCase(BusinessQuery.TOTAL_NONE)) {
            // colCt is one-based here, so get(colCt) is the next item.
            DataItem nextItem = (DataItem) columns.get(colCt);

            if (nextItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE
                && colCt == numberOfColumns - 1) {
              applyCrossjoin = false;
            }
            else if (resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE
                && colCt == 1) {
              applyCrossjoin = false;
            }
            else if (resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) {
              if (nextItem.getStructure() != StructureOfDataItem.STRUCTURE_MEASURE) {
                applyCrossjoin = false;
              }
            }
          }

          if (applyCrossjoin) {
            columnBuffer.append("CROSSJOIN");
            columnBuffer.append("(");
            ++openParenthesesCount;
          }
        }        

        boolean putInMeasureMerge = false;

        Role role = model.getResultItemRole(resultItem);
        boolean isOutputResultRole = Role.isOutputResultRole(model, role);
        // Non-measure items go into the column buffer as {name}; measures go there only with NONE
        // totals, otherwise into measureInColumnTotaling for merging.
        if ((resultItem.getStructure() != StructureOfDataItem.STRUCTURE_MEASURE)
            && isOutputResultRole) {
          columnBuffer.append("{");
          columnBuffer.append(resultItemMap.get(resultItem));
          columnBuffer.append("}");
        }
        else if (totalType.equalsIgnoreCase(BusinessQuery.TOTAL_NONE)
            && resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE 
            && isOutputResultRole) {
          if (isMultipleMeasures) {
            columnBuffer.append("{[MultipleMeasures]} ");
          }
          else {
            columnBuffer.append("{");

            itemL = resultItemMap.get(resultItem).toString();

            if (resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) {
              // Single quotes in measure names are doubled because the set is defined inside
              // quotes.
              int quotePosition = itemL.indexOf("'");
              if (quotePosition > -1) {
                itemL = itemL.replaceAll("'", "''");
              }
            }
            columnBuffer.append(itemL);
            columnBuffer.append("} ");
          }
        }
        else if (isFractionalTotalExpressionTurnOnTotalingColumn) {
          if (isMultipleMeasures) {
            measureInColumnTotaling.append("{[MultipleMeasures]}");
            putInMeasureMerge = true;
          }
          else {
            measureInColumnTotaling.append("{");
            itemL = resultItemMap.get(resultItem).toString();

            if (resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) {
              int quotePosition = itemL.indexOf("'");
              if (quotePosition > -1) {
                itemL = itemL.replaceAll("'", "''");
              }
            }
            measureInColumnTotaling.append(itemL);
            measureInColumnTotaling.append("} ");
            putInMeasureMerge = true;
          }
        }       
        else {
          if (isMultipleMeasures) {
            measureInColumnTotaling.append("{[MultipleMeasures]}");
            putInMeasureMerge = true;
          }
          else {
            measureInColumnTotaling.append("{");
            itemL = resultItemMap.get(resultItem).toString();

            if (resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) {
              int quotePosition = itemL.indexOf("'");
              if (quotePosition > -1) {
                itemL = itemL.replaceAll("'", "''");
              }
            }
            measureInColumnTotaling.append(itemL);
            measureInColumnTotaling.append("}");
            putInMeasureMerge = true;
          }
        }

        // A comma follows only entries written to the column buffer.
        if (iterator.hasNext() && putInMeasureMerge == false) {
          columnBuffer.append(",");
        }

      }// columns

      // When the last entry went to the measure buffer, the comma before it is removed.
      if (columnBuffer.length() > 2) {
        int endOfBuf = columnBuffer.length() - 1;
        int lastCom = columnBuffer.lastIndexOf(",");

        if (endOfBuf == lastCom) {
          columnBuffer.deleteCharAt(lastCom);
        }
      }

      // Example with SUBTOTAL and columns Region, Sales: the buffer holds {[&1Region]} and the
      // measure buffer {[Measures].[&1Sales]}, giving
      // CROSSJOIN({[&1Region]},{[Measures].[&1Sales]}); totalQuery is held when row or fraction
      // totals still need it.
      if (dimCt == 1
          && measureInColumnTotaling.length() > 2
          && (totalType.equalsIgnoreCase(BusinessQuery.TOTAL_NONE) ||
              totalType.equalsIgnoreCase(BusinessQuery.SUBTOTAL))) {

        if (isFractionalTotalExpressionTurnOnTotalingRow
            || isFractionalTotalExpressionTurnOnTotalingColumn
            || anyTotalInRow.equalsIgnoreCase(BusinessQuery.ALLTOTAL)
            || anyTotalInRow.equalsIgnoreCase(BusinessQuery.GRANDTOTAL)
            || anyTotalInRow.equalsIgnoreCase(BusinessQuery.SUBTOTAL)) {
          totalQueryHold = this.totalQuery;
        }
        this.totalQuery = null;
        StringBuffer tempA = new StringBuffer();
        tempA.append("CROSSJOIN(");
        tempA.append(columnBuffer);
        tempA.append(",");
        tempA.append(measureInColumnTotaling);
        tempA.append(")");

        columnBuffer.delete(0, columnBuffer.length());
        columnBuffer.append(tempA.toString());
        // The CROSSJOIN text is complete, so no closing parentheses are added later.
        openParenthesesCount = 0;
      }

      // With no column dimension, the measure buffer alone becomes the column set.
      if (dimCt == 0
          && measureInColumnTotaling.length() > 2
          && (totalType.equalsIgnoreCase(BusinessQuery.ALLTOTAL)
              || totalType.equalsIgnoreCase(BusinessQuery.SUBTOTAL) || isFractionalTotalExpressionTurnOnTotalingColumn || totalType
              .equalsIgnoreCase(BusinessQuery.GRANDTOTAL))) {

        StringBuffer tempA = new StringBuffer();
        tempA.append(measureInColumnTotaling);
        measureInColumnTotaling.delete(0, measureInColumnTotaling.length());
        columnBuffer.delete(0, columnBuffer.length());
        columnBuffer.append(tempA.toString());
        openParenthesesCount = 0;
      }

      // After the closing parentheses, query steps wrap the set and it is defined as SET [&&COL&].
      if (columnBuffer.length() > 2) {
        StringBuffer closeParentheses = new StringBuffer();
        for (int i = 0; i < openParenthesesCount; i++) {
          closeParentheses.append(")");
        }
        if (openParenthesesCount > 0) {
          columnBuffer.append(closeParentheses.toString());
        }

        String queryWithSteps = applyQuerySteps(Role.COLUMN, columnBuffer,
            resultItemMap);

        StringBuffer queryCol = new StringBuffer();
        queryCol.append(newline);
        queryCol.append("SET [&&COL&] as");
        queryCol.append(newline + newtab);
        queryCol.append("'");
        columnLabel = "{[&&COL&]}";
        queryCol.append(queryWithSteps);
        queryCol.append("'");
        columnSelect.append(queryCol.toString());

        // Column fraction totals take back the held total when the cross-join case cleared it.
        if (totalQuery == null
            && (isFractionalTotalExpressionTurnOnTotalingColumn)
            && totalQueryHold != null) {          
          totalQuery = totalQueryHold;          
        }

        // Total sets are built only when a non-measure is on the columns; the axis then uses the
        // total set's label.
        if (totalQuery != null && !onlyMeasuresOnColumn) {

          String totalLabel = "[&&GRANDTOTCOLUMN&]";

          String columnLabelTemp = columnLabel;
          
          String totalSetStatements = totalQuery
            .generateTotalingMDX(totalType, calculatedColumnIs,
                onlyMeasuresOnColumn, columnLabelTemp, totalLabel,
                columnTotalSelectList, grandTotalDimensionColumnList,
                columns, grandNameDimensionColumnList, false,
                columnTotalList, columnTotalLabelList, columnTotalCurrentMemberList,
                columnTotalNameList, columnMDXGrandALLMembersList,                
                columnGrandALLMemberNameList, Role.COLUMN,
                measuresTotalingList, measureInColumnTotaling, isMeasureAtTop,
                isFractionalTotalExpressionTurnOnTotalingColumn, resultItemMap,
                columnCurrentMemberList, roleInMeasure, numberOfMeasuresCount,
                isFractionalTotalExpressionTurnOnTotalingColumnSub, model);

          columnLabel = totalQuery.getTotalSETLabel();
          if (totalSetStatements.length() > 0) {
            columnSelect.append(totalSetStatements);            
          }
        }
      }

      // Sorting wraps whatever the column label now is, so the sorted set includes totals when
      // they were built.
      if (sortDirectionColumn != BusinessQueryActionType.SORT_NONE
          && columnSelect.length() > 0) {

        boolean testForRemainingDataSort = false;

        String tempMdx = BusinessQueryDataBaseSort.generateMDX(columnLabel,
            model, Role.COLUMN, resultItemMap, columns, isMultipleMeasures,
            isMultiSortWithQueryFilter, testForRemainingDataSort);

        sortedCol.append(newline);
        sortedCol.append("SET [&&SORTEDCOL&] as");
        sortedCol.append(newline + newtab);
        sortedCol.append("'");        
        sortedCol.append(tempMdx);
        sortedCol.append("'");

        columnLabel = "{[&&SORTEDCOL&]}";

        if (totalQuery != null) {
          String mergedSort = totalQuery .getAppliedTotalSort();
          if (mergedSort.length() > 0) {
            sortedCol.append(mergedSort);
            columnLabel = "{[&&SORTEDMERGETOTALMEASURECOLUMN&&]}";
          }
        }


        // A query filter combined with multiple sorts adds one more ORDER set, named
        // [&&FINSORTEDCOL&].
        if (isMultiSortWithQueryFilter) {
          String finalColSort = buildFinalSort(columnLabel);

          if (finalColSort.length() > 0) {
            sortedCol.append(newline);
            sortedCol.append("SET ");
            columnLabel = "[&&FINSORTEDCOL&]";
            sortedCol.append(columnLabel);
            sortedCol.append(" as");
            sortedCol.append(newline + newtab);
            columnLabel = "{" + columnLabel + "}";
            sortedCol.append(finalColSort);
          }
        }
      }

      // Column sets go first, so later sets can reference [&&COL&].
      SELECTClause.append(columnSelect);

      StringBuffer rowBuffer = new StringBuffer();

      iterator = rows.iterator();

      openParenthesesCount = 0;

      // The row section uses the row total type.
      totalType = model.getTotalType(Role.ROW);

      boolean nonEmptyTotal = false;

      BusinessQueryActionType sortDirectionRow = model.getSortDirection(Role.ROW);

      int dimRC = 0;
      int rowCt = 0;

      while (iterator.hasNext()) {
        DataItem resultItem = (DataItem) iterator.next();

        if (resultItem.getStructure() != StructureOfDataItem.STRUCTURE_MEASURE) {
          ++dimRC;
        }

        ++rowCt; // counter in the loop
        boolean applyCrossjoin = true;

        if (iterator.hasNext()) {
          // test if the Total is set to none
          if (!totalType.equalsIgnoreCase(BusinessQuery.TOTAL_NONE)) {
            // rowCt is one-based here, so get(rowCt) is the next row item.
            DataItem nextItem = (DataItem) rows.get(rowCt);

            if (nextItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE
                && rowCt == numberOfRows - 1) {
              applyCrossjoin = false;
            }
            else if (resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE
                && rowCt == 1) {
              applyCrossjoin = false;
            }
            else if (resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) {
              if (nextItem.getStructure() != StructureOfDataItem.STRUCTURE_MEASURE) {
                applyCrossjoin = false;
              }
            }
          }

          if (applyCrossjoin) {
            rowBuffer.append("CROSSJOIN");
            rowBuffer.append("(");
            ++openParenthesesCount;
          }          
        }

        boolean putInMeasureMerge = false;

        Role role = model.getResultItemRole(resultItem);
        boolean isOutputResultRole = Role.isOutputResultRole(model, role);
        if ((resultItem.getStructure() != StructureOfDataItem.STRUCTURE_MEASURE)
            && isOutputResultRole ) {
          rowBuffer.append("{");
          rowBuffer.append(resultItemMap.get(resultItem));
          rowBuffer.append("} ");
        }
        else if (totalType.equalsIgnoreCase(BusinessQuery.TOTAL_NONE)
            && resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE 
            && isOutputResultRole) {

          if (isMultipleMeasures) {
            rowBuffer.append("{[MultipleMeasures]} ");
          }
          else {
            rowBuffer.append("{");

            itemL = resultItemMap.get(resultItem).toString();

            if (resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) {
              int quotePosition = itemL.indexOf("'");
              if (quotePosition > -1) {
                itemL = itemL.replaceAll("'", "''");
              }
            }
            rowBuffer.append(itemL);
            rowBuffer.append("} ");
          }
        }
        else if (isFractionalTotalExpressionTurnOnTotalingRow) {

          if (isMultipleMeasures) {
            measureInRowTotaling.append("{[MultipleMeasures]} ");
            putInMeasureMerge = true;
          }
          else {
            measureInRowTotaling.append("{");
            itemL = resultItemMap.get(resultItem).toString();

            if (resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) {
              int quotePosition = itemL.indexOf("'");
              if (quotePosition > -1) {
                itemL = itemL.replaceAll("'", "''");
              }
            }
            measureInRowTotaling.append(itemL);
            measureInRowTotaling.append("}");
            putInMeasureMerge = true;
          }
        }       
        else {
          if (isMultipleMeasures) {
            measureInRowTotaling.append("{[MultipleMeasures]}");
            putInMeasureMerge = true;
            putInMeasureMerge = true;
          }
          else {
            measureInRowTotaling.append("{");
            itemL = resultItemMap.get(resultItem).toString();

            if (resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) {
              int quotePosition = itemL.indexOf("'");
              if (quotePosition > -1) {
                itemL = itemL.replaceAll("'", "''");
              }
            }
            measureInRowTotaling.append(itemL);
            measureInRowTotaling.append("}");
            putInMeasureMerge = true;
          }
        }

        if (iterator.hasNext() && putInMeasureMerge == false) {
          rowBuffer.append(",");
        }
      }// rows

      if (rowBuffer.length() > 2) {
        int endOfBufR = rowBuffer.length() - 1;
        int lastComR = rowBuffer.lastIndexOf(",");

        if (endOfBufR == lastComR) {
          rowBuffer.deleteCharAt(lastComR);
        }
      }

      // This test uses the column dimension count from above together with the row measure buffer;
      // when it holds, the measure buffer becomes the whole row set.
      if (dimCt == 0
          && measureInRowTotaling.length() > 2
          && (totalType.equalsIgnoreCase(BusinessQuery.ALLTOTAL)
              || totalType.equalsIgnoreCase(BusinessQuery.SUBTOTAL)
              || totalType.equalsIgnoreCase(BusinessQuery.GRANDTOTAL) || isMultipleMeasures)) {

        StringBuffer tempA = new StringBuffer();
        tempA.append(measureInRowTotaling);
        measureInRowTotaling.delete(0, measureInRowTotaling.length());
        rowBuffer.delete(0, rowBuffer.length());
        rowBuffer.append(tempA.toString());
        openParenthesesCount = 0;
      }

      // One row dimension and measures waiting to merge with NONE or SUBTOTAL gives
      // CROSSJOIN(rows, measures) and no total set.
      if (dimRC == 1
          && measureInRowTotaling.length() > 2
          && (totalType.equalsIgnoreCase(BusinessQuery.TOTAL_NONE) 
              || totalType.equalsIgnoreCase(BusinessQuery.SUBTOTAL))) {

        this.totalQuery = null;
        StringBuffer tempA = new StringBuffer();
        tempA.append("CROSSJOIN(");
        tempA.append(rowBuffer);
        tempA.append(",");
        tempA.append(measureInRowTotaling);
        tempA.append(")");

        rowBuffer.delete(0, rowBuffer.length());
        rowBuffer.append(tempA.toString());
        openParenthesesCount = 0;
      }

      else if (measureInRowTotaling.length() > 2 && onlyMeasuresOnRow
          && (totalType.equalsIgnoreCase(BusinessQuery.ALLTOTAL)
              || totalType.equalsIgnoreCase(BusinessQuery.GRANDTOTAL) || totalType
              .equalsIgnoreCase(BusinessQuery.SUBTOTAL))) {

        totalQuery = null;
        StringBuffer tempA = new StringBuffer();
        tempA.append(measureInRowTotaling);

        rowBuffer.delete(0, rowBuffer.length());
        rowBuffer.append(tempA.toString());
        rowLabel = rowBuffer.toString();
        openParenthesesCount = 0;
      }

      if (rowBuffer.length() > 2) {
        StringBuffer closeParentheses = new StringBuffer();
        for (int i = 0; i < openParenthesesCount; i++) {
          closeParentheses.append(")");
        }
        // Closing parentheses, then query steps, then SET [&&ROW&].
        rowBuffer.append(closeParentheses.toString());
        String queryWithStepsR = applyQuerySteps(Role.ROW, rowBuffer,
            resultItemMap);

        StringBuffer queryRow = new StringBuffer();
        queryRow.append(newline);
        queryRow.append("SET [&&ROW&] as");
        queryRow.append(newline + newtab);
        queryRow.append("'");
        rowLabel = "{[&&ROW&]}";
        queryRow.append(queryWithStepsR);
        queryRow.append("'");
        rowSelect.append(queryRow.toString());

        // The held total is restored without the fraction condition used for columns.
        if (totalQuery == null
            && totalQueryHold != null) {          
          totalQuery = totalQueryHold;          
        }

        if (totalQuery != null) {

          String totalLabel = "[&&GRANDTOTROW&]";

          String rowLabelTemp = rowLabel;
         
          // Build the MDX row totaling sets
          String totalSetStatements = totalQuery
          .generateTotalingMDX(totalType, calculatedRowIs,
              onlyMeasuresOnRow, rowLabelTemp, totalLabel,
              rowTotalSelectList, grandTotalDimensionRowList,
              rows, grandNameDimensionRowList, nonEmptyTotal, rowTotalList, 
              rowTotalLabelList, rowTotalCurrentMemberList, rowTotalNameList, 
              rowMDXGrandALLMembersList, rowGrandALLMemberNameList, Role.ROW,
              measuresTotalingList, measureInRowTotaling, isMeasureAtTop,
              isFractionalTotalExpressionTurnOnTotalingRow, resultItemMap,
              rowCurrentMemberList, roleInMeasure, numberOfMeasuresCount,
              isFractionalTotalExpressionTurnOnTotalingRowSub, model); 
         
          rowLabel = totalQuery.getTotalSETLabel();
          if (totalSetStatements.length() > 0) {
            rowSelect.append(totalSetStatements);
          }
        }
      }

      // A row sort needs a row label; with no row set none is built.
      if (sortDirectionRow != BusinessQueryActionType.SORT_NONE
          && rowLabel != null) {

        sortedRow.append(newline);
        sortedRow.append("SET [&&SORTEDROW&] as");
        sortedRow.append(newline + newtab);
        sortedRow.append("'");

        boolean testForRemainingDataSort = false;

        String tempMdx = BusinessQueryDataBaseSort.generateMDX(rowLabel,
            model, Role.ROW, resultItemMap,  rows, isMultipleMeasures, 
            isMultiSortWithQueryFilter, testForRemainingDataSort);       

        boolean closeParen = false;

        sortedRow.append(tempMdx);
        if (closeParen) {
          sortedRow.append(")");
        }
        sortedRow.append("'");

        rowLabel = "{[&&SORTEDROW&]}";

        if (totalQuery != null) {
          String mergedSort = totalQuery
          .getAppliedTotalSort();
          if (mergedSort.length() > 0) {
            sortedRow.append(mergedSort);
            rowLabel = "{[&&SORTEDMERGETOTALMEASUREROW&&]}";
          }
        }

        if (isMultiSortWithQueryFilter) {
          String finalRowSort = buildFinalSort(rowLabel);
          if (finalRowSort.length() > 0) {
            sortedRow.append(newline);
            sortedRow.append("SET ");
            rowLabel = "[&&FINSORTEDROW&]";
            sortedRow.append(rowLabel);
            sortedRow.append(" as");
            sortedRow.append(newline + newtab);
            rowLabel = "{" + rowLabel + "}";
            sortedRow.append(finalRowSort);
          }
        }
      }


      SELECTClause.append(rowSelect);

      // Sort sets come after both axis sets because they refer to them.
      if (sortedCol.length() > 0) {
        SELECTClause.append(sortedCol);
      }

      if (sortedRow.length() > 0) {
        SELECTClause.append(sortedRow);
      }

      // SELECT, optional NON EMPTY, the column label, any DIMENSION PROPERTIES, then ON COLUMNS.
      SELECTClause.append(newline);
      SELECTClause.append("SELECT ");

      if (isNonEmpty) {
        SELECTClause.append(" NON EMPTY ");
      }

      SELECTClause.append(columnLabel);

      if (columnProperty.size() > 0) {
        String columnPropertyString = buildPropeties(Role.COLUMN,
            columnProperty, columnRelativeProperty);
        SELECTClause.append(columnPropertyString);
      }

      SELECTClause.append(" ON COLUMNS ");

      // rowSelect was already copied into the clause, so this append only makes the length test
      // below true and forces the ON ROWS axis.
      if (measureInRowTotaling.length() > 2 && onlyMeasuresOnRow
          && (totalType.equalsIgnoreCase(BusinessQuery.ALLTOTAL)
              || totalType.equalsIgnoreCase(BusinessQuery.GRANDTOTAL) || totalType
              .equalsIgnoreCase(BusinessQuery.SUBTOTAL))) {

        rowSelect.append(rowBuffer);
      }

      if (rowSelect.length() > 0) {
        SELECTClause.append(", ");

        if (isNonEmpty) {
          SELECTClause.append(" NON EMPTY ");
        }

        SELECTClause.append(rowLabel);

        if (rowProperty.size() > 0) {
          String rowPropertyString = buildPropeties(Role.ROW, rowProperty,
              rowRelativeProperty);

          if (rowPropertyString.length() > 0) {
            SELECTClause.append(rowPropertyString);
          }
        }
        SELECTClause.append(" ON ROWS ");
      }

      // Totals raised for fractions in buildWITHClause are set back here; Sub flags restore
      // SUBTOTAL.
      if (isFractionalTotalExpressionTurnOnTotalingRow) {
        model.setTotalType(BusinessQuery.TOTAL_NONE, Role.ROW);
      }
      if (isFractionalTotalExpressionTurnOnTotalingColumn) {
        model.setTotalType(BusinessQuery.TOTAL_NONE, Role.COLUMN);
      }
      if (isFractionalTotalExpressionTurnOnTotalingRowSub) {
        model.setTotalType(BusinessQuery.SUBTOTAL, Role.ROW);
      }
      if (isFractionalTotalExpressionTurnOnTotalingColumnSub) {
        model.setTotalType(BusinessQuery.SUBTOTAL, Role.COLUMN);
      }


      StringBuffer pageBuffer = new StringBuffer();

      iterator = pages.iterator();

      openParenthesesCount = 0;

      // One page item is written as ", ({[&1Year]}" and the final ", " becomes ")", giving ,
      // ({[&1Year]}) ON PAGES.
      if (pages.size() == 1) {
        pageBuffer.append(", (");
        ++openParenthesesCount;
      }

      while (iterator.hasNext()) {
        DataItem resultItem = (DataItem) iterator.next();

        if (iterator.hasNext()) {
          pageBuffer.append("CROSSJOIN");
          pageBuffer.append("(");
          ++openParenthesesCount;
        }

        pageBuffer.append("{");
        itemL = resultItemMap.get(resultItem).toString();

        if (resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) {
          int quotePosition = itemL.indexOf("'");
          if (quotePosition > -1) {
            itemL = itemL.replaceAll("'", "''");
          }
        }
        pageBuffer.append(itemL);
        pageBuffer.append("}, ");

      }// pages

      if (pageBuffer.length() > 2) {
        StringBuffer closeParentheses = new StringBuffer();
        for (int i = 0; i < openParenthesesCount; i++) {
          closeParentheses.append(")");
        }

        pageBuffer.replace(pageBuffer.length() - 2, pageBuffer.length(),
            closeParentheses.toString());
        pageBuffer.append(" ON PAGES ");

      }

      SELECTClause.append(pageBuffer);
      return SELECTClause.toString();
    } catch (Exception ex) {
      // Any failure is wrapped so callers handle one exception type.
      throw new GenerationException(ex);
    }
  }

	/**
	 * This method generates the
	 * 
	 * <pre> ORDER </pre>

	 * @param labelTemp
	 * @return
	 */
	private String buildFinalSort(String labelTemp) {
		// Uses the first sorted result item whose expression is a Hierarchy in a dimension with a
		// non-zero type, and stops after it.
		Iterator iter = model.getResultItems().iterator();
		StringBuffer finalSortBuffer = new StringBuffer();

		try {
		while (iter.hasNext()) {
			DataItem _resultItem = (DataItem) iter.next();
			DataItemActionType sortDirection = _resultItem.getSortDirection();
			// is it a sorted column ?
			if (sortDirection != DataItemActionType.SORT_NONE) {
				ExpressionInterface expression = _resultItem.getExpression();
				String sortName = null;
				if (expression instanceof Hierarchy) {
					Hierarchy omaH = (Hierarchy) expression;
					Dimension omaD = omaH.getOwningDimension();
					int dimType = omaD.getDimensionType();
					if (dimType != 0) {
						// see if it is a dimension, hierarchy, level or member
						if (expression instanceof Dimension) {
							Dimension dim = (Dimension) expression;
							sortName = "[" + dim.getDimensionName() + "]";
						} else if (expression instanceof Hierarchy) {
							Hierarchy hie = (Hierarchy) expression;
							sortName = "[" + hie.getHierarchyName() + "]";
						} else if (expression instanceof com.ralnoro.iquery.metadata.physical.Level) {
							com.ralnoro.iquery.metadata.physical.Level level = (com.ralnoro.iquery.metadata.physical.Level) expression;
							sortName = "[" + level.getDimensionName() + "]";
						} else if (expression instanceof Member) {
							Member mem = (Member) expression;
							sortName = "[" + mem.getMemberName() + "]";
						} else if (expression instanceof ResourceAwareStringExpression) {
							// if we've got a COLUMN reference, try to replace
							// it with hierarchy name
							sortName = BusinessQueryOLAPUtil.getHierarchyName(
									model, _resultItem);
						}

						if (sortName != null) {
							// Produces 'ORDER(label,[name].CURRENTMEMBER.CAPTION, ASC)';
							// hierarchical sorts use ASC or DESC and plain sorts BASC or BDESC.
							finalSortBuffer.append("'");
							finalSortBuffer.append("ORDER(");
							finalSortBuffer.append(labelTemp);
							finalSortBuffer.append(",");
							finalSortBuffer.append(sortName);
							finalSortBuffer.append(".CURRENTMEMBER.CAPTION");

							if (sortDirection == DataItemActionType.SORT_HIERARCHICAL_ASCENDING) {
								finalSortBuffer.append(", ASC)");
							} else if (sortDirection == DataItemActionType.SORT_HIERARCHICAL_DESCENDING) {
								finalSortBuffer.append(", DESC)");
							} else if (sortDirection == DataItemActionType.SORT_ASCENDING) {
								
								finalSortBuffer.append(", BASC)");
							} else if (sortDirection == DataItemActionType.SORT_DESCENDING) {
								finalSortBuffer.append(", BDESC)");
							}
							finalSortBuffer.append("'");
							break;
						}
					}
				}
			}
		}
		} catch (MetadataException e) {
			// A metadata failure is logged and whatever was built so far, usually empty, is
			// returned.
			if (_logger.isEnabled(Level.ERROR)) {
				_logger
						.error(
								IQDataServicesResourceBundle
										.getStringResource("DataItemSortBadHierarchyName.txt"),
								e);
			}
		}
		return finalSortBuffer.toString();
	}

	/**
	 * This method builds the properties for the dimensions
	 * 
	 * @param role
	 * @param propertyList
	 * @param propertyAddress
	 * @return
	 */
	protected String buildPropeties(Role role, List propertyList,
			List propertyAddress) {
		// propertyList and propertyAddress are parallel by index; for address Geo with properties
		// Pop and Area the result is " DIMENSION PROPERTIES  [Geo].[Pop], [Geo].[Area]".
		Iterator rI = propertyAddress.iterator();
		int ct = 0;
		int ctt = 0;
		StringBuffer buildPropMDX = new StringBuffer();
		buildPropMDX.append(" DIMENSION PROPERTIES ");
		while (rI.hasNext()) {
			String dimAddress = rI.next().toString();
			List propList = (List) propertyList.get(ct);
			Iterator rIL = propList.iterator();
			while (rIL.hasNext()) {
				String valueInList = rIL.next().toString();
				// Empty property names are skipped; with none written the method returns an empty
				// string.
				if (valueInList.length() > 0) {
					buildPropMDX.append(" [");
					buildPropMDX.append(dimAddress);
					buildPropMDX.append("].[");
					buildPropMDX.append(valueInList);
					buildPropMDX.append("]");
					if (rIL.hasNext()) {
						buildPropMDX.append(",");
					}
					ctt++;
				}
			}
			ct++;
			if (rI.hasNext()) {
				buildPropMDX.append(",");
			}
		}
		if (ctt == 0) {
			return "";
		}
		return buildPropMDX.toString();
	}

	/**
	 * This method builds the FROM clause of the query
	 * 
	 * @return
	 * @throws GenerationException
	 */
	protected String buildFROMClause() throws GenerationException {
		try {
			List resultItems = model.getResultItems();
			resultItems = eliminateHiddenRoles(resultItems);
			// The cube name comes from the first remaining result item; an empty list fails and is
			// wrapped as a GenerationException.
			DataItem firstResultItem = (DataItem) resultItems.get(0);
			String cubeName = BusinessQueryOLAPUtil.getCubeName(model,
					firstResultItem);

			StringBuffer FROMClause = new StringBuffer();
			FROMClause.append(newline);
			FROMClause.append("FROM ");
			FROMClause.append("[" + cubeName + "]");
			return FROMClause.toString();
		} catch (Exception ex) {
			throw new GenerationException(ex);
		}
	}

	/**
	 * Applies any query steps associated with the data model.
	 * 
	 * @param role
	 * @throws GenerationException
	 */
	private String applyQuerySteps(Role role, StringBuffer buffer, Map resultMap)
			throws GenerationException {
		// Apply the steps contained in the query.
		if (applyBQSteps) {
			List<StepInterface> steps = model.getSteps(role);
			// Only query-level steps for the role are applied; the buffer's contents are replaced
			// by the StepManager output.
			if (!steps.isEmpty()) {
				StepManager stepManager = new StepManager(model, role);
				String MDXColumn = buffer.toString();
				String StepQueryExpression = null;
				try {
					StepQueryExpression = stepManager.generateMDX(model,
							MDXColumn);
				} catch (GenerationException e) {
					throw new GenerationException(e);
				}
				buffer.delete(0, buffer.length());
				buffer.append(StepQueryExpression);
				// Each call with steps overwrites the flag, so the row result replaces the column
				// result only when rows have steps.
				isMultiSortWithQueryFilter = stepManager
						.isMultiSortWithQueryFilter();
			}
		}
		return buffer.toString();
	}

	/**
	 * Doubles single quotes because definitions are enclosed in single quotes, for example O'Neil
	 * becomes O''Neil.
	 */
	private String replaceQuoteWithDoubleQuote(String checkLabel) {
		String checkLab = checkLabel;
		int quotePosition = checkLabel.indexOf("'");
		if (quotePosition > -1) {
			return checkLab.replaceAll("'", "''");
		}
		return checkLabel;
	}

	protected String buildWHEREClause() throws GenerationException {
		try {
			StringBuffer WHEREClause = new StringBuffer();
			// Each branch below opens " WHERE (" only if nothing has opened it yet.
			boolean needWHEREKeyword = true; // prevents the WHERE keyword from
			// being appended more than once

			List resultItems = model.getResultItems();
			resultItems = eliminateHiddenRoles(resultItems);
			resultItems = eliminateBackgroundRoles(resultItems);
			Iterator iterator = resultItems.iterator();
			DataItem resultItem, singleUnassignedMeasure = null;
			Role role;
			StructureOfDataItem structure;
			int measureCount = 0;
			while (iterator.hasNext()) {
				resultItem = (DataItem) iterator.next();
				role = model.getResultItemRole(resultItem);
				structure = resultItem.getStructure();
				boolean isBackground = false;

				// Items go on the slicer when they are background, or hidden and either
				// non-measure resource-aware, carrying steps, or registered as slicer hierarchies.
				if (role == null) {
					isBackground = false;
				} else if (role.equals(Role.BACKGROUND)) {
					isBackground = true;
				} else if (role.equals(Role.HIDDEN)
						&& !structure.equals(StructureOfDataItem.STRUCTURE_MEASURE)
						&& (resultItem.getExpression() instanceof ResourceAwareStringExpression)) {
					isBackground = true;
				} else if (role.equals(Role.HIDDEN)
						&& resultItem.getSteps().size() > 0) {
					isBackground = true;
				} else if (role.equals(Role.HIDDEN)
						&& specialHierachyForSlicer.containsKey(resultItem
								.getLabel())) {
					isBackground = true;
				}

				if (isBackground) {
					if (needWHEREKeyword) {
						WHEREClause.append(" WHERE (");
						needWHEREKeyword = false;
					}
					// A single-member step item is written as its member; any other slicer item as
					// its resultItemMap name, which must exist from the WITH pass.
					if (slicerStepWhereOn && sliceStepWhereList.contains(resultItem)) {
						WHEREClause.append(sliceStepWhereMap.get(resultItem));
						WHEREClause.append(", ");
					} else {

					String itemL = resultItemMap.get(resultItem).toString();
					if (resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) {
						int quotePosition = itemL.indexOf("'");
						if (quotePosition > -1) {
							itemL = itemL.replaceAll("'", "''");
						}
					}
					WHEREClause.append(itemL);
					WHEREClause.append(", ");
					}
				} else {
					// singleUnassignedMeasure survives only when the first measure has no role and
					// no later measure follows it.
					if (structure == StructureOfDataItem.STRUCTURE_MEASURE) {
						measureCount++;
						if (role == null && measureCount == 1) {
							singleUnassignedMeasure = resultItem;
						} else {
							singleUnassignedMeasure = null;
						}
					}
				}
			}
			// When no measure was counted in the WITH pass, the first hidden measure is put on the
			// slicer.
			if (firstMeasureHidden != null && numberOfMeasuresCount == 0
					&& singleUnassignedMeasure == null) {
				singleUnassignedMeasure = firstMeasureHidden;
			}
			if (singleUnassignedMeasure != null) {
				if (needWHEREKeyword) {
					WHEREClause.append(" WHERE (");
					needWHEREKeyword = false;
				}
				WHEREClause.append(resultItemMap.get(singleUnassignedMeasure));
				WHEREClause.append(", ");
			}

			List filters = model.getEffectiveFilters();
			Iterator filIt = filters.iterator();
			FilterItem filter;
			DataItem filterDataItem;

			int sF = sliceWhereList.size();

			// Slicer with other filters, or slicer on filters applied in the
			// slicer
			if (filters.size() > 0	&& (slicerWhereOnWithOtherFilter || slicerWhereOn ) && sF > 0) {
				if (needWHEREKeyword) {
					WHEREClause.append(" WHERE (");
					needWHEREKeyword = false;
				}
				for (int i = 0; i < sF; i++) {
					String slicerWhereStr = (String) sliceWhereList.get(i);
					WHEREClause.append(slicerWhereStr);
					WHEREClause.append(", ");
				}
				if (WHEREClause.length() > 2) {
					WHEREClause.replace(WHEREClause.length() - 2, WHEREClause
							.length(), ")");
				}
			}
			// Slicer ON Property ONLY and it has a value on WHERE CLAUSE
			else if (filters.size() > 0 && slicerWhereOnProperty && sF > 0
					&& WHEREClause.length() > 0) {

				// With background items eliminated and a WHERE already open, slicer strings are
				// added without their outer braces.
				for (int i = 0; i < sF; i++) {
					String slicerWhereStr = (String) sliceWhereList.get(i);
					boolean s1 = slicerWhereStr.startsWith("{");
					if (s1) {
						slicerWhereStr = slicerWhereStr.substring(1);
					}
					boolean s2 = slicerWhereStr.endsWith("}");
					if (s2) {
						slicerWhereStr = slicerWhereStr.substring(0,
								slicerWhereStr.length() - 1);
					}
					WHEREClause.append(slicerWhereStr);
					WHEREClause.append(", ");
				}
				if (WHEREClause.length() > 2) {
					WHEREClause.replace(WHEREClause.length() - 2, WHEREClause
							.length(), ")");
				}
				moreThanOneBackground = false;
			}
			// Regular Filter
			else {
				// Otherwise each orphaned filter adds its AGGREGATE member, and slicer strings are
				// written once for filters sent to the slicer; this branch also closes a WHERE
				// opened above when there are no filters.
				boolean isAlreadyAppliedToSlicer = false;
				while (filIt.hasNext()) {
					filter = (FilterItem) filIt.next();
					filterDataItem = getOrphanedFilterDataItem(resultItems,
							filter);
					if (filterDataItem != null) {
						if (needWHEREKeyword) {
							WHEREClause.append(" WHERE (");
							needWHEREKeyword = false;
						}
						Object element = filterDataItemMap.get(filterDataItem);
						if ((element != null)
								&& (!appliedOnSlicerWhereList
										.contains(filterDataItem))) {
							
							WHEREClause.append(element.toString());
							WHEREClause.append(", ");
						} else if (sF > 0 && !isAlreadyAppliedToSlicer) {

							for (int i = 0; i < sF; i++) {

								String slicerWhereStr = (String) sliceWhereList
										.get(i);
								WHEREClause.append(slicerWhereStr);
								WHEREClause.append(", ");
								isAlreadyAppliedToSlicer = true;
							}
						}
					}
				}
				if (WHEREClause.length() > 2) {
					WHEREClause.replace(WHEREClause.length() - 2, WHEREClause
							.length(), ")");
				}

			}
			return WHEREClause.toString();

		} catch (Exception ex) {
			throw new GenerationException(ex);
		}

	}

	protected String addFiltersWithoutResultItems(List resultItems)
			throws Exception {

		StringBuffer mdxFilter = new StringBuffer();
		// Every effective filter must name at least one data item, since getOrphanedFilterDataItem
		// reads the first.
		List filters = model.getEffectiveFilters();
		Iterator iterator = filters.iterator();
		FilterItem filter = null;
		while (iterator.hasNext()) {
			filter = (FilterItem) iterator.next();
			ExpressionInterface filterExpression = filter.getExpression();
			DataItem filterDataItem = getOrphanedFilterDataItem(resultItems,
					filter);
			// is this Member ?
			boolean continueIt = true;
			// Member filters on items outside the result go to the slicer when negated, when the
			// hierarchy check fails, or when exactly one member is picked.
			if (filterDataItem != null
					&& filterExpression instanceof MemberFilterExpression) {
				MemberFilterExpression filterM = (MemberFilterExpression) filterExpression;
				List listD = filterM.getMemberNames();
				boolean aggregate = true;
				// negated filters are not aggregated
				if (filterM.isNegated()) {
					aggregate = false;
				}
				// check Hierarchy Security
				continueIt = checkHierSecurity(filterDataItem);
				if (!continueIt) {
					aggregate = false;
				}
				// is the List Pick One?
				if (listD.size() == 1) {
					aggregate = false;
				}
				if (!aggregate) {
					String asCl = buildAsClauseForOrphanedFilter(filter,
							filterDataItem);
					// with several filters, strip the enclosing braces
					if (filters.size() > 1) {
						boolean s1 = asCl.startsWith("{");
						if (s1) {
							String  m1 = asCl.substring(1);

							asCl = m1;
						}
						boolean s2 = asCl.endsWith("}");
						if (s2) {
							String  m2 = asCl.substring(0, asCl
									.length() - 1);

							asCl = m2;
						}
					}
					// Slicer Where
					sliceWhereList.add(asCl);
					appliedOnSlicerWhereList.add(filterDataItem);
					slicerWhereOn = true;
					// Nulling the item skips the SET and MEMBER below for this filter.
					filterDataItem = null; // handled by the slicer instead of a SET/MEMBER
				}
			}
			if (filterDataItem != null) {

				// SET [&1label] AS '...'
				StringBuffer label1 = new StringBuffer();
				// Other orphaned filters become SET [&1Label] AS 'filtered set' followed by MEMBER
				// hierarchy.[&1Label] AS 'AGGREGATE([&1Label])', and the member name is recorded
				// for the WHERE clause.
				mdxFilter.append(newline);
				mdxFilter.append("SET ");
				label1.append("[&1");
				label1.append(filterDataItem.getLabel());
				label1.append("]");
				mdxFilter.append(label1);
				mdxFilter.append(" AS");
				mdxFilter.append(newline + newtab);
				mdxFilter.append("'");

				String asClause = buildAsClauseForOrphanedFilter(filter,
						filterDataItem);
				mdxFilter.append(asClause);

				mdxFilter.append("' ");

				// MEMBER hierarchy.[&1label] AS 'AGGREGATE([&1label])'
				mdxFilter.append(newline);
				mdxFilter.append("MEMBER ");

				StringBuffer label2 = new StringBuffer();

				String hierarchyName = BusinessQueryOLAPUtil.getHierarchyName(
						model, filterDataItem);

				label2.append(hierarchyName);
				label2.append(".[&1");
				label2.append(filterDataItem.getLabel());
				label2.append("]");
				mdxFilter.append(label2);

				mdxFilter.append(" AS");
				mdxFilter.append(newline + newtab);

				mdxFilter.append("'");
				StringBuffer measureAsClause = new StringBuffer();
				measureAsClause.append("AGGREGATE(");
				measureAsClause.append(replaceQuoteWithDoubleQuote(label1.toString()));
				measureAsClause.append(")'");
				mdxFilter.append(measureAsClause);
				filterDataItemMap.put(filterDataItem, label2.toString());
			}

		}
		return mdxFilter.toString();
	}

	/*
	 * Adds MEMBER definitions for the visible measures used by filters but not
	 * present in the result items
	 */
	protected String addPartsFiltersWithoutResultItems(List resultItems)
			throws Exception {
		// Unlike addFiltersWithoutResultItems, every orphaned data item of every filter is
		// considered, not only the first.
		StringBuffer mdxFilter = new StringBuffer();
		List filters = model.getEffectiveFilters();
		Iterator iterator = filters.iterator();
		FilterItem filter = null;
		while (iterator.hasNext()) {
			filter = (FilterItem) iterator.next();
			List filterDataItems = getOrphanedFilterDataItems(resultItems,
					filter);
			if (filterDataItems == null) {
				filterDataItems = new ArrayList();
			}

			Iterator iterator2 = filterDataItems.iterator();
			DataItem filterDataItem;
			while (iterator2.hasNext()) {
				filterDataItem = (DataItem) iterator2.next();
				// only measures that are not hidden
				if (filterDataItem != null
						&& filterDataItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE
						&& !isHiddenItem(filterDataItem)) {
					buildMDXForOrphans(filterDataItem, mdxFilter);
				}
			}
		}
		return mdxFilter.toString();

	}

	private void buildMDXForOrphans(DataItem item, StringBuffer mdxFilter) {
		StringBuffer label = new StringBuffer();
		String hierarchyName = null;
		try {
			// Without a hierarchy name the item is skipped with a warning.
			hierarchyName = BusinessQueryOLAPUtil.getHierarchyName(model, item);
		} catch (MetadataException me) {
			if (_logger.isEnabled(Level.WARN)) {
				_logger.warn(me.getLocalizedMessage(), me);
			}
			return;
		}
		// The member is named hierarchyName.[&1Label], with quotes in the label doubled.
		label.append(hierarchyName);
		label.append(".[&1");
		String _checkLabel = replaceQuoteWithDoubleQuote(item.getLabel());
		label.append(_checkLabel);
		label.append("]");

		ExpressionInterface ex = item.getExpression();
		// A time measure, or an item without an AS clause, is skipped and nothing is appended.
		if (ex instanceof TimeExpressionMeasure) {
			return;
		}
		
		String asClause = buildCoreExpressionWithMetaI(item, metaI,
				totalPercentTemp);
		if (asClause == null) {
			return;
		}

		mdxFilter.append(newline);
		mdxFilter.append("MEMBER ");
		mdxFilter.append(label);

		mdxFilter.append(" AS");
		mdxFilter.append(newline + newtab);

		mdxFilter.append("'");
		mdxFilter.append(asClause);
		mdxFilter.append(" '");
	}

	/*
	 * Collects the data items referenced by the given expression parts
	 */
	private void processOrphanedExpression(Iterator iterator, List dataItemsFound)
			{
		// References are resolved one level to their base item; other expressions contribute the
		// data items they reference directly.
		while (iterator.hasNext()) {
			Object obj = iterator.next();
			// DataItemReference
			if (obj instanceof DataItemReference) {
				DataItem da = ((DataItemReference) obj).getBaseDataItem();
				dataItemsFound.add(da);
			} else if (obj instanceof DataItem) {
				DataItem da = (DataItem) obj;
				dataItemsFound.add(da);
			} else if (obj instanceof ExpressionInterface) {
				ExpressionInterface e = (ExpressionInterface) obj;
				List daInExpression = e.getResources(DataItem.class, BusinessModel.SEARCH_NONRECURSIVELY);
				int index;
				DataItem da;
				for (index = 0; index < daInExpression.size(); index++) {
					da = (DataItem) daInExpression.get(index);
					dataItemsFound.add(da);
				}
			}
		}
	}

	/*
	 * Adds MEMBER definitions for the visible measures used by data based and
	 * rank steps but not present in the result items
	 */
	protected String addPartsStepsWithoutResultItems(List resultItemsWithStep)
			throws Exception {

		StringBuffer mdxStep = new StringBuffer();
		DataItem resultItem;
		int end = resultItemsWithStep.size();
		List dataItemsFound = new ArrayList();
		// Collects data items from both sides of data-based filter steps and from rank qualifiers
		// of each result item's steps.
		for (int i = 0; i < end; i++) {
			resultItem = (DataItem) resultItemsWithStep.get(i);
			List stepsCheck = resultItem.getSteps();
			if (stepsCheck != null && stepsCheck.size() > 0) {
				Iterator iterator2 = stepsCheck.iterator();
				while (iterator2.hasNext()) {
					StepInterface step = (StepInterface) iterator2.next();
					if (step instanceof DataItemDataBasedFilter) {
						DataItemDataBasedFilter daF = (DataItemDataBasedFilter) step;
						List leftExp = daF.getLeftExpression();
						if (leftExp != null) {
							processOrphanedExpression(leftExp.iterator(),
									dataItemsFound);
						}
						List rightExp = daF.getRightExpression();
						if (rightExp != null) {
							processOrphanedExpression(rightExp.iterator(),
									dataItemsFound);
						}
					} else if (step instanceof DataItemRankFilter) {
						DataItemRankFilter daR = (DataItemRankFilter) step;
						List rankQual = daR.getRankQualifiers();
						if (rankQual != null) {
							processOrphanedExpression(rankQual.iterator(),
									dataItemsFound);
						}
					}
				}
			}
		}
		// For Each DataItem, is it included in ResultItems?

		if (dataItemsFound.size() > 0) {
			// Only items not already in the result list, after full reference resolution, are
			// defined; each once.
			List orphanedStepDataItems = getOrphanedStepDataItems(
					resultItemsWithStep, dataItemsFound);

			if (orphanedStepDataItems != null) {
				Iterator iterator2 = orphanedStepDataItems.iterator();
				DataItem dataItem;
				while (iterator2.hasNext()) {
					dataItem = (DataItem) iterator2.next();
					// only measures that are not hidden
					if (dataItem != null
							&& dataItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE
							&& !isHiddenItem(dataItem)) {
						buildMDXForOrphans(dataItem, mdxStep);
					}
				}

			}
		}
		return mdxStep.toString();
	}

    /**
     * addFilterItemToDataItem, if a respect filter is related to the data item, an MDX Filter step is
     * generated with this data item.
     * 
     * @param resultItem the data item to filter
     * @param coreExpression the MDX already generated for the data item
     * @return the MDX expression, with the filter steps applied if any filter relates to the data item
     * @throws GenerationException
     */
    protected String addFilterItemToDataItem(final DataItem resultItem, final String coreExpression) throws GenerationException {
        // Get filter items in the data selection model
        final List filters = this.model.getEffectiveFilters();
        final Iterator iterator = filters.iterator();
        FilterItem filter = null;
        ExpressionInterface filterDataItem = null;
        final List listOfFilterForDataItem = new ArrayList();
        ExpressionInterface exprFilter = null;
        boolean found = false;
        // Finds every effective filter whose compared data item is the result item, comparing by
        // identity after resolving references.
        while (iterator.hasNext() == true) {
            filter = (FilterItem) iterator.next();
            exprFilter = filter.getExpression();
            if (!(exprFilter instanceof BaseFilterExpression) && !(exprFilter instanceof DataBasedFilterExpression_Between) ) {
            	// A multiple condition is taken as a whole when its first matching sub-expression
            	// compares this item; later sub-expressions are not checked.
            	if (exprFilter instanceof MultipleConditionalExpression) {
            		MultipleConditionalExpression baseMultiExprFilter = (MultipleConditionalExpression) exprFilter;
            		final List expressionMulti = baseMultiExprFilter.getExpressionList();
            		final int endOfFiltersM = expressionMulti.size();
            		for (int i = 0; i < endOfFiltersM; i++) {
            			final Object exprC = expressionMulti.get(i);
            			if ((exprC instanceof BaseFilterExpression) || (exprC instanceof DataBasedFilterExpression_Between)) {
		            		if (exprC instanceof BaseFilterExpression) {
		            			final BaseFilterExpression baseExprFilter = (BaseFilterExpression) exprC;
		            			filterDataItem = baseExprFilter.getWhatToCompare();
		            		} else {
		            			final DataBasedFilterExpression_Between baseExprFilter2 = (DataBasedFilterExpression_Between) exprC;
		            			filterDataItem = baseExprFilter2.getWhatToFilter();
		            		}
		
		            		while (filterDataItem instanceof DataItemReference) {
		                        filterDataItem = ((DataItemReference) filterDataItem).getBaseDataItem();
		                        if (filterDataItem instanceof DataItem) {
		                            break;
		                        }
		                    }
		
		                    DataItem resultDataItem = resultItem;
		                    while (resultDataItem instanceof DataItemReference) {
		                        resultDataItem = ((DataItemReference) resultDataItem).getBaseDataItem();
		                    }
		
		                    if (resultDataItem == filterDataItem) {
		                        found = true;
		                        if (found == true) {
		                            listOfFilterForDataItem.add(filter);
		                        }
		
		                        // check filter data item against based data item of a data item
		                        // reference recursively
		                        DataItem tempItem = resultItem;
		                        while ((tempItem instanceof DataItemReference) && (found == false)) {
		                            tempItem = ((DataItemReference) tempItem).getBaseDataItem();
		                            if (filterDataItem == tempItem) {
		                                found = true;
		                                listOfFilterForDataItem.add(filter);
		                            }
		                        }
		                        break;
		                    }
            			}
            		}
            	}
                // Filter types other than base, between and multiple conditions are not tied to
                // data items.
                continue;
            }

            if (exprFilter instanceof BaseFilterExpression) {
            	final BaseFilterExpression baseExprFilter = (BaseFilterExpression) exprFilter;
            	filterDataItem = baseExprFilter.getWhatToCompare();
            } else {
            	DataBasedFilterExpression_Between baseExprFilter = (DataBasedFilterExpression_Between) exprFilter;
            	filterDataItem = baseExprFilter.getWhatToFilter();
            }
            // resolve data item references down to the underlying data item
            while ((filterDataItem instanceof ExpressionInterface)
                    && ((filterDataItem instanceof DataItemReference) || !(filterDataItem instanceof DataItem))) {
                filterDataItem = ((DataItemReference) filterDataItem).getBaseDataItem();
                if (!(filterDataItem instanceof DataItemReference) && filterDataItem instanceof DataItem) {
                    break;
                }
            }

            DataItem resultDataItem = resultItem;
            while (resultDataItem instanceof DataItemReference) {
            	resultDataItem = ((DataItemReference) resultDataItem).getBaseDataItem();
            }

            if (resultDataItem == filterDataItem) {
                found = true;
                if (found == true) {
                    listOfFilterForDataItem.add(filter);
                }

                // check filter data item against based data item of a data item
                // reference recursively
                DataItem tempItem = resultItem;
                while ((tempItem instanceof DataItemReference) && (found == false)) {
                    tempItem = ((DataItemReference) tempItem).getBaseDataItem();
                    if (filterDataItem == tempItem) {
                        found = true;
                        listOfFilterForDataItem.add(filter);
                    }
                }
            }
        }

        // if found filter for data item then generate MDX for filter steps and add them to MDX
        // snippet already generated for this data item
        String MDXExpression = coreExpression;
        // Matching filters are combined with AND into one compound step that StepManager wraps
        // around the core expression; with none the expression is returned unchanged.
        if (found == true) {
            final CompoundStep filterStepForDataItem = new CompoundStep();
            final int endOfFilters = listOfFilterForDataItem.size();
            for (int i = 0; i < endOfFilters; i++) {
                final FilterItem filterOfDataItem = (FilterItem) listOfFilterForDataItem.get(i);
                final ExpressionInterface filterExpression = filterOfDataItem.getExpression();
                final StepInterface step = generateSteps(filterExpression);
                filterStepForDataItem.addStep(step);
                filterStepForDataItem.setConditionType("AND");
            }

            final StepManager manager = new StepManager(filterStepForDataItem);
            MDXExpression = manager.generateMDX(this.model, coreExpression);
        }

        return MDXExpression;
    }
    
    /**
     * generateSteps, generate step based on filter expression type
     * 
     * @param filterExpression the filter expression
     * @return the generated step, or null for an unsupported expression type
     */
    protected StepInterface generateSteps(final ExpressionInterface filterExpression) {
        // Returns null for expression types not listed here; callers pass that result on.
        StepInterface filterStep = null;
        // A compound condition becomes a compound step: left step, the AND or OR, then the right
        // step, with the negation copied.
        if (filterExpression instanceof CompoundConditionalExpression) {
        	final ExpressionInterface leftExpression = ((CompoundConditionalExpression) filterExpression).getLeftExpression();
            final ConditionalRelationType relationType = ((CompoundConditionalExpression) filterExpression).getRelationType();
            final ExpressionInterface rightExpression = ((CompoundConditionalExpression) filterExpression).getRightExpression();
            final boolean isNegated = ((CompoundConditionalExpression) filterExpression).isNegated();
            final CompoundStep compoundStep = new CompoundStep();
            compoundStep.setNegated(isNegated);
            if (leftExpression != null) {
                compoundStep.addStep(generateSteps(leftExpression));
            }
            if ((leftExpression != null) && (rightExpression != null)) {
                if (relationType == ConditionalRelationType.AND) {
                    compoundStep.setConditionType("AND");
                } else if (relationType == ConditionalRelationType.OR) {
                    compoundStep.setConditionType("OR");
                }
            }
            if (rightExpression != null) {
                compoundStep.addStep(generateSteps(rightExpression));
            }
            filterStep = compoundStep;
            if (_logger.isInfoEnabled()) {
                _logger.info(IQDataServicesResourceBundle.getStringResource("MDXGenerationGenCompound.txt"));
            }
        } else if (filterExpression instanceof MultipleConditionalExpression) {
        	final MultipleConditionalExpression condition = (MultipleConditionalExpression) filterExpression;
            final ExpressionInterface[] expressions = condition.getExpressions();
            final ConditionalRelationType relationType = condition.getRelationType();
            final boolean isNegated = condition.isNegated();
            final CompoundStep compoundStep = new CompoundStep();
            compoundStep.setNegated(isNegated);
            // Each non-null sub-expression adds a step, and the relation is set between entries.
            for( int i = 0; i < expressions.length; i++ ) {
            	final ExpressionInterface expression = expressions[i];
                if (expression != null) {
                    compoundStep.addStep(generateSteps(expression));
                }

                if ( (i+1) < expressions.length) {
                    if (relationType == ConditionalRelationType.AND) {
                        compoundStep.setConditionType("AND");
                    } else if (relationType == ConditionalRelationType.OR) {
                        compoundStep.setConditionType("OR");
                    }                	
                }
            }
            filterStep = compoundStep;
            if (_logger.isInfoEnabled()) {
                _logger.info(IQDataServicesResourceBundle.getStringResource("MDXGenerationGenCompound.txt"));
            }
        }else if (filterExpression instanceof MemberFilterExpression) {
            filterStep = new DataItemMemberFilter();
            final boolean isNegate = ((MemberFilterExpression) filterExpression).isNegated();
            final List memberNames = ((MemberFilterExpression) filterExpression).getMemberNames();
            ((DataItemMemberFilter) filterStep).setMemberNames(memberNames);
            ((DataItemMemberFilter) filterStep).setIsNegated(isNegate);
            if (_logger.isInfoEnabled()) {
                _logger.info(IQDataServicesResourceBundle.getStringResource("MDXGenerationGenMember.txt"));
            }
        } else if (filterExpression instanceof DataBasedFilterExpression) {
            filterStep = new DataItemDataBasedFilter();
            final List leftExpression = ((DataBasedFilterExpression) filterExpression).getLeftExpression();
            ((DataItemDataBasedFilter) filterStep).setLeftExpression(leftExpression);
            final ComparisonOperator operator = ((DataBasedFilterExpression) filterExpression).getComparisonOperator();
            ((DataItemDataBasedFilter) filterStep).setOperator(operator);
            final List rightExpression = ((DataBasedFilterExpression) filterExpression).getRightExpression();
            ((DataItemDataBasedFilter) filterStep).setRightExpression(rightExpression);
            if (_logger.isInfoEnabled()) {
                _logger.info(IQDataServicesResourceBundle.getStringResource("MDXGenerationGenDataBased.txt"));
            }
        } else if (filterExpression instanceof DataBasedFilterExpression_Between) {
            // BETWEEN becomes two data-based steps joined by AND, value >= lower bound and value
            // <= upper bound; for 10 to 20 that is >= 10 AND <= 20, negated as a whole when the
            // expression is.
            final DataBasedFilterExpression_Between condition = (DataBasedFilterExpression_Between) filterExpression;
            final List whatToCompare = condition.getWhatToCompare();
            final List leftExpression = condition.getLowerBound();
            final List rightExpression = condition.getUpperBound();
            final boolean isNegated = condition.isNegated();
            final CompoundStep compoundStep = new CompoundStep();
            compoundStep.setNegated(isNegated);
            compoundStep.setConditionType("AND");
            final DataItemDataBasedFilter leftStep = new DataItemDataBasedFilter();
            leftStep.setLeftExpression(whatToCompare);
            leftStep.setOperator(ComparisonOperator.COMPARE_GE);
            leftStep.setRightExpression(leftExpression);
            compoundStep.addStep(leftStep);
            final DataItemDataBasedFilter rightStep = new DataItemDataBasedFilter();
            rightStep.setLeftExpression(whatToCompare);
            rightStep.setOperator(ComparisonOperator.COMPARE_LE);
            rightStep.setRightExpression(rightExpression);
            compoundStep.addStep(rightStep);

            filterStep = compoundStep;
            if (_logger.isInfoEnabled()) {
                _logger.info(IQDataServicesResourceBundle.getStringResource("MDXGenerationGenMember.txt"));
            }
        }
        else if (filterExpression instanceof TimeFilterFirstLastPeriodsExpression) {
        	final TimeFilterFirstLastPeriodsExpression condition = (TimeFilterFirstLastPeriodsExpression) filterExpression;
            final int nPeriods=condition.getnPeriods();
            final String searchDirection=condition.getSearchDirection();
            final String levelName=condition.getLevelName();
            filterStep = new DataItemTimeFirstLastPeriodsFilter(nPeriods,searchDirection,levelName);
            if (_logger.isInfoEnabled()) {
                _logger.info(IQDataServicesResourceBundle.getStringResource("MDXGenerationGenMember.txt"));
            }
        }
        else if (filterExpression instanceof TimeFilterNParallelPeriodsExpression) {
        	final TimeFilterNParallelPeriodsExpression condition = (TimeFilterNParallelPeriodsExpression) filterExpression;
            final int nPeriods=condition.getnPeriods();
            final String searchDirection=condition.getSearchDirection();
            final String levelName=condition.getLevelName();
            final String dateName=condition.getDateMember();
            filterStep = new DataItemTimeNParallelPeriodsFilter(nPeriods,searchDirection,levelName,dateName);
            if (_logger.isInfoEnabled()) {
                _logger.info(IQDataServicesResourceBundle.getStringResource("MDXGenerationGenMember.txt"));
            }
        }
        else if (filterExpression instanceof TimeFilterNPeriodsExpression) {
        	final TimeFilterNPeriodsExpression condition = (TimeFilterNPeriodsExpression) filterExpression;
            final int nPeriods=condition.getnPeriods();
            final String searchDirection=condition.getSearchDirection();
            final String dateName=condition.getDateMember();
            filterStep = new DataItemTimeNPeriodsFilter(nPeriods,searchDirection,dateName);
            if (_logger.isInfoEnabled()) {
                _logger.info(IQDataServicesResourceBundle.getStringResource("MDXGenerationGenMember.txt"));
            }
        }
        else if (filterExpression instanceof TimeRangeFilterExpression) {
        	final TimeRangeFilterExpression condition = (TimeRangeFilterExpression) filterExpression;
        	final String dateNameStart = condition.getStartDateMember();
        	final String dateNameEnd = condition.getEndDateMember();    
        	final String level = condition.getLevel();
        	
        	final DataItemTimeRangeFilter filterS = new DataItemTimeRangeFilter();
        	// Only the parts that are set are copied to the time range step.
        	if (dateNameStart != null) {
        		filterS.setStartDateMember(dateNameStart);
        	}
        	if (dateNameEnd != null) {
        		filterS.setEndDateMember(dateNameEnd);
        	}
        	if (level != null) {
        		filterS.setLevel(level);
        	}
        	filterStep = filterS;
        	if (_logger.isInfoEnabled()) {
        		_logger.info(IQDataServicesResourceBundle.getStringResource("MDXGenerationGenMember.txt"));
            }
        }            
         
        return filterStep;
    }
    
    
    /**
     * Given a data item where the expression exists on the OLAP DataSource, generate an expression
     * 
     * @param dataItem - The BMA DataItem for which the expression exists on the OLAP Server.
     * @return expression
     */
    public static String buildCoreExpression(final DataItem dataItem) throws GenerationException {
        // MDX core expressions build
        final List totalPercentTemp = new ArrayList();

        // Builds a temporary data selection from the item's business model to find the cube and
        // open a connection of its own.
        final BusinessModel model = dataItem.getBusinessModel();

        // create a new data selection model to extract DataSourceCube information
        // for creating an OLAP connection
        final DataSelection ds = DataSelectionFactory.newDataSelection(model);
        try {
        // Only OLAP models are accepted.
        if (!ds.getStructure().isOLAP()) {
        	final MessageFormatter mft = IQDataServicesResourceBundle.getMessageFormatter("MetadataProviderNoValidModel.txt");
        	ConnectionUtil.LoggerErrorWithObjects(_logger, mft, ds);        	
        	throw new GenerationException(mft);
        }

        // Determine computational locale to use...
        final Locale computationalLocale = LocaleUtilities.getDefaultComputationalLocale(ds);

        // create an OLAP connection
        final RetrievalPolicy userSessionPolicy = new RetrievalPolicy();
        userSessionPolicy.getConnectionConfiguration().setConnectionLifetime(1);

        OLAPConnectionResource olapConnection = null;
        try {
            final DataSourceCube dataCube = OLAPUtilities.findDataSourceCube(ds);
            OLAPUtilities.findCubeName(dataCube);
            final SoftwareServer softwareServer = OLAPUtilities.findSoftwareServer(dataCube);
            final LogicalServerInterface logicalServer = OLAPUtilities.findLogicalServerInterface(softwareServer);
            olapConnection = OLAPConnectionInfoUtil.getOLAPConnectionResource(ds, logicalServer, userSessionPolicy, computationalLocale);
        } catch (MetadataException e) {
        	ConnectionUtil.LoggerErrorWithObjects(_logger, e, dataItem, model);        	
            throw MDXGenerationUtil.newGenerationException(null, ds, e);
        }

        // Same session helper as generateInstructions; a null session yields a null interface.
        final MetadataInterface _metaI = getISession(olapConnection);

        // MDX
        final StringBuffer coreExpression = new StringBuffer();
        final com.ralnoro.iquery.metadata.expr.ExpressionInterface expression = dataItem.getExpression();
        if (expression instanceof com.ralnoro.iquery.metadata.physical.Dimension) {
            final String dimension = getDimensionExpression((Dimension) expression);
            coreExpression.append(dimension);
        } else if (expression instanceof com.ralnoro.iquery.metadata.physical.Hierarchy) {
            final String startingLevelName = getStartingLevel(dataItem);
            final String hierarchy = getHierarchyExpression((Hierarchy) expression, _metaI, startingLevelName);
            coreExpression.append(hierarchy);
        } else if (expression instanceof com.ralnoro.iquery.metadata.physical.Level) {
            final String level = getLevelExpression((com.ralnoro.iquery.metadata.physical.Level) expression);
            coreExpression.append(level);
        } else if (expression instanceof com.ralnoro.iquery.metadata.physical.Measure) {
            final String measure = getMeasureExpression((Measure) expression);
            coreExpression.append(measure);
        }
        // Fraction of Total case
        else if (expression instanceof FractionOfTotalExpression) {
        	// A fraction of total has no core expression here; an empty string is used and an
        	// error logged.
        	coreExpression.append("");
        	if (_logger.isEnabled(Level.ERROR)) {
                 _logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationFractionOfTotalExpression.txt"));
             }
        }
        // ResourceAwareStringExpression case for WhereClause filter only
        else if (expression instanceof ResourceAwareStringExpression) {
        	final ResourceAwareStringExpression resourceExp = (ResourceAwareStringExpression) expression;
            // Each resource is mapped to its MDX text and the expression is rendered with that
            // map; a metadata failure returns null.
            try {
                final Map resourceToMDXMap = new LinkedHashMap();
                final List<BusinessModelResource> resources = resourceExp.getResources(BusinessModelResource.class, BusinessModel.SEARCH_THRU_ALL);

                for (final BusinessModelResource bmaResource : resources) {
                	//get generated MDXToken for the resource
                	if (bmaResource instanceof com.ralnoro.iquery.metadata.business.DataItem) {
                		final DataItem di = (DataItem) bmaResource;
                		resourceToMDXMap.put(di, buildCoreExpressionWithMetaI(di, _metaI, totalPercentTemp));
                	} 
                	else if (bmaResource instanceof com.ralnoro.iquery.metadata.physical.Dimension) {
                		final Dimension physDimension = (Dimension) bmaResource;
                        final String dimName = BusinessQueryOLAPUtil.getPhysDimensionName(physDimension);
                		resourceToMDXMap.put(physDimension, dimName);
                	}
                	else if (bmaResource instanceof com.ralnoro.iquery.metadata.physical.Hierarchy) {
                		final Hierarchy physHierarchy = (Hierarchy) bmaResource;
                        final String hierName = BusinessQueryOLAPUtil.getPhysHierarchyName(physHierarchy);
                		resourceToMDXMap.put(physHierarchy, hierName);
                	}
                	else if (bmaResource instanceof com.ralnoro.iquery.metadata.physical.Level) {
                		final com.ralnoro.iquery.metadata.physical.Level physLevel = (com.ralnoro.iquery.metadata.physical.Level) bmaResource;
                        final String levelName = BusinessQueryOLAPUtil.getPhysLevelName(physLevel);
                		resourceToMDXMap.put(physLevel, levelName);
                	}
                	else if (bmaResource instanceof com.ralnoro.iquery.metadata.physical.Measure) {
                		final Measure physMeasure = (Measure) bmaResource;
                        final String measureName = BusinessQueryOLAPUtil.getPhysMeasureName(physMeasure);
                		resourceToMDXMap.put(physMeasure, measureName);
                	}
                	
                }

                //retrieve actual WhereClause MDX expression using generated MDXToken for each resource 
                final String resourceMDX = resourceExp.getText(resourceToMDXMap);
                coreExpression.append(resourceMDX);
            } catch (final MetadataException me) {
                _logger.warn(me);
                return null;
            }

        }

        //escape single quotes, in case an attribute or hierarchy label contains one or more quotes,
        //since the expression is contained within single quotes
        final String checkLab = coreExpression.toString();
        // Quotes are doubled because the result is placed inside single quotes.
        final int quotePosition = checkLab.indexOf("'");

        if (quotePosition > -1) {
            return checkLab.replaceAll("'", "''");
        } else {
            return coreExpression.toString();
        }
        } finally {
            // The temporary data selection is released on every path.
            ds.dispose();
        }
    }    

	//Uses MetadataInterface to construct expressions
	private static String buildCoreExpressionWithMetaI(DataItem dataItem, MetadataInterface metaI, List totalPercentTemp) {
    
		// Same dispatch as buildCoreExpression but uses the given metadata interface and opens no
		// connection; unmatched expression types give an empty string.
		StringBuffer coreExpression = new StringBuffer();

		ExpressionInterface expression = dataItem.getExpression();

		if (expression instanceof Dimension) {
			
			String dimension = getDimensionExpression((Dimension)expression);

			coreExpression.append(dimension);

		} else if (expression instanceof Hierarchy) {
			
			String startingLevel = getStartingLevel(dataItem);
			
			String hierarchy = getHierarchyExpression((Hierarchy)expression, metaI, startingLevel);
			coreExpression.append(hierarchy);

		} else if (expression instanceof com.ralnoro.iquery.metadata.physical.Level) {

			String level = getLevelExpression((com.ralnoro.iquery.metadata.physical.Level)expression);

			coreExpression.append(level);

		} else if (expression instanceof Measure) {
			
			String measure = getMeasureExpression((Measure)expression);
			
			coreExpression.append(measure);

		} else if (expression instanceof FractionOfTotalExpression) {
			
			// The item is collected so its placeholder can be resolved after the main pass.
			totalPercentTemp.add(dataItem);
			
			//add a token for temp, will resolve to proper MDX later
			coreExpression.append("##Fraction##Total");

		} else if (expression instanceof ResourceAwareStringExpression) {
			
		    ResourceAwareStringExpression resourceExp = (ResourceAwareStringExpression)expression;
		    try
		    {
		        Map resourceToMDXMap = new LinkedHashMap();

		        List<BusinessModelResource> resources = resourceExp.getResources(BusinessModelResource.class, BusinessModel.SEARCH_THRU_ALL);
		        // Nested data items are built recursively with the same interface and list.
		        for (BusinessModelResource bmaResource : resources) {

		            if (bmaResource instanceof DataItem) {
		                DataItem di = (DataItem)bmaResource;
		                resourceToMDXMap.put(di, buildCoreExpressionWithMetaI(di, metaI, totalPercentTemp));									
		            }
		            else if (bmaResource instanceof Dimension) {
		                Dimension physDimension = (Dimension) bmaResource;
		                String dimName = BusinessQueryOLAPUtil.getPhysDimensionName(physDimension);
		                resourceToMDXMap.put(physDimension, dimName );
		            }
		            else if (bmaResource instanceof Hierarchy) {
		                Hierarchy physHierarchy = (Hierarchy) bmaResource;
		                String hierName = BusinessQueryOLAPUtil.getPhysHierarchyName(physHierarchy);
		                resourceToMDXMap.put(physHierarchy, hierName );
		            }
		            else if (bmaResource instanceof com.ralnoro.iquery.metadata.physical.Level) {
		                com.ralnoro.iquery.metadata.physical.Level physLevel = (com.ralnoro.iquery.metadata.physical.Level) bmaResource;
		                String levelName = BusinessQueryOLAPUtil.getPhysLevelName(physLevel);
		                resourceToMDXMap.put(physLevel, levelName );
		            }
		            else {
		                if (bmaResource instanceof Measure) {
		                    Measure physMeasure = (Measure) bmaResource;
		                    String measureName = BusinessQueryOLAPUtil.getPhysMeasureName(physMeasure);
		                    resourceToMDXMap.put(physMeasure, measureName );
		                }
		            }
		        }

		        String resourceMDX = resourceExp.getText(resourceToMDXMap);

		        StringBuffer MDXWithParen = new StringBuffer();
		        // Resource-aware text is wrapped in "( " and " )", which is why the fraction check
		        // looks for "( ##Fraction##Total".
		        MDXWithParen.append("( " + resourceMDX + " )");
		        coreExpression.append(MDXWithParen);
		    }
		    catch (MetadataException me)
		    {
		        if (_logger.isEnabled(Level.ERROR)) {
		            _logger.error(me.getLocalizedMessage(), me);
		        }
		        //A metadata error occurred. At this stage is not good, so 
		        // exit generation.
		        return null;
		    }

		}

		// see if contains single quote, and escape it in MDX
		String checkLab = coreExpression.toString();
		// Quotes are doubled because the result goes inside single quotes.
		int quotePosition = checkLab.indexOf("'");
		if (quotePosition > -1) { // found single quote in name - escape it in MDX
			return (checkLab.replaceAll("'", "''")); 
		}
		return coreExpression.toString();
	}

	private static String getDimensionExpression(Dimension dimension) {
		
		StringBuffer buildExpression = new StringBuffer();
		String defaultHierarchyName = null;
    	List<Hierarchy> hierarchies;
    	
    	// get default hierarchy
    	try {
	      	// Any metadata failure in this method is logged and null returned.
	      	defaultHierarchyName = dimension.getDefaultHierarchy();
    	} catch (MetadataException e) {
            if (_logger.isEnabled(Level.ERROR)) {
            	_logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationDefaultHierException.txt"),
            		e); //$NON-NLS-1$
            }
    		return null;
    	}

    	try {
	    	hierarchies = dimension.getHierarchies();
    	} catch (MetadataException e) {
            if (_logger.isEnabled(Level.ERROR)) {
            	_logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationHierException.txt"),
            		e); //$NON-NLS-1$
            }
    		return null;
    	}

    	// iterate over hierarchies and find default
    	Iterator<Hierarchy> iterator = hierarchies.iterator();
    	Hierarchy hierarchy = null;    	
    	// Stops at the hierarchy whose unique name equals the default, or at the first one when
    	// there is no default; if none matches, the loop leaves the last hierarchy in the list.
    	while (iterator.hasNext()) {

			hierarchy = iterator.next();
    		
    		String uniqueName = null;
			try {
				uniqueName = hierarchy.getHierarchyUniqueName();
			} catch (MetadataException e) {
	            if (_logger.isEnabled(Level.ERROR)) {
	            	_logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationUniqueHierException.txt"),
	            		e); //$NON-NLS-1$
	            }
	    		return null;
			}
    		
			// found default, break and use this hierarchy
    		if (defaultHierarchyName == null || defaultHierarchyName.equalsIgnoreCase(uniqueName))
    			break;
    	}
    	
    	List<com.ralnoro.iquery.metadata.physical.Level> levels = null;
		try {
			levels = hierarchy.getLevels();
		} catch (MetadataException e) {
            if (_logger.isEnabled(Level.ERROR)) {
            	_logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationHierLevelException.txt"),
            		e); //$NON-NLS-1$
            }
    		return null;		
		}
		
		// first level is default
    	com.ralnoro.iquery.metadata.physical.Level topLevel = levels.get(0);
    	
    	// check if it is an All level
    	if (topLevel instanceof AllLevel)
    		topLevel = levels.get(1);

    	// verify level is not "All"
    	String levelName = null;
		try {
			levelName = topLevel.getLevelName();
		} catch (MetadataException e) {
            if (_logger.isEnabled(Level.ERROR)) {
            	_logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationHierLevelNameException.txt"),
            		e); //$NON-NLS-1$
            }
    		return null;		
		}
    	// A first level whose name starts with All is also skipped when another level exists.
    	if (levelName.startsWith("All") && levels.size() > 1)
    		topLevel = levels.get(1); // use level after All
    	
    	String levelUniqueName = null;
		try {
			levelUniqueName = topLevel.getUniqueName();
		} catch (MetadataException e) {
            if (_logger.isEnabled(Level.ERROR)) {
            	_logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationHierUniqLevelNameException.txt"),
            		e); //$NON-NLS-1$
            }
    		return null;		
		}
    	
		buildExpression.append(levelUniqueName);
		buildExpression.append("."); //$NON-NLS-1$
		buildExpression.append("MEMBERS"); //$NON-NLS-1$

		return buildExpression.toString();
	}
	
	private static String getHierarchyExpression(
			Hierarchy hierarchy, 
			MetadataInterface metaI, String startingLevelName) {
		
		StringBuffer hierExpression = new StringBuffer();
				
        Preconditions.ensureNonNull(hierarchy, "hierarchy"); //$NON-NLS-1$
        
		try {
			// The special starting level name asks for the members of the default member's level.
			if (startingLevelName != null && startingLevelName.equals("SAS_BIQ_DefaultMemberLevelName"))
			{
				// if default member string is used on hierarchy, we just need
				// the members of the default member's level
				hierExpression.append(hierarchy.getUniqueName()).append(".DefaultMember.Level.Members");
			}
			else
			{
			String levelNameToUse = startingLevelName;
			com.ralnoro.iquery.metadata.physical.Level levelToUse = null;
			
        	List<com.ralnoro.iquery.metadata.physical.Level> levels= null;
        	
			levels = hierarchy.getLevels();
			// A hierarchy without levels yields an empty string, not null.
			if (levels == null || levels.size() == 0) {
	            if (_logger.isEnabled(Level.ERROR))
	            {
	                // log error since error condition exists!!
	                _logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationLevelNameException.txt")); //$NON-NLS-1$
	            }   		
	        		return hierExpression.toString();
			}
			
	        if (levelNameToUse != null)
	        {
	        	// get matching level object
	        	Iterator<com.ralnoro.iquery.metadata.physical.Level> it = levels.iterator();
	        	// The starting level is matched by name, ignoring case; an unknown name yields an
	        	// empty string.
	        	while (it.hasNext()) {
					com.ralnoro.iquery.metadata.physical.Level possibleLevel = it.next();
					if (levelNameToUse.equalsIgnoreCase(possibleLevel.getLevelName())) {
						levelToUse = possibleLevel;
						break; // found a match
					}
				}
	        	
	        	// check for level that wasn't found, maybe bad level name
	        	if (levelToUse == null) {
	                if (_logger.isEnabled(Level.ERROR))
	                {
	                    // log error since error condition exists!!
	                    _logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationLevelNameException.txt")); //$NON-NLS-1$
	                }   		
	        		return hierExpression.toString();
	        	}
	        }
	        else
	        {
	        	// Without a starting level the first non-All level is used.
	        	levelToUse = levels.get(0); // first level is default
	        	
	        	// check if it is an All level
	        	if (levelToUse instanceof AllLevel)
	        		levelToUse = levels.get(1);

	        	levelNameToUse = levelToUse.getLevelName();
	        }
	        
	        Dimension dimension = hierarchy.getOwningDimension();

	        // get MetadataInterface for hierarchy in order to get uniquename
	        // if it is passed in, use it
	        if (metaI == null)
	        {
	        	// Without an interface from the caller, one is obtained from the
	        	// OLAPServerUtilities instance for the owning dimension.
	        	OLAPServerUtilities olapServerUtil = OLAPServerUtilities.getInstance();
	    		olapServerUtil.setOlapMetadata(dimension);
	    		metaI = olapServerUtil.getOlapMetadata();
	        }
	                
	        Filter _filter = new Filter();
	        _filter.setCubeName(hierarchy.getCubeName());
	        _filter.setUniqueHierarchyName(hierarchy.getHierarchyUniqueName());
	        _filter.setLevelName(levelNameToUse);
	        
	        // The server's unique name for the level is preferred; the physical level's unique
	        // name is used when the server returns none.
	        LevelInterface[] _levelI = metaI.getLevels(_filter);
	        
	        String uniqueLevelName= null;
            if (_levelI.length != 0) 
            	uniqueLevelName = _levelI[0].getUniqueName();

            if (uniqueLevelName == null) 
	        {
	        	if (levelToUse!= null)
                    uniqueLevelName = levelToUse.getUniqueName();
                
                if (uniqueLevelName == null) {

	                if (_logger.isEnabled(Level.ERROR))
	                {
	                    // log error since error condition exists!!
	                    _logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationHierUniqueNameException.txt")); //$NON-NLS-1$
	                }	        	
	        		return hierExpression.toString();
	        	}
	        }
            
            // Failures below are logged and the text built so far, usually empty, is returned.
            if (uniqueLevelName != null && !uniqueLevelName.equals("")) {
            	hierExpression.append(uniqueLevelName).append(".MEMBERS");
            }
			}
		} catch (MetadataException e) {
            if (_logger.isEnabled(Level.ERROR))
            {
                // log error since error condition exists!!
                _logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationLevelNameException.txt"), e); //$NON-NLS-1$
            }
		} catch (OLAPException e) {
            if (_logger.isEnabled(Level.ERROR))
            {
                // log error since error condition exists!!
                _logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationLevelNameException.txt"), e); //$NON-NLS-1$
            }
		}
        
        return hierExpression.toString();
	}

    private String buildAsClauseForOrphanedFilter(FilterItem filter, DataItem filterDataItem) throws Exception {
        StringBuffer asClause = new StringBuffer();
        // The core expression is the starting point, and filter types not handled below return it
        // unchanged.
        String coreExpression = buildCoreExpressionWithMetaI(filterDataItem, metaI, totalPercentTemp);

        String MDXExpression = coreExpression;
        
        ExpressionInterface filterExpression = filter.getExpression();
    
        StepInterface step = generateSteps(filterExpression);

        // Member filters become the member set produced by MemberFilter.
        if (step instanceof DataItemMemberFilter) {
        	MDXExpression = MemberFilter.getMDXExpression(model, coreExpression, (DataItemMemberFilter)step);

			Object[] msgArgs = new Object[]
					{
					MDXExpression
					};
			if (_logger.isDebugEnabled())
			{
				_logger.debug(
						IQDataServicesResourceBundle.getMessageString(
								"MDXGenerationMember.fmt.txt", msgArgs)); //$NON-NLS-1$
			}	

		} else if (step instanceof DataItemDataBasedFilter) {
			StringBuffer filterExp = new StringBuffer();
	
        	// Data-based filters start from " { FILTER({core}, ", DataBasedFilter adds the
        	// condition, and ") }" closes it.
        	filterExp.append(" { FILTER({");
	    	filterExp.append(coreExpression);
	    	filterExp.append("}, ");

	    	StringBuffer tmpMDXExpression = new StringBuffer(); 
			tmpMDXExpression.append( DataBasedFilter.getMDXExpression(model, filterExp.toString(), (DataItemDataBasedFilter)step));			
			tmpMDXExpression.append(") }");    	

			MDXExpression = tmpMDXExpression.toString();				

			Object[] msgArgs = new Object[]
					{
					MDXExpression
					};
			if (_logger.isDebugEnabled())
			{
				_logger.debug(
						IQDataServicesResourceBundle.getMessageString(
								"MDXGenerationDataBased.fmt.txt", msgArgs)); //$NON-NLS-1$
			}				
			
		} else if (step instanceof CompoundStep) {
			// Compound filters are wrapped by StepManager.
			StepManager manager = new StepManager((CompoundStep)step);

			Object[] msgArgs = new Object[]
					{
					MDXExpression
					};
			if (_logger.isDebugEnabled())
			{
				_logger.debug(
						IQDataServicesResourceBundle.getMessageString(
								"MDXGenerationCore.fmt.txt", msgArgs)); //$NON-NLS-1$
			}

			MDXExpression = manager.generateMDX(model, coreExpression);						
			
			msgArgs = new Object[]
					{
					MDXExpression
					};
			if (_logger.isDebugEnabled())
			{
				_logger.debug(
						IQDataServicesResourceBundle.getMessageString(
								"MDXGenerationCompound.fmt.txt", msgArgs)); //$NON-NLS-1$
			}

		}

        asClause.append(MDXExpression);

		return asClause.toString();
	}

    private List getOrphanedFilterDataItems(List resultItems,
            FilterItem filter) {
        
        // Returns null, not an empty list, when every filter item is in the result list.
        List orphanedFilterDataItems = null;
        
        List filterDataItems = filter.getDataItems(BusinessModel.SEARCH_NONRECURSIVELY);
        
        Iterator filterIterator = filterDataItems.iterator();
        Iterator resultIterator = resultItems.iterator();
        
        //Don't want to work with DataItemReferences, no need for the part of the
        //expression in the layout to be known, should be able to add filter contents
        //if the base data item is in the layout, regardless of the part of the expression
        //from which the reference came.
        List checkResults = new ArrayList();
        while (resultIterator.hasNext())
        {
            DataItem resultItem = (DataItem) resultIterator.next();

            // References are resolved one level on both sides before comparing by equality.
            DataItem resultDataItem = resultItem;
            if (resultDataItem instanceof DataItemReference) {
                DataItemReference resultDataItemRef = (DataItemReference)resultDataItem;
                resultDataItem = resultDataItemRef.getBaseDataItem();
            }
            checkResults.add(resultDataItem);
        }

        while (filterIterator.hasNext())
        {
            Object obj = filterIterator.next();
            DataItem filterItem = null;
            
            if (obj instanceof DataItemReference) {
                DataItemReference filterItemRef = (DataItemReference)obj;
                filterItem = filterItemRef.getBaseDataItem();
            }
            else if (obj instanceof DataItem) {
                filterItem = (DataItem)obj;
            }
                
            if (filterItem != null)
            {
                boolean isFilterInResultItemList = checkResults.contains(filterItem);
            
                if (!isFilterInResultItemList)
                {
                    if (orphanedFilterDataItems == null)
                    {
                        orphanedFilterDataItems = new ArrayList();
                    }
                    orphanedFilterDataItems.add(filterItem);
                }            
            }
        }
        return orphanedFilterDataItems;
    }
    
    private List getOrphanedStepDataItems(List resultItems,
            List dataItemsFound) {
        
        // References are resolved fully; each orphan is added to checkResults so a later duplicate
        // is not listed again.
        List orphanedStepDataItems = null;
        
        Iterator dataItemIterator = dataItemsFound.iterator();
        Iterator resultIterator = resultItems.iterator();
        
        //Don't want to work with DataItemReferences, no need for the part of the
        //expression in the layout to be known, should be able to add filter contents
        //if the base data item is in the layout, regardless of the part of the expression
        //from which the reference came.
        List checkResults = new ArrayList();
        
        while (resultIterator.hasNext())
        {
            DataItem resultItem = (DataItem) resultIterator.next();

            DataItem resultDataItem = resultItem;
            while (resultDataItem instanceof DataItemReference) {
                resultDataItem = ((DataItemReference)resultDataItem).getBaseDataItem();
            }
            checkResults.add(resultDataItem);
        }

        while (dataItemIterator.hasNext()) {
        	DataItem daItem = (DataItem)dataItemIterator.next();
            while (daItem instanceof DataItemReference) {
                daItem = ((DataItemReference)daItem).getBaseDataItem();
            }

			boolean isDataItemInResultItemList = checkResults.contains(daItem);

			if (!isDataItemInResultItemList) {
				if (orphanedStepDataItems == null) {
					orphanedStepDataItems = new ArrayList();
				}
				orphanedStepDataItems.add(daItem);
				checkResults.add(daItem);
			}
        }
        return orphanedStepDataItems;
    }    

    private DataItem getOrphanedFilterDataItem(List resultItems,
            FilterItem filter) {
        
        DataItem orphanedFilterDataItem = null;
        
        // Only the filter's first data item is considered; it is resolved fully and compared by
        // identity.
        List filterDataItems = filter.getDataItems(BusinessModel.SEARCH_NONRECURSIVELY);
        
        DataItem filterDataItem = (DataItem)filterDataItems.get(0);
        
        // resolve references down to the base data item
        while (filterDataItem instanceof DataItemReference)
            filterDataItem = ((DataItemReference)filterDataItem).getBaseDataItem();
        
        boolean foundMatchingDataItem = false;
        
        Iterator resultIterator = resultItems.iterator();
        while (resultIterator.hasNext() && !foundMatchingDataItem)
        {
            DataItem resultItem = (DataItem) resultIterator.next();

            DataItem resultDataItem = resultItem;
            while (resultDataItem instanceof DataItemReference) {
                resultDataItem = ((DataItemReference)resultDataItem).getBaseDataItem();
            }
            if (resultDataItem == filterDataItem)
            {
                foundMatchingDataItem = true;
            }
        }
        
        // Returns the filter's item when no result item resolves to it, otherwise null.
        if (!foundMatchingDataItem)
        {
            orphanedFilterDataItem = filterDataItem;
        }
        
        return orphanedFilterDataItem;
    }

    private static String getLevelExpression(com.ralnoro.iquery.metadata.physical.Level level) {
		
		StringBuffer buildExpression = new StringBuffer();

		String levelUniqueName = null;
		
		try {
			// A metadata failure is logged and null returned; otherwise the result is the level's
			// unique name plus .MEMBERS.
			levelUniqueName = level.getLevelUniqueName();
		} catch (MetadataException e) {
            if (_logger.isEnabled(Level.ERROR))
            {
                // log error since error condition exists!!
                // return null
                _logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationLevelNameException.txt"), e); //$NON-NLS-1$
            }
			return null;
		}
		
		buildExpression.append(levelUniqueName);
		buildExpression.append(".MEMBERS");
		
		return buildExpression.toString();
	}
	
    private static String getMeasureExpression(Measure measure) {
    	
    	StringBuffer buildExpression = new StringBuffer();

		String measureName = null;
		
		try {
			// Returns the measure's unique name, or null with a logged error.
			measureName = measure.getUniqueName();
		} catch (MetadataException e) {
            if (_logger.isEnabled(Level.ERROR))
            {
                // log error since error condition exists!!
                // return null
                _logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationMeasureLevelNameException.txt"), e); //$NON-NLS-1$
            }
			return null;
		}
		
		buildExpression.append(measureName);
				
		return buildExpression.toString();
	}
    
    private static String getStartingLevel(DataItem dataItem) {

    	String startingLevel = null;

    	try
    	{
    		// A failure leaves the level null, and callers then use the first non-All level.
    		startingLevel = dataItem.getStartingLevelName();
    	}
    	catch (MetadataException e)
    	{
    		// When this happens it means that an existing data item  
    		// contains no valid starting level and is most likely invalid itself.
    		// doesn't really make sense to interrupt MDX processing but it would help 
    		// if this situation got reported and logged somewhere
    		_logger.warn("A MetadataException was thrown while getting the starting level.", e); //$NON-NLS-1$
    	}
    	
    	return startingLevel;
    }
	
    private boolean isHiddenItem(DataItem item) {
        boolean isHidden = false;

        // Hidden by direct membership, or when a hidden item's reference chain reaches this exact
        // object; for hidden reference R to base M, isHiddenItem(M) is true.
        if (hiddenResults.contains(item)) {
            isHidden = true;

        }

        Iterator it = hiddenResults.iterator();
        while (!isHidden && it.hasNext()) {

            DataItem hiddenItem = (DataItem) it.next();

            while (!isHidden && hiddenItem instanceof DataItemReference) {
                DataItem tmpItem = ((DataItemReference) hiddenItem)
                        .getBaseDataItem();
                isHidden = tmpItem == item;
                hiddenItem = tmpItem;
            }
        }
        return isHidden;
    }



}
