package com.ralnoro.iquery.execution.relational.offline;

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
 * Manages a temp file. It reads and writes the memory buffers.
 * 
 */
public class PhysicalFileSupport {

	// temp file used as paging storage
	private File _file = null;
	private RandomAccessFile _randomAccessFile = null;
	private FileChannel _fileChannel = null;

	// Tracks the start and end positions of each buffer written to the temp file.
	private PhysicalFileIndex _index = new PhysicalFileIndex();

	private static final Logger _logger = LogManager.getLogger(PhysicalFileSupport.class);

	/**
	 * Opens the file at once, so an unusable path fails here with FileNotFoundException rather
	 * than on the first write.
	 */
	public PhysicalFileSupport(File file) throws FileNotFoundException {

		setFile(file);
		createFile();

	}

	private void createFile() throws FileNotFoundException {

		// Mode "rw" creates the file if it is absent; writes start at channel position 0.
		_randomAccessFile = new RandomAccessFile(getFile(), "rw");
		_fileChannel = _randomAccessFile.getChannel();
		
		if (_logger.isInfoEnabled()) {
			_logger.info(Integer.toHexString(this.hashCode()) + ": Created new physical file support for "
					+ getFile().getAbsolutePath());
		}

	}

	/**
	 * Returns the temp file used for paging
	 */
	public File getFile() {
		return _file;
	}

	/**
	 * Set the temp file used for paging
	 */
	public void setFile(File file) {
		_file = file;
	}

	/**
	 * Writes the memory buffer to the temp file
	 * 
	 * @param memoryBuffer
	 *            the memory buffer to serialize and store in the temp file
	 * @throws IOException
	 */
	public void writeMemoryBuffer(MemoryBuffer memoryBuffer) throws IOException {

		// Each buffer gets its own stream and stream header, so its byte range can later be
		// decoded alone by a fresh ObjectInputStream.
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
		objectOutputStream.useProtocolVersion(ObjectOutputStream.PROTOCOL_VERSION_2);
		
		// The recorded start and end positions become this buffer's entry in the index; block
		// numbers follow write order starting at 0.
		long startPosition = _fileChannel.position();
			
		objectOutputStream.writeObject(memoryBuffer);
		_fileChannel.write(ByteBuffer.wrap(byteArrayOutputStream.toByteArray()));
		
		long endPosition = _fileChannel.position();
		_index.addChunk(startPosition,  endPosition);
		
		if (_logger.isInfoEnabled()) {
			_logger.info(Integer.toHexString(this.hashCode()) + ": Wrote buffer to file at positions " + startPosition + " to " + endPosition);
		}

	}

	/**
	 * @param blockIndex
	 *            Used to locate the position within the temp file where the object exists
	 * 
	 * @return the Memory Buffer stored at the requested index
	 */
	public MemoryBuffer readMemoryBuffer(int blockIndex) throws IOException, ClassNotFoundException {

		if (_logger.isInfoEnabled()) {
			_logger.info(Integer.toHexString(this.hashCode()) + ": Reading block #" + blockIndex + " to memory");
		}
		
		// The buffer is sized exactly to the stored range, so the stream sees only this block's
		// bytes.
		ByteBuffer byteBuffer = ByteBuffer.allocate(_index.getChunkSize(blockIndex));
		
		// A positional read leaves the channel position unchanged, so later writes still go after
		// the last written buffer.
		_fileChannel.read(byteBuffer, _index.getPosition(blockIndex));
		
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteBuffer.array());
		ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
		
		return (MemoryBuffer)objectInputStream.readObject();

	}

	/**
	 * Closes the underlying file
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException {
		_randomAccessFile.close();
		// _fileChannel should be closed by randomAccessFile.close()

		if (_logger.isDebugEnabled()) {
			_logger.debug(Integer.toHexString(this.hashCode()) + ": Closed temp file");
		}

	}

	/**
	 * @return the number of memory buffers written to the temp file
	 */
	public int getMemoryBufferCount() {
		return _index.getChunkCount();
	}

	/**
	 * Clear the temp file
	 */
	public void clear() throws IOException {
		// The index and the file are cleared together, so block numbers restart at 0 and match the
		// new content. Truncating to 0 also moves the channel position back to 0.
		_index.clear();
		_fileChannel.truncate(0);
	}

}
