package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.impl.IQSystemProperties;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.SessionContextDependentCache;
import com.ralnoro.iquery.metadata.impl.SessionContextDependentCacheException;
import com.ralnoro.iquery.metadata.physical.oma.OMACalculatedMeasure;
import com.ralnoro.iquery.metadata.physical.oma.OMACalculatedMember;
import com.ralnoro.iquery.metadata.physical.oma.OMAColumn;
import com.ralnoro.iquery.metadata.physical.oma.OMAConnection;
import com.ralnoro.iquery.metadata.physical.oma.OMACube;
import com.ralnoro.iquery.metadata.physical.oma.OMADatabaseSchema;
import com.ralnoro.iquery.metadata.physical.oma.OMADimension;
import com.ralnoro.iquery.metadata.physical.oma.OMAForeignKey;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.metadata.physical.oma.OMAIndex;
import com.ralnoro.iquery.metadata.physical.oma.OMALevel;
import com.ralnoro.iquery.metadata.physical.oma.OMAMLSLookupDetailsTable;
import com.ralnoro.iquery.metadata.physical.oma.OMAMeasure;
import com.ralnoro.iquery.metadata.physical.oma.OMANamedSet;
import com.ralnoro.iquery.metadata.physical.oma.OMAOlapSchema;
import com.ralnoro.iquery.metadata.physical.oma.OMAPrimaryKey;
import com.ralnoro.iquery.metadata.physical.oma.OMAResourceImpl;
import com.ralnoro.iquery.metadata.physical.oma.OMASASLibrary;
import com.ralnoro.iquery.metadata.physical.oma.OMASASOlapServer;
import com.ralnoro.iquery.metadata.physical.oma.OMASASWorkspaceServer;
import com.ralnoro.iquery.metadata.physical.oma.OMASoftwareServer;
import com.ralnoro.iquery.metadata.physical.oma.OMATable;
import com.ralnoro.iquery.metadata.physical.oma.OMAUniqueKey;
import com.ralnoro.iquery.metadata.physical.plugable.ResourceFactory;
import com.ralnoro.iquery.util.AssociationListUtil;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.CalculatedMeasure;
import com.ralnoro.metadata.remote.LogicalServer;
import com.ralnoro.metadata.remote.Login;
import com.ralnoro.metadata.remote.Machine;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.OLAPSchema;
import com.ralnoro.metadata.remote.PhysicalTable;
import com.ralnoro.metadata.remote.ServerContext;
import com.ralnoro.metadata.remote.TCPIPConnection;
import com.ralnoro.metadata.remote.TextStore;
import com.ralnoro.metadata.remote.impl.CalculatedMeasureImpl;
import com.ralnoro.metadata.remote.impl.CalculatedMeasureImpl_Stub;
import com.ralnoro.metadata.remote.impl.CalculatedMemberImpl;
import com.ralnoro.metadata.remote.impl.CalculatedMemberImpl_Stub;
import com.ralnoro.metadata.remote.impl.ColumnImpl;
import com.ralnoro.metadata.remote.impl.ColumnImpl_Stub;
import com.ralnoro.metadata.remote.impl.CubeImpl;
import com.ralnoro.metadata.remote.impl.CubeImpl_Stub;
import com.ralnoro.metadata.remote.impl.DatabaseSchemaImpl;
import com.ralnoro.metadata.remote.impl.DatabaseSchemaImpl_Stub;
import com.ralnoro.metadata.remote.impl.DimensionImpl;
import com.ralnoro.metadata.remote.impl.DimensionImpl_Stub;
import com.ralnoro.metadata.remote.impl.ForeignKeyImpl;
import com.ralnoro.metadata.remote.impl.ForeignKeyImpl_Stub;
import com.ralnoro.metadata.remote.impl.HierarchyImpl;
import com.ralnoro.metadata.remote.impl.HierarchyImpl_Stub;
import com.ralnoro.metadata.remote.impl.IndexImpl;
import com.ralnoro.metadata.remote.impl.IndexImpl_Stub;
import com.ralnoro.metadata.remote.impl.LevelImpl;
import com.ralnoro.metadata.remote.impl.LevelImpl_Stub;
import com.ralnoro.metadata.remote.impl.LoginImpl;
import com.ralnoro.metadata.remote.impl.LoginImpl_Stub;
import com.ralnoro.metadata.remote.impl.MachineImpl;
import com.ralnoro.metadata.remote.impl.MachineImpl_Stub;
import com.ralnoro.metadata.remote.impl.MeasureImpl;
import com.ralnoro.metadata.remote.impl.MeasureImpl_Stub;
import com.ralnoro.metadata.remote.impl.NamedSetImpl;
import com.ralnoro.metadata.remote.impl.NamedSetImpl_Stub;
import com.ralnoro.metadata.remote.impl.OLAPSchemaImpl;
import com.ralnoro.metadata.remote.impl.OLAPSchemaImpl_Stub;
import com.ralnoro.metadata.remote.impl.PhysicalTableImpl;
import com.ralnoro.metadata.remote.impl.PhysicalTableImpl_Stub;
import com.ralnoro.metadata.remote.impl.SASLibraryImpl;
import com.ralnoro.metadata.remote.impl.SASLibraryImpl_Stub;
import com.ralnoro.metadata.remote.impl.SharedDimensionImpl;
import com.ralnoro.metadata.remote.impl.SharedDimensionImpl_Stub;
import com.ralnoro.metadata.remote.impl.TCPIPConnectionImpl;
import com.ralnoro.metadata.remote.impl.TCPIPConnectionImpl_Stub;
import com.ralnoro.metadata.remote.impl.TextStoreImpl;
import com.ralnoro.metadata.remote.impl.TextStoreImpl_Stub;
import com.ralnoro.metadata.remote.impl.UniqueKeyImpl;
import com.ralnoro.metadata.remote.impl.UniqueKeyImpl_Stub;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.metadata.ColumnInterface;
import com.ralnoro.services.information.metadata.datalocalization.DataLocalizationModel;
import com.ralnoro.services.session.SessionContextInterface;

import java.lang.reflect.Constructor;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wrapper object factory.
 * 
 * Turns unwrapped java objects into wrapped repository objects. Maintains a pool of wrapped objects, 
 * scoped to single sessions.
 */
public class OMAResourceFactory implements ResourceFactory {

	/**
	 * Mapping table between JOMR Impl classes and our wrapped classes. For
	 * example: OMRContainer => Container, etc.
	 */
	private static final HashMap<Class<?>, Class<?>> jomaImplToOurClassMappings = new HashMap<>();

	/**
	 * Mapping table between JOMR classes and JOMR interface classes. For example:
	 * OMRContainerImpl => Container, etc.
	 */
	private static final HashMap<Class<?>, Class<?>> jomaImplToJomaInterfaceMappings;

	/**
	 * Both the Impl and the Impl_Stub class are listed because lookups use the exact runtime class
	 * of the object. Every key of the first table also needs an entry in the second, whose value
	 * becomes the first constructor parameter type of the wrapper.
	 */
	static
	{
		// Note: both the Impl and Impl_Stub classes map to the same "our wrapped" class

		// TODO: refine this mapping cross-check it against the object model
		jomaImplToOurClassMappings.put(ColumnImpl.class,				OMAColumn.class);				//$JL-NLS$ OMAColumn.class
		jomaImplToOurClassMappings.put(ColumnImpl_Stub.class,			OMAColumn.class);				//$JL-NLS$ OMAColumn.class
		jomaImplToOurClassMappings.put(TCPIPConnectionImpl.class,		OMAConnection.class);   		//$JL-NLS$ OMAConnection.class
		jomaImplToOurClassMappings.put(TCPIPConnectionImpl_Stub.class,	OMAConnection.class);			//$JL-NLS$ OMAConnection.class
		jomaImplToOurClassMappings.put(PhysicalTableImpl.class,			OMATable.class);				//$JL-NLS$ OMATable.class
		jomaImplToOurClassMappings.put(PhysicalTableImpl_Stub.class,	OMATable.class);				//$JL-NLS$ OMATable.class
		jomaImplToOurClassMappings.put(SASLibraryImpl.class,			OMASASLibrary.class);   		//$JL-NLS$ OMASASLibrary.class
		jomaImplToOurClassMappings.put(SASLibraryImpl_Stub.class,		OMASASLibrary.class);		    //$JL-NLS$ OMASASLibrary.class
		jomaImplToOurClassMappings.put(DatabaseSchemaImpl.class,		OMADatabaseSchema.class);   	//$JL-NLS$ OMADatabaseSchema.class
		jomaImplToOurClassMappings.put(DatabaseSchemaImpl_Stub.class,	OMADatabaseSchema.class);		//$JL-NLS$ OMADatabaseSchema.class
		jomaImplToOurClassMappings.put(CubeImpl.class,					OMACube.class);					//$JL-NLS$ OMACube.class
		jomaImplToOurClassMappings.put(CubeImpl_Stub.class,				OMACube.class);					//$JL-NLS$ OMACube.class
		jomaImplToOurClassMappings.put(OLAPSchemaImpl.class,			OMAOlapSchema.class);	    	//$JL-NLS$ OMAOlapSchema.class
		jomaImplToOurClassMappings.put(OLAPSchemaImpl_Stub.class,		OMAOlapSchema.class);	    	//$JL-NLS$ OMAOlapSchema.class
		jomaImplToOurClassMappings.put(DimensionImpl.class,				OMADimension.class);		  	//$JL-NLS$ OMADimension.class
		jomaImplToOurClassMappings.put(SharedDimensionImpl.class,		OMADimension.class);			//$JL-NLS$ OMADimension.class
		jomaImplToOurClassMappings.put(SharedDimensionImpl_Stub.class,	OMADimension.class);			//$JL-NLS$ OMADimension.class

		jomaImplToOurClassMappings.put(DimensionImpl_Stub.class,		OMADimension.class);		  	//$JL-NLS$ OMADimension.class
		jomaImplToOurClassMappings.put(HierarchyImpl.class,				OMAHierarchy.class);			//$JL-NLS$ OMAHierarchy.class
		jomaImplToOurClassMappings.put(HierarchyImpl_Stub.class,		OMAHierarchy.class);			//$JL-NLS$ OMAHierarchy.class
		jomaImplToOurClassMappings.put(LevelImpl.class,					OMALevel.class);				//$JL-NLS$ OMALevel.class
		jomaImplToOurClassMappings.put(LevelImpl_Stub.class,			OMALevel.class);				//$JL-NLS$ OMALevel.class
		jomaImplToOurClassMappings.put(MeasureImpl.class,				OMAMeasure.class);				//$JL-NLS$ OMAMeasure.class
		jomaImplToOurClassMappings.put(MeasureImpl_Stub.class,			OMAMeasure.class);				//$JL-NLS$ OMAMeasure.class
		jomaImplToOurClassMappings.put(CalculatedMeasureImpl.class,		OMACalculatedMeasure.class);	//$JL-NLS$ OMACalculatedMeasure.class
		jomaImplToOurClassMappings.put(CalculatedMeasureImpl_Stub.class,OMACalculatedMeasure.class);	//$JL-NLS$ OMACalculatedMeasure.class
		jomaImplToOurClassMappings.put(IndexImpl.class,					OMAIndex.class);				//$JL-NLS$ OMAIndex.class
		jomaImplToOurClassMappings.put(IndexImpl_Stub.class,			OMAIndex.class);				//$JL-NLS$ OMAIndex.class
		jomaImplToOurClassMappings.put(UniqueKeyImpl.class,				OMAUniqueKey.class);			//$JL-NLS$ OMAUniqueKey.class
		jomaImplToOurClassMappings.put(UniqueKeyImpl_Stub.class,		OMAUniqueKey.class);	    	//$JL-NLS$ OMAUniqueKey.class
		jomaImplToOurClassMappings.put(ForeignKeyImpl.class,			OMAForeignKey.class);     		//$JL-NLS$ OMAForeignKey.class
		jomaImplToOurClassMappings.put(ForeignKeyImpl_Stub.class,		OMAForeignKey.class);			//$JL-NLS$ OMAForeignKey.class
		jomaImplToOurClassMappings.put(NamedSetImpl.class,				OMANamedSet.class);		    	//$JL-NLS$ OMANamedSet.class
		jomaImplToOurClassMappings.put(NamedSetImpl_Stub.class,			OMANamedSet.class);				//$JL-NLS$ OMANamedSet.class

		jomaImplToOurClassMappings.put(CalculatedMemberImpl.class,		OMACalculatedMember.class);		//$JL-NLS$ OMACalculatedMember.class
		jomaImplToOurClassMappings.put(CalculatedMemberImpl_Stub.class,	OMACalculatedMember.class);		//$JL-NLS$ OMACalculatedMember.class



		// Assigned here rather than at its declaration, so this map exists only after this line;
		// the first map was filled above.
		jomaImplToJomaInterfaceMappings = new HashMap<>();

		jomaImplToJomaInterfaceMappings.put(ColumnImpl.class,				com.ralnoro.metadata.remote.Column.class);				//$JL-NLS$ com.ralnoro.metadata.remote.Column.class
		jomaImplToJomaInterfaceMappings.put(ColumnImpl_Stub.class,			com.ralnoro.metadata.remote.Column.class);				//$JL-NLS$ com.ralnoro.metadata.remote.Column.class
		jomaImplToJomaInterfaceMappings.put(TCPIPConnectionImpl.class,		TCPIPConnection.class);								//$JL-NLS$ com.ralnoro.metadata.remote.TCPIPConnection.class
		jomaImplToJomaInterfaceMappings.put(TCPIPConnectionImpl_Stub.class,	TCPIPConnection.class);								//$JL-NLS$ com.ralnoro.metadata.remote.TCPIPConnection.class
		jomaImplToJomaInterfaceMappings.put(LoginImpl.class,				Login.class);										//$JL-NLS$ com.ralnoro.metadata.remote.Login.class
		jomaImplToJomaInterfaceMappings.put(LoginImpl_Stub.class,			Login.class);										//$JL-NLS$ com.ralnoro.metadata.remote.Login.class
		jomaImplToJomaInterfaceMappings.put(PhysicalTableImpl.class,		PhysicalTable.class);								//$JL-NLS$ com.ralnoro.metadata.remote.PhysicalTable.class
		jomaImplToJomaInterfaceMappings.put(PhysicalTableImpl_Stub.class,	PhysicalTable.class);								//$JL-NLS$ com.ralnoro.metadata.remote.PhysicalTable.class
		jomaImplToJomaInterfaceMappings.put(MachineImpl.class,				Machine.class);										//$JL-NLS$ com.ralnoro.metadata.remote.Machine.class
		jomaImplToJomaInterfaceMappings.put(MachineImpl_Stub.class,			Machine.class);										//$JL-NLS$ com.ralnoro.metadata.remote.Machine.class
		jomaImplToJomaInterfaceMappings.put(SASLibraryImpl.class,			com.ralnoro.metadata.remote.SASLibrary.class);			//$JL-NLS$ com.ralnoro.metadata.remote.SASLibrary.class
		jomaImplToJomaInterfaceMappings.put(SASLibraryImpl_Stub.class,		com.ralnoro.metadata.remote.SASLibrary.class);			//$JL-NLS$ com.ralnoro.metadata.remote.SASLibrary.class
		jomaImplToJomaInterfaceMappings.put(DatabaseSchemaImpl.class,		com.ralnoro.metadata.remote.DatabaseSchema.class);		//$JL-NLS$ com.ralnoro.metadata.remote.DatabaseSchema.class
		jomaImplToJomaInterfaceMappings.put(DatabaseSchemaImpl_Stub.class,	com.ralnoro.metadata.remote.DatabaseSchema.class);		//$JL-NLS$ com.ralnoro.metadata.remote.DatabaseSchema.class
		jomaImplToJomaInterfaceMappings.put(CubeImpl.class,					com.ralnoro.metadata.remote.Cube.class);				//$JL-NLS$ com.ralnoro.metadata.remote.Cube.class
		jomaImplToJomaInterfaceMappings.put(CubeImpl_Stub.class,			com.ralnoro.metadata.remote.Cube.class);				//$JL-NLS$ com.ralnoro.metadata.remote.Cube.class
		jomaImplToJomaInterfaceMappings.put(OLAPSchemaImpl.class,			OLAPSchema.class);									//$JL-NLS$ com.ralnoro.metadata.remote.OLAPSchema.class
		jomaImplToJomaInterfaceMappings.put(OLAPSchemaImpl_Stub.class,		OLAPSchema.class);									//$JL-NLS$ com.ralnoro.metadata.remote.OLAPSchema.class
		jomaImplToJomaInterfaceMappings.put(DimensionImpl.class,			com.ralnoro.metadata.remote.Dimension.class);			//$JL-NLS$ com.ralnoro.metadata.remote.Dimension.class

		jomaImplToJomaInterfaceMappings.put(DimensionImpl_Stub.class,		com.ralnoro.metadata.remote.Dimension.class);			//$JL-NLS$ com.ralnoro.metadata.remote.Dimension.class
		jomaImplToJomaInterfaceMappings.put(SharedDimensionImpl.class,		com.ralnoro.metadata.remote.Dimension.class);         //$JL-NLS$ com.ralnoro.metadata.remote.Dimension.class
		jomaImplToJomaInterfaceMappings.put(SharedDimensionImpl_Stub.class,	com.ralnoro.metadata.remote.Dimension.class);         //$JL-NLS$ com.ralnoro.metadata.remote.Dimension.class
		jomaImplToJomaInterfaceMappings.put(HierarchyImpl.class,			com.ralnoro.metadata.remote.Hierarchy.class);			//$JL-NLS$ com.ralnoro.metadata.remote.Hierarchy.class
		jomaImplToJomaInterfaceMappings.put(HierarchyImpl_Stub.class,		com.ralnoro.metadata.remote.Hierarchy.class);			//$JL-NLS$ com.ralnoro.metadata.remote.Hierarchy.class
		jomaImplToJomaInterfaceMappings.put(LevelImpl.class,				com.ralnoro.metadata.remote.Level.class);				//$JL-NLS$ com.ralnoro.metadata.remote.Level.class
		jomaImplToJomaInterfaceMappings.put(LevelImpl_Stub.class,			com.ralnoro.metadata.remote.Level.class);				//$JL-NLS$ com.ralnoro.metadata.remote.Level.class
		jomaImplToJomaInterfaceMappings.put(MeasureImpl.class,				com.ralnoro.metadata.remote.Measure.class);				//$JL-NLS$ com.ralnoro.metadata.remote.Measure.class
		jomaImplToJomaInterfaceMappings.put(MeasureImpl_Stub.class,			com.ralnoro.metadata.remote.Measure.class);				//$JL-NLS$ com.ralnoro.metadata.remote.Measure.class
		jomaImplToJomaInterfaceMappings.put(TextStoreImpl.class,			TextStore.class);									//$JL-NLS$ com.ralnoro.metadata.remote.TextStore.class
		jomaImplToJomaInterfaceMappings.put(TextStoreImpl_Stub.class,		TextStore.class);									//$JL-NLS$ com.ralnoro.metadata.remote.TextStore.class

		jomaImplToJomaInterfaceMappings.put(CalculatedMeasureImpl.class,	CalculatedMeasure.class);							//$JL-NLS$ com.ralnoro.metadata.remote.CalculatedMeasure.class
		jomaImplToJomaInterfaceMappings.put(CalculatedMeasureImpl_Stub.class,CalculatedMeasure.class);							//$JL-NLS$ com.ralnoro.metadata.remote.CalculatedMeasure.class
		jomaImplToJomaInterfaceMappings.put(IndexImpl.class,				com.ralnoro.metadata.remote.Index.class);				//$JL-NLS$ com.ralnoro.metadata.remote.Index.class
		jomaImplToJomaInterfaceMappings.put(IndexImpl_Stub.class,			com.ralnoro.metadata.remote.Index.class);				//$JL-NLS$ com.ralnoro.metadata.remote.Index.class
		jomaImplToJomaInterfaceMappings.put(UniqueKeyImpl.class,			com.ralnoro.metadata.remote.UniqueKey.class);			//$JL-NLS$ com.ralnoro.metadata.remote.UniqueKey.class
		jomaImplToJomaInterfaceMappings.put(UniqueKeyImpl_Stub.class,		com.ralnoro.metadata.remote.UniqueKey.class);			//$JL-NLS$ com.ralnoro.metadata.remote.UniqueKey.class
		jomaImplToJomaInterfaceMappings.put(ForeignKeyImpl.class,			com.ralnoro.metadata.remote.ForeignKey.class);			//$JL-NLS$ com.ralnoro.metadata.remote.ForeignKey.class
		jomaImplToJomaInterfaceMappings.put(ForeignKeyImpl_Stub.class,		com.ralnoro.metadata.remote.ForeignKey.class);			//$JL-NLS$ com.ralnoro.metadata.remote.ForeignKey.class
		jomaImplToJomaInterfaceMappings.put(NamedSetImpl.class,				com.ralnoro.metadata.remote.NamedSet.class);			//$JL-NLS$ com.ralnoro.metadata.remote.NamedSet.class
		jomaImplToJomaInterfaceMappings.put(NamedSetImpl_Stub.class,		com.ralnoro.metadata.remote.NamedSet.class);			//$JL-NLS$ com.ralnoro.metadata.remote.NamedSet.class

		jomaImplToJomaInterfaceMappings.put(CalculatedMemberImpl.class,		com.ralnoro.metadata.remote.CalculatedMember.class);	//$JL-NLS$ com.ralnoro.metadata.remote.CalculatedMember.class
		jomaImplToJomaInterfaceMappings.put(CalculatedMemberImpl_Stub.class,com.ralnoro.metadata.remote.CalculatedMember.class);	//$JL-NLS$ com.ralnoro.metadata.remote.CalculatedMember.class

	} // static{}


	/*
	 * Standard log4j logger
	 */
	private static final Logger _logger = LogManager.getLogger(OMAResourceFactory.class);

	/**
	 * Pool key name
	 */
	private static final String POOL_KEY = OMAWrapperPool.class.getName();

	/**
	 * Holds wrapped object pools for each session.
	 */
	private static final SessionContextDependentCache _sessionCache =
		SessionContextDependentCache.getNewInstance();

	/**
	 * Returns the wrapped object, lifted from a generated java object.
	 * 
	 * @param omrObject the object to wrap.
	 * @param session the current session.
	 * @param metadataServer the metadata server
	 * 
	 * @return the wrapped object or <code>null</code> if the original <code>omrObject</code>
	 *         is <code>null</code>.
	 */
	public static OMAWrapper getReposObject( CMetadata omrObject,
											 SessionContextInterface session,  
											 MetadataServerInterface metadataServer)
		throws MetadataException
	{
		// The pool is fetched or created before wrapping, so every wrapper of a session comes from
		// that session's pool.
		final OMAWrapperPool pool = getPool(session);	
		return getReposObject(omrObject, pool, metadataServer);
	}


	/**
	 * Constructs a repository object for <code>omrObject</code> or retrieves the existing one from the pool.
	 *
	 * @param omrObject the object to wrap.
	 * @param pool the wrapped object pool.
	 * @param metadataServer 
	 * @return the wrapped object or <code>null</code> if the original <code>omrObject</code> is <code>null</code>.
	 * @throws MetadataException 
	 */
	private static OMAWrapper getReposObject( CMetadata omrObject, OMAWrapperPool pool, MetadataServerInterface metadataServer ) throws MetadataException
	{
		OMAWrapper reposObj;
		// A null input returns null without touching the pool.
		if (omrObject == null)
		{
			reposObj = null;
		} // if
		else
		{
			try {
				// The pool key is built with remote calls, so a RemoteException can arise here and
				// is rethrown as MetadataException below.
				OMAWrapper object = pool.getOMAObject(omrObject);

				if (object == null)
				{
					reposObj = newOMAWrapper(omrObject, pool.getSession(), metadataServer);
					// Unmapped classes give null and are not pooled, so each later request for
					// them repeats the lookup and returns null again.
					if (reposObj != null)
					{
						// Only after a successful construction is the wrapper stored, so later
						// calls for the same object return this instance.
						pool.addOMAObject(omrObject, reposObj);
					} // if
				} // if
				else
				{
					reposObj = object;

					// Reuse is logged only when verbose logging is on and the logger is at debug
					// level.
					if (IQSystemProperties.isVerboseLoggingEnabled())
					{
						if(_logger.isDebugEnabled())
						{
							_logger.debug("Returning existing repository object: " + reposObj); //$JL-NLS$
						} // if
					} // if
				} // else
			}
			catch (RemoteException e) 
			{
				throw new MetadataException(e);
			}
		} // else

		return reposObj;
	}

	/**
	 * Constructs repository objects for <code>omrObjects</code>. For objects that map, but 
	 * have no wrapper class or have already been wrapped, it is <b>not</b> guaranteed that the same 
	 * order of input will be preserved.
	 * <p>
	 * Any unmapped elements from <code>omrObjects</code> will be dropped. 
	 *
	 *
	 * @param omrObjects the java metadata access objects to wrap.
	 * @param session the session that is performing the call.
	 * @return the list of wrapped objects of the specified type. This is never <code>null</code>.
	 * @throws MetadataException 
	 */
	public static <T> List<T> getReposObjects( List<? extends CMetadata> omrObjects, @Nonnull Class<T> type,
								  SessionContextInterface session,  
							      MetadataServerInterface metadataServer ) throws MetadataException
	{
		List<T> list;

		if (omrObjects == null)
		{
			// The empty list returned for null input is immutable, so callers must not add to the
			// result.
			list = Collections.emptyList();
		} // if
		else
		{
			final OMAWrapperPool pool		= getPool(session);
			// The loop runs over the list returned here rather than over the caller's list
			// directly.
			final List<CMetadata> inputList = AssociationListUtil.getCopyIfASL(omrObjects);
			list						    = new ArrayList<T>(inputList.size());

			for (CMetadata omrObject : inputList)
			{
				OMAWrapper reposObj = getReposObject(omrObject, pool, metadataServer);

				// isInstance is false for null, so null inputs, unmapped classes and wrappers of
				// another type are all dropped.
				if (type.isInstance(reposObj))
				{
					T o = type.cast(reposObj);
					list.add(o);
				} // if
			} // for

			((ArrayList<T>) list).trimToSize();
		} // else

		return list;
	}

	/**
	 * Constructs repository objects for <code>omrObjects</code>. For objects that map, but 
	 * have no wrapper class or have already been wrapped, it is <b>not</b> guaranteed that the same 
	 * order of input will be preserved.
	 * <p>
	 * Any unmapped elements from <code>omrObjects</code> will be dropped. 
	 *
	 * @param omrObjects the java metadata objects to wrap.
	 * @param session the session that is performing the call.
	 * @param metadataServer the metadata server
	 * @return the list of wrapped objects. This is never <code>null</code>.
	 * @throws MetadataException 
	 */
	public static List<OMAWrapper> getReposObjects( List<? extends CMetadata> omrObjects,
												   SessionContextInterface session,  
		                                           MetadataServerInterface metadataServer ) throws MetadataException
    {
		List<OMAWrapper> outputList;

		if (omrObjects == null)
		{
			// The empty list returned for null input is immutable, so callers must not add to the
			// result.
			outputList = Collections.emptyList();
		} // if
		else
		{
			final OMAWrapperPool pool		= getPool(session);
			final List<CMetadata> inputList = AssociationListUtil.getCopyIfASL(omrObjects);
			outputList						= new ArrayList<OMAWrapper>(inputList.size());

			for (CMetadata omrObject : inputList)
			{
				OMAWrapper reposObj = getReposObject(omrObject, pool, metadataServer);
	
				// Null inputs and objects of unmapped classes are dropped, so the output may be
				// shorter than the input.
				if (reposObj != null)
				{
					outputList.add(reposObj);
				} // if
			} // for
		} // else

		return outputList;
	}

	/**
	 * This method returns the OMA object for a given OMR server context.  
	 * The object is a relational/workspace or an olap server depending on the flag
	 * @param serverContext
	 * @param session
	 * @param metadataServer
	 * @param wantRelationalServer set to true to have a relational/workspace server returned or 
	 * to false to have an olap server returned instead.
	 * @return the appropriate server or <code>null</code> if the requested server type cannot be found
	 * @throws MetadataException 
	 * @throws MdException 
	 * @throws RemoteException 
	 */
	public static OMASoftwareServer getOMAServerObject(ServerContext serverContext,
														SessionContextInterface session,  
														MetadataServerInterface metadataServer,
														boolean wantRelationalServer ) throws MetadataException, RemoteException, MdException
	{
		OMASoftwareServer omaServer = null;
		final OMAWrapperPool pool = getPool(session);

		// Only the LogicalServer entries among the context's using components are kept for the
		// scan.
		List<LogicalServer> logicalServers = AssociationListUtil.filteredSnapshot( serverContext.getUsingComponents(), LogicalServer.class );

		//Iterate through the list of logical servers to gather the details of the associated servers
		LogicalServer foundUnpooledWorkspaceServer	= null; //regular foreground workspace server
		LogicalServer foundPooledWorkspaceServer	= null; //workspace pooling server
		LogicalServer foundOLAPServer				= null; //olap server

		for( LogicalServer logicalServer : logicalServers )
		{
			String logicalServerClassID = logicalServer.getClassIdentifier();

			// Servers are classified by class identifier, compared without regard to case; those
			// matching none of the three values are ignored.
			if( IQModelImplUtilities.sameIgnoreCase( logicalServerClassID, "440196d4-90f0-11d0-9f41-00a024bb830c") )
			{
				// Meeting the same logical server again counts as the first one; a different
				// server of the same class clears the choice and logs a warning.
				if( foundUnpooledWorkspaceServer == null || foundUnpooledWorkspaceServer == logicalServer )
				{
					//store the first workspace server
					foundUnpooledWorkspaceServer = logicalServer;
				}
				else
				{
					//we have more than one workspace associated to metadata server context - this is an unhandled scenario
					foundUnpooledWorkspaceServer = null;
					if( _logger.isEnabled(org.apache.logging.log4j.Level.WARN) )
					{
						// The warning names the server context so the conflicting configuration
						// can be found.
						MessageFormatter warnMsg = IQMetadataResourceBundle.getMessageFormatter("OMAResourceFactory.MultipleWorkspaceServers.fmt.txt", serverContext.getName()); //$JL-I18N$
						_logger.warn(warnMsg.getMessage(null));
					}
				}
			}
			else if( IQModelImplUtilities.sameIgnoreCase( logicalServerClassID, "620963ee-32bf-4128-bf5f-4b0df8ff90eb") )
			{
				if( foundPooledWorkspaceServer == null || foundPooledWorkspaceServer == logicalServer )
				{
					//store the first workspace server
					foundPooledWorkspaceServer = logicalServer;
				}
				else
				{
					//we have more than one workspace associated to metadata server context - this is an unhandled scenario
					foundPooledWorkspaceServer = null;
					if( _logger.isEnabled(org.apache.logging.log4j.Level.WARN) )
					{
						MessageFormatter warnMsg = IQMetadataResourceBundle.getMessageFormatter("OMAResourceFactory.MultiplePooledWorkspaceServers.fmt.txt", serverContext.getName()); //$JL-I18N$
						_logger.warn(warnMsg.getMessage(null));
					}
				}
			}
			else if( IQModelImplUtilities.sameIgnoreCase( logicalServerClassID, "f3f46472-1e31-11d5-87c2-00c04f38f9f6") )
			{
				if( foundOLAPServer == null || foundOLAPServer == logicalServer )
				{
					//store the first OLAP server
					foundOLAPServer = logicalServer;
				}
				else
				{
					//we have more than one olap server associated to metadata server context - this is an unhandled scenario
					foundOLAPServer = null;
					if( _logger.isEnabled(org.apache.logging.log4j.Level.WARN) )
					{
						MessageFormatter warnMsg = IQMetadataResourceBundle.getMessageFormatter("OMAResourceFactory.MultipleOlapServers.fmt.txt", serverContext.getName()); //$JL-I18N$
						_logger.warn(warnMsg.getMessage(null));
					}
				}
			}
		}

		LogicalServer mainLogicalServerAvailable = null;
		
		if ( wantRelationalServer ) {
			// An unpooled workspace server is preferred; the pooled one becomes the key only when
			// no unpooled one was found, and both are still handed to the workspace server
			// wrapper.
			mainLogicalServerAvailable = ( (foundUnpooledWorkspaceServer != null) ? foundUnpooledWorkspaceServer : foundPooledWorkspaceServer );	
		} else {
			mainLogicalServerAvailable = foundOLAPServer;
		}
		if ( mainLogicalServerAvailable != null ) {
			// Only this method pools wrappers under a logical server's key, since logical server
			// classes are absent from the mapping tables, so whatever is found here is a server
			// wrapper. The key comes from the chosen logical server, so relational and OLAP
			// requests for one context are pooled apart.
			omaServer = (OMASoftwareServer)pool.getOMAObject(mainLogicalServerAvailable);
		}
		// When no server of the requested kind was found, null is returned and nothing is pooled.
		if ( omaServer == null ) { // might save us from having to check to see whether the search for the right type of server has been successful or not again
			if ( mainLogicalServerAvailable != null ) {
				if ( wantRelationalServer ) {
					// foundUnpooledWorkspaceServer may be null here when only a pooled workspace
					// server was found.
					omaServer = new OMASASWorkspaceServer( serverContext, foundUnpooledWorkspaceServer, foundPooledWorkspaceServer, session, metadataServer );
				} else {
					omaServer = new OMASASOlapServer( serverContext, foundOLAPServer, session, metadataServer );
				}
				if (omaServer != null) {
					pool.addOMAObject(mainLogicalServerAvailable, omaServer);
				}
			} // if foundServer != null
		} // if omaServer == null
		else {
			if (_logger.isDebugEnabled()) {
				_logger.debug("Returning existing repository object: " + omaServer); //$JL-NLS$
			}
		}
		
		return omaServer;
	}

	/**
	 * Lifts a java metadata access object
	 *
	 * @param omrObject the java object to lift.
	 * @param session the session that's running this method.
	 * @param metadataServer 
	 *
	 * @return a repository object or <code>null</code>
	 * @throws MetadataException if there are any kind of problems.
	 */
	private static OMAWrapper newOMAWrapper( CMetadata omrObject,
			                          SessionContextInterface session,  
			                          MetadataServerInterface metadataServer ) throws MetadataException
	{
		OMAWrapper reposObject = null;
		// Lookup uses the exact runtime class, not instanceof, so a subclass or another stub class
		// of a mapped type is not found and yields null.
		Class omrClass	= omrObject.getClass();	

		Class ourClass = (Class)jomaImplToOurClassMappings.get(omrClass);

		if (ourClass != null)
		{
			try
			{
				Class jomaInterfaceClass = (Class)jomaImplToJomaInterfaceMappings.get( omrClass );

				
				// A unique key flagged as primary (any nonzero getIsPrimary) is wrapped as
				// OMAPrimaryKey instead of OMAUniqueKey. OMAPrimaryKey therefore needs the same
				// UniqueKey-typed constructor, because the interface type still comes from the
				// mapping table.
				if ( omrObject instanceof com.ralnoro.metadata.remote.UniqueKey ) { // if it's a unique key then we should see if it is actually a Primary Key
					if ( ((com.ralnoro.metadata.remote.UniqueKey)omrObject).getIsPrimary() != 0 ) { // if it is a primary key (i.e. != 0 means not false) then use the OMAPrimaryKey wrapper
						ourClass = OMAPrimaryKey.class; // i.e. the class of the wrapper
					}
				}
				// Wrapper classes must declare a public constructor taking exactly (mapped
				// interface, SessionContextInterface, MetadataServerInterface). getConstructor
				// matches only public constructors with these exact parameter types, and a missing
				// one surfaces as a MetadataException through the catch below.
				Class[] parmTypes = new Class[] { jomaInterfaceClass, SessionContextInterface.class, MetadataServerInterface.class };
				Object[] parms = new Object[] { omrObject, session, metadataServer };
				Constructor constructor = ourClass.getConstructor(parmTypes);
				// Exceptions thrown by the wrapper constructor arrive wrapped by reflection and
				// are caught below.
				reposObject = (OMAWrapper)constructor.newInstance(parms);
				
				if (IQSystemProperties.isVerboseLoggingEnabled())
				{
					if(_logger.isDebugEnabled())
					{
						// Resource wrappers log their identity string; any other wrapper logs only
						// its class.
						if ( reposObject instanceof OMAResourceImpl ) {
							_logger.debug("Returning *new* repository object: " + ((OMAResourceImpl)reposObject).getIdentityString());
						} else {
								_logger.debug("Returning *new* wrapped object: " + reposObject.getClass()); //$JL-NLS$
						} // if
					} // if
				} // if

			} // try
			catch (Exception e)
			{
				// Every failure, including a missing constructor or a failing constructor body, is
				// logged at error level and rethrown as MetadataException.
				if ( _logger.isEnabled(org.apache.logging.log4j.Level.ERROR) )
				{
					String errorMsg = IQMetadataResourceBundle.getStringResource( "RepositoryObjectFactory.ExceptionCreatingReposObj.txt" );  //$JL-I18N$
					_logger.error( errorMsg, e );
				}
				
				throw new MetadataException( e );
			}
		} // if
		else
		{
			// An unmapped class is not an error; the caller receives null.
			if(_logger.isDebugEnabled())
				_logger.debug("No class mapped for OMR class: " + omrClass.toString()); //$JL-NLS$
		} // else

		return reposObject;
	}

	/**
	 * Returns (or creates) the repository object pool for this session.
	 *
	 * @param session the current session.
	 *
	 * @return OMR object to repo object pool
	 */
	private static OMAWrapperPool getPool(SessionContextInterface session) throws MetadataException
	{
		// The pool is stored per session under a single fixed key, so every call for a session
		// shares one pool.
		OMAWrapperPool pool = (OMAWrapperPool)_sessionCache.get(session, POOL_KEY);

		if (pool == null)
		{
			pool = new OMAWrapperPool(session);
			try {
				// The pool is registered both as cached value and as session end listener, so
				// sessionEnd clears it when the session ends.
				_sessionCache.put(session, POOL_KEY, pool, pool);
			}
			catch( SessionContextDependentCacheException e )
			{
				// Failure to cache the pool is reported as a MetadataException and the new pool is
				// discarded.
				throw new MetadataException(e);
			}
		} // if

		return pool;
	}

	/**
	 * Removes all wrapped objects within the object store from the object pool. This is usually
	 * called when an object store is closed by a session so that the memory is not being held if it is 
	 * not needed. It will reduce the amount of memory held in the pool for that session.
	 * @param session the current session
	 * @param store the object store that denotes the items that must be removed from the object pool
	 * @throws MetadataException
	 * @throws RemoteException 
	 */
	public static void freeOMAWrappers(SessionContextInterface session, MdObjectStore store) throws MetadataException, RemoteException
	{
		// This may create an empty pool just to free it, when the session had none yet.
		OMAWrapperPool pool = getPool(session);

		pool.freeOMAWrappers(store);
	}
	
	/**
	 * Maintains a map between java metadata access objects and our lifted counterparts.
	 */
	private static class OMAWrapperPool implements SessionContextDependentCache.SessionContextEndListener
	{
		/**
		 * The session to which the wrapped objects are confined.
		 */
		private final SessionContextInterface _session;

		// TODO: Extend from AutoPurgeHashMap.
		/**
		 * A mapping between JOMR objects and our repository objects.
		 */
		private Map _jomaObjectKeyToOMAWrapper = Collections.synchronizedMap(new HashMap());


		/**
		 * Initializes a new instance with the specified session.
		 *
		 * @param session the session to which the wrapped objects are confined.
		 */
		public OMAWrapperPool( SessionContextInterface session )
		{
			_session = session;
		}


		/**
		 * Returns the repository object that originated from <code>jomaObject</code>.
		 *
		 * @param jomaObject the jomr object for which the repository wrapper is desired.
		 *
		 * @return the repository wrapper for <code>jomaObject</code> or <code>null</code>
		 * if none has been mapped in this pool.
		 * @throws MetadataException 
		 * @throws RemoteException 
		 */
		public OMAWrapper getOMAObject(CMetadata jomaObject) throws MetadataException, RemoteException
		{
			// Returns null when nothing has been pooled under this object's key.
			return (OMAWrapper)_jomaObjectKeyToOMAWrapper.get(getMappingKey(jomaObject));
		}

		/**
		 * Adds a new mapping between <code>jomaObject</code> and <code>omaObject</code>.
		 *
		 * @param jomaObject the JOMR object to be mapped to <code>omaObject</code>.
		 * @param omaObject wrapper object for <code>jomaObject</code>
		 * @throws MetadataException 
		 * @throws RemoteException 
		 */
		public void addOMAObject(CMetadata jomaObject, OMAWrapper omaObject) throws MetadataException, RemoteException
		{
			// A second wrapper stored for the same key replaces the first.
			_jomaObjectKeyToOMAWrapper.put(getMappingKey(jomaObject), omaObject);
		}


		/**
		 * Returns the mapping key for <code>jomaObject</code>.
		 *
		 * @param jomaObject the object for which the key is desired.
		 *
		 * @return string key comprised of the object store id + object id.
		 * @throws RemoteException 
		 */
		private static String getMappingKey(CMetadata jomaObject) throws MetadataException, RemoteException
		{				
			String fqid			 = jomaObject.getFQID();
			MdObjectStore	store= (MdObjectStore) jomaObject.getObjectStore();

			// Without an object store no key can be built, so such objects can never be pooled and
			// the caller gets a MetadataException naming the type and FQID.
			if ( store == null )
			{
				MessageFormatter error = IQMetadataResourceBundle.getMessageFormatter("OMAResourceFactory.ObjectHasNoObjectStore.fmt.txt",  //$JL-I18N$
																					  jomaObject.getCMetadataType(), jomaObject.getFQID());
				throw new MetadataException(error);
			}

			// Keys have the form store identifier + "." + FQID; store "S1" and FQID "OBJ9" give
			// "S1.OBJ9". The same object read through two stores gets two wrappers, while repeated
			// reads through one store share one wrapper.
			return  getKeyPrefix(store) + fqid;
		}


		/**
		 * Returns the repository object to JOMR object key prefix for the specified object store.
		 *
		 * @param store the object store for which the key prefix is desired.
		 *
		 * @return key prefix based on object store id.
		 * @throws RemoteException 
		 */
		private static String getKeyPrefix( MdObjectStore store) throws RemoteException
		{
			// The dot after the store identifier keeps prefix matching exact: store "S1" gives
			// prefix "S1.", which does not match keys of store "S10" such as "S10.OBJ9".
			return store.getIdentifier() + "."; //$JL-I18N$
		}

		/**
		 * Frees OMAWrapper objects that are in the store. This is called when an object store is closed
		 * by a particular session so that the memory is not retained if it can be freed.
		 * This reduces the amount of memory held in the pool for that session.
		 * 
		 * @param store
		 * @throws RemoteException 
		 */
		private void freeOMAWrappers(MdObjectStore store) throws RemoteException
		{
			// we get the store prefix i.e. used at the front of the entry. Then when we find one that has the prefix we take it out of the map.
			String keyPrefix = getKeyPrefix(store);

			// we make a list of the keys because we can't remove items from the map while we're iterating over it
			List allKeys;
			// Copying the keys iterates the synchronized map, which must happen while holding the
			// map's own lock; each later remove is synchronized by the map itself.
			synchronized( _jomaObjectKeyToOMAWrapper )
			{
				allKeys = new ArrayList(_jomaObjectKeyToOMAWrapper.keySet());
			}
			// we have to take into account that this map is synchronized
			for (Iterator it = allKeys.iterator(); it.hasNext();) {
				String key = (String) it.next();
				// Only entries of the given store are dropped; wrappers from other stores in this
				// session stay pooled.
				if (key.startsWith(keyPrefix)) {
					_jomaObjectKeyToOMAWrapper.remove(key); // remove our entry 
				}
			}
		}

		/**
		 * Clears this object's mapping table.
		 */
		@Override
		public void sessionEnd( SessionContextInterface session )
		{
			// The pool is emptied, taken out of the session cache and unregistered as listener, so
			// a later getPool call for the session builds a fresh pool.
			_jomaObjectKeyToOMAWrapper.clear();
			_sessionCache.removeCachedValue(session, POOL_KEY);
			_sessionCache.removeSessionContextEndListener(session, this);

			if (_logger.isDebugEnabled())
			{
				// The entity key is read for the debug message only; a RemoteException is ignored
				// so cleanup is never interrupted and the message shows null.
				String sessionKey = null;
				try
				{
					sessionKey = session.getEntityKey();
				}
				catch( RemoteException e ) { /* ignore */ }

				_logger.debug("OMAWrapperPool cleared for logged off session key: \"" + sessionKey + "\"");
			}
		}


		/**
		 * Returns session associated with this wrapper pool.
		 *
		 * @return the session whose pool this is.
		 */
		public SessionContextInterface getSession()
		{
			return _session;
		}
	}

	
	/**
	 * Builds the MLS lookup for the specified column.
	 */
	public static MLSLookup buildMLSLookup(Map<String, MLSLookup> lookupsByColumnName, Map<String, MLSLookup> lookupsCache,DataLocalizationModel model, String columnAlias, Column column)
		throws MetadataException
	{
		// The column must be an OMAColumn, otherwise the cast throws ClassCastException.
		OMAColumn omaColumn = (OMAColumn)column;
		String foreignKeyColumnName = omaColumn.getSasName();
		// The underlying object of the column must implement ColumnInterface.
		ColumnInterface miColumn = (ColumnInterface)omaColumn.getJFSObject();
		MLSLookup mlsLookup = OMAMLSLookupDetailsTable.buildMLSLookup(model, miColumn, foreignKeyColumnName,lookupsCache );
		return mlsLookup;
	}

	

} // OMAResourceFactory
