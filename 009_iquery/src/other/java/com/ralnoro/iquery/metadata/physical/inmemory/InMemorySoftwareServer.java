/*
 * Holds a relational server entirely in memory, built from a Connection. The connection-taking
 * constructor and read() both call _createOMAObjects, which turns the connection's host, port,
 * protocol and authentication type into a small OMA logical-server graph. writeExternalReference
 * saves only the prid, label and version, then embeds the connection's own element. read()
 * restores the version, rebuilds the connection from that element and then rebuilds the logical
 * server, so the OMA graph is never written out. Property-change listeners are kept in a private
 * list that callers only see as a copy.
 */
package com.ralnoro.iquery.metadata.physical.inmemory;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceList;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.Connection;
import com.ralnoro.iquery.metadata.physical.Machine;
import com.ralnoro.iquery.metadata.physical.RelationalServer;
import com.ralnoro.iquery.metadata.physical.inmemory.impl.OMAAssociationList;
import com.ralnoro.iquery.metadata.physical.inmemory.impl.OMAAuthenticationDomain;
import com.ralnoro.iquery.metadata.physical.inmemory.impl.OMALogicalServerImpl;
import com.ralnoro.iquery.metadata.physical.inmemory.impl.OMAServerComponent;
import com.ralnoro.iquery.metadata.physical.inmemory.impl.OMAServiceType;
import com.ralnoro.iquery.metadata.physical.inmemory.impl.OMATCPIPConnection;
import com.ralnoro.metadata.remote.AssociationList;
import com.ralnoro.metadata.remote.AuthenticationDomain;
import com.ralnoro.metadata.remote.LogicalServer;
import com.ralnoro.metadata.remote.ServerComponent;
import com.ralnoro.metadata.remote.ServiceType;
import com.ralnoro.metadata.remote.TCPIPConnection;
import com.ralnoro.services.information.metadata.LogicalServerInterface;

import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A simple in-memory implementation of the com.ralnoro.iquery.metadata.physical.RelationalServer interface.
 */
public class InMemorySoftwareServer extends InMemoryResourceImpl implements RelationalServer {

  /**
   * Source for the label, description and OMA connection details; null after the no-arg
   * constructor until read() sets it.
   */
  private Connection _connection;
  /**
   * Rebuilt from _connection by the constructor and by read(), and replaceable through
   * setLogicalServer.
   */
  private LogicalServer _server;
  /**
   * Set only through setLogicalServerInterface and not persisted, so it stays null after
   * construction or read().
   */
  private LogicalServerInterface _serverInterface;
  private String _version;

  /**
   * Neither the no-arg constructor nor read() fills this, so getConnections returns null for a
   * read-in server until setConnections is called.
   */
  private List _connections;
  private List _listeners;

  // No-arg form called when reading from XML. 
  InMemorySoftwareServer() {
    _connection = null;
    _server = null;
    _version = null;
    _connections = null;
    // Created here as well, so addListener and removeListener work on a server rebuilt from XML.
    _listeners = new ArrayList();
  }

  /**
   *  Creates a new in-memory software server, based on the description in the specified connection.
   */
  InMemorySoftwareServer(Connection connection) throws MetadataException {
    _connection = connection;
    // Label and description are copied once; later changes to the connection are not reflected
    // here.
    this.setLabel(_connection.getLabel());
    this.setDescription(_connection.getDescription());

    // Use the information from the connection to construct an OMA logical server, placed under
    // the InMemoryDomain authentication domain.
    _server = _createOMAObjects();

    // The version starts out null; setVersion or read() supplies it.
    _version = null;
    _connections = new ArrayList();
    _listeners = new ArrayList();
  }

  // Methods for handling external persistence:
  protected String getWriteElementName() {
    return ELEMENT_WRITE;
  }

  public boolean isUnresolved() {
    return false;
  }

  /**
   * The prid is "IR" plus this server's index in persistentObjects, e.g. index 3 gives "IR3";
   * _connection must be an InMemoryConnection for the embedded write to succeed.
   */
  public Element writeExternalReference(Element parent, BusinessModelResourceList persistentObjects) throws MetadataException {
    Element ir = IQObjectConvenience.newSubelement(parent, ELEMENT_WRITE);
    IQObjectConvenience.setAttr(ir, "prid", "IR" + persistentObjects.indexOf(this));
    IQObjectConvenience.setAttr(ir, "label", this.getLabel());
    IQObjectConvenience.setAttr(ir, ATTR_VERSION, this.getVersion());
  
    // Call my private (non-reference) write for my connection to add it in, as well:
    ((InMemoryConnection)_connection).write(ir, persistentObjects);

    return ir;
  }

  public void read(Element ir, Map alreadyInstantiated) throws MetadataException {
    super.read(ir, alreadyInstantiated);
    _version = IQObjectConvenience.getAttr(ir, ATTR_VERSION);

    // Recreate my InMemoryConnection (which is my only private object):
    Element connectionIR = IQObjectConvenience.getFirstSubelementNamed(ir, "InMemoryConnection");
    // The connection is rebuilt from the first "InMemoryConnection" child that
    // writeExternalReference embedded.
    InMemoryConnection connection = new InMemoryConnection(); 
    connection.read(connectionIR);
    _connection = connection;
    // Must come after _connection is assigned, because _createOMAObjects reads host, port,
    // protocol and authentication type from it.
    _server = _createOMAObjects();
  }

  public Machine getMachine() throws MetadataException {
    // No machine is tracked for in-memory servers.
    return null;
  }

  public String getVersion() throws MetadataException {
    return _version;
  }

  public List getConnections() throws MetadataException {
    return _connections;
  }

  public LogicalServer getLogicalServer() throws MetadataException {
    return _server;
  }

  public LogicalServerInterface getLogicalServerInterface() throws MetadataException {
    return _serverInterface;
  }

  public String getIdentityString() {
    // The identity is formatted from three values: the element name, the label and a literal "-".
    return IQMetadataResourceBundle.getMessageString("IdentityStringThreeArgs.fmt.txt",
      new String [] {ELEMENT_WRITE, getLabel(), "-"});
  }

  // Non-interface-based access and update methods:

  public void setVersion(String version) throws MetadataException { 
    _version = version;
  }

  public void setConnections(List connections) throws MetadataException { 
    _connections = connections;
  }

  public void setLogicalServer(LogicalServer logicalServer) throws MetadataException {
    _server = logicalServer;
  }

  public void setLogicalServerInterface(LogicalServerInterface logicalServerInterface) throws MetadataException {
    _serverInterface = logicalServerInterface;
  }

  // Private helper methods:

  private OMALogicalServerImpl _createOMAObjects() throws MetadataException {

    OMALogicalServerImpl server = null;
    try {
      // Builds this chain: server has service type "Logical IOM Server" and uses component sc1;
      // sc1 has service type "IOM Server" and source connection `connection`; `connection` belongs
      // to domain "InMemoryDomain".
      server = new OMALogicalServerImpl();
      ServiceType serviceType1 = new OMAServiceType();
      serviceType1.setName("Logical IOM Server");
      ServerComponent sc1 = new OMAServerComponent();
      ServiceType serviceType2 = new OMAServiceType();
      serviceType2.setName("IOM Server");
      // Only the four connection values passed here carry over from _connection into the OMA
      // graph.
      TCPIPConnection connection = new OMATCPIPConnection(_connection.getHostname(), _connection.getPort(), _connection.getCommunicationProtocol(), _connection.getAuthenticationType());
      AuthenticationDomain domain = new OMAAuthenticationDomain();
      domain.setName("InMemoryDomain");

      AssociationList tmp;
      // Each association gets a fresh list named for the association it fills; tmp is reassigned
      // rather than reused.
      tmp = new OMAAssociationList ("ServiceTypes");
      //set the service types in the server
      tmp.add(serviceType1);
      server.setServiceTypes(tmp);
      
      //Add service components to the server
      tmp = new OMAAssociationList ("UsingComponents");
      tmp.add(sc1);
      server.setUsingComponents(tmp);

      //set service types of the using component
      tmp = new OMAAssociationList ("ServiceTypes");
      tmp.add(serviceType2);
      sc1.setServiceTypes(tmp);
      
      //Add the connection to service component
      tmp = new OMAAssociationList ("SourceConnections");
      
      tmp.add(connection);
      sc1.setSourceConnections(tmp);
      //set the domain for the connection
      tmp = new OMAAssociationList ("Domain");
      
      tmp.add(domain);
      connection.setDomains(tmp);

    }
    catch(RemoteException re){
	// Do nothing - shouldn't happen...
    }

    // A RemoteException is caught and dropped, so the returned server is whatever had been linked
    // before the exception, or null if the constructor itself threw.
    return server;
  }

  // Methods for handling any listeners that may be added:

  public void addListener(PropertyChangeListener listener) {
    Utils.addListener(_listeners, listener);
  }

  public void removeListener(PropertyChangeListener listener) {
    Utils.removeListener(_listeners, listener);
  }

  public java.util.List getListeners() {
    // A copy is returned so that callers iterating it are not affected by later add or remove
    // calls.
    return new ArrayList(_listeners);
  }

  // Identifiers for use in XML serialization:

  public static final String ELEMENT_WRITE = "InMemorySoftwareServer";
  public static final String ATTR_VERSION = "version";

}
