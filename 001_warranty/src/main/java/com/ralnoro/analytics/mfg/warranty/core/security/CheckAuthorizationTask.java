/*
 * Checks that the current user holds a named permission on one content object, and fails the task
 * if not. The constructor rejects a null content type, permission name or ID. doExecute gets the
 * user's credentials, the user's repository and the content folder for the type. It then looks the
 * object up by its type and the ID's internal form, and asks that object whether the permission is
 * authorized.
 */
package com.ralnoro.analytics.mfg.warranty.core.security;

import com.ralnoro.analytics.mfg.queue.misc.ExecContext;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseInfoServiceTask;
import com.ralnoro.analytics.mfg.warranty.core.queue.MetadataUtils;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.metadata.BaseDocumentSmartObjectStubInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.FolderInterface;

/**
 * Task to see if user has access to metadata object.
 * 
 *
 */
public class CheckAuthorizationTask extends BaseInfoServiceTask  {
	private String _contentType;
	private String _permissionName;
	private ID _id;
    
	/**
     * Constructor
     */
    public CheckAuthorizationTask(String contentType, String permissionName, ID id) {
    	// The base task is built with a null argument; the credentials used later come from the
    	// inherited user server resources.
    	super(null);
    	if(contentType == null){
    		throw new IllegalArgumentException("null content type");
    	}
    	if(permissionName == null){
    		throw new IllegalArgumentException("null permission");
    	}
    	if(id == null){
    		throw new IllegalArgumentException("null ID");
    	}
    	 _contentType = contentType;
    	 _permissionName = permissionName;
    	 _id = id;
    }
    

	
    /**
     * Look up the content object and check the permission on it.
     * Fails if the user is not authorized.
     */
    public void doExecute() throws QueuingException {
    	 try 
    	 {
    		   //Lookup folder to find out path    		 
             ExecContext userCredential = _userServerResources.getUserCredential();
             RepositoryInterface reposIfc = MetadataUtils.getUserFoundationRepository(userCredential);
             FolderInterface objectParentFolder = getContentFolder(null, _contentType, userCredential);
             BaseDocumentSmartObjectStubInterface metaObj = MetadataUtils.findContentSmartObjectByTypeAndNameOrIdentifier(userCredential, reposIfc, _contentType,_id.getInternalRep(), objectParentFolder, true);
             // If the check is denied, a WarrantyException carrying UNAUTHORIZED_ERROR and the ID
             // is thrown, and the catch below then wraps it.
             boolean isAuthorized = metaObj.isAuthorized(_permissionName);
             if(!isAuthorized){
            	 throw new WarrantyException(ErrorCode.UNAUTHORIZED_ERROR, "ID="+_id);
             }
    	 } catch(Exception e)
    	 { 
    		 // Every exception thrown in the block, the unauthorized error included, reaches the
    		 // caller as a QueuingException with the original as its cause.
    		 throw new QueuingException("Failed to pass authorization check", e);
    	 }
    }
}
