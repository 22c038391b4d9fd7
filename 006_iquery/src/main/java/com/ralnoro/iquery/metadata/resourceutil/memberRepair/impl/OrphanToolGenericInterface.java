package com.ralnoro.iquery.metadata.resourceutil.memberRepair.impl;

import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.services.information.metadata.FolderInterface;

import java.util.List;

/**
 * A tool that finds the orphaned OLAP members of a map or report and repairs them.
 */
public interface OrphanToolGenericInterface {

	/**
	 * Finds the orphaned members of the model.
	 */
	void analyze(BusinessModel model) throws IQueryServicesException;

	/**
	 * @return the repair elements found by the analysis
	 */
	List getOrphans();

	/**
	 * Forgets the repair elements.
	 */
	void release();

	/**
	 * Repairs the model analyzed last.
	 */
	void repair() throws IQueryServicesException;

	void repair(BusinessModel model) throws IQueryServicesException;

	/**
	 * @param folder the folder of the map or report
	 */
	void setFolderLocation(FolderInterface folder);
}
