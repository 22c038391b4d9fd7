package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;

import java.util.List;

import org.w3c.dom.Element;


/**

  * Lookup object represents result list options for BusinessModel objects. These options
  * along with representing allowable lookup result items list can be used up by various
  * client programs persisting allowable lookup results, choosing from available list of
  * result items.
  *
  */

public abstract class Lookup
extends AbstractModelItem
implements Cloneable {

    /**
     * Wrapper element (the relationship a data item writes its lookup under). The concrete kind
     * is written as its only child.
     */
    public static final String ELEMENT_LOOKUP = "Lookup";

    /**
     * Initialize lookup element from XML element tree (subclasses only). The kinds that carry
     * no content read nothing.
     */
    @Override
    protected void readDefinitionV1(Element pelement, ReadingContext readingContext)
    throws MetadataException {
    }

    /**
     * A lookup references no model items by itself.
     */
    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList) {
    }

    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
    }

    /**
     * Copy the lookup object.
     */
    @Override
    public Object clone()
    throws CloneNotSupportedException {
        return super.clone();
    }
}
