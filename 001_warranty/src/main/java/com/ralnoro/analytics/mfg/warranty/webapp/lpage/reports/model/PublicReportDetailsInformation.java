/*
 * Carries the details of one public report: plain values set through setters, plus a
 * DataSelectionDetails from which the derived answers are computed. Accessibility, type checks,
 * the formatted refresh date and the formatted data size each go from the details to its
 * DataSelectionTypeInfo. Each falls back to a default (true, false or an empty string) when the
 * details or the type info is missing. Nothing is cached; every derived value is read fresh on
 * each call.
 */
package com.ralnoro.analytics.mfg.warranty.webapp.lpage.reports.model;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.AppUtilShared;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterType;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.TextFormatter;
import com.ralnoro.servlet.tbeans.models.TreeTableNode;

import java.util.Date;
import java.util.Locale;

/**
 * Class acts as container for public report information
 *
 */
public class PublicReportDetailsInformation   {

	/**
	 * May be null; the derived methods below treat null as absent rather than failing.
	 */
	private DataSelectionDetails dataSelectionDetails;
	private String reportName;
	private String reportDescription;
	private String reportOwner;
	private ID analysisId;
	private String analysisType;
	private String analysisStatus;
	private String createdDate;
	private Locale analysisLocale;
	private String analysisSize;
	private TreeTableNode analysisDetails;
	private String analysisName;
	
		
	
	public String getReportName() {
		return reportName;
	}
	
	
	/**
	 * A report without data selection details counts as accessible.
	 */
	public boolean isAccessible() {
		boolean result = true;
		if (dataSelectionDetails!=null)
			result = dataSelectionDetails.isAccessible();
		
		return result;
		
	}
	public void setReportName(String reportHeaderText) {
		this.reportName = reportHeaderText;
	}

	public DataSelectionDetails getDataSelectionDetails() {
		return dataSelectionDetails;
	}



	public void setDataSelectionDetails(DataSelectionDetails dataSelectionDetails) {
		this.dataSelectionDetails = dataSelectionDetails;
	}



	public String getReportDescription() {
		return reportDescription;
	}



	public void setReportDescription(String reportDescription) {
		this.reportDescription = reportDescription;
	}



	public String getReportOwner() {
		return reportOwner;
	}



	public void setReportOwner(String reportOwner) {
		this.reportOwner = reportOwner;
	}


	public void setAnalysisId(ID analysisId) {
		this.analysisId = analysisId;
	}
	
	public ID getAnalysisId() {
		return analysisId;
	}

	public void setAnalysisType(String analysisType) {
		this.analysisType = analysisType;
		
	}
	public String getAnalsisType() {
		return analysisType;
	}
	public void setAnalysisStatus(String analysisStatus) {
		this.analysisStatus = analysisStatus;
		
	}
	
	public String getAnalysisStatus() {
		return analysisStatus;
	}
	public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
		
	}
	public String getCreatedDate() {
		return createdDate;
	}
	
	public void setAnalysisLocale (Locale locale) {
		analysisLocale = locale;
	}
	
	public Locale getAnalysisLocale() {
		return analysisLocale;
	}
	
	public void setAnalysisSize(String size) {
		analysisSize = size;
	}
	
	public String getAnalysisSize() {
		return analysisSize;
	}
	
	public void setAnalysisDetails(TreeTableNode root) {
		analysisDetails = root;
	}
	
	public TreeTableNode getAnalysisDetails() {
		return analysisDetails;
	}
	
	public void setAnalysisName(String name) {
		analysisName = name;
	}
	
	public String getAnalysisName() {
		return analysisName;
	}
	
	/**
	 * False for a null type and when the details or the type info is missing; otherwise the type
	 * info decides, so a combined selection answers true for COMPLEX and for its subsetting part's
	 * type.
	 */
	public boolean isFilterOfType(DataFilterType type) {
		boolean result = false;
		if (type != null && dataSelectionDetails!=null)
		{
		DataSelectionTypeInfo dsInfo = dataSelectionDetails.getDataSelectionTypeInfo();
		if (dsInfo != null)
			result = dsInfo.isOfType(type);
		}
		
		return result;
	}
	
	public boolean hasSubsettingFilter() {
		return isFilterOfType(DataFilterType.SUBSETTING);
	}
	
	/**
	 * Formats date, time and time zone for the given locale, which need not match analysisLocale;
	 * an absent date gives an empty string, never null.
	 */
	public String getWarehouseRefreshDate(Locale locale)
	{
		String result = null;
		if (dataSelectionDetails !=null) {
		DataSelectionTypeInfo dsInfo = dataSelectionDetails.getDataSelectionTypeInfo();
		if (dsInfo != null)
		{
			Date whrDate = dsInfo.getWarehouseRefreshDate();
			if (whrDate != null)
			 result = TextFormatter.formatDateTimeTimeZone(whrDate, locale);
		}
		}
		if (result == null)
			result = new String();
		
		return result;
	}
	
	public String getDataSize(Locale locale)
	{
		String result= null;
		if (dataSelectionDetails !=null) {
		DataSelectionTypeInfo dsInfo = dataSelectionDetails.getDataSelectionTypeInfo();
		if (dsInfo != null) {
			double dSize = dsInfo.getDataSize();
			// The int constant -1 is widened to double, so only exactly -1.0 counts as no size;
			// for example, the default -1 from CommonDataSelectionInfo returns an empty string.
			if (dSize != DataSelectionTypeInfo.INVALID_SIZE) {
				// The stored size is in bytes and is shown in megabytes, formatted for the locale.
				double dataSize =AppUtilShared.convertFromBytesToMegabytes(dSize);
				result = TextFormatter.formatNumber(dataSize, locale);
				
			}
				
		}
		}
		if (result == null)
			result = new String();
		
		return result;
		
	}
	
}
