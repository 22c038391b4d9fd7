package com.ralnoro.iquery.metadata.business.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * The objects read under one relationship element (or one refN attribute) of an object element,
 * in document order, with the name of the relationship. Instances are pooled and reused by the
 * reader (see {@link #reinitialize(String)}).
 */
public class RelatedObjectList {

    private String _relationshipName;
    private final List<Object> _objects;

    public RelatedObjectList(String relationshipName) {
        _relationshipName = relationshipName;
        _objects = new ArrayList<Object>();
    }

    public RelatedObjectList(String relationshipName, List<? extends Object> objects) {
        _relationshipName = relationshipName;
        _objects = new ArrayList<Object>(objects);
    }

    /** Empties the list and gives it a new relationship name, for reuse. */
    public void reinitialize(String relationshipName) {
        _relationshipName = relationshipName;
        _objects.clear();
    }

    public String getRelationshipName() {
        return _relationshipName;
    }

    /** @return the objects of the relationship (the list itself, not a copy). */
    public List<Object> getObjects() {
        return _objects;
    }

    public void add(Object obj) {
        _objects.add(obj);
    }

    @Override
    public String toString() {
        return _relationshipName + _objects;
    }
}
