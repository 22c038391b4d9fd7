/*
 * Turns the parameter table rows left by an earlier task (the "itcParamTableMetadata" and
 * "itcParamTableFullData" inter-task results) into EIAlertOrganizer objects, one per row, for
 * either automated run groups or analytical reports. The EIType given at construction picks the
 * branch, and each branch expects its own set of column names. doExecute stores the finished list
 * under "itcFetchMySubscribedEIAlertKeysTask" for a later task and also returns it. Failures while
 * reading rows are rethrown as WarrantyException.
 */
package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldType;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertOrganizer;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultRow;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableMetadata;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * <p>
 * Utility class for RG (RunGroup) / EIAO (EIAlertOrganizers) to users.
 * </p>
 */
public class FetchAccessibleEIAlertOrganizersTask extends BaseSqlTask {

    /**
     * Fixed at construction; only AUTOMATED and ANALYTICAL are accepted, checked when the task
     * runs rather than here.
     */
    private EIType eiType;

    public FetchAccessibleEIAlertOrganizersTask(SessionInfo si, EIType eiType) {
        super(si);
        this.eiType = eiType;
    }

    /**
     * Returns a list EIAlertOrganizer that lists all the RG ids that the user can access. If there is no RG's a
     * user can access then an empty list is returned.
     */
    @Override
    protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {

        // The list is saved before returning, so a later task can read it from the inter-task
        // results and not only from this task's return value.
        List allEIAlertOrganizers = getAllEIAlertOrganizers();
        // Save the alert organizers in the inter-task results
        insertInterTaskResult("itcFetchMySubscribedEIAlertKeysTask", allEIAlertOrganizers);

        return allEIAlertOrganizers;
    }

    /**
     * Returns a List of AlertOrganizers for EIType Automated runGroups and Analytical Reports
     */
    private List getAllEIAlertOrganizers() throws WarrantyException {

        List runGroupDescriptors = null;

        // Calling equals on the constant means a null eiType falls through to the else branch. It
        // then throws IllegalArgumentException, which is outside any try and so is not wrapped.
        if (EIType.AUTOMATED.equals(eiType)) {

            runGroupDescriptors = getEIAutomatedAlertOrganizers();

        } else if (EIType.ANALYTICAL.equals(eiType)) {

            runGroupDescriptors = getEIAnalyticalAlertOrganizers();

        } else {
            throw new IllegalArgumentException("This task should be called only for EIAutomated and EIAnalytical");

        }
        return runGroupDescriptors;
    }

    /**
     * Private helper function to get the EIO's of Analytical Reports for the local user
     */
    private List getEIAnalyticalAlertOrganizers() throws WarrantyException {
        List runGroupDescriptors = new ArrayList();

        try {

            // Expected table metadata: (REPORTID, RUNDATE, NAME, ALERTS, REPORTVAR, UIFIELDTYPE)
            TableMetadata tableMeta = (TableMetadata) getInterTaskResult("itcParamTableMetadata");
            // Column positions are resolved by name. Any exception from here or from the row loop
            // is caught below and rethrown as WarrantyException, so one bad row fails the whole
            // list.
            int idIdx = tableMeta.getColumnMetadata("REPORTID").getColumnIndex();
            int dateIdx = tableMeta.getColumnMetadata("RUNDATE").getColumnIndex();
            int nameIdx = tableMeta.getColumnMetadata("NAME").getColumnIndex();
            int alertCountIdx = tableMeta.getColumnMetadata("ALERTS").getColumnIndex();
            int reportVarIdx = tableMeta.getColumnMetadata("REPORTVAR").getColumnIndex();
            int uiFieldTypeIdx = tableMeta.getColumnMetadata("UIFIELDTYPE").getColumnIndex();

            List retrievedRows = (List) getInterTaskResult("itcParamTableFullData");

            for (int i = 0; i < retrievedRows.size(); i++) {
                DefaultRow row = (DefaultRow) retrievedRows.get(i);

                String id = (String) row.getColumnValue(idIdx);

                Date runDate = row.getColumnValueAsDate(dateIdx);

                String name = (String) row.getColumnValue(nameIdx);

                String reportVar = (String) row.getColumnValue(reportVarIdx);

                String uiFieldTypeValue = (String) row.getColumnValue(uiFieldTypeIdx);

                // True when UIFIELDTYPE, trimmed and compared ignoring case, equals the FREE_TEXT
                // meta name. A null UIFIELDTYPE raises an exception here that ends in the catch
                // below.
                boolean reportVarIsString = uiFieldTypeValue.trim().equalsIgnoreCase(
                        InputFieldType.FREE_TEXT.getMetaName());

                // ALERTS is read leniently through getInt, unlike the automated branch, which
                // casts straight to Double.
                int alerts = getInt(row.getColumnValue(alertCountIdx));

                // Analytical reports carry no total count, so every analytical organizer gets 0.
                int totalAlerts = 0;

                EIAlertOrganizer rgDesc = new EIAlertOrganizer(new ID(id), EIType.ANALYTICAL, name, reportVar,
                        reportVarIsString, runDate, alerts, totalAlerts);

                runGroupDescriptors.add(rgDesc);

            }
        } catch (Exception e) {
            throw new WarrantyException(e);
        }
        return runGroupDescriptors;
    }

    /**
     * Parses the value's text as a double and truncates toward zero: "12.7" gives 12 and "-3.9"
     * gives -3. A null or unparsable value is swallowed and yields 0.
     */
    private int getInt(Object columnValue) {
        int result = 0;
        try {

            result = new Double(columnValue.toString()).intValue();

        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Private helper function to get the EIO's of automated RunGroups for the local user
     */
    private List getEIAutomatedAlertOrganizers() throws WarrantyException {
        List runGroupDescriptors = new ArrayList();

        try {

            // Expected table metadata: (EIPG_ID, RunDate, RunGroup, RunGroupAlerts, TotalAlerts)
            TableMetadata tableMeta = (TableMetadata) getInterTaskResult("itcParamTableMetadata");
            int idIdx = tableMeta.getColumnMetadata("EIPG_ID").getColumnIndex();
            int dateIdx = tableMeta.getColumnMetadata("RunDate").getColumnIndex();
            int nameIdx = tableMeta.getColumnMetadata("RunGroup").getColumnIndex();
            int alertCountIdx = tableMeta.getColumnMetadata("RunGroupAlerts").getColumnIndex();
            int totalAlertCountIdx = tableMeta.getColumnMetadata("TotalAlerts").getColumnIndex();

            List retrievedRows = (List) getInterTaskResult("itcParamTableFullData");

            for (int i = 0; i < retrievedRows.size(); i++) {
                DefaultRow row = (DefaultRow) retrievedRows.get(i);

                // EIPG_ID must arrive as a Double. For example, 42.0 becomes the id "42". Any
                // other type fails the cast and is wrapped below.
                String id = "" + ((Double) row.getColumnValue(idIdx)).intValue();

                Date runDate = row.getColumnValueAsDate(dateIdx);

                String name = (String) row.getColumnValue(nameIdx);

                // Both counts are truncated by intValue, so 5.9 becomes 5.
                int alerts = ((Double) row.getColumnValue(alertCountIdx)).intValue();

                int totalAlerts = ((Double) row.getColumnValue(totalAlertCountIdx)).intValue();

                // This constructor takes no report variable or string flag, unlike the analytical
                // one.
                EIAlertOrganizer rgDesc = new EIAlertOrganizer(new ID(id), EIType.AUTOMATED, name, runDate, alerts,
                        totalAlerts);

                runGroupDescriptors.add(rgDesc);

            }
        } catch (Exception e) {
            throw new WarrantyException(e);
        }
        return runGroupDescriptors;
    }
}
