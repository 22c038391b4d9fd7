/*
 * Reads the analysis option templates for the session's user and turns each template's stored
 * variable ids into display values. getAnalysisOptionTemplates runs one select bound to the user
 * identity. For every row, loadAnalysisOptionTemplates issues a second query for that row's
 * variable ids and reorders the returned values to match the stored id order. A template is marked
 * as accessible only when every stored id came back with a value. Statements are closed in finally
 * blocks, and failures surface as WarrantyException with SQL_ERROR.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.analysis;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.DomainObjectHandler;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisOptionTemplate;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserIdentity;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValue;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValueCategory;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class AnalysisOptionTemplateReader extends DomainObjectHandler {

	public AnalysisOptionTemplateReader(SQLUtil sqlUtil, Connection dbx) {
		super(sqlUtil, dbx);
	}

	public List<AnalysisOptionTemplate> getAnalysisOptionTemplates() throws WarrantyException {
		List<AnalysisOptionTemplate> templates = new ArrayList<AnalysisOptionTemplate>(1);
		UserIdentity identity = getSessionInfo().getUserIdentity();
		Statement stmt = null;
		try {
			// The user identity is the only bind value; the result set is read through the
			// returned statement, which stays open until the finally block closes it.
			stmt = getSQLUtil().executeStatement(getSqlConnection(), "userdl.select.ANALYSIS_OPTION_TEMPLATES", new Object[]{identity}, null, null);
			ResultSet rs = stmt.getResultSet();
			while (rs.next()) {
				AnalysisOptionTemplate template = loadAnalysisOptionTemplates(rs);
				templates.add(template);
			}
		} catch (SQLException e) {
			throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching  templates for user : " + identity.getUserDisplayName(), e);
		} finally {
			getSQLUtil().closeStatement(stmt);
		}
		return templates;
	}

	private AnalysisOptionTemplate loadAnalysisOptionTemplates(ResultSet rs) throws SQLException, WarrantyException {
		SQLUtil util = getSQLUtil();
		AnalysisOptionTemplate template = new AnalysisOptionTemplate();
		// Columns are read by position 1 through 6, so these indexes must follow the column order
		// of the select behind userdl.select.ANALYSIS_OPTION_TEMPLATES.
		template.setTemplateId(util.getIdColumnValue(rs,1));
		template.setTemplateName(util.getStringColumnValue(rs, 2));
		template.setOwner(util.getUserIdentityColumnValue(rs, 3 ));
		List<String> variableIds = util.getStringListColumnValue(rs, 4);
		List<InputFieldValue> ifvs = getInputFieldValues(variableIds);
		// Example: stored ids [A, B, C] where the lookup returns values only for A and C gives two
		// values against three ids, so hasAccess is false.
		boolean hasAccess = (variableIds.size() == ifvs.size());
		template.setHasAccess(hasAccess);
		template.setValues(ifvs);
		template.setCreatedDate(util.getDateColumnValue(rs, 5 ));
		template.setModifiedDate(util.getDateColumnValue(rs, 6 ));
		
		return template;

	}

	private List<InputFieldValue> getInputFieldValues(List<String> variableIds) throws WarrantyException {
		List<InputFieldValue> result = new ArrayList<InputFieldValue>(5);
		Statement stmt = null;
		try {
			// fetch all variables the user has access to
			stmt = getSQLUtil().executeStatement(getSqlConnection(), "parmsl.select.InputFieldValue", null, "parmsl.where.InputFieldValue", new Object[] { variableIds });
	
			ResultSet rs = stmt.getResultSet();
			while (rs.next()) {
				String actualValue = getSQLUtil().getStringColumnValue(rs, 1);
				String name = getSQLUtil().getStringColumnValue(rs, 2);
				String viewableValue = getSQLUtil().getStringColumnValue(rs, 3);
				String dataTypeGroup = getSQLUtil().getStringColumnValue(rs, 4);
				String dataTypeDetail = getSQLUtil().getStringColumnValue(rs, 5);
				String categoryValue = getSQLUtil().getStringColumnValue(rs, 6);
				// The raw category value serves as both the category's ID and its label.
				InputFieldValueCategory category = new InputFieldValueCategory(new ID(categoryValue), categoryValue);
				InputFieldValue value = new InputFieldValue(actualValue, viewableValue, category);
				value.setAdditionalAttributes(dataTypeGroup, name, dataTypeDetail);
				result.add(value);
	
			}
			// Rows come back in database order, so they are rearranged to follow the template's
			// stored id order before returning.
			result = setOrderOfVariables(result, variableIds);
			return result;
		} catch (Exception e) {
			throw new WarrantyException(
					ErrorCode.SQL_ERROR,
					"Problem fetching  input field values  for user : "
							+ getSessionInfo().getUserDisplayName(),
					e);
		} finally {
			getSQLUtil().closeStatement(stmt);
		}
	}

	/**
	 * Orders the fetched values as the variable ids are ordered; ids without a value are skipped.
	 * @param result the fetched values
	 * @param variableIds the ids in the wanted order
	 * @return the ordered values
	 */
	private List<InputFieldValue> setOrderOfVariables(List<InputFieldValue> result, List<String> variableIds) {
		int variableSize = variableIds.size();
		int resultSize = result.size();
		List<InputFieldValue> orderedResult = new ArrayList<InputFieldValue>(resultSize);
		// For each wanted id, the first fetched value whose actual value matches it ignoring case
		// is taken. Example: ids [C, A] over fetched [A, B, C] yield [C, A]; B is dropped, and an
		// id with no match adds nothing.
		for (int variableIndex = 0; variableIndex < variableSize; variableIndex++) {
			String variableId = variableIds.get(variableIndex);
			for (int resultsIndex = 0; resultsIndex < resultSize; resultsIndex++) {
				InputFieldValue ifValue = result.get(resultsIndex);
				String actualValue = ifValue.getActualValue().toString();
				if (actualValue.equalsIgnoreCase(variableId)) {
					orderedResult.add(ifValue);
					break;
				}
			}
		}
		return orderedResult;
	}
	
}
