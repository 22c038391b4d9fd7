package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.ei;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.DomainObjectHandler;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAutomatedDataSelectionDetails;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.text.Message;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Reads EI automated data selection details for a specific EI Run Group.
 */
public class EIAutomatedDataSelectionReader extends DomainObjectHandler {

	/**
	 * Constructor
	 * 
	 * @param aSqlUtil
	 * @param aDBX
	 */
	public EIAutomatedDataSelectionReader(SQLUtil aSqlUtil, Connection aDBX) {
		super(aSqlUtil, aDBX);
	}

	/**
	 * Get the data selection details associated with a particular run group id of an EI automated
	 * run.
	 * 
	 * @param aRunGroupId
	 * @return EIAutomatedDataSelectionDetails
	 * @throws WarrantyException
	 */
	public EIAutomatedDataSelectionDetails getEIAutomatedDataSelectionDetails(ID aRunGroupId)
			throws WarrantyException {

		EIAutomatedDataSelectionDetails details = null;

		// first thing to do is find the name of the options table built by EI for this run
		EIAutoStatus status = getOptionsTableName(aRunGroupId);
		String optionsTableName = null;
		Map whereClause = null;

		// if a status was found, then read the options table
		if (status != null) {

			optionsTableName = status.getOptionsTableName();
			if (optionsTableName == null || optionsTableName.trim().length() == 0) {
				// A missing table name is reported as IllegalArgumentException, not as
				// WarrantyException.
				throw new IllegalArgumentException("No options table available for the rungroupid ["
						+ aRunGroupId + "]");
			}
			// get the whereClause details, and for an unsuccessful run also the DataSourceId
			ID dataSourceId = null;
			// A failed run falls back to the defaults for its data source, because only a
			// successful run's options table holds the selection actually used.
			if (status.isRunSuccessful()) {
				// if run was successful then read whereclause details from the options table
				whereClause = getWhereClauseFromOptionsTable(optionsTableName);
			}
			else {
				// else read the default details from parmsl.eiautoparms table
				dataSourceId = getDataSourceIdFromOptionsTable(optionsTableName);
				whereClause = getDefaultWhereClause(dataSourceId, aRunGroupId);
			}

			List items = new ArrayList(3);
			if (whereClause != null) {

				// The map is a HashMap, so the order of the items follows hash order, not the
				// order of the rows returned.
				Set keys = whereClause.keySet();
				Iterator keysIterator = keys.iterator();

				while (keysIterator.hasNext()) {
					Object key = keysIterator.next();

					// Builds the resource key from the column name, so a name "x" looks up
					// "ei.auto.x.label.txt". Each name returned needs a matching bundle entry.
					String bundleKey = "ei.auto." + key + ".label.txt";
					Locale locale = getSessionInfo().getLocale();
					String label = RB.getStringResource(bundleKey, locale);
					String value = (String) whereClause.get(key);
					// Null or blank values are shown with the localized empty-value text instead.
					if (value == null || value.trim().length() == 0) {
						bundleKey = "ei.auto." + key + ".value.empty.txt";
						value = RB.getStringResource(bundleKey, locale);
					}

					// create an item and add to the list
					EIAutomatedDataSelectionDetails.EIAutomatedDataSelectionDetailsItem item = new EIAutomatedDataSelectionDetails.EIAutomatedDataSelectionDetailsItem(
							label, value);
					items.add(item);
				}
			}

			// create a details and return it.
			details = new EIAutomatedDataSelectionDetails(aRunGroupId, null, items);

		}
		else {
			throw new IllegalArgumentException("No status available for the EIAutomated run with rungroupid ["
					+ aRunGroupId + "]");
		}
		return details;
	}

	/**
	 * Get the datasourceId from the options table that was generated for the automated run.
	 * 
	 * @param anOptionsTableName
	 * @return the ID for the DataSourceID, or NULL if it does not exist in the OPTIONS table.
	 * @throws WarrantyException
	 */
	private ID getDataSourceIdFromOptionsTable(String anOptionsTableName)
			throws WarrantyException {

		ID dsID = null;
		Statement stmt = null;

		try {
			String sqlKey = "userrl.eiauto.datasourceid.select";
			String sqlPattern = getSQLUtil().getSqlString(sqlKey);
			// The table name is substituted into the SQL text rather than bound, because JDBC
			// parameters can only carry values, not table names.
			String sql = Message.format(sqlPattern, anOptionsTableName);

			stmt = getSQLUtil().executeStatement(getSqlConnection(), sql, null, null, null);
			ResultSet rs = stmt.getResultSet();

			// If there is a row, get the datasourceId and return it.
			if (rs.next()) {
				String id = getSQLUtil().getStringColumnValue(rs, 1);
				dsID = new ID(id);
			}
		}
		catch (Exception e) {
			throw new WarrantyException(ErrorCode.SQL_ERROR,
					"Error retrieving DATASOURCEID from option table [" + anOptionsTableName + "]",
					e);
		}
		finally {
			// The statement is closed on every path, including after an error.
			getSQLUtil().closeStatement(stmt);
		}
		return dsID;
	}

	/**
	 * Get the default data selection details from the parmsl.eiautoparms table for the given
	 * DataSourceId and run group id. If no default details are found, an empty map is returned.
	 * 
	 * @param aDataSourceId
	 * @param aRunGroupId
	 * @return Map containing the data selection details
	 * @throws WarrantyException
	 */
	private Map getDefaultWhereClause(ID aDataSourceId, ID aRunGroupId)
			throws WarrantyException {

		Map whereClause = new HashMap();
		Statement stmt = null;

		try {
			String sqlKey = "parmsl.eiauto.default.dataselection.select";
			stmt = getSQLUtil().executeStatement(getSqlConnection(), sqlKey,
					new Object[] { aDataSourceId, aDataSourceId,
							new Integer(aRunGroupId.getInternalRep()) }, null, null);

			ResultSet rs = stmt.getResultSet();

			// Put each row into the whereClause structure
			while (rs.next()) {
				String name = getSQLUtil().getStringColumnValue(rs, 1);
				String value = getSQLUtil().getStringColumnValue(rs, 2);
				// If a name repeats, the later row overwrites the earlier one.
				whereClause.put(name, value);
			}

		}
		catch (Exception e) {
			throw new WarrantyException(ErrorCode.SQL_ERROR,
					"Error retrieving default automated data selection details from parmsl.eiautoparms",
					e);
		}
		finally {
			getSQLUtil().closeStatement(stmt);
		}
		return whereClause;
	}

	/**
	 * Get the details of the data selection for the automated run from the generated options table.
	 * 
	 * @param anOptionsTableName
	 * @return Map containing all the data
	 * @throws WarrantyException
	 */
	private Map getWhereClauseFromOptionsTable(String anOptionsTableName)
			throws WarrantyException {

		Map whereClause = new HashMap();
		Statement stmt = null;

		try {
			String sqlKey = "userrl.eiauto.dataselection.select";

			String sqlPattern = getSQLUtil().getSqlString(sqlKey);
			String sql = Message.format(sqlPattern, anOptionsTableName);

			stmt = getSQLUtil().executeStatement(getSqlConnection(), sql, null, null, null);
			ResultSet rs = stmt.getResultSet();

			while (rs.next()) {
				String name = getSQLUtil().getStringColumnValue(rs, 1);
				String value = getSQLUtil().getStringColumnValue(rs, 2);
				whereClause.put(name, value);
			}
		}
		catch (Exception e) {
			throw new WarrantyException(ErrorCode.SQL_ERROR,
					"Error retrieving automated data selection details from option table ["
							+ anOptionsTableName + "]", e);
		}
		finally {
			getSQLUtil().closeStatement(stmt);
		}
		return whereClause;
	}

	/**
	 * Get the options table name from an entry in the eiout table for the particular run group id.
	 * Returns null if no entry is available for this run group id.
	 * 
	 * @param aRunGroupId
	 * @return EIAutoStatus
	 * @throws WarrantyException
	 */
	private EIAutoStatus getOptionsTableName(ID aRunGroupId)
			throws WarrantyException {

		EIAutoStatus status = null;
		String optionsTableName = null;
		Statement stmt = null;

		try {
			String sqlKey = "eiout.eiauto.dataselection.select";
			stmt = getSQLUtil().executeStatement(getSqlConnection(), sqlKey,
					new Object[] { new Integer(aRunGroupId.getInternalRep()) }, null, null);

			ResultSet rs = stmt.getResultSet();

			// If there is a row, read the options table name and the run's return code.
			if (rs.next()) {
				optionsTableName = getSQLUtil().getStringColumnValue(rs, 1);

				// The return code is read as a double and truncated toward zero, so 4.0 becomes 4
				// and the run counts as failed, while 0.9 becomes 0 and counts as successful.
				// Under JDBC, getDouble returns 0 for SQL NULL, so a missing return code also
				// counts as a successful run.
				int rc = new Double(rs.getDouble(2)).intValue();
				boolean isRunSuccessful = rc == 0;

				// create a EIAutoStatus to return
				status = new EIAutoStatus(optionsTableName, isRunSuccessful);
			}
		}
		catch (Exception e) {
			throw new WarrantyException(ErrorCode.SQL_ERROR,
					"Error retrieving automated data selection details for run group id["
							+ aRunGroupId + "]", e);
		}
		finally {
			getSQLUtil().closeStatement(stmt);
		}
		return status;
	}

	/**
	 * Utility class to hold status information associated with automated EI runs
	 */
	class EIAutoStatus {

		private String _optionsTableName;
		private boolean _isRunSuccessful;

		EIAutoStatus(String anOptionsTableName, boolean isSuccessful) {
			_optionsTableName = anOptionsTableName;
			_isRunSuccessful = isSuccessful;
		}

		String getOptionsTableName() {
			return _optionsTableName;
		}

		boolean isRunSuccessful() {
			return _isRunSuccessful;
		}
	}
}
