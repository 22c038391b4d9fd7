/*
 * Writes one user's attributes to the USER_ATTRIBUTES store, inserting a new row or updating an
 * existing one. It runs named statements from SQLUtil on the connection given at construction.
 * Both methods reject null input and wrap any SQLException in a WarrantyException with
 * ErrorCode.SQL_ERROR. Both close their statement in a finally block.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.security;

import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.DomainObjectHandler;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.security.client.UserAttributes;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class UserAttributesWriter extends DomainObjectHandler
{
    public UserAttributesWriter(SQLUtil sqlUtil, Connection cxn)
    {
        super(sqlUtil, cxn);
    }

    /**
     * Inserts a row, binding six values in the order the "parmsl.insert.USER_ATTRIBUTES" statement
     * expects: directory name first, currency code last.
     */
    public void persistUserAttributes(UserAttributes userAttrs) throws WarrantyException
    {
        // Null is rejected with an unchecked IllegalArgumentException, not a WarrantyException.
        if (userAttrs==null)
        {
            throw new IllegalArgumentException("invalid user attributes: "+userAttrs);
        }
        PreparedStatement stmt = null;
        try
        {
            stmt = getSQLUtil().executePreparedStatement(getSqlConnection(), "parmsl.insert.USER_ATTRIBUTES",
                new Object[] {
                        userAttrs.getDirectoryName(),
                        userAttrs.getPersonMetadataName(),
                        userAttrs.getResolvedUserId(),
                        userAttrs.getServerName(),
                        userAttrs.getServerPath(),
                        userAttrs.getCurrencyCode()
                },
                null, null, false);
        }
        catch (SQLException ex)
        {
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem persisting user attributes: " + userAttrs, ex);
        }
        finally
        {
            // Runs on success and on failure; stmt is still null here if the call above threw
            // before returning.
            getSQLUtil().closeStatement(stmt);
        }

    }

    public void updateUserAttributes(UserAttributes userAttrs) throws WarrantyException
    {
        if (userAttrs==null)
        {
            throw new IllegalArgumentException("invalid user attributes: "+userAttrs);
        }
        PreparedStatement stmt = null;
        try
        {
            // The binding order differs from the insert: resolved user id comes first and person
            // metadata name last, matching the placeholders of "parmsl.update.USER_ATTRIBUTES"
            // rather than the insert's.
            stmt = getSQLUtil().executePreparedStatement(getSqlConnection(), "parmsl.update.USER_ATTRIBUTES",
                new Object[] {
                        userAttrs.getResolvedUserId(),
                        userAttrs.getDirectoryName(),
                        userAttrs.getServerName(),
                        userAttrs.getServerPath(),
                        userAttrs.getCurrencyCode(),
                        userAttrs.getPersonMetadataName()
                },
                null, null, false);
        }
        catch (SQLException ex)
        {
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem updating user attributes: " + userAttrs, ex);
        }
        finally
        {
            getSQLUtil().closeStatement(stmt);
        }

    }
}
