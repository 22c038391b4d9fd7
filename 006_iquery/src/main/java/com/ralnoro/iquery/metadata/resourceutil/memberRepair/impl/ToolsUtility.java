package com.ralnoro.iquery.metadata.resourceutil.memberRepair.impl;

import com.ralnoro.iquery.IQueryServicesRuntimeException;

/**
 * Makes the repair tools.
 */
public final class ToolsUtility {

	private static final ToolsUtility _instance = new ToolsUtility();

	private ToolsUtility() {
	}

	public static ToolsUtility getInstance() {
		return _instance;
	}

	/**
	 * @param toolClass the class of the tool, an {@link OrphanToolGenericInterface} with a public
	 *            no-argument constructor
	 * @return a new tool of that class
	 */
	public OrphanToolGenericInterface getRequestTool(Class toolClass) {
		try {
			return (OrphanToolGenericInterface) toolClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IQueryServicesRuntimeException(e);
		}
	}
}
