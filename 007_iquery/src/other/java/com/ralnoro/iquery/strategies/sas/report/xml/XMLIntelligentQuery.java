/*
 * Wraps query results that were already fetched in a query object, so they can be handed on
 * without a query definition. The results are held as one of three forms: a DOM element,
 * relational EmbeddedData, or an OLAP result set. The second constructor fills one of the two data
 * forms from a ResultSet, and can wrap it to return unformatted values. getInputStructure decides
 * between OLAP and relational from the element or the OLAP field, and getResultItems lazily builds
 * EmbeddedData from the element. write turns whichever form is held into an EmbeddedData element.
 * Most other query setters do nothing, and most getters return null, false or a new empty list.
 */
package com.ralnoro.iquery.strategies.sas.report.xml;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceList;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.JoinPathGenerator;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.impl.JoinPathGeneratorImpl;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.storage.olap.OLAPDataSetInterface;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implement IntelligentQueryInterface for XMLStrategy.
 */
public class XMLIntelligentQuery implements BusinessQuery, IntelligentQueryInterface
{
  /**
   * Only stored by setSourceXMLStream and returned by getSourceXMLStream; no other method here
   * reads it.
   */
  InputStream _sourceXMLStream;
  String _id;
  /**
   * DOM form of the embedded data. Once it is set, write returns it (importing it into the target
   * document if needed) instead of rebuilding it from the other two fields. getInputStructure and
   * createEmbeddedData also read it.
   */
  private Element _embeddedDataElement;
  /**
   * Set by initialize from a SQL result set, or built lazily from the element by
   * createEmbeddedData.
   */
  private EmbeddedData _embeddedData;
  /**
   * Set by initialize for OLAP data sets or by setEmbeddedOLAPData; write serializes it in
   * preference to _embeddedData when both are present.
   */
  private EmbeddedOLAPDataResultSet _embeddedOLAPData;


  /**
   * Constructor
   */
  public XMLIntelligentQuery()
  {
    _sourceXMLStream = null;
    _id = null;
    _embeddedDataElement = null;
    _embeddedData = null;
    _embeddedOLAPData = null;
  }


  /**
   * Constructor
   *
   * @param iQuery the query whose ID is taken over
   * @param rs the result set to embed
   *
   * @exception DataRetrievalException
   */
  public XMLIntelligentQuery(BusinessQuery iQuery, ResultSetInterface rs) throws DataRetrievalException
  {
    super();
    // Fills at most one of _embeddedData and _embeddedOLAPData, chosen by the type of the wrapped
    // result set. If it is neither a ResultSet nor an OLAP data set, both stay null and
    // getReasonsNotValid reports the query as invalid.
    initialize(iQuery, rs);
    String id = iQuery.getID();
    getID();
    // The ID is copied from the source query only after initialize has succeeded; a
    // DataRetrievalException leaves no object behind.
    setID(id);
  }


  /**
   * Ignored; isActionSupported reports false for every action type whatever was set.
   */
  public void setActionSupported(BusinessQueryActionType bqActionType, boolean b) throws MetadataException
  {
    ;
  }


  public boolean isActionSupported(BusinessQueryActionType bqActionType)
  {
    return false;
  }


  public BusinessModel getBusinessModel()
  {
    return null;
  }


  /**
   * Each collection getter that has no data returns a new empty list on every call, so callers can
   * change the result without touching this query.
   */
  public List getChildren()
  {
    return new ArrayList();
  }


  public List getEffectiveFilters()
  {
    return new ArrayList();
  }


  public List getEffectiveRules(Class aClass)
  {
    return new ArrayList();
  }


  public List getEffectiveSortOrderPrecedence()
  {
    return new ArrayList();
  }


  /**
   * Sets the embedded data element.
   *
   * @param e
   */
  public void setElement(Element e)
  {
    _embeddedDataElement = e;
  }


  public Element getElement()
  {
    return _embeddedDataElement;
  }


  public EmbeddedData getEmbeddedData()
  {
    return _embeddedData;
  }


  public boolean isEmbeddedDataCreated()
  {
    // False whenever _embeddedData is null. In that case getResultItems calls createEmbeddedData,
    // which leaves the field null for OLAP or element-less queries, so the attempt repeats on each
    // call.
    boolean isCreated = false;
    if (_embeddedData != null)
    {
      isCreated = true;
    }
    return isCreated;
  }


  public EmbeddedOLAPDataResultSet getEmbeddedOLAPData()
  {
    return _embeddedOLAPData;
  }


  public void setEmptyDataFormat(String s)
  {
    ;
  }


  public String getEmptyDataFormat()
  {
    return null;
  }


  public EntityInterface getEntity()
  {
    return null;
  }


  public void setFilters(List list)
  {
    ;
  }


  public List getFilters()
  {
    return new ArrayList();
  }


  public void setID(String s)
  {
    _id = s;
  }


  public String getID()
  {
    return _id;
  }


  /**
   * The element takes precedence: with an element present, any descendant named Axes makes the
   * structure OLAP, whatever _embeddedOLAPData holds. Without an element, only non-null OLAP data
   * gives OLAP. For example, a query built from a SQL result set with no element is relational. A
   * new structure is built on each call and null is never returned.
   */
  public StructureOfData getInputStructure()
  {
    StructureOfData structureOfData = null;
    if (this.getElement() != null)
    {
      // if we have an embedded element, build the structure according to its content.
      if (this.getElement().getElementsByTagName("Axes").getLength() > 0)
      {
        structureOfData = createOLAPStructure();
      }
      else
      {
        structureOfData = createRelationalStructure();
      }
    }
    else
    {
      if (_embeddedOLAPData != null)
      {
        structureOfData = createOLAPStructure();
      }
      else
      {
        structureOfData = createRelationalStructure();
      }
    }
    return structureOfData;
  }


  /**
   * Interface method for property change listeners.
   *
   * @return List
   */
  public List getListeners()
  {
    return new ArrayList();
  }


  public BusinessQuery getParentQuery()
  {
    return null;
  }


  public boolean isPersistable()
  {
    return false;
  }


  /**
   * Interface method for PropertyChangeListener.
   *
   * @param e PropertyChangeEvent
   */
  public void propertyChange(PropertyChangeEvent e)
  {
    ;
  }


  /**
   * Interface method for property change listener.
   *
   * @param pcl PropertyChangeListener
   */
  public void addListener(PropertyChangeListener pcl)
  {
    ;
  }


  /**
   * Interface method for property change listener.
   *
   * @param pcl PropertyChangeListener
   */
  public void removeListener(PropertyChangeListener pcl)
  {
    ;
  }


  public void setQueryProperty(BusinessQueryProperty bqProperty, boolean b)
  {
    ;
  }


  public boolean getQueryProperty(BusinessQueryProperty bqProperty)
  {
    return false;
  }


  public List getReasonsNotPersistable()
  {
    return new ArrayList();
  }


  public List getReasonsNotValid()
  {
    List reasns = new ArrayList();
    // The query counts as inconsistent only when all three data forms are missing. A query from
    // the default constructor with nothing set yields one Reason; setting any one form empties the
    // list.
    if (this.getElement() == null && this.getEmbeddedData() == null && this.getEmbeddedOLAPData() == null)
    {
      reasns.add(new Reason(null, 2, 0, "The XMLIntelligentQuery was in an inconsistent state."));
    }
    return reasns;
  }


  public List getRelevantRules(Class aClass)
  {
    return new ArrayList();
  }


  public void setResultItemRole(DataItem dataItem, Role role) throws MetadataException
  {
    ;
  }


  public Role getResultItemRole(DataItem dataItem) throws MetadataException
  {
    return null;
  }


  public void setResultItems(List list) throws MetadataException
  {
    ;
  }


  /**
   * Yields one XMLDataItem per EmbeddedData column, in column order. For a query with three
   * columns the list holds three items, indexes 0 to 2. When the data came from a SQL result set
   * in the constructor, _embeddedData already exists and no element is needed.
   */
  public List getResultItems()
  {
    // we have to generate this.  for use by the eng.
    if (!this.isEmbeddedDataCreated())
    {
      createEmbeddedData();
    }
    List result = new ArrayList();
    if (_embeddedData != null)
    {
      int columnCount = _embeddedData.getColumnCount();
      for (int cnt = 0; cnt < columnCount; cnt++)
      {
        result.add(new XMLDataItem(_embeddedData.getColumn(cnt)));
      }
      return result;
    }
    else
    {
      // OLAP queries and queries with neither an element nor SQL data end here with an empty list.
      return result;
    }
  }


  public List getSelectedItems()
  {
    // we have to generate this.  for use by the eng.
    List result = new ArrayList();
    // Goes through getResultItems, so this may trigger the lazy creation of EmbeddedData; each
    // item is cast to DataItem and wrapped in a SelectedItem in the same order.
    List items = getResultItems();
    for (int cnt = 0; cnt < items.size(); cnt++)
    {
      result.add(new SelectedItem((DataItem) items.get(cnt)));
    }
    return result;
  }


  public List getEffectiveResultItems()
  {
    // Effective items are the same as result items; getAllEffectiveReferencedBusinessModelObjects
    // relies on this to find business items.
    return getResultItems();
  }


  public List getResultItems(Role role) throws MetadataException
  {
    return new ArrayList();
  }


  public List getSelectedItems(Role role) throws MetadataException
  {
    return new ArrayList();
  }


  public int getResultSetIndex(String s)
  {
    return -1;
  }


  public void setSolveOrderPrecedence(List list)
  {
    ;
  }


  public List getSolveOrderPrecedence()
  {
    return new ArrayList();
  }


  public void setSortCriteria(List list, Role role) throws MetadataException, IllegalArgumentException
  {
    ;
  }


  public List getSortCriteria(Role role)
  {
    return new ArrayList();
  }


  public void setSortDirection(BusinessQueryActionType bqActionType, Role role) throws MetadataException
  {
    ;
  }


  public BusinessQueryActionType getSortDirection(Role role)
  {
    return null;
  }


  public List getSortItems()
  {
    return new ArrayList();
  }


  public void setSortOrderPrecedence(List list) throws MetadataException
  {
    ;
  }


  public List getSortOrderPrecedence()
  {
    return new ArrayList();
  }


  /**
   * Sets the source xml stream.
   *
   * @param i InputStream
   */
  public void setSourceXMLStream(InputStream i)
  {
    _sourceXMLStream = i;
  }


  public InputStream getSourceXMLStream()
  {
    return _sourceXMLStream;
  }


  public StepInterface getStep(int i, Role role)
  {
    return null;
  }


  public void setSteps(List list, Role role)
  {
    ;
  }


  public List getSteps(Role role)
  {
    return new ArrayList();
  }


  public void setTotalLabel(String s, Role role, String s1)
  {
    ;
  }


  public String getTotalLabel(Role role, String s)
  {
    return null;
  }


  public void setTotalType(String s, Role role) throws MetadataException
  {
    ;
  }


  public String getTotalType(Role role)
  {
    return null;
  }


  /**
   * Is this query valid?
   *
   * @return boolean
   */
  public boolean isValid()
  {
    // True exactly when at least one of the element, EmbeddedData or OLAP data is set, because
    // that is the only reason getReasonsNotValid can add.
    if (getReasonsNotValid().isEmpty())
    {
      return true;
    }
    return false;
  }


  public List getValidActions()
  {
    return new ArrayList();
  }


  public void addResultItem(DataItem dataItem, Role role) throws MetadataException
  {
    ;
  }


  public void addResultItems(List list, Role role) throws MetadataException
  {
    ;
  }


  public void addStep(StepInterface stepInterface, Role role)
  {
    ;
  }


  public void insertResultItemsAt(DataItem dataItem, Role role, int i) throws MetadataException
  {
    ;
  }


  public void insertSelectedItemAt(SelectedItem si, int i) throws MetadataException
  {
    ;
  }


  public void removeResultItem(DataItem dataItem) throws MetadataException
  {
    ;
  }


  public void removeResultItems(List list) throws MetadataException
  {
    ;
  }


  public void removeSelectedItem(SelectedItem si) throws MetadataException
  {
    ;
  }


  public void removeStep(int i, Role role)
  {
    ;
  }


  /**
   * Core method that returns the name of the Strategy implementation that can execute this query.
   *
   * @return String
   */
  public String retrieveStrategyClassName()
  {
    // Returned as a fixed string, so it must be kept in step with the package and name of
    // XMLStrategy if that class moves.
    return "com.ralnoro.iquery.strategies.sas.report.xml.XMLStrategy";
  }


  public Element write(Element e) throws MetadataException
  {
    // The resource list is passed as null; the two-argument write never reads it.
    return write(e, null);
  }


  /**
   * Writes the embedded data into a new EmbeddedData element, or, if an element
   * already exists, makes it usable in the document of the given element.
   *
   * @param e Element
   * @param bmrl BusinessModelResourceList
   * @return Element
   *
   * @exception MetadataException
   */
  public Element write(Element e, BusinessModelResourceList bmrl) throws MetadataException
  {
    // The first call builds and caches the element; later calls reuse it, so data set afterwards
    // through setEmbeddedOLAPData is not serialized again.
    if (_embeddedDataElement == null)
    {
      // Created in the owner document of e so it can be added to that document. This method does
      // not append it to e; the caller receives it and places it.
      _embeddedDataElement = e.getOwnerDocument().createElement("EmbeddedData");
      // OLAP data wins when both forms are set. If neither is set, an empty EmbeddedData element
      // is returned.
      if (_embeddedOLAPData != null)
      {
        try
        {
          _embeddedOLAPData.write(_embeddedDataElement);
        }
        catch (ExecutionException ee)
        {
          // The OLAP writer throws ExecutionException, which is wrapped because this method
          // declares only MetadataException.
          throw new MetadataException(ee,
            IQDataServicesResourceBundle.getStringResource("XMLIntelligentQuery.write.ExecutionException.txt"));
        }
      }
      else if (_embeddedData != null)
      {
        _embeddedData.write(_embeddedDataElement);
      }
    }
    else
    {
      // An element that is already set may belong to another DOM document, for example one it was
      // read from, so it is moved into the document of e before being returned.
      ensureEmbeddedElementCompatible(e);
    }
    return _embeddedDataElement;
  }


  private void createEmbeddedData()
  {
    // getInputStructure is used so that an element containing Axes is not parsed as relational
    // data. A null element with no OLAP data is relational, but leaves nothing to build from.
    if (this.getInputStructure().isOLAP() || this.getElement() == null)
    {
      // OLAP data and a missing element give no relational embedded data.
      _embeddedData = null;
    }
    else
    {
      _embeddedData = new EmbeddedData(this.getElement());
    }
  }


  private StructureOfData createOLAPStructure()
  {
    StructureOfData structureOfData = new StructureOfData();
    structureOfData.setIsRelational(false);
    structureOfData.setIsOLAP(true);

    return structureOfData;
  }


  private StructureOfData createRelationalStructure()
  {
    StructureOfData structureOfData = new StructureOfData();
    structureOfData.setIsOLAP(false);
    structureOfData.setIsRelational(true);
    return structureOfData;
  }


  /**
   * importNode makes a deep copy in the new document; the field then points at that unattached
   * copy and the original stays in its old document. Later writes into the same document find the
   * documents equal and return the copy unchanged.
   */
  private void ensureEmbeddedElementCompatible(Element newElement) throws MetadataException
  {
    if (_embeddedDataElement != null)
    {
      Document oldDoc = _embeddedDataElement.getOwnerDocument();
      Document newDoc = newElement.getOwnerDocument();

      if (!newDoc.equals(oldDoc))
      {
        // If the new ownerDocument was different, we need to import the node.
        // After importing, we need to set our local pointer to the new node
        // from the imported document.
        Node node = newDoc.importNode(_embeddedDataElement, true);
        if (node instanceof Element)
        {
          _embeddedDataElement = (Element) node;
        }
        else
        {
          throw new MetadataException(
            IQDataServicesResourceBundle.getStringResource("XMLIntelligentQuery.ensureEmbeddedElementCompatible.MetadataException.txt"));
        }
      }
    }
  }


  private void initialize(BusinessQuery query, ResultSetInterface rs) throws DataRetrievalException
  {
    try
    {
      // The date is read before any wrapping and copied onto the new embedded object, so it
      // survives the decoration below.
      Date resultDate = rs.getResultSetDate();
      if (rs.getResultSet() instanceof OLAPDataSetInterface)
      {
        // A new OLAP holder is made even when rs already is one, so that its result set can be
        // replaced by the decorated one; only its element is carried over.
        _embeddedOLAPData = new EmbeddedOLAPDataResultSet();
        if (rs instanceof EmbeddedOLAPDataResultSet)
        {
          EmbeddedOLAPDataResultSet setWithElement = (EmbeddedOLAPDataResultSet) rs;
          _embeddedOLAPData.setElement(setWithElement.getElement());
        }
        _embeddedOLAPData.setResultSet(decorateOlapDataSet((OLAPDataSetInterface) rs.getResultSet(), query));
        _embeddedOLAPData.setResultSetDate(resultDate);
      }
      else if (rs.getResultSet() instanceof ResultSet)
      {
        // The SQL result set is wrapped before EmbeddedData reads it, so unformatted values are
        // what get embedded when the property asks for them.
        ResultSet ors = decorateSQLResultSet((ResultSet) rs.getResultSet(), query);
        _embeddedData = new EmbeddedData(ors, query);
        _embeddedData.setResultSetDate(resultDate);
      }
    }
    catch (ExecutionException ee)
    {
      // Both failure types are rethrown as DataRetrievalException with the cause kept, matching
      // the constructor's throws clause.
      throw new DataRetrievalException(ee,
        IQDataServicesResourceBundle.getStringResource("XMLIntelligentQuery.initialize.ExecutionException.txt"));
    }
    catch (SQLException sqle)
    {
      throw new DataRetrievalException(sqle,
        IQDataServicesResourceBundle.getStringResource("XMLIntelligentQuery.initialize.SQLException.txt"));
    }
  }


  private ResultSet decorateSQLResultSet(ResultSet decoree, BusinessQuery query) throws SQLException
  {
    ResultSet decorator = decoree;
    // Wraps only when the source query has RETURN_UNFORMATTED_DATA set to true; otherwise the
    // original result set is returned unchanged.
    if (query.getQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA))
    {
      decorator = new NumericDateTimesTabularResultSet(decoree);
    }
    return decorator;
  }


  private Object decorateOlapDataSet(OLAPDataSetInterface decoree, BusinessQuery query) throws ExecutionException
  {
    OLAPDataSetInterface decorator = decoree;
    // Same rule as for SQL results: the OLAP data set is wrapped only when the source query asks
    // for unformatted data.
    if (query.getQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA))
    {
      decorator = new UnformattedOlapDataSet(decoree);
    }
    return decorator;
  }


  /**
   * Change the embedded data olap result set.
   *
   * @param resultSet EmbeddedOLAPDataResultSet
   */
  public void setEmbeddedOLAPData(EmbeddedOLAPDataResultSet resultSet)
  {
    // Does not clear the element; if one is set, write still returns it and getInputStructure
    // still decides from it.
    _embeddedOLAPData = resultSet;
  }


  public List getQueryResources(Class aClass, int filterParam)
  {
    return new ArrayList();
  }


  protected List getAllEffectiveReferencedBusinessModelObjects()
  {
    // Combines result items, sort order precedence, solve order precedence, filters and business
    // rules, in that order and without duplicates. With the getters in this class, only the result
    // items can add anything.
    ArrayList localDataItems = new ArrayList();
    addButNoDuplicates(localDataItems, getEffectiveResultItems());
    addButNoDuplicates(localDataItems, getEffectiveSortOrderPrecedence());
    addButNoDuplicates(localDataItems, getSolveOrderPrecedence());
    addButNoDuplicates(localDataItems, getEffectiveFilters());
    // The BusinessRule class is loaded by name on first use and cached in the static field for
    // later calls.
    addButNoDuplicates(localDataItems, getEffectiveRules((businessRuleClass == null) ? (businessRuleClass = loadClass("com.ralnoro.iquery.metadata.business.BusinessRule")) : businessRuleClass));
    return localDataItems;
  }


  /**
   * Class caches filled lazily through loadClass by the two methods that need them.
   */
  static Class businessRuleClass;
  static Class qualifiedColumnClass;


  /**
   * Appends each element of sublist that mainList does not yet contain (by equals), keeping the
   * first occurrence. For example, main [a] with sub [b, a, b] gives [a, b]. Each check scans
   * mainList, so cost grows with the product of the two sizes.
   */
  public static void addButNoDuplicates(List mainList, List sublist)
  {

    for (Object currentObject : sublist)
    {
      if (!mainList.contains(currentObject))
      {
        mainList.add(currentObject);
      }
    }
  }


  public List getEffectiveDataSources() throws MetadataException
  {
    return getAllEffectiveDataSources();
  }


  /**
   * Generates the explicitly referenced data sources.
   *
   * @return List containing all the DataSourceTables that are directly
   *         referenced by the items in  the query, whether or not they are
   *         actually used in join paths.
   */
  protected List getAllExplicitDataSources() throws MetadataException
  {

    // Only business items are examined; each qualified column's DataSourceTable is added once.
    // OLAP queries get an empty list.
    List explicitDataSources = null;
    if (this.getInputStructure().isRelational())
    {
      explicitDataSources = new ArrayList();
      List localDataItems = getAllEffectiveReferencedBusinessModelObjects();

      for (int currentItemIndex = 0; currentItemIndex < localDataItems.size(); currentItemIndex++)
      {
        Object currentObject = localDataItems.get(currentItemIndex);
        if (currentObject instanceof BusinessItem)
        {
          // Next step down from the business item is qualified column.

          List qualifiedColumns =
            ((BusinessItem) currentObject).getResources((qualifiedColumnClass == null) ? (qualifiedColumnClass = loadClass("com.ralnoro.iquery.metadata.business.QualifiedColumn")) : qualifiedColumnClass, 65535);

          for (int pathSegmentIndex = 0; pathSegmentIndex < qualifiedColumns.size(); pathSegmentIndex++)
          {
            DataSourceTable segmentDST =
              ((QualifiedColumn) qualifiedColumns.get(pathSegmentIndex)).getDataSource();
            // Only add data source if it's not already in the list.
            if (!explicitDataSources.contains(segmentDST))
            {
              explicitDataSources.add(segmentDST);
            }
          }
        }
      }
    }
    else
    {
      explicitDataSources = new ArrayList();
    }

    return explicitDataSources;
  }


  /**
   * Returns a List containing all DataSourceTables referenced in the expression, either directly or
   * through the calculation of a join path.
   *
   * @return List containing all the DataSourceTables that are directly or indirectly (through the
   *         calculation of a join path by the join path generator) referenced by the query.
   */
  protected List getAllEffectiveDataSources() throws MetadataException
  {
    // Data sources from the generated join path come first, then explicit ones not already
    // present. For an OLAP query both steps add nothing and the list is empty.
    ArrayList dataSourceTables = new ArrayList();
    if (this.getInputStructure().isRelational())
    {
      // The generator is given this query and must run generateJoinPath before
      // getUniqueDataSources is read.
      JoinPathGenerator joinPathGenerator = new JoinPathGeneratorImpl(this);
      // Generate join path and add data source tables to list.
      joinPathGenerator.generateJoinPath();
      Utils.addButNoDuplicates(dataSourceTables, joinPathGenerator.getUniqueDataSources());
    }
    Utils.addButNoDuplicates(dataSourceTables, getAllExplicitDataSources());

    return dataSourceTables;
  }


  public List getEffectiveJoinPath() throws MetadataException
  {

    List joinPath = new ArrayList();
    if (this.getInputStructure().isRelational())
    {
      JoinPathGenerator joinPathGenerator = new JoinPathGeneratorImpl(this);
      // A fresh generator builds the path on each call. The result is used only if its first entry
      // is a Join; otherwise an empty list is returned.
      List joins = joinPathGenerator.generateJoinPath();
      if (joins.size() > 0 && joins.get(0) instanceof Join)
      {
        joinPath = joins;
      }
    }

    return joinPath;
  }


  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException cnfe)
    {
      // Turns the checked exception into an Error with the same message, so callers that use it
      // inline need no throws clause.
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }

}
