/*
 * Holds the state shared by the data selection infos: an optional subsetting part, a warehouse
 * refresh date and a data size, each set by subclasses through protected methods. Type checks and
 * accessibility here look only at the subsetting part; subclasses widen them.
 */
package com.ralnoro.analytics.mfg.warranty.webapp.lpage.reports.model;

import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.SubsettingDataFilter;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 *Abstract base class for data selection information with optional subsetting information
 */
public abstract class CommonDataSelectionInfo implements DataSelectionTypeInfo {
	/************************************************************
	 * Represent subsetting data selection information  
	 ************************************************************
	 */
	 private SubsettingDataSelectionInfo subsettingSelectionInfo;
	 private Date warehouseRefreshDate;
	 /**
	  * -1 equals DataSelectionTypeInfo.INVALID_SIZE, which PublicReportDetailsInformation shows as
	  * an empty size.
	  */
	 private double dataSize=-1;
	
	 public SubsettingDataSelectionInfo getSubsetSelection() {
			return subsettingSelectionInfo;
	 }
	 
	 
	 protected void createSubsettingDataSelection(SubsettingDataFilter dataFilter,Locale locale,
				String characterEncoding,
				Map<String, Object> sessionProperties) throws WarrantyException			
	 {
		 // Replaces any earlier subsetting part, so only the last call counts.
		 subsettingSelectionInfo = new SubsettingDataSelectionInfo(dataFilter,locale,characterEncoding,sessionProperties);
	 }
	 public boolean isOfType(DataFilterType type) {
		 return hasType(type);
	 }
	 
	 /**
	  * False when no subsetting part exists; otherwise compares against the type that part
	  * reports.
	  */
	 private final boolean hasType(DataFilterType type) {
		 boolean result = false;
		 if(subsettingSelectionInfo != null) {
			 DataFilterType subsetType =  subsettingSelectionInfo.getDataSelectionType(); 
		     if (subsetType.equals(type))
		    	 result = true;
		 }
		 return result;
		 
	 }
	 
	 /**
	  * Null when there is no subsetting part.
	  */
	 protected final Date getSubsetWarehouseRefreshDate()
	 {
		 Date result = null;
		 if (hasSubsettingInfo())
		    result = subsettingSelectionInfo.getWarehouseRefreshDate();
		 
		 return result;
	 }
	 
	
	 
	 /**
	  * Checks if subsetting information exists
	  */
	 public boolean hasSubsettingInfo()
	 {
		 return hasType(DataFilterType.SUBSETTING);
	 }
	 
	protected void setWarehouseRefreshDate(Date warehouseRefreshDate) {
		this.warehouseRefreshDate = warehouseRefreshDate;
	}
	
	/**
	 * set selection size
	 * @param dSize
	 */
	protected void setDataSize(double dSize) {
		dataSize = dSize;
	}
	
	public double getDataSize() {
		return dataSize;
	}
		
	public final Date getWarehouseRefreshDate() {
		return warehouseRefreshDate;
	}
	
	/**
	 * True when there is no subsetting part; otherwise the subsetting part decides.
	 */
	public boolean isAccessible() {
		boolean result = true;
		if (hasSubsettingInfo())
		 result = subsettingSelectionInfo.isAccessible() ;
		return result;
	}

}
