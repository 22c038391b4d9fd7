package com.ralnoro.analytics.mfg.warranty.webapp.lpage.messages.actions;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.WarrantyAnalysisApplication;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.message.client.MessageManagerProxy;
import com.ralnoro.analytics.mfg.warranty.coreapi.message.client.NewsItem;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.DefaultDataComparator;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.actions.BaseAction;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.user.UserManager;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.util.WebUtil;
import com.ralnoro.swing.models.SortableTableModelAdapter;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.table.DefaultTableModel;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Manages the messages and warehouse refresh messages shown on the side page.
 * 
 */
public class MessagesAction extends BaseAction
{
	/**
	 * Displays the list of messages on the side tile of the welcome page.
	 * 
	 *   @param mapping - should not be null.
	 *   @param actionForm - may be null.
	 *   @param request - should not be null.
	 *   @param response - may be null.
	 *   @return - an ActionForward
	 *   @throws Exception.
	 * 
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,
		                          HttpServletResponse response) throws Exception
	{
	   // Every failure below is caught and sent to STANDARD_ERROR, including a missing user
	   // manager in the session.
	   try
	   {
		   	UserManager userManager = (UserManager)request.getSession().getAttribute( "com.ralnoro.analytics.mfg.warranty.webapp.warrantyAnalysisUserManager" );
		   	WarrantyAnalysisApplication warrantyAnalysisApplication = userManager.getWarrantyAnalysisAplication();
		   	if(warrantyAnalysisApplication == null)
		   	{
		   		String sResource = "EmergingIssuesList.error.SWAServerDown.txt";
		   		throw new Exception( WebUtil.getStringResource(sResource, request));
		   	}
	   	
		   	// grab the messagemanager instance from swa api	   	
		   	MessageManagerProxy proxy = warrantyAnalysisApplication.getMessageManager(); 	   	
		   	// didn't get the messagemanager, throw exception
		   	if ( proxy == null )
			{
				String sResource = "MessageManager.error.NoMessageManagerProxy.txt";
				throw new Exception( WebUtil.getStringResource(sResource, request ));
			}
			
			// get news items
			loadMessages(request, proxy);
			
			// get warehouse refresh messages
			loadWareHouseRefreshMessages(request, proxy);
		}
		catch(Exception e)
		{
			// The exception is kept under "standardException" for the error view.
			setRequest( request, "standardException", e );
			return mapping.findForward( "STANDARD_ERROR" );
		}
		
	   	return mapping.findForward( "STANDARD_DISPLAY" );
	}
   
  /**
    * Gets the list of warehouse refresh items from the MessageManager, transforms
    * them into a sortable table model, and stashes the result in the session.
    * 
    * @param request - should not be null.
    * @param proxy - should not be null.
    * @throws WarrantyException
    */
  private void loadWareHouseRefreshMessages(HttpServletRequest request, MessageManagerProxy proxy) throws WarrantyException
  {
	// get the list of warehouse refresh items
	List dataWarehouseRefreshItems = proxy.getWarehouseRefreshItems();
	  
	// convert to a sortable table model
	SortableTableModelAdapter dataWarehouseRefreshItemsModel = getWarehouseRefreshNewsTableModel(dataWarehouseRefreshItems, request);
		
	// stash the warehouse refresh list in the session
	setSession(request, "AppWarehouseRefreshMessages", dataWarehouseRefreshItemsModel);
  }


  /**
   * Transforms the list of warehouse refresh items into a sortable table model. 
   *  
   * @param dataWarehouseRefreshItems - may be null.
   * @param request - should not be null.
   * @return - a SortableTableModelAdapter, or null if the dataWarehouseRefreshItems list is null.
   */
  private SortableTableModelAdapter getWarehouseRefreshNewsTableModel(List dataWarehouseRefreshItems, HttpServletRequest request)
  {
	// Stays null when the item list is null. An empty list still yields a model with three headers
	// and zero rows.
	SortableTableModelAdapter result =  null;
	// The locale comes from the "user.locale" request attribute, not from getLocale. It is null
	// when that attribute is absent, and it is passed to the comparator unchanged.
	Locale locale = (Locale)request.getAttribute("user.locale");
	  
	// convert to a sortable table model
	if ( dataWarehouseRefreshItems != null )
	{
		
		int rowSize          = dataWarehouseRefreshItems.size();

		// Three columns: id, creation date and expiration date. This order must match the three
		// column names below.
		Object[][] rows      = new Object[rowSize][3];

	  	NewsItem news          =  null;
		for (int rowIndex = 0; rowIndex < rowSize; rowIndex++)
		{
		  // Each element must be a NewsItem, or the cast throws and the request goes to
		  // STANDARD_ERROR.
		  news =  (NewsItem)dataWarehouseRefreshItems.get(rowIndex);
		  rows[rowIndex][0] = news.getId();	
		  rows[rowIndex][1] = news.getCreationDate();
		  rows[rowIndex][2] = news.getExpirationDate();
		}
	   String colName        =  WebUtil.getStringResource("MessagesAction.Messages.dataSourceID.txt", request);
	   String colName2       =  WebUtil.getStringResource("MessagesAction.Messages.warehouseRefresh.txt", request);
	   String colName3       =  WebUtil.getStringResource("MessagesAction.Messages.MessagesView.etlRefresh.txt", request);
		
		
		String[] colNames = {colName, colName2, colName3};
		DefaultTableModel model = new DefaultTableModel(rows, colNames);
		result = new SortableTableModelAdapter(model);

		DefaultDataComparator comparator = new DefaultDataComparator(locale);
	
	// set the comparators		
		setColumnComparator(result, comparator);
		  
	}

	return result;
  }
	 /**
	   * Gets the news from the messagemanager, creates a SortableTableModelAdapter of 
	   * the news, and stashes it in the session.
	   *  
	   * @param request - should not be null.
	   * @param proxy - should not be null.
	   * @throws WarrantyException
	   * 
	   */
  	private void loadMessages(HttpServletRequest request, MessageManagerProxy proxy) throws WarrantyException
	{	
  		List newsItems = proxy.getNews();
  		SortableTableModelAdapter news = getNewsTableModel(newsItems, request);   	
		setSession(request, "AppMessages", news);		
	}

	/**
	 * Turns the list of <code>NewsItem</code>s into a sortable table model.
	 *  
	 * @param items - may be null.
	 * @return - a SortableTableModelAdapter, or null if items is null.
	 * 
	 */
	private SortableTableModelAdapter getNewsTableModel(List items, HttpServletRequest request)
	{
		// Null input gives a null model, which is still stored under "AppMessages".
		SortableTableModelAdapter result =  null;
  	if ( items != null )
		{		
	  	int rowSize          = items.size();
	  	// Column 0 holds the message text and column 1 the expiration date, matching colNames.
	  	Object[][] rows      = new Object[rowSize][2];
	  	NewsItem news          =  null;
	  	
	  	for (int rowIndex = 0; rowIndex < rowSize; rowIndex++)
		{		
	  		news =  (NewsItem)items.get(rowIndex);
	  		rows[rowIndex][0] = news.getText();	
	  		rows[rowIndex][1] = news.getExpirationDate();
			}
	  	String sResource      = "MessagesAction.Messages.Text.columnName.txt";
	   	String colName        =  WebUtil.getStringResource( sResource, request );
	   	
	   	sResource             = "MessagesAction.Messages.ExpirationDate.columnName.txt";
	   	String colName2       =  WebUtil.getStringResource( sResource, request );
	   	
	   	String[] colNames      = {colName, colName2};
	   	DefaultTableModel model  = new DefaultTableModel(rows, colNames);
	  	result = new SortableTableModelAdapter(model);   
	   	Locale locale = getLocale(request);  	
	   	DefaultDataComparator comparator = new DefaultDataComparator(locale);
		setColumnComparator(result, comparator);
		}   	

  	return result;	
	}
}
