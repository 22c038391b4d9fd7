/*
 * Records a meta object's dbId, omrId, a shared flag and per-user permission entries keyed by user
 * id. The permission setters create a user's entry on first use, while the permission checks only
 * look up and return false for users with no entry.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class MetaObjectInfo implements Serializable {
	private static final long serialVersionUID = 16448L;
	
	private String dbId;
	private String omrId;
	private boolean isShared;
	/**
	 * LinkedHashMap keeps users in the order first added; putting a new record for an existing
	 * user replaces it but keeps its original position.
	 */
	private Map userPrivs = new LinkedHashMap();
	protected MetaObjectInfo(String dbId, String omrId) {		
		this.dbId = dbId;
		this.omrId = omrId;
	}

	protected void setIsShared(boolean set) {
		isShared = set;
	}
	
	protected boolean isShared() {
		return isShared;
	}
	
	protected void addUserAuth(MetaObjectAuth moa) {
		// The record's own user id becomes the key, replacing any earlier record for that user.
		userPrivs.put(moa.getUserId(), moa);
	}
	
	protected boolean hasUserAuth(String userId) {
		return userPrivs.get(userId) != null;
	}
	
	protected void removeUserAuth(String userId) {		
		userPrivs.remove(userId);
	}
	public String getDbId() {
		return dbId;
	}

	public String getOmrId() {
		return omrId;
	}	
	
	protected void setIsReadable(String userId, boolean set) {
		// Setting even a false flag creates an entry, so after setIsReadable(u, false),
		// hasUserAuth(u) returns true while isReadable(u) returns false.
		MetaObjectAuth  moa = getUserPrivs(userId);
		moa.setIsReadable(set);
	}
	
	protected boolean isReadable(String userId) {
		boolean isReadable = false;
		// A plain lookup, so checking an unknown user adds no entry.
		MetaObjectAuth  moa = (MetaObjectAuth)userPrivs.get(userId);
		if( moa != null) {
			if( moa.isReadable() ) {
				isReadable = true;
			}
		}
		
		return isReadable;
	}
	
	protected void setIsWritable(String userId, boolean set) {
		MetaObjectAuth  moa = getUserPrivs(userId);
		moa.setIsWritable(set);
	}
	
	protected boolean isWritable(String userId) {
		boolean isWritable = false;
		MetaObjectAuth  moa = (MetaObjectAuth)userPrivs.get(userId);
		if( moa != null) {
			if( moa.isWritable() ) {
				isWritable = true;
			}
		}
		
		return isWritable;
	}
	
	protected void setIsDeletable(String userId, boolean set) {
		MetaObjectAuth  moa = getUserPrivs(userId);
		moa.setIsDeletable(set);
	}
	
	protected boolean isDeletable(String userId) {
		boolean isDeletable = false;
		MetaObjectAuth  moa = (MetaObjectAuth)userPrivs.get(userId);
		if( moa != null) {
			if( moa.isDeletable() ) {
				isDeletable = true;
			}
		}
		
		return isDeletable;
	}
	
	// Returns the user's entry, creating an empty one if none exists yet
	private MetaObjectAuth getUserPrivs(String userId) {
		MetaObjectAuth  moa = (MetaObjectAuth)userPrivs.get(userId);
		if( moa == null ) {
			moa = new MetaObjectAuth(userId, false, false, false);
			addUserAuth(moa);			
		}
		
		return moa;
	}
}
