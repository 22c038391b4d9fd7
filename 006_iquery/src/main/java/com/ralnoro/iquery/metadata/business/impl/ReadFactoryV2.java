/*
 * Turns XML element names met while reading a persisted model into new model objects. A static map
 * from element name to ElementDef is filled by the static initializer with fixed switch values 0
 * to 120 and checked at class load, so an inconsistent table stops the class from initializing at
 * all. newObject looks the name up and switches on the stored value to call the matching
 * constructor, shared instance or PersistenceProvider method. Names added later through
 * registerElementDef have no case, so they fall back to reflective creation of their registered
 * class. The map is the only shared state: it must exist before the static block runs, and later
 * registrations change it without locking.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.business.ChangeHistoryItem;
import com.ralnoro.iquery.metadata.business.Drill;
import com.ralnoro.iquery.metadata.business.FilterCascade;
import com.ralnoro.iquery.metadata.business.LookupByDataItem;
import com.ralnoro.iquery.metadata.business.LookupList;
import com.ralnoro.iquery.metadata.business.LookupNotAllowed;
import com.ralnoro.iquery.metadata.business.LookupValue;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.step.CompoundStep;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryTupleFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberPropertiesFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemNavigationFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeFirstLastPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNParallelPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeRangeFilter;
import com.ralnoro.iquery.metadata.business.step.olap.PromptedTimeRangeFilter;
import com.ralnoro.iquery.metadata.business.step.olap.TupleFilterMemberQualifier;
import com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.DateValueExpression;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression;
import com.ralnoro.iquery.metadata.expr.OLAPMemberStringExpression;
import com.ralnoro.iquery.metadata.expr.OLAPResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.TimeValueExpression;
import com.ralnoro.iquery.metadata.expr.TimestampValueExpression;
import com.ralnoro.iquery.metadata.expr.olap.BusinessGroupMemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression_Between;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.MemberTuple;
import com.ralnoro.iquery.metadata.expr.olap.PromptedTimeRangeFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.SlicerFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterFirstLastPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNParallelPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeRangeFilterExpression;
import com.ralnoro.iquery.metadata.expr.relational.CompareWithQueryResultsExpression;
import com.ralnoro.iquery.metadata.expr.relational.ConditionalExpressionAdapter;
import com.ralnoro.iquery.metadata.expr.relational.DataItemFormattingExpression;
import com.ralnoro.iquery.metadata.expr.relational.InQueryResultsExpression;
import com.ralnoro.iquery.metadata.expr.relational.RelativeDateValueExpression;
import com.ralnoro.iquery.metadata.expr.relational.RelativeTimestampValueExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Between;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Contains;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Like;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_TestForNull;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryColumn;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryQueryTable;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemorySASLibrary;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryTable;
import com.ralnoro.iquery.metadata.physical.jfs.JFSStoredProcess;
import com.ralnoro.iquery.metadata.physical.olap.AllLevel;
import com.ralnoro.iquery.metadata.physical.oma.OMACalculatedMeasure;
import com.ralnoro.iquery.metadata.physical.oma.OMACalculatedMember;
import com.ralnoro.iquery.metadata.physical.oma.OMAColumn;
import com.ralnoro.iquery.metadata.physical.oma.OMACube;
import com.ralnoro.iquery.metadata.physical.oma.OMADatabaseSchema;
import com.ralnoro.iquery.metadata.physical.oma.OMADimension;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.metadata.physical.oma.OMAMeasure;
import com.ralnoro.iquery.metadata.physical.oma.OMANamedSet;
import com.ralnoro.iquery.metadata.physical.oma.OMAOlapSchema;
import com.ralnoro.iquery.metadata.physical.oma.OMAQualifiedLevel;
import com.ralnoro.iquery.metadata.physical.oma.OMASASLibrary;
import com.ralnoro.iquery.metadata.physical.oma.OMASASOlapServer;
import com.ralnoro.iquery.metadata.physical.oma.OMASASWorkspaceServer;
import com.ralnoro.iquery.metadata.physical.oma.OMATable;
import com.ralnoro.iquery.strategies.combined.DataSelectionWithEmbedded;
import com.ralnoro.iquery.strategies.combined.LookThroughDataSelectionWithEmbedded;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
* Factory for creating new model objects from XML element names.  This factory is not
* thread-safe when calling the {@link #registerElementDef(String, Class)} method; callers
* are responsible for synchronizing those calls.
* 
*/
public final class ReadFactoryV2
{
    /**
     * Gates the per-element debug trace in pvtStaticNewObject; checking isDebugEnabled first keeps
     * the string concatenation off the read path when this category is not at debug level.
     */
    private static final Logger _perfRFDLogger = LogManager.getLogger("com.ralnoro.iquery.metadata.persist.readflow.details");

    /**
     * Returns the one instance built eagerly during class initialization; that same initialization
     * runs the table setup and verifyFactoryIntegrity, so a bad table surfaces on first use of the
     * class, not here.
     */
    public static ReadFactoryV2 getInstance()
    {
        return factorySingleton;
    };

    /** The per-JVM singleton factory */
    private static final ReadFactoryV2 factorySingleton = new ReadFactoryV2();

    /** Private constructor so that factory must be accessed via {@link #getInstance()}. */
    private ReadFactoryV2()
    {
    }

    /**
     * Create a new object.
     * 
     * @param elementName
     *            The fusion model element name.
     * @return The new object or <code>null</code> if the element is not registered.
     * @throws IQueryServicesRuntimeException
     *             If a dynamically registered class cannot be instantiated
     */
    public AbstractBase newObject( String elementName )
    {
        // Delegates to the static worker; the factory keeps no per-instance state, so the
        // singleton only gives callers an object to hold.
        return pvtStaticNewObject( elementName );
    }

    /**
     * Resolves elementName in two stages: the map lookup yields the ElementDef, and its _value
     * picks a switch case. Unknown names, and a null name, give null rather than an exception.
     */
    private static AbstractBase pvtStaticNewObject( String elementName )
    {
        // The message is built only when debug output is on for the read-flow details logger.
        if( _perfRFDLogger.isDebugEnabled() )
        {
            ExtraLoggingContexts.debugLogReadFlowDetails( MSG_CREATING_NEW_ITEM_FOR + elementName );
        }

        // Assigned only on the branch where an entry exists; the default case reads it again for
        // its error message.
        final int switchValue;
        // Stays null when the name is unknown, or when the entry's value has neither a case nor a
        // class.
        AbstractBase out = null; 

        // HashMap.get returns null both for an unregistered name and for a null name; ElementDef
        // refuses null and blank keys, so neither can ever be present in the map.
        final ElementDef defObject = ELEMENT_TO_SWITCH_VALUE.get( elementName );
        if( defObject == null )
        {
            // An unknown element name is not an error at this level: the caller receives null and
            // decides what to do with it.
            out = null;
        }
        else
        {
            // For a predefined name this is the constant passed to put, for example "Join" holds 9
            // and lands on case JOIN. A name from registerElementDef holds 121 or more, above
            // every case label, so it always reaches default.
            switchValue = defObject._value;

            // Switch on the value to quickly find the code to run.

            switch( switchValue )
            {
                // Every case label must be one of the int constants below. The labels are kept
                // separately from the map, so a new constant needs both a put in the static block
                // and a case here, or its name yields null.
                case CHANGE_HISTORY_ITEM:
                    {
                        // "Change" holds 0; each call builds a new instance, so two such elements
                        // never share one object.
                        out = new ChangeHistoryItem();
                    }
                    break;
                case COMPOUND_FILTER:
                    {
                        out = new CompoundFilterImpl();
                    }
                    break;
                case DATA_ITEM:
                    {
                        // "DataItem" holds 2 and gets a new DataItemImpl per call.
                        out = new DataItemImpl();
                    }
                    break;
                case DATA_ITEM_REFERENCE:
                    {
                        out = new DataItemReferenceImpl();
                    }
                    break;
                case DATA_SOURCE_CUBE:
                    {
                        out = new DataSourceCubeImpl();
                    }
                    break;
                case DATA_SOURCE_TABLE:
                    {
                        // "DataSourceTable" holds 5 and builds DataSourceTableImpl2; the switch
                        // label, not the element name, decides the class.
                        out = new DataSourceTableImpl2();
                    }
                    break;
                case DRILL_THROUGH_TO_DETAIL:
                    {
                        out = new DrillThroughToDetailImpl();
                    }
                    break;
                case FILTER_ITEM:
                    {
                        // The element is named "Filter" (7), yet the object is a FilterItemImpl;
                        // the name-to-class link lives only in this case.
                        out = new FilterItemImpl();
                    }
                    break;
                case GOVERNING:
                    {
                        out = new GoverningImpl();
                    }
                    break;
                case JOIN:
                    {
                        out = new JoinImpl();
                    }
                    break;
                case LOOKUP_BY_DATA_ITEM:
                    {
                        // Returns the shared LookupByDataItem.VALUE object instead of constructing
                        // one, so every "LookupByDataItem" element resolves to that same instance
                        // and must be treated as shared by callers.
                        out = LookupByDataItem.VALUE;
                    }
                    break;
                case LOOKUP_LIST:
                    {
                        out = new LookupList();
                    }
                    break;
                case LOOKUP_NOT_ALLOWED:
                    {
                        // As with value 10, "LookupNotAllowed" (12) yields the same
                        // LookupNotAllowed.VALUE object on every call, unlike the new LookupList
                        // and LookupValue objects at 11 and 13.
                        out = LookupNotAllowed.VALUE;
                    }
                    break;
                case LOOKUP_VALUE:
                    {
                        out = new LookupValue();
                    }
                    break;
                case MAP_FOLDER:
                    {
                        // "MapFolder" holds 14 and builds a new MapFolderImpl.
                        out = new MapFolderImpl();
                    }
                    break;
                case PROMPT:
                    {
                        out = new PromptImpl();
                    }
                    break;
                case DATA_SOURCE_COLUMN:
                    {                        
                        // "DSColumn" holds 16 and builds a QualifiedColumnImpl; neither class name
                        // can be derived from the element name.
                        out = new QualifiedColumnImpl();
                    }
                    break;
                case RUN_STORED_PROCESS:
                    {
                        // "RunStoredProcess" holds 17; the JFS stored process at 31 is a separate
                        // element with its own class.
                        out = new RunStoredProcessImpl();
                    }
                    break;
                case OMA_CALCULATED_MEASURE:
                    {
                        // Cases 18 to 30 cover the "Repos" names; the other two OMA values, 111
                        // and 112, have their cases much further down.
                        out = new OMACalculatedMeasure();
                    }
                    break;
                case OMA_COLUMN:
                    {
                        out = new OMAColumn();
                    }
                    break;
                case OMA_CUBE:
                    {
                        out = new OMACube();
                    }
                    break;
                case OMA_DATABASE_SCHEMA:
                    {
                        // "ReposDatabaseSchema" holds 21 and gets a new OMADatabaseSchema per
                        // call.
                        out = new OMADatabaseSchema();
                    }
                    break;
                case OMA_DIMENSION:
                    {
                        out = new OMADimension();
                    }
                    break;
                case OMA_HIERARCHY:
                    {
                        out = new OMAHierarchy();
                    }
                    break;
                case OMA_OLAP_SCHEMA:
                    {
                        out = new OMAOlapSchema();
                    }
                    break;
                case OMA_QUALIFIED_LEVEL:
                    {
                        // The element "ReposLevel" holds 25, which builds an OMAQualifiedLevel.
                        out = new OMAQualifiedLevel();
                    }
                    break;
                case OMA_MEASURE:
                    {
                        out = new OMAMeasure();
                    }
                    break;
                case OMA_SAS_LIBRARY:
                    {
                        out = new OMASASLibrary();
                    }
                    break;
                case OMA_SAS_OLAP_SERVER:
                    {
                        out = new OMASASOlapServer();
                    }
                    break;
                case OMA_SAS_WORKSPACE_SERVER:
                    {
                        out = new OMASASWorkspaceServer();
                    }
                    break;
                case OMA_TABLE:
                    {
                        out = new OMATable();
                    }
                    break;
                case JFS_STORED_PROCESS:
                    {
                        // "JFSStoredProcess" holds 31, the only JFS value in the table.
                        out = new JFSStoredProcess();
                    }
                    break;
                case INMEMORY_TABLE:
                    {
                        // "InMemoryTable" holds 32; the static block registers the in-memory names
                        // in another order, which is harmless because each put passes its value
                        // explicitly.
                        out = new InMemoryTable();
                    }
                    break;                    
                case INMEMORY_COLUMN:
                    {
                        out = new InMemoryColumn();
                    }
                    break;
                case EXPR_COMPOUND_CONDITIONAL:
                    {
                        // "CompoundConditionalExpr" holds 34, the first of the plain expression
                        // values 34 to 44.
                        out = new CompoundConditionalExpression();
                    }
                    break;
                case EXPR_CONSTANT:
                    {
                        // "Constant" holds 35 and builds a new ConstantExpression per call.
                        out = new ConstantExpression();
                    }
                    break;
                case EXPR_DATE_VALUE:
                    {
                        out = new DateValueExpression();
                    }
                    break;
                case EXPR_TIME_VALUE:
                    {
                        out = new TimeValueExpression();
                    }
                    break;
                case EXPR_TIMESTAMP_VALUE:
                    {
                        out = new TimestampValueExpression();
                    }
                    break;
                case EXPR_FRACTION_OF_TOTAL:
                    {
                        out = new FractionOfTotalExpression();
                    }
                    break;
                case OLAP_TIME_MEASURE:
                    {
                        // Value 40 sits among the expression values but builds an OLAP
                        // TimeExpressionMeasure for the element "TimeExpressionMeasure".
                        out = new TimeExpressionMeasure();
                    }
                    break;
                case EXPR_FUNCTION_CALL:
                    {
                        out = new FunctionCall();
                    }
                    break;  
                case EXPR_MULTIPLE_CONDITIONAL:
                    {
                        out = new MultipleConditionalExpression();
                    }
                    break;
                case EXPR_RASE:
                    {
                        // "ResourceAwareStringExpr" (43) builds the plain form; the OLAP form
                        // comes from "OlapResourceAwareStringExpr" at 103 a few cases below.
                        out = new ResourceAwareStringExpression();
                    }
                    break;
                case EXPR_STRING_EXPRESSION:
                    {
                        out = new StringExpression();
                    }
                    break;
                case OLAPEXPR_DATA_BASED_FILTER_BETWEEN:
                    {
                        // "OLAPBetweenExpr" holds 45; the relational "Between" is a different key
                        // at 48, since HashMap matches String keys exactly.
                        out = new DataBasedFilterExpression_Between();
                    }
                    break;
                case OLAPEXPR_DATA_BASED_FILTER:
                    {
                        out = new DataBasedFilterExpression();
                    }
                    break;
                case OLAPEXPR_MEMBER_FILTER:
                    {
                        out = new MemberFilterExpression();
                    }
                    break;
                case OLAPEXPR_SLICER_FILTER:
                    {
                        // The case order does not follow the values: the slicer filter holds 101
                        // yet sits here beside 45 to 47.
                        out = new SlicerFilterExpression();
                    }
                    break;                    
                case OLAPEXPR_RASE:
                    {
                        out = new OLAPResourceAwareStringExpression();
                    }
                    break;
                case RELEXPR_BETWEEN:
                    {
                        // "Between" holds 48, the first of the relational values 48 to 53.
                        out = new SimpleConditionalExpression_Between();
                    }
                    break;
                case RELEXPR_COMPARISON:
                    {
                        out = new SimpleConditionalExpression_Comparison();
                    }
                    break;
                case RELEXPR_CONTAINS:
                    {
                        out = new SimpleConditionalExpression_Contains();
                    }
                    break;
                case RELEXPR_IN:
                    {
                        // The short element name "In" holds 51 and builds
                        // SimpleConditionalExpression_In.
                        out = new SimpleConditionalExpression_In();
                    }
                    break;
                case RELEXPR_LIKE:
                    {
                        out = new SimpleConditionalExpression_Like();
                    }
                    break;
                case RELEXPR_TEST_FOR_NULL:
                    {
                        // "NullTest" holds 53, the last of the relational expression values.
                        out = new SimpleConditionalExpression_TestForNull();
                    }
                    break;
                case RELATIONAL_DATA_ITEM_RANK_FILTER:
                    {
                        // This DataItemRankFilter is the imported relational class, used for
                        // "DataItemRelationalRankFilter" (54); the OLAP class of the same simple
                        // name is built at case 61.
                        out = new DataItemRankFilter();
                    }
                    break;
                case OLAP_BUSINESS_QUERY_DATA_BASED_FILTER:
                    {
                        // "BusinessQueryDataBasedFilter" holds 55, opening the OLAP filter steps
                        // that run through 65.
                        out = new BusinessQueryDataBasedFilter();
                    }
                    break;
                case OLAP_BUSINESS_QUERY_RANK_FILTER:
                    {
                        out = new BusinessQueryRankFilter();
                    }
                    break;
                case OLAP_DATA_ITEM_DATA_BASED_FILTER:
                    {
                        out = new DataItemDataBasedFilter();
                    }
                    break;
                case OLAP_DATA_ITEM_MEMBER_FILTER:
                    {
                        out = new DataItemMemberFilter();
                    }
                    break;
                case OLAP_DATA_ITEM_MEMBER_PROPERTIES_FILTER:
                    {
                        out = new DataItemMemberPropertiesFilter();
                    }
                    break;
                case OLAP_DATA_ITEM_NAVIGATION_FILTER:
                    {
                        out = new DataItemNavigationFilter();
                    }
                    break;
                case OLAP_DATA_ITEM_RANK_FILTER:
                    {        
                        // Fully qualified because DataItemRankFilter is already imported from the
                        // relational package; without the package this case would build the
                        // relational filter for "DataItemOLAPRankFilter".
                        out = new com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter();
                    }
                    break;
                case OLAP_DATA_ITEM_TIME_FIRST_LAST_PERIODS_FILTER:
                    {
                        out = new DataItemTimeFirstLastPeriodsFilter();
                    }
                    break;
                case OLAP_DATA_ITEM_TIME_NPARALLEL_PERIODS_FILTER:
                    {
                        out = new DataItemTimeNParallelPeriodsFilter();
                    }
                    break;
                case OLAP_DATA_ITEM_TIME_NPERIODS_FILTER:
                    {                    
                        out = new DataItemTimeNPeriodsFilter();
                    }
                    break;
                case OLAP_DATA_ITEM_TIME_RANGE_FILTER:
                    {
                        out = new DataItemTimeRangeFilter();
                    }
                    break;
                case OLAP_COMPOUND_STEP:
                    {
                        // "CompoundStep" holds 66, the only OLAP step value outside the filter
                        // group.
                        out = new CompoundStep();
                    }
                    break;
                case CONDITIONAL_EXPR_ADAPTER:
                    {
                        // "ConditionalExprAdapter" holds 67 and builds the relational
                        // ConditionalExpressionAdapter.
                        out = new ConditionalExpressionAdapter();
                    }
                    break;
                case DATA_ITEM_FORMATTING_EXPRESSION:
                    {
                        out = new DataItemFormattingExpression();
                    }
                    break;
                case RELATIVE_DATE_VALUE_EXPRESSION:
                    {
                        out = new RelativeDateValueExpression();
                    }
                    break;
                case RELATIVE_TIMESTAMP_VALUE_EXPRESSION:
                    {
                        out = new RelativeTimestampValueExpression();
                    }
                    break;
                case TIME_FIRST_LAST_PERIODS_FILTER_EXP:
                    {
                        // "TimeFirstLastPeriodsFilterExpr" holds 71; the data item filter that
                        // uses the same periods is the separate value 62.
                        out = new TimeFilterFirstLastPeriodsExpression();
                    }
                    break;
                case TIME_N_PARELLEL_PERIODS_FILTER_EXP:
                    {
                        out = new TimeFilterNParallelPeriodsExpression();
                    }
                    break;
                case TIME_N_PERIODS_FILTER_EXP:
                    {
                        out = new TimeFilterNPeriodsExpression();
                    }
                    break;
                case TIME_RANGE_FILTER_EXP:
                    {
                        out = new TimeRangeFilterExpression();
                    }
                    break;
                case REQUIRED_DATASOURCES:
                    {
                        // "RequiredDataSources" holds 75 and builds RequiredDataSourcesImpl.
                        out = new RequiredDataSourcesImpl();
                    }
                    break;
                case FILTER_SET:
                    {
                        // Values 76 to 78 cover "FilterSet", "FilterSetRules" and
                        // "FilterSetRuleItems", each built as a new Impl object.
                        out = new FilterSetImpl();
                    }
                    break;
                case FILTERSET_RULES:
                    {
                        out = new FilterSetRulesImpl();
                    }
                    break;
                case FILTERSETRULE_ITEMS:
                    {
                        out = new FilterSetRuleItemsImpl();
                    }
                    break;
                case LOCALE:
                    {
                        // Five elements get their objects from PersistenceProvider factory methods
                        // rather than a constructor: "Locale", "LinkedHashMap", "MapEntry",
                        // "SortCriteria" and "AssociatedPrompt"; what each returns is decided by
                        // the provider.
                        out = PersistenceProvider.newProviderForReadingLocale();
                    }
                    break;
                case SELECTED_ITEM:
                    {
                        out = new SelectedItem();
                    }
                    break;
                case STRING_ONLY_KEY_VALUES_MAPPING:
                    {
                        // "StringOnlyKeyValuesMapping" holds 81 and builds a new mapping object
                        // per call.
                        out = new StringOnlyKeyValuesMapping();
                    }
                    break;
                case OLAP_DATA_ITEM_SORT_CRITERIA:
                    {
                        // "OlapDataItemSortCriteria" (82) is built directly, while the separate
                        // "SortCriteria" element (91) goes through PersistenceProvider.
                        out = new OlapDataItemSortCriteria();
                    }
                    break;
                case LINKED_HASHMAP:
                    {
                        // The element "LinkedHashMap" (83) must produce an AbstractBase, so its
                        // object comes from PersistenceProvider rather than from java.util.
                        out = PersistenceProvider.newProviderForReadingLinkedHashMap();
                    }
                    break;
                case MAP_ENTRY:
                    {
                        out = PersistenceProvider.newProviderForReadingMapEntry();
                    }
                    break;
                case QUERY_PROPERTIES:
                    {
                        // "QueryProperties" holds 85; "OverriddenQueryProperties" is the separate
                        // value 105 further down.
                        out = new QueryProperties();
                    }
                    break;
                case INFORMATION_MAP:
                    {
                        // "InformationMap" holds 86 and builds InformationMapImpl2.
                        out = new InformationMapImpl2();
                    }
                    break;
                case DATA_SELECTION:
                    {
                        out = new DataSelectionImpl();
                    }
                    break;
                case DATA_SELECTION_WITH_EMBEDDED:
                    {
                        // Values 89 and 90 build the WithEmbedded classes from the combined
                        // strategies package, while the plain forms at 87 and 88 are Impl classes
                        // from this package.
                        out = new DataSelectionWithEmbedded();
                    }
                    break;
                case LOOK_THROUGH_DATA_SELECTION:
                    {
                        out = new LookThroughDataSelectionImpl();
                    }
                    break;
                case LOOK_THROUGH_DATA_SELECTION_WITH_EMBEDDED:
                    {
                        out = new LookThroughDataSelectionWithEmbedded();
                    }
                    break;
                case OLAP_QUERY_SORT_CRITERIA:
                    {
                        // "SortCriteria" holds 91; like the other provider cases, the returned
                        // object is whatever PersistenceProvider builds for reading it.
                        out = PersistenceProvider.newProviderForReadingOneOlapQuerySortCriteria();
                    }
                    break; 
                case EXPR_COMPARE_WITH_QUERY_RESULTS:
                    {
                        // "CompareWithQueryResults" (92) and "InQueryResults" (93) build
                        // relational expressions.
                        out = new CompareWithQueryResultsExpression();
                    }
                    break;
                case EXPR_IN_QUERY_RESULTS:
                    {
                        out = new InQueryResultsExpression();
                    }
                    break;
                case FILTER_CASCADE_RULE:
                    {
                        // "FilterCascadeRule" holds 94 and "FilterCascade" holds 95, although the
                        // static block lists them with the filters near the top.
                        out = new FilterCascadeRuleImpl();
                    }
                    break;
                case FILTER_CASCADE:
                    {
                        out = new FilterCascade();
                    }
                    break;
                case OLAP_PROMPTED_TIME_RANGE_FILTER:
                    {
                        out = new PromptedTimeRangeFilter();
                    }
                    break;
                case OLAP_ALL_LEVEL:
                    {
                        // "AllLevel" holds 97 and builds the physical OLAP AllLevel.
                        out = new AllLevel();
                    }
                    break;
                case ASSOCIATED_PROMPT:
                    {
                        out = PersistenceProvider.newProviderForReadingAssociatedPrompt();
                    }
                    break;
                case OLAPEXPR_MEMBER_STRING_EXPRESSION:
                    {
                        // "MemberStringExpr" holds 99 and builds an OLAPMemberStringExpression.
                        out = new OLAPMemberStringExpression();
                    }
                    break;
                case OLAP_PROMPTED_TIME_RANGE_FILTER_EXP:
                    {
                        // "PromptedTimeRangeFilterExpr" holds 100; the filter step it pairs with
                        // in the static block is 96.
                        out = new PromptedTimeRangeFilterExpression();
                    }
                    break;    
                case OLAPEXPR_MEMBERTUPLE:
                    {
                        // "MemberTuple" holds 102 and builds a new MemberTuple per call.
                        out = new MemberTuple();
                    }
                    break;                 
                case COLUMN_MANAGER:
                    {
                        // The element "ColumnMgr" holds 104 and builds ColumnManagerImpl2.
                        out = new ColumnManagerImpl2();
                    }
                    break;
                case OVERRIDDEN_QUERY_PROPERTIES:
                    {
                        out = new OverriddenQueryProperties();
                    }
                    break;
                case OLAP_BUSINESS_QUERY_TUPLE_FILTER:
                    {
                        // "BusinessQueryTupleFilter" (106) and "TupleFilterMemberQualifier" (107)
                        // are built by the two cases here.
                        out = new BusinessQueryTupleFilter();
                    }
                break;
                case OLAP_BUSINESS_QUERY_TUPLE_MEMBER_QUALIFIER:
                    {
                        out = new TupleFilterMemberQualifier();
                    }
                break; 
                case ASSOCIATION:
                    {
                        // Values 108 to 110 cover "Association", "AssociationRule" and
                        // "AssociationMatrix".
                        out = new AssociationImpl();
                    }
                break;
                case ASSOCIATION_RULE:
                    {
                        out = new AssociationRuleImpl();
                    }
                break;
                case ASSOCIATION_MATRIX:
                    {
                        out = new AssociationMatrixImpl();
                    }
                break;
                case OMA_CALCULATED_MEMBER:
                    {
                        // "ReposCalculatedMember" holds 111 and "ReposNamedSet" holds 112, the two
                        // OMA values outside 18 to 30.
                        out = new OMACalculatedMember();
                    }
                    break;
                case OMA_NAMED_SET:
                    {
                        out = new OMANamedSet();
                    }
                    break;
                case INMEMORY_LIBRARY:
                    {
                        // "InMemoryLibrary" holds 113 and builds an InMemorySASLibrary.
                        out = new InMemorySASLibrary();
                    }
                    break;
                case INMEMORY_QUERY_TABLE:
                    {
                        out = new InMemoryQueryTable();
                    }
                    break;                    
                case BUSINESS_GROUP_ITEM:
                    {
                        // The element "Group" holds 115 and builds a GroupImpl.
                        out = new GroupImpl();
                    }
                    break;
                case DRILL_STATE_INFO:
                    {
                        // "DrillStateInfo" holds 116 and builds a Drill.
                        out = new Drill();
                    }
                    break;
                case OLAPEXPR_ELASTIC_MEMBER_FILTER:
                {
                    // "GroupFilterExpr" holds 117, the highest value with a case; 118 to 120 fall
                    // through to default.
                    out = new BusinessGroupMemberFilterExpression();
                }
                    break;
                default:
                {
                    /**
                     * If we didn't find the value in the switch statement
                     * check the dynamically registered classes.
                     */
                    out = null;
                    // Predefined entries carry a null class, so a predefined value with no case,
                    // such as 118 from "PathOlap", leaves out null; only registerElementDef
                    // entries have a class here.
                    Class<?extends AbstractBase> cls = defObject._cls;
                    if( cls != null )
                    {
                        try
                        {
                            // Class.newInstance needs an accessible no-argument constructor and
                            // creates a new object on every call.
                            out = cls.newInstance();
                        }
                        catch( Throwable e )
                        {
                            // Any Throwable, including errors and exceptions thrown by the
                            // constructor, is reported through the INVALID_MODEL_ELEMENT resource
                            // key, filled with the element name and its switch value, with the
                            // original kept as the cause.
                            final MessageFormatter formatter = IQMetadataResourceBundle.getMessageFormatter( INVALID_MODEL_ELEMENT,
                                                                                                             elementName,
                                                                                                             Integer.valueOf( switchValue ) );
                            throw new IQueryServicesRuntimeException( formatter,
                                                                      e );
                        }
                    }
                }
            }
        }

        // null means the name is unknown or its value has neither a case nor a class; a failed
        // reflective creation never gets here, because it throws.
        return out;
    }

    /**
     * Verify the integrity of the static ReadFactoryV2 elements.  This is
     * called at class load time.
     */
    private static void verifyFactoryIntegrity()
    {
        /**
         *  Use "int" here to match the value assigned and the
         *  types to match the fields on the ElementDef class.
         */
        int min = Integer.MAX_VALUE;
        // min starts at Integer.MAX_VALUE and max at 0 so the first entry sets both; an empty map
        // keeps min at MAX_VALUE and therefore fails the check below.
        int max = 0;

        // Each value is already non-negative here, because ElementDef rejects negatives before an
        // entry enters the map.
        for( ElementDef defObject : ELEMENT_TO_SWITCH_VALUE.values() )
        {
            final int value = defObject._value;
            min = Math.min( value,
                            min );
            max = Math.max( value,
                            max );
        }

        // With every value from 0 to 120 present, min is 0 and max is 120, so span is 121, which
        // equals the map size of 121 and passes.
        final int span = max - min + 1;
        // A gap such as {0, 1, 3} gives span 4 against size 3, and two names on one value such as
        // {0, 1, 1} give span 2 against size 3; either throws. Only counts are compared, so a gap
        // balanced by a shared value, as in {0, 0, 2}, still passes.
        if( min != 0 || span != ELEMENT_TO_SWITCH_VALUE.size() )
        {
            // Thrown from the static initializer, so the class fails to initialize and any later
            // use of it fails as well.
            throw new IQueryServicesRuntimeException( IQ_CODE_BUG_NOT_CONTIGUOUS );
        }

        // Every known object element name must have a mapping;
        // a missing one fails at class load time.

        final List<String> objectElementNames = XMLV2.getIQObjectElementNames();

        // Every name in the XMLV2 list must already be a predefined key, because this runs during
        // class initialization, before any registerElementDef call can add one; names in the map
        // but not in the list are allowed.
        for( String objElementName : objectElementNames )
        {
            if( ! ELEMENT_TO_SWITCH_VALUE.containsKey( objElementName ) )
            {
                final String msg = "No element name-to-index mapping found for element \"" + objElementName + "\" in the ReadFactoryV2 class.";
                throw new IQueryServicesRuntimeException( msg );
            }
        }
    }

    /**
     * Container for information about an element.  The values are used when
     * calling {@link ReadFactoryV2#newObject(String)}.
     */
    private static class ElementDef
    {
        /** Element name */
        private String _key;

        /** Class of created object */
        private Class<?extends AbstractBase> _cls;

        /** Value for switch statement. */
        private int _value;

        /**
         * Creates and validates an element definition.  A value of -1 assigns
         * the next value after the largest one already registered.
         */
        ElementDef( String key,
                    Class<?extends AbstractBase> cls,
                    int value,
                    boolean preDefined )
            throws IQueryServicesRuntimeException
        {
            // Fields are set before validation so that each error message below can report the
            // key, class and value exactly as given.
            _key = key;
            _cls = cls;
            _value = value;

            // -1 is the sentinel passed by registerElementDef. After the 121 predefined entries
            // max is 120, so the first registration gets 121 and the next 122, keeping the values
            // contiguous.
            if( _value == -1 )
            {
                int max = 0;

                // The scan visits every entry, so each registration costs time linear in the map
                // size.
                for( ElementDef defObject : ELEMENT_TO_SWITCH_VALUE.values() )
                {
                    max = Math.max( defObject._value,
                                    max );
                }

                // Because max starts at 0, an empty map would hand out 1 rather than 0; the static
                // block fills the map before registerElementDef can run, so this does not arise.
                _value = max + 1;
            }

            // Validate the entry before it is registered.

            if( _key == null || _key.trim().length() == 0 )
            {

                // A name made only of spaces, such as "   ", is rejected along with null, because
                // trim() leaves it with length 0.
                throw new IQueryServicesRuntimeException( ALL_ELEMENT_NAMES_MUST_NOT_BE_NULL +
                                                          "  element name=\"" + _key +
                                                          "\", class=" + ( _cls == null ? null : _cls.getName()) +
                                                          ", value=" + _value );

            }

            // Predefined entries may have no class because the switch builds them; a registered
            // entry only ever reaches the default branch, which needs a class, so a null class is
            // refused up front.
            if( !preDefined && _cls == null )
            {
                throw new IQueryServicesRuntimeException( ALL_ELEMENT_CLASSES_MUST_NOT_BE_NULL +
                                                          "  element name=\"" + _key +
                                                          "\", class=" + ( _cls == null ? null : _cls.getName()) +
                                                          ", value=" + _value );

            }

            // Catches explicit negatives other than the sentinel, such as a put with -2; a -1 has
            // already been replaced by a value of at least 1.
            if( _value < 0 )
            {
                throw new IQueryServicesRuntimeException( ALL_ELEMENT_VALUES_MUST_BE_NON_NEGATIVE +
                                                          "  element name=\"" + _key +
                                                          "\", class=" + ( _cls == null ? null : _cls.getName()) +
                                                          ", value=" + _value );

            }

            // Fetched before the test so the message can describe the entry already present.
            final ElementDef oldDef = ELEMENT_TO_SWITCH_VALUE.get(_key);
            // The test is on the element name, not the value: a second registration of a name
            // throws before the map is touched, so registerElementDef can never replace a
            // predefined entry.
            if( ELEMENT_TO_SWITCH_VALUE.containsKey( _key ) )
            {
                //element name is already registered
                throw new IQueryServicesRuntimeException( SAME_INTEGER_VALUE_FOR_TWO_ELEMENTS +
                                                          _value + ";" +
                                                          " new element name=\"" + _key +  
                                                          "\", class=" + ( _cls == null ? null : _cls.getName()) +
                                                          "; old element name=\"" + oldDef._key +  
                                                          "\", class=" + ( oldDef._cls == null ? null : oldDef._cls.getName()));
            }

        }
    }

    /**
     * The map of "XML element name" to new instance switch value.
     * The map is sized up front to avoid rehashing.
     */
    private static final HashMap<String, ElementDef> ELEMENT_TO_SWITCH_VALUE = new HashMap<String, ElementDef>( 150 );

    /**
     * Register an element name with a class used to process it.  The element
     * gets the next switch value after the largest one already registered.
     *
     * @param elementName The element name
     * @param clazz The class to use.
     */
    public static void registerElementDef( String elementName,
                                           Class<?extends AbstractBase> clazz )
    {
        // The ElementDef constructor validates against the current map and throws before put, so a
        // rejected name leaves the map unchanged; after success, newObject for this name reaches
        // the default branch and creates clazz reflectively.
        ElementDef def = new ElementDef( elementName,
                                         clazz,
                                         -1,
                                         false);
        // Reached only after validation, so the map never holds an entry that failed the
        // constructor's checks.
        ELEMENT_TO_SWITCH_VALUE.put( elementName, def );
    }

    /**
     * Registers a predefined element name, without a class, under the given
     * switch value.
     *
     * @param elemName  The element name
     * @param value The associated int value.
     */
    private static void put( String elemName,
                             int value )
    {
        // preDefined true allows the null class. A value repeated across two names is not checked
        // here; it is left to the count test in verifyFactoryIntegrity.
        ElementDef def = new ElementDef( elemName,
                                         null,
                                         value,
                                         true );
        ELEMENT_TO_SWITCH_VALUE.put( elemName, def );
    }

    // The values must be contiguous starting with 0; see verifyFactoryIntegrity().

    private static final int CHANGE_HISTORY_ITEM                = 0;
    /**
     * Each constant serves twice, as the value stored by put and as a case label in
     * pvtStaticNewObject, which works because a static final int set from a literal is a
     * compile-time constant.
     */
    private static final int COMPOUND_FILTER                    = 1;
    private static final int DATA_ITEM                          = 2;
    private static final int DATA_ITEM_REFERENCE                = 3;
    private static final int DATA_SOURCE_CUBE                   = 4;
    private static final int DATA_SOURCE_TABLE                  = 5;
    private static final int DRILL_THROUGH_TO_DETAIL            = 6;
    private static final int FILTER_ITEM                        = 7;
    private static final int GOVERNING                          = 8;
    private static final int JOIN                               = 9;
    private static final int LOOKUP_BY_DATA_ITEM                = 10;
    private static final int LOOKUP_LIST                        = 11;
    private static final int LOOKUP_NOT_ALLOWED                 = 12;
    private static final int LOOKUP_VALUE                       = 13;
    private static final int MAP_FOLDER                         = 14;
    private static final int PROMPT                             = 15;
    private static final int DATA_SOURCE_COLUMN                 = 16;
    private static final int RUN_STORED_PROCESS                 = 17;
    private static final int OMA_CALCULATED_MEASURE             = 18;
    private static final int OMA_COLUMN                         = 19;
    private static final int OMA_CUBE                           = 20;
    private static final int OMA_DATABASE_SCHEMA                = 21;
    private static final int OMA_DIMENSION                      = 22;
    private static final int OMA_HIERARCHY                      = 23;
    private static final int OMA_OLAP_SCHEMA                    = 24;
    private static final int OMA_QUALIFIED_LEVEL                = 25;
    private static final int OMA_MEASURE                        = 26;
    private static final int OMA_SAS_LIBRARY                    = 27;
    private static final int OMA_SAS_OLAP_SERVER                = 28;
    private static final int OMA_SAS_WORKSPACE_SERVER           = 29;
    private static final int OMA_TABLE                          = 30;
    private static final int JFS_STORED_PROCESS                 = 31;
    private static final int INMEMORY_TABLE                     = 32;
    private static final int INMEMORY_COLUMN                    = 33;
    private static final int EXPR_COMPOUND_CONDITIONAL          = 34;
    private static final int EXPR_CONSTANT                      = 35;
    private static final int EXPR_DATE_VALUE                    = 36;
    private static final int EXPR_TIME_VALUE                    = 37;
    private static final int EXPR_TIMESTAMP_VALUE               = 38;
    private static final int EXPR_FRACTION_OF_TOTAL             = 39;
    private static final int OLAP_TIME_MEASURE                  = 40;
    private static final int EXPR_FUNCTION_CALL                 = 41;
    private static final int EXPR_MULTIPLE_CONDITIONAL          = 42;
    private static final int EXPR_RASE                          = 43;
    private static final int EXPR_STRING_EXPRESSION             = 44;
    private static final int OLAPEXPR_DATA_BASED_FILTER_BETWEEN = 45;
    private static final int OLAPEXPR_DATA_BASED_FILTER         = 46;
    private static final int OLAPEXPR_MEMBER_FILTER             = 47;
    private static final int RELEXPR_BETWEEN                    = 48;
    private static final int RELEXPR_COMPARISON                 = 49;
    private static final int RELEXPR_CONTAINS                   = 50;
    private static final int RELEXPR_IN                         = 51;
    private static final int RELEXPR_LIKE                       = 52;
    private static final int RELEXPR_TEST_FOR_NULL              = 53;
    private static final int RELATIONAL_DATA_ITEM_RANK_FILTER   = 54;
    private static final int OLAP_BUSINESS_QUERY_DATA_BASED_FILTER      = 55;
    private static final int OLAP_BUSINESS_QUERY_RANK_FILTER    = 56;
    private static final int OLAP_DATA_ITEM_DATA_BASED_FILTER   = 57;
    private static final int OLAP_DATA_ITEM_MEMBER_FILTER       = 58;
    private static final int OLAP_DATA_ITEM_MEMBER_PROPERTIES_FILTER = 59;
    private static final int OLAP_DATA_ITEM_NAVIGATION_FILTER   = 60;
    private static final int OLAP_DATA_ITEM_RANK_FILTER         = 61;
    private static final int OLAP_DATA_ITEM_TIME_FIRST_LAST_PERIODS_FILTER = 62;
    private static final int OLAP_DATA_ITEM_TIME_NPARALLEL_PERIODS_FILTER = 63;
    private static final int OLAP_DATA_ITEM_TIME_NPERIODS_FILTER = 64;
    private static final int OLAP_DATA_ITEM_TIME_RANGE_FILTER   = 65;
    private static final int OLAP_COMPOUND_STEP                 = 66;

    /**
     * The next value after 66; any new constant must take the next free number, 121, to keep the
     * sequence unbroken.
     */
    private static final int CONDITIONAL_EXPR_ADAPTER           = 67 ;

    private static final int DATA_ITEM_FORMATTING_EXPRESSION    = 68;
    private static final int RELATIVE_DATE_VALUE_EXPRESSION     = 69;
    private static final int RELATIVE_TIMESTAMP_VALUE_EXPRESSION= 70;
    private static final int TIME_FIRST_LAST_PERIODS_FILTER_EXP = 71;
    private static final int TIME_N_PARELLEL_PERIODS_FILTER_EXP = 72;
    private static final int TIME_N_PERIODS_FILTER_EXP          = 73;
    private static final int TIME_RANGE_FILTER_EXP              = 74;
    private static final int REQUIRED_DATASOURCES               = 75;
    private static final int FILTER_SET                         = 76;
    private static final int FILTERSET_RULES                    = 77;
    private static final int FILTERSETRULE_ITEMS                = 78;
    private static final int LOCALE                             = 79;
    private static final int SELECTED_ITEM                      = 80;
    private static final int STRING_ONLY_KEY_VALUES_MAPPING     = 81;
    private static final int OLAP_DATA_ITEM_SORT_CRITERIA       = 82;
    private static final int LINKED_HASHMAP                     = 83;
    private static final int MAP_ENTRY                          = 84;
    private static final int QUERY_PROPERTIES                   = 85;
    private static final int INFORMATION_MAP                    = 86;
    private static final int DATA_SELECTION                     = 87;
    private static final int LOOK_THROUGH_DATA_SELECTION        = 88;
    private static final int DATA_SELECTION_WITH_EMBEDDED       = 89;
    private static final int LOOK_THROUGH_DATA_SELECTION_WITH_EMBEDDED  = 90;
    private static final int OLAP_QUERY_SORT_CRITERIA           = 91;
    private static final int EXPR_COMPARE_WITH_QUERY_RESULTS    = 92;
    private static final int EXPR_IN_QUERY_RESULTS              = 93;
    private static final int FILTER_CASCADE_RULE                = 94;
    private static final int FILTER_CASCADE  					= 95;
    private static final int OLAP_PROMPTED_TIME_RANGE_FILTER    = 96;
    private static final int OLAP_ALL_LEVEL   					= 97;
    private static final int ASSOCIATED_PROMPT					= 98;
    private static final int OLAPEXPR_MEMBER_STRING_EXPRESSION  = 99;
    private static final int OLAP_PROMPTED_TIME_RANGE_FILTER_EXP = 100;
    private static final int OLAPEXPR_SLICER_FILTER             = 101;
    private static final int OLAPEXPR_MEMBERTUPLE               = 102;
    private static final int OLAPEXPR_RASE                      = 103;
    /**
     * Values 101 to 105 each have a case above, although the cases appear in a different order
     * from the numbers.
     */
    private static final int COLUMN_MANAGER                      = 104;
    private static final int OVERRIDDEN_QUERY_PROPERTIES        = 105;
    
    private static final int OLAP_BUSINESS_QUERY_TUPLE_FILTER    = 106;
    private static final int OLAP_BUSINESS_QUERY_TUPLE_MEMBER_QUALIFIER    = 107;
    
    private static final int ASSOCIATION                         = 108;
    private static final int ASSOCIATION_RULE                    = 109;
    private static final int ASSOCIATION_MATRIX                  = 110;

    private static final int OMA_CALCULATED_MEMBER              = 111;
    private static final int OMA_NAMED_SET                      = 112;
    
    private static final int INMEMORY_LIBRARY                   = 113;
    private static final int INMEMORY_QUERY_TABLE               = 114;
    private static final int BUSINESS_GROUP_ITEM                = 115;

    private static final int DRILL_STATE_INFO				    = 116;
    /**
     * The highest value that has a case in pvtStaticNewObject.
     */
    private static final int OLAPEXPR_ELASTIC_MEMBER_FILTER     = 117;
    
    /**
     * Values 118 to 120 are registered by name in the static block but have no case and no class,
     * so newObject returns null for "PathOlap", "PathRelational" and "PathHdat"; they still count
     * toward the contiguity check.
     */
    private static final int ACCESS_PATH_OLAP                   = 118;
    private static final int ACCESS_PATH_RELATIONAL             = 119;
    private static final int ACCESS_PATH_HDAT                   = 120;

    /**
     * Runs after ELEMENT_TO_SWITCH_VALUE is initialized because that field is declared above this
     * block; moving the field below it would leave put writing to null. The message strings
     * declared after it are compile-time constants, so they can be used here.
     */
    static
    {
        ////// ADD NEW ENTRIES TO THE END OF THE FOLLOWING
        // LIST
        ///////////////////////////////////////////////////

        //change history item
        put( "Change",                              CHANGE_HISTORY_ITEM);

        //filter
        put( "CompoundFilter",                      COMPOUND_FILTER);
        // The cascade entries sit with the filters although their values are 94 and 95; put order
        // does not change any value, and each put is validated only against the entries already
        // present.
        put( "FilterCascadeRule",                   FILTER_CASCADE_RULE );
        put( "FilterCascade",                       FILTER_CASCADE );

        //data item
        put( "DataItem",                            DATA_ITEM);

        //data item reference
        put( "DataItemReference",                   DATA_ITEM_REFERENCE);
         
        //data source
        put( "DataSourceCube",                      DATA_SOURCE_CUBE);
        put( "DataSourceTable",                     DATA_SOURCE_TABLE);

        //drill through to detail
        put( "DrillThroughToDetail",                DRILL_THROUGH_TO_DETAIL);

        //filter item
        put( "Filter",                              FILTER_ITEM);

        //governing
        put( "Governing",                           GOVERNING);

        //join
        put( "Join",                                JOIN);

        //lookup
        put( "LookupByDataItem",                    LOOKUP_BY_DATA_ITEM);
        put( "LookupList",                          LOOKUP_LIST);
        put( "LookupNotAllowed",                    LOOKUP_NOT_ALLOWED);
        put( "LookupValue",                         LOOKUP_VALUE);

        //map folder
        put( "MapFolder",                           MAP_FOLDER);

        //prompt
        put( "Prompt",                              PROMPT);
        
        //qualified column
        put( "DSColumn",                            DATA_SOURCE_COLUMN);

        //run stored process
        put( "RunStoredProcess",                    RUN_STORED_PROCESS);

        //OMA objects
        put( "ReposCalculatedMeasure",              OMA_CALCULATED_MEASURE);
        // This group uses values 18 to 30 and then 111 and 112 at its end.
        put( "ReposColumn",                         OMA_COLUMN);
        put( "ReposCube",                           OMA_CUBE);
        put( "ReposDatabaseSchema",                 OMA_DATABASE_SCHEMA);
        put( "ReposDimension",                      OMA_DIMENSION);
        put( "ReposHierarchy",                      OMA_HIERARCHY);
        put( "ReposOlapSchema",                     OMA_OLAP_SCHEMA);
        put( "ReposLevel",                          OMA_QUALIFIED_LEVEL);
        put( "ReposMeasure",                        OMA_MEASURE);
        put( "ReposSASLibrary",                     OMA_SAS_LIBRARY);
        put( "ReposSASOlapServer",                  OMA_SAS_OLAP_SERVER);
        put( "ReposWorkspaceServer",                OMA_SAS_WORKSPACE_SERVER);
        put( "ReposTable",                          OMA_TABLE);
        put( "ReposCalculatedMember",               OMA_CALCULATED_MEMBER);
        put( "ReposNamedSet",                       OMA_NAMED_SET);
       
        //JFS objects
        put( "JFSStoredProcess",                    JFS_STORED_PROCESS);        

        //InMemory objects
        put( "InMemoryLibrary",                     INMEMORY_LIBRARY);
        // Registered in the order 113, 114, 33, 32; only the explicit value passed to put matters.
        put( "InMemoryQueryTable",                  INMEMORY_QUERY_TABLE);
        put( "InMemoryColumn",                      INMEMORY_COLUMN);       
        put( "InMemoryTable",                       INMEMORY_TABLE);

        // Expressions
        put( "CompoundConditionalExpr",             EXPR_COMPOUND_CONDITIONAL);
        put( "Constant",                            EXPR_CONSTANT);
        put( "DateValue",                           EXPR_DATE_VALUE);
        put( "TimeValue",                           EXPR_TIME_VALUE);
        put( "TimestampValue",                      EXPR_TIMESTAMP_VALUE);
        put( "FractionOfTotal",                     EXPR_FRACTION_OF_TOTAL);
        // OLAP_TIME_MEASURE (40) is registered among the plain expression names.
        put( "TimeExpressionMeasure",               OLAP_TIME_MEASURE);
        put( "FunctionCall",                        EXPR_FUNCTION_CALL);
        put( "MultipleConditionalExpr",             EXPR_MULTIPLE_CONDITIONAL);
        put( "ResourceAwareStringExpr",             EXPR_RASE);
        put( "StringExpr",                          EXPR_STRING_EXPRESSION);

        //OLAP Expression
        put( "OLAPBetweenExpr",                     OLAPEXPR_DATA_BASED_FILTER_BETWEEN);
        put( "DataBasedFilterExpr",                 OLAPEXPR_DATA_BASED_FILTER);
        put( "MemberFilterExpr",                    OLAPEXPR_MEMBER_FILTER);
        // "SlicerFilterExpr" uses 101, well apart from its neighbours 45 to 47.
        put( "SlicerFilterExpr",                    OLAPEXPR_SLICER_FILTER);

        //Relational Expression
        put( "Between",                             RELEXPR_BETWEEN);
        // Keys are matched exactly and case-sensitively, so "Between" here and "OLAPBetweenExpr"
        // above are distinct entries.
        put( "Compare",                             RELEXPR_COMPARISON);
        put( "ContainsExpr",                        RELEXPR_CONTAINS);
        put( "In",                                  RELEXPR_IN);
        put( "LikeExpr",                            RELEXPR_LIKE);
        put( "NullTest",                            RELEXPR_TEST_FOR_NULL);

        // Data items filters
        put( "DataItemRelationalRankFilter",        RELATIONAL_DATA_ITEM_RANK_FILTER);


        put( "BusinessQueryDataBasedFilter",        OLAP_BUSINESS_QUERY_DATA_BASED_FILTER);
        put( "BusinessQueryRankFilter",             OLAP_BUSINESS_QUERY_RANK_FILTER);
        put( "DataItemDataBasedFilter",             OLAP_DATA_ITEM_DATA_BASED_FILTER);
        put( "DataItemMemberFilter",                OLAP_DATA_ITEM_MEMBER_FILTER);
        put( "DataItemMemberPropertiesFilter",      OLAP_DATA_ITEM_MEMBER_PROPERTIES_FILTER);
        put( "DataItemNavigationFilter",            OLAP_DATA_ITEM_NAVIGATION_FILTER);
        // This name reaches case 61, which builds the OLAP rank filter by its fully qualified
        // class name.
        put( "DataItemOLAPRankFilter",              OLAP_DATA_ITEM_RANK_FILTER);
        put( "DataItemTimeFirstLastPeriodsFilter",  OLAP_DATA_ITEM_TIME_FIRST_LAST_PERIODS_FILTER);
        put( "DataItemTimeNParallelPeriodsFilter",  OLAP_DATA_ITEM_TIME_NPARALLEL_PERIODS_FILTER);
        put( "DataItemTimeNPeriodsFilter",          OLAP_DATA_ITEM_TIME_NPERIODS_FILTER);
        put( "DataItemTimeRangeFilter",             OLAP_DATA_ITEM_TIME_RANGE_FILTER);
        // The filter step (96) and its expression (100) are registered side by side, though their
        // values are apart.
        put( "PromptedTimeRangeFilter",             OLAP_PROMPTED_TIME_RANGE_FILTER);
        put( "PromptedTimeRangeFilterExpr",         OLAP_PROMPTED_TIME_RANGE_FILTER_EXP);

        // OLAP step
        put( "CompoundStep",                        OLAP_COMPOUND_STEP );

        put( "ConditionalExprAdapter",              CONDITIONAL_EXPR_ADAPTER);
        put( "DataItemFormattingExpr",              DATA_ITEM_FORMATTING_EXPRESSION);
        put( "RelativeDateValueExpr",               RELATIVE_DATE_VALUE_EXPRESSION);
        put( "RelativeTimestampValueExpr",          RELATIVE_TIMESTAMP_VALUE_EXPRESSION);
        put( "TimeFirstLastPeriodsFilterExpr",      TIME_FIRST_LAST_PERIODS_FILTER_EXP);
        put( "TimeNParallelPeriodsFilterExpr",      TIME_N_PARELLEL_PERIODS_FILTER_EXP);
        put( "TimeNPeriodsFilterExpr",              TIME_N_PERIODS_FILTER_EXP);
        put( "TimeRangeFilterExpr",                 TIME_RANGE_FILTER_EXP);

        put( "StringOnlyKeyValuesMapping",          STRING_ONLY_KEY_VALUES_MAPPING);

        put( "RequiredDataSources",                 REQUIRED_DATASOURCES);

        put( "FilterSet",                           FILTER_SET);
        put( "FilterSetRules",                      FILTERSET_RULES);
        put( "FilterSetRuleItems",                  FILTERSETRULE_ITEMS);

        // "Locale" (79) is one of the five entries whose objects come from PersistenceProvider.
        put( "Locale",                              LOCALE);
        put( "SelectedItem",                        SELECTED_ITEM);

        put( "OlapDataItemSortCriteria",            OLAP_DATA_ITEM_SORT_CRITERIA);
        put( "LinkedHashMap",  LINKED_HASHMAP);
        put( "MapEntry", MAP_ENTRY);

        put( "QueryProperties",                     QUERY_PROPERTIES);
        put( "OverriddenQueryProperties",           OVERRIDDEN_QUERY_PROPERTIES);
        put( "InformationMap",                      INFORMATION_MAP);
        put( "DataSelection",                       DATA_SELECTION);
        put( "DataSelectionWithEmbedded",           DATA_SELECTION_WITH_EMBEDDED);
        put( "LookThroughDataSelection",            LOOK_THROUGH_DATA_SELECTION);
        put( "LookThroughDataSelectionWithEmbedded", LOOK_THROUGH_DATA_SELECTION_WITH_EMBEDDED);
        // "SortCriteria" is the key for the OLAP query sort criteria (91), separate from
        // "OlapDataItemSortCriteria" (82).
        put( "SortCriteria",                        OLAP_QUERY_SORT_CRITERIA);
        put( "CompareWithQueryResults",             EXPR_COMPARE_WITH_QUERY_RESULTS);
        put( "InQueryResults",                      EXPR_IN_QUERY_RESULTS);
        put( "AllLevel",                            OLAP_ALL_LEVEL);
        put( "MemberStringExpr",                    OLAPEXPR_MEMBER_STRING_EXPRESSION);
        put( "MemberTuple",                         OLAPEXPR_MEMBERTUPLE);

        put( "OlapResourceAwareStringExpr",         OLAPEXPR_RASE);
        put( "AssociatedPrompt",                    ASSOCIATED_PROMPT);
        // The short name "ColumnMgr" reaches case 104 and ColumnManagerImpl2.
        put( "ColumnMgr",                           COLUMN_MANAGER);
        put( "BusinessQueryTupleFilter",            OLAP_BUSINESS_QUERY_TUPLE_FILTER);
        put( "TupleFilterMemberQualifier",          OLAP_BUSINESS_QUERY_TUPLE_MEMBER_QUALIFIER);

        put( "Association",                         ASSOCIATION);
        put( "AssociationRule",                     ASSOCIATION_RULE);
        put( "AssociationMatrix",                   ASSOCIATION_MATRIX);

        put( "Group",                               BUSINESS_GROUP_ITEM);
        // "DrillStateInfo" holds 116 and "GroupFilterExpr" below it holds 117.
        put( "DrillStateInfo", 			            DRILL_STATE_INFO);
        put( "GroupFilterExpr",                     OLAPEXPR_ELASTIC_MEMBER_FILTER);

        // Registering these keeps 118 to 120 filled for the contiguity check and lets the names
        // pass the XMLV2 check, though newObject returns null for them.
        put( "PathOlap",                            ACCESS_PATH_OLAP);
        put( "PathRelational",                      ACCESS_PATH_RELATIONAL);
        put( "PathHdat",                            ACCESS_PATH_HDAT);

        // Fail at class load time if the table is inconsistent.
        verifyFactoryIntegrity();
    }

    /**
     * Prefix for the debug trace line; the element name is appended after it.
     */
    private static final String MSG_CREATING_NEW_ITEM_FOR = "   ReadFactoryV2 is creating new item for element name: ";
    /**
     * Thrown by verifyFactoryIntegrity when the minimum is not 0 or the span of values differs
     * from the map size.
     */
    private static final String IQ_CODE_BUG_NOT_CONTIGUOUS = "IQ code bug in the ReadFactoryV2 class:  All switch values are not contiguous starting with 0.";
    /**
     * Used by ElementDef when an element name is already present; the new value and both names and
     * classes are appended.
     */
    private static final String SAME_INTEGER_VALUE_FOR_TWO_ELEMENTS = "ReadFactoryV2:  More than one element name is mapped to the same integer value.  The integer value is: ";
    /**
     * Used when the key is null or blank after trim().
     */
    private static final String ALL_ELEMENT_NAMES_MUST_NOT_BE_NULL = "ReadFactoryV2: All element names must be non-null and non-empty.";
    /**
     * Used only for non-predefined entries, since predefined ones may have a null class.
     */
    private static final String ALL_ELEMENT_CLASSES_MUST_NOT_BE_NULL = "ReadFactoryV2: All element classes must be non-null.";
    /**
     * Used when a value is still negative after the -1 sentinel has been resolved.
     */
    private static final String ALL_ELEMENT_VALUES_MUST_BE_NON_NEGATIVE = "ReadFactoryV2: All element values must be non-negative.";
    /**
     * A resource key for IQMetadataResourceBundle, not the message text; the bundle supplies the
     * format that receives the element name and the switch value.
     */
    private static final String INVALID_MODEL_ELEMENT = "ReadFactoryV2.InvalidModelElement.fmt.txt";

}
