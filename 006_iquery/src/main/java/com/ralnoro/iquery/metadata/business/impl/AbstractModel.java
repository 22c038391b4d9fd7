package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.metadata.business.ChangeHistoryItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.Model;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.QualifiedLevel;
import com.ralnoro.iquery.metadata.business.QueryWriteOption;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.ModelItemReadFactory;
import com.ralnoro.iquery.metadata.impl.SessionContextDependentCache;
import com.ralnoro.iquery.metadata.impl.SessionContextDependentCacheException;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.MdStore;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.prompt.OMRPromptDefinitionInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.storage.editableproperties.PropertyList;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/*
 * Data Selections and Information Maps inherit from this class.
 */
abstract public class AbstractModel extends AbstractBase implements Model {

    private String _identity = null;
    private String _label = "";
    private String _description = "";

    private String _absolutePathLocationWhenUnresolved;

    // The model this model is based on; can be null.
    private AbstractModel _baseModel = null;

    // this tells us whether we've been removed from a base model.
 private boolean _isOrphanedFromBaseModel = false;

    /* tells us whether the object has been deliberately disposed by calling the
     * dispose method.
     */
  private boolean _disposed = false;

    // we use this number to provide unique IDs within this container
   // for all ModelItems inside it.
   private int _nextDefaultIDNumber = 0;

    // All models which have this one as their base model; they are also
    // registered as listeners of this model.
    private List<AbstractModel> _knownChildContainers = new ArrayList<>();

    private List<? extends BusinessModelResource> _unresolvedResources = new ArrayList<>();

    private ModelVersion _lastPersistedModelVersion = null;

    private SessionContextInterface _session;

    protected List<ChangeHistoryItem> _changeHistory = new ArrayList<>();

    private static final Logger _logger = LogManager.getLogger(AbstractModel.class);
    private static final Logger _persistLogger = LogManager.getLogger("com.ralnoro.iquery.metadata.persist");
    private static final Logger _persistRFDLogger = LogManager.getLogger("com.ralnoro.iquery.metadata.persist.readflow.details");
    private static final Logger _persistRFSLogger = LogManager.getLogger("com.ralnoro.iquery.metadata.persist.readflow.summary");
    private static final Logger _persistWFDLogger = LogManager.getLogger("com.ralnoro.iquery.metadata.persist.writeflow.details");

    /**
     * Basic constructor for this class.
     */
  protected AbstractModel() {
        _identity = getDefaultID();
    }

    protected AbstractModel(SessionContextInterface session) {
        _session = session;
        // Runs after the session is set but before any subclass field initializers, so
        // getDefaultIDPrefix must not depend on subclass instance fields.
        _identity = this.getDefaultID();
    }

    /**
     * Create a sub-object.
     *
     * @param parentContainer the model that the new object is based on;
     *            can be null.
     */
  protected AbstractModel(AbstractModel parentContainer) {
        _baseModel = parentContainer;
        if (_baseModel !=null) {   //- during read() base model can be null
            // Linking to the parent before getDefaultID lets the family check see the parent and
            // its other children, so the new ID avoids theirs.
            _baseModel.addParentToChildLink(this);
            _session = parentContainer.getSession();
        }
        _identity = this.getDefaultID();
    }



    String getLocationWhenUnresolved() {
        return _absolutePathLocationWhenUnresolved;
    }

    protected void accumulateDirectlyReferencedModelsInDownwardDefinition(
        List<? super Model> intoList) {
        super.accumulateDirectlyReferencedModelsInDownwardDefinition(intoList);
        // The base model is added even when it is null, so a top-level model contributes a null
        // entry.
        intoList.add(_baseModel);
    }

    
    /**
     * Combines the element name, label and identity into one displayable string.
     */
    public final String getIdentityString() {
        String msg=IQModelImplUtilities.getMessage("IdentityStringThreeArgs.fmt.txt",
            getDefinitionElementName(), _label, _identity);
        return msg;
    }

  /**
     * This is not to be taken as a recursive containment check.
     * In other words A.contains(someModelItem), where someModelItem is contained
     * in sub-object B will return false.
     *
     * @param o the object to check containment in
     * @return true if contained */
  abstract protected boolean contains(Object o);

    /**
     * Checks containment in this model and, optionally, in its base models.
     *
     * @param baseModelRelationsToo if true then the base models are
     *        searched as well.
     * @param o the object we're checking for containment
     * @return true if the object is contained */
  protected final boolean contains(boolean baseModelRelationsToo, Object o) {
        boolean out = this.contains(o);
        if (!out && _baseModel !=null) {
            if (baseModelRelationsToo) {
                // The recursion walks up the base-model chain and stops at the first model that
                // contains the object.
                out = _baseModel.contains(baseModelRelationsToo, o);
            }
        }
        return out;
    }

    /**
     * This method returns an iterator over all objects directly contained
     * within this particular object.
     * @return an iterator over contained objects.
     * @see #getAllContainedObjects()
     */
  public final Iterator<BusinessModelObject> iterator() {
        List<BusinessModelObject> modelObjects = getAllContainedObjects();
        return modelObjects.iterator();
    }

    /**
     * For the object, pull out all objects that are directly contained within the
     * object, and return them in a list.
     * Thus if object A contains object B which contains object C, only object
     * B has to be added to the list.
     * @return the resulting list of immediately contained objects. */
  abstract protected List<BusinessModelObject> getAllContainedObjects();

    /**
     * Returns a contained object with a specific ID.
     *
     * @return the contained item with the ID, or null. */
  AbstractModelItemWithIdentity getContainedItemWithID(String ID) {
        AbstractModelItemWithIdentity out = null;
        // Every contained object must be an AbstractModelItemWithIdentity for this cast to
        // succeed. The search stops at the first match.
        Iterator it = iterator();
        while(it.hasNext() && out==null) {
            AbstractModelItemWithIdentity item = (AbstractModelItemWithIdentity) it.next();
            if (IQModelImplUtilities.same(ID, item.getIntraModelID())) {
                out = item;
            }
        }
        return out;
    }

    
    boolean isReachableViaPersistenceFromGivenModel(AbstractModel model) {
        // True when the given model is this model or descends from it.
        return model == this || model.getLineage().contains(this);
    }

    
    boolean isLocatedExternalToGivenModel(AbstractModel model) {
        // False for the model itself. Otherwise true when this model is an ancestor of it, or has
        // a stored location of its own.
        return (this != model && (model.getLineage().contains(this) || hasPersistedStorageLocation()));
    }


    /**
     * This method returns the identity of this abstract model.
     *
     * @return the identity of this model. */
  protected final String getIdentity() {
        return _identity;
    }

    /**
     * @return the identity of this model (see {@link #getIdentity()}).
     */
  public String getID() {
        return _identity;
    }

    /**
     * Sets the abstract model's identity.  The identity is expected to be
     * unique over the models in this model's lineage.
     *
     * @param identity the object's new identity
     * @throws MetadataException if the identity is already used by a model
     * in the lineage */
  protected final void setIdentity(String identity) throws MetadataException {
        changeableCheck();
        // Only ancestors are checked, not this model's descendants or other relatives in the
        // family.
        if (this.getLineageIDs().contains(identity)) {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter(
                "BusinessModelImplIDExist.txt"));
        }

        _identity = identity;
        this.fireChangeEvent("ID changed");
    }

    /**
     * This method returns the label for 'this' object.
     *
     * @return this model's label. */
   public String getLabel() {
        return _label;
    }

    /**
     * This method sets the label for 'this' object.
     *
     * @param label the desired label for this object. */
    public void setLabel(String label) throws MetadataException {
        changeableCheck();
        _label = label;
        fireChangeEvent("label changed");
    }

    /**
     * This method returns the description for 'this' object.
     *
     * @return this model's description. */
    public String getDescription() {
        return _description;
    }

    /**
     * This method sets the description for 'this' object.
     *
     * @param description the desired description for this object.  */
    public void setDescription(String description) {
        changeableCheck();
        _description= description;
        fireChangeEvent("description changed");
    }

    /**
     * This method returns the parent model of the given object.
     *
     * @return the parent model.  This value CAN be null. */
    public AbstractModel getParent() {
        return _baseModel;
    }

    /**
     * This method returns an unused default ID number by incrementing
     * the stored counter.
     *
     * @return an ID number */
  public int newDefaultIDNumber() {
        // Pre-increment means a fresh model's first call returns 1.
        return (++_nextDefaultIDNumber);
    }

    /**
     * Returns true if the object contains an item with the same identity.
     * @see #iterator
     *
     * @param intraContainerID the identity of an item within its parent container.
     * @return true if contained */
  public synchronized boolean containsObjectWithID(String intraContainerID) {
        boolean found = false;
        // A null ID never matches. As in getContainedItemWithID, every contained object must be an
        // AbstractModelItemWithIdentity.
        if (intraContainerID != null) {
            Iterator it = this.iterator();
            while (it.hasNext() && !found) {
                AbstractModelItemWithIdentity obj = (AbstractModelItemWithIdentity) (it.next());
                if (intraContainerID.equals(obj.getIntraModelIdentity())) {
                    found = true;
                }
            }
        }
        return found;
    }

    /**
     * Mark the container and all contained items never changeable. */
  void markContainerAndContentsNeverChangeable() throws MetadataException {
    trustedMarkNeverChangeable();
    List<BusinessModelObject> listToProcess;
    List accumulator;
    // Marks the container first, then everything it directly contains plus all model items
    // reachable from those items with no barrier types. Duplicates are removed so each item is
    // marked once. Objects that are not AbstractModelItems are skipped.
    listToProcess = this.getAllContainedObjects();
    accumulator = ListUtils.newList(listToProcess);
    for (BusinessModelObject bmo : listToProcess) {
        if (bmo instanceof AbstractModelItem) {
            AbstractModelItem item = (AbstractModelItem)bmo;
            accumulator.addAll(item.getRecursivelyReferencedItemsInDownwardDefinition(
                AbstractBase.NO_BARRIER_TYPES, this, ModelItem.class));
        }
    }
    IQModelImplUtilities.removeDuplicates(accumulator);
        Iterator it = accumulator.iterator();
        while (it.hasNext()) {
            Object obj = it.next();
            if (obj instanceof AbstractModelItem) {
                AbstractModelItem item = (AbstractModelItem) obj;
                item.trustedMarkNeverChangeable();
            }
        }
    }

    /**
     * This method returns a list of all the model container's direct children.
     * <p>The list is an alterable copy of the original list.
     *
     * @return an alterable copy of the original list. */
  public List getChildren() {
        return ListUtils.newList(_knownChildContainers);
    }

    /**
     * This method returns a list of all the model container's descendents.
     * <p>The list is an alterable copy of the original list.
     *
     * @return an alterable copy of the original list. */
  public List getDescendents() {
        // Direct children come first, then each child's descendants in child order. With children
        // [B, C] where B has child D, the result is [B, C, D].
        List outList = ListUtils.newList(_knownChildContainers);
        for (int i=0; i < _knownChildContainers.size(); i++) {
            AbstractModel child = _knownChildContainers.get(i);
            List grandChildren = child.getDescendents();
            outList.addAll(grandChildren);
        }
        return outList;
    }

    /**
     * Unlinks a child from its parent, removing the relationship and the
     * listener.  The child is orphaned only if this model is still its parent.
     *
     * @param child the child to break the relationship with */
  public void removeChild(AbstractModel child) {
        // Unlinking always happens. Orphaning is skipped when the child has already been moved to
        // another parent.
        unlinkChild(child);
        //if child has been reparented, don't orphan it
        if (child.getParent() ==this) {
            child.orphan();
        }
    }

    /**
     * After this point, our base model will be null
     */
    protected void orphan() {
        setParent(null);
        // Nothing in this class clears the flag again, so the model keeps reporting itself as not
        // persistable.
        _isOrphanedFromBaseModel =true;
    }
    
    /**
     * 
     * @return boolean true if this model has been orphaned from its base model
     */
    public boolean isOrphaned() {
        return (_isOrphanedFromBaseModel);
    }

    /**
     * Removes the child from the known children and stops it listening
     * to this model, without changing the child's parent.
     *
     * @param child the child to remove the link from.
     */
  protected void unlinkChild(AbstractModel child) {
        _knownChildContainers.remove(child);
        removeListener(child);
    }

    /**
     * Records the child as known to this model and makes it listen
     * to this model.
     *
     * @param child the child of the parent presently being set up */
  public void addParentToChildLink(AbstractModel child) {
        // The containment check keeps a child from being registered twice as a listener.
        if (!_knownChildContainers.contains(child)) {
            _knownChildContainers.add(child);
            addListener(child);
        }
    }

    public final synchronized void dispose() {
        // Repeated calls do nothing after the first completes.
        if (!_disposed) {
            if (_logger.isDebugEnabled()) {
                _logger.debug("Disposing of " + this + " [" + this.getID() + "] "
                        + this.getClass().getName() + "@" + Integer.toHexString(this.hashCode()));
            }
            // Only DataSelections that support cancelling were registered, so only they are
            // unregistered.
            if ((this instanceof CancelQuerySupport.CancellableQuery) &&
                (this instanceof DataSelection)) {
                CancelQuerySupport.unRegisterQuery((DataSelection) this);
            }
            // disposing a child removes it from the list
            while (_knownChildContainers.size() > 0) {
                Object child = _knownChildContainers.get(0);
                if (child instanceof AbstractModel) {
                    AbstractModel childModel = (AbstractModel) child;
                    childModel.dispose();
                }
            }
            clearReferencesToModelItems();
            // Detaching from the base model after the children are gone removes this model from
            // its parent's list and listeners.
            if (_baseModel !=null) {
                _baseModel.removeChild(this);
            }
            _lastPersistedModelVersion = null;

            _disposed = true;
        }
    }

   public final synchronized boolean hasBeenDispose() {
        return _disposed;
    }

    protected void clearReferencesToModelItems() {
        // Both fields are reassigned to the emptied lists returned, which are the same list
        // objects.
        _changeHistory = (List) clearItemUsages(_changeHistory);
        _unresolvedResources = (List) clearItemUsages(_unresolvedResources);
    }

    /**
     * Stops this model listening to the given AbstractModelItem, or to all
     * AbstractModelItems in the given List or Map (keys and values), and
     * empties the List or Map.
     *
     * @param objectUsedByThisModel an AbstractModelItem, List or Map
     * @return null for an AbstractModelItem, otherwise the emptied List or Map */
  protected Object clearItemUsages(Object objectUsedByThisModel) {

        Object out = null;
        if (objectUsedByThisModel != null) {
            Object obj = objectUsedByThisModel;
            // A single item is unhooked and null returned, so a field holding one item is cleared
            // by assigning the result.
            if (obj instanceof AbstractModelItem) {
                AbstractModelItem ami = (AbstractModelItem)obj;
                ami.removeListener(this);
                out = null;
            }
            else if (obj instanceof List<?>) {
                List<Object> instanceVarList = (List<Object>) obj;
                if (instanceVarList.size() > 0) {
                    // iterate over a copy
                    List<Object> l = new ArrayList<>(instanceVarList);
                    clearUsagesInList(l);
                    // clear the real list
                    instanceVarList.clear();
                }
                out = instanceVarList;
            }
            else if (obj instanceof Map<?,?>) {
                Map<Object,Object> map = (Map<Object,Object>) obj;
                if (map.size() > 0) {
                    // iterate over copies
                    List<Object> keys = new ArrayList<>(map.keySet());
                    List<Object> values = new ArrayList<>(map.values());
                    clearUsagesInList(keys);
                    clearUsagesInList(values);
                    // clear the real map
                    map.clear();
                }
                out = map;
            }
            else {
                // Anything other than null, an AbstractModelItem, a List or a Map is rejected.
                throw new IQueryServicesRuntimeException(
                    IQModelImplUtilities.getMessageFormatter(
                    "AbstractModel.ErrorCannotClearUsageOfUnknownObject.fmt.txt", obj.getClass().getName()));
            }
        }
        return out;
    }

    /**
     * Stops this model listening to the AbstractModelItems in the list.
     *
     * @param list with obj.
     */
  private <T> void clearUsagesInList(List<T> list) {
        int listSize = list.size();
        if (listSize > 0) {
            for (int i=listSize -1; i >=0; i--) {
                Object obj = (Object) list.get(i);
                if (obj instanceof AbstractModelItem) {
                    AbstractModelItem ami = (AbstractModelItem) obj;
                    ami.removeListener(this);
                }
            }
        }
   }

    /**
     * Moves this model from its current parent to another parent.
     *
     * @param newParent this is the parent the child will be linked to.
     * @throws MetadataException */
  public void reParentLinkage(AbstractModel newParent) throws MetadataException {
        if (_baseModel !=null) {
            // The new parent is linked before the parent field is set. The old parent loses the
            // link and listener, but this model is not orphaned.
            _baseModel.unlinkChild(this);   // do unlink with listeners; these aren't orphans
        }
        newParent.addParentToChildLink(this);
        this.setParent(newParent);
   }

    protected final void setParent(AbstractModel newParent) {
        this._baseModel = newParent;
    }

    /**
     * This method returns a list of all models that are related to the given
     * model: the topmost ancestor followed by all of its descendents.
     *
     * @return a list of all AbstractModels related to the original
     * AbstractModel, including the original AbstractModel itself.
     */
  protected List<AbstractModel> getFamily() {
        List<AbstractModel> outList = new ArrayList<>();
        AbstractModel top = this;
        AbstractModel parent = top;
        // Climbs to the topmost ancestor. The result always holds that ancestor followed by all
        // its descendants, this model included.
        while(parent!=null) {
            top = parent;
            parent = top.getParent();
        }
        outList.add(top);
        outList.addAll(top.getDescendents());
        return outList;
    }

    /**
     * This method will get the object which is associated with the ID
     * passed in.  To do this, it traverses up the hierarchy from 'this',
     * and once it finds a model whose ID equals the String 'identity', it
     * returns it.  If it goes to the top of the hierarchy, it will
     * return null.
     *
     * @param identity the identity of the model
     * @return either 'this' object or an object in the hierarchy
     * above this object
     */
  AbstractModel findContainerByID(String identity) {
        // Only this model and its ancestors are searched, never descendants.
        if (IQModelImplUtilities.same(identity, _identity)) {
            return this;
        }
        else {
            if (_baseModel !=null) {
                return _baseModel.findContainerByID(identity);
            }
            else {
                return null;
            }
        }
    }

    /**
     * This method returns a list containing all the AbstractModels that are
     * in this AbstractModel's lineage.  The list will contain the
     * model's base model, then the base model's base model, and so on up to
     * the ultimate ancestor.
     *
     * @return a list of AbstractModels that consists of the AbstractModel's
     * lineage.
     */
  protected List<AbstractModel> getLineage() {
        List<AbstractModel> outList = new ArrayList<>();
        AbstractModel parent = this.getParent();
        while (parent != null) {
            outList.add(parent);
            parent = parent.getParent();
        }
        return outList;
    }

    /**
     * @return the default ID prefix
     */
  protected abstract String getDefaultIDPrefix();

    /**
     * This method returns the default starting ID for the container: the
     * ID prefix, or, if that is already used in the family, the prefix
     * followed by "_" and the first number that makes it unused.
     *
     * @return the default ID to start off with
     */
  private String getDefaultID() {
        String defaultPrefix = getDefaultIDPrefix();
        String tryThisID = defaultPrefix;
        List<String> familyContainerIDs = getFamilyIDs();

        int i=1;
        // The first free candidate wins. With prefix "X" and family IDs ["X", "X_1"], this tries
        // "X", then "X_1", and returns "X_2". The family includes this model, whose own identity
        // is still null here.
        while(familyContainerIDs.contains(tryThisID)) {
            tryThisID = defaultPrefix + "_" + (i++);
        }
        return tryThisID;
    }

    /**
     * This method returns a list of ids of all the models that are related to
     * the given model.
     *
     * @return a list of the Strings which represent the IDs of the
     * models related to the current model
     * @see #getFamily()
     */
  private List<String> getFamilyIDs() {
        List<AbstractModel> family = this.getFamily();
        return modelsToModelIDs(family);
    }

    /**
     * Returns the IDs of all the objects from the current object's lineage.
     *
     * @return a list of the Strings which represent the IDs of the
     * models in the lineage, in the order immediate parent
     * to ultimate ancestor.
     * @see #getLineage()
     */
  private List<String> getLineageIDs() {
        List<AbstractModel> lineage = this.getLineage();
        return modelsToModelIDs(lineage);
    }

    /**
     * Converts a list of models to a list of their IDs.  This list is also
     * in the same order.
     *
     * @param models any list of AbstractModels.
     * @return a list of Strings containing their IDs.
     */
  private static List<String> modelsToModelIDs(List<AbstractModel> models) {
        int modelCount = models.size();
        ArrayList<String> outList = new ArrayList<>(modelCount);
        for (int i=0; i < modelCount; i++) {
            AbstractModel model = models.get(i);
            outList.add(model.getIdentity());
        }
        return outList;
    }

    /**
     * This method does the work for getReasonsNotPersistable.
     *
     * @param reasons this list will have the reasons added to it
     * @see #getReasonsNotPersistable()
     */

  protected void accumulateReasonsNotPersistable(List<Reason> reasons) {
        Reason reason = null;

        if (_identity == null) {
            reason = new Reason(this, Reason.REASON_NOT_PERSISTABLE, Reason.SUBREASON_ID_NOT_SET,
                "BusinessModelImplIDOfModel.fmt.txt", this.getLabel());
            reasons.add(reason);
        }

        List<String> lineageIDs = this.getLineageIDs();
        Set<String> lineageIdSet = new HashSet<>(lineageIDs);
        // A repeated ID in the lineage makes the set smaller than the list. For ["A", "B", "A"]
        // the set has 2 entries and the list has 3. The lineage excludes this model itself.
        if (lineageIdSet.size() < lineageIDs.size()) {
            reason = new Reason(this, Reason.REASON_NOT_PERSISTABLE, Reason.SUBREASON_DUPLICATE_BUSINESS_MODEL_ID_USE,
                "BusinessModelImplParentChildDuplicates.fmt.txt", " " + lineageIDs);
            reasons.add(reason);
        }
    }

    /**
     * Returns the reasons why this model cannot be persisted at this time.
     * Sub-classes add their reasons by overriding accumulateReasonsNotPersistable.
     *
     * @return a list, possibly of arbitrarily many Reason objects.
     */

  public final List<Reason> getReasonsNotPersistable() {
        long time=0;
        if (_persistWFDLogger.isDebugEnabled()) {
            ExtraLoggingContexts.debugLogWriteFlowDetails("start getReasonsNotPersistable()");
            time = System.currentTimeMillis();
        }
       
        List<Reason> reasons = new ArrayList<>();

        Reason reason = null;
        // An orphaned model reports only this reason, and the subclass checks in
        // accumulateReasonsNotPersistable are skipped.
        if (_isOrphanedFromBaseModel) {
            reason = new Reason(this, Reason.REASON_NOT_PERSISTABLE, /* subreason */ 3,
                "DataSelectionImpl.RemovedFromModelNotPersistable.txt");
            reasons.add(reason);
        } else {
            accumulateReasonsNotPersistable(reasons);
        }
        if (_persistWFDLogger.isDebugEnabled()) {
            long elapsedTime=System.currentTimeMillis()-time;
            ExtraLoggingContexts.debugLogWriteFlowDetails("end   getReasonsNotPersistable(): "+elapsedTime+"ms");
        }
    return reasons;
    }


    /**
     * Writes out 'this' model in XML format under some xml node.
     *
     * @param parentNode the node to write the model under
     * @param writeOptions options for the write
     * @return the results of the write */
  protected ModelWritingResults writeAsInlineXMLUnder(Node parentNode, Map<QueryWriteOption, Object> writeOptions)
        throws MetadataException {
        // Inline XML is never the OMR form and always writes the full model.
        ModelWritingInput input = new ModelWritingInput(parentNode,
                /*isForOMR*/ false, /*getVersionOnly*/ false);
        input.setWritingOptions(writeOptions);
        
        return writeModelUnderAndFinalizeXML(input);
    }


    /**
     * This method writes an XML representation of this model under a specified
     * node, or under a new document if no node is given, and then finalizes
     * the written XML.
     *
     * @param input this is the type of writing that should be used.
     * @return information if needed after the writing is done.
     * @see #writeAsInlineXMLUnder(Node, Map)
     */
  protected ModelWritingResults writeModelUnderAndFinalizeXML(
        ModelWritingInput input) throws MetadataException {

        WritingContext writingContext = new WritingContext(this, input);

        // The writing context is itself the results object handed back to the caller.
        ModelWritingResults retval = writingContext;

        Node parentNode = input.getNodeToWriteUnder();

        boolean writingUnderPassedInNode = (parentNode !=null);

        // If we weren't passed a node to write under, write under a new document.
        if (!writingUnderPassedInNode) {
            parentNode = IQModelImplUtilities.newDocument();
        }

        Element thisElement;

        try {
            thisElement = writeElementWithModelDefinition(parentNode, writingContext,
                null, true);
            writingContext.finalizeWritingOfModels();

            XMLV2PeepholeOptimizer peepholer = new XMLV2PeepholeOptimizer(thisElement,
                    writingContext.trustedGetInternalPersistenceIDsReferencedXMLWide());
            peepholer.optimize();

            ModelVersion version = writingContext.getModelVersion();
            IQModelImplUtilities.setModelVersionAttr(thisElement, "ver", version);
        }
        catch(MetadataException metadataEx) {
            // remove the partially written element before rethrowing
            Element topElementCreated = writingContext.getElement();
            if (topElementCreated != null) {
                String xmlWritten = IQModelImplUtilities.toString(topElementCreated);
                if (_logger.isDebugEnabled()) {
                    _logger.debug("XML written at point of problem: " + xmlWritten);
                }
                parentNode.removeChild(topElementCreated);
            }

            throw metadataEx;
        }

        return retval;
    }

  /**
     * Write this model out as a definition (as an XML element) to the DOM &
     * return the XML element.
     *
     * @param parentNode the node to write the element under
     * @param writingContext the context of the write
     * @param persistenceID the persistence ID to write, can be null
     * @param writingOutermostModel true if this is the outermost model being written
     *
     * @return Element containing all the data for this Model. */
  Element writeElementWithModelDefinition(Node parentNode, WritingContext writingContext,
        String persistenceID, boolean writingOutermostModel) throws MetadataException {

        writingContext = writingContext.transitionToWritingInnerModel(this, writingOutermostModel);
        // Ensure model can be persisted.  Calls getReasonsNotPersistable(). 
        modelPersistabilityCheck();
        Element thisElement = writeElementWithDefinition(parentNode, writingContext, persistenceID);
        writingContext.transitionToWritingOuterModel(thisElement);
        return thisElement;
    }

    @Override
    protected Element createDefinitionElement(Node parentNode, WritingContext writingContext) {
        Element definitionElement = super.createDefinitionElement(parentNode, writingContext);
        
        // If it hasn't been set yet, then set it, but don't override any that are set already.
        if (writingContext.getElement() == null) {
            writingContext.setElement(definitionElement);
        }
        
        return definitionElement;
    }

        /**
     * This method returns the model version computed by writing out this
     * model to XML in memory.
     *
     * @throws MetadataException if a problem is encountered writing out the
     * model.
     * @return the ModelVersion of the model.
     */
  public ModelVersion computeModelVersion() throws MetadataException {
        ModelWritingResults results = writeModelUnderAndFinalizeXML(
            new ModelWritingInput(/*isWriteOperationToOMR*/ false, /*getVersionOnly*/ true));
        return results.getModelVersion();
    }

    /**
     * @return a mapping from resource to its resource constraint; empty here
     */
  protected IdentityHashMap getResourceConstraints() throws MetadataException {
        return new IdentityHashMap();
    }

    /**
     * This is a support method for checking resource constraints.
     *
     * @param resourceConstraintsMapping the Map to put the information into.
     * @param constrainer this is the object as in the constrainer (A -> B)
     * @param relationshipName this is the relationship name as in (A -> B)
     * @param constrainee this is the object as in the constrainee (A -> B).
     */
  protected void notePotentialRepositoryResourceConstraint(
        IdentityHashMap resourceConstraintsMapping, ModelItem constrainer, String relationshipName,
        ModelItem constrainee)
        throws MetadataException {

        // Nothing is recorded unless both ends are MetadataRepositoryResources and a relationship
        // name is given.
        if ((constrainer instanceof MetadataRepositoryResource) &&
            (constrainee instanceof MetadataRepositoryResource) &&
            (relationshipName != null)) {
            // Constraints are keyed by identity of the constrainee. One constrainee may have only
            // one constrainer and relationship name. Noting the same pair again is accepted, and a
            // different constrainer (compared by identity) or name throws.
            ResourceConstraint cr = (ResourceConstraint) resourceConstraintsMapping.get(constrainee);

            if (cr != null) {
                if (cr.getConstrainer() != constrainer ||
                    !relationshipName.equals(cr.getRelationshipName())) {
                    throw new MetadataException(IQModelImplUtilities.getMessageFormatter(
                        "AbstractModel.UnexpectedMultipleConstrainmentFound.txt"));
                }
            } else {
                cr = new ResourceConstraint(constrainer, relationshipName, constrainee);
                resourceConstraintsMapping.put(constrainee, cr);
            }
        }
    }

    /**
     * This method writes out the model's fields as attributes of
     * 'thisElement', and its base model and change history as related objects.
     *
     * @param thisElement the element to write all the data into.
     * @param writingContext the context of the write
     */

  protected void writeDefinition(
        Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);

        IQModelImplUtilities.setAttr(thisElement, "identity", _identity);
        IQModelImplUtilities.setAttrWithEmptyDefault(thisElement, "label", _label);
        IQModelImplUtilities.setAttrWithEmptyDefault(thisElement, "desc",  _description);
        IQModelImplUtilities.setIntAttr(thisElement, "nextDefaultID", _nextDefaultIDNumber);

        writeRelatedObject(_baseModel, thisElement, writingContext, "BaseModel");
        writeRelatedObjects(_changeHistory, thisElement, writingContext, "ChangeHistory");
    }


    public void consumeAttributes(AttributesProvider attrsProvider)
            throws SAXException {
        super.consumeAttributes(attrsProvider);

        // These attribute names must stay in step with those written in writeDefinition.
        _identity = attrsProvider.consumeAttr("identity");
        _label = attrsProvider.consumeAttrEmptyDefault("label");
        _description = attrsProvider.consumeAttrEmptyDefault("desc");

        // If the attribute is absent the counter starts at 5000, so the next default ID number
        // handed out is 5001. V1 reading uses 0 instead, giving 1.
        _nextDefaultIDNumber = attrsProvider.consumeIntAttr("nextDefaultID", 5000);
    }

    @Override
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder)
                throws SAXException {
        super.consumeRelatedObjects(riHolder);

        _changeHistory = riHolder.consumeObjects("ChangeHistory", ChangeHistoryItem.class);
        // The base model is assigned directly here, without registering this model as its child or
        // listener.
        _baseModel = (AbstractModel) riHolder.consumeObject("BaseModel");
    }

  void consumeModelVersion(ModelVersion version) throws SAXException {
        _lastPersistedModelVersion = version;
    }

    /**
     * Checks that the given model version can be read by this software.
     * A missing version, VERSION_pre92a, or a version later than
     * THIS_SOFTWARE_VERSION causes a MetadataException.
     *
     * @param modelVersion the model version to test
     * @return true if the version is VERSION_pre92b or later.
     */
  protected boolean checkModelVersion(ModelVersion modelVersion)
        throws MetadataException {
        MessageFormatter formatter;

        // 1 - check that there is a version
        if (null == modelVersion) {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter(
                 "BusinessModelImpl.RequiredAttribute.fmt.txt", "ver"));
        }

        // 2 - check that the version is still supported
        if (modelVersion.equals(ModelVersion.VERSION_pre92a)) {
            throw  new MetadataException(IQModelImplUtilities.getMessageFormatter(
                "AbstractModel.VersionNoLongerSupported.fmt.txt",
                IQModelImplUtilities.toString(modelVersion)));
        }

        // 3 -  If the version is later than 'THIS_SOFTWARE_VERSION'...
        if (modelVersion.laterThan(ModelVersion.THIS_SOFTWARE_VERSION)) {
            if (this instanceof InformationMap) {
                formatter = IQModelImplUtilities.getMessageFormatter(
                    "BusinessModelImpl.CannotReadNewerMap.fmt.txt",
                    ModelVersion.THIS_SOFTWARE_VERSION.toString(), modelVersion.toString());
            }
            else {
                formatter = IQModelImplUtilities.getMessageFormatter(
                    "BusinessModelImpl.CannotReadNewerDataSelection.fmt.txt",
                    ModelVersion.THIS_SOFTWARE_VERSION.toString(), modelVersion.toString());
            }
            Reason reason = new Reason(this, Reason.REASON_NOT_READABLE, Reason.SUBREASON_NEWER_MODEL_THAN_CODE_CAN_READ, formatter);

            throw new MetadataException(formatter, Collections.singletonList(reason));
        }

        boolean out = false;

        // 4 - If the version is VERSION_pre92b or later...
        if (modelVersion.laterThanOrSame(ModelVersion.VERSION_pre92b)) {
            out = true;
        }

        return out;
    }

    /**
     * Tests that the current object can be persisted.  If a problem is found,
     * a MetadataException is thrown.
     *
     * @throws MetadataException if a problem is found -- packaged inside
     * this exception are the reasons.
     */
  void modelPersistabilityCheck() throws MetadataException {

        // getReasonsNotPersistable is final, so subclasses add checks through
        // accumulateReasonsNotPersistable only.
        List<Reason> reasons = this.getReasonsNotPersistable();

        if (reasons.size() > 0) {
            // The first reason supplies the base message, and all reasons travel with the
            // exception.
            Reason reason = reasons.get(0);

            MessageFormatter baseMessage = IQModelImplUtilities.getMessageFormatter(
                "BusinessModelImplNotPersisted.fmt.txt",
                reason,
                Integer.valueOf(reason.getReason()),
                Integer.valueOf(reason.getSubReason()));

            throw new MetadataException(Reason.getMessageFormatter(baseMessage, reasons, true), reasons);
        }
    }

    protected final String[] getStartingOrderOfMainSubelements() {
        ArrayList<String> list = new ArrayList<>();
        adjustTopSubelementsOrder(list);
        // The two external sections always go to the front, ahead of whatever the subclass listed.
        // If a subclass adds ["X"], the result is ["ExternalResources",
        // "ExternalAssociatedPrompts", "X"]. Both inserts are valid even when the subclass adds
        // nothing.
        list.add(0, "ExternalResources");
        list.add(1, "ExternalAssociatedPrompts");
        return list.toArray(new String[list.size()]);
    }

    protected void adjustTopSubelementsOrder(ArrayList<String> priorityElementNames) {
    }

    /**
     * This method gets the location property for the object when it is not
     * unresolved.
     * @return the location in its native form, or null if it isn't known
     */
    protected String getLocationWhenNotUnresolved() throws MetadataException {
    return null;
    }

    /**
     * This method indicates that we know that there is a persisted storage
     * location for this model.
     *
     * @return boolean
     */
  protected boolean hasPersistedStorageLocation() {
        // Resolved models always return false here. Only an unresolved model that carried a path
        // has a known stored location.
        return (isUnresolved() &&
            (_absolutePathLocationWhenUnresolved != null) );
    }

    /**
     * Writes the identity and, if known, the location of this model as an
     * external reference.
     *
     * @param thisElement the element to write the info under
     * @param writingContext the context of the write
     */

  protected void writeExternalReference(
        Element thisElement, WritingContext writingContext) throws MetadataException {
        IQModelImplUtilities.setAttr(thisElement, "identity", _identity);

        String location = null;
        // An unresolved model writes the path it was read with. A resolved model writes a location
        // only when the context asks for it, and then also registers its smart object.
        if (isUnresolved()) {
            location = _absolutePathLocationWhenUnresolved;
        }
        else {
            if (writingContext.shouldWriteExternalLocation(this)) {
                location = getLocationWhenNotUnresolved();
                writingContext.addReferencedBriefInfoMap(getSmartObject());
            }
        }
        IQModelImplUtilities.setAttr(thisElement, "absolutePathLocation", location);
    }

    protected MetadataInterface getSmartObject() {
        return (null);
    }

    @Override
    public void consumeExternalReferenceAttributes(AttributesProvider attrsProvider)
                throws SAXException {
        super.consumeExternalReferenceAttributes(attrsProvider);

        _identity = attrsProvider.consumeAttr("identity");

        _absolutePathLocationWhenUnresolved = attrsProvider.consumeAttr("absolutePathLocation");
        if (_absolutePathLocationWhenUnresolved == null) {

            // fall back to the older "location" attribute
            String loc = attrsProvider.consumeAttr("location");
            if (loc !=null) {
                // The older attribute holds a full path, which is converted before storing.
                _absolutePathLocationWhenUnresolved = IQModelImplUtilities.fullPathToAbsolutePath(loc);
            }
        }
    }
    

    public abstract AbstractModelReference getModelReference() throws MetadataException; 

    /**
     * Reads the model from version 1 XML.
     */
  protected final void readV1(Element thisElement, ReadingContext readingContext)
        throws MetadataException {
        readDefinitionV1(thisElement, readingContext);
        resolveExternalDependenciesV1(readingContext);
        
        readingContext.replaceUnresolvedReferencesWithResolvedReferences();
        
        _unresolvedResources = (List<? extends BusinessModelResource>)readingContext.getUnresolvedObjectDefinitions();
        
        postReadV1(readingContext);

        this.setUpListenersWithinModel(readingContext.trustedGetObjsCreatedDuringRead());
    }


    protected abstract void resolveExternalDependenciesV1(ReadingContext readingContext)
            throws MetadataException;

    /**
     * After our model has been successfully read, hook up any listeners which we
     * need.
     *
     * @param objsCreatedDuringRead the objects created during the read
     */
 protected void setUpListenersWithinModel(List objsCreatedDuringRead) {
     long startSetListeners =0;
     long startModelListeners =0;
     if (_persistRFDLogger.isDebugEnabled()) {
         ExtraLoggingContexts.debugLogReadFlowDetails("start setting up listeners within model");
         startSetListeners=System.currentTimeMillis();
         ExtraLoggingContexts.debugLogReadFlowDetails("start setting model listeners");
         startModelListeners=startSetListeners;
     }
     
        // the model listens to all items it directly references
        List items = this.getDirectlyReferencedItemsInDownwardDefinition();
        int size=items.size();
        for (int i=0;i< size; i++) {
            // Every directly referenced object must be an AbstractModelItem, or this cast throws
            // ClassCastException.
            AbstractModelItem item = (AbstractModelItem) items.get(i);
            item.addListenerUnsynchronized(this);
        }
        long startReverseMapping=0;
        if (_persistRFDLogger.isDebugEnabled()) {
            long elapsedModelListeners=System.currentTimeMillis()-startModelListeners;
            ExtraLoggingContexts.debugLogReadFlowDetails("end   setting model listeners: "+elapsedModelListeners+"ms");
            ExtraLoggingContexts.debugLogReadFlowDetails("start computing reverse mapping");
            startReverseMapping = System.currentTimeMillis();
        }
        // This is a reverse map from each referenced item to every object created during the read
        // that references it. Each item then gets all its listeners in one call instead of one
        // call per reference. Identity keys keep equal but distinct items apart.
        IdentityHashMap<AbstractBase,IdentityList> objToItsListeners = new IdentityHashMap<>(objsCreatedDuringRead.size() + 20);
        int objsCreatedSize=objsCreatedDuringRead.size();
        // map each referenced item to the objects that reference it
        for(int i=0;i< objsCreatedSize ;i++) {
            AbstractBase objCreated = (AbstractBase) objsCreatedDuringRead.get(i);
            addToReverseMapping(objCreated, objToItsListeners);
        }

        int count=objToItsListeners.size();
        long startInitializeListeners=0;
        if (_persistRFDLogger.isDebugEnabled()) {
            long elapsedReverseMapping=System.currentTimeMillis()-startReverseMapping;
            ExtraLoggingContexts.debugLogReadFlowDetails("end   computing reverse mapping: "+elapsedReverseMapping+"ms");
            ExtraLoggingContexts.debugLogReadFlowDetails("start initializing listeners (count="+count+"):");
            startInitializeListeners = System.currentTimeMillis();
        }

        for (Map.Entry<AbstractBase,IdentityList> entry : objToItsListeners.entrySet()) {
            AbstractBase base = entry.getKey();
            IdentityList listeners = entry.getValue();
            base.addListenersUnsynchronized(listeners);
        }

        if (_persistRFDLogger.isDebugEnabled()) {
            long elapsedInitializeListeners=System.currentTimeMillis()-startInitializeListeners;
            ExtraLoggingContexts.debugLogReadFlowDetails("end   initializing listeners: "+elapsedInitializeListeners+"ms");
            long elapsedSetListeners=System.currentTimeMillis()-startSetListeners;
            ExtraLoggingContexts.debugLogReadFlowDetails("end   setting up listeners within model: "+elapsedSetListeners+"ms");
        }
    }

    private void addToReverseMapping(AbstractBase base, IdentityHashMap objToItsListeners) {
        List objs = base.getDirectlyReferencedItemsInDownwardDefinition();
        int size=objs.size();
        for(int i=0;i< size; i++) {
            // As in the caller, every directly referenced object must be an AbstractModelItem for
            // this cast to succeed.
            AbstractModelItem obj = (AbstractModelItem) objs.get(i);
            IdentityList listeners = (IdentityList) objToItsListeners.get(obj);
            if (listeners == null) {
                listeners = new IdentityList(1);
                objToItsListeners.put(obj, listeners);
            }
            listeners.add(base);
        }
    }

    private static final Class<?>[] ONLY_CHANGE_HISTORY_ITEMS = { ChangeHistoryItem.class };

    /**
     * This method loads former state information into the
     * model based on the element passed in.
     *
     * @param thisElement the XML element to read from
     * @param readingContext the tracking context for reading
     * a particular model.
     */
  protected void readDefinitionV1(Element thisElement, ReadingContext readingContext)
        throws MetadataException {

        // V1 stores the identity under "bmid", while the V2 attribute is "identity".
        _identity = IQModelImplUtilities.getAttr(thisElement, "bmid");
        _label = IQModelImplUtilities.getAttr(thisElement, "label");

        _description = IQModelImplUtilities.getAttr(thisElement, "desc");
        _nextDefaultIDNumber = IQModelImplUtilities.getIntAttr(thisElement, "nextDefaultID", /* reasonableDefault */ 0);

        _lastPersistedModelVersion = IQModelImplUtilities.getModelVersionAttr(thisElement, "ver");
        if (_lastPersistedModelVersion == null) {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter(
                "BusinessModelImpl.RequiredAttribute.fmt.txt", "ver"));
        }
        // reject versions newer than this software
        ModelVersion lastPersistedModelVersion = getLastPersistedModelVersion();
        // The same newer-version rejection as in checkModelVersion, applied while reading V1 XML.
        if (lastPersistedModelVersion.laterThan(ModelVersion.THIS_SOFTWARE_VERSION)) {
               MessageFormatter formatter;
               if (this instanceof InformationMap) {
                   formatter = IQModelImplUtilities.getMessageFormatter(
                       "BusinessModelImpl.CannotReadNewerMap.fmt.txt",
                       ModelVersion.THIS_SOFTWARE_VERSION, lastPersistedModelVersion);
               }
               else {
                   formatter = IQModelImplUtilities.getMessageFormatter(
                       "BusinessModelImpl.CannotReadNewerDataSelection.fmt.txt",
                       ModelVersion.THIS_SOFTWARE_VERSION, lastPersistedModelVersion);
               }
               Reason reason = new Reason(this, Reason.REASON_NOT_READABLE, Reason.SUBREASON_NEWER_MODEL_THAN_CODE_CAN_READ, formatter);
               throw new MetadataException(formatter, Collections.singletonList(reason));

        }
        _changeHistory = (List<ChangeHistoryItem>) v1_readItemListUnderSubelement(
            thisElement, readingContext, "ChangeHistoryList", ONLY_CHANGE_HISTORY_ITEMS);
}

    @Override
    protected void replaceDirectReferences(Object replaceThis, Object withThis) {
        _baseModel = (AbstractModel) replace(_baseModel, replaceThis, withThis);
    }


    /**
     * Creates a String representation of 'this' which could be displayed in
     * a user interface.
     *
     * @return the label of this model.
     */
 public String toString() {
        return _label;
    }

    public String getFamilyGraph() {
        return getFamilyStateDebugString();
    }
    
    /**
     * Shows the state of the model and all models that are connected to an existing model through
     * inheritance.
     */
    public String getFamilyStateDebugString() {
        List<AbstractModel> family = getFamily();
        Element topElement = null;
        try {
            topElement = IQModelImplUtilities.newDocumentWithElementName("ModelFamilySnapshot");
        } catch (MetadataException e) {
            // Returns null when the snapshot document itself cannot be created.
            return null;
        }
        for (AbstractModel apc: family) {
            try {
                // write as inline XML to get pending modifications too
                apc.writeAsInlineXMLUnder(topElement, null);
            }
            catch(MetadataException ex) {
                // A failing model is recorded as an element, and the remaining family members are
                // still written.
                gotExceptionWritingModel(ex, topElement);
            }
            catch(RuntimeException ex) {
                gotExceptionWritingModel(ex, topElement);
            }
        }    
        return IQModelImplUtilities.toPrettyString(topElement, /*whatever*/ -1);
    }
    private void gotExceptionWritingModel(Exception ex, Element topElement) {
        Element exceptionElement = IQModelImplUtilities.newSubelement(topElement, "ExceptionWritingModel");
        IQModelImplUtilities.setAttr(exceptionElement, "exceptionMsg", ex.toString());
    }

    /**
     * To help out with debugging, writes the model to XML and returns it
     * as a string.
     *
     * @return String a string representation of the document, or
     * an alternate string including a message of failure.
     */
  public String toDebugString() throws MetadataException {
        String out = getDefinitionElementName()+" contents (debug use only, do not store) = ";
        try {
            ModelWritingResults results = writeModelUnderAndFinalizeXML(
                new ModelWritingInput(/*isWriteToOMR*/ false, /*getVersionOnly*/ false));
            Element thisElement = results.getElement();
            out = out + IQModelImplUtilities.toString(thisElement);
        }
        catch(MetadataException ex) {
            // Write failures become part of the returned text rather than being thrown.
            out = out + "Exception occurred getting string representation for business model: " + ex.toString();
        }
        return out;
    }

    /**
     * Returns the last persisted version of this model.
     *
     * @return the version of the last persisted model, or null if it is
     * not known.
     */
  public ModelVersion getLastPersistedModelVersion() {
        return _lastPersistedModelVersion;
    }

    public List<BusinessModelResource> getUnresolvedResources() {
        ArrayList<BusinessModelResource> unresolved;

        if (_unresolvedResources != null) {
            // Callers get a copy, so changes to it do not affect this model.
            unresolved = new ArrayList<>(_unresolvedResources);
        }
        else {
            unresolved = new ArrayList<>();
        }

        return unresolved;
    }
    
    /**
     * Sets the list of unresolved resources.  This method assumes that any 
     * pending checks for compatibility with the type of object it is being
     * set for have already taken place.
     * @param unresolved the unresolved resources; null is stored as an empty list.
     */
    protected void setUnresolvedResources(List<? extends BusinessModelResource> unresolved) {
        // A null argument is stored as an empty list, so the field is never left null by this
        // method.
        if (unresolved !=null) {
            _unresolvedResources = new ArrayList<>(unresolved);
        }
        else {
            _unresolvedResources = new ArrayList<>(0);
        }
    }

    /**
     * @return the session context of this model
     */
    public SessionContextInterface getSession() {
        return _session;
    }

    void setSession(SessionContextInterface session) {
        _session = session;
    }


    /**
     * @return a copy of the list of ChangeHistoryItem objects.
     */
    public @Nonnull List<ChangeHistoryItem> getChangeHistory() throws MetadataException {
        // A copy, so callers cannot change this model's history through it.
        return new ArrayList<>(_changeHistory);
    }

    public void setChangeHistory(List<? extends ChangeHistoryItem> changeHistory)
        throws MetadataException {
        // Element types are checked before copying, so only ChangeHistoryItems are stored.
        IQModelImplUtilities.ensureProperArgumentTypes(changeHistory, ONLY_CHANGE_HISTORY_ITEMS);
        _changeHistory = new ArrayList<>(changeHistory);
    }
    
    /**
     * Override this to do any extra processing after reading type.
     * 
     * @param readingContext
     * @throws MetadataException
     */
     protected void postReadV1(ReadingContext readingContext) throws MetadataException {
        v1ConvertQualifiedLevels(readingContext);
     }
     
    protected void v1ConvertQualifiedLevels(ReadingContext readingContext) throws MetadataException {
        // replace each QualifiedLevelImpl read with the equivalent level of its owning hierarchy
     List qualifiedLevels = IQModelImplUtilities.filterList(readingContext.trustedGetObjsCreatedDuringRead(), QualifiedLevelImpl.class);
     int size=qualifiedLevels.size();
        for (int i=0; i < size; i++) {
            QualifiedLevelImpl ql = (QualifiedLevelImpl) qualifiedLevels.get(i);
            OMAHierarchy insideHierarchy = (OMAHierarchy) ql.getOwningHierarchy();

            // Both branches replace each read level with the hierarchy's equivalent level. The
            // owning hierarchy must be an OMAHierarchy.
            if (!insideHierarchy.isUnresolved()) {
                QualifiedLevel oql = insideHierarchy.getEquivalentLevel(ql);
                readingContext.replaceReferencesWith(ql, (AbstractModelItem)oql);
            }
            else {
                QualifiedLevel oql = insideHierarchy.getEquivalentLevel(ql);
                readingContext.replaceReferencesWith(ql, (AbstractModelItem)oql);
            }

        }
    }

    protected String v1GetXrefPersistenceIDAttrName(String elementName) throws MetadataException {
        String out = null;

        // Only the prefix is tested, so any element name starting with "Repos" or
        // "MetadataResource" gets "prid", and every other name gets "xmid".
        if (elementName.startsWith("Repos") ||
            elementName.startsWith("MetadataResource")) {
            out = "prid";
        }
        else  {
            out = "xmid";
        }

        return out;
    }

    /**
     * Returns the name of the persistence ID attribute for the element name.
     * @param elementName
     * @return the attribute name
     * @throws MetadataException
     */
    protected String v1GetModelPersistenceIDAttrName(String elementName)
        throws MetadataException {
        String out = null;

        // The explicit names are checked first because several of them end in "Use" and would
        // otherwise fall into the "xmid" branch. For example, "QualifiedColumnUse" gives "prid",
        // another name ending in "Use" gives "xmid", and anything else gives "imid".
        if(elementName.equals("ReposObjUse") ||
           elementName.equals("MetadataResourceUse") ||
           elementName.equals("InMemoryTable") ||
           elementName.equals("InMemoryColumn") ||
           elementName.equals("QualifiedColumn") ||
           elementName.equals("QualifiedColumnUse") ||
           elementName.equals("QualifiedLevel") ||
           elementName.equals("QualifiedLevelUse")) {
            out = "prid";
        }
        else if (elementName.endsWith("Use")) {
            out = "xmid";
        }
        else {
            out = "imid";
        }

        return out;
    }

    // created lazily on first use
  private static ModelItemReadFactory v1ItemReadFactory = null;

    /**
     * This method returns a new, empty object to read into for the
     * element name.
     *
     * @param elementName an element name for the things we're reading into
     *
     * @param readingContext the tracker for all the objects created during the read
     *
     * @return an empty object for the read-in of the passed in type
     */
  public AbstractModelItem newModelItemForElementName(String elementName, ReadingContext readingContext)
        throws MetadataException {

        if (v1ItemReadFactory == null) {
            v1ItemReadFactory = ModelItemReadFactory.getInstance();
        }

        AbstractModelItem item = v1ItemReadFactory.newItem(elementName);
        // Registering the item lets later read steps, such as reference replacement,
        // qualified-level conversion and listener setup, find it.
        readingContext.addItemCreatedDuringRead(item);

        return item;
    }

    /**
     * This static method reads in a full metadata composite object from the OMR.
     *
     * @param mainOMRObjectForCompositeObject this is the root of the composite
     * metadata object being read from the OMR
     *
     * @param repos this is the OMIRepository class that has the metadata object
     * @param template the template determining what sub-objects to return
     * @throws ServiceException
     * @throws RemoteException
     * @throws MdException
     *
     * @return the composite object, or throws a
     * MetadataException if the object could not be found.
     */
  protected static Root readCompositeObjectFromOmr(Root mainOMRObjectForCompositeObject,
        OMIRepositoryInterface repos, String template)
        throws
        MetadataException,
        MdException,
        ServiceException,
        RemoteException {
        _logger.debug("Getting IQ composite object from OMR...");
        Root outObject =
            IQModelImplUtilities.reGetObjectWithTemplate(repos, mainOMRObjectForCompositeObject, template, /* options */ 0);

        _logger.debug("Done getting IQ composite object from OMR.");

        // A template read that finds nothing becomes a MetadataException. If the name cannot be
        // fetched, an empty name is used instead.
        if (outObject == null) {
            String omrObjectName = null;

            // try to get a likely object name for our OMR object, continue OK
            // if not
            try {
                omrObjectName = mainOMRObjectForCompositeObject.getName();
            } catch (RemoteException ignored1) {
            }

            throw new MetadataException(IQModelImplUtilities.getMessageFormatter(
                 "AbstractModel.MapDoesNotExistInMetadataServer.fmt.txt",
                 (omrObjectName == null) ? "" : omrObjectName));
        }

        return outObject;

    }

    /**
     * Deletes 'prompts' quietly from the metadata server, ignoring errors.
     *
     * @param prompts the list of prompt objects.  Only MetadataInterface
     * objects that are not already deleted are deleted.
     *
     * @param repos the repository object
     */
   protected static void deletePromptsQuietly(List prompts,
        OMIRepositoryInterface repos) {
        // A null or empty prompt list, or a null repository, does nothing. Otherwise one batch
        // delete is issued, even if no prompt qualified.
        if ((prompts != null) && (prompts.size() > 0) && (repos != null)) {
            try {
                List<Root> rootObjs = new ArrayList<>();

                for (Iterator it = prompts.iterator(); it.hasNext(); /* nothing */) {
                    Object object = it.next();
                    if (object instanceof MetadataInterface) {
                        MetadataInterface smartObject = (MetadataInterface) object;
                        if (!smartObject.isDeleted()) {
                            Root root = IQModelImplUtilities.unwrapOMRSmartObject(smartObject);
                            if (root != null) {
                                rootObjs.add(root);
                            }
                        }
                    }
                }

                repos.deleteEntities(rootObjs);
            }
            catch(RemoteException e) {
                _logger.debug("Exception while deleting previously used prompt objects",e);
            }
            catch(ServiceException e) {
                _logger.debug("Exception while deleting previously used prompt objects",e);
            }
        }
    }

   /**
    * Holds what has to be undone after a failed write: the last change
    * history entry, pending changes and the private prompts created.
    */
  static class FailedWriteCleanupInfo {
       private List<ChangeHistoryItem> _updatedChangeHistory;
       private List<OMRPromptDefinitionInterface> _privatePromptsCreated =
           new ArrayList<>();
       private OMIRepositoryInterface _repos;

       void addNewPrivatePromptCreated(OMRPromptDefinitionInterface prompt) {
           _privatePromptsCreated.add(prompt);
       }

       /**
        * @see #cleanupFromFailedWrite()
        * @param updatedChangeHistory the change history list whose last entry
        * is removed on cleanup
        */
       void setUpdatedChangeHistory(List<ChangeHistoryItem> updatedChangeHistory) {
           _updatedChangeHistory = updatedChangeHistory;
       }

       void setRepository(OMIRepositoryInterface repos) {
           _repos = repos;
       }

       /**
        * This will do our final cleanup.
        */
       void cleanupFromFailedWrite() {
           // Only the last entry is removed, so this assumes the failed write appended exactly one
           // entry to this list. An empty or unset list is left alone.
           if (_updatedChangeHistory != null &&
               _updatedChangeHistory.size() > 0) {
               _updatedChangeHistory.remove(_updatedChangeHistory.size()-1);
           }
           try {
               // setRepository must have been called before cleanup, since the repository is used
               // unguarded here. Server failures are only logged, so the prompt deletion below
               // still runs.
               ServerInterface server = _repos.getServer();
               if (server != null) {
                    server.clearPendingChanges(/* resetRepositoryManager */ true);
               }
           } catch (RemoteException e) {
               _logger.debug("Exception while clearing pending changes",e);
           } catch (ServiceException e) {
               _logger.debug("Exception while clearing pending changes",e);
           }
           AbstractModel.deletePromptsQuietly(_privatePromptsCreated,_repos);
       }
   }

    /**
     * Removes the object from its object store, if it is in an MdObjectStore.
     * Errors are only logged.
     *
     * @param jomaObject the object to remove from its store
     */
   protected static void removeJomaObjectFromItsStores(Root jomaObject) {
        try {
            MdStore store1 = jomaObject.getObjectStore();
            // Only objects held in an MdObjectStore are removed. Failures are logged at debug and
            // never thrown.
            if (store1 instanceof MdObjectStore) {
                MdObjectStore objectStore = (MdObjectStore)store1;
                objectStore.removeElementFromStore(jomaObject);
            }
        }
        catch(RemoteException e) {
            if (_logger.isDebugEnabled()) {
                _logger.debug(e.getLocalizedMessage(),e);
            }
        }
    }


   /**
    *Returns a new OMR object of the passed in type name.
    * @param objectType the metadata type of the object, for example "Table"
    * @param repos the repository that the object should be created in
    * @param name the name of the new object
    * @return Root the new OMR object.
    */
  protected static Root newOmrObject(String objectType, OMIRepositoryInterface repos, String name)
       throws ServiceException, RemoteException {

       Root newChange = null;

       {
           Root newRoot = null;
           // Create a new metadata object of the correct type.
           newRoot = repos.createMetadata(name, objectType);
           newChange = newRoot;
       }

       return newChange;
   }

   /**
    * Returns the part of the repository base after its first '.'.
    *
    * @throws RemoteException
    */
  protected static String getReposId(RepositoryInterface repos) throws RemoteException {
       String base = repos.getBase();
       return getShortId(base);
  }

  protected static String getShortId(String reposId) {
       String out = reposId;
       // Only the text after the first dot is kept. "a.b.c" gives "b.c", and a value without a dot
       // is returned unchanged. The argument must not be null.
       int idot = reposId.indexOf('.');
       if (idot != -1) {
           out = reposId.substring(idot+1);
       }
       return out;
  }

   /**
     * Logs the message as an error and throws it as a MetadataException.
     *
     * @param message this is the message to give the user.
     */
  protected static void staticPersistenceError(MessageFormatter message) throws MetadataException {
       if (_logger.isEnabled(Level.ERROR)) {
           _logger.error(message.toString());
       }
       // This method always throws, whether or not the error is logged.
       throw new MetadataException(message);
   }

  public void propertyChange(PropertyChangeEvent event) {
       // Any change from an object this model listens to is re-fired as a definition change. Child
       // models listen to their base model, so base changes reach them too.
       fireChangeEvent(BusinessModelResourceReferencer.EVENT_OBJECT_DEFINITION_CHANGED);
    }

  /**
   * Returns ServerProperties object from the metadata.
   *
   * @return null here.
   *
   * @throws MetadataException if any problem is encountered.
   */
  public ServerProperties getServerProperties() throws MetadataException {
       return null;
  }
  
      IntelligentQueryMetadataServiceInterface getService() {
         return null;
      }
      
      void setService(IntelligentQueryMetadataServiceInterface service) {
      }
      
      /**
    * When this method returns, the model will be populated from the passed
    * in XML element.
    *
    * @param modelElement the element to read from
    * @param handler the object created to handle a particular model type's
    * read process.
    * @param readingContext our reading context
    * @throws MetadataException with exception encountered
    */
  protected void pushXMLAndPostProcess(Element modelElement, XMLV2ModelHandler handler, ReadingContextV2 readingContext) throws MetadataException {

        // push the xml into the model
        XMLV2Pusher pusher = new XMLV2Pusher(modelElement, handler);
        pusher.push();

        // Post-processing runs only after the whole XML has been pushed.
        doPostProcessing(readingContext);

    }
  
    /**
    * When this method returns, the model will be populated from the passed
    * in XML object.
    *
    * @param inputSource the XML to read from, wrapped in a sax input source.
    * @param handler the object created to handle a particular model type's
    * read process.
    * @param readingContext our reading context
    * @throws MetadataException with exception encountered
    */
    protected void pushXMLAndPostProcess(InputSource inputSource, XMLV2ModelHandler handler, ReadingContextV2 readingContext) throws MetadataException {

        // push the xml into the model using SAXParser
        XMLV2Pusher pusher = new XMLV2Pusher(inputSource, handler);

        pusher.push();

        doPostProcessing(readingContext);

    }

    /**
     * Traverses the Reading Context hierarchy and calls model specific processing
     * on each reading context's model, outer context first, then its inner contexts.
     *
     * @param readingContext
     * @throws MetadataException if the processing fails.
     */
     private static void doPostProcessing(ReadingContextV2 readingContext) throws MetadataException {

        AbstractModel model = readingContext.getModelBeingRead();

        // The outer model is processed before its inner models, and each inner context handles its
        // own nested contexts recursively.
        model.postPopulationProcessing(readingContext);

        ArrayList<ReadingContextV2> readingContextsOneLevelEmbedded = readingContext.trustedGetImmediateInnerModelContexts();

        // now do the same for each of the inner objects - they will take care of their own inner objects.

        for (ReadingContextV2 innerContext : readingContextsOneLevelEmbedded) {
            doPostProcessing(innerContext);
        }
    }

    /**
     * Called after the model has been populated from the XML.
     *
     * @param readingContext the reading context of this model.
     */
    protected abstract void postPopulationProcessing(ReadingContextV2 readingContext)
        throws MetadataException;

    protected void removeUnresolvedResource(BusinessModelResource oldResource) {
        if (_unresolvedResources.contains(oldResource)) {
            _unresolvedResources.remove(oldResource);
        }
    }

    /**
     * Gets the metadata server authenticated with the session of this model.
     *
     * @return the server, or null if there is no session
     * @throws MetadataException if the server can't be obtained.
     */
    protected MetadataServerInterface getAuthServer() throws MetadataException {

        MetadataServerInterface outServer = null;

        // Without a session there is no server, and null is returned rather than an exception.
        if (_session != null) {
            try {
                outServer = IQModelImplUtilities.getMetadataServerAuthenticatedWith(_session);
            }
            catch(ServiceException e) {
                throw new MetadataException(IQModelImplUtilities.getMessageFormatter(
                    "AbstractModel.CouldNotGetMetadataServer.txt"), e);
            }
            catch(RemoteException e) {
                throw new MetadataException(IQModelImplUtilities.getMessageFormatter(
                    "AbstractModel.CouldNotGetMetadataServer.txt"), e);
            }
        }

        return outServer;

    }

    /**
     * Gets the shared synchronization object for the metadata object within
     * the session.  Equal session and entity keys yield the identical object.
     *
     * @param smartObject the metadata object
     * @param session the session
     * @return the object to synchronize on: a pooled string made of the
     * session key and the metadata key.
     */
    static Object getSynchronizationObject(MetadataInterface smartObject,
            SessionContextInterface session)
        throws ServiceException, RemoteException, MetadataException {

        // The key is the session key followed directly by the metadata key, with no separator. Two
        // models in one session writing the same metadata object therefore build equal strings.
        StringBuffer buf = new StringBuffer(150);

        String sessionKey = session.getEntityKey();
        String metadataKey = smartObject.getEntityKey();

        buf.append(sessionKey);
        buf.append(metadataKey);

        String str = buf.toString();

        // make equal strings the identical object
        SyncStringPool pool = getPool(session);

        // Equal strings are usually distinct objects. Pooling returns the first instance stored
        // for the session, so callers that synchronize on the result lock the same monitor.
        str = pool.getUniqueString(str);
        if (_logger.isDebugEnabled()) {
            _logger.debug("Persistence synchronization object used: \"" + str
                    + "\", hashCode=" + Integer.toString(str.hashCode()));
        }

        return str;
    }

    private static final String POOL_KEY = SyncStringPool.class.getName();
    private static final SessionContextDependentCache _sessionCache =
            SessionContextDependentCache.getNewInstance();

    /**
     * Get the session level SyncStringPool for use during model persistence.
     *
     * @param session is the session.
     * @return an instance of the SyncStringPool class
     * @throws MetadataException if a problem is encountered in storing a key - listener pair.
     */
     private static synchronized SyncStringPool getPool(SessionContextInterface session)
            throws MetadataException {

        SyncStringPool pool = (SyncStringPool) _sessionCache.get(session,POOL_KEY);
        if (pool == null) {
            String sessionKey = null;
            pool = new SyncStringPool();
            if (_persistLogger.isDebugEnabled()) {
                try {
                    sessionKey = session.getEntityKey();
                } catch (RemoteException ignored) {}
                ExtraLoggingContexts.debugLogPersistence(
                        "Creating new SyncStringPool for session key: \"" + sessionKey + "\"");
            }
            try {
                // The pool is stored both as the cached value and as the session-end listener, so
                // sessionEnd can empty it and remove both entries.
                _sessionCache.put(session,POOL_KEY,pool,pool);
                if (_persistLogger.isDebugEnabled()) {
                    ExtraLoggingContexts.debugLogPersistence(
                            "Added SyncStringPool to session listener for session key: \"" + sessionKey + "\"");
                }
            } catch (SessionContextDependentCacheException e) {
                throw new MetadataException(e);
            }
        }
        return pool;
    }

    /**
     * Pool of synchronization strings for one session; it is cleared and
     * removed from the cache when the session ends.
     */
    private static class SyncStringPool implements SessionContextDependentCache.SessionContextEndListener {
        private Map _pool = new HashMap<>();

        public synchronized String getUniqueString(String value) {
            String out = value;
            String poolValue = (String) _pool.get(value);
            if (poolValue != null) {
                out = poolValue;
                if (_persistLogger.isDebugEnabled()) {
                    ExtraLoggingContexts.debugLogPersistence("Reused SyncStringPool entry: \"" + out + "\"");
                }
            }
            else {
                _pool.put(value,value);
                if (_persistLogger.isDebugEnabled()) {
                    ExtraLoggingContexts.debugLogPersistence("Added new SyncStringPool entry: \"" + out + "\"");
                }
            }
            return out;
        }

        /**
         * Method is called when the session ends.
         *
         * @param session the session that ended
         */
        public synchronized void sessionEnd(SessionContextInterface session) {
            // After this the session has no pool. A later getPool for the same session would build
            // a fresh, empty one.
            _pool.clear();
            _sessionCache.removeCachedValue(session,POOL_KEY);
            _sessionCache.removeSessionContextEndListener(session,this);
            if (_persistLogger.isDebugEnabled()) {
                String sessionKey = null;
                try {
                    sessionKey = session.getEntityKey();
                } catch (RemoteException ignored) {}
                ExtraLoggingContexts.debugLogPersistence(
                        "SyncStringPool cleared for logged off session key: \"" + sessionKey + "\"");
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////////

    /*
     * Contains the attributes associated with a writing attempt.
     */
    protected static class ModelWritingInput implements ModelWritingInputInterface {

        private Node _writeUnderThisNode; // can be null if a new one's going to be created
        private boolean _isWriteOperationToOMR = false;
        private boolean _writeOperationIsToGetVersionOnly = false;
        private OMIRepositoryInterface _targetRepository;
        private FailedWriteCleanupInfo _cleanupInfo;
        private Map<QueryWriteOption, Object> _writeOptions;

        /**
         * Creates an input without a node to write under.
         *
         * @param isWriteOperationToOMR whether the write is to the OMR
         * @param getVersionOnly whether the write is only to get the version
         */
    ModelWritingInput(boolean isWriteOperationToOMR, boolean getVersionOnly) {
            // No node here means the writer creates a new document to write under.
            _writeUnderThisNode = null;
            _isWriteOperationToOMR = isWriteOperationToOMR;
            _writeOperationIsToGetVersionOnly = getVersionOnly;
        }
        
    ModelWritingInput(Node nodeToWriteUnder, boolean isWriteOperationToOMR,
            boolean getVersionOnly) {
            _writeUnderThisNode = nodeToWriteUnder;
            _isWriteOperationToOMR = isWriteOperationToOMR;
            _writeOperationIsToGetVersionOnly = getVersionOnly;
        }

        void setCleanupInfo(FailedWriteCleanupInfo cleanupInfo) {
            _cleanupInfo = cleanupInfo;
        }

        FailedWriteCleanupInfo getCleanupInfo() {
            return _cleanupInfo;
        }

        Node getNodeToWriteUnder() {
            return _writeUnderThisNode;
        }

        public boolean isWriteOperationToOMR() {
            return _isWriteOperationToOMR;
        }

        public boolean isWriteOperationToGetVersionOnly() {
            return _writeOperationIsToGetVersionOnly;
        }

        void setRepository(OMIRepositoryInterface repos) {
            _targetRepository = repos;
        }

        public OMIRepositoryInterface getRepository() {
            return _targetRepository;
        }

        public void setWritingOptions(Map<QueryWriteOption, Object> writeOptions) {
            _writeOptions = writeOptions;
        }

        public Map<QueryWriteOption, Object> getWritingOptions() {
            return _writeOptions;
        }
    }


    ////////////////////////////////////////////////////////////////////////

    /** Pushes model XML, either from a SAX input source or from a DOM
     *  element, into a model handler.
     */
     private static class XMLV2Pusher {
        private XMLV2ModelHandler _xmlHandler;
        private Element _domElementToStartParsing;
        private InputSource _saxInputSource;

        public XMLV2Pusher(Element domElement, XMLV2ModelHandler xmlHandler) {
            _xmlHandler = xmlHandler;
            _domElementToStartParsing = domElement;
        }

        public XMLV2Pusher(InputSource inputSource, XMLV2ModelHandler xmlHandler) {
            _xmlHandler = xmlHandler;
            _saxInputSource = inputSource;
        }

        public void push() throws MetadataException {
            try {
             long startTime = System.currentTimeMillis();
                if (_saxInputSource != null) {
                    ExtraLoggingContexts.debugLogReadFlowSummary("Start getting SAX parser & parsing our XML");

                    SAXParser saxParser = IQModelImplUtilities.getSAXParser();

                    SAXParserProperties saxParserProperties = new SAXParserProperties(saxParser);
                    // The handler has to learn whether the parser interns strings before parsing
                    // starts.
                    _xmlHandler.setParserIsInterningStrings(saxParserProperties.isParserInterningStrings());

                    saxParserProperties.logDebug();

                    saxParser.parse(_saxInputSource, _xmlHandler);

                }
                else {
                    ExtraLoggingContexts.debugLogReadFlowSummary("Start reading our XML via DOM (DOM already at this point)");
                    DOMDispenser dispense = new DOMDispenser(_domElementToStartParsing, _xmlHandler);
                    dispense.walkDOMAndDispenseToHandler();
                }
                if (_persistRFSLogger.isDebugEnabled()) {
                    long endTime=System.currentTimeMillis();
                    ExtraLoggingContexts.debugLogReadFlowSummary("Done parsing our XML.  Parsing time = "+(endTime-startTime)+"ms");
                }
            }
            catch (ClassCastException classCastException) {
                handleClassCastExceptionDuringRead(classCastException, _xmlHandler);
            }
            catch (NumberFormatException numberFormatException) {
                handleNumberFormatExceptionDuringRead(numberFormatException, _xmlHandler);
            }
            catch (ParserConfigurationException parserConfigurationException) {
                MessageFormatter messageFormatter =
                    IQModelImplUtilities.getMessageFormatter("AbstractModel.FailedToParseXMLAtElementPath.fmt.txt", _xmlHandler.getElementLocation());

                throw new MetadataException(messageFormatter, parserConfigurationException);
            }
            catch (IOException ioException) {
                MessageFormatter messageFormatter =
                    IQModelImplUtilities.getMessageFormatter("AbstractModel.FailedToParseXMLAtElementPath.fmt.txt", _xmlHandler.getElementLocation());

                throw new MetadataException(messageFormatter, ioException);
            }
            catch (SAXException saxException) {

                MessageFormatter messageFormatter =
                    IQModelImplUtilities.getMessageFormatter("AbstractModel.FailedToParseXMLNear.fmt.txt", _xmlHandler.getElementLocation());
                // Exceptions thrown by the handler arrive wrapped in the SAXException. They are
                // unwrapped so a MetadataException keeps its own message, and cast and number
                // errors get location details.
                Exception cause = saxException.getException();

                if (cause == null) {
                    throw new MetadataException(messageFormatter, saxException);
                }
                else if (cause instanceof ClassCastException) {
                    handleClassCastExceptionDuringRead((ClassCastException)cause, _xmlHandler);
                }
                else if (cause instanceof NumberFormatException) {
                    handleNumberFormatExceptionDuringRead((NumberFormatException)cause, _xmlHandler);
                }
                else if (cause instanceof MetadataException) {
                    throw ((MetadataException) cause);
                }
                else {
                    throw new MetadataException(messageFormatter, saxException);
                }
            }

        }

        /**
         * Wraps a ClassCastException that occurred while reading in a
         * MetadataException naming the consuming object and the element
         * location, if the consuming object is known.
         *
         * @param classCastException this is the ClassCastException to use
         * @param xmlHandler this is the handler doing the work at the moment.
         * @throws MetadataException if the consuming object is known.
         */
         private void handleClassCastExceptionDuringRead(ClassCastException classCastException,
                XMLV2ModelHandler xmlHandler) throws MetadataException {

            AbstractBase objectDoingConsumption = xmlHandler.getObjectDoingConsumption();
            // Without a known consuming object there is nothing to add, so the original exception
            // is rethrown unchanged.
            if (objectDoingConsumption != null) {
                throw new MetadataException(
                    IQModelImplUtilities.getMessageFormatter(
                    "AbstractModel.UnexpectedObjectFoundAtLocation.fmt.txt",
                    objectDoingConsumption.getClass().getName(), xmlHandler.getElementLocation()),
                    classCastException);
            }
            else {
                throw classCastException;
            }

       }

      /**
         * Wraps a NumberFormatException that occurred while reading in a
         * MetadataException naming the consuming object and the element
         * location, if the consuming object is known.
         *
         * @param numberFormatException this is the NumberFormatException to use
         * @param xmlHandler this is the handler doing the work at the moment.
         * @throws MetadataException if the consuming object is known.
         */
         private void handleNumberFormatExceptionDuringRead(NumberFormatException numberFormatException,
                XMLV2ModelHandler xmlHandler) throws MetadataException {

            AbstractBase objectDoingConsumption = xmlHandler.getObjectDoingConsumption();
            // Without a known consuming object there is nothing to add, so the original exception
            // is rethrown unchanged.
            if (objectDoingConsumption != null) {
                throw new MetadataException(
                    IQModelImplUtilities.getMessageFormatter(
                    "AbstractModel.UnexpectedValueFoundAtLocation.fmt.txt",
                    objectDoingConsumption.getClass().getName(), xmlHandler.getElementLocation()),
                    numberFormatException);
            }
            else {
                throw numberFormatException;
            }
       }
    }

    ////////////////////////////////////////////////////////////////////////

    /*
     * The results of writing a model.
     */
    protected interface ModelWritingResults {
        abstract Element getElement();
        abstract ModelVersion getModelVersion();
        abstract List getMetadataRepositoryResources();
        abstract List getPrivateExternalPromptsNeedingAssociations();
        abstract List getReferencedInfoMaps();
        abstract HashMap<Locale, PropertyList> getPropertyMap();
    }

    //////////////////////////////////////////////////////////////////

    protected interface ModelWritingInputInterface {
        abstract boolean isWriteOperationToOMR();
        abstract OMIRepositoryInterface getRepository();
        abstract boolean isWriteOperationToGetVersionOnly();
    }
}
