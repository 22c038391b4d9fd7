/*
 * Turns an analysis-view XML document into an AnalysisResult: a map of file resources keyed by ID,
 * plus a list of AnalysisView objects configured from the XML. parse first resets the shared
 * static state, which is the optional clone ID prefix and the resource bundle named by the root's
 * rb attribute. It then loads every File element through the ResourceReader and hands the root
 * element to parseViews. parseViews walks the child nodes, builds one view per recognized element
 * name and recurses into PagedTableView and CompositeView; the set*Attributes helpers then copy
 * shared, data, table or SILK graphic settings onto each view. The helpers read _idPrefix or _rb,
 * so they only work after parse has set them for the current document.
 */
package com.ralnoro.analytics.mfg.warranty.core.analysis;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.XMLUtil;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.util.ResourceReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisResult;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisView;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisViewFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisViewFilterControlType;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisViewSelectionHandlerActionType;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisViewSelectionListener;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.CompositeView;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.DataRangeMergeType;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.DataView;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.DetailsView;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.EmergingIssuesView;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.ImageDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.NonInteractiveTableView;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.PagedTableColumnValueView;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.PagedTableView;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.SILKDataAction;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.SILKDataActionParameter;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.SILKDataActionSelectionLevel;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.SILKDataActionType;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.SilkGraphicView;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.StandardTableView;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.StatGraphView;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.StaticImageView;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.TableSelector;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.RGBColorModel;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SearchOption;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldType;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValidator;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValue;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.VisibilityType;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.GraphType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultLibraryDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultPagination;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultTableAction;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultTableBarCellMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultTableColumnMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultTableDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultTableMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.MacroTableAction;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.SortColumnInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.SortDirection;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableActionParameter;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableActionScope;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableBarCellMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.CollectionsUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.ResourceBundleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AnalysisViewParser {

	/**
	 * Leading part of the clone prefix; parse appends a generated identifier and ID_DELIM to it,
	 * giving prefixes of the form CLONE, identifier, then a dash.
	 */
	private static final String CLONE = "CLONE";
	private static final String ID_DELIM = "-";

	//Unique prefix added to the AnalysisView IDs when the views are cloned
	private static String _idPrefix;

	/**
	 * Bundle for the current document, loaded in parse from the root element's rb attribute and
	 * the locale; every localized view name, action label, table selector message and parameter
	 * label in the helpers is looked up here.
	 */
	private static ResourceBundle _rb;

	/**
	 * @throws WarrantyException
	*/
	public static AnalysisResult parse(Document analysisViewDoc, Locale			locale, 
																 ResourceReader fileReader, 
																 boolean		cloneViews, 
																 ID				analysisId) throws WarrantyException {
		// Cleared first because the field is static and outlives each call, so a prefix from an
		// earlier cloning parse would otherwise be applied to a later non-cloning parse.
		_idPrefix = null;

		// When cloning, one prefix is made per parse call and newID applies it to File ids and to
		// fileRef, viewRef and dataRef values alike, so resource keys and view references still
		// match each other while differing from the IDs of an uncloned parse.
		if (cloneViews){
			StringBuffer sb = new StringBuffer(CLONE);
			sb.append(IDHelper.generateUniqueInternalIdentifier());
			sb.append(ID_DELIM);
			_idPrefix = sb.toString();
		}

		// Get Analysis View element
		if (locale == null) {   locale = Locale.getDefault();   }
		// Resource map shared by the whole parse: File entries are added here, and the same map is
		// passed into parseViews and its recursive calls and ends up in the returned
		// AnalysisResult. By this point a null locale has been replaced by the JVM default, which
		// is then used for the bundle and every validator built later.
		Map resources = new HashMap();
		Element aviewNode = analysisViewDoc.getDocumentElement();
		String rbFQCN = aviewNode.getAttribute("rb");
		// ResourceBundle.getBundle throws MissingResourceException when no bundle matches the rb
		// name; the loaded bundle is stored statically for the helper methods to use.
		_rb = ResourceBundle.getBundle(rbFQCN, locale);
		List fileElements = XMLUtil.getChildElementsByName(aviewNode, "File");
		// Each File element's content is read eagerly through the ResourceReader and stored under
		// its prefixed id; a repeated id overwrites the earlier entry because the map is a
		// HashMap.
		for (int i = 0; i < fileElements.size(); i++){
			Element fileElement = (Element)fileElements.get(i);
			ID resourceId = newID(fileElement.getAttribute("id"));
			String fileName = fileElement.getAttribute("name");
			resources.put(resourceId, fileReader.read(fileName));
		}
		// Views are parsed from the same root element, so File elements and views are siblings;
		// parseViews matches no branch for File and skips those nodes.
		return parseViews(aviewNode, fileReader, resources, locale, analysisId);
	}

	/**
	 * Builds an ID by putting the current clone prefix, if any, before the XML value. Example:
	 * with cloning off, tbl1 gives tbl1; with cloning on it gives CLONE, the generated identifier,
	 * a dash, then tbl1. A null value contributes nothing after the prefix.
	 */
	private static ID newID(String xmlId){
		StringBuffer sb = new StringBuffer();
		if (_idPrefix != null){
			sb.append(_idPrefix);
		}
		if (xmlId != null){
			sb.append(xmlId);
		}
		return new ID(sb.toString());
	}

	/**
	 * Recursively parse Views element.
	 * @throws WarrantyException
	 */
	private static AnalysisResult parseViews(Element element,
									                         ResourceReader fileReader,
									                         Map resources,
									                         Locale locale,
									                         ID analysisId) throws WarrantyException {

		// Collects views in document order, so the order of child elements fixes the order of
		// views in the result and of the children inside a CompositeView.
		ArrayList views = new ArrayList();
		// getChildNodes includes text and comment nodes; their names (#text, #comment) match no
		// branch below, so they, File elements and any other unknown element names are skipped
		// without error.
		NodeList nodes = element.getChildNodes();
		int nNodes = nodes.getLength();
		for (int i = 0; i < nNodes; i++ ){

			AnalysisView view = null;
			Node node = nodes.item(i);
			String nodeName = node.getNodeName();
			if ( nodeName.equals("StandardTableView") ){

				// The table's data comes from the File resource whose id matches fileRef, prefixed
				// the same way as the keys that parse put into the resource map.
				ID resourceId = newID(((Element)node).getAttribute("fileRef"));
				view = new StandardTableView(resourceId);
				// Table settings, the where clause and the data action, are applied first, then
				// hidden and sorted columns, then the shared view settings last.
				setCommonTableViewAttributes(view, node, locale);
				setCommonDataViewAttributes( view, node);
				setCommonViewAttributes(view, node);

				views.add(view);
		 	} else if ( nodeName.equals("NonInteractiveTableView") ){

				ID resourceId = newID(((Element)node).getAttribute("fileRef"));
				view = new NonInteractiveTableView(resourceId);

				// Defaults to false when the attribute is absent. This view gets table and shared
				// settings but not the hidden-column and sort settings of
				// setCommonDataViewAttributes.
				boolean initiallyEmpty = XMLUtil.readBooleanAttribute((Element)node, "initiallyEmpty", false);
				((NonInteractiveTableView)view).setInitiallyEmpty(initiallyEmpty);

				// setCommonTableViewAttributes casts to StandardTableView, so this call needs
				// NonInteractiveTableView to be assignable to it, or a ClassCastException ends the
				// parse.
				setCommonTableViewAttributes(view, node, locale);
				setCommonViewAttributes(view, node);

				views.add(view);

		 	} else if ( nodeName.equals("SilkGraphicView") ){

				// viewRef and dataRef are always turned into IDs, even when the attribute is
				// missing, while the three optional references below get an ID only when non-blank
				// and stay null otherwise.
				ID viewId = newID(((Element)node).getAttribute("viewRef"));
				ID dataId = newID(((Element)node).getAttribute("dataRef"));
				String mapRef = ((Element)node).getAttribute("mapDataRef");
				ID mapDataId = null;
				if ((mapRef!= null) && (mapRef.trim().length() != 0) ){
					mapDataId = newID(mapRef);
				}
        String dummyLinkDataRef = ((Element)node).getAttribute("dummyLinkDataRef");
        ID dummyLinkDataId = null;
        if ((dummyLinkDataRef != null) && (dummyLinkDataRef.trim().length() != 0)) {
        	dummyLinkDataId = newID(dummyLinkDataRef);
        }
				String mapDataCacheRef = ((Element)node).getAttribute("mapDataCacheId");
				ID mapDataCacheId = null;
				if ((mapDataCacheRef != null) && (mapDataCacheRef.trim().length() != 0) ){
					mapDataCacheId = newID(mapDataCacheRef);
				}
				// mapDataId and mapDataCacheId may be null here; the dummy link data ID is not a
				// constructor argument and is set right after construction.
				view = new SilkGraphicView(viewId, dataId, mapDataId, mapDataCacheId);	
				((SilkGraphicView)view).setDummyLinkDataId(dummyLinkDataId);
			
				//Apply the configured axis sort order to the bars
        String applySortOrder = ((Element)node).getAttribute("setAxisSortOrder");
        // Only the case-insensitive text TRUE turns axis sorting on; any other value, including an
        // absent attribute, leaves the view's own default untouched.
        if ((applySortOrder != null) && applySortOrder.equalsIgnoreCase("TRUE")){
                ((SilkGraphicView)view).setApplySortOrder(true);
        }
        
				// SILK settings come first, then data-view settings, then the shared view
				// settings; the analysis ID and column order are applied last.
				setCommonSILKViewAttributes( view, node, locale );
				setCommonDataViewAttributes( view, node ); 
				setCommonViewAttributes( view, node );
				// Only SilkGraphicView and CompositeView receive the analysis ID in this method.
				view.setAnalysisId(analysisId);
				setColumnOrderAttributes(view, node);
				views.add(view);
			
			} else if ( nodeName.equals("StatGraphView") ){

				// The stat graph view gets only the shared view settings, with no data-view or
				// SILK settings and no analysis ID.
				ID viewId = newID(((Element)node).getAttribute("viewRef"));
				ID dataId = newID(((Element)node).getAttribute("dataRef"));
				view = new StatGraphView(viewId, dataId);
								
				setCommonViewAttributes( view, node );
				views.add(view);

			} else if ( nodeName.equals("DetailsView") ){

				// Needs no references; only the shared attributes are read.
				view = new DetailsView();
				setCommonViewAttributes( view, node );
				views.add(view);
			} else if ( nodeName.equals("PagedTableView") ) {

				// Table metadata is built from the Table child elements before the view exists,
				// because PagedTableView takes the list in its constructor.
				List tableMetaList = getTableMetadata((Element)node, locale);
				view = new PagedTableView(tableMetaList);
				setCommonViewAttributes(view, node );

				// Selectors come from the optional TableSelectionView child; the list is empty
				// when that child is absent.
				List<TableSelector> tableSelections = createTableSelectors((Element)node);
				((PagedTableView)view).setTableSelectors(tableSelections);

				// Search options default to visible when the attribute is absent.
				boolean showSearch = XMLUtil.readBooleanAttribute((Element)node, "searchOptionsVisible", true);
				((PagedTableView)view).setSearchOptionsVisible(showSearch);

				// Recursing over the same element picks up nested view elements, while Table and
				// TableSelectionView children match no view name and are skipped there. Example: a
				// PagedTableView holding a Table and one PagedTableColumnValueView yields a single
				// child view, which is attached below.
				AnalysisResult result = parseViews((Element)node, fileReader, resources, locale, analysisId);
				List childViews = result.getViews();
				if(!childViews.isEmpty()) {
					// Only the first nested view is examined: if it is another view type the whole
					// parse fails with IllegalStateException, and any further nested views are not
					// used.
					AnalysisView childView = (AnalysisView) childViews.get(0);
					if(childView instanceof PagedTableColumnValueView){
						((PagedTableView)view).setColumnValueView((PagedTableColumnValueView)childView);
					} else {
						throw new IllegalStateException("Invalid view found: " + childView.getClass().getName());
					}
				} else {
					//We need to create a new PagedTableColumnValueView since there is no specific setting
					((PagedTableView)view).setColumnValueView(new PagedTableColumnValueView());
				}
				views.add(view);
			} else if ( nodeName.equals("PagedTableColumnValueView") ) {
				// Each Column element contributes its index attribute, or 0 when absent, in
				// document order. Example: Columns with index 3 and then 1 give the list [3, 1].
				List colElements = XMLUtil.getChildElementsByName((Element)node, "Column" );
				int nCols = colElements.size();
				List colIndices = new ArrayList(nCols);
				for (Iterator iter = colElements.iterator(); iter.hasNext(); ){
					Element colElement = (Element)iter.next();
					int colIndex = XMLUtil.readIntegerAttribute(colElement, "index", 0);
					colIndices.add(new Integer(colIndex));
				}
				view = new PagedTableColumnValueView(colIndices);
				setCommonViewAttributes(view, node);
				views.add(view);
 			} else if ( nodeName.equals("EmergingIssuesView")) {
 
				// getAttribute returns an empty string for a missing attribute, so a missing
				// graphType reaches the final else and throws IllegalArgumentException; the
				// matching ignores case, so baseline and BASELINE both work.
				String graphTypeStr = ((Element)node).getAttribute("graphType");
				GraphType graphType = null;
 
				if ( graphTypeStr.equalsIgnoreCase("BASELINE") )     { graphType = GraphType.BASELINE;}
				else if ( graphTypeStr.equalsIgnoreCase("MODEL_A") ) { graphType = GraphType.MODEL_A; }
				else if ( graphTypeStr.equalsIgnoreCase("EIMATRIX") ){ graphType = GraphType.EIMATRIX;}
				else if ( graphTypeStr.equalsIgnoreCase("WU_MEEKER"))graphType = GraphType.WU_MEEKER;
				else if ( graphTypeStr.equalsIgnoreCase("THRESHOLD")) graphType = GraphType.THRESHOLD;
				else throw new IllegalArgumentException("Unknown EI graph type: [" + graphTypeStr + "]");
 
				ID viewId = newID(((Element)node).getAttribute("viewRef"));
				ID dataId = newID(((Element)node).getAttribute("dataRef"));
 
				view = new EmergingIssuesView(graphType, viewId, dataId);
 
				// The Var texts of the optional WuMeekerVariables child are passed in document
				// order; without that child the setter is not called.
				Element wuMeekerVarsElements = XMLUtil.getChildElementByName((Element)node, "WuMeekerVariables");
				if(wuMeekerVarsElements!= null) {
					List varElementList = XMLUtil.getChildElementsByName(wuMeekerVarsElements, "Var");
					int nVars = varElementList.size();
					List varList = new ArrayList(nVars);
					for (int j = 0; j < nVars; j++) {
						Element var = (Element)varElementList.get(j);
						varList.add(XMLUtil.readText(var));
					}
					((EmergingIssuesView) view).setWuMeekerVariables( varList);
				}
				// setCommonSILKViewAttributes casts the view to SilkGraphicView, so this call
				// needs EmergingIssuesView to be one. Unlike the SilkGraphicView branch, no
				// analysis ID is set here.
				setCommonSILKViewAttributes(view, node, locale);
				setCommonDataViewAttributes( view, node );
				setCommonViewAttributes( view, node );
				setColumnOrderAttributes(view, node);
				views.add(view);
 
			} else if ( nodeName.equals("StaticImageView")) {
 
				view = new StaticImageView();
				// Each Image element becomes one ImageDescriptor whose ID is the prefixed fileRef,
				// so it points at a File resource loaded in parse.
				List imageElementList = XMLUtil.getChildElementsByName((Element)node, "Image");
				int nImages = imageElementList.size();
				List images = new ArrayList(nImages);
				for (int j = 0; j < nImages; j++ ) {
					Element imgElement = (Element)imageElementList.get(j);
					ID resourceId = newID(imgElement.getAttribute("fileRef"));
					ImageDescriptor image = new ImageDescriptor(resourceId);
					images.add(image);
				}
				((StaticImageView)view).setImages(images);
				setCommonViewAttributes(view, node);
				views.add(view);
 
			} else if (nodeName.equals("CompositeView")) {
		 
				// Children are parsed recursively with the same resource map; only the child view
				// list is kept from the nested AnalysisResult.
				AnalysisResult result = parseViews((Element)node, fileReader, resources, locale, analysisId);
				List childViews = result.getViews();
				// Orientation is 0 for horizontal and 1 otherwise; the value goes straight into
				// the CompositeView constructor.
				int layoutOrientation = getCompositeViewLayoutOrientation((Element)node);
				view = new CompositeView(childViews,layoutOrientation);
				setCommonViewAttributes(view, node);
				view.setAnalysisId(analysisId);
				views.add(view);

			} 
		}
		// The returned result holds the shared resource map; when this call is a recursion, the
		// caller uses only its views.
		return new AnalysisResult(resources, views);
	}

	/**
	 * Reads each TableSelector under the optional TableSelectionView child. numRows defaults to 0,
	 * isSelected to false and isEnabled to true; the message is looked up in the bundle only when
	 * messageKey is present, and otherwise stays null.
	 */
	private static List<TableSelector> createTableSelectors(Element node) {
		//Assume node is the parent element <PagedTableView>
		List<TableSelector> selections = new ArrayList<TableSelector>(1);
		Element tableSelectionViewElement = XMLUtil.getChildElementByName(node, "TableSelectionView");
		if(tableSelectionViewElement != null) {
			List<Element> tableSelectorElements = XMLUtil.getChildElementsByName(tableSelectionViewElement, "TableSelector");
			for(int index = 0; index < tableSelectorElements.size(); index++) {
				// The selector ID is built directly from the id attribute, so the clone prefix is
				// not applied to it.
				Element tableSelector = tableSelectorElements.get(index);
				///<TableSelector id="selDetails" label="Details" messageKey="PAGEDTABLE_DEFAULT_SELMSG" isSelected="true"/>
				ID varId = new ID(XMLUtil.readStringAttribute(tableSelector, "id", null));
				String label = XMLUtil.readStringAttribute(tableSelector, "label", null);
				boolean isSelected = XMLUtil.readBooleanAttribute(tableSelector, "isSelected", false);
				int numRows = XMLUtil.readIntegerAttribute(tableSelector, "numRows", 0);
				String messageKey = XMLUtil.readStringAttribute(tableSelector, "messageKey", null);
				boolean isEnabled = XMLUtil.readBooleanAttribute(tableSelector, "isEnabled", true);
				
				String message = null;
				if(messageKey != null) {
					message = ResourceBundleUtil.localizeString(_rb, messageKey, null);
				}
				TableSelector selection = new TableSelector(varId, label, numRows, isSelected, isEnabled, message);
				selections.add(selection);
			}
		}
		return selections;
	}

	/**
	 * Applies the settings every view type shares, and most branches in parseViews call it after
	 * their type-specific helpers. It reads the localized name (key from rbViewName, default text
	 * VIEW), two graph menu flags that default to true, an optional where clause, filters,
	 * data-sync and collapse flags that default to false, selection listeners, an optional title
	 * and the drill index column.
	 */
	private static void setCommonViewAttributes(AnalysisView view, Node node) {
		String name = localizeString(((Element)node).getAttribute("rbViewName"), "VIEW");
		view.setName(name);

		boolean isAnalyzeSubsetEnabledOnGraph = XMLUtil.readBooleanAttribute((Element)node, "enableAnalyzeSubsetMenuOnGraphs", true);
		view.setAnalyzeSubsetEnabledOnGraphs(isAnalyzeSubsetEnabledOnGraph);

		boolean isAnalyzeSeparatelyEnabledOnGraph = XMLUtil.readBooleanAttribute((Element)node, "enableAnalyzeSeparatelyMenuOnGraphs", true);
		view.setAnalyzeSeparatelyEnabledOnGraphs(isAnalyzeSeparatelyEnabledOnGraph);

		String whereClause = XMLUtil.readStringAttribute((Element)node, "whereClause", null);
		// Blank or whitespace-only where clauses are ignored, so the view keeps whatever where
		// clause it already had.
		if (!isNullOrEmpty(whereClause))
                view.setWhereClause(whereClause);
		
		List viewFilterElements = XMLUtil.getChildElementsByName((Element)node, "AnalysisViewFilter" );
		int nViewFilters = viewFilterElements.size();
		ArrayList viewFilters = new ArrayList(nViewFilters);
		for (int j = 0; j < nViewFilters; j++ ) {
			Element viewElement = (Element)viewFilterElements.get(j);
			// The control type must be exactly SLIDER, CHECKBOX or RADIO_BTN, case-sensitive;
			// anything else throws IllegalArgumentException and aborts the whole parse.
			AnalysisViewFilterControlType cntlType = getAnalysisViewFilterControlType(viewElement);
			String var = viewElement.getAttribute("var");
			AnalysisViewFilter avf = new AnalysisViewFilter(cntlType,var);
			viewFilters.add(avf);
		}
		// The filter list is always set, and it is empty when there are no AnalysisViewFilter
		// children.
		view.setViewFilters(viewFilters);
		
		boolean participatesInDataSync = XMLUtil.readBooleanAttribute((Element)node, "participatesInDataSync", false);
		view.setParticipatesInDataSync(participatesInDataSync);

		boolean collapsable = XMLUtil.readBooleanAttribute((Element)node, "collapsable", false);
		view.setCollapsable(collapsable);

		List selListenerElements = XMLUtil.getChildElementsByName((Element)node, "SelectionListener" );
		int nSelListeners = selListenerElements.size();
		List selListeners = new ArrayList(nSelListeners);
		for(int j = 0; j < nSelListeners; j++) {
			Element selListenerElement = (Element)selListenerElements.get(j);
			String var = selListenerElement.getAttribute("var");
			// Unlike the view's own where clause, the listener's where clause is taken as-is, so a
			// missing attribute gives an empty string.
			String whereClauseForSelListener = selListenerElement.getAttribute("whereClause");
			// handlerAction must be exactly SHOW_VIEW or FILTER_VIEW, or IllegalArgumentException
			// is thrown.
			AnalysisViewSelectionHandlerActionType actionType = getAnalysisViewSelectionHandlerActionType(selListenerElement);
			AnalysisViewSelectionListener selHandler = new AnalysisViewSelectionListener(var,whereClauseForSelListener,actionType);
			selListeners.add(selHandler);
		}
		view.setSelectionListeners(selListeners);
		// Optional title element
		Element titleElement = XMLUtil.getChildElementByName((Element)node, "Title");
		if ( titleElement != null ){
			String title = XMLUtil.readText(titleElement);
			view.setTitle(title);
		}
		
		//Drill-thru properties
		String drillIndexColVar = ((Element)node).getAttribute("drillIndexColumnVariable");
		// Set even when the attribute is missing, in which case the view gets the empty string
		// that getAttribute returns.
		view.setDrillIndexColumnVariable(drillIndexColVar);
	}

  /**
   * A helper method to create a column display order for a table
   * 
   * @param view - The table view that we are creating a column display order
   * @param node - XML DOM document element
   */
  private static void setColumnOrderAttributes(AnalysisView view, Node node) {
    // Reads the name of each Column under an optional ColumnOrder child, in document order, and
    // applies the list only when it is non-empty. The cast below needs the view to be a DataView;
    // with no ColumnOrder or no Columns the view is left untouched.
    Element colOrderElement = XMLUtil.getChildElementByName( (Element) node, "ColumnOrder");
    if (colOrderElement != null){
                  List columnElementList = XMLUtil.getChildElementsByName(colOrderElement, "Column");
                  int nCols = columnElementList.size();
                  List displayOrder = new ArrayList();
                  for (int j = 0; j < nCols; j++) {
                          Element column = (Element)columnElementList.get(j);
                          String name  = column.getAttribute("name");
                          displayOrder.add(name);
                  }
                  //apply column order to the view model
                  if (!displayOrder.isEmpty()){
                          ((DataView)view).setVariableListDisplayOrder( displayOrder);
                  }
    }
  }

  /**
   * A helper method to parse SilkGraphicView like XML properties to populate SilkGraphicView instance
   *  
   * @param view - The graphics view we populated with XML properties
	 * @param node - XML DOM document element representing the graphics view
	 * @param locale - Locale used to create the InputFieldValidator for data action parameters
   */
	private static void setCommonSILKViewAttributes(AnalysisView view, Node node, Locale locale) {
		// Defaults for the graph flags: grid off; multiple graphs, line and marker copying,
		// selection and bar labels on. chartType stays null when absent, while dataModel becomes
		// an empty string.
		boolean useGrid = XMLUtil.readBooleanAttribute((Element)node, "grid", false);
		((SilkGraphicView)view).setUseGrid(useGrid);
		boolean allowMultipleGraphs = XMLUtil.readBooleanAttribute((Element)node, "allowMultipleGraphs", true);
		((SilkGraphicView)view).setAllowMultipleGraphs(allowMultipleGraphs);
		
		boolean copyLineAndMarkerAttributes = XMLUtil.readBooleanAttribute((Element)node, "copyLineAndMarkerAttributes", true);
		((SilkGraphicView)view).setCopyLineAndMarkerAttributes(copyLineAndMarkerAttributes);
		
		boolean isSelectable = XMLUtil.readBooleanAttribute((Element)node, "isSelectable", true);
		((SilkGraphicView)view).setSelectable(isSelectable);
		
		String chartType = XMLUtil.readStringAttribute((Element)node, "chartType", null);
		((SilkGraphicView)view).setChartType(chartType);

		String dataModelId = ((Element)node).getAttribute("dataModel");
		((SilkGraphicView) view).setDataModelId(dataModelId);
		
		boolean showLabelsOnBars = XMLUtil.readBooleanAttribute((Element)node, "showLabelsOnBars", true);
		((SilkGraphicView)view).setShowLabelsOnBars(showLabelsOnBars);

		DataRangeMergeType mergeType = getDataRangeMergeType((Element) node);
		((SilkGraphicView) view).setDataRangeMergeType(mergeType);

		// Y-axis variables are applied only when the YAxisVariables child exists. The SetRole,
		// ReverseBars and ViewPortSettings helpers run even when their element is null, and then
		// write their off values to the view.
		Element yAxisVarsElement = XMLUtil.getChildElementByName((Element)node, "YAxisVariables");
		if(yAxisVarsElement != null){
			setYAxisVariables(view, yAxisVarsElement);
		}
		
		Element roleElement = XMLUtil.getChildElementByName((Element)node, "SetRole");
		setRolesAndGroupIndexVarNames(view, roleElement);
		
		Element reverseBarsElement = XMLUtil.getChildElementByName((Element)node, "ReverseBars");
		setReverseBarsSettings(view, reverseBarsElement);

		Element viewPortElement = XMLUtil.getChildElementByName((Element)node, "ViewPortSettings");
		setViewPortSettings(view, viewPortElement);

		Element toolTipElement = XMLUtil.getChildElementByName((Element)node, "ToolTip");
		if(toolTipElement != null){
			setToolTipSettings(view, toolTipElement);
		}
		// createSILKDataAction returns null when there is no SILKDataAction child, and the result
		// is passed on to addDataActions unchanged.
		SILKDataAction dataAction = createSILKDataAction((Element)node, locale);
		((DataView)view).addDataActions(dataAction);
		// Link chart settings come last and are read only when a LinkChart child exists.
		setLinkChartProperties((Element)node, (SilkGraphicView)view);
	}

	private static void setLinkChartProperties(Element node, SilkGraphicView view) {
		Element linkChartElement = XMLUtil.getChildElementByName(node, "LinkChart");
		if(linkChartElement != null) {
			// All three link flags default to true when their attributes are missing; the
			// threshold slider column defaults to null and the threshold scale to off.
			boolean showDirectedLinks = XMLUtil.readBooleanAttribute(linkChartElement, "showDirectedLinks", true);
			boolean highlighLinksOnSelection = XMLUtil.readBooleanAttribute(linkChartElement, "highlightLinksOnSelection", true);
			boolean turnOffAllLinks = XMLUtil.readBooleanAttribute(linkChartElement, "turnOffAllLinks", true);
			view.setTurnOffAllLinks(turnOffAllLinks);
			view.setDirectedLinks(showDirectedLinks);
			view.setHighlightLinksOnSelection(highlighLinksOnSelection);

			String thresholdSliderColumnName = XMLUtil.readStringAttribute(linkChartElement, "thresholdSliderColName", null);
			view.setThresholdSliderColumnName(thresholdSliderColumnName);
			
			boolean thresholdScaleOn = XMLUtil.readBooleanAttribute(linkChartElement, "turnOnThresholdSliderScale", false);
			view.setThresholdScaleOn(thresholdScaleOn);
			
			// Node and link column names are copied only when CopyProperties exists; its Node and
			// Link children are each optional, and every column name has a fixed default.
			Element copyPropertiesElement = XMLUtil.getChildElementByName(linkChartElement, "CopyProperties");
			if(copyPropertiesElement != null) {
				int copyThreshold = XMLUtil.readIntegerAttribute(linkChartElement, "copyThreshold", -1);
				view.setCopyThresholdLimit(copyThreshold);
				Element nodeElement = XMLUtil.getChildElementByName(copyPropertiesElement, "Node");
				if(nodeElement != null) {
					setLinkChartNodeProperties(view, nodeElement);
				}
				Element linkElement = XMLUtil.getChildElementByName(copyPropertiesElement, "Link");
				if(linkElement != null) {
					// Defaults: link id RULEID, value conf, width count, from-node ISET1, to-node
					// ISET2.
					String linkIdColName = XMLUtil.readStringAttribute(linkElement, "linkIdColName", "RULEID");
					view.setLinkIdColumnName(linkIdColName);
					String linkValueColName = XMLUtil.readStringAttribute(linkElement, "linkValueColName", "conf");
					view.setLinkValueColumnName(linkValueColName);
					String linkWidthColName = XMLUtil.readStringAttribute(linkElement, "linkWidthColName", "count");
					view.setLinkWidthColumnName(linkWidthColName);
					String fromNodeIdColName = XMLUtil.readStringAttribute(linkElement, "fromNodeIdColName", "ISET1");
					view.setFromNodeIdColumnName(fromNodeIdColName);
					String toNodeIdColName = XMLUtil.readStringAttribute(linkElement, "toNodeIdColName", "ISET2");
					view.setToNodeIdColumnName(toNodeIdColName);
				}
			}
		}
	}
	
	/**
	 * Reads the node column names for id, shape, color and coordinates, with the defaults _NAME_,
	 * shape, NCOLOR, X and Y.
	 */
	private static void setLinkChartNodeProperties(SilkGraphicView view, Element nodeElement) {
		String nodeIdColName = XMLUtil.readStringAttribute(nodeElement, "nodeIdColName", "_NAME_");
		view.setNodeIdColumnName(nodeIdColName);

		String nodeShapeColName = XMLUtil.readStringAttribute(nodeElement, "nodeShapeColName", "shape");
		view.setNodeShapeColumnName(nodeShapeColName);

		String nodeColorColName = XMLUtil.readStringAttribute(nodeElement, "nodeColorColName", "NCOLOR");
		view.setNodeColorColumnName(nodeColorColName);

		String nodeXColName = XMLUtil.readStringAttribute(nodeElement, "nodeXColName", "X");
		view.setNodeXColumnName(nodeXColName);

		String nodeYColName = XMLUtil.readStringAttribute(nodeElement, "nodeYColName", "Y");
		view.setNodeYColumnName(nodeYColName);
	}
	
	/**
	 * Collects the Name attribute (capital N) of each Variable child in order, skipping Variables
	 * without it. With no Variable children the view's tool-tip list is not set at all; when every
	 * Variable lacks Name, an empty list is set.
	 */
	private static void setToolTipSettings(AnalysisView view, Element toolTipElement) {
		List tipElements = XMLUtil.getChildElementsByName(toolTipElement, "Variable");
		if(tipElements != null && !tipElements.isEmpty()) {
			int size = tipElements.size();
			List toolTipVarNames = new ArrayList(size);
			for(int index = 0; index < size; index ++) {
				Element toolTipVar = (Element)tipElements.get(index);
				String varName = XMLUtil.readStringAttribute(toolTipVar, "Name", null);
				if(varName != null) {
					toolTipVarNames.add(varName);
				}
			}
			((SilkGraphicView)view).setToolTipVariableNames(toolTipVarNames);
		}
	}
	
	/**
	 * The presence of ViewPortSettings alone turns the viewport on, and min and max default to 0.
	 * Example: a ViewPortSettings element with only max=20 gives on, 0, 20, while a missing
	 * element gives off, 0, 0.
	 */
	private static void setViewPortSettings(AnalysisView view, Element viewPortElement) {
		boolean hasViewPortSettings = false;
		int viewPortMin = 0; 
		int viewPortMax = 0;
		if(viewPortElement != null) {
			hasViewPortSettings = true;
			viewPortMin = XMLUtil.readIntegerAttribute(viewPortElement, "min", 0);
			viewPortMax = XMLUtil.readIntegerAttribute(viewPortElement, "max", 0);
		}
		((SilkGraphicView)view).setHasViewPort(hasViewPortSettings);
		((SilkGraphicView)view).setViewPortMin(viewPortMin);
		((SilkGraphicView)view).setViewPortMax(viewPortMax);
	}
	
	/**
	 * A ReverseBars element turns reversing on and supplies the axis. Without the element,
	 * reversing is off and the axis is null; with the element but no axis attribute, the axis is
	 * an empty string.
	 */
	private static void setReverseBarsSettings(AnalysisView view, Element reverseBarsElement) {
		boolean reverseBars = false;
		String axisToReverse = null;
		if(reverseBarsElement != null) {
			reverseBars = true;
			axisToReverse = reverseBarsElement.getAttribute("axis");
		}
		((SilkGraphicView)view).setReverseBars(reverseBars);
		((SilkGraphicView)view).setAxisToReverseOnBars(axisToReverse);
	}
	
	/**
	 * Reads groupIndexVarName1, groupIndexVarName2 and so on until the first blank one. Example:
	 * 1=REGION and 2=MODEL with no 3 give [REGION, MODEL], while 1=REGION and 3=MODEL with no 2
	 * give only [REGION]. Without SetRole the names are null and the flag false; a SetRole with no
	 * such attributes gives an empty list and the flag true.
	 */
	private static void setRolesAndGroupIndexVarNames(AnalysisView view, Element roleElement) {
		boolean isGroupIndexVarPresent = false;
		List groupIndexVarNames = null;
		if(roleElement != null){
			groupIndexVarNames = new ArrayList(2);
			String groupIndexVarName;
			// DOM getAttribute returns an empty string rather than null for an absent attribute,
			// so the loop ends through the break below when the next numbered attribute is missing
			// or blank.
			for(int gIndex = 1; (groupIndexVarName = roleElement.getAttribute("groupIndexVarName" + gIndex)) != null;){
				if(groupIndexVarName.trim().length() > 0 ) {
					groupIndexVarNames.add(groupIndexVarName);
					gIndex = gIndex + 1;
				} else {
					break;
				}
			}
			isGroupIndexVarPresent = true;
		}
		((SilkGraphicView)view).setGroupIndexVarNames(groupIndexVarNames);
		((SilkGraphicView)view).setGroupIndexVarPresent(isGroupIndexVarPresent);
	}

	/**
	 * Builds the y-axis variable list, named by the role attribute, from the text of each Var
	 * child. A Var with default=Y in any case becomes the default role variable, and the last such
	 * Var wins. A Var with both mature and immature attributes non-blank maps its text to the pair
	 * [mature, immature].
	 */
	private static void setYAxisVariables(AnalysisView view, Element yAxisVarsElement){
		String role = yAxisVarsElement.getAttribute("role");
		SilkGraphicView.VariableList varList = new SilkGraphicView.VariableList(role);
		List varElementList = XMLUtil.getChildElementsByName(yAxisVarsElement, "Var");
		int nVars = varElementList.size();
		varList.ensureCapacity(nVars);
		boolean hasMatureAndImmatureVars = false;
		Map matureAndImmatureVarsMap = new HashMap();
		for (int j = 0; j < nVars; j++) {
			List matImmatVarsList = new ArrayList(2);
			Element var = (Element)varElementList.get(j);
			String matureVar = var.getAttribute("mature");
			String immatureVar = var.getAttribute("immature");
			// The flag is reassigned for each Var, so after the loop it holds the last Var's
			// result. Example: Var A with both attributes, then Var B with neither, gives the map
			// {A: [mature, immature]} and the flag false.
			if(!isNullOrEmpty(matureVar) && !isNullOrEmpty(immatureVar)){
				hasMatureAndImmatureVars = true;
			}else{
				hasMatureAndImmatureVars  = false;
			}
			String actualVar = XMLUtil.readText(var);
			String isCurrentVar = var.getAttribute("default");
			if(isCurrentVar != null && isCurrentVar.equalsIgnoreCase("Y")){
				((SilkGraphicView)view).setDefaultRoleVarName(actualVar); 
			}
			if(hasMatureAndImmatureVars) {
				matImmatVarsList.add(matureVar); matImmatVarsList.add(immatureVar); matureAndImmatureVarsMap.put(actualVar, matImmatVarsList);
			}
			// Every Var text is added, whether or not it has mature and immature attributes.
			varList.add(actualVar);
		}
		((SilkGraphicView)view).setYAxisVariables(varList);
		((SilkGraphicView)view).setHasMatureImmatureVars(hasMatureAndImmatureVars);
		((SilkGraphicView)view).setMatureImmatureVars(matureAndImmatureVarsMap);
	}

	/*
	 * <SILKDataAction type="CHART" rbUIActionLabel="MENU_CHART" sasModule="%mdx_server.showChart"> represents a 
	 * SILK Graphic Action
	 */	
	private static SILKDataAction createSILKDataAction(Element node, Locale locale) {
		// Returns null when the element has no SILKDataAction child. Only type CHART, in any case,
		// maps to a type; other or missing types leave it null. The selection level is always
		// SINGLE, and isEnabled defaults to true.
		SILKDataAction dataAction = null;

		Element dataActionElement = XMLUtil.getChildElementByName(node, "SILKDataAction");
		if(dataActionElement != null) {
		    String type = XMLUtil.readStringAttribute(dataActionElement, "type", null);
		    SILKDataActionType dataActionType = createSILKDataActionType(type);
		    String uiLabelKey = XMLUtil.readStringAttribute(dataActionElement, "rbUIActionLabel", null);
		    String uiLabel = ResourceBundleUtil.localizeString(_rb, uiLabelKey, null);
		    String module = XMLUtil.readStringAttribute(dataActionElement, "sasModule", null);
		    List<SILKDataActionParameter> params = createSILKDataActionParameters(dataActionElement, locale);
		    boolean isEnabled = XMLUtil.readBooleanAttribute(dataActionElement, "isEnabled", true);
		    dataAction = new SILKDataAction(isEnabled, dataActionType, SILKDataActionSelectionLevel.SINGLE, uiLabel, module, params, locale);			
		}
		return dataAction;
	}

	/**
	 * Reads Parameter elements first, then VarParameter elements, numbering all of them with one
	 * running sequence. Example: two Parameters and one VarParameter get sequence numbers 1, 2 and
	 * 3. The name attribute is passed as both name and label.
	 */
	private static List<SILKDataActionParameter> createSILKDataActionParameters(Element node, Locale locale) {
		//<Parameter name="maxValues" visibility="ENABLED" type="INT"><Value label="100">100</Value></Parameter>
		List<SILKDataActionParameter> parameters = new ArrayList<SILKDataActionParameter>(2);
		List paramElements = XMLUtil.getChildElementsByName(node, "Parameter");
		int nParams = paramElements.size();
		int seqNo = 0;

		for(int i = 0; i < nParams; i++) {
			Element pElement = (Element)paramElements.get(i);
			String name = XMLUtil.readStringAttribute(pElement, "name", null);
			VisibilityType visibility = readVisibilityType(pElement);
			InputFieldType type = readInputFieldType(pElement);
			InputFieldValidator validator = readInputFieldValidator(type, pElement, locale);
			// For a Parameter, the listed values serve as both the choices and the current values.
			List values = getValues(pElement);

			SILKDataActionParameter p = new SILKDataActionParameter(++seqNo, type, name, name, values, validator);
			p.setVisibility(visibility);
			p.setCurrentValues(values);
			parameters.add(p);
		}

		paramElements = XMLUtil.getChildElementsByName(node, "VarParameter");
		nParams = paramElements.size();
		for(int i = 0; i < nParams; i++) {
			Element pElement = (Element)paramElements.get(i);
			String name = XMLUtil.readStringAttribute(pElement, "name", null);
			VisibilityType visibility = readVisibilityType(pElement);
			InputFieldType type = readInputFieldType(pElement);
			InputFieldValidator validator = readInputFieldValidator(type, pElement, locale);
			String varName = XMLUtil.readStringAttribute(pElement, "var", null);

			// A VarParameter starts with an empty value list and instead records the variable
			// named by its var attribute.
			SILKDataActionParameter p = new SILKDataActionParameter(++seqNo, type, name, name, new ArrayList(1), validator);
			p.setVisibility(visibility);
			p.setVariableName(varName);
			parameters.add(p);
		}
		return parameters;
	}

	/**
	 * An unknown or missing visibility falls back to ENABLED.
	 */
	private static VisibilityType readVisibilityType(Element pElement) {
		VisibilityType visibility = VisibilityType.fromMetaName(pElement.getAttribute("visibility"));
		if (visibility == null) {   visibility = VisibilityType.ENABLED;  }
		return visibility;
	}

	/**
	 * The element is not read; the validator depends only on the locale and the field type.
	 */
	private static InputFieldValidator readInputFieldValidator(InputFieldType type, Element pElement, Locale locale) {
		// For now, I am picking the default input validator
		InputFieldValidator validator = InputFieldValidator.createDefaultFromInputFieldType(locale, type);
		return validator;
	}

	/**
	 * An unknown or missing type falls back to FREE_TEXT.
	 */
	private static InputFieldType readInputFieldType(Element pElement){
	    InputFieldType type = InputFieldType.fromMetaName(pElement.getAttribute("type"));
	    if (type == null) { type = InputFieldType.FREE_TEXT; }
	    return type;
	}

	private static SILKDataActionType createSILKDataActionType(String type) {
		SILKDataActionType dataActionType = null;
		if ( (type != null) && (type.equalsIgnoreCase("CHART")) ) {
			dataActionType =  SILKDataActionType.CHART;
        }
		return dataActionType;   
	}

	/**
	 * True for null, empty or whitespace-only text. Example: a string of two spaces gives true,
	 * and a space-padded a gives false.
	 */
	private static boolean isNullOrEmpty(String value){
		boolean isNullOrEmpty = true;
		if ((value != null) && (value.trim().length() > 0)){
			isNullOrEmpty = false;
		}
		return isNullOrEmpty;
	}

	private static AnalysisViewFilterControlType getAnalysisViewFilterControlType(Element node) {
		String cntlTypeStr = node.getAttribute("cntl");
		if ("SLIDER".equals(cntlTypeStr)) {   return AnalysisViewFilterControlType.SLIDER;  }
		else if ("CHECKBOX".equals(cntlTypeStr)) {  return AnalysisViewFilterControlType.CHECKBOX;  }
		else if ("RADIO_BTN".equals(cntlTypeStr)) { return AnalysisViewFilterControlType.RADIO_BTN;  }
		else { throw new IllegalArgumentException("Unrecognized Analysis View Control Type: " + cntlTypeStr);  }
	}

	/**
	 * Maps layoutOrientation to 0 only for exactly horizontal, and to 1 for everything else,
	 * including vertical, an absent attribute or a different case such as Horizontal.
	 */
	private static int getCompositeViewLayoutOrientation ( Element node ) {

		// 0 = horizontal, 1 = vertical (default)
		String layoutOrientationStr = node.getAttribute("layoutOrientation");
		int layoutOrientation;
		if ( "horizontal".equals(layoutOrientationStr) ) {
			layoutOrientation = 0;
		} else if ( "vertical".equals(layoutOrientationStr) ) {
			layoutOrientation = 1;
		} else { layoutOrientation = 1; }
		return layoutOrientation;
	}

	private static AnalysisViewSelectionHandlerActionType getAnalysisViewSelectionHandlerActionType(Element node) {
		
		String actionType = node.getAttribute("handlerAction");
		if ("SHOW_VIEW".equals(actionType)) { return AnalysisViewSelectionHandlerActionType.SHOW_VIEW; }
		else if("FILTER_VIEW".equals(actionType)) { return AnalysisViewSelectionHandlerActionType.FILTER_VIEW; }
		else { throw new IllegalArgumentException("Unrecognized Analysis View Selection Listener Action Type: " + actionType);  }
	}

	/**
	 * Matches dataRangeMerge exactly and case-sensitively against X, Y, Z or ALL; any other value,
	 * including an absent attribute or a lowercase x, gives NONE.
	 */
	private static DataRangeMergeType getDataRangeMergeType(Element node){

	    String type = node.getAttribute("dataRangeMerge");
	    if("X".equals(type)){
			return DataRangeMergeType.X;
	    }else if("Y".equals(type)){
	    	return DataRangeMergeType.Y;
	    }else if("Z".equals(type)){
	    	return DataRangeMergeType.Z;
	    }else if("ALL".equals(type)){
	    	return DataRangeMergeType.ALL;
	    }
	    return DataRangeMergeType.NONE;

	}
	
	/**
	 * The where clause is applied as-is, so a missing attribute sets an empty string, and the cast
	 * needs the view to be a StandardTableView. The table's data action, if any, is then added
	 * just as for graph views.
	 */
	private static void setCommonTableViewAttributes(AnalysisView view, Node node, Locale locale) {
		String whereClause = ((Element)node).getAttribute("whereClause");
		((StandardTableView) view).setWhereClause( whereClause);
		
		/*
		 * <SILKDataAction type="CHART" rbUIActionLabel="MENU_CHART" sasModule="%mdx_server.showChart"> represents a 
		 * SILK Graphic Action
		 */	
		SILKDataAction dataAction = createSILKDataAction((Element)node, locale);
		((DataView)view).addDataActions(dataAction);
	}

	/**
	 * Applies hidden columns and sort columns to a DataView. Hidden columns are set only when
	 * HiddenColumnVariables exists, as the text of each Var child in order.
	 */
	private static void setCommonDataViewAttributes(AnalysisView view, Node node) {

		//processing hidden columns
		Element hiddenColVarsElement = XMLUtil.getChildElementByName((Element)node, "HiddenColumnVariables" );

		if (hiddenColVarsElement != null) {
			List hiddenColVarsElementList = XMLUtil.getChildElementsByName(hiddenColVarsElement, "Var" );
			int nVars = hiddenColVarsElementList.size();
			List hiddenColVars = new ArrayList(nVars);
			for(int j = 0; j < nVars; j++) {
				Element var = (Element)hiddenColVarsElementList.get(j);
				hiddenColVars.add(XMLUtil.readText(var));
			}						
			//apply hidden columns to the view model
			((DataView)view).setHiddenColumnVariables(hiddenColVars);	
		}
		//End processing hidden columns	
			
		//Sort Data
		List sortColElements = XMLUtil.getChildElementsByName((Element)node, "SortColumn" );
		if (sortColElements != null){
			// The TreeSet sorts and removes duplicates using SortColumnInfo's own ordering, so the
			// list passed on follows that ordering rather than document order; with no comparator
			// given, SortColumnInfo must be Comparable or add throws ClassCastException.
			TreeSet sortColumns = new TreeSet();
			for (int index=0; index < sortColElements.size(); index++){
				Element sortColName = (Element) sortColElements.get(index);
				String columnName = sortColName.getAttribute("name");
				if (columnName != null) {
					SortDirection sortDir = getSortDirection(sortColName.getAttribute("direction"));
					int order = getSortOrder(sortColName.getAttribute("order"));
					// Entries whose order is missing or not an integer are dropped. Example:
					// name=CLAIMS, direction=asc, order=1 gives an ascending entry with order 1,
					// while the same element without order is skipped.
					if (order != -1){
						SortColumnInfo cInfo = new SortColumnInfo(columnName, sortDir, order);
						sortColumns.add(cInfo);
					}
				}
				
			}
			((DataView)view).setSortColumns(new ArrayList(sortColumns));
		}
	}
	
	/**
	 * Parses the order text, and any failure gives -1, which the caller treats as absent: null, an
	 * empty string from a missing attribute, or first. Example: 2 gives 2.
	 */
	private static int getSortOrder(String value) {
		int order = -1;
		try{
			order= new Integer(value);
		}catch(Exception e){
			order = -1;
		}
		
		return order;
		}
	
	/**
	 * Only Asc, in any case, gives ASCENDING; every other value, including null, empty or
	 * ascending, gives DESCENDING.
	 */
	private static SortDirection getSortDirection(String value) {
		SortDirection result = SortDirection.DESCENDING;
		if (value != null) {
			if (value.equalsIgnoreCase("Asc"))
				result = SortDirection.ASCENDING;
		}
		return result;
	}

	/**
	 * Looks the key up in the current document's bundle and passes the caller's default on to
	 * ResourceBundleUtil.
	 */
	private static String localizeString(String rbKey, String defaultValue){
		return ResourceBundleUtil.localizeString(_rb, rbKey, defaultValue);
	}
	
	/*
	 * Builds the table metadata (library, table, columns, pagination and
	 * table actions) for each Table element.
	 */
	private static List getTableMetadata(Element node, Locale locale) {
		// A Table is kept only when it has both sasLibref and tableName; otherwise it is skipped
		// without a message. The library and table labels default to those names and rowCount to
		// 0, and the optional id becomes an ID without the clone prefix.
		List tableElements = XMLUtil.getChildElementsByName(node, "Table");
		int nTables = tableElements.size();
		List tableMetaList = new ArrayList(nTables);
		for (int i = 0; i < nTables; i++ ) {
			Element tElement = (Element)tableElements.get(i);
			String id = XMLUtil.readStringAttribute(tElement, "id", null);
			ID uniqueTableId = null;
			if(id != null) {
				uniqueTableId = new ID(id);
			}
			String sasLibRef = XMLUtil.readStringAttribute(tElement, "sasLibref", null);
			if ( sasLibRef != null ) {
				String libLabel = XMLUtil.readStringAttribute(tElement, "libLabel", sasLibRef);
				String tableName = XMLUtil.readStringAttribute(tElement, "tableName", null);
				if ( tableName != null ) {
					String tableLabel = XMLUtil.readStringAttribute(tElement, "tableLabel", tableName);
					int rowCount = XMLUtil.readIntegerAttribute(tElement, "rowCount", 0);
					List columnElements = XMLUtil.getChildElementsByName(tElement, "Column");
					int nColumns = columnElements.size();
					List columnMetaList = new ArrayList(nColumns);
					for (int j = 0; j < nColumns; j++) {
						Element cElement = (Element)columnElements.get(j);
						int columnIndex = XMLUtil.readIntegerAttribute(cElement, "index", 0);
						// A column needs a positive index and a name, and a missing index reads as
						// 0, which drops the column. Example: index=0 or no index skips it, while
						// index=2 with name=CLAIM_ID keeps it.
						if ( columnIndex > 0) {
							String columnName = XMLUtil.readStringAttribute(cElement, "name", null);
							if (columnName != null) {
								String columnLabel = XMLUtil.readStringAttribute(cElement, "label", columnName);
								String columnTypeMetaName = XMLUtil.readStringAttribute(cElement, "type", InputFieldType.FREE_TEXT.getMetaName() );
								// An unknown type name falls back to FREE_TEXT; the validator is
								// built from that type, the locale and the optional format
								// pattern, and the search options come from the same type.
								InputFieldType columnType = InputFieldType.fromMetaName(columnTypeMetaName);
								if(columnType == null)
									columnType = InputFieldType.FREE_TEXT;

								boolean isPreformatEnabled = XMLUtil.readBooleanAttribute(cElement, "isPreformatEnabled", false);

								InputFieldValidator validator = null;
								String sasFormatPattern = XMLUtil.readStringAttribute(cElement, "format", null);
								validator = InputFieldValidator.createDefaultFromInputFieldType(locale, columnType, sasFormatPattern);

								boolean isKey = XMLUtil.readBooleanAttribute(cElement, "isKey", false);
								// Defaults: not a key, visible and not sparse, with preformatting
								// already defaulted to off above.
								boolean isVisible = XMLUtil.readBooleanAttribute(cElement, "isVisible", true);
								boolean isSparse = XMLUtil.readBooleanAttribute(cElement, "isSparse", false);
								List searchOptions = CollectionsUtil.arrayToList(SearchOption.getSearchOptionsByInputFieldType(columnType));
								DefaultTableColumnMetadata cm = new DefaultTableColumnMetadata(columnName, columnLabel, columnType, validator, searchOptions, isKey, columnIndex);
								cm.setPreformatEnabled(isPreformatEnabled);
								cm.setIsVisible(isVisible);
								cm.setIsSparse(isSparse);
								// An optional BarCell child adds bar rendering settings, and the
								// column type decides how its min and max text is normalized.
								Element barCellElement = XMLUtil.getChildElementByName(cElement,"BarCell");
								if (barCellElement != null){
									TableBarCellMetadata barCellMetadata =  createTableBarCellMetadata(barCellElement, columnType);
									cm.setTableBarCellMetadata(barCellMetadata);
								}
								columnMetaList.add(cm);
							}
						}
					}
					DefaultLibraryDescriptor ld = new DefaultLibraryDescriptor(sasLibRef, libLabel);
					DefaultTableDescriptor td = new DefaultTableDescriptor(ld, uniqueTableId, tableName, tableLabel);
					// The page size comes from Configuration for this table descriptor and is
					// combined with the declared rowCount.
					DefaultPagination p = new DefaultPagination(rowCount, Configuration.getPageSize(td));
					DefaultTableMetadata tm = new DefaultTableMetadata(td, columnMetaList, p);
					// Macro table actions are read from the Table element and attached; invalid
					// ones are dropped inside getTableActions.
					List tableActions = getTableActions(tElement, locale);
					tm.setTableActions(tableActions);
					tableMetaList.add(tm);
				}
			}
		}
		return tableMetaList;
	}

	/**
	 * Builds bar-cell settings from the min and max display values, the fillGradient flag (default
	 * false) and the red, green and blue attributes of the Color child, each defaulting to 0. For
	 * floating point columns, a min or max without a dot gets a .0 suffix.
	 */
	private static TableBarCellMetadata createTableBarCellMetadata(Element barCellElement, InputFieldType columnType) {
		String formattedMinColValue = XMLUtil.readStringAttribute(barCellElement, "formattedMinColVal", null);
		String formattedMaxColValue = XMLUtil.readStringAttribute(barCellElement, "formattedMaxColVal", null);
		if (columnType != null && InputFieldType.isFloatingPointType(columnType)) {		
			formattedMinColValue = convertToDecimal(formattedMinColValue);
			formattedMaxColValue = convertToDecimal(formattedMaxColValue);
		}
		boolean hasColorGradient = XMLUtil.readBooleanAttribute(barCellElement, "fillGradient", false);
		Element colorElement = XMLUtil.getChildElementByName(barCellElement, "Color");
		int red = XMLUtil.readIntegerAttribute(colorElement,"red", 0);
		int green = XMLUtil.readIntegerAttribute(colorElement, "green", 0);
		int blue = XMLUtil.readIntegerAttribute(colorElement, "blue", 0);
		RGBColorModel colorModel = new RGBColorModel(red, green, blue, hasColorGradient);
		TableBarCellMetadata barCellMetadata = new DefaultTableBarCellMetadata(colorModel, formattedMinColValue, formattedMaxColValue);
		return barCellMetadata;
	}
	
	private static String convertToDecimal(String value) {
		//append the missing trailing ".0" if the given value does not have any dot in it
		if(value!= null && value.indexOf(".") == -1){
			value = value + ".0";
		}
		return value;	
	}

	/*
	 * Populates Table Action object(s) from the input parameters given
	 * along with corresponding TableActionParameter object(s).
	 * One tableAction can have one or more parameters
	 */
	private static List getTableActions(Element node, Locale locale) {
		// Each MacroTableAction needs a menu label and s_module. When either is null,
		// localizeString having yielded null for the label, a message goes to standard error and
		// only that action is skipped.
		List actionElements = XMLUtil.getChildElementsByName(node, "MacroTableAction");
		int nActions = actionElements.size();
		List tableActions = new ArrayList(nActions);
		for (int i = 0; i < nActions; i++) {
			Element aElement = (Element)actionElements.get(i);
			String dialogTitle = localizeString(aElement.getAttribute("rbDialogTitle"), null);
			String headerLabel = localizeString(aElement.getAttribute("rbHeaderLabel"), null);
			String menuItemLabel = localizeString(aElement.getAttribute("rbMenuItem"), null);
			// The scope comes from fromMetaName and is passed on as returned, with no fallback
			// here.
			TableActionScope scope = TableActionScope.fromMetaName( aElement.getAttribute("scope"));
			String s_module = XMLUtil.readStringAttribute(aElement, "s_module", null);
			if (menuItemLabel == null || s_module == null) {
				System.err.println("TableAction element must have rbMenuItem and s_module.");
				continue;
			}
			ArrayList parameters = new ArrayList();
			ArrayList hiddenParameters = new ArrayList();
			// Parameters are split into visible and hidden lists before the dialog checks below.
			loadParameters(aElement, parameters, hiddenParameters, locale);
			// A dialog title and header label are required only when at least one parameter is not
			// hidden; actions whose parameters are all hidden, or that have none, need only the
			// menu label and module.
			if ( !parameters.isEmpty() && DefaultTableAction.containsNonHiddenParameters(parameters) ) {
					if ( (dialogTitle == null) || (headerLabel == null)) {
						System.err.println("TableAction element must have rbDialogTitle and rbHeaderLabel when it has one or more non-hidden Parameter elements.");
						continue;
					}
			}
			MacroTableAction action = new MacroTableAction(dialogTitle, headerLabel, menuItemLabel, scope, parameters, hiddenParameters, s_module);
			tableActions.add(action);
		}
		return tableActions;
	}

		/*
	 * Populates buffered Parameter objects from input parameters.
	 */
	private static void loadParameters(Element node, List parameters, List hiddenParameters , Locale locale){
		// Reads Parameter children into the two lists, with one running sequence number across
		// both. The label comes from rbLabel through the bundle, with the name as the default.
		List paramElements = XMLUtil.getChildElementsByName(node, "Parameter");
		int nParams = paramElements.size();
		int seqNo = 0;
		for (int i = 0; i < nParams; i++ ) {
			Element pElement = (Element)paramElements.get(i);
			String name = XMLUtil.readStringAttribute(pElement, "name", null);
			String label = localizeString(pElement.getAttribute("rbLabel"), name);
			VisibilityType visibility = VisibilityType.fromMetaName( pElement.getAttribute("visibility"));
			if ( visibility == null) {  visibility = VisibilityType.ENABLED;  }
			InputFieldType type = InputFieldType.fromMetaName(pElement.getAttribute("type"));
			InputFieldValidator validator = InputFieldValidator.createDefaultFromInputFieldType(locale, type);
			if (type == null) {  type = InputFieldType.FREE_TEXT;  }
			if (name == null || (label == null && VisibilityType.HIDDEN.equals(visibility) ) ) {
				System.err.println("Parameter element must have a name attribute and, if it is not HIDDEN, an rbLabel attribute.");
				break;
			}
			List values = getValues(pElement);
			TableActionParameter p = new TableActionParameter(++seqNo, type, name, (label != null) ? label : name, values, validator);
			p.setVisibility(visibility);
			// Hidden parameters also get their listed values as current values, while visible ones
			// carry them only as choices.
			if( VisibilityType.HIDDEN.equals(visibility) ) {
				hiddenParameters.add( p);
				p.setCurrentValues( values);
			}  else {  parameters.add( p);  }
		}
	}

	/*
	 * Populates InputFieldValue objects from input parameters.
	 */
	private static List getValues( Element param ){

		// Each Value child becomes an InputFieldValue of its text, labelled by its label attribute
		// or else by the text itself. Example: a Value with label=100 and text 100 gives value 100
		// with label 100. Values whose text reads as null are skipped.
		List valueElements = XMLUtil.getChildElementsByName(param, "Value");
		int nValues = valueElements.size();
		List values = new ArrayList(nValues);
		for ( int i = 0; i < nValues; i++ ) {
			Element vElement = (Element)valueElements.get(i);
			String actualValue = XMLUtil.readText(vElement);
			if ( actualValue != null ) {
				String label = XMLUtil.readStringAttribute(vElement, "label", actualValue);
				InputFieldValue value = new InputFieldValue(actualValue, label);
				values.add(value);
			}
		}
		return values;
	}

	/**
	 * Private, so the class is used only through its static parse method.
	 */
	private AnalysisViewParser() { }
}
