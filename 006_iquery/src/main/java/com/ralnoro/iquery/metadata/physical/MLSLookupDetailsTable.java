/*
 * Describes a details table of localized lookup values: its schema, table, key, locale, value and
 * extra column names, and SQL text for reading it. Only the SQL builders and the name getters
 * declare MetadataException; getLookupQueryDefKey does not.
 */
package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.metadata.remote.CredentialResolver;

import java.util.Locale;
import java.util.Set;

/**
 * The details table of localized values.
 */
public interface MLSLookupDetailsTable extends MLSLookup
{

	String getLookupQueryDefKey();

	/**
	 * The four SQL builders share a CredentialResolver and a set of libref names as parameters.
	 */
	String getEverythingSql(CredentialResolver resolver, Set<String> neededLibrefs) throws MetadataException;

	String getLookupKeysSql(CredentialResolver resolver, Set<String> neededLibrefs) throws MetadataException;

	String getLookupLocalesSql(CredentialResolver resolver, Set<String> neededLibrefs) throws MetadataException;

	/**
	 * Beyond the shared parameters, this builder takes a base table column name, a flag for the
	 * extra columns, the locale to look up and any number of key values through varargs.
	 */
	String getLookupValuesSql(CredentialResolver resolver, Set<String> neededLibrefs, String baseTableColumnName,
			boolean includeExtraColumns, Locale lookupLocaleValue, Object... lookupKeyValues) throws MetadataException;

	String getModelTypeName() throws MetadataException;

	String getSchemaName() throws MetadataException;

	String getTableName() throws MetadataException;

	String getKeyColumnName() throws MetadataException;

	String getLocaleColumnName() throws MetadataException;

	/**
	 * Maps a foreign key column name to the name of its value column.
	 */
	String getValueColumnName(String foreignKeyColumnName) throws MetadataException;

	String[] getExtraColumnNames() throws MetadataException;
}
