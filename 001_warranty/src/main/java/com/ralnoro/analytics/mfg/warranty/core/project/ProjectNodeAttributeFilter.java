/*
 * Holds the project ID and node type shared by filters that select project node descriptors by
 * attribute, and checks both once in the constructor so subclasses can rely on them.
 */
package com.ralnoro.analytics.mfg.warranty.core.project;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.AttributeFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeType;

/**
 * Base for by-attribute project node filtering support.
 */
public abstract class ProjectNodeAttributeFilter extends AttributeFilter {
    private ID _projectId;
    private ProjectNodeType _ntype;

    protected ProjectNodeAttributeFilter(ID projectId, ProjectNodeType ntype) {
        super(ProjectNodeDescriptor.class);
        if (projectId == null) throw new IllegalArgumentException("null project ID");
        // Only data and analysis nodes are accepted; a null ntype throws a NullPointerException
        // here instead of an IllegalArgumentException.
        if (!ntype.equals(ProjectNodeType.DATA_NODE) && !ntype.equals(ProjectNodeType.ANALYSIS_NODE))
            throw new IllegalArgumentException("unsupported node type: " + ntype);
        _projectId = projectId;
        _ntype = ntype;
    }

    public final ID getProjectId() {
        return _projectId;
    }

    public final ProjectNodeType getProjectNodeType() {
        return _ntype;
    }
}
