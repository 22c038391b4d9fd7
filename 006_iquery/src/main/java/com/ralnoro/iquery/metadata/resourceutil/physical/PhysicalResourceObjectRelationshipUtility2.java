package com.ralnoro.iquery.metadata.resourceutil.physical;

import com.ralnoro.iquery.metadata.IntelligentQueryMetadataService;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataUnresolvedException;
import com.ralnoro.iquery.metadata.business.impl.ResourceRelationshipInterface;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.SASOlapSchema;
import com.ralnoro.iquery.metadata.physical.SASOlapServer;
import com.ralnoro.iquery.metadata.physical.SASWorkspaceServer;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.physical.jfs.JFSStoredProcess;
import com.ralnoro.iquery.metadata.physical.oma.OMAOlapSchema;
import com.ralnoro.iquery.metadata.physical.oma.OMASASLibrary;
import com.ralnoro.iquery.metadata.physical.oma.OMASASOlapServer;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class provides utility methods for dealing with the relationships
 * of the OMA objects.
 */
public class PhysicalResourceObjectRelationshipUtility2 {
	
	/**
	 * Default class logger
	 */
	private static final Logger _clsLogger = LogManager.getLogger(PhysicalResourceObjectRelationshipUtility2.class);
	
	private SessionContextInterface _session = null;
	
	private IntelligentQueryMetadataService _service = null;
	
	private Logger _logger = null;
	
	private PhysicalResourceResolutionTypeComparator _comparator = null;
	
	PhysicalRelationshipResourceCache _childrenLookupCache = null;
	
	/**
	 * These caches are keyed by object identity, not equals(), so two equal but distinct resource
	 * objects are looked up separately.
	 */
	Map _directReplacementLookupCache = new IdentityHashMap();
	
	Map _parentLookupCache = new IdentityHashMap();
	
	/**
	 * This class provides utility methods for dealing with the relationships
	 * of the OMA objects.
	 * 
	 * @param session
	 * @param service
	 * @param logger
	 */
	public PhysicalResourceObjectRelationshipUtility2(SessionContextInterface session, 
			IntelligentQueryMetadataServiceInterface service,
			Logger logger) {
		_session = session;
		_service = (IntelligentQueryMetadataService)service;
		_logger = logger;
	}	
	
	/**
	 * Get the list of children for this parent
	 * 
	 * @param parent
	 * @return
	 * @throws MetadataException
	 */
	public List getChildren(PhysicalResource parent, 
			ExternalResourceType type, PhysicalResource restrictingObject) throws MetadataException {
		List children = new ArrayList();
		
		if(parent != null) {
			// A null parent, or one without children, gets a fresh empty list and bypasses the
			// cache entirely.
			if(hasChildren(parent)) {
				children = getChildrenRelationship(parent, type, restrictingObject);			
			}
		}
		
		return children;
	}
	
	/**
	 * Looks up the children of the parent, using the cache when possible.
	 * 
	 * @param parent
	 * @param type
	 * @return
	 * @throws MetadataException
	 */
	private List getChildrenRelationship(PhysicalResource parent, ExternalResourceType type,
			PhysicalResource restrictingObject) throws MetadataException {
		List children = new ArrayList();
		
		if(_childrenLookupCache == null) {
			_childrenLookupCache = new PhysicalRelationshipResourceCache();
		}
		
		List found = _childrenLookupCache.get(parent, type);
		
		if(found != null) {
			children = found;
		} else {
			if(parent != null) {
				if(parent instanceof ResourceRelationshipInterface) {
					children = ((ResourceRelationshipInterface)parent).getChildResources(type);
				}
			}

			// Empty results are cached too, including the list for a parent that lacks
			// ResourceRelationshipInterface. Later calls return the cached list instance itself.
			_childrenLookupCache.put(parent, type, children);
		}
		
		// Only Table children are filtered, and only on a copy, so the cached list stays
		// unfiltered.
		if(parent instanceof Table) {
			children = filterByTypeAndCriteria(restrictingObject, children);
		}
		
		return children;
	}

	/**
	 * @param restrictingObject 
	 * @param children
	 * @return
	 * @throws MetadataException 
	 */
	private List filterByTypeAndCriteria(PhysicalResource restrictingObject,
			List children) throws MetadataException {
		//Filter columns by their SAS type.
		List filterList = children;
		if(restrictingObject != null) {
			if(restrictingObject instanceof Column) {
				// Copies before removing entries so the cached list is left intact. Every child
				// must be a Column and must have a non-null SAS type. Only children with the same
				// SAS type as the restricting column are kept.
				filterList = new ArrayList(children);
				Column oColumn = (Column)restrictingObject;
				for(Iterator iter = filterList.iterator(); iter.hasNext(); ) {
					Column c = (Column)iter.next();
					if(!c.getSasType().equals(oColumn.getSasType())) {
						iter.remove();
					}
				}
			}
		}
		return filterList;
	}

	/**
	 * Retrieve the parent from the object.
	 * 
	 * @param child
	 * @return
	 */
	public PhysicalResource getParent(PhysicalResource child) {
		PhysicalResource returnObj = null;

		if(child != null) {
			if(child instanceof ResourceRelationshipInterface) {
				returnObj = (PhysicalResource)_parentLookupCache.get(child);
				if(returnObj == null) {
					try {
						// Load failures are logged at debug level only, and null is returned.
						// Because nulls are never cached, a failed lookup is retried on the next
						// call.
						returnObj = ((ResourceRelationshipInterface)child).getParentResource();
					} catch (MetadataUnresolvedException mue) {
						// Falls back to the class logger when no logger was supplied.
						if(_logger != null) {
							_logger.debug("Error loading parent for child: " + child, mue);
						}
						else {
							_clsLogger.debug("Error loading parent for child: " + child, mue);
						}
					} catch (MetadataException me) {
						if(_logger != null) {
							_logger.debug("Error loading parent for child: " + child, me);
						}
						else {
							_clsLogger.debug("Error loading parent for child: " + child, me);
						}
					}
					
					if(returnObj != null) {
						_parentLookupCache.put(child, returnObj);
					}
				}					
			}
		}
		
		return returnObj;
	}
	
	/**
	 * Whether the resource has child resources.
	 * 
	 * @param parent
	 * @return
	 */
	public boolean hasChildren(PhysicalResource parent) {
		boolean returnValue = false;
		
		if(parent != null) {
			if(parent instanceof ResourceRelationshipInterface) {
				returnValue = ((ResourceRelationshipInterface)parent).hasChildResources();
			}
		}
		
		return returnValue;
	}

	/**
	 * Whether the resource has a parent resource.
	 * 
	 * @param child
	 * @return
	 */
	public boolean hasParent(PhysicalResource child) {
		boolean returnValue = false;
		
		if(child != null) {
			if(child instanceof ResourceRelationshipInterface) {
				returnValue = ((ResourceRelationshipInterface)child).hasParentResource();
			}
		}
		
		return returnValue;
	}
	
	
	/**
	 * Retrieve a list of objects that lie in place of this object if this object 
	 * cannot be resolved.
	 * 
	 * @param resource
	 * @return
	 * @throws MetadataException
	 */
	public List getDirectReplacments(PhysicalResource resource, MetadataServerInterface mdServer) 
		throws MetadataException {
		List returnList = new ArrayList(0);
		
		if(resource != null) {
			List cachedList = (List)_directReplacementLookupCache.get(resource);
			
			if(cachedList != null) {
				returnList = cachedList;
			}
			else {
				//if it is a workspace server tie it to software server
				if(resource instanceof SASWorkspaceServer) {
					SASWorkspaceServer wkspServer = (SASWorkspaceServer) resource;
					List types = Collections.singletonList(wkspServer.getClass());
					// The lookup uses the exact runtime class of the server, not the
					// SASWorkspaceServer interface.
					returnList = _service.getSoftwareServers(_session, types, mdServer);
				}
				//if it is a library then tie it to the libraries
				else if(resource instanceof SASLibrary) {
					returnList = _service.getSchemas(_session, SASLibrary.class, mdServer);
				}
				//if it is an olap server then tie it to software servers of its class
				else if(resource instanceof SASOlapServer) {
					SASOlapServer olapServer = (SASOlapServer)resource;
					List types = Collections.singletonList(olapServer.getClass());
					// The lookup uses the exact runtime class of the OLAP server.
					returnList = _service.getSoftwareServers(_session, types, mdServer);
				}
				//if it is an olap schema then tie it to the olap schemas
				else if(resource instanceof OlapSchema) {
					returnList = _service.getSchemas(_session, SASOlapSchema.class, mdServer);
				}
				
				// Only non-empty results are cached, so an empty lookup is repeated on every call.
				// mdServer is not part of the key: once a result is cached, it is returned for any
				// mdServer. Cached lists are returned as shared instances.
				if(returnList.size() > 0) {
					_directReplacementLookupCache.put(resource, returnList);
				}
			}
		}
		return returnList;
	}

	/**
	 * Extract the Logical Objects which represent the base source objects
	 * 
	 * @return list of oma logical objects which are base source objects
	 */
	public List getBaseReplacementObjects(List resources) {
		List baseObjects = new ArrayList(resources.size());
		for(Iterator iter = resources.iterator(); iter.hasNext(); ) {
			 PhysicalResource lo = (PhysicalResource)iter.next();
			 // Leaves are kept, and so are hierarchies even when they have children.
			 if(!hasChildren(lo)) {
			 	baseObjects.add(lo);
			 } else if(lo instanceof Hierarchy) {
			 	baseObjects.add(lo);
			 }
		}
		return baseObjects;
	}
	
	/**
	 * Extract the resources which have no parent, olap schemas and cubes.
	 * 
	 * @param resources
	 * @return
	 */
	public List getServerObjects(List resources) {
		List serverObjects = new ArrayList(resources.size());
		for(Iterator iter = resources.iterator(); iter.hasNext(); ) {
			PhysicalResource lo = (PhysicalResource)iter.next();
			// Parentless resources are kept, and so are OLAP schemas and cubes even when they have
			// a parent.
			if(!hasParent(lo)) {
				serverObjects.add(lo);
			} else if(lo instanceof OlapSchema) { 
				serverObjects.add(lo);
			} else if(lo instanceof Cube) { 
				serverObjects.add(lo);
			}			
		}
		return serverObjects;
	}
	
	/**
	 * This method returns the resource type for this resource.  If the resource
	 * does not provide its own type then the type is derived from the resource.
	 * 
	 * @param res
	 * @return
	 * @throws RuntimeException
	 */
	private ExternalResourceType getResourceType(PhysicalResource res) 
		throws RuntimeException {
		ExternalResourceType returnValue = null;
		
		// A type reported by the resource itself takes precedence over one derived from its class.
		if(res instanceof ResourceRelationshipInterface) {
			returnValue = ((ResourceRelationshipInterface)res).getResourceType();
		}
		else {
		    returnValue = ExternalResourceType.getType(res);
		}
		
		return returnValue;
	}
	
	/**
	 * This method decides whether the OMAObject is a top level object.
	 * In this instance, top level objects are servers, olap schemas and cubes.
	 * 
	 * @param res
	 * @return
	 */
	public boolean isTopLevelObject(PhysicalResource res) {
		boolean returnValue = false;
		
		// Libraries, tables and columns are not top level. The parent walk in
		// OriginatingPhysicalResourceToBasicMapping2 stops at the types listed here.
		if(res != null) {
			if(res instanceof SASWorkspaceServer) {
				returnValue = true;
			}
			else if(res instanceof SASOlapServer) {
				returnValue = true;
			}
			else if(res instanceof OlapSchema) {
				returnValue = true;
			}
			else if(res instanceof Cube) {
				returnValue = true;
			}
		}
		
		return returnValue;
	}
	
	
	
	public PhysicalResourceResolutionTypeComparator getTypeComparator() {
		// A single comparator instance is created on first use and shared. It holds no state.
		if(_comparator == null) {
			_comparator = new PhysicalResourceResolutionTypeComparator();
		}
		return _comparator;
	}
	
	/**
	 * This comparator orders by the type of object and then by label.
	 * 
	 */
	public static class PhysicalResourceResolutionTypeComparator implements Comparator<PhysicalResource> {
		@Override
		public int compare(PhysicalResource o1, PhysicalResource o2) {
			
			if(o1 == o2) {
				return 0;
			}
			
			// A null resource sorts before any non-null one.
			if(o1 == null) {
				return -1;
			}
			if(o2 == null) {
				return 1;
			}
			
			ExternalResourceType type1 = ExternalResourceType.getType(o1);
			ExternalResourceType type2 = ExternalResourceType.getType(o2);
			
			int physicalTypeComparison = type1.compareTo(type2);
			
			// Within the same type, a null label sorts first. Other labels use case-sensitive
			// String.compareTo. Same type and same label compare as 0.
			if(physicalTypeComparison == 0) {
				
				String label1 = o1.getLabel();
				String label2 = o2.getLabel();
				
				if(label1 == label2) {
					return 0;
				}
				
				if(label1 == null) {
					return -1;
				}
				
				if(label2 == null) {
					return 1;
				}
				
				int labelComparison = label1.compareTo(label2);
				
				return labelComparison;

			}
			else {
				return physicalTypeComparison;
			}
		}
	}
	
	public boolean isEqual(PhysicalResource os, PhysicalResource ot, boolean bVerifyParent) 
		throws MetadataException {
		if((os == null) && (ot == null)) {
			return true;
		}
		
		if(os == ot) {
			return true;
		}
		
		if(os == null) {
			return false;
		}
		
		if(ot == null) {
			return false;
		}
		
		boolean returnValue = false;
		 
		ExternalResourceType osType = getResourceType(os);
		ExternalResourceType otType =  getResourceType(ot);

		// Mismatched types are never equal. The final decision is delegated to
		// os.isPhysicallyEquivalent, so an os without ResourceRelationshipInterface always yields
		// false.
		if(osType.equals(otType)) {
			if(bVerifyParent && osType.hasParentType()) {
				PhysicalResource osP = getParent(os);
				PhysicalResource otP = getParent(ot);
				
				// Parents are compared recursively with parent checking on. If exactly one parent
				// is null, the result is false.
				if(osP != null && otP != null) {
					if(isEqual(osP, otP, true)) {
						if(os instanceof ResourceRelationshipInterface) {
							returnValue = ((ResourceRelationshipInterface)os).isPhysicallyEquivalent(ot);
						}
					}
				}
				else if((osP == null) && (otP == null)) {
					if(os instanceof ResourceRelationshipInterface) {
						returnValue = ((ResourceRelationshipInterface)os).isPhysicallyEquivalent(ot);
					}
				}
			}
			else {
				
				if(os instanceof ResourceRelationshipInterface) {
					returnValue = ((ResourceRelationshipInterface)os).isPhysicallyEquivalent(ot);
				}					
			}
		}
		
		return returnValue;
	}
	
	/**
	 * Given a group of physical resources, this method assigns the software
	 * server found among them to the libraries, olap schemas and stored
	 * processes whose accessing server is missing or unresolved.
	 * The physicalRelationships argument is modified in place, and nothing is returned.
	 */
	public void setParentsAccordingToType(List physicalRelationships) {
		// take the one software server to process
		SoftwareServer server = null;
		// Only the first SoftwareServer in the list is used. Nothing changes if it is missing or
		// itself unresolved.
		for (Iterator iter = physicalRelationships.iterator(); iter.hasNext()
				&& server == null;) {
			PhysicalResource element = (PhysicalResource) iter.next();
			if (element instanceof SoftwareServer) {
				server = (SoftwareServer) element;
			}
		}
		// if we have the software server, apply it to the roots if they are
		// unresolved
		if (server != null && !server.isUnresolved()) {
			for (Iterator iter = physicalRelationships.iterator(); iter
					.hasNext();) {
				PhysicalResource typeSpecificRoot = (PhysicalResource) iter.next();
				if (typeSpecificRoot instanceof OMASASLibrary) {
					OMASASLibrary lib = (OMASASLibrary) typeSpecificRoot;
					SASWorkspaceServer assignedServer = lib
							.getAccessingServerWhenUnresolved();
					// An existing resolved assignment is kept. A library takes the server only if
					// it is a workspace server.
					if ((assignedServer == null || assignedServer
							.isUnresolved())
							&& server instanceof SASWorkspaceServer) {
						lib.setAccessingServerWhenUnresolved((SASWorkspaceServer) server);
					}
				} else if (typeSpecificRoot instanceof OMAOlapSchema) {
					OMAOlapSchema schema = (OMAOlapSchema) typeSpecificRoot;
					SoftwareServer assignedServer = schema
							.getAccessingServerWhenUnresolved();
					// A schema takes the server only if it is an OMASASOlapServer.
					if ((assignedServer == null || assignedServer
							.isUnresolved())
							&& server instanceof OMASASOlapServer) {
						schema
								.setAccessingServerWhenUnresolved((OMASASOlapServer) server);
					}
				} else if (typeSpecificRoot instanceof JFSStoredProcess) {
					JFSStoredProcess proc = (JFSStoredProcess) typeSpecificRoot;
					SoftwareServer assignedServer = proc
							.getUnresolvedSoftwareServer();
					// A stored process takes any software server, whatever its kind.
					if (assignedServer == null || assignedServer.isUnresolved()) {
						proc.setUnresolvedAccessingServer(server);
					}
				}
			}

		}
	}
	
}
