/* Stand-in for the workspace framework's WsUIUtilities: small factories for labels and buttons (see README, "Stand-ins"). */
package com.ralnoro.workspace;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;

/**
 * Widget factories.
 */
public class WsUIUtilities
{
	private WsUIUtilities()
	{
	}

	/** @return a label with the text, set as the label for the component. */
	public static JLabel createLabelForComponent(Component component, String text)
	{
		JLabel label = new JLabel(text);
		label.setLabelFor(component);
		return label;
	}

	/** @return a button that shows the action's name (no icon). */
	public static JButton createTextButton(Action action)
	{
		JButton button = new JButton(action);
		button.setIcon(null);
		return button;
	}
}
