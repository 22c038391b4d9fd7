/*
 * Holds one user's read, write and delete permissions on a meta object; the user id is fixed at
 * construction, while each flag can be changed through its setter. All members are protected, so
 * only subclasses and classes in this package, such as MetaObjectInfo, can create or change one.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview;

import java.io.Serializable;

public class MetaObjectAuth implements Serializable {
	private static final long serialVersionUID = 16448L;
	private String userId;
	private boolean isReadable;
	private boolean isWritable;
	private boolean isDeletable;
	
	protected MetaObjectAuth(String userId, boolean isReadable, boolean isWritable, boolean isDeletable) {		
		this.userId = userId;		
		this.isReadable = isReadable;
		this.isWritable = isWritable;
		this.isDeletable = isDeletable;
	}
	
	protected String getUserId() {
		return userId;
	}
	protected void setIsReadable(boolean set) {
		isReadable = set;
	}
	
	protected boolean isReadable() {
		return isReadable;
	}
	
	protected void setIsWritable(boolean set) {
		isWritable = set;
	}
	
	protected boolean isWritable() {
		return isWritable;
	}
	
	protected void setIsDeletable(boolean set) {
		isDeletable = set;
	}
	
	protected boolean isDeletable() {
		return isDeletable;
	}
}
