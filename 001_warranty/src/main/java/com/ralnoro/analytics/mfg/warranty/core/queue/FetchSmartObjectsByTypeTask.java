/*
 * Looks up the metadata objects of one type in the user's foundation repository and stores the
 * list as an inter-task result for later tasks. The DTO class given at construction chooses the
 * metadata type name, and the same name locates the content folder to search. Any failure,
 * including an unsupported class, surfaces as a QueuingException and nothing is stored.
 */
package com.ralnoro.analytics.mfg.warranty.core.queue;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.misc.ExecContext;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseInfoServiceTask;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.ReportDescriptor;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;

import java.util.List;

public class FetchSmartObjectsByTypeTask extends BaseInfoServiceTask {

    /**
     * Public so other tasks and commands can read the fetched list under this key.
     */
    public static final String ITRNAME_ALL_METADATA_OBJECTS_BY_TYPE = "itrName_AllMetadataObjectsByType";

    /**
     * Compared by exact class equality, so a subclass of a supported descriptor falls to the
     * unsupported branch.
     */
    private Class _dtoClass;

    public FetchSmartObjectsByTypeTask(JobInterface owningJob, Class dtoClass) {
        super(owningJob);

        this._dtoClass = dtoClass;
    }

    // forceAccessControlListLoad is accepted but not used
    public FetchSmartObjectsByTypeTask(JobInterface owningJob, Class dtoClass, boolean forceAccessControlListLoad) {
        super(owningJob);

        this._dtoClass = dtoClass;
    }

    public void doExecute() throws QueuingException {
        List<MetadataInterface> objects = null;
        try {
            ExecContext userCredential = _userServerResources.getUserCredential();
            RepositoryInterface reposIfc = MetadataUtils.getUserFoundationRepository(userCredential);

            // Each branch uses one type name twice, first to find the content folder and then to
            // search within it; for example, ProjectDescriptor maps to WarrantyProject.
            if (_dtoClass.equals(DataFilterDescriptor.class)) {
                FolderInterface objectParentFolder = getContentFolder(null, "WarrantyDataSelectionDefinition",
                        userCredential);
                objects = MetadataUtils.findSmartObjectsByType(reposIfc, "WarrantyDataSelectionDefinition",
                        objectParentFolder);
            }
            else if (_dtoClass.equals(ProjectDescriptor.class)) {
                FolderInterface objectParentFolder = getContentFolder(null, "WarrantyProject", userCredential);
                objects = MetadataUtils.findSmartObjectsByType(reposIfc, "WarrantyProject", objectParentFolder);
            }
            else if (_dtoClass.equals(ReportDescriptor.class)) {
                FolderInterface objectParentFolder = getContentFolder(null, "WarrantyAnalyticReportDefinition",
                        userCredential);
                objects = MetadataUtils.findSmartObjectsByType(reposIfc, "WarrantyAnalyticReportDefinition",
                        objectParentFolder);
            }
            else {
                // Thrown inside the try, so callers see it wrapped in the QueuingException below.
                throw new IllegalArgumentException("unsupported DTO class: " + _dtoClass);
            }
        }
        catch (Exception e) {
            throw new QueuingException("Failed to retrieve metadata server objects by type: " + _dtoClass.getName(), e);
        }

        // Reached only when one of the three branches completed, so the stored list is what
        // findSmartObjectsByType returned.
        insertInterTaskResult(ITRNAME_ALL_METADATA_OBJECTS_BY_TYPE, objects);
    }

}
