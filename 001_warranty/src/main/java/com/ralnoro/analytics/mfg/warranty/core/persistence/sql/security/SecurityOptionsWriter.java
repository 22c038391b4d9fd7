/*
 * Writes the two security settings held in the queue configuration to the database by running the
 * named update statement "parmsl.update.security_options". Any SQLException is wrapped in a
 * WarrantyException with ErrorCode.SQL_ERROR, and the statement is closed in the finally block
 * whether or not the update succeeds.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.security;

import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.DomainObjectHandler;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class SecurityOptionsWriter extends DomainObjectHandler
{
	public SecurityOptionsWriter ( SQLUtil sqlUtil, Connection dbx )
	{
		super( sqlUtil, dbx );
	}

	public void setSecurityOptions () throws WarrantyException
	{
		PreparedStatement stmt = null;
		try
		{
			// The parameters follow the placeholder order of the named statement: first the
			// enabled flag as "Y" or "N", then the metadata path.
			stmt = getSQLUtil().executePreparedStatement(
					getSqlConnection(),
					"parmsl.update.security_options",
					new Object[]
					{
						AppCon.getQueueConfig().isInfoMapSecurityEnabled() ? "Y" : "N",
						AppCon.getQueueConfig().getInfoMapSecurityMetadataPath()
					},
					null, null, false );
		}
		catch ( SQLException e )
		{
			throw new WarrantyException( ErrorCode.SQL_ERROR, "Problem setting the security options: ", e );
		}
		finally
		{
			getSQLUtil().closeStatement( stmt );
		}
	}
}
