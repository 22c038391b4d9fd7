package com.ralnoro.iquery.execution.relational.offline;

import com.ralnoro.iquery.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Implements File operations, writes memoryBlock's to a file and returns them on the basis of a index.  
 */
public class PhysicalFileSupport
{
    /** The file for the buffers. */
    private File _file = null;
    
    /** The file opened for reading and writing. */
    private RandomAccessFile _randomAccessFile = null;
    
    /** Channel used to read and write the file. */
    private FileChannel _fileChannel = null;

    /** Index of file. Keeps track of the length of each chunk of data in it. */
    private PhysicalFileIndex _index = new PhysicalFileIndex(); 
    
    /** Logging debug enabled flag; use in code to specify when logging needed */
    private boolean debug = false;
    
    /** Logging info enabled flag; use in code to specify when logging needed */
    private boolean info = false;
    
    /**
     * Constructs file storage for memory buffers. 
     * 
     * @param theFile The file provided by the caller.
     * @throws FileNotFoundException if the file could not be found or accessed for any reason.
     */
    public PhysicalFileSupport(File theFile)
    throws FileNotFoundException
    {
        debug = Logger.isDebugEnabled(this);
        info = Logger.isInfoEnabled(this);
        setFile(theFile);
        createFile();
    }
    
    /**
     * Creates this files channels.
     * 
     * @throws FileNotFoundException
     */
    private void createFile() throws FileNotFoundException
    {
        // Mode "rw" creates the file if it is absent. Existing contents stay until clear truncates
        // them.
        _randomAccessFile = new RandomAccessFile(getFile(), "rw"); //$NON-NLS-1$
        _fileChannel = _randomAccessFile.getChannel();
        
        if (info)
        	Logger.info(Integer.toHexString(hashCode()) + 
        			": Created new physical file support for " + getFile().getAbsolutePath(), this.getClass());
    }

    /**
     * Gets the file handled by this instance.
     * 
     * @return the file.
     */
    public File getFile()
    {
        return _file;
    }

    /**
     * Sets the file handled by this instance.
     * 
     * @param theFile
     *            The file to handled.
     */
    public void setFile(File theFile)
    {
        _file = theFile;
    }

    /**
     * Writes the supplied buffer to the file.
     * 
     * @param memoryBlock the block of records to store.
     * @throws IOException if the file could not be written to for any reason.
     */
    public void writeMemoryBuffer(MemoryBuffer memoryBlock) 
    throws IOException
    {
        // Wrap the entire data structure into the array.
    	ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        // Each block gets its own ObjectOutputStream, so every chunk carries its own stream header
        // and can be deserialized alone.
        ObjectOutputStream objectOut = new ObjectOutputStream(bytesOut);
        
        // Use serialization stream protocol version 2
        objectOut.useProtocolVersion(ObjectOutputStream.PROTOCOL_VERSION_2);
        
        // Write the data to the file
        long startPosition = _fileChannel.position();
        objectOut.writeObject(memoryBlock);
        objectOut.flush();
        _fileChannel.write(ByteBuffer.wrap(bytesOut.toByteArray()));
        // The start and end positions give the chunk's length and offset. Because reads are
        // positional, the channel position always sits at the end of the last chunk.
        long endPosition = _fileChannel.position();
        
        // Record the data chunk within the index
        _index.addChunk(startPosition, endPosition); 
        
        if (info)
        	Logger.info(Integer.toHexString(hashCode()) + 
        			": Wrote buffer to file at positions " + startPosition + " to " + endPosition, this.getClass());
    }

    /**
     * Reads the memory buffer stored at the given chunk index.
     * 
     * @param chunkIndex index of the chunk in the index associated with this file
     * @return a new memory buffer.
     * @throws IOException if the file could not be read for any reason.
     * @throws ClassNotFoundException if the MemoryBuffer object cannot be found
     */
    public MemoryBuffer readMemoryBuffer(int chunkIndex)
    throws IOException, ClassNotFoundException
    {
        if (info)
        	Logger.info(Integer.toHexString(hashCode()) +
        			": Reading block #" + chunkIndex + " to memory", this.getClass());
        
        // Create and load a byte buffer of the correct size
        ByteBuffer buff = ByteBuffer.allocate(_index.getChunkSize(chunkIndex));
        // A positional read does not move the channel position, so later writes still append.
        _fileChannel.read(buff, _index.getPosition(chunkIndex));

        // Deserialize the file into a memory buffer object, using object input stream
        ByteArrayInputStream bis = new ByteArrayInputStream(buff.array()); 
        ObjectInputStream objectIn = new ObjectInputStream(bis);
        // Returns a new object on every call, so changes to it are not written back to the file.
        return (MemoryBuffer) objectIn.readObject();
    }

    /**
     * Closes file.
     * 
     * @throws IOException if the file could not be closed for any reason.
     */
    public void close()
    throws IOException
    {
        // Closing the RandomAccessFile also closes its channel. The file itself is not deleted
        // here.
        _randomAccessFile.close();
        if (debug)
        	Logger.debug(Integer.toHexString(hashCode()) + ": Closed temp file", this.getClass());
    }
    
    /**
     * Returns the number of memory blocks
     * 
     * @return The number of memory blocks
     */
    public int getMemoryBufferCount()
    {
    	// Counts the chunks written since the last clear.
    	return _index.getChunkCount();
    }
    
    /**
     * Clears the contents of the file prior to re-use
     */
    public void clear() throws IOException 
    {
    	_index.clear();
    	// Truncating to 0 also moves the channel position back to 0, so chunk offsets restart
    	// together with the index.
    	_fileChannel.truncate(0);
    }
}
