/*
 * Serves as an abstract base for SQL-backed handlers. It holds one SQLUtil and one JDBC Connection
 * given at construction and passes both to reader, writer, destructor and validator helpers that
 * are created lazily. Its row-count queries build SQL through SQLUtil, read the first column of
 * the first row, and report timing to the queue summary index. Access checks gather variable ids
 * for an analysis, either stored comma-separated ids or reporting input field values, and grant
 * access only when the count of accessible variables equals the number of ids; an empty list
 * passes. Public methods wrap failures as WarrantyException, while several protected helpers let
 * SQLException reach the caller.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql;

import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.analysis.AnalysisDestructor;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.analysis.AnalysisReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.analysis.AnalysisWriter;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.InputFieldValueValidator;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.ei.EIAnalysisReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterDescriptorReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterDestructor;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterWriter;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project.ProjectNodeDescriptorReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project.ProjectNodeDestructor;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project.ProjectNodeReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project.ProjectNodeWriter;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project.ProjectReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.report.ReportDescriptorReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.security.SystemValueInMemoryCache;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AccessRestrictedView;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisOption;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisResult;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisStatus;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputField;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValue;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.ResourceBundleUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Subclasses inherit the shared connection, the SQL helper and the lazily built sub-handlers; the
 * class is abstract although it declares no abstract methods.
 */
public abstract class DomainObjectHandler {

	/**
	 * Provides SQL text, statement execution, logging and the session; it is set once in the
	 * constructor and is never null afterwards.
	 */
	private SQLUtil _sqlUtil;
	/**
	 * Every sub-handler gets this connection, and the count and variable queries use it directly;
	 * this class never closes it.
	 */
	private Connection _dbx;
	// Cached private sub sql handlers.
	private ProjectReader _projectReader;
	/**
	 * Each sub-handler field starts null, is filled on the first call to its getter, and is then
	 * reused for the life of this handler.
	 */
	private ProjectNodeReader _nodeReader;
	private ProjectNodeWriter _nodeWriter;
	private ProjectNodeDescriptorReader _nodeDescriptorReader;
	private ProjectNodeDestructor _nodeDestructor;
	private DataFilterDescriptorReader _filterDescriptorReader;
	private DataFilterReader _filterReader;
	private DataFilterWriter _filterWriter;
	private DataFilterDestructor _filterDestructor;
	private AnalysisReader _analysisReader;
	private AnalysisWriter _analysisWriter;
	private AnalysisDestructor _analysisDestructor;
	// ReportDescriptor Reader
	private ReportDescriptorReader _reportDescriptorReader;
	private InputFieldValueValidator _inputFieldValueValidator;
	// Extended Info Analysis Readers
	private EIAnalysisReader _eiAnalysisReader;

	/**
	 * Both arguments are required: a null for either throws IllegalArgumentException before any
	 * field is set, so the getters can rely on non-null values.
	 */
	public DomainObjectHandler(SQLUtil sqlUtil, Connection dbx) {
		super();
		if (null == sqlUtil) {
			throw new IllegalArgumentException("null sql util");
		}
		if (null == dbx) {
			throw new IllegalArgumentException("null dbx");
		}
		_sqlUtil = sqlUtil;
		_dbx = dbx;
	}

	/**
	 * The lazy getters below follow one pattern: on first use they build the helper from this
	 * handler's SQLUtil and connection, and after that they return the same instance. They are not
	 * final, so a subclass may override one to supply a different helper.
	 */
	protected ProjectNodeReader getProjectNodeReader() {
		if (null == _nodeReader) {
			_nodeReader = new ProjectNodeReader(getSQLUtil(), getSqlConnection());
		}
		return _nodeReader;
	}

	protected ProjectNodeWriter getProjectNodeWriter() {
		if (null == _nodeWriter) {
			_nodeWriter = new ProjectNodeWriter(getSQLUtil(), getSqlConnection());
		}
		return _nodeWriter;
	}

	protected ProjectReader getProjectReader() {
		if (null == _projectReader) {
			_projectReader = new ProjectReader(getSQLUtil(), getSqlConnection());
		}
		return _projectReader;
	}

	protected ProjectNodeDescriptorReader getProjectNodeDescriptorReader() {
		if (null == _nodeDescriptorReader) {
			_nodeDescriptorReader = new ProjectNodeDescriptorReader(getSQLUtil(), getSqlConnection());
		}
		return _nodeDescriptorReader;
	}

	protected ProjectNodeDestructor getProjectNodeDestructor() {
		if (null == _nodeDestructor) {
			_nodeDestructor = new ProjectNodeDestructor(getSQLUtil(), getSqlConnection());
		}
		return _nodeDestructor;
	}

	protected DataFilterReader getDataFilterReader() {
		if (null == _filterReader) {
			_filterReader = new DataFilterReader(getSQLUtil(), getSqlConnection());
		}
		return _filterReader;
	}

	protected DataFilterDescriptorReader getDataFilterDescriptorReader() {
		if (null == _filterDescriptorReader) {
			_filterDescriptorReader = new DataFilterDescriptorReader(getSQLUtil(), getSqlConnection());
		}
		return _filterDescriptorReader;
	}

	protected DataFilterWriter getDataFilterWriter() {
		if (null == _filterWriter) {
			_filterWriter = new DataFilterWriter(getSQLUtil(), getSqlConnection());
		}
		return _filterWriter;
	}

	protected DataFilterDestructor getDataFilterDestructor() {
		if (null == _filterDestructor) {
			_filterDestructor = new DataFilterDestructor(getSQLUtil(), getSqlConnection());
		}
		return _filterDestructor;
	}

	protected AnalysisReader getAnalysisReader() {
		if (null == _analysisReader) {
			_analysisReader = new AnalysisReader(getSQLUtil(), getSqlConnection());
		}
		return _analysisReader;
	}

	protected AnalysisWriter getAnalysisWriter() {
		if (null == _analysisWriter) {
			_analysisWriter = new AnalysisWriter(getSQLUtil(), getSqlConnection());
		}
		return _analysisWriter;
	}

	protected AnalysisDestructor getAnalysisDestructor() {
		if (null == _analysisDestructor) {
			_analysisDestructor = new AnalysisDestructor(getSQLUtil(), getSqlConnection());
		}
		return _analysisDestructor;
	}
	
	protected ReportDescriptorReader getReportDescriptorReader() {
		if (null == _reportDescriptorReader) {
			_reportDescriptorReader = new ReportDescriptorReader(getSQLUtil(), getSqlConnection());
		}
		return _reportDescriptorReader;
	}

	// Extended Info Analysis Reader
	protected EIAnalysisReader getEIAnalysisReader() {
		if (null == _eiAnalysisReader) {
			_eiAnalysisReader = new EIAnalysisReader(getSQLUtil(), getSqlConnection());
		}
		return _eiAnalysisReader;
	}

	protected InputFieldValueValidator getInputFieldValueValidator() {
		if (null == _inputFieldValueValidator) {
			_inputFieldValueValidator = new InputFieldValueValidator(getSQLUtil(), getSqlConnection());
		}
		return _inputFieldValueValidator;
	}

	/**
	 * These getters are final, so subclasses cannot redirect the SQL helper, session or connection
	 * that every sub-handler is built from.
	 */
	protected final SQLUtil getSQLUtil() {
		return _sqlUtil;
	}

	/**
	 * The session comes from the SQL helper, so the user and locale used in access checks and
	 * messages follow whatever session that helper holds.
	 */
	protected final SessionInfo getSessionInfo() {
		return _sqlUtil.getSessionInfo();
	}

	protected final Connection getSqlConnection() {
		return _dbx;
	}

	/**
	 * Counts rows with SQL built from a library name, a table name and a where-clause string, run
	 * as a plain Statement with no bound arguments. It returns 0 when the query yields no row.
	 */
	protected int getCount(String libName, String tableName, String whereClause) throws WarrantyException {
        long start = System.currentTimeMillis();
        // The value -1 marks that the result set was never reached; if executeQuery fails, the
        // timing record is still written with this value.
        long startRS = (long)-1;
        long finish = 0;
        
        int count = 0;
        String sql = getSQLUtil().constructSelectCountSQL(libName, tableName, whereClause);
        Statement stmt = null;
        try {
            stmt = _dbx.createStatement();
            getSQLUtil().logSql(sql);
            // startRS is taken after executeQuery returns, so start to startRS covers execution
            // and startRS to finish covers reading and closing.
            ResultSet rs = stmt.executeQuery(sql);
            startRS = System.currentTimeMillis();
            // Only the first column of the first row is read; with no row the count stays 0.
            if (rs.next()) {
                count = rs.getInt(1);
            }
        } catch (SQLException e) {
            // The SQLException is wrapped with the qualified table name; for example, library
            // SALES and table CLAIMS give "SALES.CLAIMS" in the message.
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching table size: " + libName + "." + tableName, e);
        } finally {
            // Closing and timing run in finally, so they happen on success and on failure,
            // including after the wrapper is thrown.
            getSQLUtil().closeStatement(stmt);
            finish = System.currentTimeMillis();
            QueueUtil.writeTimingsToSummaryIndex("SQLTime", start, startRS, finish);
        }
        return count;
    }
	
	/**
	 * Filter values are collected into sqlArgs while the SQL is built and are then bound as
	 * prepared-statement arguments in the same order. The error message carries the SQL text
	 * instead of the table name.
	 */
	public int getCount(TableDescriptor td, TableFilter tf) throws WarrantyException {
	      long start = System.currentTimeMillis();
	      long startRS = (long)-1;
	      long finish = 0;
	        
	        int count = 0;
	        PreparedStatement stmt = null;
	        ArrayList sqlArgs = new ArrayList();
	        String sql = getSQLUtil().constructSelectCountSQL(td, tf, sqlArgs);
	        try {
	        	getSQLUtil().logSql(sql);
	            // The statement is executed here, so getResultSet below returns the query's rows;
	            // finally closes the statement even if execution throws.
	            stmt = getSQLUtil().executePreparedStatement(_dbx, sql, sqlArgs.toArray(), null, null, false);
	            ResultSet rs = stmt.getResultSet();
	            startRS = System.currentTimeMillis();
	            if (rs.next()) {
	                count = rs.getInt(1);
	            }
	        } catch (SQLException e) {
	            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching table count: " + sql, e);
	        } finally {
	            getSQLUtil().closeStatement(stmt);
	            finish = System.currentTimeMillis();
	            QueueUtil.writeTimingsToSummaryIndex("SQLTime", start, startRS, finish);
	         
	        }
	        return count;
	    }
	
	/**
	 * Works like the TableDescriptor version, but builds the SQL from table metadata and does not
	 * log it.
	 */
	public int getCount(TableMetadata tableMeta, TableFilter tf) throws WarrantyException {
        int count = 0;
        PreparedStatement stmt = null;
        ArrayList sqlArgs = new ArrayList();
        String sql = getSQLUtil().constructSelectCountSQL(tableMeta, tf, sqlArgs);
        long startRS = (long)-1;
        
        try {
            stmt = getSQLUtil().executePreparedStatement(_dbx, sql, sqlArgs.toArray(), null, null, false);
            // startRS is taken right after execution and before the result set is read.
            startRS = System.currentTimeMillis();
            ResultSet rs = stmt.getResultSet();
            if (rs.next()) {
                count = rs.getInt(1);
            }
        } catch (SQLException e) {
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching table count: " + sql, e);
        } finally {
            getSQLUtil().closeStatement(stmt);
            long finish = System.currentTimeMillis();
            // No start time is taken in this method; -1 is passed in its place, so only the
            // result-set and finish times are recorded.
            QueueUtil.writeTimingsToSummaryIndex("SQLTime", -1L, startRS, finish);
        }
        return count;
    }
	
	/**
	 * Runs the access-count query named by SQL keys and passes the whole id list as a single
	 * argument. SQLException reaches the caller, but the statement is always closed.
	 */
	protected final int getAccessibleCount(List<String> variableIds) throws SQLException {
		int accessCount = 0;
		Statement stmt = null;
		try {
			stmt = getSQLUtil().executePreparedStatement(getSqlConnection(), "secmap.select.variables.access.count", null, "secmap.where.variables.access.count",
					new Object[] { variableIds}, false);
			ResultSet rs = stmt.getResultSet();
			if (rs.next()) {
				accessCount = rs.getInt(1);
			}
		} finally {
			getSQLUtil().closeStatement(stmt);
		}
		return accessCount;
	}
	
	/**
	 * Any exception raised while listing accessible variables becomes a WarrantyException with
	 * SQL_ERROR, so callers see one exception type.
	 */
	public final List<String> getMyAccessibleVariableIds() throws WarrantyException {
		List<String> accessibleVariableIds = new ArrayList<String>(1);
		
		try {
			accessibleVariableIds = getAccessibleVariableIdsInternal();
		} catch (Exception e) {
			throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem while checking access permissions on all variables: ",e);			
		}
		return accessibleVariableIds;
	}
	
	
	/**
	 * Reads every row of the accessible-variable list query and collects column 1; an empty result
	 * gives an empty list, not null.
	 */
	private List<String> getAccessibleVariableIdsInternal() throws SQLException {
		List<String> accessibleVariableIds = new ArrayList<String>();
		Statement stmt = null;
		try {
			stmt = getSQLUtil().executeStatement(getSqlConnection(), "secmap.select.variables.list", null, null, null);
			ResultSet rs = stmt.getResultSet();
			while (rs.next()) {
				String varId = getSQLUtil().getStringColumnValue(rs, 1);
				accessibleVariableIds.add(varId);
			}
		} finally {
			getSQLUtil().closeStatement(stmt);
		}
		return accessibleVariableIds;
	}

	/**
	 * The first column of each row may hold several ids separated by commas. They are split and
	 * trimmed, and blank parts are dropped; for example, " V1, V2,,V3" gives V1, V2, V3. Null
	 * column values are skipped, and duplicates across rows are kept.
	 */
	protected final List<String> getVariablesIds(ID primaryKey, String sqlKey) throws SQLException {
		List<String> variableIds = new ArrayList<String>(3);
		Statement stmt = null;
		try {
			String sql = getSQLUtil().getChildTableSQL(primaryKey, sqlKey);
			getSQLUtil().logSql(sql);
			stmt = getSqlConnection().createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				String variableId = getSQLUtil().getStringColumnValue(rs, 1);
				if(variableId != null) {
					String [] varIds= variableId.split(",");
					for(int index = 0; index < varIds.length; index++) {
						String varId = varIds[index];
						if(varId != null && varId.trim().length() > 0) {
							variableIds.add(varId.trim());
						}
					}
				}
			}
			
		} finally {
			getSQLUtil().closeStatement(stmt);
		}
		return variableIds;
	}
		
	/**
	 * Looks up the ids stored for the analysis and checks all of them; any failure, including
	 * SQLException, becomes a WarrantyException naming the analysis id.
	 */
	public boolean isAccessible(ID analysisId) throws WarrantyException {
		 boolean hasRead = false;
		 Statement stmt = null;
		 try {
		     List<String> variableIds =  getAnalysisOptionVariableIds(analysisId);
		     hasRead = areVariablesAccessible(variableIds);
		 } catch(Exception e) {
			throw new WarrantyException(ErrorCode.SQL_ERROR, 
					"Error while checking read permission on  analysis id [: " + analysisId + "]" ,e);
		 }finally {
		    getSQLUtil().closeStatement(stmt);
		 }
		 return hasRead;
	 }
	
	/**
	 * Checks the reporting variables chosen in the analysis's input fields rather than stored ids.
	 * On failure the message lists the ids gathered so far, or null if gathering itself failed.
	 */
	public final boolean isAccessible(Analysis analysis) throws WarrantyException {
		 boolean hasAccess = false;
		 List<String> reportingVarIds = null;		 
		 try {
			 reportingVarIds = getReportingVariables(analysis);
			 hasAccess = areVariablesAccessible(reportingVarIds);
		 } catch(Exception e) {
			 throw new WarrantyException("Error while checking the access of reporting variables ["+ reportingVarIds + "]",e);
		 }
		 
		 return hasAccess;
	 }
	
	/**
	 * Builds a placeholder analysis that carries only the id, ERROR status, the given error code
	 * and denied access; no query is run.
	 */
	public Analysis createDummyAnalysis(ID analysisId, ErrorCode code) {
		Analysis analysis = new Analysis();
		analysis.setAnalysisId(analysisId);
		analysis.setStatus(AnalysisStatus.ERROR);
		analysis.setError(code);
		analysis.denyAccess();
		return analysis;
	}
	
	/**
	 * The result holds an empty map and one AccessRestrictedView with the error code, named from
	 * the AnalysisView bundle in the session locale.
	 */
	protected final AnalysisResult createAccessDeniedAnalysisResult(ErrorCode ec) {
		ResourceBundle rb = ResourceBundle.getBundle("com.ralnoro.analytics.mfg.warranty.core.analysis.AnalysisView",
				getSessionInfo().getLocale());
		ArrayList views = new ArrayList(1);
		AccessRestrictedView view = new AccessRestrictedView(ec);
		view.setName(ResourceBundleUtil.localizeString(rb, "view.name.restricted.txt", null));
		views.add(view);

		return new AnalysisResult(new HashMap(0), views);
	}

	/**
	 * Only fields whose name counts as a reporting option contribute. Each non-null actual value
	 * is turned into text and trimmed; for example, values " V7 " and null give ["V7"]. A value
	 * that trims to empty is still added.
	 */
	private List<String> getReportingVariables(Analysis analysis) {	
	    
	    	List<InputField> fields = analysis.getInputFields();
	    	List<String> reportingVarIds = new ArrayList<String>(3);
	    	for (int fIndex = 0; fIndex < fields.size(); fIndex++) {
	    	    InputField field = fields.get(fIndex);
	    		if(AnalysisOption.isReportingOption(field.getName())) {
	    			List<InputFieldValue> values = field.getCurrentValues();
	    			int vSize = values.size();
	    			for (int vIndex = 0; vIndex < vSize; vIndex++) {
	    				InputFieldValue value = values.get(vIndex);
	    				Object aValue = value.getActualValue();
	    				if(aValue != null) {			    				
	    				    reportingVarIds.add(aValue.toString().trim());
	    				}
	    			}
	    		}
	    	}
	    	
	    return reportingVarIds;
	}
	
	/**
	 * Restricted ids come from the process-wide in-memory cache, keyed by the session user's
	 * unique name, not from a query here.
	 */
	protected final List<String> getRestrictedVariablesIds() {
         SystemValueInMemoryCache cache = SystemValueInMemoryCache.instance();
         String userUniqueName = getSessionInfo().getUserUniqueName();
         return cache.getRestrictedVariableIds(userUniqueName);       
    }
	
	/**
	 * Keeps the first occurrence of each trimmed id in input order and drops nulls and blanks; for
	 * example, [" a", "a", "b", " "] gives ["a", "b"]. A null list throws NullPointerException.
	 */
	protected final List<String> removeDuplicateVars2(List<String> variableIds) {
       List<String> result = new ArrayList<String>(variableIds.size());
       Map<String,Boolean> store = new HashMap<String, Boolean>();
       for (int index = 0; index < variableIds.size(); index++) {
		  String varId = variableIds.get(index);
		  if(varId != null && store.get(varId.trim()) == null && varId.trim().length() > 0) {
			  store.put(varId.trim(),Boolean.TRUE);
		      result.add(varId.trim());
		  }
	  }
       return result;
	}
   
	private boolean areVariablesAccessible(List<String> variableIds) throws SQLException {
		boolean hasRead = false;
		
		// A null or empty list passes without any database call.
		if(variableIds == null || variableIds.isEmpty()) {  
			hasRead = true; // nothing to check, so access is granted
		} else {
			int accessCount = getAccessibleCount(variableIds);
			int size=variableIds.size();
			// Access requires the accessible count to equal the number of ids; for example, 3 ids
			// with a count of 2 gives false. Duplicate ids in the list still count toward the
			// size.
			if (accessCount == size) {
				hasRead = true;
			}
		}
		
		return hasRead;
	}
	
	protected final List<String> getAnalysisOptionVariableIds(ID analysisId) throws SQLException {
		// This fixed SQL key selects the variable ids stored for an analysis, and the analysis id
		// is passed as the primary key for the child-table query.
		String sqlKey = "userdl.select.Analysis.Variables";
		List<String> variableIds = getVariablesIds(analysisId,sqlKey);
		return variableIds;
	}

}
