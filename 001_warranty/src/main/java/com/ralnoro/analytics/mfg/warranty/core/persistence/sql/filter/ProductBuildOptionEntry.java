package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.OptionsTableEntry;

/**
 * Option entries contain information associated with the selection of a variable.
 */
public class ProductBuildOptionEntry extends OptionsTableEntry {
   /**
    * The variable ID is stored by OptionsTableEntry as its ID; only the table ID and exclusion
    * flag live here.
    */
   private ID _dmTableId;
   private boolean _exclude;

   /**
    * Constructor.
    * 
    * @param varId The warranty ID of the option variable.
    * @param dmTableId The ID of the table containing the variable.
    * @param valuesString
    * @param exclude 
    */
   public ProductBuildOptionEntry( ID varId, ID dmTableId, String valuesString, boolean exclude ) {
      super( varId, valuesString );
      _dmTableId = dmTableId;
      _exclude = exclude;
   }

   /**
    * Returns the superclass ID under the variable-specific name.
    */
   public ID getVarId() {
      return getId();
   }

   public ID getDmTableId() {
      return _dmTableId;
   }

   /**
    * True when the listed values are meant to be excluded rather than selected.
    */
   public boolean getExclusionFlag() {
      return _exclude;
   }
}
