/*
 * Keeps a table in memory as a label, a single access path, a column list and a data-set options
 * string. writeUse registers the table in persistentObjects, writes its prid, label and
 * description, raises the model version and writes each column's definition under a "Columns"
 * child. readInNewTable reverses this: it reads the base attributes, then reads each
 * "InMemoryColumn" child with the table set as its owner. writeExternalReference writes nothing
 * and returns null. Index and key lookups throw UnsupportedOperationException.
 */
package com.ralnoro.iquery.metadata.physical.inmemory;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceList;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.metadata.physical.AccessPathToRelationalData;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.Table;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class InMemoryTable extends InMemoryResourceImpl implements Table {

  /**
   * Null after the no-arg constructor and not set by readInNewTable, so setAccessPath must be
   * called before getRelationalSchema on a table read from XML.
   */
  private AccessPathToRelationalData _accessPath;
  private List _columns;
  private String _options;

  // No-arg constructor called when reading in XML:
  InMemoryTable() throws MetadataException {
    _accessPath = null;
    _columns = new ArrayList();
    // Options default to an empty string, not null.
    _options = "";
  }

  // Standard constructor for creating individual tables. 
  InMemoryTable( String memoryTableName, AccessPathToRelationalData accessPath ) throws MetadataException {
    this.setLabel( memoryTableName ); 
    _accessPath = accessPath; 
    _columns = new ArrayList();
    _options = "";
  }

  // Non-interface methods: 

  public void setColumns( List columnList ) throws MetadataException {
    // Stores the caller's list itself, so later changes to that list change this table's columns.
    _columns = columnList;
  }

  // Methods for handling external persistence:

  protected String getWriteElementName() {
    return ELEMENT_WRITE;
  }

  public boolean isUnresolved() {
    return false;
  }

  public Element writeExternalReference( Element parent, BusinessModelResourceList persistentObjects ) throws MetadataException {
     return null;
  }

  public static InMemoryTable readInNewTable( Element me, Map alreadyInstantiated ) throws MetadataException {
    InMemoryTable table = new InMemoryTable();
    table.read( me, alreadyInstantiated );
    Element columnHolderIR = IQObjectConvenience.getFirstSubelementNamed( me, ELEMENT_COLUMNS );
    // Only children tagged "InMemoryColumn" are read; any other tag is skipped, and nothing in
    // this loop adds col to _columns itself.
    Iterator colIRs = IQObjectConvenience.getSubelements(columnHolderIR).iterator();
    while ( colIRs.hasNext() ) {
      Element colIR = (Element)colIRs.next();
      if (colIR.getTagName().equals("InMemoryColumn")) 
      {
         InMemoryColumn col = new InMemoryColumn();
         // The owner is set before read() so that the column is linked to this table while it
         // reads.
         col.setOwningTable(table);
         col.read(colIR, alreadyInstantiated);
      }
    }
    return table;
  }

  public Element writeUse(Element parent, BusinessModelResourceList persistentObjects) throws MetadataException {
    Element ir = IQObjectConvenience.newSubelement( parent, ELEMENT_WRITE );  

    // The table is registered before its columns are written, and its prid is "IR" plus the
    // returned index, e.g. 5 gives "IR5".
    int prid = persistentObjects.add(this);
    IQObjectConvenience.setAttr(
      ir, "prid", "IR" + prid);
    IQObjectConvenience.setAttr(
      ir, "label", getLabel());
    IQObjectConvenience.setAttr(
      ir, "desc", getDescription());

    // The model version is raised to at least VERSION_913_2 whenever a table is written.
    persistentObjects.adjustModelVersion(ModelVersion.VERSION_913_2);

    // Write out subcomponents 
    Element columns = IQObjectConvenience.newSubelement( ir, ELEMENT_COLUMNS );
    // Every element of _columns must be an InMemoryColumn, because each one is cast before
    // writeDefinition.
    Iterator it = _columns.iterator();
    while (it.hasNext()) {
      ((InMemoryColumn)it.next()).writeDefinition(columns, persistentObjects);
    }

    return ir;
  }

  // Interface methods: 

  public RelationalSchema getRelationalSchema() throws MetadataException {
    return _accessPath.getRelationalSchema(); 
  }

  public List getAccessPaths() {
    // A new one-element list is built on each call; it holds null if no access path has been set.
    List list = new ArrayList();
    list.add(_accessPath);
    return list;
  }

  public void setAccessPath(AccessPathToRelationalData accessPath) {
    _accessPath = accessPath;
  }

  public List getColumns() throws MetadataException {
    return _columns;
  }

  public List getIndexes() throws MetadataException {
    String message = IQObjectConvenience.getMessage("BusinessModelImplUnsupportedMethod.txt");
    throw new UnsupportedOperationException(message);
  }

  public String getSasName() throws MetadataException {
    // The SAS name is the label itself.
    return getLabel(); 
  }

  /**
   * Always null for in-memory tables.
   */
  public String getDbmsName() throws MetadataException {
    // The DBMS name is DBMS-specific and is not tracked for in-memory tables.
    return null;
  }

  /**
   * Returns the stored string unchanged, which is empty unless setDataSetOptionsAsString was
   * called.
   */
  public String getDataSetOptionsAsString() {
    return _options;
  }

  public void setDataSetOptionsAsString(String dataSetOptionsAsString) {
    _options = dataSetOptionsAsString;
  }

  public List getKeys() throws MetadataException {
    String message = IQObjectConvenience.getMessage("BusinessModelImplUnsupportedMethod.txt");
    throw new UnsupportedOperationException(message);
  }

  public List getKeys(Class keyClass) throws MetadataException {
    String message = IQObjectConvenience.getMessage("BusinessModelImplUnsupportedMethod.txt");
    throw new UnsupportedOperationException(message);
  }

  // Identifiers for use in XML serialization:
  public static final String ELEMENT_WRITE = "InMemoryTable";
  public static final String ATTR_SASLIBRARY_PRID = "schemaID";
  public static final String ATTR_RELATIONAL_SERVER_PRID = "serverID";

  public static final String ELEMENT_COLUMNS = "Columns";
}
