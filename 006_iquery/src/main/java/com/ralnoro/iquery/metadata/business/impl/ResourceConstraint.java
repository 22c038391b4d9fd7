package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.business.ModelItem;

/**
 * Where a repository resource is found: within its constrainer (e.g. a table within a library),
 * under the named relationship (e.g. "Tables"). The external resources of a written model are
 * nested by these constraints.
 */
class ResourceConstraint {

    private ModelItem _constrainer;
    private String _relationshipName;
    private ModelItem _constrainee;

    ResourceConstraint() {
    }

    ResourceConstraint(ModelItem constrainer, String relationshipName, ModelItem constrainee) {
        _constrainer = constrainer;
        _relationshipName = relationshipName;
        _constrainee = constrainee;
    }

    ModelItem getConstrainer() {
        return _constrainer;
    }

    void setConstrainer(ModelItem constrainer) {
        _constrainer = constrainer;
    }

    String getRelationshipName() {
        return _relationshipName;
    }

    void setRelationshipName(String relationshipName) {
        _relationshipName = relationshipName;
    }

    ModelItem getConstrainee() {
        return _constrainee;
    }

    void setConstrainee(ModelItem constrainee) {
        _constrainee = constrainee;
    }
}
