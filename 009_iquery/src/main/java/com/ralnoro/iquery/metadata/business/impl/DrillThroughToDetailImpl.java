/*
 * Holds one flag saying whether drill-through to detail is allowed, and the flag is true unless it
 * is set or read otherwise. The setter checks write access and fires a change event only when the
 * value really changes. The flag is stored in XML as the boolean attribute allowed, written by
 * writeDefinition. It is read back by either consumeAttributes or readDefinitionV1, and both fall
 * back to true when the attribute is absent. The object references no model items or resources, so
 * its reference and replacement hooks do nothing.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DrillThroughToDetail;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Defines whether drill-through to detail is supported.
 *  
 */
public class DrillThroughToDetailImpl extends AbstractBusinessModelObject implements DrillThroughToDetail
{
    /** Boolean flag to turn Drill to Detail support on or off.  */
    private boolean isDrillThroughAllowed = true;

    //////////////////////////////////////////////////////////////////////////
    // XML file-related constants
    //////////////////////////////////////////////////////////////////////////

    /** XML element name */
    public static final String ELEMENT_DRILL_THROUGH_TO_DETAIL = "DrillThroughToDetail";
    /** XML element name */
    public static final String ELEMENT_DRILL_THROUGH_TO_DETAIL_USE = "DrillThroughToDetailUse";

	/** XML Attribute */
	private static final String ATTR_DRILL_THROUGH_ALLOWED = "allowed";
    
    /**
     * Public Constructor. 
     * @param businessModel the <code>BusinessModel</code> in which this
     * object will reside.
     */
    public DrillThroughToDetailImpl(final AbstractBusinessModel businessModel)
    {
        // The parent gets the owning model; the flag keeps its default of true until it is set or
        // read.
        super(businessModel);
    }

    /**
     * For the reader, which fills the object from its element.
     */
    DrillThroughToDetailImpl()
    {
    }

    /*
     * @see com.ralnoro.iquery.metadata.business.DrillThroughToDetail#isDrillThroughAllowed()
     */
    public boolean isDrillThroughAllowed()
    {
        return isDrillThroughAllowed;
    }

    /*
     * @see com.ralnoro.iquery.metadata.business.DrillThroughToDetail#setIsDrillThroughAllowed()
     */
    public void setIsDrillThroughAllowed(final boolean isDrillThroughAllowed)
        throws MetadataException
    {
        // The check runs before the comparison, so a read-only model rejects the call even when
        // the value would stay the same.
        readOnlyCheck();
        
        // Only a real change updates the field and fires the event; setting true on a flag that is
        // already true leaves listeners silent.
        if (isDrillThroughAllowed != this.isDrillThroughAllowed)
        {
            this.isDrillThroughAllowed = isDrillThroughAllowed;
            fireChangeEvent("The \"Is drill-through allowed\" value has changed.");
        }
    }

    protected String getDefaultIDPrefix()
    {
        // Used as the start of generated identifiers for objects of this type.
        return "DRL_";
    }

    @Override
    protected String getDefinitionElementName()
    {
        return ELEMENT_DRILL_THROUGH_TO_DETAIL;
    }

    /**
     * This object references no items.
     */
    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList)
    {
    }

    /**
     * Empty because no references are held, which matches the empty accumulate method above.
     */
    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject)
    {
    }

    public void replaceResource(BusinessModelResource oldResource, 
                                BusinessModelResource newResource,
                                BusinessModel bm)
        throws MetadataException
    {
        // Delegates with objectsOnly set to true; the four-argument form replaces nothing, so the
        // call has no effect.
        replaceResource(oldResource, newResource, bm, true);
    }

    public void replaceResource(final BusinessModelResource oldResource, 
                                   final BusinessModelResource newResource,
                                   final BusinessModel businesModel,
                                   boolean objectsOnly) throws MetadataException
    {
        // None of the direct Attributes or Resources are replaceable in the
        // DrillThroughToDetail object.
    }

    @Override
    protected void writeDefinition(Element thisElement, WritingContext writingContext)
        throws MetadataException
    {
        // The parent writes its part of the element first, and then the flag is added as an
        // attribute.
        super.writeDefinition(thisElement, writingContext);
        IQModelImplUtilities.setBooleanAttr(thisElement, 
                                            ATTR_DRILL_THROUGH_ALLOWED, 
                                            isDrillThroughAllowed);    
    }

    @Override
    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException
    {
        super.consumeAttributes(attrsProvider);
        // A missing attribute yields true, the same as the field's default, so elements written
        // without it still allow drill-through.
        isDrillThroughAllowed = attrsProvider.consumeBooleanAttr(ATTR_DRILL_THROUGH_ALLOWED, true);
    }

    @Override
    protected void readDefinitionV1(final Element element, ReadingContext readingContext) throws MetadataException
    {
        super.readDefinitionV1(element, readingContext);
        // The older reader applies the same default of true, so both reading paths give the same
        // value for an element that lacks the attribute.
        isDrillThroughAllowed = IQModelImplUtilities.getBooleanAttr(element, 
                                                                    ATTR_DRILL_THROUGH_ALLOWED, 
                                                                    true);
    }
}
