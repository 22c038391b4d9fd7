package com.ralnoro.analytics.mfg.warranty.core.export;

import com.ralnoro.analytics.mfg.queue.QueueManager;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queue.misc.IDHelper;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queue.wsps.TaskWspsSas;
import com.ralnoro.analytics.mfg.queueapi.client.OneTimeUseCredentialInfo;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseJavaTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSynchronousStoredProcessTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.table.TableExporter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.ExportResult;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.ExportAdhocTableOptions;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.ExportPagedTableOptions;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.ExportTableOptions;
import com.ralnoro.services.user.UserIdentityInterface;
import com.ralnoro.services.webdav.DAVResource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Exports a table in the format given by {@link ExportTableOptions#getExportType()}.
 * <p>
 * The work is carried out by the command-driver SAS stored process identified by
 * {@link Configuration#SAS_DRIVER_PROGRAM_STORED_PROCESS_PATH}; this command
 * executes tasks that feed that stored process and collect its output.
 * </p>
 */
public class ExportTableCommand extends BaseCommand {
	
	/**
	 * Rejected here because every task below dereferences _toExport later, inside the job.
	 */
	public ExportTableCommand( SessionInfo si, ExportTableOptions toExport ) {
		super( si );
		if (toExport == null)
			throw new IllegalArgumentException( "null TableExportOptions" );
		this._toExport = toExport;
	}
	
	@SuppressWarnings("unchecked")
	protected List<TaskInterface> preprocess() throws WarrantyException {
		//
		// Procedure...
		//
		// 1. Generate the export file name based on Unique ID, etc.; place
		// in a task result. See insertInterTaskResult(), getInterTaskResult().
		// Note that the file is not created here.
		//
		// 2. Generate the table query as SQL; place in a task result.
		// 3. Create and run the SAS stored process that will take the
		// SQL and export it as requested to the file location generated
		// at #1 above.
		//
		ArrayList<TaskInterface> tasks = new ArrayList<TaskInterface>( 1 );
		// Order matters: this task runs first because the stored process reads DAV_URL, and the
		// grant task and postprocess read _exportFileDAVPath. The SQL task must come before the
		// stored process task, which reads "itcExportTableSql".
		tasks.add( new DefineDAVPathForExportFileTask() );
		// Paged options are turned into SQL straight from the options; any other options object
		// goes through a connection-backed TableExporter.
		if (this._toExport instanceof ExportPagedTableOptions) {
			tasks.add( new ExportPagedTableTask() );
		}
		else {
			tasks.add( new ExportAdhocTableTask( getSessionInfo() ) );
		}
		// Runs before the stored process so that work.whoami already holds the one-time credential
		// when the stored process executes.
		tasks.add( new PutUserCredentialToWork() );
		tasks.add( new ExportTableStoredProcessTask( getSessionInfo() ) );
		// Runs last, once the stored process has produced the file at the DAV path.
		tasks.add( new GrantPrivsToLoggedInUserForDAVExportFileTask() );

		return tasks;
	}
	
    protected Object postprocess( JobInterface job ) throws WarrantyException {
	    // 1. read the file at this._exportFileDAVPath;
    	//    remaining code follows this procedure
	    // 2. return the file contents as the result value
		//    of the table export operation.
		//
	    Object result = null;
	    try {          
	    	// Get the credentials used to read the DAV file from the job's ExecContext.
	        UserIdentityInterface userIdentity = job.getExecContext().getContext().getAuthServer()
	        									    .generatePassword( null );
	        // Casts assume the principal and credential are Strings; anything else throws
	        // ClassCastException, which the catch below wraps.
	        String userId = (String) userIdentity.getPrincipal();
	        String password = (String) userIdentity.getCredential();
	
			DAVResource resource = new DAVResource( this._exportFileDAVPath, userId, password );
			byte[] contents = resource.getContents();
			
			// compute just the filename (as opposed to the full path)
			
			String fileName = this._exportFileDAVPath.substring(
								this._exportFileDAVPath.lastIndexOf( "/" ) + 1);
			
			// fileName is the text after the last '/'. For example ".../X1_TempExport.xls" gives
			// "X1_TempExport.xls"; with no '/', lastIndexOf is -1 and the whole path is kept.
			ExportResult exportResult = new ExportResult( fileName, contents );
			result = exportResult;
	    }
	    catch (Exception e) {
	    	// Every failure here, including credential generation and DAV reads, surfaces as this
	    	// one WarrantyException.
	    	throw new WarrantyException( "Failed to read exported result from constructed DAV path", e );
	    }
	    return result;
   }
	
	/**
	 * Generate a unique filename for use in WebDAV. Inserts this filename
	 * under task result key {@link #DAV_URL}.
	 */
	private class DefineDAVPathForExportFileTask extends BaseJavaTask {
		public DefineDAVPathForExportFileTask() {
			super( null );
		}
		
		protected Object doExecute() throws WarrantyException, QueuingException {
	    	QueueManager qm = AppCon.getQueueManager();
			String davURL = qm.getDAVServerUrl();
			if (davURL == null) {
				throw new IllegalStateException( "Failed to find the DAV server base URL. Check configuration to make sure WebDAV is defined in the local services deployment." );
			}
		    String exportId = IDHelper.generateUniqueInternalIdentifier(); 
			// Path is the DAV base URL, then the configured warranty location, the unique ID,
			// "_TempExport." and the export type. For example, location "/w/", ID "X1" and type
			// "xls" give "<base>/w/X1_TempExport.xls". No separators are added, so the configured
			// location must supply them. The path is stored on the outer command so later tasks
			// and postprocess can read it.
			ExportTableCommand.this._exportFileDAVPath = new StringBuilder()
					.append( davURL )
					.append( Configuration.WARRANTY_DAV_LOCATION.getValue() )
					.append( exportId )
					.append( "_TempExport" )
					.append( "." )
					.append( ExportTableCommand.this._toExport.getExportType() )
					.toString();
			// Published under "p_davurl", one of STP_PARAM_NAMES, so the stored process receives
			// the target path.
			insertInterTaskResult( DAV_URL, ExportTableCommand.this._exportFileDAVPath );
			
	        return null;
	    }

	}
	private class GrantPrivsToLoggedInUserForDAVExportFileTask extends BaseJavaTask {
		public GrantPrivsToLoggedInUserForDAVExportFileTask() {
			super( null );
		}
		
		protected Object doExecute() throws WarrantyException, QueuingException {
	    	QueueManager qm = AppCon.getQueueManager();
	    	// Uses the path recorded by DefineDAVPathForExportFileTask earlier in the same
	    	// command.
	    	qm.grantFullPrivsToUserForDAVFile( ExportTableCommand.this._exportFileDAVPath, getOwningJob().getExecContext() );
	    	return null; 
	    }
	}
	
	private class ExportPagedTableTask extends BaseJavaTask {
		public ExportPagedTableTask( ) {
			super( null );
		}

		/* (non-Javadoc)
		 * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseJavaTask#getResultName()
		 */
		public String getResultName() {
			// Same result name as ExportAdhocTableTask. preprocess schedules only one of the two,
			// and ExportTableStoredProcessTask reads the SQL back under this key.
			return "itcExportTableSql";
		}

	    protected Object doExecute() throws WarrantyException, QueuingException {
	    	String sql = null;
	    	sql = TableExporter.createQuerySQL( new SQLUtil( ExportTableCommand.this.getSessionInfo(), this ),
	    									 ExportTableCommand.this._toExport );
	        return sql;
	    }

	}
	
	/**
	 * Determines the SQL needed to render the {@link ExportAdhocTableOptions#getTable()} into a table.
	 * The SQL to create the table (or a table expression) is registered as inter-task
	 * result with key "itcExportTableSql", refer to {@link #getResultName()}.
	 */
	private class ExportAdhocTableTask extends BaseSqlTask {

		public ExportAdhocTableTask( SessionInfo si ) {
			super( si );
		}

		/* (non-Javadoc)
		 * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommonTask#getResultName()
		 */
		@Override
		public String getResultName() {
			return "itcExportTableSql";
		}

		/* (non-Javadoc)
		 * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask#doExecute(java.sql.Connection)
		 */
		@Override
		protected Object doExecute( Connection dbx ) throws WarrantyException {
			
			TableExporter exporter = new TableExporter( this.getSQLUtil(),
														dbx,
														(ExportAdhocTableOptions)ExportTableCommand.this._toExport );
			TableExporter.ExportedTableInfo eti = exporter.exportTable();
			
			return eti.sql;
		}
		
		@SuppressWarnings("unused")
		private void testSQL( Connection dbx, String sql ) throws WarrantyException {
			Statement stmt = null;
			try {
				stmt = this.getSQLUtil().executeStatement( dbx, sql, null, null, null );
				ResultSet rs = stmt.getResultSet();
				ResultSetMetaData rsmeta = rs.getMetaData();
				Object colVal;
				int ncols = rsmeta.getColumnCount();
				while (rs.next()) {
					for (int columnIndex = 1; columnIndex <= ncols; columnIndex++) {
						if (columnIndex > 1) System.out.print(", ");
						colVal = rs.getObject( columnIndex );
						System.out.print( colVal != null 
											? colVal.toString().trim()
											: "null" );
					}
					System.out.println();
				}
				System.out.println();
			} catch (SQLException e) {
	            throw new WarrantyException( ErrorCode.SQL_ERROR,
	                    					 "Problem creating table: "+ sql,
	                    					 e );
			}
			finally {
				// Closed whether reading succeeded or threw.
				this.getSQLUtil().closeStatement( stmt );
			}
		}
	}
	
	private class ExportTableStoredProcessTask extends BaseSynchronousStoredProcessTask {
		public ExportTableStoredProcessTask( SessionInfo si ) {
			// STP_PARAM_NAMES are the inter-task keys handed to the stored process: the three set
			// just in time below plus DAV_URL from the path task.
			super( si, Configuration.SAS_DRIVER_PROGRAM_STORED_PROCESS_PATH.getValue(), STP_PARAM_NAMES );
		}
		
		/**
		 * Defines the stored process parameters just before execution:
		 * the module name, the export type and the export SQL produced
		 * by the preceding task.
		 */
		public void defineJustInTimeInterTaskResults() throws QueuingException { 
			insertInterTaskResult( MODULE_PARAM_NAME, MODULE_PARAM_VALUE );
			insertInterTaskResult( EXPORT_TYPE_PARAM_NAME, _toExport.getExportType().toString() );
			// Holds the SQL only because a SQL task was scheduled ahead of this one; otherwise it
			// is null.
			String sql = (String)getInterTaskResult( "itcExportTableSql" );
			insertInterTaskResult( SQL_PARAM_NAME, sql );			
		}

		/**
		 * Removes the inter-task results that were temporarily added
		 * in {@link #defineJustInTimeInterTaskResults()}.
		 */
		public void removeJustAfterTimeInterTaskResults() {		
			// Failures are only logged, so cleanup cannot fail an export that already ran. DAV_URL
			// is left in place because this task did not insert it.
			try {
				removeInterTaskResult( MODULE_PARAM_NAME );
				removeInterTaskResult( EXPORT_TYPE_PARAM_NAME );
				removeInterTaskResult( SQL_PARAM_NAME );
			}
			catch (Exception e) {
				this._logger.error( "Failed to remove after-execution inter-task results: " + e.getLocalizedMessage() );
			}
		}
	}
	
    /**
     * Generates one time use credential for the user and places the ID and password into
     * variables "id" and "pw" of data set work.whoami.
     */
    private class PutUserCredentialToWork extends TaskWspsSas {

		public PutUserCredentialToWork() {
			super("PutUserCredentialToWork", null);
	    }

		/**
		 * Generates a data step that puts the user's one time use
		 * credentials into the work area.
		 */
		public String[] getSasCode() {
		    OneTimeUseCredentialInfo userCred = null;
		    try {
		    	userCred = getOwningJob().generateOneTimeUseCredentialForUser();
		    }
		    catch (Exception e) {
		    	// Recorded on the task before throwing so the job keeps the cause; userCred is
		    	// therefore non-null below.
		    	setExecutionError( e );
		    	throw new RuntimeException( "Failed to generate one-time use credential for SAS PDF generation and DAV insertion", e );
		    }
			// Credential values are placed verbatim between single quotes in the SAS data step
			// source.
			final String[] code = {	"data work.whoami;",
							    	"  id='"+ userCred.getId() + "';",
							    	"  pw='"+ userCred.getPw() + "';",
							    	"run;"
							       };
	
			return code;
		}
	}
    
	private ExportTableOptions _toExport;
	private String _exportFileDAVPath;

	private static final String MODULE_PARAM_NAME = "s_module";
	private static final String EXPORT_TYPE_PARAM_NAME = "p_exportType";
	private static final String SQL_PARAM_NAME = "p_sql";
	private static final String DAV_URL = "p_davurl";
	private static final String[] STP_PARAM_NAMES = { MODULE_PARAM_NAME, EXPORT_TYPE_PARAM_NAME, SQL_PARAM_NAME, DAV_URL };
	/**
	 * Value sent to the stored process as "s_module".
	 */
	private static final String MODULE_PARAM_VALUE = "ANL_EXPORTEXCEL";
}
