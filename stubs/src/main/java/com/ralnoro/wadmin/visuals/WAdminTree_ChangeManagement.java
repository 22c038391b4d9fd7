/* Stand-in for the workspace framework's WAdminTree_ChangeManagement: the change-management tree's setting for its actions (see README, "Stand-ins"). */
package com.ralnoro.wadmin.visuals;

/**
 * Change-management tree settings.
 */
public class WAdminTree_ChangeManagement
{
	private static boolean s_bNewStyleActions;

	private WAdminTree_ChangeManagement()
	{
	}

	/** Chooses the new style of the check-in/check-out actions. */
	public static void setNewStyleActions(boolean b)
	{
		s_bNewStyleActions = b;
	}
}
