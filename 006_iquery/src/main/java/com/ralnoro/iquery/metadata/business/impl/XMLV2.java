package com.ralnoro.iquery.metadata.business.impl;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Conventions of the V2 model document: the names of the object elements, the name of the use
 * element that refers to an object written elsewhere, and the format of timestamps.
 */
final class XMLV2 {

    /** Suffix of the element that refers to an object instead of defining it. */
    static final String USE_SUFFIX = "Use"; //$NON-NLS-1$

    /** The elements that define iquery model objects (each one is read through ReadFactoryV2). */
    private static final List<String> IQ_OBJECT_ELEMENT_NAMES = Collections.unmodifiableList(Arrays.asList(
        "Change", "CompoundFilter", "FilterCascadeRule", "FilterCascade", "DataItem", "DataItemReference",
        "DataSourceCube", "DataSourceTable", "DrillThroughToDetail", "Filter", "Governing", "Join",
        "LookupByDataItem", "LookupList", "LookupNotAllowed", "LookupValue", "MapFolder", "Prompt",
        "DSColumn", "RunStoredProcess", "ReposCalculatedMeasure", "ReposColumn", "ReposCube",
        "ReposDatabaseSchema", "ReposDimension", "ReposHierarchy", "ReposOlapSchema", "ReposLevel",
        "ReposMeasure", "ReposSASLibrary", "ReposSASOlapServer", "ReposWorkspaceServer", "ReposTable",
        "ReposCalculatedMember", "ReposNamedSet", "JFSStoredProcess", "InMemoryLibrary",
        "InMemoryQueryTable", "InMemoryColumn", "InMemoryTable", "CompoundConditionalExpr", "Constant",
        "DateValue", "TimeValue", "TimestampValue", "FractionOfTotal", "TimeExpressionMeasure",
        "FunctionCall", "MultipleConditionalExpr", "ResourceAwareStringExpr", "StringExpr",
        "OLAPBetweenExpr", "DataBasedFilterExpr", "MemberFilterExpr", "SlicerFilterExpr", "Between",
        "Compare", "ContainsExpr", "In", "LikeExpr", "NullTest", "DataItemRelationalRankFilter",
        "BusinessQueryDataBasedFilter", "BusinessQueryRankFilter", "DataItemDataBasedFilter",
        "DataItemMemberFilter", "DataItemMemberPropertiesFilter", "DataItemNavigationFilter",
        "DataItemOLAPRankFilter", "DataItemTimeFirstLastPeriodsFilter", "DataItemTimeNParallelPeriodsFilter",
        "DataItemTimeNPeriodsFilter", "DataItemTimeRangeFilter", "PromptedTimeRangeFilter",
        "PromptedTimeRangeFilterExpr", "CompoundStep", "ConditionalExprAdapter", "DataItemFormattingExpr",
        "RelativeDateValueExpr", "RelativeTimestampValueExpr", "TimeFirstLastPeriodsFilterExpr",
        "TimeNParallelPeriodsFilterExpr", "TimeNPeriodsFilterExpr", "TimeRangeFilterExpr",
        "StringOnlyKeyValuesMapping", "RequiredDataSources", "FilterSet", "FilterSetRules",
        "FilterSetRuleItems", "Locale", "SelectedItem", "OlapDataItemSortCriteria", "LinkedHashMap",
        "MapEntry", "QueryProperties", "OverriddenQueryProperties", "InformationMap", "DataSelection",
        "DataSelectionWithEmbedded", "LookThroughDataSelection", "LookThroughDataSelectionWithEmbedded",
        "SortCriteria", "CompareWithQueryResults", "InQueryResults", "AllLevel", "MemberStringExpr",
        "MemberTuple", "OlapResourceAwareStringExpr", "AssociatedPrompt", "ColumnMgr",
        "BusinessQueryTupleFilter", "TupleFilterMemberQualifier", "Association", "AssociationRule",
        "AssociationMatrix", "Group", "DrillStateInfo", "GroupFilterExpr", "PathOlap", "PathRelational",
        "PathHdat"));

    private XMLV2() {
    }

    static List<String> getIQObjectElementNames() {
        return IQ_OBJECT_ELEMENT_NAMES;
    }

    /** @return the name of the use element of objects written as objElementName, e.g. "ReposColumnUse". */
    static String getObjectUseElementName(String objElementName) {
        return objElementName + USE_SUFFIX;
    }

    /** @return a new formatter/parser of the timestamps written in model documents (UTC, milliseconds). */
    static SimpleDateFormat newXMLTimestampFormatterParser() {
        SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US); //$NON-NLS-1$
        out.setTimeZone(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
        return out;
    }
}
