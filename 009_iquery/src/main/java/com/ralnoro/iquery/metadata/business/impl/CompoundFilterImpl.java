package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceList;
import com.ralnoro.iquery.metadata.business.CompoundFilter;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.FolderItem;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.metadata.impl.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Implementation class for a filter combining a left and a right filter with a relation operator.
 */
public class CompoundFilterImpl extends BusinessModelObjectImpl 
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
    
    CompoundFilterImpl(BusinessModelImpl bm) {
        super(bm);
    }
    
    CompoundFilterImpl(BusinessModelImpl bm, String id,
                String name, String description) {
        super (bm, id, name, description);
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
    protected String getWriteElementName() {
        return ELEMENT_COMPOUND_FILTER;
    }

    /** 
     * @return This object's use element's name
     */
    protected String getWriteUseElementName() {
        return ELEMENT_COMPOUND_FILTER_USE;
    }

    /** 
     * @return reasons
     */
    public List getReasonsUnusable() {
        // Checks are skipped for an unresolved filter, and at most one operand or relation type
        // reason is added.
        List reasons = super.getReasonsUnusable();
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
        return reasons;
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

   /** Returns the list of all of the resources contained in this subtree starting from this object.
     *
     * @param clzz is the class of objects to retrieve, such as <code>DataItem.class</code> as the query items.
     * @param flags <code>GET_ME_ONLY</code> and or <code>GET_SUBTREE</code>
     * @return a list of the resources contained, otherwise an empty list
     */
    public List getResources(Class clzz, int flags) {
        Class clazz = Utils.verifyResourceClass(clzz);
        ArrayList items = new ArrayList();
        Utils.addResource(items, left, clazz, flags);
        Utils.addResource(items, right, clazz, flags);
        return items;
    }

    public List getDirectlyReferencedItems() {
        List ret_items = newList();
        Utils.accumulate(ret_items, left);
        Utils.accumulate(ret_items, right);
        return ret_items;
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

    /** 
     * Write a representation of this Object to a DOM element.
     * 
     * @param oelement The parent element
     * @param model The business model resource list
     * @return Element written
     */
    public Element write(Element oelement, BusinessModelResourceList model) throws MetadataException {
        Element element = super.write(oelement, model);
        setBooleanAttr(element, ATTR_NEGATE, this.negate);
        // relation stays null when no relation type is set; read parses the attribute only when
        // getAttr returns a non-null value.
        String relation = null;
        if (relationType != null) relation = relationType.getPersistentForm();
        setAttr(element, ATTR_OPERATOR, relation);
        // Both wrapper elements are written even for a null operand, so read always finds them and
        // sees an empty one as no operand.
        Element leftFilterElement = newSubelement(element, ELEMENT_LEFT_FILTER);
        if (this.left != null) {
            left.writeUse(leftFilterElement, model);
        }
        Element rightFilterElement = newSubelement(element, ELEMENT_RIGHT_FILTER);
        if (this.right != null) {
            right.writeUse(rightFilterElement, model);
        }
        return element;
    }

   /** 
     * Reset built-in class members to default state.
     */
    protected void reinit() {
        // Returns the filter to the state of a new instance: no operands, no relation type, not
        // negated.
        super.reinit();
        left = null;
        right = null;
        relationType = null;
        negate = false;
    }

    /** 
     * Reads/builds its internal structure using the supplied element.
     * 
     * @param element This object's element
     * @param inMap The information map
     * @throws MetadataException for any metadata problem
     */
    public void read(Element element, Map inMap)
            throws MetadataException {
        // Clearing first means anything absent from the element falls back to defaults rather than
        // keeping values from an earlier read.
        reinit();
        super.read(element, inMap);
        negate = getBooleanAttr(element, ATTR_NEGATE, false);
        String relStr = getAttr(element, ATTR_OPERATOR);
        if (relStr != null) relationType = ConditionalRelationType.fromPersistentForm(relStr);
        
        BusinessModelImpl bm = getModel();
        Element leftfilterElem = getFirstSubelementNamed(element, ELEMENT_LEFT_FILTER);
        Element rightfilterElem = getFirstSubelementNamed(element, ELEMENT_RIGHT_FILTER);
        
        List useElements = getSubelements(leftfilterElem);
        Element useElem = null;
        
         //might contain an ExpressionFilterUse or a FilterUse
        if (useElements.size() == 1) {
            useElem = (Element)useElements.get(0);
            BusinessModelResource fi = bm.readBusinessModelResourceUse(useElem, inMap);
            // A use that resolves to something other than a FilterItem is dropped, leaving the
            // operand null.
            if (fi != null && fi instanceof FilterItem) {
                this.left = (FilterItem)fi;
            }
        }
            
        useElements = getSubelements(rightfilterElem);
        
        //might contain an ExpressionFilterUse or a FilterUse
        if (useElements.size() == 1) {
            useElem = (Element)useElements.get(0);
            BusinessModelResource fi = bm.readBusinessModelResourceUse(useElem, inMap);
            if (fi != null && fi instanceof FilterItem) {
                this.right = (FilterItem)fi;
            }
        }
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
