/*
 * Reads the analysis options and option groups for one analysis type and warranty type, prunes
 * empty groups, and packs both into an InputFieldHolder that is kept in _holder and also returned.
 * When either type was not given, doExecute takes both from an Analysis stored in the inter-task
 * results under the Analysis class name. getInputFieldHolder returns null until doExecute has
 * finished, so callers should read it only after the job has run.
 */
package com.ralnoro.analytics.mfg.warranty.core.dview;

import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.AnalysisOptionMetadataReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldHolder;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.WarrantyType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.Tree;

import java.sql.Connection;
import java.util.List;

/**
 * Provides the task to read analysis option metadata.
 */
public class FetchMetaAnalysisOptionsTask extends BaseSqlTask {
    private AnalysisType _analType;
    private WarrantyType _wrtyType;
    private boolean _forAdminWorkspace;
    /**
     * Set only by doExecute; it stays null before that runs or if it throws.
     */
    private InputFieldHolder _holder;
    private boolean _useCaching;
    /**
     * Constructs an instance of <code>FetchMetaAnalysisOptionsTask</code>.
     */
    public FetchMetaAnalysisOptionsTask(SessionInfo si,
                                        AnalysisType analType,
                                        WarrantyType wrtyType, boolean forAdminWorkspace, boolean useCaching) {
        super(si);
        _analType = analType;
        _wrtyType = wrtyType;
        _forAdminWorkspace = forAdminWorkspace;
        _useCaching = useCaching;
        
    }

    public InputFieldHolder getInputFieldHolder() {
        return _holder;
    }

    public AnalysisType getAnalType() {
        return _analType;
    }

    /**
     * {@inheritDoc}
     */
    public boolean assignInfoMapForSecurity() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    protected Object doExecute(Connection dbx)
               throws WarrantyException, QueuingException {

        // The fallback overwrites both fields from the Analysis, even one that was already set;
        // for example, with analType given and wrtyType null, a found Analysis replaces both.
        if (_wrtyType == null || _analType == null) {
            Analysis anal = (Analysis)getInterTaskResult(Analysis.class.getName());
            if (anal != null) {
                _wrtyType = anal.getWarrantyType();
                _analType = anal.getAnalysisType();
            }
        }

        // These checks catch the case where no Analysis result was found, or where it carried a
        // null type.
        if (_analType == null) {
            throw new WarrantyException("null analysis type");
        }
        if (_wrtyType == null) {
            throw new WarrantyException("null warranty type");
        }

        AnalysisOptionMetadataReader reader =
            new AnalysisOptionMetadataReader(getSQLUtil(), dbx);
        // The caching flag is passed straight to the reader for both the option read and the group
        // read.
        List options = reader.readAnalysisOptions(_analType, _wrtyType,
                                                  null, _forAdminWorkspace, _useCaching);
        Tree groups = reader.readAnalysisOptionGroups(_useCaching);

        // Remove empty groups.
        InputFieldHolder.removeEmptyGroups(groups, options);

        // The holder is built only after pruning, so it receives the already reduced group tree.
        _holder = new InputFieldHolder();
        _holder.setGroups(groups);
        _holder.setMembers(options);

        return _holder;
    }
}
