package com.ralnoro.iquery.execution.relational.offline;

import com.ralnoro.io.util.FileCleanup;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.SQLRowSet;
import com.ralnoro.iquery.execution2.TabularResultSet;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.util.ChainedException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

/**
 * This class overrides the default TabularResultSet in order to provide
 * a caching mechanism.
 */
public class CachedTabularResultSet extends TabularResultSet {

    /**
     * Creates a CachedTabularResultSet object with the supplied 
     * ResultSet and RetrievalPolicy.
     * 
     * @param inputRS The native ResultSet against which the 
     *                CachedTabularResultSet object will be built.
     * @param retrievalPolicy The retrieval policy to be applied to the 
     *                        CachedTabularResultSet.
     * @throws ExecutionException
     * @throws GenerationException
     */
    public CachedTabularResultSet(final ResultSet inputRS, final RetrievalPolicy retrievalPolicy) 
    throws ExecutionException, GenerationException {
        // The constructor only creates the page file on a new temporary file. No rows are cached
        // until initialise is called.
        super(inputRS);
        
        _pageFile = new PageFile(FileCleanup.getInstance().newTemporaryFile(), retrievalPolicy);
    }
    
    /**
     * Initializes the CachedTabularResultSet object with the supplied ResultSet.
     * 
     * @param inputRS The native ResultSet to be initialized with.
     * @param isDual Whether this is a dual result set.
     * @throws ExecutionException
     */
    public void initialise(final ResultSet inputRS, final boolean isDual) throws ExecutionException {
        // Order matters here. initialize builds the metadata cache, the physical file support and
        // the memory buffer that getFirstDataBlock then writes into. getFirstDataBlock also closes
        // inputRS when it finishes.
        try {
            _pageFile.initialize(inputRS, isDual);
            _pageFile.getFirstDataBlock(inputRS);
        } catch (FileNotFoundException e) {
            final MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter(
                "CachedTabularResultSet.CachedTabularResultSet.NoFile.txt");
            
            throw new ExecutionException(formatter, e);
        } catch (IOException e) {
            final MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter(
                "CachedTabularResultSet.CachedTabularResultSet.IO.txt");
            
            throw new ExecutionException(formatter, e);
        } catch (SQLException e) {
            // The root cause is logged when there is one. getRootException can yield null, so the
            // SQLException itself is logged instead.
            Throwable exceptionToLog = ChainedException.getRootException(e);
            if (exceptionToLog == null)
                exceptionToLog = e;
            
            if (_logger.isEnabled(Level.ERROR))
                _logger.error(e.getMessage(), exceptionToLog);
            
            final MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter(
                "CachedTabularResultSet.CachedTabularResultSet.SQL.txt");
            
            throw new ExecutionException(formatter, e);
        } catch (ClassNotFoundException e) {
            final MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter(
                "CachedTabularResultSet.CachedTabularResultSet.NoClass.txt");
            
            throw new ExecutionException(formatter, e);
        }

        // This line is reached only when the first block was cached. Every failure above throws
        // before the row set is replaced.
        setRowSet(new SQLRowSet(new ResultSetCache(_pageFile)));
    }
    
    /**
     * Writes this CachedTabularResultSet to the XML Element specified.
     * 
     * @param parentElement The Element to which this CachedTabularResultSet is to be
     *                      written out to.
     * @throws ExecutionException
     */
    public void write(final Element parentElement) throws ExecutionException {
	    // The current result set is swapped for a freshly re-executed query result, so super.write
	    // reads every row from the database rather than from the cache. This needs instructions
	    // set through setInstructions.
	    final ResultSet oldRS = _resultSet;
        _resultSet = createNonCachingResultSet();
	
        try {
            super.write(parentElement);
            _resultSet.close();
        } catch (SQLException e) {
            Throwable exceptionToLog = ChainedException.getRootException(e);
        	if (exceptionToLog == null)
	            exceptionToLog = e;

	        if (_logger.isEnabled(Level.ERROR))
	            _logger.error(e.getMessage(), exceptionToLog);
	
            final MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter(
	        "CachedTabularResultSet.write.SQL.txt");

	        throw new ExecutionException(formatter, e);
    	} finally {
	        // This runs on success and on failure, so the cached result set is always back in
	        // place after write.
	        try {
	            _resultSet.close();
	        } catch (SQLException e) {
	            // Closing again is harmless; any earlier failure is the one reported.
	        }
	        _resultSet = oldRS;
	    }
    }
    
    /**
     * Creates a non-caching ResultSet by re-executing the query.
     * 
     * @return java.sql.ResultSet
     * @throws ExecutionException
     */
    private ResultSet createNonCachingResultSet() throws ExecutionException {
        try {
            final ResultSet nonCachingResultSet = (ResultSet)_pageFile.executeQuery().getResultSet();

            return nonCachingResultSet;
        } catch (DataRetrievalException e) {
            throw new ExecutionException(e);
        }
    }
    
    /**
     * Closes the CachedTabularResultSet and the internal caching mechanism
     * @throws ExecutionException
     */
    public void close() throws ExecutionException {
        // The superclass is closed first, then the page file. An IOException from the page file is
        // reported as an ExecutionException.
        super.close();
        try {
            _pageFile.close();
        } catch (IOException e) {
            throw new ExecutionException(IQDataServicesResourceBundle.getMessageFormatter(
                "CachedTabularResultSet.CouldNotClosePageFile.txt"), e);
        }
    }
    
    /**
     * Finalize method that closes the internal page file
     * @throws Throwable
     */
    protected void finalize() throws Throwable {
        // This also closes the page file when the object is collected without close() having been
        // called.
        super.finalize();
        _pageFile.close();
    }
    
    /**
     * Sets the query instructions.
     * 
     * @param newInstructions The new list of query instructions.
     */
    public void setInstructions(final List newInstructions) {
        // Both write and row positioning re-execute the query with these instructions. Without
        // them, PageFile.executeQuery throws IllegalStateException.
        _pageFile.setInstructions(newInstructions);
    }
    
    /**
     * Internal cached mechanism for this CachedTabularResultSet.
     */
    private PageFile _pageFile = null;
    
    /**
     * Internal Logger.
     */
    private static final Logger _logger = LogManager.getLogger(CachedTabularResultSet.class);
}
