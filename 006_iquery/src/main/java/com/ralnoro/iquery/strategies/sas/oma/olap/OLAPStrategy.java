/*
 * Builds the block of execution instructions that fetches data from an OLAP cube for a data
 * selection. createInstructions checks that the selection is valid, checks read permission on the
 * nearest information map above it, and gets an OLAP connection through the session's connection
 * recycler. It then picks a generator by the server's MDX version; for 9.02 and later it builds a
 * metadata interface and OLAPValues, applies cached filter state and any prefilter, and adds a
 * stored process instruction before the MDX one. The label-to-name map of the last generated MDX
 * instruction is kept in instance state and read through getLabelNameMap.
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
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl2;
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

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * OLAP strategy
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class OLAPStrategy extends AbstractStrategy implements StrategyInterface {
	// Resource keys for error texts; they are looked up in the data services bundle, except the
	// last one, which is read from the metadata bundle.
	private static final String ERROR_MODEL_IS_NULL = "OLAPConnectionInfoUtilNoModel.txt";
	private static final String ERROR_DS_INVALID_SEE_REASONS_ABOVE = "SQLGeneration.checkValid.invalid.txt";
    private static final String ERROR_MAP_NO_READ_AUTHORITY = "InformationMapImpl2.ErrorMissingReadFlag.fmt.txt";
	private static final String ERROR_BAD_IMETA_NOT_RELEASED = "BusinessqueryOLAPBadIQMetdataInterface.txt";

	
	// Replaced on each v2 generation by the map of the produced MDX instruction; until then it is
	// an empty insertion-ordered map, so callers should read it only after createInstructions.
	private Map<String, String> _labelNameMap = new LinkedHashMap<String, String>();
	private static final Logger _logger = LogManager.getLogger(OLAPStrategy.class);
	   // Preferred target for the permission-denial warnings and errors, but it is only tried when
	   // the class logger is also enabled at that level.
	   private static final Logger _sessionLogger = LogManager.getLogger("com.ralnoro.services.session.SessionService");
	// Gates the millisecond timing of connection cleanup and metadata interface creation.
	private static final Logger _perfCLogger = LogManager.getLogger("com.ralnoro.iquery.perf.Connections");
	
	/**
     * Gets the information map in the state, if present
     * 
     * @param businessModel
     * @return null if none found
     */
    private InformationMap getInformationMap(BusinessModel businessModel) {
        // Walks up the parent chain from the given model and stops at the first model that is an
        // InformationMap; returns null when the chain ends without one.
        InformationMap informationMap = null;
        BusinessModel model = businessModel;
        while (model != null && informationMap == null) {
            if (model instanceof InformationMap) {
                informationMap = (InformationMap) model;
            } else {
                model = model.getParentBusinessModel();
            }
        }
        return informationMap;
    }
	/**
	 * Instantiates a new oLAP strategy.
	 * 
	 * @throws DataRetrievalException
	 *             if the strategy cannot be created.
	 */
	public OLAPStrategy() throws DataRetrievalException {
		super();
	}

	public Map<String, String> getLabelNameMap() {
		return _labelNameMap;
	}

	/**
	 * The result set is always multidimensional.
	 */
	@Override
	public String getResultSetStructure(BusinessQuery businessQuery,
			RetrievalPolicy retrievalPolicy) throws IntelligentQueryException {
		// Returned for every query and policy, whatever their content.
		return "MultiDimensional";		
	}
	
	/**
	 * create the instruction block for the MDX
	 */
	@Override
	public ExecutionInstructionInterface createInstructions(
			DataSelection dataSelection, EntityInterface entity)
			throws GenerationException {

	    ExecutionBlock block = new ExecutionBlock();

		// Checked first because every later step reads the selection; a null selection gives an
		// illegal-argument error rather than a generation error.
		if (dataSelection == null) {
			throw new IQueryServicesIllegalArgumentException(
					IQDataServicesResourceBundle
							.getStringResource(ERROR_MODEL_IS_NULL));
		}
		
		BusinessModel businessModel = dataSelection.getBusinessModel();
		
        // Starts from the default viewer locale, which stays in use when negotiation yields null
        // or fails.
        Locale connectionLocale = LocaleUtilities.getDefaultViewerLocale(dataSelection);
        Locale tempLocale = connectionLocale;
        final Locale newLocale = this.getComputationalLocale();
        if (dataSelection != null) {
            try {
                DataSourceCube dataCube = OLAPConnectionInfoUtil.getCube(dataSelection);
                // Negotiates the locale the stored cube supports from the strategy's computational
                // locale and the selection's own computational locale.
                tempLocale = IOMServerUtils.negotiateStoredCubeLocale(dataCube, newLocale, dataSelection.getComputationalLocale());
                if (tempLocale != null)
                {
                    connectionLocale = tempLocale;
                }
            } catch (GenerationException e) //keep the default viewer locale
            {
                _logger.error(e.getLocalizedMessage(), e);
            }
        }
        
        // All reasons are logged one by one in the connection locale, then reported together in
        // one GenerationException that also carries the reason list.
        List<Reason> reasons = dataSelection.getReasonsNotValid();
        if (!reasons.isEmpty()) {
            if (_logger.isEnabled(Level.ERROR)) {
                for (Reason reason : reasons) {
                    String reasonMessage = reason.getReasonString(connectionLocale);
                    _logger.error(reasonMessage);
                }//end for ...
            }
            MessageFormatter baseMessage = IQDataServicesResourceBundle
                    .getMessageFormatter( ERROR_DS_INVALID_SEE_REASONS_ABOVE);
            MessageFormatter reasonListFormatter = Reason
                    .getMessageFormatter(baseMessage, reasons, false);
            GenerationException generationException = new GenerationException(
                    reasonListFormatter, reasons);
            throw generationException;
        }//end if the data set contains invalid data items
        //check that the user may read the information map
        InformationMap map = getInformationMap(dataSelection);
        if (map != null)
        {
            // Collects permission conditions; any condition present denies access even if the base
            // permission check returned true.
            final List<Object> permConds = new ArrayList<Object>();
            boolean canAccess = true;
            map.setComputationalLocale(newLocale);
            // Only InformationMapImpl2 supports the permission lookup; other map types keep
            // canAccess true and pass the check.
            if (map instanceof InformationMapImpl2)
            {
                try
                {
                    canAccess = ((InformationMapImpl2)map).getOmrPermissionForUser(null, null, permConds);
                    if (canAccess && permConds.size() > 0)
                    {
                        canAccess = false;
                    }
                }
                catch (MetadataException permException)
                {
                    throw MDXGenerationUtil.newGenerationException( null, dataSelection, permException);
                }
            }
            if (!canAccess)
            {
                SessionContextInterface sessionI = dataSelection.getSession();
                // Message arguments are Objects so that, when the map path or user name cannot be
                // found, the caught Throwable itself is put in the message in their place.
                Object absolutePath = "";
                String mapName = map.getLabel();
                try
                {
                    // The brief map, when present, replaces the label with its name and supplies
                    // the absolute path; without it the path stays an empty string.
                    BriefInformationMap mBr = map.getBriefMap();
                    if (mBr != null)
                    {
                        mapName = mBr.getName();
                        absolutePath = mBr.getPathUrl().getAbsolutePath();
                    }
                }
                catch (Throwable mapException)
                {
                    if (_logger.isEnabled(Level.WARN))
                    {
                        if (_sessionLogger.isEnabled(Level.WARN))
                        {
                            _sessionLogger.warn(mapException.toString(), mapException);
                        }
                        else
                        {
                            _logger.warn(mapException.toString(), mapException);
                        }
                    }
                    absolutePath = mapException;
                }

                Object userName = "";
                try
                {
                    UserContextInterface userI = (UserContextInterface)sessionI.getUserContext();
                    userName = userI.getName();
                }
                catch (Throwable userException)
                {
                    if (_logger.isEnabled(Level.WARN))
                    {
                        if (_sessionLogger.isEnabled(Level.WARN))
                        {
                            _sessionLogger.warn(userException.toString(), userException);
                        }
                        else
                        {
                            _logger.warn(userException.toString(), userException);
                        }
                    }
                    userName = userException;
                }
                Object[] logMsgArgs = { userName, mapName, absolutePath };
                MessageFormatter mft = IQDataServicesResourceBundle.getMessageFormatter(ERROR_MAP_NO_READ_AUTHORITY, logMsgArgs);
                if (_logger.isEnabled(Level.ERROR))
                {
                    if (_sessionLogger.isEnabled(Level.ERROR))
                    {
                        _sessionLogger.error(mft);
                    }
                    else
                    {
                        _logger.error(mft);
                    }
                }
                // The same formatted message that was logged becomes the exception text, naming
                // user, map and path.
                throw new GenerationException(mft);
            }
        }
		//first we need to get to the olapConnection :
		//1.- Get the session

		//2.- Build a RetrievalPolicy to connect.

		RetrievalPolicy userSessionPolicy = new RetrievalPolicy();
		// A lifetime of one is set on the policy used to find the connection for this generation
		// call.
		userSessionPolicy.getConnectionConfiguration().setConnectionLifetime(1);
		
		String mode = "GENERATION";

		SessionContextInterface sessionContext = dataSelection.getSession();
		OLAPConnectionResource olapConnection = null;
		String cubeName = null;
		LogicalServerInterface logicalServer = null;
		DataSourceCube dataCube = null;
		try {
		    // Only OLAP-structured selections can be turned into MDX; others are logged with the
		    // selection and rejected before any connection is sought.
		    if (!dataSelection.getStructure().isOLAP()) {
		    	MessageFormatter mft = IQDataServicesResourceBundle.getMessageFormatter("MetadataProviderNoValidModel.txt");
		    	ConnectionUtil.LoggerErrorWithObjects(_logger, mft, dataSelection);
		    	throw new GenerationException(mft);
		    }
			if (_logger.isDebugEnabled()) {
				_logger.debug("Connection locale for the OLAP server: " + connectionLocale);
			}
			// Resolves, in order, the cube, its name, its software server and that server's
			// logical server, which the connection lookup needs.
			dataCube = OLAPUtilities.findDataSourceCube(dataSelection);
			cubeName = OLAPUtilities.findCubeName(dataCube);
			SoftwareServer softwareServer = OLAPUtilities.findSoftwareServer(dataCube);
			logicalServer = OLAPUtilities.findLogicalServerInterface(softwareServer);
			ConnectionRecycler recycler = ConnectionUtil.getConnectionRecycler(sessionContext);
			UserContextInterface userContext = ConnectionUtil.getUserContext(sessionContext);
			ConnectionInterface connection = ConnectionUtil.findConnection(recycler, 
					dataSelection, 
					logicalServer, 
					userContext,
					userSessionPolicy, 
					connectionLocale);
			ConnectionUtil.LoggerDebugConnectionObtained(_logger, OLAPConnectionInfoUtil.class, connection);
			// The OLAP connection resource is reached through the PFS connection of the connection
			// found in the recycler.
			ConnectionInterface pfsConnection = ConnectionUtil.findPfsConnection(connection);
			olapConnection = OLAPUtilities.findOlapConnectionResource(pfsConnection);
		} catch (ExecutionException e) {
			throw MDXGenerationUtil.newGenerationException(null, dataSelection, e);
		} catch (MetadataException e) {
			throw MDXGenerationUtil.newGenerationException(null, dataSelection, e);
		}
		

		if (_logger.isDebugEnabled()) {
			_logger.debug("OLAP Connection = " + olapConnection);
		}
		long start = 0, end = 0;
        if (_perfCLogger.isDebugEnabled())
        {
            ExtraLoggingContexts.debugLogConnectionPerformance("> Manage the list of ISessions ");
            start = System.currentTimeMillis();
        }//end if

		//for each generation/retrieval we should close unused
		//objects.
		try {
			// Objects the connection no longer uses for this cube are closed before each
			// generation, so stale objects do not pile up across calls.
			olapConnection.closeUnusedConnectionObjects(cubeName);
		} catch (ExecutionException e) {
			throw MDXGenerationUtil.newGenerationException(null, dataSelection, e);
		}
		
        if (_perfCLogger.isDebugEnabled())
        {
            end = System.currentTimeMillis();
            // Elapsed time is end minus start; for start 1000 and end 1045 the log reads "< done
            // (45ms)".
            ExtraLoggingContexts.debugLogConnectionPerformance("< done (" + (end - start) +"ms)");
        }//end if

		if (_logger.isDebugEnabled()) {
			_logger.debug("OLAP Connection (after close unused) = " + olapConnection);
		}
		
		
		// Selects the generator: for example 9.01 goes to the legacy MDXGeneration of this
		// package, while 9.02 or 9.1 goes to the v2 generator.
		Double versionInt = MDXGenerationUtil.getMDXVersion(dataSelection, cubeName, olapConnection);
		//version 9.02 and later use the v2 generator
		if (versionInt >= 9.02) {		
			// The same unique ID is passed to the generator so the MDX instruction is tied to this
			// call.
			String uID = _generateUniqueID();
			
	        StoredProcessHandler storedProcessHandler = new StoredProcessHandler(
	                    dataSelection);
	        // A stored process instruction is added before the MDX instruction, so it comes first
	        // in the block.
	        if (storedProcessHandler.hasStoredProcess()) {
	            StoredProcessInstruction storedProcessInstruction = new StoredProcessInstruction(
	                    storedProcessHandler);
	            block.addInstruction(storedProcessInstruction);
	        }			
			

			String prefilterComments = ""; 
	    	IQMetadataInterface metaInterface = null;
	    	PreFilterDLLGeneration prefilter = null;
	        List<DataItem> resultItems = dataSelection.getResultItems();
	        // Reset so this timing does not reuse the start value from the connection cleanup.
	        start = 0;
	        if (_perfCLogger.isDebugEnabled())
	        {
	            ExtraLoggingContexts.debugLogConnectionPerformance("> Create Metadata Interface for Generation portion.");
	            start = System.currentTimeMillis();
	        }//end if
	
			try {
				// Created in GENERATION mode for the cube; it must be released in the outer
				// finally block once generation ends.
				metaInterface = olapConnection.createMetadataInterface(
			    		dataSelection, 
						mode, 
						dataCube, 
						true,
						true, 
						null);
			} catch (ExecutionException e) {
				_logger.error(e.getLocalizedMessage()+":"+cubeName);
				throw MDXGenerationUtil.newGenerationException(null, dataSelection, e);
			}
			
			if (_perfCLogger.isDebugEnabled())
			{
			    end = System.currentTimeMillis();
			    ExtraLoggingContexts.debugLogConnectionPerformance("< done (" + (end - start) +"ms)");
			}//end if
	        
			OLAPValues olapValues = null;
			try {
				// Built from the metadata interface and the selection's result items; the v2
				// generator and filter steps all share this one instance.
				olapValues = new OLAPValues(metaInterface, resultItems, dataSelection);
				try {

					//find appropriate cached filter
					String cacheKey = MDXGenerationUtil.buildCacheKey(dataSelection, connectionLocale, "GENERATION");
					// Cached filter state is applied to the cube only when the connection reports
					// that this key still needs it.
					if (olapConnection.isFilterToBeApplied(cacheKey)) {
						try {
							olapConnection.applyFilterStateOnCube(dataSelection, cacheKey, olapValues);
						} catch (ExecutionException e) {
							if (_logger.isEnabled(Level.ERROR)) {
								String errorMsg = e.getLocalizedMessage() + cubeName;
								_logger.error(errorMsg);
							}
							throw MDXGenerationUtil.newGenerationException( null, dataSelection, e );
						}
					}				

					// Looks up a prefilter for the business model under the same cache key; null
					// means no prefilter applies.
					prefilter = olapConnection.getFullParentFilterObjectForBusinessModel(
			    			businessModel, 
			    			cacheKey);
					
					if (prefilter != null) {
						prefilterComments = prefilter.getPreFilterClause();
						
						List prompts = prefilter.getPromptList();
						Iterator ipromp = prompts.iterator();
						OLAPValues olapValuPre = prefilter.getOLAPValues();
						// Copies each prompt's root member level from the prefilter's values into
						// the values used for generation, so prompts resolve from the same roots.
						while (ipromp.hasNext()) {
							String prompt = (String)ipromp.next();
							String rootMembL = olapValuPre.getPromptMemberLevelRoot(prompt);
							olapValues.setPromptMemberLevelRoot(prompt, rootMembL);
						}
					}
					com.ralnoro.iquery.strategies.sas.oma.olapv2.MDXGeneration generatorMDX = newMDXGenerator(olapConnection, cubeName, logicalServer, prefilterComments, metaInterface, prefilter, olapValues);					
					ExecutionInstructionInterface mdxInst = generatorMDX.generateInstructions(
						dataSelection, 
						uID);
					// Only an MDXInstruction carries a label-to-name map; other instruction types
					// leave the previous map in place.
					if(mdxInst instanceof MDXInstruction) {
						MDXInstruction mdxInstr = (MDXInstruction)mdxInst;				
						this._labelNameMap = mdxInstr.getLabelNameMap();
					}
					block.addInstruction(mdxInst);					
				} finally {
					// The values are released here only when no prefilter was found; with a
					// prefilter they are left unreleased by this method.
					if (prefilter == null) {
						olapValues.release();
					}
				}
			
			} finally {
				// Any non-null metaInterface is already an IQMetadataInterface because of its
				// declared type. So the warning branch runs only when createMetadataInterface
				// returned null.
				if (metaInterface instanceof IQMetadataInterface) {
	            	IQMetadataInterface iqMetadataInterface = metaInterface;
		            //release this metadata interface as we are done w/ it.
		            OLAPConnectionResource metaConnection = iqMetadataInterface.getRelatedConnection();
		            if (metaConnection != null) {
			            metaConnection.releaseMetadataInterfaceFromISession(iqMetadataInterface);
		            }
				}
				else {
	            if (_logger.isEnabled(Level.WARN))
	            {
	            	String msg = IQMetadataResourceBundle.getStringResource(ERROR_BAD_IMETA_NOT_RELEASED);
	                _logger.warn(msg);
	            }					
				}
			}
		} else {
			// Pre-9.02 servers use the legacy generator, which receives no connection, metadata
			// interface or prefilter.
			MDXGeneration generator = new MDXGeneration();

			String uID = _generateUniqueID();
			ExecutionInstructionInterface mdxInst = generator.generateInstructions(
					dataSelection, 
					uID);
			block.addInstruction(mdxInst);
		}
		// The whole block, stored process and MDX instructions included, is written out through
		// the debug utility before it is returned.
		MDXGenerationUtil.applyDebugStatement(
				"Instruction block: " + block.toString(), this.getClass());
		return block;
	}


	// Configures a v2 generator with this strategy's locale, stored process names and MLS lookups
	// plus the connection, cube, metadata interface and values shared with the caller.
	private com.ralnoro.iquery.strategies.sas.oma.olapv2.MDXGeneration newMDXGenerator(OLAPConnectionResource olapConnection, String cubeName, LogicalServerInterface logicalServer, String prefilterComments, IQMetadataInterface metaInterface, PreFilterDLLGeneration prefilter, OLAPValues olapValues) {
		final com.ralnoro.iquery.strategies.sas.oma.olapv2.MDXGeneration generatorMDX = new com.ralnoro.iquery.strategies.sas.oma.olapv2.MDXGeneration();
		generatorMDX.setComputationalLocale(getComputationalLocale());
		generatorMDX.setStpNames(getStpNames());
		generatorMDX.setMLSLookups(getMLSLookups()); 
		
		generatorMDX.setLogicalServer(logicalServer);
		generatorMDX.setMetadataInterface(metaInterface);
		generatorMDX.setCubeName(cubeName);
		generatorMDX.setOLAPValues(olapValues);
		generatorMDX.setOLAPConnection(olapConnection);
		
		// prefilterComments starts empty and is set only from a prefilter found, so a non-empty
		// value means prefilter is not null here.
		if(prefilterComments.length() > 0) {
			StringBuilder prefilterBuilderClause = new StringBuilder();			
			// The prefilter's MDX text is wrapped in an MDX block comment, each delimiter on its
			// own line, so it is carried along in the query without being run.
			prefilterBuilderClause.append("/*").append(MDXGenerationUtil.NEWLINE).
			append(prefilter.getFilterMDXText()).append(MDXGenerationUtil.NEWLINE).
			append("*/");
			generatorMDX.setPrefilterString(prefilterBuilderClause.toString());
		}
		return generatorMDX;
	}
}
