/*
 * Builds and runs the queued job that turns an analysis, the analysis behind a public report, or
 * an Emerging Issues alert into one PDF file on the DAV server. The constructor chosen decides
 * which keys are known up front, and preprocess returns an ordered task list. The early tasks look
 * up the analysis id, locale and type. Later tasks list existing result tables, load the template
 * rows, render graphics into a work catalog, parse the analysis meta XML, and merge all of it into
 * an ordered content list. The last tasks write the work datasets the driver stored process reads,
 * call it, and grant the user rights on the file. The tasks pass data only through the outer
 * instance's fields and a few inter-task results, so each task relies on the ones queued before
 * it. postprocess hands back the file location as a URL.
 */
package com.ralnoro.analytics.mfg.warranty.core.export;

import com.ralnoro.analytics.mfg.queue.QueueManager;
import com.ralnoro.analytics.mfg.queue.dcwebapp.command.util.LogCaptureUtil;
import com.ralnoro.analytics.mfg.queue.jdbc.TaskJdbcSql;
import com.ralnoro.analytics.mfg.queue.jdbc.TaskJdbcStmtLoop;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queue.misc.IDHelper;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queue.task.TaskJava;
import com.ralnoro.analytics.mfg.queue.wsps.TaskWspsSas;
import com.ralnoro.analytics.mfg.queue.wsps.TaskWspsSasLoop;
import com.ralnoro.analytics.mfg.queue.wsps.sascat.TaskWspsSasCatalog;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.OneTimeUseCredentialInfo;
import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.queueapi.client.XMLUtil;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseJavaTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSynchronousStoredProcessTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.Schema;
import com.ralnoro.analytics.mfg.warranty.core.report.FetchAnalysisIdForReportIdTask;
import com.ralnoro.analytics.mfg.warranty.core.util.MiscUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisManagerProxy;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisResult;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisView;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.ExportAnalysisOptions;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.PagedTableView;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.RemoteAnalysisManagerInterface;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.TableSelector;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.WarrantyAnalysisApplication;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertOrganizer;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIHeaderInformation;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIMyWorkspaceProxy;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EITableDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIWorkspaceProxy;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.NewModelHierarchyNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.NewModelProxy;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.NewModelResultFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DrillType;
import com.ralnoro.analytics.mfg.warranty.coreapi.graph.client.GraphFactory;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableColumnMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableProxy;
import com.ralnoro.analytics.mfg.warranty.coreapi.user.client.LocaleList;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.TextFormatter;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.DefaultTableCellContentsRenderer;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.PagedTableModel;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.ei.model.ColumnMappings;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.ei.model.EIAlertRowInfo;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.ei.model.EITableModel;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.reports.model.BaseDataSelectionInfo;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.reports.model.CombinedDataSelectionInfo;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.reports.model.CommonDataSelectionInfo;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.reports.model.DataSelectionDetails;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.reports.model.DataSelectionTypeInfo;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.reports.model.DrillLevelInformation;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.reports.model.PublicReportDetailsInformation;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.reports.model.SimpleDataSelectionInfo;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.reports.model.SubsettingDataSelectionInfo;
import com.ralnoro.servlet.tbeans.models.TreeTableNode;

import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Exports an analysis, public report or Emerging Issues alert to a PDF document. The command
 * prepares work datasets and graphics and then runs the SAS driver stored process that
 * generates the PDF. Template metadata from PARMSL determines which artifacts are included,
 * in what order, and which are graphics.
 */
public class ExportAnalysisToPDFCommand extends BaseCommand {

	/**
	 * Each of these parameter names is used twice: as an inter-task result key and as a stored
	 * process parameter name. ExportTableStoredProcessTask inserts most of the values just before
	 * the call and removes them after it. DefineDAVPathForExportFileTask supplies the DAV_URL
	 * value earlier in the job.
	 */
	private static final String MODULE_PARAM_NAME = "s_module";
	private static final String ANALYSIS_ID_PARAM_NAME = "s_analysisid";
	private static final String DAV_URL = "s_davurl";
	private static final String REPORT_HEADING = "s_reportheading";
	private static final String MAX_ROW_LIMIT = "s_maxrowlimit";
	private static final String PDF_PAGE_SIZE_CODE = "s_pagesizecode";
	private static final String PDF_FONT_NAME = "s_fontname";
	private static final String PDF_FONT_SIZE = "s_fontsize";
	/**
	 * Template artifact name that, for crosstab analyses, is built from the collected table
	 * selectors rather than read from a catalog XML file.
	 */
	private static final String ARTIFACT_VARIABLES = "variables";
	/**
	 * Inter-task result that gates ReadClusterCountTask and
	 * CreateDatasetsFromTextAnalysisSummaryTableTask. It is seeded before the run from the type
	 * known at construction, and the lookup tasks replace it once the stored analysis type has
	 * been read.
	 */
	private static final String ITRNAME_IS_TEXT_ANALYSIS = "isTextAnalysis";
	/**
	 * Passed to the stored process task as the list of parameters to forward. Every name listed
	 * here receives its value from either defineJustInTimeInterTaskResults or
	 * DefineDAVPathForExportFileTask.
	 */
	private static final String[] STP_PARAM_NAMES = { MODULE_PARAM_NAME, ANALYSIS_ID_PARAM_NAME, DAV_URL, REPORT_HEADING, MAX_ROW_LIMIT, PDF_PAGE_SIZE_CODE, PDF_FONT_NAME, PDF_FONT_SIZE };
	private static final String MODULE_PARAM_VALUE = "ANL_EXPORTPDF";
	
	/**
	 * Set only by the analysis constructor; it selects the node-id lookup path in preprocess and
	 * appears in several error messages.
	 */
	private ID analysisNodeId;
	/**
	 * Filled by a lookup task for analysis and report exports, or set to the alert key for
	 * threshold alerts. Table, catalog and dataset names are built from it, so it stays null for
	 * other alert types and the id-based steps are skipped for them.
	 */
	private ID analysisId;
	private ID reportId;
	private EIAlertOrganizer alertOrganizer;
	private EIHeaderInformation eiHeaderJustForTheStatus; // only used for the status
	private ID alertKey;
	private EIType eiType;
	private ExportAnalysisOptions options;
	
	/**
	 * Starts as the JVM default and is replaced only by the lookup tasks. Alert exports never run
	 * a lookup, so they keep the default locale for labels, graphics, date formatting and number
	 * formatting.
	 */
	private Locale analysisLocale = Locale.getDefault();
	/**
	 * Holds the internal type name, the alert metadata name, or the value read from the database.
	 * Every later comparison against configured type names is case-insensitive.
	 */
	private String analysisType;
	private PublicReportDetailsInformation reportDetails;
	/**
	 * Template rows for the analysis type, kept in query order; the reconcile task walks them in
	 * this order to build the final content list.
	 */
	private List<AnalysisPDFContentInfo> analysisPDFTemplateObjects = new ArrayList<AnalysisPDFContentInfo>();
	/**
	 * Supplied by the alert constructor, or read by AnalysisGraphicWriterTask when still null.
	 */
	private AnalysisResult analysisGraphicResult;
	/**
	 * One entry per view or table found in the meta XML. Repeated artifacts are chained to their
	 * first occurrence through PDFTableMetadata's parent link.
	 */
	private List<PDFTableMetadata> tablesMetadata = new ArrayList<PDFTableMetadata>();
	/**
	 * File id and name pairs taken from the meta XML File elements; they are used to map logical
	 * artifacts to XML data file names.
	 */
	private List<DataFileToXmlFileMapping> fileMappings = new ArrayList<DataFileToXmlFileMapping>();
	/**
	 * Datasets already present in the user library whose member names contain the analysis id or
	 * alert key, split into their name parts.
	 */
	private List<TableInfo> existingTableInfo = new ArrayList<TableInfo>();
	/**
	 * Maps a generic view name to the number of graphics rendered for that view, but only for
	 * views that produced more than one graphic in a row.
	 */
	private Map<String, Integer> viewsWithMultipleGraphics = new HashMap<String, Integer>();
	/**
	 * One content entry per rendered image, in rendering order; the reconcile step copies matching
	 * entries into the final list.
	 */
	private List<AnalysisPDFContentInfo> analysisGraphicContentObjects = new ArrayList<AnalysisPDFContentInfo>();
	/**
	 * The ordered table of contents. Entries are appended by the reconcile step and regrouped for
	 * some analysis types, and their order values are rewritten 1..n just before they are
	 * inserted.
	 */
	private List<AnalysisPDFContentInfo> analysisFinalContentObjects = new ArrayList<AnalysisPDFContentInfo>();
	/**
	 * Flat stream of details items. Tables and rows are delimited by start and end marker items,
	 * and the stream is written row by row into work.DetailsTab.
	 */
	private List<DetailsInfo> contentDetails = new ArrayList<DetailsInfo>();
	/**
	 * Data models parsed or built during reconciliation. Their SAS code creates the work datasets
	 * the PDF tables read.
	 */
	private List<DocDataModel> sasCodeBlocksToCreateDatasets = new ArrayList<DocDataModel>();
	/**
	 * Table selectors collected from every paged table view. They supply crosstab section headings
	 * and the rows of the crosstab variables dataset.
	 */
	private List<TableSelector> crossTabTableSelectors = new ArrayList<TableSelector>();
	/**
	 * Alert row built by FetchEmergingIssuesContextTask; the details builder adds the alert
	 * sections only when it is non-null.
	 */
	private EIAlertRowInfo eiAlertKeyRow;
	/**
	 * Set by DefineDAVPathForExportFileTask; the grant task and postprocess read it afterwards.
	 */
	private String _exportFileDAVPath;
	/**
	 * Current nesting depth of the HTML lists written to the job log, shared by all the
	 * writeJobComment helpers.
	 */
	private int blockCommentLevel = 1;
	/**
	 * Remembers the rbViewName of the last PagedTableView element seen, so that nested Table
	 * elements take it as their view name.
	 */
	private String pagedTableViewName;
	/**
	 * Number of rows in the cluster summary table. It stays 0 unless ReadClusterCountTask runs,
	 * and in that case every per-cluster loop does nothing.
	 */
	private int textAnalysisClusterCount;
	
	/**
	 * Command to export an analysis to pdf.
	 * 
	 * @param si The session info.
	 * @param reportDetails The report details information to be used when exporting to report the details about the analysis.
	 * @param analysisNodeId the analysis node id of the analysis to be exported.
	 * @param analysisType the analysis type of the analysis to be exported.
	 * @param options the set of options selected by the user in the export to pdf dialog.
	 */
	public ExportAnalysisToPDFCommand(SessionInfo si, PublicReportDetailsInformation reportDetails, ID analysisNodeId, AnalysisType analysisType, ExportAnalysisOptions options) {
		super(si);
		// The report heading from the options becomes the analysis name shown on the details page.
		// Null options clear it. reportDetails and analysisType must be non-null here because both
		// are dereferenced right away.
		reportDetails.setAnalysisName( (options != null) ? options.getReportHeader() : null);
		this.reportDetails = reportDetails;
		this.analysisNodeId = analysisNodeId;
		this.analysisType = analysisType.getInternalRepresentation();
		this.options = options;
	}
	
	/**
	 * Command to export a public report to pdf.
	 * 
	 * @param si The session info.
	 * @param reportDetails The report details information to be used when exporting to report the details about the analysis.
	 * @param options the set of options selected by the user in the export to pdf dialog.
	 * @param reportId the report id of the report corresponding to the analysis to be exported.
	 */
	public ExportAnalysisToPDFCommand(SessionInfo si, PublicReportDetailsInformation reportDetails, ExportAnalysisOptions options, ID reportId) {
		// Neither the analysis id nor the type is known at this point; preprocess queues the tasks
		// that resolve both from reportId.
		super(si);
		this.reportDetails = reportDetails;
		this.reportId = reportId;
		this.options = options;
	}
	
	/**
	 * Command to export an Emerging Issues alert to pdf.
	 * 
	 * @param si The session info.
	 * @param reportDetails The report details information to be used when exporting to report the details about the analysis.
	 * @param alertOrganizer The alert organizer.
	 * @param eiHeaderJustForTheStatus The alert header information, used for its status.
	 * @param alertKey the alert key of the alert to be exported.
	 * @param eiType the type of the alert to be exported.
	 * @param options the set of options selected by the user in the export to pdf dialog.
	 * @param graphicResult the analysis result.
	 */
	public ExportAnalysisToPDFCommand(SessionInfo si, PublicReportDetailsInformation reportDetails, 
			EIAlertOrganizer alertOrganizer, EIHeaderInformation eiHeaderJustForTheStatus, ID alertKey, EIType eiType, ExportAnalysisOptions options, AnalysisResult graphicResult) {
		super(si);
		this.reportDetails = reportDetails;
		this.alertOrganizer = alertOrganizer;
		this.eiHeaderJustForTheStatus = eiHeaderJustForTheStatus;
		this.alertKey = alertKey;
		this.eiType = eiType;
		this.options = options;
		this.analysisGraphicResult = graphicResult;
		// For alerts, the alert metadata name acts as the analysis type, so the template rows are
		// looked up under that name.
		this.analysisType = eiType.getMetadataName();
		// Only threshold alerts reuse their key as the analysis id, which lets the meta XML and
		// data XML steps that need an id run for them.
		if (eiType.equals(EIType.THRESHOLD)) {
			this.analysisId = alertKey;
		}
	}

	/**
	 * Seeds the text-analysis flag from the type known at construction. Report exports have no
	 * type yet, so their flag starts false until FetchProjectAnalysisInfoFromAnalysisIdTask
	 * replaces it.
	 */
	@Override
	protected Map getPreRunInterTaskResults() throws WarrantyException {
		//
		// Provide the inter-task result stating if the analysis is a text analysis.
		//
		Map itrList = new HashMap();
		itrList.put(ITRNAME_IS_TEXT_ANALYSIS, new Boolean((analysisType != null) && (analysisType.equalsIgnoreCase(Configuration.ANAL_TYPE_NAME_TEXTANALYSIS.getValue()))));
		return itrList;
	}
	
	@Override
	protected List<TaskInterface> preprocess() throws WarrantyException {
		List<TaskInterface> tasks = new ArrayList<TaskInterface>();
		// The analysis path resolves the id, locale and type from the node id. The eiType check
		// keeps alert exports off this path even if a node id were set.
		if (analysisNodeId != null && eiType == null) {
			tasks.add(new FetchProjectAnalysisInfoFromAnalysisNodeIdTask(getSessionInfo()));
		} else if (reportId != null) {
			tasks.add(new FetchAnalysisIdForReportIdTask(null, reportId, null));
			tasks.add(new FetchProjectAnalysisInfoFromAnalysisIdTask(getSessionInfo())); //gets locale and analysis type
		}
		// Existing datasets are listed for every non-alert export, and among alerts only for
		// thresholds, which are the only alerts that have an id to search by.
		if (!isEmergingIssuesExport()) {
			tasks.add(new FetchExistingDatasetsTask(getSessionInfo()));
		} else {
			if (eiType.equals(EIType.THRESHOLD)) {
				tasks.add(new FetchExistingDatasetsTask(getSessionInfo()));
			}
			tasks.add(new FetchEmergingIssuesContextTask(getSessionInfo()));
		}
		// Template rows and rendered graphics must both exist before
		// ReconcileTemplateAndRuntimePDFArtifactsTask runs, because that task merges the two.
		tasks.add(new FetchAnalysisPDFTemplateMetadata(getSessionInfo()));
		tasks.add(new AnalysisGraphicWriterTask());
		// The cluster count must be read before reconciliation and before the summary-table task,
		// since both size their loops by it; the run condition skips this task for non-text
		// analyses.
		TaskInterface task = new ReadClusterCountTask();
		task.setTaskRunConditionName(ITRNAME_IS_TEXT_ANALYSIS);
		tasks.add(task);
		// Meta XML parsing fills tablesMetadata and fileMappings. Reconciliation uses them for
		// titles, for crosstab suppression and for XML file names.
		tasks.add(new ReadMetaXMLTask());
		tasks.add(new ReconcileTemplateAndRuntimePDFArtifactsTask());
		task = new CreateDatasetsFromTextAnalysisSummaryTableTask();
		task.setTaskRunConditionName(ITRNAME_IS_TEXT_ANALYSIS);
		tasks.add(task);
		tasks.add(new CreateDatasetsFromExtractedXMLDataTask());
		// The table of contents dataset is created empty and then filled by JDBC inserts. The
		// insert step also regroups and renumbers the entries.
		tasks.add(new CreateEmptyWorkTableOfContentsDatasetTask());
		tasks.add(new WriteTableOfContentsDatasetTask());
		if(LogCaptureUtil.isPDFGenerationCaptureEnabled()) tasks.add(new DumpWorkTableIntoJobLogTask("PDFTableOfContents"));
		// The DAV path must exist before the stored process runs, because it is passed to it as
		// the DAV_URL inter-task result.
		tasks.add(new DefineDAVPathForExportFileTask());
		// The details content is built in memory first because the empty DetailsTab dataset sizes
		// its VALUE column from the longest value.
		tasks.add(new CreateDetailsDatasetContent());
		tasks.add(new CreateEmptyWorkDetailsDatasetTask());
		tasks.add(new CreateDetailsDataset());
		if (LogCaptureUtil.isPDFGenerationCaptureEnabled()) tasks.add(new DumpWorkTableIntoJobLogTask("DetailsTab"));
		// The column-order fallback reads the data blocks built during reconciliation, so it must
		// run after that step and before the table metadata rows are written.
		tasks.add(new FixAnyMissingColumnOrderMetadataTask());
		tasks.add(new CreateEmptyWorkTableMetadataDatasetTask());
		tasks.add(new WriteTableMetadataDatasetTask());
		if (LogCaptureUtil.isPDFGenerationCaptureEnabled()) tasks.add(new DumpWorkTableIntoJobLogTask("PDFTableMetadata"));
		// The credential dataset has to be in place before the stored process runs. The grant
		// needs the file that the stored process produces.
		tasks.add(new PutUserCredentialToWork());
		tasks.add(new ExportTableStoredProcessTask(getSessionInfo()));
		tasks.add(new GrantPrivsToLoggedInUserForDAVExportFileTask());
		return tasks;
	}
	
	/**
	 * Only the alert constructor sets these three fields, so this is false for analysis and report
	 * exports and for an alert export given null arguments.
	 */
	private boolean isEmergingIssuesExport() {
		return (
			(this.alertOrganizer != null) &&
			(this.alertKey != null) &&
			(this.eiType != null)
		);
	}

	/**
	 * Converts the DAV file path into the job's result. If the path is missing or malformed, URL
	 * construction fails and the failure becomes a WarrantyException.
	 */
	@Override
	protected Object postprocess(JobInterface job) throws WarrantyException {
		Object obj = null;
		try {
			obj = new URL(_exportFileDAVPath);
		} catch (Exception e) {
			throw new WarrantyException("Failed to post-process export to PDF command", e);
		}
		return obj;
	}
	
	/**
	 * Chooses a unique file location for this export on the DAV server and publishes it as the
	 * DAV_URL inter-task result.
	 */
	private class DefineDAVPathForExportFileTask extends BaseJavaTask {

		public DefineDAVPathForExportFileTask() {
			super(null);
		}

		@Override
		protected Object doExecute() throws WarrantyException, QueuingException {
			
			QueueManager qm = AppCon.getQueueManager();
			String davURL = qm.getDAVServerUrl();
			// A fresh identifier per export keeps concurrent exports from writing to the same
			// file; the path becomes DAV root plus configured location plus the id followed by
			// _TempExport.pdf.
			String exportId = IDHelper.generateUniqueInternalIdentifier();
			_exportFileDAVPath = new StringBuilder()
				.append(davURL)
				.append(Configuration.WARRANTY_DAV_LOCATION.getValue())
				.append(exportId)
				.append("_TempExport")
				.append(".pdf")
				.toString();
			insertInterTaskResult(DAV_URL, _exportFileDAVPath);
			return null;
		}
		
	}
	
	/**
	 * Lists the data members of the user library whose names contain the analysis id, or the alert
	 * key for alerts, and records each as a TableInfo with its observation count.
	 */
	private class FetchExistingDatasetsTask extends BaseSqlTask {
		protected FetchExistingDatasetsTask(SessionInfo si) {
			super(si);
		}
		@Override
		protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {
			Statement stmt = null; //result
			
			try {
				ID searchKeyToUse = analysisId;
				if (eiType != null) {
					searchKeyToUse = alertKey;
				}
				StringBuffer sb = new StringBuffer();
				sb.append("select memname, nobs from Dictionary.tables ");
				sb.append("where Libname eq '");
				sb.append( Schema.USERRL.getName( getSessionInfo() ));
				sb.append("' and memtype eq 'DATA' ");
				sb.append("and memname contains '");
				sb.append(searchKeyToUse.getInternalRep());
				sb.append("'");
				String sql = sb.toString();
				
				stmt = getSQLUtil().executeStatement(
						dbx, //connection
						sql, //SQL string
						null, //parameters
						null, //results dataset name
						null); //standard replacement
				
				ResultSet rs = stmt.getResultSet();
				while(rs.next()) {
					String tableName = getSQLUtil().getStringColumnValue(rs, 1);
					int numObs = rs.getInt(2);
						
					// Extract the extra name information between the ID and the underscore
					int underscoreIdx = tableName.indexOf('_');
					if (underscoreIdx == -1) {
						// A single matching member without an underscore aborts the whole task
						// rather than being skipped.
						throw new IllegalArgumentException("Failed to find underscore in analysis table name: [" + tableName + "]");
					}
					String prefix = tableName.substring(0, underscoreIdx);
					String anlIdStr = searchKeyToUse.getInternalRep();
					String extraNameInfo = null;
					// Extra name text is recorded only when the part before the underscore is
					// longer than the key. For crosstabs, this extra text marks a per-variable
					// table.
					if (prefix.length() > anlIdStr.length()) {
						extraNameInfo = prefix.substring(anlIdStr.length());
					}
					String artifactName = tableName.substring(underscoreIdx + 1);
					TableInfo ti = new TableInfo(artifactName, tableName, extraNameInfo, numObs);
					existingTableInfo.add(ti);
				}
			} catch(SQLException e) {
				throw new WarrantyException(ErrorCode.SQL_ERROR,
						"Problem fetching locale for analysis ID: " + analysisNodeId, e);
			} finally {
				getSQLUtil().closeStatement(stmt);
			}
			
			return null;
		}
	}
	
	/**
	 * Builds eiAlertKeyRow from the alert organizer, the header status and the first row of the
	 * alert's table. The details builder uses that row for the alert sections.
	 */
	private class FetchEmergingIssuesContextTask extends BaseSqlTask {
		
		protected FetchEmergingIssuesContextTask(SessionInfo si) {
			super(si);
		}

		@Override
		protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {
			loadEIRunGroupDetails();
			return null;
		}
		
		protected void loadEIRunGroupDetails() throws WarrantyException {
			// Starts as an empty one-column model, so the alert row still receives a model when no
			// table proxy is returned.
			DefaultTableModel eiTableModel = new DefaultTableModel(new String[] { new String(), }, 0);
			if (alertOrganizer != null) { //this will be null for non-ei contexts
				List runGroupAlertsColumnsMetadata = new ArrayList();

				EIWorkspaceProxy eiWorkspaceProxy = WarrantyAnalysisApplication.getInstance().getEIWorkspace();
				
				// create the alert row object
				eiAlertKeyRow = new EIAlertRowInfo(
						alertOrganizer.getType().getLabel(),
						alertOrganizer.getType().equals(EIType.THRESHOLD),
						alertOrganizer.getName(),
						alertOrganizer.getRunDate(),
						eiHeaderJustForTheStatus.getStatus(),
						alertOrganizer.getOrganizationGroupAlerts()
					); 
				
				// With ALL_ALERTS, the subscribed-alerts branch of getTableProxy is not taken.
				// Non-New-Model types get the single-alert where clause instead.
				TableProxy tableProxy = getTableProxy(eiWorkspaceProxy, eiType, alertOrganizer, EIAlertFilter.ALL_ALERTS); //getting the alert rows
				if (tableProxy != null) {
					TableMetadata tableMeta = tableProxy.getTableMetadata();
					runGroupAlertsColumnsMetadata = tableMeta.getColumnMetadata();

					int rowCount = tableProxy.getRowCount();
					ColumnMappings columnMapping = getColumnMapping(runGroupAlertsColumnsMetadata, eiType); //this builds the column maps

					//build the table model
					if(EIType.NEWMODEL.equals(eiType)) {
						eiTableModel = new PagedTableModel(eiType, tableProxy, columnMapping, analysisLocale, rowCount);
					} else {
						eiTableModel = new EITableModel(eiType, tableProxy, columnMapping, analysisLocale, rowCount);
					}
				}
				
				//insert row values
				eiAlertKeyRow.addColumnInfoForRow(eiTableModel, 0);
			}
		}
		
		/**
		 * Returns the results table for New Model alerts, otherwise the alerts table
		 * for the alert organizer.
 		 */
		protected TableProxy getTableProxy(EIWorkspaceProxy eiWorkspaceProxy, EIType eiType, EIAlertOrganizer descriptor, EIAlertFilter alertFilter) throws WarrantyException {
			// New Model alerts read the result table of the organizer's hierarchy node. Other
			// types read the organizer's alerts table, which is filtered either by the
			// my-workspace proxy or by a where clause on the alert key.
			TableProxy tableProxy;
			if(EIType.NEWMODEL.equals(eiType)) {
				NewModelProxy newModelProxy = WarrantyAnalysisApplication.getInstance().getNewModel();
				NewModelHierarchyNode node = new NewModelHierarchyNode(descriptor.getId());
				tableProxy = newModelProxy.getTable(node, NewModelResultFilter.ALL_RESULTS);
			} else {
				//Build a WHERE clause for this table descriptor. Pass this table
				//descriptor to the EI work space proxy to get the EI table.
				EITableDescriptor tableDesc = eiWorkspaceProxy.getAlertTableDescriptorForAlertOrganizer(descriptor);
				
				boolean filterForMySubscribedAlerts = alertFilter.equals(EIAlertFilter.MY_SUBSCRIBED_ALERTS);
				
				//For my subscribed alerts the filtering is done by the my-workspace proxy.
				if (filterForMySubscribedAlerts && (eiType.equals(EIType.ANALYTICAL) || eiType.equals(EIType.AUTOMATED) || eiType.equals(EIType.THRESHOLD))) {
					EIMyWorkspaceProxy eiMyWorkspaceProxy = WarrantyAnalysisApplication.getInstance().getMyEIWorkspace();
					tableProxy = eiMyWorkspaceProxy.getAlertsTable(tableDesc, eiType, descriptor);
				} else {
					// Narrowing the descriptor to this one alert makes the first table row the
					// alert being exported.
					tableDesc.setWhereClause(buildWhereClause(eiType, alertKey));
					//Now get the alerts table which is going to return table model that only contains all those
					//alerts for the table descriptor that correspond to the WHERE clause.
					tableProxy = eiWorkspaceProxy.getAlertsTable(tableDesc);
				}
			}
			
			return tableProxy;
		}
		
		/**
		 * Helper function that builds the WHERE clause selecting the alert.
		 */
		private String buildWhereClause(EIType eiType, ID alertKey) {
			// Automated and analytical alerts compare the configured key column to the key
			// unquoted. Threshold alerts compare the report id column to the key as a quoted
			// string. Any other type throws; New Model never gets here because getTableProxy
			// handles it first.
			String whereClause = "";
			if (eiType.equals(EIType.AUTOMATED) || eiType.equals(EIType.ANALYTICAL)) {
				whereClause = Configuration.EI_ALERT_KEY_COMLUMN_NAME.getValue() + "=" + alertKey;
			} else if (eiType.equals(EIType.THRESHOLD)) {
				whereClause = Configuration.EI_THRESHOLD_REPORTID_COLUMN_NAME.getValue() + "='" + alertKey + "'";
			} else {
				throw new IllegalArgumentException("Unknown Emerging Issues type: " + eiType);
			}
			return whereClause;
		}
		/**
		 * Helper method that will build the column mappings by first inserting
		 * the custom columns and then subsequently, appending
		 * the columns from the dynamic categorization column list.
		 * 
		 * @returns ColumnMappings.
		 */
		protected ColumnMappings getColumnMapping(List runGroupAlertsColumnsMetadata, EIType eiType) {
			
			// Two additional columns are introduced at the start of the columns. The run group alerts
			// metadata will not know anything about these two columns, so the column mapping must
			// start after them. For New Model we do not need such columns so we pass 0 instead of 2.
			int startColumnIndex = 2;
			// Only New Model starts data columns at 0, because it gets no leading custom columns.
			if(EIType.NEWMODEL.equals(eiType)) startColumnIndex = 0;
			return getColumnMapping(runGroupAlertsColumnsMetadata,startColumnIndex);
		}
		
		/**
		 * Helper method that will build the column mappings by first inserting
		 * the custom columns and then subsequently, appending
		 * the columns from the dynamic categorization column list.
		 * 
		 * @param startDataColumnIndex this represents the index at which we start tracking the columns.
		 * 					For example, if we are using the extra columns then the index is 2, in case of
		 * 					new model, it should be zero.
		 * @returns ColumnMappings.
		 */
		protected ColumnMappings getColumnMapping(List runGroupAlertsColumnsMetadata, int startDataColumnIndex) {
			
			// Builds display names for visible columns only, and a map from view column index to
			// data column index. For example, with start 2 and visible metadata columns 5 and 7
			// around a hidden 6, the names are the two custom columns plus labels 5 and 7, and the
			// map is 2 to 5 and 3 to 7.
			ColumnMappings colMapping = null;
			ArrayList colNames = new ArrayList();
			
			// Add any custom columns, if needed.
			if(startDataColumnIndex != 0) {
				addCustomColumns(colNames);
			}
			int viewColumnNameIndex = startDataColumnIndex;
			HashMap mappedIndexList = new HashMap();

			if (runGroupAlertsColumnsMetadata != null && runGroupAlertsColumnsMetadata.size() > 0) {
				Iterator runGroupColumnsMetaDataIterator = runGroupAlertsColumnsMetadata.iterator();
				while (runGroupColumnsMetaDataIterator.hasNext()) {
					TableColumnMetadata tableMetadata = (TableColumnMetadata)runGroupColumnsMetaDataIterator.next();
					if(tableMetadata.isVisible()) {
						String label = tableMetadata.getLabel();
						// A blank or missing label falls back to the column's name, so every
						// visible column gets a heading.
						if (label == null || label.trim().length() == 0) { 
							label = tableMetadata.getName();
						}
						colNames.add(label);
						int dataColumnNameIndex = tableMetadata.getColumnIndex();
						mappedIndexList.put(new Integer(viewColumnNameIndex), new Integer(dataColumnNameIndex));
						viewColumnNameIndex++;
					}
				}
			}

			colMapping = new ColumnMappings((String[])colNames.toArray(new String[0]), mappedIndexList);
			return colMapping;
		}

		
		/**
		 * Helper method that will add the custom columns that are used for Alert
		 * List Page frames.
		 * 
		 * @param columNames the array list of columns. 
		 */
		protected void addCustomColumns(List columNames) {
			// These two names fill view positions 0 and 1, which the mapping skips when it starts
			// at index 2.
			columNames.add(Configuration.VIEW_PDF_COLUMN_NAME_KEY.getValue());
			columNames.add(Configuration.VIEW_HTML_COLUMN_NAME_KEY.getValue());
		}
	}
	
	/**
	 * One dataset found in the user library. It keeps the artifact part after the first
	 * underscore, the full member name, the optional extra text between key and underscore (null
	 * when none), and the observation count.
	 */
	private class TableInfo {
		String artifactName;
		String tableName;
		String extraNameInfo;
		int numObs;
		TableInfo(String artifactName, String tableName, String extraNameInfo, int numObs) {
			this.artifactName = artifactName;
			this.tableName = tableName;
			this.extraNameInfo = extraNameInfo;
			this.numObs = numObs;
		}
	}
	/**
	 * Reads the analysis id, locale and type for the analysis node, then recomputes the
	 * text-analysis inter-task result from the stored type.
	 */
	private class FetchProjectAnalysisInfoFromAnalysisNodeIdTask extends BaseSqlTask {
		protected FetchProjectAnalysisInfoFromAnalysisNodeIdTask(SessionInfo si) {
			super(si);
		}
		@Override
		protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {
			Statement stmt = null; //result
			
			try {
				stmt = getSQLUtil().executeStatement(
						getJdbcConnection(),
						"userdl.select.PROJECTANALYSISBASICSFROMANALYSISNODE",
						new Object[] { analysisNodeId }, //NOTE: USING THE ANALYSIS NODE ID TO FETCH THE ANALYSIS ID FIRST
						null, //results dataset name
						null); //standard replacement
				
				ResultSet rs = stmt.getResultSet();
				// When no row comes back, the id, locale and type keep their prior values, which
				// leaves analysisId null for every later step.
				if(rs.next()) {
					analysisId = getSQLUtil().getIdColumnValue(rs, 1); 
					// The stored string is used as the language of a new Locale.
					analysisLocale = new Locale(getSQLUtil().getStringColumnValue(rs, 2)); 
					analysisType = getSQLUtil().getStringColumnValue(rs, 3);
					// The seeded flag is removed before the recomputed one is inserted, so the run
					// conditions of the later text-analysis tasks see the stored type.
					removeInterTaskResult(ITRNAME_IS_TEXT_ANALYSIS);
					insertInterTaskResult(ITRNAME_IS_TEXT_ANALYSIS, new Boolean(analysisType.equalsIgnoreCase(Configuration.ANAL_TYPE_NAME_TEXTANALYSIS.getValue())));
				}
			} catch(SQLException e) {
				throw new WarrantyException(ErrorCode.SQL_ERROR,
						"Problem fetching basic analysis attributes for analysis node ID: " + analysisNodeId, e);
			} finally {
				getSQLUtil().closeStatement(stmt);
			}
			
			return null;
		}
	}
	
	/**
	 * Resolves the locale and type for an analysis id given directly or published by the report
	 * lookup task, and refreshes the text-analysis flag from them.
	 */
	private class FetchProjectAnalysisInfoFromAnalysisIdTask extends BaseSqlTask {
		protected FetchProjectAnalysisInfoFromAnalysisIdTask(SessionInfo si) {
			super(si);
		}
		@Override
		protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {
			Statement stmt = null; //result
			
			try {
				// Falls back to the inter-task result from the report lookup, and stops the job if
				// neither source provides an id.
				if (analysisId == null) {
					analysisId = (ID) getInterTaskResult("itrAnalsisIdForReportId");
				}
				if (analysisId == null) {
					throw new IllegalStateException("Failed to get the analysis ID explicitly or from inter-task results");
				}
				stmt = getSQLUtil().executeStatement(
						getJdbcConnection(),
						"userdl.select.PROJECTANALYSISBASICSFROMANALYSISID", 
						new Object[] { analysisId },
						null, //results dataset name
						null); //standard replacement
				
				ResultSet rs = stmt.getResultSet();
				if(rs.next()) {
					analysisLocale = new Locale(getSQLUtil().getStringColumnValue(rs, 1)); 
					analysisType = getSQLUtil().getStringColumnValue(rs, 2);
					removeInterTaskResult(ITRNAME_IS_TEXT_ANALYSIS);
					insertInterTaskResult(ITRNAME_IS_TEXT_ANALYSIS, new Boolean(analysisType.equalsIgnoreCase(Configuration.ANAL_TYPE_NAME_TEXTANALYSIS.getValue())));
				}
			} catch(SQLException e) {
				throw new WarrantyException(ErrorCode.SQL_ERROR,
						"Problem fetching basic analysis attributes for analysis ID: " + analysisId, e);
			} finally {
				getSQLUtil().closeStatement(stmt);
			}
			
			return null;
		}
	}
	
	/**
	 * Loads the PARMSL template rows for the analysis type. Each row gives the artifact name, its
	 * order, the generate flag and one more integer column.
	 */
	private class FetchAnalysisPDFTemplateMetadata extends BaseSqlTask {
		public FetchAnalysisPDFTemplateMetadata(SessionInfo si) {
			super(si);
		}
		@Override
		protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {
			Statement stmt = null;
			try {
	            SQLUtil squ = getSQLUtil();
				// The query is assembled from the named select and where fragments, with the
				// analysis type as the only parameter.
				String sql = squ.constructSqlString("parmsl.select.pdfmeta", null, "parmsl.where.pdfmeta", 
						new Object[] { analysisType });
	            stmt = getSQLUtil().executeStatement(
	            		getJdbcConnection(), 
	            		sql, 
	            		null, 
	            		null,
	            		null);
	            ResultSet rs = stmt.getResultSet();
				while(rs.next()) {
					AnalysisPDFContentInfo colMeta = new AnalysisPDFContentInfo( //relationship and order info for pdf
	                        squ.getStringColumnValue(rs, 1), //analysis type
	                        squ.getStringColumnValue(rs, 2), //artifact name
	                        rs.getInt(3), //order
	                        squ.getBooleanColumnValue(rs, 4), //generate artifact flag
	                        rs.getInt(5));
					analysisPDFTemplateObjects.add(colMeta);
				}
				
				// An analysis type with no template rows ends the export. The catch below wraps
				// this in a WarrantyException with a general message.
				if(analysisPDFTemplateObjects.size() == 0) {
					throw new IllegalStateException("Failed to find any PARMSL.AnalysisPDFTemplate records for analysis type [" + analysisType + "]");
				}
			} catch(Exception e) {
				throw new WarrantyException("Failed to fetch results table column metadata work dataset", e);
			} finally {
				getSQLUtil().closeStatement(stmt);
			}
			return null;
		}
	}
	
	/**
	 * Renders every view of the analysis result to PNG images in the work.PDFGraphics catalog,
	 * records multi-graphic views, and adds one graphic content entry per image.
	 */
	private class AnalysisGraphicWriterTask extends TaskWspsSasCatalog {
		
		public AnalysisGraphicWriterTask() {
			super(null);
		}
		
		/**
		 * 
		 * @return the default graphics height to be used when rendering graphics for this analysis.
		 */
		private int getDefaultGraphicsHeight()
		{
			// Alert exports use the alert graphics height setting and other exports use the
			// reports setting; 400 is passed as the fallback when the value does not convert.
			String height = Configuration.CONFIG_PARAM_REPORTS_GRAPHICS_HEIGHT.getValue();
			
			if (isEmergingIssuesExport()) {
				height = Configuration.CONFIG_PARAM_ALERT_GRAPHICS_HEIGHT.getValue();
			}
			
			int componentHeight = MiscUtil.getInt(height, 400);

			return componentHeight;
		}
		
		/**
		 * 
		 * @return the default graphics width to be used when rendering graphics for this analysis.
		 */
		private int getDefaultGraphicsWidth()
		{
			// Same selection as the height, with the alert and report width settings and 400 as
			// the fallback.
			String width = Configuration.CONFIG_PARAM_REPORTS_GRAPHICS_WIDTH.getValue();
			
			if (isEmergingIssuesExport()) {
				width = Configuration.CONFIG_PARAM_ALERT_GRAPHICS_WIDTH.getValue();
			}
			
			int componentWidth = MiscUtil.getInt(width, 400);

			return componentWidth;
		}
		/**
		 * Get the prefix to use for all generated images.
		 * 
		 * @return the prefix used for all generated images. 
		 */
		private String getPrefix()
		{
			return "public.reports.graphics.";
		}
		
		public void execute() throws QueuingException {
			try {
				// The alert constructor supplies the result already. Other exports read it now,
				// using the analysis id and locale resolved by the lookup tasks.
				if(analysisGraphicResult == null) {
					analysisGraphicResult = MiscUtil.readAnalysisResult(getSessionInfo(), analysisId, analysisLocale, false, this); 
				}
				
				RemoteAnalysisManagerInterface localAnalysisManagerBean = (RemoteAnalysisManagerInterface)AppCon.getApplicationContext().getBean("WarrantyAnalysisManagerService");
				AnalysisManagerProxy proxy = new AnalysisManagerProxy(getSessionInfo(), localAnalysisManagerBean);
				GraphFactory gfi = GraphFactory.newInstance(proxy);
				
				HeadlessGraphicRenderer graphicRenderer = new HeadlessGraphicRenderer(gfi, 
						analysisLocale, 
						getPrefix(),
						getDefaultGraphicsHeight(),
						getDefaultGraphicsWidth());
				
				List<NameGraphMapping> results = graphicRenderer.createGraphics(analysisGraphicResult, analysisType);
				// The factory is disposed as soon as the images exist, because nothing below
				// renders again.
				gfi.dispose();
				
				// shorten name graphic mapping names for EI exports and EI drill-to analyses
				if (isEmergingIssuesExport() ||
						(analysisType != null && analysisType.startsWith(Configuration.ANAL_TYPE_NAME_EIDRILLTOPREFIX.getValue()))
					) {
					shortenNameGraphicMappingNames(results);
				}
				// Table selectors from every paged table view are collected here, because later
				// crosstab headings and the variables dataset are built from them.
				List<AnalysisView> views = analysisGraphicResult.getViews();
				for (int viewIdx = 0; viewIdx < views.size(); viewIdx++) {
					AnalysisView view = views.get(viewIdx);
					if (view instanceof PagedTableView) {
						PagedTableView ptv = (PagedTableView)view;
						List<TableSelector> tableSelectors = ptv.getTableSelectors();
						for (int tabSelectIdx = 0; tabSelectIdx < tableSelectors.size(); tabSelectIdx++) {
							TableSelector ts = tableSelectors.get(tabSelectIdx);
							crossTabTableSelectors.add(ts);
						}
					}
				}
				// First pass: counts consecutive graphics whose names match once the trailing
				// digits and underscores are removed. For A_view1, A_view2 and A_view3 the count
				// reaches 3, and view is stored with 3. A lone graphic is never stored.
				String prevName = null;
				int graphCountForName = 1;
				for (int i = 0; i < results.size(); i++) {
					NameGraphMapping ngm = results.get(i);
					String fullViewName = getNameMinusNumericSuffix(ngm.getName());
					if (prevName != null && prevName.equalsIgnoreCase(fullViewName)) {
						graphCountForName++;
						String genericViewName = extractGenericViewName(fullViewName);
						viewsWithMultipleGraphics.put(genericViewName, new Integer(graphCountForName));
					} else {
						graphCountForName = 1;
					}
					prevName = fullViewName;
				}
				// Second pass builds the file names. For a multi-graphic view the counter restarts
				// whenever the full name changes. A name that already ends in digits keeps them,
				// while repeated plain names get 1, 2 and so on, so A_view twice gives A_VIEW1.PNG
				// and A_VIEW2.PNG.
				prevName = null;
				for (int i = 0; i < results.size(); i++) {
					NameGraphMapping ngm = results.get(i);
					String fullViewName = ngm.getName();
					String fullViewNameMinusPossibleNumericSuffix = getNameMinusNumericSuffix(fullViewName); //shortening name if with suffix
					boolean hasNumericSuffix = (fullViewName.length() != fullViewNameMinusPossibleNumericSuffix.length());

					String imageTitle = ngm.getLabel();
					byte[] imageContents = ngm.getImageContents();
					
					String genericViewName = extractGenericViewName(fullViewNameMinusPossibleNumericSuffix);
	
					Integer graphsPerView = viewsWithMultipleGraphics.get(genericViewName);
			
					if (graphsPerView != null && (prevName == null || !prevName.equalsIgnoreCase(fullViewName))) {
						//reset the counter
						graphCountForName = 0;
					}
					prevName = fullViewName;
					
					String fileName = null;
					if (graphsPerView != null) {
						graphCountForName++;
						fileName = fullViewName + (hasNumericSuffix ? "" : graphCountForName) + ".png";
					} else {
						fileName = fullViewName + ".png";
					}
					// Names are upper-cased before the catalog write, and every later lookup by
					// file name compares case-insensitively.
					fileName = fileName.toUpperCase();
					writeCatalogEntry("work", "PDFGraphics", fileName, imageContents);
					
					// Add a graphic content entry
					AnalysisPDFContentInfo info = new AnalysisPDFContentInfo(
							analysisType, 
							genericViewName,
							i+1, //order
							false, //generate data
							AnalysisPDFContentInfo.TEMPLATETYPE_GRAPHIC, //type
							fileName, 
							imageTitle, 
							true); //is graphic
					analysisGraphicContentObjects.add(info);
				}
			} catch (Exception e) {
				throw new QueuingException("Failed to read analysis results for analysis=" + analysisNodeId, e);
			}
		}
		
		/**
		 * Strips the trailing run of digits and underscores: scatter_view_12 becomes scatter_view,
		 * and view2_ becomes view. A name made only of such characters becomes empty.
		 */
		private String getNameMinusNumericSuffix(String in) {
			String out = in;
			int numberCount = 0;
			boolean keepGoing = true;
			for (int i = out.length() - 1; keepGoing && i >= 0; i--) {
				Character testChar = out.charAt(i);
				if (Character.isDigit( testChar.charValue() ) || testChar.charValue() == '_') {
					numberCount++;
				} else {
					keepGoing = false;
				}
			}
			if (numberCount > 0) {
				out = out.substring(0, out.length() - numberCount);
			}
			return out;
		}
		
		/**
		 * Threshold names stay whole. Other alert names lose the text from the last underscore on.
		 * Analysis names lose everything up to and including the first underscore, so A1_freq
		 * becomes freq. The last two rules throw when there is no underscore.
		 */
		private String extractGenericViewName(String fullViewName) {
			String genericViewName = fullViewName;
			if (eiType != null && eiType.equals(EIType.THRESHOLD)) {
				// Threshold names are used as they are
			} else if (isEmergingIssuesExport()) {
				// Remove the numeric suffix along with the underscore
				int numberIdx = fullViewName.lastIndexOf("_");
				if (numberIdx == -1) {
					throw new IllegalArgumentException("Full graphic view name does not contain underscore: [" + fullViewName + "]");
				}
				genericViewName = fullViewName.substring(0, numberIdx);
			} else {
				// Remove the leading prefix along with the underscore
				int genericIdx = fullViewName.indexOf("_");
				if (genericIdx == -1) {
					throw new IllegalArgumentException("Full graphic view name does not contain underscore: [" + fullViewName + "]");
				}
				genericViewName = fullViewName.substring(genericIdx + 1);
			}
			return genericViewName;
		}
		
	}
	
	/**
	 * Threshold graphics are all named silk_viewg. Other graphics get a 1-based suffix with an
	 * optional analysis-id prefix, so the third graphic for id X becomes X_silk_viewg3, and
	 * without an id it becomes silk_viewg3.
	 */
	private void shortenNameGraphicMappingNames(List<NameGraphMapping> results) {
		for (int i = 0; i < results.size(); i++) {
			NameGraphMapping ngm = results.get(i);
			String finalName = null;
			if (eiType != null && eiType.equals(EIType.THRESHOLD)) { 
				finalName = "silk_viewg";
			} else {
				finalName = (analysisId != null ? analysisId + "_" : "") + "silk_viewg" + (i+1);
			}
			ngm.setName(finalName);
		}
	}

	/**
	 * Resolves a label key in analysisLocale, so labels follow the analysis locale once a lookup
	 * task has set it.
	 */
	private String getLabel(String key) {
		return RB.getStringResource(key, analysisLocale);
	}
	
	/**
	 * Counts the rows of the id's cluster_summarized table. Every per-cluster loop iterates from 1
	 * up to this count.
	 */
	private class ReadClusterCountTask extends TaskJdbcSql {
		public ReadClusterCountTask() {
			super(null, 3);
		}
		public String getSql() {
			return "select count(*) from " + Schema.USERRL.getName( getSessionInfo() )
				+ "." + analysisId+ "_cluster_summarized";
		}
		public void handleResultSet(ResultSet rs) {
			try {
				if (rs.next()) {
					textAnalysisClusterCount = rs.getInt(1);
				}
			} catch(Exception e) {
				// A read failure is recorded on the task instead of thrown, so the count stays 0.
				setExecutionError(e);
			}
		}
	}
	
	/**
	 * Walks the analysis meta XML and records table views, paged tables, hidden columns, column
	 * order, where clauses and file mappings into the shared lists.
	 */
	private class ReadMetaXMLTask extends TaskWspsSasCatalog {

        /**
         * Holds the names of the ancestors of the node being visited, so inContext can check
         * nesting at any depth.
         */
        private List<String> parseStack = new ArrayList<String>();
		
		public ReadMetaXMLTask() {
			super(null);
		}
		
		public void execute() throws QueuingException {
			try {
				writeJobCommentBlockStart(this, "Parse Meta XML File");
				// Alerts other than thresholds have no analysis id, so no meta XML is read for
				// them and tablesMetadata stays empty.
				if (analysisId != null) {
					String catalogEntry = analysisId + "_metag.xml";
					if (this.getCatalogEntryExists("userrl", analysisId.getInternalRep(), catalogEntry)) {
						String xmlStr = readCatalogEntry("userrl", analysisId.getInternalRep(), catalogEntry);
						Document xmlDoc = XMLUtil.parse(xmlStr, false);
						NodeList nodes = xmlDoc.getChildNodes();
						PDFTableMetadata tableMeta = null;
						// The walk starts with no current table, so column elements are ignored
						// until a view or table element sets one.
						recurseSearchMetaXML(nodes, tableMeta);
					}
				}
			} catch(Exception e) {
				throw new QueuingException("Failed to generate artifact metag.xml for analysis " + analysisId, e);
			} finally {
				writeJobCommentBlockEnd(this);
			}
		}
		
		/**
		 * tableMeta is a parameter, so a view element makes its table current for its later
		 * siblings and for their subtrees, while the caller's level keeps its own value after the
		 * call returns.
		 */
		private void recurseSearchMetaXML(NodeList nodes, PDFTableMetadata tableMeta) {
			for(int nodeIdx = 0; nodeIdx < nodes.getLength(); nodeIdx++) {
                Node node = nodes.item(nodeIdx);
                if(node instanceof Element) {
                    Element element = (Element)node;
                    String name = element.getNodeName();
                    if (name.equalsIgnoreCase("SilkGraphicView") ||
                    		name.equalsIgnoreCase("EmergingIssuesView")) {
                    	String dataRef = element.getAttribute("dataRef");
                    
                    	// The id prefix is stripped so the logical name matches the template and
                    	// dataset artifact names: A1_FREQ becomes FREQ.
                    	String targetPrefix = analysisId.getInternalRep() + "_";
                    	if (dataRef.startsWith(targetPrefix)) { //take out analysis id
                    		dataRef = dataRef.substring(targetPrefix.length());
                    	}
                    	String viewName = element.getAttribute("rbViewName");
                    	// A view without rbViewName clears the current table, so the hidden-column
                    	// and column elements under it are ignored.
                    	if (!QueueClientUtil.isEmpty(viewName)) {
                    		writeJobComment(this, "Found view: " + viewName + " with logical dataRef=" + dataRef, 1);
                    		tableMeta = addTableMetadataWithRelations(dataRef, viewName);
                    	} else {
                    		tableMeta = null;
                    	}
                    } else if (name.equalsIgnoreCase("StandardTableView")) {
                        String fileRef = element.getAttribute("fileRef");
                        String targetPrefix = analysisId.getInternalRep() + "_";
                        if (fileRef.startsWith(targetPrefix)) { //take out analysis id
                                fileRef = fileRef.substring(targetPrefix.length());
                        }
                        String viewName = element.getAttribute("rbViewName");
                        writeJobComment(this, "Found view: " + viewName + " with logical fileRef=" + fileRef, 1);
                    	tableMeta = addTableMetadataWithRelations(fileRef, viewName);
                        String whereClause = element.getAttribute("whereClause");
                        // This where clause is later applied in getDatasetCreationSASCode when the
                        // matching work dataset is built.
                        tableMeta.setWhereClause(whereClause);
                    } else if (name.equalsIgnoreCase("PagedTableView")) {
                    	pagedTableViewName = element.getAttribute("rbViewName");
                    } else if (name.equalsIgnoreCase("Table")) {
                    	// Table elements count only inside a PagedTableView. They are marked as
                    	// having columns at once, so their nested Column elements are collected.
                    	if (inContext(parseStack, "PagedTableView")) {
                         	String tableName = element.getAttribute("tableName");
                         	tableName = getPagedTableName(tableName);
                            writeJobComment(this, "Found table within view: " + tableName + " for paged table view=" + pagedTableViewName, 1);
                            tableMeta = addTableMetadataWithRelations(tableName, pagedTableViewName);
	                        writeJobComment(this, "Column order", 2);
	                        tableMeta.setHasColumns(true);
                    	}
                    } else if (name.equalsIgnoreCase("File")) {
                    	String fileId = element.getAttribute("id");
                    	String fileName = element.getAttribute("name");
                    	writeJobComment(this, "Found file mapping, fileId=" + fileId + " fileName=" + fileName + name, 1);
                    	fileMappings.add(new DataFileToXmlFileMapping(fileId, fileName));
                    } else if (name.equalsIgnoreCase("HiddenColumnVariables")) {
                    	if (tableMeta != null) {
	                        writeJobComment(this, "Hidden columns", 2);
	                        tableMeta.setHasHiddenColumns(true);
                    	}
                    } else if (name.equalsIgnoreCase("Var") && inContext(parseStack, "HiddenColumnVariables")) {
                    	if (tableMeta != null && tableMeta.hasHiddenColumns()) {
	 	                	String hiddenColName = element.getTextContent();
	                        writeJobComment(this, hiddenColName, 3);
	                    	tableMeta.addHiddenColumn(hiddenColName);
                    	}
                    } else if (name.equalsIgnoreCase("ColumnOrder")) {
                    	if (tableMeta != null) {
	                        writeJobComment(this, "Column order", 2);
	                    	tableMeta.setHasColumns(true);
                    	}
                    } else if (name.equalsIgnoreCase("Column") && (inContext(parseStack, "ColumnOrder") || inContext(parseStack, "Table"))) {
                    	String colName = element.getAttribute("name");
                    	if (tableMeta != null && tableMeta.hasColumns()) {
	                        writeJobComment(this, colName, 3);
	                    	tableMeta.addColumn(colName);
                    	}
                    	String isVisibleStr = element.getAttribute("isVisible");
                    	if (tableMeta != null && isVisibleStr != null && isVisibleStr.equalsIgnoreCase("false")) {
                    		tableMeta.addHiddenColumn(colName);
                    	}
                    }
                }
                
                // The node name is pushed before recursing and popped after, so the stack always
                // lists exactly the current node's ancestors.
                NodeList children = node.getChildNodes();
                if (children != null && children.getLength() > 0){
                    parseStack.add(node.getNodeName());
                    recurseSearchMetaXML(children, tableMeta);
                    parseStack.remove(parseStack.size()-1);
                }
            }
        }
		/**
		 * Removes the analysis id and a following underscore: A1_FREQ and A1FREQ both become FREQ,
		 * and names without the id are returned unchanged.
		 */
		private String getPagedTableName(String tableName) {
			String targetPrefix = analysisId.getInternalRep();
			if (tableName.startsWith(targetPrefix)) {
				tableName = tableName.substring(targetPrefix.length());
				if (tableName.charAt(0) == '_') {
					tableName = tableName.substring(1);
				}
			}
			return tableName;
		}
	}
	/**
	 * One File element of the meta XML: the data file id and the XML file name it maps to.
	 */
	private class DataFileToXmlFileMapping {
		private String id;
		private String name;
		public DataFileToXmlFileMapping(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}
	/**
	 * Column metadata for one meta XML view. When the same artifact appears again, the later entry
	 * gets the first as parent, and every column, hidden-column and where-clause call is forwarded
	 * to that first entry, so all occurrences share one set of columns.
	 */
	private class PDFTableMetadata {
		
		private String dataRef;
		private String viewName;
		private boolean hasHiddenColumns;
		private List<String> hiddenColumns = new ArrayList<String>();
		private boolean hasColumns;
		private List<String> columns = new ArrayList<String>();
		private String whereClause;
		private PDFTableMetadata parent;
		
		protected PDFTableMetadata(String dataRef, String viewName) {
			this.dataRef = dataRef;  //artifact name
			this.viewName = viewName; //used as the table title
		}
		
		public void setParent(PDFTableMetadata parent) {
			this.parent = parent;
		}
		
		public PDFTableMetadata getParent() {
			return parent;
		}

		public String getArtifact() {
			return dataRef;
		}
		
		public String getViewName() {
			return viewName;
		}
		
		public void setHasHiddenColumns(boolean set) {
			if (parent != null) {
				parent.setHasHiddenColumns(set);
			} else {
				hasHiddenColumns = set;
			}
		}
		public boolean hasHiddenColumns() {
			return (parent != null ? parent.hasHiddenColumns() : hasHiddenColumns);
		}
		public void setHasColumns(boolean set) {
			if (parent != null) {
				parent.setHasColumns(set);
			} else {
				hasColumns = set;
			}
		}
		public boolean hasColumns() {
			return (parent != null ? parent.hasColumns() : hasColumns);
		}
		public void addHiddenColumn(String colName) {
			if (parent != null) {
				parent.addHiddenColumn(colName);
			} else {
				hiddenColumns.add(colName);
			}
		}
		public void addColumn(String colName) {
			if (parent != null) {
				parent.addColumn(colName);
			} else {
				columns.add(colName);
			}
		}
		public int getColumnCount() {
			return (parent != null ? parent.getColumnCount() : columns.size());
		}
		public String getColumn(int colIdx) {
			return (parent != null ? parent.getColumn(colIdx) : columns.get(colIdx));
		}
		/**
		 * Compares by name, ignoring case, against the root entry's hidden list; with columns A
		 * and B and hidden list b, index 1 is hidden.
		 */
		public boolean isColumnHidden(int colIdx) {
			boolean isHidden = false;
			if (parent != null) {
				isHidden = parent.isColumnHidden(colIdx);
			} else {
				String colName = columns.get(colIdx);
				int cnt = this.hiddenColumns.size();
				for (int i = 0; !isHidden && i < cnt; i++) {
					if (hiddenColumns.get(i).equalsIgnoreCase(colName)) {
						isHidden = true;
					}
				}
			}
			return isHidden;
		}
		public void setWhereClause(String whereClause) {
			if (parent != null) {
				parent.setWhereClause(whereClause);
			} else {
				this.whereClause = whereClause;
			}
		}
		public String getWhereClause() {
			return (parent != null ? parent.getWhereClause() : whereClause);
		}
	}
	/**
	 * A data step with no input writes one observation of missing values. The delete then leaves
	 * work.PDFTableMetadata empty but with its column definitions in place for the JDBC inserts.
	 */
	private class CreateEmptyWorkTableMetadataDatasetTask extends TaskWspsSas {
		public CreateEmptyWorkTableMetadataDatasetTask() {
			super("CreatePDFTableMetadata", null);
		}
		public String[] getSasCode() {
			String[] code = {
					"data work.PDFTableMetadata;",
					"\tlength artifact $128;",
					"\tlength colname $128;",
					"   length order 8;",
					"\tlength ishidden $1;",
					"run;",
					"",
					"proc sql noprint;",
					"  delete * from work.PDFTableMetadata;",
					"quit;"
			};
			return code;
		}
	}
	/**
	 * For tables the meta XML gave no columns, takes the column order from the variables of a
	 * matching data block built during reconciliation.
	 */
	private class FixAnyMissingColumnOrderMetadataTask extends TaskJava {
		public FixAnyMissingColumnOrderMetadataTask() {
			super(null);
		}
		@Override
		public void execute() throws QueuingException {
			writeJobCommentBlockStart(this, "Start fix any missing column order metadata");
			int cnt = tablesMetadata.size();
			for (int tmIdx = 0; tmIdx < cnt; tmIdx++) {
				PDFTableMetadata tm = tablesMetadata.get(tmIdx);
				if (tm.getColumnCount() == 0) {
					getColumnOrderVariablesFromAlternateSource(tm);
				}
			}
			writeJobCommentBlockEnd(this);
		}
		/**
		 * The block's dataset name loses its library part, so work.A1_FREQ is tested as A1_FREQ.
		 * The artifact gets the variables of the first block that matches through the file
		 * mappings.
		 */
		private void getColumnOrderVariablesFromAlternateSource(PDFTableMetadata tm) throws QueuingException {
			try {
				String testId = tm.getArtifact();
				boolean matched = false; // stop at the first matching dataset block
				int blockCount = sasCodeBlocksToCreateDatasets.size();
				for (int blockIdx = 0; !matched && blockIdx < blockCount; blockIdx++) {
					DocDataModel block = sasCodeBlocksToCreateDatasets.get(blockIdx); 
					String datasetName = block.getDatasetCreationSASCodeBlockName();
					int dividerIdx = datasetName.indexOf(".");
					String testName = datasetName.substring(dividerIdx + 1);
					matched = matchArtifactThroughFileMappings(testId, testName, this);
					if (matched) {
						List<String> varNames = block.getVariables();
						for (String varName : varNames) {
				       		writeJobComment(this, "Adding column to table [" + tm.getArtifact() + "] with name [" + varName + "]", 3);
							tm.addColumn(varName);
						}
					}
				}
			} catch(Exception e) {
				throw new QueuingException("Failed to get column order metadata from an alternate source", e);
			}
		}
	}
	/**
	 * Writes one work.PDFTableMetadata row per column of each table that matches a table entry in
	 * the final content list, with a 1-based order and a hidden flag.
	 */
	private class WriteTableMetadataDatasetTask extends TaskJdbcStmtLoop {
		
		private List<ColumnMetadata> columnMetadata = new ArrayList<ColumnMetadata>();
		
		/**
		 * One output row, named with the content item's artifact name rather than the meta XML
		 * name.
		 */
		private class ColumnMetadata {
			String artifact;
			String colName;
			int order;
			boolean isHidden;
			public ColumnMetadata(String artifact, String colName, int order, boolean isHidden) {
				this.artifact = artifact;
				this.colName = colName;
				this.order = order;
				this.isHidden = isHidden;
			}
		}
		
		public WriteTableMetadataDatasetTask() {
			super(null, 3);
		}
		@Override
		public String getSql() {
			return "INSERT INTO work.PDFTableMetadata (ARTIFACT, COLNAME, ORDER, ISHIDDEN) values (?, ?, ?, ?)";
		}
		/**
		 * The loop data is prepared first, so the parameter list reflects the final content list
		 * and the columns added by the fallback task.
		 */
		@Override
		public List<Object[]> getSqlStatementParametersSet() throws QueuingException {
			prepareLoopData();
			int count = columnMetadata.size();
            List<Object[]> paramSet = new ArrayList<Object[]>();
            for (int i = 0; i < count; i++) {
                    ColumnMetadata tm = columnMetadata.get(i);
                    Object[] sqlParams = new Object[4];
                    sqlParams[0] = tm.artifact;
                    sqlParams[1] = tm.colName;
                    sqlParams[2] = tm.order;
                    // The hidden flag goes in as character 1 or 0 to fit the one-character
                    // ishidden column.
                    sqlParams[3] =  tm.isHidden ? "1" : "0";
                    paramSet.add(sqlParams);
            }
			return paramSet;
		}

		/**
		 * Each meta XML table is written at most once, under the name of the first table-type
		 * content item that matches it. Tables with no match are only noted in the job log.
		 */
		private void prepareLoopData() throws QueuingException {
			// Consolidate the actual generated tables with those listed in the meta XML. It is possible
			// that one or more of the in-meta tables were not generated.
			writeJobCommentBlockStart(this, "Determining table metadata to write out");
			Map<String, PDFTableMetadata> alreadyOutput = new HashMap<String, PDFTableMetadata>();
			int cnt = tablesMetadata.size();
			for (int tmIdx = 0; tmIdx < cnt; tmIdx++) {
				PDFTableMetadata tm = tablesMetadata.get(tmIdx);
				String artifact = tm.getArtifact();
				int colCount = tm.getColumnCount();
				
				// For drill-to types only the text after the last underscore is compared, so
				// X_Y_FREQ is treated as FREQ.
				if (analysisType.startsWith("EIDRILLTO")) {
					artifact = getDrillToArtifactName(artifact);
				}
				
				boolean includeInOutput = false;
				// Repeated artifacts are skipped because their columns already live on the first
				// occurrence through the parent link.
				if (alreadyOutput.get(artifact) == null) {
					alreadyOutput.put(artifact, tm);
					includeInOutput = true;
				}
				
				boolean addedColumnMetadata = false;
				// The search stops at the first matching content item, so one table's columns are
				// written under one artifact name only.
				for (int templateIdx = 0; includeInOutput && !addedColumnMetadata && templateIdx < analysisFinalContentObjects.size(); templateIdx++) {
					AnalysisPDFContentInfo templateInfo = analysisFinalContentObjects.get(templateIdx);
					if (templateInfo.getTemplateType() == AnalysisPDFContentInfo.TEMPLATETYPE_TABLE) {
						String tableArtifactName = templateInfo.getArtifactName();
						if (matchesArtifactNameInSomeFashion(tableArtifactName, artifact, this)) {
							addedColumnMetadata = true;
							for (int colIdx = 0; colIdx < colCount; colIdx++) {
								String colName = tm.getColumn(colIdx);
								boolean isHidden = tm.isColumnHidden(colIdx);
						        // colIdx + 1 makes the order 1-based, matching the column sequence
						        // from the meta XML or the fallback.
						        ColumnMetadata cm = new ColumnMetadata(tableArtifactName, colName, colIdx + 1, isHidden);
						        columnMetadata.add(cm);
							}
						}
					}
				}
				
				if (!addedColumnMetadata) {
					// No content item of type data matched this table
					writeJobComment(this, "Failed to put table metadata into output, no match [" + artifact + "]", 2);
				}
			}
			writeJobCommentBlockEnd(this);
		}
	}
	/**
	 * Merges the template rows with the rendered graphics, the existing datasets and the XML data
	 * files into analysisFinalContentObjects, and queues SAS code for any data that has to be
	 * built.
	 */
	private class ReconcileTemplateAndRuntimePDFArtifactsTask extends TaskWspsSasCatalog {
		
        private List<String> parseStack = new ArrayList<String>();
		
		public ReconcileTemplateAndRuntimePDFArtifactsTask() {
			super(null);
		}
		
		public void execute() throws QueuingException {
			try {
				writeJobCommentBlockStart(this, "Reconcile PDF Template with Content");

				// A non-empty report header from the options becomes the first content entry.
				if (options != null && !QueueClientUtil.isEmpty(options.getReportHeader())) {
					AnalysisPDFContentInfo reportHeader = new AnalysisPDFContentInfo(
							analysisType,
							"ReportHeading",
							1,
							false,
							AnalysisPDFContentInfo.TEMPLATETYPE_REPORT_HEADER,
							null,
							options.getReportHeader(),
							false);
					analysisFinalContentObjects.add(reportHeader);
				}
				
				for(int templateIdx = 0; templateIdx < analysisPDFTemplateObjects.size(); templateIdx++) {
					AnalysisPDFContentInfo templateInfo = analysisPDFTemplateObjects.get(templateIdx);
					writeJobComment(this, "Matching PDF template item: " + templateInfo.getArtifactName(), 1);
					// Graphic matches take precedence. Tab and heading rows are copied unchanged;
					// every other row is treated as data.
					if (!matchTemplateItemAgainstGraphics(templateInfo)) {
						if (templateInfo.getTemplateType() == AnalysisPDFContentInfo.TEMPLATETYPE_TAB || templateInfo.getTemplateType() == AnalysisPDFContentInfo.TEMPLATETYPE_HEADING) {
							analysisFinalContentObjects.add(templateInfo);
						} else {
							// Add the content type data objects to the list, presuming they exist
							boolean matchedDataArtifact = false;
							String templateArtifactName = templateInfo.getArtifactName();
							for(int i = 0; i < existingTableInfo.size(); i++) {
								TableInfo ti = existingTableInfo.get(i);
								String tableArtifactName = ti.artifactName;
								// An existing dataset is used only when its artifact part equals
								// the template name, ignoring case, and the template is not
								// flagged for generation. Several datasets can match one template,
								// for example one per crosstab variable prefix, and each is added.
								if (tableArtifactName.equalsIgnoreCase(templateArtifactName) && !templateInfo.getGenerateArtifactFlag()) {
									writeJobComment(this, "Matched existing data artifact: " + tableArtifactName, 2);
									matchedDataArtifact = true;
									// Empty datasets are skipped, as are crosstab tables that
									// testIfDataArtifactShouldBeSuppressed rejects.
									boolean matchedDataArtifactHasObservations = ti.numObs > 0;
									boolean matchedDataArtifactShouldBeSuppressed = testIfDataArtifactShouldBeSuppressed(ti);
									
									String extraNameInfo = ti.extraNameInfo; //for cross tab - extra name means this artifact has variable name prefix
									
									// Dataset must have observations and must not be suppressed
									if (matchedDataArtifactHasObservations && !matchedDataArtifactShouldBeSuppressed) {
										// A crosstab table with a variable prefix gets a section
										// heading listing the labels of the selectors named in its
										// prefix.
										if (analysisType.equalsIgnoreCase(Configuration.ANAL_TYPE_NAME_CROSSTAB.getValue()) && extraNameInfo != null) {
											writeJobComment(this, "Data artifact has observations: " + tableArtifactName, 3);
											AnalysisPDFContentInfo sectionHeader = new AnalysisPDFContentInfo(
													analysisType,
													"SectionHeading",
													analysisFinalContentObjects.size() + 1,
													false,
													AnalysisPDFContentInfo.TEMPLATETYPE_HEADING,
													null,
													getLabelForTable(templateInfo, extraNameInfo),
													false);
											analysisFinalContentObjects.add(sectionHeader);
										}

										// The text analysis SUMMARIZED table becomes one entry per
										// cluster, each pointing at the work.summarizedN dataset
										// that CreateDatasetsFromTextAnalysisSummaryTableTask
										// builds.
										if (analysisType.equalsIgnoreCase(Configuration.ANAL_TYPE_NAME_TEXTANALYSIS.getValue()) && tableArtifactName.equalsIgnoreCase("SUMMARIZED")) {
											for (int clusterIdx = 1; clusterIdx <= textAnalysisClusterCount; clusterIdx++) {
												AnalysisPDFContentInfo outTemplateInfo = new AnalysisPDFContentInfo(templateInfo);
												outTemplateInfo.setFileName("work.summarized" + clusterIdx);
												String tableHeading = MessageFormat.format(getLabel("TextAnalysisClusterClaimDetailsHeading.fmt.txt"), new Integer(clusterIdx));
												outTemplateInfo.setTitle(tableHeading);
												analysisFinalContentObjects.add(outTemplateInfo);
											}
										} else {
											// Points the copied entry at the existing library
											// dataset. The meta XML view name replaces the title
											// when one matches.
											String datasetName = deriveDatasetName(templateInfo, extraNameInfo);
											AnalysisPDFContentInfo outTemplateInfo = new AnalysisPDFContentInfo(templateInfo);
											if (analysisType.equalsIgnoreCase(Configuration.ANAL_TYPE_NAME_CROSSTAB.getValue()) && extraNameInfo != null) {
												// The prefix is kept in the artifact name, so V3
												// with FREQ becomes V3_FREQ and meta XML lookups can
												// tell the per-variable tables apart.
												String overrideArtifactName = extraNameInfo + "_" + outTemplateInfo.getArtifactName();
												outTemplateInfo.setArtifactName(overrideArtifactName);
											}
											outTemplateInfo.setFileName(datasetName);
											overrideArtifactTitleFromMetaXML(outTemplateInfo);
											analysisFinalContentObjects.add(outTemplateInfo);
										}
									} else {
										writeJobComment(this, "Skipped data artifact because zero observations: " + tableArtifactName, 3);
									}
								}
							}
							// If there was no match for data, then generate it if appropriate 
							if(!matchedDataArtifact && templateInfo.getGenerateArtifactFlag()) {
								writeJobComment(this, "Generating data artifact: " + templateInfo.getArtifactName(), 2);
								if (analysisType.equalsIgnoreCase(Configuration.ANAL_TYPE_NAME_CROSSTAB.getValue()) && templateArtifactName.equalsIgnoreCase(ARTIFACT_VARIABLES)) {
									generateDatasetForCrosstabVariables(templateInfo);
								} else if (!generateSASCodeToCreateDatasetForArtifactIfDataExists(templateInfo)) {
									String baseName = templateInfo.getArtifactName();
									boolean keepTrying = true;
									int counter = 0;
									while (keepTrying) {
										counter++;
										String indexedName = baseName + counter;
										templateInfo.setArtifactName(indexedName);
										if (!generateSASCodeToCreateDatasetForArtifactIfDataExists(templateInfo)) {
											writeJobComment(this, "Generating in sequence: " + indexedName, 3);
											keepTrying = false;
										}
									}
								}
							}
						}
					}
				}
			} catch(Exception e) {
				throw new QueuingException("Failed to reconcile template and runtime PDF artifacts", e);
			} finally {
				writeJobCommentBlockEnd(this);
			}
		}

		/**
		 * Adds the first graphic whose name matches the template. For a multi-graphic view it also
		 * adds the graphics that follow it, as long as each has the same name or contains the
		 * template name. Every copy is renamed to the template's artifact name.
		 */
		private boolean matchTemplateItemAgainstGraphics(AnalysisPDFContentInfo templateInfo) {
			// Get a list of all graphic objects need to actualize the template
			boolean matchedGraphicArtifact = false;
			String templateName = templateInfo.getArtifactName();
			for(int graphIdx = 0; !matchedGraphicArtifact && graphIdx < analysisGraphicContentObjects.size(); graphIdx++) {
				AnalysisPDFContentInfo graphInfo = analysisGraphicContentObjects.get(graphIdx);
				String graphName = graphInfo.getArtifactName();
				if (doesTemplateNameMatch(templateName, graphName)) {
					matchedGraphicArtifact = true;
					String originalGraphArtifactName = graphInfo.getArtifactName();
					// The lookup key is the graphic's generic view name, which is the same key
					// used when the multi-graphic map was filled.
					boolean hasMultipleGraphics = viewsWithMultipleGraphics.get(originalGraphArtifactName) != null;
					
					AnalysisPDFContentInfo outTemplateInfo = new AnalysisPDFContentInfo(graphInfo);
					outTemplateInfo.setArtifactName(templateInfo.getArtifactName());
					analysisFinalContentObjects.add(outTemplateInfo);
					if (hasMultipleGraphics) {
						writeJobComment(this, "Found first of multiple graphic for " + originalGraphArtifactName + ": " + templateInfo.getFileName(), 3);
					} else {
						writeJobComment(this, "Found stand-alone graphic for " + originalGraphArtifactName, 3);
					}
					// Are there one or more additional graphic associated with this name? 
					if (hasMultipleGraphics) {
						for(int i = (graphIdx+1); i < analysisGraphicContentObjects.size(); i++) {
							AnalysisPDFContentInfo moreGraphInfo = analysisGraphicContentObjects.get(i);
							if (moreGraphInfo.getArtifactName().equalsIgnoreCase(originalGraphArtifactName) ||
								moreGraphInfo.getArtifactName().contains(templateName)) {
								outTemplateInfo = new AnalysisPDFContentInfo(moreGraphInfo);
								outTemplateInfo.setArtifactName(templateInfo.getArtifactName());
								writeJobComment(this, "Adding additional graphic for " + originalGraphArtifactName + ": " + outTemplateInfo.getFileName(), 3);
								analysisFinalContentObjects.add(outTemplateInfo);
							} else {
								writeJobComment(this, "No more matches found for graphical template [" + moreGraphInfo.getArtifactName() + "]", 3);
								break;
							}
						}
					}
				}
			}
			return matchedGraphicArtifact;
		}
		
		/**
		 * Matches when the template contains the graphic name, or when the template's first
		 * length-1 characters equal the graphic's. For example, template viewg1 and graphic viewg2
		 * share viewg and match. The comparison is case-sensitive.
		 */
		private boolean doesTemplateNameMatch(String templateName, String graphName) {
			boolean result = false;
			if (templateName != null) {
				int indexOf = templateName.indexOf(graphName);
				boolean matches = templateName.regionMatches(0, graphName, 0, templateName.length() - 1);
				if (indexOf != -1 || matches) {
					writeJobComment(this, "Matched graphic content with template by match of [" + templateName + "] and [" + graphName + "]", blockCommentLevel+1);
					result = true;
				}
			}
			return result;
		}
		/**
		 * The first meta XML entry with the same artifact name, ignoring case, supplies its
		 * rbViewName as the table title; otherwise the template title stays.
		 */
		private void overrideArtifactTitleFromMetaXML(AnalysisPDFContentInfo templateInfo) {
			String overrideTitle = null;
			String artifactName = templateInfo.getArtifactName();
			int cnt = tablesMetadata.size();
			for (int j = 0; overrideTitle == null && j < cnt; j++) {
				PDFTableMetadata tm = tablesMetadata.get(j);
				if (tm.getArtifact().equalsIgnoreCase(artifactName)) {
					overrideTitle = tm.getViewName();
				}
			}
			if (overrideTitle != null) {
				templateInfo.setTitle(overrideTitle);
			}
		}
		
		/**
		 * Joins the labels of the selectors whose V-prefixed id appears in the extra name. With
		 * extra V3V7 and selectors 3, 7 and 9, the labels of 3 and 7 are joined with a comma.
		 */
		private String getLabelForTable(AnalysisPDFContentInfo templateInfo, String extraNameInfo) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < crossTabTableSelectors.size(); i++) {
				TableSelector ts = crossTabTableSelectors.get(i);
				String searchFor = "V" + ts.getVariableId();
				if (extraNameInfo != null && extraNameInfo.indexOf(searchFor) != -1) {
					if (sb.length() > 0) {
						sb.append(", ");
					}
					sb.append(ts.getVariableLabel());
				}
			}
			return sb.toString();
		}
		
		/**
		 * Rebuilds the library member name that FetchExistingDatasetsTask split apart: the user
		 * library, then key plus extra text, then an underscore and the artifact, so A1, V3 and
		 * FREQ give the library name followed by A1V3_FREQ.
		 */
		private String deriveDatasetName(AnalysisPDFContentInfo templateInfo, String extraNameInfo) {
			ID idToUse = analysisId;
			if (eiType != null) {
				idToUse = alertKey;
			}
			StringBuffer sb = new StringBuffer();
			sb.append( Schema.USERRL.getName( getSessionInfo() ));
			sb.append(".");
			sb.append(idToUse);
			if (extraNameInfo != null && extraNameInfo.length() > 0) {
				sb.append(extraNameInfo);
			}
			sb.append("_");
			sb.append(templateInfo.getArtifactName());
			return sb.toString();
		}
		
		/**
		 * Builds a work dataset with three columns and one row per crosstab table selector: label,
		 * enabled text and row count. The heading and the table are added only when at least one
		 * selector exists.
		 */
		private void generateDatasetForCrosstabVariables(AnalysisPDFContentInfo templateInfo) throws WarrantyException {
			try {
		       	String artifactName = templateInfo.getArtifactName();
		       	String datasetName = "work." + artifactName;
		       	DocDataModel data = new DocDataModel(artifactName, datasetName); 
				addVariableToDataModel(data, 
						"varLabel",
						getLabel("pdfGeneration.variable.txt"), 
						"", 
						"String");

				addVariableToDataModel(data, 
						"isEnabled",
						getLabel("pdfGeneration.isEnabled.txt"), 
						"", 
						"String");
			
				addVariableToDataModel(data, 
						"numRows",
						getLabel("pdfGeneration.numRows.txt"), 
						"", 
						"Numeric");
				
				for (int i = 0; i < crossTabTableSelectors.size(); i++) {
					data.addValueList();
					TableSelector ts = crossTabTableSelectors.get(i);
					data.addValue(ts.getVariableLabel());
					data.addValue(ts.isEnabled() ? getLabel("pdfGeneration.crosstab.yes.txt") : getLabel("pdfGeneration.crosstab.no.txt"));
					data.addValue("" + ts.getNumRows());
				}
				if (data.hasAtLeastOneRowOfData()) {
					AnalysisPDFContentInfo variablesHeader = new AnalysisPDFContentInfo(
							analysisType,
							"SectionHeading", 
							1,
							false,
							AnalysisPDFContentInfo.TEMPLATETYPE_HEADING,
							null,
							getLabel("SummaryTableVariablesTableHeading.txt"),
							false);
					analysisFinalContentObjects.add(variablesHeader);

					AnalysisPDFContentInfo outTemplateInfo = new AnalysisPDFContentInfo(templateInfo);
					outTemplateInfo.setFileName(datasetName);
					overrideArtifactTitleFromMetaXML(outTemplateInfo);
					analysisFinalContentObjects.add(outTemplateInfo);
					
					sasCodeBlocksToCreateDatasets.add(data);
				}
			} catch(Exception e) {
				throw new WarrantyException("Failed to generate artifact " + templateInfo.getArtifactName() + " for analysis " + analysisId, e);
			}
		}

		/**
		 * Looks for the catalog entry for the id and artifact, or the file mapped to it. If that
		 * file has at least one row of data, it queues SAS code for a work dataset with the same
		 * name and adds the table entry. It returns whether data was found.
		 */
		private boolean generateSASCodeToCreateDatasetForArtifactIfDataExists(AnalysisPDFContentInfo templateInfo) throws WarrantyException {
			boolean generatedTable = false;
			try {
			       	String dataArtifactName = analysisId + "_" + templateInfo.getArtifactName();
			       	String catalogEntry = dataArtifactName + ".xml";
			       	
					// A mapped file name replaces the default, and its stem becomes the dataset
					// name, so a mapped A1_FREQ2.xml produces work.A1_FREQ2.
					String overrideName = getXmlFileNameFromDataArtifactName(dataArtifactName, analysisType);
					if (overrideName != null) {
						catalogEntry = overrideName;
						int extIdx = overrideName.lastIndexOf(".");
						dataArtifactName = overrideName.substring(0, extIdx);
					}
					if (this.getCatalogEntryExists("userrl", analysisId.getInternalRep(), catalogEntry)) {
						writeJobComment(this, "Data artifact exists, parsing...", 3);

						String xmlStr = readCatalogEntry("userrl", analysisId.getInternalRep(), catalogEntry);
						Document xmlDoc = XMLUtil.parse(xmlStr, false);
									    			
				       	String datasetName = "work." + dataArtifactName;
				       	DocDataModel data = new DocDataModel(dataArtifactName, datasetName); 
						NodeList nodes = xmlDoc.getChildNodes();
						recurseSearchDataXmlFile(nodes, data);
						
						// Files that yield no row list add nothing, which also ends the
						// numbered-name search in execute.
						if (data.hasAtLeastOneRowOfData()) {
							writeJobComment(this, "Data artifact has data", 3);
							AnalysisPDFContentInfo outTemplateInfo = new AnalysisPDFContentInfo(templateInfo);
							outTemplateInfo.setFileName(datasetName);
							overrideArtifactTitleFromMetaXML(outTemplateInfo);
							analysisFinalContentObjects.add(outTemplateInfo);
							
							sasCodeBlocksToCreateDatasets.add(data);
							generatedTable = true;
						} else {
							writeJobComment(this, "Data artifact does not have data", 3);
						}
					}
					
				return generatedTable;
				
			} catch(Exception e) {
				throw new WarrantyException("Failed to generate artifact " + templateInfo.getArtifactName() + " for analysis " + analysisId, e);
			}
		}

		/**
		 * Drill-to types match when the text after the last underscore of the artifact contains
		 * that of the mapping id. Other types need the whole id to match, ignoring case. The first
		 * match wins.
		 */
		private String getXmlFileNameFromDataArtifactName(String artifactName, String analysisType) {
			String xmlFileName = null;
			int cnt = fileMappings.size();
			for (int i = 0; xmlFileName == null && i < cnt; i++) {
				DataFileToXmlFileMapping dm = fileMappings.get(i);
				boolean matchedByPerhapsSomeOddWay = false;
				if (analysisType.startsWith("EIDRILLTO")) {
					String dmTest = getDrillToArtifactName(dm.id);
					String artifaceTest = getDrillToArtifactName(artifactName);
					matchedByPerhapsSomeOddWay = artifaceTest.indexOf(dmTest) != -1;
				} else {
					matchedByPerhapsSomeOddWay = dm.id.equalsIgnoreCase(artifactName);
				}
				if (matchedByPerhapsSomeOddWay) {
					xmlFileName = dm.name;
					writeJobComment(this, "Derived XML file name [" + xmlFileName + "] from data artifact name [" + artifactName + "]", blockCommentLevel+1);
				}
			}
			return xmlFileName;
		}
		
		/**
		 * EmbeddedData starts a new section and row. Variable elements count only under Variables.
		 * Value and V elements under Values or EmbeddedData add cells to the current row, and a
		 * blank label falls back to the variable name.
		 */
		private void recurseSearchDataXmlFile(NodeList nodes, DocDataModel data) {
			for(int nodeIdx = 0; nodeIdx < nodes.getLength(); nodeIdx++) {
                Node node = nodes.item(nodeIdx);
                if(node instanceof Element) {
                    Element element = (Element)node;
                    String name = element.getNodeName();
                    if (name.equalsIgnoreCase("EmbeddedData")) {
                    	data.addEmbeddedDataSection();
                    	data.addValueList();
                    } else if (name.equalsIgnoreCase("Variable") && inContext(parseStack, "Variables")) {
                       	String varName = element.getAttribute("name");
                       	String varLabel = element.getAttribute("label");
                       	String sasFormat = element.getAttribute("SASFormat");
                       	String sasDataType = element.getAttribute("type");
                       	if (QueueClientUtil.isEmpty(varLabel)) {
                       		varLabel = varName;
                       	}
                       	addVariableToDataModel(data, varName, varLabel.trim(), sasFormat, sasDataType);
					} else if (name.equalsIgnoreCase("Values")) {
						data.addValueList();
                    } else if (name.equalsIgnoreCase("Value") && (inContext(parseStack, "Values") || inContext(parseStack, "EmbeddedData"))) {
				     	String value = element.getTextContent();
                     	data.addValue(value);
                    } else if (name.equalsIgnoreCase("V") && (inContext(parseStack, "Values") || inContext(parseStack, "EmbeddedData"))) {
                    	String value = element.getTextContent();
                     	data.addValue(value);
                    }
                }
                
                NodeList children = node.getChildNodes();
                if (children != null && children.getLength() > 0){
                    parseStack.add(node.getNodeName());
                    recurseSearchDataXmlFile(children, data);
                    parseStack.remove(parseStack.size()-1);
                }
            }
		}
		private void addVariableToDataModel(DocDataModel data, String varName, String varLabel, String sasFormat, String sasDataType) {
       		writeJobComment(this, "Adding variable, name=" + varName + ", label=" + varLabel + ", sasFormat=" + sasFormat + ", sasDataType=" + sasDataType, 4);
       		data.addVariable(varName, varLabel, sasFormat, sasDataType);
		}
		
	}
	
	/**
	 * Hands one queued data model's SAS code to the loop per call, and returns null once all are
	 * used. blockIdx is never reset, so the blocks run once per task instance.
	 */
	private class CreateDatasetsFromExtractedXMLDataTask extends TaskWspsSasLoop {
	
		private int blockIdx = 0;
		private String blockName = null;
		
		public CreateDatasetsFromExtractedXMLDataTask() {
			super(null);
		}
		@Override
		public String[] getNextSASCodeBlock() {
			// The name is cleared first, so after the last block the name returned alongside a
			// null block is null.
			blockName = null;
			String[] codeBlock = null;
			if(blockIdx < sasCodeBlocksToCreateDatasets.size()) {
				DocDataModel data = sasCodeBlocksToCreateDatasets.get(blockIdx++);
				codeBlock = data.getDatasetCreationSASCode(this); // SAS code to build the dataset
				blockName = data.getDatasetCreationSASCodeBlockName();
			}
			return codeBlock;
		}
		@Override
		public String getNextSASCodeBlockName() {
			return blockName;
		}
	}
	
	/**
	 * Splits the summarized table into one work.summarizedN dataset per cluster. The array has two
	 * extra slots for the proc sql and quit lines, so 2 clusters give 4 lines.
	 */
	private class CreateDatasetsFromTextAnalysisSummaryTableTask extends TaskWspsSas {
		public CreateDatasetsFromTextAnalysisSummaryTableTask() {
			super("GenerateTextAnalysisSummaryTables", null);
		}
		@Override
		public String[] getSasCode() {
			int codeIdx = 0;
			String[] sasCode = new String[textAnalysisClusterCount + 2];
			sasCode[codeIdx++] = "proc sql noprint;";
			for (int i = 1; i <= textAnalysisClusterCount; i++) {
				StringBuffer sb = new StringBuffer();
				sb.append("create table work.summarized");
				sb.append(i);
				sb.append(" as (select * from ");
				sb.append( Schema.USERRL.getName( getSessionInfo() ));
				sb.append(".");
				sb.append(analysisId);
				// The cluster number is compared as a quoted character value.
				sb.append("_summarized where _CLUSTER_ eq '");
				sb.append(i);
				sb.append("');");
				sasCode[codeIdx++] = sb.toString();
			}
			sasCode[codeIdx++] = "quit;";
			return sasCode;
		}
	}
	
	/**
	 * Orders the Stat Driver graphics and stat driver tables as follows:
	 *     Graphic Side by Side 1
	 *     Statistically Significant Drivers 1
	 *     Graphic Side by Side 2
	 *     Statistically Significant Drivers 2
	 *     etc.
	 */
	private void sortStatDriverGraphicsAndTablesTogether(TaskInterface task) {
		// For index 1, 2 and so on, the table whose file name contains summarizedg plus the index
		// is moved right after the graphic whose file name contains scatter_view plus the index.
		// The loop stops at the first index missing either one. With the table at 2 and the
		// graphic at 4, removing the table shifts the graphic to 3, and reinserting at 4 puts the
		// table just after it.
		int index = 0;
		boolean keepGoing = true;
		while(keepGoing) {
			index++;
			String findGraphic = "scatter_view" + index;
			String findTable = "summarizedg" + index;
			int graphicIndex = findTemplateByName(findGraphic, task);
			int tableIndex = findTemplateByName(findTable, task);
			if (graphicIndex != -1 && tableIndex != -1) {
				// We want the table to appear after the graphic
				AnalysisPDFContentInfo tableInfo = analysisFinalContentObjects.get(tableIndex);
				analysisFinalContentObjects.remove(tableIndex);
				analysisFinalContentObjects.add((tableIndex < graphicIndex ? graphicIndex : graphicIndex+1), tableInfo);
			} else {
				keepGoing = false;
			}
		}
	}
	
	/**
	 * For each cluster with a table, the cluster graphic is moved in front of the table and a
	 * cluster heading is inserted in front of both. The table index is looked up again because
	 * removing the graphic can shift it.
	 */
	private void sortTextAnalysisGraphicsAndTablesTogether(TaskInterface task) {
		for (int clusterIdx = 1; clusterIdx <= textAnalysisClusterCount; clusterIdx++) {
			String findGraphic = "silk_viewg_" + clusterIdx;
			String findTable = "summarized" + clusterIdx;
			int graphicIdx = findTemplateByName(findGraphic, task);
			int tableIdx = findTemplateByName(findTable, task);
			if (tableIdx != -1) {
				String clusterHeading = MessageFormat.format(getLabel("TextAnalysisClusterHeading.fmt.txt"), new Integer(clusterIdx));
				if (graphicIdx != -1) {
					AnalysisPDFContentInfo graphicInfo = analysisFinalContentObjects.get(graphicIdx);
					analysisFinalContentObjects.remove(graphicIdx);
					tableIdx = findTemplateByName(findTable, task);
					analysisFinalContentObjects.add(tableIdx, graphicInfo);
				}
				AnalysisPDFContentInfo clusterHeader = new AnalysisPDFContentInfo(
						analysisType,
						"SectionHeading",
						1,
						false,
						3,
						null,
						clusterHeading,
						false);
				analysisFinalContentObjects.add(tableIdx, clusterHeader);
			}
		}
	}
	
	/**
	 * Returns the first entry whose file name contains the given text, ignoring case, or -1.
	 * Entries without a file name, such as headings and tabs, never match.
	 */
	private int findTemplateByName(String name, TaskInterface task) {
		int foundIndex = -1;
		int cnt = analysisFinalContentObjects.size();
		for (int i = 0; foundIndex == -1 && i < cnt; i++) {
			AnalysisPDFContentInfo ci = analysisFinalContentObjects.get(i);
			String fileName = ci.getFileName();
			if (fileName != null) {
				if (fileName.toUpperCase().indexOf(name.toUpperCase()) != -1) {
					foundIndex = i;
					writeJobComment(task, "Found template by name [" + name + "] in file name [" + fileName + "]", 2);
				}
			}
		}
		return foundIndex;
	}
	
	/**
	 * The VALUE column is as wide as the longest details value, but never under 256: a
	 * 300-character value gives $300. As with the other empty datasets, the delete removes the
	 * single row the data step writes.
	 */
	private class CreateEmptyWorkDetailsDatasetTask extends TaskWspsSas {
		public CreateEmptyWorkDetailsDatasetTask() {
			super("CreatePDFDetailsTabInformation", null);
		}
		@Override
		public String[] getSasCode() {
			int maxValueWidth = 256;
			
			int cnt = contentDetails.size();
			for (int i = 0; i < cnt; i++) {
				DetailsInfo di = contentDetails.get(i);
				String value = di.getValue();
				if (value != null && value.length() > maxValueWidth) {
					maxValueWidth = value.length();
				}
			}
			
			String[] code = {
					"data work.DetailsTab;",
					"\tlength ISHEADING $1;",
					"\tlength ITEMTYPE $1;",
					"\tlength ISITEMEND $1;",
					"\tlength PROPERTYNAME $128;",
					"\tlength VALUE $" + maxValueWidth + ";",
					"\tlength COLUMNWIDTH $32;",
					"   length LEVEL 8;",
					"run;",
					"",
					"proc sql noprint;",
					"  delete * from work.DetailsTab;",
					"quit;"
			};
			return code;
		}
	}

	/**
	 * Takes the column definitions from the template table, then adds the title, file and
	 * isgraphic columns that the inserts fill.
	 */
	private class CreateEmptyWorkTableOfContentsDatasetTask extends TaskWspsSas {
		public CreateEmptyWorkTableOfContentsDatasetTask() {
			super("CreatePDFTableOfContents", null);
		}
		
		@Override
		public String[] getSasCode() {
			
			String[] code = {
					"proc sql;",
					"\tcreate table work.PDFTableOfContents as",
					"\t    select ANALTYPE, ARTIFACT, ORDER, GENERATEFLAG, TYPE from parmsl.AnalysisPDFTemplate where analtype eq '';",
					"quit;",
					"",
					"data work.PDFTableOfContents;",
					"   set work.PDFTableOfContents;",
					"\tlength title $128;",
					"\tlength file $128;",
					"\tlength isgraphic $1;",
					"run;"
			};
			return code;
		}
	}
	
	/**
	 * Writes every final content entry, in list order, as one work.PDFTableOfContents row.
	 */
	private class WriteTableOfContentsDatasetTask extends TaskJdbcStmtLoop {
		public WriteTableOfContentsDatasetTask() {
			super(null, 3);
		}

		@Override
		public String getSql() {
			return "INSERT INTO work.PDFTableOfContents (ANALTYPE, ARTIFACT, ORDER, GENERATEFLAG, TYPE, FILE, ISGRAPHIC, TITLE) values (?,?,?,?,?,?,?,?)";
		}
		
		@Override
		public List<Object[]> getSqlStatementParametersSet() throws QueuingException {
			writeJobCommentBlockStart(this, "Write table of contents dataset");
			// Regrouping and renumbering happen before the rows are built, so the order column
			// matches the list position.
			prepareLoopData();
			int count = analysisFinalContentObjects.size();
            List<Object[]> paramSet = new ArrayList<Object[]>();
            for (int i = 0; i < count; i++) {
                    AnalysisPDFContentInfo ci = analysisFinalContentObjects.get(i);
                    Object[] sqlParams = new Object[8];
                    sqlParams[0] = analysisType;
                    sqlParams[1] = ci.getArtifactName();
                    sqlParams[2] = ci.getOrder();
                    sqlParams[3] = ci.getGenerateArtifactFlag() ? "1" : "0";
                    // The template type and the flags go in as character values.
                    sqlParams[4] = "" + ci.getTemplateType();
                    sqlParams[5] = ci.getFileName();
                    sqlParams[6] = ci.isGraphic() ? "1" : "0";
                    sqlParams[7] = ci.getTitle();
                    paramSet.add(sqlParams);
            }
            writeJobCommentBlockEnd(this);
			return paramSet;
		}
		/**
		 * Stat-driver and text analysis types regroup graphics with their tables. Then every order
		 * is reset to position + 1, which replaces the placeholder orders given when the entries
		 * were created.
		 */
		private void prepareLoopData() throws QueuingException {
			if (analysisFinalContentObjects.size() > 0) {
				AnalysisPDFContentInfo ci = analysisFinalContentObjects.get(0);
				if (analysisType.equalsIgnoreCase(Configuration.ANAL_TYPE_NAME_STATDRIVER.getValue())) {
					sortStatDriverGraphicsAndTablesTogether(this);
				} else if (analysisType.equalsIgnoreCase(Configuration.ANAL_TYPE_NAME_TEXTANALYSIS.getValue())) {
					sortTextAnalysisGraphicsAndTablesTogether(this);
				}
				for (int i = 0; i < analysisFinalContentObjects.size(); i++) {
					ci = analysisFinalContentObjects.get(i);
					ci.setOrder(i+1);
				}
			}
		}
	}
	
	/**
	 * One details item. Four constructors give a name/value pair, a heading with a level, a start
	 * or end marker for a table or row, and a cell or column heading with a width.
	 */
	private class DetailsInfo {
		
	    public static final int TYPE_NAMEVALUEPAIR = 1;
	    public static final int TYPE_HEADING = 2;
	    public static final int TYPE_TABLE = 3;
	    public static final int TYPE_TABLE_ROW = 4;
	    public static final int TYPE_TABLE_COLUMN_HEADING = 5;
	    public static final int TYPE_TABLE_CELL = 6;
		
		private int itemType = TYPE_NAMEVALUEPAIR;
		private int headingLevel = 0;
		private boolean endItem;
		private String columnWidth;
		private String name;
		private String value;
		
		DetailsInfo(String name, String value) {
			this.name = name;
			this.value = value;
		}
		DetailsInfo(int headingLevel, String value) {
			this.itemType = TYPE_HEADING;
			this.headingLevel = headingLevel;
			this.value = value;
		}
		DetailsInfo(int tableContentType, boolean endItem) {
			this.itemType = tableContentType;
			this.endItem = endItem;
		}
		DetailsInfo(int itemType, String value, String columnWidth) {
			this(itemType, false);
			this.columnWidth = columnWidth;
			this.value = value;
		}
		int getItemType() {
			return itemType;
		}
		int getHeadingLevel() {
			return headingLevel;
		}
		String getColumnWidth() {
			return columnWidth;
		}
		boolean isEndItem() {
			return endItem;
		}
		String getName() {
			return name;
		}
		String getValue() {
			return value;
		}
	}

	/**
	 * Fills contentDetails in page order: main report section, analysis details, data selection,
	 * analysis parameters, then the alert sections for alert exports.
	 */
	private class CreateDetailsDatasetContent extends BaseJavaTask {

		public CreateDetailsDatasetContent() {
			super(null);
		}

		@Override
        public List doExecute() throws QueuingException {
        	
	        outputPropertyTable(
	        		getLabel("pdfGeneration.details.mainSection.txt"),
	        		new String[] { 
	        			getLabel("pdfGeneration.details.mainSection.name.txt"), 
	        			getLabel("pdfGeneration.details.mainSection.description.txt"),
	        			getLabel("pdfGeneration.details.mainSection.owner.txt"), },
	        		new String[] { 
	        			reportDetails.getReportName(), 
	        			reportDetails.getReportDescription(),
	        			reportDetails.getReportOwner() });
			
			String notApplicableLabel = null;
			// Without an analysis id, the id, created date, size and data-as-of values all show
			// the not-applicable label.
			ID testId = reportDetails.getAnalysisId();
			if (testId == null) {
				notApplicableLabel = getLabel("EmergingIssuesAutomatedOutOfTheBox.notApplicable.label.txt");
			}
						
			List<String> labels = new ArrayList<String>();
			List<String> values = new ArrayList<String>();
			
			labels.add(getLabel("PublicReportsGraphDetails.analysisName.label.txt"));
			values.add(reportDetails.getAnalysisName());

			if(notApplicableLabel != null){
				labels.add(getLabel("PublicReportsGraphDetails.analysisId.label.txt"));
				values.add(notApplicableLabel);
			} else {
				labels.add(getLabel("PublicReportsGraphDetails.analysisId.label.txt"));
				values.add(testId.getInternalRep());
			}
			
			labels.add(getLabel("PublicReportsGraphDetails.analysisType.label.txt"));
			values.add(reportDetails.getAnalsisType());
			
			String localeLabel = getLocaleLabel(reportDetails.getAnalysisLocale());
			
			labels.add(getLabel("PublicReportsGraphDetails.analysisLocale.label.txt"));
			values.add(localeLabel);
			
			labels.add(getLabel("PublicReportsGraphDetails.analysisStatus.label.txt"));
			values.add(reportDetails.getAnalysisStatus());
			
			// Three labels are added together and their values follow below. The two lists must
			// stay the same length, because outputPropertyTable indexes values by label position.
			labels.add(getLabel("PublicReportsGraphDetails.analysisCreatedDate.label.txt"));
			labels.add(getLabel("PublicReportsGraphDetails.analysisSize.label.txt"));
			labels.add(getLabel("PublicReportsGraphDetails.DataAsof.label.txt"));
						
			if(notApplicableLabel != null){
				values.add(notApplicableLabel);
				values.add(notApplicableLabel);
				values.add(notApplicableLabel);
			} else {
				values.add(reportDetails.getCreatedDate());
				values.add(reportDetails.getAnalysisSize());
				values.add(reportDetails.getWarehouseRefreshDate(analysisLocale));
			
				// The data size row is added only when an analysis id exists and a simple filter
				// is present.
				boolean hasSimple = reportDetails.isFilterOfType(DataFilterType.SIMPLE);
				if(hasSimple){
					labels.add(getLabel("PublicReportsGraphDetails.DataSize.label.txt"));
					values.add(reportDetails.getDataSize(analysisLocale));
				}
			}
			
			outputPropertyTable(getLabel("PublicReportsGraphDetails.PDF.analysisDetails.header.txt"), labels.toArray(), values.toArray());
			
			//
			// Add the data selection details
			//
			DataSelectionDetails dataSelectionDetails = reportDetails.getDataSelectionDetails();
			if(dataSelectionDetails != null)
	        {
	            DataSelectionTypeInfo dataSelectionTypeInfo = dataSelectionDetails.getDataSelectionTypeInfo();
	            
	            outputPropertyTable(getLabel("PublicReportsGraphDetails.PDF.dataSelectionDetails.header.txt"), 
	            		new String[] { 
	            			getLabel("PublicReportsGraphDetails.dataSelectionName.label.txt")}, 
	            			new String[] { dataSelectionTypeInfo.getDataSelectionName() }
	            	);
			
	            if(dataSelectionTypeInfo.isOfType(DataFilterType.SIMPLE))
	            {
	                addSimpleFilterDetails((SimpleDataSelectionInfo)dataSelectionTypeInfo, null);
	            } else if(dataSelectionTypeInfo.isOfType(DataFilterType.COMPLEX))
	            {
	                addCombinedFilterDetails((CombinedDataSelectionInfo)dataSelectionTypeInfo);
	            }
	            else if(dataSelectionTypeInfo.isOfType(DataFilterType.SUBSETTING))
	            {
	            	addSubsettingFilterDetails((SubsettingDataSelectionInfo)dataSelectionTypeInfo);
	            }

	            // Complex and simple selections may also carry subsetting criteria, which are
	            // appended after their own details.
	            if((dataSelectionTypeInfo.isOfType(DataFilterType.COMPLEX) || 
	            		dataSelectionTypeInfo.isOfType(DataFilterType.SIMPLE)) && 
	            		( ( (CommonDataSelectionInfo)dataSelectionTypeInfo).hasSubsettingInfo() ) ) {
	                addSubsettingFilterDetails(((CommonDataSelectionInfo)dataSelectionTypeInfo).getSubsetSelection());
	            }
	        }

			TreeTableNode treeNode = reportDetails.getAnalysisDetails();
			if(treeNode != null){
				addAnalysisPanelDetails(treeNode);
			}
			
			if(isEmergingIssuesExport()){
				addAlertDetails();
			}
			
			return null;
        }
		
		/**
		 * Emits a level-1 heading, a table start, a 40/60 header row, one row per pair, and a
		 * table end. Two pairs give 15 items: 6 for the opening, 8 for the rows and 1 for the end.
		 */
		private void outputPropertyTable(String heading, Object[] labels, Object[] values) {
			contentDetails.add(new DetailsInfo(1, heading));
			contentDetails.add(new DetailsInfo(DetailsInfo.TYPE_TABLE, false));
			contentDetails.add(new DetailsInfo(DetailsInfo.TYPE_TABLE_ROW, false));
			contentDetails.add(new DetailsInfo(DetailsInfo.TYPE_TABLE_COLUMN_HEADING, getLabel("pdfGeneration.detailName.txt"), "40%"));
			contentDetails.add(new DetailsInfo(DetailsInfo.TYPE_TABLE_COLUMN_HEADING, getLabel("pdfGeneration.detailValue.txt"), "60%"));
			contentDetails.add(new DetailsInfo(DetailsInfo.TYPE_TABLE_ROW, true));
			for (int i = 0; i < labels.length; i++) {
				contentDetails.add(new DetailsInfo(DetailsInfo.TYPE_TABLE_ROW, false));
				contentDetails.add(new DetailsInfo(DetailsInfo.TYPE_TABLE_CELL, (String)labels[i], "40%"));
				contentDetails.add(new DetailsInfo(DetailsInfo.TYPE_TABLE_CELL, (String)values[i], "60%"));
				contentDetails.add(new DetailsInfo(DetailsInfo.TYPE_TABLE_ROW, true));
			}
			contentDetails.add(new DetailsInfo(DetailsInfo.TYPE_TABLE, true));
		}
		
	    /**
	     * The combined tree is flattened first. The shared map then keys product and claim
	     * selections by their header, so a selection used by several components is printed once.
	     */
	    private void addCombinedFilterDetails(CombinedDataSelectionInfo combinedDataSelectionInfo) throws QueuingException {
	        
	        if(combinedDataSelectionInfo.getCombinedDataSelectionTree() != null)
	        {
	            addFlattenedTreeTableContent(combinedDataSelectionInfo.getCombinedDataSelectionTree());
	        }
	        
	        Map<String,Object> alreadyDisplayed = new HashMap<String,Object>();
	        List<SimpleDataSelectionInfo> dataSelectionTables = combinedDataSelectionInfo.getCombinedDataSelectionTables();
	        Iterator<SimpleDataSelectionInfo> dataSelectionTablesIterator = dataSelectionTables.iterator();
	        while(dataSelectionTablesIterator.hasNext())
	        {
	            SimpleDataSelectionInfo simpleDataSelectionInfo = dataSelectionTablesIterator.next();
	            addSimpleFilterDetails(simpleDataSelectionInfo, alreadyDisplayed);
	        }
	    }
	    
		/**
		 * A node of the flattened selection tree, with its 0-based level, its display name and its
		 * children in encounter order.
		 */
		class DetailTableItem {
			
			private int level;
			private String name;
			private List<DetailTableItem> children;
			
			public DetailTableItem(int level, String name) {
				this.level = level;
				this.name = name;
			}
			void addChild(DetailTableItem child) {
				if (children == null) {
					children = new ArrayList<DetailTableItem>();
				}
				children.add(child);
			}
			boolean hasChildren() {
				return (children != null);
			}
		}
		
	    /**
	     * Walks the tree in preorder, skipping the root. Each item is linked to the nearest
	     * earlier item one level up. Each item with children becomes a row whose label holds a
	     * running component number and the item name, and whose value joins the children's names.
	     */
	    @SuppressWarnings("unchecked")
		private void addFlattenedTreeTableContent(TreeTableNode rootNode) throws QueuingException 	        {
	        
	            List<DetailTableItem> levels = new ArrayList<DetailTableItem>();
	            List<DetailTableItem> listingItems = new ArrayList<DetailTableItem>();
	            Enumeration treeInfo = rootNode.preorderEnumeration();
	                      
	            List<List<String>> rows = new ArrayList<List<String>>();
	            
	            if(treeInfo.hasMoreElements()) {
	                treeInfo.nextElement(); // We can ignore the first item, it just represents the "root"
	            }
	            
	            while(treeInfo.hasMoreElements()){
	                TreeTableNode treeElement = (TreeTableNode)treeInfo.nextElement();
	                
	                int levelIdx = treeElement.getLevel()-1; 
	                
	                String name = treeElement.toString();
	                DetailTableItem newItem = new DetailTableItem(levelIdx, name);
	                listingItems.add(newItem);
	                if (levelIdx >= levels.size()) {
	                	levels.add(newItem);
	                } else {
	                	levels.remove(levelIdx);
	                	levels.add(levelIdx, newItem);
	                }

	                // locate the parent of this item
	                boolean found = false;
	                int parentLevelIdx = levelIdx-1;
	                for (int i = listingItems.size()-1; !found && parentLevelIdx >= 0 && i >= 0; i--) {
	                	DetailTableItem testItem = listingItems.get(i);
	                	if (testItem.level == parentLevelIdx) {
	                		found = true;
	                		testItem.addChild(newItem);
	                	}
	                }
	            }
	            
	            int displayedItemCounter = 0;
	            int itemCount = listingItems.size();
	            for (int itemIdx = 0; itemIdx < itemCount; itemIdx++) {
	            	DetailTableItem item = listingItems.get(itemIdx);
	            	if (item.hasChildren()) {
		            	StringBuffer sb = new StringBuffer();
	            		int childCount = item.children.size();
	            		for (int childIdx = 0; childIdx < childCount; childIdx++) {
	            			DetailTableItem child = item.children.get(childIdx);
	            			if(sb.length() == 0) {
	            				sb.append(child.name);
	            			} else {
	            			    sb.append(MessageFormat.format(getLabel("pdfGeneration.componentListBuilder.fmt.txt"), child.name));
	            			}
	            		}
		                displayedItemCounter++;
		    			List<String> row = new ArrayList<String>();

		    			String componentLabel = MessageFormat.format(
		    					getLabel("pdfGeneration.complexDataSelectionComponent.fmt.txt"),
	                            new Integer(displayedItemCounter),
	                            item.name 	);
		    			row.add(componentLabel);
		    			String valueList = sb.toString();
	                    row.add(valueList);
	                    rows.add(row);
	            	}	                
	            }
	            
	            // Output non-hierarchical property table
	            int rowCount = rows.size();
	            for (int rowIdx = 0; rowIdx < rowCount; rowIdx++) {
	            	List<String> row = rows.get(rowIdx);
	            	String col1Value = row.get(0);
	            	String col2Value = row.get(1);
		        	contentDetails.add(new DetailsInfo(DetailsInfo.TYPE_TABLE_ROW, false));
		        	contentDetails.add(new DetailsInfo(DetailsInfo.TYPE_TABLE_CELL, col1Value, "40%"));
		        	contentDetails.add(new DetailsInfo(DetailsInfo.TYPE_TABLE_CELL, col2Value, "60%"));
		        	contentDetails.add(new DetailsInfo(DetailsInfo.TYPE_TABLE_ROW, true));
	            }
	    }
	    
	    /**
	     * The first node supplies the column headings. Each heading node starts a new table, and
	     * the nodes after it become that table's rows. Each table is then written under a
	     * sub-section heading.
	     */
	    @SuppressWarnings("unchecked")
		private void addMultiTreeTableContent(TreeTableNode rootNode) throws QueuingException {
	        List<TableModel> tableModels = new ArrayList<TableModel>();
	        List<String> tableHeadings = new ArrayList<String>();
	        Enumeration treeInfo = rootNode.preorderEnumeration();

	        TreeTableNode columnHeadingTreeElement = null;
	        if(treeInfo.hasMoreElements()){
	        	columnHeadingTreeElement = (TreeTableNode)treeInfo.nextElement();
	        }
	        Vector rows = null;
	        while(treeInfo.hasMoreElements()){
	            TreeTableNode treeElement = (TreeTableNode)treeInfo.nextElement();       

	            if (treeElement instanceof SWATreeTableNode && ((SWATreeTableNode)treeElement).isHeading()) {
	                String tableHeading = treeElement.toString();
	                tableHeadings.add(tableHeading);
	            	rows = new Vector();
	 	            // The model keeps this Vector as its row data, so the rows added afterwards
	 	            // become the table's rows.
	 	            TableModel analysisTable = new DefaultTableModel(rows, addRowData(columnHeadingTreeElement, false));
	 	            tableModels.add(analysisTable);
	            } else {
	            	if (rows == null) {
	            		// A data node before any heading node has no table to join, so the walk
	            		// stops.
	            		throw new IllegalStateException("Failed to find a heading item first in the rows");
	            	}
	            	rows.add(addRowData(treeElement, false));
	            }
	        }
	        
        	int cnt = tableModels.size();
        	for (int i = 0; i < cnt; i++) {
        		TableModel analysisTable = tableModels.get(i);
        		String tableHeading = tableHeadings.get(i);
	            addSubSectionHeading(tableHeading);
	            addTableContent(analysisTable, true);
        	}
	    }
	    
	    private Vector getEmptyColumns(int depth){
	        Vector columns = new Vector();
	        
	        //add a level column name for each depth
	        for (int i = 0; i < depth; i++){
	            String columnName = MessageFormat.format(getLabel("PublicReports.PDF.ComplexFilterTable.Level.fmt"), String.valueOf(i+1));
	            columns.add(columnName);
	        }
	        return columns;
	    }
	    
	    @SuppressWarnings("unchecked")
		private Vector addRowData(TreeTableNode treeElement)
	    {
	        return addRowData(treeElement, true);
	    }
	    
	    /**
	     * A row holds optional blank cells up to the node's depth, then the node's name, then its
	     * own column values.
	     */
	    @SuppressWarnings("unchecked")
	    private Vector addRowData(TreeTableNode treeElement, boolean fillEmptyColumns)
	    {
	        List treeElementColumns = treeElement.getColumns();
	        Vector columns = new Vector();

	        if(fillEmptyColumns)
	        {
	            addEmptyDataUpToNodeLevel(treeElement, columns);
	        }
	        addTreeElementName(treeElement, columns); 
	        addTreeElementColumns(treeElementColumns, columns);
	        
	        return columns;
	    }
	    
	    @SuppressWarnings("unchecked")
	    private void addTreeElementColumns(List treeElementColumns, Vector columns) {
	        Iterator it = treeElementColumns.iterator();
	        int addedCount = 0;
	        while(it.hasNext())
	        {
	            addedCount++;
	            Object value = it.next();
	            columns.add(value);
	        }
	    }
	    
	    @SuppressWarnings("unchecked")
	    private void addTreeElementName(TreeTableNode treeElement, Vector columns) {
	        String name = treeElement.toString();
	        columns.add(name);            
	    }
	    
	    @SuppressWarnings("unchecked")
		private void addEmptyDataUpToNodeLevel(TreeTableNode treeElement, Vector columns) {
	        // Adds one blank per level above the first: a node at level 3 gets two blanks.
	        int nodeIndex = treeElement.getLevel() - 1;
	        for (int i = 0; i < nodeIndex; i++) {
	            columns.add(new String(""));
	        }
	    }
	    
	    /**
	     * Writes the product selection and then the claim selection, each with its header and
	     * table. With a null map both are always written; with a map, a header already written is
	     * skipped.
	     */
	    private void addSimpleFilterDetails(SimpleDataSelectionInfo simpleDataSelectionInfo, Map<String,Object> alreadyDisplayed) throws QueuingException 	        {
	        BaseDataSelectionInfo info = simpleDataSelectionInfo.getProductSelection();
	        String selectionHeader = info.getSelectionHeader();
	        if(alreadyDisplayed == null || alreadyDisplayed.get(selectionHeader) == null)
	        {
	            if(alreadyDisplayed != null) alreadyDisplayed.put(selectionHeader, info);
	            addSubSectionHeading(selectionHeader);
	            TableModel tableModel = info.getSelectionTable();
	            addTableContent(tableModel);
	        }
	        
	        info = simpleDataSelectionInfo.getClaimSelection();
	        selectionHeader = info.getSelectionHeader();
	        if(alreadyDisplayed == null || alreadyDisplayed.get(selectionHeader) == null)
	        {
	            if(alreadyDisplayed != null) alreadyDisplayed.put(selectionHeader, info);
	            addSubSectionHeading(selectionHeader);
	            TableModel tableModel = info.getSelectionTable();
	            addTableContent(tableModel);
	        }
	    }
	    
	    /**
	     * Adds sub-setting drilling information to a section formatted for exporting to PDF.
	     * @param subSettingDataSelectionInfo sub-setting drill information to be added to the formatted section.
	     */	    
	    private void addSubsettingFilterDetails(SubsettingDataSelectionInfo subSettingDataSelectionInfo) throws QueuingException {

			//
	    	// Add "Additional Subset Criteria" heading
	    	//
			String additionalSubsetCriteriaHeader = getLabel("PublicReportsGraphDetails.additionalSubsetCriteria.label.txt");
	    	
	    	// Each drill level adds its drill-type heading followed by its index tables.
	    	addSectionHeading(additionalSubsetCriteriaHeader);
	    	
	    	//
	    	// Get drill level information
	    	//
			Iterator drillLevelInformationIterator = subSettingDataSelectionInfo.getDrillLevelInformation().iterator();
			//loop on drill level information
			while(drillLevelInformationIterator.hasNext()) {
				//Get drill level information
				DrillLevelInformation drillLevelInformation = (DrillLevelInformation) drillLevelInformationIterator.next();
			
				//
				// Get drill type and add a table
				//
				addDrillType(drillLevelInformation.getDrillType());
			
				List drillIndicesInformationTables = drillLevelInformation.getDrillIndicesInformation();
			
				Iterator drillIndicesInformationTablesIterator = drillIndicesInformationTables.iterator();
				while(drillIndicesInformationTablesIterator.hasNext()){
					addTableContent((TableModel) drillIndicesInformationTablesIterator.next());
				}
			}
	    }
	    
	    /**
	     * Helper function that adds the drill type information as a section heading.
	     * @param drillType  drill type information which will be added.
	     */
	    private void addDrillType(DrillType drillType){
	    	// A missing drill type shows a fallback label inside the formatted heading.
	    	String drillTypeStr = "";
			
	    	Object[] args = new Object[1];
			
	    	//look-up drill type string
	    	if (drillType != null){
	    		drillTypeStr = drillType.toString(analysisLocale);
	    	} else {
	    		drillTypeStr = getLabel("PublicReportsGraph.pdf.additionalSubsetCriteria.drillType.missing.label.txt");
	    	}
			
	    	args[0] = drillTypeStr;
			
	    	//fill the drill type into the formatted heading text
	    	String drillTypeText = MessageFormat.format(
					getLabel("PublicReportsGraph.additionalSubsetCriteria.drillType.label.fmt"), args);
			
	    	addSectionHeading(drillTypeText);
	    }
	    
	    /**
	     * Helper function to add a section heading string.
	     * 
	     * @param text the text to be added to the section heading in the PDF.
	     */
	    protected void addSectionHeading(String text) {
	    	// The TYPE_HEADING value 2 goes into the heading constructor as the level, so section
	    	// headings are level 2 and null text adds nothing.
	    	if(text != null)
	        {
	            contentDetails.add(new DetailsInfo(DetailsInfo.TYPE_HEADING, text));
	        }
	    }
	    


	    protected void addSubSectionHeading(String text) {
	    	if(text != null)
	    	{
	    		// This heading constructor stores TYPE_TABLE's value 3 as the heading level, so
	    		// sub-section headings are level-3 heading items, not table markers.
	    		contentDetails.add(new DetailsInfo(DetailsInfo.TYPE_TABLE, text));
	    	}
	    }
	    

	    /**
	     * Both shorter overloads end in the full method with no row limit, so every row is
	     * written.
	     */
	    private void addTableContent(TableModel sortableTable) throws QueuingException 	        {
	        addTableContent(sortableTable, true);
	    }
	    
	    private void addTableContent(TableModel sortableTable, boolean showHeader) throws QueuingException 	        {
	        addTableContent(sortableTable, showHeader, false, -1);
	    }

	    /**
	     * Column widths are proportional to the header name lengths. Names of length 4 and 11 give
	     * 26% and 73% after truncation. A row limit applies only when the flag is set and the
	     * count is positive, and link cells keep only the link text.
	     */
	    private void addTableContent(TableModel sortableTable, boolean showHeader, boolean hasPageLimitExceeded, int noOfAllowedRows) throws QueuingException 	        {
	    	if(sortableTable != null) {
            	contentDetails.add(new DetailsInfo(DetailsInfo.TYPE_TABLE, false));

                int columnCount = sortableTable.getColumnCount();
                
                int width = 0;
                for(int i = 0; i < columnCount; i++)
                {
                    String name = sortableTable.getColumnName(i);
                    if(name != null)
                    {
                        width += name.length();
                    }
                }
                
            	if(showHeader)
            	{
                	contentDetails.add(new DetailsInfo(DetailsInfo.TYPE_TABLE_ROW, false));

                	String columnName = null;
                    for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
                        double colWidth = (double)sortableTable.getColumnName(columnIndex).length() / width * 100d;
                        String columnWidth = Integer.toString((int)colWidth) + "%";
                        columnName = sortableTable.getColumnName(columnIndex);
                        contentDetails.add(new DetailsInfo(DetailsInfo.TYPE_TABLE_COLUMN_HEADING, columnName, columnWidth));
                    }                    	
                	contentDetails.add(new DetailsInfo(DetailsInfo.TYPE_TABLE_ROW, true));
                }

                int allRows = sortableTable.getRowCount();
                int rowCount = allRows;
                
                // if the row limit was exceeded then use the allowed number of rows
                if (hasPageLimitExceeded && noOfAllowedRows > 0) {
                	rowCount = noOfAllowedRows;
                }
                
                DefaultTableCellContentsRenderer cellContentsRenderer = new DefaultTableCellContentsRenderer(analysisLocale);
                Object cellData = null;
                for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                	contentDetails.add(new DetailsInfo(DetailsInfo.TYPE_TABLE_ROW, false));
                    for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
                        double colWidth = (double)sortableTable.getColumnName(columnIndex).length() / width * 100d;
                        String columnWidth = Integer.toString((int)colWidth) + "%";
                        cellData = sortableTable.getValueAt(rowIndex,columnIndex);
                        cellData = cellContentsRenderer.getFormatedCellData(cellData);
            
                        String value = cellData.toString();
                        // A cell such as an anchor wrapping Text is reduced to Text by cutting at
                        // the first > and the next <.
                        if(value.startsWith("<a href="))
                        {
                        	// keep only the link text
                        	int bracketIdx = value.indexOf('>');
                        	value = value.substring(bracketIdx + 1);
                        	bracketIdx = value.indexOf('<');
                        	value = value.substring(0, bracketIdx);
                        }
                    	contentDetails.add(new DetailsInfo(DetailsInfo.TYPE_TABLE_CELL, value, columnWidth));
                    }
                	contentDetails.add(new DetailsInfo(DetailsInfo.TYPE_TABLE_ROW, true));
                }
            	contentDetails.add(new DetailsInfo(DetailsInfo.TYPE_TABLE, true));
    		}
	    }
 	    
	    /**
	     * Adds analysis panel details to a section formatted for exporting to PDF.
	     */
	    private void addAnalysisPanelDetails(TreeTableNode rootNode) throws QueuingException 	
	    {
	    	// The analysis parameters tree is written as one table per heading node under this
	    	// section heading.
	    	String analysisDetailsLabel = getLabel("PublicReportsGraphDetails.PDF.analysisParameters.header.txt");

	    	addSectionHeading(analysisDetailsLabel);
	    	
	        addMultiTreeTableContent(rootNode);
	    }
	    
	    /**
	     * Adds the alert details to the PDF rendering.
	     */
	    private void addAlertDetails() throws QueuingException {
	    	// The alert sections appear only when FetchEmergingIssuesContextTask built the alert
	    	// row.
	    	if (eiAlertKeyRow!=null) {
	    		String runGroupDetailLabel = getLabel("DisplayEIPdfAction.PDF.RunGroupDetailHeader.label.txt");

	    		addSectionHeading(runGroupDetailLabel);
	    		addRunGroupDetail();
	    		addAlertDetail();
	    	}
	    }
	    
	    /**
	     * Helper method that will add the alert detail to the formatted section.
	     */
	    private void addAlertDetail() throws QueuingException { 
	    	
	    	addSectionHeading(getLabel("DisplayEIPdfAction.PDF.AlertDetailHeader.label.txt"));

        	contentDetails.add(new DetailsInfo(DetailsInfo.TYPE_TABLE, false));
        	contentDetails.add(new DetailsInfo(DetailsInfo.TYPE_TABLE_ROW, false));
        	contentDetails.add(new DetailsInfo(DetailsInfo.TYPE_TABLE_COLUMN_HEADING, getLabel("EmergingIssuesAlert.columnName.txt"), "30%"));
        	contentDetails.add(new DetailsInfo(DetailsInfo.TYPE_TABLE_COLUMN_HEADING, getLabel("EmergingIssuesAlert.columnValue.txt"), "70%"));
        	contentDetails.add(new DetailsInfo(DetailsInfo.TYPE_TABLE_ROW, true));

        	// The first two columns of the alert row are skipped, matching the two custom columns
        	// that the mapping puts first for non-New-Model types.
        	int startIndex = 2;
	    	for (int index=startIndex; index < eiAlertKeyRow.getColumnCount(); index++) {
	    		buildDetaiRow(eiAlertKeyRow.getColumLabel(index), eiAlertKeyRow.getColumnValue(index).toString());
	    	}
	    	
	    	contentDetails.add(new DetailsInfo(DetailsInfo.TYPE_TABLE, true));  
	    }
	    
	    /**
	     * Helper method that will add the run group detail to the formatted section.
	     */
	    private void addRunGroupDetail() throws QueuingException { 
	    	
	    	addSectionHeading(getLabel("EmergingIssuesList.eiCategory.detail.label.txt"));

	    	contentDetails.add(new DetailsInfo(DetailsInfo.TYPE_TABLE, false));
	    	contentDetails.add(new DetailsInfo(DetailsInfo.TYPE_TABLE_ROW, false));
	    	contentDetails.add(new DetailsInfo(DetailsInfo.TYPE_TABLE_COLUMN_HEADING, getLabel("EmergingIssuesAlert.columnName.txt"), "30%"));
	    	contentDetails.add(new DetailsInfo(DetailsInfo.TYPE_TABLE_COLUMN_HEADING, getLabel("EmergingIssuesAlert.columnValue.txt"), "70%"));
	    	contentDetails.add(new DetailsInfo(DetailsInfo.TYPE_TABLE_ROW, true));

	    	//alert category
	    	buildDetaiRow(getLabel("EmergingIssuesList.eiCategory.control.label.txt"), eiAlertKeyRow.getAlertCategoryName());
	    	
	    	// Threshold alerts have no run group or run date, so those rows are omitted for them.
	    	if (!eiAlertKeyRow.isThreshold()) {      
		    	// run group
	    		buildDetaiRow(getLabel("EmergingIssuesList.runGroup.control.label.txt"), eiAlertKeyRow.getRunGroupLabel());
	    		
		        //date
	    		buildDetaiRow(getLabel("EmergingIssuesList.eiDateLabel.txt"), 
								TextFormatter.formatDateTimeTimeZone(eiAlertKeyRow.getRunDate(), analysisLocale)
								);
	    	}
    		
	        //run status
    		buildDetaiRow(getLabel("EmergingIssuesList.eiStatusLabel.txt"), eiAlertKeyRow.getStatus());
	    	
        	//alerts
    		buildDetaiRow(getLabel("EmergingIssuesList.runGroupAlertsLabel.txt"), TextFormatter.formatNumber(eiAlertKeyRow.getNoOfAlerts(), analysisLocale));
	    	
	    	contentDetails.add(new DetailsInfo(DetailsInfo.TYPE_TABLE, true));  
	    }
	    
	    /**
	     * Helper method that will add a new row to the formatted section based on the label and the value passed.
	     */
	    private void buildDetaiRow(String label, String value) {
	    	// Every alert detail row uses a 30/70 split, unlike the 40/60 split of the property
	    	// tables.
	    	contentDetails.add(new DetailsInfo(DetailsInfo.TYPE_TABLE_ROW, false));
	    	contentDetails.add(new DetailsInfo(DetailsInfo.TYPE_TABLE_CELL, label, "30%"));
	    	contentDetails.add(new DetailsInfo(DetailsInfo.TYPE_TABLE_CELL, value, "70%"));
	    	contentDetails.add(new DetailsInfo(DetailsInfo.TYPE_TABLE_ROW, true));
	    }
	}
	
	/**
	 * Writes each details item as one work.DetailsTab row in stream order. Null texts become empty
	 * strings, and the level is 0 for everything but headings.
	 */
	private class CreateDetailsDataset extends TaskJdbcStmtLoop {
		public CreateDetailsDataset() {
			super(null, 3);
		}
		@Override
		public String getSql() {
			return "INSERT INTO work.DetailsTab (ISHEADING, ITEMTYPE, ISITEMEND, PROPERTYNAME, VALUE, COLUMNWIDTH, LEVEL) values (?,?,?,?,?,?,?)";
		}
		@Override
		public List<Object[]> getSqlStatementParametersSet() throws QueuingException {
			int count = contentDetails.size();
	        List<Object[]> paramSet = new ArrayList<Object[]>();
	        for(int i = 0; i < count; i++)
	        {
	        	DetailsInfo di = contentDetails.get(i);
	        	Object[] sqlParams = new Object[7];
	        	int itemType = di.getItemType();
	            String colWidthSpec = di.getColumnWidth();
	            String propertyName = di.getName();
	            String value = di.getValue();
	            // ISHEADING is 1 only for heading items; the other flags are character 1 or 0.
	            sqlParams[0] = (itemType == DetailsInfo.TYPE_HEADING ? "1" : "0");
	            sqlParams[1] = "" + itemType;
	            sqlParams[2] = (di.isEndItem() ? "1" : "0");
	            sqlParams[3] = (propertyName == null ? "" : propertyName);
	            sqlParams[4] = (value == null ? "" : value);
	            sqlParams[5] = (colWidthSpec != null ? colWidthSpec : "");
	            sqlParams[6] = di.getHeadingLevel();
	            paramSet.add(sqlParams);
	        }
			return paramSet;
		}
	}
	
	private class PutUserCredentialToWork extends TaskWspsSas {

		public PutUserCredentialToWork() {
			super("PutUserCredentialToWork", null);
		}

		@Override
		public String[] getSasCode() {

			// Store a one-time use credential for the user in the 'work' library for use by the
			// stored process.
			OneTimeUseCredentialInfo userCred = null;
			try {
				// getSasCode declares no checked exception, so the failure is recorded on the task
				// and rethrown unchecked.
				userCred = getOwningJob().generateOneTimeUseCredentialForUser();
			} catch(Exception e) {
				setExecutionError(e);
				throw new RuntimeException("Failed to generate one-time use credential for SAS PDF generation and DAV insertion", e);
			}
			
			String[] code = {
					"data work.whoami;",
					"  id='" + userCred.getId() + "';",
					"  pw='" + userCred.getPw() + "';",
					"run;"
			};
			return code;
		}
	}
	
	/**
	 * Executes the SAS driver stored process that generates the PDF.
	 */
	private class ExportTableStoredProcessTask extends BaseSynchronousStoredProcessTask {
		
		/**
		 * Runs the configured driver program with every name in STP_PARAM_NAMES as a parameter.
		 */
		public ExportTableStoredProcessTask(SessionInfo si) {
			super(si, Configuration.SAS_DRIVER_PROGRAM_STORED_PROCESS_PATH.getValue(), STP_PARAM_NAMES);
		}

		@Override
		public void defineJustInTimeInterTaskResults() throws QueuingException {
			//
			// Pass the parameters needed by the driver STP program as inter-task results.
			//
			insertInterTaskResult(MODULE_PARAM_NAME, MODULE_PARAM_VALUE);
			// Alert exports pass the organizer id and other exports pass the analysis id, so
			// analysisId must be resolved by now for those.
			if (isEmergingIssuesExport()) {
				insertInterTaskResult(ANALYSIS_ID_PARAM_NAME, alertOrganizer.getId().getInternalRep());
			} else {
				insertInterTaskResult(ANALYSIS_ID_PARAM_NAME, analysisId.getInternalRep());
			}
			// options must be non-null here, since its report header is passed directly.
			insertInterTaskResult(REPORT_HEADING, options.getReportHeader());
			insertInterTaskResult(MAX_ROW_LIMIT, Configuration.MAX_ROWS_FOR_PDF_EXPORT.getValue());
			insertInterTaskResult(PDF_PAGE_SIZE_CODE, Configuration.PDFGEN_PAGE_SIZE_CODE.getValue());
			insertInterTaskResult(PDF_FONT_NAME, Configuration.PDFGEN_DEFAULT_FONTNAME.getValue());
			insertInterTaskResult(PDF_FONT_SIZE, Configuration.PDFGEN_DEFAULT_FONTSIZE.getValue());
		}

		@Override
		public void removeJustAfterTimeInterTaskResults() {
			// Removal errors are only logged, so a cleanup problem does not fail an export that
			// already ran.
			try {
				//
				// Remove all of the inter-task results added above, after the task has finished
				// running.
				//
				removeInterTaskResult(MODULE_PARAM_NAME);
				removeInterTaskResult(ANALYSIS_ID_PARAM_NAME);
				removeInterTaskResult(REPORT_HEADING);
				removeInterTaskResult(MAX_ROW_LIMIT);
				removeInterTaskResult(PDF_PAGE_SIZE_CODE);
				removeInterTaskResult(PDF_FONT_NAME);
				removeInterTaskResult(PDF_FONT_SIZE);
			} catch(Exception e) {
				_logger.error("Failed to remove after-execution inter-task results: " + e.getLocalizedMessage());
			}
		}
	}
	
	/**
	 * Grants the job's user full rights on the same DAV path the stored process wrote to.
	 */
	private class GrantPrivsToLoggedInUserForDAVExportFileTask extends BaseJavaTask {

		public GrantPrivsToLoggedInUserForDAVExportFileTask() {
			super(null);
		}

		@Override
		protected Object doExecute() throws WarrantyException, QueuingException {
			QueueManager qm = AppCon.getQueueManager();
			qm.grantFullPrivsToUserForDAVFile(_exportFileDAVPath, getOwningJob().getExecContext());
			return null;
		}
	}
	
	/**
	 * Parsed or built table data: parallel lists of variable names, labels, formats and types,
	 * plus rows of string values. It turns them into SAS code that creates one work dataset.
	 */
	private class DocDataModel {
		
		private String artifactName;
		private String datasetName;
		private int embeddedDataModelCount = 0;
		private List<String> variables = new ArrayList<String>();
		private List<String> labels = new ArrayList<String>();
		private List<String> sasFormats = new ArrayList<String>();
		private List<String> sasDataTypes = new ArrayList<String>();
		private List<List<String>> values = new ArrayList<List<String>>(); 
		/**
		 * Used only as a marker that the column widths and types were already derived.
		 */
		private int[] dataLengthPerColumn = null;
		private boolean[] isNumericColumn = null; 
		private int[] maxValueWidthPerStringColumn = null;
		
		public DocDataModel(String artifactName, String datasetName) {
			this.artifactName = artifactName;
			this.datasetName = datasetName;
		}
		
		public String getArtifactName() {
			return artifactName;
		}
		
		public void addEmbeddedDataSection() {
			embeddedDataModelCount++;
		}
		
		public int getDataModelCount() {
			return embeddedDataModelCount;
		}
		
		public void addVariable(String varName, String varLabel, String sasFormat, String sasDataType) {
			// Only the first embedded data section defines variables; sections after it contribute
			// values only.
			if(embeddedDataModelCount <= 1) {
				variables.add(varName);
				labels.add(varLabel);
				sasFormats.add(sasFormat);
				sasDataTypes.add(sasDataType);
			}
		}
		
		public List<String> getVariables() {
			return variables;
		}
		
		public void addValueList() {
			// A new row is started only when the last row already has values, so repeated starts
			// never leave runs of empty rows.
			boolean isEmptyValueList = false;
			if(values.size() > 0) {
				List<String> valueList = values.get(values.size() - 1);
				if(valueList.size() == 0) {
					isEmptyValueList = true;
				}
			}
			if(!isEmptyValueList)
				values.add(new ArrayList<String>());
		}
		
		public void addValue(String value) {
			if(values.size() == 0) {
				throw new IllegalStateException("Cannot insert a value into a list before the list has been started");
			}
			List<String> valueList = values.get(values.size() - 1);
			// A full row starts the next one automatically. With 3 variables, values a to e give
			// rows [a,b,c] and [d,e].
			if(valueList.size() == variables.size()) {
				addValueList();
				valueList = values.get(values.size() - 1);
			}
			valueList.add(value);
		}
		
		public boolean hasAtLeastOneRowOfData() {
			// Counts row lists rather than values, so a started but still empty row also counts.
			return (values.size() > 0);
		}

		/**
		 * Return the sequence of SAS code lines required to create the dataset defined
		 * by this object instance.
		 * 
		 * @return The array of SAS code lines.
		 */
		public String[] getDatasetCreationSASCode(TaskInterface task) {
			
			//
			// Derive metadata about columns in order to reduce dataset space used
			//
			derrivePrimitiveColumnMetadata();
			
			// Column types and widths are derived first. If a meta XML entry matching this
			// artifact has a non-empty where clause, the data step writes RawData and proc sql
			// then creates the named dataset filtered by that clause.
			List<String> code = new ArrayList<String>();
			int colCount = variables.size();
			int rowCount = values.size();
			
			//
			// Look up a where clause for this artifact in the table metadata.
			//
			String whereClause = null; 
			int cnt = tablesMetadata.size();
			for (int tmIdx = 0; whereClause == null && tmIdx < cnt; tmIdx++) {
				PDFTableMetadata tm = tablesMetadata.get(tmIdx);
				String testArtifactName = tm.getArtifact();
				if (matchesArtifactNameInSomeFashion(artifactName, testArtifactName, task)) {
					whereClause = tm.getWhereClause();
					if (QueueClientUtil.isEmpty(whereClause)) {
						whereClause = null;
					}
				}
			}
			code.add("data " + (whereClause != null ? "RawData" : datasetName) + ";");
			for(int colIdx = 0; colIdx < colCount; colIdx++) {
				// Numeric columns get length 8 and character columns get their derived width:
				// length NAME $10.
				code.add("  length " + variables.get(colIdx) + (isNumericColumn[colIdx] ? " 8" : " $" + maxValueWidthPerStringColumn[colIdx])+ ";");
			}
			code.add("");
			for(int rowIdx = 0; rowIdx < rowCount; rowIdx++) {
				List<String> valueList = values.get(rowIdx);
				for(int colIdx = 0; colIdx < valueList.size(); colIdx++) {
					String value = valueList.get(colIdx);
					if (isNumericColumn[colIdx]) {
						// An empty numeric value is written as the SAS missing value.
						code.add("  " + variables.get(colIdx) + " = " + (QueueClientUtil.isEmpty(value) ? "." : value) + ";"); 
					} else {
						// Character values are quoted with embedded quotes doubled, so O'Brien
						// becomes 'O''Brien'.
						code.add("  " + variables.get(colIdx) + " = '" + quoteSasString(value) + "';");
					}
				}
				code.add("  output;");
				code.add("");
			}
			code.add("run;");
			code.add("");
			code.add("proc sql noprint;");
					
			if (whereClause != null) {
				StringBuffer sb = new StringBuffer();
				sb.append("create table ");
				sb.append(datasetName);
				sb.append(" as (select * from RawData where ");
				sb.append(whereClause);
				sb.append(");");
				code.add(sb.toString());
			}
			// Labels and non-empty formats are set afterwards with alter table modify, one
			// statement per variable.
			for(int colIdx = 0; colIdx < colCount; colIdx++) {
				String variable = variables.get(colIdx);
				String format = sasFormats.get(colIdx);
				StringBuffer sb = new StringBuffer();
				sb.append("  alter table ");
				sb.append(datasetName);
				sb.append(" modify ");
				sb.append(variable);
				sb.append(" label='");
				sb.append(quoteSasString(labels.get(colIdx)));
				sb.append("'");
				if (!QueueClientUtil.isEmpty(format)) {
					sb.append(" format=");
					sb.append(format);
				}
				sb.append(";");
				code.add(sb.toString());
			}
			
			code.add("quit;");
			return code.toArray(new String[code.size()]);
		}
		
		public String getDatasetCreationSASCodeBlockName() {
			return datasetName;
		}
		
		/**
		 * Doubles single quotes so the text can be placed inside a single-quoted SAS string literal.
		 */
		private String quoteSasString(String value) {
			return (value == null) ? null : value.replace("'", "''");
		}
		
		/**
		 * Runs once per model. Character widths start at 1, grow to the longest value, and are
		 * then multiplied by the configured DBCS factor, with 2 as the fallback, so a longest
		 * value of 5 becomes $10.
		 */
		private void derrivePrimitiveColumnMetadata() {
			
			if (dataLengthPerColumn == null) {
			
				// Determine the data types
				isNumericColumn = new boolean[variables.size()];
				for (int colIdx = 0; colIdx < isNumericColumn.length; colIdx++) {
					boolean isNumeric = false;
					
					String testValue = sasDataTypes.get(colIdx);
					if (testValue!=null && testValue.equalsIgnoreCase("Numeric")) {
						isNumeric = true;
					}
					isNumericColumn[colIdx] = isNumeric;
				}
				
				// Establish an initial width for the string columns
				maxValueWidthPerStringColumn = new int[variables.size()];
				for (int colIdx = 0; colIdx < maxValueWidthPerStringColumn.length; colIdx++) {
					maxValueWidthPerStringColumn[colIdx] = 1;
				}
				
				dataLengthPerColumn = new int[variables.size()];
				
				//
				// Find the widest value of each column
				//
				for (int rowIdx = 0; rowIdx < values.size(); rowIdx++) {
					List<String> valueList = values.get(rowIdx);
					for (int colIdx = 0; colIdx < valueList.size(); colIdx++) {
						String value = valueList.get(colIdx);
						if (value.length() > maxValueWidthPerStringColumn[colIdx]) {
							maxValueWidthPerStringColumn[colIdx] = value.length();
						}
					}
				}
				
				//
				// Scale all string column widths by the configured DBCS column length factor
				//
				String length = Configuration.DBCS_SPECIFIC_COLUMN_LENGTH.getValue();
				int columnLengthForDBCS = MiscUtil.getInt(length, 2);
				for(int colIdx=0; colIdx<maxValueWidthPerStringColumn.length; colIdx++) {
					int columnLength = maxValueWidthPerStringColumn[colIdx];
					maxValueWidthPerStringColumn[colIdx] = columnLength * columnLengthForDBCS; 
				}
			}
		}
	}
	
	/**
	 * Writes a work table to the job log as an HTML table. Null or blank cells are shown as a
	 * non-breaking space, and a table with no rows gets one centered No Data row.
	 */
	private class DumpWorkTableIntoJobLogTask extends TaskJdbcSql {

		private String tableName;
		
		public DumpWorkTableIntoJobLogTask(String tableName) {
			super(null, 3);
			this.tableName = tableName;
		}

		@Override
		public String getSql() {
			return "select * from work." + tableName;
		}

		@Override
		public void handleResultSet(ResultSet rs) {
			try {
				StringBuffer tableHtml = new StringBuffer();

				ResultSetMetaData rsm = rs.getMetaData();
				int colCount = rsm.getColumnCount();
				int rowCount = 0;
				
				tableHtml.append("<h3>(Dump) Work Table: ");
				tableHtml.append(tableName);
				tableHtml.append("</h3>");
				tableHtml.append("<table border=\"1\" cellspacing=\"0\" cellpadding=\"1\">");

				tableHtml.append("<tr>");
				for(int i = 1; i <= colCount; i++) {
					String colName = rsm.getColumnName(i);
					tableHtml.append("<th>");
					tableHtml.append(colName);
					tableHtml.append("</th>");
				}
				tableHtml.append("</tr>");

				while(rs.next()) {
					rowCount++;
					tableHtml.append("<tr>");
					for(int i = 1; i <= colCount; i++) {
						Object value = rs.getObject(i);
						if(value == null || QueueClientUtil.isEmpty(value.toString().trim())) {
							value = "&nbsp;";
						}
						tableHtml.append("<td>");
						tableHtml.append(value.toString().trim());
						tableHtml.append("</td>");
					}
					tableHtml.append("</tr>");
				}
				if(rowCount == 0) {
					tableHtml.append("<tr><td colspan=\"");
					tableHtml.append(colCount);
					tableHtml.append("\" align=\"center\">No Data</td></tr>");
				}
				tableHtml.append("</table><br><br>");
				getOwningJob().logJobComment(tableHtml.toString());
			}
			catch(Exception e) {
				setExecutionError(e);
			}
		}
	}

	/**
	 * Returns the description of the analysis locale of the report details.
	 */
	private String getLocaleLabel(Locale locale) throws QueuingException
	{
		// Any failure while reading the available locales is turned into a QueuingException.
		String localeLabel = null;
		try {
			LocaleList locales = WarrantyAnalysisApplication.getInstance().getUserProxy().getAvailableLocales();
			localeLabel = locales.getLocaleDescription(reportDetails.getAnalysisLocale());
		} catch(Exception e) {
			throw new QueuingException("Failed to retrieve available locales", e);
		}
		return localeLabel;
	}

	/**
	 * Returns the part of the artifact name after the last underscore.
	 * 
	 * @param artifactName The artifact name.
	 * @return The name without everything up to and including the last underscore. 
	 */
	private String getDrillToArtifactName(String artifactName) {
		// For example, A1_EI_FREQ becomes FREQ, and a name without an underscore is returned
		// unchanged.
		int lastUnderscoreIdx = artifactName.lastIndexOf("_");
		if (lastUnderscoreIdx != -1) {
			artifactName = artifactName.substring(lastUnderscoreIdx + 1);
		}
		return artifactName;
	}
	
	/**
	 * Artifact names vary in form depending on the logical artifact name and the analysis type.
	 */
	private boolean matchesArtifactNameInSomeFashion(String tableArtifactName, String logicalArtifact, TaskInterface task) {
		// Crosstab names must be equal, ignoring case. For other types, the text analysis
		// SUMMARIZED name must be equal and any other name matches when the table name contains
		// the logical name. Next the logical name's part before its first underscore is tried
		// (case-sensitive), and finally the file mappings.
		boolean matches = false;
		if (!QueueClientUtil.isEmpty(tableArtifactName) && !QueueClientUtil.isEmpty(logicalArtifact)) {
			if (analysisType.equalsIgnoreCase(Configuration.ANAL_TYPE_NAME_CROSSTAB.getValue())) {
				matches = (tableArtifactName.equalsIgnoreCase(logicalArtifact));
				if (matches) {
					writeJobComment(task, "Matched artifact name [" + tableArtifactName + "] to logical name[" + logicalArtifact + "]", 2);
				}
			} else {
				int underscoreIdx = logicalArtifact.indexOf('_');
				
				if (analysisType.equalsIgnoreCase(Configuration.ANAL_TYPE_NAME_TEXTANALYSIS.getValue()) && logicalArtifact.equalsIgnoreCase("SUMMARIZED")) {
					matches = tableArtifactName.equalsIgnoreCase(logicalArtifact);
				} else {
					// Containment is checked case-insensitively: table FREQ_TABLE contains logical
					// FREQ.
					matches = (tableArtifactName.toUpperCase().indexOf(logicalArtifact.toUpperCase()) != -1);
				}
				// Retrying with the prefix lets logical FREQ_V2 match table FREQ_TABLE through
				// FREQ.
				if (!matches && underscoreIdx > 0) {
					logicalArtifact = logicalArtifact.substring(0, underscoreIdx);
					matches = (tableArtifactName.indexOf(logicalArtifact) != -1);
				}
				if (matches) {
					writeJobComment(task, "Matched artifact name [" + tableArtifactName + "] to logical name[" + logicalArtifact + "]", 2);
				} else {
					matches = matchArtifactThroughFileMappings(logicalArtifact, tableArtifactName, task);
				}
			}
		}
		return matches;
	}

	/**
	 * The extension is ignored, so A1_FREQ2.xml counts as ending in a digit.
	 */
	private boolean endsWithDigit(String name) {
		boolean endsWithDigit = false;
		name = lopOffExtension(name);
		char lastChar = name.charAt(name.length()-1);
		endsWithDigit = Character.isDigit(lastChar);
		return endsWithDigit;
	}
	
	private String lopOffExtension(String name) {
		int extIdx = name.lastIndexOf('.');
		if (extIdx != -1) {
			name = name.substring(0, extIdx);
		}
		return name;
	}
	
	/**
	 * Matches when a single mapping passes the test on both its id and its file name; empty inputs
	 * never match.
	 */
	private boolean matchArtifactThroughFileMappings(String testId, String testName, TaskInterface task) {
		boolean matched = false;
		if (!QueueClientUtil.isEmpty(testId) && !QueueClientUtil.isEmpty(testName)) {
			int fmCount = this.fileMappings.size();
			for (int fmIdx = 0; !matched && fmIdx < fmCount; fmIdx++) {
				DataFileToXmlFileMapping fm = this.fileMappings.get(fmIdx);
				String fmId = fm.id;
				String fmName = fm.name;
				boolean idTestPassed = matchBySubstringUnlessBothEndWithDigits(fmId, testId);
				boolean nameTestPassed = matchBySubstringUnlessBothEndWithDigits(fmName, testName); 
				
				if (idTestPassed && nameTestPassed) {
					writeJobComment(task, "Matched artifact through file mappings, by ID [" + fmId + "/" + testId + "] and by name [" + fmName + "/" + testName + "]", 2);
					matched = true;
				}
			}
		}
		return matched;
	}
	
	/**
	 * When both names end in digits, a suffix match replaces containment. A1_FREQ12 contains FREQ1
	 * but does not end with it, so numbered artifacts are not confused with each other.
	 */
	private boolean matchBySubstringUnlessBothEndWithDigits(String s1, String s2) {
		boolean nameTestPassed = false;
			if (endsWithDigit(s1) && endsWithDigit(s2)) {
				nameTestPassed = lopOffExtension(s1).endsWith(lopOffExtension(s2));
			} else if (analysisType.equalsIgnoreCase(Configuration.ANAL_TYPE_NAME_TEXTANALYSIS.getValue()) && s2.equalsIgnoreCase("SUMMARIZED")) {
				nameTestPassed = s1.equalsIgnoreCase(s2); 
			} else {
				nameTestPassed = (s1.toUpperCase().indexOf(s2.toUpperCase()) != -1); 
			}
		return nameTestPassed;
	}
	
    /**
     * Searches all ancestors, so an element counts as inside Values even when it is nested more
     * deeply.
     */
    private boolean inContext(List<String> stack, String targetName) {
        boolean inContext = false;
        for(int stackIdx = stack.size()-1; !inContext && stackIdx >= 0; stackIdx--) {
            String currentParentName = stack.get(stackIdx);
            if(targetName.equalsIgnoreCase(currentParentName)) {
            	inContext = true;
            }
        }
        return inContext;
    }

    /**
     * Logs the block title and opens a list, resetting the depth to 1; all three helpers write
     * only when PDF generation capture is enabled.
     */
    private void writeJobCommentBlockStart(TaskInterface task, String title) {
    	if(LogCaptureUtil.isPDFGenerationCaptureEnabled()) {
    		StringBuffer sb = new StringBuffer();
    		sb.append("<h3>(Dump) ");
    		sb.append(title);
    		sb.append("</h3>");
    		sb.append("<ul>");
    		task.getOwningJob().logJobComment(sb.toString());
    		blockCommentLevel = 1;
    	}
    }
    /**
     * Closes the lists opened below depth 1 and then the block's own list.
     */
    private void writeJobCommentBlockEnd(TaskInterface task) {
    	if(LogCaptureUtil.isPDFGenerationCaptureEnabled()) {
    		StringBuffer sb = new StringBuffer();
    		for (int i = blockCommentLevel-1; i > 0; i--) {
    			sb.append("</ul>");
    		}
    		sb.append("</ul>");
    		task.getOwningJob().logJobComment(sb.toString());
    		blockCommentLevel = 1;
    	}
    }

    /**
     * Closes or opens lists to move from the current depth to the requested one: going from 1 to 3
     * writes two opening tags before the item, and going from 3 to 2 writes one closing tag first.
     */
    private void writeJobComment(TaskInterface task, String comment, int level) {
    	 if(LogCaptureUtil.isPDFGenerationCaptureEnabled()) {
    		 StringBuffer sb = new StringBuffer();
    		 for (int i = 0; i < blockCommentLevel - level; i++) {
    			 sb.append("</ul>");
    		 }
    		 for (int i = 0; i < (level - blockCommentLevel); i++) {
    			 sb.append("<ul>");
    		 }
    		 sb.append("<li>");
    		 sb.append(comment);
    		 sb.append("</li>");
    		 blockCommentLevel = level;
    		 task.getOwningJob().logJobComment(sb.toString());
    	 }
    }
    
	/**
	 * Always appends a new entry. If an entry with the same artifact already exists, ignoring
	 * case, the new entry is chained to the first one so its columns and flags go there.
	 */
	private PDFTableMetadata addTableMetadataWithRelations(String fileRef, String viewName) {
		PDFTableMetadata newTableMetadata = new PDFTableMetadata(fileRef, viewName);
		
		boolean found = false;
		int tabCnt = tablesMetadata.size();
		for (int tabIdx = 0; !found && tabIdx < tabCnt; tabIdx++) {
			PDFTableMetadata test = tablesMetadata.get(tabIdx);
			if (test.getArtifact().equalsIgnoreCase(fileRef)) {
				found = true;
				newTableMetadata.setParent(test);
			}
		}
		tablesMetadata.add(newTableMetadata);
		return newTableMetadata;
	}
	
	/**
	 * Only crosstab tables with a variable prefix can be suppressed. They are kept when some meta
	 * XML artifact has the same text before its first underscore: prefix V3 is kept by V3_FREQ and
	 * suppressed when no entry has that prefix.
	 */
	private boolean testIfDataArtifactShouldBeSuppressed(TableInfo ti) {
		boolean matchedDataArtifactShouldBeSuppressed = false;
		String tablePrefix = ti.extraNameInfo;
		
		if (analysisType.equalsIgnoreCase(Configuration.ANAL_TYPE_NAME_CROSSTAB.getValue()) && tablePrefix != null) {
			boolean matchedExistingArtifact = false;
			int cnt = tablesMetadata.size();
			for (int tmIdx = 0; !matchedExistingArtifact && tmIdx < cnt; tmIdx++) {
				PDFTableMetadata tm = tablesMetadata.get(tmIdx);
				String tableName = tm.getArtifact();
				int usIdx = tableName.indexOf('_');
				if (usIdx != -1) {
					String testTablePrefix = tableName.substring(0, usIdx);
					if (testTablePrefix.equalsIgnoreCase(tablePrefix)) {
						matchedExistingArtifact = true;
					}
				}
			}
			matchedDataArtifactShouldBeSuppressed = !matchedExistingArtifact;
		}
		return matchedDataArtifactShouldBeSuppressed;
	}
}
