/*
 * Fixed set of six node states built on EnumeratedType, each with an ordinal from 1 to 6 and a
 * string code. The private constructor lets no other class create further states.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.project.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.EnumeratedType;

import java.util.Locale;

/**
 * State of a project node.
 */
public class ProjectNodeStatus extends EnumeratedType {
	private static final long serialVersionUID = 16448L;

	public static final ProjectNodeStatus READY = new ProjectNodeStatus(1, "READY");
	public static final ProjectNodeStatus NOT_READY = new ProjectNodeStatus(2, "NOT_READY");
	public static final ProjectNodeStatus UPDATING = new ProjectNodeStatus(3, "UPDATING");
	public static final ProjectNodeStatus OUTDATED_DEF = new ProjectNodeStatus(4, "OUTDATED_DEF");
	public static final ProjectNodeStatus OUTDATED_DATA = new ProjectNodeStatus(5, "OUTDATED_DATA");
	public static final ProjectNodeStatus ERROR = new ProjectNodeStatus(6, "ERROR");

	private ProjectNodeStatus(int ord, String strRep) {
		super(ord, strRep);
	}

	/**
	 * Builds the resource key from the class name and the requested key. For the key READY, it
	 * looks up ProjectNodeStatus.READY.txt in the given locale.
	 */
	protected String getStringResource(String rbKey, Locale locale) {
		return RB.getStringResource("ProjectNodeStatus." + rbKey + ".txt", locale);
	}
}
