package com.ralnoro.analytics.mfg.warranty.webapp.lpage.ei.actions;

import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SearchOption;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.WarrantyAnalysisApplication;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldType;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertOrganizer;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIHeaderInformation;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIMyWorkspaceProxy;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EITableDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIWorkspaceProxy;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.NewModelHierarchyNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.NewModelProxy;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.NewModelResultFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableColumnMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableProxy;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.PagedTableModel;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.actions.BaseAction;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.ei.model.ColumnMappings;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.ei.model.DefaultSortableTabelModel;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.ei.model.EICategoryResults;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.ei.model.EISortableTabelModel;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.ei.model.EITableModel;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.util.WebUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.swing.table.DefaultTableModel;

/**
 * Base action for all emerging issues action.
 */
public abstract class BaseEIAction extends BaseAction {
  /**
   * Default constructor
   */
  public BaseEIAction() {
    super();
  }

  /**
   * Returns whether or not the baseline or regression outliers graphics are to be included and loaded into the page.
   * @return Returns whether or not the baseline or regression outliers graphics are to be included and loaded into the page.
   */
  protected boolean includeBaselineGraphics() {
    String value = Configuration.CONFIG_PARAM_EI_INCLUDE_BASELINE_GRAPHICS.getValue();
    return getBoolean(value);
  }

  /**
   * Loads the details of the category and run group selected in the session.
   * @param request - The HttpServletRequest.
   * @throws Exception thrown if no category or run group is selected or the details cannot be loaded.
   */
  protected void loadEIOrganizationGroupDetails(HttpServletRequest request) throws Exception {
    // The workspace is fetched first, so a missing workspace is reported ahead of a missing
    // selection.
    EIWorkspaceProxy proxy = getEIWorkspaceProxy(request);
    // Both ids are read from the session. If either is absent, this throws before any table is
    // read.
    String eiCategoryId = (String)getSession(request, "selectedEICategoryName");
    String runGroupId = (String)getSession(request, "selectedRunGroupId");

    if (eiCategoryId == null || runGroupId == null)
      throw new Exception(WebUtil.getStringResource("BaseEIAction.exception.noCategoryOrRunGroup.txt", request));

    // The category id is stored as text and converted here with -1 as the fallback value.
    int categoryId = getInt(eiCategoryId, -1);
    loadEIRunGroupDetails(proxy, request, categoryId, runGroupId);
  }

  /**
   * Returns an emerging issues workspace proxy object.
   * @param request - The HttpServletRequest.
   * @return Returns an emerging issues workspace proxy object.
   * @throws Exception thrown if there is a problem getting the emerging issues workspace proxy object.
   */
  protected EIWorkspaceProxy getEIWorkspaceProxy(HttpServletRequest request) throws Exception {
    WarrantyAnalysisApplication warrantyAnalysisApplication = getApplication(request);
    EIWorkspaceProxy eiWorkspaceProxy = warrantyAnalysisApplication.getEIWorkspace();
    if (eiWorkspaceProxy != null) 
      return eiWorkspaceProxy;
    else
      throw new Exception(WebUtil.getStringResource("EmergingIssuesList.error.NoEIWorkspace.txt", request));
  }

  /**
   * Returns an MyEmerging issues workspace proxy object.
   * @param request - The HttpServletRequest.
   * @return Returns an MyEmerging issues workspace proxy object.
   * @throws Exception thrown if there is a problem getting the emerging issues workspace proxy object.
   */
  protected EIMyWorkspaceProxy getMyEIWorkspaceProxy(HttpServletRequest request) throws Exception {
    // Uses the same message key as the EI workspace lookup.
    WarrantyAnalysisApplication warrantyAnalysisApplication = getApplication(request);
    EIMyWorkspaceProxy eiMyWorkspaceProxy = warrantyAnalysisApplication.getMyEIWorkspace();
    if (eiMyWorkspaceProxy != null) 
      return eiMyWorkspaceProxy;
    else
      throw new Exception(WebUtil.getStringResource("EmergingIssuesList.error.NoEIWorkspace.txt", request));
  }

  /**
   * Returns a new model proxy object.
   * @param request - The HttpServletRequest.
   * @return Returns a new model proxy object.
   * @throws Exception thrown if there is a problem getting the new model proxy object.
   */
  protected NewModelProxy getNewModelProxy(HttpServletRequest request) throws Exception {
    // Uses the same message key as the EI workspace lookup.
    WarrantyAnalysisApplication warrantyAnalysisApplication = getApplication(request);
    NewModelProxy newModelProxy = warrantyAnalysisApplication.getNewModel();
    if (newModelProxy != null) 
      return newModelProxy;
    else
      throw new Exception(WebUtil.getStringResource("EmergingIssuesList.error.NoEIWorkspace.txt", request));
  }

  /**
   * Returns the emerging issues category identifier.
   * @param request - The HttpServletRequest.
   * @return Returns the emerging issues category identifier.
   */
  protected String getSelectedCategoryId(HttpServletRequest request) {
    // Reads via getValue, while loadEIOrganizationGroupDetails reads this same key from the
    // session.
    return getValue(request, "selectedEICategoryName");
  }
  
  /**
   * Returns the emerging issues run group identifier.
   * @param request - The HttpServletRequest.
   * @return Returns the emerging issues run group identifier.
   */
  protected String getSelectedRunGroupId(HttpServletRequest request) {
    // Reads via getValue, while loadEIOrganizationGroupDetails reads this same key from the
    // session.
    return getValue(request, "selectedRunGroupId");
  }
  
  /**
   * Returns the EI type for the specified category id.
   * @param eiCategoryId - The emerging issues category id.
   * @param request - The HttpServletRequest.
   * @return Returns the EI type for the specified category id.
   */
  protected EIType getCategory(int eiCategoryId, HttpServletRequest request) {
    EIType eiType = null;
    // Category results are looked up by the id as text. This returns null when there is no entry,
    // and that null is passed on to getRunGroupDescriptor.
    EICategoryResults categoryResults = EICategoryResults.getEICategoryResult(eiCategoryId + "", request);
    if (categoryResults != null) {
      eiType = categoryResults.getEIType();
    } 
    return eiType;
  }
  
  /**
   * Returns the emerging issues alert organizer descriptor for the specified EI type and the organization descriptor id.
   * @param request - The HttpServletRequest.
   * @param eiType - The emerging issues category type.
   * @param descriptorId - An emerging issues organization descriptor id.
   * @return Returns the emerging issues alert organizer descriptor for the specified EI type and the organization descriptor id.
   * @throws WarrantyException thrown if there is a problem locating the alert organizer descriptor.
   */
  protected EIAlertOrganizer getRunGroupDescriptor(HttpServletRequest request, EIType eiType, String descriptorId) throws WarrantyException {
    // Requires "ei_category_list" in the session. The first entry with a matching type is used and
    // the search stops there, even if that entry has no such descriptor. The result is null when
    // no entry matches.
    List eiCategoryResults = (List)request.getSession().getAttribute("ei_category_list");
    EICategoryResults result = null;
    EIAlertOrganizer descriptor = null;  
    Iterator eiCategoryResultsIterator = eiCategoryResults.iterator();
    while (eiCategoryResultsIterator.hasNext()) {
      EICategoryResults temp = (EICategoryResults)eiCategoryResultsIterator.next();
      if (temp.hasEIType(eiType)) {
        result = temp;
        descriptor = result.getEIAlertOrganizerDescriptor(descriptorId, request);
        break;
      }
    }
    return descriptor;
  }

  /**
   * Displays the set of columns for a specified category id and a run group id.
   * @param eiWorkspaceProxy - The emerging issues workspace proxy.
   * @param request - The HttpServletRequest.
   * @param eiCategoryId - The id identifying the specific emerging issues category.
   * @param runGroupDescriptorId - The identifier for a run group for the specific emerging issues category.
   */
  protected void loadEIRunGroupDetails(EIWorkspaceProxy eiWorkspaceProxy, HttpServletRequest request, int eiCategoryId, String runGroupDescriptorId) throws Exception  {
    EIType eiType = getCategory(eiCategoryId, request);
    EIAlertOrganizer descriptor = getRunGroupDescriptor(request, eiType, runGroupDescriptorId);
    // Stays TRUE unless a table model is built. In that case an empty model replaces whatever
    // "ei_table_model" held before.
    Boolean isModelEmpty = Boolean.TRUE;
    if (descriptor != null) {
      int noOfRunGroupAlerts = descriptor.getOrganizationGroupAlerts();
      // Formatted with the default locale, not the request locale. For example, 12345 gives
      // "12,345" in a US default locale.
      setSession(request, "no_of_rungroup_alerts", NumberFormat.getInstance().format(noOfRunGroupAlerts));
      List runGroupAlertsColumnsMetadata = new ArrayList();
      String eiAlertFilter = (String)getSession(request, "selectedEiAlertFilter");
      // The session holds the filter's ordinal as text. ALL_ALERTS is used when nothing matches.
      EIAlertFilter alertFilter = getEIAlertFilter(request, eiAlertFilter, EIAlertFilter.ALL_ALERTS);
      TableProxy tableProxy = getTableProxy(eiWorkspaceProxy, request, eiType, descriptor, alertFilter);
      if (tableProxy != null) {
        // Runs before the metadata and row count are read, so subclass changes such as a filter
        // are reflected in both.
        performOperationOnTableProxy(request, tableProxy);
        TableMetadata tableMeta = tableProxy.getTableMetadata();
        runGroupAlertsColumnsMetadata = tableMeta.getColumnMetadata();
        int rowCount = tableProxy.getRowCount();
        ColumnMappings columnMapping = getColumnMapping(runGroupAlertsColumnsMetadata, eiType);      
        Locale locale = getLocale(request);
        
        PagedTableModel tableModel = null;
        // NEWMODEL uses a plain PagedTableModel; every other type uses EITableModel.
        if (EIType.NEWMODEL.equals(eiType)) {
        	tableModel = new PagedTableModel(eiType, tableProxy, columnMapping, locale, rowCount);
        } else {
        	tableModel = new EITableModel(eiType, tableProxy, columnMapping, locale, rowCount);
        }
        DefaultSortableTabelModel sortableTableModel = new EISortableTabelModel(eiType, tableProxy, tableModel, columnMapping, locale);
        setSession(request, "ei_table_model", sortableTableModel);
        isModelEmpty = Boolean.FALSE;
      }
    }

    if (isModelEmpty) {
      setEmptyTable(request);
    }
    // Always set. It is TRUE exactly when the session holds the empty table.
    setRequest(request, "request.ei.noColumns.Found", isModelEmpty);
  }

  /**
   * Sets an empty data table model in the session.
   * @param request - The HttpServletRequest.
   */
  private void setEmptyTable(HttpServletRequest request) {
    setSession(request, "no_of_rungroup_alerts", NumberFormat.getInstance().format(0));
    // One column with an empty header and zero rows.
    DefaultTableModel empty = new DefaultTableModel(new String[] { new String() }, 0);
    setSession(request, "ei_table_model", empty);
  }
  
  /**
   * Returns the table proxy to read the data model.
   * @param eiWorkspaceProxy - The emerging issues workspace proxy.
   * @param request - The HttpServletRequest.
   * @param eiType - The emerging issues category type.
   * @param descriptor - The alert organizer descriptor.
   * @param alertFilter - The alert filter.
   * @return Returns the table proxy.
   * @throws Exception thrown if there is a problem getting the table proxy.
   * @throws WarrantyException
   */
  protected TableProxy getTableProxy(EIWorkspaceProxy eiWorkspaceProxy, HttpServletRequest request, EIType eiType, EIAlertOrganizer descriptor,EIAlertFilter alertFilter) throws Exception, WarrantyException {
    TableProxy tableProxy;
    // NEWMODEL ignores the workspace proxy and the alert filter. It builds a node from the
    // descriptor id and asks for all results.
    if (EIType.NEWMODEL.equals(eiType)) {
      NewModelProxy newModelProxy = getNewModelProxy(request);
      NewModelHierarchyNode node = new NewModelHierarchyNode(descriptor.getId());
      tableProxy = newModelProxy.getTable(node, NewModelResultFilter.ALL_RESULTS);
    } else {
    	EITableDescriptor tableDesc = eiWorkspaceProxy.getAlertTableDescriptorForAlertOrganizer(descriptor);
    	
    	// Only MY_SUBSCRIBED_ALERTS combined with an analytical, automated or threshold type reads
    	// from the user's workspace. Other types with that filter get the full alerts table.
    	if (alertFilter.equals(EIAlertFilter.MY_SUBSCRIBED_ALERTS) && (eiType.equals(EIType.ANALYTICAL) || eiType.equals(EIType.AUTOMATED) || eiType.equals(EIType.THRESHOLD))) {
    		EIMyWorkspaceProxy eiMyWorkspaceProxy =	getMyEIWorkspaceProxy(request);
    		tableProxy = eiMyWorkspaceProxy.getAlertsTable(tableDesc, eiType, descriptor);
		} else {
	    	tableProxy = eiWorkspaceProxy.getAlertsTable(tableDesc);    
		}
    }
    return tableProxy;
  }
    
 
  /**
   * Returns the alert filter whose ordinal value matches the selected alert filter.
   * @param request - The HttpServletRequest.
   * @param selectedAlertFilter - the custom alert filter.
   * @param defaultEIAlertFilter - the default eiAlertFilter.
   * @return EIAlertFilter - returns the alert filter to be applied.
   */
  protected EIAlertFilter getEIAlertFilter(HttpServletRequest request, String selectedAlertFilter, EIAlertFilter defaultEIAlertFilter){

	  // A null selection, or no "ei_alert_filters" list in the session, returns the default.
	  // getInt is given the default filter's ordinal as its fallback, so a fallback matches the
	  // list entry with that ordinal.
	  if (selectedAlertFilter != null) {
		  List eiAlertFilters = (List) request.getSession().getAttribute("ei_alert_filters");
		  if (eiAlertFilters != null) {
			  Iterator eiAlertFiltersIterator = eiAlertFilters.iterator();
			  while (eiAlertFiltersIterator.hasNext()) {
				  EIAlertFilter eiAlertFilter = (EIAlertFilter) eiAlertFiltersIterator.next();
				  if (eiAlertFilter.getOrdinalValue() == getInt(selectedAlertFilter, defaultEIAlertFilter.getOrdinalValue())) {
					  return eiAlertFilter;
				  }
			  }
		  }
	  }
	  return defaultEIAlertFilter;
  }
  /**
   * Performs operation on the table proxy before reading any data.
   * @param request - The HttpServletRequest.
   * @param tableProxy - The table proxy.
   * @throws WarrantyException thrown if there is a problem performing the operations.
   */
  protected void performOperationOnTableProxy(HttpServletRequest request, TableProxy tableProxy) throws WarrantyException{
    //Does nothing by default.
  }
  
  /**
   * Maps the column names with it's index.
   * @param runGroupAlertsColumnsMetadata - The column metadata information.
   * @param eiType - The emerging issues category type.
   * @return Returns the column mappings.
   */
  protected ColumnMappings getColumnMapping(List runGroupAlertsColumnsMetadata, EIType eiType) {
    // Non-NEWMODEL views start with two icon columns, so data columns begin at view index 2.
    // NEWMODEL has no icon columns and starts at 0.
    int startColumnIndex = 2;
    if (EIType.NEWMODEL.equals(eiType)) {
      startColumnIndex = 0;
    }    
    return getColumnMapping(runGroupAlertsColumnsMetadata, startColumnIndex);    
  }
  
  /**
   * Maps the column names with it's index.
   * @param runGroupAlertsColumnsMetadata - The column metadata information.
   * @param startDataColumnIndex - Actual column name start index location on the view.
   * @return Returns the column mappings.
   */
  protected ColumnMappings getColumnMapping(List runGroupAlertsColumnsMetadata, int startDataColumnIndex) {
    ColumnMappings colMapping = null;
    ArrayList colNames = new ArrayList();
    //The custom columns occupy the view columns before the data columns.
    if (startDataColumnIndex != 0) {
      // Exactly two names are added for any non-zero start. The start index therefore has to be 2
      // for names and view indexes to line up.
      addCustomColumns(colNames);
    }
    
    // For example, with start 2 and visible columns A and B at data indexes 5 and 7, the names are
    // [pdf, html, A, B] and the map is {2→5, 3→7}.
    int viewColumnNameIndex = startDataColumnIndex;
    HashMap mappedIndexList = new HashMap();
    if (runGroupAlertsColumnsMetadata != null && runGroupAlertsColumnsMetadata.size() > 0) {
      Iterator runGroupColumnsMetaDataIterator = runGroupAlertsColumnsMetadata.iterator();
      while (runGroupColumnsMetaDataIterator.hasNext()) {
        TableColumnMetadata tableMetadata = (TableColumnMetadata)runGroupColumnsMetaDataIterator.next();
        // Hidden columns take no view index, so view indexes stay consecutive while data indexes
        // may skip.
        if (tableMetadata.isVisible()) {
          String label = tableMetadata.getLabel();
          if (label == null || label.trim().length() == 0) {
            label = tableMetadata.getName();
          }
          colNames.add(label);
          int dataColumnNameIndex = tableMetadata.getColumnIndex();
          mappedIndexList.put(new Integer(viewColumnNameIndex), new Integer(dataColumnNameIndex));
          viewColumnNameIndex++;
        }
      }
    }
    // Null or empty metadata yields only the custom names, if any, and an empty map.
    colMapping = new ColumnMappings((String[])colNames.toArray(new String[0]), mappedIndexList);
    return colMapping;
  }
  
  /**
   * Adds the custom columns into the columns list (the PDF and HTML icons)
   * @param columNames
   */
  protected void addCustomColumns(List columNames){
    columNames.add(Configuration.VIEW_PDF_COLUMN_NAME_KEY.getValue());
    columNames.add(Configuration.VIEW_HTML_COLUMN_NAME_KEY.getValue());  
  }
  
  /**
   * Returns column search options.
   * @param ordinalValue - The ordinal values associated with the search option.
   * @return Returns column search options.
   */
  protected SearchOption getColumnSearchOption(int ordinalValue) {
    SearchOption option = null;
    // Free-text options are searched first. If an ordinal exists in both sets, the free-text
    // option wins.
    SearchOption[] charOptions = SearchOption.getSearchOptionsByInputFieldType(InputFieldType.FREE_TEXT);
    option = getColumnSearchOption(charOptions, ordinalValue);
    if (option == null) {
      SearchOption[] numericOptions = SearchOption.getSearchOptionsByInputFieldType(InputFieldType.INTEGER);
      option = getColumnSearchOption(numericOptions, ordinalValue);
    }
    return option;
  }

  /**
   * Returns column search options.
   * @param ordinalValue - The ordinal values associated with the search option.
   * @return Returns column search options.
   */
  protected SearchOption getColumnSearchOption(SearchOption[] options, int ordinalValue) {
    SearchOption option = null;
    SearchOption result = null;
    for(int index = 0; index < options.length; ++index) {
      option = options[index];
      // The first option with the ordinal is returned; null if none has it.
      if (ordinalValue == option.getOrdinalValue()) {
        result = option;
        break;
      }
    }
    return result;
  }
  
  /**
   * Returns a combined column search options for character and numeric options.
   * @return Returns a combined column search options for character and numeric options.
   */
  protected List getAllSearchColumnOptions() {
    // Free-text options come first, then integer options.
    List options = new ArrayList();
    SearchOption[] charOptions = SearchOption.getSearchOptionsByInputFieldType(InputFieldType.FREE_TEXT);
    for(int index = 0; index < charOptions.length; ++index) {
      options.add(charOptions[index]);
    }
    SearchOption[] numericOptions = SearchOption.getSearchOptionsByInputFieldType(InputFieldType.INTEGER);
    for(int index = 0; index < numericOptions.length; ++index) {
      options.add(numericOptions[index]);
    }
    return options;
  }
  
  protected String getSelectedAlertFilter(HttpServletRequest request) {
	    // Reads the request parameter directly. loadEIRunGroupDetails reads the same name from the
	    // session.
	    String selectedAlertFilter = request.getParameter("selectedEiAlertFilter");
	    return selectedAlertFilter;
  }
  
  /**
   * Reads the EI header information and stores it in session parameters for display.
   * @param request - The HttpServletRequest.
   * @param alertsTableProxy - The table proxy for alert tables.
   * @param eiType - The emerging issues category type.
   * @param descriptor - The alert organizer descriptor.
   * @param alertFilter - The alert filter.
   * @throws Exception thrown if there is a problem reading the EI header information.
   */
  protected void loadEIHeaderInformation(HttpServletRequest request, TableProxy alertsTableProxy, EIType eiType, EIAlertOrganizer descriptor, EIAlertFilter alertFilter) throws Exception {
    EIHeaderInformation head = null;
    // getProcessingGroup always returns a new object, so head is never null here.
    head = getProcessingGroup(request, alertsTableProxy, eiType, descriptor, alertFilter);
    
    setSession(request, "ei_processing_group", head);
    // Stored as an Integer under a key separate from the formatted "no_of_rungroup_alerts" string.
    setSession(request, "no_of_run_group_alerts", new Integer(head.getRunGroupAlerts()));
  }

  /**
   * Returns the emerging issues run group header information for display.
   * @param request - The HttpServletRequest.
   * @param alertTableProxy - The table proxy for alert tables.
   * @param category - The emerging issues category type.
   * @param alertOrganizer - The alert organizer descriptor.
   * @param alertFilter - The alert filter.
   * @return Returns the emerging issues run group header information.
   * @throws Exception thrown if there is a problem reading the EI information.
   */
  private EIHeaderInformation getProcessingGroup(HttpServletRequest request, TableProxy alertTableProxy, EIType category, EIAlertOrganizer alertOrganizer, EIAlertFilter alertFilter ) throws Exception {
    // Fetched even for NEWMODEL, so a missing EI workspace throws in that case too.
    EIWorkspaceProxy proxy = getEIWorkspaceProxy(request);
    EIHeaderInformation eiProcessingGroup = null;
    if (EIType.NEWMODEL.equals(category)) {
      NewModelProxy newModelProxy = getNewModelProxy(request);
      eiProcessingGroup = newModelProxy.getRunGroupHeaderInformation(alertOrganizer.getId());
    } else {
      eiProcessingGroup = proxy.readEIProcessingGroup(category, alertOrganizer.getId());
    }
    
    // The header's own count is used unless the subscribed-alerts case below replaces it.
    int noOfAlerts = eiProcessingGroup.getRunGroupAlerts();
    
    // in case of MyEI and Auto/analytic/threshold the alerts count need to reflect what user is seeing under the node in tree.
    if(alertFilter.equals(EIAlertFilter.MY_SUBSCRIBED_ALERTS) && (category.equals(EIType.ANALYTICAL) || category.equals(EIType.AUTOMATED) || category.equals(EIType.THRESHOLD))){
    	// Without a table proxy, the header's count is kept.
    	if(alertTableProxy != null){
    		noOfAlerts = alertTableProxy.getRowCount();
    	}
    }
    
    // A new header copies the id, run date, status and accessibility, and only the alert count may
    // differ. The header that was read is left unchanged.
    EIHeaderInformation newHeaderInformation = new EIHeaderInformation(eiProcessingGroup.getId(), eiProcessingGroup.getRunDate(), eiProcessingGroup.getStatus(), noOfAlerts, eiProcessingGroup.isAccessible());
    return newHeaderInformation;
  }
    
  /**
   * Returns the EI processing group information.
   * @param request - The HttpServletRequest.
   * @return Returns the EI processing group information.
   */
  protected EIHeaderInformation getEIHeaderInformation(HttpServletRequest request) {
    EIHeaderInformation headerInformation = (EIHeaderInformation)getSession(request, "ei_processing_group");
    return headerInformation;
  }
 }
