/*
 * Imitates an analytic stored-process run using only database reads and writes. It first loads the
 * analysis named by the run context, then that analysis's data filter. Either one missing raises
 * NO_SUCH_OBJECT_ERROR. If the filter has a data source, it compares the source's ETL refresh date
 * with the date stored on the filter. When the filter is empty or out of date, it writes new
 * refresh dates, a random subset size and the next three-digit version. Finally it stores the
 * analysis with status ERROR or READY, as Configuration decides for that analysis type.
 */
package com.ralnoro.analytics.mfg.warranty.core.analysis;

import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.analysis.AnalysisReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.analysis.AnalysisWriter;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisStatus;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSource;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.FilterSubsetProducer;

import java.sql.Connection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

/**
 * Task to imitate execution of analytic stored process. Nothing of value is accomplished in this task; it
 * pseudo-refreshes the analysis' data filter if needed and sets the analysis status to [Ready], or to [Error]
 * for analysis types configured to error out.
 */
public class StubOutAnalyticStoredProcessTask extends BaseSqlTask
{
   private AnalysisRunContextInterface _context;

   public StubOutAnalyticStoredProcessTask(SessionInfo si, AnalysisRunContextInterface context)
   {
      super(si);
      _context = context;
   }

   AnalysisRunContextInterface getContext()
   {
      return _context;
   }

   public boolean assignInfoMapForSecurity()
   {
      return true;
   }
   
   protected Object doExecute(Connection dbx) throws WarrantyException
   {
      try
      {
         AnalysisReader analReader = new AnalysisReader(getSQLUtil(), dbx);
         Analysis analysis = analReader.readAnalysis(_context.getAnalysisId());
         // A missing analysis stops the task before any filter or status work is done, so nothing
         // is written.
         if (analysis == null)
         {
            throw new WarrantyException(ErrorCode.NO_SUCH_OBJECT_ERROR, "analysis: " + _context.getAnalysisId());
         }

         DataFilterReader filterReader = new DataFilterReader(getSQLUtil(), dbx);
         DataFilter f = filterReader.readDataFilter(analysis.getDataFilterId());
         if (f == null)
         {
            throw new WarrantyException(ErrorCode.NO_SUCH_OBJECT_ERROR, "filter: " + analysis.getDataFilterId());
         }

         Set dataSources = f.getDataSources();
         DataSource dataSource;
         // A filter with no data sources skips the refresh step entirely and goes straight to the
         // status update. Only the first source the iterator returns is used, so with several
         // sources the choice depends on the Set's iteration order.
         if (!dataSources.isEmpty())
         {
            Iterator itr = dataSources.iterator();
            dataSource = (DataSource)itr.next();
            MetadataReader metaReader = new MetadataReader(getSQLUtil(), dbx);
            Date warehouseRefreshDate = metaReader.getWarehouseRefreshDate(dataSource.getId());
            // Both dates are keyed by the chosen source's id. The ETL date decides the refresh
            // below, and the warehouse date is only copied onto the filter.
            Date etlRefreshDate = metaReader.getETLRefreshDate(dataSource.getId());

            // pseudo refresh the filter if it has just been created or if the etl is newer
            if ((((FilterSubsetProducer)f).getSize() == 0) || (etlRefreshDate.compareTo(((FilterSubsetProducer)f).getETLRefreshDate()) > 0))
            {
               ((FilterSubsetProducer)f).setWarehouseRefreshDate(warehouseRefreshDate);
               ((FilterSubsetProducer)f).setETLRefreshDate(etlRefreshDate);
               ((FilterSubsetProducer)f).setSize(generatePseudoFilterSubsetSize());
               ((FilterSubsetProducer)f).setFilterSubsetVersion(nextVersion(((FilterSubsetProducer)f).getFilterSubsetVersion()));
               DataFilterWriter filterWriter = new DataFilterWriter(getSQLUtil(), dbx);
               // Passing an empty set means no filter smart objects are reported as deleted by
               // this save.
               final HashSet deletedFilterSmartObjectInfo = new HashSet();
               filterWriter.saveDataFilterDefinitionChanges(f, deletedFilterSmartObjectInfo);
            }
         }

         // The status choice is independent of the filter step, so an analysis can be marked ERROR
         // even after its filter was pseudo-refreshed.
         if (Configuration.isErrorOutAnalysisType(analysis))
         {
            analysis.setStatus(AnalysisStatus.ERROR);
         }
         else
         {
            analysis.setStatus(AnalysisStatus.READY);
         }

         AnalysisWriter analWriter = new AnalysisWriter(getSQLUtil(), dbx);
         analWriter.updateAnalysisRecord(analysis);
      }
      catch (WarrantyException e)
      {
         // The exception is printed and then rethrown unchanged, so the caller still receives the
         // original error code.
         System.err.println(" ** Problem in StubOutAnalysisRunTask.doExecute");
         e.printStackTrace();
         throw e;
      }

      // No inter-task result is produced; the task's work is the two database updates above.
      return null;
   }

   /**
    * Pads the incremented number to at least three digits. For example, null gives "001", "007"
    * gives "008", and "099" gives "100". From "999" the result is "1000", because padding only
    * adds digits and never limits the width. A non-numeric version makes Integer.parseInt throw
    * NumberFormatException.
    */
   private String nextVersion(String version)
   {
      if (version==null)
         return "001";

      int v=Integer.parseInt(version);
      v++;
      StringBuffer sb=new StringBuffer();
      if(v<10)
         sb.append("00");
      else if (v<100)
         sb.append("0");
      sb.append(v);
      return sb.toString();
   }
   
   /**
    * A single generator is shared by all instances. It is created lazily on the first call and
    * seeded with the current time, and the method is synchronized so that concurrent first calls
    * create only one generator.
    */
   private static Random _pseudoFilterSubsetSizeGenerator = null;
   public static synchronized int generatePseudoFilterSubsetSize()
   {
      if (_pseudoFilterSubsetSizeGenerator==null)
      {
         _pseudoFilterSubsetSizeGenerator=new Random(System.currentTimeMillis());
      }
   //
   // pseudo algorithm for demo purposes:
   // a drawn 1 returns 500000,
   // any other draw returns draw * 1 000 000 (0 - 100 000 000)
   //
      int size=_pseudoFilterSubsetSizeGenerator.nextInt(101); // 0-100
      // nextInt(101) draws from 0 to 100 inclusive. A draw of 1 becomes 500000, and every other
      // draw is multiplied by one million. The possible sizes are therefore 0, 500000, 2000000,
      // 3000000, and so on up to 100000000. A draw of 0 leaves the size at 0, so the next run will
      // pseudo-refresh the filter again.
      if (size==1)
      {
         size = 500000;
      }
      else
      {
         // The largest result, 100 × 1000000 = 100000000, fits in an int without overflow.
         size = size * 1000000;
      }
      return size;
   }
}
