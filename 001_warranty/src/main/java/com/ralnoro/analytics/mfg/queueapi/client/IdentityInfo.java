package com.ralnoro.analytics.mfg.queueapi.client;

import com.ralnoro.analytics.mfg.queue.infoserv.LinkedIdentityInfo;

import java.io.Serializable;

/**
 * A person, group or role of the metadata server as handed to clients, with the read, write
 * and delete permission states it holds on one object. A state is 1 when granted, 0 when
 * denied and -1 when not set; each state has a flag telling whether it was changed.
 */
public class IdentityInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String _metadataId;
	private String _name;
	private String _displayName;
	private boolean _isGroup;
	private boolean _isRole;

	private int _readState = -1;
	private int _writeState = -1;
	private int _deleteState = -1;
	private boolean _readChanged;
	private boolean _writeChanged;
	private boolean _deleteChanged;

	public IdentityInfo(String metadataId, String name, String displayName, boolean isGroup, boolean isRole) {
		_metadataId = metadataId;
		_name = name;
		_displayName = displayName;
		_isGroup = isGroup;
		_isRole = isRole;
	}

	/**
	 * Copies the identity and its permission states, without its group members.
	 */
	public IdentityInfo(LinkedIdentityInfo linked) {
		this(linked.getMetadataId(), linked.getName(), linked.getDisplayName(), linked.getIsGroup(), linked.getIsRole());
		_readState = linked.getReadState();
		_writeState = linked.getWriteState();
		_deleteState = linked.getDeleteState();
		_readChanged = linked.getReadChanged();
		_writeChanged = linked.getWriteChanged();
		_deleteChanged = linked.getDeleteChanged();
	}

	public String getMetadataId() {
		return _metadataId;
	}

	public String getName() {
		return _name;
	}

	public String getDisplayName() {
		return _displayName == null ? _name : _displayName;
	}

	public boolean getIsGroup() {
		return _isGroup;
	}

	public boolean getIsRole() {
		return _isRole;
	}

	public int getReadState() {
		return _readState;
	}

	public int getWriteState() {
		return _writeState;
	}

	public int getDeleteState() {
		return _deleteState;
	}

	public void setReadState(int state) {
		_readChanged |= state != _readState;
		_readState = state;
	}

	public void setWriteState(int state) {
		_writeChanged |= state != _writeState;
		_writeState = state;
	}

	public void setDeleteState(int state) {
		_deleteChanged |= state != _deleteState;
		_deleteState = state;
	}

	/**
	 * Tells where the identity's permission comes from; nothing here reads it back, so it is not
	 * kept.
	 *
	 * @param isExplicit true when granted to the identity itself, false when through a group
	 * @param sourceName name of the identity that holds the grant
	 */
	public void setIsExplicitlyPrivileged(boolean isExplicit, String sourceName) {
	}

	public boolean getReadChanged() {
		return _readChanged;
	}

	public boolean getWriteChanged() {
		return _writeChanged;
	}

	public boolean getDeleteChanged() {
		return _deleteChanged;
	}

	/**
	 * @return true when any permission state was changed
	 */
	public boolean hasPrivilegeChanges() {
		return _readChanged || _writeChanged || _deleteChanged;
	}

	/**
	 * Marks every permission that is set (granted or denied) as changed, so that all of them are
	 * written again.
	 *
	 * @return true when the identity has any permission set
	 */
	public boolean autoSetChangedFlagsForExistingPrivs() {
		_readChanged = _readState != -1;
		_writeChanged = _writeState != -1;
		_deleteChanged = _deleteState != -1;
		return hasPrivilegeChanges();
	}

	/**
	 * Clears the changed flags.
	 */
	public void clearChangedFlags() {
		_readChanged = false;
		_writeChanged = false;
		_deleteChanged = false;
	}

	public String toString() {
		return getName();
	}
}
