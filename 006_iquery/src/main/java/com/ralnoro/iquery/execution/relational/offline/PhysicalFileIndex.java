package com.ralnoro.iquery.execution.relational.offline;

import java.util.ArrayList;
import java.util.List;

/**
 * This class stores and keeps track of the indexes of the physical data file.
 */
class PhysicalFileIndex {
    /**
     * Default Constuctor - creates instances of lists to hold the start and
     * end indexes of the pages in the physical file
     */
    public PhysicalFileIndex() {
        // Start and end positions are kept in two parallel lists. Entry i of each list belongs to
        // chunk i, and addChunk keeps the lists the same length.
        super();
        _startIndex = new ArrayList();
        _endIndex = new ArrayList();
    }
 
    /**
     * Returns the start index of the chunk (page) of the physical file which corresponds
     * to the passed in index
     * 
     * @param chunkIndex The index of the chunk to retieve the start index of.
     * @return long The start index of the chunk.
     */
    private long getStartIndex(final int chunkIndex) {
        // An index outside 0..getChunkCount()-1 throws IndexOutOfBoundsException.
        return(((Long)_startIndex.get(chunkIndex)).longValue());
    }
    
    /**
     * Returns the index of the end of the chunk (page) of the physical file which 
     * corresponds to the passed in index
     * 
     * @param chunkIndex The index of the chunk to return the end index of.
     * @return long The end index of the given chunk.
     */
    private long getEndIndex(final int chunkIndex) {
        return(((Long)_endIndex.get(chunkIndex)).longValue());
    }
    
    /**
     * Returns the number of pages present in the physical file
     * 
     * @return int The number of pages in the physical file.
     */
    public int getChunkCount() {
        // Both lists always have the same size, so the start list alone gives the count.
        return(_startIndex.size());
    }

    /**
     * Returns the position of the chunk (page) of the physical file which corresponds
     * to the passed in index
     * 
     * @param index The index of the chunk to return the position of.
     * @return long The position of the given index.
     */
    public long getPosition(final int index) {
        return(getStartIndex(index));
    }
    
    /**
     * Returns the size of the chunk (page) of the physical file which corresponds 
     * to the passed in index
     * 
     * @param index The index of the chunk to find the size of.
     * @return int The size of the specified chunk.
     */
    public int getChunkSize(final int index) {
        // The size is end minus start. Example: a chunk from 1024 to 1536 is 512 long. Positions
        // are long, but a single chunk's size must fit in an int.
        return((int)(getEndIndex(index) - getStartIndex(index)));
    }
    
    /**
     * Adds the start and end indexes of the chunk to their 
     * corresponding lists
     * 
     * @param startIndex The start index of the chunk.
     * @param endIndex The end index of the chunk.
     */
    public void addChunk(final long startIndex, final long endIndex) {
        // The values are boxed because the lists are raw, and the getters unbox them.
        _startIndex.add(new Long(startIndex));
        _endIndex.add(new Long(endIndex));
    }
    
    /**
     * Clears the lists which contain the start and end indexes
     */
    public void clear() {
        // Both lists are cleared together so they stay aligned, and the chunk count becomes 0.
        _startIndex.clear();
        _endIndex.clear();
    }
    
    /*
     * List containing the start indexes of the pages in the 
     * physical file.
     */
    private List _startIndex;
    
    /*
     * List containing the end indexes of the pages in the 
     * physical file.
     */
    private List _endIndex;
}
