/*
 * Models one item of a business query: it wraps a single expression, such as a column, dimension,
 * hierarchy, level, measure, string expression, function call or another data item, and keeps the
 * usage, format, sorting, aggregation, lookup and step settings that apply to it. setExpression
 * hands control to init, which derives the structure from the expression's kind and rebuilds two
 * pairs of shared state: the valid and supported action lists, and the valid and supported
 * aggregation-function lists. Most setters first run the read-only and unresolved checks, then
 * refuse any value whose action or aggregation is not marked supported, and end by firing a change
 * event. write and read move the same state to and from a DOM element. baseItemOnResource builds a
 * ready item from a physical column, measure or hierarchy, and it must set the expression before
 * anything that depends on the supported actions.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceList;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemExtendedType;
import com.ralnoro.iquery.metadata.business.FolderItem;
import com.ralnoro.iquery.metadata.business.Lookup;
import com.ralnoro.iquery.metadata.business.LookupByDataItem;
import com.ralnoro.iquery.metadata.business.LookupNotAllowed;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.CompoundStep;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemNavigationFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter;
import com.ralnoro.iquery.metadata.business.step.olap.StepManager;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.DataItemContainerExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.impl.ExpressionPersistence03;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.metadata.impl.ObjectUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.serverprop.Category;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.metadata.serverprop.FunctionSignature;
import com.ralnoro.iquery.metadata.serverprop.ParameterType;
import com.ralnoro.iquery.metadata.serverprop.ServerAttribute;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatAttributes;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatDescription;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatDescriptionUtil;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatException;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.util.ListFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Both a data item and a folder item; most of its state is recomputed by init whenever the
 * expression changes, so values set before a setExpression call may be reset.
 */
public class DataItemImpl extends BusinessModelObjectImpl implements DataItem,
		FolderItem {

	/**
	 * The one expression the item evaluates; setExpression checks and stores it, then derives
	 * structure, actions and aggregations from it.
	 */
	private ExpressionInterface expression;
	private String format;
	/**
	 * Reset to SORT_NONE by every init call; setSortDirection accepts only sort actions that are
	 * marked supported.
	 */
	private DataItemActionType sortDirection = DataItemActionType.SORT_NONE;
	/**
	 * Each element is a String[]; write stores array element i as attribute "crit"+i and read
	 * rebuilds the arrays in the same order.
	 */
	private List sortCriteria = ListFactory.newList();
	/**
	 * May be null; init falls back to the first valid usage among detail, category and aggregate
	 * when the current one is not valid.
	 */
	private DataItemActionType usage;
	/**
	 * When true, getExpressionType reports 3 (character) whatever the real expression type is;
	 * only column-structured items may set it.
	 */
	private boolean formattingForced;
	/**
	 * Maps DataItemActionType to Boolean; an action missing from the map counts as unsupported,
	 * and initializeActions fills it with every valid action set to true.
	 */
	private Map supportedActions = new HashMap();

	/**
	 * Aggregation functions allowed for the current expression, rebuilt by
	 * initializeValidAggregationTypes and sorted by label.
	 */
	private List validAggregationTypes = ListFactory.newList();
	/**
	 * Maps Function to Boolean, keyed by the valid aggregation functions;
	 * isAggregationTypeSupported treats a missing key as false.
	 */
	private Map supportedAggregationTypes = new HashMap();
	/**
	 * The chosen aggregate function, or null for none; init clears it and only restores one when
	 * it must switch usage to aggregate.
	 */
	private Function aggregationType;

	/**
	 * Steps such as rank, member, data-based or navigation filters; each one registered here also
	 * has this item as a listener.
	 */
	private List steps = new ArrayList();
	/**
	 * Must pass isValidResultSetID when set through setResultSetID; read falls back to the
	 * intra-model ID when the attribute is absent.
	 */
	private String resultSetID;
	/**
	 * Starts as lookup by data item; read restores the same default when no Lookup element is
	 * present.
	 */
	private Lookup lookupType = new LookupByDataItem();
	private DataItemExtendedType extendedType = DataItemExtendedType.NONE;
	private List validActions = new ArrayList();
	/**
	 * Derived from the expression by init, or taken from the persisted attribute by read; drives
	 * which action array applies.
	 */
	private StructureOfDataItem dataItemStructure;

	/**
	 * Maps an expression type code to a default format name; getDefaultFormat falls back to the
	 * entry for code 3 when a type has no entry.
	 */
	static Map DEFAULT_FORMATS;

	// expression type codes: 2 numeric, 3 character, 4 date, 5 time, 6 datetime
	static {
		DEFAULT_FORMATS = new HashMap();
		DEFAULT_FORMATS.put(new Integer(2),
				"BEST.");
		DEFAULT_FORMATS.put(new Integer(3), "$.");
		DEFAULT_FORMATS.put(new Integer(4),
				"DATE.");
		DEFAULT_FORMATS.put(new Integer(5),
				"TIME.");
		DEFAULT_FORMATS.put(
				new Integer(6), "DATETIME.");
	}

	/**
	 * Member property names; setMemberProperties accepts them only for hierarchy expressions, and
	 * write stores them only when the list is non-empty.
	 */
	private List memberProperties = IQObjectConvenience.newList();
	/**
	 * Optional level written as a StartingLevel element; setStartingLevel accepts it only for
	 * hierarchy expressions.
	 */
	private Level startingLevel = null;

	/**
	 * Holds the single and double quote characters, which isValidResultSetID rejects along with
	 * whitespace and control characters.
	 */
	private static final String MISC_INVALID_RSID_CHARS = "'\""; //$NON-NLS-1$

	// XML Constants
	public static final String ELEMENT_DATA_ITEM = "DataItem"; //$NON-NLS-1$
	/**
	 * Element name used when the item is written as a use, a reference, rather than in full.
	 */
	public static final String ELEMENT_DATA_ITEM_USE = "DataItemUse"; //$NON-NLS-1$
	private static final String ELEMENT_EXPR = "Expr"; //$NON-NLS-1$
	private static final String ELEMENT_SUPPORTED_ACTIONS = "SupportedActions"; //$NON-NLS-1$
	private static final String ELEMENT_SUPPORTED_AGGREGATE_FUNCTIONS = "SupportedAggregateFunctions"; //$NON-NLS-1$
	private static final String ELEMENT_STEPS = "Steps"; //$NON-NLS-1$
	private static final String ELEMENT_SORT_CRITERIA_LIST = "SortCriteriaList"; //$NON-NLS-1$
	private static final String ELEMENT_SORT_CRITERIA = "SortCriteria"; //$NON-NLS-1$
	private static final String ELEMENT_MEMBER_PROPERTIES = "MemberProperties"; //$NON-NLS-1$
	private static final String ELEMENT_STARTING_LEVEL = "StartingLevel"; //$NON-NLS-1$

	/**
	 * Attribute names on the DataItem element; write and read must use the same names for a round
	 * trip to keep a value.
	 */
	private static final String ATTR_FORMAT = "format"; //$NON-NLS-1$
	private static final String ATTR_SORT_DIRECTION = "sortType"; //$NON-NLS-1$
	private static final String ATTR_USAGE = "usageType"; //$NON-NLS-1$
	private static final String ATTR_FORMATTING_FORCED = "formattingForced"; //$NON-NLS-1$
	private static final String ATTR_AGGREGATE_FUNCTION = "aggregateFunction"; //$NON-NLS-1$
	private static final String ATTR_RESULT_SET_ID = "resultSetID"; //$NON-NLS-1$
	private static final String ATTR_STRUCTURE = "dataItemStruct"; //$NON-NLS-1$
	private static final String ATTR_EXTENDED_TYPE = "extendedType"; //$NON-NLS-1$
	private static final String ATTR_MEMBER_PROPERTIES_LIST = "memberProps"; //$NON-NLS-1$

	/**
	 * The result set ID starts equal to the intra-model ID that the superclass constructor
	 * assigns.
	 */
	DataItemImpl(BusinessModelImpl model) {
		super(model);
		resultSetID = super.getIntraModelID();
	}

	/**
	 * Passes the given id, label and description straight to the superclass constructor.
	 */
	DataItemImpl(BusinessModelImpl model, String resultSetID, String label,
			String description) {
		super(model, resultSetID, label, description);
	}

	/** {@inheritDoc} */
	@Override
	protected String getDefaultIDPrefix() {
		// Prefix the superclass puts in front of generated IDs for data items.
		return "DII_"; //$NON-NLS-1$
	}

	/**
	 * Returns the structure of the data item based on the type of expression
	 * represents by the data item - either COLUMN, DIMENSION, HIERARCHY,
	 * LEVEL, or MEASURE.
	 */
	public StructureOfDataItem getStructure() {
		// Returns the value that init or read last stored; it can be null before either has run.
		unresolvedCheck();
		return dataItemStructure;
	}

	/** {@inheritDoc} */
	public String getResultSetID() {
		unresolvedCheck();
		return resultSetID;
	}

	/** {@inheritDoc} */
	public void setResultSetID(String rsId) throws MetadataException {
		// The read-only and unresolved checks come before argument validation, so a read-only item
		// fails the same way whatever the argument.
		readOnlyCheck();
		unresolvedCheck();
		if (rsId == null) {
			throw new IllegalArgumentException(IQMetadataResourceBundle
					.getStringResource("DataItemItemNull.txt")); //$NON-NLS-1$
		}

		// Example: "Q1_SALES" passes, while "Q1 SALES" (space) and "O'NEIL" (quote) fail and raise
		// IllegalArgumentException with the rejected ID in the message.
		if (isValidResultSetID(rsId) == false) {
			String errorString = IQMetadataResourceBundle.getMessageString(
					"DataItemInvalidResultID.fmt.txt", new String[] { rsId }); //$NON-NLS-1$
			throw new IllegalArgumentException(errorString);
		}

		this.resultSetID = rsId;
		fireChangeEvent("The data item's resultset ID has changed."); //$NON-NLS-1$
	}

	/**
	 * Returns whether or not a given result set ID is valid.
	 * 
	 * 
	 * Validity Rules (the following must hold for the string) - Length must be
	 * > 0 and <= 32 Must not contain any white space chars Must not contain any
	 * ISOCONTROL chars Must not contain any of the following problem chars -
	 * '"
	 * 
	 */
	static boolean isValidResultSetID(String id) {
		// The id must be non-null, because its length is read at once. Example: a 33-character
		// string fails the length test, and the character loop then never runs because valid is
		// already false.
		boolean valid = true;
		int len = id.length();
		if (len == 0 || len > 32) {
			valid = false;
		}

		// The "&& valid" condition ends the scan at the first rejected character.
		for (int i = 0; i < len && valid; i++) {
			char curChar = id.charAt(i);
			// Quotes are checked first; any other character still fails if Character reports it as
			// an ISO control or whitespace character.
			if (MISC_INVALID_RSID_CHARS.indexOf(curChar) != -1) {
				valid = false;
			} else {
				// check for whitespace and isocontrol chars
				if (Character.isISOControl(curChar)
						|| Character.isWhitespace(curChar)) {
					valid = false;
				}
			}
		}

		return valid;
	}

	/** {@inheritDoc} */
	public void setFormat(String format) throws MetadataException {
		// The no-change returns come before the read-only check, so setting the same format again
		// never throws. Example: " DATE9. " trims to "DATE9.", and if that equals the stored
		// format the call returns at once.
		if (format == null && this.format == null) {
			return;
		}
		if (format != null) {
			format = format.trim();
		}
		if (format != null && this.format != null && format.equals(this.format)) {
			return;
		}

		// Reached only for a real change, including clearing a stored format by passing null.
		readOnlyCheck();
		unresolvedCheck();

		// Formatting must be enabled through the OTHER_FORMAT action, which is present in the
		// column, constant-column and measure action arrays only.
		if (!isActionSupported(DataItemActionType.OTHER_FORMAT)) {
			Object[] argument = new Object[] { getIdentityString() };
			throw new MetadataException(IQMetadataResourceBundle
					.getMessageString("DataItem.FormatNotAllowed.fmt.txt", //$NON-NLS-1$
							argument));
		}

		// Parses the format and throws on failure; null or blank text passes, so clearing the
		// format or setting an empty one is allowed.
		setFormatCheck(this, format);

		// The stored value is already trimmed, which keeps the equality test above consistent on
		// later calls.
		this.format = format;
		fireChangeEvent("The data item's format changed."); //$NON-NLS-1$
	}

	/** {@inheritDoc} */
	public String getFormat() {
		// Unlike most getters this one has no unresolved check.
		return this.format;
	}

	/**
	 * Returns whether or not a given format string is considered to be empty.
	 * 
	 */
	static boolean isFormatConsideredEmpty(String format) {
		// Only null and "" count as empty; a blank string such as "  " does not.
		boolean empty = false;

		if (format == null || format.length() == 0) {
			empty = true;
		}
		return empty;
	}

	/**
	 * Returns the default format a data item would take on based on the type of
	 * expression used by the data item and the current usage and/or
	 * aggregation.
	 * 
	 * Types are mapped to formats via the static map DEFAULT_FORMATS.
	 * 
	 */
	static String getDefaultFormat(ExpressionInterface expression,
			DataItemActionType usage, Function aggregation) {
		// Type 0, which this code returns when there is no expression, is handled like character.
		// Example: a null expression yields 0, then 3, then "$."; a numeric type 2 yields "BEST.";
		// a code with no map entry also yields "$.".
		int type = getExpressionTypeFactoringInAggregation(expression, usage,
				aggregation);
		if (type == 0) {
			type = 3;
		}

		String toReturn = (String) DEFAULT_FORMATS
				.get(new Integer(type));
		if (toReturn == null) {
			toReturn = (String) DEFAULT_FORMATS
					.get(new Integer(3));
		}

		return toReturn;
	}

	/**
	 * Returns whether the given format string is valid based upon the data
	 * item's expression and type of expression.
	 * 
	 */
	public boolean isValidFormat(String format) {
		// Uses the item's current expression, usage and aggregation, so changing usage or
		// aggregation can turn a stored format invalid.
		return isValidFormat(format, expression, usage, aggregationType);
	}
    static boolean isValidFormat(String format, ExpressionInterface expression, 
            DataItemActionType usage, Function aggType) 
    {
        // A null or empty format, or a null expression, always counts as valid. Example:
        // "$CHAR10." is valid only for type 3; "BEST12." is valid for type 2 but not for 3;
        // "BEST12" fails on either type because it has no dot.
        boolean valid = true;
        if (format != null && format.length() > 0 && expression != null) {

            // The type is the one produced after aggregation, so a character column counted by an
            // aggregate whose signature returns a numeric type is checked as numeric.
            int expressionType = getExpressionTypeFactoringInAggregation(expression, usage, aggType);

            // start with a $
            if (format.charAt(0) == '$') {
                // must be character
                if (expressionType != 3) {
                    valid = false;
                }
            } else {
                // formats without a $ don't fit these types
                if (expressionType == 1
                        || expressionType == 9
                        || expressionType == 3
                        || expressionType == 10
                        || expressionType == 0) {
                    valid = false;
                }
            }

            // need a .
            if (format.indexOf('.') == -1) {
                valid = false;
            }
        }
        return valid;
    }

	/**
	 * Factors in the render behavior for aggregates to the expression type
	 * originally returned.
	 * 
	 */
    static int getExpressionTypeFactoringInAggregation(
            ExpressionInterface expression, DataItemActionType usage, Function aggregationType) 
    {
		// Example: with usage aggregate and a function whose signature accepts the expression, the
		// signature's return type wins. If there is no compatible signature, usage is not
		// aggregate, or the function is null, the expression's own type is used. A null expression
		// gives 0.
		int returnType = 0;
		if (expression != null) {
			if (usage == DataItemActionType.USAGE_AGGREGATE
					&& aggregationType != null) {
				// The signature lookup gets a one-element parameter list that holds the expression
				// itself.
				List parms = new ArrayList();
				parms.add(expression);
				FunctionSignature sig = aggregationType
						.getCompatibleSignature(parms);
				if (sig != null) {
					returnType = sig.getReturnType()
							.toExpressionType();
				} else {
					returnType = expression.getExpressionType();
				}
			} else {
				returnType = expression.getExpressionType();
			}
		}

		return returnType;
	}

	/** {@inheritDoc} */
	public void setLookupType(Lookup lookupMethod) throws MetadataException {
		// Checks run in order: read-only, unresolved, non-null argument, then OTHER_LOOKUP
		// support; the constant-column array lacks that action.
		readOnlyCheck();
		unresolvedCheck();

		Utils.ensureNonNullArgument(lookupMethod);

		if (!isActionSupported(DataItemActionType.OTHER_LOOKUP)) {
			throw new MetadataException(IQMetadataResourceBundle
					.getStringResource("DataItemModLookInvalid.txt")); //$NON-NLS-1$
        }

		this.lookupType = lookupMethod;
		fireChangeEvent("The data item's lookup type changed."); //$NON-NLS-1$
	}

	/** {@inheritDoc} */
	public Lookup getLookupType() {
		unresolvedCheck();
		return lookupType;
	}

	/** {@inheritDoc} */
	public ExpressionInterface getExpression() {
		unresolvedCheck();
		return expression;
	}

	/** {@inheritDoc} */
	public void setExpression(ExpressionInterface expression)
			throws MetadataException {

		// Catches direct self-reference before any other work, so the error message can still name
		// this item.
		if (expression == this) {
			String errorString = IQMetadataResourceBundle.getMessageString(
					"DataItemExpressionCyclicReference.fmt.txt", new String[] { //$NON-NLS-1$
							getLabel(),
							StringExpressionUtil.getInstance().getReadableText(
									expression) });
			throw new MetadataException(errorString);
		}
		ExpressionInterface oldExpression = this.expression;
		// The measure and category mix check runs before the read-only check and is skipped for
		// fraction-of-total expressions.
		if (expression != null && !(expression instanceof FractionOfTotalExpression)){
			checkForBothMeasuresAndCategories(expression);
		}    
        
        readOnlyCheck();
        unresolvedCheck();

        // make sure we don't have a cyclic reference in our expr
        if (expression != null && expression.getResources(getClass(), 65535).contains(this))
        {
            String errorString = IQMetadataResourceBundle.getMessageString(
                    "DataItemExpressionCyclicReference.fmt.txt", new String[] //$NON-NLS-1$
                    { getLabel(), StringExpressionUtil.getInstance().getReadableText(expression) });
            throw new MetadataException(errorString);
        }
        
		// Accepted expression kinds. Nested data items and constant expressions are allowed only
		// when the model's structure is relational; anything else throws with the expression's
		// class name in the message.
		if (expression != null
				&& !(expression instanceof Column
						|| expression instanceof Dimension
						|| expression instanceof Hierarchy
						|| expression instanceof Level
						|| expression instanceof Measure
                        || (expression instanceof DataItem && getModel().getStructure().isRelational()) //only allow dataitem inside a dataitem for relational model
						|| (expression instanceof ConstantExpression && getModel().getStructure().isRelational()) //only allow constantexpr inside a dataitem for relational model
						|| expression instanceof StringExpression
                        || expression instanceof FunctionCall
                        || expression instanceof FractionOfTotalExpression)) {
            String errorString = IQMetadataResourceBundle.getMessageString(
                    "DataItemUnsupportedExpression.fmt.txt", new String[] //$NON-NLS-1$
                    { expression.getClass().getName() });
            throw new MetadataException(errorString);
        }

        // The field must be assigned before init, because init and the helpers it calls read the
        // expression to derive structure, actions and aggregations.
        this.expression = expression;
        init();

        // no longer dependent on the old expression if the old expression is the end of the line
        // or a BMResource which is now listed as a resource of this data item and which we will
        // always be dependent on
        if (oldExpression != null)
            oldExpression.removeListener(this);

        // now dependent on the new expression if it's the end of the road
        // or, again, a BMResource
        if (expression != null)
            expression.addListener(this);

        fireChangeEvent("The data item's expression changed."); //$NON-NLS-1$
    }
	
	/**
	 * Only relational models are checked. A resolved data item with aggregate usage counts as a
	 * measure, any other resolved data item or a column counts as a category, and unresolved items
	 * are ignored. Example: an expression that references a column and an aggregated data item
	 * throws.
	 */
	protected void checkForBothMeasuresAndCategories(
			ExpressionInterface anExpression) throws MetadataException {

		if (getModel().getStructure().isRelational()) {
			boolean hasCategory = false;
			boolean hasMeasure = false;

			List resources = anExpression.getResources(
					BusinessModelResource.class, 0);
			Iterator resourceIt = resources.iterator();
			while (resourceIt.hasNext()) {
				ExpressionInterface resource = (ExpressionInterface) resourceIt
						.next();
				if (resource instanceof DataItem
						&& !((DataItem) resource).isUnresolved()) {
					if (((DataItem) resource).getUsage() == DataItemActionType.USAGE_AGGREGATE) {
						hasMeasure = true;
					} else {
						hasCategory = true;
					}
				} else if (resource instanceof Column) {
					hasCategory = true;
				}
			}
			if (hasCategory && hasMeasure) {
				throw new MetadataException(
						IQMetadataResourceBundle
								.getStringResource("DataItemMeasureNonMeasure.txt"));
			}
		}
	}

	/** initializes aggregation types and actions supported
	 * @throws MetadataException
	 */
	protected void init() throws MetadataException {
		// Structure comes first because initializeActions and expressionContainsAggregation both
		// branch on it.
		dataItemStructure = getStructure(expression);

		// Sets usage from the structure, rebuilds the valid actions and marks each of them
		// supported, so any action disabled earlier is enabled again.
		this.initializeActions();

		// Sort direction and aggregation are reset, and the aggregation lists are rebuilt from the
		// new expression, every valid function starting out supported.
		sortDirection = DataItemActionType.SORT_NONE;
		aggregationType = null;
		initializeValidAggregationTypes();
		initializeSupportedAggregationTypes();

		// Fallback order: detail, then category, then aggregate. Example: a column whose
		// expression already aggregates gets usage detail from initializeActions, but detail and
		// category were removed from its valid actions, so usage becomes aggregate.
		if (!validActions.contains(usage)) {
			if (validActions.contains(DataItemActionType.USAGE_DETAIL)) {
				usage = DataItemActionType.USAGE_DETAIL;
			} else if (validActions
					.contains(DataItemActionType.USAGE_CATEGORY)) {
				usage = DataItemActionType.USAGE_CATEGORY;
			} else if (validActions
					.contains(DataItemActionType.USAGE_AGGREGATE)) {
				usage = DataItemActionType.USAGE_AGGREGATE;
				// Only the aggregate fallback picks a function, taking the first valid one; the
				// list is sorted by label, so that is the first by label.
				if (aggregationType == null
						&& validAggregationTypes.size() > 0) {
					aggregationType = (Function) (validAggregationTypes.get(0));
					supportedAggregationTypes.put(aggregationType, Boolean.TRUE);
				}
			}
		}

		// Clears a format that no longer fits. Example: "$CHAR20." kept from a character
		// expression becomes invalid once the expression is numeric, so format is set to null.
		if (!isValidFormat(getFormat())) {
			format = null;
		}
	}

	/**
	 * Returns the structure of the first element of the list whose structure
	 * can be determined, or <code>null</code> if there is none.
	 * 
	 */
	private StructureOfDataItem getStructure(List expr) {
		// Tries the elements in order until one yields a structure; an empty list gives null.
		// Because getStructure(Object) returns null only when a nested data item reports null, the
		// loop usually stops after the first element.
		StructureOfDataItem itemStruct = null;

		// If an element's structure cannot be determined get the next
		// element's structure
		int i = 0;
		while (i < expr.size() && itemStruct == null) {
			Object o = expr.get(i);

			itemStruct = getStructure(o);
			i++;
		}

		return itemStruct;
	}

	/**
	 * Returns the structure of a data item determined by looking at the type of
	 * the specified object: DataItem, Column, Dimension, Hierarchy, Level,
	 * Measure or StringExpression. Defaults to STRUCTURE_COLUMN.
	 * 
	 * 
	 * @return the structure of the data item
	 */
	private StructureOfDataItem getStructure(Object o) {
		// A null object matches no branch below, so a missing expression gives the column
		// structure.
		StructureOfDataItem itemStruct = StructureOfDataItem.STRUCTURE_COLUMN; // default
		// to
		// column

		if (o instanceof Column) {
			itemStruct = StructureOfDataItem.STRUCTURE_COLUMN;
		} else if (o instanceof ConstantExpression) {
			itemStruct = StructureOfDataItem.STRUCTURE_COLUMN;
		} else if (o instanceof DataItem) {
			// A nested data item passes on its own structure, which can be null if that item was
			// never initialised.
			itemStruct = ((DataItem) o).getStructure();
		} else if (o instanceof Dimension) {
			itemStruct = StructureOfDataItem.STRUCTURE_DIMENSION;
		} else if (o instanceof Hierarchy) {
			itemStruct = StructureOfDataItem.STRUCTURE_HIERARCHY;
		} else if (o instanceof Level) {
			itemStruct = StructureOfDataItem.STRUCTURE_LEVEL;
		} else if (o instanceof Measure) {
			itemStruct = StructureOfDataItem.STRUCTURE_MEASURE;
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

		            // On a lookup failure the error is logged, and since dimType stays -1 the
		            // branch below still results in a hierarchy.
		            try {
						dimType = BusinessQueryOLAPUtil.getDimensionType(model,
                            o);
					} catch (MetadataException e) {
						Logger
								.error(
										IQMetadataResourceBundle
												.getStringResource("DataItemErrorExpression.txt"), this); //$NON-NLS-1$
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

	/** {@inheritDoc} */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Copies mutable collections so the clone and the source do not share lists or maps; the
		// member properties and starting level are left as the superclass clone set them.
		DataItemImpl retVal = (DataItemImpl) super.clone();

		// A BusinessModelResource expression is shared by reference rather than cloned; any other
		// expression is cloned.
		if (expression != null
				&& !(expression instanceof BusinessModelResource)) {
            retVal.expression = (ExpressionInterface) expression.clone();
        }

        retVal.sortCriteria = ListFactory.newList(this.sortCriteria);
        retVal.supportedActions = (Map) ((HashMap) this.supportedActions)
                .clone();
		retVal.validActions = new ArrayList<DataItemActionType>(validActions);

		retVal.validAggregationTypes = ListFactory.newList(validAggregationTypes);
		retVal.supportedAggregationTypes = (Map) ((HashMap) this.supportedAggregationTypes)
                .clone();

        // Goes through the getter, so cloning an unresolved item fails the unresolved check here.
        Lookup lookUp = this.getLookupType();
        if (lookUp != null) {
            lookUp = (Lookup) lookUp.clone();
        }
        retVal.lookupType = lookUp;
		// clone steps
		List oldSteps = getSteps();
		BusinessModel model = getBusinessModel();
		// Steps can only be copied against a business model, so an item with steps and no model
		// cannot be cloned.
		if (oldSteps.size() > 0 && model == null) {
			String[] parm = { getIdentityString() };
			throw new CloneNotSupportedException(
					IQMetadataResourceBundle
							.getMessageString("DataItemReferenceImpl.CannotCloneNotInModel.fmt.txt", //$NON-NLS-1$
									parm));
		}
        // The clone gets a fresh list and each copied step gets the clone as its listener, not the
        // source item.
        retVal.steps = new ArrayList();
        for (Iterator iter = oldSteps.iterator(); iter.hasNext();) {
            StepInterface element = (StepInterface) iter.next();
            if (element != null) {
                try {
                    // A copy failure becomes a CloneNotSupportedException whose cause is the
                    // original MetadataException.
                    element = StepFactory.copyStep(element, model);
                } catch (MetadataException e) {
                    String[] parm = { getIdentityString() };
                    CloneNotSupportedException cne = new CloneNotSupportedException(
                            IQMetadataResourceBundle.getMessageString("DataItemReferenceImpl.CannotCloneAttributes.fmt.txt", //$NON-NLS-1$
                                            parm));
                    cne.initCause(e);
                    throw cne;
                }
            }
            StepManager.addStep(element, retVal.steps);
            element.addListener(retVal);
        }

		return retVal;
	}

	/**
	 * Sets up the default usage and the supported actions for the type of
	 * data item.
	 * <p>
	 * If the <code>dataItemStructure</code> is one of STRUCTURE_COLUMN,
	 * STRUCTURE_DIMENSION or STRUCTURE_HIERARCHY the usage type will be set to
	 * USAGE_DETAIL; if the dataItemStructure is STRUCTURE_LEVEL the usage type
	 * will be set to USAGE_CATEGORY; and if the dataItemStructure is
	 * STRUCTURE_MEASURE the usage type will be set to USAGE_AGGREGATE. Every
	 * valid action is then marked as supported.
	 * </p>
	 */
	protected void initializeActions() throws MetadataException {
		// Clearing first means the map ends up holding exactly the valid actions, each set to
		// true.
		supportedActions.clear();
		// A null structure matches no branch, which leaves usage unchanged.
		if (dataItemStructure == StructureOfDataItem.STRUCTURE_COLUMN
				|| dataItemStructure == StructureOfDataItem.STRUCTURE_DIMENSION
				|| dataItemStructure == StructureOfDataItem.STRUCTURE_HIERARCHY) {
			usage = DataItemActionType.USAGE_DETAIL;
		} else if (dataItemStructure == StructureOfDataItem.STRUCTURE_LEVEL) {
			usage = DataItemActionType.USAGE_CATEGORY;
		} else if (dataItemStructure == StructureOfDataItem.STRUCTURE_MEASURE) {
			usage = DataItemActionType.USAGE_AGGREGATE;
		}

		initializeValidActions();

		// every valid action starts out supported
		int size = this.validActions.size();
		for (int i = 0; i < size; i++) {
			supportedActions.put(validActions.get(i), Boolean.TRUE);
		}
	}

	protected void initializeValidActions() throws MetadataException {
		// The list is replaced, not cleared, so any earlier copy handed out stays as it was.
		validActions = new ArrayList<DataItemActionType>(25);

		DataItemActionType[] actions = null;

		if (dataItemStructure == StructureOfDataItem.STRUCTURE_COLUMN) {
			// A constant-column item gets the column actions without OTHER_LOOKUP.
			if (expression instanceof ConstantExpression) {
				actions = constantColumnActions;
			} else {
				actions = columnActions;
			}
		} else if (dataItemStructure == StructureOfDataItem.STRUCTURE_DIMENSION) {
			actions = dimensionActions;
		} else if (dataItemStructure == StructureOfDataItem.STRUCTURE_HIERARCHY) {
			actions = hierarchyActions;
		} else if (dataItemStructure == StructureOfDataItem.STRUCTURE_LEVEL) {
			actions = levelActions;
		} else if (dataItemStructure == StructureOfDataItem.STRUCTURE_MEASURE) {
			actions = measureActions;
		}

		if (actions != null) {
			int size = actions.length;
			for (int i = 0; i < size; i++) {
				validActions.add(actions[i]);
			}
		}
		// Example: for a column whose expression contains an aggregate, only aggregate usage stays
		// valid, because detail and category are removed.
		if (dataItemStructure == StructureOfDataItem.STRUCTURE_COLUMN
				&& expressionContainsAggregation()) {
			validActions.remove(DataItemActionType.USAGE_DETAIL);
			validActions.remove(DataItemActionType.USAGE_CATEGORY);
		}
	}

	/** {@inheritDoc} */
	public int getExpressionType() {
		// A null expression gives 0 even when formatting is forced; otherwise a forced format
		// reports 3 (character).
		unresolvedCheck();
		int type = 0;
		if (expression != null) {
			if (isFormattingForced()) {
				type = 3;
			} else {
				type = getExpressionTypeFactoringInAggregation(expression,
						usage, aggregationType);
			}
		}

		return type;
	}

	/** {@inheritDoc} */
	public int getExpressionTypeIgnoringFormattingForced() {
		// Skips both the unresolved check and the forced-format override.
		return getExpressionTypeFactoringInAggregation(expression, usage,
				aggregationType);
	}

	/**
	 * Returns the type of expression represented by the data item regardless
	 * how the content of the expression has been affected by factors like
	 * aggregation or formattingForced.
	 * 
	 * @return the type of expression represented by the data item regardless how
	 *         the content of the expression has been affected by factors like
	 *         aggregation or formattingForced.
	 */
	private int getExpressionOnlyType() {
		// Gives the raw type used to choose aggregation functions, so the choice does not depend
		// on the aggregation currently selected.
		int type = 0;
		if (expression != null) {
			type = expression.getExpressionType();
		}

		return type;
	}

	/** {@inheritDoc} */
	public DataItemExtendedType getExtendedType() {
		return extendedType;
	}

	/** {@inheritDoc} */
	public void setExtendedType(DataItemExtendedType extendedType)
			throws MetadataException {
		// Only the read-only check applies here; there is no unresolved check.
		readOnlyCheck();

		if (extendedType == null) {
			throw new IllegalArgumentException(IQMetadataResourceBundle
					.getStringResource("DataItem.NullExtendedType.txt")); //$NON-NLS-1$
		}

		this.extendedType = extendedType;
		fireChangeEvent("The data item's extended type changed."); //$NON-NLS-1$
	}

	/**
	 * {@inheritDoc}
	 */
	public List getResources(Class type, int flags) {
		// Normalises the requested class, gathers matching resources from the expression alone,
		// and returns a new list; steps are not searched.
		type = Utils.verifyResourceClass(type);

		List resources = ListFactory.newList();
		Utils.addResource(resources, expression, type, flags);
		return ListFactory.newList(resources);
	}

	/**
	 * {@inheritDoc}
	 */
	public List getDirectlyReferencedItems() {
		// Collects only the items that the expression refers to directly.
		List ret = IQObjectConvenience.newList();
		Utils.accumulate(ret, expression);
		return ret;
	}

	/**
	 * {@inheritDoc}
	 */
	public void replaceResource(BusinessModelResource oldResource,
			BusinessModelResource newResource, BusinessModel model)
			throws MetadataException {
		// The short form always asks for the nested check.
		replaceResource(oldResource, newResource, model, true);
	}

	/**
	 * {@inheritDoc}
	 */
	public void replaceResource(BusinessModelResource oldResource,
			BusinessModelResource newResource, BusinessModel model,
			boolean needNestedCheck) throws MetadataException {
		readOnlyCheck();

		// Unresolved items are skipped silently, after the read-only check has passed.
		if (isUnresolved()) {
			return;
		}

		// The expression is swapped first, then every step that can reference resources gets the
		// same replacement.
		expression = (ExpressionInterface) Utils.replaceResource(expression,
				oldResource, newResource, model, needNestedCheck);

		if (steps != null) {
			for (int i = 0; i < steps.size(); i++) {
				Object obj = steps.get(i);
				if (obj instanceof BusinessModelResourceReferencer) {
					((BusinessModelResourceReferencer) obj).replaceResource(
							oldResource, newResource, model, needNestedCheck);
				}
			}
		}

	}

	/** {@inheritDoc} */
	@Override
	public List getReasonsUnusable() {
		// Unresolved items report only the superclass reasons; resolved ones can add a missing
		// expression, an invalid format and an invalid usage.
		List rUnusable = super.getReasonsUnusable();
		if (!isUnresolved()) {
			if (expression == null) {
				rUnusable
						.add(new Reason(
								this,
								2,
								16,
								"DataItemNoExpression.fmt.txt", //$NON-NLS-1$
								new String[] { getIdentityString() }));
            } else {
                addReasonsForReferencedObject(rUnusable, expression);
            }

				// Example: "$." is valid while usage is detail on a character column, but it fails
				// once usage is aggregate with a function whose signature returns a numeric type.
				if (!isValidFormat(this.format)) {
					rUnusable
							.add(new Reason(
									this,
									2,
									27,
									"DataItem.InvalidFormat.fmt.txt", //$NON-NLS-1$
									new String[] { this.format, getLabel() }));
				}
				
				// Reports a usage that is null or not marked supported.
				if (!isValidUsage(usage)) {
					rUnusable
							.add(new Reason(
									this,
									2,
									70,
									"DataItem.InvalidUsage.fmt.txt", //$NON-NLS-1$
									new String[] { getLabel() }));
				}
			}

		return rUnusable;
	}

	/** {@inheritDoc} */
	protected boolean isValidUsage(DataItemActionType pUsage) {
		// Relies on isActionSupported, which is false for any action missing from the supported
		// map.
		boolean toReturn = true;
		if (pUsage == null || !isActionSupported(pUsage)) {
			toReturn = false;
		}

		return toReturn;
	}

	/** {@inheritDoc} */
	protected String getWriteElementName() {
		return ELEMENT_DATA_ITEM;
	}

	/** {@inheritDoc} */
	protected String getWriteUseElementName() {
		return ELEMENT_DATA_ITEM_USE;
	}

	/** {@inheritDoc} */
	@Override
	public Element write(Element parent,
			BusinessModelResourceList resourceList) throws MetadataException {
		// Superclass attributes come first, then this item's scalar attributes, supported maps,
		// expression, sort criteria, steps, lookup and the optional OLAP parts.
		Element ret = super.write(parent, resourceList);

		IQObjectConvenience.setAttr(ret, ATTR_FORMAT, format);
		IQObjectConvenience.setAttr(ret, ATTR_SORT_DIRECTION, sortDirection
				.getPersistentForm());
		IQObjectConvenience.setAttr(ret, ATTR_USAGE, usage == null ? null : usage.getPersistentForm());
		IQObjectConvenience.setBooleanAttr(ret, ATTR_FORMATTING_FORCED,
				formattingForced);
		IQObjectConvenience.setAttr(ret, ATTR_EXTENDED_TYPE, extendedType
				.getPersistentForm());
		IQObjectConvenience.setAttr(ret, ATTR_STRUCTURE, dataItemStructure == null ? null : dataItemStructure
				.getPersistentForm());

		// The aggregate function is stored by ID; read resolves it again through the server
		// properties.
		if (aggregationType != null) {
			IQObjectConvenience.setAttr(ret, ATTR_AGGREGATE_FUNCTION,
					aggregationType.getID());
		}

		IQObjectConvenience.setAttr(ret, ATTR_RESULT_SET_ID, resultSetID);

		// Save supported actions for this Data Item.
		Element nodeActions = IQObjectConvenience.newSubelement(ret,
                ELEMENT_SUPPORTED_ACTIONS);
        // Entries are sorted by their string form because HashMap iteration order is not fixed,
        // which keeps the written XML stable between saves.
        List entries = new ArrayList(supportedActions.entrySet());
        Utils.sortListUsingToString(entries);
        for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            DataItemActionType action = (DataItemActionType) entry.getKey();

            Boolean supported = (Boolean) entry.getValue();
            IQObjectConvenience.setBooleanAttr(nodeActions, action.getPersistentForm(), supported
					.booleanValue());
		}

		Element nodeAggs = IQObjectConvenience.newSubelement(ret,
                ELEMENT_SUPPORTED_AGGREGATE_FUNCTIONS);
        entries = new ArrayList(supportedAggregationTypes.entrySet());
        Utils.sortListUsingToString(entries);
		for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
			Map.Entry entry = (Map.Entry) iterator.next();
			Function aggregate = (Function) entry.getKey();

			Boolean supported = (Boolean) entry.getValue();
			IQObjectConvenience.setBooleanAttr(nodeAggs, aggregate.getID(),
					supported.booleanValue());
		}

		// The Expr element is always written; read treats an element without exactly one child as
		// a null expression.
		Element exprNode = IQObjectConvenience.newSubelement(ret, ELEMENT_EXPR);
		ExpressionPersistence03 exprIO = new ExpressionPersistence03(getModel());
		exprIO.writeExpr(expression, exprNode, resourceList);

		// Example: criteria ["a","b"] become one SortCriteria element with crit0="a" and
		// crit1="b".
		if (this.sortCriteria.size() > 0) {
			Element sortCriListNode = IQObjectConvenience.newSubelement(ret,
                    ELEMENT_SORT_CRITERIA_LIST);
			for (Iterator iter = this.sortCriteria.iterator(); iter.hasNext();) {
				String[] critArray = (String[]) iter.next();
				Element sortCri = IQObjectConvenience.newSubelement(
						sortCriListNode, ELEMENT_SORT_CRITERIA);
				for (int i = 0; i < critArray.length; i++) {
					IQObjectConvenience.setAttr(sortCri, "crit" + i, //$NON-NLS-1$
							critArray[i]);
				}
			}
		}

		if (steps.size() > 0) {
			Element stepNode = IQObjectConvenience
					.newSubelement(ret, ELEMENT_STEPS);
			for (Iterator iterator = steps.iterator(); iterator.hasNext();) {
				StepInterface step = (StepInterface) iterator.next();
				step.write(stepNode, resourceList);
			}
		}

		if (this.lookupType != null) {
			this.lookupType.write(ret, resourceList);
		}

		// Member properties and a starting level each raise the saved model version to
		// VERSION_913_2.
		if (this.memberProperties.size() > 0) {
			Element memberPropsNode = IQObjectConvenience.newSubelement(ret,
                    ELEMENT_MEMBER_PROPERTIES);
            IQObjectConvenience.setMultiValueAttr(memberPropsNode, ATTR_MEMBER_PROPERTIES_LIST,
                    this.memberProperties);
			resourceList.adjustModelVersion(ModelVersion.VERSION_913_2);
		}

		if (this.startingLevel != null) {
			Element startingLevelNode = IQObjectConvenience.newSubelement(ret,
                    ELEMENT_STARTING_LEVEL);
			this.startingLevel.writeUse(startingLevelNode, resourceList);
			resourceList.adjustModelVersion(ModelVersion.VERSION_913_2);
		}

		return ret;
	}

	/** {@inheritDoc} */
	public void read(Element element, Map idToResourceMap)
			throws MetadataException {
		// Resets state before the superclass reads its part, so nothing from a previous state
		// leaks into fields that read leaves alone.
		reinit();

		super.read(element, idToResourceMap);

		BusinessModelImpl model = getModel();
		ExpressionPersistence03 exprIO = new ExpressionPersistence03(model);
		Element exprNode = IQObjectConvenience.getFirstSubelementNamed(element,
                ELEMENT_EXPR);
        List exprElems = IQObjectConvenience.getSubelements(exprNode);
        // Only a single child is read as the expression, and the item then listens to it for
        // resource replacement.
        if (exprElems.size() == 1) {
            expression = exprIO.read((Element) exprElems.get(0), 
                    idToResourceMap);
            // If dependent on a BusinessModelResource, add listener for
            // replacement
            // of the resource.
            expression.addListener(this);
        } else {
            expression = null;
        }

        // A persisted structure wins over one derived from the expression.
        String structure = IQObjectConvenience.getAttr(element, ATTR_STRUCTURE);
        if (structure != null)
            dataItemStructure = StructureOfDataItem.fromPersistentForm(structure);
        else
            dataItemStructure = getStructure(expression);

        // Valid lists are rebuilt from the read expression, but the supported maps come from the
        // XML below, and initializeActions is not called, so the stored usage is kept.
        initializeValidActions();
        initializeValidAggregationTypes();

        format = IQObjectConvenience.getAttr(element, ATTR_FORMAT);
		DataItemActionType action = null;
		String str = IQObjectConvenience.getAttr(element, ATTR_SORT_DIRECTION);
		// An absent sort attribute leaves the sort direction as it was after reinit.
		if (str != null) {
			sortDirection = DataItemActionType.fromPersistentForm(str);
		}
		str = IQObjectConvenience.getAttr(element, ATTR_USAGE);
		if (str != null) {
			usage = DataItemActionType.fromPersistentForm(str);
		}

		formattingForced = IQObjectConvenience.getBooleanAttr(element,
				ATTR_FORMATTING_FORCED, false);

		// get the Aggregation
		str = IQObjectConvenience.getAttr(element, ATTR_AGGREGATE_FUNCTION);
		// The function is resolved by ID through the model's server properties.
		if (str != null) {
			ServerProperties serverProps = model.getServerProperties();
			aggregationType = serverProps.getFunctionByID(str);
		}

		// Items written without a result set ID fall back to the intra-model ID.
		this.resultSetID = IQObjectConvenience.getAttr(element,ATTR_RESULT_SET_ID);
		if (resultSetID == null) {
			// fall back to the intra-model ID
			resultSetID = getIntraModelID();
		}

        Element supportedActionsElem = IQObjectConvenience.getFirstSubelementNamed(
                element, ELEMENT_SUPPORTED_ACTIONS);

        // Each attribute name is parsed as an action; names that do not parse are skipped, and
        // listed actions keep their stored true or false value.
        supportedActions.clear();
        if (supportedActionsElem != null && supportedActionsElem.hasAttributes()) {
            NamedNodeMap attributes = supportedActionsElem.getAttributes();
            int numAttributes = attributes.getLength();
            for (int i = 0; i < numAttributes; i++) {
                Node curNode = attributes.item(i);
                if (curNode.getNodeType() != Node.ATTRIBUTE_NODE) {
                    continue;
                }
                String actionText = curNode.getNodeName();
                action = DataItemActionType.fromPersistentForm(actionText);
                if (action != null) {
                    Boolean actionSupported = IQObjectConvenience.getBooleanAttr(
                            supportedActionsElem, actionText);
                    supportedActions.put(action, actionSupported);
                }
            }
        }

		// Models persisted before VERSION_912 lack the OTHER_FORMAT action;
		// for column and measure data items it is marked supported so that
		// it is written out with the model.
		if (model.getLastPersistedModelVersion().earlierThan(
				ModelVersion.VERSION_912)
				&& (dataItemStructure == StructureOfDataItem.STRUCTURE_COLUMN || dataItemStructure == StructureOfDataItem.STRUCTURE_MEASURE)) {
			// This only writes a value into the map; it does not check the action arrays.
			supportedActions.put(DataItemActionType.OTHER_FORMAT, new Boolean(
					true));
		}

        Element supportedAggregateElem = IQObjectConvenience.getFirstSubelementNamed(
                element, ELEMENT_SUPPORTED_AGGREGATE_FUNCTIONS);
        // Same scheme for aggregation: attribute names are function IDs, and IDs not found in the
        // server properties are skipped.
        supportedAggregationTypes.clear();
        ServerProperties serverProps = model.getServerProperties();
        if (supportedAggregateElem != null && supportedAggregateElem.hasAttributes()) {
            NamedNodeMap attributes = supportedAggregateElem.getAttributes();
            int numAttributes = attributes.getLength();
            for (int i = 0; i < numAttributes; i++) {
                Node curNode = attributes.item(i);
                if (curNode.getNodeType() != Node.ATTRIBUTE_NODE) {
                    continue;
                }
                String aggregateText = curNode.getNodeName();
                Function aggregateFunc = serverProps.getFunctionByID(aggregateText);
                if (aggregateFunc != null) {
                    Boolean aggregateSupported = IQObjectConvenience.getBooleanAttr(
                            supportedAggregateElem, aggregateText);
                    supportedAggregationTypes.put(aggregateFunc, aggregateSupported);
                }
            }
        }

        Element sortCriListElem = IQObjectConvenience.getFirstSubelementNamed(element,
                ELEMENT_SORT_CRITERIA_LIST);
        sortCriteria.clear();
        if (sortCriListElem != null) {
            List elements = IQObjectConvenience.getSubelements(sortCriListElem);
            for (int e = 0; e < elements.size(); e++) {
                Element critElem = (Element) (elements.get(e));
                // Reads crit0, crit1 and so on until the first missing index. Example: crit0,
                // crit1 and crit3 give a two-element array, because the gap at crit2 ends the
                // scan.
                int i = 0;
                List tmpCrit = new ArrayList();
                while (i != -1) {
                    String crit = IQObjectConvenience.getAttr(critElem, "crit" + //$NON-NLS-1$
                            i);
					if (crit == null) {
						i = -1;
					} else {
						tmpCrit.add(crit);
						i++;
					}
				}
				String[] stringCrit = new String[tmpCrit.size()];
				for (int j = 0; j < tmpCrit.size(); j++) {
					String crit = (String) tmpCrit.get(j);
					stringCrit[j] = crit;
				}
				sortCriteria.add(stringCrit);
			}
		}

        Element stepsElem = IQObjectConvenience.getFirstSubelementNamed(element,
                ELEMENT_STEPS);
		// A step that the factory returns as null is skipped; each kept step gets this item as a
		// listener.
		steps.clear();
		if (stepsElem != null) {
			List stepsIter = IQObjectConvenience.getSubelements(stepsElem);
			for (Iterator iter = stepsIter.iterator(); iter.hasNext();) {
				Element element2 = (Element) iter.next();
				StepInterface step = StepFactory.read(element2,
                        idToResourceMap, model);
                if (step != null) {
                    steps.add(step);
                    step.addListener(this);
                }
            }
        }

        Element lookupElem = IQObjectConvenience.getFirstSubelementNamed(element,
                "Lookup"); //$NON-NLS-1$
        // Without a Lookup element the lookup goes back to lookup by data item rather than keeping
        // the previous value.
        if (lookupElem != null)
            this.lookupType = Lookup.read(lookupElem, idToResourceMap);
        else
            // no lookup element: behave as LOOKUP_BY_DATA_ITEM
            this.lookupType = new LookupByDataItem();

        String extendedTypeStr = IQObjectConvenience.getAttr(element,
                ATTR_EXTENDED_TYPE);
        if (extendedTypeStr != null) {
            this.extendedType = DataItemExtendedType.fromPersistentForm(extendedTypeStr);
        } else {
            this.extendedType = DataItemExtendedType.NONE;
        }

		Element memberPropertiesElem = IQObjectConvenience
				.getFirstSubelementNamed(element, ELEMENT_MEMBER_PROPERTIES);
		// When the element is absent, member properties are left as they were after reinit.
		if (memberPropertiesElem != null) {
            this.memberProperties = IQObjectConvenience.getMultiValueAttr(
                    memberPropertiesElem, ATTR_MEMBER_PROPERTIES_LIST);
        }

        Element startingLevelElem = IQObjectConvenience.getFirstSubelementNamed(
                element, ELEMENT_STARTING_LEVEL);
        // Only the first child element is read, and it is cast to Level.
        if (startingLevelElem != null) {
            List elementsMembers = IQObjectConvenience.getSubelements(startingLevelElem);
            this.startingLevel = (Level) exprIO.read((Element) elementsMembers
                    .get(0), idToResourceMap);
        } else {
			this.startingLevel = null;

        }
    }

	/** {@inheritDoc} */
	public boolean isCalculatedItem() {
		// True for a string expression that reports itself calculated, for any function call, and
		// for a nested data item.
		unresolvedCheck();
		return ((expression instanceof StringExpression && ((StringExpression) expression)
				.isCalculatedItem())
				|| expression instanceof FunctionCall || expression instanceof DataItem);
	}

	/**
	 * Returns list of supported data item action types.
	 * 
	 * @return list of supported data item action types as List of
	 *         <code>DataItemActionType</code>.
	 */
	public List getSupportedActionsList() {
		// Returns only the actions mapped to true, in HashMap order.
		unresolvedCheck();
		List foo = ListFactory.newList();
		Set entrySet = supportedActions.entrySet();

		for (Iterator i = entrySet.iterator(); i.hasNext();) {
			Map.Entry obj = (Map.Entry) i.next();
			Boolean bool = (Boolean) obj.getValue();
			if (bool.booleanValue()) {
				foo.add(obj.getKey());
			}
		}

		return ListFactory.newList(foo);
	}

	public List getValidActions() {
		unresolvedCheck();
		return new ArrayList<DataItemActionType>(validActions);
	}

	/** {@inheritDoc} */
	public boolean isActionSupported(DataItemActionType action) {
		// A null action throws rather than returning false.
		unresolvedCheck();
		if (action == null) {
			throw new IllegalArgumentException(IQMetadataResourceBundle
					.getStringResource("DataItemNullActionType.txt")); //$NON-NLS-1$
		}

		boolean toReturn = false;
        int counter = 0;
        Boolean bool = (Boolean) supportedActions.get(action);
        if (bool != null) {
            toReturn = bool.booleanValue();
        }
        return toReturn;
    }

	/**
	 * Marks the specified action to be supported or not supported by this data
	 * item. Does not support unresolved data items. An action that is not
	 * valid for this data item cannot be marked supported.
	 * 
	 * @param action
	 *            the <code>DataItemActionType</code> to be marked supported or
	 *            not supported
	 * @param supportedP
	 *            a boolean indicating if the value should be supported or not
	 * 
	 * @throws MetadataException
	 *             if an action that is not valid for this data item is marked
	 *             supported
	 */
	public void setActionSupported(DataItemActionType action,
			boolean supportedP) throws MetadataException {
		// An expression is required. For an action not in the map, false is accepted as a no-op
		// while true throws; a change event fires even on the no-op path.
		readOnlyCheck();
		unresolvedCheck();

		if (expression == null) {
			String errorString = IQMetadataResourceBundle.getMessageString(
					"DataItemExpressionNull.fmt.txt", new String[] { getLabel() }); //$NON-NLS-1$
			throw new IllegalStateException(errorString);
		}

		if (action == null) {
			throw new IllegalArgumentException(IQMetadataResourceBundle
					.getStringResource("DataItemActionTypeNotSpecified.txt")); //$NON-NLS-1$
		}

		// Example: on a measure item, SORT_ASCENDING is not in the map, so
		// setActionSupported(SORT_ASCENDING, false) changes nothing, but passing true throws.
		if (!supportedActions.containsKey(action)) {
			// this is only an issue if the caller attempts to
			// set an unsupported action to true (supported). We don't care
			// if the caller tries to set an unsupported action to false
			// (not supported) because it is already false.
			if (supportedP == true) {
				String actionName = action.toString();
				String errorString = IQMetadataResourceBundle
						.getMessageString(
								"DataItemActionTypeInvalid.fmt.txt", new String[] { actionName }); //$NON-NLS-1$
				throw new MetadataException(errorString);
			}
		} else {
			supportedActions.put(action, new Boolean(supportedP));
		}
		fireChangeEvent("The data item's supported actions changed."); //$NON-NLS-1$
	}

	/**
	 * Sets the sort criteria for this data item. Does not support
	 * unresolved(dirty) data items.
	 * 
	 * @param criteria
	 *            a <code>List</code> of <code>String[]</code>
	 * 
	 * @throws MetadataException
	 *             if SORT_CRITERIA is not supported
	 * @throws IllegalArgumentException
	 *             if the list contains an element that is not a String[]
	 */
	public void setSortCriteria(List criteria) throws MetadataException {
		readOnlyCheck();
		unresolvedCheck();

		// SORT_CRITERIA appears only in the dimension, hierarchy and level action arrays, so
		// column and measure items always fail here.
		if (!isActionSupported(DataItemActionType.SORT_CRITERIA)) {
			throw new MetadataException(IQMetadataResourceBundle
					.getStringResource("DataItemSortCriteriaNotEnabled.txt")); //$NON-NLS-1$
        }

        criteria = Utils.getGoodInputList(criteria);

        // Every element must be a String[], the shape write expects.
        Utils.ensureProperArgumentTypes(criteria,
                new Class[] { String[].class });

        this.sortCriteria = criteria;

        fireChangeEvent("The data item's sort criteria changed."); //$NON-NLS-1$
    }

	/** {@inheritDoc} */
	public List getSortCriteria() {
		unresolvedCheck();
		return Utils.getGoodInputList(sortCriteria);
	}

	/** {@inheritDoc} */
	public DataItemActionType getSortDirection() {
		unresolvedCheck();
		return sortDirection;
	}

	/**
	 * {@inheritDoc}
	 */
    public void setLabel(String label) 
    throws MetadataException
    {
        // Needs server properties; checks the length limit, then the character rules, and only
        // then lets the superclass store the label.
        readOnlyCheck();
        unresolvedCheck();
        
        ServerProperties configuration = getModel().getServerProperties();
        if (configuration == null) {
            throw new MetadataException(IQMetadataResourceBundle.getStringResource("DataItemReferenceImpl.ServerPropertiesNotFound.txt")); //$NON-NLS-1$
        }
        
        // --- Check length limit
        String maxLength = configuration.getServerAttributeValue(ServerAttribute.CAPTION_LABEL_MAX_LENGTH);
        if (maxLength != null) {
            
            // - Need to take max length here, and subtract off 2 away.
            int length = (new Integer(maxLength)).intValue() - 2;
            String maxLen = Integer.toString(length);
            
            if (label != null && label.length() > length) {
                String message = IQMetadataResourceBundle.getMessageString("DataItemReferenceImplTooLongLabel.fmt.txt", //$NON-NLS-1$
                        new String[] {maxLen}); 
                Logger.error(message, this);
                throw new MetadataException(message);
            }
        }
        
        // --- Check bad chars
        String charRules = configuration.getServerAttributeValue(ServerAttribute.CAPTION_LABEL_VALID_CHARS_RULE_ATTR);
        if (charRules != null) {
            // A non-null Reason means the label broke a character rule, and its text goes into the
            // exception message.
            Reason r = configuration.validateByRules(label, charRules);
            if (r != null) {
                String message = IQMetadataResourceBundle.getMessageString("DataItemReferenceImpl.InvalidLabelChars.fmt.txt", //$NON-NLS-1$
                        new String[] {r.getReasonString()});
                Logger.error(message, this);
                throw new MetadataException(message);
            }
        }
        
        super.setLabel(label);
    }
    

    /**
     * Sets the sort direction of this data item.
     * 
     * @param sortDirection
     * @throws MetadataException
     */
	public void setSortDirection(DataItemActionType sortDirection)
			throws MetadataException {

		// Checks run in order: expression present (IllegalStateException), argument non-null,
		// argument is a sort action, then the action is marked supported.
		readOnlyCheck();
		unresolvedCheck();

		if (expression == null) {
			String errorString = IQMetadataResourceBundle.getMessageString(
					"DataItemExpressionNullForSortDirection.fmt.txt", //$NON-NLS-1$
					new String[] { getLabel() });
			throw new IllegalStateException(errorString);
		}

		if (sortDirection == null) {
			throw new IllegalArgumentException(IQMetadataResourceBundle
					.getStringResource("DataItemNullSortDirection.txt")); //$NON-NLS-1$
        }

        if (! DataItemActionType.ALL_SORT_TYPE_ACTIONS.contains(sortDirection)) {
            
            throw new IllegalArgumentException(
                IQMetadataResourceBundle.getStringResource("DataItem.InvalidDataItemActionType.txt")); //$NON-NLS-1$
        }
        
		if (!isActionSupported(sortDirection)) {
			throw new MetadataException(IQMetadataResourceBundle
					.getStringResource("DataItemSortDirectionNotEnabled.txt")); //$NON-NLS-1$
		}

		this.sortDirection = sortDirection;

		fireChangeEvent("The data item's sort direction changed."); //$NON-NLS-1$
	}

	/** {@inheritDoc} */
	public DataItemActionType getUsage() {
		unresolvedCheck();
		return usage;
	}

	/** {@inheritDoc} */
	public void setUsage(DataItemActionType usage) throws MetadataException {
		// Null skips every check and clears usage; setting usage does not touch the aggregation
		// type.
		readOnlyCheck();
		unresolvedCheck();

		if (usage != null) {
			
			if (Logger.isDebugEnabled(this))
                Logger.debug("DataItemImpl.setUsage(" + usage + ")", this); //$NON-NLS-1$ //$NON-NLS-2$
            
            if (expression == null) {
				String errorString = IQMetadataResourceBundle.getMessageString(
						"DataItemExpressionNullForUsage.fmt.txt", //$NON-NLS-1$
						new String[] { getLabel() });
				throw new IllegalStateException(errorString);
			}

            // Rejects actions that are not usage types before checking whether they are supported.
            if (! DataItemActionType.ALL_USAGE_ACTIONS.contains(usage)) {
            
                throw new IllegalArgumentException(
                    IQMetadataResourceBundle.getStringResource("DataItem.InvalidDataItemActionType.txt")); //$NON-NLS-1$
            }
            
			if (!isActionSupported(usage)) {
				String errorString = IQMetadataResourceBundle.getMessageString(
						"DataItemUsageNotEnabled.fmt.txt", //$NON-NLS-1$
						new String[] { usage.toString() });
				throw new MetadataException(errorString);
			}
		}

		this.usage = usage;
		fireChangeEvent("The data item's usage changed."); //$NON-NLS-1$
	}

	/** {@inheritDoc} */
	public boolean isFormattingForced() {
		return formattingForced;
	}

	/** {@inheritDoc} */
	public void setFormattingForced(boolean force) throws MetadataException {
		readOnlyCheck();
		unresolvedCheck();

		// Only column-structured items can force formatting.
		if (getStructure() != StructureOfDataItem.STRUCTURE_COLUMN) {
			Object[] argument = new Object[] { getIdentityString() };
			String errorString = IQMetadataResourceBundle.getMessageString(
					"DataItem.FormattingForcedNotAllowed.fmt.txt", argument); //$NON-NLS-1$
			throw new MetadataException(errorString);
		}

		this.formattingForced = force;
		fireChangeEvent("This data item's attribute \"formatting forced\" has changed."); //$NON-NLS-1$
	}

	/** {@inheritDoc} */
	public Function getAggregationType() {
		unresolvedCheck();
		return aggregationType;
	}

	/** {@inheritDoc} */
	public void setAggregationType(Function aggregation)
			throws MetadataException {
		readOnlyCheck();
		unresolvedCheck();

		// An expression is required; a null aggregation then clears the choice with no support
		// check.
		if (expression == null) {
			String errorString = IQMetadataResourceBundle.getMessageString(
					"DataItemExpressionNullAggregation.fmt.txt", //$NON-NLS-1$
					new String[] { getLabel() });
			throw new IllegalStateException(errorString);
		}
		if (aggregation != null) {
			// Any non-null function must be mapped to true in the supported aggregation map.
			if (!isAggregationTypeSupported(aggregation)) {
				String errorString = IQMetadataResourceBundle
						.getMessageString(
								"DataItemAggregationNotEnabled.fmt.txt", //$NON-NLS-1$
								new String[] { aggregation.getLabel() });
				throw new MetadataException(errorString);
			}
		}
		this.aggregationType = aggregation;
		fireChangeEvent("The data item's aggregation type changed."); //$NON-NLS-1$
	}

	/** {@inheritDoc} */
	public List getValidAggregationTypes() {
		unresolvedCheck();
		return Utils.getGoodInputList(validAggregationTypes);
	}

	/** {@inheritDoc} */
	public List getSupportedAggregationTypesList() {
		unresolvedCheck();
		List foo = ListFactory.newList();
		Set entrySet = supportedAggregationTypes.entrySet();

		for (Iterator i = entrySet.iterator(); i.hasNext();) {
			Map.Entry obj = (Map.Entry) i.next();
			Boolean bool = (Boolean) obj.getValue();
			if (bool.booleanValue()) {
				foo.add(obj.getKey());
			}
		}

		return ListFactory.newList(foo);
	}

	/** {@inheritDoc} */
	public void setAggregationTypeSupported(Function aggregation,
			boolean supportedP) throws MetadataException {
		// Same pattern as setActionSupported: an absent function accepts false as a no-op and
		// throws on true, and the event fires either way.
		readOnlyCheck();
		unresolvedCheck();

		if (Logger.isDebugEnabled(this)) {
			String supported = " " + supportedP;
			String debugMessage = IQMetadataResourceBundle.getMessageString(
					"DataItemAggregationSupport.fmt.txt", //$NON-NLS-1$
					new String[] { aggregation.toString(), supported });
			Logger.debug(debugMessage, this);
		}

		if (!supportedAggregationTypes.containsKey(aggregation)) {
			// this is only an issue if the caller attempts to
			// set an unsupported aggregation action to true (supported). We
			// don't care
			// if the caller tries to set an unsupported action to false
			// (not supported) because it is already false.
			if (supportedP == true) {
				String errorString = IQMetadataResourceBundle
						.getMessageString(
								"DataItemAggregationNotValidOrSupport.fmt.txt", //$NON-NLS-1$
								new String[] { aggregation.toString() });
				throw new MetadataException(errorString);
			}
		} else {
			supportedAggregationTypes.put(aggregation, new Boolean(supportedP));
		}
		fireChangeEvent("The data item's list of supported/enabled aggregation types changed."); //$NON-NLS-1$
	}

	/** {@inheritDoc} */
	public boolean isAggregationTypeSupported(Function aggregation) {
		// A function missing from the map, null included, gives false.
		unresolvedCheck();
		boolean toReturn = false;
		Boolean aggSupported = (Boolean) supportedAggregationTypes
				.get(aggregation);
		if (aggSupported != null && aggSupported.booleanValue()) {
			toReturn = true;
		}

		return toReturn;
	}

	/** {@inheritDoc} */
	public List getMemberProperties() throws MetadataException {
		// Returns a new list so callers cannot change the stored properties through it.
		return IQObjectConvenience.newList(memberProperties);
	}

	/** {@inheritDoc} */
	public Level getStartingLevel() throws MetadataException {
		return this.startingLevel;
	}

	/** {@inheritDoc} */
	public void setMemberProperties(List memberProps) throws MetadataException {
		// Elements must be Strings, and the expression must be a hierarchy.
		memberProps = Utils.getGoodInputList(memberProps);
		Utils.ensureProperArgumentTypes(memberProps,
				new Class[] { String.class });

		if (!(this.expression instanceof Hierarchy)) {
			String errorString = IQMetadataResourceBundle
					.getStringResource("DataItemExpressionInvalidForMemberProps.txt"); //$NON-NLS-1$
			throw new MetadataException(errorString);
		}

		this.memberProperties = memberProps;

		fireChangeEvent("The data item's list of member properties has changed."); //$NON-NLS-1$
	}

	/** {@inheritDoc} */
	public void setStartingLevel(Level startingLevel) throws MetadataException {
		// Only allowed for hierarchy expressions; a null level clears the value.
		if (!(this.expression instanceof Hierarchy)) {
			String errorString = IQMetadataResourceBundle
					.getStringResource("DataItemExpressionInvalidForStartingLevel.txt"); //$NON-NLS-1$
			throw new MetadataException(errorString);
		}

		this.startingLevel = startingLevel;

		fireChangeEvent("The data item's list of member properties has changed."); //$NON-NLS-1$
	}

	/**
	 * Builds the valid aggregation list. Type 2 (numeric) gets the numeric aggregates, any other
	 * non-zero type gets the character ones, and type 0 gets none. If server properties cannot be
	 * read the list stays empty.
	 */
	private void initializeValidAggregationTypes() throws MetadataException {
		List validFunctions = new ArrayList();
		BusinessModel model = getBusinessModel();
		ServerProperties serverProps = null;
		try {
			serverProps = model.getServerProperties();
		} catch (MetadataException e) {
			// in case metadata read problems
		}

		if (serverProps != null) {
			int type = getExpressionOnlyType();

			if (type != 0) {
				if (type == 2) {
					validFunctions = serverProps.getFunctions(
							Category.CAT_AGGREGATE,
							ParameterType.PARM_NUMERIC);
				} else {
					validFunctions = serverProps.getFunctions(
							Category.CAT_AGGREGATE, ParameterType.PARM_CHAR);
				}
			}

			// cannot apply aggregation twice hence set the list to zero size
			// it is useless now in any case.
			if (expressionContainsAggregation()) {
				validFunctions.clear();
			}

			// Constant, already-aggregated and string expressions also get the internal
			// aggregation functions, when the server defines them.
			if (isExpressionConstant() || expressionContainsAggregation()
					|| (expression instanceof StringExpression)) {

				// put the internal aggregation functions at the front of the list
				Function override = serverProps
						.getFunctionByNameID(FunctionNameID.INTERNAL_AGGREGATION_ADDITIVE);
				if (override != null) {
					validFunctions.add(0, override);
				}

				override = serverProps
						.getFunctionByNameID(FunctionNameID.INTERNAL_AGGREGATION);
				if (override != null) {
					validFunctions.add(0, override);
				}
			}
		}

		// The final sort by label decides the order, so the insert positions above do not survive.
		validAggregationTypes = Arrays.asList(ServerProperties
				.sortFunctionsListByLabel(validFunctions));

	}

    /**
     * Returns whether every business model resource referenced by the
     * expression is a prompt.
     * 
     * @return <code>boolean</code>, true if the expression is null or refers
     *         to nothing but prompts
     */
    private boolean isExpressionConstant() {
        // A null expression counts as constant. Example: an expression that refers only to prompts
        // is constant; one that refers to a column is not. The expression itself is tested too
        // when it is a model resource.
        boolean constant = true;
        if (expression != null) {
            List expRes = expression.getResources(BusinessModelResource.class, 
                    65535);
            if (expression instanceof BusinessModelResource)
                expRes.add(expression);
            for (Iterator iter = expRes.iterator(); iter.hasNext();) {
                Object res = iter.next();
                if (!(res instanceof Prompt)) {
                    constant = false;
                    break;
                }
            }
        }
        return constant;
    }

	/**
	 * Stops at the first hit: a resolved nested data item with aggregate usage, or, for column
	 * structure only, a string expression whose text the server reports as holding an aggregate
	 * function. It reads dataItemStructure, so the structure must be set first.
	 */
	private boolean expressionContainsAggregation() throws MetadataException {
		boolean result = false;
		if (this.expression != null) {
			List terms = IQObjectConvenience.newList();
			Utils.addResource(terms, this.expression,
                    ExpressionInterface.class, 65533);
            for (Iterator termIt = terms.iterator(); termIt.hasNext()
                    && result == false;) {
				Object term = termIt.next();

				if (term instanceof DataItem) {
					DataItem item = (DataItem) term;

					if (!item.isUnresolved()) {
						if (item.getUsage() == DataItemActionType.USAGE_AGGREGATE)
							result = true;
					}
				} else if (term instanceof StringExpression
						&& (dataItemStructure == StructureOfDataItem.STRUCTURE_COLUMN)) {
					StringExpression stringNode = (StringExpression) term;
                    BusinessModel model = getBusinessModel();
                    ServerProperties properties = model.getServerProperties();
                    if (properties.containsAggregateFunction(stringNode
                            .getText()))
                        result = true;
                }
            }
        }
        return result;
    }

	private void initializeSupportedAggregationTypes() {
		// Every valid function starts out supported, which drops any earlier disabled marks.
		supportedAggregationTypes.clear();

		Iterator iter = validAggregationTypes.iterator();
		while (iter.hasNext()) {
			supportedAggregationTypes.put(iter.next(), new Boolean(true));
		}
	}

	/** {@inheritDoc} */
	public void addStep(StepInterface step) throws MetadataException {
		readOnlyCheck();
		unresolvedCheck();

		// The error message is built before the check so that it can be logged and wrapped if the
		// check fails.
		String errorString = IQMetadataResourceBundle.getMessageString(
				"DataItemBadActionType.fmt.txt", //$NON-NLS-1$
				new String[] { getLabel(), step.toString() });
		try {
			checkStep(step, errorString);
		} catch (MetadataException e) {
			Logger.error(errorString, this);
			throw new MetadataException(e, errorString);
		}

		// The step is stored through StepManager and then gets this item as its listener.
		StepManager.addStep(step, steps);
		step.addListener(this);
		fireChangeEvent("The data item's steps changed."); //$NON-NLS-1$
	}

	/** {@inheritDoc} */
	public StepInterface getStep(int index) {
		unresolvedCheck();

		return StepManager.getStep(index, steps);
	}

	/** {@inheritDoc} */
	public List getSteps() {
		unresolvedCheck();
		return StepManager.getSteps(steps);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Note: this method ignores the parameter.
	 */
	public List getSteps(boolean verticalAggregatesOnly) {
		// The flag has no effect; the result is always the full step list.
		unresolvedCheck();

		return getSteps();
	}

	/** {@inheritDoc} */
	public void setSteps(List newSteps) throws MetadataException {
		// Every new step is checked before anything changes, so one rejected step leaves the old
		// list and its listeners untouched.
		readOnlyCheck();
		unresolvedCheck();

		newSteps = Utils.getGoodInputList(newSteps);
		Utils.ensureProperArgumentTypes(newSteps,
				new Class[] { StepInterface.class });

		for (int i = 0; i < newSteps.size(); i++) {
			StepInterface step = (StepInterface) (newSteps.get(i));

			String errorString = IQMetadataResourceBundle.getMessageString(
					"DataItemBadActionType.fmt.txt", //$NON-NLS-1$
					new String[] { getLabel(), step.toString() });
			try {
				checkStep(step, errorString);
			} catch (MetadataException e) {
				Logger.error(errorString, this);
				throw new MetadataException(e, errorString);
			}
		}

		// Listeners leave the old steps before the list is replaced and are added to the new ones
		// afterwards.
		Utils.removeListenerOnTheseObjects(this, steps);
		StepManager.setSteps(newSteps, steps);
		Utils.addListenerOnTheseObjects(this, newSteps);
		fireChangeEvent("The data item's steps changed."); //$NON-NLS-1$
	}

	/**
	 * Checks that that current data item has enable the valid actions of a
	 * given step by method <code>setActionSupported(DataItemActionType action</code>.
	 * method will throw an exception if the step is in error
	 * 
	 * @param step
	 * @param message
	 * @throws MetadataException
	 */
	private void checkStep(StepInterface step, String message)
			throws MetadataException {

		// Maps each step type to its enabling action: rank to STEP_RANK, member filter to
		// STEP_MEMBER_FILTER, data-based filter to STEP_DATABASED_FILTER, navigation to
		// STEP_NAVIGATE. Any other step type passes without a check.
		if (step instanceof DataItemRankFilter) {
			if (!isActionSupported(DataItemActionType.STEP_RANK)) {
				throw new MetadataException(message);
            }
        } else if (step instanceof DataItemMemberFilter) {
            if (!isActionSupported(DataItemActionType.STEP_MEMBER_FILTER)) {
                throw new MetadataException(message);
            }
        } else if (step instanceof DataItemDataBasedFilter) {
            if (!isActionSupported(DataItemActionType.STEP_DATABASED_FILTER)) {
                throw new MetadataException(message);
            }
        } else if (step instanceof DataItemNavigationFilter) {
            if (!isActionSupported(DataItemActionType.STEP_NAVIGATE)) {
                throw new MetadataException(message);
            }
        } else if (step instanceof CompoundStep) {
            // Only the direct sub-steps of a compound step are checked against the same mapping;
            // each failure logs two messages before throwing.
            List compoundSteps = ((CompoundStep) step).getSteps();
            int length = compoundSteps.size();

            // Check each sub-step's action against the supported actions.
            for (int j = 0; j < length; j++) {
                StepInterface subStep = (StepInterface) (compoundSteps.get(j));
                String[] parm = { getLabel(), subStep.toString() };
                String compoundMessage = IQMetadataResourceBundle
                        .getMessageString("DataItemBadCompound.fmt.txt", parm); //$NON-NLS-1$
                String errorString = IQMetadataResourceBundle
                        .getMessageString(
                                "DataItemBadActionType.fmt.txt", parm); //$NON-NLS-1$

				if (subStep instanceof DataItemRankFilter) {
					if (!isActionSupported(DataItemActionType.STEP_RANK)) {
						Logger.error(compoundMessage, this);
						Logger.error(errorString, this);
						throw new MetadataException(errorString);
                    }
                } else if (subStep instanceof DataItemMemberFilter) {
                    if (!isActionSupported(DataItemActionType.STEP_MEMBER_FILTER)) {
                        Logger.error(compoundMessage, this);
                        Logger.error(errorString, this);
                        throw new MetadataException(errorString);
                    }
                } else if (subStep instanceof DataItemDataBasedFilter) {
                    if (!isActionSupported(DataItemActionType.STEP_DATABASED_FILTER)) {
                        Logger.error(compoundMessage, this);
                        Logger.error(errorString, this);
                        throw new MetadataException(errorString);
                    }
                } else if (subStep instanceof DataItemNavigationFilter) {
                    if (!isActionSupported(DataItemActionType.STEP_NAVIGATE)) {
                        Logger.error(compoundMessage, this);
                        Logger.error(errorString, this);
                        throw new MetadataException(errorString);
                    }
                }
            }
        }
    }

	/** {@inheritDoc} */
	public void removeStep(int index) {
		readOnlyCheck();
		unresolvedCheck();

		// The step is fetched before removal so its listener can still be detached afterwards.
		StepInterface oldStep = StepManager.getStep(index, steps);
		StepManager.removeStep(index, steps);
		if (oldStep != null)
			oldStep.removeListener(this);

		fireChangeEvent("The data item's steps changed."); //$NON-NLS-1$
	}

	/**
	 * Return true is current data item contains an aggregate resource.
	 * 
	 * 
	 * This method searches only for an aggregation resource in the underlying
	 * data item object data structure. This search is within this data item
	 * only. Underlying referenced data items are not searched. This search is
	 * uninfluenced by current aggregation functions i.e. if there is an empty
	 * aggregation function in the data item, then returns false. If current
	 * <i>expression </i> member does not inherit from the form
	 * <code>DataItemContainerExpression</code>, returns false.
	 * 
	 * @return true if data item contains a user-fixed aggregate resource,
	 *         otherwise false.
	 */
	public boolean containsUserTypedAggregation() throws MetadataException {
		boolean containsUserTypedAggregation = false;

		// Only container expressions can hold a user-typed aggregation; any other expression gives
		// false.
		if (this.expression instanceof DataItemContainerExpression) {

			containsUserTypedAggregation = ((DataItemContainerExpression) this.expression)
					.containsUserTypedAggregation();
		}
		return containsUserTypedAggregation;
	}

	/** {@inheritDoc} */
	public List getLeafDataItems() {
		// An item with no aggregation in its expression is its own leaf. A container expression
		// supplies its leaves, with this item used when that list is empty; any other expression
		// also gives this item.
		List leafItems = new ArrayList();
		if (!ObjectUtilities.isAggregationDefinedInExpression(this)) {
			leafItems.add(this);
        } else if (this.expression instanceof DataItemContainerExpression) {

			leafItems
					.addAll(((DataItemContainerExpression) this.expression)
							.getLeafDataItems());
			// Something went wrong, add self into the list.
			if (leafItems.size() == 0)
				leafItems.add(this);

		} else {
			// Something went wrong, add self into the list.
			leafItems.add(this);
		}

		return leafItems;
	}

	/**
	 * Throws a MetadataException if the given format string is not a valid
	 * format string. empty string or null are considered to be valid.
	 * 
	 * @param dataItem
	 *            the data item whose label is used in the error message
	 * @param format
	 *            the format string to check
	 */
	public static void setFormatCheck(DataItem dataItem, String format)
			throws MetadataException {
		// Null or blank formats are accepted; anything else must be parsed by the format utility,
		// and a parse failure becomes a MetadataException that names the format and the item's
		// label.
		if (format == null) {
			return;
		} else if (format.trim().length() == 0) {
			return;
        }
        
        // I just call getFormatAttributes and see if it barfs on the format
        // string.  This will guarantee that I always have sync with the logic
        // that the actual code uses when it parses the format.
        try {
            SASFormatDescriptionUtil.getFormatAttributes(format);
        } catch (Exception ex) {
            String errMessage = IQMetadataResourceBundle.getMessageString(
                "DataItem.InvalidFormat.fmt.txt", //$NON-NLS-1$
                new String[] { format, dataItem.getLabel() });
            MetadataException mue = new MetadataException(ex, errMessage);
            mue.initCause(ex);
            throw mue;
        }
    }

    /**
     * Base this DataItem on the given PhysicalResource and set things up nicely    
     */
    void baseItemOnResource(PhysicalResource physRes) 
    throws MetadataException 
    {
        // Order matters. setExpression runs init, which enables OTHER_FORMAT before setFormat
        // needs it, and the date/time check may replace the expression before ID, label,
        // aggregation and usage are set.
        if (physRes instanceof Column) {
                
            Column column = (Column) physRes;                
            
            // note this will force a call to init()
            setExpression(column);

            setFormat(column.getSasFormat());
            setDateTimeTypeIfNeeded();

            createAndSetIntraModelID(getBusinessModel(), convertName(column.getLabel(), -1));
            setLabel(convertName(column.getLabel(), -1));

            if (column.getSasName() != null && column.getSasName().length() > 0)
                setDescription(IQMetadataResourceBundle.getMessageString("DataItemImpl.PhysicalColumnDesc.fmt.txt", //$NON-NLS-1$
                    new String[]{ column.getSasName() }));
            else setDescription(column.getLabel());

            configureAggregateFunction();

            // The raw expression type is used here, so a retyped date/time column takes the
            // category branch below.
            int expType = getExpression().getExpressionType();
        
            // If a numeric column, and we've not been told that it should be
            // a date, time or datetime, set up its usage as "summarize";
            // otherwise its usage is "group by"
            if (column.getSasType().equals("N") && //$NON-NLS-1$
                    (expType != 4 &&
                    expType != 5 &&
                    expType != 6))
            {
                setUsage(DataItemActionType.USAGE_AGGREGATE);
            }
            else {
                setUsage(DataItemActionType.USAGE_CATEGORY);
            }
            setLookupType(new LookupNotAllowed());
        }

        // for hierarchies and measures, use their various captions
        // in creating the dataItems
        else if (physRes instanceof Measure) {
            // The measure's ID uses the uncapped caption while its label is cut to the server's
            // caption limit.
            Measure measure = (Measure) physRes;
            setExpression(measure);
            createAndSetIntraModelID(getBusinessModel(), 
                    convertName(measure.getMeasureCaption(), -1));
            setLabel(convertName(measure.getMeasureCaption(), getOlapLabelLengthLimit()));
            setDescription(IQMetadataResourceBundle.getMessageString(
                    "DataItemImpl.CubeMeasureDesc.fmt.txt",  //$NON-NLS-1$
                    new String[] {measure.getLabel()}));
            setFormat(measure.getSasFormat());
            setUsage(DataItemActionType.USAGE_AGGREGATE);
        }
        
        else if (physRes instanceof Hierarchy) {
            // A hierarchy gets no format; its usage is category, which the hierarchy action array
            // allows.
            Hierarchy hierarchy = (Hierarchy) physRes;
            setExpression(hierarchy);
            createAndSetIntraModelID(getBusinessModel(), 
                    convertName(hierarchy.getHierarchyCaption(), -1));
            setLabel(convertName(hierarchy.getHierarchyCaption(), getOlapLabelLengthLimit()));
            setDescription(IQMetadataResourceBundle.getMessageString(
                    "DataItemImpl.CubeHierarchyDesc.fmt.txt",  //$NON-NLS-1$
                    new String[] {hierarchy.getLabel()}));
            setUsage(DataItemActionType.USAGE_CATEGORY);
        }
        
        else throw new MetadataException(IQMetadataResourceBundle.getStringResource(
                "DataItemImpl.BadPhysicalResource.txt")); //$NON-NLS-1$
    }


    private void setDateTimeTypeIfNeeded() 
    throws MetadataException
    {
        // Parses the current format and looks up its base description: date maps to 4, time to 5,
        // datetime to 6. A non-zero result rebuilds the expression from its own text with that
        // type and stores it through setExpression, which runs init again.
        SASFormatAttributes formatAttrs = null;
        String format = this.getFormat();
        try {
            if (format != null && format.length() > 0)
                formatAttrs = SASFormatDescriptionUtil.getFormatAttributes(format);
            if (formatAttrs != null) {
                SASFormatDescription formatDescr = 
                    SASFormatDescriptionUtil.getFormatDescription(formatAttrs.getBaseFormatName());
                if (formatDescr != null) {
                    int newType = 0;
                    if (formatDescr.isDate()) 
                        newType = 4;
                    else if (formatDescr.isTime()) 
                        newType = 5;
                    else if (formatDescr.isDateTime()) 
                        newType = 6;
                    if (newType != 0) {
                        String exp = StringExpressionUtil.getInstance().getText(getExpression(), ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE, getBusinessModel());
                        setExpression(StringExpressionUtil.getInstance().newExpression(
                                getBusinessModel(), 
                                exp, 
                                newType,
                                ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE));
                    }
                }
            }
        }
        catch (SASFormatException ex) {
            // Format parse errors are logged and then rethrown as a MetadataException with no
            // message text.
            Logger.error(ex.getLocalizedMessage(), this,ex);
            MetadataException me = new MetadataException(ex, null);
            throw me;
        }
    }
    

    /**
     * Underscores become spaces, and a positive maxLength cuts the result. Example:
     * "TOTAL_SALES_AMOUNT" with 10 gives "TOTAL SALE"; -1 leaves the length unchanged.
     */
    private String convertName(String inStr, int maxLength) {
        inStr = inStr.replace('_', ' ');
        if (maxLength > 0)
            inStr= inStr.substring(0,Math.min(maxLength, inStr.length()));
        return inStr;
    }


    /**
     * An empty name becomes "_" so the model always gets a non-empty seed for the generated ID.
     */
    private void createAndSetIntraModelID(BusinessModel bModel, String importID) throws MetadataException {
	    // for now, forcibly create an ID on this thing
        if (importID.length() == 0)
            importID = "_"; //$NON-NLS-1$
        String intraModelID = bModel.generateIntraModelID(importID);
        setIntraModelID(intraModelID);
    }


	/**
	 * Column items only. Type 2 picks SUM and any other type picks COUNT; a forced format reports
	 * 3, which leads to COUNT. If the pick is not supported, the first supported function in
	 * HashMap order is used instead.
	 */
	protected void configureAggregateFunction() 
    throws MetadataException 
    {
        ServerProperties configInfo = getBusinessModel().getServerProperties();
        if (configInfo != null) {
            
            Function fun = null;
            
            int dataItemType = getExpressionType();
            if (getStructure() == StructureOfDataItem.STRUCTURE_COLUMN) {
                
                fun = null;
                
                Function funCount = configInfo.getFunctionByNameID(FunctionNameID.COUNT);
                Function funSum   = configInfo.getFunctionByNameID(FunctionNameID.SUM);
                
                // numeric items sum, everything else counts
                if (dataItemType == 2) {
                    fun = funSum;
                }
                else fun = funCount;
            
                if (!isAggregationTypeSupported(fun)) {
                    List possibleFunctions = getSupportedAggregationTypesList();
                    
                    fun = (Function) possibleFunctions.get(0);
                }
                
                setAggregationType(fun);
            }
        }
    }


    /**
     * Returns the caption limit minus 2, or -1 when the attribute is absent, which convertName
     * treats as no cap. Example: "40" gives 38.
     */
    private int getOlapLabelLengthLimit() 
    throws MetadataException  
    {
        String attrVal = getBusinessModel().getServerProperties().getServerAttributeValue(ServerAttribute.CAPTION_LABEL_MAX_LENGTH);
        int maxLabelLength = -1;

        if (attrVal != null && attrVal.length() > 0) {
            String len = attrVal;
            maxLabelLength = Integer.parseInt(len) - 2;
            Logger.debug("max captionLabel is " + maxLabelLength, this); //$NON-NLS-1$
        }
        return maxLabelLength;
    }

    
    // Allowable actions on each element of a Metadata diagram.
    protected static DataItemActionType[] columnActions = 
        {
                DataItemActionType.SORT_ASCENDING, DataItemActionType.SORT_DESCENDING, DataItemActionType.SORT_NONE,
                DataItemActionType.STEP_RANK,  DataItemActionType.USAGE_DETAIL,
                DataItemActionType.USAGE_CATEGORY, 
                DataItemActionType.USAGE_AGGREGATE,
                DataItemActionType.OTHER_LOOKUP,
                DataItemActionType.OTHER_FORMAT
        };
    /**
     * Same as the column actions except OTHER_LOOKUP, so constant items cannot change their
     * lookup.
     */
    protected static DataItemActionType[] constantColumnActions = 
        {
                DataItemActionType.SORT_ASCENDING, DataItemActionType.SORT_DESCENDING, DataItemActionType.SORT_NONE,
                DataItemActionType.STEP_RANK,  DataItemActionType.USAGE_DETAIL,
                DataItemActionType.USAGE_CATEGORY, 
                DataItemActionType.USAGE_AGGREGATE,
                DataItemActionType.OTHER_FORMAT
        };
    /**
     * Includes the step, hierarchical sort and sort criteria actions, but neither OTHER_FORMAT nor
     * OTHER_LOOKUP.
     */
    protected static DataItemActionType[] dimensionActions = 
        {
                DataItemActionType.STEP_MEMBER_FILTER, DataItemActionType.STEP_DATABASED_FILTER,
                DataItemActionType.STEP_RANK, DataItemActionType.STEP_NAVIGATE,
                DataItemActionType.SORT_ASCENDING, DataItemActionType.SORT_DESCENDING,
                DataItemActionType.SORT_HIERARCHICAL_ASCENDING, DataItemActionType.SORT_HIERARCHICAL_DESCENDING,
                DataItemActionType.SORT_NONE,
                DataItemActionType.SORT_CRITERIA, DataItemActionType.USAGE_DETAIL,
                DataItemActionType.USAGE_CATEGORY, 
                DataItemActionType.USAGE_AGGREGATE,
                DataItemActionType.OTHER_CALCULATED_MEMBER
        };
    /**
     * Holds the same actions as the dimension array.
     */
    protected static DataItemActionType[] hierarchyActions = 
        {
                DataItemActionType.STEP_MEMBER_FILTER, DataItemActionType.STEP_DATABASED_FILTER,
                DataItemActionType.STEP_RANK, DataItemActionType.STEP_NAVIGATE,
                DataItemActionType.SORT_ASCENDING, DataItemActionType.SORT_DESCENDING,
                DataItemActionType.SORT_HIERARCHICAL_ASCENDING, DataItemActionType.SORT_HIERARCHICAL_DESCENDING,
                DataItemActionType.SORT_NONE,
                DataItemActionType.SORT_CRITERIA, DataItemActionType.USAGE_DETAIL,
                DataItemActionType.USAGE_CATEGORY, 
                DataItemActionType.USAGE_AGGREGATE,
                DataItemActionType.OTHER_CALCULATED_MEMBER
        };
    /**
     * Like the hierarchy actions but without STEP_NAVIGATE.
     */
    protected static DataItemActionType[] levelActions = 
        {
                DataItemActionType.STEP_MEMBER_FILTER, DataItemActionType.STEP_DATABASED_FILTER,
                DataItemActionType.STEP_RANK,
                DataItemActionType.SORT_ASCENDING, DataItemActionType.SORT_DESCENDING, 
                DataItemActionType.SORT_HIERARCHICAL_ASCENDING, DataItemActionType.SORT_HIERARCHICAL_DESCENDING, 
                DataItemActionType.SORT_NONE,
                DataItemActionType.SORT_CRITERIA,
                DataItemActionType.USAGE_DETAIL,
                DataItemActionType.USAGE_CATEGORY, 
                DataItemActionType.USAGE_AGGREGATE,
                DataItemActionType.OTHER_CALCULATED_MEMBER
        };
    /**
     * Only aggregate and detail usage plus formatting, so measures support no sorting, steps or
     * lookup changes.
     */
    protected static DataItemActionType[] measureActions = 
        {
                DataItemActionType.USAGE_AGGREGATE,
                DataItemActionType.USAGE_DETAIL,
                DataItemActionType.OTHER_FORMAT
        };
}
