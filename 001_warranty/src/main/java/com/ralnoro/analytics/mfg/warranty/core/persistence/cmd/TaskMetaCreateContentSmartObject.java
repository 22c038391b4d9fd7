package com.ralnoro.analytics.mfg.warranty.core.persistence.cmd;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.misc.ExecContext;
import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.queue.MetadataUtils;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.metadata.BaseDocumentSmartObjectStubInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.IdentityInterface;
import com.ralnoro.services.information.metadata.PersonInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Creates domain content smart objects under a folder. Each created stub becomes an inter-task
 * result.
 */
public class TaskMetaCreateContentSmartObject extends BaseInfoServiceTask
    {
    private String _contentType;
    private String _folderPathToContent;
    private String _objectName;
    private String _databaseKey;
    private String _owningPersonName;
    private Collection _specsForCreation;

    /**
     * One of the two primary constructors for a Metadata/InfoService task to create a domain content smart object.
     *  This version of the constructor is used when the caller here knows the database key and desired name
     *  of the smart object and simply wants to create the smart object with the caller-specified name.
     * 
     * @param owningJob
     * @param contentType 	type of the content smart object to create.
     * @param folderPathToContent 	path of the folder under which the smart object is created.
     * @param objectName 	name of the smart object (may be null)
     * @param databaseKey Database key of the entity in the core Warranty database to which the
     * smart object is to be mapped.
     */
    public TaskMetaCreateContentSmartObject(JobInterface owningJob, String contentType, String folderPathToContent,
    	String objectName, String databaseKey)
	{
	super(owningJob);
	_contentType = contentType;
	_folderPathToContent = folderPathToContent;
	_objectName = objectName;
	_databaseKey = databaseKey;
	}

    /**
     * Variant of the above convenience constructor allowing a PersonName to be set as the owner of each created smart object;
     *  if this is null, the person of the current session user is assigned as the owner.
     * 
     * @param owningJob
     * @param contentType type of the content smart object to create.
     * @param folderPathToContent 	path of the folder under which the smart object is created.
     * @param objectName name of the smart object.
     * @param databaseKey database key of the entity to which the smart object is mapped.
     * @param owningPersonName The _name_ of the person to be assigned as the owner of the created smart object.  If 
     * 		this is null, the person of the current session user is assigned as the owner.
     */
    public TaskMetaCreateContentSmartObject(JobInterface owningJob, String contentType, String folderPathToContent,
    	String objectName, String databaseKey, String owningPersonName)
	{
	super(owningJob);
	_contentType = contentType;
	_folderPathToContent = folderPathToContent;
	_objectName = objectName;
	_databaseKey = databaseKey;
	_owningPersonName = owningPersonName;
	}

    /**
     * The other variety of the primary constructor for a Metadata/InfoService task to create a domain content smart object.
     * With this version, the specifications of the smart objects to create are taken from the inter-task result
     * stored under this class's name.
     * @param owningJob
     * @param contentType type of the content smart objects to create.
     * @param folderPathToContent path of the folder under which the smart objects are created.
     */
    public TaskMetaCreateContentSmartObject(JobInterface owningJob, String contentType, String folderPathToContent)
	{
	// No key and no specs, so doExecute() reads the specs from the inter-task result stored under
	// the class name.
	super(owningJob);
	_contentType = contentType;
	_folderPathToContent = folderPathToContent;
	}

    /**
     * The most general version of the constructor.
     * @param owningJob
     * @param contentType Instances of this domain content smart object are to be made as dictated by 
     * 	the SmartObjectInfo instances in the collection specsForCreation.
     * @param folderPathToContent Parent folder under which to create the created content smart objects.
     * @param specsForCreation Data to create smart objects--see {@link SmartObjectInfo}.
     */
    public TaskMetaCreateContentSmartObject(JobInterface owningJob, String contentType,
	    					    String folderPathToContent, Collection specsForCreation)
	{
	super(owningJob);
	_contentType = contentType;
	_folderPathToContent = folderPathToContent;
	_specsForCreation = specsForCreation;
	}

    public String getResultName()
        {
        return "itcCreatedMetadataObject";
        }
    
    public void doExecute() throws QueuingException
        {
        try 
	    {
            Collection smartObjInfo;
            // Precedence: a single database key first, then the explicit specs, then the
            // inter-task result.
            if (_databaseKey != null)
		{
		smartObjInfo = new ArrayList<SmartObjectInfo>(1);
		smartObjInfo.add(new SmartObjectInfo(_databaseKey, _objectName, _owningPersonName));
		}
            else if (_specsForCreation != null)
                {
                smartObjInfo = _specsForCreation;
                }
            else
                {
                // Uses the runtime class name, so a subclass reads under its own name, not this
                // class's.
                smartObjInfo = (Collection) getInterTaskResult(this.getClass().getName());
                }
            
            // A null or empty spec collection creates nothing, raises no error, and inserts no
            // result.
            if (smartObjInfo != null && ! smartObjInfo.isEmpty())
    	        {
    	        createSmartObjects(smartObjInfo);
    	        }
	} 
        catch (Exception e)
	    {
            // Failures are recorded on the task, not thrown from doExecute().
            setExecutionError(e);
	    }
        }

    /**
     * Creates smart objects in the folder given by the content folder path in accordance with the 
     * 	SmartObjectInfo instances in the collection smartObjInfo.
     * Each created object is added to the inter-task result area under the name returned by 
     * 	{@link #getResultName()}.
     */
    protected void createSmartObjects(Collection smartObjInfo) throws WarrantyException
	{
	try
	    {
	    ExecContext userCredential = _userServerResources.getUserCredential();
	    RepositoryInterface reposIfc = MetadataUtils.getUserFoundationRepository(userCredential);
	    FolderInterface objectParentFolder = getContentFolder(_folderPathToContent, _contentType,
		    							  userCredential);

	    // Resolve the specified owners to valid identities in the repository.
	    Map userNameToCredentialMap = getUserNameToCredentialMap(reposIfc, smartObjInfo, userCredential);
	    Iterator itr = smartObjInfo.iterator();
	    while (itr.hasNext())
		{
		SmartObjectInfo info = (SmartObjectInfo) itr.next();
		IdentityInterface creatorIdentIfc = null;
		
		String personName = info.getOwningPersonName();
		if (personName != null)
		    {
		    // Every non-null name was resolved above, so this lookup finds a person.
		    creatorIdentIfc =  (IdentityInterface) userNameToCredentialMap.get(personName);
		    }
		else
		    {
		    // With no owner named, the current session user's person is used.
		    SessionContextInterface sctx = userCredential.getSession();
		    UserContextInterface uctx = sctx.getUserContext();
		    creatorIdentIfc = uctx.getPerson();
		    }

		// creation and privilege setup is delegated to MetadataUtils
		BaseDocumentSmartObjectStubInterface warrantyStub = MetadataUtils.createSmartObjectAndSetPrivileges(reposIfc, _contentType,
							userCredential, info, creatorIdentIfc, objectParentFolder);

		// One result is inserted per created object, in spec order.
		insertInterTaskResult(warrantyStub);
		}		
	    }
	catch (WarrantyException we)
	    {
	    // Rethrown as is so its error code reaches callers unchanged.
	    throw we;
	    }
	catch (Exception e)
	    {
	    Throwable t = QueueClientUtil.getRootCause(e);
	    String message = t.getMessage();
	    // When the root cause has an empty message, the error reports its class name instead.
	    if (QueueClientUtil.isEmpty(message))
		{
		message = t.getClass().getName();
		}
	    throw new WarrantyException(ErrorCode.WARRANTY_DOMAIN_OBJECT_CREATION_ERROR,
		    			new String[] {_contentType, message});
	    }
	}

    private Map getUserNameToCredentialMap(RepositoryInterface reposIfc, Collection smartObjInfo,
	    				   ExecContext userCredential) throws WarrantyException
	{
	// Maps owner name to the PersonInterface found in the repository.
	Map userNameToCredentialMap = new HashMap();
	// The following map should only contain user names.
	Map undefinedUsers = new HashMap();
	
	try
	    {
	    // First pass: Collect any named owners not already resolved to a repository identity (note that a given name may 
	    // 	be specified more than once, so check if we've already found it first.)
	    Iterator itr = smartObjInfo.iterator();
	    while (itr.hasNext())
		{
		SmartObjectInfo info = (SmartObjectInfo) itr.next();
		IdentityInterface creatorIdentIfc = null;
		
		String personName = info.getOwningPersonName();
		// Checking both maps looks up each distinct name once. For owners "a", "a" and "b" there
		// are two lookups.
		if (personName != null && userNameToCredentialMap.get(personName) == null &&    // don't know about it yet...
			undefinedUsers.get(personName) == null)    // and it's not already undefined...
		    {
		    // check if the person exists in metadata; either way record what happens
		    PersonInterface person = MetadataUtils.getPerson(personName, reposIfc);
		    if (person == null)
			{
			undefinedUsers.put(personName, personName);
			}
		    else
			{
			userNameToCredentialMap.put(personName, person);
			}
		    }
		}
	    
	    // If owner names were specified that are not valid, abort.
	    if (undefinedUsers.size() > 0)
		{
		Iterator iter = undefinedUsers.keySet().iterator();
		StringBuffer sb = new StringBuffer();
		while (iter.hasNext())
		    {
		    String undefinedUser = (String) iter.next();
		    
		    if (sb.length() > 0)
			{
			sb.append(", ");
			}
		    sb.append(undefinedUser);
		    }
		
		throw new WarrantyException(ErrorCode.MIGRATION_FAILED_TO_FIND_OBJECT_OWNER_CREDENTIAL, sb.toString());
		}
	    
	    return userNameToCredentialMap;
	    }
	catch (Exception e)
	    {
	    // This also catches the WarrantyException thrown above, so callers receive it as the cause
	    // of this one.
	    throw new WarrantyException("Failed to get user credentials for user names", e);
	    }
	}

    }
