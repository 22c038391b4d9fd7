/*
 * Reads alert subscription data for automated, analytical and threshold run groups through keyed
 * SQL statements and turns it into holders for the client. System-side subscriptions are built
 * from run group rows, each with a generated id and default flags. The user's saved rows are then
 * laid over them by matching category and run group id, and a non-null modification date later
 * selects the user-saved component path. For the chosen subscription, variable ids become
 * InterimResult records that are matched to attribute metadata and grouped by component id. The
 * metadata comes from the data selection tables, or from the PBO query when that read returns
 * nothing. Query failures surface as WarrantyException with ErrorCode.SQL_ERROR.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.ei;

import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.Schema;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.DataSelectionAttributeMetadataReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataCache;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SearchOption;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.FreeTextInputFieldValidator;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputField;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldType;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValidator;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValueMacro;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.LookupTableMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.RangeType;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertSubscription;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertSubscriptionComponent;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertSubscriptionComponentAttribute;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertSubscriptionComponentAttributeHolder;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertSubscriptionComponentHolder;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertSubscriptionHolder;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSelectionVariable;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSource;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataType;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultLibraryDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultPagination;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultTableColumnMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultTableDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.CollectionsUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * This class is used to read user and subscription details
 * from the database.
 */
public class EIAlertSubscriptionReader extends DataSelectionAttributeMetadataReader {
	
	/**
	 * Constructor for EIAlertSubscriptionReader.
	 * @param util SQLUtil
	 * @param dbx Connection
     */
	public EIAlertSubscriptionReader(SQLUtil util, Connection dbx) {
		// Every query below runs through the inherited getSQLUtil() and getSqlConnection(), and
		// setAccessibility passes both on to an EIWorkspaceReader.
		super(util, dbx);
	}

	/**
	 * This method retrives all the subscriptions details from the database
	 * @param type EIType
	 * @param runGroupId runGroupId
	 * @param userUniqueName
	 * @param locale Locale
	 * @return EIAlertSubscriptionHolder
	 * @throws WarrantyException
	 */
	public EIAlertSubscriptionHolder getAlertSubscriptions(EIType type, ID runGroupId, 
			String userUniqueName, Locale locale)
		throws WarrantyException
	{		
		// Collects the system-side subscriptions in a fixed order: automated, then analytical,
		// then threshold. The order matters because findSubscription returns the first entry whose
		// category and run group id match.
		List<EIAlertSubscription> allAlerts = new ArrayList<EIAlertSubscription>();

		// All three reads run unconditionally. Each row becomes a subscription with a newly
		// generated id, inactive, without email notification and with a null modification date.
		List<EIAlertSubscription> allAutoAlertSubscriptions = getAutomatedRunGroupAlertSubscriptions();
		List<EIAlertSubscription> allAnalyticalAlertSubscriptions = getAnalyticalRunGroupAlertSubscriptions();
		List<EIAlertSubscription> allThresholdAlertSubscriptions = getThresholdRunGroupAlertSubscriptions();

		// add skips a null or empty source, so a category with no run groups simply contributes
		// nothing.
		add(allAutoAlertSubscriptions, allAlerts);
		add(allAnalyticalAlertSubscriptions, allAlerts);
		add(allThresholdAlertSubscriptions, allAlerts);

		// For each of the user's saved rows, the first system entry with the same category and run
		// group id receives its subscription id, active flag, modification date and email flag.
		// Saved rows with no matching system entry are dropped. Example: a saved row (ANALYTICAL,
		// run group 42) gives the system entry (ANALYTICAL, 42) a non-null modification date,
		// which createSubscriptionHolder then treats as user-saved.
		List<EIAlertSubscription> userAlertSubscriptions = getUserAlertSubscriptions(userUniqueName);
		merge(userAlertSubscriptions, allAlerts);
		// Only for ANALYTICAL is the id replaced, by the analysis id read for this run group when
		// such a row exists. That value, not the caller's, is what findSubscription matches
		// against run group ids. With ANALYTICAL, a null runGroupId is dereferenced inside the try
		// in getAnalysisId, so it ends in a WarrantyException.
		runGroupId = getAnalysisId(type, runGroupId);
		// The returned holder always carries the whole merged list; only its component holder
		// depends on the type and run group.
		EIAlertSubscriptionHolder holder = createSubscriptionHolder(type, runGroupId, allAlerts, locale);
		return holder;
	}
	
	/**
	 * This method retrives all the subscriptions details of a given EIType
	 *
	 * @param info      SessionInfo
	 * @param eitype    EIType
	 * @param rungroupId rungroupId
	 * @return EIAlertSubscriptionHolder
	 * @throws WarrantyException
	 */
	public EIAlertSubscriptionHolder getAvailableAlertSubscriptions(SessionInfo info,
	        EIType eitype, ID rungroupId) throws WarrantyException {
	    // Both stay null until a branch below assigns them. A null subscriptions list is a no-op
	    // for merge.
	    EIAlertSubscriptionHolder holder = null;
	    List<EIAlertSubscription> subscriptions = null;
        // Builds the same system-side list as getAlertSubscriptions, but the user's saved rows are
        // never read here, so every entry keeps its generated id and default flags.
        List<EIAlertSubscription> allAutoAlertSubscriptions = getAutomatedRunGroupAlertSubscriptions();
        List<EIAlertSubscription> allAnalyticalAlertSubscriptions = getAnalyticalRunGroupAlertSubscriptions();
        List<EIAlertSubscription> allThresholdAlertSubscriptions = getThresholdRunGroupAlertSubscriptions();
        List<EIAlertSubscription> allAlerts = new ArrayList<EIAlertSubscription>();
        add(allAutoAlertSubscriptions, allAlerts);
        add(allAnalyticalAlertSubscriptions, allAlerts);
        add(allThresholdAlertSubscriptions, allAlerts);
        // With no type, the result lists every run group subscription and carries an empty
        // component holder; no accessibility check is made.
        if(eitype != null){
            // Rows re-read for one run group come from creationAlertSubscription. Merging them
            // only gives the matching entry yet another generated subscription id, since its flags
            // are already the defaults. AUTOMATED or ANALYTICAL with a null run group id matches
            // no branch, so subscriptions stays null.
            if(EIType.AUTOMATED.equals(eitype) && rungroupId != null){
                subscriptions = getAutomatedRunGroupAlertSubscriptions(rungroupId);
            } else if (EIType.ANALYTICAL.equals(eitype) && rungroupId != null){
                // Uses the analytical statement keyed for available subscriptions, which differs
                // from the statement behind the unfiltered list.
                subscriptions = getAnalyticalRunGroupAlertSubscriptions(rungroupId);
            } else if (EIType.THRESHOLD.equals(eitype)){
                // THRESHOLD ignores the run group id and re-reads every threshold run group.
                subscriptions = getThresholdRunGroupAlertSubscriptions();
            }
            merge(subscriptions, allAlerts);
            // Unlike getAlertSubscriptions, the run group id is not mapped through getAnalysisId
            // before the lookup. info must be non-null on this path because its locale is read.
            holder = createSubscriptionHolder(eitype, rungroupId, allAlerts, info.getLocale());
        } else {
            holder = new EIAlertSubscriptionHolder();
            EIAlertSubscriptionComponentHolder compHolder = new EIAlertSubscriptionComponentHolder();
            holder.setSubscriptions(allAlerts);
            holder.setComponentHolder(compHolder);
        }
	    return holder;
	}
	 /**
     * This method retrives the alert subscriptions for the given Alert Type and Run Group ID.
     * @param type The Alert Type
     * @param runGroupId The Run Group ID
     * @param locale
     * @return Object of type: EIAlertSubscriptionHolder.
     * @throws WarrantyException
     */
    private EIAlertSubscriptionHolder createSubscriptionHolder(EIType type, ID runGroupId, 
            List subscriptions, Locale locale) 
        throws WarrantyException 
    {
        // A holder is produced for any input; when no subscription matches, the component holder
        // is empty rather than null.
        EIAlertSubscriptionHolder holder = new EIAlertSubscriptionHolder();
        EIAlertSubscription subscription = null;
        // A null type skips the search, so the list is returned with an empty component holder.
        if(type != null) {
            subscription = findSubscription(type, runGroupId, subscriptions);
        }
        
        EIAlertSubscriptionComponentHolder compHolder = null;       
        // A non-null modification date comes only from a user's saved row, so it decides between
        // the saved conditions and the metadata defaults. Example: a merged entry dated from the
        // database goes to createUserSubscriptionComponentHolder, while a fresh entry with a null
        // date goes to createSubscriptionComponentHolder.
        if (subscription != null) {
            if(subscription.getSubscriptionModDate() != null) {
                compHolder = createUserSubscriptionComponentHolder(subscription, locale);
            } else {
                compHolder = createSubscriptionComponentHolder(subscription, locale);
            }
            // Accessibility is applied only when a subscription was found, and only after the
            // component holder exists, because the flag is stored on that holder.
            setAccessibility(subscription, compHolder);
        } else {
            compHolder = new EIAlertSubscriptionComponentHolder();
        }
        holder.setSubscriptions(subscriptions);
        holder.setComponentHolder(compHolder);
        return holder;
    }
    
    /**
     * @param type runGroupAlertCategory
     * @param runGroupId 
     * @return analysisId or runGroupId 
     * @throws WarrantyException 
     */
    private ID getAnalysisId(EIType type, ID runGroupId) throws WarrantyException {
        // Defaults to the given id, so non-analytical types, and analytical run groups without a
        // matching row, pass through unchanged.
        ID analysisID = runGroupId;
        if (EIType.ANALYTICAL.equals(type)){
            Statement stmt = null;
            try {
                // Unlike the filtered reads, which pass a where-clause key and values in the last
                // two arguments, this call supplies the run group's internal representation as the
                // statement's own value.
                String sqlKey = "eiout.eianalytical.select.analysisId";
                
                stmt = getSQLUtil().executeStatement(getSqlConnection(), 
                        sqlKey, 
                        new Object[] { runGroupId.getInternalRep()},
                        null,
                        null);
   
                ResultSet rs = stmt.getResultSet();
                // Only the first row is read; any further rows are ignored.
                if (rs.next()) {
                    analysisID = getSQLUtil().getIdColumnValue(rs, 1);
                }
            } catch (Exception e) {
                // Any failure, including a SQL error or a null run group id, is rethrown as a
                // WarrantyException that names the run group.
                throw new WarrantyException(ErrorCode.SQL_ERROR,
                        "Error retrieving analysisid for the given reportid [" 
                      + runGroupId + "] in EIAnalytical", 
                        e);
            } finally {
                // Closes the statement on both the normal and the exception path.
                getSQLUtil().closeStatement(stmt);
            }
        }
        return analysisID;
    }
    
    /**
     * This method retrives the alert subscription components for the given subscription
     * @param subscription
     * @param locale
     * @return Object of type: EIAlertSubscriptionComponentHolder.
     * @throws WarrantyException
     */
    public EIAlertSubscriptionComponentHolder getAlertSubscriptionComponents(EIAlertSubscription subscription, Locale locale)
        throws WarrantyException 
    {
        // Public entry for a single subscription. It makes the same date-based choice as
        // createSubscriptionHolder without needing the subscription list.
        EIAlertSubscriptionComponentHolder compHolder = null;       
        // subscription must be non-null, because its modification date is read without a check.
        Date modDate = subscription.getSubscriptionModDate();
        // A null date means no user saved this subscription, so metadata defaults are built;
        // otherwise the saved conditions are read by subscription id.
        if(modDate == null) {
            compHolder = createSubscriptionComponentHolder(subscription, locale);
        } else {
            compHolder = createUserSubscriptionComponentHolder(subscription, locale);
        }
        // The holder gets the accessibility flag only when info map security is enabled in the
        // queue configuration.
        setAccessibility(subscription, compHolder);
        return compHolder;
    }


    
    /**
     * This method sets the accessibility information for the provided subscription
     * @param subscription
     * @param compHolder
     * @throws WarrantyException
     */
    private void setAccessibility(EIAlertSubscription subscription, EIAlertSubscriptionComponentHolder compHolder) 
        throws WarrantyException
    {
        // When security is off, the subscription is not modified and the holder's accessibility is
        // left as constructed.
        if(AppCon.getQueueConfig().isInfoMapSecurityEnabled()) {
            // A workspace reader on the same helper and connection sets the subscription's
            // accessible flag, and that flag is then copied onto the component holder. The two
            // calls must stay in this order because the copy reads the flag.
            EIWorkspaceReader reader = new EIWorkspaceReader(getSQLUtil(), getSqlConnection());
            reader.setAccessibility(subscription);
            compHolder.setAccessibilty(subscription.isAccessible());
        }
    }
    
    /**
     * This method creates EIAlertSubscriptionComponentHolder. A non-empty holder would indicate
     * that the subscription has some alert conditions defined for it. These conditions would be 
     * saved in the EIAlertSubscriptionComponentHolder. It should be noted that there may be more 
     * than one components.
     *  
     * @param subscription
     * @param locale    Locale
     * @return EIAlertSubscriptionComponentHolder
     * @throws WarrantyException 
     */
    private EIAlertSubscriptionComponentHolder createSubscriptionComponentHolder(EIAlertSubscription subscription, Locale locale)  
        throws WarrantyException 
    {
        EIAlertSubscriptionComponentHolder compHolder = null;
        // Only AUTOMATED takes the automated path; ANALYTICAL, THRESHOLD and a null category all
        // go to the analytical-or-threshold builder.
        if (EIType.AUTOMATED.equals(subscription.getRunGroupAlertCategory())) {
            compHolder = createSubscriptionComponentHolderForAuto(subscription, locale);
        } else {
            compHolder = createSubscriptionComponentHolderForAnalyticalOrThreshold(subscription, locale);
        }
        return compHolder;
    }
    
    /**
     * This method merges the user alert subscription with the system provided alert subscriptions.
     * 
     * @param source List of user alert subscription
     * @param dest   List of system provided alert subscription
     */
    private void merge(List<EIAlertSubscription> source, List<EIAlertSubscription> dest) 
    {
        // A null or empty source leaves dest unchanged.
        if (source == null || source.isEmpty()) {
            return;
        }
        
        int size = source.size();
        for (int index = 0; index < size; index++){
            EIAlertSubscription sourceSubscription = source.get(index);
            // Runs a linear search for each source entry; when dest holds duplicates, only the
            // first matching entry is updated.
            EIAlertSubscription destSubscription = findSubscription(sourceSubscription, dest);
            if (destSubscription != null) {
                merge(sourceSubscription, destSubscription);
            }
        }
    }
    
    /**
     * This method merges the source and destination subscription.
     * 
     * @param sourceSubscription
     * @param destSubscription
     */
    private void merge(EIAlertSubscription sourceSubscription, EIAlertSubscription destSubscription) 
    {
        // Only these four fields move. The run group name, description and data selection id stay
        // as the destination had them, so a user row never overrides system-side run group data.
        destSubscription.setSubscriptionId(sourceSubscription.getSubscriptionId());
        destSubscription.setSubscriptionActive(sourceSubscription.isSubscriptionActive());
        destSubscription.setSubscriptionModDate(sourceSubscription.getSubscriptionModDate());
        destSubscription.setSubscriptionEmailNotification(sourceSubscription.isSubscriptionEmailNotification());
    }
    
    /**
     * This method find the subscription that matches the EIType and one of the rungroup ID.
     * 
     * @param type EIType
     * @param runGroupId  ID
     * @param target List of EIAlertSubscription 
     * @return    EIAlertSubscription   
     */
    private EIAlertSubscription findSubscription(EIType type, ID runGroupId, List<EIAlertSubscription> target)
    {
        // Returns the first entry whose category equals type. A null runGroupId accepts any run
        // group of that category; otherwise the run group ids must also be equal. Example: with
        // THRESHOLD and a null id, the first threshold entry in list order is returned. A null
        // type never matches and gives null.
        EIAlertSubscription subscription = null;
        for (int index = 0; index < target.size(); index++) {
            EIAlertSubscription theAlert = target.get(index);
            if (type != null && type.equals(theAlert.getRunGroupAlertCategory())) {
                if (runGroupId == null) {
                    subscription = theAlert; 
                    break;
                } else if (runGroupId.equals(theAlert.getRunGroupId())) {
                    subscription = theAlert;
                    break;
                }
            }
        }
        return subscription;
    }
    
    /**
     * This method finds the subscription in the list that is equal to the given one.
     * 
     * @param source EIAlertSubscription
     * @param dest   List of EIAlertSubscription
     * @return       EIAlertSubscription
     */
    private EIAlertSubscription findSubscription(EIAlertSubscription source, List<EIAlertSubscription> dest)
    {
        EIAlertSubscription result = null;
        EIAlertSubscription subscription = null;

        // Scans dest in order and stops at the first entry that isEqual to source, returning null
        // if none does.
        int size = dest.size();
        for (int index = 0; index < size; index++){
            subscription = dest.get(index);
            if (isEqual(source, subscription)) {
                result = subscription;
                break;
            }
        }
        return result;
    }
    
    private boolean isEqual(EIAlertSubscription source, EIAlertSubscription dest)
    {
        // Two subscriptions are equal when both category and run group id are equal; subscription
        // ids and names play no part. The source's category and run group id are dereferenced, so
        // both must be non-null.
        boolean isEqual = false;
        EIType sourceEiType = source.getRunGroupAlertCategory();
        EIType destEiType   = dest.getRunGroupAlertCategory();
        ID sourceRGId = source.getRunGroupId();
        ID destRGId = dest.getRunGroupId();
        
        if (sourceEiType.equals(destEiType)
         && sourceRGId.equals(destRGId)) {
            isEqual = true;
        }
        return isEqual;
    }

    /**
     * This method adds source to the destination
     * @param source
     * @param dest
     */
    private void add(List source, List dest)
    {
        // Appends in source order without removing duplicates; a null or empty source adds
        // nothing.
        if (source != null && ! source.isEmpty()) {
            int size = source.size();
            for (int index = 0; index < size; index++) {
                dest.add(source.get(index));
            }
        }
    }

    /**
     * This method gets the automated rungroup info for all automated rungroups. 
     * 
     * @return List of EIAlertSubscription
     * @throws WarrantyException    
     */
    private List<EIAlertSubscription> getAutomatedRunGroupAlertSubscriptions() 
        throws WarrantyException
    {
        // Never returns null: with no automated run groups the list is empty.
        List<EIAlertSubscription> subscriptions = new ArrayList<EIAlertSubscription>();

        Statement stmt = null;
        try {
            // The single-run-group variant reuses this statement key and adds a where clause.
            String sqlKey = "eiout.eiauto.select.all.subscriptions";
     
            stmt = getSQLUtil().executeStatement(getSqlConnection(), 
                    sqlKey, 
                    null,
                    null,
                    null);

            // Each row is mapped by loadAutomatedRunGroupAlertSubscriptions, so every subscription
            // here carries a freshly generated id.
            ResultSet rs = stmt.getResultSet();
            while (rs.next()) {
                EIAlertSubscription subscription = loadAutomatedRunGroupAlertSubscriptions(rs);                
                subscriptions.add(subscription);
            }
        } catch (Exception e) {
            // Any exception, including one raised while mapping a row, is wrapped, and the finally
            // block still closes the statement.
            throw new WarrantyException(ErrorCode.SQL_ERROR,
                    "Error retrieving subscriptions for EIAutomated",
                    e);
        } finally {
            getSQLUtil().closeStatement(stmt);
        }
        return subscriptions;
    }
    
    /**
     * This method gets the automated rungroup info for a specified rungroup id. 
     * 
     * @param runGroupId runGroupId for automated subscriptions.
     * @return List of EIAlertSubscription
     * @throws WarrantyException    
     */
    private List<EIAlertSubscription> getAutomatedRunGroupAlertSubscriptions(ID runGroupId) 
        throws WarrantyException
    {
        List<EIAlertSubscription> subscriptions = new ArrayList<EIAlertSubscription>();

        Statement stmt = null;
        try {
            // Uses the same base statement as the unfiltered read, narrowed by the run group where
            // clause. The where value is wrapped in an Integer here, whereas the analytical
            // variant passes the ID itself.
            String sqlKey = "eiout.eiauto.select.all.subscriptions";
     
            stmt = getSQLUtil().executeStatement(getSqlConnection(), 
                    sqlKey, 
                    null,
                    "eiout.eiauto.where.rungroupid",
                    new Object[] { new Integer(runGroupId.getInternalRep())});

            ResultSet rs = stmt.getResultSet();
            while (rs.next()) {
                EIAlertSubscription subscription = loadAutomatedRunGroupAlertSubscriptions(rs);                
                subscriptions.add(subscription);
            }
        } catch (Exception e) {
            throw new WarrantyException(ErrorCode.SQL_ERROR,
                    "Error retrieving subscriptions for EIAutomated rungroup id [" + runGroupId + "]",
                    e);
        } finally { 
            getSQLUtil().closeStatement(stmt);
        }
        return subscriptions;
    }
    
    /**
     * This method retreives the automated run group info stored in the specified instance
     * of the result set.
     * 
     * @param rs ResultSet
     * @return EIAlertSubscription
     * @throws SQLException 
     */
    private EIAlertSubscription loadAutomatedRunGroupAlertSubscriptions(ResultSet rs) 
        throws SQLException 
    {
        // The id column is read as a double and truncated to an int before it becomes the ID text,
        // so a stored 17.0 gives ID "17". JDBC getDouble yields 0 for SQL NULL, which would give
        // ID "0".
        Double idVal = new Double(rs.getDouble(1));
        ID rgId = new ID("" + idVal.intValue());
        // The name column serves as both name and description when the subscription is built.
        String rgName = getSQLUtil().getStringColumnValue(rs, 2);

        ID dataSelectionId = null; //Automated run groups have no data selection.
        EIAlertSubscription subscription = creationAlertSubscription(EIType.AUTOMATED, rgId, rgName, rgName, dataSelectionId); 
        return subscription;
    }
    
    /**
     * This method creates EIAlertSubscriptionComponentHolder object for the given subscription. 
     * The component holder is populated with the attributes applicable to its metric.
     * Note that the default values are also provided in the holder.
     * 
     * @param autoAlertSubscription
     * @param locale    Locale
     * @return EIAlertSubscriptionComponentHolder
     * @throws WarrantyException    
     */
    private EIAlertSubscriptionComponentHolder createSubscriptionComponentHolderForAuto(
        EIAlertSubscription autoAlertSubscription, Locale locale) 
        throws WarrantyException 
    {
        // The holder reuses the subscription's id, so a saved subscription that falls back here
        // keeps its saved id.
        EIAlertSubscriptionComponentHolder compHolder = new EIAlertSubscriptionComponentHolder();
        ID subscriptionId = autoAlertSubscription.getSubscriptionId();
        compHolder.setSubscriptionId(subscriptionId); 

        // Variable ids for the automated run group; each one is turned into an ID through its
        // string form.
        List variableIds = getVariableIdsForAuto(autoAlertSubscription.getRunGroupId());
        List results = new ArrayList(5);
        for (int index = 0; index < variableIds.size(); index++) {  //For auto each interim result object is for one parameter.
            String variableId = variableIds.get(index).toString();
            // Each result has a null component id, no values and no exclusion, so every matched
            // attribute lands under the single null key of the grouped map.
            InterimResult result = new InterimResult(null, new ID(variableId), null, false);
            results.add(result);
        }

        // Unmatched variable ids yield no attribute, so the component may have fewer input fields
        // than there are variables.
        Map<Integer, List<EIAlertSubscriptionComponentAttribute>> attributesGroupedByComponentId = 
            createEIAlertSubscriptionComponentAttributes(results, locale);
        List attributes = getAttributes(attributesGroupedByComponentId);

        // Unlike the analytical-or-threshold builder, this creates a component with sequence
        // number 1 even when no attributes were found.
        EIAlertSubscriptionComponent component = new EIAlertSubscriptionComponent();
        component.setSeqNo(1);
        component.setInputFields(attributes);

        List subscriptionComponents = new ArrayList(1);
        subscriptionComponents.add(component);

        compHolder.setSubscriptionComponents(subscriptionComponents);
        // A clone of the freshly built component is kept as the default state, as an object
        // separate from the component placed in the list.
        compHolder.setDefaultComponentState((EIAlertSubscriptionComponent)component.clone());

        //setting default holder
        EIAlertSubscriptionComponentAttributeHolder attributeHolder = new EIAlertSubscriptionComponentAttributeHolder();
        // An empty attribute holder is always attached.
        compHolder.setHolder(attributeHolder);
        return compHolder;
    }

    /**
     * Flattens the grouped lists into one list. The inner loop calls next() once per group, so the
     * first pass of the outer loop consumes every group and the outer loop then ends. Example:
     * groups of 2, 1 and 4 attributes give one list of 7 in the map's value order; an empty map
     * gives an empty list.
     */
    private List getAttributes(Map<Integer, List<EIAlertSubscriptionComponentAttribute>> attributesGroupedByComponentId) {
        Collection groupedAttributes = attributesGroupedByComponentId.values();
        List attributes = new ArrayList();
        Iterator iterator = groupedAttributes.iterator();
        while (iterator.hasNext()) {
            for(int index=0;index < groupedAttributes.size(); index++){
                attributes.addAll((Collection)iterator.next());
            }
        }
        return attributes;
    }
    
    /**
     * This method gets the analytical rungroup info for a specified rungroup id.
     * 
     * @param runGroupId runGroupId for analytical subscriptions.
     * @return List of EIAlertSubscription
     * @throws WarrantyException
     */
    private List<EIAlertSubscription> getAnalyticalRunGroupAlertSubscriptions(ID runGroupId)
        throws WarrantyException
    {
        // Never returns null. The run group ID object itself is the where-clause value.
        List<EIAlertSubscription> subscriptions = new ArrayList<EIAlertSubscription>();

        Statement stmt = null;
        try {
            // Uses the analytical "available subscriptions" statement and its matching where
            // clause, not the statement behind the all-analytical read.
            String sqlKey = "eiout.eianalytical.select.all.availablesubscriptions";
        
            stmt = getSQLUtil().executeStatement(getSqlConnection(), 
                    sqlKey,
                    null,
                    "eiout.eianalytical.where.rungroupid.availablesubscriptions",
                    new Object[] {runGroupId});

            ResultSet rs = stmt.getResultSet();
            while (rs.next()) {
                // Rows are mapped with the ANALYTICAL category and freshly generated ids.
                EIAlertSubscription subscription = loadAnalyticalOrThresholdRunGroupAlertSubscriptions(EIType.ANALYTICAL, rs);                    
                subscriptions.add(subscription);
            }
        } catch (Exception e) {
            throw new WarrantyException(ErrorCode.SQL_ERROR,
                    "Error retrieving available subscriptions for EIAnalytical rungroup id [ " + runGroupId + "]",
                    e);    
        } finally {
            getSQLUtil().closeStatement(stmt);
        }
        return subscriptions;
    }
    
    /**
     * This method gets the analytical rungroup info for all analytical rungroups. 
     * 
     * @return List of EIAlertSubscription
     * @throws WarrantyException    
     */
    private List<EIAlertSubscription> getAnalyticalRunGroupAlertSubscriptions() 
        throws WarrantyException
    {
        List<EIAlertSubscription> subscriptions = new ArrayList<EIAlertSubscription>();

        Statement stmt = null;
        try {
            // Unfiltered read of all analytical run groups, used to build the system-side list.
            String sqlKey = "eiout.eianalytical.select.all.subscriptions";
     
            stmt = getSQLUtil().executeStatement(getSqlConnection(), 
                    sqlKey, 
                    null,
                    null,
                    null);

            ResultSet rs = stmt.getResultSet();
            while (rs.next()) {
                EIAlertSubscription subscription = loadAnalyticalOrThresholdRunGroupAlertSubscriptions(EIType.ANALYTICAL, rs);                    
                subscriptions.add(subscription);
            }
        } catch (Exception e) {
            throw new WarrantyException(ErrorCode.SQL_ERROR,
                    "Error retrieving subscriptions for EIAnalytical",
                    e);
        } finally { 
            getSQLUtil().closeStatement(stmt);
        }
        return subscriptions;
    }

    /**
     * This method retreives the analytical or threshold run group info stored in the specified instance
     * of the result set.
     * @param type EIType
     * @param rs ResultSet
     * @return EIAlertSubscription
     * @throws SQLException    
     */
    private EIAlertSubscription loadAnalyticalOrThresholdRunGroupAlertSubscriptions(EIType type, ResultSet rs) 
        throws SQLException 
    {
        // Columns are read by position: id, name, description and data selection id. Unlike the
        // automated mapping, the id is taken as text and the description has its own column.
        ID rgId = new ID(getSQLUtil().getStringColumnValue(rs, 1));
        String rgName = getSQLUtil().getStringColumnValue(rs, 2);
        String rgDesc = getSQLUtil().getStringColumnValue(rs, 3);
        ID dataSelectionId = new ID(getSQLUtil().getStringColumnValue(rs, 4));
        EIAlertSubscription subscription = creationAlertSubscription(type, rgId, rgName, rgDesc, dataSelectionId);
        return subscription;
    }
    
    /**
     * This method creates EIAlertSubscriptionComponentHolder object for the given analytical subscription or threshold  subscription. 
     * The component holder is populated with the attributes of the variables applicable to the 
     * report in context.
     * 
     * @param analyticalOrThresholdAlertSubscription EIAlertSubscription
     * @param locale    Locale
     * @return EIAlertSubscriptionComponentHolder
     * @throws WarrantyException    
     */
    private EIAlertSubscriptionComponentHolder createSubscriptionComponentHolderForAnalyticalOrThreshold(
            EIAlertSubscription analyticalOrThresholdAlertSubscription, Locale locale) 
        throws WarrantyException 
    {
        // The holder keeps the subscription's id even when no component is added.
        EIAlertSubscriptionComponentHolder compHolder = new EIAlertSubscriptionComponentHolder();
        ID subscriptionId = analyticalOrThresholdAlertSubscription.getSubscriptionId();
        compHolder.setSubscriptionId(subscriptionId); 

        // Variable ids come from the report tied to the run group and category rather than from
        // the run group directly.
        List variableIds = 
            getVariableIdsForAnalyticalOrThreshold(
                    analyticalOrThresholdAlertSubscription.getRunGroupId(), 
                    analyticalOrThresholdAlertSubscription.getRunGroupAlertCategory());

        List results = new ArrayList(5);
        for (int index = 0; index < variableIds.size(); index++) {
            //No component Id is passed; all variables go into a single component.
            String variableId = variableIds.get(index).toString();
            InterimResult result = new InterimResult(null, new ID(variableId), null, false);
            results.add(result);
        }

        // Every interim result has a null component id, so all attributes share one group and
        // getAttributes simply returns it.
        Map attributesGroupedByComponentId = createEIAlertSubscriptionComponentAttributes(results, locale);
        List attributes = getAttributes(attributesGroupedByComponentId);

        //there will be only one component for analytical or threshold   
        if (!attributes.isEmpty()) {
            EIAlertSubscriptionComponent component = new EIAlertSubscriptionComponent();
            component.setSeqNo(1); 
            component.setInputFields(attributes);
            List subscriptionComponents = new ArrayList(1);
            subscriptionComponents.add(component);
            compHolder.setSubscriptionComponents(subscriptionComponents);
            //Setting default holder
            EIAlertSubscriptionComponentAttributeHolder attributeHolder = new EIAlertSubscriptionComponentAttributeHolder();
            compHolder.setHolder(attributeHolder);
        }
        return compHolder;
    }
    
    /**
     * This method gets the variables involved in the given threshold or analytical report.
     * The report id associated with the run group is looked up first, then the variable
     * ids for that report are read.
     * 
     * @param runGroupId
     * @param type
     * @return    List of variable ids
     * @throws    WarrantyException
     */
    private List getVariableIdsForAnalyticalOrThreshold(ID runGroupId, EIType type) 
        throws WarrantyException 
    {
        // Returns the variable ids found for the report. Any exception from the report id lookup
        // or the variable read is rethrown as a WarrantyException naming the run group.
        List varIds = new ArrayList();
        Statement stmt = null;
        try {
            // The report id lookup must come first because the variable read is keyed by it.
            ID reportId = getReportId(runGroupId, type);
            varIds = getVariableIdsForAnalytical(reportId);
        } catch (Exception e) {
            throw new WarrantyException(ErrorCode.SQL_ERROR,
                    "Error retrieving variable ids in EIAnalytical for Rungroup [" + runGroupId + "]",
                    e);
        } finally {
            getSQLUtil().closeStatement(stmt);
        }
        return varIds;
    }

    /**
     * This method gets the threshold rungroup info for all threshold rungroups. 
     * 
     * @return List of EIAlertSubscription
     * @throws WarrantyException    
     */
    private List<EIAlertSubscription> getThresholdRunGroupAlertSubscriptions() 
        throws WarrantyException
    {
        // Mirrors the unfiltered analytical read but maps rows with the THRESHOLD category.
        // getAvailableAlertSubscriptions also calls it directly for the threshold case.
        List<EIAlertSubscription> subscriptions = new ArrayList<EIAlertSubscription>();

        Statement stmt = null;
        try {
            String sqlKey = "eiout.eithreshold.select.all.subscriptions";
            stmt = getSQLUtil().executeStatement(getSqlConnection(), 
                    sqlKey, 
                    null,
                    null,
                    null);

            ResultSet rs = stmt.getResultSet();
            while (rs.next()) {
                EIAlertSubscription subscription = loadAnalyticalOrThresholdRunGroupAlertSubscriptions(EIType.THRESHOLD, rs);                    
                subscriptions.add(subscription);
            }
        } catch (Exception e) {
            throw new WarrantyException(ErrorCode.SQL_ERROR,
                    "Error retrieving subscriptions for EIThreshold",
                    e);    
        } finally {
            getSQLUtil().closeStatement(stmt);
        }
        return subscriptions;
    }
       
    /**
     * This method gets the current user subscriptions.
     * 
     * @param userUniqueName
     * @return List of EIAlertSubscription  
     * @throws WarrantyException    
     */
    private List<EIAlertSubscription> getUserAlertSubscriptions(String userUniqueName) 
        throws WarrantyException
    {
        // Never returns null; a user with no saved subscriptions gives an empty list, which merge
        // treats as a no-op.
        List<EIAlertSubscription> subscriptions = new ArrayList<EIAlertSubscription>();

        Statement stmt = null;
        try {
            String sqlKey = "userdl.ei.user.subscriptions.select";
            // The user's unique name is the only statement value.
            stmt = getSQLUtil().executeStatement(getSqlConnection(), 
                    sqlKey, 
                    new Object[] { userUniqueName },
                    null,
                    null);

            ResultSet rs = stmt.getResultSet();
            while (rs.next()) {
                EIAlertSubscription subscription = loadUserAlertSubscriptions(rs);   
                subscriptions.add(subscription);
            }
        } catch (Exception e) {
            throw new WarrantyException(ErrorCode.SQL_ERROR,
                    "Error retrieving subscriptions for user [" + userUniqueName + "]",
                    e);
        } finally {
            getSQLUtil().closeStatement(stmt);
        }
        return subscriptions;
    }

    /**
     * This method loads the user-saved alert subscription.
     *  
     * The result set holds SubscriptionId, SubscriptionActive, SubscriptionModDate, SendEmail,
     *         TypeName, RunGroupId, RunGroupName, RunGroupDesc.
     *         
     * @param rs
     * @return EIAlertSubscription
     * @throws SQLException 
     */
    private EIAlertSubscription loadUserAlertSubscriptions(ResultSet rs) 
        throws SQLException 
    {
        // Builds the subscription entirely from the row. The data selection id is not set here,
        // and merge does not copy it either.
        EIAlertSubscription subscription = new EIAlertSubscription();
        
        ID subscriptionId = new ID(getSQLUtil().getStringColumnValue(rs, 1));
        subscription.setSubscriptionId(subscriptionId);
        
        String yesOrNo = getSQLUtil().getStringColumnValue(rs, 2);
        boolean isActive = false;
        // Only a case-insensitive "Y" means active; null, "N" or any other text gives false.
        // Example: "y" gives true.
        if (yesOrNo != null && yesOrNo.equalsIgnoreCase("Y")) {
            isActive = true;
        }
        subscription.setSubscriptionActive(isActive);
        
        // The saved modification date is what later sends this subscription down the user-saved
        // component path.
        Date modDate = getSQLUtil().getDateColumnValue(rs, 3);
        subscription.setSubscriptionModDate(modDate);
        
        String sendEmail = getSQLUtil().getStringColumnValue(rs, 4);
        boolean sendEmailNotification = false;
        if (sendEmail != null && sendEmail.equalsIgnoreCase("Y")) {
            sendEmailNotification = true;
        }
        subscription.setSubscriptionEmailNotification(sendEmailNotification);

        String metaName = getSQLUtil().getStringColumnValue(rs, 5);
        // The category column holds a meta name that EIType maps to the category used for matching
        // in isEqual.
        subscription.setRunGroupAlertCategory(EIType.getEITypeFromMetaName(metaName));

        ID rgId = new ID(getSQLUtil().getStringColumnValue(rs, 6)); 
        subscription.setRunGroupId(rgId);

        String rgName = getSQLUtil().getStringColumnValue(rs, 7);
        subscription.setRunGroupName(rgName);

        String rgDesc = getSQLUtil().getStringColumnValue(rs, 8);
        subscription.setRunGroupDescription(rgDesc);
        
        return subscription;
    }
    
    /**
     * This method creates EIAlertSubscriptionComponentHolder object for the given subscription. 
     * The component holder is populated with the user-saved values applicable to this subscription.
     * If no values exist, then the default values are set.
     * 
     * @param userSubscription
     * @param locale    Locale
     * @return EIAlertSubscriptionComponentHolder
     * @throws WarrantyException    
     */
    private EIAlertSubscriptionComponentHolder createUserSubscriptionComponentHolder(
            EIAlertSubscription userSubscription, Locale locale) 
        throws WarrantyException 
    {
        // Saved conditions take precedence. When none are found, the holder is built from metadata
        // defaults exactly as for an unsaved subscription, and it still carries this
        // subscription's id.
        EIAlertSubscriptionComponentHolder compHolder = null;
        ID subscriptionId = userSubscription.getSubscriptionId();
        List subscriptionComponents = createUserSubscriptionComponents(userSubscription, locale);
        // Empty when the subscription has no detail rows or the attribute metadata read found
        // nothing. A detail row whose variable merely fails to match still yields a component,
        // with no input fields.
        if(subscriptionComponents.isEmpty()) {
            compHolder = createSubscriptionComponentHolder(userSubscription, locale);
        } else {
            compHolder = new EIAlertSubscriptionComponentHolder();
            compHolder.setSubscriptionId(subscriptionId);
            compHolder.setSubscriptionComponents(subscriptionComponents);
            //Setting default component state
            EIAlertSubscriptionComponent firstOne = (EIAlertSubscriptionComponent)subscriptionComponents.get(0);
            // Only automated subscriptions get a default state: a clone of that component with
            // sequence number 0, each field cleared to no values, kept when empty and not
            // excluded. Analytical and threshold holders built from saved rows have no default
            // state.
            if (EIType.AUTOMATED.equals(userSubscription.getRunGroupAlertCategory())) {
                EIAlertSubscriptionComponent defaultComponent = (EIAlertSubscriptionComponent)firstOne.clone();
                defaultComponent.setSeqNo(0); 
                List  fields = defaultComponent.getInputFields();
                for (int index=0;index < fields.size(); index++) {
                    ((InputField)fields.get(index)).setCurrentValues(new ArrayList(1));
                    ((InputField)fields.get(index)).setKeepWhenNoCurrentValues(true);
                    ((InputField)fields.get(index)).setExclusionFlag(false);
                }
                compHolder.setDefaultComponentState(defaultComponent);
            }
        }
        //set the default holder
        EIAlertSubscriptionComponentAttributeHolder attributeHolder = new EIAlertSubscriptionComponentAttributeHolder();
        compHolder.setHolder(attributeHolder);
        return compHolder;
    }
    
    /**
     * This method gets the current user subscription conditions. 
     * 
     * @param userSubscription
     * @param locale    Locale
     * @return List of EIAlertSubscriptionComponent      
     * @throws WarrantyException    
     */
    private List<EIAlertSubscriptionComponent> createUserSubscriptionComponents(
            EIAlertSubscription userSubscription, Locale locale)
        throws WarrantyException
    {
        List<EIAlertSubscriptionComponent> subscriptionComponents = new ArrayList<EIAlertSubscriptionComponent>();
        Statement stmt = null;
        // Starts as an empty map so that a subscription without detail rows yields an empty
        // component list.
        Map attributesByComponentId = new HashMap();
        try {
            List interimResults = new ArrayList();
            String sqlKey = "userdl.ei.user.subscription_details.select";
            // Detail rows are selected by subscription id, which for a merged entry is the id
            // taken from the user's saved row.
            stmt = getSQLUtil().executeStatement(getSqlConnection(), 
                    sqlKey, 
                    new Object[] { userSubscription.getSubscriptionId() },
                    null,
                    null);

            ResultSet rs = stmt.getResultSet();
            while (rs.next()) {
                // Each row gives a variable id, its comma-separated saved values, a "Y"-style
                // exclusion flag and a component id.
                String variableId = getSQLUtil().getStringColumnValue(rs, 1);
                String variableValues = getSQLUtil().getStringColumnValue(rs, 2);
                String excludeValues = getSQLUtil().getStringColumnValue(rs, 3);
                boolean excludeFlag = false;
                if (excludeValues != null && excludeValues.equalsIgnoreCase("Y")) {
                    excludeFlag = true;
                }
                // The component id column is read as a double and truncated, so 2.0 becomes
                // component 2 and SQL NULL becomes 0.
                Integer componentId = new Integer(new Double(rs.getDouble(4)).intValue());
                InterimResult result = new InterimResult(componentId, new ID(variableId), variableValues, excludeFlag);
                interimResults.add(result);
            } 
            // The attribute lookup runs only when there are rows, so this path never issues the
            // IN-list statement with an empty list.
            if(!interimResults.isEmpty()) {
                attributesByComponentId = createEIAlertSubscriptionComponentAttributes(interimResults, locale);
            }
        } catch (Exception e) {
            throw new WarrantyException(ErrorCode.SQL_ERROR,
                    "Error retrieving subscription details for subscription id["+userSubscription.getSubscriptionId() + "]",
                    e);       
        } finally {
            getSQLUtil().closeStatement(stmt);
        }
        // Creates one component per component id and uses the id as the sequence number. Iteration
        // follows the HashMap's key order, so the list order need not follow the sequence numbers.
        Set keys = attributesByComponentId.keySet();
        Iterator iterator = keys.iterator();
        while (iterator.hasNext()) {
            Integer componentId = (Integer)iterator.next();
            List attributes = (List)attributesByComponentId.get(componentId);
            EIAlertSubscriptionComponent component = new EIAlertSubscriptionComponent();
            component.setSeqNo(componentId); 
            component.setInputFields(attributes);
            subscriptionComponents.add(component);
        }
        return subscriptionComponents;
    }
    
    /**
     * This method finds match for the given variable id. Once found, it is cloned.
     * The idea is to merge the data selection and user values together - see the 
     * method where it is called from.
     * 
     * @param variableId ID
     * @param target
     * @return EIAlertSubscriptionComponentAttribute
     */
    private EIAlertSubscriptionComponentAttribute getClonedEIAlertSubscriptionComponentAttribute(ID variableId, List target)
    {
        EIAlertSubscriptionComponentAttribute subscriptionAttribute = null;
        // Matches on the first variable id of each attribute, so every attribute is expected to
        // carry at least one; the first match wins.
        for (int attrIndex = 0; attrIndex < target.size(); attrIndex++) {
            EIAlertSubscriptionComponentAttribute attribute = (EIAlertSubscriptionComponentAttribute) target.get(attrIndex);
            List varIds = attribute.getVariableIds();
            ID varId = (ID) varIds.get(0);
            if (variableId.equals(varId)) {
                subscriptionAttribute = attribute;
                break;
            }
        }
        EIAlertSubscriptionComponentAttribute clone = null;
        // A clone is returned so that two interim results for the same variable, for example in
        // components 1 and 2, each receive their own attribute object instead of sharing the
        // metadata entry.
        if (subscriptionAttribute != null) {
            clone = (EIAlertSubscriptionComponentAttribute) subscriptionAttribute.clone();
        }
        return clone;
    }
    
    /**
     * This method gets all the active subscribers current subscriptions. 
     * 
     * @return List of active subscribers names
     * @throws WarrantyException    
     */
    public List<String> getActiveSubscribers() 
        throws WarrantyException
    {
        // Never returns null; the capacity of 5 is only an initial size.
        List <String> activeSubscribers = new ArrayList<String>(5);
        Statement stmt = null;
        try {
            String sqlKey = "userdl.select.active.subscribers";
            stmt = getSQLUtil().executeStatement(getSqlConnection(), 
                    sqlKey, 
                    null,
                    null,
                    null);

            ResultSet rs = stmt.getResultSet();
            while (rs.next()) {
                // Names are trimmed, null or blank names are skipped, and duplicates are kept as
                // the query returns them.
                String subscriber = rs.getString(1);
                if(subscriber != null && subscriber.trim().length()>0){
                 activeSubscribers.add(subscriber.trim());   
                }
            }
        } catch (Exception e) {
            throw new WarrantyException(ErrorCode.SQL_ERROR,
                    "Error retrieving active subscriber information",
                    e);
        } finally {
            getSQLUtil().closeStatement(stmt);
        }
        return activeSubscribers;
    }
    
    private EIAlertSubscription creationAlertSubscription(EIType type, ID rgId, String rgName,
            String rgDesc, ID dataSelectionId) {
        EIAlertSubscription subscription = new EIAlertSubscription();
        // Generates a new id on every call, so reading the same run group twice yields two
        // different subscription ids.
        subscription.setSubscriptionId(IDHelper.newEISubscriptionId());
        subscription.setSubscriptionActive(false);
        subscription.setSubscriptionEmailNotification(false);
        // A null modification date marks the entry as not saved by a user, which selects the
        // metadata-default component path.
        subscription.setSubscriptionModDate(null);
        subscription.setRunGroupAlertCategory(type);
        subscription.setRunGroupId(rgId);
        subscription.setRunGroupName(rgName);
        subscription.setRunGroupDescription(rgDesc);
        subscription.setRunGroupDataSelectionId(dataSelectionId);
        return subscription;
    }
    
    /**
     * This method creates the list of EIAlertSubscriptionComponentAttributes that is grouped by ComponentId.
     * 
     * @param interimResults
     * @param locale    Locale
     * @return Map<Integer, List<EIAlertSubscriptionComponentAttribute>>
     * @throws WarrantyException
     */
    private Map<Integer, List<EIAlertSubscriptionComponentAttribute>> 
    createEIAlertSubscriptionComponentAttributes(List interimResults, Locale locale) 
        throws WarrantyException
    {
        Map<Integer, List<EIAlertSubscriptionComponentAttribute>> attributesByComponentId = 
            new HashMap<Integer, List<EIAlertSubscriptionComponentAttribute>>();
        Statement stmt = null;
        // Collects variable ids in interim-result order, duplicates included, and passes them as
        // the IN-list value.
        List variableIds = getVariableIds(interimResults);
        try {
            String sqlKey = "parmsl.select.VariableAttributes";
            stmt = getSQLUtil().executeStatement(getSqlConnection(), 
                    sqlKey,
                    null,
                    "parmsl.where.VariableIds.in",
                    new Object[] { variableIds });
            // Maps the rows to attribute objects through the inherited data selection reader.
            List attributes = executeDataSelectionRead(stmt, EIAlertSubscriptionComponentAttribute.class, null, false, false, null, false);
            
            // Falls back to the PBO variable query only when the data selection tables returned no
            // attributes at all, not for each missing variable.
            if (attributes == null || attributes.isEmpty()) {
                //If empty, get the variables from the EI PBO parameters
                attributes = getEIAlertSubscriptionComponentAttributeForPBO(variableIds, locale);
            }
            // Pairs each interim result with a clone of its matching attribute and groups the
            // clones by component id.
            attributesByComponentId = getEIAlertSubscriptionComponentAttributes(interimResults, attributes);
        } catch (Exception e) {
            // A failure in either read or in the pairing is rethrown with the variable id list in
            // the message.
            throw new WarrantyException(ErrorCode.SQL_ERROR,
                    "Error retrieving subscription variable information for variable ids [" + variableIds + "]",
                    e);
        } 
        return attributesByComponentId;
    }
    
    /**
     * This method gets the variable details for EI PBO variables.
     * 
     * @param variableIds
     * @param locale    Locale
     * @return List of EIAlertSubscriptionComponentAttribute objects
     * 
     * @throws WarrantyException
     */
    private List getEIAlertSubscriptionComponentAttributeForPBO(List variableIds, Locale locale) 
        throws WarrantyException 
    {
        Statement stmt = null;
        // Never returns null; an empty result means no PBO variable matched.
        List attributes = new ArrayList(1);
        try {
            String sqlKey = "parmsl.ei.variables.fromPBO";
            // Uses the same IN-list shape as the data selection read, with the EI-specific where
            // clause.
            stmt = getSQLUtil().executeStatement(getSqlConnection(), 
                    sqlKey,
                    null,
                    "parmsl.where.ei.VariableIds.in",
                    new Object[] { variableIds });
            
            ResultSet rs = stmt.getResultSet();
            while (rs.next()) {
                EIAlertSubscriptionComponentAttribute attribute = createEIAlertSubscriptionComponentAttributeForPBO(rs, locale);
                attributes.add(attribute);
            }
        } catch (Exception e) {
            throw new WarrantyException(ErrorCode.SQL_ERROR,
                    "Error retrieving subscription variable information for PBO variable ids [" + variableIds + "]",
                    e);
        } finally {
            getSQLUtil().closeStatement(stmt);
        }
        return attributes;
    }

    /**
     * This method creates EIAlertSubscriptionComponentAttribute for PBO.
     * 
     * @param rs ResultSet
     * @param locale    Locale
     * @return EIAlertSubscriptionComponentAttribute
     * @throws SQLException
     * @throws WarrantyException 
     */
    private EIAlertSubscriptionComponentAttribute createEIAlertSubscriptionComponentAttributeForPBO(ResultSet rs, Locale locale) 
        throws SQLException, WarrantyException 
    {        
        // Column 1 is the variable id. It serves as the input field id and also as the id of the
        // single data selection variable built below.
        ID inputFieldId = getSQLUtil().getIdColumnValue(rs, 1);
        ID groupId = null;
        // Every PBO attribute gets the same fixed settings: sequence 1, no group, no predefined
        // values, one to Integer.MAX_VALUE current values, not required, no range, no value macro
        // and no text entry.
        int seqNo = 1;
        String name = getSQLUtil().getStringColumnValue(rs, 2);
        String label = getSQLUtil().getStringColumnValue(rs, 3);
        String type = getSQLUtil().getStringColumnValue(rs, 4);
        String subType = getSQLUtil().getStringColumnValue(rs, 5);
        // The type and subtype columns decide the field type, which in turn picks the validator
        // and the dummy lookup table.
        InputFieldType inputFieldType = getInputFieldType(type, subType);
        List possibleValues = null;
        String informat = getSQLUtil().getStringColumnValue(rs, 6);
        String format = getSQLUtil().getStringColumnValue(rs, 7);
                
        InputFieldValidator validator = 
            InputFieldValidator.createDefaultFromInputFieldType(locale, inputFieldType, format);
        boolean hasDependents = false;
        int minCurrentValues = 1;
        int maxCurrentValues = Integer.MAX_VALUE;
        boolean requiredField = false;
        RangeType rangeType = RangeType.NONE;
        
        //Fields associated with EIAlertSubscriptionComponentAttribute
        InputFieldValueMacro valueMacro = null;
        boolean allowTextEntry = false;

        String lookupLibName = getSQLUtil().getStringColumnValue(rs, 8);
        // A blank lookup library defaults to the configured PARMSL schema name.
        boolean isEmpty = getSQLUtil().isNullOrEmpty(lookupLibName);
        if(isEmpty){
            lookupLibName = Configuration.PARMSL_SCHEMA.getValue();
        }

        String lookupTableName = getSQLUtil().getStringColumnValue(rs, 9);
        isEmpty = getSQLUtil().isNullOrEmpty(lookupTableName);
        // With no lookup table, a dummy code table is used: the numeric one by default, the
        // character one for character field types.
        if(isEmpty){
            //This uses a dummy code table.
            lookupTableName = Configuration.DUMMY_NUMERIC_TABLE_NAME.getValue();
            if(InputFieldType.isCharacterType(inputFieldType)) {
                lookupTableName = Configuration.DUMMY_CHAR_TABLE_NAME.getValue();
            }
        }

        // The where clause has no default and may stay null.
        String lookupTableWhereClause = getSQLUtil().getStringColumnValue(rs, 10);
        
        String lookupTableValueColumnName = getSQLUtil().getStringColumnValue(rs, 11);
        // Blank value and description column names default to the dummy table's code and
        // description columns. This happens even when a real lookup table was named.
        isEmpty = getSQLUtil().isNullOrEmpty(lookupTableValueColumnName);
        if(isEmpty){
            //Using generic type for value selection for Dummy Lookup Table retrieval. 
            lookupTableValueColumnName = Configuration.DUMMY_TABLE_CODE_COLUMN_NAME.getValue();
        }
        
        String lookupTableDescriptionColumnName = 
            getSQLUtil().getStringColumnValue(rs, 12);
        isEmpty = getSQLUtil().isNullOrEmpty(lookupTableDescriptionColumnName);
        if(isEmpty){
            lookupTableDescriptionColumnName = Configuration.DUMMY_TABLE_DESC_COLUMN_NAME.getValue();
        }
        
        //Get the data type details
        String dmTableId = getSQLUtil().getStringColumnValue(rs, 13);
        ID dataTypeId = getSQLUtil().getIdColumnValue(rs, 14);
        DataType dataType = getDataType(dmTableId, dataTypeId);
        // Builds the lookup table description, including a row count for pagination, from the
        // resolved library, table, where clause and column names.
        LookupTableMetadata lookupTable = 
            createLookupTableMetadata(label, inputFieldType, validator, 
                    lookupLibName, lookupTableName, lookupTableWhereClause, 
                    lookupTableValueColumnName, lookupTableDescriptionColumnName, locale);
        
        EIAlertSubscriptionComponentAttribute attribute = 
            new EIAlertSubscriptionComponentAttribute(inputFieldId, groupId, seqNo, inputFieldType, 
                    name, label, possibleValues, validator, hasDependents, 
                    minCurrentValues, maxCurrentValues, requiredField, 
                    rangeType, lookupTable, valueMacro, allowTextEntry);
        // The attribute carries exactly one data selection variable, with the same id plus the
        // informat and format columns.
        DataSelectionVariable variable = 
            new DataSelectionVariable(inputFieldId, inputFieldType, informat, format, null);
        List variables = new ArrayList(1);
        variables.add(variable);
        attribute.setVariables(variables);
        attribute.setDataType(dataType);
        return attribute;
    }    
   
    private DataType getDataType(String dmTableId, ID dataTypeId) throws WarrantyException {
        ID dataSourceId = null;
        DataType dataType = null;
        // The data source id is the text before the first underscore of the table id, so "12_ABC"
        // gives "12". A null, blank or underscore-free table id leaves the data type null.
        if (dmTableId != null && dmTableId.trim().length() > 0) {
            int firstUnderscore = dmTableId.indexOf('_');
            if (firstUnderscore != -1) {
                dataSourceId = new ID(dmTableId.substring(0, firstUnderscore));
            }
        }
        if(dataSourceId != null) {
            // With the metadata cache active, both lookups go through it; otherwise the inherited
            // reader methods perform them.
            if (MetadataCache.isCachingActive())  {
                DataSource dataSource =
                    MetadataCache.instance().
                        getDataSource(getSQLUtil(), getSqlConnection(), dataSourceId);
                dataType = 
                    MetadataCache.instance().
                        getDataType(getSQLUtil(), getSqlConnection(), dataSource, dataTypeId);
            } else {
                DataSource dataSource = getDataSource(dataSourceId);
                dataType = getDataType(dataSource, dataTypeId);
            }
        }
        return dataType;
    }
    
    private LookupTableMetadata createLookupTableMetadata(String label, InputFieldType fType, 
            InputFieldValidator validator, String lookupLibName, String lookupTableName, String lookupTableWhereClause, 
            String lookupTableValueColumnName, String lookupTableDescriptionColumnName, 
            Locale locale) throws WarrantyException  {
        // The library name serves as both the name and the label of the descriptor.
        DefaultLibraryDescriptor libraryDescriptor = 
            new DefaultLibraryDescriptor(lookupLibName, lookupLibName);
        // The table label is a localized format pattern applied to the field label.
        String lookupTableLabel = MessageFormat.format(
                com.ralnoro.analytics.mfg.warranty.core.RB.getStringResource("dsa.lookup.table.label.fmt.txt", locale), label);
        
        DefaultTableDescriptor tableDescriptor = 
            new DefaultTableDescriptor(libraryDescriptor, lookupTableName, lookupTableLabel);      

        ArrayList columnMetaList = new ArrayList(2);

        // The value column uses the field's own type, its validator and the search options for
        // that type. The description column always uses free-text options and a free-text
        // validator.
        List valueColumnSearchOptions = 
            CollectionsUtil.arrayToList(SearchOption.getSearchOptionsByInputFieldType(fType));
        DefaultTableColumnMetadata valueColumn = 
            new DefaultTableColumnMetadata(
                    lookupTableValueColumnName, com.ralnoro.analytics.mfg.warranty.core.RB.getStringResource("pbo.lookup.table.key.column.label.txt", locale), fType, validator, 
                    valueColumnSearchOptions, true, LookupTableMetadata.LOOKUP_TABLE_VALUE_COLUMN_INDEX);
        
        List labelColumnSearchOptions = 
            CollectionsUtil.arrayToList(SearchOption.getSearchOptionsByInputFieldType(InputFieldType.FREE_TEXT));
        DefaultTableColumnMetadata labelColumn = 
            new DefaultTableColumnMetadata(
                    lookupTableDescriptionColumnName, com.ralnoro.analytics.mfg.warranty.core.RB.getStringResource("pbo.lookup.table.description.column.label.txt", locale),            
                    InputFieldType.FREE_TEXT, new FreeTextInputFieldValidator(locale), 
                    labelColumnSearchOptions, false, LookupTableMetadata.LOOKUP_TABLE_LABEL_COLUMN_INDEX);
     
        // Adds the two columns in the order of their index constants, so list positions agree with
        // LOOKUP_TABLE_VALUE_COLUMN_INDEX and LOOKUP_TABLE_LABEL_COLUMN_INDEX whichever is
        // smaller.
        if(LookupTableMetadata.LOOKUP_TABLE_VALUE_COLUMN_INDEX < LookupTableMetadata.LOOKUP_TABLE_LABEL_COLUMN_INDEX) {
            columnMetaList.add(valueColumn);
            columnMetaList.add(labelColumn);
        } else {
            columnMetaList.add(labelColumn);
            columnMetaList.add(valueColumn);
        }
        
        // The library name is resolved to a schema for the session before counting rows. The
        // count, narrowed by the where clause, feeds the pagination together with the inherited
        // _recordsPerPage.
        String lookupTableTableLibrary = Schema.getSchemaName (getSessionInfo(), lookupLibName);
        int inputFieldTableSize = getCount(lookupTableTableLibrary, lookupTableName, lookupTableWhereClause);
        DefaultPagination pagination = new DefaultPagination(inputFieldTableSize, _recordsPerPage);
        LookupTableMetadata lookupTable = 
            new LookupTableMetadata(tableDescriptor, columnMetaList, pagination, lookupTableWhereClause);
        return lookupTable;
    }
    
    /**
     * This method determines the InputField using the attribute's type and subtype.
     * @param type - the attribute's type
     * @param subType - the attribute's subtype
     * @return InputFieldType
     */
    private InputFieldType getInputFieldType(String type, String subType) {
        // Anything other than type "N" with a non-null subtype stays free text. For "N", subtypes
        // compare case-insensitively: "date" gives DATE, "currency" CURRENCY, "rate" PERCENT, and
        // any other subtype DECIMAL. Example: ("N", null) gives FREE_TEXT.
        InputFieldType fType = InputFieldType.FREE_TEXT;
        if (type != null  && type.equalsIgnoreCase("N") 
         && subType != null) {
            fType = InputFieldType.DECIMAL;
            if (subType.equalsIgnoreCase("date")) {
                fType = InputFieldType.DATE;
            } else if (subType.equalsIgnoreCase("currency")) {
                fType = InputFieldType.CURRENCY;
            } else if (subType.equalsIgnoreCase("rate")) {
                fType = InputFieldType.PERCENT;
            }
        }
        return fType; 
    }
    
    /**
     * This method integrates the interimResults with the cloned EIAlertSubscriptionComponentAttribute objects and 
     * returns a Map with component id as key and a list of EIAlertSubscriptionComponentAttribute objects as the value.
     * In addition, it creates possible values for the attribute. 
     * 
     * @param interimResults
     * @param attributes
     * @return Map<Integer, List<EIAlertSubscriptionComponentAttribute>>
     * @throws WarrantyException 
     */
    private Map<Integer, List<EIAlertSubscriptionComponentAttribute>>
    getEIAlertSubscriptionComponentAttributes(List interimResults, List attributes)
    throws WarrantyException 
    {
        Map<Integer, List<EIAlertSubscriptionComponentAttribute>> attributesByComponentId = new HashMap();
        // With no attribute metadata the map stays empty, even when there are interim results.
        if (!attributes.isEmpty()) {
            for (int index = 0; index < interimResults.size(); index++) {
                InterimResult result = (InterimResult) interimResults.get(index);
                // A result whose variable has no metadata gets a null attribute and contributes no
                // field.
                EIAlertSubscriptionComponentAttribute attribute = getClonedEIAlertSubscriptionComponentAttribute(result.getVariableId(), attributes);
                if (attribute != null) {                
                    attribute.setExclusionFlag(result.getExcludeFlag());
                    List currentValues = new ArrayList(1);
                    String variableValues = result.getVariableValues();
                    // Only outer whitespace is trimmed before splitting on commas, so " A, B "
                    // gives "A" and " B". The split values then pass through loadPossibleValues
                    // with the attribute's lookup table and validator.
                    if (variableValues != null && variableValues.trim().length()>0) {
                        variableValues = variableValues.trim();
                        // Arrays.asList gives a fixed-size list, which is replaced by the result
                        // of loadPossibleValues on the next line.
                        currentValues = Arrays.asList(variableValues.split(","));
                        currentValues = loadPossibleValues(attribute.getLookupTable(), attribute.getValidator(), currentValues, MetadataCache.isCachingActive());
                    } else {
                        //Keep the attribute even though it has no current values
                        attribute.setKeepWhenNoCurrentValues(true);
                    }
                    attribute.setCurrentValues(currentValues);
                }
                // Results with a null component id, as from the automated and analytical builders,
                // share the HashMap's null key.
                List<EIAlertSubscriptionComponentAttribute> groupedAttributes = attributesByComponentId.get(result.getComponentId());
                // The component's list is created even when the attribute is null, so a component
                // whose variables all lack metadata still appears, with no input fields.
                if(groupedAttributes == null){
                    groupedAttributes = new ArrayList<EIAlertSubscriptionComponentAttribute>(5);
                }
                if (attribute != null) {
                    groupedAttributes.add(attribute);
                }
                // Putting the same list back on every pass changes nothing after the first time,
                // when it registers the key.
                attributesByComponentId.put(result.getComponentId(), groupedAttributes);
            }
        }
        return attributesByComponentId;
    }


    /**
     * This class is a temporary holder for variable information 
     * that we read in before cloning and integrating with the 
     * data selection - see above.
     */
    class InterimResult {

        /**
         * Null for results built only from metadata; otherwise the saved component id, later used
         * as map key and sequence number.
         */
        private Integer componentId;
        private ID variableId;
        /**
         * Comma-separated saved values, or null when none were stored or for metadata-only
         * results.
         */
        private String variableValues;
        /**
         * True when the saved row's exclusion column is "Y"; copied onto the attribute's exclusion
         * flag.
         */
        private boolean excludeFlag;

        InterimResult(Integer componentId, ID varId, String varValues, boolean exFlag) {
            this.componentId = componentId;
            this.variableId = varId;
            this.variableValues = varValues;
            this.excludeFlag = exFlag;
        }
        
        Integer getComponentId() {
            return this.componentId;
        }
        
        ID getVariableId() {
            return this.variableId;
        }
        
        String getVariableValues() {
            return this.variableValues;
        }
        
        boolean getExcludeFlag() {
            return this.excludeFlag;
        }
    }
    
    /**
     * This method consolidates the variable ids from the interim result list objects.
     * 
     * @param results InterimResult list
     * @return List of variable ids
     */
    static List getVariableIds(List results)
    {
        // Keeps the order and duplicates of the results. The list holds ID objects and serves as
        // the IN-list value of the attribute queries.
        List varIds = new ArrayList(results.size());
        for (int index = 0; index < results.size(); index++) {
            InterimResult result = (InterimResult) results.get(index);
            varIds.add(result.getVariableId());
        }
        return varIds;
    }
}
