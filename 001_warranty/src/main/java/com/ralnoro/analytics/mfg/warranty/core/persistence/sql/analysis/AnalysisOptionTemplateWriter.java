package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.analysis;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.DomainObjectHandler;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisOptionTemplate;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserIdentity;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.List;

/**
 * This inserts, updates and deletes analysis option templates.
 */
public class AnalysisOptionTemplateWriter extends DomainObjectHandler {

	public AnalysisOptionTemplateWriter(SQLUtil sqlUtil, Connection dbx) {
		super(sqlUtil, dbx);
	}

	/**
	 * if templateId is null then it is a new template so it will be added to the database else  update the template
	 * @param template
	 * @return the template id, or null if the template is null
	 * @throws WarrantyException
	 */
	public ID saveAnalysisOptionTemplate(AnalysisOptionTemplate template) throws WarrantyException {
		ID result = null;
		if (template != null) {
			// A null id means insert. The insert sets the id on this object, so saving the same
			// object again takes the update path.
			if (template.getTemplateId() == null) {
				result = insertAnalysisOptionTemplate(template);
			} else {
				result = updateAnalysisOptionTemplate(template);
			}
		}
		return result;

	}

	/**
	 * Removes the templates from the database
	 * @param templateIds 
	 * @throws WarrantyException
	 */
	public void deleteAnalysisOptionTemplates(List<ID> templateIds) throws WarrantyException {
		Statement stmt = null;
		try {
			stmt = getSQLUtil().executePreparedStatement(getSqlConnection(), "userdl.delete.ANALYSIS_OPTION_TEMPLATES", null, "userdl.where.delete.ANALYSIS_OPTION_TEMPLATES", new Object[]{templateIds}, false);
		} catch (SQLException e) {
			throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem deleting templates: " + templateIds, e);
		} finally {
			getSQLUtil().closeStatement(stmt);
		}

	}

	/**
	 * update the template
	 * @param template the template to be updated
	 * @throws WarrantyException
	 */
	private ID updateAnalysisOptionTemplate(AnalysisOptionTemplate template) throws WarrantyException {
		// The date is set on the caller's object before the statement runs, and it stays set even
		// if the update fails. Owner and created date are not written.
		template.setModifiedDate(new Date());
		Statement stmt = null;
		try {
			// The parameter order must match the placeholders of the update SQL.
			stmt = getSQLUtil().executePreparedStatement(getSqlConnection(), "userdl.update.ANALYSIS_OPTION_TEMPLATES",
					new Object[]{template.getValues(), template.getModifiedDate(), template.getTemplateName(), template.getTemplateId()},
					null, null, false);
		} catch (SQLException e) {
			throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem updating template: " + template.getTemplateName(), e);
		} finally {
			getSQLUtil().closeStatement(stmt);
		}
		// The existing id is returned. An id with no matching row is not detected here.
		return template.getTemplateId();
	}

	/**
	 * Insert the input template into the database
	 * @param template the template to insert
	 * @throws WarrantyException
	 */
	private ID insertAnalysisOptionTemplate(AnalysisOptionTemplate template) throws WarrantyException {
		// The template is changed before the insert. If the insert fails, it still carries the new
		// id, so a later save would try an update.
		ID templateId = IDHelper.newAnalysisOptionTemplateId();
		// The same Date is used for both the created and modified values.
		Date now = new Date();
		UserIdentity author = getSessionInfo().getUserIdentity();
		
		template.setTemplateId(templateId);
		template.setCreatedDate(now);
		template.setModifiedDate(now);	
		template.setOwner(author);
		
		Statement stmt = null;
		try {
			// The parameter order must match the placeholders of the insert SQL.
			stmt = getSQLUtil().executePreparedStatement(getSqlConnection(), "userdl.insert.ANALYSIS_OPTION_TEMPLATES",
						new Object[]{template.getTemplateId(), template.getTemplateName(), template.getOwner(), template.getValues(), template.getCreatedDate(), template.getModifiedDate()},
						null, null, false);
		} catch (SQLException e) {
			throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem saving template: " + template.getTemplateName(), e);
		} finally {
			getSQLUtil().closeStatement(stmt);
		}
		return templateId;
	}

}
