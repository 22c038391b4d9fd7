package com.ralnoro.iquery.execution.relational.offline;

/**
 * Where a row (1-based) of an offline result lies: rows come in file blocks of fileBlockSize
 * rows, which the page file holds in memory blocks of memoryBlockSize rows.
 */
final class IndexCalculator {

    private IndexCalculator() {
    }

    /** @return the 0-based file block that holds the row. */
    static int getFileBlockIndex(int rowIndex, int fileBlockSize) {
        return (rowIndex - 1) / fileBlockSize;
    }

    /** @return the 0-based memory block, within its file block, that holds the row. */
    static int getMemoryBlockIndex(int rowIndex, int memoryBlockSize, int fileBlockSize) {
        return ((rowIndex - 1) % fileBlockSize) / memoryBlockSize;
    }

    /** @return the 1-based row number of the row within its memory block. */
    static int getMemoryBufferIndex(int rowIndex, int memoryBlockSize, int fileBlockSize) {
        return ((rowIndex - 1) % fileBlockSize) % memoryBlockSize + 1;
    }
}
