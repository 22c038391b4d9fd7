package com.ralnoro.analytics.mfg.warranty.core.project;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.RetrievalFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.RetrievalFilterType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectDescriptorFactory;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.RemoteProjectWorkspaceInterface;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.Report;

import java.util.List;

/*
 *  Remote interface to a SAS/Warranty workspace.
 * 
 */
public class 
RemoteProjectWorkspaceImpl
    implements RemoteProjectWorkspaceInterface
    {
    private static final long serialVersionUID = 0x00004040;
    
    public RemoteProjectWorkspaceImpl()
        {
        } // constructor
    
    //===========================================================================
    /**
     * Allocates a new project descriptor, built by a <code>ProjectDescriptorFactory</code> from the projects the
     * session user owns.
     * 
     * @param sessionInfo client's session information
     * @return new project descriptor for client creation logic.
     */
    //--------------------------------------------------------------------------------------------------------------------------------
    public ProjectDescriptor
    newProjectDescriptor(
        SessionInfo  sessionInfo
        )
        throws WarrantyException
        {
        //  Collect the project names in use and pass the list to the ProjectDescriptorFactory's constructor.  The factory will 
        //  choose an available default project name and create a complete ProjectDescriptor.
        List                    existingProjects    =   this.getProjectDescriptors(sessionInfo, new RetrievalFilter(RetrievalFilterType.I_OWN));     
        // Only projects the session user owns are listed, so the factory avoids names among those
        // projects only.
        ProjectDescriptorFactory   factory =   new ProjectDescriptorFactory(existingProjects);
        ProjectDescriptor       pd      =   factory.create();

        return pd;
        } // newProjectDescriptor
    //--------------------------------------------------------------------------------------------------------------------------------

    public ProjectDescriptor
    createProject(
        SessionInfo         sessionInfo, 
        ProjectDescriptor   pd
        )
        throws WarrantyException
        {
        PersistProjectCommand   cmd =   new PersistProjectCommand(sessionInfo, pd, true);    //  Create from scratch
        
        return (ProjectDescriptor)cmd.execute();
        } // createProject
    //--------------------------------------------------------------------------------------------------------------------------------
    
    public ID
    createProject(
        SessionInfo         sessionInfo, 
        ProjectDescriptor   pd,
        Report              report
        )
        throws WarrantyException
        {
        BaseCommand             cmd     =   new PersistProjectCommand(sessionInfo, pd, false);   //  Disable creating from scratch
        ProjectDescriptor       descriptor  =   (ProjectDescriptor) cmd.execute();
        // The project is opened only to add the report and is closed again before returning.
        RemoteProjectImpl       project     =   RemoteProjectImpl.getProject(sessionInfo, descriptor.getId());
        
        // The report is added after the project is persisted, because it needs the ID taken from
        // the stored descriptor.
        try
            {
            project.addReport(sessionInfo, report);
            }
        finally
            {
            project.close(sessionInfo);
            }
        
        return descriptor.getId();
        } // createProject
    //--------------------------------------------------------------------------------------------------------------------------------

    
    public ID
    createProject(
        SessionInfo         sessionInfo, 
        ProjectDescriptor   pd,
        ID                  runGroupId,
        ID                  alertId,
        EIType              eiType       
        )
        throws WarrantyException
        {
        BaseCommand             cmd     =   new PersistProjectCommand(sessionInfo, pd, false);   //  Disable creating from scratch
        ProjectDescriptor       descriptor  =   (ProjectDescriptor) cmd.execute();
        
        // The alert command needs the new project's ID, so it must run after the persist command.
        cmd =   new AddEmergingIssueAlertToProjectCommand(sessionInfo, descriptor.getId(), runGroupId, alertId, eiType);
        
        ID  eiDataNodeId    =   (ID) cmd.execute();
        
        // Returns the project ID, not the data node ID produced by the alert command.
        return descriptor.getId();
        } // createProject
    //--------------------------------------------------------------------------------------------------------------------------------
    


    //===========================================================================
    /**
    * Returns whether the project can be obtained for this session.
    */
    //--------------------------------------------------------------------------------------------------------------------------------
    public boolean
    isValidProject(
        SessionInfo sessionInfo,
        ID          pid
        )
        throws WarrantyException
        {
        boolean 			isValid	=	false;
		// A project is valid only when this returns non-null. A WarrantyException from the lookup
		// propagates instead of yielding false.
		RemoteProjectImpl	project	=	RemoteProjectImpl.getProject(sessionInfo, pid);
			
		if (
			(project != null)
			)
			{
        	isValid	=	true;
        	}
        
        return isValid;        
        } // isValidProject
    //--------------------------------------------------------------------------------------------------------------------------------
    
    
    //===========================================================================
    /**
    * Deletes a Project. Provides a top level delete command.
    * 
    * @param sessionInfo    SAS/Warranty session information
    * @param pid            project identifier
    * @throws WarrantyException 
    */
    //--------------------------------------------------------------------------------------------------------------------------------
    
    public void
    deleteProject(
        SessionInfo sessionInfo,
        ID pid
        )
        throws WarrantyException
        {
    	// Delegates straight to RemoteProjectImpl. Whether the project is open is not checked
    	// here.
    	RemoteProjectImpl.deleteProject(sessionInfo, pid);
        } // deleteProject
    //--------------------------------------------------------------------------------------------------------------------------------
    
    
    //===========================================================================
    /**
     * Get all of the project descriptors associated with the session user and matching the <code>RetrievalFilter</code>.
     *
     * @param rf specifies which projects to retrieve.
     * @return	a list of <code>ProjectDescriptor</code> objects, one for each SAS/Warranty project associated with the SAS
     *				user.
     * @throws   WarrantyException 
     * @see RetrievalFilter
     * @see ProjectDescriptor
     */
    //--------------------------------------------------------------------------------------------------------------------------------
    public List
    getProjectDescriptors(
            SessionInfo		sessionInfo,
            RetrievalFilter	rf
            )
            throws WarrantyException
            {
        FetchProjectDescriptorCommand 	cmd = new FetchProjectDescriptorCommand(sessionInfo, rf);
        
        List<ProjectDescriptor>		descriptorsList	= (List<ProjectDescriptor>) cmd.execute();
        
        // Flags are set on the fetched list before it is returned, so every caller,
        // newProjectDescriptor included, gets descriptors with them set.
        RemoteProjectImpl.setActiveProjectFlags( descriptorsList );
        
        return descriptorsList;
            } // getProjectDescriptors
    //--------------------------------------------------------------------------------------------------------------------------------
    
    /**
     * Closes the workspace by closing all projects opened by the given session.
     * 
     * @param sessionId     SAS/Warranty session information
     */
    //--------------------------------------------------------------------------------------------------------------------------------
    public void
    close(
        SessionInfo	sessionId
        ) 
        {
    	// Check to see if any projects are open in this session and if so, close them
    	RemoteProjectImpl.closeProjectsOpenedBySession(sessionId);
        } // close
    //--------------------------------------------------------------------------------------------------------------------------------
    }  // RemoteProjectWorkspaceImpl
