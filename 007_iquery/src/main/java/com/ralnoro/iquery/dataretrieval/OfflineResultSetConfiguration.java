package com.ralnoro.iquery.dataretrieval;

/**
 * This class is used to configure offline result set processing.
 * 
 * There are two block configuration settings: the memory block size and the
 * file block size. Both are set together through setBlockSizes, where the file
 * block size is the memory block size multiplied by the given multiplier.
 */
public class OfflineResultSetConfiguration {

    public static final String ENABLE_OFFLINERESULTS_PROPERTY_KEY = "com.ralnoro.iquery.dataretrieval.OfflineResultSetConfiguration.ENABLE_OFFLINERESULTS";

    /**
     * With the default memory block size of 100, this equals a multiplier of 10.
     */
    public static final int DEFAULT_FILEBLOCKSIZE = 1000;

    public static final int DEFAULT_MEMORYBLOCKSIZE = 100;

    private int _fileBlockSize = DEFAULT_FILEBLOCKSIZE;

    private int _memoryBlockSize = DEFAULT_MEMORYBLOCKSIZE;

    private boolean _offlineResultSetsEnabled = false;

    /**
     * Constructor which initializes this OfflineResultSetConfiguration with the
     * default values. Offline result sets are disabled by default.
     */

    public OfflineResultSetConfiguration() {
    }

    /**
     * Copy constructor which initializes this OfflineResultSetConfiguration
     * with the same value as the passed in OfflineResultSetConfiguration.
     * 
     * @param other
     *            the OfflineResultSetConfiguration to copy.
     */

    public OfflineResultSetConfiguration(OfflineResultSetConfiguration other) {
        // The copy sets each size directly, not through setBlockSizes, so the file size does not
        // need to be a multiple of the memory size.
        setFileBlockSize(other.getFileBlockSize());
        setMemoryBlockSize(other.getMemoryBlockSize());
        setOfflineResultSetsEnabled(other.isOfflineResultSetsEnabled());
    }

    /**
     * Returns the file block size.
     * 
     * @return the block size for records mapped to disk.
     */

    public int getFileBlockSize() {
        return _fileBlockSize;
    }

    /**
     * Returns the memory block size.
     * 
     * @return the in memory block size for records.
     */

    public int getMemoryBlockSize() {
        return _memoryBlockSize;
    }

    /*
     * Setter for file block size.
     */

    private void setFileBlockSize(int size) {
        // This setter is private, so callers outside this class can change sizes only through
        // setBlockSizes.
        _fileBlockSize = size;
    }

    /*
     * Setter for memory block size.
     */

    private void setMemoryBlockSize(int size) {
        _memoryBlockSize = size;
    }

    /**
     * Sets both file block size and memory block size.
     * 
     * @param memoryBlockSize
     *            the memory block size.
     * @param rowMultiplier
     *            the factor applied to the memory block size to obtain the
     *            file block size.
     */

    public void setBlockSizes(int memoryBlockSize, int rowMultiplier) {
        setMemoryBlockSize(memoryBlockSize);
        // The file size is derived from the memory size just stored. For example, 100 and 10 give
        // 1000, which matches the defaults. The product is not checked, so large inputs can
        // overflow int.
        setFileBlockSize(getMemoryBlockSize() * rowMultiplier);
    }

    public boolean isOfflineResultSetsEnabled() {
        return _offlineResultSetsEnabled;
    }

    public void setOfflineResultSetsEnabled(
            boolean offlineResultSetsEnabled) {
        _offlineResultSetsEnabled = offlineResultSetsEnabled;
    }
}
