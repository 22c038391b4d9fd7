package com.ralnoro.iquery.execution;

import com.ralnoro.iom.SASIOMDefs.BooleanSeqHolder;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.LongSeqHolder;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import com.ralnoro.iom.SASIOMDefs.UUID;
import com.ralnoro.iom.SASIOMDefs.UUIDSeqHolder;
import com.ralnoro.iom.SASMDX.EmptySet;
import com.ralnoro.iom.SASMDX.ICubeSet;
import com.ralnoro.iom.SASMDX.IMDXAdmin_1_1;
import com.ralnoro.iom.SASMDX.IMDXServer;
import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iom.SASMDX.ISession_1_1;
import com.ralnoro.iom.SASMDX.InvalidMask;
import com.ralnoro.iom.SASMDX.NoSuchSession;
import com.ralnoro.iom.SASMDX.ResultSetTypeSeqHolder;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.LookThroughDataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.impl.ExtraLoggingContexts;
import com.ralnoro.iquery.metadata.business.impl.IdentityList;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.olap.BusinessGroupMemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterFirstLastPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNParallelPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeRangeFilterExpression;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Schema;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.CubeAssociatedISessionContainer;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.IQISession;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.IQMetadataInterface;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.IQOLAPDataSet;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.IQOLAPDataSetInterface;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.ISessionCacheContainer;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPValues;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.PreFilterDLLGeneration;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.MemberFilter;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeFirstLastPeriodsFilter;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeNParallelPeriodsFilter;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeNPeriodsFilter;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeRangeFilter;
import com.ralnoro.iquery.util.IOMServerUtils;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.sasmdx.Metadata;
import com.ralnoro.util.anno.NotNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.omg.CORBA.StringHolder;

/**
 * Represents all "resources" associated from a connection standpoint for an IQuery.
 * This object maintains all IOM resources for an IQuery objects, including any
 * active queries, MetadataInterfaces, ISessions, ConnectionObjects,
 * and OLAPValue connection objects.
 */
public class OLAPConnectionResource implements ConnectionInterface
{

	/**
	 * Fixed field-inclusion mask passed to ISession.CubeMetadata when a cube's metadata rowset is
	 * opened and closed to reset its state. The array has 16 entries and its order must match what
	 * the server expects.
	 */
	private static final boolean[] _cubeFieldInclusion = { true, true, true, true, false, false, true, false, false,
			false, false, false, true, false, true, true };

	private static final org.apache.logging.log4j.Logger _logger = org.apache.logging.log4j.LogManager
			.getLogger(OLAPConnectionResource.class);

	private static final org.apache.logging.log4j.Logger _perfCLogger = org.apache.logging.log4j.LogManager
			.getLogger("com.ralnoro.iquery.perf.Connections");
	
	private static final org.apache.logging.log4j.Logger _olapUtilLogger = org.apache.logging.log4j.LogManager
			.getLogger(OLAPConnectionInfoUtil.class);
	
	private ConnectionInterface _connection = null;

	private boolean _isClosed=false;

	private java.util.Locale _connectionLocale=null;

	private ISession _olapSchemaISession = null;

	private ConnectionInterface _olapSchemaConnection = null;

	/**
	 * Cube name to CubeAssociatedISessionContainer. Its key set mirrors _cubesWithIsessions.
	 */
	private HashMap _cubeKeyedContainerCache = new HashMap();

	/**
	 * IOM ISession to its IQISession wrapper. Presence here is what marks an ISession as created
	 * and tracked by this resource.
	 */
	private HashMap<ISession, IQISession> _IQISessionContainerCache = new HashMap<ISession, IQISession>();

	private HashMap _metaIConnectionToSession = new HashMap();

	private HashMap _olapDataSetConnectionToSession = new HashMap();

	private ISession _defaultOpenSession = null;

	/**
	 * Cache key from MDXGenerationUtil.buildCacheKey to ISessionCacheContainer holding the
	 * prefilter state for that key.
	 */
	private HashMap _sessionKeyedContainerCache = new HashMap();

	/**
	 * ISessions taken off duty but not yet closed; closeUnusedConnectionObjects closes them or
	 * createCachedISession reuses them.
	 */
	private List _sessionsThatAreInactive = new ArrayList();

	/**
	 * ISessions reset by resetStaleIsession, waiting to be removed from the cube's active list.
	 */
	private List _listToCacheToRemove = new ArrayList();

	private IdentityList _cubesWithIsessions = new IdentityList();

	/**
	 * ISession to its UUID, used for the admin cancel and list calls.
	 */
	private HashMap _listOfSessionID = new HashMap();

	private com.ralnoro.iom.SASMDX.IMDXAdmin_1_1 _obMDXAdmin_1_1 = null;

	/**
	 * Construct the OLAPConnectionResource object using a connection and a locale.
	 * @param connection an ConnectionInterface object
	 * @param connectionLocale a locale to use on the connection
	 * @throws GenerationException for any issues that occur during generation
	 * @throws ExecutionException for any issues that occur during execution
	 */
	public OLAPConnectionResource(final ConnectionInterface connection, Locale connectionLocale)
			throws GenerationException, ExecutionException
	{
		this.init(connection, connectionLocale);
	}

	public OLAPConnectionResource()
	{
		
	}
	
	/**
	 * Initialize the OLAPConnectionResource object using a connection and a locale.
	 * @param connection an ConnectionInterface object
	 * @param connectionLocale a locale to use on the connection
	 * @throws GenerationException for any issues that occur during generation
	 * @throws ExecutionException for any issues that occur during execution
	 */
	public void init(final ConnectionInterface connection, Locale connectionLocale) throws ExecutionException, GenerationException
	{
		_connection = connection;
		// A null locale is derived from the default computational locale with no business model. A
		// given locale is stored, so later calls that look it up reuse it.
		if (connectionLocale == null)
		{
			connectionLocale = this.getDefaultConnectionLocale(null);
		}
		else
		{
			this.setDefaultConnectionLocale(connectionLocale);
		}
		// _connection must already be set here, because createSingleISession reads the IOM object
		// from it.
		_defaultOpenSession = createSingleISession(null, connectionLocale);

		org.omg.CORBA.Object obj = this.getObject();

		com.ralnoro.iom.SASMDX.IMDXAdmin mdxAdmin = com.ralnoro.iquery.util.IOMServerUtils.GetIMDXAdmin(obj);

		_logger.debug("Narrowing the IMDXAdmin object");
		// Both the IMDXAdmin and the IMDXAdmin_1_1 narrowing must succeed. The 1_1 form is kept
		// because cancelling and listing MDX queries by session id go through it. If either is
		// missing, the default ISession opened above is closed and GenerationException is
		// thrown.
		if (mdxAdmin == null) {
			this.closeISessionSafely(_defaultOpenSession);
			MessageFormatter mft = com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle
					.getMessageFormatter("OLAPConnectionInfoUtilBadIDMMDXADMObj.txt");
			throw new GenerationException(mft);
		} else {
			_obMDXAdmin_1_1 = com.ralnoro.iquery.util.IOMServerUtils.GetIMDXAdmin_1_1(obj);

			if (_obMDXAdmin_1_1 == null) {
				this.closeISessionSafely(_defaultOpenSession);
				MessageFormatter mft = com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle
						.getMessageFormatter("OLAPConnectionInfoUtilBadIDMMDXADMObj.txt");
				throw new GenerationException(mft);
			} else {
				_logger.debug("Narrowing the IMDXAdmin_1_1 object to perform cancel.");
			}
		}
	}

	/**
	 * The first ISession for a cube creates the container. Later ones are added as active under
	 * the given cache key. The cube name is also recorded in _cubesWithIsessions.
	 */
	private void addCubeToCache(final com.ralnoro.iom.SASMDX.ISession session, final String cubeName,
			final String cacheSessionkey) {

		if (!this._cubeKeyedContainerCache.containsKey(cubeName)) {
			final CubeAssociatedISessionContainer cubeContainer = new CubeAssociatedISessionContainer(session,
					cacheSessionkey);

			synchronized (_cubeKeyedContainerCache) {
				this._cubeKeyedContainerCache.put(cubeName, cubeContainer);
			}

			_cubesWithIsessions.add(cubeName);

			if (_logger.isDebugEnabled()) {
				_logger.debug("Add to value to cube cache: " + cubeName + cacheSessionkey);
			}
		} else {
			final CubeAssociatedISessionContainer container = (CubeAssociatedISessionContainer) this._cubeKeyedContainerCache
					.get(cubeName);
			container.setISessionActive(session, cacheSessionkey);
			if (_logger.isDebugEnabled()) {
				_logger.debug("Update value in cube cache: " + cubeName + cacheSessionkey);
			}
		}
	}

	/**
	 * Store a logged on Isession that will be used with an OLAP Schema. This
	 * is used in OLAP metadata and query executions. This ISession is persisted
	 * throughout the life of this IQuery service.
	 *
	 * This ISession is NOT connected to any filter definition that will take
	 * place during the execution or generation of an OLAP query.
	 *
	 * @param isession an logged on ISession
	 */
	public void setOLAPSchemaISession(final ISession isession) {
		if (this._olapSchemaISession != null) {
			throw new IllegalStateException(
					"OLAP Schema ISession already set on OLAP Connection Resource: " + this);
		}

		_olapSchemaISession = isession;
	}

	/**
	 * Store a logged on Isession that will be used with an OLAP Schema and the
	 * ConnectionInterface that owns it.  This is used in OLAP metadata and
	 * query executions.  This ISession is persisted throughout the life of
	 * this IQuery service.
	 *
	 * This ISession is NOT connected to any filter definition that will take
	 * place during the execution or generation of an OLAP query.
	 *
	 * @param isession an logged on ISession
	 * @param connection an associated ConnectionInterface
	 */
	public void setOLAPSchemaISession(final ISession isession, final ConnectionInterface connection) {
		if (this._olapSchemaConnection != null) {
			throw new IllegalStateException(
					"OLAP Schema Connection already set on OLAP Connection Resource: " + this);
		}

		this.setOLAPSchemaISession(isession);
		this._olapSchemaConnection = connection;
	}

	/**
	 * Gets all the result sets on a particular ISession, using the
	 * ISession_1_1 interface.
	 * @param session ISession to check for any queries currently open.
	 * @return A list of result sets that are associated to this ISession.
	 */
	private UUIDSeqHolder getOpenResultSetsForISession(ISession session)
	{
		UUIDSeqHolder queryID = new UUIDSeqHolder();
		ISession_1_1 isession11 = null;
		isession11 = com.ralnoro.iquery.util.IOMServerUtils.GetISession_1_1(session);

		StringSeqHolder queryStmt = new StringSeqHolder();

		ResultSetTypeSeqHolder resultSetTypes = new ResultSetTypeSeqHolder();

		StringSeqHolder lastUpdateTime = new StringSeqHolder();

		LongSeqHolder resultSizes = new LongSeqHolder();

		LongSeqHolder totalCells = new LongSeqHolder();

		LongSeqHolder readCells = new LongSeqHolder();

		try
		{
			// The holders are filled by the IOM call; only the result set ids are returned. The
			// statements are used only for logging.
			isession11.ListQueries_2(queryID, queryStmt, resultSetTypes, lastUpdateTime, resultSizes, totalCells, readCells);
			if(_olapUtilLogger.isDebugEnabled())
			{
				_olapUtilLogger.debug(queryStmt.toString());
			}
		}
		catch (GenericError e)
		{
			queryID.value = new UUID[0];
			if (_logger.isEnabled(org.apache.logging.log4j.Level.ERROR))
			{
				final String errorText = "The result set for this query can not get a value from the ISesssion_1_1 IOM call.";
				_logger.error(errorText);
			}
		}
		if (queryID.value.length > 0)
		{
			if (_logger.isDebugEnabled())
			{
				_logger.debug("Any open results using this query statment:" +queryStmt.value[0]);
			}
		}
		return queryID;
	}

	/**
	 * Gets all the result sets on a particular ISession, but also uses the
	 * sessionID uuid object to perform this activity.  Falls back to the
	 * ISession_1_1 call if the MDX admin call fails.
	 * @param sessionID the unique identifier of the ISession
	 * @param session the given ISession
	 * @return A list of result sets that are associated to this ISession.
	 */
	private UUIDSeqHolder getOpenResultSetsForISession(final UUID sessionID, final ISession session)
	{
		_logger.debug("Narrowing the IMDXAdmin_1_1 object.");
		UUIDSeqHolder queryID = new UUIDSeqHolder();

		StringSeqHolder queryStmt = new StringSeqHolder();

		ResultSetTypeSeqHolder resultSetTypes = new ResultSetTypeSeqHolder();

		StringSeqHolder lastUpdateTime = new StringSeqHolder();

		LongSeqHolder resultSizes = new LongSeqHolder();

		LongSeqHolder totalCells = new LongSeqHolder();

		LongSeqHolder readCells = new LongSeqHolder();

		try
		{
			if (_logger.isDebugEnabled())
			{
				_logger.debug("Getting MDX Query for this MDXAdmin and session." + sessionID);
			}
			this._obMDXAdmin_1_1.ListMDXQueries(sessionID, queryID, queryStmt, resultSetTypes, lastUpdateTime,
					resultSizes, totalCells, readCells);
			if (queryStmt != null)
			{
				if (_logger.isDebugEnabled())
				{
					_logger.debug("Number of queries that are open: " + queryStmt.value.length);
				}
			}
		}
		catch (Exception e)
		{
			if (_logger.isDebugEnabled())
			{
				_logger.debug(e.getLocalizedMessage(), e);
			}
			queryID = getOpenResultSetsForISession(session);
		}
		return queryID;

	}

	/**
	 * Cancel any open active queries, any open result sets that may be on logged on IOM Isessions.
	 * @throws ExecutionException
	 */
	public void cancelAllRunningQueries() throws ExecutionException
	{
		String query = "";
		long start = 0;
		if ((_connection != null) && (_isClosed == false)) {

			if (_perfCLogger.isDebugEnabled()) {
				com.ralnoro.iquery.metadata.business.impl.ExtraLoggingContexts
						.debugLogConnectionPerformance("> Canceling a set of queries: "
								+ this.getClass().getCanonicalName());
				start = System.currentTimeMillis();
			}

			UUIDSeqHolder listOfResultSetOpen = null;
			List sessionList = this.getIsessionList();

			Iterator keysForQueries = sessionList.iterator();
			while (keysForQueries.hasNext()) {
				com.ralnoro.iom.SASMDX.ISession session = (ISession) keysForQueries.next();

				UUID sessionID = (UUID) _listOfSessionID.get(session);

				if (_logger.isDebugEnabled()) {
					_logger.debug("SessionId that is about to be canceled. " + sessionID);
				}
				if (sessionID == null) {
					if (_logger.isEnabled(org.apache.logging.log4j.Level.ERROR)) {
						_logger.error(com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle
								.getStringResource("OLAPConnectionInfoUtilBadISession.txt"));
					}
				}

				// _non_existent() asks the ORB whether the remote ISession still exists. An
				// ISession that is already gone is skipped instead of raising errors on the cancel
				// calls.
				if (!session._non_existent()) {
					ISession_1_1 isession11 = IOMServerUtils.GetISession_1_1(session);
					listOfResultSetOpen = getOpenResultSetsForISession(sessionID, session);

					if (listOfResultSetOpen != null) {

						if (listOfResultSetOpen.value.length == 0) {
							_logger.debug("No queries are running for this Isession:");
						}

						for (int i = 0; i < listOfResultSetOpen.value.length; i++) {
							UUID uuid = listOfResultSetOpen.value[i];
							this.closeResultSet(isession11, sessionID, uuid, query);
						}
					}
				} else {
					if (_logger.isDebugEnabled()) {
						_logger.debug(com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle
								.getStringResource("OLAPConnectionResource.noSessionToClearOut.txt"));
					}
				}

			}

		} else {
			_logger.debug("The base connection has already been closed and released.");
		}
		if (_perfCLogger.isDebugEnabled()) {
			long end = System.currentTimeMillis();
			com.ralnoro.iquery.metadata.business.impl.ExtraLoggingContexts
					.debugLogConnectionPerformance("< done (" + (end - start) + "ms)");
		}
	}

	/**
	 * This method is to close a result set that was archived as associated to a
	 * IOM ISession.  The ui id is the handle for a potentially associated result set..
	 * @param isession11
	 * @param sessionID
	 * @param ui
	 * @param query
	 */
	private void closeResultSet(final ISession_1_1 isession11, final UUID sessionID, final UUID ui,
			final String query)
	{
		// A NoSuchSession error or a successful admin cancel ends the work. GenericError and
		// NO_PERMISSION leave retry set, and then every result set the ISession still lists is
		// closed directly through ISession_1_1.
		boolean retry = true;
		try
		{
			this._obMDXAdmin_1_1.CancelMDXResultSet(sessionID, ui);

			com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil
				.applyDebugStatement("Canceling this MDX query for this session: "
						+ sessionID.toString(), this.getClass());

			retry = false;
		}

		catch (NoSuchSession e)
		{
			_logger.warn("Error cancelling query: " + query + " : " + "session uuid="
				+ com.ralnoro.iom.orb.UUIDConverter.uuidToString(sessionID) + " : " + "result set uuid="
				+ com.ralnoro.iom.orb.UUIDConverter.uuidToString(ui), e);
			retry = false;
		}

		catch (GenericError e)
		{
			_logger.warn("Error cancelling query: " + query + " : " + "session uuid="
					+ com.ralnoro.iom.orb.UUIDConverter.uuidToString(sessionID) + " : " + "result set uuid="
					+ com.ralnoro.iom.orb.UUIDConverter.uuidToString(ui), e);
		}

		catch (org.omg.CORBA.NO_PERMISSION e)
		{
			_logger.warn("Error cancelling query: " + query + " : " + "session uuid="
					+ com.ralnoro.iom.orb.UUIDConverter.uuidToString(sessionID) + " : " + "result set uuid="
					+ com.ralnoro.iom.orb.UUIDConverter.uuidToString(ui), e);
		}

		if (retry)
		{
			final UUIDSeqHolder listOfOpenResultSets = this.getOpenResultSetsForISession(isession11);
			for (int i = 0; i < listOfOpenResultSets.value.length; i++)
			{
				final UUID resultSetOpen = listOfOpenResultSets.value[i];
				try
				{
					// A failure closing one result set is logged and the loop goes on with the
					// next.
					isession11.CloseResultSet(resultSetOpen);
				}
				catch (GenericError e)
				{
					_logger.warn("Error closing result set with uuid = "
							+ com.ralnoro.iom.orb.UUIDConverter.uuidToString(resultSetOpen), e);
					final String message = com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle
							.getStringResource("OLAPConnectionResourceOldISessionClose.txt");
					_logger.warn(message, e);
				}
			}
		}

		if (_logger.isDebugEnabled())
		{
			_logger.warn("Query Canceled: " + query + " : " + "session uuid="
							+ com.ralnoro.iom.orb.UUIDConverter.uuidToString(sessionID) + " : " + "result set uuid="
							+ com.ralnoro.iom.orb.UUIDConverter.uuidToString(ui));
		}
	}

	/**
	 * Closed out any associated unused or unintialized ISession objects.
	 * @throws ExecutionException
	 */
	public void closeAllReleasedUnusedISessions() throws com.ralnoro.iquery.execution2.ExecutionException
	{

		final List sessionList = this.getIsessionList();
		final Iterator keysForQueries = sessionList.iterator();

		while (keysForQueries.hasNext())
		{
			final ISession session = (ISession) keysForQueries.next();
			if ((session != null) && (session._non_existent() == false) && (!session.equals(_defaultOpenSession)))
			{
				try
				{
					Metadata.clearCache(session, 2);
				}
				catch (OLAPException e)
				{
					if (_logger.isDebugEnabled())
					{
						_logger.debug(e.getLocalizedMessage(), e);
					}
				}
				session._release();
				_logger.debug("ISession is being released. ");
				this.closeISessionSafely(session);
			}
			else
			{
				if (_logger.isDebugEnabled())
				{
					_logger.debug(com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle
							.getStringResource("OLAPConnectionResource.noSessionToClearOut.txt"));
				}
			}
		}
		this.closeOutISessionResource();
	}

	/**
	 * An existing entry under the same key is replaced, not merged.
	 */
	private void addISessionToCache(final String key, final ISessionCacheContainer value)
	{
		if (!this._sessionKeyedContainerCache.containsKey(key))
		{
			synchronized (_sessionKeyedContainerCache)
			{
				this._sessionKeyedContainerCache.put(key, value);
			}
			if (_logger.isDebugEnabled())
			{
				_logger.debug("Add to value to Isession cache: " + key);
			}

		}
		else
		{
			this._sessionKeyedContainerCache.remove(key);
			this._sessionKeyedContainerCache.put(key, value);

			if (_logger.isDebugEnabled())
			{
				_logger.debug("Update value in Isession cache: " + key);
			}
		}

	}

	/**
	 * Apply a Pre-Filtered statement to an Open ISession that is associated
	 * to an instance of a BusinessModel and  associated connection metadata
	 * object, using the OLAPValues
	 * parameter object from the BusinessModel.
	 *
	 * @param model a DataSelection instance.
	 * @param key a String as a method identifier.
	 * @param dataSet an associated OLAP data set
	 * @param olapValues a OLAP Values to be used when applying the filter
	 * @throws ExecutionException if there is an error of resource.
	 */
	public void applyFilterStateOnCube(final com.ralnoro.iquery.metadata.business.BusinessModel model,
			final String key, final OLAPDataSetInterface dataSet, OLAPValues olapValues) throws ExecutionException,
		GenerationException
	{
		if (olapValues == null)
		{
			final List<com.ralnoro.iquery.metadata.business.DataItem> resultItems = model
					.getObjects(BusinessModel.SEARCH_THRU_ALL, com.ralnoro.iquery.metadata.business.DataItem.class);
			try
			{
				MetadataInterface metaI =  ConnectionResources.newOLAPMetadataInterface(this._defaultOpenSession);
		
				if(model instanceof DataSelection )
				{
					olapValues  = new OLAPValues(metaI, resultItems, (DataSelection) model);
				}
				
			} catch (OLAPException e) {
				throw new ExecutionException(e, e.getLocalizedMessage()  + " " + key);

			}
		
			
		}
		this.applyFilterStateOnCube(model, key, olapValues);
		
	}
	
	/**
	 * Apply a Pre-Filtered statement to an Open ISession that is associated
	 * to an instance of a BusinessModel and  associated connection metadata
	 * object, using the OLAPValues
	 * parameter object from the BusinessModel.
	 *
	 * @param model a DataSelection instance.
	 * @param key a String as a method identifier.
	 * @param metaI an associated MetadataInterface object for the cube
	 * @param olapValues a OLAP Values to be used when applying the filter
	 * @throws ExecutionException if there is an error of resource.
	 */
	public void applyFilterStateOnCube(final com.ralnoro.iquery.metadata.business.BusinessModel model,
			final String key, final MetadataInterface metaI, OLAPValues olapValues) throws ExecutionException,
		GenerationException
	{
		if (olapValues == null)
		{
			final List<com.ralnoro.iquery.metadata.business.DataItem> resultItems = model
					.getObjects(BusinessModel.SEARCH_THRU_ALL, com.ralnoro.iquery.metadata.business.DataItem.class);
		
			if(model instanceof DataSelection )
			{
				olapValues  = new OLAPValues(metaI, resultItems, (DataSelection) model);
			}
		}
		this.applyFilterStateOnCube(model, key, olapValues);
		
	}

	/**
	 * Apply a Pre-Filtered statement to an Open ISession that is associated
	 * to an instance of a BusinessModel and  associated connection metadata
	 * object, using the OLAPValues
	 * parameter object from the BusinessModel.
	 *
	 * @param model a DataSelection instance.
	 * @param key a String as a method identifier.
	 * @param olapValues a OLAP Values to be used when applying the filter
	 * @throws ExecutionException if there is an error of resource.
	 */
	public void applyFilterStateOnCube(final com.ralnoro.iquery.metadata.business.BusinessModel model,
			final String key, OLAPValues olapValues) throws ExecutionException,
			GenerationException

	{
		if(olapValues == null)
		{
			throw new IllegalArgumentException();
		}
				
		final String cubeName = OLAPConnectionInfoUtil.getCubeName(model);

		final ISessionCacheContainer container = (ISessionCacheContainer) (this._sessionKeyedContainerCache.get(key));

		PreFilterDLLGeneration preFilterDLL = null;
		if (container != null) {
			preFilterDLL = container.getPreFilterContainer();
			if (preFilterDLL == null) {
				final ArrayMessageFormatter msF = new ArrayMessageFormatter(
						ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, new Object[] {
								key,
								com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle
										.getStringResource("OLAPConnectionInfoUtilNullPrefilter.txt") });
				throw new ExecutionException(msF);
			}

			if (olapValues != null) {
				preFilterDLL.setOLAPValues(olapValues);
			}

			if (preFilterDLL.getOLAPValues() != null) {

				final ISession isession = this.getBusinessModelISession(key);

				if (_logger.isDebugEnabled()) {
					_logger.debug("Apply pre-filtered state: " + preFilterDLL.getPreFilterClause());
				}

				final CubeAssociatedISessionContainer containerCube = this.getCubeContainerFromCache(cubeName);
				if (containerCube == null) {
					final Object[] msgArgs = {
							cubeName,
							key,
							com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle
									.getStringResource("OLAPConnectionInfoUtilNullPrefilter.txt") };
					final ArrayMessageFormatter msF = new ArrayMessageFormatter(
							ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);
					throw new ExecutionException(msF);
				} else {
					final List parentFilterList = this.getListOfParentFilterStringValue(model);
					// The cube is marked as having a filtered ISession only when the model
					// actually has parent filters. An empty definition still runs applyFilter.
					if (parentFilterList.size() > 0) {
						containerCube.setISessionFilter(isession);
					}
					preFilterDLL.applyFilter(isession, model);
					// After a successful apply, the reapply flag is cleared so isFilterToBeApplied
					// reports false for this key.
					container.setReapply(false);
				}
			} else {
				final Object[] msgArgs = {
						key,
						com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle
								.getStringResource("OLAPConnectionInfoUtilNoOLAPValues.txt") };
				final ArrayMessageFormatter msF = new ArrayMessageFormatter(
						ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);
				throw new ExecutionException(msF);
			}
		} else {
			final Object[] msgArgs = {
					key,
					com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle
							.getStringResource("OLAPConnectionInfoUtilNullPrefilter.txt") };
			final ArrayMessageFormatter msF = new ArrayMessageFormatter(
					ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);
			throw new ExecutionException(msF);
		}
	}

	/**
	 * Returns null when the given ISession was cleared in place. It returns a new ISession instead
	 * when keepOpenResultSetsOnISession is true and the given ISession is running a query; in that
	 * case the busy ISession is left untouched. When the flag is false, every open result set on
	 * the ISession is cancelled through the admin interface first.
	 */
	private ISession clearOutContentsOfSingleISession(final ISession session, final Cube cube, final Schema schema,
			final boolean keepOpenResultSetsOnISession, final BusinessModel businessModel) throws ExecutionException
	{

		UUID sessionID = null;

		UUIDSeqHolder listOfResultSetOpen = null;

		ISession newSession = null;

		try
		{
			// If keepOpenResultSetsOnISession is true and the ISession is idle, its open result
			// sets are not cancelled. Control falls through to the cube metadata close below.
			if (keepOpenResultSetsOnISession)
			{

				final boolean used = this.isISessionBeingUsed(session);
				if (used)
				{
					final String message = com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle
						.getStringResource("OLAPConnectionResourceUnUsualClearFilterCase.txt");

					final Object[] msgArgs = { schema, cube.getCubeName(), message };

					final ArrayMessageFormatter msF = new ArrayMessageFormatter(
						ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);

					_logger.debug("Ignoring this session because it is in use; creating a new one. ");
					_logger.debug(msF.toString());

					newSession = this.createSingleISession(businessModel, this._connectionLocale);

					return newSession;
				}
			}
			else
			{
				sessionID = session.UniqueIdentifier();

				listOfResultSetOpen = this.getOpenResultSetsForISession(sessionID, session);

				for (int i = 0; i < listOfResultSetOpen.value.length; i++)
				{
					final UUID resultSetOpen = listOfResultSetOpen.value[i];

					if (_logger.isEnabled(org.apache.logging.log4j.Level.ERROR))
					{
						_logger.error("Closing resultSet that is left open when it should not be.. "
									+ cube.getIdentityString());
					}
					try
					{
						this._obMDXAdmin_1_1.CancelMDXResultSet(sessionID, resultSetOpen);
					}
					catch (NoSuchSession e)
					{
						// A session the admin no longer knows about aborts the whole clear; the
						// remaining result sets are not cancelled.
						throw new ExecutionException(e);
					}
				}
			}
			// The cube metadata rowset for this schema and cube is requested and closed at once to
			// reset the cube state held by the ISession. The call is synchronized on the ISession
			// object so two threads cannot do this on the same ISession together.
			synchronized (session)
			{
				// _cubeFieldInclusion is passed as the field mask. The server raises InvalidMask
				// if it rejects it, and EmptySet if the cube yields no rows; both become
				// ExecutionException below.
				final ICubeSet cubeSet = session.CubeMetadata("", schema.getLabel(), cube.getCubeName(),
						OLAPConnectionResource._cubeFieldInclusion);

				cubeSet.Close();

				if (_logger.isDebugEnabled())
				{
					_logger.debug("Closing rowset: " + cubeSet.toString());
				}
			}
		}
		catch (MetadataException e)
		{
			throw new ExecutionException(com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle
					.getMessageFormatter("OLAPStrategyOLAPGServer.txt"), e);
		}
		catch (GenericError e)
		{
			throw new ExecutionException(com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle
					.getMessageFormatter("OLAPStrategyOLAPGServer.txt"), e);
		}
		catch (InvalidMask e)
		{
			throw new ExecutionException(com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle
					.getMessageFormatter("OLAPStrategyOLAPIMServer.txt"), e);
		}
		catch (EmptySet e)
		{
			throw new ExecutionException(com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle
					.getMessageFormatter("OLAPStrategyOLAPEServer.txt"), e);
		}
		
		return newSession;
	}

	/**
	 * If the cube name, the ISession or the schema name is null, an error is logged and the method
	 * returns without changing anything.
	 */
	private void clearOutFilterStateOnCube(final com.ralnoro.iquery.metadata.business.BusinessModel businessModel,
			final PreFilterDLLGeneration prefilter, ISession session,
			final boolean keepOpenResultSetsOnISession, final String constructor, final Cube cube, Schema schema)
			throws GenerationException, ExecutionException
	{

		String cubeName = null;
		try
		{
			cubeName = cube.getCubeName();
		}
		catch (final MetadataException e)
		{
			throw new GenerationException(e, e.getLocalizedMessage());
		}
		final String schemaName = schema.getLabel();

		MDXGenerationUtil.applyDebugStatement("Clear out a filtered state on a cube. " + cubeName, this.getClass());

		if (cubeName == null)
		{
			if (_logger.isEnabled(org.apache.logging.log4j.Level.ERROR))
			{
				_logger.error(com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle
						.getStringResource("OLAPConnectionResource.noCubeToClearOut.txt"));
			}
			return;
		}

		if (session == null)
		{
			if (_logger.isEnabled(org.apache.logging.log4j.Level.ERROR))
			{
				_logger.error(com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle
						.getStringResource("OLAPConnectionResource.noSessionToClearOut.txt"));
			}
			return;
		}
		if (schemaName == null)
		{
			if (_logger.isEnabled(org.apache.logging.log4j.Level.ERROR))
			{
				_logger.error(com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle
						.getStringResource("OLAPConnectionResource.noSchemaToClearOut.txt"));
			}
			return;
		}

		final Semaphore semi = new Semaphore(1);

		try
		{
			semi.acquire();
		}
		catch (final InterruptedException e)
		{
			_logger.error("Semaphone interruption: " + e.getLocalizedMessage());
		}

		final ISession newSession = this.clearOutContentsOfSingleISession(session, cube, schema,
			keepOpenResultSetsOnISession, businessModel);

		// If clearing returned a replacement ISession, the rest of this method works on the
		// replacement, not on the busy one passed in.
		if (newSession != null)
		{
			MDXGenerationUtil.applyDebugStatement("We are throwing away a open but in transit ISession.", this.getClass());

			session = newSession;
		}

		semi.release();

		final CubeAssociatedISessionContainer containerCube = this.getCubeContainerFromCache(cubeName);
		final Locale connectionLocale = this.getConnectionLocale(businessModel);

		// An ISession coming back from the inactive list is reactivated under a key built from the
		// model, locale and constructor.
		if (this._sessionsThatAreInactive.contains(session))
		{
			MDXGenerationUtil.applyDebugStatement("Remove ISession from inactive list and use it.", this.getClass());
			this._sessionsThatAreInactive.remove(session);
			final String key = MDXGenerationUtil.buildCacheKey(businessModel, connectionLocale, constructor);

			containerCube.setISessionActive(session, key);
		}

		// removeFilter runs only when a prefilter is given and the cube still marks this ISession
		// as filtered; it then marks the ISession unfiltered.
		if ((prefilter != null) && (containerCube.isCubeSessionFiltered(session)))
		{
			MDXGenerationUtil.applyDebugStatement("Used ISession now no longer has any filter applied.", this.getClass());

			prefilter.removeFilter(session);

			containerCube.setISessionUnFilter(session);
		}
		else
		{
			_logger.debug("No filter was applied for this ISession, we will continue.  ISession is resolved when the ISession is closed.");
		}

	}

	/**
	 * Closes the default and OLAP schema ISession objects and the connections of this resource.
	 */
	@Override
	public void close()
	{
		final ISession defaultOpenSession = this._defaultOpenSession;
		final ISession olapSchemaISession = this._olapSchemaISession;
		final ConnectionInterface olapSchemaConnection = this._olapSchemaConnection;
		final ConnectionInterface connection = this._connection;
		final boolean isClosed = this._isClosed;

		this._defaultOpenSession = null;
		this._olapSchemaISession = null;
		this._olapSchemaConnection = null;
		this._isClosed = true;
		this._connection = null;

		this.close(defaultOpenSession, olapSchemaISession, olapSchemaConnection, connection, isClosed);

	}

	/**
	 * The close runs on its own thread so the caller does not wait on the remote call. Computing
	 * the session's string form may itself fail on a remote proxy, hence the guarded block.
	 */
	private void closeISessionSafely(final com.ralnoro.iom.SASMDX.ISession session)
	{
		if (session != null)
		{
			String name = "";
			try
			{
				name = String.valueOf(session);
			}
			catch (final Throwable e)
			{
				// the thread name is built without the session name
			}

			final String threadName = "ClosingISession(" + name + ")";
			final SessionCloseThread myRunnable = new SessionCloseThread(session);

			final Thread t = new Thread(myRunnable, threadName);
			t.start();
		}
	}

	/**
	 * Closes all ISessions other than the default one, then the default
	 * ISession, and clears out all cached ISession resources.
	 *
	 * @throws IQueryServicesException
	 */
	public void cancelQueryThreads() throws IQueryServicesException
	{
		final List sessionList = this.getIsessionList();

		final Iterator keysForQueries = sessionList.iterator();
		while (keysForQueries.hasNext())
		{
			final ISession session = (ISession) keysForQueries.next();
			if ((session._non_existent() == false) && (session != null)
					&& (session.equals(_defaultOpenSession) == false))
			{
				try
				{
					Metadata.clearCache(session, 2);
				}
				catch (final OLAPException e)
				{
					_logger.error(e.getLocalizedMessage());
				}
				MDXGenerationUtil.applyDebugStatement("ISession is being released. ", this.getClass());
				this.closeISessionSafely(session);
			}
			else
			{
				_logger.debug("No Isession to close out");
			}

		}
		try
		{
			Metadata.clearCache(this._defaultOpenSession, 2);
		}
		catch (final OLAPException e)
		{
			_logger.error(e.getLocalizedMessage());
		}
		_logger.debug("Closing down the _default Open Session");
		this.closeISessionSafely(_defaultOpenSession);
		this.closeOutISessionResource();
	}

	/**
	 * The default ISession is closed on a background thread. The OLAP schema ISession is closed
	 * synchronously, and its failures are only logged. The main connection is closed only if this
	 * resource had not already been closed.
	 */
	private void close(final ISession defaultOpenSession, final ISession olapSchemaISession,
			final ConnectionInterface olapSchemaConnection, final ConnectionInterface connection,
			final boolean isClosed)
	{

		if ((defaultOpenSession != null) && (defaultOpenSession._non_existent() == false))
		{
			try
			{
				Metadata.clearCache(defaultOpenSession, 2);
			}

			catch (final OLAPException e)
			{
				final String message = com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle
						.getStringResource("OLAPConnectionResource.cachedISessionClose.txt");

				_logger.warn(message, e);
			}
			_logger.debug("close the last default Isession");
			this.closeISessionSafely(defaultOpenSession);
		}

		if ((olapSchemaISession != null) && (olapSchemaISession._non_existent() == false))
		{
			try
			{
				Metadata.clearCache(olapSchemaISession, 2);
			}
			catch (final OLAPException e)
			{
				final String message = com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle
						.getStringResource("OLAPConnectionResource.cachedISessionClose.txt");

				_logger.warn(message, e);
			}

			_logger.debug("close the Isession left opened for the olapSchema connection. ");
			try
			{
				olapSchemaISession.Close();
			}
			catch (final GenericError e)
			{
				final String message = com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle
						.getStringResource("OLAPConnectionResource.cachedISessionClose.txt");

				_logger.warn(message, e);
			}
		}

		if (olapSchemaConnection != null)
		{
			_logger.debug("close the Connection left opened for the olapSchema connection. ");
			ConnectionResources.close(olapSchemaConnection);
		}
		_logger.debug("Closed this OLAPConnectionResource and all its resources");

		if ((connection != null) && (isClosed == false))
		{
			ConnectionResources.close(connection);
		}
	}

	/**
	 * Three cases decide the returned ISession. If the ISession is unknown to the cube, neither
	 * active nor inactive, a new one is created and cached under key. If it is only on the
	 * inactive list, it is made active again under key. If it is active and busy, a new one is
	 * created; if active and idle, its filter is cleared and the cache entries for key are
	 * dropped.
	 */
	private ISession closePreviousParentFilterDefinition(final String key,
			final com.ralnoro.iquery.metadata.business.BusinessModel businessModel, ISession session,
			final ISessionCacheContainer container, final CubeAssociatedISessionContainer cubeContainer,
			final String constructor, final Cube cube, final Schema schema, final List currentFilterDefinition)
			throws ExecutionException, MetadataException, GenerationException
	{

		final PreFilterDLLGeneration prefilter = this.getFullParentFilterObjectForBusinessModel(businessModel, key);
		final List activeIsessions = cubeContainer.getActiveISessions();

		final Locale connectionLocale = this.getDefaultConnectionLocale(businessModel);
		if (!activeIsessions.contains(session) && (!this._sessionsThatAreInactive.contains(session)))
		{
			session = this.createSingleISession(businessModel, connectionLocale);

			this.storeInformationInCache(currentFilterDefinition, key, businessModel, session, cube, prefilter);

			return session;
		}

		if ((!activeIsessions.contains(session)) && (this._sessionsThatAreInactive.contains(session)))
		{
			this._sessionsThatAreInactive.remove(session);
			cubeContainer.setISessionActive(session, key);
		}

		final boolean used = this.isISessionBeingUsed(session);
		if (used)
		{
			session = this.createSingleISession(businessModel, connectionLocale);
			this.storeInformationInCache(currentFilterDefinition, key, businessModel, session, cube, prefilter);
		}
		else
		{

			this.clearOutFilterStateOnCube(businessModel, prefilter, session, true, constructor, cube, schema);
			this.removeCacheEntries(key);
		}

		return session;
	}

	/**
	 * Set the default connection locale on this OLAP connection.
	 *
	 * @param connectionLocale
	 */
	private void setDefaultConnectionLocale(final java.util.Locale connectionLocale)
	{
		this._connectionLocale = connectionLocale;
	}

	/**
	 * The locale is resolved once and kept in _connectionLocale. The business model given on the
	 * first call therefore fixes the locale for all later calls, whatever model they pass.
	 */
	private java.util.Locale getDefaultConnectionLocale(final BusinessModel businessModel)
	{

		Locale connectionLocale = this._connectionLocale;

		if (connectionLocale == null)
		{
			if (_logger.isDebugEnabled())
			{
				final MessageFormatter msg = IQDataServicesResourceBundle
						.getMessageFormatter("ConnectionRecycler.fetchPFSConnection.NoLocale.txt");
				_logger.debug(msg.toString());
			}

			connectionLocale = findDefaultConnectionLocale(businessModel);
			this.setDefaultConnectionLocale(connectionLocale);
		}

		return connectionLocale;
	}



	/**
	 * Finds the default computational locale for a business model.
	 * @param businessModel the given business model
	 * @return the default computational locale
	 */
	private Locale findDefaultConnectionLocale(BusinessModel businessModel)
	{
		Locale connectionLocale = com.ralnoro.iquery.util.LocaleUtilities.getDefaultComputationalLocale(businessModel);
		return connectionLocale;
	}

	/**
	 * Returns a list of ISessions that are currently open for this connection resource
	 * object.
	 * @return A List of ISession objects.
	 */
	public List<ISession> getIsessionList()
	{
		final ArrayList<ISession> returnList = new ArrayList<ISession>();

		final Set listOfCubes = this._cubeKeyedContainerCache.keySet();
		if (listOfCubes.size() == 0)
		{
			// _defaultOpenSession is listed only while its wrapper is registered, so this returns
			// an empty list after closeOutISessionResource.
			if (this._IQISessionContainerCache.containsKey(this._defaultOpenSession))
			{
				returnList.add(this._defaultOpenSession);
			}
		}
		else
		{

			final Iterator cubeNameIterator = listOfCubes.iterator();

			final IdentityList listOfSessions = new IdentityList();
			while (cubeNameIterator.hasNext())
			{
				final String cubeName = cubeNameIterator.next().toString();
				final CubeAssociatedISessionContainer cubeCache = this.getCubeContainerFromCache(cubeName);
				listOfSessions.addAll(cubeCache.getActiveISessions());
			}

			final Iterator sessionIterator = listOfSessions.toList().iterator();
			while (sessionIterator.hasNext())
			{
				final ISession isessionObject = (ISession) sessionIterator.next();

				if (this._IQISessionContainerCache.containsKey(isessionObject))
				{
					final IQISession iqISession = this._IQISessionContainerCache.get(isessionObject);
					final ISession session = iqISession.getISession();
					returnList.add(session);
				}
			}
		}

		return returnList;
	}

	/**
	 * Releases the wrapper resources of the same ISessions getIsessionList would return, then
	 * empties every map and list of this resource. The ISessions themselves are not closed here.
	 */
	private void closeOutISessionResource()
	{
		final Set listOfCubes = this._cubeKeyedContainerCache.keySet();
		if (listOfCubes.size() == 0)
		{
			if (this._IQISessionContainerCache.containsKey(this._defaultOpenSession))
			{
				final IQISession iqISession = this._IQISessionContainerCache.get(this._defaultOpenSession);

				_logger.debug("IQISession is being released and removed from keyed list. ");
				this._IQISessionContainerCache.remove(this._defaultOpenSession);
				iqISession.releaseISessionResources();
			}
		}
		else
		{

			final Iterator cubeNameIterator = listOfCubes.iterator();

			final IdentityList listOfSessions = new IdentityList();
			while (cubeNameIterator.hasNext())
			{
				final String cubeName = cubeNameIterator.next().toString();
				final CubeAssociatedISessionContainer cubeCache = this.getCubeContainerFromCache(cubeName);
				listOfSessions.addAll(cubeCache.getActiveISessions());
			}

			final Iterator sessionIterator = listOfSessions.toList().iterator();
			while (sessionIterator.hasNext())
			{
				final ISession isessionObject = (ISession) sessionIterator.next();

				if (this._IQISessionContainerCache.containsKey(isessionObject))
				{
					_logger.debug("IQISession is being released and removed from keyed list. ");

					final IQISession iqISession = this._IQISessionContainerCache.get(isessionObject);

					this._IQISessionContainerCache.remove(isessionObject);
					iqISession.releaseISessionResources();
				}
			}
		}

		this._listOfSessionID.clear();

		// The loop iterates over a copy from toList(), so removing entries from
		// _cubesWithIsessions while iterating is allowed.
		final Iterator cubesWithIsessionsIterator = this._cubesWithIsessions.toList().iterator();
		while (cubesWithIsessionsIterator.hasNext())
		{
			final Object cubeObject = cubesWithIsessionsIterator.next();
			this._cubesWithIsessions.remove(cubeObject);
		}
		this._cubeKeyedContainerCache.clear();
		this._IQISessionContainerCache.clear();
		this._listToCacheToRemove.clear();
		this._metaIConnectionToSession.clear();
		this._olapDataSetConnectionToSession.clear();
		this._sessionKeyedContainerCache.clear();
		this._sessionsThatAreInactive.clear();

		_logger.debug("Clear out all objects that are in any lists that are stored in this connection object. ");

	}

	/**
	 * Close down any unused ISession resources.
	 * @param cubeName the cube whose containers keep the default ISession
	 * @throws ExecutionException
	 */
	public void closeUnusedConnectionObjects(final String cubeName) throws ExecutionException
	{

		List<String> cubesToDelete = new ArrayList<String>();
		_logger.debug("Close down unused connection objects");
		final Iterator cubeIterator = this._cubesWithIsessions.toList().iterator();
		while (cubeIterator.hasNext())
		{
			final String cubeToCheck = (String) cubeIterator.next();
			final CubeAssociatedISessionContainer cubeContainer = (CubeAssociatedISessionContainer) this._cubeKeyedContainerCache
				.get(cubeToCheck);

			final IdentityList otherPossibleInactiveISession = new IdentityList();

			final List activeISessions = cubeContainer.getActiveISessions();

			otherPossibleInactiveISession.addAll(activeISessions);

			final Iterator sessionIterator = otherPossibleInactiveISession.toList().iterator();
			while (sessionIterator.hasNext())
			{
				final ISession isessiontoClose = (ISession) sessionIterator.next();
				if (isessiontoClose != null)
				{

					boolean isUsed = this.isISessionBeingUsed(isessiontoClose);
					if ((isUsed == false) && (!isessiontoClose.equals(this._defaultOpenSession)))
					{
						String keyOld = null;
						List keyOldCache = cubeContainer.getKeyCache(isessiontoClose);
						if (keyOldCache != null)
						{
							final Iterator keyIterator = keyOldCache.iterator();
							int ct = 0;
							while (keyIterator.hasNext())
							{
								keyOld = cubeContainer.getSpecifiKeyCache(isessiontoClose, ct);
								final ISessionCacheContainer containerOld = this.getISessionContainerFromCache(keyOld);

								if (containerOld != null)
								{
									if (cubeContainer.isCubeSessionFiltered(isessiontoClose))
									{
										cubeContainer.removeKeyCache(isessiontoClose, keyOld);
									}
									this.removeCacheEntries(keyOld);
								}
								else
								{
									this.removeCacheEntries(keyOld);
									if (keyOld == null)
									{
										break;
									}
									ct++;
								}
								
								if (ct >= keyOldCache.size())
								{
									break;
								}
							}
							// Reset the session
							if (!this._sessionsThatAreInactive.contains(isessiontoClose)
								&& (!isessiontoClose.equals(this._defaultOpenSession)))
							{
								this._sessionsThatAreInactive.add(isessiontoClose);
								cubeContainer.setISessionUnFilter(isessiontoClose);
							}
						}
					}
				}
			}
		}

		final Iterator inactiveIterator = this._sessionsThatAreInactive.iterator();
		while (inactiveIterator.hasNext())
		{

			// close out any ISessions that are ready to be closed.
			final ISession isessiontoClose = (ISession) inactiveIterator.next();
			if ((!this.isISessionBeingUsed(isessiontoClose)) && (!isessiontoClose.equals(this._defaultOpenSession)))
			{
				this._listOfSessionID.remove(isessiontoClose);

				final Iterator cubeNameIterator = this._cubesWithIsessions.toList().iterator();
				while (cubeNameIterator.hasNext())
				{
					final String cubeNameFromCubeList = (String) cubeNameIterator.next();
					final CubeAssociatedISessionContainer cubeContainer = (CubeAssociatedISessionContainer) this._cubeKeyedContainerCache
						.get(cubeNameFromCubeList);

					if (cubeContainer != null)
					{
						cubeContainer.removeActiveISession(isessiontoClose);
						final List openISessions = cubeContainer.getActiveISessions();
						if (openISessions.size() == 0)
						{
							cubesToDelete.add(cubeNameFromCubeList);
						}
					}
				}
				if (this._IQISessionContainerCache.containsKey(isessiontoClose))
				{

					_logger.debug("Finding a single isession that is no longer used.  ");
					IQISession iqISession = this._IQISessionContainerCache.get(isessiontoClose);
					this._IQISessionContainerCache.remove(isessiontoClose);
					this.reportOpenConnectionInAISessionDebugMode(iqISession);

					if (iqISession != null)
					{
						iqISession.releaseISessionResources();
						iqISession = null;
					}
				}

				if ((isessiontoClose != null) && (isessiontoClose._non_existent() == false))
				{
					this.closeISessionSafely(isessiontoClose);
					_logger.debug("Close down a single isession that is no longer used.  ");
				}

				_logger.debug("****Closing unused ISession");

			}
		}

		final boolean sessionBeingUsed = this.isISessionBeingUsed(this._defaultOpenSession);

		// The default ISession stays open; only its cube membership and wrapper resources are
		// released. The cube named by cubeName is kept, compared ignoring case.
		if ((!sessionBeingUsed) && (this._cubesWithIsessions.size() > 0))
		{
			final Iterator cubeNameIterator = this._cubesWithIsessions.toList().iterator();
			while (cubeNameIterator.hasNext())
			{
				final String cubeNameFromCubeList = (String) cubeNameIterator.next();
				if (!cubeNameFromCubeList.equalsIgnoreCase(cubeName))
				{
					final CubeAssociatedISessionContainer cubeContainer = (CubeAssociatedISessionContainer) this._cubeKeyedContainerCache
						.get(cubeNameFromCubeList);

					if (cubeContainer != null)
					{
						final String keyOld = cubeContainer.getFirstKeyCache(this._defaultOpenSession);

						final ISessionCacheContainer containerOld = this.getISessionContainerFromCache(keyOld);
						if ((containerOld != null) && (!cubeContainer.isCubeSessionFiltered(_defaultOpenSession)))
						{
							cubeContainer.removeActiveISession(this._defaultOpenSession);
							_logger.debug("****Closing unused ISession");

							final List openISessions = cubeContainer.getActiveISessions();
							if (openISessions.size() == 0)
							{
								cubesToDelete.add(cubeNameFromCubeList);
							}
							if (this._IQISessionContainerCache.containsKey(this._defaultOpenSession))
							{
								_logger
									.debug("Finding a single isession that is no longer used and release stale resources.  ");
								IQISession iqISession = this._IQISessionContainerCache.get(this._defaultOpenSession);
								if (iqISession != null)
								{
									iqISession.releaseISessionResources();
								}
							}
						}
					}
				}
			}
		}
		// Cubes left with no active ISession are removed only after all passes. This way the
		// lookups of _cubeKeyedContainerCache during the passes still find their containers.
		this._sessionsThatAreInactive.clear();

		final Iterator deleteIterator = cubesToDelete.iterator();
		while (deleteIterator.hasNext())
		{

			_logger.debug("Getting rid of any key cache list that may be associated to a closed down ISession.  ");

			final String cubeDeleting = (String) deleteIterator.next();

			_logger.debug("Removing " + cubeDeleting);
			this._cubeKeyedContainerCache.remove(cubeDeleting);
			this._cubesWithIsessions.remove(cubeDeleting);
		}
		cubesToDelete = null;
	}

	/**
	 * The stale ISession is closed. If it was the default, a replacement is created and returned.
	 * Otherwise null is returned and the caller keeps its current candidate. If Close fails, the
	 * error is logged and the original ISession is returned.
	 */
	private ISession resetStaleIsession(final CubeAssociatedISessionContainer cubeContainer, final ISession isessionIn,
			BusinessModel businessModel)
	{
		// Reset the session
		cubeContainer.setISessionUnFilter(isessionIn);
		this._listToCacheToRemove.add(isessionIn);

		ISession isessionObject = isessionIn;
		Locale connectionLocale = this.getDefaultConnectionLocale(businessModel);

		_logger
				.debug("This session is defined as filter but there is no prefilter applied. Close it out and get rid of it.");
		try
		{
			isessionObject.Close();

			if (isessionObject.equals(this._defaultOpenSession))
			{
				isessionObject = this.createSingleISession(businessModel, connectionLocale);
			}
			else
			{
				isessionObject = null;
			}

		}
		catch (final Exception e)
		{
			if (_logger.isEnabled(org.apache.logging.log4j.Level.ERROR))
			{
				_logger.error(e.getLocalizedMessage(), e);
			}
		}

		return isessionObject;
	}

	/**
	 * Construct a cached IOM ISession object for use with data selection objects.
	 * @param businessModel the given business model
	 * @param key the cache key
	 * @param constructor the given constructor that is being used
	 * @param connectionLocale the connection locale to use for the ISession
	 * @param cube the underlying OLAP cube, used in the business Model
	 * @return an IOM ISession object
	 * @throws GenerationException
	 * @throws ExecutionException
	 */
	public ISession createCachedISession(final com.ralnoro.iquery.metadata.business.BusinessModel businessModel,
			final String key, final String constructor, Locale connectionLocale, final Cube cube) throws GenerationException,
			com.ralnoro.iquery.execution2.ExecutionException
	{
		// The constructor "IGNOREISESSION" returns the current default ISession at once. No cache,
		// cube container or filter state is read or changed for that call.
		final String staticVariable = "IGNOREISESSION";

		ISession isessionToUse = this._defaultOpenSession;

		if (constructor.equalsIgnoreCase(staticVariable))
		{
			return isessionToUse;
		}

		boolean shouldApplyFilter = false;
		PreFilterDLLGeneration prefilter = null;
		try
		{
			final String cubeName = cube.getCubeName();	
			final Schema schema = cube.getOwningOlapSchema();

      // Get Cube and filter states
			CubeAssociatedISessionContainer cubeContainer = null;
			cubeContainer = this.getCubeContainerFromCache(cubeName);

			// Debug line.
			if (_logger.isDebugEnabled())
			{
				_logger.debug(">>>>>>>>>>>>>>> Begin create cacheISession: ");
				if(cubeContainer != null)
				{
					_logger.debug(this.reportISessionInDebugMode(cubeContainer));
					_logger.debug(cubeContainer.reportISessionCaches(cubeName));
				}
			}
			List previousFilterDefinition = new ArrayList();

			ISessionCacheContainer container = null;

			final List currentFilterDefinition = this.getListOfParentFilterStringValue(businessModel);

			if(cubeContainer != null)
			{
				
				final List listOfISessionsToCheck = cubeContainer.getActiveISessions();

				final Iterator iterator = listOfISessionsToCheck.iterator();

				boolean ignoreFilterSession = false;

				// This scans every active ISession of the cube and skips those running a query.
				// For an idle ISession, each cache key it holds is dropped, and a non-empty
				// prefilter clause is cleared from the cube first. An idle ISession that is marked
				// filtered but holds no keys is reset by resetStaleIsession. The remaining idle
				// ISessions either become the default, when the current candidate is busy, or are
				// parked on the inactive list.
				while (iterator.hasNext())
				{
					final ISession isessionObject = (ISession) iterator.next();

					final boolean isUsed = this.isISessionBeingUsed(isessionObject);

					if (!isUsed)
					{
						String keyOld = null;
						List keyOldCache = cubeContainer.getKeyCache(isessionObject);
						if (keyOldCache != null)
						{
							final Iterator keyIterator = keyOldCache.iterator();
							int ct = 0;
							while (keyIterator.hasNext())
							{

								keyOld = cubeContainer.getSpecifiKeyCache(isessionObject, ct);

								final ISessionCacheContainer containerOld = this.getISessionContainerFromCache(keyOld);

								if (containerOld != null)
								{
									if (cubeContainer.isCubeSessionFiltered(isessionObject))
									{
										final PreFilterDLLGeneration prefilterOld = containerOld.getPreFilterContainer();

										if (prefilterOld.getPreFilterClause().length() > 0)
										{
											this.clearOutFilterStateOnCube(businessModel, prefilterOld, isessionObject, true, constructor,
													cube, schema);
										}

										cubeContainer.removeKeyCache(isessionObject, keyOld);
									}
									else
									{

										final PreFilterDLLGeneration prefilterOld = containerOld.getPreFilterContainer();

										if (prefilterOld.getPreFilterClause().length() > 0)
										{
											this.clearOutFilterStateOnCube(businessModel, prefilterOld, isessionObject, true, constructor,
													cube, schema);
										}

									}
									this.removeCacheEntries(keyOld);
								}
								else
								{
									this.removeCacheEntries(keyOld);
									if (keyOld == null)
									{
										break;
									}
									ct++;
								}

								if (ct < keyOldCache.size())
								{
									continue;
								}
								else
								{
									break;
								}
							}
						}
						else if (cubeContainer.isCubeSessionFiltered(isessionObject))
						{
							final ISession isessionObjectout = this.resetStaleIsession(cubeContainer, isessionObject, businessModel);
							isessionToUse = isessionObjectout != null ? isessionObjectout : isessionToUse;
							if (isessionObjectout != null)
							{
								this._defaultOpenSession = isessionObjectout;
							}

							ignoreFilterSession = true;
						}

						if (!ignoreFilterSession)
						{
							if (this.isISessionBeingUsed(isessionToUse))
							{
								isessionToUse = isessionObject;

								this._defaultOpenSession = isessionToUse;

								cubeContainer.setISessionUnFilter(this._defaultOpenSession);

								if (this._sessionsThatAreInactive.contains(this._defaultOpenSession))
								{
									this._sessionsThatAreInactive.remove(this._defaultOpenSession);
								}
							}
							else
							{
								if ((!this._sessionsThatAreInactive.contains(isessionObject))
										&& (!isessionObject.equals(this._defaultOpenSession)))
								{
									this._sessionsThatAreInactive.add(isessionObject);
									cubeContainer.setISessionUnFilter(isessionObject);
								}
							}
						}
					}
				}
			}
	
			// resetStaleIsession only queues ISessions here. They are removed from the active list
			// after the scan above, so that list is not changed while it is being iterated. The
			// queue is filled only inside the scan, which runs only when cubeContainer is not
			// null.
			final Iterator cacheRemoveIterator = this._listToCacheToRemove.iterator();
			while (cacheRemoveIterator.hasNext())
			{
				cubeContainer.removeActiveISession((ISession) cacheRemoveIterator.next());
			}
			this._listToCacheToRemove.clear();

			container = this.getISessionContainerFromCache(key);

			if ((container != null) && (container.isPreviouslyFilter()))
			{
				previousFilterDefinition = container.getDDLDefinition();
			}

			// check the status of the cube.
			
			boolean sessionIsFiltered =false;
			if(cubeContainer != null)
			{
				sessionIsFiltered = cubeContainer.isCubeSessionFiltered(isessionToUse);
			}

			// The branches are tested in this order: InformationMap, LookThroughDataSelection, the
			// "GENERATION" constructor, then any other DataSelection. A LookThroughDataSelection
			// built with "GENERATION" therefore takes the look-through branch. Reordering these
			// tests changes which ISession such a model receives.
			if (businessModel instanceof InformationMap)
			{
				// for information maps, reset any filter on a filtered session.
				if (sessionIsFiltered)
				{
					isessionToUse = this.setNewParentFilterDefinition(key, isessionToUse, businessModel, cube, schema,
							currentFilterDefinition, constructor, cubeContainer, connectionLocale);
				}
			
			}
			else if (businessModel instanceof com.ralnoro.iquery.metadata.business.LookThroughDataSelection)
			{
				if (!this._sessionKeyedContainerCache.containsKey(key))
				{
					if ((currentFilterDefinition.size() > 0) || (sessionIsFiltered))
					{
						shouldApplyFilter = true;
	
						isessionToUse = this.setNewParentFilterDefinition(key, isessionToUse, businessModel, cube, schema,
								currentFilterDefinition, constructor, cubeContainer, connectionLocale);
					}
					else
					{
						/*
						 * There is no Metadata that is set and there have
						 * no filter defaults set. Obviously the MDX
						 * metadata and data queries that are executed do
						 * not require any prefilters
						 */
					}
				}
				else
				{
					final ISession isessionObject = container.getISession();
					isessionToUse = isessionObject;

					this._defaultOpenSession = isessionToUse;

					boolean isDifferent = MDXGenerationUtil.areListsDifferent(currentFilterDefinition,
							previousFilterDefinition);

					if (isDifferent)
					{
						if (this.isISessionBeingUsed(isessionToUse))
						{
							this.clearOutFilterStateOnCube(businessModel, container.getPreFilterContainer(), isessionToUse,
									false, constructor, cube, schema);
						}
						shouldApplyFilter = true;
						container.setDDLDefinition(currentFilterDefinition);
					}
					else
					{
						/*
						 * There is Metadata that is set and there have
						 * no filter defaults set. No need to take any
						 * actions here. Obviously the MDX metadata and
						 * data queries that are executed do not require
						 * any prefilters
						 */
					}
				}

			}
			else if (constructor.equalsIgnoreCase("GENERATION"))
			{
				if (!this._sessionKeyedContainerCache.containsKey(key))
				{
					if ((currentFilterDefinition.size() > 0) || (sessionIsFiltered))
					{
						shouldApplyFilter = true;

						isessionToUse = this.setNewParentFilterDefinition(key, isessionToUse, businessModel, cube, schema,
								currentFilterDefinition, constructor, cubeContainer, connectionLocale);
					}
					else
					{
						/*
						 * There is no Metadata that is set and there have
						 * no filter defaults set. Obviously the MDX
						 * metadata and data queries that are executed do
						 * not require any prefilters
						 */
					}
				}
				else
				{
					ISession isessionObject = container.getISession();
					
					if(isessionObject == null)
					{
						_logger.debug("isession for this container object was null. use default.");
						isessionObject = this._defaultOpenSession;
					}
					isessionToUse = isessionObject;

					final boolean isDifferent = MDXGenerationUtil.areListsDifferent(currentFilterDefinition,
							previousFilterDefinition);

					if (isDifferent)
					{
						if (this.isISessionBeingUsed(isessionToUse))
						{

							this.clearOutFilterStateOnCube(businessModel, container.getPreFilterContainer(), isessionToUse,
									false, constructor, cube, schema);
						}

						container.setDDLDefinition(currentFilterDefinition);
						shouldApplyFilter = true;
					}
					else if ((cubeContainer.isCubeSessionFiltered(isessionObject)) == false
							&& (currentFilterDefinition.size() > 0))
					{

						shouldApplyFilter = true;

						isessionToUse = this.setNewParentFilterDefinition(key, isessionObject, businessModel, cube, schema,
								currentFilterDefinition, constructor, cubeContainer, connectionLocale);
					}
				}
			}
			else if (businessModel instanceof DataSelection)
			{
				shouldApplyFilter = false;
				if (currentFilterDefinition.size() == 0)
				{
					if ((previousFilterDefinition.size() > 0) || (sessionIsFiltered))
					{
						final ISession session = container == null ? isessionToUse : container.getISession();
						isessionToUse = this.closePreviousParentFilterDefinition(key, businessModel, session, container,
								cubeContainer, constructor, cube, schema, currentFilterDefinition);

					}
					else
					{
						/**
						 * There is no Metadata that is set and there have
						 * no filter defaults set. Obviously the MDX
						 * metadata and data queries that are executed do
						 * not require any prefilters
						 */
					}

				}
				else
				{
					isessionToUse = this.setNewParentFilterDefinition(key, isessionToUse, businessModel, cube, schema,
							currentFilterDefinition, constructor, cubeContainer, connectionLocale);
				}
			}

			// The filter branches above may have created the container for this key, so it is
			// looked up again. The reapply flag then records whether applyFilterStateOnCube still
			// has to push the filter onto the ISession.
			if (container == null)
			{
				container = this.getISessionContainerFromCache(key);
			}

			if (container != null)
			{
				container.setReapply(shouldApplyFilter);
			}

			/*
			 * If there is no prefilter definition set in the cache,
			 * register the ISession with the cube container as unfiltered.
			 */

			if ((container == null) && (currentFilterDefinition.size() == 0))
			{
				cubeContainer = this._cubeKeyedContainerCache.get(cubeName) != null ? (CubeAssociatedISessionContainer)this._cubeKeyedContainerCache
							.get(cubeName) : null;

					if (cubeContainer == null)
					{
						cubeContainer = new CubeAssociatedISessionContainer(isessionToUse, key);
						this._cubesWithIsessions.add(cubeName);
						this._cubeKeyedContainerCache.put(cubeName, cubeContainer);
					}
					else
					{
						cubeContainer.setISessionActive(isessionToUse, key);
						cubeContainer.setISessionUnFilter(isessionToUse);
					}
				}

			// Clear the filter state on the ISession if it is not in use.

			if (shouldApplyFilter)
			{
				final boolean used = this.isISessionBeingUsed(isessionToUse);
				if (!used)
				{
					this.clearOutFilterStateOnCube(businessModel, prefilter, isessionToUse, true, constructor, cube, schema);
				}
			}

			// Whatever ISession was chosen becomes the default for later calls. It is then taken
			// off the inactive list so closeUnusedConnectionObjects cannot close it.
			this._defaultOpenSession = isessionToUse;
			
			if (_logger.isDebugEnabled())
			{
				_logger.debug(">>>>>>>>>>>>>>> End of create cached ISession:: ");
				if(cubeContainer != null)
				{
					_logger.debug(this.reportISessionInDebugMode(cubeContainer));
					_logger.debug(cubeContainer.reportISessionCaches(cubeName));
				}
			}
			

		}
		catch (MetadataException e)
		{

			final Object[] msgArgs = { e.getLocalizedMessage(),
					com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle
							.getStringResource("OLAPStrategyOLAPExceptionGetIsession.txt") };
			final ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);
			throw new GenerationException(msF, e);
		}

		if (this._sessionsThatAreInactive.contains(_defaultOpenSession))
		{
			this._sessionsThatAreInactive.remove(_defaultOpenSession);
		}
		return isessionToUse;
	}

	/**
	 * Creates the MetadataInterface for this instance.  The MetadataInterface is a cached and associated MetadataInterface
	 * using a created ISession object.
	 * @param businessModel the given business model to fetch an ISession against.
	 * @return a IQMetadataInterface object for a given BusinessModel object
	 * @throws GenerationException
	 * @throws ExecutionException
	 * @throws MetadataException
	 */
	@NotNull
	public com.ralnoro.storage.olap.MetadataInterface createMetadataInterface(final BusinessModel businessModel)
			throws GenerationException, com.ralnoro.iquery.execution2.ExecutionException, MetadataException
	{
		final String constructor = "DEFAULT_CONSTRUCTOR_BEHAVIOR";
		final Cube cube = OLAPConnectionInfoUtil.getCube(businessModel);

		// This overload caches and filters; the two-argument one does neither.
		return this.createMetadataInterface(businessModel, constructor, cube, true, true, null);
	}

	/**
	 * Creates the MetadataInterface for this instance.  The MetadataInterface is a cached and associated MetadataInterface
	 * using a created ISession object.
	 * @param dataSelection the given business model to fetch an ISession against.
	 * @param constructor a role based constructor (DEFAULT)
	 * @return a IQMetadataInterface object for a given BusinessModel object
	 * @throws GenerationException
	 * @throws com.ralnoro.iquery.execution2.ExecutionException
	 * @throws MetadataException
	 */
	@NotNull
	public com.ralnoro.storage.olap.MetadataInterface createMetadataInterface(final BusinessModel dataSelection,
			final String constructor) throws com.ralnoro.iquery.execution2.ExecutionException, MetadataException,
			GenerationException
	{
		final Cube cube = OLAPConnectionInfoUtil.getCube(dataSelection);

		return this.createMetadataInterface(dataSelection, constructor, cube, false, false, null);
	}

	/**
	 * Returns a OLAP metadata object keyed from a given data selection, constructor and cube.  This is used to help ensure
	 * that a proper ISession object is used during a query runtime process, if a pre-filter in the metadata vector has been apply.
	 * @param dataSelection the given business model to fetch an ISession against.
	 * @param constructor a role based constructor (DEFAULT)
	 * @param cube the given cube to use
	 * @param setCached boolean whether to set the metaIcache.
	 * @param filterCube whether or not the applied filter is applied to the cube
	 * @param olapValues OLAP values to use when the filter is applied
	 * @return a IQMetadataInterface object for a given BusinessModel object
	 * @throws GenerationException
	 * @throws com.ralnoro.iquery.execution2.ExecutionException
	 */
	@NotNull
	public IQMetadataInterface createMetadataInterface(final BusinessModel dataSelection,
			final String constructor, final Cube cube, final boolean setCached, final boolean filterCube, OLAPValues olapValues)
			throws GenerationException, com.ralnoro.iquery.execution2.ExecutionException
	{

		final Locale connectionLocale = getConnectionLocale(dataSelection);

		final String key = MDXGenerationUtil.buildCacheKey(dataSelection, connectionLocale, constructor);

		if (_logger.isDebugEnabled())
		{
			_logger.debug("Creating a cached ISession: " + dataSelection.getIdentityString());
		}

		final ISession session = this.createCachedISession(dataSelection, key, constructor, connectionLocale, cube);
		
		if (_logger.isDebugEnabled())
		{
			_logger.debug("Creating a metadataInterface: " + dataSelection.getIdentityString());
		}
		IQMetadataInterface metaI = this.createMetadataInterface(dataSelection, key, constructor, connectionLocale, session);
		
		if (setCached)
		{
			metaI.setCacheKey(key);
			metaI.setRelatedBusinessModel(dataSelection);
		}

		if (filterCube)
		{
			if (dataSelection instanceof LookThroughDataSelection)
			{
				if (this.isFilterToBeApplied(key))
				{
					this.applyFilterStateOnCube(dataSelection, key,metaI, olapValues);
				}
			}
		}
		
		return metaI;
	}

	/**
	 * Creates the MetadataInterface for this connection resource decoupled from
	 * any associated datasets.
	 * @param businessModel the given business model
	 * @param key the cache key
	 * @param constructor the given constructor that is being used
	 * @param connectionLocale the connection locale to use for the ISession
	 * @param session a valid IOM ISession object
	 * @return a IQMetadataInterface thats tied to a cached ISession
	 * @throws ExecutionException
	 */
	@NotNull
	public IQMetadataInterface createMetadataInterface(final BusinessModel businessModel, final String key,
			final String constructor, Locale connectionLocale, final ISession session) throws com.ralnoro.iquery.execution2.ExecutionException
	{
		
		IQMetadataInterface metadataInterface = null;
		try
		{
			metadataInterface = ConnectionResources.newIQMetadata(session, connectionLocale);
	
			if (metadataInterface != null)
			{
				metadataInterface.setRelatedConnection(this);
	
				// The locale is re-read from the new metadata interface so the IQISession lookup uses
				// the locale the interface actually has. The mapping is kept so
				// releaseMetadataInterfaceFromISession can find the IQISession later.
				connectionLocale = ConnectionUtil.getConnectionLocale(metadataInterface);

				final IQISession iqSession = this.getIQISession(session, connectionLocale);
				iqSession.setMetadataInterface(metadataInterface);
				this._metaIConnectionToSession.put(metadataInterface, iqSession);
			}
			
		}
		catch (final OLAPException e)
		{
			MessageFormatter message = com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle
					.getMessageFormatter("OLAPConnectionResource.OLAPEX.noMeta.txt");
			ConnectionUtil.LoggerErrorWithObjects(_logger, message, e, businessModel, key, constructor, connectionLocale);

			throw new ExecutionException(message, e);
		}

		// A null result from the factory is reported the same way as a factory exception.
		if (metadataInterface == null)
		{
			final MessageFormatter message = com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle
					.getMessageFormatter("MetadataProviderNoMetadata.txt");
			ConnectionUtil.LoggerErrorWithObjects(_logger, message, businessModel, key, constructor, connectionLocale);
			throw new ExecutionException(message);
		}
		
		
		return metadataInterface;
	}

	
	/**
	 * Returns the Locale associated with the Connection, but is derivable from a business model object
	 * @param businessModel business model object
	 * @return OLAP connection locale object
	 */
	public Locale getConnectionLocale(BusinessModel businessModel)
	{
		return this.getDefaultConnectionLocale(businessModel);
	}
	
	
	/**
	 * Returns a single IOM ISession objec that will be used to fetch OLAP metadata and OLAP data queries.
	 * @param businessModel and associated business model object
	 * @param connectionLocale the given locale for the ISession
	 * @return an IOM ISession object
	 * @throws ExecutionException
	 */
	public ISession createSingleISession(final BusinessModel businessModel, final java.util.Locale connectionLocale)
			throws com.ralnoro.iquery.execution2.ExecutionException
	{

		ISession session = null;

		// Get the connection object for the OLAP connection
		final org.omg.CORBA.Object iomConnectionObject = this._connection.getObject();

		final IMDXServer mdxServer = com.ralnoro.iquery.util.IOMServerUtils.GetIMDXServer(iomConnectionObject);
		
		

		// When a business model is given, the locale used to open the ISession is negotiated
		// between the cube's stored locale, the requested locale and the model's computational
		// locale. The IQISession wrapper below is still created with the caller's locale.
		Locale cubeConnectionLocale = connectionLocale;
		if(businessModel !=null)
		{
			DataSourceCube dataCube = null;
			try 
			{
				dataCube = OLAPConnectionInfoUtil.getCube(businessModel);
			}
			catch (GenerationException e)
			{
				throw new ExecutionException(e);
			}
			
			
			cubeConnectionLocale = com.ralnoro.iquery.util.IOMServerUtils.negotiateStoredCubeLocale(dataCube, connectionLocale, businessModel.getComputationalLocale());
	
		}
		
		
		try
		{
			session = ConnectionResources.newISession(mdxServer, cubeConnectionLocale);
		}
		catch (final Exception e)
		{
			final List<Object> msg = new ArrayList<Object>();
			msg.add(e);
			if (businessModel != null)
			{
				msg.add(businessModel.getIdentityString());
			}
			msg
					.add(com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle
							.getStringResource("OLAPStrategyOLAPExceptionGetIsession.txt"));

			final ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
					msg.toArray());
			throw new ExecutionException(msF, e);
		}

		if (session == null)
		{
			final List<Object> msg = new ArrayList<Object>();
			if (businessModel != null)
			{
				msg.add(businessModel.getIdentityString());
			}
			msg.add(com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle
							.getStringResource("OLAPConnectionInfoUtilBadISession.txt"));
			final ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
					msg.toArray());
			throw new ExecutionException(msF);
		}

		// Every new ISession is registered with an IQISession wrapper and its UUID. The wrapper is
		// what isISessionBeingUsed and getIsessionList look up, and the UUID is needed for the
		// admin cancel and list calls.
		final IQISession iqISession = this.newIQISession(session, connectionLocale);
		this._IQISessionContainerCache.put(session, iqISession);

		this._listOfSessionID.put(session, session.UniqueIdentifier());

		return session;
	}

	/**
	 * Generate password.
	 *
	 * @see com.ralnoro.services.connection.ConnectionInterface#generatePassword(java.lang.String, org.omg.CORBA.StringHolder, org.omg.CORBA.StringHolder)
	 */
	@Override
	public void generatePassword(final String domain, final StringHolder userId, final StringHolder password)
			throws com.ralnoro.services.connection.ConnectionFactoryException
	{
		this._connection.generatePassword(domain, userId, password);
	}

	/**
	 * Without a cache entry for key, the default ISession is used. ExecutionException is thrown
	 * only when neither yields an ISession.
	 */
	private ISession getBusinessModelISession(final String key) throws ExecutionException
	{

		ISession session = null;
		if (this._sessionKeyedContainerCache.containsKey(key))
		{
			final ISessionCacheContainer container = this.getISessionContainerFromCache(key);
			session = container.getISession();

			if (_logger.isDebugEnabled())
			{
				_logger.debug("Getting value from cache for: " + key);
			}
		}
		else
		{
			session = this._defaultOpenSession;
		}
		if (_logger.isDebugEnabled())
		{
			final boolean sessionBeingUsed = this.isISessionBeingUsed(session);
			_logger.debug("The business query Isession that you are requesting is being used... "
						+ sessionBeingUsed);
		}

		if (session == null)
		{
			final Object[] msgArgs = {
					key,
					com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle
							.getStringResource("OLAPConnectionInfoUtilBadISession.txt") };
			final ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
					msgArgs);
			throw new ExecutionException(msF);
		}
		return session;
	}

	/**
	 * Returns the underlying connection, or null once this resource is closed.
	 *
	 * @return the underlying ConnectionInterface object for an
	 *         OLAPConnectionResource
	 */
	public ConnectionInterface getConnection()
	{
		return this._isClosed ? null : this._connection;
	}

	/**
	 * Get the cached ISession container object for a known cube name
	 * @param cubeName a naming string for a known cube
	 * @return CubeAssociatedISessionContainer
	 */
	public CubeAssociatedISessionContainer getCubeContainerFromCache(final String cubeName)
	{
		CubeAssociatedISessionContainer value = null;
		if (this._cubeKeyedContainerCache.containsKey(cubeName))
		{
			value = (CubeAssociatedISessionContainer) this._cubeKeyedContainerCache.get(cubeName);

			if (_logger.isDebugEnabled())
			{
				_logger.debug("Getting ISession from cache for this key:" + cubeName);
			}

		}
		else
		{
			if (_logger.isDebugEnabled())
			{
				_logger.debug(" No cached container found for: " + cubeName + ": constructing one.");
			}
		}

		return value;
	}

	/**
	 * Retrieve the vector of prefilter definitions for a cube.
	 * @param model a given business model object
	 * @param key a unique string handle to key off of
	 * @return the PreFilterDLLGeneration DLL generation statement
	 * @throws GenerationException
	 */
	public PreFilterDLLGeneration getFullParentFilterObjectForBusinessModel(
			final com.ralnoro.iquery.metadata.business.BusinessModel model, final String key) throws GenerationException
	{
		final String cubeName = OLAPConnectionInfoUtil.getCubeName(model);

		PreFilterDLLGeneration preFilterDLLContainer = null;

		final ISessionCacheContainer cacheContainer = this.getISessionContainerFromCache(key);

		if (cacheContainer != null)
		{
			preFilterDLLContainer = cacheContainer.getPreFilterContainer();
			if (preFilterDLLContainer == null)
			{
				if (_logger.isDebugEnabled())
				{
					_logger.debug("Could not find a prefilter container for this key, creating one:" + key + " "
										+ model.getIdentityString());
				}
				preFilterDLLContainer = new PreFilterDLLGeneration();

				if (cacheContainer != null)
				{
					cacheContainer.setPreFilerContainer(preFilterDLLContainer);
				}

				if (this._cubeKeyedContainerCache.containsKey(cubeName))
				{
					final CubeAssociatedISessionContainer cubeContainer = this.getCubeContainerFromCache(cubeName);

					final ISession cachISession = cacheContainer.getISession();
					if (cachISession != null)
					{
						final String cacheKey = cubeContainer.getFirstKeyCache(cachISession);
						if (cacheKey == null)
						{
							cubeContainer.setISessionActive(cachISession, key);
						}
					}
				}
			}
		}
		return preFilterDLLContainer;

	}

	/**
	 * Return the cache container object for a ISession.
	 * @param key the given cache key
	 * @return a ISessionCacheContainer object
	 */
	public ISessionCacheContainer getISessionContainerFromCache(final String key)
	{
		ISessionCacheContainer value = null;
		if (this._sessionKeyedContainerCache.containsKey(key))
		{
			value = (ISessionCacheContainer) this._sessionKeyedContainerCache.get(key);

			if (_logger.isDebugEnabled())
			{
				_logger.debug("Getting ISession from cache for this key:" + key);
			}

		}
		else
		{
			if (_logger.isDebugEnabled())
			{
				_logger.debug(" No cached container found for: " + key + ": constructing one.");
			}
		}
		return value;
	}

	/**
	 * Returns a list of string values that represent parent filter for a given business model, typically this is is value to
     * correctly filter a IOM ISession object.
	 * @param businessModel the given business model to review
	 * @return a List of String objects
	 * @throws GenerationException
	 */
	public List<String> getListOfParentFilterStringValue(final com.ralnoro.iquery.metadata.business.BusinessModel businessModel)
			throws GenerationException
	{
		final List<String> filterStringList = new ArrayList<String>();

		if (businessModel instanceof DataSelection)
		{
			final DataSelection model = (DataSelection) businessModel;

			final Iterator<FilterItem> filterIt = model.getEffectiveFilters().iterator();
			while (filterIt.hasNext())
			{
				final FilterItem filterItemDefinition = filterIt.next();

				ExpressionInterface filterExpression = MDXGenerationUtil.getRealEffectiveFilter(filterItemDefinition, model);

				if (filterExpression != null)
				{
					final String logInfo = filterExpression.toString();

					String test = "";
					if ((filterExpression instanceof MemberFilterExpression)
							&& (filterExpression instanceof BusinessGroupMemberFilterExpression == false))
					{
						_logger.debug(logInfo);
						test = MemberFilter.getMDXExpression(model, "", (MemberFilterExpression) filterExpression);
					}
					else if (filterExpression instanceof TimeFilterFirstLastPeriodsExpression)
					{
						_logger.debug(logInfo);
						test = TimeFirstLastPeriodsFilter.getMDXExpression(
							(TimeFilterFirstLastPeriodsExpression) filterExpression, model);
					}
					else if (filterExpression instanceof TimeFilterNParallelPeriodsExpression)
					{
						_logger.debug(logInfo);
						test = TimeNParallelPeriodsFilter.getMDXExpression(
							(TimeFilterNParallelPeriodsExpression) filterExpression, model);
					}
					else if (filterExpression instanceof TimeFilterNPeriodsExpression)
					{
						_logger.debug(logInfo);
						test = TimeNPeriodsFilter.getMDXExpression((TimeFilterNPeriodsExpression) filterExpression, model);
					}
					else if (filterExpression instanceof TimeRangeFilterExpression)
					{
						_logger.debug(logInfo);
						test = TimeRangeFilter.getMDXExpression((TimeRangeFilterExpression) filterExpression, model);
					}

					if (test.length() > 0)
					{
						filterStringList.add(test);
					}
				}
			}
		}

		return filterStringList;
	}

	/**
	 * Returns the IOM ORB connection object, or null once this resource is closed.
	 * @return returns the IOM ORB connection object.
	 */
	@Override
	public org.omg.CORBA.Object getObject()
	{
		return this._isClosed ? null : this._connection.getObject();
	}

	/**
	 *
	 * @return default ISession
	 */
	public ISession getSession()
	{
		return this._defaultOpenSession;
	}

	/**
	 * Check to see if a cube is filtered
	 * @param cubeName a given cube name
	 * @return true is it is
	 */
	public boolean isCubeFiltered(final String cubeName)
	{
		boolean isCubeFiltered = false;
		final CubeAssociatedISessionContainer cubeContainer = this.getCubeContainerFromCache(cubeName);
		if (cubeContainer != null)
		{
			isCubeFiltered = cubeContainer.isCubeFiltered();
		}
		return isCubeFiltered;
	}

	/**
	 * Find out if associated filter should be applied to a container cache  for a given key.
	 * @param key for a given cached object
	 * @return true if the filter should be applied, otherwise false
	 */
	public boolean isFilterToBeApplied(final String key)
	{
		final ISessionCacheContainer container = this.getISessionContainerFromCache(key);
		if (container == null)
		{
			return false;
		}

		return container.toReapply();
	}

	/**
	 * Find out if a filter is currently  applied to a ISession contained
	 * in a cache (typically IOM) for a given key and cube.
	 * @param key a given cache key
	 * @param cube a given cube
	 * @return true is it does.
	 */
	public boolean isFilterApplied(final String key, final String cube)
	{
		boolean returnValue = false;
		if (this.isCubeFiltered(cube))
		{
			final ISessionCacheContainer container = this.getISessionContainerFromCache(key);
			if (container != null)
			{
				returnValue = true;
			}
		}
		return returnValue;
	}

	/**
	 * Returns true if an ISession is being used by a query.
	 * @param session an IOM ISession object
	 * @return true is it is
	 * @throws ExecutionException
	 */
	public boolean isISessionBeingUsed(final com.ralnoro.iom.SASMDX.ISession session) throws com.ralnoro.iquery.execution2.ExecutionException
	{
		boolean isISessionBeingUsed = false;
		if (this._IQISessionContainerCache.containsKey(session))
		{
			final IQISession iqSession = this._IQISessionContainerCache.get(session);

			if (iqSession != null)
			{
				com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil
						.applyDebugStatement("ISession is " + iqSession.isFree(), this.getClass());

				if (iqSession.isFree() == false)
				{
					isISessionBeingUsed = true;
				}
			}
			else
			{
				_logger.error("IQISession was null while ISession was not.");
			}
		}
		return isISessionBeingUsed;
	}

	/**
	 * Remove a mapping between a IQMetadataInterface object and an IOM ISession object.
	 * @param metaInterface a given IQMetadataInterface object
	 */
	public void releaseMetadataInterfaceFromISession(IQMetadataInterface metaInterface)
	{
		if (this._metaIConnectionToSession.containsKey(metaInterface))
		{
			MDXGenerationUtil.applyDebugStatement("Release the metadata Interface", this.getClass());

			final IQISession iqISession = (IQISession) this._metaIConnectionToSession.get(metaInterface);
			iqISession.releaseMetadataInterface(metaInterface);
			this._metaIConnectionToSession.remove(metaInterface);
		}
		metaInterface = null;
	}
	
	
	
	
	/**
	 * Remove a mapping between a OLAPDataSetInterface object and an IOM ISession object.
	 * @param olapDataSetInterface a given OLAPDataSetInterface object
	 */
	public void releaseOLAPDataSetFromISession(final IQOLAPDataSetInterface olapDataSetInterface)
	{
		if (this._olapDataSetConnectionToSession.containsKey(olapDataSetInterface))
		{
			final IQISession iqISession = (IQISession) this._olapDataSetConnectionToSession.get(olapDataSetInterface);
			
			if(iqISession != null)
			{
				MDXGenerationUtil.applyDebugStatement("Release the OLAPDataSet Interface", this.getClass());
				iqISession.releaseOLAPDataSetInterface(olapDataSetInterface);	
			}
			else
			{
				_logger.error("Can not find IQOLAP dataset interface for this ISession.");
			}
			this._olapDataSetConnectionToSession.remove(olapDataSetInterface);
		}
	}


	/**
	 * A missing key, including null, only logs. Otherwise the entry's OLAPValues are released, its
	 * definition list is emptied, and its prefilter and ISession are detached before the entry is
	 * removed.
	 */
	private synchronized void removeCacheEntries(final String key) throws ExecutionException
	{

		final ISessionCacheContainer container = this.getISessionContainerFromCache(key);

		if (container != null)
		{
			PreFilterDLLGeneration pff = container.getPreFilterContainer();
			OLAPValues olapValues = pff.getOLAPValues();
			
			if(olapValues != null)
			{
				olapValues.release();
			}
			List pffList = container.getDDLDefinition();
			pffList.clear();
			pffList = null;
			pff = null;
			container.setPreFilerContainer(null);
			container.setISession(null);
			this._sessionKeyedContainerCache.remove(key);
		}
		if (_logger.isDebugEnabled())
		{
			_logger.debug("Associated List being removed for this key:" + key);
		}

	}

	/**
	 * Report on the status of a given container object that contains IOM ISession objects
	 * and their filter state.  This is used in a debug mode only.
	 * @param cubeContainer a given cube container object
	 * @return a string buffer that contain the current state of the container.
	 */
	public String reportISessionInDebugMode(final CubeAssociatedISessionContainer cubeContainer)
	{
		final StringBuilder report = new StringBuilder();

		if (cubeContainer != null)
		{
			final List activeISessions = cubeContainer.getActiveISessions();

			final Iterator activeIterator = activeISessions.iterator();
			while (activeIterator.hasNext())
			{
				final ISession isessionObject = (ISession) activeIterator.next();

				try
				{
					final boolean isBeingUsed = this.isISessionBeingUsed(isessionObject);

					report.append(MDXGenerationUtil.NEWLINE + "ActiveISession: ").append(isessionObject)
						.append(" Used: ");
					if (isBeingUsed)
					{
						report.append("<<true>>");
					}
					else
					{
						report.append("<<false>>");
					}

					report.append(" Filtered: ").append(cubeContainer.isCubeSessionFiltered(isessionObject));

					final StringSeqHolder queryStatements = new StringSeqHolder();
					final ResultSetTypeSeqHolder resultSetTypes = new ResultSetTypeSeqHolder();
					final BooleanSeqHolder isRunning = new BooleanSeqHolder();
					final LongSeqHolder sizes = new LongSeqHolder();

					ISession_1_1 isession11 = IOMServerUtils.GetISession_1_1(isessionObject);
					isession11.ListQueries(queryStatements, resultSetTypes, isRunning, sizes);
					final String[] queries = queryStatements.value;

					for (int j = 0; j < queries.length; j++)
					{

						// The cube name is taken between the first '[' and the next ']'. For
						// example, "SELECT ... FROM [Sales]" gives "Sales". A statement with no
						// ']' after the '[' throws here and is reported through the catch below.
						final int start = queries[j].indexOf('[') + 1;
						final int end = queries[j].indexOf(']', start);
						final String cube = queries[j].substring(start, end).trim();

						report.append(MDXGenerationUtil.NEWLINE).append("     ").append(" Cube: ").append(cube)
							.append(MDXGenerationUtil.NEWLINE).append("     ").append("     ").append(" MDX: ")
							.append(queries[j]);

					}

				}
				catch (com.ralnoro.iom.SASIOMDefs.GenericError e)
				{
					report.append("A determination for this Isession use could not occur.." + e.getLocalizedMessage());
				}
				catch (Exception e)
				{
					report.append("A determination for this Isession use could not occur.." + e.getLocalizedMessage());
				}

			}
		}
		return report.toString();
	}

	
	private void reportOpenConnectionInAISessionDebugMode(final IQISession isessionContainer)
	{

			try {
				if (_logger.isDebugEnabled()) {
					int counterM = 0;
					int counterD = 0;

					if (isessionContainer != null) {

						
						final Iterator metaIterator = isessionContainer.getMetadataList().toList().iterator();
						while (metaIterator.hasNext()) {
							final MetadataInterface metadataInterface = (MetadataInterface) metaIterator.next();

							_logger.debug("**MetdataInteface associated to this ISession to be closed: "
									+ metadataInterface.getConnection() + " " + metadataInterface.toString());
							counterM++;
						}

						final Iterator dataSetIterator = isessionContainer.getOLAPDataSetList().toList().iterator();
						while (dataSetIterator.hasNext()) {
							final OLAPDataSetInterface olapDataSetInterface = (OLAPDataSetInterface) dataSetIterator.next();

							_logger.debug("**MetdataInteface associated to this ISession to be closed: "
									+ olapDataSetInterface.getConnection() + " " + olapDataSetInterface.getQueryStatement());
							counterD++;
						}
					}

					_logger.debug("** Number of MetdataInteface associated to ISession: " + counterM);
					_logger.debug("** Number of MetdataInteface associated to ISession: " + counterD);

				}
			} catch (OLAPException e) {

				if (_logger.isEnabled(org.apache.logging.log4j.Level.ERROR)) {

					final Object[] msgArgs = { e.getLocalizedMessage(),
							com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle
									.getStringResource("OLAPStrategyOLAPExceptionGetIsession.txt") };
					final ArrayMessageFormatter msF = new ArrayMessageFormatter(
							ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);

					_logger.error(msF.toString());

				}
			}
	}

	/**
	 * If a cache entry exists for key, its prefilter is reused. With
	 * "DEFAULT_CONSTRUCTOR_BEHAVIOR", a filtered ISession is replaced when busy and cleared when
	 * idle. With no cache entry, a fresh prefilter is used. A busy ISession is replaced for
	 * "GENERATION" and look-through selections. Otherwise it is swapped for an unfiltered active
	 * ISession of the cube, or replaced when none exists. An idle ISession is cleared in place.
	 * The result is always stored under key.
	 */
	private ISession setNewParentFilterDefinition(final String key, final ISession iSessionUsed,
			final com.ralnoro.iquery.metadata.business.BusinessModel businessModel, final Cube cube, final Schema schema,
			final List currentFilterDefinition, final String constructor, final CubeAssociatedISessionContainer cubeContainer,
			final Locale connectionLocale) throws com.ralnoro.iquery.execution2.ExecutionException, MetadataException, GenerationException
	{
		PreFilterDLLGeneration prefilter = null;
		ISession session = iSessionUsed;

		MDXGenerationUtil.applyDebugStatement("Setting a new Parent Filter Definition on a used ISession",
				this.getClass());

		ISessionCacheContainer container = this.getISessionContainerFromCache(key);

		if (container != null)
		{
			final ISession containerSession = container.getISession();

			if (containerSession != null)
			{
				session = containerSession;
			}

			prefilter = this.getFullParentFilterObjectForBusinessModel(businessModel, key);

			if (constructor.equalsIgnoreCase("DEFAULT_CONSTRUCTOR_BEHAVIOR"))
			{
				final boolean sessionIsFiltered = cubeContainer.isCubeSessionFiltered(session);
				if (sessionIsFiltered)
				{
					final boolean used = this.isISessionBeingUsed(session);
					if (used)
					{

						session = this.createSingleISession(businessModel, connectionLocale);
					}
					else
					{
						this.clearOutFilterStateOnCube(businessModel, prefilter, session, true, constructor, cube,
								schema);
					}
				}
			}

		}
		else
		{

			prefilter = new PreFilterDLLGeneration();

			final boolean used = this.isISessionBeingUsed(session);
			if (used)
			{
				// The ISession is in use, so find or create another one.

				if (constructor.equals("GENERATION"))
				{
					session = this.createSingleISession(businessModel, connectionLocale);
				}
				else if (businessModel instanceof LookThroughDataSelection)
				{
					session = this.createSingleISession(businessModel, connectionLocale);
				}
				else
				{

					boolean isSessionFiltered = false;
					if (cubeContainer != null)
					{
						isSessionFiltered = cubeContainer.isCubeSessionFiltered(session);
					}

					if (isSessionFiltered)
					{
						final Iterator potentialIterator = cubeContainer.getActiveISessions().iterator();
						// If several unfiltered ISessions are active, the last one in the list
						// wins.
						while (potentialIterator.hasNext())
						{
							final ISession potentialsession = (ISession) potentialIterator.next();

							if (cubeContainer.isCubeSessionFiltered(potentialsession) == false)
							{
								isSessionFiltered = false;
								session = potentialsession;
							}
						}
					}
					if (isSessionFiltered)
					{
						session = this.createSingleISession(businessModel, connectionLocale);
					}
				}
			}
			else
			{
				MDXGenerationUtil.applyDebugStatement(
						"Setting a new Parent Filter Definition on a newly minted, but in process ISession",
						this.getClass());

				final Semaphore semi = new Semaphore(1);

				try
				{
					semi.acquire();
				}
				catch (final InterruptedException e)
				{
					_logger.error("Semaphone interruption: " + e.getLocalizedMessage());
				}

				final ISession newSession = this.clearOutContentsOfSingleISession(session, cube, schema, true, businessModel);

				if (newSession != null)
				{
					MDXGenerationUtil.applyDebugStatement("We are throwing away a open but in transit ISession.",
							this.getClass());

					session = newSession;
				}

				semi.release();
			}
		}

		/*
		 * Store the new prefilter definition in the cache.
		 */
		this.storeInformationInCache(currentFilterDefinition, key, businessModel, session, cube, prefilter);

		return session;
	}

	/**
	 * Does nothing when the filter definition is empty, so models without parent filters never get
	 * a cache entry here. An existing entry gets the new definition and ISession and, for data
	 * selections, the current row and column total types.
	 */
	private void storeInformationInCache(final List currentFilterDefinition, final String key,
			final com.ralnoro.iquery.metadata.business.BusinessModel model, final ISession isession, final Cube cube,
			PreFilterDLLGeneration prefilter) throws MetadataException
	{
		if (currentFilterDefinition.size() > 0)
		{
			ISessionCacheContainer container;
			final String cubeName = cube.getCubeName();

			container = this.getISessionContainerFromCache(key);
			if (container == null)
			{
				if (prefilter == null)
				{
					prefilter = new PreFilterDLLGeneration();
				}
				container = new ISessionCacheContainer(isession, cubeName, prefilter, currentFilterDefinition, key,model);
				this.addISessionToCache(key, container);
			}
			else
			{
				// update the cache object with all intended filter
				// information.
				container.setDDLDefinition(currentFilterDefinition);
				container.setISession(isession);
				if(model instanceof DataSelection)
				{
					container.setTotalIndicator(((DataSelection)model).getTotalType(Role.ROW), Role.ROW);
					container.setTotalIndicator(((DataSelection)model).getTotalType(Role.COLUMN), Role.COLUMN);
				}
				
			}
			// The ISession is also registered with the cube under key, so cube-level scans can
			// find this cache entry.
			this.addCubeToCache(isession, cubeName, key);
			if (_logger.isDebugEnabled())
			{
				_logger.debug("Associated List being stored for this ISession cache key:" + key);
			}
		}
	}

	@Override
	public String toString()
	{
		return this.getClass().getSimpleName() + " wrapping " + (this._isClosed ? "(closed) " : "")
				+ (this._connection == null ? "null connection" : this._connection.toString());
	}

	/**
	 * Get the underlying administration object for use in MDX based IOM calls
	 * @return and administration object
	 */
	public IMDXAdmin_1_1 getAdmin()
	{
		return this._obMDXAdmin_1_1;
	}

	/**
	 * Get the IQ ISession keyed for a given IOM ISession object.
	 * @param isession given IOM ISession
	 * @param connectionLocale a known locale to associate to the ISession
	 * @return the the associated IQISession object
	 */
	public IQISession getIQISession(final ISession isession, final Locale connectionLocale)
	{
		IQISession iqISession = this._IQISessionContainerCache.get(isession);

		if (iqISession == null)
		{
			_logger.error("ISession could not be found in the cache so create one and move on. ");
			iqISession = newIQISession(isession, connectionLocale);
			this._IQISessionContainerCache.put(isession, iqISession);
		}
		return iqISession;
	}

	/**
	 * Creates a iquery ISession associated to a underlying IOM ISession.
	 *
	 * @param isession a SAS IOM ISession from an IOM connection
	 * @param connectionLocale a connection locale to associate to the IQ ISession
	 * @return An ISession associated to a connection and locale
	 */
	public IQISession newIQISession(final ISession isession, final Locale connectionLocale)
	{

		long start = 0;
		if (_perfCLogger.isDebugEnabled())
		{
			ExtraLoggingContexts.debugLogConnectionPerformance("> Creating new IQISession object");
			start = System.currentTimeMillis();
		}

		final IQISession out = new IQISession(isession, connectionLocale);

		if (_perfCLogger.isDebugEnabled())
		{
			long end = System.currentTimeMillis();
			ExtraLoggingContexts.debugLogConnectionPerformance("< done (" + (end - start) + "ms)");
		}

		return out;

	}

	public void addOlapDataSet(
			final ISession isession,
			final IQOLAPDataSet olapDataSet, final Locale connectionLocale) {

		final IQISession iqISession = this.getIQISession(isession, connectionLocale);
		iqISession.setOLAPDataSetInterface(olapDataSet);

		this._olapDataSetConnectionToSession.put(olapDataSet, iqISession);		
	}

	/**
	 * Falls back to the default ISession when no container exists for the key or the container
	 * holds no ISession.
	 */
	public ISession getISession(final DataSelection dataSelection,
			final String constructor, final Locale connectionLocale) throws GenerationException
	{
		final String sessionCacheContainerKey = MDXGenerationUtil.buildCacheKey(dataSelection, connectionLocale, constructor);

		// get the container
		final ISessionCacheContainer container = getISessionContainerFromCache(sessionCacheContainerKey);

		final ISession isession;
		if (container == null)
		{

			if (_logger.isDebugEnabled())
			{
				_logger.debug("No container for this cache was found: " + sessionCacheContainerKey + " " + dataSelection.getIdentityString() + " " + constructor + " Using default ISession.");
				
			}
			isession = this._defaultOpenSession;
		} else {
				if(container.getISession() == null)
				{
					if (_logger.isDebugEnabled())
					{
						_logger.debug("No Isession associated to this container for this cache was found: " + sessionCacheContainerKey + " Using default ISession.");
						
					}
					isession = this._defaultOpenSession;
				}
				else
				{
					isession = container.getISession();
				}
			
				
	
		}
		
		return isession;

	}
	
	
}
