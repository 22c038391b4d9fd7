/*
 * Specializes the workspace log dialog for the SAP wizards and adds static helpers that show a
 * message and let the user see a server's SAS log. Every showLogDialog overload builds an array of
 * message strings and passes it to internalShowLogDialog, which joins them with spaces. It then
 * picks one of two paths by option type. For default, information and question types the log view
 * is embedded below the message. Otherwise an error prompt is shown and the full log dialog opens
 * only on the first answer. Texts come from resource bundles found through a class object cached
 * in a static field.
 */
package com.ralnoro.sap.shared;

import com.ralnoro.sap.shared.util.resource.IPropertyBundle;
import com.ralnoro.sap.shared.util.resource.PropertyBundleFactory;
import com.ralnoro.workspace.MessageUtil;
import com.ralnoro.workspace.WARootPane;
import com.ralnoro.workspace.WAdminResource;
import com.ralnoro.workspace.WsAppServer;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

public class SASLogDialog extends com.ralnoro.workspace.visuals.SASLogDialog
{
	/**
	 * Filled by classForName on first use and reused for every later bundle lookup in this class.
	 */
	static Class sasLogDialogClass;
	
	public SASLogDialog(Dialog dlgOwner, String sTitle, boolean bModal, WsAppServer server) {
		super(dlgOwner, sTitle, bModal, server);
	}
	
	public SASLogDialog(Frame dlgOwner, String sTitle, boolean bModal, WsAppServer server) {
		super(dlgOwner, sTitle, bModal, server);
	}

	protected void initialize()
	{
		super.initialize();
		setHelpProduct(WizardConstants.HELP_PRODUCT);
        setHelpTopic("r3_dia_viewsaslog");
	}
	
	/**
	 * Rebuilds the buttons after the inherited layout: OK goes first and Help last. Cancel is
	 * hidden, detached from this listener and removed, so OK is the only closing button and
	 * becomes the Enter-key default.
	 */
	protected void updateButtonsPanel() 
	{
		super.updateButtonsPanel();
		m_pnlButtons.add(m_btnOk, 0);
		m_pnlButtons.add(m_btnHelp);
		setCancelButtonVisible(false);
		m_btnCancel.removeActionListener(this);
		m_pnlButtons.remove(m_btnCancel);
		((WARootPane)getRootPane()).setRealDefaultButton(m_btnOk);
	}
	
	public void actionPerformed(ActionEvent e)
	{
		Object oSrc = e.getSource();
		
		// If onOK rejects, the event falls through to the inherited handler instead of closing the
		// dialog.
		if (oSrc == m_btnOk && onOK())
		{
	        dispose();
		}
		else if (oSrc == m_btnHelp)
		{
			onHelp();
		}
		else
			super.actionPerformed(e);
	}

	public static void showLogDialog(Dialog parent, WsAppServer server, int optionType, Object[] optionMsgs, String optionTitle, String logTitle)
	{
		internalShowLogDialog(parent, server, optionType, optionMsgs, optionTitle, logTitle);
	}

    public static void showLogDialog(Dialog parent, WsAppServer server, int optionType, Object message, String optionTitle, String logTitle) 
    {
    	// Non-informational types get a second entry asking whether to view the log. For example,
    	// YES_NO_OPTION gives [message, prompt], while INFORMATION_MESSAGE gives just [message].
    	int num = 2;
    	if (optionType == JOptionPane.DEFAULT_OPTION ||
        	optionType == JOptionPane.INFORMATION_MESSAGE ||
        	optionType == JOptionPane.QUESTION_MESSAGE )
    	{
    		num = 1; 
    	}
    	Object [] optionMsg = new Object[num];
    	optionMsg[0] = message;
    	
    	if (optionType != JOptionPane.DEFAULT_OPTION &&
    		optionType != JOptionPane.INFORMATION_MESSAGE &&
    		optionType != JOptionPane.QUESTION_MESSAGE )
    	{
        	IPropertyBundle pb = PropertyBundleFactory.getPropertyBundle((sasLogDialogClass == null) ? (sasLogDialogClass = classForName("com.ralnoro.sap.shared.SASLogDialog")) : sasLogDialogClass);
        	optionMsg[1] = pb.getString("SASLogDialog.message.view.log.txt");
    	}
        internalShowLogDialog(parent, server, optionType, optionMsg, optionTitle, logTitle);
    }

    public static void showLogDialog(Frame parent, WsAppServer server, int optionType, Object[] optionMsgs, String optionTitle, String logTitle)
    {
		internalShowLogDialog(parent, server, optionType, optionMsgs, optionTitle, logTitle);
	}
    
    /**
     * 
     * @param parent
     * @param server
     * @param e
     */
    public static void showLogDialog(Dialog parent, WsAppServer server, Exception e)
    {
       	IPropertyBundle pb = PropertyBundleFactory.getPropertyBundle((sasLogDialogClass == null) ? (sasLogDialogClass = classForName("com.ralnoro.sap.shared.SASLogDialog")) : sasLogDialogClass);
           	
		String title = pb.getString("SASLogDialog.codeexecution.title.txt");
		Object [] msgs = new Object[] {
			pb.getString("SASLogDialog.failure.message.txt"),
			e.getLocalizedMessage(),
			pb.getString("SASLogDialog.message.view.log.txt")
			};
		
    	// Some exceptions have no localized text, so the plain message is used in its place.
    	if (msgs[1] == null)
    		msgs[1] = e.getMessage();
    	
       	// A Yes/No prompt lets the user choose whether to open the log; passing null selects the
       	// default log title.
       	internalShowLogDialog(parent, server, JOptionPane.YES_NO_OPTION, msgs, title, null);
    }
    
    /**
     * 
     * @param parent
     * @param server
     * @param isFailure
     */
    public static void showLogDialog(Dialog parent, WsAppServer server, boolean isFailure)
    {
       	IPropertyBundle pb = PropertyBundleFactory.getPropertyBundle((sasLogDialogClass == null) ? (sasLogDialogClass = classForName("com.ralnoro.sap.shared.SASLogDialog")) : sasLogDialogClass);
           	
		String title = pb.getString("SASLogDialog.codeexecution.title.txt");

		Object [] msgs;
       	int type;

       	// Failure asks a Yes/No question about viewing the log. Success uses QUESTION_MESSAGE,
       	// which the shared path treats as informational, so the log appears directly under the
       	// success text.
       	if (isFailure)
		{
       		msgs = new Object[] {
       				pb.getString("SASLogDialog.failure.message.txt"),
       				pb.getString("SASLogDialog.message.view.log.txt")
       				};
			type = JOptionPane.YES_NO_OPTION;
		}
       	else
		{
       		msgs = new Object[] {
       				pb.getString("SASLogDialog.success.message.txt"),
       				};
       		type = JOptionPane.QUESTION_MESSAGE;
		}
		
       	internalShowLogDialog(parent, server, type, msgs, title, null);
    }
	
    private static void internalShowLogDialog(Window parent, WsAppServer server, int optionType, Object [] optionMsgs, String optionTitle, String logTitle)
    {
    	WAdminResource bundle = new WAdminResource((sasLogDialogClass == null) ? (sasLogDialogClass = classForName("com.ralnoro.sap.shared.SASLogDialog")) : sasLogDialogClass);
        if (logTitle == null)
        	logTitle = bundle.getString("SASLogDialog.ShowLog.Title.txt");
        
        StringBuilder message = new StringBuilder();
    	// Each entry must be a String because of the cast. For example, ["Failed.", "View log?"]
    	// becomes "Failed. View log?".
    	for (int i=0; i<optionMsgs.length; i++)
    	{
    		if (i > 0) 
    			message.append(" ");
    		message.append((String)optionMsgs[i]);
    	}

        SASLogDialog dlg = null;
        if (optionType == JOptionPane.DEFAULT_OPTION ||
    		optionType == JOptionPane.INFORMATION_MESSAGE ||
    		optionType == JOptionPane.QUESTION_MESSAGE )
        {
	        if (parent instanceof Dialog)
	            dlg = new SASLogDialog((Dialog)parent, logTitle, true, server);
	        else
	            dlg = new SASLogDialog((Frame)parent, logTitle, true, server);
	        
	        // This dialog is never shown on this path; only its log view is sized to 375 by 300
	        // and handed to the details message.
	        dlg.initialize();
        	dlg.m_logView.setPreferredSize(new Dimension(375, 300));
        	
        	MessageUtil.displayDetailsMessage(message.toString(), optionTitle, optionType, JOptionPane.DEFAULT_OPTION, dlg.m_logView);
        }
        else
        {
	    	int decision = MessageUtil.displayMessage(message.toString(), optionTitle, optionType, JOptionPane.ERROR_MESSAGE);
	        
	        // A result of 0 is JOptionPane's value for Yes or OK, so only that answer opens the
	        // modal log dialog. show() blocks until the user closes it.
	        if (decision == 0) {
		        if (parent instanceof Dialog)
		            dlg = new SASLogDialog((Dialog)parent, logTitle, true, server);
		        else
		            dlg = new SASLogDialog((Frame)parent, logTitle, true, server);
	            dlg.show();
	        }
	    }
        
        // Disposal runs on both paths, so the window created only to supply an embedded log view
        // is released too.
        if (dlg != null) dlg.dispose();
        dlg = null;
    }

    /**
     * Wraps the checked ClassNotFoundException in an unchecked NoClassDefFoundError with the
     * original as its cause, so callers need no try block.
     */
    static Class classForName(String className)
    {
        try {
          return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
          throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
