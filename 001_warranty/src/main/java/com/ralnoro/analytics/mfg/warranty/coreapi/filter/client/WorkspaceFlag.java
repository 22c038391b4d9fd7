/*
 * Defines a fixed set of eight workspace flags as enumerated constants, with static tests that
 * group them. Each public test pairs a workspace's main flag with its hidden or component flag.
 * The package-private test picks the four flags of component-only filters. All tests call equals
 * on a constant, so a null flag gives false.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.filter.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.EnumeratedType;

import java.util.Locale;

/**
 * The workspace a data filter belongs to. The *_COMP flags mark filters that exist only as a
 * component of another object in that workspace.
 */
public class WorkspaceFlag extends EnumeratedType {
	private static final long serialVersionUID = 16448L;

	/**
	 * Ordinals run from 1 to 8, and each string form equals the constant's name. The constructor
	 * is private, so no other flags can be made.
	 */
	public static final WorkspaceFlag FILTER_WORKSPACE = new WorkspaceFlag(1, "FILTER_WORKSPACE");
	public static final WorkspaceFlag FILTER_WORKSPACE_HIDDEN = new WorkspaceFlag(2, "FILTER_WORKSPACE_HIDDEN");
	public static final WorkspaceFlag PROJECT_WORKSPACE_DN = new WorkspaceFlag(3, "PROJECT_WORKSPACE_DN");
	public static final WorkspaceFlag PROJECT_WORKSPACE_COMP = new WorkspaceFlag(4, "PROJECT_WORKSPACE_COMP");
	public static final WorkspaceFlag REPORT_WORKSPACE = new WorkspaceFlag(5, "REPORT_WORKSPACE");
	public static final WorkspaceFlag REPORT_WORKSPACE_COMP = new WorkspaceFlag(6, "REPORT_WORKSPACE_COMP");
	public static final WorkspaceFlag EI_WORKSPACE = new WorkspaceFlag(7, "EI_WORKSPACE");
	public static final WorkspaceFlag EI_WORKSPACE_COMP = new WorkspaceFlag(8, "EI_WORKSPACE_COMP");

	private WorkspaceFlag(int ord, String strRep) {
		super(ord, strRep);
	}

	public static boolean isFilterWorkspaceFlag(WorkspaceFlag f) {
		return FILTER_WORKSPACE.equals(f) || FILTER_WORKSPACE_HIDDEN.equals(f);
	}

	public static boolean isProjectWorkspaceFlag(WorkspaceFlag f) {
		return PROJECT_WORKSPACE_DN.equals(f) || PROJECT_WORKSPACE_COMP.equals(f);
	}

	public static boolean isReportWorkspaceFlag(WorkspaceFlag f) {
		return REPORT_WORKSPACE.equals(f) || REPORT_WORKSPACE_COMP.equals(f);
	}

	public static boolean isEIWorkspaceFlag(WorkspaceFlag f) {
		return EI_WORKSPACE.equals(f) || EI_WORKSPACE_COMP.equals(f);
	}

	/**
	 * True for the flags of filters that only exist as a component of another object.
	 */
	static boolean isComponentOnlyFlag(WorkspaceFlag f) {
		// FILTER_WORKSPACE_HIDDEN counts here, but PROJECT_WORKSPACE_DN does not, even though
		// isProjectWorkspaceFlag accepts it.
		return FILTER_WORKSPACE_HIDDEN.equals(f) || PROJECT_WORKSPACE_COMP.equals(f) || REPORT_WORKSPACE_COMP.equals(f)
			|| EI_WORKSPACE_COMP.equals(f);
	}

	/**
	 * Returns null for every key and locale, so these flags supply no resource text.
	 */
	protected String getStringResource(String rbKey, Locale locale) {
		return null;
	}
}
