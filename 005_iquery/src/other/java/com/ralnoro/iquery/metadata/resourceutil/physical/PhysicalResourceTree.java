/*
 * Keeps a tree of physical metadata resources so that callers can attach replacement names, paths
 * and target objects to them and look these up later. Each resource sits in a Node, and nodes
 * match by resource type and label. addPhysicaResource asks the relationship utility for each
 * resource's parent and inserts missing parents first, so children hang beneath them; servers and
 * parentless resources become roots. Every lookup goes through getNode, which rebuilds the parent
 * chain from the same utility and walks down from a root, so insertion and lookup depend on the
 * same parent answers. Nodes also record the owning objects and maps their resources came from.
 */
package com.ralnoro.iquery.metadata.resourceutil.physical;

import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.jfs.JFSStoredProcess;
import com.ralnoro.iquery.metadata.resourceutil.ModelXMLRetrievalInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class PhysicalResourceTree {

	/**
	 * Supplies each resource's parent; it is consulted both when inserting and on every lookup, so
	 * where a node sits and whether it is found both follow its answers.
	 */
	PhysicalResourceObjectRelationshipUtility _relations = null;
	SessionContextInterface _session = null;
	IntelligentQueryMetadataServiceInterface _service = null;
	ModelXMLRetrievalInterface _map = null;
	/**
	 * Tree-wide owning object; addPhysicalResources(tree) tags every resource copied out of this
	 * tree with it.
	 */
	Object _owningObject = null;
	/**
	 * Root nodes only; deeper nodes are reached through each node's children.
	 */
	List _resources = new ArrayList();

	private Logger _logger = null;

	public PhysicalResourceTree(SessionContextInterface session,
			IntelligentQueryMetadataServiceInterface service, Logger logger) {
		_session = session;
		_service = service;
		_logger = logger;
		_relations = new PhysicalResourceObjectRelationshipUtility(_session,
				_service, _logger);
	}

	/**
	 * Null input is ignored. If a node equal in type and label is already found, map is only added
	 * as another owning object of it. Workspace and OLAP servers become roots. Other types that
	 * have a parent type go under their parent's node, adding the parent first by recursion with
	 * the same map, so a chain such as grandparent, parent, child is built top-down; when the
	 * utility gives no parent, the node becomes a root.
	 */
	public void addPhysicaResource(PhysicalResource in, Object map)
			throws MetadataException {
		if (in != null) {
			ExternalResourceType type = ExternalResourceType.getType(in);
			if (!exists(type, in)) {
				Node newNode = new Node(in, type);
				newNode.addOwningObject(map);
				if (ExternalResourceType.WorkspaceServer.equals(type)
						|| ExternalResourceType.OLAPServer.equals(type))
					_resources.add(newNode);
				else if (type.hasParentType()) {
					PhysicalResource parent = getParentPhysicalResource(in);
					if (parent != null) {
						ExternalResourceType pType = ExternalResourceType
								.getType(parent);
						// The recursion ends once a resource has no parent or its parent is
						// already in the tree.
						if (!exists(pType, parent))
							addPhysicaResource(parent, map);
						// Looked up again after the recursive insert, since the parent's node may
						// have just been created.
						Node parentNode = getNode(parent);
						if (parentNode != null)
							parentNode.addChild(newNode);
					} else {
						// contains uses Node.equals, so a root with the same type and label is not
						// added twice.
						if (!_resources.contains(newNode))
							_resources.add(newNode);
					}
				}
			} else {
				Node value = getNode(in);
				value.addOwningObject(map);
			}
		}
	}

	private PhysicalResource getParentPhysicalResource(PhysicalResource in)
			throws MetadataException {
		PhysicalResource parent = null;
		if (in != null)
			parent = _relations.getParent(in);
		return parent;
	}

	/**
	 * Walks each root depth-first; a node whose type matches is added and its subtree is not
	 * searched further, while a non-matching node's children are searched. So a matching node
	 * nested under another matching node is not returned.
	 */
	public List getResourcesByType(ExternalResourceType type) {
		List resources = new ArrayList(10);
		Iterator iter = _resources.iterator();
		while (iter.hasNext()) {
			Node item = (Node) iter.next();
			PhysicalResource res = item.getPhysicalResource();
			if (item.getType().equals(type)) {
				if (!resources.contains(res))
					resources.add(res);
			} else
				item.addChildResourcesToListByType(resources, type);
		}
		return resources;
	}

	/**
	 * Does nothing when either argument is null or the resource is not found in the tree.
	 */
	public void setReplacementName(PhysicalResource in, String replacement)
			throws MetadataException {
		if (in != null && replacement != null) {
			Node inNode = getNode(in);
			if (inNode != null) {
				inNode.setReplacementName(replacement);
			}
		}
	}

	/**
	 * Returns the instance held in the tree that matches in by type and label, which may be a
	 * different object from in; null when nothing matches.
	 */
	public PhysicalResource getPhysicalResource(PhysicalResource in)
			throws MetadataException {
		PhysicalResource returnValue = null;
		if (in != null) {
			Node nodeValue = getNode(in);
			if (nodeValue != null)
				returnValue = nodeValue.getPhysicalResource();
		}
		return returnValue;
	}

	public void addPhysicalResources(List resources,
			ModelXMLRetrievalInterface map) throws MetadataException {
		addPhysicalResources(resources, (Object) map);
	}

	/**
	 * setParentsAccordingToType is run over the whole list before any resource is inserted,
	 * because insertion and getNode both ask _relations for parents.
	 */
	public void addPhysicalResources(List resources, Object map)
			throws MetadataException {
		_relations.setParentsAccordingToType(resources);
		Iterator iter = resources.iterator();
		while (iter.hasNext()) {
			PhysicalResource res = (PhysicalResource) iter.next();
			addPhysicaResource(res, map);
		}
	}

	/**
	 * Each resource of the other tree is tagged with that tree's single owning object, not with
	 * the per-node owning objects it held there.
	 */
	public void addPhysicalResources(PhysicalResourceTree tree)
			throws MetadataException {
		List resources = tree.getAllPhysicalResources();
		Object owningObj = tree.getOwningObject();
		addPhysicalResources(resources, owningObj);
	}

	/**
	 * Pre-order listing: each root, then its descendants, skipping any resource already listed
	 * according to the resource's own equals.
	 */
	private List getAllPhysicalResources() {
		List resources = new ArrayList(10);
		Iterator iter = _resources.iterator();
		while (iter.hasNext()) {
			Node item = (Node) iter.next();
			PhysicalResource res = item.getPhysicalResource();
			if (!resources.contains(res))
				resources.add(res);
			item.addChildResourcesToList(resources);
		}
		return resources;
	}

	/**
	 * type is not used; presence is decided by getNode alone.
	 */
	private boolean exists(ExternalResourceType type, PhysicalResource in)
			throws MetadataException {
		boolean returnValue = false;
		if (in != null) {
			Node value = getNode(in);
			if (value != null)
				returnValue = true;
		}
		return returnValue;
	}

	/**
	 * Roots are searched first, keeping the last one equal to a probe node of the same type and
	 * label; only if none matches are the roots' subtrees searched depth-first, stopping at the
	 * first hit.
	 */
	private Node findTopNode(ExternalResourceType type, PhysicalResource in) {
		Node value = null;
		if (in != null) {
			Node source = new Node(in, type);

			Iterator iter = _resources.iterator();
			while (iter.hasNext()) {
				Node item = (Node) iter.next();
				if (source.equals(item))
					value = item;
			}
			if (value == null) {
				Iterator iter1 = _resources.iterator();
				while (iter1.hasNext() && value == null) {
					Node item = (Node) iter1.next();
					value = item.findChildNode(source);
				}
			}
		}
		return value;
	}

	/**
	 * With a parent from _relations, the parent's node is resolved first by recursion and then
	 * searched below; without one, the search starts at the roots. The result is null if any node
	 * along the chain is absent, for example a child whose parent was never added.
	 */
	private Node getNode(PhysicalResource in) throws MetadataException {
		Node parentNode = null;
		Node inNode = null;
		if (in != null) {
			PhysicalResource parent = _relations.getParent(in);
			if (parent != null)
				parentNode = getNode(parent);
			else
				inNode = findTopNode(getResourceType(in), in);
			if (parentNode != null)
				inNode = parentNode.findChildNode(new Node(in,
						getResourceType(in)));
		}
		return inNode;
	}

	/**
	 * Holds one resource, its parent link, its children and the data attached to it. Two nodes are
	 * equal when both type and label compare equal, so distinct resources sharing a type and label
	 * share one node.
	 */
	private static class Node implements Comparable {

		private PhysicalResource _in = null;
		private ExternalResourceType _type = null;
		private Node _parent = null;
		private List _children = null;
		private String _replacementName = "";
		private String _replacementPath = "";
		private List _maps = new ArrayList();
		private List _owningObjects = new ArrayList();
		private Object _replacementOMAObject = null;

		/**
		 * The replacement name starts as the label; for a stored process the replacement path
		 * starts as its location, which requires the resource to be a JFSStoredProcess.
		 */
		public Node(PhysicalResource in, ExternalResourceType type) {
			_in = in;
			_type = type;
			_children = new ArrayList(10);
			_replacementName = in.getLabel();
			if (type.equals(ExternalResourceType.StoredProcess) )
				_replacementPath = ((JFSStoredProcess) in).getLocation();
		}

		public void addChildResourcesToListByType(List resources,
				ExternalResourceType type) {
			Iterator iter = _children.iterator();
			while (iter.hasNext()) {
				Node item = (Node) iter.next();
				PhysicalResource res = item.getPhysicalResource();

				if (item.getType().equals(type)) {
					if (!resources.contains(res))
						resources.add(res);
				} else
					item.addChildResourcesToListByType(resources, type);

			}
		}

		public void addChildResourcesToList(List resources) {
			Iterator iter = _children.iterator();
			while (iter.hasNext()) {
				Node item = (Node) iter.next();
				PhysicalResource res = item.getPhysicalResource();
				if (!resources.contains(res))
					resources.add(res);
				item.addChildResourcesToList(resources);
			}
		}

		public void setReplacementName(String replacement) {
			_replacementName = replacement;
		}

		public String getReplacementName() {
			return _replacementName;
		}

		public PhysicalResource getPhysicalResource() {
			return _in;
		}

		/**
		 * Searches descendants only, not this node, depth-first; it stops at the first child equal
		 * to source or the first hit inside a child's subtree.
		 */
		public Node findChildNode(Node source) {
			Node found = null;
			Iterator iter = _children.iterator();
			while (iter.hasNext() && found == null) {
				Node child = (Node) iter.next();
				if (child.equals(source))
					found = child;
				else
					found = child.findChildNode(source);
			}
			return found;
		}

		/**
		 * Any non-Node gives -1. Otherwise the other node's type is compared with this one's and,
		 * on a tie, the other label with this label, so the order runs opposite to a plain
		 * this-versus-other comparison.
		 */
		public int compareTo(Object o) {
			int returnValue = -1;
			if (o instanceof Node) {
				Node other = (Node) o;

				returnValue = other._type.compareTo(_type);
				if (returnValue == 0)
					returnValue = other._in.getLabel().compareTo(_in.getLabel());
			}
			return returnValue;
		}

		public boolean equals(Object obj) {
			boolean returnValue = false;
			if (obj != null && compareTo(obj) == 0)
				returnValue = true;
			return returnValue;
		}

		protected void setParent(Node parent) {
			_parent = parent;
		}

		protected Node getParent() {
			return _parent;
		}

		/**
		 * A child equal to an existing one is skipped, which keeps type and label unique among
		 * siblings; the parent link is set only when the child is really added.
		 */
		protected void addChild(Node child) {
			if (!_children.contains(child)) {
				_children.add(child);
				child.setParent(this);
			}
		}

		protected void addMap(ModelXMLRetrievalInterface in) {
			if (in != null && !_maps.contains(in))
				_maps.add(in);
		}

		protected void addOwningObject(Object in) {
			if (in != null && !_owningObjects.contains(in))
				_owningObjects.add(in);
		}

		/**
		 * Replaces the maps of this node and every descendant with the single map, or empties them
		 * all when mti is null.
		 */
		public void setMap(ModelXMLRetrievalInterface mti) {
			_maps.clear();
			if (mti != null)
				_maps.add(mti);

			Iterator iter = _children.iterator();
			while (iter.hasNext()) {
				Node top = (Node) iter.next();
				top.setMap(mti);
			}
		}

		/**
		 * Replaces owning objects across this node's whole subtree the same way setMap replaces
		 * maps.
		 */
		public void setOwningObject(Object mti) {
			_owningObjects.clear();
			if (mti != null)
				_owningObjects.add(mti);

			Iterator iter = _children.iterator();
			while (iter.hasNext()) {
				Node top = (Node) iter.next();
				top.setOwningObject(mti);
			}
		}

		public List getMaps() {
			return _maps;
		}

		public List getOwningObjects() {
			return _owningObjects;
		}

		public List getChildren() {
			return _children;
		}

		public ExternalResourceType getType() {
			return _type;
		}

		/**
		 * Collects from descendants only; the caller adds this node's own maps. Only
		 * ModelXMLRetrievalInterface entries are kept, each once.
		 */
		public void getAllMaps(List returnList) {
			Iterator iter = _children.iterator();
			while (iter.hasNext()) {
				Node top = (Node) iter.next();
				List topMaps = top.getMaps();
				Iterator tMapIter = topMaps.iterator();
				while (tMapIter.hasNext()) {
					Object o = tMapIter.next();
					if (o instanceof ModelXMLRetrievalInterface
							&& !returnList.contains(o))
						returnList.add(o);
				}
				top.getAllMaps(returnList);
			}
		}

		/**
		 * Same walk as getAllMaps, but any owning object is kept.
		 */
		public void getAllOwningObjects(List returnList) {

			Iterator iter = _children.iterator();
			while (iter.hasNext()) {
				Node top = (Node) iter.next();
				List topMaps = top.getOwningObjects();
				Iterator tMapIter = topMaps.iterator();
				while (tMapIter.hasNext()) {
					Object o = tMapIter.next();
					if (!returnList.contains(o))
						returnList.add(o);
				}
				top.getAllOwningObjects(returnList);
			}
		}

		public void setReplacementPath(String newUrlPath) {
			_replacementPath = newUrlPath;
		}

		public String getReplacementPath() {
			return _replacementPath;
		}
		
		public String toString(){
			return _in.toString() + ", " + _type.toString() + ": ==> " + _replacementName + ", " + _replacementPath;
		}
		
		public void setReplacementOMAObject(Object targetObject){
			_replacementOMAObject = targetObject;
		}
		
		public Object getReplacementOMAObject(){
			return _replacementOMAObject;
		}
	}

	/**
	 * Stores the map and overwrites the maps of every node in the tree with it.
	 */
	public void setInformationMap(ModelXMLRetrievalInterface mti) {
		_map = mti;
		Iterator iter = _resources.iterator();
		while (iter.hasNext()) {
			Node top = (Node) iter.next();
			top.setMap(mti);
		}
	}

	/**
	 * Stores mti, which addPhysicalResources(tree) later reads, and overwrites the owning objects
	 * of every node with it.
	 */
	public void setOwningObject(Object mti) {
		_owningObject = mti;
		Iterator iter = _resources.iterator();
		while (iter.hasNext()) {
			Node top = (Node) iter.next();
			top.setOwningObject(mti);
		}
	}

	public ModelXMLRetrievalInterface getInformationMap() {
		return _map;
	}

	public Object getOwningObject() {
		return _owningObject;
	}

	public List getResources() {
		return getAllPhysicalResources();
	}

	public ExternalResourceType getResourceType(PhysicalResource res) {
		return ExternalResourceType.getType(res);
	}

	/**
	 * Returns the node's own list, so changes to it change the node; a new empty list when the
	 * resource is null or not found.
	 */
	public List getResourceMaps(PhysicalResource res) throws MetadataException {
		List returnValue = null;
		if (res != null) {
			Node node = getNode(res);
			if (node != null)
				returnValue = node.getMaps();
		}
		if (returnValue == null)
			returnValue = new ArrayList();
		return returnValue;
	}

	/**
	 * Returns the node's own list as getResourceMaps does, or a new empty list when nothing is
	 * found.
	 */
	public List getResourceOwningObjects(PhysicalResource res)
			throws MetadataException {
		List returnValue = null;
		if (res != null) {
			Node node = getNode(res);
			if (node != null)
				returnValue = node.getOwningObjects();
		}
		if (returnValue == null)
			returnValue = new ArrayList();
		return returnValue;
	}

	/**
	 * Uses the parent link stored when the node was attached, not _relations; null for roots and
	 * for resources not in the tree.
	 */
	public PhysicalResource getParentResource(PhysicalResource res)
			throws MetadataException {
		PhysicalResource parent = null;
		if (res != null) {
			Node childNode = getNode(res);
			if (childNode != null) {
				Node parentNode = childNode.getParent();
				if (parentNode != null)
					parent = parentNode.getPhysicalResource();

			}
		}
		return parent;
	}

	/**
	 * Decided by the two resource types alone; neither resource has to be in the tree.
	 */
	public String getAssociationName(PhysicalResource source,
			PhysicalResource target) {
		String returnValue = null;
		if (source != null && target != null) {
			ExternalResourceType sourceType = getResourceType(source);
			ExternalResourceType targetType = getResourceType(target);

			returnValue = sourceType.getOMAChildAssociationToTypeName(targetType);
		}
		return returnValue;
	}

	/**
	 * Direct children only, not deeper descendants.
	 */
	public List getChildResources(PhysicalResource res)
			throws MetadataException {
		List returnList = new ArrayList();
		if (res != null) {
			Node resNode = getNode(res);
			if (resNode != null) {
				List children = resNode.getChildren();
				Iterator iter = children.iterator();
				while (iter.hasNext()) {
					Node childNode = (Node) iter.next();
					PhysicalResource child = childNode.getPhysicalResource();
					if (!returnList.contains(child))
						returnList.add(child);
				}
			}
		}
		return returnList;
	}

	/**
	 * Each root's maps, then its descendants', in depth-first order with duplicates dropped.
	 */
	public List getAllMaps() {
		List returnList = new ArrayList();
		Iterator iter = _resources.iterator();
		while (iter.hasNext()) {
			Node top = (Node) iter.next();
			List topMaps = top.getMaps();
			Iterator tMapIter = topMaps.iterator();
			while (tMapIter.hasNext()) {
				Object o = tMapIter.next();
				if (o instanceof ModelXMLRetrievalInterface
						&& !returnList.contains(o))
					returnList.add(o);
			}
			top.getAllMaps(returnList);
		}
		return returnList;
	}

	public List getAllOwningObjects() {
		List returnList = new ArrayList();
		Iterator iter = _resources.iterator();
		while (iter.hasNext()) {
			Node top = (Node) iter.next();
			List topMaps = top.getOwningObjects();
			Iterator tMapIter = topMaps.iterator();
			while (tMapIter.hasNext()) {
				Object o = tMapIter.next();
				if (!returnList.contains(o))
					returnList.add(o);
			}
			top.getAllOwningObjects(returnList);
		}
		return returnList;
	}

	/**
	 * Null when the resource is not found; otherwise its label unless a replacement name was set.
	 */
	public String getReplacementName(PhysicalResource res)
			throws MetadataException {
		String returnValue = null;
		if (res != null) {
			Node resNode = getNode(res);
			if (resNode != null)
				returnValue = resNode.getReplacementName();
		}
		return returnValue;
	}

	/**
	 * Null for a resource not in the tree; for a node that is not a stored process and has no path
	 * set, the empty string.
	 */
	public String getReplacementPath(PhysicalResource res)
			throws MetadataException {
		String returnValue = null;
		if (res != null) {
			Node resNode = getNode(res);
			if (resNode != null)
				returnValue = resNode.getReplacementPath();
		}
		return returnValue;
	}

	/**
	 * Unlike setReplacementName, a null path is stored.
	 */
	public void setReplacementPath(PhysicalResource resource, String newUrlPath)
			throws MetadataException {
		if (resource != null) {
			Node inNode = getNode(resource);
			if (inNode != null) {
				inNode.setReplacementPath(newUrlPath);
			}
		}
	}
	
	/**
	 * Ignored when the resource is null or not found in the tree.
	 */
	public void setReplacementOMAObject(PhysicalResource resource, Object targetObject)
			throws MetadataException {
		if (resource != null) {
			Node inNode = getNode(resource);
			if (inNode != null) {
				inNode.setReplacementOMAObject(targetObject);
			}
		}
	}

	public Object getReplacementOMAObject(PhysicalResource res) throws MetadataException {
		Object returnValue = null;
		if (res != null) {
			Node resNode = getNode(res);
			if (resNode != null)
				returnValue = resNode.getReplacementOMAObject();
		}
		return returnValue;
	}
}
