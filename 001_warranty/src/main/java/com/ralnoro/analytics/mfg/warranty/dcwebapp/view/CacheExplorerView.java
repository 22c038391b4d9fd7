package com.ralnoro.analytics.mfg.warranty.dcwebapp.view;

import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;
import com.ralnoro.analytics.mfg.warranty.dcwebapp.util.WebUtil;

import java.io.File;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * This is the view implementation used to support explorability of the cache
 * directories.  It is keyed by the following model attributes:
 * modelattrLinkInfo -> java.lang.String, the cache type
 * modelattrCacheDir -> java.lang.String path to the directory that is the focus of the explorer
 * modelattrDirListing -> array of File objects representing the listing of the cache directory.
 * Directories are rendered as links that explore further down into the cache.
 */

public class CacheExplorerView extends BaseWarrantyView {

	//model attribute keys
	public static final String MODELATTR_CACHE_TYPE = "modelattrLinkInfo";
	public static final String MODELATTR_CACHE_DIR = "modelattrCacheDir";
	public static final String MODELATTR_CACHE_DIR_LISTING = "modelattrDirListing";

	@Override
	protected void getPageContent(StringBuffer sb, Map<String, Object> model)
			throws Exception {
		Locale locale = getUserLocale(model);
		NumberFormat nf = NumberFormat.getInstance(locale);
		
		String cacheType = (String) model.get(MODELATTR_CACHE_TYPE);
		String cacheDir = (String) model.get(MODELATTR_CACHE_DIR);
		File[] listing = (File[]) model.get(MODELATTR_CACHE_DIR_LISTING);
				
		//write table of file/dir names, sizes, and modification dates
		sb.append("<h3>");
		// String.valueOf turns a null directory into the text "null". The path is encoded because
		// it is written into HTML.
		sb.append(WebUtil.encodeXML(String.valueOf(cacheDir)));
		sb.append("</h3>");
		sb.append("<table width=\"70%\" border=\"1\" cellpadding=\"0\" cellspacing=\"0\">");
		//write header row
		sb.append("<tr><th>");
		sb.append(RB.getStringResource("jobStat.cacheExplorerView.fileName.txt",locale));
		sb.append("</th><th>");
		sb.append(RB.getStringResource("jobStat.cacheExplorerView.fileSize.txt",locale));
		sb.append("</th><th>");
		sb.append(RB.getStringResource("jobStat.cacheExplorerView.fileModified.txt",locale));
		sb.append("</th></tr>");
		//list the files
		for ( int i=0; listing != null && i < listing.length; i++) {
			sb.append("<tr><td>");
			File file = listing[i];
			if ( file.isDirectory() ) {
				//needs to be a link to this page but enter deeper into the cache (explorable)
				writeLink(sb,model,file.getName(),"aoxmlExplorer.dc",WEBOPP_CACHETYPE, cacheType,WEBOPP_CACHEDIR, (cacheDir + "/" + file.getName()));
			} else {
				//needs to be a link to download this xml file
				writeLink(sb,model,file.getName(),"retrieveXMLFile.dc","xmlFile",(cacheDir + "/" + file.getName()));
			}
			sb.append("<td align=\"right\">");
			// The byte count uses the user's locale grouping. File.length is unspecified for
			// directories, so directory rows show whatever it returns.
			sb.append(nf.format( file.length() ));
			sb.append("</td>");
			sb.append("<td align=\"center\">");
			sb.append(QueueClientUtil.formatDateTime(new Date(file.lastModified()),locale));
			sb.append("</td>");
			
			sb.append("</tr>");
		}
		if ( listing == null || listing.length==0) {
			// The colspan of 3 matches the three header columns above.
			sb.append("<tr><td colspan=\"3\" align=\"center\">");
			sb.append(RB.getStringResource("jobStat.cacheExplorerView.noFiles.txt"));
			sb.append("</td></tr>");
		}
		sb.append("</table>");
	}

}
