package com.ralnoro.analytics.mfg.warranty.core.filter;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.AttributeFilter;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.ByIdListInUserNamespaceAttributeFilter;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterDescriptorReader;
import com.ralnoro.analytics.mfg.warranty.core.security.FetchAuthorizedTask;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.AppUtilShared;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.RetrievalFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.RetrievalFilterType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserIdentity;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.CompositeDataFilterRetrievalFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterRetrievalFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.WorkspaceFlag;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * This command retrieves data filter descriptors per a retrieval filter, an attribute
 * filter or a filter ID.
 */
public class FetchDataFilterDescriptorCommand extends BaseCommand {
    
    /** Object that filters the subset in some fashion defined by the client */
    private Object _filteringObject;

    /**
     * Constructs a new command that retrieves filter descriptors per the specified filtering object.
     * @param si Session state
     * @param rf Retrieval filter used to extract a list of data filter descriptors.
     */
    public FetchDataFilterDescriptorCommand( SessionInfo si, 
                                             RetrievalFilter rf){
        super(si);
        if( rf == null){
            throw new IllegalArgumentException("null retrieval filter");
        }
        _filteringObject = rf;
    }

    /**
     * Constructs a new command that retrieves filter descriptors per the specified filtering object.
     * @param si Session state
     * @param af Attribute filter used to extract a list of data filter descriptors.
     */
    public FetchDataFilterDescriptorCommand( SessionInfo si, 
                                             AttributeFilter af){
        super(si);
        if( af == null){
            throw new IllegalArgumentException("null attribute filter");
        }
        _filteringObject = af;
    }
    
    /**
     * Constructs a new command that retrieves the descriptor of the specified filter
     * in the user's namespace.
     * @param si Session state
     * @param fid ID of the filter whose descriptor is to be retrieved. 
     */
    public FetchDataFilterDescriptorCommand( SessionInfo si,
                                             ID fid){
        super(si);
        // The ID is wrapped in a single-element attribute filter, so this constructor takes the
        // attribute-filter path: one task and no authorization step.
        if( fid == null || IDHelper.getDataFilterTypeFromFilterId( fid) == null){
            throw new IllegalArgumentException("invalid filter ID: "+fid);
        }
        List filterIds = new ArrayList(1);
        filterIds.add( fid);
        _filteringObject
            = new ByIdListInUserNamespaceAttributeFilter( DataFilterDescriptor.class, 
                                                          filterIds,
                                                          false);
    }

    @Override
    protected List preprocess() throws WarrantyException {
        // Every constructor rejects null, so _filteringObject is always either a RetrievalFilter
        // or an AttributeFilter.
        if( _filteringObject instanceof RetrievalFilter){
            return preprocessUsingRetrievalFilter((RetrievalFilter)_filteringObject);
        } else {
            return preprocessUsingAttributeFilter((AttributeFilter)_filteringObject);
        }
    }
    
    private List preprocessUsingRetrievalFilter( RetrievalFilter rf) throws WarrantyException {
        ArrayList tasks = new ArrayList(2);
        RetrievalFilter retrievalFilter;
        CompositeDataFilterRetrievalFilter cdfRF = null;
        if( rf instanceof CompositeDataFilterRetrievalFilter){
            // Authorize only the filter types that can be components of the composite filter
            RetrievalFilterType rftype = ((CompositeDataFilterRetrievalFilter)rf).getType(); 
            List ftypes = new java.util.ArrayList(4);
            ID cfid = ((CompositeDataFilterRetrievalFilter)rf).getCompositeFilterId();
            // A composite filter whose ID is of type SIMPLE draws PRODUCT and CLAIM components.
            // Any other composite type draws SIMPLE and COMPLEX components.
            if( DataFilterType.SIMPLE
                    .equals( IDHelper.getDataFilterTypeFromFilterId( cfid))){
                ftypes.add( DataFilterType.PRODUCT);
                ftypes.add( DataFilterType.CLAIM);
            } else {
                ftypes.add( DataFilterType.SIMPLE);
                ftypes.add( DataFilterType.COMPLEX);
            }
            // The derived filter keeps the composite filter's ownership type but narrows the types
            // to the allowed component types.
            retrievalFilter = new DataFilterRetrievalFilter( null,
                                                      rftype, // Retrieval filter type -- shared/visible, mine/I own, etc.
                                                      ftypes); // types allowed for those we want
            cdfRF = (CompositeDataFilterRetrievalFilter)rf;
        } else {
            retrievalFilter = rf;
        }
        // Order matters. The descriptor task reads the IDs that FetchAuthorizedTask stored under
        // its class name, so the authorization task must run first.
        tasks.add(new FetchAuthorizedTask(DataFilterDescriptor.class,retrievalFilter));
        if( cdfRF != null){
            tasks.add(new CompositeDataFilterInterTask( getSessionInfo(), cdfRF));
        }
        // The original rf is passed, not retrievalFilter, so that the descriptor task still sees
        // the composite type and drops descriptors with a subset data selection component.
        tasks.add(new FetchDataFilterDescriptorTask( getSessionInfo(), rf));
        return tasks;
    }
    
    private List preprocessUsingAttributeFilter( AttributeFilter af) throws WarrantyException {
        ArrayList tasks = new ArrayList(1);
        // No authorization task is queued on this path, so the reader alone decides what is
        // returned.
        tasks.add( new FetchDataFilterDescriptorTask( getSessionInfo(), af));
        return tasks;
    }
    
    @Override
    protected Object postprocess( JobInterface job) throws WarrantyException {
        Collection result = null;
        try{
            // The key must match getResultName below, which overrides the default result name.
            result = (java.util.Collection)job.getInterTaskResult(FetchDataFilterDescriptorTask.RESULT_NAME);
            if( !(result instanceof java.util.List)){
                List tmpList = new ArrayList(result);
                result = tmpList;
            }
            // The result is sorted after being copied to a List, because a non-List collection
            // cannot be sorted in place.
            AppUtilShared.sort((java.util.List)result);
        } catch (QueuingException qe){
            throw new WarrantyException("Failed to retrieve results in postprocess",qe);
        } 
                    
        return result;
    }
    
    /**
     * Fetches a collection of FilterDescriptor objects according to client-specified
     * filtering criteria. The supported filtering object types are
     * <ul>
     * <li>retrieval filter</li>
     * <li>attribute filter</li>
     * </ul>
     */
    static class FetchDataFilterDescriptorTask extends BaseSqlTask {

        /** Object that filters the subset in some fashion defined by the client */
        private Object _filteringObject;

        /**
         * Constructs a new action with the specified session state and 
         * filtering object.
         * @param si Session state
         * @param filteringObject Filtering object param
         */
        FetchDataFilterDescriptorTask( SessionInfo si, 
                                       Object filteringObject){
            super(si);
            _filteringObject = filteringObject;
        
        }
        
        @Override
        public String getResultName() {
            return RESULT_NAME;
        }

        /**
         * Queries the database for a list of descriptors relevant to the specified 
         * retrieval or attribute filter.
         * @param dbx Connection via which to communicate with the database
         * @return Collection of data filter descriptors returned from the query
         * @throws WarrantyException
         */
        @Override
        protected Object doExecute( Connection dbx) throws WarrantyException {
            
            Collection result;
            
            DataFilterDescriptorReader reader
                = new DataFilterDescriptorReader( getSQLUtil(),dbx);
            
            if( _filteringObject instanceof RetrievalFilter){
                
                RetrievalFilter rf = (RetrievalFilter)_filteringObject;
                
                Collection authorizedFilterIds 
                    = (Collection)getInterTaskResult(FetchAuthorizedTask.class.getName(),false);
                if( authorizedFilterIds == null || authorizedFilterIds.isEmpty()){
                    result = new HashSet();
                } else {
                    // Remove IDs whose data filter types the retrieval
                    // filter doesn't allow...
                    if( rf instanceof DataFilterRetrievalFilter){
                        // Removes entries from the collection obtained as the inter-task result,
                        // changing it in place.
                        cullIdListByAllowedFilterTypes( authorizedFilterIds, 
                                                        (DataFilterRetrievalFilter)rf);
                    }
                    // Read the selected descriptors...
                    result 
                        = reader.readDataFilterDescriptors( authorizedFilterIds,
                                                            (RetrievalFilter)_filteringObject);
                    // Cull all filters that don't fit the spirit of an owner-sensitive retrieval filter.
                    UserIdentity userIdentity = getSessionInfo().getUserIdentity();
                    RetrievalFilterType filterType = rf.getType();
                    // SHARED drops the filters the user owns, and I_OWN keeps only those. Any
                    // other type leaves the result unchanged. Each descriptor's owner must be
                    // non-null.
                    if( RetrievalFilterType.SHARED.equals( filterType)){
                        Iterator i = result.iterator();
                        DataFilterDescriptor dataFilter;
                        while( i.hasNext()){
                            dataFilter = (DataFilterDescriptor)i.next();
                            if( dataFilter.getOwner().equals( userIdentity)){
                                // Removal goes through the iterator, so the result collection must
                                // support remove. Removing from it directly while iterating would
                                // raise ConcurrentModificationException.
                                i.remove();
                            }
                        }
                    } else if( RetrievalFilterType.I_OWN.equals( filterType)){
                        Iterator i = result.iterator();
                        DataFilterDescriptor dataFilter;
                        while( i.hasNext()){
                            dataFilter = (DataFilterDescriptor)i.next();
                            if( !dataFilter.getOwner().equals( userIdentity)){
                                i.remove();
                            }
                        }                        
                    }
                    
                    // Hidden filters are not returned. For composite retrieval filters,
                    // descriptors with a subset data selection component are not returned
                    // either.
                    Iterator itr = result.iterator();
                    DataFilterDescriptor dfd;
                    while( itr.hasNext()){
                        dfd = (DataFilterDescriptor)itr.next();
                        // The hidden check comes first. A descriptor is removed if it is hidden,
                        // or if it belongs to a composite query and has a subset data selection
                        // component.
                        if( WorkspaceFlag.FILTER_WORKSPACE_HIDDEN.equals( dfd.getWorkspaceFlag())){
                            itr.remove();
                        } else if( (_filteringObject instanceof CompositeDataFilterRetrievalFilter)
                                    && dfd.getSubsetDataSelectionComponentId() != null){
                            itr.remove();
                        }
                    }
                }
            } else { // attribute filter required here...
                // No owner or workspace culling is applied to attribute-filter results.
                result = reader.readDataFilterDescriptors( (AttributeFilter)_filteringObject);
            }
            
            return result;
        }

        /**
         * Drops every ID whose filter type is not in the allowed list. For example, authorized IDs
         * of types SIMPLE, PRODUCT and COMPLEX, with SIMPLE and COMPLEX allowed, leave the SIMPLE
         * and COMPLEX IDs. An ID with no readable type never matches and is removed. An empty
         * allowed list removes every ID.
         */
        private void cullIdListByAllowedFilterTypes( Collection authorizedFilterIds, 
                                                     DataFilterRetrievalFilter filteringObject){
            
            List dataFilterTypesAllowed = filteringObject.getDataFilterTypes();
            List filterIdsToBeRemoved = new java.util.ArrayList();
            
            Iterator filterIds = authorizedFilterIds.iterator();
            ID id;
            while( filterIds.hasNext()){
                boolean matchedType = false;
                id = (ID)filterIds.next();
                DataFilterType dfType = IDHelper.getDataFilterTypeFromFilterId(id);
                // The loop stops at the first allowed type that matches.
                for( int i=0; !matchedType && i<dataFilterTypesAllowed.size(); i++){
                    DataFilterType testType = (DataFilterType)dataFilterTypesAllowed.get(i);
                    if( testType.equals( dfType)){
                       matchedType = true; 
                    }
                }
                if( !matchedType){
                    filterIdsToBeRemoved.add(id);
                }
            }
            
            // Removal is deferred to a second pass, so the collection is not modified while it is
            // being iterated.
            for( int i=0; i<filterIdsToBeRemoved.size(); i++){
                id = (ID)filterIdsToBeRemoved.get(i);
                authorizedFilterIds.remove( id);
            }
        
        }
        
        /**
         * Shared by getResultName and postprocess, so that the stored and retrieved names stay
         * equal.
         */
        static final String RESULT_NAME = "itcFilterDescriptor";

    }
}
