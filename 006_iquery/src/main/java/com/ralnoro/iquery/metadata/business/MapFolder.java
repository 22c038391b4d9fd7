/*
 * Declares a folder of an information map that holds business items and subfolders, forming a tree
 * through getParent, getSubfolders and moveTo; it also carries a label, a description and extended
 * attributes.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataNotDeletableException;

import java.util.List;

/**
 * A folder of an information map.
 */
public interface MapFolder
    extends LocalizableModelObject
{
    void addBusinessItem(BusinessItem item) throws MetadataException;

    /**
     * A subfolder can be deleted by label or by folder object; both overloads throw
     * MetadataNotDeletableException.
     */
    void deleteSubfolder(String subfolderLabel) throws MetadataNotDeletableException;

    void deleteSubfolder(MapFolder subfolder) throws MetadataNotDeletableException;

    String getDisplayPath();

    EntityInterface getExtendedAttributes();

    List<BusinessItem> getItems();

    <T extends BusinessItem> List<T> getItems(Class<T> itemClass);

    MapFolder getParent();

    MapFolder getSubfolder(String name);

    List<MapFolder> getSubfolders();

    boolean isEmpty();

    boolean isValidLabel(String label);

    void moveTo(MapFolder newParent) throws MetadataException;

    MapFolder newSubfolder();

    void removeBusinessItem(BusinessItem item);

    /**
     * Unlike setLabel, this setter declares no checked exception.
     */
    void setDescription(String description);

    void setExtendedAttributes(EntityInterface attrEntity) throws MetadataException;

    void setLabel(String label) throws MetadataException;
}
