/*
 * Builds an HTML report of orphaned OLAP members for one business model and writes it as UTF-8 to
 * a caller's output stream. The page is assembled from string-constant templates that hold
 * angle-bracket placeholder tokens. Methods fill those tokens by regex replaceFirst or replaceAll,
 * using values passed through escapeSpecialCharactersInLabel. getOrphanedMapReport is the entry
 * point: it fills the page head with a title and timestamp, takes the server and user block from
 * getMapReportInput and the table rows from getMemberOrphanedList, then writes the three parts in
 * that order. Every method is static, so calls share no state.
 */
package com.ralnoro.iquery.metadata.resourceutil.memberRepair.impl;

import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Never instantiated: the class is abstract, all its methods are static, and its protected
 * constructor only leaves subclassing open.
 */
public abstract class MemberRepairReport {
	/**
	 * These localized labels are read from the resource bundle once, when the class loads. They
	 * are concatenated into the templates below, so the templates contain the label text itself
	 * rather than a token for it.
	 */
	private static final String ORPHAN_MEMBER_REPORT_REPOSITORY_ID_LABEL = IQDataServicesResourceBundle.getStringResource("OrphanedMembersRepositoryIDLabel.txt"); 
	private static final String ORPHAN_MEMBER_REPORT_REPOSITORY_NAME_LABEL = IQDataServicesResourceBundle.getStringResource("OrphanedMembersRepositoryNameLabel.txt");
	private static final String ORPHAN_MEMBER_REPORT_RESOURCES_LABEL = IQDataServicesResourceBundle.getStringResource("OrphanedMembersResourcesLabel.txt");  
	private static final String ORPHAN_MEMBER_REPORT_SECTION2_TITLE = IQDataServicesResourceBundle.getStringResource("OrphanedMembersSection2Title.txt"); 
	private static final String ORPHAN_MEMBER_REPORT_SERVER_MACHINE_LABEL = IQDataServicesResourceBundle.getStringResource("OrphanedMembersServerMachineLabel.txt"); 
	private static final String ORPHAN_MEMBER_REPORT_SERVER_PORT_LABEL = IQDataServicesResourceBundle.getStringResource("OrphanedMembersServerPortLabel.txt");
	private static final String ORPHAN_MEMBER_REPORT_INPUT_USER_LABEL = IQDataServicesResourceBundle.getStringResource("OrphanedMembersInputUserLabel.txt");
	private static final String ORPHAN_MEMBER_REPORT_INFORMATION_ORPH_MAP_LABEL = IQDataServicesResourceBundle.getStringResource("OrphanedMembersInformationMap.txt");

	// Variables/Placeholders in the html
    private static final String ORPHAN_MEMBER_REPORT_TITLE = "< Repair Report Title >";
    /**
     * The angle-bracket tokens are passed to replaceFirst and replaceAll as regex patterns. They
     * contain only letters, spaces and angle brackets, so each one matches literally. Escaped
     * values have their < and > turned into entities, so text inserted earlier can never form a
     * token that a later replacement would hit.
     */
    private static final String ALL_ORPH_MEM_RESOURCE_USAGE_REPORT = "<Resource Usage by each Map>"; 
    private static final String ORPHAN_MEMBER_RESOURCE_USAGE_REPORT = "<Map Resource Usage Report>"; 
    private static final String ORPHAN_MEMBER_RESOURCES = "<Members>";
	private static final String PLATFORM_REPOS = "<Platform Repos>"; 
	private static final String REPORT_USER = "<Report User>"; 
	private static final String TIMESTAMP = "<TimeStamp>";
	/**
	 * ROWCOLOR has no angle brackets, so escaping does not keep it out of inserted text.
	 * replaceFirst still finds the class attribute, because that attribute comes before the cells
	 * in the row template.
	 */
	private static final String ALTERNATING_ROWCOLOR_STYLE = "ROWCOLOR"; 
	private static final String EVEN_ROWCOLOR_STYLE = "EvenRowBackground"; 
	private static final String MAPNAME_OF_ORPHANS = "<Map Name>"; 
	private static final String METADATA_HOST = "<Metadata Host>";
	private static final String METADATA_PORT = "<Metadata Port>";
	private static final String METADATA_REPOS = "<Metadata Repos>";
	private static final String ODD_ROWCOLOR_STYLE = "OddRowBackground";

	
	/**
	 * Server and user block that is written after the page heading; getMapReportInput fills its
	 * five value tokens.
	 */
	private static final String ORPHAN_MEMBER_REPORT_INPUT_TEMPLATE = 
        " <table width=\"100%\" cellspacing=\"0\" cellpadding=\"5\" border=\"0\"> "  
		+ "  <tr valign=\"top\"><td><hr size=\"1\"></td></tr>"
		+ " <tr valign=\"top\"><td class=\"EightyPercent\">" + 
        ORPHAN_MEMBER_REPORT_SERVER_MACHINE_LABEL + "&nbsp; <B>" + METADATA_HOST +
        "</B><br>" + ORPHAN_MEMBER_REPORT_SERVER_PORT_LABEL + "&nbsp; <B>" + METADATA_PORT+"</B><br>"+
        ORPHAN_MEMBER_REPORT_REPOSITORY_ID_LABEL + "&nbsp; <B>" + METADATA_REPOS +"</B><br>" + 
        ORPHAN_MEMBER_REPORT_REPOSITORY_NAME_LABEL + "&nbsp; <B>" + PLATFORM_REPOS +"</B><br>" + 
        ORPHAN_MEMBER_REPORT_INPUT_USER_LABEL + "&nbsp;<B>" + REPORT_USER + "</B><br>" +"</td></tr>" +
        " </table>" + MDXGenerationUtil.NEWLINE;
    
    /**
     * Opens html, head and body and ends with the h1 heading, leaving body and html open for
     * ORPHAN_MEMBER_RESOURCE_USAGE_REPORT_MAIN to close. The title token appears twice, once in
     * the title element and once in the h1. The UTF-8 meta tag matches the writer's encoding, and
     * the odd and even row classes give rows white and #faf8ed backgrounds.
     */
    private static final String ORPHAN_MEMBER_REPORT_MAIN_TEMPLATE =
		" <html>  "
		+ " <head>  " + MDXGenerationUtil.NEWLINE 
		+ " <META http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">  "
		+ " <style type=\"text/css\">  " + MDXGenerationUtil.NEWLINE
		
		+ " <!-- " 
			+ "  body { "   
			+ "   font:normal 80% 'trebuchet ms',helvetica,sans-serif; " + "   color:#000000;"
			+ "   }  " 
			+ ".EightyPercent { font:normal 80% 'trebuchet ms',helvetica,sans-serif;  }"
			
			+" table.details tr td { "  
			+"      font:normal 80% 'trebuchet ms',helvetica,sans-serif; "
				+ "  }  " + MDXGenerationUtil.NEWLINE
			+" table.details tr th{ "  
			+"   font:normal 80% 'trebuchet ms',helvetica,sans-serif; "  
			+"   font-weight: bold; "  
			+"   text-align:left; " 
			+"   background-color: #f1eacb;" 
			+"border-top: 1px solid #7f9db9; " 
			+"border-left: 1px solid #7f9db9; " 
			+"border-right: 1px solid #7f9db9;" 
			+"border-bottom: 1px solid #cfcbb1; "
			+"}  " 
			+" table.details {border: 1px solid #7f9db9 }  "
			+" table.details td{" 
			+"border-left:1px solid #cfcbb1; " 
			+"border-right:1px solid #cfcbb1 }  " 
			
	 		+" p {  " 
	 		+"font: 80% 'trebuchet ms',helvetica,sans-serif" 
	 		+"  }  " + MDXGenerationUtil.NEWLINE
				+ " h1 {   " 
                +" margin: 0px 0px 5px; font: bold 165% 'trebuchet ms',helvetica,sans-serif" + 
                "   }  " + MDXGenerationUtil.NEWLINE
                + " h2 {   " +
                           " margin-top: 1em; margin-bottom: 0.5em; font: bold 125% 'trebuchet ms',helvetica,sans-serif" +  
                          "   }  " + MDXGenerationUtil.NEWLINE
                          + " h3 {   " 
	    	    + " margin-bottom: 0.5em; font: bold 115% 'trebuchet ms',helvetica,sans-serif" +
 	    	      "   }  " + MDXGenerationUtil.NEWLINE
 	    	      + " h4 {   " + 
 
                       " margin-bottom: 0.5em; font: bold 100% 'trebuchet ms',helvetica,sans-serif" +
                      "   }  " + MDXGenerationUtil.NEWLINE
                      + " h5 { "   
                      + " MARGIN-BOTTOM: 0.00em; " + 	"FONT:  100% 'trebuchet ms',helvetica,sans-serif } " + MDXGenerationUtil.NEWLINE
 	    	         + " h6 {    "
		                  +  " margin-bottom: 0.00em; font: 80% 'trebuchet ms',helvetica,sans-serif" + 
                         "   }" + " .OddRowBackground { "  
                         + "    color:black; " + " background-color:#ffffff; "  + " } " + " "
                                 + " .EvenRowBackground { " + "    color:black; " + " background-color:#faf8ed; " + " } " + " "
 	    	      + " -->"
 	    	      + "   </style>  " 
 	    	      + " <title>" + ORPHAN_MEMBER_REPORT_TITLE +"</title> </head>  " 
 	    	      + " <body>  " + MDXGenerationUtil.NEWLINE
 	    	      + " <h1 align=\"center\"><b>" + ORPHAN_MEMBER_REPORT_TITLE + " -- "+ MDXGenerationUtil.NEWLINE + "</b>"+TIMESTAMP + "</h1>  " ;
                       
	
	/**
	 * Usage section: a heading and a details table with one header row. The row token sits where
	 * getMemberOrphanedList inserts its rows, just before the table closes.
	 */
	private static final String ALL_ORPH_MEM_RESOURCE_USAGE_REPORT_TEMPLATE = 
		"<A name=\"Section2\"></A> <table width=\"100%\" cellspacing=\"0\" cellpadding=\"5\" border=\"0\"> " 
        + "  <tr valign=\"top\"><td><h1 align=\"left\">" + ORPHAN_MEMBER_REPORT_SECTION2_TITLE +"</h1></td></tr> "
        + " </table> "+ "<table width=\"100%\" cellspacing=\"0\" cellpadding=\"5\" border=\"0\" class=\"details\">"
        + "  <tr valign=\"top\"> "
        + " <th width=\"50%\">" + ORPHAN_MEMBER_REPORT_INFORMATION_ORPH_MAP_LABEL + "</th>"
        + "<th width=\"50%\">" +  ORPHAN_MEMBER_REPORT_RESOURCES_LABEL + "</th>"
        + "  </tr>"
        + ORPHAN_MEMBER_RESOURCE_USAGE_REPORT + " </table> " 
        + " <br>" + "<hr size=\"1\">";
    
	/**
	 * One row per repair element. ROWCOLOR becomes the odd or even class name, the first cell
	 * takes the map name and element label, and the second cell takes the orphan names.
	 */
	private static final String ORPHAN_MEMBER_RESOURCE_USAGE_REPORT_TEMPLATE 
        = " <tr valign=\"top\" class=\"" + ALTERNATING_ROWCOLOR_STYLE + "\"> " 
        + " <td>" + MAPNAME_OF_ORPHANS + "</td>"
        + "<td>" + ORPHAN_MEMBER_RESOURCES + "</td>"
        + " </tr> ";
    
    /**
     * Tail of the page: the usage-section token followed by the closing body and html tags.
     */
    private static final String ORPHAN_MEMBER_RESOURCE_USAGE_REPORT_MAIN = ALL_ORPH_MEM_RESOURCE_USAGE_REPORT
    	+ " </body> "
    	+ "  </html>  ";
	
	
	/**
	 * Makes a label fit for both HTML and a regex replacement string. The & goes first, or the
	 * &gt; and &lt; added after it would become &amp;gt; and &amp;lt;. The $ is rewritten because
	 * replaceFirst reads $ in a replacement as a group reference, and an unescaped "$1" in a label
	 * would throw or insert the wrong text.
	 */
	private static String escapeSpecialCharactersInLabel(String label) {
		label = label.replaceAll("&", "&amp;");
		label = label.replaceAll(">", "&gt;");
		label = label.replaceAll("<", "&lt;");
		label = label.replaceAll("\\$", "&#36;");
		// The backslash is rewritten for the same reason as the $, since a replacement string
		// treats it as an escape for the next character. Example: "a&b<c$d" becomes
		// "a&amp;b&lt;c&#36;d".
		label = label.replaceAll("\\\\", "&#92;");
		
		return label;	
	}
	
	/**
	 * Builds the escaped map label shown in each row. Example: path "/Shared/Maps" and label
	 * "Sales" give "/Shared/Maps/Sales", then "Shared/Maps/Sales" once the slash is dropped. An
	 * empty path gives "/Sales", then "Sales". A null folder yields just the escaped label, and a
	 * RemoteException from getPath is rethrown as IQueryServicesException.
	 */
	private static String getFullQualifiedName(FolderInterface folder, String mapLabel) throws IQueryServicesException{
		
		String fullyQualifiedLabel = "";
		if(folder != null ){
			try {
				fullyQualifiedLabel = folder.getPath() + "/" + mapLabel;		
				
				// Only one leading slash is removed. charAt(0) always exists here because a "/"
				// was appended above.
				if(fullyQualifiedLabel.charAt(0)== '/')
					fullyQualifiedLabel = fullyQualifiedLabel.substring(1);
			
				// The whole path is escaped after joining, so folder names with &, <, $ or
				// backslash are made safe too.
				fullyQualifiedLabel = escapeSpecialCharactersInLabel(fullyQualifiedLabel);
			} catch (RemoteException e) {			
				throw new IQueryServicesException(e.getLocalizedMessage());
			} 
		}else{
			fullyQualifiedLabel = escapeSpecialCharactersInLabel(mapLabel);	
		}
		
		return fullyQualifiedLabel;
	}
	
	/**
	 * Fills the server and user block. Unlike getFullQualifiedName, it calls
	 * folderLocation.getRepository with no null check, so a folder must be given. Host, repository
	 * base and IS name come from that repository, and the user name comes from the session's user
	 * context. A RemoteException from any of these calls is rethrown as IQueryServicesException.
	 */
	private static String getMapReportInput(IntelligentQueryMetadataServiceInterface iqService,
			SessionContextInterface session, FolderInterface folderLocation, Locale locale) throws IQueryServicesException {
		
		String mapReportInput = ORPHAN_MEMBER_REPORT_INPUT_TEMPLATE ;
			
		// Retrieve the user, server machine, port and repository information

		try {
			UserContextInterface user = session.getUserContext();
			String userName = user.getName();
	
			RepositoryInterface repos = folderLocation.getRepository();
						
			String metadataHost = repos.getHost();
			int metadataPort = repos.getPort();
			String metadataRepos = repos.getBase();
			String platformRepos = repos.getISName();
			
			mapReportInput = mapReportInput.replaceFirst(METADATA_HOST, escapeSpecialCharactersInLabel(metadataHost));
			// The port is an int, so its digits need no escaping before being inserted.
			mapReportInput = mapReportInput.replaceFirst(METADATA_PORT, "" +metadataPort);
			mapReportInput = mapReportInput.replaceFirst(METADATA_REPOS, escapeSpecialCharactersInLabel(metadataRepos));
			mapReportInput = mapReportInput.replaceFirst(PLATFORM_REPOS, escapeSpecialCharactersInLabel(platformRepos));
			
			
			// Localized labels from the resource bundle
			String serverMachineLabel = ORPHAN_MEMBER_REPORT_SERVER_MACHINE_LABEL;
			String serverPortLabel =ORPHAN_MEMBER_REPORT_SERVER_PORT_LABEL;
			String repositoryIDLabel = ORPHAN_MEMBER_REPORT_REPOSITORY_ID_LABEL ;
			String repositoryNameLabel =  ORPHAN_MEMBER_REPORT_REPOSITORY_NAME_LABEL;
	
			String userLabel = ORPHAN_MEMBER_REPORT_INPUT_USER_LABEL;
	
			mapReportInput = mapReportInput.replaceFirst(ORPHAN_MEMBER_REPORT_SERVER_MACHINE_LABEL,
					serverMachineLabel);
	
			mapReportInput = mapReportInput.replaceFirst(ORPHAN_MEMBER_REPORT_SERVER_PORT_LABEL, serverPortLabel);
	
			mapReportInput = mapReportInput.replaceFirst(ORPHAN_MEMBER_REPORT_REPOSITORY_ID_LABEL, repositoryIDLabel);
	
			mapReportInput = mapReportInput.replaceFirst(ORPHAN_MEMBER_REPORT_REPOSITORY_NAME_LABEL,
					repositoryNameLabel);
	
			// Name of the user, retrieved from the session's user context
			mapReportInput = mapReportInput.replaceFirst(ORPHAN_MEMBER_REPORT_INPUT_USER_LABEL, userLabel);
			// The user name is escaped like the repository values, since it lands both in HTML and
			// in a regex replacement string.
			mapReportInput = mapReportInput.replaceFirst(REPORT_USER, escapeSpecialCharactersInLabel(userName));
		} catch (RemoteException e) {			
				throw new IQueryServicesException(e.getLocalizedMessage());
		} 
		
		return mapReportInput;
	}
	
	
	/**
	 * Builds the usage section. Each row's first cell reads as the qualified map label, then "-(",
	 * the element's description and type persistent form, then ")". If getOrphans yields no repair
	 * elements, the table keeps only its header row.
	 */
	private static String getMemberOrphanedList(OrphanToolBase tool, BusinessModel model, FolderInterface folder) throws IQueryServicesException{
			
			// Only OLAPMemberRepairElement entries are reported; any other objects in the list are
			// skipped.
			List filterOrphaned = tool.getOrphans();
		
			String mapLabel = model.getLabel();
			String fullyQualifiedMapLabel = getFullQualifiedName(folder, mapLabel);

			StringBuffer memberRepairBuffer = new StringBuffer();
     		int rowCount = 0; 
	        
	        // One row per element, built and coloured in list order, so rows appear in list order
	        // and numbering follows output order.
	        for(Iterator iter = filterOrphaned.iterator();iter.hasNext();) {
	        	Object memObject = iter.next();
	        	if (memObject instanceof OLAPMemberRepairElement) {
	        		String memberRepairTemplate = ORPHAN_MEMBER_RESOURCE_USAGE_REPORT_TEMPLATE;
	        		OLAPMemberRepairElement filterRepairElement = (OLAPMemberRepairElement) memObject;
	        		// Description and type persistent form are joined with no separator and
	        		// escaped together as one label.
	        		String filterLabel = escapeSpecialCharactersInLabel(filterRepairElement.getDescription() + filterRepairElement.getType().getPersistentForm()); 	            	        		
					memberRepairTemplate = memberRepairTemplate.replaceFirst(MAPNAME_OF_ORPHANS, fullyQualifiedMapLabel + "-(" + filterLabel + ")");

	        		// Get the names of the orphans.
	        		StringBuffer orphanNames = new StringBuffer();
	        		// Each entry is cast to String. Names are separated by <br> with none before
	        		// the first, so "A" and "B" give "A<br>B". An element with no orphaned members
	        		// leaves the second cell empty.
	        		for(Iterator iterA = filterRepairElement.getOrphanedMembers().iterator();iterA.hasNext();) {   
	        			if (orphanNames.length() > 0)
	        				orphanNames.append("<br>");
	        			orphanNames.append(escapeSpecialCharactersInLabel((String)iterA.next()));
					}
	        		memberRepairTemplate = memberRepairTemplate.replaceFirst(ORPHAN_MEMBER_RESOURCES, orphanNames.toString());
					// The count rises before the test, so the first row is odd (white) and the
					// second is even (#faf8ed). Skipped non-repair objects do not count, so
					// colours alternate over the visible rows only.
					rowCount++;
					String rowColor = (rowCount % 2 != 0) ? ODD_ROWCOLOR_STYLE : EVEN_ROWCOLOR_STYLE;
				
					memberRepairTemplate = memberRepairTemplate.replaceFirst(ALTERNATING_ROWCOLOR_STYLE, rowColor);
					memberRepairBuffer.append(memberRepairTemplate);
	        	}
	        }
     		
     		String allMapsResourceUsageReport = ALL_ORPH_MEM_RESOURCE_USAGE_REPORT_TEMPLATE;

			String infoMapLabel =ORPHAN_MEMBER_REPORT_INFORMATION_ORPH_MAP_LABEL;		
			allMapsResourceUsageReport = allMapsResourceUsageReport.replaceFirst(ORPHAN_MEMBER_REPORT_INFORMATION_ORPH_MAP_LABEL, infoMapLabel);
			// Every piece of the row text is either template text or escaped, so this replacement
			// holds no $ or backslash for replaceFirst to read as special.
			allMapsResourceUsageReport = allMapsResourceUsageReport.replaceFirst(ORPHAN_MEMBER_RESOURCE_USAGE_REPORT, memberRepairBuffer.toString());
			
			
			return allMapsResourceUsageReport;
	}
	
	
	
	
	/**
	 * Entry point for the report. Its heading uses the bundle's report title and a timestamp
	 * formatted in the model's computational locale. The finished page is written to outputStream,
	 * which is closed afterwards.
	 */
	public static void getOrphanedMapReport(SessionContextInterface session, OutputStream outputStream, IntelligentQueryMetadataServiceInterface iqService, FolderInterface bipTreeFolder,
			BusinessModel model, OrphanToolBase tool) throws IQueryServicesException {
		
		
		String mapReportMain =  ORPHAN_MEMBER_REPORT_MAIN_TEMPLATE;
		Locale rLocale = model.getComputationalLocale();

		// Retrieve the Report related information
		String mapReportInput = getMapReportInput(iqService, session, bipTreeFolder, rLocale);

		String mapReportTitle = IQDataServicesResourceBundle
				.getStringResource("OrphanedMembersUsageReportGenerator.reportTitle.txt");
		// replaceAll is used because the title token occurs twice in the head template.
		mapReportMain = mapReportMain.replaceAll(ORPHAN_MEMBER_REPORT_TITLE, mapReportTitle);

		// FULL date and FULL time styles in the model's computational locale, taken once for the
		// whole page.
		DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, rLocale);

		String timeStamp = dateFormat.format(new Date());
		mapReportMain = mapReportMain.replaceFirst(TIMESTAMP, timeStamp);
		
		
		// This template holds only the usage section placeholder followed by the closing body
		// and html tags; the page head comes from mapReportMain.
		String orphanedMembersMain =  ORPHAN_MEMBER_RESOURCE_USAGE_REPORT_MAIN;
	
		String orphanedMembersTitle = IQDataServicesResourceBundle
		.getStringResource("OrphanedMembersMems.txt");
		
		orphanedMembersMain = orphanedMembersMain.replaceAll(ORPHAN_MEMBER_REPORT_TITLE, orphanedMembersTitle);
		
		String memberUsageList = getMemberOrphanedList(tool, model, bipTreeFolder);
			
		// The usage section replaces the token at the start of the tail, ahead of the closing body
		// and html tags.
		orphanedMembersMain = orphanedMembersMain.replaceFirst(ALL_ORPH_MEM_RESOURCE_USAGE_REPORT, memberUsageList);

		// Dump the contents of the map report directly to the output stream
		try {
			// The parts are written as head, server block, then usage section, the order in which
			// the HTML tags open and close.
			BufferedWriter writer =  new BufferedWriter(new OutputStreamWriter(outputStream,"UTF-8"));

		
			if(mapReportMain != null)
				writer.write(mapReportMain);
			if(mapReportInput !=null)
			  writer.write(mapReportInput);
			if(orphanedMembersMain!=null)
			writer.write(orphanedMembersMain);		
			

			// Closing the BufferedWriter flushes the buffered text and also closes the caller's
			// output stream.
			writer.close();
		} catch (UnsupportedEncodingException e) {
			throw new IQueryServicesException(e);
		} catch (IOException e) {			
			throw new IQueryServicesException(e);
		}
		
			
	}
	
	
	
	protected MemberRepairReport(){
		
	}
	
	
}
