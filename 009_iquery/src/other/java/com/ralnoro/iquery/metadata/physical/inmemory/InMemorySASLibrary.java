package com.ralnoro.iquery.metadata.physical.inmemory;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceList;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.metadata.impl.ObjectUtilities;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.metadata.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A simple in-memory implementation of the com.ralnoro.iquery.metadata.physical.SASLibrary interface.
 */
public class InMemorySASLibrary extends InMemoryResourceImpl implements SASLibrary {

  /**
   * Tables and servers start as empty lists. read replaces the server list with exactly one entry
   * and leaves the table list as it is.
   */
  private String _engine;
  private String _path;
  private String _options;
  private boolean _isPreassigned;
  private List _tables;
  private List _servers;

  //No-arg constructor for use when reading this object in from the bytestream.
  InMemorySASLibrary() throws MetadataException {
    _engine = null;
    _path = null;
    _options = null;
    _tables = new ArrayList();
    _servers = new ArrayList();
  }

  /**
   * The name becomes the label, which also serves as the libref and as the word after LIBNAME.
   * Options may be null and are then left out of both the LIBNAME statement and the written
   * element.
   */
  public InMemorySASLibrary(String name, String path, String engine, String options) throws MetadataException {
    this.setLabel(name);
    _engine = engine;
    _path = path;
    _options = options;
    _tables = new ArrayList();
    _servers = new ArrayList();
  }

  //Methods for handling external persistence:
  protected String getWriteElementName() {
    return ELEMENT_WRITE;
  }

  public boolean isUnresolved() {
    return false;
  }

  public Element writeExternalReference(Element parent, BusinessModelResourceList persistentObjects) throws MetadataException {
    Element ir = IQObjectConvenience.newSubelement(parent, ELEMENT_WRITE);
    // Object ids are "IR" plus the position in persistentObjects, e.g. index 3 gives "IR3". The
    // server id uses the same form, and read looks up that string in alreadyInstantiated.
    IQObjectConvenience.setAttr(ir, "prid", "IR" + persistentObjects.indexOf(this));
    // Only write out the ID of the first server; that's all we need at this point. 
    IQObjectConvenience.setAttr(ir, ATTR_SERVER_PRID, "IR" + persistentObjects.indexOf(this.getSoftwareServers().get(0)));
    IQObjectConvenience.setAttr(ir, "label", this.getLabel());
    IQObjectConvenience.setAttr(ir, ATTR_ENGINE, this.getEngine());
    IQObjectConvenience.setAttr(ir, ATTR_PATH, this.getPath());
    if (this.getOptions() != null) {
      // Options are stored encrypted under "xoptions" and decrypted in read. They are written only
      // when non-null, so null options read back as null.
      IQObjectConvenience.setAttr(ir, ATTR_OPTIONS, Util.safeEncrypt(this.getOptions()));
    }
    IQObjectConvenience.setBooleanAttr(ir, ATTR_PREASSIGNED, this.isPreassigned());
    return ir;
  }

  public void read(Element ir, Map alreadyInstantiated) throws MetadataException {
    super.read(ir, alreadyInstantiated);
    _engine = IQObjectConvenience.getAttr(ir, ATTR_ENGINE);
    _path = IQObjectConvenience.getAttr(ir, ATTR_PATH);
    String encryptedOptions = IQObjectConvenience.getAttr(ir, ATTR_OPTIONS);
    // With no options attribute, _options keeps its current value, which is null after the no-arg
    // constructor.
    if (encryptedOptions != null) {
      _options = Util.safeDecrypt(encryptedOptions);
    }

    // Using only the first software server (should never have more than one).
    String serverID = IQObjectConvenience.getAttr(ir, ATTR_SERVER_PRID);
    // Without a server id the error is logged, not thrown. The preassigned flag and server list
    // are then not set from this element.
    if (serverID == null) {
      Logger.error(IQMetadataResourceBundle.getStringResource("UnknownError.txt"), this.getClass());
      return;
    }
    Boolean isPreassigned =
      IQObjectConvenience.getBooleanAttr(ir, ATTR_PREASSIGNED);
    // A missing attribute keeps the current flag, false by default.
    if (isPreassigned != null) {
      _isPreassigned = isPreassigned.booleanValue();
    }
    // The server must already be in alreadyInstantiated under its id. A missing entry puts null in
    // the list.
    SoftwareServer svr = (SoftwareServer)alreadyInstantiated.get(serverID);
    _servers = new ArrayList();
    _servers.add(svr);
  }

  public String getLibref() throws MetadataException {
    return this.getLabel();
  }

  public String getEngine() throws MetadataException {
    return _engine;
  }

  public boolean isPreassigned() throws MetadataException {
    return _isPreassigned;
  }

  public String getLibnameStatement() throws MetadataException {
    // Example: label MYLIB, engine BASE, path /data and null options give "LIBNAME MYLIB BASE
    // '/data' ;".
    return "LIBNAME " + this.getLabel() + " " + _engine + " '" + _path + "' " + (_options != null ? _options : "") + ";";
  }

  public String getConnectStatementForExplicitPassThru(String passThruName) throws MetadataException {
    // Since this *is* the library, there can't ever be a connect statement for accessing explicitly
    // within this library.
    throw new UnsupportedOperationException(
      IQMetadataResourceBundle.getStringResource("InMemorySASLibrary.ConnectToStatement.txt"));
  }

  public List getSoftwareServers() throws MetadataException {
    // This is the stored list itself, so changes made by callers change this library.
    return _servers;
  }

  public List getTables() throws MetadataException {
    return _tables;
  }

  public List getAccessibleTables() throws MetadataException {
    // In the memory-based implementation, all contained tables are accessible tables.
    return _tables;
  }

  public List getContainedTables() throws MetadataException {
    // Only a single level of containment is kept in memory.
    return _tables;
  }

  public Table getTableWithLabel( String tableLabel ) throws MetadataException {

    // Collect all tables contained in this library, and return any that match the specified name:
    List containedTables = this.getContainedTables();
    Table foundTable = null;
    for ( Iterator i = containedTables.iterator(); i.hasNext(); ) {
      Table t = (Table)i.next();
      // The match ignores case, and the scan goes on past the first match so that a duplicate
      // label is detected. No match returns null.
      if ( ObjectUtilities.sameIgnoreCase(t.getLabel(), tableLabel) ) {
        if ( foundTable != null ) {
          // This tableLabel appears more than once here.  This makes 'table lookup by name' ambiguous.
          // Throw an exception, and force the caller to handle it:
          String messageKey = "OMARelationalSchema.DuplicateTableFound.fmt.txt";
          String[] messageParms = new String[] {
            tableLabel,
            this.getLabel()
          };
          MetadataException me = new MetadataException(IQMetadataResourceBundle.getMessageString(messageKey, messageParms));
          me.setReason(new Reason(this, 6, 80,
            messageKey, messageParms));
          throw me;
        } else {
          foundTable = t;
        }
      }
    }
    return foundTable;
  }

  // Non-interface-based access and update methods:

  public void setTables(List tableList) {
    // The list is kept as given and is shared by getTables, getAccessibleTables and
    // getContainedTables.
    _tables = tableList;
  }

  public void setSoftwareServers(List softwareServerList) {
    _servers = softwareServerList;
  }

  public String getPath() {
    return _path;
  }

  public String getOptions() {
    return _options;
  }

  public void setIsPreassigned(boolean newPreassignedState) {
    _isPreassigned = newPreassignedState;
  }

  // Identifiers for use in XML serialization:

  public static final String ELEMENT_WRITE = "InMemorySASLibrary";
  public static final String ATTR_SERVER_PRID = "serverID";
  public static final String ATTR_ENGINE = "engine";
  public static final String ATTR_PATH = "path";
  public static final String ATTR_OPTIONS = "xoptions";
  public static final String ATTR_PREASSIGNED = "preassigned";

}
