/*
 * Writes analyses to the ANALYSIS table and writes each analysis's options to a child table whose
 * name is derived from the analysis ID. persistAnalysis and updateAnalysis write the options first
 * and then insert or update the main row. The options step creates the child table and inserts one
 * row per option, reusing a single prepared statement across the rows. The other update methods
 * each change only a few ANALYSIS columns, and the single-ID overloads wrap the ID in a
 * one-element list and delegate to the list versions. SQL is chosen by statement keys passed to
 * SQLUtil, an SQLException is rethrown as a WarrantyException with SQL_ERROR, and statements are
 * closed in finally blocks.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.analysis;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.DomainObjectHandler;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.OptionsTableEntry;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisOption;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisStatus;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.AnalysisBatchType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AnalysisWriter extends DomainObjectHandler
{
  /**
   * @param sqlUtil
   * @param dbx
   */
  public AnalysisWriter(final SQLUtil sqlUtil,final Connection dbx)
  {
    super(sqlUtil,dbx);
    return;
  } // AnalysisWriter
  
  /**
   * Persists the analysis.
   * 
   * @param anal            the analysis
   * 
   * @throws WarrantyException
   */
  public void persistAnalysis(final Analysis anal) throws WarrantyException
  {
    // A null analysis ID is rejected before any SQL runs, because both the child table name and
    // the row key come from it.
    if (anal==null || anal.getAnalysisId()==null)
    {
      throw new IllegalArgumentException("null analysis or id");
    }
    // The options are written before the ANALYSIS row, so if writing them throws, no ANALYSIS row
    // is inserted. If getInputFields() is null, persistAnalysisOptions returns at once: the row is
    // still inserted, but no child table is created here.
    persistAnalysisOptions(anal.getAnalysisId(), anal.getInputFields());
    Statement stmt = null;
    try 
    {
      // The child table name is stored in the ANALYSIS row. It comes from the same
      // createAOChildTableName call that persistAnalysisOptions and readAnalysisOptionEntries use,
      // so the row and the option rows point at the same table.
      String analOptTableName = 
        getSQLUtil().createAOChildTableName(anal.getAnalysisId());
      // The order of this array must match the placeholder order of the "userdl.insert.ANALYSIS"
      // statement. The primitive size and counter are boxed so they fit the Object array.
      stmt =  
        getSQLUtil().executeStatement(getSqlConnection(),
                                      "userdl.insert.ANALYSIS",
                                      new Object[] {
                                        anal.getAnalysisId(),
                                        anal.getCreatedDate(),
                                        anal.getModifiedDate(),
                                        anal.getAnalysisType(),
                                        anal.getWarrantyType(),
                                        anal.getExecutionType(),
                                        anal.getStatus(),
                                        anal.getDataFilterId(),
                                        analOptTableName,
                                        new Double(anal.getSize()),
                                        anal.getAutoUpdateType(),
                                        new Integer(anal.getAutoUpdateCounter()),
                                        anal.getPreviousInstanceId(),
                                        anal.getBatchType(),
                                        anal.getLocale()
                                      },
                                      null,
                                      null
                                     );      
    }
    catch (SQLException e)
    {
      // Only the analysis ID goes into the message, and the SQLException is kept as the cause.
      throw new WarrantyException(ErrorCode.SQL_ERROR,
                                  "Problem saving analysis: " + anal.getAnalysisId(),
                                  e
                                 );
    }
    finally
    {
      getSQLUtil().closeStatement(stmt);
    }
    return;
  } // persistAnalysis
  
  /**
   * Adds option rows through persistAnalysisOptions, which issues no delete of its own, and then
   * rewrites only the columns that updateAnalysisRecord covers.
   */
  public void updateAnalysis(final Analysis anal) throws WarrantyException
  {
    if (anal==null || anal.getAnalysisId()==null)
    {
      throw new IllegalArgumentException("null analysis or id");
    }
    persistAnalysisOptions(anal.getAnalysisId(), anal.getInputFields());
    updateAnalysisRecord(anal);
    return;
  } // updateAnalysis
  
  /**
   * Changes only the modified date, status, auto-update type and locale. The ID comes last in the
   * array because it feeds the statement's key condition. The created date, types, size, counter
   * and previous instance are left unchanged.
   */
  public void updateAnalysisRecord(final Analysis anal) throws WarrantyException
  {
    if (anal==null || anal.getAnalysisId()==null)
    {
      throw new IllegalArgumentException("null analysis or id");
    }
    
    Statement stmt = null;
    try 
    {
  	  
      stmt =  
        getSQLUtil().executeStatement(getSqlConnection(),
                                      "userdl.update.ANALYSIS",
                                      new Object[] {
                                        anal.getModifiedDate(),
                                        anal.getStatus(),
                                        anal.getAutoUpdateType(),
                                        anal.getLocale(),
                                        anal.getAnalysisId()
                                      },
                                      null,
                                      null
                                     );      
    }
    catch (SQLException e)
    {
      // The message builds its text from the whole analysis object, not just its ID.
      throw new WarrantyException(ErrorCode.SQL_ERROR,
                                  "Problem updating analysis: " + anal,
                                  e
                                 );
    }
    finally
    {
      getSQLUtil().closeStatement(stmt);
    }
    return;
  }  // updateAnalysisRecord
  
  /**
   * After a copy, only the auto-update type, the auto-update counter and the locale are set.
   * Status and dates are left unchanged, and the options are not touched.
   */
  public void updateAnalysisAfterCopy(final Analysis anal) throws WarrantyException
  {
    if (anal==null || anal.getAnalysisId()==null)
    {
      throw new IllegalArgumentException("null analysis or id");
    }
    
    Statement stmt = null;
    try 
    {
      stmt =  
        getSQLUtil().executeStatement(getSqlConnection(),
                                      "userdl.update.ANALYSISAFTERCOPY",
                                      new Object[] {
                                        anal.getAutoUpdateType(),
                                        new Integer(anal.getAutoUpdateCounter()),
                                        anal.getLocale(),
                                        anal.getAnalysisId()
                                      },
                                      null,
                                      null
                                     );      
    }
    catch (SQLException e)
    {
      throw new WarrantyException(ErrorCode.SQL_ERROR,
                                  "Problem updating analysis: " + anal,
                                  e
                                 );
    }
    finally
    {
      getSQLUtil().closeStatement(stmt);
    }
    return;
  } // updateAnalysisAfterCopy  

  /**
   * Populates (without removing any previous options) the
   * analysis options for the specified analysis.
   * 
   * @param analId      the analysis ID
   * @param options     the options (if null, no action is taken)
   * 
   * @throws WarrantyException
   */
  protected void persistAnalysisOptions(
                       final ID analId,
                       final List options
                       )
    throws WarrantyException
  {
    // Null options skip everything, including creating the table. An empty list still runs the
    // create statement but inserts no rows.
    if (options==null)
    {
      return;
    }
    Statement stmt = null;
    // The one-element array lets executeInsertAnalysisOptionStatement create the prepared
    // statement on its first call and hand it back for the following rows. The finally block
    // closes whatever statement ended up in the holder.
    PreparedStatement[] insertAnalysisOptionStmtHolder = new PreparedStatement[1];
    try
    {
      String sql = getSQLUtil().getChildTableSQL(
                                                 getSQLUtil().createAOChildTableName(analId),
                                                 "userdl.create.Analaysis_options"   
                                                ); 
      // Runs the create statement built from the child table name and the
      // "userdl.create.Analaysis_options" key. This runs before any insert, so the inserts below
      // have a table to write into.
      stmt = getSQLUtil().executeStatement(
                                             getSqlConnection(),
                                             sql,
                                             null,
                                             null,
                                             null
                                            );
      // The create statement is closed at once and then set to null, so the finally block does not
      // close it a second time.
      getSQLUtil().closeStatement(stmt);
      stmt = null;
      int nFields = options.size();
      for (int i=0; i<nFields; i++)
      {
        // The list is raw, so each element must be an AnalysisOption. Any other element throws
        // ClassCastException, which is not caught here and so is not wrapped in a
        // WarrantyException.
        AnalysisOption option = (AnalysisOption) options.get(i);
        executeInsertAnalysisOptionStatement(analId,
                                             option,
                                             insertAnalysisOptionStmtHolder
                                            );
      }
    }
    catch (SQLException e)
    {
      throw new WarrantyException(ErrorCode.SQL_ERROR,
                                  "Problem saving analysis options: " + analId,
                                  e
                                 );
    }
    finally
    {
      getSQLUtil().closeStatement(stmt);
      getSQLUtil().closeStatement(insertAnalysisOptionStmtHolder[0]);
    }    
    return;
  } // persistAnalysisOptions
  
  /**
   * Performs an SQL INSERT on an ANALYSIS_OPTION table row.
   * The prepared statement is created on first use and kept
   * in the holder for reuse.
   * 
   * @param analId         the analId
   * @param option         the option
   * @throws SQLException
   */
  private void executeInsertAnalysisOptionStatement(
                  final ID analId,
                  final AnalysisOption option,
                  final PreparedStatement[] insertAnalysisOptionStmtHolder
                  ) throws SQLException
  {
    // Before storing, OptionsTableEntry converts the current values according to the option's
    // type, and the converted list is what gets written.
    List values = option.getCurrentValues();
    values = 
      OptionsTableEntry.handleStoringInputFieldValues(
    		                                         option.getType(),
    		                                         values
                                                     );
    // Each row holds the option ID, the option name, the converted values and "S".
    // readAnalysisOptionEntries keeps only rows whose flag equals "S", ignoring case, so every row
    // written here is read back as a shown entry.
    Object[] args = new Object[] {
        option.getId(),
        option.getName(),
        values,
        "S"
    };
    // The first call builds the statement from the child table's insert SQL and runs it with this
    // option's values. Later calls re-run the held statement with new values. Example: with three
    // options, the first builds and runs the statement and the second and third reuse it.
    if (insertAnalysisOptionStmtHolder[0]==null)
    {
      String sql = getSQLUtil().getChildTableSQL(
              getSQLUtil().createAOChildTableName(analId),
              "userdl.insert.Analaysis_options"   
             ); 
      insertAnalysisOptionStmtHolder[0] =
        getSQLUtil().executePreparedStatement(getSqlConnection(),
                                               sql,
                                               args,
                                               null,
                                               null,
                                               false
                                              );
    }
    else
    {
      getSQLUtil().executePreparedStatement(
                                             insertAnalysisOptionStmtHolder[0],
                                             args,
                                             null
                                            );
    }
    return;
  } // executeInsertAnalysisOptionStatement
    
  /**
   * Updates the status of the specified analysis along with
   * the status's date and locale.  If the date is null,
   * then the date is not changed.  If the locale is null,
   * then the locale is not changed.  A locale requires a date.
   * 
   * @param analId            the analysis ID
   * @param newStatus         the new status
   * @param date              the new date (optional)
   * @param locale            the locale of the server node on which 
   *                          the update is being performed
   *                          (optional)
   * @throws WarrantyException
   */
  public void updateAnalysisStatus(
                                   final ID analId,
                                   final AnalysisStatus newStatus,
                                   final Date date,
                                   final Locale locale
                                  ) throws WarrantyException
  {
    // The ID is not checked here. The list overload validates it, so a null or non-analysis ID
    // throws IllegalArgumentException there.
    List<ID> analIds = new ArrayList<ID>(1);
    analIds.add(analId);
    updateAnalysisStatus(analIds,newStatus,date,locale);
    return;
  } // updateAnalysisStatus
  
  /**
   * <p>Updates the status of the specified analyses along with
   * the status's date and locale.  If the date is null,
   * then the date is not changed.  If the locale is null,
   * then the locale is not changed.  A locale requires a date.</p>
   * 
   * <p>The status of <b>all</b> of the specified analyses is set to 
   * the <em>newStatus</em>.</p>
   * 
   * @param analysisIds       the analysis IDs
   * @param newStatus         the new status
   * @param date              the new date (optional)
   * @param locale            the locale of the server node on which
   *                          the update is being performed  (optional)
   * @throws WarrantyException
   */
  public void updateAnalysisStatus(
                                   final List analysisIds,
                                   final AnalysisStatus newStatus,
                                   final Date date,
                                   final Locale locale
                                  ) throws WarrantyException
  {
    // Every ID is checked before any SQL runs, so one bad entry stops the whole update. Because
    // the list is raw, an element that is not an ID throws ClassCastException in the cast.
    if (analysisIds==null)
    {
      throw new IllegalArgumentException("null analIds");
    }
    {
      int len = analysisIds.size();
      for (int i=0; i<len; i++)
      {
        ID id = (ID) analysisIds.get(i);
        if (id==null || !IDHelper.isAnalysisId(id))
        {
          throw new IllegalArgumentException("invalid analysisIds: " + analysisIds);
        }
      }
    }
    // A locale is accepted only together with a date, which matches the statement keys below:
    // there is a status-and-locale form only when a date is also present.
    if (locale!=null && date==null)
    {
      throw new IllegalArgumentException("updateAnalysisStatus needs date if locale is provided");
    }
    Statement stmt = null;
    try 
    {
      // The non-null arguments pick the statement. A locale sets the status, date and locale. A
      // date alone sets the status and date. Neither sets only the status. Example: a date with a
      // null locale runs STATUS_AND_DATE with {newStatus, date}. In every case the whole ID list
      // is passed as the single parameter of the IN condition.
      if (locale!=null)
      {
        stmt = getSQLUtil().executeStatement(
                                             getSqlConnection(),
                                             "userdl.update.ANALYSIS.STATUS_DATE_AND_LOCALE",
                                             new Object[] {
                                               newStatus,
                                               date,
                                               locale
                                             },
                                             "userdl.where.ID.in",
                                             new Object[] {analysisIds}
                                            ); 
      }
      else if (date!=null)
      {
        stmt = getSQLUtil().executeStatement(
        		                             getSqlConnection(),
                                             "userdl.update.ANALYSIS.STATUS_AND_DATE",
                                             new Object[] {
                                                 newStatus,
                                                 date
                                             },
                                             "userdl.where.ID.in",
                                             new Object[] {analysisIds}
                                            );
      }
      else
      {
        stmt = getSQLUtil().executeStatement(
                getSqlConnection(),
                "userdl.update.ANALYSIS.STATUS",
                new Object[] {
                    newStatus
                },
                "userdl.where.ID.in",
                new Object[] {analysisIds}
               ); 
      }
    }
    catch (SQLException e)
    {
      // The message lists every requested ID, because the whole batch shares one statement.
      throw new WarrantyException(ErrorCode.SQL_ERROR,
                                  "Problem updating analysis status: " + analysisIds,
                                  e
                                 );
    }
    finally
    {
      getSQLUtil().closeStatement(stmt);
    }
    return;
  } // updateAnalysisStatus
  
  /**
   * Updates the batch status type of the specified analysis.
   * If <em>newBatchType</em> is null, then the batch type 
   * is set to null.
   * 
   * @param analId            the analysis ID
   * @param newBatchType      the new batch status type
   * @throws WarrantyException
   */
  public void updateAnalysisBatchType(
                                   final ID analId,
                                   final AnalysisBatchType newBatchType
                                  ) throws WarrantyException
  {
    // Validation is left to the list overload, which rejects a null or non-analysis ID.
    List<ID> analIds = new ArrayList<ID>(1);
    analIds.add(analId);
    updateAnalysisBatchType(analIds,newBatchType);
    return;
  } // updateAnalysisBatchType
  
  /**
   * <p>Updates the batch status type of the specified analyzes.
   * If <em>newBatchType</em> is null, then the batch type 
   * is set to null.</p>
   * 
   * @param analysisIds       the analysis IDs
   * @param newBatchType      the new batch status type
   * @throws WarrantyException
   */
  public void updateAnalysisBatchType(
                                   final List analysisIds,
                                   final AnalysisBatchType newBatchType
                                  ) throws WarrantyException
  {
    // Every ID is validated before the update, as in updateAnalysisStatus.
    if (analysisIds==null)
    {
      throw new IllegalArgumentException("null analIds");
    }
    {
      int len = analysisIds.size();
      for (int i=0; i<len; i++)
      {
        ID id = (ID) analysisIds.get(i);
        if (id==null || !IDHelper.isAnalysisId(id))
        {
          throw new IllegalArgumentException("invalid analysisIds: " + analysisIds);
        }
      }
    }
    Statement stmt = null;
    try 
    {
      // A null newBatchType is passed through unchanged as the only SET value, so the batch type
      // of every listed analysis is cleared.
      stmt = getSQLUtil().executeStatement(
                                           getSqlConnection(),
                                           "userdl.update.ANALYSIS.BATCHTYPE",
                                           new Object[] {
                                             newBatchType
                                           },
                                           "userdl.where.ID.in",
                                           new Object[] {analysisIds}
                                          ); 
    }
    catch (SQLException e)
    {
      throw new WarrantyException(ErrorCode.SQL_ERROR,
                                  "Problem updating analysis batch type: " + analysisIds,
                                  e
                                 );
    }
    finally
    {
      getSQLUtil().closeStatement(stmt);
    }
    return;
  } // updateAnalysisBatchType
  
}
