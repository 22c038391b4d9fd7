package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.DuplicateMetadataException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataNotChangeableException;
import com.ralnoro.iquery.metadata.NamedObjectInterface;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessModelReferenceInfo;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceList;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessRule;
import com.ralnoro.iquery.metadata.business.CompoundFilter;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.DrillThroughToDetail;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Governing;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.RunStoredProcess;
import com.ralnoro.iquery.metadata.impl.DOMUtilities;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.metadata.impl.ListUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.AccessPathToOlapData;
import com.ralnoro.iquery.metadata.physical.AccessPathToRelationalData;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.OlapServer;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.RelationalServer;
import com.ralnoro.iquery.metadata.physical.StoredProcess;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryTable;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.metadata.remote.ClassifierMap;
import com.ralnoro.metadata.remote.LogicalServer;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.storedprocess.metadata.StoredProcessFilter;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;
import com.ralnoro.util.ListFactory;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;

/**The BusinessModelImpl class provides the basic business model implementation
 * that other implementation classes subclass.
 */
public abstract class BusinessModelImpl extends IQObjectConvenience
   implements BusinessModel {

   private BusinessModelImpl parentBusinessModel;
   /**
    * Models based directly on this one. Each is also in listeners.
    */
   private List children = com.ralnoro.util.ListFactory.newList();
   private SessionContextInterface session;
   private IntelligentQueryMetadataServiceInterface metadataService;
   private ServerProperties serverProperties;
   private List listeners = new ArrayList();
   private boolean isReadOnly = false;
   public boolean bogusNewAttrInThisRelease = false;
   private ModelVersion lastPersistedModelVersion = null;
   /**
    * Resources of other models not yet resolved. readBusinessModelResourceUse searches them for
    * xmids that belong to another model.
    */
   private List unresolvedResources = new ArrayList();
   /**
    * During read, maps a business item ID to its placeholder until the real item is read. init()
    * replaces it with an empty map.
    */
   private Map forwardReferences = new HashMap();

   private List dataSources = new ArrayList();
   private List businessRules = new ArrayList();
   private List businessItems = new ArrayList();

   private String label = "";
   private String description = "";
   private String bmid;
   /**
    * Last number handed out by getNewDefaultIDNumber. It is written and read back with the model.
    */
   private long nextDefaultIDNumber = 0;
   private String serverPropertiesID;
   private int initCount = 0;

   public static final String INVALID_LABEL_CHARS = "\\ /";

   private static final String DEFAULT_BMID_PREFIX = "GenericBusinessModelID";

   static final String ELEMENT_BUSINESS_MODEL = "BusinessModel";
   static final String ELEMENT_DATA_SOURCE_LIST = "DataSourceList";
   static final String ELEMENT_BUSINESS_RULE_LIST = "BusinessRuleList";
   static final String ELEMENT_BUSINESS_ITEM_LIST = "BusinessItemList";
   static final String ELEMENT_MODEL_NEWER_THAN_912 = "ModelIsNewerThanRelease_912";

   static final String ATTR_LABEL = "label";
   static final String ATTR_NEXT_DEFAULT_ID = "nextDefaultID";
   public static final String ATTR_VERSION = "ver";
   static final String ATTR_BMID = "bmid";
   static final String ATTR_DESCRIPTION = "desc";
   static final String ATTR_SERVER_PROPS_ID = "serverPropsID";

   private static final String ELEMENT_REFERENCED_BUSINESS_MODELS = "ReferencedBusinessModels";

   static Class businessModelObjectClass;
   static Class businessItemClass;
   static Class businessRuleClass;
   static Class runStoredProcessClass;
   static Class dataSourceClass;
   static Class businessModelResourceClass;

   
   /**Constructs the business model implementation with the specified session and
    * metadata service.
    * @param session the session, must not be null
    * @param mds the metadata service, must not be null
    */
   public BusinessModelImpl(SessionContextInterface session,
                            IntelligentQueryMetadataServiceInterface mds) {
      init(session, mds);
   }


   /**Constructs the business model implementation with the specified parent
    * model.
    * @param parent the parent model, should not be null
    */
   public BusinessModelImpl(BusinessModelImpl parent) {
      init(parent);
   }


   /**Returns the parent, or base, model of this model.
    * @return the base model or null if this model is not based on another 
    * model
    */
   public BusinessModel getParentBusinessModel() {
      return parentBusinessModel;
   }


   /**Returns a list of the models based directly on this business model.
    * @return list of this model's direct children
    */
   public List getChildren() { return ListFactory.newList (children); }

   /**Returns a list of all descendents based on this model.
    * @return the list of all descendents or child models (in order of model 
    * traversal)
    */
   public List getDescendents() {
      // Direct children come first, then each child's descendants in child order. Children A and
      // B, with A1 under A, give [A, B, A1].
      List descendents = ListFactory.newList (children);
      for (int j = 0; j < children.size(); j++) {         
         List grandChildren =
            ((BusinessModelImpl) children.get (j)).getDescendents();
         descendents.addAll (grandChildren);
      }
      return ListFactory.newList (descendents);
   }

   
   /**Adds the child business model to this business model.
    * @param the child business model to add
    */
   void addChildBusinessModel (BusinessModelImpl child) {      
      addChildLink (child);
      child.setParent (this);
   }

   public void removeChild (BusinessModel child) {
      removeChildBusinessModel (child);
   }

   void removeChildBusinessModel (BusinessModel child) {
      unlinkChild (child);
      // Only a child that still points here is orphaned. A child already moved elsewhere just
      // loses the link.
      if (child instanceof BusinessModelImpl &&
          child.getParentBusinessModel() == this) {
         ((BusinessModelImpl) child).orphan();
      }
   }
      
   /**
    * Detaching clears everything. The model is re-initialised with its own session and service, so
    * its contents are emptied and it gets a fresh default ID within what is now its own family.
    */
   void orphan() {
      setParent (null);
      init (getSession(), getMetadataService());
   }
   
   private void unlinkChild (BusinessModel child) {
      children.remove (child);
      listeners.remove (child);
   }

   private void addChildLink (BusinessModel child) {
      // The child is also registered as a listener, so this model's change events reach it. The
      // child relays them to its own listeners through propertyChange.
      if (!children.contains (child)) {
         children.add (child);
         addListener (child);
      }
   }

   /**
    * Moves this model under newParent and keeps its contents and ID, unlike orphan(). The old
    * parent drops both the child link and the listener.
    */
   protected void reParentLinkage (BusinessModelImpl newParent)
      throws MetadataException {
      if (parentBusinessModel != null) {
         parentBusinessModel.unlinkChild (this);
      }
      newParent.addChildLink (this);
      parentBusinessModel = newParent;
   }

   
   /**Sets this parent model of this model to the given model.
    * @param parent the parent model to set
    * @see BusinessModel#setBaseModel
    */
   void setParent (BusinessModelImpl parent) {
      parentBusinessModel = parent;
   }


   /**Method used in both constructors to set members; if override, the default 
    * ID member should be updated after parent model's set/update, which is 
    * done after the parent model is set.  Also, should be included as part of 
    * reset operation. 
    * @param session the session, must not be null
    * @param mds the metadata service, must not be null
    */
   protected void init (SessionContextInterface session, 
                        IntelligentQueryMetadataServiceInterface mds) {
      
      if (session == null) {
         throw new IllegalArgumentException(IQMetadataResourceBundle.
                                            getStringResource("BusinessModelImplSessionNull.txt"));
      }
      if (mds == null) {
         throw new IllegalArgumentException(IQMetadataResourceBundle.
                                            getStringResource("BusinessModelImplSessionNull.txt"));
      }
      this.session = session;
      this.metadataService = mds;
      // Counts calls of both init overloads, including the reset done by orphan().
      initCount++;
      init();
      
      // init() has just cleared bmid, so this model's own former ID is free again.
      bmid = getDefaultID(); 
   }

   
   /**Method used in the parent constructor to set members; if override, the 
    * default ID member should be updated after parent model's set/update, which 
    * is done after the parent model is set.  Also should be included as part of 
    * reset operation.
    * @param parent the parent model, must not be null
    */
   protected void init (BusinessModelImpl parent) {

      if (parent == null) { throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource("BusinessModelImplParentNull.txt")); }
      initCount++;
      // A model moved from another parent is detached first, so it is never the child of two
      // models.
      if (parentBusinessModel != null)
         parentBusinessModel.removeChildBusinessModel (this);
      // Linked to the new parent before init() and getDefaultID(), so the default ID avoids every
      // ID in the new parent's family.
      parent.addChildBusinessModel (this);
      session = parent.getSession();
      metadataService = parent.getMetadataService();
      init();
      bmid = getDefaultID();
   }

   
   /**Method used to reset member variables.
    */
   protected void init() {
      label = "";
      description = "";
      bmid = null;
      nextDefaultIDNumber = 0L;
      lastPersistedModelVersion = null;

      dataSources = new ArrayList();
      businessRules = new ArrayList();
      businessItems = new ArrayList();

      serverProperties = null;
      forwardReferences = new HashMap(); 
      isReadOnly = false;
      unresolvedResources = ListFactory.newList();
   }

   int getInitCount() { return initCount; }

   /**
    * Climbs to the root, then returns the root followed by all its descendants, so every model
    * sharing that root appears once.
    */
   private List getFamily() {
      List family = new ArrayList();
      BusinessModel base = this;
      for (BusinessModel this1 = base; this1 != null;
           this1 = this1.getParentBusinessModel()) {
         base = this1;
      }
      family.add (base);
      List baseDescendents = base.getDescendents();         
      family.addAll (baseDescendents);
      return family;
   }

   public String getFamilyGraph() { return getFamilyStateDebugString(); }

   public String getFamilyStateDebugString() {
      List family = getFamily();
      Element element = null;
      try {
         element = newDocumentWithElementName ("BusinessModelFamilySnapshot");
      } catch (ParserConfigurationException e) {
         return null;
      }
      Iterator iter = family.iterator();
      while (iter.hasNext()) {
         BusinessModelImpl model = (BusinessModelImpl) iter.next();
         try {
            model.write (element);
         } catch (MetadataException e) {
            setAttr (newSubelement (element, "ExceptionWritingBusinessModel"),
                     "exceptionMsg", e.toString());
         }
      }
      return DOMUtilities.toString (element);
   }
   
   private List getFamilyIDs() {
      List family = getFamily();
      return getIDsFromListOfBMs (family);
   }

   private List getLineage() {
      // This model first, then each base up to the root.
      List lineage = new ArrayList();
      BusinessModel nextInLineage = this;
      lineage.add (nextInLineage);
      nextInLineage = getParentBusinessModel();
      while (nextInLineage != null) {
         lineage.add (nextInLineage);
         nextInLineage = nextInLineage.getParentBusinessModel();
      }
      return lineage;
   }

   private List getLineageIDs() {
      List lineage = getLineage();
      return getIDsFromListOfBMs (lineage);
   }

   private boolean areLineageIDsUnique() {
      return !ListUtilities.hasDuplicates (getLineageIDs());
   }

   private static List getIDsFromListOfBMs (List bms) {
      List ids = new ArrayList();
      Iterator iter = bms.iterator();
      while (iter.hasNext()) {
         BusinessModel nextModel = (BusinessModel) iter.next();
         ids.add (nextModel.getID());
      }
      return ids;
   }

   /**
    * Picks the first ID not used anywhere in the family, meaning the root plus all its
    * descendants, this model included. The order tried is "GenericBusinessModelID", then the same
    * with "_1", "_2" and so on. With the first two taken, the result ends in "_2".
    */
   private String getDefaultID() {
      List familyIDs = getFamilyIDs();
      String bmidToUse = DEFAULT_BMID_PREFIX;

      int nameNumber = 1;
      boolean isUnique = !familyIDs.contains (bmidToUse);
      while (!isUnique) {
         bmidToUse = DEFAULT_BMID_PREFIX + "_" + nameNumber++;
         isUnique = !familyIDs.contains (bmidToUse);
      }
      return bmidToUse;
   }

   public abstract BusinessModelReferenceInfo getReferenceInfo();

   /**Returns whether this instance is based upon the parameter business model.
    * @param model a business model
    * @return true if this instance is based upon (has a parent) the parameter 
    * model
    */
   boolean isBasedUpon (BusinessModel model) {
      BusinessModel parent = this;
      while ((parent != null) && (model != parent)) {
         parent = parent.getParentBusinessModel();
      }
      return parent != null;
   }
   
   /**
    * Pre-increment, so the first number handed out after a reset is 1. The counter is persisted as
    * nextDefaultID.
    */
   long getNewDefaultIDNumber() { return ++nextDefaultIDNumber;   }

   /**Returns the label set on this business model or an empty string if no 
    * value was set.
    * @return the label set on the business model
    */
   public String getLabel() { return label; }

   /**Sets the label of the business model.
    * @param label
    * @exception MetadataException if the label contains an invalid character
    */
   public void setLabel (String label) throws MetadataException {
      readOnlyCheck();
      if (isValidLabel (label)) {
         // The label is stored trimmed, as validated.
         this.label = label != null ? label.trim() : label;
         fireChangeEvent ("label changed");
         return;
      }
      Object args[] = { label, INVALID_LABEL_CHARS };
      throw new MetadataException (IQMetadataResourceBundle.getMessageString("MapFolder.InvalidLabel.txt", args));
   }

   public boolean isValidLabel (String label) {
      // Null is invalid. After trimming, any '/' or '\\' makes the label invalid.
      if (label == null) {
         return false;
      }
      label = label.trim();
      boolean isValid = true;
      for (int j = 0; j < label.length(); j++) {
         char testChar = label.charAt (j);
         if (testChar == '/' || testChar == '\\') {
            isValid = false;
            break;
         }
      }
      return isValid;
   }
      

   /**Gets the user description set on this business model.
    * @return the user description set on this business model
    */
   public String getDescription() { return description; }

   /**Sets the user description for this business model.
    * @param desc the new description, or null
    */
   public void setDescription (String description) {
      readOnlyCheck(); this.description = description;
      fireChangeEvent ("description changed"); }

   /**Returns a String indentifying that this objects is a BusinessModelImpl as
    * well as the business model label and ID.
    * @retun this identity string
    */
   public String getIdentityString() {
      String fmt = IQMetadataResourceBundle.getMessageString
         ("IdentityStringThreeArgs.fmt.txt",
          new String[] { getWriteElementName(),
                         getLabel(),
                         getID() });
      return fmt;
   }
   
   /**Returns whether this business model is read-only: it can be assigned to
    * an information map but cannot be changed.
    * @see BusinessModel#isReadOnly
    */
   public boolean isReadOnly() { return isReadOnly; }

   /**Throws an exception if this business model cannot be changed; perform this 
    * check at the start of business model mutator operations.
    * @exception MetadataNotChangeableException if the business model is 
    * read-only
    */
   protected void readOnlyCheck() throws MetadataNotChangeableException {
      if (isReadOnly()) {
         throw new MetadataNotChangeableException(IQMetadataResourceBundle.getStringResource("BusinessModelImplReadOnlyErrror.txt"), 1);
      }
   }

   /**Returns the parent, or base, model of this model.
    * @return the base model or null if this model is not based on another
    * model
    */
   public BusinessModel getBaseModel() { return getParentBusinessModel(); }

   /**Returns whether this instance may be persisted to a stream.  This is only
    * a quick check and none of the primitives are evaluated.  A business model
    * cannot be persisted if any of its important attributes are invalid or if it
    * contains an unpersistable business model object, for example.  If this
    * method returns false, see the reasons provided by {@link #getReasonsNotPersistable}.
    * @return true if this object may be persisted; false otherwise
    * @see #getReasonsNotPersistable
    */
   public boolean isPersistable() {
      return getReasonsNotPersistable().size() == 0; 
   }

   public List getReasonsNotPersistable() {
      ArrayList reasons = new ArrayList();
      // The codes used are: null ID is reason 1, 3; duplicate IDs along the base chain are 1, 25;
      // each object with a null or clashing ID is 1, 1. Each contained object's own reasons are
      // then appended.
      if (bmid == null) {
         String arg = getLabel();
         String args[] = { arg };
         reasons.add (new Reason (this, 1, 3, "BusinessModelImplIDOfModel.fmt.txt", args));
      }
      if (!areLineageIDsUnique()) {
         String arg = " " + getLineageIDs();
         String args[] = { arg };
         reasons.add (new Reason (this, 1, 25, "BusinessModelImplParentChildDuplicates.fmt.txt", args));
      }
         
      if (businessModelObjectClass == null) {
         businessModelObjectClass = loadClass("com.ralnoro.iquery.metadata.business.BusinessModelObject"); }
      List invalidIDObjects = getObjectsWithInvalidIDs (businessModelObjectClass);
      for (int i = 0; i < invalidIDObjects.size(); i++) {
         BusinessModelObject invalidIDObject =
            (BusinessModelObject) invalidIDObjects.get (i);
         String arg = invalidIDObject.getLabel();
         String args[] = { arg };
         reasons.add (new Reason (invalidIDObject, 1, 1,  "BusinessModelImplIDNullOrConflicts.fmt.txt", args));
      }
      
      List containedObjects = getAllContainedObjects();
      for (int j = 0; j < containedObjects.size(); j++) {
         BusinessModelObjectImpl containedObject =
            (BusinessModelObjectImpl) containedObjects.get (j);
         List containedObjectReasonsNotPersistable = 
            containedObject.getReasonsNotPersistable();
         reasons.addAll (containedObjectReasonsNotPersistable);
      }
      return reasons;
   }
      
   protected void errorWhenNotPersistable() throws MetadataException {
      List errorReasons = getReasonsNotPersistable();
      int numErrorReasons = errorReasons.size();
      if (numErrorReasons > 0) {
         // Every reason is logged, then the identity strings of all own business items, before the
         // exception carrying all reasons is thrown.
         int i;
         for (i = 0; i < numErrorReasons; i++) {
            Reason reason = (Reason) errorReasons.get (i);
            String reasonText = reason.getReasonString();
            Logger.error (reasonText, this);
         }
         String arg = "";
         if (businessItemClass == null) {
            businessItemClass = loadClass("com.ralnoro.iquery.metadata.business.BusinessItem"); }
         List businessItems = getObjects (false, businessItemClass);
         for (i = 0; i < businessItems.size(); i++) {
            BusinessModelObjectImpl nextBI =
               (BusinessModelObjectImpl) businessItems.get (i);
            if (arg.length() > 0) { arg += ","; }
            arg += nextBI.getIdentityStringWithHashCode();
         }
         String argArray[] = { arg };
         String bisMsg =
         IQMetadataResourceBundle.getMessageString("BusinessModelImpl.ObjsInThisModel.fmt.txt", argArray);
         Logger.error (bisMsg, this);

         String identity = getIdentityString();
         String reasons = errorReasons.toString();
         String argArray2[] = { identity, reasons };
         String msg = IQMetadataResourceBundle.getMessageString("BusinessModelImpl.NotPersistable.fmt.txt", argArray2);
         Logger.error (msg, this);
         throw new MetadataException (msg);
      }
   }
   
   /**Returns the business model that has the given business model ID within
    * the set of models consisting of this business model and its 
    * recursively-traversed base models.  The default implementation traverses
    * through the set of base models checking the ID of each business model that
    * has a base model; a valid implementation can directly query the metadata 
    * using the ID.
    * @param bmid the business model ID
    * @return the business model with the given ID, possibly this instance
    * @exception IllegalArgumentException if bmid is null; returns null if no 
    * business model in the applicable set has the ID (rather than throwing 
    * exception)
    * @exception MetadataException if more than one business model in the set has
    * the given ID
    */
   BusinessModel getBusinessModelWithID (String bmid)
      throws MetadataException, IllegalArgumentException {
      if (bmid == null) {
         throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource("BusinessModelImplNullId.txt"));
      }

      // Walks this model and its bases, skipping null IDs. At most one of them may match,
      // otherwise a DuplicateMetadataException with reason codes 8 and 25 is thrown.
      BusinessModel model = null;
      BusinessModel nextModel = this;
      while (nextModel != null) {
         String nextBMID = nextModel.getID();
         if ((nextBMID != null) && (nextBMID.equals (bmid))) {
            if (model == null) {
               model = nextModel; }
            else {
               String errorMsg =
                  IQMetadataResourceBundle.getMessageString
                  ("BusinessModelImplMultipleModelsInChain.fmt.txt",
                   new String[] { bmid });
               DuplicateMetadataException dupEx =
                  new DuplicateMetadataException (errorMsg, 1);
               Reason dupReason =
                  new Reason (this, 8, 25, dupEx);
               dupEx.setReason (dupReason);
               throw dupEx;
            }
         }
         nextModel = nextModel.getBaseModel();
      }
      return model;
   }
   
   /**Returns the data locale of the business model.
    * @return the parent model's data locale or null if this model has no
    * parent model
    */
   public Locale getDataLocale() {
      // The locale comes only from the base chain, so a model without a base returns null here.
      Locale locale = null;
      BusinessModel parent = getParentBusinessModel();
      if (parent != null) {
         locale = parent.getDataLocale();
      }
      return locale;
   }

   /**Constructs a new data source for the given table.
    * @param server the relational server 
    * @param schema the schema, can be null for servers without schemas
    * @param table the table
    * @return the new table data source, not added to the business model
    */
   public DataSourceTable newDataSourceTable (RelationalServer server, 
                                              RelationalSchema schema,
                                              Table table)  
      throws MetadataException {
      return newDataSourceTable (new AccessPathToRelationalData
                                 (server, schema), table);
   }
      
   /**Constructs a new data source for the given table with the given access
    * path.
    * @param accessPath the relational access path
    * @param table the table
    * @return the new table data source, not added to the business model
    */
   public DataSourceTable newDataSourceTable (AccessPathToRelationalData accessPath,
                                              Table table) 
      throws MetadataException {
      readOnlyCheck();
      return new DataSourceTableImpl (this, accessPath, table);
   }

   /**Constructs a new table data source representing a custom user relational
    * query.
    * @param customQuery the custom, relational query
    * @return the new datat source, not added to the business model
    */
   public DataSourceRelationalQuery newDataSourceRelationalQuery (BusinessQuery customQuery) throws MetadataException {
      readOnlyCheck();
      return new DataSourceRelationalQueryImpl (this, customQuery);
   }
   
   /**Constructs a new, empty data source for a table; see {@link BusinessModel#newDataSourceTable(RelationalServer,RelationalSchema,Table)}.
    * @return the empty table data source, not added to the business model
    */
   DataSourceTable newDataSourceTable() {
      return new DataSourceTableImpl (this);
   }

   DataSourceTable newUnresolvedDataSourceTable (String id,
                                                 String label,
                                                 String xmid) {
      return new DataSourceTableImpl (this, id, label, xmid);
   }

   /**Constructs a new data source for the given cube.
    * @param server the OLAP server
    * @param schema the schema
    * @param cube the cube
    * @return the new cube data source, not added to the business model
    */
   public DataSourceCube newDataSourceCube (OlapServer server, 
                                            OlapSchema schema,
                                            Cube cube)  
      throws MetadataException {
      return newDataSourceCube (new AccessPathToOlapData
                                 (server, schema), cube);
   }

   /**Constructs a new data source for the given cube with the given access
    * path.
    * @param accessPath the path to the data
    * @param cube the cube
    * @return the new cube data source, not added to the business model
    */
   public DataSourceCube newDataSourceCube (AccessPathToOlapData accessPath,
                                            Cube cube)
      throws MetadataException {
      readOnlyCheck();
      return new DataSourceCubeImpl (this, accessPath, cube);
   }
   
   /**Constructs an empty cube data source.
    * @return a new, empty data source for a cube, not added to the business
    * model
    */
   public DataSourceCube newDataSourceCube() {
      return new DataSourceCubeImpl (this);
   }
      
   public DataSourceCube newUnresolvedDataSourceCube (String id, 
                                                      String label,
                                                      String xmid) {
      return new DataSourceCubeImpl (this, id, label, xmid);
   }
      

   /**Adds the given data source to the end of the business model data sources.
    * @param dataSource the new data source, must not be null and be compatible 
    * with all of this model's existing data sources
    * @exception MetadataException if the parameter is not compatible or the
    * business model extends another business model
    */
   public void addDataSource (DataSource ds) throws MetadataException {
      addDataSource (dataSources.size(), ds);
   }
   
   /**Adds the given data source to the given index in the business model data 
    * sources.
    * @param index the index position, if greater than the number of data 
    * sources or less than zero then the data source is added to the end
    * @param dataSource the new data source, must not be null and be compatible 
    * with all of this model's existing data sources
    * @exception MetadataException if the parameter is not compatible or the
    * business model extends another business model
    */
   public void addDataSource (int index, DataSource ds) throws MetadataException {
      // The null check comes before the read-only check, so null throws IllegalArgumentException
      // even on a read-only model.
      if (ds == null) {
         throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource("BusinessModelImplNullDataSource.txt"));
      }
      // Only a model without a base model may own data sources.
      if (parentBusinessModel != null) {
         throw new MetadataException(IQMetadataResourceBundle.getStringResource("BusinessModelImplExtendedNotSupported.txt"));
      }
       
      readOnlyCheck();
      // A data source already present is ignored and fires no event.
      if (dataSources.contains (ds)) {
         return; }
      boolean isAddAllowed = isDataSourceCompatible (ds);
      if (isAddAllowed) {
         // With 3 data sources, index 3 appends, and so do index 7 and index -1.
         if (index >= 0 && index <= dataSources.size()) {
            dataSources.add (index, ds);
         } else {
            dataSources.add (ds);   // add to end of list
         }
         fireChangeEvent ("data sources changed");
      }
      else {
         throw new MetadataException
            (IQMetadataResourceBundle.getStringResource
             ("BusinessModelImplDataSourceNotAdded.txt")); }
   }

   
   /**Returns whether the parameter data source is compatible with each of the
    * existing data sources belonging to this business model.
    * @param ds the data source to test for compatibility
    * @return true if the parameter is compatible with this model's data sources
    */
   public boolean isDataSourceCompatible (DataSource ds) {

      // With no data sources any data source is compatible. Otherwise each existing one must
      // accept it, stopping at the first refusal.
      boolean result = true;
      Iterator iter = dataSources.iterator();
      while (result && iter.hasNext()) {
         DataSourceImpl nextDS = (DataSourceImpl) iter.next();
         result = nextDS.isCompatibleWith (ds);
      }
      return result;
   }

   /**Returns whether the parameter BusinessRule is compatible with this model.
    * A rule that is not a RunStoredProcess is always compatible; a RunStoredProcess
    * is compatible only if its stored process is among the stored processes
    * available to this model.
    * @param rule the rule to test for compatibility
    * @return true if the rule is compatible
    * 
    */
   public boolean isBusinessRuleCompatible (BusinessRule rule) throws MetadataException 
   {
      if(!(rule instanceof RunStoredProcess))
         return true;
      RunStoredProcess rsp = (RunStoredProcess) rule;
      StoredProcess sp = rsp.getStoredProcess();
      // A RunStoredProcess with no stored process is incompatible. Otherwise its stored process
      // must match an available one by repository ID.
      boolean isSPValid = false;
      if (sp != null) {
          StoredProcessInterface desiredSpi = rsp.getStoredProcess().getStoredProcessInterface();
          List applicableStoredProcesses = getAvailableStoredProcesses();
          for (int i = 0; i < applicableStoredProcesses.size(); i++) {
              StoredProcessInterface spi = (StoredProcessInterface) applicableStoredProcesses.get (i);
              try {
                  if (_same (spi.getReposId(), desiredSpi.getReposId())) {
                      isSPValid = true;
                      break;
                  }
              }
              catch (RemoteException re) {
                  Logger.debug ("RemoteException while testing for stored process compatibility.", this, re);
              }
          }
      }
      
      return isSPValid;
   }

   
   /**Removes the given data source from the business model.
    * @param ds the data source to remove, must not be null
    * @return a list of all objects containing references to the data source.
    * @exception MetadataException if the business model is read-only
    */
   public List removeDataSource (DataSource ds) throws MetadataException {
      readOnlyCheck();
      Utils.ensureNonNullArgument (ds);
      List referencingItemsRemoved = new ArrayList();
      if (dataSources.contains (ds)) {
         if (businessItemClass == null) {
            businessItemClass = loadClass("com.ralnoro.iquery.metadata.business.BusinessItem"); }
         referencingItemsRemoved.addAll
            (getObjectsBasedOn (ds, businessItemClass));
         if (businessRuleClass == null) {
            businessRuleClass = loadClass("com.ralnoro.iquery.metadata.business.BusinessRule"); }
         referencingItemsRemoved.addAll
            (getObjectsBasedOn (ds, businessRuleClass));

         // With the last data source going, every RunStoredProcess rule is removed as well. Stored
         // processes are matched against a data source's logical server, and none would be left.
         if (dataSources.size() == 1) {
             if (runStoredProcessClass == null) {
                 runStoredProcessClass = loadClass("com.ralnoro.iquery.metadata.business.RunStoredProcess"); }
             referencingItemsRemoved.addAll
                (getObjects (false, runStoredProcessClass));
         }
         // Rules and items based on the data source are removed from both lists. This covers items
         // using its columns, or for a cube its dimensions, hierarchies, levels and measures. The
         // returned list tells the caller what went.
         dataSources.remove (ds);
         businessRules.removeAll (referencingItemsRemoved);
         businessItems.removeAll (referencingItemsRemoved);
         fireChangeEvent ("data sources changed");
      }
      // Clearing the cache makes the next getServerProperties() recompute instead of returning
      // properties of a removed source.
      if (dataSources.size() == 0)
         serverProperties = null;
         
      return referencingItemsRemoved;
   }

   /**Returns a structure of data that describes this business model for query
    * and map creation purposes; the data source provides the basis for the
    * business model structure.
    * @return the structure describing this model
    */
   public StructureOfData getStructure() {
      StructureOfData structureOfData = null;
      // The first own data source decides. Without one, the base model's structure is used, and a
      // root with no data sources reports neither OLAP nor relational.
      if (dataSources.size() > 0) {
         DataSource dataSource = (DataSource) dataSources.get (0);
         structureOfData = dataSource.getStructure ();
      }
      else if (this.parentBusinessModel != null) {
         structureOfData = this.parentBusinessModel.getStructure ();
      }
      else {
         structureOfData = new StructureOfData();
         structureOfData.setIsOLAP (false);
         structureOfData.setIsRelational (false);
      }
      return structureOfData;   
   }

   /**Returns properties of the server in the data source.  
    * @return the properties (user defined functions, summary functions) for the 
    * server
    */
   public ServerProperties getServerProperties() throws MetadataException {
      // Computed once and cached. The cache is dropped by init() and when no data source is left.
      if (serverProperties == null) {        
         serverProperties = computeServerProperties();
      }
      return serverProperties;
   }

   public List getAvailableStoredProcesses () throws MetadataException
   {
       List sps = new ArrayList();
       try
       {
           if (dataSourceClass == null)
           {
               dataSourceClass = loadClass("com.ralnoro.iquery.metadata.business.DataSource");
           }
           // Only the first data source, looked up including base models, decides the logical
           // server. With no data source or no logical server the result is empty.
           List dataSources = getObjects (true, dataSourceClass);
           if (dataSources.size() < 1)   return sps;
           DataSource ds = (DataSource)dataSources.get (0);
           LogicalServerInterface logicalServer = ds.getAbstractAccessPath ().getLogicalServer ();
           if (logicalServer == null)   return sps;
           StoredProcessFilter filter = new StoredProcessFilter();
           OMIRepositoryInterface repository = (OMIRepositoryInterface) logicalServer.getRepository ();
           List sprocs = repository.search (filter);
           for (int loop = 0; loop < sprocs.size(); loop ++)
           {
               com.ralnoro.services.storedprocess.metadata.StoredProcess sproc =
                  (com.ralnoro.services.storedprocess.metadata.StoredProcess) sprocs.get (loop);
  
               ClassifierMap repositoryEntity = (ClassifierMap)sproc.getRepositoryEntity ();
               List listComputeLocations = new ArrayList(repositoryEntity.getComputeLocations ());
               boolean compatibleServerFound = false;
               Iterator iterComputeLocs = listComputeLocations.iterator ();
               // A stored process is kept if any of its compute locations is a LogicalServer whose
               // FQID equals the logical server's repository ID. The loop stops at the first
               // match, so each one is added once.
               while (iterComputeLocs.hasNext() && !compatibleServerFound)
               {
                   Object objComputeLocation = iterComputeLocs.next ();
                   if (objComputeLocation instanceof LogicalServer)
                   {
                       LogicalServer compLoc = (LogicalServer) objComputeLocation;
                       if (logicalServer.getReposId().equals (compLoc.getFQID ()) )
                       {
                           compatibleServerFound = true;
                           sps.add (sproc);
                       }
                   }
               }
           }
       }
       catch (ServiceException se1)
       {
           throw new MetadataException (se1, IQMetadataResourceBundle.getStringResource ("BusinessModelImplUnableToGetStoredProcesses.txt"));
       }
       catch (RemoteException re)
       {
           throw new MetadataException (re, IQMetadataResourceBundle.getStringResource ("BusinessModelImplUnableToGetStoredProcesses.txt"));
       }
       catch (MdException me)
       {
           throw new MetadataException (me, IQMetadataResourceBundle.getStringResource ("BusinessModelImplUnableToGetStoredProcesses.txt"));
       }
       return sps;
   }
   
   private ServerProperties computeServerProperties() throws MetadataException {
      ServerProperties properties = null;
      if (dataSourceClass == null) {
         dataSourceClass = loadClass("com.ralnoro.iquery.metadata.business.DataSource");
      }
      List dataSources = getObjects (true, dataSourceClass);
      if (dataSources.size() > 0) {
         Iterator iter = dataSources.iterator();
         // The first data source whose server yields properties wins, own ones before those of
         // bases. When none does, the base model's properties are used below.
         while ((properties == null) && iter.hasNext()) {
            DataSource dataSource = (DataSource) iter.next();
            properties = 
               metadataService.getPropertiesForServer (session, 
                                                       dataSource.getServer());
         }
      }
      else {
         Logger.warn(IQMetadataResourceBundle.getStringResource("BusinessModelImplNoDataSources.txt"), this); 
      }
      
      if (properties == null && getParentBusinessModel() != null) {
            properties = getParentBusinessModel().getServerProperties();
      }
      
      return properties;
   }


   /**Constructs a new, empty join with no items from it.
    * @return a join attached to this business model
    */
   public Join newJoin() throws MetadataException {
      readOnlyCheck();
      return new JoinImpl (this);
   }

   Join newUnresolvedJoin(String id, String label, String xmid) {
      return new JoinImpl (this, id, label, xmid);
   }

   /**Constructs a new, empty governing object.
    * @return a governing object attached to this business model
    */
   public Governing newGoverning() throws MetadataException {
      readOnlyCheck();
      return new GoverningImpl (this);
   }

   Governing newUnresolvedGoverning(String id, String label, String xmid) {
      return new GoverningImpl (this, id, label, xmid);
   }
   
   /**Constructs a new stored process object.
    * @return a stored process attached to this business model
    */
   public RunStoredProcess newRunStoredProcess() throws MetadataException {
      readOnlyCheck();
      return new RunStoredProcessImpl (this);
   }

   RunStoredProcess newUnresolvedRunStoredProcess(String id, 
                                                  String label, 
                                                  String xmid) 
      throws MetadataException {
      return new RunStoredProcessImpl (this, id, label, xmid);
   }

   /**Constructs a new, empty drill to detail with no items from it.
    * @return a drill to detail object attached to this business model
    */
   public DrillThroughToDetail newDrillThroughToDetail() throws MetadataException {
      readOnlyCheck();
      return new DrillThroughToDetailImpl (this);
   }

   DrillThroughToDetail newUnresolvedDrillThroughToDetail(String id, String label, String xmid) throws MetadataException {
      return new DrillThroughToDetailImpl (this, id, label, xmid);
   }
   
   
   /**Adds the given business rule to the list of business rules.
    * @param businessRule the new business rule, must not be null
    */
   public void addBusinessRule (BusinessRule businessRule) 
      throws MetadataException {
      addBusinessRule (businessRules.size(), businessRule);
   }


   /** Adds the given business rule to the list of business rules at the given index.
     * @param index the index position, if greater than the current number of business rules or less than zero then the business rule is added to the end 
    * @param businessRule the new business rule, must not be null
    */
   public void addBusinessRule (int index, BusinessRule businessRule) throws MetadataException {
      if (businessRule == null) {
         throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource("BusinessModelImpl.NullBusinessRule.txt"));
      }
      //can't add join to a business model that extends another business model
      if (parentBusinessModel != null && businessRule instanceof Join) {
         throw new MetadataException(IQMetadataResourceBundle.getStringResource("BusinessModelImplActionNotSupported.txt"));
      }
         
      readOnlyCheck();
      // A rule already present is ignored and fires no event.
      if (businessRules.contains (businessRule)) {
         return;
      }
      boolean isAddAllowed = isBusinessRuleCompatible (businessRule);
      if (isAddAllowed) {
         // Same index rule as addDataSource: an index outside 0..size appends.
         if (index >=0 && index <= businessRules.size()) {
            businessRules.add (index, businessRule);
         } else {
            businessRules.add (businessRule);   // add to end of list
         }
         fireChangeEvent ("business rules changed");
      }
      else {
         throw new MetadataException(IQMetadataResourceBundle.getStringResource("BusinessModelImplBusinessRuleNotAdded.txt")); 
      }
   }
   
   /**Removes the given business rule from the list of business rules.
    * @param businessRule the business rule, must not be null
    */
   public void removeBusinessRule(BusinessRule businessRule) 
      throws MetadataException {
      if (businessRule == null) {
         throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource("BusinessModelImpl.NullBusinessRule.txt"));
      }
      readOnlyCheck();
      if (!businessRules.contains (businessRule)) {
         return;
      }
      businessRules.remove (businessRule);
      fireChangeEvent ("business rules changed");
   }
   
   
   /**Creates a new data item.
    * @return the data item, not added to the business model
    */
   public DataItem newDataItem() throws MetadataException {
      readOnlyCheck();
      return new DataItemImpl (this);
   }

   /**Creates a new data item referencing the physical Resource or DataItem with
    * the given ID.
    * @param prid the physical resource or data item to reference or the empty 
    * string
    * @param label the business label or the empty string
    * @param id the sub business model ID or the empty string; must not be 
    * begin with a period nor have the period delimiter more than once; should 
    * not contain nor begin or end with any invalid character listed in 
    * {@link BusinessModel#INVALID_ID_CHARS} which includes the period 
    * delimiter; must eventually be set to a unique ID before the data item may 
    * be persisted
    * @return the data item with the label and unique ID referencing the 
    * physical resource with the given PRID or INSTANCEID (if the resource was 
    * persisted to metadata)
    */
   public DataItem newUnresolvedDataItem (String prid,
                                          String label,
                                          String id) {
      return new DataItemImpl (this, prid, label, id);
   }
      
   /**Creates a new data item reference for the given data item.  A data item 
    * reference is not associated with a physical resource or expression so 
    * using it in a query requires substituting a resource for it.  The label 
    * set on this item is the same as the referenced data item.
    * @param dataItem the data item whose resource is the basis for this item,
    * can be null
    * @return the data item reference with the parameter as the referenced data 
    * item, the default format, and the label and ID set as mentioned, but 
    * associated with no physical resource or expression; not added to this 
    * business model
    */
   public DataItemReference newDataItemReference (DataItem dataItem) 
      throws MetadataException {
      readOnlyCheck();
      return new DataItemReferenceImpl (this, dataItem);
   }

   /**Returns an unresolved data item reference with the given prid, label and id.
    */
   DataItemReference newUnresolvedDataItemReference(String prid,
                                                    String label,
                                                    String id) {
      return new DataItemReferenceImpl (this, prid, label, id);
   }

   private DataItemReference newDataItemReference() {
      return new DataItemReferenceImpl (this);
   }
   
   /**Returns a newly constructed filter item.
    * @return the filter item
    */      
   public FilterItem newFilterItem() throws MetadataException {
      readOnlyCheck();
      return new FilterItemImpl (this);
   }
   
   FilterItem newUnresolvedFilterItem (String prid,
                                       String label,
                                       String id) {
      return new FilterItemImpl (this, prid, label, id);
   }

   public CompoundFilter newCompoundFilter() throws MetadataException {
      readOnlyCheck();
      return new CompoundFilterImpl (this);
   }

   CompoundFilter newUnresolvedCompoundFilter(String prid, 
                                              String label, 
                                              String id) {
      return new CompoundFilterImpl (this, prid, label, id);
   }

   
   Prompt newUnresolvedPrompt(String prid, String label, String id) {
      return new PromptImpl (this, prid, label, id);
   }

   /**Returns a new prompt with no prid, label, or id value.
    */
   public Prompt newPrompt() throws MetadataException {
      readOnlyCheck();
      return new PromptImpl (this);
   }
      

   /**Adds the business item in the last position of the business items list.
    * @param businessItem the business item to add, must not be null
    */
   public synchronized void addBusinessItem (BusinessItem businessItem) 
      throws MetadataException {
      addBusinessItem (businessItems.size(), businessItem); }

   /**Adds the business item in the specified position of the business items 
    * list.
    * @param index the index position in the business items list
    * @param businessItem the business item to add, must not be null
    */
   public synchronized void addBusinessItem (int index, 
                                             BusinessItem businessItem) 
      throws MetadataException {
      if (businessItem == null) {
         throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource("BusinessModelImplNoBusinessItem.txt"));
      }
      // The item must report this very model, compared by identity, as its business model.
      if (businessItem.getBusinessModel() != this) {
         throw new MetadataException(IQMetadataResourceBundle.getStringResource("BusinessModelImplBusinessItemNotCreated.txt"));
      }
         
      readOnlyCheck();
      if (businessItems.contains (businessItem)) {
         return;
      }
      // The index is not range-checked here. Outside 0..size the list throws
      // IndexOutOfBoundsException.
      businessItems.add (index, businessItem);
      fireChangeEvent ("business items changed"); 
   }

   /**Removes the business item and all object based upon it from the business 
    * items list.
    * @param businessItem the business item to remove, must not be null
    * @return a list of business model objects that were removed
    */
   public synchronized List removeBusinessItem (BusinessItem businessItem) 
      throws MetadataException { 
      if (businessItem == null) { throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource("BusinessModelImplNoBusinessItem.txt")); } 
   
      if (businessItem.getBusinessModel() != this) { throw new MetadataException(IQMetadataResourceBundle.getStringResource("BusinessModelImplBusinessItemNotCreated.txt")); }
     

      readOnlyCheck();
      if (businessItemClass == null) {
         businessItemClass = loadClass("com.ralnoro.iquery.metadata.business.BusinessItem"); }
      // Items based on the removed one go with it and are returned. The item itself is not in the
      // returned list, and the change event fires even if it was not present.
      List removedObjects = getObjectsBasedOn (businessItem, businessItemClass);
      if (removedObjects.size() > 0) {
         businessItems.removeAll (removedObjects);
      }
      businessItems.remove (businessItem);
      fireChangeEvent ("business items changed");
      return removedObjects; 
   }

   
   public boolean contains (BusinessModelObject object) {
      if (object == null) { throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource("BusinessModelImplIllegalAPI.txt")); }
      boolean contains = false;
      if (contains || dataSources.contains (object)) {
         contains = true; }
      if (contains || businessRules.contains (object)) {
         contains = true; }
      if (contains || businessItems.contains (object)) {
         contains = true; }
      return contains;
   }


   /**Returns operation equivalent to {@link #contains()} but also containing
    * dependencies in base model; i.e., the result is true if the given object is
    * in this model's business model logic or is in the business model logic of 
    * a base model for this model or a base model of a base model, etc.  Models 
    * are recursively resolved until a model has no base model, and for each 
    * business model the set of business model objects is traversed.
    */
   public boolean contains (boolean mustResolveDependencies, 
                            BusinessModelObject object) {
      boolean contains = contains (object);
      // Base models are searched only when asked and only if the object is not found locally.
      if (!contains && mustResolveDependencies) {
         if (parentBusinessModel != null) {
            contains = 
               parentBusinessModel.contains (mustResolveDependencies, object); }
      }
      return contains;
   }

   /**Sets the business items in order given in the input list.  
    * @param businessItems the new business items; if an object in the list is 
    * not a business item an exception occurs
    * @exception MetadataException if any object in the list is not a business 
    * item or was not created by this business model
    */
   public synchronized void setBusinessItems (List businessItems) 
      throws MetadataException {
      readOnlyCheck();
      List list = Utils.getGoodInputList (businessItems);
      // Every element is checked before the list is cleared, so a rejected input leaves the
      // current items in place.
      Iterator iter = list.iterator();
      while (iter.hasNext()) {
         Object item = iter.next();
         if (!(item instanceof BusinessItem)) {
            throw new MetadataException (IQMetadataResourceBundle.getStringResource("BusinessModelImplNonBusinessItem.txt")); }

         if (((BusinessItem) item).getBusinessModel() != this) {
            throw new MetadataException(IQMetadataResourceBundle.getStringResource("BusinessModelImplGivenBusinessItemNotCreated.txt"));
         }
      }
      this.businessItems.clear();
      this.businessItems.addAll (list);
      fireChangeEvent ("business items changed"); 
   }
   
   /** Gets a list of business model objects that is based on the given resource and is an instance of 
    * the given class.  References that are ambiguous at the time of analysis such as DataItemReferences 
    * that reference the given data source are included in the list.
    * @param bizObject, the business model object being used to find objects which are based on it
    * @param coice, the class of business objects desired to be returned in the resulting list
    * @return the list of business model objects that are based on the given resource and the given class
    */
   public List getObjectsBasedOn(BusinessModelObject bizObject, Class choice) 
      throws MetadataException {
      List objectsBasedOn = new ArrayList();     
      Class modelObjectClass =
         choice == null ? 
         (businessModelObjectClass == null ? 
          (businessModelObjectClass = loadClass("com.ralnoro.iquery.metadata.business.BusinessModelObject")) 
          : businessModelObjectClass) : choice;

      boolean isDataSourceAsResource = bizObject instanceof DataSource;
      List basedOnResources = new ArrayList(); 
      basedOnResources.add (bizObject);
      
      // If a DS is part of the base resource we need to look for all resources it supports
      // contained in business logic which may require those resources
      if(isDataSourceAsResource) {
         if (bizObject instanceof DataSourceTable)
         {
            DataSourceTable dst = (DataSourceTable)bizObject;
            basedOnResources.addAll(dst.getColumns());
         }
         else if (bizObject instanceof DataSourceCube)
         {
            DataSourceCube dsc = (DataSourceCube)bizObject;
            List dims = dsc.getDimensions();
            Iterator itDims = dims.iterator();
            while(itDims.hasNext()) {
               Dimension dim = (Dimension)itDims.next();
               basedOnResources.add(dim);
               List hiers = dim.getHierarchies();
               Iterator itHiers = hiers.iterator();
               while(itHiers.hasNext()) {
                  Hierarchy hier = (Hierarchy)itHiers.next();
                  basedOnResources.add(hier);
                  basedOnResources.addAll(hier.getLevels());
               }
            }
            basedOnResources.addAll(dsc.getMeasures());
         }
      }

      List objectsToTest = null;
      if (businessModelObjectClass == null) {
         businessModelObjectClass = loadClass("com.ralnoro.iquery.metadata.business.BusinessModelObject"); }
      // Only BusinessModelObject types can match. A null choice means all of them, and any other
      // class gives an empty list.
      if (businessModelObjectClass.isAssignableFrom (modelObjectClass)) {
         // get all the objects in this model
         objectsToTest = getAllContainedObjects();      
         List useObjects = new ArrayList();      
         int nbrResources = basedOnResources.size();
         Iterator toTestIt = objectsToTest.iterator();
         while (toTestIt.hasNext()) {
            // cycle through the objects check if they use the base resource
            BusinessModelObject toTest =  (BusinessModelObject) toTestIt.next();
            boolean resourceFound = false;
            // Resources are fetched with the same options value getResources(Class) uses. An
            // object matches as soon as one listed resource is among them, so it is added once.
            List usedResources = toTest.getResources(businessModelResourceClass == null ? 
                       (businessModelResourceClass = loadClass("com.ralnoro.iquery.metadata.business.BusinessModelResource")) :
                       businessModelResourceClass, 
                       65535);
            //use all permutations of resources to account for references embedded within DataItems
            for (int i = 0; i < nbrResources && !resourceFound; i++) {
                if (usedResources.contains(basedOnResources.get(i))) {
                  resourceFound = true;
                  useObjects.add (toTest);
                }
            }
         }     
      
         // filter on type if appropriate      
         filterOnType (useObjects, modelObjectClass);
         objectsBasedOn.addAll (useObjects);
      }
      return objectsBasedOn;
   }

   /** Gets a list of business model objects that is based on the given resource and is an instance of 
    * the given class.  References that are ambiguous at the time of analysis such as DataItemReferences 
    * that reference the given data source are included in the list.
    * @param resource, the resource we want to find business model objects which are based on the given resource
    * @param filter, the class of business objects we want the resulting list to contain
    * @return the list of business model objects that are based on the given resource and the given class
    */
   public List getObjectsBasedOn (PhysicalResource resource,
                                  Class filter)
      throws MetadataException {
      
      List objectsBasedOn = new ArrayList();     

      Class modelObjectClass =
         filter == null ? 
         (businessModelObjectClass == null ? 
          (businessModelObjectClass = loadClass("com.ralnoro.iquery.metadata.business.BusinessModelObject")) 
          : businessModelObjectClass) : filter;

      // A null resource, or a filter that is not a BusinessModelObject type, gives an empty list.
      if (resource == null) { 
         return objectsBasedOn; }
       
      if (businessModelObjectClass == null) {
         businessModelObjectClass = loadClass("com.ralnoro.iquery.metadata.business.BusinessModelObject"); }
      if (!businessModelObjectClass.isAssignableFrom (modelObjectClass)) {
         return objectsBasedOn; }
       
      boolean isDataSourceAsResource = resource instanceof DataSource;
      List basedOnResources = new ArrayList(); 
      basedOnResources.add (resource);
      
      // If a DS is part of the base resource we need to look for all resources it supports
      // contained in business logic which may reference those resources
      if(isDataSourceAsResource) {
         if (resource instanceof DataSourceTable)
         {
            DataSourceTable dst = (DataSourceTable)resource;
            basedOnResources.addAll(dst.getColumns());
         }
         else if (resource instanceof DataSourceCube)
         {
            DataSourceCube dsc = (DataSourceCube)resource;
            List dims = dsc.getDimensions();
            Iterator itDims = dims.iterator();
            while(itDims.hasNext()) {
               Dimension dim = (Dimension)itDims.next();
               basedOnResources.add(dim);
               List hiers = dim.getHierarchies();
               Iterator itHiers = hiers.iterator();
               while(itHiers.hasNext()) {
                  Hierarchy hier = (Hierarchy)itHiers.next();
                  basedOnResources.add(hier);
                  basedOnResources.addAll(hier.getLevels());
               }
            }
            basedOnResources.addAll(dsc.getMeasures());
         }
      }
      
      // get all the objects in this model
      List objectsToTest = getAllContainedObjects();      
      int nbrResources = basedOnResources.size();
      Iterator toTestIt = objectsToTest.iterator();
      while (toTestIt.hasNext()) {
         // cycle through the objects check if they use the resource
         BusinessModelObject toTest =  (BusinessModelObject) toTestIt.next();

         if(modelObjectClass.isInstance(toTest))
         {
            boolean resourceFound = false;
            List usedResources = toTest.getResources(businessModelResourceClass == null ? 
                                                     (businessModelResourceClass = loadClass("com.ralnoro.iquery.metadata.business.BusinessModelResource")) :
                                                     businessModelResourceClass, 
                                                     65535);
            //use all permutations of resources to account for references embedded within DataItems
            for (int i = 0; i < nbrResources && !resourceFound; i++) {
               if (usedResources.contains(basedOnResources.get(i))) {
                  resourceFound = true;
                  objectsBasedOn.add (toTest);
               }
            }       
         }
      }
      return objectsBasedOn;
   }

   public String getID() { return bmid; }

    public void setID(String id) throws MetadataException {
       // IDs of all base models are reserved. Both this check and the legality test run before the
       // read-only check.
       List idsInUse = getBaseModelIDs();
       if (idsInUse.contains (id)) {
          throw new MetadataException(IQMetadataResourceBundle.getStringResource("BusinessModelImplIDExist.txt")); }
      if (!isLegalID (id)) {
         Object args[] = { new String (BusinessModel.INVALID_ID_CHARS) };
         throw new MetadataException(IQMetadataResourceBundle.getMessageString("BusinessModelImplBadID.txt", args)); 
      }
         
      readOnlyCheck();
      bmid = id;
      fireChangeEvent ("ID changed");
    }

    public List getBaseModelIDs() {
       // Nearest base first. Bases without an ID are skipped.
       List baseIDs = new ArrayList();
       if (parentBusinessModel != null) {
          String baseBusinessModelID = parentBusinessModel.getID();
          if (baseBusinessModelID != null) {
             baseIDs.add (baseBusinessModelID); }
          baseIDs.addAll (parentBusinessModel.getBaseModelIDs());
      }
       return baseIDs;
    }
      

   /**Returns the DataSource with the given identifier.
    * @param id the identifier which may be the intra-model or the inter-model 
    * form
    * @return the data source
    * @exception MetadataException if there is more than one data source with
    * the given ID in the context of this model and all its base models
    * @exception IllegalArgumentException if dsid is null
    */
   public DataSource getDataSourceByID (String dsid) throws MetadataException {
      if (dataSourceClass == null) {
         dataSourceClass = loadClass("com.ralnoro.iquery.metadata.business.DataSource"); }
      return (DataSource) getBusinessModelObjectByID (dsid, dataSourceClass);
   }
      
   /**Returns the business rule with the given identifier.
    * @param id the identifier which may be the intra-model or the inter-model
    * form
    * @return the business rule
    * @exception MetadataException if there is more than one business rule with
    * the given ID in the context of this model and all its base models
    * @exception IllegalArgumentException if rid is null
    */
   public BusinessRule getBusinessRuleByID (String rid) 
      throws MetadataException {
      if (businessRuleClass == null) {
         businessRuleClass = loadClass("com.ralnoro.iquery.metadata.business.BusinessRule"); }
      return (BusinessRule) getBusinessModelObjectByID (rid, 
                                                        businessRuleClass);
   }

   /**Returns the business item with the given identifier.
    * @param id the identifier which may be the intra-model or the inter-model
    * form
    * @return the business item
    * @exception MetadataException if there is more than one business item with
    * the given ID in the context of this model and all its base models
    * @exception IllegalArgumentException if biid is null
    */
   public BusinessItem getBusinessItemByID (String biid) 
      throws MetadataException {
      if (businessItemClass == null) {
         businessItemClass = loadClass("com.ralnoro.iquery.metadata.business.BusinessItem"); }
      return (BusinessItem) getBusinessModelObjectByID (biid, 
                                                        businessItemClass);
   }
              
   /**Retrieves the business model object with the given identifier.
    * @param id the identifier which may be the intra-model or the inter-model 
    * form
    * @param class1 the runtime class of the query item, which cannot be 
    * BusinessModelObject.class for all IDs are unique; null not allowed
    * @return the business model object
    * @exception MetadataException if there is more than one business model
    * object with the given ID in the context of this model and all its base 
    * models
    * @exception IllegalArgumentException if valueForID is null
    */
   BusinessModelObject getBusinessModelObjectByID (String id, 
                                                   Class modelObjectClass)
      throws MetadataException {
      
      if (id == null) {
         throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource("BusinessModelImplNullId.txt"));
      }
      if (modelObjectClass == null) {
         throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource("BusinessModelImplNoClass.txt"));
      }

      BusinessModelObject modelObject = null;
      boolean mustSearchDescendents = true;
      String idToSearchFor = id;
      // An ID of the form "bm.item" names an object in the model whose ID is bm. This model's own
      // ID falls through to the local search with the "item" part. Any other ID is looked up among
      // this model and its bases, and the search is handed to that model, giving null if none
      // matches.
      if (isInterModelID (id)) {
         String bizModelID = getBusinessModelID (id);
         idToSearchFor = getIntraModelID (id);
         if (_same (bmid, bizModelID)) {
            mustSearchDescendents = true;
         } else {
            mustSearchDescendents = false;
            BusinessModelImpl modelToSearch =
               (BusinessModelImpl) getBusinessModelWithID (bizModelID);
            if (modelToSearch != null) {
               modelObject = modelToSearch.getBusinessModelObjectByID (idToSearchFor, modelObjectClass);
            } else {
               if (Logger.isDebugEnabled(this)) {
                  Logger.debug("No " + modelObjectClass + " class with the id " + idToSearchFor, this);
               }
               modelObject = null;
            }
         }
      } 
      
      // A plain intra-model ID is matched only against this model's own data sources, rules and
      // items of the given type. A second match is an error.
      if (mustSearchDescendents) {
         List modelObjects = getAllContainedObjects();
         filterOnType (modelObjects, modelObjectClass);
         for (int j = 0; j < modelObjects.size(); j++) {
            BusinessModelObject nextObject = 
               (BusinessModelObject) modelObjects.get (j);
            String nextID = nextObject.getIntraModelID();
            if ((nextID != null) && (idToSearchFor.equals (nextID))) {
               if (modelObject == null) {
                  modelObject = nextObject; }
               else {
                  throw new MetadataException(IQMetadataResourceBundle.getMessageString("BusinessModelImplDuplicateIds.txt", new Object[] { nextID }));
               }         
            }
         }
      }
      return modelObject;
   }
   
   private static boolean _same (String s1, String s2) {
      // Null-safe equality in which two nulls are equal.
      boolean is = false;
      if ((s1 == null && s2 == null) || (s1 != null && s2 != null && s1.equals (s2))) {
         is = true; }
      return is;
   }

   /**
    * True only for exactly one period that is neither first nor last. "bm1.di2" is inter-model,
    * while "di2", ".di2", "bm1." and "a.b.c" are not.
    */
   private static boolean isInterModelID (String id) {
      boolean result = false;
      if (id != null) {
         int firstIndex = id.indexOf (".");    
         if ((firstIndex != -1) && (firstIndex == id.lastIndexOf ("."))) {
            if ((firstIndex != 0) && (firstIndex != id.length() - 1)) {
               result = true;
            }
         }
      }
      return result;
   }

   /**Returns the business model ID contained in the inter-model ID.
    * @param id the inter-model ID
    * @return the business model ID contained as part of the inter-business model 
    * ID
    * @exception IllegalArgumentException if id is null
    * @exception MetadataException if id is not in legal form
    */
   public static String getBusinessModelID (String id) 
      throws MetadataException {
      if (id == null) {
         throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource("BusinessModelImplNullInterID.txt")); }
      // Only the number of periods is checked. "bm1.di2" gives "bm1"; "abc" or "a.b.c" throws.
      int firstIndex = id.indexOf (".");    
      if ((firstIndex == -1) || (id.indexOf (".", firstIndex + 1) != -1)) {
         throw new MetadataException(IQMetadataResourceBundle.getStringResource("BusinessModelImplBadInterID.txt")); }
      return id.substring (0, firstIndex);
   }

   /**Returns the intra-model ID contained in the inter-model ID.
    * @param id the inter-model ID
    * @return the intra-model ID contained as part of the inter-business model 
    * ID
    * @exception IllegalArgumentException if id is null
    * @exception MetadataException if id is not in legal form
    */
   public static String getIntraModelID (String id) throws MetadataException {
      if (id == null) {
         throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource("BusinessModelImplNullInterID.txt")); }
      // Same check as getBusinessModelID. "bm1.di2" gives "di2".
      int firstIndex = id.indexOf (".");    
      if ((firstIndex == -1) || (id.indexOf (".", firstIndex + 1) != -1)) {
         throw new MetadataException(IQMetadataResourceBundle.getStringResource("BusinessModelImplBadInterID.txt")); }
      return id.substring (firstIndex + 1);
   }
   
   /**Returns an inter-business model ID using the business model ID and the 
    * intra-model ID.
    * @param bizmid the business model ID
    * @param imid the intra-model ID
    * @return the inter-business model ID created from the parts
    * @exception IllegalArgumentException if either ID is null
    */
   public static String getInterModelID (String bizmid, String imid) { 

      if (bizmid == null) {
         throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource("BusinessModelImplNullBusinessID.txt")); }
      if (imid == null) {
         throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource("BusinessModelImplNullInterID.txt")); }
      // The parsers above split the result back into the same parts only when neither part
      // contains a period.
      return bizmid + "." + imid;
   }
   
   /**Returns whether an intra-model business model object queryItem ID exists 
    * in the model.
    * @param id the intra-model ID to check
    * @return true of the ID exists within the set of intra-model business model
    * objects of this model
    * @exception IllegalArgumentException if the ID to check is null
    */
   public boolean isIntraModelIDInUse (String id) {
      if (id == null) {
         throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource("BusinessModelImplNullId.txt")); }
      return getAllContainedIntraModelIDs().contains (id);
   }
      
   List getAllContainedIntraModelIDs() {
      List intraModelIDs = new ArrayList();
      List containedQueryItems = getAllContainedObjects();
      for (int i = 0; i < containedQueryItems.size(); i++) {
         BusinessModelObject queryItem =
            (BusinessModelObject) containedQueryItems.get (i);
         String intraModelID = queryItem.getIntraModelID();
         if (intraModelID != null) {
            intraModelIDs.add (intraModelID); }
      }
      return intraModelIDs;
   }
      
   /**Returns whether the given ID is not blank and contains none of the
    * characters in {@link BusinessModel#INVALID_ID_CHARS}.
    * @param id the ID to test
    * @return true if the id is acceptable as a non-inter business model ID or
    * in general
    */
   public boolean isLegalID (String id) {
      boolean isLegalID = true;
      // Null and blank IDs are illegal.
      if ( (id == null) || (id.trim().length() == 0)) {
         isLegalID = false; }
      else {

         for (int j = 0; j < BusinessModel.INVALID_ID_CHARS.length; j++) {
            if (id.indexOf (BusinessModel.INVALID_ID_CHARS[j]) != -1) {
               isLegalID = false;
               break;
            }
         }
      }
      return isLegalID;
   }

   private static String makeLegalID (String id) {
      // A blank ID becomes "_". Otherwise each invalid ID character is replaced with '_'.
      if (id.trim().length() == 0) {
         id = "_"; }
      else {
         for (int j = 0; j < BusinessModel.INVALID_ID_CHARS.length; j++) {
            id = id.replace (BusinessModel.INVALID_ID_CHARS[j], '_');
         }
      }
         
      return id;
   }
   
   /**Returns an intra-model ID using the given ID as a base or identical if it
    * is legal.
    * @param baseID the basis ID with which to generate the intra-model ID, must 
    * not be null
    * @return the intra model ID that is unique in the business model using the 
    * given ID as a basis, modified to fit if the given ID is blank or contains
    * invalid characters
    * @exception IllegalArgumentException if the base ID is null
    */
   public String generateIntraModelID (String baseID) {
      if (baseID == null) { 
         throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource("BusinessModelImplNullId.txt")); }
      if (!isLegalID (baseID)) {
         baseID = makeLegalID (baseID); }
      List allIDs = getAllContainedIntraModelIDs();
      String intraModelID = baseID;
      boolean isUnique = !allIDs.contains (intraModelID);
      // Suffixes start at 2: with "Sales" taken the result is "Sales_2", then "Sales_3".
      int nameNumber = 2;
      while (!isUnique || intraModelID.length() == 0) {
         intraModelID = baseID + "_" + nameNumber++;
         isUnique = !allIDs.contains (intraModelID);
      }
      return intraModelID;
   }
      
   private List getAllContainedObjects() {
      List objects = new ArrayList (dataSources);
      objects.addAll (businessRules);
      objects.addAll (businessItems);
      return objects;
   }

   public synchronized List getObjects (boolean mustResolveBases, Class class1) {
      // Own objects come first, then the base's, nearest base first. Hidden objects are kept.
      List objects = getAllContainedObjects();
      filterOnType (objects, class1);
      
      if (mustResolveBases && (parentBusinessModel != null)) {
         objects.addAll (parentBusinessModel.getObjects (mustResolveBases, class1));
      }
      
      return objects;
   }


   public List getObjects(int flags, Class class1) { 
      List objects = getAllContainedObjects();
      filterOnType (objects, class1);
      
      // Flags 0 give own, non-hidden objects; 1 adds base models' objects; 2 keeps hidden ones; 3
      // does both.
      boolean mustResolveBases = false;
      boolean showHidden = false;
      
      // bit 1 includes base model objects, bit 2 includes hidden objects
      if(flags != 0) {
         mustResolveBases = ( (flags & 1 ) != 0);
         showHidden = ((flags & 2) != 0);
      }
      
      if (mustResolveBases && (parentBusinessModel != null)) {
         objects.addAll (parentBusinessModel.getObjects(flags, class1));
      }
      
      if(!showHidden) {
         Iterator iter = objects.iterator();
         while(iter.hasNext()) {
            BusinessModelObject modelObject = (BusinessModelObject) iter.next();
            if(modelObject.isHidden()) {
               iter.remove();
            }
         }
      }
      return objects;
   }
      
   private static void filterOnType (List input, Class class1) {
      if (input == null) {
         throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource("BusinessModelImplNullList.txt")); }
      if (class1 != null) {
         // Walks backwards, so removing an element never shifts one not yet visited. A null class
         // keeps everything.
         int index = input.size() - 1;
         while (index >= 0) {
            if (!class1.isInstance (input.get (index))) input.remove (index);
            index--;
         }
      }
   }


   public synchronized List getObjectsWithInvalidIDs (Class class1) {
      List objectsWithInvalidIDs = new ArrayList();
      // IDs come from all contained objects, not only those of class1, so a clash across types
      // counts.
      List allIntraModelIDs = getAllContainedIntraModelIDs();
      List modelObjects = getObjects (false, class1);
      for (int j = 0; j < modelObjects.size(); j++) {
         BusinessModelObject nextModelObject =
            (BusinessModelObject) modelObjects.get (j);
         String nextIntraModelID = nextModelObject.getIntraModelID();
         if (nextIntraModelID == null) {
            objectsWithInvalidIDs.add (nextModelObject); }
         else {
            // Removing one occurrence from a copy leaves another only if a second object shares
            // the ID. IDs [a, b, a] flag both objects with a.
            List allOtherIntraModelIDs = new ArrayList (allIntraModelIDs);
            allOtherIntraModelIDs.remove (nextIntraModelID);
            if (allOtherIntraModelIDs.contains (nextIntraModelID)) {
               objectsWithInvalidIDs.add (nextModelObject);
            }
         }
      }
      return objectsWithInvalidIDs;
   }
      
   public void addUnresolvedResource (BusinessModelResource unresolved) {
      unresolvedResources.add (unresolved); }


   public List getUnresolvedResources() {
      return ListFactory.newList (unresolvedResources);
   }

   public boolean isUsableInQuery() {
      return getReasonsUnusable().size() == 0; 
   }
   

   public List getReasonsUnusable() {
      List reasons = new ArrayList();

      // Only a missing ID makes the model unusable here, with reason codes 2 and 3.
      if (bmid == null) {
         String args[] = { getIdentityString() };
         reasons.add (new Reason (this, 2, 3, "BusinessModelImplNoSetID.fmt.txt", args)); }

      return reasons;
   }

   public Element write (Element parent, BusinessModelResourceList list)
      throws MetadataException {

      // Only the first reason goes into the message, with its reason and sub-reason codes.
      // getReasonsNotPersistable gives the full list.
      List reasonsNotPersistable = getReasonsNotPersistable();
      int numReasons = reasonsNotPersistable.size();
      if (numReasons > 0) {
         Reason firstReason = (Reason) reasonsNotPersistable.get (0);
         String reasonString = firstReason.getReasonString();
         String args[] = {
            reasonString,
            firstReason.getReason() + "",
            firstReason.getSubReason() + ""
         };
         String msg = IQMetadataResourceBundle.getMessageString("BusinessModelImplNotPersisted.fmt.txt", args);
         throw new MetadataException (msg);
      }

      Element element = newSubelement (parent, getWriteElementName());
      // Writing the test attribute also raises the list's model version to this software's
      // version, which is what drives the newer-model path in write(Element).
      if (bogusNewAttrInThisRelease) {     // for testing when we don't have a newer model than previous version to write out
         setBooleanAttr (element, "testAttr", true);
         list.adjustModelVersion (ModelVersion.THIS_SOFTWARE_VERSION);
      }
      setAttr (element, ATTR_LABEL, label);
      setAttr (element, ATTR_BMID, bmid);
      setAttr (element, ATTR_DESCRIPTION, description);
      setAttr (element, ATTR_NEXT_DEFAULT_ID, nextDefaultIDNumber + "");

      // Only a model with data sources of its own records a server properties ID.
      // getServerProperties() is called to fill the cache before the field is read.
      if (dataSources.size() != 0) {
         getServerProperties();
         if (serverProperties != null) {
            serverPropertiesID = serverProperties.getID();
            setAttr (element, ATTR_SERVER_PROPS_ID, serverPropertiesID);
         }
      }

      writeBaseModelReferences (element, list);
      writeDataSources (element, list);
      writeBusinessRules (element, list);

      writeBusinessItems (element, list);
           
      // Written last, after every contained object has been handed the list.
      list.write (element);

      return element;
   }


   public Element write (Element parent) throws MetadataException {
      BusinessModelResourceList resourceList = new BusinessModelResourceList (this);
      Element businessModelElement = write (parent, resourceList);
      
      // mark models newer than release 9.1.2 inside the business rule list
      ModelVersion modelVersion = resourceList.getModelVersion();
      if (modelVersion.laterThan(ModelVersion.VERSION_912)) {
         Element businessRuleList =
            IQObjectConvenience.getFirstSubelementNamed(businessModelElement, ELEMENT_BUSINESS_RULE_LIST);    
         // Created when the model has no rules, so the marker always has a parent element.
         if (businessRuleList == null) {
            businessRuleList = IQObjectConvenience.newSubelement (businessModelElement, ELEMENT_BUSINESS_RULE_LIST);
         }
         IQObjectConvenience.newSubelement (businessRuleList, ELEMENT_MODEL_NEWER_THAN_912);
      }
      return businessModelElement;
   }

   private void writeBaseModelReferences (Element parent, BusinessModelResourceList list)
      throws MetadataException { 
      // A version-only write, as done by computeModelVersion, leaves out the base model reference.
      if (parentBusinessModel != null && !list.isWriteForVersionOnly()) {
            Element baseModelContainer = newSubelement (parent, ELEMENT_REFERENCED_BUSINESS_MODELS);
            parentBusinessModel.writeExternalReference (baseModelContainer, list);
      }
   }

   private void writeDataSources (Element parent, BusinessModelResourceList list)
      throws MetadataException {

      if (dataSources.size() != 0) {
         Element dataSourceParent = 
            newSubelement (parent, ELEMENT_DATA_SOURCE_LIST);
         Iterator all = dataSources.iterator();
         while (all.hasNext()) {
            BusinessModelObjectImpl nextDataSource = (BusinessModelObjectImpl) all.next();
            nextDataSource.write (dataSourceParent, list);
         }
      }
   }

   private void writeBusinessRules (Element parent, BusinessModelResourceList list)
      throws MetadataException {
      if (businessRules.size() != 0) {
         Element businessRulesParent = 
            newSubelement (parent, ELEMENT_BUSINESS_RULE_LIST);
         Iterator all = businessRules.iterator();
         while (all.hasNext()) {
            BusinessModelObjectImpl nextBusinessRule = 
               (BusinessModelObjectImpl) all.next();
            nextBusinessRule.write (businessRulesParent, list);
         }
      }
   }

   private void writeBusinessItems (Element parent, BusinessModelResourceList list)
      throws MetadataException {
      if (businessItems.size() != 0) {
         Element businessItemParent =
            newSubelement (parent, ELEMENT_BUSINESS_ITEM_LIST);
         Iterator all = businessItems.iterator();
         while (all.hasNext()) {
            BusinessModelObjectImpl nextBusinessItem = 
               (BusinessModelObjectImpl) all.next();
            nextBusinessItem.write (businessItemParent, list);
         }
      }
   }
      

   /**Marks this business model and all of its contained objects read-only.
    */
   public void setReadOnly() { setReadOnly (true); }

   /**
    * Propagates the flag to every contained object. No public method here clears it again.
    */
   private void setReadOnly (boolean isReadOnly2) {
      isReadOnly = isReadOnly2;
      List all = getAllContainedObjects();
      Iterator iter = all.iterator();
      while (iter.hasNext()) {
         BusinessModelObjectImpl object = (BusinessModelObjectImpl) iter.next();
         object.setReadOnly (isReadOnly2);
      }
   }

   protected void readFailed() {
      // Undoes the child link made by read, so a model that failed to load is not left among the
      // base's children and listeners.
      if (parentBusinessModel != null) {
         parentBusinessModel.unlinkChild (this);
      }
   }
   public void read(Element element, 
                    Map logicalTables, 
                    Map sourcesByModel, 
                    String metadataRepositoryID) throws MetadataException {
   
      // The version is checked before anything else is touched, so a missing or too-new version
      // leaves this model's contents as they were.
      lastPersistedModelVersion = getModelVersionAttr (element, ATTR_VERSION);
      if (lastPersistedModelVersion == null) {
         String msg = getMessage("BusinessModelImpl.RequiredAttribute.fmt.txt",
                                 new Object[] { "ver" });
         throw new MetadataException (msg);
      }
      // A stored version of "5" is treated as release 9.1.2 for every later comparison.
      if (lastPersistedModelVersion.toString().equals ("5")) { 
         lastPersistedModelVersion = ModelVersion.VERSION_912; }
      // Content written by newer software is refused with reason codes 9 and 87. The message is
      // worded for an information map or for a data selection.
      if (lastPersistedModelVersion.laterThan (ModelVersion.THIS_SOFTWARE_VERSION)) {
         String msg = "";
         if (this instanceof InformationMap) {
            msg = getMessage ("BusinessModelImpl.CannotReadNewerMap.fmt.txt",
                              new Object[] { ModelVersion.THIS_SOFTWARE_VERSION.toString(),
                                             lastPersistedModelVersion.toString() });
         } else {
            msg = getMessage ("BusinessModelImpl.CannotReadNewerDataSelection.fmt.txt",
                              new Object[] { ModelVersion.THIS_SOFTWARE_VERSION.toString(),
                                             lastPersistedModelVersion.toString() });
         }
         MetadataException ex = new MetadataException(msg);
         Reason reason = new Reason (this, 9, 87, ex);
         ex.setReason (reason);
         throw ex;
      }

      Element svrFltrElement =
         Utils.getSpecificKidElement (element, ELEMENT_REFERENCED_BUSINESS_MODELS);
      // The base model is taken from sourcesByModel when another model read in the same pass
      // already loaded it, so models sharing a base share one instance. Otherwise it is read from
      // its location, must be found, and is marked read-only.
      if (svrFltrElement != null) {
         List all = Utils.getKidElements (svrFltrElement);
         for (int j = 0; j < all.size(); j++) {
            Element nextElement = (Element) all.get (j);
            if (nextElement.getTagName().equals ("BusinessModelReferenceInformation")) {
               BusinessModelReferenceInfoImpl referenceInfo = 
                  new BusinessModelReferenceInfoImpl();
               referenceInfo.read (nextElement);
               BusinessModelImpl foundSharedModel =
                  (BusinessModelImpl) sourcesByModel.get (referenceInfo);
               if (foundSharedModel != null) {
                  parentBusinessModel = foundSharedModel; }
               else {
                  parentBusinessModel =
                     referenceInfo.readFromLocation (session, metadataService,
                                                     nextElement, logicalTables,
                                                     sourcesByModel);
                  if (parentBusinessModel == null) {
                     String businessModelID = getAttr (element, ATTR_BMID);
                     String args[] = { businessModelID, referenceInfo.getID(), sourcesByModel.keySet() + "" };
                     String msg = IQMetadataResourceBundle.getMessageString("BusinessModelImplModelReadFailed.fmt.txt", args);
                     throw new MetadataException (msg);
                  }
                  parentBusinessModel.setReadOnly (true);
               }
            }
         }
      }
      // Linked once the base is settled, so the base lists this model as a child and sends it
      // change events.
      if (parentBusinessModel != null) {
         parentBusinessModel.addChildLink (this); }

      // Attributes are read first, then the collections start empty. readDataSources goes through
      // addDataSource, which ignores duplicates and checks compatibility against what is already
      // present.
      readBusinessModelAttributes (element);
      dataSources = new ArrayList();
      businessRules = new ArrayList();
      businessItems = new ArrayList();
      Element externalResources = 
         Utils.getSpecificKidElement (element, "ExternalResourceList");
      if (externalResources == null) {
         String msg = 
            IQMetadataResourceBundle.getMessageString 
            ("BusinessModelImplMissingElement.fmt.txt", 
             new String[] { "ExternalResourceList" });
         // persistenceError always throws. Both the external and the qualified resource lists are
         // required elements.
         persistenceError (msg); 
      }
      
      // External resources are bound first because data sources are read against them. The
      // qualified resources are read after the data sources and supply the map that rules and
      // items are read with.
      ExternalResourceResolver resolver = new ExternalResourceResolver();
      Map resolvedExternalResources =
         resolver.bindExternalResources (this, externalResources, 
                                        logicalTables, metadataRepositoryID);

      Element dataSourcesElement = 
         Utils.getSpecificKidElement (element, ELEMENT_DATA_SOURCE_LIST);
      if (dataSourcesElement != null) {
         readDataSources (dataSourcesElement, resolvedExternalResources); 
      }
      // getServerProperties() computes from the data sources' servers and caches the result. Only
      // when that finds nothing is the ID saved by write used to fetch the properties.
      if (this.dataSources.size() > 0 && this.getServerProperties() == null) {
         serverProperties = 
            metadataService.getPropertiesForServer (session, 
                                                    serverPropertiesID); 
      }

      Element mappedPhysicalResourcesElement = 
         Utils.getSpecificKidElement (element, "QualifiedResourceList");
      if (mappedPhysicalResourcesElement == null) {
         String msg = 
            IQMetadataResourceBundle.getMessageString 
            ("BusinessModelImplMissingElement.fmt.txt", 
             new String[] { "QualifiedResourceList" });
         persistenceError (msg); 
      }
      
      Map mappedPhysicalResources =
         BusinessModelResourceList.
         readQualifiedResources (this, mappedPhysicalResourcesElement, 
                                 resolvedExternalResources);

      Element businessRulesElement = 
         Utils.getSpecificKidElement (element, ELEMENT_BUSINESS_RULE_LIST);
      if (businessRulesElement != null) {
         readBusinessRules (businessRulesElement, mappedPhysicalResources); 
      }

      Element businessItemsElement = 
         Utils.getSpecificKidElement (element, ELEMENT_BUSINESS_ITEM_LIST);
      if (businessItemsElement != null) {
         readBusinessItems (businessItemsElement, mappedPhysicalResources); 
      }

      // Read again after rules and items, so the stored counter is in force once reading ends,
      // even if creating the objects above advanced it.
      nextDefaultIDNumber = getIntAttr (element, ATTR_NEXT_DEFAULT_ID, 0);
   }      
      
   private void readBusinessModelAttributes (Element element) 
      throws MetadataException {
      label = getAttr (element, ATTR_LABEL);
      description = getAttr (element, ATTR_DESCRIPTION);
      bmid = getAttr (element, ATTR_BMID);
      nextDefaultIDNumber = getIntAttr (element, ATTR_NEXT_DEFAULT_ID, 0);
      // serverPropertiesID is used by read only as a fallback when the data sources yield no
      // server properties.
      serverPropertiesID = getAttr (element, ATTR_SERVER_PROPS_ID);
      bogusNewAttrInThisRelease = getBooleanAttr (element, "testAttr", false);  // for testing when we don't have a newer model than previous version to write out
   }

   private void readDataSources (Element element, Map physicalResourcesMap)
      throws MetadataException {
      
      List all = Utils.getKidElements (element);
      for (int j = 0; j < all.size(); j++) {
         Element nextElement = (Element) all.get (j);
         DataSource nextDataSource = 
            DataSourceImpl.read (this, nextElement, physicalResourcesMap);
         // Going through addDataSource applies the base-model, read-only and compatibility checks
         // to stored data sources as well.
         this.addDataSource (nextDataSource);
      }
   }

   private void readBusinessRules (Element element, Map physicalResourcesMap)
      throws MetadataException {

      List all = Utils.getKidElements (element);
      for (int j = 0; j < all.size(); j++) {
         Element nextElement = (Element) all.get (j);
         String elementName = nextElement.getTagName();
         BusinessModelObjectImpl nextBusinessRule = null;
         // Rules are appended directly, not through addBusinessRule, so the stored-process
         // compatibility check is not repeated on read.
         if (elementName.equals ("Join")) {
            JoinImpl join = (JoinImpl) newJoin();
            join.read (nextElement, physicalResourcesMap);
            nextBusinessRule = join; 
         }
         else if (elementName.equals ("Governing")) {
            GoverningImpl governing = (GoverningImpl) newGoverning();
            governing.read (nextElement, physicalResourcesMap);
            nextBusinessRule = governing;
         }
         else if (elementName.equals ("RunStoredProcess")) {
            RunStoredProcessImpl sproc = (RunStoredProcessImpl) newRunStoredProcess();
            sproc.read (nextElement, physicalResourcesMap);
            nextBusinessRule = sproc;
         }
         else if (elementName.equals ("DrillThroughToDetail")) {
            DrillThroughToDetailImpl sproc = (DrillThroughToDetailImpl) newDrillThroughToDetail();
            sproc.read (nextElement, physicalResourcesMap);
            nextBusinessRule = sproc;
         }
         else if (elementName.equals (ELEMENT_MODEL_NEWER_THAN_912)) {
            continue; }
         else {
            String msg = 
               IQMetadataResourceBundle.getMessageString 
               ("BusinessModelImplBadXMLElement.fmt.txt", 
                new String[] { elementName });
            persistenceError (msg); 
         }
         if (nextBusinessRule != null) {
            businessRules.add (nextBusinessRule);
         }
      }
   }
         
   private void readBusinessItems (Element element, Map physicalResourcesMap)
      throws MetadataException {

      List all = Utils.getKidElements (element);
      for (int j = 0; j < all.size(); j++) {
         Element nextElement = (Element) all.get (j);
         String elementName = nextElement.getTagName();
         BusinessItem nextBusinessItem = null;
         if (elementName.equals ("DataItem")) {
            DataItemImpl dataItem = (DataItemImpl) newDataItem();
            dataItem.read (nextElement, physicalResourcesMap);
            nextBusinessItem = dataItem; 
         }
         else if (elementName.equals ("DataItemReference")) {
            DataItemReferenceImpl dataItem = 
               (DataItemReferenceImpl) newDataItemReference();
            dataItem.read (nextElement, physicalResourcesMap);
            nextBusinessItem = dataItem; 
         }
         else if (elementName.equals ("Filter")) {
            FilterItemImpl filter = (FilterItemImpl) newFilterItem();
            filter.read (nextElement, physicalResourcesMap);
            nextBusinessItem = filter;
         }
         else if (elementName.equals ("CompoundFilter")) {
            CompoundFilterImpl compoundFilter = 
               (CompoundFilterImpl) newCompoundFilter();
            compoundFilter.read (nextElement, physicalResourcesMap);
            nextBusinessItem = compoundFilter; 
         }
         else if (elementName.equals ("Prompt")) {
            PromptImpl prompt = (PromptImpl) newPrompt();
            prompt.read (nextElement, physicalResourcesMap);
            nextBusinessItem = prompt;
         } else {
            String msg = 
               IQMetadataResourceBundle.getMessageString 
               ("BusinessModelImplBadXMLElement.fmt.txt", 
                new String[] { elementName });
            persistenceError (msg); 
         }
         
         // now replace forward references
         String nextID = nextBusinessItem.getID();
         BusinessModelObject forwardReference =
            (BusinessModelObject) forwardReferences.get (nextID);
         if (forwardReference != null) {
            Iterator allioit = businessItems.iterator();
            while (allioit.hasNext()) {
               ((BusinessItem) allioit.next()).
                  replaceResource (forwardReference, nextBusinessItem, 
                                   this, true); }
            businessItems.remove (forwardReference);
            forwardReferences.remove (nextID);
         }
         businessItems.add (nextBusinessItem);
      }

      // Any entry left here is a reference to an item of this model that never appeared in the
      // business item list, so the read fails instead of keeping a placeholder.
      if (forwardReferences.size() != 0) {
         throw new 
            MetadataException(IQMetadataResourceBundle.
                              getStringResource("BusinessModelImplForwardReferenceNotResolved.txt")); }
   }

   public IntelligentQueryMetadataServiceInterface getMetadataService() {
      return metadataService;
   }
   
   public SessionContextInterface getSession() { return session; }
      
   
   public void addListener (PropertyChangeListener listener) {
      Utils.addListener (listeners, listener); }


   public void removeListener (PropertyChangeListener listener) {
      Utils.removeListener (listeners, listener); }

   public List getListeners() { return new ArrayList (listeners); }

   /**
    * Any change reported by a model this one listens to, such as its base, is passed on as an
    * object-definition change with no old or new value.
    */
   public void propertyChange (PropertyChangeEvent evt) {
      Utils.fireChangeEvent (listeners, this, 
                             BusinessModelResourceReferencer.EVENT_OBJECT_DEFINITION_CHANGED, 
                             null, null);
   }

   public BusinessModelResource readBusinessModelResourceUse(Element element, 
                                                             Map physicalResourceMap) 
      throws MetadataException {

      BusinessModelResource resourceToReturn = null;
      String type = element.getTagName();
      String id = null;
      // The xmid attribute wins when both are present, and prid is read only when xmid is absent.
      // An element with neither is rejected. An xmid names a business model object, and a prid
      // names an entry of the physical resource map.
      String attrName = "xmid";
      id = getAttr (element, attrName);
      if (id == null) {
         attrName = "prid";
         id = getAttr (element, attrName); 
      }
         
      if (id == null) {
            String msg = 
               IQMetadataResourceBundle.getMessageString 
               ("BusinessModelImplBadResourceRead.fmt.txt",
                new String[] { type });
            throw new MetadataException (msg); 
      }

      if (attrName.equals ("xmid")) {
         if (businessModelObjectClass == null) {
             businessModelObjectClass = loadClass("com.ralnoro.iquery.metadata.business.BusinessModelObject");
         }
         resourceToReturn =
            this.getBusinessModelObjectByID (id, businessModelObjectClass);
         if (resourceToReturn == null) {            
            // getBusinessModelID throws MetadataException unless the ID holds exactly one period,
            // so only an inter-model ID gets this far. An ID of another model is then looked for
            // among the unresolved resources.
            if (!_same (getBusinessModelID (id), bmid)) {
               Iterator alluris = unresolvedResources.iterator();
               while (resourceToReturn == null && alluris.hasNext()) {
                  Object nextUnresolved = alluris.next();
                  if (nextUnresolved instanceof BusinessModelObject) {
                     BusinessModelObject nextUnresolvedBMO = 
                        (BusinessModelObject) nextUnresolved;
                     String nextUnresolvedID = nextUnresolvedBMO.getID();
                     if (nextUnresolvedID.equals (id)) {
                        resourceToReturn = nextUnresolvedBMO; }
                  }
               }
               if (resourceToReturn == null) {
                  String msg = 
                     IQMetadataResourceBundle.getMessageString 
                     ("BusinessModelImplNoBusinessModel.fmt.txt",
                      new String[] { id });
                  throw new MetadataException (msg); }
            }
            else {               
                // The ID names this model but no object carries it yet, so a placeholder is
                // registered. readBusinessItems swaps it for the real item when it reaches that
                // item.
                resourceToReturn = newUnresolvedForwardReference (type, id); }
         }
      }
      else if (attrName.equals ("prid")) {
         // A new InMemoryTable whose prid starts with "IR" is first read into the map, so the
         // lookup on the next line can find it.
         if (id.startsWith ("IR") && type.equals ("InMemoryTable")) {
            InMemoryTable.readInNewTable (element, physicalResourceMap);
         }
         resourceToReturn = (BusinessModelResource) physicalResourceMap.get (id);
         if (resourceToReturn == null) {
            String msg = 
               IQMetadataResourceBundle.getMessageString 
               ("BusinessModelImplNoPhysicalResource.fmt.txt",
                new String[] { id });
            throw new MetadataException (msg); 
         }
      }
      return resourceToReturn;
   }

   private BusinessModelObject 
      newUnresolvedForwardReference(String type, String id)
      throws MetadataException {
      
      BusinessModelObject forwardReference = null;
      // type is the tag of the use element, for example "DataItemUse". Each supported tag yields
      // an unresolved item of the matching kind with only the ID set.
      if (type.equals ("DataItemUse")) {
         forwardReference = newUnresolvedDataItem (null, null, id); }
      else if (type.equals ("DataItemReferenceUse")) {
         forwardReference =
            newUnresolvedDataItemReference (null, null, id); }
      else if (type.equals ("FilterUse")) {
         forwardReference = newUnresolvedFilterItem (null, null, id); }
      else if (type.equals ("CompoundFilterUse")) {
         forwardReference = newUnresolvedCompoundFilter (null, null, id); }
      else if (type.equals ("PromptUse")) {
         forwardReference = newUnresolvedPrompt (null, null, id); }
      else {
         String msg =
            IQMetadataResourceBundle.getMessageString
            ("BusinessModelImplBadXMLElement.fmt.txt", new String[] { type });
         // persistenceError always throws, so an unknown tag never reaches the registration below.
         persistenceError (msg); }
      // The placeholder stays in businessItems until the real item replaces it. The map entry is
      // how readBusinessItems finds it by ID.
      businessItems.add (forwardReference);
      forwardReferences.put (id, forwardReference);
      return forwardReference;
   }

   void persistenceError (String message) throws MetadataException {
      Logger.error (message, this);
      throw new MetadataException (message);
   }

   void rethrowError (Throwable t, String message) throws MetadataException {
      Logger.error (message, this, t);
      throw new MetadataException (t, message);
   }

   protected void fireChangeEvent (String propertyName) {
      Utils.fireChangeEvent (listeners, this, propertyName, null, null);
   }

   protected String getWriteElementName() {
      return ELEMENT_BUSINESS_MODEL;
   }
   
   public String toString() {
      String s = getWriteElementName() + " contents (debug use only, do not store) = ";
      List reasons = getReasonsNotPersistable();
      // write throws for an unpersistable model, so in that case only the first reason is shown.
      if (reasons.size() == 0)
      {
         try
         {
            Element root = newDocumentWithElementName ("bogus");
            Element element = write (root);
            s += DOMUtilities.toString (element);
         }
         catch (MetadataException me1)
         {
            s += "Exception occurred getting string representation for business model: " + me1.toString();
         }
         catch (ParserConfigurationException pce)
         {
            s += "Exception occurred getting string representation for business model: " + pce.toString();
         }
      }
      else
       s += "BusinessModel is not persistable so contents cannot be shown.  The reason is: " + ((Reason) reasons.get (0)).getReasonString();
      
      return s;
   }
   
   public boolean isUnresolved () {
      return false;
   }

  public List getResources(Class resourceClass) {
     return getResources(resourceClass, 65535);
  }

  public List getResources(Class resourceClass, int options) {

     resourceClass = Utils.verifyResourceClass(resourceClass);
     
     List resources = new ArrayList();

     // get all the objects in the business model
     List objectsToTest = getObjects(false, BusinessModelObject.class);

     Iterator itObjects = objectsToTest.iterator();
     while(itObjects.hasNext()) {

         BusinessModelObject bmo = (BusinessModelObject)itObjects.next();
         Utils.addResource(resources,bmo,resourceClass,options);
    }
    return resources;
  }

  /**Replaces provided resource with the replacement resource in this the business model.
   * @param oldResource, the reource to be replaced.
   * @param newResource, the replacement resource
   * @exception MetadataException, indicates the replacement was unsuccessful.
   */

  public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource)
     throws MetadataException {
     replaceResource(oldResource, newResource, true);
  }

  public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource,
                              boolean simpleReplacement)
     throws MetadataException {

     readOnlyCheck();
     Utils.ensureNonNullArgument(oldResource);
     Utils.ensureNonNullArgument(newResource);

     // Applies to this model's own contained objects only, not to base models.
     Iterator itAll = getAllContainedObjects().iterator();
     while(itAll.hasNext()) {
        BusinessModelObject o = (BusinessModelObject)itAll.next();
        o.replaceResource(oldResource,newResource,this,simpleReplacement);
     }
  }

  public void replaceResource(BusinessModelResource oldResource,
                              BusinessModelResource newResource,
                              BusinessModel businessModel) throws MetadataException {
     replaceResource(oldResource, newResource, businessModel, true);
  }

  public void replaceResource(BusinessModelResource oldResource,
                              BusinessModelResource newResource,
                              BusinessModel businessModel, 
                              boolean simpleReplacement) throws MetadataException {

     // Make sure this is the correct business model.
     if (businessModel != this) {
        throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource("BusinessModelImplInvalidBusinessModel.txt"));
     }

     replaceResource(oldResource, newResource, simpleReplacement);
  }

  /**Not supported, Writes business model as resource which is not supported.
   * @return Element
   * @param parent Element
   * @param list BusinessModelResourceList
   * @throws MetadataException
   * @exception MetadataException, method not supported
   */
  public Element writeUse (Element parent, BusinessModelResourceList list)
     throws MetadataException {
    // Always throws: a business model cannot be written as a resource use.
    String message =
     IQMetadataResourceBundle.getStringResource("BusinessModelImplUnsupportedMethod.txt");
    throw new MetadataException (message);
  }

  /**Writes business model as a external resource.
   * @return Element
   * @param parent Element
   * @param list BusinessModelResourceList
   * @throws MetadataException
   * @exception MetadataException thrown from write
   */
  public Element writeExternalReference (Element parent, BusinessModelResourceList list)
     throws MetadataException {
     return ((BusinessModelReferenceInfoImpl)getReferenceInfo()).write(parent);
  }

  public ModelVersion getLastPersistedModelVersion() {
     return lastPersistedModelVersion;
  }
  
  public ModelVersion computeModelVersion() throws MetadataException {
     // Writes into a throwaway document only so that the list collects the version. write still
     // throws when the model is not persistable.
     BusinessModelResourceList list = new BusinessModelResourceList(this);
     list.setWriteForVersionOnly(true);
     try
     {
         write (IQObjectConvenience.newDocumentWithElementName ("BogusElement"), list);
     }
     catch (ParserConfigurationException pce) {
         throw new MetadataException (pce, null);
     }
     return list.getModelVersion();
  }
  
  /**
   *Replaces a resource used in this business model with another one based on a set of rules.
   *@param oldResource, the pre-existing resource to be replaced.
   *@param replacementResource, the new resource to use in the replacement.
   *@param rules, the set of rules used to determine the replacement of the old resource.
   *@param caseSensitive, if true then business model object names(labels) and attribuites
   *                      which reference those business model objectare case sensitive.
   */
  public void ruleBasedResourceReplacement (NamedObjectInterface oldResource,
                                            NamedObjectInterface replacementResource,
                                            Map rules,
                                            boolean caseSensitive) throws MetadataException {

     Utils.ruleBasedResourceReplacement(this, oldResource, replacementResource, rules, caseSensitive);
  }
  
  /**
   * The static class fields are loaded lazily on first use and shared by all instances. A missing
   * class becomes NoClassDefFoundError, an Error callers need not declare.
   */
  static Class loadClass (String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

}
