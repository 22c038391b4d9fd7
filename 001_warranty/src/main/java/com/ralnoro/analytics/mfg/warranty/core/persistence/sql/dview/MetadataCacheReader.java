/*
 * Loads the warranty metadata tables through named SQL statement keys and turns each result row
 * into a client-side object, such as data source groups, data sources, data type records, analysis
 * types and data types. The SQL helper and connection come from the superclass. Each query method
 * wraps a SQLException in a WarrantyException and closes its statement in a finally block. Data
 * sources and data type records need the group list to resolve their warranty type through
 * MetadataCache.getWarrantyType. Data types need the data source list to link each row to its
 * source, so groups are loaded before sources, and sources before types.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview;

import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.ReportGroupType;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.WarrantyType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSelectionType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSource;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSourceGroup;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataTypeLevel;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataTypeRecord;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * MetadataCacheReader is an implementation of MetadataReader and it reads metadata from the
 * database through SQL statements.
 */
public final class MetadataCacheReader extends MetadataReader {   
    /**
     * Hands the SQL helper and connection to the superclass; every query below reaches them
     * through getSQLUtil and getSqlConnection.
     */
    public MetadataCacheReader(SQLUtil sqlUtil, Connection dbx) {
        super(sqlUtil, dbx);
    }   

    @Override
    public List<DataSourceGroup> getDataSourceGroups() throws WarrantyException {
        Statement stmt = null;
        // startRS stays -1 if executeStatement throws, and that -1 is what the finally block then
        // passes on as the start time.
        long startRS = -1;
        List<DataSourceGroup> dataSourceGroups = new ArrayList<DataSourceGroup>();
        
        try{
            // The columns are read by position: group id, group label, warranty type id and
            // warranty type label.
            stmt = getSQLUtil().executeStatement(
                    getSqlConnection(), "parmsl.select.DataSourceGroup", null, null, null);
            // The clock starts after executeStatement returns, so the logged SQLTime covers
            // reading the result set, not running the query.
            startRS = System.currentTimeMillis();
            ResultSet rs = stmt.getResultSet();
            while(rs.next()){
                ID id = getSQLUtil().getIdColumnValue(rs, 1);
                String label = getSQLUtil().getStringColumnValue(rs, 2);
                String wrtyTypeId = getSQLUtil().getStringColumnValue(rs, 3);
                String wrtyTypeLabel = getSQLUtil().getStringColumnValue(rs, 4);
                
                // Each group gets its own WarrantyType built from its row's id and label, and this
                // list later serves as the lookup source for warranty types.
                WarrantyType wrtyType = new WarrantyType(wrtyTypeId, wrtyTypeLabel);
                DataSourceGroup group = new DataSourceGroup(id, label, wrtyType);
                dataSourceGroups.add(group);
            }
        } catch (SQLException e){
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching data source groups", e);
        } finally {
            // Runs on success and on failure, so the statement is closed and a timing entry is
            // written either way.
            getSQLUtil().closeStatement(stmt);
            long finish = System.currentTimeMillis();
            QueueUtil.writeTimingsToSummaryIndex("SQLTime", -1, startRS, finish); 
        }
        return dataSourceGroups;    
    }

    /**
     * Create a list of DataSource objects based on the data sources in the idList.  
     * If idList is null or empty, then the entire table of data sources will be returned.  
     * @param dataSourceIdList ids of the data sources to load
     * @param dataSourceGroups groups used to resolve the warranty type
     * @return DataSource list of objects
     * @throws WarrantyException if the query fails
     */
    protected List<DataSource> getDataSources(List<Object> dataSourceIdList, List<DataSourceGroup> dataSourceGroups) throws WarrantyException {
        Statement stmt = null;
        long startRS = -1; 
        List<DataSource> dataSources;
        
        try{
            // A null or empty id list selects the whole table. A non-empty list picks the
            // IN-clause where key and passes the list as one parameter. For example, ids [7, 9]
            // become new Object[]{[7, 9]}.
            if(dataSourceIdList != null && !dataSourceIdList.isEmpty()){
                stmt = getSQLUtil().executeStatement(getSqlConnection(), 
                        "parmsl.select.DataSource", null, "parmsl.select.DataSource.where.and.datasourceid.in", new Object[]{dataSourceIdList});
            } else {
                stmt = getSQLUtil().executeStatement(getSqlConnection(), 
                        "parmsl.select.DataSource", null, "parmsl.select.DataSource.where", null);
            }

            startRS = System.currentTimeMillis();
            ResultSet rs = stmt.getResultSet();
            
            // Row parsing is delegated to loadDataSources. The result set belongs to stmt, so the
            // finally block closing stmt is what releases it.
            dataSources = loadDataSources(rs, dataSourceGroups);
        } catch (SQLException e){
            // The message shows the requested ids as the list prints, for example "[7, 9]", or
            // "null" when the whole table was asked for.
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching data source(s): " + dataSourceIdList, e);
        } finally {
            getSQLUtil().closeStatement(stmt);
            long finish = System.currentTimeMillis();
            QueueUtil.writeTimingsToSummaryIndex("SQLTime", -1, startRS, finish); 
        }

        return dataSources;    
    }

    /**
     * Reads seven columns per row: id, label, group id, group label, warranty type string,
     * warehouse refresh date and ETL refresh date. It leaves the result set open for the caller to
     * close with its statement.
     */
    private List<DataSource> loadDataSources(ResultSet rs, 
            List<DataSourceGroup> dataSourceGroups) throws WarrantyException, SQLException{
        ArrayList<DataSource> dataSources = new ArrayList<DataSource>();
        String wrtyTypeStr = null;
        
        while(rs.next()){
            ID id = getSQLUtil().getIdColumnValue(rs, 1);
            String label = getSQLUtil().getStringColumnValue(rs, 2);
            ID groupId = getSQLUtil().getIdColumnValue(rs, 3);
            String groupLabel = getSQLUtil().getStringColumnValue(rs, 4);
            wrtyTypeStr = getSQLUtil().getStringColumnValue(rs,5);
            
            // The warranty type is looked up by its string among the given groups, not built from
            // the row, so the groups must already be loaded.
            WarrantyType wrtyType = MetadataCache.getWarrantyType(wrtyTypeStr, dataSourceGroups);
            Date warehouseRefreshDate = getSQLUtil().getDateColumnValue(rs, 6);
            Date etlRefreshDate = getSQLUtil().getDateColumnValue(rs, 7);

            DataSource dataSource = 
                new DataSource(groupId, groupLabel, id, label, wrtyType, 
                        warehouseRefreshDate, etlRefreshDate);
            
            dataSources.add(dataSource);
        }
        return dataSources;
    }
    
    /**
     * Returns a list of all available dataTypeRecords
     * 
     * @return the data type records
     * @throws WarrantyException if the query fails
     */
    protected List<DataTypeRecord> getDataTypeRecords(List<DataSourceGroup> dataSourceGroups) throws WarrantyException{
        // Unlike the other queries here, this one goes through executePreparedStatement and
        // records no SQLTime entry.
        List<DataTypeRecord> dataTypeRecords = new ArrayList<DataTypeRecord>();
        Statement stmt = null;
        
        try{
            stmt = getSQLUtil().executePreparedStatement(
                    getSqlConnection(), "parmsl.select.DataTypeRecord", null, null, null, false);
            
            ResultSet rs = stmt.getResultSet();
            // Each row has twelve positional columns, including both the data source and its group
            // id, so a record carries its full context without further lookups.
            while (rs.next()){
                ID dmTableId = getSQLUtil().getIdColumnValue(rs, 1);
                ID dataSourceId = getSQLUtil().getIdColumnValue(rs, 2);
                DataSelectionType dataSelectionType = getSQLUtil().getDataSelectionTypeColumnValue(rs, 3);
                ID dataTypeId = getSQLUtil().getIdColumnValue(rs, 4);
                String dataTypeDetail = getSQLUtil().getStringColumnValue(rs, 5);
                DataTypeLevel level = getSQLUtil().getDataTypeLevelColumnValue(rs, 6);
                String dataTypeDescription = getSQLUtil().getStringColumnValue(rs, 7);
                String dataSourceName = getSQLUtil().getStringColumnValue(rs, 8);
                ID dataSourceGroupId = getSQLUtil().getIdColumnValue(rs, 9);
                String wrtyTypeStr = getSQLUtil().getStringColumnValue(rs, 10);
                // The same group-based lookup as in loadDataSources, so the dataSourceGroups
                // argument must be the list from getDataSourceGroups.
                WarrantyType wrtyType = MetadataCache.getWarrantyType(wrtyTypeStr, dataSourceGroups);
                Date warehouseRefreshDate = getSQLUtil().getDateColumnValue(rs, 11);
                Date etlRefreshDate = getSQLUtil().getDateColumnValue(rs, 12);

                DataTypeRecord record = new DataTypeRecord(dmTableId, dataSourceId, dataSelectionType, 
                        dataTypeId, dataTypeDetail, level, dataTypeDescription,
                        dataSourceName, dataSourceGroupId, wrtyType, warehouseRefreshDate, etlRefreshDate);

                dataTypeRecords.add(record);
            }
        } catch (SQLException e){
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching data type records: ", e);
        } finally {
            getSQLUtil().closeStatement(stmt);
        }
        return dataTypeRecords;
    }

    @Override
    public Map<String,AnalysisType> getAnalysisTypesMap() throws WarrantyException {
        // LinkedHashMap keeps entries in the order the rows arrive, so callers iterating the map
        // see the query's row order.
        Map<String,AnalysisType> analysisTypes = new LinkedHashMap<String,AnalysisType>();
        Statement stmt = null;
        long startRS = -1;

        try{
            stmt = getSQLUtil().executeStatement(getSqlConnection(), 
                    "parmsl.select.AnalysisTypes", null, "parmsl.where.AnalysisType.order.NotEmpty", null);
            
            startRS = System.currentTimeMillis();
            ResultSet rs = stmt.getResultSet();
            while(rs.next()){
                String metaName = getSQLUtil().getStringColumnValue(rs, 1);
                String label = getSQLUtil().getStringColumnValue(rs, 2);
                // Read with rs.getInt directly, so a SQL NULL sequence number comes back as 0
                // under JDBC rules.
                int seqno = rs.getInt(3);
                String criteria = getSQLUtil().getStringColumnValue(rs, 4);
                // The criteria column holds the space-separated child analysis types. A null or
                // empty value gives an empty list.
                List<String> childRptCriteria = parseChildAnalysisTypes(criteria);
                ReportGroupType reportGroup = getSQLUtil().getReportGroupTypeColumnValue(rs, 5);
                
                AnalysisType analType = new AnalysisType(metaName, label, reportGroup, seqno, childRptCriteria);
                // Keyed by the internal representation. If two rows share a key, the later row's
                // value replaces the earlier one but keeps the first row's position in the order.
                analysisTypes.put(analType.getInternalRepresentation(), analType);
            }
        } catch (SQLException e){
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching analysis types", e);
        } finally {
            getSQLUtil().closeStatement(stmt);
            long finish = System.currentTimeMillis();
            QueueUtil.writeTimingsToSummaryIndex("SQLTime", -1, startRS, finish); 
        }
        return analysisTypes;
    }
    
    /**
     * Links each data type to one of the given data sources by the id in column 5, so the list
     * passed in should come from getDataSources.
     */
    protected List<DataType> getDataTypes(List<DataSource> dataSources) throws WarrantyException{
        List<DataType> dataTypes = new ArrayList<DataType>(); 
        Statement stmt = null;
        long startRS = -1;
        
        try{
            stmt = 
                getSQLUtil().executeStatement(getSqlConnection(), "parmsl.select.DataType", null, null, null);
            
            startRS = System.currentTimeMillis();
            ResultSet rs = stmt.getResultSet();
            while(rs.next()){
                ID dmTableId = getSQLUtil().getIdColumnValue(rs, 1);
                DataSelectionType dsType = getSQLUtil().getDataSelectionTypeColumnValue(rs, 2);
                ID id = getSQLUtil().getIdColumnValue(rs, 3);
                String label = getSQLUtil().getStringColumnValue(rs, 4);
                ID dsId = getSQLUtil().getIdColumnValue(rs, 5);
                String dataTypeDetail = getSQLUtil().getStringColumnValue(rs, 6);
                
                // The source is found by id in the list passed in, not by a new query. A type
                // whose source is missing from that list gets whatever findDataSource returns for
                // no match.
                DataSource dataSource = MetadataCache.findDataSource(dataSources, dsId);
                
                DataType dataType = 
                    new DataType(dsType, id, label, dataSource, dmTableId, dataTypeDetail);
                dataTypes.add(dataType);
            }
        } catch (SQLException e){
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching all data type(s)", e);
        } finally {
            getSQLUtil().closeStatement(stmt);
            long finish = System.currentTimeMillis();
            QueueUtil.writeTimingsToSummaryIndex("SQLTime", -1, startRS, finish); 
        }
        
        return dataTypes;
    }

    // Splits the space-separated list of child analysis types.
    private List<String> parseChildAnalysisTypes(String childList){
        // The shared immutable empty list is returned for null or empty input, so callers must not
        // add to the result.
        List<String> types = Collections.emptyList();
        
        if(childList != null && childList.length() > 0 ){
            // Splits on a single space. "A B" gives [A, B], while "A  B" gives [A, , B] with an
            // empty entry, and trailing spaces are dropped by split.
            String[] list = childList.split(" ");
            // Arrays.asList wraps the array in a fixed-size list, so the result cannot grow or
            // shrink either.
            types = Arrays.asList(list);
        }
        return types;
    }
}
