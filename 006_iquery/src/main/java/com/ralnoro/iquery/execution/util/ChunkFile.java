package com.ralnoro.iquery.execution.util;

import com.ralnoro.io.util.FileCleanup;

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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ChunkFile object enables storing chunks to a temporary file
 * 
 * @param <E> the element type of the stored chunks
 */
public class ChunkFile<E> {

    // chunk file used as paging storage
    private File _chunkFile;

    private RandomAccessFile _randomAccessFile;

    private FileChannel _fileChannel;

    // The chunk file positions object holds record of the start/stop positions of the chunks.
    protected ChunkPositions _chunkFilePositions = new ChunkPositions();

    private static final Logger _logger = LogManager.getLogger(ChunkFile.class);

    /**
     * Returns the file channel used to read/write chunks, opening the file on first use.
     */
    private FileChannel getFileChannel() throws FileNotFoundException {

        // The file is opened on the first store or load; mode "rw" creates it if it is absent.
        if (_fileChannel == null) {

            _chunkFile = getFile();
            _randomAccessFile = new RandomAccessFile(_chunkFile, "rw");
            _fileChannel = _randomAccessFile.getChannel();

            if (_logger.isInfoEnabled()) {
                _logger.info(Integer.toHexString(this.hashCode()) + ": Lazy initialization of chunk file completed: "
                        + _chunkFile.getAbsolutePath());
            }

        }        
        return _fileChannel;

    }

    /**
     * Writes the chunk to the file.
     * 
     * @param chunk a chunk instance
     */
    public void store(Chunk<E> chunk) throws IOException {

        if (_logger.isInfoEnabled()) {
            _logger.info(Integer.toHexString(this.hashCode()) + ": Storing chunk #" + chunk.getChunkNumber());
        }

        // Serialize the Chunk
	    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
        // Each chunk gets its own stream header, so load can decode its byte range alone.
        objectOutputStream.useProtocolVersion(ObjectOutputStream.PROTOCOL_VERSION_2);
        
        // The chunk is marked unmodified before it is saved.
        chunk.setIsModified(false);
        // Because the flag is cleared first, the serialized copy also reads back as unmodified.
        objectOutputStream.writeObject(chunk);
        // The chunk is fully serialized before the start position is taken, so the recorded range
        // covers exactly these bytes.
        byte[] byteData = byteArrayOutputStream.toByteArray();
        
        // Determine the current start position.
        long startPosition = getFileChannel().position();
        // Write the data.
        getFileChannel().write(ByteBuffer.wrap(byteData));
        // Determine the new end position.
        long endPosition = getFileChannel().position();
        // Save the chunk start/stop positions.
        _chunkFilePositions.setChunkPositions(chunk.getChunkNumber(), startPosition, endPosition);

        if (_logger.isDebugEnabled()) {
            _logger.debug(Integer.toHexString(this.hashCode()) + ": Stored chunk #" + chunk.getChunkNumber() + " at positions " + startPosition + " to " + endPosition);
        }

    }

    /**
     * Load a chunk into memory from the file.
     * 
     * @param newChunkNumber index of the chunk to load.
     */
    public Chunk<E> load(int newChunkNumber) throws IOException, ClassNotFoundException {

        if (_logger.isInfoEnabled()) {
            _logger.info(Integer.toHexString(this.hashCode()) + ": Loading chunk #" + newChunkNumber);
        }
        
		// The stored length is narrowed to int because a ByteBuffer's capacity is an int.
		ByteBuffer byteBuffer = ByteBuffer.allocate((int)_chunkFilePositions.getChunkLength(newChunkNumber));
		// A positional read does not move the channel position. Each store therefore writes after
		// the previous one, and storing a chunk again adds a new copy instead of overwriting the
		// old one.
		getFileChannel().read(byteBuffer, _chunkFilePositions.getStartPosition(newChunkNumber));
		ByteArrayInputStream bais = new ByteArrayInputStream(byteBuffer.array());
		ObjectInputStream ois = new ObjectInputStream(bais);
		@SuppressWarnings("unchecked")
		Chunk<E> chunk = (Chunk<E>) ois.readObject();

        if (_logger.isDebugEnabled()) {
            _logger.debug(Integer.toHexString(this.hashCode()) + ": Loaded chunk #" + chunk.getChunkNumber() + " from position " + _chunkFilePositions.getStartPosition(newChunkNumber));
        }
        
        return chunk;

    }
    
    /**
     * Does the chunk exist in the file.
     */
    public boolean containsChunk(int newChunkNumber) {
        // This treats chunks as numbered from 0 with no gaps, which holds because
        // BasicFileBackedList stores them in ascending order.
        return newChunkNumber < _chunkFilePositions.getChunkCount();
    }


    /**
     * Returns the temp file used to store the chunks.
     */
    public File getFile() {

        if (_chunkFile == null) {
            _chunkFile = FileCleanup.getInstance().newTemporaryFile(1);
        }
        return _chunkFile;
    }

    /**
     * Returns the usage ratio of the file as reported by the chunk positions.
     */
    public double getUsageRatio() {
        return _chunkFilePositions.getUsageRatio();
    }


    /**
     * Close the resources of this chunk file.
     * 
     */
    public void close() throws IOException {
        if(_logger.isInfoEnabled()) {
            _logger.info(Integer.toHexString(this.hashCode()) + ": Closing file resources");
        }
        if (_randomAccessFile != null) {
            _randomAccessFile.close();
        }
    }
    
    /**
     * Ensure each chunk has hit the file system.
     * 
     */
    public void flush() throws IOException {
        // Nothing has been written yet if the file was never opened.
        if (_fileChannel != null) {
            // Passing true also forces file metadata to disk, not only the content.
            _fileChannel.force(true);
        }
    }

}
