package com.ralnoro.iquery.strategies.sas.oma.olap;

import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.ConnectionResources;
import com.ralnoro.iquery.execution.ConnectionUtil;
import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface;
import com.ralnoro.iquery.execution.instructions.MDXInstruction;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl2;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.iquery.util.impl.OLAPUtilities;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the MDX query text from a data selection and wraps it in an
 * execution instruction.
 */
@Deprecated
public class MDXGeneration extends AbstractCodeGenerator
{
    private DataSelection model;   // data selection model on which analysis is performed.

    private DataItem rtmMeasure=null;

    private BusinessModel bmModel;

    StringBuffer cummulate = new StringBuffer();

    private boolean isMultiSortWithQueryFilter = false;

    protected java.util.Map resultItemMap;

    private java.util.Map filterDataItemMap; // The filter item map

    private StringBuffer multipleMeasures ;

    private boolean isMultipleMeasures=false;

    private BusinessQueryTotal totalQuery=null;

    private BusinessQueryTotal totalQueryHold = null;

    List grandTotalDimensionRowList=new ArrayList();

    List grandTotalDimensionColumnList=new ArrayList();

    List  grandNameDimensionRowList=new ArrayList();

    List grandNameDimensionColumnList=new ArrayList();

    List columnTotalList=new ArrayList();

    List columnTotalLabelList=new ArrayList();

    List rowTotalLabelList = new ArrayList();

    List columnTotalNameList=new ArrayList();

    List rowTotalNameList=new ArrayList();

    List columnTotalSelectList=new ArrayList();

    List rowTotalSelectList=new ArrayList();

    List rowTotalSetList = new ArrayList();

    List columnTotalSetList = new ArrayList();

    List columnTotalCombineList=new ArrayList();

    List rowTotalCombineList=new ArrayList();

    List columnTotalCurrentMemberList=new ArrayList();

    List rowTotalCurrentMemberList=new ArrayList();

    List columnCurrentMemberList=new ArrayList();

    List rowCurrentMemberList=new ArrayList();

    StringBuffer sortedCol=new StringBuffer();

    StringBuffer sortedRow=new StringBuffer();

    String anyTotalInColumn;

    String anyTotalInRow;

    List columnGrandALLMemberNameList = new ArrayList();

    List appliedOnSlicerWhereList = new ArrayList();

    Map specialHierachyForSlicer = new LinkedHashMap();

    Map specialHierachyForSlicerDefaults = new LinkedHashMap();

    DataItem firstMeasureHidden = null;

    List columnMDXGrandALLMembersList = new ArrayList();

    List rowGrandALLMemberNameList = new ArrayList();

    List rowMDXGrandALLMembersList = new ArrayList();

    List measuresTotalingList = new ArrayList();

    boolean moreThanOneBackground = false;

    List columnProperty = new ArrayList();

    List hiddenResultsReset = new ArrayList(); // hidden results

    List hiddenResults = new ArrayList();

    List rowProperty = new ArrayList();

    List rowRelativeProperty = new ArrayList();

    List columnRelativeProperty = new ArrayList();

    List rowTotalList = new ArrayList();

    List totalPercentTemp = new ArrayList();

    List sliceWhereList = new ArrayList();

    StringBuffer slicerWhereStringBuffer = new StringBuffer();

    boolean slicerWhereOn = false;

    boolean slicerWhereOnProperty = false;

    boolean slicerWhereOnWithOtherFilter = false;

    List sliceStepWhereList = new ArrayList();

    Map sliceStepWhereMap = new LinkedHashMap();

    boolean slicerStepWhereOn = false;

    private boolean oneMeasureTotaledRow = false;

    private boolean onlyMeasuresOnRow = false;

    private boolean manyRows = false;

    private boolean manyColumns = false;

    boolean onlyMeasuresOnColumn = true;

    private Role roleInMeasure = null;

    private MetadataInterface metaI = null;

    boolean calculatedRowIs = false;

    boolean calculatedColumnIs = false;

    boolean multipleMeasureProcess = true;

    boolean isFractionalTotalExpressionTurnOnTotalingRow = false;

    boolean isFractionalTotalExpressionTurnOnTotalingColumn = false;

    boolean isFractionalTotalExpressionTurnOnTotalingRowSub = false;

    boolean isFractionalTotalExpressionTurnOnTotalingColumnSub = false;

    int numberOfRows = 0;

    int numberOfColumns = 0;

    boolean applyBQSteps = true;

    int memberCtRow = 0;

    int memberCtColumn = 0;

    int numberOfMeasures = 0;

    int numberOfMeasuresCount = 0;

    /**
     * The formatted MDX uses the platform line separator, so the same query gives different text
     * on different operating systems.
     */
    String newline = System.getProperty("line.separator");

    // Five spaces used as indent in the formatted MDX.
	String newtab = "     ";
	
    private static final Logger _logger = LogManager
            .getLogger(MDXGeneration.class);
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
        // This is stored before any check, so getModel returns this selection even if the call
        // then throws.
        model = dataSelection;
        Locale computationalLocale = LocaleUtilities
                .getDefaultComputationalLocale(dataSelection);
        // Each call builds its own policy, so the lifetime set here does not carry over to other
        // generations.
        RetrievalPolicy userSessionPolicy = new RetrievalPolicy();
        userSessionPolicy.getConnectionConfiguration().setConnectionLifetime(
                1);

        // get DataSourceCube
        DataSourceCube dataCube;
        // Each lookup needs the result of the one before it. Every failure gives the same user
        // message, and the log gets whatever objects were already resolved.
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

        OLAPConnectionResource olapConnection = OLAPConnectionInfoUtil
                .getOLAPConnectionResource(dataSelection, logicalServer,
                        userSessionPolicy, computationalLocale);
        
        // This is null when there is no connection or it has no session, so later use of metaI
        // must allow for null.
        metaI = getISession(olapConnection);
        
        // Walk up to the information map; the user needs unconditional read permission on it.
        BusinessModel businessModel = model.getParentBusinessModel();
		boolean keepGoing = true;
		// Walks up the parent chain to the first information map and checks access there. The loop
		// stops at that map or at a null parent, so a selection with no information map above it
		// skips the check.
		do {
			if (businessModel instanceof InformationMapImpl2) {
				keepGoing = false;
				InformationMapImpl2 _map = (InformationMapImpl2) businessModel;
				SessionContextInterface sessionI = model.getSession();
				try {
					UserContextInterface userI = sessionI.getUserContext();
					List permConds = new ArrayList();
					boolean canAccess = _map.getOmrPermissionForUser( sessionI, userI, permConds );
					// A permission that holds only under conditions counts as no access, so read
					// access must be unconditional.
					if ( canAccess && permConds.size() > 0 )
						canAccess = false;
					if ( ! canAccess ) {
						String userName = userI.getName();
						BriefInformationMap _mBr = _map.getBriefMap();
						String mapName = _mBr.getName();
						Object[] logMsgArgs;
						// Looking up the path may throw; the path then becomes empty so the
						// warning can still be formatted and thrown.
						try { logMsgArgs = new Object[] { userName, mapName, _mBr.getPathUrl().getAbsolutePath() }; }
						catch ( Exception ex ) { logMsgArgs = new Object[] { userName, mapName, "" }; }
						MessageFormatter mft = IQDataServicesResourceBundle.getMessageFormatter("InformationMapImpl2.ErrorMissingReadFlag.fmt.txt", logMsgArgs);
						// The else belongs to the inner if: the warning goes to the session logger
						// when it has WARN on, or else to this class's logger. Nothing is logged
						// when this class's logger has WARN off, but the exception is still
						// thrown.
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
				if ( businessModel == null ) keepGoing = false;
				else businessModel = businessModel.getParentBusinessModel();
			}
		} while ( keepGoing );

        // This check runs after the permission check, so a user without read access gets the
        // permission error rather than a list of validity reasons.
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

        // The clauses are appended in MDX statement order: WITH, SELECT, FROM, WHERE. Reordering
        // the appends would give text the server cannot parse.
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

        // Trimming first drops trailing whitespace before the breaks are added. Matching is case
        // sensitive, so only all-upper and all-lower forms get a line break. Mixed case such as
        // "On Rows" is left unchanged. The upper-case column pattern needs a leading space but the
        // lower-case one does not.
        inputMDX = inputMDX.trim().replaceAll(" ON ROWS",
                " ON ROWS" + newline).replaceAll(" ON COLUMNS",
                " ON COLUMNS" + newline + newtab);
        inputMDX = inputMDX.replaceAll("on columns",
                "on columns" + newline + newtab).replaceAll(" on rows",
                " on rows" + newline);

        MDXQuery = new StringBuffer();
        MDXQuery.append(inputMDX);

        // Execution interface instance
        ExecutionInstructionInterface executionInstruction =
            createExecutionInstructionInterface(
                dataSelection, MDXQuery, logicalServer);

        if(_logger.isInfoEnabled()) {
          _logger.info("MDX: " + executionInstruction);
        }

        return executionInstruction;
    }

	// Opens an OLAP metadata interface on the connection's session, or returns null when there is none.
	private static MetadataInterface getISession( OLAPConnectionResource olapConn ) 
		throws GenerationException 
	{
		MetadataInterface _metaI = null;
		// This returns null rather than failing when the connection or its session is missing.
		// Only an OLAPException from opening the interface becomes a GenerationException.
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



}
