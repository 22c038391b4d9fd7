package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.PropertyChangeListenee;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.impl.AbstractExpression;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.metadata.impl.Utils;

import java.beans.PropertyChangeEvent;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * An expression which is the fraction of a numeric data item over a total,
 * either the subtotal of a category data item or a grand, row or column total.
 */
public class FractionOfTotalExpression extends AbstractExpression {
    public static final String EVENT_NUMERATOR_CHANGED = "Numerator changed";  

    public static final String EVENT_DENOMINATOR_CHANGED = "Denominator changed";

    // These constants are used in the _denominatorType member variable. If this
    // number is 0
    // the denominator is considered to be a subtotal of a category data item.
    // If this number
    // is non-zero then the _denominator is not used and the denominator is
    // considered to be
    // either the grand total, the row total, or the column total. The term
    // denominator type,
    // corresponding to a setXXXYYY and a get XXXYYY pair of methods , is the
    // name of this
    // semantic enum.
    public static final int DENOMINATOR_IS_SUBTOTAL_OF_CATEGORY_DATA_ITEM = 0;

    public static final int DENOMINATOR_IS_GRAND_TOTAL = 1;

    public static final int DENOMINATOR_IS_ROW_TOTAL = 2;

    public static final int DENOMINATOR_IS_COLUMN_TOTAL = 3;

    private DataItem _numerator;

    private DataItem _denominator;

    /**
     * The default type expects a category denominator. A fresh object is therefore unusable until
     * one is set.
     */
    private int _denominatorType = DENOMINATOR_IS_SUBTOTAL_OF_CATEGORY_DATA_ITEM;

    public DataItem getNumerator() {
        return _numerator;
    }

    /**
     * A null item is accepted and clears the numerator. A non-numeric item is rejected before any
     * state or listener changes.
     */
    public void setNumerator(DataItem item) throws MetadataException {
        if (item != null) {
            // 2 is the numeric expression type
            if (item.getExpressionType() != 2)
                throw new IllegalArgumentException(IQObjectConvenience.getMessage("FractionOfTotalExpression.NumeratorMustBeNumeric.txt"));
        }
        _setNumerator(item);
    }

    /**
     * Sets the numerator without checking the argument.
     * 
     * @param item  this is the dataitem to be set as the numerator.
     */
    public void _setNumerator(DataItem item) {
        // Setting the item already held does nothing, so no event fires and the item does not get
        // a second listener registration.
        if (IQObjectConvenience.different(_numerator, item)) {
            // Listening moves from the old item to the new one. Events from the current numerator
            // then reach propertyChange and are re-fired to this object's listeners.
            moveListeningToReferencedObject(_numerator, item);
            _numerator = item;
            fireChangeEvent(EVENT_NUMERATOR_CHANGED);
        }
    }

    public DataItem getDenominator() {
        return _denominator;
    }

    /**
     * Only items with category usage pass. A null item is accepted and clears the denominator
     * without changing the type.
     */
    public void setDenominator(DataItem item) throws MetadataException {
        if (item != null) {
            if (item.getUsage() != DataItemActionType.USAGE_CATEGORY)
                throw new IllegalArgumentException(IQObjectConvenience.getMessage("FractionOfTotalExpression.DenominatorMustBeCategory.txt"));
        }
        _setDenominator(item);
    }

    /**
     * This method does not check for validity of the argument.
     * 
     * @param item
     *            this is the dataitem to be set as the denominator.
     */
    public void _setDenominator(DataItem item) {
        if (IQObjectConvenience.different(_denominator, item)) {
            moveListeningToReferencedObject(_denominator, item);
            _denominator = item;
            // A non-null denominator forces the type back to subtotal. The single
            // EVENT_DENOMINATOR_CHANGED event covers both the item change and the type change. A
            // null item leaves the type as it was.
            if (_denominator != null)
                _denominatorType = DENOMINATOR_IS_SUBTOTAL_OF_CATEGORY_DATA_ITEM;
            fireChangeEvent(EVENT_DENOMINATOR_CHANGED);
        }
    }

    /**
     * Sets the denominator type to one of the four DENOMINATOR constants. As a
     * side effect, if one of the values other than
     * DENOMINATOR_IS_SUBTOTAL_OF_CATEGORY_DATA_ITEM is used then the
     * denominator field is set to null.
     * 
     * @param denominator one of the four int constants for denominators.
     */
    public void setDenominatorType(int denominator) {
        // Any value outside the four DENOMINATOR constants is rejected before the type or the
        // denominator is touched.
        if ((denominator != DENOMINATOR_IS_SUBTOTAL_OF_CATEGORY_DATA_ITEM && denominator != DENOMINATOR_IS_GRAND_TOTAL
                && denominator != DENOMINATOR_IS_ROW_TOTAL && denominator != DENOMINATOR_IS_COLUMN_TOTAL)) {
            throw new IllegalArgumentException();
        }
        _setDenominatorType(denominator);
    }

    /**
     * Sets the denominator type without validating it.
     * 
     * @param denominator
     *            int value that is one of the DENOMINATOR type constant defined
     *            in this class.
     */
    public void _setDenominatorType(int denominator) {
        // Switching to a grand, row or column total discards the denominator. Switching back to
        // the subtotal type leaves it null until a category item is set again, and
        // getReasonsUnusable reports the null denominator until then.
        if (denominator != _denominatorType) {
            _denominatorType = denominator;
            if (denominator != DENOMINATOR_IS_SUBTOTAL_OF_CATEGORY_DATA_ITEM) {
                moveListeningToReferencedObject(_denominator, null);
                _denominator = null;
            }
            fireChangeEvent(EVENT_DENOMINATOR_CHANGED);
        }
    }

    public int getDenominatorType() {
        return _denominatorType;
    }

    /** Always the numeric expression type (2). */
    public int getExpressionType() {
        return 2;
    }

    /**
     * This method replaces old resources with new ones in the fractionofTotal
     * object.
     * <p>
     * The denominator is allowed to be null if the denominatorType is not
     * DENOMINATOR_IS_SUBTOTAL_OF_CATEGORY_DATA_ITEM.
     */
    public void replaceResource(BusinessModelResource old, BusinessModelResource replace, BusinessModel desiredModel)
            throws MetadataException {
        replaceResource(old, replace, desiredModel, true /* copy */);
    }

    public void replaceResource(BusinessModelResource old, BusinessModelResource replace,
            BusinessModel desiredModel, boolean copy) throws MetadataException {
        // References are compared by identity. Listening moves only when Utils.replaceResource
        // returned a different object.
        DataItem _oldRefObj = _numerator;
        _numerator = (DataItem) Utils.replaceResource(_numerator, old, replace,
                desiredModel, copy);
        if (_oldRefObj != _numerator)
            moveListeningToReferencedObject(_oldRefObj, _numerator);
        // we fire no event.

        _oldRefObj = _denominator;
        _denominator = (DataItem) Utils.replaceResource(_denominator, old, replace,
                desiredModel, copy);
        if (_oldRefObj != _denominator)
            moveListeningToReferencedObject(_oldRefObj, _denominator);
        // we fire no event.
    }

    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList) {
        Utils.accumulate(intoList, _numerator);
        Utils.accumulate(intoList, _denominator);
    }

    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        _numerator = (DataItem) replace((Object) _numerator, oldObject, newObject);
        _denominator = (DataItem) replace((Object) _denominator, oldObject, newObject);
    }

    /**
     * The two numerator reasons exclude each other. The denominator is checked only for the
     * subtotal type. For example, a null numerator with the default type and no denominator yields
     * two reasons, 89 and 92.
     */
    @Override
    protected void accumulateReasonsItemItselfIsUnusable(List<Reason> out) {
        super.accumulateReasonsItemItselfIsUnusable(out);
        // 2 is the completeness reason category and the numeric expression type
        if (_numerator == null)
            out.add(new Reason(this, 2, 89,
                    "FractionOfTotalExpression.NumeratorIsNull.txt", new String[] {}));
        else if (_numerator.getExpressionType() != 2)
            out.add(new Reason(this, 2, 90,
                    "FractionOfTotalExpression.NumeratorMustBeNumeric.txt", new String[] {}));

        // If the _denominatorType is non-zero the denominator field is not used.
        // Otherwise the denominator field must be a non-null category data item.
        if (_denominatorType == DENOMINATOR_IS_SUBTOTAL_OF_CATEGORY_DATA_ITEM) {
            if (_denominator != null) {
                if (_denominator.getUsage() != DataItemActionType.USAGE_CATEGORY)
                    out.add(new Reason(this, 2, 91,
                            "FractionOfTotalExpression.DenominatorMustBeCategory.txt",
                            new String[] {}));
            } else
                out.add(new Reason(this, 2, 92,
                        "FractionOfTotalExpression.DenominatorIsNull.txt",
                        new String[] {}));
        }
    }

    /**
     * instanceof is false for null, so a null old or new reference simply skips that half.
     */
    private void moveListeningToReferencedObject(Object oldReferenced, Object newReferenced) {
        if (oldReferenced instanceof PropertyChangeListenee) {
            ((PropertyChangeListenee)oldReferenced).removeListener(this);
        }
        if (newReferenced instanceof PropertyChangeListenee) {
            ((PropertyChangeListenee)newReferenced).addListener(this);
        }
    }

    /**
     * When the referenced data items fire change events, this object
     * fires its own event.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Every event from a referenced item is re-fired as a definition change, whatever its
        // property name.
        fireChangeEvent(BusinessModelResourceReferencer.EVENT_OBJECT_DEFINITION_CHANGED);
    }

    /**
     * Clones the FractionOfTotal object. The denominator and
     * numerator are not cloned.
     * 
     * @return a clone of this object.
     */
    public Object clone() throws CloneNotSupportedException {
        // The clone starts with no listeners of its own (AbstractBase), so its events never
        // reach the listeners of this object.
        return super.clone();
    }

    // persistence: element "FractionOfTotal", attribute "denominatorType", relationships
    // "Numerator" and "Denominator"

    @Override
    protected String getDefinitionElementName() {
        return "FractionOfTotal"; //$NON-NLS-1$
    }

    @Override
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        IQModelImplUtilities.setIntAttr(thisElement, "denominatorType", _denominatorType, //$NON-NLS-1$
                DENOMINATOR_IS_SUBTOTAL_OF_CATEGORY_DATA_ITEM);
        writeRelatedObject(_numerator, thisElement, writingContext, "Numerator"); //$NON-NLS-1$
        writeRelatedObject(_denominator, thisElement, writingContext, "Denominator"); //$NON-NLS-1$
    }

    @Override
    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        _denominatorType = attrsProvider.consumeIntAttr("denominatorType", //$NON-NLS-1$
                DENOMINATOR_IS_SUBTOTAL_OF_CATEGORY_DATA_ITEM);
    }

    @Override
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        _numerator = (DataItem) riHolder.consumeObject("Numerator"); //$NON-NLS-1$
        _denominator = (DataItem) riHolder.consumeObject("Denominator"); //$NON-NLS-1$
        moveListeningToReferencedObject(null, _numerator);
        moveListeningToReferencedObject(null, _denominator);
    }

    @Override
    protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
        _denominatorType = IQModelImplUtilities.getIntAttr(thisElement, "denominatorType", //$NON-NLS-1$
                DENOMINATOR_IS_SUBTOTAL_OF_CATEGORY_DATA_ITEM);
        _numerator = (DataItem) v1_readItemUnderSubelement(thisElement, readingContext, "Numerator", //$NON-NLS-1$
                new Class[] { DataItem.class });
        _denominator = (DataItem) v1_readItemUnderSubelement(thisElement, readingContext, "Denominator", //$NON-NLS-1$
                new Class[] { DataItem.class });
        moveListeningToReferencedObject(null, _numerator);
        moveListeningToReferencedObject(null, _denominator);
    }

}
