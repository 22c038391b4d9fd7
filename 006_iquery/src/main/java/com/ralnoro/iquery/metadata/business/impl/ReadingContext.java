package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The context of reading one model from a version 1 (DOM) document: the items defined so far by
 * persistence ID, the external resources imported by the model (unresolved until the model's
 * resolver binds them), and every object created during the read. The version 2 counterpart is
 * {@link ReadingContextV2}.
 */
public class ReadingContext {

    private final AbstractModel _modelBeingRead;
    private final MetadataServerInterface _metadataServer;

    /** Items (and imported resources) by persistence ID. */
    private final HashMap<String, AbstractBase> _definitions = new HashMap<String, AbstractBase>();
    /** Unresolved external resources read from the external resource list, by persistence ID. */
    private final LinkedHashMap<String, AbstractBase> _importDefinitions = new LinkedHashMap<String, AbstractBase>();
    /** The resolved counterparts of the imported resources, by persistence ID. */
    private final HashMap<String, AbstractBase> _resolvedDefinitions = new HashMap<String, AbstractBase>();

    private final ArrayList<AbstractBase> _allObjsCreated = new ArrayList<AbstractBase>(100);

    private boolean _doResolveExternalResources = true;

    /**
     * @param modelBeingRead the (empty) model the document is read into.
     * @param metadataServer the server the external resources are resolved with; null for the
     *            model's own server.
     */
    public ReadingContext(AbstractModel modelBeingRead, MetadataServerInterface metadataServer) {
        _modelBeingRead = modelBeingRead;
        _metadataServer = metadataServer;
    }

    public AbstractModel getModelBeingRead() {
        return _modelBeingRead;
    }

    /** @return the session of the model being read. */
    public SessionContextInterface getSession() {
        return _modelBeingRead.getSession();
    }

    /** @return the server given at construction, or else the model's own server. */
    public MetadataServerInterface getMetadataServer() throws MetadataException {
        MetadataServerInterface out = _metadataServer;
        if (out == null) {
            out = _modelBeingRead.getAuthServer();
        }
        return out;
    }

    public boolean isDoResolveExternalResources() {
        return _doResolveExternalResources;
    }

    public void setDoResolveExternalResources(boolean doResolve) {
        _doResolveExternalResources = doResolve;
    }

    /**
     * Reads the item an element defines (or, for a "...Use" element, returns the item it refers
     * to, defined earlier in the document).
     *
     * @return the item, or null for a use of an item not defined.
     */
    public AbstractModelItem readModelElement(Element element) throws MetadataException {
        String elementName = element.getTagName();
        String persistenceID = IQModelImplUtilities.getAttr(element,
            _modelBeingRead.v1GetModelPersistenceIDAttrName(elementName));
        if (elementName.endsWith("Use")) {
            return getDefinition(persistenceID);
        }
        AbstractModelItem item = _modelBeingRead.newModelItemForElementName(elementName, this);
        if (persistenceID != null) {
            _definitions.put(persistenceID, item);
        }
        item.readDefinitionV1(element, this);
        return item;
    }

    /**
     * Reads one element of the model's external resource list: an unresolved resource that the
     * model's resolver binds later (see {@link #getImportDefinitionsOfType(Class)}).
     */
    public AbstractModelItem readExternalReferenceElement(Element element) throws MetadataException {
        String elementName = element.getTagName();
        String persistenceID = IQModelImplUtilities.getAttr(element, "prid");
        if (persistenceID == null) {
            persistenceID = IQModelImplUtilities.getAttr(element,
                _modelBeingRead.v1GetModelPersistenceIDAttrName(elementName));
        }
        AbstractModelItem item = _modelBeingRead.newModelItemForElementName(elementName, this);
        item.setUnresolved();
        item.readExternalReferenceV1(element, this);
        if (persistenceID != null) {
            _definitions.put(persistenceID, item);
            _importDefinitions.put(persistenceID, item);
        }
        return item;
    }

    /** @return the item or resource read with the persistence ID, or null. */
    public AbstractModelItem getDefinition(String persistenceID) {
        return (AbstractModelItem) _definitions.get(persistenceID);
    }

    /** @return the imported (unresolved) resources of the type, by persistence ID, in reading order. */
    @SuppressWarnings("unchecked")
    public <T> Map<String, T> getImportDefinitionsOfType(Class<T> type) {
        LinkedHashMap<String, T> out = new LinkedHashMap<String, T>();
        for (Map.Entry<String, AbstractBase> entry : _importDefinitions.entrySet()) {
            if (type.isInstance(entry.getValue())) {
                out.put(entry.getKey(), (T) entry.getValue());
            }
        }
        return out;
    }

    /** Records the resolved counterpart of the imported resource with the persistence ID. */
    public void addResolvedDefinition(String persistenceID, AbstractBase resolved) {
        _resolvedDefinitions.put(persistenceID, resolved);
    }

    /** @return the imported resources (AbstractBase objects) that were not resolved. */
    public List getUnresolvedObjectDefinitions() {
        List<AbstractBase> out = new ArrayList<AbstractBase>();
        for (Map.Entry<String, AbstractBase> entry : _importDefinitions.entrySet()) {
            if (!_resolvedDefinitions.containsKey(entry.getKey())) {
                out.add(entry.getValue());
            }
        }
        return out;
    }

    /**
     * Replaces, in every object read (and in the model), the references to imported resources
     * with their resolved counterparts.
     */
    public void replaceUnresolvedReferencesWithResolvedReferences() throws MetadataException {
        IdentityHashMap<AbstractBase, AbstractBase> mapping = new IdentityHashMap<AbstractBase, AbstractBase>();
        for (Map.Entry<String, AbstractBase> entry : _resolvedDefinitions.entrySet()) {
            AbstractBase unresolved = _importDefinitions.get(entry.getKey());
            if (unresolved != null && unresolved != entry.getValue()) {
                mapping.put(unresolved, entry.getValue());
                _definitions.put(entry.getKey(), entry.getValue());
            }
        }
        if (mapping.isEmpty()) {
            return;
        }
        List<Object> referenced = new ArrayList<Object>();
        for (AbstractBase obj : objectsThatMayReference()) {
            if (obj.isUnresolved()) {
                continue;
            }
            referenced.clear();
            obj.accumulateDirectlyReferencedBaseObjects(referenced);
            for (int i = 0; i < referenced.size(); i++) {
                AbstractBase replaceWith = mapping.get(referenced.get(i));
                if (replaceWith != null) {
                    obj.replaceDirectReferences(referenced.get(i), replaceWith);
                }
            }
        }
    }

    /** Replaces every reference to oldItem, in the objects read and in the model, with newItem. */
    public void replaceReferencesWith(AbstractModelItem oldItem, AbstractModelItem newItem) {
        if (oldItem == newItem) {
            return;
        }
        for (AbstractBase obj : objectsThatMayReference()) {
            if (obj != oldItem) {
                obj.replaceDirectReferences(oldItem, newItem);
            }
        }
        for (Map.Entry<String, AbstractBase> entry : _definitions.entrySet()) {
            if (entry.getValue() == oldItem) {
                entry.setValue(newItem);
            }
        }
    }

    /** Notes an object created during the read. */
    public void addItemCreatedDuringRead(AbstractBase item) {
        _allObjsCreated.add(item);
    }

    /** @return the objects created during the read (the list itself). */
    public List<AbstractBase> trustedGetObjsCreatedDuringRead() {
        return _allObjsCreated;
    }

    private List<AbstractBase> objectsThatMayReference() {
        List<AbstractBase> out = new ArrayList<AbstractBase>(_allObjsCreated.size() + 1);
        out.addAll(_allObjsCreated);
        if (IQModelImplUtilities.firstIndexOfUsingEqualsEquals(out, _modelBeingRead) == -1) {
            out.add(_modelBeingRead);
        }
        return out;
    }
}
