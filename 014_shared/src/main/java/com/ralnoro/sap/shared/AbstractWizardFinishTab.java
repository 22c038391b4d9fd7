package com.ralnoro.sap.shared;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.sap.shared.descriptor.TableDescriptor;
import com.ralnoro.sap.shared.util.MethodInvocator;
import com.ralnoro.sap.shared.util.resource.IPropertyBundle;
import com.ralnoro.sap.shared.util.resource.PropertyBundleFactory;
import com.ralnoro.workspace.MessageUtil;
import com.ralnoro.workspace.OpRequestUI;
import com.ralnoro.workspace.WAWizardDialog;
import com.ralnoro.workspace.Workspace;
import com.ralnoro.workspace.WsAppServer;
import com.ralnoro.workspace.WsAppServerCodeException;
import com.ralnoro.workspace.WsAppServerFailException;
import com.ralnoro.workspace.WsAppServerLibraryException;
import com.ralnoro.workspace.visuals.WizardFinishTab;

import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.SQLException;

/**
 * This class does the finish work.
 */
public abstract class AbstractWizardFinishTab extends WizardFinishTab
{
   /**
    *  Creates the Group Tab Finish string, which shows the Checked Tables.
    *  This  is displayed in the Group Folder Summary Tab.
    * 
    *  @return  The text for the finish string.
    */
   public String createFinishString()
   {
      // Other tabs store "SelectedSAPTables". When it is null, the summary falls back to the
      // default finish string.
      TableDescriptor[] tables = (TableDescriptor[])this
            .getParentDialog().getWizardData("SelectedSAPTables"); 
      if (tables != null)
      {
         // Build the mountain of text in the summary field.
         StringBuffer finishString = new StringBuffer(200);
         finishString.append(PropertyBundleFactory.getPropertyBundle(AbstractWizardFinishTab.class)
                     .getString("SDGroupTab.FinishString.Title.txt"));
         finishString.append('\n');
         finishString.append('\n');
         for (int i = 0; i < tables.length; i++)
         {
            // Each table is written through its toString, one per line, after a title and a blank
            // line.
            finishString.append(tables[i]).append('\n');
         }
         return finishString.toString();
      }
      else
      {
         return super.createFinishString();
      }
   }
   /**
    *  Save the wizard settings in the metadata.
    *
    *  @param    bCheckBoxValue               whether to save to the model.
    *  @exception    MdException                  MD metadata exception.
    *  @exception    RemoteException              Java RMI exception.
    */
   public boolean doDataExchange(boolean bCheckBoxValue) throws
      MdException, RemoteException
   {
      // The superclass exchange runs first, and its result is returned unchanged whatever happens
      // with the metadata write.
      boolean rc = super.doDataExchange(bCheckBoxValue); 
      if (bCheckBoxValue)
      {
         IPropertyBundle thisBundle = PropertyBundleFactory.getPropertyBundle(AbstractWizardFinishTab.class);
         try
         {
            WAWizardDialog dlg = this.getParentDialog();
            TableDescriptor[] tables = (TableDescriptor[])dlg.getWizardData("SelectedSAPTables");
            // Metadata is written only when tables were selected or hierarchy or EFIDATAMODEL data
            // is present. Otherwise nothing is written and no log dialog appears.
            if (tables != null || dlg.getWizardData("HierarchyType")!= null || dlg.getWizardData("EFIDATAMODEL")!= null)
            {
               // Set up the progress dialog texts.
               String msg = thisBundle
                     .getString("SDGroupTab.progress.indicator.message.txt");
               String title = thisBundle
                     .getString("SDGroupTab.progress.indicator.title.txt");
               String cancel = thisBundle
                     .getString("SDGroupTab.progress.indicator.cancel.txt");
               OpRequestUI uiRequest = new OpRequestUI(Workspace
                     .getWorkspace(), msg, title, cancel);
         
               // Execute the Operation.
               uiRequest.setDelayBeforeProgressCancelDialog(1000);
               // writeMetadata is looked up by name with no arguments, so renaming it breaks this
               // call. A failed lookup surfaces as the NoSuchMethodException handled below.
               Runnable runnable = new MethodInvocator(this, "writeMetadata", null);
               uiRequest.execute(runnable);
               // Exceptions from writeMetadata are held by the invocator instead of propagating,
               // so they are checked after execute returns.
               if (((MethodInvocator) runnable).getException() != null)
               {
                  Exception ex = ((MethodInvocator) runnable).getException();
                  Workspace.getDefaultLogger().error("",ex);
                  // An MdException is not an app-server exception, so after this message it also
                  // reaches the generic error message below.
                  if (ex instanceof MdException)
                     MessageUtil.displayMetadataExceptionMessage((MdException)ex,"Writing");
                  if (ex instanceof WsAppServerCodeException || ex instanceof WsAppServerLibraryException)
                  {   
                     // Code and library errors open the SAS log together with the exception.
                     SASLogDialog.showLogDialog(
                           getParentDialog(),
                           getAppServer(), ex);
                  }
                  else // other exception show the message
                     MessageUtil.displayMessage(ex.getLocalizedMessage(),thisBundle.getString("Common.ErrorWritingMetadata.txt"),javax.swing.JOptionPane.ERROR_MESSAGE);
                     // No Log available.
               }
               else
               {
                  // show log window. 
                  SASLogDialog.showLogDialog(this.getParentDialog(), this.getAppServer(), false);
               }
            }
         }
         catch (NoSuchMethodException nsme)
         {
            Workspace.getDefaultLogger().error("",nsme);
            MessageUtil.displayMessage(nsme.getMessage(),javax.swing.JOptionPane.ERROR_MESSAGE);
         }
      }
      return rc;
   }
   /**
    * Abstract method to write the metadata - subclass supplies this method.
    *
    * @exception WsAppServerFailException thrown if there was a remote communications error.
    * @exception WsAppServerCodeException thrown if there was a code compilation problem.
    * @exception WsAppServerLibraryException thrown if sas system error.
    * @exception MdException thrown if metadata error.
    * @exception RemoteException thrown if Java remote error occurred.
    * @exception SQLException            thrown if a database error occurred.
    * @exception IOException             thrown if input/output exception occurred.
    */
   public abstract void writeMetadata()
      throws WsAppServerFailException, WsAppServerCodeException,
      WsAppServerLibraryException, MdException, RemoteException, SQLException, IOException;
 
   /**
    * Returns the wizard dialog that this WizardAction belongs to.
    *
    * @return   WAWizardDialog
    */
   protected WAWizardDialog getParentDialog()
   {
      // This assumes the top-level ancestor is a WAWizardDialog; any other ancestor causes a
      // ClassCastException.
      return (WAWizardDialog) this.getTopLevelAncestor();
   }

   /**
    * Convenience method to return the connected app server.
    *
    * @return   WsAppServer
    */
   protected WsAppServer getAppServer()
   {
      // Returns null when no "AppServer" entry was stored in the wizard data.
      return (WsAppServer)this.getParentDialog().getWizardData("AppServer");
   }

   /**
    * Returns the sap wizard context.
    *
    * @return   SAPWizardContext
    */
   protected SAPWizardContext getSAPWizardContext()
   {
      // The key matches the one written by AbstractWizardBase.initializeWizardData.
      return (SAPWizardContext)this.getParentDialog().getWizardData("SAPContext");
   }
   
   /**
    * Convenience method to return the repository's object store
    *
    * @return   MdObjectStore
    */
   protected MdObjectStore getObjectStore()
   {
      return (MdObjectStore)this.getParentDialog().getWizardData("OBJECTSTORE");
   }
}
