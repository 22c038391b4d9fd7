package com.ralnoro.analytics.mfg.warranty.core.queue;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.dview.FetchDataSourceCommand;
import com.ralnoro.analytics.mfg.warranty.core.dview.FetchDataSourceGroupCommand;
import com.ralnoro.analytics.mfg.warranty.core.dview.FetchDataTypeCommand;
import com.ralnoro.analytics.mfg.warranty.core.dview.FetchMetaAnalysisOptionsCommand;
import com.ralnoro.analytics.mfg.warranty.core.dview.FetchProjectAnalysisIdsCommand;
import com.ralnoro.analytics.mfg.warranty.core.dview.FetchUnitTestAnalysisCommand;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.CacheTestResultsToCompare;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSelectionType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSource;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSourceGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * CacheUnitTestDataRetriever retrieves information needed for testing 
 * 
 * This class retrieves objects both with and without the cache so that the results can be compared.
 *
 */
public class CacheUnitTestDataRetriever {

	/**
	 * Retrieve analysis options both using the new caching strategy, and without
	 * using it, for unit testing.
	 * 
	 * @param si
	 *            Session information in order to perform the retrieval
	 * @param analTypes
	 *            The collection of analysis types to retrieve options for
	 * @param group
	 *            The data source group to use to retrieve the options for
	 * @return Retrieval results, where the cached information is
	 *         in the "CACHED" position, and the non-cached information is in the "NON-CACHED"
	 *         position
	 * @throws WarrantyException
	 *             If an error occurs
	 */
	public static CacheTestResultsToCompare retrieveAnalysisOptions(SessionInfo si, Map analTypes,
			DataSourceGroup group) throws WarrantyException {
		// Results are keyed by AnalysisType. Only the values of analTypes are used, so two entries
		// holding the same type leave a single entry in each map. An empty analTypes gives two
		// empty maps.
		CacheTestResultsToCompare compareResults = null;

		Map cachedTypes = new HashMap();
		Map nonCachedTypes = new HashMap();
		compareResults = new CacheTestResultsToCompare(cachedTypes, nonCachedTypes);

		// Loop through all the analysis types, that was input to this method,
		// meaning that we'll retrieve the analysis options
		// for each analysis type
		Iterator analTypesIter = analTypes.values().iterator();
		while (analTypesIter.hasNext()) {
			// Options are always fetched for the non-admin workspace here.
			boolean forAdminWorkspace = false;

			AnalysisType analType = (AnalysisType) analTypesIter.next();
			// Each type is fetched twice with the same arguments except the last flag, which is
			// true for the cached path and false for the non-cached one.
			FetchMetaAnalysisOptionsCommand cmdCached = new FetchMetaAnalysisOptionsCommand(si, analType,
					group.getWarrantyType(), forAdminWorkspace, true);
			Object cachedResults = cmdCached.execute();
			cachedTypes.put(analType, cachedResults);

			FetchMetaAnalysisOptionsCommand cmdNonCached = new FetchMetaAnalysisOptionsCommand(si, analType,
					group.getWarrantyType(), forAdminWorkspace, false);
			Object nonCachedResults = cmdNonCached.execute();
			nonCachedTypes.put(analType, nonCachedResults);
		}
		return compareResults;
	}

	public static CacheTestResultsToCompare retrieveDataSourceGroups(SessionInfo si, Map analTypes,
			DataSourceGroup group) throws WarrantyException {
		// The cached list goes in the first position of the result and the non-cached list in the
		// second, as in the other retrieve methods.
		FetchDataSourceGroupCommand cmdCached = new FetchDataSourceGroupCommand(si, true);
		List cachedDataSourceGroups = (List) cmdCached.execute();

		FetchDataSourceGroupCommand cmdNonCached = new FetchDataSourceGroupCommand(si, false);
		List nonCachedDataSourceGroups = (List) cmdNonCached.execute();

		CacheTestResultsToCompare compareResults = new CacheTestResultsToCompare(cachedDataSourceGroups,
				nonCachedDataSourceGroups);
		return compareResults;
	}

	public static CacheTestResultsToCompare retrieveDataSourcesForGroups(SessionInfo si, Map analTypes,
			DataSourceGroup group) throws WarrantyException {
		FetchDataSourceCommand cmdCached = new FetchDataSourceCommand(si, group, true);
		List cachedDataSources = (List) cmdCached.execute();

		FetchDataSourceCommand cmdNonCached = new FetchDataSourceCommand(si, group, false);
		List nonCachedDataSources = (List) cmdNonCached.execute();

		CacheTestResultsToCompare compareResults = new CacheTestResultsToCompare(cachedDataSources,
				nonCachedDataSources);
		return compareResults;
	}

	public static CacheTestResultsToCompare retrieveDataTypes(SessionInfo si, DataSource dataSource,
			DataSelectionType dsType) throws WarrantyException {
		FetchDataTypeCommand cmdCached = new FetchDataTypeCommand(si, dataSource, dsType, true);
		List cachedDataTypes = (List) cmdCached.execute();

		FetchDataTypeCommand cmdNonCached = new FetchDataTypeCommand(si, dataSource, dsType, false);
		List nonCachedDataTypes = (List) cmdNonCached.execute();

		CacheTestResultsToCompare compareResults = new CacheTestResultsToCompare(cachedDataTypes, nonCachedDataTypes);
		return compareResults;
	}

	public static CacheTestResultsToCompare retrieveProjectAnalysisIds(SessionInfo si) throws WarrantyException {
		FetchProjectAnalysisIdsCommand cmd = new FetchProjectAnalysisIdsCommand(si);
		List analIds = (List) cmd.execute();

		// Only one fetch is made, so both positions hold the same list.
		CacheTestResultsToCompare compareResults = new CacheTestResultsToCompare(analIds, analIds);
		return compareResults;
	}

	public static CacheTestResultsToCompare retrieveProjectAnalysisObject(SessionInfo si, ID analId)
			throws WarrantyException {
		FetchUnitTestAnalysisCommand cmd = new FetchUnitTestAnalysisCommand(si, analId);
		// The command builds the comparison object itself.
		CacheTestResultsToCompare compareResults = (CacheTestResultsToCompare) cmd.execute();

		return compareResults;
	}

	/**
	 * Retrieve cumulative timings of runners against WSPS and against SHARE.
	 * The WSPS runners all finish before the SHARE runners are started. 
	 * 
	 * 
	 * @param si
	 *            Session information in order to perform the retrieval
	 * @return Retrieval results, where the cumulative SHARE time is in the "CACHED" position, 
	 * and the cumulative WSPS time is in the "NON-CACHED"
	 *         position
	 * @throws WarrantyException
	 *             If an error occurs
	 */
	public static CacheTestResultsToCompare retrieveSHAREVersusWSPSJdbcTimingsSeparately(SessionInfo si)
			throws WarrantyException {
		// All WSPS runners must stop before any SHARE runner starts, so neither sum includes time
		// spent running alongside the other set.
		List runnersWSPS = createAndStartRunners(si, 3);
		Long cumTimeWSPS = new Long(waitForRunnersToStop(runnersWSPS));

		List runnersSHARE = createAndStartRunners(si, 5);
		Long cumTimeSHARE = new Long(waitForRunnersToStop(runnersSHARE));

		// The SHARE sum goes first, in the position the Javadoc calls CACHED.
		CacheTestResultsToCompare compareResults = new CacheTestResultsToCompare(cumTimeSHARE, cumTimeWSPS);
		return compareResults;
	}
	
	/**
	 * Retrieve cumulative timings of runners against WSPS and against SHARE.
	 * The WSPS and SHARE runners are all started before waiting for any of them, 
	 * so they run at the same time. 
	 * 
	 * 
	 * @param si
	 *            Session information in order to perform the retrieval
	 * @return Retrieval results, where the cumulative SHARE time is in the "CACHED" position, 
	 * and the cumulative WSPS time is in the "NON-CACHED"
	 *         position
	 * @throws WarrantyException
	 *             If an error occurs
	 */
	public static CacheTestResultsToCompare retrieveSHAREVersusWSPSJdbcTimingsTogether(SessionInfo si)
			throws WarrantyException {
		List runnersWSPS = createAndStartRunners(si, 3);		
		// Both sets are started before any waiting, so the two sums include time spent running
		// side by side.
		List runnersSHARE = createAndStartRunners(si, 5);
		Long cumTimeWSPS = new Long(waitForRunnersToStop(runnersWSPS));
		Long cumTimeSHARE = new Long(waitForRunnersToStop(runnersSHARE));

		CacheTestResultsToCompare compareResults = new CacheTestResultsToCompare(cumTimeSHARE, cumTimeWSPS);
		return compareResults;
	}	

	
	private static void pause(long pauseTime) {
		// An interrupt only cuts this wait short, and the caller goes on polling.
		try {
			Thread.sleep(pauseTime);
		} catch (InterruptedException e) {

		}
	}

	/**
	 * Blocks until every runner reports finished, polling once a second, then returns the sum of
	 * their cumulative seconds. For example, runners reporting 4, 6, 5, 3 and 7 seconds give 25.
	 * An empty list returns 0 at once.
	 */
	private static long waitForRunnersToStop(List runners) {
		boolean allDone = false;
		while (allDone == false) {
			allDone = true;

			// The scan stops at the first unfinished runner.
			for (int i = 0; allDone && i < runners.size(); i++) {
				TimingsRunner r = (TimingsRunner) runners.get(i);
				
				if (r.isFinished() == false) {
					allDone = false;
				}
			}
			
			if (allDone == false) {
				pause(1000); // wait for all the threads to complete
			}
		}	
		
		long cumRuntimeSeconds = 0;
		for (int i = 0; allDone && i < runners.size(); i++) {
			TimingsRunner r = (TimingsRunner) runners.get(i);
			
			cumRuntimeSeconds = cumRuntimeSeconds + r.getCumulativeSeconds();
		}
		
		return cumRuntimeSeconds;
	}

	private static List createAndStartRunners(SessionInfo si, int serverType) {
		List runners = new ArrayList();
		// Five runners are always made, whatever serverType is. Each one runs on its own started
		// thread, and the returned list is what the caller polls.
		for (int i = 0; i < 5; i++) {
			TimingsRunner runner = new TimingsRunner(si, serverType);
			runners.add(runner);
			Thread t = new Thread(runner);
			t.start();
		}

		return runners;
	}	
}
