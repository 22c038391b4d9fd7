package com.ralnoro.analytics.mfg.warranty.core.filter;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterType;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * This command reads the drill information values of one base or merged attribute
 * of a subsetting data filter at the given drill indices.
 */
public class FetchDataFilterAttributeStringCommand extends BaseCommand {

    /**
     * Task that performs this command.
     */
    private FetchDataFilterAttributeStringTask _task;
    
    /**
     * Constructs a new command with the specified filter, base or merged attribute ID,
     *  and list of global information_map indices
     * @param si Session state
     * @param dataFilterId The ID of the data filter from which the values are to be 
     *        read; must be a subsetting data filter
     * @param attributeId The ID of the base or merged attribute from which drill data is 
     *        to be extracted
     * @param isMergedAttribute flag indicating whether the attributeId is that of a base 
     *        or merged attribute
     * @param copiedDrillIndices list of global information_map indices whose drill
     *        information is to be extracted
     */
    public FetchDataFilterAttributeStringCommand( SessionInfo si, 
                                                  ID dataFilterId, 
                                                  ID attributeId, 
                                                  boolean isMergedAttribute,
                                                  List copiedDrillIndices){
        super(si);
        // The task constructor does all argument checks, so an invalid filter or attribute ID
        // fails here with IllegalArgumentException, before any job exists.
        _task = new FetchDataFilterAttributeStringTask( si, 
                                                        dataFilterId, 
                                                        attributeId, 
                                                        isMergedAttribute, 
                                                        copiedDrillIndices);
        
    }

    @Override
    protected List preprocess() throws WarrantyException {
        ArrayList tasks = new ArrayList(1);
        tasks.add(_task);
        // The task is handed over once. A second preprocess call would return a list holding null.
        _task=null;
        return tasks;

    }

    @Override
    protected Object postprocess( JobInterface job) throws WarrantyException {

        Object result = null;
        try{
            // The key must match the name under which the task stores its result. This task does
            // not override getResultName.
            result = job.getInterTaskResult("itcSqlResult");
        } catch (QueuingException qe){
            throw new WarrantyException("Failed to retrieve results in postprocess",qe);
        } 

        return result;
    }

    /**
     * Task that reads the values of one attribute's drill information at the given
     * indices from a subsetting data filter.
     */
    static class FetchDataFilterAttributeStringTask extends BaseSqlTask {

        /** ID of the subsetting data filter to read from */
        private ID _dataFilterId;

        /** ID of the base or merged attribute whose drill data is read */
        private ID _attributeId;
        
        /** flag indicating whether the _attributeId is that of a merged attribute */
        private boolean _isMergedAttribute;
        
        /** List of global information_map indices whose drill information is to 
         *  be extracted */
        private List _copiedDrillIndices;
        
        /**
         * Creates a new task with the specified arguments. An error is thrown if 
         * dataFilterId is null, or if dataFilterId is not the ID of a subsetting filter, 
         * or if the attributeId is null.
         * 
         * @param si Session state
         * @param dataFilterId The ID of the data filter from which the values are to be 
         *        read; must be a subsetting filter
         * @param attributeId The ID of the base or merged attribute from which drill data is 
         *        to be extracted
         * @param isMergedAttribute flag indicating whether the attributeId is that of a 
         *         base or merged attribute
         * @param copiedDrillIndices List of global information_map indices whose drill
         *        information is to be extracted
         */
        FetchDataFilterAttributeStringTask( SessionInfo si, 
                                            ID dataFilterId, 
                                            ID attributeId, 
                                            boolean isMergedAttribute,
                                            List copiedDrillIndices){
            super(si);
            
            // The null test comes first, so IDHelper is never given a null ID. Only SUBSETTING
            // filters are accepted; IDs of any other type, or with no recognised type, are
            // rejected.
            if (dataFilterId==null || 
                    !DataFilterType.SUBSETTING.equals(
                            IDHelper.getDataFilterTypeFromFilterId(dataFilterId))) {
                throw new IllegalArgumentException("unsupported dataFilterId: "+dataFilterId );
            }
            
            // No check is made on copiedDrillIndices. A null or empty list reaches the reader
            // unchanged.
            if (attributeId==null ) {
                throw new IllegalArgumentException("null attributeId" );
            }
            
            _dataFilterId = dataFilterId;
            _attributeId = attributeId;
            _isMergedAttribute = isMergedAttribute;
            // The list is stored by reference, not copied, so later changes made by the caller are
            // seen when the task runs.
            _copiedDrillIndices = copiedDrillIndices;
            
        }

        /**
         * Reads the values of the attribute's drill information at the given indices.
         *
         * @param dbx Connection via which to communicate with the database
         * @return the drill information attribute values read by the data filter reader
         * @throws WarrantyException
         */
        @Override
        protected Object doExecute( Connection dbx) throws WarrantyException {
            
            DataFilterReader fReader = new DataFilterReader( getSQLUtil(), dbx);
            // _isMergedAttribute tells the reader whether _attributeId names a base or a merged
            // attribute.
            return fReader.readDrillInformationAttributeValues(_dataFilterId, 
                                                               _attributeId,
                                                               _isMergedAttribute,
                                                               _copiedDrillIndices);
            
        }
        
    }   
    
}
