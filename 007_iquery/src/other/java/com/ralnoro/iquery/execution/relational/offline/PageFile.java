package com.ralnoro.iquery.execution.relational.offline;

import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataretrieval.OfflineResultSetConfiguration;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.ExecutionProcessor;
import com.ralnoro.iquery.execution.instructions.ExecutionBlock;
import com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.util.Logger;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Implements offline working for a cached result set.
 */
public class PageFile
{
    private List _instructions;
    private boolean _isClosed = false;

    private RetrievalPolicy _retrievalPolicy;

    /** Indicates that the in-memory data block is OK. */
    public static final int LOADOK = 1;

    /** Indicates that the in-memory data block needs to be refreshed from the file. */
    public static final int MEMORYUPDATENEEDED = 2;

    /** The physical file holding the buffer. */
    private PhysicalFileSupport _physicalFileSupport = null;

    /** Meta data about query. */
    private ResultSetMetaDataCache _metaData = null;

    /** The physical file. */
    private File _physicalFile = null;

    /** Current row populated in buffer. */
    private int _currentRow = 0;

    /** Indicates whether there is more data to load. */
    private boolean _hasMoreData = false;

    /** The current data block. */
    private MemoryBuffer _currentMemoryBuffer = null;

    /** The index of the current file block in the physical file */
    private int _currentFileBlockIndex = -1;

    /** The index of the current memory block in the physical file */
    private int _currentMemoryBlockIndex = -1;

    /** The last valid row of the result set. */
    private long _lastRow = -1;

    /** Current position of offline copy. */
    private int _position = -1;

    /** Remembers the type of result set used to populate the data. */
    private int _resultSetType = 0;

    /** Defines the column index of the last accessed element. */
    private int _lastAccessedColumnIndex = 0;

    /** Logging debug enabled flag; use in code to specify when logging needed */
    private boolean debug = false;
    
    /** Logging info enabled flag; use in code to specify when logging needed */
    private boolean info = false;
    
    /** Dual mode. */
    private boolean _isDual;
    
    /** Column count. */
    private int _columnCount;

    /** Column offset. */
    private int _columnOffset = 0;
    
    /**
     * Constructs a new page file backed by the specified file.
     * 
     * @param physicalFile
     *            the physical file holding the buffer
     * @param retrievalPolicy
     *            used for re-executing SAS code
     */
    public PageFile(File physicalFile, RetrievalPolicy retrievalPolicy)
    {
        // Logging flags are read once here. The physical file is only stored now and is opened in
        // initialize.
        super();
        debug = Logger.isDebugEnabled(this);
        info = Logger.isInfoEnabled(this);
        setPhysicalFile(physicalFile);
        setRetrievalPolicy(retrievalPolicy);
        if (debug)
        	Logger.debug(Integer.toHexString(hashCode()) + 
        			": Created new page file " + physicalFile.getAbsolutePath(), this.getClass());
    }

    /**
     * Set the SAS code instructions used for re-executing a query while in offline mode
     * 
     * @param instructions
     *            List of ExecutionInstruction objects
     */
    public void setInstructions(List instructions)
    {
        // The list is copied, so later changes to the caller's list do not affect re-execution. A
        // null argument makes addAll throw NullPointerException.
        _instructions = new ArrayList();
        _instructions.addAll(instructions);
    }

    /**
     * Initialises the page file for reading and writing. Prepares meta data and file cursors.
     * 
     * @param resultSet
     *            The Relational Table from the Repository.
     * @param dualMode
     *            If true, both the formatted and the unformatted values are loaded.
     * @throws IOException
     *             If the the file is non-existant or inaccessible.
     * @throws SQLException
     *             If the RDBMS raises an error.
     */
    public void initialize(ResultSet resultSet, boolean dualMode)
        throws IOException, SQLException
    {
        // Get the meta data first.
        storeMetaData(resultSet);

        // More data is assumed until the first block read shows otherwise.
        _hasMoreData = true;

        // Calculate column count.
        _isDual = dualMode;

        _columnCount = _metaData.getColumnCount();
        // In dual mode each column is stored twice: columns 1 to n hold the formatted strings and
        // n+1 to 2n hold the raw objects. With 3 columns the buffer is 6 wide and the offset is 3,
        // so getObject reads the raw value.
        int actualColumnCount = _isDual ? 2 * _columnCount : _columnCount; 

        _columnOffset = _isDual ? _columnCount : 0;
        
        // Opens the file. Each call to initialize opens it again through a new
        // PhysicalFileSupport.
        _physicalFileSupport = new PhysicalFileSupport(_physicalFile);
        // A memory block holds memory-block-size rows. A file block spans several memory blocks,
        // each stored as one chunk in the file.
        _currentMemoryBuffer = new MemoryBuffer(getOfflineConfig().getMemoryBlockSize(), actualColumnCount);
        _resultSetType = resultSet.getType();
    }

    /**
     * Returns whether there are more data blocks to load.
     * 
     * @return <code>true</code> if there is more data to load.
     */
    public boolean hasMoreDataBlocks()
    {
        return _hasMoreData;
    }

    /**
     * Gets the physical file.
     * 
     * @return Returns the physicalFile.
     */
    public File getPhysicalFile()
    {
        return _physicalFile;
    }

    /**
     * Sets the physical file.
     * 
     * @param physicalFile
     *            The physicalFile to set.
     */
    public void setPhysicalFile(File physicalFile)
    {
        _physicalFile = physicalFile;
    }

    /**
     * Returns the total number of memory blocks in the file.
     * 
     * @return The total number of memory blocks in the file.
     */
    public int getMemoryBlockCount()
    {
        return _physicalFileSupport.getMemoryBufferCount();
    }

    /**
     * Save meta data.
     * 
     * @param resultSet
     *            result which returns from SAS server.
     * @throws SQLException
     *             when error occurs
     */
    private void storeMetaData(ResultSet resultSet)
        throws SQLException
    {
        ResultSetMetaData metaData = resultSet.getMetaData();
        _metaData = new ResultSetMetaDataCache();
        _metaData.populate(metaData);
    }

    /**
     * Closes physical file.
     * 
     * @throws IOException
     *             from physical layer
     */
    public void close()
        throws IOException
    {
        // The flag is set before the file is closed, so position refuses further calls even if
        // closing throws.
        _isClosed = true;
        _physicalFileSupport.close();
    }

    /**
     * Returns meta data used at initial population.
     * 
     * @return The meta data used at initial population.
     */
    public ResultSetMetaDataCache getMetaData()
    {
        return _metaData;
    }

    /******************************* Cursor functionality. ***************************/

    /**
     * Positions the result set cache on the specified row.
     * 
     * @param row
     *            The row to be displayed. Negative values return rows relative to last calculated last row
     *            position. Zero specifies before-first position.
     * @return if data is loaded then true else false (when seeking past first or last row).
     * @throws ExecutionException
     *             if the query could not be executed
     * @throws SQLException
     *             if the result set was closed or the regenerated result set cannot seek to the requested position.
     * @throws IOException
     *             if the the physical file could not be read
     * @throws IntelligentQueryException if the SAS code cannot be regenerated
     * @throws ClassNotFoundException if the MemoryBuffer object cannot be found
     */
    public boolean position(int row)
        throws ExecutionException, IntelligentQueryException, SQLException, IOException, ClassNotFoundException
    {
        // Check page file has not been closed.
        if (_isClosed)
        {
            throw new SQLException(IQDataServicesResourceBundle.getStringResource(
                    "PageFile.isClosed.txt"));
        }

        if (debug)
        	Logger.debug(Integer.toHexString(hashCode()) + 
        			": position(" + row + ")", this.getClass());

        // Row 0 means before-first, and a negative row counts back from the end. The result is
        // true only when the row's data is now in the current memory buffer.
        boolean isLoaded = false;
        boolean calculateDesiredPos = true;

        int currentRow = row;
        // Row 0, or a result known to be empty (_lastRow 0), goes to before-first without loading
        // anything.
        if (row == 0 || _lastRow == 0)
        {
            // Position the results set to before first position.
            currentRow = 0;
            calculateDesiredPos = false;
        }

        // Make sure the lastRow is managed.
        if (currentRow < 0 && _lastRow < 0)
        {
            // A negative seek needs the last row, which is found once by re-running the query to
            // its end. If the query yields no result set, _lastRow stays -1 and the seek is not
            // mapped.
            calcLastRow(currentRow);
        }

        // If the query does seek from the last element
        // i.e. -1 is last -2 the one before last and so on ...
        if (_lastRow > 0 && currentRow < 0)
        {
            // Assign the seeking value
            currentRow = ((int) _lastRow - (currentRow * -1)) + 1;

            // Go before the first row if the seek value is smaller than the resultset.
            if (currentRow <= 0)
            {
                // Negative rows map as _lastRow - |row| + 1. With last row 100, -1 gives 100 and
                // -3 gives 98. Row -101 gives 0 and row -102 gives -1; both end up here.
                currentRow = 0;
                calculateDesiredPos = false;

                // Need to set the position here as confirming logic will not get called.
                _position = currentRow;
            }
        }

        // Nothing is loaded for before-first, or for a row past a last row that is already known
        // because all data has been read.
        if (!calculateDesiredPos || (_lastRow > 0 && currentRow > _lastRow && !hasMoreDataBlocks()))
        {
            isLoaded = false;

            // Seeking past the end: position after the last row.
            if (currentRow != 0)
            {
                // Past the end the position is last row + 1. Before-first stays at 0.
                currentRow = (int) _lastRow + 1;
                _position = currentRow;
            }
        }
        else
        {
            // Index of block in file.
            int fileBlockIndex = IndexCalculator.getFileBlockIndex(currentRow, getOfflineConfig()
                    .getFileBlockSize());
            // Index of buffer containing row.
            int memoryBlockIndex = IndexCalculator.getMemoryBlockIndex(currentRow, 
                    getOfflineConfig().getMemoryBlockSize(), getOfflineConfig().getFileBlockSize());

            // Read the file into memory.
            isLoaded = getDataBlock(fileBlockIndex);

            // The file block read has already loaded memory block 0, so only a different block of
            // the same file block needs reading.
            if (isLoaded && memoryBlockIndex != _currentMemoryBlockIndex)
            {
                getMemoryBlock(memoryBlockIndex);
            }

            // If the desired position is still after the last getNextDataBlock return false
            if (_lastRow != -1 && currentRow > _lastRow)
            {
                isLoaded = false;
                // Clamps to one past the last row when the load revealed a shorter result than
                // requested.
                currentRow  = (int) _lastRow + 1;
            }
        }

        // Remember the position if data was loaded or the end of the result set was reached.
        if (isLoaded || !_hasMoreData)
            _position = currentRow;

        return isLoaded;
    }

    /**
     * Calculates the last row by reading the cache and finding the last element
     * 
     * @param limit
     *            the rowIndex to limit the search in the data source eg SEEK - x.
     * @throws IntelligentQueryException from IR
     * @throws ExecutionException from IR
     * @throws SQLException from JDBC
     * @throws ClassNotFoundException if the MemoryBuffer object cannot be found
     */
    private void calcLastRow(int limit)
        throws IntelligentQueryException, ExecutionException, SQLException,
        IOException, ClassNotFoundException
    {
        // Needs a scrollable result set because it calls last(). The cursor is rounded down to a
        // file block boundary: last row 2500 with block size 1000 gives 2000.
        ResultSet rs = null;

        // Execute arbitrary query to be able to position the result set
        // and manage row count.
        // There is a chance that various queries will behave differently here
        // e.g.
        // returning records out of sequence or could add in a new parm that
        // allows
        // the caller to specify the strategy on how to discover the last row.
        ResultSetInterface resultSet = executeQuery();
        if (resultSet != null)
        {
            try
            {
                rs = (ResultSet) resultSet.getResultSet();
    
                // Move to absolute last position.
                rs.last();
                // Read the first column of the last row.
                rs.getString(1);
    
                // Set the last row for the compare
                _lastRow = rs.getRow();
    
                // Make sure the current position is a block above
                _currentRow = (int) (_lastRow / getOfflineConfig().getFileBlockSize())
                        * getOfflineConfig().getFileBlockSize();
            }
            finally 
            {
                // Make sure the result set is closed.
                resultSet.close();
            }
        }
    }
    
    /**
     * Gets the requested value.
     * 
     * @param row
     *            The one-based index of the row to be retrieved.
     * @param column
     *            The one-based index of the column to be retrieved.
     * @return A java.lang.Object of the data returned.
     */
    public Object getValue(int row, int column)
    {
        // Work out which array the row is on.
        int memoryBufferIndex = 
        	IndexCalculator.getMemoryBufferIndex(row, getOfflineConfig().getMemoryBlockSize(), 
        			getOfflineConfig().getFileBlockSize());
        // Remembered so wasNull(row) reports the flag of this column. getValue ignores the dual
        // offset and so returns the formatted value in dual mode; getObject adds the offset.
        _lastAccessedColumnIndex = column;
        // Nothing is loaded here. The row must lie in the current memory block, so callers
        // position first.
        return _currentMemoryBuffer.getData()[memoryBufferIndex - 1][column - 1];
    }

    /**
     * Returns the object for the requested value, taking the dual mode column offset into account.
     *
     * @param row
     *            The one-based index of the row to be retrieved.
     * @param column
     *            The one-based index of the column to be retrieved.
     * @return the stored object
     */
    public Object getObject(int row, int column)
    {
        // Work out which array the row is on.
        int memoryBufferIndex = 
        	IndexCalculator.getMemoryBufferIndex(row, getOfflineConfig().getMemoryBlockSize(), 
        			getOfflineConfig().getFileBlockSize());
        _lastAccessedColumnIndex = column;
        return _currentMemoryBuffer.getData()[memoryBufferIndex - 1][column - 1 + _columnOffset];
    }

    /**
     * Loads the first buffer of data from a given result set.
     * 
     * @param resultSet
     *            The table in the Relational Repository.
     * @throws IOException
     *             If the physical file is inaccessible.
     * @throws ClassNotFoundException
     * @throws SQLException
     */
    public void getFirstDataBlock(ResultSet resultSet)
        throws SQLException, IOException, ClassNotFoundException
    {
        // We need to reset the current row index before populating the buffer
        _currentRow = 0;
        // Resetting _currentRow makes getDataBlock call beforeFirst instead of absolute.
        boolean succeeded = getDataBlock(resultSet);
        if (succeeded)
        {
            // The block index is set only when rows were read, so an empty first read leaves -1
            // and the next position re-executes.
            _currentFileBlockIndex = 0;
        }
    }

    /**
     * Loads the next buffer of data from a given result set.
     * 
     * @param resultSet
     *            The table in the Relational Repository.
     * @throws IOException
     *             If the physical file is inaccessible.
     * @throws ClassNotFoundException
     * @throws SQLException
     */
    public void getNextDataBlock(ResultSet resultSet)
        throws SQLException, IOException, ClassNotFoundException
    {
        // Continues from the _currentRow left by the previous read.
        int index = _currentRow / getOfflineConfig().getFileBlockSize();
        if (getDataBlock(resultSet))
        {
            _currentFileBlockIndex = index;
        }
    }

    /**
     * Gets the data block at the given index
     * 
     * @param index
     *            index of the file block to be read
     * @return true if the index inside the block of data loaded from the query, false if not
     */
    private boolean getDataBlock(int index)
        throws IntelligentQueryException, SQLException, IOException,
            ClassNotFoundException, ExecutionException
    {
        // When the requested file block is already loaded, no query runs and the result is true.
        boolean result = index == _currentFileBlockIndex;

        // Read the file into memory.
        if (index != _currentFileBlockIndex)
        {
            // Execute arbitrary query which will reload this indexed buffer.
            // There is a chance that various queries will behave differently
            // here e.g.
            // returning records out of sequence or there could be a new parm
            // which allows
            // the caller to specify the strategy on how to discover the last
            // row again.
            ResultSetInterface resultSet = executeQuery();
            
            // Keep a copy of the row in case we need to set reset it
            int oldCurrentRow = this._currentRow;
            if (resultSet != null) // resultSet can be null if the query produced no result
            {
                try
                {
                    ResultSet rs = (ResultSet) resultSet.getResultSet();
        
                    // Load the buffer.
                    _currentRow = index * getOfflineConfig().getFileBlockSize();
        
                    // Rows start at index times file block size. Index 2 with block size 1000
                    // calls absolute(2000), and the first next() reads row 2001.
                    result = getDataBlock(rs);
                }
                finally 
                {
                    // Make sure the result set is closed.
                    resultSet.close();
                }
            }
            
            // After a failed load with more data still expected, the old cursor is restored so
            // later sequential reads continue from there.
            if (result)
            {
                _currentFileBlockIndex = index;
            }
            else if (_hasMoreData)
            {
                // Reset the current row to the previous setting if the data load failed
                // and yet we think we still have more data
                _currentRow = oldCurrentRow;
            }
        }
        return result;
    }
    
    /**
     * Executes the query
     * 
     * @return ResultSetInterface generated by running the query
     * @throws DataRetrievalException if the data could not be retrieved
     * @throws ExecutionException if the query could not be executed
     */
    protected ResultSetInterface executeQuery()
        throws DataRetrievalException, ExecutionException 
    {
    	// Each call builds a fresh block from the stored instructions and runs it under this page
    	// file's policy, on which offline result sets are disabled.
    	if (info)
    		Logger.info(Integer.toHexString(hashCode()) + 
    				": Executing query", this.getClass());
    	
        // Execute SAS code and return resultset
        if (getInstructions() == null)
        {
            throw new IllegalStateException("PageFile instructions not set. Cannot re-execute.");
        }

        // Create instructions block for execution
        ExecutionBlock block = new ExecutionBlock();
        Iterator iter = getInstructions().iterator();
        while (iter.hasNext())
        {
            ExecutionInstructionInterface eii = (ExecutionInstructionInterface) iter.next();
            block.addInstruction(eii);
        }
        // The same fixed ID is used to fetch the result back from the processor.
        String blockID = "OfflineRepopulatedRS";
        block.setID(blockID);

        ExecutionProcessor processor = new ExecutionProcessor(getRetrievalPolicy());
        processor.execute(Collections.singletonList((ExecutionBlock) block));
        return processor.getResult(blockID);
    }

    /**
     * Returns the instructions used to regenerate the current results set.
     * 
     * @return List of ExecutionInstruction objects
     */
    private List getInstructions()
    {
        return _instructions;
    }

    /**
     * Returns a data block holding the data from an open stream.
     * 
     * @param resultSet
     *            The open data stream.
     * @return <code>true</code> if there was some data in the result set block.
     * @throws SQLException
     *             If there is a fault with the stream.
     * @throws ClassNotFoundException 
     */
    private boolean getDataBlock(ResultSet resultSet)
        throws SQLException, IOException, ClassNotFoundException
    {
        if (debug)
        	Logger.debug(Integer.toHexString(hashCode()) +
        			": Reading data block from result set", this.getClass());
        
        // Requires a scrollable result set. absolute(_currentRow) leaves the cursor on the last
        // row of the previous block, so next() yields the first new row. If absolute returns
        // false, nothing is read, the file is left unchanged and the method returns false.
        boolean hasData = true;

        // Position such that the last block finished on. This is an alternative
        // to reading the cache directly.
        if (_currentRow == 0)
        {
            resultSet.beforeFirst();
        }
        else
        {
            hasData = resultSet.absolute(_currentRow);
        }

        if (hasData)
        {
            // The file holds only one file block at a time, and its memory blocks are numbered
            // from 0.
            _physicalFileSupport.clear();
            _currentMemoryBuffer.clear();

            int memoryBlockRowCount = 0;
            // Starts at 1 so that after the loop currentRow - 1 equals the rows read. Reading 1000
            // rows leaves it at 1001 and advances _currentRow by 1000.
            int currentRow = 1;
            hasData = false;
            // Read the data.
            Object datum = null;
            while (resultSet.next())
            {
                hasData = true;
                memoryBlockRowCount++;

                // Don't want to reassign column and row count every iteration.
                if (!_isDual)
                {
                    for (int x = 1; x <= _columnCount; x++)
                    {
                        datum = null;
                        int dataType = _metaData.getColumnType(x);
                        switch (dataType)
                        {
                            case Types.DOUBLE:
                                // A SQL NULL double comes back from getDouble as 0.0, with wasNull
                                // true.
                                datum = new Double(resultSet.getDouble(x));
                                break;
                            case Types.VARCHAR:
                            {
                                datum = resultSet.getString(x);
                                break;
                            }
                            default:
                                datum = resultSet.getObject(x);
                                break;
                        }
                        _currentMemoryBuffer.setValue(memoryBlockRowCount, x, datum, resultSet.wasNull());
                    }
                }
                else
                {
                    for (int x = 1; x <= _columnCount; x++)
                    {
                        // Each value keeps its own null flag because wasNull is read right after
                        // each getter.
                        _currentMemoryBuffer.setValue(memoryBlockRowCount, x, resultSet.getString(x), resultSet
                                .wasNull());
                        _currentMemoryBuffer.setValue(memoryBlockRowCount, x + _columnCount, resultSet.getObject(x),
                                resultSet.wasNull());
                    }
                }

                // A full memory block is written as one chunk and the buffer is reused for the
                // next rows.
                if (memoryBlockRowCount == getOfflineConfig().getMemoryBlockSize())
                {
                    // Need to write the buffer.
                    _physicalFileSupport.writeMemoryBuffer(_currentMemoryBuffer);
                    memoryBlockRowCount = 0;
                    _currentMemoryBuffer.clear();
                }
                currentRow++;
                // Reads at most file-block-size rows per call. The remaining rows are reached by a
                // later re-execution.
                if (currentRow > getOfflineConfig().getFileBlockSize())
                {
                    break;
                }
            }

            // Advance the current row by the number of rows read
            _currentRow = _currentRow + (currentRow - 1);

            // Write the remaining partly filled buffer.
            if (memoryBlockRowCount > 0)
            {
                _physicalFileSupport.writeMemoryBuffer(_currentMemoryBuffer);
            }

            // Check for more data to load.
            _hasMoreData = resultSet.next();

            // Without a following row, the absolute row just reached is the last row of the
            // result.
            if (!hasMoreDataBlocks())
            {
                _lastRow = _currentRow;
            }
            
            // Get the first memory block from the retrieved file block.
            _currentMemoryBlockIndex = 0;
            // Reading back from the file replaces the buffer object with the deserialized block 0.
            _currentMemoryBuffer = getMemoryBlock(_currentMemoryBlockIndex);
        }
        // The result set is closed on every path, whether or not data was read.
        resultSet.close();
        return hasData;
    }

    /**
     * Reads a memory block from the physical file.
     * 
     * @param row
     *            The zero-based index of the memory block to be read.
     * @return the current memory buffer, cleared if the index is out of range
     * @throws IOException
     *             If the file is inaccessible.
     * @throws ClassNotFoundException if the MemoryBuffer object cannot be found
     */
    public MemoryBuffer getMemoryBlock(int row)
        throws IOException, ClassNotFoundException
    {
        // An out-of-range index clears the buffer and sets the index to -1 instead of throwing, so
        // later reads see null values.
        if (row < _physicalFileSupport.getMemoryBufferCount())
        {
            _currentMemoryBuffer = _physicalFileSupport.readMemoryBuffer(row);
            _currentMemoryBlockIndex = row;
        }
        else
        {
            _currentMemoryBuffer.clear();
            _currentMemoryBlockIndex = -1;
        }
        return _currentMemoryBuffer;
    }

    /**
     * Returns the last row.
     * 
     * @return The last row.
     */
    public long getLastRow()
    {
        return _lastRow;
    }

    /**
     * Sets the last row.
     * 
     * @param lastRow
     *            The last row is statically set.
     */
    public void setLastRow(long lastRow)
    {
        _lastRow = lastRow;
    }

    /**
     * Returns the position of the last data block load.
     * 
     * @return Zero for before first, -1 if not yet positioned and positive for others.
     */
    public int getPosition()
    {
        return _position;
    }

    /**
     * Sets the position.
     */
    public void setPosition(int pos)
    {
        _position = pos;
    }

    /**
     * Returns the type of cursor currently used.
     * 
     * @return The type of cursor currently used.
     */
    public int getResultSetType()
    {
        return _resultSetType;
    }

    /**
     * Sets the resultSet type.
     * 
     * @param resultSetType
     *            The type of result set to be used.
     */
    public void setResultSetType(int resultSetType)
    {
        _resultSetType = resultSetType;
    }

    /**
     * Returns whether the last requested value was null.
     * 
     * @param row
     *            The one-based index of the row to be retrieved.
     * @return <code>true</code> If the last value was null.
     */
    public boolean wasNull(int row)
    {
        int memoryBlockIndex = IndexCalculator.getMemoryBufferIndex(row, getOfflineConfig().getMemoryBlockSize(),
                getOfflineConfig().getFileBlockSize());
        // Uses the column from the latest getValue or getObject call, so one of them must come
        // first.
        return _currentMemoryBuffer.getNulls()[memoryBlockIndex - 1][_lastAccessedColumnIndex - 1];
    }

    /**
     * Stores a copy of the retrieval policy with offline result sets disabled.
     * 
     * @param retrievalPolicy
     *            The retrieval strategy to be used.
     */
    private void setRetrievalPolicy(RetrievalPolicy retrievalPolicy)
    {
        // Offline caching is turned off on the policy used for re-execution.
        _retrievalPolicy = new RetrievalPolicy(retrievalPolicy);
        // Ensure we won't keep rerunning the query if the regenerated ResultSet fails
        getOfflineConfig().setOfflineResultSetsEnabled(false);
        _retrievalPolicy.setPolicyValue(0);
    }

    /**
     * Gets retrieval policy.
     * 
     * @return Returns the retrievalPolicy.
     */
    private RetrievalPolicy getRetrievalPolicy()
    {
        return _retrievalPolicy;
    }

    /**
     * Gets OfflineResultSetConfiguration
     * 
     * @return Returns the OfflineResultSetConfiguration.
     */
    private OfflineResultSetConfiguration getOfflineConfig()
    {
        return getRetrievalPolicy().getOfflineResultSetConfiguration();
    }

}
