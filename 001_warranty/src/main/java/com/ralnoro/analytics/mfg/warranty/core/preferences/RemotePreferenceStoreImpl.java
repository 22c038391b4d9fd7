/*
 * Serves create, read, update and delete requests for hierarchical preference nodes and their
 * properties by building one command per operation and executing it at once. Every public method
 * is synchronized on the store instance, so calls on one instance run one at a time and
 * createUserNode's check-then-create is not interleaved with another call on it. saveNode
 * dispatches on action codes 1 create, 2 update and 3 delete, then reloads the node's properties
 * from the database.
 */
package com.ralnoro.analytics.mfg.warranty.core.preferences;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.preferences.client.PreferenceNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.preferences.client.PreferenceProperty;
import com.ralnoro.analytics.mfg.warranty.coreapi.preferences.client.RemotePreferenceStoreInterface;

import java.util.Date;
import java.util.List;

/** 
 * 
 * This is the gateway to the hierarchical preference store.
 * It handles four types of operations: 
 *    1.   Creation of new user preference enabled nodes and node/property value pairs
 *    2.   Fetching of preference nodes (and their associated values)
 *    3.   Updates/deletes to preference node/values
 *    4.   Deletion of user preference nodes and properties
 */

public class RemotePreferenceStoreImpl implements
		RemotePreferenceStoreInterface {

	private static final long serialVersionUID = 0x4040L;

	public RemotePreferenceStoreImpl(){
		
	}
	
	/**
	 * Creates a node named nodeName at nodePath under parentNode and returns the stored copy read
	 * back by path. For a root-level node, an existing node at the same path is returned instead,
	 * so repeating the call inserts no duplicate; a non-root node is always inserted.
	 */
	public synchronized PreferenceNode createUserNode(SessionInfo sessionInfo, PreferenceNode parentNode, String nodeName, String nodePath ) throws WarrantyException{
		
	  PreferenceNode result = null;
		
	  boolean isRoot = isRoot(parentNode);
	  
	  PreferenceNode newOne =  newNode( sessionInfo,  parentNode,  nodeName,  nodePath );
		
		if (isRoot){
			
			// check for duplicate insert
			result = fetchNode(sessionInfo, newOne.getNodePath());
			
			if (null == result){
				createNode(sessionInfo, newOne);
			}
		}else{
			
			// we're not in the midst of creating a new root node - go ahead and create our non root node
			 createNode(sessionInfo, newOne  );
		}
		
		if (result == null){ 
		// was not root, or the root node was just created - fetch it from the db
			result = fetchNode(sessionInfo, nodePath);
		}
		
		return result;
	}
	
	/**
	 * A fresh ID is drawn on each call, even when createUserNode finds an existing root node and
	 * never stores this one.
	 */
	private PreferenceNode newNode(SessionInfo sessionInfo, PreferenceNode parentNode, String nodeName, String nodePath ){
		
		PreferenceNode newOne = new PreferenceNode();
	 	newOne.setNodeId(createNodeID());
	 	if (parentNode != null){
			newOne.setParentNodeId( parentNode.getNodeId() );
	    }
	 	newOne.setAction( 1 );  // create
	 	newOne.setNodeName(nodeName);
	 	newOne.setNodePath(nodePath);
	 	newOne.setCreatedDate(new Date());
	 	newOne.setCreatedBy( sessionInfo.getUserIdentity());
	 	
	 	return newOne;
		
	}
	
	/**
	 * Root-level means no parent, or a parent whose path is exactly "/"; for example, a parent at
	 * "/apps" makes the new node non-root.
	 */
	private boolean isRoot(PreferenceNode parentNode){
		
		boolean isRoot = false;
		
		if (parentNode == null){
			
			// no parent, so we are the root
			
			isRoot = true;
			
		}else{
			
			// parent is the root path
			
			if (parentNode.getNodePath().equalsIgnoreCase("/")){
				isRoot = true;
			}			
		}
		
		return isRoot;
		
	}
	
	private void createNode(SessionInfo sessionInfo, PreferenceNode newOne ) throws WarrantyException{
		
		CreatePreferenceNodeCommand command = new CreatePreferenceNodeCommand(sessionInfo,  newOne  );	
		command.execute();
		
	}
	
	private ID createNodeID(){
		return IDHelper.newPreferenceNodeId();
	}
	
	/**
	 * Returns the same node object it was given, with its property list replaced by a fresh read;
	 * a null node returns null and touches nothing.
	 */
	public synchronized PreferenceNode saveNode(SessionInfo sessionInfo, PreferenceNode parentNode, PreferenceNode node)
			throws WarrantyException {

		PreferenceNode result = node;
		
		if (node != null) {
			
			int action = node.getAction();

			// The node's own action matters only here: 3 deletes the node, and any other value
			// goes on to per-property processing.
			if (action == 3) {
				// delete the node
				deleteNode(sessionInfo, parentNode, node);
			} else {
				// process any properties
				storePreferenceProperties(sessionInfo, action, node);
				
			}
			
			// fetch a fresh copy of the properties from the db
			List nodeProperties = fetchNodeProperties(sessionInfo, node);
			
			// Properties are reloaded even after a node delete, so the caller sees what the
			// database now holds.
			result.setPreferenceProperties(nodeProperties);
		 }	
		return result;
	}
	
	
	/**
	 * Applies each property's own action. The action argument is overwritten for every property,
	 * and properties whose action is not 1, 2 or 3 are skipped. A null property list does nothing.
	 */
	private void storePreferenceProperties(SessionInfo sessionInfo, int action, PreferenceNode  node) throws WarrantyException
	{
		
		List properties = node.getPreferenceProperties();
		
		if (properties != null){
			
			PreferenceProperty property = null;
			
			for (int index = 0; index < properties.size() ; index++){
				
				property = (PreferenceProperty)properties.get(index);
	
				
				action = property.getAction();  // each property carries its own action
				
				if (action == 1  ){	// create
		
					createProperty(sessionInfo, node, property);
					
				}else if (action == 2){	// update
					
					updateProperty(sessionInfo, node, property);
										
				}else if (action == 3){	// delete
							
					deleteProperty(sessionInfo, property);
					
				}

			}
		}
		
	}
	
	

	private void deleteProperty(SessionInfo sessionInfo, PreferenceProperty property) throws WarrantyException{
		DeletePreferencePropertyCommand command = new DeletePreferencePropertyCommand(sessionInfo, property);
		command.execute();		
	}

	private void updateProperty(SessionInfo sessionInfo, PreferenceNode node,
			PreferenceProperty property) throws WarrantyException {

		UpdatePreferencePropertyCommand command = new UpdatePreferencePropertyCommand(sessionInfo, property);
		command.execute();			
	}

	/**
	 * A new property ID is assigned before the create command runs; a null property skips this
	 * step but is still passed to the command.
	 */
	private void createProperty(SessionInfo sessionInfo, PreferenceNode node,
			PreferenceProperty property) throws WarrantyException {

		if (property != null ){
			property.setPropertyId(createPropertyID());
		}
		
		CreatePreferencePropertyCommand command = new CreatePreferencePropertyCommand(sessionInfo, property);
		command.execute();
	}
	
	private ID createPropertyID(){
		return IDHelper.newPreferencePropertyId();
	}
	
	private void deleteNode(SessionInfo sessionInfo, PreferenceNode parentNode, PreferenceNode node) throws WarrantyException {
		
		DeletePreferenceNodeCommand command = new DeletePreferenceNodeCommand(sessionInfo, node);
		command.execute();
	}
	
	/**
	 * The command's result is cast to List, which matches the node-based task path that reads
	 * child nodes.
	 */
	public synchronized List getChildren(SessionInfo sessionInfo, PreferenceNode node) throws WarrantyException {
		
		FetchPreferenceNodeCommand command = new FetchPreferenceNodeCommand(sessionInfo, node);
		
		return (List)command.execute();
		
	}
	

	/**
	 * Returns the node stored at nodePath; createUserNode relies on this both to detect an
	 * existing root node and to read back newly created nodes.
	 */
	public synchronized PreferenceNode fetchNode(SessionInfo sessionInfo, String nodePath) throws WarrantyException {

		FetchPreferenceNodeCommand command = new FetchPreferenceNodeCommand(sessionInfo, nodePath);
		
		PreferenceNode node = (PreferenceNode)command.execute();
		
		return node;

	}

	public synchronized List fetchNodeProperties(SessionInfo sessionInfo, PreferenceNode node) throws WarrantyException {
		
		FetchPreferencePropertiesCommand command = new FetchPreferencePropertiesCommand(sessionInfo, node);
		
		List nodeProperties = (List)command.execute();
		
		return nodeProperties;
	}

}
