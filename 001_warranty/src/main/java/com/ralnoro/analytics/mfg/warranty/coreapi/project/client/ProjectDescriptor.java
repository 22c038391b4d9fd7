/*
 * Describes one project as a mutable serializable bean with no constructor, so each field is null
 * or false until its setter runs. The two flags for open sessions and running analyses can be set
 * but not read through this class.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.project.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserIdentity;

import java.io.Serializable;
import java.util.Date;

/**
 * A project: id, name, description, owner, dates, and whether it has open sessions or running analyses.
 */
public class ProjectDescriptor implements Serializable {
	private static final long serialVersionUID = 16448L;

	private ID _id;
	private String _name;
	private String _description;
	private UserIdentity _owner;
	private Date _createdDate;
	private Date _completionDate;
	private boolean _hasRegisteredSessions;
	private boolean _hasRunningAnalyses;

	public ID getId() {
		return _id;
	}

	public void setId(ID id) {
		_id = id;
	}

	/**
	 * ProjectDescriptorFactory reads this name, lowercases it and skips it when choosing a free
	 * default name; a null name is ignored there.
	 */
	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String description) {
		_description = description;
	}

	public UserIdentity getOwner() {
		return _owner;
	}

	public void setOwner(UserIdentity owner) {
		_owner = owner;
	}

	public Date getCreatedDate() {
		return _createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		_createdDate = createdDate;
	}

	public Date getCompletionDate() {
		return _completionDate;
	}

	public void setCompletionDate(Date completionDate) {
		_completionDate = completionDate;
	}

	/**
	 * Write-only in this class: no getter returns the flag.
	 */
	public void setHasRegisteredSessions(boolean hasRegisteredSessions) {
		_hasRegisteredSessions = hasRegisteredSessions;
	}

	public void setHasRunningAnalyses(boolean hasRunningAnalyses) {
		_hasRunningAnalyses = hasRunningAnalyses;
	}

	/**
	 * Renders the descriptor as its project name; a null name gives null.
	 */
	public String toString() {
		return _name;
	}
}
