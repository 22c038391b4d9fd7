package com.ralnoro.iquery.strategies.sas.oma.relational.join;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceTable;

import java.util.List;
import java.util.Map;

/**
 * The interface which must be provided by implementors
 */
public interface JoinGenerationInterface {

    /**
     * Initializes the join generation utility with the DataSelection
     * 
     * @param dataSelection
     */
    void setDataSelection(DataSelection dataSelection);
    
    /**
     * Generates the join path.
     * 
     * @return The List of Join instances.  If there is only 1 data source in the
     * selection, the list of data sources is returned instead.
     * @throws MetadataException 
     * @throws GenerationException 
     */
    List generateJoinPath() throws GenerationException, MetadataException;

    
    /**
     * Gets the mapping of DataSource objects to correlation names.
     * 
     * @return the correlation map
     */
    public Map getCorrelationMap();

    /**
     * Sets the data sources to join; when not set, the effective data sources of the data
     * selection are joined.
     */
    void setUniqueDataSourceList(List<DataSource> dataSources);

    /**
     * Returns the correlation name (table alias) of the table, or null if it has none.
     */
    String getCorrelatedTableName(DataSourceTable table);

    /**
     * Gives a table that stands in for another one the same correlation name as that one.
     */
    void addDuplicateCorrelatedTable(DataSourceTable table, String correlationName);
    
}
