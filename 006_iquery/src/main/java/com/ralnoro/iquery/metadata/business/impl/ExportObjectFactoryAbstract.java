package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.ExportDiscoveryType;
import com.ralnoro.iquery.metadata.business.ExportGeneralMetadata;
import com.ralnoro.iquery.metadata.business.ExportObjectFactoryInterface;
import com.ralnoro.iquery.metadata.business.ExportOlapMetadata;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * The parent object for all ExportObjectFactory objects, containing the common methods for creation of
 * ExportObject resources.
 */
abstract class ExportObjectFactoryAbstract<U,X> implements ExportObjectFactoryInterface<U, X>
{
    /**
     * Make the name that identifies the export object of an underlying object within its export
     * metadata; the same object with the same qualifiers always gives the same name.
     * @param objectToExport the underlying object
     * @param exportMetadata the ExportGeneralMetadata the export object belongs to
     * @param qualifiers factory-specific objects that disambiguate the name
     * @return the unique export name
     * @throws MetadataException if the name cannot be made
     */
    public abstract String makeUniqueExportName(U objectToExport, ExportGeneralMetadata exportMetadata,
            Object... qualifiers) throws MetadataException;

    /**
     * Create the export object of an underlying object.
     * @param useUniqueExportName the unique export name to use; null or empty to make one
     * @param objectToExport the underlying object
     * @param exportMetadata the ExportGeneralMetadata the export object belongs to
     * @param qualifiers factory-specific options for creating the export object
     * @return the export object
     * @throws MetadataException if there's a metadata retrieval error
     */
    public abstract X createObject(String useUniqueExportName, U objectToExport, ExportGeneralMetadata exportMetadata,
            Object... qualifiers) throws MetadataException;

    /**
     * Find the export objects with the given unique export names.
     * @param uniqueExportNames the names, or null for all
     * @param exportMetadata the ExportGeneralMetadata containing the objects
     * @param qualifiers factory-specific options for finding the objects
     * @return the export objects found
     * @throws MetadataException if there's an error in the search
     */
    public abstract List<X> find(List<String> uniqueExportNames, ExportGeneralMetadata exportMetadata,
            Object... qualifiers) throws MetadataException;

    /**
     * Discover the underlying objects to export in the way the discovery type names.
     * @param discoveryType one of the factory's ExportDiscoveryType constants
     * @param exportMetadata the ExportGeneralMetadata containing the objects
     * @param qualifiers factory-specific options for discovering the objects
     * @return the underlying objects
     * @throws MetadataException if the discovery type is not the factory's, or on a metadata error
     */
    public abstract List<U> discoverUnderlyingObjects(ExportDiscoveryType discoveryType,
            ExportGeneralMetadata exportMetadata, Object... qualifiers) throws MetadataException;

    /**
     * Construct a list of ExportObjects
     * @param exportMetadata the ExportMetadata object that owns the exported objects
     * @param objectsToExport the objects to export. May be null or empty
     * @param options factory-specific options for creating the ExportObjects
     * @return List of ExportObjects
     * @throws MetadataException if there's a metadata retrieval error
     */
    protected List<X> newInstances(ExportGeneralMetadata exportMetadata,
            List<U> objectsToExport, Object... options) throws MetadataException
    {
        // The result is never null. A null or empty input gives an empty list, and the output
        // order follows the input order.
        List<X> exportObjects = new ArrayList<X>();
        if (objectsToExport != null)
        {
            for(U objectToExport : objectsToExport)
            {
                // Every object is created fresh with a null unique export name; no cache is
                // consulted here.
                X exportObject = createObject(null, objectToExport, exportMetadata, options);
                exportObjects.add(exportObject);
            }
        }
        return exportObjects;
    }

    /**
     * Compute a String by concatenating all of the String values using StringBuffer.append.
     * String values can be String or Object[] of String.
     * @param name the name to qualify
     * @param qualifiers the String or Object[] of String to concatenate to the base String
     * @return StringBuffer
     */
    static protected StringBuffer qualifyName(StringBuffer name, Object... qualifiers)
    {
        // Null or empty qualifiers leave the name unchanged. The same buffer is appended to and
        // returned.
        if (qualifiers != null && qualifiers.length > 0)
        {
            for (Object qualifier : qualifiers)
            {
            	if (qualifier != null)
            	{
            		// Arrays are flattened one level and must be Object[]. Elements go through
            		// String.valueOf, so a null element inside an array appends "null", while a
            		// null top-level qualifier is skipped. For example, "T" with ("a", {"b",
            		// null}, null) gives "Tabnull".
            		if (qualifier.getClass().isArray())
            		{
            			Object[] qualifiers2 = (Object[])qualifier;
            			for (Object qualifier2 : qualifiers2)
            			{
            				String text = String.valueOf(qualifier2);
            				name.append(text);
            			}
            		}
            		else
            		{
            			String text = String.valueOf(qualifier);
            			name.append(text);
            		}
            	}
            }
        }
        return name;
    }

    /**
     * Find all of the underlying objects of the corresponding &lt;U&gt; type, which will be returned as
     * the &lt;X&gt; ExportObject type.
     * This method provides a default search implementation by finding all
     * of the underlying including all items in the data selection, comparing the generated unique names with
     * the uniqueExportNames (if specified), and saving objects that match these to the export objects.
     * It should be overriden for the case when we know how to search for objects. For example,
     * if the unique export names are actually unique object names, then specific object types
     * could be retrieved from the metadata.
     * @param uniqueExportNames the Strings that uniquely identify the ExportObjects, or null to get them all objects
     * @param underlyingObjectClass the type of objects to be found
     * @param exportMetadata the ExportGeneralMetadata containing the objects
     * @param options factory-specific options for finding the objects
     * @return List<U> the objects found
     * @throws MetadataException if there's an error in the search
     */
    @Override
    public List<U> find(List<String> uniqueExportNames, Class<U> underlyingObjectClass, ExportGeneralMetadata exportMetadata,
            Object... options) throws MetadataException
    {
        DataSelection dataSelection = exportMetadata.getDataSelection();
        List<U> objectsToCheck = dataSelection.getObjects(true, underlyingObjectClass);
        List<U> objectsToExport = new ArrayList<U>();
        for (U objectToCheck : objectsToCheck)
        {
            // Names are rebuilt with the same options passed to find, so a requested name matches
            // only if it was made with equal options.
            String checkName = makeUniqueExportName(objectToCheck, exportMetadata, options);

            // Check if this object was requested to be exported
            if (uniqueExportNames == null || uniqueExportNames.contains(checkName))
            {
                // A null name list selects every object, while an empty list selects none.
                objectsToExport.add(objectToCheck);
            }
        }

        return objectsToExport;
    }

    /**
     * Get a List of discovered objects by calling discoverUnderlyingObjects followed by newInstances
     * @param discoveryType the ExportDiscoveryType enum specifying how to discover the objects
     * @param exportMetadata the ExportGeneralMetadata containing the objects
     * @param options factory-specific options for discovering the objects
     * @return List of ExportObjects found
     * @throws MetadataException if there's an error in the search
     */
    @Override
    public List<X> discover(ExportDiscoveryType discoveryType, ExportGeneralMetadata exportMetadata,
            Object... options) throws MetadataException
    {
        // The same options are passed to both discovery and creation.
        List<U> objectsToExport = discoverUnderlyingObjects(discoveryType, exportMetadata, options);
        return newInstances(exportMetadata, objectsToExport, options);
    }

    /**
     * Get an internationalized Message for the Invalid ExportGeneralMetadata error
     * @return MessageFormatter
     */
    protected MessageFormatter getInvalidExportMetadataMessage()
    {
        // The message is parameterised with the simple class name of ExportOlapMetadata.
        return IQMetadataResourceBundle.getMessageFormatter(
                "ExportObjectFactoryAbstract.InvalidExportMetadata.fmt.txt",
                ExportOlapMetadata.class.getSimpleName());
    }

    /**
     * Get an internationalized Message for the Invalid ExportDiscoveryType error
     * @return MessageFormatter
     */
    protected MessageFormatter getInvalidDiscoveryTypeMessage(ExportDiscoveryType discoveryType)
    {
        return IQMetadataResourceBundle.getMessageFormatter(
                "ExportObjectFactoryAbstract.InvalidDiscoveryType.fmt.txt", discoveryType);
    }


}
