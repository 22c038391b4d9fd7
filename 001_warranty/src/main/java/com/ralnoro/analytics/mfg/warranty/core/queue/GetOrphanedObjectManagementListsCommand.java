package com.ralnoro.analytics.mfg.warranty.core.queue;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.task.TaskJava;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.filter.DataFilterAttributeFilter;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterDescriptorReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project.ProjectReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.report.ReportDescriptorReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.WorkspaceFlag;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.queue.client.OrphanedDataHeader;
import com.ralnoro.analytics.mfg.warranty.coreapi.queue.client.OrphanedDataItem;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.ReportDescriptor;
import com.ralnoro.analytics.mfg.warranty.metadata.BaseDocumentSmartObjectStubInterface;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Compares metadata objects with domain objects of each type and collects those found on only one side.
 */
public class GetOrphanedObjectManagementListsCommand extends BaseCommand
{
	/**
	 * Result name under which the shared header list is published; the first diff task inserts it.
	 */
	private static final String ITRNAME_FINALIZED_DIFF_LISTS = "itrName_FinalizedDiffLists";
	/**
	 * All three domain reading tasks publish under this one name, and each diff task removes it
	 * before the next type is read.
	 */
	private final String ITRNAME_DOMAIN_OBJECTS = "itrName_DomainObjects";


	/**
	 * The list of fully-populated headers, which is what this job returns.
	 */
	private List _headers = new ArrayList();


	protected GetOrphanedObjectManagementListsCommand(SessionInfo si)
	{
		super(si, false, true, ITRNAME_FINALIZED_DIFF_LISTS);
	}


	/**
	 * Each type needs its fetch, then its domain read, then its diff, in this order. The diff
	 * consumes both results and removes them, so the next group starts clean.
	 */
	protected List preprocess() throws WarrantyException
	{
		List tasks = new ArrayList();
		tasks.add(new FetchSmartObjectsByTypeTask(null, ProjectDescriptor.class));
		tasks.add(new GetProjectDescriptorsTask(this.getSessionInfo()));
		tasks.add(new FigureOutDiffsTask(null, "orphanedData.projectMetadataObjects.txt", "orphanedData.projectDomainObjects.txt", "WarrantyProject"));
		
		tasks.add(new FetchSmartObjectsByTypeTask(null, DataFilterDescriptor.class));
		tasks.add(new GetDataSelectionDescriptorsTask(this.getSessionInfo()));
		tasks.add(new FigureOutDiffsTask(null, "orphanedData.dataSelectionMetadataObjects.txt", "orphanedData.dataSelectionDomainObjects.txt", "WarrantyDataSelectionDefinition"));
		
		tasks.add(new FetchSmartObjectsByTypeTask(null, ReportDescriptor.class));
		tasks.add(new GetReportDescriptorsTask(this.getSessionInfo()));
		tasks.add(new FigureOutDiffsTask(null, "orphanedData.reportMetadataObjects.txt", "orphanedData.reportDomainObjects.txt", "WarrantyAnalyticReportDefinition"));
		
		return(tasks);
	}//end of *preprocess()* method


	/**
	 * Returns the list of fully-populated headers built by the diff tasks.
	 */
	protected Object postprocess(JobInterface job) throws WarrantyException
	{
		// Six headers in queue order: project, data selection, then report, each as metadata-only
		// followed by table-only.
		return(_headers);
	}


	/**
	 * Task to retrieve domain objects from SAS tables.
	 * 
	 */
	private class GetProjectDescriptorsTask extends BaseSqlTask
	{
		protected GetProjectDescriptorsTask(SessionInfo si)
		{
			super(si);
		}
		
		
		public String getResultName()
		{
			return(ITRNAME_DOMAIN_OBJECTS);
		}
		
		
		protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException
		{
			List items = new ArrayList();
			getSessionInfo().getUserIdentity();
			ProjectReader reader = new ProjectReader(getSQLUtil(), dbx);
			Collection projectDescriptors = reader.readProjectDescriptors();
			Iterator iter = projectDescriptors.iterator();
			while(iter.hasNext())
			{
				ProjectDescriptor descr = (ProjectDescriptor)iter.next();
				// A descriptor with no owner throws here and fails the task.
				OrphanedDataItem item = new OrphanedDataItem(null, descr.getId().getInternalRep(), descr.getName(),
					descr.getDescription(), descr.getOwner().getUserDisplayName());
				items.add(item);
			}//end of while loop
			
			return(items);
		}//end of *doExecute()* method
		
	}//end of *GetProjectDescriptorsTask* class


	/**
	 * Task to retrieve domain objects from SAS tables.
	 * 
	 */
	private class GetDataSelectionDescriptorsTask extends BaseSqlTask
	{
		protected GetDataSelectionDescriptorsTask(SessionInfo si)
		{
			super(si);
		}


		public String getResultName()
		{
			return(ITRNAME_DOMAIN_OBJECTS);
		}


		protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException
		{
			List items = new ArrayList();
			getSessionInfo().getUserIdentity();
			DataFilterDescriptorReader reader = new DataFilterDescriptorReader(getSQLUtil(), dbx);
			// Reads all four filter types across namespaces, then keeps only filter workspace
			// descriptors.
			List ftypes = new ArrayList(4);
			ftypes.add(DataFilterType.PRODUCT);
			ftypes.add(DataFilterType.CLAIM);
			ftypes.add(DataFilterType.SIMPLE);
			ftypes.add(DataFilterType.COMPLEX);
			DataFilterAttributeFilter af = new DataFilterAttributeFilter(DataFilterAttributeFilter.SEARCH_ACROSS_NAMESPACES, ftypes, null);
			Collection selectionDescriptors = reader.readDataFilterDescriptors(af);
			Iterator iter = selectionDescriptors.iterator();
			while(iter.hasNext())
			{
				DataFilterDescriptor descr = (DataFilterDescriptor)iter.next();
				// A null workspace flag throws here.
				if (descr.getWorkspaceFlag().equals(WorkspaceFlag.FILTER_WORKSPACE))
				{
					OrphanedDataItem item = new OrphanedDataItem(null, descr.getId().getInternalRep(), descr.getName(),
						descr.getDescription(), descr.getOwner().getUserDisplayName());
					items.add(item);
				}
			}//end of while loop

			return(items);
		}//end of *doExecute()* method

	}//end of *GetDataSelectionDescriptorsTask* class


	/**
	 * Task to retrieve domain objects from SAS tables.
	 * 
	 */
	private class GetReportDescriptorsTask extends BaseSqlTask
	{
		protected GetReportDescriptorsTask(SessionInfo si)
		{
			super(si);
		}


		public String getResultName()
		{
			return(ITRNAME_DOMAIN_OBJECTS);
		}


		protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException
		{
			List items = new ArrayList();
			getSessionInfo().getUserIdentity();
			ReportDescriptorReader reader = new ReportDescriptorReader(getSQLUtil(), dbx);
			Collection projectDescriptors = reader.readReportDescriptors();
			Iterator iter = projectDescriptors.iterator();
			while(iter.hasNext())
			{
				ReportDescriptor descr = (ReportDescriptor)iter.next();
				OrphanedDataItem item = new OrphanedDataItem(null, descr.getId().getInternalRep(), descr.getName(),
					descr.getDescription(), descr.getOwner().getUserDisplayName());
				items.add(item);
			}//end of while loop

			return(items);
		}//end of *doExecute()* method

	}//end of *GetReportDescriptorsTask* class


	/**
	 * Builds the two headers for one type: metadata objects missing from the tables, and table objects missing from metadata.
	 */
	private class FigureOutDiffsTask extends TaskJava
	{
		private String _titleKey1;
		private String _titleKey2;
		private String _type;


		public FigureOutDiffsTask(JobInterface owningJob, String titleKey1, String titleKey2, String type)
		{
			super(owningJob);
			_titleKey1 = titleKey1;
			_titleKey2 = titleKey2;
			_type = type;
		}


		public void execute() throws QueuingException
		{
			OrphanedDataHeader hdr1 = new OrphanedDataHeader(RB.getStringResource(_titleKey1), _type, true);
			OrphanedDataHeader hdr2 = new OrphanedDataHeader(RB.getStringResource(_titleKey2), _type, false);
			try
			{
				// Only the first diff task inserts the list; later tasks append to the _headers
				// field itself.
				Object itrTest = getInterTaskResult(GetOrphanedObjectManagementListsCommand.ITRNAME_FINALIZED_DIFF_LISTS);
				if (itrTest == null)
					insertInterTaskResult(GetOrphanedObjectManagementListsCommand.ITRNAME_FINALIZED_DIFF_LISTS, _headers);
				// Missing results give null lists, which throw below and are reported as a
				// collation failure.
				List omrObjects = (List)getInterTaskResult("itrName_AllMetadataObjectsByType");
				List tableItems = (List)getInterTaskResult(GetOrphanedObjectManagementListsCommand.this.ITRNAME_DOMAIN_OBJECTS);
				List omrItems = new ArrayList();

				//--- Remove the raw results ---
				removeInterTaskResult("itrName_AllMetadataObjectsByType");
				removeInterTaskResult(GetOrphanedObjectManagementListsCommand.this.ITRNAME_DOMAIN_OBJECTS);

				//--- Translate omrObjects ---
				int cnt = omrObjects.size();
				for(int i=0;i<cnt;i++)
				{
					BaseDocumentSmartObjectStubInterface obj = (BaseDocumentSmartObjectStubInterface)omrObjects.get(i);
					// Metadata items carry the identifier and no owner, while table items have a
					// null identifier.
					OrphanedDataItem item = new OrphanedDataItem(obj.getIdentifier(), obj.getDatabaseKey(), obj.getName(), obj.getDescription(), null);
					omrItems.add(item);
				}

				//--- Populate from OMR, find objects that are NOT in SAS tables ---
				int omrCnt = omrItems.size();
				// Keys are matched ignoring case by scanning the other list for each item; 200
				// metadata and 300 table objects take up to 60,000 comparisons per pass. Repeated
				// unmatched keys are each listed.
				for (int omrIdx=0;omrIdx<omrCnt;omrIdx++)
				{
					boolean matched = false;
					OrphanedDataItem omrItem = (OrphanedDataItem)omrItems.get(omrIdx);

					//--- Try to find this item in the table items ---
					int tableCnt = tableItems.size();
					for (int itemIdx=0;!matched && itemIdx<tableCnt;itemIdx++)
					{
						OrphanedDataItem tableItem = (OrphanedDataItem)tableItems.get(itemIdx);
						if (omrItem.getKeyId().equalsIgnoreCase(tableItem.getKeyId()))
							matched = true;
					}//end of *for* loop -- table items
					if (!matched)
						hdr1.addItem(omrItem);
				}//end of *for* loop -- omr items

				//--- Populate from SAS tables, find objects that are NOT in OMR ---
				int tableCnt = tableItems.size();
				for (int itemIdx=0;itemIdx<tableCnt;itemIdx++)
				{
					boolean matched = false;
					OrphanedDataItem tableItem = (OrphanedDataItem)tableItems.get(itemIdx);

					//--- Try to find this item in the OMR items ---
					int omrCnt1 = omrItems.size();
					for (int omrIdx=0;!matched && omrIdx<omrCnt1;omrIdx++)
					{
						OrphanedDataItem omrItem = (OrphanedDataItem)omrItems.get(omrIdx);
						if (omrItem.getKeyId().equalsIgnoreCase(tableItem.getKeyId()))
							matched = true;
					}//end of *for* loop -- omr items
					if (!matched)
						hdr2.addItem(tableItem);
				}//end of *for* loop -- table items

				//--- Add newly constructed headers to the header list ---
				_headers.add(hdr1);
				_headers.add(hdr2);
			}
			catch (Exception e)
			{
				throw new QueuingException("Failed to collate orphaned items", e);
			}
		}//end of *execute()* method
	}//end of *FigureOutDiffsTask* class


}//end of *GetOrphanedObjectManagementListsCommand* class
