/* Stand-in for the workspace framework's ChangeProfileActionInterface: the application's callback for changing the metadata profile (see README, "Stand-ins"). */
package com.ralnoro.workspace;

/**
 * Called by the workspace's "Change Profile" action.
 */
public interface ChangeProfileActionInterface
{
	void changeProfile();
}
