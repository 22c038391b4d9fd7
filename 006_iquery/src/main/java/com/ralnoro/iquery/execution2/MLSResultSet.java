/*
 * Wraps one result set and records the locale its values were produced in. When column lookups are
 * supplied, it also exposes an MLSResultSetInterface extension through unwrap and isWrapperFor.
 * Unwrap requests that neither this class nor the extension matches fall through to the wrapped
 * set.
 */
package com.ralnoro.iquery.execution2;

import com.ralnoro.iquery.execution.ResultSetDecorator;
import com.ralnoro.iquery.metadata.physical.MLSLookup;
import com.ralnoro.metadata.remote.CredentialResolver;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("sasapigenerator")
public class MLSResultSet extends ResultSetDecorator
{
	final Map<String,MLSLookup> lookupsByColumnName;
	final Locale delegateLocale;
	final MLSResultSetInterface mlsResults;

	public MLSResultSet(  CredentialResolver resolver, // passed on to MLSResultSetExtension
						  ResultSet delegate,
						  Locale delegateLocale,
						  Map<String,MLSLookup> lookupsByColumnName ) throws SQLException
	{
		super(delegate);

		this.delegateLocale = delegateLocale;
		this.lookupsByColumnName = lookupsByColumnName;

		// With no lookup map there is no extension, so requests for MLSResultSetInterface fall
		// through to the wrapped set.
		if ( lookupsByColumnName == null ) {
			mlsResults = null;
		} else {
			// The extension receives this wrapper, not the raw delegate, together with the
			// resolver and the lookup map.
			mlsResults = new MLSResultSetExtension( resolver, this, lookupsByColumnName );
		}
	}

	public Locale getResultSetLocale() { return delegateLocale; }

	/**
	 * Checks in order: this wrapper itself, then the extension when one exists and iface is
	 * MLSResultSetInterface or a subtype of it, then the wrapped set. Under JDBC, the wrapped set
	 * throws SQLException for an interface it cannot supply.
	 */
	@SuppressWarnings("unchecked")
	public <T> T unwrap( Class<T> iface ) throws SQLException
	{
		final T unwrap;

		if ( iface.isAssignableFrom( getClass() ) ) {

			unwrap = (T) this;

		} else if ( MLSResultSetInterface.class.isAssignableFrom( iface ) && mlsResults != null ) {

			unwrap = (T) mlsResults;

		} else {

			unwrap = _component.unwrap( iface );
		}

		return unwrap;
	}

	/**
	 * Uses the same three checks in the same order as unwrap.
	 */
	public boolean isWrapperFor( Class<?> iface ) throws SQLException
	{
		final boolean isWrapperFor;

		if ( iface.isAssignableFrom( getClass() ) ) {

			isWrapperFor = true;

		} else if ( MLSResultSetInterface.class.isAssignableFrom( iface ) && mlsResults != null ) {

			isWrapperFor = true;

		} else {

			isWrapperFor = _component.isWrapperFor( iface );
		}

		return isWrapperFor;
	}

	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		 throw new UnsupportedOperationException();
	}

	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		 throw new UnsupportedOperationException();
	}
}
