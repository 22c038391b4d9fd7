package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.ExportColumn;
import com.ralnoro.iquery.metadata.business.ExportDiscoveryType;
import com.ralnoro.iquery.metadata.business.ExportGeneralMetadata;
import com.ralnoro.iquery.metadata.business.ExportHierarchy;
import com.ralnoro.iquery.metadata.business.ExportLevel;
import com.ralnoro.iquery.metadata.business.ExportOlapMetadata;
import com.ralnoro.iquery.metadata.business.QualifiedLevel;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;

import java.util.List;

/**
 * An ObjectFactory implementation for the ExportLevel object.
 */
public class ExportLevelFactory extends
        ExportObjectFactoryAbstract<Level, ExportLevel> {
    /**
     * An enumeration to define different types of level discovery.
     * 
     */
    public static enum DiscoverLevels implements ExportDiscoveryType {
        /** Discover all levels direct on the tree. */
        AvailableLevels
    }

    /** The only instance of this factory. */
    private static final ExportLevelFactory SINGLETON_FACTORY = 
            new ExportLevelFactory();

    /** The singleton factory constructor. 
     * @see #getSingleton()
     */
    private ExportLevelFactory() {
        //Just keep this here to enforce this being a singleton class.
    }

    /**
     * Factory method to get the only instance of this factory.
     * @return the only instance of this factory.
     */
    public static ExportLevelFactory getSingleton() {
        return SINGLETON_FACTORY;
    }

    /**
     * Makes a new export object.
     * @param objectToExport The underlying Level object to export.
     * @param uniqueExportName The unique name to use for the export object.
     * @param exportMetadata The ExportMetadata object to which the export object will belong.
     * @return An instance of ExportLevel.
     * @throws MetadataException Thrown if the object to export is broken and can not be corrected
     * or user cancels an operation; or if there is a repository problem that inhibits the creation.
     */
    private ExportLevel createExportObject(Level objectToExport,
            String uniqueExportName, ExportGeneralMetadata exportMetadata)
            throws MetadataException {
        ExportHierarchy owningExportHierarchy;
        ExportColumn exportColumn;
        // createObject does not check the metadata type before this point, so a non-OLAP
        // ExportGeneralMetadata fails here with ClassCastException.
        ExportOlapMetadata olapMetadata = (ExportOlapMetadata)exportMetadata;
        // Only a QualifiedLevel gets an owning hierarchy and a column. Any other Level is exported
        // with both set to null.
        if (objectToExport instanceof QualifiedLevel) {
            QualifiedLevel qLevel = (QualifiedLevel)objectToExport;
            // The match is tried by expression equality first and then by identical rendered text.
            // The first available column in list order wins.
            String qLevelText = StringExpressionUtil.getInstance().getText(qLevel);
            List<ExportColumn> exportColumnsAvailable =
                    olapMetadata.getExportColumnsAvailable();
            ExportColumn tmpExportColumn = null;
            for (ExportColumn ec: exportColumnsAvailable) {
                DataItem dataItem = ec.getUnderlyingObject();
                ExpressionInterface expression = dataItem.getExpression();
                if (expression.equals(qLevel)) {
                    tmpExportColumn = ec;
                    break;
                }
                String exprText = StringExpressionUtil.getInstance().getText(expression);
                if (qLevelText.equals(exprText)) {
                    tmpExportColumn = ec;
                    break;
                }
            }
            //One more shot.
            final Hierarchy owningHierarchy = qLevel.getOwningHierarchy();
            // If no column matches the level itself, a column whose expression is the level's
            // owning hierarchy is accepted instead. If that also fails, the export column stays
            // null.
            if (tmpExportColumn == null) { //Look for a column matching the owning hierarchy.
                String owningHierarchyText = StringExpressionUtil.getInstance().getText(owningHierarchy);
                for (ExportColumn ec: exportColumnsAvailable) {
                    DataItem dataItem = ec.getUnderlyingObject();
                    ExpressionInterface expression = dataItem.getExpression();
                    if (expression.equals(owningHierarchy)) {
                        tmpExportColumn = ec;
                        break;
                    }
                    String exprText = StringExpressionUtil.getInstance().getText(expression);
                    if (owningHierarchyText.equals(exprText)) {
                        tmpExportColumn = ec;
                        break;
                    }
                }
                
            }
            exportColumn = tmpExportColumn;
            // The owning export hierarchy is found by the hierarchy's unique name. It must already
            // be registered under that name as an ExportHierarchy, or the cast fails.
            String owningHierarchyUniqueName = owningHierarchy.getHierarchyUniqueName();
            owningExportHierarchy = (ExportHierarchy)exportMetadata
                    .getUniqueExportObject(owningHierarchyUniqueName);
        } else {
            owningExportHierarchy = null;
            exportColumn = null;
        }
        return new ExportLevelImpl(objectToExport, uniqueExportName, this,
                exportMetadata, owningExportHierarchy, exportColumn);
    }

    /**
     * Makes the unique export name for a particular object.
     * @param objectToExport The object to export which is included in this calculation of the export name.
     * @param exportMetadata The exportMetadata for which are being created (otherwise unused in this function)
     * @param qualifiers The objects in addition to the object to export which are included in this calculation of the export name.
     * @return The unique name to use. No object must have this name in this metadata export.
     */
    @Override
    public String makeUniqueExportName(Level objectToExport,
            ExportGeneralMetadata exportMetadata,
            Object ... qualifiers) 
            throws MetadataException {
        // The level's unique name is the base, extended by any qualifiers, so the same level can
        // be exported more than once under different qualifiers.
        String objectToExportUniqueID = objectToExport.getLevelUniqueName();
        return qualifyName(new StringBuffer(objectToExportUniqueID), qualifiers).toString();
    }

    /**
     * Creates an ExportLevel object given the Level object and an ExportMetadata file.
     * @param useUniqueExportName If not null or empty, use the passed in unique export name 
     * rather than creating one.
     * @param objectToExport the Level object for which we want the ExportLevel wrapper instance.
     * @param exportMetadata the ExportMetadata object to which this ExportLevel object will belong. 
     * @param qualifiers An optional list of objects with which this objectToExport
     * should be qualified. Generally used for disambiguation.
     * @return The new instance of the ExportLevel object.
     * @throws MetadataException Thrown if the object to export is broken and can not be corrected
     * or user cancels an operation; or if there is a repository problem that inhibits the creation.
     */
    @Override
    public ExportLevel createObject(String useUniqueExportName,
            Level objectToExport,
            ExportGeneralMetadata exportMetadata,
            Object ... qualifiers)
            throws MetadataException {
        String uniqueExportName;
        // An empty string is treated like null, and a name is generated instead.
        if (useUniqueExportName != null && useUniqueExportName.length() > 0) {
            uniqueExportName = useUniqueExportName;
        } else {
            uniqueExportName = makeUniqueExportName(objectToExport,
                    exportMetadata, qualifiers);
        }
        ExportLevel exportLevel = createExportObject(objectToExport,
                uniqueExportName, exportMetadata);
        return exportLevel;
    }

    /**
     * Gets the list of export objects as determined by the parameter list
     * for the given exportMetadata.
     * @param names The name or names that the levels should match, can be null.
     * @param exportMetadata The metadata to find the objects in.
     * @param qualifiers Additional qualifiers used to narrow or expand the search criteria, may 
     * be null or zero-length.
     */
    @Override
    public List<ExportLevel> find(List<String> names,
            ExportGeneralMetadata exportMetadata,
            Object ... qualifiers) 
            throws MetadataException {
        // Levels exist only in OLAP metadata. The type is checked before the cast so that other
        // metadata kinds raise MetadataException rather than ClassCastException.
        if (!(exportMetadata instanceof ExportOlapMetadata)) {
            throw new MetadataException(getInvalidExportMetadataMessage());
        }
        List<Level> objectsToExport =
                ((ExportOlapMetadata) exportMetadata)
                        .getAvailableLevels(names, qualifiers);
        return newInstances(exportMetadata, objectsToExport, qualifiers);
    }

    /**
     * Implemented for the available levels discovery type.
     */
    @Override
    public List<Level> discoverUnderlyingObjects(
            ExportDiscoveryType discoveryType,
            ExportGeneralMetadata exportMetadata,
            Object ...qualifiers)
            throws MetadataException {
        if (!(exportMetadata instanceof ExportOlapMetadata)) {
            throw new MetadataException(getInvalidExportMetadataMessage());
        }
        List<Level> objectsToExport;
        // AvailableLevels is the only supported discovery type. It is the same query as find with
        // null names, but it returns the raw levels without wrapping them.
        if (discoveryType == DiscoverLevels.AvailableLevels) {
            objectsToExport = ((ExportOlapMetadata)exportMetadata).getAvailableLevels(null, qualifiers);
        } else {
            // Any other discovery type, including one defined by another factory, is rejected.
            throw new MetadataException(getInvalidDiscoveryTypeMessage(discoveryType));
        }
        return objectsToExport;
    }
}
