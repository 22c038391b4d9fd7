/*
 * Builds data selections of several kinds: plain, look-through, set-operation and create-table. It
 * can also rebuild one from an XML element or compose a sample selection from a business model.
 * Each static method delegates to the single shared instance, except the locale overload, which
 * builds directly. newSampleDataSelection creates a plain selection and picks usable data items
 * within per-structure limits. It then assigns each picked reference a result role, and the limits
 * come from the mutable static fields or a caller-supplied map.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AbstractBusinessModel;
import com.ralnoro.iquery.metadata.business.impl.CreateTableDataSelectionImpl;
import com.ralnoro.iquery.metadata.business.impl.DataSelectionImpl;
import com.ralnoro.iquery.metadata.business.impl.LookThroughDataSelectionImpl;
import com.ralnoro.iquery.metadata.business.impl.SetOperationDataSelectionImpl;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;

// Provides both static and non-static forms of the methods so users can
// call them with or without an instance of the factory.
/**
 * <p/> A Factory Class for <code>DataSelection</code> objects.
 */
public class DataSelectionFactory {

    /**
     * Default pick limits for newSampleDataSelection, overridable per call by the defaults map. A
     * limit of zero means that structure is never picked. A negative limit never counts down to
     * zero, so it picks without limit. These fields are public and non-final, so changing them
     * affects every later call.
     */
    public static int MAX_MEASURES = 2;
    public static int MAX_DIMENSIONS = 0;
    public static int MAX_HIERARCHIES = 2;
    public static int MAX_LEVELS = 0;
    public static int MAX_COLUMNS = 20;

    /**
     * Created eagerly when the class initializes, so getInstance needs no locking and always
     * returns this one object.
     */
    private static DataSelectionFactory _instance = new DataSelectionFactory();

    //Thread-safe singleton instantiation
    public static DataSelectionFactory getInstance() {
        return _instance;
    }

    /* for DataSelection objects */
    public static DataSelection newDataSelection(SessionContextInterface session,
            IntelligentQueryMetadataServiceInterface metadataService) {
        return getInstance().newDataSelectionNonStatic(session, metadataService);
    }
    public DataSelection newDataSelectionNonStatic(SessionContextInterface session,
            IntelligentQueryMetadataServiceInterface metadataService) {
        return new DataSelectionImpl(session, metadataService);
    }

    /* for DataSelection objects whose data is in the given locale */
    public static DataSelection newDataSelection(SessionContextInterface session,
            IntelligentQueryMetadataServiceInterface metadataService, Locale dataLocale) {
        // Unlike the two-argument form, this does not go through an instance method, so an
        // override of newDataSelectionNonStatic is not applied here.
        return new DataSelectionImpl(session, metadataService, dataLocale);
    }

    public static DataSelection newDataSelection(BusinessModel businessModel) {
        return getInstance().newDataSelectionNonStatic(businessModel);
    }
    /**
     * Only models built on AbstractBusinessModel are accepted. Null and any other BusinessModel
     * implementation are rejected with IllegalArgumentException before anything is built.
     */
    public DataSelection newDataSelectionNonStatic(BusinessModel businessModel) {
        AbstractBusinessModel impl = null;
        if (businessModel == null) {
            throw new IllegalArgumentException(
                    IQMetadataResourceBundle.getStringResource(
                    "DataSelectionFactoryNonNullBusinessModel.txt"));
        }
        // The null check comes first so that null reports its own message rather than the
        // invalid-type one.
        if (businessModel instanceof AbstractBusinessModel) {
            impl = (AbstractBusinessModel) businessModel;
        } else {
            throw new IllegalArgumentException(
                    IQMetadataResourceBundle.getStringResource(
                    "DataSelectionFactoryInvalidBusinessModel.txt"));
        }
        return new DataSelectionImpl(impl);
    }


    /* for DataSelection objects */
    public static LookThroughDataSelection newLookThroughDataSelection(DataSelection dataSel) {
        return getInstance().newLookThroughDataSelectionNonStatic(dataSel);
    }
    public LookThroughDataSelection newLookThroughDataSelectionNonStatic(DataSelection dataSel) {
        DataSelectionImpl impl = null;
        if (dataSel == null) {
            throw new IllegalArgumentException(
                    IQMetadataResourceBundle.getStringResource(
                    "DataSelectionFactoryNonNullDataSelection.txt"));
        }
        // A look-through selection wraps the concrete DataSelectionImpl, so selections from any
        // other implementation are refused.
        if (dataSel instanceof DataSelectionImpl) {
            impl = (DataSelectionImpl) dataSel;
        } else {
            throw new IllegalArgumentException(
                    IQMetadataResourceBundle.getStringResource(
                    "DataSelectionFactoryInvalidDataSelection.txt"));
        }
        return new LookThroughDataSelectionImpl(impl);
    }

    /* for DataSelection objects */
    public static DataSelection readDataSelection(Element element, Map resources,
            IntelligentQueryMetadataServiceInterface metadataService, SessionContextInterface session)
            throws MetadataException {
        return getInstance().readDataSelectionNonStatic(element, resources, metadataService, session);
    }
    public DataSelection readDataSelectionNonStatic(Element element, Map resources,
            IntelligentQueryMetadataServiceInterface metadataService, SessionContextInterface session)
            throws MetadataException {
        // A null element is an argument error, whereas an unrecognized tag is reported as a
        // MetadataException naming that tag.
        if (element == null) {
            throw new IllegalArgumentException(
                    IQMetadataResourceBundle.getStringResource("BusinessQueryImplMapItemNull.txt"));
        }
        DataSelection impl = null;
        String tag = element.getTagName();
        // The object is built empty from session and service first and then filled from the
        // element, reusing the models of the shared resources map.
        if (tag.equals("DataSelection")) {
            impl = DataSelectionImpl.readInNewDataSelection(session, metadataService, element, resources);
        } else if (tag.equals("LookThroughDataSelection")) {
            impl = LookThroughDataSelectionImpl.readInNewLookThroughDataSelection(session, metadataService,
                    element, resources);
        } else {
            // Tag matching is exact and case-sensitive, so any other element name, including
            // differently cased ones, fails here.
            throw new MetadataException(IQMetadataResourceBundle
                    .getMessageString("DataSelectionFactoryReadError.txt", new Object[]{tag}));
        }
        return impl;
    }

    /**
     * Creates a new sample data selection.
     *
     * @return the sample data selection with the default for columns or measures and dimensions
     */
    public static DataSelection newSampleDataSelection(BusinessModel businessModel, Map defaults) throws MetadataException {
        // Goes through the same checks as newDataSelectionNonStatic, so a null or foreign model
        // fails with IllegalArgumentException before any defaults are read.
        DataSelection selection = newDataSelection(businessModel);

        int maxMeasures = MAX_MEASURES;
        int maxDimensions = MAX_DIMENSIONS;
        int maxHierarchies = MAX_HIERARCHIES;
        int maxLevels = MAX_LEVELS;
        int maxColumns = MAX_COLUMNS;

        // Each override must be an Integer under the matching StructureOfDataItem key. Another
        // value type raises ClassCastException, and a present key with a null value raises
        // NullPointerException.
        if (defaults != null) {
            if (defaults.containsKey(StructureOfDataItem.STRUCTURE_MEASURE)) {
                maxMeasures = ((Integer) defaults.get(
                        StructureOfDataItem.STRUCTURE_MEASURE)).intValue();
            }

            if (defaults.containsKey(StructureOfDataItem.STRUCTURE_DIMENSION)) {
                maxDimensions = ((Integer) defaults.get(
                        StructureOfDataItem.STRUCTURE_DIMENSION)).intValue();
            }

            if (defaults.containsKey(StructureOfDataItem.STRUCTURE_HIERARCHY)) {
                maxHierarchies = ((Integer) defaults.get(
                        StructureOfDataItem.STRUCTURE_HIERARCHY)).intValue();
            }

            if (defaults.containsKey(StructureOfDataItem.STRUCTURE_LEVEL)) {
                maxLevels = ((Integer) defaults.get(
                        StructureOfDataItem.STRUCTURE_LEVEL)).intValue();
            }

            if (defaults.containsKey(StructureOfDataItem.STRUCTURE_COLUMN)) {
                maxColumns = ((Integer) defaults.get(
                        StructureOfDataItem.STRUCTURE_COLUMN)).intValue();
            }
        }

        Map dimensions = new LinkedHashMap();
        List measures = new ArrayList();
        DataItemReference ref = null;

        // Items from base models are included, and picking is first-come in this list's order, so
        // the order decides which items fill the limited slots.
        List busItems = selection.getObjects(BusinessModel.GETOBJECTS_INCLUDE_BASE_MODELS, DataItem.class);
        boolean isOLAP = selection.getStructure().isOLAP();
        for (Iterator busItemsIter = busItems.iterator(); busItemsIter.hasNext();) {
            DataItem item = (DataItem) busItemsIter.next();

            // Unusable items are skipped before any limit is touched, so they never consume a
            // slot.
            if (!item.isUsableInQuery()) {
                continue;
            }

            StructureOfDataItem struct = item.getStructure();
            if (isOLAP) {
                // With the default limit of 2, only the first two usable measures are taken. Later
                // ones fall through the remaining structure checks without matching and are
                // ignored.
                if ((struct == StructureOfDataItem.STRUCTURE_MEASURE) && (maxMeasures != 0)) {
                    maxMeasures--;
                    ref = selection.newDataItemReference(item);
                    selection.addBusinessItem(ref);
                    measures.add(ref);
                    continue;
                }
                // MAX_DIMENSIONS defaults to 0, so items whose structure is dimension are skipped
                // unless the defaults map raises that limit.
                if ((struct == StructureOfDataItem.STRUCTURE_DIMENSION) && (maxDimensions != 0)) {
                    // make sure we only put one item per dimension
                    String dimensionName = BusinessQueryOLAPUtil.getDimensionName(selection, item);
                    // A second item from an already-represented dimension is skipped without using
                    // the limit. The dimensions map is shared by the dimension, hierarchy and
                    // level branches, so a hierarchy picked for dimension X also blocks a later
                    // level from X.
                    if (!dimensions.containsKey(dimensionName)) {
                        maxDimensions--;
                        ref = selection.newDataItemReference(item);
                        selection.addBusinessItem(ref);
                        dimensions.put(dimensionName, ref);
                    }
                    continue;
                }

                if ((struct == StructureOfDataItem.STRUCTURE_HIERARCHY) && (maxHierarchies != 0)) {
                    // make sure we only put one item per dimension
                    String dimensionName = BusinessQueryOLAPUtil.getDimensionName(selection, item);
                    if (!dimensions.containsKey(dimensionName)) {
                        maxHierarchies--;
                        ref = selection.newDataItemReference(item);
                        selection.addBusinessItem(ref);
                        dimensions.put(dimensionName, ref);
                    }
                    continue;
                }

                // This is the last OLAP branch. Items of any other structure, or of a structure
                // whose limit is used up, are simply passed over.
                if ((struct == StructureOfDataItem.STRUCTURE_LEVEL) && (maxLevels != 0)) {
                    // make sure we only put one item per dimension
                    String dimensionName = BusinessQueryOLAPUtil.getDimensionName(selection, item);
                    if (!dimensions.containsKey(dimensionName)) {
                        maxLevels--;
                        ref = selection.newDataItemReference(item);
                        selection.addBusinessItem(ref);
                        dimensions.put(dimensionName, ref);
                    }
                }
            } else {
                // In the non-OLAP case, structure is ignored: the first maxColumns usable items
                // (20 by default) become column results immediately.
                if (maxColumns != 0) {
                    maxColumns--;
                    ref = selection.newDataItemReference(item);
                    selection.addBusinessItem(ref);
                    selection.addResultItem(ref, Role.COLUMN);
                }
            }
        }

        // finally, turn the dimensions and measures into results, if the selection is OLAP
        if (isOLAP) {
            // Roles are placed only after the whole scan, so the number of picked measures is
            // known when choosing how dimensions alternate.
            Role rowColumnType;
            Role measureType;
            int i = 0;

            ref = null;
            int numMeasures = measures.size();
            for (Iterator dimsIter = dimensions.values().iterator(); dimsIter.hasNext();) {
                // Dimensions alternate in the insertion order of the linked map. With 2 measures
                // and 3 dimensions they get ROW, COLUMN, ROW. With 0 or 1 measure they get COLUMN,
                // ROW, COLUMN.
                if (numMeasures > 1) {
                    // in case we picked multiple measures, we will
                    // evenly assign dimensions to columns / rows
                    rowColumnType = (i % 2 == 0) ? Role.ROW : Role.COLUMN;
                } else {
                    // in case there is only one measure so it must be by itself
                    rowColumnType = (i % 2 == 0) ? Role.COLUMN : Role.ROW;
                }
                // place the dimension item
                ref = (DataItemReference) dimsIter.next();
                selection.addResultItem(ref, rowColumnType);
                i++;
            }

            // measure type allows for stacking
            measureType = (numMeasures > 1) ? Role.COLUMN : Role.BACKGROUND;

            // in case there is only one dimension and one measure it must be by itself
            if ((dimensions.size() == 1) && (numMeasures == 1)) {
                // Example: one dimension and one measure gives the dimension COLUMN (i is 0 with a
                // single measure) and the measure ROW. Otherwise a single measure would go to
                // BACKGROUND.
                measureType = Role.ROW;
            }

            // Measures are added after all dimensions, in pick order, all with the same role. With
            // no measures this loop does nothing.
            for (i = 0; i < numMeasures; i++) {
                // place the measure item
                ref = (DataItemReference) measures.get(i);
                selection.addResultItem(ref, measureType);
            }
        }
        // Returned even when nothing was picked, for instance when no item is usable, leaving a
        // selection with no business or result items.
        return selection;
    }

    public CreateTableDataSelection newCreateTableDataSelection(DataSelection ds) {
        // No argument checks are made here; whatever is passed, null included, goes straight to
        // the implementation constructor.
        return new CreateTableDataSelectionImpl(ds);
    }

    /**
     * Instance-only. It applies the same null and AbstractBusinessModel checks as
     * newDataSelectionNonStatic.
     */
    public SetOperationDataSelection newSetOperationDataSelection(BusinessModel businessModel) {
        SetOperationDataSelectionImpl impl = null;
        if (businessModel == null) {
            throw new IllegalArgumentException(
                    IQMetadataResourceBundle.getStringResource(
                    "DataSelectionFactoryNonNullBusinessModel.txt"));
        }
        if (businessModel instanceof AbstractBusinessModel) {
            // Same validation as newDataSelectionNonStatic, but the set-operation object is built
            // directly from the business model cast, not by wrapping a plain selection.
            impl = new SetOperationDataSelectionImpl((AbstractBusinessModel) businessModel);
        } else {
            throw new IllegalArgumentException(
                    IQMetadataResourceBundle.getStringResource(
                    "DataSelectionFactoryInvalidBusinessModel.txt"));
        }
        return impl;
    }
}
