/*
 * Reads one or several analysis records through a single SQL task run in a job. The single-id
 * constructor makes the task return one Analysis or null, while the list constructor makes it
 * return the reader's whole list. Both constructors reject null input, and the list constructor
 * also rejects an empty list. preprocess passes the task to the job and forgets it. postprocess
 * returns the job's itcSqlResult inter-task value, so callers cast the result according to which
 * constructor they used.
 */
package com.ralnoro.analytics.mfg.warranty.core.analysis;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.analysis.AnalysisReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataCache;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Command that contains an SQL task to fetch an Analysis.
 *
 * <pre>
 * FetchAnalysisRecordCommand cmd = new FetchAnalysisRecordCommand( si, analId );
 * ...
 * DefaultJobImpl job = new DefaultJobImpl();
 * cmd.setOwningJob( job );
 * cmd.preprocess();
 * JobRunner jr = JobRunnerFactory.getDefaultJobRunner();
 * jr.setJob( job );
 * jr.run();
 *
 * Analysis anal = (Analysis)cmd.getResult();
 * </pre>
 *
 * @see Analysis
 *
 */
public class FetchAnalysisRecordCommand extends BaseCommand
{
  // private member data
  private FetchAnalysisRecordTask _task = null;

  public FetchAnalysisRecordCommand( SessionInfo si, ID analId )
  {
    super( si );
    // Failing here keeps the task from running with neither field set, which would pass a null
    // list to the reader.
    if( analId == null )
      throw new IllegalArgumentException( "null analId" );

    _task = new FetchAnalysisRecordTask( getSessionInfo(), analId );
  }

  public FetchAnalysisRecordCommand( SessionInfo si, List analIds )
  {
    super( si );
    if( analIds == null || analIds.isEmpty() )
      throw new IllegalArgumentException( "null or emtpy analIds" );

    // create the task
    _task = new FetchAnalysisRecordTask( getSessionInfo(), analIds );
  }

  /**
   * Wrap the SQL task in a list and set it, then set the underlying task instance to null.
   */
  protected List preprocess() throws WarrantyException
  {
    // Call this only once: it hands over _task and then clears it.
    ArrayList tasks = new ArrayList(1);
    tasks.add( _task );
    _task = null; // release

    return tasks;
  }

  protected Object postprocess( JobInterface job ) throws WarrantyException
  {
    Object result = null;

    try
    {
      // The type depends on the constructor: an Analysis or null for a single id, or a List for
      // several ids.
      result = job.getInterTaskResult( "itcSqlResult" );
    }
    catch( QueuingException e )
    {
      throw new WarrantyException( "Failed to retrieve results in postprocess", e );
    }

    return result;
  }

  /**
   * Exactly one of the two fields is set, chosen by the constructor. doExecute tests _analId first
   * to pick the mode.
   */
  static class FetchAnalysisRecordTask extends BaseSqlTask
  {
    private ID _analId = null;
    private List _analIds = null;

    public FetchAnalysisRecordTask( SessionInfo si, ID analId )
    {
      super( si );
      _analId = analId;
    }

    public FetchAnalysisRecordTask( SessionInfo si, List analIds )
    {
      super( si );
      _analIds = analIds;
    }

    protected Object doExecute( Connection dbx ) throws WarrantyException
    {
      AnalysisReader reader = new AnalysisReader( getSQLUtil(), dbx );
      // Single-id mode wraps the id in a one-element list so the same reader call serves both
      // modes, then unwraps it. For example, id X read as [recX] returns recX, while a null or
      // empty list returns null.
      if( _analId != null )
      {
        ArrayList analIds = new ArrayList(1);
        analIds.add( _analId );

        // Whether the metadata cache is active is checked each time the task executes, not when it
        // is constructed.
        List analyses = reader.readAnalysisRecords( analIds, MetadataCache.isCachingActive() );
        if( analyses != null && !analyses.isEmpty() )
          return analyses.get(0);
        else
          return null;
      }
      else
        return reader.readAnalysisRecords( _analIds, MetadataCache.isCachingActive() );
    }
  }
}
