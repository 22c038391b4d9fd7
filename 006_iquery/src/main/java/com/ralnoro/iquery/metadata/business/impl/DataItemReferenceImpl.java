package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.IQueryServicesIllegalArgumentException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataUnresolvedException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemExtendedType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.FolderItem;
import com.ralnoro.iquery.metadata.business.Lookup;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.StepManager;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.OLAPResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.util.Preconditions;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;
import com.ralnoro.util.LocalizableString;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Implementation of the DataItem interface for a "reference to a business model
 * data item". A DataItemReference has all the information of the DataItem from
 * which it was created, and can also override many properties of the "base"
 * DataItem.
 * <P>
 * The following properties can be overridden: format, label, description,
 * aggregation function, usage, lookup type, sort direction, sort criteria,
 * member properties, and starting level/level name.
 */
public class DataItemReferenceImpl extends AbstractDataItem implements DataItemReference, FolderItem {

  private static final String DEFAULT_ID_PREFIX = "DIR_"; //$NON-NLS-1$

  private DataItem baseDataItem;

  /** Indicates whether the label is overridden */
  private boolean labelModified = false;

  /** Indicates whether the description is overridden */
  private boolean descriptionModified = false;

  /** Overridden labels */
  private boolean labelsModified = false;

  /** Overridden descriptions */
  private boolean descriptionsModified = false;

  /** Indicates whether the format is overridden */
  private boolean formatModified = false;

  /** Overridden format, valid only when <code>formatModified</code> is true */
  private String modifiedFormat;

  /** Whether the lookup type has been modified */
  private boolean lookupModified = false;

  /**
   * If <code>lookupModified</code>, the overridden lookup; otherwise, null
   */
  private Lookup modifiedLookupType;

  /** Indicates whether the DataItem's extended type has been modified */
  private boolean extendedTypeModified = false;

  /** Overridden extended type */
  private DataItemExtendedType modifiedExtendedType;

  /**
   * Indicates whether override is active for aggregation type
   */
  private boolean aggregationTypeModified = false;

  /** If modified, holds the overridden aggregation type */
  private Function modifiedAggregationType;

  /**
   * Indicates whether override is active for sort direction
   */
  private boolean sortDirectionModified = false;

  /** If modified, holds the overridden sort direction */
  private DataItemActionType modifiedSortDirection;

  /**
   * Indicates whether the flag is set to override group formatting
   */
  private boolean groupFormattingModified = false;

  /**
   * If modified, holds the overridden group formatting
   */
  private DataItemActionType modifiedGroupFormatting;

  /**
   * Indicates whether the flag is set to override sort formatting
   */
  private boolean sortFormattingModified = false;

  /**
   * If modified, holds the overridden sort formatting
   */
  private DataItemActionType modifiedSortFormatting;

  /**
   * Indicates whether override is active for usage
   */
  private boolean usageModified = false;

  /** If modified, holds the overridden usage */
  private DataItemActionType modifiedUsage;

  /**
   * When set, isFormattingForced returns modifiedFormattingForced instead of the base item's
   * value.
   */
  private boolean formattingForcedModified = false;

  /** If modified, holds the overridden "formatting forced" flag */
  private boolean modifiedFormattingForced = false;

  /**
   * When false, getExtendedAttributes returns the base item's attributes, and writeDefinition
   * drops the local ExtendedAttributes subelement.
   */
  private boolean extendedAttributesModified = false;

  /** Disabled actions for the data item */
  private List<DataItemActionType> _disabledActions = new ArrayList<DataItemActionType>(0);

  /** Disabled aggregation types for the data item */
  private List<Function> _disabledAggregationTypes = new ArrayList<Function>(0);

  /**
   * Indicates whether the sort criteria is overridden
   */
  private boolean sortCriteriaModified = false;

  /**
   * If modified, holds the overridden sort criteria
   */
  private OlapDataItemSortCriteria modifiedSortCriteria;

  private boolean startingLevelModified = false;

  private boolean startingLevelNameModified = false;

  /**
   * Non-null only when startingLevelModified is set and no starting level name has been set since.
   */
  private Level modifiedStartingLevel = null;

  /**
   * Non-null only when startingLevelNameModified is set and no starting level has been set since.
   */
  private String modifiedStartingLevelName = null;

  /**
   * Indicates whether the member properties have been modified in the element
   */
  private boolean memberPropertiesModified = false;

  /**
   * If modified, holds the overridden member properties
   */
  private List<String> modifiedMemberProperties = new ArrayList<String>();

  /** Holds any steps associated with this item */
  private List<StepInterface> steps = new ArrayList<StepInterface>();

  /**
   * This defaults to true, both here and when the equiv attribute is absent.
   */
  private boolean userConsidersEquivalentToParent = true;

  /**
   * Written as rsID only when it differs from getIntraModelID().
   */
  private String resultSetID;

  private static final Logger _logger = LogManager.getLogger(DataItemReferenceImpl.class);

  /**
   * Creates a new instance with the referenced data item set.
   */
  DataItemReferenceImpl(AbstractBusinessModel businessModel, DataItem dataItem) throws MetadataException {
    super(businessModel);
    // The base item is validated and set before the result set ID is taken. A rejected base makes
    // the constructor throw.
    setBaseDataItem(dataItem);

    // The result set ID starts equal to the intra-model ID. writeDefinition omits rsID while the
    // two match.
    resultSetID = super.getIntraModelID();
  }

  /**
   * This leaves baseDataItem and resultSetID unset. Getters that use the base item without a null
   * check, such as getDescription and getSortDirection, need the base item set first.
   */
  DataItemReferenceImpl(AbstractBusinessModel businessModel) {
    super(businessModel);

  }

  /**
   * No-argument constructor.
   */
  public DataItemReferenceImpl() {
    super();
  }

  /*
   * @see com.ralnoro.iquery.metadata.business.impl.AbstractModelItem#getDefaultIDPrefix()
   */
  @Override
  protected String getDefaultIDPrefix() {
    return DEFAULT_ID_PREFIX;
  }

  /*
   * @see
   * com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer#replaceResource(com.ralnoro.iquery.metadata.business.BusinessModelResource,
   * com.ralnoro.iquery.metadata.business.BusinessModelResource,
   * com.ralnoro.iquery.metadata.business.BusinessModel)
   */
  @Override
  public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model) throws MetadataException {
    replaceResource(oldResource, newResource, model, true);
  }

  /*
   * @see
   * com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer#replaceResource(com.ralnoro.iquery.metadata.business.BusinessModelResource,
   * com.ralnoro.iquery.metadata.business.BusinessModelResource,
   * com.ralnoro.iquery.metadata.business.BusinessModel, boolean)
   */
  @Override
  public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model, boolean recursive) throws MetadataException {
    changeableCheck();
    // The base item is replaced before recursing into the steps. Steps that are not resource
    // referencers are left unchanged.
    baseDataItem = (DataItem) Utils.replaceResource(baseDataItem, oldResource, newResource, model, recursive);

    // Recurse through steps that reference resources
    if (steps != null) {
      for (int i = 0; i < steps.size(); i++) {
        Object obj = steps.get(i);

        if (obj instanceof BusinessModelResourceReferencer) {
          BusinessModelResourceReferencer refr = (BusinessModelResourceReferencer) obj;

          refr.replaceResource(oldResource, newResource, model, recursive);
        }
      }
    }
  }

  /**
   * Adds to the passed list of <code>Reasons</code> any reasons that the
   * existing item cannot be used.
   * <P>
   * Besides the base reasons, a reason is added if the format, usage, or result
   * set ID is invalid, or if an overridden value is no longer supported.
   * 
   * @param reasons
   *          collection of <code>Reasons</code> to be augmented
   */
  @Override
  protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons) {
    // Call base method to get standard reasons
    super.accumulateReasonsItemItselfIsUnusable(reasons);

    if (formatModified) {
      if (!isActionSupported(DataItemActionType.OTHER_FORMAT)) {
        // An overridden format is not reported here; the format itself is
        // validated below.
      }
    }

    String currentFormat = getFormat();

    if (!isValidFormat(currentFormat)) {
      reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_INVALID_FORMAT, "DataItem.InvalidFormat.fmt.txt", currentFormat, getLabel())); //$NON-NLS-1$
    }

    DataItemActionType currentUsage = getUsage();

    // User has set a usage that is not supported
    if (!isValidUsage(currentUsage)) {
      reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_INVALID_USAGE, "DataItem.InvalidUsage.fmt.txt", currentUsage, getLabel())); //$NON-NLS-1$
    }

    if (aggregationTypeModified && modifiedAggregationType != null) {
      if (!isAggregationTypeSupported(modifiedAggregationType)) {
        reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_AGGREGATION_FUNCTION_MODIFIED_WITH_ILLEGAL_VALUE, "DataItemReferenceImpl.AggregationFunctionModifiedWithIllegalValue.fmt.txt", //$NON-NLS-1$
            getIdentityString(), modifiedAggregationType.toString()));
      }
    }

    if (usageModified && modifiedUsage != null) {
      if (!isActionSupported(modifiedUsage)) {
        reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_USAGE_MODIFIED_BUT_NOT_ALLOWED, "DataItemReferenceImpl.UsageModifiedButNotAllowed.fmt.txt", //$NON-NLS-1$
            getIdentityString(), modifiedUsage.toString()));
      }
    }

    if (sortDirectionModified && modifiedSortDirection != null) {
      if (!isActionSupported(modifiedSortDirection)) {
        reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_SORT_DIRECTION_MODIFIED_BUT_NOT_ALLOWED, "DataItemReferenceImpl.SortDirectionModifiedButNotAllowed.fmt.txt",
            //$NON-NLS-1$
            getIdentityString(), modifiedSortDirection.toString()));
      }
    }

    if (groupFormattingModified && modifiedGroupFormatting != null) {
      if (!isActionSupported(modifiedGroupFormatting)) {
        reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, 242, "DataItemReferenceImpl.GroupFormattingModifiedButNotAllowed.fmt.txt", //$NON-NLS-1$
            getIdentityString(), modifiedGroupFormatting));
      }
    }
    if (sortFormattingModified && modifiedSortFormatting != null) {
      if (!isActionSupported(modifiedSortFormatting)) {
        reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, 243, "DataItemReferenceImpl.SortFormattingModifiedButNotAllowed.fmt.txt",
            //$NON-NLS-1$
            getIdentityString(), modifiedSortFormatting));
      }
    }

    if (sortCriteriaModified) {
      if (!isActionSupported(DataItemActionType.SORT_CRITERIA)) {
        reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_SORT_CRITERIA_MODIFIED_BUT_NOT_ALLOWED, "DataItemReferenceImpl.SortCriteriaModifiedButNotAllowed.fmt.txt", //$NON-NLS-1$
            getIdentityString()));
      }
    }
    // An invalid result set ID and a failed check both produce a reason with the same sub-reason
    // 229. The exception form carries the cause instead of the ID.
    try {
      boolean isValidResultSetID = isValidResultSetID(resultSetID, this);

      if (!isValidResultSetID)
        reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, 229, "DataItem.InvalidResultID.fmt.txt", resultSetID)); //$NON-NLS-1$
    } catch (MetadataException e) {
      reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, 229, e));
    }

  }

  /**
   * @see com.ralnoro.iquery.metadata.business.impl.AbstractModelItem#getDefinitionElementName()
   */
  @Override
  protected String getDefinitionElementName() {
    return "DataItemReference"; //$NON-NLS-1$
  }

  /*
   * @see com.ralnoro.iquery.metadata.business.DataItemReference#getBaseDataItem()
   */
  @Override
  public DataItem getBaseDataItem() {
    return baseDataItem;
  }

  /*
   * @see
   * com.ralnoro.iquery.metadata.business.DataItemReference#setExpression(com.ralnoro.iquery.metadata
   * .expr.ExpressionInterface)
   */
  @Override
  public void setExpression(ExpressionInterface expression) throws MetadataException {
    throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter("DataItemReferenceImplIllegalUseOnExpression.txt")); //$NON-NLS-1$
  }

  /*
   * @see com.ralnoro.iquery.metadata.business.DataItemReference#getExpression()
   */
  @Override
  public ExpressionInterface getExpression() {
    return baseDataItem.getExpression();
  }

  @Override
  public StructureOfDataItem getStructure() {
    return baseDataItem.getStructure();
  }

  /**
   * @see com.ralnoro.iquery.metadata.business.FolderItem#isEquivalentToParent()
   */
  @Override
  public boolean isEquivalentToParent() {
    return userConsidersEquivalentToParent;
  }

  /**
   * @see com.ralnoro.iquery.metadata.business.FolderItem#setIsEquivalentToParent(boolean)
   */
  @Override
  public void setIsEquivalentToParent(boolean equiv) {
    userConsidersEquivalentToParent = equiv;
  }

  /*
   * @see com.ralnoro.iquery.metadata.business.ModelItem#getLabel()
   */
  @Override
  public String getLabel() {
    String returnValue = null;

    if (isLabelModified()) {
      returnValue = super.getLabel();
    } else if (baseDataItem != null) {
      returnValue = baseDataItem.getLabel();
    }

    return returnValue;
  }

  /**
   * @see com.ralnoro.iquery.metadata.business.ModelItem#setLabel(String)
   */
  @Override
  public void setLabel(String label) throws MetadataException {
    changeableCheck();
    unresolvedCheck();

    List<Reason> reasons = DataItemImpl.getReasonsLabelNotValid(this, label);

    // Fail if any reason to fail
    if (reasons.isEmpty()) {
      labelModified = true;
      super.setLabel(label);
    } else {
      Reason reason = reasons.get(0);

      // Only the first reason is inspected. Sub-reason 251 gets its own invalid-characters
      // message, and any other failure throws with the full list of reasons.
      if (reason.getSubReason() == 251) {
        MetadataException exception = new MetadataException(IQMetadataResourceBundle.getMessageFormatter("AbstractBusinessModel.InvalidLabelChars.txt")); //$NON-NLS-1$
        throw exception;

      }

      MetadataException exception = new MetadataException(null, reasons);
      throw exception;
    }
  }

  /**
   * Delegate to {@link DataItemImpl}.
   */
  @Override
  public List<Reason> getReasonsLabelNotValid(final String label) throws MetadataException {
    return DataItemImpl.getReasonsLabelNotValid(this, label);
  }

  /*
   * @see com.ralnoro.iquery.metadata.business.ModelItem#isLabelModified()
   */
  @Override
  public boolean isLabelModified() {
    return labelModified;
  }

  /**
   * @see com.ralnoro.iquery.metadata.business.ModelItem#resetLabel()
   */
  @Override
  public void resetLabel() throws MetadataException {
    changeableCheck();

    labelModified = false;

    fireChangeEvent("label changed"); //$NON-NLS-1$
  }

  /*
   * @see com.ralnoro.iquery.metadata.business.ModelItem#getDescription()
   */
  @Override
  public String getDescription() {
    String returnValue = null;

    if (isDescriptionModified()) {
      returnValue = super.getDescription();
    } else {
      returnValue = baseDataItem.getDescription();
    }

    return returnValue;
  }

  /*
   * @see com.ralnoro.iquery.metadata.business.ModelItem#setDescription(java.lang.String)
   */
  @Override
  public void setDescription(String description) throws MetadataException {
    changeableCheck();
    descriptionModified = true;
    super.setDescription(description);
  }

  /*
   * @see com.ralnoro.iquery.metadata.business.ModelItem#isDescriptionModified()
   */
  @Override
  public boolean isDescriptionModified() {
    return descriptionModified;
  }

  /*
   * @see com.ralnoro.iquery.metadata.business.ModelItem#resetDescription()
   */
  @Override
  public void resetDescription() throws MetadataException {
    changeableCheck();
    descriptionModified = false;
    fireChangeEvent("description changed"); //$NON-NLS-1$
  }

  /*
   * @see com.ralnoro.iquery.metadata.business.DataItem#getFormat()
   */
  @Override
  public String getFormat() {
    String returnValue = null;

    if (isFormatModified()) {
      returnValue = modifiedFormat;
    } else if (baseDataItem != null) {
      returnValue = baseDataItem.getFormat();
    }

    return returnValue;
  }

  /**
   * @see com.ralnoro.iquery.metadata.business.DataItem#setFormat(java.lang.String)
   */
  @Override
  public void setFormat(String format) throws MetadataException {
    // A null format on an override that is already null returns early, before changeableCheck.
    // Repeating this call on a read-only item therefore does not throw and fires no change event.
    if (format == null && modifiedFormat == null && formatModified) {
      // No special message needed for this case...
      return;
    }

    // The format is trimmed before it is compared and stored. For example, " X " and a stored "X"
    // count as identical, so the call returns without an event.
    if (format != null) {
      format = format.trim();
    }

    // A repeated identical value also returns before changeableCheck and the action check. Only a
    // real change is validated and fires an event.
    if (format != null && modifiedFormat != null && format.equals(modifiedFormat)) {
      // Already have an identical value
      return;
    }

    changeableCheck();

    if (!isActionSupported(DataItemActionType.OTHER_FORMAT)) {
      MessageFormatter messageFormatter = IQMetadataResourceBundle.getMessageFormatter("DataItem.FormatNotAllowed.fmt.txt", //$NON-NLS-1$
          getIdentityString());
      throw new MetadataException(messageFormatter);
    }

    DataItemImpl.setFormatCheck(this, format);

    modifiedFormat = format;
    formatModified = true;

    fireChangeEvent("The data item's format changed."); //$NON-NLS-1$
  }

  @Override
  public boolean isFormatModified() {
    return formatModified;
  }

  @Override
  public void resetFormat() throws MetadataException {
    changeableCheck();

    modifiedFormat = null;
    formatModified = false;

    fireChangeEvent("The data item's format changed."); //$NON-NLS-1$
  }

  /*
   * Checks whether a custom format is appropriate for the data item reference,
   * given its expression, usage and aggregation type. If a resource is
   * unresolved, a warning is logged and the format is treated as valid.
   * 
   * @param inputFormat - the custom format being tested
   * 
   * @return boolean whether the format is appropriate for the expression @see
   * com.ralnoro.iquery.metadata.business.DataItem#isValidFormat(java.lang.String)
   */
  @Override
  public boolean isValidFormat(String inputFormat) {
    boolean usageChanged = isUsageModified();
    ExpressionInterface expression = null;
    DataItemActionType newUsage = null;
    Function aggregationFunction = null;

    try {
      // Get the expression-type of this data item
      expression = this.getExpression();
      newUsage = this.getUsage();
      aggregationFunction = this.getAggregationType();

    } catch (MetadataUnresolvedException e) {
      BusinessModelResource unresolvedRes = e.getUnresolvedResource();
      String idString = unresolvedRes.getIdentityString();

      MessageFormatter warnMsg = IQMetadataResourceBundle.getMessageFormatter("DataItemImpl.UnresolvedResourceValidatingFmt.fmt.txt", //$NON-NLS-1$
          expression == null ? "null" //$NON-NLS-1$
              : idString);

      if (_logger.isEnabled(org.apache.logging.log4j.Level.WARN)) {
        _logger.warn(warnMsg.toString(), e);
      }

      // If a resource is unresolved, the format is accepted so that validation does not fail. The
      // warning names the unresolved resource only if getExpression succeeded; otherwise it shows
      // "null".
      return true;
    }

    boolean valid = DataItemImpl.isValidFormat(inputFormat, expression, newUsage, aggregationFunction);

    // A format rejected for the expression is kept only when the usage is overridden on this
    // reference and GenerationUtil reports a changed type.
    if (!valid) {
      // A format rejected for the expression is tolerated when the usage has
      // been overridden and the type has changed.
      if (!valid && usageChanged && GenerationUtil.isTypeChanged(this)) {
        valid = true;
      }
    }
    return valid;
  }

  /**
   * Checks whether a usage value is appropriate for the data item reference.
   * 
   * Basically makes sure the usage hasn't been set to a disabled value.
   * 
   * @return Returns true if it's a valid usage value for this data item,
   *         otherwise false.
   */
  protected boolean isValidUsage(DataItemActionType usage) {
    boolean returnValue = true;

    // A null usage counts as invalid rather than throwing, unlike isActionSupported.
    if (usage == null || !isActionSupported(usage)) {
      returnValue = false;
    }

    return returnValue;
  }

  /*
   * @see
   * com.ralnoro.iquery.metadata.business.DataItemReference#setLookupType(com.ralnoro.iquery.metadata
   * .business.Lookup)
   */
  @Override
  public void setLookupType(Lookup lookupType) throws MetadataException {
    changeableCheck();
    Preconditions.ensureNonNullWithMessage(lookupType, "DataItemReferenceImplNullLookup.txt", "lookupType"); //$NON-NLS-1$ //$NON-NLS-2$

    if (!isActionSupported(DataItemActionType.OTHER_LOOKUP)) {
      throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter("DataItemReferenceImplModLookNotAllowed.txt")); //$NON-NLS-1$
    }

    lookupModified = true;
    modifiedLookupType = lookupType;

    fireChangeEvent("The data item's lookup type changed."); //$NON-NLS-1$
  }

  /**
   * @see com.ralnoro.iquery.metadata.business.DataItem#getLookupType()
   */
  @Override
  public Lookup getLookupType() {
    Lookup returnValue = null;

    if (isLookupTypeModified()) {
      returnValue = modifiedLookupType;
    } else if (baseDataItem != null) {
      returnValue = baseDataItem.getLookupType();
    }

    return returnValue;
  }

  /**
   * @see com.ralnoro.iquery.metadata.business.DataItem#isLookupTypeModified()
   */
  @Override
  public boolean isLookupTypeModified() {
    return lookupModified;
  }

  /**
   * @see com.ralnoro.iquery.metadata.business.DataItem#resetLookupType()
   */
  @Override
  public void resetLookupType() throws MetadataException {
    changeableCheck();
    lookupModified = false;
    fireChangeEvent("The data item's lookup type changed."); //$NON-NLS-1$
  }

  /**
   * @see com.ralnoro.iquery.metadata.business.DataItem#isCalculatedItem()
   */
  @Override
  public boolean isCalculatedItem() {
    boolean rc = false;

    DataItem tdi = baseDataItem;

    if (tdi != null) {
      rc = tdi.isCalculatedItem();
    }

    return rc;
  }

  /*
   * @see com.ralnoro.iquery.metadata.business.DataItem#getValidActions()
   */
  @Override
  public List<DataItemActionType> getValidActions() {
    List<DataItemActionType> outList;

    // Unlike getSupportedActionsList, this list is not filtered by the actions disabled on this
    // reference.
    if (baseDataItem != null) {
      outList = baseDataItem.getSupportedActionsList();
    } else {
      outList = new ArrayList<DataItemActionType>();
    }

    return outList;
  }

  /**
   * Get the list of actions supported by this DataItemReference: the actions
   * supported by the base data item, minus those disabled on this reference.
   * 
   * @return Returns the supported actions for this reference.
   */
  @Override
  public List<DataItemActionType> getSupportedActionsList() {
    List<DataItemActionType> outList = new ArrayList<DataItemActionType>();

    List<DataItemActionType> baseList = new ArrayList<DataItemActionType>();

    // With no base item the list is empty, so every action check on this reference fails.
    if (baseDataItem != null) {
      baseList = baseDataItem.getSupportedActionsList();
    }

    for (DataItemActionType action : baseList) {
      if (!_disabledActions.contains(action)) {
        outList.add(action);
      }
    }

    return outList;
  }

  /**
   * Checks whether an action is supported for this data item.
   * 
   * @param actionType
   *          - type of action desired.
   */
  @Override
  public boolean isActionSupported(DataItemActionType actionType) {
    // A null action throws. setUsage relies on this to reject a null usage before anything
    // changes.
    Preconditions.ensureNonNull(actionType, "actionType"); //$NON-NLS-1$

    // List of supported action types is defined by the underlying base item.
    // The user can elect to disable any particular action from use with this
    // instance only.

    return getSupportedActionsList().contains(actionType);
  }

  /**
   * Sets an action supported /not supported for this data item
   * 
   * <p>
   * The state of an action is set for this data item only; it does not affect
   * the underlying base item. That is, even if an action is enabled for the
   * base item, it can be contained as a disabled action in this data item.
   * 
   * The attempt to enable a specific action not valid/supported for this item
   * can result into an exception.
   * 
   * @param actionType
   *          - type of action to enable/disable.
   * @param actionSupported
   *          - true : don't disable the action, false : disable the action
   * 
   * @exception MetadataException
   */
  @Override
  public void setActionSupported(DataItemActionType actionType, boolean actionSupported) throws MetadataException {
    changeableCheck();

    Preconditions.ensureNonNull(actionType, "actionType"); //$NON-NLS-1$

    if (_logger.isDebugEnabled()) {
      _logger.debug("DataItemReferenceImpl.setActionSupported(" + actionType.toString() //$NON-NLS-1$
          + "," + actionSupported + ")"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    // As with aggregation types, the check runs against the base item's actions so that a disabled
    // action can be re-enabled. Disabling the current usage or sort direction is not blocked here;
    // accumulateReasonsItemItselfIsUnusable reports it afterwards.
    if (getValidActions().contains(actionType)) {
      if (!_disabledActions.contains(actionType)) {
        if (!actionSupported) {
          _disabledActions.add(actionType);
        }
      } else {
        if (actionSupported) {
          _disabledActions.remove(actionType);
        }
      }
    } else if (actionSupported) {
      throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter("DataItemActionTypeInvalid.fmt.txt", actionType)); //$NON-NLS-1$
    }
    // The event fires even when nothing changed, for example when an action is disabled twice or
    // an invalid action is disabled.
    fireChangeEvent("The data item's supported actions changed."); //$NON-NLS-1$
  }

  /*
   * @see com.ralnoro.iquery.metadata.business.DataItem#getSortDirection()
   */
  @Override
  public DataItemActionType getSortDirection() {
    DataItemActionType resultValue = null;
    if (isSortDirectionModified()) {
      resultValue = modifiedSortDirection;
    } else {
      resultValue = baseDataItem.getSortDirection();
    }

    return resultValue;
  }

  /*
   * @see
   * com.ralnoro.iquery.metadata.business.DataItem#setSortDirection(com.ralnoro.iquery.metadata.business
   * .DataItemActionType)
   */
  @Override
  public void setSortDirection(DataItemActionType sortDirection) throws MetadataException {
    changeableCheck();
    Preconditions.ensureNonNullWithMessage(sortDirection, "DataItemReferenceNullSortDirection.txt", "sortDirection"); //$NON-NLS-1$ //$NON-NLS-2$

    if (!isActionSupported(sortDirection)) {
      throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter("DataItemSortDirectionNotEnabled.txt")); //$NON-NLS-1$
    }

    modifiedSortDirection = sortDirection;
    sortDirectionModified = true;

    fireChangeEvent("The data item's sort direction changed."); //$NON-NLS-1$
  }

  /*
   * @see
   * com.ralnoro.iquery.metadata.business.DataItem#isSortDirectionModified()
   */
  @Override
  public boolean isSortDirectionModified() {
    return sortDirectionModified;
  }

  @Override
  public void resetSortDirection() throws MetadataException {
    changeableCheck();
    sortDirectionModified = false;
    fireChangeEvent("The data item's sort direction changed."); //$NON-NLS-1$
  }

  /*
   * @see
   * com.ralnoro.iquery.metadata.business.DataItem#getGroupFormatting()
   */
  @Override
  public DataItemActionType getGroupFormatting() throws MetadataException {
    DataItemActionType resultValue = null;
    /*
     * If the group formatting is overridden on this reference, it is used;
     * otherwise the group formatting of the base data item is used.
     */
    if (isGroupFormattingModified()) {
      resultValue = modifiedGroupFormatting;
    } else {
      resultValue = baseDataItem.getGroupFormatting();
    }

    return resultValue;
  }

  /**
   * Set the group-formatting option for the item.
   * 
   * @param formattingActionType
   *          option chosen
   * @throws MetadataException
   */
  @Override
  public void setGroupFormatting(DataItemActionType formattingActionType) throws MetadataException {
    changeableCheck();
    Preconditions.ensureNonNullWithMessage(formattingActionType, "DataItem.GroupFormattingIsNull.txt", "formattingActionType"); //$NON-NLS-1$ //$NON-NLS-2$

    if (!isActionSupported(formattingActionType)) {
      throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter("DataItem.GroupFormattingNotEnabled.txt")); //$NON-NLS-1$
    }

    boolean oldModified = groupFormattingModified;
    DataItemActionType oldFormatting = getGroupFormatting();

    groupFormattingModified = true;
    modifiedGroupFormatting = formattingActionType;

    // oldFormatting is the effective value read before the flag flips, so it may come from the
    // base item. An event fires on the first override even when the value matches the inherited
    // one, and later only when the value differs.
    if (!oldModified || (oldFormatting != formattingActionType)) {
      fireChangeEvent("The data item's gorup formatting changed.", oldFormatting, formattingActionType); //$NON-NLS-1$
    }
  }

  /**
   * Get whether the group-formatting property for the item has been set.
   * 
   * @return true if the item's group-formatting property has been set
   */
  @Override
  public boolean isGroupFormattingModified() {
    return groupFormattingModified;
  }

  /**
   * Reset the group-formatting option for the item. After this, the new
   * "effective" value will be inherited from the underlying base item.
   */
  @Override
  public void resetGroupFormatting() throws MetadataException {
    changeableCheck();
    // The reset fires only if an override was active. Old and new values are read around the flag
    // change, so the event carries the overridden value and the inherited base value.
    // modifiedGroupFormatting is kept but ignored.
    if (groupFormattingModified) {
      DataItemActionType oldFormatting = getGroupFormatting();
      groupFormattingModified = false;
      DataItemActionType newFormatting = getGroupFormatting();
      fireChangeEvent("The data item's gorup formatting changed.", oldFormatting, newFormatting); //$NON-NLS-1$
    }
  }

  /**
   * Set the sort-formatting option for the item.
   * 
   * @param formattingActionType
   *          option chosen
   * @throws MetadataException
   */
  @Override
  public void setSortFormatting(DataItemActionType formattingActionType) throws MetadataException {
    changeableCheck();
    Preconditions.ensureNonNullWithMessage(formattingActionType, "DataItem.SortFormattingIsNull.txt", "formattingActionType"); //$NON-NLS-1$ //$NON-NLS-2$

    if (!isActionSupported(formattingActionType)) {
      throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter("DataItem.SortFormattingNotEnabled.txt")); //$NON-NLS-1$
    }

    boolean oldModified = sortFormattingModified;
    DataItemActionType oldFormatting = getSortFormatting();

    sortFormattingModified = true;
    modifiedSortFormatting = formattingActionType;

    if (!oldModified || (oldFormatting != formattingActionType)) {
      fireChangeEvent("The data item's sort formatting changed.", oldFormatting, formattingActionType); //$NON-NLS-1$
    }
  }

  /*
   * @see com.ralnoro.iquery.metadata.business.DataItem#getSortFormatting()
   */
  @Override
  public DataItemActionType getSortFormatting() throws MetadataException {
    DataItemActionType resultValue = null;

    // If the sort formatting is overridden on this reference, it is used;
    // otherwise the sort formatting of the base data item is used.
    if (isSortFormattingModified()) {
      resultValue = modifiedSortFormatting;
    } else {
      resultValue = baseDataItem.getSortFormatting();
    }

    return resultValue;
  }

  /*
   * @see
   * com.ralnoro.iquery.metadata.business.DataItem#isSortFormattingModified()
   */
  @Override
  public boolean isSortFormattingModified() {
    return sortFormattingModified;
  }

  @Override
  public void resetSortFormatting() throws MetadataException {
    changeableCheck();
    if (sortFormattingModified) {
      // As with group formatting, the event reports the overridden value as old and the base
      // item's value as new.
      DataItemActionType oldFormatting = getSortFormatting();
      sortFormattingModified = false;
      DataItemActionType newFormatting = getSortFormatting();
      fireChangeEvent("The data item's sort formatting changed.", oldFormatting, newFormatting); //$NON-NLS-1$
    }
  }

  /*
   * @see
   * com.ralnoro.iquery.metadata.business.DataItem#setSortCriteria(List)
   */
  @Override
  public void setSortCriteria(List<String[]> sortCriteria) throws MetadataException {
    changeableCheck();
    if (!isActionSupported(DataItemActionType.SORT_CRITERIA)) {
      throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter("DataItemSortCriteriaNotEnabled.txt")); //$NON-NLS-1$
    }

    modifiedSortCriteria = new OlapDataItemSortCriteria(sortCriteria);
    sortCriteriaModified = true;

    fireChangeEvent("The data item's sort criteria changed."); //$NON-NLS-1$
  }

  @Override
  public List getSortCriteria() {
    List outList = null;

    if (isSortCriteriaModified()) {
      // While the override is active this returns the stored criteria. After a reset the stored
      // criteria are kept but ignored.
      outList = modifiedSortCriteria.get();
    } else {
      outList = baseDataItem.getSortCriteria();
    }

    return outList;
  }

  /*
   * @see
   * com.ralnoro.iquery.metadata.business.DataItem#isSortCriteriaModified()
   */
  @Override
  public boolean isSortCriteriaModified() {
    return sortCriteriaModified;
  }

  @Override
  public void resetSortCriteria() throws MetadataException {
    changeableCheck();
    sortCriteriaModified = false;

    fireChangeEvent("The data item's sort criteria changed."); //$NON-NLS-1$
  }

  /*
   * @see com.ralnoro.iquery.metadata.business.DataItem#getUsage()
   */
  @Override
  public DataItemActionType getUsage() {
    DataItemActionType resultValue = null;

    if (isUsageModified()) {
      resultValue = modifiedUsage;
    } else if (baseDataItem != null) {
      resultValue = baseDataItem.getUsage();
    }

    return resultValue;
  }

  /**
   * @see com.ralnoro.iquery.metadata.business.DataItem#setUsage(com.ralnoro.iquery.metadata.business.DataItemActionType)
   */
  @Override
  public void setUsage(DataItemActionType usage) throws MetadataException {
    changeableCheck();
    if (_logger.isDebugEnabled()) {
      _logger.debug("DataItemReferenceImpl.setUsage(" + usage + ")"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    if (!isActionSupported(usage)) {
      MessageFormatter messageFormatter = IQMetadataResourceBundle
          .getMessageFormatter("DataItemUsageNotEnabled.fmt.txt", usage, getIdentityString()); //$NON-NLS-1$
      throw new MetadataException(messageFormatter);
    }

    usageModified = true;
    modifiedUsage = usage;

    fireChangeEvent("The data item's usage changed."); //$NON-NLS-1$
  }

  @Override
  public boolean isUsageModified() {
    return usageModified;
  }

  /**
   * @see com.ralnoro.iquery.metadata.business.DataItem#resetUsage()
   */
  @Override
  public void resetUsage() throws MetadataException {
    changeableCheck();
    usageModified = false;

    fireChangeEvent("The data item's usage changed."); //$NON-NLS-1$
  }

  /*
   * @see com.ralnoro.iquery.metadata.business.DataItem#isFormattingForced()
   */
  @Override
  public boolean isFormattingForced() {
    boolean resultValue = false;

    if (isFormattingForcedModified()) {
      resultValue = modifiedFormattingForced;
    } else if (baseDataItem != null) {
      resultValue = baseDataItem.isFormattingForced();
    }

    return resultValue;
  }

  /**
   * @see com.ralnoro.iquery.metadata.business.DataItem#setFormattingForced(boolean)
   */
  @Override
  public void setFormattingForced(boolean value) throws MetadataException {
    changeableCheck();

    // Forced formatting may be overridden only on column items. The structure is mapped to a
    // message choice index; for example, a level gives 3, and an unlisted structure keeps 1.
    if (getStructure() != StructureOfDataItem.STRUCTURE_COLUMN) {

      // Map the structure to the choice index used by the message,
      // since we don't expect external users to know the constants.

      StructureOfDataItem structure = getStructure();
      int choiceIndex = 1;

      if (structure == StructureOfDataItem.STRUCTURE_HIERARCHY) {
        choiceIndex = 2;
      } else if (structure == StructureOfDataItem.STRUCTURE_LEVEL) {
        choiceIndex = 3;
      } else if (structure == StructureOfDataItem.STRUCTURE_MEASURE) {
        choiceIndex = 4;
      } else if (structure == StructureOfDataItem.STRUCTURE_NAMED_SET) {
        choiceIndex = 5;
      } else if (structure == StructureOfDataItem.STRUCTURE_CALCULATED_MEMBER) {
        choiceIndex = 6;
      }

      // Throw exception
      MessageFormatter messageFormatter = IQMetadataResourceBundle
          .getMessageFormatter("DataItem.FormattingForcedNotAllowed.fmt.txt", getLabel(), Integer.valueOf(choiceIndex)); //$NON-NLS-1$
      throw new MetadataException(messageFormatter);
    }

    formattingForcedModified = true;
    modifiedFormattingForced = value;

    fireChangeEvent("This data item's attribute \"formatting forced\" has changed."); //$NON-NLS-1$
  }

  @Override
  public boolean isFormattingForcedModified() {
    return formattingForcedModified;
  }

  /**
   * @see com.ralnoro.iquery.metadata.business.DataItem#resetFormattingForced()
   */
  @Override
  public void resetFormattingForced() {
    changeableCheck();
    formattingForcedModified = false;

    fireChangeEvent("This data item's attribute \"formatting forced\" has changed."); //$NON-NLS-1$
  }

  /*
   * @see com.ralnoro.iquery.metadata.business.DataItem#isMemberPropertiesModified()
   */
  @Override
  public boolean isMemberPropertiesModified() {
    return memberPropertiesModified;
  }

  /*
   * @see com.ralnoro.iquery.metadata.business.DataItem#isStartingLevelModified()
   */
  @Override
  public boolean isStartingLevelModified() {
    return startingLevelModified;
  }

  @Override
  public boolean isStartingLevelNameModified() {
    return startingLevelNameModified;
  }

  /**
   * @see com.ralnoro.iquery.metadata.business.DataItem#resetMemberProperties()
   */
  @Override
  public void resetMemberProperties() throws MetadataException {
    changeableCheck();

    memberPropertiesModified = false;

    fireChangeEvent("The data item's list of member properties has changed."); //$NON-NLS-1$
  }

  /**
   * @see com.ralnoro.iquery.metadata.business.DataItem#resetStartingLevel()
   */
  @Override
  public void resetStartingLevel() throws MetadataException {
    changeableCheck();

    startingLevelModified = false;

    fireChangeEvent("The data item's starting level has changed."); //$NON-NLS-1$
  }

  @Override
  public void resetStartingLevelName() throws MetadataException {
    changeableCheck();

    startingLevelNameModified = false;

    fireChangeEvent("The data item's starting level name has changed."); //$NON-NLS-1$
  }

  /*
   * @see
   * com.ralnoro.iquery.metadata.business.DataItem#getMemberProperties()
   */
  @Override
  public List<String> getMemberProperties() throws MetadataException {
    List<String> outList;

    if (isMemberPropertiesModified()) {
      // A copy is returned, so callers cannot change the stored override list.
      outList = ListUtils.newList(modifiedMemberProperties);
    } else {
      outList = baseDataItem.getMemberProperties();
    }

    return outList;
  }

  /*
   * @see com.ralnoro.iquery.metadata.business.DataItem#getStartingLevel()
   */
  @Override
  public Level getStartingLevel() throws MetadataException {
    Level level = null;

    if (isStartingLevelModified()) {
      level = modifiedStartingLevel;
    } else {
      level = baseDataItem.getStartingLevel();
    }

    return level;
  }

  /*
   * @see com.ralnoro.iquery.metadata.business.DataItem#getStartingLevelName()
   */
  @Override
  public String getStartingLevelName() throws MetadataException {
    String level = null;

    if (isStartingLevelNameModified()) {
      level = modifiedStartingLevelName;
    } else {
      level = baseDataItem.getStartingLevelName();
    }

    return level;
  }

  /**
   * Set the member properties for the data item. This will create an instance
   * MemberProperties collection.
   * <P>
   * Only Strings may be passed in this collection, and the expression must be
   * a hierarchy or an OLAP resource aware string expression.
   * 
   * @param properties
   *          the collection of properties for this member string be
   *          established.
   */
  @Override
  public void setMemberProperties(List<String> properties) throws MetadataException {
    changeableCheck();
    // The caller's list is copied before the element types are checked, so later changes to it do
    // not affect this item.
    properties = ListUtils.newList(properties);
    Utils.ensureProperArgumentTypes(properties, new Class[] { String.class });

    if (!(getExpression() instanceof Hierarchy) && !(getExpression() instanceof OLAPResourceAwareStringExpression)) {
      throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter("DataItemExpressionInvalidForMemberProps.txt")); //$NON-NLS-1$
    }

    // No event fires and the flag is left unchanged when the new list matches the stored one.
    if (!IQModelImplUtilities.same(modifiedMemberProperties, properties)) {
      modifiedMemberProperties = properties;

      memberPropertiesModified = true;

      fireChangeEvent("The data item's list of member properties has changed."); //$NON-NLS-1$
    }
  }

  /**
   * Sets the starting level for the data item. This will create an instance
   * StartingLevel property.
   * <P>
   * The expression of the data item must be a hierarchy.
   * 
   * @param level
   *          the level to be set as the starting level
   */
  @Override
  public void setStartingLevel(Level level) throws MetadataException {
    changeableCheck();

    if (!(getExpression() instanceof Hierarchy)) {
      throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter("DataItemExpressionInvalidForStartingLevel.txt")); //$NON-NLS-1$
    }

    modifiedStartingLevel = level;
    startingLevelModified = true;
    // Set startingLevelName null so that it will not be written out
    // into the XML file.
    modifiedStartingLevelName = null;
    // Both starting-level flags are set to true, so getStartingLevelName returns the null name
    // here rather than falling back to the base item's name. Setting a level and setting a level
    // name replace each other, and the last setter called wins.
    startingLevelNameModified = true;
  }

  @Override
  public void setStartingLevelName(String levelName) throws MetadataException {
    changeableCheck();

    modifiedStartingLevelName = levelName;
    startingLevelNameModified = true;
    // Set startingLevel null so that it will not be written out
    // to the XML file.
    modifiedStartingLevel = null;
    // This mirrors setStartingLevel. The level flag stays true with a null level, so
    // getStartingLevel returns null instead of the base item's level once a name has been set.
    startingLevelModified = true;
  }

  /*
   * @see com.ralnoro.iquery.metadata.business.DataItem#getAggregationType()
   */
  @Override
  public Function getAggregationType() {
    Function resultValue = null;
    if (isAggregationTypeModified()) {
      resultValue = modifiedAggregationType;
    } else if (baseDataItem != null) {
      resultValue = baseDataItem.getAggregationType();
    }

    return resultValue;
  }

  @Override
  public void setAggregationType(Function aggregationType) throws MetadataException {
    changeableCheck();

    // This also rejects a null type, through the precondition in isAggregationTypeSupported.
    if (!isAggregationTypeSupported(aggregationType)) {
      throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter("DataItemAggregationNotEnabled.fmt.txt", //$NON-NLS-1$
          aggregationType, getIdentityString()));
    }

    aggregationTypeModified = true;
    modifiedAggregationType = aggregationType;

    fireChangeEvent("The data item's aggregation type changed."); //$NON-NLS-1$
  }

  @Override
  public boolean isAggregationTypeModified() {
    return aggregationTypeModified;
  }

  /**
   * @see com.ralnoro.iquery.metadata.business.DataItem#resetAggregationType()
   */
  @Override
  public void resetAggregationType() throws MetadataException {
    changeableCheck();
    aggregationTypeModified = false;
    fireChangeEvent("The data item's aggregation type changed."); //$NON-NLS-1$
  }

  /**
   * @see com.ralnoro.iquery.metadata.business.DataItem#getValidAggregationTypes()
   */
  @Override
  public List getValidAggregationTypes() {
    // Aggregation types come from the base data item; types disabled on this
    // reference are recorded separately.
    return baseDataItem.getSupportedAggregationTypesList();
  }

  /**
   * Get the list of aggregation types supported by this DataItemReference: the
   * aggregation types supported by the base data item, minus those disabled on
   * this reference.
   * 
   * @return Returns the supported aggregation types.
   */
  @Override
  public List<Function> getSupportedAggregationTypesList() {
    List<Function> outList = new ArrayList<Function>();

    List<Function> baseList = new ArrayList<Function>();

    // With no base item no aggregation type is supported, so setAggregationType always throws.
    if (baseDataItem != null) {
      baseList = baseDataItem.getSupportedAggregationTypesList();
    }

    for (Function function : baseList) {
      if (!_disabledAggregationTypes.contains(function)) {
        outList.add(function);
      }
    }

    return outList;
  }

  /**
   * Enable/disable an aggregation type for this data item.
   * 
   * <p>
   * If an aggregation type is not valid, an error will occur if one attempts to
   * enable such an aggregation type. Disabling an invalid aggregation type has
   * no effect.
   * 
   * @param aggregationType
   *          - type of aggregation to enable/disable.
   * @param aggregationTypeSupported
   *          - true : enable the aggregation type, false : disable the
   *          aggregation type
   * 
   * @exception MetadataException
   */
  @Override
  public void setAggregationTypeSupported(Function aggregationType, boolean aggregationTypeSupported) throws MetadataException {
    changeableCheck();

    if (_logger.isDebugEnabled()) {
      _logger.debug("DataItemReferenceImpl.setAggregationTypeSupported(" + aggregationType.toString() //$NON-NLS-1$
          + "," + aggregationTypeSupported + ")"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    // Validity is checked against the base item's list, not this reference's filtered list. That
    // is why a type disabled here can be re-enabled. Disabling a type the base does not support is
    // silently ignored but still fires the event.
    if (getValidAggregationTypes().contains(aggregationType)) {
      if (!_disabledAggregationTypes.contains(aggregationType)) {
        if (!aggregationTypeSupported) {
          // The aggregation type currently in use may not be disabled.
          if (aggregationType == getAggregationType()) {
            MessageFormatter messageFormatter = IQMetadataResourceBundle.getMessageFormatter("DataItem.CannotDisableUsedAggregateFunction.fmt.txt", //$NON-NLS-1$
                aggregationType, getIdentityString());
            throw new MetadataException(messageFormatter);
          }

          _disabledAggregationTypes.add(aggregationType);
        }
      } else {
        if (aggregationTypeSupported) {
          _disabledAggregationTypes.remove(aggregationType);
        }
      }
    } else if (aggregationTypeSupported) {

      MessageFormatter messageFormatter = IQMetadataResourceBundle.getMessageFormatter("DataItemAggregationNotValidOrSupport.fmt.txt", aggregationType); //$NON-NLS-1$
      throw new MetadataException(messageFormatter);

    }
    // This fires even for a no-op, such as disabling an already disabled type or a type the base
    // does not support.
    fireChangeEvent("The data item's list of supported/enabled aggregation types changed."); //$NON-NLS-1$
  }

  /**
   * Checks whether an aggregation type is supported for this object.
   */
  @Override
  public boolean isAggregationTypeSupported(Function aggregationType) {
    Preconditions.ensureNonNull(aggregationType, "aggregationType"); //$NON-NLS-1$
    return getSupportedAggregationTypesList().contains(aggregationType);
  }

  /**
   * @see com.ralnoro.iquery.metadata.business.DataItem#hasSteps()
   */
  @Override
  public boolean hasSteps() {
    boolean returnValue = false;

    if (steps.size() > 0) {
      returnValue = true;
    }

    // Check base item (base item could be changed to have steps after
    // reference is created)
    if (!returnValue && baseDataItem != null) {
      // The base item is asked each time, so steps added to it after this reference was created
      // are still seen.
      returnValue = baseDataItem.hasSteps();
    }

    return returnValue;
  }

  /*
   * @see com.ralnoro.iquery.metadata.business.DataItem#getSteps(boolean)
   */
  @Override
  public List<StepInterface> getSteps(boolean recurse) {
    unresolvedCheck();
    List<StepInterface> outList = new ArrayList<StepInterface>();

    // Steps of the base item come first
    if (recurse && baseDataItem != null) {
      // Base-item steps come first, then this reference's own steps. Without recurse, only this
      // reference's own steps are returned.
      outList.addAll(baseDataItem.getSteps(true));
    }

    outList.addAll(StepManager.getSteps(steps));

    return outList;
  }

  /*
   * @see com.ralnoro.iquery.metadata.business.DataItem#getExpressionType()
   */
  @Override
  public int getExpressionType() {
    int expressionType = 0;

    if (this.getExpression() != null) {
      if (this.isFormattingForced()) {
        // With forced formatting the expression type is the fixed value 3, whatever the usage or
        // aggregation. A null expression gives 0.
        expressionType = 3;
      } else {
        expressionType = IQModelImplUtilities.getExpressionTypeFactoringInAggregation(this.getExpression(), this.getUsage(), this.getAggregationType());
      }
    }

    return expressionType;
  }

  /*
   * @see com.ralnoro.iquery.metadata.business.DataItem#getExtendedType()
   */
  @Override
  public DataItemExtendedType getExtendedType() {

    DataItemExtendedType result = null;

    if (extendedTypeModified) {
      result = modifiedExtendedType;
    } else {
      result = baseDataItem.getExtendedType();
    }
    return result;
  }

  /*
   * @see
   * com.ralnoro.iquery.metadata.business.DataItem#setExtendedType(com.ralnoro.iquery.metadata.business
   * .DataItemExtendedType)
   */
  @Override
  public void setExtendedType(DataItemExtendedType type) throws MetadataException {

    changeableCheck();

    Preconditions.ensureNonNull(type, "type"); //$NON-NLS-1$

    extendedTypeModified = true;
    modifiedExtendedType = type;

    fireChangeEvent("The data item's extended type changed."); //$NON-NLS-1$
  }

  /*
   * @see com.ralnoro.iquery.metadata.business.DataItem#resetExtendedType()
   */
  @Override
  public void resetExtendedType() throws MetadataException {

    changeableCheck();
    extendedTypeModified = false;
    // Unlike most resets, this one also clears the stored value, so a later read cannot return a
    // stale override.
    modifiedExtendedType = null;

    fireChangeEvent("The data item's extended type changed."); //$NON-NLS-1$
  }

  /*
   * @see com.ralnoro.iquery.metadata.business.DataItem#isExtendedTypeModified()
   */
  @Override
  public boolean isExtendedTypeModified() {
    return extendedTypeModified;
  }

  /**
   * Set the initial based upon data item.
   */
  void setBaseDataItem(DataItem dataItem) throws MetadataException {
    // The base item must belong to a model that this item's model is based upon. Otherwise a
    // MetadataException is thrown and baseDataItem stays unchanged.
    Preconditions.ensureNonNull(dataItem, "dataItem"); //$NON-NLS-1$

    // See if the data item's businessModel is linked from
    // this object's business model.
    boolean ok = getBusModel().isBasedUpon(dataItem.getBusinessModel());

    if (!ok) {
      throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter("DataItemReferenceNotLegalCreateOfDataItemRef.txt")); //$NON-NLS-1$
    }

    this.baseDataItem = dataItem;
  }

  /*
   * @see com.ralnoro.iquery.metadata.business.DataItem#getResultSetID()
   */
  @Override
  public String getResultSetID() {
    return resultSetID;
  }

  /*
   * @see
   * com.ralnoro.iquery.metadata.business.DataItem#setResultSetID(java.lang.String)
   */
  @Override
  public void setResultSetID(String id) throws MetadataException {
    if (_logger.isDebugEnabled())
      _logger.debug(">> DataItemReference.setResultSetID() with arguments: " + (id == null ? "null" : id)); //$NON-NLS-1$ //$NON-NLS-2$
    changeableCheck();
    Preconditions.ensureNonNull(id, "ID"); //$NON-NLS-1$
    boolean isValidResultSetID = isValidResultSetID(id, this);
    if (!isValidResultSetID)
      throw new IQueryServicesIllegalArgumentException(IQMetadataResourceBundle.getMessageFormatter("DataItem.InvalidResultID.fmt.txt", id)); //$NON-NLS-1$

    resultSetID = id;
    fireChangeEvent("The data item's resultset ID has changed."); //$NON-NLS-1$
  }

  /*
   * @see com.ralnoro.iquery.metadata.business.ModelItem#setExtendedAttributes(com.ralnoro.entities.EntityInterface)
   */
  @Override
  public void setExtendedAttributes(EntityInterface attrEntity) throws MetadataException {
    super.setExtendedAttributes(attrEntity);
    extendedAttributesModified = true;
  }

  /*
   * @see com.ralnoro.iquery.metadata.business.ModelItem#getExtendedAttributes()
   */
  @Override
  public EntityInterface getExtendedAttributes() {
    EntityInterface result = null;

    if (extendedAttributesModified) {
      // When not overridden, the base item's extended attributes are returned, not this item's
      // own.
      result = super.getExtendedAttributes();
    } else {
      result = baseDataItem.getExtendedAttributes();
    }
    return result;
  }

  /**
   * @see com.ralnoro.iquery.metadata.business.ModelItem#resetExtendedAttributes()
   */
  @Override
  public void resetExtendedAttributes() throws MetadataException {
    super.setExtendedAttributes(null);
    extendedAttributesModified = false;
  }

  /**
   * @see com.ralnoro.iquery.metadata.business.ModelItem#isExtendedAttributesModified()
   */
  @Override
  public boolean isExtendedAttributesModified() {
    return extendedAttributesModified;
  }

  // Override labels/descriptions
  /*
   * @see com.ralnoro.iquery.metadata.business.ModelItem#getLabels()
   */
  @Override
  public LocalizableString getLabels() {
    LocalizableString returnValue = null;

    if (isLabelsModified()) {
      returnValue = super.getLabels();
    } else if (baseDataItem != null) {
      returnValue = baseDataItem.getLabels();
    }

    return returnValue;
  }

  /*
   * @see com.ralnoro.iquery.metadata.business.impl.AbstractModelItem#_getLabels()
   */
  @Override
  protected LocalizableString _getLabels() {
    LocalizableString returnValue = null;

    // The underscore accessor also falls back to the base item, so code in the superclass sees the
    // inherited labels.
    if (isLabelsModified()) {
      returnValue = super._getLabels();
    } else if (baseDataItem != null) {
      returnValue = baseDataItem.getLabels();
    }

    return returnValue;
  }

  /*
   * @see
   * com.ralnoro.iquery.metadata.business.ModelItem#setLabel(java.lang.String, java.util.Locale)
   */
  @Override
  public void setLabel(String label, Locale locale) throws MetadataException {
    changeableCheck();
    unresolvedCheck();
    if (!labelsModified) {
      labelsModified = true;

      // Start from the labels of the base item
      super.setLabels(baseDataItem.getLabels());
    }
    super.setLabel(label, locale);
  }

  /*
   * @see com.ralnoro.iquery.metadata.business.ModelItem#isLabelsModified()
   */
  @Override
  public boolean isLabelsModified() {
    return labelsModified;
  }

  /*
   * @see com.ralnoro.iquery.metadata.business.ModelItem#resetLabels()
   */
  @Override
  public void resetLabels() throws MetadataException {
    changeableCheck();

    labelsModified = false;

    // Clearing the local labels puts the inherited labels back in effect through getLabels and
    // _getLabels.
    super.setLabels(null);
  }

  /*
   * @see com.ralnoro.iquery.metadata.business.ModelItem#getDescriptions()
   */
  @Override
  public LocalizableString getDescriptions() {
    LocalizableString returnValue = null;

    if (isDescriptionsModified()) {
      returnValue = super.getDescriptions();
    } else {
      returnValue = baseDataItem.getDescriptions();
    }

    return returnValue;
  }

  /**
   * @see com.ralnoro.iquery.metadata.business.impl.AbstractModelItem#_getDescriptions()
   */
  @Override
  protected LocalizableString _getDescriptions() {
    LocalizableString returnValue = null;

    if (isDescriptionsModified()) {
      returnValue = super._getDescriptions();
    } else if (baseDataItem != null) {
      returnValue = baseDataItem.getDescriptions();
    }

    return returnValue;
  }

  /*
   * @see
   * com.ralnoro.iquery.metadata.business.ModelItem#setDescription(java.lang.String, java.util.Locale)
   */
  @Override
  public void setDescription(String description, Locale locale) throws MetadataException {
    changeableCheck();
    if (!descriptionsModified) {
      descriptionsModified = true;

      // Start from the descriptions of the base item
      super.setDescriptions(baseDataItem.getDescriptions());
    }
    super.setDescription(description, locale);
  }

  /**
   * @see com.ralnoro.iquery.metadata.business.ModelItem#isDescriptionsModified()
   */
  @Override
  public boolean isDescriptionsModified() {
    return descriptionsModified;
  }

  /**
   * @see com.ralnoro.iquery.metadata.business.ModelItem#resetDescriptions()
   */
  @Override
  public void resetDescriptions() throws MetadataException {
    changeableCheck();
    descriptionsModified = false;

    super.setDescriptions(null);
  }

  /*
   * @see com.ralnoro.iquery.metadata.impl.AbstractObject#writeDefinition(org.w3c.dom.Element,
   * com.ralnoro .iquery.metadata.impl.WritingContext)
   */
  @Override
  protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
    super.writeDefinition(thisElement, writingContext);

    writeRelatedObject(baseDataItem, thisElement, writingContext, "BaseDataItem"); //$NON-NLS-1$

    // Flags (booleans)

    if (labelModified) {
      IQModelImplUtilities.setBooleanAttr(thisElement, "labelModified", true); //$NON-NLS-1$
    } else {
      // Without an override, any label attribute on the element is dropped. Only an overridden
      // label is persisted, and the inherited label is not frozen into the file.
      IQModelImplUtilities.removeAttr(thisElement, "label"); //$NON-NLS-1$
    }

    if (descriptionModified) {
      IQModelImplUtilities.setBooleanAttr(thisElement, "descModified", true); //$NON-NLS-1$
    } else {
      IQModelImplUtilities.removeAttr(thisElement, "desc"); //$NON-NLS-1$
    }

    if (extendedAttributesModified) {
      IQModelImplUtilities.setBooleanAttr(thisElement, "extendedAttributesModified", true); //$NON-NLS-1$
    } else {
      // Likewise, inherited extended attributes are not persisted. Only a reference whose extended
      // attributes were set writes them.
      IQModelImplUtilities.removeSubelement(thisElement, "ExtendedAttributes"); //$NON-NLS-1$
    }

    // Boolean defaults to true
    IQModelImplUtilities.setBooleanAttr(thisElement, "equiv", userConsidersEquivalentToParent, true); //$NON-NLS-1$

    if (formatModified) {
      IQModelImplUtilities.setBooleanAttr(thisElement, "fmtModified", true); //$NON-NLS-1$

      // A null override is written as the flag alone, with no fmt attribute. consumeAttributes
      // then rebuilds the null override.
      if (modifiedFormat != null) {
        IQModelImplUtilities.setAttr(thisElement, "fmt", modifiedFormat); //$NON-NLS-1$
      }
    }

    if (aggregationTypeModified) {
      IQModelImplUtilities.setBooleanAttr(thisElement, "aggrFtnModified", true); //$NON-NLS-1$

      if (modifiedAggregationType != null) {
        IQModelImplUtilities.setAttr(thisElement, "aggrFtn", modifiedAggregationType.getID()); //$NON-NLS-1$
      }
    }

    if (sortDirectionModified) {
      IQModelImplUtilities.setBooleanAttr(thisElement, "sortDirectionModified", true); //$NON-NLS-1$

      if (modifiedSortDirection != null) {
        IQModelImplUtilities.setEnumAttr(thisElement, "sortDirection", modifiedSortDirection); //$NON-NLS-1$
      }
    }

    if (groupFormattingModified) {
      // A group-formatting override needs at least VERSION_93a of the model, so the writing
      // context is adjusted before the attribute is written.
      writingContext.adjustModelVersion(ModelVersion.VERSION_93a);
      IQModelImplUtilities.setBooleanAttr(thisElement, "groupFormattingModified", true); //$NON-NLS-1$

      if (modifiedGroupFormatting != null) {
        IQModelImplUtilities.setEnumAttr(thisElement, "groupFormatting", modifiedGroupFormatting); //$NON-NLS-1$
      }
    }

    if (sortFormattingModified) {
      writingContext.adjustModelVersion(ModelVersion.VERSION_93a);
      IQModelImplUtilities.setBooleanAttr(thisElement, "sortFormattingModified", true); //$NON-NLS-1$

      if (modifiedSortFormatting != null) {
        IQModelImplUtilities.setEnumAttr(thisElement, "sortFormatting", modifiedSortFormatting); //$NON-NLS-1$
      }
    }

    if (usageModified) {
      IQModelImplUtilities.setBooleanAttr(thisElement, "usageModified", true); //$NON-NLS-1$

      if (modifiedUsage != null) {
        IQModelImplUtilities.setEnumAttr(thisElement, "usage", modifiedUsage); //$NON-NLS-1$
      }
    }

    // The forced-formatting value is written whenever its flag is set, because a primitive boolean
    // cannot be null.
    if (formattingForcedModified) {
      IQModelImplUtilities.setBooleanAttr(thisElement, "formattingForcedModified", true); //$NON-NLS-1$

      IQModelImplUtilities.setBooleanAttr(thisElement, "formattingForced", modifiedFormattingForced); //$NON-NLS-1$
    }

    if (extendedTypeModified) {
      IQModelImplUtilities.setBooleanAttr(thisElement, "extendedTypeModified", true); //$NON-NLS-1$

      if (modifiedExtendedType != null) {
        IQModelImplUtilities.setEnumAttr(thisElement, "extendedType", modifiedExtendedType); //$NON-NLS-1$
      }
    }

    // Disabled actions are written before the version check below. Both read the same list.
    DataItemImpl.writeDisabledActions(_disabledActions, thisElement);

    // if any group/sort formatting actions disabled, adjust model version:
    if (_disabledActions != null) {
      Iterator<DataItemActionType> iterator = _disabledActions.iterator();
      while (iterator.hasNext()) {
        DataItemActionType action = iterator.next();
        // One disabled group- or sort-formatting action is enough to require VERSION_93a, so the
        // loop stops at the first match.
        if (DataItemActionType.ALL_GROUP_FORMATTING_ACTIONS.contains(action) || DataItemActionType.ALL_SORT_FORMATTING_ACTIONS.contains(action)) {
          writingContext.adjustModelVersion(ModelVersion.VERSION_93a);
          break;
        }
      }
    }

    DataItemImpl.writeDisabledAggregateFunctions(_disabledAggregationTypes, thisElement);

    if (sortCriteriaModified) {
      IQModelImplUtilities.setBooleanAttr(thisElement, "sortCriteriaModified", true); //$NON-NLS-1$
      writeRelatedObject(modifiedSortCriteria, thisElement, writingContext, "SortCriteria"); //$NON-NLS-1$
    }

    writeRelatedObjects(steps, thisElement, writingContext, "Steps"); //$NON-NLS-1$

    if (memberPropertiesModified) {
      IQModelImplUtilities.setBooleanAttr(thisElement, "memberPropertiesModified", true); //$NON-NLS-1$
      IQModelImplUtilities.setCommaSeparatedStringAttr(thisElement, "memberProperties", modifiedMemberProperties); //$NON-NLS-1$
    }

    if (startingLevelModified) {
      IQModelImplUtilities.setBooleanAttr(thisElement, "startingLevelModified", true); //$NON-NLS-1$

      writeRelatedObject(modifiedStartingLevel, thisElement, writingContext, "StartingLevel"); //$NON-NLS-1$
    }

    if (startingLevelNameModified) {
      IQModelImplUtilities.setBooleanAttr(thisElement, "startingLevelNameModified", true); //$NON-NLS-1$
      IQModelImplUtilities.setAttr(thisElement, "startingLevelName", modifiedStartingLevelName); //$NON-NLS-1$
    }

    // The rsID attribute is written only when it differs from the intra-model ID. Readers restore
    // a missing rsID to getIntraModelID(), so the default round-trips without being stored.
    if (!IQModelImplUtilities.same(resultSetID, getIntraModelID())) {
      IQModelImplUtilities.setAttr(thisElement, "rsID", resultSetID); //$NON-NLS-1$
    }

    if (labelsModified) {
      IQModelImplUtilities.setBooleanAttr(thisElement, "labelsModified", true); //$NON-NLS-1$
    }
    if (descriptionsModified) {
      IQModelImplUtilities.setBooleanAttr(thisElement, "descsModified", true); //$NON-NLS-1$
    }

  }

  @Override
  public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
    super.consumeAttributes(attrsProvider);

    // Booleans are read with the default that applies when the attribute is
    // absent.

    labelModified = attrsProvider.consumeBooleanAttr("labelModified", false); //$NON-NLS-1$

    descriptionModified = attrsProvider.consumeBooleanAttr("descModified", false); //$NON-NLS-1$

    extendedAttributesModified = attrsProvider.consumeBooleanAttr("extendedAttributesModified", false); //$NON-NLS-1$

    // Has a default value:
    userConsidersEquivalentToParent = attrsProvider.consumeBooleanAttr("equiv", true); //$NON-NLS-1$

    formatModified = attrsProvider.consumeBooleanAttr("fmtModified", false); //$NON-NLS-1$

    // fmt is read only under the flag. If the flag is set but fmt is absent, the override is a
    // null format, and getFormat returns null rather than the base item's format.
    if (formatModified) {
      modifiedFormat = attrsProvider.consumeAttr("fmt"); //$NON-NLS-1$
    }

    aggregationTypeModified = attrsProvider.consumeBooleanAttr("aggrFtnModified", false); //$NON-NLS-1$

    if (aggregationTypeModified) {
      modifiedAggregationType = attrsProvider.consumeFunction("aggrFtn"); //$NON-NLS-1$
    }

    sortDirectionModified = attrsProvider.consumeBooleanAttr("sortDirectionModified", false); //$NON-NLS-1$

    if (sortDirectionModified) {
      // A missing value reads as null, giving a null override that getSortDirection then returns
      // instead of the base item's value.
      modifiedSortDirection = DataItemActionType.consumeValue(attrsProvider, "sortDirection", null); //$NON-NLS-1$
    }

    groupFormattingModified = attrsProvider.consumeBooleanAttr("groupFormattingModified", false); //$NON-NLS-1$

    if (groupFormattingModified) {
      modifiedGroupFormatting = DataItemActionType.consumeValue(attrsProvider, "groupFormatting", null); //$NON-NLS-1$
    }

    sortFormattingModified = attrsProvider.consumeBooleanAttr("sortFormattingModified", false); //$NON-NLS-1$

    if (sortFormattingModified) {
      modifiedSortFormatting = DataItemActionType.consumeValue(attrsProvider, "sortFormatting", null); //$NON-NLS-1$
    }

    usageModified = attrsProvider.consumeBooleanAttr("usageModified", false); //$NON-NLS-1$

    if (usageModified) {
      modifiedUsage = DataItemActionType.consumeValue(attrsProvider, "usage", null); //$NON-NLS-1$
    }

    formattingForcedModified = attrsProvider.consumeBooleanAttr("formattingForcedModified", false); //$NON-NLS-1$

    if (formattingForcedModified) {
      modifiedFormattingForced = attrsProvider.consumeBooleanAttr("formattingForced", false); //$NON-NLS-1$
    }

    extendedTypeModified = attrsProvider.consumeBooleanAttr("extendedTypeModified", false); //$NON-NLS-1$

    if (extendedTypeModified) {
      modifiedExtendedType = DataItemExtendedType.consumeValue(attrsProvider, "extendedType", null); //$NON-NLS-1$
    }

    // Disallowed actions:
    _disabledActions = DataItemImpl.consumeDisabledActions(attrsProvider);

    // Disallowed aggregation types:
    _disabledAggregationTypes = DataItemImpl.consumeDisabledAggregateFunctions(attrsProvider);

    // Member properties:
    memberPropertiesModified = attrsProvider.consumeBooleanAttr("memberPropertiesModified", false); //$NON-NLS-1$

    if (memberPropertiesModified) {
      modifiedMemberProperties = attrsProvider.consumeCommaSeparatedStringAsList("memberProperties"); //$NON-NLS-1$
    }

    resultSetID = attrsProvider.consumeAttr("rsID"); //$NON-NLS-1$

    // A missing rsID falls back to the intra-model ID, matching the constructor and
    // writeDefinition, which omits the attribute in that case.
    if (resultSetID == null) {
      resultSetID = getIntraModelID();
    }

    startingLevelNameModified = attrsProvider.consumeBooleanAttr("startingLevelNameModified", false); //$NON-NLS-1$

    if (startingLevelNameModified) {
      modifiedStartingLevelName = attrsProvider.consumeAttr("startingLevelName"); //$NON-NLS-1$
    }

    // Only the flag is read here. The Level itself is a related object and is filled in later by
    // consumeRelatedObjects, so it stays unset until then.
    startingLevelModified = attrsProvider.consumeBooleanAttr("startingLevelModified", false); //$NON-NLS-1$

    sortCriteriaModified = attrsProvider.consumeBooleanAttr("sortCriteriaModified", false); //$NON-NLS-1$

    labelsModified = attrsProvider.consumeBooleanAttr("labelsModified", false); //$NON-NLS-1$

    descriptionsModified = attrsProvider.consumeBooleanAttr("descsModified", false); //$NON-NLS-1$
  }

  /*
   * @see
   * com.ralnoro.iquery.metadata.serialize.RelatedItemReader#consumeRelatedObjects(com.ralnoro.iquery.
   * metadata.serialize.RelatedObjectListsHolder)
   */
  @Override
  public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
    super.consumeRelatedObjects(riHolder);

    // The base item is read here, after consumeAttributes. Getters that use it are valid only
    // after this step.
    baseDataItem = (DataItem) riHolder.consumeObject("BaseDataItem"); //$NON-NLS-1$

    steps = riHolder.consumeObjects("Steps", StepInterface.class); //$NON-NLS-1$

    // Singular optional items, read only when their flags are set:

    if (startingLevelModified) {
      // This relies on consumeAttributes having already run. The StartingLevel and SortCriteria
      // objects are read only when their flags were set from attributes, so those flags must be
      // consumed before related objects.
      modifiedStartingLevel = (Level) riHolder.consumeObject("StartingLevel"); //$NON-NLS-1$
    }

    if (sortCriteriaModified) {
      modifiedSortCriteria = (OlapDataItemSortCriteria) riHolder.consumeObject("SortCriteria"); //$NON-NLS-1$
    }
  }

  // Older reading.
  /**
   * Define the internal state of this object from an Element compatible with
   * version 1 of the xml schema. This should read in properties from the Xml
   * element and set the state of this object (not yet resolved 100%).
   * 
   * @param dataItemRefElement
   *          the XML element to define this object
   */
  @Override
  protected void readDefinitionV1(Element dataItemRefElement, ReadingContext readingContext) throws MetadataException {
    super.readDefinitionV1(dataItemRefElement, readingContext);

    // Pick up the base data item.
    baseDataItem = (DataItem) v1_readItemUnderSubelement(dataItemRefElement, readingContext, "BaseDataItem", new Class[] { DataItem.class }); //$NON-NLS-1$

    // v1 uses different attribute names than consumeAttributes: descriptionModified,
    // formatModified and aggregateFunctionModified instead of descModified, fmtModified and
    // aggrFtnModified.
    labelModified = IQModelImplUtilities.getBooleanAttr(dataItemRefElement, "labelModified", false); //$NON-NLS-1$

    descriptionModified = IQModelImplUtilities.getBooleanAttr(dataItemRefElement, "descriptionModified", false); //$NON-NLS-1$

    extendedAttributesModified = IQModelImplUtilities.getBooleanAttr(dataItemRefElement, "extendedAttributesModified", false); //$NON-NLS-1$

    userConsidersEquivalentToParent = IQModelImplUtilities.getBooleanAttr(dataItemRefElement, "equiv", true); //$NON-NLS-1$

    formatModified = IQModelImplUtilities.getBooleanAttr(dataItemRefElement, "formatModified", false); //$NON-NLS-1$

    if (formatModified) {
      modifiedFormat = IQModelImplUtilities.getAttr(dataItemRefElement, "format"); //$NON-NLS-1$
    }

    aggregationTypeModified = IQModelImplUtilities.getBooleanAttr(dataItemRefElement, "aggregateFunctionModified", false); //$NON-NLS-1$

    if (aggregationTypeModified) {
      String ftnID = IQModelImplUtilities.getAttr(dataItemRefElement, "aggregateFunction"); //$NON-NLS-1$
      if (ftnID != null) {
        modifiedAggregationType = ServerProperties.getFunctionByFullID(ftnID);
      }
    }

    sortDirectionModified = IQModelImplUtilities.getBooleanAttr(dataItemRefElement, "sortDirectionModified", false); //$NON-NLS-1$

    if (sortDirectionModified) {
      String attrValue = IQModelImplUtilities.getAttr(dataItemRefElement, "sortDirection"); //$NON-NLS-1$
      if (attrValue != null) {
        modifiedSortDirection = DataItemActionType.fromPersistentForm(attrValue);
      }
    }

    usageModified = IQModelImplUtilities.getBooleanAttr(dataItemRefElement, "usageModified", false); //$NON-NLS-1$

    if (usageModified) {
      String attrValue = IQModelImplUtilities.getAttr(dataItemRefElement, "usage"); //$NON-NLS-1$
      if (attrValue != null) {
        modifiedUsage = DataItemActionType.fromPersistentForm(attrValue);
      }
    }

    formattingForcedModified = IQModelImplUtilities.getBooleanAttr(dataItemRefElement, "formattingForcedModified", false); //$NON-NLS-1$

    if (formattingForcedModified) {
      modifiedFormattingForced = IQModelImplUtilities.getBooleanAttr(dataItemRefElement, "formattingForced", false); //$NON-NLS-1$
    }

    extendedTypeModified = IQModelImplUtilities.getBooleanAttr(dataItemRefElement, "extendedTypeModified", false); //$NON-NLS-1$

    if (extendedTypeModified) {
      String extendedTypePersistentForm = IQModelImplUtilities.getAttr(dataItemRefElement, "extendedType"); //$NON-NLS-1$
      if (extendedTypePersistentForm != null) {
        modifiedExtendedType = DataItemExtendedType.fromPersistentForm(extendedTypePersistentForm);
      }
    }

    // Get "DisallowedActions" subelement.
    Element disallowedActionsElement = IQModelImplUtilities.getFirstSubelementNamed(dataItemRefElement, "DisallowedActions"); //$NON-NLS-1$

    // The list is cleared first, so only attributes read from this element remain. An attribute
    // counts only if its name maps to a known action and its value is true.
    _disabledActions.clear();
    if (disallowedActionsElement != null) {
      // Build actions list from strings in element
      if (disallowedActionsElement.hasAttributes()) {
        NamedNodeMap map = disallowedActionsElement.getAttributes();

        int mapCount = map.getLength();
        for (int index = 0; index < mapCount; index++) {
          Node attrNode = map.item(index);
          if (attrNode.getNodeType() == Node.ATTRIBUTE_NODE) {
            String nodeName = attrNode.getNodeName();

            DataItemActionType action = DataItemActionType.fromPersistentForm(nodeName);

            if (action != null) {
              boolean value = IQModelImplUtilities.getBooleanAttr(disallowedActionsElement, nodeName, false);
              if (value) {
                _disabledActions.add(action);
              }
            }
          }
        }
      }
    }

    // Get "DisallowedAggregateFunctions" subelement.
    Element disallowedAggregationTypesElement = IQModelImplUtilities.getFirstSubelementNamed(dataItemRefElement, "DisallowedAggregateFunctions"); //$NON-NLS-1$

    // As with actions, only attribute names that resolve to a known function and carry a true
    // value are kept.
    _disabledAggregationTypes.clear();

    if (disallowedAggregationTypesElement != null) {
      // Build aggregation types list from strings in element
      if (disallowedAggregationTypesElement.hasAttributes()) {
        NamedNodeMap map = disallowedAggregationTypesElement.getAttributes();

        int mapCount = map.getLength();

        for (int index = 0; index < mapCount; index++) {
          Node attrNode = map.item(index);

          if (attrNode.getNodeType() == Node.ATTRIBUTE_NODE) {
            // Get the function's name
            String nodeName = attrNode.getNodeName();
            Function ftn = ServerProperties.getFunctionByFullID(nodeName);

            if (ftn != null) {
              boolean value = IQModelImplUtilities.getBooleanAttr(disallowedAggregationTypesElement, nodeName, false);
              if (value) {
                _disabledAggregationTypes.add(ftn);
              }
            }
          }
        }
      }
    }

    Element sortCriteriaListElement = IQModelImplUtilities.getFirstSubelementNamed(dataItemRefElement, "SortCriteriaList"); //$NON-NLS-1$
    // In the v1 format the presence of a SortCriteriaList subelement sets the override flag, even
    // if the list holds no criteria.
    sortCriteriaModified = false;

    if (sortCriteriaListElement != null) {

      sortCriteriaModified = true;
      List readSortCriteria = new ArrayList();

      List criteriaElements = IQModelImplUtilities.getSubelements(sortCriteriaListElement);

      Iterator it = criteriaElements.iterator();
      while (it.hasNext()) {
        Element oneCriteriaElement = (Element) it.next();

        List oneCriteria = new ArrayList();

        int index = 0;
        // Attributes crit0, crit1, ... are read until the first one is missing. For example,
        // crit0, crit1 and crit3 yield only two values, because crit3 is never reached.
        while (index != -1) {
          // Read the attributes crit0, crit1, ... until one is missing
          String attrValue = IQModelImplUtilities.getAttr(oneCriteriaElement, "crit" + index); //$NON-NLS-1$

          if (attrValue == null) {
            index = -1;
          } else {
            oneCriteria.add(attrValue);
            index++;
          }
        }

        String[] array = new String[oneCriteria.size()];
        for (int i = 0; i < oneCriteria.size(); i++) {
          array[i] = (String) oneCriteria.get(i);
        }

        readSortCriteria.add(array);
      }
      // Create a new sort criteria obj from the list
      modifiedSortCriteria = new OlapDataItemSortCriteria(readSortCriteria);

    }

    // Get associated steps
    steps = v1_readItemListUnderSubelement(dataItemRefElement, readingContext, "Steps", new Class[] { StepInterface.class }); //$NON-NLS-1$

    // get "MemberProperties" subelement.
    Element memberPropsElement = IQModelImplUtilities.getFirstSubelementNamed(dataItemRefElement, "MemberProperties"); //$NON-NLS-1$

    if (memberPropsElement != null) {
      modifiedMemberProperties = IQModelImplUtilities.getMultiValueAttr(memberPropsElement, "memberProps"); //$NON-NLS-1$
      memberPropertiesModified = true;
    }

    // get "StartingLevel" subelement.
    Element startingLevelElement = IQModelImplUtilities.getFirstSubelementNamed(dataItemRefElement, "StartingLevel"); //$NON-NLS-1$

    if (startingLevelElement != null) {
      // get StartingLevel object
      modifiedStartingLevel = (Level) v1_readItemUnderSubelement(dataItemRefElement, readingContext, "StartingLevel", new Class[] { Level.class }); //$NON-NLS-1$

      startingLevelModified = true;
    }

    resultSetID = IQModelImplUtilities.getAttr(dataItemRefElement, "resultSetID"); //$NON-NLS-1$

    modifiedStartingLevelName = IQModelImplUtilities.getAttr(dataItemRefElement, "startingLevelName"); //$NON-NLS-1$

    // In v1 a starting level name is an override whenever the attribute is present. Unlike the
    // setters, v1 input can leave both the level and the name flagged at once.
    if (modifiedStartingLevelName != null) {
      startingLevelNameModified = true;
    }

    // A v1 element without resultSetID gets the intra-model ID, as in the current format.
    if (resultSetID == null) {
      resultSetID = getIntraModelID();
    }
  }

  /**
   * Outputs debug string of this data item reference.
   */
  @Override
  public String toDebugString() {
    String baseString = "null"; //$NON-NLS-1$

    if (baseDataItem != null) {
      baseString = baseDataItem.toString();
    }

    return super.toString() + " ** based on DataItem: ** " + baseString; //$NON-NLS-1$
  }

  /**
   * Checks if the data item uses a user typed aggregation
   * 
   * @return true if the data item uses user typed aggregation
   * @throws MetadataException
   */
  @Override
  public boolean containsUserTypedAggregation() throws MetadataException {
    return (baseDataItem != null) ? baseDataItem.containsUserTypedAggregation() : false;
  }

  /**
   * Get the list of traditional (leaf) data items embedded in this object.
   * 
   * @return a list of traditional (leaf) data items embedded in this object or
   *         an empty list if none are found.
   */
  @Override
  public List<DataItem> getLeafDataItems() {
    LinkedHashSet<DataItem> leafItems = new LinkedHashSet<DataItem>();

    if (baseDataItem != null) {
      List<DataItem> temp = baseDataItem.getLeafDataItems();
      // If the base item is its own only leaf, this reference stands in for it
      if (temp.size() == 1 && ((Object) temp.get(0)) == baseDataItem) {
        leafItems.add(this);
      } else {
        leafItems.addAll(temp);
      }
    }
    return new ArrayList<DataItem>(leafItems);
  }

  /**
   * Compute the expression type based on its expression, usage and aggregation
   * type.
   */
  @Override
  public int getExpressionTypeIgnoringFormattingForced() {
    return IQModelImplUtilities.getExpressionTypeFactoringInAggregation(this.getExpression(), this.getUsage(), this.getAggregationType());
  }

  /**
   * Create an (unaltered) copy of this DataItemReferenceImpl.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    DataItemReferenceImpl clone = (DataItemReferenceImpl) super.clone();

    if (modifiedLookupType != null) {
      clone.modifiedLookupType = (Lookup) modifiedLookupType.clone();
    }
    if (modifiedSortCriteria != null) {
      clone.modifiedSortCriteria = (OlapDataItemSortCriteria) modifiedSortCriteria.clone();
    }

    // Copy the lists so that the clone does not share them.
    clone._disabledActions = new ArrayList<DataItemActionType>(_disabledActions);
    clone._disabledAggregationTypes = new ArrayList<Function>(_disabledAggregationTypes);

    // Clone steps if possible
    clone.steps = new ArrayList<StepInterface>();
    Iterator itSteps = steps.iterator();
    while (itSteps.hasNext()) {
      StepInterface step = (StepInterface) itSteps.next();

      if (step != null) {
        // Only steps that extend AbstractModelItem can be cloned. Any other step aborts the clone,
        // while null steps are skipped. Each cloned step gets the clone as a listener.
        if (step instanceof AbstractModelItem) {
          step = (StepInterface) ((AbstractModelItem) step).clone();
          clone.steps.add(step);
          step.addListener(clone);
        } else {
          throw new CloneNotSupportedException(IQMetadataResourceBundle.getMessageString("StepFactory.CannotCloneStep.fmt.txt", getIdentityString())); //$NON-NLS-1$
        }
      }
    }
    return clone;
  }

  /**
   * @see com.ralnoro.iquery.metadata.business.impl.AbstractModelItem#accumulateDirectlyReferencedItemsInDownwardDefinition(java.util.List)
   */
  @Override
  protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList) {
    // The base item is listed before the steps. It is added even when null.
    intoList.add(baseDataItem);

    if (steps != null) {
      intoList.addAll(steps);
    }
  }

  /**
   * @see com.ralnoro.iquery.metadata.business.impl.AbstractModelItem#replaceDirectReferences(java.lang.Object, java.lang.Object)
   */
  @Override
  protected void replaceDirectReferences(Object oldObject, Object newObject) {
    // Steps are replaced in place within the existing list.
    baseDataItem = (DataItem) replace(baseDataItem, oldObject, newObject);
    replaceInList(steps, oldObject, newObject);
  }

  @Override
  protected final void setStepsTrusted(List steps) {
    this.steps = steps;
  }

  @Override
  protected final List<StepInterface> getStepsTrusted() {
    return steps;
  }

  /*
   * @see
   * com.ralnoro.iquery.metadata.business.Localizable#getLocalizableProperties(java.util.Locale)
   */
  @Override
  public PropertyList getLocalizableProperties(Locale locale) throws MetadataException {
    return super.newLocalizableProperties(locale, this);
  }

  /*
   * @see
   * com.ralnoro.iquery.metadata.business.Localizable#setLocalizableProperties(java.util.Locale,
   * com.ralnoro .storage.editableproperties.PropertyMap)
   */
  @Override
  public void setLocalizableProperties(Locale locale, PropertyMap map) throws MetadataException {
    super.setLocalizableProperties(locale, this, map);

  }

}
