/* Stand-in for the vendor platform's chart layout region (a panel holding several charts) (see README, "Stand-ins"). */
package com.ralnoro.graphics.silk;

import java.awt.GridLayout;

import javax.swing.JPanel;

/** A panel that lays out the charts added to it side by side. */
public class LayoutRegion extends JPanel {
	private static final long serialVersionUID = 1L;

	public LayoutRegion() {
		super(new GridLayout(1, 0));
	}
}
