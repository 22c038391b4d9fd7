package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;

import java.util.Map;

import org.w3c.dom.Element;

/**
  *
  * LookupByDataItem object represents one of the result list options possible for BusinessModel
  * objects. It mean that while looking at items that can be displayed, result items
  * list should exclude ALL hidden, suppressed and secured items
  *
  */

public class LookupByDataItem extends Lookup {

    /**
     * Also the default kind that Lookup.read uses when no child element is present.
     */
    public static final String ELEMENT_LOOKUP_BY_DATAITEM = "LookupByDataItem";

    protected String getWriteElementName() {
        return LookupByDataItem.ELEMENT_LOOKUP_BY_DATAITEM;
    }

    /**
     * This kind carries no content; its element acts only as a marker, so there is nothing to
     * read.
     */
    public void readFromElement( Element parentElement,  Map map) throws MetadataException {
    }

    public String toString() {
       return LookupByDataItem.ELEMENT_LOOKUP_BY_DATAITEM;
    }

}
