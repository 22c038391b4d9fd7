package com.ralnoro.analytics.mfg.warranty.core.analysis;

import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.AnalysisOptionMetadataReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataCache;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldHolder;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.Tree;

import java.sql.Connection;

/**
 * Retrieves metadata used for creating the analysis options.<p>
 *
 * Upon execution of this task, the inter-task result for {@link Analysis} must be present in the owning {@link com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface}.
 * The final results is an instance of {@link InputFieldHolder} that is populated with all the valid {@link InputFieldInfoGroup}s and {@link InputFieldInfo}s, and
 * also includes the users analysis options previous input field value settings.
 *
 * @see InputFieldHolder
 * @see InputFieldInfo
 *
 */
public class FetchAnalysisOptionsHolderTask extends BaseSqlTask
{

  /**
   * @param si
   */
  public FetchAnalysisOptionsHolderTask(SessionInfo si)
  {
    super(si);
  }

  /* (non-Javadoc)
   * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask#doExecute(java.sql.Connection)
   */
  protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException
  {
    Analysis anal = (Analysis)getInterTaskResult( Analysis.class.getName(), false );
    InputFieldHolder holder = new InputFieldHolder();

    // A missing or inaccessible analysis yields an empty holder rather than an error.
    if( anal != null && anal.isAccessible() )
    {
        // The caching flag is read on each execution, so the reader follows the current cache
        // setting.
        AnalysisOptionMetadataReader reader = new AnalysisOptionMetadataReader( getSQLUtil(), dbx );

      // read the analysis option group and input field data
        Tree groups = reader.readAnalysisOptionGroups( MetadataCache.isCachingActive() );

      // prune away from the analysis option groups hierarchy any empty groups those (no members)
        InputFieldHolder.removeEmptyGroups( groups, anal.getInputFields() );

      // load the analysis option data
        holder.setGroups( groups );
        // Members are the same field list the groups were pruned against, so groups and members
        // stay consistent.
        holder.setMembers( anal.getInputFields() );
    }

    return holder;
  }
}
