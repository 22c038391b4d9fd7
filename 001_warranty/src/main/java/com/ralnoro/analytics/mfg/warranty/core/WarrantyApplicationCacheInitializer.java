/*
 * Runnable that preloads the metadata caches for every approved locale, with the default locale
 * first. run calls loadSystemCache and only logs a warning on failure, so a failed preload leaves
 * the caches to be filled on demand. Map coordinates load once. Then, for each locale: domain
 * objects, then analysis types and data-source groups with options per group warranty type, then
 * analysis-option XML for each data source and analysis type in STANDARD and ADMINDEFAULTS modes.
 * Nothing loads in playpen mode. dataSourceIds and warrantyTypes are filled by a command and read
 * as parallel lists.
 */
package com.ralnoro.analytics.mfg.warranty.core;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;
import com.ralnoro.analytics.mfg.warranty.core.analysis.CacheMapDataXmlCommand;
import com.ralnoro.analytics.mfg.warranty.core.analysis.MapCoordinates;
import com.ralnoro.analytics.mfg.warranty.core.dview.AnalysisOptionXMLCommand;
import com.ralnoro.analytics.mfg.warranty.core.dview.AnalysisOptionsRetrievalMode;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataCache;
import com.ralnoro.analytics.mfg.warranty.core.security.CacheAnalysisOptionsCommand;
import com.ralnoro.analytics.mfg.warranty.core.security.CacheAnalysisTypesCommand;
import com.ralnoro.analytics.mfg.warranty.core.security.CacheDataSourceGroupsCommand;
import com.ralnoro.analytics.mfg.warranty.core.security.CacheDomainObjectsCommand;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.WarrantyType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSourceGroup;
import com.ralnoro.analytics.mfg.warranty.coreapi.user.client.LocaleDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class WarrantyApplicationCacheInitializer implements Runnable {

	private SessionInfo si;
	/**
	 * These are read index by index, so entry i of dataSourceIds pairs with entry i of
	 * warrantyTypes.
	 */
	private List<ID> dataSourceIds = new ArrayList<ID>();
	private List<WarrantyType> warrantyTypes = new ArrayList<WarrantyType>();
	protected Logger logger = Logger.getLogger(WarrantyApplicationCacheInitializer.class.getName());

	public WarrantyApplicationCacheInitializer(SessionInfo si) {
		// log4j hands out one logger per name, so this level applies to every user of this class's
		// logger.
		logger.setLevel(Level.ALL);
		this.si = si;
	}

	public void run() {
		try {
			// Any exception is reduced to a warning here, so the thread ends normally.
			loadSystemCache(this.si);
		} catch(Exception e) {
			String msg = "Unable to load system cache due to possible missing configuration.The cache will now be automatically loaded on demand.";
			logger.warn(msg, e);
		}
	}

	private void loadSystemCache(SessionInfo si) throws WarrantyException {

		// The timing is logged in the finally block, so it also appears when loading fails or is
		// skipped.
		long startTime = System.currentTimeMillis();
		try {
			logger.info("Loading Warranty system cache...");

			List<LocaleDescriptor> unsortedLocaleDescriptors = WarrantyApplicationInitializer.getSASApprovedLocales().getLocales();

			// In playpen mode, or with no locale list, nothing is cached, but the finished and
			// elapsed-time messages are still logged.
			if (canLoadCache() && unsortedLocaleDescriptors != null) {
				List<LocaleDescriptor> localeDescriptors = new ArrayList<LocaleDescriptor>();
				localeDescriptors.addAll(unsortedLocaleDescriptors);
				/*
				 * move the default locale, if present to the head of the list so that we cache data, etc.
				 * based on the default locale first; then any remaining (non-default) locales
				 */
				boolean foundDefault = false;
				// Only the first default found is moved, and the rest keep their order. Example:
				// [fr, en(default), de] becomes [en, fr, de].
				for (int i=0;!foundDefault && i < localeDescriptors.size();i++) {
					LocaleDescriptor ld = localeDescriptors.get(i);
					if (ld.isDefault()) {
						foundDefault = true;
						if (i > 0) {
							localeDescriptors.remove(i);
							localeDescriptors.add(0, ld);
						}
					}
				}

				// Map coordinates are not locale dependent; they are loaded once here
				// and stored to the metadata cache.
				this.loadMapCoordinatesData(si);

				// Within each locale the order matters: the analysis types returned by the second
				// step feed the defaults step.
				for (int index = 0; index < localeDescriptors.size(); index++) {
					LocaleDescriptor descriptor = localeDescriptors.get(index);
					loadDomainObjectsCache(si, descriptor);
					Map<String, List<AnalysisType>> analysisTypeCacheByLocale =  loadDataSourceGroupsAndAnalysisOptionsAndAnalysisTypes( si, descriptor);
					loadAnalysisOptionDefaultsCache(si, descriptor, analysisTypeCacheByLocale);

				}
			}


		} catch (Exception e) {
			// This wraps every failure, including the loss of remaining locales; run then logs it
			// as a warning.
			throw new WarrantyException("Failed to load system cache", e);
		} finally {
			logger.info("Finished loading Warranty system cache...");
			long endTime = System.currentTimeMillis();
			long elapsedTime = endTime - startTime;
			String elapsedTimeStr = QueueClientUtil.displayTimeStandard(elapsedTime, true);
			logger.info("Total cache population time: " + elapsedTimeStr);
		}
	}

	private boolean canLoadCache() {
		boolean result = true;

		// The cache is not loaded in playpen mode. A VM argument for playpen
		// mode takes precedence over the metadata setting.
		String vmArgValueForPlayPenMode = System
				.getProperty(Configuration.DEVELOPER_PLAYPEN_MODE.getKey());

		// A JVM system property named by the playpen key takes precedence. Boolean.valueOf is true
		// only for "true" in any case, so any other value, such as "yes", leaves loading enabled.
		if (vmArgValueForPlayPenMode != null) {
			result = !Boolean.valueOf(vmArgValueForPlayPenMode);
		} else {
			// Not found as a VM argument, grab it from the metadata
			boolean isPlaypenModeSetInMetaData = Configuration.DEVELOPER_PLAYPEN_MODE
					.getBooleanValue();

			result = !isPlaypenModeSetInMetaData;
		}

		return result;
	}

	private void loadDomainObjectsCache(SessionInfo si,
			LocaleDescriptor descriptor) throws WarrantyException {
		java.util.Locale locale = descriptor.getLocale();

		// Cache the domain information
		CacheDomainObjectsCommand cmd = new CacheDomainObjectsCommand(si, locale);
		cmd.execute();
	}

	private Map<String, List<AnalysisType>> loadDataSourceGroupsAndAnalysisOptionsAndAnalysisTypes(SessionInfo si, LocaleDescriptor descriptor) throws WarrantyException {
		// This map holds one entry, keyed by this locale's string form, and is returned for
		// loadAnalysisOptionDefaultsCache to read.
		Map<String, List<AnalysisType>> analysisTypeCacheByLocale = new HashMap<String, List<AnalysisType>>();
		Map<String, List<DataSourceGroup>> dataSourceGroupsCacheByLocale =  new HashMap<String, List<DataSourceGroup>>();

		java.util.Locale locale = descriptor.getLocale();

		// Cache the analysis types
		CacheAnalysisTypesCommand aTypesCmd = new CacheAnalysisTypesCommand(si, locale);
		@SuppressWarnings("unchecked")
		List<AnalysisType> aTypes = (List<AnalysisType>) aTypesCmd.execute();

		// put the Analysis types into the cache for the current locale
		analysisTypeCacheByLocale.put(locale.toString(), aTypes);

		// Cache the DataSource Groups.
		CacheDataSourceGroupsCommand cacheDSGroupsCmd = new CacheDataSourceGroupsCommand(si, locale);
		@SuppressWarnings("unchecked")
		List<DataSourceGroup> dsGroups = (List<DataSourceGroup>) cacheDSGroupsCmd.execute();
		dataSourceGroupsCacheByLocale.put(locale.toString(), dsGroups);

		int dsgSize = dsGroups.size();
		// One CacheAnalysisOptionsCommand runs per group, so groups that share a warranty type run
		// it more than once.
		for (int dsgIndex = 0; dsgIndex < dsgSize; dsgIndex++) {
			DataSourceGroup group = dsGroups.get(dsgIndex);
			WarrantyType wType = group.getWarrantyType();

			// Cache the Analysis Options for every DataSourceGroup WarrantyType
			CacheAnalysisOptionsCommand cacheAOCmd = new CacheAnalysisOptionsCommand(si, locale, wType);
			cacheAOCmd.execute();
		}
		return analysisTypeCacheByLocale;

	}

	private void loadAnalysisOptionDefaultsCache(SessionInfo si,
			LocaleDescriptor descriptor, Map<String, List<AnalysisType>> analysisTypeCacheByLocale)
			throws WarrantyException {
		try {
			// This runs again for each locale, using the same two field lists. Failures in this
			// method are logged and not rethrown, so later locales still load.
			LoadDataSourceIDsAndWarrantyTypesCommand cmd = new LoadDataSourceIDsAndWarrantyTypesCommand(
					si, dataSourceIds, warrantyTypes);
			cmd.execute();

			String locale = descriptor.getLocale().toString();

			List<AnalysisType> aTypes = analysisTypeCacheByLocale.get(locale);

			// Each data source runs two modes, each over every analysis type. For example, 3
			// sources and 4 types give 24 AnalysisOptionXMLCommand runs per locale.
			for (int idx = 0; idx < dataSourceIds.size(); idx++) {
				ID dataSourceId = dataSourceIds.get(idx);
				WarrantyType wType = warrantyTypes.get(idx);

				runCacheCommandsForAnalysisTypes(si, descriptor.getLocale(),
							AnalysisOptionsRetrievalMode.STANDARD, dataSourceId,
							wType, aTypes);

				runCacheCommandsForAnalysisTypes(si, descriptor.getLocale(),
							AnalysisOptionsRetrievalMode.ADMINDEFAULTS,
							dataSourceId, wType, aTypes);
			}
		} catch(Exception e) {
			logger.error("Failed to load analysis options defaults", e);
		}
	}

	private void loadMapCoordinatesData(SessionInfo si) throws WarrantyException {
		CacheMapDataXmlCommand command = new CacheMapDataXmlCommand(si);
		List<MapCoordinates> mappings = (List<MapCoordinates>) command.execute();
		MetadataCache.instance().setMapCoordinatesDataXml(mappings);
	}

	private void runCacheCommandsForAnalysisTypes(SessionInfo si, Locale locale,
			AnalysisOptionsRetrievalMode aoxmlMode, ID dataSourceId,
			WarrantyType wType, List<AnalysisType> aTypes)
			throws WarrantyException {

		// Each analysis type runs as its own command in its own try, so one failure is logged and
		// the remaining types are still cached.
		for (int i = 0; i < aTypes.size(); i++) {
			AnalysisType aType = null;
			try {
				aType = aTypes.get(i);
				List<AnalysisType> aTypesToRun = new ArrayList<AnalysisType>();
				aTypesToRun.add(aType);

				// Cache the AnalysisOptions XML.
				AnalysisOptionXMLCommand aoxmlCmd = new AnalysisOptionXMLCommand(
						si, locale, aoxmlMode, dataSourceId, null,
						wType, aTypesToRun);

				aoxmlCmd.execute();
			}
			catch(Exception e) {
				logger.error("Failed to create system startup cache for AOXML. Mode=" + aoxmlMode.getModeName() +
						", WarrantyType=" + wType.getLabel() + ", AnalysisType=" + aType.getInternalRepresentation());
			}
		}
	}
}
