package com.ralnoro.iquery.metadata.resourceutil.memberRepair.impl;

/**
 * The orphaned-member tool for information maps.
 */
public class OrphanMapMembers extends OrphanToolBase {

	public OrphanMapMembers() {
	}
}
