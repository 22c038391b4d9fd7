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
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is responsible for maintaining queried pages/blocks of
 * data in memory and on disk.
 */
public class PageFile {
    /**
     * Create a new page file for the supplied file and 
     * retrieval policy.
     * 
     * @param sourceFile The file for the PageFile's data.
     * @param retrievalPolicy The policy to be applied to the data.
     */
    public PageFile(final File sourceFile, final RetrievalPolicy retrievalPolicy) {
        // Only records the file and the policy. initialize must run before any block is read or
        // positioned.
        setPhysicalFile(sourceFile);
        setRetrievalPolicy(retrievalPolicy);
        if (_logger.isDebugEnabled())
            _logger.debug(Integer.toHexString(hashCode()) + ": Created new page file " + 
                sourceFile.getAbsolutePath());
    }
    
    /**
     * Sets the query instructions.
     * 
     * @param instructions The instructions to set for the PageFile.
     */
    public void setInstructions(final List instructions) {
        // The list is copied, so later changes to the caller's list do not alter re-execution. A
        // null list throws NullPointerException.
        _instructions = new ArrayList();
        _instructions.addAll(instructions);
    }
    
    /**
     * Stores the result set metadata and prepares the physical file
     * and the memory buffer.
     * 
     * @param resultSet Result set from which the metadata will be copied.
     * @param isDual Whether both the string and the object value of each column are kept.
     * @throws IOException
     * @throws SQLException
     */
    public void initialize(final ResultSet resultSet, final boolean isDual) 
    		throws IOException, SQLException {
    	
    	// Metadata must be cached first because the column count below is read from it.
    	storeMetaData(resultSet);
    	_hasMoreData = true;
    	_isDual = isDual;
 
    	_columnCount = _metaData.getColumnCount();
    	// In dual mode each row holds the getString values in columns 1..n and the getObject
    	// values in n+1..2n. Example: 3 columns give a buffer 6 wide and an offset of 3, so
    	// getObject(row, 2) reads buffer column 5.
    	int bufferSize = _isDual ? 2 * _columnCount : _columnCount;
    	_columnOffset = _isDual ? _columnCount : 0;
        _physicalFileSupport = new PhysicalFileSupport(_physicalFile);
        
        // One memory buffer holds getMemoryBlockSize rows. A file block is written out as one or
        // more such buffers.
        _currentMemoryBuffer = new MemoryBuffer(getOfflineConfig().getMemoryBlockSize(), bufferSize);

        _resultSetType = resultSet.getType();
    } 
    
    /**
     * Whether more data blocks remain to be fetched from the query.
     * 
     * @return boolean Whether more data blocks remain to be fetched from the query.
     */
    public boolean hasMoreDataBlocks() {
		return(_hasMoreData);
    }
    
    /**
     * Returns the physical file of the page file
     * 
     * @return File Physical file associated with the PageFile
     */
    public File getPhysicalFile() {
        return(_physicalFile);   
    }

    /**
     * Sets the physical file of the page file
     * 
     * @param physicalFile The physical file of the PageFile.
     */
    public void setPhysicalFile(final File physicalFile) {
        _physicalFile = physicalFile;
    }
    
    /**
     * Get the number of memory blocks in the page file
     * 
     * @return int The number of memory blocks in the page file.
     */
    public int getMemoryBlockCount() {
        return _physicalFileSupport.getMemoryBufferCount();
    }
    
    /**
     * Store the result set metadata to resultSetMetaData.
     * 
     * @param resultSet The result set from which the metadata 
     *                  will be copied.
     * @throws SQLException
     */
    private void storeMetaData(final ResultSet resultSet) throws SQLException {
    	final ResultSetMetaData metaData = resultSet.getMetaData();
    	_metaData = new ResultSetMetaDataCache();
    	_metaData.populate(metaData);
    }

	/**
	 * Whether or not this PageFile has been closed.
	 * 
	 * @return boolean Whether or not this PageFile has been closed.
	 */
	public boolean isClosed() {
		return(_isClosed);
	}

	/**
	 * Close this PageFile.
	 * <br>This method's responsibility is to free up the resources associated with it.
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException {
        // The flag is set before the support is closed, so position refuses to run even if closing
        // throws.
        _isClosed = true;
        _physicalFileSupport.close();
	}

	/**
	 * Return the MetaData for this PageFile. 
	 * 
	 * @return ResultSetMetaDataCache The MetaData of the PageFile.
	 */
	public ResultSetMetaDataCache getMetaData() {
		return(_metaData);
	}
	
    /**
     * Position to a given row index in the page file.
     * If the row index is found, then read in the next block set.
     * If the next block set cannot be read in, then return false,
     * otherwise return true.
     * 
     * @param rowIndex The index of the row to set the position to.
     * @return boolean Whether the requested row index could be positioned
     *         to.
     * @throws ExecutionException
     * @throws IntelligentQueryException
     * @throws SQLException
     * @throws IOException
     * @throws ClassNotFoundException
     */
	public boolean position(int rowIndex) 
    throws ExecutionException, IntelligentQueryException, SQLException, IOException, ClassNotFoundException {
		if(_isClosed) {
			throw(new SQLException(IQDataServicesResourceBundle.getStringResource("PageFile.isClosed.txt")));
		}
		if (_logger.isDebugEnabled())
            _logger.debug(Integer.toHexString(hashCode()) + ": position(" + rowIndex + ")");

		boolean returnValue = true;
		// Row 0 means before the first row, and a last row of 0 means an empty result. Both leave
		// the index at 0 and report failure.
		if(rowIndex == 0 || _lastRow == 0) {
			rowIndex = 0;
			returnValue = false;
		}
		// A last row of -1 means the row count is still unknown.
		if(rowIndex < 0 && _lastRow < 0 ) {
			// the last row is needed to resolve a position relative to the end
			calcLastRow(rowIndex);

		}
		if( _lastRow > 0 ) {
			// a negative index counts back from the last row
			if(rowIndex < 0) {
				// Example: with 100 rows, -1 gives 100 and -100 gives 1. An index of -102 gives
				// -1, which is clamped to 0 below.
				rowIndex = ((int)_lastRow - (rowIndex*-1) ) + 1;
			
				if(rowIndex <= 0) {
					rowIndex = 0;
					returnValue = false;
					_position=rowIndex;
				}
			}
		}
		
		// A request past a known end with no more data lands one after the last row, e.g. row 101
		// of 100. Index 0 stays before the first row.
		if(!returnValue || (_lastRow > 0 && rowIndex > _lastRow && !hasMoreDataBlocks())) {
			returnValue = false;
			if(rowIndex != 0) {
				rowIndex = (int)_lastRow + 1;
                _position=rowIndex;
			}
		} else {
			// A file block different from the loaded one re-executes the query. The memory block
			// is then switched within that file block.
			int fileBlockCount = IndexCalculator.getFileBlockIndex(rowIndex, getOfflineConfig().getFileBlockSize());
			int memoryBlockIndex = IndexCalculator.getMemoryBlockIndex(rowIndex, getOfflineConfig().getMemoryBlockSize(), getOfflineConfig().getFileBlockSize());
		
			returnValue = getDataBlock(fileBlockCount);
      
			if(returnValue && memoryBlockIndex != _currentMemoryBlockIndex) {
				getMemoryBlock(memoryBlockIndex);
			}
			// Loading can reveal the end of the data, so the known last row is checked again after
			// the fetch.
			if (_lastRow != -1 && rowIndex > _lastRow) {
				returnValue=false; 
					/*
					 * we need to set the position to be past the end so that this
					 * code can correctly decide whether to fetch new data, etc.
					 */
				rowIndex=(int)_lastRow+1;
			}
		}
		
		// On failure with more data still to fetch, the previous position is kept. Otherwise the
		// new position is recorded, even one past the end.
		if((returnValue)||(!_hasMoreData)) {
			_position = rowIndex;
		}
		return(returnValue);
	}


	/**
	 * Re-executes the query to determine the last row, and moves the
	 * current row to the start of the file block that holds it.
	 */
	private void calcLastRow(int rowIndex) throws IntelligentQueryException, ExecutionException, SQLException, IOException, ClassNotFoundException {

		// This needs a result set that supports last(). If the query yields no result, _lastRow
		// stays -1.
		com.ralnoro.iquery.execution2.ResultSetInterface rsi = null;
		rsi = executeQuery();
		
		if(rsi != null) {
			try	{

				final ResultSet resultSet = (ResultSet)rsi.getResultSet();
				resultSet.last();

				// read a value from the last row before asking for its number
				resultSet.getString(1);

				// get row count
				_lastRow = resultSet.getRow();

				// The current row becomes the start of the file block that holds the last row,
				// rounded down. Example: a last row of 250 with a file block size of 100 gives
				// 200.
				_currentRow=(((int)( _lastRow /getOfflineConfig().getFileBlockSize()))*getOfflineConfig().getFileBlockSize());

			} finally {
				rsi.close();
			}
		}

	}

    /**
     * Get the value from row and column index
     * 
     * @param rowIndex Row Index of the value.
     * @param columnIndex Column Index of the value.
     * @return Object The value at the given row 
     * and column index.
     */
    public Object getValue(final int rowIndex, final int columnIndex) {
    	// The buffer row is 1-based within the current memory buffer, so position must already
    	// have loaded the row's block. The column is remembered for wasNull.
    	final int memoryBlockRowNumber = IndexCalculator.getMemoryBufferIndex(rowIndex, getOfflineConfig().getMemoryBlockSize(), getOfflineConfig().getFileBlockSize());
    	_lastAccessedColumnIndex = columnIndex;
    	return(_currentMemoryBuffer.getData()[memoryBlockRowNumber - 1][columnIndex - 1]);
    }
    
    /**
     * Get the object corresponding to row and column index. The
     * returned value will be the actual value of the object.
     * 
     * @param rowIndex The row index of the object.
     * @param columnIndex The column index of the object.
     * @return Object The actual value of the object at
     *         the specified row and column index.
     */
    public Object getObject(final int rowIndex, final int columnIndex) {
    	final int memoryBlockRowNumber = IndexCalculator.getMemoryBufferIndex(rowIndex, getOfflineConfig().getMemoryBlockSize(), getOfflineConfig().getFileBlockSize());
    	_lastAccessedColumnIndex = columnIndex;
    	// Adds the dual offset so the getObject half is read. Without the dual layout the offset
    	// is 0 and this matches getValue.
    	return(_currentMemoryBuffer.getData()[memoryBlockRowNumber - 1][columnIndex - 1 + _columnOffset]);
    }
    
    /**
     * Will read the first set of records and write the records out to disk.
     * The records will be read up to the file block size.
     * <br>Initializes the appropriate markers.
     * 
     * @param resultSet The native ResultSet from which to get data from.
     * @throws SQLException
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public void getFirstDataBlock(final ResultSet resultSet)
    throws SQLException, IOException, ClassNotFoundException {
        // A current row of 0 makes the read start with beforeFirst. The file block index stays -1
        // when the result set is empty.
        _currentRow = 0;
        final boolean wasDataRead = getDataBlock(resultSet);
        if (wasDataRead)
            _currentFileBlockIndex = 0;
    }
    
    /**
     * Will read the next set of records and write the records out to disk.
     * <br>The records will be read up to the file block size.
     * 
     * @param resultSet The native ResultSet from which to get data from.
     * @throws SQLException
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public void getNextDataBlock(final ResultSet resultSet)
    throws SQLException, IOException, ClassNotFoundException {
        // Continues from _currentRow, which the previous read advanced by the number of rows it
        // took.
        final int blockIndex = _currentRow / getOfflineConfig().getFileBlockSize();
        if (getDataBlock(resultSet))
            _currentFileBlockIndex = blockIndex;
    }

	/**
	 * Get the block in the file represented by the block index (e.g. first fileblock in file is 0, second is 1, etc.) 
	 * @param blockIndex Which block index to get.
	 * @return boolean Whether or not the data block was retrieved.
	 * @throws IntelligentQueryException
	 * @throws SQLException
	 * @throws IOException
	 * @throws ClassNotFoundException
	 * @throws ExecutionException
	 */
	private boolean getDataBlock(int blockIndex) 
    throws IntelligentQueryException, SQLException, IOException, ClassNotFoundException, ExecutionException {
		boolean returnValue = blockIndex == _currentFileBlockIndex;
		// The loaded file block is reused. Only a different block re-executes the query.
		if(blockIndex != _currentFileBlockIndex) {
			com.ralnoro.iquery.execution2.ResultSetInterface rsi = null;
			rsi = executeQuery();
			
			int oldCurrentRow = _currentRow;
			if(rsi != null) {
				try	{
					final ResultSet resultSet = (ResultSet)rsi.getResultSet();
					// Example: block 2 with a file block size of 100 starts at row 200, so the
					// read begins with row 201.
					_currentRow = blockIndex * getOfflineConfig().getFileBlockSize(); 
					returnValue = getDataBlock(resultSet);
				} finally {
					rsi.close();
				}
			}
			if(returnValue) {
				_currentFileBlockIndex = blockIndex;
			} else if(_hasMoreData) {
				_currentRow = oldCurrentRow;
			}
		}
		return(returnValue);
	}
	
	/**
     * Executes the internal query and return its associated ResultSet.
     * 
     * @return ResultSetInterface The associated result of the executed internal query.
     * @throws DataRetrievalException
     * @throws ExecutionException
     */
    protected com.ralnoro.iquery.execution2.ResultSetInterface executeQuery() 
    throws DataRetrievalException, ExecutionException {
        if (_logger.isInfoEnabled())
            _logger.info(Integer.toHexString(hashCode()) + ": Executing query");
        final List instructions = getInstructions();
        
        // Re-execution is impossible without instructions, so setInstructions must have been
        // called.
        if (instructions == null || instructions.size() == 0)
            throw new IllegalStateException("PageFile instructions not set. Cannot re-execute.");

        // Get execution context from instructions.
        final ExecutionContext executionContext = ((ExecutionInstructionInterface)instructions.get(0)).getExecutionContext();

		// Wrap the instructions in execution block.
		final ExecutionBlock executionBlock = new ExecutionBlock();
        // If no ConnectionInstruction is found at any depth, the processor takes its workspace,
        // connection, locale and temporary table name from the first instruction's context.
        boolean hasConnectionInstruction = false;
        for (final Iterator i = instructions.iterator(); i.hasNext();) {
	        final ExecutionInstructionInterface instruction = (ExecutionInstructionInterface)i.next();
			executionBlock.addInstruction(instruction);
            if (!hasConnectionInstruction) {
                if (instruction instanceof ConnectionInstruction)
                    hasConnectionInstruction = true;
                else if (instruction instanceof ExecutionBlock)
                    hasConnectionInstruction = check4ConnectionInstruction((ExecutionBlock)instruction);
            }
    	}
		// The block gets a fixed ID so its result can be fetched from the processor after
		// execution.
		final String resultId = "OfflineRepopulatedRS";
		executionBlock.setID(resultId);

       	// Execute instructions.
		final ExecutionProcessor processor = new ExecutionProcessor(getRetrievalPolicy()); 

        if (!hasConnectionInstruction && executionContext != null) {
            processor.setWorkspace(executionContext.getWorkspace());
            processor.setConnection(executionContext.getConnection());
            processor.setComputationalLocale(executionContext.getComputationalLocale());
            processor.setTemporaryTableName(executionContext.getTemporaryTableName());
	    }

		processor.execute(Collections.singletonList(executionBlock));
		
		final com.ralnoro.iquery.execution2.ResultSetInterface rsi = processor.getResult(resultId);
		return(rsi);
    }
    
    /**
     * Returns the instructions.
     * 
     * @return List The List of ExecutionInstructionInterface objects representing the
     *         query.
     */
    private List getInstructions() {
        return _instructions;
    }
    
    /**
     * Will read the records and write the records out to disk.
     * 
     * @param resultSet Result Set from which to get data from.
     * @throws SQLException
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private boolean getDataBlock(final ResultSet resultSet) 
    throws SQLException, IOException, ClassNotFoundException {
        if (_logger.isDebugEnabled())
            _logger.debug(Integer.toHexString(hashCode()) + ": Reading data block from result set");
        int fileRowCount = 0;
        int memoryRowCount = 0;
        boolean returnValue = true;
        // Row 0 uses beforeFirst. Otherwise absolute moves onto the last row of the previous
        // block, so next() returns the first row of this one. If absolute returns false past the
        // end, nothing is cleared or read.
        if(_currentRow == 0) {
            resultSet.beforeFirst();
        } else {
            returnValue = resultSet.absolute(_currentRow);
        }
        if(returnValue) {
        	// The physical file holds one file block at a time, so it is emptied before this block
        	// is written.
        	_physicalFileSupport.clear();
        	_currentMemoryBuffer.clear();

            returnValue = false;
        	// Starts at 1, so it ends one above the number of rows read. Example: with a file
        	// block size of 100, the loop stops after the 100th row, when the count reaches 101.
        	fileRowCount = 1;
            while (resultSet.next()) {
				returnValue = true;
		        memoryRowCount++;
				Object formattedValue = null;

                // Doubles go through getDouble, so a SQL NULL is stored as 0.0 with its null flag
                // set. VARCHAR uses getString and every other type uses getObject. wasNull refers
                // to the get call just made for that column.
                if(!_isDual) {
                	for(int i = 1; i <= _columnCount; i++) {
                		// Format and add the value to the in memory block
                		formattedValue = null;
                		int columnType = _metaData.getColumnType(i);
                		switch(columnType) {
                			case Types.DOUBLE:
                				formattedValue = new Double(resultSet.getDouble(i));
                				break;
                			case Types.VARCHAR:
                				formattedValue = resultSet.getString(i);
                				break;
                			default:
                				formattedValue = resultSet.getObject(i);
                				break;
                		}
                		_currentMemoryBuffer.setValue(memoryRowCount, i, formattedValue, resultSet.wasNull() );
                	}
                } else {
                	for(int i = 1; i <= _columnCount; i++) {
						// In the dual path, each null flag is taken right after its own getString
						// or getObject call.
						_currentMemoryBuffer.setValue(memoryRowCount, i, resultSet.getString(i), resultSet.wasNull() );
						_currentMemoryBuffer.setValue(memoryRowCount, i + _columnCount, resultSet.getObject(i), resultSet.wasNull() );
                	}
                	
                }

                // check for physical to file
                if(memoryRowCount == getOfflineConfig().getMemoryBlockSize()) {
                	// A full memory buffer is flushed to the file and refilled from row 1.
                	_physicalFileSupport.writeMemoryBuffer(_currentMemoryBuffer);
                	memoryRowCount = 0;
                	_currentMemoryBuffer.clear();
                }
                fileRowCount++;
                if (fileRowCount > getOfflineConfig().getFileBlockSize()) {
                	break;                    	
                } 
            }
            _currentRow += (fileRowCount -1);
            // Writes the partly filled last buffer. A block that ended exactly on a buffer
            // boundary was already written.
            if(memoryRowCount >  0) {
                _physicalFileSupport.writeMemoryBuffer(_currentMemoryBuffer);
            }
			// One extra next() probes for more rows. The row it reaches is not stored, and the
			// next read repositions with absolute.
			_hasMoreData = resultSet.next();
            if(!_hasMoreData) {
                // Once the data is exhausted the current row is the last row, so negative
                // positions need no re-execution.
                _lastRow = _currentRow;
            }
            // The first memory buffer of the block is read back from the file to become current.
            _currentMemoryBlockIndex = 0;
            _currentMemoryBuffer = getMemoryBlock(_currentMemoryBlockIndex);
       } 
       // The result set is closed in every case, including the one passed to getFirstDataBlock.
       resultSet.close();
       return(returnValue);
    }
    
    /**
     * Gets the block in memory represented by the block index (e.g. first memoryblock in file is 0, second is 1, etc.) 
     * 
     * @param blockIndex Which block index to get.
     * @return MemoryBuffer The MemoryBuffer object which is stored at the given
     *         block index.
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public MemoryBuffer getMemoryBlock(final int blockIndex) 
    throws IOException, ClassNotFoundException {
    	final int memoryBufferCount = _physicalFileSupport.getMemoryBufferCount();
    	// An index past the stored buffers yields a cleared buffer and index -1, so a later
    	// position loads a memory block again.
    	if(blockIndex < memoryBufferCount){
        	_currentMemoryBuffer = _physicalFileSupport.readMemoryBuffer(blockIndex);
            _currentMemoryBlockIndex = blockIndex;
    	} else {
    		_currentMemoryBuffer.clear();
            _currentMemoryBlockIndex = -1;
    	}
    	return(_currentMemoryBuffer);
    }
    
    /**
     * Get the last row index in this page file.
     * 
     * @return long The last row index in this page file.
     */
    public long getLastRow() {
        return(_lastRow);
    }
    
    /**
     * Set the last row index in this page file.
     * 
     * @param lastRow The last row index in this page file.
     */
    public void setLastRow(final long lastRow) {
        _lastRow = lastRow;
    }

    /**
     * Returns the current position for the pageFile
     * 
     * @return int The current position of the pageFile.
     */
    public int getPosition() {
        return(_position);   
    }

    /**
     * Set the position for the pageFile
     * 
     * @param position Sets the position of the pageFile.
     */
    public void setPosition(final int position) {
        _position = position; 
    }
    
    /**
     * Returns the resultset type for the pageFile
     * 
     * @return int The resultset type of the pageFile.
     */
    public int getResultSetType() {
        return(_resultSetType);   
    }

    /**
     * Set the resultset type for the pageFile
     * 
     * @param resultSetType Sets the resultSettype of the pageFile
     */
    public void setResultSetType(final int resultSetType) {
        _resultSetType = resultSetType; 
    }
    
    /**
	 * Was the value read for the CachedResultSet was null
	 * 
     * @param rowIndex The row index we want to check for null.
	 * @return boolean Whether or not the value read was null.
	 */
	public boolean wasNull(final int rowIndex) {
		final int memoryBlockRowNumber = IndexCalculator.getMemoryBufferIndex(rowIndex, getOfflineConfig().getMemoryBlockSize(), getOfflineConfig().getFileBlockSize());
		// Call this after getValue or getObject. It reports the null flag of the column read last,
		// taken from the non-offset half.
		return(_currentMemoryBuffer.getNulls()[memoryBlockRowNumber - 1][_lastAccessedColumnIndex - 1]);
	}

    /**
     * Set the RetrievalPoilcy
     * 
     * @param retrievalPolicy The RetrievalPolicy to be stored in PageFile.
     */
    private void setRetrievalPolicy(final RetrievalPolicy retrievalPolicy) {
        // Works on a new RetrievalPolicy built from the given one. Its configuration has offline
        // result sets switched off and its policy value set to 0 before queries are re-executed
        // with it.
        _retrievalPolicy = new RetrievalPolicy(retrievalPolicy);
        getOfflineConfig().setOfflineResultSetsEnabled(false);
        _retrievalPolicy.setPolicyValue(0);
    }
    
    /**
     * Return PageFile's associated RetrievalPolicy
     * 
     * @return RetrievalPolicy The RetrievalPolicy stored in PageFile
     *         that is associated with this object.
     */
    private RetrievalPolicy getRetrievalPolicy() {
        return _retrievalPolicy;
    }
    
    /**
     * Return PageFile's associated OffilineResultSetConfiguration from the
     * RetrievalPolicy
     * 
     * @return OfflineResultSetConfiguration The OfflineResultSetConfiguration that
     *         is associated with the RetrievalPolicy.
     */
    private OfflineResultSetConfiguration getOfflineConfig() {
        return (getRetrievalPolicy().getOfflineResultSetConfiguration());
    }
    
    /**
     * Recurse through Execution Blocks and determine if the ExecutionBlock object
     * contains a ConnectionInstruction object.
     * 
     * @param executionBlock The ExecutionBlock object to check for a 
     *                       ConnectionInstruction.
     * @return boolean Whether or not the given executionBlock contains a ConnectionInstruction.
     */
    private boolean check4ConnectionInstruction(final ExecutionBlock executionBlock) {
        // Searches nested blocks depth first. A null or empty block counts as having no
        // ConnectionInstruction.
        boolean hasConnectionInstruction = false;
        final ExecutionInstructionInterface[] instructions = executionBlock.getInstructions();
        if (instructions == null || instructions.length == 0)
            return false;
        
        final int instructionCount = instructions.length;
        for (int i=0; i<instructionCount; i++) {
	        final ExecutionInstructionInterface instruction = instructions[i];
            if (hasConnectionInstruction)
                return true;
            if (instruction instanceof ConnectionInstruction)
                return true;
            else if (instruction instanceof ExecutionBlock) 
                hasConnectionInstruction = check4ConnectionInstruction((ExecutionBlock)instruction);
        }
        return hasConnectionInstruction;
    }

    public static final int LOADOK = 1; 
    public static final int MEMORYUPDATENEEDED = 2;
		
    private int _currentRow;
    private boolean _hasMoreData;
    private boolean _isDual;
    private int _columnCount;
    private int _columnOffset;

    private PhysicalFileSupport _physicalFileSupport = null;
    private ResultSetMetaDataCache _metaData = null;
    private File _physicalFile = null;
	private MemoryBuffer _currentMemoryBuffer = null;
	/**
	 * -1 means no file block is loaded.
	 */
	private int _currentFileBlockIndex = -1;
	private int _currentMemoryBlockIndex = -1;
    /**
     * -1 means the row count is unknown, and 0 means the result is empty.
     */
    private long _lastRow = -1;
    private int _position = -1;	
    private int _resultSetType = 0;
    private int _lastAccessedColumnIndex = 0;
    private List _instructions;
    private boolean _isClosed = false;
    private RetrievalPolicy _retrievalPolicy;
    private static final Logger _logger = LogManager.getLogger(PageFile.class);
}
