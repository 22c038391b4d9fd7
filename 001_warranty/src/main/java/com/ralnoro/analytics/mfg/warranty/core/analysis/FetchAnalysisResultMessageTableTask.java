/*
 * Builds an AnalysisResult that lists an analysis's messages when no result has been stored for it
 * yet. It reads AnalysisResult and Analysis from the job's inter-task results. An existing result
 * is returned unchanged, and an analysis marked not accessible gets a single access-restricted
 * view. Otherwise the table <analysis id>_messages in the user library is queried. If that table
 * yields a row, the result holds a details view and a paged message table view with localized
 * names; otherwise null is returned.
 */
package com.ralnoro.analytics.mfg.warranty.core.analysis;

import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.Schema;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.table.TableMetadataReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AccessRestrictedView;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisResult;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.DetailsView;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.PagedTableColumnValueView;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.PagedTableView;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultLibraryDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultTableDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.ResourceBundleUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

/**
 *
 * Fetch the messages associated with a particular analysis results
 *
 */
public class FetchAnalysisResultMessageTableTask
	extends BaseSqlTask
{

	/**
	 * @param si
	 */
	public FetchAnalysisResultMessageTableTask(SessionInfo si)
	{
		super(si);
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask#doExecute(java.sql.Connection)
	 */
	protected Object doExecute(Connection dbx)
			throws WarrantyException, QueuingException
	{
		// A result that is already present is returned as is, so no query runs.
		AnalysisResult result = (AnalysisResult)getInterTaskResult( AnalysisResult.class.getName(), false );
		// Resource bundle for the localized view names, resolved for the session's locale.
		ResourceBundle rb = ResourceBundle.getBundle( "com.ralnoro.analytics.mfg.warranty.core.analysis.AnalysisView", getSessionInfo().getLocale() );

		if( result == null )
		{
			Analysis analysis = (Analysis)getInterTaskResult( Analysis.class.getName(), false );
			// A null analysis is not treated as denied; it falls through to the query path.
			if( analysis != null && !analysis.isAccessible() )
			{
				result = createAccessDeniedAnalysisResult( rb );
			}
			else
			{
				// result is null at this point, so createResultsWithMessages returns null whenever
				// it builds nothing.
				result = createResultsWithMessages( dbx, result, rb );
			}
		}

		return result;
	}

	private AnalysisResult createAccessDeniedAnalysisResult( ResourceBundle rb )
	{
		List views = new java.util.ArrayList(1);
		AccessRestrictedView view = new AccessRestrictedView( ErrorCode.ACCESS_RESTRICTED_FOR_VIEWING_REPORT );
		view.setName( ResourceBundleUtil.localizeString( rb, "view.name.restricted.txt", null ) );
		views.add( view );
		// An empty map plus the one restricted view; no query is run for a denied analysis.
		return new AnalysisResult( new HashMap(0), views );
	}

	private AnalysisResult createResultsWithMessages( Connection dbx,
			AnalysisResult result, ResourceBundle rb ) throws WarrantyException
	{
		// Timing marks: start covers the whole method, and startRS is set once the query has run,
		// staying -1 if it never does. finish is taken in the finally block, and all three values
		// go to the summary index.
		long start = System.currentTimeMillis();
		long startRS = -1L;
		// get the analysis table name for query and fetch it
		Analysis anal = (Analysis)getInterTaskResult( Analysis.class.getName(), true );
		TableMetadata tableMeta = null;
		Statement stmt = null;
		try
		{
		    String libName = Schema.getSchemaName( getSessionInfo(), Schema.USERRL );

			// For example, an analysis whose internal id is A1 is read from the table A1_messages
			// in the user library.
			StringBuffer tableName = new StringBuffer( anal.getAnalysisId().getInternalRep() );
			tableName.append( "_messages" );

			StringBuffer sql = new StringBuffer( " SELECT " );
			sql.append( "*" );
			sql.append( " FROM " );
			sql.append( libName ); // user library name
			sql.append( "." );
			sql.append( tableName );

			getSQLUtil().logSql( sql.toString() );
			stmt = dbx.createStatement();
			// The ResultSet this call returns is not kept; it is fetched again through
			// getResultSet below.
			stmt.executeQuery( sql.toString() );

			startRS = System.currentTimeMillis();
			ResultSet rs = stmt.getResultSet();
			// Metadata is built only when the table has at least one row. An empty table leaves
			// tableMeta null, and the method then returns the result passed in.
			if( rs.next() )
			{
				// process the results and generate metadata about it
				DefaultLibraryDescriptor lib = new DefaultLibraryDescriptor( libName, libName );
				DefaultTableDescriptor td = new DefaultTableDescriptor( lib, tableName.toString(), tableName.toString() );
				TableMetadataReader tableMetaReader = new TableMetadataReader( getSQLUtil(), dbx );
				tableMeta = tableMetaReader.createTableMetadataFromResultSet( td, rs, false );
			}
		}
		catch( Exception e )
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter( sw );
			e.printStackTrace( pw );
			pw.close();
		}
		finally
		{
			// Runs on both success and failure, so the statement is closed and the timings are
			// recorded either way.
			getSQLUtil().closeStatement( stmt );
			long finish = System.currentTimeMillis();
			QueueUtil.writeTimingsToSummaryIndex( "SQLTime", start, startRS, finish );
		}

		// create result that includes messages
		if( tableMeta != null )
		{
			// create details view
			DetailsView detailsView = new DetailsView();
			detailsView.setName( ResourceBundleUtil.localizeString( rb, "view.name.details.txt", null ) );

			// create table view for messages
			List tableMetaList = new java.util.ArrayList(1);
			tableMetaList.add( tableMeta );
			PagedTableView msgTableView = new PagedTableView( tableMetaList );
			msgTableView.setName( ResourceBundleUtil.localizeString( rb, "view.name.messages.txt", null ) );
			msgTableView.setColumnValueView( new PagedTableColumnValueView() );

			// The details view comes first, then the message table, in the order the two are
			// added.
			List views = new java.util.ArrayList(2);
			views.add( detailsView );
			views.add( msgTableView );
			result = new AnalysisResult( new HashMap(0), views );
		}

		return result;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.analytics.mfg.queue.task.BaseTask#getResultName()
	 */
	public String getResultName()
	{
		// Overrides the name BaseTask would give this task's result.
		return "itcAnalResultMsgTable";
	}
}
