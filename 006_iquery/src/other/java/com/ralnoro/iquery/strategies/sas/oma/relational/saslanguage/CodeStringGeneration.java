package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.Export;
import com.ralnoro.iquery.metadata.business.ExportRule;
import com.ralnoro.iquery.metadata.business.ExportType;
import com.ralnoro.iquery.metadata.business.IMStat;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.strategies.sas.oma.relational.SQLGeneration;

import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Specialization of {@link SQLGeneration} to assemble a CodeString query suitable for running against
 * LASR
 */
@SASScope
public class CodeStringGeneration extends SQLGeneration
{
    /**
     * Shared logger; metadata failures in canHandle are logged here at warn level instead of being
     * thrown.
     */
    static final Logger _logger = LogManager
            .getLogger(CodeStringGeneration.class);

    // Returns the IMSTAT syntax for Proc MDSUMMARY instead of SQL
    public CodeStringGeneration(DataSelection model) throws GenerationException
    {
        super();
        // Replaces the factory the superclass set up, so statements for this selection are built
        // by CodeStringFactory.
        _factory = new CodeStringFactory(model);
    }

    /**
     * <p>
     * No validation is required prior to generation for this strategy.
     * 
     * @param selection
     *                 The data selection to check.
     * 
     * @throws GenerationException
     */
    @Override
    protected void checkValid(DataSelection selection)
            throws GenerationException
    {
    }

    /**
     * Use this check before making this strategy the one SQL is generated for.
     * 
     * @param dataSelection
     *                 The data selection to check.
     * @return <code>true</code> if the query can be generated as CodeString
     *         for LASR; <code>false</code> otherwise.
     */
    public static boolean canHandle(DataSelection dataSelection)
    {
        // First we check if the DataSelection has an ExportRule for the LASR
        // Export usage.
        // If so, the use of this service has been specified
        // and we can return true at this point
        List<ExportRule> exportRules = dataSelection
                .getEffectiveRules(ExportRule.class);
        // Only the first effective export rule decides. An empty rule list means there is no
        // export, so the eligibility checks below run.
        Export export = exportRules.isEmpty() ? null : exportRules.get(0)
                .getExport();
        // A LASR table export forces this strategy without checking roles, items or functions.
        if ((export != null)
                && (export.getUsage() == ExportType.LASR_OMA_TABLE))
        {
            return true;
        }

        // Otherwise check if the DataSelection is eligible for use with this
        // service
        boolean imStatEnalbed = IMStat.isImStatEnabled();

        List<DataSourceTable> dsList = dataSelection.getObjects(true,
                DataSourceTable.class);
        // Eligibility needs IMSTAT enabled and exactly one data source table. A join, or no table
        // at all, stays with SQL.
        if (imStatEnalbed && (dsList.size() == 1))
        {
            DataSourceTable dataSourceTable = dsList.get(0);
            boolean hasLasrEngine;
            try
            {
                hasLasrEngine = IMStat.hasLasrEngine(dataSourceTable);
            }
            catch (MetadataException e)
            {
                _logger.warn(e);
                return false; //We can't check query - Just leave SQL running as it was before.
            }
            if (hasLasrEngine)
            {
                // check details to see if a match with Proc MDSUMMARY spec  
                // in case a function or pattern is not in CodeString we would leave it to standard SQL  
                boolean canHandle = true;
                Set<FunctionNameID> supportedFunctions;
                try
                {
                    // The supported set is fetched per selection; aggregate items below are
                    // matched against it.
                    supportedFunctions = IMStat.getSupportedFunctions(dataSelection);
                }
                catch (MetadataException e)
                {
                    _logger.warn(e);
                    //We can't check query - Just leave SQL running as it was before.
                    return false;
                }

                // at least one measure has to be on the report
                boolean hasMeasure = false;
                List<SelectedItem> selectedItems = dataSelection.getSelectedItems();
                // Any non-output role or unusable item ends the scan with false. Inactive items
                // are skipped before their column name is generated.
                for (SelectedItem si : selectedItems)
                {
                    Role role = si.getRole();
                    DataItem di = si.getItem();
                    //IMStat mode is for output rows and columns only i.e. tabular
                    boolean isOutputResultRole = Role.isOutputResultRole(
                            dataSelection, role);
                    if (!isOutputResultRole)
                    {
                        canHandle = false;
                        break;
                    }
                    //If inactive as well we can ignore it for this check 
                    boolean isInactiveRole = Role.isInactiveRole(dataSelection,
                            role);
                    if (isInactiveRole)
                    {
                        continue;
                    }
                    //The item has to map to a column name CodeString can use
                    try
                    {
                        String columnNm = IMStat.generateColumnName(
                                dataSelection, di.getExpression());
                        // A null column name means CodeString has no column to address the item
                        // by.
                        if (columnNm == null)
                        {
                            canHandle = false;
                            break;
                        }
                    }
                    catch (GenerationException e)
                    {
                        _logger.warn(e);
                        canHandle = false;
                    }
                    // Detail Items are not supported in Proc MDSUMMARY  
                    if (di.getUsage() == DataItemActionType.USAGE_DETAIL)
                    {
                        canHandle = false;
                        break;
                    }
                    // Non-aggregate items need no function check, and only aggregates count as
                    // measures.
                    if (di.getUsage() != DataItemActionType.USAGE_AGGREGATE)
                    {
                        continue;
                    }
                    hasMeasure = true;
                    Function aggregationType = di.getAggregationType();
                    // An aggregate with no aggregation function cannot be mapped, so the query
                    // stays SQL.
                    if (aggregationType == null)
                    {
                        canHandle = false;
                        break;
                    }
                    FunctionNameID function = aggregationType
                            .getFunctionNameID();
                    if (!supportedFunctions.contains(function))
                    {
                        canHandle = false;
                        break;
                    }
                }
                if (!hasMeasure)
                {
                    //At least one measure is required to flip to using this mode 
                    canHandle = false;
                }

                return canHandle;

            }
        }
        // Reached when IMSTAT is off, the selection has other than one table, or the table has no
        // LASR engine.
        return false;

    }
}
