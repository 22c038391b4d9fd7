/*
 * Turns the placeholder references found while reading a persisted model into live objects, in
 * three passes that run in a fixed order: other models, then items inside those models, then
 * repository resources such as libraries, tables, columns, OLAP objects, stored processes and
 * servers. The repository pass sends one query for the top-level objects, then binds each resource
 * by first binding its parent chain and searching the parent's children by case-insensitive name.
 * Every pass records its result in one identity map from unresolved to bound object; a resource
 * that cannot be bound maps to itself and stays in the not-resolved list. The work runs on its own
 * thread. Any exception is kept, and completion is signalled under this object's lock. A cache of
 * child lists per repository object avoids repeat server calls, and every association list that
 * was filtered is reset at the end.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.dataservices.DataServicesException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.InformationMapFactory;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.JFSResourceFactory;
import com.ralnoro.iquery.metadata.physical.OMAResourceFactory;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.Schema;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryColumn;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryQueryTable;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemorySASLibrary;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryTable;
import com.ralnoro.iquery.metadata.physical.jfs.JFSStoredProcess;
import com.ralnoro.iquery.metadata.physical.oma.OMACalculatedMember;
import com.ralnoro.iquery.metadata.physical.oma.OMAColumn;
import com.ralnoro.iquery.metadata.physical.oma.OMACube;
import com.ralnoro.iquery.metadata.physical.oma.OMADimension;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.metadata.physical.oma.OMAMeasure;
import com.ralnoro.iquery.metadata.physical.oma.OMANamedSet;
import com.ralnoro.iquery.metadata.physical.oma.OMAOlapSchema;
import com.ralnoro.iquery.metadata.physical.oma.OMAQualifiedLevel;
import com.ralnoro.iquery.metadata.physical.oma.OMASASLibrary;
import com.ralnoro.iquery.metadata.physical.oma.OMASASOlapServer;
import com.ralnoro.iquery.metadata.physical.oma.OMASASWorkspaceServer;
import com.ralnoro.iquery.metadata.physical.oma.OMASoftwareServer;
import com.ralnoro.iquery.metadata.physical.oma.OMATable;
import com.ralnoro.iquery.strategies.combined.DataSelectionWithEmbedded;
import com.ralnoro.iquery.strategies.combined.LookThroughDataSelectionWithEmbedded;
import com.ralnoro.iquery.util.AssociationListUtil;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.remote.AssociationList;
import com.ralnoro.metadata.remote.CalculatedMember;
import com.ralnoro.metadata.remote.Cube;
import com.ralnoro.metadata.remote.Dimension;
import com.ralnoro.metadata.remote.Hierarchy;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.Measure;
import com.ralnoro.metadata.remote.NamedSet;
import com.ralnoro.metadata.remote.OLAPSchema;
import com.ralnoro.metadata.remote.PhysicalTable;
import com.ralnoro.metadata.remote.RelationalSchema;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.metadata.remote.ServerComponent;
import com.ralnoro.metadata.remote.ServerContext;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.information.metadata.ServerContextInterface;
import com.ralnoro.services.information.metadata.ServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

/**
* This class runs in its own thread.
* It is responsible for finding and binding external resources that this model refers to.
*/
public class V2ResourceResolver
	implements Runnable
{
	/**
	 * Model being read; its ID goes into missing-model messages and its service is handed to newly
	 * built information maps.
	 */
	private AbstractModel _model;
	/**
	 * Session of that model, passed to every repository factory call and set on each in-memory
	 * library that gets bound.
	 */
	private SessionContextInterface _session;
	
	/**
	 * Supplies the three groups of unresolved resources: the models, the items each model uses,
	 * and the repository resources.
	 */
	private StructuredExternalResources _structuredUnresolvedResources;
	/**
	 * Keyed by object identity, not equals, so two distinct placeholders that compare equal still
	 * get separate bindings. Each bind method checks this map first, so a resource reached both
	 * directly and as the parent of another resource is bound only once. A value that is the key
	 * itself means binding was tried and failed.
	 */
	private IdentityHashMap _unresolvedToBoundResourceMapping =
				new IdentityHashMap();
	/**
	 * Each group is added here in full before it is bound; noteBinding removes an entry only when
	 * it was bound to a different object, so what remains is exactly the self-bound resources.
	 */
	private IdentityList _resourcesNotResolvedYet = new IdentityList();
	/**
	 * Caches, per repository object (a table, library or server context), the list of its children
	 * fetched from the server. Binding many columns of one table, or many tables of one library,
	 * then asks the server only once.
	 */
	private IdentityHashMap _jomaAssociationsMap = new IdentityHashMap();

	/**
	 * Whether the run method is done or not.
	 */
	private boolean _done = false;
	
	/**
	 * Exception caught in the run method, held here for later retrieval.
	 */
	private Exception _exceptionCaught;

	/**
	 * Supplies the enclosing models, the models the API user offered for reuse, the metadata
	 * server, and a cache of models already resolved by path.
	 */
	private ReadingContextV2 _readingContext;
	
	/**
	 * Will keep track of AssociationLists accumulated for the purpose
	 * of filtering them as metadata is bound.
	 */
	private List<AssociationList> _filteredAssociationLists = new ArrayList<AssociationList>();
	
	/**
	 * _logger carries the warnings and errors; _perfRFDLogger only decides whether the
	 * per-resource unresolved trace in bindReposResources is built.
	 */
	private static final Logger _logger = LogManager.getLogger(V2ResourceResolver.class);
	private static final Logger _perfRFSLogger = LogManager.getLogger("com.ralnoro.iquery.metadata.persist.readflow.summary");
	private static final Logger _perfRFDLogger = LogManager.getLogger("com.ralnoro.iquery.metadata.persist.readflow.details");
	
	/**
	 * Only copies references out of the reading context; nothing is looked up until run is called
	 * on the resolver thread.
	 */
	V2ResourceResolver(
		StructuredExternalResources extResources,
		ReadingContextV2 		   readingContext)
	{
		_readingContext = readingContext;
		_model = readingContext.getModelBeingRead();
		_session = _model.getSession();
		_structuredUnresolvedResources = extResources;
	}

	/**
	 * Runs in another thread. Does the work of resolving external resources.
	 */
	@Override
	public void run()
	{
		ExtraLoggingContexts.debugLogReadFlowSummary("V2ResourceResolver starting resolution of external resources");
		// Catching Exception, runtime ones included, means a failure never ends the thread
		// silently; it is kept for getExceptionWhileRunning and the done signal below is still
		// sent.
		try
		{
			resolveResources();
		}
		catch ( Exception e )
		{
			_exceptionCaught = e;
		}
		ExtraLoggingContexts.debugLogReadFlowDetails("before notifying starter thread");
		// _done is written and notify is called while holding this object's lock, so a thread that
		// checks isDone and waits inside a block synchronized on this same object cannot miss the
		// wake-up. notify wakes a single waiting thread.
		synchronized ( this )
		{
			// BEGIN SYNCHRONIZATION
			_done = true;
			notify();
			// END SYNCHRONIZATION
		}
		ExtraLoggingContexts.debugLogReadFlowDetails("after  notifying starter thread");
		ExtraLoggingContexts.debugLogReadFlowSummary("V2ResourceResolver done");
	} // end run

	/**
	 * If true, the thread has already completed its run.
	 */
	boolean isDone()
	{
		// Becomes true once run has finished, whether or not resolution threw.
		return _done;
	}
	
	/**
	 * This provides access to Exceptions occuring during the running
	 * of the thread.
	 */
	Exception getExceptionWhileRunning()
	{
		// Null until run fails. A checked failure from resolution arrives as a SAXException
		// wrapping the cause; a runtime exception is stored as thrown.
		return _exceptionCaught;
	}
	
	/**
	 * The resolver's main tasks lie in this method.
	 */
	private void resolveResources()
		throws SAXException
	{	
		try
		{
			ExtraLoggingContexts.debugLogReadFlowDetails("start external resource resolution");
			// The order is required: item binding looks up each model's binding through
			// getBoundModel, which throws if the model pass has not run yet.
			locateAndBindExternalModels();
			locateAndBindExternalModelItems();
			locateAndBindMetadataRepositoryResources();
			ExtraLoggingContexts.debugLogReadFlowDetails("end  external resource resolution");
		}
		catch ( MetadataException | RemoteException | ServiceException | MdException | DataServicesException e )
		{
			// The five checked failure kinds are folded into one SAXException so the caller sees a
			// single exception type.
			throw new SAXException(e);
		}
	} // end resolveResources
	
	/**
	 * Identity mapping with keys being unbound external
	 * resources and values being bound (or unbound) resources.
	 */
	public IdentityHashMap trustedGetResourceMapping()
	{
		// Returns the internal map itself rather than a copy, so changes made by the caller affect
		// later lookups. Each value is either a bound object or the key itself.
		return _unresolvedToBoundResourceMapping;
	}

	/**
	 * Returns a list of unresolved external resources.
	 * <code>Resources</code> will be removed as they
	 * are resolved.
	 */
	public List getResourcesNotResolved()
	{
		// The contents shrink as noteBinding removes resources that were bound to a different
		// object.
		return _resourcesNotResolvedYet.toList();
	}
	
	/**
	 * Resolve the external Models.
	 */
	private void locateAndBindExternalModels()
		throws MetadataException
	{
		List unresolvedModels = _structuredUnresolvedResources.getModelResources();
		// Every model is listed as unresolved first; resolveModel always ends in noteBinding, so
		// each model gets a mapping entry that the item pass depends on.
		_resourcesNotResolvedYet.addAll(unresolvedModels);
		int size = unresolvedModels.size();
		for ( int i=0; i<size; i++ )
		{
			AbstractModel unresolvedModel = (AbstractModel) unresolvedModels.get(i);
			resolveModel(unresolvedModel);				
		}
	}
	
	private void resolveModel(
		AbstractModel unresolvedModel)
		throws MetadataException
	{
		// Look for a reference first in the map of enclosing models, and then
		// in the models the API user allowed to resolve other models.
		Map enclosingModelsMap    = _readingContext.getEnclosingModelsMap();
		// The API user's reuse map is searched only when the enclosing models give no
		// type-compatible match.
		Map mapOfModelsToReuseFromAPIUser = _readingContext.getModelsToReuse();
		
		// The reference is the lookup key for both maps; findModelInMap uses the map's own key
		// matching, not identity.
		AbstractModelReference modelRef = unresolvedModel.getModelReference();
		AbstractModel boundModel = findModelInMap(modelRef, enclosingModelsMap,
												  unresolvedModel);
		// A type mismatch in the enclosing map returns null, so the search continues in the reuse
		// map.
		if ( boundModel == null )
		{
			boundModel = findModelInMap(modelRef, mapOfModelsToReuseFromAPIUser,
										unresolvedModel);
		}
		
		if ( boundModel == null )
		{
			// Otherwise look the model up by its persisted location
			String modelPersistentAbsolutePathLocation = unresolvedModel.getLocationWhenUnresolved();
			// Without a persisted location nothing more can be tried, so reading fails with the
			// unresolved model's ID, the ID of the model being read and the IDs offered for reuse.
			// The message text depends on whether the unresolved model is an InformationMap.
			if ( modelPersistentAbsolutePathLocation == null )
			{
				String unresolvedModelID = unresolvedModel.getID();
				String modelIDBeingRead = _model.getID();
				// The keys of the reuse map are copied into an AbstractModelReference array to
				// build the comma-separated list of available IDs.
				String idsOfAvailableModels = 
					AbstractModelReference.commaSeparatedListOfIDs(
					(AbstractModelReference[])
					mapOfModelsToReuseFromAPIUser.keySet().toArray(
					new AbstractModelReference[mapOfModelsToReuseFromAPIUser.size()]));
				Object[] msgArgs = { unresolvedModelID, modelIDBeingRead, idsOfAvailableModels };
				MessageFormatter msg;
				if ( unresolvedModel instanceof InformationMap )
				{
					msg = IQMetadataResourceBundle.getMessageFormatter (
						"V2ResourceResolver.MissingInfoMap.fmt.txt", msgArgs);
				}
				else
				{
					msg = IQMetadataResourceBundle.getMessageFormatter (
						"V2ResourceResolver.MissingQuery.fmt.txt", msgArgs);
				}
				throw new MetadataException (msg);
			}
			
			// The reading context caches models by location, so several references to the same
			// persisted location share one bound instance.
			boundModel = _readingContext.getResolvedModel(modelPersistentAbsolutePathLocation);
			if ( boundModel == null )
			{
				// Only InformationMap placeholders are loaded from the repository. Any other kind
				// whose location is not cached keeps boundModel null and falls through to binding
				// to itself below.
				if ( unresolvedModel instanceof InformationMap ) // todo make generic
				{
					InformationMapFactory factory = InformationMapFactory.getInstance();
					
					try
					{
						MetadataInterface mi =
							IQModelImplUtilities.absolutePathToMetadataInterface(
							_session,
							modelPersistentAbsolutePathLocation,
							_readingContext.getMetadataServer(),
							true);
						
						// Finding something at the path is not enough; anything other than a
						// BriefInformationMap fails the read with that path in the message.
						if ( ! ( mi instanceof BriefInformationMap ) )
						{
							Object[] args = { modelPersistentAbsolutePathLocation };
							MessageFormatter mf =
								IQMetadataResourceBundle.getMessageFormatter(
								"V2ResourceResolver.NonInformationMapFoundAtPath.fmt.txt", args);
							throw new MetadataException(mf);
						}
						
						// Must have a InformationMap, let's create it.
						boundModel = (AbstractModel)
							factory.newInformationMap(
							_session,
							_model.getService(),
							(BriefInformationMap) mi);
					}
					catch (MetadataException e)
					{
						// Leaving the model unresolved is only tolerated when the system property
						// allowing inner models to refer to models in BI trees is set.
						boolean useUnresolvedModel = false;
						// The failure is swallowed only when that system property is set, to any
						// value, and the exception carries NOT_READABLE with one of the three
						// codes listed. boundModel then stays null and the model binds to itself;
						// in every other case the exception is rethrown.
						if ( System.getProperty(
							"SASQueryServices.AllowInnerIQModelsToReferToIQModelsInBITrees") != null )
						{
							if ( e.hasReasonWithCodes(Reason.REASON_NOT_READABLE, 216) ||
								 e.hasReasonWithCodes(Reason.REASON_NOT_READABLE, 215) ||
								 e.hasReasonWithCodes(Reason.REASON_NOT_READABLE, 217) )
							{
								useUnresolvedModel = true;
							}
						}
						if ( ! useUnresolvedModel ) throw e;
					} // end catch Exception while trying to make model
				} // end if InformationMap

				// Mark the Model as inaccessible for later edits...
				if ( boundModel != null )
				{
					// Only a model created here is locked and cached; it is locked before caching
					// so every later reference to the same location receives the already-locked
					// instance. Models taken from the enclosing or reuse maps are neither locked
					// nor cached.
					boundModel.markContainerAndContentsNeverChangeable();
					_readingContext.addResolvedModel(boundModel, modelPersistentAbsolutePathLocation);
				}
			} // end if can't resolve by way of any persists
		} // end if need to try persist

		// A model that could not be bound maps to itself, which leaves it in the not-resolved list
		// and makes the item pass skip its items.
		if ( boundModel == null )
		{
			boundModel = unresolvedModel;
		}
		
		noteBinding(unresolvedModel, boundModel);

	} // end resolveModel
	
	/**
	 * Helper
	 */
	private AbstractModel findModelInMap(
		AbstractModelReference modelRef,
		Map mapOfModelsToUse,
		AbstractModel unresolvedModel)
		throws MetadataException
	{
		// Returns null both when the reference is absent and when the stored model's type is
		// incompatible with the placeholder.
		AbstractModel model = (AbstractModel) mapOfModelsToUse.get(modelRef);
		if ( model != null )
		{
			model = validateModelType(unresolvedModel, model);
		}
		return model;
	}
	
	/**
	 * Matches types for two models when they have a model ID match. Returns null
	 * if the types don't match.
	 */
	private AbstractModel validateModelType(
		AbstractModel unresolvedModel,
		AbstractModel proposedBoundModel )
		throws MetadataException
	{
		// Class.toString gives the runtime class, so this requires an exact class match; a
		// subclass does not match except for the two pairs allowed below.
		String unresolvedModelClassName = unresolvedModel.getClass().toString();
		String proposedBoundModelClassName = proposedBoundModel.getClass().toString();

		if ( ! proposedBoundModelClassName.equals(
			unresolvedModelClassName) )
		{
			// Special case where we want to allow resolution of a DataSelection to a
			// DataSelectionWithEmbedded.
			if ( ( unresolvedModel instanceof DataSelectionImpl &&
				proposedBoundModel instanceof DataSelectionWithEmbedded )
				||
				( unresolvedModel instanceof LookThroughDataSelectionImpl &&
				proposedBoundModel instanceof LookThroughDataSelectionWithEmbedded ) )
			{
				ExtraLoggingContexts.debugLogReadFlowSummary(
					"Allowing to resolve a regular DataSelection or LTDS to a " +
					"DataSelectionWithEmbedded or LTDSWE.");
			}
			else
			{
				proposedBoundModel = null;
				ExtraLoggingContexts.debugLogReadFlowSummary(
					"Cannot bind an unresolved "+ unresolvedModelClassName +
					" to a "+ proposedBoundModelClassName + " type");
			}
		}
		return proposedBoundModel;
	} // end validateModelType
	
	
	/**
	 * Binds the model items referenced from each external model.
	 */
	private void locateAndBindExternalModelItems()
		throws MetadataException
	{
		// Walks the same model list as the first pass; every entry already has a mapping, so
		// getBoundModel cannot fail here unless that pass was skipped.
		List unresolvedModels = _structuredUnresolvedResources.getModelResources();
		int modelsCount = unresolvedModels.size();
		for ( int i=0; i<modelsCount; i++ )
		{
			AbstractModel unresolvedModel = (AbstractModel) unresolvedModels.get(i);
			AbstractModel boundModel = getBoundModel(unresolvedModel);
			
			List unresolvedReferencedItems =
				_structuredUnresolvedResources.getModelItemResources(unresolvedModel);
			
			// A model with no referenced items returns null from getModelItemResources and is
			// skipped.
			if ( unresolvedReferencedItems != null )
			{
				// Items are listed as unresolved before binding so any item that cannot be bound
				// remains in the list.
				_resourcesNotResolvedYet.addAll(unresolvedReferencedItems);
				for ( int j = 0; j < unresolvedReferencedItems.size(); j++ )
				{
					AbstractModelItem unresolvedItem =
						(AbstractModelItem) unresolvedReferencedItems.get(j);
					
					AbstractModelItem boundItem = null;
					
					// When the model itself stayed unresolved there is nothing to search, so the
					// item is not looked up and no mapping entry is made for it; it remains in the
					// not-resolved list.
					if ( boundModel.isUnresolved() )
					{
						boundItem = unresolvedItem;
					}
					else
					{
						// Qualified columns are matched inside their bound table by name and type
						// instead of by inter-model identity.
						if ( unresolvedItem instanceof QualifiedColumnImpl )
						{
							boundItem = bindQualifiedColumn(
								boundModel, (QualifiedColumnImpl) unresolvedItem);
						}
						else
						{
							boundItem =
								bindModelItem(boundModel, (AbstractModelItemWithIdentity) unresolvedItem);
						}

						if ( boundItem == null )
						{
							boundItem = unresolvedItem;
						}
					}
				} // end for each unresolved item that this model uses
			} // end if unresolved items in this model
		} // end for each model
	}
	
	private AbstractModel getBoundModel(AbstractModel unresolvedModel)
		throws MetadataException
	{
		// Throws the unexpected-code-path error when no mapping exists, which happens only if this
		// runs before locateAndBindExternalModels.
		AbstractModel boundModel =
			(AbstractModel) _unresolvedToBoundResourceMapping.get(unresolvedModel);

		if ( boundModel == null )
		{
			throw new MetadataException(
				IQMetadataResourceBundle.getMessageFormatter ("UnexpectedCodePathTaken.txt"));
		}
		return boundModel;
	}
	
	/**
	 * @param resolvedModel - so the item can be told the model it's in
	 * @param unresolvedItem - the item to bind
	 */
	private AbstractModelItemWithIdentity bindModelItem(
		AbstractModel    resolvedModel,
		AbstractModelItemWithIdentity unresolvedItem )
		throws MetadataException
	{
		// A previous binding is reused, so an item referenced from several places is searched
		// once.
		AbstractModelItemWithIdentity boundItem =
			(AbstractModelItemWithIdentity) _unresolvedToBoundResourceMapping.get(unresolvedItem);
		
		if ( boundItem == null )
		{
			// The identity is split in two: the left part is used as a container ID within the
			// resolved model and the right part as the item's ID inside that container.
			String interModelIdentity = unresolvedItem.getInterModelIdentity();
			String modelIdentity = IQModelImplUtilities.leftOfDot(interModelIdentity);
			String itemIdentity = IQModelImplUtilities.rightOfDot(interModelIdentity);
			
			// findContainerByID can return the resolved model itself or a model it contains; null
			// means no container carries that ID.
			AbstractModel model = resolvedModel.findContainerByID(modelIdentity);
			if ( model != null )
			{
				boundItem = model.getContainedItemWithID(itemIdentity);
			}
			if ( boundItem == null )
			{
				// On a miss the item binds to itself, but if its container was found the item is
				// pointed at that resolved model so later code reaches the new model through it.
				boundItem = unresolvedItem;
				
				if ( model != null )
				{
					boundItem.setModel(model);
				}
			}
			// Recorded in both the found and the not-found case, so a later call returns the same
			// result without searching again.
			noteBinding(unresolvedItem, boundItem);
		}
		return boundItem;
	} // end bindModelItem
	
	// Binds the owning table first, then looks for the column in it by SAS name and type.
	private QualifiedColumnImpl bindQualifiedColumn(
			AbstractModel resolvedModel,
			QualifiedColumnImpl unresolvedQC)
			throws MetadataException
	{
		QualifiedColumnImpl boundQC = null;
		
		// The owning table is bound first through bindModelItem, which also records the table's
		// binding for any later reference to it.
		DataSourceTableImpl2 unresolvedDST = (DataSourceTableImpl2) unresolvedQC.getOwningTable();
		
		DataSourceTableImpl2 boundDST = (DataSourceTableImpl2) bindModelItem(resolvedModel, unresolvedDST);
		// Only a live table's columns are searched; otherwise the column binds to itself and its
		// owning table is left as it was.
		if ( boundDST.isLive() )
		{
			List qCols = boundDST.getColumns();
			
			Iterator it = qCols.iterator();
			// The loop stops at the first column whose name and type both match ignoring case.
			// Example: an unresolved column SALES of type N matches a table column Sales of type
			// n.
			while ( it.hasNext() && boundQC == null )
			{
				QualifiedColumnImpl qci = (QualifiedColumnImpl) it.next();
				if ( IQModelImplUtilities.sameIgnoreCase(qci.getSasName(),
					unresolvedQC.getSasName()) &&

					IQModelImplUtilities.sameIgnoreCase(qci.getSasType(),
					unresolvedQC.getSasType()) )
				{
					boundQC = qci;
				}
			} // end while more qualified columns
			
			if ( boundQC == null )
			{
				// Even unbound, the column is moved onto the bound table so it refers to the new
				// table. A type of exactly C selects the character-column warning; any other type
				// selects the numeric one.
				unresolvedQC.setOwningTable(boundDST);
				if (_logger.isEnabled(Level.WARN))
				{
					String msgKey = "V2ResourceResolver.FailedToFindNumericQualifiedColumn.fmt.txt";
					if ( "C".equals(unresolvedQC.getSasType()) )
					{
						msgKey = "V2ResourceResolver.FailedToFindCharacterQualifiedColumn.fmt.txt";
					}
					String msg = IQModelImplUtilities.getMessage(msgKey,
								unresolvedQC.getLabel(), boundDST.getLabel());
					_logger.warn(msg);
				}
			}
		}
		// Reached both when the table is not live and when no column matched.
		if ( boundQC == null )
		{
			boundQC = unresolvedQC;
		}
		
		noteBinding(unresolvedQC, boundQC);
		
		return boundQC;
	} // end bindQualifiedColumn


	//================================================
	//
	// Metadata Repository Resolution
	//
	//================================================


	private void locateAndBindMetadataRepositoryResources()
		throws MetadataException, RemoteException, ServiceException, MdException, DataServicesException
	{	
		// With no repository resources no query is sent and no association list is touched.
		List unresolvedReposResources = _structuredUnresolvedResources.getMetadataRepositoryResources();
		if ( unresolvedReposResources.size() > 0 )
		{
			_resourcesNotResolvedYet.addAll(unresolvedReposResources);
			
			AvailableReposResources topLevelReposResources = null;
			
			// One query brings back the top-level objects for every resource at once; each
			// resource is then bound by walking its parent chain against that result and the
			// server's child lists.
			List omrTopLevelResourcesFound =
				runQueriesToGetOmrObjects(unresolvedReposResources);
			
			// Built from the query result alone, so its software server field stays null and
			// bindServer falls back to scanning the server contexts.
			topLevelReposResources = new AvailableReposResources(omrTopLevelResourcesFound);
			
			bindReposResources(unresolvedReposResources, topLevelReposResources);
			
			// Reset the filters applied to the AssociationLists used while binding.
			clearFilteredAssociationLists();
		}
	}
	
	/**
	 * Indicate that a bound object was found for an unresolved object.
	 * Note the binding in a map.
	 * Remove any unresolved object from the list of unresolved/unfound
	 * objects if they have been indeed resolved.
	 */
	private void noteBinding(
		AbstractBase unresolvedObject,
		AbstractBase boundObject)
	{
		// A second call for the same key replaces the earlier binding.
		_unresolvedToBoundResourceMapping.put(unresolvedObject, boundObject);
		// A self-binding means a failed attempt, so such a resource stays listed as not resolved.
		if ( unresolvedObject != boundObject )
			_resourcesNotResolvedYet.remove(unresolvedObject);
	} // end noteBinding
	
	/**
	 * This method resolves repos objects (columns, tables, measures,
	 * levels, etc.) and attempts to bind them to specific objects
	 * that the metadata server returns.
	 */
	private void bindReposResources(
		List<MetadataRepositoryResource> unresolvedReposResources,
		AvailableReposResources topLevelReposResources )
		throws RemoteException, ServiceException, MetadataException, MdException, DataServicesException
	{
		ExtraLoggingContexts.debugLogReadFlowDetails("start binding OMR resources for a root model");
		
		// The size is read once; binding parents never adds entries to this list, only to the
		// mapping.
		int size = unresolvedReposResources.size();
		for ( int i = 0; i < size; i++ )
		{
			MetadataRepositoryResource resource =
				unresolvedReposResources.get(i);
			
			// skip resources already bound while binding others
			if (!_unresolvedToBoundResourceMapping.containsKey (resource))
			{
				MetadataRepositoryResource boundResource = null;
				
				if ( resource instanceof OMAColumn )
				{
					boundResource =
						bindColumn((OMAColumn) resource, topLevelReposResources);
				}
				else if ( resource instanceof OMATable )
				{
					boundResource =
						bindTable((OMATable) resource, topLevelReposResources);
				}
				else if (resource instanceof OMASASLibrary  )
				{
					boundResource =
						bindSASLibrary((OMASASLibrary)resource, topLevelReposResources);
				}
				else if (resource instanceof OMAMeasure)
				{
					boundResource =
						bindMeasure((OMAMeasure)resource, topLevelReposResources);
				}		
				else if (resource instanceof OMAQualifiedLevel)
				{
					boundResource =
						bindLevel((OMAQualifiedLevel)resource, topLevelReposResources);
				}
				else if (resource instanceof OMAHierarchy)
				{
					boundResource =
						bindHierarchy((OMAHierarchy)resource, topLevelReposResources);
				}	
				else if (resource instanceof OMADimension)
				{
					boundResource =
						bindDimension((OMADimension)resource, topLevelReposResources);
				}
				else if (resource instanceof OMANamedSet)
				{
					boundResource =
						bindNamedSet((OMANamedSet)resource, topLevelReposResources);
				}	
				else if (resource instanceof OMACalculatedMember  )
				{
					boundResource =
						bindCalculatedMember((OMACalculatedMember)resource, topLevelReposResources);
				}	
				else if (resource instanceof OMACube)
				{
					boundResource =
						bindCube((OMACube)resource, topLevelReposResources);
				}	
				else if (resource instanceof OMAOlapSchema)
				{
					boundResource =
						bindOlapSchema((OMAOlapSchema)resource, topLevelReposResources);
				}	
				else if ( resource instanceof JFSStoredProcess )
				{
					boundResource =
						bindStoredProcess((JFSStoredProcess) resource, topLevelReposResources);
				}
				else if ( resource instanceof OMASoftwareServer )
				{
					boundResource =
						bindServer((OMASoftwareServer) resource, topLevelReposResources);
				}
				else if ( resource instanceof InMemoryColumn )
				{
					boundResource =
						bindColumn((InMemoryColumn) resource, topLevelReposResources);
				}
				else if ( resource instanceof InMemoryTable )
				{
					boundResource =
						bindTable((InMemoryTable) resource, topLevelReposResources);
				}
				else if ( resource instanceof InMemorySASLibrary )
				{
					boundResource =
						bindInMemorySASLibrary((InMemorySASLibrary) resource, topLevelReposResources);
				}
				else
				{
					// Any resource of a type not listed above stops the whole resolution, with the
					// resource's identity string and class name in the message.
					throw new MetadataException(
						IQMetadataResourceBundle.getMessageFormatter(
						"BusinessModelResourceList.UnableToBind.UnknownObjectType.fmt.txt",
						resource.getIdentityString(), resource.getClass().getName()));
				}
				
				// Resources that were simply not found were already warned about inside their
				// binder; here only a debug trace is added, plus a warning when duplicate names
				// were the cause.
				if ( boundResource.isUnresolved() )
				{
					if ( _perfRFDLogger.isDebugEnabled() )
					{
						ExtraLoggingContexts.debugLogReadFlowDetails(
							"a resource is unresolved:" + boundResource);
					}
					if ( boundResource.duplicatesFoundDuringResolution() )
					{
						if ( _logger.isEnabled(Level.WARN) )
						{
							Object[] msgArgs = { boundResource.getIdentityString() };
							String msg = IQModelImplUtilities.getMessage(
								"BusinessModelResourceList.UnableToBind.DuplicatesFound.fmt.txt",
								msgArgs);
							_logger.warn(msg);
						}
					}
				}
			}
		} // end for each thing to be bound
		ExtraLoggingContexts.debugLogReadFlowDetails("end   binding OMR resources for a root model");
	} // end bindReposResources
	
	/**
	 * Returns the earlier binding when one exists. Otherwise the library's single server is bound
	 * first; the library is then either kept as is, when the server is unresolved, or copied and
	 * re-pointed at the bound server together with its tables.
	 */
	private InMemorySASLibrary bindInMemorySASLibrary(
			InMemorySASLibrary unresolvedInMemorySASLibrary,
			AvailableReposResources reposResources)
			throws MetadataException, RemoteException, MdException
	{
		ExtraLoggingContexts.debugLogReadFlowDetails(">>  bind InMemorySASLibrary");
		InMemorySASLibrary boundLibrary =
			(InMemorySASLibrary) _unresolvedToBoundResourceMapping.
				get(unresolvedInMemorySASLibrary);
		if ( boundLibrary == null )
		{
			// Zero or null servers fail through repositoryObjectDoesNotHaveProperParentage, which
			// always throws; more than one fails through unexpectedConditionFound, which also
			// always throws. So from here on the list holds exactly one server.
			List servers = unresolvedInMemorySASLibrary.getSoftwareServers();
			if (servers == null || servers.size() == 0)
			{
				repositoryObjectDoesNotHaveProperParentage(
					unresolvedInMemorySASLibrary);
			}
			if (servers.size() != 1)
			{
				unexpectedConditionFound();
			}
			// The cast requires that this single server be a workspace server; any other server
			// type throws ClassCastException.
			OMASASWorkspaceServer server = (OMASASWorkspaceServer) servers.get(0);
			OMASASWorkspaceServer boundServer = (OMASASWorkspaceServer)
				bindServer(server, reposResources);
			// An unresolved server must still list this library; if it does not, resolution aborts
			// through unexpectedConditionFound.
			if (boundServer.isUnresolved()) // ServerContext not found
			{
				List<SASLibrary> unresolvedLibs = boundServer.getSasLibraries();
				if (!unresolvedLibs.contains(unresolvedInMemorySASLibrary))
				{
					unexpectedConditionFound();
				}
				boundLibrary = unresolvedInMemorySASLibrary;
				noteBinding(unresolvedInMemorySASLibrary, boundLibrary);
			}
			else // Parent server is bound
			{
				// In-memory libraries are not searched for in the repository; a copy of the
				// placeholder is made and given the bound server and the session.
				boundLibrary = new InMemorySASLibrary(unresolvedInMemorySASLibrary);
				
				// The library must be given server and session context in this case
				boundLibrary.setSASWorkspaceServer(boundServer);
				boundLibrary.setSessionContext(_session);
				
				// Recording the binding before the table loop means that if a table's schema leads
				// back to this unresolved library, bindTable gets this copy from the mapping
				// instead of binding the library again.
				noteBinding(unresolvedInMemorySASLibrary, boundLibrary);
				
				// The tables must be replaced on the library.
				List<InMemoryTable> boundTables = new ArrayList<InMemoryTable>();
				// Each table of the copy is replaced by its bound form in a fresh list, which is
				// then set on the library.
				for (InMemoryTable unboundTable : boundLibrary.getTables())
				{
					InMemoryTable boundTable =
						bindTable(unboundTable, reposResources);
					boundTables.add(boundTable);
				}
				boundLibrary.setTables(boundTables);
			}
		}
		ExtraLoggingContexts.debugLogReadFlowDetails("<<  bind InMemorySASLibrary");
		return boundLibrary;
	}
	
	private InMemoryTable bindTable(
			InMemoryTable unresolvedTable,
			AvailableReposResources reposResources)
			throws MetadataException, RemoteException, MdException
	{
		ExtraLoggingContexts.debugLogReadFlowDetails(">>  bind InMemoryTable");
			InMemoryTable boundTable =
				(InMemoryTable) _unresolvedToBoundResourceMapping.get(unresolvedTable);
			// Otherwise the earlier binding of this table is returned unchanged.
			if ( boundTable == null )
			{
				// A table without a schema fails through
				// repositoryObjectDoesNotHaveProperParentage, which always throws.
				Schema clientSASLibrary = unresolvedTable.getSchema();
				if ( clientSASLibrary == null )
				{
					repositoryObjectDoesNotHaveProperParentage(unresolvedTable);
				}
				SASLibrary boundLibrary;
				// The table's schema decides which library binder runs; a schema of any other type
				// fails with it named in the message.
				if ( clientSASLibrary instanceof InMemorySASLibrary )
				{
					boundLibrary =
						bindInMemorySASLibrary((InMemorySASLibrary)clientSASLibrary, reposResources);
				}
				else if ( clientSASLibrary instanceof OMASASLibrary )
				{
					boundLibrary =
						bindSASLibrary((OMASASLibrary)clientSASLibrary, reposResources);	
				}
				else
				{
					throw new MetadataException("Unknown schema type for InMemoryTable: " +
						clientSASLibrary);
				}
				// The unresolved library must list this table among its accessible tables; the
				// table then binds to itself.
				if (boundLibrary.isUnresolved())
				{
					if (!boundLibrary.getAccessibleTables().contains(unresolvedTable))
					{
						unexpectedConditionFound();
					}
					boundTable = unresolvedTable;
				}
				else // SAS Library is bound
				{
					// A query table is copied and every library it reads from is bound too. If any
					// of them stays unresolved the copy is marked unresolved, even though its own
					// schema did bind.
					if (unresolvedTable instanceof InMemoryQueryTable)
					{
						boundTable = new InMemoryQueryTable((InMemoryQueryTable) unresolvedTable);
						
						InMemoryQueryTable qTable = (InMemoryQueryTable) boundTable;
						// The query table's libraries can be in-memory or repository libraries;
						// anything that is not in-memory is cast to OMASASLibrary.
						List<SASLibrary> libraries = qTable.getLibraries();
						List<SASLibrary> boundLibraries = new ArrayList<SASLibrary>(libraries.size());
						
						for (SASLibrary library : libraries)
						{
							SASLibrary bLib;
							if (library instanceof InMemorySASLibrary)
							{
								bLib = bindInMemorySASLibrary((InMemorySASLibrary) library, reposResources);
							}
							else
							{
								bLib = bindSASLibrary((OMASASLibrary) library, reposResources);
							}
							if (bLib.isUnresolved())
							{
								qTable.setUnresolved(); // Cannot prepare an unresolved library
							}
							boundLibraries.add(bLib);
						}
						qTable.setLibraries(boundLibraries);
					}
					else
					{
						// A plain in-memory table is copied without any lookup of its own; only
						// its schema changes.
						boundTable = new InMemoryTable(unresolvedTable);
					}
					// Applies to both kinds of copy: the copy's schema is switched to the bound
					// library.
					boundTable.setSchema(boundLibrary);
				}
				noteBinding(unresolvedTable, boundTable);
			} // endif boundTable null
			ExtraLoggingContexts.debugLogReadFlowDetails("<<  bindTable");
			return boundTable;
	} // end bindTable
	
	/**
	 * Binds the owning table first, then searches that table's columns only when it is a query
	 * table; columns of plain in-memory tables are only moved onto the bound table.
	 */
	private InMemoryColumn bindColumn(
			InMemoryColumn unresolvedColumn, // might be bound
			AvailableReposResources reposResources )
			throws RemoteException, MetadataException, MdException, DataServicesException
	{
		ExtraLoggingContexts.debugLogReadFlowDetails(">>  bind InMemoryColumn");
		InMemoryColumn boundColumn =
			(InMemoryColumn) _unresolvedToBoundResourceMapping.get(unresolvedColumn);
		if ( boundColumn == null )
		{
			// A column without an owning table fails through
			// repositoryObjectDoesNotHaveProperParentage, which always throws.
			InMemoryTable owningTable = (InMemoryTable) unresolvedColumn.getOwningTable();
			if ( owningTable == null )
			{
				repositoryObjectDoesNotHaveProperParentage(unresolvedColumn);
			}
			InMemoryTable boundTable = bindTable(owningTable, reposResources);
			// If the table stayed unresolved, the column must be among its columns and binds to
			// itself.
			if (boundTable.isUnresolved())
			{
				if (!boundTable.getColumns().contains(unresolvedColumn))
				{
					unexpectedConditionFound();
				}
				boundColumn = unresolvedColumn;
			}
			else // table is bound
			{	
				if (boundTable instanceof InMemoryQueryTable)
				{
					// Prepare the query table before looking at its columns
					InMemoryQueryTable qTable = (InMemoryQueryTable) boundTable;
					qTable.prepare();
					List<Column> columns = boundTable.getColumns();
					String sasName = unresolvedColumn.getSasName();
					String sasType = unresolvedColumn.getSasType();
					int size = columns.size();
					// The loop stops at the first case-insensitive match on both name and type, so
					// duplicate column names are not detected here.
					for ( int i = 0; i < size && boundColumn == null; i++ )
					{
						InMemoryColumn col = (InMemoryColumn) columns.get(i);
						if ( IQModelImplUtilities.sameIgnoreCase(col.getSasName(), sasName)
							&&
							IQModelImplUtilities.sameIgnoreCase(col.getSasType(), sasType) )
						{
							boundColumn = col;
						} // end if - we've found a column
					} // end for each column from table
					// No match: the column keeps its own identity but is moved onto the bound
					// table, and a warning names both.
					if( boundColumn == null ) // no column found
					{
						boundColumn = unresolvedColumn;
						logWarningWhenUnresolvedWithResolvedConstrainer (unresolvedColumn, boundTable);
						boundColumn.setOwningTable(boundTable);
					}
				}
				else
				{
					// Binding to itself keeps this column in the not-resolved list even though its
					// table bound.
					boundColumn = unresolvedColumn;
					boundColumn.setOwningTable(boundTable);
				}
			} // end if table bound or unresolved
			noteBinding(unresolvedColumn, boundColumn);
		} // end if column unbound
		ExtraLoggingContexts.debugLogReadFlowDetails("<<  bindColumn");
		return boundColumn;
	} // end bindColumn
	
	/**
	 * Logs a warning that a resource could not be found, optionally within
	 * a resolved resource, unless resolution is turned off.
	 */
	private void logWarningWhenUnresolvedWithResolvedConstrainer (
			MetadataRepositoryResource unresolvedResource,
			MetadataRepositoryResource withinResolvedResource)
			throws RemoteException
		{
			// Warnings are only written while resolution is enabled, so setDoResolve(false) keeps
			// test runs quiet.
			if ( _doResolve )
			{
				if ( _logger.isEnabled(Level.WARN) )
				{	
					String msg;
					// A null container picks the shorter message; bindServer passes null because a
					// server has no parent resource here.
					if ( withinResolvedResource == null )
					{
						Object[] msgArgs = {
							unresolvedResource.getType(),
							unresolvedResource.getLabel()
						};
						msg = IQModelImplUtilities.getMessage(
							"V2ResourceResolver.FailedToFindRepositoryObject.fmt.txt", 
							msgArgs);
					}
					else
					{
						Object[] msgArgs = {
							unresolvedResource.getType(),
							unresolvedResource.getLabel(),
							withinResolvedResource.getType(),
							withinResolvedResource.getLabel()
						};
						msg = IQModelImplUtilities.getMessage(
						"V2ResourceResolver.FailedToFindRepositoryObjectRelativeToAnother.fmt.txt",
							msgArgs);
					}
					_logger.warn(msg);
				}
			}
		}
	
	/**
	 * Same pattern as the in-memory column binder, but the table's repository columns are cached
	 * and searched through findColumn.
	 */
	private OMAColumn bindColumn(
			OMAColumn unresolvedColumn, // might be bound
			AvailableReposResources reposResources)
			throws RemoteException, MetadataException, MdException
	{
		ExtraLoggingContexts.debugLogReadFlowDetails(">>  bindColumn");
		OMAColumn boundColumn =
			(OMAColumn) _unresolvedToBoundResourceMapping.get(unresolvedColumn);
		if ( boundColumn == null )
		{
			OMATable owningTable =
				(OMATable) unresolvedColumn.getOwningTable();
			if ( owningTable == null )
			{
				repositoryObjectDoesNotHaveProperParentage(unresolvedColumn);
			}
			// The table is bound first, which in turn binds its library and server, so parents are
			// always bound before their children.
			OMATable boundTable = bindTable(owningTable, reposResources);
			if (boundTable.isUnresolved())
			{
				if (!boundTable.getColumns().contains(unresolvedColumn))
				{
					unexpectedConditionFound();
				}
				boundColumn = unresolvedColumn;
			}
			else // table is bound
			{
				/*
				 * This retrieves all of the Columns from the Table.  To optimize the process when
				 * resolving lots of columns from the same table, we keep track of the columns
				 * associated with their table.
				 */
				PhysicalTable omrTable = (PhysicalTable) boundTable.getOMAObject();
				// The repository table is the cache key, so every column of one bound table shares
				// one fetched column list.
				List columns = (List) _jomaAssociationsMap.get(omrTable);
				if ( columns == null )
				{
					columns =  boundTable.getColumns(false);					
					_jomaAssociationsMap.put(omrTable, columns);
				}
				
				String sasName = unresolvedColumn.getSasName();
				String sasType = unresolvedColumn.getSasType();
				
				// Takes the first name-and-type match; unlike tables and libraries, duplicate
				// columns are not flagged.
				boundColumn = findColumn(columns, sasName, sasType);
				
				// No match: the column stays unresolved but is re-parented to the bound table and
				// a warning is logged.
				if( boundColumn == null ) // no column found
				{
					boundColumn = unresolvedColumn;
					logWarningWhenUnresolvedWithResolvedConstrainer (unresolvedColumn, boundTable);
					boundColumn.setOwningTable(boundTable);
				}
			}
			noteBinding(unresolvedColumn, boundColumn);
		} // end if column unbound
		ExtraLoggingContexts.debugLogReadFlowDetails("<<  bindColumn");
		return boundColumn;
	} // end bindColumn


	/*
	 * Search for a matching column
	 */
	static OMAColumn findColumn(
		List columns,
		String sasName,
		String sasType) 
		throws MetadataException
		{
		// Returns the first column whose name and type both equal the given ones ignoring case, or
		// null for an empty list or no match. Example: searching a list holding amount/N and
		// AMOUNT/N for Amount/n returns the first entry.
		OMAColumn boundColumn = null;
		int size = columns.size();
		for ( int i = 0; i < size && boundColumn == null; i++ )
		{

			OMAColumn col = (OMAColumn) columns.get(i);
			if ( IQModelImplUtilities.sameIgnoreCase(col.getSasName(), sasName)
				&&
				IQModelImplUtilities.sameIgnoreCase(col.getSasType(), sasType) )
			{
				boundColumn = col;
			} // end if - we've found a column
		} // end for each column from table
		
		return boundColumn;
	}
			
	/**
	 * Binds the accessing library first, then finds the table among that library's repository
	 * tables; exactly one name match binds it, while zero or several leave it unresolved.
	 */
	private OMATable bindTable(
			OMATable unresolvedTable, // might be bound
			AvailableReposResources reposResources)
			throws RemoteException, MetadataException, MdException
	{
		ExtraLoggingContexts.debugLogReadFlowDetails(">>  bindTable");
		OMATable boundTable =
			(OMATable) _unresolvedToBoundResourceMapping.get(unresolvedTable);
		if ( boundTable == null )
		{
			// A table's parent is the library that accessed it; a missing library fails through
			// repositoryObjectDoesNotHaveProperParentage, which always throws.
			OMASASLibrary clientSASLibrary = unresolvedTable.getAccessingSASLibraryWhenUnresolved();
			if ( clientSASLibrary == null )
			{
				repositoryObjectDoesNotHaveProperParentage(unresolvedTable);
			}
			OMASASLibrary boundSASLibrary =
				bindSASLibrary(clientSASLibrary, reposResources);
			// The unresolved library must list this table among its accessible tables; the table
			// then binds to itself.
			if (boundSASLibrary.isUnresolved())
			{
				if (!boundSASLibrary.getAccessibleTables().contains(unresolvedTable))
				{
					unexpectedConditionFound();
				}
				boundTable = unresolvedTable;
			}
			else // SAS Library is bound
			{
				com.ralnoro.metadata.remote.SASLibrary omrSASLibrary =
					(com.ralnoro.metadata.remote.SASLibrary) boundSASLibrary.getOMAObject();
				
				// Tables are cached per repository library, so the rest of this block runs once
				// per library.
				List<PhysicalTable> tables = (List) _jomaAssociationsMap.get(omrSASLibrary);
				
				if ( tables == null )
				{
					// When getIsDBMSLibname returns 0 the tables come straight from the library;
					// otherwise they come from the first RelationalSchema among the library's
					// using packages.
					if ( omrSASLibrary.getIsDBMSLibname() == 0 )
					{
						// filteredSnapshot keeps only PhysicalTable entries. The association list
						// is remembered so clearFilteredAssociationLists can reset its state when
						// binding ends.
						AssociationList partialSetOfTables = omrSASLibrary.getTables();
						tables = AssociationListUtil.filteredSnapshot(partialSetOfTables, PhysicalTable.class);
						_filteredAssociationLists.add(partialSetOfTables);
					}
					else
					{
						/*
						 * Try to get a package for the tables we are searching for. Still ok
						 * to not find one.
						 */						
						RelationalSchema relationalSchemaToUse = null;
						List<RelationalSchema> relationalSchemas = AssociationListUtil.filteredSnapshot(omrSASLibrary.getUsingPackages(), RelationalSchema.class);

						if (!relationalSchemas.isEmpty())
						{
							// TODO: use first package or what?
							relationalSchemaToUse = relationalSchemas.get(0);
						}
						// With no relational schema the library yields an empty list, so every
						// table looked up in it stays unresolved.
						if ( relationalSchemaToUse != null )
						{
							AssociationList partialSetOfTables = relationalSchemaToUse.getTables();
							tables = AssociationListUtil.filteredSnapshot(partialSetOfTables, PhysicalTable.class);
							_filteredAssociationLists.add(partialSetOfTables);
						}
						else
						{
							tables = new ArrayList<PhysicalTable>();
						}
					} // end if DBMS
					// An empty list is cached as well, so later tables of the same library do not
					// query again.
					_jomaAssociationsMap.put(omrSASLibrary, tables);
				}
			
			
				// Look for exactly one table with a matching name.
				PhysicalTable foundTable = null;	
				boolean duplicate = false;
				// Every table is scanned. A second name match sets the duplicate flag on the
				// placeholder; the last match is kept but discarded when duplicate is set.
				Iterator it = tables.iterator();
				while(it.hasNext())
				{
					PhysicalTable table = (PhysicalTable)it.next();
					// The repository name is compared with the placeholder's label. Example:
					// tables ORDERS and orders with a label of Orders give a duplicate, so the
					// table stays unresolved.
					if ( IQModelImplUtilities.sameIgnoreCase(table.getName(), unresolvedTable.getLabel() ) )
					{
						if( foundTable != null )
						{
							duplicate = true;
							unresolvedTable.setDuplicatesFoundDuringResolution( true );
						}						
						 foundTable  =  table;
					}
				}
				
				// Both a missing name and an ambiguous name leave the table unresolved; it is
				// warned about and re-pointed at the bound library.
				if (duplicate || foundTable == null )
				{
					boundTable = unresolvedTable;
					logWarningWhenUnresolvedWithResolvedConstrainer (unresolvedTable, 	boundSASLibrary);					
						boundTable.setAccessingSASLibraryWhenUnresolved(boundSASLibrary);
				}
				else
				{
					// A single match is wrapped by the resource factory into the OMATable that
					// replaces the placeholder.
					boundTable = (OMATable)
						OMAResourceFactory.getReposObject (
							foundTable, _session, _readingContext.getMetadataServer());
				}		
			}
			noteBinding(unresolvedTable, boundTable);
		} // endif boundTable null
		ExtraLoggingContexts.debugLogReadFlowDetails("<<  bindTable");
		return boundTable;
	} // end bindTable
	
	
	/**
	 * Binds the library's single server first, then finds the library by name among that server
	 * context's data packages; exactly one match binds it.
	 */
	private OMASASLibrary bindSASLibrary(
		OMASASLibrary unresolvedSASLibrary,
		AvailableReposResources	reposResources)
		throws RemoteException, MetadataException, MdException
	{
		ExtraLoggingContexts.debugLogReadFlowDetails(">>  bindSASLibrary");
		OMASASLibrary boundSASLibrary =
			(OMASASLibrary) _unresolvedToBoundResourceMapping.get(unresolvedSASLibrary);
		if ( boundSASLibrary == null )
		{
			// Same rule as the in-memory library: zero or null servers, or more than one, always
			// throw.
			List servers = unresolvedSASLibrary.getSoftwareServers();
			if (servers == null || servers.size() == 0)
			{
				repositoryObjectDoesNotHaveProperParentage(unresolvedSASLibrary);
			}
			if (servers.size() != 1)
			{
				unexpectedConditionFound();
			}
			OMASASWorkspaceServer server = (OMASASWorkspaceServer) servers.get(0);
			// The cast requires a workspace server; a library under any other server type throws
			// ClassCastException.
			OMASASWorkspaceServer boundServer = (OMASASWorkspaceServer) bindServer(server, reposResources);
			// The unresolved server must list this library, which then binds to itself.
			if (boundServer.isUnresolved()) // ServerContext not found
			{
				List unresolvedLibs = boundServer.getSasLibraries();
				if (!unresolvedLibs.contains(unresolvedSASLibrary))
				{
					unexpectedConditionFound();
				}
				boundSASLibrary = unresolvedSASLibrary;
			}
			else
			{
				com.ralnoro.metadata.remote.SASLibrary foundSASLibrary = null;
				boolean duplicate = false;
				// The server context of the bound server is the cache key for its libraries.
				ServerContext omrServer = boundServer.getServerContext();
				
				List<com.ralnoro.metadata.remote.SASLibrary> omrLibs =
					(List) _jomaAssociationsMap.get(omrServer);
				
				if ( omrLibs == null )
				{
					// Data packages are filtered to repository libraries and registered for the
					// final reset; the snapshot is copied into a new list before caching.
					AssociationList partialSetOfLibs = omrServer.getDataPackages();
					List<com.ralnoro.metadata.remote.SASLibrary> omrSasLibraries =
						AssociationListUtil.filteredSnapshot(partialSetOfLibs,
															 com.ralnoro.metadata.remote.SASLibrary.class);
					_filteredAssociationLists.add(partialSetOfLibs);
					omrLibs = new ArrayList<com.ralnoro.metadata.remote.SASLibrary>(omrSasLibraries);
					_jomaAssociationsMap.put(omrServer, omrLibs);
				}
				int size = omrLibs.size();
				// This loop stops as soon as a second match is seen; either way the library stays
				// unresolved.
				for ( int i=0; i < size && ! duplicate; i++ )
				{
					com.ralnoro.metadata.remote.SASLibrary lib = omrLibs.get(i);
					if( IQModelImplUtilities.sameIgnoreCase(
						lib.getName(), unresolvedSASLibrary.getLabel()) )
					{
						if ( foundSASLibrary != null )
						{
							duplicate = true;
							unresolvedSASLibrary.setDuplicatesFoundDuringResolution(true);
						}
						foundSASLibrary = lib;
					}
				}
				// Zero or several matches: the library keeps its placeholder, is warned about and
				// is re-pointed at the bound server.
				if ( duplicate || foundSASLibrary == null )
				{
					boundSASLibrary = unresolvedSASLibrary;
					logWarningWhenUnresolvedWithResolvedConstrainer (unresolvedSASLibrary, boundServer);
					boundSASLibrary.setAccessingServerWhenUnresolved(boundServer);
				}
				else
				{
					// A single match is turned into the OMASASLibrary that replaces the
					// placeholder.
					boundSASLibrary = (OMASASLibrary)
						OMAResourceFactory.getReposObject(
							foundSASLibrary, _session, _readingContext.getMetadataServer());
				}
			}
			noteBinding(unresolvedSASLibrary, boundSASLibrary);
		}
		ExtraLoggingContexts.debugLogReadFlowDetails("<<  bindSASLibrary");
		return boundSASLibrary;
	} // end bindSASLibrary


	

	/**
	 * Binds the owning cube first, then matches the measure by name among the repository cube's
	 * measures; exactly one match binds it.
	 */
	private OMAMeasure bindMeasure(
		OMAMeasure unresolvedMeasure,
		AvailableReposResources reposResources )
		throws RemoteException, MetadataException, MdException
	{
		OMAMeasure boundMeasure =
			(OMAMeasure) _unresolvedToBoundResourceMapping.get(unresolvedMeasure);
		if ( boundMeasure == null )
		{
			// A measure without a cube fails through repositoryObjectDoesNotHaveProperParentage,
			// which always throws.
			OMACube owningCube = (OMACube) unresolvedMeasure.getOwningCube();
			if ( owningCube == null )
			{
				repositoryObjectDoesNotHaveProperParentage(unresolvedMeasure);
			}
			OMACube boundCube =
				bindCube(owningCube, reposResources);
			// The unresolved cube must list this measure, which then binds to itself.
			if ( boundCube.isUnresolved() )
			{
				if (!boundCube.getMeasures().contains(unresolvedMeasure))
				{
					unexpectedConditionFound();
				}
				boundMeasure = unresolvedMeasure;
			}
			else
			{
				// resolve ...
				Cube omrCube = (Cube) boundCube.getOMAObject();
				
				Measure foundMeasure = null;
				
				boolean duplicate = false;
				
				// Measures are copied into a new list on every call rather than cached, so each
				// measure fetches the cube's measures again.
				List measures = new ArrayList(omrCube.getMeasures());
				Iterator it = measures.iterator();
				while (it.hasNext())
				{
					Measure measure = (Measure)it.next();
					
					if ( IQModelImplUtilities.sameIgnoreCase(
						measure.getName(), unresolvedMeasure.getLabel()) )
					{
						if ( foundMeasure != null )
						{
							duplicate = true;
							unresolvedMeasure.setDuplicatesFoundDuringResolution(true);
						}
						foundMeasure = measure;
					}
				}
				
				// Zero or several matches leave the measure unresolved, warned about and
				// re-parented to the bound cube.
				if ( duplicate || foundMeasure == null )
				{
					boundMeasure = unresolvedMeasure;
					logWarningWhenUnresolvedWithResolvedConstrainer (unresolvedMeasure, boundCube);
					boundMeasure.setOwningCube(boundCube);
				}
				else
				{
					boundMeasure = (OMAMeasure)
						OMAResourceFactory.getReposObject(
						foundMeasure, _session, _readingContext.getMetadataServer());
				}
			}
			
			noteBinding(unresolvedMeasure, boundMeasure);
		}
		return boundMeasure;
	} // end bindMeasure
	
	/**
	 * Binds the owning hierarchy first, then matches the level by name among the repository
	 * hierarchy's levels; exactly one match binds it.
	 */
	private OMAQualifiedLevel bindLevel(
			OMAQualifiedLevel unresolvedLevel,
			AvailableReposResources reposResources)
			throws RemoteException, MetadataException, MdException
	{	
		OMAQualifiedLevel boundLevel =
			(OMAQualifiedLevel) _unresolvedToBoundResourceMapping.get(unresolvedLevel);
		
		if ( boundLevel == null )
		{
			// A level without a hierarchy fails through
			// repositoryObjectDoesNotHaveProperParentage, which always throws.
			OMAHierarchy owningHierarchy = (OMAHierarchy) unresolvedLevel.getOwningHierarchy();
			
			if ( owningHierarchy == null )
			{			
				repositoryObjectDoesNotHaveProperParentage(unresolvedLevel);
			}
			// Binding the hierarchy also binds its dimension, cube, OLAP schema and server, in
			// that order.
			OMAHierarchy boundHierarchy = bindHierarchy(owningHierarchy, reposResources);
			if ( boundHierarchy.isUnresolved() )
			{
				if (!boundHierarchy.getLevels().contains(unresolvedLevel))
				{
					unexpectedConditionFound();
				}
				boundLevel = unresolvedLevel;
				
			}
			else // search the hierarchy
			{
				Hierarchy omrHierarchy = (Hierarchy)boundHierarchy.getOMAObject();
				com.ralnoro.metadata.remote.Level foundJomaLevel = null;
				
				boolean duplicate = false;
				
				// The levels are copied into a new list and scanned in full; a second match marks
				// the placeholder as duplicated.
				List levels = new ArrayList(omrHierarchy.getLevels());
				Iterator it = levels.iterator();
				while (it.hasNext())
				{
					com.ralnoro.metadata.remote.Level level = (com.ralnoro.metadata.remote.Level)it.next();
					
					if ( IQModelImplUtilities.sameIgnoreCase(
						level.getName(), unresolvedLevel.getLabel()) )
					{
						if ( foundJomaLevel != null )
						{
							duplicate = true;
							unresolvedLevel.setDuplicatesFoundDuringResolution( true );
						}
						foundJomaLevel = level;
					}
				}
				if ( duplicate || foundJomaLevel == null )
				{
					boundLevel = unresolvedLevel;
					logWarningWhenUnresolvedWithResolvedConstrainer (unresolvedLevel, boundHierarchy);
					boundLevel.setOwningHierarchy(boundHierarchy);
				}
				else
				{
					// Unlike most binders, the match is turned into a level by the bound hierarchy
					// rather than by the resource factory.
					boundLevel =
						boundHierarchy.getRepresentativeLevel(foundJomaLevel, true);
				}
				
			} // end if need to try uniqueness
			
			noteBinding(unresolvedLevel, boundLevel);
		}
		return boundLevel;
	} // end bindLevel
	
	/**
	 * Binds the owning hierarchy first, then matches the calculated member by name among that
	 * hierarchy's calculated members; exactly one match binds it.
	 */
	private OMACalculatedMember bindCalculatedMember(
		OMACalculatedMember unresolvedCalculatedMember ,
		AvailableReposResources reposResources )
		throws RemoteException, MetadataException, MdException
	{   
		OMACalculatedMember boundCalculatedMember =
			(OMACalculatedMember) _unresolvedToBoundResourceMapping.get(unresolvedCalculatedMember);
		
		
		if ( boundCalculatedMember == null )
		{
			// A calculated member without a hierarchy fails through
			// repositoryObjectDoesNotHaveProperParentage, which always throws.
			OMAHierarchy owningHierarchy = (OMAHierarchy) unresolvedCalculatedMember.getOwningHierarchy();
			if ( owningHierarchy == null )
			{
				repositoryObjectDoesNotHaveProperParentage(unresolvedCalculatedMember);
			}
			OMAHierarchy boundHierarchy = bindHierarchy(owningHierarchy, reposResources);
			
			if ( boundHierarchy.isUnresolved() )
			{
				if (!boundHierarchy.getCalculatedMembers().contains(unresolvedCalculatedMember))
				{
					unexpectedConditionFound();
				}
				boundCalculatedMember = unresolvedCalculatedMember;
			}
			else
			{
				Hierarchy omrHierarchy = (Hierarchy) boundHierarchy.getOMAObject();
				
				CalculatedMember foundCalculatedMember = null;
				boolean duplicate = false;
				
				// Scanned in full on every call; a second name match marks the placeholder as
				// duplicated and leaves it unresolved.
				List omrCalculatedMembers = new ArrayList(omrHierarchy.getCalculatedMembers());
				Iterator it = omrCalculatedMembers.iterator();
				while (it.hasNext())
				{
					CalculatedMember omrCalMember = (CalculatedMember)it.next();
					if ( IQModelImplUtilities.sameIgnoreCase(
						omrCalMember.getName(), unresolvedCalculatedMember.getLabel()) )
					{
						if ( foundCalculatedMember != null )
						{
							duplicate = true;
							unresolvedCalculatedMember.setDuplicatesFoundDuringResolution(true);
						}
						foundCalculatedMember = omrCalMember;
					}
				}
				if ( duplicate || foundCalculatedMember == null )
				{
					boundCalculatedMember = unresolvedCalculatedMember;
					logWarningWhenUnresolvedWithResolvedConstrainer (unresolvedCalculatedMember, boundHierarchy);
					boundCalculatedMember.setOwningHierarchy(boundHierarchy);
				}
				else
				{
					// A single match goes through the resource factory with the session and
					// metadata server.
					boundCalculatedMember = (OMACalculatedMember)
						OMAResourceFactory.getReposObject(
						foundCalculatedMember, _session, _readingContext.getMetadataServer());
				}
			}
			noteBinding(unresolvedCalculatedMember, boundCalculatedMember);
		}
		return boundCalculatedMember;
	}
	
	/**
	 * Binds the owning hierarchy first, then matches the named set by name among that hierarchy's
	 * named sets; exactly one match binds it.
	 */
	private OMANamedSet bindNamedSet(
		OMANamedSet unresolvedNamedSet,
		AvailableReposResources reposResources)
		throws RemoteException, MetadataException, MdException
	{	
		OMANamedSet boundNamedSet =
			(OMANamedSet) _unresolvedToBoundResourceMapping.get(unresolvedNamedSet);
		
		if ( boundNamedSet == null )
		{
			// A named set without a hierarchy fails through
			// repositoryObjectDoesNotHaveProperParentage, which always throws.
			OMAHierarchy owningHierarchy = (OMAHierarchy) unresolvedNamedSet.getOwningHierarchy();
			
			if ( owningHierarchy == null )
			{
				repositoryObjectDoesNotHaveProperParentage(unresolvedNamedSet);
			}
			OMAHierarchy boundHierarchy = bindHierarchy(owningHierarchy, reposResources);
			if ( boundHierarchy.isUnresolved() )
			{
				if (!boundHierarchy.getNamedSets().contains(unresolvedNamedSet))
				{
					unexpectedConditionFound();
				}
				boundNamedSet = unresolvedNamedSet;
			}
			else
			{
				Hierarchy omrHierarchy = (Hierarchy) boundHierarchy.getOMAObject();
				NamedSet foundJomaNamedSet = null;
				boolean duplicate = false;
				
				// All named sets are scanned; zero or several name matches leave the placeholder
				// unresolved and re-parented to the bound hierarchy.
				List namedsets = new ArrayList(omrHierarchy.getNamedSets());
				Iterator it = namedsets.iterator();
				while (it.hasNext())
				{
					NamedSet omrNS = (NamedSet)it.next();					
					if ( IQModelImplUtilities.sameIgnoreCase(omrNS.getName(),
															  unresolvedNamedSet.getLabel()) )
					{
						if ( foundJomaNamedSet != null )
						{
							duplicate = true;
							unresolvedNamedSet.setDuplicatesFoundDuringResolution( true );
						}
						foundJomaNamedSet = omrNS;
					}
				}
				if ( duplicate || foundJomaNamedSet == null )
				{
					boundNamedSet = unresolvedNamedSet;
					logWarningWhenUnresolvedWithResolvedConstrainer (unresolvedNamedSet, boundHierarchy);
					boundNamedSet.setOwningHierarchy(boundHierarchy);
				}
				else
				{
					// The bound hierarchy supplies the object for the repository named set, as it
					// does for levels.
					boundNamedSet = boundHierarchy.getRepresentativeNamedSet(foundJomaNamedSet);
				}
			}
			noteBinding(unresolvedNamedSet, boundNamedSet);
		}
		return boundNamedSet;
	} // end bindNamedSet
	

	
	/**
	 * Binds the owning dimension first, then matches the hierarchy by name among the repository
	 * dimension's hierarchies; exactly one match binds it.
	 */
	private OMAHierarchy bindHierarchy(
			OMAHierarchy unresolvedHierarchy,
			AvailableReposResources reposResources)
			throws RemoteException, MetadataException, MdException
	{
		OMAHierarchy boundHierarchy =
			(OMAHierarchy) _unresolvedToBoundResourceMapping.get(unresolvedHierarchy);
		
		if ( boundHierarchy == null )
		{
			// A hierarchy without a dimension fails through
			// repositoryObjectDoesNotHaveProperParentage, which always throws.
			OMADimension owningDimension = (OMADimension) unresolvedHierarchy.getOwningDimension();
			if ( owningDimension == null )
			{
				repositoryObjectDoesNotHaveProperParentage(unresolvedHierarchy);
			}
			OMADimension boundDimension = bindDimension(owningDimension, reposResources);
			if ( boundDimension.isUnresolved() )
			{
				if (!boundDimension.getHierarchies().contains(unresolvedHierarchy))
				{
					unexpectedConditionFound();
				}
				boundHierarchy = unresolvedHierarchy;
			}
			else
			{
				Dimension omrDimension = (Dimension) boundDimension.getOMAObject();
				
				Hierarchy foundHierarchy = null;
				boolean duplicate = false;
				
				// Despite its name this list holds the dimension's hierarchies; all of them are
				// scanned for the label.
				List dimensions = new ArrayList(omrDimension.getHierarchies());
				Iterator it = dimensions.iterator();
				while (it.hasNext())
				{
					Hierarchy hier = (Hierarchy)it.next();
					if ( IQModelImplUtilities.sameIgnoreCase(hier.getName(), unresolvedHierarchy.getLabel()) )
					{
						if ( foundHierarchy != null )
						{
							duplicate = true;
							unresolvedHierarchy.setDuplicatesFoundDuringResolution( true );
						}
						foundHierarchy = hier;
					}
				}
				if ( duplicate || foundHierarchy == null )
				{
					boundHierarchy = unresolvedHierarchy;
					logWarningWhenUnresolvedWithResolvedConstrainer (unresolvedHierarchy, boundDimension);
					boundHierarchy.setOwningDimension(boundDimension);
				}
				else
				{
					// A single match goes through the resource factory; zero or several keep the
					// placeholder, re-parented to the bound dimension.
					boundHierarchy = (OMAHierarchy)
						OMAResourceFactory.getReposObject(
						foundHierarchy,	_session, _readingContext.getMetadataServer());
				}
			}
			noteBinding(unresolvedHierarchy, boundHierarchy);
		}
		return boundHierarchy;
	} // end bindHierarchy
	
	/**
	 * Binds the owning cube first, then matches the dimension by name among the repository cube's
	 * dimensions; exactly one match binds it.
	 */
	private OMADimension bindDimension(
			OMADimension unresolvedDimension,
			AvailableReposResources reposResources)
			throws RemoteException, MetadataException, MdException
	{	
		OMADimension boundDimension =
			(OMADimension) _unresolvedToBoundResourceMapping.get(unresolvedDimension);
		if ( boundDimension == null )
		{
			// A dimension without a cube fails through repositoryObjectDoesNotHaveProperParentage,
			// which always throws.
			OMACube owningCube = (OMACube) unresolvedDimension.getOwningCube();
			if ( owningCube == null )
			{
				repositoryObjectDoesNotHaveProperParentage(unresolvedDimension);
			}
			OMACube boundCube = bindCube(owningCube, reposResources);
			if ( boundCube.isUnresolved() )
			{
				if (!boundCube.getDimensions().contains(unresolvedDimension))
				{
					unexpectedConditionFound();
				}
				boundDimension = unresolvedDimension;
			}
			else
			{
				Cube omrCube = (Cube) boundCube.getOMAObject();
				Dimension foundDimension = null;
				boolean duplicate = false;
				
				// The dimensions are copied into a new list and scanned in full; a second name
				// match flags the placeholder as duplicated.
				List dimensions = new ArrayList(omrCube.getDimensions());
				Iterator it = dimensions.iterator();
				while (it.hasNext())
				{
					Dimension dim = (Dimension)it.next();
					if ( IQModelImplUtilities.sameIgnoreCase(dim.getName(), unresolvedDimension.getLabel()) )
					{
						if ( foundDimension != null )
						{
							duplicate = true;
							unresolvedDimension.setDuplicatesFoundDuringResolution( true );
						}
						foundDimension = dim;
					}
				}
				if ( duplicate || foundDimension == null )
				{
					boundDimension = unresolvedDimension;
					logWarningWhenUnresolvedWithResolvedConstrainer (unresolvedDimension, boundCube);
					boundDimension.setOwningCube(boundCube);
				}
				else
				{
					boundDimension = (OMADimension)
						OMAResourceFactory.getReposObject(
						foundDimension,	_session, _readingContext.getMetadataServer());
					// Unlike the other binders, the factory-made dimension is also told its owning
					// cube explicitly.
					boundDimension.setOwningCube(boundCube);
				}
			}
			noteBinding(unresolvedDimension, boundDimension);
		}
		return boundDimension;
	} // end bindDimension
	
	/**
	 * Binds the owning OLAP schema first, then matches the cube by name among that schema's cubes;
	 * exactly one match binds it.
	 */
	private OMACube bindCube(
			OMACube unresolvedCube,
			AvailableReposResources reposResources)
			throws RemoteException, MetadataException, MdException
	{	
		OMACube boundCube =
			(OMACube) _unresolvedToBoundResourceMapping.get(unresolvedCube);
		
		if ( boundCube == null )
		{
			// A cube without an OLAP schema fails through
			// repositoryObjectDoesNotHaveProperParentage, which always throws.
			OMAOlapSchema owningOlapSchema = (OMAOlapSchema) unresolvedCube.getOwningOlapSchema();
			
			if ( owningOlapSchema == null )
			{
				repositoryObjectDoesNotHaveProperParentage(unresolvedCube);
			}
			OMAOlapSchema boundOlapSchema = bindOlapSchema(owningOlapSchema, reposResources);
			if (boundOlapSchema.isUnresolved())
			{
				if (!boundOlapSchema.getCubes().contains(unresolvedCube))
				{
					unexpectedConditionFound();
				}
				boundCube = unresolvedCube;
			}
			else
			{
				OLAPSchema omrOlapSchema = (OLAPSchema) boundOlapSchema.getOMAObject();
				Cube foundCube = null;
				boolean duplicate = false;
				
				// The schema's cubes are filtered to Cube and the list is registered for the final
				// reset; the result is not cached, so each cube binding re-reads it.
				AssociationList partialSetOfCubes = omrOlapSchema.getCubes();
				List<Cube> cubes = AssociationListUtil.filteredSnapshot(partialSetOfCubes, Cube.class);
				_filteredAssociationLists.add(partialSetOfCubes);
				
				for (Cube cube : cubes)
				{
					if ( IQModelImplUtilities.sameIgnoreCase(cube.getName(), unresolvedCube.getLabel()) )
					{
						if ( foundCube != null )
						{
							duplicate = true;
							unresolvedCube.setDuplicatesFoundDuringResolution( true );
						}
						foundCube = cube;
					}
				}
				
				// Zero or several matches leave the cube unresolved, warned about and re-parented
				// to the bound schema.
				if ( duplicate || foundCube == null )
				{
					boundCube = unresolvedCube;
					logWarningWhenUnresolvedWithResolvedConstrainer (unresolvedCube, boundOlapSchema);
					boundCube.setOwningOlapSchema(boundOlapSchema);
				}
				else
				{
					boundCube = (OMACube)
						OMAResourceFactory.getReposObject(
						foundCube, _session, _readingContext.getMetadataServer());
				}
			}
			
			noteBinding(unresolvedCube, boundCube);
		}
		return boundCube;
	} // end bindCube
	
	/**
	 * Binds the schema's single server first, then matches the schema by name among that server
	 * context's data packages; exactly one match binds it.
	 */
	private OMAOlapSchema bindOlapSchema(
			OMAOlapSchema unresolvedOlapSchema,
			AvailableReposResources reposResources)
			throws RemoteException, MetadataException, MdException
	{	
		OMAOlapSchema boundOlapSchema =
			(OMAOlapSchema) _unresolvedToBoundResourceMapping.get(unresolvedOlapSchema);
		
		if ( boundOlapSchema == null )
		{
			// Zero or null servers, or more than one, always throw, so the cast below sees exactly
			// one server.
			List servers = unresolvedOlapSchema.getSoftwareServers();
			if ( servers == null || servers.size() == 0 )
			{
				repositoryObjectDoesNotHaveProperParentage(unresolvedOlapSchema);
			}
			if (servers.size() != 1)
			{
				unexpectedConditionFound();
			}
			// The cast requires an OLAP server; any other server type throws ClassCastException.
			OMASASOlapServer server = (OMASASOlapServer) servers.get(0);
			OMASASOlapServer boundServer = (OMASASOlapServer) bindServer(server, reposResources);
			if (boundServer.isUnresolved())
			{
				List unresolvedOlapSchemas = boundServer.getOlapSchemas();
				if (!unresolvedOlapSchemas.contains(unresolvedOlapSchema))
				{
					unexpectedConditionFound();
				}
				boundOlapSchema = unresolvedOlapSchema;
			}
			else
			{
				ServerContext serverContext = boundServer.getServerContext();
				OLAPSchema foundOlapSchema = null;
				boolean duplicate = false;
				
				// Data packages are filtered to OLAPSchema and registered for the final reset;
				// they are not cached.
				AssociationList partialSetOfDataPackages = serverContext.getDataPackages();
				List<OLAPSchema> olapSchemas = AssociationListUtil.filteredSnapshot(partialSetOfDataPackages, OLAPSchema.class);
				_filteredAssociationLists.add(partialSetOfDataPackages);

				for (OLAPSchema olapSchema : olapSchemas)
				{
					if ( IQModelImplUtilities.sameIgnoreCase(olapSchema.getName(), unresolvedOlapSchema.getLabel()) )
					{
						if ( foundOlapSchema != null )
						{
							duplicate = true;
							unresolvedOlapSchema.setDuplicatesFoundDuringResolution( true );
						}
						foundOlapSchema = olapSchema;
					}
				}
				if ( duplicate || foundOlapSchema == null )
				{
					boundOlapSchema = unresolvedOlapSchema;
					logWarningWhenUnresolvedWithResolvedConstrainer (unresolvedOlapSchema, boundServer);
					boundOlapSchema.setAccessingServerWhenUnresolved(boundServer);
				}
				else
				{
					boundOlapSchema = (OMAOlapSchema)
						OMAResourceFactory.getReposObject(
						foundOlapSchema, _session, _readingContext.getMetadataServer());
				}
			}
			
			noteBinding(unresolvedOlapSchema, boundOlapSchema);
		}
		return boundOlapSchema;
	} // end bindOlapSchema
	
	/**
	 * Finds the stored process by name and exact absolute path among the compute tasks of the
	 * bound server's context, falling back to its logical server. Exactly one match binds it;
	 * stored processes under an OLAP server are handed to bindOLAPStoredProcess.
	 */
	private JFSStoredProcess bindStoredProcess(
			JFSStoredProcess unresolvedStoredProcess,
			AvailableReposResources reposResources )
			throws RemoteException, ServiceException, MetadataException, MdException
	{	         
		// A stored process with no server fails through
		// repositoryObjectDoesNotHaveProperParentage, which always throws.
		OMASoftwareServer server = (OMASoftwareServer)
			unresolvedStoredProcess.getUnresolvedSoftwareServer();
		if (server == null)
		{
			repositoryObjectDoesNotHaveProperParentage(unresolvedStoredProcess);
		}
		
		// This test runs before the mapping lookup; the OLAP binder does its own lookup, so an
		// already bound process is still returned from there.
		if ( server instanceof OMASASOlapServer )
		{
			return bindOLAPStoredProcess(unresolvedStoredProcess, reposResources);
		}
		
		// Otherwise the earlier binding of this stored process is returned.
		JFSStoredProcess boundStoredProcess =
			(JFSStoredProcess) _unresolvedToBoundResourceMapping.get(unresolvedStoredProcess);
		
		if ( boundStoredProcess == null )
		{	
			OMASoftwareServer boundServer =
				bindServer(server, reposResources);
			
			if ( boundServer.isUnresolved() )
			{	
				List unresolvedStoredProcesses = boundServer.getUnresolvedStoredProcesses();
				if ( !unresolvedStoredProcesses.contains (unresolvedStoredProcess))
				{
					unexpectedConditionFound();
				}
							
				boundStoredProcess = unresolvedStoredProcess;
			}
			else
			{
				// The persisted location gives both the short name and the full absolute path the
				// candidates must match.
				String absolutePathToStoredProcess = unresolvedStoredProcess.getLocation();
				PathUrl pathToUnresolvedStoredProcess =
					PathUrl.newPathUrlFromAbsolutePath(_readingContext.getMetadataServer(),
													   absolutePathToStoredProcess);
				
				MetadataServerInterface metaServer = boundServer.getMetadataServer();
				
				// The bound server's context is turned into a ServerContextInterface so its
				// compute tasks can be listed.
				ServerContextInterface sci = (ServerContextInterface) metaServer.factoryProcess(
					boundServer.getServerContext());
				List computeTasks = getComputeTasks(sci);
				
				List<StoredProcessInterface> matchingStoredProcesses = new ArrayList<StoredProcessInterface>();
				
				Iterator it = computeTasks.iterator();
				while (it.hasNext())
				{
					Object obj = it.next();
					if (obj instanceof StoredProcessInterface)
					{
						StoredProcessInterface sp = (StoredProcessInterface) obj;
						
						// The name is compared first and then the absolute path; both comparisons
						// are exact and case-sensitive, unlike the name matching in the other
						// binders.
						if (pathToUnresolvedStoredProcess.getName().equals(sp.getName()))
						{
							PathUrl path = sp.getPathUrl();
							if ((path != null) &&
								(absolutePathToStoredProcess.equals(path.getAbsolutePath())) )
							{
								matchingStoredProcesses.add(sp);
							}
						}
					}
				} // end for each compute task of the ServerContext
							
				// The logical server's compute tasks are searched only when the server context
				// yielded no match at all.
				if( matchingStoredProcesses.isEmpty() )
				{
					// Try the compute tasks of the logical server as well.
					LogicalServerInterface logicalServerInterface = 
						boundServer.getNonPooledLogicalServerInterface();
					
					computeTasks = getComputeTasks(logicalServerInterface);
					
					it = computeTasks.iterator();
					while (it.hasNext())
					{
						MetadataInterface omrObject = (MetadataInterface) it.next();
						if (omrObject instanceof StoredProcessInterface)
						{
							if ( pathToUnresolvedStoredProcess.getName().equals(
								omrObject.getName()) )
							{
								StoredProcessInterface sp = (StoredProcessInterface) omrObject;
								PathUrl path = sp.getPathUrl();
								if ((path != null) &&
									(absolutePathToStoredProcess.equals(path.getAbsolutePath())) )
								{
									matchingStoredProcesses.add(sp);
								}
							}
						} 
					} // end for each compute task of the LogicalServerInterface
				}							
						 
				// Exactly one match binds. Zero leaves the process unresolved, and more than one
				// also sets the duplicate flag; both cases are warned about against the bound
				// server.
				if ( matchingStoredProcesses.size() != 1 )
				{
					boundStoredProcess = unresolvedStoredProcess;
					if (matchingStoredProcesses.size()>1)
					{
						unresolvedStoredProcess.setDuplicatesFoundDuringResolution(true);
					}
					logWarningWhenUnresolvedWithResolvedConstrainer (unresolvedStoredProcess, boundServer);
				}
				else // one match found exactly
				{
					StoredProcessInterface sp = matchingStoredProcesses.get(0);
					boundStoredProcess =
						(JFSStoredProcess) JFSResourceFactory.newJFSResource(sp);
					// The new resource is given the placeholder's absolute location.
					boundStoredProcess.setAbsolutePathLocation(absolutePathToStoredProcess);
				}							
			}
			
			noteBinding(unresolvedStoredProcess, boundStoredProcess);
		}
		return boundStoredProcess;
	} // end bindStoredProcess
	
	/**
	 * OLAP variant: searches the compute tasks of the single server context served by the bound
	 * server's logical server, plus those of every logical server of that context.
	 */
	private JFSStoredProcess bindOLAPStoredProcess(
		JFSStoredProcess unresolvedStoredProcess,
		AvailableReposResources reposResources)
		throws RemoteException, ServiceException, MetadataException, MdException
	{	         
		OMASoftwareServer server = (OMASoftwareServer) unresolvedStoredProcess.getUnresolvedSoftwareServer();		
		JFSStoredProcess boundStoredProcess =
		(JFSStoredProcess) _unresolvedToBoundResourceMapping.get(unresolvedStoredProcess);
		
		if ( boundStoredProcess == null )
		{
			// A null server always throws here through unexpectedConditionFound.
			if(server == null)
			{
				unexpectedConditionFound();
			}
			
			OMASoftwareServer boundServer = bindServer(server, reposResources);
			
			// Unlike the workspace variant, an unresolved server binds the process to itself
			// without checking that the server lists it.
			if ( boundServer.isUnresolved() )
			{
				boundStoredProcess = unresolvedStoredProcess;
			}
			else
			{
				String absolutePathToStoredProcess = unresolvedStoredProcess.getLocation();
				PathUrl pathToUnresolvedStoredProcess =
					PathUrl.newPathUrlFromAbsolutePath(_readingContext.getMetadataServer(),
													   absolutePathToStoredProcess);
				
				LogicalServerInterface logicalOLAPServer = 
					boundServer.getNonPooledLogicalServerInterface();
				// The result can be a copy of the association list; getCopyIfASL decides.
				List serverContextServers = 
					AssociationListUtil.getCopyIfASL(logicalOLAPServer.getServed());
				
				List<StoredProcessInterface> matchingStoredProcesses = new ArrayList<StoredProcessInterface>();
				
				// Unless exactly one server context is served, no search is made and the process
				// stays unresolved.
				if (serverContextServers.size() == 1)
				{
					ServerContextInterface serverContext =
						(ServerContextInterface) serverContextServers.get(0);
					
					List computeTasks = getComputeTasks(serverContext);
					
					Iterator it = computeTasks.iterator();
					while (it.hasNext())
					{
						Object obj = it.next();
						if (obj instanceof StoredProcessInterface)
						{
							StoredProcessInterface sp = (StoredProcessInterface) obj;
							
							if (pathToUnresolvedStoredProcess.getName().equals(sp.getName()))
							{
								PathUrl path = sp.getPathUrl();
								if ((path != null) &&
									(absolutePathToStoredProcess.equals(path.getAbsolutePath())) )
								{
									matchingStoredProcesses.add(sp);
								}
							}
						}
					} // end for each compute task of the ServerContext
					
					// Every logical server of that context is also searched, not just the one used
					// above.
					List servers = AssociationListUtil.getCopyIfASL(serverContext.getServers());

					Iterator iter = servers.iterator();
					while(iter.hasNext())
					{
						LogicalServerInterface logicalServerInterface = (LogicalServerInterface)iter.next();					
						computeTasks = getComputeTasks(logicalServerInterface);
						
						it = computeTasks.iterator();
						while (it.hasNext())
						{
							MetadataInterface omrObject = (MetadataInterface) it.next();
							if (omrObject instanceof StoredProcessInterface)
							{
								if ( pathToUnresolvedStoredProcess.getName().equals(omrObject.getName()) )
								{
									StoredProcessInterface sp = (StoredProcessInterface) omrObject;
									PathUrl path = sp.getPathUrl();
									// The contains check keeps a process seen both through the
									// context and through a logical server from counting twice as
									// a duplicate.
									if ((path != null) &&
										(absolutePathToStoredProcess.equals(path.getAbsolutePath())) &&
										(!matchingStoredProcesses.contains(sp)) )
									{
										matchingStoredProcesses.add(sp);
									}
								} // end if name match
							} // end if a stored process
						} // end for each computeTask of a LSI                       
					} // end for each LSI
					
				} // end if servercontexts = 1
				
				// Same outcome rules as the workspace variant: exactly one match binds, while zero
				// or several leave the process unresolved with a warning.
				if ( matchingStoredProcesses.size() != 1 )
				{
					boundStoredProcess = unresolvedStoredProcess;
					if (matchingStoredProcesses.size()>1)
					{
						unresolvedStoredProcess.setDuplicatesFoundDuringResolution(true);
					}
					logWarningWhenUnresolvedWithResolvedConstrainer (unresolvedStoredProcess, boundServer);
				}
				else
				{
					StoredProcessInterface sp = matchingStoredProcesses.get(0);
					boundStoredProcess =
						(JFSStoredProcess) JFSResourceFactory.newJFSResource(sp);
					boundStoredProcess.setAbsolutePathLocation(absolutePathToStoredProcess);
				}
			}
			
			noteBinding(unresolvedStoredProcess, boundStoredProcess);
		}
		return boundStoredProcess;
	} // end bindOLAPStoredProcess

	/**
	 * The repository component's compute-task list is registered before the tasks are fetched, so
	 * clearFilteredAssociationLists resets it afterwards.
	 */
	private List getComputeTasks(ServerInterface serverInterface) 
		throws RemoteException, MdException, ServiceException
	{
		// Track the server component's compute task list so its filter can be cleared later.
		ServerComponent serverComponent = (ServerComponent) serverInterface.getRepositoryEntity();
		AssociationList partialSetOfComputeTasks = serverComponent.getComputeTasks();
		_filteredAssociationLists.add(partialSetOfComputeTasks);

		return AssociationListUtil.getCopyIfASL(serverInterface.getComputeTasks(false));
	}
	
	/**
	 * Binds a server by name: first against the result's software server, then by scanning the
	 * query result's server contexts for exactly one case-insensitive match.
	 */
	private OMASoftwareServer bindServer(
		OMASoftwareServer unresolvedServer,
		AvailableReposResources reposResources)
		throws RemoteException, MetadataException, MdException
	{
		ExtraLoggingContexts.debugLogReadFlowDetails(">>  bindServer");
		OMASoftwareServer boundServer =
			(OMASoftwareServer) _unresolvedToBoundResourceMapping.get(unresolvedServer);
		
		if ( boundServer == null )
		{
			// The resource collection built in locateAndBindMetadataRepositoryResources has no
			// software server, so in that flow this step is skipped and the scan below runs.
			OMASoftwareServer server = reposResources.getSoftwareServer();
			if ( server != null )
			{
				if ( IQModelImplUtilities.sameIgnoreCase(server.getLabel(),unresolvedServer.getLabel())
					 ) // Name check
				{
					boundServer = server;
					noteBinding(unresolvedServer, boundServer);
				}
			}
		}
		
		if ( boundServer == null )
		{
			ServerContext foundServerContext = null;
			boolean duplicateServerContext = false;

			// Only ServerContext objects from the query result are scanned.
			List serversAvailable = reposResources.getJOMAServers();
			Iterator it = serversAvailable.iterator();
			// The scan stops at the second name match; a duplicate flag then leaves the server
			// unresolved.
			while ( it.hasNext() && ! duplicateServerContext  )
			{
				Root omrObject = (Root)it.next();
				if ( omrObject instanceof ServerContext )
				{
					if ( IQModelImplUtilities.sameIgnoreCase(omrObject.getName(), 
						unresolvedServer.getLabel()) )
					{
						if( foundServerContext != null )
						{
							duplicateServerContext = true;
							unresolvedServer.setDuplicatesFoundDuringResolution(true);
						}
						foundServerContext = (ServerContext) omrObject;						
					}
				}
			} // while we have servers but haven't found any more correct matches
		
			// A single match is wrapped by the factory; asking for a relational object exactly
			// when the placeholder is a workspace server.
			if ( !duplicateServerContext && foundServerContext != null )
			{
				boolean wantRelationalServer = unresolvedServer instanceof OMASASWorkspaceServer;
				
				boundServer = OMAResourceFactory.getOMAServerObject(foundServerContext,
																	_session,
																	_readingContext.getMetadataServer(),
																	wantRelationalServer);
				
				// For workspace servers the context's using-components list is registered for the
				// final reset.
				if ( wantRelationalServer )
				{
					AssociationList partialSetOfUsingComponentsWhenRelational =
						foundServerContext.getUsingComponents();
					_filteredAssociationLists.add(partialSetOfUsingComponentsWhenRelational);
				}
			}
			
			// Not found, ambiguous, or a null from the factory: the server binds to itself and a
			// warning without a container is logged.
			if ( boundServer == null )
			{
				boundServer = unresolvedServer;
				logWarningWhenUnresolvedWithResolvedConstrainer (unresolvedServer, null);
			}
				
			// Recorded for the self case too, so every later child asking for this server gets the
			// same answer without rescanning.
			noteBinding(unresolvedServer, boundServer);
			
		}
		ExtraLoggingContexts.debugLogReadFlowDetails("<<  bindServer");

		return boundServer;
	} // end bindServer

	/**
	 * For testing the resolvers. When false, the repository is not queried
	 * and no warnings are logged for unresolved resources.
	 */
	public void setDoResolve( boolean doResolve )
	{
		// Only affects the repository pass if called before run: when false the query is skipped,
		// its result is empty, every server binds to itself and no warnings are written.
		_doResolve = doResolve;
	}

	/**
	 * Defaults to true, so a resolver queries the repository unless it is switched off.
	 */
	private boolean _doResolve = true;

	/**
	 * Always throws a MetadataException after saving a message in the log.
	 */
	private void unexpectedConditionFound() throws MetadataException
	{
		// Used for sanity checks, such as an unresolved parent not listing its child, or a parent
		// count other than one; the message is logged at error level before throwing.
		MessageFormatter mf = IQMetadataResourceBundle.getMessageFormatter (
			"BusinessModelResourceList.UnexpectedConditionFound.txt");
		
		if (_logger.isEnabled(Level.ERROR))
		{
			_logger.error(mf.toString());
		}
		throw new MetadataException(mf);
	}

	/**
	 * Always throws a MetadataException after saving a message in the log.
	 */
	private void repositoryObjectDoesNotHaveProperParentage(
			MetadataRepositoryResource amrr)
			throws MetadataException
	{
		// The message carries the resource's identity string; it is logged at error level before
		// throwing.
		MessageFormatter mf =
			IQMetadataResourceBundle.getMessageFormatter(
			"V2ResourceResolver.RepositoryObjectDoesNotHaveProperParentage.fmt.txt",
			amrr.getIdentityString() );
		
		if ( _logger.isEnabled(Level.ERROR) )
		{
			_logger.error(mf.toString());
		}
		throw new MetadataException(mf);
	}

	/**
	 * Queries the repository for the top-level objects needed to bind the
	 * given unresolved resources.
	 */
	private List runQueriesToGetOmrObjects(
		List unresolvedResourceList)
		throws MetadataException, RemoteException, ServiceException, MdException
	{
		ExtraLoggingContexts.debugLogReadFlowDetails("start creating query to send to OMR");
		
		List outJomaObjects = null;
		
		// A null template means no query can be built, and an empty result is used instead.
		String resourceResolutionTemplate =
			createResourceResolutionTemplate(unresolvedResourceList);
		
		ExtraLoggingContexts.debugLogReadFlowDetails("end   creating query to send to OMR");
		
		if ( resourceResolutionTemplate != null )
		{
			// Passed unchanged to generalSearch on every query.
			int omrFlags = -2147475196;
			
			ExtraLoggingContexts.debugLogReadFlowDetails("start querying OMR for required OMA objects");
			
			ExtraLoggingContexts.debugLogReadFlowDetails("Query template is:");
			ExtraLoggingContexts.debugLogReadFlowDetails(resourceResolutionTemplate);
			
			ExtraLoggingContexts.debugLogReadFlowSummary("Start querying the repository");
			List smartObjects = null;
			// With resolution switched off the server is never contacted, and every binding later
			// falls back to the placeholders.
			if ( ! _doResolve )
			{
				smartObjects = new ArrayList();
			}
			else
			{
				MetadataServerInterface metadataServer = _readingContext.getMetadataServer();

				// Searches the metadata server with the built template, starting from type Root.
				smartObjects = 
					IQModelImplUtilities.generalSearch(metadataServer, 
						 omrFlags, resourceResolutionTemplate,
						 "Root", null);
			}

			ExtraLoggingContexts.debugLogReadFlowSummary("End   querying the repository");
			
			// The smart objects are unwrapped so later steps can test them against repository
			// types such as ServerContext.
			outJomaObjects = IQModelImplUtilities.unwrapOMRSmartObjects(smartObjects);
		}
		else
		{
			outJomaObjects = new ArrayList();
		}
		
		return outJomaObjects;
	} // end runQueriesToGetOmrObjects
	
	/**
	 * Builds the repository query template for the given unresolved resources.
	 */
	private String createResourceResolutionTemplate(
		List unresolvedOMRResources)
		throws MetadataException
	{
		String outTemplate = null;
		
		// Resources are sorted by kind into lists for the template; columns, measures, levels,
		// hierarchies, dimensions, named sets, calculated members and in-memory resources are not
		// collected and are reached later through their parents.
		List servers = new ArrayList(1);
		List libs = new ArrayList();
		List tables = new ArrayList();
		
		List olapSchemas = new ArrayList();
		List cubes = new ArrayList();
		
		List storedProcesses = new ArrayList();
				
		int size = unresolvedOMRResources.size();
		for ( int i = 0; i < size; i++ )
		{
			MetadataRepositoryResource rr = (MetadataRepositoryResource)
				unresolvedOMRResources.get(i);
			// Each resource goes into the first list whose type matches; columns are tested first
			// so they never land in another list.
			if ( rr instanceof OMAColumn )
			{
				// columns are found through their table
			}
			else if ( rr instanceof OMATable )
			{
				tables.add(rr);
			}
			else if ( rr instanceof OMASoftwareServer )
			{
				servers.add(rr);
			}
			else if ( rr instanceof OMASASLibrary )
			{
				libs.add(rr);
			}
			else if ( rr instanceof OMAOlapSchema )
			{
				olapSchemas.add(rr);
			}
			else if ( rr instanceof OMACube )
			{
				cubes.add(rr);
			}
			else if ( rr instanceof JFSStoredProcess )
			{
				storedProcesses.add(rr);
			}
		}
		
		int serverCount = servers.size();
		// Exactly one server is required whenever there are resources. Example: a workspace
		// server, one library and two tables produce a relational template for that server name
		// with one library and two tables.
		if ( serverCount == 1 )
		{
			OMASoftwareServer server = (OMASoftwareServer) servers.get(0);
			String serverName = server.getLabel();
			if ( server instanceof OMASASWorkspaceServer )
			{	
				outTemplate = OMRTemplates.getRelationalResourceResolutionTemplate(
					serverName, libs, tables, storedProcesses);
			}
			else if ( server instanceof OMASASOlapServer )
			{
				outTemplate = OMRTemplates.getOLAPResourceResolutionTemplate(
					serverName, olapSchemas, cubes, storedProcesses);				
			}
		}
		else if ( serverCount > 1 )
		{
			// Two or more servers in one model always fail.
			throw new MetadataException(
				IQMetadataResourceBundle.getMessageFormatter(
				"V2ResourceResolver.MoreThanOneServerNotSupported.txt"));
		}
		else if ( unresolvedOMRResources.size() > 0 )
		{
			// Resources with no server at all also fail; only a single server that is neither
			// workspace nor OLAP leaves the template null.
			throw new MetadataException(
				IQMetadataResourceBundle.getMessageFormatter(
				"V2ResourceResolver.MustHaveOneServer.txt"));
		}

		return outTemplate;
		
	} // end createResourceResolutionTemplate
	
	/**
	 * Clears all filtered AssociationLists which have been seen during the subject V2ResourceResolver's lifespan.
	 */
	private void clearFilteredAssociationLists()
		throws RemoteException, MdException 
	{
		// Runs over every list registered during binding, in order. A list registered twice is
		// harmless, since after the first pass its state is no longer 1.
		for ( int i=0; i < _filteredAssociationLists.size(); i++ )
		{
			AssociationList al = _filteredAssociationLists.get(i);
			// Only lists whose state is 1 are set to 0; other states are left as found.
			if (al.getState() == 1)
			{
				al.setState(0);
			}
		}
	}
	
	/**
	 * Holds the repository objects found by the top-level query.
	 */
	private static class AvailableReposResources
	{
		/**
		 * Defaults to an empty list, so getJOMAServers works even when built with the no-argument
		 * or server constructor.
		 */
		List _resources = new ArrayList();
		/**
		 * Stays null unless the server constructor is used; bindServer then skips its first check.
		 */
		OMASoftwareServer _softwareServer;
		
		AvailableReposResources(){}
		/**
		 * Keeps the caller's list rather than copying it.
		 */
		AvailableReposResources(List resources)
		{
			_resources = resources;
		}
		AvailableReposResources(OMASoftwareServer server)
		{
			_softwareServer = server;
		}
		OMASoftwareServer getSoftwareServer()
		{
			return _softwareServer;
		}
		/**
		 * Returns the server contexts among the found objects.
		 */
		List getJOMAServers()
		{
			// Builds a new list on every call, holding only the ServerContext entries in their
			// original order.
			List out = new ArrayList();
			int size = _resources.size();
			for ( int i = 0; i < size; i++ )
			{
				Object obj = _resources.get(i);
				if ( obj instanceof ServerContext )
				{
					out.add (obj);
				}
			}
			return out;
		}
	}	// end inner class
}
