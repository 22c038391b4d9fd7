package com.ralnoro.iquery.execution.util;

import java.io.IOException;
import java.util.List;

/**
 * A list whose elements are kept in a temporary file, in chunks, so large results need not stay
 * in memory.
 */
public interface FileBackedListInterface<E> extends List<E> {

    /** @return the file the chunks are kept in. */
    ChunkFile<E> getChunkFile();

    /** Writes the chunk in memory to the file. */
    void flush() throws IOException;

    /** Closes and deletes the file. */
    void close() throws IOException;
}
