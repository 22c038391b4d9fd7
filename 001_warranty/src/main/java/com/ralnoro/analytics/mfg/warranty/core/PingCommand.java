/*
 * Runs one of several maintenance operations selected by a directive string. These are ad hoc SQL
 * timing, a scratch-table probe, firing a warehouse refresh event, reading, updating or resetting
 * a data filter's ETL date and time, and flagging filter subsets for pending delete. preprocess
 * maps the directive to one or more tasks, all of which publish under the shared result name
 * itcPing, and postprocess fetches that result from the job. For the SQL directive, the per-task
 * {reads, milliseconds} pairs are summed into one pair; for the other directives the fetched
 * result is returned as is. The argument's expected type depends on the directive and is cast to
 * whatever that task needs.
 */
package com.ralnoro.analytics.mfg.warranty.core;

import com.ralnoro.analytics.mfg.queue.itr.NamedTaskResultList;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.filter.RemoteFilterWorkspaceImpl;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.Schema;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataCache;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterWriter;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.FilterSubsetHandler;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSource;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.FilterSubset;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.TextFormatter;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This command executes ad-hoc SQLs, and performs other miscellaneous operations.
 */
public class PingCommand extends BaseCommand {
	/**
	 * Directive keys are compared with equals, so the directive passed in must be a String with
	 * exactly this text.
	 */
	private static final Object DIRECTIVE_ADHOC = "ADHOC";
	private static final Object DIRECTIVE_SQL = "SQL";
  private static final Object DIRECTIVE_FIRE_WAREHOUSE_REFRESH_EVENT = "FIRE_ETL_REFRESH_EVENT";
  private static final Object DIRECTIVE_FETCH_ETL_DATETIME = "FETCH_ETL_DATETIME";
  private static final Object DIRECTIVE_UPDATE_ETL_DATETIME = "UPDATE_ETL_DATETIME";
  private static final Object DIRECTIVE_RESET_ETL_DATETIME = "RESET_ETL_DATETIME";
  private static final Object DIRECTIVE_FS_PENDING_DELETE = "FS_PENDING_DELETE";
	
	private Object _directive;
	private Object _arg;
	
	public PingCommand(SessionInfo si, Object directive, Object arg) {
		super(si);
		_directive = directive;
		_arg = arg;
	}

	protected List<TaskInterface> preprocess() throws WarrantyException {
		List<TaskInterface> tasks = new ArrayList<TaskInterface>();
		if(DIRECTIVE_ADHOC.equals(_directive)) {
			tasks.add(new AdhocTask(getSessionInfo(), _arg));
		} else if(DIRECTIVE_SQL.equals(_directive)) {
			if(!(_arg instanceof String)) {
				throw new WarrantyException("Expecting arg to be a String, got: " + _arg);
			}
			StringBuffer nAttemptsBuf = new StringBuffer(); // leading digits: number of attempts
			StringBuffer sqlBuf = new StringBuffer();
			boolean startedReadingSql = false;
			int len = ((String)_arg).length();
			// Digits and commas before the first other character feed the count and are dropped
			// from the SQL. For example, "3,select x from t" gives count 3 and SQL "select x from
			// t", and "1,2,sel" gives count 12. Once any other character appears, everything after
			// it, commas and digits included, goes to the SQL.
			for(int i = 0; i < len; ++i) {
				char c = ((String)_arg).charAt(i);
				if(!startedReadingSql && Character.isDigit(c)) {
					nAttemptsBuf.append(c);
				} else if(startedReadingSql || c != ',') {
					startedReadingSql = true;
					sqlBuf.append(c);
				}
			}
			// Without a leading count the argument is used unchanged, so any leading commas stay
			// in the SQL. With a count, that many identical tasks run. A count of 0 yields no
			// tasks, a digit string beyond int range throws NumberFormatException, and digits
			// alone give tasks with empty SQL.
			if(nAttemptsBuf.length() > 0) {
				int nAttempts = Integer.valueOf(nAttemptsBuf.toString());
				for(int i = 0; i < nAttempts; ++i) {
					tasks.add(new AdHocSqlTask(getSessionInfo(), sqlBuf.toString()));
				}
			} else {
				tasks.add(new AdHocSqlTask(getSessionInfo(), _arg));
			}
		} else if(DIRECTIVE_FIRE_WAREHOUSE_REFRESH_EVENT.equals(_directive)) {
			tasks.add(new FireETLRefreshEventTask(getSessionInfo(), _arg));
		} else if(DIRECTIVE_FETCH_ETL_DATETIME.equals(_directive)) {
			tasks.add(new FetchDataFilterETLDateTimeTask(getSessionInfo(), _arg));
		} else if(DIRECTIVE_UPDATE_ETL_DATETIME.equals(_directive)) {
			tasks.add(new UpdateDataFilterETLDateTimeTask(getSessionInfo(), _arg));
		} else if(DIRECTIVE_RESET_ETL_DATETIME.equals(_directive)) {
			tasks.add(new ResetDataFilterETLDateTimeTask(getSessionInfo(), _arg));
		} else if(DIRECTIVE_FS_PENDING_DELETE.equals(_directive)) {
			tasks.add(new FlagFilterSubsetPendingDeleteTask(getSessionInfo(), _arg));
		} else {
			throw new WarrantyException("Unsupported directive: " + _directive);
		}
		return tasks;
	}

	protected Object postprocess(JobInterface job) throws WarrantyException {
		// unwrap the return value
		Object result = null;
		try {
			// Every task publishes under itcPing, so this one lookup covers all directives.
			result = job.getInterTaskResult("itcPing");
		    System.out.println(result);
		} catch (QueuingException e) {
			throw new WarrantyException("Failed to retrieve results in postprocess", e);
		}
		// Summing gives the total cells read and total elapsed time across attempts; for example,
		// task results {10, 5} and {20, 7} become {30, 12}. Each value is cast to long[], matching
		// what AdHocSqlTask returns.
		if(result instanceof NamedTaskResultList && DIRECTIVE_SQL.equals(_directive)) {
			NamedTaskResultList resultList = (NamedTaskResultList)result;
			List<Object> values = resultList.getValues();
			long[] commandResult = new long[2];
			int len = values.size();
			for(int i = 0; i < len; ++i) {
				long[] taskResult = (long[])values.get(i);
				commandResult[0] += taskResult[0];
				commandResult[1] += taskResult[1];
			}
			result = commandResult;
		}
		return result;
	}

	/**
	 * Fixes the result name for all ping tasks so that postprocess can find their output with one
	 * key.
	 */
	static abstract class BasePingSqlTask extends BaseSqlTask {
		protected BasePingSqlTask(SessionInfo si) {
			super(si);
		}

		public String getResultName() {
			return "itcPing";
		}
	}

	static class FireETLRefreshEventTask extends BasePingSqlTask {
		private ID _dataSourceId;

		FireETLRefreshEventTask(SessionInfo si, Object arg) {
			super(si);
			_dataSourceId = (ID)arg;
		}

		protected Object doExecute(Connection dbx) throws WarrantyException {
			List<DataSource> dataSources = null;
			// Data sources come from the metadata cache when caching is active, and otherwise
			// straight from the database through a reader on this connection. Both paths receive
			// the same ID list.
			if(MetadataCache.isCachingActive()) {
				List<ID> dataSourceIds = new ArrayList<ID>();
				// A null ID leaves the ID list empty when the data sources are requested.
				if(_dataSourceId != null) {
					dataSourceIds.add(_dataSourceId);
				}
				dataSources = MetadataCache.instance().getDataSources( getSQLUtil(), dbx, dataSourceIds);
			} else {
				MetadataReader reader = new MetadataReader(getSQLUtil(), dbx);
				List<ID> dataSourceIds = new ArrayList<ID>();
				if(_dataSourceId != null) {
					dataSourceIds.add(_dataSourceId);
				}
				dataSources = reader.getDataSources(dataSourceIds);
			}
	    RemoteFilterWorkspaceImpl.fireWarehouseRefreshEvent(getSessionInfo(), dataSources);
			return null;
		}
		
	}
	
	static class FetchDataFilterETLDateTimeTask extends BasePingSqlTask {
		private ID _fid;

		FetchDataFilterETLDateTimeTask(SessionInfo si, Object arg) {
			super(si);
			_fid = (ID)arg;
		}

		protected Object doExecute(Connection dbx) throws WarrantyException {
			DataFilterReader reader = new DataFilterReader(getSQLUtil(), dbx);
			// The value read becomes this task's result, which postprocess returns unchanged.
			return reader.readETLDateAndTime(_fid);
		}
	}
	
	static class UpdateDataFilterETLDateTimeTask extends BasePingSqlTask {
		private ID _fid;
		private Date _newRefreshDate;

		UpdateDataFilterETLDateTimeTask(SessionInfo si, Object arg) {
			super(si);
			// Expects an Object[] holding the filter ID first and the new refresh Date second.
			Object[] args = (Object[])arg;
			_fid = (ID)args[0];
			_newRefreshDate = (Date)args[1];
		}

		protected Object doExecute(Connection dbx) throws WarrantyException {
			DataFilterWriter writer = new DataFilterWriter(getSQLUtil(), dbx);
			writer.updateETLDateAndTime(_fid, _newRefreshDate);
			return null;
		}
	}

	static class ResetDataFilterETLDateTimeTask extends BasePingSqlTask {
		private ID _fid;

		ResetDataFilterETLDateTimeTask(SessionInfo si, Object arg) {
			super(si);
			_fid = (ID)arg;
		}

		protected Object doExecute(Connection dbx) throws WarrantyException {
			DataFilterWriter writer = new DataFilterWriter(getSQLUtil(), dbx);
			writer.resetETLDateAndTime(_fid);
			return null;
		}
	}

	static class AdhocTask extends BasePingSqlTask {
		/**
		 * The argument is ignored; the task always works on the same PINGTEST_JUNK table.
		 */
		AdhocTask(SessionInfo si, Object arg) {
			super(si);
		}

		protected Object doExecute(Connection dbx) throws WarrantyException {
			Statement stmt = null;
			try {
				String schema = Schema.getSchemaName(getSessionInfo(), Schema.USERDL);
				String sql;
				
				stmt = dbx.createStatement();
				// Three steps run in order: create the table, insert row '1', then copy row 1's
				// NAME into a new row '2'. The last insert therefore depends on the first.
				sql = "CREATE TABLE " + schema + ".PINGTEST_JUNK (ID CHAR(10), NAME CHAR(10))";
				_logger.info(sql);
				stmt.executeUpdate(sql);
				// Each statement is closed before the next one is created; only the last is left
				// for the finally block.
				stmt.close();
				
				stmt = dbx.createStatement();
				sql = "INSERT INTO " + schema + ".PINGTEST_JUNK (ID, NAME) VALUES ('1', 'A Name')";
				_logger.info(sql);
				stmt.executeUpdate(sql);
				stmt.close();
				
				stmt = dbx.createStatement();
				sql = "INSERT INTO " + schema + ".PINGTEST_JUNK (ID, NAME) SELECT '2', NAME FROM " + schema + ".PINGTEST_JUNK WHERE ID='1'";
				_logger.info(sql);
				stmt.executeUpdate(sql);
			} catch(SQLException e) {
				// Because doExecute() is not allowed to throw other exception types:
				throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem in PingCommand", e);
			}
			finally  {
				if(stmt != null) {
					try {
						stmt.close();
					} catch(SQLException e) {
						_logger.error("Problem closing SQL statement from PingCommand", e);
					} // catch
				} // if
			} // finally
			return null;
		}
	}

	static class AdHocSqlTask extends BasePingSqlTask {
		String _sql;
		AdHocSqlTask(SessionInfo si, Object arg) {
			super(si);
			_sql = arg.toString();
		}

		protected Object doExecute(Connection dbx) throws WarrantyException {
			Statement stmt = null;
			// rv[0] counts the cells read and rv[1] the wall-clock milliseconds, covering both
			// execution and fetching.
			long[] rv = new long[2];
			try {
				stmt = dbx.createStatement();
				String sql;
				
				sql = _sql;
				_logger.error(_sql);
				int nReads = 0;
				long start = System.currentTimeMillis();
				stmt.execute(sql);
				ResultSet rs = stmt.getResultSet();
				// getResultSet returns null when the statement produced an update count, which
				// leaves nReads at 0.
				if(rs != null) {
					while(rs.next()) {
						ResultSetMetaData meta = rs.getMetaData();
						int nCols = meta.getColumnCount();
						for(int col = 1; col <= nCols; ++col) {
							// Every column of every row is fetched, and the elapsed time includes
							// this; 3 rows of 4 columns give nReads 12.
							rs.getObject(col);
							nReads++;
						}
					}
				}
				long stop = System.currentTimeMillis();
				long elapsed = stop - start;
				rv[0] = nReads;
				rv[1] = elapsed;
			} catch(SQLException e) {
				// Because doExecute() is not allowed to throw other exception types:
				throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem in PingCommand", e);
			}
			finally  {
				if(stmt != null) {
					try {
						stmt.close();
					} catch(SQLException e) {
						_logger.error("Problem closing SQL statement from PingCommand", e);
					} // catch
				} // if
			} // finally
			return rv;
		}
	}
	
	static class FlagFilterSubsetPendingDeleteTask extends BasePingSqlTask {
		private Object _arg;
		
		FlagFilterSubsetPendingDeleteTask(SessionInfo si, Object arg) {
			super(si);
			_arg = arg;
		}

		protected Object doExecute(Connection dbx) throws WarrantyException {
			if(!(_arg instanceof String)) {
				throw new WarrantyException("Expecting arg to be a String, got: " + _arg);
			}
			// The string holds comma-separated triples of subset ID, version and flag. A count
			// that is zero or not a multiple of three is rejected before anything is written.
			String[] args = TextFormatter.splitAndTrim((String)_arg, ",");
			if(args.length == 0 || (args.length % 3) != 0) {
				throw new WarrantyException("Expecting (fsID,fsVer,flag) tuples in arg string, got: " + _arg);
			}
			List<FilterSubset> filterSubsetsTrue = new ArrayList<FilterSubset>();
			List<FilterSubset> filterSubsetsFalse = new ArrayList<FilterSubset>();
			for(int i = 0; i < args.length; i += 3) {
				String idStr = args[i];
				String verStr = args[i + 1];
				// Boolean.parseBoolean returns true only for "true" in any letter case, so
				// "A,1,true,B,2,yes" puts A in the true list and B in the false list.
				boolean flag = Boolean.parseBoolean(args[i + 2]);
				if(flag) {
					filterSubsetsTrue.add(new FilterSubset(new ID(idStr), verStr, 0.0, null, null));
				} else {
					filterSubsetsFalse.add(new FilterSubset(new ID(idStr), verStr, 0.0, null, null));
				}
			}
			FilterSubsetHandler handler = new FilterSubsetHandler(getSQLUtil(), dbx);
			// Each list is written with one call, true flags first; an empty list is skipped.
			if(!filterSubsetsTrue.isEmpty()) {
				handler.setFilterSubsetPendingDeleteFlag(filterSubsetsTrue, true);
			}
			if(!filterSubsetsFalse.isEmpty()) {
				handler.setFilterSubsetPendingDeleteFlag(filterSubsetsFalse, false);
			}
			return null;
		}
	}
}
