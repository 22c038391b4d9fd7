/*
 * Models a derived data item that points at a base DataItem and can override its label,
 * description, format, lookup, usage, sort direction, sort criteria, aggregation,
 * formatting-forced flag, extended type, extended attributes, member properties and starting
 * level. Each override is a flag paired with a value: a getter returns the stored value while its
 * flag is set and otherwise asks the base item, and a reset method clears the flag. Supported
 * actions and aggregation types are computed on each call as the base item's supported list minus
 * this object's disallowed lists, and setters check against those lists. Steps are kept locally
 * and checked against the supported step actions. write and read persist all of this as XML, with
 * the base item written as a use element.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceList;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemExtendedType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.FolderItem;
import com.ralnoro.iquery.metadata.business.Lookup;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.CompoundStep;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemNavigationFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter;
import com.ralnoro.iquery.metadata.business.step.olap.StepManager;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.impl.ExpressionPersistence03;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.ServerAttribute;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.util.ListFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Implementation of DataItemReference.
 */
public class DataItemReferenceImpl extends BusinessModelObjectImpl implements DataItemReference, FolderItem {
    /**
     * Element name used by getWriteElementName when this reference is written in full.
     */
    public static final String ELEMENT_DATA_ITEM_REFERENCE     = "DataItemReference";
    /**
     * Element name used by getWriteUseElementName when another object refers to this reference by
     * its ID instead of writing it in full.
     */
    public static final String ELEMENT_DATA_ITEM_REFERENCE_USE = "DataItemReferenceUse";
    /**
     * Prefix returned by getDefaultIDPrefix for IDs generated for new references.
     */
    private static final String DEFAULT_ID_PREFIX      = "DIR_";
    /**
     * Looked up from the resource bundle once, when the class is initialized.
     */
    private static final String UPDATE_ERROR_MSG       = IQMetadataResourceBundle.getStringResource("DataItemReferenceImplCanNotChangeAttribute.txt");
    /**
     * The item every non-overridden getter falls back to. It is set through setBaseDataItem, which
     * checks model ancestry, or directly by read. Getters such as getLabel, getDescription,
     * getSortDirection and getExtendedType call it without a null test, so they need it set first.
     */
    private DataItem baseDataItem;
    /**
     * Each "...Modified" flag below decides whether the paired "modified..." value or the base
     * item's value is returned. Most reset methods clear only the flag, so a stale value can
     * remain but is ignored until the flag is set again.
     */
    private boolean labelModified         = false;
    private boolean descriptionModified   = false;
    private boolean formatModified        = false;
    private String  modifiedFormat;
    private boolean lookupModified        = false;
    private Lookup  modifiedLookupType;
    private boolean extendedTypeModified  = false;
    private DataItemExtendedType modifiedExtendedType;
    private boolean aggregationTypeModified = false;
    private Function modifiedAggregationType;
    private boolean sortDirectionModified = false;
    private DataItemActionType modifiedSortDirection;
    private boolean usageModified         = false;
    private DataItemActionType modifiedUsage;
    private boolean formattingForcedModified = false;
    private boolean modifiedFormattingForced = false;
    private boolean extendedAttributesModified = false;
    /**
     * Subtractive list: the supported actions are the base item's supported actions minus these
     * entries. setActionSupported adds an entry only when it is absent, so the list holds no
     * duplicates.
     */
    private List    disallowedActions     = new ArrayList();
    /**
     * Same subtractive scheme as disallowedActions, applied to the base item's supported
     * aggregation functions.
     */
    private List    disallowedAggregationTypes = new ArrayList();
    private boolean sortCriteriaModified  = false;
    /**
     * Each entry is a String[]; setSortCriteria rejects any other element type, and write casts
     * each entry back to String[].
     */
    private List    modifiedSortCriteria  = ListFactory.newList();
    private boolean startingLevelModified = false;
    private Level   modifiedStartingLevel;
    private boolean membePropertiesModified = false;
    /**
     * Expected to hold only Strings; setMemberProperties enforces this before storing a list.
     */
    private List    modifiedMemberProperties = IQObjectConvenience.newList();
    /**
     * Only this reference's own steps. getSteps(true) puts the base item's steps in front of them.
     * Steps are added, replaced and removed through StepManager.
     */
    private List    steps                 = ListFactory.newList();
    /**
     * Defaults to true both here and when read finds no "equiv" attribute; write always persists
     * it.
     */
    private boolean userConsidersEquivalentToParent = true;

    /**
     * The result-set ID is an internal value, used by the server
     * and/or clients to represent a result set.
     */
    private String  resultSetID;

    // DataItemReference xml formatting rules:
    //
    //  New data item references must be within a business model
    //  create/update command & transaction.  Such DataItemReferences
    //  will have their own elementID (BusinessModelItem).  When a doc
    //  uses an existing data item reference already in the metadata
    //  repository, the DataItemReference will be refered to by it's
    //  ID in a "DataItemReferenceUse" element.
    //
    private static final String ELEMENT_BASE_DATAITEM               = "BaseDataItem";
    private static final String ELEMENT_DISALLOWED_ACTIONS          = "DisallowedActions";
    private static final String ELEMENT_DISALLOWED_AGGREGATE_FUNCTIONS = "DisallowedAggregateFunctions";
    private static final String ELEMENT_STEPS                       = "Steps";
    private static final String ELEMENT_SORT_CRITERIA_LIST          = "SortCriteriaList";
    private static final String ELEMENT_SORT_CRITERIA               = "SortCriteria";
    private static final String ELEMENT_MEMBER_PROPERTIES           = "MemberProperties";
    private static final String ELEMENT_STARTING_LEVEL              = "StartingLevel";
    /**
     * The boolean "...Modified" attributes are written only when the flag is true, and read treats
     * an absent attribute as false.
     */
    private static final String ATTR_LABEL_MODIFIED                 = "labelModified";
    private static final String ATTR_DESCRIPTION_MODIFIED           = "descriptionModified";
    private static final String ATTR_EXTENDED_ATTRIBUTES_MODIFIED   = "extendedAttributesModified";
    private static final String ATTR_FORMAT                         = "format";
    private static final String ATTR_FORMAT_MODIFIED                = "formatModified";
    private static final String ATTR_SORT_DIRECTION                 = "sortDirection";
    private static final String ATTR_SORT_DIRECTION_MODIFIED        = "sortDirectionModified";
    private static final String ATTR_USAGE                          = "usage";
    private static final String ATTR_USAGE_MODIFIED                 = "usageModified";
    private static final String ATTR_FORMATTING_FORCED              = "formattingForced";
    private static final String ATTR_FORMATTING_FORCED_MODIFIED     = "formattingForcedModified";
    private static final String ATTR_AGGREGATE_FUNCTION             = "aggregateFunction";
    private static final String ATTR_AGGREGATE_FUNCTION_MODIFIED    = "aggregateFunctionModified";

    /**
     * Always written; if it is absent on read, the intra-model ID is used instead.
     */
    private static final String ATTR_RESULT_SET_ID                  = "resultSetID";

    /**
     * Persists userConsidersEquivalentToParent.
     */
    private static final String ATTR_EQUIVALENT                     = "equiv";
    
    private static final String ATTR_EXTENDED_TYPE                  = "extendedType";
    private static final String ATTR_EXTENDED_TYPE_MODIFIED         = "extendedTypeModified";
    /**
     * Multi-value attribute on the MemberProperties element that holds the overriding member
     * property names.
     */
    private static final String ATTR_MEMBER_PROPERTIES_LIST         = "memberProps";

    /*
     * package-private constructor that sets the base data item.
     */
    DataItemReferenceImpl(BusinessModelImpl model, DataItem dataItem) throws MetadataException {
        super(model);
        setBaseDataItem(dataItem);
        // The result-set ID starts as the intra-model ID. read applies the same fallback when the
        // attribute is missing.
        this.resultSetID = super.getIntraModelID();
    }


    /**
     * Leaves baseDataItem and resultSetID null. read fills in both, and getters that use the base
     * item need one of them to run first.
     */
    DataItemReferenceImpl(BusinessModelImpl model) {
        super(model);
    }


    /**
     * Sets label, description and ID through the superclass but still leaves baseDataItem unset.
     */
    DataItemReferenceImpl(BusinessModelImpl model, String label, String description, String id) {
        super(model, label, description, id);
    }


    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.impl.BusinessModelObjectImpl#getDefaultIDPrefix()
     */
    protected String getDefaultIDPrefix() {
        return DEFAULT_ID_PREFIX;
    }


    /*
     * replaces the base data item.
     */
    void reParentTo(DataItem newBaseDataItem) throws MetadataException {
        // Uses the same null and model-ancestry checks as the constructor; when they fail, the
        // previous base item stays in place.
        setBaseDataItem(newBaseDataItem);
    }


    // from BusinessModelResourceReferencer
    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer#replaceResource(com.ralnoro.iquery.metadata.business.BusinessModelResource, com.ralnoro.iquery.metadata.business.BusinessModelResource, com.ralnoro.iquery.metadata.business.BusinessModel)
     */
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel destBusinessModel) throws MetadataException {
        // Enforces class matching by default.
        replaceResource(oldResource, newResource, destBusinessModel, true);
    }


    // from BusinessModelResourceReferencer
    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer#replaceResource(com.ralnoro.iquery.metadata.business.BusinessModelResource, com.ralnoro.iquery.metadata.business.BusinessModelResource, com.ralnoro.iquery.metadata.business.BusinessModel, boolean)
     */
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel destBusinessModel, boolean enforceClassMatch)
            throws MetadataException {
        // this will throw MetadataException if this object is read-only
        this.readOnlyCheck();
        // Utils.replaceResource returns the resource to keep: the new one when the base item is
        // the one being replaced, per its contract. The result is cast to DataItem, so the
        // replacement must be a DataItem.
        baseDataItem = (DataItem) Utils.replaceResource(baseDataItem, oldResource, newResource, destBusinessModel, enforceClassMatch);
        // Only steps that are BusinessModelResourceReferencer get the same replacement; other step
        // types are left as they are.
        if (steps != null) {
            for (int i = 0; i < steps.size(); i++) {
                Object o = steps.get(i);
                if (o instanceof BusinessModelResourceReferencer) {
                    BusinessModelResourceReferencer brr = (BusinessModelResourceReferencer) o;
                    brr.replaceResource(oldResource, newResource, destBusinessModel, enforceClassMatch);
                }
            }
        }
    }


    /**
     * implements Reasoner.
     *
     * there are reasons that the base item is unusable
     */
    public List getReasonsUnusable() {
        // An unresolved reference gets only the superclass reasons. The base item and override
        // checks below run only once it is resolved.
        List reasons = super.getReasonsUnusable();
        if (!this.isUnresolved()) {
            // Reasons that make the base item unusable are also added for this reference.
            addReasonsForReferencedObject(reasons, baseDataItem);

            if (formatModified && !isActionSupported(DataItemActionType.OTHER_FORMAT)) {} // setFormat would have thrown an MetadataException then...
            
            // The effective format is checked, which may be inherited. isValidFormat also depends
            // on the effective usage and aggregation, so overriding either of those can invalidate
            // an inherited format.
            String format = getFormat();
            if (!isValidFormat(format)) {
                reasons.add(new Reason(this, 2, 27, "DataItem.InvalidFormat.fmt.txt", 
                		new String[] {format, getLabel()}));
            }

            // isValidUsage treats a null usage as invalid, so a base item with no usage also
            // yields this reason.
            if (!isValidUsage(getUsage()))
                reasons.add(new Reason(this, 2, 70, "DataItem.InvalidUsage.fmt.txt", 
                		new String[] {String.valueOf(getUsage()), getLabel()}));
            
            // An override stored while it was allowed can later become disallowed. For example,
            // setAggregationType(f) followed by setAggregationTypeSupported(f, false) leaves
            // modifiedAggregationType == f while f is no longer supported, and this reason reports
            // it.
            if (aggregationTypeModified && modifiedAggregationType != null && !this.isAggregationTypeSupported(modifiedAggregationType)) {
                reasons.add(new Reason(this, 2, 57,
                        "DataItemReferenceImpl.AggregationFunctionModifiedWithIllegalValue.fmt.txt", new String[] { getIdentityString(),
                                modifiedAggregationType.toString()}));
            }

            // Same situation for usage: setUsage succeeded earlier, and setActionSupported(usage,
            // false) later removed that action.
            if (usageModified && modifiedUsage != null && !this.isActionSupported(modifiedUsage)) {
                reasons.add(new Reason(this, 2, 58,
                        "DataItemReferenceImpl.UsageModifiedButNotAllowed.fmt.txt", new String[] { getIdentityString(),
                                modifiedUsage.toString()}));
            }

            // Sort direction values are themselves action types, so disallowing the stored
            // direction afterwards is reported here.
            if (sortDirectionModified  && modifiedSortDirection != null && !this.isActionSupported(modifiedSortDirection)) {
                reasons.add(new Reason(this, 2, 59,
                        "DataItemReferenceImpl.SortDirectionModifiedButNotAllowed.fmt.txt", new String[] { getIdentityString(),
                                modifiedSortDirection.toString()}));
            }

            // Sort criteria carry no action value of their own; they depend only on SORT_CRITERIA
            // staying supported.
            if (sortCriteriaModified && !this.isActionSupported(DataItemActionType.SORT_CRITERIA)) {
                reasons.add(new Reason(this, 2, 60,
                        "DataItemReferenceImpl.SortCriteriaModifiedButNotAllowed.fmt.txt", new String[] { getIdentityString()}));
            }
        }
        // The returned list is the one produced by the superclass, with this object's reasons
        // appended.
        return reasons;
    }

    // implements BusinessModelWriteable_Use

    /**
     * implemented from BusinessModelObjectImpl.
     */
    protected String getWriteElementName() {
        return ELEMENT_DATA_ITEM_REFERENCE;
    }


    /**
     * implements BusinessModelWriteable_Use
     */
    protected String getWriteUseElementName() {
        return ELEMENT_DATA_ITEM_REFERENCE_USE;
    }


    // DataItemReference-specific public methods:

    public DataItem getBaseDataItem() {
        return baseDataItem;
    }


    // DataItemReference inherits many methods from DataItem.
    // Getters return the modified label etc if it's modified, else return baseDataItem's label etc
    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.DataItem#setExpression(com.ralnoro.iquery.metadata.expr.ExpressionInterface)
     */
    public void setExpression(ExpressionInterface expr) throws MetadataException {
        // The expression always comes from the base item, so setting one on a reference is always
        // rejected.
        throw new MetadataException(IQMetadataResourceBundle.getStringResource("DataItemReferenceImplIllegalUseOnExpression.txt"));
    }


    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.DataItem#getExpression()
     */
    public ExpressionInterface getExpression() {
        // Delegates without a null test, so the base item must be set.
        return baseDataItem.getExpression();
    }


    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.DataItem#getStructure()
     */
    public StructureOfDataItem getStructure() {
        // Structure is never overridden; setFormattingForced relies on this value.
        return baseDataItem.getStructure();
    }


    public boolean isEquivalentToParent() {
        return userConsidersEquivalentToParent;
    }


    /**
     * Plain setter: no read-only check and no change event.
     */
    public void setIsEquivalentToParent(boolean yesIsEquivalentToParent) {
        userConsidersEquivalentToParent = yesIsEquivalentToParent;
    }

    /**
     * Cached Class object for String, filled lazily by setMemberProperties through classForName.
     */
    static Class stringClass;

    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.DataItem#getLabel()
     */
    public String getLabel() {
        String label = null;
        // A label set on this object wins; otherwise the base item's label is returned, even if
        // the superclass also holds one.
        if (isLabelModified()) {
            label = super.getLabel();
        } else {
            label = baseDataItem.getLabel();
        }
        return label;
    }


    public void setLabel(String label) throws MetadataException {
        this.readOnlyCheck();
        unresolvedCheck();
        // Server properties supply both the length limit and the character rules, so without them
        // no label can be set.
        ServerProperties sp = getModel().getServerProperties();
        if (sp == null) {
            throw new MetadataException(IQMetadataResourceBundle.getStringResource("DataItemReferenceImpl.ServerPropertiesNotFound.txt"));
        }

        String tmpmax = sp.getServerAttributeValue(ServerAttribute.CAPTION_LABEL_MAX_LENGTH);
        if (tmpmax != null) {
            // The limit is two less than the server's attribute. For example, a value of "64"
            // gives max = 62, so a 63-character label is rejected. A non-numeric value makes the
            // Integer constructor throw NumberFormatException.
            int max = (new Integer(tmpmax)).intValue() - 2;
            String maxX = Integer.toString(max);
            // A null label skips the length check and goes on to the character rules.
            if (label != null) {
                if (label.length() > max) {
                    String msgStringResource = IQMetadataResourceBundle.getMessageString("DataItemReferenceImplTooLongLabel.fmt.txt", 
                    		new String[] {maxX});
                    Logger.error(msgStringResource, this);
                    throw new MetadataException(msgStringResource);
                }
            }
        }

        // label check against Rules:
        String validChars = sp.getServerAttributeValue(ServerAttribute.CAPTION_LABEL_VALID_CHARS_RULE_ATTR);
        if (validChars != null) {
            String msgStringResource;
            // validateByRules returns a Reason describing the violation, or null when the label
            // passes.
            Reason r = sp.validateByRules(label, validChars);
            if (r != null) {
                msgStringResource = IQMetadataResourceBundle.getMessageString("DataItemReferenceImpl.InvalidLabelChars.fmt.txt", 
                		new String[] {r.getReasonString()});
                Logger.error(msgStringResource, this);
                throw new MetadataException(msgStringResource);
            }
        }
        // The flag is set only after every check has passed, so a rejected label leaves the
        // previous label state unchanged.
        labelModified = true;
        super.setLabel(label);
    }


    public boolean isLabelModified() {
        return labelModified;
    }


    public void resetLabel() throws MetadataException {
        readOnlyCheck();
        // After the reset, getLabel returns the base item's label again.
        labelModified = false;
        this.fireChangeEvent("label changed");
    }


    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.DataItem#getDescription()
     */
    public String getDescription() {
        String description = null;
        // Same override rule as getLabel.
        if (isDescriptionModified()) {
            description = super.getDescription();
        } else {
            description = baseDataItem.getDescription();
        }
        return description;
    }


    public void setDescription(String description) throws MetadataException {
        readOnlyCheck();
        // Unlike setLabel, no server-property length or character checks are applied to
        // descriptions.
        descriptionModified = true;
        super.setDescription(description);
    }


    public boolean isDescriptionModified() {
        return descriptionModified;
    }

    
    public void resetDescription() throws MetadataException {
        readOnlyCheck();
        // getDescription falls back to the base item after this reset.
        descriptionModified = false;
        this.fireChangeEvent("description changed");
    }


    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.DataItem#getFormat()
     */
    public String getFormat() {
        String str = null;
        // An override of null is returned as null rather than falling back to the base format.
        // With no override and no base item, null is returned too.
        if (isFormatModified()) {
            str = modifiedFormat;
        } else if (baseDataItem != null) {
            str = baseDataItem.getFormat();
        }
        return str;
    }


    public void setFormat(String format) throws MetadataException {
        
        // Repeating a null override is a no-op: after setFormat(null) has stored a null override,
        // calling setFormat(null) again returns before the read-only check and without an event.
        if(format == null && modifiedFormat == null && isFormatModified()) { // Format has already been changed and passed-in format is null, so returns without further action.
            return;
        }
        // Surrounding whitespace is dropped, so " #,##0 " is stored and compared as "#,##0".
        if(format != null)
            format = format.trim();
        // If old and new formats are equal to each other, don't mark object as changed.
        if(format != null)
        if(modifiedFormat != null && format.equals(modifiedFormat)) {
             return;
        }
        
        readOnlyCheck();
        // Any format override, including a null one, requires OTHER_FORMAT to be supported.
        if (!isActionSupported(DataItemActionType.OTHER_FORMAT)) {
            Object arg[] = { getIdentityString()};
            throw new MetadataException(IQMetadataResourceBundle.getMessageString("DataItem.FormatNotAllowed.fmt.txt", arg));
        }
		// Validation runs before any field is assigned, so if setFormatCheck throws, the previous
		// format state is kept.
		DataItemImpl.setFormatCheck(this, format);
        modifiedFormat = format;
        formatModified = true;
        this.fireChangeEvent("The data item's format changed.");

    }


    public boolean isFormatModified() {
        return formatModified;

    }


    public void resetFormat() throws MetadataException {
        readOnlyCheck();
        // Unlike most resets, this one clears the stored value as well as the flag.
        modifiedFormat = null;
        formatModified = false;
        this.fireChangeEvent("The data item's format changed.");

    }

    
    /**
     * accessor for the static method testing logic on format.
     */
    public boolean isValidFormat(String str) {
        // The check uses this reference's effective expression, usage and aggregation, not the
        // base item's own settings.
        boolean ret = DataItemImpl.isValidFormat(str, getExpression(), getUsage(), getAggregationType());

        return ret;
    }


    /**
     * a usage is valid if it is non-null and supported by this data item reference.
     */
    protected boolean isValidUsage(DataItemActionType usage) {
        boolean ret = true;
        // A null usage is rejected here before isActionSupported is called, which would throw on
        // null.
        if (usage == null || !isActionSupported(usage))
            ret = false;
        return ret;
    }


    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.DataItem#setLookupType(com.ralnoro.iquery.metadata.business.Lookup)
     */
    public void setLookupType(Lookup lookup) throws MetadataException {
        readOnlyCheck();
        // A null lookup fails with IllegalArgumentException before the action check, whose failure
        // is a MetadataException.
        if (lookup == null) { // lookup can't really be null...
            throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource("DataItemReferenceImplNullLookup.txt"));
        }
        // Overriding the lookup requires OTHER_LOOKUP to be supported.
        if (!isActionSupported(DataItemActionType.OTHER_LOOKUP)) {
        	throw new MetadataException(IQMetadataResourceBundle.getStringResource("DataItemReferenceImplModLookNotAllowed.txt"));
        }
        lookupModified = true;
        modifiedLookupType = lookup;
        this.fireChangeEvent("The data item's lookup type changed.");

    }


    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.DataItem#getLookupType()
     */
    public Lookup getLookupType() {
        Lookup lookup = null;
        // Same override rule as the other getters; null when there is no override and no base
        // item.
        if (isLookupTypeModified()) {
            lookup = modifiedLookupType;
        } else if (baseDataItem != null) {
            lookup = baseDataItem.getLookupType();
        }
        return lookup;
    }


    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.DataItem#isLookupTypeModified()
     */
    public boolean isLookupTypeModified() {
        return lookupModified;

    }


    public void resetLookupType() throws MetadataException {
        readOnlyCheck();
        // Only the flag is cleared; the stored lookup stays in the field but is ignored until
        // setLookupType runs again.
        lookupModified = false;
        this.fireChangeEvent("The data item's lookup type changed.");

    }


    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.DataItem#isCalculatedItem()
     */
    public boolean isCalculatedItem() {
        boolean isCalc = false;
        // Not overridable; false when there is no base item.
        if (baseDataItem != null) {
            isCalc = baseDataItem.isCalculatedItem();
        }
        return isCalc;
    }


    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.DataItem#getValidActions()
     */
    public List getValidActions() {
        // The base item's supported actions form the upper bound for this reference. Actions
        // disallowed here remain valid, which lets setActionSupported re-enable them later.
        List validActions = ListFactory.newList();
        if (baseDataItem != null) {
            validActions.addAll(baseDataItem.getSupportedActionsList());
        }
        validActions = ListFactory.newList(validActions);

        return validActions;
    }


    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.DataItem#getSupportedActionsList()
     */
    public List getSupportedActionsList() {
        // Computed on every call, so changes to the base item show through. For example, if the
        // base supports {OTHER_FORMAT, SORT_CRITERIA, STEP_RANK} and disallowedActions holds
        // SORT_CRITERIA, the result is {OTHER_FORMAT, STEP_RANK}.
        List actions = ListFactory.newList();
        List supportedActions = new ArrayList();
        if (baseDataItem != null) {
            supportedActions = baseDataItem.getSupportedActionsList();
        }

        Iterator iter = supportedActions.iterator();
        while (iter.hasNext()) {
            Object o = iter.next();
            if (!disallowedActions.contains(o)) {
                actions.add(o);
            }
        }

        actions = ListFactory.newList(actions);
        return actions;
    }


    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.DataItem#isActionSupported(com.ralnoro.iquery.metadata.business.DataItemActionType)
     */
    public boolean isActionSupported(DataItemActionType action) {
        // A null action is a programming error here, not a false result. The setters that accept a
        // nullable argument (setUsage, setAggregationType) rely on this to reject null.
        if (action == null) {
            throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource("DataItemReferenceImplNullActionType.txt"));
        }
        List l = this.getSupportedActionsList(); // don't need to clone here, as we don't need
                                                                      // an unmodifiable list.
        return l.contains(action);
    }


    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.DataItem#setActionSupported(com.ralnoro.iquery.metadata.business.DataItemActionType, boolean)
     */
    public void setActionSupported(DataItemActionType action, boolean isSupported) throws MetadataException {
        // The read-only check runs before argument validation, so a read-only object fails even
        // when called with a null action.
        readOnlyCheck();
        
        if (action == null) {
            throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource("DataItemActionTypeNotSpecified.txt"));
        }
        Logger.debug("DataItemReferenceImpl.setActionSupported(" + action.toString() + "," + isSupported + ")", this);
        
        // Four cases: a valid, disallowed action being enabled is removed from the list; a valid,
        // allowed action being disabled is added. Disabling an invalid action is a no-op without
        // error, while enabling it throws. In every non-throwing case a change event fires, even
        // when nothing changed.
        if (getValidActions().contains(action)) {
            if (disallowedActions.contains(action)) {
                if (isSupported) {
                    disallowedActions.remove(action);
                }
            } else {
                // not on the list
                if (!isSupported) {
                    disallowedActions.add(action);
                }
            }
        } else {
            // valid actions does not contain this action. 
            // if this is supposed to be supported, throw an exception:
            if (isSupported) {
                String msgStringResource = IQMetadataResourceBundle.getMessageString("DataItemActionTypeInvalid.fmt.txt", 
                		new String[] {action.toString()});
                throw new MetadataException(msgStringResource);
            }
        }

        // getSupportedActionsList() computes its value on the fly from the disallowed actions
        this.fireChangeEvent("The data item's supported actions changed.");

    }


    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.DataItem#getSortDirection()
     */
    public DataItemActionType getSortDirection() {
        // The override takes precedence. Without one, the base item is asked without a null test.
        DataItemActionType sortDir = null;
        if (isSortDirectionModified()) {
            sortDir = modifiedSortDirection;
        } else {
            sortDir = baseDataItem.getSortDirection();
        }
        return sortDir;
    }


    public void setSortDirection(DataItemActionType sortDir) throws MetadataException {
        readOnlyCheck();
        // Checked explicitly so a null argument gets this message instead of the one
        // isActionSupported would throw.
        if (sortDir == null) {
            throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource("DataItemReferenceNullSortDirection.txt"));
        }

        // The direction value is itself an action type and has to be among the supported actions.
        if (!isActionSupported(sortDir)) {
            throw new MetadataException(IQMetadataResourceBundle.getStringResource("DataItemSortDirectionNotEnabled.txt"));
        }
        modifiedSortDirection = sortDir; // sortDir is non-null.
        sortDirectionModified = true;
        this.fireChangeEvent("The data item's sort direction changed.");

    }


    public boolean isSortDirectionModified() {
        return sortDirectionModified;
    }


    public void resetSortDirection() throws MetadataException {
        readOnlyCheck();
        sortDirectionModified = false;
        this.fireChangeEvent("The data item's sort direction changed.");

    }


    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.DataItem#setSortCriteria(java.util.List)
     */
    public void setSortCriteria(List sortCriteriaList) throws MetadataException {
        // Sort criteria can only be overridden while SORT_CRITERIA is supported.
        readOnlyCheck();
        if (!isActionSupported(DataItemActionType.SORT_CRITERIA)) {
            throw new MetadataException(IQMetadataResourceBundle.getStringResource("DataItemSortCriteriaNotEnabled.txt"));
        }

        // The input goes through Utils.getGoodInputList, and all later checks run on its result.
        List tmp = Utils.getGoodInputList(sortCriteriaList);
        // every entry of the list must be a String[]
        Iterator i = tmp.iterator();
        // The whole list is rejected at the first element that is not a String[]; nothing is
        // stored in that case.
        while (i.hasNext()) {
            Object o = i.next();
            if (o instanceof String[]) {
                // accepted as is
            } else {
                String msgStringResource = IQMetadataResourceBundle.getMessageString("DataItemReferenceSortCriteriaBadObjectInList.fmt.txt", 
                		new String[] {o.getClass().getName()});
                throw new IllegalArgumentException(msgStringResource);
            }
        }
        // The checked list becomes the override, and the flag marks it as active.
        modifiedSortCriteria = tmp;
        sortCriteriaModified = true;
        this.fireChangeEvent("The data item's sort criteria changed.");
    }


    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.DataItem#getSortCriteria()
     */
    public List getSortCriteria() {
        List sortCriteria = null;
        // Either source is passed through ListFactory.newList before being returned, so callers
        // never receive the modifiedSortCriteria field itself.
        if (isSortCriteriaModified()) {
            sortCriteria = ListFactory.newList(modifiedSortCriteria);
        } else {
            sortCriteria = ListFactory.newList(baseDataItem.getSortCriteria());
        }
        return sortCriteria;
    }


    /**
     * ret true if the sort criteria have been modified; otherwise,
     * ret false.
     */
    public boolean isSortCriteriaModified() {
        return sortCriteriaModified;
    }


    /**
     * resetSortCriteria() causes isSortCriteriaModified() to ret false, and causes
     * our sort criterias for get to just return the base items' sort
     * criteria list.
     */
    public void resetSortCriteria() throws MetadataException {
        readOnlyCheck();
        // modifiedSortCriteria keeps its contents; getSortCriteria simply stops consulting it.
        sortCriteriaModified = false;
        this.fireChangeEvent("The data item's sort criteria changed.");

    }


    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.DataItem#getUsage()
     */
    public DataItemActionType getUsage() {
        DataItemActionType usage = null;
        // Same override rule; null when there is no override and no base item.
        if (isUsageModified()) {
            usage = modifiedUsage;
        } else if (baseDataItem != null) {
            usage = baseDataItem.getUsage();
        }
        return usage;
    }


    public void setUsage(DataItemActionType usage) throws MetadataException {
        readOnlyCheck();
        if (Logger.isDebugEnabled(this)) {
            Logger.debug("DataItemReferenceImpl.setUsage(" + usage + ")", this);
        }
        // A null usage reaches isActionSupported, which throws IllegalArgumentException.
        if (!isActionSupported(usage)) {
            String msgStringResource = IQMetadataResourceBundle.getMessageString("DataItemUsageNotEnabled.fmt.txt", 
            		new String[] {usage.toString()});
            throw new MetadataException(msgStringResource);
        }
        usageModified = true;
        modifiedUsage = usage;
        this.fireChangeEvent("The data item's usage changed.");

    }


    public boolean isUsageModified() {
        return usageModified;
    }


    public void resetUsage() throws MetadataException {
        readOnlyCheck();
        usageModified = false;
        this.fireChangeEvent("The data item's usage changed.");

    }


    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.DataItem#isFormattingForced()
     */
    public boolean isFormattingForced() {
        boolean isForced = false;
        // A stored false override is returned as false, rather than falling back to the base item.
        if (isFormattingForcedModified()) {
            isForced = modifiedFormattingForced;
        } else if (baseDataItem != null) {
            isForced = baseDataItem.isFormattingForced();
        }
        return isForced;
    }


    public void setFormattingForced(boolean forced) throws MetadataException {
        readOnlyCheck();
        // Allowed only when the inherited structure is the column structure constant; the
        // comparison is by reference.
        if (this.getStructure() != StructureOfDataItem.STRUCTURE_COLUMN) {
            String msgStringResource = IQMetadataResourceBundle.getMessageString("DataItem.FormattingForcedNotAllowed.fmt.txt", 
            		new Object[]{getIdentityString()});
            throw new MetadataException(msgStringResource);
        }
        formattingForcedModified = true;
        modifiedFormattingForced = forced;
        this.fireChangeEvent("This data item's attribute \"formatting forced\" has changed.");

    }


    public boolean isFormattingForcedModified() {
        return formattingForcedModified;
    }


    public void resetFormattingForced() {
        readOnlyCheck();
        // Only the flag is cleared, so isFormattingForced consults the base item again.
        formattingForcedModified = false;
        this.fireChangeEvent("This data item's attribute \"formatting forced\" has changed.");

    }


    /**
     * if the member properties have been changed in a derived data item, 
     * it overrides the properties in the base data item, if there is one
     */
    public boolean isMemberPropertiesModified() {
        return membePropertiesModified;
    }


    /**
     * if the starting level has been changed in a derived data item, 
     * it overrides the starting level in the base data item, if there is one
     */
    public boolean isStartingLevelModified() {
        return startingLevelModified;
    }


    public void resetMemberProperties() throws MetadataException {
        readOnlyCheck();
        membePropertiesModified = false;
        this.fireChangeEvent("The data item's list of member properties has changed.");

    }


    public void resetStartingLevel() throws MetadataException {
        readOnlyCheck();
        startingLevelModified = false;
        this.fireChangeEvent("The data item's starting level has changed.");

    }


    /** 
     * returns the modified member properties if modified, else the base data item's.
     */
    public List getMemberProperties() throws MetadataException {
        List props = null;
        // Either the override, passed through IQObjectConvenience.newList, or the base item's
        // list, which is asked without a null test.
        if (isMemberPropertiesModified()) {
            props = IQObjectConvenience.newList(modifiedMemberProperties);
        } else {
            props = baseDataItem.getMemberProperties();
        }
        return props;
    }


    public Level getStartingLevel() throws MetadataException {
        Level level = null;
        // An override of null is returned as null rather than falling back to the base level.
        if (isStartingLevelModified()) {
            level = modifiedStartingLevel;
        } else {
            level = baseDataItem.getStartingLevel();
        }
        return level;
    }


    public void setMemberProperties(List props) throws MetadataException {
        String msgStringResource;
        readOnlyCheck();

        List tmpProps = Utils.getGoodInputList(props);
        // Every element must be a String. The String Class object is resolved once and cached in
        // stringClass.
        Utils.ensureProperArgumentTypes(tmpProps, new Class[]{stringClass == null?(stringClass = classForName("java.lang.String")):stringClass});
  
        // getExpression is always the base item's expression, so member properties can be
        // overridden only when the base expression is a Hierarchy.
        if (!(getExpression() instanceof Hierarchy)) {
            msgStringResource = IQMetadataResourceBundle.getStringResource("DataItemExpressionInvalidForMemberProps.txt");
            throw new MetadataException(msgStringResource);
        }

        // Both checks above run before assignment, so a failure leaves the previous override
        // intact.
        modifiedMemberProperties = tmpProps;
        membePropertiesModified = true;

    }


    public void setStartingLevel(Level startingLevel) throws MetadataException {
        String msgStringResource;
        readOnlyCheck();
        // The same Hierarchy requirement as setMemberProperties. A null level is accepted and
        // stored as an override.
        if (!(getExpression() instanceof Hierarchy)) {
            msgStringResource = IQMetadataResourceBundle.getStringResource("DataItemExpressionInvalidForStartingLevel.txt");
            throw new MetadataException(msgStringResource);
        }
        modifiedStartingLevel = startingLevel;
        startingLevelModified = true;

    }


    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.DataItem#getAggregationType()
     */
    public Function getAggregationType() {
        Function aggrType = null;
        // Same override rule; null when there is no override and no base item.
        if (isAggregationTypeModified()) {
            aggrType = modifiedAggregationType;
        } else if (baseDataItem != null) {
            aggrType = baseDataItem.getAggregationType();
        }
        return aggrType;
    }


    public void setAggregationType(Function aggregationType) throws MetadataException {
        readOnlyCheck();
        // A null function makes isAggregationTypeSupported throw IllegalArgumentException before
        // the message arguments below are built.
        if (!this.isAggregationTypeSupported(aggregationType)) {
            // aggregations must be supported in order to be set
            String msgStringResource = IQMetadataResourceBundle.getMessageString("DataItemAggregationNotEnabled.fmt.txt", 
            		new String[] {aggregationType.getLabel()});
            throw new MetadataException(msgStringResource);
        }
        aggregationTypeModified = true;
        modifiedAggregationType = aggregationType;
        this.fireChangeEvent("The data item's aggregation type changed.");

    }


    public boolean isAggregationTypeModified() {
        return aggregationTypeModified;
    }


    public void resetAggregationType() throws MetadataException {
        readOnlyCheck();
        aggregationTypeModified = false;
        this.fireChangeEvent("The data item's aggregation type changed.");

    }

    // apis for aggreagtion functions


    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.DataItem#getValidAggregationTypes()
     */
    public List getValidAggregationTypes() {
        // The base item's supported aggregations are the upper bound here; functions disallowed on
        // this reference stay in this list. Needs a base item.
        List ret = baseDataItem.getSupportedAggregationTypesList(); // we get the base
                                                                    // item's list
                                                                    // of aggregation
                                                                    // types, and that
                                                                    // becomes the
                                                                    // overall
                                                                    // limitation of
                                                                    // this data
                                                                    // item...
        return ret;
    }


    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.DataItem#getSupportedAggregationTypesList()
     */
    public List getSupportedAggregationTypesList() {
        // Recomputed on each call. For example, if the base supports {f1, f2, f3} and
        // disallowedAggregationTypes holds f2, the result is {f1, f3}.
        List tmpList = ListFactory.newList();
        List validAggregations = new ArrayList();

        if (baseDataItem != null) {
            validAggregations = baseDataItem.getSupportedAggregationTypesList();
        }

        Iterator iter = validAggregations.iterator();
        while (iter.hasNext()) {
            Object o = iter.next();
            if (!disallowedAggregationTypes.contains(o)) {
                tmpList.add(o);
            }
        }

        // as this is returned to users, we return a new list:
        tmpList = ListFactory.newList(tmpList);
        return tmpList;
    }


    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.DataItem#setAggregationTypeSupported(com.ralnoro.iquery.metadata.serverprop.Function, boolean)
     */
    public void setAggregationTypeSupported(Function aggregationType, boolean supported) throws MetadataException {
        readOnlyCheck();
        if (Logger.isDebugEnabled(this)) {
            Logger.debug("DataItemReferenceImpl.setAggregationTypeSupported(" + aggregationType.toString() + "," + supported + ")", this);
        }
        // Mirrors setActionSupported: enabling removes the function from the disallowed list,
        // disabling adds it once, and enabling a function the base does not support throws. A
        // change event fires after every non-throwing call.
        if (getValidAggregationTypes().contains(aggregationType)) {
            if (disallowedAggregationTypes.contains(aggregationType)) {
                if (supported) { // sets to supported:
                    // then it should be removed from the list:
                    disallowedAggregationTypes.remove(aggregationType);
                }
            } else { // not already in the list
                if (!supported) // aggregation type to set is not supported:
                {
                    // then it should be added to the list:
                    disallowedAggregationTypes.add(aggregationType);
                }
            }
        } else {
            // valid aggregation list does not contain aggregationType. can only turn off, but can't turn on.
            if (supported) {
                String msgStringResource = IQMetadataResourceBundle.getMessageString("DataItemAggregationNotValidOrSupport.fmt.txt", 
                		new String[] {aggregationType.toString()});
                throw new MetadataException(msgStringResource);
            }
        }

        
        // getSupportedAggregationTypesList() computes its value on the fly from the disallowed types
        this.fireChangeEvent("The data item's list of supported/enabled aggregation types changed.");

    }


    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.DataItem#isAggregationTypeSupported(com.ralnoro.iquery.metadata.serverprop.Function)
     */
    public boolean isAggregationTypeSupported(Function aggregationType) {
        // A null function is rejected outright rather than reported as unsupported.
        if (aggregationType == null) {
            throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource("DataItemReferenceImplNullAggregation.txt"));
        }

        List aggregations = getSupportedAggregationTypesList(); 
        return aggregations.contains(aggregationType);
    }


    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.DataItem#addStep(com.ralnoro.iquery.metadata.business.step.StepInterface)
     */
    public void addStep(StepInterface action) throws MetadataException {
        // The error message is built before the read-only check, so it names the label and the
        // step even if validation fails later.
        String msgStringResource = IQMetadataResourceBundle.getMessageString("DataItemBadActionType.fmt.txt", 
        		new String[] {this.getLabel(), action.toString()});
        readOnlyCheck();
        try {
            // Whatever message checkStep used, the exception rethrown here always carries the
            // message built above.
            checkStep(action, msgStringResource);
        } catch (MetadataException mdexcp) {
            Logger.error(msgStringResource, this);
            throw new MetadataException(msgStringResource);
        }

        // StepManager decides how the step is placed in this reference's own step list.
        StepManager.addStep(action, steps);
        this.fireChangeEvent("The data item's steps changed.");
    }


    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.DataItem#getStep(int)
     */
    public StepInterface getStep(int stepIndex) {
        StepInterface step = null;
        // Index handling is left to StepManager.
        step = StepManager.getStep(stepIndex, steps);
        return step;
    }


    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.DataItem#getSteps()
     */
    public List getSteps() {
        return getSteps(false);
    }


    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.DataItem#getSteps(boolean)
     */
    public List getSteps(boolean deep) {

        // in deep mode, the base data item's steps come first.

        List retList = ListFactory.newList();
        // Deep mode recurses through the base chain, so the oldest ancestor's steps come first.
        // For a chain A <- B <- this, the order is A's steps, then B's, then this reference's.
        if (deep && baseDataItem != null) {
            retList.addAll(baseDataItem.getSteps(true));
        } // only if this is the time to recurse  ... deep
        retList.addAll(StepManager.getSteps(steps));
        // The combined list goes through ListFactory.newList before being returned, not the steps
        // field.
        retList = ListFactory.newList(retList);
        return retList;
    }


    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.DataItem#setSteps(java.util.List)
     */
    public void setSteps(List s2) throws MetadataException {
        readOnlyCheck();
        // Every element is validated before StepManager.setSteps runs, so one disallowed step at
        // any position leaves the current steps untouched. Elements must be StepInterface
        // instances or the cast fails.
        for (int i = 0; i < s2.size(); i++) {
            StepInterface o = (StepInterface) s2.get(i);
            String msgStringResource = IQMetadataResourceBundle.getMessageString("DataItemBadActionType.fmt.txt", 
            		new String[] {this.getLabel(), o.toString()});
            // ret if it violates any of the action constraints:
            try {
                checkStep(o, msgStringResource);
            } catch (MetadataException mdexcp) {
                Logger.error(msgStringResource, this);
                throw new MetadataException(msgStringResource);
            }
        }

        StepManager.setSteps(s2, steps);

        this.fireChangeEvent("The data item's steps changed.");
    }


    /**
     * internal method to check if an action is compliant with the legal actions associated with this
     * dataitemreference
     */
    private void checkStep(StepInterface action, String msgString) throws MetadataException {
        // The step class decides which action must be supported: rank filter needs STEP_RANK,
        // member filter STEP_MEMBER_FILTER, data-based filter STEP_DATABASED_FILTER, navigation
        // filter STEP_NAVIGATE. The tests run in that order, and the first match wins. Steps of
        // any other class pass.
        if (action instanceof DataItemRankFilter) {
            if (!isActionSupported(DataItemActionType.STEP_RANK)) {
                throw new MetadataException(msgString);
            }
        } else if (action instanceof DataItemMemberFilter) {
            if (!isActionSupported(DataItemActionType.STEP_MEMBER_FILTER)) {
                throw new MetadataException(msgString);
            }
        } else if (action instanceof DataItemDataBasedFilter) {
            if (!isActionSupported(DataItemActionType.STEP_DATABASED_FILTER)) {
                throw new MetadataException(msgString);
            }
        } else if (action instanceof DataItemNavigationFilter) {
            if (!isActionSupported(DataItemActionType.STEP_NAVIGATE)) {
                throw new MetadataException(msgString);
            }
        } else if (action instanceof CompoundStep) {
            // Sub steps of other kinds are considered legal here.
            CompoundStep cstep = (CompoundStep) action;
            // Only the direct children of a compound step are checked; a compound step nested
            // inside it passes without its own children being examined.
            List stepsList = cstep.getSteps();
            int stepsCount = stepsList.size();
            for (int j = 0; j < stepsCount; j++) {
                StepInterface k = (StepInterface) stepsList.get(j);
                // Each sub step gets its own message naming it. That message, not the caller's
                // msgString, goes into the exception, and both the compound and the plain message
                // are logged first.
                String msgStringResources[] = { this.getLabel(), k.toString()};
                String cmpmsg = IQMetadataResourceBundle.getMessageString("DataItemBadCompound.fmt.txt", msgStringResources);
                String msg = IQMetadataResourceBundle.getMessageString("DataItemBadActionType.fmt.txt", msgStringResources);
                if (k instanceof DataItemRankFilter) {
                    if (!isActionSupported(DataItemActionType.STEP_RANK)) {
                        Logger.error(cmpmsg, this);
                        Logger.error(msg, this);
                        throw new MetadataException(msg);
                    }
                } else if (k instanceof DataItemMemberFilter) {
                    if (!isActionSupported(DataItemActionType.STEP_MEMBER_FILTER)) {
                        Logger.error(cmpmsg, this);
                        Logger.error(msg, this);
                        throw new MetadataException(msg);
                    }
                } else if (k instanceof DataItemDataBasedFilter) {
                    if (!isActionSupported(DataItemActionType.STEP_DATABASED_FILTER)) {
                        Logger.error(cmpmsg, this);
                        Logger.error(msg, this);
                        throw new MetadataException(msg);
                    }
                } else if (k instanceof DataItemNavigationFilter) {
                    if (!isActionSupported(DataItemActionType.STEP_NAVIGATE)) {
                        Logger.error(cmpmsg, this);
                        Logger.error(msg, this);
                        throw new MetadataException(msg);
                    }
                }
            }
        }
    }


    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.DataItem#removeStep(int)
     */
    public void removeStep(int stepIndex) {
        readOnlyCheck();
        // drop out if this is read-only
        StepManager.removeStep(stepIndex, steps);
        this.fireChangeEvent("The data item's steps changed.");
    }


    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.DataItem#getExpressionType()
     */
    public int getExpressionType() {
        // 0 is returned when there is no expression, whatever the formatting or usage settings
        // are.
        int ret = 0;
        
        // forced formatting yields expression type 3
        if (getExpression() != null) {
            if (isFormattingForced()) {
                ret = 3;
            } else {
                // Otherwise the type is derived from the expression combined with the effective
                // usage and aggregation, both of which may be overrides.
                ret = DataItemImpl.getExpressionTypeFactoringInAggregation(this.getExpression(), this.getUsage(), this.getAggregationType());
            }
        }
        return ret;
    }


    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.DataItem#getExtendedType()
     */
    public DataItemExtendedType getExtendedType() {
        DataItemExtendedType type = null;
        // The override wins. Without one, the base item is asked without a null test.
        if (extendedTypeModified) {
            type = modifiedExtendedType;
        } else {
            type = baseDataItem.getExtendedType();
        }
        return type;
    }


    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.DataItem#setExtendedType(com.ralnoro.iquery.metadata.business.DataItemExtendedType)
     */
    public void setExtendedType(DataItemExtendedType type) throws MetadataException {
        readOnlyCheck();
        // Null is rejected because resetExtendedType is the way to drop an override.
        if (type == null) {
            throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource("DataItem.NullExtendedType.txt"));
        }
        extendedTypeModified = true;
        modifiedExtendedType = type;
        this.fireChangeEvent("The data item's extended type changed.");

    }


    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.DataItem#resetExtendedType()
     */
    public void resetExtendedType() throws MetadataException {
        readOnlyCheck();
        extendedTypeModified = false;
        // Both flag and value are cleared, so write emits nothing for the extended type
        // afterwards.
        modifiedExtendedType = null;
        this.fireChangeEvent("The data item's extended type changed.");

    }


    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.DataItem#isExtendedTypeModified()
     */
    public boolean isExtendedTypeModified() {
        return extendedTypeModified;
    }


    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.DataItem#getResources(java.lang.Class, int)
     */
    public List getResources(Class resClass, int depth) {
        // Only the base item is searched for resources of the requested class, with depth passed
        // through to Utils.addResource.
        Class checkedResClass = Utils.verifyResourceClass(resClass);
        ArrayList retList = new ArrayList();
        Utils.addResource(retList, baseDataItem, checkedResClass, depth);
        return retList;
    }


    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.DataItem#getDirectlyReferencedItems()
     */
    public List getDirectlyReferencedItems() {
        List retList = IQObjectConvenience.newList();
        // The base item is the only item this reference refers to directly.
        Utils.accumulate(retList, baseDataItem);
        return retList;
    }


    void setBaseDataItem(DataItem dataItem) throws MetadataException {
        String msgStringResource;
        // A null base fails with IllegalArgumentException, which differs from the
        // MetadataException thrown by the model check below.
        if (dataItem == null) {
            msgStringResource = IQMetadataResourceBundle.getStringResource("DataItemReferenceObjectNull.txt");
            throw new IllegalArgumentException(msgStringResource);
        }

        // set the base data item.
        if (this.getModel().isBasedUpon(dataItem.getBusinessModel())) {
            // log... baseDataItem valid.
            baseDataItem = dataItem;
        } else {
            msgStringResource = IQMetadataResourceBundle.getStringResource("DataItemReferenceNotLegalCreateOfDataItemRef.txt");
            throw new MetadataException(msgStringResource);
        }
    }


    /**
     * get the internal result-set ID for this column.
     *
     * Result-set IDs are unique per model.  They initially default to
     * the BaseResource's internal ID.  Thru the File-formatting
     * Interface, a user can change the resultSetID to some locally
     * unique value when the model is transfered to a native format.
     * E.g., "item1".
     */
    public String getResultSetID() {
        // Defaults to the intra-model ID from the base-item constructor or from read. The
        // constructors that take no base item leave it null until read runs.
        return resultSetID;
    }


    /**
     * set the internal result id for this column.
     * 
     * Result-set IDs are unique per model.  They initially default to
     * the BaseResource's internal ID.  Thru the File-formatting
     * Interface, a user can change the resultSetID to some locally
     * unique value when the model is transfered to a native format.
     * E.g., "item1".
     */
    public void setResultSetID(String s) throws MetadataException {
        // The argument is logged before the read-only check, so a call on a read-only object is
        // still logged.
        logArgs("DataItemReference.setResultSetID()", new Object[]{s});
        this.readOnlyCheck();
        if (s == null) {
            throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource("DataItemReferenceNotLegalCreateOfDataItemRef.txt"));
        }
        // A non-null ID must also pass DataItemImpl.isValidResultSetID, or
        // IllegalArgumentException is thrown and the current ID is kept.
        if (!DataItemImpl.isValidResultSetID(s)) {
            String tmpStringResource = IQMetadataResourceBundle.getMessageString("DataItemInvalidResultID.fmt.txt", 
            		new String[] {s});
            throw new IllegalArgumentException(tmpStringResource);
        }
        resultSetID = s;
    }


    public void setExtendedAttributes(EntityInterface attr) throws MetadataException {
        // The superclass setter runs first, so if it throws, the flag keeps its previous value.
        super.setExtendedAttributes(attr);
        extendedAttributesModified = true;
    }


    public EntityInterface getExtendedAttributes() {
        EntityInterface attr = null;
        // The attributes stored on this object are returned only when overridden; otherwise the
        // base item's attributes are returned, with no null test on the base.
        if (extendedAttributesModified) {
            attr = super.getExtendedAttributes();
        } else {
            attr = baseDataItem.getExtendedAttributes();
        }
        return attr;

    }


    public void resetExtendedAttributes() throws MetadataException {
        // Clears the stored attributes through the superclass as well as the flag.
        super.setExtendedAttributes(null);
        extendedAttributesModified = false;
    }


    public boolean isExtendedAttributesModified() {
        return extendedAttributesModified;
    }


    /**
     * Implements <code>Persistable</code>.
     * @param parentElement  the element to which the XML is to be added.
     * @param resources  a registry of the resources being written during this multi-object call;
     *                   used to satisfy possible multiple reference.
     * @returns the Element added to the parent.
     */
    public Element write(Element parentElement, BusinessModelResourceList resources) throws MetadataException {
        // The superclass writes the common element, including label, description and extended
        // attributes; the code below trims those and adds this reference's own data.
        Element e = super.write(parentElement, resources);

        Element subElement = IQObjectConvenience.newSubelement(e, ELEMENT_BASE_DATAITEM);
        // The base item is written as a use element through the shared resources registry rather
        // than copied into this element. read resolves it back through the model.
        baseDataItem.writeUse(subElement, resources);

        // persist the 'modified' flags:
        if (labelModified) {
            IQObjectConvenience.setBooleanAttr(e, ATTR_LABEL_MODIFIED, labelModified);
        } else {
            IQObjectConvenience.removeAttr(e, "label");
        }
        if (descriptionModified) {
            IQObjectConvenience.setBooleanAttr(e, ATTR_DESCRIPTION_MODIFIED, descriptionModified);
        } else {
            IQObjectConvenience.removeAttr(e, "description");
        }
        if (extendedAttributesModified) {
            IQObjectConvenience.setBooleanAttr(e, ATTR_EXTENDED_ATTRIBUTES_MODIFIED, extendedAttributesModified);
        } else {
            // Without an extended-attributes override, the ExtendedAttribute subelement written by
            // the superclass is removed.
            IQObjectConvenience.removeSubelement(e, "ExtendedAttribute");
        }
        IQObjectConvenience.setBooleanAttr(e, ATTR_EQUIVALENT, userConsidersEquivalentToParent);

        // Each override writes its flag and, when non-null, its value; read sets the value only
        // when both are present. An override of null therefore round-trips as a set flag with no
        // value.
        if (extendedTypeModified) {
            IQObjectConvenience.setBooleanAttr(e, ATTR_EXTENDED_TYPE_MODIFIED, extendedTypeModified);
            if (modifiedExtendedType != null) {
                IQObjectConvenience.setAttr(e, ATTR_EXTENDED_TYPE, modifiedExtendedType.getPersistentForm());
            }
        }

        if (formatModified) {
            IQObjectConvenience.setBooleanAttr(e, ATTR_FORMAT_MODIFIED, formatModified);
            if (modifiedFormat != null) {
                IQObjectConvenience.setAttr(e, ATTR_FORMAT, modifiedFormat);
            }
        }
        if (aggregationTypeModified) {
            IQObjectConvenience.setBooleanAttr(e, ATTR_AGGREGATE_FUNCTION_MODIFIED, aggregationTypeModified);
            if (modifiedAggregationType != null) {
                IQObjectConvenience.setAttr(e, ATTR_AGGREGATE_FUNCTION, modifiedAggregationType.getID());
            }
        }
        if (sortDirectionModified) {
            IQObjectConvenience.setBooleanAttr(e, ATTR_SORT_DIRECTION_MODIFIED, sortDirectionModified);
            if (modifiedSortDirection != null) {
                IQObjectConvenience.setAttr(e, ATTR_SORT_DIRECTION, modifiedSortDirection.getPersistentForm());
            }
        }
        if (usageModified) {
            IQObjectConvenience.setBooleanAttr(e, ATTR_USAGE_MODIFIED, usageModified);
            if (modifiedUsage != null) {
                IQObjectConvenience.setAttr(e, ATTR_USAGE, modifiedUsage.getPersistentForm());
            }
        }
        if (formattingForcedModified) {
            IQObjectConvenience.setBooleanAttr(e, ATTR_FORMATTING_FORCED_MODIFIED, formattingForcedModified);
            // Both booleans are written here, because false is a meaningful override value.
            IQObjectConvenience.setBooleanAttr(e, ATTR_FORMATTING_FORCED, modifiedFormattingForced);
        }

        // Each disallowed action becomes an attribute named by its persistent form with the value
        // true on one DisallowedActions element. The element is omitted when the list is empty.
        if (disallowedActions.size() > 0) {
            Element subElem = IQObjectConvenience.newSubelement(e, ELEMENT_DISALLOWED_ACTIONS);
            Iterator disallowedActionIter = disallowedActions.iterator();
            while (disallowedActionIter.hasNext()) {
                DataItemActionType dait = (DataItemActionType) disallowedActionIter.next();
                String s = dait.getPersistentForm();
                IQObjectConvenience.setBooleanAttr(subElem, s, true);
            }
        }

        // Disallowed functions are keyed by Function ID; read maps each ID back through the server
        // properties.
        if (disallowedAggregationTypes.size() > 0) {
            Element subElem = IQObjectConvenience.newSubelement(e, ELEMENT_DISALLOWED_AGGREGATE_FUNCTIONS);
            Iterator disallowedFuncs = disallowedAggregationTypes.iterator();
            while (disallowedFuncs.hasNext()) {
                Function func = (Function) disallowedFuncs.next();
                String s = func.getID();
                IQObjectConvenience.setBooleanAttr(subElem, s, true);
            }
        }

        // Each String[] becomes a SortCriteria element with attributes crit0, crit1, and so on.
        // For example, {"a","b"} gives crit0="a" crit1="b". An overridden but empty list still
        // writes the wrapper element, which read uses to restore the flag.
        if (sortCriteriaModified) {
            Element sortElements = IQObjectConvenience.newSubelement(e, ELEMENT_SORT_CRITERIA_LIST);
            Iterator iter = modifiedSortCriteria.iterator();

            while (iter.hasNext()) {
                Element sortElement = IQObjectConvenience.newSubelement(sortElements, ELEMENT_SORT_CRITERIA);

                Object o = iter.next();
                // each sort criteria entry is a String[]
                String[] tmpArr = (String[]) o;

                for (int i = 0; i < tmpArr.length; i++) {
                    IQObjectConvenience.setAttr(sortElement, "crit" + i, tmpArr[i]);
                }
            }
        }

        // Only this reference's own steps are written; each step writes its own subelement under
        // Steps.
        if (steps.size() > 0) {
            Element subElem = IQObjectConvenience.newSubelement(e, ELEMENT_STEPS);
            Iterator stepsIter = steps.iterator();
            while (stepsIter.hasNext()) {
                StepInterface step = (StepInterface) stepsIter.next();
                step.write(subElem, resources);
            }
        }
        // Member properties and the starting level both raise the model version recorded in
        // resources to VERSION_913_2 when written.
        if (membePropertiesModified) {
            Element membPropEL = IQObjectConvenience.newSubelement(e, ELEMENT_MEMBER_PROPERTIES);
            IQObjectConvenience.setMultiValueAttr(membPropEL, ATTR_MEMBER_PROPERTIES_LIST, modifiedMemberProperties);
            resources.adjustModelVersion(ModelVersion.VERSION_913_2);
        }
        if (startingLevelModified) {
            Element startingLevelEl = IQObjectConvenience.newSubelement(e, ELEMENT_STARTING_LEVEL);
            // An overridden null starting level writes an empty StartingLevel element. read then
            // sets the flag but assigns no level.
            if (modifiedStartingLevel != null) {
                modifiedStartingLevel.writeUse(startingLevelEl, resources);
            }
            resources.adjustModelVersion(ModelVersion.VERSION_913_2);
        }
        // Always written, so the read-back object never needs the intra-model ID fallback for it.
        IQObjectConvenience.setAttr(e, ATTR_RESULT_SET_ID, resultSetID);
        return e;
    }


    /**
     * Implements <code>Persistable</code>.
     */
    public void read(Element e, Map resourcePool) throws MetadataException {
        // reinit clears the label, description and format overrides before anything is read, so
        // leftover state from an earlier read cannot leak into them.
        reinit();
        super.read(e, resourcePool);

        BusinessModelImpl mdl = getModel();
        ServerProperties sp = mdl.getServerProperties();

        Element baseElem = IQObjectConvenience.getFirstSubelementNamed(e, ELEMENT_BASE_DATAITEM);
        // Exactly one child is required under BaseDataItem. A missing wrapper is handed to
        // getSubelements as null, and zero or several children raise the illegal-XML error.
        List l = IQObjectConvenience.getSubelements(baseElem);

        String tmpStringResource;
        if (l.size() == 1) {
            // The use element is resolved through the model against resourcePool. A null result
            // and a non-DataItem result get different error messages.
            Object o = mdl.readBusinessModelResourceUse((Element) l.get(0), resourcePool);
            if (o instanceof DataItem) {
                baseDataItem = (DataItem) o;
            } else {
                if (o == null) {
                    tmpStringResource = IQMetadataResourceBundle.getStringResource("DataItemReferenceNullIdForResultSet.txt");
                    throw new MetadataException(tmpStringResource);
                }
                tmpStringResource = IQMetadataResourceBundle.getStringResource("DataItemReferenceInvalidResultId.txt");
                throw new MetadataException(tmpStringResource);
            }
        } else {
            tmpStringResource = IQMetadataResourceBundle.getStringResource("DataItemReferenceIllegalXML.txt");
            throw new MetadataException(tmpStringResource);
        }
        // Absent flag attributes mean "not modified", except equiv, which defaults to true.
        labelModified = IQObjectConvenience.getBooleanAttr(e, ATTR_LABEL_MODIFIED, false /* default */);
        descriptionModified = IQObjectConvenience.getBooleanAttr(e, ATTR_DESCRIPTION_MODIFIED, false /* default */);
        extendedAttributesModified = IQObjectConvenience.getBooleanAttr(e, ATTR_EXTENDED_ATTRIBUTES_MODIFIED, false /* default */);

        userConsidersEquivalentToParent = IQObjectConvenience.getBooleanAttr(e, ATTR_EQUIVALENT, true/* default */);

        formatModified = IQObjectConvenience.getBooleanAttr(e, ATTR_FORMAT_MODIFIED, false /* default */);
        if (formatModified) {
            modifiedFormat = IQObjectConvenience.getAttr(e, ATTR_FORMAT);
        }

        aggregationTypeModified = IQObjectConvenience.getBooleanAttr(e, ATTR_AGGREGATE_FUNCTION_MODIFIED, false /* default */);
        // The aggregation override is restored only when the attribute is present and server
        // properties exist to map the ID; otherwise modifiedAggregationType is not assigned even
        // though the flag is set.
        if (aggregationTypeModified) {
            String str = IQObjectConvenience.getAttr(e, ATTR_AGGREGATE_FUNCTION);
            if (str != null) {
                if (sp != null) {
                    modifiedAggregationType = sp.getFunctionByID(str);
                }
            }
        }

        sortDirectionModified = IQObjectConvenience.getBooleanAttr(e, ATTR_SORT_DIRECTION_MODIFIED, false /* default */);
        if (sortDirectionModified) {
            String str = IQObjectConvenience.getAttr(e, ATTR_SORT_DIRECTION);
            if (str != null) {
                modifiedSortDirection = DataItemActionType.fromPersistentForm(str);
            }
        }

        usageModified = IQObjectConvenience.getBooleanAttr(e, ATTR_USAGE_MODIFIED, false /* default */);
        if (usageModified) {
            String str = IQObjectConvenience.getAttr(e, ATTR_USAGE);
            if (str != null) {
                modifiedUsage = DataItemActionType.fromPersistentForm(str);
            }
        }

        formattingForcedModified = IQObjectConvenience.getBooleanAttr(e, ATTR_FORMATTING_FORCED_MODIFIED, false /* default */);
        if (formattingForcedModified) {
            modifiedFormattingForced = IQObjectConvenience.getBooleanAttr(e, ATTR_FORMATTING_FORCED, false /* default */);
        }

        extendedTypeModified = IQObjectConvenience.getBooleanAttr(e, ATTR_EXTENDED_TYPE_MODIFIED, false /* default */);
        if (extendedTypeModified) {
            String attr = IQObjectConvenience.getAttr(e, ATTR_EXTENDED_TYPE);
            if (attr != null) {
                modifiedExtendedType = DataItemExtendedType.fromPersistentForm(attr);
            }
        }

        // disallowedActions is cleared and rebuilt. An attribute is kept only if its name maps to
        // a known action type and its value reads as true; all other attributes are ignored.
        Element actionsElem = IQObjectConvenience.getFirstSubelementNamed(e, ELEMENT_DISALLOWED_ACTIONS);
        disallowedActions.clear();
        if (actionsElem != null && actionsElem.hasAttributes()) {
            NamedNodeMap attrMap = actionsElem.getAttributes();
            int mapLength = attrMap.getLength();
            for (int i = 0; i < mapLength; i++) {
                Node n = attrMap.item(i);
                if (n.getNodeType() == Node.ATTRIBUTE_NODE) {
                    String attr = n.getNodeName();
                    DataItemActionType dait = DataItemActionType.fromPersistentForm(attr);
                    if (dait != null) {
                        // get that attribute.
                        boolean b_disallowed = IQObjectConvenience.getBooleanAttr(actionsElem, attr, false/* default */);
                        if (b_disallowed) {
                            disallowedActions.add(dait);
                        }
                    }
                }
            }
        }

        // Function IDs are mapped through the server properties. Without them, or for an unknown
        // ID, the entry is skipped, so the rebuilt list may be shorter than the one written.
        Element funcsElem = IQObjectConvenience.getFirstSubelementNamed(e, ELEMENT_DISALLOWED_AGGREGATE_FUNCTIONS);
        disallowedAggregationTypes.clear();
        if (funcsElem != null && funcsElem.hasAttributes()) {
            NamedNodeMap attrMap = funcsElem.getAttributes();
            int mapLength = attrMap.getLength();
            for (int i = 0; i < mapLength; i++) {
                Node n = attrMap.item(i);
                if (n.getNodeType() == Node.ATTRIBUTE_NODE) {
                    String attr = n.getNodeName();
                    Function f = (sp != null) ? sp.getFunctionByID(attr) : null;
                    if (f != null) {
                        // get that attribute.
                        boolean b_disallowed = IQObjectConvenience.getBooleanAttr(funcsElem, attr, false/* default */);
                        if (b_disallowed) {
                            disallowedAggregationTypes.add(f);
                        }
                    }
                }
            }
        }

        // The SortCriteriaList element's presence alone marks the criteria as overridden, even
        // when it contains no entries.
        Element sortCritsElem = IQObjectConvenience.getFirstSubelementNamed(e, ELEMENT_SORT_CRITERIA_LIST);
        modifiedSortCriteria.clear();

        // reset the flag:
        sortCriteriaModified = false;
        if (sortCritsElem != null) {
            // great. now set the flag:
            sortCriteriaModified = true;
            l = IQObjectConvenience.getSubelements(sortCritsElem);
            Iterator iter = l.iterator();

            while (iter.hasNext()) {
                Element sortCritElem = (Element) iter.next();
                String s = "";
                int c = 0;
                List crits = new ArrayList();
                // crit0, crit1 and so on are read until the first missing index. For example,
                // attributes crit0 and crit1 give a two-element array, and an element with no
                // crit0 gives an empty array.
                while (c != -1) {
                    s = IQObjectConvenience.getAttr(sortCritElem, "crit" + c);
                    if (s == null) {
                        c = -1;
                    } else {
                        crits.add(s);
                        c++;
                    }
                }
                String[] crits_array = new String[crits.size()];
                for (int k = 0; k < crits.size(); k++) {
                    crits_array[k] = (String) crits.get(k);
                }

                modifiedSortCriteria.add(crits_array);
            }
        }
        // steps can be null...
        Element stepsElem = IQObjectConvenience.getFirstSubelementNamed(e, ELEMENT_STEPS);
        // Each step subelement is rebuilt by StepFactory against this model. Null results are
        // dropped rather than stopping the read.
        steps.clear();
        if (stepsElem != null) {
            l = IQObjectConvenience.getSubelements(stepsElem);
            Iterator iter = l.iterator();
            while (iter.hasNext()) {
                Element stepElement = (Element) iter.next();
                StepInterface step = StepFactory.read(stepElement, resourcePool, this.getModel()); // read the step. resource pool should be fine.
                if (step != null) {
                    steps.add(step);
                }
            }
        }
        // Only the presence of the MemberProperties element sets the override flag; its
        // memberProps attribute becomes the list.
        Element memberPropElem = IQObjectConvenience.getFirstSubelementNamed(e, ELEMENT_MEMBER_PROPERTIES);
        // get the attributes
        if (memberPropElem != null) {
            modifiedMemberProperties = IQObjectConvenience.getMultiValueAttr(memberPropElem, ATTR_MEMBER_PROPERTIES_LIST);
            membePropertiesModified = true;
        }
        Element startingLevelPropElem = IQObjectConvenience.getFirstSubelementNamed(e, ELEMENT_STARTING_LEVEL);
        // The first child is read as an expression and cast to Level. The flag is set even when
        // there is no child, and in that case modifiedStartingLevel is not assigned here.
        if (startingLevelPropElem != null) {
            List subElemens = IQObjectConvenience.getSubelements(startingLevelPropElem);
            if (subElemens != null && subElemens.size() > 0) {
                Element starterLevelElem = (Element) subElemens.get(0);
                ExpressionPersistence03 exprRdr = new ExpressionPersistence03(this.getModel());
                modifiedStartingLevel = (Level) exprRdr.read(starterLevelElem, resourcePool);
            }
            startingLevelModified = true;
        }
        resultSetID = IQObjectConvenience.getAttr(e, ATTR_RESULT_SET_ID);

        // The same default as the base-item constructor: the intra-model ID.
        if (resultSetID == null) {
            resultSetID = this.getIntraModelID();
        }
    }


    protected void reinit() {
        // Resets the override state that read would otherwise only partly overwrite. The other
        // override fields are reassigned by read itself.
        super.reinit();
        labelModified = false;
        descriptionModified = false;
        formatModified = false;
        modifiedFormat = null;
    }


    public String toDebugString() {
        // Works even without a base item, printing "null" in its place.
        String baseStr = "null";
        if (baseDataItem != null) {
            baseStr = baseDataItem.toString();
        }
        String retStr = super.toString() + " ** based on DataItem: ** " + baseStr;
        return retStr;
    }

    // DATA DEF interface impl:


    /**
     * A DataItemReference does not directly contain
     * the 'containsUserTypedAggregation'.
     * Rather, it is delegated to the base DataItem.
     */
    public boolean containsUserTypedAggregation() throws MetadataException {
        boolean yesUserTypedAgg = false;
        if (baseDataItem != null) {
            // Not overridable; false when there is no base item.
            yesUserTypedAgg = baseDataItem.containsUserTypedAggregation();
        }
        return yesUserTypedAgg;
    }


    /**
     * if the base is a DataItem, the base must
     *  recursively traverse thru its base items until
     *  it finds just one DataItem (one that is not
     *  based on other DataItems).
     */
    public List getLeafDataItems() {
        // If the base reports itself as its only leaf, this reference becomes the leaf instead.
        // For a chain D <- R <- this, with D a plain item, D gives [D], R gives [R], and this
        // gives [this]. Any other base result is passed through unchanged. The list is empty
        // without a base.
        List retList = new ArrayList();
        if (baseDataItem != null) {
            List baseList = baseDataItem.getLeafDataItems();
            if (baseList.size() == 1 && baseList.get(0) == baseDataItem) {
                retList.add(this);
            } else {
                retList.addAll(baseList);
            }
        }
        return retList;
    }


    /**
     * returns the expression type after factoring in
     * the specified Usage & the specified Aggregation.
     * (ignores whether formatting is forced)
     */
    public int getExpressionTypeIgnoringFormattingForced() {
        // Unlike getExpressionType, no null-expression shortcut or forced-formatting check is
        // applied; the calculation is always delegated.
        int ret = DataItemImpl.getExpressionTypeFactoringInAggregation(this.getExpression(), this.getUsage(), this.getAggregationType());
        return ret;
    }


    /*
     * Invoked when cloning a BM
     */
    public Object clone() throws CloneNotSupportedException {
            // super.clone gives a shallow copy, so the clone shares the same base item. Only state
            // that can be changed on this object is given a separate copy below.
            DataItemReferenceImpl rc = (DataItemReferenceImpl) super.clone();

        
        // the related DataItem is shared.
        // we must only "clone" fields that can be modified on this object...

        if (extendedAttributesModified) {
            // Extended attributes are copied through Utils.copy. A MetadataException is wrapped as
            // the cause of a CloneNotSupportedException, so the clone fails rather than sharing
            // the attributes.
            EntityInterface eattr = this.getExtendedAttributes();
            if (eattr != null) {
                try {
                    eattr = Utils.copy(eattr);
                } catch (MetadataException mdexcp) {
                    Object arg[] = {this.getIdentityString()};
                    CloneNotSupportedException cne = new CloneNotSupportedException(
							IQMetadataResourceBundle.getMessageString("DataItemReferenceImpl.CannotCloneAttributes.fmt.txt",
																	  arg));
                    cne.initCause(mdexcp);
                    throw cne;
                }
            }
            rc.extendedAttributes = eattr;
        }

        if (lookupModified) {
            Lookup lu = this.getLookupType();
            if (lu != null) {
                // A non-null lookup override is cloned, so changes to the clone's lookup do not
                // reach this object.
                lu = (Lookup) lu.clone();
            }
            rc.modifiedLookupType = lu;
        }

        if (sortCriteriaModified) {
            List sortcr = getSortCriteria();
            if (sortcr != null) {
                // The sort-criteria override gets its own list object. The String[] entries are
                // not cloned here.
                sortcr = ListFactory.newList(sortcr);
            }
            rc.modifiedSortCriteria = sortcr;
        }

        // Each list, empty or not, is given a fresh list here.
        if (disallowedActions != null) {
            rc.disallowedActions = ListFactory.newList(disallowedActions);
        }

        if (disallowedAggregationTypes != null) {
            rc.disallowedAggregationTypes = ListFactory.newList(disallowedAggregationTypes);
        }

        if (steps != null) {
            // The clone gets its own steps list, but the step objects in it are not cloned here,
            // so both objects hold the same steps.
            rc.steps = ListFactory.newList(steps);
        }
        return rc;
    }

    // resolves a class by name; a missing class is reported as NoClassDefFoundError
    static Class classForName(String s) {
        try {
            // Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError
            // carrying the same message, so the caller in setMemberProperties can use it inline in
            // an expression.
            return Class.forName(s);
        } catch(ClassNotFoundException x) {
            throw new NoClassDefFoundError(x.getMessage());
        }
    }

}
