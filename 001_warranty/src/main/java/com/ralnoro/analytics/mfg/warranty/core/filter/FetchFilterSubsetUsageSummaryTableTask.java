/*
 * Reads the filter subset usage summary table into a list of FilterSubsetInfo objects. The table's
 * name is not fixed: doExecute takes it from the job's inter-task result
 * "itcFilterSubsetUsageSummaryTableName", so a task that stores that name has to be in the same
 * job. The list is published under the name returned by getResultName, which the commands use to
 * read it back.
 */
package com.ralnoro.analytics.mfg.warranty.core.filter;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.FilterSubset;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.FilterSubsetInfo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;

public class FetchFilterSubsetUsageSummaryTableTask extends BaseSqlTask {

    public FetchFilterSubsetUsageSummaryTableTask(SessionInfo si) {
		super(si);
	}

	/**
	 * @return the inter-task result name of this task
	 * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask#getResultName()
	 */
	public String getResultName() {
		return "itcFetchFilterSubsetUsageSummaryTableTask";
	}

    /**
     * 
     * @param dbx
     * @return the list of FilterSubsetInfo objects
     * @throws WarrantyException
     */
	protected Object doExecute(Connection dbx) throws WarrantyException
	{
        // The table name is read from the job's shared results and appended to the SQL as is.
        String itcParam = (String)getInterTaskResult("itcFilterSubsetUsageSummaryTableName",true);
        Statement stmt = null;
        ArrayList<FilterSubsetInfo> filterSubsetInfo = new ArrayList<FilterSubsetInfo>();
        try {
            StringBuffer sql = new StringBuffer("SELECT FSID, FSVER, FSDATE, FSSIZE, FSSHARED, DSID, DSNAME, NREPORTS, NPROJECTS, NEIANALYSES ");
            sql.append("FROM ");
            sql.append(itcParam);
            // Rows whose pending-delete flag is '1' are left out, so subsets queued for deletion
            // never appear in the list.
            sql.append(" WHERE FS_PENDING_DELETE<>'1'"); // do not include Filter Subsets pending deletion
            stmt = getSQLUtil().executeStatement(dbx, sql.toString(), null, null, null);
            ResultSet rs = stmt.getResultSet();
            while(rs.next()) {
                // Columns are read by position, so indexes 1 to 10 must stay in the order of the
                // SELECT list above.
                ID fsId = getSQLUtil().getIdColumnValue(rs, 1);
                String fsVersion = getSQLUtil().getStringColumnValue(rs, 2);
                Date warehouseRefresh = getSQLUtil().getDateColumnValue(rs, 3);
                // Plain JDBC getters are used for size and counts, so a SQL NULL in these columns
                // comes back as 0.
                long fsSize = rs.getLong(4);
                boolean shared = getSQLUtil().getBooleanColumnValue(rs, 5);
                ID dsId = getSQLUtil().getIdColumnValue(rs, 6);
                String dsName = getSQLUtil().getStringColumnValue(rs, 7);
                int nreports = rs.getInt(8);
                int nprojects = rs.getInt(9);
                int neianalyses = rs.getInt(10);

                FilterSubsetInfo fsi = new FilterSubsetInfo();
                // The fifth FilterSubset argument is not available from this table and is passed
                // as null.
                fsi.setFilterSubset(new FilterSubset(fsId, fsVersion, fsSize, warehouseRefresh, null));
                fsi.setShared(shared);
                fsi.setDataFilterName(dsName);
                fsi.setRepresentativeDataFilterId(dsId);
                fsi.setReportCount(nreports);
                fsi.setProjectCount(nprojects);
                fsi.setEiAnalysisCount(neianalyses);
                filterSubsetInfo.add(fsi);
            }
        } catch(SQLException sqle) {
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching Filter Subset Usage Summary Table", sqle);
        } finally {
            // The statement is closed on success and on SQLException. An empty table yields an
            // empty list, not null.
            getSQLUtil().closeStatement(stmt);
        }
        return filterSubsetInfo;
	}
}
