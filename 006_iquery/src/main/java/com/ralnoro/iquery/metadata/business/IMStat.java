package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Decides whether a data selection can be summarized by the in-memory engine's statistics
 * procedure (IMSTAT) instead of SQL: the mode must be turned on, the one table must sit in a
 * library of the in-memory (LASR) engine, and every item must map to a column by name.
 */
public class IMStat
{
    /** The system property that turns the IMSTAT mode on ("true"); it is off by default. */
    public static final String ENABLED_PROPERTY = "com.ralnoro.iquery.imstat.enabled"; //$NON-NLS-1$

    /** The name of the in-memory engine of a library. */
    private static final String LASR_ENGINE = "SASIOLA"; //$NON-NLS-1$

    /** The aggregations the statistics procedure computes. */
    private static final Set<FunctionNameID> SUPPORTED_FUNCTIONS = Collections.unmodifiableSet(
            new HashSet<FunctionNameID>(Arrays.asList(FunctionNameID.SUM, FunctionNameID.AVG,
                    FunctionNameID.MEAN, FunctionNameID.MIN, FunctionNameID.MAX, FunctionNameID.N,
                    FunctionNameID.NMISS, FunctionNameID.COUNT, FunctionNameID.COUNT_STAR,
                    FunctionNameID.FREQ)));

    private IMStat()
    {
    }

    /**
     * @return whether the IMSTAT mode is turned on, by the system property {@link #ENABLED_PROPERTY}
     */
    public static boolean isImStatEnabled()
    {
        return Boolean.getBoolean(ENABLED_PROPERTY);
    }

    /**
     * @param dataSourceTable the data source
     * @return whether the table of the data source is in a library of the in-memory engine
     * @throws MetadataException if the library cannot be read
     */
    public static boolean hasLasrEngine(DataSourceTable dataSourceTable) throws MetadataException
    {
        Table table = dataSourceTable.getTable();
        RelationalSchema schema = table == null ? null : table.getRelationalSchema();
        return schema instanceof SASLibrary
                && LASR_ENGINE.equalsIgnoreCase(((SASLibrary) schema).getEngine());
    }

    /**
     * @param dataSelection the data selection to summarize
     * @return the aggregations the statistics procedure can compute for the selection
     * @throws MetadataException if the selection cannot be read
     */
    public static Set<FunctionNameID> getSupportedFunctions(DataSelection dataSelection)
            throws MetadataException
    {
        return SUPPORTED_FUNCTIONS;
    }

    /**
     * @param dataSelection the data selection the expression is used in
     * @param expression the expression of a data item
     * @return the name of the column the expression reads, or <code>null</code> if the
     *         expression is not a plain column
     * @throws GenerationException if the column's name cannot be read
     */
    public static String generateColumnName(DataSelection dataSelection, ExpressionInterface expression)
            throws GenerationException
    {
        if (!(expression instanceof QualifiedColumn))
        {
            return null;
        }
        try
        {
            return ((QualifiedColumn) expression).getColumn().getSasName();
        }
        catch (MetadataException e)
        {
            throw new GenerationException(e);
        }
    }
}
