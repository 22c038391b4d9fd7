package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

/**
 * Row/column limits and page-out settings, read from system properties when the object is
 * constructed. Setters later store values as given.
 */
public class ROLAPOptions {

  public static final String MAX_TUPLE_COUNT_PROPERTY_NAME = "com.ralnoro.iquery.dataservices.ProcSummaryROLAPBuilder.MAX_TUPLE_COUNT";  //$NON-NLS-1$

  public static final String MAX_CELL_COUNT_PROPERTY_NAME = "com.ralnoro.iquery.dataservices.ProcSummaryROLAPBuilder.MAX_CELL_COUNT";  //$NON-NLS-1$

  /**
   * A limit of zero or below means unlimited. getSystemPropertyIntValue turns such a value into
   * Integer.MAX_VALUE, so users of these limits can compare against a plain int.
   */
  public static final int UNLIMITED_MAXIMUM = 0;

  public static final String PAGE_OUT_TUPLES_CHUNK_SIZE_PROPERTY_NAME = "com.ralnoro.iquery.rolap.PAGE_OUT_TUPLES_CHUNK_SIZE"; //$NON-NLS-1$
  public static final String PAGE_OUT_TUPLES_THRESHOLD_PROPERTY_NAME = "com.ralnoro.iquery.rolap.PAGE_OUT_TUPLES_THRESHOLD"; //$NON-NLS-1$
  public static final String PAGE_OUT_CELLS_CHUNK_SIZE_PROPERTY_NAME = "com.ralnoro.iquery.rolap.PAGE_OUT_CELLS_CHUNK_SIZE"; //$NON-NLS-1$
  public static final String PAGE_OUT_CELLS_THRESHOLD_PROPERTY_NAME = "com.ralnoro.iquery.rolap.PAGE_OUT_CELLS_THRESHOLD"; //$NON-NLS-1$

  //defaults for page out chunk sizes and thresholds
  public static final int DEFAULT_PAGE_OUT_TUPLES_CHUNK_SIZE = 150;
  /**
   * These defaults apply when the matching system property is unset or is not a valid integer.
   */
  public static final int DEFAULT_PAGE_OUT_TUPLES_THRESHOLD = 500;
  public static final int DEFAULT_PAGE_OUT_CELLS_CHUNK_SIZE = 1000;
  public static final int DEFAULT_PAGE_OUT_CELLS_THRESHOLD = 5000;
  
  private int _maxTupleCount;
  private int _maxCellCount;
  
  //chunk sizes and thresholds for page out
  private int _tupleChunkSize;
  private int _tuplePageOutThreshold;
  private int _cellChunkSize;
  private int _cellPageOutThreshold;
  
  /**
   * Construct a new ROLAPOptions object with defaults.
   */
  public ROLAPOptions() {
    super();
    this.setDefaults();
  }

  /**
   * Set default query options based on system properties.
   */
  private void setDefaults() {

    // Both maxima default to UNLIMITED_MAXIMUM, so with no properties set they read as
    // Integer.MAX_VALUE.
    this._maxTupleCount = getSystemPropertyIntValue(MAX_TUPLE_COUNT_PROPERTY_NAME, UNLIMITED_MAXIMUM);
    this._maxCellCount = getSystemPropertyIntValue(MAX_CELL_COUNT_PROPERTY_NAME, UNLIMITED_MAXIMUM);
    this._tupleChunkSize = getSystemPropertyIntValue(PAGE_OUT_TUPLES_CHUNK_SIZE_PROPERTY_NAME, DEFAULT_PAGE_OUT_TUPLES_CHUNK_SIZE);
    this._tuplePageOutThreshold = getSystemPropertyIntValue(PAGE_OUT_TUPLES_THRESHOLD_PROPERTY_NAME, DEFAULT_PAGE_OUT_TUPLES_THRESHOLD);
    this._cellChunkSize = getSystemPropertyIntValue(PAGE_OUT_CELLS_CHUNK_SIZE_PROPERTY_NAME, DEFAULT_PAGE_OUT_CELLS_CHUNK_SIZE);
    this._cellPageOutThreshold = getSystemPropertyIntValue(PAGE_OUT_CELLS_THRESHOLD_PROPERTY_NAME, DEFAULT_PAGE_OUT_CELLS_THRESHOLD);
  }

  /**
   * Return the specified system property integer value. If the property
   * is not found, then defaultValue is used. A resulting value less than one
   * is treated as unlimited (Integer.MAX_VALUE).
   * @param propertyName
   * @param defaultValue
   * @return the appropriate integer value
   */
  private int getSystemPropertyIntValue(String propertyName, int defaultValue) {
    int intValue = defaultValue;
    // Integer.getInteger falls back to the default when the property is missing or does not parse
    // as an integer. The zero-or-negative rule below applies to chunk sizes and thresholds as
    // well: 0 or -5 becomes 2147483647, while 200 stays 200.
    intValue = Integer.getInteger(propertyName, intValue).intValue();
    // Adjust user's maximum values so that unlimited and negative limits are the same so we don't need different logic for unlimited vs negative
    if (intValue == UNLIMITED_MAXIMUM  ||  intValue < UNLIMITED_MAXIMUM)
    	intValue = Integer.MAX_VALUE;
    return intValue;
  }
  
  /**
   * @return Returns the _cellChunkSize.
   */
  public int getCellChunkSize() {
    return _cellChunkSize;
  }
  /**
   * @return Returns the _cellPageOutThreshold.
   */
  public int getCellPageOutThreshold() {
    return _cellPageOutThreshold;
  }
  /**
   * @return Returns the _maxCellCount.
   */
  public int getMaxCellCount() {
    return _maxCellCount;
  }
  /**
   * @return Returns the _maxTupleCount.
   */
  public int getMaxTupleCount() {
    return _maxTupleCount;
  }
  /**
   * @return Returns the _tupleChunkSize.
   */
  public int getTupleChunkSize() {
    return _tupleChunkSize;
  }
  /**
   * @return Returns the _tuplePageOutThreshold.
   */
  public int getTuplePageOutThreshold() {
    return _tuplePageOutThreshold;
  }
  /**
   * @param chunkSize The _cellChunkSize to set.
   */
  public void setCellChunkSize(int chunkSize) {
    // Setters store the value unchanged; zero or a negative value is not converted to unlimited
    // here.
    _cellChunkSize = chunkSize;
  }
  /**
   * @param threshold The _cellPageOutThreshold to set.
   */
  public void setCellPageOutThreshold(int threshold) {
    _cellPageOutThreshold = threshold;
  }
  /**
   * @param maxCellCount The _maxCellCount to set.
   */
  public void setMaxCellCount(int maxCellCount) {
    _maxCellCount = maxCellCount;
  }
  /**
   * @param maxTupleCount The _maxTupleCount to set.
   */
  public void setMaxTupleCount(int maxTupleCount) {
    _maxTupleCount = maxTupleCount;
  }
  /**
   * @param chunkSize The _tupleChunkSize to set.
   */
  public void setTupleChunkSize(int chunkSize) {
    _tupleChunkSize = chunkSize;
  }
  /**
   * @param threshold The _tuplePageOutThreshold to set.
   */
  public void setTuplePageOutThreshold(int threshold) {
    _tuplePageOutThreshold = threshold;
  }
}
