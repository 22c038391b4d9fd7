/*
 * Builds the column search options for the alert table selected by the session's category, run
 * group and alert filter, the same keys DisplayEmergingIssuesListAction writes. It resolves those
 * values to a type, a run group descriptor and a filter, fetches the table proxy, and keeps only
 * the columns that are visible and have search options. Each kept column is wrapped with the
 * request's "user.locale" and the list is put on the request as "searchColumnOptions". Any
 * exception switches the result to the error forward, with the exception stored on the request.
 */
package com.ralnoro.analytics.mfg.warranty.webapp.lpage.ei.actions;

import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertOrganizer;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIWorkspaceProxy;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableColumnMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableProxy;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.ei.model.TableColumnSearchOption;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.util.WebUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This will load the column search options
 */
public class LoadFilterCriteriaAction extends BaseEIAction {

    /**
     * The form argument is not used; all input comes from the session.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        return processRequest(mapping, request);
    }

    /**
     * Reads the selected category, run group and alert filter from the session
     * and puts the search options of the matching alert table on the request.
     * 
     * @param mapping the action mapping
     * @param request the current request
     * @return the display forward, or the error forward on failure
     */
    private ActionForward processRequest(ActionMapping mapping, HttpServletRequest request) {
        try {
            String eiCategoryValue = (String) this.getSession(request, "selectedEICategoryName");
            String runGroupId = (String) this.getSession(request, "selectedRunGroupId");
            String eiAlertFilter = (String) this.getSession(request, "selectedEiAlertFilter");

            // A missing run group is not rejected here; it matters only through the descriptor
            // lookup below.
            if (eiCategoryValue == null || eiAlertFilter == null) {
                throw new Exception(WebUtil.getStringResource("BaseEIAction.exception.noCategoryOrRunGroup.txt", request));
            }
            int categoryId = this.getInt(eiCategoryValue, -1);
            EIType eiType = this.getCategory(categoryId, request);
            EIAlertOrganizer descriptor = this.getRunGroupDescriptor(request, eiType, runGroupId);
            EIAlertFilter alertFilter = this.getEIAlertFilter(request, eiAlertFilter, EIAlertFilter.ALL_ALERTS);
            // Catches values that were present in the session but did not resolve to a category
            // type or filter.
            if (eiType == null || alertFilter == null) {

                throw new Exception(WebUtil.getStringResource("BaseEIAction.exception.noCategoryOrRunGroup.txt", request));
            }

            // Without a descriptor, an empty list is still set, so the page always finds the
            // "searchColumnOptions" attribute.
            if (descriptor != null) {
                EIWorkspaceProxy eiWorkspaceProxy = this.getEIWorkspaceProxy(request);

                TableProxy alertTableProxy = this.getTableProxy(eiWorkspaceProxy, request, eiType, descriptor, alertFilter);
                this.loadFilterCriteria(request, alertTableProxy);
            } else {
                //Load empty filter
                @SuppressWarnings("unchecked")
                List searchOptions = Collections.EMPTY_LIST;
                this.setRequest(request, "searchColumnOptions", searchOptions);
            }

        } catch (Exception e) {

            request.setAttribute("standardException", e);
            return mapping.findForward("STANDARD_ERROR");
        }
        return mapping.findForward("STANDARD_DISPLAY");
    }

    @SuppressWarnings("unchecked")
    private void loadFilterCriteria(HttpServletRequest request, TableProxy tableProxy) throws Exception {

        List visibleColumns = null;

        if (tableProxy != null) {
            visibleColumns = this.getColumnMetadata(tableProxy, request);
        } else {

            visibleColumns = new ArrayList();
        }
        this.loadSearchOptions(request, visibleColumns);
    }

    /**
     * Creates one option per column, in the same order as the filtered columns. The locale is
     * whatever the request attribute holds, including null when it is absent.
     */
    private void loadSearchOptions(HttpServletRequest request, List visibleColumns) {

        Locale userLocale = (Locale) request.getAttribute("user.locale");
        int noOfColumns = visibleColumns.size();
        List searchOptions = new ArrayList(noOfColumns);

        TableColumnMetadata column = null;
        for (int index = 0; index < noOfColumns; index++) {

            column = (TableColumnMetadata) visibleColumns.get(index);
            searchOptions.add(new TableColumnSearchOption(column, userLocale));
        }
        this.setRequest(request, "searchColumnOptions", searchOptions);

    }

    @SuppressWarnings("unchecked")
    private List getColumnMetadata(TableProxy tableProxy, HttpServletRequest request) throws WarrantyException {

        TableMetadata metadata = tableProxy.getTableMetadata();
        List columnMetadataList = metadata.getColumnMetadata();
        TableColumnMetadata columnMetadata = null;
        List visibleColumns = new ArrayList();

        for (int index = 0; index < columnMetadataList.size(); index++) {

            columnMetadata = (TableColumnMetadata) columnMetadataList.get(index);
            if (columnMetadata != null) {

                int searchOptions = columnMetadata.getSearchOptions().size();
                if (columnMetadata.isVisible() && searchOptions > 0) {

                    visibleColumns.add(columnMetadata);
                }

            }

        }
        return visibleColumns;
    }

}
