package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.impl.DOMUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A lookup value represents a single value that makes up
 * a Lookup list.  A lookup value object
 * has a formatted value, an unformatted value, and a flag for indicating
 * if the unformatted value should be quoted.
 * @see Lookup
 */
public class LookupValue extends AbstractModelItem implements Cloneable {

    // xml element name.
    public static final String ELEMENT_LOOKUP_VALUE = "LookupValue"; // $NON-NLS-1$

    private static final String ATTR_FORMATTED_VALUE = "formattedValue"; //$NON-NLS-1$
    private static final String ATTR_UNFORMATTED_VALUE = "unformattedValue"; //$NON-NLS-1$
    private static final String ATTR_IS_QUOTED = "isQuoted"; //$NON-NLS-1$

    /**
     * Cached hash code. 0 means it has not been computed yet, so every setter resets it to 0. A
     * hash that truly computes to 0 is simply recomputed on each call.
     */
    private int hashCode;
    private String formattedValue;
    private String unformattedValue;
    private boolean isQuoted;

    /**
     * Constructs a LookupValue with no formatted or unformatted value and
     * isQuoted is set to true.
     */
    public LookupValue() {
        // The default isQuoted of true matches the value read uses when the isQuoted attribute is
        // missing.
        this(null, null, true);
    }

    /**
     * Constructs a LookupValue with the given formatted and unformatted values
     * and sets the isQuoted field to the value given.
     * @param formattedVal The formatted value.
     * @param unformattedVal The unformatted value.
     * @param isQuoted the isQuoted field.
     */
    public LookupValue(String formattedVal, String unformattedVal, boolean isQuoted) {
        this.formattedValue = formattedVal;
        this.unformattedValue = unformattedVal;
        this.isQuoted = isQuoted;
        this.hashCode = 0;
    }

    /**
     * Sets the formatted value.
     * @param formattedValue The formatted value of this lookup value.
     */
    public void setFormattedValue(String formattedValue) {
        this.formattedValue = formattedValue;
        hashCode = 0;
    }

    /**
     * Sets the unformatted value.
     * @param unformattedValue the unformatted value of this lookup value.
     */
    public void setUnformattedValue(String unformattedValue) {
        this.unformattedValue = unformattedValue;
        hashCode = 0;
    }

    /**
     * Sets the isQuoted value.
     * @param isQuoted
     */
    public void setIsQuoted(boolean isQuoted) {
        this.isQuoted = isQuoted;
        hashCode = 0;
    }

    /**
     * Returns the formatted value.
     * @return the formatted value.
     */
    public String getFormattedValue() {
        return formattedValue;
    }

    /**
     * Returns the unformatted value.
     * @return the unformatted value.
     */
    public String getUnformattedValue() {
        return unformattedValue;
    }

    /**
     * Returns whether the unformatted value is quoted.
     * @return Whether the unformatted value is quoted
     */
    public boolean isQuoted() {
        return isQuoted;
    }

    @Override
    protected String getDefinitionElementName() {
        return ELEMENT_LOOKUP_VALUE;
    }

    /**
     * A lookup value references no model items.
     */
    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList) {
    }

    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
    }

    /**
     * Write this object into its DOM Element.
     * @throws MetadataException
     */
    @Override
    protected void writeDefinition(Element root, WritingContext writingContext) throws MetadataException {
        // The formatted and unformatted values become attributes of the LookupValue element.
        // isQuoted is written as a boolean attribute.
        super.writeDefinition(root, writingContext);
        DOMUtilities.setAttr(root, ATTR_FORMATTED_VALUE, formattedValue);
        DOMUtilities.setAttr(root, ATTR_UNFORMATTED_VALUE, unformattedValue);
        DOMUtilities.setBooleanAttr(root, ATTR_IS_QUOTED, isQuoted);
    }

    @Override
    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        formattedValue = attrsProvider.consumeAttr(ATTR_FORMATTED_VALUE);
        unformattedValue = attrsProvider.consumeAttr(ATTR_UNFORMATTED_VALUE);
        isQuoted = attrsProvider.consumeBooleanAttr(ATTR_IS_QUOTED, true);
        hashCode = 0;
    }

    /**
     * Initialize this object from DOM Element (tree).
     * @param root Should be a LookupValue element.
     * @param readingContext
     * @throws MetadataException
     */
    @Override
    protected void readDefinitionV1(Element root, ReadingContext readingContext) throws MetadataException {
        formattedValue = DOMUtilities.getAttr(root, ATTR_FORMATTED_VALUE);
        unformattedValue = DOMUtilities.getAttr(root, ATTR_UNFORMATTED_VALUE);
        // A missing isQuoted attribute reads as true, the same as the no-argument constructor.
        isQuoted = DOMUtilities.getBooleanAttr(root, ATTR_IS_QUOTED, true);
    }

    /**
     * Compares the given object with this object for equality.
     * Equality is determined by all field equalities.
     * @return true if the given object is of the same type and all the
     * fields match.
     */
    public boolean equals(Object o) {
        // Compares both strings null-safely: two nulls are equal, and a null never equals a
        // non-null value. It uses the same three fields as hashCode, so equal objects hash alike.
        boolean equals = false;
        if (o instanceof LookupValue) {
            LookupValue doUs = (LookupValue) o;
            String us1 = doUs.getFormattedValue();
            String us2 = doUs.getUnformattedValue();

            boolean fValsEq = false;
            if (formattedValue != null && us1 != null) {
                fValsEq = formattedValue.equals(us1);
            } else if (formattedValue == null && us1 == null) {
                fValsEq = true;
            }

            boolean uValsEq = false;
            if (unformattedValue != null && us2 != null) {
                uValsEq = unformattedValue.equals(us2);
            } else if ((unformattedValue == null) && (us2 == null)) {
                uValsEq = true;
            }

            boolean isQuotedEq = false;
            if (isQuoted == doUs.isQuoted()) {
                isQuotedEq = true;
            }

            equals = (fValsEq && uValsEq && isQuotedEq);
        }

        return equals;
    }

    // Cached; reset to 0 whenever a field changes.
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            // With both values null and isQuoted true: 73*17 = 1241, 1241*17 = 21097, and 21097*17
            // + 1 = 358650.
            result = 73;
            result = 17 * result + (formattedValue != null ? formattedValue.hashCode() : 0);
            result = 17 * result + (unformattedValue != null ? unformattedValue.hashCode() : 0);
            result = 17 * result + (isQuoted ? 1 : 0);
            hashCode = result;
        }
        return result;
    }

    /**
     * Shows only the formatted value. Two values that differ only in their unformatted value or
     * quoting print the same.
     */
    public String toString() {
        return Utils.toString(formattedValue);
    }
}
