package com.ralnoro.iquery.metadata.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AbstractBase;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.ReadFactoryV2;

/**
 * Creates the empty model item to read a version 1 element into. Version 1 documents name their
 * items with the element names the version 2 reader registers, so the items come from
 * {@link ReadFactoryV2}.
 */
public final class ModelItemReadFactory {

    private static final ModelItemReadFactory INSTANCE = new ModelItemReadFactory();

    private ModelItemReadFactory() {
    }

    public static ModelItemReadFactory getInstance() {
        return INSTANCE;
    }

    /**
     * @param elementName the name of the element that defines the item.
     * @return a new, empty item for the element.
     * @throws MetadataException if no model item is known for the element name.
     */
    public AbstractModelItem newItem(String elementName) throws MetadataException {
        AbstractBase obj = ReadFactoryV2.getInstance().newObject(elementName);
        if (!(obj instanceof AbstractModelItem)) {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter(
                "ModelItemReadFactory.UnknownElement.fmt.txt", elementName));
        }
        return (AbstractModelItem) obj;
    }
}
