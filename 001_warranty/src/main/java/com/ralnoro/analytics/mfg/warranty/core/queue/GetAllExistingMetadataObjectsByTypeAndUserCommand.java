/*
 * Gathers the project, data selection and analytic report metadata objects, attaches each one's
 * author from a userdl table, and returns the three groups sorted by author. For each type,
 * preProcess queues a fetch task and then packaging tasks. The packaging tasks read the
 * "itrName_AllMetadataObjectsByType" inter-task result, add descriptors keyed by database key to
 * one of three maps, and query the author column. postProcess copies each map's values and sorts
 * them with the locale comparator built in preProcess, so preProcess must run first.
 */
package com.ralnoro.analytics.mfg.warranty.core.queue;

import com.ralnoro.analytics.mfg.queue.JobCommand;
import com.ralnoro.analytics.mfg.queue.jdbc.TaskJdbcSql;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queueapi.client.MiscUtil;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.ReportDescriptor;
import com.ralnoro.analytics.mfg.warranty.dcwebapp.pojo.MetadataObjectDescriptor;
import com.ralnoro.analytics.mfg.warranty.metadata.BaseDocumentSmartObjectStubInterface;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Job on the "warrantyAnalysis" queue; the inner tasks fill the three maps during the run, and
 * only postProcess reads them.
 */
public class GetAllExistingMetadataObjectsByTypeAndUserCommand extends JobCommand {
	
	private Map<String,MetadataObjectDescriptor> projects = new HashMap<String,MetadataObjectDescriptor>();
	/**
	 * Seven packaging tasks fill this map from the same fetched list; a key already present keeps
	 * its first descriptor, so each data selection appears once.
	 */
	private Map<String,MetadataObjectDescriptor> dataSelections = new HashMap<String,MetadataObjectDescriptor>();
	private Map<String,MetadataObjectDescriptor> analyticReports = new HashMap<String,MetadataObjectDescriptor>();
	/**
	 * Null until preProcess builds it from the session's user locale.
	 */
	private MetadataObjectDescriptorComparator metaComparator = null;
	
	
	public GetAllExistingMetadataObjectsByTypeAndUserCommand()
	{
		super(AppCon.getQueueManager(), null, "warrantyAnalysis");
		
	}//end of constructor


	/**
	 * This is where tasks comprising this job should be added.
	 * 
	 * @throws QueuingException
	 */
	protected List<TaskInterface> preProcess() throws QueuingException
	{
		metaComparator = new MetadataObjectDescriptorComparator(this.getUserSession().getUserLocale().toString());
		
		List<TaskInterface> tasks = new ArrayList<TaskInterface>();

		((List)tasks).add(new SafeFetchSmartObjectsByTypeTask(null, ProjectDescriptor.class));
		tasks.add(new PackageProjectsIntoDescriptorsTask("project_workspace", projects));
		
		((List)tasks).add(new SafeFetchSmartObjectsByTypeTask(null, DataFilterDescriptor.class));
		// The fetched list stays in place across these seven tasks, so each queries its own table
		// for the same keys and sets authors only for the rows that table holds.
		tasks.add(new PackageProjectsIntoDescriptorsTask("usr_sfilters", dataSelections));
		tasks.add(new PackageProjectsIntoDescriptorsTask("usr_cfilters", dataSelections));
		tasks.add(new PackageProjectsIntoDescriptorsTask("usr_esc", dataSelections));
		tasks.add(new PackageProjectsIntoDescriptorsTask("usr_psc", dataSelections));
		tasks.add(new PackageProjectsIntoDescriptorsTask("usr_subsetting", dataSelections));
		tasks.add(new PackageProjectsIntoDescriptorsTask("usr_pboc", dataSelections));
		tasks.add(new PackageProjectsIntoDescriptorsTask("usr_sfilters_addon", dataSelections));
		
		((List)tasks).add(new SafeFetchSmartObjectsByTypeTask(null, ReportDescriptor.class));
		tasks.add(new PackageProjectsIntoDescriptorsTask("report_workspace", analyticReports));
		
		return tasks;
		
	}//end of *preProcess()* method


	/**
	 * Returns the project, data selection and analytic report descriptors, each list sorted by author.
	 */
	protected Object postProcess(JobInterface job) throws QueuingException
	{
		List<List<MetadataObjectDescriptor>> descrListOfLists = new ArrayList<List<MetadataObjectDescriptor>>();
		
		List<MetadataObjectDescriptor> projectDescriptors = new ArrayList<MetadataObjectDescriptor>(projects.values());
		Collections.sort(projectDescriptors, metaComparator);
		descrListOfLists.add(projectDescriptors);

		List<MetadataObjectDescriptor> dataSelectionDescriptors = new ArrayList<MetadataObjectDescriptor>(dataSelections.values());
		Collections.sort(dataSelectionDescriptors, metaComparator);
		descrListOfLists.add(dataSelectionDescriptors);
		
		List<MetadataObjectDescriptor> analyticReportDescriptors = new ArrayList<MetadataObjectDescriptor>(analyticReports.values());
		Collections.sort(analyticReportDescriptors, metaComparator);
		descrListOfLists.add(analyticReportDescriptors);
		
		// List positions are fixed: projects, then data selections, then analytic reports.
		return descrListOfLists;
	}
	
	private class SafeFetchSmartObjectsByTypeTask extends FetchSmartObjectsByTypeTask
	{
		public SafeFetchSmartObjectsByTypeTask(JobInterface owningJob, Class dtoClass)
		{
			super(owningJob, dtoClass);
		}
		
		public void doExecute() throws QueuingException
		{
			// Drops the list left by the previous type's fetch before this fetch runs, so the
			// packaging tasks after it read this type's objects.
			this.removeInterTaskResult("itrName_AllMetadataObjectsByType");
			super.doExecute();
		}
	}
	
	private class PackageProjectsIntoDescriptorsTask extends TaskJdbcSql
	{
		private String tableName;
		private Map<String,MetadataObjectDescriptor> objMap;
		
		public PackageProjectsIntoDescriptorsTask(String tableName, Map<String,MetadataObjectDescriptor> objMap)
		{
			super(null, 3);
			this.tableName = tableName;
			this.objMap = objMap;
		}
		
		public String getSql()
		{
			String sql = null;
			try
			{
				StringBuffer sb = new StringBuffer();
				// With keys A1 and B'2 the finished text is: select id, author from
				// userdl.project_workspace where id in ('A1' 'B''2').
				sb.append("select id, author from userdl." + tableName + " where id in (");
				
				// A missing result makes objs null; the resulting exception is wrapped below.
				List objs = (List)getInterTaskResult("itrName_AllMetadataObjectsByType");
				int idCount = 0;
				for (int i=0;i<objs.size();i++)
				{
					BaseDocumentSmartObjectStubInterface swaDocObj = (BaseDocumentSmartObjectStubInterface)objs.get(i);
					String name = swaDocObj.getDescription().trim();
					String dbKey = swaDocObj.getDatabaseKey().trim();
					boolean isShared = swaDocObj.getIsShared();
					idCount++;
					
					MetadataObjectDescriptor descr = new MetadataObjectDescriptor(isShared, dbKey, name);
					// A descriptor is added only if the key is new, so an earlier task's entry,
					// and any author already set on it, is kept.
					if (objMap.get(dbKey)==null)
						objMap.put(dbKey, descr);
					
					// Literals are separated by a single space, with no separator before the
					// first.
					if (i>0)
						sb.append(" ");
					sb.append("'");
					// Double embedded quotes so a key cannot end the literal
					sb.append(dbKey.replace("'", "''"));
					sb.append("'");
				}
				
				// Supplies a literal when the fetch returned nothing, so the IN list is never
				// empty.
				if (idCount==0)
					sb.append("'0'");
				
				sb.append(")");
				
				sql = sb.toString();
			}
			catch (Exception e)
			{
				// Any failure while building the SQL surfaces as an unchecked exception rather
				// than a task error.
				throw new RuntimeException("Failed to form SQL", e);
			}
			
			return sql;
		}//end of *getSql()* method
		
		public void handleResultSet(ResultSet rs)
		{
			try
			{
				while (rs.next()) {
					String id = rs.getString("id").trim();
					String author = rs.getString("author").trim();
					MetadataObjectDescriptor descr = objMap.get(id);
					// A returned id with no descriptor was not among the fetched keys; the
					// exception is caught below.
					if (descr==null)
						throw new IllegalStateException("Failed to find descriptor for already-retrieved metadata object, ID=[" + id + "]");
					else
						descr.setAuthor(author);
				}
			}
			catch (Exception e)
			{
				// The error is recorded on the task instead of thrown, and rows after the failing
				// one are not read.
				this.setExecutionError(e);
			}
		}
		
	}
	
	public class MetadataObjectDescriptorComparator implements Comparator
	{
		private Comparator comparator = null;
		
		public MetadataObjectDescriptorComparator(String locale)
		{
			comparator = MiscUtil.getComparator(locale, true);
		}
		
		public int compare(Object obj1, Object obj2)
		{
			int compareVal = 0;
			
			MetadataObjectDescriptor d1 = (MetadataObjectDescriptor)obj1;
			MetadataObjectDescriptor d2 = (MetadataObjectDescriptor)obj2;
			// Only the author is compared; Collections.sort is stable, so descriptors with equal
			// authors keep the map's unspecified iteration order.
			compareVal = comparator.compare(d1.getAuthor(), d2.getAuthor());
			return compareVal;
		}
	}

}//end of class
