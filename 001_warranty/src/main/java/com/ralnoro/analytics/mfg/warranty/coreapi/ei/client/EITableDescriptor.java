/*
 * Extends the default table descriptor with the alert organizer whose alerts table it names and an
 * optional where clause. The organizer's id and category are read through the organizer on each
 * call, and the where clause is null until setWhereClause is called;
 * EIMyWorkspaceProxy.getAlertsTable sets it before loading the table.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.ei.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultTableDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.LibraryDescriptor;

/**
 * The alerts table of an alert organizer, with an optional where clause restricting its rows.
 */
public class EITableDescriptor extends DefaultTableDescriptor {
	private static final long serialVersionUID = 16448L;

	private EIAlertOrganizer _alertOrganizer;
	private String _whereClause;

	public EITableDescriptor(LibraryDescriptor library, String tableName, String label, EIAlertOrganizer alertOrganizer) {
		super(library, tableName, label);
		_alertOrganizer = alertOrganizer;
	}

	public EIAlertOrganizer getAlertOrganizer() {
		return _alertOrganizer;
	}

	/**
	 * Throws NullPointerException when the descriptor was built with a null organizer;
	 * getEICategoryType behaves the same way.
	 */
	public ID getAlertOrganizerId() {
		return _alertOrganizer.getId();
	}

	public EIType getEICategoryType() {
		return _alertOrganizer.getType();
	}

	public String getWhereclause() {
		return _whereClause;
	}

	/**
	 * Replaces any earlier clause instead of combining with it.
	 */
	public void setWhereClause(String whereClause) {
		_whereClause = whereClause;
	}
}
