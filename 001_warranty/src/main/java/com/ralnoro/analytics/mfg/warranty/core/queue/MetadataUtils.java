package com.ralnoro.analytics.mfg.warranty.core.queue;

import com.ralnoro.analytics.mfg.queue.infoserv.LinkedIdentityInfo;
import com.ralnoro.analytics.mfg.queue.infoserv.QueueMetadataUtils;
import com.ralnoro.analytics.mfg.queue.misc.ExecContext;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.SmartObjectInfo;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataCache;
import com.ralnoro.analytics.mfg.warranty.core.util.LinkedIdentityInfoComparator;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.RetrievalFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.metadata.BaseDocumentSmartObjectStubInterface;
import com.ralnoro.analytics.mfg.warranty.metadata.WarrantyPublicTypeConst;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.FilterInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.IdentityInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;

import java.lang.reflect.Constructor;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Metadata utility routines to be used within the Queue framework.
 */
public class MetadataUtils extends QueueMetadataUtils {

	/**
	 * Search template for the cache-mirror lookup below; it requests only a document's properties,
	 * external identities and access controls.
	 */
	private static final String DOC_RETRIEVAL_TEMPLATE = "<Templates><Document><Properties/><ExternalIdentities/><AccessControls/></Document></Templates>";

	/**
	 * Retrieve a Warranty Smart Object's privilege-assigned identities.
	 * The retrieved identities are sorted in the user's locale order.
	 * 
	 * @param userCredential The user credentials
	 * @param folderPathToContent The folder path to the content folder, or null to use the type's default folder
	 * @param contentType The metadata type of the content
	 * @param externalIdentityId The external identity ID of the warranty smart object
	 * @param returnFoundSmartObject Optional list that receives the found smart object
	 * @return The retrieved privilege-assigned identities to the warranty object
	 * @throws Exception An error in retrieving the privilege-assigned identities
	 */
	public static List getSmartObjectExplicitPrivilegeIdentities(ExecContext userCredential, String folderPathToContent, 
			String contentType, String externalIdentityId, List returnFoundSmartObject) throws Exception {

		// Stays empty when the object has no privilege-assigned identities; it is sorted before
		// being returned.
		List smartObjectPrivIdentities = new ArrayList();
		
		try {
			// Get the repository interface for the user's session
			RepositoryInterface reposIfc = getUserFoundationRepository( userCredential );

			// Get the folder translation object
			FolderInterface objectParentFolder = getContentFolder(folderPathToContent, contentType, userCredential);
			
			// Find the object.  Content objects are found based on external id
			MetadataInterface smartObj = findContentSmartObjectByTypeAndNameOrIdentifier( 
					userCredential, reposIfc, contentType, externalIdentityId, objectParentFolder, true );
			
			// Ensure that the target object is of an expected type.
			if ( !(smartObj instanceof BaseDocumentSmartObjectStubInterface) ) {

				// A null result also lands here, because instanceof is false for null.
				throw new WarrantyException(ErrorCode.CONFIGURATION_INVALID_INFORMATION_SERVICE);
			}
			// The found object is handed back only after the type check passes, so the caller need
			// not search again.
			if ( returnFoundSmartObject != null ) {
				returnFoundSmartObject.add(smartObj);
			}
			// Only the map's values are returned; its keys are discarded.
			Map smartObjectPrivIdentMap = new HashMap();
			getIdentityAccessPrivsFromObject(reposIfc, smartObj, smartObjectPrivIdentMap);
			Iterator values = smartObjectPrivIdentMap.values().iterator();
			while ( values.hasNext() ) {
				smartObjectPrivIdentities.add(values.next());
			}
			// Sorting after all values are copied makes the order follow the user's locale rather
			// than HashMap iteration order.
			Collections.sort(smartObjectPrivIdentities, new LinkedIdentityInfoComparator(
					userCredential.getUserLocale(), true/*greaterThanIsNegative*/));
		} catch ( Exception e ) {

			// Every failure, including the WarrantyException above, is rewrapped under one message
			// with the original as cause.
			throw new WarrantyException("Failed to retrieve Smart Object privilege-assigned identities", e);
		}
		return smartObjectPrivIdentities;
	}
	
	/**
	 * Retrieve the specified content type folder.
	 * @param folderPathToContent The folder path to the content folder to retrieve.
	 * @param contentType The metadata type of the content folder.
	 * @param userCredential The creditials of the user performing the action.
	 * @return The retrieved folder interface.
	 * @throws ServiceException
	 * @throws RemoteException
	 * @throws QueuingException
	 */
	public static FolderInterface getContentFolder(String folderPathToContent, String contentType, ExecContext userCredential) 
			throws ServiceException, RemoteException, QueuingException {
		// Attempt to retrieve the previously cached folder.
		boolean doFullTraversal = false;	
		// The cache key depends on the content type and on folderPathToContent, so each path
		// requested for a type in this session gets its own cached folder.
		final String cacheFolderName = "CachedFolder_"+contentType
				+ (folderPathToContent == null ? "" : ":" + folderPathToContent);
		// Session attributes are per user session, so each session walks the folder path at most
		// once per type while the cached interface stays usable.
		FolderInterface objectParentFolder = (FolderInterface)userCredential.getSession().getAttribute(cacheFolderName);
		if ( objectParentFolder == null ) {

			doFullTraversal = true;
		} else {
			// A cached interface may have gone stale; getName is a cheap probe, and any exception
			// forces a fresh traversal instead of returning it.
			try {
				// Test the returned folder interface.
				objectParentFolder.getName();
			} catch ( Exception e ) {

				doFullTraversal = true;
			}
		}
			
		if ( doFullTraversal ) {

			objectParentFolder = getContentFolderUncached(folderPathToContent, contentType, userCredential);

			// Cache the found folder interface
			userCredential.getSession().setAttribute(cacheFolderName, objectParentFolder);
		}

		// Return the retrieved or found folder.
		return objectParentFolder;
	}

	/**
	 * This version does not use caching to avoid cached stale interfaces.
	 * @param folderPathToContent The folder path to the content folder to retrieve.
	 * @param contentType The metadata type of the content folder.
	 * @param userCredential The creditials of the user performing the action.
	 * @return The retrieved folder interface.
	 * @throws ServiceException
	 * @throws RemoteException
	 * @throws QueuingException
	 */
	private static FolderInterface getContentFolderUncached(String folderPathToContent, String contentType, ExecContext userCredential) throws ServiceException, RemoteException, QueuingException {

		FolderInterface objectParentFolder = null;
		// With no path given, the default is built as "<content path>/<tree name for type>". For
		// example, a content path of A and a tree name of B give "A/B".
		if ( folderPathToContent == null )
		{
			String folderNameForType = WarrantyPublicTypeConst.getTreeNameForType(contentType);
			String folderPath = Configuration.WARRANTY_SYSTEM_DOMAIN_OBJECT_CONTENT_PATH.getValue() + "/" + folderNameForType;

			// Traversal starts from the root because no starting folder is given.
			objectParentFolder = traverseFolderPath(userCredential, folderPath, null /* startingFolder*/);
		} else {

			objectParentFolder = traverseFolderPath(userCredential, folderPathToContent, null /* startingFolder*/);
		}

		// Return the retrieved or found folder.
		return objectParentFolder;
	}

	/**
	 * Creates the specified Smart Object and grants appropriate privileges.
	 * @param reposIfc The session repository interface.
	 * @param contentType The data type of the smart object to create.
	 * @param userCredential The SystemCredentials object of the source object (shared object) .
	 * @param info The information which define the metadata object.
	 * @param creatorIdentIfc The IdentityInterface for the owner of the new report.
	 * @param objectParentFolder The folder in which to create the object.
	 * @return The new object's stub interface.
	 */
	public static BaseDocumentSmartObjectStubInterface createSmartObjectAndSetPrivileges(RepositoryInterface reposIfc, 
			String contentType, ExecContext userCredential, SmartObjectInfo info, IdentityInterface creatorIdentIfc, FolderInterface objectParentFolder) throws QueuingException {

		try {
			// Get the class obect for the metadata type of the object to create.
			Class objectClass = WarrantyPublicTypeConst.getImplementationClassForType(contentType);

			// Retrieve the create constructor and create the object.
			Constructor createConstructor = objectClass.getConstructor(new Class[]{RepositoryInterface.class, String.class, String.class, FolderInterface.class});
			// The type's implementation class must have a public constructor taking
			// (RepositoryInterface, String name, String database key, FolderInterface). Otherwise
			// getConstructor fails, and that failure is rethrown as QueuingException.
			Object createdObject = createConstructor.newInstance(new Object[]{reposIfc, info.getObjectName(), info.getDatabaseKey(), objectParentFolder} );
			BaseDocumentSmartObjectStubInterface warrantyStub = (BaseDocumentSmartObjectStubInterface)createdObject;
			// The first update() runs before any privilege is set; the grants and denials below
			// are written by the later update().
			warrantyStub.setDatabaseKey(info.getDatabaseKey());
			// the description holds the display name, as a rename (TaskMetaRenameContentSmartObject) sets it
			warrantyStub.setDescription(info.getObjectName());
			warrantyStub.update();

			// Set read, write, and delete privileges for the creating user
			grantReadDataPrivs(warrantyStub, creatorIdentIfc);
			grantWriteDataPrivs(warrantyStub, creatorIdentIfc);
			grantDeleteDataPrivs(warrantyStub, creatorIdentIfc);

			// Remove all privileges for the standard "PUBLIC" group
			IdentityInterface publicIdentityIfc = getGroup("PUBLIC", reposIfc);
			// A missing PUBLIC group aborts the method after the object has already been created
			// and updated once.
			if ( publicIdentityIfc == null) {
				
				throw new IllegalStateException("Failed to find standard Public identity");
			}
			denyReadDataPrivs(warrantyStub, publicIdentityIfc);
			denyWriteDataPrivs(warrantyStub, publicIdentityIfc);
			denyDeleteDataPrivs(warrantyStub, publicIdentityIfc);

			// Writes the creator grants and PUBLIC denials set above in one update.
			warrantyStub.update();
			
			// Put the created object into the cache
			MetadataCache.instance().addMetaObjectToMirror(warrantyStub, creatorIdentIfc, contentType);
			// Executing user has write and delete access to the object.  Cache the access priviledges for the object.
			MetadataCache.instance().setIsAuthorized(warrantyStub, creatorIdentIfc, 
					"Write", true);
			MetadataCache.instance().setIsAuthorized(warrantyStub, creatorIdentIfc, 
					"Delete", true);
			
			// Return the stub interface of the created object.
			return warrantyStub;
		} catch (Exception e) {

			throw new QueuingException("Failed to create and set privs for metadata objects", e);
		}
	}

	/**
	 * Finds the Smart Objects in the specified parent folder.
	 * @param reposIfc The repository interface to search.
	 * @param contentType The type of the smart object to search for.
	 * @param objectParentFolder The folder containing the objects.
	 * @return A list of the objects
	 * @throws Exception
	 */
	public static List findSmartObjectsByType(RepositoryInterface reposIfc, String contentType, FolderInterface objectParentFolder ) throws Exception {

		List smartObjects = getUnorderedFolderBasedSmartObjectList(reposIfc, objectParentFolder);
		
		// Return the list of objects.
		return smartObjects;
	}

	/**
	 * Finds the external ids of the content objects in the folder that match the retrieval filter.
	 * @param reposIfc
	 * @param objectParentFolder
	 * @param filter
	 * @return The set of IDs of the matching objects.
	 * @throws Exception
	 */
	public static Set findAccessibleContentSmartObjectExternalIdsByType(RepositoryInterface reposIfc, FolderInterface objectParentFolder, RetrievalFilter filter) throws Exception {

		Set objectDbIds = new HashSet();
		try {			
			// Ordinal values 1, 2 and 4 select UNSHARED, PENDING_SHARE and SHARED below; any other
			// value returns every object in the folder.
			int retrieveType = filter.getType().getOrdinalValue();
			
			List smartObjects = getUnorderedFolderBasedSmartObjectList(reposIfc, objectParentFolder);

			// Collect the ids of the objects that match the retrieval type.
			for ( int resIdx = smartObjects.size()-1; resIdx >= 0; resIdx-- ) {

				// UNSHARED:  		Retrieve only write-authorized reports/EIs
				// PENDING_SHARE:  	Retrieve only non-write-authorized	=> shared with me, when I am not the owner
				// SHARED:  		Retrieve only shared reports
				BaseDocumentSmartObjectStubInterface metaObj = (BaseDocumentSmartObjectStubInterface)smartObjects.get(resIdx);
				boolean retrieveId = true;
				switch ( retrieveType ) {
				
					case 1: // UNSHARED
						retrieveId = metaObj.isAuthorized("Write");
						break;
						
					case 2: // PENDING_SHARE
						retrieveId = !metaObj.isAuthorized("Write");
						break;
						
					case 4: // SHARED
						retrieveId = metaObj.getIsShared();
						break;
						
					default:
						// Retrieve all report IDs-- retrieveId is already true.
						break;
				}
				if ( retrieveId ) {
					
					// For SHARED, the switch already required getIsShared to be true, so the flag
					// is fixed without a second call.
					boolean isShared = (retrieveType == 4) ?
									true : metaObj.getIsShared();
					String dbKey = metaObj.getDatabaseKey();
					objectDbIds.add(new ID(dbKey, isShared));
				}
			}
		} catch (Exception e) {

			throw new Exception("Failed to find content object for type [" + objectParentFolder.getName() + "]", e);
		}

		// Return the found objects.
		return objectDbIds;
	}

	/**
	 * Returns an unordered list from the supplied repository.
	 * @param repository The RepositoryInterface to search.
	 * @param filter The search filter.
	 * @return The resulting list.
	 * @throws RemoteException
	 * @throws QueuingException
	 */
	public static List getUnorderedSmartObjectList(RepositoryInterface repository, FilterInterface filter) throws RemoteException, QueuingException {

		try {
			// A ServiceException is wrapped; a RemoteException passes through unchanged.
			List unorderedObjectList = repository.search(filter);
			return unorderedObjectList;
		} catch (ServiceException e) {
			
			throw new QueuingException("ServiceException in IOManager:getUnorderedSmartObjectList", e);
		}
	}
	
	/**
	 * Find the metadata object that is associated with the specified external identity
	 * and is of the given metadata object type.
	 * @param userCredential
	 * @param reposIfc
	 * @param contentType The data type of the smart object to find.
	 * @param externalIdentityId The external id associated with the desired object.
	 * @param objectParentFolder Warranty parent folder.
	 * @param errorOnFailToFind Whether to fail when no object is found.
	 * @return The requested object.
	 */
	public static BaseDocumentSmartObjectStubInterface findContentSmartObjectByTypeAndNameOrIdentifier(ExecContext userCredential, RepositoryInterface reposIfc, 
			String contentType, String externalIdentityId, FolderInterface objectParentFolder, boolean errorOnFailToFind) throws Exception {

		BaseDocumentSmartObjectStubInterface foundObject = null;

		try {
			List smartObjects = null;
									
			// Retrieve the content objects for the specified type/owner combination.
			if ( Configuration.USE_METADATA_CACHE_MIRROR.getBooleanValue() ) {
				
				// Using cache mirror
				
				// Search for the object by its metadata id.  Specify the optimal template for speed in processing the results
				String omrId = MetadataCache.instance().getOmrIdForDatabaseId(externalIdentityId);
				// The mirror maps the external id to a repository id, so this is a single ID
				// search on type Document instead of a folder scan.
				Filter filter = new Filter("ID", 0, omrId);
				filter.setType("Document");
				filter.setOMRTemplate(DOC_RETRIEVAL_TEMPLATE);
				smartObjects = reposIfc.search(filter);

			} else {
				
				// Not using cache mirror
				
				// Get the unordered list of objects in the folder
				smartObjects = getUnorderedFolderBasedSmartObjectList(reposIfc, objectParentFolder);
			}

			// Remove the objects that are not in the result set.
			for ( int resIdx = smartObjects.size()-1; resIdx >= 0; resIdx-- ) {

				// Iterating from the end means a removal does not shift entries that are still to
				// be visited.
				BaseDocumentSmartObjectStubInterface metaObj = (BaseDocumentSmartObjectStubInterface)smartObjects.get(resIdx);
				String dbKey = metaObj.getDatabaseKey();
				// Matching is case-insensitive, and objects without a database key never match.
				if (dbKey == null || !dbKey.equalsIgnoreCase(externalIdentityId)) {

					smartObjects.remove(metaObj);
				}
			}

			// With errorOnFailToFind false, an empty result returns null. More than one match is
			// always an error, whatever the flag.
			if (smartObjects.size() == 0 && errorOnFailToFind) {

				throw new WarrantyException(ErrorCode.CONTENTOBJ_NAME_AND_TYPE_NOT_FOUND, new String[]{externalIdentityId, contentType});
			} else if (smartObjects.size() > 1) {

				throw new WarrantyException(ErrorCode.CONTENTOBJ_NAME_AND_TYPE_EXIST_MULTIPLE, new String[]{externalIdentityId, contentType});
			} else if (smartObjects.size() > 0) {

				foundObject = (BaseDocumentSmartObjectStubInterface)smartObjects.get(0);
			}
		} catch (Exception e) {
			
			// Not-found and duplicate errors are rewrapped here too, as a plain Exception with the
			// original as cause.
			throw new Exception("Failed to find content object by externalIdentityId [" + externalIdentityId + "] for type [" + contentType + "]", e);
		}

		// Return the retrieved object-- or null if not found.
		return foundObject;
	}

	/**
	 * Retrieve the group identities underneath the given identity.
	 * This recursive method can be used to traverse the group arborescence for multiple levels to get member identities.
	 * 
	 * NOTE: %role% "groups" are not added to the found identities.
	 *
	 * @param foundIdentities Identities list under construction.
	 * @param alreadyTraversedSystemGroups Groups already traversed, keyed by name.
	 * @param identParent Linked identity info whose children are searched.
	 * 
	 * @throws Exception
	 */
	public static void getNonRoleGroupMemberIdentities(List foundIdentities, Map alreadyTraversedSystemGroups, LinkedIdentityInfo identParent) throws Exception {
	
		// The default overload applies the sharing exclusion filter.
		getNonRoleGroupMemberIdentities(foundIdentities, alreadyTraversedSystemGroups, identParent, true /* respectFiltering */);
	}
	
	public static void getNonRoleGroupMemberIdentities(List foundIdentities, Map alreadyTraversedSystemGroups, LinkedIdentityInfo identParent, boolean respectFiltering) throws Exception {

		try {
			List childIdentities = identParent.getChildren();
			for ( int childIdentIdx = 0; childIdentIdx < childIdentities.size(); childIdentIdx++ ) {

				LinkedIdentityInfo identInfo = (LinkedIdentityInfo)childIdentities.get(childIdentIdx);
				// Only group children are handled; person children are never added by this method.
				// Role groups are not added, but their members are still traversed.
				if ( identInfo.getIsGroup() ) {
					
					// Is an identity of type "Group"
					if (respectFiltering && groupInIdentitiesThatShouldNeverBeUsedForSharing(identInfo) ){
						// Do nothing; this identity should not be added and members of the group should not be
						// returned.
					} else {
						// Add the identity to the list.
						if ( !identInfo.getIsRole() 
								&& !identityAlreadyInList(identInfo, foundIdentities)) {
							// Non-role group and not already in list; retrieve.
							foundIdentities.add(identInfo);
						}

						// Retrieve the members of the group
						if ( alreadyTraversedSystemGroups.get(identInfo.getName()) == null ){
							
							// Marking the name before recursing stops cycles. Any later group with
							// the same name is not traversed again.
							alreadyTraversedSystemGroups.put(identInfo.getName(), identInfo);
							// Not already traversed.
							getNonRoleGroupMemberIdentities(foundIdentities, alreadyTraversedSystemGroups, identInfo, respectFiltering);
						}
					}
				}
			}
		} catch ( Exception e ) {

			throw new Exception("Failed to retrieve non-role group identities");
		}
	}

	/* Some identities should never be used for sharing and therefore members are not returned
	 * if these identities are encountered.  For example, the %Warranty System Admin% is problematic 
	 * because if it is included, all  users will be single-selectable from the "share with" dialog.  Instead,
	 * if an identity in this list is encountered, we skip to include it in the sharing list as
	 * well as member identities of that group.
	 */
	private static boolean groupInIdentitiesThatShouldNeverBeUsedForSharing(
			LinkedIdentityInfo identInfo) {
		
		// Names are compared case-insensitively, first against the configured warranty group names
		// and then against the SHARING_IDENTITY_FILTER values; a match in either list excludes the
		// identity.
		boolean inListOfGroupsToExclude = false;
		
		String identName = identInfo.getName();
		
		// Look for warranty roles first.
		String [] warrantyUsers = { Configuration.VIEW_USERS_GROUP_NAME.getValue(),
				Configuration.RESTRICTED_USERS_GROUP_NAME.getValue(),
				Configuration.NORMAL_USERS_GROUP_NAME.getValue(),
				Configuration.EI_ADMIN_GROUP_NAME.getValue(),
				Configuration.SYSTEM_ADMIN_GROUP_NAME.getValue(),
				Configuration.DENY_EI_ACCESS_GROUP_NAME.getValue()};
		
		for ( int i=0; !inListOfGroupsToExclude && i<warrantyUsers.length; i++ ){
			
			// Configured names for which isEmpty is true are skipped, so they cannot match an
			// identity.
			if ( !QueueClientUtil.isEmpty(warrantyUsers[i]) 
					&& identName.equalsIgnoreCase(warrantyUsers[i]) ){
				
				inListOfGroupsToExclude = true;
			} else {
				// Not a match; continue.
			}
		}
		
		// If we didn't find a match in above, check the custom exclusion list.
		List shareIdentityFilterItems = Configuration.SHARING_IDENTITY_FILTER.getSequentialValues();
		for ( int i=0; !inListOfGroupsToExclude && i<shareIdentityFilterItems.size(); i++ ){
			
			String testIdentityName = (String)shareIdentityFilterItems.get(i);
			// A null filter entry never matches, because equalsIgnoreCase returns false for null.
			if ( identName.equalsIgnoreCase(testIdentityName) ){
				
				// Found a match-- should be excluded from member recursion.
				inListOfGroupsToExclude = true;
			} else {
				// Not a match; continue.
			}
		}
		
		return inListOfGroupsToExclude;
	}

	/**
	 * Convenience method to retrieve member identities within a specific system-role group.  Wraps recurseGroupsAndFindPersonMembers to find
	 * actual user identities under the system-role.
	 * @see #recurseGroupsAndFindPersonMembers
	 * @see #getNonRoleGroupMemberIdentities
	 *
	 * @param foundPersonIdentities Identities list under construction.
	 * @param alreadyTraversedGroups Hash Map of group identity names and their linked identity info objects as the map key/value.
	 * @param systemRoleName -- Name of metadata system role (e.g. %Warranty Analysis Users%).
	 * @param identParent Linked identity info whose children contain the systemRoleName group
	 * @throws Exception
	 */
	public static void getPersonMemberIdentitiesFromRole(List foundPersonIdentities, Map alreadyTraversedGroups, String systemRoleName,
			LinkedIdentityInfo identParent ) throws Exception {

		try {
			List memberList = null;
			
			// Find immediate children identity group
			List childIdentities = identParent.getChildren();

			// Only the first direct child that is a role with a case-insensitively matching name
			// is expanded. If no child matches, nothing is added.
			for ( int i=0; i<childIdentities.size(); i++ ){
				
				LinkedIdentityInfo identInfo = (LinkedIdentityInfo)childIdentities.get(i);
				
				// Find role group whose name matches the specified system role name
				if (identInfo.getIsRole() 
						&& identInfo.getName().equalsIgnoreCase(systemRoleName)) {
					
					// Name is a match; find identities under this group.
					memberList = identInfo.getChildren();					
					recurseGroupsAndFindPersonMembers(memberList, foundPersonIdentities, alreadyTraversedGroups);
					return;
				}
			}
		} catch (Exception e) {

			throw new Exception("Failed to retrieve member identities for role " + systemRoleName);
		}
	}
	
	/**
	 * Recurse through groups and retrieve the users under the group.
	 * Person members are captured and not recursed.
	 * 
	 * @param memberList Member list of the user or group to search.
	 * @param foundPersonIdentities List of the persons found.
	 * @param alreadyTraversedGroups A quick lookup to avoid redundant processing.
	 * @throws RemoteException
	 * @throws ServiceException
	 */
	private static void recurseGroupsAndFindPersonMembers(List memberList, List foundPersonIdentities, Map alreadyTraversedGroups) 
			throws RemoteException, ServiceException {

		for ( int i = 0; i < memberList.size(); i++ ) {

			LinkedIdentityInfo identInfo = (LinkedIdentityInfo)memberList.get(i);
			
			// The exclusion lists apply to persons here. Groups are recursed whether or not they
			// are listed, unlike in getNonRoleGroupMemberIdentities.
			if ( !identInfo.getIsGroup()
					&& !identityAlreadyInList(identInfo, foundPersonIdentities)
					&& !groupInIdentitiesThatShouldNeverBeUsedForSharing(identInfo)
					) {
				
				// Person; capture and do not recurse.
				foundPersonIdentities.add(identInfo);
			} else if ( identInfo.getIsGroup() ) {

				// The map is shared with the caller, so a group seen in an earlier call is not
				// visited again.
				LinkedIdentityInfo testGroup = (LinkedIdentityInfo)alreadyTraversedGroups.get(identInfo.getName());
				if ( testGroup == null ) {

					// Group that is not already processed.
					// Add the group to the already traversed groups list
					alreadyTraversedGroups.put( identInfo.getName(), identInfo );
	
					// Recurse
					List childMemberList = identInfo.getChildren();
					recurseGroupsAndFindPersonMembers(childMemberList, foundPersonIdentities, alreadyTraversedGroups);
				}
			}
		}
	}
}
