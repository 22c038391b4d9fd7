package com.ralnoro.iquery.metadata.expr.parser;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.impl.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Instances of this class represent a list of elements of a calculated item
 * expression. A calculated item expression is a set of identifiers. These
 * identifiers may consist of resources, string literals, OLAP members and escape
 * expressions.
 * 
 * This class provides storage used by expression parsers.
 */

public class ExpressionIdentifierList implements Cloneable {

    List _expressionList = null;

    List _resourceIdentifierList = null;

    List _stringIdentifierList = null;

    List _escapeIdentifierList = null;

    public ExpressionIdentifierList() {

        this._expressionList = new ArrayList();
        this._resourceIdentifierList = new ArrayList();
        this._stringIdentifierList = new ArrayList();
        this._escapeIdentifierList = new ArrayList();
    }

    /***************************************************************************
     * This method adds the indicated identifier to the list of identifiers
     */
    public void add(ExpressionIdentifier expressionIdentifier) {

        // A null is ignored, so size() is unchanged.
        if (null == expressionIdentifier) {

            return;
        }

        // Every non-null identifier goes here, and into at most one typed list below. OLAP member
        // identifiers appear only here, since no typed list exists for them.
        this._expressionList.add(expressionIdentifier);

        if (expressionIdentifier.isString()) {

            this._stringIdentifierList.add(expressionIdentifier);

        } else if (expressionIdentifier.isResource()) {

            this._resourceIdentifierList.add(expressionIdentifier);

        } else if (expressionIdentifier.isEscape()) {

            this._escapeIdentifierList.add(expressionIdentifier);

        }
    }

    /***************************************************************************
     * Get the number of identifiers in the list
     */
    public int size() {

        return this._expressionList.size();
    }

    /***************************************************************************
     * Get the list of identifiers
     */
    public List getIdentifiers() {

        // These are read-only views, not copies, so later add() calls show through them.
        return Collections.unmodifiableList(this._expressionList);
    }

    /***************************************************************************
     * Get an identifier from the list at the indicated position
     */
    public ExpressionIdentifier get(int index) {

        // An index outside 0 to size()-1 throws IndexOutOfBoundsException.
        return (ExpressionIdentifier) this._expressionList.get(index);
    }

    /***************************************************************************
     * Get the list of all the resource identifiers in the list
     */
    public List getResourceIdentifiers() {

        return Collections.unmodifiableList(this._resourceIdentifierList);
    }

    /***************************************************************************
     * Get a list of resources from the list of resource identifiers
     */
    public List getResources(Class resourceType, int recursionOptions) {

        ArrayList aList = new ArrayList();

        Resource resource = null;
        for (Iterator keys = this._resourceIdentifierList.iterator(); keys
                .hasNext();) {

            resource = ((ResourceIdentifier) keys.next()).getResource();
            // An identifier whose Resource is unset contributes nothing.
            if (null != resource) {
                Utils.addResource(aList, resource.getBusinessModelResource(),
                        resourceType, recursionOptions);
            }
        }
        return aList;
    }

    /***************************************************************************
     * Replace a resource identifier in the list with another
     */
    public void replaceResource(BusinessModelResource oldResource,
            BusinessModelResource newResource) throws MetadataException {
        this.replaceResource(oldResource, newResource, true);
    }

    /***************************************************************************
     * Get the list of business model resources contained within this object.
     */
    public List getDirectlyReferencedItems() {

        ArrayList aList = new ArrayList();

        Resource resource = null;
        for (Iterator keys = this._resourceIdentifierList.iterator(); keys
                .hasNext();) {

            resource = ((ResourceIdentifier) keys.next()).getResource();
            if (null != resource) {
                Utils.accumulate(aList, resource.getBusinessModelResource());
            }
        }
        return aList;
    }

    /***************************************************************************
     * Replace a resource identifier in the list with another
     */
    public void replaceResource(BusinessModelResource oldResource,
            BusinessModelResource newResource,
            boolean doReplaceHierarchicalResources) {

        Resource resource = null;

        for (Iterator keys = this._resourceIdentifierList.iterator(); keys
                .hasNext();) {

            ResourceIdentifier currentItem = (ResourceIdentifier) keys.next();
            resource = currentItem.getResource();

            if (resource != null
                    && resource.getBusinessModelResource() == oldResource) {

                // Matching is by identity (==), not equals. The identifier is changed in place, so
                // _expressionList, which holds the same object, sees the new resource too.
                currentItem.setResource(new Resource(newResource));
            }
        }
    }

    /**
     * Gets the List of reasons (if any) that this list of expression
     * identifiers cannot be used.
     */
    public List getReasonsUnusable() {

        List reasons = new ArrayList();
        ResourceIdentifier identifier;
        Resource resource;

        for (Iterator i = this._resourceIdentifierList.iterator(); i.hasNext();) {
            identifier = (ResourceIdentifier) i.next();
            resource = identifier.getResource();
            if (resource != null) {
                reasons.addAll(resource.getBusinessModelResource()
                        .getReasonsUnusable());
            }
        }
        return reasons;
    }

    /***************************************************************************
     * Get the list of all the string identifiers in the list
     */
    public List getStringIdentifiers() {

        return Collections.unmodifiableList(this._stringIdentifierList);
    }

    /***************************************************************************
     * Get the list of all the escape identifiers in the list
     */
    public List getEscapeIdentifiers() {

        return Collections.unmodifiableList(this._escapeIdentifierList);
    }

    /***************************************************************************
     * Get the list of identifiers as a string
     */
    public String getString() {

        Iterator keys = this._expressionList.iterator();

        StringBuffer stringBuffer = new StringBuffer();

        while (keys.hasNext()) {

            // This uses each identifier's toString, not getStringValue. Every entry is followed by
            // a space, so two identifiers give "a b ", and an empty list gives "".
            stringBuffer.append(keys.next());
            stringBuffer.append(" ");
        }

        return stringBuffer.toString();
    }

    /***************************************************************************
     * Just like getString()
     */
    public String toString() {

        return this.getString();
    }

    /***************************************************************************
     * Check if the list of identifiers represents a calculated item.
     */
    public boolean isCalculatedItem() {

        boolean retValue = false;

        // A lone physical column is not a calculated item, nor is a lone OLAP member, which sits
        // in no checked list. Any string or escape, any business item, or two physical columns
        // makes one.
        if ((getStringIdentifiers().size() != 0)
                || (getEscapeIdentifiers().size() != 0)
                || hasBusinessResource() || hasMultiplePhysicalResources())

        {
            retValue = true;
        }

        return retValue;
    }

    private boolean hasBusinessResource() {
        boolean retValue = false;

        Resource r;
        for (Iterator iter = this._resourceIdentifierList.iterator(); iter
                .hasNext();) {
            r = ((ResourceIdentifier) iter.next()).getResource();
            if (null != r) {
                if (r.isBusinessItem()) {
                    retValue = true;
                    break;
                }
            }
        }

        return retValue;
    }

    private boolean hasMultiplePhysicalResources() {
        boolean retValue = false;

        Resource r;
        int count = 0;
        for (Iterator iter = this._resourceIdentifierList.iterator(); iter
                .hasNext();) {
            r = ((ResourceIdentifier) iter.next()).getResource();
            if (null != r) {
                if (r.isPhysicalResource()) {
                    // This stops at the second physical column. One alone leaves the result false.
                    if (++count > 1) {
                        retValue = true;
                        break;
                    }
                }
            }
        }

        return retValue;
    }

    // Unsynchronized clone
    public Object clone() throws CloneNotSupportedException {
        ExpressionIdentifierList s = null;
        s = (ExpressionIdentifierList) super.clone();
        // super.clone shares all four lists with the original. Each clone gets fresh lists, which
        // are refilled through add() so that the typed lists hold the cloned identifiers rather
        // than the originals.
        s._expressionList = new ArrayList();
        s._resourceIdentifierList = new ArrayList();
        s._escapeIdentifierList = new ArrayList();
        s._stringIdentifierList = new ArrayList();

        ExpressionIdentifier ei;

        for (Iterator iter = this._expressionList.iterator(); iter.hasNext();) {
            ei = (ExpressionIdentifier) iter.next();

            s.add((ExpressionIdentifier) ei.clone());

        }

        return s;
    }

}
