package com.ralnoro.iquery.execution.relational.offline;

import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataretrieval.OfflineResultSetConfiguration;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.ExecutionProcessor;
import com.ralnoro.iquery.execution.instructions.ConnectionInstruction;
import com.ralnoro.iquery.execution.instructions.ExecutionBlock;
import com.ralnoro.iquery.execution.instructions.ExecutionContext;
import com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Pages result set data into a physical file.
 * 
 */
public class PageFile
{
	private List _instructions;
	private boolean _isClosed = false;
    private RetrievalPolicy _retrievalPolicy;

    public final static int LOADOK = 1;
    public final static int MEMORYUPDATENEEDED = 2;

    
    
    private PhysicalFileSupport _physicalFileSupport = null;
    private ResultSetMetaDataCache _metaData = null;
    private File _physicalFile = null;
    private int _currentRow = 0;

    private boolean _hasMoreData = false;

    private MemoryBuffer _currentMemoryBuffer = null;
    /**
     * -1 means no file block has been loaded yet.
     */
    private int _currentFileBlockIndex = -1;
    private int _currentMemoryBlockIndex = -1;
    /**
     * -1 means the total row count is not yet known.
     */
    private long _lastRow = -1;

    private int _position = -1;
    private int _resultSetType = 0;
    private int _lastAccessedColumnIndex = 0;

    private boolean _isDual;
    
    private int _columnCount;
    private int _columnOffset = 0;

    private static final Logger _logger = Logger.getLogger(PageFile.class);
    

    /**
     * Creates an instance of PageFile.
     * 
     * @param physicalFile a <code>File</code> used for paging.
     * @param retrievalPolicy a <code>RetrievalPolicy</code>.
     */
    public PageFile(File physicalFile, RetrievalPolicy retrievalPolicy)
    {
    	setPhysicalFile(physicalFile);
    	setRetrievalPolicy(retrievalPolicy);
    	if (_logger.isDebugEnabled()) {
    		_logger.debug(Integer.toHexString(hashCode()) + ": Created new page file " + physicalFile.getAbsolutePath());
    	}
    }

    /*
     * Set the instructions that can be used to recompute the result table when
     * a data block that is not currently loaded is needed.
     */
    public void setInstructions(List instructions)
    {
    	// Copies the list so later changes to the caller's list do not affect re-execution. A null
    	// argument makes addAll throw.
    	_instructions = new ArrayList();
    	_instructions.addAll(instructions);
    }

    /*
     * Store MetaData, prime hasMoreData flag, set aside physicalfile, etc.
     */
    public void initialize(ResultSet resultSet, boolean isDual) throws IOException, SQLException
    {
        // Store MetaData
        storeMetaData(resultSet);

        // Creating the memory buffers.
        _hasMoreData = true;
        _isDual = isDual;
        _columnCount = _metaData.getColumnCount();

        // In dual mode each column is stored twice: as a string in 1..n and as an object in
        // n+1..2n. With 5 columns the buffer is 10 wide and the offset is 5.
        int bufferSize = _isDual ? _columnCount * 2 : _columnCount;
        _columnOffset = _isDual ? _columnCount : 0;
        // close() and getMemoryBlockCount() rely on this object, so initialize() must run before
        // them.
        _physicalFileSupport = new PhysicalFileSupport(_physicalFile);
        _currentMemoryBuffer = new MemoryBuffer(getOfflineConfig().getMemoryBlockSize(), bufferSize);
        _resultSetType = resultSet.getType();
    }

    // ////////////////////////////////////////////////////////////////////////////////////
    // ACCESSOR METHODS
    // ////////////////////////////////////////////////////////////////////////////////
    /**
     * Indicates if more data blocks are available.
     * 
     * @return a <code>boolean</code>.
     */
    public boolean hasMoreDataBlocks()
    {
        return _hasMoreData;
    }

    /**
     * Returns the physical file for paging data.
     * 
     * @return a <code>File</code>
     */
    public File getPhysicalFile()
    {
        return (_physicalFile);
    }

    /**
     * Sets the physical file for paging data.
     * 
     * @param physicalFile
     *            the physical <code>File</code>
     */
    public void setPhysicalFile(File physicalFile)
    {
        _physicalFile = physicalFile;
    }

    /**
     * Returns the number of memory blocks in the paging file.
     * 
     * @return an <code>int</code> value.
     */
    public int getMemoryBlockCount()
    {
        return (_physicalFileSupport.getMemoryBufferCount());
    }

    // ////////////////////////////////////////////////////////////////////////////////
    // WRITE OPERATION FOR DATA BLOCKS
    // ////////////////////////////////////////////////////////////////////////////////
    /**
     * Store the metadata in an in memory cache.
     * 
     * @param resultSet - the <code>ResultSet</code> to store.
     * @throws SQLException if an error occurs.
     */
    private void storeMetaData(ResultSet resultSet) throws SQLException
    {
        ResultSetMetaData metaData = resultSet.getMetaData();
        _metaData = new ResultSetMetaDataCache();
        _metaData.populate(metaData);
    }
    
    // ////////////////////////////////////////////////////////////////////////////////
    // RESULT SET OVERRIDE METHODS
    // ////////////////////////////////////////////////////////////////////////////////

    /**
     * Determines whether the page file is closed.
     * 
     * @return <code>boolean</code> value 
     */
    public boolean isClosed()
    {
    	return _isClosed;
    }
    
    /**
     * Closes this page file.  This method will close the physical file
     * support.
     * 
     * @throws IOException if an I/O error occurs.
     */
    public void close() throws IOException
    {
    	// The flag is set first, so position() throws from now on even if closing the file fails.
    	_isClosed = true;
    	_physicalFileSupport.close();
    }
    
    /**
     * Returns the metadata for the result set
     * 
     * @return <code>ResultSetMetaDataCache</code>
     */
    public ResultSetMetaDataCache getMetaData()
    {
        return _metaData;
    }

    /**
     * Positions the page to the specified index.
     * 
     * @param index the index represents an absolute position if positive.  
     * If negative, it is a relative position from the end of the result 
     * set (e.g. -1 being the last row).
     * 
     * @return <code>boolean</code>.  True if file buffer for index
     * exists.
     * 
     * @throws SQLException 
     * @throws IntelligentQueryException 
     * @throws ExecutionException 
     * @throws IOException
     * @throws ClassNotFoundException 
     */
    public boolean position(int index) throws ExecutionException, IntelligentQueryException, SQLException, IOException, ClassNotFoundException
    {
        // Throw an exception if the page file is closed.
        if (_isClosed) {
        	throw new SQLException(IQDataServicesResourceBundle.getStringResource("PageFile.isClosed.txt"));
        }
        
    	if (_logger.isDebugEnabled()) {
    		_logger.debug(Integer.toHexString(hashCode()) + ": position(" + index + ")");
    	}
    	
    	// Set the default result to true to indicate the buffer exists.
        boolean result = true;

        // Row 0, or a result known to be empty, means before-first, and no buffer is loaded.
        if (index == 0 || _lastRow == 0) {
        	index = 0;
        	result = false;
        }
                
        if (index < 0 && _lastRow < 0) {
        	// A position counted from the end needs the total row count, so the query is
        	// re-executed once to find the last row. If that yields no result, _lastRow stays -1.
        	calcLastRow(index);
        }
        
        if (_lastRow > 0 && index < 0)
        {
        	// Convert the index relative to the end into an absolute row; -1 is the last row.
            index = (int) _lastRow - (index * -1) + 1;
            
            if (index <= 0) {
            	index = 0;
            	result = false;
                // Last position of the cursor.
            	_position = index;
            }
        }
        
        // The && binds tighter than ||, so this fails when the index was already rejected, or when
        // it lies beyond a known last row and no further blocks remain.
        if (!result || (_lastRow > 0 && index > _lastRow) && !hasMoreDataBlocks()) {
        	result = false;
            // Before first
        	if (index != 0) {
	            // Past the last position
	            index = (int) _lastRow + 1;
	            _position = index;
        	}
        } else {

            int newFileBlockIndexToUse = IndexCalculator.getFileBlockIndex(index, getOfflineConfig().getFileBlockSize());

            // Get the memory buffer depending on the "index"
            int newMemoryBlockIndexToUse = IndexCalculator.getMemoryBlockIndex(index, getOfflineConfig().getMemoryBlockSize(), getOfflineConfig()
                    .getFileBlockSize());

            // The data block and the supporting memory block will be loaded
            // here
            result = getDataBlock(newFileBlockIndexToUse);

            if (result && newMemoryBlockIndexToUse != _currentMemoryBlockIndex) {
                getMemoryBlock(newMemoryBlockIndexToUse);
            }

            // Need to check that you are not past the end of the last data
            // block
            if (_lastRow != -1 && index > _lastRow)
            {
            	result = false;
                index = (int) _lastRow + 1;
            }
        }
        
        // The cursor only moves on success, or once all data has been read. Otherwise it keeps its
        // last position.
        if (result || !_hasMoreData) {
        	_position = index;
        }
        
        return result;
    }
    
	private void calcLastRow(int index) throws IntelligentQueryException, ExecutionException, SQLException, IOException, ClassNotFoundException
	{
		ResultSetInterface result = null;
		
        result = executeQuery();
        
        if (result != null) {
        	try {
    			ResultSet resultSet = (ResultSet)result.getResultSet();
    			
    			resultSet.last();
    			resultSet.getString(1);
    			_lastRow = resultSet.getRow();

    			// This will set the current row to the last file block
                // boundary.
                _currentRow = (int) (_lastRow / getOfflineConfig().getFileBlockSize()) * getOfflineConfig().getFileBlockSize();
        	} finally {
        		result.close();
        	}
        }
    }
    
    /**
     * Returns the value at given row and given column.
     * 
     * @param row - a row number.
     * @param column -  a column number.
     * @return <code>Object</code> representing <code>ResultSet</code> value.
     */
    public Object getValue(int row, int column)
    {
        int newMemoryBlockRowNumberToUse = IndexCalculator.getMemoryBufferIndex(row, getOfflineConfig().getMemoryBlockSize(), getOfflineConfig()
                .getFileBlockSize());
        _lastAccessedColumnIndex = column;
        // Row and column are 1-based. No column offset is added, so in dual mode this reads the
        // string copy of the column.
        return (_currentMemoryBuffer.getData()[newMemoryBlockRowNumberToUse - 1][column - 1]);
    }
    
    /**
     * Returns the object value at the given row and column index.
     * 
     * @param index an <code>int</code> value representing the row index.
     * @param columnIndex an <code>int</code> value representing the column index.
     * @return the <code>Object</code>.
     */
    public Object getObject(int index, int columnIndex)
    {
        int newMemoryBlockRowNumberToUse = IndexCalculator.getMemoryBufferIndex(index, getOfflineConfig().getMemoryBlockSize(), getOfflineConfig()
                .getFileBlockSize());
        _lastAccessedColumnIndex = columnIndex;
        // In dual mode the offset selects the object copy of the column, stored after the string
        // copies.
        return (_currentMemoryBuffer.getData()[newMemoryBlockRowNumberToUse - 1][columnIndex - 1 + _columnOffset]);
    }
    
    /*
     * This will read from the ResultSet and save the data into the file
     */
    public void getFirstDataBlock(ResultSet resultSet) throws SQLException, IOException, ClassNotFoundException
    {
        _currentRow = 0;
        boolean wasDataRead = getDataBlock(resultSet);
        if (wasDataRead) {
        	// _currentFileBlockIndex stays -1 when nothing was read, so a later position
        	// re-executes the query.
        	_currentFileBlockIndex = 0;
        }
    }
    
    /**
     * retrieves the next data block in the PageFile.
     * 
     * @param newResultSet - the <code>ResultSet</code> to use for the next data block.
     * @throws SQLException if an error occurs.
     * @throws IOException if an I/O error occurs.
     * @throws ClassNotFoundException if the class cannot be located.
     */
    public void getNextDataBlock(ResultSet newResultSet) throws SQLException, IOException, ClassNotFoundException
    {
        int fileBlockIndex = _currentRow / getOfflineConfig().getFileBlockSize();
        if (getDataBlock(newResultSet)) {
            _currentFileBlockIndex = fileBlockIndex;
        }
    }
    
    private boolean getDataBlock(int fileBlockIndexToGet) 
    	throws IntelligentQueryException, SQLException, IOException, ClassNotFoundException, ExecutionException
	{
		boolean success = fileBlockIndexToGet == _currentFileBlockIndex;

    	// Re-executing the query is costly, so it only happens when a different file block is
    	// needed.
    	if (fileBlockIndexToGet != _currentFileBlockIndex) {
    		// Re-execute the query to load the requested file block.
    		
    		ResultSetInterface result = null;

    		result = executeQuery();

	        int oldCurrentRow = _currentRow;

	        if (result != null) {
	        	try {
	    			ResultSet resultSet = (ResultSet)result.getResultSet();

	    			// Skips to the first row of the wanted file block. Block 2 with a file block
	    			// size of 100 gives 200, so reading starts at row 201.
	    			_currentRow = fileBlockIndexToGet * getOfflineConfig().getFileBlockSize();
			        success = getDataBlock(resultSet);
	        	} finally {
	        		result.close();
	        	}
	        }
	        
	        if (success) {
		        _currentFileBlockIndex = fileBlockIndexToGet;
	        } else if (_hasMoreData) {
    	 		// There should be data in the buffer, but it could not be found. Set rowCount 
	 			// back to what it was. Changed this value when we tried to get the data.
		        _currentRow = oldCurrentRow;
	        }
    	}
		return (success);
	}
    
    
    /*
     * Execute the stored instructions again to repopulate the result set.
     */
    protected ResultSetInterface executeQuery() throws DataRetrievalException, ExecutionException
    {
    	if (_logger.isInfoEnabled()) {
    		_logger.info(Integer.toHexString(hashCode()) + ": Executing query");
    	}
    	
        List<ExecutionInstructionInterface> executionInstructions = getInstructions();
        
        // Re-execution is impossible without instructions, so this is a programming error rather
        // than a data error.
        if(null == executionInstructions || executionInstructions.size() == 0)
            throw new IllegalStateException("PageFile instructions not set. Cannot re-execute.");
        
        // use the ExecutionContext of the first instruction
        ExecutionContext execContext = executionInstructions.get(0).getExecutionContext();
        ExecutionBlock executeInBlock = new ExecutionBlock();
        boolean hasConnectionInstruction = false;
        // Every instruction is added, and the connection check stops only after the first
        // ConnectionInstruction is found.
        for(ExecutionInstructionInterface instr : executionInstructions)
        {
            executeInBlock.addInstruction(instr);
            if(hasConnectionInstruction)
                continue;
            else if(instr instanceof ConnectionInstruction)
                hasConnectionInstruction = true;
            else if(instr instanceof ExecutionBlock)
                hasConnectionInstruction = check4ConnectionInstruction((ExecutionBlock)instr);
        }

        String offlineRepopulatedRS = "OfflineRepopulatedRS";
        // The fixed ID is how the result is fetched back from the processor below.
        executeInBlock.setID(offlineRepopulatedRS);

        ExecutionProcessor executionProcessor = new ExecutionProcessor(getRetrievalPolicy());
        // The first instruction's connection and workspace are used only when none of the replayed
        // instructions supplies its own connection.
        if(!hasConnectionInstruction && execContext != null)
        {
            executionProcessor.setWorkspace(execContext.getWorkspace());
            executionProcessor.setConnection(execContext.getConnection());
            executionProcessor.setComputationalLocale(execContext.getComputationalLocale());
            executionProcessor.setTemporaryTableName(execContext.getTemporaryTableName());
        }
        executionProcessor.execute(Collections.singletonList(executeInBlock));

        //use the ID specified above to fetch the result
        ResultSetInterface resultSetInterface = executionProcessor.getResult(offlineRepopulatedRS);
            
        return resultSetInterface;
    }
    
    private List getInstructions()
    {
        return _instructions;
    }
    
    /*
     * Helper method for reading Sql and saving it to disk.
     */
    private boolean getDataBlock(ResultSet resultSet) throws SQLException, IOException, ClassNotFoundException
    {
    	if (_logger.isDebugEnabled()) {
    		_logger.debug(Integer.toHexString(hashCode()) + ": Reading data block from result set");
    	}
    	
        boolean result = true;

        // here we need to skip ahead to the current row
        if (_currentRow == 0)
        {
            // absolute(0) would put the cursor before the first row and return false, which would
            // skip reading, so row 0 goes through beforeFirst instead.
            resultSet.beforeFirst();
        }
        else
        {
            result = resultSet.absolute(_currentRow);
        }

        if (result) {
            // The physical file and memory buffer only ever hold the single file block being read,
            // so both are emptied first.
            _physicalFileSupport.clear();
            _currentMemoryBuffer.clear();

            int currentRowCount = 1;
            int currentMemoryRowCount = 0;

            // Stays false if no row could be read.
            result = false;

            while(resultSet.next()){
            	result = true;
            
            	currentMemoryRowCount++;
            
            	if (!_isDual) {
            		for (int i = 1; i <= _columnCount; i++) {
            			Object object = null;
                    
            			int type = _metaData.getColumnType(i);
            			switch(type){
            			case Types.DOUBLE :
            				// getDouble returns 0 for SQL NULL, so the null flag from wasNull is
            				// what tells a null apart.
            				object = new Double(resultSet.getDouble(i));
            				break;
                            	
            			case Types.VARCHAR :
            				object = resultSet.getString(i);
            				break;
            
            			default : 
            				object = resultSet.getObject(i);
            				break;
            			}
            			_currentMemoryBuffer.setValue(currentMemoryRowCount, i, object, resultSet.wasNull());
            		}
            	} else {
            		for (int i = 1; i <= _columnCount; i++) {
            			_currentMemoryBuffer.setValue(currentMemoryRowCount, i, resultSet.getString(i), resultSet.wasNull());
            			_currentMemoryBuffer.setValue(currentMemoryRowCount, i + _columnCount, resultSet.getObject(i), resultSet.wasNull());
            		}
            	}
            	// A full memory block is flushed to the file, and the next row starts a new block.
            	if (currentMemoryRowCount == getOfflineConfig().getMemoryBlockSize()) {
            		_physicalFileSupport.writeMemoryBuffer(_currentMemoryBuffer);
            		currentMemoryRowCount = 0;
            		_currentMemoryBuffer.clear();
            	}

            	currentRowCount++;
            	// We have reached the end of the file block
            	if (currentRowCount > getOfflineConfig().getFileBlockSize()) {
            		break;
            	}
            }
            // We were off by one after the above statement
            _currentRow += (currentRowCount - 1);
            // This can happen at the end
            if (currentMemoryRowCount > 0) {
            	_physicalFileSupport.writeMemoryBuffer(_currentMemoryBuffer);
            }            

            // Reads one row further to learn whether the result set goes past this file block.
            // That row is not stored, and the result set is closed below in any case.
            _hasMoreData = resultSet.next();
            
            // The result set is finished, we can set the last row.
            if (!_hasMoreData) {
                // _lastRow stays -1 while the end is unknown, is 0 for an empty result, and
                // otherwise holds the count of rows.
                _lastRow = _currentRow;
            }

            // We should repopulate the memory buffer
            _currentMemoryBlockIndex = 0;
            
            // After a new file block is read, its first memory block becomes current.
            _currentMemoryBuffer = getMemoryBlock(_currentMemoryBlockIndex);
        }

        // The result set passed in is always closed here, even when nothing was read, so callers
        // cannot reuse it afterwards.
        resultSet.close();
        
        return result;
    }
    
    /**
     * getMemoryBlock retrieves a block of data from the file. The number of
     * memory blocks in the file buffer is computed. If the number of memory
     * blocks in the file buffer is greater than the specified block
     * number, we read the memory block from the file and return it. Otherwise
     * we return a cleared MemoryBuffer.
     * 
     * @param blockNumberToUse -- the memory block number to retrieve.
     * @return <code>MemoryBuffer</code>.
     * @throws IOException if an I/O error occurs.
     * @throws ClassNotFoundException if the class cannot be located.
     */
    public MemoryBuffer getMemoryBlock(int blockNumberToUse) throws IOException, ClassNotFoundException
    {
    	int memoryBufferCount = _physicalFileSupport.getMemoryBufferCount();

    	// A block number past what the file holds yields an emptied buffer, with index -1, so the
    	// next position reloads it.
    	if (blockNumberToUse < memoryBufferCount) {
    		_currentMemoryBuffer = _physicalFileSupport.readMemoryBuffer(blockNumberToUse);
    		_currentMemoryBlockIndex = blockNumberToUse;
    	} else { 
    		_currentMemoryBuffer.clear();
    		_currentMemoryBlockIndex = -1;
    	}

    	return (_currentMemoryBuffer);
    }
    
    /**
     * Returns the "last" row number.
     * @return a <code>long</code> value.
     */
    public long getLastRow()
    {
        return (_lastRow);
    }

    public void setLastRow(long lastRow)
    {
        _lastRow = lastRow;
    }

    /**
     * Returns the current cursor position.  
     * @return a <code>int</code> value.
     */
    public int getPosition()
    {
        return (_position);
    }

    /**
     * Sets the current cursor position.
     * @param position the current cursor position.
     */
    public void setPosition(int position)
    {
    	_position = position;
    }
    
    /**
     * Returns the ResultSet type.
     * @return an <code>int</code> value.
     */
    public int getResultSetType()
    {
    	return (_resultSetType);
    }

    /**
     * Sets the ResultSet type.
     * @param resultSetType - an <code>int</code> value.
     */
    public void setResultSetType(int resultSetType)
    {
    	_resultSetType = resultSetType;
    }
    
    /**
	 * Determines if the value of the last accessed column in the given row was null.
	 *  
     * @return <code>boolean</code>. True if the value was null.
     */
    public boolean wasNull(int rowNumber)
    {
        int newMemoryBlockRowNumberToUse = IndexCalculator.getMemoryBufferIndex(rowNumber, getOfflineConfig().getMemoryBlockSize(), getOfflineConfig()
                .getFileBlockSize());
        // Uses the column from the latest getValue or getObject call, without the dual offset,
        // together with this row's memory-buffer index.
        return (_currentMemoryBuffer.getNulls()[newMemoryBlockRowNumberToUse - 1][_lastAccessedColumnIndex - 1]);
    }
    
    private void setRetrievalPolicy(RetrievalPolicy retrievalPolicy)
    {
        // Queries for repopulation must not produce an offline result set.
    	_retrievalPolicy = new RetrievalPolicy(retrievalPolicy);
    	// Queries re-executed for repopulation must come back as ordinary result sets that can be
    	// read directly.
    	getOfflineConfig().setOfflineResultSetsEnabled(false);
    	_retrievalPolicy.setPolicyValue(0);
    }
    
    private RetrievalPolicy getRetrievalPolicy()
    {
    	return (_retrievalPolicy);
    }

    private OfflineResultSetConfiguration getOfflineConfig()
    {
    	return (getRetrievalPolicy().getOfflineResultSetConfiguration());
    }

    /**
     * Checks if a ConnectionInstruction is already part of the replayed execution.
     * This method takes an ExecutionBlock and drills through any contained ExecutionBlock
     * to find out if a ConnectionInstruction was included.
     */
    private boolean check4ConnectionInstruction(ExecutionBlock ex)
    {
        boolean result = false;
        ExecutionInstructionInterface[] instructions = ex.getInstructions();
        if(null == instructions || instructions.length == 0)
            return result;
        // Depth-first search of nested blocks that stops at the first ConnectionInstruction.
        for(ExecutionInstructionInterface instr : instructions)
        {
            if(result)
                break; // already found one, so no need to look any further
            else if(instr instanceof ConnectionInstruction)
                result = true;
            else if(instr instanceof ExecutionBlock)
                result = check4ConnectionInstruction((ExecutionBlock)instr);
        }
        return result;
    }
}
