package com.ralnoro.iquery.metadata.business.impl;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessGroup;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalLocationType;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalModeType;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.ExplicitJoinPathSupport;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.MapFolder;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.TotalingType;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.util.LocalizableString;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Data selection model holding selected items, sort order, filters, OLAP sort criteria, row and
 * column steps, totals, groups, disabled actions and prompts. It is written in the V2 form by
 * writeDefinition, read back by consumeAttributes and consumeRelatedObjects, and read from V1 XML
 * by readDefinitionV1.
 */
public class DataSelectionImpl
  extends AbstractBusinessModel
  implements DataSelection, CancelQuerySupport.CancellableQuery, ExplicitJoinPathSupport, EffectiveObjectsCacheSupport {

  private List<SelectedItem> selectedItems = new ArrayList();
  private List<DataItem> sortOrderPrecedence = new ArrayList();
  private List<FilterItem> filters = new ArrayList();

  private final List<BusinessQueryActionType> _disabledActions = new ArrayList(0);

  private QueryProperties queryProperties = new QueryProperties();
  private String emptyDataFormat = "";

  private List<StepInterface> _rowSteps = new ArrayList();
  private List<StepInterface> _columnSteps = new ArrayList();

  private List sortRowCriteria = new ArrayList();
  private List sortColumnCriteria = new ArrayList();

  private BusinessQueryActionType sortRowDirection = BusinessQueryActionType.SORT_NONE;
  private BusinessQueryActionType sortColumnDirection = BusinessQueryActionType.SORT_NONE;

  private BusinessQueryTotalLocationType totalLocation = BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT;
  private BusinessQueryTotalModeType totalMode = BusinessQueryTotalModeType.VISUAL_VALUES;

  private List<BusinessGroup> _groups = new ArrayList();

  private String grandTotalRowLabel;
  private String grandTotalColumnLabel;
  private String subTotalRowLabel;
  private String subTotalColumnLabel;


  private TotalingType totalRowType = TotalingType.TOTAL_NONE;
  private TotalingType totalColumnType = TotalingType.TOTAL_NONE;

  private boolean coalescedIndicator = true;

  protected QueryPrompts _queryPrompts;

  /** Joins of the explicit join path. */
  private List _explicitJoinPath = new ArrayList();



  /**
   * Each enumerated attribute is written only when it differs from its default. consumeAttributes
   * supplies those same defaults when an attribute is absent, so the two default sets must stay
   * identical or round trips change values.
   */
  @Override
  protected void writeDefinition(Element thisElement, WritingContext writingContext)
    throws MetadataException {
    super.writeDefinition(thisElement, writingContext);

    IQModelImplUtilities.setAttrWithEmptyDefault(thisElement, "emptyDataFormat", emptyDataFormat);

    // There is no need in explicitly stating "trusted" default values of corresponding attributes.
    if (sortRowDirection != null && !sortRowDirection.equals(BusinessQueryActionType.SORT_NONE)) {
      IQModelImplUtilities.setEnumAttr(thisElement, "sortRowType", sortRowDirection);
    }
    if (sortColumnDirection != null && !sortColumnDirection.equals(BusinessQueryActionType.SORT_NONE)) {
      IQModelImplUtilities.setEnumAttr(thisElement, "sortColumnType", sortColumnDirection);
    }
    if (totalRowType != null && totalRowType != TotalingType.TOTAL_NONE) {
      IQModelImplUtilities.setEnumAttr(thisElement, "totalRow", totalRowType);
    }
    if (totalColumnType != null && totalColumnType != TotalingType.TOTAL_NONE) {
      IQModelImplUtilities.setEnumAttr(thisElement, "totalColumn", totalColumnType);
    }
    if (totalMode != null && !totalMode.equals(BusinessQueryTotalModeType.VISUAL_VALUES)) {
      IQModelImplUtilities.setEnumAttr(thisElement, "totalMode", totalMode);
    }
    if (totalLocation != null &&
        !totalLocation.equals(BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT)) {
      IQModelImplUtilities.setEnumAttr(thisElement, "totalLocation", totalLocation);
    }
    if (!coalescedIndicator) {
      IQModelImplUtilities.setBooleanAttr(thisElement, "axisOLAPCoalesced", coalescedIndicator);
    }

    IQModelImplUtilities.setAttr(thisElement, "subTotalRowLabel", subTotalRowLabel);
    IQModelImplUtilities.setAttr(thisElement, "subTotalColumnLabel", subTotalColumnLabel);
    IQModelImplUtilities.setAttr(thisElement, "grandTotalRowLabel", grandTotalRowLabel);
    IQModelImplUtilities.setAttr(thisElement, "grandTotalColumnLabel", grandTotalColumnLabel);

    writeOLAPSortCriteria(sortRowCriteria, thisElement, writingContext, "OLAPQuerySortRowCriteria");
    writeOLAPSortCriteria(sortColumnCriteria, thisElement, writingContext, "OLAPQuerySortColumnCriteria");

    writeRelatedObjects(_rowSteps, thisElement, writingContext, "RowSteps");
    writeRelatedObjects(_columnSteps, thisElement, writingContext, "ColumnSteps");

    writeDisabledActions(_disabledActions, thisElement, writingContext);

    writeRelatedObjects(selectedItems, thisElement, writingContext, "SelectedItems");
    writeRelatedObjects(sortOrderPrecedence, thisElement, writingContext, "SortOrderPrecedence");
    writeRelatedObjects(filters, thisElement, writingContext, "Filters");
    // QueryProps is omitted when nothing is persistable. The readers replace a missing QueryProps
    // with a fresh QueryProperties, so queryProperties is never left null.
    if (queryProperties.containsPersistableValues()) {
      writeRelatedObject(queryProperties, thisElement, writingContext, "QueryProps");
    }

    writeRelatedObjects(_explicitJoinPath, thisElement, writingContext, "ExplicitJoinPath");
    _queryPrompts.writeDefinition(thisElement, writingContext);

    // Groups are written only when PERSIST_GROUPINGS is set. Only in that case is the model
    // version adjusted to VERSION_94, so a selection without written groups keeps its lower
    // version.
    if (_groups != null && _groups.size() > 0) {
      if (getQueryProperty(BusinessQueryProperty.PERSIST_GROUPINGS)) {
        writeRelatedObjects(_groups, thisElement, writingContext, "Groups");
        writingContext.adjustModelVersion(ModelVersion.VERSION_94);
      }
    }
  }


  private static void writeDisabledActions(List actions, Element element, WritingContext writingContext)
    throws MetadataException {
    // The attribute is omitted when no action is disabled.
    if (actions != null && actions.size() > 0) {
      IQModelImplUtilities.setEnumListAttr(element, "disabledActions", actions);
    }
  }



  /**
   * A non-null data locale requires VERSION_92M3. A null locale leaves the version unchanged
   * before delegating.
   */
  @Override
  protected void writeDataLocale(Locale locale, Node parentNode,
                                 WritingContext writingContext,
                                 String newSubelementName)
    throws MetadataException {
    if (locale != null) {
      writingContext.adjustModelVersion(ModelVersion.VERSION_92M3);
    }
    super.writeDataLocale(locale, parentNode, writingContext, newSubelementName);
  }



  /**
   * A null folder writes nothing. An empty folder with no label, no description and no localized
   * labels or descriptions is also skipped, which also avoids raising the version to VERSION_93a.
   */
  @Override
  void writeFolder(MapFolder folder, Node parentNode,
                   WritingContext writingContext,
                   String newSubelementName) throws MetadataException {
    if (folder != null) {
      if (folder.isEmpty()) {
        String label = folder.getLabel();
        String description = folder.getDescription();
        LocalizableString descriptions = folder.getDescriptions();
        LocalizableString labels = folder.getLabels();

        // Localized strings count as empty only when they have no locales and no default locale.
        if ((label == null || label.length() == 0) &&
            (description == null || description.length() == 0) &&
            (descriptions == null ||
             (descriptions.getLocales().size() == 0 && descriptions.getDefaultLocale() == null)) &&
            (labels == null || (labels.getLocales().size() == 0 && labels.getDefaultLocale() == null))) {
          return;
        }
      }
      writingContext.adjustModelVersion(ModelVersion.VERSION_93a);
      super.writeFolder(folder, parentNode, writingContext, newSubelementName);
    }
  }


  // Write a list of OLAPQuerySortCriteria.
  private void writeOLAPSortCriteria(List criteria, Element thisElement, WritingContext writingContext,
                                     String relationshipElement) throws MetadataException {
    if (criteria != null && criteria.size() > 0) {
      List critPersistors = new ArrayList();
      for (int i = 0; i < criteria.size(); i++) {
        Object oneCriteria = criteria.get(i);
        if (oneCriteria != null) {
          PersistenceProvider persistor =
            PersistenceProvider.newProviderForWritingOneOlapQuerySortCriteria(oneCriteria);
          critPersistors.add(persistor);
        }
      }
      if (critPersistors.size() > 0) {
        writeRelatedObjects(critPersistors, thisElement, writingContext, relationshipElement);
      }
    }
  }



  /**
   * Absent attributes fall back to the defaults used by writeDefinition. The four total labels
   * become null when absent.
   */
  @Override
  public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
    super.consumeAttributes(attrsProvider);

    emptyDataFormat = attrsProvider.consumeAttrEmptyDefault("emptyDataFormat");

    sortRowDirection = BusinessQueryActionType.consumeValue(attrsProvider, "sortRowType",
                                                            BusinessQueryActionType.SORT_NONE);
    sortColumnDirection = BusinessQueryActionType.consumeValue(attrsProvider, "sortColumnType",
                                                               BusinessQueryActionType.SORT_NONE);

    totalLocation = BusinessQueryTotalLocationType.consumeValue(attrsProvider, "totalLocation",
                                                                BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT);

    totalMode = BusinessQueryTotalModeType.consumeValue(attrsProvider, "totalMode",
                                                        BusinessQueryTotalModeType.VISUAL_VALUES);

    coalescedIndicator = attrsProvider.consumeBooleanAttr("axisOLAPCoalesced", true);

    totalRowType = TotalingType.consumeValue(attrsProvider, "totalRow", TotalingType.TOTAL_NONE);
    totalColumnType = TotalingType.consumeValue(attrsProvider, "totalColumn", TotalingType.TOTAL_NONE);

    subTotalRowLabel = attrsProvider.consumeAttr("subTotalRowLabel");
    subTotalColumnLabel = attrsProvider.consumeAttr("subTotalColumnLabel");
    grandTotalRowLabel = attrsProvider.consumeAttr("grandTotalRowLabel");
    grandTotalColumnLabel = attrsProvider.consumeAttr("grandTotalColumnLabel");

    // Disabled actions replace any previously held ones.
    _disabledActions.clear();
    _disabledActions.addAll(consumeDisabledActions(attrsProvider));
  }


  @Override
  public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
    super.consumeRelatedObjects(riHolder);
    // Sort criteria are kept as untyped objects, matching the per-criteria persistence providers
    // used when writing.
    sortRowCriteria = riHolder.consumeForeignObjects("OLAPQuerySortRowCriteria", Object.class);
    sortColumnCriteria = riHolder.consumeForeignObjects("OLAPQuerySortColumnCriteria", Object.class);

    _rowSteps = riHolder.consumeObjects("RowSteps", StepInterface.class);
    _columnSteps = riHolder.consumeObjects("ColumnSteps", StepInterface.class);

    selectedItems = riHolder.consumeObjects("SelectedItems", SelectedItem.class);
    sortOrderPrecedence = riHolder.consumeObjects("SortOrderPrecedence", DataItem.class);
    filters = riHolder.consumeObjects("Filters", FilterItem.class);
    queryProperties = (QueryProperties)riHolder.consumeObject("QueryProps");
    if (queryProperties == null) {
      queryProperties = new QueryProperties();
    }

    _explicitJoinPath = riHolder.consumeObjects("ExplicitJoinPath", Join.class);

    // Prompts are created on first read so that an existing instance is reused on later reads.
    if (_queryPrompts == null) {
      _queryPrompts = new QueryPrompts(this);
    }
    _queryPrompts.consumeRelatedObjects(riHolder);

    _groups = riHolder.consumeObjects("Groups", BusinessGroup.class);
  }


  /**
   * A missing or empty disabledActions attribute yields an empty list, so addAll never receives
   * null.
   */
  private static List<BusinessQueryActionType> consumeDisabledActions(AttributesProvider attrsProvider) {
    List<BusinessQueryActionType> out = AbstractEnumerationObject.consumeCommaList(
      attrsProvider, "disabledActions", BusinessQueryActionType.class);

    if (out == null) {
      out = new ArrayList(0);
    }
    return out;
  }


  // Reads a new data selection with the V2 or V1 reader, depending on the model version.
  public static DataSelection readInNewDataSelection(SessionContextInterface session,
                                          IntelligentQueryMetadataServiceInterface iqService,
                                          Element dataSelectionElement, Map reuseModels)
    throws MetadataException {

    // The same reuseModels map is handed to whichever reading context the version check selects.
    DataSelectionImpl out = new DataSelectionImpl(session, iqService);
    ModelVersion ver =
      IQModelImplUtilities.getModelVersionAttr(dataSelectionElement, "ver");
    boolean v2XML = out.checkModelVersion(ver);
    if (v2XML) {
      ReadingContextV2 readingContext = new ReadingContextV2(out);
      readingContext.setModelsToReuse(reuseModels);
      out.readV2(dataSelectionElement, readingContext);
    } else {
      DataSelectionReadingContext readingContext = new DataSelectionReadingContext(out, reuseModels);
      out.readV1(dataSelectionElement, readingContext);
    }
    return out;
  }


  protected void readV2(Element thisElement, ReadingContextV2 readingContext) throws MetadataException {
    XMLV2ModelHandler xmlHandler = new XMLV2ModelHandler(readingContext);
    pushXMLAndPostProcess(thisElement, xmlHandler, readingContext);
  }


  /**
   * Order matters. Parent processing runs first, then cached items are rebuilt and valid actions
   * initialized. The parent model is linked last, so it only sees a fully processed child.
   */
  @Override
  protected void postPopulationProcessing(ReadingContextV2 readingContext)
    throws MetadataException {
    // Parent's post-processing is invoked.
    super.postPopulationProcessing(readingContext);
    // Post-processing specific for DataSelection occurs.
    rebuildCachedItems();
    initializeValidActions();
    // Last, parent model is notified of the child being read.
    AbstractModel pModel = getParent();
    if (pModel != null) {
      pModel.addParentToChildLink(this);
    }
  }


  @Override
  protected void readDefinitionV1(Element thisElement, ReadingContext readingContext)
    throws MetadataException {
    // Model references are read, stored and resolved before external references, before
    // super.readDefinitionV1 and before any item list is read.
    setIdentity(IQModelImplUtilities.getAttr(thisElement, "bmid"));
    List modelRefs =
      v1_readItemListUnderSubelement(thisElement, readingContext, "ReferencedBusinessModels",
                              new Class[] { AbstractModelReference.class });
    ((DataSelectionReadingContext)readingContext).trustedSetModelReferences(modelRefs);

    // Reading context is "prepared" for resolving V1 references.
    resolveReferencedModelV1((DataSelectionReadingContext)readingContext);
    readExternalReferencesV1(thisElement, readingContext);
    resolveExternalDependenciesV1(readingContext);

    // continue reading...
    super.readDefinitionV1(thisElement, readingContext);
    initializeValidActions();

    emptyDataFormat = IQModelImplUtilities.getAttr(thisElement, "emptyDataFormat");

    // Sort directions are overwritten only when the attribute is present; otherwise the current
    // value is kept. The totalRow and totalColumn types are always reassigned from whatever
    // fromValue returns for the attribute value.
    String actionType = null;
    actionType = IQModelImplUtilities.getAttr(thisElement, "sortRowType");
    if (actionType != null) {
      sortRowDirection = BusinessQueryActionType.fromPersistentForm(actionType);
    }

    actionType = IQModelImplUtilities.getAttr(thisElement, "sortColumnType");
    if (actionType != null) {
      sortColumnDirection = BusinessQueryActionType.fromPersistentForm(actionType);
    }

    totalRowType = TotalingType.fromValue(IQModelImplUtilities.getAttr(thisElement, "totalRow"));
    totalColumnType = TotalingType.fromValue(IQModelImplUtilities.getAttr(thisElement, "totalColumn"));

    // V1 stores the labels under *Format* attribute names. V2 writes them under *Label* names.
    subTotalRowLabel = IQModelImplUtilities.getAttr(thisElement, "subTotalFormatRow");
    grandTotalRowLabel = IQModelImplUtilities.getAttr(thisElement, "grandTotalFormatRow");
    subTotalColumnLabel = IQModelImplUtilities.getAttr(thisElement, "subTotalFormatColumn");
    grandTotalColumnLabel = IQModelImplUtilities.getAttr(thisElement, "grandTotalFormatColumn");

    // The previous criteria are discarded before the V1 lists are appended.
    sortRowCriteria.clear();
    Element sortRowCriteriaListElement =
      IQModelImplUtilities.getFirstSubelementNamed(thisElement, "SortCriteriaRowList");
    if (sortRowCriteriaListElement != null) {
      List criteriaRowElements = IQModelImplUtilities.getSubelements(sortRowCriteriaListElement);
      Iterator it = criteriaRowElements.iterator();
      while (it.hasNext()) {
        Element oneRowCriteriaElement = (Element)it.next();
        List oneRowCriteria = new ArrayList();
        // Attributes rowCrit0, rowCrit1, … are read until the first missing index, so a gap ends
        // the list. Example: rowCrit0="A", rowCrit1="B" gives String[]{"A","B"}. Only rowCrit0="A"
        // gives the plain String "A". No attributes gives an empty String[0].
        int index = 0;
        while (index != -1) {
          String attrValue = IQModelImplUtilities.getAttr(oneRowCriteriaElement, "rowCrit" + index);
          if (attrValue == null) {
            index = -1;
          } else {
            oneRowCriteria.add(attrValue);
            index++;
          }
        }
        int size = oneRowCriteria.size();
        Object obj = null;
        // A single value is stored as a String, never as a one-element array. Consumers must
        // handle both forms.
        if (size == 1) {
          obj = oneRowCriteria.get(0);
        } else {
          String[] array = new String[size];
          for (int i = 0; i < size; i++) {
            array[i] = (String)oneRowCriteria.get(i);
          }
          obj = array;
        }
        sortRowCriteria.add(obj);
      }
    }
    List criteriaRowElementDataItems =
      v1_readItemListUnderSubelement(thisElement, readingContext, "SortCriteriaRowExpList",
                              new Class[] { ExpressionInterface.class });
    // The whole expression list is added as one element, and only when non-empty. The criteria
    // list may therefore mix String, String[], List and individual expressions.
    if (criteriaRowElementDataItems.size() > 0) {
      sortRowCriteria.add(criteriaRowElementDataItems);
    }

    criteriaRowElementDataItems =
      v1_readItemListUnderSubelement(thisElement, readingContext, "SortCriteriaRowExp",
                              new Class[] { ExpressionInterface.class });
    // criteriaRowElementDataItems (both List and DataItem elements) are merely added.
    sortRowCriteria.addAll(criteriaRowElementDataItems);

    Element sortColumnCriteriaListElement =
      IQModelImplUtilities.getFirstSubelementNamed(thisElement, "SortCriteriaColumnList");
    sortColumnCriteria.clear();
    if (sortColumnCriteriaListElement != null) {
      List criteriaColumnElements =
        IQModelImplUtilities.getSubelements(sortColumnCriteriaListElement);
      Iterator it = criteriaColumnElements.iterator();
      while (it.hasNext()) {
        Element oneColumnCriteriaElement = (Element)it.next();
        List oneColumnCriteria = new ArrayList();
        int index = 0;
        // Same scheme as the row criteria, using colCrit0, colCrit1, … and stopping at the first
        // missing index.
        while (index != -1) {
          String attrValue =
            IQModelImplUtilities.getAttr(oneColumnCriteriaElement, "colCrit" + index);
          if (attrValue == null) {
            index = -1;
          } else {
            oneColumnCriteria.add(attrValue);
            index++;
          }
        }
        int size = oneColumnCriteria.size();
        Object obj = null;
        if (size == 1) {
          obj = oneColumnCriteria.get(0);
        } else {
          String[] array = new String[size];
          for (int i = 0; i < size; i++) {
            array[i] = (String)oneColumnCriteria.get(i);
          }
          obj = array;
        }
        sortColumnCriteria.add(obj);
      }
    }

    List criteriaColumnDataItems =
      v1_readItemListUnderSubelement(thisElement, readingContext, "SortCriteriaColumnExpList",
                              new Class[] { ExpressionInterface.class });
    // Column expressions follow the row pattern: the list form becomes a single element, and
    // single expressions are appended one by one.
    if (criteriaColumnDataItems.size() > 0) {
      sortColumnCriteria.add(criteriaColumnDataItems);
    }
    criteriaColumnDataItems =
      v1_readItemListUnderSubelement(thisElement, readingContext, "SortCriteriaColumnExp",
                              new Class[] { ExpressionInterface.class });
    // criteriaColumnDataItems (both List and DataItem elements) are merely added.
    sortColumnCriteria.addAll(criteriaColumnDataItems);

    _rowSteps =
      v1_readItemListUnderSubelement(thisElement, readingContext, "RowSteps",
                              new Class[] { StepInterface.class });
    _columnSteps =
      v1_readItemListUnderSubelement(thisElement, readingContext, "ColumnSteps",
                              new Class[] { StepInterface.class });


    Element actionElement = IQModelImplUtilities.getFirstSubelementNamed(thisElement, "SupportedActions");
    // Attribute names that do not map to an action are ignored. An action whose value cannot be
    // read as true counts as disabled, because the default is false.
    if (actionElement != null) {
      // Each attribute named after an action tells whether that action is enabled.
      NamedNodeMap map = actionElement.getAttributes();
      int mapCount = map.getLength();
      for (int index = 0; index < mapCount; index++) {
        Node attrNode = map.item(index);
        if (attrNode.getNodeType() == Node.ATTRIBUTE_NODE) {
          String nodeName = attrNode.getNodeName();
          BusinessQueryActionType action = BusinessQueryActionType.fromPersistentForm(nodeName);
          if (action != null) {
            boolean actionEnabled = IQModelImplUtilities.getBooleanAttr(actionElement, nodeName, false);
            // Only disabled actions not yet listed are added.
            if (!actionEnabled && !_disabledActions.contains(action)) {
              _disabledActions.add(action);
            }
          }
        }
      }
    }

    readResultItemsV1(IQModelImplUtilities.getFirstSubelementNamed(thisElement, "ResultItems"),
                      readingContext);
    sortOrderPrecedence =
      v1_readItemListUnderSubelement(thisElement, readingContext, "SortOrderPrecedence",
                              new Class[] { DataItem.class });
    filters =
      v1_readItemListUnderSubelement(thisElement, readingContext, "Filters",
                              new Class[] { FilterItem.class });

    readQueryPropertiesV1(IQModelImplUtilities.getFirstSubelementNamed(thisElement, "QueryProperties"));

    // Prompts are created only when missing, mirroring consumeRelatedObjects.
    if (_queryPrompts == null) {
      _queryPrompts = new QueryPrompts(this);
    }
    _queryPrompts.readQueryPrompts(IQModelImplUtilities.getFirstSubelementNamed(thisElement, "QueryEntity"));
  } // readDefinitionV1(...)


}
