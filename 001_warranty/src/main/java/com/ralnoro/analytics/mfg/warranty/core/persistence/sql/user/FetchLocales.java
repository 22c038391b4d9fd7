/*
 * Loads the selectable locales from the LOCALE_LIST query into a LocaleList. getAvailableLocales
 * runs the statement with no where clause and hands the result set to loadLocales, which builds
 * one descriptor per row. The statement is then closed and the SQL timing written in finally.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.user;

import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.DomainObjectHandler;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.user.client.LocaleDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.user.client.LocaleList;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class FetchLocales extends DomainObjectHandler {
	private static final String VALUE_Y = "Y";

	public FetchLocales(SQLUtil sqlUtil, Connection dbx) {

		super(sqlUtil, dbx);
	}

	/**
	 * Declared to return Object, but on success the result is a LocaleList; an empty result gives
	 * an empty list, not null. SQL errors are wrapped with the user name.
	 */
	public Object getAvailableLocales(SessionInfo sessionInfo) throws WarrantyException {

		LocaleList locales = null;
		Statement stmt = null;
		ResultSet rs = null;

		long startRS = -1; // rs execution to obtain the locales

		try {

			String sqlKey = "parmsl.select.LOCALE_LIST";

			stmt = getSQLUtil().executeStatement( getSqlConnection(), sqlKey, null,
					null, null);

			//-- TIMER INSTRUMENTATION
			startRS = System.currentTimeMillis();
			rs = stmt.getResultSet();

			locales = loadLocales(rs);

		} catch (SQLException e) {

			throw new WarrantyException(
					ErrorCode.SQL_ERROR,
					"Problem fetching LOCALE_LIST for : "
							+ sessionInfo.getUserUniqueName(), e);
		} finally {

			// release pooled resources
			getSQLUtil().closeStatement(stmt);

			//-- TIMER INSTRUMENTATION
			long finish = System.currentTimeMillis();
			QueueUtil.writeTimingsToSummaryIndex("SQLTime", -1, startRS, finish);
		}

		return locales;
	}

	/**
	 * Columns are read by position: 1 is the locale code, 2 the description, 3 the default flag
	 * and 4 the character encoding.
	 */
	private LocaleList loadLocales(ResultSet rs) throws SQLException {

		LocaleList listOfLocales = new LocaleList();
		LocaleDescriptor descriptor = null;

		while (rs.next()) {

			String localeCode = getSQLUtil().getStringColumnValue( rs, 1);

			// Rows whose code is null are skipped entirely, so the list can hold fewer entries
			// than the result has rows.
			if (localeCode != null) {

				String localeDescription = getSQLUtil().getStringColumnValue(  rs, 2);

				String defaultValue = getSQLUtil().getStringColumnValue(  rs, 3);

				// A null or non-Y flag gives false; for example "y" gives true, while "N" or "1"
				// gives false.
				boolean isDefault = getBoolean(defaultValue,false); 

				String charEncoding = getSQLUtil().getStringColumnValue(  rs, 4);

				descriptor = new LocaleDescriptor(localeCode,
						localeDescription, isDefault, charEncoding);

				listOfLocales.addLocaleDescriptor(descriptor);
			}
		}

		return listOfLocales;
	}

	// "Y" (any case) yields true; any other value yields the given default
	private boolean getBoolean(String value, boolean defaultValue) {

		boolean result = defaultValue;

		if ((value != null) && (value.equalsIgnoreCase(VALUE_Y)) ) {
			
			result = true;

		};

		return result;
	}	

}
