/*
 * Serves emerging-issue alerts and analyses to remote callers. Each public method builds one
 * command object, executes it and casts its result, and most wrap any failure in a
 * WarrantyException. Methods that depend on the EIType (AUTOMATED, ANALYTICAL, THRESHOLD) choose
 * the command or table from it. Alert status and note writes share one static lock. Runs are not
 * executed here; they are requested by changing a job control record's run code through the queue
 * manager. The static helper and the run-listener callbacks tell remote clients about analysis
 * changes by broadcasting an EIAnalysisEvent through the callback service bean.
 */
package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.RemoteCallBackImpl;
import com.ralnoro.analytics.mfg.warranty.core.analysis.AnalysisManager;
import com.ralnoro.analytics.mfg.warranty.core.analysis.AnalysisRunContextInterface;
import com.ralnoro.analytics.mfg.warranty.core.analysis.AnalysisRunListenerInterface;
import com.ralnoro.analytics.mfg.warranty.core.export.ExportAnalysisToPDFCommand;
import com.ralnoro.analytics.mfg.warranty.core.export.GetReportDetailsCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.Schema;
import com.ralnoro.analytics.mfg.warranty.core.table.EmbeddedTableMetadataFactory;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisResult;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.ExportAnalysisOptions;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertGraphicsDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertOrganizer;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertStatusChange;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAnalysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIHeaderInformation;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EITableDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.RemoteEIWorkspaceInterface;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.event.client.EIAnalysisEvent;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.AnalysisBatchType;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultLibraryDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.LibraryDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableInfo;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.reports.model.PublicReportDetailsInformation;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The commands return raw Objects that are cast to raw or generic Lists, so the unchecked and
 * rawtypes warnings are silenced for the whole class.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class RemoteEIWorkspaceImpl extends RemoteBaseEIWorkspaceImpl
		implements RemoteEIWorkspaceInterface, AnalysisRunListenerInterface {

	private static final long serialVersionUID = 16448L;
	// Static, so it is shared by every instance. It serializes status updates and note inserts
	// with each other. It does not exclude the synchronized methods, which lock on the instance
	// instead.
	private static final Object _lockAlertStatusUpdateObject = new Object();

	// Copying the IDs into a HashSet means each analysis gets one event even if listed twice; for
	// example, [a, b, a] fires two events. Events go out in set order, not input order. The
	// workspace bean fetched from the application context must be this class, or the cast fails.
	public static void fireEIAnalysisEvent(SessionInfo si, Collection eiAnalysisIds,
			EIAnalysisEvent.EventType eventType) throws WarrantyException {
		HashSet uniqueEIAnalysisIds = new HashSet(eiAnalysisIds);
		RemoteEIWorkspaceImpl eiws = (RemoteEIWorkspaceImpl) AppCon.getApplicationContext()
				.getBean("WarrantyEIWorkspaceService");

		for (Iterator itr = uniqueEIAnalysisIds.iterator(); itr.hasNext();) {
			ID eiId = (ID) itr.next();
			// The static method cannot call the private instance method directly, so it goes
			// through the looked-up bean. The EI type is passed as null.
			eiws.fireEIAnalysisEvent(si, eiId, null, eventType);
		}
	}

	// Unlike most methods here, failures from the command are not wrapped and propagate as thrown.
	public List<EIType> getEITypes(SessionInfo si) throws WarrantyException {
		FetchEmergingIssueTypesCommand cmd = new FetchEmergingIssueTypesCommand(si);
		List<EIType> eiTypes = (List) cmd.execute();
		return eiTypes;
	}

	// Picks the first descriptor whose id equals runGroupId, or the very first descriptor when
	// runGroupId is null; the loop condition stops at the first hit. For example, with descriptors
	// [g1, g2], a null id gives g1 and id g2 gives g2. The method is synchronized on the instance.
	public synchronized EIHeaderInformation readEIProcessingGroup(SessionInfo sessionInfo, EIType eiCategoryType,
			ID runGroupId) throws WarrantyException {
		EIHeaderInformation emergingIssuesHeaderInfo = null;

		try {
			FetchEIRunGroupDescriptorsCommand cmd = new FetchEIRunGroupDescriptorsCommand(sessionInfo, eiCategoryType);
			List descriptors = (List) cmd.execute();

			for (int descrIdx = 0; ((emergingIssuesHeaderInfo == null) && (descrIdx < descriptors.size()));
					descrIdx++) {
				EIHeaderInformation test = (EIHeaderInformation) descriptors.get(descrIdx);

				if ((runGroupId == null) || runGroupId.equals(test.getId())) {
					emergingIssuesHeaderInfo = test;
				}
			}

			// A THRESHOLD type with no matching group returns null; any other type throws. Because
			// this throw is inside the try, the catch below wraps it again, so callers get the
			// generic message with this exception as the cause.
			if ((emergingIssuesHeaderInfo == null) && !eiCategoryType.equals(EIType.THRESHOLD)) {
				throw new WarrantyException(ErrorCode.EI_ALERT_NOT_AVAILABLE, eiCategoryType.getMetadataName());
			}

			// apply the accessibility results if applicable
			if ((emergingIssuesHeaderInfo != null) && AppCon.getQueueConfig().isInfoMapSecurityEnabled()
					&& isTypeAutomatedOrAnalytical(eiCategoryType)) {
				SetAccessibilityOnEIHeaderInfoCommand accessibilityCmd = new SetAccessibilityOnEIHeaderInfoCommand(
						sessionInfo, eiCategoryType, emergingIssuesHeaderInfo);
				accessibilityCmd.execute();
			}

		} catch (Exception e) {
			throw new WarrantyException("Failed to retrieve processing group information", e);
		}

		return emergingIssuesHeaderInfo;
	}

	private boolean isTypeAutomatedOrAnalytical(EIType eiCategoryType) {
		// equals is called on the constants, so a null type yields false instead of throwing.
		if (EIType.AUTOMATED.equals(eiCategoryType) || EIType.ANALYTICAL.equals(eiCategoryType)) {
			return true;
		}
		return false;
	}

	// One fetch command per EI type. An unknown type's IllegalArgumentException, or a null type's
	// NullPointerException, is caught and rewrapped as a WarrantyException.
	public synchronized List<EIAlertOrganizer> readAlertOrganizers(SessionInfo sessionInfo, EIType eiCategoryType)
			throws WarrantyException {
		List<EIAlertOrganizer> alertOrganizers = null;

		try {
			BaseFetchEIAlertOrganizerDescriptorsCommand readOrganizationalDescriptorInfoCmd = null;

			if (eiCategoryType.equals(EIType.AUTOMATED)) {
				readOrganizationalDescriptorInfoCmd = new FetchEIAutmatedAlertOrganizersCommand(sessionInfo);
			} else if (eiCategoryType.equals(EIType.ANALYTICAL)) {
				readOrganizationalDescriptorInfoCmd = new FetchEIAnalyticalAlertOrganizersCommand(sessionInfo);
			} else if (eiCategoryType.equals(EIType.THRESHOLD)) {
				readOrganizationalDescriptorInfoCmd = new FetchEIThresholdAlertOrganizersCommand(sessionInfo);
			} else {
				throw new IllegalArgumentException("Unknown Emerging Issues type: " + eiCategoryType);
			}

			alertOrganizers = (List) readOrganizationalDescriptorInfoCmd.execute();

		} catch (Exception e) {
			throw new WarrantyException("Failed to retrieve alert organizer descriptor list for category type", e);
		}

		return alertOrganizers;
	}

	// Derives where an organizer's alerts live. AUTOMATED uses the alerts prefix, "_" and the
	// organizer id in the EIOUT schema; for example, id "42" gives the prefix followed by "_42".
	// ANALYTICAL uses the id plus the alerts suffix in the USERRL schema. THRESHOLD always uses
	// the fixed EITHRESHOLD_VIEW in EIOUT.
	public EITableDescriptor getAlertTableDescriptorForAlertOrganizer(SessionInfo sessionInfo,
			EIAlertOrganizer alertOrganizer) throws WarrantyException {
		EITableDescriptor eiAlertOrganizerTableDescr = null;

		try {
			String tableName = null;
			String tableLibName = null;

			EIType eiCategoryType = alertOrganizer.getType();

			if (eiCategoryType.equals(EIType.AUTOMATED)) {
				tableName = EmbeddedTableMetadataFactory.METATABLE_EI_ALERTS_PREFIX + "_"
						+ alertOrganizer.getId().getInternalRep();
				tableLibName = Schema.getSchemaName(sessionInfo, Schema.EIOUT);
			} else if (eiCategoryType.equals(EIType.ANALYTICAL)) {
				String reportId = alertOrganizer.getId().getInternalRep();
				tableName = reportId + EmbeddedTableMetadataFactory.METATABLE_EI_ALERTS_SUFFIX;
				tableLibName = Schema.getSchemaName(sessionInfo, Schema.USERRL);
			} else if (eiCategoryType.equals(EIType.THRESHOLD)) {
				tableName = "EITHRESHOLD_VIEW";
				tableLibName = Schema.getSchemaName(sessionInfo, Schema.EIOUT);
			} else {
				throw new IllegalArgumentException("Unknown Emerging Issues type: " + eiCategoryType);
			}

			// The first argument is the per-type schema name, but the second is always the EIOUT
			// name, even when the tables come from USERRL.
			LibraryDescriptor libDescr = new DefaultLibraryDescriptor(tableLibName, Schema.EIOUT.getName(sessionInfo));
			// The table name is passed for both name arguments of the descriptor.
			eiAlertOrganizerTableDescr = new EITableDescriptor(libDescr, tableName, tableName, alertOrganizer);

		} catch (Exception e) {
			throw new WarrantyException("Failed to create Emerging Issues table descriptor", e);
		}

		return eiAlertOrganizerTableDescr;
	}

	@Override
	public TableInfo getAlertsTable(SessionInfo sessionInfo, EITableDescriptor tableDefinitionAlertsOrganizer)
			throws WarrantyException {
		// Delegates unchanged to the base workspace implementation.
		return super.getAlertsTable(sessionInfo, tableDefinitionAlertsOrganizer);
	}

	// Chooses the graphic fetch command by type. The threshold command takes no baseline flag, so
	// getBaseline has no effect for THRESHOLD. Nothing here is wrapped: an unknown type's
	// IllegalArgumentException and any command failure reach the caller directly.
	public List readAlertGraphics(SessionInfo sessionInfo, ID alertOrganizerId, EIType eiCategoryType, List alertKeys,
			boolean getBaseline, boolean clone) throws WarrantyException {
		List graphicDescriptors = null;
		BaseFetchEIGraphicResultsCommand cmd = null;

		if (eiCategoryType.equals(EIType.AUTOMATED)) {
			cmd = new FetchEIAutomatedGraphicResultsCommand(sessionInfo, alertOrganizerId, alertKeys, getBaseline,
					clone);
		} else if (eiCategoryType.equals(EIType.ANALYTICAL)) {
			cmd = new FetchEIAnalyticGraphicResultsCommand(sessionInfo, alertOrganizerId, alertKeys, getBaseline,
					clone);
		} else if (eiCategoryType.equals(EIType.THRESHOLD)) {
			cmd = new FetchEIThresholdGraphicResultsCommand(sessionInfo, alertOrganizerId, alertKeys, clone);
		} else {
			throw new IllegalArgumentException("Unknown Emerging Issues type: " + eiCategoryType);
		}

		graphicDescriptors = (List) cmd.execute();

		return graphicDescriptors;
	}

	// A single command does all the work; callParams is forwarded untouched, and failures are not
	// wrapped.
	public EIAlertGraphicsDescriptor getWuMeekerGraphicForReportContext(SessionInfo sessionInfo, EIType analysisType,
			ID alertOrganizerId, ID alertId, Map callParams) throws WarrantyException {

		FetchEIWuMeekerChartCommand fetchWuMeekerCmd = new FetchEIWuMeekerChartCommand(sessionInfo, analysisType,
				alertOrganizerId, alertId, callParams);

		EIAlertGraphicsDescriptor wuMeekerGraphic = (EIAlertGraphicsDescriptor) fetchWuMeekerCmd.execute();

		return wuMeekerGraphic;
	}

	public void updateMultipleAlertStatus(SessionInfo sessionInfo, EIType eiType, List<EIAlertStatusChange> changes)
			throws WarrantyException {
		try {
			// Holding the shared static lock makes concurrent status batches from any instance run
			// one at a time, and also keeps them apart from note inserts.
			synchronized (_lockAlertStatusUpdateObject) {
				InsertAlertStatusCommand cmd = new InsertAlertStatusCommand(sessionInfo, eiType, changes);
				cmd.execute();
			}
		} catch (Exception e) {
			// The whole change list appears in the message through its toString.
			throw new WarrantyException("Failed to update the alert status for alerts: " + changes, e);
		}
	}

	public List readAlertNotes(SessionInfo sessionInfo, EIType eiType, ID alertOrganizerId, ID alertId)
			throws WarrantyException {
		List alertNotes = null;

		try {
			// Notes are looked up by type, organizer and alert together.
			ReadNotesInfoCommand eiAlertNoteCmd = new ReadNotesInfoCommand(sessionInfo, eiType, alertOrganizerId,
					alertId);
			alertNotes = (List) eiAlertNoteCmd.execute();

		} catch (Exception e) {
			throw new WarrantyException("Failed to retrieve EI notes for alert ID " + alertId.getInternalRep(), e);
		}

		return alertNotes;
	}

	public void insertNewAlertNote(SessionInfo sessionInfo, EIType eiType, ID alertOrganizerId, ID alertId,
			String noteText) throws WarrantyException {
		try {
			// Uses the same lock as the status updates, so a note insert never runs alongside a
			// status change.
			synchronized (_lockAlertStatusUpdateObject) {
				InsertAlertNoteCommand eiInsertNote = new InsertAlertNoteCommand(sessionInfo, eiType, alertOrganizerId,
						alertId, noteText);
				eiInsertNote.execute();
			}
		} catch (Exception e) {
			throw new WarrantyException("Failed to retrieve EI notes for alert ID " + alertId.getInternalRep(), e);
		}

		return;
	}

	// Returns whatever list the fetch command produces for the given type.
	public List getEIAnalyses(SessionInfo sessionInfo, EIType type) throws WarrantyException {
		List analyses = null;

		try {
			FetchEIAnalysisCommand eiCmd = new FetchEIAnalysisCommand(sessionInfo, type);
			analyses = (List) eiCmd.execute();
		} catch (Exception e) {
			throw new WarrantyException("Failed to retrieve EI analyses", e);
		}

		return analyses;
	}

	public List saveEIAnalysis(SessionInfo sessionInfo, EIAnalysis analysis, ID dataSelectionId)
			throws WarrantyException {
		List results = null;

		// This check is outside the try, so a null analysis gives an unwrapped
		// IllegalArgumentException.
		if (analysis == null) {
			throw new IllegalArgumentException("null EI analysis");
		}

		ID analysisId = null;

		try {
			analysisId = analysis.getAnalysisId();

			// No id means a new analysis. A fresh id is set on the caller's object before
			// persisting, so that object keeps the id even if the persist fails.
			if (analysisId == null) {
				analysisId = IDHelper.newAnalysisId();
				analysis.setAnalysisId(analysisId);

				PersistEIAnalysisCommand cmd = new PersistEIAnalysisCommand(sessionInfo, analysis, dataSelectionId);
				results = (List) cmd.execute();
			} else {
				UpdateEIAnalysisCommand cmd = new UpdateEIAnalysisCommand(sessionInfo, analysis, dataSelectionId);
				results = (List) cmd.execute();

				// Only the update path can orphan a filter subset; when it does, the shared
				// cleanup task is started for the session.
				if (cmd.wasFilterSubsetOrphaned()) {
					AnalysisManager.runFilterSubsetCleanupTask(sessionInfo);
				}
			}

		} catch (Exception e) {
			throw new WarrantyException("Failed to save EI analysis:" + analysis, e);
		}

		return results;
	}

	// Same new-or-update split as saveEIAnalysis, but without a data selection id and without the
	// filter-subset cleanup.
	public List saveAutomatedEIAnalysis(SessionInfo sessionInfo, EIAnalysis analysis) throws WarrantyException {
		List results = null;

		if (analysis == null) {
			throw new IllegalArgumentException("null EI analysis");
		}

		ID analysisId = null;

		try {
			analysisId = analysis.getAnalysisId();

			if (analysisId == null) {
				analysisId = IDHelper.newAnalysisId();
				analysis.setAnalysisId(analysisId);

				PersistEIAnalysisCommand cmd = new PersistEIAnalysisCommand(sessionInfo, analysis);
				results = (List) cmd.execute();
			} else {
				UpdateEIAnalysisCommand cmd = new UpdateEIAnalysisCommand(sessionInfo, analysis);
				results = (List) cmd.execute();
			}

			// should add error handling for any failures of updating the
			// metadata tables
			UpdateEIAutomatedStatusCommand cmd = new UpdateEIAutomatedStatusCommand(sessionInfo, analysis, results);
			cmd.execute();
		} catch (Exception e) {
			throw new WarrantyException("Failed to save EI analysis:" + analysis, e);
		}

		return results;
	}

	// The type is passed separately to the delete command rather than taken from the analysis. A
	// null analysis is rejected before the try, so it is not wrapped.
	public void deleteEIAnalysis(SessionInfo sessionInfo, EIAnalysis analysis, EIType type) throws WarrantyException {
		if (analysis == null) {
			throw new IllegalArgumentException("null EI analysis:" + analysis);
		}

		try {
			DeleteEIAnalysisCommand cmd = new DeleteEIAnalysisCommand(sessionInfo, analysis, type);
			cmd.execute();
		} catch (Exception e) {
			throw new WarrantyException("Failed to delete EI analysis:" + analysis, e);
		}
	}

	// Validation produces a result list from the command, and a null analysis is rejected before
	// anything runs.
	public List validateEIAutomated(SessionInfo sessionInfo, EIAnalysis analysis) throws WarrantyException {
		List results = null;

		if (analysis == null) {
			throw new IllegalArgumentException("null EI analysis");
		}

		try {
			ValidateEIAutomatedCommand cmd = new ValidateEIAutomatedCommand(sessionInfo, analysis);
			results = (List) cmd.execute();
		} catch (Exception e) {
			throw new WarrantyException("Failed to validate EI automated:" + analysis, e);
		}

		return results;
	}

	// Looks up an analysis by an alert key and type rather than by analysis id.
	public EIAnalysis getEmergingIssueAlert(SessionInfo sessionInfo, ID alertKeyId, EIType eiType)
			throws WarrantyException {
		EIAnalysis analysis = null;

		try {
			FetchEmergingIssueAlertCommand eiCmd = new FetchEmergingIssueAlertCommand(sessionInfo, alertKeyId, eiType);
			analysis = (EIAnalysis) eiCmd.execute();
		} catch (Exception e) {
			throw new WarrantyException("Failed to retrieve EI analysis", e);
		}

		return analysis;
	}

	// Every caller in this class passes a null eiType. The callback bean is looked up again from
	// the application context on each call.
	private void fireEIAnalysisEvent(SessionInfo si, ID eiId, EIType eiType, EIAnalysisEvent.EventType eventType) {
		final EIAnalysisEvent event = new EIAnalysisEvent(si, eiId, eventType, si.getUserIdentity());
		event.setEIType(eiType);

		// broadcast the event through the RemoteCallBackImpl
		RemoteCallBackImpl cbi = (RemoteCallBackImpl) AppCon.getApplicationContext()
				.getBean("WarrantyCallbackService");
		cbi.broadcastEvent(event);
	}

	// Differs from the fetch in runEIAnalysis only in passing false instead of true. Failures are
	// not wrapped.
	public EIAnalysis getEIAnalysis(SessionInfo si, ID eiId) throws WarrantyException {
		BaseCommand cmd = new FetchEIAnalysisCommand(si, eiId, false);

		return (EIAnalysis) cmd.execute();
	}

	// Does not run the analysis itself. It loads the analysis and asks the batch run simulation
	// manager to set run code MARTREFRESH on the AnalyticRunJob record keyed by the analysis's
	// current analysis table id. It is synchronized on the instance.
	public synchronized void runEIAnalysis(SessionInfo sessionInfo, ID eiAnalysisId) throws WarrantyException {
		try {
			BaseCommand cmd = new FetchEIAnalysisCommand(sessionInfo, eiAnalysisId, true);
			EIAnalysis eiAnalysis = (EIAnalysis) cmd.execute();

			AppCon.getQueueManager().getBatchRunSimulationManager().requestJobControlTableRecordRunCodeChange(
					eiAnalysis.getCurrentAnalysisTableId().getInternalRep(), "warrantyAnalysis.AnalyticRunJob",
					"MARTREFRESH", true);

		} catch (Exception e) {
			throw new WarrantyException("Failed to run EI analysis", e);
		}
	}

	// Requests the same MARTREFRESH run-code change, keyed by the data source id, for the
	// EmergingIssuesJob instead.
	public synchronized void runEIAutomated(SessionInfo sessionInfo, ID dataSourceId) throws WarrantyException {
		try {
			AppCon.getQueueManager().getBatchRunSimulationManager().requestJobControlTableRecordRunCodeChange(
					dataSourceId.getInternalRep(), "warrantyAnalysis.EmergingIssuesJob", "MARTREFRESH", true);

		} catch (Exception e) {
			throw new WarrantyException("Failed to run EI Automated job", e);
		}
	}

	@Override
	public void close() {
		// Nothing to do.
	}

	@Override
	public URL exportAlert(SessionInfo si, ID alertOrganizerId, EIType eiType, ID alertKey, ExportAnalysisOptions options)
			throws WarrantyException {
		
		// The steps run in a fixed order: find the organizer, read its processing group header,
		// fetch the report details, fetch the single alert graphic, then export to PDF. The first
		// two steps call synchronized methods of this instance; Java monitors are reentrant, so
		// they do not block each other.
		try {
			// get the alert organizer and EI type needed first
			List<EIAlertOrganizer> alertOrganizers = readAlertOrganizers(si, eiType);
			EIAlertOrganizer alertOrganizer = null;
			
			// The organizer is matched by id equality. If none matches, alertOrganizer stays null
			// and the next line throws, and the catch below wraps that exception.
			for (int i = 0; ((alertOrganizer == null) && (i < alertOrganizers.size())); i++) {
				EIAlertOrganizer eiao = alertOrganizers.get(i);
				if (eiao.getId().equals(alertOrganizerId)) {
					alertOrganizer = eiao;
				}
			}

			// The header is read only to pass it to the export command.
			EIHeaderInformation eiHeaderJustForTheStatus = readEIProcessingGroup(si, eiType, alertOrganizer.getId());

			// Get the report details for the export
			GetReportDetailsCommand detailsCmd = new GetReportDetailsCommand(si, alertOrganizer, eiType, alertKey);
			PublicReportDetailsInformation detailsInformation = (PublicReportDetailsInformation) detailsCmd.execute();
			
			// get the graphic that is to be exported
			List<ID> alertIds = new ArrayList<ID>();
			alertIds.add(alertKey);
			BaseFetchEIGraphicResultsCommand cmd = null;

			if (eiType.equals(EIType.AUTOMATED)) {
				cmd = new FetchEIAutomatedGraphicResultsCommand(si, alertOrganizerId, alertIds, false, false);
			} else if (eiType.equals(EIType.ANALYTICAL)) {
				cmd = new FetchEIAnalyticGraphicResultsCommand(si, alertOrganizerId, alertIds, false, false);
			} else if (eiType.equals(EIType.THRESHOLD)) {
				cmd = new FetchEIThresholdGraphicResultsCommand(si, alertOrganizerId, alertIds, false);
			}
			
			List<EIAlertGraphicsDescriptor> alertDescriptors = (List<EIAlertGraphicsDescriptor>) cmd.execute();
			
			if ((alertDescriptors == null) || (alertDescriptors.size() == 0)) {
				throw new IllegalStateException("Failed to retrieve the graphic for the EI Alert to export");
			}
			
			// Only one key was requested, so only the first descriptor's analysis result is
			// exported.
			EIAlertGraphicsDescriptor gd = alertDescriptors.get(0);
			AnalysisResult graphicResult = gd.getAnalysisResult();

			// Now call the ExportAnalysisToPDFCommand with the information needed
			ExportAnalysisToPDFCommand exportCmd = new ExportAnalysisToPDFCommand(si, detailsInformation, alertOrganizer,
					eiHeaderJustForTheStatus, alertKey, eiType, options, graphicResult);
			URL url = (URL) exportCmd.execute();
			return url;
			
		} catch (Exception e) {
			// Every failure, including the IllegalStateException above, is wrapped without an
			// added message.
			throw new WarrantyException(e);
		}
	}

	// A run context filled from an EIAnalysis at construction. The filter subset id and the two
	// flags start as null or false until their setters are called.
	private static class EIAnalysisRunContext implements AnalysisRunContextInterface {
		private ID _analysisId;
		private String _name;
		private String _analysisTypeName;
		private ID _dataSelectionId;
		private ID _filterSubsetId;
		private String _preExistingJobId;
		private boolean _ignoreETLRefresh;
		private boolean _deleteFilterSubsetViews;
		private Locale _intendedResultsLocale;

		public EIAnalysisRunContext(EIAnalysis analysis, String preExistingJobId) {
			_analysisId = analysis.getAnalysisId();
			_name = analysis.getName();
			_dataSelectionId = analysis.getDataFilterId();
			// Stores the analysis type's internal representation string rather than the type
			// object. setAnalysisType can replace it later.
			_analysisTypeName = analysis.getAnalysisType().getInternalRepresentation();
			_preExistingJobId = preExistingJobId;
			// The analysis locale is the default result locale and can be overridden through
			// setIntendedLocaleForResults.
			_intendedResultsLocale = analysis.getLocale();
		}

		public ID getAnalysisId() {
			return _analysisId;
		}

		public String getAnalysisName() {
			return _name;
		}

		public void setIgnoreETLRefresh(boolean set) {
			_ignoreETLRefresh = set;
		}

		public boolean getIgnoreETLRefresh() {
			return _ignoreETLRefresh;
		}

		public void setAnalysisType(String type) {
			_analysisTypeName = type;
		}

		public String getAnalysisType() {
			return _analysisTypeName;
		}

		public ID getDataSelectionId() {
			return _dataSelectionId;
		}

		public void setFilterSubsetId(ID id) {
			_filterSubsetId = id;
		}

		public ID getFilterSubsetId() {
			return _filterSubsetId;
		}

		/**
		 * An EI run context never reports a parent data selection.
		 */
		public ID getParentDataSelectionId() {
			return null;
		}

		@Override
		public int hashCode() {
			// Hashes on the analysis id alone, which must be non-null.
			return _analysisId.hashCode();
		}

		public AnalysisBatchType getBatchTypeToSet() {
			// No batch type is requested for EI runs.
			return null;
		}

		public String getPreExistingJobId() {
			return _preExistingJobId;
		}

		public void setDeleteFilterSubsetViews(boolean set) {
			_deleteFilterSubsetViews = set;
		}

		public boolean getDeleteFilterSubsetViews() {
			return _deleteFilterSubsetViews;
		}

		@Override
		public void setIntendedLocaleForResults(Locale locale) {
			_intendedResultsLocale = locale;
		}

		@Override
		public Locale getIntendedLocaleForResults() {
			return _intendedResultsLocale;
		}
	}

	@Override
	public void failure(SessionInfo si, AnalysisRunContextInterface context) {
		// Contexts of other types are ignored. For an EI run, failure, readyToSubmit and success
		// each broadcast the same UPDATE event for the analysis id.
		if (context instanceof EIAnalysisRunContext) {
			ID eiId = ((EIAnalysisRunContext) context).getAnalysisId();
			fireEIAnalysisEvent(si, eiId, null, EIAnalysisEvent.EVENT_TYPE_UPDATE);
		}
		
	}

	@Override
	public void readyToSubmit(SessionInfo si, AnalysisRunContextInterface context) {
		if (context instanceof EIAnalysisRunContext) {
			ID eiId = ((EIAnalysisRunContext) context).getAnalysisId();
			fireEIAnalysisEvent(si, eiId, null, EIAnalysisEvent.EVENT_TYPE_UPDATE);
		}
		
	}

	@Override
	public void success(SessionInfo si, AnalysisRunContextInterface context) {
		if (context instanceof EIAnalysisRunContext) {
			ID eiId = ((EIAnalysisRunContext) context).getAnalysisId();
			fireEIAnalysisEvent(si, eiId, null, EIAnalysisEvent.EVENT_TYPE_UPDATE);
		}
		
	}
}
