package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceList;
import com.ralnoro.iquery.metadata.business.DrillThroughToDetail;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Defines whether drill-through to detail is supported.
 *  
 */
public class DrillThroughToDetailImpl extends BusinessModelObjectImpl implements DrillThroughToDetail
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
    public DrillThroughToDetailImpl(final BusinessModelImpl businessModel)
    {
        super(businessModel);
    }


    DrillThroughToDetailImpl(BusinessModelImpl businessModel, String id, String name, String label)
    {
        super(businessModel, id, name, label);
    }


    /*
     * @see com.ralnoro.iquery.metadata.business.DrillThroughToDetail#isDrillThroughAllowed()
     */
    public boolean isDrillThroughAllowed()
    {
        // Defaults to true, both for new objects and when the XML attribute is absent.
        return isDrillThroughAllowed;
    }


    /*
     * @see com.ralnoro.iquery.metadata.business.DrillThroughToDetail#setIsDrillThroughAllowed()
     */
    public void setIsDrillThroughAllowed(final boolean isDrillThroughAllowed)
        throws MetadataException
    {
        // Checked before any change. The change event fires only when the value actually differs.
        readOnlyCheck();
        
        if (isDrillThroughAllowed != this.isDrillThroughAllowed)
        {
            this.isDrillThroughAllowed = isDrillThroughAllowed;
            fireChangeEvent("The \"Is drill-through allowed\" value has changed.");
        }
    }


    protected String getDefaultIDPrefix()
    {
        return "DRL_";
    }


    protected String getWriteElementName()
    {
        return ELEMENT_DRILL_THROUGH_TO_DETAIL;
    }


    protected String getWriteUseElementName()
    {
        return ELEMENT_DRILL_THROUGH_TO_DETAIL_USE;
    }


    /**
     * This object references no resources. Each call returns a fresh empty list.
     */
    public List getResources(final Class type, final int mask)
    {
       return new ArrayList();
    }


    public List getDirectlyReferencedItems()
    {
        return IQObjectConvenience.newList();
    }


    public void replaceResource(BusinessModelResource oldResource, 
                                BusinessModelResource newResource,
                                BusinessModel bm)
        throws MetadataException
    {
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


    public Element write(final Element parentElement, BusinessModelResourceList written)
        throws MetadataException
    {
        Element drillThroughToDetailElement = super.write(parentElement, written);
        
		// Stored as the "allowed" attribute, which read parses back with a default of true.
		IQObjectConvenience.setBooleanAttr(drillThroughToDetailElement, 
		                                   ATTR_DRILL_THROUGH_ALLOWED, 
		                                   isDrillThroughAllowed);    
        
        return drillThroughToDetailElement;
    }


    public void read(final Element element, final Map oldIDs) throws MetadataException
    {
        // Resets state before the superclass reads, so nothing from an earlier state survives the
        // read.
        reinit();
        super.read(element, oldIDs);

        isDrillThroughAllowed = IQObjectConvenience.getBooleanAttr(element, 
                                                                       ATTR_DRILL_THROUGH_ALLOWED, 
                                                                       true);
    }

}
