/*
 * Builds field holders that describe lookup input fields, either for one data type or for "other"
 * lookup tables, from metadata queries run through SQLUtil. For a data type, each usable result
 * row becomes a LookupField. Fields tied to restricted variables may then be dropped, and the
 * group tree is read and pruned against the remaining members. Rows whose child type is "RA" are
 * also gathered by group, and each such group gets one extra "all" field backed by its group
 * table. The other-lookup path runs three named statements in order and turns the last one's rows
 * into free-text fields under a single root group.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.lookup;

import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.RB;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.Schema;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.DataSelectionAttributeMetadataReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataCache;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.BaseFieldHolder;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.FreeTextInputFieldValidator;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldGroup;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldGroupChildType;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldHolder;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldType;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValidator;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataType;
import com.ralnoro.analytics.mfg.warranty.coreapi.lookup.client.LookupField;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultPagination;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.HashTree;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.Tree;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads lookup metadata attributes from the database.
 */
public class LookupAttributeMetaDataReader extends DataSelectionAttributeMetadataReader {
	/**
	 * Prepended to a group ID's internal representation to form the ID of that group's pseudo
	 * "all" field.
	 */
	private static final String ALL_ID_PREFIX = "ALL_";

	/**
	 * Static, so it is shared by every instance; when false, fetchOtherLookupMetaDataAttributes
	 * returns an empty member list without running any query.
	 */
	private static boolean _areLookupTablesAvailable = true;	

	
	public static void setAreLookupTablesAvailable(boolean set) {
		_areLookupTablesAvailable = set;
	}

	public LookupAttributeMetaDataReader(SQLUtil sqlUtil, Connection dbx) {
		super(sqlUtil, dbx);
	}


	/**
	 * Members are read before groups because removeEmptyGroups is given both, after any restricted
	 * fields have already been removed from the member list.
	 */
	public BaseFieldHolder fetchLookupMetaDataAttributes(final DataType type) throws WarrantyException {
		BaseFieldHolder holder = new BaseFieldHolder();

		holder.setDataType(type);

		final List members  = readMetaDataAttributes(type);
		final Tree groups = readDataSelectionAttributeGroups(type);
		
		InputFieldHolder.removeEmptyGroups(groups, members);
		
		holder.setGroups(groups);
		holder.setMembers(members);

		return holder;
	}
	
	
	/**
	 * The group tree holds only a root group with FIELDS children, and every member built by
	 * loadOtherLookupFieldAttributes points at that root group's ID.
	 */
	public BaseFieldHolder fetchOtherLookupMetaDataAttributes() throws WarrantyException, IllegalStateException {

		List members = new ArrayList();
		if (_areLookupTablesAvailable) {
			members = readOtherLookupTableMetadataAttributes();
		} 
		
		InputFieldGroup root   = new InputFieldGroup(getRootInputFieldGroupID(), null, 1, getRootInputFieldGroupName(), InputFieldGroupChildType.FIELDS);
		HashTree        groups = new HashTree(root);

		BaseFieldHolder holder = new BaseFieldHolder();
		holder.setGroups(groups);
		holder.setMembers(members);
		
		return holder;
	}


	private List readOtherLookupTableMetadataAttributes() throws WarrantyException {
		List attributes = null;

		Statement stmt = null;

		try {
			// The first two statements are executed and closed without reading their results; only
			// the third statement's result set supplies the lookup table names.
			stmt = getSQLUtil().executeStatement(getSqlConnection(), 
					"lookup.select.other.LookupAttributes1", null, null, null);
			getSQLUtil().closeStatement(stmt);

			stmt = getSQLUtil().executeStatement(getSqlConnection(), 
					"lookup.select.other.LookupAttributes2", null, null, null);
			getSQLUtil().closeStatement(stmt);

			stmt = getSQLUtil().executeStatement(getSqlConnection(), 
					"lookup.select.other.LookupAttributes3", null, null, null);

			// The result set is consumed here, before the finally block closes the statement that
			// owns it.
			attributes = loadOtherLookupFieldAttributes(stmt);

		} catch (SQLException e) {
			throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching meta other lookup variables: ", e);
		} finally {
			getSQLUtil().closeStatement(stmt);
		}  

		return attributes;
	}

	/**
	 * Column 1 of each row is a table name that serves as the field ID, name and label. Sequence
	 * numbers count up from 0 in row order. The metadata uses the session's LOOKUP schema, with no
	 * where clause, pagination or data source.
	 */
	private List loadOtherLookupFieldAttributes(Statement stmt) throws IllegalStateException, SQLException, WarrantyException {
		List members = new ArrayList();

		ResultSet rs  = stmt.getResultSet();
		int sequenceNo = 0;

		while (rs.next()) {
			String lookupTableName = getSQLUtil().getStringColumnValue(rs, 1);
			TableMetadata tableMetadata = null;

			tableMetadata = getLookupTableMetadata(MetadataCache.isCachingActive(), 
					Schema.LOOKUP.getName(getSessionInfo()), 
					lookupTableName, //tablename
					lookupTableName, //attribute label
					null,
					null,
					InputFieldType.FREE_TEXT,
					new FreeTextInputFieldValidator(getSessionInfo().getLocale()),
					null);

			LookupField field = new LookupField(new ID (lookupTableName), getRootInputFieldGroupID(), sequenceNo++, InputFieldType.FREE_TEXT, lookupTableName, 
					lookupTableName, tableMetadata, new ArrayList(), new FreeTextInputFieldValidator(getSessionInfo().getLocale()));
			members.add(field);
		}

		return members;
	}
	
	
	private List readMetaDataAttributes(final DataType dataType) throws WarrantyException {
		List attributes = readMetaDataAttributesInternal(dataType);
		
		// Restricted fields are filtered out only when info-map security is enabled in the queue
		// configuration.
		if ( AppCon.getQueueConfig().isInfoMapSecurityEnabled() ) {
			removeRestrictedVariables(attributes);
		}
		
		return attributes;
	}
	
	
	/**
	 * Matches are gathered first and removed afterwards, so the indexed loop never walks a list
	 * that is shrinking. The list is left untouched if it is null or if no restricted IDs are
	 * returned.
	 */
	private void removeRestrictedVariables(List<LookupField> attributes) {
		if (attributes != null) {
			List<LookupField> restrictedAttributes = new ArrayList<LookupField>(1);
			
			List<String> restrictedVariableIds = getRestrictedVariablesIds();
			
			if (restrictedVariableIds != null) {
				int size = attributes.size();
				
				for (int index = 0; index < size; index++) {
					LookupField attribute = attributes.get(index);
					if (attribute.hasRestrictedVariableIds(restrictedVariableIds)) {
						restrictedAttributes.add(attribute);
					}
				}
			}
			
			if (!restrictedAttributes.isEmpty()) {
				attributes.removeAll(restrictedAttributes);
			}
		}
	}

	
	private List readMetaDataAttributesInternal(final DataType dataType) throws WarrantyException {
		List attributes = null;

		Statement stmt = null;

		try {
			// The where clause binds the data source ID first and the data type ID second.
			stmt = getSQLUtil().executeStatement(getSqlConnection(), 
					"parmsl.select.LookupAttributes", null, 
					"parmsl.where.LookupAttributes.DSAtttrId.all",
					new Object[] { dataType.getDataSource().getId(), dataType.getId()} );

			attributes = loadLookupFieldAttributes(stmt, dataType);

		} catch (SQLException e) {
			throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching meta lookup variables: " + dataType, e);
		} finally {
			getSQLUtil().closeStatement(stmt);
		}  

		return attributes;
	}


	/**
	 * The result holds the regular fields in row order, followed by one pseudo "all" field for
	 * each smart-filter group, in HashMap iteration order. Rows for which no information is
	 * created are skipped entirely.
	 */
	private List loadLookupFieldAttributes(Statement stmt, DataType dataType) throws SQLException, WarrantyException {

		ArrayList lookupFieldAttributes = new ArrayList();

		// smart filter group id -> list Attributes
		HashMap smartFilters = new HashMap();
		ResultSet rs  = stmt.getResultSet();
		//used to create smart filter all attributes
		Map lookupInputFieldInformationMap = new HashMap();
		
		while (rs.next()) {
			LookupInputFieldInformation lookupInputFieldInformation = createLookuFieldInformation(rs, dataType);
			if(lookupInputFieldInformation != null) {
				// This map is keyed by field ID so the pseudo "all" builder can get back the full
				// row information, including the group table columns, from a LookupField.
				lookupInputFieldInformationMap.put(lookupInputFieldInformation.getInputFieldId(), lookupInputFieldInformation);
				LookupField field = new LookupField(lookupInputFieldInformation.getInputFieldId(), lookupInputFieldInformation.getGroupId(), lookupInputFieldInformation.getSeqNo(), lookupInputFieldInformation.getType(),
						lookupInputFieldInformation.getName(), lookupInputFieldInformation.getLabel(), lookupInputFieldInformation.getTableMeta(), lookupInputFieldInformation.getVariableIds(), lookupInputFieldInformation.getValidator());
				lookupFieldAttributes.add(field);

				// The "RA" child type is compared case-insensitively, and a list is created for
				// each group the first time one of its fields is seen.
				if ("RA".equalsIgnoreCase(lookupInputFieldInformation.getChildType())) {
					ArrayList sfAttributes = (ArrayList)smartFilters.get(lookupInputFieldInformation.getGroupId());
					if(sfAttributes == null) {
						sfAttributes = new ArrayList();
						smartFilters.put(lookupInputFieldInformation.getGroupId(), sfAttributes);
					}
					sfAttributes.add(field);
				}
			}
		}

		addGroupTableLookupFields(lookupFieldAttributes, smartFilters, lookupInputFieldInformationMap, dataType);

		return lookupFieldAttributes;
	}


	/**
	 * Returns null when the library in column 1 or the table name in column 2 is null or empty.
	 * Otherwise it builds table metadata and field information from columns 3 to 21.
	 */
	private LookupInputFieldInformation createLookuFieldInformation(ResultSet rs, DataType dataType) throws SQLException, WarrantyException {
		String libName =  getSQLUtil().getStringColumnValue(rs, 1);
		final String lookupTableName = getSQLUtil().getStringColumnValue(rs, 2);
		TableMetadata tableMeta = null;
		LookupInputFieldInformation lookupInputFieldInformation = null;

		if(!getSQLUtil().isNullOrEmpty(libName) && !getSQLUtil().isNullOrEmpty(lookupTableName)) {

			int noOfRows = rs.getInt(3);
			String whereClause = null;
			// A stored count below 1 means the count must be computed. Only in that case is the
			// library resolved through Schema and the where clause in column 4 used. With 50
			// records per page, a count of 50 drops the row and a count of 51 keeps it.
			if(noOfRows < 1) {
				libName = Schema.getSchemaName(getSessionInfo(), libName);
				whereClause = getSQLUtil().getStringColumnValue(rs, 4);

				noOfRows = getCount(libName, lookupTableName, whereClause);
				// tables fitting on a single page are not offered as lookups
				if (_recordsPerPage >= noOfRows) {
					return null;
				}
			}

			ID inputFieldId = getSQLUtil().getIdColumnValue(rs, 5);
			String name     = getSQLUtil().getStringColumnValue(rs, 6);
			String label    = getSQLUtil().getStringColumnValue(rs, 7);
			String inputFieldType = getSQLUtil().getStringColumnValue(rs, 8);
			final InputFieldType type = InputFieldType.fromMetaName(inputFieldType);
			final String dateType  = getSQLUtil().getStringColumnValue(rs, 9);

			ID    groupId = getSQLUtil().getIdColumnValue(rs, 10);
			int    seqNo  = rs.getInt(11);
			final String childType  = getSQLUtil().getStringColumnValue(rs, 12);	

			final String lookupTableLabel = MessageFormat.format( RB.getStringResource("dsa.lookup.table.label.fmt.txt", getSessionInfo().getLocale()), label);

			final String formatRegex      = getSQLUtil().getStringColumnValue(rs, 13);
			final short  sign             = getSignColumnValue(rs, 14);
			final boolean allowZero       = getSQLUtil().getBooleanColumnValue(rs, 15);
			final short  precision        = rs.getShort(16);
			final String dateStylePattern = getSQLUtil().getStringColumnValue(rs, 17);
			final List   variableIds      = getSQLUtil().getIdListColumnValue(rs, 18);
			
			final String groupTableLibrary = getSQLUtil().getStringColumnValue(rs, 19);
			final String groupTableName = getSQLUtil().getStringColumnValue(rs, 20);
			final int    groupTableRowCount = rs.getInt(21);
			
			// The validator is built from the type read from the row, while the table metadata and
			// the returned information use the type returned by getVerifiedType.
			final InputFieldValidator validator = createValidator(type, dateStylePattern, dateType, allowZero, sign, precision, formatRegex, getSessionInfo().getLocale());

			final InputFieldType verifiedType = getVerifiedType(lookupTableName, dateType, type);

			// Paging uses either the stored row count or the count just computed.
			DefaultPagination pagination = new DefaultPagination(noOfRows, _recordsPerPage);
			tableMeta =  getLookupTableMetadata(MetadataCache.isCachingActive(), 
					libName, 
					lookupTableName, //tablename
					lookupTableLabel, //attribute label
					whereClause,
					pagination,
					verifiedType,
					validator,
					dataType.getDataSource().getId());

			lookupInputFieldInformation = new LookupInputFieldInformation(inputFieldId, groupId, seqNo, verifiedType, name, label, tableMeta, variableIds, validator,
					childType, groupTableLibrary, groupTableName, groupTableRowCount);
		}
		return lookupInputFieldInformation;
	}


	/**
	 * For each group, only the first collected field is used. Its row information supplies the
	 * type, validator, variable IDs and group table for the pseudo field.
	 */
	private void addGroupTableLookupFields(ArrayList lookupFieldAttributes, HashMap smartFilters, Map lookupInputFieldInformationMap, DataType dataType) throws SQLException, WarrantyException {
		Iterator itr = smartFilters.entrySet().iterator();
		while(itr.hasNext()) {
			Map.Entry sf = (Map.Entry)itr.next();
			List fsAttributes = (List)sf.getValue();
			LookupField field = (LookupField)fsAttributes.get(0);
			LookupInputFieldInformation lookupInputFieldInformation = (LookupInputFieldInformation)lookupInputFieldInformationMap.get(field.getId());
			field = createPseudoAllAttribute(lookupInputFieldInformation, dataType.getDataSource().getId());			
			lookupFieldAttributes.add(field);
		}
	}
	

	/**
	 * The pseudo field gets a localized label, the fixed sequence number 100, and pagination sized
	 * from the stored group table row count. Its table metadata has no where clause.
	 */
	private LookupField createPseudoAllAttribute(LookupInputFieldInformation lookupInputFieldInformation, ID dataSourceId) throws SQLException, WarrantyException {

		final String fieldName       = RB.getStringResource("smart.filter.pseudo.all.attribute.label.txt", getSessionInfo().getLocale());
		StringBuffer sb = new StringBuffer(ALL_ID_PREFIX);
		sb.append(lookupInputFieldInformation.getGroupId().getInternalRep());
		
		DefaultPagination pagination = new DefaultPagination(lookupInputFieldInformation.getGroupTableRowCount(), _recordsPerPage);
		
		TableMetadata groupLookupTable = getLookupTableMetadata(MetadataCache.isCachingActive(), lookupInputFieldInformation.getGroupTableLibrary(),
				       lookupInputFieldInformation.getGroupTableName(), fieldName, null, pagination, lookupInputFieldInformation.getType(), 
				       lookupInputFieldInformation.getValidator(), dataSourceId);
		
		
		return new LookupField(new ID(sb.toString()), lookupInputFieldInformation.getGroupId(), 100, lookupInputFieldInformation.getType(), 
				fieldName, fieldName, groupLookupTable, lookupInputFieldInformation.getVariableIds(), lookupInputFieldInformation.getValidator());
	}
}
