package com.ralnoro.iquery.metadata.expr.parser;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * Identifies a reference to a resource in an expression:
 * <code>&lt;&lt;id&gt;&gt;</code>, or a dotted reference such as
 * <code>&lt;&lt;table.column&gt;&gt;</code> or
 * <code>&lt;&lt;[model].[item]&gt;&gt;</code>, where each segment is an
 * identifier of its own, chained to the segment before it (its parent) and
 * the one after it (its child). The resource is set once the reference is
 * resolved against a business model.
 */
public class ResourceIdentifier extends ExpressionIdentifier {

    private ResourceIdentifier _parent;

    private ResourceIdentifier _child;

    private final String _resourceString;

    private Resource _resource;

    private final int _startIndex;

    private final int _endIndex;

    /***************************************************************************
     * A segment of a reference read from expression text
     * @param parent the segment before this one, or null
     * @param resourceString the text of the segment
     * @param startIndex where the reference starts in the text
     * @param endIndex where the segment ends in the text
     */
    public ResourceIdentifier(ResourceIdentifier parent, String resourceString, int startIndex, int endIndex) {

        this(RESOURCE_IDENTIFIER, parent, resourceString, startIndex, endIndex);
    }

    /***************************************************************************
     * A reference to a known resource
     */
    public ResourceIdentifier(Resource resource) throws MetadataException {

        this(RESOURCE_IDENTIFIER, null, resource.getBusinessModelResource().getIdentityString(), -1, -1);
        this._resource = resource;
    }

    protected ResourceIdentifier(int type, ResourceIdentifier parent, String resourceString, int startIndex, int endIndex) {

        super(type);
        this._resourceString = resourceString;
        this._startIndex = startIndex;
        this._endIndex = endIndex;
        setParent(parent);
        if (parent != null) {
            parent._child = this;
        }
    }

    public String getResourceString() {

        return this._resourceString;
    }

    public Resource getResource() {

        return this._resource;
    }

    public void setResource(Resource resource) {

        this._resource = resource;
    }

    public ResourceIdentifier getParent() {

        return this._parent;
    }

    public void setParent(ResourceIdentifier parent) {

        this._parent = parent;
    }

    public boolean hasParent() {

        return this._parent != null;
    }

    public ResourceIdentifier getChild() {

        return this._child;
    }

    public boolean hasChild() {

        return this._child != null;
    }

    public int getStartIndex() {

        return this._startIndex;
    }

    public int getEndIndex() {

        return this._endIndex;
    }

    /***************************************************************************
     * The qualifier written in front of the reference ("" for none)
     */
    protected String getQualifier() {

        return "";
    }

    /***************************************************************************
     * The reference as expression text, e.g. <code>&lt;&lt;[T].[C]&gt;&gt;</code>
     */
    public String toString() {

        ResourceIdentifier root = this;
        while (root.hasParent()) {
            root = root.getParent();
        }
        StringBuffer text = new StringBuffer(getQualifier()).append("<<");
        boolean dotted = root != this;
        for (ResourceIdentifier segment = root; segment != null; segment = segment == this ? null : segment.getChild()) {
            if (segment != root) {
                text.append('.');
            }
            text.append(dotted ? "[" + segment.getResourceString() + "]" : segment.getResourceString());
        }
        return text.append(">>").toString();
    }
}
