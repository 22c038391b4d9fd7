/*
 * Wraps one EIType category and lazily loads its alert organizers from the user's
 * WarrantyAnalysisApplication, which is found through the HTTP session. The first accessor that
 * needs the list loads it through the given request. Later calls reuse the cached list and the
 * name and id arrays built from it, so any request passed after the first load is not used for
 * loading. Lookups by index, by id string or by first element all read that cached list. A static
 * helper finds a category in the list stored in the session under "ei_category_list".
 */
package com.ralnoro.analytics.mfg.warranty.webapp.lpage.ei.model;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.MiscUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.WarrantyAnalysisApplication;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertOrganizer;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIWorkspaceProxy;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.NewModelProxy;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.user.UserManager;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.util.WebUtil;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Contains a EI Category. Also has a list of EI Descriptors for this category.
 */
public class EICategoryResults
{
    private EIType eiCategory;

    private Locale locale;

    /**
     * Null until first loaded by getAlertsOrganizers; its elements are cast to EIAlertOrganizer
     * wherever they are read.
     */
    private List alertsOrganizers;

    /**
     * Locale-aware comparator used only to match descriptor id strings in
     * getEIAlertOrganizerDescriptor(String, ...).
     */
    private Comparator comparator;

    /**
     * Built from alertsOrganizers in list order, so entry i names the organizer returned for index
     * i; null until first requested.
     */
    private String[] alertOrganizerDescriptorNames;

    /**
     * Id strings in the same order as alertsOrganizers; null until first requested.
     */
    private String[] alertOrganizerDescriptorIDs;

    private Map eiheaderInformation = new HashMap();

    public EICategoryResults(EIType eiCategory, Locale locale)
    {
        this.eiCategory = eiCategory;
        this.locale = locale;
        // Built once from the constructor locale and kept for every later id comparison.
        this.comparator = MiscUtil.getComparator(locale, false);
    }

    /**
     * @return the first EIAlertOrganizer descriptor in this category else null.
     */
    public EIAlertOrganizer getFirstEIAlertOrganizerDescriptor(HttpServletRequest request) throws WarrantyException
    {

        EIAlertOrganizer descriptor = null;

        // May load the list on first use; a null or empty list gives a null result.
        List alertsOrganizersList = getAlertsOrganizers(request);

        if (alertsOrganizersList != null && alertsOrganizersList.size() > 0)
        {
            descriptor = (EIAlertOrganizer)alertsOrganizersList.get(0);
        } // end if

        return descriptor;
    }

    public String getCategoryName()
    {
        return eiCategory.toString(locale);
    }

    public int getCategoryId()
    {
        return eiCategory.getOrdinalValue();
    }

    public boolean hasEIType(EIType eiType)
    {

        // A null type returns false instead of calling equals.
        if (eiType != null)
        {
            return eiType.equals(eiCategory);
        }
        return false;
    }

    /**
     * @return the EIAlertOrganizer descriptor that matches the id else null. For the threshold category the first
     *         descriptor is returned.
     */
    public EIAlertOrganizer getEIAlertOrganizerDescriptor(String descriptorId, HttpServletRequest request)
            throws WarrantyException
    {

        // The iterator is taken before the threshold check, so the list is loaded even when the
        // threshold branch returns early.
        Iterator alertGroupIterator = getAlertsOrganizers(request).iterator();
        EIAlertOrganizer result = null;
        ID id = null;

        // For the THRESHOLD category the descriptorId is ignored and the first organizer, or null,
        // is returned.
        if (this.isThreshold())
        {
            result = getFirstEIAlertOrganizerDescriptor(request);
            return result;
        }

        while (alertGroupIterator.hasNext())
        {
            EIAlertOrganizer descriptor = (EIAlertOrganizer)alertGroupIterator.next();
            id = descriptor.getId();

            // A comparator result of 0 counts as a match; the first match wins, and no match
            // leaves result null.
            if (comparator.compare(id.toString(), descriptorId) == 0)
            {
                result = descriptor;
                break;
            }
        }

        return result;
    }

    private boolean isThreshold()
    {
        // Compares ordinal values rather than EIType instances.
        return (EIType.THRESHOLD.getOrdinalValue() == this.getCategoryId());
    }

    /**
     * @return the EIAlertOrganizer descriptor that matches the descriptorIndex. The descriptor index is the index of
     *         the descriptor in the list held by this instance.
     */
    public EIAlertOrganizer getEIAlertOrganizerDescriptor(int descriptorIndex, HttpServletRequest request)
            throws WarrantyException
    {
        EIAlertOrganizer descriptor = null;

        List alertOrganizersList = getAlertsOrganizers(request);

        // An index outside the list gives null rather than an exception; with 3 organizers, index
        // 3 or -1 both return null.
        if (descriptorIndex >= 0 && descriptorIndex < alertOrganizersList.size())
        {
            descriptor = (EIAlertOrganizer)alertOrganizersList.get(descriptorIndex);
        }
        return descriptor;
    }

    /**
     * @return true if this category has the EI type.
     */
    public boolean hasEIType(int eiCategoryId)
    {
        boolean result = false;

        if (eiCategory.getOrdinalValue() == eiCategoryId)
        {
            result = true;
        }

        return result;
    }

    /**
     * @return true if this category has the EI type.
     */
    public boolean hasEIType(String eiCategoryId)
    {
        boolean result = false;

        if (eiCategoryId != null)
        {
            // A non-numeric string such as "abc" becomes -1 through the WebUtil default and is
            // then compared like any other id.
            int catId = WebUtil.getInt(eiCategoryId, -1);
            result = hasEIType(catId);
        }

        return result;
    }

    public EIType getEIType()
    {
        return this.eiCategory;
    }
    
    public String[] getEIAlertOrganizerDescriptorNames(HttpServletRequest request) throws WarrantyException
    {
	// The array is built on the first call and returned unchanged afterwards.
	if (alertOrganizerDescriptorNames == null)
	{
	    loadAlertOrganizerDescriptorNames(request);
	}
	return alertOrganizerDescriptorNames;
    }

    private void loadAlertOrganizerDescriptorNames(HttpServletRequest request) throws WarrantyException
    {

        List alertOrganizersList = getAlertsOrganizers(request);
        // The array is sized to the list, so an empty list gives an empty array.
        String[] result = new String[alertOrganizersList.size()];

        for (int index = 0; index < result.length; index++)
        {
            result[index] = ((EIAlertOrganizer)alertOrganizersList.get(index)).getName();
        } // end for

        setAlertOrganizerDescriptorNames(result);
    }

    private void setAlertOrganizerDescriptorNames(String[] alertOrganizerDescriptorNames)
    {
	this.alertOrganizerDescriptorNames = alertOrganizerDescriptorNames;
    }
    
    

    public String[] getEIAlertOrganizerDescriptorIds(HttpServletRequest request) throws WarrantyException
    {
	if(alertOrganizerDescriptorIDs == null)
	{
	    loadEIAlertOrganizerDescriptorIds(request);
	}
	return alertOrganizerDescriptorIDs;
    }

    private void loadEIAlertOrganizerDescriptorIds(HttpServletRequest request) throws WarrantyException
    {
        List alertOrganizersList = getAlertsOrganizers(request);
        String[] result = new String[alertOrganizersList.size()];

        for (int index = 0; index < result.length; index++)
        {
            // These are the same id strings that the id lookup compares against descriptorId.
            result[index] = ((EIAlertOrganizer)alertOrganizersList.get(index)).getId().toString();
        } // end for

        setEIAlertOrganizerDescriptorIds(result);
    }
    
    private void setEIAlertOrganizerDescriptorIds(String[] alertOrganizerDescriptorIDs)
    {
	this.alertOrganizerDescriptorIDs = alertOrganizerDescriptorIDs;
    }

    private void setAlertsOrganizers(List alertsOrganizers)
    {
	this.alertsOrganizers = alertsOrganizers;
    }

    private List getAlertsOrganizers(HttpServletRequest request) throws WarrantyException
    {
	// Only a null field triggers a load, so if the proxy returns null the load is repeated on
	// every call.
	if (alertsOrganizers == null)
	{
	    loadAlertOrganizers(request);
	}
	return alertsOrganizers;
    }

    private void loadAlertOrganizers(HttpServletRequest request) throws WarrantyException
    {
        Locale locale = (Locale)request.getAttribute("user.locale");
        List runGroupsList = null;
        EICategoryResults result = null;

        // get the application etc.,
        WarrantyAnalysisApplication warrantyAnalysisApplication = this.getApplication(request);

        // NEWMODEL reads run groups from the new model proxy; every other type reads alert
        // organizers for its type from the EI workspace.
        if (EIType.NEWMODEL.equals(this.getEIType()))
        {
            NewModelProxy newModelproxy = warrantyAnalysisApplication.getNewModel();

            runGroupsList = newModelproxy.getRunGroups();
        } // end if
        else
        {
            EIWorkspaceProxy eiWorkspaceProxy;
	    try
	    {
		eiWorkspaceProxy = warrantyAnalysisApplication.getEIWorkspace();
		runGroupsList = eiWorkspaceProxy.readAlertOrganizers(this.getEIType());
	    }
	    catch (WarrantyException e)
	    {
		// A WarrantyException passes through as is, so callers still see the declared checked
		// type.
		throw e;
	    }
	    catch (Exception e)
	    {
		// Any other exception is wrapped in an unchecked RuntimeException, which keeps the
		// method's throws clause limited to WarrantyException.
		throw new RuntimeException(e);
	    }
        }
        // Stores the loaded list, which may be null, as the cache.
        setAlertsOrganizers(runGroupsList);
    }

    private WarrantyAnalysisApplication getApplication(HttpServletRequest request)
    {
        // The UserManager must already be in the session under this key, since it is used below
        // without a null check.
        UserManager userManager = (UserManager)request.getSession().getAttribute(
            "com.ralnoro.analytics.mfg.warranty.webapp.warrantyAnalysisUserManager");

        WarrantyAnalysisApplication warrantyAnalysisApplication = userManager.getWarrantyAnalysisAplication();

        return warrantyAnalysisApplication;
    }

    public EIType getEICategory()
    {
        return this.eiCategory;
    }

    public static EICategoryResults getEICategoryResult(String categoryId, HttpServletRequest request)
    {
        // Returns null when categoryId is null, when the session holds no list, or when no entry
        // matches.
        List eiCategoryResult = (List)request.getSession().getAttribute("ei_category_list");
        EICategoryResults eiCategoryResults = null;

        if (categoryId != null && eiCategoryResult != null)
        {
            Iterator it = eiCategoryResult.iterator();

            while (it.hasNext())
            {
                eiCategoryResults = (EICategoryResults)it.next();
                // The string id is parsed by hasEIType(String), and the first matching entry is
                // returned.
                if (eiCategoryResults.hasEIType(categoryId))
                {
                    return eiCategoryResults;
                }
            }
        }
        return null;
    }
}
