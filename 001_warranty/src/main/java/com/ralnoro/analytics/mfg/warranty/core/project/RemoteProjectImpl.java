/*
 * Keeps one shared object per project in a static cache keyed by project ID, records which
 * sessions have the project open and which analysis runs are still in flight, and carries out
 * nearly every operation by building a persistence command and executing it right away. Callers
 * get an instance through getProject or getProjectInBatch, then call the per-project methods.
 * runAnalyses and the data node refresh path turn analysis nodes into AnalysisNodeRunContext
 * objects, record them in _analysisNodeRunContexts and pass them to AnalysisManager with this
 * object as the listener. The success and failure callbacks remove the contexts and push node
 * update events through the callback service bean. An instance is evicted from the cache only by
 * close, once no session is registered and no run is pending, or by deleteProject. Locks are taken
 * in this order: the cache map, then the instance monitor, then the session list.
 */
package com.ralnoro.analytics.mfg.warranty.core.project;

import com.ralnoro.analytics.mfg.queue.dcwebapp.command.CheckForJobControlRecordCommand;
import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.RemoteCallBackImpl;
import com.ralnoro.analytics.mfg.warranty.core.analysis.AnalysisManager;
import com.ralnoro.analytics.mfg.warranty.core.analysis.AnalysisRunContextInterface;
import com.ralnoro.analytics.mfg.warranty.core.analysis.AnalysisRunListenerInterface;
import com.ralnoro.analytics.mfg.warranty.core.analysis.CopyAnalysisResultContextInterface;
import com.ralnoro.analytics.mfg.warranty.core.analysis.CopyAnalysisResultListenerInterface;
import com.ralnoro.analytics.mfg.warranty.core.dview.AnalysisOptionXMLCommand;
import com.ralnoro.analytics.mfg.warranty.core.dview.AnalysisOptionsRetrievalMode;
import com.ralnoro.analytics.mfg.warranty.core.dview.FetchAOXMLCacheTypeCommand;
import com.ralnoro.analytics.mfg.warranty.core.dview.FetchMetaAnalysisOptionsCommand;
import com.ralnoro.analytics.mfg.warranty.core.export.ExportAnalysisToPDFCommand;
import com.ralnoro.analytics.mfg.warranty.core.export.GetReportDetailsCommand;
import com.ralnoro.analytics.mfg.warranty.core.filter.FetchDataFilterComponentsCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataCache;
import com.ralnoro.analytics.mfg.warranty.core.report.RemoteReportWorkspaceImpl;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AutoUpdateType;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.ExportAnalysisOptions;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.WarrantyType;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.event.client.ProjectNodeEvent;
import com.ralnoro.analytics.mfg.warranty.coreapi.event.client.ReportEvent;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSelection;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSelectionType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSource;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DrillType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.SubsettingDataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.AnalysisBatchType;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.AnalysisNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.AnalysisNodeFactory;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.DataNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.PopulatedProjectNodeHolder;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeStatus;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeType;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectTreeHelper;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.RemoteProjectInterface;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.Report;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.Tree;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.reports.model.PublicReportDetailsInformation;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.springframework.web.context.ServletContextAware;

public class RemoteProjectImpl implements ServletContextAware,RemoteProjectInterface,AnalysisRunListenerInterface {

	private static final long serialVersionUID = 16448L;

	/**
	 * Maps each project ID to its single shared instance. Every read and write synchronizes on the
	 * map itself. Entries are added by getProjectInternal and removed by close and deleteProject.
	 */
	private static final Map _projectCache = new HashMap();

	/**
	 * Set by the Spring container through the ServletContextAware callback.
	 */
	private ServletContext servletContext;

	public void setServletContext(ServletContext servletContext){
		this.servletContext=servletContext;
	}

	/**
	 * Verifying lookup: the project must exist in persistence, and the calling session is
	 * registered on the instance.
	 */
	static RemoteProjectImpl getProject ( final SessionInfo sessionInfo,
	                                      final ID pid ) throws WarrantyException {
		return getProject (sessionInfo,pid,true);
	}

	/**
	 * Non-verifying lookup. No descriptor is fetched and no session is registered, so a cached or
	 * brand-new instance comes back even for an ID that persistence does not know.
	 */
	public static RemoteProjectImpl getProjectInBatch ( final SessionInfo sessionInfo,
	                                                    final ID pid ) throws WarrantyException {
		return getProject (sessionInfo,pid,false);
	}

	/**
	 * Returns null only when verify is true and the descriptor fetch finds no project; in that
	 * case no cache entry is created. With verify false the result is never null.
	 */
	static RemoteProjectImpl getProject ( final SessionInfo sessionInfo,
	                                      final ID pid,
	                                      final boolean verify ) throws WarrantyException {
		RemoteProjectImpl project = null;
		ProjectDescriptor pd = null;
		// The descriptor is fetched before the cache lock is taken, so a missing project never
		// leaves an empty instance in the cache.
		if (verify)
		{
			final BaseCommand cmd
			= new FetchProjectDescriptorCommand(sessionInfo,pid);
			pd = (ProjectDescriptor)cmd.execute();
			if (pd != null)
				project = getProjectInternal(sessionInfo,pid,true);
		}
		else
		{
			project = getProjectInternal(sessionInfo,pid,false);
		}
		return project;
	}

	/**
	 * Creates the instance on a cache miss and registers it inside the same map lock, so
	 * concurrent callers for one ID always share one instance. open is also called under this
	 * lock, which fixes the lock order as map, then instance monitor, then session list.
	 */
	private static RemoteProjectImpl getProjectInternal ( final SessionInfo sessionInfo,
	                                                      final ID pid,
	                                                      final boolean register ) throws WarrantyException {
		RemoteProjectImpl project;
		// A registered session can be added here to an instance that close is about to evict,
		// because close takes this same lock first.
		synchronized(_projectCache)
		{
			project
			= (RemoteProjectImpl)_projectCache.get(pid);
			if (project == null)
			{
				project = new RemoteProjectImpl(pid);
				_projectCache.put(pid,project);
			}

			// In batch mode (register false) the instance stays cached without a session, until
			// close or deleteProject removes it.
			if (register)
			{
				project.open(sessionInfo);
			}
		}
		return project;
	}

	/**
	 * Fills the session and running flags on each descriptor whose project is currently cached;
	 * descriptors for uncached projects keep their values and null entries are skipped. For
	 * example, with descriptors for A and B and only A cached, only A's flags are set.
	 */
	static void setActiveProjectFlags ( final Collection projectDescriptors )
	throws WarrantyException {

		if ( projectDescriptors != null && !projectDescriptors.isEmpty() )
		{

			HashMap projects = null;
			synchronized (_projectCache)
			{
				if (!_projectCache.isEmpty())
				{
					// A snapshot lets the per-project flag queries, which take instance and list
					// locks, run without holding the cache lock.
					projects = new HashMap(_projectCache);
				}
			}
			if (projects != null)
			{
				ProjectDescriptor pd = null;
				RemoteProjectImpl project = null;
				// An endless for loop ended by an explicit break; it walks the descriptors exactly
				// like a hasNext loop.
				for(Iterator itr = projectDescriptors.iterator();;)
				{
					if (!itr.hasNext())
					{
						break;
					}

					pd = (ProjectDescriptor)itr.next();

					if (pd == null)
					{
						continue;
					}

					// The lookup uses the descriptor's ID, so matching depends on ID equality with
					// the cache keys.
					project = (RemoteProjectImpl)projects.get( pd.getId() );
					if (project == null)
					{
						continue;
					}
					pd.setHasRegisteredSessions(
					project.hasRegisteredSessions()
					);
					pd.setHasRunningAnalyses(
					project.hasRunningAnalyses()
					);
				}
			}
		}

	}

	/**
	 * Unregisters the session from every cached project; projects left with no session and no
	 * pending run drop out of the cache.
	 */
	static void closeProjectsOpenedBySession ( final SessionInfo sessionInfo ) {
		ArrayList projects;
		synchronized (_projectCache)
		{
			// close may remove entries from the cache, so the loop walks a copy and never iterates
			// the live map values while they change.
			projects = new ArrayList(_projectCache.values());
		}
		for(Iterator itr = projects.iterator();itr.hasNext();)
		{
			final RemoteProjectImpl project = (RemoteProjectImpl)itr.next();
			project.close(sessionInfo);
		}
	}

	/**
	 * Holds the cache lock for the whole delete. If the project is not cached, the verifying
	 * lookup loads it and registers this session, which the following close then unregisters. A
	 * project unknown to persistence gives a null lookup, and nothing happens.
	 */
	static void deleteProject ( final SessionInfo sessionInfo,
	                            final ID pid) throws WarrantyException {
		synchronized(_projectCache)
		{
			RemoteProjectImpl project
			= (RemoteProjectImpl)_projectCache.get(pid);
			if (project == null)
			{
				// The lock is reentrant, so this nested getProject can take the cache lock again.
				project = getProject(sessionInfo,pid);
			}
			if (project != null)
			{
				// close runs first so that the caller's own registration does not count against
				// it. destroy then throws CANNOT_DELETE_ACTIVE_PROJECT if another session or a run
				// remains, and the cache removal below is skipped.
				project.close(sessionInfo);
				project.destroy(sessionInfo);
				_projectCache.remove(pid);
			}
		}
	}

	/**
	 * Looks the project up under the cache lock but fires outside it. When the project is not
	 * cached, the event is dropped without any error.
	 */
	public static void fireProjectNodeEvent(final SessionInfo initiatedBy,
			final ID projectId,
			final ID nodeId,
			final ProjectNodeEvent.EventType eventType)
	{
		RemoteProjectImpl p = null;
		synchronized(_projectCache)
		{
			p
			= (RemoteProjectImpl)_projectCache.get(projectId);
		}
		// Firing outside the lock keeps the bean lookup and the callback delivery from blocking
		// other cache users.
		if (p != null) {
			p.fireProjectNodeEvent(initiatedBy, nodeId, eventType);
		}
	}


	private static Logger _logger 
	= Logger.getLogger(RemoteProjectImpl.class.getName());

	/**
	 * Sessions that currently have the project open, each at most once; guarded by synchronizing
	 * on the list. Membership and removal rely on SessionInfo equality.
	 */
	private List _registeredSessions = new ArrayList();
	private final ID _projectId;
	/**
	 * Run contexts that were submitted and have not yet reported success or failure. The Vector
	 * makes each add and remove thread-safe, and contexts compare by node ID.
	 */
	private Vector _analysisNodeRunContexts = new Vector();

	/**
	 * Only records the ID; nothing is read from persistence until a method is called.
	 */
	private RemoteProjectImpl ( final ID projectId) throws WarrantyException {
		/* do nothing but wait until they decide to use the instance*/
		_projectId = projectId;
	}

	/**
	 * Registering the same session twice has no effect.
	 */
	private synchronized void open (final SessionInfo sessionInfo)  {
		synchronized(_registeredSessions)
		{
			if ( !_registeredSessions.contains(sessionInfo) )
			{
				_registeredSessions.add(sessionInfo);
			}
		}

	}

	/**
	 * Unregisters the session and evicts the instance once it has no session and no pending run;
	 * the next getProject then builds a fresh instance. Removing a session that was never
	 * registered does nothing. The cache lock is taken before the list lock, matching
	 * getProjectInternal.
	 */
	public void close(final SessionInfo sessionInfo) {
		synchronized (_projectCache)
		{
		synchronized(_registeredSessions)
		{
			_registeredSessions.remove(sessionInfo);

			// A project with runs still pending stays cached, so the static fireProjectNodeEvent
			// can still find it while those runs finish.
			if ( _registeredSessions.isEmpty() &&
			_analysisNodeRunContexts.isEmpty() )
			{
				_projectCache.remove(_projectId);
			}
		}
		}
	}

	/**
	 * Refuses to delete while any session is registered or any run is pending, and then deletes
	 * the metadata synchronously. The artifact deletion is only started here and may finish after
	 * this method returns.
	 */
	synchronized void destroy ( final SessionInfo sessionInfo )
			throws WarrantyException
			{
		synchronized(_registeredSessions)
		{
			if ( !_registeredSessions.isEmpty() ||
				 !_analysisNodeRunContexts.isEmpty() )
				throw new WarrantyException(
					ErrorCode.CANNOT_DELETE_ACTIVE_PROJECT);
		}

		// The metadata is deleted before the artifact deletion is started; a failure here throws
		// before any artifacts are touched.
		DeleteProjectMetadataCommand cmd
		= new DeleteProjectMetadataCommand(sessionInfo,_projectId);
		cmd.execute();

		/* delete artifact directory asynchronously */
		AnalysisManager.deleteProjectArtifactsAsynchronously(sessionInfo,_projectId);

	}

	boolean hasRegisteredSessions() {
		boolean rv;
		synchronized(_registeredSessions)
		{
			rv = !_registeredSessions.isEmpty();
		}
		return rv;
	}

	synchronized boolean hasRunningAnalyses() {
		return !_analysisNodeRunContexts.isEmpty();
	}

	/**
	 * Fetched fresh from persistence on every call; no descriptor is kept on the instance.
	 */
	public synchronized ProjectDescriptor getProjectDescriptor ( final SessionInfo sessionInfo )
	throws WarrantyException {
		BaseCommand cmd = new FetchProjectDescriptorCommand(sessionInfo,_projectId);
		return (ProjectDescriptor)cmd.execute();
	}

	/**
	 * A null node ID asks for the whole project hierarchy rather than a subtree.
	 */
	public synchronized Tree getProjectTree ( final SessionInfo sessionInfo )
	throws WarrantyException {
		FetchProjectHierarchyCommand cmd = new FetchProjectHierarchyCommand(sessionInfo,_projectId,null);
		return (Tree)cmd.execute();
	}
	
	/**
	 * Runs the same fetch as getProjectTree.
	 */
	public synchronized Tree getNewProjectTree ( final SessionInfo sessionInfo )
	throws WarrantyException {
		FetchProjectHierarchyCommand cmd = new FetchProjectHierarchyCommand(sessionInfo,_projectId,null);
		return (Tree)cmd.execute();
	}

	/**
	 * Fetches the hierarchy rooted at nodeId; the root is the given node itself.
	 */
	private Tree getSubtree ( final SessionInfo si, final ID nodeId )
	throws WarrantyException {
		FetchProjectHierarchyCommand cmd
		= new FetchProjectHierarchyCommand(si,_projectId,nodeId);
		return (Tree)cmd.execute();
	}

	/**
	 * A null descriptor is a no-op. A descriptor for another project is rejected before anything
	 * is written.
	 */
	public synchronized void updateProjectDescriptor ( final SessionInfo sessionInfo, final ProjectDescriptor pd )
	throws WarrantyException {
		if (pd != null)
		{
			if ( !_projectId.equals(pd.getId()) )
				throw new IllegalArgumentException("Passed project descriptor not valid for this project.");
			 UpdateProjectDescriptorCommand cmd
			 = new UpdateProjectDescriptorCommand(sessionInfo,pd);
			 cmd.execute();
		}
	}

	/**
	 * The new DataNode carries only the project ID; the persistence command fills in the rest and
	 * returns its descriptor.
	 */
	public synchronized ProjectNodeDescriptor createSimpleDataNode ( final SessionInfo sessionInfo )
	throws WarrantyException {
		final DataNode node = new DataNode(null,_projectId,null,null);
		return addSimpleDataNode(sessionInfo,node);
	}

	public synchronized ID createSubsettingDataNode ( final SessionInfo sessionInfo,
			final ID analNodeId, final DrillType drillType, final List drillIndices ) throws WarrantyException {
		PersistSubsettingDataNodeCommand cmd = new PersistSubsettingDataNodeCommand(
				sessionInfo,_projectId,analNodeId, drillType, drillIndices);
		ID sufNodeId = (ID)cmd.execute();
		return sufNodeId;
	}

	public AnalysisNodeFactory getAnalysisNodeFactory ( final SessionInfo si,
	                                                    final ID dataNodeId,
	                                                    final AnalysisType definitionType )
	throws WarrantyException {
		FetchAnalysisNodeFactoryCommand cmd
		= new FetchAnalysisNodeFactoryCommand(si,_projectId,dataNodeId,definitionType);
		return (AnalysisNodeFactory)cmd.execute();
	}

	/**
	 * Returns a three-element list: the input nodes, the map of meta analysis options, and the
	 * InputFieldView XML map (empty if that fetch failed). A null or empty input is returned as it
	 * is, not wrapped, so callers must handle both shapes.
	 */
	public List populateAnalysisNodes ( final SessionInfo si, final List analysisNodes )
	throws WarrantyException {

		if (analysisNodes == null || analysisNodes.isEmpty())
		{
			return analysisNodes;
		}

		final ArrayList rv = new ArrayList(3);
		AnalysisNode node;

		/* get meta analysis options for all analysis types in the run */
		final HashSet analysisTypes = new HashSet(analysisNodes.size());
		ID dataFilterId = null;
		WarrantyType wrtyType = null;
		// The data filter ID and warranty type are overwritten on every pass, so only the last
		// node's values reach the commands. Analysis types are gathered in a set, so nodes of
		// types X, X and Y ask for {X, Y}.
		for( int i = 0, len = analysisNodes.size(); i<len; i++)
		{
			node = (AnalysisNode)analysisNodes.get(i);
			dataFilterId=node.getAnalysis().getDataFilterId();
			wrtyType = node.getAnalysis().getWarrantyType(); 
			analysisTypes.add(node.getAnalysis().getAnalysisType());
		}

		// Position 0 of the result; the options map goes to position 1 and the XML map to position
		// 2.
		rv.add(analysisNodes);

		FetchMetaAnalysisOptionsCommand cmdFetchAnalysisOptions
		= new FetchMetaAnalysisOptionsCommand(si, dataFilterId,wrtyType,analysisTypes,MetadataCache.isCachingActive() );
		final Map inputFieldHolderMap = (Map)cmdFetchAnalysisOptions.execute();
		rv.add(inputFieldHolderMap);
		
		final Map inputFieldViewXMLMap;
		// Only a WarrantyException is absorbed here. The cache-type command returns the retrieval
		// mode at index 0 and the data source ID at index 1, and both feed the XML command.
		try
		{
			// Get SOMETHING - Don't fail if an error occurs. not pretty...
			final FetchAOXMLCacheTypeCommand cmdTestAOXMLTypeCmd
			   = new FetchAOXMLCacheTypeCommand(si,dataFilterId);
			final Object[] values
			   = (Object[])cmdTestAOXMLTypeCmd.execute();
			
			final AnalysisOptionsRetrievalMode cacheType =
				(AnalysisOptionsRetrievalMode)values[0];
			final ID dataSourceId = (ID)values[1];
			
			final AnalysisOptionXMLCommand cmdAOXML
			= new AnalysisOptionXMLCommand(si,si.getLocale(), cacheType, dataSourceId, dataFilterId,
					wrtyType, analysisTypes);
			inputFieldViewXMLMap = (Map)cmdAOXML.execute();
			rv.add(inputFieldViewXMLMap);
		}
		catch(WarrantyException e)
		{
			_logger.error("Problem fetching InputFieldView XML", e);
			// An empty map keeps the result at three elements, so callers can still index position
			// 2.
			rv.add(new HashMap(0));
		}
		
		
		return rv;
	}

	/**
	 * Validates every node before persisting anything, then returns the list of new node IDs
	 * produced by the command.
	 */
	public Collection addAnalysisNodes ( final SessionInfo si,
	                                     final Collection analysisNodes )
	throws WarrantyException {
		assertAddAnalysisNodes(analysisNodes);
		PersistProjectNodeCommand cmd
		= new PersistProjectNodeCommand(si,analysisNodes);
		List analNodeIds = (List)cmd.execute();
		return analNodeIds;
	}

	/**
	 * Throws IllegalArgumentException for a null or empty collection or for any node whose project
	 * ID differs from this project's; the whole collection is checked before persistence starts.
	 */
	private void assertAddAnalysisNodes ( final Collection analysisNodes ) {
		if ( analysisNodes == null || analysisNodes.isEmpty() )
		{
			throw
			new IllegalArgumentException(
			"null or empty analysisNodes: "
			+ analysisNodes);
		}

		AnalysisNode analNode;
		for (final Iterator itr = analysisNodes.iterator();itr.hasNext();)
		{
			analNode = (AnalysisNode)itr.next();
			if ( !_projectId.equals(analNode.getProjectId()) )
			{
				throw
				new IllegalArgumentException(
				"One or more analysis nodes are invalid for this project: "
				+ analysisNodes);
			}
		}
	}

	/**
	 * Persists the subset data node or nodes and the analysis nodes in one command. It then builds
	 * add events for the new data nodes plus one for the first analysis node, and schedules the
	 * analyses by batch type. Batch types other than LATER and NOW, including null, persist the
	 * nodes without running them.
	 */
	public synchronized List<ProjectNodeEvent> analyzeSubset ( final SessionInfo si,
			final ID analysisNodeId, final DrillType dt, final List drillIndices,
			final List populatedAnalysisNodes, AnalysisBatchType analBatchType ) throws WarrantyException {
		
		List<ProjectNodeEvent> events = null;
		
		// Several drill indices of type INDEX or BY each get their own subset data node. For
		// example, INDEX with indices [2, 5] gives two data nodes, while a single index, or any
		// other drill type, gives one.
		boolean analyzeSeparately = drillIndices.size()>1 && (DrillType.INDEX.equals(dt) || DrillType.BY.equals(dt));
		
		assertAnalyzeSubset(dt, drillIndices, analyzeSeparately);

		final PersistAnalyzeSubsetCommand cmd
		= new PersistAnalyzeSubsetCommand(si,_projectId,analysisNodeId,
			dt,drillIndices,populatedAnalysisNodes,analyzeSeparately);

		HashMap result = (HashMap)cmd.execute();

		events = createSubsetDataNodeEvent(si, analyzeSeparately, result);

		// The command's result map is keyed by task class name; the new analysis node IDs sit
		// under the PersistProjectNodeTask key.
		List analNodeIds = (List)result.get(PersistProjectNodeTask.class.getName());

		ProjectNodeEvent event = createAnalysisNodeEvent(si, analNodeIds);
		if(event != null)
		{
			events.add(event);
		}

		// runAnalyses gets no edited data node, so no subset links are broken and every context
		// ignores the ETL refresh.
		if(AnalysisBatchType.LATER.equals(analBatchType))
		{
			runAnalysesLater(si, analNodeIds);
		}else if(AnalysisBatchType.NOW.equals(analBatchType))
		{
			runAnalyses(si, analNodeIds, null);
		}
				
		return events;
	}

	/**
	 * The value stored under the PersistSubsettingDataNodeTask key is a list of IDs when the
	 * subset is analyzed separately and a single ID otherwise, so the cast must follow the same
	 * flag the command was given.
	 */
	private List<ProjectNodeEvent> createSubsetDataNodeEvent ( final SessionInfo si,
			final boolean analyzeSeparately, final HashMap result){
		
		List<ProjectNodeEvent> events = new ArrayList<ProjectNodeEvent>();

		// One add event is built for each separate subset data node, in the order the command
		// returned them.
		if(analyzeSeparately)
		{
			List<ID> subsetDatanodeIds = (List<ID>)result.get(PersistSubsettingDataNodeTask.class.getName());
			for(int index = 0; index <subsetDatanodeIds.size(); index++)
			{
				ProjectNodeEvent event = new ProjectNodeEvent(si,_projectId,
						subsetDatanodeIds.get(index),ProjectNodeEvent.EVENT_TYPE_ADD,si.getUserIdentity());
				events.add(event);
			}

		} else
		{
			ID subsetDatanodeId = (ID)result.get(PersistSubsettingDataNodeTask.class.getName());
			
			ProjectNodeEvent event = new ProjectNodeEvent(si,_projectId,
					subsetDatanodeId,ProjectNodeEvent.EVENT_TYPE_ADD,si.getUserIdentity());
			events.add(event);
		}
		return events;

	}

	/**
	 * Returns null for an empty ID list; the caller adds the event only when it is not null.
	 */
	private ProjectNodeEvent createAnalysisNodeEvent ( final SessionInfo si,
			final List analNodeIds)
	{
		ProjectNodeEvent event = null;
		// note: it doesn't make sense to manufacture multiple events here,
		//       we only need the first...
		if(analNodeIds.isEmpty() == false)
		{
			final ID firstAnalNodeId = (ID)analNodeIds.get(0);
			event = new ProjectNodeEvent(si,_projectId,
			firstAnalNodeId,ProjectNodeEvent.EVENT_TYPE_ADD,si.getUserIdentity());
		}
		return event;
	}

	/**
	 * Rejects a null or empty list of drill indices with a WarrantyException before any command
	 * runs.
	 */
	private void assertAnalyzeSubset ( final DrillType dt,
	                                   final List drillIndices,
	                                   final boolean analyzeSeparately )
	throws WarrantyException {
		if ( drillIndices == null || drillIndices.size() == 0 )
			throw new WarrantyException("Cannot analyze subset with no drill indices");
		if (drillIndices.size()==1 && analyzeSeparately)
		{
			throw
			new WarrantyException(
			"Cannot analyze subset as a group with one drill index");
		}
	}

	/**
	 * The node must be non-null, carry an ID and belong to this project. The DESCRIPTION mode
	 * tells the update command to write the description only.
	 */
	public synchronized void updateNodeDescription ( final SessionInfo sessionInfo, final ProjectNode node )
	throws WarrantyException {
		if ( node == null || node.getNodeId() == null
			 || !_projectId.equals(node.getProjectId()) )
		{
			throw new IllegalArgumentException(
			"Node is invalid for this project: " + node);
		}
		UpdateProjectNodeCommand cmd
		= new UpdateProjectNodeCommand(
		sessionInfo,node,UpdateProjectNodeCommand.DESCRIPTION);
		cmd.execute();
	}

	/**
	 * Unlike updateNodeDescription, the node ID is not checked here; only null and the project ID
	 * are validated before the DEFINITION update.
	 */
	public synchronized void updateAnalysisNodeDefinition (	final SessionInfo sessionInfo, final AnalysisNode analNode )
	throws WarrantyException {
		if ( analNode == null
			 || !_projectId.equals(analNode.getProjectId()) )
		{
			throw new IllegalArgumentException(
			"Node is invalid for this project.");
		}
		UpdateProjectNodeCommand cmd
		= new UpdateProjectNodeCommand(
		sessionInfo,analNode,UpdateProjectNodeCommand.DEFINITION);
		cmd.execute();
	}

	/**
	 * Not synchronized on the instance. replaceDataFilter calls it with a null data source.
	 */
	public void resetNode ( 
		final SessionInfo sessionInfo, 
		final ID dataNodeId, 
		final DataSource dataSource) throws WarrantyException 
	{
		ResetDataNodeCommand cmd = new ResetDataNodeCommand(sessionInfo, _projectId, dataNodeId, dataSource);
		cmd.execute();
	}

	/**
	 * A null filter ID resets the node and reports success. When InfoMap security is enabled, the
	 * new filter's components are fetched and checked, and if any of them is inaccessible nothing
	 * is written and false is returned. With security disabled, the filter is always replaced.
	 */
	public synchronized boolean replaceDataFilter ( final SessionInfo sessionInfo,
			final ID dataNodeId, final ID newFilterId) throws WarrantyException {

		if(newFilterId == null) {
			resetNode(sessionInfo,dataNodeId, null);
			return true;
		}
		
		boolean isFilterAccessible = true;
		// The accessibility check runs only under this configuration switch; otherwise
		// isFilterAccessible stays true.
		if (AppCon.getQueueConfig().isInfoMapSecurityEnabled()) {
			FetchDataFilterComponentsCommand cmd = new FetchDataFilterComponentsCommand(sessionInfo,newFilterId);
			List filterComponents = (List)cmd.execute();
			isFilterAccessible = areFilterComponentsAccessible(filterComponents);
		}

		if (isFilterAccessible) {
			ReplaceDataFilterCommand cmd = new ReplaceDataFilterCommand(sessionInfo,_projectId,dataNodeId, newFilterId);
			cmd.execute();
		}
		return isFilterAccessible;
	}

	/**
	 * Stops at the first inaccessible component, and an empty list counts as accessible. Only
	 * PRODUCT or CLAIM selections and SUBSETTING filters are checked; any other type keeps the
	 * running true value. For example, [product ok, claim denied, subsetting] stops at the claim
	 * entry and returns false.
	 */
	private boolean areFilterComponentsAccessible(List filterComponents) {
		Iterator<DataSelection> iterator = filterComponents.iterator();
		boolean areComponentsAccessible = true;
		while(iterator.hasNext()) {
			DataFilter filter = iterator.next();
			// Product and claim components are cast to DataSelection and subsetting ones to
			// SubsettingDataFilter, so each type is asked through its own accessor.
			if(isProductOrEventSelection(filter)) {
				areComponentsAccessible = ((DataSelection)filter).isAccessible();
			} else if(isSubsetDataSelection(filter)) {
				areComponentsAccessible = ((SubsettingDataFilter)filter).isAccessible();
			}
			if(!areComponentsAccessible) {
				break;
			}
		}
		return areComponentsAccessible;
	}

	/**
	 * True only for the SUBSETTING filter type.
	 */
	private boolean isSubsetDataSelection(DataFilter filter) {
		boolean isSubsetDataSelection = false;
		DataFilterType fType = filter.getType();
		if(DataFilterType.SUBSETTING.equals(fType)) {
			isSubsetDataSelection = true;
		}
		return isSubsetDataSelection;
	}

	/**
	 * CLAIM counts as the event type here, matching saveDataNodeAsEventSelection, which saves with
	 * DataSelectionType.CLAIM.
	 */
	private boolean isProductOrEventSelection(DataFilter filter) {
		boolean isProductOrEventSelection = false;
		DataFilterType fType = filter.getType();
		if(DataFilterType.PRODUCT.equals(fType) || DataFilterType.CLAIM.equals(fType)) {
			isProductOrEventSelection = true;
		}
		return isProductOrEventSelection;
	}

	public ID saveDataNodeAsSimpleFilter (
			final SessionInfo sessionInfo, 
			final ID dataNodeId, 
			final String simpleFilterName,
			final String productSelectionName,
			final String eventSelectionName) throws WarrantyException {
		SaveDataNodeAsSimpleFilterCommand cmd = new SaveDataNodeAsSimpleFilterCommand(sessionInfo,
				_projectId,dataNodeId, simpleFilterName, productSelectionName, eventSelectionName);
		ID wsFilterId = (ID)cmd.execute();
		return wsFilterId;
	}

	/**
	 * Saves the node's data as a PRODUCT selection and returns the new filter's ID.
	 */
	public ID saveDataNodeAsProductSelection (
			final SessionInfo sessionInfo, 
			final ID dataNodeId, 
			final String productSelectionName) throws WarrantyException {
		SaveDataNodeAsDataSelectionCommand cmd = new SaveDataNodeAsDataSelectionCommand(sessionInfo,
				_projectId,dataNodeId, productSelectionName, DataSelectionType.PRODUCT);
		ID wsFilterId = (ID)cmd.execute();
		return wsFilterId;
	}

	/**
	 * Event selections are saved with the CLAIM selection type.
	 */
	public ID saveDataNodeAsEventSelection (
			final SessionInfo sessionInfo, 
			final ID dataNodeId, 
			final String eventSelectionName) throws WarrantyException {
		SaveDataNodeAsDataSelectionCommand cmd = new SaveDataNodeAsDataSelectionCommand(sessionInfo,
				_projectId,dataNodeId, eventSelectionName, DataSelectionType.CLAIM);
		ID wsFilterId = (ID)cmd.execute();
		return wsFilterId;
	}

	public ID saveDataNodeAsSubsettingDataFilter (
			final SessionInfo sessionInfo, 
			final ID dataNodeId, 
			final String subsettingDataFilterName) throws WarrantyException {
		SaveDataNodeAsSubsettingFilterCommand cmd = new SaveDataNodeAsSubsettingFilterCommand(sessionInfo,
				_projectId,dataNodeId, subsettingDataFilterName);
		ID wsFilterId = (ID)cmd.execute();
		return wsFilterId;
	}
	
	/**
	 * Uses the single-node form of PersistProjectNodeCommand, which returns a descriptor instead
	 * of the list of IDs returned for a collection.
	 */
	private ProjectNodeDescriptor addSimpleDataNode ( final SessionInfo sessionInfo, final DataNode node )
	throws WarrantyException {
		final PersistProjectNodeCommand cmd
		= new PersistProjectNodeCommand(sessionInfo,node);
		final ProjectNodeDescriptor pnd = (ProjectNodeDescriptor)cmd.execute();
		return pnd;
	}

	public synchronized ProjectNode getNode ( final SessionInfo sessionInfo, final ID nodeId )
	throws WarrantyException {
		final BaseCommand cmd
		= new FetchProjectNodeCommand(sessionInfo,_projectId,nodeId,false,false);
		return (ProjectNode)cmd.execute();
	}

	/**
	 * Runs the same fetch as getNode except that the last flag is true. The result is cast to
	 * AnalysisNode, so the ID must name an analysis node.
	 */
	public AnalysisNode cloneAnalysisNodeForDetachedWindow (
		final SessionInfo si,
		final ID analNodeId ) throws WarrantyException {
		final BaseCommand cmd
		= new FetchProjectNodeCommand(si,_projectId,analNodeId,false,true);
		return (AnalysisNode)cmd.execute();
	}

	public PopulatedProjectNodeHolder getNodeHolder (
		final SessionInfo si, final ID id )
	throws WarrantyException {
		FetchPopulatedProjectNodeHolderCommand cmd = new FetchPopulatedProjectNodeHolderCommand(si,_projectId,id);
		return (PopulatedProjectNodeHolder)cmd.execute();
	}

	/**
	 * The delete command reports whether it left filter subset definitions without an owner; the
	 * cleanup task runs only in that case.
	 */
	public synchronized void deleteNode ( final SessionInfo sessionInfo, final ID nodeId )
	throws WarrantyException {
		DeleteProjectNodeCommand cmd
		= new DeleteProjectNodeCommand(sessionInfo,_projectId,nodeId);
		cmd.execute();
		// If the delete resulted in orphaned subset definitions, run the cleanup task.
		if (cmd.wasFilterSubsetOrphaned()) {
			AnalysisManager.runFilterSubsetCleanupTask(sessionInfo);
		}
	}

	/**
	 * Without children, one node is copied with no new parent and both flags false. With children,
	 * the whole subtree is copied parent-first and the copy of the subtree root is returned; a
	 * null subtree returns null.
	 */
	public synchronized ID copyNode ( final SessionInfo sessionInfo, final ID id, final boolean includeChildren )
	throws WarrantyException {

		if (!includeChildren)
		{
			CopyProjectNodeCommand cmd
			= new CopyProjectNodeCommand(sessionInfo,_projectId,id,
			                             null, false,false);
			return (ID)cmd.execute();
		}
		else
		{
			ID rootId = null;
			final Map nodeIdMap = new HashMap();
			final Tree subtree = getSubtree(sessionInfo,id);
			if (subtree != null)
			{
				// Breadth-first order makes sure each parent is copied before its children, so its
				// copy ID is already in nodeIdMap when a child looks it up.
				final List nodes = subtree.breadthFirstListing();
				ProjectNodeDescriptor node;
				ID newParentId,copyNodeId;
				for(int i = 0, len = nodes.size();i<len;i++)
				{
					// Index 1 is the second node in breadth-first order, the first child of the
					// subtree root.
					boolean isFirstAnalysisUnderRootNode = i == 1;
					node = (ProjectNodeDescriptor)nodes.get(i);
					// The root's original parent was never copied, so its lookup yields null. For
					// [D, A1, A2] with both A nodes under D, the copies are D' (parent null) and
					// A1', A2' (parent D'), and D' is returned.
					newParentId = (ID)nodeIdMap.get(node.getParentId());
					CopyProjectNodeCommand cmd
					= new CopyProjectNodeCommand(
					sessionInfo,
					_projectId,
					node.getNodeId(),
					newParentId,
					Configuration.COPY_RESULTS_WITH_NODE_DEFINITIONS.getBooleanValue(),
					isFirstAnalysisUnderRootNode);
					copyNodeId = (ID)cmd.execute();
					if (i==0)
					{
						rootId = copyNodeId;
					}
					nodeIdMap.put(node.getNodeId(),copyNodeId);
				}
			}
			return rootId;
		}
	}

	/**
	 * When a data node was edited, its descendant data nodes first have their selection links
	 * broken. Every ID is then checked to be an analysis node that is not UPDATING before anything
	 * is submitted. Finally the analyses are grouped by parent data node and each group is
	 * submitted separately.
	 */
	public synchronized void runAnalyses (
		final SessionInfo sessionInfo,
		final Collection analNodeIds,
		final ProjectNodeDescriptor editedDataNode )
	throws WarrantyException {

		if (editedDataNode != null)
		{
			doSubsetDataNodeLinkBreaks(sessionInfo,editedDataNode.getNodeId());
		}

		// A null or empty ID collection submits nothing, although link breaking for an edited node
		// has already happened.
		if ( analNodeIds != null && !analNodeIds.isEmpty()  )
		{
			final Tree projectTree = getProjectTree(sessionInfo);
			final HashMap analNodesByParentDataNode
			= new HashMap();
			/* group the analysis nodes to recalc, by parent data node */
			ID analNodeId;
			ProjectNodeDescriptor analNode,parentDataNode;
			List downstreamAnalNodes;
			for(Iterator itr = analNodeIds.iterator();itr.hasNext();)
			{
				analNodeId = (ID)itr.next();
				analNode = ProjectTreeHelper.getProjectNode(projectTree,analNodeId);
				if (!ProjectNodeType.ANALYSIS_NODE.equals(analNode.getNodeType()))
				{
					throw
					new IllegalArgumentException(
					"analNodeIds contains at least one non-analysis node identifier: "
					+ analNodeIds);
				}
				if ( ProjectNodeStatus.UPDATING.equals(analNode.getStatus()) )
				{
					throw new WarrantyException(
						ErrorCode.UPDATE_WHILE_UPDATING_ERROR);
				}
				parentDataNode = ProjectTreeHelper.getParentDataNode(projectTree,analNodeId);
				// Groups are keyed by the parent data node's descriptor, so grouping depends on
				// ProjectNodeDescriptor equality.
				downstreamAnalNodes
				= (List)analNodesByParentDataNode.get(parentDataNode);
				if (downstreamAnalNodes==null)
				{
					downstreamAnalNodes = new ArrayList();
					analNodesByParentDataNode.put(parentDataNode, downstreamAnalNodes);
				}
				downstreamAnalNodes.add(analNode);
			}
			// After a filter edit, the contexts do not ignore the ETL refresh, and the first node
			// of each group asks for its filter subset views to be deleted.
			final boolean afterDataFilterEdit = editedDataNode != null;
			/*
			 * recalc analysis nodes grouped by parent data node.
			 * NOTE: HashMap iteration order is not defined, so the groups
			 * may be submitted in any order.
			 */
			final Set entrySet = analNodesByParentDataNode.entrySet();
			ArrayList contexts,parentContexts,childContexts;
			for (Iterator itr1 = entrySet.iterator();itr1.hasNext();)
			{
				final Map.Entry entry  = (Map.Entry)itr1.next();
				parentDataNode = (ProjectNodeDescriptor)entry.getKey();
				downstreamAnalNodes = (List)entry.getValue();
				/* create run contexts, those directly under the parent data node first */
				parentContexts = new ArrayList();
				childContexts = new ArrayList();
				// i counts in input order, so the delete-views flag goes to the first input node
				// of the group even if that node is later placed among the child contexts.
				for(int i = 0, len = downstreamAnalNodes.size(); i<len; i++)
				{
					analNode = (ProjectNodeDescriptor)downstreamAnalNodes.get(i);
					ProjectNodeDescriptor dataNode
					= ProjectTreeHelper.getProjectNode(projectTree,analNode.getParentId());
					final AnalysisNodeRunContext context
					= new AnalysisNodeRunContext(
					dataNode.getDefinitionId(),
					parentDataNode.getDefinitionId(),
					!afterDataFilterEdit,  /* _ignoreETLRefresh */
					i==0?afterDataFilterEdit:false,  /* _deleteFilterSubsetViews if i==0 */
					analNode, AnalysisBatchType.NOW);
					// Analyses whose immediate data node is the group's data node are placed
					// before those under deeper data nodes. For example, input [B, A] with A
					// directly under it gives contexts [A, B].
					if(dataNode.getNodeId().equals(parentDataNode.getNodeId())) {
						parentContexts.add(context);
					} else {
						childContexts.add(context);
					}
				}
				/* submit run contexts */
				contexts = new ArrayList(parentContexts);
				contexts.addAll(childContexts);
				submitAnalysisNodeRunContexts(sessionInfo, contexts);
			}
		}
	}

	/**
	 * Collects every non-analysis node of the subtree except the edited root and passes them to
	 * the link-breaking command. The command runs even when that list is empty.
	 */
	private void doSubsetDataNodeLinkBreaks(SessionInfo sessionInfo, ID dataNodeId) throws WarrantyException {
		Tree subTree = getSubtree(sessionInfo, dataNodeId);
		List nodes = subTree.breadthFirstListing();
		List dataNodes = new ArrayList();
		for(Iterator itr = nodes.iterator();itr.hasNext();)
		{
			ProjectNodeDescriptor pnd = (ProjectNodeDescriptor)itr.next();
			// Non-analysis entries are removed from the listing while the loop scans it, using the
			// iterator's remove.
			if (!ProjectNodeType.ANALYSIS_NODE.equals(pnd.getNodeType()))
			{
				if (!pnd.getNodeId().equals(dataNodeId)) {
					dataNodes.add(pnd);
				}
				itr.remove();
			}
		}
		BreakSubsetDataNodeLinkagesToDataSelectionWorkspaceCommand breakLinkCmd =
			new BreakSubsetDataNodeLinkagesToDataSelectionWorkspaceCommand(sessionInfo,dataNodes);
		breakLinkCmd.execute();
	}

	public void refreshDataNodeDefinition (
		final SessionInfo sessionInfo,
		final ID dataNodeId,
		final boolean isDataFilterDefinitionOutdated )
	throws WarrantyException {
		refreshDataNodeDefinition(sessionInfo, dataNodeId, isDataFilterDefinitionOutdated, true);
	}

	public void refreshDataNodeDefinition (
			final SessionInfo sessionInfo,
			final ID dataNodeId,
			final boolean isDataFilterDefinitionOutdated,
			final boolean isInteractive )
		throws WarrantyException {
		// The node type is decoded from the ID, so a non-data ID is rejected before anything is
		// written.
		if (!ProjectNodeType.DATA_NODE
			.equals( IDHelper.getProjectNodeTypeFromProjectNodeId(dataNodeId) )
			)
		{
			throw new IllegalArgumentException(
				"Node ID does not identify a data node: " + dataNodeId);
		}

		RefreshDataNodeDefinitionCommand cmd
		= new RefreshDataNodeDefinitionCommand(
			sessionInfo,_projectId,dataNodeId);
		cmd.execute();
		// Link breaking comes after the definition refresh and before any rerun, so reruns see the
		// broken links.
		if (isDataFilterDefinitionOutdated) {
			doSubsetDataNodeLinkBreaks(sessionInfo, dataNodeId);
		}

		// In interactive mode, notify listeners and rerun the analyses under the data node.
		if (isInteractive) {
			checkAndRunAllAnalysesUnderTopLevelDataNode(sessionInfo, dataNodeId);
		}
	}

	/**
	 * First rejects the whole refresh if any analysis in the subtree is UPDATING, before any event
	 * or submission. It then fires an update for the data node and submits every analysis in
	 * breadth-first order. The update event fires even when there is no analysis to run.
	 */
	private void checkAndRunAllAnalysesUnderTopLevelDataNode(SessionInfo sessionInfo, ID dataNodeId) throws WarrantyException {
		Tree subTree = getSubtree(sessionInfo, dataNodeId);
		// The root is captured before the loop because, being a data node, it is removed from the
		// listing below.
		ProjectNodeDescriptor dataNode = (ProjectNodeDescriptor)subTree.getRoot();
		List nodes = subTree.breadthFirstListing();
		for(Iterator itr = nodes.iterator();itr.hasNext();)
		{
			final ProjectNodeDescriptor pnd = (ProjectNodeDescriptor)itr.next();
			if (ProjectNodeType.ANALYSIS_NODE.equals(pnd.getNodeType()))
			{
				if ( ProjectNodeStatus.UPDATING.equals(pnd.getStatus()) )
				{
					throw new WarrantyException(
						ErrorCode.UPDATE_WHILE_UPDATING_HIERARCHY_ERROR);
				}
			}
			else
			{
				// After this loop the list holds only analysis nodes, in breadth-first order.
				itr.remove(); //remove data selection nodes from list
			}
		}

		// Goes to the instance method, which needs no cache lookup, so the event is delivered even
		// if the project is not cached.
		fireProjectNodeEvent(sessionInfo, dataNodeId, ProjectNodeEvent.EVENT_TYPE_UPDATE);

		final ArrayList contexts = new ArrayList();
		ProjectNodeDescriptor pnd;
		int nNodes = nodes.size();
		for (int i = 0; i<nNodes; i++)
		{
			pnd = (ProjectNodeDescriptor)nodes.get(i);

			// Every context uses the refreshed data node's definition ID as both its data
			// selection and its parent selection. Only the first analysis asks for the subset
			// views to be deleted.
			final AnalysisNodeRunContext context = new AnalysisNodeRunContext(
				dataNode.getDefinitionId(),
				dataNode.getDefinitionId(),
				false, //ignore_ETL_refresh
				i==0, //delete_subset_view
				pnd, AnalysisBatchType.NOW);

			contexts.add(context);
		}
		if (contexts.isEmpty() == false)
		{
			submitAnalysisNodeRunContexts(sessionInfo, contexts);
		}
	}

	/**
	 * Attaches any existing job ID from the queue to each context, records the contexts as
	 * running, then hands them to AnalysisManager for immediate asynchronous execution with this
	 * object as listener. A queue failure on any context throws before any context is recorded.
	 */
	private void submitAnalysisNodeRunContexts ( final SessionInfo sessionInfo, final List contexts )
	throws WarrantyException {
		if (!contexts.isEmpty())
		{
			for(int i = 0, len = contexts.size(); i<len; i++)
			{
				AnalysisNodeRunContext context = (AnalysisNodeRunContext)contexts.get(i);
				try 
				{
					// Check here for existing job ID
					final String analysisId
					 = context.getAnalysisId().getInternalRep();
					// Looks up a job control record for this analysis ID using the fixed queue,
					// job and state arguments shown.
					final CheckForJobControlRecordCommand checkCmd 
					= new CheckForJobControlRecordCommand(AppCon.getQueueManager(), analysisId, "warrantyAnalysis",
					    "warrantyAnalysis.AnalyticRunJob","NODEREFRESH","FINISHED",true);
					final String existingJobID
					 = (String)checkCmd.execute();
					// An empty or null job ID means no earlier job, and the context is left
					// unchanged.
					if (!QueueClientUtil.isEmpty(existingJobID)) {
						context.setPreExistingJobId(existingJobID);
					}
				}
				catch(QueuingException qex)
				{
					throw new WarrantyException(
					"Failed to check for existing job ID for project-based analysis",
					qex);
				}
			}
			// Contexts are recorded before submission so that callbacks arriving at once find them
			// to remove, and so that close and hasRunningAnalyses already count them.
			_analysisNodeRunContexts.addAll(contexts);
			try {
				AnalysisManager.runAsynchronously(
					sessionInfo, contexts, this, "IMMEDIATE" );
			}
			catch(WarrantyException e) 
			{
				// Submission failed, so the contexts are taken back out and the project is not
				// left counted as running. Since removal matches by node ID and takes the first
				// match, an older entry for the same node can be the one removed.
				for(int i = 0, len = contexts.size(); i<len; i++)
				{
					AnalysisNodeRunContext context = (AnalysisNodeRunContext)contexts.get(i);
					_analysisNodeRunContexts.remove(context);
				}
				throw e;
			}
		}
	}

	/**
	 * Only persists the request to run later; nothing is submitted or recorded in
	 * _analysisNodeRunContexts.
	 */
	public synchronized void runAnalysesLater (
			final SessionInfo si,
			final Collection analNodeIds)
	throws WarrantyException {
		RunAnalysisNodeLaterCommand cmd
		= new RunAnalysisNodeLaterCommand(si, _projectId, analNodeIds);
		cmd.execute();
	}

	/**
	 * Adds the report as a new data node. Unless stub-out mode is on, the analysis results are
	 * then copied asynchronously, and the new ID is returned before the copy finishes.
	 */
	public synchronized ID addReport ( final SessionInfo sessionInfo, final Report report )
	throws WarrantyException {
		AddReportToProjectCommand cmd = new AddReportToProjectCommand(sessionInfo,_projectId,report);
		ID newDataNodeId = (ID)cmd.execute();

		// In stub-out mode the node is created without any results copy and without events.
		if(!Configuration.isStubOutModeEnabled())
		{
			AddReportCopyAnalysisResultContext context = cmd.getCopyAnalysisResultContext();
			// The callbacks fire through the static method with the context's project ID, so the
			// events are delivered only while that project is cached.
			CopyAnalysisResultListenerInterface listener = new CopyAnalysisResultListenerInterface() {
				public void readyToCopy(SessionInfo si, CopyAnalysisResultContextInterface context) {
					fireProjectNodeEvent(
							si, 
							((AddReportCopyAnalysisResultContext)context).getProjectId(), 
							((AddReportCopyAnalysisResultContext)context).getAnalysisNodeId(),
							ProjectNodeEvent.EVENT_TYPE_UPDATE);
				}
				public void copyCompleted(SessionInfo si, CopyAnalysisResultContextInterface context) {
					fireProjectNodeEvent(
							si, 
							((AddReportCopyAnalysisResultContext)context).getProjectId(), 
							((AddReportCopyAnalysisResultContext)context).getDataNodeId(),
							ProjectNodeEvent.EVENT_TYPE_UPDATE);
					fireProjectNodeEvent(
							si, 
							((AddReportCopyAnalysisResultContext)context).getProjectId(), 
							((AddReportCopyAnalysisResultContext)context).getAnalysisNodeId(),
							ProjectNodeEvent.EVENT_TYPE_UPDATE);
				}

			};
			AnalysisManager.runCopyAnalysisResultTask(sessionInfo, context, listener );
		}
		return newDataNodeId;
	}	
	
	/**
	 * The command adds the alert of the given run group as a new data node and returns that node's
	 * ID.
	 */
	public synchronized ID addEmergingIssueAlert ( final SessionInfo sessionInfo, final ID runGroupId, final ID alertId, final EIType eiType )
	throws WarrantyException {
		AddEmergingIssueAlertToProjectCommand cmd = new AddEmergingIssueAlertToProjectCommand(sessionInfo,_projectId, runGroupId, alertId, eiType);
		ID newDataNodeId = (ID)cmd.execute();
		return newDataNodeId;
	}

	/**
	 * Builds an event credited to the initiating user and delivers it with that session's ID and
	 * unique name.
	 */
	private void fireProjectNodeEvent (
		final SessionInfo initiatedBy,
		final ID nodeId,
		final ProjectNodeEvent.EventType eventType ) {
		final ProjectNodeEvent event
		= new ProjectNodeEvent(initiatedBy,_projectId,nodeId,eventType,
		                       initiatedBy.getUserIdentity());
		// The callback service is looked up by bean name on every call rather than held in a
		// field.
		final RemoteCallBackImpl cbi
		= (RemoteCallBackImpl)AppCon.getApplicationContext().getBean("WarrantyCallbackService");
		cbi.fireCallBackEvent(
			initiatedBy.getSessionId(), initiatedBy.getUserUniqueName(),
			event );
	}

	public String toString() {
		return _projectId!=null?_projectId.toString():"null";
	}

	/**
	 * Contexts other than AnalysisNodeRunContext are ignored. The run is removed before the event
	 * fires, so a client reacting to the event no longer sees it counted.
	 */
	public void failure (
		final SessionInfo si,
		final AnalysisRunContextInterface context)
	{
		if (context instanceof AnalysisNodeRunContext)
		{
			_analysisNodeRunContexts.remove(context);
			final ID analNodeId
			= ((AnalysisNodeRunContext)context).getNodeId();
			fireProjectNodeEvent(
				si,analNodeId,ProjectNodeEvent.EVENT_TYPE_UPDATE);
		}
	}


	/**
	 * Fires an update while the run is still recorded, because submission has not finished yet.
	 */
	public void readyToSubmit (
		final SessionInfo si,
		final AnalysisRunContextInterface context )
	{
		if (context instanceof AnalysisNodeRunContext)
		{
			final ID analNodeId
			= ((AnalysisNodeRunContext)context).getNodeId();
			fireProjectNodeEvent(
				si,analNodeId,ProjectNodeEvent.EVENT_TYPE_UPDATE);
		}
	}

	/**
	 * Handled the same way as failure: the context is removed, then an update fires for its node.
	 */
	public void success (
		final SessionInfo si,
		final AnalysisRunContextInterface context )
	{
		if (context instanceof AnalysisNodeRunContext)
		{
			_analysisNodeRunContexts.remove(context);
			final ID analNodeId
			= ((AnalysisNodeRunContext)context).getNodeId();
			fireProjectNodeEvent(
				si,analNodeId,ProjectNodeEvent.EVENT_TYPE_UPDATE);
		}
	}

	/**
	 * Creates the report, then unless stub-out mode is on copies the analysis results
	 * asynchronously, firing a report update on both copy callbacks. The report ID is read from
	 * the command's copy context, so it is returned in stub-out mode too.
	 */
	public ID createReport (
		final SessionInfo si,
	    final ID analNodeId,
	    final Report newReport,
	    final List permissions,
	    final boolean isShared,
	    final AutoUpdateType autoUpdateType)
	throws WarrantyException
	{
		CreateNewReportCommand cmd
		= new CreateNewReportCommand(
				si,this._projectId,analNodeId, newReport, permissions, isShared, autoUpdateType);
		cmd.execute();

		final SaveAsReportCopyAnalysisResultContext context
		= cmd.getCopyAnalysisResultContext();

		if(!Configuration.isStubOutModeEnabled())
		{
			CopyAnalysisResultListenerInterface listener = new CopyAnalysisResultListenerInterface() {
				public void readyToCopy(SessionInfo si, CopyAnalysisResultContextInterface context) 
				{
					fireReportUpdateEvent(si,context);
				}
				public void copyCompleted(SessionInfo si, CopyAnalysisResultContextInterface context) 
				{
					fireReportUpdateEvent(si,context);
				}
				// A missing report ID or any exception is only logged, so nothing propagates into
				// the copy task.
				private void fireReportUpdateEvent( SessionInfo si, CopyAnalysisResultContextInterface context ) {
					try
					{
						final ID reportId = ((SaveAsReportCopyAnalysisResultContext)context).getReportId();
						if (reportId != null)
						{
							final ArrayList ids = new ArrayList(1);
							ids.add(reportId);
							RemoteReportWorkspaceImpl.fireReportEvent(si,ids, ReportEvent.EVENT_TYPE_UPDATE);
						}
						else
						{
							_logger.error("Unable to fire report update event for: " + context + " --- No report ID");    						
						}
					}
					catch ( final Exception e )
					{
						_logger.error("Unable to fire report update event for: " + context);
					}
				}
			};
			AnalysisManager.runCopyAnalysisResultTask(si, context, listener );
		}

		// Returns as soon as the copy has started, not when it completes.
		return context.getReportId();
	}

	/**
	 * Fetches the report details first and passes them to the PDF export. Every exception,
	 * including a WarrantyException from either command, is wrapped in a new WarrantyException.
	 */
	public URL exportAnalysis ( final SessionInfo si, final ID analysisId,
			final AnalysisType analysisType,
			final ExportAnalysisOptions options)
	throws WarrantyException {
		try
		{
			GetReportDetailsCommand detailsCmd = new GetReportDetailsCommand(si, analysisId, false);
			PublicReportDetailsInformation detailsInformation = (PublicReportDetailsInformation) detailsCmd.execute();
			final ExportAnalysisToPDFCommand cmd
				= new ExportAnalysisToPDFCommand(si, detailsInformation, analysisId, analysisType, options);
			final URL url = (URL)cmd.execute();
			return url;
		}
		catch ( final Exception e )
		{
			throw new WarrantyException(e);
		}
	}

	/**
	 * Returns the command's result cast to URL, and wraps any exception the same way as
	 * exportAnalysis.
	 */
	public URL setDataNodeAutoUpdateEnabled ( final SessionInfo si,
			final List projectNodeDescriptors, final boolean enabled)
	throws WarrantyException {
		try
		{
			final PersistDataNodeAutoUpdateEnabledCommand cmd
				= new PersistDataNodeAutoUpdateEnabledCommand(si, projectNodeDescriptors, enabled);
			final URL url = (URL)cmd.execute();
			return url;
		}
		catch ( final Exception e )
		{
			throw new WarrantyException(e);
		}
	}


	/**
	 * Describes one analysis node run for AnalysisManager. Equality and hash code use only the
	 * node ID, which lets _analysisNodeRunContexts remove a finished run using the context handed
	 * back in a callback. The analysis type, filter subset ID, job ID and locale start null and
	 * are set afterwards through the setters.
	 */
	private static class AnalysisNodeRunContext implements AnalysisRunContextInterface {
		private ID _analysisId;
		private ID _nodeId;
		private ID _dataSelectionId;
		private ID _parentDataSelectionId;
		private ID _filterSubsetId;
		private boolean _ignoreETLRefresh;
		private String _name;
		private String _analysisType;
		private AnalysisBatchType _analysisBatchType;
		private String _preExistingJobId;
		private boolean _deleteFilterSubsetViews;
		private Locale _intendedResultsLocale;

		/**
		 * The analysis ID is the node's definition ID, not its node ID. The two selection IDs come
		 * from the data nodes chosen by the caller.
		 */
		AnalysisNodeRunContext(
				ID dataSelectionId,
				ID parentDataSelectionId,
				boolean ignoreETLRefresh,
				boolean deleteFilterSubsetVeiws,
				ProjectNodeDescriptor analNode,
				AnalysisBatchType analysisBatchType)
		{
			_analysisId = analNode.getDefinitionId();
			_nodeId = analNode.getNodeId();
			_name = analNode.getName();
			_dataSelectionId = dataSelectionId;
			_parentDataSelectionId = parentDataSelectionId;
			_ignoreETLRefresh = ignoreETLRefresh;
			_deleteFilterSubsetViews = deleteFilterSubsetVeiws;
			_analysisBatchType = analysisBatchType;
		}

		ID getNodeId() {
			return _nodeId;
		}

		public ID getAnalysisId()
		{
			return _analysisId;
		}
		public String getAnalysisName()
		{
			return _name;
		}
		public void setAnalysisType(String type) 
		{
			_analysisType = type;
		}
		public String getAnalysisType() 
		{
			return _analysisType;
		}
		public ID getDataSelectionId()
		{
			return _dataSelectionId;
		}
		public ID getParentDataSelectionId()
		{
			return _parentDataSelectionId;
		}    	
		public void setFilterSubsetId(ID id) 
		{
			_filterSubsetId = id;
		}
		public ID getFilterSubsetId() 
		{
			return _filterSubsetId;
		}
		public void setIgnoreETLRefresh(boolean set) 
		{
			_ignoreETLRefresh = set;
		}
		public boolean getIgnoreETLRefresh() 
		{
			return _ignoreETLRefresh;
		}

		public AnalysisBatchType getBatchTypeToSet() 
		{
			return _analysisBatchType;
		}

		public void setPreExistingJobId(String preExistingJobId)
		{
			_preExistingJobId = preExistingJobId;
		}
		public String getPreExistingJobId() 
		{
			return _preExistingJobId;
		}

		public void setDeleteFilterSubsetViews(boolean set) 
		{
			_deleteFilterSubsetViews = set;
		}
		public boolean getDeleteFilterSubsetViews() 
		{
			return _deleteFilterSubsetViews;
		}

		/**
		 * Two contexts for the same node are equal whatever their other fields hold.
		 */
		public boolean equals(Object obj) {
			if (obj instanceof AnalysisNodeRunContext ) {
				return _nodeId.equals(((AnalysisNodeRunContext)obj)._nodeId);
			} else {
				return false;
			}
		}
		public int hashCode() {
			return _nodeId.hashCode();
		}
		
		public void setIntendedLocaleForResults(Locale locale) {
			_intendedResultsLocale = locale;
		}
		
		public Locale getIntendedLocaleForResults() {
			return _intendedResultsLocale;
		}
	}
}
