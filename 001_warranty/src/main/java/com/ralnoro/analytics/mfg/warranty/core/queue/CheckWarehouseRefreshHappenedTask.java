package com.ralnoro.analytics.mfg.warranty.core.queue;

import com.ralnoro.analytics.mfg.queue.jdbc.TaskJdbcSql;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.filter.RemoteFilterWorkspaceImpl;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataCache;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.WarrantyAnalysisApplication;
import com.ralnoro.analytics.mfg.warranty.coreapi.queue.client.DataWarehouseRefreshInfo;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * CheckWarehouseRefreshHappenedTask checks when the warehouse ETL refreshed
 * 
 * This task watches for when the underlying data warehouse has updates.
 * 
 * 
 */

public class CheckWarehouseRefreshHappenedTask extends TaskJdbcSql {
	private static final String COLNAME_DATASOURCEID = "datasourceid";
	private static final String COLNAME_WAREHOUSE_ETL_REFRESH_DATETIME = "swaetl_refresh_datetime";
	
	public static final String ITRNAME_WAREHOUSE_REFRESH_DETECTED = "itrName_WarehouseRefreshHappened";

	public CheckWarehouseRefreshHappenedTask(JobInterface owningJob) {
		super(owningJob, 3);
	}


	@Override
	public String getSql() {
		// Builds, for example, select datasourceid, swaetl_refresh_datetime from
		// <schema>.warehouse_refresh, with the schema taken from the configuration.
		StringBuffer sb = new StringBuffer("select ");

		sb.append(COLNAME_DATASOURCEID).append(", ");
		sb.append(COLNAME_WAREHOUSE_ETL_REFRESH_DATETIME).append(" from ");
		sb.append(Configuration.PARMSL_SCHEMA.getValue());
		sb.append(".warehouse_refresh");

		String sql = sb.toString();
		return sql;
	}

	
	@Override
	public void handleResultSet(ResultSet rs) {
		try {
			// populate object with newly retrieved values
			List<DataWarehouseRefreshInfo> currentWarehouseETLRefreshDates = new ArrayList<DataWarehouseRefreshInfo> ();

			while (rs.next()) {
				String dataSourceId = QueueUtil.getStringColumnValue(rs, COLNAME_DATASOURCEID);
				Date warehouseETLRefreshDateTime = QueueUtil.getDateColumnValue(rs, COLNAME_WAREHOUSE_ETL_REFRESH_DATETIME);
				
				DataWarehouseRefreshInfo stats = new DataWarehouseRefreshInfo(dataSourceId, warehouseETLRefreshDateTime);
				currentWarehouseETLRefreshDates.add(stats);
			}

			// detect changes
			boolean cacheNewSetOfDates = false;
			List<String> dataSourceIdsUpdated = new ArrayList<String> ();	
			List<DataWarehouseRefreshInfo> latestWarehouseETLRefreshDates = MetadataCache.instance().getDataWarehouseETLRefreshDates();
			
			// On the first run the dates are only cached. With nothing to compare against, no
			// refresh is reported.
			if (latestWarehouseETLRefreshDates.size() == 0) { 
				// if nothing has been cached yet, cache the current set of datasources
				cacheNewSetOfDates = true;
				
			} else {
				// if a data warehouse has been updated, populate information about which ones updated
				for (int lastIdx = 0; lastIdx < latestWarehouseETLRefreshDates.size(); lastIdx++) {
					DataWarehouseRefreshInfo last = latestWarehouseETLRefreshDates.get(lastIdx);
					
					// Ids match without regard to case, and dates are compared to the millisecond.
					// A data source present in only one of the two lists is never reported and
					// does not by itself cause the cached dates to be replaced.
					for (int currentIdx = 0; currentIdx < currentWarehouseETLRefreshDates.size(); currentIdx++) {
						DataWarehouseRefreshInfo current = currentWarehouseETLRefreshDates.get(currentIdx);
						
						// check for values being updated
						if (current.getDataSourceId().equalsIgnoreCase(last.getDataSourceId()) && 
								current.getWarehouseETLRefreshDateTime().getTime() != last.getWarehouseETLRefreshDateTime().getTime()) {
							
							dataSourceIdsUpdated.add(current.getDataSourceId());
							cacheNewSetOfDates = true;
						}
					}
				}
			}
			
			// store new dates, if necessary
			if (cacheNewSetOfDates) {
				MetadataCache.instance().setDataWarehouseETLRefreshDates(currentWarehouseETLRefreshDates);
			}
			
			// notify clients, if a refresh happened
			if (dataSourceIdsUpdated.size() > 0) {
				// A Boolean result is stored on every run that gets this far. It is true only when
				// at least one data source changed.
				this.insertInterTaskResult(ITRNAME_WAREHOUSE_REFRESH_DETECTED, new Boolean(true));	
			
				// notify the clients through the session information
				SessionInfo si = WarrantyAnalysisApplication.getInstance().getSessionInfo();
				RemoteFilterWorkspaceImpl.fireWarehouseRefreshEvent(si, dataSourceIdsUpdated);		
				
				// also reset the metadata cache since the underlying warehouse has been updated
				MetadataCache.instance().resetCache("MartRefresh");
			} else {
				this.insertInterTaskResult(ITRNAME_WAREHOUSE_REFRESH_DETECTED, new Boolean(false));	
			}
		} catch (Exception e) {
			// Any failure is recorded as the task's error. If it happens before the store, the
			// cached dates stay as they were and no Boolean result is stored.
			setExecutionError(e);
		}		
	}
}
