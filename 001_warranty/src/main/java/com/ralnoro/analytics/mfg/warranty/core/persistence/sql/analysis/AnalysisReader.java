package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.analysis;

import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.analysis.AnalysisRunContextInterface;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.AnalysisOptionMetadataReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataCache;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisExecutionType;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisOption;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisStatus;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AutoUpdateType;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.WarrantyType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.AnalysisBatchType;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Reads rows of the ANALYSIS table and the shown entries of each analysis's own option table.
 * Every select of ANALYSIS here relies on the column layout that loadAnalysis expects.
 */
public class AnalysisReader extends MetadataReader
{
  /**
   * Constructs an AnalysisReader instance connected to the warranty database.
   * 
   * @param sqlUtil       a reference to the SQL helper
   * @param dbx           a reference to the warranty database connection
   */
  public AnalysisReader(
                        final SQLUtil sqlUtil,
                        final Connection dbx
                       )
  {
    super(sqlUtil,dbx);
    return;
  } // AnalysisReader
  
  /**
   * Reads information about the analysis with the specified id.
   * 
   * @param     analId  the analysis' id
   * 
   * @return    the analysis (null if no analysis record was found)
   * 
   * @throws WarrantyException
   */
  public Analysis readAnalysisRecord(
                                     final ID analId,
                                     final boolean loadWithCache
                                    ) throws WarrantyException
  {
    // Delegates to the list form, so a null or invalid ID fails there with
    // IllegalArgumentException rather than returning null. Options are not loaded on this path,
    // unlike readAnalysis.
    List<ID> analIds = new ArrayList<ID>(1);
    analIds.add(analId);
    List<Analysis> records = readAnalysisRecords(analIds,loadWithCache);
    if (records == null || records.isEmpty())
    {
      return null;
    }
    else
    {
      // Only the first row is used.
      return records.get(0);
    }
  } // readAnalysisRecord
  
  /**
   * Given a list of analysis IDs, reads information about the
   * analyzes with the specified id. Each ID must be a non-null
   * analysis ID.  Also, this method does not read all of the
   * information about the analysis (e.g., it does not load
   * the analysis options).
   * 
   * @param analIds       the list of analysis IDs
   * 
   * @return            information about the analyses
   *                    (the analysis options are not loaded)
   * 
   * @throws WarrantyException
   */
  public List<Analysis> readAnalysisRecords(
                                            final List<ID> analIds,
                                            final boolean loadWithCache
                                           ) throws WarrantyException
  {
    // Every element is checked before any SQL runs, so one bad ID rejects the whole call. An empty
    // list passes validation.
    if (analIds == null)
    {
      throw new IllegalArgumentException("null analIds");
    }
    {
      int len = analIds.size();
      for (int i=0; i<len; i++)
      {
        ID id = analIds.get(i);
        if (id==null || !IDHelper.isAnalysisId(id))
        {
          throw new IllegalArgumentException("invalid analIds: " + analIds);
        }
      }
    }
    List<Analysis> analyses = new ArrayList<Analysis>(analIds.size());
    Statement stmt = null;
    try 
    {
      stmt = getSQLUtil().executeStatement(
                                           getSqlConnection(),
                                           "userdl.select.ANALYSIS",
                                           null,
                                           "userdl.where.ID.in",
                                           new Object[] {analIds}
                                          );
      // Rows come back in the order the database returns them, not the order of analIds. IDs with
      // no row are simply absent, so callers must not match results to inputs by position.
      ResultSet rs = stmt.getResultSet();
      while (rs.next())
      {
        Analysis analysis = loadAnalysis(rs,loadWithCache);
        analyses.add(analysis);
      }
    }
    catch (SQLException e)
    {
      throw new WarrantyException(ErrorCode.SQL_ERROR,
                                  "Problem fetching analyses: " + analIds,
                                  e
                                 );
    }
    finally
    {
      // Runs on success and failure alike; stmt is still null here if executeStatement threw.
      getSQLUtil().closeStatement(stmt);
    }
    return analyses;
  } // readAnalysisRecords
  
  /**
   * <p>Given a list of run contexts, update the analysis types
   * of each of the run contexts using corresponding information
   * in the ANALYSIS table.</p>
   * 
   * @param runContexts   the run contexts
   * 
   * @throws WarrantyException
   */
  public void updateRunContextsWithAnalysisTypes(
                                                 final List<AnalysisRunContextInterface> runContexts
                                                ) throws WarrantyException
  {
    // Unlike readAnalysisRecords, an empty list is rejected here. Validated IDs are non-null,
    // which the equals call in the row loop relies on.
    if (runContexts==null || runContexts.size()==0)
    {
      throw new IllegalArgumentException("null or empty run contexts");
    }
    List<ID> analIds = new ArrayList<ID>();
    {
      int len = runContexts.size();
      for (int i=0; i<len; i++)
      {        
        AnalysisRunContextInterface rc = runContexts.get(i);
        ID id = rc.getAnalysisId();
        if (id==null || !IDHelper.isAnalysisId(id))
        {
          throw new IllegalArgumentException("invalid analId: " + id);
        }
        analIds.add(id);
      }
    }
    Statement stmt = null;
    try 
    {
      stmt = getSQLUtil().executeStatement(
                                           getSqlConnection(),
                                           "userdl.select.ANALYSIS",
                                           null,
                                           "userdl.where.ID.in",
                                           new Object[] {analIds}
                                          );
      ResultSet rs = stmt.getResultSet();
      while (rs.next())
      {
        // Column 1 is the ID and column 4 the analysis type meta name, matching the layout read in
        // loadAnalysis.
        ID analId = getSQLUtil().getIdColumnValue(rs,1);
        String aTypeMetaName = 
          getSQLUtil().getStringColumnValue(rs,4);
        int contextCount = runContexts.size();
        for (int i=0; i<contextCount; i++)
        {
          AnalysisRunContextInterface rc = runContexts.get(i);
          ID id = rc.getAnalysisId();
          // The break stops at the first context with this ID, so if two contexts share an ID only
          // the earlier one gets the type. Contexts whose ID has no row keep their current type.
          // Every row scans all contexts, so the cost grows with rows times contexts.
          if (id.equals(analId))
          {
            rc.setAnalysisType(aTypeMetaName);
            break;
          }
        }
      }
    }
    catch (SQLException e)
    {
      throw new WarrantyException(ErrorCode.SQL_ERROR,
                                  "Problem fetching information about analyses: " + 
                                  analIds,
                                  e
                                 );
    }
    finally
    {
      getSQLUtil().closeStatement(stmt);
    }
    return;
  } // updateRunContextsWithAnalysisTypes
  

  /**
   * Reads the IDs of all analyzes.
   * 
   * @return              the analysis IDs
   * 
   * @throws WarrantyException
   */
  public List<ID> readAllAvailableAnalysisIds() throws WarrantyException
  {
    List<ID> analIds = new ArrayList<ID>();
    Statement stmt = null;
    try 
    {
      stmt =  getSQLUtil().executeStatement(
                                            getSqlConnection(),
                                            "userdl.allAnalysisIds.ANALYSIS",
                                            null,
                                            null,
                                            null
                                           );
      ResultSet rs = stmt.getResultSet();
      while (rs.next())
      {
        ID analId = getSQLUtil().getIdColumnValue(rs,1);
        analIds.add(analId);
      }
    }
    catch (SQLException e)
    {
      throw new WarrantyException(ErrorCode.SQL_ERROR,
                                  "Problem fetching analysis IDs",
                                  e
                                 );
    }
    finally
    {
      getSQLUtil().closeStatement(stmt);
    }
    return analIds;
  } // readAllAvailableAnalysisIds

  /**
   * Reads information about the analysis with the specified id,
   * using the metadata cache if caching is active.  The analyses'
   * options are mapped to the analysis-type's input fields.
   * 
   * @param analId              the analysis' id
   * 
   * @return                    the analysis (null if no analysis
   *                            record was found)
   * 
   * @throws WarrantyException
   */
  public Analysis readAnalysis(final ID analId) throws WarrantyException
  {
    // Whether the cache is used follows MetadataCache's state at call time.
    return readAnalysis(analId,MetadataCache.isCachingActive());
  } // readAnalysis
  
  /**
   * <p>Reads information about the analysis with the specified id.</p>
   * 
   * @param analId              the analysis' id
   * @param loadWithCache       if true, then the metadata cache is used
   *                            to resolve the analysis and warranty types
   *                              
   * @return                    the analysis (null if no analysis
   *                            record was found)
   * 
   * @throws WarrantyException
   */
  public Analysis readAnalysis(
                               final ID analId,
                               final boolean loadWithCache
                              ) throws WarrantyException
  {
	Analysis analysis = null;
    Statement stmt = null;
    if (analId==null)
    {
      throw new IllegalArgumentException("null analysis ID");
    }
    // Stays -1 unless the select returned; it marks when result-set reading began.
    long startRS = -1;
    try 
    {
      stmt = getSQLUtil().executeStatement(
                                           getSqlConnection(),
                                           "userdl.select.ANALYSIS",
                                           null,
                                           "userdl.where.ID.eq",
                                           new Object[] {analId}
                                          );      
      startRS = System.currentTimeMillis();
      ResultSet rs = stmt.getResultSet();
      if (rs.next())
      {
        analysis = loadAnalysis(rs,loadWithCache);
		// The statement is closed and nulled before the option reads, so the finally block does
		// not close it a second time. This also keeps it from staying open while further queries
		// run on the same connection.
		stmt.close();
		stmt=null;
		long finish = System.currentTimeMillis();
		// A timing is recorded only when a row was found. With no row the method returns null
		// without writing one.
		QueueUtil.writeTimingsToSummaryIndex("SQLTime",-1,startRS,finish);
        // Options come from the analysis's child table, filtered to shown entries. They are then
        // resolved against the analysis and warranty types just loaded.
        List<AnalysisOptionEntry> optionTableEntries = 
          readAnalysisOptionEntries(analId);
        AnalysisOptionMetadataReader reader = 
          new AnalysisOptionMetadataReader(getSQLUtil(),getSqlConnection());
        List<AnalysisOption> options = 
          reader.readAnalysisOptions(analysis.getAnalysisType(),
                                     analysis.getWarrantyType(),
                                     optionTableEntries,
                                     false,
                                     loadWithCache
                                    );
        analysis.setInputFields(options);
      }
    }
    catch (SQLException e)
    {
      throw new WarrantyException(ErrorCode.SQL_ERROR,
                                  "Problem fetching analysis: " + analId,
                                  e
                                 );
    }
    finally
    {
      getSQLUtil().closeStatement(stmt);
    }
    return analysis;
  } // readAnalysis
  
  /**
   * Loads information from the current row represented by
   * the result set into an analysis instance.
   * 
   * @param rs                the result set positioned on an ANALYSIS row
   * @param loadWithCache     if true, the cache is used
   * 
   * @return                  an analysis instance
   * 
   * @throws WarrantyException
   * @throws SQLException
   */
  private Analysis loadAnalysis(
                                final ResultSet rs,
                                final boolean loadWithCache
                                ) 
    throws WarrantyException, SQLException
  {
    // Columns are consumed strictly in this order: ID, created, modified, analysis type, warranty
    // type, execution type, status, data filter, size, auto-update type, update counter, previous
    // ID, batch type, locale. Adding or moving a column in the select means changing this
    // sequence.
    int colNum = 1;
    ID analId = getSQLUtil().getIdColumnValue(rs,colNum++);
    Date crtDate = getSQLUtil().getDateColumnValue(rs,colNum++);
    Date modDate = getSQLUtil().getDateColumnValue(rs,colNum++);
    String aTypeMetaName = getSQLUtil().getStringColumnValue(rs,colNum++);
    AnalysisType aType = null;
    WarrantyType wrtyType = null;
    if (loadWithCache)
    {
      aType = 
        MetadataCache.instance().getAnalysisType(getSQLUtil(),
                                                 getSqlConnection(),
                                                 aTypeMetaName);
      // Both branches read the warranty type column after the analysis type, so colNum stays
      // aligned whichever branch runs.
      String wrtyTypeStr = getSQLUtil().getStringColumnValue(rs,colNum++);
      wrtyType = 
         MetadataCache.instance().getWarrantyType(getSQLUtil(),
                                                  getSqlConnection(),
                                                  wrtyTypeStr);       
    }
    else
    {
      // Without the cache the types are resolved through the inherited lookups on this reader's
      // connection.
      aType = getAnalysisType(aTypeMetaName);
      String wrtyTypeStr = getSQLUtil().getStringColumnValue(rs,colNum++);
      wrtyType = getWarrantyType(wrtyTypeStr);
    }
    AnalysisExecutionType eType = 
      getSQLUtil().getAnalysisExecutionTypeColumnValue(rs,colNum++);
    AnalysisStatus status = 
      getSQLUtil().getAnalysisStatusColumnValue(rs,colNum++);
    ErrorCode ec = null;
    // Only an ERROR status carries an error code, so ec stays null otherwise. The code is read
    // again from column colNum-1, which is the status column because colNum has already moved past
    // it: status in column 7 leaves colNum at 8.
    if (AnalysisStatus.ERROR.equals(status))
    {
      {
        // the error code is read from the status column
        ec = getSQLUtil().getAnalysisErrorCodeColumnValue(rs,
        		                                          colNum-1
        		                                         );
      }
    }
    ID dataFilterId = 
      getSQLUtil().getIdColumnValue(rs,colNum++);    
    double size = rs.getDouble(colNum++);
    AutoUpdateType autoType = getSQLUtil().getAutoUpdateTypeColumnValue(rs,colNum++);
    // The counter is read as a double and truncated toward zero, so 3.0 becomes 3.
    int updateCounter = (int) rs.getDouble(colNum++);
    ID previousId = getSQLUtil().getIdColumnValue(rs,colNum++);
    AnalysisBatchType batchType = 
      getSQLUtil().getAnalysisBatchTypeColumnValue(rs,colNum++);
    Locale locale = getSQLUtil().getLocaleColumnValue(rs,colNum++);
    Analysis analysis = new Analysis();
    analysis.setAnalysisId(analId);
    analysis.setAnalysisType(aType);
    analysis.setWarrantyType(wrtyType);    
    analysis.setCreatedDate(crtDate);
    analysis.setDataFilterId(dataFilterId);
    analysis.setStatus(status);
    analysis.setBatchType(batchType);
    analysis.setError(ec);
    analysis.setExecutionType(eType);        
    analysis.setModifiedDate(modDate);
    analysis.setSize(size);
    analysis.setAutoUpdateType(autoType);
    analysis.setAutoUpdateCounter(updateCounter);
    analysis.setPreviousInstanceId(previousId);
    analysis.setLocale(locale);
    return analysis;
  } // loadAnalysis
  
  /**
   * Reads the shown analysis option entries of the specified
   * analysis ID.
   * 
   * @param analId    the analysis ID
   * 
   * @return          the analysis options (an empty list is 
   *                  returned if there are no shown entries)
   * 
   * @throws WarrantyException
   */
  protected List<AnalysisOptionEntry> readAnalysisOptionEntries(ID analId) 
    throws WarrantyException
  {
  	// An analysis with no shown entries yields an empty list, never null.
  	ArrayList<AnalysisOptionEntry> analOptEntries = 
      new ArrayList<AnalysisOptionEntry>(0);
    Statement stmt = null;
    long startRS = -1;	
    try
    {
      // The SQL template is applied to a table named from analId, so each analysis has its own
      // option table.
      String sql = getSQLUtil().getChildTableSQL(
    		                                     getSQLUtil().createAOChildTableName(analId),
    		                                     "userdl.select.Analaysis_options"   
                                                ); 
      stmt = getSQLUtil().executeStatement(getSqlConnection(),
                                           sql,
                                           null,
                                           null,
                                           null
                                          );
      startRS = System.currentTimeMillis();
      ResultSet rs = stmt.getResultSet();
      while (rs.next())
      {
        int colNum = 1;
        ID id = getSQLUtil().getIdColumnValue(rs,colNum++);
        String valueString = getSQLUtil().getStringColumnValue(rs,colNum++);
        String showHide = getSQLUtil().getStringColumnValue(rs,colNum++);
        // Only entries flagged S, in any case, are kept. The writer stores every option with S.
        if ("S".equalsIgnoreCase(showHide))
        {
          AnalysisOptionEntry analOptEntry = new AnalysisOptionEntry(
              														 id,
              														 valueString,
              														 showHide
                                                                    );
          analOptEntries.add(analOptEntry);
        }
      }
    }
    catch (SQLException e)
    {
      throw new WarrantyException(ErrorCode.SQL_ERROR,
                                  "Problem fetching analysis options: " + 
                                  analId,
                                  e
                                 );
    }
    finally
    {
      getSQLUtil().closeStatement(stmt);
      // The timing is written even when the query fails. startRS is still -1 if executeStatement
      // threw before it was set.
      long finish = System.currentTimeMillis();
      QueueUtil.writeTimingsToSummaryIndex("SQLTime",-1,startRS,finish);
    }
    return analOptEntries;
  } // readAnalysisOptionEntries
}
