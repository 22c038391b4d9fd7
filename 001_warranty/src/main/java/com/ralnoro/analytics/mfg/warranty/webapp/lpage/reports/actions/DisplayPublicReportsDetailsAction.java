package com.ralnoro.analytics.mfg.warranty.webapp.lpage.reports.actions;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.RetrievalFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.RetrievalFilterType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserIdentity;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.WarrantyAnalysisApplication;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.ReportDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.ReportWorkspaceProxy;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.actions.BaseAction;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.reports.model.ReportsSortableTableModelAdapter;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.user.UserManager;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.util.Log;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.util.WebUtil;
import com.ralnoro.swing.models.SortableTableModelAdapter;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.table.DefaultTableModel;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Retrieves the public reports for the specified category and table model for 
 * presentation by the public reports tile on the workbench page.
 * 
 *         
 */
public class DisplayPublicReportsDetailsAction extends BaseAction 
{
	//constants

	public static final int REPORT_NAME_COL = 2;
	/**
	 * Column indices into the table built by getPublicReportColumnNames. Each must equal that
	 * column's position in the names array. Columns 0 and 1 have no constant.
	 */
	public static final int REPORT_ID_COL = 3;
	public static final int DESCRIPTION_COL = 4;
	public static final int CATEGORIES_COL = 5;
	public static final int DATA_SELECTION_NAME_COL = 6;
	public static final int ANALYSIS_TYPE_COL = 7;
	public static final int CREATED_DATE_COL = 8;
	public static final int OWNER_COL = 9;
	public static final int AUTO_UPDATE_COL = 10;
	public static final int STATUS_COL = 11;
	public static final int PUBLISHED_COL = 12;
  

	/**
	 * Separator used to join a report's categories into one cell.
	 */
	private static final String CATEGORY_DELIMITER = ", ";
  
	/**
	 * Retrieves the public reports for the specified category and creates
	 * the SortableTableModelAdapter for presentation by the public reports 
	 * tile on the workbench page.
	 * 
	 *     @param mapping - should not be null.
	 *     @param actionForm - may be null
	 *     @param request - should not be null.
	 *     @param response - may be null.
	 *     @return - an ActionForward.
   * 
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,
	                              HttpServletResponse response) throws Exception
	{
		try
		{
		  // get the selected report category
		  String selectedCategory = getSelectedCategory(request);
		  
		  // The category is logged before the null check, so an absent category is logged as
		  // "null".
		  Log logger = Log.getInstance(this.getClass().getName());
		  logger.debug("selected Category [" + selectedCategory + "]");
		  // A missing category fails before any server call is made.
		  if(selectedCategory == null)
		  {
		  	String sResource = "PublicReportsList.exception.noCategory.txt";
		    throw new Exception(WebUtil.getStringResource(sResource, request));
		  }
      
		  // A missing user manager throws a NullPointerException here, which is routed to
		  // STANDARD_ERROR.
		  UserManager userManager = (UserManager)request.getSession().getAttribute( "com.ralnoro.analytics.mfg.warranty.webapp.warrantyAnalysisUserManager" );
		  WarrantyAnalysisApplication warrantyAnalysisApplication = userManager.getWarrantyAnalysisAplication();
		  if(warrantyAnalysisApplication == null)
		  {
		    String sResource = "EmergingIssuesList.error.SWAServerDown.txt";
		    throw new Exception( WebUtil.getStringResource(sResource, request));
		  }

			// grab the reportworkspace instance from swa api	   	
			ReportWorkspaceProxy reportWorkspaceProxy = warrantyAnalysisApplication.getReportWorkspace(); 	   	
			// didn't get the report workspace instance, throw exception
			if ( reportWorkspaceProxy == null )
			{
				String sResource = "PublicReportList.error.NoReportWorkspace.txt";
				throw new Exception( WebUtil.getStringResource(sResource, request ));
			}
			
			// populate the public reports table
			loadPublicReportsDetails(reportWorkspaceProxy, request, selectedCategory);		  
			// The forward is chosen only after the table is in the session, so both target views
			// see the new model.
			String forwardName = getForwardName(request);
			return mapping.findForward( forwardName );
		}
		catch(Exception e)
		{
			request.setAttribute( "standardException", e );
				return mapping.findForward( "STANDARD_ERROR" );
		}
	}
	
	  /**
	   * Determines the struts forward value based on whether
	   * the public reports category has changed or not.
	   *  
	   * @param request - should not be null
	   * @return - a String
	   */
	  private String getForwardName(HttpServletRequest request) 
	  {
	    String hasCategoryChanged = request.getParameter("publicReportsCategoryChangedFlag");
	    String forwardName = null;
	    // The flag is compared case-insensitively. A missing flag or any value other than "true"
	    // gives STANDARD_DISPLAY.
	    if( hasCategoryChanged != null && hasCategoryChanged.equalsIgnoreCase("true"))
	    {
	      forwardName = "FILTER_ACTION";
	    }
	    else
	    {
	      forwardName = "STANDARD_DISPLAY";
	    }
	    return forwardName;
	  }

  /**
	 * Retrieves the public reports for the specified category and creates
	 * the SortableTableModelAdapter for presentation by the public reports 
	 * tile on the workbench page.
	 * 
	 *     @param reportWorkspaceProxy - should not be null.
	 *     @param selectedCategory - should not be null.
	 *     @param request - should not be null.
	 * 
	 * @throws WarrantyException
	 */
	private void loadPublicReportsDetails(ReportWorkspaceProxy reportWorkspaceProxy, HttpServletRequest request, String selectedCategory) throws WarrantyException
	{
		// get the report table model
		DefaultTableModel publicReportsTable = getPublicReportsTable(reportWorkspaceProxy, selectedCategory, request);
		
		// create sortable table model and stash in session
		setPublicReportsDetails(request, publicReportsTable);
	}
  
	  /**
	   * Creates the sortable table model and stashes it and the
	   * original table model in the session.
	   * 
	   *  @param request - should not be null.
	   *  @param publicReportsTable - should not be null.
	   */
	  private void setPublicReportsDetails(HttpServletRequest request, DefaultTableModel publicReportsTable)
	  {
	    Locale locale = getLocale(request);  	
	    
		// create new  SortableTableModelAdapter
		SortableTableModelAdapter newSortableTabel = new ReportsSortableTableModelAdapter(publicReportsTable, locale);
	
		// The sortable adapter and the unsorted model are both kept, under separate session keys.
		setSession(request, "public_reports_table_model", newSortableTabel);
		// This is the same DefaultTableModel instance that the adapter above wraps.
		setSession(request, "PublicReportsOriginalTableModel", publicReportsTable);
	  }
	
	
	/**
	 * Gets the publicReports data and builds the table model.
	 * 
	 *     @param reportWorkspaceProxy - should not be null.
	 *     @param selectedCategory - should not be null.
	 *     @param request - should not be null.
	 *     @throws WarrantyException
	 * 
	 */
	private DefaultTableModel getPublicReportsTable(ReportWorkspaceProxy reportWorkspaceProxy, String selectedCategory, HttpServletRequest request) throws WarrantyException
	{
		 //make the data and column mapping.

		 // publicReports table's will have the same columns
		 String[] columnNames = getPublicReportColumnNames(request);
		 
		 // Thirteen names, so every row gets 13 cells, indexed 0 to 12.
		 int noOfColumns = columnNames.length;

		 Object[][] publicReportsData = getPublicReportsTableData(reportWorkspaceProxy, selectedCategory, noOfColumns, request);

		 //build table
		 DefaultTableModel publicReportTable = new DefaultTableModel(publicReportsData, columnNames);
				
		 return publicReportTable;
	}
  
	/**
	 * Returns an array of column names for the public reports table.
	 * 
	 *     @param request - should not be null.
	 *     @return String[]
	 *
	 */
	private String[] getPublicReportColumnNames(HttpServletRequest request)
	{
		// The first three headers are fixed keys, not localized text. The trailing index comments
		// must stay aligned with the *_COL constants.
		String columnNames[] = {"ViewPDF",       //0
					  "ViewHTML",              //1
					  "ReportName",            //2
					  WebUtil.getStringResource("publicReportsTable.reportIdColumn.label.txt", request),              //3
					  WebUtil.getStringResource("publicReportsTable.descriptionColumn.label.txt", request),           //4
					  WebUtil.getStringResource("publicReportsTable.categoriesColumn.label.txt", request),            //5
					  WebUtil.getStringResource("publicReportsTable.dataSelectionNameColumn.label.txt", request),     //6
					  WebUtil.getStringResource("publicReportsTable.analysisTypeColumn.label.txt", request),          //7
					  WebUtil.getStringResource("publicReportsTable.createdDateColumn.label.txt", request),           //8
					  WebUtil.getStringResource("publicReportsTable.ownerColumn.label.txt", request),                 //9
					  WebUtil.getStringResource("publicReportsTable.autoUpdateColumn.label.txt", request),            //10
					  WebUtil.getStringResource("publicReportsTable.statusColumn.label.txt", request),                //11
					  WebUtil.getStringResource("publicReportsTable.publishedColumn.label.txt", request)               //12
					  };
	    
		return columnNames;
	}
  
	  /**
	   * Returns a 2d array of the public reports data for the specified category.
	   * 
	   *     @param reportWorkspaceProxy - should not be null.
	   *     @param selectedCategory - should not be null.
	   *     @param noOfColumns - the number of columns in the table.
	   *     @param request - should not be null.
	   *     @return Object[][], or null if there are no reports.
	   *   
	   *   @throws WarrantyException 
	   */
	  private Object[][] getPublicReportsTableData(ReportWorkspaceProxy reportWorkspaceProxy, String selectedCategory, int noOfColumns, HttpServletRequest request) throws WarrantyException
	  {
		
	    List publicReports = null;
	    // Only "AllReports" (shared reports) and "MyReports" (reports the user owns) are
	    // recognized, after trimming and ignoring case. Any other category leaves the list null.
	    if(selectedCategory.trim().equalsIgnoreCase("AllReports"))
	    {
	      publicReports = reportWorkspaceProxy.getReports(new RetrievalFilter(RetrievalFilterType.SHARED));
	    }
	    else if(selectedCategory.trim().equalsIgnoreCase("MyReports"))
	    {
	      publicReports = reportWorkspaceProxy.getReports(new RetrievalFilter(RetrievalFilterType.I_OWN));
	    }

	    Object[][] publicReportsData = null;
	    // A null or empty report list returns null. DefaultTableModel treats null data as zero
	    // rows while keeping the 13 headers.
	    if(publicReports != null && publicReports.size() > 0)
	    {
	      publicReportsData = new Object [publicReports.size()][noOfColumns];
    
	      Iterator publicReportsIterator = publicReports.iterator();
	      int publicReportRowIndex = 0;
		  // Rows follow the order in which the proxy returns the reports.
		  while(publicReportsIterator.hasNext())
			{
			  // Each element must be a ReportDescriptor, or the cast throws and execute forwards
			  // to STANDARD_ERROR.
			  ReportDescriptor reportDescriptor = (ReportDescriptor) publicReportsIterator.next();
			  for (int publicReportColumnIndex = 0; publicReportColumnIndex < noOfColumns; publicReportColumnIndex++)
			  {
	        publicReportsData[publicReportRowIndex][publicReportColumnIndex] =  getColumnValue(reportDescriptor, publicReportColumnIndex, request );
			  }								
	        
			  publicReportRowIndex++;
			}
    }
	  return publicReportsData;
	}

	/**
	 * Gets the value for a cell based on the object and column index.
	 * 
	 *     @param obj - should not be null.
	 *     @param colIndex - may be any int that is a valid column index.
	 *     @param request - should not be null.
	 *     @return Object
	 * 
	 */
	public Object getColumnValue( Object obj, int colIndex, HttpServletRequest request)
	{
		Object rval = null;
		// The locale is read from the "user.locale" request attribute and is used only by the
		// auto-update and status columns.
		Locale locale = (Locale)request.getAttribute("user.locale"); 
		
		ReportDescriptor report = (ReportDescriptor)obj;
    
		switch (colIndex)
		{
			// Columns 0 and 1 (ViewPDF, ViewHTML) both carry the ID's internal representation.
			// Column 3 carries the ID object itself.
			case 0:
			case 1 : rval = report.getId().getInternalRep();
			         break;
			case REPORT_NAME_COL   : rval =  report.getName(); 
									break;
			case REPORT_ID_COL     : rval =  report.getId();
										  break;
			case DESCRIPTION_COL   : rval = report.getDescription();
									 		  break;
			case CATEGORIES_COL    : rval = WebUtil.concatenate(report.getReportCategories(), CATEGORY_DELIMITER); 
									 		  break;
			case DATA_SELECTION_NAME_COL :  rval =  report.getDataFilterName();
			                                 break;
			case ANALYSIS_TYPE_COL :  rval = report.getAnalysisType();
			                          break;
			case CREATED_DATE_COL :  rval = report.getCreateDate();
			                         break;
			// Each report must have an owner. A null owner throws, and the whole request goes to
			// STANDARD_ERROR.
			case OWNER_COL :  UserIdentity uIden = report.getOwner(); 
			                  rval = uIden.getUserDisplayName();
			                  break;
			case AUTO_UPDATE_COL:	rval = report.getAutoUpdateType().toString(locale);
		  	                         break;
			case STATUS_COL:  rval = report.getStatus().toString(locale);
			                         break;
			case PUBLISHED_COL:     								  
										// Defaults to the published label and switches to
										// not-published only when the report is not shared.
										rval = WebUtil.getStringResource("publicReportsTable.published.txt", request);
										if (!report.getIsShared())
										{
											rval = WebUtil.getStringResource("publicReportsTable.notPublished.txt", request);
										}
	    									break;
			// Any index outside 0 to 12 yields null.
			default:
										break;
		}
	   return rval;
	}
  
	  /**
	   * Retrieves the name of the selected public reports category for table retrieval.
	   * 
	   * @param request - should not be null.
	   * @return String --- the selected category, or null.
	   */
	  private String getSelectedCategory(HttpServletRequest request)
	  {
	    // Returns null when the "publicReportCategories" value is absent, and execute then rejects
	    // the request.
	    String selectCategory = getValue(request, "publicReportCategories");
	   
	    return selectCategory;
	  }

}
