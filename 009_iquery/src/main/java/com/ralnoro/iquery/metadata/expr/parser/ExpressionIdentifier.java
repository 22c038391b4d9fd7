package com.ralnoro.iquery.metadata.expr.parser;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.Prompt;

/**
 * Instances of this class represent elements of a calculated item expression. A
 * calculated item expression is a set of identifiers. This class is the base
 * class for the identifier classes. There are four basic identifier types: 1)
 * ResourceIdentifier - identifies a reference to an existing resource in a
 * business model 2) StringIdentifier - identifies a string literal 3)
 * EscapeIdentifier - identifies a SQL escape expression 4)
 * OlapMemberIdentifier - identifies an OLAP member expression. Resource
 * identifiers come in 3 types: 1) a reference to a business resource, 2) a
 * reference to the value of a prompt, 3) a reference to a physical table
 * column.
 */

public abstract class ExpressionIdentifier implements Cloneable {

    /**
     * These codes are only compared for equality, so they must stay distinct. isResource treats 1,
     * 4 and 5 as resources.
     */
    static final int STRING_IDENTIFIER = 0;

    static final int RESOURCE_IDENTIFIER = 1;

    static final int ESCAPE_IDENTIFIER = 2;

    static final int MEMBER_IDENTIFIER = 3;

    static final int PROMPT_RESOURCE_IDENTIFIER = 4;

    static final int PHYSICAL_RESOURCE_IDENTIFIER = 5;

    private int _type;

    /***************************************************************************
     * This static method returns an instance of a class derived from this class
     * that contains the indicated Resource
     */

    public static ExpressionIdentifier getResourceIdentifier(
            BusinessModelResource r) throws MetadataException {

        return new ResourceIdentifier(new Resource(r));
    }

    /***************************************************************************
     * This static method returns an instance of a class derived from this class
     * that contains the indicated Prompt
     */
    public static ExpressionIdentifier getPromptResourceIdentifier(Prompt p)
            throws MetadataException {
        return new PromptResourceIdentifier(new Resource(p));
    }

    /***************************************************************************
     * This static method returns an instance of a class derived from this class
     * that contains the indicated String
     */

    public static ExpressionIdentifier getStringIdentifier(String s) {

        return new StringIdentifier(s);
    }

    /***************************************************************************
     * This static method returns an instance of a class derived from this class
     * that contains the indicated Escape Expression
     */
    public static ExpressionIdentifier getEscapeIdentifier(String s) {

        return new EscapeIdentifier(s);
    }

    /***************************************************************************
     * This static method returns an instance of a class derived from this class
     * that contains the indicated OLAP Member Expression
     */
    public static ExpressionIdentifier getOlapMemberIdentifier(String s) {

        return new OlapMemberIdentifier(s);
    }

    /***************************************************************************
     * Construct the basic parser identifier
     */
    protected ExpressionIdentifier(int type) {

        // setType is protected and not final. An override runs here, before the subclass's own
        // fields are initialized.
        this.setType(type);
    }

    /***************************************************************************
     * Set the type of this parser identifier
     */
    protected void setType(int type) {

        this._type = type;
    }

    /***************************************************************************
     * Check if this parser identifier is a string identifier
     */
    public boolean isString() {

        return (ExpressionIdentifier.STRING_IDENTIFIER == this._type);
    }

    /***************************************************************************
     * Check if this parser identifier is a business model resource,prompt
     * resource, or physical table column identifier
     */
    public boolean isResource() {

        return ((ExpressionIdentifier.RESOURCE_IDENTIFIER == this._type)
                || (ExpressionIdentifier.PROMPT_RESOURCE_IDENTIFIER == this._type) || (ExpressionIdentifier.PHYSICAL_RESOURCE_IDENTIFIER == this._type));
    }

    /***************************************************************************
     * Check if this parser identifier is a prompt identifier
     */
    public boolean isPromptResource() {

        return (ExpressionIdentifier.PROMPT_RESOURCE_IDENTIFIER == this._type);
    }

    /***************************************************************************
     * Check if this parser identifier is a physical table column identifier
     */
    public boolean isPhysicalResource() {

        return (ExpressionIdentifier.PHYSICAL_RESOURCE_IDENTIFIER == this._type);
    }

    /***************************************************************************
     * Check if this parser identifier is a escape identifier
     */
    public boolean isEscape() {

        return (ExpressionIdentifier.ESCAPE_IDENTIFIER == this._type);
    }

    /***************************************************************************
     * Check if this parser identifier is a OLAP member identifier
     */
    public boolean isOlapMember() {

        return (ExpressionIdentifier.MEMBER_IDENTIFIER == this._type);
    }

    /***************************************************************************
     * Get this parser identifier as a string value
     */
    public String getStringValue() throws MetadataException {

        // If no type check matches, the empty string is returned rather than an exception.
        String s = "";

        if (this.isString()) {

            // These casts depend on _type matching the concrete class. A subclass that calls
            // setType must keep the two consistent.
            s = ((StringIdentifier) this).getString();

        } else if (this.isEscape()) {

            s = ((EscapeIdentifier) this).getEscapeString();

        } else if (this.isResource()) {

            // Type codes 1, 4 and 5 all take this branch. Every class built with one of them must
            // extend ResourceIdentifier, or this cast throws ClassCastException.
            s = ((ResourceIdentifier) this).getResourceString();

        } else if (this.isOlapMember()) {

            s = ((OlapMemberIdentifier) this).getMemberString();
        }

        return s;
    }

    /**
     * This returns null for string, escape and OLAP member identifiers, and for a resource
     * identifier whose Resource is unset.
     */
    public BusinessModelResource getBusinessModelResource() {
        BusinessModelResource businessModelResource = null;

        if (this.isResource()) {
            Resource resource = ((ResourceIdentifier) this).getResource();

            if (null != resource) {
                businessModelResource = resource.getBusinessModelResource();
            }
        }

        return businessModelResource;
    }

    // Unsynchronized clone
    public Object clone() throws CloneNotSupportedException {
        ExpressionIdentifier s = null;
        // This is a shallow copy: _type is copied, and any object a subclass holds is shared with
        // the original.
        s = (ExpressionIdentifier) super.clone();

        return s;
    }
}
