/*
 * Reads the smart objects in the folder for one content type and loads them into the process-wide
 * MetadataCache mirror. It then records in that cache that the task's own user may Read, Write and
 * Delete each object, along with each object's shared flag. Nothing is published as an inter-task
 * result, so the cache is the only output.
 */
package com.ralnoro.analytics.mfg.warranty.core.security;

import com.ralnoro.analytics.mfg.queue.misc.ExecContext;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseInfoServiceTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataCache;
import com.ralnoro.analytics.mfg.warranty.core.queue.MetadataUtils;
import com.ralnoro.analytics.mfg.warranty.metadata.BaseDocumentSmartObjectStubInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.IdentityInterface;

import java.util.List;

public class TaskPopulateMetadataMirrorByContentType extends BaseInfoServiceTask
{
	private String _contentType;
		
	public TaskPopulateMetadataMirrorByContentType(String contentType)
	{
		super(null);
		
		_contentType = contentType;
	}
		
    public void doExecute() throws QueuingException
    {
		try
		{
			ExecContext userCredential = _userServerResources.getUserCredential();
			System.out.println("Running mirror population task as " + userCredential.getUserUniqueName());
			RepositoryInterface reposIfc = MetadataUtils.getUserFoundationRepository(userCredential);
			IdentityInterface metaIdentityIfc = userCredential.getContext().getPerson();
			FolderInterface objectParentFolder = getContentFolder(null, _contentType, userCredential);

		    List objects = MetadataUtils.getUnorderedFolderBasedSmartObjectList(reposIfc, objectParentFolder);
			
			// The whole list is added to the mirror before the loop below sets authorizations on
			// those same database keys.
			MetadataCache.instance().addMetaObjectListToMirror(objects, metaIdentityIfc, _contentType);
			
			System.out.println("Retrieved " + objects.size() + " objects of type " + _contentType);
			
			// Grant full access to the task user 
			// without checking for any explicit settings
			int docCount = objects.size();
			// Each object is addressed in the cache by its database key. For example, 12 retrieved
			// objects lead to 36 setIsAuthorized calls (three rights each) and 12 setIsShared
			// calls for the task user.
			for (int docIdx = 0; docIdx < docCount; docIdx++)
			{
				BaseDocumentSmartObjectStubInterface bdi = (BaseDocumentSmartObjectStubInterface) objects.get(docIdx); 
				
				String dbKeyId = bdi.getDatabaseKey();
				MetadataCache.instance().setIsAuthorized(dbKeyId, metaIdentityIfc.getName(), "Read", true);
				MetadataCache.instance().setIsAuthorized(dbKeyId, metaIdentityIfc.getName(), "Write", true);
				MetadataCache.instance().setIsAuthorized(dbKeyId, metaIdentityIfc.getName(), "Delete", true);
				
				boolean isShared = bdi.getIsShared();
				// The shared flag is copied from the object itself and does not depend on the
				// rights granted above.
				MetadataCache.instance().setIsShared(dbKeyId, isShared);
			}

		}
		catch (Exception ex)
		{
			// The message names the content type, so a failure can be traced to the folder that
			// was being mirrored.
			throw new QueuingException("Failed to retrieve a list of metadata objects of type [" + _contentType + "]", ex);
		}
    }
    
}
