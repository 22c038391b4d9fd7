/*
 * Turns an OLAP data selection into an execution block for running against a cube. It rejects
 * invalid selections and any information map the user may not read or may read only under
 * permission conditions. It then resolves the cube, its server and an OLAP connection for the
 * session, closes unused connection objects for that cube, and chooses an MDX generator by the
 * cube's MDX version. For newer versions it may add a stored process instruction, builds metadata
 * and value helpers, applies pending filter state and prefilter prompt roots, and releases those
 * helpers in finally blocks. The label-to-name map from the last MDX instruction is kept on the
 * instance and exposed by a getter.
 */
package com.ralnoro.iquery.strategies.sas.oma.olap;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.IQueryServicesIllegalArgumentException;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataretrieval.StoredProcessHandler;
import com.ralnoro.iquery.dataretrieval.StrategyInterface;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.ConnectionRecycler;
import com.ralnoro.iquery.execution.ConnectionUtil;
import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.execution.instructions.ExecutionBlock;
import com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface;
import com.ralnoro.iquery.execution.instructions.MDXInstruction;
import com.ralnoro.iquery.execution.instructions.StoredProcessInstruction;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.ExtraLoggingContexts;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.strategies.sas.oma.AbstractStrategy;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.IQMetadataInterface;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPValues;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.PreFilterDLLGeneration;
import com.ralnoro.iquery.util.IOMServerUtils;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.iquery.util.impl.OLAPUtilities;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Strategy that produces MDX-based instructions and always reports a multidimensional result
 * structure; it takes the computational locale, stored process names and MLS lookups from
 * AbstractStrategy.
 */
public class OLAPStrategy extends AbstractStrategy implements StrategyInterface {

    /**
     * Resource key for the message thrown when createInstructions receives a null data selection.
     */
    private static final String ERROR_MODEL_IS_NULL = "OLAPConnectionInfoUtilNoModel.txt";

    /**
     * Resource key for the base message of the exception raised when the selection lists reasons
     * it is not valid; those reasons are appended to it.
     */
    private static final String ERROR_DS_INVALID_SEE_REASONS_ABOVE = "SQLGeneration.checkValid.invalid.txt";

    /**
     * Resource key for the access-denied message, formatted with user name, map name and map path
     * in that order.
     */
    private static final String ERROR_MAP_NO_READ_AUTHORITY = "InformationMapImpl.ErrorMissingReadFlag.fmt.txt";

    /**
     * Resource key for the warning logged when the metadata interface cannot be released because
     * it is not an IQMetadataInterface.
     */
    private static final String ERROR_BAD_IMETA_NOT_RELEASED = "BusinessqueryOLAPBadIQMetdataInterface.txt";

    /**
     * Label-to-name map copied from the MDX instruction of the last newer-version generation; it
     * keeps insertion order and is replaced, not merged, on each such generation.
     */
    private Map<String, String> _labelNameMap = new LinkedHashMap<String, String>();

    // A handle on the logger for this class.
    private static final Logger _logger = Logger.getLogger(OLAPStrategy.class);

    /**
     * Access-denied and lookup-failure messages go to this session logger when it is enabled at
     * that level, otherwise to the class logger; either way only when the class logger is enabled
     * too.
     */
    private static final Logger _sessionLogger = Logger.getLogger("com.ralnoro.services.session.SessionService");

    /**
     * Connection performance logger; timings around connection cleanup and metadata interface
     * creation are measured only when it is at debug level.
     */
    private static final Logger _perfCLogger = Logger.getLogger("com.ralnoro.iquery.perf.Connections");

    /** Walk up the parent models to find the Information map that contains this datasource, if any */
    private InformationMap getInformationMap(BusinessModel bModel) {
        BusinessModel curBModel;
        InformationMap curMap = null;
        curBModel = bModel;
        // The loop ends at the first InformationMap found, the model itself included, or when a
        // model has no parent, in which case null is returned.
        while (curBModel != null && curMap == null) {
            if (curBModel instanceof InformationMap) {
                curMap = (InformationMap) curBModel;
            } else {
                curBModel = curBModel.getParentBusinessModel();
            }
        }
        return curMap;
    }

    /**
     * Only delegates to the base constructor, which may throw DataRetrievalException.
     */
    public OLAPStrategy() throws DataRetrievalException
    {
        super();
    }

    /**
     * Returns the field itself, so callers see the map of the most recent generation; a later
     * generation reassigns the field rather than changing a map already handed out.
     */
    public Map<String, String> getLabelNameMap()
    {
        return _labelNameMap;
    }

    /**
     * Builds the instruction block in a fixed order: validate, check map permission, resolve
     * connection, clean up, generate. Any failure surfaces as a GenerationException or, for a null
     * selection, an illegal-argument exception.
     */
    @Override
    public ExecutionInstructionInterface createInstructions(DataSelection dataSelection, EntityInterface object) throws GenerationException
    {
        ExecutionBlock block = new ExecutionBlock();

        SessionContextInterface sessionI;

        // Must come before any use of dataSelection, since the business model and locale are read
        // from it next.
        if (dataSelection == null) {
            throw new IQueryServicesIllegalArgumentException(IQDataServicesResourceBundle.getStringResource(ERROR_MODEL_IS_NULL));
        }

        BusinessModel businessModel = dataSelection.getBusinessModel();

        // Get the default viewer locale from the dataSelection object
        Locale connectionLocale = LocaleUtilities.getDefaultViewerLocale(dataSelection);
        // The default viewer locale stays the connection locale unless negotiation with the stored
        // cube returns a non-null locale.
        Locale tempLocale = connectionLocale;

        // The computational locale passed from dataSelection is in the flexible locale
        // format. It should match the supported value if provided by the subsetting grid.
        // If it does not, then either the user typed in an invalid value or the model is
        // cloned and there is no compLocale set at the model level or it is using the default
        // model locale (for a datasource model) and default model locale
        // is not supported in the saved cube.
        // In these cases we should try to compute a supported locale if we are not going to get
        // a valid one.
        Locale newLocale = getComputationalLocale();

        if (dataSelection != null) {
            try {
                // A failure to find the cube here is only logged, so generation continues with the
                // default viewer locale.
                DataSourceCube dataCube = OLAPConnectionInfoUtil.getCube(dataSelection);
                tempLocale = IOMServerUtils.negotiateStoredCubeLocale(dataCube, newLocale, dataSelection.getComputationalLocale());
                // if new Locale is returned then this is the one
                // which needs to be used for the connection locale
                if (tempLocale != null) {
                    connectionLocale = tempLocale;
                }
            } catch (GenerationException e) {
                _logger.error(e.getLocalizedMessage(), e);
            }
        }

        // Any reason at all aborts generation; each is logged in the connection locale, and the
        // thrown exception carries the whole list.
        List<Reason> reasons = dataSelection.getReasonsNotValid();
        String reasonMessage;
        if (!reasons.isEmpty()) {
            // write out the invalid info to the log
            if (_logger.isEnabledFor(Level.ERROR)) {
                for (Reason reason : reasons) {
                    reasonMessage = reason.getReasonString(connectionLocale);
                    _logger.error(reasonMessage);
                }
            }
            // Get the base label for the original Data Selection Object
            MessageFormatter baseMessage = IQDataServicesResourceBundle.getMessageFormatter(ERROR_DS_INVALID_SEE_REASONS_ABOVE);
            // pass false so we don't give incrementally generated labels
            MessageFormatter reasonListFormatter = Reason.getMessageFormatter(baseMessage, reasons, false);
            GenerationException generationException = new GenerationException(reasonListFormatter, reasons);
            throw generationException;
        }

        // /////////////////////////////////////////////////////
        // Check if this mode is in an information map and it does not have
        // read rights on the information map, we will throw an exception
        // /////////////////////////////////////////////////////

        // Find the Information map that contains this datasource, if any
        InformationMap map = getInformationMap(dataSelection);
        // Without an enclosing information map no permission check is done.
        if (map != null) {
            List<Object> permConds = new ArrayList<Object>();
            boolean canAccess = true;

            // The map receives the strategy's computational locale before its permissions are
            // read.
            map.setComputationalLocale(newLocale);

            if (map instanceof InformationMapImpl) {
                try {
                    // Access requires both a true result and an empty condition list; for example
                    // a true result with one condition collected still denies access. Maps that
                    // are not InformationMapImpl keep canAccess true.
                    canAccess = ((InformationMapImpl) map).getOmrPermissionForUser(null, null, permConds);
                    if (canAccess) {
                        if (permConds.size() > 0) {
                            // A permission condition is present; treat the map as not accessible.
                            canAccess = false;
                        }
                    }
                } catch (MetadataException metadataException) {
                    // Metadata errors during the permission lookup become generation errors tied
                    // to this selection.
                    throw MDXGenerationUtil.newGenerationException(null, dataSelection, metadataException);
                }
            }
            if (!canAccess) {
                sessionI = dataSelection.getSession();
                // Declared as Object so that, when the brief map lookup fails, the exception
                // itself is placed in the message instead of a path; the map name falls back to
                // the label.
                Object absolutePath = "";
                String mapName = map.getLabel();
                try {
                    BriefInformationMap mBr = map.getBriefMap();
                    if (mBr != null) {
                        mapName = mBr.getName();
                        absolutePath = mBr.getPathUrl().getAbsolutePath();
                    }

                } catch (Throwable briefMapException) {
                    // A failed lookup is logged as a warning and does not stop the access-denied
                    // error from being built.
                    if (_logger.isEnabledFor(Level.WARN)) {
                        if (_sessionLogger.isEnabledFor(Level.WARN)) {
                            _sessionLogger.warn(briefMapException.toString(), briefMapException);
                        } else {
                            _logger.warn(briefMapException.toString(), briefMapException);
                        }
                    }
                    absolutePath = briefMapException;
                }
                // Same pattern as the path: if the user context cannot be read, the exception
                // stands in for the name in the message.
                Object userName = "";
                try {
                    UserContextInterface userI = sessionI.getUserContext();
                    userName = userI.getName();
                } catch (Throwable userException) {
                    if (_logger.isEnabledFor(Level.WARN)) {
                        if (_sessionLogger.isEnabledFor(Level.WARN)) {
                            _sessionLogger.warn(userException.toString(), userException);
                        } else {
                            _logger.warn(userException.toString(), userException);
                        }
                    }
                    userName = userException;
                }
                // Order must match the placeholders of the access-denied message: user, map name,
                // path.
                Object[] logMsgArgs = {userName, mapName, absolutePath};
                MessageFormatter mft = IQDataServicesResourceBundle.getMessageFormatter(ERROR_MAP_NO_READ_AUTHORITY, logMsgArgs);
                if (_logger.isEnabledFor(Level.ERROR)) {
                    if (_sessionLogger.isEnabledFor(Level.ERROR)) {
                        _sessionLogger.error(mft);
                    } else {
                        _logger.error(mft);
                    }
                }
                // Thrown whether or not the message was logged, so a denied map never reaches
                // connection setup.
                throw new GenerationException(mft);
            }
        }

        // /////////////////////////////////////////////////////
        // Prepare retrieval policy
        // /////////////////////////////////////////////////////
        RetrievalPolicy userSessionPolicy = new RetrievalPolicy();
        // Policy used only to find the session connection below, with the connection lifetime set
        // to 1.
        userSessionPolicy.getConnectionConfiguration().setConnectionLifetime(1);

        // Passed to createMetadataInterface to mark this interface as built for generation; the
        // cache key below uses the same literal.
        String constructor = "GENERATION";
        sessionI = dataSelection.getSession();
        OLAPConnectionResource olapConnection = null;
        String cubeName = null;
        LogicalServerInterface logicalServer = null;
        DataSourceCube dataCube = null;
        // Resolve the cube, its server and finally the OLAP connection for this session.
        try {
            // Non-OLAP structures are logged together with the selection and rejected before any
            // connection work.
            if (!dataSelection.getStructure().isOLAP()) {
                MessageFormatter mft = IQDataServicesResourceBundle.getMessageFormatter("MetadataProviderNoValidModel.txt");

                ConnectionUtil.LoggerErrorWithObjects(_logger, mft, dataSelection);
                throw new GenerationException(mft);
            }
            if (_logger.isDebugEnabled()) {
                _logger.debug("Connection locale for the OLAP server: " + connectionLocale);
            }
            // Each lookup feeds the next: cube, cube name, software server, logical server, then
            // the session connection from the recycler, its pfs connection and finally the OLAP
            // connection resource.
            dataCube = OLAPUtilities.findDataSourceCube(dataSelection);
            cubeName = OLAPUtilities.findCubeName(dataCube);

            SoftwareServer softwareServer = OLAPUtilities.findSoftwareServer(dataCube);

            logicalServer = OLAPUtilities.findLogicalServerInterface(softwareServer);

            ConnectionRecycler recycler = ConnectionUtil.getConnectionRecycler(sessionI);

            UserContextInterface usercontext = ConnectionUtil.getUserContext(sessionI);

            ConnectionInterface iqueryISessionConnect = ConnectionUtil.findConnection(recycler, dataSelection, logicalServer, usercontext, userSessionPolicy,
                    connectionLocale);

            ConnectionUtil.LoggerDebugConnectionObtained(_logger, OLAPConnectionInfoUtil.class, iqueryISessionConnect);

            ConnectionInterface iquerySessConn = ConnectionUtil.findPfsConnection(iqueryISessionConnect);

            olapConnection = OLAPUtilities.findOlapConnectionResource(iquerySessConn);

        } catch (ExecutionException e) {
            // Execution and metadata failures while resolving the connection are both wrapped the
            // same way.
            throw MDXGenerationUtil.newGenerationException(null, dataSelection, e);
        } catch (MetadataException e) {
            throw MDXGenerationUtil.newGenerationException(null, dataSelection, e);
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug("OLAP Connection = " + olapConnection);
        }
        {
            // start is set only when performance debugging is on, so the elapsed time is logged
            // only in that case.
            long start = 0;
            if (_perfCLogger.isDebugEnabled()) {
                ExtraLoggingContexts.debugLogConnectionPerformance("> Manage the list of ISessions ");
                start = System.currentTimeMillis();
            }
            try {
                // Unused connection objects for this cube are closed before the MDX version is
                // read and a metadata interface is created on the same connection.
                olapConnection.closeUnusedConnectionObjects(cubeName);
            } catch (ExecutionException e) {
                throw MDXGenerationUtil.newGenerationException(null, dataSelection, e);
            }
            if (_perfCLogger.isDebugEnabled()) {
                long end = System.currentTimeMillis();
                ExtraLoggingContexts.debugLogConnectionPerformance("< done (" + (end - start) + "ms)");
            }
        }
        if (_logger.isDebugEnabled()) {
            _logger.debug("OLAP Connection (after close unused) = " + olapConnection);
        }
        // Choose the MDX generator based on the MDX version of the cube.
        Double versionInt = MDXGenerationUtil.getMDXVersion(dataSelection, cubeName, olapConnection);
        // The version decides the generator: for example 9.1 takes the newer path with stored
        // processes and prefilters, while 9.0 uses the plain MDXGeneration.
        if (versionInt >= 9.02) {
            String uID = _generateUniqueID();

            StoredProcessHandler storedProcessHandler = new StoredProcessHandler(dataSelection);
            // Added before the MDX instruction, so the stored process precedes the query in the
            // block.
            if (storedProcessHandler.hasStoredProcess()) {
                StoredProcessInstruction storedProcessInstruction = new StoredProcessInstruction(storedProcessHandler);
                block.addInstruction(storedProcessInstruction);
            }

            String prefilterComments = "";
            IQMetadataInterface metaInterface = null;
            PreFilterDLLGeneration prefilter = null;
            List<DataItem> resultItems = dataSelection.getResultItems();
            {
                long start = 0;
                if (_perfCLogger.isDebugEnabled()) {
                    ExtraLoggingContexts.debugLogConnectionPerformance("> Create Metadata Interface for Generation portion.");
                    start = System.currentTimeMillis();
                }
                try {
                    // Create the metadata interface used for generation.
                    metaInterface = olapConnection.createMetadataInterface(dataSelection, constructor, dataCube, true, true, null);
                } catch (ExecutionException e) {
                    _logger.error(e.getLocalizedMessage() + ":" + cubeName);
                    throw MDXGenerationUtil.newGenerationException(null, dataSelection, e);
                }
                if (_perfCLogger.isDebugEnabled()) {
                    long end = System.currentTimeMillis();
                    ExtraLoggingContexts.debugLogConnectionPerformance("< done (" + (end - start) + "ms)");
                }
            }
            OLAPValues olapValues = null;
            try {

                // Values are built from the metadata interface and the result items, so they
                // depend on the interface created just above.
                olapValues = new OLAPValues(metaInterface, resultItems, dataSelection);

                try {

                    // Calculate the cache key
                    String cacheKey = MDXGenerationUtil.buildCacheKey(dataSelection, connectionLocale, "GENERATION");

                    // Check if there are pending updates to apply to Prompt Root information for this cube
                    boolean applyFilterState = olapConnection.isFilterToBeApplied(cacheKey);
                    // Pending filter state is applied to the cube before MDX is generated; a
                    // failure is logged with the cube name and aborts generation.
                    if (applyFilterState) {
                        try {
                            olapConnection.applyFilterStateOnCube(dataSelection, cacheKey, olapValues);
                        } catch (ExecutionException e) {
                            if (_logger.isEnabledFor(Level.ERROR)) {
                                _logger.error(e.getLocalizedMessage() + cubeName);
                            }
                            throw MDXGenerationUtil.newGenerationException(null, dataSelection, e);
                        }

                    }

                    // A non-null prefilter supplies both the clause text and the prompt roots
                    // copied into the current values.
                    prefilter = olapConnection.getFullParentFilterObjectForBusinessModel(businessModel, cacheKey);
                    if (prefilter != null) {
                        prefilterComments = prefilter.getPreFilterClause();
                        List prompts = prefilter.getPromptList();
                        Iterator promptIterator = prompts.iterator();
                        OLAPValues olapValuPre = prefilter.getOLAPValues();
                        // Each prompt in the prefilter gets its member level root from the
                        // prefilter's own values copied into the values used for generation.
                        while (promptIterator.hasNext()) {
                            String dataItemPrompt = (String) promptIterator.next();
                            String rootDataItemPrompt = olapValuPre.getPromptMemberLevelRoot(dataItemPrompt);
                            olapValues.setPromptMemberLevelRoot(dataItemPrompt, rootDataItemPrompt);
                        }
                    }

                    // Generate the MDX

                    com.ralnoro.iquery.strategies.sas.oma.olapv2.MDXGeneration generatorMDX = newMDXGenerator(olapConnection, cubeName, logicalServer, prefilterComments, metaInterface, prefilter, olapValues);

                    ExecutionInstructionInterface mdxInst = generatorMDX.generateInstructions(dataSelection, uID);
                    // Only an MDXInstruction updates the label map; other instruction types leave
                    // the previous map in place.
                    if (mdxInst instanceof MDXInstruction) {
                        MDXInstruction mdxInstr = (MDXInstruction) mdxInst;
                        _labelNameMap = mdxInstr.getLabelNameMap();
                    }
                    block.addInstruction(mdxInst);
                } finally {
                    // if the pre-filter generation did any work
                    // with the dataselection and olap values then dont release
                    if (prefilter == null) {
                        // Runs even when generation throws; values are released only when no
                        // prefilter was found.
                        olapValues.release();
                    }
                }
            } finally {
                // Runs on success or failure; the interface is handed back to the connection it
                // came from, and when there is none it is not released and nothing is logged.
                if (metaInterface instanceof IQMetadataInterface) {
                    IQMetadataInterface iqMetadataInterface = (IQMetadataInterface) metaInterface;
                    OLAPConnectionResource relatedConnection = iqMetadataInterface.getRelatedConnection();
                    if (relatedConnection != null) {
                        relatedConnection.releaseMetadataInterfaceFromISession(iqMetadataInterface);
                    }
                } else {
                    if (_logger.isEnabledFor(Level.WARN)) {
                        String msg = IQMetadataResourceBundle.getStringResource(ERROR_BAD_IMETA_NOT_RELEASED);
                        _logger.warn(msg);
                    }
                }
            }

        } else {
            // The older MDXGeneration of this package receives no connection, metadata interface
            // or prefilter, only the selection and a unique ID.
            MDXGeneration generator = new MDXGeneration();
            String uID = _generateUniqueID();
            ExecutionInstructionInterface mdxInst = generator.generateInstructions(dataSelection, uID);
            block.addInstruction(mdxInst);
        }

        // Logs the finished block for debugging before it is returned.
        MDXGenerationUtil.applyDebugStatement("Instruction block: " + block.toString(), this.getClass());

        return block;

    }

    /**
     * Configures a newer-version generator from the strategy's settings and the objects
     * createInstructions built; it only sets state and does not generate.
     */
    private com.ralnoro.iquery.strategies.sas.oma.olapv2.MDXGeneration newMDXGenerator(OLAPConnectionResource olapConnection, String cubeName, LogicalServerInterface logicalServer, String prefilterComments,
            IQMetadataInterface metaInterface, PreFilterDLLGeneration prefilter, OLAPValues olapValues) {
        com.ralnoro.iquery.strategies.sas.oma.olapv2.MDXGeneration generatorMDX = new com.ralnoro.iquery.strategies.sas.oma.olapv2.MDXGeneration();
        // pass the computation locale, the stored procedure names and the MLSLookups
        generatorMDX.setComputationalLocale(getComputationalLocale());
        generatorMDX.setStpNames(getStpNames());
        generatorMDX.setMLSLookups(getMLSLookups());
        generatorMDX.setLogicalServer(logicalServer);
        generatorMDX.setMetadataInterface(metaInterface);
        generatorMDX.setCubeName(cubeName);
        generatorMDX.setOLAPValues(olapValues);
        generatorMDX.setOLAPConnection(olapConnection);

        // Non-empty clause text comes only from a non-null prefilter, so prefilter is set whenever
        // this branch runs; with empty text no prefilter string is set.
        if (prefilterComments.length() > 0) {
            StringBuilder prefilterBuilderClause = new StringBuilder();
            // The filter MDX is wrapped in a block comment with newlines on both sides.
            prefilterBuilderClause.append("/*").append(MDXGenerationUtil.NEWLINE).append(prefilter.getFilterMDXText()).append(MDXGenerationUtil.NEWLINE).append("*/");
            generatorMDX.setPrefilterString(prefilterBuilderClause.toString());
        }
        return generatorMDX;
    }

    /**
     * Ignores both arguments; every query through this strategy reports the same structure.
     */
    @Override
    public String getResultSetStructure(BusinessQuery businessQuery, RetrievalPolicy retrievalPolicy) throws IntelligentQueryException {

        // OLAP results are always multidimensional
        return "MultiDimensional";

    }

}
