/*
 * Serves a tabular result set from a PageFile that caches rows in a temporary file, exposed
 * through a ResultSetCache wrapped in an SQLRowSet. The constructor that takes a ResultSet creates
 * the page file. initialise must then run to read metadata and load the first block.
 * setInstructions supplies the instructions the page file re-executes to fetch rows outside the
 * loaded block. write serializes from a fresh result set obtained by re-running those
 * instructions, swapped into _resultSet for the length of the call.
 */
package com.ralnoro.iquery.execution.relational.offline;

import com.ralnoro.io.util.FileCleanup;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.DataSource;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.SQLRowSet;
import com.ralnoro.iquery.execution2.TabularResultSet;
import com.ralnoro.iquery.generation2.GenerationException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

public class CachedTabularResultSet
extends TabularResultSet
{
    /**
     * Stays null when the object is built from a data source, which is why close checks it.
     */
    private PageFile _pageFile = null;

    public CachedTabularResultSet(ResultSet resultSet, RetrievalPolicy retrievalPolicy)
        throws ExecutionException, GenerationException
    {
        super(resultSet);

        _pageFile = new PageFile(FileCleanup.getInstance().newTemporaryFile(), retrievalPolicy);

    }

    public void initialise(ResultSet resultSet, boolean dualMode)
        throws ExecutionException
    {
        try
        {
            // initialize must come first because it creates the file support and memory buffer
            // that getFirstDataBlock fills.
            _pageFile.initialize(resultSet, dualMode);
            _pageFile.getFirstDataBlock(resultSet);
            
        }
        catch (FileNotFoundException ffe)
        {
            throw new ExecutionException(ffe, IQDataServicesResourceBundle
                    .getStringResource("CachedTabularResultSet.CachedTabularResultSet.NoFile.txt"));
        }
        catch (IOException ioe)
        {
            throw new ExecutionException(ioe, IQDataServicesResourceBundle
                    .getStringResource("CachedTabularResultSet.CachedTabularResultSet.IO.txt"));
        }
        catch (SQLException se)
        {
            throw new ExecutionException(se, IQDataServicesResourceBundle
                    .getStringResource("CachedTabularResultSet.CachedTabularResultSet.SQL.txt"));
        }
        catch (ClassNotFoundException cnf)
        {
            throw new ExecutionException(cnf, IQDataServicesResourceBundle
                    .getStringResource("CachedTabularResultSet.CachedTabularResultSet.NoClass.txt"));
        }

        // The row set is only installed once the first block has loaded, since any failure above
        // throws before reaching this point.
        ResultSetCache resultSetCache = new ResultSetCache(_pageFile);
        setRowSet(new SQLRowSet(resultSetCache));
    }

    /**
     * Constructs a result set from the given data source.
     * 
     * @param dataSource
     * @param catalogName
     * @throws ExecutionException
     */
    public CachedTabularResultSet(DataSource dataSource, String catalogName)
        throws ExecutionException
    {
        super(dataSource, catalogName);
    }

    public void write(Element element)
        throws ExecutionException
    {
        // The cached result set is put back in the finally block, so it is restored even when
        // writing fails.
        ResultSet originalResultSet = _resultSet;
        _resultSet = createNonCachingResultSet();
        try
        {
            super.write(element);
            // Close the non-caching result set.
            _resultSet.close();
        }
        catch (SQLException sqle)
        {
            throw new ExecutionException(sqle, IQDataServicesResourceBundle
                    .getStringResource("CachedTabularResultSet.write.SQL.txt"));
        }
        catch (ExecutionException ee)
        {
            // Close failures are ignored here so that the original ExecutionException is the one
            // that reaches the caller.
            try
            {
                _resultSet.close();
            }
            catch (SQLException ignored)
            {
            }
            throw ee;
        }
        finally
        {
            _resultSet = originalResultSet;
        }
    }

    private ResultSet createNonCachingResultSet()
        throws ExecutionException
    {
        ResultSet rs = null;
        try
        {
            // Every call re-executes the stored instructions. PageFile.executeQuery throws
            // IllegalStateException if setInstructions was never called.
            rs = (ResultSet) _pageFile.executeQuery().getResultSet();
        }
        catch (DataRetrievalException dre)
        {
            throw new ExecutionException(dre, dre.getLocalizedMessage());
        }
        return rs;
    }

    public void close()
        throws ExecutionException
    {
        super.close();
        // A cache built from a data source has no page file, so only the base result set is
        // closed.
        if (_pageFile == null)
        {
            return;
        }
        try
        {
            _pageFile.close();
        }
        catch (IOException e)
        {
            throw new ExecutionException(e, "Could not close the page file"); //$NON-NLS-1$
        }
    }

    protected void finalize()
        throws Throwable
    {
        _pageFile.close();
    }

    /**
     * Set the SAS code instructions used for re-executing a query while in offline mode
     * 
     * @param instructions
     *            List of ExecutionInstruction objects
     */
    public void setInstructions(List instructions)
    {
        _pageFile.setInstructions(instructions);
    }
}
