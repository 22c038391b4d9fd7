package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.OMAResourceFactory;
import com.ralnoro.iquery.metadata.physical.OMAWrapper;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Abstract base implementation of the {@link OMAWrapper} interface.<br>
 * It provides access to the base methods for wrapping and accessing the  underlying OMR objects.
 *
 */
public abstract class OMAWrapperImpl implements OMAWrapper {

  /**
   * This and the other fields stay null when the no-arg constructor is used.
   */
  protected CMetadata underlyingOmrObject;

  protected SessionContextInterface session;

  /**
   * Static, so every wrapper subclass logs under this one category.
   */
  protected static final Logger _logger = LogManager.getLogger("com.ralnoro.iquery.metadata.physical.oma");

  private MetadataServerInterface _metadataServer;

  public OMAWrapperImpl() {
  }

  public OMAWrapperImpl(CMetadata omrObject, SessionContextInterface inputSession, MetadataServerInterface metadataServer) {
    underlyingOmrObject = omrObject;
    session = inputSession;
    _metadataServer = metadataServer;
  }

  /**
   * Returns the String label of the object
   *
   * @return name of the object, or null if it could not be read
   */
  @Override
  public String getLabel() {
    String label = null;
    try {
      // A RemoteException is swallowed here, unlike the error() path, so null means either no name
      // or a failed read.
      label = underlyingOmrObject.getName();
    } catch (RemoteException e) {
    }
    return label;
  }

  /**
   * Returns the String description of the object, if there is one.
   *
   * @return description of the object or null if one does not exist
   */
  @Override
  public String getDescription() {

    String description = null;

    try {
      // A failed read also yields null, the same as a missing description.
      description = underlyingOmrObject.getDesc();
    } catch (RemoteException e) {
    }
    return description;
  }

  /**
   * Returns a String which describes the type of this metadata resource.
   * @return a String describing the type of the underlying OMR metadata object.
   */
  public String getType() {
    String out = null;
    try {
      out = underlyingOmrObject.getCMetadataType();
    } catch (RemoteException e) {
      _logger.warn("Unable to read the metadata type of the object", e);
    }
    return out;
  }

  /**
   * Get this {@link OMAWrapperImpl} object's instance of {@link SessionContextInterface}.
   *
   * @return the session context
   */
  public SessionContextInterface getSession() {
    return session;
  }

  /**
   * Get the underlying OMA object that is being wrapped.
   *
   * @return the wrapped OMR object
   */
  @Override
  public CMetadata getOMAObject() {
    return underlyingOmrObject;
  }

  protected OMAWrapper getReposObject(CMetadata forThisOmaObject) throws MetadataException {
    // Passes this wrapper's session and metadata server on, so wrapped related objects share them.
    return OMAResourceFactory.getReposObject(forThisOmaObject, session, _metadataServer);
  }

  protected <T> List<T> getReposObjects(List<? extends CMetadata> omrObjects, Class<T> type) throws MetadataException {
    return OMAResourceFactory.getReposObjects(omrObjects, type, session, _metadataServer);
  }

  protected List<OMAWrapper> getReposObjects(List<? extends CMetadata> omrObjects) throws MetadataException {
    return OMAResourceFactory.getReposObjects(omrObjects, session, _metadataServer);
  }

  protected void debug(String stringToLog, Throwable t) {
    _logger.debug(stringToLog, t);
  }

  protected void debug(String stringToLog) {
    _logger.debug(stringToLog);
  }

  protected void info(String stringToLog, Throwable t) {
    _logger.info(stringToLog, t);
  }

  protected void info(String stringToLog) {
    _logger.info(stringToLog);
  }

  protected void warn(String stringToLog) {
    _logger.warn(stringToLog);
  }

  /**
   * Logs the error and throws it wrapped in a MetadataException.
   * @param errorFound
   * @throws MetadataException
   */
  protected void error(Throwable errorFound) throws MetadataException {
    _logger.error("", errorFound);
    // Always throws, so callers can treat code after an error() call as unreachable on failure.
    throw new MetadataException(errorFound);
  }

  /**
   *  Error Message and root cause are logged.
   * @param msg Error Message
   * @param errorFound root cause
   * @throws MetadataException
   */
  protected void error(MessageFormatter msg, Throwable errorFound) throws MetadataException {
    // A null message is logged as an empty string, but it is still passed as-is to the exception.
    _logger.error((msg == null) ? "" : msg.toString(), errorFound);
    throw new MetadataException(msg, errorFound);
  }

}
