package com.ralnoro.iquery.metadata.business;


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

    /**
     * This kind carries no content, so one shared instance serves every reader.
     */
    public static final LookupByDataItem VALUE = new LookupByDataItem();

    /**
     * This kind carries no content; its element acts only as a marker, so there is nothing to
     * read (Lookup.readDefinitionV1 reads nothing).
     */
    @Override
    protected String getDefinitionElementName() {
        return LookupByDataItem.ELEMENT_LOOKUP_BY_DATAITEM;
    }

    public String toString() {
       return LookupByDataItem.ELEMENT_LOOKUP_BY_DATAITEM;
    }

}
