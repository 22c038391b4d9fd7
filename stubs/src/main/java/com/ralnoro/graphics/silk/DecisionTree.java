/* Stand-in for the vendor platform's decision tree chart component (see README, "Stand-ins"). */
package com.ralnoro.graphics.silk;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/** A chart component that shows a decision tree; its nodes are child components. */
public class DecisionTree extends JPanel {
	private static final long serialVersionUID = 1L;

	public DecisionTree() {
		super(new BorderLayout());
	}
}
