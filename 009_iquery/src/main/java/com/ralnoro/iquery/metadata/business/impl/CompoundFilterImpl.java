package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.CompoundFilter;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.FolderItem;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.relational.AbstractComparisonWithQueryResultsExpression;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Implementation class for a filter combining a left and a right filter with a relation operator.
 */
public class CompoundFilterImpl extends AbstractLocalizableBusinessModelObject 
        implements CompoundFilter, FolderItem {

    public static final String ELEMENT_COMPOUND_FILTER       = "CompoundFilter";
    public static final String ELEMENT_COMPOUND_FILTER_USE   = "CompoundFilterUse";
    static private final String ELEMENT_LEFT_FILTER           = "LeftFilter";
    static private final String ELEMENT_RIGHT_FILTER          = "RightFilter";

    static private final String ATTR_OPERATOR = "op";
    static private final String ATTR_NEGATE = "neg";
    static private final String ATTR_USER_CREATED = "userDefined";

    private FilterItem left;
    private FilterItem right;
    private ConditionalRelationType relationType;
    private boolean negate = false;
    
    /**
     * For the reader, which fills the filter from its element.
     */
    CompoundFilterImpl() {
    }

    CompoundFilterImpl(AbstractBusinessModel bm) {
        super(bm);
    }

    /** 
     * @return the prefix used when creating a new id
     */
    protected String getDefaultIDPrefix() {
        return "CFI_";
    }

    /** 
     * @return This object's element's name
     */
    @Override
    protected String getDefinitionElementName() {
        return ELEMENT_COMPOUND_FILTER;
    }

    /** 
     * @return This object's use element's name
     */
    protected String getWriteUseElementName() {
        return ELEMENT_COMPOUND_FILTER_USE;
    }

    /** 
     * Adds the reasons this filter itself is unusable.
     */
    @Override
    protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons) {
        // Checks are skipped for an unresolved filter, and at most one operand or relation type
        // reason is added.
        super.accumulateReasonsItemItselfIsUnusable(reasons);
        if (!isUnresolved()) {
            // verify that left and right items are consistent
            if (left != null) {
                addReasonsForReferencedObject(reasons, left);
            }
            if (right != null) {
                addReasonsForReferencedObject(reasons, right);
            }
            // Rules: with both operands set a relation type is required; otherwise the relation
            // type must be null and at least one operand must be set. Both operands null with a
            // relation type set reports the not-null key, not the operand key.
            String key = null;
            if (left != null && right != null) {
                if (relationType == null) {
                    key = "CompoundFilterImplRelationTypeNull.fmt.txt";
                }
            }
            else {
                if (relationType != null) {
                    key =  "CompoundFilterImplRelationTypeNotNull.fmt.txt";
                }
                else {
                    if (left == null && right == null) {
                        key = "CompoundFilterImplRelationOperandNull.fmt.txt";
                    }
                }
            }
            if (key != null) {
                Reason r = new Reason(this,
                        2, 4, key, new String[] { getIdentityString() });
                reasons.add(r);
            }
        }
    }

    /** 
     * Replace the resource in all related objects.
     * 
     * @param oldResource oldResource
     * @param newResource newResource
     * @param bm business model
     * @throws MetadataException for null parameters
     */
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel bm) throws MetadataException {
        replaceResource(oldResource, newResource, bm, true);
    }

    /** 
     * Replace the resource
     * 
     * @param oldResource oldResource
     * @param newResource newResource
     * @param bm the BusinessModel
     * @param doAll whether or not to replace in all related objects
     * @throws MetadataException for null parameters
     */
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel bm, boolean doAll) throws MetadataException {
        // The read-only and argument checks run before either operand changes, so a failure leaves
        // both operands untouched.
        readOnlyCheck();
        Utils.ensureNonNullArgument(oldResource);
        Utils.ensureNonNullArgument(newResource);
        left = (FilterItem)Utils.replaceResource(left, oldResource, newResource, bm, doAll);
        right = (FilterItem)Utils.replaceResource(right, oldResource, newResource, bm, doAll);
    }

    /** Returns the ConditionalRelationType (AND, OR, etc) for this object.
     *  @return the relation type, or null if not set
     */
    public ConditionalRelationType getRelationType() {
        return relationType;
    }
    
    /** Sets the ConditionalRelationType (AND, OR, etc) for this object.
     *  @param rType the relation type
     */
    public void setRelationType(ConditionalRelationType rType) {
        readOnlyCheck();
        relationType = rType;
    }

    /** Sets the left filter. Unless both the left and right operands are set,
     *  the relationType must be null.
     *  @param fi is not required to be set (null).
     */
    public void setLeftFilter(FilterItem fi) {
        // The relation type rule is not enforced here; getReasonsUnusable reports a mismatch
        // instead.
        readOnlyCheck();
        left = fi;
    }

    /** @return the left item.
     *  @see CompoundFilter#setLeftFilter
     */
    public FilterItem getLeftFilter() {
        return left;
    }
    
    /** Sets the right filter. Unless both the left and right operands are set,
     *  the relationType must be null.
     *  @param fi is not required to be set (null).
     */
    public void setRightFilter(FilterItem fi) {
        readOnlyCheck();
        right = fi;
    }

    /** @return the right item.
     *  @see CompoundFilter#setRightFilter
     */
    public FilterItem getRightFilter() {
        return right;
    }
    
    /** @return whether the filter is negated */
    public boolean isNegated() {
        return negate;
    }
    
    /** Sets whether the filter is negated.
     * 
     *  @param negate true to negate the filter
     */
    public void setIsNegated(boolean negate) {
        readOnlyCheck();
        this.negate = negate;
    }

     /** Returns the list all of the prompt objects contained in this subtree starting from this object.
     *
     * @param flags <code>GET_ME_ONLY</code> and or <code>GET_SUBTREE</code>
     * @return a list of the prompt objects contained, otherwise an empty list
     */
    public List getPrompts(int flags) {
        // Left results come before right ones, and an item reachable from both sides appears only
        // once.
        ArrayList prompts = new ArrayList();
        if (left != null)
            Utils.addButNoDuplicates(prompts, left.getPrompts(flags));
        if (right != null)
            Utils.addButNoDuplicates(prompts, right.getPrompts(flags));
        return prompts;
    }

   /** Returns the list all of the data items contained in this subtree starting from this object.
     *
     * @param flags <code>GET_ME_ONLY</code> and or <code>GET_SUBTREE</code>
     * @return a list of the data items contained, otherwise an empty list
     */
    public List getDataItems(int flags) {
        ArrayList dataItems = new ArrayList();
        if (left != null)
            Utils.addButNoDuplicates(dataItems, left.getDataItems(flags));
        if (right != null)
            Utils.addButNoDuplicates(dataItems, right.getDataItems(flags));
        return dataItems;
    }

    /**
     * The left and right filters are the items this filter references directly.
     */
    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList) {
        if (left != null) intoList.add(left);
        if (right != null) intoList.add(right);
    }

    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        left = (FilterItem) replace(left, oldObject, newObject);
        right = (FilterItem) replace(right, oldObject, newObject);
    }

    /**
     * @return the queries that the expressions of this filter and of the filters it combines
     *         compare with (item IN (subquery) and the like), each once, in the order met.
     */
    public List getImmediateSubqueries() {
        return getSubqueriesOfExpressions(this);
    }

    /**
     * The subqueries of the query-results comparisons in a filter's definition; the search does
     * not go into data items or prompts.
     */
    static List getSubqueriesOfExpressions(AbstractModelItem filter) {
        List out = new ArrayList();
        List exprs = filter.getRecursivelyReferencedItemsInDownwardDefinition(
                new Class[] { DataItem.class, Prompt.class }, null, AbstractComparisonWithQueryResultsExpression.class);
        for (int i = 0; i < exprs.size(); i++) {
            Object query = ((AbstractComparisonWithQueryResultsExpression) exprs.get(i)).getQuery();
            if (query != null && !out.contains(query)) out.add(query);
        }
        return out;
    }

    /** Get the expression form of this object.
     *
     * @return an expression interface object that can be manipulated to generate
     * a condition for Intell-Query.  The expression always represent the entire expression
     * used in this object.  To alter a subexpression, try getting the inner left or
     * right hand expressions.
     */
    public ExpressionInterface getExpression() {
        // A new expression is built on each call; an absent operand leaves that side of the
        // expression unset.
        CompoundConditionalExpression ce = new CompoundConditionalExpression();
        ce.setRelationType(relationType);
        ce.setIsNegated(negate);
        if (left != null) ce.setLeftExpression(left.getExpression());
        if (right != null) ce.setRightExpression(right.getExpression());
        return ce;
    }

    /** Setting the expression is not supported for this class.
     *
     * @param condi the condition interface object
     * @throws MetadataException always
     */
    public void setExpression(ExpressionInterface condi) throws MetadataException {
        throw new MetadataException(IQMetadataResourceBundle.getStringResource("CompoundFilterImplBadClass.txt"));
    }

    // Localization Interface
    @Override
    public PropertyList getLocalizableProperties(Locale locale) throws MetadataException {
        return newLocalizableProperties(locale, this);
    }

    @Override
    public void setLocalizableProperties(Locale locale, PropertyMap map) throws MetadataException {
        setLocalizableProperties(locale, this, map);
    }

    /** The stored keys are read back under "FilterItems". */
    @Override
    public String getLocalizationPrependKey() {
        return AbstractBusinessModel.LOCALIZATION_KEY_NESTED_FILTER_ITEMS;
    }

    /** 
     * Write a representation of this Object to its DOM element.
     * 
     * @param element This object's element
     * @param writingContext The writing context
     */
    @Override
    protected void writeDefinition(Element element, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(element, writingContext);
        IQModelImplUtilities.setBooleanAttr(element, ATTR_NEGATE, this.negate);
        // relation stays null when no relation type is set, and then no attribute is written;
        // reading sets the relation type only when the attribute is there.
        String relation = null;
        if (relationType != null) relation = relationType.getPersistentForm();
        IQModelImplUtilities.setAttr(element, ATTR_OPERATOR, relation);
        // A null operand writes no relationship, and reading it back leaves that operand null.
        writeRelatedObject(left, element, writingContext, ELEMENT_LEFT_FILTER);
        writeRelatedObject(right, element, writingContext, ELEMENT_RIGHT_FILTER);
    }

   /** 
     * Reset built-in class members to default state.
     */
    protected void reinit() {
        // Returns the filter to the state of a new instance: no operands, no relation type, not
        // negated.
        left = null;
        right = null;
        relationType = null;
        negate = false;
    }

    @Override
    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        negate = attrsProvider.consumeBooleanAttr(ATTR_NEGATE, false);
        String relStr = attrsProvider.consumeAttr(ATTR_OPERATOR);
        if (relStr != null) relationType = ConditionalRelationType.fromPersistentForm(relStr);
    }

    @Override
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        // An operand that is something other than a FilterItem is dropped, leaving it null.
        Object fi = riHolder.consumeObject(ELEMENT_LEFT_FILTER, null);
        if (fi instanceof FilterItem) {
            this.left = (FilterItem)fi;
        }
        fi = riHolder.consumeObject(ELEMENT_RIGHT_FILTER, null);
        if (fi instanceof FilterItem) {
            this.right = (FilterItem)fi;
        }
    }

    /** 
     * Reads/builds its internal structure using the supplied element.
     * 
     * @param element This object's element
     * @param readingContext The reading context
     * @throws MetadataException for any metadata problem
     */
    @Override
    protected void readDefinitionV1(Element element, ReadingContext readingContext)
            throws MetadataException {
        // Clearing first means anything absent from the element falls back to defaults rather than
        // keeping values from an earlier read.
        reinit();
        super.readDefinitionV1(element, readingContext);
        negate = IQModelImplUtilities.getBooleanAttr(element, ATTR_NEGATE, false);
        String relStr = IQModelImplUtilities.getAttr(element, ATTR_OPERATOR);
        if (relStr != null) relationType = ConditionalRelationType.fromPersistentForm(relStr);
        
         //might contain an ExpressionFilterUse or a FilterUse
        Class[] filterTypes = new Class[] { FilterItem.class };
        this.left = (FilterItem) v1_readItemUnderSubelement(element, readingContext, ELEMENT_LEFT_FILTER, filterTypes);
        this.right = (FilterItem) v1_readItemUnderSubelement(element, readingContext, ELEMENT_RIGHT_FILTER, filterTypes);
    }

    /** Creates and returns a copy of this object. Hidden left and right
     * filters are cloned as well.
     *
     * @return a clone of this instance
     * @throws CloneNotSupportedException
     */
    public Object clone() throws CloneNotSupportedException {
        // Only hidden operands are cloned, so the copy gets its own hidden filters; a visible
        // operand is not cloned here.
        CompoundFilterImpl ret = (CompoundFilterImpl)super.clone();
        FilterItem left = getLeftFilter();
        if (left != null && left.isHidden()) {
            ret.left = (FilterItem)(left.clone());
        }
        
        FilterItem right = getRightFilter();
        if (right != null && right.isHidden()) {
            ret.right = (FilterItem)(right.clone());
        }
        
        return ret;
    } 
}
