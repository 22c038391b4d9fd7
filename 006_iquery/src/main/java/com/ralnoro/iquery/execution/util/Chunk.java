package com.ralnoro.iquery.execution.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One chunk of a file-backed list: the elements of list indices firstIndex to
 * firstIndex + chunkSize - 1. It is written to and read from the list's {@link ChunkFile} as a
 * whole.
 */
public class Chunk<E> implements Serializable {

    private static final long serialVersionUID = 1L;

    final int _chunkNumber;
    private final int _chunkSize;
    private final int _firstIndex;
    private final List<E> _elements;
    private boolean _isModified = false;

    public Chunk(int chunkNumber, int chunkSize, int firstIndex) {
        _chunkNumber = chunkNumber;
        _chunkSize = chunkSize;
        _firstIndex = firstIndex;
        _elements = new ArrayList<E>(chunkSize);
    }

    public int getChunkNumber() {
        return _chunkNumber;
    }

    /** @return the number of elements set in this chunk. */
    public int getSize() {
        return _elements.size();
    }

    public E get(int chunkIndex) {
        return chunkIndex < _elements.size() ? _elements.get(chunkIndex) : null;
    }

    public void set(int chunkIndex, E element) {
        while (_elements.size() <= chunkIndex) {
            _elements.add(null);
        }
        _elements.set(chunkIndex, element);
        _isModified = true;
    }

    public int getFirstListIndexContained() {
        return _firstIndex;
    }

    public int getLastListIndexContained() {
        return _firstIndex + _chunkSize - 1;
    }

    public boolean isModified() {
        return _isModified;
    }

    public void setIsModified(boolean isModified) {
        _isModified = isModified;
    }
}
