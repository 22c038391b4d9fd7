package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter;

import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.ei.RemoteEIWorkspaceImpl;
import com.ralnoro.analytics.mfg.warranty.core.filter.DataFilterAttributeFilter;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.ByIdListInUserNamespaceAttributeFilter;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.SmartObjectInfo;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.Schema;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.DataSelectionAttributeMetadataReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.OptionsTableEntry;
import com.ralnoro.analytics.mfg.warranty.core.project.RemoteProjectImpl;
import com.ralnoro.analytics.mfg.warranty.core.report.RemoteReportWorkspaceImpl;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserIdentity;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputField;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldHolder;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValue;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAnalysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.event.client.EIAnalysisEvent;
import com.ralnoro.analytics.mfg.warranty.coreapi.event.client.ProjectNodeEvent;
import com.ralnoro.analytics.mfg.warranty.coreapi.event.client.ReportEvent;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.ComplexDataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.CompositeDataSelection;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSelection;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSelectionAttribute;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSelectionType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSource;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.FilterSubset;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.FilterSubsetProducer;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.ProductBuildOption;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.SimpleDataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.SubsettingDataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.WorkspaceFlag;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.ReportDescriptor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Writes data filter rows and their child tables. Statements are named by keys that SQLUtil
 * resolves, and they all run on the connection given to the constructor. The argument lists built
 * below must match the placeholders of the statement each key names, in order.
 */
public class DataFilterWriter extends MetadataReader {
	public DataFilterWriter(SQLUtil sqlUtil, Connection dbx) {
		super(sqlUtil, dbx);
	}

    /**
     * Persist a data filter.
     * @param f The data filter.
     * 
     * @return The ID of the persisted data filter.
     */
    public ID persistDataFilter(DataFilter f, Collection<SmartObjectInfo> createdFilterSmartObjectInfo) throws WarrantyException {
    	return persistDataFilter(f, createdFilterSmartObjectInfo, true);
	}
	
    /**
     * Persist a data filter.
     * @param f The data filter.
     * @param overrideOwner Should the data filters owner be overridden by the session user?
     * 
     * @return The ID of the persisted data filter.
     */
    public ID persistDataFilter(DataFilter f, Collection<SmartObjectInfo> createdFilterSmartObjectInfo, boolean overrideOwner) throws WarrantyException {
    	return persistDataFilter(f, createdFilterSmartObjectInfo, overrideOwner, false);
	}
	
    /**
     * Persist a data filter.
     * @param f The data filter.
     * @param overrideOwner Should the data filters owner be overridden by the session user?
     * @param copyFSOwner Should the filter subset owner of the data filter be kept?
     * 
     * @return The ID of the persisted data filter.
     */
    public ID persistDataFilter(DataFilter f, Collection<SmartObjectInfo> createdFilterSmartObjectInfo, boolean overrideOwner, boolean copyFSOwner) throws WarrantyException {
        // This runs first so that the owner of a filter subset that is not kept never reaches the
        // insert. setFilterSubsetInformation below may set an owner again when it reuses an
        // existing filter subset.
        if (!copyFSOwner) {
	        //the filter subset owner is not kept, so clear it
	    	f.setFilterSubsetOwner(null);
        }
        
        // A new ID is derived from the filter type, so the type must be known before persisting.
        // An ID that is already set is kept, which lets callers choose it.
        if (f.getId() == null) {
            ID id = IDHelper.newFilterId(f.getType());
            f.setId(id);
        }

        if (overrideOwner) {
	        // Set the owner.
        	UserIdentity userIdentity = getSessionInfo().getUserIdentity();
        	f.setOwner(userIdentity);
        }
        
        // Set the created date.
        Date now = null;
        // When both dates are missing they share one timestamp, so a new filter has equal created
        // and modified dates. Dates that are already set are never overwritten here.
        if (f.getCreatedDate() == null) {
            now = new Date();
            f.setCreatedDate(now);
        }

        if (f.getModifiedDate() == null) {
            if (now == null) {
                now = new Date();
            }
            f.setModifiedDate(now);
        }
        
        // This must follow the date step: setFilterSubsetInformation compares this filter's
        // modified date with the linked filter's to decide whether a filter subset can be reused.
        if (f instanceof FilterSubsetProducer) {
			setFilterSubsetInformation((FilterSubsetProducer) f);
        }

        // Validation and the name check run before any child table is written, so a rejected
        // filter leaves no child tables behind.
        assertValidDataFilter(f);
        assertNamespaceUniqueness(f);

        //handle persisting child tables
        if (DataFilterType.PRODUCT.equals(f.getType())) {
			// Child tables are written before the main row. For a product selection this may
			// assign or clear the build option component ID that the insert below reads.
			persistProductSelectionChildTables((DataSelection) f);
        } else if (DataFilterType.CLAIM.equals(f.getType())) {
            persistDataSelectionAttributes(f.getId(), ((DataSelection) f).getInputFields());
        }

		// This must run before the arguments are gathered, because the insert reads the data
		// sources and data types it sets.
		if (DataFilterType.isCompositeDataSelectionType(f.getType())) {
	        // composite data filters take their data sources and types from their components
			setDataSourcesAndTypes((CompositeDataSelection) f);
		}

        PreparedStatement stmt = null;
        try {
        	// The first ten arguments are the same for every type. The type-specific ones follow
        	// in the order the named statement expects.
        	List<Object> sqlArgs = new ArrayList<Object>();
        	sqlArgs.add(f.getId());
        	sqlArgs.add(f.getName());
        	sqlArgs.add(f.getDescription());
        	sqlArgs.add(f.getOwner());
        	sqlArgs.add(f.getCreatedDate());
        	sqlArgs.add(f.getModifiedDate());
        	sqlArgs.add(f.getWarrantyType());
        	sqlArgs.add(f.getDataSources());
        	sqlArgs.add(f.getWorkspaceFlag());
        	sqlArgs.add(f.getBasedOnDataSelectionId());
        	
        	String sqlKey = null;
        	
            if (DataFilterType.PRODUCT.equals(f.getType())) {
                sqlKey = "userdl.insert.PSC";
                sqlArgs.add(f.getDataTypes());
                sqlArgs.add(((DataSelection) f).getDataType().getDataMartTableId());
                //don't need to add the input fields to the product data filter row since they are stored in a separate child table
            	
                ID pbocId = ((DataSelection) f).getProductBuildOptionComponentId();
                // A missing build option component ID is written as an empty string, not as null.
                if (pbocId != null) {
                	sqlArgs.add(pbocId);
                }
                else {
                	sqlArgs.add("");
                }
            }
            else if(DataFilterType.CLAIM.equals(f.getType())) {
                sqlKey = "userdl.insert.ESC";
                sqlArgs.add(f.getDataTypes());
                sqlArgs.add(((DataSelection) f).getDataType().getDataMartTableId());
                //don't need to add the input fields to the event data filter row since they are stored in a separate child table
            } 
            else if(DataFilterType.SIMPLE.equals(f.getType())) {
            	sqlKey = "userdl.insert.SDS";
            	sqlArgs.add(f.getDataTypes());
            	sqlArgs.add(((SimpleDataFilter) f).getProductDataSelectionId());
            	sqlArgs.add(((SimpleDataFilter) f).getClaimDataSelectionId());
            	sqlArgs.add(((SimpleDataFilter) f).getSubsetDataSelectionComponentId());
            	sqlArgs.add(((FilterSubsetProducer) f).getFilterSubsetId());
            	sqlArgs.add(((FilterSubsetProducer) f).getFilterSubsetVersion());
            	sqlArgs.add(new Double(((FilterSubsetProducer) f).getSize()));
				sqlArgs.add(getSQLUtil().handlePossibleNullDateValue(((FilterSubsetProducer) f).getWarehouseRefreshDate()));
				sqlArgs.add(getSQLUtil().handlePossibleNullDateValue(((FilterSubsetProducer) f).getETLRefreshDate()));
            	sqlArgs.add(((FilterSubsetProducer) f).getFilterSubsetOwner());
				sqlArgs.add(new Boolean(((FilterSubsetProducer) f).getHasFilterOptionsTable()));
            }
            else if(DataFilterType.COMPLEX.equals(f.getType())) {
            	sqlKey = "userdl.insert.CDS";
            	sqlArgs.add(((ComplexDataFilter) f).getDataSourceGroupId());
            	sqlArgs.add(((ComplexDataFilter) f).getDataFilterIds());
            	sqlArgs.add(((ComplexDataFilter) f).getSubsetDataSelectionComponentId());
            	sqlArgs.add(((FilterSubsetProducer) f).getFilterSubsetId());
            	sqlArgs.add(((FilterSubsetProducer) f).getFilterSubsetVersion());
            	sqlArgs.add(new Double(((FilterSubsetProducer) f).getSize()));
				sqlArgs.add(getSQLUtil().handlePossibleNullDateValue(((FilterSubsetProducer) f).getWarehouseRefreshDate()));
				sqlArgs.add(getSQLUtil().handlePossibleNullDateValue(((FilterSubsetProducer) f).getETLRefreshDate()));
				sqlArgs.add(((FilterSubsetProducer) f).getFilterSubsetOwner());
				sqlArgs.add(new Boolean(((FilterSubsetProducer) f).getHasFilterOptionsTable()));
            } else {
            	
            	// Every type other than PRODUCT, CLAIM, SIMPLE and COMPLEX is treated as a
            	// subsetting filter. The subsetting insert has no data types and no filter options
            	// table flag.
            	sqlKey = "userdl.insert.SUBSETTING";
            	sqlArgs.add(((SubsettingDataFilter) f).getDataSourceGroupId());
            	sqlArgs.add(((SubsettingDataFilter) f).getAnalysisTypeChain());
            	sqlArgs.add(((SubsettingDataFilter) f).getDrillType());
            	sqlArgs.add(((FilterSubsetProducer) f).getFilterSubsetId());
            	sqlArgs.add(((FilterSubsetProducer) f).getFilterSubsetVersion());
            	sqlArgs.add(new Double(((FilterSubsetProducer) f).getSize()));
				sqlArgs.add(getSQLUtil().handlePossibleNullDateValue(((FilterSubsetProducer) f).getWarehouseRefreshDate()));
				sqlArgs.add(getSQLUtil().handlePossibleNullDateValue(((FilterSubsetProducer) f).getETLRefreshDate()));
            	sqlArgs.add(((FilterSubsetProducer) f).getFilterSubsetOwner());
            }
                        
            stmt = getSQLUtil().executePreparedStatement(
	            getSqlConnection(),
	            sqlKey,
	            sqlArgs.toArray(),
	            null,
	            null,
	            false);
            
            // Only filters in the filter workspace are reported to the collector, and the
            // collector may be null.
            if (createdFilterSmartObjectInfo != null && f.isInFilterWorkspace()) {
            	createdFilterSmartObjectInfo.add(SmartObjectInfo.dataFilter2SmartObjectInfo(f));
            }
        }
        catch (SQLException e) {
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem saving data filter: " + f, e);
        }
        finally {
            getSQLUtil().closeStatement(stmt);
        }

        return f.getId();
    }

    /**
     * Persist the new definition of a data filter. A data filter outside the filter workspace loses its link to
     * the filter it was based on and gets a revised name.
     * 
     * @param f The data filter to be updated with the new definition. 
     * @param deletedFilterSmartObjectInfo The deleted smart objects.
     * @param fireEvents Fire object change events.
     */
    public void updateDataFilterDefinition(DataFilter f, Collection deletedFilterSmartObjectInfo, boolean fireEvents) throws WarrantyException {
    	// Only existing filters can be updated, so the ID must already be set.
    	if (f == null || f.getId() == null) {
            throw new IllegalArgumentException("null data filter or ID: " + f);
        }
        
        // Subsetting filters are read-only here. updateDataFilterDefinitionInPlace rejects them
        // too.
        if (f instanceof SubsettingDataFilter) {
            throw new UnsupportedOperationException("Cannot change the definition of a subsetting data selection: " + f);
        }
        
        // Update the modified date
        f.setModifiedDate(new Date());
        
        if (f instanceof FilterSubsetProducer) {
        	// A project data node keeps its filter subset ID unless another filter is reported to
        	// use it, in which case it gets a fresh ID with the rest of the information cleared.
        	// In every other workspace the information is simply cleared.
        	if ( WorkspaceFlag.PROJECT_WORKSPACE_DN.equals(f.getWorkspaceFlag()) ){
        		// the filter subset may be reused elsewhere, in which case this filter needs a new one
				if (isFilterSubsetUsedByOthers(f.getId(), ((FilterSubsetProducer) f).getFilterSubsetId()) ){
					((FilterSubsetProducer) f).clearFilterSubsetInformation();
					((FilterSubsetProducer) f).setFilterSubsetId(IDHelper.newFilterSubsetId(f.getType()));
				}
			} else{
				((FilterSubsetProducer) f).clearFilterSubsetInformation();
			}
        }

        // revisedNameTemplate also serves as the flag that the name was revised. The project node
        // rename and the container updates below only rename when it is not null.
        String revisedNameTemplate = null;
        
        // a data filter outside the filter workspace that is based on another one loses that link
        if (!f.isInFilterWorkspace()) {
        	// A filter that is not based on another one keeps its name and gets no template.
        	if (f.getBasedOnDataSelectionId() != null) {
        		f.setBasedOnDataSelectionId(null);
        		
        		// revise the name to show that the definition no longer follows the one it was based on
                revisedNameTemplate = com.ralnoro.analytics.mfg.warranty.core.RB.getStringResource("revised.filter.name.fmt.txt", getSessionInfo().getLocale());
                f.setName(MessageFormat.format(revisedNameTemplate, f.getName()));
            }
        }
        
        // The definition is saved before the project node and the containing filters are touched,
        // so those steps work on the stored new definition.
        saveDataFilterDefinitionChanges(f, deletedFilterSmartObjectInfo);
        
        //if the data filter is a PN then also update the ProjectNode name if it was changed due to revision
        if (revisedNameTemplate != null && WorkspaceFlag.PROJECT_WORKSPACE_DN.equals(f.getWorkspaceFlag())) {
        	getProjectNodeWriter().updateProjectNodeNameFromDefinitionId(f.getId(), f.getName());
        }
        
        // Every filter containing this one is rewritten with a new modified date, even when the
        // name was not revised.
        breakDataFilterLinkageAndResetModDateOfComponents(f.getId(), revisedNameTemplate);
        
        if (fireEvents) {
        	fireUpdateEvents(f);
        }
    }

    /**
     * Persist the new definition of a data filter and fire the update events.
     * 
     * @param f The data filter to be updated with the new definition. 
     * @param deletedFilterSmartObjectInfo The deleted smart objects.
     */
    public void updateDataFilterDefinition(DataFilter f, Collection deletedFilterSmartObjectInfo) throws WarrantyException {
    	updateDataFilterDefinition(f, deletedFilterSmartObjectInfo, true);
    }
    
    /**
     * Update the subsetting filter id of a simple or complex data filter.
     * Note that the method does not change the modification date or the workspace link.
     * 
     * @param dfId the filter id
     * @param ssfId the subsetting filter id
     */
    public void updateSubsettingFilterId(ID dfId, ID ssfId) throws WarrantyException {
		// Only the subsetting filter ID column changes. The arguments are the new value, then the
		// filter ID for the row match.
		ArrayList sqlArgs = new ArrayList();
		String sqlKey;
		if (IDHelper.isSimpleFilterId(dfId)) {
			sqlKey = "userdl.update.SDS.subsettingFilterId";
		}
		else if (IDHelper.isComplexFilterId(dfId)) {
			sqlKey = "userdl.update.CDS.subsettingFilterId";
		}
		else {
            // IDs that are neither simple nor complex are rejected before any SQL runs.
            throw new IllegalArgumentException("Invalid ID for simple or combined filter subset ID update: " + dfId.getInternalRep());
		}

		PreparedStatement stmt = null;
		try {
			sqlArgs.add(ssfId);
			sqlArgs.add(dfId);
			stmt = getSQLUtil().executePreparedStatement(getSqlConnection(), sqlKey, sqlArgs.toArray(), null, null, false);
		}
		catch(SQLException e) {
			throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem updating data filter: " + dfId.getInternalRep(), e);
		}
		finally {
			getSQLUtil().closeStatement(stmt);
		}
	}

    
    /**
     * Replace the definition of a data filter outside the filter workspace in place with the definition of the
     * filter workspace data filter it is to be based on.
     * 
     * @param currFilter The non-filter workspace data filter to be updated with the new definition. 
     * @param fwsDataFilter The filter workspace data filter whose definition is used; if null, the one currFilter is based on is read. 
     */
    public void updateDataFilterDefinitionInPlace(DataFilter currFilter, DataFilter fwsDataFilter) throws WarrantyException {
    	if (currFilter == null) {
    		throw new IllegalArgumentException("null currFilter");
    	}
    	
    	if (currFilter.isInFilterWorkspace()) {
    		throw new IllegalArgumentException("in filter workspace: " + currFilter);
    	}
    	
		// With no source given, the filter that currFilter is based on is read. If there is no
		// link either, the method changes nothing.
		if (fwsDataFilter == null && currFilter.getBasedOnDataSelectionId() != null) {
			fwsDataFilter = getDataFilterReader().readDataFilter(currFilter.getBasedOnDataSelectionId());
		}
    	
    	// A source that is missing or outside the filter workspace also makes the call a no-op.
    	if (fwsDataFilter != null && fwsDataFilter.isInFilterWorkspace()) {
	    	if (!currFilter.getType().equals(fwsDataFilter.getType())) {
	    		throw new IllegalArgumentException("Data filters of different types: curr=" + currFilter.getType() + ", fws=" + fwsDataFilter.getType());
	    	}
	    	
	    	// collects the smart objects touched by the update
	    	Collection smartObjectCollector = new ArrayList(0);
	     
	    	// Product and claim selections are copied field by field. Composites need their
	    	// components replaced first.
	    	if (DataFilterType.isDataSelectionType(currFilter.getType())) {
	    		updateDataSelectionInPlace((DataSelection) fwsDataFilter, (DataSelection)currFilter, null, smartObjectCollector);
	    	} else {
	    		
	    		if (currFilter.getType().equals(DataFilterType.SIMPLE)) {
	    			// The current filter's own product and claim selections are overwritten in
	    			// place. Their IDs, and so the simple filter's references to them, stay the
	    			// same.
	    			DataSelection currProducts = (DataSelection) getDataFilterReader().readDataFilter(((SimpleDataFilter)currFilter).getProductDataSelectionId());
	    			DataSelection newProducts = (DataSelection) getDataFilterReader().readDataFilter(((SimpleDataFilter)fwsDataFilter).getProductDataSelectionId());
	    			updateDataSelectionInPlace(newProducts, currProducts, null, smartObjectCollector);
	    			
	    			DataSelection currClaims = (DataSelection) getDataFilterReader().readDataFilter(((SimpleDataFilter)currFilter).getClaimDataSelectionId());
	    			DataSelection newClaims = (DataSelection) getDataFilterReader().readDataFilter(((SimpleDataFilter)fwsDataFilter).getClaimDataSelectionId());
	    			updateDataSelectionInPlace(newClaims, currClaims, null, smartObjectCollector);
	    			
	    			//holds the final id to be persisted with the filter: a copy of the filter workspace filter's sufComp, if any
	    			ID sufCompId = ((SimpleDataFilter)fwsDataFilter).getSubsetDataSelectionComponentId();
	    			// The source's subsetting component is copied rather than shared, so the
	    			// updated filter owns its own. If the component cannot be read, the reference
	    			// is dropped.
	    			if (sufCompId != null) {
	    				SubsettingDataFilter wsSufComp = (SubsettingDataFilter)getDataFilterReader().readDataFilter(sufCompId);

	    				if (wsSufComp != null) {
	        				sufCompId = copyDataFilter(wsSufComp, WorkspaceFlag.PROJECT_WORKSPACE_COMP, false, new ArrayList(0), true);
	    				}
	    				else {
	    					sufCompId = null;
	    				}
	    			}

	    			//create a clone of the filter based on and then set it's ID to the one being updated
	    			SimpleDataFilter clone = (SimpleDataFilter)fwsDataFilter.clone(currFilter.getWorkspaceFlag());
	    			clone.setId(currFilter.getId());

	    			//need to override the products/claims/sufComp with the ones we just saved
	    			clone.setProductDataSelectionId(((SimpleDataFilter)currFilter).getProductDataSelectionId());
	    			clone.setClaimDataSelectionId(((SimpleDataFilter)currFilter).getClaimDataSelectionId());

	    			//keep the filter subset owner of the filter being updated
	    			clone.setFilterSubsetOwner(((SimpleDataFilter)currFilter).getFilterSubsetOwner());
	    			
	    			//need to override with the filter subset component that we just copied
	    			clone.setSubsetDataSelectionComponentId(sufCompId);
	    			
	    			// This must be computed before setBasedOnDataSelectionId overwrites the link
	    			// further down.
	    			boolean changingBasedOn = !fwsDataFilter.getId().equals(currFilter.getBasedOnDataSelectionId());
	    			
	    			//if we have changed what we're based on then we won't be able to reuse our existing part of subset
	    			if ( changingBasedOn ){
		    			clone.clearFilterSubsetInformation();
	    			}
	        		
    		        clone.setBasedOnDataSelectionId(fwsDataFilter.getId());

	        		// When the link is unchanged and the clone has no filter subset version, the
	        		// current filter's filter subset is carried over. That only happens if the
	        		// current filter has both an ID and a non-empty version.
	        		if ( !changingBasedOn && getSQLUtil().isNullOrEmpty(clone.getFilterSubsetVersion()) && ((FilterSubsetProducer) currFilter).getFilterSubsetId() != null  && !getSQLUtil().isNullOrEmpty(((FilterSubsetProducer) currFilter).getFilterSubsetVersion()) ) {
	        			clone.setFilterSubsetInformation(((FilterSubsetProducer) currFilter).getFilterSubsetInformation());
	        		}

	        		// With a version set, the information is kept as is. Without one, it is looked
	        		// up from the filter the clone is now based on.
	        		setFilterSubsetInformation(clone);
	        		//now we can finally persist the cloned definition	        		
	        		saveDataFilterDefinitionChanges(clone, smartObjectCollector);
		    	} 
	    		else if (currFilter.getType().equals(DataFilterType.COMPLEX)) {
	    			// Every component of the source is copied as a project component.
	    			// saveDataFilterDefinitionChanges then deletes the current components that the
	    			// new list no longer holds.
	    			List newFilterComponentIds = ((ComplexDataFilter)fwsDataFilter).getDataFilterIds();
	    			int nComponents = newFilterComponentIds.size();
	    	    	List copyIds = new ArrayList(nComponents);
	    	    	// This is passed as createNewName, so the copied components keep the source
	    	    	// names.
	    	    	boolean copyIsForADataReport = false;

                    for (int i = 0; i < nComponents; i++) {
	    	    		ID cid = (ID)newFilterComponentIds.get(i);
	    	    		DataFilter component = getDataFilterReader().readDataFilter(cid);
	    	    		// copyDataFilter still treats a component that has a subsetting component
	    	    		// as part of a subsetting chain, whatever is passed here.
	    	    		ID copyId = copyDataFilter(component, WorkspaceFlag.PROJECT_WORKSPACE_COMP, copyIsForADataReport, smartObjectCollector, false);
	    	    		copyIds.add(copyId);
	    	    	}

	    			ID sufCompId = ((ComplexDataFilter)fwsDataFilter).getSubsetDataSelectionComponentId();
	
	    			if (sufCompId != null) {
		    			SubsettingDataFilter wsSufComp = (SubsettingDataFilter)getDataFilterReader().readDataFilter(sufCompId);
		
		    			if (wsSufComp != null) {
			    			sufCompId = copyDataFilter(wsSufComp, WorkspaceFlag.PROJECT_WORKSPACE_COMP, false, new ArrayList(0), true);
		    			}
		    			else {
		    				sufCompId = null;
		    			}
	    			}
	
	    			ComplexDataFilter clone = (ComplexDataFilter)fwsDataFilter.clone(currFilter.getWorkspaceFlag());
	    			clone.setId(currFilter.getId());
	    			clone.setDataFilterIds(copyIds);
		    		clone.setFilterSubsetOwner(((ComplexDataFilter)currFilter).getFilterSubsetOwner());
	    	    	clone.setSubsetDataSelectionComponentId(sufCompId);
	       		
	           		boolean changingBasedOn = !fwsDataFilter.getId().equals(currFilter.getBasedOnDataSelectionId());
	           	
	           		//if we have changed what we're based on then we won't be able to reuse our existing part of subset
	        		if ( changingBasedOn ){
		    			clone.clearFilterSubsetInformation();
	        		}

        		    clone.setBasedOnDataSelectionId(fwsDataFilter.getId());

	        		if ( !changingBasedOn && getSQLUtil().isNullOrEmpty(clone.getFilterSubsetVersion()) && ((FilterSubsetProducer) currFilter).getFilterSubsetId() != null  && !getSQLUtil().isNullOrEmpty(((FilterSubsetProducer) currFilter).getFilterSubsetVersion()) ) {
	        			clone.setFilterSubsetInformation(((FilterSubsetProducer) currFilter).getFilterSubsetInformation());
	        		}
	        		
	        		setFilterSubsetInformation(clone);
	        		//now we can finally persist the cloned definition
	        		saveDataFilterDefinitionChanges(clone, smartObjectCollector);
	        	} 
	    		else if (currFilter.getType().equals(DataFilterType.SUBSETTING)) {
	    			throw new UnsupportedOperationException("Subsetting data filters are read-only can cannot be udpated: " + currFilter.getId());
	    		}
	    	}
    	}
    	
    	// Reached in every case, including the no-op ones above.
    	return;
    }
    
    /**
     * Copy the definition of the source data selection into the target data selection and link the one outside
     * the filter workspace to the one inside it.
     * 
     * @param source The data selection used as the source for the new definition. 
     * @param target The data selection to be updated with the new definition. 
     * @param newName The name for both target and source if not null.
     * @param deletedFilterSmartObjectInfo The deleted smart objects.
     */
    public void updateDataSelectionInPlace(DataSelection source, DataSelection target, String newName, Collection deletedFilterSmartObjectInfo) throws WarrantyException {
		// The target ID is saved first because the clone below replaces the target with a copy of
		// the source.
		ID targetId = target.getId();
		// Only the local reference changes; the caller's target object keeps its old state. The
		// clone takes the target's workspace flag.
		target = (DataSelection) source.clone(target.getWorkspaceFlag());
		target.setId(targetId);
    	
		if (newName != null) {
			source.setName(newName);
			target.setName(newName);
		}

    	//clean out based on link before saving
		source.setBasedOnDataSelectionId(null);
    	target.setBasedOnDataSelectionId(null);

		// Only the selection outside the filter workspace gets a link. When both are inside or
		// both are outside, nothing is saved at all.
		if (source.isInFilterWorkspace() && !target.isInFilterWorkspace()) {
	    	//link the target to the source
			target.setBasedOnDataSelectionId(source.getId());

			//make sure to break linkage to pbo component
			if (DataFilterType.PRODUCT.equals(target.getType())) {
				target.setProductBuildOptionComponentId(null);
			}

			saveDataFilterDefinitionChanges(target, deletedFilterSmartObjectInfo);
	    	// Without a new name the source row is left as stored, including its link.
	    	if (newName != null) {
    			saveDataFilterDefinitionChanges(source, deletedFilterSmartObjectInfo);
	    	}

		}
		else if (target.isInFilterWorkspace() && !source.isInFilterWorkspace()) {
	    	//link the source to the target
	    	source.setBasedOnDataSelectionId(target.getId());
			// Both are saved: the source because its link changed, the target because it now holds
			// the source's definition.
			saveDataFilterDefinitionChanges(source, deletedFilterSmartObjectInfo);
			saveDataFilterDefinitionChanges(target, deletedFilterSmartObjectInfo);
		}
	}
    
    /**
     * Saves the definition changes of an existing data filter and deletes the components it no longer uses.
     * 
     * @param f The data filter.
     */
    public void saveDataFilterDefinitionChanges(DataFilter f, Collection<SmartObjectInfo> deletedFilterSmartObjectInfo) throws WarrantyException {
        // The same checks as on insert apply to every saved definition.
        assertValidDataFilter(f);
        assertNamespaceUniqueness(f);

		if (DataFilterType.isCompositeDataSelectionType(f.getType())) {
	        // composite data filters take their data sources and types from their components
			setDataSourcesAndTypes((CompositeDataSelection) f);
		}
		
		//get the original definition in order to identify components to be deleted
		List origFilterComponentIds = null;
		ID origSufCompId = null;
		
		// The stored components are read before the update so that those dropped by the new
		// definition can be deleted afterwards. Filters in the filter workspace never have
		// components deleted here.
		if (!f.isInFilterWorkspace() && DataFilterType.isCompositeDataSelectionType(f.getType())) {
			CompositeDataSelection orig = (CompositeDataSelection)getDataFilterReader().readDataFilter(f.getId());
			if (orig != null) {
				origFilterComponentIds = orig.getDataFilterIds();
				origSufCompId = orig.getSubsetDataSelectionComponentId();
			}
		}

        //handle persisting child tables
        if (DataFilterType.PRODUCT.equals(f.getType())) {
			// Child tables are rewritten before the main row, as on insert.
			persistProductSelectionChildTables((DataSelection) f);
        } else if (DataFilterType.CLAIM.equals(f.getType())) {
            persistDataSelectionAttributes(f.getId(), ((DataSelection) f).getInputFields());
        }
        
    	PreparedStatement stmt = null;
    	try {
    		String sqlKey = null;
        	List<Object> sqlArgs = new ArrayList<Object>();
        	
            if (DataFilterType.PRODUCT.equals(f.getType())) {
                sqlKey = "userdl.update.PSC";
            	sqlArgs.add(f.getName());
            	sqlArgs.add(f.getDescription());
            	sqlArgs.add(f.getCreatedDate());
            	sqlArgs.add(f.getModifiedDate());
            	sqlArgs.add(f.getBasedOnDataSelectionId());
            	sqlArgs.add(f.getWarrantyType());
            	sqlArgs.add(f.getDataSources());
        		sqlArgs.add(f.getDataTypes());
            	sqlArgs.add(((DataSelection)f).getDataType().getDataMartTableId());
                ID pbocId = ((DataSelection) f).getProductBuildOptionComponentId();
                if (pbocId != null) {
                	sqlArgs.add(pbocId);
                }
                else {
                	// A missing build option component ID is stored as an empty string, as on
                	// insert.
                	sqlArgs.add("");
                }
            }
            else if(DataFilterType.CLAIM.equals(f.getType())) {
                sqlKey = "userdl.update.ESC";
            	sqlArgs.add(f.getName());
            	sqlArgs.add(f.getDescription());
            	sqlArgs.add(f.getCreatedDate());
            	sqlArgs.add(f.getModifiedDate());
            	sqlArgs.add(f.getBasedOnDataSelectionId());
            	sqlArgs.add(f.getWarrantyType());
            	sqlArgs.add(f.getDataSources());
        		sqlArgs.add(f.getDataTypes());
            	sqlArgs.add(((DataSelection)f).getDataType().getDataMartTableId());
            } else if(DataFilterType.SIMPLE.equals(f.getType())) {
                sqlKey = "userdl.update.SDS";
            	sqlArgs.add(f.getName());
            	sqlArgs.add(f.getDescription());
            	sqlArgs.add(f.getCreatedDate());
            	sqlArgs.add(f.getModifiedDate());
            	sqlArgs.add(f.getBasedOnDataSelectionId());
            	sqlArgs.add(f.getWarrantyType());
            	sqlArgs.add(f.getDataSources());
            	sqlArgs.add(f.getDataTypes());
            	sqlArgs.add(((SimpleDataFilter)f).getProductDataSelectionId());
            	sqlArgs.add(((SimpleDataFilter)f).getClaimDataSelectionId());
            	sqlArgs.add(((SimpleDataFilter)f).getSubsetDataSelectionComponentId());
            	sqlArgs.add(((FilterSubsetProducer) f).getFilterSubsetId());
            	sqlArgs.add(((FilterSubsetProducer) f).getFilterSubsetVersion());
            	sqlArgs.add(new Double(((FilterSubsetProducer) f).getSize()));
				sqlArgs.add(getSQLUtil().handlePossibleNullDateValue(((FilterSubsetProducer) f).getWarehouseRefreshDate()));
				sqlArgs.add(getSQLUtil().handlePossibleNullDateValue(((FilterSubsetProducer) f).getETLRefreshDate()));
            	sqlArgs.add(((FilterSubsetProducer) f).getFilterSubsetOwner());
            }
            else if(DataFilterType.COMPLEX.equals(f.getType())) {
                sqlKey = "userdl.update.CDS";
            	sqlArgs.add(f.getName());
            	sqlArgs.add(f.getDescription());
            	sqlArgs.add(f.getCreatedDate());
            	sqlArgs.add(f.getModifiedDate());
            	sqlArgs.add(f.getBasedOnDataSelectionId());
            	sqlArgs.add(f.getWarrantyType());
            	sqlArgs.add(f.getDataSources());
            	sqlArgs.add(((ComplexDataFilter)f).getDataSourceGroupId());
            	sqlArgs.add(((ComplexDataFilter)f).getDataFilterIds());
            	sqlArgs.add(((ComplexDataFilter)f).getSubsetDataSelectionComponentId());
            	sqlArgs.add(((FilterSubsetProducer) f).getFilterSubsetId());
            	sqlArgs.add(((FilterSubsetProducer) f).getFilterSubsetVersion());
            	sqlArgs.add(new Double(((FilterSubsetProducer) f).getSize()));
				sqlArgs.add(getSQLUtil().handlePossibleNullDateValue(((FilterSubsetProducer) f).getWarehouseRefreshDate()));
				sqlArgs.add(getSQLUtil().handlePossibleNullDateValue(((FilterSubsetProducer) f).getETLRefreshDate()));
            	sqlArgs.add(((FilterSubsetProducer) f).getFilterSubsetOwner());
            }
            else if(DataFilterType.SUBSETTING.equals(f.getType())) {
                // A subsetting filter only has its name, description, link and analysis type chain
                // rewritten.
                sqlKey = "userdl.update.SUBSETTING";
            	sqlArgs.add(f.getName());
            	sqlArgs.add(f.getDescription());
            	sqlArgs.add(f.getBasedOnDataSelectionId());
            	sqlArgs.add(((SubsettingDataFilter)f).getAnalysisTypeChain());
            }

        	// A type with no statement skips the row update but is still propagated and cleaned up
        	// below.
        	if (sqlKey != null) { 
	        	// The ID always goes last, for the row match of every update statement.
	        	sqlArgs.add(f.getId());
	            stmt = getSQLUtil().executePreparedStatement(
		            getSqlConnection(),
		            sqlKey,
		            sqlArgs.toArray(),
		            null,
		            null,
		            false);
        	}
        }
        catch (SQLException e) {
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem updating data filter: " + f, e);
        }
        finally {
            getSQLUtil().closeStatement(stmt);
        }
        
        // Name and description are pushed to the filters based on this one, and update events
        // fire, even when only the definition changed.
        propagateDataFilterDescriptionUpdate(f);
		
		//delete original components no longer used
		if (origFilterComponentIds != null) {
			// Components still listed in the new definition are kept. Each dropped one is deleted
			// together with its own components.
			List newFitlerComponentIds = ((CompositeDataSelection) f).getDataFilterIds();
			int len = origFilterComponentIds.size();
			for (int i = 0; i < len; i++) {
				ID filterComponentId = (ID)origFilterComponentIds.get(i);
				if (!newFitlerComponentIds.contains(filterComponentId)) {
					getDataFilterDestructor().deleteDataFilterComponents(filterComponentId, deletedFilterSmartObjectInfo);
				}
			}
		}
		
		//delete original sufComp if no longer used
		if (origSufCompId != null) {
			ID currSufCompId = ((CompositeDataSelection) f).getSubsetDataSelectionComponentId();
			// The original subsetting component is deleted when it was removed or replaced by
			// another one.
			if (currSufCompId == null || !currSufCompId.equals(origSufCompId)) {
				getDataFilterDestructor().deleteDataFilter(origSufCompId, deletedFilterSmartObjectInfo);
			}
		}
    }
    /**
     * For all filters that contain the given filter break their link to the filter they are based on and reset
     * their modified date, then repeat for the filters containing those.
     * 
     * @param filterComponentId The id of the filter whose containing filters are to be updated.
     * @param revisedNameTemplate When not null it indicates that the name of the given filter has been revised to the current name.
     */
    private void breakDataFilterLinkageAndResetModDateOfComponents(ID filterComponentId, String revisedNameTemplate) throws WarrantyException {
    	// Subsetting filters are not walked, so the upward walk stops there.
    	DataFilterType compType = IDHelper.getDataFilterTypeFromFilterId(filterComponentId);
    	if (DataFilterType.SUBSETTING.equals(compType)) {
    		return;
    	}
    	
        // This walks upward: each filter containing this one is rewritten, then its own
        // containers, recursively, so the whole chain of containers gets a new modified date.
        Iterator dataFiltersThatContainTheComponent = getDataFilterDescriptorReader().componentOf(filterComponentId).iterator();

        while (dataFiltersThatContainTheComponent.hasNext()) {
        	DataFilterDescriptor dataFilter = (DataFilterDescriptor)dataFiltersThatContainTheComponent.next();
        	
        	// a filter that was based on another one loses that link, so its name is revised
        	boolean nameChange = (revisedNameTemplate != null && dataFilter.getBasedOnDataSelectionId() != null);
        	
        	// Only containers that were based on another filter get the revised name. The rest
        	// keep their name but are still rewritten.
        	if (nameChange) {
        		dataFilter.setName(MessageFormat.format(revisedNameTemplate, dataFilter.getName()));
        	}
        	
        	// These stay null for containers that are not project data nodes, so the statement
        	// writes nulls there.
        	ID filterSubsetId = null;
        	String fsVersion = null;
        	
        	//only project data nodes keep filter subset information
        	if (DataFilterType.isFilterSubsetProducerType(dataFilter.getType())) {
        		if (WorkspaceFlag.PROJECT_WORKSPACE_DN.equals(dataFilter.getWorkspaceFlag())) {
	    			// a composite whose filter subset is also used by others gets a new filter subset id, otherwise the current one is kept
	    			if ( DataFilterType.isCompositeDataSelectionType(dataFilter.getType()) && 
	    					isFilterSubsetUsedByOthers(dataFilter.getId(), dataFilter.getFilterSubsetId()) ){
	    				// A shared filter subset gets a fresh ID and no version, so the
	    				// container's filter subset has to be produced again.
	    				filterSubsetId = IDHelper.newFilterSubsetId(dataFilter.getType());
	    			} else{
	    		    	// An unshared filter subset keeps its ID and version, which are written
	    		    	// back unchanged.
	    		    	filterSubsetId = dataFilter.getFilterSubsetId();
	    		    	fsVersion = dataFilter.getFilterSubsetVersion();
	    			}
        		}
        	}
        	
        	String updateSql = null;
        	ArrayList args = new ArrayList();
        	
            // The product and claim statements take only name and date. The simple and complex
            // ones also take the filter subset ID and version.
            if (DataFilterType.PRODUCT.equals(dataFilter.getType())) {
                updateSql = "userdl.break.PSC_Linkage";
            	args.add(dataFilter.getName());
            	args.add(new Date());
            } else if (DataFilterType.CLAIM.equals(dataFilter.getType())) {
                updateSql = "userdl.break.ESC_Linkage";
            	args.add(dataFilter.getName());
            	args.add(new Date());
            } else if (DataFilterType.SIMPLE.equals(dataFilter.getType())) {
                updateSql = "userdl.break.SDS_Linkage";
            	args.add(dataFilter.getName());
            	args.add(new Date());
            	args.add(filterSubsetId);
            	args.add(fsVersion);
            } else if (DataFilterType.COMPLEX.equals(dataFilter.getType())) {
                updateSql = "userdl.break.CDS_Linkage";
            	args.add(dataFilter.getName());
            	args.add(new Date());
            	args.add(filterSubsetId);
            	args.add(fsVersion);
            }

            // Any other type is neither rewritten nor walked further.
            if (updateSql != null) {
        		Statement stmt = null;
        		try {
        			stmt = getSQLUtil().executeStatement(
        					getSqlConnection(),
        					updateSql,
        					args.toArray(),
        					"userdl.where.ID.eq",
        					new Object[]{dataFilter.getId()});

        		}
        		catch (SQLException e) {
        			throw new WarrantyException(ErrorCode.SQL_ERROR,
        					"Problem breaking linkage from " + dataFilter.getId() + " to " + dataFilter.getBasedOnDataSelectionId(), e);
        		}
        		finally {
        			getSQLUtil().closeStatement(stmt);
        		}

        		//if the data filter is a PN then also update the ProjectNode name if it was changed due to breaking the link
                if (WorkspaceFlag.PROJECT_WORKSPACE_DN.equals(dataFilter.getWorkspaceFlag()) && nameChange ) {
                	getProjectNodeWriter().updateProjectNodeNameFromDefinitionId(dataFilter.getId(), dataFilter.getName());
                }
                
                // repeat logic for any parent that references this filter
                breakDataFilterLinkageAndResetModDateOfComponents(dataFilter.getId(), revisedNameTemplate);
            }
        }
    }
	
    /**
     * Update the name and description of a data filter and of the data filters based on it.
     * 
     * @param f
     * @throws WarrantyException
     */
    public void updateDataFilterDescription(DataFilter f) throws WarrantyException {
    	if (f == null || f.getId() == null) {
            throw new IllegalArgumentException("null data filter or ID: " + f);
    	}
    	
    	// The new name is checked before anything is written.
    	assertNamespaceUniqueness(f);

        PreparedStatement stmt = null;
        try {
        	String sqlKey;
        	
            if (DataFilterType.PRODUCT.equals(f.getType())) {
                sqlKey = "userdl.update.PSC_Description";
            } else if(DataFilterType.CLAIM.equals(f.getType())) {
                sqlKey = "userdl.update.ESC_Description";
            } else if(DataFilterType.SIMPLE.equals(f.getType())) {
                sqlKey = "userdl.update.SDS_Description";
            } else if(DataFilterType.COMPLEX.equals(f.getType())) {
                sqlKey = "userdl.update.CDS_Description";
            } else if(DataFilterType.SUBSETTING.equals(f.getType())) {
                sqlKey = "userdl.update.SUBSETTING_Description";
            } else {
            	throw new UnsupportedOperationException("Unsupported: " + f);
            }
        	
            // Only name and description change; dates, links and filter subsets are untouched.
            stmt = getSQLUtil().executePreparedStatement(
	            getSqlConnection(),
	            sqlKey,
	            new String[] {f.getName(), f.getDescription()},
	            "userdl.where.ID.eq",
	            new ID[] { f.getId() },
	            false);
        }
        catch (SQLException e) {
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem updating data filter's description: " + f, e);
        }
        finally {
            getSQLUtil().closeStatement(stmt);
        }

        propagateDataFilterDescriptionUpdate(f);
    }

    /**
     * Update the name and description of the data filters based on the given data filter.
     * 
     * @param f
     * @throws WarrantyException
     */
    private void propagateDataFilterDescriptionUpdate(DataFilter f) throws WarrantyException {
        // The type comes from the ID, not from the object.
        DataFilterType ftype = IDHelper.getDataFilterTypeFromFilterId(f.getId());
        PreparedStatement stmt = null;
        try {
        	String sqlKey = null;
        	
            if (DataFilterType.PRODUCT.equals(ftype)) {
                sqlKey = "userdl.update.PSC_Description";
            } else if (DataFilterType.CLAIM.equals(ftype)) {
                sqlKey = "userdl.update.ESC_Description";
            } else if (DataFilterType.SIMPLE.equals(ftype)) {
                sqlKey = "userdl.update.SDS_Description";
            } else if (DataFilterType.COMPLEX.equals(ftype)) {
                sqlKey = "userdl.update.CDS_Description";
            } else if (DataFilterType.SUBSETTING.equals(ftype)) {
                sqlKey = "userdl.update.SUBSETTING_Description";
            }
        	
            if (sqlKey != null) {
	            // This rewrites the rows matched by the workspace link condition with this
	            // filter's ID, giving them this filter's name and description.
	            stmt = getSQLUtil().executePreparedStatement(
		            getSqlConnection(),
		            sqlKey,
		            new String[] {f.getName(), f.getDescription()},
		            "userdl.where.WSLINK.eq",
		            new ID[] { f.getId() },
		            false);
            	
	            // The statement is closed right away and nulled so that the finally block does not
	            // close it a second time.
	            getSQLUtil().closeStatement(stmt);
            	stmt = null;
	            
                // Project nodes named after this filter workspace filter are renamed to match.
                if (WorkspaceFlag.FILTER_WORKSPACE.equals(f.getWorkspaceFlag())) {
                    getProjectNodeWriter().updateProjectNodeNameFromBasedOnDSId(f.getType(), f.getId(),f.getName());
                }

                // Events only fire when an update statement ran.
                fireUpdateEvents(f);
            }
        }
        catch (SQLException e) {
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem propagating data filter's description update: " + f.getId(), e);
        }
        finally {
            getSQLUtil().closeStatement(stmt);
        }
    }

    /**
     * Fire the update events for the reports, project nodes and EI analyses that reference the given filter.
     * For a filter workspace filter the events are fired for the filters containing it or based on it.
     * 
     * @param f A data filter or a data filter descriptor.
     */
	public void fireUpdateEvents(Object f) throws WarrantyException
	{
		// The argument is either a DataFilter or a DataFilterDescriptor; anything else fails the
		// cast.
		ID filterId;
		WorkspaceFlag wsFlag;
		if (f instanceof DataFilter) {
			filterId = ((DataFilter)f).getId();
			wsFlag = ((DataFilter)f).getWorkspaceFlag();
		}
		else {
			filterId = ((DataFilterDescriptor)f).getId();
			wsFlag = ((DataFilterDescriptor)f).getWorkspaceFlag();
		}

		// A filter workspace filter has no referrers of its own here. Events are fired for the
		// filters that contain it or are based on it, each according to its own workspace flag.
		if (WorkspaceFlag.isFilterWorkspaceFlag(wsFlag)) {
			Collection componentOf = getDataFilterDescriptorReader().componentOf(filterId);
			Iterator itr = componentOf.iterator();
			while (itr.hasNext()) {
				DataFilterDescriptor descriptor = (DataFilterDescriptor)itr.next();
				fireUpdateEvents(descriptor);
			}
			
			Collection filtersBasedOnDSId = getDataFilterDescriptorReader().findDataFiltersBasedOnAnother(filterId);
			Iterator itr1 = filtersBasedOnDSId.iterator();
			while (itr1.hasNext()) {
				DataFilterDescriptor descriptor = (DataFilterDescriptor)itr1.next();
				fireUpdateEvents(descriptor);
			}
		}
		else if (WorkspaceFlag.isReportWorkspaceFlag(wsFlag)) {
			Collection referencing = getReportDescriptorReader().readReferencingReportDescriptors(filterId);
			if (!referencing.isEmpty()) {
				ArrayList reportIds = new ArrayList();
				Iterator itr = referencing.iterator();
				while (itr.hasNext()) {
					ReportDescriptor report = (ReportDescriptor)itr.next();
					reportIds.add(report.getId());
				}
				
				if (!reportIds.isEmpty()) {
					RemoteReportWorkspaceImpl.fireReportEvent(getSessionInfo(), reportIds, ReportEvent.EVENT_TYPE_UPDATE);
				}
			}
		}
		else if (WorkspaceFlag.isProjectWorkspaceFlag(wsFlag)) {
			Collection referencing = getProjectNodeDescriptorReader().readReferencingDataNodes(filterId, true, false);
			if (referencing != null && !referencing.isEmpty()) {
				Iterator itr = referencing.iterator();
				while (itr.hasNext()) {
					Object obj = itr.next();
					// Entries that are not project node descriptors, or that lack a project or
					// node ID, are skipped.
					if (obj instanceof ProjectNodeDescriptor) {
						ProjectNodeDescriptor pd = (ProjectNodeDescriptor)obj;
						if ((pd.getProjectId() != null) && (pd.getNodeId() != null)) {
							RemoteProjectImpl.fireProjectNodeEvent(getSessionInfo(), pd.getProjectId(), pd.getNodeId(), ProjectNodeEvent.EVENT_TYPE_UPDATE);
						}
                    }
				}
			}
		}
		else if (WorkspaceFlag.isEIWorkspaceFlag(wsFlag)) {
			Collection referencing = getEIAnalysisReader().readReferencingEIAnalyses(filterId);
			if (!referencing.isEmpty()) {
				ArrayList eiAnalysisIds = new ArrayList();
				Iterator itr = referencing.iterator();
				while (itr.hasNext()) {
					EIAnalysis eiAnalysis = (EIAnalysis)itr.next();
					eiAnalysisIds.add(eiAnalysis.getAnalysisId());
				}
				
				if (!eiAnalysisIds.isEmpty()) {
					RemoteEIWorkspaceImpl.fireEIAnalysisEvent(getSessionInfo(), eiAnalysisIds, EIAnalysisEvent.EVENT_TYPE_UPDATE);
				}
			}
		}
	}
	
	
	/**
	 * Gives the data filter a new filter subset ID and makes the session user its filter subset owner.
	 */
	public void updateDataFilterBreakFilterSubsetReuse (CompositeDataSelection dataFilter) throws WarrantyException {

		//clean out any existing filter subset information
		dataFilter.clearFilterSubsetInformation();
		
		//get the author
		UserIdentity author = getSessionInfo().getUserIdentity();
		// This only updates the object. The stored row gets the new filter subset ID, version
		// "001" and this owner through the statement below.
		dataFilter.setFilterSubsetOwner(author);
		
		//get needed info for sql update
		ID nonFwsDataFilterId = dataFilter.getId();
		DataFilterType nonFwsDataFilterType = IDHelper.getDataFilterTypeFromFilterId(nonFwsDataFilterId);
		ID subsettingFilterId = dataFilter.getSubsetDataSelectionComponentId();
		// This stays null for types other than simple or complex.
		String sqlKey = null;
		
        if (DataFilterType.SIMPLE.equals(nonFwsDataFilterType)) {
        	sqlKey = "userdl.update.SDS.breakFilterSubsetReuse";
        } else if (DataFilterType.COMPLEX.equals(nonFwsDataFilterType)) {
        	sqlKey = "userdl.update.CDS.breakFilterSubsetReuse";
        }    	
        
        //generate new fs id as for an initial filter subset creation
        ID filtersubsetId = IDHelper.newFilterSubsetId(dataFilter.getType());
        String fsVersion = "001";  //version of a new filter subset
        
        // The order must match the statement: filter subset ID, version, owner.
        Object[] sqlArgs = new Object[]{filtersubsetId, fsVersion, author};
        
        try{
        	breakFilterSubsetReuse(sqlKey, sqlArgs, nonFwsDataFilterId, subsettingFilterId);
        }
        catch(SQLException sqle){
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem breaking the filtersubset id from "+dataFilter.getFilterSubsetId() +" to "+filtersubsetId+ " on " +nonFwsDataFilterId, sqle);
        }
	}
	
	/**
     * Link the non-fws data filter to the fws data filter and give it a new filter subset ID as on initial creation.
     * 
	 * @param fwsDataFilterId The filter workspace data filter to link to.
	 * @param dataFilter The non-filter workspace data filter.
	 */
	public void updateDataFilterLinkageAndBreakFilterSubsetReuse(ID fwsDataFilterId, CompositeDataSelection dataFilter) throws WarrantyException{
		//get needed info for sql update
		ID nonFwsDataFilterId = dataFilter.getId();
		ID subsettingFilterId = dataFilter.getSubsetDataSelectionComponentId();
		DataFilterType nonFwsDataFilterType = IDHelper.getDataFilterTypeFromFilterId(nonFwsDataFilterId);
		String sqlKey = null;

        if (DataFilterType.SIMPLE.equals(nonFwsDataFilterType)) {
        	sqlKey = "userdl.update.SDS_Linkage.breakFilterSubsetReuse";
        } else if (DataFilterType.COMPLEX.equals(nonFwsDataFilterType)) {
        	sqlKey = "userdl.update.CDS_Linkage.breakFilterSubsetReuse";
        }    	
        
        // The IDs are checked before any ID is generated or SQL runs.
        assertDataFilterLinkage(fwsDataFilterId, nonFwsDataFilterId);

        //generate new fs id as for an initial filter subset creation
        ID filtersubsetId = IDHelper.newFilterSubsetId(dataFilter.getType());
        String fsVersion = "001";  //version of a new filter subset

        UserIdentity author = getSessionInfo().getUserIdentity();

        // The link ID comes first, then the same three values as in
        // updateDataFilterBreakFilterSubsetReuse.
        Object[] sqlArgs = new Object[]{fwsDataFilterId, filtersubsetId, fsVersion, author};
        
        try{
            breakFilterSubsetReuse(sqlKey, sqlArgs, nonFwsDataFilterId, subsettingFilterId);
        }
        catch(SQLException sqle){
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem breaking the filtersubset id and linking wslink "+fwsDataFilterId +" to " +nonFwsDataFilterId, sqle);
        }
	}

    /**
     * Updates the filter row, then makes the session user the filter subset owner of its
     * subsetting component, if there is one.
     */
    private void breakFilterSubsetReuse(String sqlKey, Object[] sqlArgs, ID nonFwsDataFilterId, ID subsettingFilterId) throws SQLException, WarrantyException {
    	Statement stmt = null;
    	try {
			stmt = getSQLUtil().executeStatement(
			getSqlConnection(),
			sqlKey,
			sqlArgs,
			"userdl.where.ID.eq",
			new Object[] {nonFwsDataFilterId});
		}
		finally {
			getSQLUtil().closeStatement(stmt);
		}
		
		// A component ID of any other type is left alone.
		if (subsettingFilterId != null){
			//reset the fs owner on the subsetting filter
			DataFilterType subsetType = IDHelper.getDataFilterTypeFromFilterId(subsettingFilterId);
			if (DataFilterType.SUBSETTING.equals(subsetType)) {
				setAuthorAsFSOwnerOnSubsettingFilter(subsettingFilterId);
			}
		}
    }
    
    private void setAuthorAsFSOwnerOnSubsettingFilter(ID subsettingFilterId) throws WarrantyException {
    	try{
    		Statement stmt = null;
    		try {
    			UserIdentity author = getSessionInfo().getUserIdentity();

    			String sqlKey = "userdl.update.SUBSETTING_FSOWNER";

    			stmt = getSQLUtil().executeStatement(
    					getSqlConnection(),
    					sqlKey,
    					new Object[]{author},
    					"userdl.where.ID.eq",
    					new Object[]{subsettingFilterId});
    		}
    		finally {
    			getSQLUtil().closeStatement(stmt);
    		}
    	}
    	catch(SQLException e) {
    		throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem clearing fsowner on subsetting filter id  "+subsettingFilterId, e);
    	}
    }
    
	/**
	 * @param fwsDataFilterId The filter workspace data filter to link to.
	 * @param nonFwsDataFilterId The non-filter workspace data filter to be linked.
	 */
	public void updateDataFilterLinkage(ID fwsDataFilterId, ID nonFwsDataFilterId) throws WarrantyException {
		// Checked before SQL: both IDs present, different, and of the same type.
		assertDataFilterLinkage(fwsDataFilterId, nonFwsDataFilterId);
		
        DataFilterType nonFwsDataFilterType = IDHelper.getDataFilterTypeFromFilterId(nonFwsDataFilterId);
        String sqlKey = null;
    	
        if (DataFilterType.PRODUCT.equals(nonFwsDataFilterType)) {
            sqlKey = "userdl.update.PSC_Linkage";
        } else if (DataFilterType.CLAIM.equals(nonFwsDataFilterType)) {
            sqlKey = "userdl.update.ESC_Linkage";
        } else if (DataFilterType.SIMPLE.equals(nonFwsDataFilterType)) {
            sqlKey = "userdl.update.SDS_Linkage";
        } else if (DataFilterType.COMPLEX.equals(nonFwsDataFilterType)) {
            sqlKey = "userdl.update.CDS_Linkage";
        } else if (DataFilterType.SUBSETTING.equals(nonFwsDataFilterType)) {
            sqlKey = "userdl.update.SUBSETTING_Linkage";
        }
        
        try {
	        // A type with no linkage statement makes the call a no-op.
	        if (sqlKey != null) {
	    		Statement stmt = null;
	    		try {
		    		stmt = getSQLUtil().executeStatement(
		    			getSqlConnection(),
		    			sqlKey,
		    			new Object[] {fwsDataFilterId},
		    			"userdl.where.ID.eq",
		    			new Object[] {nonFwsDataFilterId});
	    		}
	    		finally {
	    			getSQLUtil().closeStatement(stmt);
	    		}
	        }
        }
        catch(SQLException e) {
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem linking " + nonFwsDataFilterId + " to " + fwsDataFilterId, e);
        }
    }

	private void assertDataFilterLinkage(ID fwsDataFilterId, ID nonFwsDataFilterId) {
		if (fwsDataFilterId == null) {
			throw new IllegalArgumentException("null fwsDataFilterId");
		}
		
		if (nonFwsDataFilterId == null) {
			throw new IllegalArgumentException("null nonFwsDataFilterId");
		}
		
		// A filter cannot be linked to itself.
		if (fwsDataFilterId.equals(nonFwsDataFilterId)) {
			throw new IllegalArgumentException("fwsDataFilterId equals nonFwsDataFilterId");
		}

		DataFilterType fwsDataFilterType = IDHelper.getDataFilterTypeFromFilterId(fwsDataFilterId);
		DataFilterType nonFwsDataFilterType = IDHelper.getDataFilterTypeFromFilterId(nonFwsDataFilterId);

		if (!fwsDataFilterType.equals(nonFwsDataFilterType)) {
			throw new IllegalArgumentException(fwsDataFilterId + " is not the same data filter type as " + nonFwsDataFilterId);
		}
	}

    /**
     * Breaks the link of the given subsetting filter to the Filter Workspace and resets its name to the default
     * subsetting data filter name. The name of the project node is updated to match.
     * 
	 * @param sufId The id of the sufc.
     */
    public void breakSubsettingDataFilterLinkage(ID sufId) throws WarrantyException{
        try {
            // Only subsetting IDs are accepted.
            DataFilterType ftype = IDHelper.getDataFilterTypeFromFilterId(sufId);
            if(!DataFilterType.SUBSETTING.equals(ftype)) {
                throw new IllegalArgumentException("invalid sufId: " + sufId);
            }

            // The reset name comes from the default name resource in the session locale, and the
            // project node is renamed to it as well.
            String fName = com.ralnoro.analytics.mfg.warranty.core.RB.getStringResource("default.subsettingDataSelection.name.txt", getSessionInfo().getLocale());

            String sqlKey = "userdl.reset.SUBSETTING_Linkage_and_Name";

    		Statement stmt = null;
    		try {
                stmt = getSQLUtil().executeStatement(
    		        getSqlConnection(),
    		        sqlKey,
    		        new Object[]{fName},
    		        "userdl.where.ID.eq",
    		        new Object[]{sufId});
    		}
    		finally {
    			getSQLUtil().closeStatement(stmt);
    		}
        

    		//make sure the PNs name gets updated to match this one
    		getProjectNodeWriter().updateProjectNodeNameFromDefinitionId(sufId, fName);
        }
    	catch(SQLException e) {
    		throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem breaking link from " + sufId, e);
    	}
    }
    
    /**
     * Copy a data filter definition.
     * 
     * @param source the object to be cloned
     * @param wsFlag the workspace that the copy is in
     * @param createNewName Forces a copy name to be created.
     * @param createdFilterSmartObjectInfo
     * @param copyIsForASubsettingDataFilter If false, indicates that the requester only wants to copy the data selection and not as part of some subsetting data filter chain, e.g. Save As...
     * @return The ID of the persisted data filter.
     */
    public ID copyDataFilter(DataFilter source, WorkspaceFlag wsFlag, boolean createNewName, Collection createdFilterSmartObjectInfo, boolean copyIsForASubsettingDataFilter) throws WarrantyException  {
    	// By default the owner is overridden by the session user.
    	return copyDataFilter(source, wsFlag, createNewName, createdFilterSmartObjectInfo, copyIsForASubsettingDataFilter, true);
    }
    
    /**
     * Copy a data filter definition.
     * 
     * @param source the object to be cloned
     * @param wsFlag the workspace that the copy is in
     * @param createNewName Forces a copy name to be created.
     * @param createdFilterSmartObjectInfo
     * @param copyIsForASubsettingDataFilter If false, indicates that the requester only wants to copy the data selection and not as part of some subsetting data filter chain, e.g. Save As...
     * @param overrideOwner Should the data filters owner be overridden by the session user?
     * @return The ID of the persisted data filter.
     */
    public ID copyDataFilter(DataFilter source, WorkspaceFlag wsFlag, boolean createNewName, Collection<SmartObjectInfo> createdFilterSmartObjectInfo, boolean copyIsForASubsettingDataFilter, boolean overrideOwner) throws WarrantyException {
    	
    	if (source == null) {
    		throw new IllegalArgumentException("null source");
    	}
    	
    	// A composite with a subsetting component is always copied as part of a subsetting chain,
    	// whatever the caller passed. That decides both the component workspace flag and whether
    	// the source is linked to the copy.
    	copyIsForASubsettingDataFilter = copyIsForASubsettingDataFilter || isOfTypeSubsetting(source);
    	
    	//update the copy's ids and owner
    	DataFilter copy = copySourceFilter(source, wsFlag, overrideOwner);
    	
    	//set up the copy's workspace link and filter subset information
        boolean linkSourceToCopy = copyWslinkAndFilterSubsetInformation(source, copyIsForASubsettingDataFilter, overrideOwner, copy);
    	
        // The new name is set before the contents are copied; the components are renamed by their
        // own recursive copies.
        if (createNewName) {
           	copyFilterName(copy);
        }
    	
        // Example: a project data node copy puts its components in PROJECT_WORKSPACE_COMP.
        WorkspaceFlag compWsFlag = getWsFlag(wsFlag, copyIsForASubsettingDataFilter);
        
        //handles the filter data selection areas of the filter
        copyFilterContents(source, createNewName, createdFilterSmartObjectInfo, copyIsForASubsettingDataFilter, overrideOwner, copy, compWsFlag, null);
    	
        // A copy in the filter workspace does not keep the filter subset owner; any other copy
        // does.
        boolean copyFsOwner = true;
        if (copy.isInFilterWorkspace()) {
        	//a copy in the filter workspace does not keep the filter subset owner
        	copyFsOwner = false;
        }

    	//persist the "copied" filter
        persistDataFilter(copy, createdFilterSmartObjectInfo, overrideOwner, copyFsOwner);
        
        //link the source outside the filter workspace to its copy in the filter workspace
        if (linkSourceToCopy) {
	        // The link can only be written after the copy's row exists, so this comes after
	        // persisting.
	        if (copy.isInFilterWorkspace() && !source.isInFilterWorkspace()) {
	        	updateDataFilterLinkage(copy.getId(), source.getId());
	        }
        }

        return copy.getId();
    }
    
    /**
     * Copy an EI data selection definition.
     * 
     * @param type The EI type the copy is made for.
     */
    public ID copyEIDataFilter(DataFilter source, WorkspaceFlag wsFlag, EIType type, Collection createdFilterSmartObjectInfo, boolean overrideOwner) throws WarrantyException {
    	// Only analytical copies drop the filter subset owner.
    	boolean copyFsOwner = true;
    	
    	if (source == null) {
    		throw new IllegalArgumentException("null source");
    	}
    	
    	DataFilter copy = copySourceFilter(source, wsFlag, overrideOwner);
        
        // An analytical copy loses its link and filter subset information. A threshold copy keeps
        // its link only when the session user owns the source.
        if (EIType.ANALYTICAL.equals(type)) {
        	resetWsLinkAndClearFilterSubsetProducerInformation(copy);
        	copyFsOwner = false;
        } 
        else if (EIType.THRESHOLD.equals(type)) {
        	UserIdentity sessionUserIdent = getSessionInfo().getUserIdentity();
    		UserIdentity sourceUserIdent = source.getOwner();
    		
    		//if the active user does not own the source then break the based on link
    		if (!sessionUserIdent.equals(sourceUserIdent)) {
        		copy.setBasedOnDataSelectionId(null);
    		}
        }
        
        // EI copies never use the hidden filter workspace flag for components.
        WorkspaceFlag compWsFlag = getWsFlag(wsFlag, false);
        
        copyFilterContents(source, false, createdFilterSmartObjectInfo, false, overrideOwner, copy, compWsFlag, type);
        
        // The owner is overridden as the caller asks. The copy's components were already copied
        // through copyEIDataFilter with the same EI type.
        persistDataFilter(copy, createdFilterSmartObjectInfo, overrideOwner, copyFsOwner);
        
        return copy.getId();
    }

    /**
     * Copy the components and child tables of the source into the copy.
     * @param source
     * @param createNewName
     * @param createdFilterSmartObjectInfo
     */
	private void copyFilterContents(DataFilter source, boolean createNewName, Collection createdFilterSmartObjectInfo, boolean copyIsForASubsettingDataFilter, boolean overrideOwner, DataFilter copy, WorkspaceFlag compWsFlag, EIType eiType) throws WarrantyException {
		
        // A product copy drops the component ID. Persisting the copy then creates a new component
        // from its build option input fields.
        if (DataFilterType.PRODUCT.equals(copy.getType())) {
            // Clear product build options since the have different IDs now.
        	((DataSelection)copy).setProductBuildOptionComponentId(null);
        }
        else if (DataFilterType.isCompositeDataSelectionType(copy.getType())) {
        	// The subsetting component is copied first, so the copy refers to the new component
        	// before its other children are replaced.
        	ID sufCompId = ((CompositeDataSelection) copy).getSubsetDataSelectionComponentId();
        	if (sufCompId != null) {
        		copySimpleWithSubsettingComponentFilter(createNewName, createdFilterSmartObjectInfo, copyIsForASubsettingDataFilter, overrideOwner, copy,
        				compWsFlag, sufCompId, eiType);
        	}
        	
        	//once the copy of the possible sufComp has been done we can then update the "copy" filter with the appropriate children
        	if (DataFilterType.SIMPLE.equals(copy.getType()))
        	{
        		copySimpleFilterContents(source, createNewName, createdFilterSmartObjectInfo, copyIsForASubsettingDataFilter, overrideOwner, copy, compWsFlag, eiType);
        	}
        	else if (DataFilterType.COMPLEX.equals(copy.getType()))
        	{
        		copyComplexFilterContents(source, createNewName, createdFilterSmartObjectInfo, copyIsForASubsettingDataFilter, overrideOwner, copy, compWsFlag, eiType);
        	}
        } else if (DataFilterType.SUBSETTING.equals(copy.getType())) {
        	// Copies the source's drill info and data type options tables for the copy's ID. The
        	// copy's row itself is written later.
        	copySubsettingDataFilterChildTables(copy.getId(), source.getId());
        }
	}

	private void copySimpleWithSubsettingComponentFilter(boolean createNewName, Collection createdFilterSmartObjectInfo, boolean copyIsForASubsettingDataFilter, boolean overrideOwner, DataFilter copy, WorkspaceFlag compWsFlag, ID sufCompId, EIType eiType) throws WarrantyException {
		SubsettingDataFilter sufComp = (SubsettingDataFilter)getDataFilterReader().readDataFilter(sufCompId);
		
		// Inside an EI copy the component is copied the EI way as well.
		if (eiType != null) {
			sufCompId = copyEIDataFilter(sufComp, compWsFlag, eiType, createdFilterSmartObjectInfo,overrideOwner);
		}
		else {
			sufCompId = copyDataFilter(sufComp, compWsFlag, createNewName, createdFilterSmartObjectInfo, copyIsForASubsettingDataFilter, overrideOwner);
		}
		
		((CompositeDataSelection)copy).setSubsetDataSelectionComponentId(sufCompId);
	}

	private void copyComplexFilterContents(DataFilter source, boolean createNewName, Collection createdFilterSmartObjectInfo, boolean copyIsForASubsettingDataFilter, boolean overrideOwner, DataFilter copy, WorkspaceFlag compWsFlag, EIType eiType) throws WarrantyException {
    	// Components are copied in list order, so the new ID list keeps the order of the source.
    	List filterIds = ((ComplexDataFilter)copy).getDataFilterIds();
    	int nFilterIds = filterIds.size();
    	List newFilterIds = new ArrayList(nFilterIds);

        for (int i = 0; i < nFilterIds; i++) {
    		ID filterId = (ID)filterIds.get(i);
    		DataFilter component = getDataFilterReader().readDataFilter(filterId);
    		
			if (eiType != null) {
				filterId = copyEIDataFilter(component, compWsFlag, eiType, createdFilterSmartObjectInfo, overrideOwner);
			}
			else {
    			filterId = copyDataFilter(component, compWsFlag, createNewName, createdFilterSmartObjectInfo, copyIsForASubsettingDataFilter, overrideOwner);
			}
    		
    		newFilterIds.add(filterId);
    	}
    	
    	((ComplexDataFilter)copy).setDataFilterIds(newFilterIds);

        ((FilterSubsetProducer)copy).setHasFilterOptionsTable(((FilterSubsetProducer)source).getHasFilterOptionsTable());
        // The filter options table is copied only when the source has one.
        if (((FilterSubsetProducer)source).getHasFilterOptionsTable()) {
        	copyFilterOptionsChildTable(copy.getId(), source.getId());
        }
	}

	private void copySimpleFilterContents(DataFilter source, boolean createNewName, Collection createdFilterSmartObjectInfo, boolean copyIsForASubsettingDataFilter, boolean overrideOwner, DataFilter copy, WorkspaceFlag compWsFlag, EIType eiType) throws WarrantyException {
		//change the ID of the Product DS
    	ID productId = ((SimpleDataFilter)copy).getProductDataSelectionId();
		// The product and claim selections are always deep copied; the copy never shares them with
		// the source.
		DataSelection products = (DataSelection)getDataFilterReader().readDataFilter(productId);
		productId = copyDataFilter(products, compWsFlag, createNewName, createdFilterSmartObjectInfo, copyIsForASubsettingDataFilter, overrideOwner);
    	((SimpleDataFilter)copy).setProductDataSelectionId(productId);

    	//change the ID of the Event DS
    	ID claimId = ((SimpleDataFilter)copy).getClaimDataSelectionId();
		DataSelection claims = (DataSelection)getDataFilterReader().readDataFilter(claimId);
		claimId = copyDataFilter(claims, compWsFlag, createNewName, createdFilterSmartObjectInfo, copyIsForASubsettingDataFilter, overrideOwner);
    	((SimpleDataFilter)copy).setClaimDataSelectionId(claimId);

    	((FilterSubsetProducer)copy).setHasFilterOptionsTable(((FilterSubsetProducer)source).getHasFilterOptionsTable());
    	if (((FilterSubsetProducer)source).getHasFilterOptionsTable()) {
        	copyFilterOptionsChildTable(copy.getId(), source.getId());
    	}
	}
	
	/**
	 * Maps a workspace flag to the flag its components get. Flags not listed here are used
	 * unchanged.
	 */
	private WorkspaceFlag getWsFlag(WorkspaceFlag wsFlag,boolean copyIsForASubsettingDataFilter){
		
		WorkspaceFlag compWsFlag;
		
		// Example: PROJECT_WORKSPACE_DN maps to PROJECT_WORKSPACE_COMP.
		if (WorkspaceFlag.PROJECT_WORKSPACE_DN.equals(wsFlag)) {
        	compWsFlag = WorkspaceFlag.PROJECT_WORKSPACE_COMP;
        }
        else if (WorkspaceFlag.REPORT_WORKSPACE.equals(wsFlag)) {
        	compWsFlag = WorkspaceFlag.REPORT_WORKSPACE_COMP;
        }
        else if (WorkspaceFlag.EI_WORKSPACE.equals(wsFlag)) {
        	compWsFlag = WorkspaceFlag.EI_WORKSPACE_COMP;
        }
        else if (WorkspaceFlag.FILTER_WORKSPACE.equals(wsFlag)) {
        	//components of a subsetting copy in the filter workspace are kept hidden
        	if (copyIsForASubsettingDataFilter) {
        		compWsFlag = WorkspaceFlag.FILTER_WORKSPACE_HIDDEN;
        	}
        	else {
        		compWsFlag = wsFlag;
        	}
        }
        else {
        	compWsFlag = wsFlag;
        }
        
        return compWsFlag;
	}
	
    
	/**
	 * The first candidate is the copy name template. While that name is taken, the alternate
	 * template is used with 1, 2, 3 and so on until a name is free among the caller's filters of
	 * the same type.
	 */
	private void copyFilterName(DataFilter copy) throws WarrantyException{
		String origName = copy.getName();
        String template = com.ralnoro.analytics.mfg.warranty.core.RB.getStringResource("copy.filter.name.fmt.txt", getSessionInfo().getLocale());
        copy.setName(MessageFormat.format(template, origName));
        
        template = com.ralnoro.analytics.mfg.warranty.core.RB.getStringResource("altcopy.filter.name.fmt.txt", getSessionInfo().getLocale());
        int seqNo = 0;
        while (!isDataFilterNameUnique(copy)) {
            copy.setName(MessageFormat.format(template, new Object[] {origName, String.valueOf(++seqNo)}));
        }
	}
	
	/**
	 * Set up the workspace link and filter subset information of the copy. If the owner is overridden by a session user
	 * other than the source's owner, the link and information are cleared.
	 * 
	 * @return whether the source is to be linked to the copy
	 */
	private boolean copyWslinkAndFilterSubsetInformation(DataFilter source, boolean copyIsForASubsettingDataFilter, boolean overrideOwner, DataFilter copy) {
        boolean linkSourceToCopy = false;
    	
        UserIdentity sessionUserIdent = getSessionInfo().getUserIdentity();
		UserIdentity sourceUserIdent = source.getOwner();
		
		// The link and filter subset are adjusted per workspace move only when the owner is kept
		// or the session user already owns the source. In every other case both are reset.
		if (!overrideOwner || sessionUserIdent.equals(sourceUserIdent)) {
			 
			// Within the same workspace the link is kept as cloned.
			if (source.getWorkspaceFlag().equals(copy.getWorkspaceFlag())) {
				//a copy without fs version and link gets its filter subset information cleared
				if ((copy instanceof FilterSubsetProducer) && ((FilterSubsetProducer)copy).getFilterSubsetVersion() == null && copy.getBasedOnDataSelectionId() == null) {
					((FilterSubsetProducer)copy).clearFilterSubsetInformation();
					// After clearing, a project data node composite always gets a fresh filter
					// subset ID.
					if (DataFilterType.isCompositeDataSelectionType(copy.getType()) && WorkspaceFlag.PROJECT_WORKSPACE_DN.equals(copy.getWorkspaceFlag())) {
						((FilterSubsetProducer)copy).setFilterSubsetId(IDHelper.newFilterSubsetId(copy.getType()));
				    }
				}
			}
			
			// copy out of the filter workspace is based on the source
			else if (source.isInFilterWorkspace() && !copy.isInFilterWorkspace()) {
				 // A copy taken out of the filter workspace follows the source.
				 copy.setBasedOnDataSelectionId(source.getId());
				 if (copy instanceof FilterSubsetProducer) {
					 ((FilterSubsetProducer)copy).clearFilterSubsetInformation();
					 if (DataFilterType.isCompositeDataSelectionType(copy.getType()) && WorkspaceFlag.PROJECT_WORKSPACE_DN.equals(copy.getWorkspaceFlag())) {
							((FilterSubsetProducer)copy).setFilterSubsetId(IDHelper.newFilterSubsetId(copy.getType()));
					    }
				 }
			}
			else if (!source.isInFilterWorkspace() && copy.isInFilterWorkspace()) {
				// A copy brought into the filter workspace follows nothing. Instead the source is
				// linked to it afterwards, unless it belongs to a subsetting chain.
				copy.setBasedOnDataSelectionId(null);
				if (copy instanceof FilterSubsetProducer) {
					((FilterSubsetProducer)copy).clearFilterSubsetInformation();
				}
		    	
				if (!copyIsForASubsettingDataFilter) {
		    		linkSourceToCopy = true;
		    	}
	    	}
		}
		else {
			// A copy taken from another user's filter keeps neither the link nor the filter
			// subset.
			resetWsLinkAndClearFilterSubsetProducerInformation(copy);
		}

		return linkSourceToCopy;
	}
	
	/**
	 * @param copy
	 */
	private void resetWsLinkAndClearFilterSubsetProducerInformation(DataFilter copy) {
		// Shared by copying and analytical EI copies. Project data node composites end up with a
		// fresh filter subset ID.
		copy.setBasedOnDataSelectionId(null);
		if (copy instanceof FilterSubsetProducer) {
			((FilterSubsetProducer)copy).clearFilterSubsetInformation();
			if (DataFilterType.isCompositeDataSelectionType(copy.getType()) && WorkspaceFlag.PROJECT_WORKSPACE_DN.equals(copy.getWorkspaceFlag())) {
				((FilterSubsetProducer)copy).setFilterSubsetId(IDHelper.newFilterSubsetId(copy.getType()));
		    }
		}
	}
	
	/**
	 * Create a new clone and optionally reset the owner and set the id of the clone based on the source's type.
	 */
	private DataFilter copySourceFilter(DataFilter source, WorkspaceFlag wsFlag, boolean overrideOwner) {
        //create a cloned copy of the current filter definition
        DataFilter copy = source.clone(wsFlag);
        // The clone keeps the source owner unless it is overridden here.
        if (overrideOwner) {
	        UserIdentity ident = getSessionInfo().getUserIdentity();
	        copy.setOwner(ident);
        }
        // The copy always gets a new ID of its own type, so it never updates the source row.
        copy.setId(IDHelper.newFilterId(copy.getType()));
    	return copy;
	}
	
	/**
	 * True only for a composite that has a subsetting component.
	 */
	private boolean isOfTypeSubsetting(DataFilter source) {
        return DataFilterType.isCompositeDataSelectionType(source.getType()) && 
	        		((CompositeDataSelection) source).getSubsetDataSelectionComponentId() != null;
	}

    private void copyFilterOptionsChildTable(ID targetSufId, ID sourceSufId) throws WarrantyException {
        Statement stmt = null;
        try {
	        // The statement takes the target ID first, then the source ID.
	        stmt = getSqlConnection().createStatement();
	        getSQLUtil().executeSql(stmt, "userdl.copy.filterOptionsTable", new Object[]{targetSufId,sourceSufId}, false);
        }
        catch (SQLException e) {
    		throw new WarrantyException("Problem copying filter options child tables from " + sourceSufId + " to " + targetSufId, e);
        }
        finally {
            getSQLUtil().closeStatement(stmt);
        }
    }
    
    /**
     * Persist the necessary child tables for the product data selection:
     *   o Data selection variables table
     *   o Product build option definitions
     * 
     * @param f A product data selection.
     * @throws WarrantyException
     */
	private void persistProductSelectionChildTables(DataSelection f) throws WarrantyException {
		// The last build option seen supplies the data mart table ID for a new component row.
		ProductBuildOption lastPBO = null;
		
		List inputFields = f.getInputFields();
		ArrayList attributes = new ArrayList();
		ArrayList pboList = new ArrayList();
		int nFields = inputFields.size();
		for (int i = 0; i < nFields; i++) {
			InputField field = (InputField)inputFields.get(i);
			// Input fields are split into attributes and build options; fields of any other kind
			// are not stored.
			if ((Object)field instanceof DataSelectionAttribute) {
				attributes.add(field);
			}
			else if ((Object)field instanceof ProductBuildOption) {
				lastPBO = (ProductBuildOption)(Object)field;
				pboList.add(field);
			}
		}

		// Attributes are written for product selections as well, not only for claim selections.
		persistDataSelectionAttributes(f.getId(), attributes);

		// A new component is created only when there is none yet and at least one build option
		// exists.
		if (f.getProductBuildOptionComponentId() == null && !pboList.isEmpty()) {
			ID pbocid = IDHelper.newPBOCId();
			persistProductBuildOptions(pbocid, pboList, f.getDataType(), lastPBO.getDataMartTableId());
			f.setProductBuildOptionComponentId(pbocid);
		}
		else if (f.getProductBuildOptionComponentId() != null) {
			// An existing component with no build options left is deleted and its ID cleared, so
			// the main row stores an empty string.
			if(pboList.isEmpty()){
				DataFilterDestructor destructor = new DataFilterDestructor(getSQLUtil(), getSqlConnection());
				destructor.deleteProductBuildOptionComponent(f.getProductBuildOptionComponentId());
				f.setProductBuildOptionComponentId(null);
			}else{
				// A null data mart table ID skips the component row insert; only the child table
				// is written again.
				persistProductBuildOptions(f.getProductBuildOptionComponentId(), pboList, f.getDataType(), null);
			}
		}
	}
	
	/**
	 * Create the variable table and populate it with data selection definitions.
	 * 
	 * @param dataSelectionId The data selection ID
	 * @param attributes The variables
	 */
	private void persistDataSelectionAttributes(ID dataSelectionId, List attributes) throws WarrantyException  {
		long start = System.currentTimeMillis();
		Statement stmt = null;
		PreparedStatement pstmt = null;
		
    	try {
    		// The table name is derived from the data selection ID, and the table is created
    		// before any row is inserted.
    		String sql = getSQLUtil().getChildTableSQL(getSQLUtil().createDSChildTableName(dataSelectionId), "userdl.create.PorESC_VARS");
			stmt = getSqlConnection().createStatement();
			getSQLUtil().logSql(sql);
			stmt.executeUpdate(sql);
			getSQLUtil().closeStatement(stmt);
			stmt = null;
			
			sql = getSQLUtil().getChildTableSQL(getSQLUtil().createDSChildTableName(dataSelectionId), "userdl.insert.PorESC_attributes");
			int nFields = attributes.size();
			for (int i = 0; i < nFields; i++) {
				DataSelectionAttribute attr = (DataSelectionAttribute)attributes.get(i);
				List values = attr.getCurrentValues();
				if(values == null || values.isEmpty()){
					continue;
				}
				// Values are converted to their stored form before chunking, so the lengths are
				// measured on what is actually written.
				values = OptionsTableEntry.handleStoringInputFieldValues(attr.getType(), values);
				// One attribute can produce several rows, one per chunk, all with the same
				// attribute metadata.
				List dividedList = getDividedList(values);
				Iterator dividedListIterator = dividedList.iterator();
				while(dividedListIterator.hasNext()){
					values = (List) dividedListIterator.next();
				List varIds = attr.getVariableIds();
				String varType = attr.getVarType();
				String varFormat = attr.getVarFormat();
				String varInformat = attr.getVarInformat();
				Object logicalOperator = attr.getLogicalOperator();
					Object[] args = {attr.getId(), varIds, attr.getName(), attr.getLabel(), values, varType, varFormat, varInformat,
						logicalOperator != null ? logicalOperator : "",
						attr.getExclusionFlag() ? Boolean.TRUE : Boolean.FALSE};
					// The prepared statement is created for the first row and reused for the rest.
					// The finally block closes it.
					if(pstmt == null){
						pstmt = getSQLUtil().executePreparedStatement(getSqlConnection(), sql, args, null, null, false);
					}
					else{
						//reuse the existing prepared statement to avoid the overhead of re-creating it
						getSQLUtil().executePreparedStatement(pstmt, args, null);
					}
				}
			}
			
		}
        catch (SQLException e) {
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem saving data selection variables: " + dataSelectionId, e);
        }
    	finally {
    		getSQLUtil().closeStatement(stmt);
    		getSQLUtil().closeStatement(pstmt);
			// Timings are recorded on failure as well.
			long finish = System.currentTimeMillis();
			QueueUtil.writeTimingsToSummaryIndex("SQLTime", start, -1, finish);
    	}
	}
	
	/**
	 * Splits the values into chunks whose estimated text length stays under the 32000 limit; the
	 * callers write one row per chunk. The estimate starts at 500 for the name/value overhead and
	 * adds the value length plus 2 for the wrapping quotes, plus 1 for a separating comma after
	 * every value but the last. Example: values of length 20000 and 15000 give 500+20000+2+1 =
	 * 20503 after the first; the second brings it to 20503+15000+2 = 35505, which reaches the
	 * limit, so the result is [[first], [second]]. An empty input yields one empty chunk.
	 */
	private List getDividedList(List values){
		int totalLength = INPUT_FIELD_STORED_VALUES_PREFIX_LENGTH;
		List temp = new ArrayList();
		List dividedList = new ArrayList();
		Iterator itr = values.iterator();
		while(itr.hasNext()){
			Object val = itr.next();
			String valStr = null;
		    if(val instanceof InputFieldValue)
		    {
		    	InputFieldValue inputFieldValue = (InputFieldValue)val;
		   	 	valStr = inputFieldValue.getActualValue().toString();
		    }
		    else{
		    	valStr = val.toString();
		    }
		    // A value whose own estimate reaches the limit can never fit in a chunk, so it is left
		    // out with a console message and nothing is written for it. Example: a value of 31498
		    // characters gives 31498+500+2 = 32000 and is skipped.
		    if((valStr.length() + INPUT_FIELD_STORED_VALUES_PREFIX_LENGTH + "\"\"".length()) >= INPUT_FIELD_STORED_VALUES_LENGTH){
				System.out.println("The individual value length (Prefix Length + 2 + Value Length)[" + (valStr.length() + INPUT_FIELD_STORED_VALUES_PREFIX_LENGTH + "\"\"".length()) + "] should be less than the limit[" + INPUT_FIELD_STORED_VALUES_LENGTH + "], " + " ...skipping the invalid value...");
				continue;
			}
		    totalLength = totalLength + valStr.length();
		    totalLength = totalLength + "\"\"".length();//length of "" added by wrapping ','(comma) in quotes
		    // The comma is counted unless this is the same object as the last list element.
		    if(!(val == values.get(values.size() -1))){
			    totalLength = totalLength + ",".length();
			}
		    // Reaching the limit closes the values collected so far into a chunk. The current
		    // value opens the next chunk, and the total restarts at 500 plus this value's length
		    // and quotes.
		    if(totalLength >= INPUT_FIELD_STORED_VALUES_LENGTH){
		    	dividedList.add(temp);
		    	temp = new ArrayList();
				totalLength = INPUT_FIELD_STORED_VALUES_PREFIX_LENGTH;//assuming overhead for name value pair to be no more than 500
			    totalLength = totalLength + valStr.length();
			    totalLength = totalLength + "\"\"".length();//length of "" added by wrapping ','(comma) in quotes
			}
		    temp.add(val);
		}
		// The last chunk is always appended. After a split, temp is a fresh list that is not yet
		// in dividedList, so the identity test only matters when no split happened.
		if(dividedList.size() == 0){
	    	dividedList.add(temp);
		}
		else if(!(temp == dividedList.get(dividedList.size() -1))){
	    	dividedList.add(temp);
		}
		return dividedList;
	}
	
	/**
	 * Create the product build option component table and populate it with product build option definitions.
	 * 
	 * @param pbocId The product build option component ID
	 * @param pboList The product build options
	 */
	private void persistProductBuildOptions(ID pbocId, List pboList, DataType dataType, ID dmTableId)  throws WarrantyException {
		long start = System.currentTimeMillis();
		Statement stmt = null;
		PreparedStatement pstmt = null;
		
		try {
			// Only a new component gets its component row. Rewriting an existing one only writes
			// its child table.
			if (dmTableId != null) {
	    		stmt = getSQLUtil().executeStatement(
	    			getSqlConnection(),
	    			"userdl.insert.PBOC",
	    			new Object[]{pbocId, dmTableId, dataType.getDataSource().getWarrantyType(), dataType.getDataSource().getId(), dataType.getId()}, // placeholders and args
	    			null,
	    			null);
	    		
				getSQLUtil().closeStatement(stmt);
				stmt = null;
			}
			
    		String sql = getSQLUtil().getChildTableSQL(pbocId, "userdl.create.PBO_ChildTable");
			stmt = getSqlConnection().createStatement();
			getSQLUtil().logSql(sql);
			stmt.executeUpdate(sql);
			getSQLUtil().closeStatement(stmt);
			stmt = null;
			
			sql = getSQLUtil().getChildTableSQL(pbocId, "userdl.insert.PBO_ChildTable");
			int nFields = pboList.size();
			for (int i = 0; i < nFields; i++) {
				ProductBuildOption option = (ProductBuildOption)pboList.get(i);
				
				// Values are stored in converted form and chunked like data selection attributes.
				List values = OptionsTableEntry.handleStoringInputFieldValues(option.getType(), 
					option.getCurrentValues());
				Object logicalOperator = option.getLogicalOperator();
				List dividedList = getDividedList(values);
				Iterator dividedListIterator = dividedList.iterator();
				while(dividedListIterator.hasNext()){
					values = (List) dividedListIterator.next();
	    			Object[] args = {
						option.getId(),
						option.getName(),
						option.getLabel(),
						values,
						option.getSasVarType(),
						option.getSasFormat(), 
						option.getSasInformat(),
						logicalOperator,
						option.getExclusionFlag() 
					};
	    			
					if(pstmt == null){
						pstmt = getSQLUtil().executePreparedStatement(getSqlConnection(), sql, args, null, null, false);
					}
					else{
						//reuse the existing prepared statement to avoid the overhead of re-creating it
						getSQLUtil().executePreparedStatement(pstmt, args, null);
					}
				}
			}
		}
        catch (SQLException e) {
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem saving product build options: " + pbocId, e);
        }
    	finally {
    		getSQLUtil().closeStatement(stmt);
    		getSQLUtil().closeStatement(pstmt);
			long finish = System.currentTimeMillis();
			QueueUtil.writeTimingsToSummaryIndex("SQLTime", start, -1, finish);
    	}
	}

	/**
	 * Persist a subsetting data filter and its child tables.
	 * 
	 * @param suf The subsetting data filter.
	 * @param analId The root analysis ID.
	 * @param analType The analysis type that will drill into the subsetting data filter.
	 * @param drillIndices The drill indices.
	 * @param parentFilterId ID of the parent data filter
	 */
	public void persistSubsettingDataFilter(SubsettingDataFilter suf, ID analId, AnalysisType analType, List drillIndices, ID parentFilterId)
		throws WarrantyException {
		
		DataFilterReader freader = new DataFilterReader(getSQLUtil(), getSqlConnection());
		// The parent must exist; its filter subset and data sources are inherited.
		DataFilter parentFilter = freader.readDataFilter(parentFilterId);
		
		if (parentFilter == null) {
			throw new WarrantyException(ErrorCode.NO_SUCH_OBJECT_ERROR, parentFilterId.toString());
		}

        // An ID that is already set is kept, and the child tables below are named after it.
        if (suf.getId() == null) {
            ID id = IDHelper.newSubsettingFilterId();
            suf.setId(id);
        }

		// The subsetting filter takes over the parent's data sources, types and whole filter
		// subset, including its owner.
		suf.setDataSources(parentFilter.getDataSources());
		suf.setDataTypes(parentFilter.getDataTypes());
		suf.setFilterSubsetId(((FilterSubsetProducer)parentFilter).getFilterSubsetId());
		suf.setFilterSubsetVersion(((FilterSubsetProducer)parentFilter).getFilterSubsetVersion());
		suf.setSize(((FilterSubsetProducer)parentFilter).getSize());
		suf.setWarehouseRefreshDate(((FilterSubsetProducer)parentFilter).getWarehouseRefreshDate());
		suf.setETLRefreshDate(((FilterSubsetProducer)parentFilter).getETLRefreshDate());
		suf.setFilterSubsetOwner(parentFilter.getFilterSubsetOwner());

		// The analysis type chain becomes the parent's chain plus analType. A composite parent
		// contributes the chain of its subsetting component, or an empty chain if it has none.
		// Example: a parent chain [A] gives [A, analType].
		if (DataFilterType.SUBSETTING.equals(parentFilter.getType())) {
			List chain = ((SubsettingDataFilter)parentFilter).getAnalysisTypeChain();
			chain.add(analType);
			suf.setAnalysisTypeChain(chain);
			persistSubsettingDataFilterDrillInfo(analId, parentFilter, suf, drillIndices);
		}
		else {
			// The drill info is copied from the composite's subsetting component when there is
			// one, otherwise a first-level table is built.
			ID parentSufCompId = ((CompositeDataSelection)parentFilter).getSubsetDataSelectionComponentId();
			if (parentSufCompId != null) {
				SubsettingDataFilter parentSufComp = (SubsettingDataFilter)getDataFilterReader().readDataFilter(parentSufCompId);
				List chain = parentSufComp.getAnalysisTypeChain();
				chain.add(analType);
				suf.setAnalysisTypeChain(chain);
				persistSubsettingDataFilterDrillInfo(analId, parentSufComp, suf, drillIndices);
			}
			else {
				ArrayList chain = new ArrayList(1);
				chain.add(analType);
				suf.setAnalysisTypeChain(chain);
				persistSubsettingDataFilterDrillInfo(analId, parentFilter, suf, drillIndices);
			}
		}
		
		// The data type options follow the same upstream rule as the drill info.
		persistSubsettingDataFilterDataTypeOptions(analId, parentFilter, suf);
		
		boolean copyFsOwner = true;
        if (suf.isInFilterWorkspace()) {
        	//a filter in the filter workspace does not keep the filter subset owner
        	copyFsOwner = false;
        }
		
		// This runs after the child tables exist. The owner is overridden by the session user.
		persistDataFilter(suf, null, true, copyFsOwner);
	}
	
	/**
	 * Copy the report's drill info table and parent drill info table (if is exists)
	 * into the parent data filter's drill info table and add the data drill info table
	 * into the resulting drill info table.
	 * 
	 * @param analId The report ID.
	 * @param parentFilter The parent data filter
	 * @param suf The subsetting data filter.
	 * @param drillIndices The so far drill indices collected from parent.
	 */
	private void persistSubsettingDataFilterDrillInfo(ID analId,DataFilter parentFilter,SubsettingDataFilter suf,List drillIndices)
		throws WarrantyException{
		long start = -1;
		long startRS = -1;
		long finish = -1;
		Statement stmt = null;
		try {
			String userrlDrillinfo = getSQLUtil().createDrillInfoTableName(Schema.USERRL, analId);
			String userdlDrillinfo = getSQLUtil().createDrillInfoTableName(Schema.USERDL, suf.getId());
			// A nested drill copies the parent's rows and appends the selected report rows one
			// level deeper. A first drill creates the table from the report's layout with an added
			// level column, and its rows get level 1.
			if (parentFilter.getType().equals(DataFilterType.SUBSETTING)) {
				stmt = getSqlConnection().createStatement();
				String parentUserdlDrillinfo = getSQLUtil().createDrillInfoTableName(Schema.USERDL, parentFilter.getId());
				String sql = "CREATE TABLE " + userdlDrillinfo +" AS SELECT * FROM "+parentUserdlDrillinfo;
				getSQLUtil().logSql(sql);
				start = System.currentTimeMillis();
				stmt.executeUpdate(sql);
				finish = System.currentTimeMillis();
				QueueUtil.writeTimingsToSummaryIndex("SQLTime", start, -1, finish);
				// An empty parent table gives a null maximum; JDBC reads it as 0, so the new rows
				// get level 1. Example: a parent maximum of 2 gives level 3.
				int parentDrillLevel = 0;
				sql = "SELECT MAX(DRILLLEVEL) FROM "+parentUserdlDrillinfo;
				getSQLUtil().logSql(sql);
				start = System.currentTimeMillis();
				stmt.executeQuery(sql);
				startRS = System.currentTimeMillis();
				ResultSet rs = stmt.getResultSet();
				if(rs.next()) {
					parentDrillLevel = rs.getInt(1);
				}
				finish = System.currentTimeMillis();
				QueueUtil.writeTimingsToSummaryIndex("SQLTime", start, startRS, finish);
				// Stub-out mode writes fixed rows instead of reading the report table.
				if (Configuration.isStubOutModeEnabled()) {
					sql = "INSERT INTO " + userdlDrillinfo +
					" ( drillIndex, subset, prodsWhere, claimsWhere, byProdsWhere, byClaimsWhere, DRILLLEVEL ) " +
					"VALUES ('a0000001', 'Engine%20Model = 8%20cylinder', " +
					"'STUBBEDOUT', 'STUBBEDOUT', 'STUBBEDOUT', 'STUBBEDOUT', "+(parentDrillLevel + 1)+")";
					getSQLUtil().logSql(sql);
					start = System.currentTimeMillis();
					stmt.executeUpdate(sql);
					finish = System.currentTimeMillis();
					QueueUtil.writeTimingsToSummaryIndex("SQLTime", start, -1, finish);
				}
				else {
					// SELECT *, level depends on the level column being last, which holds for a
					// table copied from a parent built this way.
					sql = "INSERT INTO " + userdlDrillinfo + " SELECT *, " + Integer.toString(parentDrillLevel + 1)
					+ " FROM " + userrlDrillinfo
					+ " WHERE DRILLINDEX IN (" + getSQLUtil().createSqlInOpValueList(drillIndices) + ")";
					getSQLUtil().logSql(sql);
					start = System.currentTimeMillis();
					stmt.executeUpdate(sql);
					finish = System.currentTimeMillis();
					QueueUtil.writeTimingsToSummaryIndex("SQLTime", start, -1, finish);
				}
			}
			else {
				if (Configuration.isStubOutModeEnabled()) {
					stmt = getSqlConnection().createStatement();
					String sql = "CREATE TABLE " + userdlDrillinfo +
					" ( drillIndex char(8), subset char(500), prodsWhere char(500), " +
					"claimsWhere char(500), byProdsWhere char(500), byClaimsWhere char(500), " +
					"DRILLLEVEL num )";
					getSQLUtil().logSql(sql);
					start = System.currentTimeMillis();
					stmt.executeUpdate(sql);
					finish = System.currentTimeMillis();
					QueueUtil.writeTimingsToSummaryIndex("SQLTime", start, -1, finish);
					
					sql = "INSERT INTO " + userdlDrillinfo +
					" ( drillIndex, subset, prodsWhere, claimsWhere, byProdsWhere, byClaimsWhere, DRILLLEVEL ) " +
					"VALUES ('a0000001', 'Engine%20Model = 8%20cylinder', " +
					"'STUBBEDOUT', 'STUBBEDOUT', 'STUBBEDOUT', 'STUBBEDOUT', 1)";
					getSQLUtil().logSql(sql);
					start = System.currentTimeMillis();
					stmt.executeUpdate(sql);
					finish = System.currentTimeMillis();
					QueueUtil.writeTimingsToSummaryIndex("SQLTime", start, -1, finish);
				}
				else {
					// Only report rows whose DRILLINDEX is in drillIndices are copied.
					stmt = getSqlConnection().createStatement();
					String sql = "CREATE TABLE " + userdlDrillinfo+ " LIKE " + userrlDrillinfo;
					getSQLUtil().logSql(sql);
					start = System.currentTimeMillis();
					stmt.executeUpdate(sql);
					finish = System.currentTimeMillis();
					QueueUtil.writeTimingsToSummaryIndex("SQLTime", start, -1, finish);
					
					sql = "ALTER TABLE " + userdlDrillinfo + " ADD DRILLLEVEL NUM";
					getSQLUtil().logSql(sql);
					start = System.currentTimeMillis();
					stmt.executeUpdate(sql);
					finish = System.currentTimeMillis();
					QueueUtil.writeTimingsToSummaryIndex("SQLTime", start, -1, finish);
					
					sql = "INSERT INTO " + userdlDrillinfo + " SELECT *, 1 FROM " + userrlDrillinfo
					+ " WHERE DRILLINDEX IN (" + getSQLUtil().createSqlInOpValueList(drillIndices) + ")";
					getSQLUtil().logSql(sql);
					start = System.currentTimeMillis();
					stmt.executeUpdate(sql);
					finish = System.currentTimeMillis();
					QueueUtil.writeTimingsToSummaryIndex("SQLTime", start, -1, finish);
				}
			}
		}
        catch (SQLException e) {
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem persisting subsetting data filer's drill information: " + suf, e);
        }
    	finally {
    		getSQLUtil().closeStatement(stmt);
    	}
	}
	
	/**
	 * Copy the report's data type option table and parent filter data type option table (if is exists)
	 * into the parent data filter's data type option table and add the subsetting data filter's drill type into
	 * the resulting data type option table.
	 * 
	 * @param analId The report ID.
	 * @param parentFilter The parent data filter
	 * @param suf The subsetting data filter.
	 */
	private void persistSubsettingDataFilterDataTypeOptions(ID analId,DataFilter parentFilter,SubsettingDataFilter suf)
		throws WarrantyException{
		long start = -1;
		long startRS = -1;
		long finish = -1;
		Statement stmt = null;
		try {
			String userrl = Schema.getSchemaName(getSessionInfo(), Schema.USERRL);
			// The options tables are named by the schema, the ID and the suffix
			// "_datatype_options".
			String userrlDataTypeOptions = userrl + "." + analId.getInternalRep()+"_datatype_options";
		
			String userdl = Schema.getSchemaName(getSessionInfo(), Schema.USERDL);
			String userdlDataTypeOptions = userdl + "." + suf.getId().getInternalRep()+"_datatype_options";
			
			// The upstream table is the composite's subsetting component, or the subsetting parent
			// itself. A composite without a component has no upstream table.
			ID upstreamSufId = null;
			if(DataFilterType.isCompositeDataSelectionType(parentFilter.getType())){
				upstreamSufId = ((CompositeDataSelection)parentFilter).getSubsetDataSelectionComponentId();
			}else if(parentFilter.getType().equals(DataFilterType.SUBSETTING)){
				upstreamSufId = parentFilter.getId();
			}
			
			if(upstreamSufId != null){
				stmt = getSqlConnection().createStatement();
				String parentUserdlDataTypeOptions = userdl + "." + upstreamSufId.getInternalRep()+"_datatype_options";
				String sql = "CREATE TABLE " + userdlDataTypeOptions +" AS SELECT * FROM "+parentUserdlDataTypeOptions;
				getSQLUtil().logSql(sql);
				start = System.currentTimeMillis();
				stmt.executeUpdate(sql);
				finish = System.currentTimeMillis();
				QueueUtil.writeTimingsToSummaryIndex("SQLTime", start, -1, finish);
				
				// As with the drill info, an empty parent table gives level 1.
				int parentDrillLevel = 0;
				sql = "SELECT MAX(DRILLLEVEL) FROM "+parentUserdlDataTypeOptions;
				getSQLUtil().logSql(sql);
				start = System.currentTimeMillis();
				stmt.executeQuery(sql);
				startRS = System.currentTimeMillis();
				ResultSet rs = stmt.getResultSet();
				if(rs.next()) {
					parentDrillLevel = rs.getInt(1);
				}
				finish = System.currentTimeMillis();
				QueueUtil.writeTimingsToSummaryIndex("SQLTime", start, startRS, finish);
				
				if (Configuration.isStubOutModeEnabled()) 
				{
					int drillLevel = parentDrillLevel + 1;
					sql = "INSERT INTO " + userdlDataTypeOptions +" ( name, value, DRILLLEVEL) "+
							"VALUES ('PREVREPORTVARDATATYPE', 'STUBBEDOUT', "+drillLevel+") " +
							"VALUES ('PREVREPORTVARPDATATYPE', 'STUBBEDOUT', "+drillLevel+") " +
							"VALUES ('PREVBYVARDATATYPE', 'STUBBEDOUT', "+drillLevel+") " +
							"VALUES ('PREVBYVARPDATATYPE','STUBBEDOUT', "+drillLevel+") " +
							"VALUES ('PREVREPORTVAR', 'STUBBEDOUT', "+drillLevel+") " +
							"VALUES ('PREVBYVAR', 'STUBBEDOUT', "+drillLevel+") " +
							"VALUES ('detailClaimTableUsed', 'STUBBEDOUT', "+drillLevel+") " +
							"VALUES ('parentid', 'STUBBEDOUT', "+drillLevel+") " +
							"VALUES ('distinctByVars',  'STUBBEDOUT', "+drillLevel+") " +
							"VALUES ('maxByVar',  'STUBBEDOUT', "+drillLevel+")"+
							"VALUES ('u_drillType','" +suf.getDrillType().getInternalRepresentation()+"',"+ drillLevel +")";
					
					getSQLUtil().logSql(sql);
					start = System.currentTimeMillis();
					stmt.executeUpdate(sql);
					finish = System.currentTimeMillis();
					QueueUtil.writeTimingsToSummaryIndex("SQLTime", start, -1, finish);
				}
				else 
				{
					sql = "INSERT INTO " + userdlDataTypeOptions + " SELECT *, " + Integer.toString(parentDrillLevel + 1)
					+ " FROM " + userrlDataTypeOptions;
					getSQLUtil().logSql(sql);
					start = System.currentTimeMillis();
					stmt.executeUpdate(sql);
					// The drill type row is added after the report options, at the same level.
					insertDrillType( stmt,  userdlDataTypeOptions,  suf.getDrillType().getInternalRepresentation(),
							Integer.toString(parentDrillLevel + 1) );
					
					finish = System.currentTimeMillis();
					QueueUtil.writeTimingsToSummaryIndex("SQLTime", start, -1, finish);
				}
			}else{
				if (Configuration.isStubOutModeEnabled()) 
				{
					stmt = getSqlConnection().createStatement();
					String sql = "CREATE TABLE " + userdlDataTypeOptions +
							" ( name char(256), value char(256), DRILLLEVEL num )";
					getSQLUtil().logSql(sql);
					start = System.currentTimeMillis();
					stmt.executeUpdate(sql);
					finish = System.currentTimeMillis();
					QueueUtil.writeTimingsToSummaryIndex("SQLTime", start, -1, finish);
					
					sql = "INSERT INTO " + userdlDataTypeOptions +" ( name, value, DRILLLEVEL) "+
							"VALUES ('PREVREPORTVARDATATYPE', 'STUBBEDOUT', 1) " +
							"VALUES ('PREVREPORTVARPDATATYPE', 'STUBBEDOUT', 1) " +
							"VALUES ('PREVBYVARDATATYPE', 'STUBBEDOUT', 1) " +
							"VALUES ('PREVBYVARPDATATYPE','STUBBEDOUT', 1) " +
							"VALUES ('PREVREPORTVAR', 'STUBBEDOUT', 1) " +
							"VALUES ('PREVBYVAR', 'STUBBEDOUT', 1) " +
							"VALUES ('detailClaimTableUsed', 'STUBBEDOUT', 1) " +
							"VALUES ('parentid', 'STUBBEDOUT', 1) " +
							"VALUES ('distinctByVars',  'STUBBEDOUT', 1) " +
							"VALUES ('maxByVar',  'STUBBEDOUT', 1)"+
							"VALUES ('u_drillType','" +suf.getDrillType().getInternalRepresentation()+"',1 )";
					getSQLUtil().logSql(sql);
					start = System.currentTimeMillis();
					stmt.executeUpdate(sql);
					finish = System.currentTimeMillis();
					QueueUtil.writeTimingsToSummaryIndex("SQLTime", start, -1, finish);
				}
				else 
				{
					// A first drill copies the report's layout, adds the level column and gives
					// every row level 1.
					stmt = getSqlConnection().createStatement();
					String sql = "CREATE TABLE " + userdlDataTypeOptions+ " LIKE " + userrlDataTypeOptions;
					getSQLUtil().logSql(sql);
					start = System.currentTimeMillis();
					stmt.executeUpdate(sql);
					finish = System.currentTimeMillis();
					QueueUtil.writeTimingsToSummaryIndex("SQLTime", start, -1, finish);
					
					sql = "ALTER TABLE " + userdlDataTypeOptions + " ADD DRILLLEVEL NUM";
					getSQLUtil().logSql(sql);
					start = System.currentTimeMillis();
					stmt.executeUpdate(sql);
					finish = System.currentTimeMillis();
					QueueUtil.writeTimingsToSummaryIndex("SQLTime", start, -1, finish);
					
					sql = "INSERT INTO " + userdlDataTypeOptions + " SELECT *, 1 FROM " + userrlDataTypeOptions;
					getSQLUtil().logSql(sql);
					start = System.currentTimeMillis();
					stmt.executeUpdate(sql);
					insertDrillType( stmt,  userdlDataTypeOptions,  suf.getDrillType().getInternalRepresentation(),
							"1" );
					finish = System.currentTimeMillis();
					QueueUtil.writeTimingsToSummaryIndex("SQLTime", start, -1, finish);
				}
			}
		}
        catch (SQLException e) {
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem persisting subsetting data filer's data type options: " + suf, e);
        }
    	finally {
    		getSQLUtil().closeStatement(stmt);
    	}
	}
	
	private void insertDrillType(Statement stmt, String userdlDataTypeOptionsTableName, String drillType, String drillLevel) 
		throws SQLException
	{
		// The drill type is quoted as text; the level is inserted as a number.
		String sql = "INSERT INTO " + userdlDataTypeOptionsTableName +" ( name, value, DRILLLEVEL) "
		+"VALUES ('u_drillType'," +"'"+drillType+"'"+"," + drillLevel +" )";
		getSQLUtil().logSql(sql);
		stmt.executeUpdate(sql);
	}
	
	/**
       * Assert that the data filter is valid. Checks are:
       *   o Simple data filters reference a product and an event selection.
       *   o Complex data filters contain at least two simple or complex data filters.
       *   o Product and event selections have input fields.
       *
       * @param f the data filter.
       */
      public void assertValidDataFilter(DataFilter f) throws WarrantyException {
    	  if (f == null) {
    		  throw new IllegalArgumentException("null data filter");
    	  }
    	  
    	  // A simple filter must refer to a product and a claim selection by ID type. The
    	  // selections themselves are not read.
    	  if (DataFilterType.SIMPLE.equals(f.getType())) {
    		  ID productId = ((SimpleDataFilter)f).getProductDataSelectionId();
    		  if (!DataFilterType.PRODUCT.equals(IDHelper.getDataFilterTypeFromFilterId(productId))) {
    			  throw new IllegalArgumentException("invalid product selection: " + productId);
    		  }
    		  
    		  ID claimId = ((SimpleDataFilter)f).getClaimDataSelectionId();
    		  if (!DataFilterType.CLAIM.equals(IDHelper.getDataFilterTypeFromFilterId(claimId))) {
    			  throw new IllegalArgumentException("invalid event selection: " + claimId);
    		  }
    	  }
          else if (DataFilterType.COMPLEX.equals(f.getType())) {
              List filterIds = ((ComplexDataFilter) f).getDataFilterIds();
              
              // Only composite component IDs are counted; other IDs in the list are allowed.
              int nCompositeFilters = 0;
              for (int i=0, len=filterIds.size(); i < len; i++) {
                  ID fid = (ID) filterIds.get(i);
                  DataFilterType ftype = IDHelper.getDataFilterTypeFromFilterId(fid);
                  if (DataFilterType.isCompositeDataSelectionType(ftype)) {
                      nCompositeFilters++;
                  }
              }
              
              // Example: a list holding one simple filter and one product selection counts 1 and
              // is rejected.
              if (nCompositeFilters < 2) {
                  throw new IllegalArgumentException("complex data filter must contain at least two composite (simple or complex) data filters: " + filterIds);
              }
          } 
          else if (DataFilterType.PRODUCT.equals(f.getType()) || 
              DataFilterType.CLAIM.equals(f.getType())) {
              List inputFields = ((DataSelection)f).getInputFields();
              // An empty field list passes; only a null one is rejected.
              if (inputFields == null) {
                  throw new IllegalArgumentException("data selection does not have input fields");
              }
          }
      }

	/**
	 * Sets the data sources and data types of a composite data selection from those of its components.
	 * All components have to be from the same data source group.
	 * 
	 * @param f
	 * @throws WarrantyException
	 */
	public void setDataSourcesAndTypes(CompositeDataSelection f) throws WarrantyException 
	{
		// The component descriptors are read by ID. A composite with no components gets empty
		// sets.
		List filterComponentIds = f.getDataFilterIds();
		ByIdListInUserNamespaceAttributeFilter af = new ByIdListInUserNamespaceAttributeFilter(DataFilterDescriptor.class, filterComponentIds, false);
		DataFilterDescriptorReader reader = new DataFilterDescriptorReader(getSQLUtil(), getSqlConnection());
		Collection filterComponents = reader.readDataFilterDescriptors(af);

		Set allDataSources = new HashSet();
		Set allDataTypes = new HashSet();
		
		ID dataSourceGroupId = null;

		for (Iterator itr = filterComponents.iterator(); itr.hasNext(); ) {
			DataFilterDescriptor fc = (DataFilterDescriptor)itr.next();

			Set dataSources = fc.getDataSources();
			allDataSources.addAll(dataSources);

			Set dataTypes = fc.getDataTypes();
			allDataTypes.addAll(dataTypes);

			// all children have to be from the same data source group
			for (Iterator itr2 = dataSources.iterator(); itr2.hasNext(); ) {
				DataSource dataSource = (DataSource)itr2.next();

				// The group of the first data source seen is the reference. Any data source from
				// another group rejects the whole composite.
				if (dataSourceGroupId == null) {
					dataSourceGroupId = dataSource.getGroupId();
				}
				else if (!dataSourceGroupId.equals(dataSource.getGroupId())) {
					throw new WarrantyException(ErrorCode.FILTER_COMPONENTS_FROM_INCOMPATIBLE_DATA_TYPES, filterComponents.toString());
				}
			}
		}

		// The sets are replaced, not merged with the previous ones.
		f.setDataSources(allDataSources);
		f.setDataTypes(allDataTypes);
	}

    /**
     * Assert that no other data filter of the same type in the caller's filter workspace has the same name.
     * 
     * @param f
     * @throws WarrantyException
     */
    public void assertNamespaceUniqueness(DataFilter f) throws WarrantyException {
	// only need to check if filter has a name and is intended for the filter workspace.
	if ( f.getName() != null && WorkspaceFlag.FILTER_WORKSPACE.equals(f.getWorkspaceFlag()) ) {
		// Only filters flagged exactly FILTER_WORKSPACE are checked. Filters without a name are
		// never checked.
		Collection filtersWithSameName = getDataFiltersByNameAndTypeFromCallerWorkspace(f);
		
		//any filter with the same name other than this one is a duplicate
		Iterator itr = filtersWithSameName.iterator();
		while (itr.hasNext()) {
			DataFilterDescriptor sameName = (DataFilterDescriptor)itr.next();
			// A match with this filter's own ID is not a duplicate, so saving a filter under its
			// stored name passes.
			if (!sameName.getId().equals(f.getId())) {
				throw new WarrantyException(ErrorCode.DUPLICATE_DATA_FILTER_NAME, f.getName());
			}
		}
	}
    }
    
    public boolean isDataFilterNameUnique(DataFilter f) throws WarrantyException  {
		// Unlike the assertion, the filter's own row counts here. A name is unique only if no
		// filter of that type in the caller's workspace has it. A null name always counts as
		// unique.
		return getDataFiltersByNameAndTypeFromCallerWorkspace(f).size() == 0;
	}
    
    /**
     * Get the data filters in the caller's workspace with the type and name of the given data filter.
     * @param f
     * @return
     * @throws WarrantyException
     */
    public Collection getDataFiltersByNameAndTypeFromCallerWorkspace(DataFilter f) throws WarrantyException {
        // Without a name nothing is read, and the result is an empty list.
        if (f.getName() != null ){
        	DataFilterAttributeFilter af = new DataFilterAttributeFilter(DataFilterAttributeFilter.CONFINE_TO_CALLER_WORKSPACE, f.getType(), f.getName());
        	DataFilterDescriptorReader reader = new DataFilterDescriptorReader(getSQLUtil(), getSqlConnection());
        	return reader.readDataFilterDescriptors(af);
        }
        else {
        	return new ArrayList(0);
        }
    }

	/**
	 * Copies a subsetting data filter's drill info and datatype options tables.
	 * 
	 * @param targetSufId the id of the subsetting data filter to copy the child tables of the source id
	 * @param sourceSufId the subsetting data filter whose drill info and datatype options tables copy is created
	 * @see #persistSubsettingDataFilter
	 */
	private void copySubsettingDataFilterChildTables (ID targetSufId, ID sourceSufId)  throws WarrantyException {
		Statement stmt = null;
		
        try {
	        stmt = getSqlConnection().createStatement();
	        // The drill info is copied before the data type options. Both statements take the
	        // target ID first.
	        getSQLUtil().executeSql(stmt, "userdl.copy.Subsetting_DrillInfo", new Object[]{targetSufId,sourceSufId}, false);
	        getSQLUtil().executeSql(stmt, "userdl.copy.Subsetting_DataTypeOptions", new Object[]{targetSufId,sourceSufId}, false);
        }
        catch (SQLException e) {
    		throw new WarrantyException("Problem copying subsetting data filter child tables from " + sourceSufId + " to " + targetSufId, e);
        }
        finally {
            getSQLUtil().closeStatement(stmt);
        }
	}
    
    /**
     * Sets the filter subset information of a data filter. Filters in the filter workspace and component-only filters
     * have it cleared. Otherwise, when no filter subset version is set, the information is taken from the filter
     * the data filter is based on, if any.
     * @param f
     * @throws WarrantyException
     */
    public void setFilterSubsetInformation(FilterSubsetProducer f) throws WarrantyException {

		// Filters in the filter workspace and component-only filters never keep a filter subset.
		if (((DataFilter)f).isInFilterWorkspace() || ((DataFilter)f).isDataFilterComponentOnly()) {
			f.clearFilterSubsetInformation();
        }
		else if (getSQLUtil().isNullOrEmpty(f.getFilterSubsetVersion())) {
			f.setFilterSubsetId(null);
			f.setFilterSubsetVersion(null);
			f.setSize(0);
			f.setWarehouseRefreshDate(null);
			f.setETLRefreshDate(null);

			// Without a link the filter is left with no filter subset, and a composite then gets a
			// fresh ID below.
			ID wsLink = ((DataFilter)f).getBasedOnDataSelectionId();
	        if (wsLink != null) {
	        	DataFilterType wsLinkFilterType = IDHelper.getDataFilterTypeFromFilterId(wsLink);
	        	ArrayList selectSQL = new ArrayList(2);
	        	// For a composite link, the rows of the composite and of the subsetting filters
	        	// are pooled.
	        	if (wsLinkFilterType.equals(DataFilterType.SIMPLE)) {
					selectSQL.add("userdl.select.SDS.FilterSubset");
					selectSQL.add("userdl.select.SUBSETTING.FilterSubset");
	        	}
	        	else if (wsLinkFilterType.equals(DataFilterType.COMPLEX)) {
					selectSQL.add("userdl.select.CDS.FilterSubset");
					selectSQL.add("userdl.select.SUBSETTING.FilterSubset");
	        	}
	        	else if (wsLinkFilterType.equals(DataFilterType.SUBSETTING)) {
					selectSQL.add("userdl.select.SUBSETTING.FilterSubset");
	        	}

	        	// Product and claim links select nothing, so nothing is reused from them.
	        	if (!selectSQL.isEmpty()) {
	                ArrayList filterSubsets = new ArrayList();
		    		Date wsLinkModDate = null;
	        		Statement stmt = null;
	        		long start = System.currentTimeMillis();
	        		long startRS = -1;
	        		try {
		    			stmt = getSqlConnection().createStatement();
			    		
		    			for (int i = 0, len=selectSQL.size(); i < len; i++) {
		    				String sql = getSQLUtil().constructSqlString((String)selectSQL.get(i), new Object[] {wsLink}, null, null);
			    			getSQLUtil().logSql(sql);
			    			ResultSet rs = stmt.executeQuery(sql);
			    			startRS = System.currentTimeMillis();
            
			    			while (rs.next()) {
			    				ID fsId = getSQLUtil().getIdColumnValue(rs, 1);
			    				String fsVersion = getSQLUtil().getStringColumnValue(rs, 2);
                double fsSize = rs.getDouble(3);
                Date fsRefreshDate = getSQLUtil().getDateColumnValue(rs, 4);
                Date etlRefreshDate = getSQLUtil().getDateColumnValue(rs, 5);
			    				Date defModDate = getSQLUtil().getDateColumnValue(rs, 6);
            				// The modified date of the linked filter is taken from the first row
            				// read.
            				if (wsLinkModDate == null) {
            					wsLinkModDate = getSQLUtil().getDateColumnValue(rs, 7);
            				}
			    				UserIdentity fsOwner = getSQLUtil().getUserIdentityColumnValue(rs, 8);
            				
                FilterSubsetWithDefModDate fs =
				    			new FilterSubsetWithDefModDate(fsId, fsVersion, fsSize, fsRefreshDate, etlRefreshDate, fsOwner, defModDate);
			    				
			    				filterSubsets.add(fs);
			    			}
		    			}
    			}
	        		catch (SQLException e) {
		    			throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching filter subset info: " + f, e);
		    		}
		    		finally {
		    			getSQLUtil().closeStatement(stmt);
		        		long finish = System.currentTimeMillis();
		        		QueueUtil.writeTimingsToSummaryIndex("SQLTime", start, startRS, finish);
		    		}

		    		// reuse the filter subset whose definition modified date matches, otherwise keep only a filter subset id
		    		if (!filterSubsets.isEmpty() && wsLinkModDate != null) {
		    			// The candidates are sorted by the natural order of FilterSubset; the
		    			// first one is used when the linked filter is newer.
		    			Collections.sort(filterSubsets);
		    			FilterSubset fs;
		
		    			// When the link and this filter have the same modified date, the filter
		    			// subset built from the same definition date is searched for. If none
		    			// matches, only the ID of the last sorted candidate is kept.
		    			if (wsLinkModDate.equals(((DataFilter)f).getModifiedDate())) {
		    				fs = null;
		    				for (int i = 0, len=filterSubsets.size(); i < len; i++) {
		    					fs = (FilterSubset)filterSubsets.get(i);
    						if (((DataFilter)f).getModifiedDate().equals(((FilterSubsetWithDefModDate)fs).getDefModifyDate())) {
		    						break;
    					}
  	                }
		    				
    					if (((DataFilter)f).getModifiedDate().equals(((FilterSubsetWithDefModDate)fs).getDefModifyDate())) {
		    					// same definition: reuse the filter subset and its owner
                	f.setFilterSubsetInformation(fs);
		                	f.setFilterSubsetOwner(((FilterSubsetWithDefModDate)fs).getFilterSubsetOwner());
			    		}
				    		else {
                	// different definition: keep only the filter subset id
                	f.clearFilterSubsetInformation();
				    			f.setFilterSubsetId(fs.getId());
				    		}
				    	} else if (wsLinkModDate.compareTo(((DataFilter)f).getModifiedDate()) > 0) {
		        		// the linked filter was modified later: keep only the first filter subset id
		        		fs = (FilterSubset)filterSubsets.get(0);
						// When the link is newer, only the ID of the first candidate is kept. When
						// it is older, nothing is kept.
						f.clearFilterSubsetInformation();
						f.setFilterSubsetId(fs.getId());
					}
      	        }
        		}
	        }

			// make sure a composite data filter has a filter subset id
	        if (f.getFilterSubsetId() == null) {
	        	// A filter left without a filter subset ID loses the rest of its information. Only
	        	// composites get a fresh ID; the other types stay without one.
	        	f.clearFilterSubsetInformation();
	        	if (DataFilterType.isCompositeDataSelectionType(((DataFilter)f).getType())) {
	        		f.setFilterSubsetId(IDHelper.newFilterSubsetId(((DataFilter)f).getType()));
	            }
	        }
		}
    }
    
    /** A filter subset with the modified date of its definition */
    private static class FilterSubsetWithDefModDate extends FilterSubset {
    	private static final long serialVersionUID = 16448L;
    	
    	private Date _defModDate;
    	private UserIdentity _fsOwner;
    	
		/**
		 * A filter subset as read in setFilterSubsetInformation, together with its owner and the
		 * modified date of the definition that produced it. That date is compared with the
		 * filter's modified date.
		 */
		public FilterSubsetWithDefModDate(ID id, String version, double size, Date warehouseRefresh, Date etlRefreshDate, UserIdentity fsOwner, Date defModDate) {
			super(id, version, size, warehouseRefresh, etlRefreshDate);
			_defModDate = defModDate;
			_fsOwner = fsOwner;
		}
		
		public Date getDefModifyDate() {
			return _defModDate;
		}
		
		public UserIdentity getFilterSubsetOwner() {
			return _fsOwner;
    	}
    }
    
    /**
     * Clear the filter subset information of a filter.
     */
    public void clearFilterSubsetInformation(ID fid) throws WarrantyException {
		String sql = null;
		
		// Only simple and complex filters are cleared; other types are left unchanged.
		DataFilterType ftype = IDHelper.getDataFilterTypeFromFilterId(fid);
		
		if (DataFilterType.SIMPLE.equals(ftype)) {
			sql = "userdl.clear.SDS_FilterSubsetInfo";
		}
		else if (DataFilterType.COMPLEX.equals(ftype)) {
			sql = "userdl.clear.CDS_FilterSubsetInfo";
		}

		if (sql != null) {
			Statement stmt = null;
			
			try {
		            // The clear statement takes a fresh filter subset ID, so the row keeps an ID
		            // after clearing.
		            stmt = getSQLUtil().executeStatement(
		                    getSqlConnection(),
		                    sql,
		                    new Object[]{IDHelper.newFilterSubsetId(ftype)},
		                    "userdl.where.ID.eq",
		                    new Object[]{fid});
		        }
		        catch (SQLException e) {
		            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem clearing filter subset info: " + fid, e);
		        }
		        finally {
		            getSQLUtil().closeStatement(stmt);
		        }
		    }
    }
    
    /**
     * Checks whether a simple or complex data filter other than the given one matches the given filter subset id.
     * 
     * @param fid the id of the simple or complex data filter
     * @param fsId the filter subset id
     */
    public boolean isFilterSubsetUsedByOthers(ID fid, ID fsId) throws WarrantyException {
    	
    	boolean fsUsedByOthers = false;
    	
    	// Only simple and complex IDs are accepted.
    	DataFilterType ftype = IDHelper.getDataFilterTypeFromFilterId(fid);
    	
    	String sql = null;
    	if (DataFilterType.SIMPLE.equals(ftype)) {
    		sql = "userdl.select.SDS.ID";
    	}else if (DataFilterType.COMPLEX.equals(ftype)) {
    		sql = "userdl.select.CDS.ID";
    	}else {
    		throw new IllegalArgumentException("not supported by this method: " + fid);
    	}
    	Statement stmt = null;
	
    	try {
    		stmt = getSQLUtil().executeStatement(getSqlConnection(),
    				sql,
    				(Object[])null,
    				"userdl.where.BASEDONDSID.eq",
    				new Object[]{fsId});
    		ResultSet rs = stmt.getResultSet();
		
    		while (rs.next()) {
    			ID id = getSQLUtil().getIdColumnValue(rs, 1);
    			// The filter's own row is ignored. Any other returned row means the filter subset
    			// is used by another filter.
    			if (fid.equals(id)) {
    				continue;
    			}

				fsUsedByOthers = true;
				break;
	        }
	    }
	    catch (SQLException e) {
			throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem retrieving filter subset usage: " + fid, e);
	    }
	    finally {
			getSQLUtil().closeStatement(stmt);
	    }
      
    	return fsUsedByOthers;
	}

	public DataSelection newDataSelectionObject(DataSource dataSource, DataSelectionType dsType, DataType dataType, WorkspaceFlag wsFlag) throws WarrantyException {
		DataSelectionAttributeMetadataReader reader = new DataSelectionAttributeMetadataReader(getSQLUtil(), getSqlConnection());
		InputFieldHolder holder;
		DataSelection ds;
		
		// With a selection type, the attributes come from the data source. Without one, they come
		// from the data type, and the selection type follows the data type.
		if (dsType != null) {
			holder = reader.fetchMetaDataSelectionAttributes(dataSource, dsType);
			ds = new DataSelection(dsType, wsFlag);
		}
		else {
			holder = reader.fetchMetaDataSelectionAttributes(dataType, false, true, false);
			ds = new DataSelection(dataType.getDataSelectionType(), wsFlag);
		}
    			
		ds.setDataType(holder.getDataType());
		ds.setInputFields(holder.getMembers());
		
		// Only product and claim selections get a default name.
		if (DataSelectionType.PRODUCT.equals(ds.getDataSelectionType())) {
            ds.setName(com.ralnoro.analytics.mfg.warranty.core.RB.getStringResource("default.productSelection.name.txt", getSessionInfo().getLocale()));
		}
		else if (DataSelectionType.CLAIM.equals(ds.getDataSelectionType())) {
			ds.setName(com.ralnoro.analytics.mfg.warranty.core.RB.getStringResource("default.eventSelection.name.txt", getSessionInfo().getLocale()));
		}
			
		return ds;
	}
	
	public DataFilter newDefaultSimpleDataFilter(WorkspaceFlag wsFlag, Collection createdFilterSmartObjectInfo) throws WarrantyException {
		// The component selections are always project components, whatever wsFlag is.
		DataSource defaultDataSource = getAccessibleDataSource();
		
		// create new products filter from default data source of accessible data
		DataSelection products = newDataSelectionObject(defaultDataSource, DataSelectionType.PRODUCT, null, WorkspaceFlag.PROJECT_WORKSPACE_COMP);

        // create new claims filter from default data source of accessible data
		DataSelection claims = newDataSelectionObject(defaultDataSource, DataSelectionType.CLAIM, null, WorkspaceFlag.PROJECT_WORKSPACE_COMP);

		// The selections are persisted first, because validating and persisting the simple filter
		// needs their IDs and stored descriptors.
		ID productsId = persistDataFilter(products, createdFilterSmartObjectInfo);
		ID claimsId = persistDataFilter(claims, createdFilterSmartObjectInfo);
		
		SimpleDataFilter filter = new SimpleDataFilter(wsFlag);
		filter.setProductDataSelectionId(productsId);
		filter.setClaimDataSelectionId(claimsId);
		
		String fName = com.ralnoro.analytics.mfg.warranty.core.RB.getStringResource("default.simpleDataSelection.name.txt", getSessionInfo().getLocale());
        filter.setName(fName);
		// The session user becomes the owner, as with the components.
		persistDataFilter(filter, createdFilterSmartObjectInfo);

    	return filter;
    }
    
	public void resetDataSelection(DataSelection dataSelection, DataSource dataSource, Collection deletedSmartObjectInfo, boolean fireEvents) throws WarrantyException  {
		DataSelection defaultDataSelectionObj = newDataSelectionObject(dataSource, dataSelection.getDataSelectionType(), null, dataSelection.getWorkspaceFlag());
		
		// When the source offers no attributes, the fields are cleared and the data source and
		// type switch to the defaults.
		if(defaultDataSelectionObj.getInputFields().isEmpty()){
			dataSelection.setInputFields(null);
			dataSelection.setDataSource(defaultDataSelectionObj.getDataSource());
			dataSelection.setDataType(defaultDataSelectionObj.getDataType());
		}
		else{
			DataSource existing = dataSelection.getDataSource();
			//switch data source and type only when the data source changes
			if(existing != null && dataSource != null && !existing.equals(dataSource)){
					// Otherwise the data source and type only change when a different, non-null
					// data source is given.
					dataSelection.setDataSource(defaultDataSelectionObj.getDataSource());
				dataSelection.setDataType(defaultDataSelectionObj.getDataType());
			}
			dataSelection.setInputFields(defaultDataSelectionObj.getInputFields());
		}
		dataSelection.setName(defaultDataSelectionObj.getName());
		dataSelection.setDescription(defaultDataSelectionObj.getDescription());
		// With the link cleared, updateDataFilterDefinition does not revise the name.
		dataSelection.setBasedOnDataSelectionId(null);
        
        updateDataFilterDefinition(dataSelection, deletedSmartObjectInfo, fireEvents);
    }
    
	public void resetDataSelection(DataSelection dataSelection, DataSource dataSource, Collection deletedSmartObjectInfo) throws WarrantyException  {
		resetDataSelection(dataSelection, dataSource, deletedSmartObjectInfo, true);
    }
    
	/*
     * Update ETL date and time of a filter
     */
    public void updateETLDateAndTime(ID fid, Date etlDateAndTime) throws WarrantyException {
    	if (fid == null) {
    		throw new IllegalArgumentException("null fid");
    	}

    	if (etlDateAndTime == null ) {
    		throw new IllegalArgumentException("null etlDateAndTime");
    	}

    	DataFilterType ftype = IDHelper.getDataFilterTypeFromFilterId(fid);
    	
    	String  sql = null;
    	// Product and claim IDs have no statement and are ignored.
    	if (DataFilterType.SIMPLE.equals(ftype)) {
    		sql = "userdl.update.SDS.ETL_DATETIME";
    	} else if (DataFilterType.COMPLEX.equals(ftype)) {
    		sql = "userdl.update.CDS.ETL_DATETIME";
    	} else if (DataFilterType.SUBSETTING.equals(ftype)){
    		sql = "userdl.update.SUBSETTING.ETL_DATETIME";
    	}
    	
    	if ( sql != null)  {
			Statement stmt = null;

			try {

				stmt = getSQLUtil().executeStatement(
						getSqlConnection(),
						sql,
						new Object[]{etlDateAndTime},
						"userdl.where.ID.eq",
						new Object[]{fid});

			}
			catch (SQLException e) {
				throw new WarrantyException(ErrorCode.SQL_ERROR,
						"Problem updating ETL refresh date and time: " + fid, e);
			}
			finally {
				getSQLUtil().closeStatement(stmt);
			}
    	}
    }
    
    /*
     * Reset ETL date and time for filter according to the ETL of the first data source.
     */
    public void resetETLDateAndTime(ID fid) throws WarrantyException {
    	if (fid == null) {
    		throw new IllegalArgumentException("null fid");
    	}
    	
    	DataFilterType ftype = IDHelper.getDataFilterTypeFromFilterId(fid);
    	String sql=null;
		if(ftype.equals(DataFilterType.SIMPLE)) {
			sql = "userdl.select.SDS";
		}else if(ftype.equals(DataFilterType.COMPLEX)) {
			sql = "userdl.select.CDS";
		}else if(ftype.equals(DataFilterType.SUBSETTING)){
			sql = "userdl.select.SUBSETTING";
		}
		if(sql != null){
			Statement stmt = null;
			try {

				stmt = getSQLUtil().executeStatement(
						getSqlConnection(),
						sql,
						(Object[]) null,
						"userdl.where.ID.eq",
						new Object[]{fid});

				ResultSet rs = stmt.getResultSet();
				if(rs.next()) {
					// Only the first data source in the list sets the ETL date; a missing or empty
					// list leaves the row unchanged.
					List dataSrcIDList = getSQLUtil().getIdListColumnValue(rs, 8);
					if(dataSrcIDList != null && !dataSrcIDList.isEmpty()){
	    		        	ID dataSourceId = (ID) dataSrcIDList.get(0);
	    		        	Date etlDateAndTime = getETLRefreshDate(dataSourceId);
						
	    		        	// A null ETL date for that data source makes
	    		        	// updateDataFilterDefinition reject it, because updateETLDateAndTime
	    		        	// does not accept null.
	    		        	updateETLDateAndTime(fid, etlDateAndTime);
					}
				}
			}
			catch (SQLException e) {
				throw new WarrantyException(ErrorCode.SQL_ERROR,
						"Problem resetting ETL date and time: " + fid, e);
			}
			finally {
				getSQLUtil().closeStatement(stmt);
			}
        }
    }
    
    /*
     * Update subsetting filter subset information from corresponding simple or complex filter.
     */
    public void updateSubsettingFilterSubsetInformation (ID sufId, ID fid) throws WarrantyException {
    	if (sufId == null) {
    		throw new IllegalArgumentException("null sufId");
    	}
    	
    	if (fid == null) {
    		throw new IllegalArgumentException("null fid");
    	}
    	
    	DataFilterType ftype = IDHelper.getDataFilterTypeFromFilterId(fid);
    	String sql = null;
    	if(ftype.equals(DataFilterType.SIMPLE)) {
    		sql = "userdl.update.SUBSETTING.FilterSubset.SDS";
    	}else if(ftype.equals(DataFilterType.COMPLEX)) {
    		sql = "userdl.update.SUBSETTING.FilterSubset.CDS";
    	}
    	
    	if ( sql != null)  {
        	Statement stmt = null;
    		try {
                // The filter ID is repeated five times and the subsetting ID goes last, matching
                // the order of the placeholders.
                stmt = getSQLUtil().executeStatement(
                        getSqlConnection(),
                        sql,
                        new Object[]{fid, fid, fid, fid, fid, sufId},
                        null,
                        null);
    		}
    		catch(SQLException e) {
            		throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem updating the filter subset informatioon for "+sufId+" from " + fid, e);
            }
            finally {
                    getSQLUtil().closeStatement(stmt);
            }
    	}
    }
}
