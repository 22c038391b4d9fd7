/*
 * Turns an analysis result into sortable Swing table models and rendered graph images, and stores
 * them under composite keys for later pages, plus report detail data for public report views.
 * getTableModels walks the result's views and collects NameTableMapping entries, which
 * setTablesInSession then writes to the session, while createGraphics renders images that
 * setGraphicsInSession spreads over the servlet context and session. The loadReportGraphDetails
 * overloads fetch a report through the session's UserManager and fill a
 * PublicReportDetailsInformation, saving each piece as a request attribute. Subclasses supply the
 * key prefixes and the category that keep one page's entries apart from another's.
 */
package com.ralnoro.analytics.mfg.warranty.webapp.lpage.actions;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.export.HeadlessGraphicRenderer;
import com.ralnoro.analytics.mfg.warranty.core.export.NameGraphMapping;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisManagerProxy;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisResult;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisView;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.CompositeView;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.DataView;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.GraphView;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.PagedTableView;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.SilkGraphicView;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.StandardTableView;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.AppUtilShared;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.WarrantyAnalysisApplication;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputField;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldGroup;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldHolder;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.ComplexDataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.FilterWorkspaceProxy;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.SimpleDataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.graph.client.GraphData;
import com.ralnoro.analytics.mfg.warranty.coreapi.graph.client.GraphFactory;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.Report;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.ReportWorkspaceProxy;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableFactoryProxy;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableProxy;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.TextFormatter;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.GraphTableModel;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.GraphTableModelDataComparator;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.PagedTableModel;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.ei.actions.BaseEIAction;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.ei.model.ColumnMappings;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.ei.model.DefaultSortableTabelModel;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.reports.model.CombinedDataSelectionInfo;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.reports.model.DataSelectionDetails;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.reports.model.PublicReportDetailsInformation;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.reports.model.SimpleDataSelectionInfo;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.user.UserManager;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.util.WebUtil;
import com.ralnoro.servlet.tbeans.models.TreeNode;
import com.ralnoro.servlet.tbeans.models.TreeTableNode;
import com.ralnoro.swing.models.SortableTableModelAdapter;
import com.ralnoro.util.GenericComparator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.table.TableModel;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.xml.sax.SAXException;

/**
 * Abstract Struts action base; a concrete subclass must supply getGraphKeyPrefix,
 * getTableKeyPrefix and getCategory, which form part of every storage key written here, and may
 * override getOptionalKey and hasOptionalKey to add one more key segment.
 */
public abstract class DefaultGraphicsAction extends BaseEIAction {
	/**
	 * Prefix handed to the headless renderer through getPrefix; subclasses can override getPrefix
	 * to use another.
	 */
	private static final String DEFAULT_GRAPH_PREFIX = "public.reports.graphics.";

	/**
	 * Delegates to the super class.
	 * 
	 * @param mapping
	 *            The ActionMapping used to select this instance
	 * @param form
	 *            The optional ActionForm bean for this request (if any)
	 * @param request
	 *            The HTTP request we are processing
	 * @param response
	 *            The HTTP response we are creating
	 * 
	 * @exception Exception
	 *                if business logic throws an exception
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		return super.execute(mapping, form, request, response);
	}

	/**
	 * Get the String used to prefix the keys used to store the graphics.
	 * @return the String used to prefix the keys used to store the graphics
	 */
	protected abstract String getGraphKeyPrefix();

	/**
	 * Get the String used to prefix the session keys used to store the tables.
	 * @return the String used to prefix the session keys used to store the tables
	 */
	protected abstract String getTableKeyPrefix();

	/**
	 * Get the classification of the analysis
	 * @return the String containing the analysis classification
	 */
	protected abstract String getCategory(HttpServletRequest request);
	
	/**
	 * Only the first top-level view is treated as the first table, so its entry carries no name or
	 * title; later views and every member of a composite view get them. If the first view yields
	 * no table, the next one still gets a name, because the flag is cleared regardless.
	 */
	protected List getTableModels(AnalysisResult analysisResult,
			HttpServletRequest request, Locale locale) throws Exception {
		List sortableModels = new ArrayList();
		List analysisViews = analysisResult.getViews();
		Iterator analysisViewsIterator = analysisViews.iterator();
		boolean isFirstTable = true;
		while (analysisViewsIterator.hasNext()) {
            AnalysisView view = (AnalysisView) analysisViewsIterator.next();
            getTableModels(view, sortableModels, request, isFirstTable, locale);
            isFirstTable = false;
		}
		return sortableModels;
	}

	/**
	 * Dispatches on the view's runtime type, so order matters: SilkGraphicView is tested before
	 * GraphView. A silk view yields a table only when it uses a grid. Composite views recurse into
	 * their members with isFirstTable false and then reach the list overload with null
	 * combinations, which adds nothing for the composite itself. Unknown view types add nothing.
	 */
	private void getTableModels(AnalysisView view, List tableModels, 
			HttpServletRequest request, boolean isFirstTable,Locale locale) throws WarrantyException, Exception {
		TableModel sortableModel = null;
		List<NameLabelTableCombination> combinations = null;
		if (view instanceof SilkGraphicView) {
			SilkGraphicView silkView = (SilkGraphicView)view;
			if (silkView.useGrid()) {
				sortableModel = loadTable(request, (DataView) view,  locale);
			} 
		}else if (view instanceof GraphView) {
			sortableModel = loadTable(request, (DataView) view,  locale);
		}else if (view instanceof StandardTableView) {
			sortableModel = loadTable(request, (DataView) view, locale);
		}else if (view instanceof PagedTableView) {
			PagedTableView pagedTableView = (PagedTableView) view;
		    combinations = handlePagedTables(request, locale, pagedTableView);
		}else if (view instanceof CompositeView) {
			CompositeView compositeView = (CompositeView) view;
			List compositeViews = compositeView.getViews();
			Iterator compositeViewsIterator = compositeViews.iterator();
			while (compositeViewsIterator.hasNext()) {
				AnalysisView compositeViewItem = (AnalysisView) 
				    compositeViewsIterator.next();
			    getTableModels(compositeViewItem,tableModels,request,false,locale);
			}
		}else{
			return;
		}
		
		// loadTable returns null for missing or empty data, so such a view falls to the list
		// overload with null combinations and contributes no entry.
		if(sortableModel != null){
			addTableModels(view, tableModels, isFirstTable, sortableModel);
		}else{
			addTableModels(view, tableModels, isFirstTable, combinations);
		}
	}

	
	/**
	 * Name and title stay null for the first table, so the stored label for that session key is
	 * null.
	 */
	private void addTableModels(AnalysisView view, List tableModels, 
                boolean isFirstTable, TableModel sortableModel){
	    String name = null;
	    String title = null;
		//only include names and titles if this is not the first model.
		if(!isFirstTable){
			name = view.getName();
            title = view.getTitle();
		}
		NameTableMapping nameTableMapping = 
		    new NameTableMapping(name, title, sortableModel);
		tableModels.add(nameTableMapping);
	}

	/**
	 * Each paged table combination becomes its own mapping, in the order handlePagedTables built
	 * them; null combinations add nothing.
	 */
	private void addTableModels(AnalysisView view, List tableModels, 
                    boolean isFirstTable, List<NameLabelTableCombination> combinations){
		NameLabelTableCombination combination = null;
		if(combinations != null){
			for (int index = 0; index < combinations.size(); index ++) {
				combination = combinations.get(index);
				NameTableMapping nameTableMapping = 
				    new NameTableMapping(combination.getName(), combination.getLabel(), combination.getTableModel());
	    		tableModels.add(nameTableMapping);
			}
		}
	}
	
    /**
     * Builds one combination per paged table, preceded by an optional table-selection table. The
     * first entry, whether the selection table or the first data table, gets no name or label;
     * every later table takes name and label from its TableDescriptor. Example: with selectors and
     * two metadata entries the list holds three items, the selection table unnamed and both data
     * tables named.
     */
    private List<NameLabelTableCombination> handlePagedTables
                (HttpServletRequest request, Locale locale,
    			PagedTableView pagedTableView) throws WarrantyException, Exception {
		List <NameLabelTableCombination> combinations = new ArrayList <NameLabelTableCombination>(5);
        //handle the creation of the table selection table if needed.
        boolean hasTableSelections = pagedTableView.hasTableSelectors();
		if(hasTableSelections){
			// Both column labels are localized resource strings for the request, used as headers
			// of the table-selection model.
			String firstColumnLabel = WebUtil.getStringResource("DefaultGraphicsAction.CrossTabAnalysis.ReportingVariables.FirstColumnLabel.txt", request);
			String secondColumnLabel = WebUtil.getStringResource("DefaultGraphicsAction.CrossTabAnalysis.ReportingVariables.SecondColumnLabel.txt", request);
			TableModel table = 
			    pagedTableView.createTableSelectionModel(firstColumnLabel, secondColumnLabel);
			NameLabelTableCombination firstOne = new NameLabelTableCombination(null, null, table);
			combinations.add(firstOne);
		}
		//create the table models for each table
		List tableMetaDataList = pagedTableView.getTableMetadata();
		for(int index = 0; index < tableMetaDataList.size(); index ++){
		    TableMetadata tableMetadata = (TableMetadata)tableMetaDataList.get(index);
            TableModel model = loadPagedTable(request, tableMetadata, locale);
		    NameLabelTableCombination combination = null;
		    //without a table selection table, the first table gets no name and label
			if(!hasTableSelections && index == 0){
			    combination = new NameLabelTableCombination(null, null, model);
			}else{
	            TableDescriptor descriptor = tableMetadata.getTableDescriptor();
	            combination = 
				    new NameLabelTableCombination(descriptor.getName(),
							descriptor.getLabel(), model);
			}
            combinations.add(combination);
		}
		return combinations;
	}
	
	/**
	 * Gets the table through the application's table factory, takes the row count from the proxy's
	 * own pagination metadata, and wraps the PagedTableModel in a DefaultSortableTabelModel that
	 * shares the same proxy, column mapping and locale.
	 */
	protected TableModel loadPagedTable(HttpServletRequest request, 
			TableMetadata tableMetadata, Locale locale) throws WarrantyException, Exception {
		TableFactoryProxy factory = getApplication(request).getTableFactory();
		TableProxy tableProxy = factory.getTable(tableMetadata);
		ColumnMappings columnMapping = getColumnMapping(tableMetadata.getColumnMetadata(), 0);
		int rowCount = tableProxy.getTableMetadata().getPagination().getRowCount();
		TableModel pagedTableModel = new PagedTableModel(tableProxy,columnMapping, 
				locale, rowCount);	
		TableModel sortableModel =
				new DefaultSortableTabelModel(tableProxy, pagedTableModel,
                                    columnMapping,locale);
		return sortableModel;
	}
	

	
	/**
	 * Gets all the grid columns and the mappings of the total columns to the graph columns.
	 * Removes any hidden variables.
	 * 
	 * @param manager
	 *            user manager
	 * @param dataView
	 *            current dataView.
	 * @param locale
	 *            Locale of user
	 * @return ColumnMappings the mappings of the column names to the column in the graph data; but only visible columns
	 * @throws WarrantyException
	 *             a WarrantyException if there is a problem getting the
	 *             GraphFactory.
	 */
	private ColumnMappings getColumnMappings(UserManager manager,
			DataView dataView, Locale locale) throws WarrantyException {
		GraphFactory gf = manager.getGraphFactory();
		GraphData data = gf.getGraphData(dataView, locale);
		List hiddenVars = dataView.getHiddenColumnVariables();

		// Builds a dense index over visible columns. Example: four variables with variable 1
		// hidden give names for 0, 2 and 3 and the map {0→0, 1→2, 2→3}, so table column 1 reads
		// graph variable 2.
		int noOfColumns = data.getNumberVariables();
		HashMap hashMap = new HashMap();
		List columnNames = new ArrayList(1);
		// Advances only for visible columns, unlike actualIndex, which counts every variable.
		int mappedIndex = 0;//index of the column we are on taking into account hidden variables
		for (int actualIndex = 0; actualIndex < noOfColumns;actualIndex++) {
			String columnName = data.getVariableDescription(actualIndex).toString();
			
			Object varId = data.getVariableId(actualIndex);
			
			// Hidden columns are matched by variable id, not by description.
			if(!hiddenVars.contains(varId)){
				columnNames.add(columnName);
				hashMap.put(new Integer(mappedIndex), new Integer(actualIndex));
				mappedIndex++;
			}
		}
		ColumnMappings columnMapping = new ColumnMappings((String[]) columnNames
				.toArray(new String[0]), hashMap);
		return columnMapping;
	}

	/**
	 * Returns null when the graph factory has no data or the resulting model has no rows or no
	 * columns; otherwise a sortable adapter with comparators on all visible columns.
	 */
	private TableModel loadTable(HttpServletRequest request, DataView view,
			 Locale locale) throws WarrantyException {
		TableModel tableModel = null;
		SortableTableModelAdapter sortableModel = null;
		UserManager manager = getUserManager(request);
		GraphFactory gf = manager.getGraphFactory();
	    GraphData data = gf.getGraphData(view, locale);
		if(data == null){
			return tableModel;
		}	
		// only standard table has where clause.
		if (view instanceof StandardTableView) {
			String _whereClause = ((StandardTableView) view).getWhereClause();
			if (!AppUtilShared.isEmpty(_whereClause)) {
				data.applyWhereClause(_whereClause, true);
			}
		}
		// getColumnMappings asks the graph factory for the view's data again to read its variables
		// and hidden columns.
		ColumnMappings columnMappings = getColumnMappings(manager, view, locale);
		tableModel =  new GraphTableModel(data,columnMappings,locale);
		if(tableModel.getRowCount() >0 && tableModel.getColumnCount() >0){
			sortableModel = new SortableTableModelAdapter(
					tableModel);
			setColumnComparator(columnMappings.getColumnNames(), sortableModel, locale);		
		}
		return sortableModel;
	}

	/**
	 * One comparator instance is shared by every column; a null name array leaves the adapter
	 * without column comparators.
	 */
	private void setColumnComparator(String[] columnNames,
			SortableTableModelAdapter sortableModel,  Locale locale) {
		GenericComparator comparator = new GraphTableModelDataComparator(locale);
		if (columnNames != null) {
			for (int i = 0; i < columnNames.length; i++) {
				sortableModel.setColumnComparator(columnNames[i], comparator);
			}
		}
	}
	
	protected void addCustomColumns(List columNames) {
	}
	/**
	 * Builds a renderer from the user's graph factory, locale, prefix and configured size and
	 * delegates the rendering of the whole result to it; the method is final, so subclasses adjust
	 * it only through getPrefix and the size getters.
	 */
	protected final List createGraphics(UserManager userManager,
			AnalysisResult analysisResult, String analysisType, Locale locale)
			throws WarrantyException, SAXException, IOException {

		HeadlessGraphicRenderer headlessGraphicRenderer = 
			new HeadlessGraphicRenderer(
				userManager.getGraphFactory(), 
				locale,
				getPrefix(),
				getGraphicsHeight(),
				getGraphicsWidth());
		return headlessGraphicRenderer.createGraphics(analysisResult,
				analysisType);
	}

	protected String getPrefix() {
		return DEFAULT_GRAPH_PREFIX;
	}


	/**
	 * The configured height text and the renderer's fixed height are handed to the inherited
	 * getInt, the fixed height as the default argument.
	 */
	protected int getGraphicsHeight() {
		String height = Configuration.CONFIG_PARAM_REPORTS_GRAPHICS_HEIGHT
				.getValue();
		int componentHeight = getInt(height, HeadlessGraphicRenderer
				.getFixedGraphicsHeight());
		return componentHeight;
	}

	/**
	 * Same scheme as getGraphicsHeight, using the width setting and the renderer's fixed width.
	 */
	protected int getGraphicsWidth() {
		String width = Configuration.CONFIG_PARAM_REPORTS_GRAPHICS_WIDTH
				.getValue();
		int componentWidth = getInt(width, HeadlessGraphicRenderer
				.getFixedGraphicsWidth());
		return componentWidth;
	}


	/**
	 * Store the List of TableModels in the session object
	 * @param request the HttpServletRequest object
	 * @param sortableTables the List containing table models 
	 */
	protected void setTablesInSession(HttpServletRequest request,
			List sortableTables) {
		// TreeMap keeps the titles sorted by session key as strings, so with ten or more tables
		// the key ending in 10 sorts before the one ending in 2.
		Map tableNames = new TreeMap();
		int rowNumber = WebUtil.getSelectedRowNumber(request);
		String category = getCategory(request);
		// keyPrefix is row number plus category plus optional key. Example: table prefix "T", row
		// 3, category "C" gives table keys "T3C0", "T3C1", the count under "noOfTablesT3C" and the
		// title map under "3CT" followed by "table.titles.list"; the map key puts the parts in a
		// different order.
		String keyPrefix = rowNumber + category;
		if (hasOptionalKey()) {
			String optionalKey = getOptionalKey(request);
			keyPrefix = keyPrefix + optionalKey ;
		}
		
		Integer noOfTables = new Integer(sortableTables.size());
		String sessionKey = null;
		//get the table key prefix
		String tableKeyPrefix = getTableKeyPrefix() + keyPrefix;
		for (int tableIndex = 0; tableIndex < sortableTables
				.size(); tableIndex++) {
			sessionKey = tableKeyPrefix + tableIndex;
			NameTableMapping nameTableMapping = (NameTableMapping) sortableTables
					.get(tableIndex);
			tableNames.put(sessionKey, nameTableMapping.getLabel());
			// Each table goes into the session under its own key; readers find them by combining
			// the stored count with the same prefix.
			setSession(request, sessionKey, nameTableMapping.getTable());
		}
		String key = "noOfTables" + tableKeyPrefix ;
		setSession(request, key, noOfTables);
		String mapKey = keyPrefix + this.getTableKeyPrefix() + "table.titles.list";
		setSession(request, mapKey, tableNames);
	}
	
	/**
	 * Store the images of the NameGraphMappings in the servlet context and
	 * their titles in the session
	 * @param request the HttpServletRequest object
	 * @param mappings the List of Mappings 
	 */
	protected void setGraphicsInSession(HttpServletRequest request, List mappings){
		// Graph keys start with the graph prefix, then the raw rowNumber request parameter, the
		// category and the optional key; this differs from setTablesInSession, which reads the row
		// through WebUtil.
		String category = getCategory(request);
		String rowNumber = request.getParameter("rowNumber");
		String keyPrefix = getGraphKeyPrefix() + rowNumber + category;
		if (hasOptionalKey()) {
			String optionalKey = getOptionalKey(request);
			keyPrefix = keyPrefix + optionalKey ;
		}
		String sessionKey = null;
		byte[] images = null;
		Map graphTitles = new HashMap();
		String title = null;
		// The request's hash code makes the image keys differ between requests for the same row
		// and category.
		String graphCreatorRequestHashCode = "" + request.hashCode();
		//need to store this so we can get it later
		setRequest(request, "graphCreatorRequestHashCode", graphCreatorRequestHashCode);
		for (int index = 0; index < mappings.size(); index++) {
			// Example: prefix "G1C" and hash "42" give image keys "G1C420", "G1C421" and the count
			// key "G1C.noOfImages42".
			sessionKey = keyPrefix + graphCreatorRequestHashCode + index;
			images = ((NameGraphMapping) mappings.get(index))
					.getImageContents();
			title = ((NameGraphMapping) mappings.get(index)).getLabel();
			// Image bytes go into the servlet context, shared across sessions, while only the
			// title map goes into the session.
			setServletContext(request, sessionKey, images);
			graphTitles.put(sessionKey, title);
		}
		Integer noOfImages = new Integer(mappings.size());
		String key = keyPrefix + ".noOfImages" + graphCreatorRequestHashCode;
		setServletContext(request, key, noOfImages);
		String mapKey = keyPrefix + "graph.titles.list";
		// The title map key has no hash part, so a later call for the same prefix replaces the
		// titles in the session.
		setSession(request, mapKey, graphTitles);
	}

	/**
	 * Default contributes no key segment; it is only consulted when hasOptionalKey returns true.
	 */
	protected String getOptionalKey(HttpServletRequest request) {
		return null;
	}

	protected boolean hasOptionalKey() {
		return false;
	}
	/**
	 * Get the reportId from the Request
	 * @param request the HttpServletRequest
	 * @return the String containing the report id
	 */
	private String getReportId(HttpServletRequest request) {
	    String reportId = request.getParameter("selectedReportId");
		return reportId;
	}

	/**
	 * Fills a fresh details object that is not returned; callers see only the request attributes
	 * saved along the way.
	 */
	protected void loadReportGraphDetails(HttpServletRequest request)
			throws WarrantyException {
		Locale locale = (Locale) request
				.getAttribute("user.locale");
		PublicReportDetailsInformation publicReportsDetailsInformation = new PublicReportDetailsInformation();
		loadReportGraphDetails(publicReportsDetailsInformation, request);
	}

	/**
	 * Reads the report id from the selectedReportId parameter; without it a WarrantyException with
	 * a localized message is thrown before any lookup.
	 */
	protected void loadReportGraphDetails(
			PublicReportDetailsInformation publicReportsDetailsInformation,
			HttpServletRequest request) throws WarrantyException {
	    String reportId = getReportId(request);
	    if(reportId != null){
            /* get the report manager proxies and then the report using the report id */        
    		UserManager userManager = (UserManager)request.getSession().
                    getAttribute("com.ralnoro.analytics.mfg.warranty.webapp.warrantyAnalysisUserManager");
    		WarrantyAnalysisApplication warrantyAnalysisApplication = userManager.getWarrantyAnalysisAplication();
    		ReportWorkspaceProxy reportWorkspaceProxy = warrantyAnalysisApplication.getReportWorkspace();
    		// The id string is wrapped in an ID and resolved through the report workspace of the
    		// session's application.
    		Report report = reportWorkspaceProxy.getReport(new ID(reportId));

    		/* get the rest of information */
    		loadReportGraphDetails(report, publicReportsDetailsInformation, request);
        
	    }else{
	        String message = WebUtil.getStringResource("PublicReports.invalid.report.id.txt",request);
	        throw new WarrantyException(message);
	    }
	}

	/**
	 * Fills the details in a fixed order: report fields, main panel, filter selection, analysis
	 * options. Each step also stores its result as a request attribute, and any step can end the
	 * whole call with a WarrantyException.
	 */
	protected void loadReportGraphDetails(Report report,
			PublicReportDetailsInformation publicReportsDetailsInformation,
			HttpServletRequest request) throws WarrantyException {

	    UserManager userManager = (UserManager)request.getSession().
            getAttribute("com.ralnoro.analytics.mfg.warranty.webapp.warrantyAnalysisUserManager");
		WarrantyAnalysisApplication warrantyAnalysisApplication = userManager.getWarrantyAnalysisAplication();
		ReportWorkspaceProxy reportWorkspaceProxy = warrantyAnalysisApplication.getReportWorkspace();
		FilterWorkspaceProxy filterWorkspaceProxy = warrantyAnalysisApplication.getFilterWorkspace();
		AnalysisManagerProxy analysisManagerProxy = warrantyAnalysisApplication.getAnalysisManager();
	    
		
		/* Add the report details */
		addReportDetails(publicReportsDetailsInformation, report);
		
		/* Add the main Panel details */
		createMainPanelDetails(publicReportsDetailsInformation,
				reportWorkspaceProxy, request, report);
		
		/* Add the filter details panel details */
		createFilterPanelDetails(reportWorkspaceProxy, filterWorkspaceProxy,
				request, report, publicReportsDetailsInformation);

		/* Add the analysis options details */
		createAnalysisDetailsPanelDetails(reportWorkspaceProxy, filterWorkspaceProxy,
				analysisManagerProxy, request, report, publicReportsDetailsInformation);
		
		
	}

	private void addReportDetails(PublicReportDetailsInformation publiReportsDetailsInformation,
			Report report) {
	    publiReportsDetailsInformation.setReportName(report.getName());
	    publiReportsDetailsInformation.setReportDescription(report.getDescription());
	    // getOwner must return non-null, as its string form is taken directly.
	    publiReportsDetailsInformation.setReportOwner(report.getOwner().toString());
	}

	
	private void createAnalysisDetailsPanelDetails(
			ReportWorkspaceProxy reportWorkspaceProxy,
			FilterWorkspaceProxy filterWorkspaceProxy,
			AnalysisManagerProxy analysisManagerProxy,
			HttpServletRequest request,
			Report report,
			PublicReportDetailsInformation publicReportsDetailsInformation) throws WarrantyException {

		// Header row of the options tree: a localized option column and a setting column.
		String [] columnData = {
				WebUtil.getStringResource("AnalysisDetailResultsPanel.analysisOption.txt",request),
				WebUtil.getStringResource("AnalysisDetailResultsPanel.setting.txt",request)
				};
		TreeTableNode root = new TreeTableNode(columnData);
    	Analysis analysis = report.getAnalysis();
    	// The analysis's own input fields are set as members of the option holder, so the tree
    	// shows this analysis's current values rather than the holder's.
    	InputFieldHolder holder = analysisManagerProxy.getAnalysisOptions(analysis);
    	holder.setMembers(analysis.getInputFields());
    	List groups = holder.getGroups().breadthFirstListing();
    	// Drops the first entry of the breadth-first listing, the node the listing starts from, so
    	// the tree begins with the groups below it.
    	groups = groups.subList(1, groups.size());
    	Iterator iter = groups.iterator();
    	while(iter.hasNext()){
    		root.add(createNode(holder, null, iter.next()));
    	}
    	publicReportsDetailsInformation.setAnalysisDetails(root);
    	saveReportDetailElement(request, "PublicReportsGraphDetailsAnalysisModel", root);
	}
	/**
	 * Field values become two-column nodes with label and current value as text; groups become
	 * one-column nodes whose members are built recursively. Any other value yields null.
	 */
	private TreeNode createNode(InputFieldHolder holder, TreeNode parent, 
			Object value) {

		TreeTableNode node = null;
        if (value instanceof InputField) {
            InputField inputFieldValue = (InputField)value;
            String fieldName = inputFieldValue.getLabel();
            String fieldValue = (inputFieldValue.getCurrentValueString());
            node = new TreeTableNode(new String[]{fieldName, fieldValue});
        }
        if (value instanceof InputFieldGroup) {
            InputFieldGroup group = (InputFieldGroup)value;
            node = new TreeTableNode(new String[]{group.getName()});
            // Members are looked up by group id, so a group without members becomes a leaf.
            List members = holder.findMembers(group.getId());
            if (!members.isEmpty()) {
                TreeNode[] children = new TreeNode[members.size()];
                for (int i=0; i<children.length; i++) {
                    children[i] = createNode(holder, node, members.get(i));
                    node.add(children[i]);
                }
            }
        }

        return node;
    }

	private void createFilterPanelDetails(
			ReportWorkspaceProxy reportWorkspaceProxy,
			FilterWorkspaceProxy filterWorkspaceProxy,
			HttpServletRequest request, Report report,
			PublicReportDetailsInformation publiReportsDetailsInformation) throws WarrantyException {

		// A null filter id leaves the data selection details null, and they are stored as null.
		ID filterId = report.getAnalysis().getDataFilterId();
		DataSelectionDetails dataSelectionDetails = null;
		Map<String,Object> sessionProperties = new HashMap<String,Object>();
		//anything can happen to the filter
		//use a optimistic approach on this call - if it fails we get an exception
		// and will handle exception higher up
		if(filterId != null){
			DataFilter filter = filterWorkspaceProxy
					.getDataFilter(filterId);
			// Only SIMPLE and COMPLEX filter types are handled; any other type leaves the details
			// null. The filter lookup itself can throw, which ends the whole report load.
			if (filter.getType().equals(DataFilterType.SIMPLE)) {
				dataSelectionDetails = new DataSelectionDetails(
						new SimpleDataSelectionInfo(
								(SimpleDataFilter) filter,
								filterWorkspaceProxy, request
										.getLocale(), 
										request
										.getCharacterEncoding(), 
										sessionProperties));
			} else if (filter.getType().equals(
					DataFilterType.COMPLEX)) {
				dataSelectionDetails = new DataSelectionDetails(
						new CombinedDataSelectionInfo(
								(ComplexDataFilter) filter,
								filterWorkspaceProxy, request
										.getLocale(), request
										.getCharacterEncoding(), 
										sessionProperties));
			}
		}
		// The selection info constructors receive sessionProperties and may put entries in it;
		// these are copied into the HTTP session only after construction.
		Iterator keys = sessionProperties.keySet().iterator();
		while(keys.hasNext()){
			String key = (String)keys.next();
			Object val = sessionProperties.get(key);
			request.getSession().setAttribute(key, val);
		}
		publiReportsDetailsInformation.setDataSelectionDetails(dataSelectionDetails);
		// The whole details object is saved here, after report, main panel and filter data are set
		// but before the analysis options are added.
		saveReportDetailElement(request, "PublicReportsGraphDetailsInformation", publiReportsDetailsInformation);
	}

    /**
     * Report details are stored only as request attributes, so they last for the current request
     * alone.
     */
    private void saveReportDetailElement(HttpServletRequest request, String key,
            Object value){
		/* Add to the request */
		setRequest(request, key, value);
	}

	private void createMainPanelDetails(
			PublicReportDetailsInformation publicReportsDetailsInformation,
			ReportWorkspaceProxy reportWorkspaceProxy,
			HttpServletRequest request, Report report) throws WarrantyException {

		/* get the Analysis from the report */
		Locale locale = (Locale) request
				.getAttribute("user.locale");
		Analysis analysis = report.getAnalysis();
		// The analysis name shown is the report's name, not a name read from the analysis.
		String name = report.getName();
		saveReportDetailElement(request, "publicReportsDetailsAnalysisName", name);
		publicReportsDetailsInformation.setAnalysisName(name);
		
		/* Add the Analysis id */
		ID analysisId = analysis.getAnalysisId();
		saveReportDetailElement(request, "publicReportsDetailsAnalysisId", analysisId.toString());
		publicReportsDetailsInformation.setAnalysisId(analysisId);
		
		/* Add the analysis Type */
		String analysisType = analysis.getAnalysisType().toString();
		saveReportDetailElement(request, "publicReportsDetailsAnalysisType", analysisType);
		publicReportsDetailsInformation.setAnalysisType(analysisType);
		
		/* Add the analysis status */
		String analysisStatus = analysis.getStatus().toString(locale);
		publicReportsDetailsInformation.setAnalysisStatus(analysisStatus);
		saveReportDetailElement(request, "publicReportsDetailsAnalysisStatus", analysisStatus);
		
		/* Add the analysis createDate */
		String createdDate = TextFormatter.formatDateTimeTimeZone(analysis
				.getCreatedDate(), locale);
		publicReportsDetailsInformation.setAnalysisLocale(analysis.getLocale());
		publicReportsDetailsInformation.setCreatedDate(createdDate);
		saveReportDetailElement(request, "publicReportsDetailsAnalysisCreatedDate", createdDate);
		
		/* Add the analysis size */
		double size = AppUtilShared.convertFromBytesToMegabytes(analysis
				.getSize());
		String anlSize =TextFormatter.formatNumber(size, locale);
		publicReportsDetailsInformation.setAnalysisSize(anlSize);
		saveReportDetailElement(request, "publicReportsDetailsAnalysisSize", anlSize);
		

		
	}


    /**
     * Get a reference to the UserManager from the session of the request
     * 
     * @param request
     *            the HttpServletRequest
     * @return the UserManager
     */
	protected final UserManager getUserManager(HttpServletRequest request) {
		// Returns null when the session has no user manager under this key; the same key is read
		// directly in the report loading methods.
		UserManager userManager = (UserManager) request.getSession()
				.getAttribute(
								"com.ralnoro.analytics.mfg.warranty.webapp.warrantyAnalysisUserManager");	
		return userManager;
	}
	
	
	/**
	 * Holds a table model together with its name and label.
	 */
	class NameLabelTableCombination{
		private TableModel tableModel;
		private String name;
		private String label;
	
		/**
		 * Name and label may both be null, which marks a table shown without a heading.
		 */
		NameLabelTableCombination(String name, String label, TableModel table){
			this.name = name;
			this.label = label;
			this.tableModel = table;
		}
		TableModel getTableModel() {
			return tableModel;
		}
		String getName() {
			return name;
		}
		String getLabel() {
			return label;
		}
	}
}
