package com.ralnoro.iquery.metadata.resourceutil.physical;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.ColumnManager;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.DataSourceCubeImpl;
import com.ralnoro.iquery.metadata.business.impl.DataSourceTableImpl2;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl2;
import com.ralnoro.iquery.metadata.business.impl.IntermediateSource;
import com.ralnoro.iquery.metadata.business.impl.QualifiedColumnImpl;
import com.ralnoro.iquery.metadata.business.impl.ResourceRelationshipInterface;
import com.ralnoro.iquery.metadata.physical.CalculatedMember;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.JFSResource;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.NamedSet;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.SASOlapServer;
import com.ralnoro.iquery.metadata.physical.SASWorkspaceServer;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.resourceutil.BasicResource;
import com.ralnoro.iquery.metadata.resourceutil.MediatedResourceManager2;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.iquery.util.Preconditions;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is the class that does the work of replacing the old physical objects
 * with the new ones in the map.
 */
public class DataSourceReplacementMediator2 {

    /**
     * A list of all DataSource(IntermediateSource) objects that exist in the
     * Map and need to be considered when replacing.
     */
    private List _originalDataSourceResources = null;

    /**
     * The InformationMap this class is performing it's work on.
     */
    private InformationMap _map = null;

    /**
     * This is a list of all of the reasons that an object was unable to
     * be processed.
     */
    private List<Reason> _reasonsUnableToProcess = new ArrayList<Reason>();

    /**
     * The logger to log messages to.
     */
    private Logger _logger = null;

    private MediatedResourceManager2 _mediatedResourceManager = null;

    private PhysicalResourceTargetInformation2 _physicalResourceTargetInformation = null;

    private boolean _dataSourcesValidated = false;


    /**
     * Creates a new DataSourceReplacementMediator2 that will work on the 
     * given infomap using the passed in dataSourceResources and mappings.
     * @param map The InformationMap2 the mediator will change
     * @param dataSourceResources A List of DataSource objects the mediator will
     * look through and update the references of.
     * @param logger The Logger to write logging statements to.
     * @param mrm the MediatedResourceManager2 containing the mappings that will be 
     * done on the tree of resources.
     * @throws MetadataException thrown on error
     */
    public DataSourceReplacementMediator2(
        InformationMap map,
        List dataSourceResources,
        Logger logger,
        MediatedResourceManager2 mrm)
        throws MetadataException {

        _originalDataSourceResources = dataSourceResources;
        _map = map;
        _logger = logger;
        _physicalResourceToDataSourceListMapping = new HashMap();
        _mediatedResourceManager = mrm;
        _physicalResourceTargetInformation = new PhysicalResourceTargetInformation2(mrm, _logger);
        // Order matters: the target information must exist before the global mapping is built from
        // it, and both maps must exist before any replace step runs. The two map fields are
        // declared further down but are set here.
        createPhysicalResourceGlobalReplacementMapping();
        createDataSourceMappings();
    }

    /**
     * The physical resource global replacement mapping is used in many
     * places and needs to be built once. 
     */
    private void createPhysicalResourceGlobalReplacementMapping(){
        // Lookup's will be done using == so we get the exact object.
        _physicalResourceGlobalReplacementMapping = new IdentityHashMap();
        List sources = _physicalResourceTargetInformation.getSources();
        Iterator iter = sources.iterator();

        while(iter.hasNext()) {
            ReplacementMediator2 source = (ReplacementMediator2)iter.next();

            boolean isReplaced = _physicalResourceTargetInformation.isReplaced(source);

            if(isReplaced == true) {
                PhysicalResource target = _physicalResourceTargetInformation.getGlobalMapping(source);

                if( target != null) {
                    _physicalResourceGlobalReplacementMapping.put(source, target);
                }
            }
        }
    }

    /**
     * Marks the data sources as validated.
     *
     * @throws MetadataException 
     */
    public void validateDataSources()
        throws MetadataException {

        // This only sets the flag. No data sources are checked and no reasons are recorded.
        _dataSourcesValidated = true;
    }

    /**
     * Sets the map that contains the list of DS's for the given PR (physical
     * resource).
     * 
     * @param source
     * @param target
     */
    private void addPhysicalResourceToDataSourceListMapping(PhysicalResource source, IntermediateSource target) {
        // A null source is allowed and is stored under the HashMap null key. A null target is
        // rejected.
        Preconditions.ensureNonNull(target, "target");

        List targets = (List)_physicalResourceToDataSourceListMapping.get(source);

        if (targets == null) {
            targets = new ArrayList();
            targets.add(target);
            _physicalResourceToDataSourceListMapping.put(source, targets);
        }
        else if (targets.contains(target) == false) {
            targets.add(target);
        }
    }

    /**
     * Returns the PhysicalResource of the compatibile types given the information from an 
     * Intermediate Source. This is used as part of the process to locate the Intermediate
     * Sources that require updating during the replacement process.
     *  
     * @param source the IntermediateSource to retrieve the parent physical resource 
     * @return the PhysicalResource for that object
     */
    private PhysicalResource getPhysicalResource(IntermediateSource source) {
        
        // Only tables and qualified columns resolve. Any other type, including cubes, gives null.
        PhysicalResource returnValue = null;
        
        if(source instanceof DataSourceTable){
            DataSourceTable dsTable = (DataSourceTable)source;
            PhysicalResource omaTable = dsTable.getTable();
            returnValue = omaTable;
        }
        else if(source instanceof QualifiedColumn){
            QualifiedColumn qc = (QualifiedColumn)source;
            PhysicalResource omaColumn = qc.getColumn();
            returnValue = omaColumn;
        }
        
        return returnValue;
    }
    
    /**
     * Get the DS's from the map, and populate appopriate maps.
     * Can throw MetadataException
     * 
     */
    private void createDataSourceMappings() throws MetadataException {
        Iterator iter = _originalDataSourceResources.iterator();

        while (iter.hasNext()) {
            IntermediateSource ds = (IntermediateSource)iter.next();
            if (ds instanceof DataSourceTable) {
                DataSourceTable dst = (DataSourceTable)ds;
                Table table = dst.getTable();
                // A table data source is registered under its table, and each of its qualified
                // columns is registered under its physical column.
                addPhysicalResourceToDataSourceListMapping(table, (IntermediateSource)dst);

                List columns = dst.getColumns();
                Iterator cIter = columns.iterator();

                while (cIter.hasNext()) {
                    QualifiedColumn col = (QualifiedColumn)cIter.next();

                    Column physicalColumn = col.getColumn();
                    if (physicalColumn != null) {
                        addPhysicalResourceToDataSourceListMapping(physicalColumn, (IntermediateSource)col);
                    }
                }
            }
            else if (ds instanceof DataSourceCube) {
                DataSourceCube dsc = (DataSourceCube)ds;
                Cube cube = dsc.getCube();
                addPhysicalResourceToDataSourceListMapping(cube, (IntermediateSource)dsc);
            }
            else if (ds instanceof QualifiedColumn) {
                QualifiedColumn qc = (QualifiedColumn)ds;
                Column column = qc.getColumn();
                addPhysicalResourceToDataSourceListMapping(column, (IntermediateSource)qc);
            }
        }
    }

    /**
     * Maps each PhysicalResource to the list of its DataSource objects.
     */
    private Map _physicalResourceToDataSourceListMapping = null;

    /**
     * A global mapping to indicate all physical resource objects that will be
     * replaced. Filled by createPhysicalResourceGlobalReplacementMapping.
     */
    private Map _physicalResourceGlobalReplacementMapping = null;
    
    /**
     * Replaces the server and schema physical resources above the DS's
     * and removes them from the global replacement mapping.
     * 
     * @param successReasons The list of successReasons that are added to
     * if an object successfully replaces it's data source.
     * @throws MetadataException Thrown on error.
     */
    private void replaceParentPhysicalResources(List<? super Reason> successReasons)
        throws MetadataException {

        ArrayList<BasicResourceReplacementMediator2> resources = new ArrayList<BasicResourceReplacementMediator2>(_physicalResourceGlobalReplacementMapping.keySet());
        // Sorting gives a stable processing order, because the identity map has no iteration
        // order.
        Collections.sort(resources, new BasicResourceReplacementMediator2.BasicRRMediatorComparator());

        ArrayList<BasicResourceReplacementMediator2> physicalResourcesToProcess = new ArrayList();
        for (BasicResourceReplacementMediator2 sMediator : resources) {

            // We only want certain PR types.
            ExternalResourceType resourceType = sMediator.getObjectType();
            if(resourceType == ExternalResourceType.WorkspaceServer ||
                    resourceType == ExternalResourceType.RelationalSchema ||
                    resourceType == ExternalResourceType.DatabaseSchema ||
                    resourceType == ExternalResourceType.OLAPServer ||
                    resourceType == ExternalResourceType.OLAPSchema)
            {
                physicalResourcesToProcess.add(sMediator);
            }
        }
        
        // processResourceReplacementChanges expects source physical resource to target physical
        // resource, not mediators, so the keys are converted here.
        Map toProcess = new HashMap();

        Iterator iter = physicalResourcesToProcess.iterator();

        while (iter.hasNext()) {
            BasicResourceReplacementMediator2 sMediator = (BasicResourceReplacementMediator2)iter.next();

            PhysicalResource sResource = sMediator.getSourceObject().getPhysicalResource();
            toProcess.put(sResource, _physicalResourceGlobalReplacementMapping.get(sMediator));
        }
        
        
        // Only InformationMapImpl2 can apply these changes. Any other map type gets no server or
        // schema replacement.
        if (_map instanceof InformationMapImpl2) {
            InformationMapImpl2 mapImpl2 = (InformationMapImpl2) _map;
            mapImpl2.processResourceReplacementChanges(toProcess, true, _logger);
        }

        // now discard servers from replacements list
        for (Iterator iter1 = physicalResourcesToProcess.iterator();iter1.hasNext();) {
            // Removing these entries keeps replaceQualifiedObjects, which copies the remaining
            // mapping, from applying the server and schema swaps a second time. The removal
            // happens even when the map is not an InformationMapImpl2 and nothing was replaced.
            _physicalResourceGlobalReplacementMapping.remove(iter1.next());
        }

    }
    /**
     * Replaces the qualified column in the DS's. This should be done
     * after the server and schema replacement, & after the replacing of the DS itself.
     * This method will not void & then replace DS's that point to the same Physical resource the DS
     * references. A check will occur to make sure it will not replace itself during the
     * replace hierarchy.
     * 
     * @param successReasons the list of success reasons to add to.
     * @throws MetadataException Given in case of an error. 
     */
    private void replaceQualifiedObjects(List<? super Reason> successReasons)
        throws MetadataException {

        List<BasicResourceReplacementMediator2> resources = _physicalResourceTargetInformation.getSources();
        // Collections.sort reorders the returned list itself, so the source list is left in
        // descending type order.
        Collections.sort(resources, new BasicResourceReplacementMediator2.BasicRRMediatorComparatorDescByType());
        
        // This copy, keyed by mediator, starts as every replacement left after the parent pass.
        // Entries handled directly below are removed. Whatever is still here at the end goes to
        // the map-wide replacement call, so a mediator must stay in it only if no data source was
        // rewritten for it.
        Map toProcess = new HashMap(_physicalResourceGlobalReplacementMapping);
        
        Iterator iter = resources.iterator();

        while (iter.hasNext()) {
            BasicResourceReplacementMediator2 sMediator = (BasicResourceReplacementMediator2)iter.next();

            // Logical mediators are handled by replaceLogicalObjects, after the columns have been
            // resynced.
            if(sMediator instanceof LogicalResourceReplacementMediator2){
                // skip these i.e. related to ServerMgr and DataSourceMgr
                continue;
            }
            
            PhysicalResource sResource = sMediator.getSourceObject().getPhysicalResource();

            // Servers, libraries, schemas and OLAP members fail this test. They are never
            // rewritten here, but stay in toProcess and reach the map-wide pass.
            if (isValidDataSourcePhysicalResource(sResource)) {

                PhysicalResource tResource = (PhysicalResource) _physicalResourceGlobalReplacementMapping.get(sMediator);

                if(tResource == null) {
                    toProcess.remove(sMediator);
                    continue;
                }

                // We don't want to try to replace with itself...
                if (sResource != tResource) {
                    List oDataSources = null;
                    PhysicalResource pr = null;
                    
                    // The source is itself a data source, such as a qualified column. Its
                    // underlying physical resource becomes the thing being swapped, and the data
                    // source is the only object rewritten. If it already points at the target
                    // there is nothing to do, and the entry is dropped so the map-wide pass skips
                    // it too.
                    if(sResource instanceof IntermediateSource) {
                        pr = getPhysicalResource((IntermediateSource)sResource);
                        if(pr == tResource){
                            toProcess.remove(sMediator);
                            continue;
                        }
                        oDataSources = new ArrayList();
                        oDataSources.add(sResource);
                        sResource = pr;
                    } else {
						// The lookup always returns a list here, because the same validity test
						// passed above. It may be empty.
						oDataSources = getDataSourcesForPhysicalResource(sResource);
                    }
                    // The target resources that are part of the replacement
                    // will need to be going from highest to closest parent,
                    // to child, in the order listed here (via the list array).
                    List tReplacements = new ArrayList();

                    // we need to do replacements starting with the immediate parent;
                    tReplacements.add(new Object[]{sResource, tResource});
                    
                    // special handling for tables: the parent of the table is
                    // replaced as well so that the entire path is replaced.
                    if(sMediator.getObjectType() == ExternalResourceType.Table) {
                        BasicResourceReplacementMediator2 pMediator = sMediator.getParent();
                        
                        PhysicalResource prLibSource = pMediator.getSourceObject().getPhysicalResource();
                        PhysicalResource prLibTarget = _physicalResourceTargetInformation.getTarget(pMediator); 
                        tReplacements.add(new Object[]{prLibSource, prLibTarget});
                    }
                                        
                    int numOfTRes = tReplacements.size();
                    
                    if(_logger != null) {
                        String sourceLabel = sResource.getLabel();
                        String targetLabel = tResource.getLabel();
                        
                        // With a parent pair the log shows qualified names, for example
                        // "LIB1.SALES" replaced by "LIB2.SALES2".
                        if(numOfTRes == 2) {
                            Object[] st = (Object[])tReplacements.get(1);

                            sourceLabel = ((PhysicalResource)st[0]).getLabel() + "." + sourceLabel;
                            targetLabel = ((PhysicalResource)st[1]).getLabel() + "." + targetLabel;
                        }
                        _logger.info(IQMetadataResourceBundle.getMessageString(
                                "DataSourceReplacementMediator.ReplacingDataSource.fmt.txt", sourceLabel,
                                targetLabel));
                    }

                    

                    for (Iterator iterator = oDataSources.iterator(); iterator.hasNext();) {
                        IntermediateSource oDataSource = (IntermediateSource)iterator.next();
                        // A data source that is already the target object is left alone so it is
                        // never told to replace into itself.
                        if(oDataSource == tResource){
                            continue;
                        }
                        
						for(int index = 0; index < numOfTRes; index++) {
                            Object[] st = (Object[])tReplacements.get(index);
                                BusinessModelResourceReferencer dmrr = (BusinessModelResourceReferencer)oDataSource;
							
                                dmrr.replaceResource((BusinessModelResource)st[0], (BusinessModelResource)st[1], _map, true);
						}
                    }
                    
                    // Only globally replaced mediators are taken out. Any other mediator stays in
                    // toProcess and is also handed to the map-wide pass.
                    if (_physicalResourceTargetInformation.isGloballyReplaced(sMediator)) {
                        toProcess.remove(sMediator);
                    }
                } else  {
                    if (_physicalResourceTargetInformation.isGloballyReplaced(sMediator)) {
                        toProcess.remove(sMediator);
                    }
                }

            }
        }

        
        // The map API takes physical resources, so the mediator keys are converted to their source
        // physical resources before the call.
        if (_map instanceof InformationMapImpl2) {
            
            Map map = new HashMap();
            Iterator iter1 = toProcess.keySet().iterator();
            
            while (iter1.hasNext()) {
                BasicResourceReplacementMediator2 sMediator = (BasicResourceReplacementMediator2)iter1.next();
                PhysicalResource sResource = sMediator.getSourceObject().getPhysicalResource();
                map.put(sResource, toProcess.get(sMediator));
            }        
            InformationMapImpl2 mapImpl2 = (InformationMapImpl2) _map;
            // The second argument is false here and true in the parent-resource pass.
            mapImpl2.processResourceReplacementChanges(map, false, _logger);
        }
    }
    
    /**
     * replace the DataSourceCube label
     * @param successReasons the list of success reasons to add to.
     * @throws MetadataException Given in case of an error. 
     */
    private void replaceDSCLabel(List<? super Reason> successReasons)
          throws MetadataException {
    
        List<DataSourceCubeImpl> dscs = _map.getObjects(false, DataSourceCubeImpl.class);
        for (DataSourceCubeImpl dsCube : dscs) {
            Cube cube = dsCube.getCube();
            // An unbuilt cube only produces a warning. Its label is still copied.
            if (!cube.isOLAPCubeBuilt() && _logger != null) {  // Warn rather than fail if cube is unbuilt
                    Object[] msgArgs1 = {cube.getLabel()};
                    _logger.warn(IQDataServicesResourceBundle.getMessageString("OLAPConnectionInfoUtilBadCube.fmt.txt", msgArgs1));
            }
            String dsCubeLabel = dsCube.getLabel();
            String cubeLabel = cube.getLabel();
            // Labels that differ only in case, for example "Sales" and "SALES", are left
            // unchanged.
            if(!dsCubeLabel.equalsIgnoreCase(cubeLabel)){
                dsCube.setLabel(cubeLabel);
            }
        } 
    }
    
    /**
     * Updates the qualified columns of data source tables whose table was
     * replaced, resyncs managed columns and adds new physical columns.
     * 
     * @param dsts List of all data source tables in the map.
     * @param successReasons The list of success reasons to add to.
     * @throws MetadataException thrown for any Metadata errors.
     */
    private void addNewDSTColumns(List dsts, List<? super Reason> successReasons) throws MetadataException {
        
        Map globalMediators = _physicalResourceTargetInformation.getGlobalMediators();
        List processedTables = new ArrayList();
        
        // Extract 1st level of target tables to check against post replacement state 
        Iterator iter = globalMediators.keySet().iterator();
        while(iter.hasNext()) {
        	BasicResourceReplacementMediator2 sMediator = (BasicResourceReplacementMediator2)iter.next();
        	if (ExternalResourceType.Table == sMediator.getObjectType()) {
    			PhysicalResource resource = _physicalResourceTargetInformation.getTarget(sMediator);
                if (resource instanceof Table) {
            		Table table = (Table)resource;
                	// Several mediators can map to the same target table. The check keeps the
                	// table's qualified columns from being updated more than once.
                	if (!processedTables.contains(table)) {
                        ListIterator it = dsts.listIterator();
                        DataSourceTableImpl2 dst;                		                			
                		while (it.hasNext()) {
                			dst = (DataSourceTableImpl2)it.next();
                			// Identity comparison: only data source tables that
                			// replaceQualifiedObjects already pointed at this exact target table
                			// are updated.
                			if (dst.getTable() == table) {
                				updateQualifiedColumns(dst, table);
                			}
                		}
                	}
                	processedTables.add(resource);
        		}
        	}
        }

        // The list is only needed for the loop above.
        processedTables.clear();
        ListIterator it = dsts.listIterator();
        DataSourceTableImpl2 dstImpl;
        while(it.hasNext()){
            dstImpl = (DataSourceTableImpl2)it.next();
            
            // If the table is in the resource, then any
            // columns not in the table must be removed.
            // if the table column manager wasn't empty.
            if(dstImpl.getColumnsAreManaged()){
                // get the phys table, then get columns,
                // compare names with list of phy columns, 
                // remove/keep what needs
                dstImpl.resyncColumnManagerColumnsWithPhysColumns( _logger);

                // Since we cannot remove the column here because this would
                // allow new columns to be created, we need to only put
                // columns onto the "keep" list if their current
                // physical columns have found a matching pair in 
                // the new replacement table.
                List dstUsedPhysicalCols = dstImpl.getUsedPhysicalColumns();

                ColumnManager colMgr = dstImpl.getColumnMgr();
                List omittedCols = colMgr.getOmittedColumns();
                Column omittedCol = null;
                Iterator itCols = omittedCols.iterator();
                boolean oneKept = false;
                while(itCols.hasNext()){
                    omittedCol = (Column)itCols.next();
                    // An omitted column is restored only when a qualified column still uses it.
                    // Omitted columns nobody references stay omitted.
                    if(dstUsedPhysicalCols.contains(omittedCol)){
                        colMgr.keep(omittedCol);
                        oneKept = true;
                    }
                }
                // only set if one kept
                if(oneKept){
                    dstImpl.setColumnMgr(colMgr);
                }
            }

            // now we will pull in extra physical columns that we do not already have and add to the map object.
            dstImpl.addUnusedColumns();
        }
    }
    
    /**
     * Removes unused unresolved columns from the data source tables whose
     * columns are not managed.
     * 
     * @param dsts List of all data source tables in the map.
     * @param successReasons The list of success reasons to add to.
     * @throws MetadataException thrown for any Metadata errors.
     */
    private void removeDSTColumns(List dsts, List<? super Reason> successReasons) throws MetadataException {
        
        ListIterator it = dsts.listIterator();
        DataSourceTableImpl2 dstImpl = null;
        while(it.hasNext()){
            dstImpl = (DataSourceTableImpl2)it.next();
            
            // Only tables whose columns are not managed are pruned. This runs last in
            // processReplacements, after logical objects were remapped, so columns referenced by
            // the new logical items are still in use.
            if(dstImpl.getColumnsAreManaged() == false){
                dstImpl.removedUnusedUnresolvedColumns();
            }
        }
    }

    /**
     * Updates qualified columns for the given DataSourceTable. 
     * 
     * @param logicalTable the data source table in the map
     * @throws MetadataException the exception to throw when encountering
     * problems updatingn columns.
     * @param phyTable the replacement physical Table
     */
     private void updateQualifiedColumns(DataSourceTableImpl2 logicalTable, Table phyTable)
         throws MetadataException {

         List phyColumns = phyTable.getColumns();
         List qColumns = logicalTable.getColumns();
         
         ListIterator qcIt = qColumns.listIterator();
         while(qcIt.hasNext()){
             QualifiedColumnImpl qc = (QualifiedColumnImpl)qcIt.next();
             Column rPhyCol = null;
             // find matching physical column
             ListIterator pcIt = phyColumns.listIterator();
             // The first physically equivalent column wins. Later matches are ignored.
             while(pcIt.hasNext() && (rPhyCol == null)){
                 Column pc = (Column)pcIt.next();
                 if(qc.isPhysicallyEquivalent(pc)){
                     rPhyCol = pc;
                 }
             }
             
             Column qculColumn = qc.getColumn();
             // if not found, then create unresolved.
             if(rPhyCol == null){
                 // An unresolved column that already belongs to this table is reused instead of
                 // making another placeholder.
                 if(qculColumn.isUnresolved() && qculColumn.getOwningTable().equals(phyTable))
                 {
                     rPhyCol = qculColumn;
                 }
                 else{
                     // Create placeholder.
                     Column column = (Column)ExternalResourceType.Column.createUnresolvedPhysicalResource();
                     if (column instanceof ResourceRelationshipInterface) {
                         ((ResourceRelationshipInterface)column).setUnresolvedProperties(qculColumn);
                         ((ResourceRelationshipInterface)column).setUnresolvedParentResource(phyTable);
                     }
                     rPhyCol = column;
                 }
             }
             // Identity comparison avoids replacing a column with itself.
             if( qculColumn != rPhyCol ){
                 qc.replaceResource(qculColumn, rPhyCol, _map, true);
             }
         }
     }

    private void replaceLogicalObjects(List<? super Reason> successReasons)
        throws MetadataException {

        List logicalMediators = _mediatedResourceManager.getListOfReplacementHierarchyByLowestType(
                                                                                                   ExternalResourceType.Column);
        Iterator iter = logicalMediators.iterator();

        while(iter.hasNext()) {
            List mediatorList = (List)iter.next();

            // The last entry is the lowest-level mediator.
            if(!mediatorList.isEmpty()) {
                // The last entry of each hierarchy is the lowest-level, column, mediator.
                Object mediator = mediatorList.get(mediatorList.size() - 1);
               
                if(mediator instanceof LogicalColumnReplacementMediator2){
                    LogicalColumnReplacementMediator2 lColMediator = (LogicalColumnReplacementMediator2)mediator;

                    ReplacementMediator2 brMedParent = lColMediator.getParent();
                    
                    // Should always be a logical table mediator
                    if(brMedParent instanceof LogicalTableReplacementMediator2){
                        LogicalTableReplacementMediator2 lTabMediator = (LogicalTableReplacementMediator2)brMedParent;
                        BasicResource brColTarget = lColMediator.getReplacementObject();
                        if(brColTarget != null){
                            PhysicalResource prColTarget = brColTarget.getPhysicalResource();
                            if(prColTarget instanceof Column){
                                BasicResource brColSource = lColMediator.getSourceObject();
                                PhysicalResource prColSource = brColSource.getPhysicalResource();
    
                                if(prColSource instanceof QualifiedColumn){
                                    
                                    // pass a reference of the old qc here we will replace with the new.
                                    // First get replacement Table.
                                    BasicResource targetParentTable = lTabMediator.getReplacementObject();
                                    if(targetParentTable instanceof LogicalTableReplacementMediator2.LogicalTableBasicResource){
                                        LogicalTableReplacementMediator2.LogicalTableBasicResource ltbr = (LogicalTableReplacementMediator2.LogicalTableBasicResource) targetParentTable;
                                        
                                        // The replacement is expected to be a DataSourceTableImpl2.
                                        BasicResourceReplacementMediator2 brrm = ltbr.getModifyingMediator();
                                        BasicResource br = brrm.getSourceObject();
                                        PhysicalResource pr = br.getPhysicalResource();
                                        // The qualified column is looked up in the data source
                                        // table that the table mediator modifies, so the new
                                        // qualified column belongs to that table.
                                        if(pr instanceof DataSourceTable){
                                            DataSourceTableImpl2 phyTable = (DataSourceTableImpl2)pr;
                                            // get the new (target) qualifiedColumn
                                            QualifiedColumn targetQC = phyTable.getQualifiedColumn((Column)prColTarget);
                                            // we don't care about qc's that are pointing to a column already 
                                            if(!prColSource.equals(targetQC)){
                                                replaceQualifiedColumnInTheMap((QualifiedColumn)prColSource,targetQC);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else {
                        if (_logger != null) {
                            _logger.debug(MessageFormat.format("Cannot process mediator {0} because parent mediator {1} is not a LogicalTableReplacementMediator2 (it was a {2})", lColMediator, brMedParent, brMedParent.getClass().getSimpleName()));
                        }
                     }
                }
            }
        }
    }

    /**
     * Processes the list of mediators and changes references of objects
     * changed by the mediators. 
     * @return The List of Reason objects associated with success in
     * processing the changes to the Map.
     * @throws MetadataException Thrown on error
     */
    public List<Reason> processReplacements()
        throws MetadataException {

        List<Reason> successReasons = new ArrayList();

        //Need to validate 
        if (_dataSourcesValidated == false) {
            // This is done once per instance, because the flag stays set.
            validateDataSources();
        }
        // log original Map
        logXMLChanges("Map XML: No Changes: ");

        // Order is very important here-ish. Replace server and schemas first
        // then physical resources tables etc.
        // then we can resync managed columns and add unused columns for any new replacement objects.
        // then we can replace logical objects - so far they have not previously been not changed.
        // then delete columns not used from any duplicate tables, might as well be in place for existing too 
        
        replaceParentPhysicalResources(successReasons);
        logXMLChanges("Map XML: Server/Schema updates: ");
        replaceQualifiedObjects(successReasons);
        logXMLChanges("Map XML: Replace DS/Physical updates: ");
        StructureOfData structureOfData = _map.getStructure();
        // The column steps apply only to relational maps. OLAP maps only get their cube labels
        // synced.
        if (structureOfData.isRelational()) {
            List<DataSourceTableImpl2> dsts = _map.getObjects(false, DataSourceTableImpl2.class);
            addNewDSTColumns(dsts, successReasons);
            logXMLChanges("Map XML: Add new table data source column management:  ");
            replaceLogicalObjects(successReasons);
            logXMLChanges("Map XML: Replace logical objects management:  ");
            removeDSTColumns(dsts, successReasons);
            logXMLChanges("Map XML: Remove table data source column management:  ");
        } else if (structureOfData.isOLAP()) {
            replaceDSCLabel(successReasons);
        }

        // Log all the Successful mapping reasons.
        if (_logger != null && _logger.isTraceEnabled()) {
            // Reasons are only formatted when trace logging is on.
            Locale viewerLocale = LocaleUtilities.getDefaultViewerLocale(_map);

            for(Reason successReason : successReasons) {
                _logger.trace("Success Reason: " + successReason.getReasonString(viewerLocale));
            }
        }
        return successReasons;
    }
    
    /**
     * Replaces the old qualified column with the new one in every business item of the map.
     * 
     * @param oldResource the qualified column to replace
     * @param newResource the replacing qualified column
     */
    private void replaceQualifiedColumnInTheMap(QualifiedColumn oldResource, QualifiedColumn newResource) throws MetadataException {
        // Every business item gets the replaceResource call. Items that do not reference the old
        // column are passed to it as well.
        List allBusinessItems = _map.getObjects(true, BusinessItem.class);
        Iterator it = allBusinessItems.iterator();
        while (it.hasNext()){
            BusinessModelObject bmo = (BusinessModelObject) it.next();
            bmo.replaceResource(oldResource, newResource, _map, true);
        }
    }
    
    private void logXMLChanges(String message) {
        try {
            // The map is only serialized when trace logging is on, because toXML covers the whole
            // map.
            if (_logger != null && _logger.isTraceEnabled()) {
                if (message != null) {
                    _logger.trace(message + _map.toXML(0));
                }
            }
        } catch (MetadataException e) {
            // The logger is non-null here, because the exception can only come from inside the
            // guarded block.
            _logger.trace("Could not log " + message + " because of following exception: " + e.getLocalizedMessage());
        }
    }
    
    /**
     * Returns a List of DataSource objects for the given PhysicalResource.
     * 
     * @param res PhysicalResource to locate DataSources for
     * @return the List of DataSource objects for the given PhysicalResource
     * @throws MetadataException Thrown for MetadataExceptions
     */
    private List getDataSourcesForPhysicalResource(PhysicalResource res) throws MetadataException {

        List returnValue = null;

        if (isValidDataSourcePhysicalResource(res)) {

            // Lists are cached per physical resource, and an empty list is stored on a miss. Later
            // calls add to the same list, and the entries from createDataSourceMappings are kept.
            returnValue = (List)_physicalResourceToDataSourceListMapping.get(res);
            if (returnValue == null) {
                returnValue = new ArrayList();
                _physicalResourceToDataSourceListMapping.put(res, returnValue);
            }

            boolean isRRI = false;
            if (res instanceof ResourceRelationshipInterface) {
                isRRI = true;
            }

            Iterator iter = _originalDataSourceResources.iterator();
            while (iter.hasNext() && returnValue != null) {
                IntermediateSource ds = (IntermediateSource)iter.next();
                PhysicalResource dsPhysical = null;
    
                if (ds instanceof DataSourceTable) {
                    DataSourceTable dst = (DataSourceTable)ds;
                    dsPhysical = dst.getTable();
                }
                else if (ds instanceof DataSourceCube) {
                    DataSourceCube dsc = (DataSourceCube)ds;
                    dsPhysical = dsc.getCube();
                }
                else if (ds instanceof QualifiedColumn) {
                    QualifiedColumn qC = (QualifiedColumn)ds;
                    dsPhysical = qC.getColumn();
                }
                else {
                    // We don't know this type so we don't wish to even try to
                    // process it.
                    throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter(
                                                                                             "DataSourceReplacementMediator.unableToProcessType.fmt.txt",
                                                                                             ds.getClass()));
                }

                // If there is a DS physical issue then we may not change
                // the data source since it is unable to work anyway.
                if (dsPhysical != null) {

                    boolean isPhyEq = false;
                    //The other thing is equivalent
                    if (isRRI){
                        if( ((ResourceRelationshipInterface)res).isPhysicallyEquivalent(dsPhysical)){
                            isPhyEq = true;
                        }
                    }
                    else if(dsPhysical instanceof ResourceRelationshipInterface){
                        // we can now be explicit about casting cause we did the other test first.
                        if( ((ResourceRelationshipInterface)dsPhysical).isPhysicallyEquivalent(res)){
                            isPhyEq = true;
                        }                        
                    }
                    if (isPhyEq) {
                        // A match also requires dsPhysical to carry relationship information. When
                        // it has a parent, the parent chain must match all the way up.
                        if (dsPhysical instanceof ResourceRelationshipInterface) {
                            ResourceRelationshipInterface dsPhysicalRelation = (ResourceRelationshipInterface)dsPhysical;
                            if (dsPhysicalRelation.hasParentResource()) {
                                if (validateParentsEquivalent(dsPhysical, res)) {
                                    if (returnValue.contains(ds) == false) {
                                        returnValue.add(ds);
                                    }
                
                                    continue;
                                }
                            }
                            else {
                                if (returnValue.contains(ds) == false) {
                                    returnValue.add(ds);
                                }    
                            }
                        }
                    }
                }
            }
            
            if(returnValue == null){
                Logger log = LogManager.getLogger(this.getClass());
                log.debug("DataSourceReplacementMediator2: Unable to find DataSource for: " + res + ", Class="+res.getClass().getName());
            }
        }

        return returnValue;
    }

    private boolean isValidDataSourcePhysicalResource(PhysicalResource res){
        // Anything not listed counts as a data source resource, for example tables, columns and
        // cubes.
        boolean returnValue = true;

        // Servers, libraries, schemas, OLAP members and JFS resources are not data sources
        if (res instanceof SASWorkspaceServer) {
            returnValue = false;
        }
        else if (res instanceof SASLibrary) {
            returnValue = false;
        }
        else if (res instanceof SASOlapServer) {
            returnValue = false;
        }
        else if (res instanceof Measure) {
            returnValue = false;
        }
        else if (res instanceof OlapSchema) {
            returnValue = false;
        }
        else if (res instanceof Dimension) {
            returnValue = false;
        }
        else if (res instanceof Level) {
            returnValue = false;
        }
        else if (res instanceof Hierarchy) {
            returnValue = false;
        }
        else if (res instanceof JFSResource) {
            returnValue = false;
        }
        else if (res instanceof CalculatedMember) {
            returnValue = false;
        }
        else if (res instanceof NamedSet) {
            returnValue = false;
        }
        return returnValue;
    }

    /**
     * Checks the parent of each of the resources and makes sure each parent
     * of each is equal (does a null check). Continues up the chain until one
     * resource is null or the parent of each is not physically equivalent.
     * @param dsPhysical The physical resource that the DataSource references.
     * @param res The new physical resource that we are changing the mapping for.
     * @return Indicates whether the parents of the two given resources are
     * equal to each other in a consistent manner.
     * @throws MetadataException thrown by MD calls
     */
    private boolean validateParentsEquivalent(PhysicalResource dsPhysical, PhysicalResource res) throws MetadataException{
        // Walks both parent chains in step. It is true when the chains reach the same object, when
        // the data-source side has no parent, or when both parents are null. It is false on any
        // null or non-equivalent pair. Example: column, table, library are compared level by level
        // up to the library. Both arguments must implement ResourceRelationshipInterface.
        boolean returnValue = false;
        
        if(dsPhysical == res){
            returnValue = true;
        }
        else if(dsPhysical == null){
            returnValue = false;
        }
        else if(res == null){
            returnValue = false;
        }
        else{
            // This method should not be called in any other manner, so we can assume to cast here.
            ResourceRelationshipInterface dsRelation = (ResourceRelationshipInterface)dsPhysical;
            ResourceRelationshipInterface resRelation = (ResourceRelationshipInterface)res;
            
            if(dsRelation.hasParentResource()){

                PhysicalResource dsParent = dsRelation.getParentResource();
                PhysicalResource resParent = resRelation.getParentResource();

                if(dsParent != null){
                    // Recursion continues only while the parents at this level are physically
                    // equivalent.
                    if( ((ResourceRelationshipInterface)dsParent).isPhysicallyEquivalent(resParent)){
                        returnValue = validateParentsEquivalent(dsParent, resParent);
                    }
                }
                else{
                    if(resParent == null){
                        returnValue = true;
                    }
                }
            }
            else{
                // With no parent on the data-source side, the parent of res is not checked.
                returnValue = true;
            }
        }
        return returnValue;
    }
    
    /**
     * Returns the stored List that contains Reason objects associated with
     * DataSources that were unable to be automated.
     * @return the stored List that contains Reason objects associated
     * with the errors that prevented data sources from being automated.
     * @throws MetadataException thrown for any metadata exceptions.
     */
    public List<Reason> getReasonsUnableToProcess() throws MetadataException {
        
        //Success or failure of validation is irrelevant -- the most important thing
        //is that this method is returning the reasons accumulated from validating.
        if (_dataSourcesValidated == false) {
            validateDataSources();
        }
        // This returns the field itself, so callers share the list.
        return _reasonsUnableToProcess;
    }

}
