package com.ralnoro.analytics.mfg.warranty.core.security;

import com.ralnoro.analytics.mfg.queue.infoserv.TaskInformationService;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.misc.ExecContext;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.queue.MetadataUtils;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.metadata.BaseDocumentSmartObjectStubInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.AccessControlEntryInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.IdentityGroupInterface;
import com.ralnoro.services.information.metadata.IdentityInterface;

import java.util.ArrayList;
import java.util.List;

/**
 *	<P>This will scan the foundation repository for various objects and detect all that have <B>explicitly</B> assigned
 *	privileges to full administrators. <I>Implicit</I> assignment of privileges is not examined.</P>
 *	<P>After detection occurs, if privileges removal is enabled, then the privileges will be removed. <I>NOTE:</I> This
 *	assumes <B>only</B> the privileges for the full administrator group should be deleted.</P>
 *	<P>The content types to scan for these objects are set here.</P>
 *	<P>This assumes the command execution context user can analyze the Metadata and perform any necessary
 *	privilege changes/deletions.</P>
 */
public class StripFullAdminGroupOfAllExpliticlylAssignedPrivs extends BaseCommand
{
	
	/**Returns an array with three integer values associated with the found object, along with the associated administrator-based 
	 * related feature count, array is as follows. {Full Object Count, Objects with full administrator privileges, Objects
	 * with removed privileges}*/
	public static final	String	ITRNAME_OBJECT_RELATED_COUNTS					= "itrName_ObjectRelatedCounts";
	

	/**Tells the system that privileges for the given content type folders should be removed explicitly from
	 * the full administrator group.*/
	private boolean doingPrivsRemoval	= false;

	
	/**
	 * These counters are never reset. Running the same command instance again continues from the
	 * previous totals.
	 */
	private int	fullObjectCount									= 0;
	private int foundFullAdminsWithPrivsCount					= 0;
	private int removePrivsFromFullAdminsCount 					= 0;
	
	/**
	 * With doingPrivsRemoval false, objects are only scanned and counted, and no privileges are
	 * changed.
	 */
	public	StripFullAdminGroupOfAllExpliticlylAssignedPrivs(SessionInfo si, boolean doingPrivsRemoval)
	{
		super(si,				//si
				false,			//prepInsertChain
				true,			//prepDeleteChain
				ITRNAME_OBJECT_RELATED_COUNTS);	//itr name
		
		this.doingPrivsRemoval	= doingPrivsRemoval;
	}
	
	@Override
	protected List preprocess() throws WarrantyException
	{
		//Initialize and return task list
		ArrayList tasks = new ArrayList();
		
		tasks.add(new TaskMetaStripExplicitlySetFullAdministratorContentPermissions(null));
		
		return tasks;
	}

	/**
	 * Callers get the counts only through the inter-task result named
	 * ITRNAME_OBJECT_RELATED_COUNTS.
	 */
	@Override
	protected Object postprocess(JobInterface	job) throws WarrantyException
	{
		return null;
	}

	/**Goes through the application objects in the repository and scans for any with explicitly-assigned privileges to the full 
	 * administration group.*/
	private class TaskMetaStripExplicitlySetFullAdministratorContentPermissions extends TaskInformationService
	{
		public TaskMetaStripExplicitlySetFullAdministratorContentPermissions(JobInterface owningJob)
		{
			super(owningJob);
		}
		public void doExecute() throws QueuingException
		{
			try
			{
				//Make a list of the content types whose administrator priv lists should be queried.
				String[] contentTypes =
				{
					"WarrantyDataSelectionDefinition",
					"WarrantyProject",
					"WarrantyAnalyticReportDefinition"
				};
				
				//Obtain credentials to use for Metadata queries
				ExecContext	userCredential = _userServerResources.getUserCredential(); 

				//Retrieve associated repository and folder, and from that the list of objects
				RepositoryInterface reposIfc	= MetadataUtils.getUserFoundationRepository(userCredential);

				/*Retrieve the name of the full administrator group*/
				String	fullAdminIdentName	= Configuration.SYSTEM_ADMIN_GROUP_NAME.getValue();
				
				//Get the group based on this name
				IdentityGroupInterface	groupIfc = MetadataUtils.getGroup(fullAdminIdentName, reposIfc);

				// Counts accumulate across all three content types and are not kept per type.
				for (int contentTypeIdx = 0; contentTypeIdx < contentTypes.length; ++contentTypeIdx)
				{
					//Get the folder for this object content type
					FolderInterface objectParentFolder	= MetadataUtils.getContentFolder(null, contentTypes[contentTypeIdx], userCredential);
				
					//And from this, the list of objects under consideration
					List	smartObjects	= MetadataUtils.getUnorderedFolderBasedSmartObjectList(reposIfc, objectParentFolder);
					
					int	objectCount	= smartObjects.size();
					
					// Every scanned object counts, whether or not it matches. For example, 10 + 4
					// + 6 objects gives 20.
					fullObjectCount	+= objectCount;
					
					System.out.println("Got " + objectCount + " objects for type " + contentTypes[contentTypeIdx]);

					for	(int docIdx = 0;  docIdx < objectCount; ++docIdx)
					{
						BaseDocumentSmartObjectStubInterface	smartObject	= (BaseDocumentSmartObjectStubInterface)smartObjects.get(docIdx);

						//Obtain the list of access control objects associated with this object.
						List	accessControls = smartObject.getAccessControls();

						/*Look for Access Control Entries with the full administrator group as identity.*/

						boolean	foundFullAdminPrivs	= false;

						// Both loops stop at the first matching identity. An object is therefore
						// counted once, even if several entries name the group.
						for (int aceIndex = 0; !foundFullAdminPrivs  && aceIndex < accessControls.size(); ++aceIndex)
						{
							AccessControlEntryInterface ace = (AccessControlEntryInterface)accessControls.get(aceIndex);

							List	identities	= ace.getIdentities();

							for	(int identityIndex = 0; !foundFullAdminPrivs && identityIndex < identities.size(); ++identityIndex)
							{
								IdentityInterface	identity	= (IdentityInterface)identities.get(identityIndex);

								//See if this one matches the full administrator group name-wise
								String	identName	= identity.getName();

								// Matching is by case-insensitive name against the configured
								// group name. An identity with a null name fails here and aborts
								// the whole scan.
								if	(identName.equalsIgnoreCase(fullAdminIdentName))
								{
									foundFullAdminsWithPrivsCount++;

									foundFullAdminPrivs	= true;
								}
							}
						}

						/*This only removes explicitly assigned permissions for the group.*/
						if	(foundFullAdminPrivs)
						{
							// With removal off, removePrivsFromFullAdminsCount stays 0 while found
							// objects are still counted.
							if	(doingPrivsRemoval)
							{
								removePrivsFromFullAdminsCount++;

								//Remove the read, write and delete privileges of the group.
								MetadataUtils.removeDataPrivs(smartObject, groupIfc, "ReadMetadata", "Read");
								// Each of the three privilege pairs is removed separately. Delete
								// is passed null as its second argument.
								MetadataUtils.removeDataPrivs(smartObject, groupIfc, "WriteMetadata", "Write");
								MetadataUtils.removeDataPrivs(smartObject, groupIfc, "Delete", null);

								//save the changes back to the object in the repository
								smartObject.update();
							}
						}
					}
				}

				/*Now, output the stats*/
				System.out.println("Found objects with " + fullAdminIdentName + " privs set: " + foundFullAdminsWithPrivsCount);
				System.out.println("Privileges removed for " + fullAdminIdentName + " from objects: " + removePrivsFromFullAdminsCount);
				// The result array order is fixed: total objects, objects with group privileges,
				// objects stripped. For example, {20, 3, 3} with removal on and {20, 3, 0} with it
				// off.
				System.out.println("Full object count: " + fullObjectCount);

				//Now, set up to return from this task
				insertInterTaskResult(ITRNAME_OBJECT_RELATED_COUNTS,
									new int[]	
				                           	{
												fullObjectCount, 
												foundFullAdminsWithPrivsCount, 
												removePrivsFromFullAdminsCount
				                           	});
			} 
			catch (Exception e)
			{
				// Any failure stops the remaining scan and skips the result. Objects already
				// updated earlier in the loop are not reverted here.
				throw new QueuingException("Failed to convert the objects properly", e);
			}
		}
	}
}
