/*
 * Holds list elements in fixed-size chunks, keeping one read chunk and one write chunk in memory
 * and storing others as serialized objects in a temp file through ChunkFile. Element i lives in
 * chunk i / chunkSize at offset i % chunkSize. Appends go through the write chunk and reads
 * through the read chunk, and the two can reference the same Chunk object. When an append moves
 * into a new chunk, a modified write chunk is stored first; the read side never stores. Only
 * appending is supported, because set, add(int, E) and remove keep AbstractList's defaults; call
 * flush before close to persist the last chunk.
 */
package com.ralnoro.iquery.execution.util;

import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.Serializable;
import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ListIterator;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BasicFileBackedList<E> extends AbstractList<E> implements FileBackedListInterface<E> {

    /**
     * Elements per chunk when no size is given.
     */
    private static final int DEFAULT_CHUNK_SIZE = 250;
	private int _chunkSize;
    private int _size = 0;
    /**
     * Both are created lazily; until add switches chunks, the write chunk is the same object as
     * read chunk 0.
     */
    private Chunk<E> _readChunk, _writeChunk;
    /**
     * Created on first use by getChunkFile, so close does nothing if no chunk was ever stored or
     * looked up.
     */
    private ChunkFile<E> _chunkFile;

    private static final Logger _logger = LogManager.getLogger(BasicFileBackedList.class);
    
    public BasicFileBackedList() throws IOException {
        this(DEFAULT_CHUNK_SIZE);
    }

    public BasicFileBackedList(Collection<E> source) throws IOException {
        this(DEFAULT_CHUNK_SIZE, source);
    }

    public BasicFileBackedList(int chunkSize) throws IOException {
        _chunkSize = chunkSize;
    }

    public BasicFileBackedList(int chunkSize, Collection<E> source) throws IOException {
        // Each element goes through add, so a non-Serializable element throws partway and leaves
        // the earlier ones appended.
        this(chunkSize);
        for(E o : source) {
            add(o);
        }
    }

    @Override
    public E get(int listIndex) {
        
        // Checking against _size means slots of a chunk past the last appended element are never
        // returned.
        if(listIndex >= _size || listIndex < 0) {
            throw new IndexOutOfBoundsException(Integer.toString(listIndex));
        }
        int chunkIdx;
        try {
            chunkIdx = ensureReadChunkContains(listIndex);
        } catch (IOException e) {
            MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter(
                "BasicFileBackedList.ErrorAtFileIndex.fmt.txt", _chunkFile.getFile().getPath(), listIndex);
            throw new IQueryServicesRuntimeException(msg, e);
        } catch (ClassNotFoundException e) {
            MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter(
                "BasicFileBackedList.ErrorAtFileIndex.fmt.txt", _chunkFile.getFile().getPath(), listIndex);
            throw new IQueryServicesRuntimeException(msg, e);
        }
        return getReadChunk().get(chunkIdx);
    }

    @Override
    public int size() {
        return _size;
    }

    private void updateSize(int listIndex) {
        // Size only grows: with size 5, updateSize(5) gives 6; modCount lets AbstractList's
        // iterators fail fast after an append.
        if(_size <= listIndex) {
            _size = listIndex+1;
        }
        modCount++;
    }

    
    private int ensureReadChunkContains(int listIndex) throws IOException, ClassNotFoundException {
        if(listIndex < 0) {
            throw new IndexOutOfBoundsException(Integer.toString(listIndex));
        }
        // If the requested index isn't in the chunk which is currently being read.
        if(listIndex > getReadChunk().getLastListIndexContained() || listIndex < getReadChunk().getFirstListIndexContained()) {
            // If the chunk that was being read is modified, ignore it (read only)
            if(getReadChunk().isModified()) {
                _logger.debug("Current read chunk modified; ignoring.");
            }
            // Integer division picks the chunk: with chunkSize 250, index 612 is in chunk 2 at
            // offset 112.
            int newChunkNumber = listIndex/_chunkSize;
            // If the write chunk holds what possibly could be in it, just point the read to the write chunk.
            if(getWriteChunk()._chunkNumber == newChunkNumber) {
                if(_logger.isDebugEnabled()) {
                    _logger.debug("Setting read chunk to reference write chunk " + newChunkNumber);
                }
                // Sharing the write chunk lets get see elements appended but not yet stored.
                setReadChunk(getWriteChunk());
            // Otherwise, if the chunk exists in the file, read it.
            } else if(getChunkFile().containsChunk(newChunkNumber)) {
                if(_logger.isDebugEnabled()) {
                    _logger.debug("Loading chunk " + newChunkNumber + " as read chunk");
                }
                // The chunk counts as stored when its number is below the count of chunks recorded
                // in the file's positions.
                setReadChunk(performLoad(newChunkNumber));
            // Otherwise, just create a new chunk for reading/writing. 
            } else {
                int chunkFirstIndex = newChunkNumber*_chunkSize;
                setReadChunk(new Chunk<E>(newChunkNumber, _chunkSize, chunkFirstIndex));
            }
        }
        // Offset inside the chunk, for example 612 % 250 = 112.
        return listIndex%_chunkSize;
    }
    
    /**
     * Mirrors ensureReadChunkContains, but stores a modified write chunk before replacing it.
     */
    private int ensureWriteChunkContains(int listIndex) throws IOException, ClassNotFoundException {
        if(listIndex < 0) {
            throw new IndexOutOfBoundsException(Integer.toString(listIndex));
        }
        // If the requested index isn't in the chunk which is currently being written.
        if(listIndex > getWriteChunk().getLastListIndexContained() || listIndex < getWriteChunk().getFirstListIndexContained()) {
            // Store the current write chunk.
            if(getWriteChunk().isModified()) {
                // Must happen before the reference is replaced, or the elements appended to this
                // chunk would exist nowhere else.
                performStore(getWriteChunk());
            }
            int newChunkNumber = listIndex/_chunkSize;
            // If the read chunk holds what possibly could be in it, just point the write to the read chunk.
            if(getReadChunk()._chunkNumber == newChunkNumber) {
                if(_logger.isDebugEnabled()) {
                    _logger.debug("Setting write chunk to reference read chunk " + newChunkNumber);
                }
                // The read chunk already holds this chunk number, so both references point to the
                // same object and no load is needed.
                setWriteChunk(getReadChunk());
            // Otherwise, if the chunk exists in the file, read it.
            } else if(getChunkFile().containsChunk(newChunkNumber)) {
                if(_logger.isDebugEnabled()) {
                    _logger.debug("Loading chunk " + newChunkNumber + " as write chunk");
                }
                setWriteChunk(performLoad(newChunkNumber));
            // Otherwise, just create a new chunk for reading/writing. 
            } else {
                int chunkFirstIndex = newChunkNumber*_chunkSize;
                // Usual path when an append crosses a boundary: with chunkSize 250 and size 250,
                // chunk 1 is created starting at index 250.
                setWriteChunk(new Chunk<E>(newChunkNumber, _chunkSize, chunkFirstIndex));
            }
        }
        return listIndex%_chunkSize;
    }

    /**
     * Protected hooks for storing and loading; both delegate to the lazily created ChunkFile.
     */
    protected void performStore(Chunk<E> chunk) throws IOException {
        getChunkFile().store(chunk);
    }
    
    protected Chunk<E> performLoad(int newChunkNumber) throws IOException, ClassNotFoundException {
        ChunkFile<E> file = getChunkFile();
        Chunk<E> chunk = file.load(newChunkNumber);
        return chunk;
    }
    
    @Override
    public boolean add(E o) {
        // Chunks are written with Java object serialization, so other elements are rejected; a
        // null element also fails here, with NullPointerException from getClass.
        if(!(o instanceof Serializable)) {
            MessageFormatter message = IQDataServicesResourceBundle.getMessageFormatter("BasicFileBackedList.notSerializable.fmt.txt", o.getClass());
            throw new IQueryServicesRuntimeException(message , new NotSerializableException(o.getClass().getName()));
        }
        int chunkIdx;
        try {
            // Appending always targets index size(), the slot just past the last element.
            chunkIdx = ensureWriteChunkContains(size());
        } catch (IOException e) {
            MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter(
                "BasicFileBackedList.ErrorWritingToFile.fmt.txt", _chunkFile.getFile().getPath()); 
            throw new IQueryServicesRuntimeException(msg, e);
        } catch (ClassNotFoundException e) {
            MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter(
                "BasicFileBackedList.ErrorWritingToFile.fmt.txt", _chunkFile.getFile().getPath()); 
            throw new IQueryServicesRuntimeException(msg, e);
        }
        getWriteChunk().set(chunkIdx, o);
        // Size grows only after the element is in the chunk, so a failed chunk switch leaves the
        // size unchanged.
        updateSize(size());
        return true;
    }

    private Chunk<E> getWriteChunk() {
        if(_writeChunk == null) {
            _writeChunk = getReadChunk();
        }
        return _writeChunk;
    }

    private void setWriteChunk(Chunk<E> chunk) {
        _writeChunk = chunk;
    }

    /**
     * Default chunk 0, starting at list index 0.
     */
    private Chunk<E> getReadChunk() {
        if(_readChunk == null) {
            _readChunk = new Chunk<E>(0, _chunkSize, 0);
        }
        return _readChunk;
    }

    private void setReadChunk(Chunk<E> chunk) {
        _readChunk = chunk;
    }
    
    @Override
    public ChunkFile<E> getChunkFile() {
        if(_chunkFile == null) {
            _chunkFile = new ChunkFile<E>();
        }
        return _chunkFile;
    }
    
    @Override
    public String toString() {
        // Calls the lazy getters, so it can create the initial chunk.
        return "(FileBackedList size=" + _size + ", chunkSize=" + _chunkSize + ", readChunk=" + getReadChunk().getChunkNumber() + ", writeChunk=" + getWriteChunk().getChunkNumber() + ")";
    }
    
    @Override
    public void flush() throws IOException {
        // Stores the pending write chunk, which store marks unmodified so a second flush does not
        // write it again, then forces the file to disk.
        if(getWriteChunk().isModified()) {
            performStore(getWriteChunk());
        }
        getChunkFile().flush();
    }

    @Override
    public void close() throws IOException {
        // Releases the file without storing the write chunk; elements not yet flushed are not
        // written.
        if(_chunkFile != null) {
            _chunkFile.close();
        }
    }
    
    
    @Override
    public Iterator<E> iterator() {
        // The iterators come from AbstractList and read through get and size, checking modCount.
        return super.iterator();
    }

    @Override
    public ListIterator<E> listIterator() {
        return super.listIterator();
    }

    @Override
    public ListIterator<E> listIterator(int index) {
        return super.listIterator(index);
    }

    @Override
    protected void finalize() throws Throwable {
        // Closes the file when collected; an IOException is logged at error level and rethrown.
        super.finalize();
        try {
            close();
        } catch(IOException e) {
            if(_logger.isEnabled(Level.ERROR)) {
                _logger.error(e.getLocalizedMessage(), e);
            }
            throw e;
        }
    }
    
}
