package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.OptionsTableEntry;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.LogicalOperator;

/**
 * A data structure for capturing an entry in a data selection attribute's options table.
 *
 */
public class DataSelectionAttributeEntry extends OptionsTableEntry {

  private boolean _exclude;
  private LogicalOperator _sasLogicalOperator;

  /**
   * Creates a table entry.
   *
   * @param varId variable on which the attribute is based.
   * @param valueString formatted value of the attribute's data.
   * @param exclude if true the exclusion logic is applied.
   * @param sasLogicalOperator optional operator to the first attribute filter value.
   *
   */
  public DataSelectionAttributeEntry(ID varId, String valueString, boolean exclude, LogicalOperator sasLogicalOperator) {
    // The variable id and formatted value are kept by OptionsTableEntry; this class only adds the
    // exclusion flag and operator.
    super(varId, valueString);
    _exclude = exclude;
    // May be null, since the operator applies only to the first attribute filter value.
    _sasLogicalOperator = sasLogicalOperator;
  }

  public boolean getExclusionFlag() {
    return _exclude;
  }

  public LogicalOperator getSASLogicalOperator() {
    return _sasLogicalOperator;
  }

}
