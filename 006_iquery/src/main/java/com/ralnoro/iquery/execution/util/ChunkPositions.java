package com.ralnoro.iquery.execution.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Where each chunk lies in a {@link ChunkFile}: start and end position of the copy stored last.
 * A chunk stored again gets a new copy at the end of the file; the old copy is unused space.
 */
class ChunkPositions {

    private final List<long[]> _positions = new ArrayList<long[]>();
    private long _fileLength = 0L;

    void setChunkPositions(int chunkNumber, long startPosition, long endPosition) {
        while (_positions.size() <= chunkNumber) {
            _positions.add(null);
        }
        _positions.set(chunkNumber, new long[] { startPosition, endPosition });
        _fileLength = Math.max(_fileLength, endPosition);
    }

    long getStartPosition(int chunkNumber) {
        return _positions.get(chunkNumber)[0];
    }

    long getChunkLength(int chunkNumber) {
        long[] p = _positions.get(chunkNumber);
        return p[1] - p[0];
    }

    /** @return the number of chunk numbers up to the highest one stored. */
    int getChunkCount() {
        return _positions.size();
    }

    /** @return the share of the file's bytes that hold current chunk copies (1 for an empty file). */
    double getUsageRatio() {
        if (_fileLength == 0L) {
            return 1.0;
        }
        long used = 0L;
        for (long[] p : _positions) {
            if (p != null) {
                used += p[1] - p[0];
            }
        }
        return (double) used / _fileLength;
    }
}
