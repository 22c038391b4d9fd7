/*
 * Renders the cache summary page as HTML. getPageContent takes the cache category descriptors and
 * the cache reset events from the model and passes them to generateCacheView. That method first
 * writes a two-column layout table holding the reset history and the operations links, then one
 * table per category, separated by <br>. Category tables show count, minimum, maximum and average
 * columns only for caches that are not memory caches. Sizes are divided by 1000 and rounded to
 * zero decimals, and any failure while rendering is wrapped in a WarrantyException.
 */
package com.ralnoro.analytics.mfg.warranty.dcwebapp.view;

import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.CacheFileCategoryInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.CacheFileTypeInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.queue.client.CacheResetEvent;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CacheSummaryView extends BaseWarrantyView {

	//model attribute keys
	public static final String MODELATTR_CACHE_DESCRIPTORS = "modattrCacheDescriptors";
	public static final String MODELATTR_CACHE_RESET_EVENTS =  "modattrCacheResetEvents";
	
    /**
     * These are the two keys getPageContent casts to List. registerRequiredModelAttributeNames
     * appends both to the names the base view requires.
     */
    private static final String[] REQUIRED_MODEL_ATTRIBUTE_NAMES = { MODELATTR_CACHE_DESCRIPTORS, MODELATTR_CACHE_RESET_EVENTS };
	@Override
	protected void registerRequiredModelAttributeNames(List<String> requiredNames) {
		for ( int i=0; i < REQUIRED_MODEL_ATTRIBUTE_NAMES.length; i++) {
			requiredNames.add(REQUIRED_MODEL_ATTRIBUTE_NAMES[i]);
		}
	}

	/**
	 * Reads the cache descriptors and reset events from the model and relies on
	 * other utility methods to render the generated content
	 */
	@SuppressWarnings({"rawtypes"})
	@Override
	protected void getPageContent(StringBuffer sb, Map<String, Object> model)
			throws Exception {

		List descriptors = (List) model.get(MODELATTR_CACHE_DESCRIPTORS);
		List cacheResetEvents = (List) model.get(MODELATTR_CACHE_RESET_EVENTS);
		generateCacheView(descriptors, cacheResetEvents, sb,model);
		
	}

	/**
	 * Generate the Cache View content: the cache reset history and operations
	 * tables, followed by one table per cache category.
	 */
	@SuppressWarnings({"rawtypes"})
	protected StringBuffer generateCacheView(List descriptors,List cacheResetEvents, StringBuffer sb, Map<String,Object> model)
			throws WarrantyException {
		// Any exception from the writers is wrapped in a WarrantyException. That includes a null
		// list and a ClassCastException from a descriptor that is not a CacheFileCategoryInfo.
		try {

			//open HTML tables
			sb.append("<table align=\"center\">");
			sb.append("<tr>");
			sb.append("<th align=\"left\">").append(RB.getStringResource("jobStat.cacheView.colCacheResetHistoryTable.txt")).append("</th>");
			sb.append("<th align=\"left\">").append(RB.getStringResource("jobStat.cacheView.colOperationsTable.txt")).append("</th>");
			sb.append("</tr>");
			
			//render cache reset history table and links for operations
			sb.append("<tr><td align=\"center\" valign=\"top\">"); writeCacheResetHistoryTable(sb,model,cacheResetEvents);
			sb.append("</td><td valign=\"top\">"); writeLinksTable(sb,model);
			sb.append("</td></tr>");
						
			//close tables
			writeEndTable(sb);

			//loop through categories and render each table
			int descrCnt = descriptors.size();
			CacheFileCategoryInfo cat = null;
			for (int descrIdx=0; descrIdx < descrCnt; descrIdx++) {

				cat = (CacheFileCategoryInfo) descriptors.get(descrIdx);
				writeCategoryTable(sb,model,cat);
				// The separator goes only between tables: with three categories, <br> follows the
				// first and second tables only.
				if ( descrIdx < descrCnt -1 ) { sb.append("<br>"); }
			}

			return sb;
		} catch (Exception e) {
			throw new WarrantyException("Failed to generate cache summary view", e);

		}

	}

	/**
	 * Writes the history of when the cache was reset
	 */
	@SuppressWarnings({"rawtypes"})
	private void writeCacheResetHistoryTable(StringBuffer sb, Map<String,Object> model, List cacheResetEvents) {
		Locale userLocale = getUserLocale(model);

		//opening table
		writeStartTable(sb);
		sb.append("<tr><th>");
		sb.append(RB.getStringResource("jobStat.cacheTable.colCacheEvent.txt"));
		sb.append("</th><th>");
		sb.append(RB.getStringResource("jobStat.cacheTable.colCacheEventDate.txt"));
		sb.append("</th></tr>");
		
		//loop through events
		int cnt = cacheResetEvents.size();
		for (int i=0;i < cnt; i++) {
			CacheResetEvent event = (CacheResetEvent) cacheResetEvents.get(i);
			sb.append("<tr><td>");
			sb.append(event.getDescription());
			// Event dates are formatted for the user's locale through
			// QueueClientUtil.getPrintValue.
			sb.append("</td><td>"); sb.append(QueueClientUtil.getPrintValue(event.getEventDate(),userLocale)); sb.append("</td></tr>");
		}
		//closing table
		writeEndTable(sb);
	}

	private void writeLinksTable(StringBuffer sb,Map<String,Object> model) {
		//opening table
		writeStartTable(sb);
		
		//clear cache link
		sb.append("<tr><td>").append(RB.getStringResource("jobStat.cacheView.clearCacheManuallyLabel.txt")).append("</td><td>");
		writeLink(sb,model,"jobStat.cacheView.clearCacheLabel.txt","clearMetadataCache.dc");
		sb.append("</td></tr>");

		//closing table
		writeEndTable(sb);		
	}
	
	/**
	 * Writes the individual category table
	 */
	@SuppressWarnings({"rawtypes"})
	private void writeCategoryTable(StringBuffer sb, Map<String,Object> model, CacheFileCategoryInfo cat) {
		
		//title
		writeTableTitle(sb,"jobStat.cacheTable." + cat.getName() + ".txt");

		//open table
		writeStartTable(sb);

		//column headers
		sb.append("<tr><th>");
		sb.append(RB.getStringResource("jobStat.cacheTable.colType.txt"));
		// Memory caches show only the type and volume columns. Other caches add count, minimum,
		// maximum and average, giving six columns in all.
		if ( !cat.isMemoryCache() ) {
			sb.append("</th><th>");
			sb.append(RB.getStringResource("jobStat.cacheTable.colCount.txt"));
			sb.append("</th><th>");
			sb.append(RB.getStringResource("jobStat.cacheTable.colMinimum.txt"));
			sb.append("</th><th>");
			sb.append(RB.getStringResource("jobStat.cacheTable.colMaximum.txt"));
			sb.append("</th><th>");
			sb.append(RB.getStringResource("jobStat.cacheTable.colAverage.txt"));
		}
		sb.append("</th><th>");
		sb.append(RB.getStringResource("jobStat.cacheTable.colVolume.txt"));
		sb.append("</th></tr>");
		
		//type rows
		long totalCumSize = 0;
		List<CacheFileTypeInfo> types = cat.getTypes();
		int cnt = types.size();
		for (int i=0; i < cnt; i++) {
			CacheFileTypeInfo type =  types.get(i);
			
			sb.append("<tr><td>");
			String linkPage = type.getLinkPage();
			String linkParam = type.getLinkParam();
			String linkValue = type.getLinkValue();
			// A type name becomes a link only when the type has a link page and the mid-tier cache
			// explorer is enabled in Configuration. Otherwise the name is written as plain text.
			if ( linkPage != null && Configuration.MID_TIER_CACHE_EXPLORER_ENABLED.getBooleanValue() ) {
				writeLink(sb,model,type.getName(),linkPage,linkParam,linkValue);
			} else {
				sb.append(type.getName());
			}
			
			long size = type.getCumSize();
			long count = type.getCount();
			// The average is the cumulative size divided by the count in integer division, and 0
			// for a type with no files: 2500 bytes over 3 files gives 833. It is then divided by
			// 1000 and rounded like the other sizes.
			long average = (count > 0 ? size/count : 0);
			
			// This sums the cumulative sizes of every type for the summary row.
			totalCumSize += size;
			
			if ( !cat.isMemoryCache() ) {
				sb.append("</td><td align=\"right\">");
				sb.append(count);
				sb.append("</td><td align=\"right\">"); sb.append(QueueClientUtil.round((type.getMinSize()/1000.0),0));
				sb.append("</td><td align=\"right\">"); sb.append(QueueClientUtil.round((type.getMaxSize()/1000.0),0));
				sb.append("</td><td align=\"right\">"); sb.append(QueueClientUtil.round((average/1000.0),0));
			}
			sb.append("</td><td align=\"right\">"); sb.append(QueueClientUtil.round((type.getCumSize()/1000.0),0));				
			
			sb.append("</td></tr>");
		}
		
		//empty row
		if ( types.size() == 0 ) {
			// An empty category gets one empty row spanning every column: 2 for a memory cache, 6
			// otherwise.
			int colCount = 2;
			if ( !cat.isMemoryCache() ) { colCount = 6; }
			writeEmptyTableRow(sb,colCount);
		} else {
			//summary row
			int colCount = 1;
			// The label spans every column except the last one, 1 or 5, so the total lines up
			// under the volume column.
			if ( !cat.isMemoryCache() ) { colCount = 5; }
			sb.append("<tr><th colspan=\"");
			sb.append(colCount);
			sb.append("\" align=\"right\">");
			sb.append(RB.getStringResource("jobStat.menuScreen.cumulativeTotals.txt"));
			sb.append("</th><th align=\"right\">");
			sb.append(QueueClientUtil.round((totalCumSize/1000.0),0));
			sb.append("</th></tr>");
		}
		
		//close table
		writeEndTable(sb);
	}
	

}
