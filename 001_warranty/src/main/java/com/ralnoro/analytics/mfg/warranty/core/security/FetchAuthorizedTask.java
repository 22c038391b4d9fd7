/*
 * Collects the IDs of objects of one kind that the current user may access, and publishes them as
 * a Set under an inter-task result keyed by this class's name. The DTO class given at construction
 * selects the metadata type: DataFilterDescriptor maps to WarrantyDataSelectionDefinition,
 * ProjectDescriptor to WarrantyProject, and ReportDescriptor to WarrantyAnalyticReportDefinition.
 * Configuration.USE_METADATA_CACHE_MIRROR decides whether the IDs come from the in-memory
 * MetadataCache for the user's person identity or from a folder search in the user's foundation
 * repository. Both paths pass the RetrievalFilter through.
 */
package com.ralnoro.analytics.mfg.warranty.core.security;

import com.ralnoro.analytics.mfg.queue.misc.ExecContext;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseInfoServiceTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataCache;
import com.ralnoro.analytics.mfg.warranty.core.queue.MetadataUtils;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.RetrievalFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.ReportDescriptor;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.IdentityInterface;

import java.util.HashSet;
import java.util.Set;

public class FetchAuthorizedTask
	extends BaseInfoServiceTask {
	
	// instance variables
	private Class _dtoClass;
	/**
	 * Passed unchanged to whichever lookup runs; it is never checked for null here.
	 */
	private RetrievalFilter _rf;
	
	/**
	 * Only dtoClass is validated. An unsupported class is accepted here and rejected only when the
	 * task executes.
	 */
	public FetchAuthorizedTask(Class	dtoClass,
								RetrievalFilter rf) {		
		super(null);
		if (dtoClass == null)
			throw new IllegalArgumentException("null DTO class");

		_dtoClass = dtoClass;
		_rf = rf;
	}
	
	/**
	 * Failures from either lookup arrive as QueuingException and are wrapped again, so the root
	 * cause sits two levels down under "Failed to insert inter-task result".
	 */
	public void doExecute()
									throws	QueuingException {
		try {						
			Set ids;
			
			if (Configuration.USE_METADATA_CACHE_MIRROR.getBooleanValue()) {
				ids = getIdsFromCache();
			} else {
				ids = getIdsFromMetadataServer();
			}
			
			// Readers must use FetchAuthorizedTask.class.getName() as the key to find this Set.
			insertInterTaskResult(FetchAuthorizedTask.class.getName(), ids);
		}
		catch (Exception e) {
			throw new QueuingException("Failed to insert inter-task result", e);
		}
		return;
	}
	
	/**
	 * The empty HashSet is replaced by the cache's set on each supported branch. An unsupported
	 * DTO class throws instead and surfaces as a QueuingException.
	 */
	private Set getIdsFromCache()
										throws QueuingException {
		Set ids = new HashSet();

		try {
			// The person identity comes from the executing user's credential context, so the IDs
			// are specific to that user.
			ExecContext userCredential = _userServerResources.getUserCredential();
			IdentityInterface metaIdentityIfc = userCredential.getContext().getPerson();
											
			if (_dtoClass.equals(DataFilterDescriptor.class)) {
				ids = MetadataCache.instance().getMetaObjectIDsForUserByType(metaIdentityIfc, 
						"WarrantyDataSelectionDefinition", _rf);
			} else if (_dtoClass.equals(ProjectDescriptor.class)) {
				ids = MetadataCache.instance().getMetaObjectIDsForUserByType(metaIdentityIfc, 
						"WarrantyProject", _rf);
			} else if (_dtoClass.equals(ReportDescriptor.class)) {
				ids = MetadataCache.instance().getMetaObjectIDsForUserByType(metaIdentityIfc, 
						"WarrantyAnalyticReportDefinition", _rf);
			} else {
				throw new IllegalArgumentException("unsupported DTO class: " + _dtoClass);
			}				
		}
		catch (Exception e) {
			throw new QueuingException("Failed to retrieve objects from metadata cache mirror", e);
		}		
		
		return ids;
	}
	
	/**
	 * Each supported branch first resolves the content folder for its metadata type, then searches
	 * the repository for accessible objects under that folder.
	 */
	private Set getIdsFromMetadataServer()
			throws QueuingException {
		Set ids = null;

		try {
			ExecContext userCredential = _userServerResources.getUserCredential();
			RepositoryInterface reposIfc = MetadataUtils.getUserFoundationRepository(userCredential);
			if (_dtoClass.equals(DataFilterDescriptor.class)) {
				FolderInterface objectParentFolder = getContentFolder(null, "WarrantyDataSelectionDefinition", userCredential);
				ids = MetadataUtils.findAccessibleContentSmartObjectExternalIdsByType(reposIfc, objectParentFolder, _rf);
			} else if (_dtoClass.equals(ProjectDescriptor.class)) {
				FolderInterface objectParentFolder = getContentFolder(null, "WarrantyProject", userCredential);
				ids = MetadataUtils.findAccessibleContentSmartObjectExternalIdsByType(reposIfc, objectParentFolder, _rf);
			} else if (_dtoClass.equals(ReportDescriptor.class)) {
				FolderInterface objectParentFolder = getContentFolder(null, "WarrantyAnalyticReportDefinition", userCredential);
				ids = MetadataUtils.findAccessibleContentSmartObjectExternalIdsByType(reposIfc, objectParentFolder, _rf);
			} else {
				throw new IllegalArgumentException("unsupported DTO class: " + _dtoClass);
			}					
		}
		catch (Exception e) {
			throw new QueuingException("Failed to retrieve objects from metadata server", e);
		}
		
		return ids;
	}

}
