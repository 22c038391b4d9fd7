/*
 * Extends InputFieldInformation with two boolean flags and an AnalysisType. The constructor passes
 * its first 37 arguments to the parent constructor in the same order and stores the last three.
 * Nothing in this class changes those three afterwards, and the three getters only return them.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;

import java.util.List;

public class AnalysisOptionInputFieldInformation extends InputFieldInformation {
   private boolean allowsTemplates;
   /**
    * Stored without a null check, so getAnalType returns null when the caller passed null.
    */
   private AnalysisType analType;
   /**
    * Kept apart from the defaultValues list and defaultValuesExcludeFlag given to the parent, and
    * this class never checks the two against each other.
    */
   private boolean allowDefaultValues;

   /**
    * Many neighbouring parameters share a type, such as the boolean flags or the int and String
    * table settings, so swapping two of them still compiles but silently stores the wrong value.
    */
   public AnalysisOptionInputFieldInformation(ID inputFieldId, String name, String label, String inputFieldType, boolean isRange, String formatRegex, short sign, boolean allowZero, short precision, String dateType, String dateStylePattern, String inputFieldTableLibrary, String inputFieldTableName, String inputFieldTableWhere, int inputFieldTableNumRows, String inputFieldValueColumn, String inputFieldValueColumnLabel, String inputFieldLabelColumn, String inputFieldLabelColumnLabel, String inputFieldGroupTableLibrary, String inputFieldGroupTableName, String inputFieldGroupTableNumRows, String inputFieldGroupTableValueColumnName, int minCurrentValues, int maxCurrentValues, Number minValue, Number maxValue, ID groupId, int seqNo, List defaultValues, boolean defaultValuesExcludeFlag, boolean requiredField, boolean relatedAttribute, boolean onlyIfInputFieldTablePresent, int recordsPerPage, String inputFieldSource, Class clazz, boolean allowsTemplates, AnalysisType analType, boolean allowDefaultValues) {
      super(inputFieldId, name, label, inputFieldType, isRange, formatRegex, sign, allowZero, precision, dateType, dateStylePattern, inputFieldTableLibrary, inputFieldTableName, inputFieldTableWhere, inputFieldTableNumRows, inputFieldValueColumn, inputFieldValueColumnLabel, inputFieldLabelColumn, inputFieldLabelColumnLabel, inputFieldGroupTableLibrary, inputFieldGroupTableName, inputFieldGroupTableNumRows, inputFieldGroupTableValueColumnName, minCurrentValues, maxCurrentValues, minValue, maxValue, groupId, seqNo, defaultValues, defaultValuesExcludeFlag, requiredField, relatedAttribute, onlyIfInputFieldTablePresent, recordsPerPage, inputFieldSource, clazz);
      this.allowsTemplates = allowsTemplates;
      this.analType = analType;
      this.allowDefaultValues = allowDefaultValues;
   }

   public boolean isAllowsTemplates() {
      return this.allowsTemplates;
   }

   public AnalysisType getAnalType() {
      return this.analType;
   }

   public boolean isAllowDefaultValues() {
      return this.allowDefaultValues;
   }
}
