/*
 * Builds the signed-in user's login history as a sortable four-column table for the display page.
 * execute takes the UserManager from the session, gets its application and then its UserProxy.
 * loadLoginHistory fills a DefaultTableModel with one row per AuditLogon from the proxy, using
 * localized column labels. It wraps the model in a SortableTableModelAdapter with a locale-aware
 * comparator and stores it in the session under "LoginHistoryTableModel". Any exception along the
 * way is put on the request and sends the user to the standard error forward instead.
 */
package com.ralnoro.analytics.mfg.warranty.webapp.lpage.history.actions;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.WarrantyAnalysisApplication;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.user.client.AuditLogon;
import com.ralnoro.analytics.mfg.warranty.coreapi.user.client.UserProxy;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.TextFormatter;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.DefaultDataComparator;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.actions.BaseAction;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.user.UserManager;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.util.WebUtil;
import com.ralnoro.swing.models.SortableTableModelAdapter;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.table.DefaultTableModel;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DisplayLoginHistoryAction extends BaseAction {

	/**
	 * Column indices used by getColumnValue; they must stay in the same order as the labels in
	 * getLoginHistoryTableColumnNames, or headers and values will not line up.
	 */
	private static final int LOGON_COL = 0;
	private static final int LOGOUT_COL = 1;
	private static final int DURATION_COL = 2;
	private static final int EXIT_METHOD_COL = 3;

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {

		try {
			//  Get application and retrieve UserProxy.
		    UserManager userManager = 
                (UserManager) request.getSession().getAttribute("com.ralnoro.analytics.mfg.warranty.webapp.warrantyAnalysisUserManager");			
			
			WarrantyAnalysisApplication warrantyAnalysisApplication = 
				userManager.getWarrantyAnalysisAplication();

			// A missing application or proxy becomes an Exception with a localized message, so the
			// catch below can show it on the standard error page.
			if (warrantyAnalysisApplication == null) {
				throw new Exception(
				    		WebUtil.getStringResource("EmergingIssuesList.error.SWAServerDown.txt", 
				    				                  request));
			}
		
			UserProxy userProxy = warrantyAnalysisApplication.getUserProxy();
			if (userProxy == null) {
				throw new Exception(WebUtil.getStringResource(
															  "LoginHistoryManager.error.NoLoginHistoryManagerProxy.txt",
															  request));
			}

			//  Load up the login history and set up sorting and results formatting.
			
			loadLoginHistory(request, userProxy);
		} catch (Exception e) {
			// Every failure goes to STANDARD_ERROR, whether it comes from a lookup or from loading
			// the history.
			setRequest(request, "standardException", e);
			return mapping.findForward("STANDARD_ERROR");
		}

		return mapping.findForward("STANDARD_DISPLAY");
	}
	
	private void loadLoginHistory(HttpServletRequest request, UserProxy proxy)
		throws WarrantyException {

		DefaultTableModel loginHistoryTable = getLoginHistoryTable(proxy, request);
		SortableTableModelAdapter sortableLoginHistoryTable = 
		    new SortableTableModelAdapter(loginHistoryTable);

		Locale locale = getLocale(request);
		
		DefaultDataComparator comparator = new DefaultDataComparator(locale);
		// The comparator uses the locale from getLocale, while cell formatting uses the request
		// attribute "user.locale", so the two can differ.
		setColumnComparator(sortableLoginHistoryTable, comparator);

		request.getSession().setAttribute(
				"LoginHistoryTableModel", sortableLoginHistoryTable);
	}

	private DefaultTableModel getLoginHistoryTable(UserProxy proxy, HttpServletRequest request)
		throws WarrantyException {

		Locale locale = (Locale) request.getAttribute("user.locale");
		
		String[] columnNames = getLoginHistoryTableColumnNames(proxy, request);
		// The data width comes from the number of labels, currently 4, so each row has exactly one
		// cell per header.
		Object[][] tableData = getLoginHistoryTableData(proxy, columnNames.length, locale);

		DefaultTableModel table = new DefaultTableModel(tableData, columnNames);

		return table;
	}
	
	private Object[][] getLoginHistoryTableData(
												UserProxy proxy, int noOfColumns, Locale locale)
		throws WarrantyException {
		
		List logOnHistory = proxy.getLoginHistory();
		int noOfRows = getNoOfRows(logOnHistory);
		int rowIndex = 0;
		// Rows are sized from the history list before iterating, and rowIndex moves forward once
		// per AuditLogon. An empty history gives a zero-row table with headers only.
		Object[][] tableData = new Object[noOfRows][noOfColumns];
		
		Iterator it = logOnHistory.iterator();
		while (it.hasNext() == true) {
			AuditLogon auditLogon = (AuditLogon) it.next();
            for (int colIndex = 0; colIndex < noOfColumns; colIndex++) {
            	tableData[rowIndex][colIndex] = 
            			getColumnValue(auditLogon, colIndex, locale);
            }
            rowIndex++;
		}

		return tableData;
	}
	
	/**
	 * Returns null for a missing field or an unknown column index, which leaves the cell empty.
	 * Logon and logout times are stored as their raw objects so the comparator can sort them by
	 * value.
	 */
	private Object getColumnValue(AuditLogon auditLogon, int colIndex, Locale locale) {
		Object value = null;
		switch (colIndex) {

		case LOGON_COL: 
			if (auditLogon.getLogonTime() != null) {
			    value = auditLogon.getLogonTime();
			}
			break;
            
		case LOGOUT_COL: 
			if (auditLogon.getLogoutTime() != null) {
			    value = auditLogon.getLogoutTime();
			}
			break;

		case DURATION_COL:
			if (auditLogon.getDuration() != null) {
			    // Only the duration becomes a string, formatted for the given locale with the
			    // digit arguments 2 and 2.
			    value = TextFormatter.formatNumber(auditLogon.getDuration(), 2, 2, locale);
			}
			break;

		case EXIT_METHOD_COL:
			if (auditLogon.getExitMethod() != null) {
			    // The stored exit method is treated as a resource key and replaced by its
			    // localized text.
			    value = WebUtil.getStringResource(auditLogon.getExitMethod(), locale);
			}

		}

		return value;
	}

	private int getNoOfRows(List logOnHistory) {

		return logOnHistory.size();
	}
	
	private String[] getLoginHistoryTableColumnNames(UserProxy proxy, HttpServletRequest request) {
		String[] columnNames = { WebUtil.getStringResource("LoginHistory.Table.LogonColumn.label.txt", request),
				                 WebUtil.getStringResource("LoginHistory.Table.LogoutColumn.label.txt", request),
				                 WebUtil.getStringResource("LoginHistory.Table.DurationColumn.label.txt", request),
				                 WebUtil.getStringResource("LoginHistory.Table.ExitMethodColumn.label.txt", request)
				               };

		return columnNames;
	}
}
