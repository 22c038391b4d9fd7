package com.ralnoro.analytics.mfg.queue.infoserv;

import com.ralnoro.analytics.mfg.queueapi.client.IdentityInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * An identity of the metadata server linked to its members: a group or role lists the people,
 * groups and roles that belong to it, so a whole user-group-role graph hangs off one root.
 */
public class LinkedIdentityInfo extends IdentityInfo {
	private static final long serialVersionUID = 1L;

	private final List<LinkedIdentityInfo> _children = new ArrayList<LinkedIdentityInfo>();

	public LinkedIdentityInfo(String metadataId, String name, String displayName, boolean isGroup, boolean isRole) {
		super(metadataId, name, displayName, isGroup, isRole);
	}

	/**
	 * @return the members of this group or role (empty for a person); the list is live
	 */
	public List getChildren() {
		return _children;
	}

	/**
	 * Adds a member to this group or role.
	 */
	public void addChild(LinkedIdentityInfo child) {
		_children.add(child);
	}
}
