/*
 * Loads the rows of a migration table into MigratedAnalysisInfo objects, guarded by a check that
 * the table exists. preprocess hands back two JDBC tasks in order. The first counts dictionary
 * entries for USERDL.MIGRATION_OBJECTS and stores a Boolean under ITRNAME_DATASET_EXISTS. The
 * second names that same key as its run condition, then reads every row. The row task appends to
 * _migrationObjects, the same list postprocess returns, so the result is empty whenever the row
 * task adds nothing.
 */
package com.ralnoro.analytics.mfg.warranty.core.queue;

import com.ralnoro.analytics.mfg.queue.jdbc.TaskJdbcSql;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.MigratedAnalysisInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

public class FetchMigrationAnalysisListCommand extends BaseCommand {

    /**
     * Key shared by both inner tasks: the existence check writes it, and the row fetch names it as
     * its run condition.
     */
    private static final String ITRNAME_DATASET_EXISTS = "itrName_MigrationDatasetExists";

    /**
     * Raw list of MigratedAnalysisInfo, filled by FetchMigrationAnalysisObjectsTask and returned
     * as is by postprocess.
     */
    private List _migrationObjects = new ArrayList();

    public FetchMigrationAnalysisListCommand(SessionInfo si) {
        super(si);
    }

    @SuppressWarnings("unchecked")
	protected List preprocess() throws WarrantyException {
        List tasks = new ArrayList();

        // Kept first in the list because the next task's run condition names the flag this one
        // stores.
        tasks.add(new FetchMigrationDatasetExistsTask());
        tasks.add(new FetchMigrationAnalysisObjectsTask());

        return tasks;
    }

    protected Object postprocess(JobInterface job) throws WarrantyException {
        return _migrationObjects;
    }

    /**
     * Only columns reporting exactly this type are read as text; any other type, CHAR included, is
     * read with getInt.
     */
    private final static int TEXT_COLUMN_TYPE = 12; // JDBC type code for VARCHAR

    private class FetchMigrationDatasetExistsTask extends TaskJdbcSql {

        public FetchMigrationDatasetExistsTask() {
            super(null, 3);
        }

        public String getSql() {
            return "select count(*) from dictionary.tables where libname='USERDL' and memname = 'MIGRATION_OBJECTS'";
        }

        /**
         * A row sets the flag to count > 0, and no row stores false, so a flag is stored either
         * way unless an exception is recorded instead.
         */
        public void handleResultSet(ResultSet rs) {
            try {
                if (rs.next()) {
                    int count = rs.getInt(1);

                    insertInterTaskResult(ITRNAME_DATASET_EXISTS, new Boolean(count > 0));
                }
                else {
                    insertInterTaskResult(ITRNAME_DATASET_EXISTS, new Boolean(false));
                }
            }
            catch (Exception e) {
                setExecutionError(e);
            }
        }
    }

    private class FetchMigrationAnalysisObjectsTask extends TaskJdbcSql {
        
        public FetchMigrationAnalysisObjectsTask() {
            super(null, 3);

            // Ties this task to the flag stored by FetchMigrationDatasetExistsTask under the same
            // key.
            setTaskRunConditionName(ITRNAME_DATASET_EXISTS);
        }

        public String getSql() {
            return "select * from userdl.migration_objects order by filter_subset_id";
        }

        public void handleResultSet(ResultSet rs) {
            try {
                // Metadata is scanned once, before any row, collecting S_ columns in two parallel
                // lists. The prefix is matched case-insensitively, so s_region counts. Index i of
                // the type list tells how column i of the name list is read.
                ResultSetMetaData rsm = rs.getMetaData();
                List columnNamesCaredAbout = new ArrayList();
                List isStringColumnValue = new ArrayList();

                int columnCount = rsm.getColumnCount();
                for (int i = 1; i <= columnCount; i++) {
                    String colName = rsm.getColumnName(i);
                    if (colName.toUpperCase().startsWith("S_")) {
                        columnNamesCaredAbout.add(colName);

                        int colType = rsm.getColumnType(i);
                        isStringColumnValue.add(new Boolean(colType == TEXT_COLUMN_TYPE));
                    }
                }

                while (rs.next()) {
                    // A SQL NULL in any of these four columns makes getString return null and trim
                    // throw; the catch below records the error, and rows added earlier stay in the
                    // list.
                    String filterSubsetId = rs.getString("filter_subset_id").trim();
                    String locale = rs.getString("locale").trim();
                    String analysisType = rs.getString("atype").trim();
                    String owningUserUniqueName = rs.getString("owner").trim();
                    // getInt yields 0 for NULL, so a missing flag becomes false; any non-zero
                    // value, such as 2, becomes true.
                    int processed_flag = rs.getInt("processed_flag");
                    int error_flag = rs.getInt("error_flag");

                    MigratedAnalysisInfo ai = new MigratedAnalysisInfo(filterSubsetId, locale, analysisType, owningUserUniqueName,
                            processed_flag != 0, error_flag != 0);
                    _migrationObjects.add(ai);

                    // now query the S_ columns
                    for (int i = 0; i < columnNamesCaredAbout.size(); i++) {
                        String colName = (String) columnNamesCaredAbout.get(i);
                        boolean isString = ((Boolean) isStringColumnValue.get(i)).booleanValue();
                        // Non-text values are rendered in decimal, so 42 becomes "42". A NULL
                        // numeric reads as 0 and becomes "0", while a NULL text value is passed on
                        // as null.
                        String value = isString ? rs.getString(colName) : ("" + rs.getInt(colName));

                        ai.addColumnValue(colName, value);
                    }
                }
            }
            catch (Exception e) {
                setExecutionError(e);
            }
        }
    }
}
