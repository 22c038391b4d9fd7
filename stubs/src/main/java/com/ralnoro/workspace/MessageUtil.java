/* Stand-in for the workspace framework's MessageUtil: message dialogs over the main frame, each message also logged (see README, "Stand-ins"). */
package com.ralnoro.workspace;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.ServiceException;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

/**
 * Shows messages in dialogs owned by the workspace frame (when it is showing). Message types and
 * option types are those of JOptionPane.
 */
public class MessageUtil
{
	private static final WAdminResource s_bundle = new WAdminResource(MessageUtil.class);

	private MessageUtil()
	{
	}

	private static Component owner()
	{
		Workspace ws = Workspace.getWorkspace();
		return ws != null && ws.isShowing() ? ws : null;
	}

	private static String title(int messageType)
	{
		return s_bundle.getString(messageType == JOptionPane.ERROR_MESSAGE ? "MessageUtil.Error.title.txt"
				: messageType == JOptionPane.WARNING_MESSAGE ? "MessageUtil.Warning.title.txt" : "MessageUtil.Message.title.txt");
	}

	private static void log(String message, int messageType)
	{
		if (messageType == JOptionPane.ERROR_MESSAGE)
			Workspace.getDefaultLogger().error(message);
		else
			Workspace.getDefaultLogger().info(message);
	}

	/** Shows the message with an OK button. */
	public static int displayMessage(String message, int messageType)
	{
		return displayMessage(message, title(messageType), JOptionPane.DEFAULT_OPTION, messageType);
	}

	public static int displayMessage(String message, String title, int messageType)
	{
		return displayMessage(message, title, JOptionPane.DEFAULT_OPTION, messageType);
	}

	/**
	 * @return the index of the button chosen (0 is the first: OK or Yes), or -1 when closed.
	 */
	public static int displayMessage(String message, String title, int optionType, int messageType)
	{
		log(message, messageType);
		return JOptionPane.showConfirmDialog(owner(), message, title != null ? title : title(messageType), optionType, messageType);
	}

	/**
	 * Shows the message with the details component under it.
	 */
	public static int displayDetailsMessage(String message, String title, int messageType, int optionType, Component details)
	{
		log(message, messageType);
		Object[] content = { message, details instanceof JScrollPane ? details : new JScrollPane(details) };
		return JOptionPane.showConfirmDialog(owner(), content, title != null ? title : title(messageType), optionType, messageType);
	}

	/**
	 * Shows a metadata server error that happened while the action (such as "Writing") was done.
	 */
	public static void displayMetadataExceptionMessage(MdException e, String action)
	{
		Workspace.getDefaultLogger().error("Metadata error (" + action + ")", e);
		displayMessage(s_bundle.formatString("MessageUtil.Metadata.fmt.txt", action, e.getLocalizedMessage()), JOptionPane.ERROR_MESSAGE);
	}

	public static void displayServiceExceptionMessage(ServiceException e)
	{
		Workspace.getDefaultLogger().error("Service error", e);
		displayMessage(s_bundle.formatString("MessageUtil.Service.fmt.txt", e.getLocalizedMessage()), JOptionPane.ERROR_MESSAGE);
	}
}
