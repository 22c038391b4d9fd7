/*
 * Lists the files in one directory of the mid-tier data cache for browsing. The directory is
 * either given directly by the cacheDir parameter or built from the configured cache root,
 * AnalysisOptions and the cacheType parameter. Either way it must lie inside the cache root before
 * it is listed.
 */
package com.ralnoro.analytics.mfg.warranty.dcwebapp.controller;

import com.ralnoro.analytics.mfg.queue.dcwebapp.controller.BaseNavigationController;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class CacheExplorerController extends BaseNavigationController {

	protected String getViewTitleKey() {
		return "jobStat.cacheExplorerView.title.txt";
	}

	protected void initializeModel(Map<String, Object> model, HttpServletRequest request) throws QueuingException {
		try {

			String cacheType = request.getParameter("cacheType");
			String cacheDir = request.getParameter("cacheDir");
			String cacheRoot = Configuration.MID_TIER_DATA_CACHE_LOCATION.getValue();
			// For example, root /data/cache and cacheType X give /data/cache/AnalysisOptions/X.
			if (cacheDir == null){
				StringBuffer sb = new StringBuffer(cacheRoot);
				sb.append("/");
				sb.append("AnalysisOptions");
				sb.append("/");
				sb.append(cacheType);
				cacheDir = sb.toString(); 
			}
			File curLocation = new File(cacheDir);
			// The check compares canonical paths, so ".." and links are resolved first; a cacheDir
			// such as /data/cache/../etc resolves to /data/etc and is rejected.
			if (!isWithinDirectory(new File(cacheRoot), curLocation)) {
				throw new IllegalArgumentException("Directory [" + cacheDir + "] is outside the cache location");
			}
			// listFiles returns null when the path is not a directory or cannot be read, and that
			// null goes into the model as is.
			File [] listing = curLocation.listFiles();
			model.put("modelattrLinkInfo", cacheType);
			model.put("modelattrCacheDir", cacheDir);
			model.put("modelattrDirListing", listing);
		} catch (Exception e) {
			throw new QueuingException("Failed to initialize the model for " + this.getClass().getName(), e); 
		}
		
	}

	private static boolean isWithinDirectory(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The trailing separator keeps a sibling such as /data/cache2 from passing for root
		// /data/cache on a plain prefix match.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}
	
}
