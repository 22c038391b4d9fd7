/*
 * Models one folder in a tree of folders that belongs to an information map, and keeps that tree
 * consistent while folders are created, moved, copied, deleted and saved. Each folder holds its
 * parent link and an ordered list of child folders. Which business items a folder shows is held by
 * the map, reached through calls such as getMapFolderItems and addBusinessItemToMapFolder. write
 * and read turn the tree into nested DOM elements and back, recursing into subfolders. copyTo
 * clones a folder, moves the clone under a new parent and, when deep, copies subfolders and then
 * items. If a copy fails it removes the new objects before rethrowing.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.entities.AttributeDescriptor;
import com.ralnoro.entities.AttributeDescriptorInterface;
import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataNotDeletableException;
import com.ralnoro.iquery.metadata.NamedObjectInterface;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceList;
import com.ralnoro.iquery.metadata.business.FolderItem;
import com.ralnoro.iquery.metadata.business.MapFolder;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.impl.DOMUtilities;
import com.ralnoro.iquery.metadata.impl.ListUtilities;
import com.ralnoro.iquery.metadata.impl.ObjectUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Every operation that touches business items goes through the containing map, so a folder without
 * a map can only handle its own label, description and subfolder list.
 */
public class MapFolderImpl
    implements MapFolder, FolderItem, Cloneable
{
	/** name of an XML element */
	public final static String ELEMENT_MAP_FOLDER = "MapFolder";

	/** name of an XML element */
	public final static String ELEMENT_BUSINESS_ITEM_LIST = "BusinessItemList";

	/** characters not allowed in a label */
	public final static String INVALID_LABEL_CHARS = "\\ /";

	/** parent map container. */
	private InformationMapImpl map;
	
    /** parent folder. */
    private MapFolder parent;

    /** child folders. */
    private ArrayList subfolders;

    /** folder label. */
    private String label = new String();

    /** folder description. */
    private String description = new String();
	
	/**
	 * Optional extra attributes; null means none. write emits them only when they hold more than a
	 * lone "entityKey" descriptor, and clone gives the copy its own instance through Utils.copy.
	 */
	private EntityInterface extendedAttributes = null;

    /** name of an XML element */
    public final static String ELEMENT_EXTENDED_ATTR = "ExtendedAttribute";
    
    /** name of an XML attribute */
    public final static String ATTR_ENTITY = "entity";
    
    /**
     * constructor (for use within this Impl only)
     * @param map the containing map
     * @param parent the parent folder
     */
    MapFolderImpl(InformationMapImpl map, MapFolder parent) 
    {
        super();
        // The constructor neither adds the folder to the parent's subfolder list nor registers it
        // with the map; newSubfolder and clone do both steps themselves.
        this.parent = parent;
        this.subfolders = new ArrayList();
        this.extendedAttributes = null;
        this.map = map;
    }

    /**
     * Create a new subfolder of the current Folder.
     * @return the new subfolder
     */
    public MapFolder newSubfolder()
    {
		// The new folder is appended at the end of this folder's list and also registered with the
		// map. Both steps are needed so that getSubfolders and lookups through the map both see
		// it.
		MapFolderImpl subfolder = new MapFolderImpl(this.map, this);

		this.subfolders.add(subfolder);
		this.map.addMapFolder(subfolder);
	
		return subfolder;
    }
	
    /**
     * An item not yet in the map is first added to the map and then linked to this folder. An item
     * already present is only linked, so it can appear in more than one folder. A null item is
     * rejected before any lookup.
     */
    public void addBusinessItem(BusinessItem item) throws MetadataException
    {
		ObjectUtilities.ensureNonNullArgument(item);
	
		// Does this already exist in the map ?
		List existingItems = this.map.getObjects(false, businessItemClass == null ? businessItemClass = loadClass( "com.ralnoro.iquery.metadata.business.BusinessItem") : businessItemClass);
		// The membership test uses equals over every BusinessItem in the map; the class object is
		// loaded once and cached in businessItemClass.
		if (!existingItems.contains(item))
			this.map.addBusinessItem(item);
	
		this.map.addBusinessItemToMapFolder(item, this);
    }

	/**
	 * Removes the item from the whole map, not just this folder. The map returns dependent items,
	 * and each of those is then unlinked from this folder only.
	 */
	public void deleteBusinessItem(BusinessItem item) throws MetadataException
    {
		if(item == null) 
		{
			throw new IllegalArgumentException(
					IQMetadataResourceBundle.getStringResource(
							"MapFolderCanDeleteNullSubfolder.txt"));
		}
	
		List propertyConditionMaps = this.map.removeBusinessItem(item);
	
		removeBusinessItem(item);	// Delete item from current map folder
	
		// Also remove the dependent items returned by the map from this folder
		if(!propertyConditionMaps.isEmpty())
		{			
			// Each dependent entry is cast to BusinessItem, so the map's list must contain only
			// business items.
			int propConditionMapsSize = propertyConditionMaps.size();
	        for(int j = 0; j < propConditionMapsSize; j++) 
			{
				BusinessItem o = (BusinessItem) propertyConditionMaps.get(j);
	            removeBusinessItem(o);
	        }
		}
    }

	/**
	 * Only unlinks the item from this folder. The item stays in the map and in any other folder
	 * that shows it.
	 */
	public void removeBusinessItem(BusinessItem item)
    {
		if(item == null) 
		{
			throw new IllegalArgumentException(
					IQMetadataResourceBundle.getStringResource(
							"MapFolderNoBusinessItem.txt"));
		}
	
		this.map.removeBusinessItem(item, this);
    }

	/**
	 * A label with no matching direct child makes getSubfolder return null, so the overload below
	 * throws IllegalArgumentException.
	 */
	public void deleteSubfolder(String labelName) throws MetadataNotDeletableException 
    {
		deleteSubfolder(getSubfolder(labelName));
    }

    public void deleteSubfolder(MapFolder subfolder) throws MetadataNotDeletableException 
    { 
		MetadataNotDeletableException deletableException;
	
		if(subfolder == null) 
		{
			throw new IllegalArgumentException(
					IQMetadataResourceBundle.getStringResource(
							"MapFolderCanDeleteNullSubfolder.txt"));
		}
	
		/**
		* Deletion is allowed only if the subfolder is not this folder
		* and has neither business items nor subfolders.
		**/
		if ((subfolder == this) || 
			!(subfolder.getItems().isEmpty()) || 
			!(subfolder.getSubfolders().isEmpty())) 
		{
			// Any of three cases lands here: the subfolder is this folder, it still shows items,
			// or it still has children. Callers must empty a folder from the bottom up before
			// deleting it.
			deletableException = 
					new MetadataNotDeletableException(
							"Unable to delete subfolder " +
							subfolder.getLabel(),
							1);

			deletableException.setReason(
					new Reason(this,
							7,
							81,
							deletableException));

			throw deletableException;
		}
	
		// we can delete our subfolder now
		this.subfolders.remove(subfolder);
		// The folder must leave both this folder's list and the map; otherwise a lookup through
		// the map would still find it.
		this.map.removeMapFolder(subfolder);
    }

    /**
     * Builds "/"-separated labels from the top down and leaves out the root's label. For example,
     * root R, child "Sales", grandchild "East": the grandchild starts with "/East", prepends
     * "Sales" and then "/" to get "/Sales/East", and at R adds nothing. The root itself gives "/",
     * and a folder without a map gives null.
     */
    public String getDisplayPath()
    {
		StringBuffer pathBuffer = null;
		MapFolder rootFolder = null;
	
		if (this.map != null) 
		{
			try 
			{
				// If the root cannot be fetched, rootFolder stays null, no ancestor equals it, and
				// the root's label is then included in the path too.
				rootFolder = this.map.getRootMapFolder();
			} 
			catch (MetadataException me) 
			{
				// root folder not available; treat it as null
			}

			if (!this.equals(rootFolder)) 
			{
				pathBuffer = new StringBuffer("/" + this.label);
	
				MapFolder folder = this.parent;

				while (folder != null) 
				{
					if (!folder.equals(rootFolder))
						pathBuffer.insert(0, folder.getLabel());
					// A slash is added only when the buffer does not already start with one, so
					// skipping the root's label does not produce a doubled slash.
					if (pathBuffer.charAt(0) != '/')
						pathBuffer.insert(0, "/");
		
					folder = folder.getParent();
				}
			}
			else
				return "/";
		}
	
		return (pathBuffer!=null) ? pathBuffer.toString() : null;
	}
	
    /**
     * Move a folder to a new parent. If the new parent is null,
     * an IllegalArgumentException will be thrown; if it is this folder,
     * or if this folder is the root folder, a MetadataException will be thrown.
     * @param newParent mapFolder to have this as a subfolder
     */
    public void moveTo(MapFolder newParent)
	throws MetadataException
    {
		if(newParent == null) 
		{
			throw new IllegalArgumentException(
					IQMetadataResourceBundle.getStringResource(
							"MapFolderCantMoveNullParentFolder.txt"));
		}
	
		if(this == newParent) 
		{
			throw 
					new MetadataException(
							IQMetadataResourceBundle.getStringResource(
									"MapFolderCantbeParentToSelf.txt"));
		}
		
		// The root is found by walking parent links, so "root" here means a folder without a
		// parent.
		if(this == getRootFolder())
			throw 
			new MetadataException(
					IQMetadataResourceBundle.getStringResource(
							"MapFolderCantMoveRoot.txt"));
		
		// If walking up from newParent reaches this folder, newParent lies inside this folder's
		// subtree, and the move would create a cycle.
		if(isAncestorOf(newParent))
			throw 
			new MetadataException(
					IQMetadataResourceBundle.getStringResource(
							"MapFolderCantbeParentToSelf.txt"));
		
		((MapFolderImpl) newParent).addSubfolder(this);
		
		((MapFolderImpl) this.parent).removeSubfolder(this);
		// The folder is added to the new parent before it is removed from the old one. If
		// newParent is already the parent, the list briefly holds the folder twice and remove
		// drops the first occurrence, so the folder ends up last.
		this.parent = newParent;
    }
	
	/**
	 * Same checks as moveTo(MapFolder), but the folder is inserted at the given index of
	 * newParent's list, which must lie between 0 and its size or ArrayList.add throws
	 * IndexOutOfBoundsException.
	 */
	public void moveTo(int position, MapFolder newParent) throws MetadataException
	{
		if(newParent == null) 
		{
			throw new IllegalArgumentException(
					IQMetadataResourceBundle.getStringResource(
							"MapFolderCantMoveNullParentFolder.txt"));
		}
	
		if(this == newParent) 
		{
			throw 
					new MetadataException(
							IQMetadataResourceBundle.getStringResource(
									"MapFolderCantbeParentToSelf.txt"));
		}
		
		if(this == getRootFolder())
			throw 
			new MetadataException(
					IQMetadataResourceBundle.getStringResource(
							"MapFolderCantMoveRoot.txt"));
		
		if(isAncestorOf(newParent))
			throw 
			new MetadataException(
					IQMetadataResourceBundle.getStringResource(
							"MapFolderCantbeParentToSelf.txt"));
		
		((MapFolderImpl) newParent).addSubfolder(position, this);
		
		((MapFolderImpl) this.parent).removeSubfolder(this);
		this.parent = newParent;
	}
    
    /**
     * Reorders the folder within its current parent, which it must have. With [A,B,C], moving A to
     * 2 checks get(2)=C, removes A to get [B,C], then inserts at 2 to give [B,C,A]. A position at
     * or beyond the size fails in get before anything changes.
     */
    public void moveTo(int position)
    throws MetadataException
	{
	   if (this == ((MapFolderImpl) this.parent).subfolders.get(position)) return;	// Not moved
	   			
	   ((MapFolderImpl)this.parent).removeSubfolder(this);
	   ((MapFolderImpl)this.parent).addSubfolder(position, this);
	}

    /**
     * Searches only this folder's own items, not its subfolders. It matches an exact,
     * case-sensitive label and an instance of itemClass, so a subclass counts. It returns null
     * when nothing matches and throws MetadataException when two items match.
     */
    public BusinessItem getItem(String labelName, Class itemClass)
    throws MetadataException
    {
		if(labelName == null || itemClass == null) 
		{
			throw new IllegalArgumentException(
					IQMetadataResourceBundle.getStringResource(
							"MapFolderNullBusinessItem.txt"));
		}
	
		BusinessItem item = null;
		MapFolder folder = this;
	
		List items = this.map.getMapFolderItems(folder);
		int itemsSize = items.size();
		for(int i = 0; i < itemsSize; i++) 
		{
			BusinessItem obj = (BusinessItem) items.get(i);
	
			// Does the class match? If not, ignore
			if (itemClass.isInstance(obj) && labelName.equals(obj.getLabel())) 
			{
				if (item != null)
					throw 
					new MetadataException( 
							IQMetadataResourceBundle.getMessageString(
									"MapFolderDuplicateNames.txt",
									new Object[] {labelName}));
				else 
					item = obj;
			} 
		}
	
		return item;
    }

    /**
     * Replaces every item shown by this folder in one step. reboot becomes true only after each
     * input has been added. In any other case the finally block calls setItems on the previous
     * list, whose own removeAllBusinessItems first clears any items added before the failure.
     */
    public void setItems(List items) throws MetadataException
    {
		List list = null;
		List goodInputList = null;
		boolean reboot = false;
	
		goodInputList = ListUtilities.getGoodInputList(items);
	
		try 
		{
			// Keep the previous items to restore them on failure
			list = this.map.removeAllBusinessItems(this);
	
			// Now set the items
			BusinessItem item = null;
	        for(Iterator goodInputIt = goodInputList.iterator(); goodInputIt.hasNext();) 
			{
				Object obj = goodInputIt.next();
	
				if(!(obj instanceof BusinessItem))
				{
					// A wrong element type also leaves reboot false, so the previous items are
					// restored before the IllegalArgumentException reaches the caller.
					throw new IllegalArgumentException(
							IQMetadataResourceBundle.getStringResource(
									"MapFolder.IllegalTypeInSetItems.txt"));
				}
	
				item = (BusinessItem) obj;
				addBusinessItem(item);
			}
	
			reboot = true;
		} 
		catch (MetadataException me) 
		{
			Logger.debug(
					"Exception occurred in setItems()",
					this,
					me);
			throw me;
		} 
		finally 
		{
			if (!reboot) 
			{
				this.setItems(list);
			}
		}
    }

    public List getItems()
    { 
		// A new list is returned, so changing it does not change the folder's items in the map.
		return new ArrayList(this.map.getMapFolderItems(this));
    }
   
    /**
     * Filters this folder's items by isInstance; a null class returns a copy of all of them.
     */
    public List getItems(Class itemClass)
    {
		List items = new ArrayList();
		List unfilteredItems = this.map.getMapFolderItems(this);
	
		if (itemClass != null) 
		{
			// Generate a smaller list by getting the items which 
			// match the desired class
			Object o = null;
			int unfilteredSize = unfilteredItems.size();
			for (int i=0; i<unfilteredSize; i++)
			{
				o=unfilteredItems.get(i);
				if (itemClass.isInstance(o))
					items.add(o);
			}
		}
		else 
		{
			// if they don't care about the class, return a copy of all items
			items.addAll(unfilteredItems);
		}
	
		return items;
    }

    public MapFolder getParent()
    {
		return this.parent;
    }

    /**
     * Checks direct children only and returns the first whose label matches exactly, or null if
     * none does.
     */
    public MapFolder getSubfolder(String name)
    {
		MapFolder    subfolder = null;
		boolean      found     = false;
		int          subFolderSize = subfolders.size();
		for (int i=0; (i < subFolderSize) && (!found); i++) 
		{
			MapFolder folder = (MapFolder) subfolders.get(i);
			if (name.equals(folder.getLabel())) 
			{
				subfolder = folder;
				found     = true;
			}
		}
		return subfolder;
    }

    public List getSubfolders()
    {
		// A copy is returned, so the tree can only be changed through the folder's own methods.
		return new ArrayList(this.subfolders); 
    }

    public String getLabel()
    { 
		return this.label; 
    }

    public void setLabel(String value) throws MetadataException
    { 
		if(isValidLabel(value))
		{
			// The stored label is the trimmed value; for example "  Sales " is stored as "Sales".
			this.label = ((value != null) ? value.trim() : value);
		}
		else
		{
        	throw
            	new MetadataException(
                	IQMetadataResourceBundle.getMessageString(
                    "MapFolder.InvalidLabel.txt",
					new Object [] {value, INVALID_LABEL_CHARS}));
		}
    }

    /**
     * Null is invalid. Otherwise the value is trimmed and rejected if any character is a forward
     * or backward slash, the separator used by getDisplayPath. An empty string passes.
     */
    public boolean isValidLabel(String value)
    {
        boolean result = true;

        if(value == null)
        {
            result = false;
        }
        else    
        {
            value = value.trim();

            for(int i=0; i < value.length(); i++)
            {
                char c = value.charAt(i);

                if(c == '/' || c == '\\')
                {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    public String getDescription()
    { 
		return this.description; 
    }

    public void setDescription(String description)
    { 
		this.description = description; 
    }

    /**
     * Follows parent links until one is null; the map is not consulted, unlike getDisplayPath.
     */
    private MapFolder getRootFolder()
    {
        MapFolder mf = this;

		MapFolder parentMapFolder = mf.getParent();
		while (parentMapFolder != null)
		{
			mf = parentMapFolder;
			parentMapFolder = mf.getParent();
		}
        return mf;
    }
  
    /**
     * Also returns true when folder is this folder, because the walk starts at folder itself.
     */
    private boolean isAncestorOf(MapFolder folder)
    {
		for (MapFolder f = folder; f != null; f = f.getParent())
		{
			if (f == this)
				return true;
		}
		return false;
    }

    /**
     * Counts parent links: a root has depth 0 and its child has depth 1. Used to order rollback
     * deletions.
     */
    private static int folderDepth(MapFolder folder)
    {
		int depth = 0;
		for (MapFolder f = folder.getParent(); f != null; f = f.getParent())
			depth++;
		return depth;
    }

    /**
     * These helpers change only the subfolder list; they do not register or unregister anything
     * with the map, which suits moves within one map.
     */
    private void addSubfolder(MapFolder subfolder)
    { 
		this.subfolders.add(subfolder); 
    }

    private void addSubfolder(int position, MapFolder subfolder)
    {
    	this.subfolders.add(position, subfolder);
    }
    
    private void removeSubfolder(MapFolder subfolder)
    { 
		this.subfolders.remove(subfolder);
    }

	/**
	 * The only check is that the folder belongs to a map.
	 */
	public synchronized boolean isPersistable()
	{
		if(Logger.isDebugEnabled(this))
	   {
		  Logger.debug(">> validateForPersistence MapFolder "+getLabel(), this);
	   }

		boolean isPersistable = true;
	
		if (this.map == null) 
		{
			isPersistable = false;
		}
	
		Logger.debug("<< validateForPersistence", this);
	
		return isPersistable;
	}


	/**
	 * Stored by reference with no copy or validation.
	 */
	public void setExtendedAttributes(EntityInterface attrs) throws MetadataException
	{
		extendedAttributes = attrs;
	}


	public EntityInterface getExtendedAttributes()
	{
		return extendedAttributes;
	}

	// Used by write operations
	void write(Element parent, BusinessModelResourceList containedItems) throws MetadataException
	{
 		// Create the folder element and set the required attributes
		Element folder = DOMUtilities.newSubelement(parent, MapFolderImpl.ELEMENT_MAP_FOLDER);
        // Attributes come first, then extended attributes, then the item list, then each subfolder
        // nested inside, in list order, so the element nesting mirrors the folder tree and read
        // can rebuild it.
        DOMUtilities.setAttr(folder, "label", getLabel());
        DOMUtilities.setAttr(folder, "desc", (getDescription()));

		writeExtendedAttributes(folder);

		// Now write the business item use elements
		writeBusinessItems(folder, containedItems);

		if(!this.subfolders.isEmpty())
		{
            // Iterates over an array copy of the subfolder list.
            Object[] subs = this.subfolders.toArray();
			int subsLength = subs.length;
			for (int i=0; i < subsLength; i++)
				((MapFolderImpl) subs[i]).write(folder, containedItems);
		}
	}


    /**
     * A BusinessItemList element is written even when the folder shows no items; each item writes
     * its own use element into it.
     */
    private void writeBusinessItems(Element folder, BusinessModelResourceList containedItems) throws MetadataException
    {
		Element items = DOMUtilities.newSubelement(folder,
					MapFolderImpl.ELEMENT_BUSINESS_ITEM_LIST);

		// Now write the business item use elements
		List allItems = this.map.getMapFolderItems(this);
		int allItemsSize = allItems.size();
		for (int i=0; i<allItemsSize; i++) 
		{
			BusinessItem item = (BusinessItem) allItems.get(i);
			item.writeUse(items, containedItems);
		}
	}

    /**
     * Adds to this folder's existing contents rather than clearing them. Children are handled in
     * document order. Item references are resolved through the map with idTables, and only results
     * that are BusinessItems are linked. Nested folder elements go through newSubfolder so they
     * are registered with the map. Unknown elements produce a warning and are skipped.
     */
    void read(
    		Element mapFolderElement, 
    		Map idTables) throws MetadataException
    {
		Element child = null;
		String elementName = null;
		BusinessModelResource resource = null;
		MapFolderImpl subfolder = null;

		// The label is taken as written, without going through setLabel's trimming and validation.
		this.label = DOMUtilities.getAttr(
				mapFolderElement,
				"label");
	
		this.description = 
				DOMUtilities.getAttr(
						mapFolderElement,
						"desc");


		List subElements = DOMUtilities.getSubelements(mapFolderElement);
        int subelementsSize = subElements.size();
        for(int i = 0; i < subelementsSize; i++) 
		{
            child = (Element) subElements.get(i);
            elementName = child.getTagName();
            if(elementName.equals(ELEMENT_BUSINESS_ITEM_LIST)) 
			{
				List elems = DOMUtilities.getSubelements(child);

				int elemsSize = elems.size();
				for (int k=0; k<elemsSize; k++) 
				{
					child = (Element) elems.get(k);

					// Actually a BusinessModelResourceUse
                    resource = this.map.readBusinessModelResourceUse(child, idTables);

					if (resource instanceof BusinessItem) 
					{
						this.map.addBusinessItemToMapFolder((BusinessItem)resource, this);
					}
				}
            } 
			else if(elementName.equals(MapFolderImpl.ELEMENT_MAP_FOLDER)) 
			{
				subfolder = (MapFolderImpl) newSubfolder();
				subfolder.read(child, idTables);
            }
			else if (elementName.equals(ELEMENT_EXTENDED_ATTR))
			{
				this. extendedAttributes = readExtendedAttributes(child);
			}
            else 
			{
                Logger.warn(
                	IQMetadataResourceBundle.getMessageString(
                    "BusinessModelResourceListInvalidXML.fmt.txt",
                    new String[] {elementName.toString()}
                	), this);
            }
        }
    }
	/**
	 * With one descriptor named "entityKey" (in any case) nothing is written; with two or more, or
	 * one with another name, an ExtendedAttribute element is added. Any exception is logged and
	 * swallowed, so the rest of the folder is still written.
	 */
	private void writeExtendedAttributes(Element elem)
	{
		try
		{
			if (this.extendedAttributes != null)
			{
				AttributeDescriptorInterface [] attrDesc = extendedAttributes.getAttributeDescriptors();
				boolean attributesExists = false;
				if(attrDesc.length > 1)
					attributesExists = true;
				else if(attrDesc.length == 1 && !((AttributeDescriptor)attrDesc[0]).getName().equalsIgnoreCase("entityKey"))
						attributesExists = true;
				
				if(attributesExists)
				{					
					Element extendedAttribute = DOMUtilities.newSubelement(elem, ELEMENT_EXTENDED_ATTR);
				
					DOMUtilities.setEntityAttr(extendedAttribute, ATTR_ENTITY, extendedAttributes);
				}
			}
		}
		catch (Exception e)
		{
			String err = IQMetadataResourceBundle.getStringResource("ExtendedAttributes.ErrorWritingEntity.txt");
			Logger.error(err, this, e);
		}
	}
	
	private EntityInterface readExtendedAttributes(Element extendedAttribs)
	{
		return 	DOMUtilities.getEntityAttr(extendedAttribs, ATTR_ENTITY);
	}
	/**
	 * The path part can read "null" for a folder that has no map.
	 */
	public String toString()
	{
		return "Label : " + getLabel() +
			" Description : " + getDescription() +
			" Path : " + getDisplayPath();
	}
	/**
	 * Object.clone copies every field, so the clone shares the parent, map, label and description,
	 * and gets an empty subfolder list. It is then appended to the same parent as a sibling and
	 * registered with the map. The item links held by the map are not copied, and the folder must
	 * have a parent.
	 */
	public Object clone()
	throws CloneNotSupportedException
	{
       MapFolderImpl clone = (MapFolderImpl)(super.clone());
        clone.subfolders = new ArrayList();
       
        EntityInterface attrs = getExtendedAttributes();
        if (attrs != null)
        {
			try
			{
			    clone.extendedAttributes = (EntityInterface)Utils.copy(attrs);
			}
			catch (MetadataException me)
			{
				String msg = IQMetadataResourceBundle.getMessageString("MapFolderImpl.CannotCloneAttributes.fmt.txt", new String [] {getLabel()}); 
				CloneNotSupportedException cnse = new CloneNotSupportedException(msg);
				cnse.initCause(me);
				throw cnse;
			}
        }
        	
        MapFolderImpl parent = (MapFolderImpl)(clone.getParent());
        parent.subfolders.add(clone);
        
        this.map.addMapFolder(clone);

        return clone;
	}
	
	/**
	 * Copies this folder under newParent and returns a table from original to new objects. The
	 * subfolder list is captured before cloning and moving. The map records this folder's
	 * replacement first. When deep is true, subfolders are copied before items, and each child's
	 * table is merged through ruleBasedResourceReplacement.
	 */
	public Map copyTo(MapFolder newParent, boolean deep) throws MetadataException 
	{
        MapFolderImpl newFolder = null;
        List subfolderSnapshot = getSubfolders();
        Map idMap = new HashMap();
        
        try
        {
        	newFolder = (MapFolderImpl)(this.clone());	// shallow clone
        }
        catch(CloneNotSupportedException cnse)
        {
        	throw new MetadataException(cnse, null);
        }
        
        // The clone starts as a sibling of this folder and is moved from there, so it passes the
        // same cycle and root checks as any move.
        newFolder.moveTo(newParent);	// And move it to its new home
        
        try 
        {
			// Register the copy as the replacement of this folder
			this.map.ruleBasedResourceReplacement(this, newFolder, idMap, false);
	    
			// Now copy items
			if(deep) 
			{
				// Folders first, followed by BusinessItems

				// Copy the Folder Items
				List subfolders = subfolderSnapshot;
	            // Subfolders are copied before items. The snapshot is taken before the copy is made,
	            // so folders added during the copy do not change this loop.
	            for(Iterator subfoldersIt = subfolders.iterator(); subfoldersIt.hasNext();) 
				{
					Object obj = subfoldersIt.next();

					if (obj instanceof FolderItem)
					{
						FolderItem fi = (FolderItem)obj;
	                    if (fi.canCopy())
	                    {
							Map idSubTable = fi.copyTo(newFolder, deep);
	    
							// Swap in new replacement items
	                        for(Iterator idSubTableIt = idSubTable.keySet().iterator(); idSubTableIt.hasNext();) 
							{
								Object key = idSubTableIt.next();
								Object value =  idSubTable.get(key);
	    
	                            this.map.ruleBasedResourceReplacement((NamedObjectInterface)key, (NamedObjectInterface)value, idMap, false);
	                        }
	                    }
					}
				}

				// Items
				List items = getItems();
	            for(Iterator itemIt = items.iterator(); itemIt.hasNext();) 
				{
					Object obj = itemIt.next();

					if (obj instanceof FolderItem)
					{
						FolderItem fi = (FolderItem)obj;
	                    if (fi.canCopy())
	                    {
							Map idSubTable = fi.copyTo(newFolder, deep);
	    
							// Swap in new replacement items
	                        for(Iterator idSubTableIt = idSubTable.keySet().iterator(); idSubTableIt.hasNext();) 
							{
								Object key = idSubTableIt.next();
								Object value =  idSubTable.get(key);
	    
								this.map.ruleBasedResourceReplacement((NamedObjectInterface)key, (NamedObjectInterface)value, idMap, false);
							}
						}
					}
				}
	        }
		} 
		catch (MetadataException me) 
		{
			// Copy failed, remove new objects
			if (deep) 
			{
				// Folders are collected in reverse order
				List folders = new ArrayList();
	            // Iteration runs over a copy of the keys, because entries are removed inside the
	            // loop and removing through the live key set would throw
	            // ConcurrentModificationException.
	            for(Iterator idMapIt = new ArrayList(idMap.keySet()).iterator(); idMapIt.hasNext();) 
				{
					Object key = idMapIt.next();
	                Object value = idMap.get(key);
					if (value != null)
					{
						if (value instanceof BusinessItem)
						{
							// Delete a new item
							BusinessItem item = (BusinessItem)value;
					        BusinessModel businessModel = item.getBusinessModel();
					
					        if (businessModel != null)
					            businessModel.removeBusinessItem(item);

							// Update map
							idMap.remove(key);
						}
						else if (value instanceof MapFolder)
						{
							// Add for later processing
							folders.add(0, value);
							idMap.remove(key);
						}
					}
				}
				
				// Delete sub folders after deleting contents, deepest first
				folders.sort((a, b) -> folderDepth((MapFolder)b) - folderDepth((MapFolder)a));
	            for(Iterator foldersIt = folders.iterator(); foldersIt.hasNext();)
				{
					MapFolder folder = (MapFolder)foldersIt.next();
					
					MapFolder parent = folder.getParent();
					if (parent != null)
						parent.deleteSubfolder(folder);
				}
				
	        }
				
			// Remove the copy
			((MapFolderImpl)newParent).removeSubfolder(newFolder);

			throw me;
		}

		return idMap;
	}

	/**
	 * A folder without a parent can be neither copied nor moved; the copy and move code both need
	 * a parent.
	 */
	public boolean canCopy() 			{ return this != getRootFolder(); }
	public boolean canMove() 			{ return this != getRootFolder(); }

	/**
	 * Copies each FolderItem in the list into this folder with deep set, skipping other objects,
	 * and merges their replacement tables. On a failure it unlinks from this folder the items of
	 * the failing copy and of the copies before it, then rethrows.
	 */
	public Map copyFolderItems(List folderItems) throws MetadataException 
	{
		Map idMap = new HashMap();
		
        for(int i = 0; i < folderItems.size(); i++) 
		{
			Object obj = folderItems.get(i);
			
			if (obj instanceof FolderItem) 
			{
				FolderItem fi = (FolderItem)obj;
				Map idSubTable = null;
				
				try 
				{
	    			idSubTable = fi.copyTo(this, true);

					// Swap in new replacement items
	                for(Iterator idSubTableIt = idSubTable.keySet().iterator(); idSubTableIt.hasNext();) 
					{
						Object key = idSubTableIt.next();
						Object value =  idSubTable.get(key);
	    
						this.map.ruleBasedResourceReplacement((NamedObjectInterface)key, (NamedObjectInterface)value, idMap, false);
					}
				}
				catch (MetadataException me) 
				{
					// Failed, cleanup
					Logger.error("copyFolderItems", this, me);
					
					// Delete recently added items
					if (idSubTable != null)
					{
		                for(Iterator idSubTableIt = idSubTable.keySet().iterator(); idSubTableIt.hasNext();) 
						{
							Object key = idSubTableIt.next();
							Object value =  idSubTable.get(key);
		    
							if (value instanceof BusinessItem)
								removeBusinessItem((BusinessItem)value);
		
							idMap.remove(key);
						}
					}

					// Delete items preceeding the error
	                for(Iterator idMapIt = idMap.keySet().iterator(); idMapIt.hasNext();) 
					{
						Object key = idMapIt.next();
	                    Object value = idMap.get(key);
	    
						if (value instanceof BusinessItem)
							removeBusinessItem((BusinessItem)value);
					}

					throw me;
				}
			}
		}
		
		return idMap;
	}
	
    /**
     * Filled on first use by addBusinessItem and reused afterwards; loadClass turns a missing
     * class into NoClassDefFoundError.
     */
    static Class businessItemClass;
    static Class loadClass( String className)
    {
        try
		{
            return Class.forName(className);
		}
        catch(ClassNotFoundException e)
		{
            throw new NoClassDefFoundError(e.getMessage());
		}
    }
}
