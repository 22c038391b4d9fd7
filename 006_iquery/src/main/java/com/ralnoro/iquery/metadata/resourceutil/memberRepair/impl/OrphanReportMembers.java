package com.ralnoro.iquery.metadata.resourceutil.memberRepair.impl;

/**
 * The orphaned-member tool for reports (data selections).
 */
public class OrphanReportMembers extends OrphanToolBase {

	public OrphanReportMembers() {
	}
}
