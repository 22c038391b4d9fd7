package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.IQueryServicesIllegalArgumentException;
import com.ralnoro.iquery.IQueryServicesIllegalStateException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.LocalizableNamedObjectInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataUnresolvedException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.CopyFromInterface;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemExtendedType;
import com.ralnoro.iquery.metadata.business.FolderItem;
import com.ralnoro.iquery.metadata.business.Lookup;
import com.ralnoro.iquery.metadata.business.LookupByDataItem;
import com.ralnoro.iquery.metadata.business.LookupByQuery;
import com.ralnoro.iquery.metadata.business.LookupList;
import com.ralnoro.iquery.metadata.business.LookupNotAllowed;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.RootDataItem;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.expr.AbstractTimeValueExpression;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.DataItemContainerExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.OLAPResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParsedNode;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParserUtil;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.expr.parser.ExpressionIdentifier;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.CalculatedMember;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.NamedSet;
import com.ralnoro.iquery.metadata.physical.OlapItem;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.serverprop.Category;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.metadata.serverprop.ParameterType;
import com.ralnoro.iquery.metadata.serverprop.ServerAttribute;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatAttributes;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatDescription;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatDescriptionUtil;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatException;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.iquery.util.Preconditions;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;
import com.ralnoro.util.LocalizableString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * <p>
 * Class wraps around the physical column or measure. It also provides additional
 * information about usage and format properties of the dataitem.
 * </p>
 */
public class DataItemImpl extends AbstractDataItem implements DataItem,
		RootDataItem, FolderItem, CopyFromInterface
{
	/**
	 * The expression the data item is based on.
	 * @link associationEnd
	 */
	private ExpressionInterface expression;

	/**
	 * User customizable format for the data item.
	 */
	private String              format;

	/**
	 * The sort direction selected by the user.
	 * @link associationEnd
	 */
	private DataItemActionType  sortDirection = DataItemActionType.SORT_NONE;

	/**
	 * @link aggregationComposition
	 */
	private OlapDataItemSortCriteria sortCriteria;

	/**
	 * These default to the default behaviors. Only non-default values are written, and they
	 * require model version 93a.
	 */
	public DataItemActionType   groupFormatting = DataItemActionType.GROUP_FORMATTING_BY_DEFAULT_BEHAVIOR;
	public DataItemActionType   sortFormatting  = DataItemActionType.SORT_FORMATTING_BY_DEFAULT_BEHAVIOR;

	/**
	 * What the data item is used for in the query. Example of usages would be
	 * detail, category, and aggregate.
	 * @link associationEnd
	 */
	private DataItemActionType  usage;

	/**
	 * Indicates whether formatting on dataitem has been forced or not. When,
	 * formatting is forced then dataitem is formatted using the formatting
	 * properties such as format, alignment and style defined in the dataitem.
	 * By default the value is false
	 */
	private boolean             formattingForced;

	/**
	 * The list of sort directions and aggregations that are valid for the
	 * expression. This list is not persisted and is computed as needed.
	 * 
	 * 
	 * @supplierCardinality 0..*
	 */
	private List<DataItemActionType> validActions              = new ArrayList<DataItemActionType>(0);

	/**
	 * List of actions that must be disabled; persisted by each dataitem.
	 */
	private List<DataItemActionType> _disabledActions          = new ArrayList<DataItemActionType>(0);

	/**
	 * list of computed aggregation values that are valid for the expression.
	 * This is not persisted.
	 * 
	 * 
	 * @supplierCardinality 0..*
	 */
	private List<Function> validAggregationTypes       = new ArrayList<Function>(0);

	/**
	 * List of aggregates that must be disabled; persisted by each dataitem.
	 * @link associationEnd
	 */
	private List<Function> _disabledAggregationTypes   = new ArrayList<Function>(0);

	/**
	 * This field specifies the type of aggregation applied to the expression.
	 * @link associationEnd
	 */
	private Function             aggregationType;

	/**
	 * This is a list of steps to apply to data item.
	 * 
	 * @supplierCardinality 0..*
	 */
	private List<StepInterface>  steps                         = new ArrayList<StepInterface>(0);

	/**
	 * this field stores ResultSetColumn id corresponding to a data item. It is
	 * useful when the query item hides a data item column and instead exposes a
	 * different column which in the resultset. Data Items may be hidden in the
	 * query due to the use of computation and/ or aggregation. This field
	 * enables corelating data items with the results. By default, when a data
	 * item is created, it is populated with the same id as that of the data
	 * item.
	 */
	private String               resultSetID;

	/**
	 * contains reference to lookup instance.
	 */
	private Lookup               lookupType            = LookupByDataItem.VALUE;

	/**
	 * Separation of the role of hierarchy and level columns from the others.
	 */
	private DataItemExtendedType extendedType          = DataItemExtendedType.NONE;

	/**
	 * structure for OLAP and relational dataitems, e.g. column, dimension,
	 * hierarchy, level, calculated member, measure or named set.
	 */
	private StructureOfDataItem  dataItemStructure;

	/**
	 * This field holds the member properties list.
	 * @supplierCardinality 0..*
	 */
	private List<String>         memberProperties = new ArrayList<String>(0);

	private com.ralnoro.iquery.metadata.physical.Level startingLevel = null;

	private String				   labelStartingLevel = null;

	/**
	 * Recomputed in every initializeValidAggregationTypes call, and set only when an internal
	 * aggregation was added.
	 */
	private Function             defaultInitialAggregation         = null;

	private static final Logger  _logger                           = LogManager
	                                                                       .getLogger(DataItemImpl.class);
	private static final Level   WARN_LEVEL                        = Level.WARN;
	private static final Level   ERROR_LEVEL                       = Level.ERROR;
	/**
	 * These marker values are stored in saved models. Changing them breaks reading existing
	 * definitions.
	 */
	private static final String  LOOKUP_BY_THIS_DATAITEM           = "ByThis";
	private static final String  LOOKUP_BY_STATIC_LIST             = "LookupList";

	/**
	 * Constructor of data item. A data item expression must be set before it
	 * can be used in a report project.
	 */
	DataItemImpl(AbstractBusinessModel businessModel)
	{
		super(businessModel);
		// the result set ID defaults to the intra model ID
		resultSetID = super.getIntraModelID();
	}

	//
	// constructor needed by the factory
	//
	public DataItemImpl()
	{}

	/**
	 * Returns the ID prefix that should be used when assigning IDs to items.
	 * @return the ID prefix
	 */
	@Override
	protected String getDefaultIDPrefix()
	{
		return "DII_";
	}

	@Override
	public StructureOfDataItem getStructure()
	{
		unresolvedCheck();
		return dataItemStructure;
	}

	/**
	 * Returns the structure of a data item determined by looking at the type of
	 * the specified object: DataItem, Column, Dimension, Hierarchy, Level,
	 * Measure, NamedSet, CalculatedMember or StringExpression. Defaults to STRUCTURE_COLUMN.
	 * 
	 * @return the structure of the data item
	 */
	private StructureOfDataItem getStructure(Object o)
	{
		// Null and unrecognised kinds, such as FunctionCall, count as column structure. For a
		// nested DataItem, this asks that item for its structure.
		StructureOfDataItem itemStruct = StructureOfDataItem.STRUCTURE_COLUMN; // default
		// to
		// column

		if (o instanceof Column) {
			itemStruct = StructureOfDataItem.STRUCTURE_COLUMN;
		} else if (o instanceof ConstantExpression) {
			itemStruct = StructureOfDataItem.STRUCTURE_COLUMN;
		} else if (o instanceof DataItem) {
			itemStruct = ((DataItem) o).getStructure();
		} else if (o instanceof Dimension) {
			itemStruct = StructureOfDataItem.STRUCTURE_DIMENSION;
		} else if (o instanceof Hierarchy) {
			itemStruct = StructureOfDataItem.STRUCTURE_HIERARCHY;
		} else if (o instanceof com.ralnoro.iquery.metadata.physical.Level) {
			itemStruct = StructureOfDataItem.STRUCTURE_LEVEL;
		} else if (o instanceof Measure || o instanceof TimeExpressionMeasure) {
			itemStruct = StructureOfDataItem.STRUCTURE_MEASURE;
		} else if (o instanceof NamedSet) {
			itemStruct = StructureOfDataItem.STRUCTURE_NAMED_SET;
		} else if (o instanceof CalculatedMember) {
			itemStruct = StructureOfDataItem.STRUCTURE_CALCULATED_MEMBER;
		} else if (o instanceof StringExpression
		        || o instanceof FractionOfTotalExpression) {
            // Design the structure based on the nature of information in the
            // expression string.
            if (this.getBusinessModel().getStructure().isRelational()) {
                itemStruct = StructureOfDataItem.STRUCTURE_COLUMN;
            } else {
				// can be either hierarchy or measure
                if (o instanceof ResourceAwareStringExpression) {
                    BusinessModel model = getBusinessModel();
                    int dimType = -1;

		            try {
						dimType = BusinessQueryOLAPUtil.getDimensionType(model,
                            o);
					} catch (MetadataException e) {
						_logger.error(IQMetadataResourceBundle
								.getStringResource("DataItemErrorExpression.txt"), e); //$NON-NLS-1$
						itemStruct = StructureOfDataItem.STRUCTURE_HIERARCHY;
					}

					// 2 is the measure dimension type
					if (dimType == 2) {
                        itemStruct = StructureOfDataItem.STRUCTURE_MEASURE;
                    } else {
                        itemStruct = StructureOfDataItem.STRUCTURE_HIERARCHY;
					}
				} else {
					itemStruct = StructureOfDataItem.STRUCTURE_MEASURE;
				}
			}
		}

		return itemStruct;
	}

	@Override
	public String getResultSetID()
	{
		unresolvedCheck();
		return resultSetID;
	}

	@Override
	public void setResultSetID(String id) throws MetadataException
	{
		changeableCheck();

		Preconditions.ensureNonNull(id, "ID");

		if (!isValidResultSetID(id, this))
		{
			throw new IQueryServicesIllegalArgumentException(IQMetadataResourceBundle
			        .getMessageFormatter("DataItem.InvalidResultID.fmt.txt", id));
		}
		resultSetID = id;
		fireChangeEvent("The data item's resultset ID has changed.");
	}

	/**
	 * Defines a user customizable format for the data item.
	 */
	@Override
	public void setFormat(String inputFormat) throws MetadataException
	{
		// --- first check if old and new values are different ---
		if (inputFormat == null && format == null)
		{
			return; // same, no change needed
		}

		// Input is trimmed before the comparison, so " A. " counts as equal to a stored "A.".
		if (inputFormat != null)
		{
			inputFormat = inputFormat.trim();
		}

		if (inputFormat != null && format != null && inputFormat.equals(format))
		{
			return; // same, no change needed
		}

		// --- no, they differ, let's try to change it ---
		changeableCheck();
		// changeableCheck runs only once the value really differs, so setting the same format
		// again succeeds on an unchangeable item and fires no event. Formats are refused when
		// OTHER_FORMAT is not supported, as for dimension, hierarchy and level items, whose action
		// lists lack it.
		if (!isActionSupported(DataItemActionType.OTHER_FORMAT))
		{
			throw new MetadataException(IQMetadataResourceBundle
			        .getMessageFormatter("DataItem.FormatNotAllowed.fmt.txt",
			                getIdentityString()));
		}

		// Only the syntax is checked here, by parsing the format; a null or blank value passes.
		// The match against the expression type is reported later through isValidFormat.
		setFormatCheck(this, inputFormat);

		format = inputFormat;
		fireChangeEvent("The data item's format changed.");
	}

	/**
	 * Returns user provided format for the data item.
	 */
	@Override
	public String getFormat()
	{
		return format;
	}

	/**
	 * Returns whether the passed in argument is to be considered an empty
	 * format.
	 * 
	 * @param argFormat
	 *            format to be tested
	 * @return true when argFormat is considered empty.
	 */
	static boolean isFormatConsideredEmpty(String argFormat)
	{
		// Only null and "" count as empty; a blank "  " does not.
		boolean empty = false;
		if (argFormat == null || argFormat.length() == 0)
		{
			empty = true;
		}

		return empty;
	}

	/**
	 * Returns true if provided format is a valid format for the data item,
	 * matching the format against the expression type.
	 */
	@Override
	public boolean isValidFormat(String inputFormat)
	{
		return isValidFormat(inputFormat, expression, usage, aggregationType);
	}

	/**
	 * Tests for validity of a provided format for a set of provided attributes
	 * of the data item
	 * 
	 * @param inputFormat
	 *            the format to be tested for validity
	 * @param expression
	 *            the structure of the column's expression
	 * @param usage
	 *            the usage setting of the column
	 * @param aggregationFuntion
	 *            the aggregation type of the column
	 * @return true when inputFormat is valid, false otherwise
	 */
	static boolean isValidFormat(String inputFormat,
	        ExpressionInterface expression, DataItemActionType usage,
	        Function aggregationFuntion)
	{
		boolean valid = true;
		// A null or empty format is always valid, and so is any format while there is no
		// expression yet. The type check runs only when both are present.
		if (inputFormat == null || inputFormat.length() <= 0
		        || expression == null)
		{
			return valid; //pass empty format string
		}
		else
		{ //standard format, not empty
			valid = isValidFormatForType(inputFormat, expression, usage,
			        aggregationFuntion);
		}
		return valid;
	}

	/**
	 * Verifies whether inputFormat is valid for expression type.
	 */
	public static boolean isValidFormatForType(String inputFormat,
	        ExpressionInterface expression, DataItemActionType usage,
	        Function aggregationFuntion)
	{
		boolean valid = true;
		int dataItemType;
		try
		{
			// The type is computed with usage and aggregation applied, so the same expression can
			// accept different formats depending on how it is aggregated.
			dataItemType = IQModelImplUtilities
			        .getExpressionTypeFactoringInAggregation(expression,
			                usage, aggregationFuntion);
		}
		catch (MetadataUnresolvedException e)
		{
			BusinessModelResource unresolvedRes = e
			        .getUnresolvedResource();
			String idString = unresolvedRes.getIdentityString();
			MessageFormatter warnMsg = IQMetadataResourceBundle
			        .getMessageFormatter(
			                "DataItemImpl.UnresolvedResourceValidatingFmt.fmt.txt",
			                expression == null ? "null" : idString);
			// we want to return valid=true when an internal resource
			// is not resolved
			if (_logger.isEnabled(WARN_LEVEL))
			{
				_logger.warn(warnMsg.toString(), e);
			}
			// An unresolved resource makes the format count as valid, so the problem surfaces
			// through the unresolved checks rather than as a bad format.
			return true;
		}

		if (inputFormat == null || inputFormat.length() == 0)
		{
			return valid; // by convention, an empty string is valid
		}
		// format name starts with $ for character formats
		if (inputFormat.charAt(0) == '$')
		{
			// only valid for expression type 3
			if (dataItemType != 3)
			{
				valid = false;
			}
		}
		else
		{
			// these expression types cannot take a non-character format
			if (dataItemType == 1
			        || dataItemType == 9
			        || dataItemType == 3
			        || dataItemType == 10
			        || dataItemType == 0)
			{
				valid = false;
			}
		}
		// Formats are named as <format name>.<formatting-type>.
		// So the most basic check that can be done is for the presence of a
		// dot character. If a name does not contain a dot character, its
		// not is valid SAS Format name.
		if (inputFormat.indexOf('.') == -1)
		{ // invalid format
			valid = false;
		}
		return valid;
	}

	/**
	 * Defines the lookup type for a data item.
	 */
	@Override
	public void setLookupType(@Nonnull
	Lookup lookupType) throws MetadataException
	{
		changeableCheck();
		Preconditions.ensureNonNull(lookupType);
		if (!isActionSupported(DataItemActionType.OTHER_LOOKUP))
		{
			throw new MetadataException(IQMetadataResourceBundle
			        .getMessageFormatter("DataItemModLookInvalid.txt"));
		}
		this.lookupType = lookupType;
		fireChangeEvent("The data item's lookup type changed.");
	}

	/**
	 * Returns lookup type defined for a data item.
	 */
	@Override
	public Lookup getLookupType()
	{
		unresolvedCheck();

		return lookupType;
	}

	/**
	 * Returns expression for the data item.
	 */
	@Override
	public ExpressionInterface getExpression()
	{
		unresolvedCheck();
		return expression;
	}

	/**
	 * Sets expression for the data item and re-initializes the properties
	 * that depend on it.
	 */
	@Override
	public void setExpression(ExpressionInterface inputExpr)
	        throws MetadataException
	{
		// A self reference is rejected before anything else. Deeper cycles are caught below
		// through getResources.
		if (inputExpr == this)
		{
			throw new MetadataException(
			        IQMetadataResourceBundle
			                .getMessageFormatter(
			                        "DataItemExpressionCyclicReference.fmt.txt",
			                        this, inputExpr));
		}

		ExpressionInterface previousExpr = expression;
		// Now, first check if measure or non measure
		if(inputExpr != null && !(inputExpr instanceof FractionOfTotalExpression))
		{
			checkForBothMeasuresAndCategories(inputExpr);
		}

		changeableCheck();

		// cyclic reference check
		if (inputExpr != null)
		{

			// If this item can be reached from the new expression, storing it would create a
			// cycle, so it is refused before anything changes.
			List<? extends DataItemImpl> resources = inputExpr.getResources(
			        getClass(), BusinessModel.SEARCH_THRU_ALL);
			if (resources.contains(this))
			{
				throw new MetadataException(
				        IQMetadataResourceBundle
				                .getMessageFormatter(
				                        "DataItemExpressionCyclicReference.fmt.txt",
				                        this, inputExpr));
			}
		}

		// This is an allow-list of expression kinds. Data items and constants are accepted only in
		// relational models; every other listed kind is accepted in any model.
		if ((inputExpr != null)
		        && (!(inputExpr instanceof Column))
		        && (!(inputExpr instanceof Dimension))
		        && (!(inputExpr instanceof Hierarchy))
		        && (!(inputExpr instanceof com.ralnoro.iquery.metadata.physical.Level))
		        && (!(inputExpr instanceof Measure))
		        && !((inputExpr instanceof DataItem) && getBusModel()
		                .getStructure().isRelational()) 
				&& !((inputExpr instanceof ConstantExpression) && getBusModel()
		                .getStructure().isRelational())		                
		        // allow StringExpressions
		        && (!(inputExpr instanceof StringExpression))
		        // allow functions
		        && (!(inputExpr instanceof FunctionCall))
		        // allow FractionOfTotalExpression
		        && (!(inputExpr instanceof FractionOfTotalExpression))
		        && (!(inputExpr instanceof TimeExpressionMeasure))
		        // allow namedSet
		        && (!(inputExpr instanceof NamedSet))
				// allow calculated member
				&& (!(inputExpr instanceof CalculatedMember))) 
		{
			throw new MetadataException(
			        IQMetadataResourceBundle
			                .getMessageFormatter(
			                        "DataItemUnsupportedExpression.fmt.txt",
			                        inputExpr.getClass().getName()));
		}

		// The expression is stored before the dependent properties are recomputed, because
		// initDuringSettingExpression reads it. Listeners are swapped only after that succeeds, so
		// the item listens to the expression it holds.
		expression = inputExpr;
		// re-init all dependent properties
		initDuringSettingExpression();
		if (previousExpr != null)
		{
			// old expression doesn't generate events anymore
			previousExpr.removeListener(this);
		}
		if (inputExpr != null)
		{
			// new expression from now on generates events
			inputExpr.addListener(this);
		}
		fireChangeEvent("The data item's expression changed.");
	}

	/**
	 * Verifies if the data item has the right combination of Attributes and
	 * Measures.
	 * 
	 * @throws MetadataException
	 */
	private void checkForBothMeasuresAndCategories(
	        ExpressionInterface expression) throws MetadataException
	{
		if (!isValidForBothMeasuresAndCategories(expression))
		{
			Reason reason = new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY,
			        105, "DataItemMeasureNonMeasure.fmt.txt",
			        expression);
			MessageFormatter messageFormatter = IQMetadataResourceBundle
			        .getMessageFormatter("DataItemMeasureNonMeasure.fmt.txt",
			                expression);
			throw new MetadataException(messageFormatter,
			        Collections.singletonList(reason));
		}
	}

	/**
	 * Determines whether an expression uses both measures and categories.
	 * 
	 * @param expr
	 *            the expression to inspect.
	 * @return True if both measures and non measures are used, false otherwise.
	 */
	private boolean usesBothCategoryAndMeasure(ExpressionInterface expr)
	{
		boolean measureUsed = false;
		boolean nonMeasureUsed = false;
		List<BusinessModelResource> resources = expr.getResources(BusinessModelResource.class, BusinessModel.SEARCH_NONRECURSIVELY);
		// Unresolved data items are skipped. Data items used as aggregates count as measures. Any
		// other data item, and any plain column, counts as a non-measure. Other resources are
		// ignored. Both kinds must appear for the result to be true.
		for (BusinessModelResource resource : resources)
		{
			if (resource instanceof DataItem
					&& ((DataItem) resource).isUnresolved() == false)
			{
				DataItemActionType actionType = ((DataItem) resource).getUsage();
				if (actionType == DataItemActionType.USAGE_AGGREGATE){
					measureUsed = true;
				}
				//all other usages, category detail or an unknow are treated as non measures
				else
				{
					nonMeasureUsed = true;
				}
			}
			else if (resource instanceof Column)
			{
				nonMeasureUsed = true;
			}
			
		}
		
		// If nonMeasureUsed == true and measureUsed == true, then both categorys and measures are used.
		boolean bothUsed = false;
		if (nonMeasureUsed && measureUsed){
			bothUsed = true;
		}
		return bothUsed;
	}

	/**
	 * This method determines if an expression uses both aggregate/measure and
	 * detail/category values together in relational queries only. We allow for
	 * measures and the categories they depend to be grouped together without an
	 * aggregate.
	 * We then evaluate an expression able to be parsed for scalar items.
	 * And we also allow if there is also a case expression which indicates more
	 * advanced logic.
	 * @param expr
	 *            expression to evaluate.
	 * @return True if check passed this if it does not pass it returns false.
	 * @throws MetadataException
	 *             if an invalid expression is found
	 */
	private boolean isValidForBothMeasuresAndCategories(
	        ExpressionInterface expr) throws MetadataException
	{
		boolean isValid = true;
		// Expression could be null but it does not mean invalid.
		// Fraction of total expressions are measures by nature.
		if (expr != null && (!(expr instanceof FractionOfTotalExpression))
		        && getBusModel().getStructure().isRelational()
		        && usesBothCategoryAndMeasure(expr))
		{
			isValid = false;
			String expressionText = StringExpressionUtil.getInstance()
			        .getText(expr);

			// parsing option flags
			boolean keepComments = false;
			boolean enableTuples = true;
			boolean enableSets = false;
			boolean enableObjRefs = false;
			ParsedNode node = null;
			try
			{
				node = ParserUtil.parseCalculation(expressionText,
				        keepComments, enableTuples, enableSets, enableObjRefs);
				//we have found no issues so return true!
				if (!containsUnAggregatedPhysicalResources(node))
				{
					isValid = true;
				}
				// a case statement is passed as valid
				else if (containsCaseStatement(node))
				{
					isValid = true;
				}
			}
			catch (RuntimeException t)
			{   if(_logger.isEnabled(WARN_LEVEL))
				{
                
				_logger.warn(
				        "Error parsing expression: " + t.getMessage()
				                + "\n Parsing Options = {Preserve Comments: "
				                + (keepComments ? "enabled" : "disabled")
				                + ", Tuples Syntax: "
				                + (enableTuples ? "enabled" : "disabled")
				                + ", Sets Syntax "
				                + (enableSets ? "enabled" : "disabled")
				                + ", Object References: "
				                + (enableObjRefs ? "enabled" : "disabled")
				                + "}\n*** COULD NOT PARSE [" + expressionText
				                + "]", t);
				}
			}
		}
		return isValid;
	}

	/**
	 * This method will determine if a parsed calculation contains a case
	 * satement
	 * returns true if a case statement is found and false if not.
	 */
	private boolean containsCaseStatement(ParsedNode node)
	{
		boolean caseFound = false;
		int nodeType = node.getType();
		// These two node types are the ones treated as case statements. The search is depth-first
		// and stops at the first match.
		switch (nodeType)
		{
			case 327728 :
			case 327729 :
			{
				//Case statements are ok
				caseFound = true;
				break;
			}
			default :
				//We did not find a specific case statement so keep going.
				ParsedNode[] children = node.getChildren();
				for (int i = 0; children != null && i < children.length
				        && !caseFound; i++)
				{
					ParsedNode child = children[i];
					caseFound = containsCaseStatement(child);
				}
		}
		return caseFound;
	}

	/**
	 * Updates the data item with the properties which are dependent
	 * upon the expression set for it, e.g. conditional defaults specific to
	 * OLAP.
	 */
	private void initDuringSettingExpression() throws MetadataException
	{
		// The structure is recomputed first because the default usage and the valid-action list
		// below are both chosen from it. Setting a new expression also drops all disabled actions
		// and disabled aggregations, resets the sort to none, and clears any format that no longer
		// fits.
		dataItemStructure = getStructure(expression);

		// --- init supported actions ---
		_disabledActions.clear();

		if (dataItemStructure == StructureOfDataItem.STRUCTURE_COLUMN
		        || dataItemStructure == StructureOfDataItem.STRUCTURE_DIMENSION
		        || dataItemStructure == StructureOfDataItem.STRUCTURE_HIERARCHY)
		{
			// init usage
			usage = DataItemActionType.USAGE_DETAIL;
		}
		else if (dataItemStructure == StructureOfDataItem.STRUCTURE_LEVEL
		        || dataItemStructure == StructureOfDataItem.STRUCTURE_CALCULATED_MEMBER
		        || dataItemStructure == StructureOfDataItem.STRUCTURE_NAMED_SET)
		{
			// init usage
			usage = DataItemActionType.USAGE_CATEGORY;
		}
		else if (dataItemStructure == StructureOfDataItem.STRUCTURE_MEASURE)
		{
			// init usage
			usage = DataItemActionType.USAGE_AGGREGATE;
		}

		// --- init set of valid actions ---
		initializeValidActionsAndAggregations();

		sortDirection = DataItemActionType.SORT_NONE;

		// --- init aggregation rules ---
		if (expression instanceof FractionOfTotalExpression)
		{
			usage = DataItemActionType.USAGE_AGGREGATE;
			if (aggregationType == null)
			{
				aggregationType = getDefaultInitialAggregation(validAggregationTypes);
			}
		}
		else
		{
			aggregationType = null;
		}
		_disabledAggregationTypes = new ArrayList<Function>(0);

		// If the structure's default usage is not valid for this expression, usage falls back in
		// the order detail, category, aggregate. Only the aggregate fallback picks an aggregation.
		// If none of the three is valid, usage keeps its earlier value.
		if (!validActions.contains(usage))
		{
			// configure for detail or category vs measure
			if (validActions.contains(DataItemActionType.USAGE_DETAIL))
			{
				usage = DataItemActionType.USAGE_DETAIL;
			}
			else if (validActions.contains(DataItemActionType.USAGE_CATEGORY))
			{
				usage = DataItemActionType.USAGE_CATEGORY;
			}
			else if (validActions.contains(DataItemActionType.USAGE_AGGREGATE))
			{
				usage = DataItemActionType.USAGE_AGGREGATE;
				if (aggregationType == null)
				{
					aggregationType = getDefaultInitialAggregation(validAggregationTypes);
				}
			}
		}

		// if the existing format (aside from the no format) is no longer valid,
		// set format to null
		String currentFormat = getFormat();
		// The format check runs last because the expression type it tests depends on the usage and
		// aggregation chosen above. A null or empty format always passes.
		if (!isValidFormat(currentFormat))
		{
			format = null;
		}
	}

	@Override
	protected void checksForCopyingFromObject(Object obj)
	        throws MetadataException
	{
		super.checksForCopyingFromObject(obj);
		DataItemImpl from = (DataItemImpl) obj;
		// make sure that both data items have the same structure
		// this is the native mechanism for checking data type compatability
		// and should be sufficient.
		if (!IQModelImplUtilities.same(this.getStructure(),
		        from.getStructure()))
		{
			MessageFormatter messageFormatter = IQMetadataResourceBundle
			        .getMessageFormatter(
			                "DataItemImpl.CannotCopyBetweenDataItemsHavingDifferingStructures.fmt.txt",
			                getStructure(), from.getStructure());
			throw new MetadataException(messageFormatter);
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Expressions that are business model resources stay shared between the original and the
		// copy; only other expressions are deep-cloned.
		DataItemImpl newDataItem = (DataItemImpl) super.clone();
		if (expression != null)
		{
			// ensure we don't clone a business model resource
			if (!(expression instanceof BusinessModelResource))
			{
				newDataItem.expression = (ExpressionInterface) expression
				        .clone();
			}
		}
		// The action and aggregation lists are copied, so enabling or disabling entries on the
		// copy leaves the original unchanged.
		newDataItem._disabledActions = new ArrayList<DataItemActionType>(
		        _disabledActions);
		newDataItem.validActions = new ArrayList<DataItemActionType>(
		        validActions);
		newDataItem.validAggregationTypes = new ArrayList<Function>(
		        validAggregationTypes);
		newDataItem._disabledAggregationTypes = new ArrayList<Function>(
		        _disabledAggregationTypes);
		if (sortCriteria != null)
		{
			newDataItem.sortCriteria = (OlapDataItemSortCriteria) sortCriteria
			        .clone();
		}
		{
			Lookup lookup = getLookupType();
			if (lookup != null)
			{
				lookup = (Lookup) lookup.clone();
			}
			newDataItem.lookupType = lookup;
		}

		// clone steps
		newDataItem.steps = new ArrayList<StepInterface>();
		for (StepInterface step : steps)
		{
			if (step != null)
			{
				if (step instanceof AbstractModelItem)
				{
					step = (StepInterface) ((AbstractModelItem) step).clone();
					newDataItem.steps.add(step);
					step.addListener(newDataItem);
				}
				else
				{
					throw new CloneNotSupportedException(
					        IQMetadataResourceBundle
					                .getMessageString(
					                        "StepFactory.CannotCloneStep.fmt.txt",
					                        getIdentityString()));
				}
			}
		}

		return newDataItem;
	}

	@Override
	public int getExpressionType()
	{
		unresolvedCheck();
		int expressionType = 0;
		if (expression != null)
		{
			// Forced formatting makes the item report type 3 whatever its expression is. A missing
			// expression reports 0.
			if (isFormattingForced())
			{
				expressionType = 3;
			}
			else
			{
				expressionType = IQModelImplUtilities
				        .getExpressionTypeFactoringInAggregation(expression,
				                usage, aggregationType);
			}
		}
		return expressionType;
	}
	
	@Override
	public int getExpressionTypeIgnoringFormattingForced()
	{
		return IQModelImplUtilities
		.getExpressionTypeFactoringInAggregation(expression, 
		usage, aggregationType);
	}

	private int getExpressionOnlyType()
	{
		int expressionType = 0;
		if (expression != null)
		{
			expressionType = expression.getExpressionType();
		}
		return expressionType;
	}

	@Override
	public DataItemExtendedType getExtendedType()
	{
		return extendedType;
	}

	@Override
	public void setExtendedType(DataItemExtendedType type)
	        throws MetadataException
	{
		changeableCheck();
		Preconditions.ensureNonNull(type, "type");
		extendedType = type;
		fireChangeEvent("The data item's extended type changed.");
	}

	// Implementation of BusinessModelResourceReferencer.

	@Override
	public void replaceResource(BusinessModelResource oldResource,
	        BusinessModelResource newResource, BusinessModel model)
	        throws MetadataException
	{
		replaceResource(oldResource, newResource, model, true);
	}

	@Override
	public void replaceResource(BusinessModelResource oldResource,
	        BusinessModelResource newResource, BusinessModel model,
	        boolean recursive) throws MetadataException
	{
		changeableCheck();

		// An unresolved item is left untouched. Only steps that implement the referencer interface
		// are updated.
		if (!isUnresolved())
		{
			expression = (ExpressionInterface) Utils.replaceResource(
			        expression, oldResource, newResource, model, recursive);

			if (steps != null)
			{
				for (int i = 0; i < steps.size(); i++)
				{
					Object obj = steps.get(i);
					if (obj instanceof BusinessModelResourceReferencer)
					{
						BusinessModelResourceReferencer refr = (BusinessModelResourceReferencer) obj;
						refr.replaceResource(oldResource, newResource, model,
						        recursive);
					}
				}
			}
		}
	}

	/**
	 * Reports specific reasons why this data item is not usable.
	 */
	@Override
	protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons)
	{
		super.accumulateReasonsItemItselfIsUnusable(reasons);

		// Each failed check appends its own reason, so several reasons can be returned at once. An
		// exception from the mix check becomes a reason instead of propagating.
		if (expression == null)
		{

			reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY,
			        Reason.SUBREASON_EXPRESSION_NOT_SET, "DataItemNoExpression.fmt.txt",
			        getIdentityString()));
		}
		else
		{
			try
			{
				if (!isValidForBothMeasuresAndCategories(expression))
				{
					reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY,
					        105, "DataItemMeasureNonMeasure.fmt.txt"));
				}
			}
			catch (MetadataException e)
			{
				reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY,
				        105, e));
			}
		}

		if (isValidFormat(format) == false)
		{
			reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY,
			        Reason.SUBREASON_INVALID_FORMAT, "DataItem.InvalidFormat.fmt.txt",
			        format, getLabel()));
		}

		if (isValidUsage(usage) == false)
		{
			reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY,
			        Reason.SUBREASON_INVALID_USAGE, "DataItem.InvalidUsage.fmt.txt",
			        usage, getLabel()));
		}

		try
		{
			boolean isValidResultSetID = isValidResultSetID(resultSetID, this);
			if (!isValidResultSetID)
			{
				reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY,
				        229,
				        "DataItem.InvalidResultID.fmt.txt", resultSetID));
			}
		}
		catch (MetadataException e)
		{
			reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY,
			        229, e));
		}
	}

	/**
	 * Returns true if the usage is acceptable for this data item . If the
	 * usage is null or not accepted, return false.
	 * @param usage
	 *            the input usage
	 * @return true if the usage is acceptable, false otherwise
	 */
	protected boolean isValidUsage(DataItemActionType usage)
	{
		boolean returnValue = true;
		if ((usage == null) || (!isActionSupported(usage)))
		{
			returnValue = false;
		}
		return returnValue;
	}

	@Override
	protected String getDefinitionElementName()
	{
		return "DataItem";
	}

	@Override
	protected void writeDefinition(Element thisElement,
	        WritingContext writingContext) throws MetadataException
	{
		// Defaults are left out of the written element: no sort, default group and sort
		// formatting, no extended type, and a result set ID equal to the intra model ID.
		// consumeAttributes restores the same defaults when an attribute is absent.
		super.writeDefinition(thisElement, writingContext);
		IQModelImplUtilities.setAttr(thisElement, "fmt", format);
		if (sortDirection != null && sortDirection != DataItemActionType.SORT_NONE)
		{
			IQModelImplUtilities.setEnumAttr(thisElement, "sortDirection", sortDirection);
		}
		// Non-default group or sort formatting raises the required model version to 93a.
		if (groupFormatting != null && groupFormatting != DataItemActionType.GROUP_FORMATTING_BY_DEFAULT_BEHAVIOR)
		{
			IQModelImplUtilities.setEnumAttr(thisElement, "groupFormatting", groupFormatting);
			writingContext.adjustModelVersion(ModelVersion.VERSION_93a);
		}
		if (sortFormatting != null && sortFormatting != DataItemActionType.SORT_FORMATTING_BY_DEFAULT_BEHAVIOR)
		{
			IQModelImplUtilities.setEnumAttr(thisElement, "sortFormatting", sortFormatting);
			writingContext.adjustModelVersion(ModelVersion.VERSION_93a);
		}
		// Usage is omitted when it equals the context's value for a missing usage. On reading, it
		// is filled back from getDataItemUsageWhenMissing.
		if (usage != writingContext.getMissingDataItemUsage())
		{
			IQModelImplUtilities.setEnumAttr(thisElement, "usage", usage);
		}
		IQModelImplUtilities.setBooleanAttr(thisElement, "formattingForced",
		        formattingForced, false);
		if (extendedType != null && extendedType != DataItemExtendedType.NONE)
		{
			IQModelImplUtilities.setEnumAttr(thisElement, "extendedType", 
					extendedType);
		}
        // A column in a relational model is the implied structure and is not written. On reading,
        // STRUCTURE_COLUMN is assumed when the attribute is absent and the model is relational.
        if (!getBusModel().getStructure().isRelational()
		        || dataItemStructure != StructureOfDataItem.STRUCTURE_COLUMN)
		{
			IQModelImplUtilities.setEnumAttr(thisElement, "structure",
			        dataItemStructure);
		}
		if (!IQModelImplUtilities.same(resultSetID, getIntraModelID()))
		{
			IQModelImplUtilities.setAttr(thisElement, "rsID", resultSetID);
		}
		// Save aggregate attribute
		if (aggregationType != null)
		{
			IQModelImplUtilities.setAttr(thisElement, "aggrFtn",
			        aggregationType.getID());
		}
		// Save disabled actions if not empty.
		writeDisabledActions(_disabledActions, thisElement);
		// Disabling any group or sort formatting action also requires version 93a. One match is
		// enough, hence the break.
		if (_disabledActions != null)
		{
			for (DataItemActionType dataItemActionType : _disabledActions)
			{
				DataItemActionType action = dataItemActionType;
				if (DataItemActionType.ALL_GROUP_FORMATTING_ACTIONS.contains(action)
						|| DataItemActionType.ALL_SORT_FORMATTING_ACTIONS.contains(action))
				{
					writingContext.adjustModelVersion(ModelVersion.VERSION_93a);
					break;
				}
			}
		}
		// Save disabled aggregates if not empty
		writeDisabledAggregateFunctions(_disabledAggregationTypes, thisElement);

		// Save the lookupValues attribute.
		writeLookup(lookupType, thisElement, writingContext);

		// Save related objects...
		writeRelatedObject(expression, thisElement, writingContext, "Expr");
		writeRelatedObjects(steps, thisElement, writingContext, "Steps");
		writeRelatedObject(sortCriteria, thisElement, writingContext, "SortCriteria");
		IQModelImplUtilities.setCommaSeparatedStringAttr(thisElement, "memberProperties", memberProperties);
		writeRelatedObject(startingLevel, thisElement, writingContext, "StartingLevel");
		IQModelImplUtilities.setAttr(thisElement, "startingLevelName", 
				labelStartingLevel);
	}	

	
	// special disabled actions persistence code
	//

	static void writeDisabledActions(List actions, Element element) throws MetadataException 
	{
		// Save disabled actions if not empty.
		if (actions != null &&
		    actions.size() > 0)
		{
			IQModelImplUtilities.setEnumListAttr(element, "disabledActions", actions);
		}
	}
	
	// special lookup persistence code
	//

	static void writeLookup(Lookup lookup,
			Element thisElement, WritingContext writingContext)
	throws MetadataException
	{
		// A null lookup or LookupNotAllowed writes nothing, and consumeLookupAttrs reads that back
		// as LookupNotAllowed. A static list writes its marker and the list itself. A query lookup
		// cannot be saved and throws.
		if (lookup != null &&
				!(lookup instanceof LookupNotAllowed))
		{
			// Save the type of lookup used if it is created by dataItem or
			// defined with a list
			if (lookup instanceof LookupByDataItem)
			{
				IQModelImplUtilities.setAttr(thisElement, "lookupValues",
						LOOKUP_BY_THIS_DATAITEM);
			}
			else if (lookup instanceof LookupList)
			{
				IQModelImplUtilities.setAttr(thisElement, "lookupValues",
						LOOKUP_BY_STATIC_LIST);
				writeRelatedObject(lookup, thisElement, writingContext, "Lookup");
			}
			else if (lookup instanceof LookupByQuery)
			{
				throw new MetadataException(
						IQMetadataResourceBundle
								.getMessageFormatter("LookupByQueryPersistenceNotSupported.txt"));
			}
		}
	}

	static Lookup consumeLookupAttrs(AttributesProvider attrsProvider)
	{
		// A missing or unknown lookupValues reads back as LookupNotAllowed. A static list starts
		// out empty and is replaced if a Lookup related object is read.
		Lookup out = LookupNotAllowed.VALUE;		
		String attrValue = attrsProvider.consumeAttr("lookupValues");
		if (attrValue != null)
		{
			if (attrValue.equals(DataItemImpl.LOOKUP_BY_THIS_DATAITEM))
			{
				out = LookupByDataItem.VALUE;
			}
			else if (attrValue.equals(DataItemImpl.LOOKUP_BY_STATIC_LIST))
			{
				out = new LookupList();
			}
		}
		return out;
	}
	
	static List<DataItemActionType> consumeDisabledActions(AttributesProvider attrsProvider)
	{
		// Read in disabled actions if they are present.
		List<DataItemActionType> out = 
			AbstractEnumerationObject.consumeCommaList(attrsProvider, "disabledActions", DataItemActionType.class);
		// A missing attribute yields a new empty list, never null, because later code calls
		// contains on it.
		if (out == null)
		{
			out = new ArrayList<DataItemActionType>(0);
		}
		return out;
	}

	// methods to support aggregate attribute

	/**
	 * Convert a list of Function objects to a comma separated
	 * list of aggregate ids. Add the string list to the passed in Element
	 * as an attribute named "disabledAggrFtns".
	 * Special details: 
	 * 1) list is sorted alphabetically by label before converting to an attribute string.
	 * 2) if aggrFunctions is an empty list, no attribute list is added to the element
	 * @param aggrFunctions a list of Function objects to be written as an attribute list
	 * @param element the element to add the attribute to. 
	 */
	static void writeDisabledAggregateFunctions(List aggrFunctions, Element element)
	        throws MetadataException
	{
		//
		// output disabled aggregations (if any)
		//

		if (aggrFunctions != null)
		{
			int disabledFtnsCount = aggrFunctions.size();
			if (disabledFtnsCount > 0)
			{
				// build a comma separated list of disabled aggr functions...
				StringBuffer buf = new StringBuffer(disabledFtnsCount * 20);
				// first, sort the incoming list of functions by label
				List disabledFtns = new ArrayList(Arrays.asList(ServerProperties.sortFunctionsListByLabel(aggrFunctions)));

				//
				// now, exploit the fact that they are sorted by label
				// and add them to the buffer in that order for readability
				// add a comma between each entry, not after the last entry
				//
				for (int i = 0; i < disabledFtnsCount; i++)
				{
					// For example, three disabled functions are written as their IDs in label
					// order, joined by commas with none after the last. Twenty characters per
					// entry is only the initial buffer size.
					Function aggrFtn = (Function) disabledFtns.get(i);
					buf.append(aggrFtn.getID());
					if (i != (disabledFtnsCount-1))
					{
						buf.append(',');
					}
				}

				//
				// add buffer to passed in element with a fixed attribute name of 
				// "disabledAggrFtns".
				//
				IQModelImplUtilities.setAttr(element,
				  "disabledAggrFtns", buf.toString());
			}
		}
	}
		
	// routine for reading back in the data. The input argument is an AttributesProvider *not*
	// an Element since the consumption of attributes should be *separate* from DOM-specific
	// considerations such as iterating through the DataItem nodes.

	static ArrayList consumeDisabledAggregateFunctions(AttributesProvider attrsProvider)
	throws SAXException
	{	
		return (attrsProvider.consumeListOfCommaSeparatedFunctions("disabledAggrFtns")); 
	}
	

	@Override
	public void consumeAttributes(AttributesProvider attrsProvider)
	        throws SAXException
	{
		super.consumeAttributes(attrsProvider);

		format = attrsProvider.consumeAttr("fmt");

		// get the sortDirection if available
		sortDirection = DataItemActionType.consumeValue(attrsProvider,
		        "sortDirection", DataItemActionType.SORT_NONE);

		// get the groupFormatting if available
		groupFormatting = DataItemActionType.consumeValue(attrsProvider,
		        "groupFormatting", DataItemActionType.GROUP_FORMATTING_BY_DEFAULT_BEHAVIOR);

		// get the sortFormatting if available
		sortFormatting = DataItemActionType.consumeValue(attrsProvider,
		        "sortFormatting", DataItemActionType.SORT_FORMATTING_BY_DEFAULT_BEHAVIOR);

		// A missing usage is filled from the provider's value for a missing usage. This matches
		// writeDefinition, which omits a usage equal to that value.
		usage = DataItemActionType.consumeValue(attrsProvider, "usage", null);
		if (usage == null)
		{
			usage = attrsProvider.getDataItemUsageWhenMissing();
		}

		formattingForced = attrsProvider.consumeBooleanAttr(
		        "formattingForced", false);

		extendedType = DataItemExtendedType.consumeValue(
		        attrsProvider, "extendedType", DataItemExtendedType.NONE);

		// consume data item structure (if present)
		dataItemStructure = StructureOfDataItem.consumeValue(attrsProvider,
		        "structure", null);

		// if structure not provided, assume Column if the structure of the
		// model is relational
		if (dataItemStructure == null)
		{
						
			// The structure falls back to column only in a relational model; in any other model it
			// stays null.
			StructureOfData struct = 
				getBusModel().trustedGetStructureDuringRead();
			if (struct != null && struct.isRelational())
			{
				dataItemStructure = StructureOfDataItem.STRUCTURE_COLUMN;
			}
		}
		// get the result-set-id
		resultSetID = attrsProvider.consumeAttr("rsID");
		if (resultSetID == null)
		{
			// whenever the attribute is missing, intra model ID is
			// assumed to map to the query item name in the result-set.
			resultSetID = getIntraModelID();
		}

		// Consume aggregate attribute (if it exists).
		// If no attribute exists the value returned is null.
		aggregationType = attrsProvider.consumeFunction("aggrFtn");

		// consume disabled actions list (if present)
		_disabledActions = consumeDisabledActions(attrsProvider);

		// consume disabled aggregates list (if present).
		_disabledAggregationTypes = consumeDisabledAggregateFunctions(attrsProvider);

		// consume lookup values attribute (if present)
		lookupType = consumeLookupAttrs(attrsProvider);
		memberProperties = attrsProvider
		.consumeCommaSeparatedStringAsList("memberProperties");
		labelStartingLevel = attrsProvider
		.consumeAttr("startingLevelName");
	}

	@Override
	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder)
	        throws SAXException {
		super.consumeRelatedObjects(riHolder);
		expression = (ExpressionInterface) riHolder.consumeObject("Expr");

		// consume the lookup type object. empty lookupType is possible and is
		// interpreted as valid
		Lookup elementLookupInfo = (Lookup) riHolder.consumeObject("Lookup");
		// A missing Lookup object keeps whatever lookupType already holds, such as the value
		// derived from the lookupValues attribute.
		if (elementLookupInfo != null)
		{
			lookupType = elementLookupInfo;
		}

		// consume related objects for steps
		steps = riHolder.consumeObjects("Steps", StepInterface.class);

		//consume OlapSort criteria
		sortCriteria = (OlapDataItemSortCriteria) riHolder.consumeObject("SortCriteria");
		startingLevel = (com.ralnoro.iquery.metadata.physical.Level) riHolder.consumeObject("StartingLevel");
	}
	
	/**
	 * Initializes valid actions and aggregations.
	 * @throws MetadataException   
	 */
	void initializeValidActionsAndAggregations() throws MetadataException
	{
		boolean expressionContainsAggregation = expressionContainsAggregation();
		initializeValidActions(expressionContainsAggregation);
		initializeValidAggregationTypes(expressionContainsAggregation);
	}

	@Override
	protected void readDefinitionV1(Element thisElement,
	        ReadingContext readingContext) throws MetadataException
	{
		super.readDefinitionV1(thisElement, readingContext);

		expression = (ExpressionInterface) v1_readItemUnderSubelement(
		        thisElement, readingContext, "Expr",
		        new Class[] { ExpressionInterface.class });

		{
			String structure = IQModelImplUtilities.getAttr(thisElement,
			        "dataItemStruct");
			if (structure != null)
			{
				dataItemStructure = StructureOfDataItem
				        .fromPersistentForm(structure);
			}
			else
			{
				// Without a stored structure, the structure is derived from the expression, so the
				// expression has to be read first.
				dataItemStructure = getStructure(expression);
			}
		}

		// Valid actions and aggregations are computed before usage, sort and aggregation are read.
		// The read values are stored as they are and are reported later through
		// accumulateReasonsItemItselfIsUnusable.
		initializeValidActionsAndAggregations();
		
		format = IQModelImplUtilities.getAttr(thisElement, "format");
		labelStartingLevel = IQModelImplUtilities.getAttr(thisElement, "startingLevelName");
		sortDirection = DataItemActionType
		        .fromPersistentForm(IQModelImplUtilities.getAttr(thisElement,
		                "sortType"));
		usage = DataItemActionType.fromPersistentForm(IQModelImplUtilities
		        .getAttr(thisElement, "usageType"));
		formattingForced = IQModelImplUtilities.getBooleanAttr(thisElement,
		        "formattingForced", false);

		// determine aggregation function
		String aggFunctionID = IQModelImplUtilities.getAttr(thisElement,
		        "aggregateFunction");

		if (aggFunctionID != null)
		{
			aggregationType = ServerProperties
			        .getFunctionByFullID(aggFunctionID);
		}
		else
		{
			aggregationType = null;
		}

		// The old model does not have resultSetID.
		// Assign it the intra model ID and
		// the user will get a duplicate resultset id
		// validation error during validation if there
		// are any dupes.
		resultSetID = IQModelImplUtilities.getAttr(thisElement,
		        "resultSetID");
		if (resultSetID == null)
		{
			resultSetID = getIntraModelID();
		}
		Element actionElement = IQModelImplUtilities.getFirstSubelementNamed(
		        thisElement, "SupportedActions");
		// Each attribute of SupportedActions names an action. Those set to false are added to the
		// disabled list, and unknown names are ignored.
		if (actionElement != null && actionElement.hasAttributes())
		{
			NamedNodeMap map = actionElement.getAttributes();
			int mapCount = map.getLength();
			for (int index = 0; index < mapCount; index++)
			{
				Node attrNode = map.item(index);
				if (attrNode.getNodeType() == Node.ATTRIBUTE_NODE)
				{
					String nodeName = attrNode.getNodeName();
					DataItemActionType action = DataItemActionType
					        .fromPersistentForm(nodeName);
					if (action != null)
					{
						Boolean value = IQModelImplUtilities.getBooleanAttr(
						        actionElement, nodeName);
						if (value.booleanValue() == false)
						{
							_disabledActions.add(action);
						}
					}
				}
			}
		}

		Element supportedAggregationTypesElement = IQModelImplUtilities
		        .getFirstSubelementNamed(thisElement,
		                "SupportedAggregateFunctions");

		// Same scheme as the actions above, keyed by the full function ID. Unknown IDs are
		// ignored.
		if (supportedAggregationTypesElement != null
		        && supportedAggregationTypesElement.hasAttributes())
		{
			NamedNodeMap map = supportedAggregationTypesElement.getAttributes();
			int mapCount = map.getLength();
			for (int index = 0; index < mapCount; index++)
			{
				Node attrNode = map.item(index);
				if (attrNode.getNodeType() == Node.ATTRIBUTE_NODE)
				{
					String nodeName = attrNode.getNodeName();
					Function ftn = ServerProperties
					        .getFunctionByFullID(nodeName);
					if (ftn != null)
					{
						Boolean value = IQModelImplUtilities.getBooleanAttr(
						        supportedAggregationTypesElement, nodeName);
						if (value.booleanValue() == false)
						{
							_disabledAggregationTypes.add(ftn);
						}
					}
				}
			}
		}
		
		Element sortCriteriaListElement = IQModelImplUtilities.getFirstSubelementNamed(
		        thisElement, "SortCriteriaList");
		if (sortCriteriaListElement != null)
		{
			ArrayList<String[]> readSortCriteria = new ArrayList<String[]>();
			List<Element> criteriaElements = 
				IQModelImplUtilities.getSubelements(sortCriteriaListElement);
			for (Element oneCriteriaElement : criteriaElements)
			{
				ArrayList<String> oneCriteria = new ArrayList<String>();				
				// Attributes are read as crit0, crit1 and so on until the first missing index, so
				// crit0, crit1 and crit3 yield two values. Sort criteria are created only if at
				// least one criteria element exists.
				int index = 0;
				while (index != -1){
				String attrValue = IQModelImplUtilities.getAttr(oneCriteriaElement, "crit"+index);
				if(attrValue == null)
				{
					index = -1;
				}
				else
				{
					oneCriteria.add(attrValue);
					index++;
				}
				}
				String[] array = new String[oneCriteria.size()];
				for(int i=0;i<oneCriteria.size();i++){
					array[i]=oneCriteria.get(i);
				}
				readSortCriteria.add( array);
			}
			if(readSortCriteria.size() > 0){
				sortCriteria = new OlapDataItemSortCriteria(readSortCriteria);
			}
		}
		

		steps = v1_readItemListUnderSubelement(thisElement, readingContext,
		        "Steps", new Class[] { StepInterface.class });

		// read lookup type
		lookupType = (Lookup) v1_readItemUnderSubelement(thisElement,
		        readingContext, "Lookup", new Class[] { Lookup.class });
		// An old definition with no lookup defaults to LookupByDataItem. In the newer format, a
		// missing lookup reads as LookupNotAllowed instead.
		if (lookupType == null)
		{
			lookupType = LookupByDataItem.VALUE;
		}
		
		String extendedTypePersistentForm = 
			IQModelImplUtilities.getAttr(thisElement, "extendedType");
		if (extendedTypePersistentForm != null)
		{
			extendedType = 
				DataItemExtendedType.fromPersistentForm(extendedTypePersistentForm);
		}
		else
		{
			extendedType = DataItemExtendedType.NONE;
		}
		Element memberPropsElement = IQModelImplUtilities.getFirstSubelementNamed(
		        thisElement, "MemberProperties");
		if (memberPropsElement != null)
		{
			memberProperties = IQModelImplUtilities.getMultiValueAttr(
			        memberPropsElement, "memberProps");
		}
		{
			startingLevel = (com.ralnoro.iquery.metadata.physical.Level)v1_readItemUnderSubelement(thisElement, 
					readingContext, "StartingLevel", new Class[] { com.ralnoro.iquery.metadata.physical.Level.class });
		}
	}

	/**
	 * Indicates whether this is a calculated item.
	 * @return                          true if this is a DataItem backed by a
	 *         calculated item Entity, otherwise false.
	 */
	@Override
	public boolean isCalculatedItem()
	{
		unresolvedCheck();
		return (((expression instanceof StringExpression) && ((StringExpression) expression)
		        .isCalculatedItem())
		        || (expression instanceof TimeExpressionMeasure)
		        || (expression instanceof FunctionCall)
		// a data item based on another data item is a calculated item
		        || (expression instanceof DataItem));
	}

	@Override
	public @Nonnull List<DataItemActionType> getSupportedActionsList()
	{
		unresolvedCheck();
		List<DataItemActionType> outList;
		// The result is always a new list in validActions order with the disabled actions removed,
		// so callers may modify it.
		if (_disabledActions.size() == 0)
		{
			outList = new ArrayList<DataItemActionType>(validActions);
		}
		else
		{
			outList = new ArrayList<DataItemActionType>();
			int size = validActions.size();

			for (int i = 0; i < size; i++)
			{
				DataItemActionType action = validActions
				        .get(i);
				if (!_disabledActions.contains(action))
				{
					outList.add(action);
				}
			}
		}
		return outList;
	}

	/**
	 * @return a defensive copy of validActions
	 */
	@Override
	public List<DataItemActionType> getValidActions()
	{
		unresolvedCheck();
		return ListUtils.newList(validActions);
	}

	/**
	 * Returns true if the action is supported.
	 */
	@Override
	public boolean isActionSupported(DataItemActionType actionType)
	{
		unresolvedCheck();
		Preconditions.ensureNonNull(actionType, "actionType");
		// An action counts only if it is valid for the current expression and has not been
		// disabled.
		return validActions.contains(actionType)
		        && !_disabledActions.contains(actionType);
	}

	/**
	 * Sets accepted behavior for data item. Enabling an action that is not
	 * valid for this item throws; disabling it has no effect.
	 */
	@Override
	public void setActionSupported(DataItemActionType actionType,
	        boolean actionSupported) throws MetadataException
	{
		changeableCheck();
		Preconditions.ensureNonNull(expression, "expression");
		if (expression == null)
		{
			throw new IQueryServicesIllegalStateException(
			        IQMetadataResourceBundle.getMessageFormatter(
			                "DataItemExpressionNull.fmt.txt", this));
		}
		Preconditions.ensureNonNull(actionType, "actionType");
		// Enabling an action that is not valid for the expression throws, while disabling one does
		// nothing. A change event fires even when nothing changed.
		if (actionSupported)
		{
			if (!validActions.contains(actionType))
			{
				throw new MetadataException(
				        IQMetadataResourceBundle.getMessageFormatter(
				                "DataItemActionTypeInvalid.fmt.txt",
				                actionType));
			}
			_disabledActions.remove(actionType);
		}
		else
		{
			if (validActions.contains(actionType)
			        && !_disabledActions.contains(actionType))
			{
				_disabledActions.add(actionType);
			}
		}
		fireChangeEvent("The data item's supported actions changed.");
	}

	@Override
	public void setSortCriteria(List<String[]> criteria)
	        throws MetadataException {
		changeableCheck();
		if (!isActionSupported(DataItemActionType.SORT_CRITERIA))
		{
			throw new MetadataException(IQMetadataResourceBundle
			        .getMessageFormatter("DataItemSortCriteriaNotEnabled.txt"));
		}
		sortCriteria = new OlapDataItemSortCriteria(criteria);

		fireChangeEvent("The data item's sort criteria changed.");
	}

	@Override
	public List<String[]> getSortCriteria() {
		unresolvedCheck();
		List<String[]> out;
		if(sortCriteria != null)
		{
			out = sortCriteria.get();
		}
		else
		{
			out = new ArrayList<String[]>(0);
		}
		return out;
	}

	/**
	 * Returns sort direction selected for data item.
	 */
	@Override
	public DataItemActionType getSortDirection()
	{
		unresolvedCheck();
		return sortDirection;
	}

	/**
	 * Sets label for the object after validating it.
	 */
	@Override
	public void setLabel(String label) throws MetadataException
	{
		changeableCheck();

		List<Reason> reasons = getReasonsLabelNotValid(this, label);
		if (reasons.isEmpty())
		{
			super.setLabel(label);
			return;
		}
		else
		{
			// Only the first reason is inspected. Sub-reason 251 throws the invalid-characters
			// message alone; otherwise all reasons go into the exception.
			Reason reason = reasons.get(0);
			if (reason.getSubReason() == 251)
			{
				MetadataException exception = new MetadataException(
				        IQMetadataResourceBundle.getMessageFormatter(
				                "AbstractBusinessModel.InvalidLabelChars.txt"));
				throw exception;
			}
			else
			{
				MetadataException exception = new MetadataException(null,
				        reasons);
				throw exception;
			}
		}
	}

	/**
	 * Returns the reasons why the label can not be used for this item.
	 * @param label
	 *            the new label to be used
	 * @return the reasons the label is not valid; empty if it is valid
	 * @exception MetadataException
	 */
	@Override
	public List<Reason> getReasonsLabelNotValid(final String label)
	        throws MetadataException
	{
		return getReasonsLabelNotValid(this, label);
	}

	/**
	 * Returns the reasons why the label can not be used for the item.
	 * @param item
	 *            the data item to be renamed
	 * @param label
	 *            the new label to be used
	 * @return the reasons the label is not valid; empty if it is valid
	 * @exception MetadataException
	 */
	public static List<Reason> getReasonsLabelNotValid(final DataItem item,
	        final String label) throws MetadataException
	{
		List<Reason> reasons = new ArrayList<Reason>();
		// Read-only is checked before unresolved, and either one ends the check, so at most one of
		// those reasons is returned.
		if (item.isReadOnly())
		{
			Reason reason = new Reason(item, Reason.REASON_VALIDATE_RULE_FAILED,
			        109,
			        "BusinessModelImplReadOnlyErrror.txt");
			reasons.add(reason);
		}
		else if (item.isUnresolved())
		{
			Reason reason = new Reason(item, Reason.REASON_VALIDATE_RULE_FAILED,
			        Reason.SUBREASON_OBJECT_IS_UNRESOLVED,
			        "BusinessModelUnresolvedCheck.txt");
			reasons.add(reason);
		}
		else
		{
			BusinessModel model = item.getBusinessModel();
			ServerProperties sp = model.getServerProperties();
			if (sp == null)
			{
				throw new MetadataException(IQMetadataResourceBundle
				        .getMessageFormatter(
				                "AbstractBusinessModel.ServerPropertiesNotFound.txt"));
			}

			ServerAttribute captionMaxLengthAttr = ServerAttribute.CAPTION_LABEL_MAX_LENGTH;
			String m = sp.getServerAttributeValue(captionMaxLengthAttr);
			if (m != null)
			{
				// The limit is parsed as base 10, and a non-numeric value throws
				// NumberFormatException. For example, a limit of "10" and an 11-character label
				// add a too-long reason; a null label passes this check.
				int maxLength = Integer.parseInt(m, 10);
				if (label != null && label.length() > maxLength)
				{
					Reason reason = new Reason(item, Reason.REASON_VALIDATE_RULE_FAILED,
					        110,
					        "DataItem.TooLongLabel.fmt.txt", Integer
					                .toString(maxLength));
					reasons.add(reason);
				}
			}

			ServerAttribute captionLabelValidCharsRuleAttr = ServerAttribute.CAPTION_LABEL_VALID_CHARS_RULE_ATTR;
			String rules = sp.getServerAttributeValue(captionLabelValidCharsRuleAttr);
			if (rules != null)
			{
				// The server's character rules are applied only when it defines them. A null
				// reason means the label passed.
				Reason reason = sp.validateByRules(label, rules);
				if (reason != null)
				{
					reasons.add(reason);
				}
			}
		}
		return reasons;
	}

	/**
	 * Sets sort direction for data item.
	 */
	@Override
	public void setSortDirection(DataItemActionType inputSortDirection)
	        throws MetadataException
	{
		changeableCheck();
		if (expression == null)
		{
			throw new IQueryServicesIllegalStateException(
			        IQMetadataResourceBundle.getMessageFormatter(
			                "DataItemExpressionNullForSortDirection.fmt.txt",
			                this));
		}
		Preconditions.ensureNonNullWithMessage(inputSortDirection,
		        "DataItemNullSortDirection.txt", "inputSortDirection");
		// The value is checked for being a sort action before it is checked for support. A
		// non-sort action is an illegal argument, while a sort action not supported here is a
		// MetadataException.
		if (!DataItemActionType.ALL_SORT_TYPE_ACTIONS
		        .contains(inputSortDirection))
		{
			throw new IQueryServicesIllegalArgumentException(
			        IQMetadataResourceBundle
			                .getMessageFormatter("DataItem.InvalidDataItemActionType.txt"));
		}

		if (!isActionSupported(inputSortDirection))
		{
			throw new MetadataException(
			        IQMetadataResourceBundle.getMessageFormatter(
			                "DataItemSortDirectionNotEnabled.txt"));
		}

		sortDirection = inputSortDirection;
		fireChangeEvent("The data item's sort direction changed.");
	}

	/**
	 * Returns the usage of data item.
	 */
	@Override
	public DataItemActionType getUsage()
	{
		unresolvedCheck();
		return usage;
	}

	/**
	 * Sets usage for data item.
	 */
	@Override
	public void setUsage(DataItemActionType inputUsage) throws MetadataException
	{
		changeableCheck();
		if (_logger.isDebugEnabled())
		{
			_logger.debug("DataItemImpl.setUsage(" + inputUsage + ")");
		}
		// A null usage skips every check, including the expression check, and is stored.
		// isValidUsage later reports it as an unusable reason.
		if (inputUsage == null)
		{

			// If the usage is null allow it to be set without raising an error.
		}

		else
		{
			if (expression == null)
			{
				throw new IQueryServicesIllegalStateException(
				        IQMetadataResourceBundle.getMessageFormatter(
				                "DataItemExpressionNullForUsage.fmt.txt",
				                this));
			}
			if (!DataItemActionType.ALL_USAGE_ACTIONS.contains(inputUsage))
			{
				throw new IQueryServicesIllegalArgumentException(
				        IQMetadataResourceBundle
				                .getMessageFormatter("DataItem.InvalidDataItemActionType.txt"));
			}
			if (!isActionSupported(inputUsage))
			{
				MessageFormatter messageFormatter = IQMetadataResourceBundle
				        .getMessageFormatter(
				                "DataItemUsageNotEnabled.fmt.txt",
				                inputUsage, getIdentityString());
				throw new MetadataException(messageFormatter);
			}
		}

		usage = inputUsage;
		fireChangeEvent("The data item's usage changed.");
	}

	/**
	 * indicates whether formatting is forced or not.
	 * @return               <code>true</code> when formatting is forced.
	 */
	@Override
	public boolean isFormattingForced()
	{
		return formattingForced;
	}

	/**
	 * Sets whether formatting is forced or not.
	 * @param value
	 *            indicates whether formatting should be forced
	 * @throws MetadataException
	 */
	@Override
	public void setFormattingForced(boolean value) throws MetadataException
	{
		changeableCheck();
		if (getStructure() != StructureOfDataItem.STRUCTURE_COLUMN)
		{
			StructureOfDataItem structure = getStructure();
			// Only column items may force formatting. The message variant follows the structure: 2
			// hierarchy, 3 level, 4 measure, 5 named set, 6 calculated member, and 1 for anything
			// else, such as a dimension.
			int choiceIndex = 1;
			if (structure == StructureOfDataItem.STRUCTURE_HIERARCHY)
			{
				choiceIndex = 2;
			}
			else if (structure == StructureOfDataItem.STRUCTURE_LEVEL)
			{
				choiceIndex = 3;
			}
			else if (structure == StructureOfDataItem.STRUCTURE_MEASURE)
			{
				choiceIndex = 4;
			}
			else if (structure == StructureOfDataItem.STRUCTURE_NAMED_SET)
			{
				choiceIndex = 5;
			}
			else if (structure == StructureOfDataItem.STRUCTURE_CALCULATED_MEMBER)
			{
				choiceIndex = 6;
			}
			MessageFormatter messageFormatter = IQMetadataResourceBundle
			        .getMessageFormatter(
			                "DataItem.FormattingForcedNotAllowed.fmt.txt",
			                getLabel(), Integer.valueOf(choiceIndex));
			throw new MetadataException(messageFormatter);
		}

		formattingForced = value;
		fireChangeEvent("This data item's attribute \"formatting forced\" has changed.");
	}

	/**
	 * Returns the aggregation type for aggregate data item.
	 */
	@Override
	public Function getAggregationType()
	{
		unresolvedCheck();
		return aggregationType;
	}

	/**
	 * Set the aggregation type for the aggregate data item.
	 */
	@Override
	public void setAggregationType(Function inputAggregationType)
	        throws MetadataException
	{
		changeableCheck();
		if (expression == null)
		{
			throw new IQueryServicesIllegalStateException(
			        IQMetadataResourceBundle.getMessageFormatter(
			                "DataItemExpressionNullAggregation.fmt.txt", this));
		}

		// check for valid aggregate type. Note that we allow a null
		// aggregation function to be set.
		if ((inputAggregationType != null)
				&& (!isAggregationTypeSupported(inputAggregationType)))
		{
			throw new MetadataException(IQMetadataResourceBundle
			        .getMessageFormatter(
			                "DataItemAggregationNotEnabled.fmt.txt",
			                inputAggregationType, getIdentityString()));
		}

		// Null clears the aggregation without any support check. Any other value must be valid and
		// not disabled.
		aggregationType = inputAggregationType;
		fireChangeEvent("The data item's aggregation type changed.");
	}

	/**
	 * Returns the powerset of aggregation types allowed for this data item.
	 * @return               a list of aggregation types
	 */
	@Override
	public @Nonnull List<Function> getValidAggregationTypes()
	{
		unresolvedCheck();
		return ListUtils.newList(validAggregationTypes);
	}

	/**
	 * Returns the set of enabled aggregation types for this dataitem.
	 */
	@Override
	public @Nonnull List<Function> getSupportedAggregationTypesList()
	{
		unresolvedCheck();
		List<Function> outList;
		if (_disabledAggregationTypes.size() == 0)
		{
			outList = ListUtils.newList(validAggregationTypes);
		}
		else
		{
			int size = validAggregationTypes.size();
			outList = ListUtils.newList(size);

			for (int i = 0; i < size; i++)
			{

				Function aggrFtn = validAggregationTypes.get(i);
				if (!_disabledAggregationTypes.contains(aggrFtn))
				{
					outList.add(aggrFtn);
				}
			}
		}
		return outList;
	}

	// Set whether a specified aggregate type for this data item is supported or not.
	// If aggregationType is not allowed, do the proper error handling.
	@Override
	public void setAggregationTypeSupported(Function aggregationType,
	        boolean aggregationTypeSupported) throws MetadataException
	{
		changeableCheck();
		if (_logger.isDebugEnabled())
		{
			String msg = "DataItem.setAggregtaionTypeSupported("
			        + aggregationType + ", "
			        + String.valueOf(aggregationTypeSupported);
			_logger.debug(msg);
		}
		if (aggregationTypeSupported)
		{
			if (!validAggregationTypes.contains(aggregationType))
			{
				throw new MetadataException(
				        IQMetadataResourceBundle.getMessageFormatter(
				                "DataItemAggregationNotValidOrSupport.fmt.txt",
				                aggregationType));
			}
			_disabledAggregationTypes.remove(aggregationType);
		}
		else
		{ // make disabled
			if (validAggregationTypes.contains(aggregationType)
			        && !_disabledAggregationTypes.contains(aggregationType))
			{

				// The aggregation currently in use cannot be disabled; the comparison is by
				// identity. Enabling an invalid aggregation throws, and an event fires even when
				// nothing changed.
				if (aggregationType == this.aggregationType)
				{
					throw new MetadataException(IQMetadataResourceBundle
					        .getMessageFormatter(
					                "DataItem.CannotDisableUsedAggregateFunction.fmt.txt",
					                aggregationType, getIdentityString()));
				}
				else
				{ // all clear, add to disabled aggregation list
					_disabledAggregationTypes.add(aggregationType);
				}
			}
		}
		fireChangeEvent("The data item's list of supported/enabled aggregation types changed.");
	}

	/*
	 * Returns true if the aggregationType is acceptable for this data item . If
	 * the aggregationType is null or not accepted, return false.
	 */
	@Override
	public boolean isAggregationTypeSupported(Function aggregationType)
	{
		unresolvedCheck();
		return (validAggregationTypes.contains(aggregationType) && !_disabledAggregationTypes
		        .contains(aggregationType));
	}

	@Override
	public List<String> getMemberProperties() throws MetadataException
	{
		return ListUtils.newList(memberProperties);
	}
	
	@Override
	public com.ralnoro.iquery.metadata.physical.Level getStartingLevel() throws MetadataException
	{
		return startingLevel;
	}
	
	@Override
	public String getStartingLevelName() throws MetadataException
	{
		return labelStartingLevel;
	}
	
	@Override
	public void setMemberProperties(List<String> properties)
	        throws MetadataException
	{
		List<String> newProperties = ListUtils.newList(properties);
		Preconditions.ensureNonNullTypedElements(newProperties,
		        String.class);
		// Member properties are accepted only for hierarchy expressions and OLAP resource-aware
		// string expressions.
		if (!((expression instanceof Hierarchy) || (expression instanceof OLAPResourceAwareStringExpression)))
		{
			throw new MetadataException(
			        IQMetadataResourceBundle
			                .getMessageFormatter("DataItemExpressionInvalidForMemberProps.txt"));
		}
		memberProperties = newProperties;
		fireChangeEvent("The data item's list of member properties has changed.");
	}
	
	@Override
	public void setStartingLevel(com.ralnoro.iquery.metadata.physical.Level level) throws MetadataException 
	{
		if (!(expression instanceof Hierarchy) )
		{
			throw new MetadataException(
			        IQMetadataResourceBundle
		              .getMessageFormatter("DataItemExpressionInvalidForStartingLevel.txt"));
		}
		// The level object and the level name are exclusive, so setting one clears the other. Both
		// setters are allowed only for hierarchy expressions.
		startingLevel = level;
		labelStartingLevel = null;
		fireChangeEvent("The data item's list of member properties has changed.");
	}
	
	@Override
	public void setStartingLevelName(String levelName) throws MetadataException 
	{
		if (!(expression instanceof Hierarchy))
		{
			throw new MetadataException(
			        IQMetadataResourceBundle
		              .getMessageFormatter("DataItemExpressionInvalidForStartingLevel.txt"));
		}
		labelStartingLevel = levelName;
		startingLevel = null;
		fireChangeEvent("The data item's starting level name has changed.");
	}
	
	/**
	 * Returns the default initial aggregation for the data item. The default
	 * aggregation is used if it is contained in the list.
	 * Otherwise, the first aggregation specified in the list is returned.
	 * A <code>null</code> value or an <code>empty</code> list returns the
	 * default aggregation.
	 * 
	 * @param supportedAggs
	 * @return the aggregation to use
	 */
	private Function getDefaultInitialAggregation(List<Function> supportedAggs)
	{
		// For example, with default D, the list [A, D] returns D and the list [A, B] returns A. A
		// null or empty list returns D, even when D is null.
		Function ret = defaultInitialAggregation;

        if(supportedAggs != null && supportedAggs.size()>0)
		{
			// the list contained it is the best candiate
			// if not
			if(defaultInitialAggregation == null || !supportedAggs.contains(defaultInitialAggregation))
			{
				// pick the first one specified
				ret = supportedAggs.get(0);
			}
		}

		return ret;
	}

	/**
	 * Initializes validAggregationTypes based on the expression Type and the
	 * list of Aggregate functions defined by the database.
	 * 
	 * @param expressionContainsAggregation
	 */
	private void initializeValidAggregationTypes(
	        boolean expressionContainsAggregation) throws MetadataException
	{
		// The default is cleared here and set again only when an internal aggregation is added
		// below. Otherwise getDefaultInitialAggregation falls back to the first function in the
		// list.
		defaultInitialAggregation = null;
		List<Function> functions = new ArrayList<Function>();
		BusinessModel businessModel = this.getBusinessModel();
		ServerProperties serverProperties = null;
		try
		{
			// Missing server properties are swallowed. The list then stays empty, so no
			// aggregation is valid.
			serverProperties = businessModel.getServerProperties();
		}
		catch (MetadataException t)
		{
		}
		if (serverProperties != null)
		{
			// if expression contains Aggregation then non of the types are
			// valid;
			if (expressionContainsAggregation)
			{
				// An expression that already aggregates gets none of the database aggregations;
				// only the internal ones added below can apply to it.
				functions.clear();
			}
			else if (expression instanceof FunctionCall
			        && ((FunctionCall) expression).getFunctionSignature() != null
			// we need to return both numerics and characters
			// as the result of a function call can be a complex expression
			// example toString(1)+1, would return character
					&& ((FunctionCall) expression).getFunctionSignature()
					        .getReturnType() == ParameterType.PARM_ANY)
			{
				// A function that returns any type may yield numbers or characters, so both sets
				// are merged. The LinkedHashSet drops functions found in both and keeps the
				// numeric ones first.
				LinkedHashSet<Function> set = new LinkedHashSet<Function>();
				set
				        .addAll(serverProperties
				                .getAggregationFunctions(ParameterType.PARM_NUMERIC));
				set.addAll(serverProperties
				        .getAggregationFunctions(ParameterType.PARM_CHAR));
				functions = new ArrayList<Function>(set);
			}
			else
			{
				// Expression type 2 gets numeric aggregations, any other nonzero type gets
				// character aggregations, and type 0 gets none.
				int expType = getExpressionOnlyType();
				if (expType != 0)
				{
					if (expType == 2)
					{
						functions = serverProperties
						        .getAggregationFunctions(ParameterType.PARM_NUMERIC);
					}
					else
					{
						functions = serverProperties
						        .getAggregationFunctions(ParameterType.PARM_CHAR);
					}
				}
			}

			//we handle the aggregates by adding the internal aggregate at the
			// beginning
			//of the list
			if(expressionContainsAggregation
		    || isExpressionConstant()
		    || expression instanceof StringExpression)
			{
				// Internal aggregations are offered only for expressions that already aggregate,
				// are constant, or are string expressions. A fraction of total gets only the
				// non-additive one. A single-qualified-column RASE without aggregation gets
				// neither.
				boolean isFunctionListChanged = false;
				if(expression instanceof FractionOfTotalExpression)
				{
					{
						Function fotNumAgg = serverProperties.getFunctionByNameID(FunctionNameID.INTERNAL_AGGREGATION);
						if(fotNumAgg != null)
						{
							functions.add(0, fotNumAgg);
							isFunctionListChanged = true;
							defaultInitialAggregation=fotNumAgg;
						}
					}
				}
				else
				{
					boolean addInternalAggs = true;
					if(!expressionContainsAggregation && isSingleQualifiedColumnBasedRase(expression))
					{
						addInternalAggs = false;
					}
					if(addInternalAggs)
					{
						Function internalAggAdd = serverProperties.getFunctionByNameID(FunctionNameID.INTERNAL_AGGREGATION_ADDITIVE);
						if(internalAggAdd !=null)
						{
							functions.add(0, internalAggAdd);
							isFunctionListChanged = true;
							defaultInitialAggregation = internalAggAdd;
						}
						// The non-additive internal aggregation is inserted after the additive
						// one. When both exist, it is the one that becomes
						// defaultInitialAggregation.
						Function internalAggNon = serverProperties.getFunctionByNameID(FunctionNameID.INTERNAL_AGGREGATION);
						if(internalAggNon !=null)
						{
							functions.add(0, internalAggNon);
							isFunctionListChanged = true;
							defaultInitialAggregation = internalAggNon;
						}
					}
				}
				if(isFunctionListChanged)
				{
					// The list is resorted by label, so the front-insertion order is lost.
					// Arrays.asList returns a fixed-size list, which is why the copies handed out
					// by the getters are new lists.
					functions = Arrays.asList(ServerProperties.sortFunctionsListByLabel(functions));
				}
			}
		}
		validAggregationTypes = functions;
	}

	/**
	 * 
	 * @return <code>true</code> when the expression is a constant expression.
	 */
	private boolean isExpressionConstant()
	{
		// No expression counts as constant. Prompts are ignored, so an expression that uses only
		// prompts is constant. Any other resource makes it non-constant, including the expression
		// itself when it is a resource.
		boolean returnValue = true;
		if (expression != null)
		{
			List<BusinessModelResource> resources = expression.getResources(
			        BusinessModelResource.class, BusinessModel.SEARCH_THRU_ALL);
			if (expression instanceof BusinessModelResource)
			{
				resources
				        .add((BusinessModelResource) expression);
			}
			for (BusinessModelResource resource : resources)
			{
				// if there is a non-constant resource then the expression is
				// not constant
				if (resource instanceof Prompt)
				{
					continue;
				}
				returnValue = false;
				break;
			}
		}
		return returnValue;
	}

	/**
	 * Returns true if the expression contains an aggregate column
	 */
	private boolean expressionContainsAggregation() throws MetadataException
	{
		return (containsAggregation(expression));
	}

	/**
	 * Returns true if this excpression tree contains an aggregate column
	 * @param expr
	 * 
	 * @return
	 */
	private boolean containsAggregation(ExpressionInterface expr)
	        throws MetadataException
	{
		boolean returnValue = false;

		// anything other than an aggregate OLAP column does not have an
		// aggregate in it
		// Single qualified column based RASEs are treated as detail columns.
		if (expr == null || expr instanceof Column
				|| isSingleQualifiedColumnBasedRase(expr) || expr instanceof OlapItem
				|| expr instanceof AbstractTimeValueExpression
				)
		{
			return returnValue;
		}

		// we've got a data item
		if (expr instanceof DataItem)
		{

			DataItem item = (DataItem) expr;
			// an unresolved data item is considered
			// as aggregate based column
			if (item.isUnresolved())
			{
				returnValue = true;
			}
			else
			{

				try
				{
					// if the sub-dataItem is already aggregated
					// we don't support composition
					if (item.getUsage() == DataItemActionType.USAGE_AGGREGATE)
					{
						returnValue = true;
					}
					else
					{

						StructureOfDataItem itemStruct = item.getStructure();

						if (itemStruct != null && itemStruct.isOLAP())
						{
							returnValue = (itemStruct == StructureOfDataItem.STRUCTURE_MEASURE);
						}
					}
				}
				catch (MetadataUnresolvedException e)
				{
					returnValue = true;
				}
			}
			return returnValue;
		}

		// if this is a function call check ourself and all the parameters
		if (expr instanceof FunctionCall)
		{
			FunctionCall functionCall = (FunctionCall) expr;
			Function function = functionCall.getFunction();
			if (function != null)
			{
				Category category = function.getCategory();
				// A call to a function in one of the three aggregate categories counts directly.
				// Otherwise its arguments are searched, and the first aggregated argument ends the
				// search.
				returnValue = (category == Category.CAT_COUNTING_AGGREGATE
				        || category == Category.CAT_NONCOUNTING_AGGREGATE || category == Category.CAT_AGGREGATE);
			}

			if (!returnValue)
			{
				List<ExpressionInterface> args = functionCall.getArguments();
				Iterator iterator = args.iterator();
				while (iterator.hasNext())
				{
					ExpressionInterface argExpression = (ExpressionInterface) iterator
					        .next();
					returnValue = containsAggregation(argExpression);
					if (returnValue)
					{
						break;
					}
				}
			}

			return returnValue;
		}

		// FractionOfTotal and TimeExpression always returns true
		if (expr instanceof FractionOfTotalExpression)
		{
			// Fraction-of-total and time measure expressions always count as aggregated, whatever
			// they contain.
			returnValue = true;
			return returnValue;
		}
		// time expressions are considered internal aggregates.
		if (expr instanceof TimeExpressionMeasure)
		{
			returnValue = true;
			return returnValue;
		}

		{
			// get all our children that are BMR's or Expressions
			try
			{
				// Any other expression is judged by its child expressions first. Only if none of
				// them aggregates is the relational expression text scanned for aggregate function
				// names known to the server.
				List<ExpressionInterface> childExpressions = expr.getResources(
				        ExpressionInterface.class, BusinessModel.SEARCH_NONRECURSIVELY);
				Iterator<ExpressionInterface> it = childExpressions.iterator();
				// recursively check if any of our children have aggregates...
				while (it.hasNext() && !returnValue)
				{
					ExpressionInterface childExpr = it.next();
					returnValue = containsAggregation(childExpr);
				}

				// if all else is null
				if (!returnValue)
				{

					// recognize aggregate functions in the expression text
					// using the functions supported by the database
					AbstractBusinessModel abm = (AbstractBusinessModel) getModel();
					StructureOfData sod = abm.getStructure();

					if (sod.isRelational())
					{
						String text = StringExpressionUtil
						        .getInstance()
						        .getText(
						                expr,
						                ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE,
						                abm);
						if (text != null)
						{

							ServerProperties sp = abm.getServerProperties();
							// Without model server properties, those for a fixed default product
							// ID are fetched from the metadata service. If that also yields none,
							// the text scan is skipped and the result stays false.
							if (sp == null)
							{
								SessionContextInterface session = abm
								        .getSession();
								IntelligentQueryMetadataServiceInterface service = abm
								        .getMetadataService();

								final String defaultProductID = "saswks9_";
								sp = service.getPropertiesForServer(session,
								        defaultProductID);
							}
							if (sp != null)
							{
								returnValue = sp
								        .containsAggregateFunction(text);
							}
						}
					}
				}
			} catch (MetadataUnresolvedException e)
			{
			   // An unresolved resource met while walking the children counts as not aggregated.
			   // This is the opposite of an unresolved referenced data item above.
			   _logger.warn("Unresolved Resource Encountered while trying to check for embedded aggregates",e); 
			   returnValue = false;		
			}

		}

		return returnValue;
	}

	/**
	 * Checks if the expression is a RASE based on a single qualified column.
	 */
	private boolean isSingleQualifiedColumnBasedRase(
	        ExpressionInterface expr)
	{
		boolean ret = false;
		if (expr instanceof ResourceAwareStringExpression)
		{
			ResourceAwareStringExpression rase = (ResourceAwareStringExpression) expr;
			List<ExpressionIdentifier> identifiers = rase
			        .getExpressionIdentifiers();
			// Returns true only for exactly one identifier that refers to a QualifiedColumn. Such
			// an expression is treated like a plain detail column.
			if (identifiers != null && identifiers.size() == 1)
			{
				if (identifiers.get(0) instanceof ExpressionIdentifier)
				{
					ExpressionIdentifier id = identifiers
					        .get(0);
					if (id.getBusinessModelResource() instanceof QualifiedColumn)
					{
						ret = true;
					}
				}
			}
		}
		return ret;
	}

	/*
	 * Built In Valid Actions Specified in this section
	 */
	private final static DataItemActionType[]  unAggrColumnActions = {
	        // Sorting options
	        DataItemActionType.SORT_ASCENDING, DataItemActionType.SORT_DESCENDING,
	        DataItemActionType.SORT_NONE,
	        // Rank filter step
	        DataItemActionType.STEP_RANK,
	        // Usage
	        DataItemActionType.USAGE_DETAIL, DataItemActionType.USAGE_CATEGORY,
	        DataItemActionType.USAGE_AGGREGATE,
	        // Lookup type
	        DataItemActionType.OTHER_LOOKUP,
	        // Formatting
	        DataItemActionType.OTHER_FORMAT,
	        //formatting
	        DataItemActionType.SORT_FORMATTING_BY_DEFAULT_BEHAVIOR,
	        DataItemActionType.SORT_FORMATTING_BY_FORMATTED_VALUES,
	        DataItemActionType.SORT_FORMATTING_BY_UNFORMATTED_VALUES,
	        //grouping
	        DataItemActionType.GROUP_FORMATTING_BY_DEFAULT_BEHAVIOR,
	        DataItemActionType.GROUP_FORMATTING_BY_FORMATTED_VALUES,
	        DataItemActionType.GROUP_FORMATTING_BY_UNFORMATTED_VALUES};
	private static final List<DataItemActionType> VALID_ACTIONS_FOR_UNAGGREGATED_COLUMN_BASED_DATA_ITEMS = Collections
	        .unmodifiableList(Arrays.asList(unAggrColumnActions));

	/**
	 * Aggregated columns lack detail and category usage and all group formatting actions.
	 */
	private final static DataItemActionType[]  aggrColumnActions   = {
	        // Sorting options
	        DataItemActionType.SORT_ASCENDING, DataItemActionType.SORT_DESCENDING,
	        DataItemActionType.SORT_NONE,

	        // Rank filter step
	        DataItemActionType.STEP_RANK,

	        // Usage
	        DataItemActionType.USAGE_AGGREGATE,

	        // Lookup type
	        DataItemActionType.OTHER_LOOKUP,

	        // Formatting
	        DataItemActionType.OTHER_FORMAT,
	        
	        //formatting
	        DataItemActionType.SORT_FORMATTING_BY_DEFAULT_BEHAVIOR,
	        DataItemActionType.SORT_FORMATTING_BY_FORMATTED_VALUES,
	        DataItemActionType.SORT_FORMATTING_BY_UNFORMATTED_VALUES};
	private static final List<DataItemActionType> VALID_ACTIONS_FOR_AGGREGATED_COLUMN_BASED_DATA_ITEMS = Collections
	        .unmodifiableList(Arrays.asList(aggrColumnActions));

	// FractionOfTotal allows for aggregation
	private final static DataItemActionType[]  aggFotActions       = {
	        // Sorting options
	        DataItemActionType.SORT_ASCENDING, DataItemActionType.SORT_DESCENDING,
	        DataItemActionType.SORT_NONE, DataItemActionType.STEP_RANK,
	        DataItemActionType.USAGE_DETAIL, DataItemActionType.USAGE_AGGREGATE,
	        DataItemActionType.OTHER_LOOKUP, DataItemActionType.OTHER_FORMAT,
	        //formatting
	        DataItemActionType.SORT_FORMATTING_BY_DEFAULT_BEHAVIOR,
	        DataItemActionType.SORT_FORMATTING_BY_FORMATTED_VALUES,
	        DataItemActionType.SORT_FORMATTING_BY_UNFORMATTED_VALUES};
	private static final List<DataItemActionType> VALID_ACTIONS_FOR_FRACTION_OF_TOTAL_DATA_ITEMS = Collections
	        .unmodifiableList(Arrays.asList(aggFotActions));

	/**
	 * Constant columns lack OTHER_LOOKUP, so setLookupType refuses them.
	 */
	private final static DataItemActionType[]  constantColumnActions   = {
	        // Sorting options
	        DataItemActionType.SORT_ASCENDING, DataItemActionType.SORT_DESCENDING,
	        DataItemActionType.SORT_NONE, DataItemActionType.STEP_RANK,
	        DataItemActionType.USAGE_DETAIL, DataItemActionType.USAGE_CATEGORY,
	        DataItemActionType.USAGE_AGGREGATE, DataItemActionType.OTHER_FORMAT,
	        //formatting
	        DataItemActionType.SORT_FORMATTING_BY_DEFAULT_BEHAVIOR,
	        DataItemActionType.SORT_FORMATTING_BY_FORMATTED_VALUES,
	        DataItemActionType.SORT_FORMATTING_BY_UNFORMATTED_VALUES,
	        //grouping
	        DataItemActionType.GROUP_FORMATTING_BY_DEFAULT_BEHAVIOR,
	        DataItemActionType.GROUP_FORMATTING_BY_FORMATTED_VALUES,
	        DataItemActionType.GROUP_FORMATTING_BY_UNFORMATTED_VALUES};
	private static final List<DataItemActionType> VALID_ACTIONS_FOR_CONSTANT_COLUMN_BASED_DATA_ITEMS = Collections
	        .unmodifiableList(Arrays.asList(constantColumnActions));

	private final static DataItemActionType[]  dimensionActions    = {
	        // Step filters
	        DataItemActionType.STEP_MEMBER_FILTER, DataItemActionType.STEP_MEMBER_PROPERTY_FILTER,
	        DataItemActionType.STEP_DATE_FILTER, DataItemActionType.STEP_DATABASED_FILTER,
	        DataItemActionType.STEP_RANK, DataItemActionType.STEP_NAVIGATE,
	        // Sorting options
	        DataItemActionType.SORT_ASCENDING, DataItemActionType.SORT_DESCENDING,
	        DataItemActionType.SORT_HIERARCHICAL_ASCENDING, DataItemActionType.SORT_HIERARCHICAL_DESCENDING,
	        DataItemActionType.SORT_NONE, DataItemActionType.SORT_CRITERIA,
	        // Usage
	        DataItemActionType.USAGE_DETAIL, DataItemActionType.USAGE_CATEGORY,
	        DataItemActionType.USAGE_AGGREGATE,
	        // Other
	        DataItemActionType.OTHER_CALCULATED_MEMBER};
	private static final List<DataItemActionType> VALID_ACTIONS_FOR_OLAP_DIMENSION_BASED_DATA_ITEMS = Collections
	        .unmodifiableList(Arrays.asList(dimensionActions));

	private final static DataItemActionType[]  hierarchyActions    = {
	        // Step filters
	        DataItemActionType.STEP_MEMBER_FILTER, DataItemActionType.STEP_MEMBER_PROPERTY_FILTER,
	        DataItemActionType.STEP_DATE_FILTER, DataItemActionType.STEP_DATABASED_FILTER,
	        DataItemActionType.STEP_RANK, DataItemActionType.STEP_NAVIGATE,
	        // Sorting options
	        DataItemActionType.SORT_ASCENDING, DataItemActionType.SORT_DESCENDING,
	        DataItemActionType.SORT_HIERARCHICAL_ASCENDING, DataItemActionType.SORT_HIERARCHICAL_DESCENDING,
	        DataItemActionType.SORT_NONE,DataItemActionType.SORT_CRITERIA,
	        // Usage
	        DataItemActionType.USAGE_DETAIL, DataItemActionType.USAGE_CATEGORY,
	        DataItemActionType.USAGE_AGGREGATE,
	        // Other
	        DataItemActionType.OTHER_CALCULATED_MEMBER};
	private static final List<DataItemActionType> VALID_ACTIONS_FOR_OLAP_HIERARCHY_BASED_DATA_ITEMS = Collections
	        .unmodifiableList(Arrays.asList(hierarchyActions));

	private final static DataItemActionType[]  levelActions        = {
	        // Step filters
	        DataItemActionType.STEP_MEMBER_FILTER, DataItemActionType.STEP_DATABASED_FILTER,
	        DataItemActionType.STEP_RANK, DataItemActionType.STEP_MEMBER_PROPERTY_FILTER,
	        DataItemActionType.STEP_DATE_FILTER,
	        // Sorting options
	        DataItemActionType.SORT_ASCENDING, DataItemActionType.SORT_DESCENDING,
	        DataItemActionType.SORT_HIERARCHICAL_ASCENDING, DataItemActionType.SORT_HIERARCHICAL_DESCENDING,
	        DataItemActionType.SORT_NONE, DataItemActionType.SORT_CRITERIA,
	        // Usage
	        DataItemActionType.USAGE_DETAIL, DataItemActionType.USAGE_CATEGORY,
	        DataItemActionType.USAGE_AGGREGATE,
	        // Other
	        DataItemActionType.OTHER_CALCULATED_MEMBER};
	private static final List<DataItemActionType> VALID_ACTIONS_FOR_OLAP_LEVEL_BASED_DATA_ITEMS = Collections
	        .unmodifiableList(Arrays.asList(levelActions));

	/**
	 * Measures allow only aggregate or detail usage and a format, so they cannot be sorted,
	 * ranked, filtered or looked up.
	 */
	private final static DataItemActionType[]  measureActions      = {
	        // Usage
	        DataItemActionType.USAGE_AGGREGATE, DataItemActionType.USAGE_DETAIL,
	        // formatting
	        DataItemActionType.OTHER_FORMAT};
	private static final List<DataItemActionType> VALID_ACTIONS_FOR_OLAP_MEASURE_BASED_DATA_ITEMS = Collections
	        .unmodifiableList(Arrays.asList(measureActions));

	private final static DataItemActionType[]  namedSetActions     = {
	        // Step filters
	        DataItemActionType.STEP_MEMBER_FILTER, DataItemActionType.STEP_MEMBER_PROPERTY_FILTER,
	        DataItemActionType.STEP_DATE_FILTER, DataItemActionType.STEP_DATABASED_FILTER,
	        DataItemActionType.STEP_RANK, DataItemActionType.STEP_NAVIGATE,
	        // Sorting options
	        DataItemActionType.SORT_ASCENDING, DataItemActionType.SORT_DESCENDING,
	        DataItemActionType.SORT_HIERARCHICAL_ASCENDING, DataItemActionType.SORT_HIERARCHICAL_DESCENDING,
	        DataItemActionType.SORT_NONE, DataItemActionType.SORT_CRITERIA,
	        // Usage
	        DataItemActionType.USAGE_CATEGORY, DataItemActionType.USAGE_AGGREGATE};
	private static final List<DataItemActionType> VALID_ACTIONS_FOR_OLAP_NAMEDSET_BASED_DATA_ITEMS = Collections
	        .unmodifiableList(Arrays.asList(namedSetActions));

	private final static DataItemActionType[]  calculatedMemberActions = {
	        // Step filters
	        DataItemActionType.STEP_MEMBER_FILTER, DataItemActionType.STEP_MEMBER_PROPERTY_FILTER,
	        DataItemActionType.STEP_DATE_FILTER, DataItemActionType.STEP_DATABASED_FILTER,
	        DataItemActionType.STEP_RANK, DataItemActionType.STEP_NAVIGATE,
	        // Sorting options
	        DataItemActionType.SORT_ASCENDING, DataItemActionType.SORT_DESCENDING ,
	        DataItemActionType.SORT_HIERARCHICAL_ASCENDING, DataItemActionType.SORT_HIERARCHICAL_DESCENDING  ,
	        DataItemActionType.SORT_NONE, DataItemActionType.SORT_CRITERIA,
	        // Usage
	        DataItemActionType.USAGE_CATEGORY, DataItemActionType.USAGE_AGGREGATE,
	        // Other
	        DataItemActionType.OTHER_CALCULATED_MEMBER};
	private static final List<DataItemActionType> VALID_ACTIONS_FOR_OLAP_CALCULATED_MEMBER_BASED_DATA_ITEMS = Collections
	        .unmodifiableList(Arrays.asList(calculatedMemberActions));

	/**
	 * Updates/initializes the list of valid actions for this data item based on
	 * its structure.
	 */
	private void initializeValidActions(boolean expressionContainsAggregation)
	{
		// Picks one of the shared, unmodifiable action lists by structure, so validActions must be
		// replaced and never modified in place. If the structure matches no branch, such as a null
		// structure in a non-relational model, the previous list is kept.
		if (dataItemStructure == StructureOfDataItem.STRUCTURE_COLUMN)
		{
			if (expression instanceof FractionOfTotalExpression)
			{
				validActions = VALID_ACTIONS_FOR_FRACTION_OF_TOTAL_DATA_ITEMS;
			}
			else if (expression instanceof ConstantExpression)
			{
				validActions = VALID_ACTIONS_FOR_CONSTANT_COLUMN_BASED_DATA_ITEMS;
			}
			else
			{
				if (expressionContainsAggregation)
				{
					validActions = VALID_ACTIONS_FOR_AGGREGATED_COLUMN_BASED_DATA_ITEMS;
				}
				else
				{
					validActions = VALID_ACTIONS_FOR_UNAGGREGATED_COLUMN_BASED_DATA_ITEMS;
				}
			}
		}
		else
		{
			if (dataItemStructure == StructureOfDataItem.STRUCTURE_DIMENSION)
			{
				validActions = VALID_ACTIONS_FOR_OLAP_DIMENSION_BASED_DATA_ITEMS;
			}
			else if (dataItemStructure == StructureOfDataItem.STRUCTURE_HIERARCHY)
			{
				validActions = VALID_ACTIONS_FOR_OLAP_HIERARCHY_BASED_DATA_ITEMS;
			}
			else if (dataItemStructure == StructureOfDataItem.STRUCTURE_LEVEL)
			{
				validActions = VALID_ACTIONS_FOR_OLAP_LEVEL_BASED_DATA_ITEMS;
			}
			else if (dataItemStructure == StructureOfDataItem.STRUCTURE_MEASURE)
			{
				validActions = VALID_ACTIONS_FOR_OLAP_MEASURE_BASED_DATA_ITEMS;
			}
			else if (dataItemStructure == StructureOfDataItem.STRUCTURE_NAMED_SET)
			{
				validActions = VALID_ACTIONS_FOR_OLAP_NAMEDSET_BASED_DATA_ITEMS;
			}
			else if (dataItemStructure == StructureOfDataItem.STRUCTURE_CALCULATED_MEMBER)
			{
				validActions = VALID_ACTIONS_FOR_OLAP_CALCULATED_MEMBER_BASED_DATA_ITEMS;
			}
		}
	}
	
	/**
	 * Determines if a Data Item uses an aggregation from an 
	 * expression Can be either OLAP or Relational
	 */
	@Override
	public boolean containsUserTypedAggregation() throws MetadataException{
		boolean rval;
		// Only container expressions can carry a user-typed aggregation; every other expression
		// reports false.
		if(expression instanceof DataItemContainerExpression){
			rval =((DataItemContainerExpression)expression)
					.containsUserTypedAggregation();
		}
		else{
			rval = false;
		}
		return rval;
	}
	
	/**
	 * Returns an array list of "leaf level" data items that are used by the
	 * aggregation. If this item doesn't contain an aggregation then a reference
	 * to this object is returned.
	 * @return
	 */
	@Override
	public List<DataItem> getLeafDataItems()
	{
		// The set keeps first-seen order and drops duplicates. An item without aggregation, or one
		// whose container yields no leaves, returns itself.
		LinkedHashSet<DataItem> leafItems = new LinkedHashSet<DataItem>();
		if (IQModelImplUtilities
				.isAggregationDefinedInExpression(this) == false)
		{
			leafItems.add(this);
		}
		else if (expression instanceof DataItemContainerExpression)
		{
			leafItems.addAll(((DataItemContainerExpression) expression)
					.getLeafDataItems());
			if (leafItems.size() == 0)
			{
				leafItems.add(this);
			}
		}
		else
		{
			leafItems.add(this);
		}
		return new ArrayList<DataItem>(leafItems);
	}


	/**
	 * Accepts a null or empty format.
	 * If the format is non null/empty string, validate the string format with
	 * {@link SASFormatDescriptionUtil} and throw if invalid.
	 * 
	 * @param format
	 *            the format to checked.
	 * @throws MetadataException if the format is not valid
	 */

	public static void setFormatCheck(DataItem item, 
			String format)
	        throws MetadataException
	{
		if (format == null)
		{
			return;
		}

		if (format.trim().length() == 0)
		{
			return;
		}

		try
		{
			SASFormatDescriptionUtil.getFormatAttributes(format);
		}
		catch (Exception t)
		{
			MessageFormatter messageFormatter = IQMetadataResourceBundle
			        .getMessageFormatter(
			                "DataItem.InvalidFormat.fmt.txt",
			                format, item);
			throw new MetadataException(messageFormatter, t);
		}
	}
	
	/**
	 * consolidates the info of this data item with the definition info covered
	 * in the physical column.
	 * @param physicalResource
	 *            the physical resource to be baseditemed on
	 * @throws MetadataException
	 */
	void baseItemOnResource(PhysicalResource physicalResource)
            throws MetadataException
	{
		baseItemOnResource(physicalResource, null);
	}
	
	/**
	 * consolidates the info of this data item with the definition info covered
	 * in the physical column.
	 * Supported properties:<br>
	 * INIT_CAP - (INIT_CAP=1 -> value will only capitalize intial letters, INIT_CAP!=1 -> value is not changed)<br>
	 * REPLACE_UNDERSCORES - (REPLACE_UNDERSCORES=1 -> replace underscores with spaces, else do nothing)<br>
	 * USE_LABELS - (Use labels when converting item names)
	 * MLS_ID - (MLS_ID=1 to get the right ids for OLAP items)
	 * @param physicalResource
	 *            the physical resource to be baseditemed on
	 * @param options properties describing special requirements.  See listing in javadocs.
	 * @throws MetadataException
	 */
	void baseItemOnResource(PhysicalResource physicalResource, Properties options)
            throws MetadataException
	{
		String name = null;
		String trueVal = "1";
		boolean initCap = true;
		boolean replaceUnderscores = true;
		boolean useLabels = true;
		boolean MLS_Id = false;
		// Without options, INIT_CAP, REPLACE_UNDERSCORES and USE_LABELS are on and MLS_ID is off.
		// A given option is on only when its value is exactly "1"; "true" or "0" turn it off.
		if (options != null && !options.isEmpty())
		{
			String val = options.getProperty("INIT_CAP");
			initCap = val == null || val.equals(trueVal) ? true : false;
			val = options.getProperty("REPLACE_UNDERSCORES");
			replaceUnderscores = val == null || val.equals(trueVal) ? true : false;
			val = options.getProperty("USE_LABELS");
			useLabels = val == null || val.equals(trueVal) ? true : false;
			val = options.getProperty("MLS_ID");
			MLS_Id = val != null && val.equals(trueVal) ? true : false;
		}
		BusinessModel model = getBusinessModel();
		Locale viewerLocale = LocaleUtilities.getDefaultViewerLocale(model);
		// Localizable resources copy their labels, and name starts as the label for the default
		// viewer locale. Of the OLAP branches, only measures keep that name; the others overwrite
		// it.
		if (physicalResource instanceof LocalizableNamedObjectInterface){
			LocalizableNamedObjectInterface lno = (LocalizableNamedObjectInterface)physicalResource;
			LocalizableString labels = lno.getLabels();
			setLabels(labels);
			name = lno.getLabel(viewerLocale);
		}
		if (physicalResource instanceof QualifiedColumn)
		{
			QualifiedColumn column = (QualifiedColumn) physicalResource;

			// The expression must come first, because setFormat needs OTHER_FORMAT among the valid
			// actions, and those are computed from the expression.
			setExpression(column);
			// The format must be set before setDateTimeTypeIfNeeded, which reads it to decide
			// whether to rebuild the expression. Because a rebuild resets usage and aggregation,
			// both are configured afterwards.
			setFormat(column.getSasFormat());

			// Update the data item to ensure that their data item type
			// matches that of their associated physical resource
			setDateTimeTypeIfNeeded();
			if (useLabels)
			{
				name = convertName(column.getLabel(), -1, initCap, replaceUnderscores); // No max length handling.
			}
			else
			{
				name = convertName(column.getSasName(), -1, initCap, replaceUnderscores); // No max length handling.
			}
			createAndSetIntraModelID(getBusinessModel(), name);
			setLabel(name);
			if (column.getSasName() != null && column.getSasName().length() > 0)
			{
				String description = IQMetadataResourceBundle
				        .getMessageString(
				                "DataItemImpl.PhysicalColumnDesc.fmt.txt",
				                column.getSasName());
				setDescription(description);
			}
			else
			{
				setDescription(column.getLabel());
			}
			// The aggregation is configured before the usage, so an item switched to aggregate
			// usage already has a function.
			configureAggregateFunction();

			int expressionType = getExpression().getExpressionType();
			// Non-numeric SAS types, key columns, and expression types 4, 5 and 6, which
			// setDateTimeTypeIfNeeded assigns to date, time and datetime formats, become
			// categories. The remaining numeric columns become aggregates.
			if (!(column.getSasType().equals("N"))
			        || column.isForeignKey()
			        || column.isUniqueKey()
			        || (expressionType == 4)
			        || (expressionType == 5)
			        || (expressionType == 6))
			{
				setUsage(DataItemActionType.USAGE_CATEGORY);
			}
			else
			{
				setUsage(DataItemActionType.USAGE_AGGREGATE);
			}

			// setLookupType throws unless OTHER_LOOKUP is supported for the expression set above.
			setLookupType(new LookupNotAllowed());

		}
		else
		{
			if (physicalResource instanceof Measure)
			{
				Measure measure = (Measure) physicalResource;
				setExpression(measure);
				if (name ==null)
				{
					// With MLS_ID the ID seed comes from the label, otherwise from the caption,
					// but the visible label is always built from the caption.
					name = MLS_Id == true ? measure.getLabel() : measure.getMeasureCaption();
				}
				name = convertName(name, getOlapLabelLengthLimit(), initCap, replaceUnderscores);
				createAndSetIntraModelID(getBusinessModel(), name);
				setLabel(convertName(measure.getMeasureCaption(), getOlapLabelLengthLimit(),
						initCap,replaceUnderscores));
				String description = IQMetadataResourceBundle.getMessageString(
				        "DataItemImpl.CubeMeasureDesc.fmt.txt", measure
				                .getLabel());
				setDescription(description);
				setFormat(measure.getSasFormat());
				setUsage(DataItemActionType.USAGE_AGGREGATE);
			}
			else if (physicalResource instanceof Hierarchy)
			{
				Hierarchy hierarchy = (Hierarchy) physicalResource;
				setExpression(hierarchy);
				name = MLS_Id == true ? hierarchy.getLabel() : hierarchy.getHierarchyCaption();
				name = convertName(name, getOlapLabelLengthLimit(), initCap, replaceUnderscores);
				createAndSetIntraModelID(getBusinessModel(), name);
				setLabel(convertName(hierarchy.getHierarchyCaption(), getOlapLabelLengthLimit(), initCap, replaceUnderscores));
				String description = IQMetadataResourceBundle.getMessageString(
					"DataItemImpl.CubeHierarchyDesc.fmt.txt", hierarchy
				        .getLabel());
				setDescription(description);
				setUsage(DataItemActionType.USAGE_CATEGORY);
			}
			else if (physicalResource instanceof NamedSet)
			{
				NamedSet nameSet = (NamedSet) physicalResource;
				setExpression(nameSet);
				// Named sets and calculated members use their description where measures and
				// hierarchies use a caption.
				name=MLS_Id == true ? nameSet.getLabel() : nameSet.getDescription();
				name = convertName(name, getOlapLabelLengthLimit(), initCap, replaceUnderscores);
				createAndSetIntraModelID(getBusinessModel(), name);
				setLabel(convertName(nameSet.getDescription(), getOlapLabelLengthLimit(), initCap, replaceUnderscores));
				String description = IQMetadataResourceBundle.getMessageString(
						"DataItemImpl.CubeNamedSetDesc.fmt.txt", nameSet
					        .getLabel());
				setDescription(description);
				setUsage(DataItemActionType.USAGE_CATEGORY);
			}
			else if (physicalResource instanceof CalculatedMember)
			{
				CalculatedMember calMember = (CalculatedMember) physicalResource;
				setExpression(calMember);
				name=MLS_Id == true ? calMember.getLabel() : calMember.getDescription();
				name = convertName(name, getOlapLabelLengthLimit(), initCap, replaceUnderscores);
				createAndSetIntraModelID(getBusinessModel(), name);
				setLabel(convertName(calMember.getDescription(), getOlapLabelLengthLimit(), initCap, replaceUnderscores));
				String description = IQMetadataResourceBundle.getMessageString(
					"DataItemImpl.CubeCalculatedMemberDesc.fmt.txt", calMember
				        .getLabel());
				setDescription(description);
				setUsage(DataItemActionType.USAGE_CATEGORY);
			}
			else
			{
				MessageFormatter messageFormatter = IQMetadataResourceBundle
		                .getMessageFormatter("DataItemImpl.BadPhysicalResource.txt");
				MessageFormatter amf = new ArrayMessageFormatter(
								ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
				                new Object[] { messageFormatter, 
				                		physicalResource.getIdentityString() });
				throw new MetadataException(amf);
			}
		}
	}

	/**
	 * If the underlying physical resource of a data item is a date,
	 * time or datetime type, generate an underlying expression of the
	 * appropriate type. This method is called by baseItemOnResource.
	 * 
	 * @throws MetadataException
	 */
	private void setDateTimeTypeIfNeeded()
	        throws MetadataException
	{
		SASFormatAttributes formatAttrs = null;
		String format = this.getFormat();
		try
		{
			if (format != null && format.length() > 0)
			{
				formatAttrs = SASFormatDescriptionUtil.getFormatAttributes(format);
			}
			if (formatAttrs != null)
			{
				SASFormatDescription formatDescription = SASFormatDescriptionUtil
				        .getFormatDescription(formatAttrs.getBaseFormatName());
				if (formatDescription != null)
				{
					int exprType = 0;
					if (formatDescription.isDate())
					{
						exprType = 4;
					}
					else
					{
						if (formatDescription.isTime())
						{
							exprType = 5;
						}
						else if (formatDescription.isDateTime())
						{
							exprType = 6;
						}
					}
					
					if (exprType != 0)
					{
						// The expression is rebuilt from its own text with the date, time or
						// datetime type. setExpression then recomputes usage, valid actions and
						// aggregations.
						String exprText =
						        StringExpressionUtil.getInstance().getText(
						                this.getExpression(),
						                ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE,
						                this.getBusinessModel());
						ExpressionInterface expression = StringExpressionUtil
						        .getInstance().newExpression(
						                this.getBusinessModel(), exprText,
						                exprType,
						                ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE);
						setExpression(expression);
					}
				}
			}
		}
		catch (SASFormatException e)
		{
			if (_logger.isEnabled(DataItemImpl.ERROR_LEVEL)){
			_logger.error(e.getLocalizedMessage(), e);
			}
			// A format that cannot be parsed is logged and rethrown as a MetadataException.
			throw new MetadataException(e);			
		}
	}
	/**
	 * Converts a name, optionally replacing underscores with spaces,
	 * capitalizing initial letters and truncating to the length limit.
	 * 
	 * @param name
	 * @param lengthLimit
	 * @param initCap
	 * @param replaceUnderscores
	 * @return the converted name
	 */
	private String convertName(String name, int lengthLimit, boolean initCap, boolean replaceUnderscores)
	{
		String newName = name;
		// For example, "ORDER__TOTAL" with both options on and a limit of 5 becomes "ORDER
		// TOTAL", then "Order Total", because the tokenizer drops the empty token, then "Order".
		// Capitalizing lowercases everything first, so "ID" becomes "Id". The name must not be
		// null.
		if (replaceUnderscores)
		{
			newName = newName.replace('_', ' ');
		}
		if (initCap)
		{
            newName = newName.toLowerCase();
			StringTokenizer tokenizer = new StringTokenizer(newName, " ", false);
			String newNewName = "";
			while (tokenizer.hasMoreTokens())
			{
				String word = tokenizer.nextToken();
				word = word.substring(0, 1).toUpperCase() + word.substring(1);
				newNewName += word;
				if (tokenizer.hasMoreTokens())
				{
					newNewName += " ";
				}
			}
			newName = newNewName;
		}
		// A limit of zero or less leaves the length unchanged.
		if (lengthLimit > 0)
		{
			int maxSize = Math.min(lengthLimit, newName.length());
			newName = newName.substring(0, maxSize);
		}
		return newName;
	}

	/**
	 * Generate and set the intra model id "seeded" with the seed string.
	 * 
	 * @param businessModel
	 * @param seed
	 * @throws MetadataException
	 */
	private void createAndSetIntraModelID(
	        BusinessModel businessModel, String seed)
	        throws MetadataException
	{
		// An empty seed is replaced, so the model is never asked to generate an ID from an empty
		// seed.
		if (seed.length() == 0)
		{
			seed = "_";
		}
		String newid = businessModel.generateIntraModelID(seed);
		setIntraModelID(newid);
	}

	/*
	 * For column based data items, sets SUM for numeric expressions and COUNT
	 * otherwise, falling back to the default initial aggregation when that
	 * function is not supported.
	 */
	protected void configureAggregateFunction() throws MetadataException
	{
		ServerProperties serverProperties = getBusinessModel()
		        .getServerProperties();
		if (serverProperties != null)
		{
			int type = getExpressionType();
			StructureOfDataItem itemStruct = getStructure();
			if (itemStruct == StructureOfDataItem.STRUCTURE_COLUMN)
			{
				Function countFunction = serverProperties
				        .getFunctionByNameID(FunctionNameID.COUNT);
				Function sumFunction = serverProperties
				        .getFunctionByNameID(FunctionNameID.SUM);
				Function newAggFunction = null;
				// Expression type 2 gets SUM and every other type gets COUNT. Because
				// getExpressionType reports 3 when formatting is forced, a forced item gets COUNT.
				// If the chosen function is absent from the server or disabled, the default of the
				// supported list is used. Only column structures are changed here.
				if (type == 2)
				{
					newAggFunction = sumFunction;
				}
				else
				{
					newAggFunction = countFunction;
				}

				// make sure we are allowing to set this function...
				if (!isAggregationTypeSupported(newAggFunction))
				{
					List<Function> supportedAggs = getSupportedAggregationTypesList();
					newAggFunction = getDefaultInitialAggregation(supportedAggs);
				}

				setAggregationType(newAggFunction);
			}
		}

	}

	/**
	 * Returns the caption label length limit less two characters, or -1 if
	 * no limit is set.
	 */
	private int getOlapLabelLengthLimit()
	        throws MetadataException
	{
		// For example, a server limit of "32" gives 30. A missing or empty attribute gives -1,
		// which convertName treats as no limit.
		int maxLength = -1;
		String maxLengthString = getBusinessModel().getServerProperties()
		        .getServerAttributeValue(ServerAttribute.CAPTION_LABEL_MAX_LENGTH);
		if (maxLengthString != null && maxLengthString.length() > 0)
		{
			maxLength = Integer.parseInt(maxLengthString);
			maxLength -= 2;
			if(_logger.isDebugEnabled())
			{
			_logger.debug("max captionLabel is "+maxLength);
			}

		}
		return maxLength;
	}

	/**
	 * Overriden for DataItem and subclasses to also consider the references in the
	 * <code>steps</code> array.  
	 * @param intoList the list to accumulate contained items into
	 */
	@Override
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList)
	{
		//
		// basic implementation of this one
		//
		if (expression != null)
		{
			intoList.add(expression);
		}
		if (startingLevel != null)
		{
			intoList.add(startingLevel);		
		}
		//
		// now, add any step references we have, if non-empty.
		//
		if (steps != null && steps.size() >0)
		{
			intoList.addAll(steps);
		}
	}
	
	@Override
	protected void replaceDirectReferences(Object oldObject, Object newObject)
	{
		expression = (ExpressionInterface)replace(expression, oldObject, newObject);
		startingLevel = (com.ralnoro.iquery.metadata.physical.Level)replace(startingLevel, oldObject, newObject);
		replaceInList(steps, oldObject, newObject);
	}
	
	/**
	 * Copies the state of obj into this data item.
	 * 
	 * @param obj the object to copy from
	 * @throws MetadataException
	 */
	@Override
	public void copyFrom(Object obj) throws MetadataException
	{
		_copyFrom(obj);
	}
	
	/******** StepContainerInterface support ********/
	 
	@Override
	protected final void setStepsTrusted(List steps)
	{
		this.steps = steps;
	}
	
	@Override
	protected final List getStepsTrusted()
	{
		return steps;
	}	
	
	@Override
	public boolean hasSteps()
	{
		boolean hasSteps = (steps.size() > 0);
		return hasSteps;
	}
	
	// parses the expression using the iq calculation parser and analyzes the
	// tree.
	// if any unGrouped resource is present, return true, returns false if none
	// are found.
	private boolean containsUnAggregatedPhysicalResources(ParsedNode node)
	        throws MetadataException
	{
		boolean unAggregatedResourceFound = false;

		int nodeType = node.getType();
		int startChildCheckAt = 0;
		ParsedNode[] children = node.getChildren();
		// A leaf node has nothing beneath it, so it contributes no unaggregated resource.
		if (children == null || children.length == 0)
		{
			return unAggregatedResourceFound;
		}

		switch (nodeType)
		{
			// These node types, and everything under them, are left out of the check.
			case 327690 :
			case 327691 :
			case 327692 :
			case 327730 :
			case 327731 :
			{
				//these items should be skipped and not counted against
				//the overall parse
				return unAggregatedResourceFound;
			}
			// containsCaseStatement also treats this node type as a case statement. Here its first
			// child is not examined.
			case 327728 :
			{
				//skip the first expression
				startChildCheckAt = 1;
				break;
			}
			// For this node type the first child is read as a business item ID. Only a data item
			// that is used as an aggregate, is based on a fraction of total, or contains a
			// user-typed aggregation is accepted. Anything else, including an unknown ID, counts
			// as unaggregated.
			case 327712 :
			{
				//we may skip the item if the target alias
				//resource is available and is a data item
				BusinessModel model = getBusinessModel();

				if (children == null || children.length == 0
				        || children[0] == null)
				{
					unAggregatedResourceFound = true;
					return unAggregatedResourceFound;
				}

				String id = children[0].toString();
				BusinessItem bmi = model.getBusinessItemByID(id);
				if (bmi instanceof DataItem)
				{
					DataItem dataItem = (DataItem) bmi;
					boolean isAggr = (dataItem.getUsage() == DataItemActionType.USAGE_AGGREGATE);
					if (!isAggr)
					{
						boolean isFot = (dataItem.getExpression() instanceof FractionOfTotalExpression);
						if (!isFot)
						{
							boolean userTyped = dataItem
							        .containsUserTypedAggregation();
							if (!userTyped)
							{
								unAggregatedResourceFound = true;
							}
						}
					}
				}
				else
				{
					unAggregatedResourceFound = true;
				}

				return unAggregatedResourceFound;
			}
			default :
			{
				break;
			}
		}
		//recursive check of all the children
		for (int i = startChildCheckAt; i < children.length
		        && !unAggregatedResourceFound; i++)
		{
			ParsedNode child = children[i];
			unAggregatedResourceFound = containsUnAggregatedPhysicalResources(child);
		}

		return unAggregatedResourceFound;
	}

    @Override
    public DataItemActionType getGroupFormatting()
            throws MetadataException {
		return groupFormatting;
	}
    
    @Override
    public void setGroupFormatting(DataItemActionType formattingActionType)
            throws MetadataException, IllegalArgumentException {
		changeableCheck();

		if (_logger.isDebugEnabled()) {
			_logger.debug("DataItemImpl.setGroupFormatting("
			        + formattingActionType + ")");
		}

		// A null value skips all checks and is stored. The event fires only for a real change and
		// carries the old and new values.
		if (formattingActionType != null) {
			if (expression == null) {
				throw new IQueryServicesIllegalStateException(
				        IQMetadataResourceBundle.getMessageFormatter(
				                "DataItem.GroupFormattingIsNull.fmt.txt",
				                this));
			}
			if (!DataItemActionType.ALL_GROUP_FORMATTING_ACTIONS
			        .contains(formattingActionType)) {
				throw new IQueryServicesIllegalArgumentException(
				        IQMetadataResourceBundle
				                .getMessageFormatter("DataItem.InvalidDataItemActionType.txt"));
			}

			if (!isActionSupported(formattingActionType)) {
				MessageFormatter messageFormatter = IQMetadataResourceBundle
				        .getMessageFormatter(
				                "DataItem.GroupFormattingNotEnabled.fmt.txt",
				                formattingActionType, getIdentityString());
				throw new MetadataException(messageFormatter);
			}
		}

		if (groupFormatting != formattingActionType) {
			DataItemActionType oldFormatting = groupFormatting;
			groupFormatting = formattingActionType;
			fireChangeEvent("The data item's gorup formatting changed.",
			        oldFormatting, formattingActionType);
		}
	}

	@Override
	public DataItemActionType getSortFormatting()
            throws MetadataException {
		return sortFormatting;
	}

    @Override
    public void setSortFormatting(DataItemActionType formattingActionType)
            throws MetadataException, IllegalArgumentException {
		changeableCheck();

		if (_logger.isDebugEnabled()) {
			_logger.debug("DataItemImpl.setSortFormatting("
			        + formattingActionType + ")");
		}

		// Same rules as group formatting: null skips the checks, and the event fires only for a
		// real change.
		if (formattingActionType != null) {
			if (expression == null) {
				throw new IQueryServicesIllegalStateException(
				        IQMetadataResourceBundle.getMessageFormatter(
				                "DataItem.SortFormattingIsNull.fmt.txt",
				                this));
			}
			if (!DataItemActionType.ALL_SORT_FORMATTING_ACTIONS
			        .contains(formattingActionType)) {
				throw new IQueryServicesIllegalArgumentException(
				        IQMetadataResourceBundle
				                .getMessageFormatter("DataItem.InvalidDataItemActionType.txt"));
			}

			if (!isActionSupported(formattingActionType)) {
				MessageFormatter messageFormatter = IQMetadataResourceBundle
				        .getMessageFormatter(
				                "DataItem.SortFormattingNotEnabled.fmt.txt",
				                formattingActionType, getIdentityString());
				throw new MetadataException(messageFormatter);
			}
		}

		if (sortFormatting != formattingActionType) {
			DataItemActionType oldFormatting = sortFormatting;
			sortFormatting = formattingActionType;
			fireChangeEvent("The data item's sort formatting changed.",
			        oldFormatting, formattingActionType);
		}
	}

    // Localization Interface
	@Override
	public PropertyList getLocalizableProperties(Locale locale) throws MetadataException{
		return super.newLocalizableProperties(locale, this);
	}
	
	@Override
	public void setLocalizableProperties(Locale locale, PropertyMap map) throws MetadataException{
		super.setLocalizableProperties(locale, this, map);
	}

    /**
     * Returns the labels, taking them from the expression when none are set.
     */
	@Override
	protected LocalizableString _getLabels(){
		LocalizableString labels = super._getLabels();
		
		// When the item has no labels, the expression's localized texts and default locale are
		// copied into the returned labels.
		if (labels ==null || labels.getLocales() ==null || labels.getLocales().isEmpty()){
			Object obj = getExpression();
			if (obj instanceof LocalizableNamedObjectInterface){
				LocalizableNamedObjectInterface lnoi = (LocalizableNamedObjectInterface)obj;
				LocalizableString expressionsLabels = lnoi.getLabels();
				if (expressionsLabels != null && expressionsLabels.getLocales()!=null&& !expressionsLabels.getLocales().isEmpty()){
					if (labels == null){
						return expressionsLabels;
					}
					Iterator<Locale> it = expressionsLabels.getLocales().iterator();
					while (it.hasNext()){
						Locale locale = it.next();
						String text = expressionsLabels.getText(locale);
						labels.setText(text, locale);
					}
					Locale defaultLocale = expressionsLabels.getDefaultLocale();
					labels.setDefaultLocale(defaultLocale);
				}
			}
		}
		return labels;
	}
}
