package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.table;

import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.DomainObjectHandler;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SearchOption;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldType;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValidator;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultPagination;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultTableColumnMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultTableMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.Pagination;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.CollectionsUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds TableMetadata from the column metadata of an open ResultSet. The overloads differ in how
 * they choose column types, search options and the row count used for pagination.
 */
public class TableMetadataReader extends DomainObjectHandler
{
	public TableMetadataReader(SQLUtil sqlUtil, Connection dbx)
	{
		super(sqlUtil, dbx);
	}

	/**
	 * Retrieve the metadata about results contained in a <code>ResultSet</code>. This includes the
	 * number of columns, column names, and column types in the table/view/query that the <code>
	 * ResultSet</code> is derived from. The table name must be a fully qualified type name (e.g.
	 * "{database name}.{table or view name"}) so that a correct "select count" query can be
	 * formulated.
	 * 
	 * @param td
	 * @param rs
	 * @return a <code>TableMetadata</code> object.
	 * @throws WarrantyException
	 *             if there is an underlying SQLException.
	 * @throws WarrantyException
	 *             if another error occurs.
	 */
	public TableMetadata createTableMetadataFromResultSet(TableDescriptor td, ResultSet rs,
		boolean includeSearchOptions) throws WarrantyException
	{
		// TODO get this from somewhere - all fields of this type allow SQL 'like' search
		InputFieldType type = InputFieldType.FREE_TEXT;
		// Every column gets the same FREE_TEXT type and the session locale's default validator for
		// it.
		InputFieldValidator validator = InputFieldValidator.createDefaultFromInputFieldType(
			getSessionInfo().getLocale(), type);
		return createTableMetadataFromResultSet(td, rs, type, validator,
			includeSearchOptions);
	}

	/**
	 * Retrieve the metadata about results contained in a <code>ResultSet</code>. This includes the
	 * number of columns, column names, and column types in the table/view/query that the <code>
	 * ResultSet</code> is derived from. The table name must be a fully qualified type name (e.g.
	 * "{database name}.{table or view name"}) so that a correct "select count" query can be
	 * formulated.
	 * 
	 * @param td
	 * @param rs
	 * @param includeSearchOptions
	 *            specifies whether to include the list of search options on each column, if the
	 *            value is false, then an empty list of search options will be added to each column.
	 * @return a <code>TableMetadata</code> object.
	 * @throws WarrantyException
	 *             if there is an underlying SQLException.
	 * @throws WarrantyException
	 *             if another error occurs.
	 */
	public TableMetadata createTableMetadataFromResultSet(TableDescriptor td, ResultSet rs,
		InputFieldType type, InputFieldValidator validator, boolean includeSearchOptions)
		throws WarrantyException
	{
		// There is no where clause and no label map, and a null pagination, so the general
		// overload computes the row count itself.
		return createTableMetadataFromResultSet(td, rs, null, null, type, validator,
			includeSearchOptions, null);
	}

	/**
	 * Retrieve the metadata about results contained in a <code>ResultSet</code>. This includes the
	 * number of columns, column names, and column types in the table/view/query that the <code>
	 * ResultSet</code> is derived from. The table name must be a fully qualified type name (e.g.
	 * "{database name}.{table or view name"}) so that a correct "select count" query can be
	 * formulated.
	 * 
	 * @param td
	 * @param rs
	 * @return a <code>TableMetadata</code> object.
	 * @throws WarrantyException
	 *             if there is an underlying SQLException.
	 * @throws WarrantyException
	 *             if another error occurs.
	 */
	public TableMetadata createTableMetadataFromResultSet(TableDescriptor td, ResultSet rs,
		String whereClause, Pagination pagination, InputFieldType type,
		InputFieldValidator validator, boolean includeSearchOptions,
		Map nameLabelMappingsForUserLocale) throws WarrantyException
	{
		// Stays null, and is returned as null, when the result set reports zero columns.
		DefaultTableMetadata tableMeta = null;
		try
		{
			ResultSetMetaData rsMeta = rs.getMetaData();
			int nColumns = rsMeta.getColumnCount();
			if (nColumns > 0)
			{
				ArrayList columnMetadata = new ArrayList(nColumns);
				// JDBC column indexes are 1-based. The same index is stored as the column's
				// position.
				for (int i = 1; i <= nColumns; i++)
				{
					String name = rsMeta.getColumnName(i);
					String defaultSystemLocaleLabel = rsMeta.getColumnLabel(i);
					String label = getColumnLabel(name, nameLabelMappingsForUserLocale,
						defaultSystemLocaleLabel);

					// Starts as an empty list rather than null, so each column always carries a
					// list, even when search options are excluded.
					List searchOptions = new ArrayList(0);

					if (includeSearchOptions)
					{
						searchOptions = getSearchOptions(type);
					}

					DefaultTableColumnMetadata colMeta = new DefaultTableColumnMetadata(name, label,
						type, validator, searchOptions, false, i);
					columnMetadata.add(colMeta);
				}

				// The whereClause is not passed to getCount here, so a computed row count does not
				// reflect the filter. Callers that need a filtered count must supply their own
				// pagination.
				if (pagination == null)
				{
					int rowsPerPage = Configuration.getPageSize(td);
					int rowCount = getCount(td, null);
					pagination = new DefaultPagination(rowCount, rowsPerPage);
				}

				tableMeta = new DefaultTableMetadata(td, columnMetadata, pagination);
				// The where clause is recorded only when it is neither null nor empty.
				if (!getSQLUtil().isNullOrEmpty(whereClause))
				{
					tableMeta.setWhereClause(whereClause);
				}
			}

			return tableMeta;
		}
		catch (SQLException e)
		{
			// Any JDBC failure surfaces as SQL_ERROR with the SQLException as its cause.
			throw new WarrantyException(ErrorCode.SQL_ERROR, e);
		}
	}

	/**
	 * Retrieve the metadata about results contained in a <code>ResultSet</code>. This includes the
	 * number of columns, column names, and column types in the table/view/query that the <code>
	 * ResultSet</code> is derived from. The table name must be a fully qualified type name (e.g.
	 * "{database name}.{table or view name"}) so that a correct "select count" query can be
	 * formulated.
	 * 
	 * 
	 * @param td
	 * @param rs
	 * @param whereClause
	 *            the where clause (if any) used in the SQL query that created the <code>ResultSet
	 *             </code>
	 * @param keyColumns
	 *            the set of columns that form the primary key of this result
	 * @param invisibleColumns
	 *            the set of columns that will be marked as non-visible
	 * @return a <code>TableMetadata</code> object.
	 * @throws WarrantyException
	 *             if there is an underlying SQLException.
	 * @throws WarrantyException
	 *             if another error occurs.
	 */
	public TableMetadata createTableMetadataFromResultSet(TableDescriptor td, ResultSet rs,
		String whereClause, String[] keyColumns, String[] invisibleColumns,
		boolean suppressSearchOptionsForFloatingPointColumns) throws WarrantyException
	{
		// keyColumns and invisibleColumns must be non-null arrays, because isInColumnNames reads
		// their length. Pass empty arrays for "none".
		DefaultTableMetadata tableMeta = null;
		Statement countStmt = null;
		try
		{
			ResultSetMetaData rsMeta = rs.getMetaData();
			int nColumns = rsMeta.getColumnCount();
			if (nColumns > 0)
			{
				ArrayList columnMetadata = new ArrayList(nColumns);
				for (int i = 1; i <= nColumns; i++)
				{
					String name = rsMeta.getColumnName(i);
					String defaultSystemLocaleLabel = rsMeta.getColumnLabel(i);
					String typeName = rsMeta.getColumnTypeName(i);
					// No localized map is used here, so the label is the JDBC column label, or the
					// column name when the label is blank.
					String label = getColumnLabel(name, null, defaultSystemLocaleLabel);
					boolean isKey = isInColumnNames(name, keyColumns);
					boolean isVisible = !isInColumnNames(name, invisibleColumns);
					// The input type comes from the database type name, not from the JDBC type
					// code.
					InputFieldType type = getInputFieldTypeForColumn(name, typeName);
					InputFieldValidator validator = getInputFieldValidatorForColumn(name, type);
					List searchOptions = null;

					// With suppression on, floating-point columns get an empty, non-null search
					// option list.
					if (suppressSearchOptionsForFloatingPointColumns
						&& InputFieldType.isFloatingPointType(type))
					{
						searchOptions = new ArrayList();
					}
					else
					{
						searchOptions = getSearchOptions(type);
					}

					DefaultTableColumnMetadata colMeta = new DefaultTableColumnMetadata(name, label,
						type, validator, searchOptions, isKey, i);
					colMeta.setIsVisible(isVisible);

					// INTEGER columns use the generic search option SQL only when the suppression
					// flag is set.
					if (type.equals(InputFieldType.INTEGER)
						&& suppressSearchOptionsForFloatingPointColumns)
					{
						colMeta.setUseGenericSearchOptionSQL(true);
					}

					columnMetadata.add(colMeta);
				}

				// Unlike the general overload, this row count is built with the where clause, so
				// pagination matches the filtered result.
				int rowsPerPage = Configuration.getPageSize(td);
				// use where clause to get row count
				String countSql = getSQLUtil().constructSelectCountSQL(columnMetadata, td,
					whereClause);
				// The count runs on this handler's connection, not on the statement behind rs.
				countStmt = getSQLUtil().executeStatement(getSqlConnection(), countSql, null, null,
					null);
				Integer rowCount = getSQLUtil().getCountValue(countStmt.getResultSet());
				Pagination pagination = new DefaultPagination(rowCount, rowsPerPage);

				tableMeta = new DefaultTableMetadata(td, columnMetadata, pagination);
				if (!getSQLUtil().isNullOrEmpty(whereClause))
				{
					tableMeta.setWhereClause(whereClause);
				}
			}

			return tableMeta;
		}
		catch (SQLException e)
		{
			throw new WarrantyException(ErrorCode.SQL_ERROR, e);
		}
		finally
		{
			// The count statement is closed on every path. Failures while closing are ignored, so
			// they cannot replace the result or the SQLException being thrown.
			try
			{
				if (countStmt != null)
				{
					countStmt.close();
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Matches the type name case-insensitively. FLOAT and DECIMAL both map to DECIMAL, BYTEINT
	 * maps to INTEGER, and any other name falls back to FREE_TEXT. typeName must not be null.
	 */
	private InputFieldType getInputFieldTypeForColumn(String name, String typeName)
	{
		// TODO this only covers Teradata types - need to abstract out DB specifics
		// free text is default type
		InputFieldType type = InputFieldType.FREE_TEXT;
		if (typeName.equalsIgnoreCase("INTEGER"))
		{
			type = InputFieldType.INTEGER;
		}
		else if (typeName.equalsIgnoreCase("FLOAT") || typeName.equalsIgnoreCase("DECIMAL"))
		{
			type = InputFieldType.DECIMAL;
		}
		else if (typeName.equalsIgnoreCase("BYTEINT"))
		{
			type = InputFieldType.INTEGER;
		}
		else if (typeName.equalsIgnoreCase("TIME"))
		{
			type = InputFieldType.TIME;
		}
		else if (typeName.equalsIgnoreCase("DATE"))
		{
			type = InputFieldType.DATE;
		}
		else if (typeName.equalsIgnoreCase("DATETIME"))
		{
			type = InputFieldType.DATE_TIME;
		}
		else if (typeName.equalsIgnoreCase("CURRENCY"))
		{
			type = InputFieldType.CURRENCY;
		}
		else if (typeName.equalsIgnoreCase("PERCENT"))
		{
			type = InputFieldType.PERCENT;
		}

		return type;
	}

	/**
	 * Uses the default validator for the type in the session locale.
	 */
	private InputFieldValidator getInputFieldValidatorForColumn(String name, InputFieldType type)
	{
		// TODO This need to be driven by a view definition property file so that validators can be
		// set differently in a customer environment
		InputFieldValidator validator = InputFieldValidator.createDefaultFromInputFieldType(
			getSessionInfo().getLocale(), type);
		return validator;
	}

	/**
	 * Case-insensitive match that stops at the first hit. The array and its elements must be
	 * non-null. It is used for key columns as well as invisible ones.
	 */
	private boolean isInColumnNames(String name, String[] invisibleColumns)
	{
		boolean found = false;
		for (int i = 0; !found && i < invisibleColumns.length; i++)
		{
			if (invisibleColumns[i].equalsIgnoreCase(name))
			{
				found = true;
			}
		}

		return found;
	}

	/**
	 * Fallback order: localized map, then JDBC label, then raw column name. A blank value counts
	 * as missing, and the chosen label is trimmed.
	 */
	private String getColumnLabel(String name, Map nameLabelMappingsForUserLocale,
		String defaultSystemLocaleLabel)
	{
		String label = null;
		if (nameLabelMappingsForUserLocale != null)
		{
			// Attempt to provide a localized label for the column name.
			String localizedLabel = (String) nameLabelMappingsForUserLocale.get(name.trim()
				.toUpperCase());
			label = localizedLabel;
		}

		if (label == null || label.trim().length() == 0)
		{
			label = defaultSystemLocaleLabel;
			if (label == null || label.trim().length() == 0)
			{
				label = name;
			}
		}

		// The label can still be null only if the column name itself was null.
		if (label != null)
		{
			label = label.trim();
		}

		return label;
	}

	private List getSearchOptions(InputFieldType type)
	{
		List searchOptions = CollectionsUtil.arrayToList(SearchOption
			.getSearchOptionsByInputFieldType(type));
		return searchOptions;
	}
	
}
