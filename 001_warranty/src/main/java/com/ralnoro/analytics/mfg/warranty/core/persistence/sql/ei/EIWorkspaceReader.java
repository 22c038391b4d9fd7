package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.ei;

import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.ei.EICatalogAttributes;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisResult;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertGraphicsDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertNote;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertSubscription;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIHeaderInformation;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads EI Workspace information from the database
 */
public class EIWorkspaceReader
     extends MetadataReader
{
    /**
     * Constructor
     * @param sqlUtil the SQLutiil object to use, allows us to share sql answers with other readers
     * @param dbx the database connection the create would use
     */
    public EIWorkspaceReader(SQLUtil sqlUtil, Connection dbx)
    {
        super(sqlUtil,dbx);
    }
    
    /**
     * Find all automated EI run group descriptors
     * @return List the List of descriptors, only descriptors
     * @throws WarrantyException
     */
    public List getEIAutomatedRunGroupDescriptors()
        throws WarrantyException
    {
        List descriptors = new ArrayList();
        PreparedStatement stmt = null;
        try
        {
            // Read all rungroup descriptors
            String sql = getSQLUtil().getSqlString("eiout.select.rungroupdescriptors.eiAuto");
            stmt = getSqlConnection().prepareStatement(sql);
            getSQLUtil().executePreparedStatement(stmt, null, null);
            
            ResultSet rs = stmt.getResultSet();
            while (rs.next())
            {
                // Run group id
                Double idVal = new Double(rs.getDouble("EIPG_ID"));
                // The key is read as a double and truncated to an int before it becomes the ID
                // text, so 12.0 becomes "12" and not "12.0". Any fractional part is dropped.
                ID id = new ID(""+idVal.intValue());
                
                // Job Started dateView
                Date runDate = getSQLUtil().getDateOnlyColumnValue(rs, "RUNDATE");
                
                // Status 
                String status = QueueUtil.getStringColumnValue(rs, "STATUS");
                
                // Alerts
                double runGroupAlerts = rs.getDouble("RUNGROUPALERTS");
                EIHeaderInformation runGroupDescr = new EIHeaderInformation(id, runDate,
                        status, new Double(runGroupAlerts).intValue());
                
                descriptors.add(runGroupDescr);
            }
        }
        catch (Exception e)
        {
            // Every exception, including runtime ones, is reported as an SQL error.
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem reading EI run group descriptors", e);
        }
        finally
        {
            getSQLUtil().closeStatement(stmt);
        }
        return descriptors;
    }
    
    /**
     * Find all Analytical EI run group descriptors
     * @return List the List of descriptors, only descriptors
     * @throws WarrantyException
     */
    public List getEIAnalyticalRunGroupDescriptors()
        throws WarrantyException
    {
        List descriptors = new ArrayList();
        PreparedStatement stmt = null;
        try
        {
            // Read all rungroup descriptors
            String sql = getSQLUtil().getSqlString("eiout.select.rungroupdescriptors.eiAnalytical");
            stmt = getSqlConnection().prepareStatement(sql);
            getSQLUtil().executePreparedStatement(stmt, null, null);
            
            ResultSet rs = stmt.getResultSet();
            while (rs.next())
            {
                // Run group id
                String reportIdStr = QueueUtil.getStringColumnValue(rs, "REPORTID");
                ID id = new ID(reportIdStr);
                
                // Job Started dateView
                Date runDate = getSQLUtil().getDateOnlyColumnValue(rs, "RUNDATE");
                
                // Alerts
                double runGroupAlerts = rs.getDouble("ALERTS");
                // Analytical rows have no status column, so the localized success text is used for
                // every row.
                EIHeaderInformation runGroupDescr = new EIHeaderInformation(id, runDate,
                        RB.getStringResource("persist.ei.success.txt"), // There is no status for analytical runs - always a success if we see it here
                        new Double(runGroupAlerts).intValue());
                
                descriptors.add(runGroupDescr);
            }
        }
        catch (Exception e)
        {
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem reading EI run group descriptors", e);
        }
        finally
        {
            getSQLUtil().closeStatement(stmt);
        }
        return descriptors;
    }

    /**
     * Find all Threshold EI run group descriptors
     * @return List the List of descriptors, only descriptors
     * @throws WarrantyException
     */
    public List getEIThresholdRunGroupDescriptors()
        throws WarrantyException
    {
        List descriptors = new ArrayList();
        PreparedStatement stmt = null;
        try
        {
            // Read all rungroup descriptors
            String sql = getSQLUtil().getSqlString("eiout.select.rungroupdescriptors.eiThreshold");
            stmt = getSqlConnection().prepareStatement(sql);
            getSQLUtil().executePreparedStatement(stmt, null, null);
            
            ResultSet rs = stmt.getResultSet();
            // Only the first row is read. Threshold results have one pseudo run group, so the list
            // holds either one descriptor or none when the query returns no row.
            if (rs.next())
            {
                // Threshold has no unique ID for the run group
                ID id = new ID("1"); // There is only one, so it's 1
                
                // Alerts
                int alertCount = rs.getInt(1);
                // Threshold rows carry no run date, so the date shown is the moment this method
                // runs.
                EIHeaderInformation runGroupDescr = new EIHeaderInformation(id, new Date(),
                        RB.getStringResource("persist.ei.success.txt"), // There is no status for threshold runs - always a success if we see it here
                        alertCount);
                
                descriptors.add(runGroupDescr);
            }
        }
        catch (Exception e)
        {
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem reading EI run group descriptors", e);
        }
        finally
        {
            getSQLUtil().closeStatement(stmt);
        }
        return descriptors;
    }

    
    /**
     * Returns a list of EIAlertNote objects, one for each note for an alert
     * @param eiType
     * @param runGroupId
     * @param alertId
     * @param postedByUserId the user id of the person looking at the notes
     * @return List the notes of the alert
     * @throws WarrantyException
     */
    public List<EIAlertNote> getAlertNotes(EIType eiType, ID runGroupId, ID alertId, String postedByUserId)
            throws WarrantyException
    {
        List<EIAlertNote> eiNotes = new ArrayList<EIAlertNote>();
        PreparedStatement stmt = null;
        try
        {
            // Prepare the table-aware SQL statement
            String sql = getSQLUtil().getEmergingIssuesAlertNotesTableSQL(runGroupId, eiType, false);
            stmt = this.getSqlConnection().prepareStatement(sql);

            // Setup the alert id as positional param 1
            // for Threshold the report id is passed as is, for the other EI types it is passed as a double
            Object alertIdObj = eiType.equals(EIType.THRESHOLD) ? 
            		alertId.getInternalRep() : new Double(alertId.getInternalRep());
            Object[] sqlArgs = { alertIdObj };
            this.getSQLUtil().executePreparedStatement(stmt, sqlArgs, null);

            // Build the list of notes for the given alert
            ResultSet rs = stmt.getResultSet();
            while (rs.next())
            {
                // Date the note was created
                Date postedDate = getSQLUtil().getDateColumnValue(rs, "POSTDATE");
                
                // Report id for threshold, alert key otherwise
                String idColumnName = eiType.equals(EIType.THRESHOLD) ? "REPORTID" : "ALERTKEY";
                // A NULL in any of the trimmed text columns throws NullPointerException. The
                // SQLException handler does not wrap it, so it reaches the caller unchanged.
                String id = rs.getString(idColumnName).trim();
               
                // Posted by
                String postedBy = rs.getString("POSTBY").trim();
                
                // The note itself
                String note = rs.getString("NOTE").trim();
                
                // Is there a status change associated with this note?
                String statusChange = rs.getString("STATUSCHANGE").trim();
                
                // The current status that the alert ended up in.
                String status = rs.getString("EISTATUSCODE").trim();
                
                EIAlertNote eiNote = new EIAlertNote(new ID(id), postedBy, postedDate, note, statusChange, status);                
                eiNotes.add(eiNote);
            }
        }
        catch (SQLException e)
        {
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem reading status notes for EI alert: "+alertId, e);
        }
        finally
        {
            this.getSQLUtil().closeStatement(stmt);
        }
        return eiNotes;
    }

    
    /**
     * Returns a Map with the catalog attributes of each alertId in the alertIds List.
     * @param runGroupId
     * @param alertIds List the alerts to retrieve
     * @return Map  : for each alertkey it has the catalog attributes.
     * @throws WarrantyException
     */
    public Map getAutomatedCalalogAttributesForAlerts(ID runGroupId, List alertIds)
            throws WarrantyException
    {
        EIType eiType = EIType.AUTOMATED;
        Map/* <String key, EICatalogAttributes> */catalogAttributes = new HashMap();
        PreparedStatement stmt = null;
        try
        {   
            // An empty id list skips the query completely and returns an empty map. The IN list
            // that is built below therefore always has at least one placeholder.
            if(alertIds.size() > 0)
            {
            	
            	StringBuffer sb = new StringBuffer();
            	Object[] sqlArgs = new Object[alertIds.size()];
            	
	            // Make a String containing a positional param for each alertKey, separated by commas
	            for(int i=0; i<alertIds.size(); i++)
	            {
	                ID alertId = (ID)alertIds.get(i);
	                // The comma goes before every placeholder except the first, so three ids give
	                // "?,?,?". Placeholder i binds sqlArgs[i], which keeps the list order.
	                if(sb.length() > 0)
	                    sb.append(",");
	                sb.append("?");
	                // Alert ids must be numeric text. Non-numeric text throws
	                // NumberFormatException, which the SQLException handler does not wrap.
	                sqlArgs[i] = new Double(alertId.getInternalRep());
	            }
            
	            // Prepare the table-aware SQL statement
	            String sql = getSQLUtil().getEIAutomatedAlertsTableSQL(runGroupId, 
	                                                                "eiout.select.automatedCatalogAttributesForAlerts", 
	                                                                sb.toString());
	            
	            stmt = this.getSqlConnection().prepareStatement(sql);
	             
	            // For the alerts given as input
	            this.getSQLUtil().executePreparedStatement(stmt, sqlArgs, null);
	
	            // Build the catalog attributes of each alert
	            ResultSet rs = stmt.getResultSet();
	            while (rs.next())
	            {
	                Double alertKey = new Double(rs.getDouble("alertkey"));
	                // The map key uses the same truncated integer text as the IDs built elsewhere
	                // in this class, so key 42.0 is stored as "42". If a key appears in more than
	                // one row, the last row wins.
	                String alertKeyStr = "" + alertKey.intValue();
	                String reportId = rs.getString("reportid").trim();
	                Double uniqueDefinedEntity = new Double(rs.getDouble("uniq_de"));
	                String uniqueDefinedEntityStr = "" + uniqueDefinedEntity.intValue();
	                String attributeType = rs.getString("atype").trim();
	                // Building a new EICatalogAttributes
	                EICatalogAttributes catAttrs = new EICatalogAttributes(eiType, alertKeyStr, reportId, uniqueDefinedEntityStr, attributeType, false);
	                // Saving in the Map
	                catalogAttributes.put(alertKeyStr, catAttrs);    
	            }
            }
        }
        catch (SQLException e)
        {
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem reading server path to EI output results", e);
        }
        finally
        {
            this.getSQLUtil().closeStatement(stmt);
        }
        return catalogAttributes;
    }

    
    /**
     * Returns a Map with the catalog attributes of each alertId in the alertIds List.
     * @param reportId ID      : input reportId
     * @param alertIds List    : the alerts to retrieve
     * @param getBaselineGraphics boolean : used to retrieve the baseline issue graphics
     * @return Map  : for each alertkey it has the catalog attributes.
     * @throws WarrantyException
     */
    public Map getAnalyticCalalogAttributesForAlerts(ID reportId, List alertIds, boolean getBaselineGraphics)
            throws WarrantyException
    {
    	EIType eiType = EIType.ANALYTICAL;
        Map/* <String key, EICatalogAttributes> */catalogAttributes = new HashMap();
        
        PreparedStatement stmt = null;
        try
        {   
            if(alertIds.size() > 0)
            {
            	
                StringBuffer sb = new StringBuffer();
                Object[] sqlArgs = new Object[alertIds.size()];
            	
	            // Make a String containing a positional param for each alertKey, separated by commas
	            for(int i=0; i<alertIds.size(); i++)
	            {
	                ID alertId = (ID)alertIds.get(i);
	                if(sb.length() > 0)
	                    sb.append(",");
	                sb.append("?");
	                sqlArgs[i] = new Double(alertId.getInternalRep());
	            }
            
	            // Prepare the table-aware SQL statement
	            String sql = getSQLUtil().getEIAnalyticAlertsTableSQL(reportId, 
	                                                                  "userrl.select.analyticCatalogAttributesForAlerts", 
	                                                                  sb.toString());
	            
	            stmt = this.getSqlConnection().prepareStatement(sql);
	             
	            // For the alerts given as input
	            this.getSQLUtil().executePreparedStatement(stmt, sqlArgs, null);
	
	            // Build the catalog attributes of each alert
	            ResultSet rs = stmt.getResultSet();
	            while (rs.next())
	            {
	                Double alertKey = new Double(rs.getDouble("alertkey"));
	                String alertKeyStr = "" + alertKey.intValue();
	                Double uniqueDefinedEntity = new Double(rs.getDouble("uniq_de"));
	                String uniqueDefinedEntityStr = "" + uniqueDefinedEntity.intValue();
	                String attributeType = rs.getString("atype").trim();
	                // Building a new EICatalogAttributes
	                EICatalogAttributes catAttrs = new EICatalogAttributes(eiType, alertKeyStr, reportId.getInternalRep(), uniqueDefinedEntityStr, attributeType, getBaselineGraphics);
	                // Saving in the Map
	                catalogAttributes.put(alertKeyStr, catAttrs);    
	            }
            }
        }
        catch (SQLException e)
        {
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem reading server path to EI output results", e);
        }
        finally
        {
            this.getSQLUtil().closeStatement(stmt);
        }
        return catalogAttributes;
    }

	/**
	 * Gets the overall minimum and maximum values for Index column and CostIndex column. 
	 * 
	 * @param eiType EI type i.e. automated or analytical
	 * @param runGroupIdOrReportId The input is rungroupid for automated or reportid for analytical. 
	 * @param isCostIndexAccessible If this boolean parameter is set to true, then we retrieve min and max values for costindex column 
	 * @return List A list containing the minimum and maximum values of Index and CostIndex for all data loaded for that query
	 * @throws WarrantyException Wraps any exception that arises while retrieving min and max index values
	 */
	public List<Double> getMinAndMaxOfIndexAndCostIndexForAutomatedAndAnalytical(EIType eiType, ID runGroupIdOrReportId, Boolean isCostIndexAccessible) throws WarrantyException
    {
		// The capacity of 4 covers one row with cost index columns.
		List<Double> result = new ArrayList<Double>(4);
        PreparedStatement stmt = null;
        try
        {   
            String sql = null;
            if (EIType.AUTOMATED.equals(eiType))
            {
            	String sqlKey = "eiout.select.min.max.index.automated";
            	// Boolean.TRUE.equals treats a null flag the same as false. The query then selects
            	// only the two index columns, and the loop below reads only columns 1 and 2.
            	if (Boolean.TRUE.equals(isCostIndexAccessible))
            		sqlKey = "eiout.select.min.max.index.costindex.automated";
	            // Prepare the table-aware SQL statement
	            sql = getSQLUtil().getEIAutomatedAlertsTableSQL(runGroupIdOrReportId,sqlKey,null);
            }
            else if (EIType.ANALYTICAL.equals(eiType))
            {
            	String sqlKey = "userrl.select.min.max.index.analytical";
            	if (Boolean.TRUE.equals(isCostIndexAccessible))
            		sqlKey = "userrl.select.min.max.index.costindex.analytical";
	            // Prepare the table-aware SQL statement
	            sql = getSQLUtil().getEIAnalyticAlertsTableSQL(runGroupIdOrReportId, sqlKey, null);
            }
            else
            {
            	// This exception is thrown inside the try block, so the catch below wraps it in a
            	// WarrantyException. Callers never see an IllegalArgumentException for an
            	// unsupported type such as THRESHOLD.
            	throw new IllegalArgumentException("Invalid EIType : " + eiType);
            }
            stmt = this.getSqlConnection().prepareStatement(sql);
             
            // For the alerts given as input
            this.getSQLUtil().executePreparedStatement(stmt, null, null);
  
            ResultSet rs = stmt.getResultSet();
            // Every row adds two values, or four when cost index is accessible, in the order min
            // index, max index, min cost index, max cost index. A query that returns no row gives
            // an empty list. Because getDouble reads SQL NULL as 0, a NULL aggregate comes back as
            // 0.0.
            while (rs.next())
            {
            	double minIndex = rs.getDouble(1);
            	result.add(new Double(minIndex));
            	double maxIndex = rs.getDouble(2);
            	result.add(new Double(maxIndex));
            	if (Boolean.TRUE.equals(isCostIndexAccessible))
            	{
            		double minCostIndex = rs.getDouble(3);
            		result.add(new Double(minCostIndex));
            		double maxCostIndex = rs.getDouble(4);
            		result.add(new Double(maxCostIndex));
            	}
            }
            // Returning inside the try block still runs the finally block, so the statement is
            // closed on every path.
            return result;
        }
        catch(Exception ex)
        {
        	throw new WarrantyException("Error while getting the min and max values for index and cost index for EIType" + eiType, ex);
        }
        finally
        {
            this.getSQLUtil().closeStatement(stmt);
        }
    }
	
	/**
	 * Sets the accessibility of the rungroup based upon the access permissions on the data / rungroup.
	 * @param type EIType type of the run group
	 * @param headerInfo EIHeaderInformation to set used by the workspace and EI results
	 * @throws WarrantyException
	 */
	public void setAccessibility(EIType type, EIHeaderInformation headerInfo) throws WarrantyException
	{
		// With security off, the header's accessible flag is left exactly as it was.
		if (AppCon.getQueueConfig().isInfoMapSecurityEnabled())
		{
			boolean isAccessible = false;
			if (EIType.AUTOMATED.equals(type))
			{
				isAccessible = isAutomatedRunGroupAccessible(headerInfo.getId());
			}
			else if (EIType.ANALYTICAL.equals(type))
			{
				// A null filter makes the check look up the data selection stored with the report.
				isAccessible = isAnalyticalRunGroupAccessible(headerInfo.getId(), null);
			}
			else
			{
				throw new IllegalArgumentException("Invalid EI Type " + type);
			}
			headerInfo.setAccessible(isAccessible);
		}
	}	
	
	/**
	 * Sets the accessibility on the EIAlertGraphicsDescriptor.
	 * @param alert EIAlertGraphicsDescriptor
	 * @throws WarrantyException
	 */
	public void setAccessibility(EIAlertGraphicsDescriptor alert) throws WarrantyException
	{
		if (AppCon.getQueueConfig().isInfoMapSecurityEnabled())
		{
			Number alertKey = alert.getAlertKey();
			boolean isAccessible = false;
			// With an alert key, the report and data selection are resolved from the alert.
			// Without one, the check falls back to the descriptor's report id and its stored
			// filter.
			if (alertKey != null)
			{
				isAccessible = isThresholdAccessible(alertKey);
			}
			else
			{
				// Without an alert key the check is performed on the report / filter level
				ID reportId = alert.getId();
				ID filterId = null;
				try
				{
					filterId = getDataFilterId(reportId, EIType.THRESHOLD);
				}
				catch (SQLException e)
				{
					throw new WarrantyException("Error while checking the access permissions on threshold alert " + reportId, e);
				}
				isAccessible = isThresholdAccessible(reportId.toString().trim(), filterId == null ? null : filterId.toString().trim());
			}
			alert.setAccessible(isAccessible);
			// Denied alerts also carry an access-denied result, so consumers get an explanation
			// and not just a false flag.
			if(!alert.isAccessible())
			{
	        	AnalysisResult result = createAccessDeniedAnalysisResult(ErrorCode.ACCESS_RESTRICTED_FOR_VIEWING_ALERTS);
				alert.denyAccess(result);
			}
		}		
	}
	
	/**
	 * Sets the accessibility of the subscription based on the rungroup access permissions.
	 * @param subscription EIAlertSubscription 
	 * @throws WarrantyException
	 */
	public void setAccessibility(EIAlertSubscription subscription) throws WarrantyException
	{
		if (AppCon.getQueueConfig().isInfoMapSecurityEnabled())
		{
			boolean isAccessible = false;
			EIType type = subscription.getRunGroupAlertCategory();
			ID rungroupId = subscription.getRunGroupId();
			if (EIType.AUTOMATED.equals(type))
			{
				isAccessible = isAutomatedRunGroupAccessible(rungroupId);
			}
			else if (EIType.ANALYTICAL.equals(type))
			{
				// Analytical checks use the subscription's own data selection rather than looking
				// it up.
				ID filterId = subscription.getRunGroupDataSelectionId();
				isAccessible = isAnalyticalRunGroupAccessible(rungroupId, filterId);
			}
			else if (EIType.THRESHOLD.equals(type))
			{
				// The subscription holds a run group id, so the threshold report id must be
				// resolved first.
				ID reportId = getReportId(rungroupId, EIType.THRESHOLD);
				ID dataSelectionId = subscription.getRunGroupDataSelectionId();
				isAccessible = isThresholdAccessible(reportId.toString().trim(), dataSelectionId.toString().trim());
			}
			else
			{
				throw new IllegalArgumentException("Invalid EI Type " + type);
			}
			subscription.setAccessible(isAccessible);
		}
	}
	
	/**
	 * Checks if a given threshold based alert is accessible based upon the alert key.
	 * @param alertKey Number
	 * @return boolean
	 * @throws WarrantyException
	 */
	private boolean isThresholdAccessible(Number alertKey) throws WarrantyException
	{
		boolean isAccessible = false;
		try
		{
			List<String> ids = getValuesForThreshold(alertKey);
			// The result must hold exactly two entries, report id first and data selection id
			// second. Any other shape leaves the alert inaccessible.
			if (ids != null && ids.size() == 2)
			{
				String reportId = ids.get(0);
				String dataSelectionId = ids.get(1);
				isAccessible = isThresholdAccessible(reportId, dataSelectionId);
			}
		}
		catch (Exception e)
		{
			throw new WarrantyException("Error while checking the access permissions on threshold alert key " +  alertKey, e);
		}
		return isAccessible;
	}
	
	/**
	 * Checks if a threshold report / dataSelection is accessible
	 * @param reportId String
	 * @param dataSelectionId String
	 * @return boolean
	 * @throws WarrantyException
	 * TODO fix: If the dataSelectionId are null, we still get an accessible threshold report
	 */
	private boolean isThresholdAccessible(String reportId, String dataSelectionId) throws WarrantyException
	{
		boolean isAccessible = false;
		try
		{
			// A null or blank report id, or a report with no variables, is treated as not
			// accessible. The check denies by default.
			if (reportId != null && reportId.trim().length() > 0)
			{
				List<String> variableIds = getVariableIdsForThreshold(reportId.trim());
				if (variableIds != null && !variableIds.isEmpty())
				{
					isAccessible = isAccessible(variableIds);
					// The filter is checked only after the variables pass. A blank data selection
					// id skips the filter check.
					if (isAccessible && dataSelectionId != null && dataSelectionId.trim().length() > 0)
					{
						isAccessible = isFilterAccessible(new ID(dataSelectionId.trim()));
					}
				}
			}
		}
		catch (Exception e)
		{
			throw new WarrantyException("Error while checking the access permissions on threshold report id " 
					+ reportId + " based upon the data selection id " + dataSelectionId, e);
		}
		return isAccessible;
	}
	
	/**
	 * Cehcks accessibility for the cost index.
	 * @return boolean
	 * @throws WarrantyException
	 */
	public boolean isCOSTINDEXAccessible() throws WarrantyException
	{
		boolean isAccessible = false;
		// Nothing to do if info map security is switched off. We have all access.
		if (AppCon.getQueueConfig().isInfoMapSecurityEnabled())
		{
			Statement stmt = null;
			try
			{
				String sqlKey = "secmap.select.costindex";
				stmt = getSQLUtil().executeStatement(this.getSqlConnection(), sqlKey, null, null, null);
				ResultSet rs = stmt.getResultSet();
				if (rs.next())
				{
					Object result = getSQLUtil().getIntegerColumnValue(rs, 1);
					// Access requires a numeric value greater than zero. Null, zero or a
					// non-numeric result all mean no access.
					if (result instanceof Number && ((Number)result).intValue() > 0)
						isAccessible = true;
				} 
			}
			catch (Exception exp)
			{
				throw new WarrantyException("Exception while checking the user's access on COSTINDEX ", exp);
			}
			finally
			{
				getSQLUtil().closeStatement(stmt);
			}
		}
		else
			isAccessible = true;
		return isAccessible;
	}
	
	/**
	 * Checks if the automated rungroup is accessible or not
	 * @param automatedRungroupId ID
	 * @return boolean
	 * @throws WarrantyException
	 */
	private boolean isAutomatedRunGroupAccessible(ID automatedRungroupId) 
		throws WarrantyException
	{
		boolean isAccessible = false;
		List<String> variableIds = null;
		try
		{
			variableIds = getVariableIdsForAuto(automatedRungroupId);
			// A run group that has no variable ids is treated as not accessible.
			if (variableIds != null && !variableIds.isEmpty())
			{
				isAccessible = isAccessible(variableIds);
			}
		}
		catch (Exception e)
		{
			throw new WarrantyException("Error while checking the access permissions on automated rungroup id "
					+ automatedRungroupId, e);
		}
		return isAccessible;
	}
	
	/**
	 * Checks if the analytical rungroup is accessible or not, based upon the underlying
	 * data selection and the selected data fields in the variable selection.
	 * @param analyticalRungroupId ID reportid for the rungroup
	 * @param filterId the underlying data selection that has to considered while checking access permissions
	 * @return boolean indicating if the current user has access
	 * @throws WarrantyException
	 */
	private boolean isAnalyticalRunGroupAccessible(ID analyticalRungroupId, ID filterId) 
		throws WarrantyException
	{
		boolean isAccessible = false;
		try
		{
			List<String> variableIds = getVariableIdsForAnalytical(analyticalRungroupId);
			if (variableIds != null && !variableIds.isEmpty())
			{
				isAccessible = isAccessible(variableIds);
				if (isAccessible)
				{
					// An explicit filterId takes precedence over the one stored with the report.
					// If no filter is found either way, access rests on the variables alone.
					if (filterId == null)  
					{
						// No data selection given, look it up from the report
						filterId = getDataFilterId(analyticalRungroupId, EIType.ANALYTICAL);
					}
					if (filterId != null)
						isAccessible = isFilterAccessible(filterId);
				}
			}
		}
		catch (Exception e)
		{
			throw new WarrantyException("Error while checking the access permissions on analytical rungroup Id" 
					+ analyticalRungroupId, e);
		}
		return isAccessible;
	}

	/**
	 * Checks the accessibility of the filter containing the filterId
	 * @param filterId ID
	 * @return boolean
	 * @throws WarrantyException
	 */
	private boolean isFilterAccessible(ID filterId) throws WarrantyException
	{
		boolean isAccessible = false;
		DataFilterReader reader = new DataFilterReader(getSQLUtil(), getSqlConnection());
		// The filter's components are loaded first, and then accessibility is decided over the
		// whole collection.
		Collection filterComponents = reader.readDataFilterComponents(filterId);
		isAccessible = reader.setAccessibilityOnFilterComponents(filterComponents);
		return isAccessible;
	}

	/**
	 * For analytical or threshold report ids, gets the filter Id associated with it through the alerts dataselectionid.
	 * @param reportId ID
	 * @param type EIType 
	 * @return ID
	 * @throws SQLException
	 */
	private ID getDataFilterId(ID reportId, EIType type) throws SQLException
	{
		ID filterId = null;
		Statement stmt = null;
		try
		{
			String sqlKey = "eiout.eianalytical.select.dataselectionid";
			if (EIType.THRESHOLD.equals(type))
				sqlKey = "eiout.eithreshold.select.dataselectionid";
			// The report id is passed as a bound parameter rather than concatenated into the SQL.
			stmt = getSQLUtil().executeStatement(this.getSqlConnection(), 
					sqlKey, new Object[]{reportId}, null, null);
			ResultSet rs = stmt.getResultSet();
			// Only the first row is used. When no row matches, the method returns null.
			if (rs.next())
			{
				filterId = getSQLUtil().getIdColumnValue(rs, 1);
			}
		}
		finally
		{
			getSQLUtil().closeStatement(stmt);
		}
		return filterId;
	}
	
	/**
	 * checks if the the complete set of variable ids passed in has access.  
	 * @param variableIds List<String>
	 * @return boolean
	 * @throws SQLException
	 */
	private boolean isAccessible(List<String> variableIds)
		throws SQLException
	{
		boolean isAccessible = false;
		// Duplicates are removed before counting, so the run group or report is accessible only
		// when every distinct variable id is accessible. For example, [A, B, A] becomes [A, B],
		// and the count must then be 2.
		variableIds = removeDuplicateVars2(variableIds);
		int accessCount = getAccessibleCount(variableIds);
		if (accessCount == variableIds.size())
			isAccessible = true;
		return isAccessible;
	}
}
