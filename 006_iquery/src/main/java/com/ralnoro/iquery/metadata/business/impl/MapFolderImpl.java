package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.IQueryServicesIllegalArgumentException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataNotDeletableException;
import com.ralnoro.iquery.metadata.NamedObjectInterface;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.FolderItem;
import com.ralnoro.iquery.metadata.business.LocalizableModelObject;
import com.ralnoro.iquery.metadata.business.MapFolder;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.iquery.util.Preconditions;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;
import com.ralnoro.storage.editableproperties.UnexpectedLocalizationException;
import com.ralnoro.util.LocalizableString;
import com.ralnoro.util.xmlpersist.impl.LocalizablePersistableString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A MapFolder represents a subset of items within a Data Map.  
 */
public class MapFolderImpl extends AbstractModelItem 
								implements MapFolder, FolderItem, Cloneable {
	
	private static final String LOCALIZATION_ID_PREFIX = "MF_LID_";
	
	/**
	 * Display form of the characters that are not allowed in a folder label.
	 */
	public static final String INVALID_LABEL_CHARS = "\\ /";
private AbstractBusinessModel _model;
	private MapFolder _parent;
	private List<MapFolder> _subfolders;
	private String _label;
	private String _description;
	private LocalizableString _descriptions;
	private LocalizableString _labels;
	private EntityInterface _extendedAttributes;
	private String _localizationId;
	private static final Logger _logger =
	    LogManager.getLogger(MapFolderImpl.class); 

	/**
	 * Constructor used by the InformationMapImpl2 class for constructing the root MapFolder  
	 * @param map
	 */
	MapFolderImpl(AbstractBusinessModel map) {
		// The root's localization ID is fixed as "Root", the same word that path-based IDs start
		// with.
		_parent = null;
		_subfolders = new ArrayList<MapFolder>();
		_label = "";
		_description = "";
		_extendedAttributes = null;
		_model = map;
		_descriptions = new LocalizablePersistableString();
		_labels =  new LocalizablePersistableString();
		_localizationId = "Root";
	}
	
	MapFolderImpl(AbstractBusinessModel map, MapFolder parentsFolder) {
	    _parent = parentsFolder;
        _subfolders = new ArrayList<MapFolder>();
        _label = "";
        _description = "";
        _extendedAttributes = null;
        _model = map;
        _descriptions = new LocalizablePersistableString();
        _labels =  new LocalizablePersistableString();
        // The model is consulted while the ID is drawn, so _model must be assigned above. This
        // folder is not yet among the model's folders at this point.
        _localizationId = getDefaultLocalizationID();
    }
	/**
	 * Constructor used by XML Persistence Consumer Factory
	 */
	public MapFolderImpl() {
		// Labels, descriptions and the model stay null until persistence fills them.
		// consumeRelatedObjects supplies empty localizable strings, and setModel, setMap or
		// readDefinitionV1 supply the model.
		_parent = null;
		_subfolders = new ArrayList<MapFolder>();
		_label = "";
		_description = "";
		_extendedAttributes = null;
		_localizationId = "";
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.MapFolder#newSubfolder()
	 */
	public MapFolder newSubfolder() {
		// The new folder is linked under this folder and registered with the model. Its
		// localization ID was already drawn in the constructor.
		MapFolder folder = new MapFolderImpl(_model, this);
		_subfolders.add(folder);
		_model.addMapFolder(folder);
		return folder;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.MapFolder#addBusinessItem(com.ralnoro.iquery.metadata.business.BusinessItem)
	 */
	public void addBusinessItem(BusinessItem item) throws MetadataException {
		Preconditions.ensureNonNull(item);
		// The item is registered with the model only when absent, so it is not added twice. The
		// folder link is made either way.
		List<BusinessItem> items = this._model.getObjects(true, BusinessItem.class);
		if (!items.contains(item)) {
			_model.addBusinessItem(item);
		}
		_model.addBusinessItemToMapFolder(item, this);
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.MapFolder#deleteBusinessItem(com.ralnoro.iquery.metadata.business.BusinessItem)
	 */
	public List<BusinessItem> deleteBusinessItem(BusinessItem item) throws MetadataException {
		if (item == null) {
			throw new IQueryServicesIllegalArgumentException(
					IQModelImplUtilities.getMessageFormatter("MapFolderCanDeleteNullSubfolder.txt"));
		}
		// The model returns the items it removed together with item, and each of them is also
		// unlinked from this folder. item itself is unlinked whether or not that list is empty.
		List<BusinessItem> removedItems = _model.removeBusinessItem(item);
		removeBusinessItem(item);
		if (!removedItems.isEmpty()) {
			int count = removedItems.size();
			for (int index = 0; index < count; index++) {
				removeBusinessItem(removedItems.get(index));
			}
		}
		return removedItems;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.MapFolder#removeBusinessItem(com.ralnoro.iquery.metadata.business.BusinessItem)
	 */
	public void removeBusinessItem(BusinessItem item) {
		if (item == null) {
			throw new IQueryServicesIllegalArgumentException(
					IQModelImplUtilities.getMessageFormatter("MapFolderNoBusinessItem.txt"));
		}
		_model.removeBusinessItem(item, this);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.MapFolder#deleteSubfolder(java.lang.String)
	 */
	public void deleteSubfolder(String subfolderLabel) throws MetadataNotDeletableException {
		// For an unknown label, getSubfolder returns null, which the overload below rejects as an
		// illegal argument. With duplicate labels, the first match is deleted.
		MapFolder mapToDelete = getSubfolder(subfolderLabel);
		deleteSubfolder(mapToDelete);
	}
		
	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.MapFolder#deleteSubfolder(com.ralnoro.iquery.metadata.business.MapFolder)
	 */
	public void deleteSubfolder(MapFolder subfolder) throws MetadataNotDeletableException {
		if (subfolder == null) {
			throw new IQueryServicesIllegalArgumentException(
					IQModelImplUtilities.getMessageFormatter("MapFolderCanDeleteNullSubfolder.txt"));
		}
		// make sure it has no subfolders or data items below it.
		if (subfolder == this 
				|| !subfolder.getItems().isEmpty() 
				|| !subfolder.getSubfolders().isEmpty()) {
			// Refusal is reported as a MetadataNotDeletableException carrying one Reason. Extended
			// attributes alone do not block deletion here, unlike in isEmpty.
			MessageFormatter msg = IQModelImplUtilities.getMessageFormatter("MapFolderImpl.UnableToDeleteSubfolder.fmt.txt", subfolder);
			Reason reason = new Reason(this, Reason.REASON_METADATA_NOT_DELETABLE, Reason.SUBREASON_FOLDER_NOT_EMPTY, "MapFolderImpl.UnableToDeleteSubfolder.fmt.txt", subfolder);
			MetadataNotDeletableException e = new MetadataNotDeletableException(msg, 1, Arrays.asList(reason) );
			throw e;
		}
		_subfolders.remove(subfolder);
		_model.removeMapFolder(subfolder);
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.MapFolder#getDisplayPath()
	 */
	public String getDisplayPath() {
		StringBuffer path = null;
		if (_model != null) {
			MapFolder rootFolder = null; 
			try {
				rootFolder = _model.getRootMapFolder();
			} catch (MetadataException e) {
				// ignored; the path is built without a root folder
			}
			// If the root cannot be fetched, rootFolder is null, and every ancestor label, the
			// root's included, is prepended. Example: with root R, A under R and B under A, B
			// starts as "/B". Then "A" is inserted and a leading "/" added, and nothing is added
			// for R, giving "/A/B". With no model the result is null.
			if (this.equals(rootFolder)) {
			    return "/";
			}
			path = new StringBuffer("/" + _label);
			MapFolder folder = _parent;
			while (folder != null) { 
				// The root folder will never actually have a label displayed.
	            if (!folder.equals(rootFolder)) { 
	                path.insert(0, folder.getLabel());
	            }
	            if (path.charAt(0) != '/') {
	               path.insert(0, "/");
	            }
				folder = folder.getParent();
			}
		}
	    return path != null ? path.toString() : null;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.MapFolder#moveTo(com.ralnoro.iquery.metadata.business.MapFolder)
	 */
	public void moveTo(MapFolder newParent) throws MetadataException {
		// All checks run before any list changes, so a rejected move leaves both parents
		// untouched. The folder is added to the new parent before it is removed from the old one.
		// Both parents must be MapFolderImpl instances.
		moveChecks(newParent);
		((MapFolderImpl) newParent).addSubfolder(this);
		((MapFolderImpl) _parent).removeSubfolder(this);
		this._parent = newParent;
	}

	/**
	 * Rejects a null target, moving into itself, moving the root, and moving into any folder below
	 * this one, which would form a cycle.
	 */
	private void moveChecks(MapFolder newParent) throws MetadataException, IQueryServicesIllegalArgumentException {
		if (newParent == null) {
			throw new IQueryServicesIllegalArgumentException(
					IQModelImplUtilities.getMessageFormatter("MapFolderCantMoveNullParentFolder.txt"));
		}
		if (this == newParent) {
			throw new MetadataException(
					IQModelImplUtilities.getMessageFormatter("MapFolderCantbeParentToSelf.txt"));
		}
		MapFolder rootFolder = getRootFolder();
		if (this == rootFolder) {
			throw new MetadataException(
					IQModelImplUtilities.getMessageFormatter("MapFolderCantMoveRoot.txt"));
		}
		if (isFolderBelowThis(newParent)) {
			throw new MetadataException(
					IQModelImplUtilities.getMessageFormatter("MapFolder.CannotMoveToSubfolder.fmt.txt", getDisplayPath(), newParent.getDisplayPath()));
		}
		
	}

	/**
	 * Depth-first search of the whole subtree below this folder. The folder itself is not counted
	 * as being below itself.
	 */
	private synchronized boolean isFolderBelowThis(MapFolder folder) {
		boolean rc = false;
		Iterator it = _subfolders.iterator();
		while (it.hasNext() && !rc) {
			MapFolderImpl mf = (MapFolderImpl)it.next();
			if (mf == folder) {
				rc = true;
			} else {
				rc= mf.isFolderBelowThis(folder);
			}
		}
		return rc;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.MapFolder#moveTo(int, com.ralnoro.iquery.metadata.business.MapFolder)
	 */
	public void moveTo(int index, MapFolder newParent) throws MetadataException {
		// Same checks and order as moveTo(MapFolder). index is a position in newParent's list and
		// must lie in 0..size.
		moveChecks(newParent);
		((MapFolderImpl) newParent).addSubfolder(index, this);
		((MapFolderImpl) _parent).removeSubfolder(this);
		this._parent = newParent;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.MapFolder#moveTo(int)
	 */
	public void moveTo(int index) throws MetadataException {
		Object folder = ((MapFolderImpl) _parent)._subfolders.get(index);
		// This folder must have a parent, and index must be valid in the parent's current list.
		// Removal happens before insertion, so index refers to the list without this folder. For
		// example, moving A in [A,B,C] to index 2 gives [B,C,A].
		if (this == folder) {
			// setting current position- do nothing.
			return;
		} else {
			// reposition this folder within its current parent.
			((MapFolderImpl) _parent).removeSubfolder(this);
			((MapFolderImpl) _parent).addSubfolder(index, this);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.MapFolder#getItem(java.lang.String, java.lang.Class)
	 */
	public BusinessItem getItem(String name, Class itemClass) throws MetadataException {
		if (name == null || itemClass == null) {
			throw new IQueryServicesIllegalArgumentException(
					IQModelImplUtilities.getMessageFormatter("MapFolderNullBusinessItem.txt")); //$NON-NLS-1$
		}
		BusinessItem result = null;
		List items = _model.getMapFolderItems(this);
		int count = items.size();
		for (int index = 0; index < count; index++) {
			BusinessItem item = (BusinessItem) items.get(index);
			// Matches on exact label and class. The result is null when nothing matches, and two
			// matches raise an error rather than picking one.
			if (itemClass.isInstance(item) && name.equals(item.getLabel())) {
				if (result != null) {
					throw new MetadataException(
							IQModelImplUtilities.getMessageFormatter("MapFolderDuplicateNames.fmt.txt", name));
				} else {
					result = item;
				}
			}
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.MapFolder#setItems(java.util.List)
	 */
	public void setItems(List<BusinessItem> items) throws MetadataException {
		List<BusinessItem> curItemsInFolder = null;
		boolean setSucceeded = false;
		// work on a copy of the passed list
		items = ListUtils.newList(items);
		try {
			// remove the old items first
			curItemsInFolder = _model.removeAllBusinessItems(this);
			// now add the new folder items
			Iterator<BusinessItem> itr = items.iterator();
			while(itr.hasNext()) {
				BusinessItem item = itr.next();
				addBusinessItem(item);
			}
			setSucceeded = true;
		} catch (MetadataException e) {
			_logger.debug("Exception occurred in setItems()", e);
			throw e;
		} 
		finally {
			// On any failure, including unchecked exceptions, this restores the items removed
			// above. The recursive call clears the folder again first, so items added before the
			// failure are dropped as well.
			if (!setSucceeded) {
				setItems(curItemsInFolder); // bring back items that were there if the set failed
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.MapFolder#getItems()
	 */
	public List<BusinessItem> getItems(){
		return new ArrayList<BusinessItem>(_model.getMapFolderItems(this));
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.MapFolder#getItems(java.lang.Class)
	 */
	public <T extends BusinessItem> List<T> getItems( Class<T> itemClass) {
		List<T> out = new ArrayList<T>();
		List items = _model.getMapFolderItems(this);
		// A null class returns all of the folder's items.
		if (itemClass == null){
			out.addAll(items);
		} else {
			int count = items.size();
			for (int index = 0; index < count; index++) {
				Object obj = items.get(index);
				if (itemClass.isInstance(obj)) {
					out.add(itemClass.cast(obj));
				}
			}
		}
		return out;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.MapFolder#getParent()
	 */
	public MapFolder getParent() {
		return _parent;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.MapFolder#getSubfolder(java.lang.String)
	 */
	public MapFolder getSubfolder(String name)  {
		MapFolder folder = null;
		boolean found = false;
		int count = _subfolders.size();
		for (int index = 0; index < count  && !found; index++) {
			MapFolder mf = _subfolders.get(index);
			// name must not be null. The first subfolder with an equal label is returned, or null
			// when none matches.
			if (name.equals(mf.getLabel())) {
				folder = mf;
				found = true;
			}
		}
		return folder;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.MapFolder#getSubfolders()
	 */
	public List<MapFolder> getSubfolders() {
		// Returns a snapshot. Callers may change it, or iterate it while folders are moved or
		// deleted, without affecting this folder's list.
		return new CopyOnWriteArrayList<MapFolder>(_subfolders);
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.MapFolder#getLabel()
	 */
	public String getLabel() {
		return _label;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.MapFolder#setLabel(java.lang.String)
	 */
	public void setLabel(String label) throws MetadataException {
		// Validation runs on the untrimmed text and the stored label is trimmed, so "  Sales " is
		// stored as "Sales". An empty label is accepted.
		if (isValidLabel(label)) {
			this._label = label.trim();
		} else {
			Object[] params = {label, INVALID_LABEL_CHARS};
			throw new MetadataException(
							IQModelImplUtilities.getMessageFormatter("MapFolder.InvalidLabel.fmt.txt", params));
		}
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.MapFolder#isValidLabel(java.lang.String)
	 */
	public boolean isValidLabel(String label) {
		boolean valid = true;
		// Null labels and labels containing '/' or '\' are rejected; every other character passes.
		if (label != null) {
			char[] chars = label.toCharArray();
			for (char c : chars) {
				if (c == '/' || c == '\\') {
					valid = false;
					break;
				}
			}

		} else {
			valid = false;
		}
		return valid;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.MapFolder#getDescription()
	 */
	public String getDescription() {
		return _description;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.MapFolder#setDescription(java.lang.String)
	 */
	public void setDescription(String description) {
		_description = description;
	}


	private MapFolder getRootFolder() {
		MapFolder result = this;
		MapFolder parent = result.getParent();
		while (parent != null) {
			result = parent;
			parent = result.getParent();
		}
		return result;
	}

	/** The number of folders above the given one. */
	private static int folderDepth(MapFolder folder) {
		int depth = 0;
		for (MapFolder f = folder.getParent(); f != null; f = f.getParent()) {
			depth++;
		}
		return depth;
	}
	
	private void addSubfolder(MapFolder subfolder) {
		_subfolders.add(subfolder);
	}
	
	private void addSubfolder(int index, MapFolder subfolder) {
		_subfolders.add(index, subfolder);
	}

	private void removeSubfolder(MapFolder subfolder) {
		_subfolders.remove(subfolder);
	}

	/**
	 * @param attrEntity the extended attributes for the folder
	 */
	public void setExtendedAttributes(EntityInterface attrEntity) throws MetadataException {
		_extendedAttributes = attrEntity;
	}

	
	/**
	 * @return the extended attributes for the folder
	 * @see com.ralnoro.iquery.metadata.business.MapFolder#getExtendedAttributes()
	 */
	public EntityInterface getExtendedAttributes() {
		return _extendedAttributes;
	}

	protected String getDefinitionElementName() {
		return "MapFolder";
	}

	protected void writeDefinition(Element thisElement, WritingContext c) throws MetadataException {
		super.writeDefinition(thisElement, c);
		IQModelImplUtilities.setAttrWithEmptyDefault(thisElement, "label",this._label);
		IQModelImplUtilities.setAttrWithEmptyDefault(thisElement, "desc",this._description);
		IQModelImplUtilities.setAttrWithEmptyDefault(thisElement, "lid",this._localizationId);	
		writeForeignObjectUnderNewSubelement(_extendedAttributes, thisElement, c, "ExtendedAttributes");
		List<BusinessItem> items = _model.getMapFolderItems(this);
		writeRelatedObjects(items, thisElement, c, "FolderItems");
		writeRelatedObjects(_subfolders, thisElement, c, "Subfolders");
		// write the localized strings
		String keyValue = this.getLocalizationPrependKey()+ "."+this.getLocalizationID();
		// Localized strings are written only when some locale or a default locale is set. When
		// isWriteOperationToOMR is true, they go to the context under a key such as
		// "Folders.MF_LID_3.Label". Otherwise they are nested under a Labels element.
		if (_labels!=null&&(_labels.getLocales().size()>0||_labels.getDefaultLocale()!=null)){
			if (c.isWriteOperationToOMR()) {
				String key = keyValue + "." + "Label";
				c.addLocalizableString(key, _labels);
			}
			else{
				writeForeignObjectUnderNewSubelement(_labels, thisElement, c, "Labels");
			}
			
		}
		if (_descriptions!=null&&(_descriptions.getLocales().size()>0||_descriptions.getDefaultLocale()!=null)){
			if (c.isWriteOperationToOMR()) {
				String key = keyValue + "." + "Description";
				c.addLocalizableString(key, _descriptions);
			}
			else{
			writeForeignObjectUnderNewSubelement(_descriptions, thisElement, c, "Descs");
			}
		}
	}

	
	public void consumeAttributes(AttributesProvider attrsProvider)
		throws SAXException {
			super.consumeAttributes(attrsProvider);
			_label = attrsProvider.consumeAttrEmptyDefault("label");
			_description = attrsProvider.consumeAttrEmptyDefault("desc");
			_localizationId = attrsProvider.consumeAttrEmptyDefault("lid");
		}

	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
		super.consumeRelatedObjects(riHolder);
		_extendedAttributes = (EntityInterface)riHolder.consumeForeignObject("ExtendedAttributes");
		this._subfolders = riHolder.consumeObjects("Subfolders",MapFolder.class);
		// set all the parent references here only after _subfolders assigned
		int size = _subfolders.size();
		for (int i = 0; i < size; i++) {
			MapFolder m = _subfolders.get(i);
			MapFolderImpl mfi = (MapFolderImpl) m;
			mfi._parent = this;
		}
		
		// _model must be set before this runs. The folder registers itself before its items are
		// linked to it.
		_model.addMapFolder(this);
		
		List<BusinessItem> items = riHolder.consumeObjects("FolderItems",BusinessItem.class);
		for (BusinessItem item : items) {
			_model.addBusinessItemToMapFolder(item, this);
		}
		_labels=(LocalizableString)riHolder.consumeForeignObject("Labels");
		// Missing Labels or Descs elements leave empty localizable strings, so later lookups and
		// writes see a non-null value.
		if (_labels == null){
			_labels = new LocalizablePersistableString();
		}
		_descriptions=(LocalizableString)riHolder.consumeForeignObject("Descs");
		if (_descriptions == null){
			_descriptions = new LocalizablePersistableString();
		}
	}
	
	/**
	 * Returning true makes the base class call consumeRelatedObjects, where the folder registers
	 * with the model and gets its localizable strings.
	 */
	protected boolean mustCallConsumeRelatedObjects() {
		return true;
	}
	void setMap(InformationMapImpl2 map) {
		this._model = map;
	}

	void setModel(AbstractModel model) {
		this._model = (AbstractBusinessModel) model;
	}

	
	private static final Class<?>[] VALID_BUSINESS_ITEM_TYPES = {
        BusinessItem.class};

    private static final Class<?>[] VALID_MAPFOLDER_TYPES_TYPES = { MapFolder.class };
    
    private static final String FOLDER_PATH_ROOT = "Root";
    private static final String FOLDER_PATH_SEP = ".";
    protected void readDefinitionV1(Element thisElement,
            ReadingContext readingContext) throws MetadataException {
    	_label = IQModelImplUtilities.getAttr(thisElement,"label");
    	_description = IQModelImplUtilities.getAttr(thisElement,"desc");
    	_model = (InformationMapImpl2)readingContext.getModelBeingRead();
		_model.addMapFolder(this);
		// the folder items are read from BusinessItemList to be consistent with the V1 definition
		 List items = v1_readItemListUnderSubelement(thisElement, readingContext,
	                "BusinessItemList", VALID_BUSINESS_ITEM_TYPES);
		for (int i = 0; i < items.size(); i++) {
			_model.addBusinessItemToMapFolder((BusinessItem)items.get(i), this);
		}
		
		_subfolders = v1_readItemListDirectlyUnderElement(
                thisElement, readingContext, "MapFolder",
                VALID_MAPFOLDER_TYPES_TYPES);
	// set all the parent references here only after _subfolders assigned
    	
		int size = _subfolders.size();
		for (int i = 0; i < size; i++) {
			MapFolder m = _subfolders.get(i);
			MapFolderImpl mfi = (MapFolderImpl) m;
			mfi._parent = this;
		}
       _extendedAttributes = v1_readExtendedAttributes(thisElement);

    }
    public String toDebugString() {
        StringBuffer s = 
            new StringBuffer("Label : ");
        s.append(this.getLabel());
        s.append(" Description : ");
        s.append(this.getDescription());
        s.append(" Path : ");
        s.append(this.getDisplayPath());
        return s.toString();
    }

    /**
     * Creates a copy of this MapFolder without any child folders. The extended
     * attributes are copied. The copy is added to the subfolders of this
     * folder's parent and registered with the model.
     * @return a newly cloned MapFolder (<code>MapFolder</code>)
     * @throws CloneNotSupportedException if the extended attributes
     * cannot be copied
     */
    public Object clone() throws CloneNotSupportedException {
    	// A folder without a parent cannot be cloned, since the parent's subfolder list is updated
    	// below. canCopy reports false for such a folder.
    	MapFolderImpl clone = (MapFolderImpl)super.clone();
        clone._subfolders = new ArrayList<MapFolder>();
        EntityInterface entity = getExtendedAttributes();
        if (entity != null) {
        	try {
                clone._extendedAttributes = Utils.copy(entity);
            } catch (MetadataException e) {
                CloneNotSupportedException e2 = new CloneNotSupportedException(
                        IQMetadataResourceBundle.getMessageString(
                                "MapFolderImpl.CannotCloneAttributes.fmt.txt",//$NON-NLS-1$
                                getLabel()));
                e2.initCause(e);
                throw e2;
            }
        }
        clone._labels = getLabels();
        clone._descriptions = getDescriptions();
        clone._localizationId = getDefaultLocalizationID();
        // The clone shares this folder's parent, so it is added to the parent's subfolder list.
        ((MapFolderImpl) getParent())._subfolders.add(clone);
        _model.addMapFolder(clone);
        return clone;
    }
    
    /**
     * Copies this folder into <code>newParent</code>, and its subfolders and
     * items as well if <code>recursive</code> is true.
     *
     * @param newParent the folder to copy into
     * @param recursive whether the contents are copied too
     * @return Map of the original objects to their copies
     * @throws MetadataException
     */
    public Map copyTo(MapFolder newParent, boolean recursive) throws MetadataException {
        // A recursive copy into this folder or its own subtree is rejected, because the walk over
        // this folder's contents would reach the copies being added there.
        if (recursive && (newParent == this || isFolderBelowThis(newParent))) {
            throw new MetadataException(
                    IQModelImplUtilities.getMessageFormatter("MapFolder.CannotRecursivelyCopyToSubfolder.fmt.txt", getDisplayPath(), newParent.getDisplayPath()));
        }
        // Filled through ruleBasedResourceReplacement with original-to-copy pairs. It is returned
        // on success, and on failure it is walked to undo the copies.
        Map rules = new HashMap();
        MapFolderImpl clone = null;
        try {
            clone = (MapFolderImpl) this.clone();
        } catch (CloneNotSupportedException e) {
            throw new MetadataException(e);
        }
        // clone() placed the copy under this folder's parent. moveTo adds it to newParent and then
        // removes it from that parent.
        clone.moveTo(newParent); 
        try {
            _model.ruleBasedResourceReplacement(this, clone, rules, false);
            
            if (recursive) {
                List<MapFolder> subfolders = this.getSubfolders();
                Iterator iter = subfolders.iterator();
                while (iter.hasNext()) {
                    MapFolder s = (MapFolder)iter.next();
                    if (s instanceof FolderItem) {
                        FolderItem fi = (FolderItem)s;
                        if (fi.canCopy()) {
                            Map retMap = fi.copyTo(clone, recursive );
                            Iterator retIter = retMap.entrySet().iterator();
                            while (retIter.hasNext()) {
                                Map.Entry entry = (Map.Entry)retIter.next();
                                FolderItem key = (FolderItem)entry.getKey();
                                FolderItem value = (FolderItem)entry.getValue();
                                _model.ruleBasedResourceReplacement(
                                        (NamedObjectInterface)key,
                                        (NamedObjectInterface)value, rules, false);
                            }
                        }
                    }
                }
                List<BusinessItem> subItems = this.getItems();
                iter = subItems.iterator();
                while (iter.hasNext()) {
                    BusinessItem bi = (BusinessItem)iter.next();
                    if (bi instanceof FolderItem) {
                        FolderItem fi = (FolderItem)bi;
                        if (fi.canCopy()) {
                            Map retMap = fi.copyTo(clone, recursive );
                            Iterator retIter = retMap.entrySet().iterator();
                            while (retIter.hasNext()) {
                                Map.Entry entry = (Map.Entry)retIter.next();
                                FolderItem key = (FolderItem)entry.getKey();
                                FolderItem value = (FolderItem)entry.getValue();
                                _model.ruleBasedResourceReplacement(
                                        (NamedObjectInterface)key,
                                        (NamedObjectInterface)value, rules, false);
                            }
                        }
                    }
                }
            }
            return rules;
        } catch (MetadataException e) {
            // Only a recursive copy creates nested copies. After a non-recursive failure, only the
            // clone itself has to be detached from newParent.
            if (recursive) {
                // remove the copies made so far: business items are removed from
                // their model, folders are collected and deleted afterwards.
                List<MapFolder> folders = new ArrayList<MapFolder>();
                Iterator iter = rules.keySet().iterator();
                while (iter.hasNext()) {
                    Object obj = iter.next();
                    Object clonedObj = rules.get(obj);
                    if (clonedObj != null) {
                        if (clonedObj instanceof BusinessItem) {
                            BusinessItem item = (BusinessItem)clonedObj;
                            BusinessModel model = item.getBusinessModel();
                            if (model != null) {
                                model.removeBusinessItem(item);
                            }
                            iter.remove();
                        } else if (clonedObj instanceof MapFolder) {
                            // Business items are removed during the walk, before any folder is
                            // deleted, because deleteSubfolder refuses folders that still hold
                            // items or subfolders.
                            folders.add(0, (MapFolder)clonedObj); // include folderItems and subfolders.
                            iter.remove();
                        }
                    }
                }
                // delete the collected folders, deepest first
                folders.sort((a, b) -> folderDepth(b) - folderDepth(a));
                iter = folders.iterator();
                while (iter.hasNext()) {
                    MapFolder folder = (MapFolder) iter.next();
                    MapFolder parent = folder.getParent();
                    if (parent != null) {
                        parent.deleteSubfolder(folder);
                    }
                }
                
            }
            // now clean up the current folder
            ((MapFolderImpl) newParent).removeSubfolder(clone);
            throw e;
        }
    }

    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.FolderItem#canCopy()
     */
    public boolean canCopy() {
        // getRootFolder walks parent links, so any folder without a parent counts as the root
        // here, including one not attached to a tree.
        MapFolder rootFolder = getRootFolder();
        if (this == rootFolder) {
            return false;
        }
        return true;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.FolderItem#canMove()
     */
    public boolean canMove() {
        MapFolder rootFolder = getRootFolder();
        if (this == rootFolder) {
            return false;
        }
        return true;
    }
    public Map copyFolderItems(List listOfFolderItemsToCopy) throws MetadataException {
        Map mapOfAllObjectsCopied = new HashMap();
        for (int i = 0; i < listOfFolderItemsToCopy.size(); i++) {
            Object obj = listOfFolderItemsToCopy.get(i);
            // Entries that are not FolderItems are skipped. On failure, business item copies from
            // the failing call, if it returned a map, and from earlier successful calls are
            // unlinked from this folder.
            if (obj instanceof FolderItem) {
                FolderItem folderItem = (FolderItem)obj;
                Map mapOfCurrentlyCopiedItems = null;
                try {
                    mapOfCurrentlyCopiedItems = folderItem.copyTo(this, true);
                    Iterator retIter = mapOfCurrentlyCopiedItems.entrySet().iterator();
                    while (retIter.hasNext()) {
                        Map.Entry entry = (Map.Entry)retIter.next();
                        FolderItem key = (FolderItem)entry.getKey();
                        FolderItem value = (FolderItem)entry.getValue();
                        _model.ruleBasedResourceReplacement(
                                (NamedObjectInterface)key,
                                (NamedObjectInterface)value, mapOfAllObjectsCopied, false);
                    }

                } catch (MetadataException me) {
                    _logger.error("copyFolderItems", me);
                    // The map is null when copyTo itself threw, so only copies recorded for
                    // earlier items are undone.
                    if (mapOfCurrentlyCopiedItems != null) {
                        Iterator retIter = mapOfCurrentlyCopiedItems.keySet().iterator();
                        while (retIter.hasNext()) {
                            Object key = retIter.next();
                            Object value = mapOfCurrentlyCopiedItems.get(key);
                            if (value instanceof BusinessItem) {
                                removeBusinessItem((BusinessItem) value);
                            }
                            mapOfAllObjectsCopied.remove(key);
                            // map folders are not deleted here
                        }
                    }
                    Iterator retIter = mapOfAllObjectsCopied.keySet().iterator();
                    while (retIter.hasNext()) {
                        Object key = retIter.next();
                        Object value = mapOfAllObjectsCopied.get(key);
                        if (value instanceof BusinessItem) {
                            removeBusinessItem((BusinessItem) value);
                        }
                    }
                    throw me; // rethrow
                }
            }
        }
        return mapOfAllObjectsCopied;
    }
    
    //
    // Relationships
    //
    
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList)
    {
        if (_subfolders != null) intoList.addAll(_subfolders);
    }

    
    protected void accumulateDirectlyReferencedItemsInNonDownwardDefinition(List intoList)
    {
        // For a folder without a parent, this adds null.
        intoList.add(_parent);
    }
    

    protected void replaceDirectReferences(Object oldObject, Object newObject)
    {
    	// Both the parent link and any matching entry in the subfolder list are replaced.
    	_parent = (MapFolder)replace(_parent, oldObject, newObject);
    	replaceInList(_subfolders, oldObject, newObject);
    }  
    
    
	/**
	 * Get a localizable description. If no value exists for the
	 * specified <code>locale</code>, the value returned by
	 * <code>getDescription()</code> is returned.
	 *
	 * @param locale the locale of the requested value. If this
	 * parameter is null, the default viewer locale of the model
	 * will be used.
	 * @return String the localized description, or the default
	 * description, depending on what is found by this method.
	 */
	public String getDescription(Locale locale) {
		
		if (locale == null)
			locale = LocaleUtilities.getDefaultViewerLocale(_model);
	
		LocalizableString descriptions = _getDescriptions();
	
		String result = null;
		
		if (descriptions != null)
			result = descriptions.getText(locale);
	
		if (result == null)
			result = getDescription();
	
		return result;
	}
	
	/**
	 * Gets the LocalizableString containing any other locales.
	 *
	 * @return LocalizableString a copy of the localizable descriptions 
	 * being used in this object, or null if this feature is not 
	 * used in this object.
	 */
	public LocalizableString getDescriptions() {
		
		LocalizableString dup = null;
		
		LocalizableString descriptions = _getDescriptions();
		
		if (descriptions != null) {
			try {
				// The caller gets a copy, so edits to it take effect only through setDescriptions.
				dup = (LocalizableString) descriptions.clone();
			} catch (CloneNotSupportedException e) {
				dup = IQModelImplUtilities.copyToLocalizablePersistableString(descriptions);
			}
		}
			
		return dup;
	}
	
	/**
	 * Get a localizable label. If no value exists for the
	 * specified <code>locale</code>, the value returned by
	 * <code>getLabel()</code> is returned.
	 *
	 * @param locale the locale of the requested value. If this
	 * parameter is null, the default viewer locale of the model
	 * will be used. 
	 * @return String the localized label, or the default
	 * label, depending on what is found by this method.
	 */
	public String getLabel(Locale locale) {
		
		if (locale == null)
			locale = LocaleUtilities.getDefaultViewerLocale(_model);
	
		LocalizableString labels = _getLabels();
	
		String result = null;
		
		if (labels != null)
			result = labels.getText(locale);
	
		if (result == null)
			result = getLabel();
	
		return result;
	}
	
	/**
	 * Gets the LocalizableString containing any other locales.
	 *
	 * @return LocalizableString a copy of the localizable labels 
	 * being used in this object, or null if this feature is not 
	 * used in this object.
	 */
	public LocalizableString getLabels() {
		
		LocalizableString dup = null;
		
		LocalizableString labels = _getLabels();
		
		if (labels != null) {
			try {
				// The caller gets a copy, so edits to it take effect only through setLabels.
				dup = (LocalizableString) labels.clone();
			} catch (CloneNotSupportedException e) {
				dup = IQModelImplUtilities.copyToLocalizablePersistableString(labels);
			}
		}
			

		return dup;
	}

	
	/**
	 * Sets a localizable description for the object.
	 *
	 * @param description the description; null clears the value for the locale
     * @param locale the locale that corresponds to the description passed.
     * if this parameter is null, the default viewer locale of the model is used.
     * @exception MetadataException
     *
	 */
	public void setDescription(String description, Locale locale) throws MetadataException
	{
		LocalizableString descriptions = _getDescriptions();
		_updateLocalizableString(descriptions, locale, description, "localizable descriptions changed");
	}

    /**
     * Sets all localizable descriptions at once.
     *
     * @param descriptions the descriptions
     * @exception MetadataException
     */
    public void setDescriptions(LocalizableString descriptions) throws MetadataException
    {
    	LocalizableString oldDescs = _getDescriptions();
    	_updateLocalizableString(oldDescs, descriptions, "localizable descriptions changed");
    }

	/**
	 * Sets a localizable label for the object.
	 *
	 * @param label the label; null clears the value for the locale
     * @param locale the locale that corresponds to the label passed.
     * if this parameter is null, the default viewer locale of the model is used.
     * @exception MetadataException
	 */
	public void setLabel(String label, Locale locale) throws MetadataException
	{
		LocalizableString labels = _getLabels();
		_updateLocalizableString(labels, locale, label, "localizable labels changed");
	}

    /**
     * Sets all localizable labels at once.
     *
     * @param labels the labels
     * @exception MetadataException
     */
    public void setLabels(LocalizableString labels) throws MetadataException
    {
    	LocalizableString oldLabels = _getLabels();
    	_updateLocalizableString(oldLabels, labels, "localizable labels changed");
    }
	
	private void _updateLocalizableString(LocalizableString localizableString, Locale locale, String text, String propertyChangeEventId) {
		
		if (locale == null)
			locale = LocaleUtilities.getDefaultViewerLocale(_model);
		
		// A null localizable string makes this a no-op. changeableCheck runs before each mutation,
		// so a refusal leaves the text unchanged. An event fires only on a real change: clearing a
		// known locale, adding a new locale, or replacing different text.
		if (localizableString != null) {
	
			List<Locale> knownLocales = localizableString.getLocales();
	
			
			// Null text clears a locale only if that locale has text; for an unknown locale
			// nothing happens.
			if (text == null) {
				if (knownLocales.contains(locale)) {
					changeableCheck();
					localizableString.clearText(locale);
					fireChangeEvent(propertyChangeEventId, locale, null);
				}
			} else if (!knownLocales.contains(locale)) {
				changeableCheck();
				localizableString.setText(text, locale);
				fireChangeEvent(propertyChangeEventId, null, locale);
			}
			else {
				String oldText = localizableString.getText(locale);
				if (!IQModelImplUtilities.same(oldText, text)) {
					changeableCheck();
					localizableString.setText(text, locale);
					fireChangeEvent(propertyChangeEventId, locale, locale);
				}
			}
		}
	}
	
	private void _updateLocalizableString(LocalizableString copyTo, LocalizableString copyFrom, String propertyChangeEventId) {
	
		// With a null target the source is ignored entirely.
		if (copyTo == null)
			return;
	
		
			// Synchronizes copyTo with copyFrom in place. A null source clears the default locale
			// and all texts. Otherwise, locales missing from the source are cleared first, then
			// new or differing texts are copied. One change event covers all edits.
			if (!IQModelImplUtilities.same(copyTo, copyFrom)) {
		
				boolean changed = false;
		
				if (copyFrom == null) {
					if (copyTo.getDefaultLocale() != null) {
						changeableCheck();
						copyTo.setDefaultLocale(null);
						changed = true;						
					}
					if (copyTo.getLocales().size() > 0) {
						changeableCheck();
						copyTo.clearAll();
						changed = true;						
					}
				}
				else {
		
		
					// check the default locales
					Locale fromDefaultLocale = copyFrom.getDefaultLocale();
					Locale toDefaultLocale = copyTo.getDefaultLocale();
					
					if ((fromDefaultLocale == null && toDefaultLocale != null) ||
				        (fromDefaultLocale != null && (toDefaultLocale == null || !fromDefaultLocale.equals(toDefaultLocale)))) {
					    	changeableCheck();
							copyTo.setDefaultLocale(fromDefaultLocale);
							changed = true;						
					}
		
		
					List<Locale> fromLocales = copyFrom.getLocales();
					List<Locale> toLocales = copyTo.getLocales();
		
		
					// first clear everything from the destination that is NOT in the source
					Iterator<Locale>    iterToLocales = toLocales.iterator();
		
					while(iterToLocales.hasNext()) {
		
						Locale toLocale = iterToLocales.next();
		
						if (!fromLocales.contains(toLocale)) {
							changeableCheck();
							copyTo.clearText(toLocale);
							changed = true;						
						}
					}
		
		
					// now insert whatever wasn't there before
					Iterator<Locale>   iterFromLocales = fromLocales.iterator();
		
					while(iterFromLocales.hasNext()) {
		
						Locale fromLocale = iterFromLocales.next();
						String fromText = copyFrom.getText(fromLocale);
						
		
						if (toLocales.contains(fromLocale)) {
							// we already have this locale, but check the values are the same			
							String toText = copyTo.getText(fromLocale);
							if ((fromText == null && toText != null) ||
								(fromText != null && (toText == null || !fromText.equals(toText)))) {
									changeableCheck();
									copyTo.setText(fromText, fromLocale);
									changed = true;						
							}
						}
						else {
							changeableCheck();
							copyTo.setText(fromText, fromLocale);
							changed = true;						
						}
		
					}
				}
		
				if (changed)
					fireChangeEvent(propertyChangeEventId, null, copyTo);
			}
		
	}
	protected LocalizableString _getDescriptions() {
		// Loads localizable properties from every model up the parent chain before the field is
		// read.
		this.loadAllLocalizableProperties();
		return _descriptions;
	}
	
	protected LocalizableString _getLabels() {
		this.loadAllLocalizableProperties();
		return _labels;
	}

	/**
	 * Returns the localization ID for this object. If no ID is stored, one is
	 * built from the folder's position below the root folder.
	 *
	 * @return String the localization ID for this object, which should be unique in the local
	 * model object.
	 */
	public String getLocalizationID()throws MetadataException {
		String id = null;
		// A null or empty stored ID falls back to the path-based form. A folder whose ID was never
		// set, such as one built by the no-argument constructor, therefore depends on its current
		// position.
		if (_localizationId == null || _localizationId.length() == 0){
			MapFolder root = _model.getRootMapFolder();
			StringBuffer buffer = new StringBuffer();
			getFolderUniquePath(buffer, this, root);
			id = buffer.toString();
		}
		else{
			id = _localizationId;
		}
		return id;
	}
	
	/**
	 * Builds the path-based localization ID. The model's root folder contributes "Root", and each
	 * level below it adds "." plus the folder's index in its parent's subfolder list. For example,
	 * a folder at index 2 under the root, holding this folder at index 0, gives "Root.2.0". If the
	 * top of the chain is not the model's root, it contributes nothing, so the result starts with
	 * ".". The ID changes whenever a folder on the path is moved or reordered.
	 */
	private void getFolderUniquePath(StringBuffer buffer,  MapFolder mapFolder, MapFolder rootFolder)throws MetadataException{
		MapFolder parentFolder = mapFolder.getParent();
		if (parentFolder == null){
			if (mapFolder == _model.getRootMapFolder()){
				buffer.append(FOLDER_PATH_ROOT) ;
			}
			
		}
		else{
			getFolderUniquePath(buffer, parentFolder,rootFolder );
			List<MapFolder> mapFolders = parentFolder.getSubfolders();
			int size = mapFolders.size();
			for (int i = 0; i < size; i++){
				MapFolder mf = mapFolders.get(i);
				if ( mf == mapFolder){
						buffer.append(FOLDER_PATH_SEP ).append(i);
				}
			}
		}
		
	}

	/**
	 * Returns the string representation of this object in the default locale.
	 *
	 * @return String a representation of this object using the default locale.
	 */
	public final String toString() {
		// Always returns the plain label, whatever the locale.
		return getLabel();
	}
	
	/**
	 * Gets a string representation of this object using the
	 * locale passed in, or the default representation if it is null.
	 *
	 * @param locale the language and region of the resulting string.
	 */
	public String toString(Locale locale){
		String result = null;
		// A null locale, or a missing localized label, falls back to the plain label.
		if(locale==null){
			result = this.toString();
		}
		else{
			result = getLabel(locale);
			if(result==null){
				result = this.toString();
			}
		}
		return result;
	}
	
	/**
	 * Returns the localizable properties of this folder: its label and
	 * description.
	 * @param locale the locale in which the properties should be filled; if null, 
	 * the non-localized values are used
	 * @return PropertyList the properties
	 * @throws MetadataException
	 */
	public PropertyList getLocalizableProperties(final Locale locale)
		throws MetadataException {
			
		final PropertyList foldersList = new PropertyList();

		if(locale==null){
			foldersList.addComment("Folder '"+this.getLabel() + "':");
		} 
		else{
			foldersList.addComment("Folder '"+this.getLabel(locale) + "':");
		}

		// The returned list holds Label and Description. For a non-null locale the values are
		// localized, falling back to the plain values.
		PropertyList folderProperties = newLocalizableProperties(locale,this);
			
		return folderProperties;
	}

	// Styled after the one in BusinessItem, but that we don't
	// have a separate interface to generalize this method.  We
	// assume that all of the descendants of BusinessItem will
	// use a single method with the properties we need.
	protected PropertyList newLocalizableProperties(
	Locale locale, LocalizableModelObject bi) throws MetadataException {
	PropertyList list = new PropertyList();

	// A null locale gives the plain label and description.
	if (locale == null)
	{
		list.addProperty("Label", bi.getLabel());
		list.addProperty("Description", bi.getDescription());
	}
	else
	{
		list.addProperty("Label", bi.getLabel(locale));
		list.addProperty("Description", bi.getDescription(locale));
	}

	return list;
	}

	/**
	 * Sets the label and description of this folder in the given locale from
	 * the nested properties named by this folder's localization ID. Nested
	 * properties with other names are ignored.
	 *
	 * @param locale the locale in which the properties should be set; if
	 * 	null, the default viewer locale of the model is used
	 * @param nestedMap the nested map that contains (among other things)
	 * 	localizable properties pertaining to the object
	 * @throws MetadataException
	 */
	public void setLocalizableProperties(final Locale locale, final PropertyMap nestedMap)
		throws MetadataException {

			
			String localizeKey = getLocalizationID();

			// Only the nested map keyed by this folder's localization ID is read; if it is absent,
			// nothing changes. A failure setting the label stops before the description is set.
			if (nestedMap.containsNestedProperty(localizeKey)) {
				
				final PropertyMap objectMap = nestedMap.getNestedProperties(localizeKey);

				try {
					if (objectMap.containsProperty("Label")) {
						setLabel(objectMap.getProperty("Label"), locale);
					}
				} catch (MetadataException e) {
					throw new UnexpectedLocalizationException(e);
				}

				try {
					if (objectMap.containsProperty("Description")) {
						setDescription(objectMap.getProperty("Description"), locale);
					}
				} catch (MetadataException e) {
					throw new UnexpectedLocalizationException(e);
				}
			

			}
			
			
		} 

	/**
	 * Draws "MF_LID_" plus the model's next default ID number, e.g. "MF_LID_12", and repeats until
	 * the result matches no intra-model ID and no folder's current localization ID. Asking each
	 * folder for its ID also counts the path-based IDs of folders that have none stored.
	 */
	private synchronized String getDefaultLocalizationID(){
		
		List<String> idsInUse = _model.getAllContainedIntraModelIDs();
        Set<MapFolder> inUseFolders = _model.getAllFolders();
        for(MapFolder folder: inUseFolders){
        	try{
        		String id = folder.getLocalizationID();
        		if (id != null && id.length() > 0){
        			idsInUse.add(id);
        		}
        	}
        	catch(MetadataException e){
        		_logger.debug("failed getting loc id ", e);
        	}
        }
		
		String defaultID = null;
		boolean inUse = true;
		
		while(inUse){
			defaultID = LOCALIZATION_ID_PREFIX+_model.newDefaultIDNumber();
			inUse = idsInUse.contains(defaultID);
		}
		
		return defaultID;
	}

	AbstractModel getModel() {
		return _model;
	}

	public boolean isEmpty() {
		List <BusinessItem> items = _model.getMapFolderItems(this);
		if (items != null && !items.isEmpty()) {
			return false;
		}
		if (_subfolders != null && !_subfolders.isEmpty()) {
			return false;
		}
		// Extended attributes alone make a folder non-empty; localized labels and descriptions do
		// not.
		if (_extendedAttributes != null) {
			return false;
		}
		return true;
	}

	/**
     * Returns a prepend key String to be used in part of the localization
     * property key.
     *
     * @return prepend key String
     */
	public String getLocalizationPrependKey(){
		return "Folders";
	}
	public void loadAllLocalizableProperties(){
		AbstractModel abstractModel = getModel();
		// Walks the model and its parent models. Each InformationMapImpl2 it meets loads its
		// localizable properties, and a failure is logged without stopping the walk.
		while(abstractModel != null){
			if(abstractModel instanceof InformationMapImpl2){
				try {
					((InformationMapImpl2)abstractModel).loadAllLocalizableProperties();
				} catch (MetadataException e) {
					_logger.warn(this.getClass().getName(), e);
				}
			}
			abstractModel = abstractModel.getParent();
		}
	}
}
