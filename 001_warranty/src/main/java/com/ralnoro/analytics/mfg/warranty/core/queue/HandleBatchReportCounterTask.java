package com.ralnoro.analytics.mfg.warranty.core.queue;

import com.ralnoro.analytics.mfg.queue.jdbc.TaskJdbcSql;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;

import java.sql.ResultSet;

/**
 * Task that reads or decrements the auto-update counter of the owning job's analysis.
 */
public class HandleBatchReportCounterTask extends TaskJdbcSql {

   /**
    * The name used in inter-task results to retrieve the analysis' counter value.
    */
   private static final String ITRNAME_CURRENT_COUNTER_FOR_ANALYSIS = "itrCurrentCounterFromAnalysis";
   /**
    * True reads the counter. False writes the decremented or reset value.
    */
   private boolean _selectCounter;
   private String _analysisId;


   /**
    * Constructor for this task.
    * 
    * @param owningJob The job that owns this task.
    * @param selectCounter When <code>true</code>, this task's execution will retrieve the analysis' counter value.
    *        When <code>false</code>, this task's execution will decrement the analysis' counter value, or reset it
    *        and turn off auto-update when it has reached 1.
    */
   public HandleBatchReportCounterTask(JobInterface owningJob, boolean selectCounter) {
      super(owningJob, 3);

      _selectCounter = selectCounter;
   }

   /**
    * @see com.ralnoro.analytics.mfg.queue.jdbc.TaskJdbcSql#getSql()
    */
   @Override
   public String getSql() {
      String sql = null;
      try {
         // The analysis id is the owning job's subject id. It is kept for the error message in
         // handleResultSet.
         _analysisId = getOwningJob().getSubjectId();
         if (_selectCounter) {
            sql = "select counter from " + Configuration.USERDL_SCHEMA.getValue() + ".analysis where id = \"" +
                  escapeId(_analysisId) + "\"";
         } else {
            // Decrement mode relies on a select-mode run having stored the counter in inter-task
            // results first.
            Integer counter = (Integer) getInterTaskResult(ITRNAME_CURRENT_COUNTER_FOR_ANALYSIS);
            if (counter == null) {
               throw new IllegalStateException("Failed to find expected analysis row counter value in inter-task results");
            }
            // The stored value, not the live column, decides the update. For example, 3 becomes 2,
            // while 1 is reset to the configured AUTO_UPDATE_COUNTER and auto_update is set to
            // 'N'.
            if (counter.intValue() == 1) {
               sql = "update " + Configuration.USERDL_SCHEMA.getValue() + ".analysis set counter = " +
                     Configuration.AUTO_UPDATE_COUNTER.getNumericValue() + ", auto_update = 'N' where id = \"" +
                     escapeId(_analysisId) + "\"";
            } else {
               sql = "update " + Configuration.USERDL_SCHEMA.getValue() +
                     ".analysis set counter = counter - 1 where id = \"" + escapeId(_analysisId) + "\"";
            }
         }
      } catch (Exception e) {
         // On any failure the error is recorded on the task and null SQL is returned.
         setExecutionError(e);
      }
      return sql;
   }

   /**
    * @see com.ralnoro.analytics.mfg.queue.jdbc.TaskJdbcSql#handleResultSet(java.sql.ResultSet)
    */
   @Override
   public void handleResultSet(ResultSet rs) {
      try {
         if (rs.next()) {
            // Only the first column of the first row is read.
            int counter = rs.getInt(1);
            insertInterTaskResult(ITRNAME_CURRENT_COUNTER_FOR_ANALYSIS, new Integer(counter));
         } else {
            throw new IllegalStateException("Failed to find analysis with id=" + _analysisId);
         }
      } catch (Exception e) {
         setExecutionError(e);
      }
   }

   /**
    * @see com.ralnoro.analytics.mfg.queue.jdbc.TaskJdbcSql#handleUpdateCount(int, int)
    */
   @Override
   public void handleUpdateCount(int updateCount, int retryCount) {
   }

   /**
    * Doubles double quotes so the id stays inside the quoted literal.
    */
   private static String escapeId(String id) {
      return id != null ? id.replace("\"", "\"\"") : id;
   }
}
