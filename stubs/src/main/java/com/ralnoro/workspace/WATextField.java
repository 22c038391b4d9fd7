/* Stand-in for the workspace framework's WATextField: a text field with a character limit (see README, "Stand-ins"). */
package com.ralnoro.workspace;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.AbstractDocument;

/**
 * A text field that takes at most {@link #setMaxCharacters(int)} characters.
 */
public class WATextField extends JTextField
{
	private static final long serialVersionUID = 1L;
	private int m_iMax = Integer.MAX_VALUE;
	private int m_iBehavior;

	public WATextField()
	{
		super();
		((AbstractDocument)getDocument()).setDocumentFilter(new DocumentFilter()
		{
			public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException
			{
				replace(fb, offset, 0, text, attr);
			}

			public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException
			{
				int room = m_iMax - (fb.getDocument().getLength() - length);
				if (text != null && text.length() > room)
					text = text.substring(0, Math.max(room, 0));
				super.replace(fb, offset, length, text, attrs);
			}
		});
	}

	/** @param behavior how the field treats its text; kept with the field. */
	public void setBehavior(int behavior)
	{
		m_iBehavior = behavior;
	}

	public void setMaxCharacters(int max)
	{
		m_iMax = max;
	}
}
