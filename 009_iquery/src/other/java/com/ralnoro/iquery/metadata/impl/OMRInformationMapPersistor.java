/*
 * Loads and saves information maps as Transformation objects in an OMR repository, keeping the map
 * XML in an attached TextStore behind an eight-character version prefix. read fetches the
 * Transformation, parses its XML and resolves external physical resources through Variable
 * substitution objects, unless the map was written late-bound. write creates a new Transformation
 * or updates an existing one, regenerates the XML, links or leaves the Variables, and sets
 * transformation sources to the OMA tables and cubes. The fields transform, briefMap, map, session
 * and mapVersion carry state between these calls, so a single instance serves one operation at a
 * time.
 */
package com.ralnoro.iquery.metadata.impl;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataService;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceList;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl;
import com.ralnoro.iquery.metadata.physical.JFSResource;
import com.ralnoro.iquery.metadata.physical.JFSResourceFactory;
import com.ralnoro.iquery.metadata.physical.OMAResourceFactory;
import com.ralnoro.iquery.metadata.physical.OMAWrapper;
import com.ralnoro.iquery.metadata.physical.oma.OMACube;
import com.ralnoro.iquery.metadata.physical.oma.OMAResourceImpl;
import com.ralnoro.iquery.metadata.physical.oma.OMATable;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.metadata.remote.AssociationList;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.Column;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.MdServerStore;
import com.ralnoro.metadata.remote.MdStore;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.metadata.remote.Text;
import com.ralnoro.metadata.remote.TextStore;
import com.ralnoro.metadata.remote.Transformation;
import com.ralnoro.metadata.remote.Variable;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.Factory;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;

public class OMRInformationMapPersistor extends InformationMapPersistor
{
  /**
   * Used twice: as the tag the parsed map's root element must have, and as the transform role a
   * Transformation must carry before write will overwrite it.
   */
  protected static final String IQC_TRANSFORM_ROLE = "InformationMap";
  /**
   * Set by read and passed to OMAResourceFactory when physical resources are resolved.
   */
  protected SessionContextInterface session;

  /**
   * The Transformation being read or written; getStoredMapText replaces it with a freshly fetched
   * copy, so later steps see the fuller object.
   */
  protected Transformation transform;
  /**
   * Holds the eight-character prefix stripped from the stored text by getStoredMapText, such as
   * "00000007"; stays empty until text has been read.
   */
  private String mapVersion = "";
  /**
   * Reset at the start of every write: true unless the LINK_BIND_WRITE system property is set.
   */
  private boolean lateBindingWrite = false;

  // read related OMR values...
  private static final String READ_TEMPLATE_OMR_LINK_BINDING =
    "<TEMPLATES>"
    + "<Transformation>"
    +   "<SourceCode/>"
    +   "<SubstitutionVariables/>"
    +   "<Keywords/>"
    + "</Transformation>"
    + "<Variable>"
    +   "<AssociatedObject/>"
    + "</Variable>"
    + "<PhysicalTable>"
    +   "<Columns/>"
    + "</PhysicalTable>"
    + "<Level>"
    +   "<OwningDimension/>"
    +   "<Hierarchies/>"
    + "</Level>"
    + "<Measure>"
    +   "<OwningDimension/>"
    +   "<DefaultForDimension/>"
    + "</Measure>"
    + "<Hierarchy>"
    +   "<OwningDimension/>"
    +   "<DefaultForDimension/>"
    + "</Hierarchy>"
    + "</TEMPLATES>";

  /**
   * Fetches only the source text and keywords, because a late-bound read does not resolve the
   * substitution variables.
   */
  private static final String READ_TEMPLATE_LATE_BINDING =
    "<TEMPLATES>"
    + "<Transformation>"
    +   "<SourceCode/>"
    +   "<Keywords/>"
    + "</Transformation>"
    + "</TEMPLATES>";


  /**
   * Synchronized because it overwrites the shared fields session, briefMap, service, map and
   * transform before parsing.
   */
  public synchronized InformationMap read(SessionContextInterface sc,
                                          BriefInformationMap brief,
                                          IntelligentQueryMetadataService iqs)
    throws MetadataException
  {
    try
    {
      this.session = sc;
      this.briefMap = brief;
      this.service = iqs;
      this.map = InformationMapImpl.newInformationMap(this.service, session);
      this.map.setBriefMap(brief);

      // get the OMR Transformation Object
      Object rebObj = brief.getRepositoryEntity();
      // The brief map must wrap a Transformation; anything else is reported through
      // persistenceError with its string form.
      if (!(rebObj instanceof Transformation))
        persistenceError(IQMetadataResourceBundle.getMessageString
                         ("OMRInformationMapPersistor.NotOMRTransformationObj.fmt.txt",
                          new String[] { Utils.toString(rebObj) }),
                         this);

      transform = (Transformation)rebObj;

      // parse the information map
      Element rootElement = getMapDocument().getDocumentElement();
      // The stored XML must have InformationMap as its root tag, the same value as
      // IQC_TRANSFORM_ROLE.
      if (!rootElement.getTagName().equals(IQC_TRANSFORM_ROLE))
        persistenceError(IQMetadataResourceBundle.getMessageString
                         ("OMRInformationMapPersistor.BadXML.fmt.txt",
                          new String[] { IQC_TRANSFORM_ROLE }),
                         this);

      Map externalObjects = null;
      // Checked after the document has been fetched, so it tests whichever Transformation is then
      // held in transform. A late-bound map gets an empty resource map; otherwise each Variable
      // marker tag is mapped to its resolved resource.
      if (lateBindingRead(transform))
        externalObjects = new HashMap();
      else
        externalObjects = getExternalPhysicalResources();
      map.read(rootElement, externalObjects);

      // set remaining information
      this.map.setLabel(this.briefMap.getName());
      // The keywords are copied into a new list before being handed to the map.
      ArrayList keywords = new ArrayList(this.briefMap.getKeywords());
      this.map.setKeywords(keywords);
    }
    catch (RemoteException re)
    {
      rethrowError(re, IQMetadataResourceBundle.getStringResource
                   ("OMRInformationMapPersistor.FailedToReadInfoMap.txt"),
                   this);
    }

    return (this.map);
  }

  /**
   * True only when the Transformation's IsUserDefined value is positive and the LINK_BIND_READ
   * property is unset; setting that property forces the linked read even for maps that write
   * stored as late-bound with value 1.
   */
  private boolean lateBindingRead(Transformation transform) throws RemoteException {
    int lateBindValue = transform.getIsUserDefined();
    if (System.getProperty("LINK_BIND_READ") == null && lateBindValue > 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Retrieves the text stored by the OMR map.  This method also modifies
   * the internal member transform with the result of a new get of the OMR
   * Transformation object with a template that picks up all of the other
   * associated objects.  
   * 
   * @return the text of the map
   */
  protected String getStoredMapText() throws MetadataException
  {
    // Requires briefMap, which read or write sets before the text is needed.
    if (briefMap == null)
    {
      persistenceError(IQMetadataResourceBundle.getStringResource
                       ("OMRInformationMapPersistor.NullBriefMap.txt"),
                       this);
    }

    try
    {
      // ensure that this repository is an OMR (we like guaranteed associations!)
      RepositoryInterface ri = briefMap.getRepository();
      if (ri != null)
      {
        // Only an OMIRepositoryInterface is accepted; a missing repository and a non-OMR
        // repository are reported with different messages.
        if (!(ri instanceof OMIRepositoryInterface))
          persistenceError(IQMetadataResourceBundle.getStringResource
                           ("OMRInformationMapPersistor.NonOMRRepository.txt"),
                           this);
      }
      else
      {
        persistenceError(IQMetadataResourceBundle.getStringResource
                         ("OMRInformationMapPersistor.NoAssociatedRepository.txt"),
                         this);
      }
      OMIRepositoryInterface omr = (OMIRepositoryInterface)ri;

      // re-get the object with a template so we can access the association to
      //  the keywords.  this value will be returned by the method, so we
      //  can take advantage of the several calls that depend on this method
      Transformation tmp = transform;
      if (Logger.isDebugEnabled(this))
        Logger.debug("Getting map's XML from OMR...", this);
      // The old reference is kept in tmp so its name can still be used in the deleted-map message
      // if the re-fetch returns null.
      this.transform = readAllOfMapFromOmr(omr, transform);

      if (Logger.isDebugEnabled(this))
        Logger.debug("Done getting map's XML from OMR.", this);

      // A null result from the templated re-fetch is treated as the map having been deleted from
      // the repository.
      if (transform == null) {
        String[] nameArgs = null;
        try
        {
          // If even the name cannot be read, the message is built with no arguments rather than
          // failing on a second remote error.
          nameArgs = new String[] { tmp.getName() };
        }
        catch (RemoteException re)
        {
          nameArgs = new String[0];
        }
        String name = IQMetadataResourceBundle.getMessageString
               ("OMRInformationMapPersistor.MapHasBeenDeleted.fmt.txt",
                nameArgs);

        throw new MetadataException(name);
      }

      TextStore ts = (TextStore)transform.getSourceCode();
      String mapText = null;
      if (ts != null)
      {
        mapText = ts.getStoredText();
      }
      else
      {
        persistenceError(IQMetadataResourceBundle.getStringResource
                         ("OMRInformationMapPersistor.NoTextStoreObj.txt"),
                         this);
      }


      // The stored text must be longer than the prefix. For "00000007<?xml ...>" the first eight
      // characters become mapVersion and the XML from "<?xml" on is returned.
      if (mapText.length() < 9) {
        persistenceError(IQMetadataResourceBundle.getStringResource
                         ("OMRInformationMapPersistor.InvalidInfoMapHeader.txt"),
                         this);
      }
      mapVersion = mapText.substring(0, 8);
      mapText = mapText.substring(8);

      // Done after the text has been copied out, so the TextStore is no longer needed in the
      // client-side stores.
      removeJomaObjectFromItsStores(ts);

      return mapText;
    }
    catch (MetadataException me)
    {
      throw me;
    }
    catch (RemoteException re)
    {
      rethrowError(re, null, this);
    }
    catch (ServiceException se)
    {
      rethrowError(se, null, this);
    }
    catch (MdException me)
    {
      rethrowError(me, null, this);
    }

    // only get here if the method didn't finish
    return null;
  }

  /**
   * Removes the object from its object store and its FQID from the server store's detail map, but
   * only when the stores have exactly these two types; with any other store types it does nothing.
   */
  private void removeJomaObjectFromItsStores(Root root) throws MdException, RemoteException
  {
    // JOMA internals for releasing memory appropriately...
    // This section is, unfortunately, checking jar implementation, and should be removed
    // if the JOMA jar changes how these stores are implemented
    MdStore objectStore = root.getObjectStore();
    MdStore owningStore = objectStore.getOwningStore();
    if (objectStore instanceof MdObjectStore && owningStore instanceof MdServerStore) {
      MdObjectStore mdObjectStore = (MdObjectStore)objectStore;
      MdServerStore mdServerStore = (MdServerStore)owningStore;

      mdObjectStore.removeElementFromStore(root);
      mdServerStore.getDetailObjectMap().remove(root.getFQID());
    }
  }

  /**
   * Meaningful only after getStoredMapText has run; before that it returns the empty string.
   */
  protected String getMapVersion() {
    return this.mapVersion;
  }

  // installs the contents of the text store and associated JFS Wraper objects,
  //  so that the saved state retrieved is the same as the saved state returned
  private Transformation readAllOfMapFromOmr(OMIRepositoryInterface omr, Transformation trans) throws
          MetadataException, MdException, ServiceException, RemoteException {

    // figure out what the template should use, based on whether this is a late-bound
    //  read (i.e., the contents of the link binding must be picked up from OMA), or
    //  not.
    String template = null;
    // The template depends on IsUserDefined of the Transformation passed in, so a late-bound map
    // is re-fetched with only source code and keywords.
    if (lateBindingRead(trans)) {
      template = READ_TEMPLATE_LATE_BINDING;
    } else {
      template = READ_TEMPLATE_OMR_LINK_BINDING;
    }
    // Returns the re-fetched Transformation, which may be null; callers replace their reference
    // with it.
    return (Transformation) OMRUtilities.reGetObjectWithTemplate(omr, trans, template, 0);
  }

  protected Map getExternalPhysicalResources() throws MetadataException
  {
    try
    {
      // The substitution variables are copied into a new list so the iteration does not walk the
      // live association list.
      List refs = new ArrayList(transform.getSubstitutionVariables());
      return getLinkedExternalResources(refs);
    }
    catch (MdException mde)
    {
      rethrowError(mde, null, this);
    }
    catch (RemoteException re)
    {
      rethrowError(re, null, this);
    }

    return null;
  }

  private Map getLinkedExternalResources(List smartObjectRefs) throws
          MetadataException, MdException, RemoteException {
    // Keys are Variable marker tags such as "XR0"; a repeated tag keeps only the last resource put
    // under it.
    Map externalResources = new HashMap();
    Factory metadataFactory = new Factory();

    Iterator i = smartObjectRefs.iterator();
    while (i.hasNext()) {
      Object obj = i.next();

      // Only Variable entries are resolved; anything else is logged as an unrecognized reference
      // and skipped.
      if (obj instanceof Variable) {
        Variable var = (Variable) obj;
        String tag = var.getMarker();
        CMetadata callingObject = var.getAssociatedObject();

        // A Variable with no associated object is logged as a warning and left out of the map, so
        // the read carries on without it.
        if (callingObject == null) {
          Logger.warn(IQMetadataResourceBundle.getMessageString
                      ("OMRInformationMapPersistor.NoAssociatedOMRObj.fmt.txt",
                       new String[] {var.getName(), tag}),
                      this);
        } else if (callingObject.getCMetadataType().equals("ClassifierMap")) {
          // A ClassifierMap is turned into a MetadataInterface, given the brief map's repository,
          // and wrapped as a JFSResource; an unsupported interface or a ServiceException is logged
          // and the tag is left out.
          try {
            MetadataInterface mi = metadataFactory.process(callingObject);
            mi.setRepository(this.briefMap.getRepository());
            JFSResource res = JFSResourceFactory.newJFSResource(mi);
            if (res != null) {
              externalResources.put(tag, res);
            } else {
              Logger.error(IQMetadataResourceBundle.getMessageString
                           ("OMRInformationMapPersistor.MetadataInterfaceNotSupported.fmt.txt",
                            new String[] { ((Object) mi).getClass().toString() }),
                           this);
            }
          } catch (ServiceException se) {
            Logger.error(IQMetadataResourceBundle.getMessageString
                         ("OMRInformationMapPersistor.FailedToGetSmartObj.fmt.txt",
                          new String[] { callingObject.getName() }),
                         this,
                         se);
          }
        } else {
          // Every other object type goes through OMAResourceFactory with the current session; a
          // null wrapper is skipped without a log entry.
          OMAWrapper wrapper = null;
          wrapper = (OMAWrapper) OMAResourceFactory.getReposObject
                    (callingObject,
                     this.session);

          if (wrapper != null) {
            externalResources.put(tag, wrapper);
          }
        }
      } else {
        Logger.warn(IQMetadataResourceBundle.getMessageString(
                "OMRInformationMapPersistor.UnrecognizedReference.fmt.txt",
                new String[] {
                  Utils.toString(obj),
                  obj.getClass().getName()}),
                    this);
      }
    }

    if (Logger.isDebugEnabled(this)) {
      Logger.debug("Available external resources:" + externalResources.toString(), this);
    }

    return externalResources;
  }

  public BriefInformationMap write(BriefInformationMap brief, FolderInterface fi) throws
          MetadataException {
    // check for system property being set to link bind the write
    lateBindingWrite = (System.getProperty("LINK_BIND_WRITE") == null);

    // manual variables for error text
    String errorMessage = null;

    // set attribute to determine if this is an overwrite
    boolean overwrite = (brief != null);

    try   // (MdException, ParserConfigurationException, RemoteException, ServiceException)
    {
      // ensure that this repository is an OMR (we like guaranteed associations!)
      RepositoryInterface ri = fi.getRepository();
      if (ri != null)
      {
        if (!(ri instanceof OMIRepositoryInterface))
          persistenceError(IQMetadataResourceBundle.getStringResource
                           ("OMRInformationMapPersistor.NonOMRRepository.txt"),
                           this);
      }
      else
      {
        persistenceError(IQMetadataResourceBundle.getStringResource
                         ("OMRInformationMapPersistor.NullRepository.txt"),
                         this);
      }
      OMIRepositoryInterface omr = (OMIRepositoryInterface)ri;

      /**************************************************************************
       * Establish/check our persistent reference for the Information Map
       **/
      transform = null;
      CMetadata repObj = null;
      // A new Transformation and its brief map are built here but only added to the folder near
      // the end, after the XML and associations are in place.
      if (!overwrite )
      {
        // new object needs to be created
        repObj = newOmrObject("Transformation", omr);
        transform = (Transformation)repObj;
        briefMap = new OMRBriefInformationMap(transform);
        briefMap.setRepository(ri);
      }
      else
      {
        briefMap = brief;
        repObj = (CMetadata)briefMap.getRepositoryEntity();

        // An overwrite needs a repository entity that is a Transformation whose role is
        // InformationMap; each failure has its own message.
        if ( repObj == null )
          persistenceError(IQMetadataResourceBundle.getStringResource
                           ("OMRInformationMapPersistor.FailedToGetTransformationObj.txt"),
                           this);

        // update transform
        if (!(repObj instanceof Transformation))
          persistenceError(IQMetadataResourceBundle.getStringResource
                           ("OMRInformationMapPersistor.PersistingToNonTransformationObj.txt"),
                           this);

        transform = (Transformation)repObj;
        String role = transform.getTransformRole();
        if ( role == null  ||  !role.equals(IQC_TRANSFORM_ROLE) )
          persistenceError(IQMetadataResourceBundle.getStringResource
                           ("OMRInformationMapPersistor.PersistingToNonInfoMapTransObj.txt"),
                           this);

        // made the input variable dirty here, need to get the transform again :(
        transform = readAllOfMapFromOmr(omr, transform);
      }

      // store appropriate descriptions
      transform.setName(this.map.getLabel());
      transform.setDesc(this.map.getDescription());
      transform.setTransformRole(IQC_TRANSFORM_ROLE);
      // Stores 1 for a late-bound write, which lateBindingRead later tests with a value above
      // zero.
      if (lateBindingWrite) {
        transform.setIsUserDefined(1);
      } else {
        transform.setIsUserDefined(0);
      }

      /**************************************************************************
       * Generate the XML
       **/
      // create a document with which to create information map elements
      Element root = DOMUtilities.newDocumentWithElementName("Temp_Top_Level_Element");
      Element mapElement = this.map.write(root);

      // store the information map w/ appropriate updating
      Text textStore = transform.getSourceCode();
      // An existing source code object must be a TextStore; if there is none, a new TextStore is
      // created in the repository.
      if ((textStore != null) && (!(textStore instanceof TextStore)))
      {
        persistenceError(IQMetadataResourceBundle.getStringResource
                         ("OMRInformationMapPersistor.PersistingInfoMapToNonTextStore.txt"),
                         this);
      }
      TextStore ts = (TextStore)textStore;
      if (ts == null)
      {
        CMetadata tsObj = newOmrObject("TextStore", omr);
        ts = (TextStore)tsObj;
      }
      ts.setName(this.map.getLabel());

      // place the XML in a text store that corresponds to the User Defined Transformation object
      String mapXml = "<?xml version='1.0' encoding='UTF-8'?>" + DOMUtilities.toString(mapElement);
      // Maps whose "ver" attribute is later than VERSION_912 get prefix "00000007", others
      // "00000006"; getStoredMapText strips these eight characters when reading.
      StringBuffer sb = new StringBuffer();
      String ver = DOMUtilities.getAttr(mapElement, "ver");
      if (new ModelVersion(ver).laterThan(ModelVersion.VERSION_912)) {
        sb.append("00000007");
      } else {
        sb.append("00000006");
      }
      sb.append(mapXml);
      mapXml = sb.toString();

      ts.setStoredText(mapXml);
      transform.setSourceCode(ts);

      // generate the stored XML for the associations
      BusinessModelResourceList resources = new BusinessModelResourceList(this.map);
      // A second write collects the business model resources the map uses; the XML text has
      // already been fixed above.
      this.map.write(root, resources);

      // link to the external resources...
      List oldVarrefs = new ArrayList();
      // Only a link-bound write rewrites the Variables; on a late-bound overwrite the existing
      // Variables are remembered so they can be deleted once the update has gone through.
      if (!lateBindingWrite) {
        linkToExternalResources(transform, resources, omr, overwrite);
      } else {
        if (overwrite) {
          oldVarrefs = new ArrayList(transform.getSubstitutionVariables());
        }
      }

      // ensure that any given resource used is not below the map 
      verifyOMRResourcesUsedAreNotBelowMap(omr, resources);

      // create associations if applicable
      createAssociationsToPhysicalResources(transform, resources);

      // set the keywords...
      briefMap.setKeywords(map.getKeywords());

      // update the folder and the briefMap
      if (!overwrite)
      {
        fi.addItem(briefMap);
      }
      // A new map is added to the folder first and then updated; an overwritten map is only
      // updated.
      briefMap.update();

      removeJomaObjectFromItsStores(ts);

      // Old Variables are deleted only after the update has succeeded, and only on a late-bound
      // overwrite, the one case that fills this list.
      if (oldVarrefs.size() > 0) {
        omr.deleteEntities(oldVarrefs);
      }


      return briefMap;
    }
    catch (MetadataException me)
    {
      throw me;
    }
    catch (RemoteException re)
    {
      rethrowError(re, null, this);
    }
    catch (ServiceException se)
    {
      rethrowError(se, null, this);
    }
    catch (MdException me)
    {
      rethrowError(me, null, this);
    }
    catch (ParserConfigurationException pce)
    {
      errorMessage = IQMetadataResourceBundle.getStringResource
                     ("OMRInformationMapPersistor.FailedToCreateDOMDoc.txt");
      rethrowError(pce, errorMessage, this);
    }

    // only get here if the method didn't finish
    return null;
  }

  // create or break associations as necessary...
  private void createAssociationsToPhysicalResources(Transformation trans,
                                                     BusinessModelResourceList resourceList) throws
          RemoteException, MdException {
    if (Logger.isDebugEnabled(this)) {
      Logger.debug("Creating associations to OMR objects...", this);
    }
    // Clears the existing sources and adds only OMATable and OMACube resources whose OMA object is
    // not null; other resource kinds add no association.
    AssociationList associations = trans.getTransformationSources();
    associations.clear();
    List biResources = resourceList.getResources();
    Iterator i = biResources.iterator();
    while (i.hasNext()) {
      Object brObj = i.next();
      if ((brObj instanceof OMATable) ||
          (brObj instanceof OMACube)) {
        OMAResourceImpl brObjImpl = (OMAResourceImpl) brObj;
        CMetadata ri = brObjImpl.getOMAObject();
        if (ri != null) {
          associations.add(ri);
        }
      }
    }
    trans.setTransformationSources(associations);
  }

  private void verifyOMRResourcesUsedAreNotBelowMap(RepositoryInterface omr, BusinessModelResourceList resourceList) throws
          ServiceException, RemoteException {
    // When both lists have the same size no check is made; otherwise each original FQID missing
    // from the searched result is reported. For three objects with two found, the missing one
    // throws unless it is a Column.
    List jomaObjects = OMRUtilities.unwrapOMAResources(resourceList.getResources());
    // 8192: search flag passed to the repository lookup
    List verified = OMRUtilities.returnGivenJomaObjectsThatAreAccessibleWhenSearchingRepos(omr, jomaObjects, 8192);

    if (jomaObjects.size() != verified.size()) {
      Map originalJomaObjects = createIdsToJomaObjectsMap(jomaObjects);
      Map verifiedJomaObjects = createIdsToJomaObjectsMap(verified);

      Iterator ids = originalJomaObjects.keySet().iterator();
      while (ids.hasNext()) {
        String fqid = (String) ids.next();
        Root root = (Root) originalJomaObjects.get(fqid);
        if (!(root instanceof Column) && !verifiedJomaObjects.containsKey(fqid)) {
          String error = IQMetadataResourceBundle.getMessageString
                  ("OMRInformationMapPersistor.ObjectIsBelowWhereMapIsBeingStored.fmt.txt",
                   new String[]{root.getCMetadataType(), root.getName()});
          throw new MetadataException(error);
        }
      }
    }
  }

  /**
   * Non-Root entries are dropped, and objects sharing an FQID collapse into one entry, the later
   * one.
   */
  private Map createIdsToJomaObjectsMap(List roots) throws RemoteException {
    Map result = new HashMap();
    Iterator i = roots.iterator();
    while (i.hasNext()) {
      Object o = i.next();
      if (o instanceof Root) {
        Root root = (Root) o;
        result.put(root.getFQID(), o);
      }
    }
    return result;
  }

  private void linkToExternalResources(Transformation trans,
                                       BusinessModelResourceList resourceList,
                                       RepositoryInterface omr,
                                       boolean overwrite) throws
          MetadataException, ServiceException, RemoteException, MdException {
    // Counts OMA and JFS resources, unresolved JFS ones included, to size the Variable list.
    int numberOfResources = 0;
    List biResources = resourceList.getResources();
    Iterator i = biResources.iterator();
    while (i.hasNext()) {
      Object o = i.next();
      if (o instanceof OMAResourceImpl ||
          o instanceof JFSResource) {
        numberOfResources++;
      }
    }
    List varrefs = new ArrayList(trans.getSubstitutionVariables());
    List usableVarrefs = new ArrayList();

    // ensure varrefs is the correct size for the number of resources involved...
    if (numberOfResources >= varrefs.size()) {
      usableVarrefs.addAll(varrefs);
      while (numberOfResources > usableVarrefs.size()) {
        usableVarrefs.add((Variable) newOmrObject("Variable", omr));
      }
    } else { // numberOfResources < varrefs.size()
      usableVarrefs = varrefs.subList(0, numberOfResources);
    }

    List jomaObjects = new ArrayList();
    int j = 0;

    List resources = resourceList.getResources();
    // j advances only for resources that get a BusinessModelResource, while the tag uses the
    // position r in the full list. For [table, unresolved JFS, cube] the table takes Variable 0
    // with tag "XR0" and the cube takes Variable 1 with tag "XR2".
    for (int r = 0; r < resources.size(); r++) {
      Root jomaObject = null;
      Object resourceObject = resources.get(r);
      BusinessModelResource bmr = null;
      if (resourceObject instanceof OMAResourceImpl) {
        OMAResourceImpl brObjImpl = (OMAResourceImpl) resourceObject;
        jomaObject = (Root) brObjImpl.getOMAObject();
        bmr = (BusinessModelResource) resourceObject;
      } else if (resourceObject instanceof JFSResource) {
        JFSResource jbrObjImpl = (JFSResource)resourceObject;
        if (!jbrObjImpl.isUnresolved()) {
          jomaObject = (Root)jbrObjImpl.getMetadataInterface().getRepositoryEntity();
          bmr = (BusinessModelResource) resourceObject;
        }
      }

      if (bmr != null) {
        if (jomaObject != null) {
          jomaObjects.add(jomaObject);
        }
        Variable vr = (Variable)usableVarrefs.get(j);
        String type = "";
        if (resourceObject instanceof OMAResourceImpl) {
          type = ((OMAResourceImpl)resourceObject).getType();
        } else if (resourceObject instanceof JFSResource) {
          type = ((JFSResource)resourceObject).getType();
        }
        // The Variable name is the resource type, two spaces, then its label; the marker tag is
        // what getLinkedExternalResources uses as the key on read.
        String name = type + "  " + bmr.getLabel();
        String tag = "XR" + r;

        vr.setName(name);
        vr.setMarker(tag);
        vr.setDesc(IQMetadataResourceBundle.getStringResource(
                "OMRBriefInformationMapPersistorExternalRefDesc.txt"));
        vr.setAssociatedObject(jomaObject);

        j++;
      }
    }

    // The live association list is cleared and refilled so it holds exactly the usable Variables.
    AssociationList al = trans.getSubstitutionVariables();
    al.clear();
    al.addAll(usableVarrefs);

    // Transformation sources are cleared here; createAssociationsToPhysicalResources refills them
    // afterwards.
    AssociationList oldAssociations = trans.getTransformationSources();
    oldAssociations.clear();
  }

  /**
   * The substitution Variables and the TextStore are collected from the Transformation first, then
   * the brief map is deleted, then those entities. If the entity is not a Transformation, the list
   * stays empty.
   */
  public void delete(OMRBriefInformationMap briefMap) throws
          MetadataException, ServiceException, RemoteException, MdException {
    List associations = new ArrayList();

    CMetadata repositoryEntity = (CMetadata)briefMap.getRepositoryEntity();
    if ( repositoryEntity != null  &&  repositoryEntity instanceof Transformation )
    {
      Transformation curTransform = (Transformation)repositoryEntity;
      associations.addAll(curTransform.getSubstitutionVariables());

      Text textStore = curTransform.getSourceCode();
      if ( textStore != null )
      {
        associations.add(textStore);
      }
    }

    OMIRepositoryInterface omr = (OMIRepositoryInterface)briefMap.getRepository();

    briefMap.superDelete();
    omr.deleteEntities(associations);
    return;
  }

  /**
   * Takes the repository base and reduces it to its short id with getShortId.
   */
  protected static String getReposId(RepositoryInterface ri) throws RemoteException
  {
    // get the current repository base
    String s = ri.getBase();
    return getShortId(s);
  }

  /**
   * Keeps everything after the first dot: "A.B" gives "B", "A.B.C" gives "B.C", and "AB" with no
   * dot is returned unchanged.
   */
  protected static String getShortId(String baseId)
  {
    String result = baseId;

    // the baseId is either a "ShortId" or
    //  a "PhysicalRepositoryId.RepositoryId" ("ShortId")
    int ind = baseId.indexOf('.');
    if (ind != -1)
    {
      result = baseId.substring(ind + 1);
    }

    return result;
  }

  /**
   * Creates a new object of the given type in the repository identified by its short id and
   * returns the CMetadata behind it, which callers cast to the expected type.
   */
  private CMetadata newOmrObject(String type, RepositoryInterface omr) throws ServiceException, RemoteException {
    MetadataInterface mdi = omr.newMetadata(getReposId(omr), "", type);
    return (CMetadata)mdi.getRepositoryEntity();
  }
}
