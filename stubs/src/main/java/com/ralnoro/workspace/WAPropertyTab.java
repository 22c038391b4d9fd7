/* Stand-in for the workspace framework's WAPropertyTab: a tab of a properties or wizard dialog that moves its data between the widgets and the store (see README, "Stand-ins"). */
package com.ralnoro.workspace;

import com.ralnoro.metadata.remote.MdException;

import java.awt.Component;
import java.rmi.RemoteException;

/**
 * A dialog tab. The dialog calls {@link #doDataExchange(boolean)}: false fills the widgets from the
 * store ({@link #moveDataToView()}), true writes them back ({@link #moveDataToStore()}). A wizard's
 * finish tab shows the {@link #createFinishString()} of every tab.
 */
public class WAPropertyTab extends WAPanel
{
	private static final long serialVersionUID = 1L;
	private String m_helpProduct;
	private String m_helpTopic;

	public void setHelpProduct(String product)
	{
		m_helpProduct = product;
	}

	public void setHelpTopic(String topic)
	{
		m_helpTopic = topic;
	}

	String getHelpProduct()
	{
		return m_helpProduct;
	}

	String getHelpTopic()
	{
		return m_helpTopic;
	}

	/** @return this tab's part of the wizard summary; empty here. */
	public String createFinishString()
	{
		return "";
	}

	/**
	 * @param bSaveToModel true to write the widgets to the store, false to fill them from it.
	 * @return true when the exchange was done.
	 */
	public boolean doDataExchange(boolean bSaveToModel) throws MdException, RemoteException
	{
		if (bSaveToModel)
			moveDataToStore();
		else
			moveDataToView();
		return true;
	}

	/** Writes the widgets to the store; nothing here. */
	public void moveDataToStore() throws MdException, RemoteException
	{
	}

	/** Fills the widgets from the store; nothing here. */
	public void moveDataToView() throws MdException, RemoteException
	{
	}

	/** @return the component that gets the focus when the tab shows, or null. */
	public Component getDefaultFocusComponent()
	{
		return null;
	}

	/** Called when the dialog closes, to let go of what the tab holds. */
	public void saveSettingsAndCleanUp()
	{
	}

	/** Called by the wizard each time this tab becomes the current one. */
	protected void tabShown()
	{
	}
}
