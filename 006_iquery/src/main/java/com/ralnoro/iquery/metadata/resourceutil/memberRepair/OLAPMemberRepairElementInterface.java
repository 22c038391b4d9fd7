package com.ralnoro.iquery.metadata.resourceutil.memberRepair;

import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.InformationMap;

import java.util.List;

/**
 * An item of a map or report that refers to OLAP members which no longer exist (orphaned
 * members), with the replacements chosen for them.
 */
public interface OLAPMemberRepairElementInterface {

	BusinessItem getBusinessItem();

	BusinessModel getBusinessModel();

	String getDescription();

	InformationMap getInformationMap();

	/**
	 * @return the member strings that no longer exist
	 */
	List getOrphanedMembers();

	/**
	 * @return the members that replace the orphaned ones
	 */
	List getReplacement() throws IQueryServicesException;

	FilterType getType();

	/**
	 * @return true while some orphaned member has no replacement
	 */
	boolean isUnResolved();

	void removeAllValues();

	void removeValue(String oldValue);

	void replaceMemberValue(String oldValue, String newValue);
}
