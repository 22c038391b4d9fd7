/*
 * Turns a subsetting data filter into per-drill-level tables for display. The constructor records
 * the filter's accessibility, name, warehouse refresh date and size, then walks each drill level
 * and builds a list of two-column table models (attribute, selections), which it wraps in a
 * DrillLevelInformation. Accessibility must be recorded before any table is built, because table
 * building checks it and substitutes an access-denied table when the filter is not accessible.
 * Attributes that carry a preview value string become hyperlinks to a portlet action, and the
 * attribute itself is placed in the caller's session properties so that action can find it by id.
 */
package com.ralnoro.analytics.mfg.warranty.webapp.lpage.reports.model;

import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DrillInformation;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DrillInformationAttribute;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.SubsettingDataFilter;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.HyperLinkValue;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.util.WebUtil;
import com.ralnoro.nls.collator.SASCollatorFactory;
import com.ralnoro.util.BaseStringComparator;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * Internal info and accessibility of subsetting pieces.
 *
 */
public class SubsettingDataSelectionInfo implements DataSelectionTypeInfo {

	private String dataSelectionName;
	/**
	 * Holds one entry per drill level, in the order returned by the filter's getDrillInformation;
	 * it is replaced with a new list each time the tables are built.
	 */
	private List<DrillLevelInformation> drillLevelsInformation;
	private Date warehouseRefreshDate;
	private double dataSize;
	// true if the subsetting data filter is accessible; false otherwise
	private boolean isAccessible = true;
	

	
	/**
	 * Retrieve info and accessibility details on the different components 
	 * of a subsetting data filter.
	 * 
	 * @param subsettingFilter a subsetting data filter object
	 * @param locale locale of the user logged in
     * @param characterEncoding user's character encoding
     * @param sessionProperties user's session properties
	 *
	 * @throws WarrantyException
	 */
	public SubsettingDataSelectionInfo(SubsettingDataFilter subsettingFilter,
                                        Locale locale,
                                        String characterEncoding,
                                        Map<String, Object> sessionProperties)
            throws WarrantyException {
		// This assignment has to come before the table-building call; if it were moved after, the
		// default of true would make an inaccessible filter get real attribute tables instead of
		// the access-denied table.
		isAccessible = subsettingFilter.isAccessible();
		setDataSelectionName(subsettingFilter.getName());
		setSubsettingFilterDetails(subsettingFilter, locale, characterEncoding, sessionProperties);
	}

	public boolean isAccessible() {
		return isAccessible;
	}

	/**
	 * Copies the refresh date and data size from the filter, then builds the drill level tables.
	 */
	private void setSubsettingFilterDetails(SubsettingDataFilter subsettingFilter,
                                            Locale locale,
                                            String characterEncoding,
                                            Map<String, Object> sessionProperties)    throws WarrantyException {
        warehouseRefreshDate = subsettingFilter.getWarehouseRefreshDate();
		dataSize = subsettingFilter.getSize();
		setDataSelectionTables(subsettingFilter, locale, characterEncoding, sessionProperties);    
	}

	private void setDataSelectionTables(SubsettingDataFilter subsettingFilter,
    									Locale locale,
                                        String characterEncoding,
                                        Map<String, Object> sessionProperties)
                        throws WarrantyException {

		List<DrillInformation> drillInfo = subsettingFilter
				.getDrillInformation();
		drillLevelsInformation = new ArrayList<DrillLevelInformation>();

		Iterator<DrillInformation> iter = drillInfo.iterator();
		while (iter.hasNext()) {

			DrillInformation drillLevel = iter.next();
			List drillIndicesInformation = getDrillIndicesInformation (drillLevel,
                                                                       subsettingFilter,
                                                                       locale, 
                                                                       characterEncoding,
                                                                       sessionProperties);
			// Pairs the level's drill type with the list of table models built for it.
			DrillLevelInformation drillLevelInformation = new DrillLevelInformation(
					drillLevel.getDrillType(), 
					drillIndicesInformation);
			drillLevelsInformation.add(drillLevelInformation);
		}
	}

	/**
	 * Returns a list of TableModel objects for one drill level, chosen in three ways. If the level
	 * supplies its own table model, the list holds just that model. Otherwise it holds one table
	 * per drill index; for example, a level with 3 drill indices yields 3 tables. When the filter
	 * is not accessible, the list holds a single access-denied table.
	 */
	private List getDrillIndicesInformation(DrillInformation drillLevel,
                                            SubsettingDataFilter subsettingFilter,
                                            Locale locale,
                                            String characterEncoding,
                                            Map<String, Object> sessionProperties) 
            throws WarrantyException {

		List drillIndices = drillLevel.getDrillIndices();
		List drillIndicesInformationTable = new ArrayList();
		
		if (isAccessible()) {
			if (drillLevel.hasTableModel()) {
				// The prebuilt model is used as-is, and the drill indices are not consulted.
				drillIndicesInformationTable.add(drillLevel.getTableModel());
			} else {
				for (int drillIndex = 0; drillIndex < drillIndices.size(); drillIndex++) {
					TableModel drillIndexInfoTable = createDrillIndexInformationTable(drillIndex,
																					  drillLevel.getAttributeLabels(),
                                                                                      drillLevel,
                                                                                      subsettingFilter, 
																					  locale,
                                                                                      characterEncoding,
                                                                                      sessionProperties);
					drillIndicesInformationTable.add(drillIndexInfoTable);
				}
			}
		} else {
			// The denied table uses the same two localized column headers as the normal tables,
			// with one row of two access-denied messages.
			Vector columnNames = getColumnNames(locale);
			Vector rows = new Vector();
			Vector row = new Vector();
			row.add(WebUtil.getStringResource("AnalysisDetailResultsPanel.attributes.accessDenied.txt", locale));
			row.add(WebUtil.getStringResource("AnalysisDetailResultsPanel.attribute.access.denied.txt", locale));
			rows.add(row);
			TableModel drillIndexInfoTable = new DefaultTableModel(rows, columnNames);
			drillIndicesInformationTable.add(drillIndexInfoTable);
		}
		return drillIndicesInformationTable;
	}

	/**
	 * Builds one row per attribute label for the given drill index, each row being [label or
	 * hyperlink, current value string]. For example, 2 labels produce a 2-row table.
	 */
	private TableModel createDrillIndexInformationTable(int drillIndex,
                                                        List attributesLabels,
                                                        DrillInformation drillLevel,
                                                        SubsettingDataFilter subsettingFilter,
                                                        Locale locale,
                                                        String characterEncoding,
                                                        Map<String, Object> sessionProperties)
                                                        throws WarrantyException {

		Vector rows = new Vector();
		Vector columnNames = getColumnNames(locale);
		for (int attrIndex = 0; attrIndex < attributesLabels.size(); attrIndex++) {
			// The drill index string depends only on drillIndex, so every pass of the loop looks
			// up the same index and pairs it with a different label.
			String theDrillIndex = (String) drillLevel.getDrillIndices().get(drillIndex);
			DrillInformationAttribute attribute = drillLevel.getDrillInformationAttribute(theDrillIndex,
																						  (String) attributesLabels.get(attrIndex));
			Vector row = new Vector();
			// When the attribute has no preview value string, the first cell is the plain label
			// text.
			if (!attribute.isPreviewValueString()) {
				row.add(attribute.getLabel());
			} else {
                String portletName = Configuration.CONFIG_PARAM_PUBLIC_REPORTS_PORTLET_NAME.getValue();
                String url = WebUtil.makePortletAction(portletName, "GetPublicReportsAttributeValueAction.do");
                String subsettingFilterId = subsettingFilter.getId().toString();
                String attributeId = attribute.getId().toString();
                String attributeLabel = attribute.getLabel();
                // The attribute is stored under its raw, unencoded id, so it is keyed by the same
                // id that is passed in the link before that id is encoded. This changes the
                // caller's map as a side effect.
                sessionProperties.put(attributeId, attribute);
                // Values are URL-encoded only when a character encoding is given; with null they
                // go into the query string unchanged.
                if (characterEncoding != null) {
                    subsettingFilterId = WebUtil.encode(subsettingFilterId, characterEncoding);
                    attributeId = WebUtil.encode(attributeId, characterEncoding);
                    attributeLabel = WebUtil.encode(attributeLabel, characterEncoding);
                }
                // Produces a query string that ends with a trailing "&". For example, filter id
                // F1, attribute id A7 and label Model give
                // "publicReportsSubsetSelectionFilterId=F1&publicReportsSubsetSelectionAttributeId=A7&publicReportsSubsetSelectionAttributeLabel=Model&".
                String parameters = new StringBuilder()
                            .append("publicReportsSubsetSelectionFilterId")
                            .append("=")
                            .append(subsettingFilterId)
                            .append("&")
                            .append("publicReportsSubsetSelectionAttributeId")
                            .append("=")
                            .append(attributeId)
                            .append("&")
                            .append("publicReportsSubsetSelectionAttributeLabel")
                            .append("=")
                            .append(attributeLabel)
                            .append("&").toString();  
                url = url + "?" + parameters;
                String toolTip = 
                    WebUtil.getStringResource("PublicReportsGraph.html.details.subsettingDataSelection.attribute.toolTip.txt", locale);
				// The link text is the unencoded label. The comparator uses a locale-specific
				// collator so these cells sort by the user's locale.
				row.add(new HyperLinkValue(url, 
										   attribute.getLabel(),
										   toolTip, 
										   new BaseStringComparator(SASCollatorFactory.createCollator(locale))));
			}
			// The second column always holds the attribute's current value string, whether the
			// first cell is a plain label or a hyperlink.
			row.add(attribute.getCurrentValueString());
			rows.add(row);
		}
    	TableModel drillIndexInfoTable = new DefaultTableModel(rows, columnNames);
		return drillIndexInfoTable;
	}

	/**
	 * Returns a new Vector of the two localized headers, attribute and selections, in that order;
	 * it is shared by both the normal and the access-denied tables.
	 */
	private Vector getColumnNames(Locale locale) {
		Vector columnNames = new Vector();
		columnNames.add(WebUtil.getStringResource("AnalysisDetailResultsPanel.attribute.txt", locale));
		columnNames.add(WebUtil.getStringResource("AnalysisDetailResultsPanel.selections.txt", locale));
		return columnNames;
	}

	public Date getWarehouseRefreshDate() {
		return warehouseRefreshDate;
	}

	public DataFilterType getDataSelectionType() {
		return DataFilterType.SUBSETTING;
	}

	/**
	 * Only SUBSETTING matches, since this class does not consult any parent type.
	 */
	public boolean isOfType(DataFilterType type) {
		if (getDataSelectionType().equals(type)) {
			return true;
		}
		return false;
	}

	public String getDataSelectionName() {
		return dataSelectionName;
	}

	private void setDataSelectionName(String dataSelectionName) {
		this.dataSelectionName = dataSelectionName;
	}

	/**
	 * Returns the stored list itself, not a copy, so callers see and can change the built levels.
	 */
	public List getDrillLevelInformation() {
		return drillLevelsInformation;
	}

	public double getDataSize() {
		return dataSize;
	}
}
