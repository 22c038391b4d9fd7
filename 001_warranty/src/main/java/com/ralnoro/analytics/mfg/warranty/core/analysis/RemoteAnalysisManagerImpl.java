package com.ralnoro.analytics.mfg.warranty.core.analysis;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.dview.DynamicViewFactory;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataCache;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisOptionTemplate;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisResult;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.RemoteAnalysisManagerInterface;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.SILKDataAction;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldHolder;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.ValidatedInputFields;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.WarrantyType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.List;

/**
 * Holds no fields. Each call gets its collaborators from the session's DynamicViewFactory, from a
 * command object or from the shared MetadataCache.
 */
public class RemoteAnalysisManagerImpl implements RemoteAnalysisManagerInterface {
	public RemoteAnalysisManagerImpl()
	{
	}

	public void close(SessionInfo si)
	{
		// nothing to clean up
	}

	public List getWarrantyTypes(SessionInfo si) throws WarrantyException
	{
		return DynamicViewFactory.getInstance(si).getWarrantyTypes();
	}

	public List getAnalysisTypes(SessionInfo si) throws WarrantyException
	{
		return DynamicViewFactory.getInstance(si).getAnalysisTypes();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List getChildAnalysisTypes(SessionInfo si, List analTypeChain, boolean isMultiPointDrillTo) throws WarrantyException
	{
		return DynamicViewFactory.getInstance(si).getChildAnalysisTypes(si, analTypeChain, isMultiPointDrillTo);
	}

	public InputFieldHolder getAnalysisOptions(SessionInfo si, AnalysisType analType, WarrantyType wrtyType, ID dataFilterId) throws WarrantyException
	{
		return DynamicViewFactory.getInstance(si).getAnalysisOptions(analType, wrtyType, dataFilterId);
	}

	public InputFieldHolder getUninitializedAnalysisOptions(SessionInfo si, WarrantyType wrtyType, AnalysisType analType) throws WarrantyException
	{
		// This method takes wrtyType before analType, but the factory takes analType first. Keep
		// that order when editing. The literal false is passed where the three-argument factory
		// variant takes a data filter ID.
		return DynamicViewFactory.getInstance(si).getAnalysisOptions(analType, wrtyType, false);
	}

	public String getAnalysisOptionsInitialization(SessionInfo si, AnalysisType analType, WarrantyType wrtyType, ID dataFilterId) throws WarrantyException
	{
		return DynamicViewFactory.getInstance(si).getAnalysisOptionsInitialization(analType, wrtyType, dataFilterId);
	}

	public InputFieldHolder getDefaultAnalysisOptions(SessionInfo si, WarrantyType wrtyType, AnalysisType analType) throws WarrantyException
	{
		// The argument order is swapped here relative to this method's own parameters, as in the
		// call above.
		return DynamicViewFactory.getInstance(si).getDefaultAnalysisOptions(analType, wrtyType);
	}

	@SuppressWarnings("rawtypes")
	public void updateAnalysisOptionDefaultValues(SessionInfo si, WarrantyType wrtyType, AnalysisType analType, List options) throws WarrantyException
	{
		// Unlike the calls above, this factory method takes wrtyType first, matching this method's
		// parameters.
		DynamicViewFactory.getInstance(si).updateAnalysisOptionDefaultValues(wrtyType, analType, options);
	}

	@SuppressWarnings("rawtypes")
	public ValidatedInputFields validateAnalysisOptionValues(SessionInfo si, List options) throws WarrantyException
	{
		return DynamicViewFactory.getInstance(si).validateInputFieldValues(options);
	}

    /**
     * Save an analysis option template.
     *
     * @param si the session information.
     * @param template the analysis option template to save.
     * @return the ID of the saved template.
     * @throws WarrantyException
     */
	public ID saveAnalysisOptionTemplate(SessionInfo si, AnalysisOptionTemplate template) throws WarrantyException {
		// execute returns Object. The cast assumes this command yields an ID, and any other type
		// fails here with ClassCastException.
		SaveAnalysisOptionTemplateCommand cmd = new SaveAnalysisOptionTemplateCommand(si, template);
		return (ID)cmd.execute();
	}

	/**
     * Get the analysis option templates.
     *
     * @param si the session information.
     * @return a list of analysis option templates.
     * @throws WarrantyException
     */
    @SuppressWarnings("unchecked")
    public List<AnalysisOptionTemplate> getAnalysisOptionTemplates(SessionInfo si)
            throws WarrantyException {
        FetchAnalysisOptionTemplatesCommand cmd = new FetchAnalysisOptionTemplatesCommand(si);
        // Unchecked cast: the elements are not checked here. A wrong element type only shows up
        // where a caller reads an element.
        return (List<AnalysisOptionTemplate>) cmd.execute();
    }

    /**
     * Delete a set of analysis option templates.
     *
     * @param si the session information.
     * @param templateIds the identifiers of the analysis option templates to delete.
     * @throws WarrantyException
     */
    public void deleteAnalysisOptionTemplates(SessionInfo si, List<ID> templateIds)
        throws WarrantyException
    {
        DeleteAnalysisOptionTemplatesCommand cmd =
            new DeleteAnalysisOptionTemplatesCommand(si, templateIds);
        cmd.execute();
    }

    /**
     * Run a SILK model chart action.
     *
     * @param si the session information.
     * @param analysisId the id of the analysis the request applies to.
     * @param action the SILK action to be run.
     * @return the new AnalysisResult containing the results of the action.
     * @throws WarrantyException
     */
    public AnalysisResult runSILKModelChartAction(
        SessionInfo si, ID analysisId, SILKDataAction action)
        throws WarrantyException
    {
		SILKModelChartActionCommand cmd =
            new SILKModelChartActionCommand(si, analysisId, action);
		// Same contract as above: the command must yield an AnalysisResult.
		return (AnalysisResult)cmd.execute();
    }

    /**
     * Retrieves the map coordinate cached xml data.
     *
     * @param si the session information.
     * @param mapDataCacheId the id of chart cached data.
     * @return the <code>String</code> representing the coordinate xml data.
     * @throws WarrantyException
     */
    public String getMapCoordinatesDataXml(SessionInfo si, ID mapDataCacheId)
    	throws WarrantyException
    {
		// Read from the process-wide MetadataCache singleton, not the session's
		// DynamicViewFactory. The session is passed along to the lookup.
		MetadataCache cache = MetadataCache.instance();
		String mapDataXml = cache.getMapCoordinatesDataXml(si, mapDataCacheId);
		return mapDataXml;
    }
}
