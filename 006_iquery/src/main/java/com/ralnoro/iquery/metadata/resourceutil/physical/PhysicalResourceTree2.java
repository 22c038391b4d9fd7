/*
 * Builds a forest of physical resources in which each resource sits under the parent that
 * PhysicalResourceObjectRelationshipUtility2 reports, with server resources kept at the top.
 * Adding a resource first adds its missing ancestors, then attaches its node under the parent's
 * node, so the tree mirrors the parent chain. Lookups go through getNode, which walks that same
 * parent chain and searches only within the parent's subtree, so adding and finding both depend on
 * getParent answering consistently. Nodes match by type and label rather than by identity. Each
 * node carries a replacement name, path, target object, maps and owning objects, which callers set
 * and read by resource.
 */
package com.ralnoro.iquery.metadata.resourceutil.physical;

import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.jfs.JFSStoredProcess;
import com.ralnoro.iquery.metadata.resourceutil.ModelXMLRetrievalInterface2;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.Logger;

public class PhysicalResourceTree2
{
	/**
	 * Supplies parent resources; both building the tree and finding nodes rely on it.
	 */
	PhysicalResourceObjectRelationshipUtility2 _relations = null;
	SessionContextInterface _session = null;
	IntelligentQueryMetadataServiceInterface _service = null;
	ModelXMLRetrievalInterface2 _map = null;
	/**
	 * Set only through setOwningObject; addPhysicalResources(tree) passes it on as the owning
	 * object of every resource it copies.
	 */
	Object _owningObject = null;

	/**
	 * Top-level nodes only; deeper nodes are reached through each node's children.
	 */
	List _resources = new ArrayList();

	private Logger	_logger = null;

	public PhysicalResourceTree2(SessionContextInterface session,
								IntelligentQueryMetadataServiceInterface service,
								Logger							logger
								)
	{
		_session = session;
		_service = service;
		_logger = logger;
		_relations =
				new PhysicalResourceObjectRelationshipUtility2(_session, _service, _logger);
	}


	/**
	 * A resource that already has a node only gains the owning object; otherwise a new node is
	 * created and placed. Servers go to the top. A type with a parent type goes under its parent's
	 * node, adding the parent first if it is missing, or to the top if no parent is found. Nodes
	 * of other types are not placed in the tree.
	 */
	public void addPhysicaResource(PhysicalResource in, Object map)
	       								throws MetadataException
	{
		if(in != null)
		{
			ExternalResourceType type = ExternalResourceType.getType(in);

			if(!exists(type, in))
			{
				Node newNode = new Node(in, type);
				newNode.addOwningObject(map);

				if(ExternalResourceType.WorkspaceServer.equals(type)
					|| ExternalResourceType.OLAPServer.equals(type))
							// server resources are always top level
					_resources.add(newNode);

				else if(type.hasParentType())
				{
					PhysicalResource parent = getParentPhysicalResource(in);
					if(parent != null)
					{
					 	ExternalResourceType pType = ExternalResourceType.getType(parent);
						if(!exists(pType, parent))
						{
							// Recursion adds the whole missing ancestor chain with the same owning
							// object, so the getNode call below can find the parent's node.
							addPhysicaResource(parent, map);

						}
					 	Node parentNode = getNode(parent);
						// If the parent still has no node, the new node stays unattached.
						if(parentNode != null)
						{
							parentNode.addChild(newNode);
						}
					}
					else  // add the resource to top of the tree
					{
						// Node equality is by type and label, so a top-level node with the same
						// type and label keeps this one out.
						if(!_resources.contains(newNode))
						{
							_resources.add(newNode);
						}
					}
				}
			}
			else
			{
				Node value = getNode(in);
				value.addOwningObject(map);
			}
		}
	}

	private PhysicalResource getParentPhysicalResource(PhysicalResource in) throws MetadataException
	{
		PhysicalResource parent = null;
		if(in != null)
			parent = _relations.getParent(in);
		return parent;
	}

	/**
	 * @param 	type	the external resource type to match
	 * @return	list containing all resources that match the External RsourceType
	 */
	public List getResourcesByType(ExternalResourceType type)
	{
		List resources = new ArrayList(10);

		Iterator iter = _resources.iterator();
		while(iter.hasNext())
		{
			Node item = (Node) iter.next();
			PhysicalResource res = item.getPhysicalResource();
			if(item.getType().equals(type))
			{
				if(!resources.contains(res))
					resources.add(res);
			}
			else
				item.addChildResourcesToListByType(resources, type);
		}
		return resources;
	}


	public void setReplacementName(PhysicalResource in, String replacement)
											throws MetadataException
	{
		if(in != null
		&& replacement != null)
		{
			Node inNode = getNode(in);
			if(inNode != null)
				inNode.setReplacementName(replacement);
		}
	}

	public PhysicalResource getPhysicalResource(PhysicalResource in) throws MetadataException
	{
		PhysicalResource returnValue = null;
		if(in != null)
		{
			Node nodeValue = getNode(in);

			if(nodeValue != null)
				returnValue = nodeValue.getPhysicalResource();
		}
		return returnValue;
	}

	public void addPhysicalResources(List resources, ModelXMLRetrievalInterface2 map) throws MetadataException
	{
		addPhysicalResources(resources, (Object)map);
	}

	public void addPhysicalResources(List resources,
									Object map) throws MetadataException
	{
		// Applied to the whole list before any single resource is added.
		_relations.setParentsAccordingToType(resources);

		Iterator iter = resources.iterator();
		while(iter.hasNext())
		{
			PhysicalResource res = (PhysicalResource)iter.next();
			addPhysicaResource(res, map);
		}
	}


	/**
	 * Copies resources only. Every copied resource gets the other tree's single owning object, and
	 * its replacement name restarts from its label; per-node maps, paths and owning objects are
	 * not carried over.
	 */
	public void addPhysicalResources(PhysicalResourceTree2	tree) throws MetadataException
	{
		List resources = tree.getAllPhysicalResources();
		Object owningObj = tree.getOwningObject();
	 	addPhysicalResources(resources, owningObj);
	}


	/*
	 * @return	list containing all resources.
	 */
	private List getAllPhysicalResources()
	{
		List resources = new ArrayList(10);

		Iterator iter = _resources.iterator();
		while(iter.hasNext())
		{
			Node item = (Node) iter.next();
			PhysicalResource res = item.getPhysicalResource();

			if(!resources.contains(res))
				resources.add(res);

			item.addChildResourcesToList(resources);
		}
		return resources;
	}


	/** determine if the Physical Resource already exists in this tree.
	 * 	@param	type		the external resource type of the in PhysicalResource
	 *	@param in			the PhysicalResources
	 */
	private boolean exists(ExternalResourceType type, PhysicalResource in)
											throws MetadataException
	{
		boolean returnValue = false;
		if(in != null)
		{
			Node value = getNode(in);
			if(value != null)
				returnValue = true;
		}
		return returnValue;
	}

	/** find the node of this in resource, searching from the top of the tree.
	 * 	@param	type		the external resource type of the in PhysicalResource
	 *	@param in			the PhysicalResources
	 *	@return Node		the matching node, or null if none is found
	 */
	private Node findTopNode(ExternalResourceType type,
							PhysicalResource in)
	{
		Node value = null;
		if(in != null)
		{
			Node source = new Node(in, type);
			Iterator iter = _resources.iterator();
			while(iter.hasNext())
			{
				Node item = (Node) iter.next();
				if(source.equals(item))
					value = item;
			}
			if(value == null)  // check children
			{
				iter = _resources.iterator();
				while(iter.hasNext() && value == null)
				{
					Node item = (Node) iter.next();
					value = item.findChildNode(source);
				}
			}
		}
		return value;
	}

	/*
	 * @param in	in PhysicalResource to get node for
	 * @return	the node of the input PhysicalResource
	 */
	private Node getNode(PhysicalResource in)
									throws MetadataException
	{
		Node parentNode = null;
		Node inNode = null;

		if(in != null)
		{
			PhysicalResource parent =_relations.getParent(in);

			if(parent != null)
				parentNode = getNode(parent);
			else
			{
				inNode = findTopNode(getResourceType(in), in);
			}


			if(parentNode != null)
			{
				inNode =
	 			parentNode.findChildNode(new Node(in,
									getResourceType(in)));
			}
		}
		return inNode;
	}


	/** The nodes to keep track of the relationships between resources
	 */
	private static class Node implements Comparable
	{
		private PhysicalResource _in = null;
		private ExternalResourceType _type = null;

		private Node 		_parent = null;
		private List		_children = null;
		/**
		 * Starts as the resource's label, until setReplacementName changes it.
		 */
		private String 	_replacementName = "";
		private String 	_replacementPath = "";
		private List _maps = new ArrayList();		// there may be mult. maps for a resources
		private List _owningObjects = new ArrayList();	//various owning objects like deployment or report
		private Object _replacementOMAObject	= null;	//OMA Object that this resource should be, if not created already.

		public Node(PhysicalResource in, ExternalResourceType type)
		{
			_in = in;
			_type=type;
			_children = new ArrayList(10);
			_replacementName = in.getLabel();

			// Stored-process resources must be JFSStoredProcess instances, because this cast is
			// unconditional.
			if(type.equals(ExternalResourceType.StoredProcess))
				_replacementPath = ((JFSStoredProcess)in).getLocation();
		}

		/**
		 * Adds matching descendants without descending below a match, the same rule as
		 * getResourcesByType.
		 */
		public void addChildResourcesToListByType(List resources,
												ExternalResourceType type)
		{
			Iterator iter =  _children.iterator();

			while (iter.hasNext())
			{
				Node item = (Node) iter.next();
				PhysicalResource res = item.getPhysicalResource();
				if(item.getType().equals(type))
				{
					if(!resources.contains(res))
						resources.add(res);
				}
				else
					item.addChildResourcesToListByType(resources, type);
			}
		}

		public void addChildResourcesToList(List resources)
		{
			Iterator iter =  _children.iterator();

			while (iter.hasNext())
			{
				Node item = (Node) iter.next();
				PhysicalResource res = item.getPhysicalResource();
				if(!resources.contains(res))
					resources.add(res);
				item.addChildResourcesToList(resources);
			}
		}

		public void setReplacementName(String replacement)
		{
			_replacementName = replacement;
		}
		public String getReplacementName()
		{
			return _replacementName;
		}

		public PhysicalResource getPhysicalResource()
		{
			return _in;
		}

		/**
		 * Depth-first search of all descendants that returns the first node equal to source, or
		 * null.
		 */
		public Node findChildNode(Node source)
		{
			Node found = null;

			Iterator iter =  _children.iterator();
			while (iter.hasNext() && found == null)
			{
				Node child = (Node) iter.next();

				if(child.equals(source))
					found = child;
				else
				{
					found = child.findChildNode(source);
				}
			}
			return found;
		}



	   	/**
		 * Compares this object with the specified object for order.  Returns a
		 * negative integer, zero, or a positive integer, if this object is less than,
		 * equal to, or greater than the specified object.
		 *
		 * @param o		object to check
		 * @return		compare response, negative if less than, zero same, positive if
		 * 				greater than
		 */
		public int compareTo(Object o)
		{
			int returnValue = -1;
			if(o instanceof Node)
			{
				Node other = (Node)o;
				returnValue = other._type.compareTo(_type);

				if(returnValue == 0)
				{
					returnValue =
							(other._in.getLabel()).compareTo(_in.getLabel());
				}
			}
			return returnValue;
		}


		/**
		 * Two nodes are equal when type and label match, even for different resource objects;
		 * every contains and findChildNode check in this class relies on that.
		 */
		public boolean equals(Object obj)
		{
			boolean returnValue = false;

			if(obj != null && compareTo(obj) == 0)
				returnValue = true;

			return returnValue;
		}

		protected void setParent(Node parent)
		{
			_parent = parent;
		}
		protected Node getParent()
		{
			return _parent;
		}

		/**
		 * Skips a child equal to one already present, and sets the back link that
		 * getParentResource reads.
		 */
		protected void addChild(Node child)
		{
			if(!_children.contains(child))
			{
				_children.add(child);
				child.setParent(this);
			}
		}

		protected void addMap(ModelXMLRetrievalInterface2 in)
		{
			if(in != null)
			{
				if(!_maps.contains(in))
					_maps.add(in);
			}
		}

		protected void addOwningObject(Object in)
		{
			if(in != null)
			{
				if(!_owningObjects.contains(in))
					_owningObjects.add(in);
			}
		}
		/**
		 *	complete overwrite of map!
		 */
		public void setMap(ModelXMLRetrievalInterface2 mti)
		{
			// Replaces the maps of this node and every descendant with just mti, or with none when
			// mti is null.
			_maps.clear();

			if(mti != null)
				_maps.add(mti);

			Iterator iter = _children.iterator();
			while(iter.hasNext())
			{
				Node top = (Node)iter.next();
				top.setMap(mti);
			}
		}

		/**
		 * Same whole-subtree overwrite as setMap, applied to owning objects.
		 */
		public void setOwningObject(Object mti)
		{
			_owningObjects.clear();

			if(mti != null)
				_owningObjects.add(mti);

			Iterator iter = _children.iterator();
			while(iter.hasNext())
			{
				Node top = (Node)iter.next();
				top.setOwningObject(mti);
			}
		}

		public List getMaps()
		{
			return _maps;
		}
		public List getOwningObjects()
		{
			return _owningObjects;
		}

		public List getChildren()
		{
			return _children;
		}
		public ExternalResourceType getType()
		{
			return _type;
		}


		/**
		 * Collects maps from descendants only, not from this node; the caller adds this node's own
		 * maps, as the tree's getAllMaps does.
		 */
		public void getAllMaps(List returnList)
		{
			Iterator iter = _children.iterator();
			while(iter.hasNext())
			{
				Node top = (Node)iter.next();
				List topMaps = top.getMaps();

				Iterator tMapIter = topMaps.iterator();
				while (tMapIter.hasNext())
				{
					Object o = tMapIter.next();
					if(o instanceof ModelXMLRetrievalInterface2
					&& !returnList.contains(o))
					{
						returnList.add(o);
					}
				}
				top.getAllMaps(returnList);
			}
		}

		/**
		 * Same collection as getAllMaps for owning objects, without the type filter.
		 */
		public void getAllOwningObjects(List returnList)
		{
			Iterator iter = _children.iterator();
			while(iter.hasNext())
			{
				Node top = (Node)iter.next();
				List topMaps = top.getOwningObjects();

				Iterator tMapIter = topMaps.iterator();
				while (tMapIter.hasNext())
				{
					Object o = tMapIter.next();
					if(!returnList.contains(o))
						returnList.add(o);

				}
				top.getAllOwningObjects(returnList);
			}
		}

		public void setReplacementPath(String newUrlPath)
		{
			_replacementPath = newUrlPath;
		}

		public String getReplacementPath()
		{
			return _replacementPath;
		}

		public String toString()
		{
			return _in.toString() + ", " + _type.toString()
								+ ": ==> "
								+ _replacementName + ", "
								+ _replacementPath;
		}

		public void setReplacementOMAObject(Object targetObject)
		{
			_replacementOMAObject = targetObject;
		}

		public Object getReplacementOMAObject()
		{
			return _replacementOMAObject;
		}
	}

	/**
	 * Also remembers mti as the tree's own map, which getInformationMap returns even when the tree
	 * is empty.
	 */
	public void setInformationMap(ModelXMLRetrievalInterface2 mti)
	{
		_map = mti;
		Iterator iter = _resources.iterator();
		while(iter.hasNext())
		{
			Node top = (Node)iter.next();
			top.setMap(mti);
		}
	}

	public void setOwningObject(Object mti)
	{
		_owningObject = mti;
		Iterator iter = _resources.iterator();
		while(iter.hasNext())
		{
			Node top = (Node)iter.next();
			top.setOwningObject(mti);
		}
	}

	public ModelXMLRetrievalInterface2 getInformationMap()
	{
		return _map;
	}

	public Object getOwningObject()
	{
		return _owningObject;
	}

	public List getResources()
	{
		return getAllPhysicalResources();
	}

	public ExternalResourceType getResourceType(PhysicalResource res)
	{
		return ExternalResourceType.getType(res);
	}

	/**
	 * Returns the node's own list, so a caller's changes alter the node; a new empty list when the
	 * resource has no node.
	 */
	public List getResourceMaps(PhysicalResource res) throws MetadataException
	{
		List returnValue = null;
		if(res != null)
		{
			Node node = getNode(res);
			if(node != null)
				returnValue = node.getMaps();
		}
		if(returnValue == null)
			returnValue = new ArrayList();
		return returnValue;
	}

	public List getResourceOwningObjects(PhysicalResource res)
													throws MetadataException
	{
		List returnValue = null;
		if(res != null)
		{
			Node node = getNode(res);
			if(node != null)
				returnValue = node.getOwningObjects();
		}
		if(returnValue == null)
			returnValue = new ArrayList();
		return returnValue;
	}


	/**
	 * Uses the back link set by addChild, so a top-level node gives null.
	 */
	public PhysicalResource getParentResource(PhysicalResource res)
							throws MetadataException
	{
		PhysicalResource parent = null;
		if(res != null)
		{

			Node childNode = getNode(res);
			if(childNode != null)
			{
				Node parentNode = childNode.getParent();
				if(parentNode != null)
					parent = parentNode.getPhysicalResource();
			}
		}
		return parent;
	}

	/**
	 * Depends only on the two resources' types, not on whether either is in the tree.
	 */
	public String getAssociationName(PhysicalResource source,
									PhysicalResource target)
	{
		String returnValue = null;
		if(source != null
		&& target != null)
		{
			ExternalResourceType sourceType = getResourceType(source);
			ExternalResourceType targetType = getResourceType(target);

			returnValue = sourceType.getOMAChildAssociationToTypeName(targetType);
		}
		return returnValue;
	}

	/**
	 * Direct children only, not deeper descendants.
	 */
	public List getChildResources(PhysicalResource res) throws MetadataException
	{
		List returnList = new ArrayList();
		if(res != null)
		{
			Node resNode = getNode(res);
			if(resNode != null)
			{
				List children = resNode.getChildren();
				Iterator iter = children.iterator();
				while(iter.hasNext())
				{
					Node childNode = (Node)iter.next();
					PhysicalResource child = childNode.getPhysicalResource();

					if(!returnList.contains(child))
						returnList.add(child);
				}
			}
		}
		return returnList;
	}


	/**
	 * Unlike getAllOwningObjects, gathers only entries that are ModelXMLRetrievalInterface2
	 * instances.
	 */
	public List getAllMaps()
	{
		List returnList = new ArrayList();
		Iterator iter = _resources.iterator();
		while(iter.hasNext())
		{
			Node top = (Node)iter.next();
			List topMaps = top.getMaps();

			Iterator tMapIter = topMaps.iterator();
			while (tMapIter.hasNext())
			{
				Object o = tMapIter.next();
				if(o instanceof ModelXMLRetrievalInterface2
				&& !returnList.contains(o))
				{
					returnList.add(o);
				}
			}
			top.getAllMaps(returnList);
		}
		return returnList;
	}

	public List getAllOwningObjects()
	{
		List returnList = new ArrayList();
		Iterator iter = _resources.iterator();
		while(iter.hasNext())
		{
			Node top = (Node)iter.next();
			List topMaps = top.getOwningObjects();

			Iterator tMapIter = topMaps.iterator();
			while (tMapIter.hasNext())
			{
				Object o = tMapIter.next();
				if(!returnList.contains(o))
					returnList.add(o);

			}
			top.getAllOwningObjects(returnList);
		}
		return returnList;
	}

	/**
	 * Null when the resource has no node; otherwise the label, unless setReplacementName changed
	 * it.
	 */
	public String getReplacementName(PhysicalResource res)
												throws MetadataException
	{
		String returnValue = null;
		if(res != null)
		{
			Node resNode = getNode(res);
			if(resNode != null)
				returnValue = resNode.getReplacementName();
		}
		return returnValue;
	}

	/**
	 * Empty for resources other than stored processes unless setReplacementPath was called.
	 */
	public String getReplacementPath(PhysicalResource res)
												throws MetadataException
	{
		String returnValue = null;
		if(res != null)
		{
			Node resNode = getNode(res);
			if(resNode != null)
				returnValue = resNode.getReplacementPath();
		}
		return returnValue;
	}


	public void setReplacementPath(PhysicalResource resource, String newUrlPath) throws MetadataException
	{
		if(resource != null)
		{
			Node inNode = getNode(resource);
			if(inNode != null)
				inNode.setReplacementPath(newUrlPath);
		}
	}
	
	/**
	 * Has no effect when the resource has no node in the tree.
	 */
	public void setReplacementOMAObject(PhysicalResource resource, Object targetObject) throws MetadataException
	{
		if(resource != null)
		{
			Node inNode = getNode(resource);
			if(inNode != null)
			{
				inNode.setReplacementOMAObject(targetObject);
			}
		}
	}

	public Object getReplacementOMAObject(PhysicalResource res) throws MetadataException
	{
		Object returnValue = null;
		if(res != null)
		{
			Node resNode = getNode(res);
			if(resNode != null)
				returnValue = resNode.getReplacementOMAObject();
		}
		return returnValue;
	}
}
