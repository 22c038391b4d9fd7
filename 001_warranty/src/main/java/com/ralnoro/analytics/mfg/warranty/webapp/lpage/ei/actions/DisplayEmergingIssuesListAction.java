/*
 * Handles a change on the emerging-issues list page by comparing the category, run group and alert
 * filter sent with the request against the values kept in the session. The checks run in priority
 * order: category, then run group, then filter, and only the first one that differs is written
 * back to the session. When the request carries no category, the session is filled with defaults
 * taken from the session lists "ei_category_list" and "ei_alert_filters". In every case that does
 * not throw, loadInitialInfo then reads the three session values back and loads the alert table
 * header for them.
 */
package com.ralnoro.analytics.mfg.warranty.webapp.lpage.ei.actions;

import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertOrganizer;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIWorkspaceProxy;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableProxy;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.ei.model.EICategoryResults;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.util.Log;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DisplayEmergingIssuesListAction extends BaseEIAction {

    public ActionForward execute(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {

        Log logger = Log.getInstance(this.getClass().getName());
        String selectedCategoryId = getSelectedCategoryId(request);
        logger.debug("selected Category [" + selectedCategoryId + "]");
        String selectedRunGroupId = getSelectedRunGroupId(request);
        logger.debug("selected Run Group [" + selectedRunGroupId + "]");
        String selectedAlertFilter = getSelectedAlertFilter(request);
        logger.debug("selected Filter [" + selectedAlertFilter + "]");
        // A category change wins over everything else: the run group from the request is replaced
        // by the new category's first one, and the filter from the request is not stored.
        if (selectedCategoryId != null) {
            if (this.isEICategoryChanged(request, selectedCategoryId)) {
                //If EI category changed
                EICategoryResults categoryResults = EICategoryResults.getEICategoryResult(selectedCategoryId, request);
                this.setSession(request, "selectedEICategoryName", selectedCategoryId);
                // getDefaultRunGroupId returns null when the category has no first organizer, and
                // that null is what gets stored as the selected run group.
                selectedRunGroupId = this.getDefaultRunGroupId(categoryResults, request);
                this.setSession(request, "selectedRunGroupId", selectedRunGroupId);

            } else if (this.isRunGroupChanged(request, selectedRunGroupId)) {
                this.setSession(request, "selectedRunGroupId", selectedRunGroupId);
            } else if (this.isEIAlertFilterChanged(request, selectedAlertFilter)) {

                this.setSession(request, "selectedEiAlertFilter", selectedAlertFilter);
            } else {
                // Reached when all three request values match the session case-insensitively, or
                // are null on both sides. It is also reached for a threshold category whose filter
                // is unchanged, because isRunGroupChanged never reports a change for those.
                throw new Exception("Invalid condition... Should not come here if user has not changed any selection on UI");
            }
        } else {

            //First time: fall back to the default category, run group and filter
            EICategoryResults categoryResults = this.getDefaultEICategory(request);
            // The category id is stored in string form, and loadInitialInfo parses it back with
            // getInt.
            this.setSession(request, "selectedEICategoryName", categoryResults.getCategoryId() + "");
            this.setSession(request, "selectedRunGroupId", this.getDefaultRunGroupId(categoryResults, request));
            // getDefaultAlertFilter gives the first filter's ordinal as a string, or null when the
            // session has no filter list.
            this.setSession(request, "selectedEiAlertFilter", this.getDefaultAlertFilter(request));
        }
        // Must come after the setSession calls above, because it reads its inputs only from the
        // session.
        this.loadInitialInfo(request);

        return mapping.findForward("STANDARD_DISPLAY");

    }

    /**
     * Clears stale session attributes, then resolves the stored category to an EIType and the
     * stored run group to a descriptor. The header is loaded only when both a category value and a
     * descriptor exist; otherwise the request ends with just the attributes cleared.
     */
    private void loadInitialInfo(HttpServletRequest request) throws WarrantyException, Exception {
        this.clearOldInformation(request);
        String eiCategoryValue = (String) this.getSession(request, "selectedEICategoryName");
        String runGroupId = (String) this.getSession(request, "selectedRunGroupId");
        String eiAlertFilter = (String) this.getSession(request, "selectedEiAlertFilter");

        if (eiCategoryValue != null) {
            // A category string that getInt cannot use falls back to -1 before the category
            // lookup.
            int categoryId = this.getInt(eiCategoryValue, -1);
            EIType eiType = this.getCategory(categoryId, request);
            EIAlertOrganizer descriptor = this.getRunGroupDescriptor(request, eiType, runGroupId);

            if (descriptor != null) {
                // ALL_ALERTS is the fallback handed to getEIAlertFilter along with the stored
                // filter value.
                EIAlertFilter alertFilter = this.getEIAlertFilter(request, eiAlertFilter, EIAlertFilter.ALL_ALERTS);

                EIWorkspaceProxy eiWorkspaceProxy = getEIWorkspaceProxy(request);
                TableProxy alertTableProxy = getTableProxy(eiWorkspaceProxy, request, eiType, descriptor, alertFilter);
                loadEIHeaderInformation(request, alertTableProxy, eiType, descriptor, alertFilter);

            }
        }

    }

    /**
     * Removes attributes left by an earlier request, so they do not persist when loadInitialInfo
     * skips the header load.
     */
    private void clearOldInformation(HttpServletRequest request) {

        request.getSession().removeAttribute("ei_processing_group");
        request.getSession().removeAttribute("no_of_run_group_alerts");
    }

    /**
     * Returns the internal representation of the id of the category's first alert organizer, or
     * null when there is none.
     */
    private String getDefaultRunGroupId(EICategoryResults categoryResults, HttpServletRequest request) throws WarrantyException {

        String retValue = null;
        EIAlertOrganizer alertOrganizer = categoryResults.getFirstEIAlertOrganizerDescriptor(request);
        if (alertOrganizer != null) {

            retValue = alertOrganizer.getId().getInternalRep();

        }
        return retValue;
    }

    /**
     * Reports a change unless isEqual matches the request value with the stored one.
     */
    private boolean isEIAlertFilterChanged(HttpServletRequest request, String selectedAlertFilter) {

        boolean retValue = true;
        String oldEIAlertFilterId = (String) this.getSession(request, "selectedEiAlertFilter");
        if (this.isEqual(selectedAlertFilter, oldEIAlertFilterId)) {

            retValue = false;
        }
        return retValue;
    }

    /**
     * Uses the category stored in the session, not the one in the request. This is only called
     * after the category was found unchanged, so both agree. For threshold categories it always
     * answers false.
     */
    private boolean isRunGroupChanged(HttpServletRequest request, String selectedRunGroupId) {

        boolean retValue = true;
        String categoryId = (String) this.getSession(request, "selectedEICategoryName");

        if (categoryId != null) {

            int ordinalValue = 0;
            ordinalValue = this.getInt(categoryId, -1);
            if (EIType.isOfType(EIType.THRESHOLD, ordinalValue)) {

                //Threshold categories never count as a run group change
                return false;
            }
        }
        String oldRunGroupId = (String) this.getSession(request, "selectedRunGroupId");
        if (this.isEqual(selectedRunGroupId, oldRunGroupId)) {

            retValue = false;
        }
        return retValue;
    }

    private boolean isEICategoryChanged(HttpServletRequest request, String selectedCategoryId) {

        boolean retValue = true;
        String oldCategoryId = (String) this.getSession(request, "selectedEICategoryName");
        if (this.isEqual(selectedCategoryId, oldCategoryId)) {

            retValue = false;
        }
        return retValue;
    }

    /**
     * Null-safe and case-insensitive: "ab" and "AB" are equal, null and null are equal, and null
     * and "" are not.
     */
    private boolean isEqual(String newValue, String oldValue) {
        boolean retValue = false;
        if (newValue == null && oldValue == null) {

            return true;
        }
        if (newValue != null && oldValue != null && newValue.equalsIgnoreCase(oldValue)) {

            return true;

        }
        return retValue;
    }

    /**
     * Uses the first entry of the session filter list. A missing list gives null; an empty list
     * makes get(0) throw IndexOutOfBoundsException.
     */
    private String getDefaultAlertFilter(HttpServletRequest request) {
        String retValue = null;
        List eiAlertFilters = (List) this.getSession(request, "ei_alert_filters");
        if (eiAlertFilters != null) {
            EIAlertFilter alertFilter = (EIAlertFilter) eiAlertFilters.get(0);
            retValue = alertFilter.getOrdinalValue() + "";
        }

        return retValue;
    }

    /**
     * Returns the first entry of the session category list. A missing list makes this throw
     * NullPointerException, and an empty list throws IndexOutOfBoundsException.
     */
    private EICategoryResults getDefaultEICategory(HttpServletRequest request) {

        List eiCategories = (List) this.getSession(request, "ei_category_list");
        return (EICategoryResults) eiCategories.get(0);
    }

}
