/* Stand-in for the framework's CompoundIcon: several icons drawn side by side (or overlapping with a negative gap) as one (see README, "Stand-ins"). */
package com.ralnoro.swing.visuals;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Icons laid out left to right with a gap between them (negative: they overlap). In reverse order
 * the last icon is drawn first, so the first one ends up on top.
 */
public class CompoundIcon implements Icon
{
	private final Icon[] m_icons;
	private int m_iGap;
	private boolean m_bReverse;

	public CompoundIcon(Icon[] icons)
	{
		m_icons = icons.clone();
	}

	public void setIconGap(int gap)
	{
		m_iGap = gap;
	}

	public void setReverseOrder(boolean b)
	{
		m_bReverse = b;
	}

	public int getIconWidth()
	{
		int w = 0;
		for (int i = 0; i < m_icons.length; i++)
			w = Math.max(w, offset(i) + m_icons[i].getIconWidth());
		return w;
	}

	public int getIconHeight()
	{
		int h = 0;
		for (Icon icon : m_icons)
			h = Math.max(h, icon.getIconHeight());
		return h;
	}

	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		int h = getIconHeight();
		for (int n = 0; n < m_icons.length; n++)
		{
			int i = m_bReverse ? m_icons.length - 1 - n : n;
			m_icons[i].paintIcon(c, g, x + offset(i), y + (h - m_icons[i].getIconHeight()) / 2);
		}
	}

	/** x of icon i: the widths and gaps of the icons before it (never left of 0). */
	private int offset(int i)
	{
		int x = 0;
		for (int k = 0; k < i; k++)
			x += m_icons[k].getIconWidth() + m_iGap;
		return Math.max(x, 0);
	}
}
