package com.ralnoro.analytics.mfg.warranty.coreapi.queue.client;

import java.io.Serializable;

/**
 * An object found on one side only (metadata server or data tables): its metadata identifier
 * (null for a table row), key id, name, description and owner.
 */
public class OrphanedDataItem implements Serializable {
	private static final long serialVersionUID = 16448L;

	private String _identifier;
	private String _keyId;
	private String _name;
	private String _description;
	private String _owner;

	public OrphanedDataItem(String identifier, String keyId, String name, String description, String owner) {
		_identifier = identifier;
		_keyId = keyId;
		_name = name;
		_description = description;
		_owner = owner;
	}

	public String getIdentifier() {
		return _identifier;
	}

	public String getKeyId() {
		return _keyId;
	}

	public String getName() {
		return _name;
	}

	public String getDescription() {
		return _description;
	}

	public String getOwner() {
		return _owner;
	}
}
