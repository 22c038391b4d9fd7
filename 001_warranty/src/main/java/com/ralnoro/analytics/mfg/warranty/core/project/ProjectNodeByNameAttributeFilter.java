/*
 * Adds a required node name and an optional parent node ID to the project ID and node type that
 * the base filter has already checked.
 */
package com.ralnoro.analytics.mfg.warranty.core.project;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeType;

/**
 * ProjectNodeDescriptor by-name filtering support.
 */
public class ProjectNodeByNameAttributeFilter extends ProjectNodeAttributeFilter {
    private String _name;
    /**
     * Stays null when the three-argument constructor is used, and neither constructor checks its
     * value or type.
     */
    private ID _parentNodeId;

    public ProjectNodeByNameAttributeFilter(ID projectId, ProjectNodeType ntype, String name) {
        super(projectId, ntype);
        // Only null is rejected, so an empty name passes.
        if (name == null) 
            throw new IllegalArgumentException("null project node name");        
        _name = name;
    }

    public ProjectNodeByNameAttributeFilter(ID projectId, ProjectNodeType ntype, String name, ID parentNodeId) {
        super(projectId, ntype);
        if (name == null) 
            throw new IllegalArgumentException("null project node name");        
        _name = name;
        _parentNodeId = parentNodeId;
    }

    public String getName() {
        return _name;
    }
    
    public ID getParentNodeId() {
        return _parentNodeId;
    }
}
