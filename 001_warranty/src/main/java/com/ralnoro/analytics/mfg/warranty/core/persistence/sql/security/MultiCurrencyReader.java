package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.security;

import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.DomainObjectHandler;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.security.client.CurrencyItem;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the currencies a multi-currency warranty instance offers, each as a CurrencyItem of code
 * and label.
 */
public class MultiCurrencyReader extends DomainObjectHandler
{
	public MultiCurrencyReader(SQLUtil sqlUtil, Connection dbx)
	{
		super(sqlUtil, dbx);
	}

	/**
	 * Returns every currency, in the order of the select; an empty list when there is none. A
	 * blank label is replaced by the code.
	 */
	public List readAllCurrencies() throws WarrantyException
	{
		List currencies = new ArrayList();
		Statement stmt = null;
		try
		{
			stmt = getSQLUtil().executeStatement(getSqlConnection(), "parmsl.select.CURRENCIES", null, null, null);
			ResultSet rs = stmt.getResultSet();
			while (rs.next())
			{
				String code = getSQLUtil().getStringColumnValue(rs, 1);
				String label = getSQLUtil().getStringColumnValue(rs, 2);
				if (getSQLUtil().isNullOrEmpty(code))
				{
					continue;
				}
				currencies.add(new CurrencyItem(code, getSQLUtil().isNullOrEmpty(label) ? code : label));
			}
		}
		catch (SQLException e)
		{
			throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching the available currencies", e);
		}
		finally
		{
			getSQLUtil().closeStatement(stmt);
		}
		return currencies;
	}
}
