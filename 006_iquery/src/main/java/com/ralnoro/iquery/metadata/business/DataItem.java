/*
 * Declares the contract of a business-model data item: its expression, usage, aggregation, format,
 * sorting, grouping, lookup, starting level, member properties and an ordered list of steps.
 * Because it extends ExpressionInterface, a data item can stand wherever an expression is
 * expected. Most setters and several getters declare MetadataException, so callers must handle it
 * even for reads such as getGroupFormatting or getStartingLevel.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.serverprop.Function;

import java.util.List;

/**
 * A data item of a business model.
 */
public interface DataItem
    extends BusinessItem, ExpressionInterface
{
    /**
     * The step methods address one entry by an int stepNumber; hasSteps lets a caller test for an
     * empty list before indexing with getStep or removeStep.
     */
    void addStep(StepInterface step);

    boolean containsUserTypedAggregation() throws MetadataException;

    Function getAggregationType();

    ExpressionInterface getExpression();

    int getExpressionType();

    int getExpressionTypeIgnoringFormattingForced();

    DataItemExtendedType getExtendedType();

    String getFormat();

    DataItemActionType getGroupFormatting() throws MetadataException;

    /**
     * Typed List<DataItem>, so a leaf may be any DataItem implementation, a DataItemReference
     * included.
     */
    List<DataItem> getLeafDataItems();

    Lookup getLookupType();

    List<String> getMemberProperties() throws MetadataException;

    String getResultSetID();

    /**
     * Each criterion is a String array; setSortCriteria takes the same List<String[]> shape, so
     * the result of one can be passed to the other.
     */
    List<String[]> getSortCriteria();

    DataItemActionType getSortDirection();

    DataItemActionType getSortFormatting() throws MetadataException;

    /**
     * Level is written fully qualified because it is not imported.
     */
    com.ralnoro.iquery.metadata.physical.Level getStartingLevel() throws MetadataException;

    String getStartingLevelName() throws MetadataException;

    StepInterface getStep(int stepNumber);

    List<StepInterface> getSteps();

    List<StepInterface> getSteps(boolean includeBaseDataItems);

    StructureOfDataItem getStructure();

    List<DataItemActionType> getSupportedActionsList();

    List<Function> getSupportedAggregationTypesList();

    DataItemActionType getUsage();

    List<DataItemActionType> getValidActions();

    List<Function> getValidAggregationTypes();

    boolean hasSteps();

    /**
     * The action checks and setters take a DataItemActionType constant; isAggregationTypeSupported
     * and setAggregationTypeSupported do the same for Function values.
     */
    boolean isActionSupported(DataItemActionType actionType);

    boolean isAggregationTypeSupported(Function aggregationType);

    boolean isCalculatedItem();

    boolean isFormattingForced();

    boolean isValidFormat(String inputFormat);

    void removeStep(int stepNumber);

    void setActionSupported(DataItemActionType actionType,
	        boolean actionSupported) throws MetadataException;

    void setAggregationType(Function inputAggregationType) throws MetadataException;

    void setAggregationTypeSupported(Function aggregationType,
	        boolean aggregationTypeSupported) throws MetadataException;

    /**
     * Accepts any ExpressionInterface, and since DataItem extends that interface, another data
     * item passes the type check.
     */
    void setExpression(ExpressionInterface inputExpr) throws MetadataException;

    void setFormat(String inputFormat) throws MetadataException;

    void setFormattingForced(boolean value) throws MetadataException;

    void setResultSetID(String id) throws MetadataException;

    void setSortCriteria(List<String[]> criteria) throws MetadataException;

    void setSortDirection(DataItemActionType inputSortDirection) throws MetadataException;

    void setStartingLevelName(String levelName) throws MetadataException;

    void setUsage(DataItemActionType inputUsage) throws MetadataException;

    List<Reason> getReasonsLabelNotValid(String label) throws MetadataException;

    void setExtendedType(DataItemExtendedType type) throws MetadataException;

    /**
     * The IllegalArgumentException in the throws clause, beside MetadataException, marks that an
     * unsuitable action type may be refused; DataItemActionType.ALL_GROUP_FORMATTING_ACTIONS lists
     * the three group-formatting values.
     */
    void setGroupFormatting(DataItemActionType formattingActionType) throws MetadataException, IllegalArgumentException;

    void setMemberProperties(List<String> properties) throws MetadataException;

    /**
     * Declares IllegalArgumentException like setGroupFormatting;
     * DataItemActionType.ALL_SORT_FORMATTING_ACTIONS holds the three sort-formatting values.
     */
    void setSortFormatting(DataItemActionType formattingActionType) throws MetadataException, IllegalArgumentException;

    void setStartingLevel(com.ralnoro.iquery.metadata.physical.Level level) throws MetadataException;

    /**
     * The wildcard lets a List of any StepInterface subtype be passed directly.
     */
    void setSteps(List<? extends StepInterface> steps);
}
