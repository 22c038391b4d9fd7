package com.ralnoro.analytics.mfg.warranty.core.project;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.RB;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterWriter;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project.ProjectNodeDescriptorReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project.ProjectNodeWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DrillType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.SubsettingDataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.WorkspaceFlag;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.DataNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeType;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * SQL task that persists in the database a data node that resulted 
 * from a subsetting selection.  If multiple subsetting selections were 
 * defined by the user, they are persisted either as a group in a single 
 * data node or as one data node per selection.
 */
public class PersistSubsettingDataNodeTask extends BaseSqlTask {
    private SessionInfo _sessionInfo;
    /** The ID of the project that has the selected data */
    private ID _projectId;
    /** The ID of the analysis node of the analysis that will be done against 
     * the subsetted data.
     */    
    private ID _analNodeId;
    /** The drill type of the subsetting data filter. */
    private DrillType _drillType;
    /** List of DrillIndex instances that define the various subsetting selections
     * that have been made.
     */
    private List _drillIndices;
    
    /**
     * If true, each drill index gets its own filter and node. If false, the whole list shares one
     * of each.
     */
    private boolean _analyzeSeparately;
    

    /** Constructor that initializes information required to execute the task.
     * 
     * @param projectId 
     * @param analNodeId
     * @param drillType
     * @param drillIndices
     */
    public PersistSubsettingDataNodeTask(SessionInfo si,
        ID projectId,
        ID analNodeId,
        DrillType drillType,
        List drillIndices,
        boolean analyzeSeparately) {
        
        super(si);
        // A null or empty list fails here, so both store paths always write at least one filter
        // and one node. The other arguments are checked later, in newSubsettingDataNode.
        if (drillIndices == null || drillIndices.isEmpty()) 
            throw new IllegalArgumentException("null or empty drill indices list: " + drillIndices);
        
        _sessionInfo = si;
        _projectId = projectId;
        _analNodeId = analNodeId;
        _drillType = drillType;
        _drillIndices = drillIndices;
        _analyzeSeparately = analyzeSeparately;
    }
    
    public boolean assignInfoMapForSecurity() {
        return true;
    }

    /**
     * Builds an unsaved node with a null ID that hangs under analNodeId and points at filter
     * sufId. It throws unless projectId is a project ID and analNodeId is an analysis-node ID.
     * Because storeSubset calls it before any reads or writes, bad IDs fail before SQL runs.
     */
    private DataNode newSubsettingDataNode(ID projectId, ID analNodeId, ID sufId, String fName) {
        DataNode sufNode = new DataNode(null, projectId, fName, analNodeId);
        sufNode.setDataFilterId(sufId);
        
        // the Null test is just a kind of pedantry
        if (sufNode == null || !IDHelper.isProjectId(sufNode.getProjectId()) ||
                !ProjectNodeType.ANALYSIS_NODE.equals(IDHelper.getProjectNodeTypeFromProjectNodeId(sufNode.getParentId())))
            throw new IllegalArgumentException("invalid subsetting data node: " + sufNode);
        
        return sufNode;
    }

    private SubsettingDataFilter newSubsettingDataFilter(ID sufId, String fName) {
        // One Date is used for both fields, so a new filter's created and modified dates are
        // equal.
        Date now = new Date();
        SubsettingDataFilter suf = new SubsettingDataFilter(WorkspaceFlag.PROJECT_WORKSPACE_DN, _drillType);
        suf.setId(sufId);
        suf.setName(fName);
        suf.setOwner(_sessionInfo.getUserIdentity());
        suf.setCreatedDate(now);
        suf.setModifiedDate(now);
        
        // Rejects any sufId whose filter type is not SUBSETTING.
        if (suf == null || 
                !DataFilterType.SUBSETTING.equals(IDHelper.getDataFilterTypeFromFilterId(suf.getId())))
            throw new IllegalArgumentException("invalid subsetting data filter: " + suf);

        return suf;
    }

    
    /**
     * The return type depends on the mode: a List of node IDs when analyzing separately, otherwise
     * a single node ID. The full CompositeResult, including filter IDs, is published under this
     * class's name.
     */
    @Override
    protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {
        // This will determine what to store as the result of running 
        // this task
        CompositeResult cresult = null;
        Object retValue = null;
        
        if (_analyzeSeparately) {
            cresult = storeSubsetAsIndividualNodes(dbx, _drillIndices);
            // list of ID objects
            retValue = cresult.getListOfSubsetNodeIds();
        }
        else {
            cresult = storeSubsetAsGroup(dbx, _drillIndices);
            retValue = cresult.getSubsetNodeId();
        }
        
        insertInterTaskResult(getClass().getName(), cresult);
        return retValue;
    }

    
    /** Will create a single DataNode from the provided grouping of subsetting 
     * drill indices.
     *   
     * @param drillIndices
     * @return the IDs of the resulting data node and data filter
     * @throws WarrantyException
     */
    private CompositeResult storeSubsetAsGroup(Connection dbx,
        List drillIndices) 
        throws WarrantyException {
        
        // One filter ID covers the whole list, so every drill index ends up in the same filter and
        // node.
        ID subsetFilterId = IDHelper.newSubsettingFilterId();
        ID subsetNodeId = storeSubset(dbx, subsetFilterId, drillIndices);
        return new CompositeResult(subsetNodeId, subsetFilterId);
    }


    /** Will create a number of DataNode instances -- one for each subsetting 
     * drill index that was selected.
     *  
     * @param drillIndices
     * @throws WarrantyException
     */
    private CompositeResult storeSubsetAsIndividualNodes(Connection dbx,
        List drillIndices) 
        throws WarrantyException {
        
        // Writes one filter/node pair per index, in input order. For example, 3 indices give 3 new
        // filter IDs and two lists of 3, where the node ID at position i belongs to the filter ID
        // at position i.
        int size = drillIndices.size();        
        List subsetNodesIds = new ArrayList(size);
        List subsetFilterIds = new ArrayList(size);
        Object retValue;        
        for ( int index = 0; index < size; index++ ) {
            ID sufId = IDHelper.newSubsettingFilterId(); 
            // Each call gets a one-element list, so each filter holds only its own selection.
            List singleIndex = new ArrayList(1);
            singleIndex.add( drillIndices.get( index) );            
            retValue = storeSubset(dbx, sufId, singleIndex); 
            subsetNodesIds.add(retValue);            
            subsetFilterIds.add( sufId);
        }
        
        return new CompositeResult(subsetNodesIds, subsetFilterIds);
    }

    
    /**
     * Order matters here. Both objects are built and validated first. Then the analysis node and
     * its parent data node are read, because the filter write needs their definition IDs. The
     * filter is written before the node that refers to it. The returned ID is the one from
     * persistDataNode.
     */
    private ID storeSubset(Connection dbx,
        ID sufId,
        List drillIndices ) throws WarrantyException {
        
        // Every filter and node gets the same localized default name, including each node in
        // separate mode.
        String fName = RB.getStringResource("default.subsettingDataSelection.name.txt", 
                _sessionInfo.getLocale() );
        
        SubsettingDataFilter suf = newSubsettingDataFilter(sufId, fName);
        DataNode sufNode = newSubsettingDataNode(_projectId, _analNodeId, sufId, fName);
        
        // Read any information required to write the data filter
        ProjectNodeDescriptorReader nreader = new ProjectNodeDescriptorReader(
            getSQLUtil(), dbx);
        ProjectNodeDescriptor analNode = nreader.readProjectNodeDescriptor(sufNode.getProjectId(), sufNode.getParentId());
        // The analysis node's parent is the data node being subset. Its definition ID goes to the
        // filter writer.
        ProjectNodeDescriptor parentDataNode = nreader.readProjectNodeDescriptor(sufNode.getProjectId(), analNode.getParentId());
        
        DataFilterWriter fwriter = new DataFilterWriter(getSQLUtil(), dbx);
        // The cast requires the analysis node's definition type to be an AnalysisType; any other
        // type raises ClassCastException.
        fwriter.persistSubsettingDataFilter(suf, analNode.getDefinitionId(),
                (AnalysisType) analNode.getDefinitionType(), drillIndices,
                parentDataNode.getDefinitionId()); 

        ProjectNodeWriter pnwriter = new ProjectNodeWriter(getSQLUtil(), dbx); 
        return pnwriter.persistDataNode(sufNode);
    }
    
    /**
     * Only one pair of fields is set, depending on the constructor. The lists are set in separate
     * mode and the single IDs in group mode. The other pair stays null.
     */
    class CompositeResult {
        List listOfSubsetNodeIds;
        List listOfSubsetFilterIds;
        
        ID subsetNodeId;
        ID subsetFilterId;
        
        CompositeResult(List listOfSubsetNodeIds, List listOfSubsetFilterIds) {
            this.listOfSubsetNodeIds = listOfSubsetNodeIds;
            this.listOfSubsetFilterIds = listOfSubsetFilterIds;                        
        }
        
        CompositeResult(ID subsetNodeId, ID subsettingFilterId) {
            this.subsetNodeId = subsetNodeId;
            subsetFilterId = subsettingFilterId;
        }
        
        List getListOfSubsetNodeIds() {
            return listOfSubsetNodeIds;
        }
        
        List getListOfSubsetFilterIds() {
            return listOfSubsetFilterIds;            
        }
        
        ID getSubsetNodeId() {
            return subsetNodeId;
        }
        
        ID getSubsetFilterId() {
            return subsetFilterId;
        }
    }    
}
