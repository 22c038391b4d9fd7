package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.OMAResource;
import com.ralnoro.iquery.metadata.physical.OMAResourceFactory;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.physical.jfs.JFSResourceImpl;
import com.ralnoro.iquery.metadata.physical.oma.OMAColumn;
import com.ralnoro.iquery.metadata.physical.oma.OMACube;
import com.ralnoro.iquery.metadata.physical.oma.OMADimension;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.metadata.physical.oma.OMALevel;
import com.ralnoro.iquery.metadata.physical.oma.OMAMeasure;
import com.ralnoro.iquery.metadata.physical.oma.OMAOlapSchema;
import com.ralnoro.iquery.metadata.physical.oma.OMARelationalSchema;
import com.ralnoro.iquery.metadata.physical.oma.OMAResourceImpl;
import com.ralnoro.iquery.metadata.physical.oma.OMASASLibrary;
import com.ralnoro.iquery.metadata.physical.oma.OMASASWorkspaceServer;
import com.ralnoro.iquery.metadata.physical.oma.OMASoftwareServer;
import com.ralnoro.iquery.metadata.physical.oma.OMATable;
import com.ralnoro.iquery.util.AssociationListUtil;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.DatabaseSchema;
import com.ralnoro.metadata.remote.DeployedComponent;
import com.ralnoro.metadata.remote.DeployedDataPackage;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.OLAPSchema;
import com.ralnoro.metadata.remote.PhysicalTable;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.metadata.remote.SASLibrary;
import com.ralnoro.metadata.remote.ServerContext;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

/**
 * This class attempts to resolve JFS and repository resources that meet the following criteria:
 * 1. they were imported
 * 2. they were backed by a valid repository, either local or remote
 * 3. they are still unresolved after the repository package has been loaded
 * <p/>
 * This resolver looks through a <code>ReadingContext</code> for <code>Unresolved</code>
 * representations of metadata objects. Unresolved objects contain a persistence
 * identifier which should be sufficient to allow the resolver to locate the
 * object in the backing store.
 * <p/>
 * This resolver can handle resolving JFS resources and OMA resources.
 * <p/>
 */
public abstract class AbstractExternalResourceResolver {

    /**
     * This cache is keyed by repository object. A PhysicalTable maps to its resolved non-duplicate
     * OMAColumns, and a repository RelationalSchema maps to its PhysicalTables. It lives as long
     * as this resolver, so later binds on the same instance reuse these lists.
     */
    private Map resourceMap = new HashMap();

    /**
     * This is read once, when the class loads. While it is set, resourceMap is never filled and
     * each bind re-reads the repository lists.
     */
    private static boolean debugEnabled = (System.getProperty("jomaDebug") != null);

    /**
     * When false, runQueriesToGetOmrObjects skips the main repository search, and bindOMAResources
     * skips the resolved-resource debug report.
     */
    private boolean _doResolve = true;

    private ReadingContext _readingContext;

    private static final Logger _logger = LogManager.getLogger(
            AbstractExternalResourceResolver.class);

    /**
     * The context supplies the session, the metadata server and the maps of unresolved imports
     * keyed by prid. It also receives each resolved definition.
     */
    protected AbstractExternalResourceResolver(ReadingContext readingContext) {
        _readingContext = readingContext;
    }

    /**
     * Attempt to locate and load Metadata from the JFS specific storage
     *
     * @throws MetadataException if a problem occurs while locating data
     */
    protected void bindJFSResources()
            throws MetadataException {
        //
        //  Get the existing session
        //
        SessionContextInterface session = _readingContext.getSession();

        //
        //  Get all of the unresolved JFS resources
        //
        Map<String, JFSResourceImpl> unresolvedJFSResourceMap = _readingContext.getImportDefinitionsOfType( JFSResourceImpl.class );

        //
        //  Loop through the list of unresolved JFS resources (pridToResource)
        //  and attempt to resolve them.  After we resolve them, store the the
        //  resolved resource back on the context
        //
        for ( Map.Entry<String, JFSResourceImpl> entry : unresolvedJFSResourceMap.entrySet() ) {
            //
            // Get the prid for the resource
            //
            String persistenceID = entry.getKey();

            //
            // Get and resolve an unresolved JFS resouce
            //
            JFSResourceImpl unresolvedJFSResource = entry.getValue();
            JFSResourceImpl boundJFSResource = unresolvedJFSResource.resolveWithRepository( session, _readingContext.getMetadataServer() );

            //
            // If we couldn't obtain the bound resource, continue
            //
            if ( boundJFSResource == null ) {
                // The imported definition stays in the context unchanged, and the remaining
                // entries are still tried.
                continue;
            }

            //
            // Add the bound resource to the context
            //
            _readingContext.addResolvedDefinition( persistenceID, boundJFSResource );
        }
    }

    /**
     * Binds the business model objects that the ReadingContext holds as unresolved
     * imports to their resolved counterparts, where possible.
     *
     * @throws MetadataException if errors return
     */
    protected void bindToExternalBusinessModelObjects()
            throws MetadataException {
        //
        //  Get all of the unresolved business model objects
        //
        Map<String, AbstractBusinessModelObject> unresolvedBMOResourceMap = _readingContext.getImportDefinitionsOfType( AbstractBusinessModelObject.class );

        //
        //  Loop through the unresolved business model objects (pridToResource)
        //  and attempt to resolve them
        //
        for ( Map.Entry<String, AbstractBusinessModelObject> entry : unresolvedBMOResourceMap.entrySet() ) {
            //
            // Get the prid for the resource
            //
            String persistenceID = entry.getKey();

            //
            // Get and resolve an unresolved business model object
            //
            AbstractBusinessModelObject unresolvedBMOResource = entry.getValue();
            AbstractBusinessModelObject resolvedBMOResource = unresolvedBMOResource.resolve( _readingContext );

            //
            // If we couldn't obtain the bound resource, continue
            //
            if ( resolvedBMOResource == null ) {
                // An unresolvable object keeps its imported definition, and the loop goes on with
                // the next prid.
                continue;
            }

            //
            // Add the bound resource to the context
            //
            _readingContext.addResolvedDefinition( persistenceID, resolvedBMOResource );
        }
    }

    /**
     * Returns the direct children that carry a prid attribute and whose tag name starts with
     * prefix, compared case-sensitively. Children without a prid are skipped even when the tag
     * matches. The list keeps child order and is empty, not null, when nothing matches.
     */
    protected List<Element> getPhysicalSubelementsStartingWith( Element element, String prefix ) {
        List<Element> kidElements = IQModelImplUtilities.getKidElements( element );
        ArrayList<Element> outElements = new ArrayList<Element>( kidElements.size() );

        for ( Element kidElement : kidElements ) {
            String id = IQModelImplUtilities.getAttr( kidElement, "prid" );

            if ( id != null ) {
                String tagName = kidElement.getTagName();
                if ( tagName.startsWith( prefix ) ) {
                    outElements.add( kidElement );
                }
            }
        }

        // The list was sized for every child, so trimming drops the capacity freed by filtering.
        outElements.trimToSize();
        return outElements;
    }

    /**
     * This method encapsulates the details of resolving OMA resources.
     *
     * @throws MetadataException  if errors return
     * @throws RemoteException    if errors return
     * @throws ServiceException   if errors return
     * @throws MdException        if errors return
     */
    protected void bindOMAResources()
            throws MetadataException, RemoteException, ServiceException, MdException {
        //
        //  Get the existing session
        //
        SessionContextInterface session = _readingContext.getSession();

        //
        //  Get all of the unresolved OMA resources
        //
        Map unresolvedOMAResourcesMap = _readingContext.getImportDefinitionsOfType( OMAResource.class );

        //
        //  First, run queries to snag the OMA objects.
        //
        List omrResourcesFound = runQueriesToGetOmrObjects( session, unresolvedOMAResourcesMap );

        //
        //  Doing all of the physical binding in a single method has an advantage
        // because it lets us reuse objects we've already obtained, instead of doing
        // a search over.
        //
        Map<String, OMAResourceImpl> boundResources = bindOMAResources( unresolvedOMAResourcesMap, omrResourcesFound, session );
        for ( Map.Entry<String, OMAResourceImpl> entry : boundResources.entrySet() ) {
            String persistenceID = entry.getKey();
            OMAResourceImpl omaResource = entry.getValue();

            // Only resources that actually resolved are handed back to the context. The rest keep
            // their imported, unresolved definition.
            if ( !omaResource.isUnresolved() ) {
                _readingContext.addResolvedDefinition( persistenceID, omaResource );
            }
        }
    }

    // Note: order is important here
    private static final Class<?>[] TYPE_RESOLUTION_ORDER = {
            Column.class, Table.class, RelationalSchema.class,
            Measure.class, Level.class, Hierarchy.class, Dimension.class, Cube.class, OlapSchema.class,
            // Server MUST come last
            SoftwareServer.class
    };

    private static final String RELATIONAL_SCHEMA_TEMPLATE =
            "<XMLSelect search=\"RelationalSchema[{0}]\"/> " +
                    "<Templates>" +
                    "   <RelationalSchema><Tables search=\"{1}\"/><DeployedComponents/></RelationalSchema>" +
                    "   <PhysicalTable><Columns/></PhysicalTable>" +
                    "   <ServerContext><UsingComponents/></ServerContext>" +
                    "   <LogicalServer><ServiceTypes/></LogicalServer>" +
                    "</Templates>";

    private static final String OLAP_SCHEMA_TEMPLATE =
            "<XMLSelect search=\"OLAPSchema[{0}]\"/>" +
                    "<Templates>" +
                    "   <OLAPSchema><Cubes search=\"{1}\"/><DeployedComponents/></OLAPSchema>" +
                    "   <Cube><Dimensions/><Measures/><Notes/></Cube>" +
                    "   <Dimension><Cubes/><Hierarchies/><Levels/></Dimension>" +
                    "   <ServerContext><UsingComponents/></ServerContext>" +
                    "   <LogicalServer><ServiceTypes/></LogicalServer>" +
                    "   <Measure><OwningDimension/></Measure>" +
                    "   <Hierarchy><Levels/></Hierarchy>" +
                    "</Templates>";

    private static final String SERVER_TEMPLATE =
            "<XMLSelect search=\"ServerContext[{0}]\"/>" +
                    "<Templates>" +
                    "   <ServerContext><UsingComponents/></ServerContext>" +
                    "   <LogicalServer><ServiceTypes/></LogicalServer>" +
                    "</Templates>";

    /**
     * This overloaded method allows us to resolve a set of OMA resources without
     * reloading the whole server package.
     * <p/>
     * Resources that cannot be bound are mapped to themselves and stay unresolved.
     *
     * @param pridToUnresolvedResource map of pridToResource objects
     * @param omrResourcesAvailable    the list of resources
     * @param session                  the session
     * @return map of prid-object pair
     * @throws RemoteException    if errors return
     * @throws MetadataException  if errors return
     * @throws MdException        if errors return
     */
    protected Map bindOMAResources( Map<String, OMAResourceImpl> pridToUnresolvedResource,
            List<Root> omrResourcesAvailable, SessionContextInterface session )
            throws RemoteException, MetadataException, MdException {
        //
        //  Map used to make sure we create only one proxy object
        //  per repository object...
        //
        Map<OMAResourceImpl, OMAResourceImpl> unresolvedToBoundResources = new HashMap<OMAResourceImpl, OMAResourceImpl>();

        //
        //  We now loop over all of the objects we need to resolve.
        // One at a time and make sure they're resolved.  Note that
        // earlier objects may result in shared objects change state
        // to resolved.
        //
        for ( int i = 0; i < TYPE_RESOLUTION_ORDER.length; i++ ) {
            // Each pass handles one type, in TYPE_RESOLUTION_ORDER order. Binding a member also
            // binds its containers: column to table to relational schema, measure or dimension to
            // cube to OLAP schema, and level or hierarchy to dimension. So when a container type's
            // pass comes round, most containers are already in the map and are skipped.
            Class typeThisTrip = TYPE_RESOLUTION_ORDER[i];

            Iterator<OMAResourceImpl> it = pridToUnresolvedResource.values().iterator();
            while ( it.hasNext() ) {
                OMAResourceImpl resource = it.next();
                // The containsKey test skips any resource already bound as some other member's
                // container. The map then holds exactly one bound result per unresolved resource,
                // and a container bound that way is never reported by the logging below.
                if ( typeThisTrip.isInstance( resource )
                        && !unresolvedToBoundResources.containsKey( resource ) ) {
                    OMAResourceImpl boundResource = null;

                    //
                    //  Look to find a matching repository object for the type
                    //  of resource we're dealing with...
                    //
                    if ( resource instanceof OMAColumn ) {
                        boundResource = bindColumn( (OMAColumn) resource,
                                unresolvedToBoundResources, omrResourcesAvailable, session );
                    } else if ( resource instanceof OMATable ) {
                        boundResource = bindTable( (OMATable) resource,
                                unresolvedToBoundResources, omrResourcesAvailable, session );
                    } else if ( resource instanceof OMARelationalSchema ) {
                        boundResource = bindRelationalSchema( (OMARelationalSchema) resource,
                                unresolvedToBoundResources, omrResourcesAvailable, session );
                    } else if ( resource instanceof OMAMeasure ) {
                        boundResource = bindMeasure( (OMAMeasure) resource,
                                unresolvedToBoundResources, omrResourcesAvailable, session );
                    } else if ( resource instanceof OMALevel ) {
                        boundResource = bindLevel( (OMALevel) resource,
                                unresolvedToBoundResources, omrResourcesAvailable, session );
                    } else if ( resource instanceof OMAHierarchy ) {
                        boundResource = bindHierarchy( (OMAHierarchy) resource,
                                unresolvedToBoundResources, omrResourcesAvailable, session );
                    } else if ( resource instanceof OMADimension ) {
                        boundResource = bindDimension( (OMADimension) resource,
                                unresolvedToBoundResources, omrResourcesAvailable, session );
                    } else if ( resource instanceof OMACube ) {
                        boundResource = bindCube( (OMACube) resource,
                                unresolvedToBoundResources, omrResourcesAvailable, session );
                    } else if ( resource instanceof OMAOlapSchema ) {
                        boundResource = bindOlapSchema( (OMAOlapSchema) resource,
                                unresolvedToBoundResources, omrResourcesAvailable, session );
                    } else if ( resource instanceof OMASoftwareServer ) {
                        boundResource = bindServer( (OMASoftwareServer) resource,
                                unresolvedToBoundResources, omrResourcesAvailable, session );
                    } else {
                        // A resource that matches one of the ordered types but none of the OMA
                        // classes ends the whole bind with a MetadataException. Nothing bound so
                        // far is returned.
                        throw new MetadataException(
                                IQModelImplUtilities.getMessageFormatter( "BusinessModelResourceList.UnableToBind.UnknownObjectType.fmt.txt",
                                        resource.getIdentityString(), resource.getClass().getName() ) );
                    }

                    //
                    //  If the new object is unresolved, it will need to be logged, etc.
                    //
                    if ( boundResource.isUnresolved() ) {
                        // Duplicate name matches are reported only at debug level. Otherwise an
                        // unbound resource passes here silently.
                        if ( boundResource.duplicatesFoundDuringResolution()
                                && _logger.isDebugEnabled() ) {
                            Object msgArgs[] = {
                                    boundResource.getIdentityString()
                            };
                            String msg = IQModelImplUtilities.getMessage( "BusinessModelResourceList.UnableToBind.DuplicatesFound.fmt.txt", msgArgs );
                            _logger.debug( msg );
                        }
                    } else if ( _doResolve ) {
                        // A resolved resource is reported at debug level unless its container
                        // exists and is itself still unresolved. With _doResolve off the report is
                        // skipped.
                        OMAResourceImpl container = boundResource.getResourceContainer();
                        if ( container != null && container.isUnresolved() ) {
                            // Great
                        } else if ( _logger.isDebugEnabled() ) {
                            Object msgArgs[] = {
                                    boundResource.getIdentityString()
                            };
                            String msg = IQModelImplUtilities.getMessage( "BusinessModelResourceList.FailedToFindRepositoryObject.fmt.txt", msgArgs );
                            _logger.debug( msg );
                        }
                    }
                }
            }
        }

        //
        //  Map each prid to the bound resource of its unbound resource
        //
        Map<String, OMAResourceImpl> boundResources = new HashMap<String, OMAResourceImpl>();
        // Every prid gets an entry. Two prids naming the same unresolved object share one bound
        // object, because the lookup goes through the unresolved instance rather than the prid.
        for ( Map.Entry<String, OMAResourceImpl> entry : pridToUnresolvedResource.entrySet() ) {
            String prid = entry.getKey();
            OMAResourceImpl unresolvedResource = pridToUnresolvedResource.get( prid );
            OMAResourceImpl boundResource = unresolvedToBoundResources.get( unresolvedResource );
            boundResources.put( prid, boundResource );
        }

        return boundResources;
    }

    /**
     * Generate a bound column.  This attempts to find a repository logical column
     * for the imported OMAcolumn.
     *
     * @param unresolvedColumn               the unresolvedResource
     * @param unresolvedToBoundResources     the map of bound resources
     * @param omrResourcesAvailable          the list of resources
     * @param session                        the session
     * @return OMAColumn the bouund column
     * @throws RemoteException    if errors return
     * @throws MetadataException  if errors return
     * @throws MdException        if errors return
     */
    protected OMAColumn bindColumn( OMAColumn unresolvedColumn,
            Map<OMAResourceImpl, OMAResourceImpl> unresolvedToBoundResources,
            List<Root> omrResourcesAvailable, SessionContextInterface session )
            throws RemoteException, MetadataException, MdException {
        //  Have we already bound this column?  If so, use it
        OMAColumn outColumn = (OMAColumn) unresolvedToBoundResources.get( unresolvedColumn );
        if ( outColumn == null ) {
            //  Okay - have to bind the column and update map
            OMATable owningTable = (OMATable) unresolvedColumn.getOwningTable();
            OMATable boundTable = bindTable( owningTable, unresolvedToBoundResources, omrResourcesAvailable, session );
            // An unresolved table must already list this column. Anything else aborts through
            // unexpectedConditionFound, which always throws, so the assignment below runs only for
            // a consistent pair.
            if ( boundTable.isUnresolved() ) {
                if ( !boundTable.getColumns().contains( unresolvedColumn ) ) {
                    unexpectedConditionFound();
                }
                // If the table is unresolved, so is the column. Use the unresolved column...
                outColumn = unresolvedColumn;
            } else {
                // see if we can map the unresolvedColumn to the boundTable and if so, to some existing OMAColumn
                PhysicalTable omrTable = (PhysicalTable) boundTable.getOMAObject();
                // Column lists are cached per repository table, so binding many columns of one
                // table reads its columns once.
                List columns = (List) resourceMap.get( omrTable );
                if ( columns == null ) {
                    columns = boundTable.getColumns( false ); // grab the non-duplicate resolved ones
                    if ( !debugEnabled ) {
                        resourceMap.put( omrTable, columns );
                    }
                }

                // The unresolved column should be contained in the owning table's list of unresolved columns if the lists are in "sync".
                // We should then make the unique match.
                Iterator it = columns.iterator();
                // Matching uses SAS name and SAS type, both ignoring case, and stops at the first
                // hit. For example, imported AMOUNT/N matches repository amount/n. Unlike the
                // other binders, no duplicate check is made.
                while ( it.hasNext() && outColumn == null ) {
                    OMAColumn col = (OMAColumn) it.next();
                    if ( IQModelImplUtilities.sameIgnoreCase( col.getSasName(), unresolvedColumn.getSasName() )
                            && IQModelImplUtilities.sameIgnoreCase( col.getSasType(), unresolvedColumn.getSasType() ) ) {
                        outColumn = col;
                    }
                }

                // If we didn't find one, keep the unresolved one but reset the owning table
                if ( outColumn == null ) {
                    outColumn = unresolvedColumn;
                    // The imported column stays unresolved but now hangs off the bound table
                    // instead of its imported owner.
                    outColumn.setOwningTable( boundTable );
                }
            }

            //
            //  Don't forget to register the fact that we've used this object
            // for this import.
            //
            unresolvedToBoundResources.put( unresolvedColumn, outColumn );
        }

        return outColumn;
    }

    /**
     * Generate a bound table.  This attempts to find a repository logical table
     * for the imported OMATable.
     *
     * @param unresolvedTable                the unresolvedObject
     * @param unresolvedToBoundResources     the map of bound resources
     * @param omrResourcesAvailable          the list of resources
     * @param session                        the session
     * @return OMATable the bound object
     * @throws RemoteException    if errors return
     * @throws MetadataException  if errors return
     * @throws MdException        if errors return
     */
    protected OMATable bindTable( OMATable unresolvedTable,
            Map<OMAResourceImpl, OMAResourceImpl> unresolvedToBoundResources,
            List<Root> omrResourcesAvailable, SessionContextInterface session )
            throws RemoteException, MetadataException, MdException {
        //  Have we already bound this table?  If so, use it
        OMATable outTable = (OMATable) unresolvedToBoundResources.get( unresolvedTable );
        if ( outTable == null ) {
            //  Okay - have to bind the table and update map
            OMARelationalSchema owningSchema = (OMARelationalSchema) unresolvedTable.getRelationalSchema();
            OMARelationalSchema boundSchema = bindRelationalSchema( owningSchema, unresolvedToBoundResources, omrResourcesAvailable, session );
            if ( boundSchema.isUnresolved() ) {
                // The same consistency rule applies as for columns: the unresolved schema must
                // contain this table, or the bind aborts.
                if ( !boundSchema.getContainedTables().contains( unresolvedTable ) ) {
                    unexpectedConditionFound();
                }
                // If schema is unresolved, so is the table. Use unresolved table...
                outTable = unresolvedTable;
            } else {
                // The repository RelationalSchema, Cube, Measure, Level, Hierarchy and Dimension
                // types share simple names with the imported physical interfaces, so they are
                // written fully qualified.
                com.ralnoro.metadata.remote.RelationalSchema omrRelationalSchema = (com.ralnoro.metadata.remote.RelationalSchema) boundSchema.getOMAObject();
                PhysicalTable foundTable = null;
                boolean duplicate = false;

                List<PhysicalTable> tables = (List<PhysicalTable>) resourceMap.get( omrRelationalSchema );
                if ( tables == null ) {
                    // The table list is cached per repository schema and holds only PhysicalTable
                    // entries.
                    tables = AssociationListUtil.filteredSnapshot( omrRelationalSchema.getTables(), PhysicalTable.class );
                    if ( !debugEnabled ) {
                        resourceMap.put( omrRelationalSchema, tables );
                    }
                }

                for ( PhysicalTable pt : tables ) {
                    // The loop runs over all tables, comparing names with the label ignoring case.
                    // Repository tables Sales and SALES against the label sales count as a
                    // duplicate, so the table stays unresolved and is flagged.
                    if ( IQModelImplUtilities.sameIgnoreCase( pt.getName(), unresolvedTable.getLabel() ) ) {
                        if ( foundTable != null ) {
                            duplicate = true;
                            unresolvedTable.setDuplicatesFoundDuringResolution( true );
                        }
                        foundTable = pt;
                    }
                }
                // Zero matches and several matches both keep the imported table, reparented to the
                // bound schema. Only a unique match becomes a repository object.
                if ( duplicate || foundTable == null ) {
                    outTable = unresolvedTable;
                    outTable.setOwningRelationalSchema( boundSchema );
                } else {
                    outTable = (OMATable) OMAResourceFactory.getReposObject( foundTable, session, _readingContext.getMetadataServer() );
                }
            }
            //
            //  Don't forget to register the fact that we've used this object
            // for this import.
            //
            unresolvedToBoundResources.put( unresolvedTable, outTable );
        }

        return outTable;
    }

    /**
     * Generate a bound relational schema.  This attempts to find a repository
     * relational schema for the imported OMARelationalSchema.
     *
     * @param unresolvedRelationalSchema     the unresolvedObject
     * @param unresolvedToBoundResources     the map of bound resources
     * @param omrResourcesAvailable          the list of resources
     * @param session                        the session
     * @return OMARelationalSchema the bound schema
     * @throws RemoteException    if errors return
     * @throws MetadataException  if errors return
     * @throws MdException        if errors return
     */
    protected OMARelationalSchema bindRelationalSchema( OMARelationalSchema unresolvedRelationalSchema, Map<OMAResourceImpl, OMAResourceImpl> unresolvedToBoundResources, List<Root> omrResourcesAvailable, SessionContextInterface session ) throws RemoteException, MetadataException, MdException {
        //  Have we already bound this schema?  If so, use it
        OMARelationalSchema outRelationalSchema = (OMARelationalSchema) unresolvedToBoundResources.get( unresolvedRelationalSchema );
        if ( outRelationalSchema == null ) {
            //  Okay - have to bind the relationalSchema and update map
            com.ralnoro.metadata.remote.RelationalSchema foundRelationalSchema = null;
            boolean duplicate = false;

            for ( Root omrObject : omrResourcesAvailable ) {
                // MUST be a relational schema of SAME class of unresolved obj AND have same name
                if ( ( omrObject instanceof SASLibrary && unresolvedRelationalSchema instanceof com.ralnoro.iquery.metadata.physical.SASLibrary ) || ( omrObject instanceof DatabaseSchema && unresolvedRelationalSchema instanceof com.ralnoro.iquery.metadata.physical.DatabaseSchema ) ) {
                    if ( IQModelImplUtilities.sameIgnoreCase( omrObject.getName(), unresolvedRelationalSchema.getLabel() ) ) {
                        if ( foundRelationalSchema != null ) {
                            duplicate = true;
                            unresolvedRelationalSchema.setDuplicatesFoundDuringResolution( true );
                        }
                        foundRelationalSchema = (com.ralnoro.metadata.remote.RelationalSchema) omrObject;
                    }
                }

                // The search stops at the second match; once a duplicate is known, later
                // candidates cannot change the outcome.
                if ( duplicate ) {
                    break;
                }
            }

            // The schema is the top of the relational chain, so an unbound schema is not
            // reparented.
            if ( duplicate || foundRelationalSchema == null ) {
                outRelationalSchema = unresolvedRelationalSchema;
            } else {
                outRelationalSchema = (OMARelationalSchema) OMAResourceFactory.getReposObject( foundRelationalSchema, session, _readingContext.getMetadataServer() );
            }

            //
            //  Don't forget to register the fact that we've used this object
            // for this import.
            //
            unresolvedToBoundResources.put( unresolvedRelationalSchema, outRelationalSchema );
        }

        return outRelationalSchema;
    }

    /**
     * Generate a bound measure.  This attempts to find a repository logical measure
     * for the imported OMAMeasure.
     *
     * @param unresolvedMeasure              the unresolvedObject
     * @param unresolvedToBoundResources     the map of bound resources
     * @param omrResourcesAvailable          the list of resources
     * @param session                        the session
     * @return OMAMeasure the bound object
     * @throws RemoteException    if errors return
     * @throws MetadataException  if errors return
     * @throws MdException        if errors return
     */
    protected OMAMeasure bindMeasure( OMAMeasure unresolvedMeasure, Map<OMAResourceImpl, OMAResourceImpl> unresolvedToBoundResources, List<Root> omrResourcesAvailable, SessionContextInterface session ) throws RemoteException, MetadataException, MdException {
        //  Have we already bound this measure?  If so, use it
        OMAMeasure outMeasure = (OMAMeasure) unresolvedToBoundResources.get( unresolvedMeasure );
        if ( outMeasure == null ) {
            //  Okay - have to bind the measure and update map
            OMACube owningCube = (OMACube) unresolvedMeasure.getOwningCube();
            // A measure is bound through its cube, which binds the OLAP schema first if needed.
            OMACube boundCube = bindCube( owningCube, unresolvedToBoundResources, omrResourcesAvailable, session );
            if ( boundCube.isUnresolved() ) {
                // The unresolved cube must contain this measure, or the bind aborts with a
                // MetadataException.
                if ( !boundCube.getMeasures().contains( unresolvedMeasure ) ) {
                    unexpectedConditionFound();
                }
                // If the cube is unresolved, so is the measure. Use the unresolved measure...
                outMeasure = unresolvedMeasure;
            } else {
                com.ralnoro.metadata.remote.Cube omrCube = (com.ralnoro.metadata.remote.Cube) boundCube.getOMAObject();
                com.ralnoro.metadata.remote.Measure foundMeasure = null;
                boolean duplicate = false;

                //  Convert the measures into a new list to avoid concurrent modification exceptions
                List measures = new ArrayList( omrCube.getMeasures() );
                Iterator it = measures.iterator();
                while ( it.hasNext() ) {
                    com.ralnoro.metadata.remote.Measure measure = (com.ralnoro.metadata.remote.Measure) it.next();
                    if ( IQModelImplUtilities.sameIgnoreCase( measure.getName(), unresolvedMeasure.getLabel() ) ) {
                        if ( foundMeasure != null ) {
                            duplicate = true;
                            unresolvedMeasure.setDuplicatesFoundDuringResolution( true );
                        }
                        foundMeasure = measure;
                    }
                }
                if ( duplicate || foundMeasure == null ) {
                    outMeasure = unresolvedMeasure;
                    // The imported measure stays unresolved but now hangs off the bound cube.
                    outMeasure.setOwningCube( boundCube );
                } else {
                    outMeasure = (OMAMeasure) OMAResourceFactory.getReposObject( foundMeasure, session, _readingContext.getMetadataServer() );
                }
            }

            //
            //  Don't forget to register the fact that we've used this object
            // for this import.
            //
            unresolvedToBoundResources.put( unresolvedMeasure, outMeasure );
        }

        return outMeasure;
    }

    /**
     * Generate a bound level.  This attempts to find a repository logical level
     * for the imported OMALevel.
     *
     * @param unresolvedLevel                the unresolvedObject
     * @param unresolvedToBoundResources     the map of bound resources
     * @param omrResourcesAvailable          the list of resources
     * @param session                        the session
     * @return OMALevel the bound object
     * @throws RemoteException    if errors return
     * @throws MetadataException  if errors return
     * @throws MdException        if errors return
     */
    protected OMALevel bindLevel( OMALevel unresolvedLevel, Map<OMAResourceImpl, OMAResourceImpl> unresolvedToBoundResources, List<Root> omrResourcesAvailable, SessionContextInterface session ) throws RemoteException, MetadataException, MdException {
        //  Have we already bound this level?  If so, use it
        OMALevel outLevel = (OMALevel) unresolvedToBoundResources.get( unresolvedLevel );
        if ( outLevel == null ) {
            //  Okay - have to bind the level and update map
            OMADimension owningDimension = (OMADimension) unresolvedLevel.getOwningDimension();
            // Levels and hierarchies are bound through their dimension, which in turn goes through
            // its cube and OLAP schema. One call can therefore bind four levels of the chain.
            OMADimension boundDimension = bindDimension( owningDimension, unresolvedToBoundResources, omrResourcesAvailable, session );
            if ( boundDimension.isUnresolved() ) {
                if ( !boundDimension.getLevels().contains( unresolvedLevel ) ) {
                    unexpectedConditionFound();
                }
                // If the dimension is unresolved, so is the level. Use the unresolved level...
                outLevel = unresolvedLevel;
            } else {
                com.ralnoro.metadata.remote.Dimension omrDimension = (com.ralnoro.metadata.remote.Dimension) boundDimension.getOMAObject();
                com.ralnoro.metadata.remote.Level foundLevel = null;
                boolean duplicate = false;

                //  Convert the levels into a new list to avoid concurrent modification exceptions
                List levels = new ArrayList( omrDimension.getLevels() );
                Iterator it = levels.iterator();
                while ( it.hasNext() ) {
                    com.ralnoro.metadata.remote.Level level = (com.ralnoro.metadata.remote.Level) it.next();
                    if ( IQModelImplUtilities.sameIgnoreCase( level.getName(), unresolvedLevel.getLabel() ) ) {
                        if ( foundLevel != null ) {
                            duplicate = true;
                            unresolvedLevel.setDuplicatesFoundDuringResolution( true );
                        }
                        foundLevel = level;
                    }
                }
                if ( duplicate || foundLevel == null ) {
                    outLevel = unresolvedLevel;
                    // The imported level stays unresolved under the bound dimension.
                    outLevel.setOwningDimension( boundDimension );
                } else {
                    outLevel = (OMALevel) OMAResourceFactory.getReposObject( foundLevel, session, _readingContext.getMetadataServer() );
                }
            }

            //
            //  Don't forget to register the fact that we've used this object
            // for this import.
            //
            unresolvedToBoundResources.put( unresolvedLevel, outLevel );
        }

        return outLevel;
    }

    /**
     * Generate a bound hierarchy.  This attempts to find a repository logical hierarchy
     * for the imported OMAHierarchy.
     *
     * @param unresolvedHierarchy            the unresolvedObject
     * @param unresolvedToBoundResources     the map of bound resources
     * @param omrResourcesAvailable          the list of resources
     * @param session                        the session
     * @return OMAHierarchy the bound hierarchy
     * @throws RemoteException    if errors return
     * @throws MetadataException  if errors return
     * @throws MdException        if errors return
     */
    protected OMAHierarchy bindHierarchy( OMAHierarchy unresolvedHierarchy, Map<OMAResourceImpl, OMAResourceImpl> unresolvedToBoundResources, List<Root> omrResourcesAvailable, SessionContextInterface session ) throws RemoteException, MetadataException, MdException {
        //  Have we already bound this hierarchy?  If so, use it
        OMAHierarchy outHierarchy = (OMAHierarchy) unresolvedToBoundResources.get( unresolvedHierarchy );
        if ( outHierarchy == null ) {
            //  Okay - have to bind the hier and update map
            OMADimension owningDimension = (OMADimension) unresolvedHierarchy.getOwningDimension();
            OMADimension boundDimension = bindDimension( owningDimension, unresolvedToBoundResources, omrResourcesAvailable, session );
            if ( boundDimension.isUnresolved() ) {
                if ( !boundDimension.getHierarchies().contains( unresolvedHierarchy ) ) {
                    unexpectedConditionFound();
                }
                // If the dimension is unresolved, so is the hierarchy. Use the unresolved hierarchy...
                outHierarchy = unresolvedHierarchy;
            } else {
                com.ralnoro.metadata.remote.Dimension omrDimension = (com.ralnoro.metadata.remote.Dimension) boundDimension.getOMAObject();
                com.ralnoro.metadata.remote.Hierarchy foundHierarchy = null;
                boolean duplicate = false;

                //  Convert the hierarchies into a new list to avoid concurrent modification exceptions
                List dimensions = new ArrayList( omrDimension.getHierarchies() );
                Iterator it = dimensions.iterator();
                while ( it.hasNext() ) {
                    com.ralnoro.metadata.remote.Hierarchy hier = (com.ralnoro.metadata.remote.Hierarchy) it.next();
                    if ( IQModelImplUtilities.sameIgnoreCase( hier.getName(), unresolvedHierarchy.getLabel() ) ) {
                        if ( foundHierarchy != null ) {
                            duplicate = true;
                            unresolvedHierarchy.setDuplicatesFoundDuringResolution( true );
                        }
                        foundHierarchy = hier;
                    }
                }
                if ( duplicate || foundHierarchy == null ) {
                    outHierarchy = unresolvedHierarchy;
                    // The imported hierarchy stays unresolved under the bound dimension.
                    outHierarchy.setOwningDimension( boundDimension );
                } else {
                    outHierarchy = (OMAHierarchy) OMAResourceFactory.getReposObject( foundHierarchy, session, _readingContext.getMetadataServer() );
                }
            }

            //
            //  Don't forget to register the fact that we've used this object
            // for this import.
            //
            unresolvedToBoundResources.put( unresolvedHierarchy, outHierarchy );
        }

        return outHierarchy;
    }

    /**
     * Generate a bound dimension.  This attempts to find a repository logical dimension
     * for the imported OMADimension.
     *
     * @param unresolvedDimension            the unresolvedObject
     * @param unresolvedToBoundResources     the map of bound resources
     * @param omrResourcesAvailable          the list of resources
     * @param session                        the session
     * @return OMADimension the bound OMADimension
     * @throws RemoteException    if errors return
     * @throws MetadataException  if errors return
     * @throws MdException        if errors return
     */
    protected OMADimension bindDimension( OMADimension unresolvedDimension, Map<OMAResourceImpl, OMAResourceImpl> unresolvedToBoundResources, List<Root> omrResourcesAvailable, SessionContextInterface session ) throws RemoteException, MetadataException, MdException {
        //  Have we already bound this dimension?  If so, use it
        OMADimension outDimension = (OMADimension) unresolvedToBoundResources.get( unresolvedDimension );
        if ( outDimension == null ) {
            //  Okay - have to bind the dimension and update map
            OMACube owningCube = (OMACube) unresolvedDimension.getOwningCube();
            OMACube boundCube = bindCube( owningCube, unresolvedToBoundResources, omrResourcesAvailable, session );
            if ( boundCube.isUnresolved() ) {
                if ( !boundCube.getDimensions().contains( unresolvedDimension ) ) {
                    unexpectedConditionFound();
                }
                // If the cube is unresolved, so is the dimension. Use the unresolved dimension...
                outDimension = unresolvedDimension;
            } else {
                com.ralnoro.metadata.remote.Cube omrCube = (com.ralnoro.metadata.remote.Cube) boundCube.getOMAObject();
                com.ralnoro.metadata.remote.Dimension foundDimension = null;
                boolean duplicate = false;

                //  Convert the dimensions into a new list to avoid concurrent modification exceptions
                List dimensions = new ArrayList( omrCube.getDimensions() );
                Iterator it = dimensions.iterator();
                while ( it.hasNext() ) {
                    com.ralnoro.metadata.remote.Dimension dim = (com.ralnoro.metadata.remote.Dimension) it.next();
                    if ( IQModelImplUtilities.sameIgnoreCase( dim.getName(), unresolvedDimension.getLabel() ) ) {
                        if ( foundDimension != null ) {
                            duplicate = true;
                            unresolvedDimension.setDuplicatesFoundDuringResolution( true );
                        }
                        foundDimension = dim;
                    }
                }
                if ( duplicate || foundDimension == null ) {
                    outDimension = unresolvedDimension;
                    outDimension.setOwningCube( boundCube );
                } else {
                    outDimension = (OMADimension) OMAResourceFactory.getReposObject( foundDimension, session, _readingContext.getMetadataServer() );
                    // Unlike the other binders, the repository dimension is also given the bound
                    // cube as its owner in the resolved case.
                    outDimension.setOwningCube( boundCube );
                }
            }

            //
            //  Don't forget to register the fact that we've used this object
            // for this import.
            //
            unresolvedToBoundResources.put( unresolvedDimension, outDimension );
        }

        return outDimension;
    }

    /**
     * Generate a bound cube.  This attempts to find a repository logical cube
     * for the imported OMACube.
     *
     * @param unresolvedCube                 the unresolvedObject
     * @param unresolvedToBoundResources     the map of bound resources
     * @param omrResourcesAvailable          the list of resources
     * @param session                        the session
     * @return OMACube the bound OMACube object
     * @throws RemoteException    if errors return
     * @throws MetadataException  if errors return
     * @throws MdException        if errors return
     */
    protected OMACube bindCube( OMACube unresolvedCube, Map<OMAResourceImpl, OMAResourceImpl> unresolvedToBoundResources, List<Root> omrResourcesAvailable, SessionContextInterface session ) throws RemoteException, MetadataException, MdException {
        //  Have we already bound this cube?  If so, use it
        OMACube outCube = (OMACube) unresolvedToBoundResources.get( unresolvedCube );
        if ( outCube == null ) {
            //  Okay - have to bind the cube and update map
            OMAOlapSchema owningOlapSchema = (OMAOlapSchema) unresolvedCube.getOwningOlapSchema();
            OMAOlapSchema boundOlapSchema = bindOlapSchema( owningOlapSchema, unresolvedToBoundResources, omrResourcesAvailable, session );
            if ( boundOlapSchema.isUnresolved() ) {
                if ( !boundOlapSchema.getCubes().contains( unresolvedCube ) ) {
                    unexpectedConditionFound();
                }
                // If the schema is unresolved, so is the cube. Use the unresolved cube...
                outCube = unresolvedCube;
            } else {
                OLAPSchema omrOlapSchema = (OLAPSchema) boundOlapSchema.getOMAObject();
                com.ralnoro.metadata.remote.Cube foundCube = null;
                boolean duplicate = false;

                // Check whether any of the omrCubes have the same name as our unresolved resource.  If we have two
                // then we have a duplicate, otherwise, we will use the resolved resource.
                List<com.ralnoro.metadata.remote.Cube> cubes = AssociationListUtil.filteredSnapshot( omrOlapSchema.getCubes(), com.ralnoro.metadata.remote.Cube.class );
                for ( com.ralnoro.metadata.remote.Cube cube : cubes ) {
                    if ( IQModelImplUtilities.sameIgnoreCase( cube.getName(), unresolvedCube.getLabel() ) ) {
                        if ( foundCube != null ) {
                            duplicate = true;
                            unresolvedCube.setDuplicatesFoundDuringResolution( true );
                        }
                        foundCube = cube;
                    }
                }

                if ( duplicate || foundCube == null ) {
                    outCube = unresolvedCube;
                    // The imported cube stays unresolved under the bound OLAP schema.
                    outCube.setOwningOlapSchema( boundOlapSchema );
                } else {
                    outCube = (OMACube) OMAResourceFactory.getReposObject( foundCube, session, _readingContext.getMetadataServer() );
                }
            }

            //
            //  Don't forget to register the fact that we've used this object
            // for this import.
            //
            unresolvedToBoundResources.put( unresolvedCube, outCube );
        }

        return outCube;
    }

    /**
     * Generate a bound OLAP schema.  This attempts to find a repository OLAP schema
     * for the imported OMAOlapSchema.
     *
     * @param unresolvedOlapSchema           the unresolvedObject
     * @param unresolvedToBoundResources     the map of bound resources
     * @param omrResourcesAvailable          the list of resources
     * @param session                        the session
     * @return OMAOlapSchema the bound object
     * @throws RemoteException    if errors return
     * @throws MetadataException  if errors return
     * @throws MdException        if errors return
     */
    protected OMAOlapSchema bindOlapSchema( OMAOlapSchema unresolvedOlapSchema, Map<OMAResourceImpl, OMAResourceImpl> unresolvedToBoundResources, List<Root> omrResourcesAvailable, SessionContextInterface session ) throws RemoteException, MetadataException, MdException {
        //  Have we already bound this schema?  If so, use it
        OMAOlapSchema outOlapSchema = (OMAOlapSchema) unresolvedToBoundResources.get( unresolvedOlapSchema );
        if ( outOlapSchema == null ) {
            //  Okay - have to bind the olap-schema and update map
            OLAPSchema foundOlapSchema = null;
            boolean duplicate = false;

            for ( Root omrObject : omrResourcesAvailable ) {
                if ( omrObject instanceof OLAPSchema && IQModelImplUtilities.sameIgnoreCase( omrObject.getName(), unresolvedOlapSchema.getLabel() ) ) {
                    if ( foundOlapSchema != null ) {
                        duplicate = true;
                        unresolvedOlapSchema.setDuplicatesFoundDuringResolution( true );
                    }
                    foundOlapSchema = (OLAPSchema) omrObject;
                }

                // The search stops at the second match, as for relational schemas.
                if ( duplicate ) {
                    break;
                }
            }

            if ( duplicate || foundOlapSchema == null ) {
                outOlapSchema = unresolvedOlapSchema;
            } else {
                outOlapSchema = (OMAOlapSchema) OMAResourceFactory.getReposObject( foundOlapSchema, session, _readingContext.getMetadataServer() );
            }

            //
            //  Don't forget to register the fact that we've used this object
            // for this import.
            //
            unresolvedToBoundResources.put( unresolvedOlapSchema, outOlapSchema );
        }

        return outOlapSchema;
    }

    /**
     * Generate a bound server.  This attempts to find a repository Server
     * for the imported OMASoftwareServer.
     *
     * @param unresolvedServer               the unresolvedObject
     * @param unresolvedToBoundResources     the map of bound resources
     * @param omrResourcesAvailable          the list of resources
     * @param session                        the session
     * @return OMASoftwareServer the bound object
     * @throws RemoteException    if errors return
     * @throws MetadataException  if errors return
     * @throws MdException        if errors return
     */
    protected OMASoftwareServer bindServer( OMASoftwareServer unresolvedServer, Map<OMAResourceImpl, OMAResourceImpl> unresolvedToBoundResources, List<Root> omrResourcesAvailable, SessionContextInterface session ) throws RemoteException, MetadataException, MdException {
        //  Have we already bound this server?  If so, use it
        OMASoftwareServer outServer = (OMASoftwareServer) unresolvedToBoundResources.get( unresolvedServer );
        if ( outServer == null ) {
            //  Okay - have to bind the server and update map
            ServerContext foundServerContext = null;
            boolean duplicateServerContext = false;

            for ( Iterator it = omrResourcesAvailable.iterator(); it.hasNext() && !duplicateServerContext; ) { // Note: No "it.next" here
                Root omrObject = (Root) it.next();
                // Only ServerContext objects are candidates, and names are compared ignoring case.
                // The loop header stops at the first duplicate.
                if ( omrObject instanceof ServerContext && IQModelImplUtilities.sameIgnoreCase( omrObject.getName(), unresolvedServer.getLabel() ) ) {
                    if ( foundServerContext != null ) {
                        duplicateServerContext = true;
                        unresolvedServer.setDuplicatesFoundDuringResolution( true );
                    }
                    foundServerContext = (ServerContext) omrObject;
                }
            }
            if ( !duplicateServerContext && foundServerContext != null ) {
                // A SAS workspace server asks the factory for the relational server form; any
                // other server type asks for the other form.
                boolean wantRelationalServer = unresolvedServer instanceof OMASASWorkspaceServer;
                outServer = OMAResourceFactory.getOMAServerObject( foundServerContext, session, _readingContext.getMetadataServer(), wantRelationalServer );
            }

            // When no unique context was found or the factory returned null, the imported server
            // is kept unresolved.
            if ( outServer == null ) {
                outServer = unresolvedServer;
            }

            //
            //  Don't forget to register the fact that we've used this object
            // for this import.
            //
            unresolvedToBoundResources.put( unresolvedServer, outServer );
        }

        return outServer;
    }

    /**
     * This always throws after logging. Callers use it when an unresolved container does not list
     * the member being bound, and never continue past it.
     */
    protected void unexpectedConditionFound()
            throws MetadataException {
        if ( _logger.isEnabled( org.apache.logging.log4j.Level.ERROR ) ) {
            _logger.error( IQModelImplUtilities.getMessage( "BusinessModelResourceList.UnexpectedConditionFound.txt" ) );
        }

        throw new MetadataException( IQModelImplUtilities.getMessageFormatter( "BusinessModelResourceList.UnexpectedConditionFound.txt" ) );
    }

    /**
     * We run queries against the OMA to get all valid respository
     * objects that we believe either match or match/overlap with, in case of
     * duplicates, objects being used.
     *
     * @param session                                the session
     * @param omaUnresolvedResources  List of OMA unresolved resources
     * @return  List of repository objects found
     * @throws MetadataException If unable to run the query
     * @throws RemoteException If unable to run the query
     * @throws ServiceException If unable to run the query
     * @throws MdException If unable to run the query
     */
    protected List runQueriesToGetOmrObjects( SessionContextInterface session, Map omaUnresolvedResources ) throws MetadataException, RemoteException, ServiceException, MdException {
        List outOmrObjects = null;

        List unresolvedResourceList = ListUtils.newList( omaUnresolvedResources.values() );
        // The server name is used only when a schema template exists. With no tables, libraries or
        // cubes in the import, no search runs at all and servers stay unresolved.
        String serverName = getServerName( unresolvedResourceList );
        String schemaTemplate = createOMASchemaTemplate( unresolvedResourceList );
        if ( schemaTemplate != null ) {

            int omrFlags = 284;

            //
            //  If we're not resolving, return an object placeholder
            // for the search.  Otherwise, make a query to get the
            // repository objects for both of these queries
            //
            List smartObjects = null;
            // With _doResolve off, an empty list stands in for the repository search. The
            // ServerContext query below can still run.
            if ( !_doResolve ) {
                smartObjects = new ArrayList();
            } else {
                MetadataServerInterface metadataServer = _readingContext.getMetadataServer();
                smartObjects = IQModelImplUtilities.generalSearch( metadataServer, omrFlags, schemaTemplate, "Root", null );
            }

            outOmrObjects = IQModelImplUtilities.unwrapOMRSmartObjects( smartObjects );
            // Servers are first looked for among the deployed components of the packages already
            // returned, which saves a second query. Only when none match is the metadata server
            // asked.
            Collection<ServerContext> servers = getServersWithName( serverName, outOmrObjects );
            if ( servers.size() == 0 ) {
                // No matching server among the objects found; ask the metadata server
                servers = getServersWithNameFromMetadataServer( serverName, session );
            }
            if ( servers.size() != 0 ) {
                // bindServer only looks through this list, so appending the contexts here is what
                // lets servers bind at all.
                outOmrObjects.addAll( servers );
            }
        } else {
            // With nothing to search for, the caller gets an empty list rather than null.
            outOmrObjects = new ArrayList();
        }
        return outOmrObjects;
    }

    /**
     * Get the server name
     *
     * @param unresolvedResourceList List of unresolved resources
     * @return  The Server Name
     */
    protected String getServerName( List unresolvedResourceList ) {
        String outServerName = null;
        Iterator it = unresolvedResourceList.iterator();

        // Use the label of the first software server in the list
        while ( it.hasNext() && ( outServerName == null ) ) {
            Object obj = it.next();
            if ( obj instanceof SoftwareServer ) {
                SoftwareServer softwareServer = (SoftwareServer) obj;
                outServerName = softwareServer.getLabel();
            }
        }

        return outServerName;
    }

    /**
     * Get the servers with the specified name in the list of objects specified
     *
     * @param serverName     the name of the server
     * @param omrObjects     the list of omr objects
     * @return A set of servers
     * @throws MdException          if errors return
     * @throws RemoteException      if errors return
     */
    protected Set<ServerContext> getServersWithName( String serverName, List<? extends CMetadata> omrObjects ) throws MdException, RemoteException {
        // A LinkedHashSet drops a context reached through several packages and keeps the order in
        // which contexts were found.
        LinkedHashSet<ServerContext> servers = new LinkedHashSet<ServerContext>();
        if ( serverName != null ) {
            for ( CMetadata obj : omrObjects ) {
                if ( obj instanceof DeployedDataPackage ) {
                    DeployedDataPackage ddp = (DeployedDataPackage) obj;
                    // The deployed components are copied before iterating, as with the other
                    // association lists here.
                    List<DeployedComponent> deployedComponents = new ArrayList<DeployedComponent>( ddp.getDeployedComponents() );
                    for ( DeployedComponent dc : deployedComponents ) {
                        if ( dc instanceof ServerContext ) {
                            ServerContext sc = (ServerContext) dc;
                            // The name must match exactly, case included. bindServer later
                            // compares names ignoring case.
                            if ( serverName.equals( sc.getName() ) ) {
                                servers.add( sc );
                            }
                        }
                    }
                }
            }
        }
        return servers;
    }

    /**
     * Get the ServerContext objects with the specified name.
     *
     * @param serverName    the specified server name
     * @param session      The session
     * @return a list containing the servers
     * @throws RemoteException      if errors return
     * @throws MetadataException    if errors return
     * @throws ServiceException  if errors return
     */
    protected List<ServerContext> getServersWithNameFromMetadataServer( String serverName, SessionContextInterface session ) throws RemoteException, MetadataException, ServiceException {
        ArrayList<ServerContext> servers = new ArrayList<ServerContext>();
        // A null name gives an empty list and no query.
        if ( serverName != null ) {
            //  Replace any tokens in the XML template and launch the search
            String template = SERVER_TEMPLATE;
            // The server name goes through getNameClause, so it is escaped like the schema and
            // table names.
            template = IQModelImplUtilities.replaceFirst( template, "{0}", getNameClause( serverName ) );

            int omrFlags = 8476;
            MetadataServerInterface metadataServer = _readingContext.getMetadataServer();
            List smartObjects = IQModelImplUtilities.generalSearch( metadataServer, omrFlags, template, "ServerContext", null );

            //  Add the objects found to the server list
            List jomaObjects = IQModelImplUtilities.unwrapOMRSmartObjects( smartObjects );
            servers.addAll( jomaObjects );
        }
        return servers;
    }

    /**
     * Get the OMA schema template
     *
     * @param resourcesToGet  The list of resources to obtain
     * @return  The schema tepmlate
     * @throws MetadataException  if errors return
     * @throws RemoteException    if errors return
     * @throws ServiceException   if errors return
     * @throws MdException        if errors return
     */
    protected String createOMASchemaTemplate( List<OMAResourceImpl> resourcesToGet ) throws MetadataException, RemoteException, ServiceException, MdException {
        String outTemplate = null;
        LinkedHashSet<String> schemaNames = new LinkedHashSet<String>();
        LinkedHashSet<String> tableNames = new LinkedHashSet<String>();

        // Table labels go into the Tables filter. Their schema labels, plus labels of standalone
        // SAS libraries, go into the RelationalSchema filter. The LinkedHashSets drop repeated
        // names and keep first-seen order.
        for ( OMAResourceImpl resource : resourcesToGet ) {
            if ( resource instanceof OMATable ) {
                OMATable table = (OMATable) resource;
                String tableLabel = table.getLabel();
                if ( tableLabel != null ) {
                    tableNames.add( tableLabel );
                }

                OMARelationalSchema schema = (OMARelationalSchema) table.getRelationalSchema();
                if ( schema != null ) {
                    String schemaLabel = schema.getLabel();
                    if ( schemaLabel != null ) {
                        schemaNames.add( schemaLabel );
                    }
                }
            } else if ( resource instanceof OMASASLibrary ) {
                String libraryLabel = resource.getLabel();
                if ( libraryLabel != null ) {
                    schemaNames.add( libraryLabel );
                }
            }
        }

        //  We've got all of the schema names (libraries) and table names.
        // Let's create a clause that searches on just those branches.  We OR
        // the names together because we don't know the hierarchical relationship
        // between the libraries and the tables in them
        StringBuffer sbSchemaNames = new StringBuffer();
        // For example, tables A and B in library L1 plus library L2 give {0} = "@Name='L1' OR
        // @Name='L2'" and {1} = "@Name='A' OR @Name='B'".
        for ( String schemaNm : schemaNames ) {
            if ( sbSchemaNames.length() > 0 ) {
                sbSchemaNames.append( " OR " );
            }
            sbSchemaNames.append( getNameClause( schemaNm ) );
        }
        StringBuffer sbTableNames = new StringBuffer();
        for ( String tableNm : tableNames ) {
            if ( sbTableNames.length() > 0 ) {
                sbTableNames.append( " OR " );
            }
            sbTableNames.append( getNameClause( tableNm ) );
        }
        // A relational template takes priority. Cubes are searched only when the import has no
        // table or library names at all, so a mixed import fetches no OLAP objects.
        if ( sbTableNames.length() > 0 || sbSchemaNames.length() > 0 ) {
            String relationalSchemaTemplate = RELATIONAL_SCHEMA_TEMPLATE;
            relationalSchemaTemplate = IQModelImplUtilities.replaceFirst( relationalSchemaTemplate, "{0}", sbSchemaNames.toString() );
            relationalSchemaTemplate = IQModelImplUtilities.replaceFirst( relationalSchemaTemplate, "{1}", sbTableNames.toString() );
            outTemplate = relationalSchemaTemplate;
        }

        if ( outTemplate == null ) {
            //  Look for OLAP cubes
            String olapSchemaLabel = null;
            String cubeLabel = null;

            // Each cube overwrites the previous labels, so only the last cube in the list and its
            // OLAP schema go into the search.
            for ( OMAResourceImpl resource : resourcesToGet ) {
                if ( resource instanceof OMACube ) {
                    OMACube cube = (OMACube) resource;
                    cubeLabel = cube.getLabel();

                    OMAOlapSchema olapSchema = (OMAOlapSchema) cube.getOwningOlapSchema();
                    olapSchemaLabel = olapSchema.getLabel();
                }
            }

            // Both labels must be present. Otherwise the result is null and the caller searches
            // nothing.
            if ( cubeLabel != null && olapSchemaLabel != null ) {
                String olapSchemaTemplate = OLAP_SCHEMA_TEMPLATE;
                olapSchemaTemplate = IQModelImplUtilities.replaceFirst( olapSchemaTemplate, "{0}", getNameClause( olapSchemaLabel ) );
                olapSchemaTemplate = IQModelImplUtilities.replaceFirst( olapSchemaTemplate, "{1}", getNameClause( cubeLabel ) );
                outTemplate = olapSchemaTemplate;
            }
        }

        return outTemplate;
    }

    private String getNameClause( String label ) {
        return "@Name='" + escapeSearchValue( label ) + "'";
    }

    private static String escapeSearchValue( String value ) {
        // A null value is returned as null, not as an empty string.
        if ( value == null ) {
            return null;
        }
        StringBuilder sb = new StringBuilder( value.length() + 16 );
        for ( int i = 0; i < value.length(); i++ ) {
            char c = value.charAt( i );
            switch ( c ) {
                // The value sits between single quotes inside a double-quoted XML attribute, so
                // each apostrophe is written twice and entity-encoded. For example "it's" becomes
                // "it&apos;&apos;s", which XML parsing turns into it''s in the search text.
                case '\'':
                    sb.append( "&apos;&apos;" );
                    break;
                // A raw double quote would end the search="..." attribute that the template wraps
                // around this value.
                case '"':
                    sb.append( "&quot;" );
                    break;
                // Ampersand and angle brackets are entity-encoded so that the name stays one
                // attribute value and the template stays well-formed XML.
                case '&':
                    sb.append( "&amp;" );
                    break;
                case '<':
                    sb.append( "&lt;" );
                    break;
                case '>':
                    sb.append( "&gt;" );
                    break;
                // Escaping '{' keeps a substituted name from being caught by a later replaceFirst.
                // If the schema name "a{1}" were inserted for {0}, the following replace of "{1}"
                // would land inside that name instead of at the Tables placeholder. After
                // escaping, the only literal "{1}" left is the template's own.
                case '{':
                    sb.append( "&#123;" );
                    break;
                default:
                    sb.append( c );
            }
        }
        return sb.toString();
    }

    /**
     * Set the resolve flag
     *
     * @param doResolve True to resolve
     */
    public void setDoResolve( boolean doResolve ) {
        // This takes effect on the next call to runQueriesToGetOmrObjects or bindOMAResources.
        this._doResolve = doResolve;
    }
}
