package com.ralnoro.analytics.mfg.warranty.webapp.lpage.links.actions;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.WarrantyAnalysisApplication;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.message.client.LinkItem;
import com.ralnoro.analytics.mfg.warranty.coreapi.message.client.MessageManagerProxy;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.DefaultDataComparator;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.HyperLinkValue;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.actions.BaseAction;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.user.UserManager;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.util.WebUtil;
import com.ralnoro.swing.models.SortableTableModelAdapter;
import com.ralnoro.util.BaseStringComparator;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.table.DefaultTableModel;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * A manager for the links shown on the welcome page.
 * 
 */
public class LinksAction extends BaseAction
{
	/**
	 * Prefix added to any URL that does not already start with HTTP.
	 */
	private static final String HTTP_PROTOCOL = "http://";
	private static final String HTTP 	      = "http";
		
	/**
	 * Displays the list of links on the welcome page.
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
	   // Every failure below ends at the catch block, including a missing user manager in the
	   // session (the null dereference on the next call) and any WarrantyException from the proxy.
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
			
			// get link items
			loadLinks(request, proxy);					
		}
		catch(Exception e)
		{
			// The exception is stored under "standardException" for the error page to show.
			setRequest( request, "standardException", e );
			return mapping.findForward( "STANDARD_ERROR" );
		}
		
   	return mapping.findForward( "STANDARD_DISPLAY" );
	}
	
	 /**
   * Gets the links from the messagemanager, creates a SortableTableModelAdapter of 
   * the links, and stashes it in the session.
   *  
   * @param request - should not be null.
   * @param proxy - should not be null.
   * @throws WarrantyException
   * 
   */
  private void loadLinks(HttpServletRequest request, MessageManagerProxy proxy) throws WarrantyException
	{	
  	List linkItems = proxy.getLinks();
  	SortableTableModelAdapter links = getLinksTableModel(linkItems, request);   	
		// The model is null when the proxy returns no list, and it is passed to setSession as is.
		setSession(request, "AppLinks", links);		
	}

	/**
	 * Turns the list of <code>LinkItem</code>s into a sortable table model.
	 *  
	 * @param items - may be null.
	 * @return - a SortableTableModelAdapter, or null if items is null.
	 * 
	 */
	private SortableTableModelAdapter getLinksTableModel(List items, HttpServletRequest request)
	{
		// A null item list gives a null model. An empty list gives a model with headers and zero
		// rows.
		SortableTableModelAdapter result =  null;
  	if ( items != null )
		{
  		Locale locale = getLocale(request);  			
	  	int rowSize          = items.size();
	  	// Column 0 holds the anchor and column 1 the expiration date. This order must match
	  	// colNames below.
	  	Object[][] rows      = new Object[rowSize][2];
	  	LinkItem link          =  null;  	
	  	
	  	// One comparator is built per request and shared by every HyperLinkValue in the table.
	  	BaseStringComparator  stringComparator =  WebUtil.createBaseStringComparator(locale); 
	  	
	  	for (int rowIndex = 0; rowIndex < rowSize; rowIndex++)
	  	{
	  		link =  (LinkItem)items.get(rowIndex);
	  		
	  		String url = link.getLink();
	  		url = addHTTP(url);
	  		
	  		String label = link.getText();
	  		
	  		HyperLinkValue anchorTag = new HyperLinkValue(url, label, link.getTitle(), stringComparator);
	  		rows[rowIndex][0] = anchorTag;	
	  		rows[rowIndex][1] = link.getExpirationDate();	  				  					  		
	  	}

	   	String sResource      = "MessagesAction.Links.Text.columnName.txt";
	   	String colName        =  WebUtil.getStringResource( sResource, request );
	   	
	   	sResource             = "MessagesAction.Links.ExpirationDate.columnName.txt";
	   	String colName2       =  WebUtil.getStringResource( sResource, request );
	   	
	   	String[] colNames 		= {colName, colName2};
  		DefaultTableModel model = new DefaultTableModel(rows, colNames);
	  	result = new SortableTableModelAdapter(model);   	
	
    	DefaultDataComparator columnComparator = new DefaultDataComparator(locale);

			// set the comparators		
      setColumnComparator(result, columnComparator);
		}   	

  	return result;	
	}

  /**
   * Takes a url string, and if there's no protocol (ie no http://) adds one.
   * 
   * @param url - may be null.
   * @return - a string or null.
   */
	private String addHTTP(String url)
	{
		String result = url;
		if (url != null && !url.startsWith(HTTP))
		{
			result = HTTP_PROTOCOL + url;
		}
		return result;
	}
}
