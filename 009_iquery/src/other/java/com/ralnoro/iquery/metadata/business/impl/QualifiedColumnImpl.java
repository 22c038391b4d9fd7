package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceList;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.impl.DOMUtilities;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.util.ListFactory;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * <p>
 * QualifiedColumnImpl.java
 * <p>
 * This class represents a physical column qualified by a table data source or alias in <code>BusinessModelImpl</code>.
 *
 * <p>
 * The <code>QualifiedColumnImpl.ELEMENT_QUALIFIED_COLUMN</code> is used
 * when <code>write()</code> and <code>read()</code> are called.
 */
public class QualifiedColumnImpl extends AbstractBusinessModelItem implements QualifiedColumn, SecuredObjectInterface {
  // For element names:
  /** This element will be the parent of the column reference and carries the data source id. */
  public static final String ELEMENT_QUALIFIED_COLUMN = "QualifiedColumn";

  /** This element represents a reference to a qualified column. */
  public static final String ELEMENT_QUALIFIED_COLUMN_USE = "QualifiedColumnUse";

  /**
   * Never null after construction, because the constructor rejects a null table.
   */
  private DataSourceTable tableDataSource;

  /**
   * Never null after construction, and never itself a QualifiedColumnImpl.
   */
  private Column column;

  /**
   * Listeners are per instance. clone() and read() start with an empty list.
   */
  private List listeners = new ArrayList();

  private static final String ATTR_DATASOURCE = "dsid";

  /**
   * Shared, immutable-size list. getResources hands out copies of it, never the list itself.
   */
  private static final List EMPTY_LIST = ListFactory.newList(0);

  /**
   */
  public QualifiedColumnImpl(
    DataSourceTable dataSourceTable,
    Column column) {
    if (dataSourceTable == null) {
      String msg = IQMetadataResourceBundle.getStringResource("QualifiedColumnImpl.NullTable.txt");
      throw new IllegalArgumentException(msg);
    }
    if (column == null) {
      String msg = IQMetadataResourceBundle.getStringResource("QualifiedColumnImpl.NullColumn.txt");
      throw new IllegalArgumentException(msg);
    }
    // Forbids nesting, so the wrapped column is always a plain physical column.
    if (column instanceof QualifiedColumnImpl) {
      String msg = IQMetadataResourceBundle.getStringResource("QualifiedColumnImpl.InvalidColumnType.txt");
      throw new IllegalArgumentException(msg);
    }

    tableDataSource = dataSourceTable;
    this.column = column;
  }

  /**
   * Creates a copy by copying the table and column this object is based on
   */
  public Object clone() throws CloneNotSupportedException {
    // The copy shares the same table and column references, so it is equal to this object and has
    // the same hash code. It has no listeners.
    QualifiedColumnImpl copy = new QualifiedColumnImpl(tableDataSource, column);
    return copy;
  }

  /**
   * @see com.ralnoro.iquery.metadata.business.impl.AbstractBusinessModelItem#writeExternalReference(Element, BusinessModelResourceList)
   * @param el The parent DOM element for this object
   * @param xrlist The list in which to keep track of external runtimeReferences during serialization process
   * @return the created element
   */
  public Element writeExternalReference(Element el, BusinessModelResourceList xrlist) throws MetadataException {
    // Note that we should never get here for a QualifiedColumnImpl because we'll write it like we write a QualifiedLevelImpl,
    // so we don't need to implement this method of AbstractBusinessModelItem.
    throw new RuntimeException("code bug:  this method should never get called ...");
  }

  /**
   * Returns <code>true</code> if this object is not fully resolved.
   * 
   * @see com.ralnoro.iquery.metadata.business.impl.AbstractBusinessModelItem#isUnresolved()
   * @return Indicates whether the QualifiedColumn is unresolved.
   */
  public boolean isUnresolved() {
    // A qualified column is always treated as resolved.
    return false;
  }

  /**
   * @see com.ralnoro.iquery.metadata.business.impl.AbstractBusinessModelItem#read(Element, Map, BusinessModelImpl)
   */
  public static QualifiedColumnImpl read(
    Element el,
    Map xrlist,
    BusinessModelImpl busmodImpl)
    throws MetadataException {
    // Get the data source table which belongs to this item...
    //
    String dsid = DOMUtilities.getAttr(el, ATTR_DATASOURCE);
    // The id is resolved through the business model, and the result is cast to DataSourceTable.
    DataSourceTable tableDataSource = (DataSourceTable) busmodImpl.getDataSourceByID(dsid);

    // External reference (internal to B.M., that is...) that this QualifiedColumn will have.
    String prid = DOMUtilities.getAttr(el, "prid");

    // The first subelement is the reference to the Column object.
    //
    List dsel = DOMUtilities.getSubelements(el);

    // The column use must be the first subelement. An element with no subelements throws here.
    Element colRefEl = (Element) dsel.get(0);
    Column column = (Column) busmodImpl.readBusinessModelResourceUse(colRefEl, xrlist);
    
    // Did somebody create this already and stick it into the tableDataSource?
    //
    QualifiedColumnImpl qualifiedColumn = ((DataSourceTableImpl) tableDataSource).getQualifiedColumn(column);
    // Reuses the table's existing instance, so each table and column pair maps to one object.
    if (qualifiedColumn == null) {
      qualifiedColumn = ((DataSourceTableImpl) tableDataSource).newQualifiedColumn(column);
    }

    // Registers the object under its prid so that later QualifiedColumnUse references resolve to
    // this same instance.
    xrlist.put(prid, qualifiedColumn);

    return qualifiedColumn;
  }

  /**
   * @see com.ralnoro.iquery.metadata.business.impl.AbstractBusinessModelItem#write(Element, com.ralnoro.iquery.metadata.business.BusinessModelResourceList)
   */
  public Element write(Element el, BusinessModelResourceList refList)
    throws MetadataException {
    Element answer = IQObjectConvenience.newSubelement(el, ELEMENT_QUALIFIED_COLUMN);

    // The important attributes of this item are the data source id and the external reference
    // label, e.g. "XR10", taken from this object's position in the reference list.
    //
    IQObjectConvenience.setAttr(answer, ATTR_DATASOURCE, tableDataSource.getID());

    // Relies on writeUse having added this object to the list first, so the label matches the one
    // written there.
    IQObjectConvenience.setAttr(answer, "prid", "XR" + refList.indexOf(this));

    // Write the column as a subelement of this object.
    //
    column.writeUse(answer, refList);

    return answer;
  }

  public Element writeUse(Element element, BusinessModelResourceList refList) throws MetadataException {
      Element answer = IQObjectConvenience.newSubelement(element, ELEMENT_QUALIFIED_COLUMN_USE);

       // The list position becomes the reference label; for example, index 3 gives "XR3". write()
       // later looks up the same position.
       int n = refList.add(this);

       IQObjectConvenience.setAttr(answer, "prid", "XR" + n);
       return answer;
  }

  /**
   * Tests for logical equality.
   */
  public boolean equals(Object o) {
    boolean answer = false;

    // Equal only to another QualifiedColumnImpl with an equal table and an equal column. hashCode
    // uses the same two fields.
    if (o instanceof QualifiedColumnImpl) {
      QualifiedColumnImpl qc = (QualifiedColumnImpl) o;
      if (qc.tableDataSource.equals(tableDataSource)
        && qc.column.equals(column)) {
        answer = true;
      }
    }

    return answer;
  }

  /**
   * Calculates a hash code based on the table and column.
   */
  public int hashCode() {
    // Combines the column and table hashes. For example, a column hash of 5 and a table hash of 2
    // give ((51 + 5) * 3) + 2 = 170. Large values wrap as int arithmetic.
    return (((17 * 3) + column.hashCode()) * 3) + tableDataSource.hashCode();
  }

  /**
   * Implements/overrides method in <code>ExpressionReferencer</code> to return type of the underlying column data
   */
  public int getExpressionType() {
    // The expression type is that of the wrapped column.
    return column.getExpressionType();
  }

  //
  // Methods of PhysicalColumn:
  // Basically just pass through (keeping tableDataSource for ourself).
  //

  /**
   * @return The dataSourceTable
   */
  public DataSourceTable getDataSource() throws MetadataException {
    return tableDataSource;
  }

  public Table getOwningTable() throws MetadataException {
    // The qualifying table data source is reported as the owner, not any table the column itself
    // belongs to.
    return tableDataSource;
  }

  public String getDbmsName() throws MetadataException {
    return column.getDbmsName();
  }

  public int getDbmsType() throws MetadataException {
    return column.getDbmsType();
  }

  public int getDbmsLength() throws MetadataException {
    return column.getDbmsLength();
  }

  public String getSasName() throws MetadataException {
    return column.getSasName();
  }

  public String getSasType() throws MetadataException {
    return column.getSasType();
  }

  public int getSasLength() throws MetadataException {
    return column.getSasLength();
  }

  public String getSasFormat() throws MetadataException {
    return column.getSasFormat();
  }

  /**
   * Overrides LogicalItem#getDescription().
   */
  public String getDescription() {
    // The description and label come from the wrapped column, not from this item.
    return column.getDescription();
  }

  /**
   * Overrides LogicalItem#getLabel().
   */
  public String getLabel() {
    return column.getLabel();
  }

  /**
   * toString() for dump is simply the label of the underlying column.
   */
  public String toString() {
    return getLabel();
  }

  public String getIdentityString() {
    // The third format argument is a fixed "-".
    return IQMetadataResourceBundle.getMessageString(
      "IdentityStringThreeArgs.fmt.txt",
      new String[] {
        ELEMENT_QUALIFIED_COLUMN,
        getLabel(),
        "-" });
  }

  /**
   * Always returns a new empty list.
   *
   * @see AbstractBusinessModelItem#getResources(Class, int)
   */
  public List getResources(Class clazz, int useKind) {
    // Returns a fresh empty copy on every call.
    return ListFactory.newList(EMPTY_LIST);
  }

  /**
   * Returns an empty list since QualifiedColumn does not REFER to any other object, it is referenced by objects
   *
   * @see com.ralnoro.iquery.metadata.business.ReferenceReplacementHandler#getDirectlyReferencedItems()
   */
  public List getDirectlyReferencedItems() {
    return IQObjectConvenience.newList();
  }

  /**
   * Replaces simple references by delegating to the four-argument form with listener notification enabled.
   * 
   * @see #replaceResource (BusinessModelResource, BusinessModelResource, BusinessModel, boolean) 
   * 
   * @param oldres the previous resource reference
   * @param newres the new resource reference
   * @param mechanism A collection of tools that assist resolving a resource
   */
  public void replaceResource(BusinessModelResource oldres, BusinessModelResource newres, BusinessModel mechanism) throws MetadataException {
    replaceResource (oldres, newres, mechanism, true);
  }

  /**
   * Overrides the {@link com.ralnoro.iquery.metadata.business.impl.AbstractBusinessModelItem#replaceResource(BusinessModelResource, BusinessModelResource, BusinessModel, boolean)}
   * method; the replacement is a noop for a qualified column.
   *
   * @param oldres the previous resource reference
   * @param newres the new resource reference
   * @param mechanism A collection of tools that assist resolving a resource
   * @param notifyListeners whether listeners would be notified of the change (unused here)
   */
  public void replaceResource (BusinessModelResource oldres,
                               BusinessModelResource newres,
                               BusinessModel mechanism,
                               boolean notifyListeners)
          throws MetadataException
  {
  }

  /**
   * A QualifiedColumn is only usable if the DataSourceTable is usable and the underlying column is usable.
   */
  public boolean isUsableInQuery() {
    // Usable exactly when getReasonsUnusable() finds nothing.
    return getReasonsUnusable().size() == 0;
  }

  /**
   * @see LogicalItem#getReasonsUnusable()
   */
  public List getReasonsUnusable() {
    // Table reasons are listed first, then column reasons. A missing part adds a reason of its
    // own.
    List answer = new ArrayList();

    if (tableDataSource != null) {
      answer.addAll(tableDataSource.getReasonsUnusable());
    } else {
      answer.add(
        new Reason(
          this,
          2,
          50,
          "QualifiedColumnImpl.NoTableDataSourceDefinedForQualifiedColumn.fmt.txt",
          new String[] { this.getIdentityString()}));
    }

    if (column != null) {
      answer.addAll(column.getReasonsUnusable());
    } else {
      answer.add(
        new Reason(
          this,
          2,
          51,
          "QualifiedColumnImpl.NoColumnDefinedForQualifiedColumn.fmt.txt",
          new String[] { this.getIdentityString()}));
    }

    return answer;
  }

  /**
   * Adds a property change listener which can consume and react if our content changes.
   * @param plistener  Listens for change events and reacts.
   */
  public void addListener(PropertyChangeListener plistener) {
    // Adding and removing are delegated to Utils, which manages this instance's own list.
    Utils.addListener(listeners, plistener);
  }

  /**
   * Removes a property change listener from this object.
   * @param plistener  Listens for change events and reacts.
   */
  public void removeListener(PropertyChangeListener plistener) {
    Utils.removeListener(listeners, plistener);
  }

  /**
   * @see BusinessModelResourceReferencer#getListeners()
   */
  public List getListeners() {
    // Returns a copy, so callers cannot change the registered listeners.
    return new ArrayList(listeners);
  }

  /**
   * @see PropertyChangeListener#propertyChange(PropertyChangeEvent)
   */
  public void propertyChange(PropertyChangeEvent evt) {
    // Any incoming change is re-fired to this object's listeners as a definition change, with null
    // old and new values.
    Utils.fireChangeEvent(listeners, this, BusinessModelResourceReferencer.EVENT_OBJECT_DEFINITION_CHANGED, null, null);
  }

  //
  // Methods of QualifiedColumnImpl.  Just expose reference to base column.
  //
  public Column getColumn() {
    return column;
  }

  //
  // Methods of SecuredObjectInterface.
  // The key getters are unsupported; the rest call on the base column.
  //
  public List getKeys () throws MetadataException {
    // Both key getters always throw UnsupportedOperationException.
    throw new UnsupportedOperationException(IQMetadataResourceBundle.getStringResource ("BusinessModelImplUnsupportedMethod.txt"));
  }

  public List getKeys(Class desiredKeyClass) throws MetadataException {
    throw new UnsupportedOperationException(IQMetadataResourceBundle.getStringResource ("BusinessModelImplUnsupportedMethod.txt"));
  }

  public boolean isUniqueKey() throws MetadataException {
    // The key flags are answered by the wrapped column.
    return column.isUniqueKey();
  }

  public boolean isPrimaryKey() throws MetadataException {
    return column.isPrimaryKey();
  }

  public boolean isForeignKey() throws MetadataException {
    return column.isForeignKey();
  }

  public boolean isIndex() throws MetadataException {
    return column.isIndex();
  }
}
