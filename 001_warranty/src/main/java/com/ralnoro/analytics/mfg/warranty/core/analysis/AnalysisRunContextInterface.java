package com.ralnoro.analytics.mfg.warranty.core.analysis;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.AnalysisBatchType;

import java.util.Locale;

/**
 * Analysis run context interface.
 */
public interface AnalysisRunContextInterface
{
    /**
     * Gets the ID of the analysis to run.
     *
     * @return ID See signature description
     */
    public ID getAnalysisId();

    /**
     * Gets the name of the analysis if one can be taken from the analysis type.
     *
     * @return String See signature description
     */
    public String getAnalysisName();

    /**
     * Sets the analysis type for the analysis.
     *
     * @param analysisType The type of analysis
     */
    public void setAnalysisType(final String analysisType);

    /**
     * Gets the analysis type for the analysis.
     *
     * @return String The type of analysis
     */
    public String getAnalysisType();

    /**
     * Gets the ID of the pre-registered data selection (entry in the entry point table).
     *
     * @return ID See signature description
     */
    public ID getDataSelectionId();

    /**
     * Gets the ID of the pre-registered parent data selection. In the case of an analysis
     * that is run on a filter subset, this value would be set to the corresponding data
     * selection that was used to create the filter-subset. Else, in the case of
     * running an standalone analysis, this value is just set to data selection ID associated with
     * the analysis context.
     *
     * It makes sense to use this method in the context of subset object and EI creation, this value
     * contains an entry point table ID that can be used as an input to filter subset creation
     * functionality.
     *
     * @return ID See signature description
     */
    public ID getParentDataSelectionId();

    /**
     * Sets the ID of the filter subset.
     *
     * @param filterSubsetId ID See signature description
     */
    public void setFilterSubsetId(final ID filterSubsetId);

    /**
     * Gets the ID of the filter subset.
     *
     * @return filterSubsetId ID See signature description
     */
    public ID getFilterSubsetId();

    /**
     * True to ignore ETL refresh false otherwise.
     *
     * @param ignoreETLRefresh A java boolean
     */
    public void setIgnoreETLRefresh(final boolean ignoreETLRefresh);

    /**
     * True to ignore ETL refresh false otherwise.
     *
     * @return boolean See signature description
     */
    public boolean getIgnoreETLRefresh();

    /**
     * Denotes the type of batch process this analysis will be instantiated as.
     * @return AnalysisBatchType See signature description
     */
    public AnalysisBatchType getBatchTypeToSet();

    /**
     * Returns the id of a pre-included, pre-created job.
     * @return String See signature description
     */
    public String getPreExistingJobId();

    /**
     * True to delete filter-subset views otherwise false if they should instead be orphaned
     * for later use by filter subset analyses
     *
     * @param deleteFilterSubsetViews A java boolean
     */
    public void setDeleteFilterSubsetViews(final boolean deleteFilterSubsetViews);

    /**
     * Returns the state of the preference to delete filter subset views.
     *
     * @return boolean See signature description
     */
    public boolean getDeleteFilterSubsetViews();

    /**
     * Sets the locale that the resulting analysis will be created with.
     *
     * @param locale The intended locale for the analysis results.
     */
    public void setIntendedLocaleForResults(final Locale locale);

    /**
     * Returns the locale set for the resulting analysis.
     *
     * @return Locale The intended locale for the analysis results.
     */
   public Locale getIntendedLocaleForResults();
}
