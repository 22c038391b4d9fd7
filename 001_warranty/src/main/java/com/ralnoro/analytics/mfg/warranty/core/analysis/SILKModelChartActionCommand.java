package com.ralnoro.analytics.mfg.warranty.core.analysis;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisResult;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.SILKDataAction;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.SILKDataActionParameter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
  * Command that runs a SILKDataAction against the SILK model associated with the specified
  * analysis. It is implemented as a two-task job: 
  * <ol><li>task that runs the driver stored process with the data action's module and
  *         parameter values</li>
  *     <li>task that reads the resulting SILK model chart from the SAS catalog
  *         and returns it as AnalysisResult via the inter-task results mechanism</li></ol>
 */
public class SILKModelChartActionCommand extends BaseCommand
{
   private ID _analysisId = null;
   private SILKDataAction _action = null;
   private Map<String, String> _stpParams = null;

   /**
    * Construct a new SILKModelChartActionCommand instance with specified attributes.
    * @param si requesting SessionInfo
    * @param analysisId analysis to extract SILK model information from
    * @param action SILKDataAction holding client-specified data action descriptor and parameter values
    */
   public SILKModelChartActionCommand(SessionInfo si, ID analysisId, SILKDataAction action)
   {
      super(si);
      _analysisId = analysisId;
      _action = action;
      _stpParams = new HashMap<String, String>();

      // The module name goes in first under s_module, so a data action parameter with that same
      // name would replace it; a repeated parameter name keeps only its last value.
      _stpParams.put(SILKModelChartStpTask.MODULE_PARAM_NAME, _action.getModule());
      List<SILKDataActionParameter> dataActionParams = _action.getParams();
      final int nParams = dataActionParams.size();
      for(int index=0; index<nParams; index++)
      {
         SILKDataActionParameter p = dataActionParams.get(index);
         // Each value is the parameter's current actual value, formatted by its
         // validator, so the stored process receives the validator's format.
         String pValue = p.getValidator().formatValue(p.getCurrentValue().getActualValue());
         _stpParams.put(p.getName(), pValue);
      }
   }

   /**
    * The order matters: the stored process task must run before the catalog read task, which picks
    * up the chart the first one produced.
    */
   protected List<TaskInterface> preprocess() throws WarrantyException
   {
      List<TaskInterface> tasks = new ArrayList<TaskInterface>(2);
      tasks.add(new SILKModelChartStpTask(getSessionInfo(), _stpParams));
      tasks.add(new ReadSILKModelChartFromSASCatalogTask(getSessionInfo(), _analysisId, _action));
      return tasks;
   }

   protected Object postprocess(final JobInterface job) throws WarrantyException
   {
      AnalysisResult result = null;
      try
      {
         // The catalog read task publishes its result under this name, and it is returned as is. A
         // QueuingException is rethrown as a WarrantyException with the cause kept.
         result = (AnalysisResult)job.getInterTaskResult("itcSASCatalog");
      }
      catch (QueuingException e)
      {
         e.printStackTrace();
         throw new WarrantyException("Failed to retrieve results in postprocess",e);
      }
      return result;
   }
}
