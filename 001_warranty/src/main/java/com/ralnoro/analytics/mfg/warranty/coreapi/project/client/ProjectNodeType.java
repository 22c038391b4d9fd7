/*
 * Three node kinds built on EnumeratedType, with ordinals 1 to 3. ProjectNode subclasses return
 * them from getNodeType, and ProjectTreeHelper compares against DATA_NODE.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.project.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.EnumeratedType;

import java.util.Locale;

/**
 * Kinds of project nodes: the (invisible) root, data nodes and analysis nodes.
 */
public class ProjectNodeType extends EnumeratedType {
	private static final long serialVersionUID = 16448L;

	public static final ProjectNodeType ROOT_NODE = new ProjectNodeType(1, "ROOT_NODE");
	public static final ProjectNodeType DATA_NODE = new ProjectNodeType(2, "DATA_NODE");
	public static final ProjectNodeType ANALYSIS_NODE = new ProjectNodeType(3, "ANALYSIS_NODE");

	private ProjectNodeType(int ord, String strRep) {
		super(ord, strRep);
	}

	/**
	 * For the key DATA_NODE, the label comes from ProjectNodeType.DATA_NODE.txt in the given
	 * locale.
	 */
	protected String getStringResource(String rbKey, Locale locale) {
		return RB.getStringResource("ProjectNodeType." + rbKey + ".txt", locale);
	}
}
